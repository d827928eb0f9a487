package com.ralnoro.stress.jdbc;

import java.io.IOException;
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
 * Provides a file-like interface over content from a sas dataset.
 * This class buffers copies of the contents in memory and then
 * provide access to the buffered data.
 */
public class OrigDataSetFileResultSet extends OrigFileResultSet
{

	private JdbcTemplate sasJdbcTemplate;

	/**
	 * Element 0 holds the header names; data rows follow, so currentLine 1 is the header.
	 */
	private List<Object[]> dsContents = new ArrayList<Object[]>();
	
	private Map<String, String> colNameOverrides;

	/**
	 * Instantiate from sasJdbcTemplate and sql statement and colname overrides
	 * @param sasJdbcTemplate
	 * @param sql
	 * @throws IOException
	 * @throws SQLException 
	 */
	public OrigDataSetFileResultSet(JdbcTemplate sasJdbcTemplate,
			String sql, Map<String, String> colnameOverrides)
			throws IOException, SQLException {
		this.sasJdbcTemplate = sasJdbcTemplate;

		this.colNameOverrides = colnameOverrides;
		// resetData ends with first(), which sets currentLine to 1; it is then reset to 0 so
		// initHeaders' next() lands on the header row.
		resetData(sql);

		currentLine = 0;

		// initialize headers
		initHeaders();
	}

	public OrigDataSetFileResultSet(JdbcTemplate sasJdbcTemplate, String sql) throws IOException, SQLException
	{
		this.sasJdbcTemplate = sasJdbcTemplate;
		
		resetData(sql);
		
		currentLine = 0;
		
		// initialize headers
		initHeaders();		
	}

	protected void addRow(Object[] row) {
		dsContents.add(row);
		
	}

	public void resetData(String sql, String... varsWithMissing) throws SQLException
	{
		// Builds a fast lookup of the columns whose missing values cause the whole row to be skipped
		final Set<String> varsWithMissingSet = new HashSet<String>();
		if (varsWithMissing != null)
		{
			for (String vwm : varsWithMissing)
			{
				// Names are upper-cased here and compared upper-cased below, making the match
				// case-insensitive.
				varsWithMissingSet.add(vwm.toUpperCase());
			}
		}
		
		// Clearing drops the old header row as well; it is rebuilt from the first callback.
		dsContents.clear();
		this.sasJdbcTemplate.query(sql, 
				new RowCallbackHandler() {
					ResultSetMetaData meta = null;
					int numColumns;

					@Override
					public void processRow(ResultSet rs) throws SQLException {
						// Metadata and the header row are built once, on the first row only, so a
						// query returning no rows yields no header row.
						if (meta == null)
						{
							meta = rs.getMetaData();
							numColumns = meta.getColumnCount();
							String[] headers = new String[numColumns];
							String colName;
							for (int i = 0; i < numColumns; i++)
							{
								// i + 1 because jdbc APIs are 1-based
								colName = meta.getColumnName(i + 1);
								if (colNameOverrides != null)
								{
									String override = colNameOverrides.get(colName);
									if (override != null)
									{
										// Overrides only change the stored header text; the
										// missing-value check below still uses the original column
										// name.
										colName = override;
									}
								}
								headers[i] = colName;
							}
							addRow(headers);
						}

						Object[] row = new Object[numColumns];
						boolean foundMissing = false;
						for (int i = 0; i < numColumns; i++)
						{
							// i + 1 because jdbc APIs are 1-based
							switch (meta.getColumnType(i + 1))
							{
							case Types.VARCHAR:
								// A null VARCHAR is kept as null.
								String val = rs.getString(i + 1);
								val = val != null ? val.trim() : null;
								// If a missing value is found in one of the given columns, the whole row is skipped
								if (".".equals(val) && varsWithMissingSet.contains(meta.getColumnName(i+1).toUpperCase()))
								{
									foundMissing = true;
									// This break only leaves the switch; the loop still runs the
									// remaining columns before the row is dropped.
									break;
								}
								row[i] = val;
								break;
							case Types.DATE:
								row[i] = rs.getDate(i + 1);
								break;
							case Types.TIMESTAMP:
								row[i] = rs.getTimestamp(i + 1);
								break;
							case Types.DOUBLE:
								// Column types other than VARCHAR, DATE and DOUBLE leave the cell
								// null.
								row[i] = rs.getBigDecimal(i + 1);
								break;
							}
						}
						if (!foundMissing)
						{
							addRow(row);
						}
					}					
				});
		first();
	}

	@Override
	public int size() {
		return dsContents.size();
	}
	
	/**
	 * Converts the current row to strings
	 * @return
	 */
	@Override
	protected String[] getCurrentLineValues()
	{
		// currentLine is 1-based, hence the minus one.
		Object[] currentRow = dsContents.get(currentLine - 1);
		String[] stringRow = null;
		
		int numCols = currentRow.length;
		
		stringRow = new String[numCols];
		for (int i = 0; i < numCols; i++)
		{
			stringRow[i] = currentRow[i] != null ? currentRow[i].toString() : null;
		}
		
		return stringRow;
	}
	
	@Override
	public String getString(String colName)
	{
		Object value = getValue(colName);
	    if (value != null)
	    {
	    	value = value.toString();
	    }
	    return (String) value;
	}
	
	@Override
    public BigDecimal getBigDecimal(String colName)
    {
		return (BigDecimal) getValue(colName);
    }

    @Override
    public java.sql.Date getDate(String colName) {
		java.sql.Date date = (java.sql.Date) getValue(colName);
		// A new Date is returned so callers cannot change the buffered value.
		return date != null ? new java.sql.Date(date.getTime()) : null;
    }

    @Override
    public Timestamp getTimestamp(String colName) {
    	Object value = getValue(colName);
    	if (value instanceof Timestamp) {
    		return (Timestamp) ((Timestamp) value).clone();
    	}
    	if (value instanceof java.util.Date) {
    		return new Timestamp(((java.util.Date) value).getTime());
    	}
    	return value != null ? super.getTimestamp(colName) : null;
    }

	/**
	 * Gets a value or null of the named column, and sets 
	 * the wasNull and wasError flags
	 * 
	 * @param colName
	 * @return
	 */
	private Object getValue(String colName) {
		Integer colIdx = getColumnIndex(colName);
		Object value = null;
		if (colIdx != null) {
			Object [] currentRow = dsContents.get(currentLine - 1);			
			// Rows shorter than the header give null instead of an index error.
			value = colIdx < currentRow.length ? currentRow[colIdx] : null;
			wasError = false;
		} else {
			wasError = true;
		}
		wasNull = value == null;
		return value;
	}
	

	@Override
	public String getString(Integer colIdx)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Date getDate(Integer colIndex)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean supportsReadingColumnsByIndex()
	{
		return false;
	}

    @Override
    public int getColumnType(int column) throws SQLException
    {
        throw new UnsupportedOperationException();
    }
	
}
