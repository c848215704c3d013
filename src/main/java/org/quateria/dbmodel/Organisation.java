/*
 * Holds one organisation record as a mutable bean on top of the shared STDObject fields. The full
 * constructor hands the thirteen common values to the superclass and stores the remaining ten
 * directly, while the no-argument constructor leaves every own field null for later setter calls.
 * Each getter and setter reads or replaces one field with no validation or copying, and toString
 * reports only the fields declared here.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * Table to describe organisations.
 *
 */
public final class Organisation extends STDObject {
    private String thumbnailUrl;
    /**
     * Identifier lists hold plain strings; nothing in this class checks them against other
     * records, and duplicates are kept as given.
     */
    private List<String> siteIds;
    private List<String> personIds;
    /**
     * Kept as free text rather than a Timestamp, so its format is whatever the caller supplies and
     * no parsing or date ordering happens here.
     */
    private String endDate;
    private String locationId;
    private List<String> organisationAddress;
    private List<String> organisationEmails;
    private List<String> organisation_Phones;
    private List<String> organisationWebUrl;
    private List<String> organisationLanguages;

    /** Default Constructor */
    public Organisation() {

    }

    /**
     * Constructor with all fields
     * @param orgId
     * @param thumbnailUrl
     * @param siteIds
     * @param personIds
     * @param endDate
     * @param locationId
     * @param organisationAddress
     * @param organisationEmails
     * @param organisation_Phones
     * @param organisationWebUrl
     * @param organisationLanguages
     */
    public Organisation(String orgId, boolean isActive, Timestamp creationDate, String createdByID,
        Timestamp modifiedDate, String modifiedByID, String ownerID, String ownerName, String desc,
        HashMap<String, String> tags, String externalID, String reference, String label,
            String thumbnailUrl, List<String> siteIds, List<String> personIds,
            String endDate, String locationId, List<String> organisationAddress, List<String> organisationEmails,
            List<String> organisation_Phones, List<String> organisationWebUrl, List<String> organisationLanguages) {

        // Runs before any own field is set, as Java requires; the thirteen leading parameters are
        // forwarded positionally in exactly this order.
        super(orgId, isActive, creationDate, createdByID, modifiedDate, modifiedByID, ownerID, ownerName,
        desc, tags, externalID, reference, label);


        this.thumbnailUrl = thumbnailUrl;
        // Lists are stored by reference, so later changes the caller makes to a passed list show
        // through this object, and a null argument leaves the field null.
        this.siteIds = siteIds;
        this.personIds = personIds;
        this.endDate = endDate;
        this.locationId = locationId;
        this.organisationAddress = organisationAddress;
        this.organisationEmails = organisationEmails;
        this.organisation_Phones = organisation_Phones;
        this.organisationWebUrl = organisationWebUrl;
        this.organisationLanguages = organisationLanguages;
    }

    /**
     * Get Thumbnail Url
     * @return thumbnailUrl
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
     * Get Sites Ids
     * @return siteIds
     */
    public final List<String> getSiteIds() {
        // Returns the stored list itself, or null when never set; callers that add to it change
        // this organisation's data directly.
        return siteIds;
    }

    /**
     * Set Sites Ids
     * @param siteIds
     */
    public final void setSiteIds(List<String> siteIds) {
        // Replaces the whole list reference; passing null clears it.
        this.siteIds = siteIds;
    }

    /**
     * Get Person Ids
     * @return PersonIds
     */
    public final List<String> getPersonIds() {
        return personIds;
    }

    /**
     * Set Person Ids
     * @param personIds
     */
    public final void setPersonIds(List<String> personIds) {
        this.personIds = personIds;
    }


    /**
     * Get end date
     * @return end date
     */
    public final String getEndDate() {
        // Returns the raw string exactly as set, possibly null.
        return endDate;
    }

    /**
     * Set end date
     * @param endDate
     */
    public final void setEndDate(String endDate) {
        this.endDate = endDate;
    }


    /**
     * get location Id
     * @return locationId
     */
    public final String getLocationId() {
        return locationId;
    }

    /**
     * Set location Id
     * @param locationId
     */
    public final void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public final List<String> getOrganisationAddress() {
        return organisationAddress;
    }

    public final void setOrganisationAddress(List<String> organisationAddress) {
        this.organisationAddress = organisationAddress;
    }

    public final List<String> getOrganisationEmails() {
        return organisationEmails;
    }

    public final void setOrganisationEmails(List<String> organisationEmails) {
        this.organisationEmails = organisationEmails;
    }

    public final List<String> getOrganisation_Phones() {
        return organisation_Phones;
    }

    /**
     * The parameter name drops the underscore, but it still writes organisation_Phones, the field
     * that the getter and toString read.
     */
    public final void setOrganisation_Phones(List<String> organisationPhones) {
        this.organisation_Phones = organisationPhones;
    }

    public final List<String> getOrganisationWebUrl() {
        return organisationWebUrl;
    }

    public final void setOrganisationWebUrl(List<String> organisationWebUrl) {
        this.organisationWebUrl = organisationWebUrl;
    }

    public final List<String> getOrganisationLanguages() {
        return organisationLanguages;
    }

    public final void setOrganisationLanguages(List<String> organisationLanguages) {
        this.organisationLanguages = organisationLanguages;
    }

    

   /**
    * Prints only this class's ten fields, not the inherited identifier or audit values; null lists
    * appear as the text null and others use the list's own string form.
    */
   @Override
    public final String toString() {
        return "Organisation [thumbnailUrl=" + thumbnailUrl + ", siteIds=" + siteIds + ", personIds=" + personIds
                + ", endDate=" + endDate + ", locationId=" + locationId + ", organisationAddress="
                + organisationAddress + ", organisationEmails=" + organisationEmails + ", organisation_Phones="
                + organisation_Phones + ", organisationWebUrl=" + organisationWebUrl + ", organisationLanguages="
                + organisationLanguages + "]";
    }

}
