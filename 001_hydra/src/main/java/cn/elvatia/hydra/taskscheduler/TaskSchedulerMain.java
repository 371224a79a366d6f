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

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
