/*
 * Answers report lookups of single cell values, keywords and header ranges against sheet data. A
 * tuple of sheet name and two axis data keys reads the report's default cache. Any further tuple
 * values name scenario, time or other line items that replace the default filters, and each
 * distinct filter set gets its own loaded SheetDataCache, kept in a hash-bucketed map. Line-item,
 * period and scenario lookups are read from the database once, limited to items the user's
 * workgroups may read. Range queries reuse whichever cache the last cell lookup chose, so a cell
 * lookup must come first.
 */
package com.ralnoro.risk.output.data;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.services.IAccessControlService;
import com.ralnoro.stress.rest.services.IHierarchyService;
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

public class StressData extends BaseData
{
    private IHierarchyService hierService;
    private String entityName;

    /**
     * The cache from the report config; it answers three-part tuples and is the template whose
     * filters longer tuples override.
     */
    private SheetDataCache defaultSheetDataCache;
    /**
     * Set by getSheetDataCache whenever it returns a cache, and read by getRange.
     */
    private SheetDataCache lastAccessedSheetDataCache;
    /**
     * Buckets caches by the hash of their filters' li keys; filter sets that collide share a list
     * and are told apart by equals.
     */
    private Map<Integer, List<SheetDataCache>> filteredDataMap = new HashMap<Integer, List<SheetDataCache>>();
    /**
     * Maps the lower-cased li key of each readable line item without a period to its hierarchy
     * key; it is filled once, while empty.
     */
    private Map<String, Integer> likeyToHierKey = new HashMap<String, Integer>();
    /**
     * Maps the lower-cased period id of each readable period line item to its li key.
     */
    private Map<String, String> periodIdToLiKey = new HashMap<String, String>();
    /**
     * Maps the lower-cased scenario name to its li key; filled only when a default filter is of
     * the scenario category.
     */
    private Map<String, String> scenarioNmToLiKey = new HashMap<String, String>();

    @Override
    public void initialize( ReportConfig config )
    {
        super.initialize( config );
        hierService = (IHierarchyService) BeanGetter.getBean( "hierarchyService" );
        
        // The default cache is also registered under its own filter hash, so a longer tuple whose
        // values resolve to the default filters reuses it instead of loading again.
        defaultSheetDataCache = config.getDataCache();
        add( config.getDataCache() );
    }
    
    private void add( SheetDataCache sheetDataCache )
    {
        int hashCode = hashCode( sheetDataCache.getFilters() );
        List<SheetDataCache> sheetDataCaches = filteredDataMap.get( hashCode );
        if ( sheetDataCaches == null )
        {
            sheetDataCaches = new ArrayList<SheetDataCache>();
            filteredDataMap.put( hashCode, sheetDataCaches );
        }
        sheetDataCaches.add( sheetDataCache );
    }
    
    /**
     * Combines li keys in list order with the 31 multiplier, so the same keys in another order
     * usually hash differently; only li keys count, not hierarchy or period.
     */
    private int hashCode( List<SheetFilter> filters )
    {
        final int prime = 31;
        int result = 1;
        
        for( SheetFilter filter : filters )
        {
            result = prime * result + filter.getLiKey().hashCode();
        }
        
        return result;
    }
    
    /**
     * Lists of equal size count as equal when every li key of the first appears somewhere in the
     * second, in any order.
     */
    private boolean equals( List<SheetFilter> filters1, List<SheetFilter> filters2 )
    {
        boolean equals = true;
        if ( filters1.size() == filters2.size() )
        {
            for( SheetFilter filter1 : filters1 )
            {
                boolean foundAndEquals = false;
                for( SheetFilter filter2 : filters2 )
                {
                    if ( filter1.getLiKey().equals( filter2.getLiKey() ) )
                    {
                        foundAndEquals = true;
                        break;
                    }
                }
                if ( !foundAndEquals )
                {
                    equals = false;
                    break;
                }
            }
        }
        return equals;
    }
    
