/*
 * Holds one person record as a mutable bean layered on the shared STDObject fields, grouping
 * identity links, contact lists, location references, and name and birth details. The full
 * constructor forwards the thirteen common values to the superclass and then stores all
 * twenty-five own fields, while the no-argument constructor leaves them null for setters to fill.
 * Every accessor reads or replaces a single field with no checks, and toString reports only the
 * fields declared in this class.
 */
package org.quateria.dbmodel;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * Table to describe persons.
 *
 */
public final class Person extends STDObject {
    /**
     * Identifier lists such as this one hold plain strings; this class never checks them against
     * other records and keeps duplicates as given.
     */
    private List<String> authIds;
    private String thingId;
    private String nameId;
    private List<String> groupIds;
    /**
     * Stored as free text, so any comparison of levels happens outside this class and no range is
     * enforced here.
     */
    private String authLevel;
    private List<String> address;
    private List<String> children;
    private List<String> pets;
    private List<String> emails;
    /**
     * Free text; no fixed set of values is checked here.
     */
    private String gender;
    private List<String> languages;
    private List<String> phones;
    private String profilUrl;
    /**
     * Free text with no fixed set of allowed values checked here.
     */
    private String visibility;
    private String locationId;
    private String zoneId;
    private String familyName;
    private String firstName;
    private String givenName;
    private String honoricPrefix;
    private String honoricSuffix;
    private String middleNames;
    /**
     * Uses java.sql.Date, a date-only type, unlike the Timestamp audit values passed to the
     * superclass.
     */
    private Date birthday;
    private String placeOfBirth;
    private String birthCountry;

    /** Default Constructor */
    public Person() {

    }

    /**
     * Constructor with all fields
     */
    public Person(String personId, boolean isActive, Timestamp creationDate, String createdByID,
        Timestamp modifiedDate, String modifiedByID, String ownerID, String ownerName, String desc,
        HashMap<String, String> tags, String externalID, String reference, String label,
            List<String> authIds, String thingId, String nameId, List<String> groupIds,
            String authLevel, List<String> address,
            List<String> children, List<String> pets, List<String> emails,
            String gender, List<String> languages, List<String> phones, String profilUrl,
            String visibility, String locationId, String zoneId,
            String familyName, String firstName, String givenName, String honoricPrefix,
             String honoricSuffix, String midleNames,Date birthday, String placeOfBirth, String birthCountry) {

        // Must run first as Java requires; the thirteen leading parameters go to STDObject
        // positionally in this order.
        super(personId, isActive, creationDate, createdByID, modifiedDate, modifiedByID, ownerID, ownerName,
        desc, tags, externalID, reference, label);

        // Own fields are assigned in declaration order, and the constructor takes them in that
        // same order. Because many neighbouring parameters are Strings, swapping arguments such as
        // familyName and firstName still compiles and silently puts each value in the wrong field.
        this.authIds = authIds;
        this.thingId = thingId;
        this.nameId = nameId;
        this.groupIds = groupIds;
        this.authLevel = authLevel;
        // Lists here and below are kept by reference, not copied, so the caller's later edits to a
        // passed list show through this object.
        this.address = address;
        this.children = children;
        this.pets = pets;
        this.emails = emails;
        this.gender = gender;
        this.languages = languages;
        this.phones = phones;
        this.profilUrl = profilUrl;
        this.visibility = visibility;
        this.locationId = locationId;
        this.zoneId = zoneId;

        this.familyName = familyName;

        this.firstName = firstName;

        this.givenName = givenName;

        this.honoricPrefix = honoricPrefix;

        this.honoricSuffix = honoricSuffix;

        // The constructor parameter is spelled midleNames; it fills the middleNames field that
        // getMiddleNames, setMiddleNames and toString use.
        this.middleNames =midleNames;

        // The Date reference is kept as passed; java.sql.Date is mutable, so changes the caller
        // makes afterwards also change this person's birthday.
        this.birthday = birthday;

        this.placeOfBirth = placeOfBirth;

        this.birthCountry = birthCountry;
    
    }

    /**
     *
     * @return AuthIds
     */
    public final List<String> getAuthIds() {
        // Returns the stored list itself, or null when never set; adding to it alters this
        // person's data directly.
        return authIds;
    }

    /**
     *
     * @param authIds
     */
    public final void setAuthIds(List<String> authIds) {
        // Replaces the whole list; null clears it.
        this.authIds = authIds;
    }

    /**
     *
     * @return ThingId
     */
    public final String getThingId() {
        return thingId;
    }

    /**
     *
     * @param thingId
     */
    public final void setThingId(String thingId) {
        this.thingId = thingId;
    }

    /**
     *
     * @return NameId
     */
    public final String getNameId() {
        return nameId;
    }

    /**
     * set Name ID
     * @param nameId
     */
    public final void setNameId(String nameId) {
        this.nameId = nameId;
    }

    /**
     * Get group Ids
     * @return GroupIds
     */
    public final List<String> getGroupIds() {
        return groupIds;
    }

    /**
     * Set group Ids
     * @param groupIds
     */
    public final void setGroupIds(List<String> groupIds) {
        this.groupIds = groupIds;
    }

    

