package com.ralnoro.risk.modimp.services.runinstance.reps;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Represents a collection of debugging properties used when a run instance is
 * submitted.
 */
public class DebugOptionsRep {
	public static final String MEDIA_TYPE = "application/vnd.sas.modimp.rest.debug.options";

	private Level level;
	private String levelName;
	private int maxPrint;
	private String instIds;
	private boolean allModelsAndGroups;
	private int[] modelGroupIds;
	private int[] modelIds;
	private int[] postprocessMethodIds;
	
	/**
	 * Explicit false matches the field default; the flag stays off unless it is set.
	 */
	private boolean subordinateMethodsFlag = false;
	
	/**
	 * Specifies the level of logging produced as a result of debug setting
	 */
	public static enum Level {
		operations, statements;
	}

	/**
	 * @return logging level
	 */
	public Level getLevel() {
		return level;
	}

	/**
	 * Set logging level
	 * 
	 * @param level
	 *            new level value
	 */
	public void setLevel(Level level) {
		this.level = level;
	}

	/**
	 * @return optional level filtering string
	 */
	public String getLevelName() {
		return levelName;
	}

	/**
	 * Sets optional level filtering string
	 * 
	 * @param levelName
	 *            new level name
	 */
	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	/**
	 * @return maximum number of lines to be shown in the debug report
	 */
	public int getMaxPrint() {
		return maxPrint;
	}

	/**
	 * Sets maximum number of lines to be shown in the debug report
	 * 
	 * @param maxPrint
	 *            new max print value
	 */
	public void setMaxPrint(int maxPrint) {
		this.maxPrint = maxPrint;
	}

	/**
	 * @return ids of the instruments to be traced
	 */
	public String getInstIds() {
		return instIds;
	}

	/**
	 * Sets ids of the instruments to be traced
	 * 
	 * @param instIds
	 *            new value of ids for tracing
	 */
	public void setInstIds(String instIds) {
		this.instIds = instIds;
	}

	/**
	 * @return ids of the model groups to be traced
	 */
	public int[] getModelGroupIds() {
		return modelGroupIds;
	}

	/**
	 * Sets ids of the model groups to be traced
	 * 
	 * @param modelGroupIds
	 *            new value of ids for tracing
	 */
	public void setModelGroupIds(int[] modelGroupIds) {
		this.modelGroupIds = modelGroupIds;
	}

	/**
	 * @return ids of the models to be traced
	 */
	public int[] getModelIds() {
		return modelIds;
	}

	/**
	 * Sets ids of models to be traced
	 * 
	 * @param modelIds
	 *            new value of model ids for tracing
	 */
	public void setModelIds(int[] modelIds) {
		this.modelIds = modelIds;
	}

	/**
	 * @return whether all models and groups flag
	 */
	public boolean isAllModelsAndGroups() {
		return allModelsAndGroups;
	}

	/**
	 * Sets whether all models and groups flag
	 * 
	 * @param allModelsAndGroups
	 *            new flag value
	 */
	public void setAllModelsAndGroups(boolean allModelsAndGroups) {
		this.allModelsAndGroups = allModelsAndGroups;
	}

	/**
	 * @return ids of the postprocess methods to be traced
	 */
	public int[] getPostprocessMethodIds() {
		return postprocessMethodIds;
	}

	/**
	 * Sets ids of the postprocess methods to be traced
	 * 
	 * @param postprocessMethodIds
	 *            new value of postprocess method ids for tracing
	 */
	public void setPostprocessMethodIds(int[] postprocessMethodIds) {
		this.postprocessMethodIds = postprocessMethodIds;
	}

	/**
	 * @return subordinate methods flag
	 */
	public boolean isSubordinateMethodsFlag() {
		return subordinateMethodsFlag;
	}

	/**
	 * Sets subordinate methods flag
	 * 
	 * @param subordinateMethodsFlag
	 *            new subordinate flag value
	 */
	public void setSubordinateMethodsFlag(boolean subordinateMethodsFlag) {
		this.subordinateMethodsFlag = subordinateMethodsFlag;
	}

	/**
	 * Every field compared in equals is hashed here, so equal reps always share a hash code; keep
	 * both methods in step when adding a field.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the primes used by Boolean.hashCode for true and false, so the flag
		// mixes in like a boxed Boolean.
		result = prime * result + (allModelsAndGroups ? 1231 : 1237);
		result = prime * result + ((instIds == null) ? 0 : instIds.hashCode());
		result = prime * result + ((level == null) ? 0 : level.hashCode());
		result = prime * result + ((levelName == null) ? 0 : levelName.hashCode());
		result = prime * result + maxPrint;
		// Arrays.hashCode hashes by content and gives 0 for a null array, matching the content
		// comparison done by Arrays.equals in equals.
		result = prime * result + Arrays.hashCode(modelGroupIds);
		result = prime * result + Arrays.hashCode(modelIds);
		result = prime * result + Arrays.hashCode(postprocessMethodIds);
		result = prime * result + (subordinateMethodsFlag ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, not instanceof, so a subclass instance never equals a plain
		// DebugOptionsRep.
		if (getClass() != obj.getClass())
			return false;
		DebugOptionsRep other = (DebugOptionsRep) obj;
		if (allModelsAndGroups != other.allModelsAndGroups)
			return false;
		if (instIds == null) {
			if (other.instIds != null)
				return false;
		} else if (!instIds.equals(other.instIds))
			return false;
		// Enum constants are singletons, so reference comparison is enough and also treats two
		// null levels as equal.
		if (level != other.level)
			return false;
		if (levelName == null) {
			if (other.levelName != null)
				return false;
		} else if (!levelName.equals(other.levelName))
			return false;
		if (maxPrint != other.maxPrint)
			return false;
		// Content comparison: two null arrays are equal, but a null array and an empty array are
		// not.
		if (!Arrays.equals(modelGroupIds, other.modelGroupIds))
			return false;
		if (!Arrays.equals(modelIds, other.modelIds))
			return false;
		if (!Arrays.equals(postprocessMethodIds, other.postprocessMethodIds))
			return false;
		if (subordinateMethodsFlag != other.subordinateMethodsFlag)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// levelName is left out of the text, so two reps that differ only in levelName print the
		// same.
		return "DebugOptionsRep [level=" + level + ", maxPrint=" + maxPrint + ", instIds=" + instIds
				+ ", allModelsAndGroups=" + allModelsAndGroups + ", modelGroupIds="
				+ Arrays.toString(modelGroupIds) + ", modelIds=" + Arrays.toString(modelIds)
				+ ", postprocessMethodIds=" + Arrays.toString(postprocessMethodIds)
				+ ", subordinateMethodsFlag=" + subordinateMethodsFlag + "]";
	}

	/**
	 * Convenience method to check whether any model group, model or
	 * postprocess method is selected for tracing
	 */
	@JsonIgnore
	public boolean anyMethodTraced() {
		// Null and empty arrays both mean nothing selected; a single id in any of the three arrays
		// is enough to return true.
		if (modelGroupIds != null && modelGroupIds.length > 0) {
			return true;
		}
		if (modelIds != null && modelIds.length > 0) {
			return true;
		}
		if (postprocessMethodIds != null && postprocessMethodIds.length > 0) {
			return true;
		}
		// allModelsAndGroups, subordinateMethodsFlag and instIds are not consulted, so this is
		// false when only those are set.
		return false;
	}

}
