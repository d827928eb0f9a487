/*
 * Fills an XLSX workbook loaded from a template with report values and formulas, then evaluates
 * the formulas and optionally writes the workbook out. generate makes two passes: it first writes
 * constants and "%"-prefixed user inputs as strings, then writes each mapped data tuple as a typed
 * value through initExcelCell. Formula values are split by parseFormula into text and
 * cell-reference tokens. convertStressFormulaToExcel rewrites those tokens to workbook addresses
 * through the report map, or, for unmapped cells and ranges, through cells it fills on a hidden
 * sheet via resolveHiddenTarget. The hidden-sheet fields are shared across these calls, and
 * setReportMapIterator must be called before generate.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.output.data.ExcelData;
import com.ralnoro.risk.output.data.FormulaTupleValue;
import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.risk.output.data.ScenarioExcelDataForPlusDelim;
import com.ralnoro.risk.output.data.Tuple;
import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.ReportMap;
import com.ralnoro.stress.config.bean.ReportMapCellValue;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.util.DataKeyBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XlsxGenerator extends OutputGenerator {

    /**
     * Used only by evaluateAllFormulaCells to log evaluation failures.
     */
    private static final Log logger = LogFactory.getLog(XlsxGenerator.class);

    /**
     * Positions in the Tuple[] returned by _reportMapIterator.next(): slot 0 is the source key
     * looked up in the data, slot 1 is the target location in the workbook.
     */
    private final int STRESS_TUPLE = 0;
    private final int EXCEL_TUPLE = 1;

    /**
     * Positions inside a Tuple; any parts from index 3 onward are extra key dimensions that
     * buildHiddenTargetKey and buildTuple carry along.
     */
    private final int SHEET_ID = 0;
    private final int COLUMN_ID = 1;
    private final int ROW_ID = 2;

    //
    // Maximum length of an Excel formula.
    //
    private final int MAX_EXCEL_FORMULA_LENGTH = 8192;

    //
    // Maximum length of the text in an Excel cell.
    //
    private final int MAX_EXCEL_TEXT_LENGTH = 32767;

    /**
     * Sheet that holds composed values; appendTarget always prefixes references to it with the
     * sheet name.
     */
    private final String HIDDEN_SHEET = "_HIDDEN_";

    /**
     * Supplies the first-pass cell values, the second-pass tuples and the source-to-target
     * lookups; convertStressFormulaToExcel swaps it out temporarily while composing hidden cells.
     */
    private ReportMapIterator _reportMapIterator;

    /**
     * Null until getWorkbook first runs; getData wraps whatever this holds at call time.
     */
    protected XSSFWorkbook _excelWorkbook;
    /**
     * Keys of hidden cells whose values are being resolved right now; created together with the
     * hidden sheet and used to detect cycles.
     */
    private Set<String> _resolvingSet;

    public void setReportMapIterator(ReportMapIterator reportMapIterator) throws IOException {
        _reportMapIterator = reportMapIterator;
    }

    /**
     * Reads the template only once and then closes it; every later call returns the same instance,
     * so all passes and the hidden sheet accumulate in one workbook.
     */
    public XSSFWorkbook getWorkbook() throws IOException {
        if (_excelWorkbook == null) {
            _excelWorkbook = new XSSFWorkbook(getTemplateStream());
            closeTemplate();
        }

        return _excelWorkbook;
    }

    @Override
    public IOutputGeneratorData getData(String dataName) {
        // Matches on the fully qualified class name; any other name yields null.
        if (dataName.equals(ExcelData.class.getName())) {
            return new ExcelData(_excelWorkbook);
        } else if (dataName.equals(ScenarioExcelDataForPlusDelim.class.getName())) {
            return new ScenarioExcelDataForPlusDelim(_excelWorkbook);
        } else {
            return null;
        }
    }

    @Override
    public void generate(IOutputGeneratorData data, OutputStream out) throws IOException {

        XSSFWorkbook excelWorkbook = getWorkbook();

        // The full list of first-pass values, read before the iterator is advanced in the second
        // pass.
        List<ReportMapCellValue> allCellValuesFromReportMap = _reportMapIterator.getAllCellValues();

        // First pass are constants & User Inputs
        for (ReportMapCellValue t : allCellValuesFromReportMap) {
            String value = null;

            // A trimmed value starting with "%" is a key into the data source, although the
            // untrimmed original string is what gets passed to data.get; any other value is
            // written literally.
            if (t.getValue().trim().startsWith("%")) {
                value = data.get(t.getValue());
            } else {
                value = t.getValue();
            }

            // Wraps the value with its target sheet, column and row so the location can be read
            // back through the tuple index constants.
            TupleValue<String> cellValue = new TupleValue<String>(value, t.getTargetSheetName(),
                    t.getColumnTargetKey(), t.getRowTargetKey());

            // Sheet, row and cell are each created if the template lacks them.
            XSSFSheet excelSheet = getExcelSheet(excelWorkbook, cellValue.getTuple(SHEET_ID));
            XSSFRow excelRow = getExcelRow(excelSheet, cellValue.getTuple(ROW_ID));
            XSSFCell excelCell = getExcelCell(excelRow, cellValue.getTuple(COLUMN_ID));

            // First-pass values are always stored as text, even when they look numeric.
            excelCell.setCellType(Cell.CELL_TYPE_STRING);

            excelCell.setCellValue(cellValue.getValue());
        }

        ///////////////////////////////////////
        // Second pass Charts and Reports Data
        ///////////////////////////////////////
        _resolvingSet = null;
        // Each remaining mapping pairs a source tuple with a target cell; the typed value found
        // for the source is written to that cell.
        while (_reportMapIterator.hasNext()) {
            Tuple[] tuples = _reportMapIterator.next();
            // May be null, in which case initExcelCell leaves the target cell as it is.
            TupleValue<?> cellValue = data.get(tuples[STRESS_TUPLE]);

            XSSFSheet excelSheet = getExcelSheet(excelWorkbook, tuples[EXCEL_TUPLE].getTuple(SHEET_ID));
            XSSFRow excelRow = getExcelRow(excelSheet, tuples[EXCEL_TUPLE].getTuple(ROW_ID));
            XSSFCell excelCell = getExcelCell(excelRow, tuples[EXCEL_TUPLE].getTuple(COLUMN_ID));

            // Mapped cells get no cell comment; only hidden-sheet cells receive their lookup key
            // as a comment.
            initExcelCell(excelCell, cellValue, null, data);
        }

        // Runs after every cell is written, so formulas see final values in both mapped and hidden
        // cells.
        evaluateAllFormulaCells(excelWorkbook);

        // With a null stream the filled workbook stays in memory only.
        if (out != null) {
            excelWorkbook.write(out);
            out.flush();
        }
    }

    /**
     * Chooses the write by comparing getValueType with the simple class names Double, String,
     * FormulaTupleValue and RecursiveError; any other type leaves the cell unchanged, and a NaN
     * double leaves the cell blank.
     */
    private void initExcelCell(XSSFCell excelCell, TupleValue<?> cellValue, String commentStr, IOutputGeneratorData data)
            throws IOException {
        if (cellValue != null) {
            if (cellValue.getValueType().equals(Double.class.getSimpleName())) {
                if (!Double.isNaN((Double) cellValue.getValue())) {
                    // only print non NaN values
                    excelCell.setCellType(Cell.CELL_TYPE_NUMERIC);
                    excelCell.setCellValue((Double) cellValue.getValue());
                } else {
                    //
                    // Leave cell blank
                    //
                    excelCell.setCellType(Cell.CELL_TYPE_BLANK);
                }
            } else if (cellValue.getValueType().equals(String.class.getSimpleName())) {

                excelCell.setCellType(Cell.CELL_TYPE_STRING);
                excelCell.setCellValue((String) cellValue.getValue());

            } else if (cellValue.getValueType().equals(FormulaTupleValue.class.getSimpleName())) {
                // Formula values can recurse back here through resolveHiddenTarget when they
                // reference unmapped cells.
                convertStressFormulaToExcel(data, cellValue, excelCell);
            } else if (cellValue.getValueType().equals(RecursiveError.class.getSimpleName())) {
                // Set when resolveHiddenTarget detects a cycle, so the cell shows #REF! instead of
                // recursing forever.
                excelCell.setCellType(Cell.CELL_TYPE_ERROR);
                excelCell.setCellErrorValue(FormulaError.REF);
            }
        }

        // The comment box is anchored to the cell and spans ten columns and one row to the right
        // of and below it.
        if (commentStr != null) {
            Drawing drawing = excelCell.getSheet().createDrawingPatriarch();
            CreationHelper factory = excelCell.getSheet().getWorkbook().getCreationHelper();
            ClientAnchor anchor = factory.createClientAnchor();
            anchor.setCol1(excelCell.getColumnIndex());
            anchor.setCol2(excelCell.getColumnIndex() + 10);
            anchor.setRow1(excelCell.getRow().getRowNum());
            anchor.setRow2(excelCell.getRow().getRowNum() + 1);
            Comment comment = drawing.createCellComment(anchor);
            RichTextString richComment = factory.createRichTextString(commentStr);
            comment.setString(richComment);
            excelCell.setCellComment(comment);
        }
    }

    /**
     * Any exception is caught and logged so the workbook is still written; cached formula results
     * may then be missing.
     */
    private void evaluateAllFormulaCells(XSSFWorkbook wb) {
        try {
            XSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
        } catch (Exception e) {
            logger.error("ERROR: Evaluating Formula Cells threw an exception:");
            logger.error(e);
        }
    }

    /**
     * Returns the value unchanged when it fits. Otherwise it throws with column, row, sheet, the
     * limit and at most the first 100 characters plus "..."; for example, a 9000-character formula
     * against the 8192 limit reports only its first 100 characters.
     */
    private String validateLength(TupleValue<?> tupleValue, String value, int maxLen) {
        if (value.length() > maxLen) {
            if (value.length() > 100) {
                value = value.substring(0, 100) + "...";
            }

            throw new StressException("services.report.getExcel.value.too.long.fmt.txt", new Object[] {
                    tupleValue.getTuple(COLUMN_ID), tupleValue.getTuple(ROW_ID), tupleValue.getTuple(SHEET_ID),
                    Integer.valueOf(maxLen), value });
        }

        return value;
    }

    /**
     * Handles three cases in order: plain numbers or text, a quoted literal such as ='Total', and
     * real formulas whose tokens are rewritten to workbook addresses.
     */
    private void convertStressFormulaToExcel(IOutputGeneratorData data, TupleValue<?> cellValue, XSSFCell excelCell)
            throws IOException {

        String cellValueStr = (String) cellValue.getValue();

        // Without a leading "=", a value such as "12.5" becomes numeric and "abc" becomes text.
        if (!cellValueStr.startsWith("=")) {
            //
            // Return if not Excel formula, either number or string
            //
            try {
                // The type is set to numeric before parsing; if parsing throws, the catch resets
                // the cell to text.
                excelCell.setCellType(Cell.CELL_TYPE_NUMERIC);
                excelCell.setCellValue(Double.parseDouble((String) cellValue.getValue()));
            } catch (Exception e) {
                excelCell.setCellType(Cell.CELL_TYPE_STRING);
                excelCell.setCellValue(validateLength(cellValue, (String) cellValue.getValue(),
                        MAX_EXCEL_TEXT_LENGTH));
            }

            return;
        }

        // For example, "='Total'" is stored as the text Total, with the "='" prefix and the
        // trailing quote stripped.
        if (cellValueStr.startsWith("='") && cellValueStr.endsWith("'")) {
            //
            // A text string.
            //
            excelCell.setCellType(Cell.CELL_TYPE_STRING);
            excelCell.setCellValue(validateLength(cellValue,
                    cellValueStr.substring(2, cellValueStr.length() - 1), MAX_EXCEL_TEXT_LENGTH));

            return;
        }

        // Tokens alternate between literal text and cell references.
        List<ParseResult> parseResults = parseFormula(cellValue);

        StringBuilder excelFormula = new StringBuilder();

        // idx advances inside the body: by 1 for text or a single reference, by 3 when a range is
        // composed on the hidden sheet.
        for (int idx = 0; idx < parseResults.size();) {
            Tuple target = null;

            ParseResult parseResult = parseResults.get(idx);
            if (parseResult.isText()) {
                excelFormula.append(parseResult.textValue);
                idx++;
                continue;
            }

            // Keeps the sheet name exactly as written, so appendTarget only prefixes a sheet when
            // the formula named one explicitly or the target is hidden.
            String cellRefSheetName = parseResult.cellRefSheetName;
            // A reference without a sheet defaults to the sheet of the formula's own cell.
            if (parseResult.cellRefSheetName == null) {
                parseResult.cellRefSheetName = cellValue.getTuple(SHEET_ID);
            }

            //
            // Try to parse as a Range
            //
            if (idx + 2 < parseResults.size()) {
                // A range is the pattern reference, ":" text, reference, so it needs two more
                // tokens.
                ParseResult next1 = parseResults.get(idx + 1);
                ParseResult next2 = parseResults.get(idx + 2);

                if (next1.isText() && next1.textValue.trim().equals(":")) {
                    if (!next2.isText()) {
                        //
                        // Resolve StartRow:EndRow
                        //
                        List<String> rowIds = data.getRowRange(parseResult.cellRefSheetName, parseResult.cellRefRowId,
                                next2.cellRefRowId);
                        // An empty row range replaces the whole formula with a localized
                        // invalid-formula message stored as text.
                        if (rowIds.size() == 0) {
                            excelCell.setCellType(Cell.CELL_TYPE_STRING);
                            excelCell.setCellValue(validateLength(cellValue, I18NResolver.getText(
                                    "services.report.invalid.formula.fmt.txt",
                                    new Object[] { parseResult.cellRefRowId + ":" + next2.cellRefRowId,
                                            cellValue.getValue() }), MAX_EXCEL_TEXT_LENGTH));
                            return;
                        }

                        //
                        // Resolve StartColumn:EndColumn
                        //
                        List<String> colIds = data.getColumnRange(parseResult.cellRefSheetName, parseResult.cellRefColId,
                                next2.cellRefColId);
                        // The same fallback applies to an empty column range.
                        if (colIds.size() == 0) {
                            excelCell.setCellType(Cell.CELL_TYPE_STRING);
                            excelCell.setCellValue(validateLength(cellValue, I18NResolver.getText(
                                    "services.report.invalid.formula.fmt.txt",
                                    new Object[] { parseResult.cellRefColId + ":" + next2.cellRefColId,
                                            cellValue.getValue() }), MAX_EXCEL_TEXT_LENGTH));
                            return;
                        }

                        // If every cell maps and the targets form one contiguous block, nothing is
                        // composed here. The loop instead falls through and translates the start
                        // reference, the ":" and the end reference one token at a time.
                        boolean allCellReferencesFound = true;

                        //
                        // Check if Range in the ReportMap
                        //
                        int currentTargetRow = -1;
                        int lastTargetRow = -1;
                        int firstTargetCol = -1;
                        // Each source row must map to a single target row, consecutive rows to
                        // consecutive target rows, every row must start in the same target column,
                        // and columns within a row must be consecutive. For example, targets
                        // B5,C5,B6,C6 pass, but a second row landing on row 8 fails.
                        for (String rowId : rowIds) {
                            currentTargetRow = -1;
                            int currentTargetCol = -1;
                            int lastTargetCol = -1;

                            for (String colId : colIds) {
                                // Sheet names are uppercased for the report-map lookup.
                                target = _reportMapIterator.convertSourceToTarget(
                                        parseResult.cellRefSheetName.toUpperCase(), colId, rowId, cellValue);
                                if (target == null) {
                                    //
                                    // Cell is not mapped in the ReportMap
                                    //
                                    allCellReferencesFound = false;
                                    break;
                                } else {
                                    // The row's first mapped cell fixes the target row and is
                                    // checked against the previous row's target.
                                    if (currentTargetRow == -1) {
                                        currentTargetRow = Integer.parseInt(target.getTuple(ROW_ID));

                                        // currentTargetRow is reset per row and every cell of the
                                        // row is compared against it; lastTargetRow holds the
                                        // previous row's target.
                                        if (lastTargetRow != -1 && lastTargetRow + 1 != currentTargetRow) {
                                            allCellReferencesFound = false;
                                            break;
                                        }
                                        lastTargetRow = currentTargetRow;
                                    } else if (Integer.parseInt(target.getTuple(ROW_ID)) != currentTargetRow) {
                                        allCellReferencesFound = false;
                                        break;
                                    }

                                    // The first column of each row must match the first row's
                                    // start column, and later columns must step by exactly one.
                                    if (currentTargetCol == -1) {
                                        currentTargetCol = CellReference.convertColStringToIndex(target
                                                .getTuple(COLUMN_ID));
                                        if (firstTargetCol == -1) {
                                            firstTargetCol = currentTargetCol;
                                        } else if (firstTargetCol != currentTargetCol) {
                                            allCellReferencesFound = false;
                                            break;
                                        }
                                        lastTargetCol = currentTargetCol;
                                    } else if (lastTargetCol + 1 != CellReference.convertColStringToIndex(target
                                            .getTuple(COLUMN_ID))) {
                                        allCellReferencesFound = false;
                                        break;
                                    } else {
                                        lastTargetCol++;
                                    }
                                }
                            }

                            if (!allCellReferencesFound) {
                                break;
                            }
                        }

                        // Copies the whole range into a block of hidden cells so the formula can
                        // reference one contiguous range.
                        if (!allCellReferencesFound) {
                            //
                            // If not all cells found, compose data in hidden cells
                            //
                            ReportMapIterator saveReportMapIterator = _reportMapIterator;
                            _reportMapIterator = _emptyReportMapIterator;
                            try {
                                // Reserves one hidden row per source row, starting at the next
                                // free row.
                                int startRowIdx = _hiddenNextRow;
                                _hiddenNextRow += rowIds.size();

                                // A single ParseResult is reused and overwritten for every cell;
                                // the constructor order is sheet, row, column.
                                ParseResult pr = new ParseResult(parseResult.cellRefSheetName, "", "");

                                //
                                // Two passes:
                                // First pass to setup column references
                                // Second pass to actually resolve the data
                                //
                                for (int pass = 0; pass < 2; pass++) {
                                    // Pass 0 registers every cell's hidden address before any
                                    // value is resolved, so formulas inside the block that point
                                    // at other block cells reuse those addresses instead of
                                    // allocating new rows. Pass 1 fills the reserved cells.
                                    int rowIdx = startRowIdx;
                                    for (String rowId : rowIds) {
                                        pr.cellRefRowId = rowId;

                                        int colIdx = 0;
                                        for (String colId : colIds) {
                                            pr.cellRefColId = colId;

                                            if (pass == 0) {
                                                // With startRowIdx 4, the first cell is registered
                                                // as column A, row label "5".
                                                _hiddenTargets.put(buildHiddenTargetKey(pr, cellValue),
                                                        buildHiddenTarget(colIdx++, rowIdx));
                                            } else {
                                                // A real row index bypasses the cache lookup and
                                                // writes at the reserved position.
                                                resolveHiddenTarget(pr, rowIdx, colIdx++, cellValue, data);
                                            }
                                        }

                                        rowIdx++;
                                    }
                                }

                                //
                                // Need to pass in -1s here because _hiddenNextRow was updated
                                //
                                target = resolveHiddenTarget(parseResult, -1, 0, cellValue, data);

                                // The endpoint lookups pass -1 so they read the pass-0 cache when
                                // their keys match, producing a range such as
                                // '_HIDDEN_'!$A$5:$B$6.
                                appendTarget(target, cellRefSheetName != null, excelFormula);
                                excelFormula.append(":");

                                // An end reference without its own sheet inherits the start
                                // reference's sheet.
                                if (next2.cellRefSheetName == null) {
                                    next2.cellRefSheetName = parseResult.cellRefSheetName;
                                }

                                target = resolveHiddenTarget(next2, -1, 0, cellValue, data);
                                appendTarget(target, cellRefSheetName != null, excelFormula);

                                // Consumes the start reference, the ":" token and the end
                                // reference.
                                idx += 3;
                            } finally {
                                _reportMapIterator = saveReportMapIterator;
                            }

                            continue;
                        }
                    }
                }
            }

            //
            // Handle single value.
            //
            target = _reportMapIterator.convertSourceToTarget(parseResult.cellRefSheetName.toUpperCase(),
                    parseResult.cellRefColId, parseResult.cellRefRowId, cellValue);

            // An unmapped single reference gets its value fetched from the data and placed in a
            // hidden cell.
            if (target == null) {
                //
                // Try to resolve against Hidden Sheet
                //
                target = resolveHiddenTarget(parseResult, -1, 0, cellValue, data);
            }

            appendTarget(target, cellRefSheetName != null, excelFormula);
            idx++;
        }

        // The rebuilt formula is checked against Excel's formula length limit before it is stored.
        excelCell.setCellType(Cell.CELL_TYPE_FORMULA);
        excelCell.setCellFormula(validateLength(cellValue, excelFormula.toString(), MAX_EXCEL_FORMULA_LENGTH));
    }

    /**
     * Emits absolute references; for example, target (S, B, 7) with a sheet prefix becomes
     * 'S'!$B$7.
     */
    private void appendTarget(Tuple target, boolean appendSheetId, StringBuilder excelFormula) {
        if (appendSheetId || target.getTuple(SHEET_ID).equals(HIDDEN_SHEET)) {
            excelFormula.append("'" + target.getTuple(SHEET_ID) + "'!");
        }

        excelFormula.append('$' + target.getTuple(COLUMN_ID));
        excelFormula.append('$' + target.getTuple(ROW_ID));
    }

    /**
     * Marker type whose simple name makes initExcelCell write a #REF! error.
     */
    private static class RecursiveError {

    }

    /**
     * Created on the first reference that needs it, together with _resolvingSet.
     */
    private XSSFSheet _hiddenSheet = null;
    /**
     * Next free zero-based row on the hidden sheet; hidden rows are only ever appended.
     */
    private int _hiddenNextRow = 0;
    /**
     * Maps a hidden key to its address so repeated references share one cell.
     */
    private Map<String, Tuple> _hiddenTargets = new HashMap<String, Tuple>();
    private ReportMapIterator _emptyReportMapIterator = new ReportMapIterator(new ReportMap());

    /**
     * Returns the hidden address for a reference. With rowIdx -1 it reuses a cached address or
     * allocates the next row; otherwise it writes at the given row and column. The value is
     * fetched from the data, written through initExcelCell (which may recurse into formula
     * conversion), and the key becomes the cell's comment.
     */
    private Tuple resolveHiddenTarget(ParseResult parseResult, int rowIdx, int colIdx, Tuple sourceTuple,
            IOutputGeneratorData data) throws IOException {
        //
        // Create hidden sheet if it does not exist
        //
        if (_hiddenSheet == null) {
            XSSFWorkbook wb = getWorkbook();
            _hiddenSheet = wb.createSheet(HIDDEN_SHEET);
            // The sheet is added to the same workbook and marked hidden, not very hidden.
            wb.setSheetHidden(wb.getSheetIndex(_hiddenSheet), XSSFWorkbook.SHEET_STATE_HIDDEN);

            _resolvingSet = new HashSet<String>();
        }

        String key = buildHiddenTargetKey(parseResult, sourceTuple);

        //
        // Check if already mapped to a hidden location
        //
        Tuple target = (rowIdx == -1 ? _hiddenTargets.get(key) : null);
        // A fresh value is written only when there is no cached address, or when the caller
        // supplied a fixed row.
        if (target == null) {
            //
            // If no row index was passed, then allocate the next row
            //
            XSSFRow excelRow = null;
            if (rowIdx == -1) {
                // Uses the next free row and advances the counter, so each allocation gets its own
                // row.
                rowIdx = _hiddenNextRow++;
                excelRow = _hiddenSheet.createRow(rowIdx);
            } else {
                excelRow = _hiddenSheet.getRow(rowIdx);
                if (excelRow == null) {
                    excelRow = _hiddenSheet.createRow(rowIdx);
                }
            }

            // Writes into column colIdx, which is 0 for single references.
            XSSFCell excelCell = excelRow.createCell(colIdx);

            // The address label is rowIdx + 1, so hidden row index 0 becomes row 1.
            target = buildHiddenTarget(colIdx, rowIdx);

            TupleValue<?> cellValue = null;
            // Re-entering a key that is still being resolved means a formula cycle, so #REF! is
            // written instead of recursing.
            if (_resolvingSet.contains(key)) {
                //
                // Recursion detected. Stop by inserting an Excel #REF! error.
                //
                cellValue = new TupleValue<RecursiveError>(new RecursiveError(), "", "", "");
            } else {
                // The lookup keeps the source tuple's extra dimensions and swaps in the referenced
                // sheet, column and row.
                cellValue = data.get(buildTuple(parseResult, sourceTuple));

                //
                // Mark the key as being resolved to detect recursion
                //
                _resolvingSet.add(key);
            }

            // The key is removed in finally so a failed resolution does not leave it marked.
            try {
                initExcelCell(excelCell, cellValue, key, data);
            } finally {
                _resolvingSet.remove(key);
            }

            // Cached only after the value is written; in a cycle A→B→A the inner repeat of A gets
            // its own #REF! row, and the outer write then overwrites the cache entry with A's real
            // cell.
            _hiddenTargets.put(key, target);
        }

        return target;
    }

    /**
     * The key combines the reference's sheet, column and row with the source tuple's parts from
     * index 3 onward, so the same reference made from different extra dimensions gets separate
     * hidden cells.
     */
    private String buildHiddenTargetKey(ParseResult parseResult, Tuple sourceTuple) {
        DataKeyBuilder dkb = new DataKeyBuilder();
        dkb.push(parseResult.cellRefSheetName, HierarchyCategory.HierarchyCategoryCode.CUSTOM);
        dkb.push(parseResult.cellRefColId, HierarchyCategory.HierarchyCategoryCode.CUSTOM);
        dkb.push(parseResult.cellRefRowId, HierarchyCategory.HierarchyCategoryCode.CUSTOM);

        for (int i = 3; i < sourceTuple.getNumTuples(); i++) {
            dkb.push(sourceTuple.getTuple(i), HierarchyCategory.HierarchyCategoryCode.CUSTOM);
        }

        return dkb.generate(HierarchyCategory.HierarchyCategoryCode.CUSTOM);
    }

    /**
     * For example, colIdx 2 and rowIdx 0 give column C, row label "1".
     */
    private Tuple buildHiddenTarget(int colIdx, int rowIdx) {
        //
        // rowIdx is zero-based, add+1 to get actual row
        //
        return new Tuple(HIDDEN_SHEET, CellReference.convertNumToColString(colIdx), Integer.toString(rowIdx == -1 ? _hiddenNextRow
                : rowIdx + 1));
    }

    /**
     * A token is either literal text (textValue non-null) or a cell reference made of sheet, row
     * and column identifiers.
     */
    private static class ParseResult {
        String textValue = null;

        String cellRefSheetName;
        String cellRefRowId;
        String cellRefColId;

        public ParseResult(String textValue) {
            this.textValue = textValue;
        }

        public ParseResult(String sheetName, String rowId, String colId) {
            this.cellRefSheetName = sheetName;
            this.cellRefRowId = rowId;
            this.cellRefColId = colId;
        }

        public boolean isText() {
            return textValue != null;
        }

        /**
         * Used only for readable debug output, one token per line.
         */
        @Override
        public String toString() {
            String str;
            if (isText()) {
                str = "Text => " + textValue;
            } else {
                str = "Cell => '" + cellRefSheetName + "'!$" + cellRefColId + "$" + cellRefRowId;
            }

            return "\n" + str;
        }
    }

    /**
     * Scans after any leading "=" for '$' and apostrophes. A quoted 'Name'! sets the sheet for the
     * next reference, and each '$' starts an identifier; identifiers pair up as column then row.
     * For example, "=SUM($c1$r1:$c2$r2)" yields text "SUM(", a reference to c1/r1, text ":", a
     * reference to c2/r2 and text ")".
     */
    private List<ParseResult> parseFormula(TupleValue<?> cellValue) {
        List<ParseResult> parseResults = new ArrayList<ParseResult>();
        String stressFormula = (String) cellValue.getValue();

        int idx = (stressFormula.startsWith("=") ? 1 : 0);

        //
        // false => Col, true => Row
        //
        boolean parsingRowVar = false;
        String sheetName = null;
        String colId = null;

        while (idx < stressFormula.length()) {
            int nextIdxVar = stressFormula.indexOf('$', idx);
            int nextIdxSheet = stressFormula.indexOf('\'', idx);
            int nextIdx;

            boolean foundSheet;

            // Without any '$', the next apostrophe (or -1) decides what happens.
            if (nextIdxVar == -1) {
                nextIdx = nextIdxSheet;
                foundSheet = true;
            } else if (nextIdxSheet == -1) {
                nextIdx = nextIdxVar;
                foundSheet = false;
            } else {
                nextIdx = Math.min(nextIdxVar, nextIdxSheet);
                foundSheet = nextIdxSheet < nextIdxVar;
            }

            // No markers remain, so the rest of the formula is plain text.
            if (nextIdx == -1) {
                parseResults.add(new ParseResult(stressFormula.substring(idx)));
                break;
            }

            // Text between the previous token and the next marker is kept as-is.
            if (nextIdx > idx) {
                parseResults.add(new ParseResult(stressFormula.substring(idx, nextIdx)));
            }

            int varIdx = nextIdx;
            if (foundSheet) {
                varIdx = stressFormula.indexOf("!", nextIdx);
                int quoteIdx = stressFormula.indexOf('\'', nextIdx + 1);
                // An apostrophe not followed by a name and "'!" is emitted as plain text and
                // scanning resumes right after it.
                if (varIdx == -1 || quoteIdx == -1 || quoteIdx != varIdx - 1) {
                    //
                    // Escape the apostrophe
                    //
                    parseResults.add(new ParseResult("'"));
                    idx = nextIdx + 1;
                    continue;
                }

                // For "'S'!$a$1" the sheet becomes S and scanning resumes at the '$'.
                sheetName = stressFormula.substring(nextIdx + 1, varIdx - 1);
                idx = varIdx + 1;
                continue;
            }

            varIdx = nextIdx + 1;

            while (varIdx < stressFormula.length()) {
                char c = stressFormula.charAt(varIdx);
                // Identifiers are letters, digits, '_' and '@'; any other character ends them.
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '@') {
                    varIdx++;
                } else {
                    break;
                }
            }

            String stressVar = stressFormula.substring(nextIdx + 1, varIdx);

            // The second identifier of a pair completes a reference, and the pending sheet and
            // column are cleared for the next one.
            if (parsingRowVar) {
                parseResults.add(new ParseResult(sheetName, stressVar, colId));

                sheetName = null;
                colId = null;
            } else {
                colId = stressVar;
            }

            // Alternates the meaning of identifiers between column and row.
            parsingRowVar = !parsingRowVar;
            idx = varIdx;
        }

        return parseResults;
    }

    /**
     * Gets the named Excel sheet, and creates it if it cannot be found
     * 
     * @param excelWorkbook
     * @param name
     */
    protected XSSFSheet getExcelSheet(XSSFWorkbook excelWorkbook, String name) {
        XSSFSheet sheet = excelWorkbook.getSheet(name);

        if (sheet == null) {
            sheet = excelWorkbook.createSheet(name);
        }

        return sheet;
    }

    /**
     * Gets the row with the passed Excel row label. If the row does not exist, it is created
     * 
     * @param excelSheet
     * @param id
     */
    protected XSSFRow getExcelRow(XSSFSheet excelSheet, String id) {
        // Row label "1" maps to index 0; a non-numeric label throws NumberFormatException.
        int index = convertExcelRowIndex(id);

        XSSFRow row = excelSheet.getRow(index);

        if (row == null) {
            row = excelSheet.createRow(index);
        }

        return row;
    }

    /**
     * Gets the cell with the passed column label in the row, and creates it if it cannot be found.
     * 
     * @param excelRow
     * @param id
     */
    protected XSSFCell getExcelCell(XSSFRow excelRow, String id) {
        // Column letters become a zero-based index, for example "A" to 0 and "AA" to 26.
        int index = CellReference.convertColStringToIndex(id);

        XSSFCell cell = excelRow.getCell(index);

        if (cell == null) {
            cell = excelRow.createCell(index);
        }

        return cell;
    }

    /**
     * Convert Excel row label to row index
     * 
     * @param id Eg., 1(row label)
     * @return row index, eg., 0
     */
    public static int convertExcelRowIndex(String id) {
        return Integer.parseInt(id) - 1;
    }

    private Tuple buildTuple(ParseResult parseResult, Tuple origTuple) {
        // Copies the key array so the source tuple keeps its own keys; extra dimensions beyond the
        // row are preserved for the data lookup.
        String[] tupleKeys = origTuple.getTuples().clone();
        // Uppercased to match the sheet names used in report-map lookups.
        tupleKeys[SHEET_ID] = parseResult.cellRefSheetName.toUpperCase();
        tupleKeys[COLUMN_ID] = parseResult.cellRefColId;
        tupleKeys[ROW_ID] = parseResult.cellRefRowId;

        return new Tuple(tupleKeys);
    }

}
