/*
 * Schedules typed tasks through two queues: waiting tasks sit in a priority queue, and tasks
 * cleared to run go into a bounded FIFO that this thread's run loop drains. For each task taken,
 * run records it in the hydra_task table, then sends the stored payload as JSON through
 * ForensicTaskSender to numbered targets: type 2 uses the forensics map and type 3 the Bodts map.
 * The static state is shared with the scheduling pass in TaskSchedulerMain, which calls the static
 * methods and updateTaskStats and checkEndedTask. That state is AllTasks, the per-type payload
 * maps, and resource, the count of free flow-table entries. Task states follow the log labels: 0
 * stopped, 1 running, 2 waiting and 3 replaced.
 */
package cn.elvatia.hydra.taskscheduler;

import cn.elvatia.hydra.conf.HydraConst;
import cn.elvatia.hydra.conf.SystemConfig;
import cn.elvatia.hydra.dbconn.DBconn;
import cn.elvatia.hydra.taskscheduler.client.ForensicTaskSender;
import cn.elvatia.hydra.taskscheduler.task.BodtsTask;
import cn.elvatia.hydra.taskscheduler.task.ResponseAction;
import cn.elvatia.hydra.taskscheduler.task.ResponseTask;

import com.google.gson.Gson;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

//任务管理
public class TaskManager extends Thread {
	private ApplicationContext context;	
	private static Logger logger = Logger.getLogger(TaskManager.class);
	private ForensicTaskSender taskSender = null;
	/**
	 * Volatile so that a shutdown call from another thread is seen by the run loop when it next
	 * checks the flag.
	 */
	private volatile boolean isRunning = false;

	/**
	 * Capacity of the exec queue; addExecTask blocks once this many tasks are queued.
	 */
	private static final int MAX_TASK_NUM = 65536;

	/**
	 * Ordered by TaskDesc's own comparison; take removes the head. Entries can go stale when a
	 * task's state changes while it waits.
	 */
	private static volatile PriorityBlockingQueue<TaskDesc> pendingTasks = new PriorityBlockingQueue<TaskDesc>();
	private static volatile ArrayBlockingQueue<TaskDesc> execTasks = new ArrayBlockingQueue<TaskDesc>(MAX_TASK_NUM);
	/**
	 * Payload maps keyed by task id, filled by addTask and read when a task is sent; endTask
	 * removes only stopped (state 0) entries.
	 */
	public static HashMap<Long, BodtsTask> Bodtsmap = new HashMap<Long, BodtsTask>();
	public static HashMap<Long, ResponseTask> Forensicsmap = new HashMap<Long, ResponseTask>();
	/**
	 * Every tracked task by id. addUnhandledTask, getExecTask and buildTask look a task up here,
	 * so a task must be registered before it is queued or those calls throw NullPointerException.
	 */
	public static ConcurrentHashMap<Long, TaskDesc> AllTasks = new ConcurrentHashMap<Long, TaskDesc>();
	
	/**
	 * Free flow-table entries. updateResource recomputes it each pass as 1500 minus the active
	 * entries, so 1200 active entries leave 300.
	 */
	public static volatile Integer resource = 1500; //最多支持的流表数量
	/**
	 * Last task id issued. It is seeded from the table's maximum and increased only when getTaskId
	 * or getBodtsTaskId finds no existing row.
	 */
	public static volatile Long Hydra_taskid = 0L;
	
	/**
	 * Sum of the resource of tasks marked replaced for low traffic in the current stats pass; it
	 * is reset to 0 at the start of each pass.
	 */
	public static Integer InActiveResource = 0;
	
	public TaskManager(SystemConfig config){
		this.taskSender = new ForensicTaskSender(config);
		// On an empty table max() yields SQL NULL, which getLong reads as 0, so the first new id
		// handed out is 1.
		Hydra_taskid = GetHydraTaskid();
		System.out.println("in contructor of TaskManager, the Hydra_taskid is : " + Hydra_taskid);
	}
	
