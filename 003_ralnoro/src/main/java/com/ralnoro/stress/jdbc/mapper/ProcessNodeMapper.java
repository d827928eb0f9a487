/*
 * Builds a ProcessNode from the node id, process link key and status code in one row.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.process.bean.ProcessNode;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProcessNodeMapper implements RowMapper<ProcessNode> {
	@Override
	public ProcessNode mapRow(ResultSet rs, int rownum) throws SQLException {
		// A NULL status_cd arrives as 0.
		ProcessNode node = new ProcessNode(rs.getString("process_node_id"), rs.getInt("process_def_x_project_sk"), rs.getInt("status_cd"));
		return node;
	}
}
