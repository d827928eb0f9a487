/*
 * Bean describing the mitigation dataset a run uses: a media-type version plus a list of
 * mitigation type names, with the other dataset fields inherited from BaseDataRep.
 */
package com.ralnoro.risk.modimp.services.directory.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * MitigationDataRep class is a java bean that used as a part of run parameters and represents Mitigation dataset.
 */
@ApiModel(description = "Mitigation dataset that is used by the run")
public class MitigationDataRep extends BaseDataRep {

    public static final int API_VERSION = 1;
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.mitigation.data";
    public static final String MEDIA_TYPE_JSON = "application/vnd.sas.risk.modimp.mitigation.data+json";

    /**
     * Starts at API_VERSION, so a new instance reports version 1 until the setter or a
     * deserializer replaces it.
     */
    @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
    private Integer version = API_VERSION;

    @ApiModelProperty("Mitigation types")
    private List<String> types;

    @Override
    public Integer getVersion() {
        return version;
    }

    @Override
    public void setVersion(Integer version) {
        this.version =  version;
    }

    public List<String> getTypes() {
        return types;
    }

    /**
     * Stores the caller's list reference as given; null leaves the types unset.
     */
    public void setTypes(List<String> types) {
        this.types = types;
    }
}
