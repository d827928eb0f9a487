package com.ralnoro.stress.jdbc;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.taxonomy.DpmUtil;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.SASCodeExecutorCapture;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * DataSetFileResultSet extension used to handle data preview records
 */
public class LandingDataPreviewResultSet extends FileLoader.DataSetFileResultSet {
	/** field name for legal entity id */
	private static final String LEGAL_ENTITY_ID = "LEGAL_ENTITY_ID";

	/** field name for report_as_of_date */
	private static final String REPORT_AS_OF_DT = "REPORT_AS_OF_DT";

	/** field name for template code field */
	public static final String TEMPLATE_CD = "TEMPLATE_CD";

	/** field name for sheet code field */
	public static final String SHEET_CD = "SHEET_CD";

	/** field name for column code field */
	private static final String COLUMN_CD = "COLUMN_CD";

	/** field name for row code field */
	private static final String ROW_CD = "ROW_CD";

	/** field name for cell value field */
	private static final String CELL_VAL = "CELL_VAL";

	/** helper class performs key generation */
	DataKeyBuilder dataKeyBuilder = new DataKeyBuilder(4);

	/** the legal entity id for this export */
	private String legalEntityIdFilter;

	/** the current user name */
	private String createdUserId;

	/** the created date / time */
	private Timestamp createdDTTM;

	/** the current time period for this export */
	private TimePeriod timePeriod;

	/** the path for the data set referenced */
	private String dsPath;
	
	/**
	 * construct with the given SASCodeExecutorCapture (used to resolve the file as internal sas) used to handle the
	 * given source file of the data file specified
	 * @param sas the sas code executor
	 * @param dsPath the data set path in the sas session
	 * @param isUser whether the data set is in the user area
	 * @throws IOException io exception
	 * @throws SQLException sql exception
	 */
	public LandingDataPreviewResultSet(SASCodeExecutorCapture sas, String dsPath, boolean isUser) throws SQLException,
			IOException, Exception {
		// obs=1 only sets up the structure; setFilters loads the real rows.
		super(sas.getJdbcTemplate(),  "select * from " + dsPath + " (obs=1)");
		this.dsPath = dsPath;
	}

	/**
	 * set the filters for this result set
	 * @param timePeriod the time period to filter by
	 * @param legalEntityIdFilter the legal entity key to filter by
	 * @param currencyCdFilter the currency code to filter by
	 * @throws SQLException exception
	 */
	public void setFilters(TimePeriod timePeriod, String legalEntityIdFilter, String currencyCdFilter)
			throws SQLException {
		this.legalEntityIdFilter = legalEntityIdFilter;
		this.timePeriod = timePeriod;

		// Uses a US locale so month names like "01JAN2020" match SAS date literals of the form
		// "..."d.
		SimpleDateFormat format = new SimpleDateFormat("ddMMMyyyy", Locale.US);

		String startDate = format.format(timePeriod.getStartDate());
		String endDate = format.format(timePeriod.getEndDate());
		

		String sql =
				"select * from " + dsPath + " where " + REPORT_AS_OF_DT + " >= \"" + startDate + "\"d and "
						+ REPORT_AS_OF_DT + " <= \"" + endDate + "\"d and " + LEGAL_ENTITY_ID + " = '"
						+ (legalEntityIdFilter == null ? null : legalEntityIdFilter.replace("'", "''")) + "'";

		resetData(sql, "cell_val");

		// force this so we don't hit the database every time
		createdUserId = RiskSessionHolder.getSession().getUser().getName();
		createdDTTM = new Timestamp(System.currentTimeMillis());
	}

	/**
	 * get string for the give column label
	 * @param columnLabel the column label
	 * @return the string value 
	 */
	@Override
	public String getString(String columnLabel) {
		String value = null;
		// Labels are lowercased, so matching ignores case; labels not handled here are passed on
		// lowercased.
		columnLabel = columnLabel.toLowerCase();
		if (columnLabel.equals("data_point_val")) {
			value = super.getString(CELL_VAL);
		} else if (columnLabel.equals("period_id")) {
			value = timePeriod.getId();
		} else if (columnLabel.equals("data_point_key")) {

			// use keys marshalling to generate the keys
			String templateCd = super.getString(TEMPLATE_CD).replaceAll("[ \\.]", "_").toUpperCase();
			String columnCd = super.getString(COLUMN_CD).trim();
			String rowCd = super.getString(ROW_CD).trim();
			String sheetCd = super.getString(SHEET_CD) == null ? null : super.getString(SHEET_CD).trim();

			dataKeyBuilder.clear();

			// the incoming source doesn't always have the correct values so we will force the filters
			dataKeyBuilder.push(legalEntityIdFilter, HierarchyCategory.HierarchyCategoryCode.ENTITY);

			dataKeyBuilder.push(DpmUtil.getLiKey(templateCd, DpmUtil.Dim.X, columnCd, true), HierarchyCategory.HierarchyCategoryCode.CUSTOM);
			dataKeyBuilder.push(DpmUtil.getLiKey(templateCd, DpmUtil.Dim.Y, rowCd, true), HierarchyCategory.HierarchyCategoryCode.CUSTOM);

			// check for null and a null default sheet code
			if (sheetCd != null && !sheetCd.trim().equals("000")) {
				dataKeyBuilder.push(DpmUtil.getLiKey(templateCd, DpmUtil.Dim.Z, sheetCd, false), HierarchyCategory.HierarchyCategoryCode.CUSTOM);
			}

			value = dataKeyBuilder.generate(HierarchyCategory.HierarchyCategoryCode.ENTITY, HierarchyCategory.HierarchyCategoryCode.CUSTOM);
		} else if (columnLabel.equals("data_point_value_cd")) {

			// defaulted currently as numeric
			value = DataPointValue.DataPointType.numeric.getCode();
		} else if (columnLabel.equals("created_user_id")) {
			value = createdUserId;
		} else {
			value = super.getString(columnLabel);
		}

		return value;
	}

	/**
	 * get timestamp for the give column label
	 * @param columnLabel the column label
	 * @return the created date / time, whatever the column label
	 */
	@Override
	public Timestamp getTimestamp(String columnLabel) {
		// Every timestamp column returns the creation time set in setFilters, and null before
		// setFilters is called.
		return this.createdDTTM;
	}
}