	/*
	 * 获取数据库中当前最大的任务编号
	 */
	private Long GetHydraTaskid()
	{
		Connection conn = DBconn.createConnection();
		try(Statement stmt = conn.createStatement())
		{
			String sql="select max(task_id) from hydra_task;";
			ResultSet rs=stmt.executeQuery(sql);
			if(rs.next())
			{
				return rs.getLong(1);
			}
			else
			{
				return null;
			}
		}catch(java.sql.SQLException e){e.printStackTrace();}
		return null;
	}

	/*
	 * 获取任务编号，如果没有已存在的任务则创建任务
	 */
	public static Long getTaskId(int responsetype, Long ticketid){
		Connection conn = DBconn.createConnection();
		
		try(Statement stmt = conn.createStatement())
		{
			Formatter fat = new Formatter();
			// Reuses the id of an existing task with the same type and ticket, read from the first
			// column of the first matching row.
			fat.format("select * from hydra_task where type = %d and ticket_id = %d;",responsetype,ticketid);
			String sql=fat.toString();
			ResultSet rs=stmt.executeQuery(sql);
			fat.close();
			if(rs.next())
			{
				return rs.getLong(1);
			}
			else
			{
				// A new id is the counter plus one, so a counter of 41 returns 42. The database
				// only gets the id when buildTask inserts the row.
				Hydra_taskid ++;
				return Hydra_taskid;
			}
			
		}catch(java.sql.SQLException e){e.printStackTrace();}
		return null;

	}
	
	/*
	 * 获取任务编号，如果没有已存在的任务则创建任务
	 */
	public static Long getBodtsTaskId(int responsetype, String ip){
		Connection conn = DBconn.createConnection();
		
		try(PreparedStatement stmt = conn.prepareStatement("select * from hydra_task where type = ? and name = ?"))
		{
			stmt.setInt(1, responsetype);
			stmt.setString(2, "Bodts_"+ip);
			ResultSet rs=stmt.executeQuery();
			if(rs.next())
			{
				return rs.getLong(1);
			}
			else
			{
				Hydra_taskid ++;
				return Hydra_taskid;
			}
			
		}catch(java.sql.SQLException e){e.printStackTrace();}
		return null;

	}
	
	//增加一个task至等待队列
	public static void addUnhandledTask(TaskDesc td) {
		td.setState(2);
		logger.debug("任务" + td.getTaskId() + "，案件" + td.getCaseId() + "，"
				+ "等待队列中" + "[" + 2 + "]");
		// The AllTasks entry may be a different object from td, so both are marked waiting.
		AllTasks.get(td.getTaskId()).setState(2);
		// The priority queue is unbounded, so this put never blocks.
		pendingTasks.put(td);
	}
	
	public static TaskDesc getPendingTask() throws InterruptedException {
		TaskDesc td = null;
		// Discards queued entries whose state has left 2, such as replaced or stopped ones, until
		// it finds a waiting task. It returns null once the queue drains, without blocking on an
		// empty queue.
		while(pendingTasks.size() > 0){
			TaskDesc ttd = pendingTasks.take();
			if(ttd.getState() == 2){
				td = ttd;
				break;
			}
		}
		return td;
	}
	
	static int getPendingQueueSize(){
		return pendingTasks.size();
	}
	
	static int getExecuteQueueSize(){
		return execTasks.size();
	}
	//从执行队列中获取一个 task
	static TaskDesc getExecTask() throws InterruptedException{
		// Blocks until a task is queued. A task stopped while it waited here is dropped. Every take
		// marks the task running and resets its start time, including retries from run.
		TaskDesc td = execTasks.take();
		while(td.getState() == 0)
			td = execTasks.take();
		td.setState(1);
		logger.debug("任务" + td.getTaskId() + "，案件" + td.getCaseId() + "，"
				+ "正在采集" + "[" + 1 + "]");
		AllTasks.get(td.getTaskId()).setState(1);
		td.setStartTime(System.currentTimeMillis()/1000);
		return td;
	}
	
	//增加一个task到执行队列，如果执行队列元素满，则本语句阻塞
	public static void addExecTask(TaskDesc task) throws InterruptedException {
		 // FIFO order; blocks while the queue holds 65536 tasks.
		 execTasks.put(task);
	}
	
