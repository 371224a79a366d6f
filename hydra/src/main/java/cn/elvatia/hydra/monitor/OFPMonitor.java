package cn.elvatia.hydra.monitor;

import cn.elvatia.hydra.dbconn.DBconn;

public class OFPMonitor implements Runnable{

	private int database_timeout;
	/**
	 * Init after the complicated SpringObject initialization.
	 */
	public void init(){	
		
	}

	public void run() {
		// Counts down once per second and resets all database connections when it reaches zero.
		database_timeout = 3600;
		// The loop never exits, so the thread ends only with the JVM.
		while(true){
			try{
				database_timeout --;
				if(database_timeout == 0){
					DBconn.resetAllConnection();
					database_timeout = 3600;
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
