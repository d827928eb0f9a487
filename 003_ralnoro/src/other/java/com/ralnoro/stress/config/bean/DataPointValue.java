/*
 * Represents one stored data point: a value tied to a list of line-item keys and a time period. It
 * is tagged with where it came from (DataPointSource), whether it belongs to a project or is
 * global (DataPointScope) and what it holds (DataPointType). The short constructor derives dataKey
 * from the keys and defaults the scope to global with no project keys. The long constructor runs
 * the short one first and then overwrites scope, project keys, property id and source text. JSON
 * output leaves out the key list, the project fields and the source key, and adds the computed
 * full data key.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({"fullDataKey", "dataKey", "timePeriodId", "dataValue", "createdUser", "createdDateTime","sourceText"})
public class DataPointValue  {
	
	// Each source is written and read as a one-letter code. valueOfCode maps a code back to its
	// constant through Utils.valueOfCode and passes null as the fallback argument.
	public static enum DataPointSource implements EnumWithCode<DataPointSource, String> {
		dataLoad("D"),
		modelExecution("M"),
		sheetOverride("S"),
		calculatedField("C"),
		excelImport("E"),
		allocationOverride("A");

		private String code;
		
		DataPointSource(String code){
			this.code = code;
		}
		
		@Override
		public String getCode(){
			return code;
		}
		
		public static DataPointSource valueOfCode(String code){
			return Utils.valueOfCode(code,values(),null);
		}
		
	}

	// Scope codes are P for project and G for global. The short constructor assigns global.
	public static enum DataPointScope implements EnumWithCode<DataPointScope, String> {
		project("P"),
		global("G");

		private String code;
		
		DataPointScope(String code){
			this.code = code;
		}
		
		@Override
		public String getCode(){
			return code;
		}
		
		public static DataPointScope valueOfCode(String code){
			return Utils.valueOfCode(code,values(),null);
		}
		
	}

	// Type codes use the same one-letter scheme. Like the other two enums here, valueOfCode passes
	// null as the fallback, whereas HierarchyCategoryCode passes CUSTOM.
	public static enum DataPointType implements EnumWithCode<DataPointType, String> {
		comment("C"),
		numeric("N"),
		formula("F"),
		validationError("V");

		private String code;
		
		DataPointType(String code){
			this.code = code;
		}
		
		@Override
		public String getCode(){
			return code;
		}
		
	    public static DataPointType valueOfCode(String code){
            return Utils.valueOfCode(code, values(), null);
        }
		
	}
	
	private List<String> liKeys;
	private String dataValue;
	private String dataKey;
	private String timePeriodId;
	private Integer projectPropertyId= null;
	private Integer projectIterationSk;
	private DataPointScope scopeCode;
	private DataPointType typeCode;
	private Integer projectDefinitionSk;
	private DataPointSource sourceCode;
	private int sourceKey;
	private String createdUser;
	private Timestamp createdDateTime;
	private String sourceText; 
	

	public DataPointValue(){
	}

	// liKeys must be non-null, because both the list copy and toArray dereference it. dataKey is
	// computed only here, so a later setLiKeys or setDataKey call can leave the key list and
	// dataKey disagreeing.
	public DataPointValue(DataPointSource sourceCode, int sourceKey, DataPointType typeCode, Collection<String> liKeys, String timePeriodId, String dataValue,
			String createdUser, Timestamp createdTimestamp){
		this.sourceCode = sourceCode;
		this.sourceKey = sourceKey;		
		// Defensive copy of the LI keys list
		this.liKeys = new ArrayList<String>(liKeys);
		this.timePeriodId = timePeriodId;
		this.dataValue = dataValue;
		this.createdUser = createdUser;
		this.createdDateTime = createdTimestamp;
		this.projectIterationSk = null;
		this.projectDefinitionSk = null;
		this.scopeCode = DataPointScope.global;
		this.typeCode = typeCode;
		this.sourceText = null;
		this.dataKey = Utils.buildKey(liKeys.toArray());
	}

	public DataPointValue(DataPointSource sourceCode, int sourceKey, DataPointType typeCode, Collection<String> liKeys, String timePeriodId, String dataValue,
			Integer projDefinitionSk, Integer projIterationSk, DataPointScope scopeCode,
			String createdUser, Timestamp createdTimestamp, Integer projectPropertyId, String sourceText){
		// Delegating first sets dataKey, the key copy and the defaults once. The lines below then
		// replace those defaults, and scopeCode becomes null if null is passed.
		this (sourceCode, sourceKey, typeCode, liKeys, timePeriodId, dataValue, createdUser, createdTimestamp);
		this.scopeCode = scopeCode;
		this.projectDefinitionSk = projDefinitionSk;
		this.projectIterationSk = projIterationSk;
		this.projectPropertyId = projectPropertyId;
		this.sourceText = sourceText;
	}

	public String getDataValue() {
		return dataValue;
	}

	public void setDataValue(String dataValue) {
		this.dataValue = dataValue;
	}

	public String getDataKey() {
		return dataKey;
	}
	
	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}
	
	// Builds timePeriodId + "@" + dataKey; for example, time period T1 and data key K give "T1@K".
	// If either part is null the result is null rather than a partial key. There is no backing
	// field, yet the value is serialized first because of the JSON property order.
	public String getFullDataKey(){
		String fullDataKey = null;
		if(timePeriodId != null  && dataKey != null){
			fullDataKey = timePeriodId+"@"+dataKey;
		}		
		return fullDataKey;
	}
	
	public String getTimePeriodId() {
		return timePeriodId;
	}

	public void setTimePeriodId(String timePeriodId) {
		this.timePeriodId = timePeriodId;
	}

	@JsonIgnore
	public List<String> getLiKeys() {
		return liKeys;
	}

	public void setLiKeys(List<String> liKeys) {
		this.liKeys = liKeys;
	}

	@JsonIgnore
	public Integer getProjectIterationSk() {
		return projectIterationSk;
	}

	public void setProjectIterationSk(Integer projectIterationSk) {
		this.projectIterationSk = projectIterationSk;
	}

	// Reads the projectPropertyId field, the same field the long constructor fills from its
	// projectPropertyId argument.
	@JsonIgnore
	public Integer getProjectPropertySk() {
		return projectPropertyId;
	}

	public void setProjectPropertySk(Integer projectPropertySk) {
		this.projectPropertyId = projectPropertySk;
	}

	@JsonIgnore
	public Integer getProjectDefinitionSk() {
		return projectDefinitionSk;
	}

	public void setProjectDefinitionSk(Integer projectDefinitionSk) {
		this.projectDefinitionSk = projectDefinitionSk;
	}

	public DataPointSource getSourceCode() {
		return sourceCode;
	}

	public void setSourceCode(DataPointSource sourceCode) {
		this.sourceCode = sourceCode;
	}

	@JsonIgnore
	public int getSourceKey() {
		return sourceKey;
	}

	public void setSourceKey(int sourceKey) {
		this.sourceKey = sourceKey;
	}

	public DataPointScope getScopeCode() {
		return scopeCode;
	}

	public void setScopeCode(DataPointScope scopeCode) {
		this.scopeCode = scopeCode;
	}

	public DataPointType getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(DataPointType typeCode) {
		this.typeCode = typeCode;
	}

	public String getCreatedUser() {
		return createdUser;
	}

	public void setCreatedUser(String createdUser) {
		this.createdUser = createdUser;
	}

	public Timestamp getCreatedDateTime() {
		return createdDateTime;
	}

	public void setCreatedDateTime(Timestamp createdDateTime) {
		this.createdDateTime = createdDateTime;
	}


	public String getSourceText() {
		return sourceText;
	}

	public void setSourceText(String sourceText) {
		this.sourceText = sourceText;
	}

	public String toString(){
		return Utils.toLogString(this);
	}

}
