package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * A data point value.
 * 
 */
@JsonPropertyOrder({"fullDataKey","dataKey","timePeriodId","dataValue","createdUser","createdDateTime","sourceText"})
public class DataPointValue {


	// This is a single Locale with the language "en_US", not English/US. It is public, static and
	// not final, so any code can replace it.
	public static Locale NUMERIC_DATA_VALUE_LOCALE_FORMAT = new Locale("en_US");

	/**
	 * DataPointSource codes.
	 */
	public static enum DataPointSource implements EnumWithCode<DataPointSource, String> {
		dataLoad("D"),
		modelExecution("M"),
		sheetOverride("S"),
		calculatedField("C"),
		excelImport("E"),
		allocationOverride("A"),
		externalOverride("X"),
		archiveImport("AI");

		private String code;
		
		private DataPointSource(String code) {
			this.code = code;
		}
		
		@Override
		public String getCode() {
			return code;
		}

		/**
		 * Looks up the constant by its stored code, e.g. "AI" gives archiveImport. Codes are
		 * matched whole, so "A" gives allocationOverride and never archiveImport.
		 */
		public static DataPointSource valueOfCode(String code) {
			return Utils.valueOfCode(code, values(), null);
		}

	}
	
	/**
	 * DataPointScope codes.
	 */
	public static enum DataPointScope implements EnumWithCode<DataPointScope, String> {
		project("P"),
		global("G");
		
		private String code;
		
		private DataPointScope(String code) {
			this.code = code;
		}
		
		@Override
		public String getCode() {
			return code;
		}

		public static DataPointScope valueOfCode(String code) {
			return Utils.valueOfCode(code, values(), null);
		}

	}
	
	/**
	 * DataPointType codes.
	 */
	public static enum DataPointType implements EnumWithCode<DataPointType, String> {
		comment ("C"),
		numeric ("N"),
		formula ("F"),
		validationError ("V");

		private String code;
		
		private DataPointType(String code) {
			this.code = code;
		}
		
		@Override
		public String getCode() {
			return code;
		}

		public static DataPointType valueOfCode(String code) {
			return Utils.valueOfCode(code, values(), null);
		}

	}

	private List<String> liKeys;
	private String dataValue;
	private String dataKey;
	private String timePeriodId;
	
	private Integer projectPropertyId = null;
	// Iteration related fields:
	private Integer projectIterationSk;
	private DataPointScope scopeCode;
	private DataPointType typeCode;
	private Integer projectDefinitionSk;

	// Source related fields:
	private DataPointSource sourceCode;
	private int sourceKey;

	// Audit-related fields:
	private String createdUser;
	private Timestamp createdDateTime;
	
	// Any arbitrary text the client wants to associate with this data point, such as a formula.
	private String sourceText;

	/**
	 * The comment read with the value in a data load (measure_comment); it is loaded as a comment
	 * data point of its own.
	 */
	@JsonIgnore
	public String comment;

	public DataPointValue() {
		;
	}
	
	public DataPointValue(
			DataPointSource sourceCode,
			int sourceKey,
			DataPointType typeCode,
			Collection<String> liKeys,
			String timePeriodId,
			String dataValue,
			String createdUser,
			Timestamp createdTimestamp) {
		super();
		this.sourceCode = sourceCode;
		this.sourceKey = sourceKey;
		// Copies the collection, so later changes to the caller's collection do not change liKeys.
		// A null liKeys throws a NullPointerException here.
		this.liKeys = new ArrayList<String>(liKeys);
		this.timePeriodId = timePeriodId;
		this.dataValue = dataValue;
		this.createdUser = createdUser;
		this.createdDateTime = createdTimestamp;
		
		this.projectIterationSk = null;
		this.projectDefinitionSk = null;
		// The short constructor always gives global scope with no project ids; the longer
		// constructor replaces these afterwards.
		this.scopeCode = DataPointScope.global;

		this.typeCode = typeCode;
		this.sourceText = null;
		
		// The dataKey is built from the caller's collection in its iteration order. It is computed
		// once, so later setLiKeys calls do not update it.
		this.dataKey = Utils.buildKey(liKeys.toArray());
		
	}


	public DataPointValue(
			DataPointSource sourceCode,
			int sourceKey,
			DataPointType typeCode,
			Collection<String> liKeys,
			String timePeriodId,
			String dataValue,
			Integer projDefinitionSk,
			Integer projIterationSk,
			DataPointScope scopeCode,
			String createdUser,
			Timestamp createdTimestamp,
			Integer projectPropertyId,
			String sourceText) {
		
		// The long constructor runs the short one first, then overwrites scope, project ids and
		// sourceText. So it can set scopeCode to null even though the default is global.
		this(sourceCode,
				sourceKey,
				typeCode,
				liKeys,
				timePeriodId,
				dataValue,
				createdUser,
				createdTimestamp);
		this.scopeCode = scopeCode;
		this.projectDefinitionSk = projDefinitionSk;
		this.projectIterationSk = projIterationSk;
		this.projectPropertyId = projectPropertyId;
		this.sourceText = sourceText;
	}
	
	/**
	 * @return the dataValue
	 */
	public String getDataValue() {
		return dataValue;
	}

	/**
	 * @param dataValue the dataValue to set
	 */
	public void setDataValue(String dataValue) {
		this.dataValue = dataValue;
	}

