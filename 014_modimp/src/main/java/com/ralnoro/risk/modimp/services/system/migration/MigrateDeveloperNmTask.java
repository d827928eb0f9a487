/*
 * Fills developer_nm in five tables for each row where it is null, using the user display name
 * looked up from that row's created_user_id. Each table gets one select and one batch update, and
 * preInitUpgrade always returns true.
 */
package com.ralnoro.risk.modimp.services.system.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Look up the display name for each model, model group, mapping, mitigation map, and program that has
 * no developer name yet.  Save that back to the table.
 */
class MigrateDeveloperNmTask extends MigrateTask {

	private final UpgradeServiceImpl upgradeService;

	static final String FEATURE_2_4_DEVELOPER_NM = "2_4_developer_nm";

	public MigrateDeveloperNmTask(UpgradeServiceImpl upgradeServiceImpl) {
		super(FEATURE_2_4_DEVELOPER_NM);
		this.upgradeService = upgradeServiceImpl;
	}

	@Override
	public boolean preInitUpgrade() {
		return migrateDeveloperNm();
	}

	/**
	 * Each call needs the table's own primary key column, because that column is both selected and
	 * used in the update's where clause.
	 */
	private boolean migrateDeveloperNm() {
		migrateDeveloperNmForTable("mim_model", "model_sk");
		migrateDeveloperNmForTable("model_group", "model_group_sk");
		migrateDeveloperNmForTable("model_group_mapping", "model_group_mapping_sk");
		migrateDeveloperNmForTable("mitigation_map", "mitigation_map_sk");
		migrateDeveloperNmForTable("mip_program", "mip_program_sk");
		return true;
	}

	private void migrateDeveloperNmForTable(String tableName, String skColumnName) {
		List<Map<String, Object>> rows =
				this.upgradeService.jdbcTemplate.queryForList(getSelectAuthorNmSql(tableName, skColumnName));
		if(rows.isEmpty()) {
			return;
		}
		// A session is opened only when a table has rows to update, and before the display name
		// lookups.
		this.upgradeService.ensureSession();
		ArrayList<Object[]> batchArgs = new ArrayList<>(rows.size());
		for(Map<String,Object> map : rows) {
			String createdUserId = (String) map.get("created_user_id");
			Object userName = this.upgradeService.wipProxyService.getUserDisplayName(createdUserId);
			// Values follow the update's placeholder order: display name first, then the row's sk.
			Object[] arg = new Object[] { userName, map.get(skColumnName) };
			batchArgs.add(arg);
		}
		this.upgradeService.jdbcTemplate.batchUpdate(getUpdateAuthorNmSql(tableName, skColumnName), batchArgs);
	}

	/**
	 * The table and column names are formatted straight into the SQL, so only fixed identifiers
	 * such as those in migrateDeveloperNm are passed.
	 */
	static String getUpdateAuthorNmSql(String tableName, String skColumnName) {
		return String.format("update %s set developer_nm = ? where %s = ?", tableName, skColumnName);
	}

	static String getSelectAuthorNmSql(String tableName, String skColumnName) {
		return String.format("select %s, created_user_id from %s where developer_nm is null",
				skColumnName, tableName);
	}
}