	@Override  
	public void run()  
	{
		isRunning = true;
		while(isRunning)  
		{  
			try
			{
				TaskDesc taskdesc = TaskManager.getExecTask();
				// A task needing more entries than are free goes to the back of the queue so the
				// others get a turn. The continue skips the 1-second sleep below, so the retry
				// comes after 400 ms instead.
				if (taskdesc.getResource() > resource){
					addExecTask(taskdesc);
					Thread.sleep(400);
					continue;
				}
				// The row is written before any send, so the later stop and stats updates find it
				// by task_id.
				TaskManager.buildTask(taskdesc);
				HydraConst.joblogger.Write("build task:"+taskdesc.getTaskId()+"at time "+Timestamp2Date(System.currentTimeMillis()));
				if(taskdesc.getType() == 2)
				{
					// The payload must have been registered with addTask under the same id, or
					// getActions throws NullPointerException.
					ResponseTask task = Forensicsmap.get(taskdesc.getTaskId());
					//如果有Pcapcap这个选项，则添加流表项；否则不需要添加
					if(task.getActions().contains(ResponseAction.PcapCap))
					{
						HydraConst.monsterlogger.Write("Begin Add Flow Table Conf at time: "+Timestamp2Date(System.currentTimeMillis()));
						HydraConst.monsterlogger.Write("Begin Send task "+task.getTicketid()+" to "+taskSender.getUrl(0));
						
						try {
							// Both sends share one try, so an IOException on target 0 also skips
							// target 3.
							taskSender.send(new Gson().toJson(task),0);
							taskSender.send(new Gson().toJson(task),3);
						} catch (IOException e) {
							e.printStackTrace();
						}	
					}else{
						HydraConst.monsterlogger.Write(String.format("No PcapCap Action in Forensic Task {%s}, Skip it!", task.getTicketid()));
					}
				}
				else if(taskdesc.getType() == 3)
				{
					// Types other than 2 and 3 are recorded in the table but not sent anywhere.
					BodtsTask task = Bodtsmap.get(taskdesc.getTaskId());
					try {
						taskSender.send(new Gson().toJson(task),5);
					} catch (IOException e) {
						e.printStackTrace();
					}	
				}
			}
			catch(InterruptedException e)
			{
				// An interrupt during take, put or the 400 ms sleep is only printed and the loop
				// goes on; only shutdown clears isRunning.
				e.printStackTrace();
			}
			
			//每秒检查一次
			try  
			{  
				Thread.sleep(1000);  
			}catch (InterruptedException interException)  
			{  
				interException.printStackTrace();  
			}  
		} 
	}
	
	private String Timestamp2Date(long currentTimeMillis) {
		String formats = "yyyy-MM-dd HH:mm:ss.SSS";
        // Builds a new formatter on each call, giving local time with millisecond precision.
        return new SimpleDateFormat(formats, Locale.CHINA).format(new Date(currentTimeMillis));
	}

