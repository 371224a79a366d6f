/*
 * Holds a server address and port plus eight add/delete URL strings, set either through setters or
 * by load, which reads a Java properties file. load overwrites only the fields whose keys are
 * present, so defaults and earlier values survive missing keys. Calling load again layers a second
 * file over the current values. main loads one file from a fixed relative path and prints one
 * value.
 */
package cn.elvatia.hydra.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

public class SystemConfig {		
	private String serverIP = "127.0.0.1";
	private int serverPort=8888;	
	
	/**
	 * Only this URL field has a default; the other seven stay null until set or loaded.
	 */
	private String ResponseTaskAddUrl="127.0.0.1";
	private String ResponseTaskDelUrl;
	private String DDoSTaskAddUrl;
	private String DDoSTaskDelUrl;	
	private String ForensicsTaskAddUrl;
	private String ForensicsTaskDelUrl;
	private String BodtsTaskAddUrl;
	private String BodtsTaskDelUrl;

	public SystemConfig(){
		
	}
	
	/**
	 * An IOException from opening or reading the file propagates, so no object is returned in that
	 * case.
	 */
	public SystemConfig(String confFile) throws IOException {
		this.load(confFile);
	}

	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getResponseTaskAddUrl() {
		return ResponseTaskAddUrl;
	}

	public void setResponseTaskAddUrl(String responseTaskAddUrl) {
		ResponseTaskAddUrl = responseTaskAddUrl;
	}

	public String getResponseTaskDelUrl() {
		return ResponseTaskDelUrl;
	}

	public void setResponseTaskDelUrl(String responseTaskDelUrl) {
		ResponseTaskDelUrl = responseTaskDelUrl;
	}

	public String getDDoSTaskAddUrl() {
		return DDoSTaskAddUrl;
	}

	public void setDDoSTaskAddUrl(String dDoSTaskAddUrl) {
		DDoSTaskAddUrl = dDoSTaskAddUrl;
	}

	public String getDDoSTaskDelUrl() {
		return DDoSTaskDelUrl;
	}

	public void setDDoSTaskDelUrl(String dDoSTaskDelUrl) {
		DDoSTaskDelUrl = dDoSTaskDelUrl;
	}

	public String getForensicsTaskAddUrl() {
		return ForensicsTaskAddUrl;
	}

	public void setForensicsTaskAddUrl(String forensicsTaskAddUrl) {
		ForensicsTaskAddUrl = forensicsTaskAddUrl;
	}

	public String getForensicsTaskDelUrl() {
		return ForensicsTaskDelUrl;
	}

	public void setForensicsTaskDelUrl(String forensicsTaskDelUrl) {
		ForensicsTaskDelUrl = forensicsTaskDelUrl;
	}	
	
	public String getBodtsTaskAddUrl() {
		return BodtsTaskAddUrl;
	}

	public void setBodtsTaskAddUrl(String bodtsTaskAddUrl) {
		BodtsTaskAddUrl = bodtsTaskAddUrl;
	}

	public String getBodtsTaskDelUrl() {
		return BodtsTaskDelUrl;
	}

	public void setBodtsTaskDelUrl(String bodtsTaskDelUrl) {
		BodtsTaskDelUrl = bodtsTaskDelUrl;
	}

	/**
	 * Keys are case-sensitive and must match exactly, e.g. "DDoSTaskAddUrl"; each key is checked
	 * on its own, so there is no ordering between them.
	 */
	public void load(String confFile) throws IOException {

		Properties pps = new Properties();

		// try-with-resources closes the stream even when parsing throws.
		try (FileInputStream in = new FileInputStream(confFile)) {
			pps.load(in);
		}

		// A key present with an empty value is not null, so it replaces the default with an empty
		// string.
		if (pps.getProperty("serverIP") != null) {
			this.serverIP = pps.getProperty("serverIP");
		}
		
		if (pps.getProperty("serverPort") != null) {
			// serverPort=9090 yields 9090, but serverPort=abc throws an unchecked
			// NumberFormatException out of load, leaving serverIP already updated and later fields
			// untouched.
			this.serverPort = Integer.parseInt(pps.getProperty("serverPort"));
		}
		if(pps.getProperty("ResponseTaskAddUrl")!=null ){
			this.setResponseTaskAddUrl(pps.getProperty("ResponseTaskAddUrl"));
		}
		if(pps.getProperty("ResponseTaskDelUrl")!=null ){
			this.setResponseTaskDelUrl(pps.getProperty("ResponseTaskDelUrl"));
		}
		
		if(pps.getProperty("DDoSTaskAddUrl")!=null ){
			this.setDDoSTaskAddUrl(pps.getProperty("DDoSTaskAddUrl"));
		}
		
		if(pps.getProperty("DDoSTaskDelUrl")!=null ){
			this.setDDoSTaskDelUrl(pps.getProperty("DDoSTaskDelUrl"));
		}
		if(pps.getProperty("ForensicsTaskAddUrl")!=null ){
			this.setForensicsTaskAddUrl(pps.getProperty("ForensicsTaskAddUrl"));
		}
		
		if(pps.getProperty("ForensicsTaskDelUrl")!=null ){
			this.setForensicsTaskDelUrl(pps.getProperty("ForensicsTaskDelUrl"));
		}
		if(pps.getProperty("BodtsTaskAddUrl")!=null ){
			this.setBodtsTaskAddUrl(pps.getProperty("BodtsTaskAddUrl"));
		}
		
		if(pps.getProperty("BodtsTaskDelUrl")!=null ){
			this.setBodtsTaskDelUrl(pps.getProperty("BodtsTaskDelUrl"));
		}
		
		// Echoes every key in the file to standard output, including keys that none of the checks
		// above read.
		Set<String> set = pps.stringPropertyNames();
		for (String key : set) {
			System.out.println(key + " = " + pps.getProperty(key));
		}	
	}

	public static void main(String[] args) throws IOException {

		// The relative path resolves against the process working directory, not the classpath.
		SystemConfig cfg = new SystemConfig("./forensicTask.properties");		
		System.out.println(cfg.getForensicsTaskAddUrl());
	}
	
}
