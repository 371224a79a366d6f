/*
 * Posts a small JSON body on each channel 0..7 to a local receiver and checks the path each one
 * reaches. It then points channel 3 at /refuse to see a 500 answer thrown as IOException.
 */
package cn.elvatia.hydra.taskscheduler.client;

import static cn.elvatia.hydra.TestSupport.*;
import static org.junit.Assert.*;

import cn.elvatia.hydra.conf.SystemConfig;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class ForensicTaskSenderTest {
	private static final String[] PATHS = {"/responseTask/add", "/ddosTask/add", "/ddosTask/delete", "/forensicsTask/add",
			"/responseTask/delete", "/bodtsTask/add", "/bodtsTask/delete", "/forensicsTask/delete"};

	@Test
	public void postsToTheChannelUrlAndThrowsOnRefusal() throws Exception {
		List<String> received = receiver(9000);
		SystemConfig config = new SystemConfig("./forensicTask.properties");
		ForensicTaskSender sender = new ForensicTaskSender(config);
		for (int channel = 0; channel < PATHS.length; channel++) {
			// The non-ASCII key checks that the body goes out as UTF-8 and arrives unchanged.
			sender.send("{\"名\":" + channel + "}", channel);
			// Indexing by channel relies on each send completing before the next, so records
			// arrive one per channel, in order.
			assertEquals(PATHS[channel] + " {\"名\":" + channel + "}", received.get(channel));
		}
		config.setForensicsTaskAddUrl("http://127.0.0.1:9000/refuse");
		try {
			sender.send("{}", 3);
			fail("a 500 answer must throw");
		} catch (IOException e) {
			assertTrue(received(received, "/refuse", "{}"));
		}
	}
}
