/*
 * Gathers one tagged data point in a flat, mutable holder that callers fill field by field through
 * setters and read back through getters. No field is checked, derived or defaulted, so each unset
 * reference stays null. toString passes the whole object to Utils.toLogString.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.sql.Timestamp;
import java.util.Collection;

/**
 * A project data point tagged with a project property: its data key and the line items in it, the
 * period and scenario, and the value with who set it, when and from which source.
 */
public class TaggedProjectData {
    private String dataKey;
    /**
     * The collection of Cell values is stored as given and not copied, so a caller that changes it
     * later also changes what getKeys returns.
     */
    private Collection<Cell> keys;
    private String periodId;
    private String periodType;
    /**
     * The start and end dates of the period are kept as strings and never parsed here, so their
     * format is whatever the caller supplied.
     */
    private String periodStartDate;
    private String periodEndDate;
    private String scenarioName;
    /**
     * The value is stored as a string, with no number or date parsing.
     */
    private String value;
    private String userId;
    /**
     * Like keys, this mutable Timestamp is shared with the caller rather than copied.
     */
    private Timestamp timestamp;
    /**
     * Holds the DataPointSource enum nested in DataPointValue, and stays null until set.
     */
    private DataPointValue.DataPointSource sourceCode;
    private String propertyId;

    public String getDataKey() {
        return dataKey;
    }
    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }
    public Collection<Cell> getKeys() {
        return keys;
    }
    public void setKeys(Collection<Cell> keys) {
        this.keys = keys;
    }
    public String getPeriodId() {
        return periodId;
    }
    public void setPeriodId(String periodId) {
        this.periodId = periodId;
    }
    public String getPeriodType() {
        return periodType;
    }
    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }
    public String getPeriodStartDate() {
        return periodStartDate;
    }
    public void setPeriodStartDate(String periodStartDate) {
        this.periodStartDate = periodStartDate;
    }
    public String getPeriodEndDate() {
        return periodEndDate;
    }
    public void setPeriodEndDate(String periodEndDate) {
        this.periodEndDate = periodEndDate;
    }
    public String getScenarioName() {
        return scenarioName;
    }
    public void setScenarioName(String scenarioName) {
        this.scenarioName = scenarioName;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public Timestamp getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }
    public DataPointValue.DataPointSource getSourceCode() {
        return sourceCode;
    }
    public void setSourceCode(DataPointValue.DataPointSource sourceCode) {
        this.sourceCode = sourceCode;
    }
    public String getPropertyId() {
        return propertyId;
    }
    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
