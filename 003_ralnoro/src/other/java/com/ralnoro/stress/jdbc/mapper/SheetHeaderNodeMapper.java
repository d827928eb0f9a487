/*
 * Builds per-axis header trees (X and Y) for one sheet from hierarchy line items. getSQL comes
 * first: it records the sheet name, immediately runs a query through MemberMapper to collect the
 * members listed on the template axes, and returns a union query that the caller runs with this
 * mapper. For each row, mapRow drops members outside those listings, builds a SheetHeaderNode, and
 * attaches it under its parent or as a root, while updating per-axis node counts, highest order,
 * depth and missing-level flags. The getters read these afterwards. All of this state builds up
 * across rows, so one instance serves one sheet.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.AccessDenyWriteReason;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.services.IAccessControlService;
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
import org.apache.commons.lang.time.DateUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class SheetHeaderNodeMapper implements RowMapper<SheetHeaderNode> {

   /**
    * Per axis, the nodes of order 1 whose parent_li_key matched no node already placed; getNodes
    * returns these lists.
    */
   private Map<SheetTemplateAxis.Axis, List<SheetHeaderNode>> rootNodesByAxis = new HashMap<>();
   /**
    * Every placed node by li_key; it holds a list because a key placed under several parents gets
    * one instance per parent.
    */
   private Map<String, List<SheetHeaderNode>> liKeysToNode = new HashMap<>();
   private Map<SheetTemplateAxis.Axis, Integer> axisMaxOrder = new HashMap<>();
   private Map<SheetTemplateAxis.Axis, Integer> axisMaxDepth = new HashMap<>();
   /**
    * Upper-cased li_keys listed on the template axes, by hierarchy key; a hierarchy with no entry
    * is not restricted.
    */
   private Map<Integer, List<String>> memberRefinements = new HashMap<>();
   /**
    * Nodes placed so far on each axis, incremented and checked against the limit in rememberNode.
    */
   private Map<SheetTemplateAxis.Axis, MutableInt> axisToCount = new HashMap<>();
   /**
    * Set by getSQL and used only in the too-large error.
    */
   private String sheetName;
   private final JdbcTemplate jdbcTemplate;
   private final int maximunNodesInHierarchyAllowed;
   /**
    * Set to true for an axis where a row could not be attached to any parent.
    */
   private Map<SheetTemplateAxis.Axis, Boolean> axisToMissingLevels = new HashMap<>();

   public SheetHeaderNodeMapper(JdbcTemplate jdbcTemplate) {
      this.jdbcTemplate = jdbcTemplate;
      this.maximunNodesInHierarchyAllowed = AppSettings.getMaxNodesInHierarchyAllowed();
   }

   /**
    * Records each row's li_key under its hierarchy key in the map it is given, which is the outer
    * memberRefinements; the list of strings the query returns is not used.
    */
   private static class MemberMapper implements RowMapper<String> {

      private Map<Integer, List<String>> memberRefinements;

      public MemberMapper(Map<Integer, List<String>> memberRefinements) {
         this.memberRefinements = memberRefinements;
      }

      @Override
      public String mapRow(ResultSet rs, int rowNum) throws SQLException {
         int hierKey = rs.getInt("hierarchy_definition_sk");
         String member = rs.getString("li_key");
         List<String> members = memberRefinements.get(hierKey);
         if (members == null) {
            memberRefinements.put(hierKey, members = new ArrayList<String>());
         }
         // Upper-casing here and in mapRow makes the membership test case-insensitive.
         members.add(member.toUpperCase());
         return member;
      }

   }

   /**
    * Side effect first: this runs the member query and fills memberRefinements before returning
    * the header query. sheetKey and the workgroup names are built straight into the SQL text.
    */
   public String getSQL(int sheetKey, String sheetName, IAccessControlService accessCtrlSvc) {

      this.sheetName = sheetName;

      // The header query reads only X and Y axes, while the member query below also covers the
      // Hidden axis.
      String axisList = Utils.toLists("sta.axis_cd", new SheetTemplateAxis.Axis[] { SheetTemplateAxis.Axis.X, SheetTemplateAxis.Axis.Y }, "Code",
            Utils.VM.Parens, Utils.VM.Quote);

      Collection<String> userWorkGroups = accessCtrlSvc.getUserWorkgroups();
      // A left join keeps line items that have no READ membership row; those rows come back with a
      // null workgroup_nm.
      String securityJoin = " left join workgroup_membership wm on wm.object_type = '" + ObjectType.HierarchyLineItem.getCode() + "'"
            + " and wm.object_sk = hli.hierarchy_line_item_sk" + " and wm.permission_cd = '" + AccessPermission.READ.getCode() + "'";
      // A line item passes when it has no READ workgroup, or, if the user belongs to any
      // workgroups, when its workgroup is among the quoted names; with no user workgroups, only
      // the null test remains.
      String securityWhere = " and (workgroup_nm is null" + (!userWorkGroups.isEmpty() ? " or " + Utils.toLists("workgroup_nm", userWorkGroups, Utils.VM.Quote) : "") + ")";

      // Collect the members explicitly listed on the template axes, used to restrict the returned line items
      String sql = "select distinct sta.hierarchy_definition_sk, hli.li_key" + " from sheet_definition sd"
            + " join sheet_template_axis sta on sd.sheet_template_sk = sta.sheet_template_sk and "
            + Utils.toLists("sta.axis_cd",
                  new SheetTemplateAxis.Axis[] { SheetTemplateAxis.Axis.X, SheetTemplateAxis.Axis.Y, SheetTemplateAxis.Axis.Hidden }, "Code", Utils.VM.Parens, Utils.VM.Quote)
            + " join sheet_template_axis_member stam on sta.sheet_template_axis_sk = stam.sheet_template_axis_sk"
            + " join hierarchy_line_item hli on stam.li_key = hli.li_key and sta.hierarchy_definition_sk = hli.hierarchy_definition_sk"
            + " and hli.level_no >= sta.start_level_no and hli.level_no <= end_level_no" + " where sd.sheet_definition_sk = " + sheetKey;
      // This must run before the header query runs, because mapRow filters against
      // memberRefinements; a second getSQL call on the same instance appends to the same lists.
      jdbcTemplate.query(sql, new MemberMapper(memberRefinements));

      // Get the non-time/scenario line items
      // TODO: get 'period_id' - _REPLACE 'null' below
      sql = "select distinct sta.axis_cd, sta.hierarchy_definition_sk, sta.order_no, sta.subtotal_cd, "
            + " hli.li_key, hli.parent_li_key, hli.li_order_no, hli.member_nm, hli.format_cd, hli.level_no, hli.aggregation_cd, hli.contra_flg, hli.formula_cd, hli.hierarchy_formula_txt, hli.updated_user_id, hli.updated_dttm,"
            + " CURRENT_DATE as period_start_dt, CURRENT_DATE as as_of_dt, null as period_id, hc.category_cd from sheet_definition sd" + " join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and " + axisList
            + " join hierarchy_line_item hli on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk and hli.level_no >= sta.start_level_no and hli.level_no <= sta.end_level_no"
            + securityJoin
            + " join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk"
            + " join category_definition hc on hc.category_definition_sk = hd.category_definition_sk and not "
            + Utils.toLists("hc.category_cd", new HierarchyCategory.HierarchyCategoryCode[] { HierarchyCategory.HierarchyCategoryCode.TIME, HierarchyCategory.HierarchyCategoryCode.SCENARIO }, "Code", Utils.VM.Parens)
            + " where sd.sheet_definition_sk = " + sheetKey + securityWhere + " union" + " select distinct sta.axis_cd, sta.hierarchy_definition_sk, sta.order_no, sta.subtotal_cd, "
            + " hli.li_key, hli.parent_li_key, hli.li_order_no, hli.member_nm, hli.format_cd, hli.level_no, hli.aggregation_cd, hli.contra_flg, hli.formula_cd, hli.hierarchy_formula_txt, hli.updated_user_id, hli.updated_dttm,"
            + " tp.start_dt as period_start_dt, p.as_of_dt as as_of_dt, tp.period_id," + " hc.category_cd" + " from sheet_definition sd"
            + " join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and " + axisList
            + " join hierarchy_line_item hli on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk and hli.level_no >= sta.start_level_no and hli.level_no <= sta.end_level_no"
            + securityJoin
            + " join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk"
            + " join category_definition hc on hc.category_definition_sk = hd.category_definition_sk and hc.category_cd = "
            + HierarchyCategory.HierarchyCategoryCode.TIME.getCode()
            + " join time_period tp on tp.period_id = hli.period_id and tp.start_dt <= sd.end_dt and tp.end_dt >= sd.start_dt"
            + " join project_definition p on p.project_definition_sk = sd.project_definition_sk" + " where sd.sheet_definition_sk = " + sheetKey + securityWhere + " union"
            + " select sta.axis_cd, sta.hierarchy_definition_sk, sta.order_no, sta.subtotal_cd, " + " scen.li_key, null as parent_li_key, scen.scenario_definition_sk as li_order_no,"
            + " scen.scenario_nm as member_nm, null as format_cd, 1 as level_no, 0 as aggregation_cd, null as contra_flg, 0 as formula_cd, null as hierarchy_formula_txt, null as updated_user_id, null as updated_dttm,"
            + " CURRENT_DATE as period_start_dt, CURRENT_DATE as as_of_dt, null as period_id," + " hc.category_cd" + " from sheet_definition sd"
            + " join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and " + axisList
            + " join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk"
            + " join category_definition hc on hc.category_definition_sk = hd.category_definition_sk and hc.category_cd = "
            + HierarchyCategory.HierarchyCategoryCode.SCENARIO.getCode()
            + " join scenario_definition scen on scen.project_definition_sk = sd.project_definition_sk" + " where sd.sheet_definition_sk = " + sheetKey
            + " order by axis_cd, order_no, li_order_no, level_no";

      // The union has three branches. The first covers non-time, non-scenario items, with
      // CURRENT_DATE as the period and as-of dates. The second covers time items whose period
      // overlaps the sheet's date range, using the project's as-of date. The third builds one
      // level-1, parentless row per project scenario, ordered by scenario key, and has no
      // workgroup filter. Rows arrive sorted by axis, order_no, li_order_no, level_no, so lower
      // orders come first.
      return sql;
   }

   public int getMaxOrder(SheetTemplateAxis.Axis axis) {
      Integer i = axisMaxOrder.get(axis);
      // An axis that produced no rows reports 0 here, as in getMaxDepth and getAxisCount.
      return i == null ? 0 : i;
   }

   public int getMaxDepth(SheetTemplateAxis.Axis axis) {
      Integer i = axisMaxDepth.get(axis);
      return i == null ? 0 : i;
   }

   public List<SheetHeaderNode> getNodes(SheetTemplateAxis.Axis axis) {
      // Returns null, not an empty list, for an axis that has no roots.
      return rootNodesByAxis.get(axis);
   }

   public int getAxisCount(SheetTemplateAxis.Axis axis) {
      MutableInt count = axisToCount.get(axis);
      return count != null ? count.intValue() : 0;
   }

   public boolean hasMissingLevels(SheetTemplateAxis.Axis axis) {
      return axisToMissingLevels.get(axis) != null ? axisToMissingLevels.get(axis) : false;
   }

   public List<String> getMemberRefinements(Integer hierKey) {
      return memberRefinements.get(hierKey);
   }

   @Override
   public SheetHeaderNode mapRow(ResultSet rs, int rowNum) throws SQLException {

      SheetTemplateAxis.Axis axis = SheetTemplateAxis.Axis.valueOfCode(rs.getString("axis_cd"));
      // The counter is created on an axis's first row, before filtering, and is shared with
      // rememberNode for this axis.
      MutableInt count = axisToCount.get(axis);
      if (count == null) {
         count = new MutableInt(0);
         axisToCount.put(axis, count);
      }

      // skip members not included in the axis member refinements
      int hierKey = rs.getInt("hierarchy_definition_sk");
      String liKey = rs.getString("li_key");
      List<String> members = memberRefinements.get(hierKey);
      // A row outside its hierarchy's refinement list returns null and changes no tree state.
      if (members != null && !members.contains(liKey.toUpperCase())) {
         return null;
      }

      SheetHeaderNode node = new SheetHeaderNode();
      node.setLiKey(liKey);
      node.setName(rs.getString("member_nm"));
      node.setOrder(rs.getInt("order_no"));
      node.setLevelNum(rs.getInt("level_no"));
      node.setHierarchyCategory(HierarchyCategory.HierarchyCategoryCode.valueOfCode(rs.getInt("category_cd")));
      // Only time members are checked. A period that starts on the project as-of day or earlier is
      // marked read-only as HISTORY, while one starting the next day stays editable; a null start
      // date skips the check.
      if (node.getHierarchyCategory() == HierarchyCategory.HierarchyCategoryCode.TIME) {
         // If the period start date is on or before the project as of date then don't allow user to edit
         Date periodStartDt = rs.getDate("period_start_dt");
         Date asOfDt = rs.getDate("as_of_dt");
         if (periodStartDt != null && (periodStartDt.before(asOfDt) || DateUtils.isSameDay(periodStartDt, asOfDt))) {
            node.addReadOnlyReason(AccessDenyWriteReason.HISTORY);
         }
      }
      node.setHierarchyKey(hierKey);
      node.setPeriodId(rs.getString("period_id"));
      node.setContra(rs.getInt("contra_flg"));
      node.setAggregation(rs.getInt("aggregation_cd"));
      node.setFormula(rs.getString("hierarchy_formula_txt"));
      node.setFormulaCode(rs.getInt("formula_cd"));
      node.setFormat(rs.getString("format_cd"));
      node.setUpdatedUser(rs.getString("updated_user_id"));
      node.setUpdatedDate(rs.getTimestamp("updated_dttm"));
      node.setSubtotalCode(SheetTemplateAxis.AxisSubtotalCode.valueOfCode(rs.getString("subtotal_cd")));
      node.setAxis(axis);
      Integer maxOrder = axisMaxOrder.get(axis);
      // Keeps the largest order_no per axis; for rows with orders 1, 2, 2, 3, getMaxOrder returns
      // 3.
      if (maxOrder == null || maxOrder < node.getOrder()) {
         axisMaxOrder.put(axis, node.getOrder());
      }
      // add node to its correct parent
      String parentLiKey = rs.getString("parent_li_key");
      // If the parent key matches nodes already placed, the node goes under each of them;
      // otherwise it is placed by order alone.
      List<SheetHeaderNode> parentNodes = liKeysToNode.get(parentLiKey);
      if (parentNodes == null) {
         // An order-1 node whose parent was not found becomes a root of its axis.
         if (node.getOrder() == 1) {
            List<SheetHeaderNode> rootLevelNodes = rootNodesByAxis.get(axis);
            if (rootLevelNodes == null) {
               rootLevelNodes = new ArrayList<SheetHeaderNode>();
               rootNodesByAxis.put(axis, rootLevelNodes);
            }
            rootLevelNodes.add(rememberNode(liKeysToNode, node, axis, count));
         } else {
            // A higher-order node is searched for under the existing roots, looking for nodes of
            // the preceding order.
            if (!addChild(getNodes(axis), node, liKeysToNode, axis, count)) {
               // Went all the way down and did not find a parent.
               // Parent must be missing or not visible due to levels defined for template, bag it.
               axisToMissingLevels.put(axis, Boolean.TRUE);
            }
         }
      } else {
         // Each parent receives its own instance, because rememberNode clones a node once its key
         // has already been placed.
         for (SheetHeaderNode parentNode : parentNodes) {
            parentNode.addChild(rememberNode(liKeysToNode, node, axis, count));
         }
      }
      // Depth counts the parent links upward from node; a root is 1, and a child of a child of a
      // root is 3.
      int depth = 1;
      SheetHeaderNode parent = node.getParent();
      while (parent != null) {
         depth++;
         parent = parent.getParent();
      }
      Integer maxDepth = axisMaxDepth.get(axis);
      if (maxDepth == null || maxDepth < depth) {
         axisMaxDepth.put(axis, depth);
      }
      return node;
   }

   // Attaches the node below the nodes of the previous order; returns false when no parent could be found
   private boolean addChild(List<SheetHeaderNode> parentNodes, SheetHeaderNode node, Map<String, List<SheetHeaderNode>> liKeysToNode, SheetTemplateAxis.Axis axis, MutableInt count) {
      // When the list is null, as for an axis with no roots yet, nothing is placed and true is
      // returned, so no missing-level flag is set.
      if (parentNodes != null) {
         // Example: a node of order 3 is attached beneath nodes of order 2.
         int parentOrder = node.getOrder() - 1;
         for (SheetHeaderNode parentNode : parentNodes) {
            // If correct order and no children then go ahead and add the node, otherwise drill down.
            if (parentNode.getOrder() == parentOrder && (parentNode.getChildren().size() == 0 || parentNode.getChildren().get(0).getOrder() > parentOrder)) {
               parentNode.addChild(rememberNode(liKeysToNode, node, axis, count));
            } else if (!parentNode.getChildren().isEmpty()) {
               // A failure anywhere below stops the search, and the false result goes back up to
               // mapRow.
               if (!addChild(parentNode.getChildren(), node, liKeysToNode, axis, count)) {
                  return false;
               }
            } else {
               // Went all the way down and did not find a parent.
               // Parent must be missing or not visible due to levels defined for template, bag it.
               return false;
            }
         }
      }
      // True means every entry in the list either received the node or had its subtree succeed.
      return true;
   }

   /**
    * Every placement counts, clones included; going past the configured limit throws
    * StressException naming the axis, the sheet and the limit. With a limit of 1000, the 1001st
    * placement on an axis throws.
    */
   private SheetHeaderNode rememberNode(Map<String, List<SheetHeaderNode>> liKeysToNode, SheetHeaderNode node, SheetTemplateAxis.Axis axis, MutableInt count) {
      count.add(1);
      if (count.intValue() > maximunNodesInHierarchyAllowed) {
         throw new StressException("services.sheet.hierarchy.too.large.fmt.txt", axis, sheetName, maximunNodesInHierarchyAllowed);
      }
      List<SheetHeaderNode> nodeList = liKeysToNode.get(node.getLiKey());
      if (nodeList == null) {
         nodeList = new ArrayList<SheetHeaderNode>();
         liKeysToNode.put(node.getLiKey(), nodeList);
      } else {
         // The first placement of an li_key stores the node itself, and later placements store and
         // return a clone, so no instance sits under two parents.
         node = node.clone();
      }
      nodeList.add(node);
      return node;
   }

}