	//创建任务
	private static void buildTask(TaskDesc taskdesc)
	{
		// An existing row only gets its state set to 1, keeping its other columns. A new row is
		// inserted with all descriptor fields and a fresh start time in seconds.
		taskdesc.setState(1);
		AllTasks.get(taskdesc.getTaskId()).setState(1);
		Connection conn = DBconn.createConnection();
		try
		{
			Statement stmt = conn.createStatement();
			Formatter fatt = new Formatter();
			fatt.format("select * from hydra_task where task_id = %d;",taskdesc.getTaskId());
			String sql=fatt.toString();
			ResultSet rs=stmt.executeQuery(sql);
			fatt.close();
			Formatter fat = new Formatter();
			if(rs.next())
			{
				fat.format("update hydra_task set state=%d where task_id=%d;",
						1,taskdesc.getTaskId());
				sql=fat.toString();
				stmt.executeUpdate(sql);
			}
			else
			{
				taskdesc.setStartTime(System.currentTimeMillis()/1000);
				Object[] values = {
						taskdesc.getTaskId(),
						taskdesc.getCaseId(),
						taskdesc.getPriority(),
						taskdesc.getSpecialPriority(),
						taskdesc.getDynamicPriority(),
						taskdesc.getStaticPriority(),
						taskdesc.getDuration(),
						taskdesc.getType(),
						taskdesc.getState(),
						taskdesc.getStartTime(),
						taskdesc.getAutomate(),
						taskdesc.getName(),
						taskdesc.getTicketId()};
				// This formatted copy is what the job log shows. The values array order must match
				// both column lists and the 13 placeholders.
				fat.format("insert into hydra_task(task_id, case_id, priority, special_priority, dynamic_priority,"
						+ "static_priority, duration, type, state, start_time, automate, name, ticket_id) "
						+ "values(%d, \"%s\", %d, %d, %d, %d, %d, %d, %d, %d, %d, \"%s\", %d);",
						values);
				
				sql=fat.toString();
				HydraConst.joblogger.Write("build task sql:"+sql);
				//实际写入时使用参数绑定，上面拼接的语句只用于日志
				PreparedStatement pstmt = conn.prepareStatement("insert into hydra_task(task_id, case_id, priority, special_priority, dynamic_priority,"
						+ "static_priority, duration, type, state, start_time, automate, name, ticket_id) "
						+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				// JDBC parameter indexes start at 1, hence i+1.
				for(int i=0;i<values.length;i++)
					pstmt.setObject(i+1, values[i]);
				pstmt.executeUpdate();
				pstmt.close();
			}
			fat.close();
			stmt.close();
		}
		catch(java.sql.SQLException e){e.printStackTrace();}
	}
	
	//停止指定task
	private void stopTask(Long taskid)
	{
		//更新任务统计信息
		updateTaskStats(taskid, false);
		
		//更新数据库
		HydraConst.debuglogger.Write("in TaskManager.stopTask, task " + taskid + "is stopped in database");
		Connection conn = DBconn.createConnection();
		try
		{
			Statement stmt = conn.createStatement();
			Formatter fat = new Formatter();
			// Sets state 0 and the end time, first on the task row and then on all of its flow
			// entries. Clearing the entries lowers the active count that updateResource reads on
			// the next pass, which frees their resource.
			fat.format("update hydra_task set state=%d, end_time = %d where task_id=%d;",
					0, System.currentTimeMillis()/1000, taskid);
			System.out.println(fat.toString());
			String sql=fat.toString();
			stmt.executeUpdate(sql);
			fat.close();

			Formatter fatt = new Formatter();
			fatt.format("update hydra_flowentry set state=%d, end_time = %d where task_id=%d;",
					0,System.currentTimeMillis()/1000,taskid);
			sql=fatt.toString();
			System.out.println(sql);
			stmt.executeUpdate(sql);
			fatt.close();
			
			stmt.close();
		}catch(java.sql.SQLException e){e.printStackTrace();}
	}
	
	//更新某一个task的信息
	private void updateTaskStats(Long taskid, boolean flag)
	{
		System.out.println("in TaskManager.updateTaskStats, task " + taskid + "is update in database");
		HydraConst.debuglogger.Write("in TaskManager.updateTaskStats, task " + taskid + "is update in database");
		Connection conn = DBconn.createConnection();
		try{
			Statement stmt = conn.createStatement();
			Formatter fat = new Formatter();
			// SUM over a task with no flow entries gives NULL, which getLong reads as 0.
			fat.format("select SUM(packet_count) from hydra_flowentry where task_id=%d;",taskid);
			System.out.println(fat.toString());
			String sql=fat.toString();
			ResultSet rs=stmt.executeQuery(sql);
			fat.close();
			long pc=0;
			if(rs.next()){
				pc += rs.getLong(1);
			}
			// Applies only during the periodic pass (flag true) while tasks are waiting. For
			// example, if the count grew from 1000 to 1005, fewer than 10 new packets arrived, so
			// the task is marked replaced and its resource counted as inactive.
			if(flag && pc - AllTasks.get(taskid).getPacketCount() < 10 && getPendingQueueSize() > 0)
			{
				AllTasks.get(taskid).setState(3);
				logger.debug("任务" + AllTasks.get(taskid).getTaskId() + "，案件" + AllTasks.get(taskid).getCaseId() + "，"
						+ "被替换" + "[" + 3 + "]");
				InActiveResource += AllTasks.get(taskid).getResource();
			}
			// The new total becomes the baseline for the next pass's growth check.
			AllTasks.get(taskid).setPacketCount(pc);
			Formatter fatt = new Formatter();
			fatt.format("update hydra_task set packet_count=%d, end_time = %d where task_id=%d;",pc,System.currentTimeMillis()/1000,taskid);
			sql=fatt.toString();
			System.out.println(sql);
			stmt.executeUpdate(sql);
			fatt.close();
			
			stmt.close();
		}catch(java.sql.SQLException e){e.printStackTrace();}
	}
	//更新所有任务的信息
	public void updateTaskStats()
	{
		HydraConst.debuglogger.Write("in TaskManager.updateTaskStats: the size of AllTasks is " + AllTasks.size());
		// Only running tasks are refreshed; waiting, replaced and stopped ones keep their stored
		// counts.
		InActiveResource = 0;
		for(Long id : AllTasks.keySet()){
			if(AllTasks.get(id).getState() == 1)
				updateTaskStats(id, true);
		}
	}

	//停止指定的Tasks
	private void endTask(List<TaskDesc> endedTaskList)
	{
		if(endedTaskList == null||endedTaskList.size() == 0)
			return;
		//更新数据库
		for(int i=0;i<endedTaskList.size();i++)
		{
			// Each task is stopped in the database first, which also refreshes its packet count
			// with flag false so it is not marked replaced here.
			stopTask(endedTaskList.get(i).getTaskId());
			if(endedTaskList.get(i).getType() == 2)
			{
				try {
					// The descriptor goes to target 4 and the stored payload to target 7; an
					// IOException on the first send skips the second.
					taskSender.send(new Gson().toJson(endedTaskList.get(i)), 4);
					taskSender.send(new Gson().toJson(Forensicsmap.get(endedTaskList.get(i).getTaskId())), 7);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				System.out.println("remove " + endedTaskList.get(i).getName() + " from forensicsmap at time: " + Timestamp2Date(System.currentTimeMillis()));
				// Only stopped tasks leave the maps. Replaced tasks (3) keep their payload and
				// entry so the scheduling pass can queue them again.
				if(endedTaskList.get(i).getState() == 0){
					logger.debug("任务" + endedTaskList.get(i).getTaskId() + "，案件" + endedTaskList.get(i).getCaseId() + "，"
							+ "停止" + "[" + 0 + "]");
					Forensicsmap.remove(endedTaskList.get(i).getTaskId());
					AllTasks.remove(endedTaskList.get(i).getTaskId());
				}
				System.out.println("in TaskManager.endTask: the size of forensicsmap is: " + Forensicsmap.size());
			}
			else if(endedTaskList.get(i).getType()== 3)
			{
				try {
					taskSender.send(new Gson().toJson(endedTaskList.get(i)), 6);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(endedTaskList.get(i).getState() == 0){
					Bodtsmap.remove(endedTaskList.get(i).getTaskId());
					AllTasks.remove(endedTaskList.get(i).getTaskId());

				}
			}
		}

	}
	
	public void shutdown(){
		// Takes effect at the next loop check; a run thread blocked in take stays there until a
		// task arrives.
		isRunning = false;
	}

	public ApplicationContext getContext() {
		return context;
	}

	public void setContext(ApplicationContext context) {
		this.context = context;
	}
	
	public static void addTask(long taskId, ResponseTask task) {
		System.out.println("add a responsetask: " + taskId + " to forensicsmap");
		// An existing payload for the same id is overwritten.
		Forensicsmap.put(taskId, task);
		System.out.println("the size of forensicsmap is: " + Forensicsmap.size());
		return;
	}
	
	public static void addTask(long taskId, BodtsTask task) {
		Bodtsmap.put(taskId, task);
		return;
	}
	
	public Integer getResource() {
		return resource;
	}

	public void setResource(Integer resource) {
		TaskManager.resource = resource;
	}

	public static boolean replaceable(TaskDesc taskdesc) {
		for(Long id : AllTasks.keySet()){
			TaskDesc td = AllTasks.get(id);
			// Needs a running task of strictly lower priority whose entries, added to the free
			// ones, cover the request. With 100 free, a running task holding 300 and a request of
			// 350, 350 <= 400 holds.
			if(td.getState() == 1 && taskdesc.getPriority() > td.getPriority() && 
					taskdesc.getResource() <= resource + td.getResource())
				return true;
		}
		return false;
	}
	
	public static void replaceTask(TaskDesc taskdesc) throws InterruptedException {
		TaskDesc td = taskdesc;
		// Each qualifying task becomes the new comparison base, so the choice drifts toward lower
		// priorities. The scan follows the map's iteration order and takes only running tasks.
		for(Long id : AllTasks.keySet()){
			TaskDesc ttd = AllTasks.get(id);
			if(ttd.getState() == 1 && td.getPriority() > ttd.getPriority() && 
					td.getResource() <= resource + ttd.getResource())
				td = ttd;
		}
		// Callers check replaceable first. If no running task qualifies, td stays the incoming
		// task and that task is the one marked replaced.
		AllTasks.get(td.getTaskId()).setState(3);
		// Queued at once, before the victim's entries are freed; run's resource check keeps
		// retrying it until updateResource reflects the released entries.
		addExecTask(taskdesc);
		if(td.getDynamicPriority() > 0)
			td.setDynamicPriority(td.getDynamicPriority() - 1);
		// Packs the special, dynamic and static parts into one value: special 1, dynamic 2 and
		// static 5 give 268435456 + 2097152 + 5 = 270532613. Each replacement lowers a positive
		// dynamic part by one, which lowers the priority by 1048576.
		td.setPriority(((td.getSpecialPriority()<<28) + (td.getDynamicPriority() << 20) + (td.getStaticPriority())));
		// The victim stays replaced (3) until checkEndedTask stops it and frees its flow entries;
		// the scheduling pass then puts it back in the waiting queue.
	}
	
	public boolean isEndedTask(TaskDesc td){
		// Stopped and replaced tasks count as ended without changing their state; the time checks
		// below set state 0 before returning true.
		if((td.getState() != null && td.getState() == 0)){//任务状态表示任务结束或删除
			HydraConst.joblogger.Write("in TaskManager.isEndedTask: task " + td.getTaskId() + " is ended because of task state is stoped");
			return true;
		}
		else if( (td.getState() != null && td.getState() == 3)){
			HydraConst.joblogger.Write("in TaskManager.isEndedTask: task " + td.getTaskId() + " is ended because of task state is replaced");
			return true;
		}
		
		// End time is compared in seconds since the epoch and ends the task once reached.
		if((td.getEndTime() != null && 
				(System.currentTimeMillis()/1000) >= td.getEndTime())){
			td.setState(0);
			HydraConst.joblogger.Write("in TaskManager.isEndedTask: task " + td.getTaskId() + " is ended because of endtime");
			return true;//任务结束时间已到
		} 
		// Times are seconds since the epoch. A duration of zero or less means no duration limit, and
		// a task that has not started yet has no start time to count from.
		if(td.getDuration() > 0 && td.getStartTime() != null && (System.currentTimeMillis()/1000 - td.getStartTime()) >= td.getDuration()){
			td.setState(0);
			HydraConst.joblogger.Write("in TaskManager.isEndedTask: task " + td.getTaskId() + " is ended because of duration time");
			return true;//任务持续时间已到
		}
		return false;
	}
	
	public void checkEndedTask(){
		
		List<TaskDesc> endedTaskList = new ArrayList<TaskDesc>();
		//检测全部任务列表，将其中已结束的任务去除
		for(Long id : AllTasks.keySet()){
			TaskDesc td = AllTasks.get(id);
			if(isEndedTask(td)){
				endedTaskList.add(td);
			}
		}
		endTask(endedTaskList);
	}
	
	public static void updateResource() {
		//find the number of FlowTableEntry that is active
		
		Connection conn = DBconn.createConnection();
		try
		{
			Statement stmt = conn.createStatement();
			Formatter fat = new Formatter();
			fat.format("select count(*) from hydra_flowentry where state = %d;",1);
			String sql=fat.toString();
			ResultSet rs=stmt.executeQuery(sql);
			fat.close();
			if(rs.next())
			{
				// If more than 1500 entries are active the value goes negative and no task's
				// resource fits until entries are stopped.
				resource = (int)(1500-rs.getLong(1));
			}
			rs.close();
			stmt.close();
		}catch(java.sql.SQLException e){e.printStackTrace();}
	}
}
