/*
 * Drives TaskManager's static queues, its AllTasks map and its resource count directly, runs one
 * TaskSchedulerMain.schedule pass at a time, and checks results in the real hydra_flowentry table.
 * All test task ids lie in 990000..990999. The tests treat state 1 as running, 2 as waiting and 0
 * as stopped.
 */
package cn.elvatia.hydra.taskscheduler;

import static cn.elvatia.hydra.TestSupport.*;
import static org.junit.Assert.*;

import cn.elvatia.hydra.conf.SystemConfig;
import cn.elvatia.hydra.taskscheduler.task.RawResponseTask;
import cn.elvatia.hydra.taskscheduler.task.ResponseTask;

import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of TaskManager that the scheduling pass of TaskSchedulerMain rests on, with no
 * TaskManager thread running.
 */
public class SchedulingTest {
	private static TaskManager taskManager;

	@BeforeClass
	public static void createManager() throws Exception {
		// Answers posts to port 9000 while these tests run; nothing here reads what it records.
		receiver(9000);
		// One shared manager; it is never started as a thread.
		taskManager = new TaskManager(new SystemConfig("./forensicTask.properties"));
	}

	@Before
	public void clear() throws Exception {
		while (TaskManager.getPendingTask() != null);
		// The empty loop above drains the waiting queue. This drains the execution queue, and then
		// the task map and this range's flow entries are cleared, so no test sees another test's
		// leftovers.
		while (TaskManager.getExecuteQueueSize() > 0)
			TaskManager.getExecTask();
		TaskManager.AllTasks.clear();
		removeFlowEntries();
	}

	@AfterClass
	public static void removeFlowEntries() throws SQLException {
		// Deletes only rows whose task id is in the test range, leaving other rows in the table
		// alone.
		update("delete from hydra_flowentry where task_id between ? and ?", 990000, 990999);
	}

	// A response task that needs two resource units for each of its addresses.
	private static TaskDesc task(long id, int priority, int addresses, int state) {
		String ipList = String.join(",", Collections.nCopies(addresses, "\"10.0.0.1\""));
		ResponseTask rt = new ResponseTask(new Gson().fromJson(
				"{\"ticketid\":" + id + ",\"priority\":" + priority + ",\"ipList\":[" + ipList + "]}", RawResponseTask.class));
		TaskDesc td = new TaskDesc(rt, id);
		// Registered as AddResponseTaskHandler does, but without addUnhandledTask, so each test
		// queues tasks itself.
		TaskManager.addTask(id, rt);
		TaskManager.AllTasks.put(id, td);
		td.setState(state);
		return td;
	}

	@Test
	public void waitingQueueGivesHighestPriorityFirstAndDropsChangedTasks() throws Exception {
		TaskDesc low = task(990001, 5, 1, 2), high = task(990002, 50, 1, 2), stopped = task(990003, 20, 1, 2);
		for (TaskDesc td : new TaskDesc[] {low, high, stopped})
			TaskManager.addUnhandledTask(td);
		// Stopped after it was queued, so getPendingTask skips it. The queue then yields priority
		// 50, then 5, then null.
		stopped.setState(0);
		assertSame(high, TaskManager.getPendingTask());
		assertSame(low, TaskManager.getPendingTask());
		assertNull(TaskManager.getPendingTask());
	}

	@Test
	public void replaceableNeedsLowerPriorityRunningTaskWhoseResourceMakesRoom() {
		// With no free units, a task can start only in the units of a running task. The running
		// priority-20 task holds 2 addresses, so 4 units. A priority-30 task needing 4 units fits
		// in them, one needing 6 does not, and a priority-10 task cannot displace priority 20.
		TaskManager.resource = 0;
		task(990001, 20, 2, 1);
		assertTrue(TaskManager.replaceable(task(990002, 30, 2, 2)));
		assertFalse(TaskManager.replaceable(task(990003, 30, 3, 2)));
		assertFalse(TaskManager.replaceable(task(990004, 10, 1, 2)));
	}

