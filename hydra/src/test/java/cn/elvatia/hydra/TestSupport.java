/*
 * Shared test helpers. The receiver records what the program posts, received searches those
 * records, query and update run SQL through prepare on DBconn's shared connection, and within
 * retries a condition until it holds.
 */
package cn.elvatia.hydra;

import cn.elvatia.hydra.dbconn.DBconn;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests share: a receiver in place of the outside systems, the database of
 * forensicTask.properties, and waiting for what the program's threads do.
 */
public class TestSupport {

	// Answers 200 to every POST on 127.0.0.1:port (500 under /refuse) and keeps "path body" lines.
	public static List<String> receiver(int port) throws IOException {
		// A synchronized list, because the server's handler thread adds to it while the test
		// thread reads it; received holds its lock while iterating.
		List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		// Backlog 0 lets the system choose. The server is never stopped, so the port stays bound
		// while the JVM runs.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			lines.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 means the response has no body.
			exchange.sendResponseHeaders(path.startsWith("/refuse") ? 500 : 200, -1);
			exchange.close();
		});
		server.start();
		return lines;
	}

	public static boolean received(List<String> lines, String path, String text) {
		synchronized (lines) {
			for (String line : lines) {
				// Requiring a space after the path keeps a short path from matching a longer one:
				// "/b" does not match a line that starts "/bodtsTask/add ".
				if (line.startsWith(path + " ") && line.contains(text))
					return true;
			}
		}
		return false;
	}

	// The first column of the first row, or null when there is no row.
	public static String query(String sql, Object... values) throws SQLException {
		// Both statement and result set close after the read; the shared connection stays open for
		// later calls.
		try (PreparedStatement stmt = prepare(sql, values); ResultSet rs = stmt.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public static void update(String sql, Object... values) throws SQLException {
		try (PreparedStatement stmt = prepare(sql, values)) {
			stmt.executeUpdate();
		}
	}

	private static PreparedStatement prepare(String sql, Object... values) throws SQLException {
		// JDBC parameters are 1-based, hence i + 1. The statement is returned open for the
		// caller's try-with-resources to close.
		PreparedStatement stmt = DBconn.createConnection().prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			stmt.setObject(i + 1, values[i]);
		return stmt;
	}

	// Asks every 100 ms, for ten seconds at most.
	public static boolean within(Callable<Boolean> condition) throws Exception {
		// Returns true as soon as one check holds; an exception thrown by the condition ends the
		// wait and propagates.
		for (int i = 0; i < 100; i++) {
			if (condition.call())
				return true;
			Thread.sleep(100);
		}
		return false;
	}
}
