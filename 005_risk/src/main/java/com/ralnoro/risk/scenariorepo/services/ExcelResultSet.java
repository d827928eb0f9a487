/*
 * Reads the workbook from a byte array once, keeps only its first sheet, and turns the first row
 * into a list of trimmed, upper-cased labels whose positions match the cell positions. A row
 * cursor starts on that header row, so a caller must call next() before reading any record. Each
 * getter goes through cell(), which looks up the column with findColumn and sets the shared
 * wasNull flag before the value is converted.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.risk.scenariorepo.util.BaseResultSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.joda.time.DateTime;

/**
 * The first sheet of an Excel workbook as a forward-only result set: the first row names the
 * columns (matched ignoring case), each further row is a record. Date cells read as SAS dates
 * (days from SAS_EPOCH). Only the columns given to setSelectVariables can be found.
 */
class ExcelResultSet extends BaseResultSet {

    /**
     * Parsed in the default time zone and subtracted from date cells in getDouble, so a cell dated
     * ten days later reads as 10.
     */
    static final DateTime SAS_EPOCH = new DateTime("1960-01-01");

    /**
     * 86,400,000 milliseconds; dividing elapsed milliseconds by it in long arithmetic drops any
     * part of a day.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private final Sheet sheet;
    /**
     * Blank or missing header cells are kept as "" so that list positions stay equal to cell
     * indexes.
     */
    private final List<String> header = new ArrayList<String>();
    /**
     * While null, every header column can be found; once set, a label must be in both lists.
     */
    private List<String> selected;
    /**
     * Sheet row number of the current record, not a count of records read.
     */
    private int rowIndex;
    /**
     * Set by every cell() call and again by the text branch of getDouble.
     */
    private boolean wasNull;

    ExcelResultSet(byte[] excelBytes) throws IOException {
        try {
            Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(excelBytes));
            sheet = workbook.getSheetAt(0);
        } catch (InvalidFormatException e) {
            // The cause is wrapped so that the constructor throws only IOException.
            throw new IOException(e.getMessage(), e);
        }
        // An undefined first row leaves the header empty, and then every findColumn throws.
        Row first = sheet.getRow(sheet.getFirstRowNum());
        if (first != null) {
            DataFormatter formatter = new DataFormatter();
            // getLastCellNum is one past the last cell index, so the loop reaches the last header
            // cell.
            for (int i = 0; i < first.getLastCellNum(); i++) {
                Cell cell = first.getCell(i);
                header.add(cell == null ? "" : formatter.formatCellValue(cell).trim().toUpperCase());
            }
        }
        rowIndex = sheet.getFirstRowNum();
    }

    /** The columns that can be read; the order flag is kept for the callers' sake and changes nothing. */
    void setSelectVariables(boolean order, List<String> names) {
        // Each call replaces the earlier selection; an empty list leaves no column readable.
        selected = new ArrayList<String>();
        for (String name : names) {
            selected.add(name.toUpperCase());
        }
    }

    @Override
    public boolean next() throws SQLException {
        // Rows missing from the sheet still count as records, and all their cells read as null.
        rowIndex++;
        return !isAfterLast();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        // getLastRowNum is zero-based: with a header at 0 and data in rows 1 to 3, next() is true
        // three times and false when rowIndex reaches 4.
        return rowIndex > sheet.getLastRowNum();
    }

    @Override
    public boolean wasNull() throws SQLException {
        return wasNull;
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        String name = columnLabel.toUpperCase();
        int index = header.indexOf(name);
        // indexOf returns the first match, so when two header cells share a label the leftmost one
        // wins.
        if (index < 0 || (selected != null && !selected.contains(name))) {
            throw new SQLException("No column " + columnLabel);
        }
        // Columns are numbered from 1, as in JDBC; cell() subtracts 1 again.
        return index + 1;
    }

    private Cell cell(String columnLabel) throws SQLException {
        Row row = sheet.getRow(rowIndex);
        // When the row is missing, findColumn is not called, so the label is not checked and the
        // read returns null.
        Cell cell = row == null ? null : row.getCell(findColumn(columnLabel) - 1);
        // Blank cells count as null, the same as absent ones.
        wasNull = cell == null || cell.getCellTypeEnum() == CellType.BLANK;
        return wasNull ? null : cell;
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        Cell cell = cell(columnLabel);
        return cell == null ? null : new DataFormatter().formatCellValue(cell);
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        Cell cell = cell(columnLabel);
        if (cell == null) {
            // As in JDBC, a null value reads as 0, and wasNull tells it apart from a real zero.
            return 0;
        }
        // A formula is not evaluated again; its cached result decides the branch.
        CellType type = cell.getCellTypeEnum() == CellType.FORMULA
                ? cell.getCachedFormulaResultTypeEnum() : cell.getCellTypeEnum();
        if (type == CellType.NUMERIC) {
            if (DateUtil.isCellDateFormatted(cell)) {
                // For example, a cell dated 1960-01-11 at midnight gives 864,000,000 ms divided by
                // 86,400,000, which is 10.0.
                return (cell.getDateCellValue().getTime() - SAS_EPOCH.getMillis()) / MILLIS_PER_DAY;
            }
            return cell.getNumericCellValue();
        }
        // Boolean and error cells cannot be read as numbers.
        if (type != CellType.STRING) {
            throw new SQLException("Not a number in column " + columnLabel + ": " + type);
        }
        String text = cell.getStringCellValue().trim();
        // A cell holding only spaces counts as null and reads as 0.
        wasNull = text.isEmpty();
        try {
            return wasNull ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new SQLException("Not a number in column " + columnLabel + ": " + text);
        }
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
        return (int) getDouble(columnLabel);
    }
}
