package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.services.HiddenDataKeyBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
@JsonPropertyOrder({"sheetKey", "sheetName"})
public class SheetData implements Serializable {

    private static final long serialVersionUID = 6678087013573668938L;

    private int sheetKey;
    private int sheetTemplateKey;
    private String sheetName;
    private String cpsScopeCode;
    private int projectKey;
    private List<SheetHeaderNode> columnHierarchy;
    private List<SheetHeaderNode> rowHierarchy;
    private int maxColumnOrder = 0;
    private int maxRowOrder = 0;
    private ProjectSheetData projSheetData;
    private String[][] data;
    private Set<Integer> allHierarchies = new HashSet<Integer>();
    private List<Integer> filterHierarchies;
    private List<Integer> missingRequiredFilterHierKeys;
    private List<String> noVisibilityReasons;
    private HiddenDataKeyBuilder hiddenDataKeyBuilder;

    // axes sorted by axis type
    @JsonIgnore
    private List<SheetTemplateAxis> allAxes = new ArrayList<SheetTemplateAxis>();
    @JsonIgnore
    private List<SheetTemplateAxis> xAxes = new ArrayList<SheetTemplateAxis>();
    @JsonIgnore
    private List<SheetTemplateAxis> yAxes = new ArrayList<SheetTemplateAxis>();
    @JsonIgnore
    private List<SheetTemplateAxis> slicerAxes = new ArrayList<SheetTemplateAxis>();
    @JsonIgnore
    private List<SheetTemplateAxis> hiddenAxes = new ArrayList<SheetTemplateAxis>();
    // The int arrays use identity equality, so a set of them can hold two arrays with the same
    // contents.
    private Map<String, Set<int []>> keysToIndices = new HashMap<String, Set<int []>>();
    private List<Set<String>> dataPointKeys = new ArrayList<Set<String>>();
    private List<SheetHeaderNode> colLeafNodes;
    private List<SheetHeaderNode> rowLeafNodes;

    public int getSheetKey() {
        return this.sheetKey;
    }
    public void setSheetKey(int sheetKey) {
        this.sheetKey = sheetKey;
    }

