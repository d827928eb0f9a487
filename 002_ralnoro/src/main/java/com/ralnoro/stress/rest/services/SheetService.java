package com.ralnoro.stress.rest.services;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.mapper.DimensionMemberMapper;
import com.ralnoro.stress.jdbc.mapper.SheetMapper;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.AccessDenyWriteReason;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.AccessPermissionValue;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.sql.DataSource;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SheetService extends BaseService implements ISheetService, ISheetDataService
{
   private static final Log log = LogFactory.getLog(SheetService.class);
   public static ISheetService sheetService;
   
   /**
    * Marker used in hierarchy formulas that stands for the scenario of the sheet.
    */
   public static String HIER_FORMULA_SCEN_VAR = "_SCEN_";
   
   DecimalFormat df = new DecimalFormat("0.0");

   private JdbcTemplate jdbcTemplate;

   // Indexes into the list of data point key sets
   private static final int GLOBAL_TIMELESS_KEYS = 0;
   public static final int TIME_ONLY_KEYS = 1;
   public static final int PROJECT_TIMELESS_KEYS = 2;
   private static final int KEY_SETS_SIZE = 3;

   private enum FormulaDirection
   {
      COLUMN,
      ROW
   }
   
   @Autowired
   public SheetService(DataSource dataSource)
   {
      jdbcTemplate = new JdbcTemplate(dataSource);
      // The static field points at the most recently built instance. Code that reads it before
      // construction sees null.
      sheetService = this;
      // Raising the limit to the most fraction digits a double can have stops formatting from
      // rounding values. The one-digit pattern still shows whole numbers as "1.0".
      df.setMaximumFractionDigits(340); //340 = DecimalFormat.DOUBLE_FRACTION_DIGITS
   }

   @Override
   @Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
   public List<Sheet> listSheets(int projectKey)
   {
      return getSheets("and s.project_definition_sk = " + projectKey, true);
   }

   @Override
   @Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
   public Sheet getSheet(int sheetKey)
   {
      List<Sheet> sheets = getSheets("and s.sheet_definition_sk = " + sheetKey, true);
      // Zero matches and more than one match raise the same not-found error. A sheet hidden by the
      // visibility clause counts as not found.
      if(sheets.size() != 1)
         throw new DataRetrievalFailureException(I18NResolver.getText("services.general.object.not.found.fmt.txt", new Object[] {sheetKey, ObjectType.Sheet.toString()}));
      return sheets.get(0);
   }

   @Override
   public List<Sheet> getSheets(String whereClause, boolean setActionControls)
   {
      SheetMapper mapper = new SheetMapper();
      // The caller's clause is passed to the access-control service, which extends it to hide
      // sheet templates the user cannot see. The clause must start with "and", as the callers
      // above do.
      String fullWhereClause = AccessControlService.accessControlService.getVisibilityWhereClause(whereClause, "st.sheet_template_sk", ObjectType.SheetTemplate);
      List<Sheet> sheets = jdbcTemplate.query(mapper.getSql(fullWhereClause), mapper);
      return sheets;
   }

   private abstract static class SheetFilterBaseMapper
   {
      public String getSql(Project project, String sheetKeys, List<SheetFilter> filters, boolean limit, JdbcTemplate jdbcTemplate)
      {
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
         jdbcTemplate.query(sql, new RowCallbackHandler()
         {
            @Override public void processRow(ResultSet rs) throws SQLException
            {
               // Treat Entity as Custom
               Dimension.DimensionType catCode = Dimension.DimensionType.valueOfCode(rs.getInt("dimension_cd"));
               // Entity is stored under Custom, so that entity slicers are filtered by the Custom
               // member filter used below.
               if(catCode == Dimension.DimensionType.ENTITY)
                  catCode = Dimension.DimensionType.CUSTOM;
               Integer hierKey = rs.getInt("hierarchy_definition_sk");
               Set<Integer> hierKeys = catCodeToHierKeys.get(catCode);
               if(hierKeys == null)
               {
                  hierKeys = new HashSet<Integer>();
                  catCodeToHierKeys.put(catCode, hierKeys);
               }
               // Hierarchy keys are kept in a set so repeats collapse. Line item keys go into a
               // list, which can hold duplicates because the query's distinct covers all three
               // columns.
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
         // Each union branch contains its own order by, which has to be wrapped as a subquery on
         // Oracle.
         if(JdbcUtil.jdbcUtil.isOracle())
            selectStar = "select * from ";

         // With limit set, the deepest levels sort first within each hierarchy. Otherwise the
         // order follows the line item order only.
         String orderBy = ((limit ? "hli.level_no desc, " : "") + "hli.li_order_no");
         
         // Hierarchies that already have a filter selection are left out
         Set<Integer> validFilterHierKeys = new HashSet<Integer>();
         if(filters != null)
         {
            for(SheetFilter filter : filters)
            {
               // Only filters with a nonzero hierarchy and a non-blank line item key count. Their
               // hierarchies are then left out of all three unions below.
               if(filter.getHierarchyKey() != 0 && filter.getLiKey() != null && !filter.getLiKey().trim().isEmpty())
                  validFilterHierKeys.add(filter.getHierarchyKey());
            }
         }
         // With no valid filters the clause is empty and no slicer hierarchy is excluded.
         String addWhereClause = (!validFilterHierKeys.isEmpty() ? " and not " + Utils.toLists("sta.hierarchy_definition_sk", validFilterHierKeys, Utils.VM.Parens) : "");

         String axisCd = "sta.axis_cd = '" + SheetTemplateAxis.Axis.Slicer.getCode() + "'";
         String customCd = "dd.dimension_cd in (" + Dimension.DimensionType.CUSTOM.getCode() + "," + Dimension.DimensionType.ENTITY.getCode() + "," + Dimension.DimensionType.MEASURE.getCode() + ")";
         String timeCd = "dd.dimension_cd in (" + Dimension.DimensionType.TIME.getCode() + ")";
         Collection<String> userWorkGroups = AccessControlService.accessControlService.getUserWorkgroups();
         String securityJoin = new StringBuilder()
            .append(" left join workgroup_membership wm on wm.object_type_cd = '").append(ObjectType.DimensionMember.getCode()).append("'")
            .append(" and wm.permission_cd = '").append(AccessPermission.READ.getCode()).append("'")
            .append(" and wm.object_sk = hli.dimension_member_sk")
            .toString();
         // Members with no read-permission row are visible to everyone. If the user has no
         // workgroups, only those members remain.
         String securityWhere = (" and (workgroup_nm is null" + (!userWorkGroups.isEmpty() ? (" or " + Utils.toLists("workgroup_nm", userWorkGroups, Utils.VM.Quote)) : "") + ")");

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
      public List<String> keys;
      public List<Dimension.DimensionType> codes;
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
      // Callers may pass null at the top level. One stack is then shared through all recursive
      // calls.
      if(ancestors == null)
         ancestors = new Stack<SheetHeaderNode>();
      for(SheetHeaderNode shn : nodes)
      {
         ancestors.push(shn);
         boolean isReadOnly = shn.isReadOnly(AccessDenyWriteReason.HISTORY);

         // Time nodes decide by themselves whether they are historical; other nodes also inherit it from their ancestors
         boolean nodeIsHistorical = shn.getDimensionType() == Dimension.DimensionType.TIME ? isReadOnly : historical || isReadOnly;

         if(shn.isLeaf())
         {
            List<String> keys = new ArrayList<String>();
            List<Dimension.DimensionType> codes = new ArrayList<Dimension.DimensionType>();
            
            // Walk up from the leaf, collecting the keys of the ancestors that identify the data point
            int prevHierKey = ancestors.peek().getHierarchyKey();
            for(int idx = ancestors.size() - 1; idx >= 0; idx--)
            {
               SheetHeaderNode parent = ancestors.get(idx);
               
               // An ancestor contributes a key when it is a subtotal, or when its hierarchy
               // differs from the node visited just before it. A dimension leaf also contributes
               // unless the node is historical and a scenario. For historical scenario leaves,
               // same-hierarchy dimension-leaf ancestors are therefore skipped.
               if(parent.isSubtotal() || parent.getHierarchyKey() != prevHierKey || parent.isDimLeaf() && (!nodeIsHistorical || shn.getDimensionType() != Dimension.DimensionType.SCENARIO))
               {
                  String key;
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
            // A leaf whose walk yields no keys gets no cell value index, so indexes stay dense.
            // Only contributing leaves use up numbers.
            if(!keys.isEmpty()) // Only leaves that yield keys get a cell value index
            {
               shn.setCellValueIndex(cellValueIndex.intValue());
               cellValueIndex.increment();
               dimLeafKeySets.add(new DimLeafKeySet(keys, codes, nodeIsHistorical));
            }
         }
         else
            collectDimLeafKeys(shn.getChildren(), dimLeafKeySets, nodeIsHistorical, ancestors, cellValueIndex);
         
         // The pop matches the push at the top of the loop, so the shared stack holds exactly the
         // path to the current node on every iteration.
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
      for(DimLeafKeySet dimLeafKeySet : dimLeafKeySets.get(idx))
      {
         int initKeyBuilderPopToCount = dataKeyBuilder.getKeys().size();
         for(int i = 0; i < dimLeafKeySet.keys.size(); i++)
            dataKeyBuilder.push(dimLeafKeySet.keys.get(i), dimLeafKeySet.codes.get(i));
         
         // The deepest level completes one combination with one key set taken from each list. For
         // lists of sizes 2, 3 and 4 this branch runs 2*3*4 = 24 times.
         if(idx + 1 == dimLeafKeySets.size())
         {
            // The full key covers every hierarchy. The no-scenario variant lets cells be found by
            // a key that leaves out the scenario.
            String fullDataPointKey           = dataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
            String fullDataPointKeyNoScenario = dataKeyBuilder.generate(DataKeyBuilder.ALL_BUT_SCENARIO_HIER_CODES);
            
            // Clone because the index array is reused
            Set<int[]> existingFull = new HashSet<int[]>();
            // keyIndexes is changed in place as the loops advance, so each stored entry must be
            // its own copy. Sets of int[] compare by identity, so equal positions are never
            // merged.
            existingFull.add(keyIndexes.clone());
            // The full key maps to a fresh set holding only the current position, replacing any
            // earlier entry. The no-scenario key below instead accumulates positions across every
            // combination that shares it.
            fullDataPointKeysToIndices.put(fullDataPointKey, existingFull);
            
            // When no scenario key is on the builder, the two keys are equal and the position is
            // recorded only once, under the full key.
            if(!fullDataPointKey.equals(fullDataPointKeyNoScenario))
            {
               Set<int[]> existingNoScen = fullDataPointKeysToIndices.get(fullDataPointKeyNoScenario);
               if(existingNoScen == null)
                  existingNoScen = new HashSet<int[]>();
               existingNoScen.add(keyIndexes.clone());
               fullDataPointKeysToIndices.put(fullDataPointKeyNoScenario, existingNoScen);
            }
            
            // Assumes exactly two sub-cellsets: the first index picks the row and the second the
            // column. The last one written for a given key wins the data cell, while
            // fullDataPointKeysToIndices keeps every position.
            data[keyIndexes[0]][keyIndexes[1]] = fullDataPointKey;
            
            // Set 0 collects keys without scenario and time, set 2 keys without time, and set 1
            // time-only keys. These match GLOBAL_TIMELESS_KEYS, PROJECT_TIMELESS_KEYS and
            // TIME_ONLY_KEYS.
            dataPointKeys.get(0).add(dataKeyBuilder.generate(DataKeyBuilder.ALL_BUT_SCENARIO_TIME_HIER_CODES)); // keys without scenario and time
            dataPointKeys.get(2).add(dataKeyBuilder.generate(DataKeyBuilder.ALL_BUT_TIME_HIER_CODES));          // keys without time
            
            String timeDataKey = dataKeyBuilder.generate(Dimension.DimensionType.TIME);
            // Combinations with no time key add nothing to the time-only set.
            if(timeDataKey != null && !timeDataKey.isEmpty())
               dataPointKeys.get(1).add(timeDataKey); // time-only keys

            // The write check runs against the keys currently on the builder, which hold one
            // combination from every level. The check happens before pop, so the outer keys are
            // still present.
            AccessPermissionValue perm = permissionResolver.getPermissionValue(AccessPermission.WRITE, dataKeyBuilder,
                                                                               true, sheetData.getAllHierarchyKeys());
            // A null permission leaves the cell's read-only state unchanged. Any other value
            // except Denied marks it writeable.
            if(perm != null)
               setReadOnly(projSheetData, fullDataPointKey, 
                           perm == AccessPermissionValue.Denied ? AccessDenyWriteReason.DENY_WRITE : AccessDenyWriteReason.WRITEABLE); // anything but Denied is writeable
         }
         else
            buildDataPointKeys(sheetData, dimLeafKeySets, dataKeyBuilder, keyIndexes, idx + 1, fullDataPointKeysToIndices, dataPointKeys, data, permissionResolver, projSheetData);

         // Popping back to the count taken before the pushes undoes only this key set's keys.
         // Outer levels then see the builder exactly as they left it, whatever the recursion
         // depth.
         dataKeyBuilder.pop(initKeyBuilderPopToCount); // restore the builder to its state before this key set
         // The index for this level counts the key sets already visited. Every deeper index goes
         // back to zero, so with two sets of sizes 2 and 3 the positions run
         // [0,0],[0,1],[0,2],[1,0],[1,1],[1,2].
         keyIndexes[idx]++;
         for(int idx2 = idx + 1; idx2 < keyIndexes.length; idx2++)
            keyIndexes[idx2] = 0; // reset the inner indexes
      }
   }
}
