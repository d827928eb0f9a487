/*
 * Builds queries over taxonomy_package_def and maps each returned row to a TaxonomyPackage. The
 * static builders only create SQL text; a caller runs that text and passes this mapper to get one
 * bean per row. Both keyed builders go through getSQL, so every query shares the same table and
 * the ordering by package name. mapRow reads columns by name, so it depends on the select * from
 * that table.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class TaxonomyPackageMapper implements RowMapper<TaxonomyPackage> {
	
	/**
	 * Only the first argument is used as the filter. With no argument or a null array, the query
	 * has no where clause and returns every package, still ordered by name.
	 */
	public static String getSQL(String... whereClause) {
		String sql = "select * from taxonomy_package_def";
		if (whereClause != null && whereClause.length > 0) {
			sql += " where " + whereClause[0];
		}
		sql += " order by taxonomy_package_nm";

		return sql;
	}

	public static String getSQLByProject(int projectKey) {
		// For key 7 this yields "select * from taxonomy_package_def where project_definition_sk =
		// 7 order by taxonomy_package_nm".
		return getSQL("project_definition_sk = " + projectKey);
	}

	
	public static String getSQLByTaxonomyPackage(int taxPackKey) {
		return getSQL("taxonomy_package_def_sk = " + taxPackKey);
	}

	@Override
	public TaxonomyPackage mapRow(ResultSet rs, int rowNum) throws SQLException {
		TaxonomyPackage taxPack = new TaxonomyPackage();

		taxPack.setKey(rs.getInt("taxonomy_package_def_sk"));
		taxPack.setProjectKey(rs.getInt("project_definition_sk"));
		taxPack.setName(rs.getString("taxonomy_package_nm"));
		taxPack.setDescription(rs.getString("taxonomy_package_desc"));
		taxPack.setJurisdictionCode(rs.getString("owner_cd"));
		taxPack.setTimeHierarchy(rs.getInt("time_hierarchy_definition_sk"));
		taxPack.setTimeHierarchyLevel(rs.getInt("time_level_no"));
		taxPack.setEntityHierarchyKey(rs.getInt("entity_hierarchy_definition_sk"));
		taxPack.setLegalEntityCode(rs.getString("entity_li_key"));
		taxPack.setCurrencyCode(rs.getString("currency_cd"));
		taxPack.setTaxonomyCode(rs.getString("taxonomy_cd"));
		taxPack.setModuleCode(rs.getString("module_cd"));
		taxPack.setCreatedByUser(rs.getString("created_user_id"));
		taxPack.setCreatedTime(rs.getTimestamp("created_dttm"));
		taxPack.setUpdatedByUser(rs.getString("updated_user_id"));
		taxPack.setUpdatedTime(rs.getTimestamp("updated_dttm"));

		// The status is stored only when it differs from NotRun, so a package that never ran keeps
		// whatever default the bean has.
		JobStatus packStatus = JobStatus.valueOfCode(rs.getString("package_status_cd"));
		if (packStatus != JobStatus.NotRun) {
			taxPack.setPackageStatus(packStatus);
		}
		
		taxPack.setFilingStatus(rs.getString("filing_status_txt"));
		
		return taxPack;
	}

}
