package org.quateria.dbmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for a product of the mfg module
 *
 */
@SuppressWarnings("unused")
public class MFG_Product extends Thing {
	
	
	/**
	 * The reference of the product
	 */
	private String 	reference;            
	
	/**
	 * the lotSize of the product
	 */
	private int 	lotSize;            
	
	/**
	 * the containerType of the product
	 */
	private String 	containerType;            

	/**
	 * the warehouseId of a product
	 */
	private String warehouseId;
	
	/**
	 * the productionLineId of a product
	 */
	private String productionLineId;
	
	/**
	 * the securityCategoryId of a product
	 */
	private int securityCategoryId;	
	
	/**
	 * the requisitionIds of the product
	 */
	private List<String> 	requisitionIds;   
	
	/**
	 * the replacedProductId of the product
	 */
	private String 	replacedProductId;   

	/**
	 * productsIdsList the list of product ids
	 */
	private List<String> productsIdsList;
	
	/**
	 * the InstructionFile of the product
	 * Contains the path to the file containing the Product Instructions
	 */
	private String instructionFile;
	
	/**
	 * the processType of the product
	 */
	private String processType;
	
	/**
	 * Constructeur vide
	 */
	public MFG_Product() {
	}


	/**
	 * Constructor
	 * @param the_id 				: the product Id
	 * @param the_enabled			: the 'enabled' product flag
	 * @param the_creationDate		: the product creation date
	 * @param the_createdBy			: the product 'createdBy'
	 * @param the_modificationDate	: the product modification date
	 * @param the_modifiedBy		: the product 'modifiedBy'
	 * @param the_name				: the product name
	 * @param the_description		: the product description
	 * @param the_code				: the product reference
	 * @param the_attributes		: the product attributes
	 * @param the_externalId		: the product external Id
	 * @param the_ownerId			: the product organisation Id
	 * @param the_typeId			: the type Id of the product
	 * @param the_parentId			: the parent Id of the product
	 * @param the_groupId			: the group Id of the product
	 * @param the_statusId			: the status Id of the product
	 * @param the_siteId			: the site Id of the product
	 * @param the_locationId		: the location Id of the product
	 * @param the_tags 				: the tags of the product
	 * @param the_label 			: the label of the product
	 * @param the_shortName 		: the shortName of the product
	 * @param the_notes 			: the notes of the product
	 * @param the_width 			: width of the product
	 * @param the_height 			: height of the product
	 * @param the_depth 			: depth of the product
	 * @param the_zoneCode 			: reference of the zone
	 * @param the_reference 		: the reference
	 * @param the_lotSize 			: the lotSize
	 * @param the_containerType 	: the containerType
	 * @param the_warehouseId 		: the warehouseId
	 * @param the_productionLineId : the productionLineId
	 * @param the_securityCategoryId : securityCategoryId
	 * @param the_requisitionIds 	: the requisitionIds
	 * @param the_replacedProductId : the replacedProductId
	 * @param the_ProductsIdsList 	: the list of product ids
	 * @param the_InstructionFile 	: the path to the instruction File
	 * @param the_processType 		: the processType
	 * @param the_VERSION 			: the version of the product
	 */
	public MFG_Product(String the_id, boolean the_enabled,
			java.sql.Timestamp the_creationDate, 
			String the_createdBy,java.sql.Timestamp the_modificationDate, String the_modifiedBy,
			String the_name, String the_description, String the_code,java.util.HashMap<String,String> the_attributes, 
			String the_externalId, String the_ownerId, String the_typeId, String the_parentId,
			String the_groupId, String the_statusId,String the_siteId, String the_locationId, 
			java.util.List<String> the_tags, String the_label, String the_shortName, String the_notes, float the_width,
			float the_height, float the_depth, String the_zoneCode,String the_reference, int the_lotSize,
			String the_containerType, String the_warehouseId, 
			String the_productionLineId,
			int the_securityCategoryId,
			java.util.List<String> the_requisitionIds,
			String the_replacedProductId,java.util.List<String> the_ProductsIdsList, String the_InstructionFile, 
			String the_processType,
			String the_VERSION) {

		// the_zoneCode and the_VERSION fill the parent's zone-code and version slots, in the same
		// positions MFG_Capacity uses.
		super( the_id,  the_enabled, the_creationDate, the_createdBy,  the_modificationDate,
				 the_modifiedBy,  the_name,  the_description,  the_code,  the_attributes, 
				 the_externalId,  the_ownerId,  the_typeId,  the_parentId,
				 the_groupId,  the_statusId, the_siteId, the_locationId,  the_tags,  the_label, the_shortName, the_notes, 
				 the_width, the_height, the_depth, the_zoneCode, the_VERSION);  
		
		this.reference			= the_reference;           
		this.lotSize			= the_lotSize;         
		this.containerType		= the_containerType;                
		this.warehouseId		= the_warehouseId;        
		this.productionLineId	= the_productionLineId;        
		// securityCategoryId is an int here, whereas MFG_Capacity keeps it as a String, so the two
		// cannot be copied across directly.
		this.securityCategoryId		= the_securityCategoryId;    
		// The lists are kept by reference, and the constructor stores a null productsIdsList as
		// null. Only the getter and setter below turn null into an empty list.
		this.requisitionIds	= the_requisitionIds;
		this.replacedProductId	= the_replacedProductId;
		this.productsIdsList	= the_ProductsIdsList;
		this.instructionFile	= the_InstructionFile;
		this.processType		= the_processType;
	}


