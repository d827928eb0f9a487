/*
 * Compares an uploaded Excel workbook against a project's current sheet data and saves only the
 * cells whose value or comment was edited in Excel. importSheets first checks that the workbook's
 * "Project" custom property matches the target project. It then turns each "Filter_<hierarchy
 * key>" property into a SheetFilter, builds a SheetDataCache and an ImportSheetIterator over that
 * cache and the loader, and runs ExcelImportLoader.load. The loader walks the iterator, reads the
 * matching workbook cell for each editable tuple and compares the two. It collects each difference
 * into one SheetCellValueOverride per sheet key, and importSheets saves them all in one call.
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
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.SheetCellValueOverride;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.util.ExcelHelper;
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

    private static final Log log = LogFactory.getLog(SheetImportService.class);

    /**
     * ExcelLoader subclass that gathers the edits found in one workbook; each instance is meant
     * for a single load pass, because its two collections only grow.
     */
    private static class ExcelImportLoader extends ExcelLoader {

        /**
         * One override per sheet key that had a change, in the order each sheet first produced
         * one; this list is what importSheets saves.
         */
        private List<SheetCellValueOverride> sheetCellValueOverrides = new ArrayList<SheetCellValueOverride>();
        
        /**
         * Index from sheet key to the same objects held in the list, so the changes of one sheet
         * all land in a single override.
         */
        private Map<Integer,SheetCellValueOverride> sheetKeyToOverride=new HashMap<Integer,SheetCellValueOverride>();


        public ExcelImportLoader(InputStream in)
        throws InvalidFormatException, IOException {
            super(in);
        }

        public List<SheetCellValueOverride> getSheetCellValueOverrides() {
            return sheetCellValueOverrides;
        }

        @SuppressWarnings("unused")
        public void load(SheetIterator it) {
            while (it.hasNext()) {
                TupleValue<?> value = it.next();
                // Nulls, header cells and cells in read-only rows or columns are never compared,
                // so they can't produce a change.
                if ((value == null) || it.wasHeader() || it.getCurrentColumn().isReadOnly() || it.getCurrentRow().isReadOnly()) {
                    continue;
                }
                // Tuple position 0 names the sheet, 2 the row and 1 the column of the workbook
                // cell that is compared.
                XSSFSheet excelSheet = getExcelSheet(_excelWorkbook, value.getTuple(0));
                XSSFRow excelRow = getExcelRow(excelSheet, value.getTuple(2));
                XSSFCell excelCell = getExcelCell(excelRow, value.getTuple(1));

                // formulas referencing other sheets are deferred and
                // processed after the remaining cells
                if ((excelCell.getCellType() == XSSFCell.CELL_TYPE_FORMULA) 
                   && excelCell.getCellFormula().contains("!")
                   && !it.processsingCrossSheetTuples()) {
                    // The deferred tuple is handed back to the iterator; once the iterator reports
                    // it is processing cross-sheet tuples, the same cell skips this branch and is
                    // compared like the rest.
                    it.addToCrossSheetTuples((FormattedTupleValue) value);
                    continue;
                }

                boolean valueDiff = false;
                // A NaN stored value counts as empty: a blank cell then matches, and a numeric
                // cell is compared against 0, so a cell holding 0 gives no change while a cell
                // holding 5 does. Any other cell type is a change.
                if (value.getValueType().equals(Double.class.getSimpleName())) {
                    boolean isNaN = Double.isNaN((Double) value.getValue());
                    if (excelCell.getCellType() != XSSFCell.CELL_TYPE_NUMERIC) {
                        valueDiff = !((excelCell.getCellType() == XSSFCell.CELL_TYPE_BLANK) && isNaN);
                    } else {
                        double currentValue = (isNaN ? 0 : (Double) value.getValue());
                        double cellValue = excelCell.getNumericCellValue();
                        if (cellValue != currentValue) {
                            valueDiff = true;
                        }
                    }
                } else if (value.getValueType().equals(FormulaTupleValue.class.getSimpleName())) {
                    if (excelCell.getCellType() == XSSFCell.CELL_TYPE_NUMERIC) {
                        // Stored formula values are compared as text, so a numeric cell holding 3
                        // matches only the stored string "3.0".
                        valueDiff = !Double.toString(excelCell.getNumericCellValue()).equals(value.getValue());
                    } else if (excelCell.getCellType() == XSSFCell.CELL_TYPE_FORMULA) {
                        // if a formula, set it assuming the formula string is
                        // correct and will always be pre-processed before save
                        if (!excelCell.getCellFormula().startsWith("T(")) { // if still T(xxx) it probably had parsing problems
                            // ensureQuotes rewrites the cell's formula in place, so both this
                            // comparison and update see the quoted sheet references.
                            ensureQuotes(excelCell);
                            valueDiff = !excelCell.getCellFormula().equals(value.getValue());
                        }
                    } else if (excelCell.getCellType() == XSSFCell.CELL_TYPE_BLANK) {
                        // blank cells are left unchanged
                    } else {
                        // special case - text representation of a number (so
                        // customer can start with ')
                        // also some formulas are returned as string
                        String strValue = excelCell.getStringCellValue();
                        // A string that starts with a quote gets a closing one, so the text 'abc
                        // becomes 'abc' before it is compared.
                        if (strValue.startsWith("'")) {
                            strValue = strValue + "'";
                        }
                        valueDiff = !value.getValue().equals(strValue);
                    }
                } else if (value.getValueType().equals(String.class.getSimpleName())) {
                    // Stored strings are wrapped in single quotes, so both cell text abc and 'abc
                    // become 'abc' here. A non-string cell counts as a change unless it is blank.
                    if (excelCell.getCellType() == XSSFCell.CELL_TYPE_STRING) {
                        // text representation of a number (so customer can
                        // start with ')
                        String strValue = excelCell.getStringCellValue();
                        // ensure wrapped in single quotes (may already be due
                        // to blank value ''
                        if (!strValue.startsWith("'")) {
                            strValue = "'" + strValue;
                        }
                        strValue = strValue + "'";
                        valueDiff = !value.getValue().equals(strValue);
                    } else {
                        valueDiff = (excelCell.getCellType() != XSSFCell.CELL_TYPE_BLANK);
                    }
                }
                // Comments are only checked when the cell has one, so a cell without a comment
                // never yields a comment change.
                boolean commentDiff = false;
                Comment comment = excelCell.getCellComment();
                if (comment != null) {
                    CellValueDetail currentComment = it.getCurrentComment();
                    // A missing stored comment compares as the empty string.
                    String curVal = (currentComment == null ? "" : currentComment.getValue());
                    String newVal = comment.getString().toString();
                    commentDiff = !curVal.equals(newVal);
                }
                if (valueDiff || commentDiff) {
                    update(it, value, excelCell, valueDiff, commentDiff);
                }

            }
        }

        /**
         * Walks every '!' in the formula that isn't already preceded by a quote and isn't inside a
         * double-quoted literal. It steps back over letters, digits, '_' and '.' to find where the
         * sheet name starts and wraps that name in single quotes. For example Sheet1!A1+2 becomes
         * 'Sheet1'!A1+2. The result passes through ExcelHelper.convertSingleToDouble and is
         * written back into the cell.
         */
        private void ensureQuotes(XSSFCell excelCell) {
            String formula = excelCell.getCellFormula();
            // ensure external references are quoted
            // (all quotes removed on code-behind getFormula function for web
            // client)
            int idx;
            int from = 0;
            while ((idx = formula.indexOf('!', from)) != -1) {
                // A '!' at position 0 has no name before it and is left as is.
                if ((idx > 0) && (formula.charAt(idx - 1) != '\'') && !insideTextLiteral(formula, idx)) {
                    int prevIdx = idx - 1;
                    while (prevIdx >= 0) {
                        char prevChar = formula.charAt(prevIdx);
                        if (!((('a' <= prevChar) && (prevChar <= 'z')) ||
                           (('A' <= prevChar) && (prevChar <= 'Z')) ||
                           (('0' <= prevChar) && (prevChar <= '9')) ||
                           (prevChar == '_') || (prevChar == '.'))) {
                            break;
                        }
                        prevIdx--;
                    }
                    prevIdx++;
                    formula = (prevIdx != 0 ? formula.substring(0, prevIdx) : "") + "'" +
                           formula.substring(prevIdx, idx) + "'" + formula.substring(idx);
                    // Two quote characters were inserted before the '!', so adding 2 moves idx
                    // back onto the same '!' and the next search starts after it.
                    idx += 2;
                }
                // Advancing past the current '!' keeps the loop moving forward even when nothing
                // was inserted.
                from = idx + 1;
            }
            excelCell.setCellFormula(ExcelHelper.convertSingleToDouble(formula));
        }

        /**
         * Odd count of double quotes before idx means the position sits inside a text literal; in
         * "a!b" the '!' at index 2 has one quote before it, so it is inside.
         */
        private static boolean insideTextLiteral(String formula, int idx) {
            int quotes = 0;
            for (int i = 0; i < idx; i++) {
                if (formula.charAt(i) == '"') {
                    quotes++;
                }
            }
            return (quotes % 2) != 0;
        }

        /**
         * Turns the changed cell into a CellValue keyed by the iterator's current data key and
         * adds it to the override of the current sheet. The new value text depends on the cell
         * type: numeric gives Double.toString, string gives "='abc'" for text abc, and formula
         * gives "=" plus the iterator's converted formula. Any other type leaves the text empty,
         * so no value is recorded even when valueDiff is set.
         */
        private void update(SheetIterator it, TupleValue<?> value, XSSFCell excelCell, boolean valueDiff, boolean commentDiff) {
            String newCellValue = "";
            switch (excelCell.getCellType()) {
            case XSSFCell.CELL_TYPE_NUMERIC:
                newCellValue = Double.toString(excelCell.getNumericCellValue());
                break;
            case XSSFCell.CELL_TYPE_STRING: // number as string to allow
                // starting with single quote
                newCellValue = "=" +
                       (excelCell.getStringCellValue().startsWith("'") ? "" : "'") +
                       excelCell.getStringCellValue() + "'";
                break;
            case XSSFCell.CELL_TYPE_FORMULA:
                ensureQuotes(excelCell);
                newCellValue = "=" + it.convertFormula(excelCell.getCellFormula(), true);
                break;
            }

            CellValue cellValue = new CellValue();
            cellValue.setDataKey(it.getCurrentDataKey());

            if (valueDiff) {
                if (newCellValue != null && newCellValue.length() > 0) {

                    // A formula still in the form =T(...) is rejected. The wrapper is stripped, so
                    // =T(foo) reports foo, and the error names the sheet, the row and the column
                    // letter (column index 0 gives A). The exception aborts the whole import
                    // before anything is saved.
                    if (newCellValue.startsWith("=T(")) {
                        newCellValue = newCellValue.substring(3, newCellValue.length() - 1);
                        String sheetName = value.getTuple(0);
                        String row = value.getTuple(2);
                        String col = CellReference.convertNumToColString(Integer.parseInt(value.getTuple(1)));
                        throw new StressException("services.excel.import.bad.formula.fmt.txt",
                            new Object[]{ sheetName, row, col, newCellValue
                        });
                    }

                    CellValueDetail cellValueDetail = new CellValueDetail();
                    cellValueDetail.setTimestamp(new Timestamp(System.currentTimeMillis()));
                    // The editing user is taken from the current RiskSessionHolder session, so the
                    // import has to run where such a session exists.
                    cellValueDetail.setUser(RiskSessionHolder.getSession().getUser().getName());
                    cellValueDetail.setValue(newCellValue);
                    cellValue.setValue(cellValueDetail);
                    // Source records the workbook location in A1 style; column index 1 and
                    // zero-based row 2 give Sheet1!B3.
                    cellValue.setSource(excelCell.getSheet().getSheetName()
                        + "!" + CellReference.convertNumToColString(excelCell.getColumnIndex())
                        + (excelCell.getRow().getRowNum() + 1));
                    log.debug("LOADER: Change value (" + cellValue.getDataKey()
                        + ") to <" + newCellValue + ">");
                }
            }
            if (commentDiff) {
                Comment comment = excelCell.getCellComment();
                if (comment != null) {
                    CellValueDetail cellCommentDetail = new CellValueDetail();
                    cellCommentDetail.setTimestamp(new Timestamp(System.currentTimeMillis()));
                    cellCommentDetail.setUser(RiskSessionHolder.getSession().getUser().getName());
                    cellCommentDetail.setValue(comment.getString().toString());
                    cellValue.setComment(cellCommentDetail);
                    log.debug("LOADER: Change comment (" + cellValue.getDataKey()
                           + ") to <" + comment.getString().toString() + ">");
                }
            }
            // The first change for a sheet creates its override and registers it in both the map
            // and the list; later changes append to the same override.
            int sheetKey=it.getCurrentSheetKey();
            SheetCellValueOverride sheetCellOverride=sheetKeyToOverride.get(sheetKey);
            if (sheetCellOverride==null)
            {
                sheetCellOverride=new SheetCellValueOverride();
                sheetCellOverride.setSheetId(it.getCurrentSheetKey());
                sheetKeyToOverride.put(sheetKey,sheetCellOverride);
                sheetCellValueOverrides.add(sheetCellOverride);
            }
            sheetCellOverride.getValues().add(cellValue);
            log.debug("LOADER: Change (" + cellValue.getDataKey() + ") to <" + newCellValue + ">");
        }
    }

    /**
     * Used only for the hierarchy-to-dimension lookup in importSheets.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Set by the constructor to the instance being built, so code without injection can reach the
     * service through this static field.
     */
    public static ISheetImportService sheetImportService;

    @Autowired
    public SheetImportService(AtomikosNonXADataSourceBean dataSource) {
        jdbcTemplate = new JdbcTemplate(dataSource);

        // Create this as a central place to get data store API's
        sheetImportService = this;
    }

    /**
     * Runs inside an existing transaction if there is one and without one otherwise. Saving is
     * delegated to SheetService.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public void importSheets(int projectKey, InputStream in, long lastUpdate) throws InvalidFormatException, IOException {

        ExcelImportLoader loader = new ExcelImportLoader(in);
        // validate custom properties
        Integer sheetProjectKey = loader.getCustomPropertyInt("Project");
        // A missing Project property or a different key fails the import before any filter or cell
        // is read.
        if ((sheetProjectKey != null) && (sheetProjectKey == projectKey)) {
            Map<String, String> foundFilters = loader.startsWithCustomPropertyString("Filter_");
            List<SheetFilter> filters = new ArrayList<SheetFilter>();
            for (String key : foundFilters.keySet()) {
                // The key suffix after the 7 characters of "Filter_" is the hierarchy key, so
                // Filter_42 gives 42. A suffix that isn't a number throws NumberFormatException.
                int hierarchyKey = Integer.parseInt(key.substring(7));
                // look up the dimension of the filter's hierarchy
                int code = 0;
                try {
                    code = jdbcTemplate.queryForObject("select dimension_cd from dimension_definition dd, hierarchy_definition hd where dd.dimension_definition_sk = hd.dimension_definition_sk and hd.hierarchy_definition_sk = "
                           + hierarchyKey, Integer.class);
                } catch (DataAccessException e) {
                    // Any data access failure, including a hierarchy key with no matching row, is
                    // reported as a missing hierarchy.
                    throw new StressException("services.excel.import.missing.hierarchy.txt");
                }
                Dimension.DimensionType hierarchyCategoryCode = Dimension.DimensionType.valueOfCode(code);
                SheetFilter filter = new SheetFilter(hierarchyCategoryCode, hierarchyKey, foundFilters.get(key));
                filters.add(filter);
            }

            Project project = ConfigService.configService.getProject(projectKey);
            // The cache is built with the same filters that the workbook was exported with, so the
            // iterator compares against the same slice of data.
            SheetDataCache cache = new SheetDataCache(SheetService.sheetService, project, project.getCurrentIterationKey(), filters);

            ImportSheetIterator sheetIt = new ImportSheetIterator(null, cache,loader);
            loader.load(sheetIt);
            List<SheetCellValueOverride> changes=loader.getSheetCellValueOverrides();
            // Nothing is saved when no cell changed.
            if (!changes.isEmpty()) {
              for (SheetCellValueOverride override : changes) {
                // Each override carries the workbook's filters so the save applies to the same
                // filtered data.
                override.setFilters(filters);
              }
              // save cell overrides - save changed values
              SheetService.sheetService.saveCellValuesAndComments(projectKey, project.getCurrentIterationKey(), changes, DataPointValue.DataPointSource.excelImport, lastUpdate);
            }
        } else {
            throw new StressException("services.excel.mismatched.project.txt");
        }
    }
}
