/*
 * The fields are package-private so that ResponseTask can copy them directly; absent numbers stay
 * 0 and absent lists stay null.
 */
package cn.elvatia.hydra.taskscheduler.task;

import java.util.List;

/**
 * The response task as a client posts it; gson fills it and leaves out what the body lacks.
 */
public class RawResponseTask {
	String caseid;               // 案件ID
	int ticketid;                // 发单编号
	int priority;                // 静态优先级
	int timelen;                 // 持续时间(秒)，0表示不限
	List<String> ipList;         // 取证的IP地址
	List<ResponseAction> actions;
}
