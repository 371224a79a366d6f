/*
 * Holds what gson reads from a posted Bodts task: an id, a priority and a list of match fields,
 * with getters only.
 */
package cn.elvatia.hydra.taskscheduler.task;

import java.util.List;

/**
 * A Bodts task as a client posts it; gson fills it.
 */
public class BodtsTask {
	private int taskID;
	private int priority;
	/**
	 * Null when the body has no fieldList.
	 */
	private List<MatchField> fieldList;

	public int getTaskID() {
		return taskID;
	}
	public int getPriority() {
		return priority;
	}
	public List<MatchField> getFieldList() {
		return fieldList;
	}
}
