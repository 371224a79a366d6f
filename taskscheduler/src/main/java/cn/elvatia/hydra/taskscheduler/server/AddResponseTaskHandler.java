/*
 * Parses a posted response task and gets a task id for its ticket. It stamps that id on the task,
 * registers the task and its TaskDesc under it, and queues the TaskDesc as unhandled.
 */
package cn.elvatia.hydra.taskscheduler.server;

import cn.elvatia.hydra.conf.HydraConst;
import cn.elvatia.hydra.taskscheduler.TaskDesc;
import cn.elvatia.hydra.taskscheduler.TaskManager;
import cn.elvatia.hydra.taskscheduler.task.RawResponseTask;
import cn.elvatia.hydra.taskscheduler.task.ResponseTask;

import com.google.gson.Gson;

class AddResponseTaskHandler extends AddTaskHandler {

	@Override
	String add(String body) {
		HydraConst.monsterlogger.Write("add response task:" + body);
		// 从json字符串，解析出取证任务
		ResponseTask task = new ResponseTask(new Gson().fromJson(body, RawResponseTask.class));
		// A ticket already stored keeps its task id.
		Long id = TaskManager.getTaskId(2, (long) task.getTicketid());
		task.setTaskId(id);
		TaskDesc desc = new TaskDesc(task, id);
		// Registered in both maps before it is queued, in the same order as the Bodts handler.
		TaskManager.addTask(id, task);
		TaskManager.AllTasks.put(id, desc);
		TaskManager.addUnhandledTask(desc);
		return desc.getName();
	}
}
