package com.ralnoro.commons.html.model;

import java.util.Set;

/**
 * The names of the lifecycle operations a content type supports.
 */
public class ContentLifecycleOperations {

    /**
     * Null until set. The setter keeps the given set itself.
     */
    private Set<String> operations;

    public Set<String> getOperations() {
        return operations;
    }

    public void setOperations(Set<String> operations) {
        this.operations = operations;
    }
}
