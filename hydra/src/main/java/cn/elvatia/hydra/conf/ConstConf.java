/*
 * Shared string constants: three configuration file names and five key names for memory and timing
 * values, all read statically with no instance state.
 */
package cn.elvatia.hydra.conf;

public class ConstConf {
	public static final String springPath = "hydra.xml";
	public static final String nodeConf = "node.conf";
	public static final String urlConf = "restful.conf";
	
	public static final String FREE_MEMORY = "FREE_MEMORY";
	public static final String TOTAL_MEMORY = "TOTAL_MEMORY";
	public static final String MAX_MEMORY = "MAX_MEMORY";
	public static final String UPDATE_TIME = "UPDATE_TIME";
	public static final String CYCLE_TIME = "CYCLE_TIME";

}
