/*
 * One match condition of a Bodts task, carrying only a source address.
 */
package cn.elvatia.hydra.taskscheduler.task;

public class MatchField {
	private String srcIP;

	public String getSrcIP() {
		return srcIP;
	}
}
