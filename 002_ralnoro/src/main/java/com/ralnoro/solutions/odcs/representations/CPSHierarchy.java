/*
 * Holds one hierarchy record, including the ids of the dimension, dimension type and default
 * member it refers to, as a mutable object that Jackson creates through the annotated constructor.
 * Callers read and change it through getters and setters. equals and hashCode each start from the
 * base representation and then cover the same eleven fields in the same order, so they stay
 * consistent. toString shows the fields and then the base class's text.
 */
package com.ralnoro.solutions.odcs.representations;

import com.google.common.base.Objects;
import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import java.util.Locale;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unrecognized JSON properties are ignored, so extra fields sent by a producer do not break
 * deserialization into this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CPSHierarchy extends CPSBaseRepresentation {
    public static final int MEDIA_TYPE_VERSION = 1;
    public static final String MEDIA_TYPE_BASE_VALUE = "application/vnd.sas.planning.hierarchy";
    /**
     * The JSON media type is the base value with +json appended, and stays tied to it.
     */
    public static final String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE_BASE_VALUE + "+json";
    private String hierarchyId;
    private String dimensionId;
    private String dimensionTypeId;
    private int revision;
    private int nlsRevision;
    private String code;
    private String name;
    private String description;
    private Locale locale;
    private boolean hiddenFlag;
    private String defaultMemberId;

    /**
     * Jackson binds every parameter to the same-named JSON property; absent properties yield null
     * for the id, text and Locale parameters and 0 or false for the primitives. version is written
     * to a field the base class declares.
     */
    @JsonCreator
    public CPSHierarchy(@JsonProperty("hierarchyId") String hierarchyId,
                        @JsonProperty("dimensionId") String dimensionId,
                        @JsonProperty("dimensionTypeId") String dimensionTypeId,
                        @JsonProperty("revision") int revision,
                        @JsonProperty("nlsRevision") int nlsRevision,
                        @JsonProperty("code") String code, @JsonProperty("name") String name,
                        @JsonProperty("description") String description,
                        @JsonProperty("locale") Locale locale,
                        @JsonProperty("hiddenFlag") boolean hiddenFlag,
                        @JsonProperty("defaultMemberId") String defaultMemberId,
                        @JsonProperty("version") int version) {
        this.hierarchyId = hierarchyId;
        this.dimensionId = dimensionId;
        this.dimensionTypeId = dimensionTypeId;
        this.revision = revision;
        this.nlsRevision = nlsRevision;
        this.code = code;
        this.name = name;
        this.description = description;
        this.locale = locale;
        this.hiddenFlag = hiddenFlag;
        this.defaultMemberId = defaultMemberId;
        this.version = version;
    }


    public String getHierarchyId() {
        return hierarchyId;
    }


    /**
     * Setters mutate fields that equals and hashCode depend on; changing one while the object sits
     * in a HashSet or HashMap key makes it unreachable by a fresh lookup.
     */
    public void setHierarchyId(String hierarchyId) {
        this.hierarchyId = hierarchyId;
    }


    public String getDimensionId() {
        return dimensionId;
    }


    public void setDimensionId(String dimensionId) {
        this.dimensionId = dimensionId;
    }


    public String getDimensionTypeId() {
        return dimensionTypeId;
    }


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


    public boolean isHiddenFlag() {
        return hiddenFlag;
    }


    public void setHiddenFlag(boolean flag) {
        this.hiddenFlag = flag;
    }


    public String getDefaultMemberId() {
        return defaultMemberId;
    }


    public void setDefaultMemberId(String mbrId) {
        this.defaultMemberId = mbrId;
    }


    @Override
    public int hashCode() {
        // Seeded with 17, each step multiplies by 37 and adds one field's share, so the result
        // depends on field order as well as values; int overflow wraps silently.
        final int prime = 37;
        int result = 17;
        // Mixing in super.hashCode matches the super.equals requirement in equals.
        result = prime * result + super.hashCode();
        result = prime * result + Objects.hashCode(hierarchyId);
        result = prime * result + Objects.hashCode(dimensionId);
        result = prime * result + Objects.hashCode(dimensionTypeId);
        // Guava's varargs Objects.hashCode returns 31 plus the boxed value's hash for a single
        // argument: revision 3 adds 34, a null code adds 31, and a false hiddenFlag adds 31 + 1237
        // = 1268.
        result = prime * result + Objects.hashCode(revision);
        result = prime * result + Objects.hashCode(nlsRevision);
        result = prime * result + Objects.hashCode(code);
        result = prime * result + Objects.hashCode(name);
        result = prime * result + Objects.hashCode(description);
        result = prime * result + Objects.hashCode(locale);
        result = prime * result + Objects.hashCode(hiddenFlag);
        result = prime * result + Objects.hashCode(defaultMemberId);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj)
            return false;
        if (this == obj)
            return true;
        // Requiring identical runtime classes keeps a hierarchy from equalling any other
        // representation that shares the same base state.
        if (obj.getClass() != this.getClass())
            return false;
        if (!super.equals(obj))
            return false;
        CPSHierarchy other = (CPSHierarchy) obj;
        // Objects.equal handles nulls on either side, so two hierarchies that both lack a
        // defaultMemberId still match; ints and the flag compare with ==. New fields belong here
        // and in hashCode.
        return Objects.equal(hierarchyId, other.hierarchyId)
                && Objects.equal(dimensionId, other.dimensionId)
                && Objects.equal(dimensionTypeId, other.dimensionTypeId)
                && revision == other.revision
                && nlsRevision == other.nlsRevision && Objects.equal(code, other.code)
                && Objects.equal(name, other.name)
                && Objects.equal(description, other.description)
                && Objects.equal(locale, other.locale) && hiddenFlag == other.hiddenFlag
                && Objects.equal(defaultMemberId, other.defaultMemberId);
    }

    @Override
    public String toString() {

        // 150 is only the initial buffer size; it expands as needed.
        StringBuilder sb = new StringBuilder(150);
        sb.append("Hierarchy [hierarchyId=");
        sb.append(this.hierarchyId);
        sb.append(", dimensionId=");
        sb.append(this.dimensionId);
        sb.append(", dimensionTypeId=");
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
        sb.append(", hiddenFlag=");
        sb.append(this.hiddenFlag);
        sb.append(", defaultMemberId=");
        sb.append(this.defaultMemberId);

        // The base class's text is joined directly after the defaultMemberId value without a
        // separator, then the bracket closes.
        sb.append(super.toString());
        sb.append("]");

        return sb.toString();
    }
}
