/*
 * Lazily opens a single JDBC connection and gives the same instance to every caller until
 * resetAllConnection closes and forgets it. Both methods lock the class, so a reset cannot
 * interleave with an open.
 */
package cn.elvatia.hydra.dbconn;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * One shared connection to the database named by dbUrl, dbUser and dbPassword in
 * ./forensicTask.properties. Callers do not close it; it is opened when none is held.
 */
public class DBconn {
	private static final String CONF_FILE = "./forensicTask.properties";
	private static Connection conn = null;

	public static synchronized Connection createConnection() {
		if (conn == null) {
			Properties pps = new Properties();
			try (FileInputStream in = new FileInputStream(CONF_FILE)) {
				pps.load(in);
				conn = DriverManager.getConnection(pps.getProperty("dbUrl"),
						pps.getProperty("dbUser"), pps.getProperty("dbPassword"));
			} catch (IOException | SQLException e) {
				// A missing config file or a failed connect is only printed: conn stays null, this
				// call returns null, and the next call tries again.
				e.printStackTrace();
			}
		}
		return conn;
	}

	// Closes the held connection, so the next createConnection opens a fresh one.
	public static synchronized void resetAllConnection() {
		if (conn == null)
			return;
		try {
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Cleared even when close throws, so a failed close still lets createConnection open a new
		// connection.
		conn = null;
	}
}