    public SheetDataCache getSheetDataCache( Tuple tuple )
    {
        SheetDataCache sheetDataCache = null;
        
        // Sheet, first axis key and second axis key only: there are no filter overrides, so the
        // default cache answers.
        if ( tuple.getNumTuples() == 3 )
        {
            sheetDataCache = defaultSheetDataCache;
        }
        // Using Tuple3 values (i.e. scenario, etc.) determine if new SheetDataCache is needed
        else
        {
            // The lookup maps are read from the database the first time a filtered tuple arrives,
            // while the li-key map is empty.
            if ( likeyToHierKey.isEmpty() )
            {
                IAccessControlService accessCtrlSvc = (IAccessControlService) BeanGetter.getBean( "accessControlService" );
                Collection<String> userWorkGroups = accessCtrlSvc.getUserWorkgroups();
    
                // Together with the where clause, keeps line items that have no read grant
                // recorded for any workgroup, or a read grant for one of the user's workgroups.
                String securityJoin = 
                    " left join workgroup_membership wm on wm.object_type = '" + ObjectType.HierarchyLineItem.getCode() + "'" +
                                           " and wm.object_sk = hli.hierarchy_line_item_sk" +
                                           " and wm.permission_cd = '" + AccessPermission.READ.getCode() + "'";
    
                String securityWhere =
                    " and (workgroup_nm is null" + 
                          ( !userWorkGroups.isEmpty() ? " or " + Utils.toLists( "workgroup_nm", userWorkGroups, Utils.VM.Quote ) : "" ) +
                          ")";
    
                AtomikosNonXADataSourceBean ssrDataSource = (AtomikosNonXADataSourceBean) BeanGetter.getBean( "stressDataSource" );
                JdbcTemplate jdbcTemplate = new JdbcTemplate( ssrDataSource );
    
                // Both queries are limited to the hierarchies of the default filters; with no
                // filters there is nothing to override, so they are skipped.
                if ( !defaultSheetDataCache.getFilters().isEmpty() )
                {
                    String hierKeys = Utils.toLists( "hierarchy_definition_sk", defaultSheetDataCache.getFilters(), "HierarchyKey", Utils.VM.Parens );
                    String sql = "select hli.li_key, hli.hierarchy_definition_sk from hierarchy_line_item hli" + securityJoin + 
                                 " where " + hierKeys + securityWhere + " and hli.period_id is null";
                    jdbcTemplate.query( sql, new RowCallbackHandler() {
                        @Override
                        public void processRow( ResultSet rs ) throws SQLException
                        {
                            String liKey = rs.getString( "li_key" );
                            int hierKey = rs.getInt( "hierarchy_definition_sk" );
                            likeyToHierKey.put( liKey.toLowerCase(), hierKey );
                        }
                    } );
                    
                    // Period line items are kept apart from the others, so a time value is matched
                    // by period id and not by li key.
                    sql = "select hli.period_id, hli.li_key from hierarchy_line_item hli" + securityJoin + 
                          " where " + hierKeys + securityWhere + " and not hli.period_id is null";
                    jdbcTemplate.query( sql, new RowCallbackHandler() {
                        @Override
                        public void processRow( ResultSet rs ) throws SQLException
                        {
                            String periodId = rs.getString( "period_id" );
                            String liKey = rs.getString( "li_key" );
                            periodIdToLiKey.put( periodId.toLowerCase(), liKey );
                        }
                    } );
                }
    
                // Scenario names are loaded at most once, and only when some default filter is a
                // scenario filter.
                for( SheetFilter filter : defaultSheetDataCache.getFilters() )
                {
                    if ( filter.getHierarchyCategoryCode() == HierarchyCategory.HierarchyCategoryCode.SCENARIO )
                    {
                        String sql = "select scenario_nm, li_key from scenario_definition where project_definition_sk = " + defaultSheetDataCache.getProject().getProjectKey();
                        jdbcTemplate.query( sql, new RowCallbackHandler() {
                            @Override
                            public void processRow( ResultSet rs ) throws SQLException
                            {
                                String scenarioName = rs.getString( "scenario_nm" );
                                String liKey = rs.getString( "li_key" );
                                scenarioNmToLiKey.put( scenarioName.toLowerCase(), liKey );
                            }
                        } );
                        break;
                    }
                }
            }
            
            List<SheetFilter> sheetFilters = new ArrayList<SheetFilter>();
            int foundCount = 0;
            // Each default filter is copied. If some tuple value from index 3 on resolves for its
            // category, the copy gets that value's li key; filters without a match keep their
            // default li key.
            for( SheetFilter filter : defaultSheetDataCache.getFilters() )
            {
                SheetFilter newFilter = new SheetFilter( filter );
                
                String liKey = null;
                // Stops at the first tuple value that resolves for this filter.
                for( int idx = 3; liKey == null && idx < tuple.getNumTuples(); idx++ )
                {
                    if ( newFilter.getHierarchyCategoryCode() == HierarchyCategory.HierarchyCategoryCode.SCENARIO )
                    {
                        // Support for scenario being specified with different casing (i.e. "base" isn't found, but "Base" is found)
                        liKey = scenarioNmToLiKey.get( tuple.getTuple( idx ).toLowerCase() );
                    }
                    else if ( newFilter.getHierarchyCategoryCode() == HierarchyCategory.HierarchyCategoryCode.TIME )
                    {
                        // Support for time being specified with different casing (i.e. "MAR22" isn't found, but "Mar22" is found)
                        liKey = periodIdToLiKey.get( tuple.getTuple( idx ).toLowerCase() );
                        if ( liKey != null )
                        {
                            // The period goes onto the copy, so the default cache's filter list
                            // stays as it is.
                            newFilter.setPeriodId( tuple.getTuple( idx ) );
                        }
                    }
                    else
                    {
                        // For other categories, the value must be the li key of a line item in
                        // this filter's own hierarchy, so it cannot override a filter on another
                        // hierarchy.
                        Integer newHierKey = likeyToHierKey.get( tuple.getTuple( idx ).toLowerCase() );
                        if ( newHierKey != null &&
                          newHierKey.intValue() == newFilter.getHierarchyKey() )
                        {
                            // Keeps the tuple's own casing, while scenario and time matches use
                            // the li key from the lookup.
                            liKey = tuple.getTuple( idx );
                        }
                    }
                }
                if ( liKey != null )
                {
                    newFilter.setLiKey( liKey );
                    foundCount++;
                }
                sheetFilters.add( newFilter );
            }
            
            // Every extra tuple value must have replaced some filter, or the lookup fails. For
            // ("Sheet1","R1","C1","Base","Mar22") with scenario and time filters, both must
            // resolve to reach 2 = 5 - 3; an unknown "Base" gives 1 and the method returns null.
            if ( foundCount != tuple.getNumTuples() - 3 )
            {
                return null;
            }

            // Check for an existing SheetDataCache with the specified sheet filters
            int newHashCode = hashCode( sheetFilters );
            List<SheetDataCache> sheetDataCaches = filteredDataMap.get( newHashCode );
            if ( sheetDataCaches != null )
            {
                for( SheetDataCache sdc : sheetDataCaches )
                {
                    // Caches in one bucket may only share a hash, so their li keys are compared
                    // too.
                    if ( equals( sdc.getFilters(), sheetFilters ) )
                    {
                        sheetDataCache = sdc;
                        break;
                    }
                }
            }
            if ( sheetDataCache == null )
            {
                // Create a new SheetDataCache with the new sheet filters
                sheetDataCache = new SheetDataCache( defaultSheetDataCache, sheetFilters );
                // Loaded right away with missing filters filled in, before the cache becomes
                // reachable through the map.
                sheetDataCache.loadProjectSheetData( true );
                add( sheetDataCache );
            }
        }
        
        // Only a non-null cache reaches here, so a failed filtered lookup leaves the previous
        // cache in place for getRange.
        lastAccessedSheetDataCache = sheetDataCache;
        
        return sheetDataCache;
    }
    
