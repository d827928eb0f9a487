package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A data load map: how the variables of a data file map to dimensions and hierarchies.
 */
public class DataLoadMap extends NameItem {
    private List<DataLoadMapVariable> variables = new ArrayList<DataLoadMapVariable>();

    public DataLoadMap() {
    }

    public DataLoadMap(String name, String description, List<DataLoadMapVariable> variables) {
        setName(name);
        setDescription(description);
        this.variables = variables;
    }

    public List<DataLoadMapVariable> getVariables() {
        return variables;
    }

    public void setVariables(List<DataLoadMapVariable> variables) {
        this.variables = variables;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
