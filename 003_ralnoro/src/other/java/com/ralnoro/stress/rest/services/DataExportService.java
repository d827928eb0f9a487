/*
 * Exports the resolved values of one project sheet as rows of a new single-sheet Excel workbook,
 * copies that file to the server's public export directory and records an audit event. The entry
 * method first validates its inputs: the value-type letters, the project, the iteration, an
 * optional scenario, the sheet name and the line-item keys. It then turns the keys, plus the
 * scenario if one is given, into sheet filters. A SheetDataCache built from those filters drives
 * reportService to render a workbook, and an ImportSheetIterator walks that workbook's values.
 * Each kept cell becomes one output row, with the value in column 0 and grouping metadata in
 * columns that are added to the header the first time each name appears. Input problems are raised
 * as StressException with a message key.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.output.ImportSheetIterator;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.exception.StressException;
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

	private final static Log log = LogFactory.getLog(DataExportService.class);
	private IConfigService configService;
	private IHierarchyService hierarchyService;
	private IReportService reportService;
	private IScenarioService scenService;
	private ISheetService sheetService;
	private IEventService eventService;
	private IServerFileService serverFileService;
	/**
	 * Used only by validateLiKeys, to run the slicer-axis query.
	 */
	private JdbcTemplate jdbcTemplate;

	/**
	 * Builds its own JdbcTemplate over the given data source and keeps the other services as
	 * given.
	 */
	@Autowired
	public DataExportService(AtomikosNonXADataSourceBean dataSource, IConfigService configService,
			IHierarchyService hierarchyService, IReportService reportService, IScenarioService scenService,
			ISheetService sheetService, IEventService eventService, IServerFileService serverFileService) {

		this.configService = configService;
		this.hierarchyService = hierarchyService;
		this.reportService = reportService;
		this.scenService = scenService;
		this.sheetService = sheetService;
		this.eventService = eventService;
		this.serverFileService = serverFileService;
		jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * Runs the whole export in a fixed order, with all validation before any rendering, so a bad
	 * type string, scenario, sheet or key fails before the workbook is built; the temp file exists
	 * only during the copy and audit step.
	 */
	@Override
	public void exportSheetWithResolvedValuesToServer(int projectId, Integer iterationNum, String sheetName,
			String outputFilename, List<String> liKeys, String scenarioName, String exportValueTypes)
			throws Exception {
		// Null becomes "N" and the result is upper-cased, so later contains("N") and contains("T")
		// checks can rely on upper case.
		exportValueTypes = validateExportValueTypes(exportValueTypes);
		// Treating a null key list as empty keeps validateLiKeys, the filter builder and the audit
		// detail free of null checks.
		liKeys = (liKeys == null) ? new ArrayList<String>(0) : liKeys;
		// A name that is blank after trimming is treated the same as no scenario.
		if (scenarioName != null) {
			scenarioName = scenarioName.trim();
			if (scenarioName.length() == 0) {
				scenarioName = null;
			}
		}

		Project project = getRequiredProject(projectId);
		// A null or zero iteration number selects the project's current iteration; any other
		// number is resolved through configService.
		int iterationKey = (iterationNum == null || iterationNum.intValue() == 0) ? project.getCurrentIterationKey()
				: configService.getProjectIteration(projectId, iterationNum).getIterationKey();

		// Find scenario by name (if specified)
		Scenario scen = null;
		if (scenarioName != null) {
			// Matched case-insensitively against the project's scenarios; no match is an error,
			// not a silent fallback.
			scen = getScenarioNamed(project.getProjectKey(), scenarioName);
			if (scen == null) {
				throw new StressException("services.dataexport.scenario.not.found.in.project.fmt.txt",
						scenarioName, projectId);
			}
		}

		// Get sheet by direct lookup
		Sheet sheet = getSheetNamed(sheetName, projectId);
		if (sheet == null) {
			throw new StressException("services.sheet.with.name.not.found.fmt.txt", sheetName);
		}

		// Construct correct SheetFilters from LiKeys
		// Confirm these the LiKeys are in the current project (correct)
		// Test these LiKeys are for different hierarchies
		validateLiKeys(project, sheet, liKeys);
		// Returns a new mutable list, which is what allows the scenario filter to be appended
		// below; duplicate hierarchies or unknown keys throw here.
		List<SheetFilter> givenFilters = liKeysToSheetFilters(projectId, liKeys);

		// add scenario filter
		if (scen != null) {
			// The scenario is filtered through the scenario hierarchy, like any other slicer key.
			SheetFilter scenFilter = new SheetFilter();
			scenFilter.setLiKey(scen.getLiKey());
			scenFilter.setHierarchyKey(hierarchyService.getScenarioHierarchyKey());
			scenFilter.setHierarchyCategoryCode(HierarchyCategory.HierarchyCategoryCode.SCENARIO);
			givenFilters.add(scenFilter);
		}

		SheetDataCache cache = new SheetDataCache(sheetService, project, iterationKey, givenFilters);
		// validateFilters throws if any sheet data in the cache still lacks a required filter
		// hierarchy, so the export never runs on partially filtered data.
		ProjectSheetData projSheetData = cache.getProjectSheetData(false, sheet.getSheetKey());
		validateFilters(projSheetData, sheet.getSheetKey());

		// initialize an iterator near the first element of the sheet we care
		// about
		// TODO: make it move to the first element of the sheet we care about
		// instead of
		// iterate a bunch of elements that are not interesting
		XSSFWorkbook wb = reportService.getExcel(cache, null);
		ExcelLoader excelLoader = new ExcelLoader(wb);
		// The iterator walks values of every sheet in the rendered workbook, so the loop below has
		// to skip those of other sheets.
		ImportSheetIterator sheetIt = new ImportSheetIterator(null, cache, excelLoader);

		XSSFWorkbook outWb = new XSSFWorkbook();
		// One shared style is reused for every Date metadata cell, instead of creating a style per
		// cell.
		CellStyle cellDateStyle = outWb.createCellStyle();
		CreationHelper createHelper = outWb.getCreationHelper();
		cellDateStyle.setDataFormat(createHelper.createDataFormat().getFormat("yyyy-MM-dd"));

		XSSFSheet outSheet = outWb.createSheet("ExportedData");
		// Maps header names to output column numbers. measure_value is fixed at 0, and each new
		// name takes the current map size, so columns follow first-seen order.
		Map<String, Integer> colNameToColNum = new HashMap<String, Integer>();
		final int VALUE_COL_NUM = 0;
		// add value column heading (column 0)
		colNameToColNum.put("measure_value", VALUE_COL_NUM);
		int outRowNum = 0;
		// Row 0 is the header, and data rows start at 1 because outRowNum is post-incremented.
		XSSFRow headerRow = outSheet.createRow(outRowNum++);
		XSSFCell headerCell = headerRow.createCell(0, Cell.CELL_TYPE_STRING); // string
		headerCell.setCellValue("measure_value");

		int dataPointCount = 0;
		// Positions inside a value's tuple: sheet name, column index and row index, read below to
		// find the rendered cell.
		final int SHEET_ID = 0;
		final int COLUMN_ID = 1;
		final int ROW_ID = 2;

		int nonHeaderCells = 0;
		// Checked once so that debug strings are not built per cell when debugging is off.
		boolean debug = log.isDebugEnabled();
		while (sheetIt.hasNext()) {
			TupleValue<?> value = sheetIt.next();
			// Values from other sheets and null values are skipped without touching the output.
			if (sheetIt.getCurrentSheetKey() != sheet.getSheetKey() || value == null) {
				continue;
			}

			XSSFSheet excelSheet = wb.getSheet(value.getTuple(SHEET_ID));
			// Row and column come from the tuple as strings and are parsed as integers.
			XSSFRow excelRow = excelSheet.getRow(Integer.parseInt(value.getTuple(ROW_ID)));
			XSSFCell excelCell = excelRow.getCell(Integer.parseInt(value.getTuple(COLUMN_ID)));

			// Only values the iterator did not flag as header produce output rows and count toward
			// nonHeaderCells.
			if (!sheetIt.wasHeader()) // TODO: rename to wasEmptyLine
			{
				nonHeaderCells++;
				int cellType = excelCell.getCellType();
				String rawValue = excelCell.getRawValue();
				if (debug) {
					log.debug("Raw value " + nonHeaderCells + ":" + rawValue);
				}
				// For example, with "NT" a numeric or formula cell is written as a number and a
				// string or blank cell as text, while with "N" only numeric and formula cells are
				// kept.
				boolean toNumber = exportValueTypes.contains("N")
						&& (cellType == Cell.CELL_TYPE_NUMERIC || cellType == Cell.CELL_TYPE_FORMULA);
				boolean toString = exportValueTypes.contains("T")
						&& (cellType == Cell.CELL_TYPE_STRING || cellType == Cell.CELL_TYPE_BLANK);

				// Cells of any other type, or of a type not requested, are skipped with no row
				// created and no count added.
				if (!toNumber && !toString) {
					if (debug) {
						log.debug("Cell not being processed.  NonHeaderCell#=" + nonHeaderCells + ", rawValue="
								+ rawValue + ", cellType=" + cellType);
					}
					continue;
				}

				// grouping
				Map<String, Object> colNameToColValues = sheetIt.getExportedValueMetadata_colNamesToColValues(
						hierarchyService, scenService, projectId);

				// for each group column name
				XSSFRow row = outSheet.createRow(outRowNum++);
				// for each grouping column
				for (String colName : colNameToColValues.keySet()) {
					// A new column name takes the next free index; for example, the first new name
					// gets 1, after measure_value at 0, and its header cell is written once.
					Integer colNum = colNameToColNum.get(colName);
					if (colNum == null) {
						colNum = colNameToColNum.size();
						colNameToColNum.put(colName, colNum);

						headerCell = headerRow.createCell(colNum, Cell.CELL_TYPE_STRING); // string
						headerCell.setCellValue(colName);
					}

					Object cellValue = colNameToColValues.get(colName);
					// Only String and Date metadata are written; any other value, including null,
					// is logged and its column is left empty in this row.
					if (cellValue instanceof String) {
						XSSFCell cell = row.createCell(colNum, Cell.CELL_TYPE_STRING); // string
						cell.setCellValue((String) cellValue);
					} else if (cellValue instanceof Date) {
						XSSFCell cell = row.createCell(colNum, Cell.CELL_TYPE_NUMERIC); // numeric
						cell.setCellValue((Date) cellValue);
						cell.setCellStyle(cellDateStyle);
					} else {
						log.warn("Cell value not used!  " + (cellValue == null ? "null" : cellValue.toString()));
					}
				}

				// The value cell is created before reading the source, so a failed read below
				// still leaves an empty cell in column 0.
				XSSFCell cell = row.createCell(VALUE_COL_NUM, toNumber ? Cell.CELL_TYPE_NUMERIC : Cell.CELL_TYPE_STRING);
				if (toNumber) {
					try {
						// For formula cells POI returns the cached result, and throws
						// IllegalStateException if that result is not numeric.
						double resolvedValue = excelCell.getNumericCellValue();
						cell.setCellValue(resolvedValue);
					} catch (java.lang.IllegalStateException e) {
						/*
						 * POI throws if getNumericCellValue is called on a cell
						 * that does not hold a number; the value cell is then
						 * left empty.
						 */
						if (debug) {
							log.debug(
									"Could not get numeric value for cell with the following raw value, it will be exported with an empty cell which translates to a missing value when in a sas data set: "
											+ excelCell.getRawValue(), e);
						}
					}
				} else if (toString) {
					try {
						String resolvedValue = excelCell.getStringCellValue();
						// Only one leading apostrophe is removed, so "'123" becomes "123".
						if(resolvedValue.startsWith("'")){
							resolvedValue = resolvedValue.substring(1);
						}
						cell.setCellValue(resolvedValue);
					} catch (java.lang.IllegalStateException e) {
						/*
						 * POI throws if getStringCellValue is called on a cell
						 * that does not hold a string; the value cell is then
						 * left empty.
						 */
						if (debug) {
							log.debug(
									"Could not get string value for cell with the following raw value, it will be exported with an empty cell: "
											+ excelCell.getRawValue(), e);
						}
					}
				} else {
					if (debug) {
						log.debug("Cell not being processed.  NonHeaderCell#=" + nonHeaderCells + ", rawValue="
								+ rawValue + ", cellType=" + cellType);
					}
				}

				// Counts every row written, including rows whose value cell stayed empty after a
				// failed read.
				dataPointCount++;
			}
		}

		log.debug("Non-header cell count:" + nonHeaderCells);

		// The temp file is removed in finally whether the copy and audit succeed or not.
		File tempFile = File.createTempFile("exported_data", ".xlsx");
		try {
			// write Excel file to a temp file
			FileOutputStream fos = new FileOutputStream(tempFile);
			// The workbook is fully written and its stream closed before the copy, so the server
			// receives a complete file.
			outWb.write(fos);
			fos.close();

			// copy file to server
			serverFileService.copyMidTierFileToServer(tempFile.getCanonicalPath(),
					AppSettings.getPublicExportedDataDir(), outputFilename);

			// audit entry
			Event event = new Event();
			// Recorded only after the copy returns. The detail keeps the iteration number as
			// passed, which may be null, not the resolved iteration key.
			event.setCode(EventCode.DataExport);
			event.setDescription("Exported data");
			DataExportEventDetail detail = new DataExportEventDetail();
			event.setEventDetail(detail);
			detail.dataPointCount = dataPointCount;
			detail.liKeys = liKeys;
			detail.fromSheetName = sheetName;
			detail.iterationNum = iterationNum;
			detail.outputFileDirectory = AppSettings.getPublicExportedDataDir();
			detail.outputFilename = outputFilename;
			detail.projectId = projectId;
			detail.projectName = project.getProjectName();
			eventService.addEvent(event);
		} catch (StressException e) {
			// StressException is rethrown unchanged; any other exception is logged and wrapped
			// with its message under the save-failure key.
			throw e;
		} catch (Exception e) {
			log.error("Error while saving excel file", e);
			throw new StressException("services.dataexport.failed.to.save.excel.file.fmt.txt",
					new Object[] { e.getMessage() }, e);
		} finally {
			try {
				// A failed delete is ignored and does not mask the outcome of the export.
				tempFile.delete();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Upper-cases the string and requires every character to be T or N. For example, "nt" returns
	 * "NT" and "nx" throws. Repeats such as "NN" are accepted.
	 */
	private String validateExportValueTypes(String exportValueTypes) {
		if (exportValueTypes == null) {
			exportValueTypes = "N";
		}
		exportValueTypes = exportValueTypes.toUpperCase();
		for (int i = 0; i < exportValueTypes.length(); i++) {
			char c = exportValueTypes.charAt(i);
			if (c != 'T' && c != 'N') {
				throw new StressException("services.dataexport.invalid.export.value.types.fmt.txt", exportValueTypes);
			}
		}

		// Needed because the loop accepts an empty string without complaint.
		if (exportValueTypes.isEmpty()) {
			throw new StressException("services.dataexport.invalid.export.value.types.fmt.txt", exportValueTypes);
		}

		return exportValueTypes;
	}

	/**
	 * Gathers the missing required filter hierarchies from every sheet data in the cache, logging
	 * each mismatch, then throws once, naming all missing hierarchies and the sheet for sheetKey.
	 */
	private void validateFilters(ProjectSheetData projSheetData, int sheetKey) {
		// Get a unique list of the given filter hierarchies
		Set<Integer> givenHiers = new HashSet<Integer>();
		for (SheetFilter f : projSheetData.getFilters()) {
			givenHiers.add(f.getHierarchyKey());
		}

		List<SheetFilter> givenFilters = projSheetData.getFilters();
		Set<Integer> missingHierKeys = new HashSet<>();
		for (SheetData sheetData : projSheetData.getSheetData()) {
			if (sheetData.getMissingRequiredFilterHierKeys() == null) {
				continue;
			}

			List<SheetFilter> completedFilters = projSheetData.getFilters(sheetData.getSheetKey());
			log.error(
					"Mismatch between given sheet filters and required/completed sheet filters.\nGiven filters:"
							+ givenFilters + "\nCompleted filters:" + completedFilters);
			missingHierKeys.addAll(sheetData.getMissingRequiredFilterHierKeys());
		}

		if (!missingHierKeys.isEmpty()) {
			List<String> missingHierNames = new ArrayList<>();
			for (int missingHierKey : missingHierKeys) {
				// Keys are turned into hierarchy names only for the error message.
				Hierarchy h = hierarchyService.getHierarchy(missingHierKey);
				missingHierNames.add(h.getName());
			}

			// Sorting gives a stable, readable list no matter what order the set iterates in.
			Collections.sort(missingHierNames);
			throw new StressException("services.dataexport.missing.filters.or.scenarios.on.slicer.axis.fmt.txt",
					missingHierNames.toString(), projSheetData.getSheetData(sheetKey).getSheetName());
		}
	}

	/**
	 * Returns the first scenario whose name matches case-insensitively, or null.
	 */
	private Scenario getScenarioNamed(int projectKey, String scenarioName) {
		List<Scenario> scens = scenService.getScenarios(projectKey);
		for (Scenario scen : scens) {
			if (scenarioName.equalsIgnoreCase(scen.getName())) {
				return scen;
			}
		}

		return null;
	}

	/**
	 * Accepts a key only if it is a line item of a hierarchy on the slicer axis of a sheet
	 * template used in this project; the sheet itself is used only in the error message.
	 */
	private void validateLiKeys(Project project, Sheet sheet, List<String> liKeys) {
		// what liKeys can we filter by?
		if (liKeys.isEmpty()) {
			// With no keys there is nothing to check and no query runs.
			return;
		}

		String sql = new StringBuilder()
				.append(" select distinct hli.li_key ")
				.append(" from hierarchy_line_item hli ")
				.append(" join hierarchy_definition hd on hli.hierarchy_definition_sk=hd.hierarchy_definition_sk ")
				.append(" join sheet_template_axis sta on sta.hierarchy_definition_sk=hd.hierarchy_definition_sk ")
				.append(" join sheet_template st on st.sheet_template_sk=sta.sheet_template_sk ")
				.append(" join sheet_definition sd on sd.sheet_template_sk=st.sheet_template_sk and project_definition_sk = ")
				.append(project.getKey())
				.append(" where sta.axis_cd='")
				.append(SheetTemplateAxis.Axis.Slicer.getCode())
				.append("'").append(" and ")
				.append(Utils.toLists("UPPER(hli.li_key)", liKeys, Utils.VM.Upper, Utils.VM.Quote)).toString();
		// The query's final condition is built by Utils.toLists over UPPER(hli.li_key) from the
		// given keys, and the distinct keys that match are returned.
		List<String> acceptableLiKeys = jdbcTemplate.queryForList(sql, String.class);

		List<String> unacceptableLiKeys = new ArrayList<>();
		// Each given key is compared case-insensitively against every returned key, and all keys
		// without a match are reported together.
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
			throw new StressException("services.dataexport.filter.likeys.not.on.slicer.axis.fmt.txt", sheet.getSheetName(),
					unacceptableLiKeys);
		}
	}

	/**
	 * Resolves each key to its hierarchy case-insensitively and builds one filter per key, keeping
	 * the key's casing as given.
	 */
	private List<SheetFilter> liKeysToSheetFilters(int projectKey, List<String> liKeys) {
		List<SheetFilter> out = new ArrayList<>();
		if (liKeys == null) {
			return out;
		}

		Map<Integer, Hierarchy> hierKeyToHier = new HashMap<Integer, Hierarchy>();
		for (String liKey : liKeys) {
			Hierarchy hier = hierarchyService.getHierarchyWithLiKeyCaseInsensitive(projectKey, liKey);
			if (hier == null) {
				throw new StressException("services.dataexport.likey.not.found.fmt.txt", liKey);
			} else if (hierKeyToHier.put(hier.getHierarchyKey(), hier) != null) {
				throw new StressException("services.dataexport.filter.likeys.use.same.hier.fmt.txt", hier.getName());
			}

			// use liKey and hier to construct a filter
			SheetFilter filter = new SheetFilter();
			filter.setLiKey(liKey);
			filter.setHierarchyKey(hier.getHierarchyKey());
			filter.setHierarchyCategoryCode(hier.getCode());
			out.add(filter);
		}

		return out;
	}

	/**
	 * Lists the project's sheets on each call and returns the first case-insensitive name match,
	 * or null.
	 */
	private Sheet getSheetNamed(String sheetName, int projectId) {
		List<Sheet> sheets = sheetService.listSheets(projectId);
		for (Sheet sheet : sheets) {
			if (sheetName.equalsIgnoreCase(sheet.getSheetName())) {
				return sheet;
			}
		}
		return null;
	}

	/**
	 * An empty lookup result is turned into a StressException naming the project key.
	 */
	private Project getRequiredProject(int projectKey) {
		try {
			return configService.getProject(projectKey);
		} catch (EmptyResultDataAccessException e) {
			throw new StressException("services.modelgroup.project.not.found.fmt.txt", projectKey);
		}
	}
}
