package org.quateria.dbmodel;

/**
* <b>MFG_Capacity</b> : <code>MFG_Capacity</code>
* 
*/
@SuppressWarnings("unused")
public class MFG_Capacity extends Thing   {

	/**
	 * the capacityType of the capacity
	 */
	private String 		capacityType;
	
	/**
	 * the capacityAlt of the capacity
	 */
	private String 		capacityAlt;
	
	/**
	 * the beginPlugin of the capacity
	 */
	private String 		beginPlugin;
	
	/**
	 * the endPlugin of the capacity
	 */
	private String 		endPlugin;
	
	/**
	 * the machineId of the capacity
	 */
	private String 		machineId;
	
	/**
	 * the use of the capacity
	 */
	private int 		use;
	
	/**
	 * the efficiency of the capacity
	 */
	private int 		efficiency;               
	
	/**
	 * the security category of the capacity
	 */
	public String		securityCategoryId;            
	
	/**
	 * the InspectionPlanId of the capacity
	 */
	public String		InspectionPlanId;              
	
	/**
	 * the zoneId of the capacity
	 */
	private String 		zoneId2;	
	
	/**
	 * the calendarid of the capacity
	 */
	public String 		calendarId;	
	
	/**
	 * the InstructionFile of the capacity
	 * Contains the path to the file containing the Capacity Instructions
	 */
	private String 	instructionFile;	
	
	
	
	/** Constructeur vide															
	 */
	public MFG_Capacity() {
		// pas d'objet
	}

	/** 
	 * Constructor
	 * @param the_id 				: the capacity Id
	 * @param the_enabled			: the 'enabled' capacity flag
	 * @param the_creationDate		: the capacity creation date
	 * @param the_createdBy			: the capacity 'createdBy'
	 * @param the_modificationDate	: the capacity modification date
	 * @param the_modifiedBy		: the capacity 'modifiedBy'
	 * @param the_name				: the capacity name
	 * @param the_description		: the capacity description
	 * @param the_code				: the capacity reference
	 * @param the_attributes		: the capacity attributes
	 * @param the_externalId		: the capacity external Id
	 * @param the_ownerId			: the capacity organisation Id
	 * @param the_typeId			: the type Id of the capacity
	 * @param the_parentId			: the parent Id of the capacity
	 * @param the_groupId			: the group Id of the capacity
	 * @param the_statusId			: the status Id of the capacity
	 * @param the_siteId			: the site Id of the capacity
	 * @param the_locationId		: the location Id of the capacity
	 * @param the_tags 				: the tags of the capacity
	 * @param the_label 			: the label of the capacity
	 * @param the_shortName 		: the shortName of the capacity
	 * @param the_notes 			: the notes of the capacity
	 * @param the_width 			: width of the capacity
	 * @param the_height 			: height of the capacity
	 * @param the_depth 			: depth of the capacity
	 * @param the_code2 			: reference of the zone
	 * @param the_capacityType 		: the capacityType
	 * @param the_capacityAlt 		: the capacityAlt
	 * @param the_beginPlugin 		: the beginPlugin
	 * @param the_endPlugin 		: the endPlugin
	 * @param the_machineId 		: the machineId
	 * @param the_use 				: the use
	 * @param the_efficiency 		: the efficiency
	 * @param the_securityCategoryId : the securityCategory
	 * @param the_InspectionPlanId 	: the inspection Plan Id of the capacity
	 * @param the_zoneId 			: the zone id of the capacity
	 * @param the_calendarId 		: the calendar id of the capacity
	 * @param the_InstructionFile 	: the path to the instruction File
	 * @param VERSION 				: the version of the capacity
	 */
	public MFG_Capacity(String the_id, boolean the_enabled,
			java.sql.Timestamp the_creationDate, String the_createdBy,
			java.sql.Timestamp the_modificationDate, String the_modifiedBy,
			String the_name, String the_description, String the_code,
			java.util.HashMap<String,String> the_attributes, String the_externalId,
			String the_ownerId, String the_typeId, String the_parentId,
			String the_groupId, String the_statusId, String the_siteId,
			String the_locationId, java.util.List<String> the_tags, String the_label,
			String the_shortName, String the_notes, float the_width,
			float the_height, float the_depth, String the_code2,
			String the_capacityType, String the_capacityAlt, String the_beginPlugin,
			String the_endPlugin, String the_machineId, int the_use, 
			int the_efficiency, String the_securityCategoryId,
			String the_InspectionPlanId,String the_zoneId, 
			String the_calendarId, String the_InstructionFile,
			String VERSION) {
		
		// Every shared field goes up to Thing in one call; Java requires it before any assignment
		// below. The zone reference is passed on as the_code2, and VERSION arrives last in this
		// constructor but is still forwarded to the parent.
		super(the_id, the_enabled, the_creationDate, the_createdBy, 
				the_modificationDate, the_modifiedBy, the_name,
				the_description, the_code, the_attributes, the_externalId,
				the_ownerId, the_typeId, the_parentId, the_groupId,
				the_statusId, the_siteId, the_locationId, the_tags, 
				the_label, the_shortName,the_notes, the_width,the_height, 
				the_depth, the_code2, VERSION);
		
		
		// The capacity-specific fields are stored as given, with no check: null strings and any
		// int values, negative ones included, are kept.
		this.capacityType			= the_capacityType;		
		this.capacityAlt			= the_capacityAlt;
		this.beginPlugin			= the_beginPlugin;
		this.endPlugin				= the_endPlugin;
		this.machineId				= the_machineId;
		// use and efficiency are plain ints that the code never clamps or scales, so they hold
		// whatever the caller passes in.
		this.use					= the_use;
		this.efficiency				= the_efficiency;
		// securityCategoryId, InspectionPlanId and calendarId are public, so callers can change
		// them without going through their setters.
		this.securityCategoryId		= the_securityCategoryId;
		this.InspectionPlanId		= the_InspectionPlanId;
		// The constructor's the_zoneId is stored in zoneId2, a field of this class, and not in the
		// parent's zone field.
		this.zoneId2				= the_zoneId;
		this.calendarId				= the_calendarId;
		this.instructionFile		= the_InstructionFile;
		
	}


