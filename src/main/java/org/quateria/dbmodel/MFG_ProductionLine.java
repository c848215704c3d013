package org.quateria.dbmodel;

/**
 * Class for the MFG_ProductionLine
 *
 */
@SuppressWarnings("unused")
public class MFG_ProductionLine extends Zone {

	/**
	 * the tackTime of the productionLine
	 */
	private int 	tackTime;    
	
	/**
	 * the constitutionTime of the productionLine
	 */
	private int 	constitutionTime; 
	
	/**
	 * the shippingWindowTime of the productionLine
	 */
	private int 	shippingWindowTime; 
	
	/**
	 * the cycleTime of the productionLine
	 */
	private int 	cycleTime;
	
	/**
	 * the beginPlugin of the productionLine
	 */
	private String 	beginPlugin;  
	
	/**
	 * the endPlugin of the productionLine
	 */
	private String 	endPlugin;  
	
	
	/**
	 * the InstructionFile of the productionLine
	 * Contains the path to the file containing the productionLine Instructions
	 */
	private String 	InstructionFile;

	/**
	 * Constructeur vide															
	 */
	public MFG_ProductionLine() {
		// pas d'objet
	}




	/**  Constructor
	 * @param  the_id 				: the productionLine Id
	 * @param  the_enabled			: the 'enabled' productionLine flag
	 * @param  the_creationDate		: the productionLine creation date
	 * @param  the_createdBy			: the productionLine 'createdBy'
	 * @param  the_modificationDate	: the productionLine modification date
	 * @param  the_modifiedBy		: the productionLine 'modifiedBy'
	 * @param  the_name				: the productionLine name
	 * @param  the_description		: the productionLine description
	 * @param  the_code				: the productionLine reference
	 * @param  the_attributes		: the productionLine attributes
	 * @param  the_externalId		: the productionLine external Id
	 * @param  the_ownerId			: the productionLine organisation Id
	 * @param  the_typeId			: the type Id of the productionLine
	 * @param  the_parentId			: the parent Id of the productionLine
	 * @param  the_groupId			: the group Id of the productionLine
	 * @param  the_statusId			: the status Id of the productionLine
	 * @param  the_categoryId		: the category Id of the productionLine
	 * @param  the_tags 				: the tags of the productionLine
	 * @param  the_attachments 		: the attachements of the productionLine
	 * @param  the_links 				: the links of the productionLine
	 * @param  the_zoneCode 			: the zoneCode of the productionLine
	 * @param  the_width 			: width of the productionLine
	 * @param  the_height 			: height of the productionLine
	 * @param  the_depth 			: depth of the productionLine
	 * @param  the_volume 			: volume of the productionLine
	 * @param  the_active 			: active of the productionLine
	 * @param  the_label 			: the label of the productionLine
	 * @param  the_TackTime 		: the TackTime
	 * @param  the_ConstitutionTime 	: the ConstitutionTime
	 * @param  the_ShippingWindowTime : the ShippingWindowTime
	 * @param  the_CycleTime 	: the CycleTime
	 * @param  the_BeginPlugin 	: the BeginPlugin
	 * @param  the_EndPlugin 	: the EndPlugin
	 * @param  the_InstructionFile : the path to the instruction File
	 */
	public MFG_ProductionLine(String the_id, boolean the_enabled,
			java.sql.Timestamp the_creationDate,
			String the_createdBy,
			java.sql.Timestamp the_modificationDate,
			String the_modifiedBy,
			String the_name, 
			String the_description, 
			String the_code,
			java.util.HashMap<String,String> the_attributes, 
			String the_externalId, 
			String the_ownerId,
			String the_typeId, 
			String the_parentId,
			String the_groupId,
			String the_statusId, 
			String the_categoryId,
			java.util.List<String> the_tags, 
			java.util.List<String> the_attachments,
			java.util.List<String> the_links, 
			String the_zoneCode,
			float the_width, 
			float the_height, 
			float the_depth,
			double the_volume,
			boolean the_active,
			String the_label,
			int the_TackTime,
			int the_ConstitutionTime,
			int the_ShippingWindowTime,
			int the_CycleTime,
			String the_BeginPlugin,
			String the_EndPlugin,
			String the_InstructionFile) {

		// Zone receives the zone-style fields, including attachments, links, volume and the active
		// flag, in this exact order. Reordering these arguments with the same types, such as the
		// float dimensions or the String ids, would still compile but would silently swap the
		// values.
		super(the_id, 
				the_enabled, 
				the_creationDate,
				the_createdBy, 
				the_modificationDate, 
				the_modifiedBy, 
				the_name, 
				the_description, 
				the_code,
				the_attributes, 
				the_externalId, 
				the_ownerId, 
				the_typeId, 
				the_parentId, 
				the_groupId, 
				the_statusId,
				the_categoryId, 
				the_tags, 
				the_attachments,
				the_links, 
				the_zoneCode, 
				the_width, 
				the_height,
				the_depth,
				the_volume, 
				the_active,
				the_label);


		// The capitalised constructor parameters are mapped onto camel-case fields. The time
		// values are ints stored without range checks, so zero or negative values are kept.
		this.tackTime				 = the_TackTime;			
		this.constitutionTime		 = the_ConstitutionTime;
		this.shippingWindowTime		 = the_ShippingWindowTime;
		this.cycleTime				 = the_CycleTime;
		this.beginPlugin			 = the_BeginPlugin;
		this.endPlugin				 = the_EndPlugin;
		// This field, unlike the others, starts with a capital letter; the getter, the setter and
		// toString all use that same name.
		this.InstructionFile			 = the_InstructionFile;



	}




