package com.ralnoro.risk.output.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Implementation of the IOutputGeneratorData to read the content from Excel data sources
 * 
 * @see IOutputGeneratorData
 */
public class ExcelData extends BaseData{
	
	/**
	 * The Excel workbook to be used as a data source
	 */
	private XSSFWorkbook _workbook;

	/**
	 * The excel Formula evaluator
	 */
	private FormulaEvaluator _evaluator;

	/**
	 * Default constructor
	 */
	public ExcelData() {	
	}

	/**
	 * Constructor that sets the workbook used as the data source
	 * 
	 * @param workbook --
	 *            the Excel workbook holding the data
	 */
	public ExcelData(XSSFWorkbook workbook) {
		_workbook = workbook;
	}

	/**
	 * Get the specified 3-tuple from the Excel data source
	 * 
	 * @see com.ralnoro.risk.output.data.IOutputGeneratorData#get(Tuple)
	 */
	public TupleValue<?> get(Tuple tuple) {
		String id = tuple.getTuple(0);
		String sourceColumnId;
		String sourceRowId;
		// A two-part tuple holds sheet and a combined reference such as "B12": letters go to the
		// column and digits to the row, wherever they appear.
		if (tuple.getNumTuples() == 2) {
			// This was created from a combination of col name and row num as one string,
			// so separate them out into the column name and the row num 
			String colRow = tuple.getTuple(1);
			StringBuilder col = new StringBuilder();
			StringBuilder row = new StringBuilder();
			for (int i=0; i<colRow.length(); i++) {
				char c = colRow.charAt(i);
				if (Character.isDigit(c)) {
					row.append(c);
				} else {
					col.append(c);
				}
			}
			sourceColumnId = col.toString();
			sourceRowId = row.toString();
		} else {
			// This tuple was created from a 3-tuple 
			sourceColumnId = tuple.getTuple(1);
			sourceRowId = tuple.getTuple(2);
		}

		TupleValue<?> cellValue = null;

		// Fetch the specified cell from the specified sheet named "id", deal with formulas
		XSSFSheet sheet = _workbook.getSheet(id);
		if (sheet != null) {
			// Source rows are 1-based here, so row "12" reads POI row index 11; an empty row
			// string throws NumberFormatException.
			XSSFRow row = sheet.getRow(Integer.parseInt(sourceRowId)-1);
			if (row != null) {
				// Missing cells come back as blank, so an absent cell yields an empty string
				// value, not null.
				XSSFCell cell = row.getCell(CellReference.convertColStringToIndex(sourceColumnId), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
				if (cell != null) {
					switch (cell.getCellTypeEnum()) {
					case NUMERIC:
						cellValue = new TupleValue<Double>(cell.getNumericCellValue(), tuple);
						break;
					case STRING:
						cellValue = new TupleValue<String>(cell.getStringCellValue(), tuple);
						break;
					case FORMULA:
						// Have to deal with cells that contain formulas, with numbers or strings 
						if (_evaluator == null) {
							// The evaluator is created once and reused for all later formula cells
							// of this workbook.
							_evaluator = _workbook.getCreationHelper().createFormulaEvaluator();
						}
						CellValue excelCellValue = _evaluator.evaluate(cell);
						// Formulas evaluating to boolean or error yield null, as do boolean and
						// error cells in the outer switch.
						switch(excelCellValue.getCellTypeEnum()) {
						case NUMERIC:
							cellValue = new TupleValue<Double>(excelCellValue.getNumberValue(), tuple);
							break;
						case STRING:
							cellValue = new TupleValue<String>(excelCellValue.getStringValue(), tuple);
							break;
						}
						break;
					case BLANK:
						cellValue = new TupleValue<String>("", tuple);
						break;
					}
				}
			}
		}
		return cellValue;
	}

	/**
	 * @see com.ralnoro.risk.output.data.IOutputGeneratorData#listUniqueTuple3s(String)
	 */
	public String[] listUniqueTuple3s(String scenarioId) {
		// This data source lists no tuples and no ranges; all three listing methods return empty
		// results.
		return new String[0];
	}

	/** 
	 * @see com.ralnoro.risk.output.data.IOutputGeneratorData#getRowRange(String, String, String)
	 */
	public List<String> getRowRange(String sheetName, String fromRowId, String toRowId) {
		List<String> rowRange = new ArrayList<String>();
		return rowRange;
	}

	/** 
	 * @see com.ralnoro.risk.output.data.IOutputGeneratorData#getColumnRange(String, String, String)
	 */
	public List<String> getColumnRange(String sheetName, String fromColId, String toColId) {
		List<String> colRange = new ArrayList<String>();
		return colRange;
	}

}
