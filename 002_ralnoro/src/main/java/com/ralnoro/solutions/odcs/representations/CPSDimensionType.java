/*
 * Holds one dimension type record as a mutable value object, filled by Jackson through the
 * annotated constructor and afterwards read or changed through getters and setters. equals and
 * hashCode both check the base representation first and then the same ten fields, which keeps
 * equal instances hashing alike. toString lists those fields and then appends the base class's
 * text for logging.
 */
package com.ralnoro.solutions.odcs.representations;

import com.google.common.base.Objects;
import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import java.util.Locale;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * With ignoreUnknown set, properties this class does not declare are dropped during
 * deserialization rather than raising an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CPSDimensionType extends CPSBaseRepresentation {
    public static final int MEDIA_TYPE_VERSION = 1;
    public static final String MEDIA_TYPE_BASE_VALUE = "application/vnd.sas.planning.dimension.type";
    /**
     * Formed from the base value plus the +json suffix, so the two constants always differ only by
     * that suffix.
     */
    public static final String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE_BASE_VALUE + "+json";
    private String dimensionTypeId;
    private int revision;
    private int nlsRevision;
    private String code;
    private String name;
    private String description;
    private Locale locale;
    private int dimensionTypeRole;
    private boolean hiddenFlag;
    private String defaultDimensionId;

    /**
     * Each parameter binds to the JSON property of the same name; missing String and Locale
     * properties become null, missing int properties 0 and a missing hiddenFlag false. The version
     * argument is stored in a field declared in the base class.
     */
    @JsonCreator
    public CPSDimensionType(@JsonProperty("dimensionTypeId") String dimensionTypeId,
                            @JsonProperty("revision") int revision,
                            @JsonProperty("nlsRevision") int nlsRevision,
                            @JsonProperty("code") String code, @JsonProperty("name") String name,
                            @JsonProperty("description") String description,
                            @JsonProperty("locale") Locale locale,
                            @JsonProperty("dimensionTypeRole") int dimensionTypeRole,
                            @JsonProperty("hiddenFlag") boolean hiddenFlag,
                            @JsonProperty("defaultDimensionId") String defaultDimensionId,
                            @JsonProperty("version") int version) {
        this.dimensionTypeId = dimensionTypeId;
        this.revision = revision;
        this.nlsRevision = nlsRevision;
        this.code = code;
        this.name = name;
        this.description = description;
        this.locale = locale;
        this.dimensionTypeRole = dimensionTypeRole;
        this.hiddenFlag = hiddenFlag;
        this.defaultDimensionId = defaultDimensionId;
        this.version = version;
    }


    public String getDimensionTypeId() {
        return dimensionTypeId;
    }


    /**
     * These setters all change fields that feed equals and hashCode, so an instance must not be
     * mutated while it is a key in a hash-based collection.
     */
    public void setDimensionTypeId(String dimensionTypeId) {
        this.dimensionTypeId = dimensionTypeId;
    }


    public int getRevision() {
        return revision;
    }


    public void setRevision(int revision) {
        this.revision = revision;
    }


    public int getNlsRevision() {
        return nlsRevision;
    }


    public void setNlsRevision(int nlsRevision) {
        this.nlsRevision = nlsRevision;
    }


    public String getCode() {
        return code;
    }


    public void setCode(String code) {
        this.code = code;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getDescription() {
        return description;
    }


    public void setDescription(String desc) {
        this.description = desc;
    }


    public Locale getLocale() {
        return locale;
    }


    public void setLocale(Locale locale) {
        this.locale = locale;
    }


    public int getDimensionTypeRole() {
        return dimensionTypeRole;
    }


    public void setDimensionTypeRole(int role) {
        this.dimensionTypeRole = role;
    }


    public boolean isHiddenFlag() {
        return hiddenFlag;
    }


    public void setHiddenFlag(boolean flag) {
        this.hiddenFlag = flag;
    }


    public String getDefaultDimensionId() {
        return defaultDimensionId;
    }


    public void setDefaultDimensionId(String id) {
        this.defaultDimensionId = id;
    }


    @Override
    public int hashCode() {
        // Seed 17 and multiplier 37: each line multiplies the running total by 37 and adds one
        // field's share, so the order of lines is part of the hash.
        final int prime = 37;
        int result = 17;
        // Folding in the base hash mirrors the super.equals check, keeping equal objects on equal
        // hashes.
        result = prime * result + super.hashCode();
        result = prime * result + Objects.hashCode(dimensionTypeId);
        result = prime * result + Objects.hashCode(revision);
        result = prime * result + Objects.hashCode(nlsRevision);
        result = prime * result + Objects.hashCode(code);
        result = prime * result + Objects.hashCode(name);
        result = prime * result + Objects.hashCode(description);
        result = prime * result + Objects.hashCode(locale);
        // Objects.hashCode boxes the int and wraps it in a one-element array, giving 31 plus its
        // value: a role of 2 adds 33, and a null defaultDimensionId would add 31.
        result = prime * result + Objects.hashCode(dimensionTypeRole);
        result = prime * result + Objects.hashCode(hiddenFlag);
        result = prime * result + Objects.hashCode(defaultDimensionId);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj)
            return false;
        if (this == obj)
            return true;
        // Exact class comparison means instances of another representation class never compare
        // equal to this one.
        if (obj.getClass() != this.getClass())
            return false;
        if (!super.equals(obj))
            return false;
        CPSDimensionType other = (CPSDimensionType) obj;
        // Object fields go through Objects.equal, which treats two nulls as equal, while ints and
        // the boolean use ==; any field added to the class has to be added here and in hashCode
        // together.
        return Objects.equal(dimensionTypeId, other.dimensionTypeId)
                && revision == other.revision
                && nlsRevision == other.nlsRevision && Objects.equal(code, other.code)
                && Objects.equal(name, other.name)
                && Objects.equal(description, other.description)
                && Objects.equal(locale, other.locale)
                && dimensionTypeRole == other.dimensionTypeRole
                && hiddenFlag == other.hiddenFlag
                && Objects.equal(defaultDimensionId, other.defaultDimensionId);
    }

    @Override
    public String toString() {

        // The capacity of 150 is a starting size only; longer content makes the builder grow.
        StringBuilder sb = new StringBuilder(150);
        sb.append("DimensionType [dimensionTypeId=");
        sb.append(this.dimensionTypeId);
        sb.append(", revision=");
        sb.append(this.revision);
        sb.append(", nlsRevision=");
        sb.append(this.nlsRevision);
        sb.append(", code=");
        sb.append(this.code);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", description=");
        sb.append(this.description);
        sb.append(", locale=");
        sb.append(this.locale);
        sb.append(", dimensionTypeRole=");
        sb.append(this.dimensionTypeRole);
        sb.append(", hiddenFlag=");
        sb.append(this.hiddenFlag);
        sb.append(", defaultDimensionId=");
        sb.append(this.defaultDimensionId);

        // The base class's text comes right after the defaultDimensionId value, with no comma
        // added here, and before the closing bracket.
        sb.append(super.toString());
        sb.append("]");

        return sb.toString();
    }
}
