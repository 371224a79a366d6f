/*
 * Schedules capture tasks: it queues them, starts them against a shared resource budget, tracks
 * their progress in the hydra_task and hydra_flowentry tables, and ends them. Callers register a
 * payload with addTask, record the task in AllTasks, and then queue it with addUnhandledTask or
 * addExecTask. The run loop takes tasks from the execution queue, writes each task's row, and
 * sends the payload as JSON through ForensicTaskSender. Periodic calls to updateTaskStats,
 * checkEndedTask and updateResource refresh packet counts, end tasks, and recompute the free
 * budget. All queues, maps and counters are static, so every instance shares them.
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

import org.springframework.context.ApplicationContext;

public class TaskManager extends Thread {
	private ApplicationContext context;
	private ForensicTaskSender taskSender = null;
	private volatile boolean isRunning = false;
	
	/**
	 * Capacity of the execution queue; addExecTask blocks once this many tasks are waiting.
	 */
	private static final int MAX_TASK_NUM = 65536;
	/**
	 * Ordered by TaskDesc's natural ordering; entries whose state is no longer 2 are discarded
	 * when read by getPendingTask.
	 */
	private static volatile PriorityBlockingQueue<TaskDesc> pendingTasks = new PriorityBlockingQueue<TaskDesc>();
	private static volatile ArrayBlockingQueue<TaskDesc> execTasks = new ArrayBlockingQueue<TaskDesc>(MAX_TASK_NUM);
	
	/**
	 * Payloads keyed by task id, read when a task of type 3 is started or ended.
	 */
	public static HashMap<Long, BodtsTask> Bodtsmap = new HashMap<Long,BodtsTask>();
	/**
	 * Payloads keyed by task id, read when a task of type 2 is started or ended.
	 */
	public static HashMap<Long, ResponseTask> Forensicsmap = new HashMap<Long,ResponseTask>();
	/**
	 * Registry of live task descriptors; queue entries and these entries have their state set side
	 * by side, so every queued task must already be here.
	 */
	public static ConcurrentHashMap<Long, TaskDesc> AllTasks = new ConcurrentHashMap<Long,TaskDesc>();
	/**
	 * Free budget compared with each task's resource; updateResource recomputes it from the count
	 * of active flow entries.
	 */
	public static volatile Integer resource = 4500;
	/**
	 * Last task id handed out; getTaskId and getBodtsTaskId increment it for new tasks.
	 */
	public static volatile Long Hydra_taskid = 0L;
    /**
     * Sum of resources of the tasks marked replaced in the latest updateTaskStats pass.
     */
    public static Integer InActiveResource = 0;
	
	public TaskManager(SystemConfig config) {
		taskSender = new ForensicTaskSender(config);
		Hydra_taskid = GetHydraTaskid();
		System.out.println("in contructor of TaskManager, the Hydra_taskid is : "+Hydra_taskid);
	}
	
	/**
	 * An aggregate max() returns one row even on an empty table, and getLong reads SQL NULL as 0,
	 * so the counter starts at 0 then; null is returned only on a SQL error.
	 */
	private Long GetHydraTaskid() {
		Connection conn = DBconn.createConnection();
		try (Statement stmt = conn.createStatement()) {
			String sql = "select max(task_id) from hydra_task;";
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()){
				return rs.getLong(1);
			}
			else{
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static Long getTaskId(int responsetype, Long ticketid){//如果表中没有type和ticket_id都匹配的记录，就返回Hydra_taskid++
		Connection conn = DBconn.createConnection();
		try (Statement stmt = conn.createStatement()) {
			Formatter fat = new Formatter();
			fat.format("select * from hydra_task where type = %d and ticket_id = %d;",
					responsetype, ticketid);
			String sql = fat.toString();
			ResultSet rs = stmt.executeQuery(sql);
			fat.close();
			// The first column of the matching row is reused as the id, so repeated requests for
			// the same type and ticket get the same task.
			if(rs.next()){
				return rs.getLong(1);
			}
			else{
				Hydra_taskid++;
				return Hydra_taskid;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Looks up an existing task by the name "Bodts_" plus the address; with no match it issues the
	 * next id from the shared counter.
	 */
	public static Long getBodtsTaskId(int responsetype, String ip){
		Connection conn = DBconn.createConnection();
		try (PreparedStatement stmt = conn.prepareStatement("select * from hydra_task where type = ? and name = ?;")) {
			stmt.setInt(1, responsetype);
			stmt.setString(2, "Bodts_"+ip);
			ResultSet rs = stmt.executeQuery();
			if(rs.next()){
				return rs.getLong(1);
			}
			else{
				Hydra_taskid++;
				return Hydra_taskid;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * State 2 marks a task as pending; getPendingTask skips entries whose state has since changed.
	 */
	public static void addUnhandledTask(TaskDesc td) {
		td.setState(2);
		AllTasks.get(td.getTaskId()).setState(2);
		pendingTasks.put(td);
	}
	
	/**
	 * Drains the queue in priority order until it finds an entry still in state 2; the entries
	 * taken before it are dropped, and null is returned if the queue empties first.
	 */
	public static TaskDesc getPendingTask()throws InterruptedException {
		TaskDesc td = null;
		while (pendingTasks.size() > 0) {
			TaskDesc ttd = pendingTasks.take();
			if (ttd.getState() == 2) {
				td = ttd;
				break;
			}
		}
		
		return td;
	}
	
	static int getPendingQueueSize() {
		return pendingTasks.size();
	}
	
	static int getExecuteQueueSize() {
		return execTasks.size();
	}
	
	/**
	 * Blocks until a task is available, then marks it running (1) in both places and stamps its
	 * start time in seconds.
	 */
	static TaskDesc getExecTask() throws InterruptedException {
		TaskDesc td = execTasks.take();
		// A task stopped while it waited here is dropped.
		while (td.getState() == 0) {
			td = execTasks.take();
		}
		td.setState(1);
		AllTasks.get(td.getTaskId()).setState(1);
		td.setStartTime(System.currentTimeMillis()/1000);
		return td;
	}
	
	public static void addExecTask(TaskDesc task) throws InterruptedException {
		execTasks.put(task);
	}
	
	@Override
	public void run() {
		isRunning = true;
		
		while(isRunning) {
			try {
				TaskDesc taskdesc = getExecTask();
				
				// When the task needs more than the free budget it goes to the tail of the queue
				// and waits, so smaller tasks behind it can still start.
				if(taskdesc.getResource() > resource) {
					addExecTask(taskdesc);
					Thread.sleep(400); // add a sleep period to wait for the change of the resource
					continue;
				} 

				// The database row is written before the payload is sent.
				buildTask(taskdesc);
				
				HydraConst.joblogger.Write("build task:"+taskdesc.getTaskId()+"at time "+ Timestamp2Date(System.currentTimeMillis()));
				
				if (taskdesc.getType() == 2){	
					ResponseTask task = Forensicsmap.get(taskdesc.getTaskId());		
					// Only response tasks containing the PcapCap action are sent, to sender
					// targets 0 and 3; others are logged and skipped.
					if(task.getActions().contains(ResponseAction.PcapCap)){
						HydraConst.monsterlogger.Write("Begin Add Flow Table Conf at time: " + Timestamp2Date(System.currentTimeMillis()));
						HydraConst.monsterlogger.Write("Begin Send task "+ task.getTicketid() +" to "+ this.taskSender.getUrl(0));
	
								try {
									taskSender.send(new Gson().toJson(task), 0);
									taskSender.send(new Gson().toJson(task), 3);
								} catch (IOException e) {
									e.printStackTrace();
								}							
							}
					else{
						HydraConst.monsterlogger.Write(String.format("No PcapCap Action in Forensic Task {%s}, Skip it!", task.getTicketid()));
						}					
					}
				else if  (taskdesc.getType() == 3){
							BodtsTask task = Bodtsmap.get(taskdesc.getTaskId());
								try {
									taskSender.send(new Gson().toJson(task), 5);
								} catch (IOException e) {
									e.printStackTrace();
								}
						}
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
				// Runs after every pass, so at most one task starts per second.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException interException) {
					interException.printStackTrace();
				}
		}
	}
	
	/**
	 * A new formatter is made on each call; the output has millisecond precision.
	 */
	private String Timestamp2Date(long currentTimeMillis) {
		String formats = "yyyy-MM-dd HH:mm:ss.SSS"; 
		 // 创建一个以该格式化方式的格式化对象
	    return new SimpleDateFormat(formats,Locale.CHINA).format(new Date(currentTimeMillis));
	}

	/**
	 * Reuses an existing row by setting its state to running; otherwise it inserts a full row with
	 * a fresh start time.
	 */
	private static void buildTask(TaskDesc taskdesc) {
		taskdesc.setState(1);
		AllTasks.get(taskdesc.getTaskId()).setState(1);
		Connection conn = DBconn.createConnection();
		try {
			Statement stmt = conn.createStatement();		
			Formatter fatt = new Formatter();
			fatt.format("select * from hydra_task where task_id = %d;",
					taskdesc.getTaskId());
			String sql = fatt.toString();
			ResultSet rs = stmt.executeQuery(sql);
			fatt.close();
			Formatter fat;
			
			if (rs.next()) {
				fat = new Formatter();
				fat.format("update hydra_task set state=%d where task_id=%d;",
						1, taskdesc.getTaskId());
				sql = fat.toString();
				stmt.executeUpdate(sql);
			} else {
				taskdesc.setStartTime(System.currentTimeMillis()/1000);
				fat = new Formatter();
				fat.format("insert into hydra_task(task_id, case_id, priority, special_priority, " +
						"dynamic_priority," +
						"static_priority, duration, type, state, start_time, automate, name, ticket_id)" +
						" values(%d, \"%s\", %d, %d, " +
						"%d, %d, %d, %d, %d, %d, %d, \"%s\", %d);",
						taskdesc.getTaskId(), taskdesc.getCaseId(), taskdesc.getPriority(), taskdesc.getSpecialPriority(),
						taskdesc.getDynamicPriority(), taskdesc.getStaticPriority(), taskdesc.getDuration(),
						taskdesc.getType(), taskdesc.getState(), taskdesc.getStartTime(), taskdesc.getAutomate(), taskdesc.getName(),taskdesc.getTicketId());
				// This formatted text is only written to the job log; the prepared statement below
				// performs the insert.
				sql = fat.toString();
				HydraConst.joblogger.Write("build task sql:"+sql);
				// values are bound as parameters so that case_id and name cannot alter the statement
				PreparedStatement pstmt = conn.prepareStatement("insert into hydra_task(task_id, case_id, priority, special_priority, " +
						"dynamic_priority,static_priority, duration, type, state, start_time, automate, name, ticket_id)" +
						" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
				Object[] params = {taskdesc.getTaskId(), String.valueOf(taskdesc.getCaseId()), taskdesc.getPriority(), taskdesc.getSpecialPriority(),
						taskdesc.getDynamicPriority(), taskdesc.getStaticPriority(), taskdesc.getDuration(),
						taskdesc.getType(), taskdesc.getState(), taskdesc.getStartTime(), taskdesc.getAutomate(), String.valueOf(taskdesc.getName()), taskdesc.getTicketId()};
				for (int i = 0; i < params.length; i++) {
					pstmt.setObject(i + 1, params[i]);
				}
				pstmt.executeUpdate();
				pstmt.close();
			}	
			fat.close();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Packet counts are refreshed first with no replacement check, then the task and its flow
	 * entries are set to state 0 with the current end time.
	 */
	private void stopTask(Long taskid) {
		updateTaskStats(taskid,false);
		HydraConst.debuglogger.Write("in TaskManager.stopTask, task "+taskid+"is stopped in database");
		Connection conn = DBconn.createConnection();
		try {
			Statement stmt = conn.createStatement();		
			Formatter fat = new Formatter();
			fat.format("update hydra_task set state=%d, end_time = %d where task_id=%d;",
					0, System.currentTimeMillis()/1000, taskid);
			System.out.println(fat.toString());
			String sql = fat.toString();
			stmt.executeUpdate(sql);
			fat.close();
			Formatter fatt = new Formatter();
			fatt.format("update hydra_flowentry set state=%d, end_time = %d where task_id=%d;",
					0, System.currentTimeMillis()/1000, taskid);
			sql = fatt.toString();
			System.out.println(sql);
			stmt.executeUpdate(sql);
			fatt.close();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void updateTaskStats(Long taskid, boolean checkreplace) {
		System.out.println("in TaskManager.updateTaskStats, task "+taskid+"is update in database");
		HydraConst.debuglogger.Write("in TaskManager.updateTaskStats, task "+taskid+"is update in database");
		Connection conn = DBconn.createConnection();
		try {
			Statement stmt = conn.createStatement();
			Formatter fat = new Formatter();
			// SUM yields NULL when the task has no flow entries, which getLong reads as 0.
			fat.format("select SUM(packet_count) from hydra_flowentry where task_id=%d;", taskid);
			System.out.println(fat.toString());
			String sql = fat.toString();
			ResultSet rs = stmt.executeQuery(sql);

			fat.close();
			long pc = 0;
			if (rs.next()) {
				pc += rs.getLong(1);
			}
			if(checkreplace){
			// A task that gained fewer than 10 packets since the last pass counts as idle; for
			// example, 500 before and 505 now gives 5. It is marked replaced only while tasks are
			// pending.
			if (pc - AllTasks.get(taskid).getPacketCount() < 10){
				if (getPendingQueueSize() > 0){//有等待队列的情况下才替换，没有等待队列就不替换
				AllTasks.get(taskid).setState(3);
				InActiveResource += AllTasks.get(taskid).getResource();
				}
			} 
			}
			// The new total becomes the baseline for the next pass's comparison.
			AllTasks.get(taskid).setPacketCount(pc);
			
			Formatter fatt = new Formatter();
			fatt.format("update hydra_task set packet_count=%d, end_time = %d where task_id=%d;", pc, 
					System.currentTimeMillis()/1000, taskid);
			sql = fatt.toString();
			System.out.println(sql);
			stmt.executeUpdate(sql);
			fatt.close();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}	
	
	public void updateTaskStats() {
		HydraConst.debuglogger.Write("in TaskManager.updateTaskStats: the size of AllTasks is "+AllTasks.size());
	    // Reset so the sum covers only this pass; only running tasks are checked.
	    InActiveResource = 0;
	    for(Long id : AllTasks.keySet()){
	    	if(AllTasks.get(id).getState() == 1){
	    		updateTaskStats(id,true);
	    	}
	    }
	}
	
	/**
	 * For each task, updates the database first and then notifies the sender: type 2 sends the
	 * descriptor to target 4 and its payload to target 7, and type 3 sends the descriptor to
	 * target 6.
	 */
	private void endTask(List<TaskDesc> endedTaskList){
		if (endedTaskList == null || endedTaskList.size() == 0) {
			return;
		}
		for(int i = 0; i < endedTaskList.size(); i++){
			stopTask(endedTaskList.get(i).getTaskId());
			if (endedTaskList.get(i).getType() == 2){
				try {
					taskSender.send(new Gson().toJson(endedTaskList.get(i)), 4);
					taskSender.send(new Gson().toJson(Forensicsmap.get(endedTaskList.get(i).getTaskId())), 7);
				} catch (IOException e) {
					e.printStackTrace();
				}
				System.out.println("remove "+endedTaskList.get(i).getName()+" from forensicsmap at time: "+Timestamp2Date(System.currentTimeMillis()));
				// Only stopped (0) tasks leave the maps. Replaced (3) tasks stay, since they go
				// back to the pending queue.
				if(endedTaskList.get(i).getState() == 0){
					Forensicsmap.remove(endedTaskList.get(i).getTaskId());
					AllTasks.remove(endedTaskList.get(i).getTaskId());
				}
				System.out.println("in TaskManager.endTask: the size of forensicsmap is: "+Forensicsmap.size());
			}
			else if (endedTaskList.get(i).getType() == 3){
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

	
	/**
	 * Takes effect when the loop next checks the flag; a thread blocked in getExecTask first waits
	 * for a task.
	 */
	public void shutdown(){
		isRunning = false;
	}

	public ApplicationContext getContext() {
		return context;
	}

	public void setContext(ApplicationContext context) {
		this.context = context;
	}
	
	public static void addTask(long taskId, ResponseTask task) {
		System.out.println("add a responsetask: "+taskId+" to forensicsmap");
		Forensicsmap.put(taskId, task);
		System.out.println("the size of forensicsmap is: "+Forensicsmap.size());
	}
	public static void addTask(long taskId, BodtsTask task) {
		Bodtsmap.put(taskId, task);
	}
	public Integer getResource() {
		return resource;
	}

	public void setResource(Integer resource) {
		TaskManager.resource = resource;
	}

	/**
	 * True if any running task has a lower priority and freeing its resource would fit the new
	 * task; for example, with resource 100, a running task holding 300 and a new task needing 350,
	 * 350 <= 400 holds.
	 */
	public static boolean replaceable(TaskDesc taskdesc) {

		for (Long id : AllTasks.keySet()) {
			TaskDesc td = AllTasks.get(id);
			if (td.getState() == 1
					&& taskdesc.getPriority() > td.getPriority()) {
				if (taskdesc.getResource() <= resource
						+ td.getResource()) {
					return true;
				}
			}
		}

		return false;
	}

	public static void replaceTask(TaskDesc taskdesc)
			throws InterruptedException {
		// Starting from the incoming task means the first pick must have a lower priority than the
		// incoming task.
		TaskDesc td = taskdesc;
		for (Long id : AllTasks.keySet()) {
			TaskDesc ttd = AllTasks.get(id);
			// Each comparison uses the latest pick, so every later pick has a lower priority than
			// the one before it. The scan takes only running tasks.
			if (ttd.getState() == 1 && td.getPriority() > ttd.getPriority()) {
				if (td.getResource() <= resource + ttd.getResource()) {
					td = ttd;
				}
			}
		}
		// The picked task is marked replaced (3) and the new task goes to the execution queue. The
		// picked task loses one dynamic priority point, never going below 0. It stays replaced
		// until checkEndedTask stops it and frees its flow entries; the scheduling pass then puts
		// it back in the pending queue.
		AllTasks.get(td.getTaskId()).setState(3);
		addExecTask(taskdesc);
		if(td.getDynamicPriority() > 0){
			td.setDynamicPriority(td.getDynamicPriority() - 1);
		}
		// Priority packs special priority above bit 28, dynamic priority above bit 20 and static
		// priority in the low bits; for example, 1, 3 and 5 give 268435456 + 3145728 + 5 =
		// 271581189.
		td.setPriority((td.getSpecialPriority() << 28) + (td.getDynamicPriority() << 20) + td.getStaticPriority());
	}

	/**
	 * The checks run in order: stopped, replaced, past end time, then elapsed duration. The last
	 * two set state 0 so endTask removes the task; for example, a start of 1000, a duration of 60
	 * and a current time of 1060 ends the task.
	 */
	public boolean isEndedTask(TaskDesc td) {
		
		if(td.getState() != null && td.getState() == 0){
			HydraConst.joblogger.Write("in TaskManager.isEndedTask: task "+td.getTaskId()+" is ended because of task state is stoped");
			return true;
		}
		if(td.getState() != null && td.getState() == 3){
			HydraConst.joblogger.Write("in TaskManager.isEndedTask: task "+td.getTaskId()+" is ended because of task state is replaced");
			return true;
		}
		if (td.getEndTime() != null && System.currentTimeMillis()/1000 >= td.getEndTime()) {
			td.setState(0);
			HydraConst.joblogger.Write("in TaskManager.isEndedTask: task "+td.getTaskId()+" is ended because of endtime");
			return true;
		}
		// A duration of 0 or less means the task has no time limit.
		if (td.getDuration() > 0
				&& (System.currentTimeMillis()/1000) - td.getStartTime() >= td
						.getDuration()) {
			td.setState(0);
			HydraConst.joblogger.Write("in TaskManager.isEndedTask: task "+td.getTaskId()+" is ended because of duration time");
			return true;
		}
		return false;
	}

	public void checkEndedTask() {
		// Tasks are collected first and ended afterwards, so entries are not removed from AllTasks
		// during the key scan.
		List<TaskDesc> endedTaskList = new ArrayList<TaskDesc>();
		for(Long id : AllTasks.keySet()){
			TaskDesc td = AllTasks.get(id);
			if(isEndedTask(td)){
				endedTaskList.add(td);
			}
		}
		endTask(endedTaskList);
	}
	
	public static void updateResource(){
		Connection conn = DBconn.createConnection();
		try {
			Statement stmt = conn.createStatement();		
			Formatter fat = new Formatter();
			fat.format("select count(*) from hydra_flowentry where state = %d;",
					1);
			String sql = fat.toString();
			ResultSet rs = stmt.executeQuery(sql);
			fat.close();
			if(rs.next()){
				// Free budget is 4500 minus the active flow entries; for example, 120 active
				// entries leave 4380.
				resource = (int) (4500-rs.getLong(1));
			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
