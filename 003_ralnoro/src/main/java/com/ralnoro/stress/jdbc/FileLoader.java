/*
 * Reads tabular input into string rows that are walked forward like a JDBC ResultSet: an Excel
 * workbook's first sheet, a UTF-8 CSV file or the rows of a SQL query. Each subclass supplies
 * size() and getCurrentLineValues(). The shared next() advances a 1-based line counter and caches
 * that row in currentColumns, which the typed getters read. Each constructor calls initHeaders
 * once its data is loaded, so the first row read becomes the header row. Columns are then
 * addressed by trimmed, case-insensitive header name. Getters report absent values and parse
 * failures through the wasNull and wasError flags instead of throwing.
 */
package com.ralnoro.stress.jdbc;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.BaseResultSet;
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
import java.sql.Types;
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

/**
 * Loads Strings from either Excel or CSV and allows access to the rows like a JDBC ResultSet
 */
public class FileLoader {
    private static final Log log = LogFactory.getLog(FileLoader.class);

    private FileLoader() {
    }

    /**
     * Tries the Excel reader first and, on any exception from it, hands the same buffered stream
     * to the CSV reader, so any input the workbook parser rejects is read as CSV text.
     */
    public static FileResultSet getResultSet(InputStream in) throws IOException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
        FileResultSet resultSet;

        try {
            resultSet = new ExcelFileResultSet(bufferedInputStream);
        } catch (Exception e) {
            log.debug("Got an " + e.getClass().getSimpleName() + " trying to parse the input as excel file, trying as CSV", e);
            resultSet = new CSVFileResultSet(bufferedInputStream);
        }

