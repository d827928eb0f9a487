/*
 * Builds the change history of sheet cells from result-set rows of data point edits, each joined
 * with any history items supplied to the constructor. Each row is turned into one history item per
 * cell it maps to, and items are grouped by row and column key. A second pass walks each cell's
 * items in insertion order to fill in carried and previous values and to find the earliest
 * project-scope edit. A third pass flags global edits made after that project edit. The output
 * lists cells from most recently edited to least, and items within each timestamp group are in
 * their own sort order.
 */
package com.ralnoro.stress.jdbc.extractor;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointScope;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;
import com.ralnoro.stress.config.bean.RowColumn;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.reps.SheetHistoryItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.ResultSetExtractor;

public class SheetHistoryItemExtractor implements ResultSetExtractor<List<SheetHistoryItem>> {

	/**
	 * Maps each period-prefixed data point key to the [rowIndex, columnIndex] pairs that index
	 * into rowDataKeys and columnDataKeys.
	 */
	private Map<String,Set<int[]>> srcKeysToIndices;
	private String[] rowDataKeys;
	private String[] columnDataKeys;
	/**
	 * Items per cell in insertion order: the seeded items come first, then result-set rows in
	 * query order; each cell is emptied once the second pass has handled it.
	 */
	private ListMultimap<RowColumn,SheetHistoryItem> rcToSheetHistoryItem = ArrayListMultimap.create();
	private ListMultimap<RowColumn,SheetHistoryItem> rcToSheetHistoryItem2 = ArrayListMultimap.create();
	/**
	 * Cells grouped by the timestamp of their latest edit, so cells that share that timestamp
	 * share one key.
	 */
	private ListMultimap<Date,RowColumn> dateToRc = ArrayListMultimap.create();
	/**
	 * Each cell appears once, in first-seen order; this order decides the order in which the
	 * second pass walks the cells.
	 */
	private List<RowColumn> rcInOrderList = new ArrayList<RowColumn>();
	private List<SheetHistoryItem> sheetHistoryItems = new ArrayList<SheetHistoryItem>();
	private Map<String,SheetHeaderNode> rowDataKeyMap;
	private Map<RowColumn, Date> rcToEarliestProjectEdit = new HashMap<RowColumn, Date>();
	
	public SheetHistoryItemExtractor(Map<String,Set<int[]>> srcKeysToIndices, String[] rowDataKeys, String[] columnDataKeys, Map<String,SheetHeaderNode> rowDataKeyMap, List<SheetHistoryItem> historyItems) {
		this.srcKeysToIndices = srcKeysToIndices;
		this.rowDataKeys = rowDataKeys;
		this.columnDataKeys = columnDataKeys;
		// Seeding puts the supplied items ahead of the rows read later, so they take part in
		// carrying values forward.
		for(SheetHistoryItem shi : historyItems) {
			RowColumn rc = new RowColumn(shi.getRowId(), shi.getColumnId());
			rcInOrderList.add(rc);
			rcToSheetHistoryItem.put(rc, shi);
		}
		this.rowDataKeyMap = rowDataKeyMap;
	}

