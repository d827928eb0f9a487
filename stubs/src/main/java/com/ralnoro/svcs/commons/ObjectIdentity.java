// Stand-in for the platform's common types: identifies a content object by its type id and id.
package com.ralnoro.svcs.commons;

public class ObjectIdentity {

    private final long objectTypeId;
    private final String id;

    public ObjectIdentity(long objectTypeId, String id) {
        this.objectTypeId = objectTypeId;
        this.id = id;
    }

    public long getObjectTypeId() { return objectTypeId; }
    public String getId() { return id; }
}
