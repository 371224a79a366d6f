/*
 * Turns a posted Bodts task into a TaskDesc and registers both under an id looked up from the
 * first match field's source address. It then queues the TaskDesc as unhandled.
 */
package cn.elvatia.hydra.taskscheduler.server;

import cn.elvatia.hydra.conf.HydraConst;
import cn.elvatia.hydra.taskscheduler.TaskDesc;
import cn.elvatia.hydra.taskscheduler.TaskManager;
import cn.elvatia.hydra.taskscheduler.task.BodtsTask;

import com.google.gson.Gson;

class AddBodtsTaskHandler extends AddTaskHandler {

	@Override
	String add(String body) {
		HydraConst.monsterlogger.Write("add bodts task:" + body);
		BodtsTask task = new Gson().fromJson(body, BodtsTask.class);
		// A source address already stored keeps its task id.
		Long id = TaskManager.getBodtsTaskId(3, task.getFieldList().get(0).getSrcIP());
		TaskDesc desc = new TaskDesc(task, id);
		TaskManager.addTask(id, task);
		TaskManager.AllTasks.put(id, desc);
		TaskManager.addUnhandledTask(desc);
		return desc.getName();
	}
}
