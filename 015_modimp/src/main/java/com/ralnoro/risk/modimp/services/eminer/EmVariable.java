/*
 * Describes one variable of a model's code by its name, its description and a DataType. All three
 * are plain properties that stay null until set.
 */
package com.ralnoro.risk.modimp.services.eminer;

import com.ralnoro.risk.modinv.rest.reps.types.DataType;

/**
 * A variable of an Enterprise Miner model's score code.
 */
public class EmVariable {

    private String name;
    private String description;
    private DataType dataType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }
}
