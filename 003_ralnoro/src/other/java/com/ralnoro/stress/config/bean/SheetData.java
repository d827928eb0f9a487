/*
 * Holds the computed layout of one sheet: row and column header-node trees, the cell grid as
 * strings, filter hierarchy keys, visibility reasons and lookup structures over the trees. The map
 * and data-key getters walk both trees depth-first on every call. The leaf-node lists are built on
 * first call and then cached, so the hierarchies must be set before either leaf getter first runs.
 * Accessors marked JsonIgnore keep the project data, the key builder and the derived lookups out
 * of JSON output.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.services.HiddenDataKeyBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Describes configuration data used to derive the hierarchical ordering and content of sheets.
 */
@JsonSerialize
@JsonPropertyOrder( {"sheetKey", "sheetName"})
		
public class SheetData implements Serializable{
	private static final long serialVersionUID = 6678087013573668938L;
	
	private int sheetKey;
	private String sheetName;
	private int projectKey;
	private List<SheetHeaderNode> columnHierarchy;
	private List<SheetHeaderNode> rowHierarchy;
	private int maxColumnOrder = 0;
	private int maxRowOrder = 0;
	private ProjectSheetData projSheetData;
	private String[][] data;
	private List<Integer> filterHierarchies;
	private List<Integer> missingRequiredFilterHierKeys;
	private List<String> noVisibilityReasons;
	private HiddenDataKeyBuilder hiddenDataKeyBuilder;
	
	// Sets of int[] compare arrays by identity, so two separate arrays with the same index pair
	// both stay in a set.
	private Map<String, Set<int[]>> keysToIndices = new HashMap<String, Set<int[]>>();
	private java.util.List<Set<String>> dataPointKeys = new java.util.ArrayList<Set<String>>();
	private List<FormulaValue> aggregationFormulas = new ArrayList<FormulaValue>();
	
	private List<SheetHeaderNode> colLeafNodes;
	private List<SheetHeaderNode> rowLeafNodes;
	
	public int getSheetKey() { return sheetKey; }
	public void setSheetKey(int sheetKey) { this.sheetKey = sheetKey; }
	
	public String getSheetName() { return sheetName; }
	public void setSheetName(String sheetName) { this.sheetName = sheetName; }
		
	public int getProjectKey(){ return projectKey; }
	public void setProjectKey(int projectKey){ this.projectKey = projectKey; }
	
	public void setColumnHierarchy(List<SheetHeaderNode> nodes){ this.columnHierarchy = nodes; }
	// A null hierarchy yields a new empty list on each call that is never stored, so adding to it
	// changes nothing; rowHierarchy's getter behaves the same.
	public List<SheetHeaderNode> getColumnHierarchy(){ return (columnHierarchy != null)? columnHierarchy : new ArrayList<SheetHeaderNode>(); }
	public void setMaxColumnOrder(int order){ this.maxColumnOrder = order; }
	public int getMaxColumnOrder(){ return this.maxColumnOrder; }
	
	public void setRowHierarchy(List<SheetHeaderNode> nodes){ this.rowHierarchy = nodes; }
	public List<SheetHeaderNode> getRowHierarchy(){ return (rowHierarchy != null)? rowHierarchy : new ArrayList<SheetHeaderNode>(); }
	public void setMaxRowOrder(int order){ this.maxRowOrder = order; }
	public int getMaxRowOrder(){ return this.maxRowOrder; }
	
	public void setData(String[][] data){ this.data = data; }
	public String[][] getData(){ return this.data; }
	
	@JsonIgnore
	public void setProjectSheetData(ProjectSheetData projSheetData){ this.projSheetData = projSheetData; }
	@JsonIgnore
	public ProjectSheetData getProjectSheetData(){ return this.projSheetData; }
	
	public void setFilterHierarchies(List<Integer> filterHierarchies) { this.filterHierarchies = filterHierarchies; }
	// Unlike the hierarchy getters, this stores the new list, which is why addFilterHierarchies
	// can append through it.
	public List<Integer> getFilterHierarchies(){ 
		if (filterHierarchies == null)
			filterHierarchies = new ArrayList<Integer>();
		return this.filterHierarchies; 
	}
	
