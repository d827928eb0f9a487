package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

/**
 * A work group in an object's access controls: whether the object belongs to it (selected) and
 * whether the user may change that (editable). Two work groups are equal when their names are,
 * regardless of case.
 */
public class Workgroup {
    private String name;
    private String displayName;
    private boolean selected;
    private boolean editable;

    public Workgroup() {
    }

    public Workgroup(String name) {
        this.name = name;
        this.displayName = name;
    }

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

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Workgroup)) {
            return false;
        }
        String other = ((Workgroup) obj).name;
        return name == null ? other == null : name.equalsIgnoreCase(other);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
