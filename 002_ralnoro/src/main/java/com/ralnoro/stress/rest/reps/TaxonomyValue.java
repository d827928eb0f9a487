package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

/**
 * One value a taxonomy package can be built from (an entity hierarchy, legal entity, currency,
 * jurisdiction, taxonomy, module, template...): its code and name, the code of the value that
 * owns it and whether it is selected.
 */
public class TaxonomyValue {
    private int key;
    private String code;
    private String name;
    private String version;
    private String ownerCode;
    private boolean selected;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOwnerCode() {
        return ownerCode;
    }

    public void setOwnerCode(String ownerCode) {
        this.ownerCode = ownerCode;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
