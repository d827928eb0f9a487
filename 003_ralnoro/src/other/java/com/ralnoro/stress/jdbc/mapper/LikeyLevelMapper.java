/*
 * Finds, for a set of line-item keys, the chain of hierarchy levels above each key and groups
 * those levels into Cell objects. The constructor records the keys in upper case. One getSql
 * overload must run before the query, because the project-based one reads the pending keys that
 * mapRow later removes. mapRow returns each row's key, but the real output is the list gathered in
 * allCells and read through getCells.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Cell;
import com.ralnoro.stress.config.bean.Level;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.services.IAccessControlService;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public class LikeyLevelMapper implements RowMapper<String> {
    /**
     * Maps each pending upper-case key to the cells that still need its level; null means a
     * requested key not yet met.
     */
    private final Map<String, List<Cell>> liKeysToCellsMap = new HashMap<>();
    private final List<Cell> allCells;

    public LikeyLevelMapper(final Collection<String> liKeys) {
        for (final String liKey : liKeys) {
            liKeysToCellsMap.put(liKey.toUpperCase(), null);
        }
        allCells = new ArrayList<>();
    }

    public Collection<Cell> getCells() {
        return allCells;
    }

    /**
     * Picks the hierarchies that hold any requested key and are used by an axis of a sheet
     * template in this project's sheets, where that line item has no READ workgroup membership or
     * has one in a workgroup of the current user.
     */
    public String getSql(final int projectKey, final IAccessControlService accessControlService) {
        final Collection<String> userWorkGroups = accessControlService.getUserWorkgroups();
        final String hierWhere = new StringBuilder().append("select distinct hli.hierarchy_definition_sk from hierarchy_line_item hli ")
                .append("left join workgroup_membership wm on wm.object_type = '").append(ObjectType.HierarchyLineItem.getCode()).append("'")
                .append(" and wm.object_sk = hli.hierarchy_line_item_sk")
                .append(" and wm.permission_cd = '").append(AccessPermission.READ.getCode()).append("'")
                .append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk")
                .append(" join sheet_template_axis sta on sta.hierarchy_definition_sk = hli.hierarchy_definition_sk")
                .append(" join sheet_definition sd on sd.project_definition_sk = ").append(projectKey)
                .append(" and sd.sheet_template_sk = sta.sheet_template_sk")
                .append(" where ").append(Utils.toLists("upper(hli.li_key)", liKeysToCellsMap.keySet(), Utils.VM.Quote))
                .append(" and (workgroup_nm is null").append(!userWorkGroups.isEmpty() ? " or " + Utils.toLists("workgroup_nm", userWorkGroups, Utils.VM.Quote) : "").append(")")
                .toString();
        return getSql(hierWhere, true, accessControlService);
    }

    public String getSql(final Collection<Integer> hierKeys, final IAccessControlService accessControlService) {
        // The hierarchy keys are rendered by Utils.toLists into the in list as given, with no
        // project or workgroup test on which hierarchies are chosen.
        final String hierWhere = Utils.toLists(hierKeys);
        return getSql(hierWhere, true, accessControlService);
    }

    /**
     * When fullSecure is true, the line items themselves are filtered by workgroup; a subquery in
     * hierWhere filters only which hierarchies are read, not their line items.
     */
    private String getSql(final String hierWhere, final boolean fullSecure, final IAccessControlService accessControlService) {
        Collection<String> userWorkGroups = null;
        if (fullSecure) {
            userWorkGroups = accessControlService.getUserWorkgroups();
        }
        // Returns every line item of the chosen hierarchies with its level name and its
        // hierarchy's name and version, sorted by hierarchy and then by level_no and li_order_no
        // descending, an order mapRow relies on to meet a child before its parent.
        return new StringBuilder().append("select distinct hli.hierarchy_definition_sk, hli.li_key, hli.parent_li_key, hd.hierarchy_nm, hd.hierarchy_version_txt, ")
                .append("hl.level_nm, hli.level_no, hli.member_nm, hli.li_order_no, hli.leaf_flg from hierarchy_line_item hli")
                .append(fullSecure ? " left join workgroup_membership wm on wm.object_type = '" + ObjectType.HierarchyLineItem.getCode() + "'" +
                        "                               and wm.object_sk = hli.hierarchy_line_item_sk" +
                        "                               and wm.permission_cd = '" + AccessPermission.READ.getCode() + "'" : "")
                .append(" join hierarchy_level hl on hl.hierarchy_definition_sk = hli.hierarchy_definition_sk and hli.level_no = hl.level_no")
                .append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk")
                .append(" where hli.hierarchy_definition_sk in (").append(hierWhere).append(")")
                .append(fullSecure ? " and (workgroup_nm is null" + (!userWorkGroups.isEmpty() ? " or " + Utils.toLists("workgroup_nm", userWorkGroups, Utils.VM.Quote) : "") + ")" : "")
                .append(" order by hli.hierarchy_definition_sk, hli.level_no desc, hli.li_order_no desc")
                .toString();

    }

    @Override
    public String mapRow(final ResultSet rs, final int row) throws SQLException {
        final String liKey = rs.getString("li_key").toUpperCase();
        if (liKeysToCellsMap.keySet().contains(liKey)) {
            List<Cell> cells = liKeysToCellsMap.get(liKey);
            // The first row for a requested key starts one Cell for that row's hierarchy; the
            // version sentinel becomes an empty string.
            if (cells == null) {
                cells = new ArrayList<>();
                liKeysToCellsMap.put(liKey, cells);
                final Cell cell = new Cell(rs.getString("hierarchy_nm"), rs.getString("hierarchy_version_txt"));
                if (cell.getHierarchyVersion().equals("__NO__VERSION__")) {
                    cell.setHierarchyVersion("");
                }
                cell.setHierarchyKey(rs.getInt("hierarchy_definition_sk"));
                cells.add(cell);
                allCells.add(cell);
            }

            // Adds this row's level to every cell waiting on the key, then drops the key, so later
            // rows with that key are ignored unless it is re-added as a parent.
            for (final Cell cell : cells) {
                cell.addLevel(new Level(rs.getString("level_nm"), rs.getString("member_nm"), rs.getInt("level_no"), rs.getString("li_key"),
                        rs.getInt("leaf_flg") != 0));
            }
            liKeysToCellsMap.remove(liKey);

            // rows come deepest level first, so the parent inherits the cells collected so far
            String parentLiKey = rs.getString("parent_li_key");
            if (parentLiKey != null) {
                parentLiKey = parentLiKey.toUpperCase();
                // A requested key still unseen also gives null here, so it takes over the child's
                // list and gets no Cell of its own. Example: for requested C with parent B and
                // grandparent A, row C creates a cell and maps B to it, row B adds its level and
                // maps A, and row A finishes the cell with levels C, B, A.
                final List<Cell> parentCells = liKeysToCellsMap.get(parentLiKey);
                if (parentCells != null) {
                    parentCells.addAll(cells);
                } else {
                    liKeysToCellsMap.put(parentLiKey.toUpperCase(), cells);
                }
            }
        }
        return liKey;
    }
}
