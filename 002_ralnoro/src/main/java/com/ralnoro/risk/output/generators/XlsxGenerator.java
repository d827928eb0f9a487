/*
 * Fills an XLSX workbook, loaded once from a template stream, with report values and then writes
 * it to a stream. generate first writes every constant or %-prefixed lookup value the report map
 * iterator lists, then, for each source/target tuple pair the iterator yields, writes the source
 * value from the data object into the target cell. Stress formulas such as $col$row or
 * 'Sheet'!$col$row are parsed into text and cell-reference pieces, and each reference is
 * translated to a target cell through the iterator. References the map cannot place, and ranges
 * that do not land on one contiguous block, are copied to a hidden sheet whose rows, key cache and
 * resolving set are shared across calls. setReportMapIterator must be called before generate.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.output.data.DateAndFormat;
import com.ralnoro.risk.output.data.ExcelData;
import com.ralnoro.risk.output.data.FormulaTupleValue;
import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.risk.output.data.ScenarioExcelDataForPlusDelim;
import com.ralnoro.risk.output.data.Tuple;
import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.ReportMap;
import com.ralnoro.stress.config.bean.ReportMapCellValue;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.ExcelHelper;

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
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XlsxGenerator extends OutputGenerator 
{
	private static final Log logger		= LogFactory.getLog(XlsxGenerator.class);
	/**
	 * Index 0 of each Tuple[] pair from the iterator is the source tuple and index 1 is the target
	 * Excel position; SHEET_ID, COLUMN_ID and ROW_ID index the parts of a tuple.
	 */
	private final int STRESS_TUPLE = 0;
	private final int EXCEL_TUPLE = 1;
	private final int SHEET_ID = 0;
	private final int COLUMN_ID = 1;
	private final int ROW_ID = 2;
	/**
	 * Limits passed to validateLength, which throws a StressException rather than letting a longer
	 * formula or text reach the cell.
	 */
	private final int MAX_EXCEL_FORMULA_LENGTH = 8192;
	private final int MAX_EXCEL_TEXT_LENGTH = 32767;
	/**
	 * appendTarget always prefixes references on this sheet with its quoted name, because a
	 * formula never lives on it.
	 */
	private final String HIDDEN_SHEET = "_HIDDEN_";
	
	/**
	 * Supplies both the fixed cell values and the source-to-target lookups;
	 * convertStressFormulaToExcel swaps it for an empty iterator while it builds a hidden-sheet
	 * block.
	 */
	private ReportMapIterator _reportMapIterator;
	
	/**
	 * Stays null until getWorkbook runs, and getData wraps this field as it stands.
	 */
	protected XSSFWorkbook _excelWorkbook;

	/**
	 * Basic Constructor for XlsxGenerator
	 */
	public XlsxGenerator()
	{
	}
	
	/**
	 * Set the map iterator
	 * 
	 * @param map ReportMapIterator iterator to use
	 */
	public void setReportMapIterator(ReportMapIterator map) throws IOException {
		_reportMapIterator = map;
		
	}
	
	public XSSFWorkbook getWorkbook() throws IOException {
		// The template stream is read only once and closed right away, so later calls return the
		// same in-memory workbook.
		if (_excelWorkbook == null) {
			_excelWorkbook = new XSSFWorkbook(getTemplateStream());
			closeTemplate();
		}
		return _excelWorkbook;
	}

	/**
	 * Get the ExcelData object wrapper
	 */
	public IOutputGeneratorData getData(String dataName)
	{
		// Matching is by fully qualified class name; any other name gives null.
		if (dataName.equals(ExcelData.class.getName())) {
			return new ExcelData( _excelWorkbook );
		} else if (dataName.equals(ScenarioExcelDataForPlusDelim.class.getName()))  {
			return new ScenarioExcelDataForPlusDelim( _excelWorkbook );
		} else {
			return null;
		}
	}

	public void generate(IOutputGeneratorData data, OutputStream out) throws IOException
	{
	
		
		XSSFWorkbook excelWorkbook = getWorkbook();
		CreationHelper createHelper = excelWorkbook.getCreationHelper();
		// Caches one cell style per date format string, so ten cells sharing "yyyy-mm-dd" create a
		// single style in the workbook.
		Map<String, CellStyle>dateFormatToCellStyle = new HashMap<String, CellStyle>();

		for (ReportMapCellValue cellValue:_reportMapIterator.getAllCellValues()) {
			Object value;
			// Only a value that starts with % after trimming is treated as a data key, but the
			// untrimmed value is what gets looked up.
			if (cellValue.getValue().trim().startsWith("%")) {
				value = data.get(cellValue.getValue());
			} else {
				value = cellValue.getValue();
			}
			TupleValue<Object> tupleValue = new TupleValue<Object>(
					value,  
					cellValue.getTargetSheetName(),
					cellValue.getColumnTargetKey(),
					cellValue.getRowTargetKey()
				);
			// Sheet, row and cell are created if the template lacks them; the row key is a 1-based
			// number string.
			XSSFSheet excelSheet = getExcelSheet(excelWorkbook, tupleValue.getTuple(XlsxGenerator.this.SHEET_ID));
			XSSFRow excelRow = getExcelRow(excelSheet, tupleValue.getTuple(XlsxGenerator.this.ROW_ID));
			XSSFCell excelCell = getExcelCell(excelRow, tupleValue.getTuple(XlsxGenerator.this.COLUMN_ID));
			Object val = tupleValue.getValue();
			// A date keeps its Excel date type and gets the cached style for its format; every
			// other value is written as its toString text.
			if(val instanceof DateAndFormat) {
				DateAndFormat dateAndFormat = (DateAndFormat) val;
				CellStyle cellStyle = dateFormatToCellStyle.get(dateAndFormat.getDateFormat());
				if (cellStyle == null) {
					cellStyle = excelWorkbook.createCellStyle();		
					cellStyle.setDataFormat(createHelper.createDataFormat().getFormat(dateAndFormat.getDateFormat()));
					dateFormatToCellStyle.put(dateAndFormat.getDateFormat(), cellStyle);
				}
				excelCell.setCellValue(dateAndFormat.getDate());
				excelCell.setCellStyle(cellStyle);
			} else {
				excelCell.setCellType(CellType.STRING);
				excelCell.setCellValue(tupleValue.getValue().toString());
			}
		}
		
		_resolvingSet = null;
		while(_reportMapIterator.hasNext())
		{
			Tuple[] tuples = _reportMapIterator.next();
			// tuples[0] is the source key into the data; a null result leaves the target cell's
			// content unchanged.
			TupleValue<?> cellValue = data.get(tuples[0]);

			XSSFSheet excelSheet = getExcelSheet(excelWorkbook, tuples[EXCEL_TUPLE].getTuple(XlsxGenerator.this.SHEET_ID));
			XSSFRow excelRow = getExcelRow(excelSheet, tuples[EXCEL_TUPLE].getTuple(XlsxGenerator.this.ROW_ID));
			XSSFCell excelCell = getExcelCell(excelRow, tuples[EXCEL_TUPLE].getTuple(XlsxGenerator.this.COLUMN_ID));
			
			// Mapped cells get no comment; only hidden-sheet cells are tagged with their key.
			this.initExcelCell(excelCell, cellValue, null, data);
		}
		
		// Runs after every cell, hidden ones included, has been written, so cached formula results
		// cover the whole workbook.
		evaluateAllFormulaCells(excelWorkbook);

		// A null stream leaves the filled workbook in memory, reachable through getWorkbook.
		if (out != null) 
		{
			excelWorkbook.write(out);
			out.flush();
		}
	}

	/**
	 * Dispatches on the value's type name: NaN doubles become blank, FormulaTupleValue strings go
	 * through formula conversion and RecursiveError becomes #REF!. Other types and a null value
	 * leave the cell content alone, and a non-null comment is attached regardless.
	 */
	private void initExcelCell(XSSFCell excelCell, TupleValue<?> cellValue,
			String commentStr, IOutputGeneratorData data) throws IOException {
		
		if(cellValue != null)
		{
			if (cellValue.getValueType().equals(Double.class.getSimpleName()))
			{
				if (!Double.isNaN((Double)cellValue.getValue())) {
					excelCell.setCellType(CellType.NUMERIC);
					excelCell.setCellValue(((Double)cellValue.getValue()).doubleValue());
				} else {
					excelCell.setCellType(CellType.BLANK);
				}
			}
			else if (cellValue.getValueType().equals(String.class.getSimpleName()))
			{
				excelCell.setCellType(CellType.STRING);
				excelCell.setCellValue((String)cellValue.getValue());
			}
			else if (cellValue.getValueType().equals(FormulaTupleValue.class.getSimpleName()))
			{
				convertStressFormulaToExcel(data, cellValue, excelCell);
			}
			else if (cellValue.getValueType().equals(RecursiveError.class.getSimpleName()))
			{
				excelCell.setCellType(CellType.ERROR);
				excelCell.setCellErrorValue(FormulaError.REF);
			}
		}
		
		if (commentStr != null) {
			XSSFDrawing drawing = excelCell.getSheet().createDrawingPatriarch();
			CreationHelper factory = excelCell.getSheet().getWorkbook().getCreationHelper();
			ClientAnchor anchor = factory.createClientAnchor();
			anchor.setCol1(excelCell.getColumnIndex());
			// The comment box starts at the cell and spans ten columns and one row.
			anchor.setCol2(excelCell.getColumnIndex()+10);
			anchor.setRow1(excelCell.getRow().getRowNum());
			anchor.setRow2(excelCell.getRow().getRowNum()+1);
			Comment comment = drawing.createCellComment(anchor);
			RichTextString richComment = factory.createRichTextString(commentStr);
			comment.setString(richComment);
			excelCell.setCellComment(comment);
		}
	}

	private void evaluateAllFormulaCells(XSSFWorkbook wb) {
		
		try {
			// Any failure during evaluation is only logged, so generate still writes the workbook.
			XSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
		} catch (Exception e) {
			logger.error("ERROR: Evaluating Formula Cells threw an exception", e);
		}
		 
	}
	
	/**
	 * Returns the value unchanged when it fits. Otherwise it throws with the column, row, sheet
	 * and limit, cutting the quoted value to 100 characters plus "..." so a 40000-character text
	 * yields a short message.
	 */
	private String validateLength(TupleValue<?> tupleValue, String value, int maxLen) {
		if (value.length() > maxLen) {
			// Trim long message to ~100 chars
			if (value.length() > 100) {
				value = value.substring(0,100)+"...";
			}

			throw new StressException("services.report.getExcel.value.too.long.fmt.txt", new Object[] {
					tupleValue.getTuple(COLUMN_ID),
					tupleValue.getTuple(ROW_ID),
					tupleValue.getTuple(SHEET_ID), 
					maxLen, 
					value});				
		}
		return value;
	}

	private void convertStressFormulaToExcel(IOutputGeneratorData data,
			TupleValue<?> cellValue, XSSFCell excelCell) throws IOException {

		String cellValueStr = (String) cellValue.getValue();
		// Without a leading "=", "2.5" becomes the number 2.5, while "abc" fails to parse and is
		// stored as text.
		if (!cellValueStr.startsWith("="))
		{
			// convert to numeric if possible
			try {
				excelCell.setCellType(CellType.NUMERIC);
				excelCell.setCellValue(Double.parseDouble((String)cellValue.getValue()));
			} catch (Exception e) {
				// If not parsable, then fill with raw string
				excelCell.setCellType(CellType.STRING);	
				excelCell.setCellValue(
						validateLength(cellValue, (String) cellValue.getValue(), MAX_EXCEL_TEXT_LENGTH));
			}
			return;
		}
		// "='Total'" is stored as the plain text Total, the two leading and one trailing
		// characters removed.
		if (cellValueStr.startsWith("='")
				&& cellValueStr.endsWith("'")) {
			// Special Case where this is to be treated as constant text.
			excelCell.setCellType(CellType.STRING);
			excelCell.setCellValue(validateLength(cellValue, 
					cellValueStr.substring(2, cellValueStr.length()-1), MAX_EXCEL_TEXT_LENGTH));
			return;
		}

		List<ParseResult> parseResults = parseFormula(cellValue);

		StringBuilder excelFormula = new StringBuilder();
		// idx advances by one for a text piece or a single reference, and by three when a range is
		// written through the hidden sheet.
		for (int idx=0; idx < parseResults.size();) {
			ParseResult parseResult = parseResults.get(idx);
			if (parseResult.isText()) {
				excelFormula.append(parseResult.textValue);
				idx++;
				continue;
			}

			// Keeps whether the formula named a sheet explicitly; only then does appendTarget
			// write a sheet prefix, while an unnamed reference defaults to the current cell's own
			// sheet.
			String cellRefSheetName = parseResult.cellRefSheetName;
			if (parseResult.cellRefSheetName == null) {
				parseResult.cellRefSheetName = cellValue.getTuple(0);
			}

			// A range is a reference, a ":" text piece and another reference in a row.
			if (idx+2 < parseResults.size()) {
				ParseResult next1 = parseResults.get(idx+1);
				ParseResult next2 = parseResults.get(idx+2);
				if (next1.isText() && next1.textValue.trim().equals(":")
						&& !next2.isText()) {
					// The data expands the row ids between the two ends; an empty list means the
					// range cannot be resolved, so the cell gets localized error text instead of a
					// formula.
					List<String> rowIds = data.getRowRange(parseResult.cellRefSheetName, parseResult.cellRefRowId, next2.cellRefRowId);
										
					if (rowIds.size()==0) {
						// Row Range is Bogus
						excelCell.setCellType(CellType.STRING);
						excelCell.setCellValue(
								validateLength(cellValue, 
										I18NResolver.getText("services.report.invalid.formula.fmt.txt", 
										new Object[] {parseResult.cellRefRowId + ":" + next2.cellRefRowId, cellValue.getValue()}),
										MAX_EXCEL_TEXT_LENGTH
								));
						return;
					}
					
					List<String> colIds = data.getColumnRange(parseResult.cellRefSheetName, parseResult.cellRefColId, next2.cellRefColId);
					
					if (colIds.size()==0) {
						// Column Range is Bogus
						excelCell.setCellType(CellType.STRING);
						excelCell.setCellValue(
								validateLength(cellValue, 
										I18NResolver.getText("services.report.invalid.formula.fmt.txt",
										new Object[] {parseResult.cellRefColId + ":" + next2.cellRefColId, cellValue.getValue()}),
										MAX_EXCEL_TEXT_LENGTH
								));
						return;
					}
					
					// Validate that all the cell references lookup in the 
					// report map		
					boolean allCellReferencesFound = true;
									
					// Each source row must map to one target row, each row one below the last,
					// with columns consecutive from the same first column. Source rows r1,r2 by
					// columns c1,c2 mapping to C5,D5 and C6,D6 pass; if r2 mapped to row 8 the
					// check fails.
					int lastTargetRow = -1;
					int currentTargetRow = -1;
					int firstTargetCol = -1;
					rowLoop: for (String rowId : rowIds) {						
						lastTargetRow = currentTargetRow;
						currentTargetRow = -1;
						int currentTargetCol = -1;
						int lastTargetCol = -1;
						columnLoop: for (String colId : colIds) {
							// Sheet names are upper-cased for map lookups.
							Tuple target = _reportMapIterator.convertSourceToTarget(
									parseResult.cellRefSheetName.toUpperCase(), colId, rowId, cellValue
							);
							if (target == null) {
								// Lookup Failed
								allCellReferencesFound = false;
								break rowLoop;
							}
							// check that the range is contiguous in the report map as well
							// but only if it succesfully looks up
							if (currentTargetRow == -1) {
								currentTargetRow = Integer.parseInt(target.getTuple(ROW_ID));
								if (lastTargetRow == -1) {
									lastTargetRow = currentTargetRow;
								} else if (lastTargetRow + 1 != currentTargetRow) {
									allCellReferencesFound = false;
									break rowLoop;		
								}
							} else if (currentTargetRow != Integer.parseInt(target.getTuple(ROW_ID))) {
								allCellReferencesFound = false;
								break rowLoop;							
							}
							
							if (currentTargetCol == -1) {
								currentTargetCol = CellReference.convertColStringToIndex(target.getTuple(COLUMN_ID));
								lastTargetCol = currentTargetCol;
								if (firstTargetCol == -1) {
									firstTargetCol = currentTargetCol;
								} else if (firstTargetCol != currentTargetCol) {
									allCellReferencesFound = false;
									break rowLoop;		
								}
							} else if (++lastTargetCol != CellReference.convertColStringToIndex(target.getTuple(COLUMN_ID))) {
								allCellReferencesFound = false;
								break rowLoop;		
							}
						}			
					}
					// When the range maps contiguously, control falls through and each end is
					// translated on its own, the ":" in between staying as text.
					if (!allCellReferencesFound) {		
						// Got a selection range that doesn't map to an range in the report map
						// or bogus range.
						// Need to dump that range out to a hidden sheet

						ReportMapIterator saveReportMapIterator = _reportMapIterator;
						// Nested formulas resolved while building the block use the empty
						// iterator; finally restores the real one even if resolution throws.
						_reportMapIterator = _emptyReportMapIterator;
						try {
							// passes -> 0: first pass doesn't build data or the formula itself; 1: second pass builds everything
							int startRowIdx = _hiddenNextRow;
							_hiddenNextRow += rowIds.size();
							// Constructor order is sheet, row, column; the row and column are
							// overwritten for each cell.
							ParseResult pr = new ParseResult(parseResult.cellRefSheetName,"","");
							// Pass 0 registers every cell's slot in _hiddenTargets before any
							// value is fetched, so a nested formula that refers to another cell of
							// the same range finds its slot instead of allocating a new row.
							for (int pass = 0; pass < 2; ++pass) {
								// Create Row Range in hidden Sheet if pass=1
								int rowIdx = startRowIdx;
								for (String rowId : rowIds) {
									pr.cellRefRowId = rowId;	
									int colIdx = 0;
									for(String colId : colIds) {
										pr.cellRefColId = colId;
										if (pass == 0) {
											// create entry in the target mapping data structurre
											// that we can use to do target lookups when the
											// generator may still be allocating the hidden sheet
											_hiddenTargets.put(buildHiddenTargetKey(pr, cellValue),
												buildHiddenTarget(colIdx++, rowIdx));
										} else {
											// On the second pass each cell is resolved at its
											// fixed slot in the block reserved above, so the range
											// occupies contiguous hidden rows and columns; colIdx
											// advances the same way in both passes.
											resolveHiddenTarget(pr, rowIdx, colIdx++, cellValue, data);
										}
									}
									rowIdx++;
								}						
							}
							// With rowIdx -1 the endpoints come from the cache filled above. For
							// example, a two-by-three range starting at hidden row index 4 becomes
							// '_HIDDEN_'!$A$5:'_HIDDEN_'!$C$6.
							Tuple target = resolveHiddenTarget(parseResult, -1, 0, cellValue, data);
							appendTarget(target, cellRefSheetName != null, excelFormula);
							excelFormula.append(":");
							// An end reference without its own sheet inherits the start's sheet.
							if (next2.cellRefSheetName == null) {
								next2.cellRefSheetName = parseResult.cellRefSheetName;
							}
							target = resolveHiddenTarget(next2, -1, 0, cellValue, data);							
							appendTarget(target, cellRefSheetName != null, excelFormula);
							idx+=3;
							continue;
						} finally {
							_reportMapIterator = saveReportMapIterator;
						}
					}
				}
			}
	
			// A reference the map places is written as its target cell; otherwise one hidden cell
			// is allocated for it.
			Tuple target = _reportMapIterator.convertSourceToTarget(
					parseResult.cellRefSheetName.toUpperCase(), parseResult.cellRefColId, parseResult.cellRefRowId, cellValue
			);
			if (target == null) {
				// Target not in report map.
				target = resolveHiddenTarget(parseResult, -1, 0, cellValue, data);
			}
			appendTarget(target, cellRefSheetName != null, excelFormula);
			
			idx++;			
		}
						
		excelCell.setCellType(CellType.FORMULA);
		excelCell.setCellFormula(
				// All original formulas were double based, so need to convert back
				ExcelHelper.convertSingleToDouble(validateLength(cellValue, excelFormula.toString(), MAX_EXCEL_FORMULA_LENGTH)));
	}

	/**
	 * Marker value whose simple class name initExcelCell turns into a #REF! error.
	 */
	private static class RecursiveError {
		RecursiveError() {};
	}
	
	/**
	 * Builds an absolute reference: target (Sheet1, C, 5) with a sheet prefix becomes
	 * 'Sheet1'!$C$5.
	 */
	private void appendTarget(Tuple target,
			boolean appendSheetId, StringBuilder excelFormula) {
		// Always append sheetId for HIDDEN sheet's
		if(appendSheetId || target.getTuple(SHEET_ID).equals(HIDDEN_SHEET)) {
			excelFormula.append("'" 
					+target.getTuple(SHEET_ID)
					+"'!");
		} 
		excelFormula.append('$' + target.getTuple(COLUMN_ID));
		excelFormula.append('$' + target.getTuple(ROW_ID));		
	}
	
	/**
	 * Created with _resolvingSet on the first hidden resolution.
	 */
	private XSSFSheet _hiddenSheet = null;
	/**
	 * Next free 0-based row on the hidden sheet.
	 */
	private int _hiddenNextRow = 0;
	/**
	 * Hidden cell positions keyed by buildHiddenTargetKey; entries come from resolved cells and
	 * from pass 0 of range copying.
	 */
	private Map<String,Tuple> _hiddenTargets = new HashMap<String,Tuple>();
	/**
	 * Keys whose values are being resolved right now, used to spot formulas that reach back to
	 * themselves.
	 */
	private Set<String> _resolvingSet;
	private ReportMapIterator _emptyReportMapIterator = new ReportMapIterator(new ReportMap());
	
	/**
	 * rowIdx -1 means reuse a cached cell for the key or allocate a new row with the cell at
	 * colIdx. Any other rowIdx writes into that fixed slot and skips the cache.
	 */
	private Tuple resolveHiddenTarget(ParseResult parseResult,
			int rowIdx, int colIdx, Tuple sourceTuple, IOutputGeneratorData data) throws IOException {
		
		// Check to see if we actually have a hidden shee allocated.
		if (_hiddenSheet == null) {
			XSSFWorkbook wb = getWorkbook();
			_hiddenSheet = wb.createSheet(HIDDEN_SHEET);
			wb.setSheetHidden(wb.getSheetIndex(_hiddenSheet), true);
			_resolvingSet = new HashSet<String>();
		}
		// Check to see if the target has already been resolved
		String key = buildHiddenTargetKey(parseResult, sourceTuple);
		Tuple target = rowIdx == -1 ? _hiddenTargets.get(key) : null;
		if (target == null) {

			XSSFRow excelRow;
			if (rowIdx == -1) {
				// Takes the current free row, then advances the counter: with _hiddenNextRow at 7
				// the cell lands on index 7 and its target row is "8".
				excelRow = _hiddenSheet.createRow(rowIdx = _hiddenNextRow++);
			} else {
				excelRow = _hiddenSheet.getRow(rowIdx);
				if (excelRow == null) {
					excelRow = _hiddenSheet.createRow(rowIdx);
				}
			}
						
			XSSFCell excelCell = excelRow.createCell(colIdx);
			
			// allocate the target here so that we handle the case where
			// a formula may reference its self either directyl or indirectly	
			target = buildHiddenTarget(colIdx, rowIdx);
			
			TupleValue<?> cellValue;
			// If A's formula leads to B and B's back to A, the inner call finds A's key in the set
			// and writes #REF! instead of recursing again.
			if (_resolvingSet.contains(key)) {
				// Return error as we have a self-referencing cell!!!
				cellValue = new TupleValue<RecursiveError>(
						new RecursiveError(), "", "", ""
				);	
			} else {
				// Lookup Cell Value
				cellValue = data.get(buildTuple(parseResult, sourceTuple));
				_resolvingSet.add(key);
			}
			
			try {
				// The key becomes the hidden cell's comment, so each copied value records which
				// source it came from.
				this.initExcelCell(excelCell, cellValue, key, data);
			} finally {
				_resolvingSet.remove(key);
			}
			_hiddenTargets.put(key, target);
		}
		return target;
	}

	/**
	 * Keys on sheet, column and row plus every source tuple part from index 3 on, so one reference
	 * under different extra dimensions gets separate hidden cells.
	 */
	private String buildHiddenTargetKey(ParseResult parseResult,
			Tuple sourceTuple) {
		
		DataKeyBuilder dkb = new DataKeyBuilder();
		dkb.push(parseResult.cellRefSheetName,Dimension.DimensionType.CUSTOM);
		dkb.push(parseResult.cellRefColId,Dimension.DimensionType.CUSTOM);
		dkb.push(parseResult.cellRefRowId,Dimension.DimensionType.CUSTOM);
		for(int i=3; i < sourceTuple.getNumTuples(); i++) {
			dkb.push(sourceTuple.getTuple(i),Dimension.DimensionType.CUSTOM);
		}
		return dkb.generate(Dimension.DimensionType.CUSTOM);
	}

	/**
	 * Column index 0 gives "A" and 27 gives "AB"; the row string is 1-based, and -1 takes the
	 * current _hiddenNextRow as the row number.
	 */
	private Tuple buildHiddenTarget(int colIdx, int rowIdx) {
		return new Tuple(HIDDEN_SHEET,
				CellReference.convertNumToColString(colIdx),
				Integer.toString(rowIdx == -1 ? _hiddenNextRow : (rowIdx+1))
		);
	}

	/**
	 * One formula piece: a text piece when textValue is set, otherwise a cell reference whose
	 * sheet name may be null.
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
			return (textValue != null);
		}
		
		@Override
		public String toString() {
			String description;
			if (isText()) {
				description = "Text => " + this.textValue;
			} else {
				description = "Cell => '" +  this.cellRefSheetName + "'!$" + this.cellRefColId + "$" + this.cellRefRowId;
			}	
			return "\n" + description;
		}		
	}
	
	/**
	 * Emits text pieces between references. $ starts an identifier of letters, digits, _ or @;
	 * identifiers alternate column then row, and each completed pair emits a reference. 'Name'!
	 * sets the sheet for the next one. "=SUM($A$1:'Data'!$B$3)" yields SUM(, ref A1, :, ref Data
	 * B3 and ).
	 */
	private List<ParseResult> parseFormula(TupleValue<?> cellValue) {
		List<ParseResult> parseResults = new ArrayList<ParseResult>();
		String stressFormula = (String) cellValue.getValue();
		int idx=(stressFormula.startsWith("=")) ? 1 : 0;
		boolean parsingRowVar = false;
		String sheetName = null;
		String colId = null;
		for (; idx < stressFormula.length();) {
			// Search the next instance of either '$' or ''', which ever comes first
			int nextIdx;
			int nextIdxVar = stressFormula.indexOf('$', idx);
			int nextIdxSheet = stressFormula.indexOf('\'', idx);
			boolean foundSheet;
			if (nextIdxVar == -1) {
				nextIdx = nextIdxSheet;
				foundSheet = true;
			} else if (nextIdxSheet == -1) {
				nextIdx = nextIdxVar;
				foundSheet = false;
			} else {
				nextIdx = Math.min(nextIdxVar, nextIdxSheet);
				foundSheet = (nextIdxSheet < nextIdxVar);
			}
			int varIdx;
			if (nextIdx == -1) {			
				parseResults.add(new ParseResult(stressFormula.substring(idx)));
				break;
			} else if (nextIdx > idx) {
				parseResults.add(new ParseResult(stressFormula.substring(idx,nextIdx)));
			}
			if (foundSheet) {
				varIdx = stressFormula.indexOf("!",nextIdx);
				int quoteIdx = stressFormula.indexOf('\'', nextIdx+1);
				// The closing quote must sit right before the "!"; otherwise the quote is kept as
				// text and scanning resumes after it.
				if (varIdx != -1 && quoteIdx != -1 && quoteIdx == varIdx-1) {
					sheetName = stressFormula.substring(nextIdx+1,varIdx-1);
					idx = varIdx + 1;
				} else {
					// Parse error, so treat as "'" as constant text
					parseResults.add(new ParseResult("\'"));
					idx = nextIdx + 1;
				}
				continue;
			} else {
			    for (varIdx=nextIdx+1; varIdx < stressFormula.length(); varIdx++) {
			    	char c = stressFormula.charAt(varIdx);
			    	if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != '_' && c != '@') {
			    		break;
			    	}
			    }
			}
	
			String stressVar = stressFormula.substring(nextIdx+1, varIdx);	
			if (parsingRowVar) {
				parseResults.add(new ParseResult( sheetName, stressVar, colId));
				// The sheet name applies to one reference only.
				sheetName = null; // clear out the sheet name, so we don't reuse it by accident
				colId = null;
			} else {
				colId = stressVar;
			}
			parsingRowVar=!parsingRowVar;
			idx = varIdx;			
		}
		return parseResults;
	}
	
	/**
	 * Looks up the sheet by name and creates it when missing.
	 */
	protected XSSFSheet getExcelSheet(XSSFWorkbook excelWorkbook, String name) {
		XSSFSheet sheet = excelWorkbook.getSheet(name);
		
		if (sheet == null) {
			sheet = excelWorkbook.createSheet(name);
		}
		
		return sheet;
	}

	/**
	 * Returns the existing row or creates it.
	 */
	protected XSSFRow getExcelRow(XSSFSheet excelSheet, String id) {
		int index = convertExcelRowIndex(id);
		XSSFRow row = excelSheet.getRow(index);
		
		if(row == null){
			row = excelSheet.createRow(index);
		}
		
		return row;
	}

	/**
	 * Column letters are converted to an index, and the cell is created when missing.
	 */
	protected XSSFCell getExcelCell(XSSFRow excelRow, String id) {
		int index = CellReference.convertColStringToIndex(id);
		XSSFCell cell = excelRow.getCell(index);
		
		if (cell == null) {
			cell = excelRow.createCell(index);
		}
		
		return cell;
	}
	
	/**
	 * Converts a 1-based row string to a 0-based index: "5" gives 4, and a non-numeric id throws
	 * NumberFormatException.
	 */
	public static int convertExcelRowIndex(String id) {
		return Integer.parseInt(id) - 1 ;
	}

	/**
	 * Copies the source tuple so its extra dimensions carry over, then replaces sheet
	 * (upper-cased), column and row with the reference's parts.
	 */
	private Tuple buildTuple(ParseResult parseResult, Tuple origTuple) {
		String[] tupleKeys = origTuple.getTuples().clone();
		tupleKeys[0]= parseResult.cellRefSheetName.toUpperCase();
		tupleKeys[1]= parseResult.cellRefColId;
		tupleKeys[2]= parseResult.cellRefRowId;
		return new Tuple(tupleKeys);
	}
	
}
