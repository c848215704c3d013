package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/***
 * This table contains data from manufacturing work orders.
 */
public class MFG_Work_Order extends STDObject {

    private String requisitionId;
    private String workCenter;
    private List<String> tasksListIds;
    private String productId;
    /**
     * No range check is made, so zero or negative quantities are stored as given.
     */
    private int productQty;
    private Timestamp plannedDeliveryDate;
    /**
     * Any int is accepted; the code gives no ordering or range for priorities.
     */
    private int priorityLevel;

    /** Default Constructor */
    public MFG_Work_Order() {}

    /**
     * Constructor with all fields
     */
    public MFG_Work_Order(String mfgWoId, boolean isActive, Timestamp creationDate, String createdByID,
        Timestamp modifiedDate, String modifiedByID, String ownerID, String ownerName, String desc,
        HashMap<String, String> tags, String externalID, String reference,String label,
         String requisitionId, String workCenter, List<String> tasksListIds, String productId, 
         int productQty, Timestamp plannedDeliveryDate, int priorityLevel) {
        
        // The id and the common audit, owner, tag and label fields go to STDObject; only the
        // work-order fields are set below.
        super(mfgWoId, isActive, creationDate, createdByID, modifiedDate, modifiedByID, ownerID, ownerName,
                desc, tags, externalID, reference, label);
        this.requisitionId = requisitionId;
        this.workCenter = workCenter;
        // The list is kept by reference and may be null; getTasksListIds and addTaskId create an
        // empty list when it is.
        this.tasksListIds = tasksListIds;
        this.productId = productId;
        this.productQty = productQty;
        this.plannedDeliveryDate = plannedDeliveryDate;
        this.priorityLevel = priorityLevel;
    }

    /**
     * Get RequisitionId
     * @return RequisitionId
     */
    public String getRequisitionId() {
        return requisitionId;
    }

    /**
     * Set RequisitionId
     * @param requisitionId
     */
    public void setRequisitionId(String requisitionId) {
        this.requisitionId = requisitionId;
    }

    /**
     * Get WorkCenter
     * @return WorkCenter
     */
    public String getWorkCenter() {
        return workCenter;
    }

    /**
     * Set WorkCenter
     * @param workCenter
     */
    public void setWorkCenter(String workCenter) {
        this.workCenter = workCenter;
    }

    /**
     * Get TasksListIds
     * @return List of TasksListIds
     */
    public List<String> getTasksListIds() {
        // A null list is replaced by an empty ArrayList that is stored, so callers may add to the
        // returned list and the change stays on the work order. After this call the field is never
        // null, which also changes what toString prints.
        if (tasksListIds == null) {
            tasksListIds = new ArrayList<>();
        }
        return tasksListIds;
    }

    /**
     * Add a taskId to the list
     * @param taskId
     */
    public void addTaskId(String taskId) {
        // Same lazy creation as the getter, so addTaskId works after the default constructor or
        // after setTasksListIds(null).
        if (tasksListIds == null) {
            tasksListIds = new ArrayList<>();
        }
        // Keeps the list free of duplicates, but only for ids added here: the constructor and
        // setTasksListIds store whatever list they are given, duplicates included. The contains
        // check is a linear scan, so each add costs time in proportion to the list size.
        if (!tasksListIds.contains(taskId)) {
            tasksListIds.add(taskId);
        }
    }

    /**
     * Set Tasks List Ids
     * @param tasks
     */
    public void setTasksListIds(List<String> tasks) {
        // Stores the caller's list itself, not a copy, so later changes by the caller show up
        // here. A null argument is accepted and is replaced with an empty list on the next get or
        // add.
        this.tasksListIds = tasks;
    }


    /**
     * Get ProductId
     * @return ProductId
     */
    public String getProductId() {
        return productId;
    }

    /**
     * Set ProductId
     * @param productId
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Get ProductQty
     * @return ProductQty
     */
    public int getProductQty() {
        return productQty;
    }

    /**
     * Set ProductQty
     * @param productQty
     */
    public void setProductQty(int productQty) {
        this.productQty = productQty;
    }

    /**
     * Get PlannedDeliveryDate
     * @return PlannedDeliveryDate
     */
    public Timestamp getPlannedDeliveryDate() {
        return plannedDeliveryDate;
    }

    /**
     * Set PlannedDeliveryDate
     * @param plannedDelivery
     */
    public void setPlannedDeliveryDate(Timestamp plannedDelivery) {
        this.plannedDeliveryDate = plannedDelivery;
    }

    /**
     * Get PriorityLevel
     * @return PriorityLevel
     */
    public int getPriorityLevel() {
        return priorityLevel;
    }

    /**
     * Set PriorityLevel
     * @param priorityLevel
     */
    public void setPriorityLevel(int priorityLevel) {
        this.priorityLevel = priorityLevel;
    }

    @Override
    public String toString() {
        // Only the work-order fields are printed; the STDObject fields, including the id, are left
        // out.
        return "MFG_Work_Order [requisitionId=" + requisitionId + ", workCenter=" + workCenter + ", tasksListIds="
                + tasksListIds + ", productId=" + productId + ", productQty=" + productQty + ", plannedDeliveryDate="
                + plannedDeliveryDate + ", priorityLevel=" + priorityLevel + "]";
    }

}
