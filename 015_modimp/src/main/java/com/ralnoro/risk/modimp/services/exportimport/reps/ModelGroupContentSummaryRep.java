package com.ralnoro.risk.modimp.services.exportimport.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Represents a model group entry from the import log identifying the name of the model group, the
 * models that are part of the group.
 *
 */
@ApiModel(description = "Content summary for model group")
@JsonPropertyOrder( { "name", "description", "models" })
public class ModelGroupContentSummaryRep {
	/**
	 *  The model group name.
	 */
	@ApiModelProperty(value = "Model group name")
	private String name;
	/**
	 * The model group description.
	 */
	@ApiModelProperty(value = "Description")
	private String description;
	/**
	 * content package version of the model group.
	 */
	@ApiModelProperty(value = "Black-box model group version")
	private String entityVersion;
	/*
	 * List of the model names contained in the model group
	 */
	private List<String> modelNames;

	/**
	 * Default constructor.
	 */
	public ModelGroupContentSummaryRep() {

	}

	// modelNames is taken as given; setFromModelGroupReps fills it with model ids rather than
	// names.
	public ModelGroupContentSummaryRep(String name, String description, List<String> modelNames, String entityVersion) {
		this.name = name;
		this.description = description;
		this.modelNames = modelNames;
		this.entityVersion = entityVersion;
	}

	/**
	 * @return the Model group name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name name of the model group
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the model group description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description model group description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return a list of names of models belonging to the model group
	 */
	@JsonIgnore
	public List<String> getModelNames() {
		// Hidden from JSON; the same list is serialized as "models" through getModels.
		return modelNames;
	}

	/**
	 * @param models names of the models that belong to the model group
	 */
	public void setModelNames(List<String> models) {
		this.modelNames = models;
	}

	/**
	 * @return the models belonging to the model group
	 */
	@ApiModelProperty(value = "Model names")
	public List<String> getModels() {
		return this.modelNames;
	}
	/**
	 * @param models set models that belong to the group
	 */
	public void setModels(List<String> models) {
		this.modelNames = models;
	}

	/**
	 * @return content package version of the model group.
	 */
	public String getEntityVersion() {
		return entityVersion;
	}
	/**
	 * @param entityVersion content package version of the model group
	 */
	public void setEntityVersion(String entityVersion) {
		this.entityVersion = entityVersion;
	}

}