	/**
	 * tackTime of the productionLine
	 * @return the tackTime
	 */
	public int getTackTime() {
		return tackTime;
	}




	/**
	 * tackTime of the productionLine
	 * @param tackTime the tackTime to set
	 */
	public void setTackTime(int tackTime) {
		this.tackTime = tackTime;
	}




	/**
	 * constitutionTime of the productionLine
	 * @return the constitutionTime
	 */
	public int getConstitutionTime() {
		return constitutionTime;
	}




	/**
	 * constitutionTime of the productionLine
	 * @param constitutionTime the constitutionTime to set
	 */
	public void setConstitutionTime(int constitutionTime) {
		this.constitutionTime = constitutionTime;
	}




	/**
	 * shippingWindowTime of the productionLine
	 * @return the shippingWindowTime
	 */
	public int getShippingWindowTime() {
		return shippingWindowTime;
	}




	/**
	 * shippingWindowTime of the productionLine
	 * @param shippingWindowTime the shippingWindowTime to set
	 */
	public void setShippingWindowTime(int shippingWindowTime) {
		this.shippingWindowTime = shippingWindowTime;
	}




	/**
	 * cycleTime of the productionLine
	 * @return the cycleTime
	 */
	public int getCycleTime() {
		return cycleTime;
	}




	/**
	 * cycleTime of the productionLine
	 * @param cycleTime the cycleTime to set
	 */
	public void setCycleTime(int cycleTime) {
		this.cycleTime = cycleTime;
	}




	/**
	 * beginPlugin of the productionLine
	 * @return the beginPlugin
	 */
	public String getBeginPlugin() {
		return beginPlugin;
	}




	/**
	 * beginPlugin of the productionLine
	 * @param beginPlugin the beginPlugin to set
	 */
	public void setBeginPlugin(String beginPlugin) {
		this.beginPlugin = beginPlugin;
	}




	/**
	 * endPlugin of the productionLine
	 * @return the endPlugin
	 */
	public String getEndPlugin() {
		return endPlugin;
	}




	/**
	 * endPlugin of the productionLine
	 * @param endPlugin the endPlugin to set
	 */
	public void setEndPlugin(String endPlugin) {
		this.endPlugin = endPlugin;
	}




	/**
	 * InstructionFile of the productionLine
	 * @return the InstructionFile
	 */
	public String getInstructionFile() {
		return InstructionFile;
	}




	/**
	 * InstructionFile of the productionLine
	 * @param InstructionFile the InstructionFile to set
	 */
	public void setInstructionFile(String InstructionFile) {
		// The parameter shadows the capitalised field, so this. is needed here; without it the
		// assignment would do nothing.
		this.InstructionFile = InstructionFile;
	}




	@Override
	public String toString() {
		// Only this class's fields are printed; what the Zone parent holds is not shown.
		return "MFG_ProductionLine [tackTime=" + tackTime
				+ ", constitutionTime=" + constitutionTime
				+ ", shippingWindowTime=" + shippingWindowTime + ", cycleTime="
				+ cycleTime + ", beginPlugin=" + beginPlugin + ", endPlugin="
				+ endPlugin + ", InstructionFile=" + InstructionFile + "]";
	}


	
	
	

}
