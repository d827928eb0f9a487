package com.ralnoro.stress.rest.services;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.FilterHierarchyDetail;
import com.ralnoro.stress.config.bean.FilterHierarchyLineItem;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.jdbc.mapper.DimensionMemberMapper;
import com.ralnoro.stress.jdbc.mapper.FilterHierarchyLineItemMapper;
import com.ralnoro.stress.jdbc.mapper.IVariableShockInfo;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SheetService extends BaseService implements ISheetService, ISheetDataService {
    
    private JdbcTemplate  jdbcTemplate;

    public static class SheetInfo {
        public int               key;
        public String            name;
        public int               taxPackOwner;
        public boolean           aggregateMissingValues;
        public int               sheetTemplateKey;
        public SheetData         sheetData;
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
        if (catCodeToHierKeys.get(catCode) != null) {
            return " and ((not " + Utils.toLists("sta.hierarchy_definition_sk", catCodeToHierKeys.get(catCode)) + ")" + 
                    " or " + Utils.toLists(liKeyTable + ".li_key", catCodeToLiKeys.get(catCode), Utils.VM.Quote) + ")";
        }
        else {
            return "";
        }
    }

    private static class  SheetMissingFiltersMapper extends SheetFilterBaseMapper implements RowMapper<SheetFilter> {
        private Map<Integer, SheetFilter>        filters = new HashMap<Integer, SheetFilter>();
        
        private SheetMissingFiltersMapper() {
            super();
        }  
        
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

        public Collection <SheetFilter> getFilters() {
            return filters.values();
        }
    }
    
    private static class  SheetFilterValuesMapper extends SheetFilterBaseMapper implements RowMapper<HierarchyLineItem> {
        private Map<Integer, List<FilterHierarchyLineItem>>        lineItems = new HashMap<Integer, List<FilterHierarchyLineItem>>();
        private FilterHierarchyLineItemMapper mapper = new FilterHierarchyLineItemMapper();
        private int             liOrderNo = 1;
        private Map<String, List<IVariableShockInfo>> varShockItems;
        
        private SheetFilterValuesMapper() {
            
        }  
        
        public String getSql(Project project, String sheetKeys, JdbcTemplate jdbcTemplate) {
            return super.getSql(project, sheetKeys, null, false, jdbcTemplate);          
        }

        @Override
        public HierarchyLineItem mapRow(ResultSet rs, int rowNum) throws SQLException {
            if (rowNum == 0) {
                rs.setFetchSize(50);
            }
            else if(rowNum == 50) {
                rs.setFetchSize(500);
            }
            else if(rowNum == 1000) {
                rs.setFetchSize(1000);
            }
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

            if (liKey != null) {
                memberList.add(liKey);
            }

            return liKey;
        }
    }
    

    @Override
    public List<SheetFilter> completeFilters(Project project, boolean fillInMissingFilters, List<SheetFilter> filters, Collection<SheetInfo> sheetInfos) {
        List<SheetFilter> allFilters = new ArrayList<SheetFilter>();

        String sql = "select sd.sheet_definition_sk, hierarchy_definition_sk from sheet_template_axis sta join sheet_definition sd on " +
                "sd.sheet_template_sk = sta.sheet_template_sk and sta.axis_cd = '" + SheetTemplateAxis.Axis.Slicer.getCode() + "'";
        if (sheetInfos != null && sheetInfos.size() > 0) {
            sql += " and " + Utils.toLists("sd.sheet_definition_sk", sheetInfos, "Key");
        }
        else {
            sql += " and sd.project_definition_sk = " + project.getId();
        }
        sql += " order by order_no";
        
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
                    sheetInfo.filterHierarchies.add(hierKey);
                }
            }
        });

        for (SheetFilter filter : filters) {
            if (validKeys.contains(filter.getHierarchyKey())) {
                if (filter.getLiKey() != null && !filter.getLiKey().trim().isEmpty()) // if no selection don't add to filter
                    allFilters.add(filter);
            }
        }
        if (fillInMissingFilters && validKeys.size() != allFilters.size()) {
            SheetMissingFiltersMapper sheetFilterMapper = new SheetMissingFiltersMapper();
            jdbcTemplate.query(sheetFilterMapper.getSql(project, filters, jdbcTemplate, sheetInfos), sheetFilterMapper, 
                    new Object[] {project.getResolvedLastLockDate()});
                allFilters.addAll(sheetFilterMapper.getFilters());
                filters.addAll(sheetFilterMapper.getFilters());
        }
        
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
            sql = "select h.hierarchy_definition_sk, dd.dimension_cd, dd.dimension_definition_sk from hierarchy_definition h, dimension_definition dd where " +
                Utils.toLists("h.hierarchy_definition_sk", hierKeyFilterMap.keySet(), Utils.VM.Parens) + " and h.dimension_definition_sk = dd.dimension_definition_sk";
            jdbcTemplate.query(sql, new ResultSetExtractor<Map<String, String>>() {
                
                @Override
                public Map<String, String> extractData(ResultSet rs) throws SQLException {
                    while (rs.next()) {
                        int hierKey = rs.getInt("hierarchy_definition_sk");
                        Dimension.DimensionType code = Dimension.DimensionType.valueOfCode(rs.getInt("dimension_cd"));
                        int dimensionKey = rs.getInt("dimension_definition_sk");
                        SheetFilter filter = hierKeyFilterMap.get(hierKey);
                        filter.setDimensionType(code);
                        filter.setDimensionKey(dimensionKey);
                    }
                    return null;
                }
            });
        }

        if (!liKeyFilterMap.isEmpty()) {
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
                String periodId = HierarchyService.hierarchyService.getTimePeriodId(filter.getLiKey());
                filter.setPeriodId(periodId);
            }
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

    private List<FilterHierarchyDetail> getSheetFilterValues(Project project, String sheetKeys) {
        SheetFilterValuesMapper mapper = new SheetFilterValuesMapper();
        jdbcTemplate.query(mapper.getSql(project, sheetKeys, jdbcTemplate), mapper, new Object[] {project.getResolvedLastLockDate()});
        List<FilterHierarchyDetail> hierDetails = new ArrayList<FilterHierarchyDetail>();
        if (!mapper.getLineItems().isEmpty()) {
            String sql = new StringBuilder().append("select distinct sta.hierarchy_definition_sk, stam.li_key from sheet_definition sd join sheet_template_axis sta ").
                    append("on sd.sheet_template_sk = sta.sheet_template_sk and sta.axis_cd = '").append(SheetTemplateAxis.Axis.Slicer.getCode()).append("'").
                    append(" left join sheet_template_axis_member stam on stam.sheet_template_axis_sk = sta.sheet_template_axis_sk").
                    append(" where sd.sheet_definition_sk in (").append(sheetKeys).append(")").
                    append(" order by sta.hierarchy_definition_sk").toString();
            
            FilterMemberMapper memberMapper = new FilterMemberMapper();
            jdbcTemplate.query(sql, memberMapper);
            updateVariableShockInfo(project.getId(), mapper.getVariableShockItems());
            for(Hierarchy hier : HierarchyService.hierarchyService.listHierarchies(mapper.getLineItems().keySet())) {
                FilterHierarchyDetail info = new FilterHierarchyDetail();
                info.setHierarchy(hier);
                List<FilterHierarchyLineItem> hierLineItems = mapper.getLineItems().get(hier.getHierarchyKey());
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
 }
