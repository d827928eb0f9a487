package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.AccessDenyWriteReason;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.services.AccessControlService;
import com.ralnoro.stress.rest.services.KeyService;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.Utils;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableInt;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Specialized row mapper that know how to deal with a SQL statement that returns columns from
 * sheet_template_axis, hierarchy_line_item and dimension_member tables. This mapper builds a tree
 * structure of SheetHeaderNode objects out of the returned rows and stores it in the rootNodesByAxis map.
 * <p>
 * Each row returned by a query will return Hierarchy line items. This may result in a many to one
 * relationship between SheetHeaderNode objects and hierarchy line items. This mapper builds the
 * SheetHeaderNode structure by storing each unique dimension member in a liKeysToNode map to be
 * used when building the tree. The tree structure is based off of comparing the parentLineItemKey
 * in the returned resultset and any dimension members in the liKeyToNode map. Once the
 * SheetHeaderNode is created from a row, this mapper compares the current row's parentLineItemKey
 * with all the hierarchy line items in the liKeyToNode map. If any matches are found, then the
 * SheetHeaderNode is added to the list of children in each matching parent's children list. We
 * have to do this in case the same dimension member appears at more than one place in the tree.
 * </p>
 */
@SuppressWarnings("unchecked")
public class SheetHeaderNodeMapper implements RowMapper<SheetHeaderNode> {

	/**
	 * Root node hierarchy structure. This map is used to store the root nodes of the hierarchies
	 * of each axis. Only the root nodes are stored in this map. Children nodes are returned by
	 * SheetHeaderNode.getChildren.
	 */
	private Map<SheetTemplateAxis.Axis, List<SheetHeaderNode>> rootNodesByAxis = new HashMap<SheetTemplateAxis.Axis, List<SheetHeaderNode>>();
	/**
	 * All dimension members already processed. This map is used when creating the SheetHeaderNode
	 * tree structure. Before creating a new list of parent, this map is queried to find all parent
	 * nodes (by line item key). If more than one value is returned, then the current node is the
	 * child for each of those returned parents.
	 */
	private Map<String, List<SheetHeaderNode>> liKeysToNode = new HashMap<String, List<SheetHeaderNode>>();
	/**
	 * Maximum order number for each axis in the result set.
	 */
	private Map<SheetTemplateAxis.Axis, Integer> axisMaxOrder = new HashMap<SheetTemplateAxis.Axis, Integer>();
	/**
	 * Maximum depth for each axis in the result set.
	 */
	private Map<SheetTemplateAxis.Axis, Integer> axisMaxDepth = new HashMap<SheetTemplateAxis.Axis, Integer>();
	/**
	 * Restric the dimension members of the axis to the supplied list. If the dimension member's
	 * hierarchy key is not in the returned map, then no restriction is needed.
	 */
	private Map<Integer, List<String>> memberRefinements = new HashMap<Integer, List<String>>();
	/**
	 * Axis to count of rows.
	 */
	private Map<SheetTemplateAxis.Axis, MutableInt> axisToCount = new HashMap<SheetTemplateAxis.Axis, MutableInt>();
	/**
	 * Current sheet name being used. Used for exception handling.
	 */
	private String sheetName;
	/**
	 * The jdbc template to perform queries for this mapper if needed.
	 */
	private final JdbcTemplate jdbcTemplate;
	/**
	 * Maximum size allowed of a hierarchy to add to a sheet.
	 */
	private final int maximunNodesInHierarchyAllowed;
	/**
	 * Mapping of axis to boolean flag indicating whether level numbers are missing for the axis.
	 */
	private Map<SheetTemplateAxis.Axis, Boolean> axisToMissingLevels = new HashMap<SheetTemplateAxis.Axis, Boolean>();
	/**
	 * Variable shock nodes grouped by their line item key.
	 */
	private Map<String, List<IVariableShockInfo>> varShockItems;
	/**
	 * ResultSet mappper to extract the dimension members the axes of the sheet are restricted to.
	 * This extractor sets the memberRefinements Map.
	 */
	private static class MemberMapper implements RowMapper<String> {

