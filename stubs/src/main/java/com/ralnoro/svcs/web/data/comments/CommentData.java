// Stand-in for the platform's comment web data: one comment as the pages receive it.
package com.ralnoro.svcs.web.data.comments;

import java.util.Date;

public class CommentData {

    private long id;
    private String author;
    private Date created;
    private String text;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public Date getCreated() { return created; }
    public void setCreated(Date created) { this.created = created; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
