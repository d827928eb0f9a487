package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.Collection;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * User-defined logic template representation.
 */
@ApiModel(description = "Template for user-defined logic")
public class UdlTemplateRep extends SecuredMipEntityBase {
    /** Media type version */
    public static final int API_VERSION = 1;
    /**
     * Versioned vendor media type for this representation; the +json form below is the same type
     * declared with a JSON suffix.
     */
    public static final String MEDIA_TYPE = "application/vnd.sas.modimp.udl.template";
    public static final String MEDIA_TYPE_JSON = "application/vnd.sas.modimp.udl.template+json";

    /** Maximum text length */
    public static final int UDL_TEXT_LIMIT = 100 * 1024;

    /**
     * NAME_MAX_LENGTH, DESCRIPTION_MAX_LENGTH and UDL_TEXT_LIMIT are declared here and not checked
     * by this class. UDL_TEXT_LIMIT is 100 * 1024 = 102,400 characters, far below the 2,097,152
     * allowed by UdlRep.
     */
    public static final int NAME_MAX_LENGTH = 32;
    public static final int DESCRIPTION_MAX_LENGTH = 256;

    @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
    private Integer version = API_VERSION;

    @ApiModelProperty(value = "UDL template name", required = true)
    private String name;

    @ApiModelProperty(value = "UDL template label")
    private String label;

    @ApiModelProperty(value = "UDL text", required = true)
    private String code;

    /**
     * Defaults to evaluation when a request leaves the kind out; an explicit null replaces that
     * default.
     */
    @ApiModelProperty(value = "UDL template kind", required = true)
    private ModelGroupKind kind = ModelGroupKind.evaluation;

    /**
     * Read-only display text; it is not derived from kind anywhere in this class.
     */
    @ApiModelProperty(value = "UDL template kind name", readOnly = true)
    private String kindName;

    @ApiModelProperty(value = "Output variables")
    private Collection<OutputVariableRep> outputVariables;

    /**
     * Kept out of JSON, so clients neither see nor set it; it is filled only through the setter.
     */
    @JsonIgnore
    private Timestamp creationTimeStamp;

    /**
     * Returns media type version.
     */
    @Override
    public Integer getVersion() {
        // Overrides the base class getter so the version reported is this representation's own
        // field.
        return version;
    }

    /**
     * Sets media type version.
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Returns name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets label.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns text.
     */
    public String getCode() {
        return code;
    }

    /**
     * Sets text.
     */
    public void setCode(String text) {
        this.code = text;
    }

    /**
     * Returns model group kind.
     */
    public ModelGroupKind getKind() {
        return kind;
    }

    /**
     * Sets model group kind.
     */
    public void setKind(ModelGroupKind kind) {
        this.kind = kind;
    }

    /**
     * Returns model group kind name.
     */
    public String getKindName() {
        return kindName;
    }

    /**
     * Sets model group kind name.
     */
    public void setKindName(String kindName) {
        this.kindName = kindName;
    }

    /**
     * Returns output variables.
     */
    public Collection<OutputVariableRep> getOutputVariables() {
        return outputVariables;
    }

    /**
     * Sets output variables.
     */
    public void setOutputVariables(Collection<OutputVariableRep> outputVars) {
        this.outputVariables = outputVars;
    }

    /**
     * Returns the time stamp when this template was created
     */
    public Timestamp getCreationTimeStamp() {
        return creationTimeStamp;
    }

    /**
     * Sets the time stamp when this template was created
     */
    public void setCreationTimeStamp(Timestamp createdTime) {
        this.creationTimeStamp = createdTime;
    }
}
