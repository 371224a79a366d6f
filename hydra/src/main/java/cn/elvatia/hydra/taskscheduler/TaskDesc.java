/*
 * Holds the scheduler's in-memory record of a forensic task. It can be built from a ResponseTask,
 * from a BodtsTask, or from six stored values. The two task constructors fill every field and pack
 * special, dynamic and static priority into one long priority. compareTo orders tasks by that
 * value, highest first. The six-value constructor leaves priority null, so setPriority must be
 * called before such an object is compared or getPriority is read.
 */
package cn.elvatia.hydra.taskscheduler;

import cn.elvatia.hydra.conf.HydraConst;
import cn.elvatia.hydra.taskscheduler.task.BodtsTask;
import cn.elvatia.hydra.taskscheduler.task.ResponseTask;

import java.util.Formatter;

/**
 * 取证任务在调度器中的表示，是一个对象化的数据结构，在内存中使用
 */
public class TaskDesc implements Comparable<TaskDesc> {
	private Long taskId;              // Hydra内部统一生成ID
	private String caseId;      	  // 案件ID
	private Long ticketid;          // 发单编号
	private Long priority;			 // 取证优先级，用来做调度决策
	private Long specialPriority;    // 特殊优先级
	private Long dynamicPriority;	 // 动态优先级
	private Long staticPriority;     // 静态优先级
    private Long duration;           // 任务持续时间
    private Integer type;            // 任务类型
    private Integer state;           // Hydra 任务状态
    private Long packetCount;        // 总包数
    private Long byteCount;          // 接收到总字节数
    private Long startTime;          // 开始时间
    private Long endTime;            // 结束时间
    private Integer automate;        // 取证策略选择方式
    private String name;             // 任务名称
    private Integer resource;        // 任务在调度器的资源消耗

    
    public TaskDesc() {
    }
    
    /**
	 * 新的响应任务构造函数
	 */
	public TaskDesc(ResponseTask task, Long taskId) {
		setTaskId(taskId);
		setCaseId(task.getCaseid());
		setTicketId((long) task.getTicketid());
		setStaticPriority((long)task.getPriority());
		// With special 1 and dynamic 255, the packed priority is 268435456 + 267386880 + static =
		// 535822336 + static. A static value of 1048576 or more would carry into the dynamic bits.
		setDynamicPriority(255L);
		setSpecialPriority(1L);
		// 特殊优先级占高位，其次动态优先级，最后静态优先级
		setPriority((getSpecialPriority() << 28)
				+ (getDynamicPriority() << 20)
				+ (getStaticPriority()));
		setDuration((long) task.getTimelen());
		setType(2);
		setState(2);
		setPacketCount(0L);
		setByteCount(0L);
		// Start and end times stay null until the scheduler records them.
		setStartTime(null);
		setEndTime(null);
		setAutomate(1);
		// Two resource units are charged per IP in the task's list, so three IPs cost 6.
		setResource(task.getIpList().size() * 2);
		setName("取证任务_" + task.getTicketid());
		
		// Both lines log to the shared job logger. taskId is dereferenced here, so a null id
		// throws after all fields are already set.
		HydraConst.joblogger.Write("get new Response task:" + task.toString());
		HydraConst.joblogger.Write("hydra id is:" + taskId.toString());
	}

	/**
	 * 新的Bodts任务构造函数
	 */
	public TaskDesc(BodtsTask task, Long taskId) {
		setTaskId(taskId);
		setCaseId(null);
		setTicketId((long) task.getTaskID());
		setStaticPriority((long)task.getPriority());
		setDynamicPriority(255L);
		setSpecialPriority(1L);
		// The same constants are used as for response tasks. Response and Bodts tasks therefore
		// tie on the upper bits and are ordered only by static priority.
		setPriority((getSpecialPriority() << 28)
				+ (getDynamicPriority() << 20)
				+ (getStaticPriority()));
		setDuration(0L);
		setType(3);
		setState(2);
		setPacketCount(0L);
		setByteCount(0L);
		setStartTime(null);
		setEndTime(null);
		setAutomate(1);
		// A fixed cost of 2 is used, whatever the size of the field list.
		setResource(2);
		// The field list must hold at least one entry, or this line throws.
		setName("Bodts_" + task.getFieldList().get(0).getSrcIP());	
	}	
	
