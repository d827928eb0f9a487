/*
 * Turns the cell the import iterator is on into a map from metadata column names to values, and
 * maps sheet names back through the workbook's custom properties. The sheet's filters are read
 * first, then the row header chain, then the column header chain, and only the first node seen for
 * each hierarchy key counts. Time adds period_type and measure_date, and scenario adds
 * scenario_name. Entity and other hierarchies are gathered by hierarchy key and renamed to
 * hierarchy names at the end. Scenarios, entities, the time filter and hierarchy names are kept in
 * fields and reused by later calls.
 */
package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.services.IHierarchyService;
import com.ralnoro.stress.rest.services.IScenarioService;
import com.ralnoro.stress.util.ExcelLoader;
import com.ralnoro.stress.util.TimePeriodFinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sheet iterator used on import: resolves sheet names through the workbook's custom properties and
 * collects the metadata (filters and axis line items) of the current cell.
 */
public class ImportSheetIterator extends SheetIterator {

    ExcelLoader excelLoader;

    public ImportSheetIterator(SheetNameListener sheetNameListener, SheetDataCache cache, ExcelLoader excelLoader) {
        super(sheetNameListener, cache);
        this.excelLoader = excelLoader;
    }

    /**
     * The inverse lookup reads the custom property "Sheet:" plus the name and throws a
     * StressException when it is absent. The forward direction is left to the base class.
     */
    @Override
    protected String convertSheetName(String name, boolean inverse) {
        String foundName = null;
        if (inverse) {
            foundName = excelLoader.getCustomPropertyString("Sheet:" + name);
            if (foundName == null) {
                throw new StressException("services.excel.unknown.sheet.name.fmt.txt", new Object[] { name });
            }
        } else {
            foundName = super.convertSheetName(name, false);
        }
        return foundName;
    }

    /**
     * Hierarchy names are cached across calls, so only keys not yet seen are fetched from the
     * hierarchy service.
     */
    private Map<Integer, String> hierKeyToHierName = null;
    private TimePeriodFinder timePeriodFinder = null;
    private List<HierarchyLineItem> entities = null;
    private List<Scenario> scenarios = null;
    /**
     * The first call that meets a time filter fixes this key. A later sheet filtering time by a
     * different key throws a RuntimeException.
     */
    private String timeFilterLiKey = null; // If Time axis is filtered, use this to check if TimePeriod is the same
                                           // across sheets.
    private HierarchyLineItem timeFilterLineItem = null;

    /**
     * A LinkedHashMap keeps insertion order, so the fixed keys written while walking filters and
     * axes come before the hierarchy-name columns appended at the end.
     */
    public Map<String, Object> getExportedValueMetadata_colNamesToColValues(IHierarchyService hierService,
            IScenarioService scenService, int projectKey) {
        // Scenarios are loaded on the first call and reused by every later call.
        if (scenarios == null) {
            scenarios = scenService.getScenarios(projectKey);
        }
        if (timePeriodFinder == null) {
            timePeriodFinder = new TimePeriodFinder();
        }
        Map<Integer, String> hierKeyToColValue = new HashMap<Integer, String>();
        String timePeriodId = null;
        Map<String, Object> outColNameToColValue = new LinkedHashMap<String, Object>();
        Set<Integer> seenHiers = new HashSet<Integer>();
        for (SheetFilter filter : this._currentSheetData.getProjectSheetData().getFilters(
                this._currentSheetData.getSheetKey())) {
            SheetHeaderNode node = new SheetHeaderNode();
            String liKey = filter.getLiKey();
            node.setLiKey(liKey);
            node.setHierarchyKey(filter.getHierarchyKey());
            HierarchyCategoryCode cat = filter.getHierarchyCategoryCode();
            node.setHierarchyCategory(cat);
            // The time line item is looked up only once. Its period id is copied onto the
            // synthetic node so extractFromOneLevel can resolve the period.
            if (cat == HierarchyCategoryCode.TIME) {
                if (timeFilterLiKey == null) {
                    timeFilterLiKey = liKey;
                    List<HierarchyLineItem> lis = hierService.listHierarchyLineItems(filter.getHierarchyKey());
                    for (HierarchyLineItem li : lis) {
                        if (li.getLiKey().equals(liKey)) {
                            this.timeFilterLineItem = li;
                            break;
                        }
                    }
                } else if (!timeFilterLiKey.equals(liKey)) {
                    throw new RuntimeException("Filtering Time by 2 different LI Keys!: " + timeFilterLiKey + " and "
                            + liKey);
                }
                node.setPeriodId(timeFilterLineItem.getTimePeriodId());
            } else if (cat == HierarchyCategoryCode.ENTITY) {
                // An entity filter reloads the entity list from that filter's hierarchy.
                entities = hierService.listHierarchyLineItems(filter.getHierarchyKey());
            }
            this.extractFromOneLevel(outColNameToColValue, hierKeyToColValue, timePeriodId, seenHiers, node);
        }
        // Each axis is walked from the current leaf up through its parents. A hierarchy already
        // taken from a filter or a deeper node is not overwritten.
        SheetHeaderNode startingNode = getCurrentRow();
        timePeriodId = this.extractFromAxis(outColNameToColValue, hierKeyToColValue, timePeriodId, seenHiers,
                startingNode, hierService);
        startingNode = getCurrentColumn();
        timePeriodId = this.extractFromAxis(outColNameToColValue, hierKeyToColValue, timePeriodId, seenHiers,
                startingNode, hierService);
        if (hierKeyToHierName == null) {
            hierKeyToHierName = new HashMap<Integer, String>();
        }
        // Stays null when every hierarchy name is already cached, so no lookup call is made.
        Set<Integer> hierKeysToLookup = null;
        for (Integer hierKey : hierKeyToColValue.keySet()) {
            if (!hierKeyToHierName.keySet().contains(hierKey)) {
                if (hierKeysToLookup == null) {
                    hierKeysToLookup = new HashSet<Integer>();
                }
                hierKeysToLookup.add(hierKey);
            }
        }
        if (hierKeysToLookup != null) {
            for (Hierarchy hier : hierService.listHierarchies(hierKeysToLookup)) {
                hierKeyToHierName.put(hier.getHierarchyKey(), hier.getName());
            }
        }
        // Each value is stored under its hierarchy's name. For example, hierarchy 7 named
        // "Product" with line item "P1" gives "Product" → "P1".
        for (Integer hierKey : hierKeyToColValue.keySet()) {
            outColNameToColValue.put(hierKeyToHierName.get(hierKey), hierKeyToColValue.get(hierKey));
        }
        return outColNameToColValue;
    }

