/*
 * Entry point that builds a Spring context from bean.xml on the classpath, takes the monitor and
 * scheduler beans from it, gives the scheduler the context, then starts each on its own thread.
 * init must run before ThreadStart, because ThreadStart dereferences the beans that init assigns.
 */
package cn.elvatia.hydra.main;

import cn.elvatia.hydra.conf.HydraConst;
import cn.elvatia.hydra.monitor.OFPMonitor;
import cn.elvatia.hydra.taskscheduler.TaskSchedulerMain;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class HydraExe{
	
	private OFPMonitor ofpMonitor;
	private TaskSchedulerMain taskSchedulerMain;
	
	private Thread ofpMonitorThread;
	private Thread taskSchedulerMainThread;
	
	private ApplicationContext context;
	

	public void ThreadStart()
	{
		System.out.println("ENTER MAIN");
		HydraConst.joblogger.Write("ENTER MAIN");
		HydraConst.debuglogger.Write("ENTER MAIN");
		// The monitor's init runs on the calling thread, before its own thread starts.
		ofpMonitor.init();
		ofpMonitorThread = new Thread(ofpMonitor);
		ofpMonitorThread.start();
		System.out.println("ofpMonitorThread start!");
		HydraConst.joblogger.Write("ofpMonitorThread start!");
		HydraConst.monsterlogger.Write("ofpMonitorThread start!");

		taskSchedulerMainThread = new Thread(taskSchedulerMain);
		taskSchedulerMainThread.start();
		System.out.println("taskSchedulerMainThread start!");
		HydraConst.joblogger.Write("taskSchedulerMainThread start!");
	}
	
	private void init(){
		// A missing or invalid bean.xml makes this constructor throw, ending main before any
		// thread starts.
		context = new ClassPathXmlApplicationContext(new String[] {"bean.xml"});
		ofpMonitor = (OFPMonitor) context.getBean("ofpMonitor");
		// The bean ids must match those defined in bean.xml, or getBean throws.
		taskSchedulerMain = (TaskSchedulerMain) context.getBean("taskSchedulerMain");
		taskSchedulerMain.setContext(context);
	}
	
	public static void main(String args[]){
		HydraExe he = new HydraExe();
		System.out.println("哈哈哈");
		he.init();
		System.out.println("嘻嘻嘻");
		he.ThreadStart();
	}
}
