package com.ralnoro.stress.rest.services;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.CellValueDetail;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetRowColumn;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.jdbc.mapper.IVariableShockInfo;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;

@Service
public class SheetService extends BaseService implements ISheetService, ISheetDataService {

	private JdbcTemplate jdbcTemplate;

	/**
	 * Reads the loaded variable shock settings of the project for the given line item keys and adds them,
	 * as one labelled text per row, to the matching items.
	 *
	 * @param projectId
	 * @param varShockItems items to update, keyed by line item key
	 */
	private void updateVariableShockInfo(final int projectId, Map<String, List<IVariableShockInfo>> varShockItems) {
		// Nothing is queried for a null or empty map, so the generated IN list is never empty.
		if (varShockItems != null && !varShockItems.isEmpty()) {
			StringBuilder sqlBuf = new StringBuilder();
			sqlBuf.append("select distinct vs.li_key, vs.source_nm, vs.change_type_cd, vs.shock_val, vs.cap_val, vs.floor_val, vs.fade_in_horizon_no, vs.fade_out_horizon_no ");
			sqlBuf.append("from variable_shock vs ");
			sqlBuf.append("join scenario_definition scen on vs.scenario_definition_sk = scen.scenario_definition_sk and scen.project_definition_sk = ");
			sqlBuf.append(projectId).append(" ");
			sqlBuf.append("where vs.data_loaded_flg=1 AND ")
					.append(Utils.toLists("vs.li_key", varShockItems.keySet(), Utils.VM.Quote));

			// Labels are resolved once per call, not once per row.
			final String SOURCE_NAME_LABEL = I18NResolver.getText("services.server.variable.shock.label.source.name.txt");
			final String CHANGE_TYPE_LABEL = I18NResolver.getText("services.server.variable.shock.label.change.type.txt");
			final String SHOCK_VALUE_LABEL = I18NResolver.getText("services.server.variable.shock.label.shock.value.txt");
			final String CAP_VALUE_LABEL = I18NResolver.getText("services.server.variable.shock.label.cap.value.txt");
			final String FLOOR_VALUE_LABEL = I18NResolver.getText("services.server.variable.shock.label.floor.value.txt");
			final String FADE_IN_LABEL = I18NResolver.getText("services.server.variable.shock.label.fade.in.txt");
			final String FADE_OUT_LABEL = I18NResolver.getText("services.server.variable.shock.label.fade.out.txt");
			jdbcTemplate.query(sqlBuf.toString(), new RowCallbackHandler() {

				StringBuilder info;

				public void processRow(ResultSet rs) throws SQLException {
					// A fresh buffer per row. A row whose columns are all null or blank still adds
					// an empty string to its items.
					info = new StringBuilder();
					append(rs, Types.VARCHAR, "source_nm", SOURCE_NAME_LABEL);
					append(rs, Types.VARCHAR, "change_type_cd", CHANGE_TYPE_LABEL);
					append(rs, Types.DOUBLE, "shock_val", SHOCK_VALUE_LABEL);
					append(rs, Types.DOUBLE, "cap_val", CAP_VALUE_LABEL);
					append(rs, Types.DOUBLE, "floor_val", FLOOR_VALUE_LABEL);
					append(rs, Types.INTEGER, "fade_in_horizon_no", FADE_IN_LABEL);
					append(rs, Types.INTEGER, "fade_out_horizon_no", FADE_OUT_LABEL);

					if (info != null) {
						// li_key comes from the map's own key set, so the lookup finds a list.
						for (IVariableShockInfo item : varShockItems.get(rs.getString("li_key"))) {
							item.addVariableShockInfo(info.toString());
						}
					}
				}

				private void append(ResultSet rs, int type, String colName, String label) throws SQLException {
					String value = null;
					switch (type) {
						case Types.DOUBLE:
							value = Double.toString(rs.getDouble(colName));
							break;
						case Types.INTEGER:
							value = Integer.toString(rs.getInt(colName));
							break;
						case Types.VARCHAR:
							value = rs.getString(colName);
							break;
					}
					// wasNull must follow the get for the same column. getDouble and getInt return
					// 0 for SQL NULL, and only this check keeps such a column out of the text.
					if (value != null && !rs.wasNull()) {    // skip the database null value
						value = value.trim();
						if (!value.isEmpty()) {    // skip the empty string after trim all the white spaces
							if (info.length() > 0) {
								info.append(" ");
							}
							// Pairs are separated by one space, for example "<source label>=ABC
							// <shock label>=0.5".
							info.append(label + "=" + value);
						}
					}
				}
			});
		}
	}

