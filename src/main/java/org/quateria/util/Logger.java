package org.quateria.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Logger {
    private File dbfDir = null;
    private File logDir = null;
    private String alarmPath = null;
	public String basePath = null;
  public int log_Level = -1;
  public File logParamFile;
	
	// dayFormat determines the log file name
	private DateFormat dayFormat = new SimpleDateFormat("yyMMdd");
	// timeFormat puts the timid of the log entry at the beginning of each record
	private DateFormat timeFormat = new SimpleDateFormat("HHmmss");
	
	// alerte systeme
	public final static int EMERG	= 0;
	// alerte !defect agent!
	public final static int ALERT	= 10;
	// erreur d'arrêt debug
	public final static int CRIT		= 20;
	// erreur
	public final static int ERR			= 30;
	// alerte
	public final static int WARNING = 40;
	// état anormal
	public final static int NOTICE	= 50;
	// information (log principal)
	public final static int INFO		= 60;
	// log de déroulement
	public final static int DEBUG		= 70;
	// log détaillé (toute transaction)
	public final static int VERB		= 80;

	public Logger () throws Exception {
	}
	public Logger(String logBasePath) {
        this.basePath = logBasePath;
        if ((this.logDir==null) && (this.basePath != null)) {
            String dbfPath = this.basePath+"/dbf";
            String logPath = this.basePath+"/log";
            if (this.basePath.endsWith("/")) {
                logPath = this.basePath+"log";
            }
            // The instance is discarded, and alarmPath is still null at this point in this
            // constructor.
            new Alarm_Action(this.alarmPath,"Logger");
        	this.dbfDir = new File(dbfPath);
        	if(!this.dbfDir.exists())
        		this.dbfDir.mkdirs();
        	this.logDir = new File(logPath);
        	if(!this.logDir.exists())
        		this.logDir.mkdirs();
        	System.out.println("Check logs here: "+logPath);
        }
        // Reached with logDir null only when basePath is null; every log_srvMsg call then goes to
        // stderr.
        if(this.logDir == null){
    		System.out.println("log_srvMsg: logDir null "+this.basePath);
    		return;
    	}
	}
	public Logger(String basePath, String alarmPath, String tName)  {
        this.basePath = basePath;
        if ((this.logDir==null) && (this.basePath != null)) {
            String dbfPath = this.basePath+"/dbf";
            String logPath = this.basePath+"/log";
            if (this.basePath.endsWith("/")) {
                logPath = this.basePath+"log";
            }
            this.alarmPath = alarmPath;
            // publisher server name : tName, written into each alarm entry
            this.alarmTag = tName;
            new Alarm_Action(this.alarmPath,"Logger");
        	this.dbfDir = new File(dbfPath);
        	if(!this.dbfDir.exists())
        		this.dbfDir.mkdirs();
        	this.logDir = new File(logPath);
        	if(!this.logDir.exists())
        		this.logDir.mkdirs();
        	System.out.println("Check logs here: "+logPath);
        }
        if(this.logDir == null){
    		System.out.println("log_srvMsg: logDir null "+this.basePath);
    		return;
    	}
	}
	public void setBasePath (String basePath) {
        this.basePath = basePath;
	}
	/**
	 * 
	 * @param timeOut
	 * @param name
	 * @return	true if today's log is missing or older than timeOut (or there is no log dir), false otherwise
	 */
	public boolean watchDog (long timeOut, String name) {
    	boolean expired = true;
    	if (this.logDir != null) {
    		// log file is log/<name>.<date>
    		// date format yyMMdd
	    	Calendar time = Calendar.getInstance();
	    	// Only today's file is checked, so just after midnight a live service reports expired
	    	// until it writes again.
	    	File file = new File(this.logDir,name+"."+this.dayFormat.format(time.getTime()));
	    	if (!file.exists()) {
	    		// log doesn't exist, so log is not alive
	    		return expired;
	    	}
	    	// timeOut is in milliseconds, compared against the file's last-modified time.
	    	long timeDiff = time.getTimeInMillis() - file.lastModified();
	    	if (timeDiff > timeOut) {
	    		// log hasn't been modified within timeOut
	    		return expired;
	    	}
	    	expired = false;
    	}
    	// if no log dir then we cannot look if alive or not
		return expired;
	}
	public void log_srvMsg(String srv, String session, int level, String message) {
	    if ((this.logDir == null) || (this.basePath == null)) {
	        System.err.println("log_srvMsg:"+srv+":"+session+":"+level+":"+message);
	        return;
	    }
    	Calendar cal = Calendar.getInstance();
    	// log filename based on server name + session, appended with date
    	File logWriterFile = new File(this.logDir,srv+session+"."+this.dayFormat.format(cal.getTime()));

    	// If not previously loaded, then load the parameters for this service
    	if (this.log_Level<0) {
    		loadLogParams(srv);
    	}
    	
    	// Lower numbers are more severe: with log_Level INFO (60), levels 0 to 60 are written.
    	if (level<=log_Level) { // a levé le filtre donc écrire dans les logs
    		StringBuilder logEntry = new StringBuilder();
    		logEntry.append(level+"\t");
    		logEntry.append(this.timeFormat.format(cal.getTime())+"\t");
    		logEntry.append(message+"\n");
    		
    		/**
    		 * ALARM RAISED
    		 */
    		if (this.alarmPath!=null) {
	    		File alarmWriterFile = new File(this.alarmPath);
	    		// The alarm file is only written if it already exists. It is overwritten each
	    		// time, so it holds only the latest alarm.
	    		if (alarmWriterFile.exists() && (level<=this.alarm_Level)) {
	    			// ca leve une alerte BUZZ !

	    	    	BufferedWriter evalWriter = null;
	    			try {
	    				evalWriter = new BufferedWriter (new FileWriter(alarmWriterFile));

	    		    	StringBuilder logAlarmEntry = new StringBuilder();
	    		    	// alarm file type
	    		    	logAlarmEntry.append("/alarm\t");
	    		    	// log writer file for extract
	    		    	logAlarmEntry.append(logWriterFile.getName()+"\t");
	    		    	// publisher server name
	    		    	logAlarmEntry.append(this.alarmTag+"\t");
	    		    	// and flatten and add log info
	    		    	logAlarmEntry.append(logEntry.toString().replaceAll("\n", "\t"));
	    		    	
						evalWriter.write(logAlarmEntry.toString());
					} catch (Exception x) {
						x.printStackTrace();
					} finally {
						try {
							if (evalWriter!=null) {
								evalWriter.close();
							}
						} catch (IOException x) {
							x.printStackTrace();
						}
					}
	    		}
    		}	    	
	    	/**
	    	 * LOGGING
	    	 */
	    	// écriture de l'info toujours
			FileWriter logWriter = null;
	    	try {
	    		// Append mode: entries accumulate in one file per srv+session per day.
	    		logWriter = new FileWriter(logWriterFile,true);
				logWriter.write(logEntry.toString());
	    	} catch (Exception x) {
			    x.printStackTrace();
			} finally {
	    		try {
	    			if (logWriter!=null) 
	    				logWriter.close();
	    		} catch (Exception x) {
	    			x.printStackTrace();
	    		}
	    	}
    	} else if (level<VERB) {
    		// on obtient une info qu'on conserve
    		// afin d'être capable de déterminer un état non visité
    		// en cas de réveil du log
		    if (!logWriterFile.exists()) {
		    	// create in case does not exist
		    	FileWriter logWriter = null;
		    	try {
		    		logWriter = new FileWriter(logWriterFile,true);
		    	} catch (FileNotFoundException x) {
					System.err.println("log_srvMsg"+"logWriter write : "+logWriterFile.getPath() + " ex : "+x.getLocalizedMessage());
				} catch (IOException x) {
					System.err.println("log_srvMsg"+"logWriter write : "+logWriterFile.getPath() + " ex : "+x.getLocalizedMessage());
				} finally {
			    	try {
			    		logWriterFile.setWritable(true);
			    	} catch (Exception x) {
			    		x.printStackTrace();
			    	}
		    		try {
		    			if(logWriter!=null)
		    				logWriter.close();
		    		} catch (IOException x) {
		    			x.printStackTrace();
		    		}
		    	}
			} else {
				// if it exists then renew last modified timeid
				logWriterFile.setLastModified(cal.getTimeInMillis());
			}
    	}
		return;
	}
	// dbf/logParam contains, per server, one level for the log and one for the alerts
	// syntax is : serverName[tab]log_level[tab]alert_level
	private void loadLogParams(String srv) {
    	File paramFile = new File(this.basePath + "/dbf/logParam");
    	if (!paramFile.exists()) {
    		try {
    			System.out.println("log_srvMsg: logParamFile"+paramFile.getPath()+" doesn't exist, creating one");
    			paramFile.createNewFile();
    		} catch (IOException x) {
    			x.printStackTrace();
    		}
    	}
		// default : log_Level = INFO, alarm_Level = INFO
		this.log_Level = INFO;
		this.alarm_Level = INFO;
    	
    	BufferedReader logParamReader = null;
		try {
			logParamReader = new BufferedReader (new InputStreamReader(new FileInputStream(paramFile)));
		} catch (FileNotFoundException e2) {
			System.err.println("log_srvMsg"+" logParamFile : "+paramFile.getPath() + " ex : "+e2.getLocalizedMessage());
		}
		String buf = null;
		try {
			// If opening failed, logParamReader is null. The NullPointerException is caught below
			// as a read error, and the defaults stay.
			while ((buf = logParamReader.readLine())!= null) {
				String [] names = buf.split("\t");
				// If srv appears on several complete lines, the last one wins; a short line is skipped.
				if (names.length > 2 && srv.equals(names[0])) {
					// parameter found
					this.log_Level = Integer.parseInt(names[1]);
					this.alarm_Level = Integer.parseInt(names[2]);
				}
			}
		} catch (Exception x) {
			System.err.println("log_srvMsg"+"logParamFile read : "+paramFile.getPath() + " ex : "+x.getLocalizedMessage());
		}
		try {
			if (logParamReader != null)
				logParamReader.close();
		}
		catch (IOException x) {
			System.err.println("log_srvMsg"+"logParamFile close : "+paramFile.getPath() + " ex : "+x.getLocalizedMessage());
		}
	}
	public void log_srvMsg(String srv, String session, int level, Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		log_srvMsg(srv, session, level, sw.toString());
	}
	public void log_srvMsg(String srv, String session, int level, Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		log_srvMsg(srv, session, level, sw.toString());
	}
    private String alarmTag;
	public int alarm_Level;
	public String getBasePath() {
		return basePath;
	}
}
