/*
 * Carries a run's tracing options: a level, a print limit, instrument ids, and which models, model
 * groups and post-process methods to trace. equals and hashCode cover the same eight fields and
 * leave out version and levelName. anyMethodTraced reports whether any of the method id lists has
 * entries.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Representation of a run debug options.  
 */

@ApiModel(description = "Debug options for the run")
public class DebugOptionsRep {

	public static final int API_VERSION = 1;

	public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.debug.options";

	public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

	/**
	 * Tracing granularity; Jackson writes and reads it by constant name.
	 */
	public enum Level {
		operations,
		statements;
	}

	/**
	 * Defaults to API_VERSION (1).
	 */
	@ApiModelProperty(value = "Media type version. Supported values in the set {" + API_VERSION + "}.", readOnly = true)
	private Integer version = API_VERSION;

	@ApiModelProperty(value = "Tracing level")
	private Level level;

	/**
	 * Stored separately from level; nothing in this class keeps the two consistent.
	 */
	@ApiModelProperty(value = "Tracing level name")
	private String levelName;

	/**
	 * Primitive, so it reads 0 when never set.
	 */
	@ApiModelProperty(value = "Maximum number of items to be traced")
	private int maxPrint;

	/**
	 * A single string, unlike the other id fields, which are lists.
	 */
	@ApiModelProperty(value = "Instrument IDs")
	private String instIds;

	@ApiModelProperty(value = "tre for tracing all models and model groups")
	private boolean allModelsAndGroups;

	@ApiModelProperty(value = "Model group IDs")
	private List<String> modelGroupIds;

	@ApiModelProperty(value = "Model IDs")
	private List<String> modelIds;

	@ApiModelProperty(value = "Postprocess method IDs")
	private List<String> postProcessMethodIds;

	/**
	 * Starts false; as a primitive it can never be null.
	 */
	@ApiModelProperty(value = "true for tracing in suboridante methods")
	private boolean subordinateMethodsFlag = false;

	public Integer getVersion() {
		return version;
	}

	public void setVersion(final Integer version) {
		this.version = version;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(final Level level) {
		this.level = level;
	}

	public String getLevelName() {
		return levelName;
	}
	
	public void setLevelName(final String levelName) {
		this.levelName = levelName;
	}

	public int getMaxPrint() {
		return maxPrint;
	}

	public void setMaxPrint(final int maxPrint) {
		this.maxPrint = maxPrint;
	}

	public String getInstIds() {
		return instIds;
	}

	public void setInstIds(final String instIds) {
		this.instIds = instIds;
	}

	public List<String> getModelGroupIds() {
		return modelGroupIds;
	}

	public void setModelGroupIds(final List<String> modelGroupIds) {
		this.modelGroupIds = modelGroupIds;
	}

	public List<String> getModelIds() {
		return modelIds;
	}

	public void setModelIds(final List<String> modelIds) {
		this.modelIds = modelIds;
	}

	public boolean isAllModelsAndGroups() {
		return allModelsAndGroups;
	}

	public void setAllModelsAndGroups(final boolean allModelsAndGroups) {
		this.allModelsAndGroups = allModelsAndGroups;
	}

	public List<String> getPostProcessMethodIds() {
		return postProcessMethodIds;
	}

	public void setPostProcessMethodIds(final List<String> postprocessMethodIds) {
		this.postProcessMethodIds = postprocessMethodIds;
	}

	public boolean isSubordinateMethodsFlag() {
		return subordinateMethodsFlag;
	}

	public void setSubordinateMethodsFlag(final boolean subordinateMethodsFlag) {
		this.subordinateMethodsFlag = subordinateMethodsFlag;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = (prime * result) + (allModelsAndGroups ? 1231 : 1237);
		result = (prime * result) + ((instIds == null) ? 0 : instIds.hashCode());
		// Enum hashCode is identity-based, so this hash can differ between JVM runs; equals is not
		// affected.
		result = (prime * result) + ((level == null) ? 0 : level.hashCode());
		result = (prime * result) + maxPrint;
		// List.hashCode depends on element order, which matches how equals compares the lists.
		result = (prime * result) + ((modelGroupIds == null) ? 0 : modelGroupIds.hashCode());
		result = (prime * result) + ((modelIds == null) ? 0 : modelIds.hashCode());
		result = (prime * result) + ((postProcessMethodIds == null) ? 0 : postProcessMethodIds.hashCode());
		result = (prime * result) + (subordinateMethodsFlag ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires an exact class match, so subclass instances never compare equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DebugOptionsRep other = (DebugOptionsRep) obj;
		if (allModelsAndGroups != other.allModelsAndGroups) {
			return false;
		}
		if (instIds == null) {
			if (other.instIds != null) {
				return false;
			}
		} else if (!instIds.equals(other.instIds)) {
			return false;
		}
		// Enum constants are singletons, so comparing references is exact here.
		if (level != other.level) {
			return false;
		}
		if (maxPrint != other.maxPrint) {
			return false;
		}
		// Lists are equal only with the same elements in the same order, so [a, b] differs from
		// [b, a]; null equals only null.
		if (modelGroupIds == null) {
			if (other.modelGroupIds != null) {
				return false;
			}
		} else if (!modelGroupIds.equals(other.modelGroupIds)) {
			return false;
		}
		if (modelIds == null) {
			if (other.modelIds != null) {
				return false;
			}
		} else if (!modelIds.equals(other.modelIds)) {
			return false;
		}
		if (postProcessMethodIds == null) {
			if (other.postProcessMethodIds != null) {
				return false;
			}
		} else if (!postProcessMethodIds.equals(other.postProcessMethodIds)) {
			return false;
		}
		if (subordinateMethodsFlag != other.subordinateMethodsFlag) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "DebugOptionsRep [level=" + level + ", maxPrint=" + maxPrint + ", instIds=" + instIds + ", allModelsAndGroups="
				+ allModelsAndGroups + ", modelGroupIds=" + modelGroupIds + ", modelIds=" + modelIds + ", postprocessMethodIds="
				+ postProcessMethodIds + ", subordinateMethodsFlag=" + subordinateMethodsFlag + "]";
	}
	
	/**
	 * Returns true if any of the three id lists has at least one entry; for example, modelIds []
	 * with postProcessMethodIds [m1] gives true. allModelsAndGroups and instIds are not checked,
	 * and all-null lists give false. Excluded from JSON.
	 */
	@JsonIgnore
	public boolean anyMethodTraced() {
		if ((modelGroupIds!= null) && (modelGroupIds.size() > 0)){
			return true;
		}
		if ( (modelIds!= null) && (modelIds.size() > 0)){
			return true;
		}
		if ( (postProcessMethodIds!= null) && (postProcessMethodIds.size() > 0)){
			return true;
		}
		return false;
	}
}
