/*
 * Reads, adds and removes the text tags of a scenario in the scenario_annotation table, through a
 * JdbcTemplate built on the repoDataSource. Each method first converts the REST id to the database
 * key with Scenario.restToDatabaseId. Reads are read-only and join a transaction only if one
 * already exists; writes run in a Spring transaction.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.risk.scenariorepo.api.Scenario;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * TagService
 * <p/>
 * Implements {@link ITagService}. This implementation uses a persistent store. 
 */
@Component
public class TagService extends BaseService implements ITagService {
	
	/** {@inheritDoc} */
	@Override
	@Transactional(readOnly = true, 
					propagation = Propagation.SUPPORTS)
	public List<String> getTags(int scenarioId) {
		String sql = "select annotation_nm from scenario_annotation where scenario_rk = ?";
		int databaseId = Scenario.restToDatabaseId(scenarioId);
		// With no ORDER BY, the tags come back in whatever order the database returns; a scenario
		// without tags gives an empty list.
		List<String> tags = jdbcTemplate.queryForList(sql, String.class, databaseId);
		return tags;
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public void addTag(int scenarioId, String tag) {
		String sql = "insert into scenario_annotation (scenario_rk, annotation_nm) values (?, ?)";
		int databaseId = Scenario.restToDatabaseId(scenarioId);
		// Inserts one row per call; nothing here checks whether the tag already exists.
		jdbcTemplate.update(sql, databaseId, tag);
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public void deleteTag(int scenarioId, String tag) {
		String sql = "delete from scenario_annotation where scenario_rk = ? and annotation_nm = ?";
		int databaseId = Scenario.restToDatabaseId(scenarioId);
		// Removes every row that matches the pair; a missing tag deletes nothing and raises no
		// error.
		jdbcTemplate.update(sql, databaseId, tag);
	}

	private JdbcTemplate jdbcTemplate;
	
	@Autowired
	public TagService(@Qualifier("repoDataSource") DataSource dataSource){
		jdbcTemplate = new JdbcTemplate(dataSource);
	}
}
