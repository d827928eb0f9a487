/*
 * Answers report tuple lookups against stress sheet data. The first three parts of a tuple name a
 * sheet and two axis data keys. Any further parts name dimension members that replace default
 * filters, which selects a different SheetDataCache; that cache is stored under a hash of its
 * filter li keys and reused. Member names are resolved through lookup tables filled from the
 * database on the first longer tuple. get finds the cell where the row and column header nodes
 * cross, records the li keys it used, and returns a number, a formula value, NaN or an
 * invalid-reference text.
 */
package com.ralnoro.risk.output.data;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.jdbc.mapper.DimensionMemberMapper;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.services.AccessControlService;
import com.ralnoro.stress.rest.services.HierarchyService;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

public class StressData extends BaseData {
	private String entityName;
	private SheetDataCache defaultSheetDataCache;
	/**
	 * Set by every getSheetDataCache call and read by getRange, so ranges follow the filter set of
	 * the most recent tuple lookup.
	 */
	private SheetDataCache lastAccessedSheetDataCache;
	/**
	 * Groups caches by the hash of their filter li keys. One group can hold several caches whose
	 * hashes collide.
	 */
	private Map<Integer, List<SheetDataCache>> filteredDataMap = new HashMap<Integer, List<SheetDataCache>>();
	/**
	 * Maps a lower-cased li key to its hierarchy key. The two maps below map lower-cased period
	 * ids and scenario names to li keys.
	 */
	private Map<String, Integer> likeyToHierKey = new HashMap<String, Integer>();
	private Map<String, String> periodIdToLiKey = new HashMap<String, String>();
	private Map<String, String> scenarioNmToLiKey = new HashMap<String, String>();

	public void initialize(ReportConfig config) {
		// The base initialization runs first. The config's data cache then becomes the default for
		// three-part tuples and is registered in filteredDataMap.
		super.initialize(config);

		defaultSheetDataCache = config.getDataCache();
		add(config.getDataCache());
	}

	private void add(SheetDataCache sheetDataCache) {
		int hashCode = hashCode(sheetDataCache.getFilters());
		List<SheetDataCache> sheetDataCaches = filteredDataMap.get(hashCode);
		if (sheetDataCaches == null) {
			sheetDataCaches = new ArrayList<SheetDataCache>();
			filteredDataMap.put(hashCode, sheetDataCaches);
		}

		sheetDataCaches.add(sheetDataCache);
	}

	/**
	 * An order-sensitive hash over li keys only. For example, keys a then b give
	 * 31*(31*1+h(a))+h(b), and an empty list gives 1.
	 */
	private int hashCode(List<SheetFilter> filters) {
		final int prime = 31;
		int result = 1;
		for (SheetFilter filter : filters) {
			result = prime * result + (filter.getLiKey().hashCode());
		}

		return result;
	}

	/**
	 * Compares the lists by li key alone, checking that each li key of the first list appears
	 * somewhere in the second.
	 */
	private boolean equals(List<SheetFilter> filters1, List<SheetFilter> filters2) {
		boolean equals = true;

		if (filters1.size() == filters2.size()) {
			for (SheetFilter filter1 : filters1) {
				boolean foundAndEquals = false;

				for (SheetFilter filter2 : filters2) {
					if (filter1.getLiKey().equals(filter2.getLiKey())) {
						foundAndEquals = true;
						break;
					}
				}

				if (!foundAndEquals) {
					equals = false;
					break;
				}
			}
		}

		return equals;
	}