		private Map<Integer, List<String>> memberRefinements;

		/**
		 * Constructor that takes the map to fill with the restricted members by hierarchy key.
		 * @param memberRefinements mapping of hierarchy key to the upper-cased line item keys.
		 */
		public MemberMapper(Map<Integer, List<String>> memberRefinements) {
			this.memberRefinements = memberRefinements;
		}

		/*
		 * (non-Javadoc)
		 * @see org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet, int)
		 */
		@Override
		public String mapRow(ResultSet rs, int rowNum) throws SQLException {
			int hierKey = rs.getInt("hierarchy_definition_sk");
			String member = rs.getString("li_key");
			List<String> members = memberRefinements.get(hierKey);
			if (members == null) {
				memberRefinements.put(hierKey, members = new ArrayList<String>());
			}
			// Keys are stored upper-cased so the later lookup in mapRow, which upper-cases li_key
			// too, matches regardless of case.
			members.add(member.toUpperCase());
			return member;
		}
	}

	/**
	 * Constructor that sets up the row mapper.
	 * @param jdbcTemplate the jdbc template to handle the SQL of this mapper.
	 */
	public SheetHeaderNodeMapper(final JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
		this.maximunNodesInHierarchyAllowed = AppSettings.getMaxNodesInHierarchyAllowed();
	}


