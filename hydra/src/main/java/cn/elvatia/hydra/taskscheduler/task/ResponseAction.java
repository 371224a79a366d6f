/*
 * The only response action defined; gson matches the JSON string PcapCap to it by name.
 */
package cn.elvatia.hydra.taskscheduler.task;

//取证任务的响应动作
public enum ResponseAction {
	PcapCap
}
