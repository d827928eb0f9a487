/*
 * Reads tabular data from an Excel workbook's first sheet, a UTF-8 CSV file, or the rows of a SQL
 * query, through a ResultSet-like cursor whose first row holds the column headers. getResultSet
 * tries Excel first and falls back to CSV when the workbook cannot be built. Each variant supplies
 * rows as string arrays through size() and getCurrentLineValues(). The shared base class reads the
 * header row in initHeaders, maps header names to column positions, and converts cell text to
 * numbers and dates on demand. After each read it records wasNull and wasError.
 */
package com.ralnoro.stress.jdbc;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.util.BaseResultSet;
import com.ralnoro.stress.util.DateHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

public class FileLoader {
	private static final Log log = LogFactory.getLog(FileLoader.class);
	
	private FileLoader(){}

	public static FileResultSet getResultSet(InputStream in) throws IOException {
		BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
		FileResultSet resultSet;
		try {
			// Any exception while building the workbook, not only a format error, leads to the CSV
			// attempt on the same buffered stream.
			resultSet = new ExcelFileResultSet(bufferedInputStream);
		} catch (Exception e) {
			log.debug("Got an "+e.getClass().getSimpleName()+" trying to parse the input as excel file, trying as CSV");
			resultSet = new CSVFileResultSet(bufferedInputStream);
		}
		return resultSet;
	}

	/**
	 * Lines are numbered from 1. currentLine counts the lines consumed, so the row being read sits
	 * at index currentLine-1 of the underlying data.
	 */
	public abstract static class FileResultSet extends BaseResultSet {
		protected int currentLine = 0;
		protected String[] headers;
		/**
		 * Keys are trimmed, upper-cased header names. Each key maps to every column index that
		 * carries that name, in order, so duplicate headers stay addressable.
		 */
		protected ListMultimap<String, Integer> headerMultiMap;
		protected String[] currentColumns;
		protected boolean wasNull;
		protected boolean wasError;
		

		/**
		 * Places the cursor just after the header line, so the next call to next() reads the first
		 * data line; no data is reloaded.
		 */
		public boolean first() throws SQLException { currentLine = 1; return true; }
		public int getCurrentLineNumber() { return currentLine; }
		public String[] getHeaders() { return headers; }
		public int getNumDataRows() { return Math.max(0, this.size() - 1); }
		
		public boolean next() {
			// The value before the increment is compared. With size 3, next() reads indexes 0, 1
			// and 2, and the fourth call returns false and closes. initHeaders uses the first call
			// for the header.
			boolean hasNext = currentLine++ < size();
			if (hasNext) {
				currentColumns = getCurrentLineValues();
			} else {
				close();
			}
			return hasNext;
		}
		
		public String getString(String colName) { return getString(colName, 0); }
		/**
		 * index chooses among equally named columns. Headers "Amount" and " amount" both map to
		 * AMOUNT as [0, 1], so getString("amount", 1) reads column 1.
		 */
		public String getString(String colName, int index) { 
			String value = null;
			value = getValue(colName, index); 
			wasNull = (value == null);
			return value;
		}

		public int getInt(String colName) { return getInt(colName, 0); }

		public int getInt(String colName, int index) {
			int value = 0;
			String strValue = getValue(colName, index);			
			if (strValue != null) {
				strValue = strValue.trim();
				if (strValue.length() > 0) {
					try {
						// Parsing as a double and casting truncates toward zero: "12.9" gives 12
						// and "1e3" gives 1000. Null, blank or unparseable text yields 0; callers
						// tell these cases apart through wasNull and wasError.
						value = (int) Double.parseDouble(strValue);
					} catch (NumberFormatException nfe) {
						wasError = true;
					}
				} else wasNull = true;
			}
			return value;
		}
		public BigDecimal getBigDecimal(String colName) { return getBigDecimal(colName, 0); }

