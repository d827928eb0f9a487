// Stand-in for the platform's comment service: the comments of content objects, from the table
// platform_comment of the data source it is given; it holds no attachments.
package com.ralnoro.svcs.comments.client;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class LocalCommentService implements CommentServiceInterface {

    private final JdbcTemplate jdbc;

    public LocalCommentService(DataSource dataSource) {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    /** The comments in the order they were made. */
    @Override
    public List<Comment> find(long objectTypeId, String objectId, String elementId) {
        return jdbc.query("SELECT * FROM platform_comment WHERE object_type_id = ? AND object_id = ?"
            + " AND element_id IS NOT DISTINCT FROM CAST(? AS VARCHAR) ORDER BY created_dttm, comment_id",
            new RowMapper<Comment>() {
                @Override
                public Comment mapRow(ResultSet rs, int row) throws SQLException {
                    Comment comment = new Comment();
                    comment.setId(rs.getLong("comment_id"));
                    comment.setObjectTypeId(rs.getLong("object_type_id"));
                    comment.setObjectId(rs.getString("object_id"));
                    comment.setElementId(rs.getString("element_id"));
                    comment.setAuthor(rs.getString("author"));
                    comment.setCreated(rs.getTimestamp("created_dttm"));
                    comment.setText(rs.getString("comment_txt"));
                    return comment;
                }
            }, objectTypeId, objectId, elementId);
    }

    /** The same comments: none has attachments here. */
    @Override
    public List<Comment> getAttachmentsForComments(List<Comment> comments) {
        return comments;
    }
}
