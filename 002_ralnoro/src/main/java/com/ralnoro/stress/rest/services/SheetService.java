/*
 * Builds the cell grid of each sheet, loads and derives its values, reports cell history and saves
 * edited cells. getProjectSheetData reads sheet rows through SheetInfoMapper and completes the
 * slicer filters with completeFilters. getSheetDataCommon then turns each sheet's header trees,
 * crossings, permissions and filters into data point keys, a row-by-column key grid and read-only
 * reasons. With loadData set, formula cells are added, stored values (and optionally CPS values)
 * are loaded, and rolled-up values go into blank cells. Every step reads and writes the shared
 * ProjectSheetData, whose cell map is keyed by full data key.
 */
package com.ralnoro.stress.rest.services;
import com.ralnoro.cps.representations.CPSPlanningArea;
import com.ralnoro.cps.representations.CPSScope;
import com.ralnoro.cps.representations.CPSWritebackSupport;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.solutions.odcs.representations.CPSBaseCubeWriteback;
import com.ralnoro.solutions.odcs.representations.CPSCubeWriteback;
import com.ralnoro.solutions.odcs.representations.CPSDimension;
import com.ralnoro.solutions.odcs.representations.CPSMember;
import com.ralnoro.solutions.odcs.representations.CPSQueryResult;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.CellValueDetail;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Dimension.DimensionType;
import com.ralnoro.stress.config.bean.DimensionCrossing;
import com.ralnoro.stress.config.bean.DimensionCrossingMemberSet;
import com.ralnoro.stress.config.bean.DimensionCrossingSet;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.FilterHierarchyDetail;
import com.ralnoro.stress.config.bean.FilterHierarchyLineItem;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyFormula;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetCellValueOverride;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetRowColumn;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.engine.ExpressionCalculator;
import com.ralnoro.stress.exception.SheetNotLoadedException;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressUpToDateException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.extractor.SheetHistoryItemExtractor;
import com.ralnoro.stress.jdbc.mapper.CellDataMapper;
import com.ralnoro.stress.jdbc.mapper.DimensionMemberMapper;
import com.ralnoro.stress.jdbc.mapper.FilterHierarchyLineItemMapper;
import com.ralnoro.stress.jdbc.mapper.IVariableShockInfo;
import com.ralnoro.stress.jdbc.mapper.SheetHeaderNodeMapper;
import com.ralnoro.stress.jdbc.mapper.SheetMapper;
import com.ralnoro.stress.jdbc.mapper.SheetTemplateAxisMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.parser.ProjectSheetDataContext;
import com.ralnoro.stress.process.bean.AccessDenyWriteReason;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.AccessPermissionValue;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.reps.SheetHistory;
import com.ralnoro.stress.rest.reps.SheetHistoryFilter;
import com.ralnoro.stress.rest.reps.SheetHistoryItem;
import com.ralnoro.stress.rest.services.planning.PlanningCache;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.jdbc.BaseResultSet;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.MeasureValue;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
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
public class SheetService extends BaseService implements ISheetService, ISheetDataService
{
   private static final Log log = LogFactory.getLog(SheetService.class);
   /**
    * Set by the constructor to the instance the container creates, so static callers can reach the
    * service; it stays null until that construction has run.
    */
   public static ISheetService sheetService;
   
   /**
    * Marker used in hierarchy formulas that stands for the scenario of the sheet.
    */
   public static String HIER_FORMULA_SCEN_VAR = "_SCEN_";
   
   /**
    * The pattern "0.0" keeps at least one fraction digit, and the constructor raises the maximum
    * to 340 digits, so rolled-up sums are written without rounding: 3 formats as "3.0" and 1.125
    * as "1.125".
    */
   DecimalFormat df = new DecimalFormat("0.0");

   private JdbcTemplate jdbcTemplate;

   // Indexes into the list of data point key sets
   private static final int GLOBAL_TIMELESS_KEYS = 0;
   /**
    * Index 1 holds bare period ids. Index 0 holds data keys with scenario and time removed, which
    * queryData matches against global-scope rows. Index 2 holds keys with only time removed,
    * matched against project-scope rows.
    */
   public static final int TIME_ONLY_KEYS = 1;
   public static final int PROJECT_TIMELESS_KEYS = 2;
   /**
    * Number of key sets; callers allocate the sets in index order 0, 1, 2 and address them by
    * these positions.
    */
   private static final int KEY_SETS_SIZE = 3;

   /**
    * COLUMN takes formulas from the row hierarchy and repeats them across the column keys; ROW
    * takes them from the column hierarchy and repeats them across the row keys.
    */
   private enum FormulaDirection
   {
      COLUMN,
      ROW
   }
   
   /**
    * Creates the JDBC template used by every query here over the injected data source and
    * publishes this instance through the static field.
    */
   @Autowired
   public SheetService(DataSource dataSource)
   {
      jdbcTemplate = new JdbcTemplate(dataSource);
      sheetService = this;
      // Without this the "0.0" pattern would keep only one fraction digit, so 1.25 would be
      // written as "1.2".
      df.setMaximumFractionDigits(340); //340 = DecimalFormat.DOUBLE_FRACTION_DIGITS
   }

   /**
    * Sheets of one project whose templates the user may see; the project key is inlined into the
    * SQL text.
    */
   @Override
   @Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
   public List<Sheet> listSheets(int projectKey)
   {
      return getSheets("and s.project_definition_sk = " + projectKey, true);
   }

   /**
    * Returns the single visible sheet with this key. No row (absent, or hidden by template
    * visibility) or more than one row raises DataRetrievalFailureException with a localized
    * not-found message.
    */
   @Override
   @Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
   public Sheet getSheet(int sheetKey)
   {
      List<Sheet> sheets = getSheets("and s.sheet_definition_sk = " + sheetKey, true);
      if(sheets.size() != 1)
         throw new DataRetrievalFailureException(I18NResolver.getText("services.general.object.not.found.fmt.txt", new Object[] {sheetKey, ObjectType.Sheet.toString()}));
      return sheets.get(0);
   }

   /**
    * Maps each row of the sheet query with SheetMapper after the given fragment has been combined
    * with the visibility condition.
    */
   @Override
   public List<Sheet> getSheets(String whereClause, boolean setActionControls)
   {
      SheetMapper mapper = new SheetMapper();
      // Template visibility is applied on st.sheet_template_sk, so only sheets of templates the
      // user may see are returned.
      String fullWhereClause = AccessControlService.accessControlService.getVisibilityWhereClause(whereClause, "st.sheet_template_sk", ObjectType.SheetTemplate);
      List<Sheet> sheets = jdbcTemplate.query(mapper.getSql(fullWhereClause), mapper);
      return sheets;
   }

   /**
    * Shared SQL builder for slicer line items. It first reads which members each slicer axis
    * already lists, then returns a union of scenario and first-shock rows, custom, entity and
    * measure rows, and time rows for the slicer hierarchies of the given sheets.
    */
   private abstract static class SheetFilterBaseMapper
   {
      /**
       * sheetKeys is SQL text placed inside "in (...)", either a key list or a subselect.
       * limit=true orders the custom and time branches deepest level first. Hierarchies that
       * already carry a non-blank filter selection are left out of all branches.
       */
      public String getSql(Project project, String sheetKeys, List<SheetFilter> filters, boolean limit, JdbcTemplate jdbcTemplate)
      {
         // Both maps are filled by the first query, keyed by dimension type, and read by
         // buildMemberFilter to narrow each branch to the members listed on the slicer axes.
         final Map<Dimension.DimensionType, List<String>> catCodeToLiKeys = new HashMap<Dimension.DimensionType, List<String>>();
         final Map<Dimension.DimensionType, Set<Integer>> catCodeToHierKeys = new HashMap<Dimension.DimensionType, Set<Integer>>();
         //////////////
         // 1) Get all line item keys for the slicers
         String sql = new StringBuilder().append("select distinct dd.dimension_cd, sta.hierarchy_definition_sk, stam.li_key from dimension_definition dd ")
               .append("join sheet_definition sd on sd.sheet_definition_sk in (").append(sheetKeys).append(")").append(" join sheet_template_axis sta on sd.sheet_template_sk = sta.sheet_template_sk and sta.axis_cd = '").append(SheetTemplateAxis.Axis.Slicer.getCode()).append("'")
               .append(" join sheet_template_axis_member stam on stam.sheet_template_axis_sk = sta.sheet_template_axis_sk")
               .append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
               .append(" where dd.dimension_definition_sk = hd.dimension_definition_sk")
               .toString();
         // Each row pairs a slicer hierarchy with a member listed on its axis; rows are grouped by
         // dimension type.
         jdbcTemplate.query(sql, new RowCallbackHandler()
         {
            @Override public void processRow(ResultSet rs) throws SQLException
            {
               // Treat Entity as Custom
               Dimension.DimensionType catCode = Dimension.DimensionType.valueOfCode(rs.getInt("dimension_cd"));
               // ENTITY is folded into CUSTOM because the custom branch also covers entity
               // hierarchies and asks buildMemberFilter only for CUSTOM.
               if(catCode == Dimension.DimensionType.ENTITY)
                  catCode = Dimension.DimensionType.CUSTOM;
               Integer hierKey = rs.getInt("hierarchy_definition_sk");
               Set<Integer> hierKeys = catCodeToHierKeys.get(catCode);
               if(hierKeys == null)
               {
                  hierKeys = new HashSet<Integer>();
                  catCodeToHierKeys.put(catCode, hierKeys);
               }
               // A hierarchy key is recorded per type even when its member row repeats; the set
               // drops duplicates, but the li key list keeps them.
               hierKeys.add(hierKey);
               
               String liKey = rs.getString("li_key");
               List<String> liKeys = catCodeToLiKeys.get(catCode);
               if(liKeys == null)
               {
                  liKeys = new ArrayList<String>();
                  catCodeToLiKeys.put(catCode, liKeys);
               }
               liKeys.add(liKey);
            }});
         
         //////////////
         // 2) Get all the line items that should be shown for each hierarchy
         String selectStar = ""; // On Oracle each union part is wrapped in a select
         // Each branch carries its own order by, so on Oracle every branch is wrapped as select *
         // from (...) to form a valid union part.
         if(JdbcUtil.jdbcUtil.isOracle())
            selectStar = "select * from ";

         // With limit the deepest level sorts first, so a level 3 member comes before its level 2
         // parent; otherwise rows follow only the line item order number.
         String orderBy = ((limit ? "hli.level_no desc, " : "") + "hli.li_order_no");
         
         // Hierarchies that already have a filter selection are left out
         Set<Integer> validFilterHierKeys = new HashSet<Integer>();
         // Null filters, as SheetFilterValuesMapper passes, exclude no hierarchy.
         if(filters != null)
         {
            for(SheetFilter filter : filters)
            {
               if(filter.getHierarchyKey() != 0 && filter.getLiKey() != null && !filter.getLiKey().trim().isEmpty())
                  validFilterHierKeys.add(filter.getHierarchyKey());
            }
         }
         // Empty when no hierarchy has a selection, so the branches then get no extra condition.
         String addWhereClause = (!validFilterHierKeys.isEmpty() ? " and not " + Utils.toLists("sta.hierarchy_definition_sk", validFilterHierKeys, Utils.VM.Parens) : "");

         String axisCd = "sta.axis_cd = '" + SheetTemplateAxis.Axis.Slicer.getCode() + "'";
         // Custom, entity and measure dimensions share one branch. Time has its own branch because
         // its members join by li key and are limited to the sheet's date range.
         String customCd = "dd.dimension_cd in (" + Dimension.DimensionType.CUSTOM.getCode() + "," + Dimension.DimensionType.ENTITY.getCode() + "," + Dimension.DimensionType.MEASURE.getCode() + ")";
         String timeCd = "dd.dimension_cd in (" + Dimension.DimensionType.TIME.getCode() + ")";
         Collection<String> userWorkGroups = AccessControlService.accessControlService.getUserWorkgroups();
         // Left join of read grants on the dimension member, so members without any grant row
         // still come through with a null workgroup.
         String securityJoin = new StringBuilder()
            .append(" left join workgroup_membership wm on wm.object_type_cd = '").append(ObjectType.DimensionMember.getCode()).append("'")
            .append(" and wm.permission_cd = '").append(AccessPermission.READ.getCode()).append("'")
            .append(" and wm.object_sk = hli.dimension_member_sk")
            .toString();
         // A member passes when it has no read grant at all, or when one of its grants names a
         // workgroup of the user; with no workgroups only ungranted members pass. Example: a
         // member granted only to group G is hidden from a user outside G.
         String securityWhere = (" and (workgroup_nm is null" + (!userWorkGroups.isEmpty() ? (" or " + Utils.toLists("workgroup_nm", userWorkGroups, Utils.VM.Quote)) : "") + ")");

         // The CTE scenario_line_item lists each project scenario at level 1 and its loaded first
         // variable shock at level 2, with the scenario as parent. The scenario branch keeps
         // levels that match the hierarchy's object level and the axis level range, and fills the
         // columns it lacks with constants.
         sql = new StringBuilder().append(DimensionMemberMapper.withDimensionMemberResolved(project.getId(), false))
            .append(", scenario_line_item as (select sta.hierarchy_definition_sk, li_key, scenario_nm as member_nm, null as parent_li_key, 1 as level_no")
            .append(" from sheet_definition sd")
            .append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk AND ").append(axisCd)
            .append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
            .append(" join dimension_definition dd on dd.dimension_definition_sk = hd.dimension_definition_sk and dd.dimension_cd = ").append(Dimension.DimensionType.SCENARIO.getCode())
            .append(" join scenario_definition scen on scen.project_definition_sk = sd.project_definition_sk")
            .append(buildMemberFilter(Dimension.DimensionType.SCENARIO, "scen", catCodeToHierKeys, catCodeToLiKeys))
            .append(" where sd.sheet_definition_sk in (").append(sheetKeys).append(")")
            
            .append(" union")
            .append(" select sta.hierarchy_definition_sk, vs.li_key, shock_nm as member_nm, scen.li_key as parent_li_key, 2 as level_no")
            .append(" from sheet_definition sd")
            .append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk AND ").append(axisCd)
            .append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
            .append(" join dimension_definition dd on dd.dimension_definition_sk = hd.dimension_definition_sk and dd.dimension_cd = ").append(Dimension.DimensionType.SCENARIO.getCode())
            .append(" join scenario_definition scen on scen.project_definition_sk = sd.project_definition_sk")
            .append(buildMemberFilter(Dimension.DimensionType.SCENARIO, "scen", catCodeToHierKeys, catCodeToLiKeys))
            .append(" join variable_shock vs on vs.scenario_definition_sk = scen.scenario_definition_sk and vs.shock_order_no = 1")
            .append(" where vs.data_loaded_flg=1 AND sd.sheet_definition_sk in (").append(sheetKeys)
            .append("))").append(selectStar).append(" (")
            .append("select distinct sta.hierarchy_definition_sk, sli.li_key, '' as cps_member_cd, null as cps_member_id, 0 as dimension_member_sk, 0 as li_order_no, 0 as contra_flg, 0 as aggregation_cd, '' as format_cd, '' as period_id, sli.member_nm, sli.level_no,  sli.parent_li_key, '' as formula_txt, 0 as formula_cd, ").append(Dimension.DimensionType.SCENARIO.getCode()).append(" as dimension_cd, ")
            .append("'' as lei_txt, '' as country_cd, hd.dimension_definition_sk").append(" from sheet_definition sd")
            .append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and ").append(axisCd)
            .append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
            .append(" join object_level ol on ol.object_type_cd = '").append(ObjectType.Hierarchy.getCode()).append("' and ol.object_sk = sta.hierarchy_definition_sk")
            .append(" join scenario_line_item sli on sli.hierarchy_definition_sk = sta.hierarchy_definition_sk and sli.level_no = ol.level_no and sli.level_no >= sta.start_level_no and sli.level_no <= sta.end_level_no")
            .append(" where sd.sheet_definition_sk in (").append(sheetKeys).append(")").append(addWhereClause)
            .append(" order by sli.level_no, sli.member_nm")
            .append(")")
            
            // Custom, entity and measure line items
            .append(" union all ").append(selectStar).append(" (")
            .append("select distinct sta.hierarchy_definition_sk, dm.li_key, dm.cps_member_cd, dm.cps_member_id, hli.dimension_member_sk, hli.li_order_no, dm.contra_flg, dm.aggregation_cd, dm.format_cd, dm.period_id, dm.member_nm, hli.level_no, hli.parent_li_key, dm.formula_txt, dm.formula_cd, dd.dimension_cd, ")
            .append("dm.lei_txt, dm.country_cd, hd.dimension_definition_sk").append(" from sheet_definition sd")
            .append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and ").append(axisCd)
            .append(" join hierarchy_line_item hli on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk and sta.end_level_no >= hli.level_no and sta.start_level_no <= hli.level_no")
            .append(buildMemberFilter(Dimension.DimensionType.CUSTOM, "hli", catCodeToHierKeys, catCodeToLiKeys))
            .append(" join dimension_member_resolved dm on dm.dimension_member_sk = hli.dimension_member_sk")
            .append(securityJoin)
            .append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
            .append(" join dimension_definition dd on dd.dimension_definition_sk = hd.dimension_definition_sk and ").append(customCd)
            .append(" where sd.sheet_definition_sk in (").append(sheetKeys).append(")").append(addWhereClause).append(securityWhere)
            .append(" order by hierarchy_definition_sk, ").append(orderBy)
            .append(")")
            
            // And now for time
            .append(" union all ").append(selectStar).append(" (")
            .append("select distinct sta.hierarchy_definition_sk, dm.li_key, dm.cps_member_cd, dm.cps_member_id, hli.dimension_member_sk, hli.li_order_no, dm.contra_flg, dm.aggregation_cd, dm.format_cd, dm.period_id, dm.member_nm, hli.level_no, hli.parent_li_key, dm.formula_txt, dm.formula_cd, dd.dimension_cd, ")
            .append("dm.lei_txt, dm.country_cd, hd.dimension_definition_sk").append(" from sheet_definition sd")
            .append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and ").append(axisCd)
            .append(" join hierarchy_line_item hli on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk and sta.end_level_no >= hli.level_no and sta.start_level_no <= hli.level_no")
            .append(buildMemberFilter(Dimension.DimensionType.TIME, "hli", catCodeToHierKeys, catCodeToLiKeys))
            .append(" join dimension_member_resolved dm on dm.li_key = hli.li_key")
            .append(securityJoin)
            .append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
            .append(" join dimension_definition dd on dd.dimension_definition_sk = dd.dimension_definition_sk and ").append(timeCd)
            
            // Filter time periods to only include the sheet's date range
            .append(" join time_period tp on tp.period_id = dm.period_id and tp.start_dt <= sd.end_dt and tp.end_dt >= sd.start_dt")
            
            .append(" where sd.sheet_definition_sk in (").append(sheetKeys).append(")").append(addWhereClause).append(securityWhere)
            .append(" order by ").append(orderBy)
            .append(")")
            .toString();

         return sql;
      }
   }

   /**
    * This uniquely identifies all data elements that are contained within this vector, e.g. for hierarchy 1 member A,
    * hierarchy 2 members B, C, and D
    */
   private static class DimLeafKeySet
   {
      /**
       * keys and codes are parallel: codes.get(i) is the dimension type of keys.get(i), and both
       * are ordered from the leaf upward.
       */
      public List<String> keys;
      public List<Dimension.DimensionType> codes;
      /**
       * True when the leaf is read-only for history, or, for non-time leaves, when an ancestor is.
       */
      public boolean historical;
      public DimLeafKeySet(List<String> keys, List<Dimension.DimensionType> codes, boolean historical)
      {
         this.keys = keys;
         this.codes = codes;
         this.historical = historical;
      }
      @Override
      public String toString()
      {
         // "H: " marks historical sets and "F: " the others, followed by the keys.
         return (historical ? "H: " : "F: ") + keys;
      }
   }

   /**
    * Recursively navigates to the leaves of the tree, collecting all possible combinations of all parents
    * at each leaf.
    * @param nodes
    * @param dimLeafKeySets The result
    * @param historical Whether ancestors indicate historical or not
    * @param ancestors
    * @param cellValueIndex Next cell value index to hand out to a leaf
    */
   private void collectDimLeafKeys(List<SheetHeaderNode> nodes, List<DimLeafKeySet> dimLeafKeySets,
                                   boolean historical, Stack<SheetHeaderNode> ancestors, MutableInt cellValueIndex)
   {
      // Only the top call passes null. The same stack is then shared by all recursion levels and
      // always holds the path from the top node to the current one.
      if(ancestors == null)
         ancestors = new Stack<SheetHeaderNode>();
      for(SheetHeaderNode shn : nodes)
      {
         ancestors.push(shn);
         boolean isReadOnly = shn.isReadOnly(AccessDenyWriteReason.HISTORY);

         // Time nodes decide by themselves whether they are historical; other nodes also inherit it from their ancestors
         boolean nodeIsHistorical = shn.getDimensionType() == Dimension.DimensionType.TIME ? isReadOnly : historical || isReadOnly;

         // Only leaves produce key sets; inner nodes pass their history state down to their
         // children.
         if(shn.isLeaf())
         {
            List<String> keys = new ArrayList<String>();
            List<Dimension.DimensionType> codes = new ArrayList<Dimension.DimensionType>();
            
            // Walk up from the leaf, collecting the keys of the ancestors that identify the data point
            int prevHierKey = ancestors.peek().getHierarchyKey();
            for(int idx = ancestors.size() - 1; idx >= 0; idx--)
            {
               SheetHeaderNode parent = ancestors.get(idx);
               
               // A path node contributes a key when it is a subtotal, when it is the deepest node
               // of a hierarchy above the one below it, or when it is a dimension leaf. When the
               // leaf is a scenario node and the cell is historical, being a dimension leaf alone
               // is not enough. Example: the path S1 (hierarchy 5) to Q1 (hierarchy 7, dimension
               // leaf) yields Q1 and then S1, because S1's hierarchy differs from Q1's.
               if(parent.isSubtotal() || parent.getHierarchyKey() != prevHierKey || parent.isDimLeaf() && (!nodeIsHistorical || shn.getDimensionType() != Dimension.DimensionType.SCENARIO))
               {
                  String key;
                  // Time nodes are identified by period id rather than li key, matching how time
                  // enters every data key.
                  if(parent.getDimensionType() == Dimension.DimensionType.TIME)
                     key = parent.getPeriodId();
                  else
                     key = (parent.getLiKey().length() > 0 ? parent.getLiKey() : parent.getSubtotalLiKey());
                  if(!keys.contains(key)) // Skip duplicate keys
                  {
                     keys.add(key);
                     codes.add(parent.getDimensionType());
                  }
               }
               prevHierKey = parent.getHierarchyKey();
            }
            if(!keys.isEmpty()) // Only leaves that yield keys get a cell value index
            {
               // Indexes count only leaves that yield keys, in tree order, so the final value is
               // the grid size along this axis: leaves A, B, C get 0, 1, 2 and a size of 3.
               shn.setCellValueIndex(cellValueIndex.intValue());
               cellValueIndex.increment();
               dimLeafKeySets.add(new DimLeafKeySet(keys, codes, nodeIsHistorical));
            }
         }
         else
            collectDimLeafKeys(shn.getChildren(), dimLeafKeySets, nodeIsHistorical, ancestors, cellValueIndex);
         
         ancestors.pop();
      }
   }

