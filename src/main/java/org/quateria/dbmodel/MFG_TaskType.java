package org.quateria.dbmodel;

import java.util.List;

/**
 * Task Type
 *
 */
@SuppressWarnings("unused")
public class MFG_TaskType extends STDObject {

	 /**
	  * the id of the capacityType of the task
	  */
	private String 	capacityTypeId;                 

	/**
	 * the list of references for parts used by the task (example : coffee)
	 * partsReferences : list of the references for parts used by the task (example : coffee)
	 */
	private List<String> partsReferences;                 

	/**
	 * the ids of the sub task of the task
	 * subTaskTypeIds : list of subtasks associated with the type of task
	 */
	private List<String> subTaskTypeIds;                 

		/**
	 * the operationTime of the task 
	 */
	private int operationTime;                 

	/**
	 * the category of the task
	 */
	private String category;       

	/**
	 * the name of the Category 
	 */
	private String categoryName;

	
	/**
	 * the InstructionFile of the taskType
	 * Contains the path to the file containing the taskType Instructions
	 */
	private String 	instructionFile;	
	

	/**
	 * Constructeur vide
	 */
	public MFG_TaskType() {
		
	}

	/**
	 * Constructor
	 * @param the_id 				: the task_Type Id
	 * @param the_enabled			: the 'enabled' task_Type flag
	 * @param the_creationDate			: the task_Type creation date
	 * @param the_createdBy				: the task_Type 'createdBy'
	 * @param the_modificationDate		: the task_Type modification date
	 * @param the_modifiedBy			: the task_Type 'modifiedBy'
	 * @param the_name				: the task_Type name
	 * @param the_description			: the task_Type description
	 * @param the_code				: the task_Type reference
	 * @param the_attributes			: the task_Type attributes
	 * @param the_externalId			: the task_Type external Id
	 * @param the_ownerId				: the task_Type organisation Id
	 * @param the_typeId				: the type Id of the task_Type
	 * @param the_capacityTypeId					: the capacityType of the task_Type
	 * @param the_partsReferences		: the list of references for parts used by the task (example : coffee)
	 * @param the_subTaskTypeIds		list of subtasks associated with the type of task
	 * @param the_operationTime  		: the operationTime of the task_Type
	 * @param the_category		: the category of the task_Type
	 * @param the_categoryName		: the name of the Category 
	 * @param the_InstructionFile 	: the path to the instruction File
	 */
	public MFG_TaskType(
			
			String the_id,
			boolean the_enabled,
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
			String the_capacityTypeId,
			java.util.List<String> the_partsReferences,
			java.util.List<String> the_subTaskTypeIds,
			int the_operationTime,
			String the_category,
			String the_categoryName,
			String the_InstructionFile) {
		
		// STDObject receives the common fields first, before the task-type fields.
		super(the_id, the_enabled, the_creationDate, the_createdBy, 
				the_modificationDate, the_modifiedBy, the_name,
				the_description, the_code, the_attributes, the_externalId,
				the_ownerId, the_typeId);
		
		this.capacityTypeId		= the_capacityTypeId;
		// Both lists are stored by reference and may be null; no getter in this class replaces
		// null.
		this.partsReferences	= the_partsReferences;
		this.subTaskTypeIds		= the_subTaskTypeIds;
		// operationTime is stored as an int with no range check.
		this.operationTime		= the_operationTime;              
		this.category			= the_category;
		// category and categoryName are kept independently, so nothing here makes sure they match
		// each other.
		this.categoryName		= the_categoryName;
		this.instructionFile	= the_InstructionFile;
		
		
	}

	/**
	 * @return the capacityTypeId
	 */
	public String getCapacityTypeId() {
		return capacityTypeId;
	}

	/**
	 * @param capacityTypeId the capacityTypeId to set
	 */
	public void setCapacityTypeId(String capacityTypeId) {
		this.capacityTypeId = capacityTypeId;
	}

	/**
	 * @return the partsReferences
	 */
	public List<String> getPartsReferences() {
		return partsReferences;
	}

	/**
	 * @param partsReferences the partsReferences to set
	 */
	public void setPartsReferences(java.util.List<String> partsReferences) {
		this.partsReferences = partsReferences;
	}

	/**
	 * @return the subTaskTypeIds
	 */
	public List<String> getSubTaskTypeIds() {
		return subTaskTypeIds;
	}

	/**
	 * @param subTaskTypeIds the subTaskTypeIds to set
	 */
	public void setSubTaskTypeIds(java.util.List<String> subTaskTypeIds) {
		this.subTaskTypeIds = subTaskTypeIds;
	}

	/**
	 * @return the operationTime
	 */
	public int getOperationTime() {
		return operationTime;
	}

	/**
	 * @param operationTime the operationTime to set
	 */
	public void setOperationTime(int operationTime) {
		this.operationTime = operationTime;
	}

	/**
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * @param category the category to set
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * @return the categoryName
	 */
	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * @param categoryName the categoryName to set
	 */
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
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
		// The label reads "TaskType" and not the class name, so logs show this object under that
		// label. The inherited fields are not printed.
		return "TaskType ["
				+ "capacityTypeId=" + capacityTypeId + ", "
				+ "partsReferences=" + partsReferences + ", "
				+ "subTaskTypeIds=" + subTaskTypeIds + ", "
				+ "operationTime=" + operationTime + ", "
				+ "category=" + category + ", "
				+ "categoryName=" + categoryName + ", "
				+ "instructionFile=" + instructionFile
				+ "]";
	}

	
}
