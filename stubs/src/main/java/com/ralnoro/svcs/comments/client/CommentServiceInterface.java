// Stand-in for the platform's comment service client: finds the comments of an object or of one element of it.
package com.ralnoro.svcs.comments.client;

import java.util.List;

public interface CommentServiceInterface {

    /** The comments of the object; with a null element id, those on the object as a whole. */
    List<Comment> find(long objectTypeId, String objectId, String elementId);

    /** The same comments with their attachments filled in. */
    List<Comment> getAttachmentsForComments(List<Comment> comments);
}
