/*
 * Holds one alarm's fields and renders them as a pipe-separated line or as an XML fragment. The
 * two-argument constructor only fixes where alerts go. write(String...) then parses and stores
 * every field, creates a new uniquely named file and hands it to write(File), which puts the line
 * in it. The seven-argument constructor fills the fields directly and builds alarm_Xml once.
 * write(File) and toString use the same field order, and toXml(String) splits that order back
 * apart, so all three must change together.
 */
package org.quateria.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;

public class Alarm_Action {
	public String alarm_Family;
	public String DATA_PATH;
    public String Alarm_Level;
    /**
     * Numeric form of Alarm_Level, kept in step only by setAlarm_Level and the seven-argument
     * constructor; assigning the public Alarm_Level directly leaves it unchanged.
     */
    public int	intAlarm_Level;
    public String alarm_Type;
    public int no_Plage;
    public String To_Services;
    public BigDecimal Product_Id;
    public String description;

    /**
     * Built once in the seven-argument constructor; setters and write never rebuild it, so it
     * keeps the values and date of construction.
     */
    public String alarm_Xml;
    
    private File alertDir;
    private File alertFile;

    /**
     * Shared by every call to write(File); each call opens a new writer here and closes it before
     * returning.
     */
    private BufferedWriter writer;
    
    /**
     * Leaves every alarm field unset (intAlarm_Level 0), so write(String...) must supply them
     * before anything is written.
     */
    public Alarm_Action (String dataPath, String alarm_Family) {
    	this.DATA_PATH = dataPath;
    	this.alarm_Family = alarm_Family;
    }
    /**
     * DATA_PATH is not set here; java.io.File treats a null parent string as absent, so a later
     * write(String...) resolves alarm_Family/alerts against the working directory.
     */
    public Alarm_Action(String alarm_Family, String alarm_Level, String alarm_Type, int no_Plage, String To_Services, BigDecimal product_Id, String description) {
        this.alarm_Family = alarm_Family;
    	this.Alarm_Level = alarm_Level;
        this.alarm_Type = alarm_Type;
        this.no_Plage = no_Plage;
        this.To_Services = To_Services;
        this.Product_Id = product_Id;
        this.description = description; 
        // alarm_Level must parse as a decimal int, or the constructor throws
        // NumberFormatException.
        this.intAlarm_Level = Integer.parseInt(Alarm_Level);
        // The XML gets the parsed int, so a level of "07" shows as <AlarmLevel>7</AlarmLevel>
        // while toString keeps "07".
        this.alarm_Xml = toXml(intAlarm_Level,alarm_Type,no_Plage,To_Services,Product_Id, description);
    }
    public void setAlarm_Level(String aLevel) {
        this.Alarm_Level = aLevel;
        // Both forms are kept in step through this setter, which write also uses.
        this.intAlarm_Level = Integer.parseInt(aLevel);
    }
    public void setAlarm_Type(String aType) {
        this.alarm_Type = aType; 
    }
    public void setNo_Plage(int plage) {
        this.no_Plage = plage; 
    }
    public void setTo_Services(String services) {
        this.To_Services = services;
    }
    public void setProduct_Id(BigDecimal id) {
        this.Product_Id = id;
    }
    public void setDescription(String msg) {
        this.description = msg;
    }
    public String getAlarm_Level() {
        return this.Alarm_Level;
    }
    public int getIntAlarm_Level() {
        return this.intAlarm_Level;
    }
    
    public String getAlarm_Type() {
        return this.alarm_Type; 
    }
    public int getNo_Plage() {
        return this.no_Plage; 
    }
    public String getTo_Services() {
        return this.To_Services;
    }
    public BigDecimal getProduct_Id() {
        return this.Product_Id;
    }
    public String getDescription() {
        return this.description;
    }

