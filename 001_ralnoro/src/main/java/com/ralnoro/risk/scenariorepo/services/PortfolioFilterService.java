/*
 * Keeps the portfolio_filter table of filter names: it lists them ordered by name, adds names
 * while treating spellings that differ only in case as the same filter, and deletes names by
 * case-insensitive match. Adding stages the new names in the temp_var_names table through JdbcUtil
 * and then runs a callback that queries, deletes, inserts and renames against that staged table in
 * a fixed order. Both the add and delete methods refuse lists of more than 1000 names.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.risk.scenariorepo.api.ScenarioErrorCode;
import com.ralnoro.risk.scenariorepo.jdbc.JdbcUtil;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.risk.scenariorepo.util.Pair;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class PortfolioFilterService extends BaseService implements FilterService {
	
	private JdbcTemplate jdbcTemplate;
	
	@Autowired
	private JdbcUtil jdbcUtil;
	
	public PortfolioFilterService(DataSource dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
	}
	
	@Override
	@Transactional(readOnly = true,  propagation = Propagation.SUPPORTS)	
	public List<String> getFilters() {
		
		String sql = "select * from portfolio_filter order by filter_name";
				
		List<String> filters = jdbcTemplate.queryForList(sql, String.class);	
		return filters;
		
	}

	/**
	 * Inserts new portfolio filters
	 * 
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void addFilters(final List<String> filters) {
		
		// Lists over 1000 names are refused before anything is staged; deleteFilters applies the
		// same limit.
		if (filters.size() > 1000)
			throw new LocalizedException(ScenarioErrorCode.INVALID_INPUT,
					"list.too.large.error.fmt",
					new Object[] { 1000 });
			
		
		// The given names are first written to temp_var_names, and the callback below then works
		// only through that staged table.
		jdbcUtil.createTempNamesTable(jdbcTemplate, filters,
				new JdbcUtil.TempTableHandler<Void>() {

					@Override
					public List<Void> handleTempTable() {

						// find which new names already exist and in what case
						String querySql = "select tmp.variable_name updated_name, " +
								              "filter.filter_name " +
								            " from portfolio_filter filter join temp_var_names tmp" +
								            " on upper(filter.filter_name) = upper(tmp.variable_name)";

						// Each pair holds (staged spelling, stored spelling) for names that match
						// ignoring case, for example staging "Euro" while "EURO" is stored gives
						// ("Euro", "EURO"). This query must run before the delete below, which
						// removes these staged rows.
						final List<Pair<String, String>> existingNames = jdbcTemplate.query(querySql,
								new RowMapper<Pair<String, String>>() {
									@Override
									public Pair<String, String> mapRow(ResultSet rs, int idx)
											throws SQLException {
										String updatedName = rs.getString("updated_name");
										String filterName = rs.getString("filter_name");
										
										return new Pair<String, String>(updatedName, filterName);
									}
			
								});
						
						// do we have names that already exist in the table (ie, different case)?
						Iterator<Pair<String, String >> iter = existingNames.iterator();
						// Pairs whose two spellings are identical need no rename and are dropped,
						// so only case changes remain for the batch update.
						while (iter.hasNext()) {
							Pair<String, String> pair = iter.next();
							if (StringUtils.equals(pair.getFirst(), pair.getSecond())) {
								// null update -- remove from list
								iter.remove();
								
							}
						}			
						
						// remove existing names (any case) from temp table
						String deleteSql = "delete from temp_var_names tmp " +
									   		"where exists ( select filter.filter_name from portfolio_filter filter " + 
									   		"where upper(filter.filter_name) = upper(tmp.variable_name))"; 
						// After this delete only names with no stored match in any case remain
						// staged, so the insert cannot add a case-variant duplicate.
						jdbcTemplate.update(deleteSql);
						
						// insert new portfolio filters
						String insertSql = 
									"insert into portfolio_filter (filter_name) " +
									"select variable_name as filter_name from temp_var_names" ;
						jdbcTemplate.update(insertSql);					
						
						// rename existing filters whose case differs
						if (existingNames.size() > 0) {
							// Each stored name is renamed to its staged spelling, so "EURO"
							// becomes "Euro"; the batch size equals the number of remaining pairs.
							String updateSql = "update portfolio_filter set filter_name=? " +
							                    "where filter_name=?";
							jdbcTemplate.batchUpdate(updateSql, new BatchPreparedStatementSetter() {
								@Override
								public int getBatchSize() {
									return existingNames.size();
								}
								@Override
								public void setValues(PreparedStatement psUpdate, int idx) throws SQLException {
									Pair<String, String> pair = existingNames.get(idx);
									// set name to the updated (new) name								
									psUpdate.setString(1, pair.getFirst());
									// where name is old name
									psUpdate.setString(2, pair.getSecond());
								}	
								
							});
						}				
						// The callback has no rows to return.
						return Collections.emptyList();						
					}								
				});	
		
	}


	/**
	 * Deletes portfolio filters.
	 * @param filterNames List<String>
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void deleteFilters(final List<String> filterNames) {
		
		if (filterNames.size() > 1000) {
			throw new LocalizedException(ScenarioErrorCode.INVALID_INPUT,
					"list.too.large.error.fmt",
					new Object[] { 1000 });
		}
		// An empty list returns without running a statement, which would otherwise have an empty
		// IN list.
		if (filterNames.isEmpty()) {
			return;
		}

		// we will not check whether the filter name exists in the
		// portfolio_filter table.
		String conj = "";
		// The capacity of 9 characters per name fits "upper(?),"; for 3 names the list becomes
		// "upper(?),upper(?),upper(?)".
		StringBuilder sb = new StringBuilder(filterNames.size() * 9);
		for(int i = 0; i < filterNames.size(); i++) {
			sb.append(conj).append("upper(?)");
			conj = ",";
		}
		String sql = "delete from portfolio_filter where upper(filter_name) in (" + sb.toString() + ")";
		// Each name binds to one placeholder in list order, and names that match no stored filter
		// delete nothing.
		jdbcTemplate.update(sql, filterNames.toArray());
	}



}
