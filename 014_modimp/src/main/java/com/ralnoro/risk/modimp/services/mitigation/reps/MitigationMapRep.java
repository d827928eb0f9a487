/*
 * Carries a mitigation map between the REST layer and the services: a name, an optional
 * description and a collection of entries that each pair a mitigation type with a method. The
 * static constants give the media type, the API version and the length limits that the validator
 * checks. getCompareId exposes the name as the comparison key.
 */
package com.ralnoro.risk.modimp.services.mitigation.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.rest.reps.ModelingSystemMipEntityBase;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Mitigation map entity
 */
@ApiModel(description = "A map that pairs mitigation types with mitigation methods")
public class MitigationMapRep extends ModelingSystemMipEntityBase
    implements ComparableRep
{

    public static final int API_VERSION = 1;

    /**
     * MEDIA_TYPE_JSON adds the "+json" suffix to this base type.
     */
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.mitigation.map"; //$NON-NLS-1$

    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE
            + "+json"; //$NON-NLS-1$

    /**
     * Maximum length of mitigation map name
     */
    public static final int NAME_MAX_LENGTH = 256;

    /**
     * Maximum length of mitigation map description
     */
    public static final int DESCRIPTION_MAX_LENGTH = 256;

    /**
     * Maximum length of mitigation type name
     */
    public static final int MITIGATION_TYPE_NAME_MAX_LENGTH = 32;

    /**
     * Starts at API_VERSION, so a newly built rep reports version 1 unless a setter or the JSON
     * input changes it.
     */
    @ApiModelProperty(value = "Media type version. Supported values in the set "
            + "{" + API_VERSION + "}.", readOnly = true)
    private Integer version = API_VERSION;

    @ApiModelProperty(value = "Model group map name",
            required = true)
    private String name;

    @ApiModelProperty(value = "Description")
    private String description;

    /**
     * May be null or empty when received. The validator rejects that case before it walks the
     * entries.
     */
    @ApiModelProperty(value = "Mitigation map entries")
    private Collection<MitigationMapItemRep> mapEntries;

	@Override
	public Integer getVersion() {
		return version;
	}
	
	public void setVersion(Integer version) {
		this.version = version;
	}
	
    @Override
    public String getName() {
        return name;
    }
	
    /**
     * The validator calls this to store the trimmed name back into the rep.
     */
    public void setName(String modelGroupName) {
        this.name = modelGroupName;
    }
	
    /**
     * @return Description
     */
    public String getDescription() {
		return description;
	}

    /**
     * Sets description
     */
    public void setDescription(String description) {
		this.description = description;
	}

    /**
     * @return Mitigation map entries
     */
    public Collection<MitigationMapItemRep> getMapEntries()
    {
        return mapEntries;
    }
	
    /**
     * Sets mitigation map entries
     */
    public void setMapEntries(
            Collection<MitigationMapItemRep> productTypeModelGroup)
    {
        this.mapEntries = productTypeModelGroup;
    }

	@Override
	@JsonIgnore
	public String getCompareId() {
		return name;
	}
	
    @Override
	public String toString() {
		// Leaves out the description and the version, and prints the entries through their own
		// toString.
		return "MitigationMapRep [id=" + getSk() + ", name=" + name + ", mapEntries=" + mapEntries + "]";
	}
    
}
