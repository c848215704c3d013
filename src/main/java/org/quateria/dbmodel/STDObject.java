/*
 * Holds the thirteen fields shared by the model beans, among them Zone, which extends it: id,
 * active flag, creation and modification stamps with their users, owner, description, a string tag
 * map and three text identifiers. The empty constructor leaves every field at its default, and the
 * full constructor sets all thirteen at once. There are no accessors, so subclasses and
 * same-package code use the protected fields directly.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;

/**
 * The fields every bean shares.
 */
public class STDObject {
    protected String id;
    protected boolean active;
    protected Timestamp creationDate;
    protected String createdBy;
    protected Timestamp modificationDate;
    protected String modifiedBy;
    protected String ownerId;
    protected String ownerName;
    protected String description;
    protected HashMap<String, String> tags;
    protected String externalId;
    protected String reference;
    protected String label;

    /** Default Constructor */
    public STDObject() {

    }

    public STDObject(String id, boolean active, Timestamp creationDate, String createdBy,
            Timestamp modificationDate, String modifiedBy, String ownerId, String ownerName,
            String description, HashMap<String, String> tags, String externalId, String reference,
            String label) {
        this.id = id;
        this.active = active;
        this.creationDate = creationDate;
        this.createdBy = createdBy;
        this.modificationDate = modificationDate;
        this.modifiedBy = modifiedBy;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.description = description;
        // The caller's map is stored by reference, so later changes to it show through this
        // object.
        this.tags = tags;
        this.externalId = externalId;
        this.reference = reference;
        this.label = label;
    }
}
