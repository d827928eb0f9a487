// Stand-in for the platform's comment web data: the comments of an object (or of one element of it).
package com.ralnoro.svcs.web.data.comments;

import java.util.List;

public class Comments {

    private final long objectTypeId;
    private final String objectId;
    private final String elementId;
    private final List<CommentData> comments;

    public Comments(long objectTypeId, String objectId, String elementId, List<CommentData> comments) {
        this.objectTypeId = objectTypeId;
        this.objectId = objectId;
        this.elementId = elementId;
        this.comments = comments;
    }

    public long getObjectTypeId() { return objectTypeId; }
    public String getObjectId() { return objectId; }
    public String getElementId() { return elementId; }
    public List<CommentData> getComments() { return comments; }
}