   /**
    * Populates dataPointKeys with the data point keys of every combination of the dimLeafKeySets, and records
    * the write permission of each data point.
    * @param sheetData
    * @param dimLeafKeySets All the lists
    * @param dataKeyBuilder The key fragments
    * @param keyIndexes Recursive storage of sub-cellset
    * @param idx Recursively incrementing index to dimLeafKeySets
    * @param fullDataPointKeysToIndices Mapping from full data point key (with and without scenario) to the set of
    *                                   sub-cellset indices it occurs at
    * @param dataPointKeys
    * @param data Receives the full data point key of each cell
    * @param permissionResolver
    * @param projSheetData
    */
   private void buildDataPointKeys(SheetData sheetData, List<List<DimLeafKeySet>> dimLeafKeySets, DataKeyBuilder dataKeyBuilder,
                                   int[] keyIndexes, int idx, Map<String, Set<int[]>> fullDataPointKeysToIndices, 
                                   List<Set<String>> dataPointKeys, String[][] data, AccessControlService.PermissionResolver permissionResolver,
                                   ProjectSheetData projSheetData)
   {
      // Builds the Cartesian product of the levels: level 0 is rows, level 1 is columns, then one
      // single-set level per filter. Two rows, three columns and one filter give six full keys,
      // each stored at data[row][col].
      for(DimLeafKeySet dimLeafKeySet : dimLeafKeySets.get(idx))
      {
         // Remembered so the keys of this set can be popped again before the next set at this
         // level is tried.
         int initKeyBuilderPopToCount = dataKeyBuilder.getKeys().size();
         for(int i = 0; i < dimLeafKeySet.keys.size(); i++)
            dataKeyBuilder.push(dimLeafKeySet.keys.get(i), dimLeafKeySet.codes.get(i));
         
         // Every level has pushed one set, so the builder holds a complete cell combination.
         if(idx + 1 == dimLeafKeySets.size())
         {
            String fullDataPointKey           = dataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
            String fullDataPointKeyNoScenario = dataKeyBuilder.generate(DataKeyBuilder.ALL_BUT_SCENARIO_HIER_CODES);
            
            // Clone because the index array is reused
            Set<int[]> existingFull = new HashSet<int[]>();
            existingFull.add(keyIndexes.clone());
            // The full key maps to a new set holding only this position, so a key reached again
            // keeps only its latest position.
            fullDataPointKeysToIndices.put(fullDataPointKey, existingFull);
            
            // When the key has a scenario part, its scenario-free form collects the positions of
            // all cells that share it, such as the same account and period under two scenarios.
            if(!fullDataPointKey.equals(fullDataPointKeyNoScenario))
            {
               Set<int[]> existingNoScen = fullDataPointKeysToIndices.get(fullDataPointKeyNoScenario);
               if(existingNoScen == null)
                  existingNoScen = new HashSet<int[]>();
               existingNoScen.add(keyIndexes.clone());
               fullDataPointKeysToIndices.put(fullDataPointKeyNoScenario, existingNoScen);
            }
            
            // keyIndexes[0] and [1] are the row and column positions, so the grid is addressed the
            // same way collectDimLeafKeys numbered the leaves.
            data[keyIndexes[0]][keyIndexes[1]] = fullDataPointKey;
            
            dataPointKeys.get(0).add(dataKeyBuilder.generate(DataKeyBuilder.ALL_BUT_SCENARIO_TIME_HIER_CODES)); // keys without scenario and time
            dataPointKeys.get(2).add(dataKeyBuilder.generate(DataKeyBuilder.ALL_BUT_TIME_HIER_CODES));          // keys without time
            
            String timeDataKey = dataKeyBuilder.generate(Dimension.DimensionType.TIME);
            if(timeDataKey != null && !timeDataKey.isEmpty())
               dataPointKeys.get(1).add(timeDataKey); // time-only keys

            // A null permission leaves the cell untouched. setReadOnly only fills a reason that is
            // still unset, and getSheetDataCommon may fill the remaining cells later.
            AccessPermissionValue perm = permissionResolver.getPermissionValue(AccessPermission.WRITE, dataKeyBuilder,
                                                                               true, sheetData.getAllHierarchyKeys());
            if(perm != null)
               setReadOnly(projSheetData, fullDataPointKey, 
                           perm == AccessPermissionValue.Denied ? AccessDenyWriteReason.DENY_WRITE : AccessDenyWriteReason.WRITEABLE); // anything but Denied is writeable
         }
         else
            buildDataPointKeys(sheetData, dimLeafKeySets, dataKeyBuilder, keyIndexes, idx + 1, fullDataPointKeysToIndices, dataPointKeys, data, permissionResolver, projSheetData);

         dataKeyBuilder.pop(initKeyBuilderPopToCount); // restore the builder to its state before this key set
         // After one set is done, the next set at this level gets the next index and the deeper
         // indexes restart at 0. For example, finishing row 0 across columns 0..2 leaves the array
         // at [1, 0].
         keyIndexes[idx]++;
         for(int idx2 = idx + 1; idx2 < keyIndexes.length; idx2++)
            keyIndexes[idx2] = 0; // reset the inner indexes
      }
   }

    /**
     * Per-sheet row read by SheetInfoMapper. completeFilters adds its slicer hierarchy keys, and
     * the load loop in getProjectSheetData reads its sheetData.
     */
    public static class SheetInfo {
        public int               key;
        public String            name;
        /**
         * owner_sk of the package that owns the sheet template, or 0 when no package owns it (the
         * left join gives null, read as 0). Only sheets with 0 take history from a time filter.
         */
        public int               taxPackOwner;
        /**
         * Drives rollupCollectEmptyDataKeys: only sheets with this flag get rolled-up values in
         * their blank cells.
         */
        public boolean           aggregateMissingValues;
        public int               sheetTemplateKey;
        public SheetData         sheetData;
        /**
         * Slicer hierarchy keys in axis order, appended by completeFilters; null until that method
         * has seen the sheet.
         */
        public List<Integer>     filterHierarchies;
        private String           cpsScopeCode;

        public SheetInfo(int key, String name, int taxPackOwner, boolean aggregateMissingValues, int sheetTemplateKey, String cpsScopeCode) {
            this.key = key;
            this.name = name;
            this.taxPackOwner = taxPackOwner;
            this.aggregateMissingValues = aggregateMissingValues;
            this.sheetTemplateKey = sheetTemplateKey;
            this.cpsScopeCode= cpsScopeCode; 
        }

        public int getKey() {
            return key;
        }

        /**
         * Used by loadData as the cube name of the MDX query.
         */
        public String getCPSScopeCode() {
            return cpsScopeCode;
        }
        
        @Override
        public String toString() {
            return "SheetInfo: (" + key + ") " + name;
        }
    }

    /** builds an "and" clause restricting the given dimension's hierarchies to the selected members */
    private static String buildMemberFilter(Dimension.DimensionType catCode, String liKeyTable, Map<Dimension.DimensionType, Set<Integer>> catCodeToHierKeys,
            Map<Dimension.DimensionType, List<String>> catCodeToLiKeys)  {
        // Adds nothing when the slicer axes list no members for this type. Otherwise a row passes
        // when its hierarchy has no listed members or its li key is one of them. With members A
        // and B listed on hierarchy 12, hierarchy 12 keeps only A and B, while other hierarchies
        // are untouched.
        if (catCodeToHierKeys.get(catCode) != null) {
            return " and ((not " + Utils.toLists("sta.hierarchy_definition_sk", catCodeToHierKeys.get(catCode)) + ")" + 
                    " or " + Utils.toLists(liKeyTable + ".li_key", catCodeToLiKeys.get(catCode), Utils.VM.Quote) + ")";
        }
        else {
            return "";
        }
    }

    /**
     * Finds a default selection for slicer hierarchies that have none: mapRow keeps the first row
     * it sees for each hierarchy and skips the rest.
     */
    private static class  SheetMissingFiltersMapper extends SheetFilterBaseMapper implements RowMapper<SheetFilter> {
        private Map<Integer, SheetFilter>        filters = new HashMap<Integer, SheetFilter>();
        
        private SheetMissingFiltersMapper() {
            super();
        }  
        
        /**
         * With no sheet infos, every sheet of the project is covered through a subselect. The
         * filters passed on drop hierarchies that already have a selection.
         */
        public String getSql(Project project, List<SheetFilter> filters, JdbcTemplate jdbcTemplate, Collection<SheetInfo> sheetInfos) {
            String globalSelect;
            if (sheetInfos == null || sheetInfos.size() == 0) {
                globalSelect = "select sheet_definition_sk from sheet_definition where project_definition_sk = " + project.getId();
            }
            else {
                globalSelect = Utils.toLists(sheetInfos, "Key");
            }
            return super.getSql(project, globalSelect, filters, true, jdbcTemplate);          
        }

        @Override
        public SheetFilter mapRow(ResultSet rs, int rowNum) throws SQLException {
            int hierarchyKey = rs.getInt("hierarchy_definition_sk");
            // Later rows of an already chosen hierarchy map to null, so the query's result list
            // holds nulls; callers read the chosen filters through getFilters instead.
            if (filters.containsKey(hierarchyKey)) {
                return null;
            }
            
            SheetFilter filter = new SheetFilter();
            filter.setHierarchyKey(hierarchyKey);
            filter.setLiKey(rs.getString("li_key"));
            filter.setDimensionType(Dimension.DimensionType.valueOfCode(rs.getInt("dimension_cd")));
            filters.put(hierarchyKey, filter);
            return filter;
        }

        /**
         * Live view of the chosen filters, one per hierarchy.
         */
        public Collection <SheetFilter> getFilters() {
            return filters.values();
        }
    }
    
    /**
     * Collects every visible line item of each slicer hierarchy for the filter choices. Items are
     * grouped by hierarchy key, and variable shock items are noted so their shock settings can be
     * added later.
     */
    private static class  SheetFilterValuesMapper extends SheetFilterBaseMapper implements RowMapper<HierarchyLineItem> {
        private Map<Integer, List<FilterHierarchyLineItem>>        lineItems = new HashMap<Integer, List<FilterHierarchyLineItem>>();
        private FilterHierarchyLineItemMapper mapper = new FilterHierarchyLineItemMapper();
        /**
         * Rows with order 0, as all scenario and shock rows have, are numbered 1, 2, 3 in arrival
         * order across all hierarchies.
         */
        private int             liOrderNo = 1;
        /**
         * Created only when a variable shock row arrives, so it stays null when there are no
         * shocks; updateVariableShockInfo accepts null.
         */
        private Map<String, List<IVariableShockInfo>> varShockItems;
        
        private SheetFilterValuesMapper() {
            
        }  
        
        public String getSql(Project project, String sheetKeys, JdbcTemplate jdbcTemplate) {
            return super.getSql(project, sheetKeys, null, false, jdbcTemplate);          
        }

        @Override
        public HierarchyLineItem mapRow(ResultSet rs, int rowNum) throws SQLException {
            // The fetch size grows with the row count: 50 rows at first, 500 from row 50, and 1000
            // from row 1000.
            if (rowNum == 0) {
                rs.setFetchSize(50);
            }
            else if(rowNum == 50) {
                rs.setFetchSize(500);
            }
            else if(rowNum == 1000) {
                rs.setFetchSize(1000);
            }
            // FilterHierarchyLineItemMapper reads the row; only the order and the grouping are set
            // here.
            FilterHierarchyLineItem hli = mapper.mapRow(rs, rowNum);
            if(hli.getLiOrder() == 0)
                hli.setLiOrder(liOrderNo++);
            List<FilterHierarchyLineItem> hierLineItems = lineItems.get(hli.getHierarchyKey());
            if (hierLineItems == null) {
                hierLineItems = new ArrayList<FilterHierarchyLineItem>();
                lineItems.put(hli.getHierarchyKey(), hierLineItems);
            }
            hierLineItems.add(hli);
            Dimension.DimensionType dimType = Dimension.DimensionType.valueOfCode(rs.getInt("dimension_cd"));
            // Only scenario rows whose li key has the variable shock prefix are noted, grouped by
            // li key because the same shock can appear under several hierarchies.
            if (dimType == Dimension.DimensionType.SCENARIO && KeyService.KeyPrefix.VariableShock.is(hli.getLiKey())) {
                if (varShockItems == null) {
                    varShockItems = new HashMap<String, List<IVariableShockInfo>>();
                }
                List<IVariableShockInfo> list;
                if ((list = varShockItems.get(hli.getLiKey())) == null) {
                    varShockItems.put(hli.getLiKey(), list = new ArrayList<IVariableShockInfo>());
                }
                list.add(hli);
            }
            return hli;
        }

        public Map <Integer, List<FilterHierarchyLineItem>> getLineItems() {
            return lineItems;
        }
        
        public Map<String, List<IVariableShockInfo>> getVariableShockItems() {
            return varShockItems;
        }
    }
    
    /**
     * Maps each slicer hierarchy to the li keys listed on its axis. Because of the left join, a
     * hierarchy with no listed members still gets an empty set, which getSheetFilterValues reads
     * as no restriction.
     */
    private static class  FilterMemberMapper implements RowMapper<String> {
        Map<Integer, Set<String>>        members = new HashMap<Integer, Set<String>>();

        @Override
        public String mapRow(ResultSet rs, int rowNum) throws SQLException {
            int hierarchyKey = rs.getInt("hierarchy_definition_sk");
            String liKey = rs.getString("li_key");
            
            Set<String> memberList = members.get(hierarchyKey);
            if (memberList == null) {
                memberList = new HashSet<String>();
                members.put(hierarchyKey, memberList);
            }

            // A null li key from the left join leaves the set empty but present.
            if (liKey != null) {
                memberList.add(liKey);
            }

            return liKey;
        }
    }
    

    /**
     * Keeps the caller's filters for slicer hierarchies of the given sheets and optionally adds
     * defaults for the rest. It then fills each filter's CPS member code, dimension type and key,
     * aggregation type, period id and sheet keys from the database.
     */
    @Override
    public List<SheetFilter> completeFilters(Project project, boolean fillInMissingFilters, List<SheetFilter> filters, Collection<SheetInfo> sheetInfos) {
        List<SheetFilter> allFilters = new ArrayList<SheetFilter>();

        // Slicer hierarchies per sheet in axis order; the sheets are restricted to the given infos
        // or, when there are none, to the project.
        String sql = "select sd.sheet_definition_sk, hierarchy_definition_sk from sheet_template_axis sta join sheet_definition sd on " +
                "sd.sheet_template_sk = sta.sheet_template_sk and sta.axis_cd = '" + SheetTemplateAxis.Axis.Slicer.getCode() + "'";
        if (sheetInfos != null && sheetInfos.size() > 0) {
            sql += " and " + Utils.toLists("sd.sheet_definition_sk", sheetInfos, "Key");
        }
        else {
            sql += " and sd.project_definition_sk = " + project.getId();
        }
        sql += " order by order_no";
        
        // validKeys collects every slicer hierarchy, hierKeyToSheetKeys the sheets that use each
        // one, and keyToSheetInfo lets each row update its sheet's filterHierarchies.
        final Set<Integer> validKeys = new HashSet<Integer>();
        final Map<Integer, List<Integer>> hierKeyToSheetKeys = new HashMap<Integer, List<Integer>>();
        final Map<Integer, SheetInfo> keyToSheetInfo = new HashMap<Integer, SheetInfo>();
        if (sheetInfos != null) {
            for(SheetInfo sheetInfo : sheetInfos) {
                keyToSheetInfo.put(sheetInfo.getKey(), sheetInfo);
            }
        }
        jdbcTemplate.query(sql, new RowCallbackHandler() {
            
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                Integer sheetKey = rs.getInt(1);
                Integer hierKey = rs.getInt(2);
                validKeys.add(hierKey);
                List<Integer> sheetKeys = hierKeyToSheetKeys.get(hierKey);
                if(sheetKeys == null) {
                    sheetKeys = new ArrayList<Integer>();
                    hierKeyToSheetKeys.put(hierKey, sheetKeys);
                }
                sheetKeys.add(sheetKey);
                
                SheetInfo sheetInfo = keyToSheetInfo.get(sheetKey);
                if (sheetInfo != null) {
                    if (sheetInfo.filterHierarchies == null) {
                            sheetInfo.filterHierarchies = new ArrayList<Integer>();
                    }
                    // Appended row by row, so the list follows the slicer order of the query.
                    sheetInfo.filterHierarchies.add(hierKey);
                }
            }
        });

        // A filter survives only when its hierarchy is a slicer of these sheets and it names a
        // non-blank li key.
        for (SheetFilter filter : filters) {
            if (validKeys.contains(filter.getHierarchyKey())) {
                if (filter.getLiKey() != null && !filter.getLiKey().trim().isEmpty()) // if no selection don't add to filter
                    allFilters.add(filter);
            }
        }
        // Defaults are fetched only when fewer filters were kept than there are slicer
        // hierarchies. The one bind value, the resolved last lock date, belongs to the SQL prefix
        // from withDimensionMemberResolved.
        if (fillInMissingFilters && validKeys.size() != allFilters.size()) {
            SheetMissingFiltersMapper sheetFilterMapper = new SheetMissingFiltersMapper();
            jdbcTemplate.query(sheetFilterMapper.getSql(project, filters, jdbcTemplate, sheetInfos), sheetFilterMapper, 
                    new Object[] {project.getResolvedLastLockDate()});
                // Defaults go into both the result and the caller's list. getProjectSheetData
                // passes the project's own filter list, so the defaults stay on it.
                allFilters.addAll(sheetFilterMapper.getFilters());
                filters.addAll(sheetFilterMapper.getFilters());
        }
        
        // Filters lacking a dimension type or key are looked up by hierarchy. Filters lacking an
        // aggregation type are looked up by li key, stored upper-cased because that query returns
        // UPPER(li_key).
        Map<Integer, SheetFilter> hierKeyFilterMap = new HashMap<Integer, SheetFilter>();
        Map<String, SheetFilter>  liKeyFilterMap = new HashMap<String, SheetFilter>();
        for (SheetFilter filter : allFilters) {
            if (filter.getDimensionType() == null || filter.getDimensionKey() == 0) {
                hierKeyFilterMap.put(filter.getHierarchyKey(), filter);
            }
            if (filter.getAggregationType() == null) {
                liKeyFilterMap.put(filter.getLiKey().toUpperCase(), filter);
            }
        }
        
        if (!allFilters.isEmpty()) {
            // A filter whose li key has no hierarchy line item gets a null CPS member code.
            sql = "select li_key, cps_member_cd from hierarchy_line_item where " + Utils.toLists("li_key", allFilters, "LiKey", Utils.VM.Quote);
            final Map<String, String> liKeyToCPSMemberCode = new HashMap<String, String>();
            
            jdbcTemplate.query(sql, new ResultSetExtractor<Map<String, String>>() {
                
                @Override
                public Map<String, String> extractData(ResultSet rs) throws SQLException {
                    while (rs.next()) {
                        String liKey = rs.getString("li_key");
                        String cpsMemberCode = rs.getString("cps_member_cd");
                        liKeyToCPSMemberCode.put(liKey, cpsMemberCode);
                    }
                    return null;
                }
            });

            for(SheetFilter filter : allFilters) {
                filter.setCPSMemberCode((liKeyToCPSMemberCode.get(filter.getLiKey())));
            }
        }

        if (!hierKeyFilterMap.isEmpty()) {
            // Joins hierarchy and dimension tables to give each hierarchy's dimension code and
            // key.
            sql = "select h.hierarchy_definition_sk, dd.dimension_cd, dd.dimension_definition_sk from hierarchy_definition h, dimension_definition dd where " +
                Utils.toLists("h.hierarchy_definition_sk", hierKeyFilterMap.keySet(), Utils.VM.Parens) + " and h.dimension_definition_sk = dd.dimension_definition_sk";
            jdbcTemplate.query(sql, new ResultSetExtractor<Map<String, String>>() {
                
                @Override
                public Map<String, String> extractData(ResultSet rs) throws SQLException {
                    while (rs.next()) {
                        int hierKey = rs.getInt("hierarchy_definition_sk");
                        Dimension.DimensionType code = Dimension.DimensionType.valueOfCode(rs.getInt("dimension_cd"));
                        int dimensionKey = rs.getInt("dimension_definition_sk");
                        // Each returned hierarchy updates the one filter stored for it in the map.
                        SheetFilter filter = hierKeyFilterMap.get(hierKey);
                        filter.setDimensionType(code);
                        filter.setDimensionKey(dimensionKey);
                    }
                    return null;
                }
            });
        }

        if (!liKeyFilterMap.isEmpty()) {
            // The li keys go into the resolved-member CTE and the lock date is bound; each
            // returned upper-cased key finds its filter in liKeyFilterMap.
            sql = DimensionMemberMapper.withDimensionMemberResolved(liKeyFilterMap.keySet().toArray(new String[liKeyFilterMap.size()])) + 
                " select UPPER(li_key) as li_key, aggregation_cd " + 
                " from dimension_member_resolved";
            jdbcTemplate.query(sql, new ResultSetExtractor<Map<String, String>>() {
                
                @Override
                public Map<String, String> extractData(ResultSet rs) throws SQLException {
                    while (rs.next()) {
                        String liKey = rs.getString("li_key");
                        HierarchyLineItem.AggregationType aggregationType = HierarchyLineItem.AggregationType.valueOfCode(rs.getInt("aggregation_cd"));
                        liKeyFilterMap.get(liKey).setAggregationType(aggregationType);
                    }
                    return null;
                }
            }, new Object[] {project.getResolvedLastLockDate()});
        }

        for (SheetFilter filter : allFilters) {
            if (filter.getDimensionType() == Dimension.DimensionType.TIME) {
                // Time filters also carry a period id, because data keys use period ids for time.
                String periodId = HierarchyService.hierarchyService.getTimePeriodId(filter.getLiKey());
                filter.setPeriodId(periodId);
            }
            // Records which sheets share this filter's hierarchy.
            filter.addSheetKeys(hierKeyToSheetKeys.get(filter.getHierarchyKey()));
        }
        
