package com.ralnoro.stress.jdbc;

import com.ralnoro.stress.config.bean.KeyValue;
import com.ralnoro.stress.rest.reps.ProjectProperty;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;
import com.ralnoro.stress.rest.services.DataLoadService;
import com.ralnoro.stress.rest.services.IProjectPropertyService;
import com.ralnoro.stress.taxonomy.DpmUtil;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.SASCodeExecutorCapture;

import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * special DataSetFileResultSet extension that determines the data import structures based on the DPM Taxonomy, and
 * the Taxonomy Package's hierarchies
 */
public class LandingDataImportResultSet extends FileLoader.DataSetFileResultSet {

	/** field name for legal entity id */
	private static final String LEGAL_ENTITY_ID = "LEGAL_ENTITY_ID";
	
	/** field name for report_as_of_date */
	private static final String REPORT_AS_OF_DT = "REPORT_AS_OF_DT";

	/** alias of the formatted report as of date field */
	private static final String REPORT_AS_OF_DT_FMT = "ROAD_FMT";

	/** field name for template code field */
	private static final String TEMPLATE_CD = "TEMPLATE_CD";
	
	/** field name for column code field */
	public static final String COLUMN_CD = "COLUMN_CD";
	
	/** field name for row code field */
	public static final String ROW_CD = "ROW_CD";
	
	/** field name for sheet code field */
	public static final String SHEET_CD = "SHEET_CD";
	
	/** field name for cell value field */
	private static final String CELL_VAL = "CELL_VAL";
	
	/** field for the data location */
	private static final String DTL_DATA_LOC = "DTL_DATA_LOC";

	/** field headers for this result set */
	private String[] HEADERS;

	/** the name of the legal entity hierarchy */
	private String entityHierName;

	/** the hierarchy prefix, derived from the hierarchy structure */
	private String hierPrefix;

	/** JdbcTemplate needed for lookups */
	private JdbcTemplate jdbcTemplate;

	/** taxonomy pack needed for structure */
	private TaxonomyPackage taxPack;

	/** time periods period type expected by the table loader / API */
	private String periodType;
	
	/** the data set path this result set is based on (used for property storage) */
	private String dsPath;

	/** the file system location of the data set (used for property storage) */
	private String dsFilePath;

	/** the last modified data of the file (used for property storage) */
	private String lastModified;

	/** the dimensions for which the current record must be returned again, not padded */
	private Set<DpmUtil.Dim> returnRecordAgainNotPadded = new HashSet<DpmUtil.Dim>();

	/** the associated project property */
	private ProjectProperty projProperty;

	/** the name space of the associated property */
	private static final String NAME_SPACE = "RegCap";

	/** last modified property key name */
	private static final String LAST_MODIFIED_PROP = "LastModified";

	/** location property key name */
	private static final String LOCATION_PROP = "Location";

	/** the description */
	private static final String DESCRIPTION = "Auto generated for package data load";
	
	/**
	 * construct with the given SASCodeExecutorCapture (used to resolve the file as internal sas), associated JDBC
	 * template and associated TaxonomyPackage
	 * @param sas the sas code executor
	 * @param dsPath the data set path in the sas session
	 * @param dsFilePath the file system location of the data set
	 * @param lastModified the last modified date of the file
	 * @param jdbcTemplate the associated jdbc template 
	 * @param taxPack the associated taxonomy package
	 * @throws IOException io exception
	 * @throws SQLException sql exception
	 */
	public LandingDataImportResultSet(SASCodeExecutorCapture sas, String dsPath, String dsFilePath, String lastModified, JdbcTemplate jdbcTemplate, 
			TaxonomyPackage taxPack) throws IOException, SQLException, Exception {
		// obs=1 reads just one row, enough to set up column metadata. The real rows are loaded by
		// setHierarchyPrefix through resetData.
		super(sas.getJdbcTemplate(), "select *, REPORT_AS_OF_DT FORMAT=DATE7. as ROAD_FMT from " + dsPath + " (obs=1)");

		// The entity hierarchy name becomes the header that maps to LEGAL_ENTITY_ID in getString.
		entityHierName = jdbcTemplate.queryForObject(
			"select hierarchy_nm from hierarchy_definition hd where hierarchy_definition_sk = "
			+ taxPack.getEntityHierarchyKey(), String.class);
		this.jdbcTemplate = jdbcTemplate;
		this.taxPack = taxPack;
		this.dsPath = dsPath;
		this.dsFilePath = dsFilePath;
		this.lastModified = lastModified;
	}


	/**
	 * get all the headers for this file
	 * @return the headers
	 */
	@Override
	public String[] getHeaders() {
		// Stays null until setHierarchyPrefix is called; before that, getColumnCount throws.
		return HEADERS;
	}

	/**
	 * gets the count of columns
	 * @return the count of columns
	 */
	@Override
	public int getColumnCount() {
		return HEADERS.length;
	}