    @Override
    public String toString() {
    	return this.Alarm_Level + "|"
    	+ this.alarm_Type + "|"
    	+ this.no_Plage + "|"
    	+ this.To_Services + "|"
    	+ this.Product_Id + "|"
    	+ this.description
    	;
    }
    /**
     * writes an alert into a new temporary file of DATA_PATH/alarm_Family/alerts
     */
    public boolean write(String aLevel, String aType, int aNo_Plage, String aTo_Services, String aProduct_Id, String Description) {

    	this.alertDir = new File(new File(DATA_PATH,alarm_Family),"alerts");
    	// The result of mkdirs is not checked; if the folder cannot be made, createTempFile below
    	// throws and write returns false.
    	if(!alertDir.exists()) {
    		alertDir.mkdirs();
    	}
    	
    	// aLevel must be a decimal integer and aProduct_Id a plain decimal number such as "12.50";
    	// anything else throws NumberFormatException, which is not caught here. No alert file has
    	// been created at this point.
    	setAlarm_Level(aLevel);
        this.alarm_Type = aType;
        this.no_Plage = aNo_Plage;
        this.To_Services = aTo_Services;
        // If this throws, level, type, plage and services above have already been overwritten.
        this.Product_Id = new BigDecimal(aProduct_Id);
        this.description = Description; 

    	try {
			// createTempFile puts a random part between prefix and suffix and creates a file that
			// did not exist, so each call gets its own file; there is no dot before "alert".
			alertFile = File.createTempFile("mage", "alert",alertDir);
		} catch (IOException x) {
			x.printStackTrace();
			return false;
		}
		return write(alertFile);
    	
    }
    /**
     * A null file is skipped and still reports true. The file is truncated, not appended, and gets
     * one line with no trailing newline.
     */
    public boolean write(File alertFile) {

    	if (alertFile!=null) {
            try {
            	this.writer = new BufferedWriter(new FileWriter(alertFile));
            	String message = this.Alarm_Level + "|"
            	+ this.alarm_Type + "|"
            	+ this.no_Plage + "|"
            	+ this.To_Services + "|"
            	+ this.Product_Id + "|"
            	+ this.description
            	;
            	writer.write(message);
            	writer.flush();
            	writer.close();
			} catch (IOException x) {
				x.printStackTrace();
				try {
					if (writer!=null)
						writer.close();
				} catch (IOException x2) {
					x2.printStackTrace();
				}
				return false;
			}
    	}
    	// Reached both after a successful write and when alertFile was null.
    	return true;
    }
    /**
     * returns an xml representation of message in the format :
     * Alarm_Level|Alarm_Type|No_Plage|To_Services|Product_Id|Description
     */
    public String toXml(String message) {
        // split drops trailing empty strings, so "1|A|3|S|9|" gives five parts and split[5] throws
        // ArrayIndexOutOfBoundsException; a '|' inside the description cuts it, as only the sixth
        // part is used.
        String[] split = message.split("\\|");
        String xml = "";
        
        xml += "<Error>";
        xml += "<AlarmLevel>"+split[0]+"</AlarmLevel>";
        xml += "<AlarmType>"+split[1]+"</AlarmType>";
        xml += "<NoPlage>"+split[2]+"</NoPlage>";
        // The date is taken when toXml runs and is not part of the message.
        xml += "<AlarmDate>"+Calendar.getInstance().getTime().toString()+"</AlarmDate>";
        xml += "<To_Services>"+split[3]+"</To_Services>";
        xml += "<Product_Id>"+split[4]+"</Product_Id>";
        // free1 and free2 always carry their own names as text.
        xml += "<free1>free1</free1>";
        xml += "<free2>free2</free2>";
        xml += "<AlarmStr>"+split[5]+"</AlarmStr>";
        xml += "</Error>";
        
        return xml;
    }
    /**
     * returns an xml format of given datas
     */
    public String toXml(int alarmLevel, String alarmType, int noPlage, String toServices, BigDecimal productId, String description) {
        String xml = "";
        
        xml += "<Error>";
        xml += "<AlarmLevel>"+alarmLevel+"</AlarmLevel>";
        xml += "<AlarmType>"+alarmType+"</AlarmType>";
        xml += "<NoPlage>"+noPlage+"</NoPlage>";
        // Same current-time date as the other toXml; in the constructor this fixes the date at
        // construction.
        xml += "<AlarmDate>"+Calendar.getInstance().getTime().toString()+"</AlarmDate>";
        xml += "<To_Services>"+toServices+"</To_Services>";
        xml += "<Product_Id>"+productId+"</Product_Id>";
        xml += "<free1>free1</free1>";
        xml += "<free2>free2</free2>";
        xml += "<AlarmStr>"+description+"</AlarmStr>";
        xml += "</Error>";
        
        return xml;
    }
}
