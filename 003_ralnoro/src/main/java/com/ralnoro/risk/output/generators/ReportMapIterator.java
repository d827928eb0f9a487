package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.output.data.Tuple;
import com.ralnoro.stress.config.bean.ReportMap;
import com.ralnoro.stress.config.bean.ReportMapCellValue;
import com.ralnoro.stress.config.bean.ReportMapRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Example Usage: ReportMapIterator reportMapIt = new
 * ReportMapIterator(reportMap); try { Tuple[] data; while ((data =
 * reportMapIt.next()) != null) { System.out.println(Arrays.toString(data)); } }
 * catch (StressException se) { System.out.println("Failed with StressException"
 * ); } }
 * 
 * @see Tuple
 */
public class ReportMapIterator implements Iterator<Tuple[]> {
	private List<ReportMap> _reportMaps;
	
	private Iterator<ReportMap> _reportMapsIt;
	private ReportMap _reportMap;

	private Iterator<ReportMapRecord> _rowIt;
	private ReportMapRecord _row;

	private Iterator<ReportMapRecord> _columnsIt;
	private ReportMapRecord _column;

	/**
	 * Iterator which helps with the processing of {@link ReportMap} objects.
	 * Mapping between source JSON data and target SAS data is abstracted away.
	 * See {@link IOutputGeneratorData} for more detail
	 */
	public ReportMapIterator(List<ReportMap> reportMaps) {
		init(reportMaps);
	}

	public ReportMapIterator(ReportMap reportMap) {
		List<ReportMap> reportMaps = new ArrayList<ReportMap>();
		reportMaps.add(reportMap);
		
		init(reportMaps);
	}

	private void init(List<ReportMap> reportMaps) {
		_reportMaps = reportMaps;
		
		// Maps with null or empty rows, or with empty columns, are filtered out only if at least one
		// exists, so the common case iterates the caller's list directly.
		boolean hasMapsWithNoSheets = false;
		for (ReportMap reportMap : reportMaps) {
			List<ReportMapRecord> rows = reportMap.getRows();
			if (rows == null || rows.isEmpty() || (reportMap.getColumns() != null && reportMap.getColumns().isEmpty())) {
				hasMapsWithNoSheets = true;
				break;
			}
		}
		
		if (hasMapsWithNoSheets) {
			List<ReportMap> reportMaps2 = new ArrayList<ReportMap>();
			
			for (ReportMap reportMap : reportMaps) {
				List<ReportMapRecord> rows = reportMap.getRows();
				if (rows != null && !rows.isEmpty() && !(reportMap.getColumns() != null && reportMap.getColumns().isEmpty())) {
					reportMaps2.add(reportMap);
				}
			}
			_reportMapsIt = reportMaps2.iterator();
		} else {
			_reportMapsIt = _reportMaps.iterator();
		}
	}


	public boolean hasNext() {
		// Order matters: pending rows, then pending columns, then further maps; any of these means
		// next() can still produce a tuple.
		if (_rowIt != null && _rowIt.hasNext()) {
			return true;
		} else if (_columnsIt != null && _columnsIt.hasNext()) {
			return true;
		} else if (_reportMapsIt.hasNext()) {
			return true;
		}
		return false;
	}

	private void nextReportMap() {
		_reportMap = _reportMapsIt.next();
	}

	private void nextReportMapColumn() {
		// When the current map's columns are used up, the next map is fetched first so its columns
		// and rows can be reset together; all map advancement happens here.
		if (_columnsIt == null || !_columnsIt.hasNext()) {
			nextReportMap();
			_columnsIt = _reportMap.getColumns().iterator();
		}
		_column = _columnsIt.next();
	}

	/**
	 * Rows vary fastest: each column of a map is paired with every row, so a map with 2 columns
	 * and 3 rows yields 6 tuples in column-major order.
	 */
	private void nextReportMapRow() {
		if (_rowIt == null || !_rowIt.hasNext()) {
			nextReportMapColumn();
			// Rows restart for every column, so a map with columns but no rows would fail on
			// next(); init drops such maps for that reason.
			_rowIt = _reportMap.getRows().iterator();
		}
		_row = _rowIt.next();
	}

