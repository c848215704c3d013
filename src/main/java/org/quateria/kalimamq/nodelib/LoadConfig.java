/*
 * Holds a node's settings, either read from a Java properties file with a default for each missing
 * key or passed straight into one of the other constructors. The file constructor parses the port
 * and timers as ints and the flags with Boolean.parseBoolean. It then builds the Logger from the
 * files path and the two alarm paths, so those fields must be filled first. Getters and setters
 * expose the values afterwards, and setLogPath also swaps in a new Logger.
 */
package org.quateria.kalimamq.nodelib;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.quateria.util.Logger;

public class LoadConfig {
	private int 		serverPort;
	private String		nodeName;
	private String 		knsUrl;
	private String 		privachain;
	private String		notariesList;
	private Logger 		logger;
	private String 		filesPath;
	private String 		logPath;
	private String 		serialId;
	private boolean 	generateMacAddr;
	private Properties 	properties;
	private String 		configPath;
	private String 		alarmSrvPath;
	private String 		alarmCachePath;
	private int 		watchdog;
	private int 		sendTimeout;
	private boolean		validator;
	private String 		deviceId;

	/**
	 * A missing file, an unreadable one or a bad number in SERVER_PORT, WATCHDOG or SEND_TIMEOUT
	 * ends the process.
	 */
	public LoadConfig(String filePath){
		// Starts as null so the finally block closes the stream only if FileInputStream actually
		// opened it.
		InputStream inputStream = null;
		
		try {
			properties = new Properties();
			configPath = filePath;
			inputStream = new FileInputStream(configPath);
			properties.load(inputStream);
        
			setNodeName(properties.getProperty("NODE_NAME", "nodeName"));
			// An absent SERVER_PORT falls back to 9118; a present but non-numeric one reaches the
			// generic catch.
			serverPort = Integer.parseInt(properties.getProperty("SERVER_PORT", "9118"));
			notariesList = properties.getProperty("NotariesList", null);
			setFilesPath(properties.getProperty("FILES_PATH", "/tmp/jit/"));
			// The setter stores null when SerialId is absent, but the read further down overwrites
			// it with "" in that case, so the file path never leaves serialId null.
			setSerialId(properties.getProperty("SerialId"));
			generateMacAddr = Boolean.parseBoolean(properties.getProperty("GENERATE_MAC", "false"));
			alarmSrvPath = properties.getProperty("ALARM_SRV_PATH", null);
			alarmCachePath = properties.getProperty("ALARM_CACHE_PATH", null);
			// WATCHDOG and SEND_TIMEOUT default to -1 when absent, the same value the argument
			// constructors set.
			watchdog = Integer.parseInt(properties.getProperty("WATCHDOG", "-1"));
			sendTimeout = Integer.parseInt(properties.getProperty("SEND_TIMEOUT", "-1"));
			validator = Boolean.parseBoolean(properties.getProperty("VALIDATOR", "false"));
			serialId = (properties.getProperty("SerialId", ""));
			deviceId = (properties.getProperty("DEVICE_ID", "deviceid"));
			knsUrl = (properties.getProperty("KNS_URL", "https://names.example"));
			privachain = (properties.getProperty("PRIVACHAIN", null));
			

            /* Init Logger */    
			logger = new Logger(filesPath, alarmSrvPath, alarmCachePath);


		} catch (FileNotFoundException e) {
			System.out.println("LoadConfig : property file XXXX'"+configPath+"' not found");
			System.exit(-1);
		} catch (NullPointerException npe){
            System.out.println("LoadConfig : a config is not found");
            npe.printStackTrace();	
			Thread.currentThread().interrupt();
		    System.exit(-1);
		} catch (Exception e) {
			System.out.println("LoadConfig : property file '"+configPath+"' not valid");
			e.printStackTrace();
			System.exit(-1);
		} finally {
			// Any failure while closing is only printed, so it never hides the outcome of the
			// load.
			if(inputStream!=null)
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Builds a config without a file: properties, knsUrl, privachain, alarm paths and deviceId
	 * stay null and both flags stay false, while the timers are set to -1 as on the file path.
	 */
	public LoadConfig( String nodeName,  int serverPort,  String notariesList,
			 String filesPath,  String logPath,  String serialID, Logger logger) {
		this.nodeName = nodeName;
		this.serverPort = serverPort;
		this.notariesList = notariesList;
		this.filesPath = filesPath;
		this.logPath = logPath;
		this.serialId = serialID;
		this.sendTimeout = -1;
		this.watchdog = -1;
		this.logger = logger;
	}

	/**
	 * Same as the constructor above, except knsUrl and privachain are filled and notariesList
	 * stays null.
	 */
	public LoadConfig( String nodeName,  int serverPort,  String knsUrl, String privachain,
			 String filesPath,  String logPath,  String serialID, Logger logger) {
		this.nodeName = nodeName;
		this.serverPort = serverPort;
		this.knsUrl = knsUrl;
		this.privachain = privachain;
		this.filesPath = filesPath;
		this.logPath = logPath;
		this.serialId = serialID;
		this.sendTimeout = -1;
		this.watchdog = -1;
		this.logger = logger;
	}

	/**
	 * Sets only the port; the logger stays null and watchdog and sendTimeout keep Java's default
	 * 0, not the -1 the other constructors use.
	 */
	public LoadConfig(int serverPort) {
		this.serverPort = serverPort;
	}

	@Override
	public String toString() {
		return "LoadConfig serverPort=" + serverPort +"]";
	}

	public int getServerPort() {
		return this.serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNotariesList() {
		return notariesList;
	}

	public void setNotariesList(String notariesList) {
		this.notariesList = notariesList;
	}

	public Logger getLogger() {
		return logger;
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
		// Replaces any existing Logger with one built from the log path alone, so alarm paths
		// given to the file constructor no longer reach it.
		this.logger = new Logger(logPath);
	}

	public String getFilesPath() {
		return filesPath;
	}

	public void setFilesPath(String filesPath) {
		this.filesPath = filesPath;
	}

	/**
	 * Null unless the file constructor ran or setProperties was called.
	 */
	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public String getSerialId() {
		return serialId;
	}

	public void setSerialId(String serialId) {
		this.serialId = serialId;
	}

	/**
	 * True only when GENERATE_MAC reads "true", in any letter case; every other value gives false.
	 */
	public boolean getGenerateMacAddr() {
		return generateMacAddr;
	}

	public int getWatchdog() {
		return watchdog;
	}

	public int getSendTimeout() {
		return sendTimeout;
	}

	public boolean isValidator() {
		return validator;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getKnsURL() {
		return knsUrl;
	}

	public String getPrivachain() {
		return privachain;
	}
}
