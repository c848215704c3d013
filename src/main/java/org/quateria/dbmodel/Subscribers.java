package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * Table to describe subscribers: tables, zones, things and the associated filters.
 */
public final class Subscribers extends STDObject {
    private List<String> tablesId;
    private List<String> zonesId;
    private List<String> thingsId;
    private List<String> filters;

    /** Default Constructor */
    public Subscribers() {

    }

    /**
     * Constructor with all fields
     * @param subscribersId
     * @param tablesId
     * @param zonesId
     * @param thingsId
     * @param filters
     */
    public Subscribers(String subscribersId, boolean isActive, Timestamp creationDate, String createdByID,
            Timestamp modifiedDate, String modifiedByID, String ownerID, String ownerName, String desc,
            HashMap<String, String> tags, String externalID, String reference, String label,
            List<String> tablesId, List<String> zonesId, List<String> thingsId, List<String> filters) {

        // The id and common fields go to STDObject; the subscriber lists follow.
        super(subscribersId, isActive, creationDate, createdByID, modifiedDate, modifiedByID, ownerID, ownerName,
                desc, tags, externalID, reference, label);

        // All four lists are stored by reference, may be null and are not checked against each
        // other, so their sizes can differ.
        this.tablesId = tablesId;
        this.zonesId = zonesId;
        this.thingsId = thingsId;
        this.filters = filters;

    }

    /**
     * Get Tables Id
     * @return TablesId
     */
    public final List<String> getTablesId() {
        return tablesId;
    }

    /**
     * Set Tables Id
     * @param tablesId
     */
    public final void setTablesId(List<String> tablesId) {
        this.tablesId = tablesId;
    }

    /**
     * Get ZonesId
     * @return ZonesId
     */
    public final List<String> getZonesId() {
        return zonesId;
    }

    /**
     * Set ZonesId
     * @param zonesId
     */
    public final void setZonesId(List<String> zonesId) {
        this.zonesId = zonesId;
    }

    /**
     * Get ThingsId
     * @return ThingsId
     */
    public final List<String> getThingsId() {
        return thingsId;
    }

    /**
     * Set ThingsId
     * @param thingsId
     */
    public final void setThingsId(List<String> thingsId) {
        this.thingsId = thingsId;
    }

    /**
     * Get Filters
     * @return Filters
     */
    public final List<String> getFilters() {
        // Returns the live filter list or null; edits through it change this subscriber.
        return filters;
    }

    /**
     * Set Filters
     * @param filters
     */
    public final void setFilters(List<String> filters) {
        this.filters = filters;
    }

    @Override
    public final String toString() {
        // The id and common fields are left out of this string.
        return "Subscribers [tablesId=" + tablesId + ", zonesId=" + zonesId + ", thingsId=" + thingsId + ", filters="
                + filters + "]";
    }
}
