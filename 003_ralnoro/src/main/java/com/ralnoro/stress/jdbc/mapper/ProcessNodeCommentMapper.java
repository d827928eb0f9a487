/*
 * Builds a ProcessNodeComment from one row, keeping the comment key, its node, the process link
 * key, the text, the author, the update time and the iteration.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.process.bean.ProcessNodeComment;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProcessNodeCommentMapper implements RowMapper<ProcessNodeComment> {
	
	@SuppressWarnings("boxing")
    public ProcessNodeComment mapRow(ResultSet rs, int rownum) throws SQLException {
		ProcessNodeComment comment = new ProcessNodeComment();
		comment.setCommentKey(rs.getInt("process_node_comment_sk"));
	    comment.setNodeId(rs.getString("process_node_id"));
	    // The process key here is the process_def_x_project_sk link key, not the process
	    // definition key.
	    comment.setProcessKey(rs.getInt("process_def_x_project_sk"));
	    comment.setComment(rs.getString("comment_txt"));
	    comment.setUser(rs.getString("user_id"));
	    comment.setTimestamp(rs.getTimestamp("update_dttm"));
	    comment.setCurrentIterationNum(rs.getInt("iteration_no"));
		return comment;
	}
}
