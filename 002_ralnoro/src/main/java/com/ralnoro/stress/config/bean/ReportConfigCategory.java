package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

/**
 * A category of report configurations in a project. A category that a taxonomy package owns is
 * read-only.
 */
public class ReportConfigCategory {
    private int key;
    private String name;
    private int projectKey;
    private boolean readOnly;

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
    public int getProjectKey() {
        return projectKey;
    }
    public void setProjectKey(int projectKey) {
        this.projectKey = projectKey;
    }
    public boolean isReadOnly() {
        return readOnly;
    }
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
