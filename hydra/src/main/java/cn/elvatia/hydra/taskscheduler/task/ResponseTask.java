/*
 * Built from a RawResponseTask by copying its scalars and the elements of its lists into lists
 * this object owns, so later changes to the raw lists do not reach it.
 */
package cn.elvatia.hydra.taskscheduler.task;

import java.util.ArrayList;
import java.util.List;

/**
 * 取证任务; lists that the posted body leaves out stay empty.
 */
public class ResponseTask {
	private String caseid;
	private int ticketid;
	private int priority;
	private int timelen;
	private List<String> ipList = new ArrayList<String>();
	private List<ResponseAction> actions = new ArrayList<ResponseAction>();
	/**
	 * Null until setTaskId is called; AddResponseTaskHandler sets it to the id it registers the
	 * task under.
	 */
	private Long taskId;

	public ResponseTask(RawResponseTask raw) {
		caseid = raw.caseid;
		ticketid = raw.ticketid;
		priority = raw.priority;
		timelen = raw.timelen;
		// Null lists from gson are skipped, so getIpList and getActions never return null.
		if (raw.ipList != null)
			ipList.addAll(raw.ipList);
		if (raw.actions != null)
			actions.addAll(raw.actions);
	}

	public String getCaseid() {
		return caseid;
	}
	public int getTicketid() {
		return ticketid;
	}
	public int getPriority() {
		return priority;
	}
	public int getTimelen() {
		return timelen;
	}
	/**
	 * Returns the live list, so a caller that changes it changes the task.
	 */
	public List<String> getIpList() {
		return ipList;
	}
	public List<ResponseAction> getActions() {
		return actions;
	}
	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}
}
