package com.ralnoro.stress.jdbc;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.util.DateHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * FileResultSet provides database-like ResultSet interface into a file-like
 * source with one line per row and a header being the first row.
 */
public abstract class OrigFileResultSet extends BaseResultSet implements IFileResultSet
{

	// the current line (1-based)
	protected int currentLine = 0;

	// headers, set by initHeaders
	protected String[] headers;

	// multi map of headers to column positions for looking up column indexes by
	// name
	protected ListMultimap<String, Integer> headerMultiMap;

	// the columns of the current line
	protected String[] currentColumns;

	// the wasNull flag
	protected boolean wasNull;

	// a wasError flag
	protected boolean wasError;

	/**
	 * Move to the first row.
	 */
	@Override
	public boolean first() throws SQLException {
		// Line 1 is the header row, not the first data row.
		currentLine = 1;
		return true;
	}

	/**
	 * the current line number. The header is 1.
	 * 
	 * @return the current line
	 */
	@Override
	public int getCurrentLineNumber() {
		return currentLine;
	}

	/**
	 * the headers
	 * 
	 * @return the headers array
	 */
	@Override
	public String[] getHeaders() {
		return headers;
	}

	/**
	 * the number of data rows
	 * 
	 * @return the number of data rows (0 if only headers)
	 */
	public int getNumDataRows() {
		// Subtracts the header row; an empty source gives 0 rather than -1.
		return Math.max(0, size() - 1);
	}

	/**
	 * Moves to the next line, returning true if current line is valid.
	 * 
	 * @return
	 */
	@Override
	public boolean next() {
		// Once past the last row the set closes itself and further calls keep returning false.
		boolean hasNext = currentLine < size();
		if (hasNext) {
			currentLine += 1;
			// Row values are cached here so getters read currentColumns without recomputing.
			currentColumns = getCurrentLineValues();

		} else {
			// implicitly close file
			close();
		}
		return hasNext;
	}

	@Override
	public String getString(String colName) {
		return getString(colName, 0);
	}

	/**
	 * Gets String, or null if the column is not found or the
	 * current line has no value for it.
	 * 
	 * @param colName
	 * @param index
	 * @return
	 */
	public String getString(String colName, int index) {
		String value = null;
		// getValue has already set wasNull and wasError.
		value = getValue(colName, index);
		wasNull = value == null;
		return value;
	}

	@Override
	public int getInt(String colName) {
		return getInt(colName, 0);
	}

