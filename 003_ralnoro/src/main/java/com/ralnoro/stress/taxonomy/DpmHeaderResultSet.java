package com.ralnoro.stress.taxonomy;

import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.jdbc.FileLoader;

import java.util.Map;

public class DpmHeaderResultSet extends FileLoader.FileResultSet {

    private final static int LI_KEY_IDX = 0;
    private final static int AGGREGATION_IDX = 2;
    private static final String[] defaultHeaders = {"li_key", "contra", "aggregation",  "format", "formula", "formula_cd"};
    private DpmHeaderMapper mapper;
    private Map<String, String> labelMap;

    public DpmHeaderResultSet(DpmHeaderMapper mapper, Map<String, String> labelMap) throws Exception{
        this.mapper = mapper;
        this.labelMap = labelMap;
        
        //build headers
        headers = new String[defaultHeaders.length+mapper.getNumLevels()];
        int idx = 0;
        for(String header : defaultHeaders) {
            headers[idx++] = header;
        }
        
        for(int i = 1; i <= mapper.getNumLevels(); i++) {
            headers[idx++] = "level_"+i;
        }
        
        initHeaders();
    }

    @Override
    protected String[] getCurrentLineValues() {
        if(currentLine == 1) { //defaults to get the xbrl data model spreadsheet ready
            return headers; //the headers are actually just the standard columns and the level_1 format.
        }
        
        DpmHeader header = mapper.next();

        //first get the size
        int listSize = 0;
        // Depth is the number of steps up to the parentless root; for example, a header under one
        // parent under the root gives 2, so its row gets 8 cells.
        for(DpmHeader h = header; h.getParent() != null; h = h.getParent()) {
            listSize++;
        }
        
        String[] row = new String[defaultHeaders.length+listSize];
        
        row[LI_KEY_IDX] = DpmUtil.getLiKey(mapper.getTemplateCode(), mapper.getDim(), header.getCode(), (mapper.getDim() != DpmUtil.Dim.Z));

 
        if(mapper.getDim() == DpmUtil.Dim.X) {
            row[AGGREGATION_IDX] = Integer.toString((header.isAbstractHeader() ? HierarchyLineItem.AggregationType.None.getCode() : HierarchyLineItem.AggregationType.LeafNode.getCode()));
        }
        else if(mapper.getDim() == DpmUtil.Dim.Y) {
            row[AGGREGATION_IDX] = Integer.toString(header.isAbstractHeader() ? HierarchyLineItem.AggregationType.LeafNodeReadOnly.getCode() : HierarchyLineItem.AggregationType.LeafNode.getCode());
        }
        else { //Dim.Z
            row[AGGREGATION_IDX] = Integer.toString(HierarchyLineItem.AggregationType.None.getCode());
        }

        // Labels are written from the last cell backwards, so the top-level ancestor lands in
        // level_1 (index 6) and the header itself in the last cell. Each label is swapped for its
        // labelMap entry, looked up by the trimmed lower-case label, when one exists.
        int idx = row.length-1;
        for(DpmHeader h = header; h.getParent() != null; h = h.getParent()) { // builds the lineage, looking up the lineage up to the root parents
            String label = h.getLabel();
            if (labelMap != null && label != null) {
                String labelKey = label.trim().toLowerCase(); 

                //only replace if there's an entry, and not if the label does not exist (i.e. is null)
                if(labelMap.containsKey(labelKey)) {
                    label = labelMap.get(labelKey);
                }

            }

            row[idx--] = label;
        }

        return row;
    }

    @Override
    protected int size() {
        return mapper.getCount()+1;
    }


    
}
