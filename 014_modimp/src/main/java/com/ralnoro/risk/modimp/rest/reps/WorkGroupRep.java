package com.ralnoro.risk.modimp.rest.reps;

/**
 * A work group: its name, display name and the folders of its solution.
 */
public class WorkGroupRep {

    private String name;
    private String displayName;
    private String path;
    private String gridPath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getGridPath() {
        return gridPath;
    }

    public void setGridPath(String gridPath) {
        this.gridPath = gridPath;
    }

    /** Work groups are the same when their names are. */
    @Override
    public boolean equals(Object other) {
        return other instanceof WorkGroupRep && name != null && name.equals(((WorkGroupRep) other).name);
    }

    @Override
    public int hashCode() {
        // Only the name is hashed, as equals compares only the name; a null name hashes to 0.
        return name == null ? 0 : name.hashCode();
    }
}
