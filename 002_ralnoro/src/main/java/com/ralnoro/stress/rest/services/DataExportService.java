/*
 * Exports the resolved values of one project sheet to an .xlsx file in the shared exported-data
 * directory on the server. The main export method first normalizes and checks its inputs. It then
 * resolves the project, iteration, sheet and an optional scenario or shock, and turns the given
 * li_keys plus that scenario or shock into SheetFilters for a SheetDataCache. ReportService
 * renders the sheet from that cache, and ImportSheetIterator walks the rendered cells. Matching
 * cells are kept as SortableOutputRow objects, sorted by measure date and then by line-item order,
 * and written as rows with a measure_value column followed by metadata columns. The workbook goes
 * through a temp file that ServerFileService copies to the server, and a DataExport event is
 * recorded.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.output.ImportSheetIterator;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.reps.ServerExportedSheetInfo;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.services.event.DataExportEventDetail;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.ExcelLoader;
import com.ralnoro.stress.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class DataExportService implements IDataExportService {
	private static final Log log = LogFactory.getLog(DataExportService.class);
	/**
	 * Set by the constructor, so it holds the most recently constructed instance and stays null
	 * until one is built.
	 */
	public static IDataExportService dataExportService;

	/**
	 * Built once over the injected data source; used by the slicer li_key check and the shock
	 * lookup queries.
	 */
	private JdbcTemplate jdbcTemplate;

	@Autowired
	public DataExportService(AtomikosNonXADataSourceBean dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		dataExportService = this;
	}

	/**
	 * Returns info whose path is the exported-data directory plus "/" plus outputFilename. Any
	 * StressException from validation, lookups or filter checks is raised before anything is
	 * written.
	 */
	@Override
	public ServerExportedSheetInfo exportSheetWithResolvedValuesToServer(
			int projectId, Integer iterationNum, String sheetName,
			String outputFilename, List<String> liKeys, String scenarioName,
			String exportValueTypes, String shockNameOnFilterAxis)
			throws Exception {
		validateOutputFilename(outputFilename);
		// A null value becomes "N", and the result is upper-cased, so later checks for "N" and "T"
		// see only capital letters.
		exportValueTypes = validateExportValueTypes(exportValueTypes);
		// Replacing null with an empty list lets validateLiKeys and the event detail use the list
		// without null checks.
		liKeys = (liKeys == null ? new ArrayList<String>(0) : liKeys);

		if (scenarioName != null) {
			scenarioName = scenarioName.trim();
			if (scenarioName.length() == 0) {
				scenarioName = null; // will be ignored
			}
		}
		// As with the scenario name, a blank shock name is treated as absent.
		if (shockNameOnFilterAxis != null) {
			shockNameOnFilterAxis = shockNameOnFilterAxis.trim();
			if (shockNameOnFilterAxis.length() == 0) {
				shockNameOnFilterAxis = null;
			}
		}
		/**
		 * Only one of scenarioName or shockNameOnFilterAxis can be used.
		 */
		if (shockNameOnFilterAxis != null) {
			scenarioName = null;
		}
		Project project = getRequiredProject(projectId);
		// A null or 0 iteration number means the project's current iteration. Any other number is
		// looked up through ConfigService, so 3 means the key of iteration 3 of this project.
		int iterationKey = (iterationNum == null || iterationNum.intValue() == 0) ? project.getCurrentIterationKey()
				: ConfigService.configService.getProjectIteration(projectId, iterationNum).getIterationKey();
		Scenario scen = null;
		if (scenarioName != null) {
			scen = getScenarioNamed(project.getProjectKey(), scenarioName);
			if (scen == null) {
				throw new StressException(
						"services.dataexport.scenario.not.found.in.project.fmt.txt",
						new Object[] { scenarioName, projectId });
			}
		}
		Sheet sheet = getSheetNamed(sheetName, projectId);
		if (sheet == null) {
			throw new StressException(
					"services.sheet.with.name.not.found.fmt.txt",
					new Object[] { sheetName });
		}
		// validateLiKeys runs first and rejects keys not on a slicer axis. liKeysToSheetFilters
		// then rejects unknown keys and two keys from the same hierarchy.
		validateLiKeys(project, sheet, liKeys);
		List<SheetFilter> givenFilters = liKeysToSheetFilters(projectId, liKeys);
		String shockLiKey = null;
		if (shockNameOnFilterAxis != null) {
			// only add a filter for the shock if some of its data loaded
			shockLiKey = getShockLiKeyForShockNameHavingDataLoaded(
					shockNameOnFilterAxis, projectId);
			if (shockLiKey != null) { // add a filter for the shock
				SheetFilter shockFilter = new SheetFilter();
				shockFilter.setLiKey(shockLiKey);
				shockFilter.setHierarchyKey(HierarchyService.hierarchyService
						.getShockHierarchyKey());
				shockFilter.setDimensionType(Dimension.DimensionType.SCENARIO);
				givenFilters.add(shockFilter);
			}
		}
		if (scen != null) {
			// add a filter for the scenario
			SheetFilter scenFilter = new SheetFilter();
			scenFilter.setLiKey(scen.getLiKey());
			scenFilter
					.setHierarchyKey(HierarchyService.hierarchyService
							.getScenarioHierarchyKey());
			scenFilter.setDimensionType(Dimension.DimensionType.SCENARIO);
			givenFilters.add(scenFilter);
		}

		// All filters, given plus scenario or shock, go into the cache. validateFilters then
		// throws if a hierarchy the sheet requires still has no filter.
		SheetDataCache cache = new SheetDataCache(
				SheetService.sheetService, project, iterationKey, givenFilters);
		ProjectSheetData projSheetData = cache.getProjectSheetData(
				false, sheet.getSheetKey());
		validateFilters(projSheetData, sheet.getSheetKey());
		// build the report workbook whose cells hold the resolved values
		XSSFWorkbook wb = ReportService.reportService.getExcel(cache, null);
		ExcelLoader excelLoader = new ExcelLoader(wb);
		// Each value from this iterator carries a tuple. Positions 0, 1 and 2 are read below as
		// the sheet name, column index and row index inside wb.
		ImportSheetIterator sheetIt = new ImportSheetIterator(null, cache,
				excelLoader);

		XSSFWorkbook outWb = new XSSFWorkbook();
		CellStyle cellDateStyle = outWb.createCellStyle();
		CreationHelper createHelper = outWb.getCreationHelper();

		// Applied below only to metadata cells holding a Date, so they show as yyyy-MM-dd instead
		// of a serial number.
		cellDateStyle.setDataFormat(createHelper.createDataFormat().getFormat(
				"yyyy-MM-dd"));
		XSSFSheet outSheet = outWb.createSheet("ExportedData");
		Map<String, Integer> colNameToColNum = new HashMap<String, Integer>();
		// Column 0 is reserved for the value. New metadata names take colNameToColNum.size() as
		// their column, so after measure_value the first new name gets 1 and the next gets 2.
		final int VALUE_COL_NUM = 0;
		colNameToColNum.put("measure_value", VALUE_COL_NUM);
		int outRowNum = 0;
		XSSFRow headerRow = outSheet.createRow(outRowNum++);
		XSSFCell headerCell = headerRow.createCell(VALUE_COL_NUM,
				Cell.CELL_TYPE_STRING);
		headerCell.setCellValue("measure_value");
		
		int dataPointCount = 0;
		final int SHEET_ID = 0;
		final int COLUMN_ID = 1;
		final int ROW_ID = 2;

		int nonHeaderCells = 0;
		// Read once so the per-cell debug messages cost nothing when debug logging is off.
		final boolean debug = log.isDebugEnabled();

		// Fetched once and shared by every SortableOutputRow, whose compareTo reads it to order
		// hierarchy columns.
		Map<String, Map<String, Integer>> hierColNameToLiKeyToLiOrder = sheetIt
				.getHierColumnSortInfo();
		List<SortableOutputRow> inMemoryRows = new ArrayList<SortableOutputRow>();

		while (sheetIt.hasNext()) {
			TupleValue<?> value = sheetIt.next();
			// The iterator can yield values from other sheets of the cache. Only values from the
			// requested sheet, and only non-null ones, are kept.
			if (sheetIt.getCurrentSheetKey() != sheet.getSheetKey()
					|| value == null) {
				continue;
			}
			// columns in order: sheetName, colPos, rowPos, many other columns
			XSSFSheet excelSheet = wb.getSheet(value.getTuple(SHEET_ID));
			XSSFRow excelRow = excelSheet.getRow(Integer.parseInt(value
					.getTuple(ROW_ID)));
			XSSFCell excelCell = excelRow.getCell(Integer.parseInt(value
					.getTuple(COLUMN_ID)));

			// nonHeaderCells counts every non-header cell of the sheet, including those skipped
			// below for their type.
			if (!sheetIt.wasHeader()) {
				nonHeaderCells++;
				int cellType = excelCell.getCellType();
				String rawValue = excelCell.getRawValue();

				if (debug) {
					log.debug("Raw value " + nonHeaderCells + ":" + rawValue);
				}

				// "N" takes numeric and formula cells and "T" takes string and blank cells. These
				// sets do not overlap, so at most one flag is true. With "NT", a formula cell gets
				// toNumber only, and a boolean or error cell is skipped.
				boolean toNumber = exportValueTypes.contains("N")
						&& (cellType == Cell.CELL_TYPE_NUMERIC || cellType == Cell.CELL_TYPE_FORMULA);
				boolean toString = exportValueTypes.contains("T")
						&& (cellType == Cell.CELL_TYPE_STRING || cellType == Cell.CELL_TYPE_BLANK);
				if (!toNumber && !toString) {
					if (debug) {
						log.debug("Cell not being processed.  NonHeaderCell#="
								+ nonHeaderCells + ", rawValue=" + rawValue
								+ ", cellType=" + cellType);
					}
					continue;
				}

				// The metadata is taken while the iterator is still on this value, before the next
				// call to next() moves it on.
				Map<String, Object> colNameToColValues = sheetIt
						.getExportedValueMetadata_colNamesToColValues(projectId);

				inMemoryRows.add(new SortableOutputRow(colNameToColValues,
						excelCell, toNumber, toString,
						hierColNameToLiKeyToLiOrder));
			}
		}// while(sheetIt.hasNext()
		// Every kept row is held in memory until this sort, because output order depends on dates
		// and line-item positions rather than on iteration order.
		Collections.sort(inMemoryRows);
		for (SortableOutputRow inMemoryRow : inMemoryRows) {
			Map<String, Object> colNameToColValues = inMemoryRow.outputRowMeta_colNameToColValue;

			XSSFRow outRow = outSheet.createRow(outRowNum++);
			XSSFCell cell;

			for (String colName : colNameToColValues.keySet()) {

				// Header cells are made the first time a metadata name is seen. Column numbers
				// therefore follow the order in which names are first met across the sorted rows.
				Integer colNum = colNameToColNum.get(colName);
				if (colNum == null) {
					colNum = colNameToColNum.size();
					colNameToColNum.put(colName, colNum);
					cell = headerRow.createCell(colNum, Cell.CELL_TYPE_STRING);
					cell.setCellValue(colName);
				}

				Object cellValue = colNameToColValues.get(colName);

				// Only String and Date metadata values are written. Other types are logged, and
				// their cell is left uncreated.
				if (cellValue instanceof String) {
					cell = outRow.createCell(colNum, Cell.CELL_TYPE_STRING);
					cell.setCellValue((String) cellValue);
				} else if (cellValue instanceof Date) {
					cell = outRow.createCell(colNum, Cell.CELL_TYPE_NUMERIC); // dates are stored as numbers
					cell.setCellValue((Date) cellValue);
					cell.setCellStyle(cellDateStyle);
				} else {
					log.warn("Cell value not used!  "
							+ (cellValue == null ? "null" : cellValue
									.toString()));
				}

			}

			// measure value column
			XSSFCell sheetCell = inMemoryRow.sheetCell;
			cell = outRow
					.createCell(
							VALUE_COL_NUM,
							(inMemoryRow.toNumber ? Cell.CELL_TYPE_NUMERIC
									: Cell.CELL_TYPE_STRING));
			// getNumericCellValue returns the cached result of a formula cell. If it throws
			// IllegalStateException, the value cell stays empty.
			if (inMemoryRow.toNumber) {
				// sheetCell is not always numeric. Sometimes it is a formula.
				double resolvedValue;
				try {
					resolvedValue = sheetCell.getNumericCellValue();
					cell.setCellValue(resolvedValue);
				} catch (IllegalStateException e) {
					if (debug) {
						// export a missing value
						log.debug(
								"Could not get numeric value for cell with the following raw value, it will be exported with an empty cell which translates to a missing value when in a sas data set: "
										+ sheetCell.getRawValue(), e);
					}
				}
			} else if (inMemoryRow.toString) {
				try {
					String resolvedValue = sheetCell.getStringCellValue();
					// A leading apostrophe is dropped, so "'007" is exported as "007".
					if (resolvedValue.startsWith("'")) {
						resolvedValue = resolvedValue.substring(1);
					}
					cell.setCellValue(resolvedValue);
				} catch (IllegalStateException e) {
					if (debug) {
						// export a missing value
						log.debug(
								"Could not get string value for cell with the following raw value, it will be exported with an empty cell: "
										+ sheetCell.getRawValue(), e);
					}
				}
			} else {
				if (debug) {
					int cellType = sheetCell.getCellType();
					String rawValue = sheetCell.getRawValue();
					log.debug("Cell not being processed.  NonHeaderCell#="
							+ nonHeaderCells + ", rawValue=" + rawValue
							+ ", cellType=" + cellType);
				}
			}

			// Counts every written row, including rows whose value cell stayed empty. The count
			// goes into the event detail.
			dataPointCount++;
		} // end of producing output spreadsheet to save

		log.debug("Non-header cell count:" + nonHeaderCells);

		// The workbook is written to a local temp file first, which the finally block deletes
		// whatever the outcome.
		File tempFile = File.createTempFile("exported_data", ".xlsx");

		try {
			FileOutputStream fos = new FileOutputStream(tempFile);
			outWb.write(fos);
			fos.close();
			// Goes to the shared exported-data directory under the caller's filename.
			// validateOutputFilename has already rejected ".." path segments.
			ServerFileService.serverFileService.copyMidTierFileToServer(tempFile
					.getCanonicalPath(), getPublicExportedDataDir(),
					outputFilename);

			ServerExportedSheetInfo out = new ServerExportedSheetInfo();
			out.setServerFilepathToExportedSheet(getPublicExportedDataDir()
					+ "/" + outputFilename);
			Event event = new Event();
			event.setCode(EventCode.DataExport);
			event.setDescription("Exported data");
			DataExportEventDetail detail = new DataExportEventDetail();
			event.setEventDetail(detail);
			detail.dataPointCount = dataPointCount;
			detail.liKeys = liKeys;
			detail.fromSheetName = sheetName;
			detail.iterationNum = iterationNum;
			detail.outputFileDirectory = getPublicExportedDataDir();
			detail.outputFilename = outputFilename;
			detail.projectId = projectId;
			detail.projectName = project.getProjectName();
			EventService.eventService.addEvent(event);
			return out;
		} catch (StressException e) {
			throw e;
		} catch (Exception e) {
			log.error("Error while saving excel file", e);
			throw new StressException(
					"services.dataexport.failed.to.save.excel.file.fmt.txt",
					new Object[] { e.getMessage() }, e);
		} finally {
			// Cleanup failures are ignored so they cannot replace the return value or the
			// exception already being thrown.
			try {
				tempFile.delete();
			} catch (Exception e) {
			}
			try {
				if (outWb != null) {
					outWb.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The CTE gathers each distinct loaded li_key for the shock name in the project, together with
	 * its run's end time, then keeps the rows with the latest end time. If runs ended at t1 < t2
	 * and both loaded key X, it returns X. If the latest run has two different keys, or there are
	 * no rows, it returns null.
	 */
	private String getShockLiKeyForShockNameHavingDataLoaded(String shockName,
			int projectKey) {
		String sql = "with a as ( \n"
				+ "select distinct vs.li_key, mgr.ended_dttm \n"
				+ "from variable_shock vs \n"
				+ "join model_group_run mgr on vs.model_group_run_sk=mgr.model_group_run_sk \n"
				+ "join project_definition pd on mgr.project_definition_sk=pd.project_definition_sk \n"
				+ "where vs.shock_nm=? and pd.project_definition_sk=? and vs.data_loaded_flg=1 \n"
				+ ") \n"
				+ "select li_key from a where ended_dttm=(select max(ended_dttm) from a ) \n";
		List<String> liKeys = jdbcTemplate.queryForList(sql, String.class,
				shockName, projectKey);
		// only a single row from the latest run is accepted; no rows or more
		// than one row means no shock having data loaded was found.
		if (liKeys.size() == 0 || liKeys.size() > 1) {
			return null;
		} else {
			return liKeys.get(0);
		}
	}

	/**
	 * One exported data point: its metadata columns, the source cell in the rendered workbook, the
	 * chosen value type, and the shared hierarchy sort info.
	 */
	private class SortableOutputRow implements Comparable<SortableOutputRow> {
		private Map<String, Object> outputRowMeta_colNameToColValue;
		private XSSFCell sheetCell;
		private boolean toNumber;
		private boolean toString;
		private Map<String, Map<String, Integer>> hierColNameToLiKeyToLiOrder;

		SortableOutputRow(Map<String, Object> meta, XSSFCell cell,
				boolean toNumber, boolean toString,
				Map<String, Map<String, Integer>> hierColNameToLiKeyToLiOrder) {
			this.outputRowMeta_colNameToColValue = meta;
			this.sheetCell = cell;
			this.toNumber = toNumber;
			this.toString = toString;
			this.hierColNameToLiKeyToLiOrder = hierColNameToLiKeyToLiOrder;
		}

		@Override
		public int compareTo(SortableOutputRow that) {
			int rc;
			/**
			 * First: order by the measure date.
			 */
			if ((rc = compareDate(that)) != 0) {
				return rc;
			}

			/**
			 * Second: order by the li_key position of each hierarchy column.
			 */
			for (String hierColName : hierColNameToLiKeyToLiOrder.keySet()) {
				// liKeys used in this hier
				String thatLiKey = (String) that.outputRowMeta_colNameToColValue
						.get(hierColName);
				String thisLiKey = (String) this.outputRowMeta_colNameToColValue
						.get(hierColName);
				Map<String, Integer> liKeyToLiOrder = hierColNameToLiKeyToLiOrder
						.get(hierColName);
				Integer thatOrder = liKeyToLiOrder.get(thatLiKey);
				Integer thisOrder = liKeyToLiOrder.get(thisLiKey);
				if (thisOrder == null) {
					rc = (thatOrder == null) ? 0 : -1;
				} else if (thatOrder == null) {
					rc = 1;
				} else {
					rc = thisOrder.compareTo(thatOrder);
				}
				if (rc != 0) {
					return rc;
				}
			}
			return 0;
		}

		/**
		 * Names the metadata column holding the measure date, which compareDate reads.
		 */
		private final String MEASURE_COL_NAME = DataLoadService.DataLoadColumn.MEASURE_DATE
				.getCode();

		/**
		 * Two Date values compare chronologically, and two nulls are equal. When only this row has
		 * a value it returns 1, so a row with no measure date sorts before one with a date.
		 */
		private int compareDate(SortableOutputRow that) {
			Object thatDate = that.outputRowMeta_colNameToColValue
					.get(MEASURE_COL_NAME);
			Object thisDate = this.outputRowMeta_colNameToColValue
					.get(MEASURE_COL_NAME);
			if (thisDate != null && thatDate != null
					&& thisDate instanceof Date && thatDate instanceof Date) {
				return ((Date) thisDate).compareTo((Date) thatDate);
			} else {
				if (thisDate == null && thatDate == null) {
					return 0;
				} else {
					return thisDate != null ? 1 : -1;
				}
			}
		}
	}

	/**
	 * Built with a null user id, so every export shares one directory rather than a per-user one.
	 */
	private static String getPublicExportedDataDir() {
		return ServerFileService.getPath(AppSettings.AppDir.exported_data,
				null/* userId */);
	}

	/**
	 * A null name passes. The name is split on both slash kinds, and any segment that trims to
	 * "..", as in "a/../b", is rejected. "a..b" is allowed.
	 */
	private void validateOutputFilename(String outputFilename) {
		if (outputFilename == null) {
			return;
		}
		for (String segment : outputFilename.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				throw new IllegalArgumentException(
						"Output filename must stay within the exported data directory: "
								+ outputFilename);
			}
		}
	}

	/**
	 * For example, "nt" becomes "NT" and passes, while "NX" fails on the X. An empty string gets
	 * through the loop but fails the isEmpty check. Error messages show the upper-cased text.
	 */
	private String validateExportValueTypes(String exportValueTypes) {
		if (exportValueTypes == null) {
			exportValueTypes = "N";
		}
		exportValueTypes = exportValueTypes.toUpperCase();
		for (int i = 0; i < exportValueTypes.length(); i++) {
			char c = exportValueTypes.charAt(i);
			if (c != 'T' && c != 'N') {
				throw new StressException(
						"services.dataexport.invalid.export.value.types.fmt.txt",
						new Object[] { exportValueTypes });
			}
		}
		if (exportValueTypes.isEmpty()) {
			throw new StressException(
					"services.dataexport.invalid.export.value.types.fmt.txt",
					new Object[] { exportValueTypes });
		}
		return exportValueTypes;
	}

	/**
	 * Gathers the required hierarchy keys that each sheet's data reports as missing, and logs
	 * given versus completed filters for each such sheet. It then throws one error listing the
	 * missing hierarchy names, sorted, with the name of the sheet for sheetKey.
	 */
	private void validateFilters(ProjectSheetData projSheetData, int sheetKey) {
		Set<Integer> givenHiers = new HashSet<Integer>();
		for (SheetFilter f : projSheetData.getFilters()) {
			givenHiers.add(f.getHierarchyKey());
		}
		List<SheetFilter> givenFilters = projSheetData.getFilters();
		Set<Integer> missingHierKeys = new HashSet<Integer>();
		for (SheetData sheetData : projSheetData.getSheetData()) {
			if (sheetData.getMissingRequiredFilterHierKeys() != null) {
				List<SheetFilter> completedFilters = projSheetData
						.getFilters(sheetData.getSheetKey());
				log.error(new StringBuilder().append(
						"Mismatch between given sheet filters and required/completed sheet filters.\n")
						.append("Given filters    :").append(givenFilters)
						.append("\n").append("Completed filters:")
						.append(completedFilters).toString());
				missingHierKeys.addAll(sheetData.getMissingRequiredFilterHierKeys());
			}
		}
		if (!missingHierKeys.isEmpty()) {
			List<String> missingHierNames = new ArrayList<String>();
			for(int missingHierKey:missingHierKeys){
				Hierarchy h = HierarchyService.hierarchyService.getHierarchy(missingHierKey);
				missingHierNames.add(h.getHierarchyName());
			}
			Collections.sort(missingHierNames);
			throw new StressException(
					"services.dataexport.missing.filters.or.scenarios.on.slicer.axis.fmt.txt",
					new Object[] { missingHierNames.toString(), projSheetData.getSheetData(sheetKey).getSheetName() });
		}
	}

	/**
	 * Matching ignores case and returns the first match, or null, which the caller turns into an
	 * error.
	 */
	private Scenario getScenarioNamed(int projectKey, String scenarioName) {
		List<Scenario> scens = ScenarioService.scenarioService
				.listScenarios(projectKey);
		for (Scenario scen : scens) {
			if (scenarioName.equalsIgnoreCase(scen.getName())) {
				return scen;
			}
		}
		return null;
	}

	/**
	 * An empty list returns without querying. Otherwise the query lists li_keys of hierarchies on
	 * the slicer axis of any sheet template used by this project, not only this sheet. It combines
	 * the query with the condition Utils.toLists builds over the upper-cased, quoted keys. Given
	 * keys are matched ignoring case, and every key not matched is reported together.
	 */
	private void validateLiKeys(Project project, Sheet sheet,
			List<String> liKeys) {
		if (liKeys.isEmpty()) {
			return;
		}
		String sql = new StringBuilder(
				" select distinct hli.li_key ")
				.append(" from hierarchy_line_item hli ")
				.append(" join hierarchy_definition hd on hli.hierarchy_definition_sk=hd.hierarchy_definition_sk ")
				.append(" join sheet_template_axis sta on sta.hierarchy_definition_sk=hd.hierarchy_definition_sk ")
				.append(" join sheet_template st on st.sheet_template_sk=sta.sheet_template_sk ")
				.append(" join sheet_definition sd on sd.sheet_template_sk=st.sheet_template_sk and project_definition_sk = ")
				.append(project.getKey())
				.append(" where sta.axis_cd='")
				.append(SheetTemplateAxis.Axis.Slicer.getCode())
				.append("'")
				.append(" and ")
				.append(Utils.toLists("UPPER(hli.li_key)", liKeys, Utils.VM.Upper, Utils.VM.Quote))
				.toString();
		List<String> acceptableLiKeys = jdbcTemplate.queryForList(sql,
				String.class);
		List<String> unacceptableLiKeys = new ArrayList<String>();
		for (String givenKey : liKeys) {
			boolean found = false;
			for (String acceptableKey : acceptableLiKeys) {
				if (givenKey.equalsIgnoreCase(acceptableKey)) {
					found = true;
					break;
				}
			}
			if (!found) {
				unacceptableLiKeys.add(givenKey);
			}
		}
		if (unacceptableLiKeys.size() > 0) {
			throw new StressException(
					"services.dataexport.filter.likeys.not.on.slicer.axis.fmt.txt",
					new Object[] { sheet.getSheetName(), unacceptableLiKeys });
		}
	}

	/**
	 * Each key is resolved to its hierarchy ignoring case, and an unknown key throws. A key whose
	 * hierarchy already has a filter also throws, so two keys from one hierarchy are rejected. The
	 * filter keeps the key as the caller spelled it and takes its dimension type from the
	 * hierarchy's code.
	 */
	private List<SheetFilter> liKeysToSheetFilters(int projectKey,
			List<String> liKeys) {
		List<SheetFilter> out = new ArrayList<SheetFilter>();
		if (liKeys != null) {
			Map<Integer, Hierarchy> hierKeyToHier = new HashMap<Integer, Hierarchy>();
			for (String liKey : liKeys) {
				Hierarchy hier = HierarchyService.hierarchyService
						.getHierarchyWithLiKeyCaseInsensitive(projectKey, liKey);
				if (hier == null) {
					throw new StressException(
							"services.dataexport.likey.not.found.fmt.txt",
							new Object[] { liKey });
				}
				if (hierKeyToHier.put(hier.getHierarchyKey(), hier) != null) {
					throw new StressException(
							"services.dataexport.filter.likeys.use.same.hier.fmt.txt",
							new Object[] { hier.getHierarchyName() });
				}
				SheetFilter filter = new SheetFilter();
				filter.setLiKey(liKey);
				filter.setHierarchyKey(hier.getHierarchyKey());
				filter.setDimensionType(hier.getCode());
				out.add(filter);
			}
		}
		return out;
	}

	/**
	 * Returns the first sheet whose name matches ignoring case, or null, which the caller turns
	 * into an error.
	 */
	private Sheet getSheetNamed(String sheetName, int projectId) {
		List<Sheet> sheets = SheetService.sheetService.listSheets(projectId);
		for (Sheet sheet : sheets) {
			if (sheetName.equalsIgnoreCase(sheet.getSheetName())) {
				return sheet;
			}
		}
		return null;
	}

	/**
	 * Gets the project, throwing an exception if not found.
	 * 
	 * @param projectKey
	 * @return not null
	 */
	private Project getRequiredProject(int projectKey) {
		Project project;
		try {
			// ConfigService reports a missing project with Spring's
			// EmptyResultDataAccessException, which is turned here into a StressException carrying
			// the id.
			project = ConfigService.configService.getProject(projectKey);
		} catch (EmptyResultDataAccessException e) {
			throw new StressException("services.project.id.not.exist.fmt.txt",
					new Object[] { projectKey });
		}
		return project;
	}

}
