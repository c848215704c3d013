/*
 * Extends STDObject with a zone's place in a hierarchy (parent, group, status and category ids),
 * three string lists, a code, float width, height and depth, and a double volume. The full
 * constructor passes its first thirteen arguments to STDObject's constructor in the same order and
 * then stores the fourteen zone fields. The empty constructor leaves all of them at their
 * defaults.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * A zone: the shared fields, then its place in a hierarchy and its dimensions.
 */
public class Zone extends STDObject {
    protected String parentId;
    protected String groupId;
    protected String statusId;
    protected String categoryId;
    protected List<String> zoneTags;
    protected List<String> attachments;
    protected List<String> links;
    protected String zoneCode;
    protected float width;
    protected float height;
    protected float depth;
    /**
     * Stored as given: nothing computes it from width, height and depth, so a caller sets all
     * four.
     */
    protected double volume;
    /**
     * zoneActive and zoneLabel are kept apart from the inherited active and label, and the
     * constructor sets each of the four from its own argument.
     */
    protected boolean zoneActive;
    protected String zoneLabel;

    /** Default Constructor */
    public Zone() {

    }

    public Zone(String id, boolean active, Timestamp creationDate, String createdBy,
            Timestamp modificationDate, String modifiedBy, String ownerId, String ownerName,
            String description, HashMap<String, String> tags, String externalId, String reference,
            String label, String parentId, String groupId, String statusId, String categoryId,
            List<String> zoneTags, List<String> attachments, List<String> links, String zoneCode,
            float width, float height, float depth, double volume, boolean zoneActive,
            String zoneLabel) {
        super(id, active, creationDate, createdBy, modificationDate, modifiedBy, ownerId, ownerName,
                description, tags, externalId, reference, label);
        this.parentId = parentId;
        this.groupId = groupId;
        this.statusId = statusId;
        this.categoryId = categoryId;
        this.zoneTags = zoneTags;
        this.attachments = attachments;
        this.links = links;
        this.zoneCode = zoneCode;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.volume = volume;
        this.zoneActive = zoneActive;
        this.zoneLabel = zoneLabel;
    }
}