	/**
	 * get string for the give column label
	 * @param columnLabel the column label
	 * @return the string value 
	 */
	@Override
	public String getString(String columnLabel) {
		return getString(columnLabel, true);
	}

	/**
	 * get string for the give column label
	 * @param columnLabel the column label
	 * @param pad true if padding should occur
	 * @return the string value 
	 */
	public String getString(String columnLabel, boolean pad) {
		String value = null;
		this.wasNull = true;

		// The period type is queried once and cached. queryForObject fails unless the query
		// returns exactly one row.
		if (columnLabel.equals(DataLoadService.DataLoadColumn.PERIOD_TYPE.getCode())) {
			if (periodType == null) {
				String sql =
						"select distinct tp.period_type_cd from time_period tp join taxonomy_package_def tpd on tpd.taxonomy_package_def_sk = "
								+ taxPack.getKey()
								+ " join hierarchy_line_item hli on tpd.time_hierarchy_definition_sk = hli.hierarchy_definition_sk"
								+ " and hli.period_id = tp.period_id" + " and hli.level_no = tpd.time_level_no";

				periodType = jdbcTemplate.queryForObject(sql, String.class);
			}
			
			value = periodType;
		} else if (columnLabel.equals(entityHierName)) {

			// entity hierarchy
			value = super.getString(LEGAL_ENTITY_ID);
		} else if (columnLabel.equals(SHEET_CD) || columnLabel.equals(ROW_CD) || columnLabel.equals(COLUMN_CD)) {

			// if sheet / row /column, just get the code and trim it
			value = super.getString(columnLabel).trim();
		} else if (columnLabel.equals(DataLoadService.DataLoadColumn.MEASURE_VALUE.getCode())) {

			// get the cell value
			value = super.getString(CELL_VAL).trim();
		} else if (columnLabel.equals(DataLoadService.DataLoadColumn.PROPERTY_ID.getCode())) {
			// A property id is only given when the row has a data location. Asking for it can
			// create or update the project property as a side effect.
			String dataLoc = super.getString(DTL_DATA_LOC);
			if (dataLoc != null && !dataLoc.trim().isEmpty()) {
				value = Integer.toString(getProjectProperty().getKey());
			}
		} else {
			String templateCd = DpmUtil.getTemplateCode(super.getString(TEMPLATE_CD));

			DpmUtil.Dim dim = null;
			String code = null;

			if (columnLabel.equals(hierPrefix + "_X")) {
				code = COLUMN_CD;
				dim = DpmUtil.Dim.X;
			} else if (columnLabel.equals(hierPrefix + "_Y")) {
				code = ROW_CD;
				dim = DpmUtil.Dim.Y;
			} else if (columnLabel.equals(hierPrefix + "_Z")) {
				code = SHEET_CD;
				dim = DpmUtil.Dim.Z;
			}

			if (code != null) {

				// dynamic hierarchy based on provided data
				value = super.getString(code);

				// A code shorter than three characters is emitted twice for each dimension: first
				// padded, then unpadded on the repeated row that next() keeps current. Calling
				// getString for the same hierarchy column again therefore flips the state, so
				// callers must read each column once per row.
				if (pad && value.length() < 3) {

					// only do this if the incoming value is less than three characters - if it is three characters (or more)
					// we won't even do this

					// short codes return the padded version once followed by the non padded version next
					if (returnRecordAgainNotPadded.contains(dim)) {
						returnRecordAgainNotPadded.remove(dim);
						pad = false;
					} else {
						returnRecordAgainNotPadded.add(dim);
						pad = true;
					}
				}

				value = DpmUtil.getLiKey(templateCd, dim, value, pad);
			}
		}

		this.wasNull = (value == null);
		return value;
	}

	/**
	 * resets the internal data set
	 * @param sql the sql statement to retrieve the data
	 * @param varsWithMissing the var names that have missing values
	 */
	@Override
	public void resetData(String sql, String... varsWithMissing) throws SQLException {
		// Clears any pending repeat so the new data starts on its own first row rather than
		// repeating a row from the old data.
		if (returnRecordAgainNotPadded != null) {
			returnRecordAgainNotPadded.clear();
		}

		super.resetData(sql, varsWithMissing);
	}

	/**
	 * advance to next row - overridden here because
	 * short codes return the same row twice, padded and then non-padded.
	 * @return true if there is a row left
	 */
	@Override
	public boolean next() {
		// While any dimension still waits for its unpadded pass, the cursor does not move, so the
		// same row is returned again.
		if (returnRecordAgainNotPadded != null && !returnRecordAgainNotPadded.isEmpty()) {
			// stay on same record
			return true;
		} else {
			return super.next();
		}
	}

