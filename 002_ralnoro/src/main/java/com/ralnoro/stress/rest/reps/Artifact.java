package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

/**
 * An object that another refers to (a taxonomy package's hierarchies, sheets and report
 * configurations, a sheet template's projects), by key and name.
 */
public class Artifact implements Serializable {
    private static final long serialVersionUID = 1L;

    protected int key;
    protected String name;
    protected String objectType;

    public Artifact() {
    }

    public Artifact(String name, int key) {
        this.name = name;
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObjectType() {
        return objectType;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
