package com.ralnoro.stress.jdbc;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.util.DateHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The result set over a file-like source (CSV, a workbook's first sheet, a data set read through
 * JDBC) whose first row holds the headers. It is the successor of {@link OrigFileResultSet}: the
 * row now lives in currentRow, the column types in colTypes, and column indexes are 1-based like
 * JDBC's, so getColumnIndex("A") of headers "A,B" is 1.
 */
public abstract class FileResultSet extends BaseResultSet implements IFileResultSet {

	/** The current line (1-based; the header line is 1). */
	protected int currentLine = 0;

	/** The headers, set by initHeaders. */
	protected String[] headers;

	/** The JDBC type of each column (java.sql.Types), or null when the source has no types. */
	protected Integer[] colTypes;

	/** The upper-cased trimmed header to its 1-based column positions. */
	protected ListMultimap<String, Integer> headerMultiMap;

	/** The values of the current line. */
	protected String[] currentRow;

	/**
	 * Set by every read in getValue, and set again for blank text by the number and date readers.
	 * It reflects only the latest read.
	 */
	protected boolean wasNull;

	/**
	 * True when the latest read named no column, or when its text could not be parsed.
	 */
	protected boolean wasError;

	/**
	 * Moves to the first line, the header line.
	 */
	@Override
	public boolean first() throws SQLException {
		// Does not reload currentRow, so the values stay those of the last line read.
		currentLine = 1;
		return true;
	}

	@Override
	public int getCurrentLineNumber() {
		return currentLine;
	}

	@Override
	public String[] getHeaders() {
		return headers;
	}

	/**
	 * The number of data rows (0 when there are only headers).
	 */
	public int getNumDataRows() {
		// size() counts the header line, so 5 lines give 4 data rows. The max keeps a source with
		// no lines at 0.
		return Math.max(0, size() - 1);
	}

	/**
	 * Moves to the next line; past the last line the set closes itself and keeps returning false.
	 */
	@Override
	public boolean next() {
		// currentLine counts the lines read so far, so another line exists while it is below
		// size().
		boolean hasNext = currentLine < size();
		if (hasNext) {
			currentLine += 1;
			currentRow = getCurrentLineValues();
		}
		else {
			// Runs again on every call past the end. close does nothing here, but a subclass's
			// close does not.
			close();
		}
		return hasNext;
	}

	@Override
	public boolean supportsReadingColumnsByIndex() {
		return true;
	}

	@Override
	public String getString(String colName) {
		return getString(colName, 0);
	}

	/**
	 * The text of the column, or null when the column is not found (wasError) or the line has no
	 * value for it (wasNull).
	 */
	public String getString(String colName, int index) {
		return getValue(getColumnIndex(colName, index));
	}

	@Override
	public String getString(Integer columnIndex) {
		return getValue(columnIndex);
	}

	@Override
	public String getString(int columnIndex) {
		return getValue(columnIndex);
	}

	@Override
	public int getInt(String colName) {
		return getInt(colName, 0);
	}

	/**
	 * The number truncated to an int ("3.9" gives 3); text that is not a number gives 0 with
	 * wasError, blank text 0 with wasNull.
	 */
	public int getInt(String colName, int index) {
		int value = 0;
		String strValue = getValue(getColumnIndex(colName, index));
		if (strValue != null) {
			strValue = strValue.trim();
			if (strValue.length() > 0) {
				try {
					// Parsed as a double and then cast. Fractions truncate toward zero ("-3.9"
					// gives -3), "1e3" gives 1000, and values beyond int range clamp to
					// Integer.MAX_VALUE or MIN_VALUE.
					value = (int) Double.parseDouble(strValue);
				}
				catch (NumberFormatException nfe) {
					// Set after getValue has cleared it. The value stays 0.
					wasError = true;
				}
			}
			else {
				// getValue saw a non-null text here, so a blank text is marked null at this point.
				wasNull = true;
			}
		}
		return value;
	}

	@Override
	public BigDecimal getBigDecimal(String colName) {
		return getBigDecimal(colName, 0);
	}

	/**
	 * The number of the column; zero when the text is blank (wasNull) or not a number (wasError).
	 */
	@Override
	public BigDecimal getBigDecimal(String colName, int index) {
		return toBigDecimal(getValue(getColumnIndex(colName, index)));
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) {
		return toBigDecimal(getValue(columnIndex));
	}

	private BigDecimal toBigDecimal(String strValue) {
		// Gives 0, not null, for missing or bad text. Callers tell 0 from no value by wasNull or
		// wasError.
		BigDecimal value = BigDecimal.valueOf(0);
		if (strValue != null) {
			strValue = strValue.trim();
			if (strValue.length() > 0) {
				try {
					// Keeps the text's scale ("1.50" has scale 2) and accepts exponents such as
					// "1E3".
					value = new BigDecimal(strValue);
				}
				catch (NumberFormatException nfe) {
					wasError = true;
				}
			}
			else {
				wasNull = true;
			}
		}
		return value;
	}

	@Override
	public java.sql.Date getDate(String colName) {
		// Uses the leftmost column of that name. No index is taken here, unlike getString and
		// getInt.
		return getDate(getColumnIndex(colName));
	}