	/**
	 * @return the dataKey built from the liKeys of this data point.
	 */
	public String getDataKey() {
		return dataKey;
	}

	/**
	 * @param dataKey the dataKey link to set
	 */
	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}
	

	/**
	 * @return the timePeriodId and dataKey joined with '@', or null if either is missing.
	 */
	public String getFullDataKey() {
		
		String fullDataKey = null;
		
		// Gives null unless both parts are present. For example, time period "P1" and key "K" give
		// "P1@K".
		if (timePeriodId != null && dataKey != null) {
			fullDataKey = timePeriodId + '@' + dataKey;
		}
		
		return fullDataKey;
	}

	
	
	/**
	 * @return the timePeriodId
	 */
	public String getTimePeriodId() {
		return timePeriodId;
	}

	/**
	 * @param timePeriodId the timePeriodId to set
	 */
	public void setTimePeriodId(String timePeriodId) {
		this.timePeriodId = timePeriodId;
	}

	/**
	 * @return the liKeys
	 */
	@JsonIgnore
	public List<String> getLiKeys() {
		return liKeys;
	}

	/**
	 * @param liKeys the liKeys to set
	 */
	public void setLiKeys(List<String> liKeys) {
		this.liKeys = liKeys;
	}

	/**
	 * @return the projectIterationSk
	 */
	@JsonIgnore
	public Integer getProjectIterationSk() {
		return projectIterationSk;
	}

	/**
	 * @param projectIterationSk the projectIterationSk to set
	 */
	public void setProjectIterationSk(Integer projectIterationSk) {
		this.projectIterationSk = projectIterationSk;
	}

	/**
	 * @return the projectPropertySk
	 */
	@JsonIgnore
	public Integer getProjectPropertySk() {
		// The property is exposed as projectPropertySk but stored in the projectPropertyId field;
		// both names hold the same value.
		return projectPropertyId;
	}

	/**
	 * @param projectPropertySk the projectPropertySk to set
	 */
	public void setProjectPropertySk(Integer projectPropertySk) {
		this.projectPropertyId = projectPropertySk;
	}

	/**
	 * @return the projectDefinitionSk
	 */
	@JsonIgnore
	public Integer getProjectDefinitionSk() {
		return projectDefinitionSk;
	}

	/**
	 * @param projectDefinitionSk the projectDefinitionSk to set
	 */
	public void setProjectDefinitionSk(Integer projectDefinitionSk) {
		this.projectDefinitionSk = projectDefinitionSk;
	}

	/**
	 * @return the sourceCode
	 */
	public DataPointSource getSourceCode() {
		return sourceCode;
	}

	/**
	 * @param sourceCode the sourceCode to set
	 */
	public void setSourceCode(DataPointSource sourceCode) {
		this.sourceCode = sourceCode;
	}

	/**
	 * @return the sourceKey
	 */
	@JsonIgnore
	public int getSourceKey() {
		return sourceKey;
	}

	/**
	 * @param sourceKey the sourceKey to set
	 */
	public void setSourceKey(int sourceKey) {
		this.sourceKey = sourceKey;
	}

	/**
	 * @return the scopeCode
	 */
	public DataPointScope getScopeCode() {
		return scopeCode;
	}

	/**
	 * @param scopeCode the scopeCode to set
	 */
	public void setScopeCode(DataPointScope scopeCode) {
		this.scopeCode = scopeCode;
	}

	/**
	 * @return the typeCode
	 */
	public DataPointType getTypeCode() {
		return typeCode;
	}

	/**
	 * @param typeCode the typeCode to set
	 */
	public void setTypeCode(DataPointType typeCode) {
		this.typeCode = typeCode;
	}

	/**
	 * @return the createdUser
	 */
	public String getCreatedUser() {
		return createdUser;
	}

	/**
	 * @param createdUser the createdUser to set
	 */
	public void setCreatedUser(String createdUser) {
		this.createdUser = createdUser;
	}

	/**
	 * @return the createdDateTime
	 */
	public Timestamp getCreatedDateTime() {
		return createdDateTime;
	}

	/**
	 * @param createdDateTime the createdDateTime to set
	 */
	public void setCreatedDateTime(Timestamp createdDateTime) {
		this.createdDateTime = createdDateTime;
	}

	/**
	 * @return the sourceText
	 */
	public String getSourceText() {
		return sourceText;
	}

	/**
	 * @param sourceText the sourceText to set
	 */
	public void setSourceText(String sourceText) {
		this.sourceText = sourceText;
	}

	/**
	 * A copy of this data point: the same fields, its own list of line item keys.
	 */
	public DataPointValue copy() {
		DataPointValue out = new DataPointValue();
		out.liKeys = liKeys == null ? null : new ArrayList<String>(liKeys);
		out.dataValue = dataValue;
		out.dataKey = dataKey;
		out.timePeriodId = timePeriodId;
		out.projectPropertyId = projectPropertyId;
		out.projectIterationSk = projectIterationSk;
		out.scopeCode = scopeCode;
		out.typeCode = typeCode;
		out.projectDefinitionSk = projectDefinitionSk;
		out.sourceCode = sourceCode;
		out.sourceKey = sourceKey;
		out.createdUser = createdUser;
		out.createdDateTime = createdDateTime;
		out.sourceText = sourceText;
		out.comment = comment;
		return out;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}

}