	/**
	 * 已有的任务构造
	 */
	public TaskDesc(Long id, Long starttime, Long timelen, int forensicstype,
			int taskstate, Long ticketid) {
		// Only these six fields are set, and every other field stays null. Getters that return
		// primitive long, such as getPriority and getDuration, throw NullPointerException until a
		// value is set.
		setTaskId(id);
		setState(taskstate);
		setStartTime(starttime);
		setDuration(timelen);
		setType(forensicstype);
		setTicketId(ticketid);
	}


	// 按优先级从高到低排序
	@Override
	public int compareTo(TaskDesc task) {
		// The return is inverted so an ascending sort puts the higher priority first. For example,
		// comparing 600 with 500 returns -1, so the 600 task sorts ahead.
		if (this.getPriority() < task.getPriority())
			return 1; // priority大,则为小，应排在前边
		else if (this.getPriority() > task.getPriority())
			return -1;
		else
			return 0;
	}
	
    /**
     * The return type is primitive long, so a null taskId is unboxed and throws.
     */
    public long getTaskId() {
		return taskId;
	}
	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}
	public String getCaseId() {
		return caseId;
	}
	public void setCaseId(String caseId) {
		this.caseId = caseId;
	}
	public Long getTicketId() {
		return ticketid;
	}
	public void setTicketId(Long ticketId) {
		this.ticketid = ticketId;
	}
	/**
	 * Unboxes the stored Long. A null priority throws here and inside compareTo.
	 */
	public long getPriority() {
		return priority;
	}
	public void setPriority(Long priority) {
		this.priority = priority;
	}
	public long getSpecialPriority() {
		return specialPriority;
	}

	public void setSpecialPriority(Long specialPriority) {
		this.specialPriority = specialPriority;
	}
	public long getDynamicPriority() {
		return dynamicPriority;
	}
	public void setDynamicPriority(Long dynamicPriority) {
		this.dynamicPriority = dynamicPriority;
	}
	public long getStaticPriority() {
		return staticPriority;
	}
	public void setStaticPriority(Long staticPriority) {
		this.staticPriority = staticPriority;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(Long duration) {
		this.duration = duration;
	}
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public Integer getState() {
		return state;
	}
	public void setState(Integer state) {
		this.state = state;
	}
	public Long getPacketCount() {
		return packetCount;
	}
	public void setPacketCount(Long packetCount) {
		this.packetCount = packetCount;
	}
	public Long getByteCount() {
		return byteCount;
	}
	public void setByteCount(Long byteCount) {
		this.byteCount = byteCount;
	}
	public Long getStartTime() {
		return startTime;
	}
	public Integer getResource() {
		return resource;
	}

	public void setResource(Integer resource) {
		this.resource = resource;
	}
	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}
	public Long getEndTime() {
		return endTime;
	}
	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}
	public Integer getAutomate() {
		return automate;
	}
	public void setAutomate(Integer automate) {
		this.automate = automate;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	
	/**
	 * Prints a sample insert statement filled with the placeholder numbers 1 to 12, then the
	 * current Unix time in seconds.
	 */
	public static void main(String[] args) {
		Formatter fat = new Formatter();
		fat.format("insert into hydra_task(task_id, case_id, priority, special_priority, dynamic_priority,"
				+ "static_priority, duration, type, state, start_time, automate, name) values"
				+ "(%d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, \"%s\");", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
		
		System.out.println(fat.toString());
	
		System.out.println("current timestamp is :" + System.currentTimeMillis()/1000);
	}
}
