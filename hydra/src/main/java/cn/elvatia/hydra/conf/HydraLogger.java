/*
 * Wraps one log4j Logger fetched by name at construction; Write always logs at info level, so a
 * threshold above info drops every line.
 */
package cn.elvatia.hydra.conf;

import org.apache.log4j.Logger;

/**
 * Hands each line to the log4j logger of the same name; log4j.properties decides where it goes.
 */
public class HydraLogger {
	private Logger logger;

	public HydraLogger(String name) {
		logger = Logger.getLogger(name);
	}

	public void Write(String line) {
		logger.info(line);
	}
}