    /**
     *
     * @return authlevel
     */
    public final String getAuthLevel() {
        // Returns the raw level text, possibly null.
        return authLevel;
    }

    /**
     * 
     * @param authLevel
     */
    public final void setAuthLevel(String authLevel) {
        this.authLevel = authLevel;
    }

    /**
     * 
     * @return address
     */
    public final List<String> getAddress() {
        return address;
    }

    /**
     *
     * @param address
     */
    public final void setAddress(List<String> address) {
        this.address = address;
    }

    /**
     *
     * @return children
     */
    public final List<String> getChildren() {
        return children;
    }

    /**
     *
     * @param children
     */
    public final void setChildren(List<String> children) {
        this.children = children;
    }

    /**
     *
     * @return pets
     */
    public final List<String> getPets() {
        return pets;
    }

    /**
     *
     * @param pets
     */
    public final void setPets(List<String> pets) {
        this.pets = pets;
    }

    /**
     *
     * @return emails
     */
    public final List<String> getEmails() {
        return emails;
    }

    /**
     *
     * @param emails
     */
    public final void setEmails(List<String> emails) {
        this.emails = emails;
    }

    /**
     *
     * @return gender
     */
    public final String getGender() {
        return gender;
    }

    /**
     *
     * @param gender
     */
    public final void setGender(String gender) {
        this.gender = gender;
    }

    /**
     *
     * @return languages
     */
    public final List<String> getLanguages() {
        return languages;
    }

    /**
     *
     * @param languages
     */
    public final void setLanguages(List<String> languages) {
        this.languages = languages;
    }

    /**
     *
     * @return phones
     */
    public final List<String> getPhones() {
        return phones;
    }

    /**
     *
     * @param phones
     */
    public final void setPhones(List<String> phones) {
        this.phones = phones;
    }

    /**
     *
     * @return profilUrl
     */
    public final String getProfilUrl() {
        // The URL is neither validated nor normalised; it comes back exactly as stored.
        return profilUrl;
    }

    /**
     *
     * @param profilUrl
     */
    public final void setProfilUrl(String profilUrl) {
        this.profilUrl = profilUrl;
    }

    /**
     *
     * @return visibility
     */
    public final String getVisibility() {
        return visibility;
    }

    /**
     *
     * @param visibility
     */
    public final void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    /**
     *
     * @return locationId
     */
    public final String getLocationId() {
        return locationId;
    }

    /**
     *
     * @param locationId
     */
    public final void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    /**
     *
     * @return zoneId
     */
    public final String getZoneId() {
        return zoneId;
    }

    /**
     *
     * @param zoneId
     */
    public final void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * Family, first and given names are stored separately, and no combined display name is built
     * here.
     */
    public final String getFamilyName() {
        return familyName;
    }

    public final void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public final String getFirstName() {
        return firstName;
    }

    public final void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public final String getGivenName() {
        return givenName;
    }

    public final void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public final String getHonoricPrefix() {
        return honoricPrefix;
    }

    public final void setHonoricPrefix(String honoricPrefix) {
        this.honoricPrefix = honoricPrefix;
    }

    public final String getHonoricSuffix() {
        return honoricSuffix;
    }

    public final void setHonoricSuffix(String honoricSuffix) {
        this.honoricSuffix = honoricSuffix;
    }

    /**
     * Reads the field set by the constructor's midleNames argument or by setMiddleNames.
     */
    public final String getMiddleNames() {
        return middleNames;
    }

    public final void setMiddleNames(String middleNames) {
        this.middleNames = middleNames;
    }

    /**
     * Returns the same Date object held here, so a caller that mutates it changes the stored
     * birthday.
     */
    public final Date getBirthday() {
        return birthday;
    }

    public final void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public final String getPlaceOfBirth() {
        return placeOfBirth;
    }

    public final void setPlaceOfBirth(String placeOfBirth) {
        this.placeOfBirth = placeOfBirth;
    }

    /**
     * Returns the country as free text, possibly null.
     */
    public final String getBirthCountry() {
        return birthCountry;
    }

    public final void setBirthCountry(String birthCountry) {
        this.birthCountry = birthCountry;
    }


    /**
     * Prints only the twenty-five fields declared here, not the inherited identifier or audit
     * values; null fields print as null, and list fields use the list's own string form.
     */
    @Override
    public final String toString() {
        return "Person [authIds=" + authIds + ", thingId=" + thingId + ", nameId=" + nameId + ", groupIds=" + groupIds
                + ", authLevel=" + authLevel + ", address=" + address + ", children=" + children + ", pets=" + pets
                + ", emails=" + emails + ", gender=" + gender + ", languages=" + languages + ", phones=" + phones
                + ", profilUrl=" + profilUrl + ", visibility=" + visibility + ", locationId=" + locationId + ", zoneId="
                + zoneId + ", familyName=" + familyName + ", firstName=" + firstName + ", givenName=" + givenName
                + ", honoricPrefix=" + honoricPrefix + ", honoricSuffix=" + honoricSuffix + ", middleNames="
                + middleNames + ", birthday=" + birthday + ", placeOfBirth=" + placeOfBirth + ", birthCountry="
                + birthCountry + "]";
    }

}
