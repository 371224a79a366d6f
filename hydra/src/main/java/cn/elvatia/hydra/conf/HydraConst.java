/*
 * Three named HydraLogger instances, created once at class load and shared by the whole program as
 * static constants.
 */
package cn.elvatia.hydra.conf;

public class HydraConst {
	public static final HydraLogger joblogger = new HydraLogger("joblogger");
	public static final HydraLogger debuglogger = new HydraLogger("debuglogger");
	public static final HydraLogger monsterlogger = new HydraLogger("monsterlogger");
}
