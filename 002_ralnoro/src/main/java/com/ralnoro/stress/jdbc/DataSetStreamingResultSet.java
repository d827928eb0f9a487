/*
 * Wraps an open JDBC ResultSet and exposes it row by row without storing rows. initHeaders copies
 * column names and types from the metadata. Each next() call reads the cursor into one reused
 * currentRow array, converting DOUBLE, VARCHAR and DATE columns, and the index-based getters read
 * from that array. Reaching the end or hitting an SQLException closes the wrapped ResultSet.
 */
package com.ralnoro.stress.jdbc;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSetStreamingResultSet extends FileResultSet {
	private ResultSet rs;
	private final static Log logger = LogFactory.getLog(DataSetStreamingResultSet.class);
	/**
	 * Total milliseconds spent inside readNewRow across all next() calls.
	 */
	public long timeSpentReading = 0;
	private int colCount;
	/**
	 * Reused for every row; columns of other types are never written, so they stay null.
	 */
	private Object[] currentRow;

	

	public DataSetStreamingResultSet(ResultSet rs) throws IOException {
		this.rs = rs;
		initHeaders();
		// Allocated after initHeaders because colCount is only known once the metadata has been
		// read.
		currentRow = new Object[colCount];
	}
	@Override
	protected void initHeaders() throws IOException {
		try {
			ResultSetMetaData meta = rs.getMetaData();
			colCount = meta.getColumnCount();
			headers = new String[colCount];
			colTypes = new Integer[colCount];
			for(int i = 0; i < colCount; i++) {	
			headers[i] = meta.getColumnName(i+1);
				colTypes[i] = meta.getColumnType(i +1);
			}
			headerProcessing();
		} catch(SQLException e) {
			// Metadata failures are rethrown as IOException to match the constructor's signature.
			throw new IOException(e);
		}
	}
 
	@Override
	public boolean isEmptyOrNull() {
		return false;
	}
 
	public boolean next() {
		try {
			long start = System.currentTimeMillis();
			readNewRow();
			timeSpentReading += (System.currentTimeMillis() - start);
			if (currentRow != null)  {
				currentLine++;
			}
		} catch (SQLException e) {
			logger.error("Error seen reading result set", e);
			currentRow = null;
		}
		if (currentRow == null) {
			close();
		}
 		return currentRow != null;
	}
	public void close() {
		try {
			rs.close();
		} catch (Exception e) {
			logger.info("Unexpected exception closing result set", e);
		}
	}
	private void readNewRow() throws SQLException {
		if (rs.next()) {
			for (int i = 0; i < colCount; i++) {
				switch(colTypes[i]) {
					case Types.DOUBLE: currentRow[i] = rs.getBigDecimal(i+1); break;
					// A null VARCHAR value is stored as null.
					case Types.VARCHAR: { String s = rs.getString(i+1); currentRow[i] = s == null ? null : s.trim(); } break;		// trim surrounding whitespace
					case Types.DATE: currentRow[i] = rs.getDate(i+1); break;

				}
			}
		} else {
			currentRow = null;
		}
	}
	public String getString(Integer colIdx) {
		String value = null;
		if (colIdx != null) {
			// colIdx is 1-based and only its upper bound is checked; a null index sets wasError.
			value = (String) (colIdx <= currentRow.length ? currentRow[colIdx-1] : null);
			wasError = false;
		} else {
			wasError = true;
		}
		wasNull = value == null;
		return value;
	}
	public BigDecimal getBigDecimal(int colIdx) {
		BigDecimal value = null;
		// Unlike the other getters, this takes a primitive index and checks both ends, so an index
		// of 0 or of length+1 sets wasError.
		if (colIdx <= currentRow.length && colIdx > 0) {
			value = (BigDecimal) currentRow[colIdx-1];
		} else {
			wasError = true;
		}
		wasNull = value == null;
		return value;
	}
	public Date getDate(Integer colIdx) {
		Date value = null;
		if (colIdx != null) {
			value = (Date) (colIdx <= currentRow.length ? currentRow[colIdx-1] : null);
			wasError = false;
		} else {
			wasError = true;
		}
		wasNull = value == null;
		return value;
	}
	/**
	 * Rows are streamed and not stored in this component, so the size is not known.
	 */
	public int size() {
		throw new UnsupportedOperationException();
	}
 
	@Override
	protected String[] getCurrentLineValues() {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean first() throws SQLException {
		throw new UnsupportedOperationException();
	}
 
 
}