    public int getSheetTemplateKey() {
        return this.sheetTemplateKey;
    }
    public void setSheetTemplateKey(int sheetTemplateKey) {
        this.sheetTemplateKey = sheetTemplateKey;
    }
    public String getSheetName() {
        return this.sheetName;
    }
    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }
    public int getProjectKey() {
        return this.projectKey;
    }
    public void setProjectKey(int projectKey) {
        this.projectKey = projectKey;
    }
    public void setColumnHierarchy(List<SheetHeaderNode> nodes) {
        columnHierarchy = nodes;
    }
    public List<SheetHeaderNode> getColumnHierarchy() {
        // Returns a fresh empty list when nothing has been set, so adding to the returned list
        // only changes this sheet once a hierarchy has been set.
        return columnHierarchy != null ? columnHierarchy : new ArrayList<SheetHeaderNode>();
    }
    public void setMaxColumnOrder(int order) {
        maxColumnOrder = order;
    }
    public int getMaxColumnOrder() {
        return maxColumnOrder;
    }
    public void setRowHierarchy(List<SheetHeaderNode> nodes) {
        rowHierarchy = nodes;
    }
    public List<SheetHeaderNode> getRowHierarchy() {
        return rowHierarchy != null ? rowHierarchy : new ArrayList<SheetHeaderNode>();
    }
    public void setMaxRowOrder(int order) {
        maxRowOrder = order;
    }
    public int getMaxRowOrder() {
        return maxRowOrder;
    }
    public void setData(String[][] data) {
        this.data = data;
    }
    public String[][] getData() {
        return data;
    }
    @JsonIgnore
    public void setProjectSheetData(ProjectSheetData projSheetData) {
        this.projSheetData = projSheetData;
    }
    @JsonIgnore    
    public ProjectSheetData getProjectSheetData() {
        return this.projSheetData;
    }

    public void setFilterHierarchies(List<Integer> filterHierarchies) {
        this.filterHierarchies = filterHierarchies;
    }

    // Unlike the row and column getters, this stores the empty list it creates, so later additions
    // through the returned list are kept.
    public List<Integer> getFilterHierarchies() {
        if(filterHierarchies == null) {
            filterHierarchies = new ArrayList<Integer>();
        }
        return filterHierarchies;
    }

    /**
     * Return the hierarchy keys collected for this sheet, from its axes and
     * from keys added directly.
     * 
     * @return a collection of the hierarchy keys
     */
    @JsonIgnore
    public Collection<Integer> getAllHierarchyKeys() {
        return allHierarchies;
    }
    /**
     * Add a hierarchy key to the collection of hierarchy keys
     * @param hierKey
     */
    @JsonIgnore
    public void addHierarchyKey(Integer hierKey) {
        allHierarchies.add(hierKey);
    }

    /**
     * Set the list of hierarchy keys that are required for filtering and are missing
     * from the current view of the sheet.
     *     
     * @param missingRequiredFilterHierKeys a list of hierarchy keys
     */
    public void setMissingRequiredFilterHierKeys(List<Integer> missingRequiredFilterHierKeys) {
        this.missingRequiredFilterHierKeys = missingRequiredFilterHierKeys;
    }
    /**
     * get the list of hierarchy keys missing for this sheet
     * @return a list of hierarchy keys
     */
    public List<Integer> getMissingRequiredFilterHierKeys() {
        return this.missingRequiredFilterHierKeys;
    }

    /**
     * Add a filter hierarchy key that is required to view the sheet
     * 
     * @param hierKey the hierarchy key required to view the sheet
     */
    @JsonIgnore
    public void addMissingRequiredFilterHierKey(int hierKey) {
        if(missingRequiredFilterHierKeys == null) {
            missingRequiredFilterHierKeys = new ArrayList<Integer>();
        }
        missingRequiredFilterHierKeys.add(hierKey);
    }

    /**
     * Create a map of the upper-cased AxisDataKey value to the SheetHeaderNode that has that value,
     * over the row and column hierarchies.
     * 
     * @return a map where the key is the AxisDataKey and the values are SheetHeaderNode objects associated with the key.
     */
    @JsonIgnore
    public Map<String, SheetHeaderNode> getAxisDataKeyMap() {
        // Rows are collected first and columns second, so a column node replaces a row node with
        // the same upper-cased key. A node whose axis data key is null makes this throw.
        Map<String, SheetHeaderNode> dataKeyMap = new HashMap<String, SheetHeaderNode>();
        collectNodesByAxisDataKey(getRowHierarchy(), dataKeyMap, false);
        collectNodesByAxisDataKey(getColumnHierarchy(), dataKeyMap, false);
        return dataKeyMap;
    }

    /**
     * Create a map of the LiKey value to the list of SheetHeaderNodes that has that value,
     * over the row and column hierarchies. Several nodes may share the same key.
     * 
     * @return a map where the key is the liKey and the values are a list of SheetHeaderNode objects associated with the key.
     */
    @JsonIgnore
    public Map<String, List<SheetHeaderNode>> getLiKeyMap() {
        Map<String, List<SheetHeaderNode>> liKeyMap = new HashMap<String, List<SheetHeaderNode>>();
        collectNodesByLiKey(getRowHierarchy(), liKeyMap);
        collectNodesByLiKey(getColumnHierarchy(), liKeyMap);
        return liKeyMap;
    }

    /**
     * Returns the datakeys of the row dimension leaf nodes that have a cell value index
     */
    @JsonIgnore
    public String[] getRowDataKeys() {
        List<String> dataKeyList = new ArrayList<String>();
        dataKeyList = collectDataKeyListFromNodes(getRowHierarchy(), dataKeyList);
        String[] dataKeysForRow = dataKeyList.toArray(new String[dataKeyList.size()]);
        return dataKeysForRow;
    }

    /**
     * Returns the datakeys of the column dimension leaf nodes that have a cell value index
     */
    @JsonIgnore
    public String[] getColumnDataKeys() {
        List<String> dataKeyList = new ArrayList<String>();
        dataKeyList = collectDataKeyListFromNodes(getColumnHierarchy(), dataKeyList);
        String[] dataKeysForColumn = dataKeyList.toArray(new String[dataKeyList.size()]);        
        return dataKeysForColumn;
    }

    @JsonIgnore
    public Map<String, Set<int []>> getKeysToIndices() {
        return this.keysToIndices;
    }
    public void setKeysToIndices(Map<String, Set<int []>> keysToIndices) {
        this.keysToIndices = keysToIndices;
    }
    @JsonIgnore
    public List<Set<String>> getDataPointKeys() {
        return this.dataPointKeys;
    }
    public void setDataPointKeys(List<Set<String>> dataPointKeys) {
        this.dataPointKeys = dataPointKeys;
    }

    private List<String> collectDataKeyListFromNodes(List<SheetHeaderNode> nodes, List<String> dataKeyList) {
        for(SheetHeaderNode node : nodes) {
            // A cell value index of -1 marks a leaf with no cell value, so it is skipped; children
            // are still walked either way.
            if(node.isDimLeaf() && node.getCellValueIndex() != -1) {
                dataKeyList.add(node.getAxisDataKey());
            }
            collectDataKeyListFromNodes(node.getChildren(), dataKeyList);
        }
        return dataKeyList;
    }

    /*
     * Traverse the nodes and map each node (or only each leaf) by its upper-cased axis data key
     */
    private Map<String, SheetHeaderNode> collectNodesByAxisDataKey(List<SheetHeaderNode> nodes, Map<String, SheetHeaderNode> nodeMap, boolean leafOnly) {
        // Callers here always pass false for leafOnly, so every node is mapped, not only the
        // leaves. Later nodes with an equal key overwrite earlier ones.
        for(SheetHeaderNode node : nodes) {
            if(!leafOnly || node.isLeaf()) {
                nodeMap.put(node.getAxisDataKey().toUpperCase(), node);
            }
            collectNodesByAxisDataKey(node.getChildren(), nodeMap, leafOnly);
        }
        return nodeMap;
    }

    private Map<String, List<SheetHeaderNode>> collectNodesByLiKey(List<SheetHeaderNode> nodes, Map<String, List<SheetHeaderNode>> nodeMap) {
        for(SheetHeaderNode node : nodes) {
            // Nodes with equal li keys are kept together in a list, so no node is lost. Rows come
            // before columns within each list.
            List<SheetHeaderNode> liKeyNodes = nodeMap.get(node.getLiKey());
            if(liKeyNodes == null) {
                liKeyNodes = new ArrayList<SheetHeaderNode>();
                nodeMap.put(node.getLiKey(), liKeyNodes);
            }
            liKeyNodes.add(node);
            collectNodesByLiKey(node.getChildren(), nodeMap);
        }
        return nodeMap;
    }

    /**
     * A list of reasons why a user can't see a sheet.
     *
     *@return List of reasons why the user can't see a sheet, or null if none were added.
     */
    public List<String> getNoVisibilityReasons() {
        return this.noVisibilityReasons;
    }
    public void setNoVisiblityReasons(List<String> reasons) {
        this.noVisibilityReasons = reasons;
    }
    @JsonIgnore
    public void addNoVisibilityReason(String reason) {
        if(this.noVisibilityReasons == null) {
            this.noVisibilityReasons = new ArrayList<String>();
        }
        this.noVisibilityReasons.add(reason);
    }

    @JsonIgnore
    public List<SheetHeaderNode> getColumnLeafNodes() {
        // The leaf list is built once and cached. Setting the column hierarchy later does not
        // reset it, so this can return the leaves of an older hierarchy.
        if(this.colLeafNodes == null) {
            this.colLeafNodes = new ArrayList<SheetHeaderNode>();
            collectLeafNodes(this.columnHierarchy, this.colLeafNodes);
        }
        return this.colLeafNodes;
    }
    @JsonIgnore
    public List<SheetHeaderNode> getRowLeafNodes() {
        // Cached the same way as the column leaves, so it is not rebuilt when the row hierarchy
        // changes.
        if(this.rowLeafNodes == null) {
            this.rowLeafNodes = new ArrayList<SheetHeaderNode>();
            collectLeafNodes(this.rowHierarchy, this.rowLeafNodes);
        }
        return this.rowLeafNodes;
    }
    private void collectLeafNodes(List<SheetHeaderNode> nodes, List<SheetHeaderNode> leafNodes) {
        // The field is read directly here, not through the getter, so a null hierarchy has to be
        // checked for.
        if(nodes != null) {
            for(SheetHeaderNode n : nodes) {
                if(n.isLeaf()) {
                    leafNodes.add(n);
                }
                collectLeafNodes(n.getChildren(), leafNodes);
            }
        }
    }

    @JsonIgnore
    public void setHiddenDataKeyBuilder(HiddenDataKeyBuilder hdkb) {
        this.hiddenDataKeyBuilder = hdkb;
    }
    @JsonIgnore
    public HiddenDataKeyBuilder getHiddenDataKeyBuilder() {
        return this.hiddenDataKeyBuilder;
    }

    /**
     * Add an axis to the collection of axes, sort it in the appropriate collection 
     * based on the axis type
     * @param axis
     */
    @JsonIgnore
    public void addAxis(SheetTemplateAxis axis) {
        // Every axis adds its hierarchy key, whatever its type, so the key set covers all axis
        // types plus keys added directly.
        allHierarchies.add(axis.getHierarchyKey());
        allAxes.add(axis);

        // Each axis goes into the full list and into exactly one typed list. A null axis type
        // makes the switch throw.
        switch(axis.getAxis()) {
        case X:
            xAxes.add(axis);
            break;
        case Y:
            yAxes.add(axis);
            break;
        case Slicer:
            slicerAxes.add(axis);
            break;
        case Hidden:
            hiddenAxes.add(axis);
            break;
        }
    }
    /**
     * Get the list of axes of the given type, or all axes if no type is given
     * @param axisType
     * @return the axes of the first given type, or all axes
     */
    @JsonIgnore
    public List<SheetTemplateAxis> getAxes(SheetTemplateAxis.Axis...axisType) {
        List<SheetTemplateAxis> axes = allAxes;
        // Only the first given type counts and any further ones are ignored. The stored list
        // itself is returned, not a copy, so changes made by the caller change this sheet.
        if(axisType.length >= 1) {
            switch(axisType[0]) {
            case X:
                axes = xAxes;
                break;
            case Y:
                axes = yAxes;
                break;
            case Slicer:
                axes = slicerAxes;
                break;
            case Hidden:
                axes = hiddenAxes;
                break;
            }
        }

        return axes;
    }

    /**
     *  
     * @return CPS scope code
     */
    @JsonIgnore
    public String getCPSScopeCode() {
        return this.cpsScopeCode;
    }

    public void setCPSScopeCode(String cpsScopeCode) {
        this.cpsScopeCode = cpsScopeCode;
    }

    @Override
    public String toString() { 
        return "SheetData: " + "(" + sheetKey + ") " +  sheetName;
    }

}
