package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.CellValueDetail;
import com.ralnoro.stress.config.bean.CellValueDetail.SystemGenerated;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointScope;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;
import com.ralnoro.stress.config.bean.FormulaValue;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyFormula;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.HierarchyLineItem.AggregationType;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetCellValueOverride;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetRowColumn;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.config.bean.SheetTemplateAxis.Axis;
import com.ralnoro.stress.config.bean.SheetTemplateAxis.AxisSubtotalCode;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.engine.ExpressionCalculator;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressUpToDateException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.extractor.SheetHistoryItemExtractor;
import com.ralnoro.stress.jdbc.mapper.CellDataMapper;
import com.ralnoro.stress.jdbc.mapper.HierarchyLineItemMapper;
import com.ralnoro.stress.jdbc.mapper.SheetHeaderNodeMapper;
import com.ralnoro.stress.jdbc.mapper.SheetMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.AccessDenyWriteReason;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.AccessPermissionValue;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.reps.SheetHistory;
import com.ralnoro.stress.rest.reps.SheetHistoryFilter;
import com.ralnoro.stress.rest.reps.SheetHistoryItem;
import com.ralnoro.stress.rest.services.AccessControlService.HierarchyNodePermission;
import com.ralnoro.stress.rest.services.AccessControlService.PermissionResolver;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.MeasureValue;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;

