/*
 * A tree node that holds a path string and a mutable list of child nodes; callers build the tree
 * by adding to the collection returned from getChildren.
 */
package com.ralnoro.risk.modimp.common;

import java.util.ArrayList;
import java.util.Collection;

public class DirectoryStructure {
    private final String path;
    private final Collection<DirectoryStructure> children;

    public DirectoryStructure(String path) {
        this.children = new ArrayList<DirectoryStructure>();
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Collection<DirectoryStructure> getChildren() {
        return children;
    }
}
