package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

/**
 * A map specification between two hierarchies: its key and name, and the keys of the hierarchy
 * it maps from and the one it maps to.
 */
public class HierarchyMapping {
    /**
     * Stays 0 until set. The mapping constructor does not take it, so 0 means no key has been
     * assigned yet.
     */
    private int id;
    private String name;
    private int fromHierKey;
    private int toHierKey;

    public HierarchyMapping() {
    }

    /**
     * Leaves id at 0. A mapping built here has no key until setId is called.
     */
    public HierarchyMapping(int fromHierKey, int toHierKey, String name) {
        this.fromHierKey = fromHierKey;
        this.toHierKey = toHierKey;
        this.name = name;
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getFromHierKey() {
        return fromHierKey;
    }
    public void setFromHierKey(int fromHierKey) {
        this.fromHierKey = fromHierKey;
    }
    public int getToHierKey() {
        return toHierKey;
    }
    public void setToHierKey(int toHierKey) {
        this.toHierKey = toHierKey;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
