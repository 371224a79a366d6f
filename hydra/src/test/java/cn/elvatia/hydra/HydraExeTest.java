package cn.elvatia.hydra;

import static cn.elvatia.hydra.TestSupport.*;
import static org.junit.Assert.*;

import cn.elvatia.hydra.main.HydraExe;
import cn.elvatia.hydra.taskscheduler.TaskDesc;
import cn.elvatia.hydra.taskscheduler.TaskManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs, through the program as HydraExe.main starts it with ./forensicTask.properties: tasks
 * are posted to its HTTP server and reach a receiver on the configured URLs.
 */
public class HydraExeTest {
	/**
	 * Requests seen by the receiver on port 9000, shared by every test in the class.
	 */
	private static List<String> received;

	@BeforeClass
	public static void startProgram() throws Exception {
		received = receiver(9000);
		// Called before start as well, so rows left by an interrupted earlier run cannot satisfy
		// the checks.
		removeTestRows();
		HydraExe.main(new String[0]);
		// A successful connect to 8888 is the readiness probe; a refused connection returns false
		// instead of failing the setup.
		assertTrue(within(() -> {
			try (Socket socket = new Socket("127.0.0.1", 8888)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		}));
	}

	@AfterClass
	public static void removeTestRows() throws SQLException {
		// The id range covers every ticket id the tests use; the Bodts row is matched by name
		// because its JSON carries no ticket id.
		update("delete from hydra_task where ticket_id between ? and ? or name = ?", 1001, 1999, "Bodts_10.2.0.9");
	}

	private static String post(String path, String json) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8888" + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// A non-200 status fails the test before the body is read.
		assertEquals(200, conn.getResponseCode());
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String addResponseTask(int ticketid, int timelen, String actions) throws IOException {
		return post("/responseTask/add", "{\"caseid\":\"c1\",\"ticketid\":" + ticketid + ",\"priority\":10,\"timelen\":"
				+ timelen + ",\"ipList\":[\"10.1.0.5\",\"10.1.0.6\"],\"actions\":" + actions + "}");
	}

	private static long taskId(int ticketid) throws Exception {
		// The first query only waits for the row to appear; the second reads its task_id for the
		// in-memory map checks.
		assertTrue(within(() -> query("select task_id from hydra_task where ticket_id = ?", ticketid) != null));
		return Long.parseLong(query("select task_id from hydra_task where ticket_id = ?", ticketid));
	}

	@Test
	public void addedResponseTaskIsStoredAndPosted() throws Exception {
		assertEquals("取证任务_1001添加成功", addResponseTask(1001, 0, "[\"PcapCap\"]"));
		// Rows are expected in state "1" after an add, and in state "0" after a delete or expiry.
		assertTrue(within(() -> "1".equals(query("select state from hydra_task where type = ? and ticket_id = ? and name = ?",
				2, 1001, "取证任务_1001"))));
		assertTrue(within(() -> received(received, "/responseTask/add", "\"ticketid\":1001")));
		assertTrue(within(() -> received(received, "/forensicsTask/add", "\"ticketid\":1001")));
	}

	@Test
	public void taskWithoutPcapCapIsStoredButNotPosted() throws Exception {
		addResponseTask(1002, 0, "[]");
		assertTrue(within(() -> "1".equals(query("select state from hydra_task where ticket_id = ?", 1002))));
		// Absence cannot be waited for, so a fixed second passes before asserting nothing was
		// posted for 1002.
		Thread.sleep(1000);
		assertFalse(received(received, "/responseTask/add", "\"ticketid\":1002"));
	}

	@Test
	public void deletedTaskStopsAndLeavesMemory() throws Exception {
		addResponseTask(1005, 0, "[\"PcapCap\"]");
		assertTrue(within(() -> received(received, "/forensicsTask/add", "\"ticketid\":1005")));
		long id = taskId(1005);
		assertEquals("取证任务_1005删除成功", post("/responseTask/delete", "{\"ticketid\":1005}"));
		// Checked without waiting, so this delete must reach the receiver before the HTTP reply
		// returns; the named delete below may arrive later.
		assertTrue(received(received, "/responseTask/delete", "\"ticketid\":1005,\"priority\":0"));
		assertTrue(within(() -> "0".equals(query("select state from hydra_task where ticket_id = ? and end_time is not null", 1005))));
		assertTrue(within(() -> received(received, "/responseTask/delete", "\"name\":\"取证任务_1005\"")));
		assertTrue(within(() -> received(received, "/forensicsTask/delete", "\"ticketid\":1005")));
		assertTrue(within(() -> !TaskManager.AllTasks.containsKey(id) && !TaskManager.Forensicsmap.containsKey(id)));
	}

	@Test
	public void deleteOfTicketNotInMemoryPostsStoredTaskId() throws Exception {
		// Written straight to the table, so ticket 1003 exists only in the database and never in
		// TaskManager memory.
		update("insert into hydra_task(task_id, type, state, ticket_id) values(?, ?, ?, ?)", 900001, 2, 1, 1003);
		post("/responseTask/delete", "{\"ticketid\":1003}");
		assertTrue(received(received, "/responseTask/delete", "\"taskId\":900001"));
		// Ticket 1999 has no row at all, yet the reply still reports success and no delete is
		// posted for it.
		assertEquals("取证任务_1999删除成功", post("/responseTask/delete", "{\"ticketid\":1999}"));
		assertFalse(received(received, "/responseTask/delete", "\"ticketid\":1999"));
	}

	@Test
	public void timedTaskEndsByItself() throws Exception {
		// A timelen of 1 makes the task end without a delete request.
		addResponseTask(1004, 1, "[\"PcapCap\"]");
		long id = taskId(1004);
		assertTrue(within(() -> received(received, "/forensicsTask/delete", "\"ticketid\":1004")));
		assertTrue(within(() -> "0".equals(query("select state from hydra_task where ticket_id = ?", 1004))
				&& !TaskManager.AllTasks.containsKey(id)));
	}

	@Test
	public void addedBodtsTaskIsStoredAndPostedUnderOneIdPerAddress() throws Exception {
		String json = "{\"taskID\":7,\"priority\":5,\"fieldList\":[{\"srcIP\":\"10.2.0.9\"}]}";
		assertEquals("Bodts_10.2.0.9添加成功", post("/bodtsTask/add", json));
		assertTrue(within(() -> "1".equals(query("select state from hydra_task where type = ? and name = ?", 3, "Bodts_10.2.0.9"))));
		assertTrue(within(() -> received(received, "/bodtsTask/add", json)));
		long id = Long.parseLong(query("select task_id from hydra_task where name = ?", "Bodts_10.2.0.9"));
		TaskDesc first = TaskManager.AllTasks.get(id);
		// Posting the same body again replaces the AllTasks entry under the same task id, so a
		// different object is expected.
		post("/bodtsTask/add", json);
		assertNotSame(first, TaskManager.AllTasks.get(id));
	}
}
