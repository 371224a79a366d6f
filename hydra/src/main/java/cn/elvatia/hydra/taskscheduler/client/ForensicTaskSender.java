/*
 * Maps a numeric channel to one of eight URLs held by SystemConfig and POSTs a JSON body there. A
 * status outside 2xx becomes an IOException.
 */
package cn.elvatia.hydra.taskscheduler.client;

import cn.elvatia.hydra.conf.SystemConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts task JSON to the outside systems. Channels: 0 ResponseTaskAddUrl, 1 DDoSTaskAddUrl,
 * 2 DDoSTaskDelUrl, 3 ForensicsTaskAddUrl, 4 ResponseTaskDelUrl, 5 BodtsTaskAddUrl,
 * 6 BodtsTaskDelUrl, 7 ForensicsTaskDelUrl.
 */
public class ForensicTaskSender {
	private SystemConfig config;

	public ForensicTaskSender(SystemConfig config) {
		this.config = config;
	}

	/**
	 * Reads the config on every call, so a URL changed after construction is used by the next
	 * send; channels outside 0..7 give null.
	 */
	public String getUrl(int channel) {
		switch (channel) {
		case 0: return config.getResponseTaskAddUrl();
		case 1: return config.getDDoSTaskAddUrl();
		case 2: return config.getDDoSTaskDelUrl();
		case 3: return config.getForensicsTaskAddUrl();
		case 4: return config.getResponseTaskDelUrl();
		case 5: return config.getBodtsTaskAddUrl();
		case 6: return config.getBodtsTaskDelUrl();
		case 7: return config.getForensicsTaskDelUrl();
		default: return null;
		}
	}

	// A missing or malformed URL and an answer other than 2xx are IOExceptions.
	public void send(String json, int channel) throws IOException {
		String url = getUrl(channel);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// This sends the request and waits for the status; the body stream was already written and
		// closed above, so the request is complete here.
		int code = conn.getResponseCode();
		conn.disconnect();
		// Integer division keeps only the hundreds digit: 204 / 100 = 2 passes, while 302 / 100 =
		// 3 and 500 / 100 = 5 throw.
		if (code / 100 != 2)
			throw new IOException("POST " + url + " answered " + code);
	}
}
