package com.ralnoro.stress.jdbc;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CSVResultSet extends FileResultSet {
	private final static Log logger = LogFactory.getLog(CSVResultSet.class);
	private final static boolean debug = logger.isDebugEnabled();
	private CSVReader reader;
	public long timeSpentReading = 0;

	public CSVResultSet(BufferedInputStream  bis) throws IOException {
		// The NUL escape character effectively disables escaping, so a backslash in the data is
		// read literally.
		this.reader = new CSVReader(new InputStreamReader(bis, "UTF8"), ',', '\"', '\0');
		initHeaders();
	}

	@Override
	public boolean next() {
		try {
			currentRow = reader.readNext();
		} catch (IOException e) {
			logger.error("Error seen reading CSV file" , e);
			currentRow = null;
		}
		if (currentRow == null) {
			// The reader closes itself once rows run out or reading fails, so no further reads are
			// possible after next() returns false.
			close();
			
		} else {
			currentLine++;
			if (debug) logger.debug("Row read: "+Arrays.asList(currentRow));
		}
 		return (currentRow != null);
	}

	/**
	 * Rows are read one at a time from the stream, so returning to the
	 * first row is not supported.
	 */
	@Override
	public boolean first() throws SQLException {
		throw new UnsupportedOperationException(); 
	}

	/**
	 * Rows are not stored in this component, so the size is not known.
	 */
	@Override
	public int size(){
		throw new UnsupportedOperationException(); 
	}

	@Override
	protected String[] getCurrentLineValues() {
		return currentRow;
	}

	@Override
	public void close(){
		if ( null != reader){
		  try { 
			reader.close(); 
			// The reader is cleared only after a successful close, so close() can be called again
			// safely after end of data.
			reader = null;
		  }
		  catch (IOException ioe) {logger.error("failed to close csv reader - should be ok", ioe);}
		}
	} 
	
	@Override
	public BigDecimal getBigDecimal(String colName, int index) {
		
		BigDecimal value = super.getBigDecimal(colName, index);
		
		// The base class flags an empty field through wasNull, and the value is then forced to
		// null.
		if(wasNull) { // missing values are returned as null
			value = null;
		}
		
		return value;
	}
}
