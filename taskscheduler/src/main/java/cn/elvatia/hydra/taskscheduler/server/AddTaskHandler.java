/*
 * Base of the add endpoints: subclasses supply add, and handle does the HTTP reading and writing
 * around it.
 */
package cn.elvatia.hydra.taskscheduler.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the posted JSON, hands it to add, and answers 200 with the added task's name and "添加成功".
 */
abstract class AddTaskHandler implements HttpHandler {

	// Schedules the task that the body holds and gives its name.
	abstract String add(String body);

	@Override
	public void handle(HttpExchange httpExchange) throws IOException {
		// Reads the whole body whatever the request method; nothing here checks for POST.
		String body = new String(httpExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// If add throws, no response headers are sent and the exception leaves handle.
		byte[] responseBytes = (add(body) + "添加成功").getBytes(StandardCharsets.UTF_8);
		// The length is the UTF-8 byte count, not the character count; 添加成功 alone is 12 bytes.
		httpExchange.sendResponseHeaders(200, responseBytes.length);
		OutputStream responseBody = httpExchange.getResponseBody();
		responseBody.write(responseBytes);
		// Closing the response body ends the exchange.
		responseBody.close();
	}
}
