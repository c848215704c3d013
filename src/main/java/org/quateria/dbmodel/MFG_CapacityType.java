package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Class for the capacityType of a capacity
 *
 */
@SuppressWarnings("unused")
public class MFG_CapacityType extends STDObject {

	
	/**
	 * Defines <code>setupTime</code>
	 */
	private int setupTime;                	

	
	/**
	 * Defines <code>moveTime</code>
	 */
	private int moveTime;                	

	
	/**
	 * Defines <code>operationTime</code>
	 */
	private int operationTime;         

	
	/**
	 * Defines <code>stdDevTime</code>
	 */
	private int stdDevTime;           	

	/**
	 * Defines <code>unitaryCost</code>
	 */
	private int unitaryCost;          


	/**
	 * Defines <code>groupingSize</code>
	 */
	private int groupingSize;       	

	/**
	 * Defines <code>wipMinimum</code>
	 */
	private int wipMinimum;          

	
	/**
	 * the InstructionFile of the capacityType
	 * Contains the path to the file containing the Capacity Instructions
	 */
	private String 	instructionFile;	

	
	
	/**
	 * Constructeur vide
	 */
	public MFG_CapacityType() {
	}

	/** Constructor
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
	 * @param the_setuptime 		: the setupTime of the capacityType
	 * @param the_moveTime 			: the moveTime
	 * @param the_operationTime 	: the operationTime
	 * @param the_stdDevTime 		: the stdDevTime
	 * @param the_unitaryCost 		: the unitaryCost
	 * @param the_groupingSize 		: the groupingSize
	 * @param the_wipMinimum 		: the wipMinimum
	 * @param the_InstructionFile 	: the path to the instruction File
	 */
	public MFG_CapacityType(String the_id, boolean the_enabled,
			Timestamp the_creationDate, String the_createdBy,
			Timestamp the_modificationDate, String the_modifiedBy,
			String the_name, String the_description, String the_code,
			HashMap<String, String> the_attributes, String the_externalId,
			String the_ownerId, String the_typeId, int the_setuptime,
			int the_moveTime, int the_operationTime, int the_stdDevTime,
			int the_unitaryCost, int the_groupingSize, int the_wipMinimum,
			String the_InstructionFile) {
		
		// The common fields go to STDObject, which takes no parent, site or version arguments,
		// unlike Thing.
		super(the_id, the_enabled, the_creationDate, the_createdBy, 
				the_modificationDate, the_modifiedBy, the_name,
				the_description, the_code, the_attributes, the_externalId,
				the_ownerId, the_typeId); 
		
		// The parameter the_setuptime is written in lower case, but it still fills setupTime. The
		// time, cost and size fields are all ints that are stored without any validation.
		this.setupTime			= the_setuptime;
		this.moveTime			= the_moveTime;
		this.operationTime		= the_operationTime;
		this.stdDevTime			= the_stdDevTime;
		this.unitaryCost		= the_unitaryCost;
		this.groupingSize		= the_groupingSize;
		this.wipMinimum			= the_wipMinimum;
		// instructionFile holds a path string that is kept as given. Nothing here opens the file
		// or checks that it exists.
		this.instructionFile		= the_InstructionFile;
		
	}

	
	/**
	 * Gets the value of setupTime
	 * @return the value of setupTime
	 */
	public int getSetupTime() {
		return setupTime;
	}

	
	/**
	 * Sets the value of setupTime
	 * @param setupTime Value to assign to setupTime
	 */
	public void setSetupTime(int setupTime) {
		this.setupTime = setupTime;
	}

	
	/**
	 * Gets the value of moveTime
	 * @return the value of moveTime
	 */
	public int getMoveTime() {
		return moveTime;
	}

	
	/**
	 * Sets the value of moveTime
	 * @param moveTime Value to assign to moveTime
	 */
	public void setMoveTime(int moveTime) {
		this.moveTime = moveTime;
	}

	
	/**
	 * Gets the value of operationTime
	 * @return the value of operationTime
	 */
	public int getOperationTime() {
		return operationTime;
	}

	
	/**
	 * Sets the value of operationTime
	 * @param operationTime Value to assign to operationTime
	 */
	public void setOperationTime(int operationTime) {
		this.operationTime = operationTime;
	}

	
	/**
	 * Gets the value of stdDevTime
	 * @return the value of stdDevTime
	 */
	public int getStdDevTime() {
		return stdDevTime;
	}

	
	/**
	 * Sets the value of stdDevTime
	 * @param stdDevTime Value to assign to stdDevTime
	 */
	public void setStdDevTime(int stdDevTime) {
		this.stdDevTime = stdDevTime;
	}

	/**
	 * Gets the value of unitaryCost
	 * @return the value of unitaryCost
	 */
	public int getUnitaryCost() {
		return unitaryCost;
	}

	
	/**
	 * Sets the value of unitaryCost
	 * @param unitaryCost Value to assign to unitaryCost
	 */
	public void setUnitaryCost(int unitaryCost) {
		this.unitaryCost = unitaryCost;
	}

	/**
	 * Gets the value of groupingSize
	 * @return the value of groupingSize
	 */
	public int getGroupingSize() {
		return groupingSize;
	}

	
	/**
	 * Sets the value of groupingSize
	 * @param groupingSize Value to assign to groupingSize
	 */
	public void setGroupingSize(int groupingSize) {
		this.groupingSize = groupingSize;
	}

	/**
	 * Gets the value of wipMinimum
	 * @return the value of wipMinimum
	 */
	public int getWipMinimum() {
		return wipMinimum;
	}

	
	/**
	 * Sets the value of wipMinimum
	 * @param wipMinimum Value to assign to wipMinimum
	 */
	public void setWipMinimum(int wipMinimum) {
		this.wipMinimum = wipMinimum;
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
		// Only the fields of this class are printed; the fields inherited from STDObject are left
		// out.
		return "MFG_CapacityType [setupTime=" + setupTime + ", moveTime="
				+ moveTime + ", operationTime=" + operationTime
				+ ", stdDevTime=" + stdDevTime + ", unitaryCost=" + unitaryCost
				+ ", groupingSize=" + groupingSize + ", wipMinimum="
				+ wipMinimum + ", instructionFile=" + instructionFile + "]";
	}

}
