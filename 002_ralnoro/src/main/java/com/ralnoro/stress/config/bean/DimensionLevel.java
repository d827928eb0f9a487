/*
 * Groups the members at one named level of a dimension; the members list starts empty and is
 * handed out directly, so callers can add to it through the getter.
 */
package com.ralnoro.stress.config.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A named level of a dimension with the members at that level.
 */
public class DimensionLevel {
    private String name;
    private List<DimensionMember> members = new ArrayList<DimensionMember>();

    public DimensionLevel() {
    }

    public DimensionLevel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public List<DimensionMember> getMembers() {
        return members;
    }
    /**
     * Replaces the list reference; passing null makes getMembers return null.
     */
    public void setMembers(List<DimensionMember> members) {
        this.members = members;
    }
}
