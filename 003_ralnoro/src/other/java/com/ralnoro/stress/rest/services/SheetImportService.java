/*
 * Applies an uploaded Excel workbook to a project's sheet data. The workbook's "Project" custom
 * property must equal the given project key, and each "Filter_<hierarchyKey>" property becomes a
 * SheetFilter tagged with the category code that the database holds for that hierarchy. A
 * SheetDataCache is built for the project's current iteration with those filters, and an
 * ImportSheetIterator walks it. The nested loader compares each cached value with the matching
 * workbook cell and records every difference as a CellValue, grouped per sheet key into
 * SheetCellValueOverride objects. Those overrides receive the filters and are saved with the
 * excelImport source and the caller's lastUpdate.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.output.FormattedTupleValue;
import com.ralnoro.risk.output.ImportSheetIterator;
import com.ralnoro.risk.output.SheetIterator;
import com.ralnoro.risk.output.data.FormulaTupleValue;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.CellValueDetail;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.SheetCellValueOverride;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.util.ExcelLoader;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class SheetImportService extends BaseService implements
		ISheetImportService {
	private final static Log log = LogFactory.getLog(SheetImportService.class);

	private ISheetService sheetService;
	private IConfigService configService;
	private JdbcTemplate jdbcTemplate;

	@Autowired
	public SheetImportService(ISheetService sheetService,
			IConfigService configService, AtomikosNonXADataSourceBean dataSource) {
		this.sheetService = sheetService;
		this.configService = configService;
		jdbcTemplate = new JdbcTemplate(dataSource);	
	}

	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public void importSheets(int projectKey, InputStream in, long lastUpdate)
			throws InvalidFormatException, IOException {
		// Open the workbook so that its custom properties can be read
		ExcelImportLoader loader;
		// The loader opens the workbook from the stream at construction, so its custom properties
		// and cells are available to every later step.
		loader = new ExcelImportLoader(in);

		
		// First check for a match on imported projectKey with passed in projectKey
		Integer sheetProjectKey = loader.getCustomPropertyInt("Project");
		// A missing "Project" property gives null and falls through to the mismatched-project
		// exception, just as a different key does.
		if (sheetProjectKey != null && sheetProjectKey.intValue() == projectKey) {

			// get filters as saved in the excel spreadsheet
			Map<String, String> foundFilters = loader.startsWithCustomPropertyString("Filter_");
			List<SheetFilter> filters = new ArrayList<SheetFilter>(); 
			// For a key such as "Filter_12", the suffix "12" becomes the hierarchy key and the
			// property's value becomes the filter value; a non-numeric suffix makes parseInt throw
			// NumberFormatException.
			for (String key : foundFilters.keySet()) {
				
				// extract the hierarchyKey 
				int hierarchyKey = Integer.parseInt(key.substring("Filter_".length()));
			
				// get the hierarchyCategoryCode from the db
				int code = 0;
				try {
					// Spring's queryForObject throws a DataAccessException subclass when no row or
					// more than one row matches; every DataAccessException here becomes the
					// missing-hierarchy StressException.
					code = jdbcTemplate.queryForObject(
						"select category_cd from category_definition hc, hierarchy_definition hd where hc.category_definition_sk = " +
						"hd.category_definition_sk and hd.hierarchy_definition_sk = " + hierarchyKey, Integer.class);
				} catch (DataAccessException e) {
					throw new StressException("services.excel.import.missing.hierarchy.txt");
				}
				HierarchyCategory.HierarchyCategoryCode hierarchyCategoryCode = HierarchyCategory.HierarchyCategoryCode.valueOfCode(code);
										
				// add as a sheet filter
				SheetFilter filter = new SheetFilter(hierarchyCategoryCode, hierarchyKey, foundFilters.get(key));
				filters.add(filter);
			}
			
			
			// Now we need to get current data cache. And modify it for filters
			Project project = configService.getProject(projectKey);
			// The cache is filtered by the same filters read from the workbook, so the values it
			// yields are the ones the workbook cells are compared against.
			SheetDataCache cache = new SheetDataCache(
					sheetService,
					project,
					project.getCurrentIterationKey(),
					filters);
			ImportSheetIterator sheetIt = new ImportSheetIterator(null, cache, loader);
			
			// load fills the loader's override list as a side effect, so it must run before
			// getSheetCellValueOverrides is read.
			loader.load(sheetIt);

			List<SheetCellValueOverride> changes = loader.getSheetCellValueOverrides();
			
			// When no cell differs, nothing is saved.
			if (!changes.isEmpty()) {
				for (SheetCellValueOverride override : changes) {
					override.setFilters(filters);
				}
				sheetService.saveCellValuesAndComments(
								projectKey, 
								project.getCurrentIterationKey(), 
								changes, 
								DataPointValue.DataPointSource.excelImport,
								lastUpdate);

			}
		} else {
			// error, mismatched project
			throw new StressException("services.excel.mismatched.project.txt");
		}
	}
	
	/**
	 * Loader that collects changed cells; the list keeps one override per sheet in order of first
	 * change, and the map finds that same override object by sheet key.
	 */
	private static class ExcelImportLoader extends ExcelLoader {
		private List<SheetCellValueOverride> sheetCellValueOverrides = new ArrayList<>(); 
		private Map<Integer, SheetCellValueOverride> sheetKeyToOverride = new HashMap<>();
				
		public ExcelImportLoader(InputStream in) throws InvalidFormatException, IOException {
			super(in);
		}
		public List<SheetCellValueOverride> getSheetCellValueOverrides() {
			return sheetCellValueOverrides;
		}
		public void load(SheetIterator it) {
			// First iterate through the regular cells. Note we may be in processing cross sheet tuples mode.
			while (it.hasNext()) {
				// Null values and header positions are skipped; tuple 0 holds the sheet name,
				// tuple 1 the column and tuple 2 the row, the same order update uses for its error
				// message.
				TupleValue<?> value = it.next();
				
				if (value != null) {

					if (!it.wasHeader()){
						
						XSSFSheet excelSheet = getExcelSheet(_excelWorkbook, value.getTuple(0));

						XSSFRow excelRow = getExcelRow(excelSheet, value.getTuple(2));

						XSSFCell excelCell = getExcelCell(excelRow, value.getTuple(1));

						// Check for cross sheet formulas if we aren't in cross sheet mode
						if (excelCell.getCellType() == 2 && excelCell.getCellFormula().contains("!") && !it.processsingCrossSheetTuples()) {
							// Add cross sheet reference to list here since we don't know if it's modified yet
							it.addToCrossSheetTuples((FormattedTupleValue)value);
							continue;
						}
						
						boolean diff = false;
						// For a Double value, NaN stands for an empty cell. If the cell is not
						// type 0, there is no difference only when it is type 3 and the value is
						// NaN. Otherwise NaN counts as 0.0, so NaN against a cell holding 0.0
						// gives no difference, while 2.5 against 3.0 does.
						if (value.getValueType().equals(Double.class.getSimpleName())) {
							// Check for NaN (cell blank or empty scenario)
							boolean isNaN = Double.isNaN((Double)value .getValue());
							if (excelCell.getCellType() != 0) {
								diff = excelCell.getCellType() != 3 || !isNaN;
							} else {
								double currentValue = !isNaN ? (Double) value.getValue() : 0.0;
								double cellValue = excelCell.getNumericCellValue();
								
								if (cellValue != currentValue) {
									diff = true;
								}
							} 
						} else if (value.getValueType().equals(
								FormulaTupleValue.class.getSimpleName())) {
							// A type 0 cell is compared as Double.toString text, so a cell holding
							// 3 gives "3.0" and differs from a cached "3". Type 2 formulas
							// starting with "T(" never count as changed. Other type 2 formulas are
							// compared after quoting. Any other cell type except 3 is compared as
							// text, with a closing apostrophe added when the text starts with one.
							if (excelCell.getCellType() == 0) {
								// Convert double value to string and compare
								diff = !Double.toString(excelCell.getNumericCellValue()).equals(
										value.getValue());
							} 
							else if (excelCell.getCellType() == 2) {
								if (!excelCell.getCellFormula().startsWith("T(")) {
									// Add single quotes around sheet names in cross sheet references
									ensureQuotes(excelCell);
									diff = !excelCell.getCellFormula().equals(
											value.getValue());									
								} 
							} else if (excelCell.getCellType() != 3) {
								String strValue = excelCell.getStringCellValue();
								if (strValue.startsWith("'")) {
									strValue += "'";
								}
								diff = !value.getValue().equals(strValue);
							}
							
						} else if (value.getValueType().equals(
								String.class.getSimpleName())) {
							// Cached strings are held in quoted form, so cell text "abc" and
							// "'abc" both become "'abc'" before the comparison. A cell of any
							// other type counts as changed unless it is type 3.
							if (excelCell.getCellType() == 1) {
								String strValue = excelCell.getStringCellValue();
								if (strValue.charAt(0) != '\'') {
									strValue = "'" + strValue;
								}
								strValue += "'";
								diff = !value.getValue().equals(strValue);
							} else {
								diff = excelCell.getCellType() != 3;
							}
						}
						if (diff) {
							update(it, value, excelCell); 
						}
					}
				}
			}
		}
		
		/**
		 * Wraps each unquoted sheet name before a '!' in single quotes and stores the result back
		 * in the cell. For "A1+Sheet1!B2", '!' is at 9, the backward scan stops at '+' (2), and
		 * the name starts at 3, giving "A1+'Sheet1'!B2". The '!' is now at 11, so the search
		 * resumes at 9+3=12. A '!' at position 0, one already preceded by a quote, or one inside a
		 * text literal is left unchanged.
		 */
		private void ensureQuotes(XSSFCell excelCell) {
			String formula = excelCell.getCellFormula();
			int idx;
			int from = 0;
			// Find all occurances of ! cross sheet indicator in formula
			while ((idx = formula.indexOf('!', from)) != -1) {
				if (idx > 0 && formula.charAt(idx -1) != '\'' && !insideTextLiteral(formula, idx)) {
					// Move backwards to non word char
					int prevIdx = idx - 1;
					while (prevIdx >= 0) {
						char prevChar = formula.charAt(prevIdx);
						
						if (('a' <= prevChar && prevChar <= 'z') || ('A' <= prevChar && prevChar <= 'Z') || ('0' <= prevChar && prevChar <= '9') || prevChar == '_' || prevChar == '.') {
							prevIdx--;
							continue;
						} 
						break;
					}
					prevIdx ++;
					
					// If the sheetname starts a the beginning of the cell don't prepend the formula with anything
					formula = (prevIdx != 0 ? formula.substring(0, prevIdx) : "") + "'" + formula.substring(prevIdx, idx) + "'" + formula.substring(idx);
					from = idx + 3;
				} else {
					from = idx + 1;
				}
			}
			excelCell.setCellFormula(formula);			
		}

		/**
		 * An odd count of double quotes before idx means idx lies inside a string literal; for
		 * "\"a!b\"" with idx 2 the count is 1, so the result is true.
		 */
		private boolean insideTextLiteral(String formula, int idx) {
			int quotes = 0;
			for (int i = 0; i < idx; i++) {
				if (formula.charAt(i) == '"') {
					quotes++;
				}
			}
			return (quotes % 2) != 0;
		}

		/**
		 * Builds the stored text from the cell type. Type 0 gives the number's Double.toString.
		 * Type 1 gives "=" plus the quoted text, so "abc" becomes "='abc'" without doubling an
		 * existing leading apostrophe. Type 2 gives "=" plus the iterator's converted formula. Any
		 * other type leaves the text empty and records nothing.
		 */
		private void update(SheetIterator it, TupleValue<?> value, XSSFCell excelCell) {
			String newCellValue = "";
			switch (excelCell.getCellType()) {
				case 0:
					newCellValue = Double.toString(excelCell.getNumericCellValue());
					break;
				case 1:
					newCellValue = "=" + (excelCell.getStringCellValue().startsWith("'") ?  "" : "'") + excelCell.getStringCellValue() + "'";
					break;
				case 2:
					newCellValue = "="+ it.convertFormula(excelCell.getCellFormula(), true);
					break;
			}
			
			if ((newCellValue == null || newCellValue.length() == 0)) {
				return;
			}
			
			// A converted formula starting with "=T(" aborts the whole import. The text between
			// "=T(" and its last character is reported with the sheet, the row and the column
			// letters (column tuple "0" becomes "A").
			if (newCellValue.startsWith("=T(")) {
				newCellValue = newCellValue.substring(3, newCellValue.length() - 1);
				String sheetName = value.getTuple(0);
				String row = value.getTuple(2);
				String col = CellReference.convertNumToColString(Integer.parseInt(value.getTuple(1)));
				throw new StressException("services.excel.import.bad.formula.fmt.txt", new Object[] {sheetName, row, col, newCellValue});
			}
			
			CellValue cellValue = new CellValue();
			CellValueDetail cellValueDetail = new CellValueDetail();
			// The data key comes from the iterator's current position, so update must run before
			// the iterator advances.
			cellValue.setDataKey(it.getCurrentDataKey());
			cellValueDetail.setTimestamp(new Timestamp(
					System.currentTimeMillis()));

			cellValueDetail.setUser(RiskSessionHolder.getSession().getUser()
					.getName());
			cellValueDetail.setValue(newCellValue);
			
			cellValue.setValue(cellValueDetail);
			// Set location of cell
			cellValue.setSource(excelCell.getSheet().getSheetName() + "!" + CellReference.convertNumToColString(excelCell.getColumnIndex()) + (excelCell.getRow().getRowNum() + 1)) ;
			
			Comment comment = excelCell.getCellComment();
			
			// A cell comment is stored as its own detail with the same user and a fresh timestamp.
			if (comment != null) {
				CellValueDetail cellCommentDetail = new CellValueDetail();
		
				cellCommentDetail.setTimestamp(new Timestamp(
						System.currentTimeMillis()));
				cellCommentDetail.setUser(RiskSessionHolder.getSession()
						.getUser().getName());
				cellCommentDetail.setValue((comment.getString()).toString());
				cellValue.setComment(cellCommentDetail);
			}
			
			int sheetKey = it.getCurrentSheetKey();
			SheetCellValueOverride sheetCellOverride = sheetKeyToOverride.get(sheetKey);
			// The first change in a sheet creates its override and registers it in both the map
			// and the list, so later changes in that sheet append to the same object.
			if (sheetCellOverride == null) {
				sheetCellOverride = new SheetCellValueOverride();
				sheetCellOverride.setSheetId(it.getCurrentSheetKey());
				sheetKeyToOverride.put(sheetKey, sheetCellOverride);
				sheetCellValueOverrides.add(sheetCellOverride);
			}
			sheetCellOverride.getValues().add(cellValue);
			
			log.debug("LOADER: Change (" + cellValue.getDataKey() + ") to <" + newCellValue + ">");
		}
	}
}