	/**
	 * Build a SQL statement to get the items for each header and contains the scenario and period
	 * information.
	 * @param sheetKey the current sheet key.
	 * @param sheetName the current sheet name, only used for exception handling
	 * @return the SQL statement to extract the axis items, scenario and time.
	 */
	public String getSQL(int sheetKey, String sheetName) {
		// Kept only for the too-large hierarchy message thrown from rememberNode; getSQL must run
		// before the result rows are mapped.
		this.sheetName = sheetName;
		String axisList = Utils.toLists("sta.axis_cd", new SheetTemplateAxis.Axis[] { SheetTemplateAxis.Axis.X, SheetTemplateAxis.Axis.Y }, "Code", Utils.VM.Parens, Utils.VM.Quote);
		Collection<String> userWorkGroups = AccessControlService.accessControlService.getUserWorkgroups();
		String securityJoin = " left join workgroup_membership wm on wm.object_type_cd = '" + ObjectType.DimensionMember.getCode() + "'" + " and wm.object_sk = hli.dimension_member_sk" + " and wm.permission_cd = '" + AccessPermission.READ.getCode()
				+ "'";
		// A member with no workgroup row is readable by everyone; otherwise one of the user's
		// workgroups must match. With no workgroups, only unrestricted members pass.
		String securityWhere = " and (workgroup_nm is null" + (!userWorkGroups.isEmpty() ? " or " + Utils.toLists("workgroup_nm", userWorkGroups, Utils.VM.Quote) : "") + ")";
		// first query collects the members each hierarchy of the sheet is restricted to
		String sql = "select distinct sta.hierarchy_definition_sk, hli.li_key from sheet_definition sd " + "join sheet_template_axis sta on sd.sheet_template_sk = sta.sheet_template_sk and " + Utils
				.toLists("sta.axis_cd", new SheetTemplateAxis.Axis[] { SheetTemplateAxis.Axis.X, SheetTemplateAxis.Axis.Y, SheetTemplateAxis.Axis.Hidden }, "Code", Utils.VM.Parens, Utils.VM.Quote) + " "
				+ "join sheet_template_axis_member stam on sta.sheet_template_axis_sk = stam.sheet_template_axis_sk " + "join hierarchy_line_item hli on stam.li_key = hli.li_key "
				+ "and sta.hierarchy_definition_sk = hli.hierarchy_definition_sk " + "and hli.level_no >= sta.start_level_no and hli.level_no <= end_level_no " + "where sd.sheet_definition_sk = "
				+ sheetKey;
		// Fills memberRefinements before the main query runs, so mapRow can filter rows;
		// hierarchies with no rows here stay unrestricted.
		jdbcTemplate.query(sql, new MemberMapper(memberRefinements));

		// The scenario branch builds a two-level tree: each scenario is a root at level 1 with
		// li_order_no -1, and its loaded variable shocks are children at level 2. The final order
		// by axis, order, level and line item order returns parents before children, which the
		// tree building in mapRow relies on.
		sql = DimensionMemberMapper.withDimensionMemberResolvedS(sheetKey) + ", scenario_line_item as " + "( select sta.hierarchy_definition_sk, li_key, scenario_nm as member_nm, null as parent_li_key, -1 as li_order_no, "
				+ "1 as level_no, dd.dimension_definition_sk, scen.updated_dttm " + "from sheet_definition sd " + "join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk AND " + axisList + " "
				+ "join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk " + "join dimension_definition dd "
				+ "on dd.dimension_definition_sk = hd.dimension_definition_sk and dd.dimension_cd = " + Dimension.DimensionType.SCENARIO.getCode() + " "
				+ "join scenario_definition scen on scen.project_definition_sk = sd.project_definition_sk " + "where sd.sheet_definition_sk = " + sheetKey + " "
				+ "union select distinct sta.hierarchy_definition_sk, vs.li_key, vs.shock_nm as member_nm, scen.li_key as parent_li_key, 0 as li_order_no, " + "2 as level_no, dd.dimension_definition_sk, scen.updated_dttm "
				+ "from sheet_definition sd " + "join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk AND " + axisList + " "
				+ "join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk "
				+ "join dimension_definition dd on dd.dimension_definition_sk = hd.dimension_definition_sk and dd.dimension_cd = " + Dimension.DimensionType.SCENARIO.getCode() + " "
				+ "join scenario_definition scen on scen.project_definition_sk = sd.project_definition_sk "
				+ "join variable_shock vs on vs.scenario_definition_sk = scen.scenario_definition_sk " + "where vs.data_loaded_flg=1 AND sd.sheet_definition_sk = " + sheetKey + " "
				+ "order by li_order_no, member_nm) " + "select sta.axis_cd, sta.hierarchy_definition_sk, sta.order_no, sta.subtotal_cd, "
				+ "sli.li_key, '' as cps_member_cd, sli.parent_li_key, sli.li_order_no, sli.dimension_definition_sk, sli.member_nm, null as format_cd, " + "sli.level_no, "
				+ "0 as aggregation_cd, null as contra_flg, 0 as formula_cd, null as formula_txt, null as created_user_id, sli.updated_dttm as created_dttm, "
				+ "CURRENT_DATE as period_end_dt, CURRENT_DATE as as_of_dt, null as period_id, " + Dimension.DimensionType.SCENARIO.getCode() + " as dimension_cd " + "from sheet_definition sd "
				+ "join sheet_template_axis sta " + "on sta.sheet_template_sk = sd.sheet_template_sk and " + axisList + " "
				+ "join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk " + "join object_level ol on ol.object_type_cd = '" + ObjectType.Hierarchy.getCode() + "' "
				+ "and ol.object_sk = sta.hierarchy_definition_sk "
				+ "join scenario_line_item sli on sli.hierarchy_definition_sk = sta.hierarchy_definition_sk and sli.level_no = ol.level_no "
				+ "and sli.level_no >= sta.start_level_no and sli.level_no <= sta.end_level_no " + "where sd.sheet_definition_sk = " + sheetKey + " " + "union "
				+ "select distinct sta.axis_cd, sta.hierarchy_definition_sk, sta.order_no, sta.subtotal_cd, "
				+ "dm.li_key, dm.cps_member_cd, hli.parent_li_key, hli.li_order_no, dm.dimension_definition_sk, dm.member_nm, dm.format_cd, "
				+ "hli.level_no, dm.aggregation_cd, dm.contra_flg, dm.formula_cd, dm.formula_txt, dm.created_user_id, dm.created_dttm, "
				+ "CURRENT_DATE as period_end_dt, CURRENT_DATE as as_of_dt, null as period_id, " + "dd.dimension_cd " + "from sheet_definition sd " + "join sheet_template_axis sta "
				+ "on sta.sheet_template_sk = sd.sheet_template_sk and " + axisList + " " + "join hierarchy_line_item hli "
				+ "on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk and hli.level_no >= sta.start_level_no and hli.level_no <= sta.end_level_no "
				+ "join dimension_member_resolved dm on dm.dimension_member_sk = hli.dimension_member_sk " + securityJoin + " "
				+ "join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk " + "join dimension_definition dd "
				+ "on dd.dimension_definition_sk = hd.dimension_definition_sk " + "and not " + Utils.toLists("dd.dimension_cd", new Dimension.DimensionType[] { Dimension.DimensionType.TIME, Dimension.DimensionType.SCENARIO }, "Code", Utils.VM.Parens)
				+ " " + "where sd.sheet_definition_sk = " + sheetKey + securityWhere + " union "
				+ "select distinct sta.axis_cd, sta.hierarchy_definition_sk, sta.order_no, sta.subtotal_cd, "
				+ "dm.li_key, dm.cps_member_cd, hli.parent_li_key, hli.li_order_no, dm.dimension_definition_sk, dm.member_nm, dm.format_cd, "
				+ "hli.level_no, dm.aggregation_cd, dm.contra_flg, dm.formula_cd, dm.formula_txt, dm.created_user_id, dm.created_dttm, "
				+ "tp.end_dt as period_end_dt, p.as_of_dt as as_of_dt, tp.period_id, " + "dd.dimension_cd " + "from sheet_definition sd " + "join sheet_template_axis sta "
				+ "on sta.sheet_template_sk = sd.sheet_template_sk and " + axisList + " " + "join hierarchy_line_item hli "
				+ "on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk and hli.level_no >= sta.start_level_no and hli.level_no <= sta.end_level_no "
				+ "join dimension_member_resolved dm on dm.dimension_member_sk = hli.dimension_member_sk " + securityJoin + " "
				+ "join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk " + "join dimension_definition dd "
				+ "on dd.dimension_definition_sk = hd.dimension_definition_sk " + "and dd.dimension_cd = " + Dimension.DimensionType.TIME.getCode() + " "
				+ "join time_period tp on tp.period_id = dm.period_id and tp.start_dt <= sd.end_dt and tp.end_dt >= sd.start_dt " + "join project_definition p on p.project_definition_sk = sd.project_definition_sk "
				+ "where sd.sheet_definition_sk = " + sheetKey + securityWhere + " " + "order by axis_cd, order_no, level_no, li_order_no, member_nm";
		return sql;
	}