		public BigDecimal getBigDecimal(String colName, int index) {
			// Returns zero, not null, for a missing, blank or unparseable value.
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
				} else wasNull = true;
			}
			return value;
		}

		public Date getDate(String colName) { return getDate(colName, 0); }
		public Date getDate(String colName, int index) {
			java.util.Date value = null;
			String strValue = getValue(colName, index);
			if (strValue != null) {
				strValue = strValue.trim();
				if (strValue.length() > 0) {					
					try {
						// see if it's in the format expected by DateHelper first....
						value = DateHelper.toDate(strValue);
					} catch (ParseException pe) {
						// fall back to a lenient short date pattern
						DateFormat parser = new SimpleDateFormat("dd-MMM-yy");
						// Lenient parsing rolls out-of-range fields over instead of rejecting
						// them. SimpleDateFormat places the two-digit year in a century window
						// around the present and reads month names in the default locale.
						parser.setLenient(true);
						try {
							value = parser.parse(strValue);
						} catch (ParseException e2) {
							wasError = true;
						}
					}
				} else wasNull = true;
			}
			return value != null ? new Date(value.getTime()) : null;
		}

		public Timestamp getTimestamp(String colName) {
			String strValue = getValue(colName, 0);
			java.util.Date value = null;
			if (strValue != null) {
				strValue = strValue.trim();
				if (strValue.length() > 0) {
					SimpleDateFormat parser = new SimpleDateFormat(OPEN_CSV_HARDCODED_TIMESTAMP_FORMAT);
					// Strict parsing rejects out-of-range fields such as day 32. Month
					// abbreviations follow the default locale.
					parser.setLenient(false);
					try {
						value = parser.parse(strValue);
					} catch (ParseException e2) {
						wasError = true;
					}
				} else wasNull = true;
			}
			return value != null ? new Timestamp(value.getTime()) : null;
		}

		/**
		 * True when the current row has no cells or every cell is null or whitespace, such as a
		 * blank spreadsheet line.
		 */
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

		public int getColumnCount() { return headers.length; }

		public boolean wasNull() { return wasNull; }
		public boolean wasError() { return wasError; }

		protected void initHeaders() throws IOException {
			if (!this.next()) {
				// Reached when the source has no rows at all, not even a header.
				throw new StressException("services.general.import.validation.empty.file.txt");
			}
			headers = currentColumns;
			headerMultiMap = ArrayListMultimap.create();
			for (int i = 0; i < headers.length; i++) {
				if (headers[i] != null) {
					headerMultiMap.put(headers[i].trim().toUpperCase(), i);
				}
			}
		}

		private String getValue(String colName, int index) {
			String value = null;
			List<Integer> listOfColIdx = headerMultiMap.get(colName.trim().toUpperCase());
			// An unknown name, or an index past the last duplicate, sets wasError. A known column
			// beyond the end of a short row gives null with wasError cleared.
			Integer colIdx = index < listOfColIdx.size() ? listOfColIdx.get(index) : null;
			if (colIdx != null) {
				value = (colIdx < currentColumns.length) ? currentColumns[colIdx] : null;
				wasError = false;
			} else {
				wasError = true;
			}
			wasNull = (value == null);
			return value;
		}

		@Override public void close() {}
		protected abstract String[] getCurrentLineValues();
		protected abstract int size();
		
		/**
		 * Returns the first column of that name. DataSetFileResultSet's typed getters rely on it
		 * and take no index.
		 */
		protected Integer getColumnIndex(String colName) {
			List<Integer> listOfColIdx = headerMultiMap.get(colName.trim().toUpperCase());
			Integer colIdx = listOfColIdx.size() > 0 ? listOfColIdx.get(0) : null;
			return colIdx;
		}

	}

	private static class ExcelFileResultSet extends FileResultSet {
		private Sheet sheet;
		
		private SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd");
		public ExcelFileResultSet(BufferedInputStream bufferedInputStream) throws InvalidFormatException, IOException {
			Workbook workbook = WorkbookFactory.create(bufferedInputStream);
			if (workbook == null) throw new InvalidFormatException("couldn't open workbook"); 
			// Data is read from the first sheet
			sheet = workbook.getSheetAt(0);
			if (sheet == null) throw new InvalidFormatException("No sheet defined!");
			initHeaders();
		}
		
		/**
		 * Rows missing from the middle of the sheet still count, because the size is the last row
		 * index plus one. Such rows come back as empty arrays.
		 */
		@Override
		protected int size() {
			// last row index + 1, or 0 when the sheet has no rows at all
			return (sheet.getPhysicalNumberOfRows() > 0) ? sheet.getLastRowNum() + 1 : 0;
		}

		@Override
		protected String[] getCurrentLineValues() {
			Row row = sheet.getRow(currentLine-1);
			DataFormatter formatter = new DataFormatter();
			String[] cols;
			if (row == null) cols = new String[0];
			else {
				// getLastCellNum is one past the last cell index, so the array reaches the last
				// used column. Absent cells in between stay null.
				int numCols = row.getPhysicalNumberOfCells() == 0 ? 0 : (int) row.getLastCellNum();
				cols = new String[numCols];
				Cell cell;
				for (int j = 0; j < numCols; j++) {
					cell = row.getCell(j);
					if (cell != null) {
						String value = null;
						
						if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
						    // Percent-formatted numbers keep their displayed text, such as "15%".
						    // Date-formatted numbers become yyyy-MM-dd.
						    if (cell.getCellStyle().getDataFormatString().endsWith("%")) {
						    	value = formatter.formatCellValue(cell);
						    } else if (DateUtil.isCellDateFormatted(cell)) {
						        java.util.Date cellDate = cell.getDateCellValue(); 
						        value = dtFormat.format(cellDate);
						    } else {
						    	// This will deal with numbers served up in scientific notation
						    	BigDecimal bd = BigDecimal.valueOf(cell.getNumericCellValue()); 
						    	// BigDecimal.valueOf uses the double's shortest decimal form, so
						    	// 1.5E7 becomes "15000000" and 1.0 stays "1.0".
						    	value = bd.toPlainString();
						    }
						} else {
							// convert the non string to string (otherwise getStringCellValue throws exception) 
							cell.setCellType(Cell.CELL_TYPE_STRING);
							value = cell.getStringCellValue();
							
						}
						cols[j] = value;
					}
				}
			}
			return cols;
		}
	}

	public static class CSVFileResultSet extends FileResultSet {
		private CSVReader reader;
		private List<String[]> csvContents;
		
		public CSVFileResultSet(BufferedInputStream bufferedInputStream) throws IOException {
			// The separator is a comma and the quote a double quote. NUL is passed as the escape
			// character in place of opencsv's backslash default, so backslashes are kept as data.
			// The whole file is read into memory at once.
			reader = new CSVReader(new BufferedReader(new InputStreamReader(bufferedInputStream, "UTF8")), ',','"','\0');
			csvContents = reader.readAll();
			initHeaders();
		}
		
		@Override public int size() { return csvContents.size(); }
		@Override protected String[] getCurrentLineValues() { return csvContents.get(currentLine-1); }
		@Override 
		public void close() { 
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioe) {
					log.debug("failed to close csv reader - should be ok", ioe);
				}
			}
		}
	}
	/**
	 * Used by FileResultSet.getTimestamp: two-digit day, abbreviated month name, four-digit year
	 * and 24-hour time.
	 */
	private static final String OPEN_CSV_HARDCODED_TIMESTAMP_FORMAT = "dd-MMM-yyyy HH:mm:ss";

	/**
	 * Rows come from a SQL query run through the given JdbcTemplate. The column names form a
	 * header row at index 0 of dsContents, and data cells keep their JDBC-typed objects for the
	 * overridden getters.
	 */
	public static class DataSetFileResultSet extends FileResultSet {
		private JdbcTemplate sasJdbcTemplate;
		private List<Object[]> dsContents = new ArrayList<Object[]>();
		private Map<String, String> colNameOverrides;
		
		public DataSetFileResultSet(JdbcTemplate sasJdbcTemplate, String sql, Map<String, String> colnameOverrides) throws IOException, SQLException {
			super();			
			this.sasJdbcTemplate = sasJdbcTemplate;
			this.colNameOverrides = colnameOverrides;
			resetData(sql);
			// resetData ends with first(), which would skip the header; resetting to 0 lets
			// initHeaders read it. If the query returns no row, no header row exists and
			// initHeaders throws the empty-file StressException.
			currentLine = 0;
			initHeaders();
		}
		
		public DataSetFileResultSet(JdbcTemplate sasJdbcTemplate, String sql) throws IOException, SQLException {
			super();			
			this.sasJdbcTemplate = sasJdbcTemplate;
			resetData(sql);
			currentLine = 0;
			initHeaders();
		}
		
		protected void addRow(Object[] row) {
			dsContents.add(row);
		}
		
		/**
		 * varsWithMissing names columns (any case) in which a trimmed VARCHAR value of "." drops
		 * the whole row. After a reload the cursor sits past the header, so next() reads the first
		 * data row.
		 */
		public void resetData(String sql, String... varsWithMissing) throws SQLException {
			Set<String> varsWithMissingSet = new HashSet<String>();
			if (varsWithMissing != null) {
				for (String vwm : varsWithMissing) {
					varsWithMissingSet.add(vwm.toUpperCase());
				}
			}
			dsContents.clear();
			sasJdbcTemplate.query(sql, new RowCallbackHandler() {
				ResultSetMetaData meta = null;
				int numColumns;
				
				public void processRow(ResultSet rs) throws SQLException {
					// Built from the metadata on the first callback, so the header exists only
					// when the query returns at least one row. colNameOverrides is keyed by the
					// exact database column name.
					if (meta == null) {
						meta = rs.getMetaData();
						numColumns = meta.getColumnCount();
						String[] headers = new String[numColumns];
						for (int i = 0; i < numColumns; i++) {
							String colName = meta.getColumnName(i+1);
							if (colNameOverrides != null) {
								String override = colNameOverrides.get(colName);
								if (override != null) {
									colName = override;
								}
							}
							headers[i] =colName;
						}
						addRow(headers);
					}
					Object[] row = new Object[numColumns];
					boolean foundMissing = false;
					for (int i = 0; i < numColumns; i++) {
						// Only DOUBLE, DATE, TIMESTAMP and VARCHAR columns are copied; columns of
						// any other type stay null in the row.
						switch (meta.getColumnType(i+1)) {
							case java.sql.Types.DOUBLE:
								row[i] = rs.getBigDecimal(i+1);
								break;
							case java.sql.Types.DATE:
								row[i] = rs.getDate(i+1);
								break;
							case java.sql.Types.TIMESTAMP:
								row[i] = rs.getTimestamp(i+1);
								break;
							case java.sql.Types.VARCHAR: 
								String val = rs.getString(i+1);
								if (val == null) break;
								val = val.trim();
								if (val.equals(".") && varsWithMissingSet.contains(meta.getColumnName(i+1).toUpperCase())){
									// for a missing variable, don't add the row 
									foundMissing = true;
									// Leaves only the switch; the remaining columns are still
									// read, but the row is discarded below.
									break;
								}
								row[i] = val;
								break;
							default:
								break;
						}
					}
					if (!foundMissing) {
						addRow(row);
					}
				}
			});
			this.first();
		}

		@Override public int size() { return dsContents.size(); }
		@Override protected String[] getCurrentLineValues() { 
			Object[] currentRow = dsContents.get(currentLine-1); 
			int numCols = currentRow.length;
			String[] stringRow = new String[numCols]; 
			for (int i = 0; i < numCols; i++) {
				// These string forms feed the base-class getters, for example getString with an
				// index and the fallback in getTimestamp.
				stringRow[i] =  currentRow[i] != null ? currentRow[i].toString() : null;
			}
			return stringRow;
		}
		
		@Override public String getString(String colName) { 
			Object value = getValue(colName);
			if (value != null) value = value.toString(); 
			return (String) value;
		}

		/**
		 * Returns the stored object cast. A VARCHAR column stores a String, and casting it throws
		 * ClassCastException; a null cell gives null, not zero.
		 */
		@Override public BigDecimal getBigDecimal(String colName) { return (BigDecimal) getValue(colName); }
		@Override public Date getDate(String colName) { 
			java.util.Date date = (java.util.Date) getValue(colName);
			return (date != null ? new Date(date.getTime()) : null); 
		}
		@Override public Timestamp getTimestamp(String colName) {
			Object value = getValue(colName);
			// A DATE column's java.sql.Date becomes a Timestamp. Any other non-null value, such as
			// a trimmed VARCHAR, is parsed by the base class from the row's string form with the
			// strict timestamp pattern.
			if (value instanceof Timestamp) return (Timestamp) value;
			if (value instanceof java.util.Date) return new Timestamp(((java.util.Date) value).getTime());
			return value != null ? super.getTimestamp(colName) : null;
		}

		private Object getValue(String colName) {
			Integer colIdx = getColumnIndex(colName);
			Object value = null;
			if (colIdx != null) {
				// Same bookkeeping as the base getValue, but on the typed row and always using the
				// first column of that name.
				Object[] currentRow = dsContents.get(currentLine-1);
				value = (colIdx < currentRow.length) ? currentRow[colIdx] : null;
				wasError = false;
			} else {
				wasError = true;
			}
			wasNull = (value == null);
			return value;
		}
	}
}
