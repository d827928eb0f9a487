/*
 * Extends the sheet iterator for workbook import. Sheet names are translated back through the
 * workbook's custom properties, and a metadata map is built for the current row and column
 * position. That map is filled in three passes, and the first node seen for each hierarchy wins:
 * first the sheet's filters, then the current row's header chain up through its parents, then the
 * current column's chain. Scenarios, shocks, the time filter and hierarchy names are cached across
 * calls. sortInfo gathers line-item order for custom and measure hierarchies and is read through
 * getHierColumnSortInfo.
 */
package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.reps.VariableShock;
import com.ralnoro.stress.rest.services.HierarchyService;
import com.ralnoro.stress.rest.services.ModelGroupExecService;
import com.ralnoro.stress.rest.services.ScenarioService;
import com.ralnoro.stress.util.ExcelLoader;
import com.ralnoro.stress.util.TimePeriodFinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImportSheetIterator extends SheetIterator {
	/**
	 * Used only by the inverse branch of convertSheetName.
	 */
	ExcelLoader excelLoader;

	public ImportSheetIterator(SheetNameListener sheetNameListener, SheetDataCache cache,
			ExcelLoader excelLoader) {
		super(sheetNameListener, cache);
		this.excelLoader = excelLoader;
	}

	@Override
	protected String convertSheetName(String name, boolean inverse) {
		String foundName = null;
		// In the inverse direction the name is read from the custom property "Sheet:" + name, and
		// a missing property raises a StressException carrying the name. The forward direction is
		// left to the base class.
		if (inverse) {
			foundName = excelLoader.getCustomPropertyString("Sheet:" + name);
			if (foundName == null) {
				throw new StressException(
						"services.excel.unknown.sheet.name.fmt.txt", new Object[]{name}); 
			}
		} else {
			foundName = super.convertSheetName(name, false);
		}
		return foundName;
	}

	/**
	 * These caches are filled lazily and kept for the iterator's lifetime, so their values carry
	 * over from one call of the metadata method to the next.
	 */
	private Map<Integer, String> hierKeyToHierName = null;
	private TimePeriodFinder timePeriodFinder = null;
	private List<HierarchyLineItem> entities = null;
	private List<Scenario> scenarios = null;
	private List<VariableShock> shocks = null;
	private String timeFilterLiKey = null;
	private HierarchyLineItem timeFilterLineItem = null;
	
	/**
	 * The returned map starts with the fixed keys period_type, measure_date, scenario_name and
	 * shock_name as each is found. After them come hierarchy names mapped to the chosen line-item
	 * key, in the order the hierarchies were first seen.
	 */
	public Map<String, Object> getExportedValueMetadata_colNamesToColValues(int projectKey) {
		// Scenarios and shocks are loaded on the first call only; later calls reuse them whatever
		// projectKey they pass.
		if (scenarios==null) {
			scenarios = ScenarioService.scenarioService.listScenarios(projectKey);
		}
		if (shocks==null) {
			shocks = ModelGroupExecService.modelGroupExecService.listProjectVariableShocks(projectKey);
		}
		if (timePeriodFinder==null) {
			timePeriodFinder = new TimePeriodFinder();
		}
		// column values keyed by hierarchy key, collected over all hierarchies of this sheet
		Map<Integer, String> hierKeyToColValue = new LinkedHashMap<Integer, String>();
		String timePeriodId = null;
		Map<String, Object> outColValues = new LinkedHashMap<String, Object>();
		Set<Integer> seenHiers = new HashSet<Integer>();
		// Filter nodes are built without a parent, so each filter counts as exactly one level.
		// Because filters are read before the axes, a hierarchy fixed by a filter takes precedence
		// over the same hierarchy on the row or column.
		for(SheetFilter filter : _currentSheetData.getProjectSheetData().getFilters(_currentSheetData.getSheetKey())) {
			SheetHeaderNode node = new SheetHeaderNode();
			String liKey = filter.getLiKey();
			node.setLiKey(liKey);
			node.setHierarchyKey(filter.getHierarchyKey());
			Dimension.DimensionType cat = filter.getDimensionType();
			node.setDimensionType(cat);
			if (cat == Dimension.DimensionType.TIME) {
				// The first time filter fixes the time line-item key for the iterator's lifetime.
				// Any later time filter with a different key throws.
				if (timeFilterLiKey==null) {
					timeFilterLiKey = liKey;
					List<HierarchyLineItem> lis = HierarchyService.hierarchyService.
							listHierarchyLineItems(filter.getHierarchyKey());
					for(HierarchyLineItem li : lis) {
						if (li.getLiKey().equals(liKey)) {
							timeFilterLineItem = li;
							break;
						}
					}
				} else {
					if (!timeFilterLiKey.equals(liKey)) {
						throw new RuntimeException("Filtering Time by 2 different LI Keys!: " + timeFilterLiKey + " and " + liKey);
					}
				}
				node.setPeriodId(timeFilterLineItem.getTimePeriodId());
			} else if (cat == Dimension.DimensionType.ENTITY) {
				// Unlike the axis walk, this branch reloads the entity list on every entity
				// filter, replacing any earlier list.
				entities = HierarchyService.hierarchyService.listHierarchyLineItems(filter.getHierarchyKey());				
			} 
			// The returned period id is not kept here, so timePeriodId is still null when the row
			// and column chains are walked.
			extractFromOneLevel(outColValues, hierKeyToColValue, timePeriodId, seenHiers,
					node);
		}
		// The row is walked before the column. For example, if hierarchy 7 appears on both the row
		// with key A and the column with key B, the output holds A.
		SheetHeaderNode node = getCurrentRow();
		timePeriodId = extractFromAxis(outColValues, hierKeyToColValue, timePeriodId, seenHiers, node);
		node = getCurrentColumn();
		timePeriodId = extractFromAxis(outColValues, hierKeyToColValue, timePeriodId, seenHiers,
				node);

		if (hierKeyToHierName==null) {
			hierKeyToHierName = new HashMap<Integer, String>();
		}
		// Only hierarchy keys without a cached name are collected, in first-seen order. All of
		// them are then fetched with one listHierarchies call.
		Set<Integer> hierKeysToLookup = null;
		for(Integer hierKey : hierKeyToColValue.keySet()) {
			if (!hierKeyToHierName.keySet().contains(hierKey)) {
				if (hierKeysToLookup==null) {
					hierKeysToLookup = new LinkedHashSet<Integer>();
				}
				hierKeysToLookup.add(hierKey);
			}
		}
		if (hierKeysToLookup!=null) {
			Hierarchy measureHier = null;
			for (Hierarchy hier : HierarchyService.hierarchyService.listHierarchies(hierKeysToLookup)) {
				int hierKey = hier.getHierarchyKey();
				String hierName = hier.getHierarchyName();
				hierKeyToHierName.put(hierKey, hierName);
				if (hier.getCode()==Dimension.DimensionType.CUSTOM) {
					addSortInfo(hierKey, hierName);
				} else if (hier.getCode()==Dimension.DimensionType.MEASURE) {
					measureHier = hier;
				}
			}
			// The measure hierarchy gets its sort info after the custom ones, so it comes last in
			// sortInfo's insertion order. If several measure hierarchies are listed, only the last
			// one is kept.
			if (measureHier != null) {
				addSortInfo(measureHier.getHierarchyKey(), measureHier.getHierarchyName());
			}
		}
		// Hierarchy keys are swapped for names here; two hierarchies with the same name leave only
		// the later value.
		for(Integer hierKey : hierKeyToColValue.keySet()) {
			outColValues.put(hierKeyToHierName.get(hierKey), hierKeyToColValue.get(hierKey));
		}
		return outColValues;
	}

	/**
	 * The map is registered in sortInfo before it is filled. A later call for the same hierarchy
	 * name replaces the earlier map.
	 */
	private void addSortInfo(int hierKey, String hierName) {
		HashMap<String, Integer> likeyToLiOrder = new HashMap<String, Integer>();
		sortInfo.put(hierName, likeyToLiOrder);
		List<HierarchyLineItem> lis = HierarchyService.hierarchyService.listHierarchyLineItems(hierKey);
		for(HierarchyLineItem li : lis) {
			likeyToLiOrder.put(li.getLiKey(), li.getLiOrder());
		}
	}

	/**
	 * Walks from the given node up the parent links until null, threading the period id through
	 * each level.
	 */
	private String extractFromAxis(Map<String, Object> outColValues,
			Map<Integer, String> hierKeyToColValue, String timePeriodId, Set<Integer> seenHiers,
			SheetHeaderNode node) {
		while (node != null) {
			if (entities==null && node.getDimensionType() == Dimension.DimensionType.ENTITY) {
				entities = HierarchyService.hierarchyService.listHierarchyLineItems(node.getHierarchyKey());
			}
			timePeriodId = extractFromOneLevel(outColValues, hierKeyToColValue, timePeriodId, seenHiers,
					node);
			node = node.getParent();
		}
		return timePeriodId;
	}

	private String extractFromOneLevel(Map<String, Object> outColValues,
			Map<Integer, String> hierKeyToColValue, String timePeriodId, Set<Integer> seenHiers,
			SheetHeaderNode node) {
		int hierKey = node.getHierarchyKey();
		// When the node has no line-item key, or an empty one, the subtotal key stands in.
		String liKey = (node.getLiKey()==null||node.getLiKey().isEmpty())?node.getSubtotalLiKey():node.getLiKey();
		// Only the first node seen for a hierarchy is used; later levels of the same hierarchy are
		// skipped.
		if (!seenHiers.contains(hierKey)) {
			seenHiers.add(hierKey);
			Dimension.DimensionType cat = node.getDimensionType();
			// Only the first time node sets the period fields. A time node reached after a period
			// is already known falls through to the final else and is recorded as an ordinary
			// column.
			if (cat == Dimension.DimensionType.TIME && timePeriodId==null) {
				timePeriodId = node.getPeriodId();
				TimePeriod tp = timePeriodFinder.getTimePeriodById(timePeriodId);
				outColValues.put("period_type", tp.getType());
				outColValues.put("measure_date", tp.getEndDate());
			} else if (cat == Dimension.DimensionType.ENTITY) {
				// An entity is recorded only when its key is found in the loaded entity list;
				// otherwise nothing is written for that hierarchy.
				for(HierarchyLineItem entity : entities) {
					if (entity.getLiKey().equals(liKey)) {
						hierKeyToColValue.put(hierKey, liKey);
						break;
					}
				}
			} else if (cat == Dimension.DimensionType.SCENARIO) {
				// Scenario hierarchies never reach the hierarchy-name map; they fill scenario_name
				// and shock_name instead.
				for(Scenario scen : scenarios) {
					if (scen.getLiKey().equals(liKey)) {
						outColValues.put("scenario_name", scen.getName());
						break;
					}
				}
				// When the key matches a shock, the shock's own scenario, found by scenario key,
				// overwrites any scenario_name set by the loop above.
				for(VariableShock shock : shocks) {
					if (shock.getLiKey().equals(liKey)) {
						outColValues.put("shock_name", shock.getShockName());
						int scenKey = shock.getScenarioKey();
						for(Scenario scen : scenarios) {
							if (scen.getScenarioKey()==scenKey) {
								outColValues.put("scenario_name", scen.getName());
								break;
							}
						}
						break;
					}
				}
			} else {
				hierKeyToColValue.put(hierKey, liKey);
			}
		}
		return timePeriodId;
	}

	/**
	 * Keyed by hierarchy name and mapping line-item key to line-item order; it grows across calls,
	 * and the getter returns the live map.
	 */
	Map<String, Map<String, Integer>> sortInfo = new LinkedHashMap<String, Map<String, Integer>>();
	public Map<String, Map<String, Integer>> getHierColumnSortInfo() {
		return sortInfo;
	}

}
