/*
 * Reads, patches and deletes one user's rows in user_preference, where a preference is identified
 * by its id plus an optional project key and a null key marks the global row. patchUserPreferences
 * loads the current rows and sorts the patch into inserts, updates and deletes. It then runs the
 * matching JDBC batches, with null-project rows handled by separate statements, and returns the
 * merged view.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.UserPreference;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.mapper.UserPreferenceMapper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class UserPreferenceService extends BaseService implements IUserPreferenceService {
	private final static Log log = LogFactory.getLog(UserPreferenceService.class);

	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	@Autowired
	public UserPreferenceService(DataSource dataSource, JdbcUtil jdbcUtil) {
		jdbcTemplate = new JdbcTemplate(dataSource);
		namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}

	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS, isolation = Isolation.READ_COMMITTED)
	public List<UserPreference> getUserPreferences(final String userName) {
		String sql = "select * from user_preference where user_id = :userName";
		SqlParameterSource namedParameter = new MapSqlParameterSource("userName", userName);				
		return namedParameterJdbcTemplate.query(sql, namedParameter, new UserPreferenceMapper());
		
	}

	@Override
	@Transactional(propagation = Propagation.SUPPORTS, isolation = Isolation.REPEATABLE_READ)
	public List<UserPreference> patchUserPreferences(final String userName, List<UserPreference> patch) {
		List<UserPreference> orig = getUserPreferences(userName);
		// index by id
		HashMap<String, UserPreference> origById = new HashMap<String, UserPreference>();
		for (UserPreference up : orig) {
			// The composite key joins the id and the project key, e.g. "theme_7", or "theme_null"
			// for a global row, so the same id under different projects stays distinct.
			origById.put(up.getPreferenceId() + "_" + up.getProjectKey(), up);
		}
		// index all valid entries by id
		HashMap<String, UserPreference> patchById = new HashMap<String, UserPreference>();
		// index all invalid entries by id
		HashMap<String, UserPreference> deleteById = new HashMap<String, UserPreference>();

		// index replacements to the lists accordingly
		for (UserPreference up : patch) {
			// A null value marks a delete. A later patch entry with the same key replaces an
			// earlier one in its map. A key given both with and without a value lands in both
			// maps; since the deletes run last, that row ends up deleted.
			if (up.getPreferenceValue() == null) {
				deleteById.put(up.getPreferenceId() + "_" + up.getProjectKey(), up);
			} else {
				patchById.put(up.getPreferenceId() + "_" + up.getProjectKey(), up);
			}
		}

		LinkedHashMap<String, UserPreference> fresh = new LinkedHashMap<String, UserPreference>();
		// The result starts from the database rows with the patched values laid over them. Deleted
		// entries are removed from it, so they do not appear in the returned list.
		fresh.putAll(origById); // start with all the originals
		fresh.putAll(patchById); // add/overwrite with new stuff
		// Originals come first in HashMap order and new keys follow, so the returned order is not
		// sorted.
		fresh.keySet().removeAll(deleteById.keySet());

		// get new stuff
		HashMap<String, UserPreference> toInsertMap = new HashMap<String, UserPreference>(patchById);
		// these are the new ids not found in the db
		toInsertMap.keySet().removeAll(origById.keySet());
		final List<UserPreference> toInsert = new ArrayList<UserPreference>(toInsertMap.values());
		// get ids that we want to update
		patchById.keySet().retainAll(origById.keySet());
		final List<UserPreference> toUpdate = new ArrayList<UserPreference>(patchById.values());

		final List<UserPreference> toDelete = new ArrayList<UserPreference>(deleteById.values());

		if (log.isDebugEnabled()) {
			for (UserPreference up : toInsert) {
				log.debug("Scheduled for insert: (" + userName + ") " + up.getPreferenceId());
			}
			for (UserPreference up : toUpdate) {
				log.debug("Scheduled for update: (" + userName + ") " + up.getPreferenceId());
			}
			for (UserPreference up : toDelete) {
				log.debug("Scheduled for delete: (" + userName + ") " + up.getPreferenceId());
			}
		}

		String insertSql = "insert into user_preference (user_id,preference_id,preference_val,project_definition_sk) values(?,?,?,?) ";
		int[] inserts = jdbcTemplate.batchUpdate(insertSql, new BatchPreparedStatementSetter() {

			@Override
			public void setValues(PreparedStatement pstmt, int i) throws SQLException {
				UserPreference userPreference = toInsert.get(i);
				pstmt.setString(1, userName);
				pstmt.setString(2, userPreference.getPreferenceId());
				pstmt.setString(3, userPreference.getPreferenceValue());
				// A null project key is bound as an SQL NULL integer.
				if (userPreference.getProjectKey() == null) {
					pstmt.setNull(4, Types.INTEGER);
				} else {
					pstmt.setInt(4, userPreference.getProjectKey());
				}
			}

			@Override
			public int getBatchSize() {
				return toInsert.size();
			}
		});
		log.debug("Inserted " + inserts.length + " rows. RCs:" + Arrays.toString(inserts));

		// Updates are split because "project_definition_sk = ?" never matches a NULL column in
		// SQL, so global rows need the "is null" form.
		List<UserPreference> toUpdateNoProjectTemp = new ArrayList<UserPreference>();
		List<UserPreference> toUpdateWithProjectTemp = new ArrayList<UserPreference>();
		for (UserPreference up : toUpdate) {
			if (up.getProjectKey() == null) {
				toUpdateNoProjectTemp.add(up);
			} else {
				toUpdateWithProjectTemp.add(up);
			}
		}
		// The anonymous setters below can only use final locals, hence these final copies.
		final List<UserPreference> toUpdateNoProject = new ArrayList<UserPreference>(toUpdateNoProjectTemp);
		final List<UserPreference> toUpdateWithProject = new ArrayList<UserPreference>(toUpdateWithProjectTemp);
				
		String updateSql = "update user_preference set preference_val=? where user_id=? and preference_id=? and project_definition_sk=?";
		int[] updates = jdbcTemplate.batchUpdate(updateSql, new BatchPreparedStatementSetter() {

			@Override
			public void setValues(PreparedStatement pstmt, int i) throws SQLException {
				UserPreference userPreference = toUpdateWithProject.get(i);
				pstmt.setString(1, userPreference.getPreferenceValue());
				pstmt.setString(2, userName);
				pstmt.setString(3, userPreference.getPreferenceId());
				// setInt unboxes the key; only entries with a non-null project key reach this
				// list.
				pstmt.setInt(4, userPreference.getProjectKey());
			}

			@Override
			public int getBatchSize() {
				return toUpdateWithProject.size();
			}
		});
		log.debug("Updated " + updates.length + " rows with project references. RCs:" + Arrays.toString(updates));

		updateSql = "update user_preference set preference_val=? where user_id=? and preference_id=? and project_definition_sk is null";
		updates = jdbcTemplate.batchUpdate(updateSql, new BatchPreparedStatementSetter() {

			@Override
			public void setValues(PreparedStatement pstmt, int i) throws SQLException {
				UserPreference userPreference = toUpdateNoProject.get(i);
				pstmt.setString(1, userPreference.getPreferenceValue());
				pstmt.setString(2, userName);
				pstmt.setString(3, userPreference.getPreferenceId());
			}

			@Override
			public int getBatchSize() {
				return toUpdateNoProject.size();
			}
		});
		log.debug("Updated " + updates.length + " rows with no project references. RCs:" + Arrays.toString(updates));

		List<UserPreference> toDeleteNoProjectTemp = new ArrayList<UserPreference>();
		List<UserPreference> toDeleteWithProjectTemp = new ArrayList<UserPreference>();
		for (UserPreference up : toDelete) {
			if (up.getProjectKey() == null) {
				toDeleteNoProjectTemp.add(up);
			} else {
				toDeleteWithProjectTemp.add(up);
			}
		}
		final List<UserPreference> toDeleteNoProject = new ArrayList<UserPreference>(toDeleteNoProjectTemp);
		final List<UserPreference> toDeleteWithProject = new ArrayList<UserPreference>(toDeleteWithProjectTemp);

		String deleteSql = "delete from user_preference where user_id=? and preference_id=? and project_definition_sk=?";
		int[] deletes = jdbcTemplate.batchUpdate(deleteSql, new BatchPreparedStatementSetter() {

			@Override
			public void setValues(PreparedStatement pstmt, int i) throws SQLException {
				UserPreference userPreference = toDeleteWithProject.get(i);
				pstmt.setString(1, userName);
				pstmt.setString(2, userPreference.getPreferenceId());
				pstmt.setInt(3, userPreference.getProjectKey());
			}

			@Override
			public int getBatchSize() {
				return toDeleteWithProject.size();
			}
		});
		log.debug("Deleted " + deletes.length + " rows. RCs:" + Arrays.toString(deletes));

		// Like the update above, this removes only the global row, not the id's rows for projects.
		deleteSql = "delete from user_preference where user_id=? and preference_id=? and project_definition_sk is null";
		deletes = jdbcTemplate.batchUpdate(deleteSql, new BatchPreparedStatementSetter() {

			@Override
			public void setValues(PreparedStatement pstmt, int i) throws SQLException {
				UserPreference userPreference = toDeleteNoProject.get(i);
				pstmt.setString(1, userName);
				pstmt.setString(2, userPreference.getPreferenceId());
			}

			@Override
			public int getBatchSize() {
				return toDeleteNoProject.size();
			}
		});
		log.debug("Deleted " + deletes.length + " rows. RCs:" + Arrays.toString(deletes));

		// The returned list reflects the patch even when an update or delete statement matched no
		// rows.
		return new ArrayList<UserPreference>(fresh.values());
	}

	@Override
	@Transactional(propagation = Propagation.SUPPORTS, isolation = Isolation.READ_COMMITTED)
	public void deleteUserPreferences(String userName) {
		String sql = "delete from user_preference where user_id = ?";
		jdbcTemplate.update(sql, userName);
	}

}
