package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * Operation instance
 * </p>
 *
 */
@SuppressWarnings("unused")
public class MFG_Operation extends STDObject {
	
	/**
	 * the sequence It Belongs To	: sequenceId
	 */
	private String			sequenceId;			 
	
	/**
	 * the internal number of the operation
	 */
	private int 			operationNumber;                
						
	/**
	 * the id of the work center of the operation
	 */
	private String			workCenterId;            
	
	/**
	 * the category of the operation
	 */
	private String			category;  
	
	/**
	 * findings of the operation
	 */
	private List<String>	findings;   
	
	/**
	 * subOperationsIds of the operation
	 */
	private List<String> subOperationsIds;
	
	/**
	 * the InstructionFile of the operation
	 * Contains the path to the file containing the Operation Instructions
	 */
	private String 	instructionFile;
	
	         
	
	/** Constructeur vide															
	 */
	public MFG_Operation() {
		// pas d'objet
	}

	
	
	/**
	 * @param the_id 				: the operation Id
	 * @param the_enabled			: the 'enabled' operation flag
	 * @param the_creationDate		: the operation creation date
	 * @param the_createdBy			: the operation 'createdBy'
	 * @param the_modificationDate	: the operation modification date
	 * @param the_modifiedBy		: the operation 'modifiedBy'
	 * @param the_name				: the operation name
	 * @param the_description		: the operation description
	 * @param the_code				: the operation reference
	 * @param the_attributes		: the operation attributes
	 * @param the_externalId		: the operation external Id
	 * @param the_ownerId			: the operation organisation Id
	 * @param the_typeId			: the type Id of the operation
	 * @param sequenceId			: the sequenceId of the operation
	 * @param operationNumber		: the internal number of the operation
	 * @param WorkCenterId			: workCenterId
	 * @param category				: the category of the operation
	 * @param findings				: findings of the operation
	 * @param subOperationsIds		: subOperationsIds of the operation
	 * @param the_InstructionFile 	: the path to the instruction File
	 */
	public MFG_Operation(String the_id, boolean the_enabled,
			Timestamp the_creationDate, String the_createdBy,
			Timestamp the_modificationDate, String the_modifiedBy,
			String the_name, String the_description, String the_code,
			HashMap<String, String> the_attributes, String the_externalId,
			String the_ownerId, String the_typeId, String sequenceId,
			int operationNumber, String WorkCenterId, String category,
			List<String> findings, List<String> subOperationsIds,
			String the_InstructionFile) {
		
		// The shared fields go to STDObject before the operation-specific fields are set.
		super(the_id, the_enabled, the_creationDate, the_createdBy, 
				the_modificationDate, the_modifiedBy, the_name,
				the_description, the_code, the_attributes, the_externalId,
				the_ownerId, the_typeId); 
		
		
		this.sequenceId			= sequenceId;            
		this.operationNumber	= operationNumber;       
		// The capitalised parameter WorkCenterId fills the camel-case field workCenterId.
		this.workCenterId		= WorkCenterId;         
		this.category			= category;         
		// Both lists are stored by reference. Changes the caller later makes to them show up in
		// this operation, and a null list stays null.
		this.findings			= findings;          
		this.subOperationsIds	= subOperationsIds;
		this.instructionFile	= the_InstructionFile;
		
		
	}

	/** Getter for operationNumber
	 * @return the operationNumber
	 */
	public int getOperationNumber() {
		return operationNumber;
	}



	/** Setter for operationNumber
	 * @param operationNumber the operationNumber to set
	 */
	public void setOperationNumber(int operationNumber) {
		this.operationNumber = operationNumber;
	}



	/** Getter for workCenterId
	 * @return the workCenterId
	 */
	public String getWorkCenterId() {
		return workCenterId;
	}



	/** Setter for workCenterId
	 * @param workCenterId the workCenterId to set
	 */
	public void setWorkCenterId(String workCenterId) {
		this.workCenterId = workCenterId;
	}



	/** Getter for category
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}



	/** Setter for category
	 * @param category the category to set
	 */
	public void setCategory(String category) {
		this.category = category;
	}



	/** Getter for findings
	 * @return the findings
	 */
	public List<String> getFindings() {
		// This returns the stored list itself, so edits made through it change this operation, and
		// it can be null.
		return findings;
	}



	/** Setter for findings
	 * @param findings the findings to set
	 */
	public void setFindings(List<String> findings) {
		this.findings = findings;
	}



	/** Getter for subOperationsIds
	 * @return the subOperationsIds
	 */
	public List<String> getSubOperationsIds() {
		// Unlike MFG_Task.getSubTasks, this getter never replaces null with a new list.
		return subOperationsIds;
	}



	/** Setter for subOperationsIds
	 * @param subOperationsIds the subOperationsIds to set
	 */
	public void setSubOperationsIds(List<String> subOperationsIds) {
		this.subOperationsIds = subOperationsIds;
	}



	/**
	 * @return the sequenceId
	 */
	public String getSequenceId() {
		return sequenceId;
	}



	/**
	 * @param sequenceId the sequenceId to set
	 */
	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}



	/** Getter for instructionFile
	 * @return the instructionFile
	 */
	public String getInstructionFile() {
		return instructionFile;
	}



	/** Setter for instructionFile
	 * @param instructionFile the instructionFile to set
	 */
	public void setInstructionFile(String instructionFile) {
		this.instructionFile = instructionFile;
	}



	@Override
	public String toString() {
		// The printed lists use their own toString; a null list prints as "null".
		return "MFG_Operation [sequenceId=" + sequenceId + ", operationNumber="
				+ operationNumber + ", workCenterId=" + workCenterId
				+ ", category=" + category + ", findings=" + findings
				+ ", subOperationsIds=" + subOperationsIds
				+ ", instructionFile=" + instructionFile + "]";
	}

	
	
}
