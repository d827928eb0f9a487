/*
 * Reads spreadsheet rows from an input stream through Apache POI and turns each row into a string
 * array for FileResultSet. The constructor opens the workbook and keeps its first sheet in a
 * field. Only after that does it call initHeaders. size and getCurrentLineValues later read that
 * same sheet, and currentLine is taken as 1-based.
 */
package com.ralnoro.stress.jdbc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Parser for excel result sets. Only the first sheet of the workbook is read.
 */
class ExcelFileResultSet extends FileResultSet {

	private Sheet sheet;

	private SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd");

	public ExcelFileResultSet(BufferedInputStream bufferedInputStream) throws InvalidFormatException, IOException {
		// if fails, throws invalid format exception
		Workbook wb = WorkbookFactory.create(bufferedInputStream);
		if (wb == null) {
			throw new InvalidFormatException("couldn't open workbook");
		}
		// todo: handle multiple sheets
		sheet = wb.getSheetAt(0);
		if (sheet == null) {
			throw new InvalidFormatException("No sheet defined!");
		}
		initHeaders();
	}

	@Override
	protected int size() {
		// getLastRowNum is zero-based, so a last row index of 4 gives 5. A sheet with no physical
		// rows gives 0.
		int totNumRows = sheet.getPhysicalNumberOfRows() > 0 ? sheet.getLastRowNum() + 1 : 0;
		return totNumRows;
	}

	@Override
	protected String[] getCurrentLineValues() {
		Row row = sheet.getRow(currentLine - 1);
		DataFormatter formatter = new DataFormatter();

		String[] cols;
		if (row == null) {
			cols = new String[0];
		} else {
			// getLastCellNum is one past the last cell index, so a blank cell inside a row leaves
			// a null entry in cols.
			int numCols = row.getPhysicalNumberOfCells() == 0 ? 0 : (int) row.getLastCellNum();
			cols = new String[numCols];
			for (int j = 0; j < numCols; j++) {
				Cell cell = row.getCell(j);
				if (cell != null) {
					String value = null;

					// percentages keep their formatting, dates become yyyy-MM-dd, other numbers plain decimals
					if (cell.getCellTypeEnum() == CellType.NUMERIC) {
						if (cell.getCellStyle().getDataFormatString().endsWith("%")) {
							value = formatter.formatCellValue(cell);
						} else if (DateUtil.isCellDateFormatted(cell)) {
							Date cellDate = cell.getDateCellValue();
							value = dtFormat.format(cellDate);
						} else {
							// toPlainString avoids exponent notation, so 1.0E10 becomes
							// "10000000000", while 3.0 stays "3.0".
							BigDecimal bd = BigDecimal.valueOf(cell.getNumericCellValue());
							value = bd.toPlainString();
						}
					} else {
						// This changes the cell's type in the in-memory workbook before its value
						// is read as a string.
						cell.setCellType(CellType.STRING);
						value = cell.getStringCellValue();
					}

					cols[j] = value;
				}
			}
		}

		return cols;
	}

}
