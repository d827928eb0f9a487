package com.ralnoro.stress.rest.services;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetRowColumn;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.jdbc.mapper.DimensionMemberMapper;
import com.ralnoro.stress.jdbc.mapper.SheetHeaderNodeMapper;
import com.ralnoro.stress.jdbc.mapper.SheetTemplateAxisMapper;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.AccessDenyWriteReason;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.AccessPermissionValue;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class SheetService extends BaseService implements ISheetService, ISheetDataService {

  private static final Log log = LogFactory.getLog( SheetService.class );
  private JdbcTemplate jdbcTemplate;

  /**
   * One group of leaf keys with their dimension types. The historical flag only changes the H:/F:
   * prefix in toString here.
   */
  private static class DimLeafKeySet {

    public List<String> keys;
    public List<Dimension.DimensionType> codes;
    public boolean historical;

    public DimLeafKeySet( List<String> keys, List<Dimension.DimensionType> codes, boolean historical ) {
      this.keys = keys;
      this.codes = codes;
      this.historical = historical;
    }

    @Override
    public String toString() {
      return (historical ? "H: " : "F: ") + keys;
    }

  }

  /**
   * Per-sheet definition passed into getSheetDataCommon. filterHierarchies and sheetData are
   * assigned after construction.
   */
  public static class SheetInfo {
    public int key;
    public String name;
    public int taxPackOwner;
    public boolean aggregateMissingValues;
    public int sheetTemplateKey;
    public SheetData sheetData;
    public List<Integer> filterHierarchies;
    private String cpsScopeCode;

    public SheetInfo( int key, String name, int taxPackOwner, boolean aggregateMissingValues, int sheetTemplateKey, String cpsScopeCode) {
      this.key = key;
      this.name = name;
      this.taxPackOwner = taxPackOwner;
      this.aggregateMissingValues = aggregateMissingValues;
      this.sheetTemplateKey = sheetTemplateKey;
      this.cpsScopeCode = cpsScopeCode;
    }

    public int getKey() {
      return key;
    }
    public String getCPSScopeCode() {
		  return cpsScopeCode;
	  }

    public String toString() {
      return "SheetInfo: (" + key + ") " + name;
    }
  }

  private void isValidResolvedHierarchy( SheetData sheetData, SheetTemplateAxis.Axis axis, SheetHeaderNodeMapper shnMapper ) { 
    List<SheetHeaderNode> axisNodes = shnMapper.getNodes(axis); 
    String msg = null;
    // An empty axis gets one of two messages. If no time member overlaps the sheet's date range,
    // it gets the no-time text. Otherwise it gets the generic axis message, which is resolved
    // later with the axis name.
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
      // The single bind parameter is the project's resolved last lock date, which the
      // dimension_member_resolved prefix consumes.
      int timeCount = jdbcTemplate.queryForObject(sql, Integer.class, sheetData.getProjectSheetData().getProject().getResolvedLastLockDate());
      msg = (timeCount == 0) ? I18NResolver.getText("services.sheet.no.visibility.no.time.nodes.txt") : "services.sheet.no.visibility.axis.fmt.txt"; 
    } 
    else if (shnMapper.hasMissingLevels(axis) || !areChildrenCorrectNextLevel(axisNodes)) {
      msg = "services.sheet.no.visibility.axis.unbalanced.start.nodes.fmt.txt";
    }
    if (msg != null) { 
      // Missing scenarios take precedence over whatever axis message was chosen, since they
      // explain the empty axis.
      if (areScenariosMissing(sheetData.getProjectKey(), sheetData.getSheetKey(), axis)) {
        sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.no.visibility.no.scenarios.nodes.txt"));
      } else {
        sheetData.addNoVisibilityReason(I18NResolver.getText(msg,  axis.toString()));
      } 
    } 
  } 

  /**
   * Counts matches for a scenario-dimension hierarchy on the given axis that has no scenario
   * defined for the project. The left join yields a null scenario name only when the project has
   * no scenarios at all. Returns false when the axis is not a scenario hierarchy.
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
   * All sibling nodes must share the level and hierarchy of the first sibling, and each child list
   * is checked the same way recursively. The list must not be empty, because get(0) is read before
   * the loop.
   */
  private boolean areChildrenCorrectNextLevel( List<SheetHeaderNode> axisNodes) { 
      int startingLevel = axisNodes.get(0).getLevelNum();
      int commonHierarchy = axisNodes.get(0).getHierarchyKey();
      for (SheetHeaderNode node: axisNodes) { 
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
   * Builds the SheetData for one sheet. The order is: load header nodes and axes, validate,
   * resolve permissions, build the data-key grid, then record read-only reasons per cell. The
   * caller's permissions stack is left as it was found.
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
    jdbcTemplate.query( shnMapper.getSQL( sheetInfo.key, sheetInfo.name ), shnMapper, project.getResolvedLastLockDate() );
    SheetTemplateAxisMapper mapper = new SheetTemplateAxisMapper();
    for( SheetTemplateAxis axis : jdbcTemplate.query( mapper.getSql( sheetInfo.sheetTemplateKey ), mapper ) ) {
      sheetData.addAxis( axis );
    }

    processDimensionCrossings( sheetData, shnMapper );
 
    // Validation must run after the header nodes are loaded by the query above, because it reads
    // them from shnMapper.
    isValidResolvedHierarchy(sheetData, SheetTemplateAxis.Axis.X, shnMapper);
    isValidResolvedHierarchy(sheetData, SheetTemplateAxis.Axis.Y, shnMapper);
    
    List<SheetFilter> filters = projSheetData.getFilters( sheetInfo.key );

    for( SheetTemplateAxis filterAxis : sheetData.getAxes( SheetTemplateAxis.Axis.Slicer ) ) {
      int hierKey = filterAxis.getHierarchyKey();
      boolean found = false;
      for( SheetFilter filter : filters ) {
        if( filter.getHierarchyKey() == hierKey ) {
          found = true;
          break;
        }
      }
      if( ! found ) {
        sheetData.addMissingRequiredFilterHierKey( hierKey );
      }
    }

    // A non-null list means at least one slicer hierarchy has no matching filter. Missing
    // scenarios are reported instead of the generic filter message, because they explain the empty
    // slicer.
    if( sheetData.getMissingRequiredFilterHierKeys() != null) {
       if (areScenariosMissing(sheetData.getProjectKey(), sheetData.getSheetKey(), SheetTemplateAxis.Axis.Slicer)) {
         sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.no.visibility.no.scenarios.nodes.txt"));
       } else {
         sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.no.visibility.filters.nodes.txt"));
       }
    }
    int xCount = shnMapper.getAxisCount(SheetTemplateAxis.Axis.X); 
    int yCount = shnMapper.getAxisCount(SheetTemplateAxis.Axis.Y);

    int maxAllowedCount =  AppSettings.getMaxNodesInHierarchyAllowed(); 
    // Checks the size of the crossing against the limit. For example, 200 columns by 600 rows
    // gives 120000 cells, which is rejected when the limit is 100000. The product is plain int
    // arithmetic.
    if ((xCount * yCount)  > maxAllowedCount)  {
        sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.crossing.too.large.fmt.txt", xCount, yCount, maxAllowedCount)); 
    }
    calculateHiddenDataKeyBuilder(sheetData, shnMapper, sheetInfo);

    // Short-circuit if already no visibility (invalid row/column hierarchy) 
    if( sheetData.getNoVisibilityReasons() == null ) {
        
 
      updateVariableShockInfo(project.getId(), shnMapper.getVariableShockItems());
      
      sheetData.setColumnHierarchy( shnMapper.getNodes( SheetTemplateAxis.Axis.X ) );
      sheetData.setRowHierarchy( shnMapper.getNodes( SheetTemplateAxis.Axis.Y ) );
      sheetData.setMaxColumnOrder( shnMapper.getMaxOrder( SheetTemplateAxis.Axis.X ) );
      sheetData.setMaxRowOrder( shnMapper.getMaxOrder( SheetTemplateAxis.Axis.Y ) );

      addSubtotals( sheetData.getRowHierarchy() );
      addSubtotals( sheetData.getColumnHierarchy() );

      AccessControlService.PermissionResolver permissionResolver = projSheetData.getPermissionResolver();
      AccessPermissionValue filterPerm = null;
      AccessDenyWriteReason filterHistoryReason = null;
      for( SheetFilter sheetFilter : filters ) {
        // Only sheets with taxPackOwner 0 mark a time filter as history; a filter period that ends
        // before the project as-of date makes every cell on the sheet read-only for HISTORY.
        if( sheetFilter.getDimensionType() == Dimension.DimensionType.TIME && sheetInfo.taxPackOwner == 0 ) {
          TimePeriod timePeriod = ConfigService.configService.getTimePeriodById( sheetFilter.getPeriodId() );
          if( timePeriod.getEndDate().before( project.getAsOfDate() ) ) {
            filterHistoryReason = AccessDenyWriteReason.HISTORY;
          }
        }

        AccessPermissionValue p = permissionResolver.getResolvedPermission( AccessPermission.WRITE, ( sheetFilter.getDimensionType() == Dimension.DimensionType.TIME ) ? sheetFilter.getPeriodId() : sheetFilter.getLiKey(), sheetData.getAllHierarchyKeys() );
        // a grant on any filter overrides a different permission found earlier.
        if( p != null && ( filterPerm == null || ( filterPerm != p && p == AccessPermissionValue.Granted ) ) ) {
          filterPerm = p;
        }
      }

      // The filter permission sits on top of the stack only while the row and column hierarchies
      // are resolved, and it is popped right after, so the caller's stack comes back unchanged.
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

      MutableInt rowCellValueIndex = new MutableInt( 0 );
      collectDimLeafKeys( sheetData.getRowHierarchy(), rowDimLeafKeySets, false, null, rowCellValueIndex );
      allDimLeafKeySets.add( rowDimLeafKeySets );

      MutableInt colCellValueIndex = new MutableInt( 0 );
      collectDimLeafKeys( sheetData.getColumnHierarchy(), colDimLeafKeySets, false, null, colCellValueIndex );
      allDimLeafKeySets.add( colDimLeafKeySets );
      sheetData.setFilterHierarchies( sheetInfo.filterHierarchies );

      if( filters != null && filters.size() > 0 ) {
        String sql = "select dimension_cd from dimension_definition dd join hierarchy_definition hd on hd.hierarchy_definition_sk = ? and hd.dimension_definition_sk = dd.dimension_definition_sk";

        for( SheetFilter filter : filters ) {
          // Each filter becomes its own one-element key-set group after the row and column groups.
          // The sparse index array passed to buildDataPointKeys therefore has 2 + filters.size()
          // slots.
          Dimension.DimensionType code = Dimension.DimensionType.valueOfCode( jdbcTemplate.queryForObject( sql, Integer.class, filter.getHierarchyKey() ) );
          List<DimLeafKeySet> filLiKeysSets = new ArrayList<>();
          filLiKeysSets.add( new DimLeafKeySet( Utils.getList( filter.getDataLiKey() ), Utils.getList( code ), false ) );
          allDimLeafKeySets.add( filLiKeysSets );
        }
      }

      // set up the data point keys and their cell indices
      Map<String, Set<int[]>> keysToIndices = new HashMap<>();
      List<Set<String>> dataPointKeys = new ArrayList<>();
      // Three sets are added to dataPointKeys, one per pass (i = 3, 2, 1).
      for( int i = 3; i > 0; i-- ) {
        dataPointKeys.add( new HashSet<>() );
      }
      // The grid is sized by the leaf counts that collectDimLeafKeys put in the two counters, rows
      // first and columns second. This matches the data[i][j] order used later.
      String[][] data = new String[rowCellValueIndex.intValue()][colCellValueIndex.intValue()];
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
          projSheetData.putDataKeyToSheetRowColumn( dk, new SheetRowColumn( sheetInfo.name, sheetInfo.key, rowId, columnId ), sheetData.getFilterHierarchies() );
          Map<String, SheetHeaderNode> axisDataKeyMap = sheetData.getAxisDataKeyMap();
          SheetHeaderNode rowNode = axisDataKeyMap.get( rowId );
          SheetHeaderNode colNode = axisDataKeyMap.get( columnId );
          AccessDenyWriteReason reason = null;
          // Combines the row and column nodes into one reason per cell. With no read-only reasons
          // on either node, the cell follows the sheet permission: Denied gives DENY_WRITE,
          // anything else gives WRITEABLE. HISTORY on either node always wins. Otherwise WRITEABLE
          // on either node beats DENY_WRITE.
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

    projSheetData.putSheetData( sheetData );

    return sheetData;
  }

  private void setReadOnly( ProjectSheetData projSheetData, String dataKey, AccessDenyWriteReason reason ) {
    CellValue cv = projSheetData.getCellValue( dataKey );
    // Cells with no loaded value still get a placeholder CellValue, so the read-only reason has
    // somewhere to be stored.
    if (cv == null) {
    	cv = new CellValue(dataKey, null, null);
    	projSheetData.putCellValue(cv);
    }
    
    // HISTORY always overwrites an existing reason. Any other reason is only set when the cell has
    // none yet, so the first non-history reason stored for a data key is kept across sheets.
    if (reason == AccessDenyWriteReason.HISTORY) { 
    	cv.setReadOnlyReason(reason);
    } else if (cv.getReadOnlyReason() == null) {
    	cv.setReadOnlyReason(reason);
    }
  }

  /**
   * Walks from the node up through its ancestors. When adding, the nearest node per dimension key
   * is kept and ancestors with the same key are skipped. When removing, every dimension key on the
   * path is dropped.
   */
  private void collect( boolean add, SheetHeaderNode node, Set<Integer> dimKeys, Map<Integer, SheetHeaderNode> dimLeafNodes ) {
    for( SheetHeaderNode n = node; n != null; n = n.getParent() ) {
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

}
