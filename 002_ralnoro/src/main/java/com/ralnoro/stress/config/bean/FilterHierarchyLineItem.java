/*
 * Adds a path string and a list of variable shock info strings to a hierarchy line item.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.jdbc.mapper.IVariableShockInfo;

import java.util.ArrayList;
import java.util.List;

public class FilterHierarchyLineItem extends HierarchyLineItem implements IVariableShockInfo{

    private static final long serialVersionUID = 1L;
    private String path;
    private List<String> variableShockInfo;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<String> getVariableShockInfo() {
        return variableShockInfo;
    }

    public void setVariableShockInfo(List<String> variableShockInfo) {
        this.variableShockInfo = variableShockInfo;
    }

    @Override
    public void addVariableShockInfo(String info) {
        // Creates the list on first use, so entries can be added without calling the setter first;
        // duplicates are kept and the order of addition is preserved.
        if(variableShockInfo == null) {
            variableShockInfo = new ArrayList<String>();
        }
        variableShockInfo.add(info);
    }

}
