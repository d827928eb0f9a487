package com.ralnoro.risk.common.data;

import com.ralnoro.risk.common.util.Objects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Table metadata keyed by upper-case column name, so column lookups ignore case.
 */
public class DefaultTableMetadata implements TableMetadata {
	
	private String _name;
	private int _rowCount;
	private Map<String, ColumnMetadata> _columns = new LinkedHashMap<String, ColumnMetadata>();
		
	
	/**
	 * Construct a metadata object for a table
	 * 
	 * @param name - fully qualified name of table
	 * @param columns - This is a list of ColumnMetadata objects that make up the columns of the table
	 * @param rowCount - the number of rows in the table
	 */
	public DefaultTableMetadata(String name, final List<ColumnMetadata> columns, int rowCount){
		_name = name;
		// A LinkedHashMap keeps column order, and a later column whose name matches an earlier one
		// ignoring case replaces the earlier one's value.
		for (ColumnMetadata column : columns) {
			// Locale.ENGLISH keeps case mapping the same in every default locale.
			_columns.put(column.getName().toUpperCase(Locale.ENGLISH), column);		
		}
		_rowCount = rowCount;


	}
	
	public List<ColumnMetadata> getColumns() throws Exception {
		return new ArrayList<ColumnMetadata>(_columns.values());
	}

	public ColumnMetadata getColumn(String columnName) {
		// A null columnName throws NullPointerException.
		return _columns.get(columnName.toUpperCase(Locale.ENGLISH));
	}

	public String getName() throws Exception {
		return _name;
	}

	public int getRowCount() throws Exception {
		return _rowCount;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DefaultTableMetadata)) {
			return false;
		}
		DefaultTableMetadata other = (DefaultTableMetadata)o;
		return other._rowCount == _rowCount &&
				Objects.bothNullOrEqual(_name, other._name) &&
				_columns.equals(other._columns);
	}
	
	public int hashCode() {
		int hashCode = _rowCount;
		if (_name != null) {
			hashCode += _name.hashCode();
		}
		hashCode += _columns.hashCode();
		return hashCode;
	}
}
