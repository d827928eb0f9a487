/*
 * Loads a whole query result into memory through a JdbcTemplate and serves it row by row as a
 * FileResultSet. resetData runs the query and stores a header row, built from column metadata with
 * optional renames, as entry 0 of dsContents. It then adds one Object[] per kept data row, with
 * each cell typed by its column type. Lookups by column name go through getValue, which indexes
 * the current row with the 1-based currentLine and sets the wasNull and wasError flags.
 */
package com.ralnoro.stress.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * DataSetFileResultSet is a specific implementation of FileResultSet for 
 * loading SAS DataSets through a JdbcTemplate query.
 */
public class DataSetFileResultSet extends FileResultSet {
	private JdbcTemplate sasJdbcTemplate;
	/**
	 * Entry 0 is the header row when the query returned any rows, with data rows after it, so
	 * size() counts the header too.
	 */
	private List<Object[]> dsContents = new ArrayList<Object[]>();
	private Map<String,String> colNameOverrides;
	
	public DataSetFileResultSet(JdbcTemplate sasJdbcTemplate, String sql, Map<String,String> colnameOverrides) throws Exception {
		this.sasJdbcTemplate = sasJdbcTemplate;
		this.colNameOverrides = colnameOverrides;
		// Data is loaded before initHeaders runs, so the header entry is already in dsContents,
		// and currentLine is set to 0 after the first() call inside resetData.
		resetData(sql);
		currentLine = 0;
		initHeaders();
	}
	
	public DataSetFileResultSet(JdbcTemplate sasJdbcTemplate, String sql) throws Exception {
		this.sasJdbcTemplate = sasJdbcTemplate;
		resetData(sql);
		currentLine = 0;
		initHeaders();
	}
	
	protected void addRow(Object[] row) {
		dsContents.add(row);
	}
	
	/**
	 * Names in varsWithMissing are matched case-insensitively against the metadata column names,
	 * not the renamed ones; a trimmed value of "." in such a column drops the whole row.
	 */
	public void resetData(String sql, String... varsWithMissing) throws SQLException {
		Set<String> varsWithMissingSet = new HashSet<String>();
		if(varsWithMissing != null){
			for(String vwm : varsWithMissing){
				varsWithMissingSet.add(vwm.toUpperCase());
			}
		}
		dsContents.clear();
		sasJdbcTemplate.query(sql, new RowCallbackHandler() {
			ResultSetMetaData meta = null;
			int numColumns;
			public void processRow(ResultSet rs) throws SQLException {
				// Headers are captured once, on the first row; an empty result never reaches here
				// and leaves dsContents empty.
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
						headers[i] = colName;
					}
					addRow(headers);
				}
				Object[] row = new Object[numColumns];
				boolean foundMissing = false;
				for (int i = 0; i < numColumns; i++) {
					// Column types other than DATE, TIMESTAMP, DOUBLE and VARCHAR are left null in the row.
					switch (meta.getColumnType(i+1)) {
						case Types.DATE: row[i] = rs.getDate(i + 1); break;
						case Types.TIMESTAMP: row[i] = rs.getTimestamp(i + 1); break;
						case Types.DOUBLE: row[i] = rs.getBigDecimal(i+1); break;
						case Types.VARCHAR:
						{
							// A null VARCHAR value is kept as null; other values are trimmed.
							String val = rs.getString(i+1);
							if (val != null) {
								val = val.trim();	// trim surrounding whitespace
							}
							// if the value is '.' and the cell is in varsWithMissingSet, then ignore this row 
							if(".".equals(val) && varsWithMissingSet.contains(meta.getColumnName(i+1).toUpperCase())){
								foundMissing = true;
								// This break leaves only the switch; the loop still reads the
								// later columns, but the row is not stored.
								break;
							}
							row[i] = val;
						}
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
	
	/**
	 * All values in the returned string[] are .toString of the underlying object
	 */
	@Override
	protected String[] getCurrentLineValues() {
		Object[] currentRow = dsContents.get(currentLine-1);
		int numCols = currentRow.length;
		String[] stringRow = new String[numCols];
		for (int i = 0; i < numCols; i++) {
			stringRow[i] = currentRow[i] != null ? currentRow[i].toString() : null;
		}
		return stringRow;
	}
	
	public String getString(String colName) {
		Object value = getValue(colName);
		if (value != null) {
			value = value.toString();
		}
		return (String)value;
	}
	
	public BigDecimal getBigDecimal(String colName) {
		return (BigDecimal)getValue(colName);
	}
	
	public java.sql.Date getDate(String colName) {
		// Casting to java.util.Date accepts both DATE and TIMESTAMP cells, since both stored types
		// extend it; the time in milliseconds is carried over.
		java.util.Date date = (java.util.Date) getValue(colName);
		return date != null ? new java.sql.Date(date.getTime()) : null;
	}
	
	public Timestamp getTimestamp(String colName) {
		Object value = getValue(colName);
		if (value instanceof Timestamp) return (Timestamp)value;
		if (value instanceof java.util.Date) return new Timestamp(((java.util.Date)value).getTime());
		// Other non-null values, such as a VARCHAR cell, are handed to the superclass conversion.
		return value != null ? super.getTimestamp(colName) : null;
	}
	
	private Object getValue(String colName) {
		Integer colIdx = getColumnIndex(colName);
		Object value = null;
		if (colIdx != null) {
			Object[] currentRow = dsContents.get(currentLine-1);
			// colIdx is 1-based; an index past the end of the row gives null, e.g. index 4 on a
			// 3-column row, with wasNull true and wasError false.
			value = colIdx <= currentRow.length ? currentRow[colIdx-1] : null;
			wasError = false;
		} else {
			wasError = true;
		}
		wasNull = value == null;
		return value;
	}
	
}
