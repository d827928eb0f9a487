/*
 * Holds one dimension record as a mutable value object that Jackson builds from JSON through the
 * annotated constructor and that callers then read or change through plain getters and setters.
 * Equality is value-based: equals and hashCode both fold in the base representation's state first
 * and then the same eleven fields, so two instances match only when all of them agree. toString
 * prints those fields followed by the base class's own text.
 */
package com.ralnoro.solutions.odcs.representations;

import com.google.common.base.Objects;
import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import java.util.Locale;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so a payload with extra
 * fields still maps onto this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CPSDimension extends CPSBaseRepresentation {
    public static final int MEDIA_TYPE_VERSION = 1;
    public static final String MEDIA_TYPE_BASE_VALUE = "application/vnd.sas.planning.dimension";
    /**
     * Built by appending the +json structured-syntax suffix to the base value, so editing the base
     * value changes both constants together.
     */
    public static final String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE_BASE_VALUE + "+json";
    private String dimensionId;
    private String dimensionTypeId;
    private int revision;
    private int nlsRevision;
    private String code;
    private String name;
    private String description;
    private Locale locale;
    private String defaultHierarchyId;
    private boolean editableFlag;
    private boolean hiddenFlag;
    
    /**
     * Jackson matches each parameter to a JSON property by name; a property absent from the
     * payload arrives as null for the String and Locale parameters and as 0 or false for the
     * primitives. The version value goes into a field declared in the base class rather than here.
     */
    @JsonCreator
    public CPSDimension(@JsonProperty("dimensionId") String dimensionId,
            @JsonProperty("dimensionTypeId") String dimensionTypeId,
            @JsonProperty("revision") int revision, @JsonProperty("nlsRevision") int nlsRevision,
            @JsonProperty("code") String code, @JsonProperty("name") String name,
            @JsonProperty("description") String description, @JsonProperty("locale") Locale locale,
            @JsonProperty("defaultHierarchyId") String defaultHierarchyId,
            @JsonProperty("editableFlag") boolean editableFlag, 
            @JsonProperty("hiddenFlag") boolean hiddenFlag, @JsonProperty("version") int version) {
        this.dimensionId = dimensionId;
        this.dimensionTypeId = dimensionTypeId;
        this.revision = revision;
        this.nlsRevision = nlsRevision;
        this.code = code;
        this.name = name;
        this.description = description;
        this.locale = locale;
        this.defaultHierarchyId = defaultHierarchyId;
        this.editableFlag = editableFlag;
        this.hiddenFlag = hiddenFlag;
        this.version = version;
    }


    public String getDimensionId() {
        return dimensionId;
    }


    /**
     * Every setter changes a field that equals and hashCode read, so mutating an instance already
     * stored in a HashSet or used as a HashMap key leaves it filed under its old hash.
     */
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


    public String getDefaultHierarchyId() {
        return defaultHierarchyId;
    }


    public void setDefaultHierarchyId(String id) {
        this.defaultHierarchyId = id;
    }


    public boolean isEditableFlag() {
        return editableFlag;
    }


    public void setEditableFlag(boolean flag) {
        this.editableFlag = flag;
    }


    public boolean isHiddenFlag() {
        return hiddenFlag;
    }


    public void setHiddenFlag(boolean flag) {
        this.hiddenFlag = flag;
    }


    @Override
    public int hashCode() {
        // Starts at 17 and, field by field, multiplies the running result by 37 before adding that
        // field's share, so reordering the lines changes every hash; int overflow simply wraps.
        final int prime = 37;
        int result = 17;
        // The base hash is mixed in because equals also requires super.equals to hold, which keeps
        // the two methods consistent.
        result = prime * result + super.hashCode();
        result = prime * result + Objects.hashCode(dimensionId);
        result = prime * result + Objects.hashCode(dimensionTypeId);
        // Guava's Objects.hashCode wraps its one argument in a varargs array, so each field adds
        // 31 plus its own hash: revision 5 adds 36, a null id adds 31, and a true flag adds 31 +
        // 1231 = 1262.
        result = prime * result + Objects.hashCode(revision);
        result = prime * result + Objects.hashCode(nlsRevision);
        result = prime * result + Objects.hashCode(code);
        result = prime * result + Objects.hashCode(name);
        result = prime * result + Objects.hashCode(description);
        result = prime * result + Objects.hashCode(locale);
        result = prime * result + Objects.hashCode(defaultHierarchyId);
        result = prime * result + Objects.hashCode(editableFlag);
        result = prime * result + Objects.hashCode(hiddenFlag);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj)
            return false;
        if (this == obj)
            return true;
        // Comparing exact classes instead of using instanceof means a dimension never equals
        // another representation type, even when the base state matches.
        if (obj.getClass() != this.getClass())
            return false;
        if (!super.equals(obj))
            return false;
        CPSDimension other = (CPSDimension) obj;
        // Reference fields use the null-tolerant Objects.equal, so two null descriptions count as
        // equal, while primitives use ==; keep this list in step with hashCode whenever a field is
        // added.
        return Objects.equal(dimensionId, other.dimensionId)
                && Objects.equal(dimensionTypeId, other.dimensionTypeId)
                && revision == other.revision
                && nlsRevision == other.nlsRevision && Objects.equal(code, other.code)
                && Objects.equal(name, other.name)
                && Objects.equal(description, other.description)
                && Objects.equal(locale, other.locale)
                && Objects.equal(defaultHierarchyId, other.defaultHierarchyId)
                && editableFlag == other.editableFlag
                && hiddenFlag == other.hiddenFlag;
    }

    @Override
    public String toString() {

        // 150 is only a starting capacity; the builder grows when the field text is longer.
        StringBuilder sb = new StringBuilder(150);
        sb.append("Dimension [dimensionId=");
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
        sb.append(", defaultHierarchyId=");
        sb.append(this.defaultHierarchyId);
        sb.append(", editableFlag=");
        sb.append(this.editableFlag);
        sb.append(", hiddenFlag=");
        sb.append(this.hiddenFlag);

        // The base class's text follows the hiddenFlag value with no separator added here and sits
        // inside the closing bracket.
        sb.append(super.toString());
        sb.append("]");

        return sb.toString();
    }

}
