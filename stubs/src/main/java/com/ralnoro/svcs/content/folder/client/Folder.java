// Stand-in for the platform's content folder client: a folder (id and object type) that content can be moved to.
package com.ralnoro.svcs.content.folder.client;

public class Folder {

    private String id;
    private long objectType;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public long getObjectType() { return objectType; }
    public void setObjectType(long objectType) { this.objectType = objectType; }
}
