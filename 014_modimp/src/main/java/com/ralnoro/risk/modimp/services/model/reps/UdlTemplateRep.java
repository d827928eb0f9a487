/*
 * Carries a user-defined logic template between the REST layer and the service: its name, label,
 * code text, kind, output variables, and the version and media-type constants clients negotiate
 * with. New instances start at version 1 and kind evaluation. The creation timestamp is kept out
 * of JSON and is copied into the base entity's updated time whenever it is set.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.Collection;

import org.codehaus.jackson.annotate.JsonIgnore;

@ApiModel(description = "Template for user-defined logic") //$NON-NLS-1$
public class UdlTemplateRep extends SecuredMipEntityBase
{
    public static final int API_VERSION = 1;
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.udl.template"; //$NON-NLS-1$
    /**
     * The JSON variant is the base media type with a +json suffix, giving
     * application/vnd.sas.risk.modimp.udl.template+json.
     */
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json"; //$NON-NLS-1$

    /**
     * Caps of 102400 for the text, 32 for the name and 256 for the description; nothing in this
     * class checks them, so any validation must apply them itself.
     */
    public static final int UDL_TEXT_LIMIT = 100 * 1024;
    public static final int NAME_MAX_LENGTH = 32;
    public static final int DESCRIPTION_MAX_LENGTH = 256;

    /**
     * Defaults to API_VERSION, so a body that omits the version still reads as 1 after
     * deserialization.
     */
    @ApiModelProperty(value = "Media type version. Supported values in the set {" + API_VERSION + "}.", readOnly = true) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    private Integer version = API_VERSION;

    @ApiModelProperty(value = "UDL template name", required = true) //$NON-NLS-1$
    private String name;

    @ApiModelProperty(value = "UDL template label") //$NON-NLS-1$
    private String label;

    @ApiModelProperty(value = "UDL text", required = true) //$NON-NLS-1$
    private String code;

    /**
     * Defaults to evaluation when a request leaves the kind out.
     */
    @ApiModelProperty(value = "UDL template kind", required = true) //$NON-NLS-1$
    private ModelGroupKind kind = ModelGroupKind.evaluation;

    /**
     * Nothing here derives this from kind, so code that builds responses must set both.
     */
    @ApiModelProperty(value = "UDL template kind name", readOnly = true) //$NON-NLS-1$
    private String kindName;

    @ApiModelProperty(value = "Output variables") //$NON-NLS-1$
    private Collection<OutputVariableRep> outputVariables;

    /**
     * Set it only through setCreationTimeStamp so that the base entity's updated time follows it.
     */
    @JsonIgnore
    private Timestamp creationTimeStamp;

    @Override
    public Integer getVersion()
    {
        return version;
    }

    public void setVersion(final Integer version)
    {
        this.version = version;
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(final String label)
    {
        this.label = label;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(final String text)
    {
        this.code = text;
    }

    public ModelGroupKind getKind()
    {
        return kind;
    }

    public void setKind(ModelGroupKind kind)
    {
        this.kind = kind;
    }

    public String getKindName()
    {
        return kindName;
    }

    public void setKindName(String kindName)
    {
        this.kindName = kindName;
    }

    public Collection<OutputVariableRep> getOutputVariables()
    {
        return outputVariables;
    }

    /**
     * Keeps the caller's collection itself, so later changes to that collection show through
     * getOutputVariables.
     */
    public void setOutputVariables(final Collection<OutputVariableRep> outputVars)
    {
        this.outputVariables = outputVars;
    }

    public Timestamp getCreationTimeStamp()
    {
        return creationTimeStamp;
    }

    /** A template is replaced, never changed: its creation is also its last change (its ETag). */
    public void setCreationTimeStamp(final Timestamp createdTime)
    {
        this.creationTimeStamp = createdTime;
        setUpdatedTime(createdTime);
    }
}
