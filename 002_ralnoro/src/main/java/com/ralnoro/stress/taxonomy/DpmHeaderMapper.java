/*
 * Builds a header tree for one DPM dimension of a template from query rows, then walks it
 * depth-first. getSql targets the dimension's table, filters it to table versions of the given
 * template, taxonomy and module, and orders rows by level so parents arrive before children.
 * getSql also decides whether the abstract-header column is read, so it must be called before rows
 * are mapped. Spring calls mapRow per row: it links each new code under its parent, found through
 * the id-to-code and code-to-header maps, tracks the deepest chain and a count, and returns null
 * for repeated codes. next() then yields headers in pre-order using each header's visited marks.
 */
package com.ralnoro.stress.taxonomy;

import com.ralnoro.risk.output.generators.TaxonomyReportHelper.ReportInfo;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;
import com.ralnoro.stress.taxonomy.DpmUtil.Dim;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public class DpmHeaderMapper implements RowMapper<DpmHeader> {
    
    /**
     * Every row's id is recorded, duplicates included, so a child can find its parent through the
     * id of any table version.
     */
    private Map<Integer, String> idToCode = new HashMap<Integer, String>();
    private Map<String, DpmHeader> codeToHeader = new HashMap<String, DpmHeader>();
    /**
     * Synthetic top of the tree; rows with parent id 0 attach here and it is never returned by
     * next().
     */
    private DpmHeader root = new DpmHeader();
    private int numLevels;
    private int count = 0;
    private final Dim dim;
    private final String templateCode;
    private boolean loadAbstractHeaderFlg;
    
    public DpmHeaderMapper(Dim dim, String templateCode) {
        this.dim = dim;
        this.templateCode = DpmUtil.getTemplateCode(templateCode);
    }
    
    public String getSql(Dim dim, String reportId, ReportInfo info,  TaxonomyPackage taxPack) {
    	
    	// Only the X and Y queries select abstract_header_flg; the same flag tells mapRow whether
    	// to read that column.
    	loadAbstractHeaderFlg = (dim != Dim.Z);
    	
        String sql = new StringBuilder()
            .append("select <table>_id as table_id, <table>_cd as table_cd, <table>_desc as table_label, <table>_level_no as level_no, parent_<table>_id as parent_id")
            .append((loadAbstractHeaderFlg ? ", abstract_header_flg" : "")).append(" from dpm_<table>")
            .append(" where table_version_id in (select distinct table_version_id")
            .append(" from dpm_template_table tt")
            .append(" join dpm_taxonomy t on tt.taxonomy_id = t.taxonomy_id and upper(t.taxonomy_cd) = '").append(escapeLiteral(taxPack.getTaxonomyCode().toUpperCase())).append("'")
            .append(" join dpm_module m on tt.module_id = m.module_id and upper(m.module_cd) = '").append(escapeLiteral(taxPack.getModuleCode().toUpperCase())).append("'")
            .append(" join dpm_template tem on tem.template_id = tt.template_id and tem.template_cd = '").append(escapeLiteral(reportId)).append("')")
            .append(" order by <table>_level_no, <table>_order_no, table_version_id")
            .toString();
        // For Dim.Y the placeholder becomes "row", giving row_id, parent_row_id and table dpm_row.
        sql = sql.replaceAll("<table>", dim.getTable());
        return sql;
    }

    /** Doubles single quotes so the value stays inside its SQL string literal. */
    private static String escapeLiteral(String value) {
        // A value such as a'b becomes a''b.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public DpmHeader mapRow(ResultSet rs, int rowNum) throws SQLException {
        int id = rs.getInt("table_id");
        String code = rs.getString("table_cd");
        idToCode.put(id, code);
        
        // Later versions of an already-mapped code yield null, so the RowMapper's result list
        // contains nulls for them.
        if (codeToHeader.containsKey(code)) {
            return null;
        }
        
        int level = rs.getInt("level_no");
        // getInt returns 0 for SQL NULL, so a missing parent id also makes the header top-level.
        Integer parentId = rs.getInt("parent_id");
        DpmHeader parent = null;
        if (parentId == 0) {
            parent = root;
        } else {
            // The parent is resolved by code, so it is whichever header was first mapped for that
            // code.
            parent = codeToHeader.get(idToCode.get(parentId));
            if (parent == null) {
                StressException e = new StressException();
                e.setMessage("DATA ERROR: The parent id of " + parentId + " in table " +
                        "dpm_" + dim.getTable() +
                        " for record id of "+ id + " was not found.");
                throw e;
            }
            
            // For a parent/child relationship that is skipping a level, add a
            // placeholder header for each skipped level.
            for (int nextChildLevel = parent.getLevel() + 1; nextChildLevel < level;
                    nextChildLevel++) {
                String skipCode = code + "_SKIP_" + nextChildLevel;
                DpmHeader h2 = new DpmHeader(skipCode, skipCode, nextChildLevel, parent);
                parent = h2;
            }
        }
        
        boolean isAbstractHeader = false;
        if (loadAbstractHeaderFlg) {
        	isAbstractHeader = rs.getBoolean("abstract_header_flg");
        }
        
        DpmHeader header = new DpmHeader(code, rs.getString("table_label"), level, parent);
        header.setAbstractHeader(isAbstractHeader);
        codeToHeader.put(code, header);
        int curNumLevels = 0;
        // Counts ancestors up to the root, placeholders included; numLevels keeps the largest such
        // depth seen.
        for (DpmHeader h = header; h != root; h = h.getParent()) {
            curNumLevels++;
        }
        numLevels = Math.max(numLevels, curNumLevels);
        ++count;
        return header;
    }
    
    /**
     * Cursor for next(); null means the walk has not started.
     */
    private DpmHeader current = null;
    
    /**
     * @return The number of levels in the hierarchy.
     */
    public int getNumLevels() {
        return numLevels;
    }
    
    /**
     * @return The number of headers in the hierarchy.
     */
    public int getCount() {
        return count;
    }

    /**
     * @return the dim
     */
    public Dim getDim() {
        return dim;
    }
    
    /**
     * @return the templateCode
     */
    public String getTemplateCode() {
        return templateCode;
    }
    
    public DpmHeader next() {
        DpmHeader next = null;
        if (current == null) {
            // The first call returns the root's first child, so at least one header must have been
            // mapped.
            next = root.getChildren().get(0);
        } else if (current.getChildren().isEmpty()) {
            DpmHeader parent = current;
            // At a leaf, climb the ancestors until one has an unvisited child; reaching the root
            // with none left returns null, ending the walk.
            do {
                parent = parent.getParent();
                next = parent.getNextUnvisitedChild();
            } while (next == null && parent.getParent() != null);
        } else {
            next = current.getChildren().get(0);
        }
        current = next;
        if (current != null) {
            // Marking the header lets getNextUnvisitedChild skip it when the walk climbs back to
            // its parent.
            current.visited();
        }
        return current;
    }
}