	public Tuple[] next() {
		Tuple[] next = null;
		// Returns null rather than throwing NoSuchElementException once exhausted, so callers may
		// loop on a null check.
		if (hasNext()) {
			nextReportMapRow();
			
			//Source
			String[] sourceTuple = new String[3 + _reportMap.getFilters().size()];
			sourceTuple[0] = _reportMap.getSheetName();
			sourceTuple[1] = _column.getAxisDataKey();
			sourceTuple[2] = _row.getAxisDataKey();
			
			for (int i=0; i<_reportMap.getFilters().size(); i++) {
				sourceTuple[3+i] = _reportMap.getFilters().get(i);
			}
			Tuple source = new Tuple(sourceTuple);
			
			//Target
			Tuple target = new Tuple(_reportMap.getTargetSheetName(), _column.getTargetKey(), _row.getTargetKey());
			
			//Combine
			next = new Tuple[] {source, target};			
		}
		return next;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Accessor to the ReportMap object that is currently being iterated over.
	 * 
	 * @return {@link ReportMap} getting iterated over.
	 */
	public ReportMap getReportMap() {
		return _reportMap;
	}

	/**
	 * Returns all the {@link ReportMapCellValue} objects from all the sheets in the report map
	 */
	public List<ReportMapCellValue> getAllCellValues() {
		List<ReportMapCellValue> cellValues = new ArrayList<ReportMapCellValue>();
		
		for (ReportMap reportMap : _reportMaps) {
			cellValues.addAll(reportMap.getCells());
		}
		
		return cellValues;
	}
	
	/**
	 * Converts the source sheet/column/row tuples to the target sheet/column/row tuples and returns that as a tuple of
	 * size 3.
	 * 
	 * @param sheetName
	 * @param columnId
	 * @param rowId
	 * @param sourceTuple
	 * 
	 * @return A Tuple with target sheetName, column and row values.
	 */
	public Tuple convertSourceToTarget(String sheetName, String columnId, String rowId, Tuple sourceTuple) {
		for (ReportMap reportMap : _reportMaps) {
			// The stored sheet name is upper-cased but the argument is not, so callers must pass
			// the sheet name already in upper case. Filter count must equal the source tuple's
			// entries past index 3.
			if (reportMap.getSheetName().toUpperCase().equals(sheetName) && reportMap.getFilters().size() == (sourceTuple.getNumTuples() - 3)) {
				boolean allFiltersMatch = true;
				
				//Check if every filter on the reportMap matches the sourceTuples filters
				for (String reportMapFilter : reportMap.getFilters()) {
					boolean atleastOneMatched = false;
					for (int i=3; i<sourceTuple.getNumTuples(); i++) {
						String sourceFilter = sourceTuple.getTuple(i);
						if (sourceFilter.equalsIgnoreCase(reportMapFilter)) {
							atleastOneMatched = true;
							break;
						}
					}
					if (!atleastOneMatched) {
						allFiltersMatch = false;
						break;
					}
				}
				
				if (allFiltersMatch) {
					String column = reportMap.convertToTargetColumn(columnId);
					if (column != null) {
						String row = reportMap.convertToTargetRow(rowId);
						if (row != null) {
							return new Tuple(reportMap.getTargetSheetName(), column, row);
						}
					}
					// If column and row ids do not resolve as given, they are tried swapped, so a
					// source with transposed axes still maps.
					column = reportMap.convertToTargetColumn(rowId);
					if (column != null) {
						String row = reportMap.convertToTargetRow(columnId);
						if (row != null) {
							return new Tuple(reportMap.getTargetSheetName(), column, row);
						}
					}
				}
			}
		}
		return null;
	}
}