        return resultSet;
    }

    /**
     * The FileResultSet is a component which allows sequential access to a collection of rows of data like a JDBC ResultSet
     * This interface only provides a very limited set of methods needed for our current purposes This implementation does
     * not allow rewinding so care must be taken
     */
    public static abstract class FileResultSet extends BaseResultSet {
        /**
         * The 1-based number of the row held in currentColumns; 0 means nothing has been read yet.
         * The counter keeps growing past size() once next() has returned false.
         */
        protected int currentLine = 0;
        protected String[] headers;
        /**
         * Maps each trimmed, upper-cased header to every column position carrying it, in
         * left-to-right order, so repeated headers stay reachable through the index argument of
         * the getters.
         */
        protected ListMultimap<String, Integer> headerMultiMap;
        protected String[] currentColumns;
        /**
         * Both flags describe only the most recent getter call; the value lookup rewrites them on
         * every call.
         */
        protected boolean wasNull;
        protected boolean wasError;

		@Override
		public boolean first() throws SQLException {
			// Points at the header row's position without loading it, so the following next()
			// loads row index 1, the first data row. It reports true even when there are no rows.
			currentLine = 1;
			return true;
		}


        public int getCurrentLineNumber() {
            return currentLine;
        }
        
        public String[] getHeaders() {
        	return headers;
        }
        
        /**
         * Returns the number of data rows (not including header row) 
         * @return
         */
        public int getNumDataRows() {
        	// size() counts the header row, so one is subtracted; an empty source gives 0, not -1.
        	return Math.max(0, size() -1);
        }

        /**
         * Moves to the next line and returns true, if already on the last line it returns false and closes the reader
         */
        public boolean next() {
            // Compares the old counter to size() before incrementing. With 3 rows, counters 0, 1
            // and 2 load rows 1 to 3, and the fourth call sees 3 < 3 fail and closes the source.
            boolean hasNext = currentLine++ < size();
            if (hasNext) {
                currentColumns = getCurrentLineValues();
            } else {
                close();
            }
            return hasNext;
        }

        public String getString(String colName) {
        	return getString(colName,0);
        }

        /**
         * index picks among columns that share one header: index 1 reads the second column titled,
         * for example, AMOUNT.
         */
        public String getString(String colName, int index) {
            String value = null;
            value = getValue(colName, index);
            wasNull = value == null;
            return value;
        }

        public int getInt(String colName) {
        	return getInt(colName,0);
        }

        public int getInt(String colName, int index) {
            // Returns 0 for a missing, blank or unparseable value; callers can tell these apart
            // from a real 0 only through wasNull and wasError.
            int value = 0;
            String strValue = getValue(colName, index);
            if (strValue != null) {
                strValue = strValue.trim();
                if (strValue.length() > 0) {
                    // The cast truncates toward zero, so "9653.0" gives 9653 and "-2.9" gives -2.
                    // Values beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
                    try {
                    	// Double is used since int is sometimes provided as 9653.0
                        value = (int) Double.parseDouble(strValue);
                    } catch (NumberFormatException nfe) {
                        wasError = true;
                    }
                } else {
                    wasNull = true;
                }
            }
            return value;
        }

        public BigDecimal getBigDecimal(String colName) {
        	return getBigDecimal(colName,0);
        }

        public BigDecimal getBigDecimal(String colName, int index) {
            // Starts at ZERO, so a missing, blank or malformed value also returns zero, which
            // callers can tell apart only through wasNull and wasError.
            BigDecimal value = BigDecimal.ZERO;
            String strValue = getValue(colName, index);
            if (strValue != null) {
                strValue = strValue.trim();
                if (strValue.length() > 0) {
                    try {
                        value = new BigDecimal(strValue);
                    } catch (NumberFormatException nfe) {
                        wasError = true;
                    }
                } else {
                    wasNull = true;
                }
            }
            return value;
        }
        
        public Date getDate(String colName) {
        	return getDate(colName,0);
        }

        /**
         * Shared scratch field for getDate, which is why each call resets it first.
         */
        java.util.Date value = null;
        
        public Date getDate(String colName, int index) {
            // don't carry over a date parsed for an earlier cell
            value = null;
            String strValue = getValue(colName, index);
            
            if (strValue != null) {
                strValue = strValue.trim();
                if (strValue.length() > 0) {
                    try {
                    	// DateHelper's formats are tried first. Only a ParseException from it
                    	// triggers the lenient dd-MMM-yy fallback, which expects month
                    	// abbreviations in the default locale.
                    	value = DateHelper.toDate(strValue);
                    } catch (ParseException pe) {
                    	// fall back to the other default date format
                    	SimpleDateFormat parser = new SimpleDateFormat("dd-MMM-yy");
                    	parser.setLenient(true);
                    	
                    	try {
							value = parser.parse(strValue);
						} catch (ParseException e) {
							wasError = true;
						}
                    }
                } else {
                    wasNull = true;
                }
            }
            // Copies the millisecond value into a java.sql.Date; returns null when the cell is
            // absent, blank or unparseable.
            return value != null ? new Date(value.getTime()) : null;
        }
        
        /**
         * A row counts as empty when it has no cells or when every cell is null or whitespace,
         * which lets callers skip blank spreadsheet or CSV lines.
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
        
		/**
		 * Counts the header cells, not the cells in the current row, which may be shorter or
		 * longer.
		 */
		public int getColumnCount() {
			return headers.length;
		}        

        public boolean wasNull() {
            return wasNull;
        }

        public boolean wasError() {
            return wasError;
        }

        protected void initHeaders() throws IOException {
            // The header row is consumed by the same next() that reads the data rows, so a source
            // with no rows fails here with the empty-file message key.
            if (!next()) {
                throw new StressException("services.general.import.validation.empty.file.txt");
            }

            headers = currentColumns;
            headerMultiMap = ArrayListMultimap.create();
        	for (int i = 0; i < headers.length; i++) {
        		// Null header cells, such as gaps in an Excel header row, get no mapping, so their
        		// columns can't be addressed by name.
        		if (headers[i] != null) {
        			headerMultiMap.put(headers[i].trim().toUpperCase(), i);
        		}
        	}
        }

        private String getValue(String colName, int index) {
            String value = null;

            List<Integer> listOfColIdx = headerMultiMap.get(colName.trim().toUpperCase());
            // An unknown header, or an index beyond the number of columns with that header, yields
            // null with wasError set.
            Integer colIdx = index < listOfColIdx.size() ? listOfColIdx.get(index) : null;
            if (colIdx != null) {
                // A row shorter than the header row gives null for its missing trailing columns
                // without flagging an error.
                value = colIdx < currentColumns.length ? currentColumns[colIdx] : null;
                wasError = false;
            } else {
                wasError = true;
            }
            wasNull = value == null;
            return value;
        }

        public void close() {
        }

        protected abstract String[] getCurrentLineValues();

        protected abstract int size();
        
        protected Integer getColumnIndex(String colName) {
        	List<Integer> listOfColIdx = headerMultiMap.get(colName.trim().toUpperCase());
        	// Only the first column with a given header is returned.
        	Integer colIdx = (listOfColIdx.size() > 0) ? listOfColIdx.get(0) : null;
        	return colIdx;
        }

    }

    /**
     * Excel File Result Set impl
     */
    private static class ExcelFileResultSet extends FileResultSet {
        private Sheet sheet;
        private SimpleDateFormat dtFormat;

        public ExcelFileResultSet(BufferedInputStream bufferedInputStream) throws InvalidFormatException, IOException {
            dtFormat = new SimpleDateFormat("yyyy-MM-dd");
            Workbook workbook = WorkbookFactory.create(bufferedInputStream);

            if (workbook != null) {
                sheet = workbook.getSheetAt(0);
                if (sheet == null) {
                    throw new InvalidFormatException("No sheet defined!");
                }
            } else {
                throw new InvalidFormatException("couldn't open workbook");
            }

            initHeaders();
        }

        @Override
        protected int size() {
            // getLastRowNum is zero-based and also returns 0 for an empty sheet, so the physical
            // row check keeps an empty sheet at size 0. Gaps between rows count toward size and
            // read back as empty arrays.
            return sheet.getPhysicalNumberOfRows() > 0 ? sheet.getLastRowNum() + 1 : 0;
        }

        @Override
        protected String[] getCurrentLineValues() {
			// currentLine is 1-based while sheet rows are 0-based.
			Row row = sheet.getRow(currentLine - 1);
			DataFormatter formatter = new DataFormatter();

			String[] cols;
			if (row == null) {
			    cols = new String[0];
			} else {
			    // getLastCellNum is one past the last cell index and is negative for a row without
			    // cells, hence the explicit 0. Missing cells inside the range stay null.
			    int numCols = (row.getPhysicalNumberOfCells() == 0) ? 0 : (int)row.getLastCellNum();

			    cols = new String[numCols];
			    for (int j = 0; j < numCols; j++) {
			        Cell cell = row.getCell(j);
			        
			        if (cell != null) {
				        String value = null;				        
						if (cell.getCellType() ==  Cell.CELL_TYPE_NUMERIC) {							
							// Percent-formatted numbers keep their displayed text, for example
							// 12%, instead of the stored fraction 0.12.
							if (cell.getCellStyle().getDataFormatString().endsWith("%")) {
								value = formatter.formatCellValue(cell);
							} else if (DateUtil.isCellDateFormatted(cell)) {
								java.util.Date cellDate = cell.getDateCellValue();
								// Date-formatted numeric cells become yyyy-MM-dd text through
								// dtFormat.
								value = dtFormat.format(cellDate);								
							} else {
								// BigDecimal.valueOf goes through Double.toString, so a whole
								// number 9653 becomes "9653.0". toPlainString avoids exponent
								// notation, so 1E10 becomes "10000000000".
								BigDecimal bd = BigDecimal.valueOf(cell.getNumericCellValue());
								value =  bd.toPlainString();
							}
						} else {
				            // Converts the cell to string type in the loaded workbook before
				            // reading it, so non-numeric cells of any other type come back as
				            // text.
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

    /**
     * CSV File Result Set impl
     */
    public static class CSVFileResultSet extends FileResultSet {
        private CSVReader reader;
        private List<String[]> csvContents;

        public CSVFileResultSet(BufferedInputStream bufferedInputStream) throws IOException {
            // Decodes the input as UTF-8, with comma separators and double-quote quoting; with the
            // NUL escape character, backslashes are kept as ordinary text.
            reader = new CSVReader(new BufferedReader(new InputStreamReader(bufferedInputStream, "UTF8")), ',', '"', '\0');
            // The whole file is read into memory at once, so size() is the record count including
            // the header row.
            csvContents = reader.readAll();
            
            initHeaders();
        }


        public int size() {
            return csvContents.size();
        }            
		
        @Override
        protected String[] getCurrentLineValues() {
            return csvContents.get(currentLine - 1);
        }

        /**
         * Invoked from next() once the rows run out; an IOException on close is only logged.
         */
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
    
    public static class DataSetFileResultSet extends FileResultSet {
        private JdbcTemplate sasJdbcTemplate;
        /**
         * Row 0 holds the header names; later rows hold the typed column values of each query row.
         */
        private List<Object[]> dsContents = new ArrayList<Object[]>();

        /**
         * Maps a metadata column name, matched exactly, to the header name used in its place.
         */
        private Map<String, String> colNameOverrides;
        
        public DataSetFileResultSet(JdbcTemplate sasJdbcTemplate, String sql, Map<String, String> colnameOverrides) throws IOException, SQLException {
        	this.sasJdbcTemplate = sasJdbcTemplate;
        	colNameOverrides = colnameOverrides;

        	resetData(sql);

        	// resetData ends by calling first(), so the counter is put back to 0 here, letting the
        	// next() in initHeaders load row 0 as the header row.
        	currentLine = 0;
        	
        	initHeaders();
        }
        
        /**
         * colNameOverrides stays null here, so the headers are the raw metadata column names.
         */
        public DataSetFileResultSet(JdbcTemplate sasJdbcTemplate, String sql) throws IOException, SQLException {
        	this.sasJdbcTemplate = sasJdbcTemplate;

        	resetData(sql);

        	currentLine = 0;
        	
        	initHeaders();        	
        }

        protected void addRow(Object[] row) {
        	dsContents.add(row);
        }
        
		/**
		 * Reruns the query and replaces all rows. A row is dropped when a VARCHAR column named in
		 * varsWithMissing, compared upper-cased, holds ".". Afterwards the cursor sits before the
		 * first data row, and the header map built at construction is kept.
		 */
		public void resetData(String sql, String ...varsWithMissing) throws SQLException {
			
			final Set<String> varsWithMissingSet = new HashSet<String>();
			if (varsWithMissing != null) {
				for (String vwm : varsWithMissing) {
					varsWithMissingSet.add(vwm.toUpperCase());
				}
			}
			
			dsContents.clear();
			
			// The callback keeps the metadata between rows. The header row is built only when the
			// first result row arrives, so a query that returns no rows leaves dsContents empty.
			sasJdbcTemplate.query(sql, new RowCallbackHandler() {
				ResultSetMetaData meta = null;
				int numColumns;
			
				public void processRow(ResultSet rs) throws SQLException {
					if (meta == null) {
						meta = rs.getMetaData();
						numColumns = meta.getColumnCount();
						
						String[] headers = new String[numColumns];
						for (int i = 0; i < numColumns; i++) {
							String colName = meta.getColumnName(i+1);
							
							if (colNameOverrides != null) {
								// The override lookup uses the column name exactly as the driver
								// reports it.
								String override = colNameOverrides.get(colName);
								if (override != null) {
									colName = override;
								}
							}
							
							headers[i] = colName;
						}
						
						addRow(headers);
					}
					
					Object[] row = new Object[numColumns];
				
					boolean foundMissing = false;
						
					for (int i = 0; i < numColumns; i++) {
						// DOUBLE columns are stored as BigDecimal, VARCHAR columns as trimmed
						// text, and DATE and TIMESTAMP columns as their JDBC objects; any other
						// type leaves the slot null.
						switch (meta.getColumnType(i+1)) {
							case Types.DOUBLE: row[i] = rs.getBigDecimal(i+1); break;
							case Types.VARCHAR: 
								String val = rs.getString(i+1);
								val = val != null ? val.trim() : null;
								// A "." in a column not listed in varsWithMissing is kept as the
								// text ".".
								if (".".equals(val)) {
									String colName = meta.getColumnName(i+1).toUpperCase();
									
									// skip rows which have missing values in some column
									if (varsWithMissingSet.contains(colName)) {
										foundMissing = true;
										// This break leaves only the switch. The loop goes on to
										// fill the remaining columns, but foundMissing causes the
										// whole row to be dropped below.
										break;
									}
								}
								row[i] = val;		
						    	break; 
							case Types.DATE: row[i] = rs.getDate(i+1); break;
							case Types.TIMESTAMP: row[i] = rs.getTimestamp(i+1); break;
							// xxx deal with more date types
							// xxx deal with booleans
						}
					}
					
					if (!foundMissing) {
						addRow(row);
					}
				}
			});
			
			first();
		}
		
		public int size() {
			return dsContents.size();
		}

		@Override
		protected String[] getCurrentLineValues() {
			// Gives the base getters string forms: a BigDecimal 12.50 becomes "12.50", which the
			// inherited getInt parses to 12.
			Object[] currentRow = dsContents.get(currentLine - 1);
			int numCols = currentRow.length;
			String[] stringRow = new String[numCols];
			
			for (int i = 0; i< numCols; i++) {
				stringRow[i] = currentRow[i] != null ? currentRow[i].toString() : null;
			}
			
			return stringRow;
		}

		@Override
		public String getString(String colName) {
			// The overrides below read the stored objects directly and always use the first column
			// with the given name, unlike the string-based base getters.
			Object value = getValue(colName);
			if (value != null) {
				value = value.toString();
			}
			return (String)value;
		}
		
		@Override
		public BigDecimal getBigDecimal(String colName) {
			// Returns the stored BigDecimal of a DOUBLE column, or null where the base version
			// would return zero.
			return (BigDecimal)getValue(colName);
		}
		
		@Override
		public Date getDate(String colName) {
			// DATE and TIMESTAMP values both extend java.util.Date, so either one is converted to
			// a java.sql.Date from its milliseconds.
			java.util.Date date = (java.util.Date)getValue(colName);
			return date != null ? new Date(date.getTime()) : null;
		}
		
		@Override
		public Timestamp getTimestamp(String colName) {
			Object value = getValue(colName);
			if (value instanceof Timestamp) return (Timestamp)value;
			if (value instanceof java.util.Date) return new Timestamp(((java.util.Date)value).getTime());
			// A value that is neither a Timestamp nor a Date sets wasError and yields null.
			if (value != null) wasError = true;
			return null;
		}

		/**
		 * Follows the same flag rules as the base lookup, but over the raw object row.
		 */
		private Object getValue(String colName) {
			Integer colIdx = getColumnIndex(colName);
			
			Object value = null;

            if (colIdx != null) {
            	Object[] currentRow = dsContents.get(currentLine - 1);

            	value = colIdx < currentRow.length ? currentRow[colIdx] : null;
                wasError = false;
            } else {
                wasError = true;
            }
            wasNull = value == null;
            return value;
		}
	}
}
