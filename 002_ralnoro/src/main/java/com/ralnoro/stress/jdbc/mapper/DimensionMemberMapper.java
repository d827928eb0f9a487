/*
 * Builds the leading with clause, which defines dimension_member_filter and
 * dimension_member_resolved, for queries in other mappers that select from
 * dimension_member_resolved. Each public variant only supplies an extra join, an extra condition
 * or a project key to one private builder. That builder always leaves exactly one "?" compared
 * with dmd.created_dttm. mapRow reuses BaseDimensionMemberMapper for the common columns and adds
 * the level number.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public class DimensionMemberMapper extends BaseDimensionMemberMapper implements RowMapper<DimensionMember> {

    /**
     * No extra join or condition, so every li_key gets its highest dimension_member_detail_sk
     * created at or before the bound value.
     */
    public static String withDimensionMemberResolved() {
        return withDimensionMemberResolved(null, null, 0);
    }

    /**
     * Limits candidate details to members that are line items of the given hierarchy.
     */
    public static String withDimensionMemberResolved(int hierKey) {
        return withDimensionMemberResolved(
                " join hierarchy_line_item hli on hli.dimension_member_sk = dmd.dimension_member_sk" +
                        " and hli.hierarchy_definition_sk = " + hierKey,
                null, 0);
    }

    /**
     * Limits candidate details to members of dimensions whose dimension_cd equals the type's code.
     */
    public static String withDimensionMemberResolved(Dimension.DimensionType type) {
        return withDimensionMemberResolved(
                " join dimension_member dm on dm.dimension_member_sk = dmd.dimension_member_sk" +
                        " join dimension_definition dd on dd.dimension_definition_sk = dm.dimension_definition_sk" +
                        " and dd.dimension_cd = " + type.getCode(),
                null, 0);
    }

    public static String withDimensionMemberResolvedHK(Collection<Integer> hierKeys) {
        return withDimensionMemberResolved(
                " join hierarchy_line_item hli on hli.dimension_member_sk = dmd.dimension_member_sk" +
                        " and " + Utils.toLists("hli.hierarchy_definition_sk", hierKeys), null, 0);
    }

    /**
     * Hierarchy keys are taken from the hierarchies through the "Id" argument to Utils.toLists.
     */
    public static String withDimensionMemberResolvedHL(Collection<Hierarchy> hiers) {
        return withDimensionMemberResolved(
                " join hierarchy_line_item hli on hli.dimension_member_sk = dmd.dimension_member_sk" +
                        " and " + Utils.toLists("hli.hierarchy_definition_sk", hiers, "Id"), null, 0);
    }

    /**
     * Compares li_key ignoring case, with single quotes doubled. A null key becomes the text null.
     */
    public static String withDimensionMemberResolved(String liKey) {
        return withDimensionMemberResolved(null, "UPPER(dmd.li_key) = UPPER('" + String.valueOf(liKey).replace("'", "''") + "')", 0);
    }

    public static String withDimensionMemberResolved(String[] liKeys) {
        return withDimensionMemberResolved(null, Utils.toLists("UPPER(dmd.li_key)", liKeys, Utils.VM.Quote, Utils.VM.Upper), 0);
    }

    public static String withDimensionMemberResolvedP(String[] periodIds) {
        return withDimensionMemberResolved(null, Utils.toLists("dmd.period_id", periodIds, Utils.VM.Quote), 0);
    }

    public static String withDimensionMemberResolved(List<Dimension> dims) {
        return withDimensionMemberResolved(" join dimension_member dm on dm.dimension_member_sk = dmd.dimension_member_sk" +
                " and " + Utils.toLists("dm.dimension_definition_sk", dims, "Id"), null, 0);
    }

    /**
     * Limits candidates to members used on the axes of the project's sheet templates. With
     * addHidden, projectId becomes the builder's third argument, which adds the union branch. A
     * projectId of 0 turns that branch off even when addHidden is true, because the builder tests
     * the value against 0.
     */
    public static String withDimensionMemberResolved(int projectId, boolean addHidden) {
        return withDimensionMemberResolved(
                " join hierarchy_line_item hli on hli.dimension_member_sk = dmd.dimension_member_sk" +
                        " join sheet_template_axis sta on sta.hierarchy_definition_sk = hli.hierarchy_definition_sk" +
                        " join sheet_definition sd on sd.sheet_template_sk = sta.sheet_template_sk" +
                        " and sd.project_definition_sk = " + projectId,
                null, addHidden ? projectId : 0);
    }

    public static String withDimensionMemberResolvedS(int sheetKey) {
        return withDimensionMemberResolved(
                " join hierarchy_line_item hli on hli.dimension_member_sk = dmd.dimension_member_sk" +
                        " join sheet_template_axis sta on sta.hierarchy_definition_sk = hli.hierarchy_definition_sk" +
                        " join sheet_definition sd on sd.sheet_template_sk = sta.sheet_template_sk" +
                        " and sd.sheet_definition_sk = " + sheetKey,
                null, 0);
    }

    public static String withDimensionMemberResolvedSt(int sheetTemplateKey) {
        return withDimensionMemberResolved(
                " join hierarchy_line_item hli on hli.dimension_member_sk = dmd.dimension_member_sk" +
                        " join sheet_template_axis sta on sta.hierarchy_definition_sk = hli.hierarchy_definition_sk" +
                        " and sta.sheet_template_sk = " + sheetTemplateKey,
                null, 0);
    }

    /*
     * Builds the dimension_member_filter and dimension_member_resolved CTEs, which keep the latest
     * member detail per li_key created at or before the timestamp bound to the "?" parameter.
     */
    private static String withDimensionMemberResolved(String joinClause, String whereClause, int addHiddenForProjectKey) {
        // Without a project key, the result reads: with dimension_member_filter as (select
        // max(...) from dimension_member_detail dmd, then the join, then where dmd.created_dttm <=
        // ? and the condition, then group by dmd.li_key), dimension_member_resolved as (...). With
        // a key, the join and condition move into an in (...) subquery unioned with the project
        // branch, and the "?" moves to the outer where clause.
        String sql = "with dimension_member_filter as (select max(dmd.dimension_member_detail_sk) as dimension_member_detail_sk" +
                " from dimension_member_detail dmd";
        // With hidden members the timestamp bound applies once, outside the union of candidate details.
        if(addHiddenForProjectKey!=0) {
            // Opens the subquery that the union branch closes with its final parenthesis, so this
            // branch and the union branch must stay paired.
            sql += " where dmd.created_dttm <= ? and dmd.dimension_member_detail_sk in (select dmd.dimension_member_detail_sk" +
                    " from dimension_member_detail dmd";
        }

        if (joinClause != null) {
            sql += joinClause;
        }
        // Inside the subquery, where 1=1 lets the optional condition always start with and.
        sql += addHiddenForProjectKey!=0 ? " where 1=1" : " where dmd.created_dttm <= ?";
        if (whereClause != null) {
            sql += " and " + whereClause;
        }

        if(addHiddenForProjectKey!=0) {
            // The union only collects candidate details; the outer bound and grouping keep one per li_key.
            sql+=" union select dmd.dimension_member_detail_sk FROM dimension_member_detail dmd"+
                    " JOIN hierarchy_line_item hli ON hli.dimension_member_sk = dmd.dimension_member_sk"+
                    " JOIN hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk and hd.default_hierarchy_flg = '1'"+
                    " JOIN project_dimension pd on pd.dimension_definition_sk = hd.dimension_definition_sk"+
                    " and pd.project_definition_sk = "+addHiddenForProjectKey+")";
        }
        // Taking the max detail key per li_key keeps one detail per li_key. In the hidden case
        // this grouping belongs to the outer query, after the union.
        sql += " group by dmd.li_key";
        sql+="),";

        // Joins the chosen details back to dimension_member to add dimension_definition_sk, so
        // callers can filter on dimension.
        sql+=" dimension_member_resolved as (select dm.dimension_definition_sk, dmd.* from dimension_member_detail dmd" +
                " join dimension_member dm on dm.dimension_member_sk = dmd.dimension_member_sk" +
                " join dimension_member_filter dmf on dmf.dimension_member_detail_sk = dmd.dimension_member_detail_sk)";
        // Ends without a trailing comma or select, so the caller appends its own select directly.
        return sql;
    }

    @Override
    public DimensionMember mapRow(ResultSet rs, int rowNum) throws SQLException {
        DimensionMember dm = super.mapRow(rs, rowNum, new DimensionMember());
        dm.setLevelNum(rs.getInt("level_no"));
        return dm;
    }

}
