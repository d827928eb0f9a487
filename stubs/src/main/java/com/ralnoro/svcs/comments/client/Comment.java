// Stand-in for the platform's comment service client: one comment on an object (or one element of it).
package com.ralnoro.svcs.comments.client;

import java.util.Date;

public class Comment {

    private long id;
    private long objectTypeId;
    private String objectId;
    private String elementId;
    private String author;
    private Date created;
    private String text;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getObjectTypeId() { return objectTypeId; }
    public void setObjectTypeId(long objectTypeId) { this.objectTypeId = objectTypeId; }
    public String getObjectId() { return objectId; }
    public void setObjectId(String objectId) { this.objectId = objectId; }
    public String getElementId() { return elementId; }
    public void setElementId(String elementId) { this.elementId = elementId; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public Date getCreated() { return created; }
    public void setCreated(Date created) { this.created = created; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
