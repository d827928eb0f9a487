package com.ralnoro.commons.html.model;

/**
 * A change to a content object: a new parent (id and type; type -1 when none is given), a new name,
 * or both.
 */
public class ContentLifecycleRequest {

    private String parentId;
    /**
     * -1 marks no parent type. parentId and name stay null when not given, so a rename alone
     * carries just name.
     */
    private long parentType = -1;
    private String name;

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public long getParentType() {
        return parentType;
    }

    public void setParentType(long parentType) {
        this.parentType = parentType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