	/**
	 * Gets the value of reference
	 * @return the value of reference
	 */
	public String getReference() {
		return reference;
	}


	/**
	 * Sets the value of reference
	 * @param reference Value to assign to reference
	 */
	public void setReference(String reference) {
		this.reference = reference;
	}


	/**
	 * Gets the value of lotSize
	 * @return the value of lotSize
	 */
	public int getLotSize() {
		return lotSize;
	}


	/**
	 * Sets the value of lotSize
	 * @param lotSize Value to assign to lotSize
	 */
	public void setLotSize(int lotSize) {
		this.lotSize = lotSize;
	}


	/**
	 * Gets the value of containerType
	 * @return the value of containerType
	 */
	public String getContainerType() {
		return containerType;
	}


	/**
	 * Sets the value of containerType
	 * @param containerType Value to assign to containerType
	 */
	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}


	/**
	 * Gets the value of warehouseId
	 * @return the value of warehouseId
	 */
	public String getWarehouseId() {
		return warehouseId;
	}


	/**
	 * Sets the value of warehouseId
	 * @param warehouseId Value to assign to warehouseId
	 */
	public void setWarehouseId(String warehouseId) {
		this.warehouseId = warehouseId;
	}


	/**
	 * Gets the value of productionLineId
	 * @return the value of productionLineId
	 */
	public String getProductionLineId() {
		return productionLineId;
	}


	/**
	 * Sets the value of productionLineId
	 * @param productionLineId Value to assign to productionLineId
	 */
	public void setProductionLineId(String productionLineId) {
		this.productionLineId = productionLineId;
	}


	/**
	 * Gets the value of securityCategoryId
	 * @return the value of securityCategoryId
	 */
	public int getSecurityCategoryId() {
		return securityCategoryId;
	}


	/**
	 * Sets the value of securityCategoryId
	 * @param securityCategoryId Value to assign to securityCategoryId
	 */
	public void setSecurityCategoryId(int securityCategoryId) {
		this.securityCategoryId = securityCategoryId;
	}


	/**
	 * Gets the value of requisitionIds
	 * @return the value of requisitionIds
	 */
	public List<String> getRequisitionIds() {
		return requisitionIds;
	}


	/**
	 * Sets the value of requisitionIds
	 * @param requisitionIds Value to assign to requisitionIds
	 */
	public void setRequisitionIds(List<String> requisitionIds) {
		// A null argument is stored as null, unlike setProductsIdsList.
		this.requisitionIds = requisitionIds;
	}


	/**
	 * Gets the value of replacedProductId
	 * @return the value of replacedProductId
	 */
	public String getReplacedProductId() {
		return replacedProductId;
	}


	/**
	 * Sets the value of replacedProductId
	 * @param replacedProductId Value to assign to replacedProductId
	 */
	public void setReplacedProductId(String replacedProductId) {
		this.replacedProductId = replacedProductId;
	}


	/**
	 * @return the productsIdsList
	 */
	public List<String> getProductsIdsList() {
		
		  // The first read after null storage creates an empty list and keeps it, so callers can
		  // always add to the returned list. Because of this, a getter can change the object's
		  // state.
		  if (productsIdsList == null) {
			  productsIdsList = new ArrayList<String>();			
		  }
		  
		return productsIdsList;
	}


	/**
	 * @param the_productsIdsList the productsIdsList to set, an empty list when null
	 */
	public void setProductsIdsList(java.util.List<String> the_productsIdsList) {
		// A null argument becomes a new empty list, so the field is never null after this setter.
		// A non-null list is stored by reference, not copied.
		if (the_productsIdsList == null) {
			the_productsIdsList = new ArrayList<String>();			
		  }
		  		
		this.productsIdsList = the_productsIdsList;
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


	



	/** Getter for processType
	 * @return the processType
	 */
	public String getProcessType() {
		return processType;
	}


	/** Setter for processType
	 * @param processType the processType to set
	 */
	public void setProcessType(String processType) {
		this.processType = processType;
	}


	@Override
	public String toString() {
		// toString reads the field directly, so productsIdsList prints as "null" if it was never
		// initialised through the getter or setter.
		return "MFG_Product [reference=" + reference + ", lotSize=" + lotSize
				+ ", containerType=" + containerType + ", warehouseId="
				+ warehouseId + ", productionLineId=" + productionLineId
				+ ", securityCategoryId=" + securityCategoryId
				+ ", requisitionIds=" + requisitionIds + ", replacedProductId="
				+ replacedProductId + ", productsIdsList=" + productsIdsList
				+ ", instructionFile=" + instructionFile + ", processType="
				+ processType + "]";
	}




	

}