	/**
	 * Gets int, setting the wasError flag if the content is not a number.
	 * 
	 * @param colName
	 * @param index
	 * @return
	 */
	public int getInt(String colName, int index) {
		int value = 0;
		String strValue = getValue(colName, index);
		if (strValue != null) {
			strValue = strValue.trim();
			if (strValue.length() > 0) {
				try {
					// Parsed as a double and truncated, so "3.9" gives 3; text that is not a
					// number gives 0 with wasError set.
					value = (int) Double.parseDouble(strValue);
				} catch (NumberFormatException nfe) {
					wasError = true;
				}
			}
			else
			{
				// Blank text counts as null; the returned 0 is then only a placeholder.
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
	 * Gets BigDecimal, setting the wasError flag if the content is not a
	 * big decimal.
	 * 
	 * @param colName
	 * @param index
	 * @return
	 */
	@Override
	public BigDecimal getBigDecimal(String colName, int index) {
		// Returns zero, not null, when the text is blank or unparsable, so check wasNull and
		// wasError.
		BigDecimal value = BigDecimal.valueOf(0);
		String strValue = getValue(colName, index);
		if (strValue != null) {
			strValue = strValue.trim();
			if (strValue.length() > 0) {
				try {
					value = new BigDecimal(strValue);
				} catch (NumberFormatException nfe) {
					wasError = true;
				}
			}
			else
			{
				wasNull = true;
			}
		}
		return value;
	}

	@Override
	public java.sql.Date getDate(String colName) {
		return getDate(colName, 0);
	}

	/**
	 * This field is hidden by the local variable in getDate and is not read in this class.
	 */
	Date value = null;


	/**
	 * Gets a date, setting the wasError flag if the content cannot be parsed.
	 * 
	 * @param colName
	 * @param index
	 * @return
	 */
	public java.sql.Date getDate(String colName, int index) {
		Date value = null;
		String strValue = getValue(colName, index);
		if (strValue != null) {
			strValue = strValue.trim();
			if (strValue.length() > 0) {
				try {
					value = DateHelper.toDate(strValue);
				} catch (ParseException pe) {
					// try an alternative parse pattern
					DateFormat parser = new SimpleDateFormat("dd-MMM-yy");
					// Lenient parsing lets out-of-range days roll over, e.g. 32-Jan-11 becomes
					// 01-Feb-11.
					parser.setLenient(true);
					try {
						value = parser.parse(strValue);
					} catch (ParseException e1) {
						wasError = true;
					}
				}
			}
			else
			{
				wasNull = true;
			}
		}
		return value != null ? new java.sql.Date(value.getTime()) : null;
	}

    
    private static final String OPEN_CSV_HARDCODED_TIMESTAMP_FORMAT = "dd-MMM-yyyy HH:mm:ss";

	/**
	 * Gets a Timestamp, setting the wasError flag if the content cannot be parsed.
	 * 
	 * @param colName
	 * @return
	 */
    @Override
    public Timestamp getTimestamp(String colName) {
		String strValue = getValue(colName, 0);
		java.util.Date value = null;
		if (strValue != null) {
			strValue = strValue.trim();
			if (strValue.length() > 0) {
				SimpleDateFormat parser = new SimpleDateFormat(OPEN_CSV_HARDCODED_TIMESTAMP_FORMAT);
				// Strict parsing, so a value like "31-Feb-2011 10:00:00" sets wasError instead of
				// rolling over.
				parser.setLenient(false);
				try {
					value = parser.parse(strValue);
				} catch (ParseException e1) {
					wasError = true;
				}
			}
			else
			{
				wasNull = true;
			}
		}
		return value != null ? new java.sql.Timestamp(value.getTime()) : null;
    }

	@Override
	public boolean isEmptyOrNull() {
		boolean isEmpty = true;
		if (currentColumns != null && currentColumns.length > 0) {
			for (String col : currentColumns) {
				if (col != null && !col.trim().isEmpty()) {
					isEmpty = false;
					break;
				}
			}
		}
		return isEmpty;
	}

	@Override
	public int getColumnCount() {
		return headers.length;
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
	 * Parse first line as headers and build map of header name (upper case
	 * trimmed) to list of positions in the header
	 * 
	 * @throws IOException
	 */
	protected void initHeaders() throws IOException {
		// process the headers and column number mapping
		if (!next()) {
			// A source with no header line is rejected outright.
			throw new StressException(
					"services.general.import.validation.empty.file.txt");
		}

		headers = currentColumns;

		// initialize header multi map
		headerMultiMap = ArrayListMultimap.create();
		for (int i = 0; i < headers.length; i++) {
			if (headers[i] != null) {
				// Keys are trimmed and upper-cased to match getColumnIndex; positions are kept in
				// header order.
				headerMultiMap.put(headers[i].trim().toUpperCase(), i);
			}
		}
	}

	/**
	 * Gets String, or null if the column is not found or the current
	 * line has no value for it, and sets the wasNull and wasError flags.
	 * 
	 * @param colName
	 * @param index
	 * @return
	 */
	private String getValue(String colName, int index) {
		String value = null;
		List<Integer> listOfColIdx = headerMultiMap.get(colName.trim().toUpperCase());
		Integer colIdx = index < listOfColIdx.size() ? listOfColIdx.get(index) : null;
		if (colIdx != null) {
			// wasError is reset on a found column, so a failed earlier parse does not carry over.
			value = colIdx < currentColumns.length ? currentColumns[colIdx]
					: null;
			wasError = false;
		} else {
			wasError = true;
		}
		wasNull = value == null;
		return value;
	}

	/**
	 * Clears any open resources.
	 */
	@Override
	public void close() {
	}

	protected abstract String[] getCurrentLineValues();

	protected abstract int size();

	/**
	 * Get the column position of a colName
	 * 
	 * @param colName
	 * @return the column index (0-based) or null
	 */
	@Override
	public Integer getColumnIndex(String colName) {
		List<Integer> listOfColIdx = headerMultiMap.get(colName.trim().toUpperCase());
		// With duplicate header names, the leftmost column wins.
		Integer colIdx = listOfColIdx.size() > 0 ? listOfColIdx.get(0)
				: null;
		return colIdx;
	}

}