        return allFilters;
    }
 
    @Override
    @Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
    public List<FilterHierarchyDetail> getSheetFilterValues(Project project, int sheetKey) {
        return getSheetFilterValues(project, Integer.toString(sheetKey));
    }

    @Override
    @Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
    public List<FilterHierarchyDetail> getProjectFilterValues(int projectKey) {
        Project project = ConfigService.configService.getProject(projectKey);
        return getSheetFilterValues(project, "select sheet_definition_sk from sheet_definition where project_definition_sk = " + projectKey);
    }

    /**
     * Returns one detail per slicer hierarchy with its visible line items. The items are cut down
     * to the members listed on the axis and their descendants, and variable shock settings are
     * attached.
     */
    private List<FilterHierarchyDetail> getSheetFilterValues(Project project, String sheetKeys) {
        SheetFilterValuesMapper mapper = new SheetFilterValuesMapper();
        // Reads every line item of all slicer hierarchies of the given sheets; the lock date is
        // the one bind value.
        jdbcTemplate.query(mapper.getSql(project, sheetKeys, jdbcTemplate), mapper, new Object[] {project.getResolvedLastLockDate()});
        List<FilterHierarchyDetail> hierDetails = new ArrayList<FilterHierarchyDetail>();
        if (!mapper.getLineItems().isEmpty()) {
            // Left join, so slicer hierarchies without listed members still appear and
            // FilterMemberMapper maps them to an empty set.
            String sql = new StringBuilder().append("select distinct sta.hierarchy_definition_sk, stam.li_key from sheet_definition sd join sheet_template_axis sta ").
                    append("on sd.sheet_template_sk = sta.sheet_template_sk and sta.axis_cd = '").append(SheetTemplateAxis.Axis.Slicer.getCode()).append("'").
                    append(" left join sheet_template_axis_member stam on stam.sheet_template_axis_sk = sta.sheet_template_axis_sk").
                    append(" where sd.sheet_definition_sk in (").append(sheetKeys).append(")").
                    append(" order by sta.hierarchy_definition_sk").toString();
            
            FilterMemberMapper memberMapper = new FilterMemberMapper();
            jdbcTemplate.query(sql, memberMapper);
            // Shock settings are attached to the items before they are grouped into details.
            updateVariableShockInfo(project.getId(), mapper.getVariableShockItems());
            for(Hierarchy hier : HierarchyService.hierarchyService.listHierarchies(mapper.getLineItems().keySet())) {
                FilterHierarchyDetail info = new FilterHierarchyDetail();
                info.setHierarchy(hier);
                List<FilterHierarchyLineItem> hierLineItems = mapper.getLineItems().get(hier.getHierarchyKey());
                // An empty set keeps all items. Otherwise an item stays when it is listed or when
                // its parent stayed, and it then counts as listed for its own children; this
                // relies on parents coming first in the list. Listing A keeps A, its child A1 and
                // A1's child A11, and drops a sibling B.
                Set<String> filterLikeys = memberMapper.members.get(hier.getHierarchyKey());
                if (!filterLikeys.isEmpty()) {
                    for(Iterator <FilterHierarchyLineItem> it = hierLineItems.iterator(); it.hasNext();) {
                        HierarchyLineItem hli = it.next();
                        if (!filterLikeys.contains(hli.getLiKey())) {
                            if (filterLikeys.contains(hli.getParentLiKey()))
                                filterLikeys.add(hli.getLiKey());
                            else
                                it.remove();
                        }
                    }
                }
                info.setLineItems(hierLineItems);
                hierDetails.add(info);
            }
        }
        return hierDetails;
    }

	/**
	 * Entry point for building sheet data. It reads the sheet infos, completes the filters, builds
	 * every sheet's grid and, with loadData, loads values and rolls them up. sheetKeys limits
	 * which sheets are loaded; an empty list means all.
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public ProjectSheetData getProjectSheetData(Project project, List<SheetFilter> filters, boolean fillInMissingFilters, int iterationKey, boolean loadData, int... sheetKeys) {

        ProjectSheetData projSheetData = new ProjectSheetData(project, filters, iterationKey, HierarchyService.hierarchyService.listPeriodIds());

        // Shared permission stack passed to each getSheetDataCommon call; each call pushes and
        // pops its own entries, so the stack is empty between sheets.
        Stack<AccessPermissionValue> permissions = new Stack<AccessPermissionValue> ();
        // Project-level write permission, used for any sheet that has no permission of its own.
        AccessPermissionValue projPerm = AccessControlService.accessControlService.getWriteDataPermission(project.getProjectKey(), ObjectType.Project, Utils.toList(new Integer[]{project.getProjectKey()})).get(project.getProjectKey());

        String whereClause;
        // Without loadData only the requested sheets are read; loading data reads every sheet of
        // the project, even when only some are requested.
        if (sheetKeys.length > 0 && !loadData) {
            whereClause = Utils.toLists("sd.sheet_definition_sk", sheetKeys);
        } else {
            whereClause = "sd.project_definition_sk = " + project.getProjectKey();
        }
        whereClause = AccessControlService.accessControlService.getVisibilityWhereClause(whereClause, "st.sheet_template_sk", ObjectType.SheetTemplate);

        SheetInfoMapper mapper = new SheetInfoMapper();

        List<SheetInfo> sheetInfos = jdbcTemplate.query(mapper.getSql(whereClause), mapper);
        projSheetData.setSheetInfos(sheetInfos);

        Set<Integer> sheetKeysRequested = new HashSet<Integer>();
        for (int sheetKey : sheetKeys) {
            sheetKeysRequested.add(sheetKey);
        }

        // Marks sheets to load: every read sheet when no keys were requested, otherwise only the
        // requested ones.
        for (SheetInfo sheetInfo : sheetInfos) {
            if (!sheetKeysRequested.isEmpty() && !sheetKeysRequested.contains(sheetInfo.key)) {
                continue;
            }
            projSheetData.ensureSheetInfoToLoad(sheetInfo.key, new boolean[]{true});
        }

        // Fill in missing filters or apply time period filter override
        filters = completeFilters(project, fillInMissingFilters, projSheetData.getFilters(), loadData ? sheetInfos : projSheetData.getSheetInfosToLoad());

        // Write permissions per sheet key; sheets absent from the map fall back to the project
        // permission.
        Map<Integer, AccessPermissionValue> sheetPerms =
            AccessControlService.accessControlService.getWriteDataPermission(project.getProjectKey(), ObjectType.Sheet, projSheetData.getSheetKeys());
        projSheetData.setPermissionResolver(AccessControlService.accessControlService.getPermissionResolver(projSheetData.getProject()));

        List<SheetInfo> sheetInfosToLoad = projSheetData.getSheetInfosToLoad();

        TimePeriodFinder tpf = new TimePeriodFinder();
		Map<Integer, List<String>> dataKeysWithNoValuesMap = new HashMap<>();
	    // data point keys for loading rollup values: keys without scenario and time, time keys, keys without time
	    List<Set<String>> childDataPointKeys = new ArrayList<>();

	    // A project with a crossing key greater than 0 gets its dimension crossing, which
	    // processDimensionCrossings applies to each sheet.
	    if (project.getDimensionCrossingKey() > 0) {
	    	DimensionCrossing dimCrossing = DimensionCrossingService.dimensionCrossingService.getDimensionCrossing(project.getDimensionCrossingKey());
	    	projSheetData.setDimensionCrossing(dimCrossing);
	    }

        // The grid of every read sheet is built, not only of the sheets to load, so data keys of
        // the other sheets also map to sheet cells.
        for (SheetInfo sheetInfo : sheetInfos) {
            AccessPermissionValue sheetPerm = sheetPerms.get(sheetInfo.key);
            getSheetDataCommon(projSheetData, sheetInfo, permissions, (sheetPerm != null) ? sheetPerm : projPerm);
        }

        // Three phases run over the sheets to load: formulas and stored values; collection of
        // blank cells and the extra keys their rollups need; then the rollups. Each phase keeps
        // its own index outside the try, so after a SheetNotLoadedException the loop resumes each
        // phase where it stopped. Sizes are read again on each pass, so sheets added to the list
        // in the meantime are also processed.
        if (loadData) {
            int loadIdx = 0;
            int collectIdx = 0;
            int rollupIdx = 0;
            do {
                try {
                    // process hierarchy and aggregation formulas for sheets
                    // again to determine time period and formula traversal for value aggregation/rollup
                    for (; loadIdx < sheetInfosToLoad.size(); loadIdx++) {
                        SheetData sheetData = sheetInfosToLoad.get(loadIdx).sheetData;
                        if (sheetData.getNoVisibilityReasons() != null) {
                            // skip if no visibility at the sheet level
                            continue;
                        }
                        processHierarchyAndAggregationFormulas(sheetData, tpf);
                        loadData(projSheetData, sheetData);
                    }

                    // roll up values at a rollup data point if all of its children at the lowest level are null
                    // if children have higher rollup values, their aggregated values will be used
                    for (int i = KEY_SETS_SIZE; i > 0; i--) {
                    	// One set per key kind, in the index order of GLOBAL_TIMELESS_KEYS,
                    	// TIME_ONLY_KEYS and PROJECT_TIMELESS_KEYS.
                    	childDataPointKeys.add(new HashSet<>());
                    }

                    for (; collectIdx < sheetInfosToLoad.size(); collectIdx++) {
                        SheetInfo sheetInfo = sheetInfosToLoad.get(collectIdx);
                        if (sheetInfo.sheetData.getNoVisibilityReasons() != null) {
                            // skip if no visibility at the sheet level
                            continue;
                        }

                        // Sheets whose template aggregates missing values add their blank cells to
                        // dataKeysWithNoValuesMap and the keys of lower-level cells to
                        // childDataPointKeys.
                        rollupCollectEmptyDataKeys(sheetInfo.sheetData, projSheetData, sheetInfo, dataKeysWithNoValuesMap, childDataPointKeys);
                    }

                    // All lower-level values are loaded at once, before any rollup reads them.
                    rollupLoadLowerLevelData(projSheetData, childDataPointKeys);

                    // retrieve cell values and perform the actual roll up
                    for (; rollupIdx < sheetInfosToLoad.size(); rollupIdx++) {
                        SheetData sheetData = sheetInfosToLoad.get(rollupIdx).sheetData;
                        if (sheetData.getNoVisibilityReasons() != null) {
                            // skip if no visibility at the sheet level
                            continue;
                        }

                        // Only sheets that recorded blank cells are rolled up.
                        List<String> dataKeysWithNoValues = dataKeysWithNoValuesMap.get(sheetData.getSheetKey());
                        if (dataKeysWithNoValues != null)
                            rollupValues(projSheetData, sheetData, dataKeysWithNoValues);
                    }
                // We can skip the current iteration of the loop
                } catch (SheetNotLoadedException e) {
                    continue;
                }
            } while (rollupIdx < sheetInfosToLoad.size());
        }

        projSheetData.pruneSheetData();
        return projSheetData;
	}

	/**
	 * Loads stored values for the sheet's data point keys into the shared cell map. When CPS is
	 * enabled and the project has dimensions, it adds values from an MDX query. It then puts
	 * loaded values in place of data keys that system-generated formulas reference.
	 */
	@Override
	public SheetData loadData(ProjectSheetData projectSheetData, SheetData sheetData) {

		List<Set<String>> dataPointKeys =  sheetData.getDataPointKeys();

		CellDataMapper cellDataMapper = new CellDataMapper(projectSheetData, sheetData, false);

		// query the data
		queryData(projectSheetData, dataPointKeys, cellDataMapper);

		// also load the values from CPS when it is enabled and the project has dimensions
		if (AppSettings.isCPSEnabled() && !projectSheetData.getProject().getDimensions().isEmpty()) {
			// The hierarchy of each non-hidden axis is looked up once; the map gives the CPS
			// dimension code for MDX member names.
			SheetTemplate st = ConfigService.configService.getSheetTemplate(sheetData.getSheetTemplateKey());

			Map<Integer, Hierarchy> hierKeyToHier = new HashMap<>();
			for (SheetTemplateAxis sta : st.getAxes()) {
				if (sta.getAxis() != SheetTemplateAxis.Axis.Hidden) {
					hierKeyToHier.put(sta.getHierarchyKey(), null);
				}
			}
			for (Hierarchy hier : HierarchyService.hierarchyService.listHierarchies(hierKeyToHier.keySet())) {
				hierKeyToHier.put(hier.getHierarchyKey(), hier);
			}

			// MDX query over the column and row members of the sheet, restricted by the sheet filters
			String cube = sheetData.getCPSScopeCode();

			List<KeyAndCode> colLiKeys = new ArrayList<>();
			// Column and row member lists are built in tree order, and the parallel key lists keep
			// the same order, so each returned value can be paired with its keys.
			String columns = getMDXKeys(sheetData.getColumnHierarchy(), "", hierKeyToHier, colLiKeys);

			List<KeyAndCode> rowLiKeys = new ArrayList<>();
			String rows = getMDXKeys(sheetData.getRowHierarchy(), "", hierKeyToHier, rowLiKeys);

			String where = "";

			List<SheetFilter> filters = sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey());

			Map<Integer, Dimension> dimIdToDimension = new HashMap<>();
			for (Dimension dim : HierarchyService.hierarchyService.listDimensions()) {
				dimIdToDimension.put(dim.getId(), dim);
			}

			// Holds the filter keys plus one column key and one row key at a time.
			DataKeyBuilder dkb = new DataKeyBuilder(filters.size() + 2);
			// Each filter adds its member to the MDX where tuple and its key to the builder, using
			// the period id for time and the li key otherwise.
			for (SheetFilter filter : filters) {
				if (!where.isEmpty()) {
					where += ", ";
				}

				String filterCPSCode = filter.getCPSMemberCode();
				// Goes from the filter's hierarchy to its dimension to the CPS dimension code; the
				// filter's hierarchy must be on a non-hidden axis of the template.
				String cpsDimCode = dimIdToDimension.get(hierKeyToHier.get(filter.getHierarchyKey()).getDimensionKey()).getCPSDimensionCode();

				where += cpsDimCode + ".[" + filterCPSCode + "]";

				Dimension.DimensionType catCode = filter.getDimensionType();
				dkb.push(catCode == Dimension.DimensionType.TIME ? filter.getPeriodId() : filter.getLiKey(), catCode);
			}

			// The result is the crossing of all column members with all row members, sliced by the
			// filter tuple when there are filters.
			String mdx = "SELECT {" + columns + "} on columns," +
					" {" + rows + "} ON rows" +
					" FROM " + cube +
					(!where.isEmpty() ? " WHERE (" + where + ")" : "");

			// Runs the MDX text through the planning service; the values come back as one flat
			// array.
			CPSQueryResult response = PlanningService.planningService.aggregationsMDXQuery(mdx);

			int idx = 0;
			// One reusable result set; set() points it at the builder and the value before each
			// mapRow call.
			CPSResultSet rs = new CPSResultSet();
			for (KeyAndCode colLiKey : colLiKeys) {
				dkb.push(colLiKey.liKey, colLiKey.code);
				for (KeyAndCode rowLiKey : rowLiKeys) {
					try {
						dkb.push(rowLiKey.liKey, rowLiKey.code);
						Double val = new Double(0);
						// Each pair takes the value at its own cell ordinal, where columns vary
						// fastest, or 0 when CPS returns no value for it.
						int valIdx = (idx % rowLiKeys.size()) * colLiKeys.size() + idx / rowLiKeys.size();
						// Pairs are visited column by column, so idx = col * rows + row and valIdx
						// becomes row * columns + col. With 2 columns and 3 rows, column 1 row 2
						// gives idx 5 and valIdx 2 * 2 + 1 = 5. Indexes beyond the array keep the
						// value 0.
						if (response.getValues().length > valIdx) {
							val = response.getValues()[valIdx];
						}
						rs.set(dkb, val);
						// Incremented before mapRow, so the mapper sees row numbers starting at 1.
						idx++;
						// The mapper reads key, period, value and fixed metadata from the adapter
						// while the builder still holds this pair.
						cellDataMapper.mapRow(rs, idx);
						// Drops the row key, leaving the filters and the column key for the next
						// row; the pop after the row loop drops the column key.
						dkb.pop();
					} catch (SQLException e) {
						throw new StressException(e);
					}
				}
				dkb.pop();
			}
		}

		// replace external data key references
		Map<String, List<String>> externalDataKeyReferences = projectSheetData.getExternalDataKeyReferences();
		// Each key here is a cell whose formula names other data keys. For system-generated
		// values, each referenced key that has a value is replaced by that value in the formula
		// text, so "=K1+K2" with K1 = 5 becomes "=5+K2". A reference without a value drops the
		// cell's current value instead, and a cell left empty is removed from the map.
		if (externalDataKeyReferences != null) {
			for (String dataKey : externalDataKeyReferences.keySet()) {
				CellValue cv = projectSheetData.getCellValue(dataKey);
				if (cv != null && cv.getValue() != null && cv.getValue().getSystemGenerated() != null) {
					// The formula text is read again on each pass, so several references in one
					// formula are replaced one after another.
					for (String formulaDataKey : externalDataKeyReferences.get(dataKey)) {
						CellValue formulaCv = projectSheetData.getCellValue(formulaDataKey);
						if ((formulaCv != null) && (formulaCv.getValue() != null)) {
							String formula = cv.getValue().getValue();
							formula = formula.replace(formulaDataKey, formulaCv.getValue().getValue());
							cv.getValue().setValue(formula);
						} else {
							cv.popValue();
							if (cv.isEmpty()) {
								projectSheetData.removeCellValue(dataKey);
							}
						}
					}
				}
			}
		}

		return sheetData;
	}

	/**
	 * Li key and dimension type of one MDX axis member, in the same order as the member list.
	 */
	private static class KeyAndCode {
		public String liKey;
		public Dimension.DimensionType code;

		public KeyAndCode(String liKey, Dimension.DimensionType code) {
			this.liKey = liKey;
			this.code = code;
		}

		public String toString() {
			return liKey + " : " + code;
		}
	}

	/**
	 * Minimal ResultSet that lets CellDataMapper read one CPS value as if it were a
	 * data_point_value row. Only the column labels handled here work; any other label throws
	 * UnsupportedOperationException.
	 */
	private static class CPSResultSet extends BaseResultSet {
		private Double dataPointVal;
		private DataKeyBuilder dkb;

		public void set(DataKeyBuilder dkb, Double dataPointVal) {
			// Keeps the builder itself, so each read generates keys from the builder's state at
			// that moment.
			this.dkb = dkb;
			this.dataPointVal = dataPointVal;
		}

		/**
		 * Taken once when the adapter is created, so every CPS value of one loadData call gets the
		 * same created time.
		 */
		private Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		@Override
		public String getString(String columnLabel) throws SQLException {
			if (columnLabel.equals("data_point_val")) {
				return (dataPointVal == null) ? null : dataPointVal.toString();
			} else if (columnLabel.equals("period_id")) {
				return dkb.getTimeKey();
			} else if (columnLabel.equals("data_point_key")) {
				// The key without time; the period comes separately through period_id, as it does
				// for stored rows.
				String value = dkb.generate(DataKeyBuilder.ALL_BUT_TIME_HIER_CODES);
				return value;
			} else if (columnLabel.equals("data_point_value_cd")){
				return DataPointValue.DataPointType.numeric.getCode();
			} else if (columnLabel.equals("created_user_id")){
				return "unknown";
			} else if (columnLabel.equals("scope_cd")){
				// Fixed scope and user values are returned for every CPS value.
				return "P";
			}
			throw new UnsupportedOperationException("The column: '" + columnLabel + "' is not in the CPSResultSet.");
		}

		@Override
		public Timestamp getTimestamp(String columnLabel) throws SQLException {
			if (columnLabel.equals("created_dttm")) {
				return timestamp;
			}
			throw new UnsupportedOperationException();
		}

		@Override
		public int getInt(String columnLabel) throws SQLException {
			if (columnLabel.equals("property_def_sk")) {
				return 0;  // column value will be {0(zero)}
			}
			throw new UnsupportedOperationException();
		}

		/**
		 * Ignored, as no cursor stands behind this adapter.
		 */
		@Override
		public void setFetchSize(int rows) throws SQLException {}
	}

	/**
	 * Depth-first walk that appends one "DIM.[code]" member for each dimension leaf with a
	 * non-blank li key and records its key and type. Children are visited even below a matching
	 * node.
	 */
	private String getMDXKeys(List<SheetHeaderNode> nodes, String mdxKeys, Map<Integer, Hierarchy> hierKeyToHier, List<KeyAndCode> liKeys) {
		for (SheetHeaderNode node : nodes) {
			if (node.isDimLeaf() && node.getLiKey() != null && !node.getLiKey().isEmpty()) {
				if (!mdxKeys.isEmpty()) {
					mdxKeys += ", ";
				}
				mdxKeys += hierKeyToHier.get(node.getHierarchyKey()).getCPSDimensionCode() + ".[" + node.getCPSMemberCode() + "]";

				liKeys.add(new KeyAndCode(node.getLiKey(), node.getDimensionType()));
			}
			mdxKeys = getMDXKeys(node.getChildren(), mdxKeys, hierKeyToHier, liKeys);
		}
		return mdxKeys;
	}

    /**
     * For a sheet that aggregates missing values, records each grid cell without a value. For
     * every hidden-key combination it walks the permitted descendants with Rollup to find keys
     * that no sheet cell, loaded value or hidden value covers yet. The parts of those keys go into
     * childDataPointKeys for one later query.
     */
    private void rollupCollectEmptyDataKeys(SheetData sheetData, ProjectSheetData projSheetData, SheetInfo sheetInfo, Map<Integer, List<String>> dataKeysWithNoValuesMap,
            List<Set<String>> childDataPointKeys) {
        Map<String, CellValue> cellValues = projSheetData.getCellValuesMap();
        Map<String, CellValue> hiddenCellValues = projSheetData.getHiddenCellValuesMap();

        DataKeyBuilder dkb = new DataKeyBuilder();
        // Invisible sheets and sheets that do not aggregate missing values add nothing.
        if (sheetInfo.aggregateMissingValues && sheetData.getNoVisibilityReasons() == null) {
            HiddenDataKeyBuilder hdkb = sheetData.getHiddenDataKeyBuilder();
            for (String[] rowDataKeys : sheetData.getData()) {
                for (final String dataKey : rowDataKeys) {
                    CellValue cv = cellValues.get(dataKey);
                    if (cv != null && cv.getValue() != null)
                        continue;

                    // Restarts the hidden-key combinations for this cell, so hasNext and next
                    // below enumerate them from the beginning.
                    hdkb.reset(dataKey);

                    // A blank value exists at 'dataKey'.  Note it for aggregation.
                    List<String> dataKeysWithNoValues;
                    // Blank cells are listed per sheet key and later handed to rollupValues.
                    if ((dataKeysWithNoValues = dataKeysWithNoValuesMap.get(sheetData.getSheetKey())) == null) {
                        dataKeysWithNoValuesMap.put(sheetData.getSheetKey(), dataKeysWithNoValues = new ArrayList<>());
                    }
                    dataKeysWithNoValues.add(dataKey);

                    // Create all of the rollup data keys based on incoming data key
                    while (hdkb.hasNext()) {
                        String[] cellLiKeys = hdkb.next();

                        // The builder is emptied for each combination because Rollup pushes every
                        // level itself.
                        dkb.clear();
                        // Deep dive into rollup tree to examine value for each rollup level
                        new Rollup() {
                            // Stays true until a key other than the cell's own arrives, so only
                            // the cell itself is skipped.
                            boolean first = true;

                            public boolean apply(DataKeyBuilder dkb) {
                                String fullDataKey = dkb.generate(DataKeyBuilder.ALL_HIER_CODES);

                                // Add data keys to arrays for retrieving from the database.  The first data key offered is the
                                // data key for the rollup, which we don't need to do.
                                if (first) {
                                    // The cell's own key is skipped; because apply returns false,
                                    // the walk goes on to its children.
                                    if (dataKey.equals(fullDataKey)) {
                                        return false;
                                    }
                                    first = false;
                                }

                                boolean hasExactDefinition = (projSheetData.getSheetRowColumnForDataKey(fullDataKey) != null);
                                boolean hasCellValue = cellValues.containsKey(fullDataKey);
                                boolean hasHiddenCellValue = hiddenCellValues.containsKey(fullDataKey);
                                // Only keys with no sheet cell, no loaded value and no hidden
                                // value are queried; the three key kinds are added together so
                                // queryData can match them.
                                if (!hasExactDefinition && !hasCellValue && !hasHiddenCellValue) {
                                    // Add data key for database retrieval.  If this rollup value has already been derived
                                    // (non-null), this value will have been populated and is used instead.
                                    childDataPointKeys.get(1).add(dkb.getTimeKey());
                                    childDataPointKeys.get(0).add(dkb.generate(DataKeyBuilder.ALL_BUT_SCENARIO_TIME_HIER_CODES));
                                    childDataPointKeys.get(2).add(dkb.generate(DataKeyBuilder.ALL_BUT_TIME_HIER_CODES));
                                }
                                // Always false, so Rollup also descends into the children of every
                                // node and the whole permitted subtree is collected.
                                return false;
                            }

                        }.recurse(cellLiKeys, 0, dkb, projSheetData.getPermissionResolver(), sheetData.getAllHierarchyKeys());
                    }
                }
            }
        }
    }

    /**
     * Runs only when there is a timeless key to query; the mapper gets no sheet data and a true
     * flag, unlike the call in loadData.
     */
    private void rollupLoadLowerLevelData(ProjectSheetData projSheetData, List<Set<String>> childDataPointKeys) {
        // load the cell value data
        if (!childDataPointKeys.get(0).isEmpty() || !childDataPointKeys.get(2).isEmpty()) {
            CellDataMapper cellDataMapper = new CellDataMapper(projSheetData, null, true);
            queryData(projSheetData, childDataPointKeys, cellDataMapper);
        }
    }

	/**
	 * Walks one key combination level by level (index 0 is time, the rest scenario or custom
	 * keys), pushing each key into the builder and calling apply at full depth. When apply finds
	 * nothing for a node, its children are tried in its place. contraFlag tells apply whether a
	 * contra node lies on the current path.
	 */
	private static abstract class Rollup {
		public abstract boolean apply(DataKeyBuilder dataKeyIndex);
		boolean contraFlag = false;
		/**
		 * Returns true when apply succeeded somewhere at or below this level.
		 */
		public boolean recurse(String[] cellLiKeys, int lvl, DataKeyBuilder dkb,
				AccessControlService.PermissionResolver permissionResolver, Collection<Integer> hierKeys) {
			String key = cellLiKeys[lvl];
			Dimension.DimensionType code;
			// Level 0 of every combination is time; other levels are scenario when the key has a
			// scenario or variable shock prefix, and custom otherwise.
			if (lvl == 0) {
				code = Dimension.DimensionType.TIME; 
			}
			else if (KeyService.KeyPrefix.Scenario.is(key) || KeyService.KeyPrefix.VariableShock.is(key)) {
				code = Dimension.DimensionType.SCENARIO;
			}
			else {
				code = Dimension.DimensionType.CUSTOM;
			}
			AccessControlService.HierarchyNodePermission node = permissionResolver.getHierarchyNode(key, hierKeys);
			// A custom node whose aggregation is not Aggregate stops the walk here: neither it nor
			// its children contribute.
			if (code == Dimension.DimensionType.CUSTOM && node != null
				&& node.getAggregationType() != HierarchyLineItem.AggregationType.Aggregate)
					return false;
			dkb.push(key, code);
			// Read permission is checked on the partial key; a denied key is popped and
			// contributes nothing.
			AccessPermissionValue permValue = permissionResolver.getPermissionValue(AccessPermission.READ, dkb, false, hierKeys); 
			if (permValue == AccessPermissionValue.Denied) {
				dkb.pop();
				return false;
			}
			boolean retVal;
			// Saved and restored around the descent, so the contra state of one branch does not
			// carry over to its siblings.
			boolean popContraFlag = contraFlag;
			if (node != null && node.getContraFlag())
				contraFlag = true;
			// At the last level the full key is in the builder, and apply judges it.
			if (lvl+1 == cellLiKeys.length)
				retVal = apply(dkb);
			else
				retVal = recurse(cellLiKeys, lvl+1, dkb, permissionResolver, hierKeys);
			contraFlag = popContraFlag;
			dkb.pop();
			// When nothing was found at or below this key, each child of a non-scenario node takes
			// the key's place in the same slot and is walked again. Example: quarter Q1 without
			// values is replaced by its months through their period ids.
			if (!retVal && code != Dimension.DimensionType.SCENARIO && node != null) {
				List<AccessControlService.HierarchyNodePermission> children = node.getChildren();
				if (children != null) {
					List<AccessControlService.HierarchyNodePermission> notFound = new ArrayList<AccessControlService.HierarchyNodePermission>();
					for (AccessControlService.HierarchyNodePermission child : children) {
						// Time children are identified by period id, other children by li key.
						cellLiKeys[lvl] = (code == Dimension.DimensionType.TIME) ? child.getPeriodId() : child.getLiKey();
						if (recurse(cellLiKeys, lvl, dkb, permissionResolver, hierKeys))
							retVal = true;
						else
							notFound.add(child);
					}
					// When some child succeeded, the children that found nothing are walked once
					// more from level 0, with their key in this slot.
					if (retVal) {
						for (AccessControlService.HierarchyNodePermission child : notFound) {
							cellLiKeys[lvl] = (code == Dimension.DimensionType.TIME) ? child.getPeriodId() : child.getLiKey();
							recurse(cellLiKeys, 0, dkb, permissionResolver, hierKeys);
						}
					}
					// The array is shared with the caller, so the original key is put back.
					cellLiKeys[lvl] = key;
				}
			}
			return retVal;
		}
		
	}
	/**
	 * For each blank cell, sums its descendants with Rollup. Values that sit on a sheet cell
	 * become cell references; other resolved numbers are added into one number. With references
	 * 'S'!$B$2 and 'S'!$B$3 and a hidden sum of 4.5 the result is =SUM('S'!$B$2,'S'!$B$3,4.5);
	 * with no references and a hidden sum of 3 it is 3.0.
	 */
	private void rollupValues(ProjectSheetData projSheetData,
			SheetData sheetData,
			List<String> dataKeysWithNoValues) {
		Map<String, CellValue> cellValues = projSheetData.getCellValuesMap();
		CellDataMapper cellDataMapper = new CellDataMapper(projSheetData, null, false);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		// Every rolled-up value is written under the session user's name and one timestamp.
		String user = RiskSessionHolder.getSession().getUser().getName();
		ProjectSheetDataContext context = new ProjectSheetDataContext(projSheetData);
		DataKeyBuilder dkb = new DataKeyBuilder();
		
		// Filter li key per filtered hierarchy, used to tell the context which filter member a
		// path key stands in for.
		Map<Integer, String> filterHierKeys = new HashMap<Integer, String>();
		for (SheetFilter filter : projSheetData.getFilters(sheetData.getSheetKey()))
			filterHierKeys.put(filter.getHierarchyKey(), filter.getLiKey());
		
		// Cells that have received a value since they were collected are skipped.
		for (int idx = 0; idx < dataKeysWithNoValues.size(); idx++) {
			String dataKey = dataKeysWithNoValues.get(idx);
			CellValue cv = cellValues.get(dataKey);
			if (cv != null && cv.getValue() != null)
				continue;
			// The builder is fetched per cell and reset to it, as in rollupCollectEmptyDataKeys.
			final HiddenDataKeyBuilder hdkb = sheetData.getHiddenDataKeyBuilder();
			final MutableBoolean valueFound = new MutableBoolean(false);
			final StringBuilder sb = new StringBuilder();
			final MutableDouble hiddenValue = new MutableDouble(0);
			dkb.clear();
			hdkb.reset(dataKey);
			log.trace("ROLLUP(" + dataKey + ")...");
			while (hdkb.hasNext()) {
				String[] cellLiKeys = hdkb.next();
				(new Rollup() {
					// Contra state at the first key reached. A value is negated only when contra
					// was switched on below that point, so a contra child under a normal parent is
					// subtracted.
					boolean parentContraFlag;
					boolean first = true;
					Map<String, String> filterMap = new HashMap<String, String>();
					
					@Override
					public boolean apply(DataKeyBuilder dkb) {
						String fullDataKey = dkb.generate(DataKeyBuilder.ALL_HIER_CODES),
								globalDataKey = dkb.generate(DataKeyBuilder.ALL_BUT_SCENARIO_HIER_CODES); 
						// The first key may be the cell itself, which must not count toward its
						// own total.
						if (first) {
							parentContraFlag = contraFlag;
							first = false;
							// do not use the current datakey to roll up
							if (dataKey.equals(fullDataKey))
								return false;
						}
						// The full key is tried before the key without scenario; the first one
						// that yields a reference or a number ends the search on this path.
						for (String dataKey : new String[] {fullDataKey, globalDataKey}) {
							// if the cell matches a cell on the sheet, use ref formula
							SheetRowColumn src = projSheetData.getSheetRowColumnForDataKey(dataKey);
							if (src != null) {
								// The sheet holding the referenced cell is marked to load as well.
								projSheetData.ensureSheetInfoToLoad(src.getSheetKey());
								if (sb.length() > 0)
									sb.append(",");
								// A minus sign before the reference negates contra descendants,
								// just as the numeric branch does.
								if (!parentContraFlag && contraFlag)
									sb.append("-");
								String cellRef = "'"+src.getSheetName()+"'!$"+src.getColumn() + "$" + src.getRow();
								sb.append(cellRef);
								log.trace("..." + dataKey + " = " + cellRef);
								valueFound.setValue(true);
								return true;
							}
							// evaluate the directly saved value for the hidden data key
							filterMap.clear();
							// For each key on the path whose hierarchy is filtered on this sheet,
							// maps the filter li key to that key, and hands the map to the context
							// before resolving.
							for (int i = 0; i < dkb.getLevel(); i++) {
								String liKey = dkb.getOrderedKey(i);
								AccessControlService.HierarchyNodePermission perm = projSheetData.getPermissionResolver().getHierarchyNode(liKey, sheetData.getAllHierarchyKeys());
								if (perm != null) {
									Integer hierKey = perm.getHierarchyKey();
									if (filterHierKeys.containsKey(hierKey))
										filterMap.put(filterHierKeys.get(hierKey), liKey);
								}
							}
							// Resolved for the key as given, with the filter substitutions in
							// place.
							context.setFilterMap(filterMap);
							Object resolvedValue = context.getResolvedValue(sheetData, dataKey);
							// Non-numeric results count as no value, so Rollup goes on to the
							// children.
							if (resolvedValue instanceof Number) {
								double val = ((Number)resolvedValue).doubleValue();
								if (!parentContraFlag && contraFlag)
									val = -val;
								hiddenValue.add(val);
								log.trace("..." + dataKey + " = " + val + " Accumulated hidden value: " + hiddenValue.doubleValue());
								valueFound.setValue(true);
								return true;
							}
						}
						log.trace("..." + fullDataKey + " / " + globalDataKey + " has no value. ");
						return false;
					}
				}).recurse(cellLiKeys, 0, dkb, projSheetData.getPermissionResolver(), sheetData.getAllHierarchyKeys()); 
			}
			// Cells where nothing was found stay blank.
			if (valueFound.booleanValue()) {
				String formula;
				// References and the hidden sum are combined in one SUM; a hidden sum of zero is
				// left out.
				if (sb.length() > 0) {
					formula = "=SUM(" + sb.toString();
					if (hiddenValue.doubleValue() != 0)
						formula += ("," + df.format(hiddenValue));
					formula += ")";
				}
				else {
					// Only hidden values were found, so the cell holds the number itself.
					formula = df.format(hiddenValue);
				}
				
				log.trace("...ROLLUP VALUE: " + formula);
				
				// Stored as a project-scope numeric value and then marked Aggregated.
				cv = cellDataMapper.mapRow(formula, dataKey, DataPointValue.DataPointType.numeric, timestamp, user, 0, DataPointValue.DataPointScope.project);
				cv.getValue().setSystemGenerated(CellValueDetail.SystemGenerated.Aggregated);
			}
			else {
				log.trace("...=NULL");
			}
		}
	}
	
	/**
	 * Reads one SheetInfo per visible sheet, ordered by sheet key; the left join gives 0 for
	 * owner_sk when no package owns the template.
	 */
	private static class SheetInfoMapper
	implements RowMapper<SheetInfo>
	{
		public String getSql(String whereCondition) { 
			return   "select sd.sheet_definition_sk, st.sheet_template_nm, oxo.owner_sk, st.agg_missing_values_flg, st.sheet_template_sk, sd.cps_scope_cd"
					+" from sheet_template st"
					+" join sheet_definition sd on sd.sheet_template_sk = st.sheet_template_sk"
					+" left join owner_x_object oxo on oxo.owner_type_cd = '" + ObjectType.Package.getCode() + "'"
    				+" and oxo.object_type_cd = '" + ObjectType.SheetTemplate.getCode() + "'"
    				+" and oxo.object_sk = st.sheet_template_sk"
					+" where " + whereCondition
					+"order by sd.sheet_definition_sk asc";
		}
		@Override
		public SheetInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
			// Columns are read by position: key, template name, owner, aggregate flag, template
			// key, CPS scope code.
			return new SheetInfo(rs.getInt(1), rs.getString(2), rs.getInt(3), rs.getBoolean(4), rs.getInt(5), rs.getString(6));
		}
	}
	
	/**
	 * Builds the hidden key dimensions of a sheet: its hidden axes plus the default hierarchy of
	 * each non-scenario project dimension that no axis uses. Each becomes one level of the builder
	 * holding the top-most readable members. A level without any member gives the sheet a
	 * no-visibility reason and leaves the builder unset.
	 */
	private void calculateHiddenDataKeyBuilder(final SheetData sheetData, final SheetHeaderNodeMapper mapper, SheetInfo sheetInfo) {
		HiddenDataKeyBuilder hdkb = new HiddenDataKeyBuilder();
		AccessControlService.PermissionResolver permissionResolver = sheetData.getProjectSheetData().getPermissionResolver();
		List<Integer> hiddenHierKeys = new ArrayList<Integer>();
		for (SheetTemplateAxis hiddenAxis : sheetData.getAxes(SheetTemplateAxis.Axis.Hidden))
			hiddenHierKeys.add(hiddenAxis.getHierarchyKey());
		// Default hierarchy of each project dimension that is neither scenario nor on any axis of
		// the sheet.
		String sql = " select hd.hierarchy_definition_sk from hierarchy_definition hd"
				+" join project_dimension pd on pd.project_definition_sk = " + sheetData.getProjectKey()
				+" and pd.dimension_definition_sk = hd.dimension_definition_sk"
				+" join dimension_definition dd on dd.dimension_definition_sk = hd.dimension_definition_sk"
				+" and not dd.dimension_cd = " + Dimension.DimensionType.SCENARIO.getCode()
				+" where not " + Utils.toLists("hd.dimension_definition_sk", sheetData.getAxes(), "DimensionId")
				+" and hd.default_hierarchy_flg = '1'";
		List<Integer> projDimHierKeys = jdbcTemplate.queryForList(sql, Integer.class);
		hiddenHierKeys.addAll(projDimHierKeys);
		// These hierarchies join the sheet's hierarchy set, so permission lookups with
		// getAllHierarchyKeys include them.
		for (Integer hierKey : projDimHierKeys)
			sheetData.addHierarchyKey(hierKey);
		for (Integer hierKey : hiddenHierKeys) {
			// Opens a new level before adding its keys, so currentLevelHasKeys checks only this
			// hierarchy.
			hdkb.incrementIndex();
			List<String> memberRefinements = mapper.getMemberRefinements(hierKey);
			if (memberRefinements != null)
				permissionResolver.applyMemberRefinements(hierKey, memberRefinements);
			List<AccessControlService.HierarchyNodePermission> rootChildren = permissionResolver.getRootHierarchyNodePermissions(hierKey);
			// Each top-level node of the hierarchy contributes its top-most readable nodes.
			if (rootChildren != null) {
				for (AccessControlService.HierarchyNodePermission rootChild : rootChildren) {
					collectFirstValidHierPerm(rootChild, hdkb, permissionResolver, sheetData.getAllHierarchyKeys());
				}
			}
			// Stops at the first hierarchy with no readable member; callers then skip the sheet
			// because of its visibility reasons.
			if (!hdkb.currentLevelHasKeys()) {
				sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.no.visibility.axis.fmt.txt", new Object[] { SheetTemplateAxis.Axis.Hidden.toString() }));
				return;
			}
		}
		sheetData.setHiddenDataKeyBuilder(hdkb);
	}
	/**
	 * Adds the node when it is granted or has no rule of its own; otherwise searches its children.
	 * A denied root with child A granted and child B without a rule adds A and B but not the root.
	 */
	private void collectFirstValidHierPerm(AccessControlService.HierarchyNodePermission hierPerm, HiddenDataKeyBuilder hdkb, 
			AccessControlService.PermissionResolver permissionResolver, Collection<Integer> hierKeys) {
		String liKey = hierPerm.getLiKey();
		AccessPermissionValue permValue;
		permValue = permissionResolver.getResolvedPermission(AccessPermission.READ, liKey, hierKeys);
		// A null permission means no rule applies, which counts as readable here.
		if (permValue != null && permValue != AccessPermissionValue.Granted) {
			if (hierPerm.getChildren() != null) {
				for (AccessControlService.HierarchyNodePermission child : hierPerm.getChildren()) 
					collectFirstValidHierPerm(child, hdkb, permissionResolver, hierKeys);
			}
			return;
		}
		hdkb.add(liKey);
	}
	
	/**
	 * return the number of rows read
	 */
    private int queryData(ProjectSheetData projSheetData, List<Set<String>> dataPointKeys, CellDataMapper cellDataMapper) {
		// Builds one union query from the key sets: project-scope rows of the newest iteration up
		// to iterationKey, plus global-scope rows for the timeless keys. Every row goes to
		// cellDataMapper, and the number of mapped rows is returned.
		Project project = projSheetData.getProject();
		int iterationKey = projSheetData.getIterationKey();
		
		String sql="";
		// The project part needs keys without time (set 2) and takes the period ids from set 1.
		if (!dataPointKeys.get(2).isEmpty()) {
			// For each key and period, the newest project-scope iteration not later than
			// iterationKey is chosen separately for numeric and formula values, for comments, and
			// for validation errors, so a newer comment does not hide an older value.
			sql = "with iterations as (select iteration_sk from project_iteration where project_definition_sk=" + project.getProjectKey() +")"
				+" select data_point_key, period_id, data_point_val, data_point_value_cd, created_user_id, created_dttm, iteration_sk, scope_cd, revision_num, property_def_sk"
				+" from data_point_value dpv1"
				+" where revision_num is null" 
				+" and " + Utils.toLists("data_point_key", dataPointKeys.get(2), Utils.VM.Quote)
				+" and " + Utils.toLists("period_id", dataPointKeys.get(1), Utils.VM.Quote)
				+" and ("
				+ "iteration_sk = (select max(iteration_sk) as iteration_sk from data_point_value dpv2"
				+" where iteration_sk in (select iteration_sk from iterations) and iteration_sk <= " + iterationKey
				+" and revision_num is null"
				+" and scope_cd = '" + DataPointValue.DataPointScope.project.getCode() + "'"
				+" and " + Utils.toLists("data_point_value_cd", 
						Arrays.asList(new String[] { DataPointValue.DataPointType.numeric.getCode(), DataPointValue.DataPointType.formula.getCode() }), 
						Utils.VM.Quote)
				+" and dpv1.data_point_key = dpv2.data_point_key"
				+" and dpv1.period_id = dpv2.period_id)"
				+" or iteration_sk = (select max(iteration_sk) as iteration_sk from data_point_value dpv2"
				+" where iteration_sk in (select iteration_sk from iterations) and iteration_sk <= " + iterationKey
				+" and revision_num is null"
				+" and scope_cd = '" + DataPointValue.DataPointScope.project.getCode() + "'"
				+" and data_point_value_cd = '" + DataPointValue.DataPointType.comment.getCode() + "'"
				+" and dpv1.data_point_key = dpv2.data_point_key"
				+" and dpv1.period_id = dpv2.period_id) "
				+" or iteration_sk = (select max(iteration_sk) as iteration_sk from data_point_value dpv2"
				+" where iteration_sk in (select iteration_sk from iterations) and iteration_sk <= " + iterationKey
				+" and revision_num is null"
				+" and scope_cd = '" + DataPointValue.DataPointScope.project.getCode() + "'"
				+" and data_point_value_cd = '" + DataPointValue.DataPointType.validationError.getCode() + "'"
				+" and dpv1.data_point_key = dpv2.data_point_key"
				+" and dpv1.period_id = dpv2.period_id) " 
				+")";
		}
		
		// With a lock date, global rows created before it are read, ordered by revision; without
		// one, only rows with no revision number are read.
		Date lockedDate = project.getLastLockDate();
		if (!dataPointKeys.get(0).isEmpty()) {
			String revision, revisionOrderBy;
			if (lockedDate != null) {
				revision = "created_dttm < ?";
				revisionOrderBy = ", revision_num";
			} 
			else {
				revision = "revision_num is null";
				revisionOrderBy = "";
			}
			if (sql.length() > 0) {
				sql += " union all ";
			}
			sql += "select data_point_key, period_id, data_point_val, data_point_value_cd, created_user_id, created_dttm, iteration_sk, scope_cd, revision_num, property_def_sk from data_point_value"
					+ " where " + revision 
					+ " and scope_cd = '" + DataPointValue.DataPointScope.global.getCode() + "'"
					+ " and " + Utils.toLists("data_point_key", dataPointKeys.get(0), Utils.VM.Quote) 
					+ " and " + Utils.toLists("period_id", dataPointKeys.get(1), Utils.VM.Parens, Utils.VM.Quote);
			// Sorts the whole union by scope and, with a lock date, by revision, so the mapper
			// sees rows in that order.
			sql += " order by scope_cd " + revisionOrderBy + " asc nulls last";
		}
		int count = 0;
		if (!sql.isEmpty()) {
			// The lock date is passed as the bind value only when the project has one.
			if (lockedDate != null) {
				count = jdbcTemplate.query(sql, cellDataMapper, lockedDate).size(); 
			} else {
				count = jdbcTemplate.query(sql, cellDataMapper).size(); 
			}
		}
		return count;
    }

  /**
   * Adds a no-visibility reason when an axis has no header nodes or its nodes are unbalanced; a
   * missing scenario on the axis gives its own reason instead.
   */
  private void isValidResolvedHierarchy( SheetData sheetData, SheetTemplateAxis.Axis axis, SheetHeaderNodeMapper shnMapper ) { 
    List<SheetHeaderNode> axisNodes = shnMapper.getNodes(axis); 
    String msg = null;
    // When there are no nodes, a count of time members decides which message applies.
    if (axisNodes == null || axisNodes.size() == 0) {
      // See if there are any time members
      String sql = new StringBuilder().append(DimensionMemberMapper.withDimensionMemberResolvedS(sheetData.getSheetKey())).append(" select count(*)")
        .append(" from sheet_definition sd") 
        .append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and ")
          .append(Utils.toLists("sta.axis_cd", new SheetTemplateAxis.Axis[]{SheetTemplateAxis.Axis.X, SheetTemplateAxis.Axis.Y, SheetTemplateAxis.Axis.Slicer}, "Code", Utils.VM.Parens, Utils.VM.Quote))
        .append(" join hierarchy_line_item hli on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk and hli.level_no >= sta.start_level_no and hli.level_no <= sta.end_level_no") 
        .append(" join dimension_member_resolved dm on dm.dimension_member_sk = hli.dimension_member_sk")
        .append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk")
        .append(" join dimension_definition dd on dd.dimension_definition_sk = hd.dimension_definition_sk and dd.dimension_cd = ").append(Dimension.DimensionType.TIME.getCode())
        .append(" join time_period tp on tp.period_id = dm.period_id and tp.start_dt <= sd.end_dt and tp.end_dt >= sd.start_dt")
        .append(" where sd.sheet_definition_sk = ").append(sheetData.getSheetKey())
        .toString();
      // Counts time members on the X, Y or slicer axes whose periods overlap the sheet's date
      // range; zero gives the no-time-nodes message.
      int timeCount = jdbcTemplate.queryForObject(sql, Integer.class, sheetData.getProjectSheetData().getProject().getResolvedLastLockDate());
      msg = (timeCount == 0) ? I18NResolver.getText("services.sheet.no.visibility.no.time.nodes.txt") : "services.sheet.no.visibility.axis.fmt.txt"; 
    } 
    else if (shnMapper.hasMissingLevels(axis) || !areChildrenCorrectNextLevel(axisNodes)) {
      msg = "services.sheet.no.visibility.axis.unbalanced.start.nodes.fmt.txt";
    }
    if (msg != null) { 
      // An axis whose scenario hierarchy finds no scenario in the project takes precedence over
      // the other messages.
      if (areScenariosMissing(sheetData.getProjectKey(), sheetData.getSheetKey(), axis)) {
        sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.no.visibility.no.scenarios.nodes.txt"));
      } else {
        sheetData.addNoVisibilityReason(I18NResolver.getText(msg,  axis.toString()));
      } 
    } 
  } 

  /**
   * Counts rows where the sheet has a scenario hierarchy on this axis but the project has no
   * scenario; the left join yields a null name exactly then. Returns true when any such row
   * exists.
   */
  private boolean areScenariosMissing(int projectKey, int sheetKey, SheetTemplateAxis.Axis axis) {
      String sql = new StringBuilder()
    	.append("select count(*) from sheet_definition sd")
        .append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and sta.axis_cd = ").append("'").append(axis.getCode()).append("'") 
        .append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
        .append(" join dimension_definition dd on hd.dimension_definition_sk = dd.dimension_definition_sk  and dd.dimension_cd = ").append(Dimension.DimensionType.SCENARIO.getCode())
        .append(" left join scenario_definition scen on scen.project_definition_sk = ").append(projectKey)
        .append(" where sd.sheet_definition_sk = ").append(sheetKey).append(" and scen.scenario_nm is null")
        .toString();
      int count = jdbcTemplate.queryForObject(sql, Integer.class);
      return (count > 0); 
  } 

  /**
   * Every sibling list must match the first sibling's level and hierarchy, recursively, so
   * siblings at levels 2, 2, 3 fail. The list must not be empty; the caller and the recursion both
   * ensure that.
   */
  private boolean areChildrenCorrectNextLevel( List<SheetHeaderNode> axisNodes) { 
      int startingLevel = axisNodes.get(0).getLevelNum();
      int commonHierarchy = axisNodes.get(0).getHierarchyKey();
      for (SheetHeaderNode node: axisNodes) { 
        // A change of level or hierarchy among siblings fails the whole check.
        if (node.getLevelNum() != startingLevel || node.getHierarchyKey() != commonHierarchy) { 
          return false; 
        }
        if (!node.getChildren().isEmpty()) { 
          if (!areChildrenCorrectNextLevel(node.getChildren())) return false;  
        } 
      } 
      return true;
  } 

  /**
   * Builds one sheet's SheetData: header nodes and axes, crossings, validity checks and hidden
   * keys, then, if the sheet is still visible, subtotals, permissions, key sets, the key grid and
   * read-only reasons. The sheet data is stored on projSheetData even when the sheet is not
   * visible.
   */
  private SheetData getSheetDataCommon( ProjectSheetData projSheetData, SheetInfo sheetInfo, Stack<AccessPermissionValue> permissions, AccessPermissionValue sheetPerm ) {
    SheetData sheetData = new SheetData();
    Project project = projSheetData.getProject();

    sheetData.setProjectSheetData( projSheetData );
    sheetData.setSheetKey( sheetInfo.key );
    sheetData.setSheetName( sheetInfo.name );
    sheetData.setProjectKey( project.getProjectKey() );
    sheetData.setCPSScopeCode( sheetInfo.getCPSScopeCode() ); 
    sheetData.setSheetTemplateKey( sheetInfo.sheetTemplateKey );

    SheetHeaderNodeMapper shnMapper = new SheetHeaderNodeMapper( jdbcTemplate );
    // Header nodes are read with the resolved lock date bound.
    jdbcTemplate.query( shnMapper.getSQL( sheetInfo.key, sheetInfo.name ), shnMapper, project.getResolvedLastLockDate() );
    SheetTemplateAxisMapper mapper = new SheetTemplateAxisMapper();
    for( SheetTemplateAxis axis : jdbcTemplate.query( mapper.getSql( sheetInfo.sheetTemplateKey ), mapper ) ) {
      sheetData.addAxis( axis );
    }

    // Crossings run before the checks, so removed rows or columns are taken into account by the
    // balance and empty-axis checks.
    processDimensionCrossings( sheetData, shnMapper );
 
    isValidResolvedHierarchy(sheetData, SheetTemplateAxis.Axis.X, shnMapper);
    isValidResolvedHierarchy(sheetData, SheetTemplateAxis.Axis.Y, shnMapper);
    
    List<SheetFilter> filters = projSheetData.getFilters( sheetInfo.key );

    // A slicer axis without a filter for its hierarchy makes the sheet invisible, reported as
    // missing scenarios or as missing filters.
    for( SheetTemplateAxis filterAxis : sheetData.getAxes( SheetTemplateAxis.Axis.Slicer ) ) {
      int hierKey = filterAxis.getHierarchyKey();
      boolean found = false;
      for( SheetFilter filter : filters ) {
        if( filter.getHierarchyKey() == hierKey ) {
          found = true;
          break;
        }
      }
      // Recorded per hierarchy; any such key makes the sheet invisible below.
      if( ! found ) {
        sheetData.addMissingRequiredFilterHierKey( hierKey );
      }
    }

    if( sheetData.getMissingRequiredFilterHierKeys() != null) {
       if (areScenariosMissing(sheetData.getProjectKey(), sheetData.getSheetKey(), SheetTemplateAxis.Axis.Slicer)) {
         sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.no.visibility.no.scenarios.nodes.txt"));
       } else {
         sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.no.visibility.filters.nodes.txt"));
       }
    }
    int xCount = shnMapper.getAxisCount(SheetTemplateAxis.Axis.X); 
    int yCount = shnMapper.getAxisCount(SheetTemplateAxis.Axis.Y);

    // The crossing size is columns times rows, so 200 by 300 gives 60000, which is checked against
    // the configured limit.
    int maxAllowedCount =  AppSettings.getMaxNodesInHierarchyAllowed(); 
    if ((xCount * yCount)  > maxAllowedCount)  {
        sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.crossing.too.large.fmt.txt", xCount, yCount, maxAllowedCount)); 
    }
    // Runs even for invisible sheets; it returns early once it adds its own reason.
    calculateHiddenDataKeyBuilder(sheetData, shnMapper, sheetInfo);

    // Short-circuit if already no visibility (invalid row/column hierarchy) 
    if( sheetData.getNoVisibilityReasons() == null ) {
        
 
      // Shock settings are added to the header nodes of variable shocks.
      updateVariableShockInfo(project.getId(), shnMapper.getVariableShockItems());
      
      sheetData.setColumnHierarchy( shnMapper.getNodes( SheetTemplateAxis.Axis.X ) );
      sheetData.setRowHierarchy( shnMapper.getNodes( SheetTemplateAxis.Axis.Y ) );
      sheetData.setMaxColumnOrder( shnMapper.getMaxOrder( SheetTemplateAxis.Axis.X ) );
      sheetData.setMaxRowOrder( shnMapper.getMaxOrder( SheetTemplateAxis.Axis.Y ) );

      // Subtotals are inserted before permissions and key collection, so the subtotal nodes also
      // get permissions and cell indexes.
      addSubtotals( sheetData.getRowHierarchy() );
      addSubtotals( sheetData.getColumnHierarchy() );

      AccessControlService.PermissionResolver permissionResolver = projSheetData.getPermissionResolver();
      AccessPermissionValue filterPerm = null;
      AccessDenyWriteReason filterHistoryReason = null;
      // The filter permission is the first non-null one, replaced by a later Granted: Denied then
      // Granted gives Granted, while Granted then Denied stays Granted.
      for( SheetFilter sheetFilter : filters ) {
        // A time filter whose period ends before the project's as-of date makes cells historical,
        // but only for sheets with no package owner.
        if( sheetFilter.getDimensionType() == Dimension.DimensionType.TIME && sheetInfo.taxPackOwner == 0 ) {
          TimePeriod timePeriod = ConfigService.configService.getTimePeriodById( sheetFilter.getPeriodId() );
          if( timePeriod.getEndDate().before( project.getAsOfDate() ) ) {
            filterHistoryReason = AccessDenyWriteReason.HISTORY;
          }
        }

        // Time filters are checked by period id, other filters by li key.
        AccessPermissionValue p = permissionResolver.getResolvedPermission( AccessPermission.WRITE, ( sheetFilter.getDimensionType() == Dimension.DimensionType.TIME ) ? sheetFilter.getPeriodId() : sheetFilter.getLiKey(), sheetData.getAllHierarchyKeys() );
        // a grant on any filter overrides a different permission found earlier.
        if( p != null && ( filterPerm == null || ( filterPerm != p && p == AccessPermissionValue.Granted ) ) ) {
          filterPerm = p;
        }
      }

      // Pushed beneath the node permissions, so nodes without a rule of their own inherit it; it
      // is popped afterwards to leave the shared stack as it was.
      if( filterPerm != null ) {
        permissions.push( filterPerm );
      }

      applyPermissions( sheetData.getColumnHierarchy(), permissions, permissionResolver, filterHistoryReason, null, sheetData.getAllHierarchyKeys() );
      applyPermissions( sheetData.getRowHierarchy(), permissions, permissionResolver, filterHistoryReason, null, sheetData.getAllHierarchyKeys() );

      if( filterPerm != null ) {
        permissions.pop();
      }

      List<DimLeafKeySet> rowDimLeafKeySets = new ArrayList<>();
      List<DimLeafKeySet> colDimLeafKeySets = new ArrayList<>();
      List<List<DimLeafKeySet>> allDimLeafKeySets = new ArrayList<>();

      // Row leaves are numbered first, then column leaves; the two counts size the grid.
      MutableInt rowCellValueIndex = new MutableInt( 0 );
      collectDimLeafKeys( sheetData.getRowHierarchy(), rowDimLeafKeySets, false, null, rowCellValueIndex );
      allDimLeafKeySets.add( rowDimLeafKeySets );

      MutableInt colCellValueIndex = new MutableInt( 0 );
      collectDimLeafKeys( sheetData.getColumnHierarchy(), colDimLeafKeySets, false, null, colCellValueIndex );
      allDimLeafKeySets.add( colDimLeafKeySets );
      sheetData.setFilterHierarchies( sheetInfo.filterHierarchies );

      // Each filter adds a level holding one key set with its data li key and the dimension type
      // of its hierarchy, using one query per filter.
      if( filters != null && filters.size() > 0 ) {
        String sql = "select dimension_cd from dimension_definition dd join hierarchy_definition hd on hd.hierarchy_definition_sk = ? and hd.dimension_definition_sk = dd.dimension_definition_sk";

        for( SheetFilter filter : filters ) {
          Dimension.DimensionType code = Dimension.DimensionType.valueOfCode( jdbcTemplate.queryForObject( sql, Integer.class, filter.getHierarchyKey() ) );
          List<DimLeafKeySet> filLiKeysSets = new ArrayList<>();
          // Filter levels hold one key set each, so they do not grow the grid and only extend each
          // data key.
          filLiKeysSets.add( new DimLeafKeySet( Utils.getList( filter.getDataLiKey() ), Utils.getList( code ), false ) );
          allDimLeafKeySets.add( filLiKeysSets );
        }
      }

      // set up the data point keys and their cell indices
      Map<String, Set<int[]>> keysToIndices = new HashMap<>();
      // Three sets in the order 0 global timeless, 1 time only, 2 project timeless.
      List<Set<String>> dataPointKeys = new ArrayList<>();
      for( int i = KEY_SETS_SIZE; i > 0; i-- ) {
        dataPointKeys.add( new HashSet<>() );
      }
      // Sized by the numbered leaves. buildDataPointKeys fills every position and sets read-only
      // reasons from the resolver where it has one.
      String[][] data = new String[rowCellValueIndex.intValue()][colCellValueIndex.intValue()];
      // Starts at level 0 with zeroed indexes and an empty builder.
      buildDataPointKeys( sheetData, allDimLeafKeySets, new DataKeyBuilder(), new int[allDimLeafKeySets.size()], 0, keysToIndices, dataPointKeys, data, permissionResolver, projSheetData );
      sheetData.setData( data );
      sheetData.setDataPointKeys( dataPointKeys );
      sheetData.setKeysToIndices( keysToIndices );

      String[] columnDataKeys = sheetData.getColumnDataKeys();
      String[] rowDataKeys = sheetData.getRowDataKeys();
      boolean doTrace = log.isTraceEnabled();
      for( int i = 0; i < rowDataKeys.length; i++ ) {
        String rowId = rowDataKeys[i];
        for( int j = 0; j < columnDataKeys.length; j++ ) {
          String columnId = columnDataKeys[j];
          String dk = data[i][j];
          if( doTrace ) {
            SheetService.log.trace( dk + " " + rowId + " " + columnId );
          }
          // Records which sheet cell shows each data key; formulas use this map to build cell
          // references.
          projSheetData.putDataKeyToSheetRowColumn( dk, new SheetRowColumn( sheetInfo.name, sheetInfo.key, rowId, columnId ), sheetData.getFilterHierarchies() );
          Map<String, SheetHeaderNode> axisDataKeyMap = sheetData.getAxisDataKeyMap();
          SheetHeaderNode rowNode = axisDataKeyMap.get( rowId );
          SheetHeaderNode colNode = axisDataKeyMap.get( columnId );
          AccessDenyWriteReason reason = null;
          // The reason comes from the row and column nodes. With no reasons on either, the sheet
          // permission decides. With no history on either, WRITEABLE wins if either node has it,
          // otherwise DENY_WRITE. In all other cases the reason is HISTORY. Example: row WRITEABLE
          // and column DENY_WRITE give WRITEABLE.
          if( rowNode.getReadOnlyReasons() == null && colNode.getReadOnlyReasons() == null ) {
            reason = sheetPerm == AccessPermissionValue.Denied ? AccessDenyWriteReason.DENY_WRITE : AccessDenyWriteReason.WRITEABLE;
          } else if( ! rowNode.isReadOnly( AccessDenyWriteReason.HISTORY ) && ! colNode.isReadOnly( AccessDenyWriteReason.HISTORY ) ) {
            if( rowNode.isReadOnly( AccessDenyWriteReason.WRITEABLE ) || colNode.isReadOnly( AccessDenyWriteReason.WRITEABLE ) ) {
              reason = AccessDenyWriteReason.WRITEABLE;
            } else {
              reason = AccessDenyWriteReason.DENY_WRITE;
            }
          } else {
            reason = AccessDenyWriteReason.HISTORY;
          }
          setReadOnly( projSheetData, dk, reason );
        }
      }
    }

    // Stored even for invisible sheets, so callers can read their no-visibility reasons.
    projSheetData.putSheetData( sheetData );

    return sheetData;
  }

  /**
   * Creates an empty cell when needed. HISTORY always replaces the reason; any other reason is
   * taken only when none is set, so the first non-history reason wins.
   */
  private void setReadOnly( ProjectSheetData projSheetData, String dataKey, AccessDenyWriteReason reason ) {
    CellValue cv = projSheetData.getCellValue( dataKey );
    if (cv == null) {
    	cv = new CellValue(dataKey, null, null);
    	projSheetData.putCellValue(cv);
    }
    
    if (reason == AccessDenyWriteReason.HISTORY) { 
    	cv.setReadOnlyReason(reason);
    } else if (cv.getReadOnlyReason() == null) {
    	cv.setReadOnlyReason(reason);
    }
  }

  /**
   * Walks from the node up to its root. Adding records each dimension once, with the nearest node
   * winning, unless dimKeys already has it; removing drops every dimension on the path from both
   * collections.
   */
  private void collect( boolean add, SheetHeaderNode node, Set<Integer> dimKeys, Map<Integer, SheetHeaderNode> dimLeafNodes ) {
    for( SheetHeaderNode n = node; n != null; n = n.getParent() ) {
      // The nearest node per dimension wins because the walk goes upward and only absent
      // dimensions are recorded.
      if( add ) {
        if( ! dimKeys.contains( n.getDimensionKey() ) ) {
          dimLeafNodes.put( n.getDimensionKey(), n );
          dimKeys.add( n.getDimensionKey() );
        }
      } else {
        dimLeafNodes.remove( n.getDimensionKey() );
        dimKeys.remove( n.getDimensionKey() );
      }
    }
  }

    /**
     * Removes header nodes whose crossing of members the project's dimension crossing does not
     * allow. A crossing set applies only when all its dimensions are on visible axes. Filters on
     * those dimensions are checked first, then every row node is crossed with every column node.
     * Nodes of disallowed combinations are pruned unless some allowed combination uses them.
     */
    private void processDimensionCrossings(SheetData sheetData, SheetHeaderNodeMapper shnMapper) {
        DimensionCrossing dimCrossing = sheetData.getProjectSheetData().getDimensionCrossing();
        if (dimCrossing != null) {
            // Dimensions shown on the X, Y or slicer axes; hidden axes are ignored.
            Set<Integer> dimsInSheet = new HashSet<>();
            for (SheetTemplateAxis axis : sheetData.getAxes()) {
                if (axis.getAxis() != SheetTemplateAxis.Axis.Hidden) {
                    dimsInSheet.add(axis.getDimensionId());
                }
            }
            // Loop through each crossing set to figure out if it applies to this sheet, and then
            // see if the row and column combinations tripping the crossing violations should be
            // removed.
            Map<Integer, DimensionCrossingMemberSet> dimCrossingSetIds = new HashMap<>();
            Set<SheetHeaderNode> nodesToRemove = new HashSet<>();
            Set<SheetHeaderNode> nodesToKeep = new HashSet<>();
            int numValidCrossingSets = 0;
            Set<String> invalidCrossingSetsFilter = new HashSet<>();

            // A set with more dimensions than the sheet shows cannot apply, so it is skipped at
            // once.
            for (DimensionCrossingSet dimCrossingSet : dimCrossing.getDimensionCrossingSets()) {
                // the number of dimensions in the crossing set can't exceed the number of
                // dimensions on this sheet.
                if (dimCrossingSet.getDimensionCrossingMemberSets()
                    .size() <= dimsInSheet.size()) {
                    // check to see if all dimensions from a dimension crossing set exist in the
                    // set.
                    boolean applyDimCrossingSet = true;
                    dimCrossingSetIds.clear();
                    // Member sets of the crossing set, keyed by dimension; a single dimension
                    // missing from the sheet rejects the whole set.
                    for (DimensionCrossingMemberSet dimMemberCrossingSet : dimCrossingSet.getDimensionCrossingMemberSets()) {
                        if (!dimsInSheet.contains(dimMemberCrossingSet.getDimensionId())) {
                            applyDimCrossingSet = false;
                            break;
                        } else {
                            dimCrossingSetIds.put(dimMemberCrossingSet.getDimensionId(), dimMemberCrossingSet);
                        }
                    }
                    // there is a crossing set that applies to this sheet, so let's see if it should
                    // remove any rows or columns.

                    if (applyDimCrossingSet) {
                        // Filters whose member the set does not allow are noted; allowed ones put
                        // their dimension into dimKeys, so it counts as covered.
                        numValidCrossingSets++;
                        // first we make sure that a filter that would wipe out every row or column
                        // doesn't cause havoc.
                        Set<Integer> dimKeys = new HashSet<>();
                        for (SheetFilter filter : sheetData.getProjectSheetData()
                            .getFilters(sheetData.getSheetKey())) {
                            // A filter on a dimension outside this crossing set gives a null
                            // member set and is skipped.
                            DimensionCrossingMemberSet memberSet = dimCrossingSetIds.get(filter.getDimensionKey());
                            if (memberSet == null) {
                                continue;
                            }

                            // A filter member absent from the set's allowed members is noted by
                            // period id or li key.
                            if (memberSet.getDimensionCrossingMember(filter.getLiKey()) == null) {
                                invalidCrossingSetsFilter.add(filter.getDimensionType() == Dimension.DimensionType.TIME
                                    ? filter.getPeriodId() : filter.getLiKey());
                            } else { // only include those filters that have passed all of the filter
                                     // checks
                                dimKeys.add(filter.getDimensionKey());
                            }
                        }

                        // time to check if its a crossing violation that needs to be removed.
                        if (sheetData.getNoVisibilityReasons() != null) {
                            // we can't even process the non-dimension crossing nodes because
                            // there are no visible cells.
                            return;
                        } else {
                            // Nearest node per dimension for the current row and column pair, kept
                            // in step with dimKeys by collect.
                            Map<Integer, SheetHeaderNode> dimLeafNodes = new HashMap<>();
                            // All nodes are visited, inner ones included, because hasNext does not
                            // skip to leaves.
                            SheetNodeIterator rowIt = new SheetNodeIterator(shnMapper.getNodes(SheetTemplateAxis.Axis.Y));
                            while (rowIt.hasNext()) {
                                SheetHeaderNode rowNode = rowIt.next();

                                // Check rows for dimension crossings.
                                collect(true, rowNode, dimKeys, dimLeafNodes);
                                // Column iteration restarts for each row node.
                                SheetNodeIterator colIt = new SheetNodeIterator(shnMapper.getNodes(SheetTemplateAxis.Axis.X));
                                while (colIt.hasNext()) {
                                    SheetHeaderNode colNode = colIt.next();
                                    collect(true, colNode, dimKeys, dimLeafNodes);

                                    // A combination is judged only once every dimension of the set
                                    // is covered by the row path, the column path or an allowed
                                    // filter.
                                    if (dimKeys.containsAll(dimCrossingSetIds.keySet())) {
                                        boolean remove = false;
                                        for (DimensionCrossingMemberSet memberSet : dimCrossingSet
                                            .getDimensionCrossingMemberSets()) {
                                            SheetHeaderNode node = dimLeafNodes.get(memberSet.getDimensionId());
                                            // Dimensions covered by a filter have no node here and
                                            // are skipped, because their filter was already
                                            // checked.
                                            if (node != null && memberSet.getDimensionCrossingMember(node.getLiKey()) == null) {
                                                   remove = true;
                                                   break;
                                            }
                                        }
                                        
                                        // Nodes of any allowed combination are kept even if
                                        // another combination would remove them.
                                        if (remove) {
                                            nodesToRemove.addAll(dimLeafNodes.values());
                                        } else {
                                            nodesToKeep.addAll(dimLeafNodes.values());
                                        }
                                    }
                                    collect(false, colNode, dimKeys, dimLeafNodes);
                                }
                                collect(false, rowNode, dimKeys, dimLeafNodes);
                            }
                        }
                    }
                }
            }

            // When at least one set applied and the number of distinct rejected filter members
            // equals the number of applying sets, each rejected member is reported and nothing is
            // pruned.
            if ((numValidCrossingSets > 0) && (numValidCrossingSets == invalidCrossingSetsFilter.size())) {
                // we zapped our filters for every dimension. There's no point
                // to doing anything else.
                for (String filterKey : invalidCrossingSetsFilter) {
                    sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.no.valid.crossings.filter.fmt.txt", new Object[] { filterKey }));
                }

                return;
            }

            // Lastly remove all of the parents of node that need to be removed, provided that these
            // paths aren't in the set of
            // nodesToKeep.
            for (SheetHeaderNode node : nodesToRemove) {
                // Removes the node from its parent and climbs while the parent is left without
                // children, stopping at a kept node. A root node is taken off its axis list, and
                // an emptied axis makes the sheet invisible.
                while (node != null && !nodesToKeep.contains(node)) {
                    SheetHeaderNode parent = node.getParent();
                    if (parent != null) {
                        // Removing a node can empty its parent, which is then removed as well.
                        parent.getChildren().remove(node);
                        if (parent.getChildren().isEmpty()) {
                            node = parent;
                        } else {
                            break;
                        }
                    } else {
                        // at the top of a tree. Best guess that we found no valid nodes
                        List<SheetHeaderNode> parentNodes = shnMapper.getNodes(node.getAxis());
                        // The axis list is emptied only when every root was removed; that case is
                        // reported as no valid crossings.
                        if (parentNodes.remove(node) && parentNodes.isEmpty()) {
                            sheetData.addNoVisibilityReason(
                                I18NResolver.getText("services.sheet.no.valid.crossings.txt"));
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets write reasons on each node from a permission stack. A node's own rule is pushed for its
     * subtree, and the top of the stack, which is its nearest rule, decides. Denied or a
     * leaf-read-only aggregation gives DENY_WRITE, Granted gives WRITEABLE, and no rule sets
     * nothing.
     */
    private void applyPermissions(List<SheetHeaderNode> nodes, Stack<AccessPermissionValue> permissions,
                                  AccessControlService.PermissionResolver permissionResolver,
                                  AccessDenyWriteReason filterHistoryReason,
                                  AccessDenyWriteReason timeHistoryReason, Collection<Integer> hierKeys) {
        for (SheetHeaderNode node : nodes) {
            // Time nodes are checked by period id, other nodes by li key.
            AccessPermissionValue perm = permissionResolver.getResolvedPermission(AccessPermission.WRITE,
                                                                                  node.getDimensionType() == Dimension.DimensionType.TIME
                                                                                      ? node.getPeriodId()
                                                                                      : node.getLiKey(),
                                                                                  hierKeys);
            if (perm != null) {
                permissions.push(perm);
            }

            // An empty stack means no rule on the path or on the filters, which sets no reason.
            AccessPermissionValue permVal = permissions.isEmpty() ? null : permissions.peek();
            if (permVal == AccessPermissionValue.Denied
                || node.getAggregationType() == HierarchyLineItem.AggregationType.LeafNodeReadOnly) {
                node.addReadOnlyReason(AccessDenyWriteReason.DENY_WRITE);
            } else if (permVal == AccessPermissionValue.Granted) {
                node.addReadOnlyReason(AccessDenyWriteReason.WRITEABLE);
            }

            // Apply read-only status from any history limitations, but don't let this propagate
            // down the tree.
            AccessDenyWriteReason nodeTimeHistoryReason;
            // History passes down from time nodes: a historical quarter marks the non-time nodes
            // below it, while a non-historical sibling quarter does not.
            if (node.getDimensionType() == Dimension.DimensionType.TIME) {
                nodeTimeHistoryReason = node.isReadOnly(AccessDenyWriteReason.HISTORY)
                    ? AccessDenyWriteReason.HISTORY : null;
            } else {
                // Non-time nodes become historical through a historical time filter or a
                // historical time ancestor.
                if (filterHistoryReason != null || timeHistoryReason != null) {
                    node.addReadOnlyReason(AccessDenyWriteReason.HISTORY);
                }
                nodeTimeHistoryReason = timeHistoryReason;
            }

            // Children inherit the permission stack and this node's time history reason.
            applyPermissions(node.getChildren(), permissions,
                             permissionResolver, filterHistoryReason, nodeTimeHistoryReason, hierKeys);

            if (perm != null) {
                permissions.pop();
            }
        }
    }

    /**
     * Gives each non-leaf node with a leaf-node aggregation type or YES_SUBTOTALS a blank-named
     * copy as its first child. The copy's empty li key makes collectDimLeafKeys use its subtotal
     * li key.
     */
    private void addSubtotals(List<SheetHeaderNode> nodes) {
        if (nodes != null) {
            for (SheetHeaderNode node : nodes) {
                if (!node.isLeaf()) {
                    // insert a subtotal node as the first child of leaf-aggregated or subtotaled parents
                    if (HierarchyLineItem.AggregationType.isLeafNode(node.getAggregationType())
                        || node.getSubtotalCode() == SheetTemplateAxis.AxisSubtotalCode.YES_SUBTOTALS) {
                        // The copy is a clone of the node, which is then renamed and re-keyed.
                        SheetHeaderNode subtotal = node.clone();
                        subtotal.setName("");
                        subtotal.setLiKey("");
                        // A node that is itself a subtotal passes on its subtotal key; any other
                        // node generates one.
                        subtotal.setSubtotalLiKey(node.isSubtotal() ? node.getSubtotalLiKey()
                            : node.generateSubtotalLiKey());
                        node.insertChild(0, subtotal);
                    }
                    // Recurses into the children, which now include the new copy.
                    addSubtotals(node.getChildren());
                }
            }
        }
    }

    /**
     * Adds formula cells in a fixed order: aggregation formulas along columns and rows, then
     * balance formulas, then hierarchy formulas along columns and rows.
     */
    private void processHierarchyAndAggregationFormulas(SheetData sheetData, TimePeriodFinder tpf) {

        // Aggregation formulas come first; later formulas for the same data key are written after
        // them.
        getAggregationFormulaValues(sheetData, FormulaDirection.COLUMN);
        getAggregationFormulaValues(sheetData, FormulaDirection.ROW);
        processAggregationTypes(sheetData);

        ProjectSheetData projSheetData = sheetData.getProjectSheetData();

        // Only the first time filter is examined. When its period ends before the as-of date,
        // hierarchy formulas of formula-code-1 nodes are redacted.
        boolean filterMakesHistorical = false;
        List<SheetFilter> filters = projSheetData.getFilters(sheetData.getSheetKey());
        for (SheetFilter f : filters) {
            if (f.getDimensionType() != Dimension.DimensionType.TIME) {
                continue;
            }
            String periodId = f.getPeriodId();
            TimePeriod tp = tpf.getTimePeriodById(periodId);
            if (tp.getEndDate().before(projSheetData.getProject().getAsOfDate())) {
                filterMakesHistorical = true;
            }
            break; // only the first time filter is considered.
        }

        getHierarchyFormulaValues(sheetData, tpf, projSheetData.getProject(), FormulaDirection.COLUMN, filterMakesHistorical);
        getHierarchyFormulaValues(sheetData, tpf, projSheetData.getProject(), FormulaDirection.ROW, filterMakesHistorical);
    }

    /**
     * Collects the calculated cells of a sheet and every stored revision of its data keys, for the
     * filter's iteration and earlier ones, into one history. The sheet is built without loading
     * values.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public SheetHistory getSheetHistory(Project project, int sheetKey, SheetHistoryFilter filter) {
        int projectKey = project.getProjectKey();
        List<SheetFilter> filters = filter.getFilters();
        int iterationKey = filter.getIterationKey();

        // The structure uses the project's current iteration; the filter's iteration only limits
        // the history query.
        ProjectSheetData projSheetData = getProjectSheetData(project, filter.getFilters(), false,
            project.getCurrentIterationKey(), false);
        SheetData sheetData = projSheetData.getSheetData(sheetKey);

        List<SheetHistoryItem> sheetHistoryItems;

        if (sheetData != null && sheetData.getNoVisibilityReasons() == null) {
            processHierarchyAndAggregationFormulas(sheetData, new TimePeriodFinder());

            List<SheetHistoryItem> calculatedSheetHistoryItems = new ArrayList<>();

            Map<String, Set<int[]>> keysToIndices = sheetData.getKeysToIndices();
            List<Set<String>> dataPointKeys = sheetData.getDataPointKeys();
            String[] dataKeysForRow = sheetData.getRowDataKeys();
            String[] dataKeysForColumn = sheetData.getColumnDataKeys();
            Map<String, SheetHeaderNode> rowAxisDataKeyMap = sheetData.getAxisDataKeyMap();

            /* collect the calculated field values shown in the sheet */
            String[][] data = sheetData.getData();
            // Each grid cell that holds a value after processing becomes a calculated-field item,
            // with format, user and time taken from its row header node.
            for (int i = 0; i < data.length; i++) {
                for (int j = 0; j < data[i].length; j++) {
                    String dataPointKey = data[i][j];
                    CellValue cell = sheetData.getProjectSheetData().getCellValue(dataPointKey);
                    if (cell != null && !cell.isEmpty()) {
                        String rowId = dataKeysForRow[i];
                        String columnId = dataKeysForColumn[j];
                        SheetHistoryItem calculatedSheetItem = new SheetHistoryItem();
                        // Looked up with the upper-cased row id, as the formula code does.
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
                        calculatedSheetItem.setSource(DataPointValue.DataPointSource.calculatedField);
                        calculatedSheetItem.setFormatType(rowHeaderNode.getFormatType());
                        calculatedSheetItem.setFormatPrecision(rowHeaderNode.getFormatPrecision());
                        calculatedSheetItem.setFormatScale(rowHeaderNode.getFormatScale());
                        // Timestamp and user come from the row header node, not from stored
                        // values.
                        calculatedSheetItem.setTimestamp(rowHeaderNode.getUpdatedDate());
                        calculatedSheetItem.setUser(rowHeaderNode.getUpdatedUser());
                        calculatedSheetItem.setScope(DataPointValue.DataPointScope.global);
                        calculatedSheetItem.setType(DataPointValue.DataPointType.formula);

                        calculatedSheetHistoryItems.add(calculatedSheetItem);
                    }
                }
            }

            // build sql as a union query

            String sql = "";
            // iteration overrides
            boolean hasTimeKeys = !dataPointKeys.get(1).isEmpty();
            // Unlike queryData, which picks the newest iteration, this reads every project-scope
            // row from iterations up to iterationKey in which the key and period have a non-error
            // value, so earlier versions appear too.
            if (!dataPointKeys.get(2).isEmpty()) {
                // CTE of the project's iterations with their numbers, so each row can show its
                // iteration number.
                sql = "with iterations as (select iteration_sk, iteration_no from project_iteration where project_definition_sk="
                    + projectKey + ")";
                sql += " select data_point_key, period_id, data_point_val, data_point_value_cd, created_user_id, created_dttm, iteration_sk, (select iteration_no from iterations where iterations.iteration_sk=dpv1.iteration_sk) as iteration_no, scope_cd, revision_num, source_cd, property_def_sk";
                sql += " from data_point_value dpv1";
                sql += " where " + Utils.toLists("data_point_key", dataPointKeys.get(2), Utils.VM.Quote);
                sql += " and data_point_value_cd <> '" + DataPointValue.DataPointType.validationError.getCode() + "'";
                if (hasTimeKeys) {
                    sql += " and " + Utils.toLists("period_id", dataPointKeys.get(1), Utils.VM.Quote);
                }
                sql += " and iteration_sk in (select iteration_sk from data_point_value dpv2"
                    + " where iteration_sk in (select iteration_sk from iterations) and iteration_sk <= "
                    + iterationKey + " and scope_cd = '" + DataPointValue.DataPointScope.project.getCode() + "'"
                    + " and data_point_value_cd <> '" + DataPointValue.DataPointType.validationError.getCode() + "'"
                    + " and dpv1.data_point_key = dpv2.data_point_key"
                    + " and dpv1.period_id = dpv2.period_id)";
            }

            // locked historical data
            Date lockedDate = project.getLastLockDate();
            if (!dataPointKeys.get(0).isEmpty()) {
                // Global rows are limited to those created before the lock date when the project
                // has one, bound as the only parameter.
                String lockedDateWhere = (lockedDate != null) ? " and created_dttm < ?" : "";
                if (sql.length() > 0) {
                    sql += " union all ";
                }
                // Global rows have no iteration number.
                sql += "select data_point_key, period_id, data_point_val, data_point_value_cd, created_user_id, created_dttm, iteration_sk, null as iteration_no, scope_cd, revision_num, source_cd, property_def_sk from data_point_value where scope_cd = '"
                    + DataPointValue.DataPointScope.global.getCode() + "'" + lockedDateWhere
                    + " and data_point_value_cd <> '" + DataPointValue.DataPointType.validationError.getCode() + "'"
                    + " and "
                    + Utils.toLists("data_point_key", dataPointKeys.get(0), Utils.VM.Quote);
                if (hasTimeKeys) {
                    sql += " and " + Utils.toLists("period_id", dataPointKeys.get(1), Utils.VM.Quote);
                }
            }

            if (!sql.isEmpty()) {
                // The extractor receives rows grouped by period and key, oldest first within each
                // scope, with value types in descending code order.
                sql += " order by period_id asc, data_point_key asc, scope_cd asc, created_dttm asc, data_point_value_cd desc";
            }
            // The extractor merges the queried rows with the calculated items, placing each by
            // keysToIndices and the axis keys.
            SheetHistoryItemExtractor sheetHistoryItemExtractor = new SheetHistoryItemExtractor(keysToIndices,
                dataKeysForRow, dataKeysForColumn,
                rowAxisDataKeyMap, calculatedSheetHistoryItems);
            if (!sql.isEmpty()) {
                if (lockedDate != null) {
                    jdbcTemplate.query(sql, sheetHistoryItemExtractor, new Object[] { lockedDate });
                } else {
                    jdbcTemplate.query(sql, sheetHistoryItemExtractor);
                }
            }

            sheetHistoryItems = sheetHistoryItemExtractor.getSheetHistoryItems();

        } else {
            sheetHistoryItems = new ArrayList<>();
        }

        String projectName = ConfigService.configService.getProject(projectKey).getProjectName();
        // Built also when the sheet is invisible or absent; then the item list is empty and, if
        // the sheet is absent, the sheet name is null.
        SheetHistory sheetHistory = new SheetHistory(projectKey, projectName, filter.getIterationNum(),
            iterationKey, sheetKey, sheetData != null ? sheetData.getSheetName() : null, filters, sheetHistoryItems);

        return sheetHistory;
    }

	/**
	 * expand the hierarchy formulas along the given direction and put the resulting formulas into the sheet's cell values
	 * @param sheetData
	 * @param tpf
	 * @param project
	 * @param expansionDirection
	 * @param ifMakesHistorical
	 */
	private void getHierarchyFormulaValues(SheetData sheetData, TimePeriodFinder tpf, Project project, FormulaDirection expansionDirection, boolean ifMakesHistorical) {
		ProjectSheetData projSheetData = sheetData.getProjectSheetData();
		// For COLUMN, formulas come from the row hierarchy and are expanded across the column
		// keys; for ROW it is the other way round.
		List<HierarchyFormula> formulas = HierarchyService.hierarchyService.listHierarchyFormulas((expansionDirection==FormulaDirection.COLUMN) ? sheetData.getRowHierarchy() : sheetData.getColumnHierarchy(), sheetData.getLiKeyMap(), project);
		ExpressionCalculator calculator = new ExpressionCalculator();
		Map<String,SheetHeaderNode> axisDataKeyMap = sheetData.getAxisDataKeyMap();
		Map<String,List<String>> quarterToMonthsMap = null;
		String[] expansionDirectionDataKeys = (expansionDirection==FormulaDirection.COLUMN) ? sheetData.getColumnDataKeys() : sheetData.getRowDataKeys();

		// Starts with the filter keys; filterOnlyPopToCount restores that state after each cell.
		DataKeyBuilder dataKeyBuilder = new DataKeyBuilder(10);
		List<SheetFilter> filters = projSheetData.getFilters(sheetData.getSheetKey());
		for (SheetFilter filter : filters) {
			dataKeyBuilder.push(filter.getDataLiKey(), filter.getDimensionType());
		}
		// Key count with only the filters pushed.
		int filterOnlyPopToCount = dataKeyBuilder.getKeys().size();
		List<String> timeKeys = projSheetData.getPeriodIds();

		DataKeyBuilder expansionAxisDataKeyBuilder = new DataKeyBuilder();
		DataKeyBuilder fixedAxisDataKeyBuilder = new DataKeyBuilder();
		DataKeyBuilder specificKeyBuilder = new DataKeyBuilder();

		for (HierarchyFormula formula : formulas) {
			// Once a scenario is taken from a filter, it is reused for all later cells and tokens
			// of this formula.
			String _SCEN_filterLiKey=null;//LI Key to replace _SCEN_ in a hierarchy formula with
			// Null for the first cell, so a {PREVCOL} token there leaves the formula blank.
			String previousExpansionAxisDataKey = null;

			// Fixed-axis keys of the formula's own node, without its own li key, so tokens can
			// name the line items that take its place.
			fixedAxisDataKeyBuilder.init(formula.getAxisDataKey(), projSheetData.getPeriodIds());
			// Only the formula node's own li key is removed; its ancestors stay in the fixed keys.
			fixedAxisDataKeyBuilder.remove(formula.getLiKey()); //note, this is only one layer, ignoring ancestors

			for (int i=0; i<expansionDirectionDataKeys.length; i++) {
				expansionAxisDataKeyBuilder.init(expansionDirectionDataKeys[i], timeKeys);
				String expansionAxisDataKey = expansionAxisDataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
				dataKeyBuilder.push(expansionAxisDataKeyBuilder);
				// The cell key is made of the filters, the expansion-axis key and the formula axis
				// key.
				dataKeyBuilder.push(formula.getAxisDataKey(), timeKeys);

				// Full key of the cell that receives the expanded formula.
				String dataKey = dataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);

				String newFormula = formula.getFormula();
				boolean isBlankFormula = false;
				//here we are looking for AVERAGE, SUM, SPOT, PREVCOL or plain data key tokens

				java.util.regex.Matcher m = ExpressionCalculator.prefixedWordIncludingAtPattern.matcher(newFormula);
		        StringBuffer sb = new StringBuffer(newFormula.length());
		        // Each token is replaced in place; a token that cannot be resolved blanks the
		        // whole formula.
		        while (m.find()) {
		        	String patternGroup = m.group(1);
	        		// Each token builds its key from scratch.
	        		specificKeyBuilder.clear();
	        		if (patternGroup.startsWith("{AVERAGE}$")) {
	        			/**
	        			 * this is in the sand token syntax
	        			 *	take the form
	        			 *	{AVERAGE}$td$DATE:2015Q1
	        			 *	convert to looking up "DATE:2015M1", "DATE:2015M2" and manually append as:
	        			 *	=AVERAGE('Sheet1'!$B$2,'Sheet1'!$B$3,"Sheet1'!$B$4")
	        			 */
	        			if (quarterToMonthsMap==null) {
	        				quarterToMonthsMap = loadQuarterToMonthsMap(sheetData.getSheetKey());
	        			}
	        			// The token keys, expansion keys, filters and fixed keys form the
	        			// quarter-level key. Its quarter is looked up in the quarter-to-month map
	        			// and then removed from the builder.
	        			List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
	        			for (String key : dataKeys) {
	        				specificKeyBuilder.push(key, timeKeys);
	        			}
	        			specificKeyBuilder.push(expansionAxisDataKeyBuilder);
	        			for (SheetFilter filter : filters) {
	        				specificKeyBuilder.push(filter.getDataLiKey(), filter.getDimensionType());
	        			}
	        			specificKeyBuilder.push(fixedAxisDataKeyBuilder);
	        			List<String> months = quarterToMonthsMap.get(specificKeyBuilder.getTimeKey());
	        			specificKeyBuilder.remove(specificKeyBuilder.getTimeKey());
	        			// Exactly three months are needed, and each month's key must map to a
	        			// sheet cell; otherwise the formula is left blank.
	        			if (months!=null && months.size()==3) {
		        			String month1 = months.get(0), month2 = months.get(1), month3 = months.get(2);

		        			// Each month takes the quarter's place in turn; a month is popped
		        			// before the next one is pushed.
		        			specificKeyBuilder.push(month1, DimensionType.TIME);
		        			String formulaMonth1DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
		        			specificKeyBuilder.pop();

		        			specificKeyBuilder.push(month2, DimensionType.TIME);
		        			String formulaMonth2DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
		        			specificKeyBuilder.pop();

		        			specificKeyBuilder.push(month3, DimensionType.TIME);
		        			String formulaMonth3DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);

		        			// All three months must sit on some sheet cell, possibly on another
		        			// sheet.
		        			SheetRowColumn src1 = projSheetData.getSheetRowColumnForDataKey(formulaMonth1DataKey);
		        			SheetRowColumn src2 = projSheetData.getSheetRowColumnForDataKey(formulaMonth2DataKey);
		        			SheetRowColumn src3 = projSheetData.getSheetRowColumnForDataKey(formulaMonth3DataKey);
		        			if (src1!=null && src2!=null && src3!=null) {
			        			String updatedFormula = "AVERAGE(" + buildSheetRef(src1) + "," + buildSheetRef(src2) + "," + buildSheetRef(src3) + ")";
			        			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(updatedFormula));
		        			} else {
		        				log.debug("Couldn't find monthly data for the the quarterly formula snippit: "+patternGroup);
		        				if (src1==null) {
		        					log.debug("Couldn't find a sheet/col/row reference for datakey: "+formulaMonth1DataKey+" in sheet: "+sheetData.getSheetName());
		        				}
		        				if (src2==null) {
		        					log.debug("Couldn't find a sheet/col/row reference for datakey: "+formulaMonth2DataKey+" in sheet: "+sheetData.getSheetName());
		        				}
		        				if (src3==null) {
		        					log.debug("Couldn't find a sheet/col/row reference for datakey: "+formulaMonth3DataKey+" in sheet: "+sheetData.getSheetName());
		        				}
		        				isBlankFormula=true;

		        			}
	        			} else {
	        				log.debug("Couldn't find monthly data for the the quarterly formula snippit: "+patternGroup);
	        				isBlankFormula=true;
	        			}
		        	} else if (patternGroup.startsWith("{SUM}$")) {
	        			/**
	        			 * this is in the sand token syntax
	        			 *	take the form
	        			 *	{SUM}$td$DATE:2015Q1
	        			 *	convert to looking up "DATE:2015M1", "DATE:2015M2" and manually append as:
	        			 *	=SUM('Sheet1'!$B$2,'Sheet1'!$B$3,"Sheet1'!$B$4")
	        			 */
	        			if (quarterToMonthsMap==null) {
	        				quarterToMonthsMap = loadQuarterToMonthsMap(sheetData.getSheetKey());
	        			}
	        			List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
	        			for (String key : dataKeys) {
	        				specificKeyBuilder.push(key, timeKeys);
	        			}
	        			specificKeyBuilder.push(expansionAxisDataKeyBuilder);
	        			for (SheetFilter filter : filters) {
	        				specificKeyBuilder.push(filter.getDataLiKey(), filter.getDimensionType());
	        			}
	        			specificKeyBuilder.push(fixedAxisDataKeyBuilder);
	        			List<String> months = quarterToMonthsMap.get(specificKeyBuilder.getTimeKey());
	        			specificKeyBuilder.remove(specificKeyBuilder.getTimeKey());
	        			// Same as the average case, but the three monthly cells are summed
	        			// instead.
	        			if (months!=null && months.size()==3) {
		        			String month1 = months.get(0), month2 = months.get(1), month3 = months.get(2);

		        			specificKeyBuilder.push(month1, DimensionType.TIME);
		        			String formulaMonth1DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
		        			specificKeyBuilder.pop();

		        			specificKeyBuilder.push(month2, DimensionType.TIME);
		        			String formulaMonth2DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
		        			specificKeyBuilder.pop();

		        			specificKeyBuilder.push(month3, DimensionType.TIME);
		        			String formulaMonth3DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);

		        			SheetRowColumn src1 = projSheetData.getSheetRowColumnForDataKey(formulaMonth1DataKey);
		        			SheetRowColumn src2 = projSheetData.getSheetRowColumnForDataKey(formulaMonth2DataKey);
		        			SheetRowColumn src3 = projSheetData.getSheetRowColumnForDataKey(formulaMonth3DataKey);
		        			if (src1!=null && src2!=null && src3!=null) {
			        			String updatedFormula = "SUM(" + buildSheetRef(src1) + "," + buildSheetRef(src2) + "," + buildSheetRef(src3) + ")";
			        			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(updatedFormula));
		        			} else {
		        				log.debug("Couldn't find monthly data for the the quarterly formula snippit: "+patternGroup);
		        				if (src1==null) {
		        					log.debug("Couldn't find a sheet/col/row reference for datakey: "+formulaMonth1DataKey+" in sheet: "+sheetData.getSheetName());
		        				}
		        				if (src2==null) {
		        					log.debug("Couldn't find a sheet/col/row reference for datakey: "+formulaMonth2DataKey+" in sheet: "+sheetData.getSheetName());
		        				}
		        				if (src3==null) {
		        					log.debug("Couldn't find a sheet/col/row reference for datakey: "+formulaMonth3DataKey+" in sheet: "+sheetData.getSheetName());
		        				}
		        				isBlankFormula=true;

		        			}
	        			} else {
	        				log.debug("Couldn't find monthly data for the the quarterly formula snippit: "+patternGroup);
	        				isBlankFormula=true;
	        			}
		        	} else if (patternGroup.startsWith("{SPOT}$")) {
	        			/**
	        			 * this is in the sand token syntax
	        			 *	take the form
	        			 *	{SPOT}$td$DATE:2015Q1
	        			 *	convert to looking up the last month: "DATE:2015M3" and manually append as:
	        			 *	='Sheet1'!$B$4
	        			 */
	        			if (quarterToMonthsMap==null) {
	        				quarterToMonthsMap = loadQuarterToMonthsMap(sheetData.getSheetKey());
	        			}
	        			List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
	        			for (String key : dataKeys) {
	        				specificKeyBuilder.push(key, timeKeys);
	        			}
	        			specificKeyBuilder.push(expansionAxisDataKeyBuilder);
	        			for (SheetFilter filter : filters) {
	        				specificKeyBuilder.push(filter.getDataLiKey(), filter.getDimensionType());
	        			}
	        			specificKeyBuilder.push(fixedAxisDataKeyBuilder);
	        			List<String> months = quarterToMonthsMap.get(specificKeyBuilder.getTimeKey());
	        			if (months!=null && months.size()>0) {
	        				specificKeyBuilder.remove(specificKeyBuilder.getTimeKey());
		        			// Uses the last month of the quarter, which the map lists last because
		        			// months are ordered by start date.
		        			int mostRecentMonthIndex = months.size() - 1;
		        			String mostRecentTime = months.get(mostRecentMonthIndex);
		        			specificKeyBuilder.push(mostRecentTime, DimensionType.TIME);
		        			String formulaDataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
		        			SheetRowColumn src = projSheetData.getSheetRowColumnForDataKey(formulaDataKey);
	        				if (src!=null) {
		        				String updatedFormula = buildSheetRef(src);
			        			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(updatedFormula));
		        			} else {
		        				log.debug("Couldn't find monthly data for the the quarterly formula: "+newFormula);
		        				log.debug("Couldn't find a sheet/col/row reference for datakey: "+formulaDataKey+" in formula: "+newFormula+" in sheet: "+sheetData.getSheetName());
		        				isBlankFormula=true;

		        			}
	        			} else {
	        				isBlankFormula=true;
	        			}
		        	} else if (patternGroup.startsWith("{PREVCOL}$")) {
		        		// Uses the previous expansion key instead of the current one, so the token
		        		// points to the cell one step back along the expansion axis.
		        		if (previousExpansionAxisDataKey==null){
		        			isBlankFormula=true;
		        		} else {
			        		List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
			        		for (String key : dataKeys) {
		        				specificKeyBuilder.push(key, timeKeys);
		        			}
		        			// The previous expansion key stands in for the current one.
		        			specificKeyBuilder.push(previousExpansionAxisDataKey, timeKeys);
		        			for (SheetFilter filter : filters) {
		        				specificKeyBuilder.push(filter.getDataLiKey(), filter.getDimensionType());
		        			}
		        			specificKeyBuilder.push(fixedAxisDataKeyBuilder);
		        			String formulaDataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
		        			SheetRowColumn src = projSheetData.getSheetRowColumnForDataKey(formulaDataKey);
		        			if (src!=null) {
		        				m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(buildSheetRef(src)));
		        			} else {
		        				log.debug("Couldn't find a sheet/col/row reference for datakey: "+formulaDataKey+" in formula: "+newFormula+" in sheet: "+sheetData.getSheetName());
		        				isBlankFormula=true;
		        			}
		        		}
		        	} else {
		        		// Plain tokens: each key of the token is pushed, with _SCEN_ resolved
		        		// first.
		        		List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
	        			for (String key : dataKeys) {//iterate dataKey tokens in the formula
	        				//do special _SCEN_ lookup if the key is the _SCEN_ placeholder
        					boolean scenNodeFound=false;
	        				// The _SCEN_ placeholder becomes a scenario: first from the expansion
	        				// node and its ancestors, then from the formula node's lineage, and
	        				// otherwise from a scenario filter.
	        				if (key.startsWith(HIER_FORMULA_SCEN_VAR)) {
	        					/*
	        					 * look for the scenario along the expansion axis lineage first,
	        					 * then along the formula axis lineage.
	        					 */
	        					SheetHeaderNode[] candidates=new SheetHeaderNode[]{
	        							axisDataKeyMap.get(expansionAxisDataKey.toUpperCase()),//checking expansion axis dimension first.
		        						axisDataKeyMap.get(formula.getAxisDataKey().toUpperCase())//then the rest of the axis keys, (because we need some to calc the value in the cell)
		        					};
        						// The expansion lineage is searched first, and the formula lineage
        						// only when the expansion lineage holds no scenario.
        						for (SheetHeaderNode candidate : candidates) {
	        						SheetHeaderNode n = candidate; 
		        					
	        						// Climbs through the ancestors until a scenario-prefixed node
	        						// is found.
	        						while (n!=null && !scenNodeFound){
			        					if(n.getDimensionType()==DimensionType.SCENARIO) {
				        					if(KeyService.KeyPrefix.Scenario.is(n.getLiKey())) {
				        						key = n.getLiKey();
				        						specificKeyBuilder.push(key, DimensionType.SCENARIO);
				        						scenNodeFound=true;
				        					}else if(KeyService.KeyPrefix.VariableShock.is(n.getLiKey())) {
			        							// Variable shock ancestors are dropped from the
			        							// fixed keys, so the found scenario stands alone.
			        							fixedAxisDataKeyBuilder.remove(n.getLiKey()); 
				        					}
			        					}
		        						n=n.getParent();
			        				}
		        					if (scenNodeFound) {
		        						break;
		        					}
	        					}
	        					// When neither lineage has a scenario, the first scenario filter
	        					// supplies it.
	        					if (!scenNodeFound) {//_SCEN_ was not found along the hierarchy lineage. Apply filter scenario
		        					for (SheetFilter filter : filters) {
		        						if (filter.getDimensionType() == DimensionType.SCENARIO) {
		        							// A scenario filter is used directly; a variable shock
		        							// filter is mapped to the li key of the scenario that
		        							// owns it.
		        							if (KeyService.KeyPrefix.Scenario.is(filter.getLiKey())){
		        								_SCEN_filterLiKey=filter.getLiKey();
		        							} else {
		        								if (_SCEN_filterLiKey==null) {
		        									// Looked up once per formula and reused through
		        									// _SCEN_filterLiKey.
		        									_SCEN_filterLiKey=jdbcTemplate.queryForObject("select distinct sd.li_key from scenario_definition sd join variable_shock vs on vs.li_key = ? and vs.scenario_definition_sk = sd.scenario_definition_sk", String.class, filter.getLiKey());
		        								}
		        							}
		        							scenNodeFound = true;
		        							break;
		        						}
		        					}
	        					}
	        				}
		        			// A resolved scenario was already pushed or comes in with the filters,
		        			// so only other keys are pushed here.
		        			if (!scenNodeFound){
			        			specificKeyBuilder.push(key, timeKeys);
		        			}
		        		}

		        		// The expansion keys, filters and fixed keys then complete the referenced
		        		// key, as in the other token kinds.
		        		specificKeyBuilder.push(expansionAxisDataKeyBuilder);

		        		for (SheetFilter filter : filters) {
		        			// Once known, the resolved scenario replaces every scenario filter
		        			// key.
		        			if (filter.getDimensionType() == DimensionType.SCENARIO && _SCEN_filterLiKey != null) {
			        			specificKeyBuilder.push(_SCEN_filterLiKey, DimensionType.SCENARIO);
		        			} else {
		        				specificKeyBuilder.push(filter.getDataLiKey(), filter.getDimensionType());
		        			}
		        		}

	        			specificKeyBuilder.push(fixedAxisDataKeyBuilder);
	        			String formulaDataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
	        			SheetRowColumn src = projSheetData.getSheetRowColumnForDataKey(formulaDataKey);
	        			// The referenced key sits on a sheet cell, so the token becomes an
	        			// absolute cell reference.
	        			if (src!=null) {
	        				m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(buildSheetRef(src)));
	        			} else {
		        			/**
		        			 * no sheet reference was found, so the built data key stays in the formula:
		        			 * 1. register it as an external data key reference of this cell
		        			 * 2. add its keys to the sheet's data point keys for data lookup
		        			 */
		        			projSheetData.putExternalDataKeyReference(dataKey, formulaDataKey);
		        			// The raw data key stays in the formula as a placeholder; loadData
		        			// later replaces it with the loaded value.
		        			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(formulaDataKey));
		        			// Its parts join the sheet's key sets so the query loads it: set 2 if
		        			// it has a scenario, otherwise set 0, plus its period in set 1.
		        			Set<String> dataKeySet = sheetData.getDataPointKeys().get((specificKeyBuilder.getScenarioKey()!=null) ? 2 : 0);
	        				dataKeySet.add(specificKeyBuilder.generate(DataKeyBuilder.ALL_BUT_TIME_HIER_CODES));
	        				dataKeySet = sheetData.getDataPointKeys().get(1);
	        				dataKeySet.add(specificKeyBuilder.generate(DimensionType.TIME));

	        			}
		        	}
		        	//a blank formula needs no further tokens
		        	if (isBlankFormula) {
		        		break;
		        	}
	        	}


		        m.appendTail(sb);
		        if (isBlankFormula) {
		        	newFormula = null;
		        } else {
		        	newFormula = sb.toString();
		        }

		        if (newFormula!=null) {
		        	//save hier formula
		        	SheetHeaderNode col = axisDataKeyMap.get((expansionDirection==FormulaDirection.COLUMN) ? expansionAxisDataKey.toUpperCase() : formula.getAxisDataKey().toUpperCase());
		        	SheetHeaderNode row = axisDataKeyMap.get((expansionDirection==FormulaDirection.COLUMN) ? formula.getAxisDataKey().toUpperCase() : expansionAxisDataKey.toUpperCase());
		        	boolean redactFormula = false;
		        	// Formulas starting with "=" are not stored for formula-code-1 rows or columns
		        	// when the cell is historical, either through the time filter or through a
		        	// history reason on its row or column.
		        	if (row != null && col != null && (row.getFormulaCode()==1 || col.getFormulaCode()==1)
		        		 && (
		        				 ifMakesHistorical
		        				 || row.isReadOnly(AccessDenyWriteReason.HISTORY)
		        				 || col.isReadOnly(AccessDenyWriteReason.HISTORY)
		        		 ) && newFormula.startsWith("=")) {
		        		//if a cell is history, it doesn't make sense for it to have a formula. We are only allowed to have a formula in forecast time filter
		        		redactFormula=true;
		        		log.debug("Redacting formula: "+newFormula+" for datakey: "+dataKey);
		        	}
		        	// An axis data key with no node in the axis map leaves the formula without a cell.
		        	if (!redactFormula && row != null && col != null) {
			        	//jam cell value and instantiate formula value
			        	SheetHeaderNode rowSubtotal = row.getSubtotalChild();
						if (rowSubtotal!=null) {
							row = rowSubtotal;
						}
						SheetHeaderNode colSubtotal = col.getSubtotalChild();
						if (colSubtotal!=null) {
							col = colSubtotal;
						}
						if (row.getCellValueIndex()!=-1 && col.getCellValueIndex()!=-1) {//only jam cell value if explicitly given a cell value index
				        	CellValueDetail formulaValue = new CellValueDetail();
				        	formulaValue.setTimestamp(formula.getTimestamp());
				        	formulaValue.setUser(formula.getUser());
				        	formulaValue.setFormula(newFormula);
				        	formulaValue.setSystemGenerated(CellValueDetail.SystemGenerated.HierarchyFormula);

				        	CellValue cv = new CellValue();
				        	cv.setDataKey(dataKey);
				        	cv.setValue(formulaValue);
				        	projSheetData.putCellValue(cv);
						}

		        	}
		        }

		        // Updated even when the formula was blank, so {PREVCOL} always looks at the
		        // immediately preceding key.
		        previousExpansionAxisDataKey = expansionAxisDataKey;

				//reset the dataKey builder
				dataKeyBuilder.pop(filterOnlyPopToCount);
			}
		}
	}


	/**
	 * Absolute reference of the form 'Name'!$Col$Row, such as 'Plan'!$B$7, built from the sheet
	 * name, column id and row id.
	 */
	private String buildSheetRef(SheetRowColumn src) {
		return "'"+src.getSheetName()+"'!$"+src.getColumn()+"$"+src.getRow();
	}
	
	/*
	 * This method is used on rows and columns.
	 * When aggregating columns, the formulas of the row hierarchy are expanded across the column leaf nodes.
	 * When aggregating rows, the formulas of the column hierarchy are expanded across the row leaf nodes.
	 */
	private void getAggregationFormulaValues(SheetData sheetData, FormulaDirection expansionDirection) {
		// Replaces each $key token of an aggregation formula with a same-sheet reference that
		// crosses that key with each expansion leaf. With row formula =$K1+$K2 and column leaf C,
		// the cell for C gets references to (K1, C) and (K2, C).
		ProjectSheetData projSheetData = sheetData.getProjectSheetData();
		// Aggregation formulas of the hierarchy on the other axis, chosen as in
		// getHierarchyFormulaValues.
		List<HierarchyFormula> formulas = HierarchyService.hierarchyService.listAggregationFormulas(expansionDirection == FormulaDirection.COLUMN ? sheetData.getRowHierarchy() : sheetData.getColumnHierarchy());
		DataKeyBuilder dataKeyBuilder = new DataKeyBuilder(10);
		
		//get the filter codes
		for (SheetFilter filter : projSheetData.getFilters(sheetData.getSheetKey())) {
			dataKeyBuilder.push(filter.getDataLiKey(), filter.getDimensionType());
		}
		// Filter-only key count, restored after each formula.
		int filtersOnlyPopToCount = dataKeyBuilder.getKeys().size();
		List<SheetHeaderNode> expansionDirectionNodes = expansionDirection == FormulaDirection.COLUMN ? sheetData.getColumnLeafNodes() : sheetData.getRowLeafNodes();
		List<String> timeKeys = projSheetData.getPeriodIds();
		for (HierarchyFormula formula: formulas) {
			String newFormula = formula.getFormula();
			String fixedAxisDataKey = formula.getAxisDataKey();
			dataKeyBuilder.push(fixedAxisDataKey, timeKeys);
			int fixedAxisPopToCount = dataKeyBuilder.getKeys().size();
			for(SheetHeaderNode expansionAxisNode : expansionDirectionNodes) {
				String expansionAxisDataKey = expansionAxisNode.getAxisDataKey();
				dataKeyBuilder.push(expansionAxisDataKey, timeKeys);
				
				// Matches the $axisDataKey tokens of the unexpanded formula again for each leaf.
				Matcher m = ExpressionCalculator.dollarAxisDatakeyPattern.matcher(newFormula);
				StringBuffer sb = new StringBuffer(newFormula.length());
				while (m.find()) {
					String patternGroup = m.group();
					String dollarAxisDataKey = patternGroup;
					// Drops the leading $ to get the axis key.
					String axisDataKey = dollarAxisDataKey.substring(1);
					SheetRowColumn src;
					// COLUMN puts the token's key on the row and the leaf on the column; ROW swaps
					// them.
					if(expansionDirection==FormulaDirection.COLUMN) {
						src = new SheetRowColumn(sheetData.getSheetName(), sheetData.getSheetKey(), axisDataKey, expansionAxisDataKey);
					} else {
						src = new SheetRowColumn(sheetData.getSheetName(), sheetData.getSheetKey(), expansionAxisDataKey, axisDataKey);
					}
					String sheetRef = buildSheetRef(src);
					m.appendReplacement(sb, Matcher.quoteReplacement(sheetRef));
				}
				m.appendTail(sb);
				String expandedFormula = sb.toString();
				
				CellValue newCell = new CellValue();
				// The cell key is made of the filters, the formula axis key and the leaf key.
				newCell.setDataKey(dataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES));
				CellValueDetail formulaValue = new CellValueDetail();
				formulaValue.setTimestamp(formula.getTimestamp());
				formulaValue.setUser(formula.getUser());
				formulaValue.setSystemGenerated(CellValueDetail.SystemGenerated.Subtotal);
				
				// toString never returns null, so every leaf gets a Subtotal cell.
				if (expandedFormula != null) {
					formulaValue.setFormula(expandedFormula);
					newCell.setValue(formulaValue);
					projSheetData.putCellValue(newCell);
				}
				// Pops only the leaf key; the pop after the leaf loop restores the filters-only
				// state.
				dataKeyBuilder.pop(fixedAxisPopToCount);
			}
			dataKeyBuilder.pop(filtersOnlyPopToCount);
		}
	}
	
	/*
	 * Get entire set of quarter/month data
	 * 
	 */
	private Map<String, List<String>> loadQuarterToMonthsMap(int sheetKey) {
		// Maps each quarter that overlaps the sheet's date range to the months that start inside
		// it, ordered by start date.
		String sql = 
				"select p1.period_id as p1, p2.period_id as p2" +
						" from sheet_definition sd, time_period p0, time_period p1, time_period p2" +
						" where sd.sheet_definition_sk = ?" +
						" and p0.start_dt <= sd.end_dt" +
						" and p0.end_dt >= sd.start_dt" + 
						" and p0.period_type_cd = ?" +
						" and p0.period_id = p1.period_id" +
						" and p2.period_type_cd=?" +									 
						" and p2.start_dt >= p1.start_dt" +
						" and p2.start_dt <= p1.end_dt" +
						" order by p2.start_dt";
		// Quarter id to month ids in query order, so the months come in start-date order.
		Map<String, List<String>> quarterToMonthsMap = jdbcTemplate.query(sql, new ResultSetExtractor<Map<String, List<String>>>() {
			@Override
			public Map<String, List<String>> extractData(ResultSet rs) throws SQLException {
				Map<String, List<String>> map = new HashMap<String, List<String>>();
				while (rs.next()) {
                    String period1 = rs.getString("p1");
                    String period2 = rs.getString("p2");
                    List<String> months = map.get(period1);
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
	 * Saves edited values and comments in one transaction. It checks that the project is unchanged
	 * since the client read it, builds data point values, validates written cells against the
	 * rebuilt sheet grids, stores the values and writes numeric values through to CPS. Any thrown
	 * exception rolls everything back.
	 */
	@Transactional(rollbackFor = Throwable.class, readOnly = false, propagation = Propagation.REQUIRED)
	@Override
	public Project saveCellValuesAndComments(int projectId, int iterationId, List<SheetCellValueOverride> values, DataPointValue.DataPointSource defaultDps, long lastUpdate) {
		Project project = ConfigService.configService.getProject(projectId);
		// The client's last update time must equal the project's; otherwise another user saved
		// first, and StressUpToDateException names that user.
		if (lastUpdate != project.getUpdatedTimeMillis()) {
			log.error("The incoming update time=" + lastUpdate + " does not match the expected time=" + project.getUpdatedTimestamp().getTime() + ".  The project was updated by user: " + project.getUpdatedByUser());
			throw new StressUpToDateException(project.getUpdatedByUser());
		}
		// Saving the project advances its update time, which becomes the created time of every
		// value saved here.
		project = ConfigService.configService.saveProject(project);	//increment the updatetime.
		
        // Tracks the cells that came with a comment, but only when the project requires comments.
        Set<String> cellValuesKeysWithComments = null;
        if (project.isRequireComments()) {
        	cellValuesKeysWithComments = new HashSet<String>();
        }
        Timestamp updateDTTM = project.getUpdatedTimestamp();
        String user = RiskSessionHolder.getSession().getUser().getName();
        TimePeriodFinder tpFinder = new TimePeriodFinder();
        List<DataPointValue> dataPointValues = new ArrayList<DataPointValue>();
        List<DataPointValue> cpsDataPointValues = new ArrayList<DataPointValue>();
        String lockedProjects = null;
        Set<Integer> sheetKeys = new HashSet<Integer>();
        
        //Step 1: create data point values to store in the database.
        boolean cellValueDataChanged = false;
        // The first filter seen per hierarchy across all overrides is used for the validation
        // rebuild.
        Set<Integer> foundFilters = new HashSet<>();
        List<SheetFilter> filters = new ArrayList<SheetFilter>();
        for (SheetCellValueOverride value : values) {
        	sheetKeys.add(value.getSheetId());
        	if (value.getFilters() != null) {
        		for (SheetFilter filter : value.getFilters()) {
        			if (! foundFilters.contains(filter.getHierarchyKey())) {
                		foundFilters.add(filter.getHierarchyKey());
                		filters.add(filter);
        			}
        		}
        	}
        	for (CellValue cellValue : value.getValues()) {
        		Collection<String> liKeys = new ArrayList<String>();
        		TimePeriod timePeriod = null;
        		DataPointValue dataPointValue = null;
        		DataPointValue.DataPointSource dps = defaultDps;

        		// Every cell must name its data key.
        		if (cellValue.getDataKey() == null) {
        			throw new StressException("services.sheet.datakey.not.provided.txt");
        		}

        		dps = (cellValue.getDataPointSource() != null) ? cellValue.getDataPointSource() : defaultDps;


        		// A data key is "@"-separated: parts that name a time period give the period, and
        		// the rest are li keys.
        		for (String liKey : cellValue.getDataKey().split("@")) {
        			TimePeriod tp = tpFinder.getTimePeriodById(liKey);
        			if (tp == null) {
        				liKeys.add(liKey);
        			} else {
        				timePeriod = tp;
        			}
        		}
        		// A data key without a time period part cannot be stored.
        		if (timePeriod == null) {
        			throw new StressException("services.sheet.time.likey.not.found.fmt.txt", new String[] { cellValue.getDataKey() });
        		}
        		
        		// Cells may carry only a comment; the value part is then skipped.
        		if (cellValue.getValue() != null && cellValue.getValue().getValue() != null) {
        			// The lock check runs once, on the first value.
        			if (lockedProjects == null) {
        				lockedProjects = ConfigService.configService.getLockedProjects(String.valueOf(projectId));
        				if (! lockedProjects.isEmpty()) {
        					throw new StressException("services.project.not.allow.updates.on.locked.txt", new Object[] { lockedProjects } );
        				}
        			}
        			// A value whose type MeasureValue cannot determine is skipped.
        			MeasureValue measureValue = new MeasureValue(cellValue.getValue().getValue());
        			if (measureValue.getType() != null) {
        				dataPointValue = new DataPointValue(dps, 0, measureValue.getType(), 
        						liKeys, timePeriod.getId(), measureValue.getValue(), 
        						projectId, iterationId, 
        						DataPointValue.DataPointScope.project, 
        						user, updateDTTM,
        						null, cellValue.getSource());
        				dataPointValues.add(dataPointValue);
        				// Only values go to CPS; comments are stored in the database only.
        				cpsDataPointValues.add(dataPointValue);
        				cellValueDataChanged = true;
        			}
        		}

        		CellValueDetail comment = cellValue.getComment();
        		if (comment != null) {
        			String commentValue = comment.getValue(); 

        			// Blank comments are not stored and do not satisfy the comment requirement.
        			if (commentValue != null && ! commentValue.isEmpty()) {
        				if (project.isRequireComments()) {
        					cellValuesKeysWithComments.add(cellValue.getDataKey());
        				}
        				dataPointValue = new DataPointValue(dps, 0, DataPointValue.DataPointType.comment, 
        						liKeys, timePeriod.getId(), commentValue, 
        						projectId, iterationId, 
        						DataPointValue.DataPointScope.project, 
        						user, updateDTTM, 
        						null, cellValue.getSource());
        				dataPointValues.add(dataPointValue);
        			}
        		}
        	}
        }
        //Step 2: get all sheet data for the sheets being updated and validate the incoming cell values
        if (cellValueDataChanged) {
        	// Validation runs only when at least one value was parsed; comment-only saves skip it.
        	List<I18NMessage> errors = null;
	        int[] allSheetKeys = new int[sheetKeys.size()];
	        Iterator<Integer> it = sheetKeys.iterator();
	        for (int i = 0; i < sheetKeys.size(); i++) {
	            allSheetKeys[i] = it.next();
	        }
	        // Rebuilds structure and read-only reasons for the touched sheets without loading
	        // values.
	        ProjectSheetData projSheetData = getProjectSheetData(project, filters, false, project.getCurrentIterationKey(), false, allSheetKeys);
	        Map<Integer, Map<String,SheetHeaderNode[]>> sheetKeyToNodesMap = new HashMap<Integer, Map<String,SheetHeaderNode[]>>();
	        DataKeyBuilder dkb = new DataKeyBuilder();
	        
	        for (SheetCellValueOverride value : values) {
	        	for (CellValue cellValue : value.getValues()) {
	        		if (cellValue.getValue() != null && cellValue.getValue().getValue() !=null) {
	        			if (project.isRequireComments()) {
        					if (! cellValuesKeysWithComments.contains(cellValue.getDataKey())) {
        						if (errors == null) {
        							errors = new MessageLoggingArrayList<I18NMessage>();
        						}
	            				errors.add(new I18NMessage("services.sheet.no.required.comment.fmt.txt", new Object [] { cellValue.getSource() }));
        					}
	        			}
		        		
	        			// For each sheet, maps every row-leaf by column-leaf data key to its two
	        			// nodes, built once on first use.
	        			Map<String,SheetHeaderNode[]> nodesMap = sheetKeyToNodesMap.get(value.getSheetId());
		        		if (nodesMap == null) {
		        			sheetKeyToNodesMap.put(value.getSheetId(), nodesMap = new HashMap<String,SheetHeaderNode[]>());
		        			dkb.clear();
		                	for (SheetFilter filter : projSheetData.getFilters(value.getSheetId())) {
		        				dkb.push(filter.getDataLiKey(), filter.getDimensionType());
		            		}
		                	SheetData sheetData = projSheetData.getSheetData(value.getSheetId());
		                	// Leaf nodes push their own keys and report how far to pop, so the
		                	// builder returns to the filter keys after each pair.
		                	for (SheetHeaderNode row : sheetData.getRowLeafNodes()) {
		                		int rowPopLevel = row.push(dkb);
		                		for (SheetHeaderNode col : sheetData.getColumnLeafNodes()) {
		                			int colPopLevel = col.push(dkb);
		                			nodesMap.put(dkb.generate(DataKeyBuilder.ALL_HIER_CODES), new SheetHeaderNode[] { row, col });
		                			dkb.pop(colPopLevel);
		                		}
		                		dkb.pop(rowPopLevel);
		                	}
		        		}
		        		
		        		// A key that is not a leaf crossing of the sheet is reported as a bad data
		        		// key.
		        		SheetHeaderNode nodes[] = nodesMap.get(cellValue.getDataKey());
		        		if (nodes != null) {
		        			CellValue cv = projSheetData.getCellValue(cellValue.getDataKey());
		        			// setReadOnly gave every grid key a cell, so cv exists; any reason
		        			// other than WRITEABLE is rejected.
		        			if (cv.getReadOnlyReason() != AccessDenyWriteReason.WRITEABLE) {
		        				if (errors == null) {
		        					errors = new MessageLoggingArrayList<I18NMessage>();
		        				}
		        				if (cv.getReadOnlyReason() == AccessDenyWriteReason.HISTORY) {
		        					errors.add(new I18NMessage("services.sheet.no.write.history.fmt.txt", new Object [] { cellValue.getSource() }));
		        				} else if (cv.getReadOnlyReason() == AccessDenyWriteReason.DENY_WRITE) {
		        					errors.add(new I18NMessage("services.sheet.no.write.data.fmt.txt", new Object [] { cellValue.getSource() }));
		        				}
		        			}
		        		} else {
		        			if (errors == null) {
		        				errors = new MessageLoggingArrayList<I18NMessage>();
		        			}
		        			errors.add(new I18NMessage("services.sheet.bad.datakey.fmt.txt", new Object [] { cellValue.getSource() }));
		        		}
	        		}
	        	}
	        }
	        if (errors != null) {	//issuing an exception will cause a rollback.
	        	throw new StressValidationException("services.sheet.save.failure.txt", errors);
	        }
        }
		//Step 3: store the data point values and write through to cps.
        DataLoadService.dataLoadService.createDataPointValues(dataPointValues);
        
        // Writeback happens only when CPS is enabled, the project has dimensions and numeric
        // values were saved.
        if (AppSettings.isCPSEnabled() && !project.getDimensions().isEmpty() && ! cpsDataPointValues.isEmpty()) {
        	PlanningCache planningCache = PlanningService.planningService.getPlanningCache();
            // Scope "1" of the planning area and its writeback support provide the table and
            // application ids.
            CPSScope scope = PlanningService.planningService.getScope(project.getCPSPlanningAreaId(), "1");            	
            CPSWritebackSupport writebackSupport = PlanningService.planningService.createWritebackSupport(project.getCPSPlanningAreaId(), scope.getId());
            Map<String, Dimension> cpsIdToDim = new HashMap<String, Dimension>();
        	for (Dimension dimension : HierarchyService.hierarchyService.listDimensions()) {
        		cpsIdToDim.put(dimension.getCPSDimensionId(), dimension);
        	}
            // One currency member id per CPS value.
            String[] currencyIds = new String[cpsDataPointValues.size()];
            for (int i = 0; i < currencyIds.length; i++) {
            	currencyIds[i] = planningCache.getCurrencyMemberId();
            }
            List<CPSBaseCubeWriteback> cubeWritebacks = new ArrayList<CPSBaseCubeWriteback>();
        	for (DataPointValue dpv : cpsDataPointValues) {
        		// Dimension members are found both by li key and by period id, then indexed by
        		// dimension key, so the time member fills the time dimension.
        		String periodId = dpv.getTimePeriodId();
        		List<String> liKeys = dpv.getLiKeys();
        		List<DimensionMember> dimMembersForLiKeys = HierarchyService.hierarchyService.listDimensionMembersByLikeys(liKeys.toArray(new String[liKeys.size()]));
        		List<DimensionMember> dimMembersForPeriodId = HierarchyService.hierarchyService.listDimensionMembersByPeriodIds(periodId);
        		Map<Integer, DimensionMember> dimIdToDimensionMember = new HashMap<Integer, DimensionMember>();
        		for (DimensionMember dm : dimMembersForLiKeys) {
        			dimIdToDimensionMember.put(dm.getDimensionKey(), dm);
        		}
        		for (DimensionMember dm : dimMembersForPeriodId) {
        			dimIdToDimensionMember.put(dm.getDimensionKey(), dm);
        		}
        		List<String> orderedCpsMemberIds = new ArrayList<String>();
        		List<String> orderedCpsDimIds = new ArrayList<String>();
        		CPSPlanningArea planningArea = PlanningService.planningService.getPlanningArea(project.getCPSPlanningAreaId());
        		orderedCpsDimIds = planningArea.getDimensions();
        		// Member ids follow the planning area's dimension order. Project dimensions take
        		// the member of the saved key; account, analysis, currency and source take the
        		// cached members; any other dimension takes its member coded "EXT".
        		for (String cpsDimId : orderedCpsDimIds) {
        			Dimension dim = cpsIdToDim.get(cpsDimId);
        			if (dim == null) {
        				if (cpsDimId.equals(planningCache.getAccountDim().getDimensionId())) {
        					orderedCpsMemberIds.add(planningCache.getAccountMemberId());
        				} else if (cpsDimId.equals(planningCache.getAnalysisDim().getDimensionId())) {
        					orderedCpsMemberIds.add(planningCache.getAnalysisMemberId());
        				} else if (cpsDimId.equals(planningCache.getCurrencyDim().getDimensionId())) {
        					orderedCpsMemberIds.add(planningCache.getCurrencyMemberId());
        				} else if (cpsDimId.equals(planningCache.getSourceDim().getDimensionId())) {
        					orderedCpsMemberIds.add(planningCache.getSourceMemberId());
        				} else {
        					String traderMemberId = null;
	                		CPSDimension trader = PlanningService.planningService.getDimension(cpsDimId);
	                		List<CPSMember> traderMembers = PlanningService.planningService.listDimensionMembers(trader.getDimensionTypeId(), trader.getDimensionId());
	                		for (CPSMember tMember : traderMembers) {
	                			if (tMember.getCode().equals("EXT")) {
	                				traderMemberId = tMember.getMemberId();
	                				break;
	                			}
	                		}
	                		orderedCpsMemberIds.add(traderMemberId);
        				}
        			} else {
        				// Every project dimension of the planning area must have a member in the
        				// saved key.
        				DimensionMember memberInCrossing = dimIdToDimensionMember.get(dim.getId());
        				orderedCpsMemberIds.add(memberInCrossing.getCPSMemberId());
        			}
        		}
        		// Every column repeats the same member ids, the width is the number of CPS values,
        		// and the single amount is parsed as a double.
        		String[][] members = new String[orderedCpsMemberIds.size()][cpsDataPointValues.size()];
        		for (int row = 0; row < orderedCpsMemberIds.size(); row++) {
        			for (int col = 0; col < cpsDataPointValues.size(); col++) {
        				members[row][col] = orderedCpsMemberIds.get(row);
        			}
        		}
        		// One writeback per value.
        		CPSBaseCubeWriteback writeback = new CPSBaseCubeWriteback(scope.getId(), null, "1", "1", 
            			String.valueOf(writebackSupport.getTableIds()[0]), orderedCpsDimIds.toArray(new String[0]), new String[0], members, members, new String[][] {new String[0]}, currencyIds, new double[] {Double.parseDouble(dpv.getDataValue())});
        		cubeWritebacks.add(writeback);
        	}
            // All writebacks go out in one request.
            CPSCubeWriteback writebackRequest = new CPSCubeWriteback("simpleCubeWriteback", String.valueOf(writebackSupport.getApplicationId()), writebackSupport.getToken(), false, false, false, 
            		cubeWritebacks.toArray(new CPSBaseCubeWriteback[cubeWritebacks.size()]), null, null, null, null, 1);
            PlanningService.planningService.writeback(writebackRequest);		
        }
        
        log.debug("Updated project time=" + project.getUpdatedTimestamp().getTime());
        	
        return project;
	}

	/**
	 * Reads the loaded variable shock settings of the project for the given line item keys and adds them,
	 * as one labelled text per row, to the matching items.
	 *
	 * @param projectId
	 * @param varShockItems items to update, keyed by line item key
	 */
	private void updateVariableShockInfo(final int projectId, Map<String, List<IVariableShockInfo>> varShockItems) {
		// Does nothing for a null or empty map.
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
			// The handler keeps the text of the current row in info.
			jdbcTemplate.query(sqlBuf.toString(), new RowCallbackHandler() {

				StringBuilder info;

				public void processRow(ResultSet rs) throws SQLException {
					// Each row builds its own text of label=value pairs joined by spaces; a shock
					// of 0.5 and a fade-in of 3 give "<shock label>=0.5 <fade-in label>=3". The
					// text is added to every item with that li key.
					info = new StringBuilder();
					append(rs, Types.VARCHAR, "source_nm", SOURCE_NAME_LABEL);
					append(rs, Types.VARCHAR, "change_type_cd", CHANGE_TYPE_LABEL);
					append(rs, Types.DOUBLE, "shock_val", SHOCK_VALUE_LABEL);
					append(rs, Types.DOUBLE, "cap_val", CAP_VALUE_LABEL);
					append(rs, Types.DOUBLE, "floor_val", FLOOR_VALUE_LABEL);
					append(rs, Types.INTEGER, "fade_in_horizon_no", FADE_IN_LABEL);
					append(rs, Types.INTEGER, "fade_out_horizon_no", FADE_OUT_LABEL);

					if (info != null) {
						for (IVariableShockInfo item : varShockItems.get(rs.getString("li_key"))) {
							item.addVariableShockInfo(info.toString());
						}
					}
				}

				// Reads the column by its SQL type; other types leave the value null and add
				// nothing.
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
					// wasNull refers to the column just read; null and blank values are left out.
					if (value != null && !rs.wasNull()) {    // skip the database null value
						value = value.trim();
						if (!value.isEmpty()) {    // skip the empty string after trim all the white spaces
							if (info.length() > 0) {
								info.append(" ");
							}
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
		// popLevel marks the filter-only state, which is restored before each cell.
		int popLevel = dkb.getLevel();
		Map<String, TimePeriod> orderedTimePeriods = null;
		// Every row leaf is crossed with every column leaf.
		SheetNodeIterator rowIt = new SheetNodeIterator(sheetData.getRowHierarchy());
		while (rowIt.hasNextLeaf()) {
			// step 3. In each row of the sheet, scan each column, find the one with balance aggregation type, or
			//        one row with balance aggregation type, or filter with balance aggregation type.
			SheetHeaderNode rowNode = rowIt.next();
			SheetNodeIterator colIt = new SheetNodeIterator(sheetData.getColumnHierarchy());
			while (colIt.hasNextLeaf()) {
				SheetHeaderNode colNode = colIt.next();
				// Balance on the filter, the row or the column turns the cell into a reference to
				// the previous period.
				if (balanceOnFilter || rowNode.hasAggregationType(HierarchyLineItem.AggregationType.Balance) ||
						colNode.hasAggregationType(HierarchyLineItem.AggregationType.Balance)) {
					// step 4. find the right time period information, time period can be defined on row hierarchy,
					//         column hierarchy, or the time could be from a filter.
					String periodId = periodIdOnFilter;
					// Without a time filter, the period comes from the nearest time ancestor of
					// the column, then of the row.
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
					// Row and column keys are pushed on top of the filter keys to form the cell's
					// key.
					rowNode.push(dkb);
					colNode.push(dkb);
					String dataKey = dkb.generate(DataKeyBuilder.ALL_HIER_CODES);
					String value = null;
					// Ordinary cells refer to the previous period; subtotal cells refer to the
					// last time child.
					if (!colNode.isSubtotal() && !rowNode.isSubtotal()) {
						// When colNode and rowNode are not total line items, the data key represents data cell value,
						// the previous time data cell should be graphed into dataKey.
						if (orderedTimePeriods == null) {
							// Periods are loaded once, at the level of the first period met, and
							// reused for all later cells.
							orderedTimePeriods = ConfigService.configService.getOrderedTimePeriodsAtSameLevel(periodId);
						}
						TimePeriod tp = orderedTimePeriods.get(periodId);
						// The period is replaced by its predecessor to reference the previous cell
						// and swapped back right after the key is generated. The first period has
						// no predecessor and gets no formula.
						if (tp.getPrevTimePeriod() != null) {
							String prevPeriodId = tp.getPrevTimePeriod().getId();
							dkb.replace(periodId, prevPeriodId);
							String prevTimeDataKey = dkb.generate(DataKeyBuilder.ALL_HIER_CODES);
							dkb.replace(prevPeriodId, periodId);
							// The previous period's key is looked up among the sheet cells of all
							// built sheets.
							SheetRowColumn src = projSheetData.getSheetRowColumnForDataKey(prevTimeDataKey);
							if (src != null) {
								value = "=" + buildSheetRef(src);
							} else {
								// No cell shows the previous period, so its key stays in the
								// formula and is added to the key sets for loading, as for
								// hierarchy formulas.
								value = "=" + prevTimeDataKey;
								projSheetData.putExternalDataKeyReference(dataKey, prevTimeDataKey);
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
						dkb.pop(popLevel);
						// A time subtotal cell refers to the last time child of its parent; a
						// quarter total, for example, refers to its third month.
						if (colNode.isSubtotal() && colNode.getDimensionType() == Dimension.DimensionType.TIME) {
							timeChildrenNodes = colNode.getParent().getChildren();
							rowNode.push(dkb);
						} else if (rowNode.isSubtotal() && rowNode.getDimensionType() == Dimension.DimensionType.TIME) {
							timeChildrenNodes = rowNode.getParent().getChildren();
							colNode.push(dkb);
						}
						if (timeChildrenNodes != null) {
							// The last child in the list, after the subtotal copy that was
							// inserted first.
							SheetHeaderNode lastTimeNode = timeChildrenNodes.get(timeChildrenNodes.size() - 1);
							lastTimeNode.push(dkb);
							String targetDataKey = dkb.generate(DataKeyBuilder.ALL_HIER_CODES);
							SheetRowColumn src = projSheetData.getSheetRowColumnForDataKey(targetDataKey);
							value = "=" + buildSheetRef(src);
						}
					}
					// Stored as a project-scope formula marked Aggregated.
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

	/**
	 * Pre-order depth-first iterator over a header tree. Each hasNext* call advances and caches
	 * the node that next returns, so a hasNext* call must come before each next; remove does
	 * nothing.
	 */
	public static class SheetNodeIterator implements Iterator<SheetHeaderNode> {

		/**
		 * The index stack and list stack move together: each level holds a list and the position
		 * within it.
		 */
		Stack<Integer> nodesIdx = new Stack<Integer>();
		Stack<List<SheetHeaderNode>> nodesStack = new Stack<List<SheetHeaderNode>>();

		/**
		 * Cached by the hasNext* calls and returned by next.
		 */
		SheetHeaderNode nextNode;

		public SheetNodeIterator(List<SheetHeaderNode> nodes) {
			nodesIdx.push(0);
			nodesStack.push(nodes);
		}

		@Override
		public boolean hasNext() {
			return (nextNode = getNextNode()) != null;
		}

		/**
		 * Skips inner nodes and stops at the next leaf.
		 */
		public boolean hasNextLeaf() {
			SheetHeaderNode nextNode;
			while ((nextNode = getNextNode()) != null && !nextNode.isLeaf()) {
				;
			}
			this.nextNode = nextNode;
			return nextNode != null;
		}

		/**
		 * Skips nodes until one is a dimension leaf.
		 */
		public boolean hasNextDimLeaf() {
			SheetHeaderNode nextNode;
			while ((nextNode = getNextNode()) != null && !nextNode.isDimLeaf()) {
				;
			}
			this.nextNode = nextNode;
			return nextNode != null;
		}

		/**
		 * Returns the node at the current index. A node with children opens their level; a leaf
		 * advances the index and, when its level is exhausted, climbs until a level has nodes left
		 * or the top is reached. Example: [A(a1, a2), B] yields A, a1, a2, B, then null.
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
					// At the top level the index may run past the end; the next call then returns
					// null.
					if (idx < nodes.size() || nodesIdx.size() == 1) {
						nodesIdx.pop();
						nodesIdx.push(idx);
					} else {
						// climb back up past every exhausted level
						do {
							// Drops the exhausted level and advances the parent's index, repeating
							// while that parent level is exhausted too.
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
			return nextNode;
		}

		@Override
		public void remove() {
		}
	}
}