	/**
	 * Get the max order for an axis.
	 * @param axis the axis code.
	 * @return the maximum order number.
	 */
	public int getMaxOrder(SheetTemplateAxis.Axis axis) {
		Integer i = axisMaxOrder.get(axis);
		return i == null ? 0 : i;
	}

	/**
	 * Get the max depth for an axis.
	 * @param axis the axis code.
	 * @return the maximum depth number.
	 */
	public int getMaxDepth(SheetTemplateAxis.Axis axis) {
		Integer i = axisMaxDepth.get(axis);
		return i == null ? 0 : i;
	}

	/**
	 * Get the root level nodes for an axis.
	 * @param axis the axis code.
	 * @return the root level nodes.
	 */
	public List<SheetHeaderNode> getNodes(SheetTemplateAxis.Axis axis) {
		return rootNodesByAxis.get(axis);
	}

	/**
	 * Get the Map of variable shock items for this sheet.
	 * @return Map of variable shock items by line item key.
	 */
	public Map<String, List<IVariableShockInfo>> getVariableShockItems() {
		return varShockItems;
	}

	/**
	 * Get the count of rows for an axis.
	 * @param axis the axis code.
	 * @return the count of rows.
	 */
	public int getAxisCount(SheetTemplateAxis.Axis axis) {
		MutableInt count = axisToCount.get(axis);
		return count != null ? count.intValue() : 0;
	}

	/**
	 * Does the given axis have missing levels?
	 * @param axis the axis code.
	 * @return true if missing levels, false otherwise.
	 */
	public boolean hasMissingLevels(SheetTemplateAxis.Axis axis) {
		return axisToMissingLevels.get(axis) != null ? axisToMissingLevels.get(axis) : false;
	}

