package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.FormulaTupleValue;
import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.stress.exception.StressException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes TupleValues into a workbook template, creating sheets, rows and cells on demand; tuple
 * parts are sheet name, column index and row index.
 */
public class Renderer {

    protected final int SHEET_ID = 0;
    protected final int COLUMN_ID = 1;
    protected final int ROW_ID = 2;

    /**
     * Values longer than this abort rendering with a StressException instead of being truncated.
     */
    private final int MAX_EXCEL_CELL_LENGTH = 8192;

    private XSSFWorkbook _excelWorkbook;
    private Map<String, XSSFCellStyle> _cellStyles;
    private Font _font;

    public void setTemplate(XSSFWorkbook excelWorkbook) {
        _excelWorkbook = excelWorkbook;
    }

    public XSSFWorkbook getTemplate() {
        return _excelWorkbook;
    }

    protected void setFont(Font font) {
        _font = font;
    }

    protected Font getFont() {
        return _font;
    }

    /**
     * Null values are skipped; any value type other than Double, String or FormulaTupleValue
     * throws IllegalArgumentException.
     */
    public void render(Iterator<TupleValue<?>> it) {
        while (hasNext(it)) {
            TupleValue<?> value = getNext(it);
            if (value == null)
                continue;

            XSSFSheet excelSheet = getExcelSheet(_excelWorkbook, value.getTuple(SHEET_ID));
            XSSFRow excelRow = getExcelRow(excelSheet, value.getTuple(ROW_ID));
            XSSFCell excelCell = getExcelCell(excelRow, value.getTuple(COLUMN_ID));

            // set excel cell value and type
            if (value.getValueType().equals(Double.class.getSimpleName())) {
                excelCell.setCellType(Cell.CELL_TYPE_NUMERIC);
                // NaN values leave the numeric cell without a value.
                if (!(Double.isNaN((double) value.getValue()))) {
                    excelCell.setCellValue((double) value.getValue());
                }
            } else if (value.getValueType().equals(String.class.getSimpleName())) {
                excelCell.setCellType(Cell.CELL_TYPE_STRING);
                excelCell.setCellValue(validateLength(value));
            } else if (value.getValueType().equals(FormulaTupleValue.class.getSimpleName())) {
                String strValue = (String) value.getValue();
                // A formula wrapped in single quotes is written as text; both quotes are removed,
                // so "'abc'" is stored as "abc".
                if (strValue.startsWith("'") && strValue.endsWith("'")) {
                    excelCell.setCellType(Cell.CELL_TYPE_STRING);
                    excelCell.setCellValue(validateLength(new FormulaTupleValue(strValue.substring(1,
                            Math.max(1, strValue.length() - 1)), value)));
                } else {
                    excelCell.setCellType(Cell.CELL_TYPE_FORMULA);
                    excelCell.setCellFormula(validateLength(value));
                }
            } else {
                throw new IllegalArgumentException("Unsupported TupleValue type!");
            }

            // set cell format if available
            if (value instanceof FormattedTupleValue<?>) {
                XSSFCellStyle cs = getCellStyle((FormattedTupleValue<?>) value);
                excelCell.setCellStyle(cs);
            }
        }
    }

    private String validateLength(TupleValue<?> tupleValue) {
        String value = (String) tupleValue.getValue();
        // Checked after any quote stripping, so the limit applies to the text actually written.
        if (value.length() > MAX_EXCEL_CELL_LENGTH) {
            throw new StressException("services.report.getExcel.value.too.long.fmt.txt", new Object[] {
                    tupleValue.getTuple(COLUMN_ID), tupleValue.getTuple(ROW_ID), tupleValue.getTuple(SHEET_ID),
                    MAX_EXCEL_CELL_LENGTH, value });
        }
        return value;
    }

    /**
     * Retrieves a new or existing XSSFSheet.
     * 
     * @param excelWorkbook
     *            -the XSSFWorkbook
     * @param name
     *            -the name of the XSSFSheet to retrieve
     * @return the requested sheet
     */
    protected XSSFSheet getExcelSheet(XSSFWorkbook excelWorkbook, String name) {
        XSSFSheet sheet = excelWorkbook.getSheet(name);
        if (sheet == null) {
            sheet = excelWorkbook.createSheet(name);
        }
        return sheet;
    }

    /**
     * Retrieves a new or existing XSSFRow.
     * 
     * @param excelSheet
     *            -the XSSFSheet
     * @param id
     *            -the row id
     * @return the requested row
     */
    protected XSSFRow getExcelRow(XSSFSheet excelSheet, String id) {

        // Ids must be numeric strings; a non-numeric id throws NumberFormatException.
        int index = Integer.parseInt(id);

        XSSFRow row = excelSheet.getRow(index);
        if (row == null) {
            row = excelSheet.createRow(index);
        }
        return row;
    }

    /**
     * Retrieves a new or existing XSSFCell.
     * 
     * @param excelRow
     *            -the XSSFRow
     * @param id
     *            -the column id
     * @return the requested cell
     */
    protected XSSFCell getExcelCell(XSSFRow excelRow, String id) {
        int index = Integer.parseInt(id);

        XSSFCell cell = excelRow.getCell(index);
        if (cell == null) {
            cell = excelRow.createCell(index);
        }
        return cell;
    }

    /**
     * Helper method determines if sheet cells exist that need processing.
     * 
     * @param it
     *            -iteration over TupleValue
     * @return true if cells to process exist
     */
    protected boolean hasNext(Iterator<TupleValue<?>> it) {
        return it.hasNext();
    }

    /**
     * Helper method retrieves the next sheet cell to process.
     * 
     * @param it
     *            -iteration over TupleValue
     * @return the next cell to process
     */
    protected TupleValue<?> getNext(Iterator<TupleValue<?>> it) {
        return it.next();
    }

    /**
     * Helper method to get the cell style
     * 
     * @param fv
     *            -Tuple Value with formatting
     * @return the cell style
     */
    private XSSFCellStyle getCellStyle(FormattedTupleValue<?> fv) {
        // Styles are cached per format string, scale and precision.
        if (_cellStyles == null) {
            _cellStyles = new HashMap<String, XSSFCellStyle>();
        }
        String key = fv.getFormat() + "|" + fv.getScale() + "|" + fv.getPrecision();
        XSSFCellStyle cs = _cellStyles.get(key);
        if (cs == null) {
            cs = _excelWorkbook.createCellStyle();

            cs.setAlignment(HorizontalAlignment.RIGHT);

            String format = "";
            // round to the respective scale
            if ((fv.getScale() > 1)) {
                format += "0";
                int scale = 1;
                while (((scale *= 1000) <= fv.getScale())) {
                    format += ",";
                }
                for (int count = 0; count < 3; count++)
                    format = "###," + format;
            } else {
                format = "#,#";
            }
            // round to the respective precision
            if (fv.getPrecision() > 0) {
                // Precision adds that many decimal zeros, e.g. 2 gives ".00".
                format += ".";
                for (int i = 0; i < fv.getPrecision(); i++)
                    format += "0";
            }
            String formatStr = fv.getFormat();
            // add % if given
            if (formatStr != null && formatStr.length() > 0 && formatStr.charAt(formatStr.length() - 1) == '%')
                format += "%";

            cs.setDataFormat(_excelWorkbook.createDataFormat().getFormat(format));

            cs.setFont(_font);
            _cellStyles.put(key, cs);
        }
        return cs;
    }

}
