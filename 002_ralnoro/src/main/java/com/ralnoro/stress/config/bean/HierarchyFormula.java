/*
 * Holds one hierarchy formula record as mutable fields with getters and setters, plus a copy
 * operation and a log rendering. clone makes a shallow field-by-field copy, so the copy's keys,
 * codes and strings can be set without touching the original, while the Timestamp object stays
 * shared by both.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.sql.Timestamp;

/**
 * A formula of a hierarchy line item placed on a sheet axis: the hierarchy, the axis data key and
 * line item it applies to, the formula text and code, and who set it when.
 */
public class HierarchyFormula implements Cloneable {
    private int hierarchyKey;
    private String axisDataKey;
    private String liKey;
    private String formula;
    private int formulaCode;
    private String user;
    private Timestamp timestamp;

    public int getHierarchyKey() {
        return hierarchyKey;
    }
    public void setHierarchyKey(int hierarchyKey) {
        this.hierarchyKey = hierarchyKey;
    }
    public String getAxisDataKey() {
        return axisDataKey;
    }
    public void setAxisDataKey(String axisDataKey) {
        this.axisDataKey = axisDataKey;
    }
    public String getLiKey() {
        return liKey;
    }
    public void setLiKey(String liKey) {
        this.liKey = liKey;
    }
    public String getFormula() {
        return formula;
    }
    public void setFormula(String formula) {
        this.formula = formula;
    }
    public int getFormulaCode() {
        return formulaCode;
    }
    public void setFormulaCode(int formulaCode) {
        this.formulaCode = formulaCode;
    }
    public String getUser() {
        return user;
    }
    public void setUser(String user) {
        this.user = user;
    }
    public Timestamp getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public HierarchyFormula clone() {
        // Object.clone throws CloneNotSupportedException only for classes that do not implement
        // Cloneable; this class does, so the catch turns that case into an unchecked exception and
        // keeps the checked one out of the signature.
        try {
            return (HierarchyFormula) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
