package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Filter for a sheet.  A sheet may have 0, 1 or many filters assigned to it.
 */
public class SheetFilter implements Serializable {
    private static final long serialVersionUID = -7423281713063592374L;

    /**
     * Key given to the hierarchy when it was added to a workspace.
     */
    private int hierarchyKey;
    private String liKey;
    private HierarchyCategoryCode hierarchyCategoryCode;
    /**
     * Starts empty, but setSheetKeys can make it null, so readers go through getSheetKeys.
     */
    private List<Integer> sheetKeys = new ArrayList<Integer>();
    
    // for internal use only
    private String periodId;

    public SheetFilter() {
    }
    
    public SheetFilter(int hierarchyKey,String liKey) {
        this.hierarchyKey = hierarchyKey;
        this.liKey = liKey;
    }

    public SheetFilter(HierarchyCategoryCode hierarchyCategoryCode,int hierarchyKey,String liKey) {
    	this.hierarchyCategoryCode = hierarchyCategoryCode;
        this.hierarchyKey = hierarchyKey;
        this.liKey = liKey;
    }
    
    /**
     * Copy constructor.
     *
     */
    public SheetFilter(SheetFilter filter) {
    	hierarchyCategoryCode=filter.hierarchyCategoryCode;
    	hierarchyKey=filter.hierarchyKey;
    	liKey=filter.liKey;
    	periodId=filter.periodId;
    }

    /**
     * Hierarchy key of a hierarchy defined in a workspace.
     * This is the key assigned to the hierarchy when it was added as
     * part of a workspace.
     *
     * @param key
     */
    public void setHierarchyKey(int key) {
        this.hierarchyKey = key;
    }

    public int getHierarchyKey() {
        return this.hierarchyKey;
    }

    /**
     * Line item key of a hierarchy line item
     *
     * @param key
     */
    public void setLiKey(String key) {
        this.liKey = key;
    }

    public String getLiKey() {
        return this.liKey;
    }

    /**
     * Kept out of JSON because it is derived from other fields.
     */
    @JsonIgnore
    public String getDataLiKey() {
    	// Time filters match on the period id and all others on the line item key, upper-cased in
    	// both cases; a null period id or line item key on the chosen branch throws a
    	// NullPointerException.
    	if ( this.hierarchyCategoryCode == HierarchyCategory.HierarchyCategoryCode.TIME) {
    		return this.periodId.toUpperCase();
    	} else {
    		return this.liKey.toUpperCase();    		
    	}
    }

    /**
     * @return the hierarchy category code
     */
    public HierarchyCategoryCode getHierarchyCategoryCode() {
        return hierarchyCategoryCode;
    }

    /**
     * @param hierarchyCategoryCode the hierarchy category code to set
     */
    public void setHierarchyCategoryCode(
            HierarchyCategoryCode hierarchyCategoryCode) {
        this.hierarchyCategoryCode = hierarchyCategoryCode;
    }

    /************************************************************************
     *  Attributes used for sheet history filters
     ************************************************************************/

    /**
     * For sheet history, this is a list of sheet keys from the sheet that applies 
     * the filter for every other sheet.
     *
     */
    public void setSheetKeys(List<Integer> sheetKeys) {
        // Stores the given list itself, so later changes by the caller show up here, and null is
        // accepted.
        this.sheetKeys = sheetKeys;
    }

    @JsonIgnore
    public void addSheetKeys(List<Integer> sheetKeys) {
        // Recreates the list if a null was set; the argument list itself must not be null.
        if (this.sheetKeys == null) {
            this.sheetKeys = new ArrayList<Integer>();
        }
        for (Integer sheetKey : sheetKeys) {
            this.sheetKeys.add(sheetKey);
        }
    }

    public List<Integer> getSheetKeys() {
        // A null list comes back as a new empty list, so adding to the result then does not reach
        // this filter.
        return sheetKeys != null ? sheetKeys : new ArrayList<Integer>();
    }

    @JsonIgnore
    public String getPeriodId() {
        return periodId;
    }

    /**
     * The period id is for internal use and is never read from or written to JSON.
     */
    @JsonIgnore
    public void setPeriodId(String periodId) {
        this.periodId = periodId;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