	/**
	 * For balance aggregation type the value has be to shown as refer to the cell for corresponding previous period.
	 * <p/>
	 * This method help to graph those formulas and populate to Project Sheet Data.
	 */
	private void processAggregationTypes(SheetData sheetData) {
		DataKeyBuilder dkb = new DataKeyBuilder();
		ProjectSheetData projSheetData = sheetData.getProjectSheetData();
		String periodIdOnFilter = null;
		boolean balanceOnFilter = false;
		// step 1. Push the filter dimension information to the dkb, so that the dkb does not need to process it repeatedly
		// step 2. Track a flag to remember if there are balance aggregation type appears in the filter dimension.
		for (SheetFilter filter : projSheetData.getFilters(sheetData.getSheetKey())) {
			if (filter.getDimensionType() == Dimension.DimensionType.TIME) {
				periodIdOnFilter = filter.getPeriodId();
				dkb.push(filter.getPeriodId(), filter.getDimensionType());
			} else {
				dkb.push(filter.getLiKey(), filter.getDimensionType());
				if (filter.getAggregationType() == HierarchyLineItem.AggregationType.Balance) {
					balanceOnFilter = true;
				}
			}
		}
		// Depth of the builder holding only the filter dimensions. Popping back to it removes the
		// row and column parts of the previous cell while keeping the filters.
		int popLevel = dkb.getLevel();
		Map<String, TimePeriod> orderedTimePeriods = null;
		SheetNodeIterator rowIt = new SheetNodeIterator(sheetData.getRowHierarchy());
		while (rowIt.hasNextLeaf()) {
			// step 3. In each row of the sheet, scan each column, find the one with balance aggregation type, or
			//        one row with balance aggregation type, or filter with balance aggregation type.
			SheetHeaderNode rowNode = rowIt.next();
			SheetNodeIterator colIt = new SheetNodeIterator(sheetData.getColumnHierarchy());
			while (colIt.hasNextLeaf()) {
				SheetHeaderNode colNode = colIt.next();
				if (balanceOnFilter || rowNode.hasAggregationType(HierarchyLineItem.AggregationType.Balance) ||
						colNode.hasAggregationType(HierarchyLineItem.AggregationType.Balance)) {
					// step 4. find the right time period information, time period can be defined on row hierarchy,
					//         column hierarchy, or the time could be from a filter.
					String periodId = periodIdOnFilter;
					// A period from a filter applies to every cell. Otherwise the nearest time
					// ancestor of the column is used before that of the row.
					if (periodId == null) {
						SheetHeaderNode node = colNode;
						while (node != null) {
							if (node.getDimensionType() == Dimension.DimensionType.TIME) {
								periodId = node.getPeriodId();
								break;
							}
							node = node.getParent();
						}
						if (periodId == null) {
							node = rowNode;
							while (node != null) {
								if (node.getDimensionType() == Dimension.DimensionType.TIME) {
									periodId = node.getPeriodId();
									break;
								}
								node = node.getParent();
							}
						}
					}

					// step 5. If time is present, format a data key to query previous data cell for the value of cell (row, col)
					//        after that, clear out hierarchy codes, push rowNode and colNode to dkb so that we have a complete dkb.
					//        later on, same complete dkb can be reuse to generate target Data key.
					dkb.pop(popLevel);
					rowNode.push(dkb);
					colNode.push(dkb);
					String dataKey = dkb.generate(DataKeyBuilder.ALL_HIER_CODES);
					String value = null;
					if (!colNode.isSubtotal() && !rowNode.isSubtotal()) {
						// When colNode and rowNode are not total line items, the data key represents data cell value,
						// the previous time data cell should be graphed into dataKey.
						if (orderedTimePeriods == null) {
							// Looked up once, from the first period met, and then reused for every
							// later cell of the sheet.
							orderedTimePeriods = ConfigService.configService.getOrderedTimePeriodsAtSameLevel(periodId);
						}
						TimePeriod tp = orderedTimePeriods.get(periodId);
						if (tp.getPrevTimePeriod() != null) {
							String prevPeriodId = tp.getPrevTimePeriod().getId();
							// Swaps in the previous period only to build its key, then swaps back
							// so the builder still describes the current cell for the later keys.
							dkb.replace(periodId, prevPeriodId);
							String prevTimeDataKey = dkb.generate(DataKeyBuilder.ALL_HIER_CODES);
							dkb.replace(prevPeriodId, periodId);
							SheetRowColumn src = projSheetData.getSheetRowColumnForDataKey(prevTimeDataKey);
							if (src != null) {
								value = "=" + buildSheetRef(src);
							} else {
								value = "=" + prevTimeDataKey;
								projSheetData.putExternalDataKeyReference(dataKey, prevTimeDataKey);
								// Slot 2 holds keys of scenario-specific data and slot 0 the
								// others. Slot 1 collects the period ids those keys need.
								Set<String> dataKeySet = sheetData.getDataPointKeys().get(dkb.getScenarioKey() != null ? 2 : 0);
								dataKeySet.add(dkb.generate(DataKeyBuilder.ALL_BUT_TIME_HIER_CODES));
								dataKeySet = sheetData.getDataPointKeys().get(1);
								dataKeySet.add(prevPeriodId);
							}
						}
					} else {
						// colNode or rowNode is one of the subtotal cell.
						// Balance aggregation type should be inherited from the sub total line item, push the selected
						// subtotal node at back to generate a new data key link to the last element of the balance aggregation
						// sub total nodes.
						List<SheetHeaderNode> timeChildrenNodes = null;
						// Rebuilds the key from the filters plus the non-time side of the cell.
						// The time part then comes from the last sibling below.
						dkb.pop(popLevel);
						if (colNode.isSubtotal() && colNode.getDimensionType() == Dimension.DimensionType.TIME) {
							timeChildrenNodes = colNode.getParent().getChildren();
							rowNode.push(dkb);
						} else if (rowNode.isSubtotal() && rowNode.getDimensionType() == Dimension.DimensionType.TIME) {
							timeChildrenNodes = rowNode.getParent().getChildren();
							colNode.push(dkb);
						}
						if (timeChildrenNodes != null) {
							// A balance subtotal over time takes the value of the last period
							// among its siblings, so the formula points at that cell.
							SheetHeaderNode lastTimeNode = timeChildrenNodes.get(timeChildrenNodes.size() - 1);
							lastTimeNode.push(dkb);
							String targetDataKey = dkb.generate(DataKeyBuilder.ALL_HIER_CODES);
							SheetRowColumn src = projSheetData.getSheetRowColumnForDataKey(targetDataKey);
							value = "=" + buildSheetRef(src);
						}
					}
					if (value != null) {
						CellValueDetail formula = new CellValueDetail();
						formula.setDataPointScope(DataPointValue.DataPointScope.project);
						formula.setSystemGenerated(CellValueDetail.SystemGenerated.Aggregated);
						formula.setFormula(value);
						CellValue cellValue = new CellValue();
						cellValue.setDataKey(dataKey);
						cellValue.setValue(formula);
						projSheetData.putCellValue(cellValue);
					}
				}
			}
		}
	}