	public void setMissingRequiredFilterHierKeys(List<Integer> missingRequiredFilterHierKeys){ this.missingRequiredFilterHierKeys = missingRequiredFilterHierKeys; }
	// Returns null until a key is added or a list is set.
	public List<Integer> getMissingRequiredFilterHierKeys(){ return this.missingRequiredFilterHierKeys; }
	@JsonIgnore
	public void addMissingRequiredFilterHierKey(int hierKey) {
		if (missingRequiredFilterHierKeys == null)
			missingRequiredFilterHierKeys = new ArrayList<Integer>();
		missingRequiredFilterHierKeys.add(hierKey);
	}
	
	@JsonIgnore
	public void addFilterHierarchies(int hierKey) {
		getFilterHierarchies().add(hierKey);
	}
	
	@JsonIgnore
	public Map<String, SheetHeaderNode> getAxisDataKeyMap() {
		Map<String, SheetHeaderNode> dataKeyMap = new HashMap<String, SheetHeaderNode>();
		collectNodesByAxisDataKey(getRowHierarchy(), dataKeyMap, false);
		collectNodesByAxisDataKey(getColumnHierarchy(), dataKeyMap, false);
		return dataKeyMap;
	}		
	
	@JsonIgnore
	public Map<String, List<SheetHeaderNode>> getLiKeyMap() {
		Map<String, List<SheetHeaderNode>> liKeyMap = new HashMap<String, List<SheetHeaderNode>>();
		collectNodesByLiKey(getRowHierarchy(), liKeyMap);
		collectNodesByLiKey(getColumnHierarchy(), liKeyMap);
		return liKeyMap;
	}
	
	/**
	 * Gets an array of the axis data keys of the row hierarchy's dimension leaf nodes
	 * that have a cell value index, in depth-first order.
	 * 
	 * @return the row data keys
	 */
	@JsonIgnore
	public String[] getRowDataKeys(){
		List<String> dataKeyList = new ArrayList<String>();
		// The helper appends into the list it is given and returns that same list, so the
		// reassignment does not change which list is used.
		dataKeyList = collectDataKeyListFromNodes(getRowHierarchy(), dataKeyList);
		
		String[] dataKeysForRow = dataKeyList.toArray(new String[dataKeyList.size()]);
		return dataKeysForRow;
	}
	
	/**
	 * Gets an array of the axis data keys of the column hierarchy's dimension leaf nodes
	 * that have a cell value index, in depth-first order.
	 * 
	 * @return the column data keys
	 */
	@JsonIgnore
	public String[] getColumnDataKeys(){
		List<String> dataKeyList = new ArrayList<String>();
		dataKeyList = collectDataKeyListFromNodes(getColumnHierarchy(), dataKeyList);
		
		String[] dataKeysForColumn = dataKeyList.toArray(new String[dataKeyList.size()]);
		return dataKeysForColumn;
	}
	
	@JsonIgnore
	public Map<String, Set<int[]>> getKeysToIndices() {
		return keysToIndices;
	}
	
	public void setKeysToIndices(Map<String, Set<int[]>> keysToIndices) {
		this.keysToIndices = keysToIndices;
	}
	
	@JsonIgnore
	public List<Set<String>> getDataPointKeys() {
		return dataPointKeys;
	}
	
	public void setDataPointKeys(List<Set<String>> dataPointKeys) {
		this.dataPointKeys = dataPointKeys;
	}
	
	private List<String> collectDataKeyListFromNodes(List<SheetHeaderNode> nodes, List<String> dataKeyList){
		for (SheetHeaderNode node : nodes){
			// Children are visited whether or not the parent qualifies, so the result is
			// parent-before-children, depth-first; a cell value index of -1 excludes the node.
			if (node.isDimLeaf() && node.getCellValueIndex() != -1)
				dataKeyList.add(node.getAxisDataKey());
			collectDataKeyListFromNodes(node.getChildren(), dataKeyList);
		}
		return dataKeyList;
	}
	
