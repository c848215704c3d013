package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;

/***
 * This table holds access permissions, keyed by right (SUB or PUBSUB).
 *
 */
public class Permissions extends STDObject {

    /** Subscribe-only right */
    public static final int SUB = 0x00;
    /** Publish and subscribe right */
    public static final int PUBSUB = 0x01;


    /**
     * Keys are meant to be the SUB or PUBSUB constants, but any Integer key is accepted. A HashMap
     * allows only one value per key, so each right holds at most one string.
     */
    private HashMap<Integer, String> permissions;

    public Permissions() {

    }

    /**
     * Constructor with all fields
     * 
     * @param permId
     * @param permissions
     */
    public Permissions(String permId, boolean isActive, Timestamp creationDate, String createdByID,
    Timestamp modifiedDate, String modifiedByID, String ownerID, String ownerName, String desc,
    HashMap<String, String> tags, String externalID, String reference, String label,
    HashMap<Integer, String> permissions) {

        super(permId, isActive, creationDate, createdByID, modifiedDate, modifiedByID, ownerID, ownerName,
        desc, tags, externalID, reference, label);


        // The map is stored by reference, not copied, and may be null.
        this.permissions = permissions;
    }

    /**
     * Get permissions
     * @return permissions
     */
    public HashMap<Integer, String> getPermissions() {
        // Returns the live map or null; entries put into it change this object.
        return permissions;
    }

    /**
     * Set permissions
     * @param permissions
     */
    public void setPermissions(HashMap<Integer, String> permissions) {
        this.permissions = permissions;
    }

    @Override
    public String toString() {
        // Only the permission map is printed, not the STDObject fields.
        return "Permissions [permissions=" + permissions + "]";
    }

    
}
