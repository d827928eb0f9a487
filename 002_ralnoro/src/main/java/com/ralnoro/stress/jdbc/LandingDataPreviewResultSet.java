/*
 * Wraps a SAS dataset of landing cells as a JDBC result set that reads like data point rows. The
 * constructor opens the dataset with the SAS option obs=1, so it sees at most one row. setFilters
 * then reloads it for one legal entity and a date range, and records the user and time once.
 * getString turns each target column name into a source column, a fixed value, or a data point key
 * built from the template, column, row and sheet codes. setFilters must run before period_id,
 * data_point_key, created_user_id or any timestamp is read, because those values come from fields
 * it sets.
 */
package com.ralnoro.stress.jdbc;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.taxonomy.DpmUtil;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.SASCodeExecutorCapture;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LandingDataPreviewResultSet extends FileLoader.DataSetFileResultSet {
	private final static String LEGAL_ENTITY_ID = "LEGAL_ENTITY_ID";
	private final static String REPORT_AS_OF_DT = "REPORT_AS_OF_DT";
	public final static String TEMPLATE_CD = "TEMPLATE_CD";
	public final static String SHEET_CD = "SHEET_CD";
	private final static String COLUMN_CD = "COLUMN_CD";
	private final static String ROW_CD = "ROW_CD";
	private final static String CELL_VAL = "CELL_VAL";
	/**
	 * One builder is reused for every row and cleared each time a data_point_key is read, so keys
	 * from earlier rows never carry over.
	 */
	DataKeyBuilder dataKeyBuilder = new DataKeyBuilder(4);
	private String legalEntityIdFilter;
	private String createdUserId;
	private Timestamp createdDTTM;
	private TimePeriod timePeriod;
	private String dsPath;
	public LandingDataPreviewResultSet(SASCodeExecutorCapture sas, String dsPath, boolean isUser) throws SQLException, IOException, Exception {
		super(sas.getJdbcTemplate(), "select * from " + dsPath + " (obs=1)");
		this.dsPath = dsPath;
	}
	/**
	 * currencyCdFilter is accepted but not used in the query built here.
	 */
	public void setFilters(TimePeriod timePeriod, String legalEntityIdFilter, String currencyCdFilter) throws SQLException {
		this.legalEntityIdFilter = legalEntityIdFilter;
		this.timePeriod = timePeriod;
		// Formats dates as SAS date literals, for example 1 March 2020 becomes "01MAR2020"d;
		// Locale.US keeps the month abbreviation in English whatever the server locale is.
		SimpleDateFormat format = new SimpleDateFormat("ddMMMyyyy", Locale.US);
		String startDate = format.format(timePeriod.getStartDate());
		String endDate = format.format(timePeriod.getEndDate());
		// escape single quotes so the filter value stays inside the SQL literal
		String escapedLegalEntityId = legalEntityIdFilter == null ? null : legalEntityIdFilter.replace("'", "''");
		// Both date bounds are inclusive, so rows dated exactly on the start or end date are kept.
		String sql = "select * from " + dsPath + " where " + REPORT_AS_OF_DT + " >= \"" + startDate + "\"d and " + REPORT_AS_OF_DT + " <= \"" + endDate + "\"d and " + LEGAL_ENTITY_ID + " = '" + escapedLegalEntityId
				+ "'";
		// The value column name is passed in lower case, matching how getString lower-cases its
		// labels.
		resetData(sql, CELL_VAL.toLowerCase());
		// Read once per filter call, so every row reports the same creating user and the same
		// timestamp.
		createdUserId = RiskSessionHolder.getSession().getUser().getName();
		createdDTTM = new Timestamp(System.currentTimeMillis());
	}
	@Override
	public void setFetchSize(int rows) throws SQLException {
	}
	@Override
	public String getString(String columnLabel) {
		String value = null;
		// Lower-casing makes label matching case-insensitive; any label not matched below is
		// passed to the parent in lower case.
		columnLabel = columnLabel.toLowerCase();
		if (columnLabel.equals("data_point_val")) {
			value = super.getString(CELL_VAL);
		} else if (columnLabel.equals("period_id")) {
			value = timePeriod.getId();
		} else if (columnLabel.equals("data_point_key")) {
			// Spaces and dots become underscores before upper-casing, for example "c 01.00"
			// becomes "C_01_00".
			String templateCd = super.getString(TEMPLATE_CD).replaceAll("[ \\.]", "_").toUpperCase();
			String columnCd = super.getString(COLUMN_CD).trim();
			String rowCd = super.getString(ROW_CD).trim();
			// The sheet code may be absent; a null sheet adds no Z part to the key.
			String sheetCd = super.getString(SHEET_CD) == null ? null : super.getString(SHEET_CD).trim();
			dataKeyBuilder.clear();
			dataKeyBuilder.push(legalEntityIdFilter, Dimension.DimensionType.ENTITY);
			dataKeyBuilder.push(DpmUtil.getLiKey(templateCd, DpmUtil.Dim.X, columnCd, true), Dimension.DimensionType.CUSTOM);
			dataKeyBuilder.push(DpmUtil.getLiKey(templateCd, DpmUtil.Dim.Y, rowCd, true), Dimension.DimensionType.CUSTOM);
			// Sheet "000" counts as no sheet, so the key then holds only the entity and the X and
			// Y items.
			if (sheetCd != null && !sheetCd.trim().equals("000")) {
				dataKeyBuilder.push(DpmUtil.getLiKey(templateCd, DpmUtil.Dim.Z, sheetCd, false), Dimension.DimensionType.CUSTOM);
			}
			value = dataKeyBuilder.generate(Dimension.DimensionType.ENTITY, Dimension.DimensionType.CUSTOM);
		} else if (columnLabel.equals("data_point_value_cd")) {
			// Every landing row is reported as a numeric data point.
			value = DataPointValue.DataPointType.numeric.getCode();
		} else if (columnLabel.equals("created_user_id")) {
			value = createdUserId;
		} else {
			value = super.getString(columnLabel);
		}
		return value;
	}
	@Override
	public Timestamp getTimestamp(String columnLabel) {
		return createdDTTM;
	}
}
