package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Task for the MFG module
 *
 */
@SuppressWarnings("unused")
public class MFG_Task extends STDObject {


	/**
	 * the id of the task_Type of the task
	 */
	private String 	taskTypeId;                 

	/**
	 * the id of the work order of the task
	 */
	private String 	workOrderId;                 

	/**
	 * the id of the capacity of the task
	 */
	private String 	capacityId;                 

	/**
	 * the id of the products of the task
	 * productsList :list of products
	 */
	private List<String> productsList;                 

	/**
	 * the personId of the task
	 */
	private String 	personId;                 

		/**
	 * the taskTime of the task 
	 */
	private int taskTime;                  

	/**
	 * subTasks :list of subTasks of the task
	 */
	private List<String> subTasks;


	/**
	 * Constructeur vide
	 */
	public MFG_Task() {
	}

	/**
	 * Constructor
	 * @param the_id 				: the task Id
	 * @param the_enabled			: the 'enabled' task flag
	 * @param the_creationDate			: the task creation date
	 * @param the_createdBy				: the task 'createdBy'
	 * @param the_modificationDate		: the task modification date
	 * @param the_modifiedBy			: the task 'modifiedBy'
	 * @param the_name				: the task name
	 * @param the_description			: the task description
	 * @param the_code				: the task reference
	 * @param the_attributes			: the task attributes
	 * @param the_externalId			: the task external Id
	 * @param the_ownerId				: the task organisation Id
	 * @param the_typeId				: the type Id of the task
	 * @param taskTypeId					: the task_Type of the task
	 * @param workOrderId					: the workOrder of the task
	 * @param capacityId					: the id of the capacity of the task
	 * @param productsList 	: the list of products of the task
	 * @param personId  	: the id of the person of the task
	 * @param taskTime  		: the taskTime of the task
	 * @param subTasks		: the list of subTasks of the task
	 */
	public MFG_Task(String the_id, boolean the_enabled,
			Timestamp the_creationDate, String the_createdBy,
			Timestamp the_modificationDate, String the_modifiedBy,
			String the_name, String the_description, String the_code,
			HashMap<String, String> the_attributes, String the_externalId,
			String the_ownerId, String the_typeId, String taskTypeId,
			String workOrderId, String capacityId,
			List<String> productsList, String personId, int taskTime,
			List<String> subTasks) {
		
		// STDObject receives the common fields first; the task-specific references come after.
		super(the_id, the_enabled, the_creationDate, the_createdBy, 
				the_modificationDate, the_modifiedBy, the_name,
				the_description, the_code, the_attributes, the_externalId,
				the_ownerId, the_typeId);
		
		
		this.taskTypeId				= taskTypeId;
		this.workOrderId			= workOrderId;
		this.capacityId				= capacityId;
		// productsList and subTasks are stored by reference and may be null. getSubTasks and
		// addSubTask handle a null subTasks value, but getProductsList does not.
		this.productsList			= productsList;
		this.personId				= personId;
		// taskTime is a plain int that is stored as given.
		this.taskTime				= taskTime;              
		this.subTasks				= subTasks;
		
		
	}

	/**
	 * @return the taskTypeId
	 */
	public String getTaskTypeId() {
		return taskTypeId;
	}

	/**
	 * @param taskTypeId the taskTypeId to set
	 */
	public void setTaskTypeId(String taskTypeId) {
		this.taskTypeId = taskTypeId;
	}

	/**
	 * @return the workOrderId
	 */
	public String getWorkOrderId() {
		return workOrderId;
	}

	/**
	 * @param workOrderId the workOrderId to set
	 */
	public void setWorkOrderId(String workOrderId) {
		this.workOrderId = workOrderId;
	}

	/**
	 * @return the capacityId
	 */
	public String getCapacityId() {
		return capacityId;
	}

	/**
	 * @param capacityId the capacityId to set
	 */
	public void setCapacityId(String capacityId) {
		this.capacityId = capacityId;
	}

	/**
	 * @return the productsList
	 */
	public List<String> getProductsList() {
		return productsList;
	}

	/**
	 * @param the_productsList the productsList to set
	 */
	public void setProductsList(java.util.List<String> the_productsList) {
		this.productsList = the_productsList;
	}


	

	/**
	 * @return the personId
	 */
	public String getPersonId() {
		return personId;
	}

	/**
	 * @param personId the personId to set
	 */
	public void setPersonId(String personId) {
		this.personId = personId;
	}

	/**
	 * @return the taskTime
	 */
	public int getTaskTime() {
		return taskTime;
	}

	/**
	 * @param taskTime the taskTime to set
	 */
	public void setTaskTime(int taskTime) {
		this.taskTime = taskTime;
	}

	/**
	 * @return the subTasks
	 */
	public List<String> getSubTasks() {
		
		  // The first read after a null value creates an empty list and keeps it, so the caller
		  // can change the returned list directly.
		  if (subTasks == null) {
			  subTasks = new ArrayList<String>();			
		  }
		  
		return subTasks;
	}

	/**
	 * @param subTasks the subTasks to set
	 */
	public void setSubTasks(java.util.List<String> subTasks) {
		// Null is accepted here. The next getSubTasks or addSubTask call replaces it with an empty
		// list.
		this.subTasks = subTasks;
	}



	/**
	 * addSubTask : add a sub task
	 * @param the_subTask the sub task to add
	 */
	public void addSubTask(String the_subTask) {
		
		// The list is created on first use, so a task built with a null subTasks can still take
		// sub tasks. Duplicate ids and null entries are both appended as they are.
		if (subTasks == null){
			subTasks = new ArrayList<String>();
		}
		
		subTasks.add(the_subTask);
	}

	@Override
	public String toString() {
		// This prints the subTasks field directly, so it can show "null" even though getSubTasks
		// would return an empty list.
		return "MFG_Task [taskTypeId=" + taskTypeId + ", workOrderId="
				+ workOrderId + ", capacityId=" + capacityId
				+ ", productsList=" + productsList + ", personId=" + personId
				+ ", taskTime=" + taskTime + ", subTasks=" + subTasks + "]";
	}

	

}
