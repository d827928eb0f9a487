/*
 * Loads, for a set of line-item keys, the chain of hierarchy levels from each key up to its
 * hierarchy's root, as Cell objects. A caller builds the mapper with the keys, runs the SQL from
 * one of the getSql methods with this same instance as the row mapper, and then reads getCells.
 * The query returns every line item of the matching hierarchies, deepest level first. mapRow walks
 * upward by swapping each handled key in liKeysToCellsMap for its parent key, so one Cell gathers
 * a Level per ancestor. This state is used up as rows arrive, so an instance holds results for one
 * run.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Cell;
import com.ralnoro.stress.config.bean.Level;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.services.AccessControlService;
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

	//key=liKey, List<Cell>=associated Hierarchy cells
	//if a liKey maps to null, we haven't found the associated Hierarchy yet
	private final Map<String, List<Cell>> liKeysToCellsMap = new HashMap<String, List<Cell>>();

	/**
	 * One Cell per requested key, added in the order the keys' rows arrive; getCells returns this
	 * list itself, not a copy.
	 */
	private final List<Cell> allCells;

	public LikeyLevelMapper(Collection<String> liKeys) {
		// Keys are upper-cased here, in the SQL and in mapRow, so matching ignores the case of
		// li_key values.
		for(String liKey : liKeys) liKeysToCellsMap.put(liKey.toUpperCase(), null);
		allCells = new ArrayList<Cell>();
	}

	public Collection<Cell> getCells() {
		return allCells;
	}

	public String getSql(Project project) {
		Collection<String> userWorkGroups = AccessControlService.accessControlService.getUserWorkgroups();
		// The inner select picks hierarchies that contain a requested key the user may read, and
		// that are used by an axis of a sheet template of one of this project's sheets. The user
		// may read a key when it has no READ membership row, or when that row is for one of the
		// user's workgroups.
		String hierWhere = "select distinct hli.hierarchy_definition_sk from hierarchy_line_item hli "
		+ "left join workgroup_membership wm on wm.object_type_cd = '" + ObjectType.DimensionMember.getCode() + "'"
		+ " and wm.object_sk = hli.dimension_member_sk"
		+ " and wm.permission_cd = '" + AccessPermission.READ.getCode() + "'"
		+ " join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk"
		+ " join sheet_template_axis sta on sta.hierarchy_definition_sk = hli.hierarchy_definition_sk"
		+ " join sheet_definition sd on sd.project_definition_sk = "
		+ project.getId() + " and sd.sheet_template_sk = sta.sheet_template_sk"
		+ " where " + Utils.toLists("upper(hli.li_key)", liKeysToCellsMap.keySet(), Utils.VM.Quote)
		+ " and (workgroup_nm is null" + (userWorkGroups.isEmpty() ? "" : " or "
				+ Utils.toLists("workgroup_nm", userWorkGroups, Utils.VM.Quote)) + ")";
		// Passes true: the inner select only picks the hierarchies, so the line items (the
		// ancestors of a requested key too) are filtered by workgroup as well.
		return getSql(hierWhere, true, project);
	}

	/**
	 * Loads the given hierarchies whole, without the project's sheet filter;
	 * Utils.toLists(hierKeys) supplies the text placed inside the in (...) list.
	 */
	public String getSql(Collection<Integer> hierKeys) {
		String hierWhere = Utils.toLists(hierKeys);
		return getSql(hierWhere, true, null);
	}

	private String getSql(String hierWhere, 
						  boolean fullSecure, 
						  final Project project) {

		Collection<String> userWorkGroups = null;
		// The workgroups are read only when fullSecure is set, and the security join and filter
		// below are added under the same flag. Rows then pass when workgroup_nm is null, or, if
		// the user has workgroups, when it is one of them.
		if(fullSecure) {
			userWorkGroups = AccessControlService.accessControlService.getUserWorkgroups(); 
		}

		// The prefix from DimensionMemberMapper goes ahead of the select, which joins
		// dimension_member_resolved by li_key; the project-scoped form is used when a project is
		// given.
		String withSql = project != null ? 
						 DimensionMemberMapper.withDimensionMemberResolved(project.getId(), false) :
						 DimensionMemberMapper.withDimensionMemberResolved();

		// mapRow only picks up a parent row that arrives after its child has registered the parent
		// key, so the level_no-descending order relies on parents having a lower level_no.
		// Example: A at level 3 under B at level 2 under C at level 1 arrive as A, B, C, and A's
		// Cell ends with three Levels.
		return withSql 
				+ " select distinct hli.hierarchy_definition_sk, "
				+ "hli.li_key, hli.parent_li_key, hd.hierarchy_nm, hd.dimension_definition_sk, "
				+ "ol.level_nm, hli.level_no, dm.member_nm, hli.li_order_no, hli.leaf_flg"
				+ " from hierarchy_line_item hli"
				+ (fullSecure ?
				" left join workgroup_membership wm on wm.object_type_cd = '" + ObjectType.DimensionMember.getCode() + "'"
				+ " and wm.object_sk = hli.dimension_member_sk"
				+ " and wm.permission_cd = '" + AccessPermission.READ.getCode() + "'"
				:"")
				+ " join object_level ol on ol.object_sk = hli.hierarchy_definition_sk"
				+ " and ol.object_type_cd = '" + ObjectType.Hierarchy.getCode() + "'"
				+ " and hli.level_no = ol.level_no" //we're retrieving hits to levels for this object, so the level no shouldn't change
				+ " join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk"
				+ " join dimension_member_resolved dm on dm.li_key = hli.li_key"
				+ " where hli.hierarchy_definition_sk in (" + hierWhere + ")"
				+ (fullSecure ?
				" and (workgroup_nm is null" + (userWorkGroups.isEmpty() ? "" : " or "
				+ Utils.toLists("workgroup_nm", userWorkGroups, Utils.VM.Quote)) + ")":"")
				+ " order by hli.hierarchy_definition_sk, hli.level_no desc, hli.li_order_no desc"; //depth first search
	}

	@Override
	public String mapRow(ResultSet rs, int rowNum) throws SQLException {
        String liKey = rs.getString("li_key").toUpperCase();
		if(liKeysToCellsMap.keySet().contains(liKey)) { //optimization to limit mem when doing full key scan			
			List<Cell> cells = liKeysToCellsMap.get(liKey);
			// A null list means the key was requested and this is its first row, so a Cell is
			// started for this row's hierarchy. A requested key that is an ancestor of another
			// requested key already holds the descendant's list by the time its row comes, so it
			// adds its level to that Cell instead of starting one.
			if(cells == null) {
				cells = new ArrayList<Cell>();
				liKeysToCellsMap.put(liKey, cells); //we've scanned a branch. keep rolling up
				Cell cell = new Cell(rs.getString("hierarchy_nm"), rs.getInt("dimension_definition_sk"));
				cell.setHierarchyKey(rs.getInt("hierarchy_definition_sk"));
				cells.add(cell);
				allCells.add(cell);
			}
			// Every Cell carried by this key gets this row as one more Level, so a shared ancestor
			// adds itself to each descendant Cell that reached it.
			for(Cell cell : cells) {
				cell.addLevel(new Level(rs.getString("level_nm"), 
						  				rs.getString("member_nm"), 
						  				rs.getInt("level_no"),
						  				rs.getString("li_key"),
						  				rs.getInt("leaf_flg") != 0));
			}
			// Dropping the key before registering the parent keeps a later row with the same key
			// from being applied again, and hands the walk on to the parent key.
			liKeysToCellsMap.remove(liKey);
			String parentLiKey = rs.getString("parent_li_key");
			if(parentLiKey != null) {
				parentLiKey = parentLiKey.toUpperCase(); //switch up to speed searching
				List<Cell> parentCells = liKeysToCellsMap.get(parentLiKey);
				// When two branches meet at the same parent, the lists are merged so the parent's
				// row reaches every Cell from both; otherwise the parent key takes this list over.
				if(parentCells != null) {
					parentCells.addAll(cells);
				} else {
					liKeysToCellsMap.put(parentLiKey.toUpperCase(), cells);
				}
			}
		}
		// The upper-cased key is returned for every row, handled or not; the real results are in
		// getCells.
		return liKey;
	}
}