	/*
	 * Tuple parts after the first three name dimension members that replace
	 * the default filters; caches are reused per resulting filter set.
	 */
	public SheetDataCache getSheetDataCache(Tuple tuple) {
		SheetDataCache sheetDataCache = null;
		if (tuple.getNumTuples() == 3) {
			sheetDataCache = defaultSheetDataCache;
		} else {
			// The lookup tables are filled while likeyToHierKey is still empty. The period and
			// scenario tables are filled in the same pass.
			if (likeyToHierKey.isEmpty()) {
				Collection<String> userWorkGroups = AccessControlService.accessControlService.getUserWorkgroups();
				// A member passes when it has no READ workgroup entry or one naming a workgroup of
				// the user. With no user workgroups, only unrestricted members pass.
				String securityJoin = " left join workgroup_membership wm on wm.object_type_cd = '"
						+ ObjectType.DimensionMember.getCode() + "'"
						+ " and wm.object_sk = dm.dimension_member_sk"
						+ " and wm.permission_cd = '" + AccessPermission.READ + "'";
				String securityWhere = " and (workgroup_nm is null"
						+ (userWorkGroups.isEmpty() ? "" : (" or " + Utils.toLists("workgroup_nm", userWorkGroups, Utils.VM.Quote))) + ")";

				AtomikosNonXADataSourceBean ssrDataSource = (AtomikosNonXADataSourceBean) BeanGetter.getBean("stressDataSource");
				JdbcTemplate jdbcTemplate = new JdbcTemplate(ssrDataSource);

				// Load up dimension members
				if (!defaultSheetDataCache.getFilters().isEmpty()) {
					Project project = defaultSheetDataCache._project;
					List<Integer> hierKeys = new ArrayList<>();
					for (SheetFilter sf : defaultSheetDataCache.getFilters()) {
						hierKeys.add(sf.getHierarchyKey());
					}
					String hierKeysStr = Utils.toLists("hierarchy_definition_sk", hierKeys);
					// The first query maps members without a period id to their hierarchy key, and
					// the second maps period ids to li keys. Both cover only the hierarchies of
					// the default filters and use the project's resolved last lock date as a
					// parameter.
					String sql = DimensionMemberMapper.withDimensionMemberResolvedHK(hierKeys) + " select hli.li_key, hli.hierarchy_definition_sk" + " from hierarchy_line_item hli" + " join dimension_member_resolved dm on dm.li_key = hli.li_key"
							+ securityJoin + " where " + hierKeysStr + securityWhere + " and dm.period_id is null";
					jdbcTemplate.query(sql, new RowCallbackHandler() {
						@Override
						public void processRow(ResultSet rs) throws SQLException {
							String liKey = rs.getString("li_key");
							int hierKey = rs.getInt("hierarchy_definition_sk");

							likeyToHierKey.put(liKey.toLowerCase(), hierKey);
						}
					}, project.getResolvedLastLockDate());

					sql = DimensionMemberMapper.withDimensionMemberResolvedHK(hierKeys) + " select dm.period_id, hli.li_key" + " from hierarchy_line_item hli" + " join dimension_member_resolved dm on dm.li_key = hli.li_key" + securityJoin
							+ " where " + hierKeysStr + securityWhere + " and not dm.period_id is null";
					jdbcTemplate.query(sql, new RowCallbackHandler() {
						@Override
						public void processRow(ResultSet rs) throws SQLException {
							String periodId = rs.getString("period_id");
							String liKey = rs.getString("li_key");

							periodIdToLiKey.put(periodId.toLowerCase(), liKey);
						}
					}, project.getResolvedLastLockDate());
				}

				// Scenario names are loaded only when a scenario filter exists, and only once even
				// if there are several.
				for (SheetFilter filter : defaultSheetDataCache.getFilters()) {
					if (filter.getDimensionType() == Dimension.DimensionType.SCENARIO) {
						String sql = "select scenario_nm, li_key from scenario_definition where project_definition_sk = " + defaultSheetDataCache.getProject().getProjectKey();
						jdbcTemplate.query(sql, new RowCallbackHandler() {
							@Override
							public void processRow(ResultSet rs) throws SQLException {
								String scenarioName = rs.getString("scenario_nm");
								String liKey = rs.getString("li_key");

								scenarioNmToLiKey.put(scenarioName.toLowerCase(), liKey);
							}
						});
						break;
					}
				}
			}

			List<SheetFilter> sheetFilters = new ArrayList<SheetFilter>();
			int foundCount = 0;
			// Each default filter is copied, and its li key is replaced by the first extra tuple
			// part that resolves for its dimension type. A scenario matches by name, a time filter
			// by period id (which is also stored on the filter), and any other filter by li key,
			// but only when that li key belongs to the filter's hierarchy.
			for (SheetFilter filter : defaultSheetDataCache.getFilters()) {
				SheetFilter newFilter = new SheetFilter(filter);

				String liKey = null;
				for (int idx = 3; liKey == null && idx < tuple.getNumTuples(); ++idx) {
					if (newFilter.getDimensionType() == Dimension.DimensionType.SCENARIO) {
						liKey = scenarioNmToLiKey.get(tuple.getTuple(idx).toLowerCase());
					} else if (newFilter.getDimensionType() == Dimension.DimensionType.TIME) {
						liKey = periodIdToLiKey.get(tuple.getTuple(idx).toLowerCase());
						if (liKey != null) {
							newFilter.setPeriodId(tuple.getTuple(idx));
						}
					} else {
						Integer newHierKey = likeyToHierKey.get(tuple.getTuple(idx).toLowerCase());
						if (newHierKey != null && newHierKey == newFilter.getHierarchyKey()) {
							liKey = tuple.getTuple(idx);
							break;
						}
					}
				}

				if (liKey != null) {
					newFilter.setLiKey(liKey);
					++foundCount;
				}
				sheetFilters.add(newFilter);
			}

			// only process if found all dimension members
			if (foundCount != (tuple.getNumTuples() - 3)) {
				return null;
			}

			// An existing cache is found by hash and then by li keys. Otherwise a new one is
			// loaded at once and stored for later tuples.
			int newHashCode = hashCode(sheetFilters);
			List<SheetDataCache> sheetDataCaches = filteredDataMap.get(newHashCode);
			if (sheetDataCaches != null) {
				for (SheetDataCache sdc : sheetDataCaches) {
					if (equals(sdc.getFilters(), sheetFilters)) {
						sheetDataCache = sdc;
						break;
					}
				}
			}

			if (sheetDataCache == null) {
				sheetDataCache = new SheetDataCache(defaultSheetDataCache, sheetFilters);
				sheetDataCache.loadProjectSheetData(true);
				add(sheetDataCache);
			}
		}
		lastAccessedSheetDataCache = sheetDataCache;

		return sheetDataCache;
	}