import javax.sql.DataSource;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.lang.mutable.MutableDouble;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SheetService extends BaseService implements ISheetService, ISheetDataService {
	private static final Log log = LogFactory.getLog(SheetService.class);

	private IConfigService configService;

	private IHierarchyService hierarchyService;

	private IDataLoadService dataLoadService;

	private JdbcTemplate jdbcTemplate;

	private IAccessControlService accessControlService;

	private static final int GLOBAL_TIMELESS_KEYS = 0;
	public static final int TIME_ONLY_KEYS = 1;
	public static final int PROJECT_TIMELESS_KEYS = 2;
	private static final int KEY_SETS_SIZE = 3;

	private enum FormulaDirection {
		COLUMN, ROW
	}

	@Autowired
	public SheetService(DataSource dataSource, IConfigService configService, IHierarchyService hierarchyService,
			IDataLoadService dataLoadService, IAccessControlService accessControlService) {
		this.configService = configService;
		this.hierarchyService = hierarchyService;
		this.dataLoadService = dataLoadService;
		this.accessControlService = accessControlService;
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public List<Sheet> listSheets(int projectKey) {
		return this.getSheets("and s.project_definition_sk = " + projectKey, true);
	}

	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public Sheet getSheet(int sheetKey) {
		List<Sheet> sheets = this.getSheets("and s.sheet_definition_sk = " + sheetKey, true);
		if (sheets.size() == 1) {
			return sheets.get(0);
		} else {
			throw new DataRetrievalFailureException(I18NResolver.getText(
					"services.general.object.not.found.fmt.txt", new Object[] { sheetKey, ObjectType.Sheet.toString() }));
		}
	}

	public List<Sheet> getSheets(String whereClause, boolean setActionControls) {
		SheetMapper mapper = new SheetMapper();
		whereClause = accessControlService.getVisibilityWhereClause(whereClause, "st.sheet_template_sk",
				ObjectType.SheetTemplate);
		List<Sheet> sheets = jdbcTemplate.query(mapper.getSql(whereClause), mapper);
		return sheets;
	}

	// List of dimensional leaf keys. There can be a set of keys per hierarchy,
	// and
	// of course there can be a list of hierarchies.
	private static class DimLeafKeySet {
		public List<String> keys;
		public List<HierarchyCategoryCode> codes;
		public boolean historical;

		public DimLeafKeySet(List<String> keys, List<HierarchyCategoryCode> codes, boolean historical) {
			this.keys = keys;
			this.codes = codes;
			this.historical = historical;
		}

		public String toString() {
			return (historical ? "H: " : "F: ") + keys;
		}
	}

	/**
	 * Recurse according to the column hierarchy and row hierarchy to collect the
	 * ids of all the leaf nodes.
	 * 
	 * @param nodes
	 * @param dimLeafKeySets
	 * @param historical
	 * @param ancestors
	 * @param cellValueIndex
	 */
	private void collectDimLeafKeys(List<SheetHeaderNode> nodes, List<DimLeafKeySet> dimLeafKeySets, boolean historical,
			Stack<SheetHeaderNode> ancestors, MutableInt cellValueIndex) {
		if (ancestors == null) {
			ancestors = new Stack<SheetHeaderNode>();
		}
		for (SheetHeaderNode shn : nodes) {
			ancestors.push(shn);
			boolean isReadOnly = shn.isReadOnly(AccessDenyWriteReason.HISTORY);
			// Time nodes take their history state only from their own read-only reason. Other
			// nodes also inherit history from an ancestor, so a non-time node under a past period
			// counts as historical.
			boolean nodeIsHistorical = (shn.getHierarchyCategory() == HierarchyCategoryCode.TIME) ? isReadOnly
					: historical || isReadOnly;
			if (shn.isLeaf()) {
				List<String> keys = new ArrayList<String>();
				List<HierarchyCategoryCode> codes = new ArrayList<HierarchyCategoryCode>();
				// Walk from the leaf up to the root and collect the keys that identify the cell.
				// These are subtotal nodes, the node where the hierarchy changes, and dimension
				// leaves. Scenario leaves are skipped in historical periods, so those cells use
				// the key without a scenario.
				int prevHierKey = ancestors.peek().getHierarchyKey();
				for (int idx = ancestors.size() - 1; idx >= 0; idx--) {
					SheetHeaderNode parent = ancestors.get(idx);

					// Collect the key on subtotals, where the hierarchy
					// switches and on dimension leaves. Don't collect the
					// dimension leaf key for scenarios in a historical time
					// period!
					if (parent.isSubtotal()
							|| parent.getHierarchyKey() != prevHierKey
							|| parent.isDimLeaf()
							&& (!nodeIsHistorical || shn.getHierarchyCategory() != HierarchyCategoryCode.SCENARIO)) {
						String key;
						if (parent.getHierarchyCategory() == HierarchyCategoryCode.TIME) {
							key = parent.getPeriodId();
						} else {
							// Synthetic subtotal nodes have an empty line item key and are
							// identified by their generated subtotal key instead.
							key = (parent.getLiKey().length() > 0) ? parent.getLiKey() : parent.getSubtotalLiKey();
						}
						if (!keys.contains(key)) { // HIERARCHY CROSSING CAN
													// INTRODUCE DUPLICATE KEYS!
							keys.add(key);
							codes.add(parent.getHierarchyCategory());
						}
					}
					prevHierKey = parent.getHierarchyKey();
				}
				// Leaves that contribute no key get no cell value index and no grid position. The
				// count here sets the size of the data array.
				if (!keys.isEmpty()) {
					shn.setCellValueIndex(cellValueIndex.intValue());
					cellValueIndex.increment();
					dimLeafKeySets.add(new DimLeafKeySet(keys, codes, nodeIsHistorical));
				}
			} else {
				collectDimLeafKeys(shn.getChildren(), dimLeafKeySets, nodeIsHistorical, ancestors, cellValueIndex);
			}
			ancestors.pop();
		}
	}

	/**
	 * Building the data point keys looks like a rather complex block of code.
	 * What is happening is this:
	 * 
	 * Start with a row and column header node, and keep accumulating keys which
	 * will be of any level in any hierarchy as long as that node is a leaf.
	 * 
	 * There can be plenty of hierarchies between the axis and the final leaf
	 * node. Each list of keys will be independent of the order of the
	 * hierarchies (and not independent of the leaf nodes).
	 * 
	 * Hold the sets of keys per (row or column) axis in the dimLeafKeysSets
	 * list. Use the fullDataPointKeysToIndices map to handle having to
	 * disambiguate possible hierarchy ordering differences. So for each level
	 * in dimLeafKeySets, iterate and build the full datapoint keys.
	 */
	private void buildDataPointKeys(String sheetName, List<List<DimLeafKeySet>> dimLeafKeySets,
			DataKeyBuilder dataKeyBuilder, int[] keyIndexes, int idx, Map<String, Set<int[]>> fullDataPointKeysToIndices,
			List<Set<String>> dataPointKeys, String[][] data, PermissionResolver permissionResolver,
			ProjectSheetData projSheetData) {
		// Each level of dimLeafKeySets is one axis: rows, then columns, then one single-entry
		// level per filter. The recursion makes the cross product, and keyIndexes[idx] is the
		// position on axis idx.
		for (DimLeafKeySet dimLeafKeySet : dimLeafKeySets.get(idx)) {
			// Remember the builder depth so exactly the keys pushed for this entry are popped,
			// whatever deeper recursion added.
			int initKeyBuilderPopToCount = dataKeyBuilder.getKeys().size();

			// Add this list of keys (for one tree of hierarchy keys) and if
			// this is the last axis (idx + 1 = size) then
			// we can build the final key. Note the key set contains both the
			// leaf node (the hierarchy line item) as well as the parent (an
			// ancestor) if it is a subtotal node.
			for (int i = 0; i < dimLeafKeySet.keys.size(); i++) {
				dataKeyBuilder.push(dimLeafKeySet.keys.get(i), dimLeafKeySet.codes.get(i));
			}
			if (idx + 1 == dimLeafKeySets.size()) {
				// We have a full key - one with node keys from all hierarchies.
				// First add the basic key.
				String fullDataPointKey = dataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
				String fullDataPointKeyNoScenario = dataKeyBuilder.generate(DataKeyBuilder.ALL_BUT_SCENARIO_HIER_CODES);

				// Map to unique indices array (so do not get reused array).
				// Keep track of the indices so we do a fast retrieve of the
				// SheetRowColumn at that index.
				Set<int[]> existingFull = new HashSet<int[]>();
				// The indices are cloned because keyIndexes is mutated as iteration continues.
				// Storing the live array would make every entry point at the final position.
				existingFull.add(keyIndexes.clone());
				fullDataPointKeysToIndices.put(fullDataPointKey, existingFull);

				// If the full data point key is without a scenario, then just
				// let
				// the keys overwrite.
				if (!fullDataPointKey.equals(fullDataPointKeyNoScenario)) {
					// If the full data point key minus scenario was used
					// before, then reuse it. Otherwise initialize it.
					Set<int[]> existingNoScen = fullDataPointKeysToIndices.get(fullDataPointKeyNoScenario);
					if (existingNoScen == null) {
						existingNoScen = new HashSet<int[]>();
					}

					existingNoScen.add(keyIndexes.clone());

					fullDataPointKeysToIndices.put(fullDataPointKeyNoScenario, existingNoScen);
				}

				// Only indices 0 and 1 address the grid, because rows and columns are the first
				// two levels. Filter levels always have one entry, so their index stays 0.
				data[keyIndexes[0]][keyIndexes[1]] = fullDataPointKey;

				// Add this data point key to the sets with scope. Remove the
				// time period id from the key because when fetching we will
				// need to pull all time periods at once.
				dataPointKeys.get(GLOBAL_TIMELESS_KEYS).add(
						dataKeyBuilder.generate(DataKeyBuilder.ALL_BUT_SCENARIO_TIME_HIER_CODES));
				dataPointKeys.get(PROJECT_TIMELESS_KEYS).add(dataKeyBuilder.generate(DataKeyBuilder.ALL_BUT_TIME_HIER_CODES));
				String timeDataKey = dataKeyBuilder.generate(HierarchyCategoryCode.TIME);
				if (timeDataKey != null && !timeDataKey.isEmpty()) {
					dataPointKeys.get(TIME_ONLY_KEYS).add(timeDataKey);
				}

				// Check write security on each data key.
				AccessPermissionValue perm = permissionResolver.getPermissionValue(AccessPermission.WRITE,
						dataKeyBuilder, true);

				// Create and add a cell value for this key. This allows us to
				// obtain all the info needed to know if data can be written to
				// this
				// cell.
				if (perm != null) {
					CellValue cv = new CellValue(fullDataPointKey, null, null);
					// If the permission is granted then we can write.
					cv.setReadOnly((perm == AccessPermissionValue.Denied) ? Boolean.TRUE : Boolean.FALSE);

					projSheetData.putCellValue(cv);
				}
			} else {
				// Recurse to add the next axis (e.g., row) keys.
				buildDataPointKeys(sheetName, dimLeafKeySets, dataKeyBuilder, keyIndexes, idx + 1,
						fullDataPointKeysToIndices, dataPointKeys, data, permissionResolver, projSheetData);
			}

			// Pop off the keys that were just added in this round of iteration.
			dataKeyBuilder.pop(initKeyBuilderPopToCount);

			// After an entry is handled, this axis moves to the next position and every axis to
			// the right restarts at 0. This keeps keyIndexes in step with the nested loops, like
			// an odometer.
			keyIndexes[idx]++;

			// Reset the indices to the right of the current index to 0.
			for (int idx2 = idx + 1; idx2 < keyIndexes.length; idx2++) {
				keyIndexes[idx2] = 0;
			}
		}
	}

	/**
	 * Base code for building the sheet filter (slicer) SQL.
	 */
	private static abstract class SheetFilterBaseMapper {
		public String getSql(String sheetKeys, List<SheetFilter> filters, boolean limit, JdbcTemplate jdbcTemplate,
				IAccessControlService accessControlService) {
			final Map<HierarchyCategoryCode, List<String>> catCodeToLiKeys = new HashMap<HierarchyCategoryCode, List<String>>();
			final Map<HierarchyCategoryCode, Set<Integer>> catCodeToHierKeys = new HashMap<HierarchyCategoryCode, Set<Integer>>();
			String sql = new StringBuilder(512)
					.append("select distinct cd.category_cd, sta.hierarchy_definition_sk, stam.li_key from category_definition cd")
					.append(" join sheet_definition sd on sd.sheet_definition_sk in (").append(sheetKeys).append(")")
					.append(" join sheet_template_axis sta on sd.sheet_template_sk = sta.sheet_template_sk and sta.axis_cd = '")
					.append(SheetTemplateAxis.Axis.Slicer.getCode()).append("'")
					.append(" join sheet_template_axis_member stam on stam.sheet_template_axis_sk = sta.sheet_template_axis_sk")
					.append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
					.append(" where cd.category_definition_sk = hd.category_definition_sk").toString();
			jdbcTemplate.query(sql, new RowCallbackHandler() {
				public void processRow(ResultSet rs) throws SQLException {
					// Entity slicers are grouped with custom ones, matching the custom branch of
					// the union, which covers both categories.
					HierarchyCategoryCode catCode = HierarchyCategoryCode.valueOfCode(rs.getInt("category_cd"));
					if (catCode == HierarchyCategoryCode.ENTITY) {
						catCode = HierarchyCategoryCode.CUSTOM;
					}

					int hierKey = rs.getInt("hierarchy_definition_sk");
					Set<Integer> hierKeys = catCodeToHierKeys.get(catCode);
					if (hierKeys == null) {
						hierKeys = new HashSet<Integer>();
						catCodeToHierKeys.put(catCode, hierKeys);
					}
					hierKeys.add(hierKey);

					String liKey = rs.getString("li_key");
					List<String> liKeys = catCodeToLiKeys.get(catCode);
					if (liKeys == null) {
						liKeys = new ArrayList<String>();
						catCodeToLiKeys.put(catCode, liKeys);
					}
					liKeys.add(liKey);
				}
			});
			// On Oracle the ordered subqueries of the union are wrapped in a select.
			String selectStar = "";
			JdbcUtil jdbcUtil = (JdbcUtil) BeanGetter.getBean("jdbcUtil");
			if (jdbcUtil.isOracle()) {
				selectStar = "select * from ";
			}
			
			// When default filters are chosen, the deepest levels come first so the first row per
			// hierarchy is a leaf.
			String orderBy = ((limit) ? "hli.level_no desc, " : "") + "hli.li_order_no";
			Set<Integer> validFilterHierKeys = new HashSet<Integer>();
			if (filters != null) {
				for (SheetFilter filter : filters) {
					if (filter.getHierarchyKey() != 0 && filter.getLiKey() != null && !filter.getLiKey().trim().isEmpty()) {
						validFilterHierKeys.add(filter.getHierarchyKey());
					}
				}
			}

			// Hierarchies with a valid filter are left out, so only slicers still needing a
			// default are returned.
			String addWhereClause = (!validFilterHierKeys.isEmpty()) ? " and not "
					+ Utils.toLists("sta.hierarchy_definition_sk", validFilterHierKeys, Utils.VM.Parens) : "";
			String axisCd = "sta.axis_cd = '" + SheetTemplateAxis.Axis.Slicer.getCode() + "'";
			String customCd = "hc.category_cd in (" + HierarchyCategoryCode.CUSTOM.getCode() + ","
					+ HierarchyCategoryCode.ENTITY.getCode() + ")";
			String scenarioCd = "hc.category_cd in (" + HierarchyCategoryCode.SCENARIO.getCode() + ")";
			String timeCd = "hc.category_cd in (" + HierarchyCategoryCode.TIME.getCode() + ")";

			// Build SQL elements associated with read security. Only join
			// with hierarchy line items; scenarios are not secured here.
			// Line items are readable when they have no read workgroup or
			// one of the user's workgroups.
			Collection<String> userWorkGroups = accessControlService.getUserWorkgroups();
			String securityJoin = new StringBuilder(512).append(" left join workgroup_membership wm on wm.object_type = '")
					.append(ObjectType.HierarchyLineItem.getCode()).append("'").append(" and wm.permission_cd = '")
					.append(AccessPermission.READ.getCode()).append("'")
					.append(" and wm.object_sk = hli.hierarchy_line_item_sk").toString();
			// A line item is readable when it has no read workgroup row, or the row names one of
			// the user's workgroups. With no user workgroups only the first case applies.
			String securityWhere = " and (workgroup_nm is null"
					+ ((!userWorkGroups.isEmpty()) ? " or " + Utils.toLists("workgroup_nm", userWorkGroups, Utils.VM.Quote) : "") + ")";

			sql = new StringBuilder(4096 + sheetKeys.length())
					.append(selectStar)
					.append(" (select distinct sta.hierarchy_definition_sk, hli.li_key, hli.hierarchy_line_item_sk, hli.li_order_no, hli.contra_flg, hli.aggregation_cd, hli.format_cd, hli.period_id, hli.member_nm, hli.level_no, hli.parent_li_key, hli.hierarchy_formula_txt, hli.formula_cd, hc.category_cd, hli.lei_txt")
					.append(" from sheet_definition sd")
					.append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and ")
					.append(axisCd)
					.append(" join hierarchy_line_item hli on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk and sta.end_level_no >= hli.level_no and sta.start_level_no <= hli.level_no")
					.append(buildMemberFilter(HierarchyCategoryCode.CUSTOM, "hli", catCodeToHierKeys, catCodeToLiKeys))
					.append(securityJoin)
					.append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
					.append(" join category_definition hc on hc.category_definition_sk = hd.category_definition_sk and ")
					.append(customCd)
					.append(" where sd.sheet_definition_sk in (")
					.append(sheetKeys)
					.append(")")
					.append(addWhereClause)
					.append(securityWhere)
					.append(" order by hierarchy_definition_sk, ")
					.append(orderBy)
					.append(")")
					// ----------------------------------------------------------------------------
					.append(" union all ")
					// ----------------------------------------------------------------------------
					.append(selectStar)
					.append(" (select distinct sta.hierarchy_definition_sk, scen.li_key, 0 as hierarchy_line_item_sk, scen.scenario_definition_sk, 0 as contra_flg, 0 as aggregation_cd, '' as format_cd, '' as period_id, scen.scenario_nm, 1 as level_no, '' as parent_li_key, '' as hierarchy_formula_txt, 0 as formula_cd, hc.category_cd, '' as lei_txt")
					.append(" from sheet_definition sd")
					.append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and ")
					.append(axisCd)
					.append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
					.append(" join category_definition hc on hc.category_definition_sk = hd.category_definition_sk and ")
					.append(scenarioCd)
					// Slurp all scenarios, not just the leaf nodes.
					.append(" join scenario_definition scen on scen.project_definition_sk = sd.project_definition_sk")
					.append(buildMemberFilter(HierarchyCategoryCode.SCENARIO, "scen", catCodeToHierKeys, catCodeToLiKeys))
					.append(" where sd.sheet_definition_sk in (").append(sheetKeys).append(")").append(addWhereClause)
					.append(" order by scen.scenario_definition_sk)")
					// ----------------------------------------------------------------------------
					.append(" union all ")
					// ----------------------------------------------------------------------------
					.append(selectStar)
					.append(" (select distinct sta.hierarchy_definition_sk, hli.li_key, hli.hierarchy_line_item_sk, hli.li_order_no, hli.contra_flg, hli.aggregation_cd, hli.format_cd, hli.period_id, hli.member_nm, hli.level_no, hli.parent_li_key, hli.hierarchy_formula_txt, hli.formula_cd, hc.category_cd, hli.lei_txt")
					.append(" from sheet_definition sd")
					.append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and ")
					.append(axisCd)
					.append(" join hierarchy_line_item hli on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk and sta.end_level_no >= hli.level_no and sta.start_level_no <= hli.level_no")
					.append(buildMemberFilter(HierarchyCategoryCode.TIME, "hli", catCodeToHierKeys, catCodeToLiKeys))
					.append(securityJoin)
					.append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
					.append(" join category_definition hc on hc.category_definition_sk = hd.category_definition_sk and ")
					.append(timeCd)
					// Must do the time period overlap!
					.append(" join time_period tp on tp.period_id = hli.period_id and tp.start_dt <= sd.end_dt and tp.end_dt >= sd.start_dt")
					.append(" where sd.sheet_definition_sk in (").append(sheetKeys).append(")").append(addWhereClause)
					.append(securityWhere).append(" order by ").append(orderBy).append(")")
					.toString();
			return sql;
		}
	}

	/**
	 * Generate a member filter for a hierarchy category
	 */
	private static String buildMemberFilter(HierarchyCategoryCode catCode, String liKeyTable,
			Map<HierarchyCategoryCode, Set<Integer>> catCodeToHierKeys, Map<HierarchyCategoryCode, List<String>> catCodeToLiKeys) {
		String sql;
		// A hierarchy with defined slicer members is limited to them. Other hierarchies of the
		// same category pass through unfiltered. With no members for the category, no filter is
		// added.
		if (catCodeToHierKeys.get(catCode) != null) {
			sql = new StringBuilder(256).append(" and ((not ")
					.append(Utils.toLists("sta.hierarchy_definition_sk", catCodeToHierKeys.get(catCode))).append(")")
					.append(" or ")
					.append(Utils.toLists(liKeyTable + ".li_key", catCodeToLiKeys.get(catCode), Utils.VM.Quote))
					.append(")").toString();
		} else {
			sql = "";
		}
		return sql;
	}

	/**
	 * This will map rows into sheet filter objects for slicers that don't have
	 * a filter value specified.
	 */
	private static class SheetMissingFiltersMapper extends SheetFilterBaseMapper implements RowMapper<SheetFilter> {
		private Map<Integer, SheetFilter> filters = new HashMap<Integer, SheetFilter>();

		private SheetMissingFiltersMapper() {
			super();
		}

		public String getSql(int projectKey, List<SheetFilter> filters, JdbcTemplate jdbcTemplate,
				IAccessControlService accessControlService, Collection<SheetInfo> sheetInfos) {
			String whereClause = (sheetInfos == null || sheetInfos.size() == 0) ? ("select sheet_definition_sk from sheet_definition where project_definition_sk = " + projectKey)
					: Utils.toLists(sheetInfos, "Key");
			return super.getSql(whereClause, filters, true, jdbcTemplate, accessControlService);
		}

		/**
		 * Rows come in slicer query order, deepest level first. The first row per hierarchy
		 * becomes its default and later rows are ignored.
		 */
		public SheetFilter mapRow(ResultSet rs, int rowNum) throws SQLException {
			int hierarchyKey = rs.getInt("hierarchy_definition_sk");
			if (filters.containsKey(hierarchyKey)) {
				return null;
			}

			SheetFilter filter = new SheetFilter();
			filter.setHierarchyKey(hierarchyKey);
			filter.setLiKey(rs.getString("li_key"));
			filter.setHierarchyCategoryCode(HierarchyCategoryCode.valueOfCode(rs.getInt("category_cd")));
			filters.put(hierarchyKey, filter);

			return filter;
		}

		public Collection<SheetFilter> getFilters() {
			return this.filters.values();
		}
	}

	/**
	 * This will map rows into hierarchy line items for slicers.
	 */
	private static class SheetFilterValuesMapper extends SheetFilterBaseMapper implements RowMapper<HierarchyLineItem> {
		private Map<Integer, List<HierarchyLineItem>> lineItems = new HashMap<Integer, List<HierarchyLineItem>>();

		private HierarchyLineItemMapper mapper = new HierarchyLineItemMapper();

		private SheetFilterValuesMapper() {
			super();
		}

		public String getSql(String sheetKeys, JdbcTemplate jdbcTemplate, IAccessControlService accessControlService) {
			return super.getSql(sheetKeys, null, false, jdbcTemplate, accessControlService);
		}

		public HierarchyLineItem mapRow(ResultSet rs, int rowNum) throws SQLException {
			HierarchyLineItem hli = mapper.mapRow(rs, rowNum);

			List<HierarchyLineItem> hierLineItems = lineItems.get(hli.getHierarchyKey());
			if (hierLineItems == null) {
				hierLineItems = new ArrayList<HierarchyLineItem>();
				lineItems.put(hli.getHierarchyKey(), hierLineItems);
			}
			hierLineItems.add(hli);

			return hli;
		}

		public Map<Integer, List<HierarchyLineItem>> getLineItems() {
			return this.lineItems;
		}
	}

	/**
	 * Maps rows to the slicer members defined for the sheets, keyed by
	 * hierarchy.
	 */
	private static class FilterMemberMapper implements RowMapper<String> {
		Map<Integer, Set<String>> members = new HashMap<Integer, Set<String>>();

		public String mapRow(ResultSet rs, int rowNum) throws SQLException {
			int hierarchyKey = rs.getInt("hierarchy_definition_sk");
			String liKey = rs.getString("li_key");

			Set<String> memberList = members.get(hierarchyKey);
			if (memberList == null) {
				memberList = new HashSet<String>();
				members.put(hierarchyKey, memberList);
			}
			// Slicer hierarchies without members keep an empty set.
			if (liKey != null) {
				memberList.add(liKey);
			}

			return liKey;
		}
	}

	/**
	 * Ensure all filter elements are specified, and pull in defaults if any
	 * elements are missing.
	 * 
	 * @param projectKey
	 * @param fillInMissingFilters
	 * @param filters
	 *            The filters provided by the UI (e.g., $_Scenario=$S_BUD or
	 *            $_Time=$T_QTR2_2015)
	 * @param sheetInfos
	 *            The sheets to limit to; if empty, all sheets of the project.
	 * @return Return a list of complete, correct filters.
	 */
	public List<SheetFilter> completeFilters(int projectKey, boolean fillInMissingFilters, List<SheetFilter> filters,
			Collection<SheetInfo> sheetInfos) {
		List<SheetFilter> allFilters = new ArrayList<SheetFilter>();
		String sql = "select sd.sheet_definition_sk, hierarchy_definition_sk from sheet_template_axis sta join sheet_definition sd on sd.sheet_template_sk = sta.sheet_template_sk and sta.axis_cd = '"
				+ SheetTemplateAxis.Axis.Slicer.getCode() + "'";
		if (sheetInfos == null || sheetInfos.size() <= 0) {
			sql += " and sd.project_definition_sk = " + projectKey;
		} else {
			sql += " and " + Utils.toLists("sd.sheet_definition_sk", sheetInfos, "Key");
		}

		// Only include filters for hierarchies that are slicers on the
		// sheets, and skip filters with blank line item keys.
		final Set<Integer> validKeys = new HashSet<Integer>();
		final Map<Integer, List<Integer>> hierKeyToSheetKeys = new HashMap<Integer, List<Integer>>();
		jdbcTemplate.query(sql, new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
				Integer sheetKey = rs.getInt(1);
				Integer hierKey = rs.getInt(2);
				validKeys.add(hierKey);
				List<Integer> sheetKeys = hierKeyToSheetKeys.get(hierKey);
				if (sheetKeys == null) {
					sheetKeys = new ArrayList<Integer>();
					hierKeyToSheetKeys.put(hierKey, sheetKeys);
				}
				sheetKeys.add(sheetKey);
			}
		});

		// Only filters on a slicer of the chosen sheets and with a non-blank line item key are
		// kept.
		for (SheetFilter filter : filters) {
			if (validKeys.contains(filter.getHierarchyKey()) && filter.getLiKey() != null
					&& !filter.getLiKey().trim().isEmpty()) {
				allFilters.add(filter);
			}
		}

		// If specified then fill in the missing filters with default values.
		if (fillInMissingFilters && (validKeys.size() != allFilters.size())) {
			SheetMissingFiltersMapper sheetFilterMapper = new SheetMissingFiltersMapper();
			jdbcTemplate.query(sheetFilterMapper.getSql(projectKey, filters, jdbcTemplate, accessControlService, sheetInfos), sheetFilterMapper);
			allFilters.addAll(sheetFilterMapper.getFilters());

			filters.addAll(sheetFilterMapper.getFilters());
		}

		// Fill in hierarchy category codes for the filters.
		Map<Integer, SheetFilter> hierKeyFilterMap = new HashMap<Integer, SheetFilter>();
		for (SheetFilter filter : allFilters) {
			if (filter.getHierarchyCategoryCode() == null) {
				hierKeyFilterMap.put(filter.getHierarchyKey(), filter);
			}
		}

		if (!hierKeyFilterMap.isEmpty()) {
			sql = "select h.hierarchy_definition_sk, hc.category_cd from hierarchy_definition h, category_definition hc where "
					+ Utils.toLists("h.hierarchy_definition_sk", hierKeyFilterMap.keySet(), Utils.VM.Parens)
					+ " and h.category_definition_sk = hc.category_definition_sk";
			jdbcTemplate.query(sql, new ResultSetExtractor<Map<String, String>>() {
				public Map<String, String> extractData(ResultSet rs) throws SQLException {
					while (rs.next()) {
						int hierKey = rs.getInt("hierarchy_definition_sk");
						HierarchyCategoryCode code = HierarchyCategoryCode.valueOfCode(rs.getInt("category_cd"));
						hierKeyFilterMap.get(hierKey).setHierarchyCategoryCode(code);
					}
					return null;
				}
			});
		}

		// Time filters are given their period id. Each filter then records every sheet that has
		// its hierarchy as a slicer.
		for (SheetFilter filter : allFilters) {
			if (filter.getHierarchyCategoryCode() == HierarchyCategoryCode.TIME) {
				String periodId = hierarchyService.getTimePeriodId(projectKey, filter.getLiKey());
				filter.setPeriodId(periodId);
			}

			// Now set the sheet keys so there is just a complete set of filters
			// for each sheet.
			filter.addSheetKeys(hierKeyToSheetKeys.get(filter.getHierarchyKey()));
		}

		return allFilters;
	}

	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public List<HierarchyDetail> getSheetFilterValues(int sheetKey) {
		return this.getSheetFilterValues(Integer.toString(sheetKey));
	}

	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public List<HierarchyDetail> getProjectFilterValues(int projectKey) {
		return this.getSheetFilterValues("select sheet_definition_sk from sheet_definition where project_definition_sk = "
				+ projectKey);
	}

	private List<HierarchyDetail> getSheetFilterValues(String sheetKeys) {
		SheetFilterValuesMapper mapper = new SheetFilterValuesMapper();
		jdbcTemplate.query(mapper.getSql(sheetKeys, jdbcTemplate, accessControlService), mapper);
		List<HierarchyDetail> hierDetails = new ArrayList<HierarchyDetail>();
		if (!mapper.getLineItems().isEmpty()) {
			String sql = new StringBuilder(256)
					.append("select distinct sta.hierarchy_definition_sk, stam.li_key from sheet_definition sd")
					.append(" join sheet_template_axis sta on sd.sheet_template_sk = sta.sheet_template_sk and sta.axis_cd = '")
					.append(SheetTemplateAxis.Axis.Slicer.getCode()).append("'")
					.append(" left join sheet_template_axis_member stam on stam.sheet_template_axis_sk = sta.sheet_template_axis_sk")
					.append(" where sd.sheet_definition_sk in (").append(sheetKeys).append(")")
					.append(" order by sta.hierarchy_definition_sk").toString();
			FilterMemberMapper memberMapper = new FilterMemberMapper();
			jdbcTemplate.query(sql, memberMapper);
			for (Hierarchy hier : this.hierarchyService.listHierarchies(mapper.getLineItems().keySet())) {
				HierarchyDetail info = new HierarchyDetail();
				info.setHierarchy(hier);

				// Remove line items not in the filters - ie,
				// only keep the line items that are explicitly specified
				// or are descendants of specified parent nodes.
				List<HierarchyLineItem> hierLineItems = mapper.getLineItems().get(hier.getHierarchyKey());
				Set<String> filterLikeys = memberMapper.members.get(hier.getHierarchyKey());
				// An empty member set keeps every line item. Otherwise an item is kept when it is
				// a member or its parent is already kept, which relies on parents coming before
				// children in the list.
				if (!filterLikeys.isEmpty()) {
					Iterator<HierarchyLineItem> it = hierLineItems.iterator();
					while (it.hasNext()) {
						HierarchyLineItem hli = it.next();
						if (!(filterLikeys.contains(hli.getLiKey()))) {
							if (filterLikeys.contains(hli.getParentLiKey())) {
								filterLikeys.add(hli.getLiKey());
							} else {
								it.remove();
							}
						}
					}
				}

				info.setLineItems(hierLineItems);
				hierDetails.add(info);
			}
		}
		return hierDetails;
	}

	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public ProjectSheetData getProjectSheetData(Project project, List<SheetFilter> filters,
			boolean fillInMissingFilters, int iterationKey, boolean loadData, int... sheetKeys) {

		ProjectSheetData projSheetData = new ProjectSheetData(project, filters, iterationKey,
				this.hierarchyService.listPeriodIds());

		Stack<AccessPermissionValue> permissions = new Stack<AccessPermissionValue>();

		// First push on project permissions.
		AccessPermissionValue projPerm = accessControlService.getWriteDataPermission(project.getProjectKey(),
				ObjectType.Project, Utils.toList(new Integer[] { project.getProjectKey() })).get(project.getProjectKey());

		// If not specified then grant permission.
		permissions.push((projPerm == null) ? AccessPermissionValue.Granted : projPerm);

		// If we read all the sheet data for the project (or load them) then
		// limit
		// to visible project's sheets
		String whereClause = (sheetKeys.length > 0 && !loadData) ? Utils.toLists("sd.sheet_definition_sk", sheetKeys)
				: "sd.project_definition_sk = " + project.getProjectKey();

		// In either the full project or limited sheet load case, limit to
		// only the visible sheets.
		whereClause = accessControlService.getVisibilityWhereClause(whereClause, "st.sheet_template_sk",
				ObjectType.SheetTemplate);

		SheetInfoMapper mapper = new SheetInfoMapper();

		List<SheetInfo> sheetInfosToLoad = jdbcTemplate.query(mapper.getSql(whereClause), mapper);

		// Create a map so quick lookup for sheets in rollup routines.
		final Map<Integer, SheetInfo> sheetInfosMap = new HashMap<Integer, SheetInfo>();
		for (SheetInfo sheetInfo : sheetInfosToLoad) {
			sheetInfosMap.put(sheetInfo.key, sheetInfo);
		}

		// Keep track of the sheets we want to return. If loading data for the
		// sheet, need to grab any referenced sheet names.
		Set<Integer> sheetKeysToReturn = new HashSet<Integer>();
		if (sheetKeys.length > 0) {
			for (int sheetKey : sheetKeys) {
				sheetKeysToReturn.add(sheetKey);
			}
		} else {
			for (SheetInfo sheetInfo : sheetInfosToLoad) {
				sheetKeysToReturn.add(sheetInfo.key);
			}
		}

		filters = this.completeFilters(project.getProjectKey(), fillInMissingFilters, projSheetData.getFilters(),
				sheetInfosToLoad);

		// Get a map of each sheet with permissions for each sheet.
		Set<Integer> allSheetKeys = new HashSet<Integer>();
		for (SheetInfo sheetInfo : sheetInfosToLoad) {
			allSheetKeys.add(sheetInfo.key);
		}
		Map<Integer, AccessPermissionValue> sheetPerms = accessControlService.getWriteDataPermission(
				project.getProjectKey(), ObjectType.Sheet, allSheetKeys);

		PermissionResolver permissionResolver = accessControlService.getPermissionResolver(projSheetData.getProject()
				.getProjectKey());
		projSheetData.setPermissionResolver(permissionResolver);

		List<SheetData> loadedSheetData = new ArrayList<SheetData>();

		// A sheet's permission is pushed only for that sheet and popped after, so the project
		// permission stays at the bottom of the stack for the next sheet.
		for (SheetInfo sheetInfo : sheetInfosToLoad) {
			AccessPermissionValue sheetPerm = sheetPerms.get(sheetInfo.key);

			if (sheetPerm != null) {
				permissions.push(sheetPerm);
			}

			// Will do permissions on the sheet.
			SheetData sheetData = this.getSheetDataCommon(projSheetData, sheetInfo.key, sheetInfo, permissions);

			// If loading data for the sheet then, first get the referenced
			// sheets for loading.
			if (loadData && sheetKeysToReturn.contains(sheetData.getSheetKey())) {
				loadedSheetData.add(sheetData);
			}

			if (sheetPerm != null) {
				permissions.pop();
			}
		}

		// Time period finder is needed to help navigate the time period
		// hierarchy.
		TimePeriodFinder tpf = new TimePeriodFinder();

		Set<String> sheetNamesWithDataLoad = new HashSet<String>();

		// The loadedSheetData list has all the sheet data objects that need
		// to be loaded. At first only sheets that the consumer spec'd will
		// be loaded, then any referenced sheets. Continue on until we've
		// loaded all the referenced sheets.
		while (!loadedSheetData.isEmpty()) {
			// With each batch, listen for referenced sheets.
			projSheetData.clearReferencedSheetNames();

			for (SheetData sheetData : loadedSheetData) {
				// It is possible that the spec'd sheet has no visibility to
				// it.
				if (sheetData.getNoVisibilityReasons() == null) {

					this.processHierarchyAndAggregationFormulas(projSheetData, Utils.toList(new SheetData[] { sheetData }), tpf);

					this.loadData(projSheetData, sheetData);

					this.rollup(sheetData, projSheetData, sheetInfosMap);
				}

				sheetNamesWithDataLoad.add(sheetData.getSheetName().trim().toLowerCase());
			}

			loadedSheetData.clear();

			// Make sure to get all referenced sheets.
			for (String name : projSheetData.getReferencedSheetNames()) {
				if (!sheetNamesWithDataLoad.contains(name)) {
					SheetData sd = projSheetData.getSheetData(name);
					if (sd != null) {
						loadedSheetData.add(sd);
						sheetKeysToReturn.add(sd.getSheetKey());
					}
				}
			}
		}

		// With explicit sheet keys, only the requested sheets and the sheets they reference stay
		// in the result. Other sheets were built for lookups only.
		if (sheetKeys.length > 0) {
			Iterator<SheetData> it = projSheetData.getSheetData().iterator();
			while (it.hasNext()) {
				SheetData sheetData = it.next();
				if (!sheetKeysToReturn.contains(sheetData.getSheetKey())) {
					projSheetData.removeSheetData(sheetData);
					it.remove();
				}
			}
		}

		return projSheetData;
	}

	public SheetData loadData(ProjectSheetData projSheetData, SheetData sheetData) {
		// Query the cell values for the sheet's data point keys.
		List<Set<String>> dataPointKeys = sheetData.getDataPointKeys();

		CellDataMapper cellDataMapper = new CellDataMapper(projSheetData, sheetData, false);

		this.queryData(projSheetData, dataPointKeys, cellDataMapper);

		return sheetData;
	}

	/**
	 * Build rollup values for the cells of the sheet that have no value, when
	 * the sheet aggregates missing values.
	 * 
	 * @param sheetData
	 * @param projSheetData
	 * @param sheetInfosToLoad
	 */
	private void rollup(SheetData sheetData, ProjectSheetData projSheetData, Map<Integer, SheetInfo> sheetInfosToLoad) {

		List<Set<String>> childDataPointKeys = new ArrayList<Set<String>>();
		for (int i = KEY_SETS_SIZE; i > 0; i--) {
			childDataPointKeys.add(new HashSet<String>());
		}

		// Get the existing cell values so we don't prime the pump with
		// the rollup values since a subsequent query will fetch both
		// rollup values AND values from the stored data values!
		Map<String, CellValue> cellValues = projSheetData.getCellValuesMap();

		// Need a helper object that can rollup through the hierarchy
		// easily.
		DataKeyBuilder dkb = new DataKeyBuilder();

		// Keep track of which datakeys have no value and need a rollup
		// value, along with their hidden data key builder.
		List<String> dataKeysWithNoValues = new ArrayList<String>();
		List<HiddenDataKeyBuilder> hdkbList = new ArrayList<HiddenDataKeyBuilder>();

		// Set when a rollup needs to be built for this sheet.
		MutableBoolean doRollup = new MutableBoolean(false);

		CellDataMapper cellDataMapper = new CellDataMapper(projSheetData, null, true);

		SheetInfo sheetInfo = sheetInfosToLoad.get(sheetData.getSheetKey());
		// Rollup only runs for templates flagged to aggregate missing values, and never for a
		// sheet that cannot be shown.
		if (sheetInfo.aggregateMissingValues && sheetData.getNoVisibilityReasons() == null) {
			HiddenDataKeyBuilder hdkb = sheetData.getHiddenDataKeyBuilder();

			for (String[] rowDataKeys : sheetData.getData()) {
				for (String dataKey : rowDataKeys) {
					// Only cells without a loaded value get a rollup. Cells that already have
					// stored data keep it, because the later query would bring in both.
					if (!cellValues.containsKey(dataKey)) {
						// Every cell that does not have a real value gets
						// a rollup value instead.
						hdkb.reset(dataKey);
						dataKeysWithNoValues.add(dataKey);
						// The same builder instance is stored for every cell of this sheet. The
						// second pass calls reset(dataKey) before each use rather than relying on
						// any saved state.
						hdkbList.add(hdkb);

						while (hdkb.hasNext()) {
							String[] cellLiKeys = hdkb.next();
							dkb.clear();

							// This method will go down into the
							// hierarchies of all the cell's children. But
							// will not check if any have already had a
							// value stored.
							new Rollup() {
								// The first apply() call is the cell itself, which is known to
								// have no value. Only descendants after it count.
								boolean first = true;

								public boolean apply(String dataKey) {
									if (!first) {
										SheetRowColumn src = projSheetData.getSheetRowColumnForDataKey(dataKey);

										// Child keys with no cell and no value
										// need to be queried.
										if (src == null && !cellValues.containsKey(dataKey)) {

											childDataPointKeys.get(TIME_ONLY_KEYS).add(dkb.getTimeKey());
											childDataPointKeys.get(GLOBAL_TIMELESS_KEYS).add(
													dkb.generate(DataKeyBuilder.ALL_BUT_SCENARIO_TIME_HIER_CODES));
											childDataPointKeys.get(PROJECT_TIMELESS_KEYS).add(
													dkb.generate(DataKeyBuilder.ALL_BUT_TIME_HIER_CODES));
										} else {
											// Found a child with either
											// a cell or a value, so a
											// rollup is needed for this
											// sheet.
											doRollup.setValue(true);
										}
									} else {
										first = false;
									}
									// Returning false keeps the recursion going into every
									// descendant, so all child keys are collected rather than
									// stopping at the first.
									return false;
								}
							}.recurse(cellLiKeys, 0, dkb, projSheetData.getPermissionResolver());
						}
					}
				}
			}
		}

		// If any child hierarchy keys need values then bring in those
		// child key values.
		if (!childDataPointKeys.get(GLOBAL_TIMELESS_KEYS).isEmpty() || !childDataPointKeys.get(PROJECT_TIMELESS_KEYS).isEmpty()) {
			// If any child values were found then a rollup is needed.
			if (this.queryData(projSheetData, childDataPointKeys, cellDataMapper) > 0) {
				doRollup.setValue(true);
			}
		}

		// If there are cells to rollup for this sheet then do it now.
		if (doRollup.booleanValue()) {
			// The child query above fills the hidden cell map. From here on, mapped rollup values
			// must go to the visible cell map instead.
			cellDataMapper.setUseHiddenCellValueMap(false);
			
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			String user = RiskSessionHolder.getSession().getUser().getName();
			for (int idx = 0; idx < dataKeysWithNoValues.size(); idx++) {
				String dataKey = dataKeysWithNoValues.get(idx);
				HiddenDataKeyBuilder hdkb = hdkbList.get(idx);

				MutableBoolean valueFound = new MutableBoolean(false);
				StringBuilder sb = new StringBuilder();
				MutableDouble hiddenValue = new MutableDouble(0);

				dkb.clear();

				// Must traverse all the 'hidden' cell values to figure out the
				// right hierarchy keys to look at for the hidden node values.
				hdkb.reset(dataKey);

				log.trace("ROLLUP(" + dataKey + ")...");

				while (hdkb.hasNext()) {
					String[] cellLiKeys = hdkb.next();
					new Rollup() {
						// parentContraFlag is captured on the first apply(), which is the cell
						// itself. A descendant is negated only when it is contra and that top cell
						// is not, so a contra child under a contra total adds normally.
						boolean parentContraFlag;
						boolean first = true;

						public boolean apply(String dataKey) {
							if (!first) {
								SheetRowColumn src = projSheetData.getSheetRowColumnForDataKey(dataKey);

								// A child with a cell on a sheet is referenced
								// in the SUM formula.
								if (src != null) {
									if (sb.length() > 0) {
										sb.append(",");
									}

									if (!parentContraFlag && contraFlag) {
										sb.append("-");
									}

									String cellRef = "'" + src.getSheetName() + "'!$" + src.getColumn() + "$"
											+ src.getRow();
									sb.append(cellRef);

									log.trace("..." + dataKey + " = " + cellRef);

									valueFound.setValue(true);

									return true;
								} else {
									CellValue cv = projSheetData.getHiddenCellValue(dataKey);
									if (cv != null) {
										CellValueDetail cvd = cv.getValue();
										if (cvd != null) {
											String value = cvd.getValue();
											if (value != null) {
												// Hidden values may be stored as "=123"; the leading
												// "=" is removed so the number parses. Any
												// non-numeric text, such as a real formula, is
												// skipped and counted as no value.
												if (value.startsWith("=")) {
													value = value.substring(1);
												}

												try {
													double val = Double.parseDouble(value);

													// Must negate value if up
													// the tree we need to
													// consider lower levels as
													// being contra.
													if (!parentContraFlag && contraFlag) {
														val = -val;
													}

													hiddenValue.add(val);

													log.trace("..." + dataKey + " = " + val
															+ " Accumulated hidden value: "
															+ hiddenValue.doubleValue());

													valueFound.setValue(true);
													return true;
												} catch (NumberFormatException e) {
													// Not a number; ignore.
												}
											}
										}
									} else {
										log.trace("..." + dataKey + " has no value. ");
									}
								}
							} else {
								parentContraFlag = contraFlag;
								first = false;
							}

							return false;
						}
					}.recurse(cellLiKeys, 0, dkb, projSheetData.getPermissionResolver());
				}

				// If a value was found then build the SUM statement.
				if (valueFound.booleanValue()) {
					String formula;
					// Example: references A and B plus hidden values 5 and -2 give
					// "=SUM(A,B,3.0)". Hidden values alone give just "3.0" with no leading "=". A
					// hidden total of exactly 0 is left out of the SUM.
					if (sb.length() > 0) {
						formula = "=SUM(" + sb.toString();
						if (hiddenValue.doubleValue() != 0) {
							formula += "," + hiddenValue.toString();
						}
						formula += ")";
					} else {
						// Just the hidden value.
						formula = hiddenValue.toString();
					}
					log.trace("...ROLLUP VALUE: " + formula);

					// The generated value goes through the same mapper as stored data, so it lands
					// in the project's cell values and is shown like a real value, tagged as
					// Aggregated.
					CellValue cv = cellDataMapper.mapRow(formula, dataKey,
							DataPointValue.DataPointType.numeric, timestamp, user, 0);
					cv.getValue().setSystemGenerated(SystemGenerated.Aggregated);
				} else {
					log.trace("...=NULL");
				}
			}
		}
	}

	private void calculateHiddenDataKeyBuilder(SheetData sheetData, SheetHeaderNodeMapper mapper, SheetInfo sheetInfo) {
		HiddenDataKeyBuilder hdkb = new HiddenDataKeyBuilder();
		PermissionResolver permissionResolver = sheetData.getProjectSheetData().getPermissionResolver();
		String sql = "select hierarchy_definition_sk from sheet_template_axis sta where sta.sheet_template_sk = "
				+ sheetInfo.sheetTemplateKey
				+ " and sta.axis_cd = '" + SheetTemplateAxis.Axis.Hidden.getCode() + "'";
		for (Integer hierKey : this.jdbcTemplate.queryForList(sql, Integer.class)) {
			hdkb.incrementIndex();

			// Filter hidden axis nodes based on member refinements by
			// applying those first to the permissions.
			List<String> memberRefinements = mapper.getMemberRefinements(hierKey);
			if (memberRefinements != null) {
				permissionResolver.applyMemberRefinements(hierKey, memberRefinements);
			}

			for (HierarchyNodePermission rootChild : permissionResolver.getRootHierarchyNodePermissions(hierKey)) {
				collectFirstValidHierPerm(rootChild, hdkb, permissionResolver);
			}

			// Each hidden hierarchy must leave at least one readable node, or the sheet gets a
			// visibility reason and no builder is set.
			if (!hdkb.currentLevelHasKeys()) {
				sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.no.visibility.axis.fmt.txt",
						new Object[] { SheetTemplateAxis.Axis.Hidden.toString() }));
				return;
			}
		}

		sheetData.setHiddenDataKeyBuilder(hdkb);
	}

	private void collectFirstValidHierPerm(HierarchyNodePermission hierPerm, HiddenDataKeyBuilder hdkb,
			PermissionResolver permissionResolver) {
		String liKey = hierPerm.getLiKey();
		AccessPermissionValue permValue = permissionResolver.getResolvedPermission(AccessPermission.READ, liKey,
				ObjectType.HierarchyLineItem);

		// Nodes that resolve to anything other than Granted or no explicit value are skipped, and
		// their children are searched instead. Only the topmost readable nodes are added.
		if (permValue != null && permValue != AccessPermissionValue.Granted) {
			if (hierPerm.getChildren() != null) {
				for (HierarchyNodePermission child : hierPerm.getChildren()) {
					collectFirstValidHierPerm(child, hdkb, permissionResolver);
				}
			}
		} else {
			hdkb.add(liKey);
		}
	}

	private static final String SCENARIO_PREFIX = "_" + KeyService.KeyPrefix.Scenario.getPrefix() + "_";

	private static abstract class Rollup {
		boolean contraFlag = false;

		public abstract boolean apply(String dataKey);

		/**
		 * Recursively call itself with datakey hierachy keys as it recurses
		 * down all the hierarchies for the cell. Stop (the recursion) when a
		 * datakey is found.
		 * 
		 * @return True if found. Continue traversal of other tree paths since
		 *         there may be multiple paths.
		 */
		public boolean recurse(String[] cellLiKeys, int idx, DataKeyBuilder dkb,
				PermissionResolver permissionResolver) {
			// Rollup recursion walks one hierarchy per depth of cellLiKeys. Index 0 is always
			// treated as the time period id. A later key is a scenario when it starts with
			// SCENARIO_PREFIX, and custom otherwise. The caller must order cellLiKeys that way, or
			// the wrong node and permission lookups are made.
			String key = cellLiKeys[idx];

			HierarchyCategoryCode code;
			if (idx == 0) {
				code = HierarchyCategoryCode.TIME;
			} else {
				code = (key.startsWith(SCENARIO_PREFIX)) ? HierarchyCategoryCode.SCENARIO
						: HierarchyCategoryCode.CUSTOM;
			}
			HierarchyNodePermission node = permissionResolver.getHierarchyNode(key, code);

			// No rollup for calculated members!!!
			if (code == HierarchyCategoryCode.CUSTOM && node != null
					&& node.getAggregationType() != HierarchyLineItem.AggregationType.Aggregate) {
				return false;
			}

			// The key is pushed before the read check, so the permission is resolved for the whole
			// combination built so far. Each exit path must pop it again to keep dkb balanced for
			// the caller.
			dkb.push(key, code);

			AccessPermissionValue permValue = permissionResolver.getPermissionValue(AccessPermission.READ, dkb, false);

			// Don't recurse with data values that can't be seen - they are off
			// limits!!!
			if (permValue == AccessPermissionValue.Denied) {
				dkb.pop();
				return false;
			}

			// We have to keep track of contra values so the rollup SUM formula
			// can be built up. Note that there can be mixed contra and non-contra.
			boolean popContraFlag = contraFlag;
			if (node != null && node.getContraFlag()) {
				contraFlag = true;
			}

			boolean found;
			// At the last hierarchy the full data key is complete, so apply() decides whether this
			// path holds a value. A true result stops the descent below this node.
			if (idx + 1 == cellLiKeys.length) {
				found = this.apply(dkb.generate(DataKeyBuilder.ALL_HIER_CODES));
			} else if (!recurse(cellLiKeys, idx + 1, dkb, permissionResolver)) {
				found = false;
			} else {
				found = true;
			}

			contraFlag = popContraFlag;

			dkb.pop();

			// If there was no children nodes with a value then continue the
			// recursion of the child nodes.
			if (!found && code != HierarchyCategoryCode.SCENARIO && node != null) {
				List<HierarchyNodePermission> children = node.getChildren();
				if (children != null) {
					List<HierarchyNodePermission> notFound = new ArrayList<HierarchyNodePermission>();
					for (HierarchyNodePermission child : children) {
						// Time children are addressed by period id and other children by line item
						// key, matching how keys are pushed at index 0 versus later indexes.
						cellLiKeys[idx] = (code == HierarchyCategoryCode.TIME) ? child.getPeriodId() : child.getLiKey();
						if (recurse(cellLiKeys, idx, dkb, permissionResolver)) {
							found = true;
						} else {
							notFound.add(child);
						}
					}

					// Something was found but some children did not have any
					// descendant value. So refetch those empty ones from the
					// first level. Set the current level's key back to that
					// current key.
					if (found) {
						for (HierarchyNodePermission child : notFound) {
							cellLiKeys[idx] = (code == HierarchyCategoryCode.TIME) ? child.getPeriodId() : child
									.getLiKey();
							this.recurse(cellLiKeys, 0, dkb, permissionResolver);
						}
					}
					// cellLiKeys is shared with the caller and with HiddenDataKeyBuilder.next(),
					// so the original key must be put back before returning.
					cellLiKeys[idx] = key;
				}
			}

			return found;
		}
	}

	/**
	 * @param projSheetData
	 * @param dataPointKeys
	 * @param cellDataMapper
	 * @return Return the number of rows read.
	 */
	private int queryData(ProjectSheetData projSheetData, List<Set<String>> dataPointKeys, CellDataMapper cellDataMapper) {
		Project project = projSheetData.getProject();
		int iterationKey = projSheetData.getIterationKey();
		String sql = "";

		// ****************************************************************
		// Iteration based query -
		// ****************************************************************
		if (!dataPointKeys.get(PROJECT_TIMELESS_KEYS).isEmpty()) {
			sql = new StringBuilder(1024)
					.append("with iterations as (select iteration_sk from project_iteration where project_definition_sk=")
					.append(project.getProjectKey())
					.append(")")
					.append(" select data_point_key, period_id, data_point_val, data_point_value_cd, created_user_id, created_dttm, iteration_sk, scope_cd, revision_num, property_def_sk")
					.append(" from data_point_value dpv1")
					.append(" where revision_num is null")
					.append(" and ")
					.append(Utils.toLists("data_point_key", dataPointKeys.get(PROJECT_TIMELESS_KEYS), Utils.VM.Quote))
					.append(" and ")
					.append(Utils.toLists("period_id", dataPointKeys.get(TIME_ONLY_KEYS), Utils.VM.Quote))
					// Grab just the most recent un-revised value for comments and data.
					.append(" and (iteration_sk = (select max(iteration_sk) as iteration_sk from data_point_value dpv2")
					.append(" where iteration_sk in (select iteration_sk from iterations) and iteration_sk <= ")
					.append(iterationKey)
					.append(" and revision_num is null")
					.append(" and scope_cd = '")
					.append(DataPointValue.DataPointScope.project.getCode())
					.append("'")
					.append(" and ")
					.append(Utils.toLists(
							"data_point_value_cd",
							Arrays.asList(DataPointValue.DataPointType.numeric.getCode(),
									DataPointValue.DataPointType.formula.getCode()), Utils.VM.Quote))
					.append(" and dpv1.data_point_key = dpv2.data_point_key")
					.append(" and dpv1.period_id = dpv2.period_id)")
					.append(" or iteration_sk = (select max(iteration_sk) as iteration_sk from data_point_value dpv2")
					.append(" where iteration_sk in (select iteration_sk from iterations) and iteration_sk <= ")
					.append(iterationKey)
					.append(" and revision_num is null")
					.append(" and scope_cd = '")
					.append(DataPointValue.DataPointScope.project.getCode())
					.append("'")
					.append(" and data_point_value_cd = '")
					.append(DataPointValue.DataPointType.comment.getCode())
					.append("'")
					.append(" and dpv1.data_point_key = dpv2.data_point_key")
					.append(" and dpv1.period_id = dpv2.period_id) ")
					.append(" or iteration_sk = (select max(iteration_sk) as iteration_sk from data_point_value dpv2")
					.append(" where iteration_sk in (select iteration_sk from iterations) and iteration_sk <= ")
					.append(iterationKey).append(" and revision_num is null").append(" and scope_cd = '")
					.append(DataPointValue.DataPointScope.project.getCode()).append("'")
					.append(" and data_point_value_cd = '").append(DataPointValue.DataPointType.validationError.getCode())
					.append("'").append(" and dpv1.data_point_key = dpv2.data_point_key")
					.append(" and dpv1.period_id = dpv2.period_id) ")
					.append(")")
					.toString();
		}

		// ****************************************************************
		// Global scope query
		// ****************************************************************
		// Get any global data too (if there are keys). The where clause
		// depends on whether the project has been locked.
		final Date lockedDate = project.getLastLockDate();
		if (!dataPointKeys.get(GLOBAL_TIMELESS_KEYS).isEmpty()) {
			String revision, revisionOrderBy;
			// Once a project is locked, global values created before the lock date are read,
			// including revisions. They are ordered so the unrevised value is mapped last and
			// wins.
			if (lockedDate != null) {
				revision = "created_dttm < ?";
				revisionOrderBy = ", revision_num";
			} else {
				revision = "revision_num is null";
				revisionOrderBy = "";
			}
			if (sql.length() > 0) {
				sql = sql + " union all ";
			}
			sql = new StringBuilder(1024)
					.append(sql)
					.append("select data_point_key, period_id, data_point_val, data_point_value_cd, created_user_id, created_dttm, iteration_sk, scope_cd, revision_num, property_def_sk from data_point_value where ")
					.append(revision)
					.append(" and scope_cd = '").append(DataPointValue.DataPointScope.global.getCode()).append("'")
					.append(" and ")
					.append(Utils.toLists("data_point_key", dataPointKeys.get(GLOBAL_TIMELESS_KEYS), Utils.VM.Quote))
					.append(" and ")
					.append(Utils.toLists("period_id", dataPointKeys.get(TIME_ONLY_KEYS), Utils.VM.Parens, Utils.VM.Quote)).toString();

			// Order by scope, and by revision number with nulls last so the
			// live value is read in last.
			sql += " order by scope_cd " + revisionOrderBy + " asc nulls last";
		}

		int count = 0;
		if (!sql.isEmpty()) {
			// The lock date is bound only when the global branch added the placeholder, and that
			// happens only when the lock date is set.
			if (lockedDate != null) {
				count = jdbcTemplate.query(sql, cellDataMapper, lockedDate).size();
			} else {
				count = jdbcTemplate.query(sql, cellDataMapper).size();
			}
		}

		return count;
	}

	public static class SheetInfo {
		int key;
		String name;
		int taxPackOwner;
		boolean aggregateMissingValues;
		int sheetTemplateKey;

		public SheetInfo(int key, String name, int taxPackOwner, boolean aggregateMissingValues, int sheetTemplateKey) {
			this.key = key;
			this.name = name;
			this.taxPackOwner = taxPackOwner;
			this.aggregateMissingValues = aggregateMissingValues;
			this.sheetTemplateKey = sheetTemplateKey;
		}

		public int getKey() {
			return key;
		}

		public String toString() {
			return "SheetInfo: (" + key + ") " + name;
		}
	}

	/**
	 * Mapper to map a row to a sheet info.
	 */
	private static class SheetInfoMapper implements RowMapper<SheetInfo> {
		/**
		 * Return a partial select result based on the where clause.
		 * 
		 * @param whereClause
		 * @return
		 */
		public String getSql(String whereClause) {
			String sql = new StringBuilder(512)
					.append("select sd.sheet_definition_sk, st.sheet_template_nm, oxo.owner_sk, st.agg_missing_values_flg, st.sheet_template_sk from sheet_template st")
					.append(" join sheet_definition sd on sd.sheet_template_sk = st.sheet_template_sk")
					.append(" left join owner_x_object oxo on oxo.owner_cd = '")
					.append(ObjectType.Package.getCode())
					.append("'")
					.append(" and oxo.object_cd = '")
					.append(ObjectType.SheetTemplate.getCode())
					.append("'")
					.append(" and oxo.object_sk = st.sheet_template_sk")
					.append(" where ")
					.append(whereClause)
					.append("order by sd.sheet_definition_sk asc")
					.toString();

			return sql;
		}

		public SheetInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
			return new SheetInfo(rs.getInt(1), rs.getString(2), rs.getInt(3), rs.getBoolean(4), rs.getInt(5));
		}
	};

	private void isValidResolvedHierarchy(SheetData sheetData, Axis axis, SheetHeaderNodeMapper shnMapper) {
		List<SheetHeaderNode> axisNodes = shnMapper.getNodes(axis);
		String msg = null;
		if (axisNodes != null && axisNodes.size() != 0) {
			if (shnMapper.hasMissingLevels(axis) || !areChildrenCorrectNextLevel(axisNodes)) {
				msg = "services.sheet.no.visibility.axis.unbalanced.start.nodes.fmt.txt";
			}
		} else {
			msg = "services.sheet.no.visibility.axis.fmt.txt";
		}

		if (msg != null) {
			// Check for missing scenario as special case message.
			if (areScenariosMissing(sheetData.getProjectKey(), sheetData.getSheetKey(), axis)) {
				sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.no.visibility.no.scenarios.nodes.txt"));
			} else {
				sheetData.addNoVisibilityReason(I18NResolver.getText(msg, new Object[] { axis.toString() }));
			}
		}
	}

	/**
	 * Returns true if the axis of the sheet has a scenario hierarchy while the
	 * project has no scenarios.
	 */
	private boolean areScenariosMissing(int projectKey, int sheetKey, Axis axis) {
		String sql = new StringBuilder(512)
				.append("select count(*) from sheet_definition sd")
				.append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and sta.axis_cd = '")
				.append(axis.getCode())
				.append("'")
				.append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
				.append(" join category_definition cd on hd.category_definition_sk = cd.category_definition_sk  and category_cd = ")
				.append(HierarchyCategoryCode.SCENARIO.getCode())
				.append(" left join scenario_definition scen on scen.project_definition_sk = ")
				.append(projectKey)
				.append(" where sd.sheet_definition_sk = ").append(sheetKey).append(" and scen.scenario_nm is null")
				.toString();

		int count = this.jdbcTemplate.queryForObject(sql, Integer.class);

		return (count > 0);
	}

	private boolean areChildrenCorrectNextLevel(List<SheetHeaderNode> axisNodes) {
		int startingLevel = axisNodes.get(0).getLevelNum();
		int commonHierarchy = axisNodes.get(0).getHierarchyKey();
		for (SheetHeaderNode node : axisNodes) {
			if (node.getLevelNum() != startingLevel || node.getHierarchyKey() != commonHierarchy) {
				return false;
			}
			if (!node.getChildren().isEmpty() && !areChildrenCorrectNextLevel(node.getChildren())) {
				return false;
			}
		}
		return true;
	}

	private SheetData getSheetDataCommon(final ProjectSheetData projSheetData, final int sheetKey,
			final SheetInfo sheetInfo, Stack<AccessPermissionValue> permissions) {
		final SheetData sheetData = new SheetData();
		sheetData.setProjectSheetData(projSheetData);
		sheetData.setSheetKey(sheetKey);
		sheetData.setSheetName(sheetInfo.name);
		sheetData.setProjectKey(projSheetData.getProject().getProjectKey());

		// Get the records from the sheet header node mapper...
		SheetHeaderNodeMapper shnMapper = new SheetHeaderNodeMapper(this.jdbcTemplate);
		this.jdbcTemplate.query(shnMapper.getSQL(sheetKey, sheetInfo.name, accessControlService), shnMapper);

		// Validate the resolved X and Y axis hierarchy...
		isValidResolvedHierarchy(sheetData, Axis.X, shnMapper);
		isValidResolvedHierarchy(sheetData, Axis.Y, shnMapper);

		// Validate the filters passed in the request. There needs to be
		// one hierarchy key for each required slicer.
		final List<SheetFilter> filters = projSheetData.getFilters(sheetKey);
		String sql = " select sta.hierarchy_definition_sk from sheet_template_axis sta join sheet_definition sd on sd.sheet_template_sk = sta.sheet_template_sk and sd.sheet_definition_sk = "
				+ sheetKey
				+ " where axis_cd in ('"
				+ SheetTemplateAxis.Axis.Slicer.getCode()
				+ "')";
		this.jdbcTemplate.query(sql, new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
				int hierKey = rs.getInt(1);

				// Find the slicer and note it if not specified.
				boolean found = false;
				for (SheetFilter filter : filters) {
					if (filter.getHierarchyKey() == hierKey) {
						found = true;
						break;
					}
				}

				if (!found) {
					sheetData.addMissingRequiredFilterHierKey(hierKey);
				}
			}
		});

		if (sheetData.getMissingRequiredFilterHierKeys() != null) {
			// Check for missing scenario as special case message.
			if (areScenariosMissing(sheetData.getProjectKey(), sheetData.getSheetKey(), Axis.Slicer)) {
				sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.no.visibility.no.scenarios.nodes.txt"));
			} else {
				sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.no.visibility.filters.nodes.txt"));
			}
		}

		// Check to see if the row and column combination is TOO BIG!!!
		int xCount = shnMapper.getAxisCount(Axis.X);
		int yCount = shnMapper.getAxisCount(Axis.Y);
		int maxAllowedCount = AppSettings.getMaxNodesInHierarchyAllowed();
		// Example: 200 columns by 300 rows gives 60000 cells, which is checked against the
		// configured maximum. The product uses int arithmetic.
		if (xCount * yCount > maxAllowedCount) {
			sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.crossing.too.large.fmt.txt",
					new Object[] { xCount, yCount, maxAllowedCount }));
		}

		// Even if one sheetData has no visibility, must build this.
		this.calculateHiddenDataKeyBuilder(sheetData, shnMapper, sheetInfo);

		if (sheetData.getNoVisibilityReasons() == null) {
			sheetData.setColumnHierarchy(shnMapper.getNodes(Axis.X));
			sheetData.setRowHierarchy(shnMapper.getNodes(Axis.Y));
			sheetData.setMaxColumnOrder(shnMapper.getMaxOrder(Axis.X));
			sheetData.setMaxRowOrder(shnMapper.getMaxOrder(Axis.Y));

			// Insert subtotals. Simply add a node below each parent. This
			// will need to be reflected in the leaf node recursion.
			this.addSubtotals(sheetData.getRowHierarchy());
			this.addSubtotals(sheetData.getColumnHierarchy());

			// Pull in aggregation formulas so can make them part of the
			// structure.
			List<FormulaValue> formulaValues = this.getAggregationFormulaValues(sheetData, FormulaDirection.COLUMN);
			formulaValues.addAll(this.getAggregationFormulaValues(sheetData, FormulaDirection.ROW));
			sheetData.setAggregationFormulas(formulaValues);

			PermissionResolver permissionResolver = projSheetData.getPermissionResolver();

			// Resolve the write permission and the history state given by
			// the filters.
			AccessPermissionValue filterPerm = null;
			AccessDenyWriteReason filterHistoryReason = null;
			for (SheetFilter sheetFilter : filters) {
				// A time filter starting before the project as-of date makes every non-time node
				// read-only for history. Sheets owned by a package are exempt.
				if (sheetFilter.getHierarchyCategoryCode() == HierarchyCategoryCode.TIME && sheetInfo.taxPackOwner == 0) {
					TimePeriod timePeriod = configService.getTimePeriodById(sheetFilter.getPeriodId());
					if (timePeriod.getStartDate().before(projSheetData.getProject().getAsOfDate())) {
						filterHistoryReason = AccessDenyWriteReason.HISTORY;
					}
				}

				AccessPermissionValue p = (sheetFilter.getHierarchyCategoryCode() == HierarchyCategoryCode.TIME) ? permissionResolver
						.getResolvedPermission(AccessPermission.WRITE, sheetFilter.getPeriodId(), ObjectType.TimePeriod)
						: permissionResolver.getResolvedPermission(AccessPermission.WRITE, sheetFilter.getLiKey(),
								ObjectType.HierarchyLineItem);

				// A granted permission takes precedence over other ones.
				if (p != null && (filterPerm == null || filterPerm != p && p == AccessPermissionValue.Granted)) {
					filterPerm = p;
				}
			}

			// The filter permission is pushed only for the applyPermissions calls and popped right
			// after, so the caller's stack keeps its depth.
			if (filterPerm != null) {
				permissions.push(filterPerm);
			}

			this.applyPermissions(sheetData.getColumnHierarchy(), permissions, permissionResolver, filterHistoryReason,
					null);
			this.applyPermissions(sheetData.getRowHierarchy(), permissions, permissionResolver, filterHistoryReason,
					null);

			if (filterPerm != null) {
				permissions.pop();
			}

			// Dim leaf key sets are used to create data point keys for querying.
			// These dim leaf key collections are what we work from as we step through
			// all the columns and rows.
			List<DimLeafKeySet> rowDimLeafKeySets = new ArrayList<DimLeafKeySet>();
			List<DimLeafKeySet> colDimLeafKeySets = new ArrayList<DimLeafKeySet>();
			List<List<DimLeafKeySet>> allDimLeafKeySets = new ArrayList<List<DimLeafKeySet>>();

			MutableInt rowCellValueIndex = new MutableInt(0);
			this.collectDimLeafKeys(sheetData.getRowHierarchy(), rowDimLeafKeySets, false, null, rowCellValueIndex);
			allDimLeafKeySets.add(rowDimLeafKeySets);

			MutableInt colCellValueIndex = new MutableInt(0);
			this.collectDimLeafKeys(sheetData.getColumnHierarchy(), colDimLeafKeySets, false, null, colCellValueIndex);
			allDimLeafKeySets.add(colDimLeafKeySets);

			// Must add filters. Add the hierarchy keys to the
			// filter hierarchies set.
			for (SheetFilter filter : filters) {
				sheetData.addFilterHierarchies(filter.getHierarchyKey());
			}
			// Each filter becomes its own single-key axis, so every data key carries all slicer
			// members. The category code is looked up so the builder places the key correctly.
			if (filters != null && filters.size() > 0) {
				sql = "select category_cd from category_definition hc join hierarchy_definition hd on hd.hierarchy_definition_sk = ? and hd.category_definition_sk = hc.category_definition_sk";
				for (SheetFilter filter : filters) {
					HierarchyCategoryCode code = HierarchyCategoryCode.valueOfCode(this.jdbcTemplate.queryForObject(sql,
							Integer.class, filter.getHierarchyKey()));
					List<DimLeafKeySet> filLiKeysSets = new ArrayList<DimLeafKeySet>();
					filLiKeysSets.add(new DimLeafKeySet(Utils.getList(new String[] { filter.getDataLiKey() }),
							Utils.getList(new HierarchyCategoryCode[] { code }), false));
					allDimLeafKeySets.add(filLiKeysSets);
				}
			}

			Map<String, Set<int[]>> keysToIndices = new HashMap<String, Set<int[]>>();
			List<Set<String>> dataPointKeys = new ArrayList<Set<String>>();
			for (int i = KEY_SETS_SIZE; i > 0; i--) {
				dataPointKeys.add(new HashSet<String>());
			}

			// The grid is sized from the leaf counts collected above. Rows are the first dimension
			// and columns the second, matching keyIndexes[0] and keyIndexes[1].
			String[][] data = new String[rowCellValueIndex.intValue()][colCellValueIndex.intValue()];

			buildDataPointKeys(sheetData.getSheetName(), allDimLeafKeySets, new DataKeyBuilder(),
					new int[allDimLeafKeySets.size()], 0, keysToIndices, dataPointKeys, data, permissionResolver,
					projSheetData);

			sheetData.setData(data);
			sheetData.setDataPointKeys(dataPointKeys);
			sheetData.setKeysToIndices(keysToIndices);

			String[] columnDataKeys = sheetData.getColumnDataKeys();
			String[] rowDataKeys = sheetData.getRowDataKeys();
			boolean doTrace = log.isTraceEnabled();
			for (int i = 0; i < rowDataKeys.length; i++) {
				String rowId = rowDataKeys[i];
				for (int j = 0; j < columnDataKeys.length; j++) {
					String columnId = columnDataKeys[j];
					String dk = data[i][j];
					if (doTrace) {
						log.trace(dk + " " + rowId + " " + columnId);
					}

					// Each grid key is mapped to its sheet row and column. Formulas and rollups
					// use this to turn data keys into cell references across sheets.
					projSheetData.putDataKeyToSheetRowColumn(dk,
							new SheetRowColumn(sheetInfo.name, sheetKey, rowId, columnId),
							sheetData.getFilterHierarchies());
				}
			}
		}

		projSheetData.putSheetData(sheetData);

		return sheetData;
	}

	private void applyPermissions(List<SheetHeaderNode> nodes, Stack<AccessPermissionValue> permissions,
			PermissionResolver permissionResolver, AccessDenyWriteReason filterHistoryReason,
			AccessDenyWriteReason timeHistoryReason) {
		for (SheetHeaderNode node : nodes) {
			AccessPermissionValue perm = (node.getHierarchyCategory() == HierarchyCategoryCode.TIME) ? permissionResolver
					.getResolvedPermission(AccessPermission.WRITE, node.getPeriodId(), ObjectType.TimePeriod)
					: permissionResolver.getResolvedPermission(AccessPermission.WRITE, node.getLiKey(),
							ObjectType.HierarchyLineItem);

			// If an explicit permission is set then use it.
			if (perm != null) {
				permissions.push(perm);
			}

			// The nearest explicit permission on the stack decides. A project permission is always
			// at the bottom, so peek never finds the stack empty.
			if (permissions.peek() == AccessPermissionValue.Denied
					|| node.getAggregation() == AggregationType.LeafNodeReadOnly.getCode().intValue()) {
				node.addReadOnlyReason(AccessDenyWriteReason.DENY_WRITE);
			}

			AccessDenyWriteReason nodeTimeHistoryReason;
			if (node.getHierarchyCategory() == HierarchyCategoryCode.TIME) {
				// If this is read-only (ie, in the past) then note the reason
				// so it cascades down to the descendants.
				nodeTimeHistoryReason = (node.isReadOnly(AccessDenyWriteReason.HISTORY)) ? AccessDenyWriteReason.HISTORY
						: null;
			} else {
				// If any of the time period hierarchies are in the past then
				// note the reason and force this hierarchy to be readonly.
				if (filterHistoryReason != null || timeHistoryReason != null) {
					node.addReadOnlyReason(AccessDenyWriteReason.HISTORY);
				}

				// Carry the time hierarchy info along as
				// this node's parent.
				nodeTimeHistoryReason = timeHistoryReason;
			}

			this.applyPermissions(node.getChildren(), permissions, permissionResolver, filterHistoryReason,
					nodeTimeHistoryReason);

			// Pop if pushed.
			if (perm != null) {
				permissions.pop();
			}
		}
	}

	private void addSubtotals(List<SheetHeaderNode> nodes) {
		if (nodes != null) {
			for (SheetHeaderNode node : nodes) {
				if (!node.isLeaf()) {
					if (AggregationType.isLeafNode(node.getAggregation())
							|| node.getSubtotalCode() == AxisSubtotalCode.YES_SUBTOTALS) {
						// Create a synthetic node to capture all the subtotals.
						SheetHeaderNode subtotal = node.clone();
						subtotal.setName("");
						subtotal.setLiKey("");
						subtotal.setSubtotalLiKey(node.isSubtotal() ? node.getSubtotalLiKey() : node.generateSubtotalLiKey());
						node.insertChild(0, subtotal);
					}
					addSubtotals(node.getChildren());
				}
			}
		}
	}

	private void processHierarchyAndAggregationFormulas(ProjectSheetData projectSheetData,
			Collection<SheetData> sheetDatas, TimePeriodFinder tpf) {
		for (SheetData sheetData : sheetDatas) {
			List<FormulaValue> formulaValues = sheetData.getAggregationFormulas();

			for (FormulaValue formulaValue : formulaValues) {
				CellValue cell = formulaValue.getCellValue();
				projectSheetData.putCellValue(cell);
			}

			formulaValues = this.getHierarchyFormulaValues(sheetData, tpf, projectSheetData.getProject(),
					FormulaDirection.COLUMN);
			formulaValues.addAll(this.getHierarchyFormulaValues(sheetData, tpf, projectSheetData.getProject(),
					FormulaDirection.ROW));
			for (FormulaValue formulaValue : formulaValues) {
				CellValue cell = formulaValue.getCellValue();
				SheetHeaderNode rowShn = formulaValue.getRow();
				SheetHeaderNode colShn = formulaValue.getColumn();
				if (rowShn != null && colShn != null) {
					SheetHeaderNode rowSubtotal = rowShn.getSubtotalChild();
					if (rowSubtotal != null) {
						rowShn = rowSubtotal;
					}
					SheetHeaderNode colSubtotal = colShn.getSubtotalChild();
					if (colSubtotal != null) {
						colShn = colSubtotal;
					}

					// Hierarchy formulas are placed on the subtotal child when there is one. They
					// are registered only when both nodes have a grid position.
					if (rowShn.getCellValueIndex() != -1 && colShn.getCellValueIndex() != -1) {
						projectSheetData.putCellValue(cell);
					}
				} else {
					if (rowShn == null) {
						log.debug("on sheet " + sheetData.getSheetName() + ", rowShn is null for formula: "
								+ formulaValue);
					}
					if (colShn == null) {
						log.debug("on sheet " + sheetData.getSheetName() + ", colShn is null for formula: "
								+ formulaValue);
					}
				}
			}
		}
	}

	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public SheetHistory getSheetHistory(Project project, int sheetKey, SheetHistoryFilter filter) {
		int projectKey = project.getProjectKey();
		List<SheetFilter> filters = filter.getFilters();
		int iterationKey = filter.getIterationKey();

		ProjectSheetData projSheetData = this.getProjectSheetData(project, filter.getFilters(), false,
				project.getCurrentIterationKey(), false);

		SheetData sheetData = projSheetData.getSheetData(sheetKey);
		List<SheetHistoryItem> sheetHistoryItems;
		if (sheetData != null && sheetData.getNoVisibilityReasons() == null) {
			this.processHierarchyAndAggregationFormulas(projSheetData, Utils.toList(new SheetData[] { sheetData }),
					new TimePeriodFinder());
			sheetData = projSheetData.getSheetData(sheetKey);

			List<SheetHistoryItem> calculatedSheetHistoryItems = new ArrayList<SheetHistoryItem>();
			Map<String, Set<int[]>> keysToIndices = sheetData.getKeysToIndices();
			List<Set<String>> dataPointKeys = sheetData.getDataPointKeys();
			String[] dataKeysForRow = sheetData.getRowDataKeys();
			String[] dataKeysForColumn = sheetData.getColumnDataKeys();
			Map<String, SheetHeaderNode> rowAxisDataKeyMap = sheetData.getAxisDataKeyMap();
			String[][] data = sheetData.getData();
			for (int i = 0; i < data.length; i++) {
				for (int j = 0; j < data[i].length; j++) {
					String dataPointKey = data[i][j];
					CellValue cell = sheetData.getProjectSheetData().getCellValue(dataPointKey);
					if (cell != null) {
						String rowId = dataKeysForRow[i];
						String columnId = dataKeysForColumn[j];
						SheetHistoryItem calculatedSheetItem = new SheetHistoryItem();
						// History rows use the row header for formatting and audit fields, and the
						// key is looked up in upper case.
						SheetHeaderNode rowHeaderNode = rowAxisDataKeyMap.get(rowId.toUpperCase());

						calculatedSheetItem.setRowId(rowId);
						calculatedSheetItem.setColumnId(columnId);
						calculatedSheetItem.setDataKey(cell.getDataKey());
						calculatedSheetItem.setRowIndex(i);
						calculatedSheetItem.setColumnIndex(j);

						CellValueDetail cellValueDetail = cell.getValue();
						if (cellValueDetail != null) {
							calculatedSheetItem.setCellValue(cellValueDetail.getValue());
						}

						calculatedSheetItem.setSource(DataPointSource.calculatedField);
						calculatedSheetItem.setFormatType(rowHeaderNode.getFormatType());
						calculatedSheetItem.setFormatPrecision(rowHeaderNode.getFormatPrecision());
						calculatedSheetItem.setFormatScale(rowHeaderNode.getFormatScale());
						calculatedSheetItem.setTimestamp(rowHeaderNode.getUpdatedDate());
						calculatedSheetItem.setUser(rowHeaderNode.getUpdatedUser());
						calculatedSheetItem.setScope(DataPointScope.global);
						calculatedSheetItem.setType(DataPointType.formula);
						calculatedSheetHistoryItems.add(calculatedSheetItem);
					}
				}
			}

			String sql = "";
			boolean hasTimeKeys = !dataPointKeys.get(TIME_ONLY_KEYS).isEmpty();

			// Get data values for the project based on iteration.
			if (!dataPointKeys.get(PROJECT_TIMELESS_KEYS).isEmpty()) {
				sql = new StringBuilder(1024)
						.append("with iterations as (select iteration_sk, iteration_no from project_iteration where project_definition_sk=")
						.append(projectKey)
						.append(")")
						.append(" select data_point_key, period_id, data_point_val, data_point_value_cd, created_user_id, created_dttm, iteration_sk, ")
						.append("(select iteration_no from iterations where iterations.iteration_sk=dpv1.iteration_sk) as iteration_no, ")
						.append("scope_cd, revision_num, source_cd, property_def_sk")
						.append(" from data_point_value dpv1")
						.append(" where ")
						.append(Utils.toLists("data_point_key", dataPointKeys.get(PROJECT_TIMELESS_KEYS), Utils.VM.Quote))
						.append(" and data_point_value_cd <> '")
						.append(DataPointValue.DataPointType.validationError.getCode())
						.append("'").toString();
				if (hasTimeKeys) {
					sql += " and " + Utils.toLists("period_id", dataPointKeys.get(TIME_ONLY_KEYS), Utils.VM.Quote);
				}

				sql += new StringBuilder(512)
						.append(" and iteration_sk in (select iteration_sk from data_point_value dpv2 where iteration_sk in (select iteration_sk from iterations) and iteration_sk <= ")
						.append(iterationKey)
						.append(" and scope_cd = '")
						.append(DataPointValue.DataPointScope.project.getCode())
						.append("'")
						.append(" and data_point_value_cd <> '")
						.append(DataPointValue.DataPointType.validationError.getCode())
						.append("'")
						.append(" and dpv1.data_point_key = dpv2.data_point_key")
						.append(" and dpv1.period_id = dpv2.period_id)").toString();
			}

			// Get global data values, limited to before the lock date if locked.
			final Date lockedDate = project.getLastLockDate();
			if (!dataPointKeys.get(GLOBAL_TIMELESS_KEYS).isEmpty()) {
				String lockedDateWhere = (lockedDate != null) ? " and created_dttm < ?" : "";
				if (sql.length() > 0) {
					sql = sql + " union all ";
				}
				sql += new StringBuilder(1024)
						.append("select data_point_key, period_id, data_point_val, data_point_value_cd, created_user_id, created_dttm, iteration_sk, ")
						.append("null as iteration_no, scope_cd, revision_num, source_cd, property_def_sk")
						.append(" from data_point_value")
						.append(" where scope_cd = '").append(DataPointValue.DataPointScope.global.getCode()).append("'")
						.append(lockedDateWhere)
						.append(" and data_point_value_cd <> '")
						.append(DataPointValue.DataPointType.validationError.getCode())
						.append("'")
						.append(" and ")
						.append(Utils.toLists("data_point_key", dataPointKeys.get(GLOBAL_TIMELESS_KEYS), Utils.VM.Quote)).toString();
				if (hasTimeKeys) {
					sql += " and " + Utils.toLists("period_id", dataPointKeys.get(TIME_ONLY_KEYS), Utils.VM.Quote);
				}
			}

			if (!sql.isEmpty()) {
				// History keeps every row except validation errors, ordered by period and key,
				// then oldest first.
				sql += " order by period_id asc, data_point_key asc, scope_cd asc, created_dttm asc, data_point_value_cd desc";
			}

			SheetHistoryItemExtractor sheetHistoryItemExtractor = new SheetHistoryItemExtractor(keysToIndices,
					dataKeysForRow, dataKeysForColumn, rowAxisDataKeyMap, calculatedSheetHistoryItems);
			if (!sql.isEmpty()) {
				if (lockedDate != null) {
					jdbcTemplate.query(sql, sheetHistoryItemExtractor, lockedDate);
				} else {
					jdbcTemplate.query(sql, sheetHistoryItemExtractor);
				}
			}
			sheetHistoryItems = sheetHistoryItemExtractor.getSheetHistoryItems();
		} else {
			sheetHistoryItems = new ArrayList<SheetHistoryItem>();
		}

		String projectName = configService.getProject(projectKey).getProjectName();
		SheetHistory sheetHistory = new SheetHistory(projectKey, projectName, filter.getIterationNum(), iterationKey,
				sheetKey, (sheetData != null) ? sheetData.getSheetName() : null, filters, sheetHistoryItems);

		return sheetHistory;
	}

	/**
	 * Remove the formulas of historical formula nodes when the filters or the
	 * row or column are historical.
	 * 
	 * @param formulaValues
	 * @param sd
	 * @param tpf
	 * @param project
	 * @return
	 */
	private List<FormulaValue> redactFormulas(List<FormulaValue> formulaValues, SheetData sd, TimePeriodFinder tpf,
			Project project) {

		boolean filterMakesHistorical = false;

		List<SheetFilter> filters = sd.getProjectSheetData().getFilters(sd.getSheetKey());
		for (SheetFilter f : filters) {
			if (f.getHierarchyCategoryCode() != HierarchyCategoryCode.TIME) {
				continue;
			}

			String periodId = f.getPeriodId();
			TimePeriod tp = tpf.getTimePeriodById(periodId);
			Date projectAsOfDate = project.getAsOfDate();
			if (tp.getEndDate().before(projectAsOfDate)) {
				filterMakesHistorical = true;
			}

			break;
		}

		Iterator<FormulaValue> it = formulaValues.iterator();
		while (it.hasNext()) {
			FormulaValue fv = it.next();

			// A formula code of 1 on the row or column marks a formula node. Only values starting
			// with "=" are removed. The first time filter alone decides whether the filters are
			// historical.
			if (fv.getRow() != null && fv.getColumn() != null
					&& (fv.getRow().getFormulaCode() == 1 || fv.getColumn().getFormulaCode() == 1)) {
				if (filterMakesHistorical || fv.getRow().isReadOnly(AccessDenyWriteReason.HISTORY)
						|| fv.getColumn().isReadOnly(AccessDenyWriteReason.HISTORY)) {
					// A formula on historical data is not to be used!
					CellValue cv = fv.getCellValue();
					if (cv != null) {
						CellValueDetail cvd = cv.getValue();
						if (cvd != null) {
							String formula = cvd.getValue();
							if (formula != null && formula.startsWith("=")) {
								it.remove();

								if (log.isDebugEnabled()) {
									log.debug("Redacting formula: " + fv.getCellValue().getValue().getValue()
											+ " for datakey: " + fv.getCellValue().getDataKey());
								}
							}
						}
					}
				}
			}
		}
		return formulaValues;
	}

	private List<FormulaValue> getHierarchyFormulaValues(SheetData sheetData, TimePeriodFinder tpf, Project project,
			FormulaDirection expansionDirection) {
		List<FormulaValue> formulaValues = new ArrayList<FormulaValue>();

		// Load up all the formulas pertaining the hierarchy.
		List<HierarchyFormula> formulas = this.hierarchyService.listHierarchyFormulas(
				(expansionDirection == FormulaDirection.COLUMN) ? sheetData.getRowHierarchy() : sheetData
						.getColumnHierarchy(), sheetData.getLiKeyMap());

		ExpressionCalculator calculator = new ExpressionCalculator();

		// Generate data keys for the calculated cells in each row.
		Map<String, SheetHeaderNode> axisDataKeyMap = sheetData.getAxisDataKeyMap();
		Map<String, List<String>> quarterToMonthsMap = null;

		String[] expansionDirectionDataKeys = (expansionDirection == FormulaDirection.COLUMN) ? sheetData
				.getColumnDataKeys() : sheetData.getRowDataKeys();

		// Start buildling up the current data key. These first filter-only
		// elements won't change - row and column elements will be added
		// and removed as we step through the axis and its formulas.
		DataKeyBuilder dataKeyBuilder = new DataKeyBuilder(10);
		for (SheetFilter filter : sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey())) {
			dataKeyBuilder.push(filter.getDataLiKey(), filter.getHierarchyCategoryCode());
		}
		int filterOnlyPopToCount = dataKeyBuilder.getKeys().size();

		List<String> timeKeys = sheetData.getProjectSheetData().getPeriodIds();
		DataKeyBuilder expansionAxisDataKeyBuilder = new DataKeyBuilder();
		DataKeyBuilder fixedAxisDataKeyBuilder = new DataKeyBuilder();
		DataKeyBuilder specificKeyBuilder = new DataKeyBuilder();
		for (HierarchyFormula formula : formulas) {
			String previousExpansionAxisDataKey = null;

			fixedAxisDataKeyBuilder.init(formula.getAxisDataKey(), sheetData.getProjectSheetData().getPeriodIds());
			fixedAxisDataKeyBuilder.remove(formula.getLiKey());
			for (int i = 0; i < expansionDirectionDataKeys.length; i++) {
				// The previous expansion key feeds {PREVCOL}. It is null for the first position,
				// which blanks that formula.
				expansionAxisDataKeyBuilder.init(expansionDirectionDataKeys[i], timeKeys);
				String expansionAxisDataKey = expansionAxisDataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);

				// Add just the specific row.
				dataKeyBuilder.push(expansionAxisDataKeyBuilder);

				// Add in the axis data key of the formula.
				dataKeyBuilder.push(formula.getAxisDataKey(), timeKeys);

				String newFormula = formula.getFormula();

				boolean isBlankFormula = false;

				// Replace the line item key references with the respective
				// cell reference.
				Matcher m = ExpressionCalculator.prefixedWordIncludingAtPattern.matcher(newFormula);
				StringBuffer sb = new StringBuffer(newFormula.length());
				while (m.find()) {
					String patternGroup = m.group(1);

					specificKeyBuilder.clear();

					// Need to sort out which customize formula is being
					// processed - average, sum, spot - so the proper set of
					// avg or sum formula snips are added.
					if (patternGroup.startsWith("{AVERAGE}$")) {
						if (quarterToMonthsMap == null) {
							quarterToMonthsMap = this.loadQuarterToMonthsMap(sheetData.getSheetKey());
						}

						// Fish out the dim like key from the pattern group
						// and add it to the dataKeyBuilder.
						List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
						for (String key : dataKeys) {
							specificKeyBuilder.push(key, timeKeys);
						}

						// Add the row or column, whichever one got set above!
						specificKeyBuilder.push(expansionAxisDataKeyBuilder);

						// Also add the filter elements (like keys).
						List<SheetFilter> filters = sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey());
						for (SheetFilter filter : filters) {
							specificKeyBuilder.push(filter.getDataLiKey(), filter.getHierarchyCategoryCode());
						}

						// Add in the fixed axis keys.
						specificKeyBuilder.push(fixedAxisDataKeyBuilder);

						// Using the time period key that was pushed above,
						// get all the months of the current time
						// period.
						List<String> months = quarterToMonthsMap.get(specificKeyBuilder.getTimeKey());

						// Remove the quarter time period key now that it
						// has been used to generate the monthly keys!
						specificKeyBuilder.remove(specificKeyBuilder.getTimeKey());

						if (months == null || months.size() != 3) {
							log.debug("Couldn't find monthly data for the the quarterly formula snippit: "
									+ patternGroup);
							isBlankFormula = true;
						} else {
							String month1 = months.get(0);
							String month2 = months.get(1);
							String month3 = months.get(2);

							// Create 3 keys to reflect each month in the
							// quarter.
							specificKeyBuilder.push(month1, HierarchyCategoryCode.TIME);
							String formulaMonth1DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
							specificKeyBuilder.pop();

							specificKeyBuilder.push(month2, HierarchyCategoryCode.TIME);
							String formulaMonth2DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
							specificKeyBuilder.pop();

							specificKeyBuilder.push(month3, HierarchyCategoryCode.TIME);
							String formulaMonth3DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);

							SheetRowColumn src1 = sheetData.getProjectSheetData().getSheetRowColumnForDataKey(
									formulaMonth1DataKey);
							SheetRowColumn src2 = sheetData.getProjectSheetData().getSheetRowColumnForDataKey(
									formulaMonth2DataKey);
							SheetRowColumn src3 = sheetData.getProjectSheetData().getSheetRowColumnForDataKey(
									formulaMonth3DataKey);

							if (src1 == null || src2 == null || src3 == null) {
								log.debug("Couldn't find monthly data for the the quarterly formula snippit: "
										+ patternGroup);
								if (src1 == null) {
									log.debug("Couldn't find a sheet/col/row reference for datakey: "
											+ formulaMonth1DataKey + " in sheet: " + sheetData.getSheetName());
								}
								if (src2 == null) {
									log.debug("Couldn't find a sheet/col/row reference for datakey: "
											+ formulaMonth2DataKey + " in sheet: " + sheetData.getSheetName());
								}
								if (src3 == null) {
									log.debug("Couldn't find a sheet/col/row reference for datakey: "
											+ formulaMonth3DataKey + " in sheet: " + sheetData.getSheetName());
								}
								isBlankFormula = true;
							} else {
								String updatedFormula = "AVERAGE(" + this.buildSheetRef(src1) + ","
										+ this.buildSheetRef(src2) + "," + this.buildSheetRef(src3) + ")";
								m.appendReplacement(sb, Matcher.quoteReplacement(updatedFormula));
								continue;
							}
						}
					} else if (patternGroup.startsWith("{SUM}$")) {
						if (quarterToMonthsMap == null) {
							quarterToMonthsMap = this.loadQuarterToMonthsMap(sheetData.getSheetKey());
						}

						// Fish out the dim like key from the pattern group
						// and add it to the dataKeyBuilder.
						List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
						for (String key : dataKeys) {
							specificKeyBuilder.push(key, timeKeys);
						}

						// Add the row or column, whichever one got set above!
						specificKeyBuilder.push(expansionAxisDataKeyBuilder);

						// Also add the filter elements (like keys).
						List<SheetFilter> filters = sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey());
						for (SheetFilter filter : filters) {
							specificKeyBuilder.push(filter.getDataLiKey(), filter.getHierarchyCategoryCode());
						}

						// Add in the fixed axis keys.
						specificKeyBuilder.push(fixedAxisDataKeyBuilder);

						// Using the time period key that was pushed above,
						// get all the months of the current time
						// period.
						List<String> months = quarterToMonthsMap.get(specificKeyBuilder.getTimeKey());

						// Remove the quarter time period key now that it
						// has been used to generate the monthly keys!
						specificKeyBuilder.remove(specificKeyBuilder.getTimeKey());

						if (months == null || months.size() != 3) {
							log.debug("Couldn't find monthly data for the the quarterly formula snippit: "
									+ patternGroup);
							isBlankFormula = true;
						} else {
							String month1 = months.get(0);
							String month2 = months.get(1);
							String month3 = months.get(2);

							// Create 3 keys to reflect each month in the
							// quarter.
							specificKeyBuilder.push(month1, HierarchyCategoryCode.TIME);
							String formulaMonth1DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
							specificKeyBuilder.pop();

							specificKeyBuilder.push(month2, HierarchyCategoryCode.TIME);
							String formulaMonth2DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
							specificKeyBuilder.pop();

							specificKeyBuilder.push(month3, HierarchyCategoryCode.TIME);
							String formulaMonth3DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);

							SheetRowColumn src1 = sheetData.getProjectSheetData().getSheetRowColumnForDataKey(
									formulaMonth1DataKey);
							SheetRowColumn src2 = sheetData.getProjectSheetData().getSheetRowColumnForDataKey(
									formulaMonth2DataKey);
							SheetRowColumn src3 = sheetData.getProjectSheetData().getSheetRowColumnForDataKey(
									formulaMonth3DataKey);

							if (src1 == null || src2 == null || src3 == null) {
								log.debug("Couldn't find monthly data for the the quarterly formula snippit: "
										+ patternGroup);
								if (src1 == null) {
									log.debug("Couldn't find a sheet/col/row reference for datakey: "
											+ formulaMonth1DataKey + " in sheet: " + sheetData.getSheetName());
								}
								if (src2 == null) {
									log.debug("Couldn't find a sheet/col/row reference for datakey: "
											+ formulaMonth2DataKey + " in sheet: " + sheetData.getSheetName());
								}
								if (src3 == null) {
									log.debug("Couldn't find a sheet/col/row reference for datakey: "
											+ formulaMonth3DataKey + " in sheet: " + sheetData.getSheetName());
								}
								isBlankFormula = true;
							} else {
								String updatedFormula = "SUM(" + this.buildSheetRef(src1) + ","
										+ this.buildSheetRef(src2) + "," + this.buildSheetRef(src3) + ")";
								m.appendReplacement(sb, Matcher.quoteReplacement(updatedFormula));
								continue;
							}
						}
					} else if (patternGroup.startsWith("{SPOT}$")) {
						if (quarterToMonthsMap == null) {
							quarterToMonthsMap = this.loadQuarterToMonthsMap(sheetData.getSheetKey());
						}

						// Fish out the dim like key from the pattern group
						// and add it to the dataKeyBuilder.
						List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
						for (String key : dataKeys) {
							specificKeyBuilder.push(key, timeKeys);
						}

						// Add the row or column, whichever one got set above!
						specificKeyBuilder.push(expansionAxisDataKeyBuilder);

						// Also add the filter elements (like keys).
						List<SheetFilter> filters = sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey());
						for (SheetFilter filter : filters) {
							specificKeyBuilder.push(filter.getDataLiKey(), filter.getHierarchyCategoryCode());
						}

						// Add in the fixed axis keys.
						specificKeyBuilder.push(fixedAxisDataKeyBuilder);

						// Using the time period key that was pushed above,
						// get the most recent month in the quarter
						List<String> months = quarterToMonthsMap.get(specificKeyBuilder.getTimeKey());

						if (months == null || months.size() <= 0) {
							isBlankFormula = true;
						} else {
							// Remove the quarter time period key now that it
							// has been used to generate the monthly keys!
							specificKeyBuilder.remove(specificKeyBuilder.getTimeKey());

							int mostRecentMonthIndex = months.size() - 1;
							String mostRecentTime = months.get(mostRecentMonthIndex);

							specificKeyBuilder.push(mostRecentTime, HierarchyCategoryCode.TIME);

							String formulaDataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
							SheetRowColumn src = sheetData.getProjectSheetData().getSheetRowColumnForDataKey(
									formulaDataKey);
							if (src == null) {
								log.debug("Couldn't find monthly data for the the quarterly formula: " + newFormula);

								log.debug("Couldn't find a sheet/col/row reference for datakey: " + formulaDataKey
										+ " in formula: " + newFormula + " in sheet: " + sheetData.getSheetName());
								isBlankFormula = true;
							} else {
								m.appendReplacement(sb, Matcher.quoteReplacement(this.buildSheetRef(src)));
								continue;
							}
						}
					} else if (patternGroup.startsWith("{PREVCOL}$")) {
						// Without a previous expansion key there is nothing
						// to reference.
						if (previousExpansionAxisDataKey == null) {
							isBlankFormula = true;
						} else {
							List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
							for (String key : dataKeys) {
								specificKeyBuilder.push(key, timeKeys);
							}

							// Add the previous row or column.
							specificKeyBuilder.push(previousExpansionAxisDataKey, timeKeys);

							// Also add the filter elements (like keys).
							List<SheetFilter> filters = sheetData.getProjectSheetData().getFilters(
									sheetData.getSheetKey());
							for (SheetFilter filter : filters) {
								specificKeyBuilder.push(filter.getDataLiKey(), filter.getHierarchyCategoryCode());
							}

							// Add in the fixed axis keys.
							specificKeyBuilder.push(fixedAxisDataKeyBuilder);

							String formulaDataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
							SheetRowColumn src = sheetData.getProjectSheetData().getSheetRowColumnForDataKey(
									formulaDataKey);
							if (src == null) {
								log.debug("Couldn't find a sheet/col/row reference for datakey: " + formulaDataKey
										+ " in formula: " + newFormula + " in sheet: " + sheetData.getSheetName());
								isBlankFormula = true;
							} else {
								m.appendReplacement(sb, Matcher.quoteReplacement(this.buildSheetRef(src)));
								continue;
							}
						}
					} else {
						// Fish out the dim like key from the pattern group
						// and add it to the dataKeyBuilder.
						List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
						for (String key : dataKeys) {
							specificKeyBuilder.push(key, timeKeys);
						}

						// Add the row or column, whichever one got set above!
						specificKeyBuilder.push(expansionAxisDataKeyBuilder);

						// Also add the filter elements (like keys).
						List<SheetFilter> filters = sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey());
						for (SheetFilter filter : filters) {
							specificKeyBuilder.push(filter.getDataLiKey(), filter.getHierarchyCategoryCode());
						}

						// Add in the fixed axis keys.
						specificKeyBuilder.push(fixedAxisDataKeyBuilder);

						String formulaDataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
						SheetRowColumn src = sheetData.getProjectSheetData().getSheetRowColumnForDataKey(formulaDataKey);
						if (src == null) {
							log.debug("Couldn't find a sheet/col/row reference for datakey: " + formulaDataKey
									+ " in formula: " + newFormula + " in sheet: " + sheetData.getSheetName());
							isBlankFormula = true;
						} else {
							m.appendReplacement(sb, Matcher.quoteReplacement(this.buildSheetRef(src)));
							continue;
						}
					}
					// A reference that failed to resolve stops the scan. The formula is then set
					// to null and no cell is created for it.
					break;
				}

				m.appendTail(sb);
				newFormula = (isBlankFormula) ? null : sb.toString();

				CellValue newCell = new CellValue();
				newCell.setDataKey(dataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES));

				CellValueDetail formulaValue = new CellValueDetail();
				formulaValue.setTimestamp(formula.getTimestamp());
				formulaValue.setUser(formula.getUser());

				if (newFormula != null) {
					formulaValue.setFormula(newFormula);
					formulaValue.setSystemGenerated(SystemGenerated.HierarchyFormula);

					newCell.setValue(formulaValue);

					if (expansionDirection == FormulaDirection.COLUMN) {
						formulaValues.add(new FormulaValue(newCell,
								axisDataKeyMap.get(expansionAxisDataKey.toUpperCase()),
								axisDataKeyMap.get(formula.getAxisDataKey().toUpperCase())));
					} else {
						formulaValues.add(new FormulaValue(newCell,
								axisDataKeyMap.get(formula.getAxisDataKey().toUpperCase()),
								axisDataKeyMap.get(expansionAxisDataKey.toUpperCase())));
					}
				}

				previousExpansionAxisDataKey = expansionAxisDataKey;

				// Only the filter keys stay on the builder between positions. Row and column keys
				// are pushed again each time.
				dataKeyBuilder.pop(filterOnlyPopToCount);
			}
		}

		// Formula cells in a historical period are dropped.
		formulaValues = redactFormulas(formulaValues, sheetData, tpf, project);

		return formulaValues;
	}

	private String buildSheetRef(SheetRowColumn src) {
		return "'" + src.getSheetName() + "'!$" + src.getColumn() + "$" + src.getRow();
	}

	private List<FormulaValue> getAggregationFormulaValues(SheetData sheetData, FormulaDirection expansionDirection) {
		List<FormulaValue> formulaValues = new ArrayList<FormulaValue>();

		// Note this returns formulas depending on the call for the
		// heirarchy passed in - which is based on the axis for the sheet.
		List<HierarchyFormula> formulas = this.hierarchyService.listAggregationFormulas(
				(expansionDirection == FormulaDirection.COLUMN) ? sheetData.getRowHierarchy() : sheetData
						.getColumnHierarchy());

		// Generate aggregration formulas by stepping through the rows
		// and building up the specific cell keys.
		DataKeyBuilder dataKeyBuilder = new DataKeyBuilder(10);
		for (SheetFilter filter : sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey())) {
			dataKeyBuilder.push(filter.getDataLiKey(), filter.getHierarchyCategoryCode());
		}
		int filtersOnlyPopToCount = dataKeyBuilder.getKeys().size();
		List<SheetHeaderNode> expansionDirectionNodes = (expansionDirection == FormulaDirection.COLUMN) ? sheetData
				.getColumnLeafNodes() : sheetData.getRowLeafNodes();
		Map<String, SheetHeaderNode> dataKeyToNodeMap = sheetData.getAxisDataKeyMap();

		List<String> timeKeys = sheetData.getProjectSheetData().getPeriodIds();
		for (HierarchyFormula formula : formulas) {
			String newFormula = formula.getFormula();

			// The fixed axis key will remain the same.
			String fixedAxisDataKey = formula.getAxisDataKey();
			dataKeyBuilder.push(fixedAxisDataKey, timeKeys);
			int fixedAxisPopToCount = dataKeyBuilder.getKeys().size();
			for (SheetHeaderNode expansionAxisNode : expansionDirectionNodes) {
				String expansionAxisDataKey = expansionAxisNode.getAxisDataKey();

				dataKeyBuilder.push(expansionAxisDataKey, timeKeys);

				// Every $key in the aggregation formula becomes a reference to this sheet at that
				// key crossed with the current leaf.
				Matcher m = ExpressionCalculator.dollarAxisDatakeyPattern.matcher(newFormula);
				StringBuffer sb = new StringBuffer(newFormula.length());
				while (m.find()) {
					String patternGroup = m.group();

					String dollarAxisDataKey = patternGroup;
					String axisDataKey = dollarAxisDataKey.substring(1);

					SheetRowColumn src;
					if (expansionDirection == FormulaDirection.COLUMN) {
						src = new SheetRowColumn(sheetData.getSheetName(), sheetData.getSheetKey(), axisDataKey,
								expansionAxisDataKey);
					} else {
						src = new SheetRowColumn(sheetData.getSheetName(), sheetData.getSheetKey(),
								expansionAxisDataKey, axisDataKey);
					}

					String sheetRef = this.buildSheetRef(src);
					m.appendReplacement(sb, Matcher.quoteReplacement(sheetRef));
				}
				m.appendTail(sb);
				String expandedFormula = sb.toString();

				CellValue newCell = new CellValue();
				newCell.setDataKey(dataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES));

				CellValueDetail formulaValue = new CellValueDetail();
				formulaValue.setTimestamp(formula.getTimestamp());
				formulaValue.setUser(formula.getUser());

				// Tell the front end this is a system-generated cell value
				formulaValue.setSystemGenerated(SystemGenerated.Subtotal);

				if (expandedFormula != null) {
					formulaValue.setFormula(expandedFormula);

					newCell.setValue(formulaValue);

					if (expansionDirection == FormulaDirection.COLUMN) {
						formulaValues.add(new FormulaValue(newCell, expansionAxisNode, dataKeyToNodeMap
								.get(fixedAxisDataKey.toUpperCase())));
					} else {
						formulaValues.add(new FormulaValue(newCell, dataKeyToNodeMap.get(fixedAxisDataKey
								.toUpperCase()), expansionAxisNode));
					}
				}

				dataKeyBuilder.pop(fixedAxisPopToCount);
			}

			dataKeyBuilder.pop(filtersOnlyPopToCount);
		}

		return formulaValues;
	}

	/**
	 * Find all the months for all the quarters for the sheet passed in. Return
	 * a map of quarter periods to to months in the quarter.
	 * 
	 * @param sheetKey
	 * @return
	 */
	private Map<String, List<String>> loadQuarterToMonthsMap(int sheetKey) {
		// Pull up a list of all the monthly time periods that
		// belong to a quarter overlapping the sheet's dates.
		String sql = "select p1.period_id as p1, p2.period_id as p2 from sheet_definition sd, time_period p0, time_period p1, time_period p2 where sd.sheet_definition_sk = ? and p0.start_dt <= sd.end_dt and p0.end_dt >= sd.start_dt and p0.period_type_cd = ? and p0.period_id = p1.period_id and p2.period_type_cd=? and p2.start_dt >= p1.start_dt and p2.start_dt <= p1.end_dt order by p2.start_dt";
		Map<String, List<String>> quarterToMonthsMap = this.jdbcTemplate.query(sql,
				new ResultSetExtractor<Map<String, List<String>>>() {
					public Map<String, List<String>> extractData(ResultSet rs) throws SQLException {
						Map<String, List<String>> map = new HashMap<String, List<String>>();
						String period1;
						String period2;
						List<String> months;
						while (rs.next()) {
							period1 = rs.getString("p1");
							period2 = rs.getString("p2");

							months = map.get(period1);
							if (months == null) {
								months = new ArrayList<String>();
								map.put(period1, months);
							}

							months.add(period2);
						}
						return map;
					}
				}, sheetKey, "QUARTER", "MONTH");

		return quarterToMonthsMap;
	}

	/**
	 * @param projectId
	 * @param iterationId
	 * @param values
	 * @param defaultDps
	 *            The default data point source (sheet). If the CellValue
	 *            instance has an assigned source, that source will override the
	 *            default.
	 * @param lastUpdate
	 */
	@Transactional(rollbackFor = { Throwable.class }, readOnly = false, propagation = Propagation.REQUIRED)
	public Project saveCellValuesAndComments(int projectId, int iterationId, List<SheetCellValueOverride> values,
			DataPointSource defaultDps, long lastUpdate) {
		Project project = configService.getProject(projectId);

		// Optimistic check: the caller must send the project's last update time. Any mismatch
		// rejects the save.
		if (lastUpdate != project.getUpdatedTimeMillis()) {
			log.error("The incoming update time=" + lastUpdate + " does not match the expected time="
					+ project.getUpdatedTimestamp().getTime() + ".  The project was updated by user: "
					+ project.getUpdatedByUser());
			throw new StressUpToDateException(project.getUpdatedByUser());
		}

		// SAVE PROJECT TO SET THE LAST_UPD_DTTM FIELD!
		project = configService.saveProject(project);

		Set<String> cellValuesKeysWithComments = project.isRequireComments() ? new HashSet<String>() : null;

		Timestamp updateDTTM = project.getUpdatedTimestamp();
		String user = RiskSessionHolder.getSession().getUser().getName();

		TimePeriodFinder tpFinder = new TimePeriodFinder();

		List<DataPointValue> dataPointValues = new ArrayList<DataPointValue>();
		String lockedProjects = null;
		Set<Integer> sheetKeys = new HashSet<Integer>();
		boolean cellValueDataChanged = false;

		// Collect the distinct filters (one per hierarchy) of all the
		// overrides.
		Set<Integer> foundFilters = new HashSet<Integer>();
		List<SheetFilter> filters = new ArrayList<SheetFilter>();
		for (SheetCellValueOverride value : values) {
			sheetKeys.add(value.getSheetId());

			if (value.getFilters() != null) {
				for (SheetFilter filter : value.getFilters()) {
					if (!foundFilters.contains(filter.getHierarchyKey())) {
						foundFilters.add(filter.getHierarchyKey());
						filters.add(filter);
					}
				}
			}

			for (CellValue cellValue : value.getValues()) {
				Collection<String> liKeys = new ArrayList<String>();
				TimePeriod timePeriod = null;
				DataPointValue dataPointValue = null;
				DataPointSource dps = defaultDps;
				if (cellValue.getDataKey() == null) {
					throw new StressException("services.sheet.datakey.not.provided.txt");
				}

				// If a specific source is set then use that
				// source for the save instead of the default source passed
				// into this method.
				dps = (cellValue.getDataPointSource() != null) ? cellValue.getDataPointSource() : defaultDps;

				// Split the data key into the time period and the line item keys.
				for (String liKey : cellValue.getDataKey().split("@")) {
					TimePeriod tp = tpFinder.getTimePeriodById(liKey.toString());
					if (tp == null) {
						liKeys.add(liKey);
					} else {
						timePeriod = tp;
					}
				}

				if (timePeriod == null) {
					String timeHierarchyCategoryName = this.hierarchyService.getTimeHierarchyCategory().getName();
					throw new StressException("services.sheet.time.likey.not.found.fmt.txt", new String[] {
							timeHierarchyCategoryName, cellValue.getDataKey() });
				}

				if (cellValue.getValue() != null && cellValue.getValue().getValue() != null) {
					// First report out that you cannot change the locked
					// project.
					if (lockedProjects == null) {
						lockedProjects = configService.getLockedProjects(String.valueOf(projectId));
						if (!lockedProjects.isEmpty()) {
							throw new StressException("services.project.not.allow.updates.on.locked.txt",
									new Object[] { lockedProjects });
						}
					}

					MeasureValue measureValue = new MeasureValue(cellValue.getValue().getValue());
					if (measureValue.getType() != null) {
						dataPointValue = new DataPointValue(dps, 0, measureValue.getType(), liKeys, timePeriod.getId(),
								measureValue.getValue(), projectId, iterationId, DataPointScope.project, user,
								updateDTTM, null, cellValue.getSource());
						dataPointValues.add(dataPointValue);

						cellValueDataChanged = true;
					}
				}

				CellValueDetail comment = cellValue.getComment();
				if (comment != null) {
					String commentValue = comment.getValue();
					if (commentValue != null && !commentValue.isEmpty()) {
						// Note the cells with a comment for the required
						// comment check.
						if (project.isRequireComments()) {
							cellValuesKeysWithComments.add(cellValue.getDataKey());
						}

						dataPointValue = new DataPointValue(dps, 0, DataPointType.comment, liKeys, timePeriod.getId(),
								commentValue, projectId, iterationId, DataPointScope.project, user, updateDTTM, null,
								cellValue.getSource());
						dataPointValues.add(dataPointValue);
					}
				}
			}
		}

		// If there are actual cell value then check security.
		if (cellValueDataChanged) {
			List<I18NMessage> errors = null;

			// Get the data keys so honoring dimensional visibility and security.
			int[] allSheetKeys = new int[sheetKeys.size()];
			Iterator<Integer> it = sheetKeys.iterator();
			for (int i = 0; i < sheetKeys.size(); i++) {
				allSheetKeys[i] = it.next();
			}

			// Get the project sheet data with all the sheets.
			ProjectSheetData projSheetData = this.getProjectSheetData(project, filters, false,
					project.getCurrentIterationKey(), false, allSheetKeys);

			// Now cache a mapping of dataKeys to nodes for the sheets.
			Map<Integer, Map<String, SheetHeaderNode[]>> sheetKeyToNodesMap = new HashMap<Integer, Map<String, SheetHeaderNode[]>>();
			DataKeyBuilder dkb = new DataKeyBuilder();

			for (SheetCellValueOverride value : values) {
				for (CellValue cellValue : value.getValues()) {
					if (cellValue.getValue() != null && cellValue.getValue().getValue() != null) {
						// Values need a comment when the project requires
						// comments.
						if (project.isRequireComments()) {
							if (!cellValuesKeysWithComments.contains(cellValue.getDataKey())) {
								if (errors == null) {
									errors = new MessageLoggingArrayList<I18NMessage>();
								}

								errors.add(new I18NMessage("services.sheet.no.required.comment.fmt.txt",
										new Object[] { cellValue.getSource() }));
							}
						}

						// See if the sheet rows and columns need to be stepped through to collect the leaf nodes and then put into a cache.
						Map<String, SheetHeaderNode[]> nodesMap = sheetKeyToNodesMap.get(value.getSheetId());
						if (nodesMap == null) {
							sheetKeyToNodesMap.put(value.getSheetId(), nodesMap = new HashMap<String, SheetHeaderNode[]>());

							dkb.clear();

							// Add the filters.
							for (SheetFilter filter : projSheetData.getFilters(value.getSheetId())) {
								dkb.push(filter.getDataLiKey(), filter.getHierarchyCategoryCode());
							}

							SheetData sheetData = projSheetData.getSheetData(value.getSheetId());
							// Each row and column leaf pair, plus the filters, is rebuilt into a
							// full data key. This gives a lookup from a saved key to its header
							// nodes for each sheet.
							for (SheetHeaderNode row : sheetData.getRowLeafNodes()) {
								int rowPopLevel = row.push(dkb);
								for (SheetHeaderNode col : sheetData.getColumnLeafNodes()) {
									int colPopLevel = col.push(dkb);
									nodesMap.put(dkb.generate(DataKeyBuilder.ALL_HIER_CODES),
											new SheetHeaderNode[] { row, col });
									dkb.pop(colPopLevel);
								}
								dkb.pop(rowPopLevel);
							}
						}

						SheetHeaderNode[] nodes = nodesMap.get(cellValue.getDataKey());
						if (nodes == null) {
							if (errors == null) {
								errors = new MessageLoggingArrayList<I18NMessage>();
							}

							errors.add(new I18NMessage("services.sheet.bad.datakey.fmt.txt", new Object[] { cellValue
									.getSource() }));
						} else {
							// If a cell value with security already exists
							// then its read-only flag decides; the nodes
							// are not checked.
							CellValue cvWithSecurity = projSheetData.getCellValue(cellValue.getDataKey());
							if (cvWithSecurity != null) {
								if (cvWithSecurity.isReadOnly() != null && cvWithSecurity.isReadOnly()) {
									if (errors == null) {
										errors = new MessageLoggingArrayList<I18NMessage>();
									}

									errors.add(new I18NMessage("services.sheet.no.write.data.fmt.txt", new Object[] { cellValue
											.getSource() }));
								}
							} else {
								if (nodes[0].isReadOnly(AccessDenyWriteReason.DENY_WRITE)
										|| nodes[1].isReadOnly(AccessDenyWriteReason.DENY_WRITE)) {
									if (errors == null) {
										errors = new MessageLoggingArrayList<I18NMessage>();
									}

									errors.add(new I18NMessage("services.sheet.no.write.data.fmt.txt",
											new Object[] { cellValue.getSource() }));
								}
								if (nodes[0].isReadOnly(AccessDenyWriteReason.HISTORY)
										|| nodes[1].isReadOnly(AccessDenyWriteReason.HISTORY)) {
									if (errors == null) {
										errors = new MessageLoggingArrayList<I18NMessage>();
									}

									errors.add(new I18NMessage("services.sheet.no.write.history.fmt.txt",
											new Object[] { cellValue.getSource() }));
								}
							}
						}
					}
				}
			}

			if (errors != null) {
				throw new StressValidationException("services.sheet.save.failure.txt", errors);
			}
		}

		this.dataLoadService.createDataPointValues(dataPointValues);
		log.debug("Updated project time=" + project.getUpdatedTimestamp().getTime());
		return project;
	}
}