    private String extractFromAxis(Map<String, Object> outColNameToColValue, Map<Integer, String> hierKeyToColValue,
            String timePeriodId, Set<Integer> seenHiers, SheetHeaderNode startingNode,
            IHierarchyService hierService) {
        for (SheetHeaderNode node = startingNode; node != null; node = node.getParent()) {
            // Entities are loaded lazily from the first entity node only when no earlier filter or
            // call has already loaded them.
            if (entities == null && node.getHierarchyCategory() == HierarchyCategoryCode.ENTITY) {
                entities = hierService.listHierarchyLineItems(node.getHierarchyKey());
            }
            timePeriodId = this.extractFromOneLevel(outColNameToColValue, hierKeyToColValue, timePeriodId, seenHiers,
                    node);
        }
        return timePeriodId;
    }

    private String extractFromOneLevel(Map<String, Object> outColNameToColValue,
            Map<Integer, String> hierKeyToColValue, String timePeriodId, Set<Integer> seenHiers, SheetHeaderNode node) {
        int hierKey = node.getHierarchyKey();
        // Falls back to the subtotal line item key when the node's own key is null or empty.
        String liKey = node.getLiKey() == null || node.getLiKey().isEmpty() ? node.getSubtotalLiKey() : node
                .getLiKey();
        // The hierarchy is marked seen even when no value is recorded below, so deeper or later
        // nodes of the same hierarchy are ignored.
        if (!seenHiers.contains(hierKey)) {
            seenHiers.add(hierKey);
            HierarchyCategoryCode cat = node.getHierarchyCategory();
            // Only the first time node resolves a period. The period's type and end date become
            // the period_type and measure_date columns.
            if (cat == HierarchyCategoryCode.TIME && timePeriodId == null) {
                timePeriodId = node.getPeriodId();
                TimePeriod tp = timePeriodFinder.getTimePeriodById(timePeriodId);
                outColNameToColValue.put("period_type", tp.getType());
                outColNameToColValue.put("measure_date", tp.getEndDate());
            } else if (cat == HierarchyCategoryCode.ENTITY) {
                // An entity key is recorded only when it appears in the loaded entity list.
                // Otherwise the hierarchy contributes no column.
                for (HierarchyLineItem entity : entities) {
                    if (entity.getLiKey().equals(liKey)) {
                        hierKeyToColValue.put(hierKey, liKey);
                        break;
                    }
                }
            } else if (cat == HierarchyCategoryCode.SCENARIO) {
                // The scenario is written directly under scenario_name and never enters the
                // hierarchy-key map, so it gets no hierarchy-name column.
                for (Scenario scen : scenarios) {
                    if (scen.getLiKey().equals(liKey)) {
                        outColNameToColValue.put("scenario_name", scen.getName());
                        break;
                    }
                }
            } else {
                // Any other category keeps its line item key, which is renamed to the hierarchy
                // name later.
                hierKeyToColValue.put(hierKey, liKey);
            }
        }
        return timePeriodId;
    }
}