	@Override
	public List<SheetHistoryItem> extractData(ResultSet rs) throws SQLException {
		while (rs.next()) {
			String dpk = rs.getString("data_point_key");
			String periodId = rs.getString("period_id");
			// For example, period "P1" and key "K" give "P1@K", which matches the keys of
			// srcKeysToIndices.
			if(periodId != null && !periodId.isEmpty()) {
				dpk = periodId + "@" + dpk;
			}
			Set<int[]> indexesForThisDataPointSet = srcKeysToIndices.get(dpk);
			String dpv = rs.getString("data_point_val");
			DataPointType type = DataPointValue.DataPointType.valueOfCode(rs.getString("data_point_value_cd"));
			String comment = null;
			String value = null;
			
			// Numeric and formula rows fill the value, and every other type is kept as a comment.
			if (type == DataPointType.numeric) {
				value = dpv;
			}
			else if (type == DataPointType.formula) {
				value = dpv;
			}
			else {
				comment = dpv;
			}
			
			String userId = rs.getString("created_user_id");
			Date timestamp = rs.getTimestamp("created_dttm");
			Integer iterationNum = null;
			// getInt returns 0 for SQL NULL, so zero is treated as absent; the iteration number is
			// read only when an iteration key exists.
			Integer iterationSk = rs.getInt("iteration_sk");
			if(iterationSk == 0) {
				iterationSk = null;
			}
			else {
				iterationNum = rs.getInt("iteration_no");
				if(iterationNum ==0) {
					iterationNum=null;
				}
			}
			Integer propertyId = rs.getInt("property_def_sk");
			if(propertyId == 0) {
				propertyId = null;
			}
			DataPointScope scope = DataPointValue.DataPointScope.valueOfCode(rs.getString("scope_cd"));
			DataPointSource source = DataPointValue.DataPointSource.valueOfCode(rs.getString("source_cd"));
			// One item is made per index pair, so a data point mapped to two cells yields two
			// separate items.
			for (int[] indexesForThisDataPoint : indexesForThisDataPointSet) {
				int rowIndexForDataKey = indexesForThisDataPoint[0];
				int colIndexForDataKey = indexesForThisDataPoint[1];
				String rowDataKey = rowDataKeys[rowIndexForDataKey];
				String columnDataKey = columnDataKeys[colIndexForDataKey];
				SheetHeaderNode rowHeader = rowDataKeyMap.get(rowDataKey);

				SheetHistoryItem item = new SheetHistoryItem(
									    dpk,
										rowDataKey,
										columnDataKey,
										rowIndexForDataKey,
										colIndexForDataKey,
										userId,
										timestamp,
										value,
										comment,
                                        rowHeader.getFormatType(),
								        rowHeader.getFormatPrecision(),
								        rowHeader.getFormatScale(),
								        scope,
								        type,
								        source,
										iterationNum,
										propertyId);
				
				RowColumn dataPointCrossing = new RowColumn(rowDataKey, columnDataKey);
				// contains scans the list, which keeps each cell only once while preserving
				// first-seen order.
				if ( !rcInOrderList.contains(dataPointCrossing) ) {
					rcInOrderList.add(dataPointCrossing);
				}
				rcToSheetHistoryItem.put(dataPointCrossing, item);
			}
		}

		for (RowColumn rc : rcInOrderList) {
			String prevVal = null;
			for (SheetHistoryItem shi : rcToSheetHistoryItem.get(rc)) {
				String cv = shi.getCellValue();
				String comment = shi.getComment();

				// For example, with the sequence value "5", comment, value "7": the comment gets
				// cell value "5", "7" gets previous value "5", and the first "5" has no previous
				// value.
				if (comment != null) {
					// a comment carries the value of the previous non-comment entry
					shi.setCellValue(prevVal);
				}

				if (comment == null && prevVal != null) {
					// value edits record the previous non-comment value
					shi.setPreviousCellValue(prevVal);
				}

                // Only the earliest project-scope timestamp is kept per cell.
                if (shi.getScope() == DataPointScope.project) {
                    if (rcToEarliestProjectEdit.get(rc) == null ||
                    		shi.getTimestamp().getTime() < rcToEarliestProjectEdit.get(rc).getTime() ) {
        				rcToEarliestProjectEdit.put(rc, shi.getTimestamp());
                    }
                }
				
				rcToSheetHistoryItem2.put(rc, shi);
				if ( comment == null ) {
					prevVal = cv; // The previous cell value should always come from a non-comment data point
				}
			}
			rcToSheetHistoryItem.removeAll(rc);
		}
		
		for (RowColumn rc : rcToSheetHistoryItem2.keySet()) {
			Date mostRecentDate = null;
			
			// this is required to find out whether we should set the globalChangeMadeAfterProjectChange
			// field to true or false. to do this we have to store the timestamp of the edit where the 
			// corresponding data point was changed in the project scope. If there isn't a project edit 
			// then we should set all of the edits to false anyway.
			Date firstProjectEdit = rcToEarliestProjectEdit.get(rc) == null ?
					new Date() /*this will make sure no tmstp will be > this*/
							:
					rcToEarliestProjectEdit.get(rc);
					
			// When a cell has no project edit, the current time is used, so no global edit is
			// later than it and every global flag is false.
			for (SheetHistoryItem shi : rcToSheetHistoryItem2.get(rc)) {
				Date shiTimestamp = shi.getTimestamp();
				if (mostRecentDate == null || shiTimestamp.getTime() > mostRecentDate.getTime()) {
					mostRecentDate = shiTimestamp; // get the most recent date for this crossing
				}
				if( shi.getScope() == DataPointScope.global ) {
					// The comparison is strict, so a global edit with the same millisecond as the
					// first project edit is flagged false.
					if(shiTimestamp.getTime() > firstProjectEdit.getTime()) {
						shi.setGlobalChangeMadeAfterProjectChange(true);
					} else {
						shi.setGlobalChangeMadeAfterProjectChange(false); // this wasn't set but we do it for clarity
					}
				}
			}
			dateToRc.put(mostRecentDate, rc);
		}
		
		// keys() repeats a date once for each cell that has it; after the first removeAll, the
		// repeats return empty lists, so no item is added twice.
		List<java.util.Date> dateList = new ArrayList<java.util.Date>(dateToRc.keys());
		// Newest dates come first, so the most recently edited cells lead the output.
		Collections.sort(dateList, Collections.reverseOrder());
		
		for (java.util.Date date : dateList) {
			List<RowColumn> dateCrossingsInOrder = new ArrayList<RowColumn>(dateToRc.removeAll(date));
			List<SheetHistoryItem> shis = new ArrayList<SheetHistoryItem>();
			for (RowColumn crossing : dateCrossingsInOrder) {
				List<SheetHistoryItem> shiList = rcToSheetHistoryItem2.removeAll(crossing);
				shis.addAll(shiList);
			}
			// Within one date group, items follow SheetHistoryItem's own ordering.
			Collections.sort(shis);
			sheetHistoryItems.addAll(shis);
		}
		
		// The list is a field, so calling again appends to it; getSheetHistoryItems returns the
		// same list.
		return sheetHistoryItems;
	}
	
	public List<SheetHistoryItem> getSheetHistoryItems() {
		return sheetHistoryItems;
	}
}