	@Override
	public TupleValue<?> get(Tuple tuple) {
		// Sheet names match without regard to case, while axis data keys are looked up in upper
		// case.
		String sheetName = tuple.getTuple(0).toLowerCase();
		String axis1DataKey = tuple.getTuple(1);
		String axis2DataKey = tuple.getTuple(2);
		boolean cellFound = false;

		TupleValue<?> tupleValue = null;
		SheetDataCache sheetDataCache = getSheetDataCache(tuple);
		if (sheetDataCache != null) {
			Sheet sheet = sheetDataCache.getSheetMap().get(sheetName.toLowerCase());
			if (sheet != null) {
				SheetData sheetData = sheetDataCache.getSheetData(sheet);
				if (sheetData != null) {
					Map<String, SheetHeaderNode> axisDataKeyMap = sheetData.getAxisDataKeyMap();
					String[][] dataKeys = sheetData.getData();
					SheetHeaderNode axis1Node = axisDataKeyMap.get(axis1DataKey.toUpperCase());
					SheetHeaderNode axis2Node = axisDataKeyMap.get(axis2DataKey.toUpperCase());
					if (axis1Node != null && axis2Node != null) {
						SheetHeaderNode rowNode;
						SheetHeaderNode colNode;

						// Whichever node lies on the Y axis becomes the row, so the two axis keys
						// may be given in either order.
						if (axis1Node.getAxis() == SheetTemplateAxis.Axis.Y) {
							rowNode = axis1Node;
							colNode = axis2Node;
						} else {
							rowNode = axis2Node;
							colNode = axis1Node;
						}

						// An index of -1, or one past the end of the data array, leaves cellFound
						// false.
						if (rowNode.getCellValueIndex() != -1 && rowNode.getCellValueIndex() < dataKeys.length) {
							String[] dataKeysForRow = dataKeys[rowNode.getCellValueIndex()];
							if (colNode.getCellValueIndex() != -1 && colNode.getCellValueIndex() < dataKeysForRow.length) {
								cellFound = true;
								String dataKey = dataKeysForRow[colNode.getCellValueIndex()];

								CellValue cellValue = sheetData.getProjectSheetData().getCellValue(dataKey);

								// A cell that exists but has no value gives NaN rather than the
								// invalid-reference text.
								if (cellValue == null || cellValue.getValue() == null) {
									tupleValue = new TupleValue<>(Double.NaN, tuple);
								} else {
									// keep track of li keys used
									String[] keys = dataKey.split("\\@");
									for (String key : keys) {
										config.addUsedLiKey(key);
									}

									// check if cell has formula
									if (cellValue.getValue().getValue().startsWith("=")) {
										tupleValue = new FormulaTupleValue(cellValue.getValue().getValue(), tuple);
									} else {
										tupleValue = new TupleValue<>(Double.parseDouble(cellValue.getValue().getValue()), tuple);
									}
								}
							}
						}
					}
				}
			}
		}

		// Any miss (an unresolved filter set, unknown sheet, unknown axis key or out-of-range
		// index) gives a localized invalid-reference text, formatted with the tuple in the session
		// locale.
		if (!cellFound) {
			String tupleIds = "";
			for (int i = 0; i < tuple.getNumTuples(); ++i) {
				if (!tupleIds.isEmpty()) {
					tupleIds += ",";
				}
				tupleIds += tuple.getTuple(i);
			}

			tupleValue = new TupleValue<>(I18NResolver.getText("services.report.invalid.reference.fmt.txt", RiskSessionHolder.getSession().getLocale(), tuple.toString()));
		}

		return tupleValue;
	}

