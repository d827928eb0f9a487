package com.ralnoro.commons.html.model;

import com.ralnoro.svcs.comments.client.Comment;
import com.ralnoro.svcs.web.data.comments.CommentData;

/**
 * A comment as the pages receive it, made from a comment of the comment service.
 */
public class CommentData2 extends CommentData {

    public CommentData2(Comment comment) {
        // Copies id, author, created and text only. A null comment throws NullPointerException.
        setId(comment.getId());
        setAuthor(comment.getAuthor());
        setCreated(comment.getCreated());
        setText(comment.getText());
    }
}
