// Stand-in for the outside systems behind the eight task URLs of forensicTask.properties (the
// flow-table controller, the forensic capture systems, Bodts), which are not rebuilt here.
// It answers 200 to every POST and prints one line per request: the path and the body.
// Run: java stubs/TaskReceiver.java PORT

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TaskReceiver {
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println(exchange.getRequestURI().getPath() + " " + body);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}
}