	@Override
	public Object get(String keyword) {
		// %EntityName is matched without regard to case, and only when the base class returns
		// null.
		Object value = super.get(keyword);
		if (value == null) {
			if (keyword.equalsIgnoreCase("%EntityName")) {
				value = getEntityName();
			}
		}
		return value;
	}

	/**
	 * Cached after the first lookup. It takes the name of the first line item listed for the first
	 * entity filter, and stays null when there is no entity filter.
	 */
	private String getEntityName() {
		if (entityName == null) {
			for (SheetFilter filter : config.getDataCache().getFilters()) {
				if (filter.getDimensionType() == Dimension.DimensionType.ENTITY) {
					entityName = HierarchyService.hierarchyService.listHierarchyLineItems(filter.getHierarchyKey(), filter.getLiKey()).get(0).getName();
					break;
				}
			}
		}

		return entityName;
	}

	@Override
	public String[] listUniqueTuple3s(String scenarioId) {
		return new String[] {};
	}

	@Override
	public List<String> getRowRange(String sheetName, String fromRowId, String toRowId) {
		return getRange(sheetName, fromRowId, toRowId, SheetTemplateAxis.Axis.Y);
	}

	@Override
	public List<String> getColumnRange(String sheetName, String fromColId, String toColId) {
		return getRange(sheetName, fromColId, toColId, SheetTemplateAxis.Axis.X);
	}

	/**
	 * Walks the header tree depth first, using a stack of child iterators. It collects
	 * non-subtotal nodes that have an li key, starting at the first node whose axis data key
	 * equals fromId and ending with toId, ignoring case. If toId is never reached, the range runs
	 * to the end of the axis; if fromId is never found, the range is empty.
	 */
	private List<String> getRange(String sheetName, String fromId, String toId, SheetTemplateAxis.Axis axis) {
		List<String> range = new ArrayList<String>();

		Sheet sheet = lastAccessedSheetDataCache.getSheetMap().get(sheetName.trim().toLowerCase());
		if (sheet != null) {
			boolean foundStart = false;
			Stack<Iterator<SheetHeaderNode>> stack = new Stack<Iterator<SheetHeaderNode>>();

			SheetData sheetData = lastAccessedSheetDataCache.getSheetData(sheet);
			List<SheetHeaderNode> nodes = axis == SheetTemplateAxis.Axis.X ? sheetData.getColumnHierarchy() : sheetData.getRowHierarchy();
			stack.push(nodes.iterator());
			while (stack.size() > 0) {
				// The top iterator always has a next node here, because exhausted iterators are
				// popped below before the loop repeats.
				SheetHeaderNode node = stack.peek().next();
				if (node.getLiKey() != null) {
					String nodeKey = node.getAxisDataKey();

					if (!foundStart) {
						foundStart = nodeKey.equalsIgnoreCase(fromId);
					}

					if (foundStart && !node.isSubtotal()) {
						range.add(nodeKey);

						if (nodeKey.equalsIgnoreCase(toId)) {
							break;
						}
					}
				}

				// Pushing a node's children before its siblings gives pre-order. After a leaf,
				// finished levels are popped, so the walk ends once every level is exhausted.
				if (!node.getChildren().isEmpty()) {
					stack.push(node.getChildren().iterator());
				} else {
					while (stack.size() > 0 && !stack.peek().hasNext()) {
						stack.pop();
					}
				}
			}
		}

		return range;
	}

}
