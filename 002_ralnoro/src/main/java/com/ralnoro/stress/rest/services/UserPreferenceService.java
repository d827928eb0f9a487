/*
 * Reads, patches and deletes a user's preference rows in the user_preference table through Spring
 * JDBC. Each row is keyed by preference id plus project key. patchUserPreferences loads the
 * current rows first and compares them with the patch to sort entries into inserts, updates and
 * deletes. It runs these as batches, with separate SQL for rows with and without a project, and
 * returns the merged view. Every public method filters by the user id, so one user's rows are
 * never touched by another's call.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.UserPreference;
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

/**
 * Provides access to user preferences.
 */
public class UserPreferenceService extends BaseService implements
        IUserPreferenceService {

    /** The logger */
    private static final Log log = LogFactory.getLog(UserPreferenceService.class);

    /** The jdbc service */
    private JdbcTemplate jdbcTemplate;

    /** Used by the get method to access the database */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    
    /** Reference to this instance */
    public static IUserPreferenceService userPreferenceService; 

    /**
     * Constructor.
     *
     * @param dataSource the source of database connections
     */
    @Autowired
    public UserPreferenceService(DataSource dataSource) {
        // Both templates wrap the same DataSource: the plain one runs the positional "?"
        // statements and batches, and the named one serves the read query.
        jdbcTemplate = new JdbcTemplate(dataSource);
        namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        // The static handle points at the most recently constructed instance and is overwritten by
        // each new construction.
        userPreferenceService = this;
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly=true, propagation=Propagation.SUPPORTS, isolation=Isolation.READ_COMMITTED)
    public List<UserPreference> getUserPreferences(String userName) {
        // Selects every column of the user's rows, and UserPreferenceMapper turns each row into
        // one UserPreference; a user with no rows yields an empty list.
        String sql = "select * from user_preference where user_id = :userName";
        SqlParameterSource namedParameter = new MapSqlParameterSource("userName", userName);
        return namedParameterJdbcTemplate.query(sql, namedParameter, new UserPreferenceMapper());
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(propagation=Propagation.SUPPORTS, isolation=Isolation.REPEATABLE_READ)
    public List<UserPreference> patchUserPreferences(final String userName,
            final List<UserPreference> patch) {

        // The stored rows are read before anything is written, so the split into insert, update
        // and delete reflects the state at the start of the call.
        List<UserPreference> orig = getUserPreferences(userName);

        HashMap<String,UserPreference> origById = new HashMap<String, UserPreference>();
        for (UserPreference up : orig) {
            // The key joins preference id and project key, so "theme" with project 7 gives
            // "theme_7", and "theme" with no project gives "theme_null" because a null Integer
            // concatenates as "null".
            origById.put(up.getPreferenceId() + "_" + up.getProjectKey(), up);
        }

        HashMap<String,UserPreference> patchById = new HashMap<String, UserPreference>();
        HashMap<String,UserPreference> deleteById = new HashMap<String, UserPreference>();
        for (UserPreference up : patch) {
            // A null value marks the entry for deletion. If the patch holds the same key twice,
            // the later entry replaces the earlier one in its map.
            if (up.getPreferenceValue() == null) {
                deleteById.put(up.getPreferenceId() + "_" + up.getProjectKey(), up);
            }
            else {
                patchById.put(up.getPreferenceId() + "_" + up.getProjectKey(), up);
            }
        }

        // Overlay original values with new ones
        LinkedHashMap<String,UserPreference> fresh = new LinkedHashMap<String, UserPreference>();
        // Deleted keys are removed from this overlay, so the returned list holds no rows
        // that this call deletes.
        fresh.putAll(origById);
        // Patch values overwrite stored ones with the same key, and keys new to the patch are
        // added.
        fresh.putAll(patchById);
        fresh.keySet().removeAll(deleteById.keySet());

        // Insert those that are new
        HashMap<String,UserPreference> toInsertMap = new HashMap<String, UserPreference>(patchById);
        // Only keys not already stored remain, e.g. stored {a_1} and patch {a_1, b_null} leave
        // just b_null to insert.
        toInsertMap.keySet().removeAll(origById.keySet());
        final List<UserPreference> toInsert = new ArrayList<UserPreference>(toInsertMap.values());

        // Update those that could have had their values changed
        patchById.keySet().retainAll(origById.keySet());
        // retainAll has narrowed patchById in place to keys already stored. This is why toInsert
        // was copied out beforehand.
        List<UserPreference> toUpdate = new ArrayList<UserPreference>(patchById.values());

        // To delete
        List<UserPreference> toDelete = new ArrayList<UserPreference>(deleteById.values());

        // The guard avoids building the per-entry log strings when debug output is off.
        if (log.isDebugEnabled()) {
            for (UserPreference up : toInsert) {
                log.debug("Scheduled for insert: ("+userName+") "+up.getPreferenceId());
            }

            for (UserPreference up : toUpdate) {
                log.debug("Scheduled for update: ("+userName+") "+up.getPreferenceId());
            }

            for (UserPreference up : toDelete) {
                log.debug("Scheduled for delete: ("+userName+") "+up.getPreferenceId());
            }
        }

        // Insert
        String insertSql = "insert into user_preference (user_id,preference_id,preference_val,project_definition_sk) " +
                "values(?,?,?,?) ";
        // One insert is added to the batch per toInsert element; Spring calls setValues with i
        // from 0 to getBatchSize() minus one.
        int[] inserts = jdbcTemplate.batchUpdate(insertSql,
                new BatchPreparedStatementSetter() {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void setValues(PreparedStatement pstmt, int i)
                            throws SQLException {

                        UserPreference userPreference = toInsert.get(i);

                        int paramIndex = 1;
                        pstmt.setString(paramIndex++, userName);
                        pstmt.setString(paramIndex++, userPreference.getPreferenceId());
                        pstmt.setString(paramIndex++, userPreference.getPreferenceValue());

                        // A missing project key is written as SQL NULL typed INTEGER, which is the
                        // form the "is null" update and delete statements below match.
                        if (userPreference.getProjectKey() == null) {
                            pstmt.setNull(paramIndex++, Types.INTEGER);
                        }
                        else {
                            pstmt.setInt(paramIndex++, userPreference.getProjectKey());
                        }
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public int getBatchSize() {
                        return toInsert.size();
                    }
                }
        );
        // The array holds one driver row count per batched statement.
        log.debug("Inserted " + inserts.length + " rows. RCs:"
                + Arrays.toString(inserts));

        // Rows are split by project key because "project_definition_sk=?" never matches a NULL
        // column, so project-less rows need the "is null" statement.
        List<UserPreference> toUpdateNoProjectTemp = new ArrayList<UserPreference>();
        List<UserPreference> toUpdateWithProjectTemp = new ArrayList<UserPreference>();
        for (UserPreference up : toUpdate) {
            if (up.getProjectKey() == null) {
                toUpdateNoProjectTemp.add(up);
            } else {
                toUpdateWithProjectTemp.add(up);
            }
        }

        // Need final fields for inner classes
        final List<UserPreference> toUpdateNoProject = new ArrayList<UserPreference>(toUpdateNoProjectTemp);
        final List<UserPreference> toUpdateWithProject = new ArrayList<UserPreference>(toUpdateWithProjectTemp);

        // Update
        String updateSql = "update user_preference " +
                "set preference_val=? " +
                "where user_id=? " +
                "and preference_id=? " +
                "and project_definition_sk=?";
        // Updates the row matching user, preference id and project key, leaving rows for other
        // projects of the same preference unchanged.
        int[] updates = jdbcTemplate.batchUpdate(updateSql,
                new BatchPreparedStatementSetter() {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void setValues(PreparedStatement pstmt, int i)
                            throws SQLException {

                        UserPreference userPreference = toUpdateWithProject.get(i);

                        int paramIndex = 1;
                        pstmt.setString(paramIndex++, userPreference.getPreferenceValue());
                        pstmt.setString(paramIndex++, userName);
                        pstmt.setString(paramIndex++, userPreference.getPreferenceId());
                        // Unboxing the Integer here cannot meet null, since only entries with a
                        // project key were placed in toUpdateWithProject.
                        pstmt.setInt(paramIndex++, userPreference.getProjectKey());
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public int getBatchSize() {
                        return toUpdateWithProject.size();
                    }
                }
        );
        log.debug("Updated " + updates.length + " rows with project references. RCs:"
                + Arrays.toString(updates));

        // The SQL variable is reused for the project-less form, which binds only three parameters.
        updateSql = "update user_preference " +
                "set preference_val=? " +
                "where user_id=? " +
                "and preference_id=? " +
                "and project_definition_sk is null";
        // This second batch covers the entries whose project key is null, matched with "is null".
        updates = jdbcTemplate.batchUpdate(updateSql,
                new BatchPreparedStatementSetter() {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void setValues(PreparedStatement pstmt, int i)
                            throws SQLException {

                        UserPreference userPreference = toUpdateNoProject.get(i);

                        int paramIndex = 1;
                        pstmt.setString(paramIndex++, userPreference.getPreferenceValue());
                        pstmt.setString(paramIndex++, userName);
                        pstmt.setString(paramIndex++, userPreference.getPreferenceId());
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public int getBatchSize() {
                        return toUpdateNoProject.size();
                    }
                }
        );
        // The updates array now holds the counts of the second batch only.
        log.debug("Updated " + updates.length + " rows with no project references. RCs:"
                + Arrays.toString(updates));

        // Delete
        List<UserPreference> toDeleteNoProjectTemp = new ArrayList<UserPreference>();
        // Deletes are split by project key for the same NULL-matching reason as the updates.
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
        // A delete entry whose key was never stored is still sent, and it simply affects no rows.
        int[] deletes = jdbcTemplate.batchUpdate(deleteSql,
                new BatchPreparedStatementSetter() {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void setValues(PreparedStatement pstmt, int i)
                            throws SQLException {

                        UserPreference userPreference = toDeleteWithProject.get(i);

                        int paramIndex = 1;
                        pstmt.setString(paramIndex++, userName);
                        pstmt.setString(paramIndex++, userPreference.getPreferenceId());
                        // Only entries with a non-null project key reach this list, so unboxing
                        // here cannot meet null.
                        pstmt.setInt(paramIndex++, userPreference.getProjectKey());
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public int getBatchSize() {
                        return toDeleteWithProject.size();
                    }
                }
        );
        log.debug("Deleted " + deletes.length + " rows. RCs:"
                + Arrays.toString(deletes));

        // Like the update above, this statement covers only the row whose project column is NULL,
        // leaving the project-specific rows of the preference in place.
        deleteSql = "delete from user_preference where user_id=? and preference_id=? and project_definition_sk is null";
        // Runs only for entries without a project key and binds just user and preference id.
        deletes = jdbcTemplate.batchUpdate(deleteSql,
                new BatchPreparedStatementSetter() {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void setValues(PreparedStatement pstmt, int i)
                            throws SQLException {

                        UserPreference userPreference = toDeleteNoProject.get(i);

                        int paramIndex = 1;
                        pstmt.setString(paramIndex++, userName);
                        pstmt.setString(paramIndex++, userPreference.getPreferenceId());
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public int getBatchSize() {
                        return toDeleteNoProject.size();
                    }
                }
        );
        log.debug("Deleted " + deletes.length + " rows. RCs:"
                + Arrays.toString(deletes));

        // The result is built from the in-memory overlay rather than re-read from the table.
        return new ArrayList<UserPreference>(fresh.values());
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(propagation=Propagation.SUPPORTS, isolation=Isolation.READ_COMMITTED)
    public void deleteUserPreferences(String userName) {
        String sql = "delete from user_preference where user_id = ?";
        jdbcTemplate.update(sql, new Object[]{userName});
    }
}
