package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.util.Utils;

/**
 * A category of report configurations in a project. A category that a taxonomy package owns is
 * read-only.
 */
public class ReportConfigCategory extends NameItem {
    private int projectKey;
    /**
     * Only a flag: the setters here still change a read-only category.
     */
    private boolean readOnly;

    public ReportConfigCategory() {
        // The only constructor, so every category carries ObjectType.ReportConfigCategory as its
        // NameItem type.
        super(ObjectType.ReportConfigCategory);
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
