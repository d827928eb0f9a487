/*
 * Describes one source variable in a data load map: its place by orderNum, its data type, and the
 * dimension, hierarchy and level it maps onto. Getters and setters carry the serialized fields,
 * while the public dim and levelNum fields are marked JsonIgnore, so Jackson neither writes nor
 * reads them.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.util.Utils;

import org.codehaus.jackson.annotate.JsonIgnore;

public class DataLoadMapVariable {
    private int dataLoadMapId;
    private int orderNum;
    public enum DataType { Classification, Measure, Date }
    private String sourceVariableName = "";
    /**
     * dataType has no default and stays null until setDataType is called.
     */
    private DataType dataType;
    /**
     * dimId and hierId are Integer rather than int, so they stay null until set, while dimName and
     * mapping start as empty strings.
     */
    private Integer dimId;
    private String dimName = "";
    private String mapping = "";
    private Integer hierId;
    private String levelName;
    private String memberSeparatorChar;
    private String hierarchyName; 
    private String hierarchyVersion;
    private String visibleMappedMeasureLiKey;

    // not serialized
    @JsonIgnore public Dimension dim; // dim for dimId
    @JsonIgnore public Integer levelNum;


    public int getDataLoadMapId() { return dataLoadMapId; }
    public void setDataLoadMapId(int value) { dataLoadMapId = value; }
    
    public int getOrderNum() { return orderNum; }
    public void setOrderNum(int value) { orderNum = value; }
    
    public String getSourceVariableName() { return sourceVariableName; }
    /**
     * Only sourceVariableName, dimName and mapping go through Utils.nonNullTrim; the level,
     * hierarchy, separator and measure key strings are stored as given and may be null.
     */
    public void setSourceVariableName(String value) { sourceVariableName = Utils.nonNullTrim(value); }
    
    public DataType getDataType() { return dataType; }
    public void setDataType(DataType value) { dataType = value; }

    public Integer getDimId() { return dimId; }
    public void setDimId(Integer value) { dimId = value; }
    
    public String getDimName() { return dimName; }
    public void setDimName(String value) { dimName = Utils.nonNullTrim(value); }

    public String getMapping() { return mapping; }
    public void setMapping(String value) { mapping = Utils.nonNullTrim(value); }
    
    public Integer getHierId() { return hierId; }
    public void setHierId(Integer value) { hierId = value; }
    
    public String getLevelName() { return levelName; }
    public void setLevelName(String value) { levelName = value; }

    public String getHierarchyName() { return hierarchyName; }
    public void setHierarchyName(String value) { hierarchyName = value; }

    public String getHierarchyVersion() { return hierarchyVersion; }
    public void setHierarchyVersion(String value) { hierarchyVersion = value; }
    
    public String getMemberSeparatorChar() { return memberSeparatorChar; }
    /**
     * The separator is held as a String, so it can be null and nothing here limits it to one
     * character.
     */
    public void setMemberSeparatorChar(String value) { memberSeparatorChar = value; }
    
    public String getVisibleMappedMeasureLiKey() { return visibleMappedMeasureLiKey; }
    public void setVisibleMappedMeasureLiKey(String value) { visibleMappedMeasureLiKey = value; }
    
    @Override public String toString() { return Utils.toLogString(this);  }
}
