/*
 * Needs the database of ./forensicTask.properties to be reachable. It checks that repeated calls
 * share one connection and that a reset closes it, after which the next call opens a valid new one
 * within five seconds.
 */
package cn.elvatia.hydra.dbconn;

import static org.junit.Assert.*;

import java.sql.Connection;

import org.junit.Test;

public class DBconnTest {

	@Test
	public void resetMakesNextCallOpenNewConnection() throws Exception {
		Connection first = DBconn.createConnection();
		assertSame(first, DBconn.createConnection());
		DBconn.resetAllConnection();
		assertTrue(first.isClosed());
		Connection next = DBconn.createConnection();
		assertNotSame(first, next);
		assertTrue(next.isValid(5));
	}
}