	private Map<String, SheetHeaderNode> collectNodesByAxisDataKey(List<SheetHeaderNode> nodes, Map<String, SheetHeaderNode> nodeMap, boolean leafOnly) {
		for (SheetHeaderNode node : nodes) {
			// Callers here pass leafOnly false, so every node is put, and later nodes overwrite
			// earlier ones with the same key.
			if (!leafOnly || node.isLeaf()) {
				nodeMap.put(node.getAxisDataKey().toUpperCase(), node);
			}
			collectNodesByAxisDataKey(node.getChildren(), nodeMap, leafOnly);
		}
		return nodeMap;
	}
	
	
	private Map<String, List<SheetHeaderNode>> collectNodesByLiKey(List<SheetHeaderNode> nodes, Map<String, List<SheetHeaderNode>> nodeMap) {
		for (SheetHeaderNode node : nodes) {
			List<SheetHeaderNode> liKeyNodes = nodeMap.get(node.getLiKey());
			if (liKeyNodes == null) {
				liKeyNodes = new ArrayList<SheetHeaderNode>();
				nodeMap.put(node.getLiKey(), liKeyNodes);
			}
			liKeyNodes.add(node);
			collectNodesByLiKey(node.getChildren(), nodeMap);
		}
		return nodeMap;
	}
	
	@JsonIgnore
	public List<FormulaValue> getAggregationFormulas() {
		return aggregationFormulas;
	}
	
	@JsonIgnore
	public void setAggregationFormulas(List<FormulaValue> aggregationFormulas) {
		this.aggregationFormulas = aggregationFormulas;
	}

	// Null until a reason is added or a list is set.
	public List<String> getNoVisibilityReasons() {
		return noVisibilityReasons;
	}

	public void setNoVisiblityReasons(List<String> reasons) {
		this.noVisibilityReasons = reasons;
	}
	
	@JsonIgnore
	public void addNoVisibilityReason(String reason) {
		if (noVisibilityReasons == null) {
			noVisibilityReasons = new ArrayList<String>();
		}
		this.noVisibilityReasons.add(reason);
	}
	
	@JsonIgnore
	public List<SheetHeaderNode> getColumnLeafNodes() {
		// Reads the field directly rather than through getColumnHierarchy. A null hierarchy
		// therefore caches an empty list, which stays empty even after setColumnHierarchy is
		// called later.
		if (colLeafNodes == null){
			colLeafNodes = new ArrayList<SheetHeaderNode>();
			collectLeafNodes(this.columnHierarchy, colLeafNodes);
		}
		
		return colLeafNodes;
	}
	
	@JsonIgnore
	public List<SheetHeaderNode> getRowLeafNodes() {
		if (rowLeafNodes == null){
			rowLeafNodes = new ArrayList<SheetHeaderNode>();
			collectLeafNodes(this.rowHierarchy, rowLeafNodes);
		}
		return rowLeafNodes;
	}
	
	private void collectLeafNodes(List<SheetHeaderNode> nodes, List<SheetHeaderNode> leafNodes){
		if (nodes == null)
			return;
		// Selects by isLeaf alone, unlike the data-key walk, which requires isDimLeaf and a cell
		// value index, so the two results can differ.
		for (SheetHeaderNode n : nodes){
			if (n.isLeaf())
				leafNodes.add(n);
			collectLeafNodes(n.getChildren(), leafNodes);
		}
	}
	
	@JsonIgnore
	public void setHiddenDataKeyBuilder(HiddenDataKeyBuilder hdkb){ this.hiddenDataKeyBuilder = hdkb; }
	@JsonIgnore
	public HiddenDataKeyBuilder getHiddenDataKeyBuilder(){ return this.hiddenDataKeyBuilder; }
	
	public String toString(){ 
		// Shows only key and name, for example "SheetData: (12) Balance".
		return "SheetData: (" + this.sheetKey + ") " + this.sheetName; 
	}
	
	
}
