/*
 * Binds an HTTP server to the configured IP and port and routes three paths to their handlers.
 * start returns once the server has started, leaving it running.
 */
package cn.elvatia.hydra.taskscheduler.server;

import cn.elvatia.hydra.conf.SystemConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

//接收取证任务和Bodts任务的HTTP服务
public class ResponseTaskHttpServer {
	private SystemConfig systemConfig;

	public ResponseTaskHttpServer(SystemConfig systemConfig) {
		this.systemConfig = systemConfig;
	}

	// Handlers run one at a time on the server's own thread.
	public void start() throws IOException {
		// Backlog 0 lets the system choose; an address already bound makes create throw.
		HttpServer server = HttpServer.create(
				new InetSocketAddress(systemConfig.getServerIP(), systemConfig.getServerPort()), 0);
		server.createContext("/responseTask/add", new AddResponseTaskHandler());
		server.createContext("/responseTask/delete", new DeleteResponseTaskHandler());
		server.createContext("/bodtsTask/add", new AddBodtsTaskHandler());
		// Requests to any other path get a 404 from the server, since no context matches them.
		server.start();
	}
}