    @Override
    public TupleValue<?> get( Tuple tuple )
    {
        // Sheet names match case-insensitively through the sheet map, while axis data keys are
        // looked up upper-cased.
        String sheetName = tuple.getTuple( 0 ).toLowerCase();
        String axis1DataKey = tuple.getTuple( 1 );
        String axis2DataKey = tuple.getTuple( 2 );
        boolean cellFound = false;
        TupleValue<?> tupleValue = null;

        SheetDataCache sheetDataCache = getSheetDataCache( tuple );
        if ( sheetDataCache != null )
        {
            Sheet sheet = sheetDataCache.getSheetMap().get( sheetName.toLowerCase() );
            if ( sheet != null )
            {
                SheetData sheetData = sheetDataCache.getSheetData( sheet );
                if ( sheetData != null )
                {
                    Map<String, SheetHeaderNode> axisDataKeyMap = sheetData.getAxisDataKeyMap();
                    String[][] dataKeys = sheetData.getData();
    
                    SheetHeaderNode axis1Node = axisDataKeyMap.get( axis1DataKey.toUpperCase() );
                    SheetHeaderNode axis2Node = axisDataKeyMap.get( axis2DataKey.toUpperCase() );
                    
                    if ( axis1Node != null && axis2Node != null )
                    {
                        SheetHeaderNode rowNode, colNode;
                        // The axis key that belongs to the Y axis picks the row, so the two axis
                        // keys may come in either order.
                        if ( axis1Node.getAxis() == SheetTemplateAxis.Axis.Y )
                        {
                            rowNode = axis1Node;
                            colNode = axis2Node;
                        }
                        else
                        {
                            rowNode = axis2Node;
                            colNode = axis1Node;
                        }
                        // An index of -1 or one past the grid leaves cellFound false, so the
                        // invalid-reference text is returned.
                        if ( rowNode.getCellValueIndex() != -1 && rowNode.getCellValueIndex() < dataKeys.length )
                        {
                            String[] dataKeysForRow = dataKeys[ rowNode.getCellValueIndex() ];
                            if ( colNode.getCellValueIndex() != -1 && colNode.getCellValueIndex() < dataKeysForRow.length )
                            {
                                cellFound = true;
                                String dataKey = dataKeysForRow[ colNode.getCellValueIndex() ];
                                CellValue cellValue = sheetData.getProjectSheetData().getCellValue( dataKey );
                                if ( cellValue != null && cellValue.getValue() != null )
                                {
                                    // The cell's data key joins li keys with '@'; each part is
                                    // recorded on the config as used.
                                    for( String key : dataKey.split( "\\@" ) )
                                    {
                                        config.addUsedLiKey( key );
                                    }
                                    // Values starting with '=' are formulas kept as text; any
                                    // other value must parse as a double, or Double.parseDouble
                                    // throws NumberFormatException.
                                    if ( cellValue.getValue().getValue().startsWith( "=" ) )
                                    {
                                        tupleValue = new FormulaTupleValue( 
                                                                cellValue.getValue().getValue(), 
                                                                tuple );
                                    }
                                    else
                                    {
                                        tupleValue = new TupleValue<Double>( 
                                                                Double.valueOf( Double.parseDouble( cellValue.getValue().getValue() ) ), 
                                                                tuple );
                                    }
                                }
                                else
                                {
                                    // A cell that exists but holds no value counts as found and
                                    // yields NaN instead of the invalid-reference text.
                                    tupleValue = new TupleValue<Double>( Double.NaN, tuple );
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached when the cache, sheet, sheet data, either axis key or an index is missing; the
        // result carries a localized message built from the tuple's text and has no identifiers of
        // its own.
        if ( !cellFound )
        {
            String tupleIds = "";
            for( int i = 0; i < tuple.getNumTuples(); i++ )
            {
                if ( !tupleIds.isEmpty() )
                {
                    tupleIds += ",";
                }
                tupleIds += tuple.getTuple( i );
            }
            tupleValue = new TupleValue<String>( I18NResolver.getText( "services.report.invalid.reference.fmt.txt", RiskSessionHolder.getSession().getLocale(), tuple.toString() ) );
        }
        
        return tupleValue;
    }
    
    @Override
    public String get( String keyword )
    {
        // Keywords known to the base class win; only unknown ones fall through to %EntityName,
        // which is matched case-insensitively.
        String value = super.get( keyword );
        
        if ( value != null )
        {
            return value;
        }
        
        if ( keyword.equalsIgnoreCase( "%EntityName" ) )
        {
            value = getEntityName();
        }

        return value;
    }
    
    private String getEntityName()
    {
        // Looked up once from the first entity filter of the default cache; without such a filter
        // it stays null, and the filters are searched again on each call.
        if ( entityName == null )
        {
            for( SheetFilter filter : config.getDataCache().getFilters() )
            {
                if ( filter.getHierarchyCategoryCode() == HierarchyCategory.HierarchyCategoryCode.ENTITY)
                {
                    // Takes the member name of the first line item returned for that hierarchy and
                    // li key.
                    entityName = hierService.listHierarchyLineItems( filter.getHierarchyKey(), filter.getLiKey() ).get( 0 ).getMemberName();
                    break;
                }
            }
        }
        return entityName;
    }
    
    @Override
    public String[] listUniqueTuple3s(String scenarioId)
    {
        return new String[0];
    }
    
    @Override
    public List<String> getRowRange( String sheetName, String fromRowId, String toRowId )
    {
        return getRange( sheetName, fromRowId, toRowId, SheetTemplateAxis.Axis.Y );
    }

    @Override
    public List<String> getColumnRange( String sheetName, String fromColId, String toColId )
    {
        return getRange( sheetName, fromColId, toColId, SheetTemplateAxis.Axis.X );
    }
    
    /**
     * Walks the row or column header tree of the sheet in the cache used by the last cell lookup,
     * so get or getSheetDataCache must have returned a cache first.
     */
    private List<String> getRange( String sheetName, String fromId, String toId, SheetTemplateAxis.Axis axis )
    {
        List<String> range = new ArrayList<String>();
        Sheet sheet = lastAccessedSheetDataCache.getSheetMap().get( sheetName.trim().toLowerCase() );
        if ( sheet != null )
        {
            boolean foundStart = false;
            // A stack of child iterators gives a depth-first walk in which each parent comes
            // before its children.
            Stack<Iterator<SheetHeaderNode>> stack = new Stack<Iterator<SheetHeaderNode>>();

            SheetData sheetData = lastAccessedSheetDataCache.getSheetData( sheet );
            List<SheetHeaderNode> nodes = axis == SheetTemplateAxis.Axis.X ? sheetData.getColumnHierarchy() : sheetData.getRowHierarchy();
            
            stack.push( nodes.iterator() );
            while ( stack.size() > 0 )
            {
                SheetHeaderNode node = stack.peek().next();
                String nodeKey;
                // Nodes without an li key add nothing to the range, but their children are still
                // walked.
                if ( node.getLiKey() != null )
                {
                    nodeKey = node.getAxisDataKey();
                    if ( !foundStart )
                    {
                        // The start is matched case-insensitively and, once found, stays found; a
                        // subtotal node can start the range without being added to it.
                        foundStart = nodeKey.equalsIgnoreCase( fromId );
                    }
                    // Collects non-subtotal keys from the start through toId inclusive; if toId
                    // never appears, the range runs to the last node. E.g. rows R1, R2 (subtotal),
                    // R3 taken from R1 to R3 give [R1, R3].
                    if ( foundStart && !node.isSubtotal() )
                    {
                    	range.add( nodeKey );
                    	if ( nodeKey.equalsIgnoreCase( toId ) )
                    	{
                    		break;
                    	}
                    }
                }

                if ( !node.getChildren().isEmpty() )
                {
                    stack.push( node.getChildren().iterator() );
                }
                else
                {
                    // After a leaf, exhausted iterators are popped, so the next pass resumes with
                    // the nearest ancestor that still has siblings left.
                    while ( stack.size() > 0 && !stack.peek().hasNext() )
                    {
                    	stack.pop();
                    }
                }
            }
        }
        return range;
    }
}
