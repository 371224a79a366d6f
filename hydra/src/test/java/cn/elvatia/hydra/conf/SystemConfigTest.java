/*
 * Loads SystemConfig from a temporary properties file that sets only the port and Bodts task URL,
 * then checks those two values are read while the other asserted settings keep their defaults.
 */
package cn.elvatia.hydra.conf;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SystemConfigTest {

	@Test
	public void loadKeepsDefaultsForAbsentKeys() throws Exception {
		File file = File.createTempFile("hydra", ".properties");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "serverPort=9999\nBodtsTaskAddUrl=http://127.0.0.1:9000/b\n");
		SystemConfig config = new SystemConfig(file.getPath());
		assertEquals(9999, config.getServerPort());
		assertEquals("http://127.0.0.1:9000/b", config.getBodtsTaskAddUrl());
		assertEquals("127.0.0.1", config.getServerIP());
		assertEquals("127.0.0.1", config.getResponseTaskAddUrl());
		// With no file entry, this getter returns null rather than a default value.
		assertNull(config.getResponseTaskDelUrl());
	}
}