	/**
	 * get the date of the current record
	 * @param columnLabel the column label
	 * @return the date object or null
	 */
	@Override
	public Date getDate(String columnLabel) {
		Date date = null;
		if (columnLabel.equals(DataLoadService.DataLoadColumn.MEASURE_DATE.getCode())) {
			// Only the measure date column is supported, and it reads the DATE7.-formatted alias;
			// every other label gives null.
			date = super.getDate(REPORT_AS_OF_DT_FMT);
		}
		this.wasNull = (date == null);
		return date;
	}

	/**
	 * hierarchy prefixes need to be set on a per sheet basis, therefore, if you want to retrieve an additional set
	 * of hierarchy values, set the hierarchy above using this method
	 * @param hierPrefix the hierarchy prefix to use
	 * @param version the hierarchy version
	 * @throws Exception exception
	 */
	public void setHierarchyPrefix(String hierPrefix, String version) throws Exception {

		// The filter uses the raw prefix, with quotes doubled, before the trim and space
		// replacement below. Only rows with a non-missing CELL_VAL are loaded.
		resetData("select *, REPORT_AS_OF_DT FORMAT=DATE7. as ROAD_FMT from " + dsPath + " where template_cd = '" + hierPrefix.replace("'", "''") + "' and not "
				+ CELL_VAL + " is null", CELL_VAL);
		
		// The normalized prefix, e.g. "C 01.00" becomes "C_01.00", names the hierarchy columns and
		// their lookup.
		hierPrefix = hierPrefix.trim().replaceAll(" ", "_");
		
		// get the count of z levels  - this must be 1 or 0
		int zCount = jdbcTemplate.queryForObject(
				"select count(*) from hierarchy_definition where hierarchy_nm = ?  and hierarchy_version_txt = ?",
				Integer.class, hierPrefix + "_Z", version);
		
		this.hierPrefix = hierPrefix;
		
		int idx = 0;

		// One header per DataLoadColumn, plus the entity, X and Y headers, plus the Z header when
		// zCount is 1. A zCount above 1 leaves trailing null headers.
		HEADERS = new String[DataLoadService.DataLoadColumn.values().length + 3 + zCount];

		for (DataLoadService.DataLoadColumn col : DataLoadService.DataLoadColumn.values()) {
			HEADERS[idx++] = col.getCode();
		}
		
		HEADERS[idx++] = entityHierName;
		HEADERS[idx++] = hierPrefix + "_X";
		HEADERS[idx++] = hierPrefix + "_Y";

		// only one z level supported currently
		if (zCount == 1) {
			HEADERS[idx++] = hierPrefix + "_Z";
		}
	}

	/**
	 * get the current project property, which handles property updates if they have changed (uses autocommit on the
	 * property service so be careful)
	 * 
	 * @return the project property
	 */
	private ProjectProperty getProjectProperty() {

		if (projProperty == null) {

			IProjectPropertyService projPropService =
					(IProjectPropertyService) BeanGetter.getBean("projectPropertyService");

			List<ProjectProperty> existing =
					projPropService.listProjectProperties(taxPack.getProjectKey(), dsPath, NAME_SPACE);
			if (!existing.isEmpty()) {

				// one exists, if anything has changed, we need to update it
				boolean update = false;
				// Only the first property with this name is used. Only the LastModified and
				// Location values are compared.
				projProperty = existing.get(0);

				for (KeyValue keyValue : projProperty.getProperties()) {
					if (keyValue.getKey().equals(LAST_MODIFIED_PROP) && !keyValue.getValue().equals(lastModified)) {
						update = true;
						keyValue.setValue(lastModified);
					} else if (keyValue.getKey().equals(LOCATION_PROP) && !keyValue.getValue().equals(dsFilePath)) {
						update = true;
						keyValue.setValue(dsFilePath);
					}
				}

				// if we have to update, first remove the references to this property
				// in data_point_value table
				if (update) {
					// References in data_point_value are cleared before the update, so values
					// loaded earlier no longer point to the changed property.
					jdbcTemplate.update("update data_point_value set property_def_sk = null where property_def_sk = "
							+ projProperty.getKey());

					projProperty = projPropService.updateProjectProperty(projProperty);
				}
			} else {
				// no props with this name, create one
				projProperty = new ProjectProperty();
				projProperty.setProjectKey(taxPack.getProjectKey());
				projProperty.setNamespace(NAME_SPACE);
				projProperty.setName(dsPath);
				projProperty.setDescription(DESCRIPTION);

				List<KeyValue> keyValues = new ArrayList<KeyValue>();
				keyValues.add(new KeyValue(LOCATION_PROP, dsFilePath));
				keyValues.add(new KeyValue(LAST_MODIFIED_PROP, lastModified));
				projProperty.setProperties(keyValues);

				// now create the property
				projProperty = projPropService.createProjectProperty(projProperty);
			}
		}

		return projProperty;
	}
}