	public static class SheetNodeIterator implements Iterator<SheetHeaderNode> {

		Stack<Integer> nodesIdx = new Stack<Integer>();
		Stack<List<SheetHeaderNode>> nodesStack = new Stack<List<SheetHeaderNode>>();

		SheetHeaderNode nextNode;

		public SheetNodeIterator(List<SheetHeaderNode> nodes) {
			nodesIdx.push(0);
			nodesStack.push(nodes);
		}

		@Override
		public boolean hasNext() {
			// Advances the walk. next() only returns the node cached here, so it must be preceded
			// by hasNext, hasNextLeaf or hasNextDimLeaf.
			return (nextNode = getNextNode()) != null;
		}

		/**
		 * Advances the walk, skipping non-leaf nodes, and caches the result for next(). Each call
		 * moves the iterator, so calling it twice skips a leaf.
		 */
		public boolean hasNextLeaf() {
			SheetHeaderNode nextNode;
			while ((nextNode = getNextNode()) != null && !nextNode.isLeaf()) {
				;
			}
			this.nextNode = nextNode;
			return nextNode != null;
		}

		public boolean hasNextDimLeaf() {
			SheetHeaderNode nextNode;
			while ((nextNode = getNextNode()) != null && !nextNode.isDimLeaf()) {
				;
			}
			this.nextNode = nextNode;
			return nextNode != null;
		}

		/**
		 * Pre-order walk: a parent is returned before its children. When the node has children,
		 * this level's index is not advanced; that happens when the walk climbs back up.
		 */
		private SheetHeaderNode getNextNode() {
			int idx = nodesIdx.peek().intValue();
			List<SheetHeaderNode> nodes = nodesStack.peek();
			SheetHeaderNode node = null;
			if (idx < nodes.size()) {
				node = nodes.get(idx);
				if (!node.getChildren().isEmpty()) {
					nodesIdx.push(0);
					nodesStack.push(node.getChildren());
				} else {
					idx++;
					// At the root level (stack size 1) the index is only advanced, never popped,
					// so once the roots are exhausted every later call returns null.
					if (idx < nodes.size() || nodesIdx.size() == 1) {
						nodesIdx.pop();
						nodesIdx.push(idx);
					} else {
						// climb back up past every exhausted level
						do {
							nodesIdx.pop();
							idx = nodesIdx.pop().intValue() + 1;
							nodesIdx.push(idx);
							nodesStack.pop();
							nodes = nodesStack.peek();
						} while (nodesIdx.size() > 1 && idx >= nodes.size());
					}
				}
			}
			return node;
		}

		@Override
		public SheetHeaderNode next() {
			// Returns the node cached by the last has* call, without advancing. It returns null
			// once the walk is exhausted.
			return nextNode;
		}

		@Override
		public void remove() {
		}
	}

}