	/**
	 * 
	 * @return the capacityType
	 */
	public String getCapacityType() {
		return capacityType;
	}

	/**
	 * @param capacityType the capacityType to set
	 */
	public void setCapacityType(String capacityType) {
		// A null argument is accepted and stored as it is.
		this.capacityType = capacityType;
	}

	/**
	 * @return the capacityAlt
	 */
	public String getCapacityAlt() {
		return capacityAlt;
	}

	/**
	 * @param capacityAlt the capacityAlt to set
	 */
	public void setCapacityAlt(String capacityAlt) {
		this.capacityAlt = capacityAlt;
	}

	/**
	 * @return the beginPlugin
	 */
	public String getBeginPlugin() {
		return beginPlugin;
	}

	/**
	 * @param beginPlugin the beginPlugin to set
	 */
	public void setBeginPlugin(String beginPlugin) {
		this.beginPlugin = beginPlugin;
	}

	/**
	 * @return the endPlugin
	 */
	public String getEndPlugin() {
		return endPlugin;
	}

	/**
	 * @param endPlugin the endPlugin to set
	 */
	public void setEndPlugin(String endPlugin) {
		this.endPlugin = endPlugin;
	}

	/**
	 * @return the machineId
	 */
	public String getMachineId() {
		return machineId;
	}

	/**
	 * @param machineId the machineId to set
	 */
	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	/**
	 * @return the use
	 */
	public int getUse() {
		return use;
	}

	/**
	 * @param use the use to set
	 */
	public void setUse(int use) {
		this.use = use;
	}

	/**
	 * @return the efficiency
	 */
	public int getEfficiency() {
		return efficiency;
	}

	/**
	 * @param efficiency the efficiency to set
	 */
	public void setEfficiency(int efficiency) {
		this.efficiency = efficiency;
	}

	/**
	 * @return the securityCategoryId
	 */
	public String getSecurityCategoryId() {
		return securityCategoryId;
	}

	/**
	 * @param securityCategoryId the securityCategoryId to set
	 */
	public void setSecurityCategoryId(String securityCategoryId) {
		this.securityCategoryId = securityCategoryId;
	}

	/**
	 * @return the inspectionPlanId
	 */
	public String getInspectionPlanId() {
		// The field name starts with a capital letter, but the getter and setter follow the usual
		// bean naming.
		return InspectionPlanId;
	}

	/**
	 * @param inspectionPlanId the inspectionPlanId to set
	 */
	public void setInspectionPlanId(String inspectionPlanId) {
		// No this. qualifier is needed here, because the capitalised field name differs from the
		// parameter name.
		InspectionPlanId = inspectionPlanId;
	}

	/**
	 * @return the zoneId
	 */
	@Override
	public String getZoneId() {
		// This overrides Thing's zone accessor so that it reads zoneId2. Code that goes through
		// getZoneId therefore sees this class's copy, while the parent's own field, if it has one,
		// stays unchanged.
		return zoneId2;
	}

	/**
	 * @param zoneId2 the zoneId to set
	 */
	@Override
	public void setZoneId(String zoneId2) {
		// This writes only zoneId2, so getZoneId and setZoneId stay paired on the same field.
		this.zoneId2 = zoneId2;
	}

	/**
	 * @return the calendarId
	 */
	public String getCalendarId() {
		return calendarId;
	}

	/**
	 * @param calendarId the calendarId to set
	 */
	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}

	/**
	 * @return the instructionFile
	 */
	public String getInstructionFile() {
		return instructionFile;
	}

	/**
	 * @param instructionFile the instructionFile to set
	 */
	public void setInstructionFile(String instructionFile) {
		this.instructionFile = instructionFile;
	}

	@Override
	public String toString() {
		// Only this class's fields are printed. The id, name and other fields inherited from Thing
		// do not appear, and the key zoneId reports the value of zoneId2.
		return "MFG_Capacity [capacityType=" + capacityType + ", capacityAlt="
				+ capacityAlt + ", beginPlugin=" + beginPlugin + ", endPlugin="
				+ endPlugin + ", machineId=" + machineId + ", use=" + use
				+ ", efficiency=" + efficiency + ", securityCategoryId="
				+ securityCategoryId + ", InspectionPlanId=" + InspectionPlanId
				+ ", zoneId=" + zoneId2 + ", calendarId=" + calendarId
				+ ", instructionFile=" + instructionFile + "]";
	}

	
	

}
