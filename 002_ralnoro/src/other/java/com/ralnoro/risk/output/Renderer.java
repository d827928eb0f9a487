/*
 * Writes a stream of tuple values into an XSSF workbook. Each value gives a sheet name, a row
 * index and a column index through fixed tuple positions, and the sheet, row and cell are each
 * created if absent. The value-type string chooses a numeric, string or formula cell, and
 * formatted values then get a cell style cached per format. hasNext and getNext are protected
 * hooks around the iterator, so a subclass can change how the stream is consumed. setTemplate must
 * be called before render.
 */
package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.FormulaTupleValue;
import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.util.ExcelHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Renderer {
	/**
	 * These are positions in a value's tuple; the column is at 1 and the row at 2.
	 */
	protected final int SHEET_ID = 0;
	protected final int COLUMN_ID = 1;
	protected final int ROW_ID = 2;
	
	private final int MAX_EXCEL_CELL_LENGTH = 8192;
	private XSSFWorkbook _excelWorkbook;
	private Map<String, XSSFCellStyle> _cellStyles;
	private Font _font;
	private static final Log log = LogFactory.getLog(Renderer.class);

	public void setTemplate(XSSFWorkbook excelWorkbook) { _excelWorkbook = excelWorkbook; }

	public XSSFWorkbook getTemplate() { return _excelWorkbook; }
	
	protected void setFont(Font font) { _font = font; }
	
	protected Font getFont() { return _font; }
	
	/**
	 * Null values are skipped. Any unsupported type throws, which stops rendering, but cells
	 * already written stay in the workbook.
	 */
	public void render(Iterator<TupleValue<?>> it) {
		while (hasNext(it)) {
			TupleValue<?> value = getNext(it);
			
			if (value == null) continue;
			
			XSSFSheet excelSheet = getExcelSheet(_excelWorkbook, value.getTuple(SHEET_ID));
			XSSFRow excelRow = getExcelRow(excelSheet, value.getTuple(ROW_ID));
			XSSFCell excelCell = getExcelCell(excelRow, value.getTuple(COLUMN_ID));

			// The type is matched by simple class name, so only "Double", "String" and
			// "FormulaTupleValue" are accepted.
			if (value.getValueType().equals(Double.class.getSimpleName()))
			{
				// is also default but just to be safe set it explicitly
				excelCell.setCellType(Cell.CELL_TYPE_NUMERIC);
				// For NaN the cell stays numeric, but whatever value it already held is left
				// unchanged.
				if (!Double.isNaN(((Double)value.getValue()).doubleValue())) {
					excelCell.setCellValue(((Double)value.getValue()).doubleValue());
				}
			}
			else if (value.getValueType().equals(String.class.getSimpleName()))
			{
				excelCell.setCellType(Cell.CELL_TYPE_STRING);
				excelCell.setCellValue(validateLength(value));
			}
			else if (value.getValueType().equals(FormulaTupleValue.class.getSimpleName()))
			{
				String strValue = (String)value.getValue();
				// A value quoted as 'text' is stored as a literal string. Both the leading and
				// the trailing quote are removed. A lone "'" is a single character that
				// matches both checks, so it becomes empty.
				if (strValue.startsWith("'") && strValue.endsWith("'"))
				{
					excelCell.setCellType(Cell.CELL_TYPE_STRING);
					// For example, "'abc'" has length 5, and substring(1, 4) gives abc.
					excelCell.setCellValue(validateLength(new FormulaTupleValue(strValue.substring(1, Math.max(1, strValue.length() - 1)), value)));
				}
				else
				{
					try
					{
						excelCell.setCellType(Cell.CELL_TYPE_FORMULA);
						// The length check runs before the formula is set, and its StressException
						// is not caught below. Only a parse failure is turned into an error cell.
						excelCell.setCellFormula(ExcelHelper.convertSingleToDouble(validateLength(value)));
					}
					catch (FormulaParseException e)
					{
						log.error("Got a FormulaParseException while evaluating the formula: " + value + " on sheet named " + excelSheet.getSheetName() , e);
						// The cell gets the #N/A error value, and rendering continues with the
						// next value.
						excelCell.setCellErrorValue(FormulaError.NA);
					}
				}
			} else { 
				throw new IllegalArgumentException("Unsupported TupleValue type!"); 
			}
			
			// The style is applied after the value, and only to formatted values.
			if (value instanceof FormattedTupleValue<?>)
			{
				XSSFCellStyle cs = getCellStyle((FormattedTupleValue<?>)value);
				excelCell.setCellStyle(cs);
			}
		}
	}
	
	/**
	 * Text longer than MAX_EXCEL_CELL_LENGTH throws a StressException carrying the column, row,
	 * sheet, limit and the text.
	 */
	private String validateLength(TupleValue<?> tupleValue) {
		String value = (String)tupleValue.getValue();
		if (value.length() > MAX_EXCEL_CELL_LENGTH)
		{
			throw new StressException(
					"services.report.getExcel.value.too.long.fmt.txt",
					new Object[]{tupleValue.getTuple(COLUMN_ID), tupleValue.getTuple(ROW_ID),
							tupleValue.getTuple(SHEET_ID), MAX_EXCEL_CELL_LENGTH, value});
		}
		return value;
	}

	protected XSSFSheet getExcelSheet(XSSFWorkbook excelWorkbook, String name)
	{
		XSSFSheet sheet = excelWorkbook.getSheet(name);
		if (sheet == null)
			sheet = excelWorkbook.createSheet(name);
		
		return sheet;
	}
	
	protected XSSFRow getExcelRow(XSSFSheet excelSheet, String id)
	{
		// The id must be a decimal integer, or parseInt throws NumberFormatException. Because rows
		// and cells are fetched before being created, writing the same coordinates twice
		// overwrites one cell.
		int index = Integer.parseInt(id);
		XSSFRow row = excelSheet.getRow(index);
		if (row == null)
			row = excelSheet.createRow(index);
		
		return row;
	}
	
	protected XSSFCell getExcelCell(XSSFRow excelRow, String id)
	{
		int index = Integer.parseInt(id);
		XSSFCell cell = excelRow.getCell(index);
		if (cell == null)
			cell = excelRow.createCell(index);
		
		return cell;
	}
	
	protected boolean hasNext(Iterator<TupleValue<?>> it)
	{
		return it.hasNext();
	}
	
	protected TupleValue<?> getNext(Iterator<TupleValue<?>> it)
	{
		return it.next();
	}
	
	/**
	 * Styles are cached by format string, scale and precision, because workbooks limit the number
	 * of distinct cell styles.
	 */
	private XSSFCellStyle getCellStyle(FormattedTupleValue<?> fv)
	{
		if (_cellStyles == null)
			_cellStyles = new HashMap<String, XSSFCellStyle>();
		
		// For example, format "0.0%", scale 1000 and precision 1 give the key "0.0%|1000|1".
		String key = fv.getFormat() + "|" + fv.getScale() + "|" + fv.getPrecision();
		XSSFCellStyle cs = _cellStyles.get(key);
		if (cs == null)
		{
			cs = _excelWorkbook.createCellStyle();
			cs.setAlignment(CellStyle.ALIGN_RIGHT);
			
			String format = "";
			// Each factor of 1000 in the scale adds one trailing comma, which divides by 1000 in
			// the number format. With scale 1000 this gives "0,"; three "###," prefixes then make
			// "###,###,###,0,".
			if (fv.getScale() > 1)
			{
				format += "0";
				int scale = 1;
				while ((scale *= 1000) <= fv.getScale())
					format += ",";
				
				for(int count = 0; count < 3; count++)
					format = "###,"+format;
			}
			else
			{
				format = "#,#";
			}
			
		   // Precision 2 appends ".00", which turns the example above into "###,###,###,0,.00".
		   if (fv.getPrecision() > 0)
		   {
			   format += ".";
			   for(int i=0; i < fv.getPrecision(); i++)
				   format += "0";
		   }
		   
		   String formatStr = fv.getFormat();
		   // Only the last character of the given format is used: a trailing '%' adds a percent
		   // sign. The rest of that string does not affect the built pattern.
		   if ( formatStr!=null && formatStr.length()>0 && formatStr.charAt(formatStr.length()-1) == '%')
		   {
			   format += "%";
		   }
			   
		   
		   cs.setDataFormat(_excelWorkbook.createDataFormat().getFormat(format));
		   
		   // Every cached style shares the one font set through setFont.
		   cs.setFont(_font);
		   
		   _cellStyles.put(key, cs);
		}
		
		return cs;
	}
}