	/**
	 * Get a list of member refinements for a given hierarchy key.
	 * @param hierKey the hierarchy key.
	 * @return a list of member refinement codes (could be null)
	 */
	public List<String> getMemberRefinements(Integer hierKey) {
		return memberRefinements.get(hierKey);
	}

	/*
	 * (non-Javadoc)
	 * @see org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet, int)
	 */
	@Override
	public SheetHeaderNode mapRow(ResultSet rs, int rowNum) throws SQLException {
		// The axis code in the row is matched by axis code, as the axis mappers elsewhere do.
		SheetTemplateAxis.Axis axis = SheetTemplateAxis.Axis.valueOfCode(rs.getString("axis_cd"));
		// The counter is created before the refinement filter, so an axis whose rows are all
		// filtered out still reports a count of 0.
		MutableInt count = axisToCount.get(axis);
		if (count == null) {
			count = new MutableInt(0);
			axisToCount.put(axis, count);
		}
		int hierKey = rs.getInt("hierarchy_definition_sk");
		String liKey = rs.getString("li_key");
		// only create nodes for the members the hierarchy is restricted to
		List<String> members = memberRefinements.get(hierKey);
		// Returning null skips the row, and none of the maps are updated for it. A null li_key
		// would throw here whenever the hierarchy has refinements.
		if (members != null && !members.contains(liKey.toUpperCase())) {
			return null;
		}
		SheetHeaderNode node = new SheetHeaderNode();
		// go ahead and populate the node details
		node.setLiKey(liKey);
		node.setCPSMemberCode(rs.getString("cps_member_cd"));
		node.setName(rs.getString("member_nm"));
		node.setOrder(rs.getInt("order_no"));
		node.setLevelNum(rs.getInt("level_no"));
		node.setDimensionKey(rs.getInt("dimension_definition_sk"));
		node.setDimensionType(Dimension.DimensionType.valueOfCode(rs.getInt("dimension_cd")));
		if (node.getDimensionType() == Dimension.DimensionType.TIME) {
			Date periodEndDt = rs.getDate("period_end_dt");
			Date asOfDt = rs.getDate("as_of_dt");
			// period containing as of date is not read-only
			if (periodEndDt.before(asOfDt)) {
				node.addReadOnlyReason(AccessDenyWriteReason.HISTORY);
			}
		}
		node.setHierarchyKey(hierKey);
		node.setPeriodId(rs.getString("period_id"));
		node.setContra(rs.getInt("contra_flg"));
		node.setAggregationType(HierarchyLineItem.AggregationType.valueOfCode(rs.getInt("aggregation_cd")));
		node.setFormula(rs.getString("formula_txt"));
		node.setFormulaCode(rs.getInt("formula_cd"));
		node.setFormat(rs.getString("format_cd"));
		node.setUpdatedUser(rs.getString("created_user_id"));
		node.setUpdatedDate(rs.getTimestamp("created_dttm"));
		node.setSubtotalCode(SheetTemplateAxis.AxisSubtotalCode.valueOfCode(rs.getString("subtotal_cd")));
		node.setAxis(axis);
		Integer maxOrder = axisMaxOrder.get(axis);
		// Keeps the highest axis order seen so far; for example, orders 1, 2, 2 give a max order
		// of 2.
		if (maxOrder == null || maxOrder < node.getOrder()) {
			axisMaxOrder.put(axis, node.getOrder());
		}
		// decide if it's a rootHierarchy level or not
		String parentLiKey = rs.getString("parent_li_key");
		// A line item can appear at several places in the tree, so every earlier copy of the
		// parent receives the new node.
		List<SheetHeaderNode> parentNodes = liKeysToNode.get(parentLiKey);
		if (parentNodes == null) {
			// With no known parent, an order-1 node is a root. A deeper-order node is attached
			// under the nodes of the previous order instead.
			if (node.getOrder() == 1) {
				// the new node does not have a parent retrieved from the resultset but the current
				// order is 1 so it is a rootHierarchy node.
				List<SheetHeaderNode> rootLevelNodes = rootNodesByAxis.get(axis);
				if (rootLevelNodes == null) {
					rootLevelNodes = new ArrayList<SheetHeaderNode>();
					rootNodesByAxis.put(axis, rootLevelNodes);
				}
				rootLevelNodes.add(rememberNode(liKeysToNode, node, axis, count));
			} else {
				if (!addChild(getNodes(axis), node, liKeysToNode, axis, count)) {
					// Marks the axis as having gaps when no order-minus-one node could take the
					// child. The node may already be attached to some parents at this point.
					axisToMissingLevels.put(axis, true);
				}
			}
		} else {
			for (SheetHeaderNode parentNode : parentNodes) {
				parentNode.addChild(rememberNode(liKeysToNode, node, axis, count));
			}
		}
		// compute the depth by traversing parents
		int depth = 1;
		SheetHeaderNode parent = node.getParent();
		while (parent != null) {
			depth++;
			parent = parent.getParent();
		}
		Integer maxDepth = axisMaxDepth.get(axis);
		if (maxDepth == null || maxDepth < depth)
			axisMaxDepth.put(axis, depth);
		return node;
	}

