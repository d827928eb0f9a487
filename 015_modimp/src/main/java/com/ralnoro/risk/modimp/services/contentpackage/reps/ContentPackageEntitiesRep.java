/*
 * Holds the model groups belonging to a content package for the JSON and Swagger model. The list
 * stays null until it is set or until the first addModelGroup call creates it.
 */
package com.ralnoro.risk.modimp.services.contentpackage.reps;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The content package entities.
 * 
 */
@ApiModel(description = "Content pacakge entities")
public class ContentPackageEntitiesRep {
  @ApiModelProperty("List of model groups")
  private List<ModelGroupRep> modelGroups;

  public List<ModelGroupRep> getModelGroups() {
    return modelGroups;
  }

  public void setModelGroups(List<ModelGroupRep> modelGroups) {
    this.modelGroups = modelGroups;
  }

  public void addModelGroup(ModelGroupRep modelGroupRep) {
    // Creates the list lazily, so getModelGroups returns null, not an empty list, when no group
    // was ever added.
    if (modelGroups == null) {
      modelGroups = new ArrayList<ModelGroupRep>();
    }

    modelGroups.add(modelGroupRep);
  }

}
