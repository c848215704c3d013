package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * Table to describe Sites Entities
 */
public final class Site extends STDObject {
    private String organisationId;
    private String thumbnailUrl;
    private String graphicsId;
    private List<String> zonesIds;
    private String locationId;

    /** Default Constructor */
    public Site() {

    }

    /**
     * Constructor with all fields
     * @param siteId
     * @param organisationId
     * @param thumbnailUrl
     * @param graphicsId
     * @param zonesIds
     * @param locationId
     */
    public Site(String siteId, boolean isActive, Timestamp creationDate, String createdByID,
            Timestamp modifiedDate, String modifiedByID, String ownerID, String ownerName, String desc,
            HashMap<String, String> tags, String externalID, String reference, String label,
            String organisationId, String thumbnailUrl, String graphicsId, List<String> zonesIds,
            String locationId) {

        // The id and common fields go to STDObject; the site fields follow.
        super(siteId, isActive, creationDate, createdByID, modifiedDate, modifiedByID, ownerID, ownerName,
                desc, tags, externalID, reference, label);

        this.organisationId = organisationId;
        this.thumbnailUrl = thumbnailUrl;
        this.graphicsId = graphicsId;
        // The zone list is kept by reference and may be null.
        this.zonesIds = zonesIds;
        this.locationId = locationId;
    }

    /**
     * Get organisation Id
     * @return Organisation Id
     */
    public final String getOrganisationId() {
        // Any string is accepted, and nothing checks it against an existing Organisation.
        return organisationId;
    }

    /**
     * Set Organisation Id
     * @param organisationId
     */
    public final void setOrganisationId(String organisationId) {
        this.organisationId = organisationId;
    }

    /**
     * Get Thumbnail Url
     * @return ThumbnailUrl
     */
    public final String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Set Thumbnail Url
     * @param thumbnailUrl
     */
    public final void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Get GraphicsId
     * @return GraphicsId
     */
    public final String getGraphicsId() {
        return graphicsId;
    }

    /**
     * Set GraphicsId
     * @param graphicsId
     */
    public final void setGraphicsId(String graphicsId) {
        this.graphicsId = graphicsId;
    }

    /**
     * Get ZonesIds
     * @return ZonesIds
     */
    public final List<String> getZonesIds() {
        // Returns the live list or null; edits through it change this site.
        return zonesIds;
    }

    /**
     * Set ZonesIds
     * @param zonesIds
     */
    public final void setZonesIds(List<String> zonesIds) {
        this.zonesIds = zonesIds;
    }

    /**
     * Get LocationId
     * @return LocationId
     */
    public final String getLocationId() {
        return locationId;
    }

    /**
     * Set LocationId
     * @param locationId
     */
    public final void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    @Override
    public final String toString() {
        // Only the site fields are printed, not the id or other STDObject fields.
        return "Site [organisationId=" + organisationId + ", thumbnailUrl=" + thumbnailUrl + ", graphicsId="
                + graphicsId + ", zonesIds=" + zonesIds + ", locationId=" + locationId + "]";
    }
}