	@Test
	public void taskThatDoesNotFitWaitsOrReplacesLowerPriorityRunningTask() throws Exception {
		// 751 addresses need 1502 units, which the test expects to exceed the free resource. So
		// one pass leaves the execution queue empty and the task still waiting.
		TaskDesc waiting = task(990001, 50, 751, 2);
		TaskManager.addUnhandledTask(waiting);
		TaskSchedulerMain.schedule(taskManager);
		assertEquals(0, TaskManager.getExecuteQueueSize());
		assertSame(waiting, TaskManager.getPendingTask());

		// The victim is the running task, not a lower-priority one that is not running; it is
		// stopped, which frees its flow entries, before it waits again.
		TaskDesc running = task(990002, 5, 751, 1), notRunning = task(990003, 1, 2, 2);
		// An active flow entry (state 1) for the running task; stopping that task is expected to
		// set it to 0.
		update("insert into hydra_flowentry(task_id, packet_count, state) values(?, ?, ?)", 990002, 100, 1);
		TaskManager.addUnhandledTask(waiting);
		TaskSchedulerMain.schedule(taskManager);
		assertSame(waiting, TaskManager.getExecTask());
		// The displaced task is expected to read 254 as its dynamic priority after the pass.
		assertEquals(254, running.getDynamicPriority());
		assertEquals("0", query("select state from hydra_flowentry where task_id = ?", 990002));
		assertSame(running, TaskManager.getPendingTask());
		assertEquals(2, (int) notRunning.getState());
	}

	@Test
	public void taskStoppedWhileQueuedForExecutionIsDropped() throws Exception {
		TaskDesc stopped = task(990001, 10, 1, 2), next = task(990002, 10, 1, 2);
		// getExecTask is expected to skip a task that was stopped and removed from AllTasks after
		// it was queued, and return the next one.
		TaskManager.addExecTask(stopped);
		TaskManager.addExecTask(next);
		stopped.setState(0);
		TaskManager.AllTasks.remove(990001L);
		assertSame(next, TaskManager.getExecTask());
	}

	@Test
	public void idleRunningTaskIsReplacedWhileTasksWaitAndWaitsAgain() throws Exception {
		TaskDesc idle = task(990001, 20, 1, 1), busy = task(990002, 20, 1, 1);
		// Packet counts 9 and 10 for two equal-priority running tasks. The test expects only the
		// one with 9 to be stopped and sent back to waiting, its entry set to 0, while the one
		// with 10 keeps running.
		update("insert into hydra_flowentry(task_id, packet_count, state) values(?, ?, ?), (?, ?, ?)", 990001, 9, 1, 990002, 10, 1);
		// Even a priority-1 task that cannot fit is enough, while it waits, to trigger this
		// replacement.
		TaskManager.addUnhandledTask(task(990003, 1, 751, 2));
		TaskSchedulerMain.schedule(taskManager);
		assertEquals(2, (int) idle.getState());
		assertEquals("0", query("select state from hydra_flowentry where task_id = ?", 990001));
		assertEquals(1, (int) busy.getState());
	}

	@Test
	public void updateResourceCountsActiveFlowEntries() throws Exception {
		// The baseline is read first, so rows already in the table do not affect the difference.
		TaskManager.updateResource();
		int free = TaskManager.resource;
		// Two active entries and one with state 0. Only the active ones should use resource, so
		// free drops by 2.
		update("insert into hydra_flowentry(task_id, packet_count, state) values(?, ?, ?), (?, ?, ?), (?, ?, ?)",
				990001, 0, 1, 990001, 0, 1, 990001, 0, 0);
		TaskManager.updateResource();
		assertEquals(free - 2, (int) TaskManager.resource);
	}

	@Test
	public void taskEndsOnlyOnceItsDurationHasRunSinceItStarted() {
		TaskDesc td = task(990001, 10, 1, 2);
		// Duration 5 s. With no start time the task has not ended. Started 2 s ago, 2 < 5, so it
		// still has not ended. Started 5 s ago, it ends, and isEndedTask sets its state to 0.
		// Start times are in seconds.
		td.setDuration(5L);
		assertFalse(taskManager.isEndedTask(td));
		td.setStartTime(System.currentTimeMillis() / 1000 - 2);
		assertFalse(taskManager.isEndedTask(td));
		td.setStartTime(System.currentTimeMillis() / 1000 - 5);
		assertTrue(taskManager.isEndedTask(td));
		assertEquals(0, (int) td.getState());
	}
}