	/**
	 * Add a new node to the tree, the simple scenario.
	 * @param parentNodes nodes to consider as parents, could be null.
	 * @param node the node to be added to the tree.
	 * @return true if the node added, false otherwise.
	 */
	private boolean addChild(List<SheetHeaderNode> parentNodes, SheetHeaderNode node, Map<String, List<SheetHeaderNode>> liKeysToNode, SheetTemplateAxis.Axis axis, MutableInt count) {
		if (parentNodes != null) {
			// A parent is a node one order lower that has no children yet or whose first child has
			// a higher order. Otherwise the search descends into that node's children. For
			// example, an order-3 node goes under every order-2 leaf found below the roots.
			int parentOrder = node.getOrder() - 1;
			for (SheetHeaderNode parentNode : parentNodes) {
				if (parentNode.getOrder() == parentOrder && (parentNode.getChildren().size() == 0 || parentNode.getChildren().get(0).getOrder() > parentOrder)) {
					parentNode.addChild(rememberNode(liKeysToNode, node, axis, count));
				} else {
					if (!parentNode.getChildren().isEmpty()) {
						if (!addChild(parentNode.getChildren(), node, liKeysToNode, axis, count)) {
							return false;
						}
					} else
						return false;
				}
			}
		}
		return true;
	}

	/**
	 * Remember a node in the liKeysToNode map.
	 * @param liKeysToNode the map to store node.
	 * @param node the node to store.
	 */
	private SheetHeaderNode rememberNode(Map<String, List<SheetHeaderNode>> liKeysToNode, SheetHeaderNode node, SheetTemplateAxis.Axis axis, MutableInt count) {
		// Every placement counts toward the limit, including clones, so a member repeated under
		// several parents counts once for each place.
		count.add(1);
		if (count.intValue() > maximunNodesInHierarchyAllowed) {
			throw new StressException("services.sheet.hierarchy.too.large.fmt.txt", axis, sheetName, maximunNodesInHierarchyAllowed);
		}
		List<SheetHeaderNode> nodeList = liKeysToNode.get(node.getLiKey());
		if (nodeList == null) {
			nodeList = new ArrayList<SheetHeaderNode>();
			liKeysToNode.put(node.getLiKey(), nodeList);
		} else {
			// an additional copy is inserted into the tree
			// to avoid sharing children nodes with descendants
			node = node.clone();
		}
		nodeList.add(node);
		// remember variable shock items
		if (node.getDimensionType() == Dimension.DimensionType.SCENARIO && KeyService.KeyPrefix.VariableShock.is(node.getLiKey())) {
			if (varShockItems == null) {
				varShockItems = new HashMap<>();
			}
			List<IVariableShockInfo> list;
			if ((list = varShockItems.get(node.getLiKey())) == null) {
				varShockItems.put(node.getLiKey(), list = new ArrayList<>());
			}
			list.add(node);
		}
		return node;
	}
}
