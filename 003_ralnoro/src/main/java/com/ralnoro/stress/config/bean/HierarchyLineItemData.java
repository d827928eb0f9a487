/*
 * Carries one measure value for a line item key within a hierarchy, entity and period, optionally
 * tagged with project, iteration and scenario keys. The five-argument constructor fills those
 * three keys with -1 and clears isFuture. The eight-argument constructor chains to it, then stores
 * the keys and sets isFuture. equals is built on equalsOtherThanMeasureValue, which compares every
 * field except measure_val, so callers can match two records that differ only in their value.
 * hashCode mixes all nine fields, and toString hands the object to Utils.toLogString.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.math.BigDecimal;

public class HierarchyLineItemData {

    private int hierarchy_definition_sk;
    private String entity_definition_sk;
    private String li_key;
    private String period_id;
    private BigDecimal measure_val;
    private int iteration_sk;
    private int scenario_definition_sk;
    /**
     * Not derived from the other keys: the constructor used decides it, false for the
     * five-argument form and true for the eight-argument form, unless setFuture changes it later.
     */
    private boolean isFuture;
    private int project_definition_sk;

    public HierarchyLineItemData(int hierarchyDefinitionSK, String entityDefinitionSK, String liKey, String periodId, BigDecimal measureValue){
        this.hierarchy_definition_sk=hierarchyDefinitionSK;
        this.entity_definition_sk=entityDefinitionSK;
        this.li_key=liKey;
        this.period_id=periodId;
        this.measure_val=measureValue;
        // The three keys this constructor does not take start at -1; the eight-argument
        // constructor overwrites them right after calling here.
        this.iteration_sk=-1;
        this.scenario_definition_sk=-1;
        project_definition_sk = -1;
        this.isFuture=false;
    }

    public HierarchyLineItemData(int hierarchyDefinitionSK, String entityDefinitionSK, String liKey, String periodId, BigDecimal measureValue, int projSk, int iterationSk, int scenarioDefinitionSk){
        // Chaining assigns the five shared fields once. The argument order projSk, iterationSk,
        // scenarioDefinitionSk differs from the field order, so callers must pass the project key
        // first.
        this(hierarchyDefinitionSK,entityDefinitionSK,liKey,periodId,measureValue);
        this.iteration_sk=iterationSk;
        this.scenario_definition_sk=scenarioDefinitionSk;
        this.isFuture=true;
        this.project_definition_sk = projSk;
    }

    public int gethierarchy_definition_sk() {
        return hierarchy_definition_sk;
    }

    public void sethierarchy_definition_sk(int hierarchy_definition_sk) {
        this.hierarchy_definition_sk = hierarchy_definition_sk;
    }

    public String getentity_definition_sk() {
        return entity_definition_sk;
    }

    public void setentity_definition_sk(String entity_definition_sk) {
        this.entity_definition_sk = entity_definition_sk;
    }

    public String getLi_key() {
        return li_key;
    }

    public void setLi_key(String li_key) {
        this.li_key = li_key;
    }

    public String getPeriod_id() {
        return period_id;
    }

    public void setPeriod_id(String period_id) {
        this.period_id = period_id;
    }

    public BigDecimal getMeasure_val() {
        return measure_val;
    }

    public void setMeasure_val(BigDecimal measure_val) {
        this.measure_val = measure_val;
    }

    public int getIteration_sk() {
        return iteration_sk;
    }

    public void setIteration_sk(int iteration_sk) {
        this.iteration_sk = iteration_sk;
    }

    public int getscenario_definition_sk() {
        return scenario_definition_sk;
    }

    public void setscenario_definition_sk(int scenario_definition_sk) {
        this.scenario_definition_sk = scenario_definition_sk;
    }

    public boolean isFuture() {
        return isFuture;
    }

    public void setFuture(boolean isFuture) {
        this.isFuture = isFuture;
    }

    public int getproject_definition_sk() {
        return project_definition_sk;
    }

    public void setproject_definition_sk(int project_definition_sk) {
        this.project_definition_sk = project_definition_sk;
    }

    @Override
    public boolean equals(Object obj) {
        if(!equalsOtherThanMeasureValue(obj))
            return false;
        HierarchyLineItemData other = (HierarchyLineItemData) obj;
        // BigDecimal.equals also compares scale, so values 1.0 and 1.00 make two otherwise
        // identical records unequal here, while equalsOtherThanMeasureValue still matches them.
        if (measure_val == null) {
            if (other.measure_val != null)
                return false;
        } else if (!measure_val.equals(other.measure_val))
            
            return false;
        return true;
    }
    
    public boolean equalsOtherThanMeasureValue(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes instead of using instanceof means an instance of a subclass is
        // never equal to a plain instance, which keeps the relation symmetric.
        if (getClass() != obj.getClass())
            return false;
        HierarchyLineItemData other = (HierarchyLineItemData) obj;
        if (entity_definition_sk == null) {
            if (other.entity_definition_sk != null)
                return false;
        } else if (!entity_definition_sk.equals(other.entity_definition_sk))
            return false;
        if (hierarchy_definition_sk != other.hierarchy_definition_sk)
            return false;
        if (isFuture != other.isFuture)
            return false;
        if (project_definition_sk != other.project_definition_sk)
            return false;
        if (iteration_sk != other.iteration_sk)
            return false;
        if (li_key == null) {
            if (other.li_key != null)
                return false;
        } else if (!li_key.equals(other.li_key))
            return false;
        if (period_id == null) {
            if (other.period_id != null)
                return false;
        } else if (!period_id.equals(other.period_id))
            return false;
        if (scenario_definition_sk != other.scenario_definition_sk)
            return false;
        return true;
    }

    /**
     * Records equal under equals share a hash. Two records that match only under
     * equalsOtherThanMeasureValue usually hash differently because measure_val is mixed in, so
     * that looser match cannot be found through hash-based collections. 1231 and 1237 are the
     * values Boolean.hashCode gives for true and false.
     */
    @Override
    public int hashCode() {
       final int prime = 31;
       int result = 1;
       result = prime * result + entity_definition_sk.hashCode();
       result = prime * result + hierarchy_definition_sk;
       result = prime * result + (isFuture ? 1231 : 1237);
       result = prime * result + project_definition_sk;
       result = prime * result + iteration_sk;
       result = prime * result + ((li_key == null) ? 0 : li_key.hashCode());
       result = prime * result + ((measure_val == null) ? 0 : measure_val.hashCode());
       result = prime * result + ((period_id == null) ? 0 : period_id.hashCode());
       result = prime * result + scenario_definition_sk;
       return result;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
