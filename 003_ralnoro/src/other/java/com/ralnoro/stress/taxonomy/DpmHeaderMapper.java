package com.ralnoro.stress.taxonomy;

import com.ralnoro.risk.output.generators.TaxonomyReportHelper;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public class DpmHeaderMapper implements RowMapper<DpmHeader> {
    private Map<Integer, String> idToCode = new HashMap<Integer, String>();
    private Map<String, DpmHeader> codeToHeader = new HashMap<String, DpmHeader>();
    private DpmHeader root = new DpmHeader();
    private int numLevels; // counts the max number of levels for this mapper instance
    private int count = 0;
	private final DpmUtil.Dim dim; 
    private final String templateCode;
    private boolean loadAbstractHeaderFlg;
	
    public DpmHeaderMapper(DpmUtil.Dim dim, String templateCode) {
        this.dim = dim;
        this.templateCode = DpmUtil.getTemplateCode(templateCode);
    }
    
    public String getSql(DpmUtil.Dim dim, String reportId, TaxonomyReportHelper.ReportInfo info, TaxonomyPackage taxPack) {
        // Must run before mapRow, since mapRow reads the same flag to decide whether to fetch the
        // column.
        this.loadAbstractHeaderFlg = (dim != DpmUtil.Dim.Z); // Axis Z doesn't have the abstract_header_flg column
        String sql = new StringBuilder()
                        .append("select <table>_id as table_id, <table>_cd as table_cd, <table>_desc as table_label, <table>_level_no as level_no, parent_<table>_id as parent_id")
                        .append(loadAbstractHeaderFlg ? ", abstract_header_flg" : "")
                        .append(" from dpm_<table>")
                        .append(" where table_version_id in (select distinct table_version_id")
                        .append(" from dpm_template_table tt")
                        .append(" join dpm_taxonomy t on tt.taxonomy_id = t.taxonomy_id and upper(t.taxonomy_cd) = '" + taxPack.getTaxonomyCode().toUpperCase().replace("'", "''") + "'")
                        .append(" join dpm_module m on tt.module_id = m.module_id and upper(m.module_cd) = '" + taxPack.getModuleCode().toUpperCase().replace("'", "''") + "'")
                        .append(" where ")
                        .append(info.mergedPartName != null ? "xbrl_filing_ind_cd" : "table_version_cd")
                        .append(" = '" + (reportId == null ? null : reportId.replace("'", "''")) + "')")
                        .append(" order by <table>_level_no, <table>_order_no, table_version_id")
                        .toString();
        // The placeholder is replaced by the axis table name, e.g. column gives dpm_column and
        // column_id.
        sql = sql.replaceAll("<table>", dim.getTable());
        return sql;
    }
    
    @Override
    public DpmHeader mapRow(ResultSet rs, int rowNum) throws SQLException {
        int id = rs.getInt("table_id");
        String code = rs.getString("table_cd");
        // Every id is recorded, even for duplicate codes, so a child pointing at any duplicate id
        // still finds the first header with that code.
        idToCode.put(id, code);
        if (codeToHeader.containsKey(code)) {
            // Returning null lets the row mapper skip a code already mapped; only the first row
            // per code is kept.
            return null; // skip that one
        }

        // this is a header to be added, so add it to the result set

        int level = rs.getInt("level_no");
        DpmHeader parent;
        // getInt returns 0 for a SQL NULL, so a null parent id also attaches to the root.
        Integer parentId = rs.getInt("parent_id");
        if (parentId == 0) { // the parent is the root
            parent = root;
        } else {
            parent = codeToHeader.get(idToCode.get(parentId));

            if(parent == null) { //all headers should have a parent, so throw an exception in this case
                StressException e = new StressException();
                e.setMessage("DATA ERROR: The parent id of "+parentId+" in table dpm_"+dim.getTable()+" for record id of "+id+" was not found.");
                throw e;
            }

            // unwind the levels if necessary to connect to the same parent
            for(int nextChildLevel = parent.getLevel()+1; nextChildLevel < level; nextChildLevel++) { //filling the gaps
                String skipCode = code+"_SKIP_"+nextChildLevel; // create the unique skipped header id
                DpmHeader skipHeader = new DpmHeader(skipCode, skipCode, nextChildLevel, parent);
                parent = skipHeader;
            }
        }

        boolean isAbstractHeader = loadAbstractHeaderFlg ? rs.getBoolean("abstract_header_flg") : false; // Axis Z defaults to have the abstract_header_flg setting = false
        DpmHeader header = new DpmHeader(code, rs.getString("table_label"), level, parent);
        header.setAbstractHeader(isAbstractHeader);
        codeToHeader.put(code, header);

        // Depth counts the header and every ancestor below the root, including skip headers; it
        // sizes the level columns.
        int curNumLevels = 0;
        for (DpmHeader h = header; h != root; h = h.getParent()) {
            curNumLevels++;
        }
        numLevels = Math.max(numLevels, curNumLevels);
        // Counts only mapped headers; skip headers are excluded though the walk also visits them.
        count++;
        return header;
    }
    
    //internal state
    private DpmHeader current = null;
    
    public int getNumLevels() {
        return numLevels;
    }
    
    public int getCount() {
        return count;
    }

    public DpmUtil.Dim getDim() {
        return dim;
    }

    public String getTemplateCode() {
        return templateCode;
    }
    
    /**
     * Depth-first, pre-order walk over the tree; returns null after the last header.
     */
    public DpmHeader next() {
        DpmHeader next = null;

        if (current == null) {
            // Throws when no headers were mapped.
            next = root.getChildren().get(0);
        }else if(current.getChildren().isEmpty()) {
            //start from the parent and work back up
            DpmHeader parent = current;
            do {
                parent = parent.getParent();
                next = parent.getNextUnvisitedChild();
            } while (next == null && parent.getParent() != null); //until a child that has not been visited is found
            //as long as a quit condition of having hit root is not hit
        }
        else {
            //go to first child...
            next = current.getChildren().get(0);
        }

        current = next;
        if (current != null) {
            current.visited();
        }
        return current;
    }
}
