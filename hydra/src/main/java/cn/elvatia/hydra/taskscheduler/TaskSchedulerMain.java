package cn.elvatia.hydra.taskscheduler;

import cn.elvatia.hydra.conf.HydraConst;
import cn.elvatia.hydra.conf.SystemConfig;
import cn.elvatia.hydra.taskscheduler.server.ResponseTaskHttpServer;

import java.io.IOException;

import org.springframework.context.ApplicationContext;

//刑侦任务管理服务程序启动类
public class TaskSchedulerMain implements Runnable {
	private static final String CONF_FILE = "./forensicTask.properties";
	private ApplicationContext context;


	public ApplicationContext getContext() {
		return context;
	}

	public void setContext(ApplicationContext context) {
		this.context = context;
	}

	@Override
	public void run() {
		try {
			// The path is relative to the working directory.
			SystemConfig systemConfig = new SystemConfig(CONF_FILE);
			ResponseTaskHttpServer httpServer = new ResponseTaskHttpServer(systemConfig);
			// The HTTP server starts before the manager thread. An IOException skips the remaining
			// steps, and run returns with only what already started still running.
			httpServer.start();		
			HydraConst.monsterlogger.Write("Start response task receive http server...");
			TaskManager taskManager = new TaskManager(systemConfig);
			taskManager.setContext(context);
			taskManager.start();
			HydraConst.monsterlogger.Write("Start response task manager...");
			//每秒调度一次
			while (true) {
				schedule(taskManager);
				Thread.sleep(1000);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One pass: places the waiting task of highest priority when its resource fits or it can replace
	 * a running task, else puts it back; updates the running tasks' packet counts, which marks idle
	 * ones replaced while tasks wait; ends stopped, timed-out and replaced tasks; and puts the
	 * replaced ones back in the waiting queue.
	 */
	static void schedule(TaskManager taskManager) throws InterruptedException {
		TaskManager.updateResource();
		TaskDesc td = TaskManager.getPendingTask();
		if (td != null) {
			if (td.getResource() <= TaskManager.resource)
				TaskManager.addExecTask(td);
			else if (TaskManager.replaceable(td))
				TaskManager.replaceTask(td);
			else
				TaskManager.addUnhandledTask(td);
		}
		taskManager.updateTaskStats();
		taskManager.checkEndedTask();
		for (TaskDesc replaced : TaskManager.AllTasks.values()) {
			if (replaced.getState() == 3)
				TaskManager.addUnhandledTask(replaced);
		}
	}
}
