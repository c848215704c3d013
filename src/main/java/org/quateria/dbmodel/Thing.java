package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * Table to describe Things.
 */
public class Thing extends STDObject {
    private String protocolThing;
    private String zoneId;
    private String cmd;
    private String value;
    private String parentThingId;
    private List<String> thingsIds;
    private String thumbnailUrl;
    private String graphicId;
    private String locationId;
    /**
     * The coordinates are primitive floats, so they default to 0 after the default constructor,
     * and an unset position cannot be told apart from the origin. No unit is stated for them.
     */
    private float x;
    private float y;
    private float z;
    private String productSerial;
    private String authId;

    /** Default Constructor */
    public Thing() {

    }

    /**
     * constructor with all fields
     * @param thingId
     * @param protocolThingId
     * @param zoneId
     * @param cmd
     * @param value
     * @param parentThingId
     * @param thingsIds
     * @param thumb
     * @param graphicsId
     * @param locationId
     * @param x
     * @param y
     * @param z
     * @param productSerial
     * @param authId
     */
    public Thing(String thingId, boolean isActive, Timestamp creationDate, String createdByID,
        Timestamp modifiedDate, String modifiedByID, String ownerID, String ownerName, String desc,
        HashMap<String, String> tags, String externalID, String reference, String label,
        String protocolThingId, String zoneId, String cmd, String value, String parentThingId,
        List<String> thingsIds, String thumb, String graphicsId, String locationId,
            float x, float y, float z, String productSerial, String authId) {
        
        // The id and common fields go to STDObject before the thing fields are set.
        super(thingId, isActive, creationDate, createdByID, modifiedDate, modifiedByID, ownerID, ownerName,
                desc, tags, externalID, reference, label);

        // The parameter protocolThingId fills the field protocolThing, whose accessors are
        // getProtocolThing and setProtocolThing.
        this.protocolThing = protocolThingId;
        this.zoneId = zoneId;
        this.cmd = cmd;
        this.value = value;
        this.parentThingId = parentThingId;
        // The child id list is stored by reference and may be null. Nothing checks it against
        // parentThingId, so a cycle can be stored.
        this.thingsIds = thingsIds;
        // The parameters thumb and graphicsId fill thumbnailUrl and graphicId.
        this.thumbnailUrl = thumb;
        this.graphicId = graphicsId;
        this.locationId = locationId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.productSerial = productSerial;
        this.authId = authId;

    }   

    /**
     * Get protocolThing
     *
     * @return protocolThing
     */

    public String getProtocolThing() {
        return protocolThing;
    }

    /**
     * Set protocolThing
     *
     * @param protocolThing
     */
    public void setProtocolThing(String protocolThing) {
        this.protocolThing = protocolThing;
    }

    /**
     * Get zoneId
     *
     * @return zoneId
     */
    public String getZoneId() {
        return zoneId;
    }

    /**
     * Set ZoneId
     *
     * @param zoneId
     */
    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * Get cmd
     *
     * @return cmd
     */
    public String getCmd() {
        return cmd;
    }

    /**
     * Set cmd
     *
     * @param cmd
     */
    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    /**
     * Get Value
     *
     * @return Value
     */
    public String getValue() {
        return value;
    }

    /**
     * Set Value
     *
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Get ParentThingId
     *
     * @return ParentThingId
     */
    public String getParentThingId() {
        return parentThingId;
    }

    /**
     * Set ParentThingId
     *
     * @param parentThingId
     */
    public void setParentThingId(String parentThingId) {
        this.parentThingId = parentThingId;
    }

    /**
     * Get ThingsIds
     *
     * @return ThingsIds
     */
    public List<String> getThingsIds() {
        // Returns the live list or null; edits through it change this thing.
        return thingsIds;
    }

    /**
     * Set ThingsIds
     *
     * @param thingsIds
     */
    public void setThingsIds(List<String> thingsIds) {
        this.thingsIds = thingsIds;
    }

    /**
     * Get Thumbnail Url
     *
     * @return ThumbnailUrl
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Set Thumbnail Url
     *
     * @param thumbnailUrl
     */
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Get GraphicId
     *
     * @return GraphicId
     */
    public String getGraphicId() {
        return graphicId;
    }

    /**
     * Set GraphicId
     *
     * @param graphicId
     */
    public void setGraphicId(String graphicId) {
        this.graphicId = graphicId;
    }   

    /**
     * Get Location Id
     *
     * @return LocationId
     */
    public String getLocationId() {
        return locationId;
    }

    /**
     * Set Location Id 
     *
     * @param locationId
     */
    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    /**
     * Get x
     *
     * @return x
     */
    public float getX() {
        return x;
    }

    /**
     * Set x
     *
     * @param x
     */
    public void setX(float x) {
        this.x = x;
    }

    /**
     * Get y
     * 
     * @return y
     */
    public float getY() {
        return y;
    }

    /**
     * Set y
     * 
     * @param y
     */
    public void setY(float y) {
        this.y = y;
    }

    /**
     * Get z
     * 
     * @return z
     */
    public float getZ() {
        return z;
    }

    /**
     * Set z
     * 
     * @param z
     */
    public void setZ(float z) {
        this.z = z;
    }

    /**
     * Get Product Sérial
     * 
     * @return ProductSerial
     */
    public String getProductSerial() {
        return productSerial;
    }

    /**
     * Set Product Sérial
     * 
     * @param productSerial
     */
    public void setProductSerial(String productSerial) {
        this.productSerial =productSerial;
    }    
    
    /**
     * Get AuthId
     * 
     * @return AuthId
     */
    public String getAuthId() {
        return authId;
    }

    /**
     * Set AuthId
     * 
     * @param authId
     */
    public void setAuthId(String authId) {
        this.authId = authId;
    }

    @Override
    public String toString() {
        // Prints the thing fields only, without the id or other STDObject fields.
        return "Thing [protocolThing=" + protocolThing + ", zoneId=" + zoneId + ", cmd=" + cmd + ", value=" + value
                + ", parentThingId=" + parentThingId + ", thingsIds=" + thingsIds + ", thumbnailUrl=" + thumbnailUrl
                + ", graphicId=" + graphicId + ", locationId=" + locationId + ", x=" + x + ", y=" + y + ", z=" + z
                + ", productSerial=" + productSerial + ", authId=" + authId + "]";
    }   

}