	/**
	 * The date of the column: the formats of DateHelper.toDate, else dd-MMM-yy (lenient); text
	 * that is neither sets wasError and gives null.
	 */
	@Override
	public java.sql.Date getDate(Integer columnIndex) {
		Date value = null;
		String strValue = getValue(columnIndex);
		if (strValue != null) {
			strValue = strValue.trim();
			if (strValue.length() > 0) {
				try {
					value = DateHelper.toDate(strValue);
				}
				catch (ParseException pe) {
					// Created on each call, because SimpleDateFormat is not thread-safe. Lenient,
					// so the 32nd of January rolls into February. Month names follow the default
					// locale.
					DateFormat parser = new SimpleDateFormat("dd-MMM-yy");
					parser.setLenient(true);
					try {
						value = parser.parse(strValue);
					}
					catch (ParseException e1) {
						wasError = true;
					}
				}
			}
			else {
				wasNull = true;
			}
		}
		return value != null ? new java.sql.Date(value.getTime()) : null;
	}

	private static final String OPEN_CSV_HARDCODED_TIMESTAMP_FORMAT = "dd-MMM-yyyy HH:mm:ss";

	/**
	 * A timestamp in dd-MMM-yyyy HH:mm:ss (strict); other text sets wasError and gives null.
	 */
	@Override
	public Timestamp getTimestamp(String colName) {
		String strValue = getValue(getColumnIndex(colName));
		Date value = null;
		if (strValue != null) {
			strValue = strValue.trim();
			if (strValue.length() > 0) {
				SimpleDateFormat parser = new SimpleDateFormat(OPEN_CSV_HARDCODED_TIMESTAMP_FORMAT);
				// Strict, so the 31st of April is an error instead of rolling into May.
				parser.setLenient(false);
				try {
					value = parser.parse(strValue);
				}
				catch (ParseException e1) {
					wasError = true;
				}
			}
			else {
				wasNull = true;
			}
		}
		return value != null ? new Timestamp(value.getTime()) : null;
	}

	/**
	 * True when the current line has no value that is not blank.
	 */
	@Override
	public boolean isEmptyOrNull() {
		// No current row, as before the first next, counts as empty.
		if (currentRow != null) {
			for (String col : currentRow) {
				if (col != null && !col.trim().isEmpty()) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public int getColumnCount() {
		// Throws NullPointerException until initHeaders has set headers.
		return headers.length;
	}

	/**
	 * The type of the 1-based column: colTypes when the source gave them, else VARCHAR.
	 */
	@Override
	public int getColumnType(int column) throws SQLException {
		// The range and null checks let a short or partial colTypes fall back to VARCHAR instead
		// of throwing.
		if (colTypes != null && column >= 1 && column <= colTypes.length && colTypes[column - 1] != null) {
			return colTypes[column - 1];
		}
		return Types.VARCHAR;
	}

	@Override
	public boolean wasNull() {
		return wasNull;
	}

	@Override
	public boolean wasError() {
		return wasError;
	}

	/**
	 * Reads the first line as the headers; a source without lines is rejected.
	 */
	protected void initHeaders() throws IOException {
		if (!next()) {
			throw new StressException("services.general.import.validation.empty.file.txt");
		}
		// Shares the header line's array, and getHeaders returns that same array.
		headers = currentRow;
		headerProcessing();
	}

	/**
	 * Maps each header (trimmed, upper case) to its 1-based positions, in header order.
	 */
	protected void headerProcessing() {
		headerMultiMap = ArrayListMultimap.create();
		for (int i = 0; i < headers.length; i++) {
			if (headers[i] != null) {
				// Trimmed and upper-cased with the default locale, the same way getColumnIndex
				// looks names up. Repeated headers each keep their position: "a, A" maps A to [1,
				// 2].
				headerMultiMap.put(headers[i].trim().toUpperCase(), i + 1);
			}
		}
	}

	/**
	 * The text at the 1-based column of the current line, setting wasNull and wasError: a null
	 * index is an error, an index past the line's end is a null value.
	 */
	private String getValue(Integer colIdx) {
		String value = null;
		if (colIdx != null) {
			// An index past the row's end reads as null, so a short line gives nulls for its
			// missing trailing columns.
			value = currentRow != null && colIdx >= 1 && colIdx <= currentRow.length ? currentRow[colIdx - 1] : null;
			// Every read resets wasError and wasNull, so they describe only the latest read.
			wasError = false;
		}
		else {
			wasError = true;
		}
		wasNull = value == null;
		return value;
	}

	@Override
	public void close() {
	}

	protected abstract String[] getCurrentLineValues();

	protected abstract int size();

	/**
	 * The 1-based position of the index-th column of that name (0 the leftmost), or null.
	 */
	private Integer getColumnIndex(String colName, int index) {
		// An unknown name gives an empty list from the multimap, not null, and fails the size
		// check below.
		List<Integer> positions = colName == null || headerMultiMap == null ? null : headerMultiMap.get(colName.trim().toUpperCase());
		// index must not be negative. With headers "X,Y,X", index 1 of "x" gives 3.
		return positions != null && index < positions.size() ? positions.get(index) : null;
	}

	/**
	 * The 1-based position of the column (the leftmost when headers repeat), or null.
	 */
	@Override
	public Integer getColumnIndex(String colName) {
		if (colName == null || headerMultiMap == null) {
			return null;
		}
		List<Integer> positions = headerMultiMap.get(colName.trim().toUpperCase());
		return positions.isEmpty() ? null : positions.get(0);
	}
}
