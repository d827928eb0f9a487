/*
 * Loads dimension crossing definitions with their sets, member sets and members in one left-joined
 * query, and folds the flat rows back into an object tree. The query opens with the common table
 * expressions from DimensionMemberMapper.withDimensionMemberResolved(), so its single "?" must be
 * bound when run. mapRow fills the dimCrossings map across calls, so one mapper instance must see
 * every row of a query. getDimensionCrossings is read after the query finishes. The ordering by
 * set name and then li_key fixes the order in which children are added.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.DimensionCrossing;
import com.ralnoro.stress.config.bean.DimensionCrossingMember;
import com.ralnoro.stress.config.bean.DimensionCrossingMemberSet;
import com.ralnoro.stress.config.bean.DimensionCrossingSet;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public class DimensionCrossingMapper implements RowMapper<DimensionCrossing> {
    /**
     * Holds one DimensionCrossing per dimcrossing_definition_sk across all mapRow calls. Nothing
     * here clears it, so reusing the instance for a second query keeps the earlier definitions.
     */
    private Map<Integer, DimensionCrossing> dimCrossings = new HashMap<Integer, DimensionCrossing>();
    /**
     * Appended after any where clause by both getSql variants, so rows of one set arrive together
     * and members are added in li_key order.
     */
    private static final String COMMON_ORDERING = " order by dcs.dimcrossing_set_nm, dm.li_key";

    /**
     * Member sets are tied to sets through owner_x_object, matched on owner and object type codes,
     * not through a direct key. The left joins keep a definition with no sets, a set with no
     * member sets and a member set with no members, filling the missing columns with NULL. The ms_
     * aliases keep member-set audit columns apart from the definition columns of the same names.
     */
    public String getCommonSql() {
        String sql = DimensionMemberMapper.withDimensionMemberResolved();
        sql += " select dcd.dimcrossing_definition_sk, dcd.dimcrossing_definition_nm, dcd.file_nm, dcd.dimcrossing_definition_desc,";
        sql += " dcd.created_user_id, dcd.created_dttm, dcd.updated_user_id, dcd.updated_dttm,";
        sql += " dcs.dimcrossing_set_sk, dcs.dimcrossing_set_nm,";
        sql += " dcms.dimcrossing_member_set_sk, dcms.dimension_definition_sk, dcms.dimcrossing_member_set_nm,";
        sql += " dcms.created_user_id as ms_created_user_id, dcms.created_dttm as ms_created_dttm, dcms.updated_user_id as ms_updated_user_id, dcms.updated_dttm as ms_updated_dttm,";
        sql += " dcm.dimcrossing_member_sk, dcm.dimension_member_sk,";
        sql += " dm.li_key, dm.member_nm";
        sql += " from dimcrossing_definition dcd";
        sql += " left join dimcrossing_set dcs on dcs.dimcrossing_definition_sk = dcd.dimcrossing_definition_sk";
        sql += " left join owner_x_object oxo on oxo.owner_type_cd = '" + ObjectType.DimensionCrossingSet.getCode() + "'";
        sql += " and oxo.owner_sk = dcs.dimcrossing_set_sk";
        sql += " and oxo.object_type_cd = '" + ObjectType.DimensionCrossingMemberSet.getCode() + "'";
        sql += " left join dimcrossing_member_set dcms on oxo.object_sk = dcms.dimcrossing_member_set_sk";
        sql += " left join dimcrossing_member dcm on dcms.dimcrossing_member_set_sk = dcm.dimcrossing_member_set_sk";
        sql += " left join dimension_member_resolved dm on dm.dimension_member_sk = dcm.dimension_member_sk";
        return sql;
    }

    /**
     * With no keys there is no where clause and every definition is loaded. getSql(3, 7) adds a
     * Utils.toLists condition on dcd.dimcrossing_definition_sk for 3 and 7 before the ordering.
     */
    public String getSql(int... dimCrossingIds) {
        String sql = getCommonSql();
        if (dimCrossingIds.length > 0) {
            sql += " where " + Utils.toLists("dcd.dimcrossing_definition_sk", dimCrossingIds);
        }
        sql += COMMON_ORDERING;
        return sql;
    }

    /**
     * Matches the name exactly, ignoring case. Single quotes are doubled, so a'b is written as
     * 'a''b'. A null name goes through String.valueOf and becomes the text null.
     */
    public String getSql(String dimCrossingName) {
        String sql = getCommonSql();
        sql += " where lower(dcd.dimcrossing_definition_nm)=lower('" + String.valueOf(dimCrossingName).replace("'", "''") + "')";
        sql += COMMON_ORDERING;
        return sql;
    }

    /**
     * Copies the distinct definitions in HashMap iteration order, not query order.
     */
    public List<DimensionCrossing> getDimensionCrossings() {
        List<DimensionCrossing> dimCrossingsList = new ArrayList<DimensionCrossing>(dimCrossings.size());
        dimCrossingsList.addAll(dimCrossings.values());
        return dimCrossingsList;
    }

    @Override
    public DimensionCrossing mapRow(ResultSet rs, int rowNum) throws SQLException {
        DimensionCrossing dimCrossing;
        DimensionCrossingSet dimCrossingSet;
        DimensionCrossingMemberSet dimCrossingMemberSet;
        int dimCrossingId;
        int dimCrossingSetId;
        int dimCrossingMemberSetId;

        dimCrossingId = rs.getInt("dimcrossing_definition_sk");
        if ((dimCrossing = dimCrossings.get(dimCrossingId)) == null) {
            dimCrossings.put(dimCrossingId,
                    dimCrossing = new DimensionCrossing(
                            dimCrossingId,
                            rs.getString("dimcrossing_definition_nm"),
                            rs.getString("file_nm"),
                            rs.getString("dimcrossing_definition_desc"),
                            rs.getString("created_user_id"),
                            rs.getString("updated_user_id"),
                            rs.getTimestamp("created_dttm"),
                            rs.getTimestamp("updated_dttm")
                    ));
            dimCrossings.put(dimCrossingId, dimCrossing);
        }

        // getInt returns 0 for SQL NULL. A definition with no sets yields a NULL set key, and the
        // check against 0 leaves it with no sets and skips the lower levels.
        dimCrossingSetId = rs.getInt("dimcrossing_set_sk");
        if (dimCrossingSetId > 0) {
            // The lookup is scoped to this definition, so a second row for set 5 reuses the set
            // created by the first.
            if ((dimCrossingSet = dimCrossing.getDimensionCrossingSet(dimCrossingSetId)) == null) {
                dimCrossing.addDimensionCrossingSet(
                        dimCrossingSet = new DimensionCrossingSet(
                                dimCrossingSetId,
                                dimCrossingId,
                                rs.getString("dimcrossing_set_nm")
                        ));
            }

            // A NULL member set key from the owner_x_object join reads as 0, so a set without
            // member sets stays empty.
            dimCrossingMemberSetId = rs.getInt("dimcrossing_member_set_sk");
            if (dimCrossingMemberSetId > 0) {
                if ((dimCrossingMemberSet = dimCrossingSet.getDimensionCrossingMemberSet(dimCrossingMemberSetId)) == null) {
                    dimCrossingSet.addDimensionCrossingMemberSet(
                            dimCrossingMemberSet = new DimensionCrossingMemberSet(
                                    dimCrossingMemberSetId,
                                    rs.getInt("dimension_definition_sk"),
                                    rs.getString("dimcrossing_member_set_nm"),
                                    rs.getString("ms_created_user_id"),
                                    rs.getString("ms_updated_user_id"),
                                    rs.getTimestamp("ms_created_dttm"),
                                    rs.getTimestamp("ms_updated_dttm")
                            ));
                }

                // Members have no lookup, unlike the levels above, so each row with a positive
                // member key adds one member.
                int dimCrossingMemberId = rs.getInt("dimcrossing_member_sk");
                if (dimCrossingMemberId > 0) {
                    dimCrossingMemberSet.addDimensionCrossingMember(new DimensionCrossingMember(
                            dimCrossingMemberId,
                            rs.getInt("dimcrossing_member_set_sk"),
                            rs.getInt("dimension_member_sk"),
                            rs.getString("li_key"),
                            rs.getString("member_nm")
                    ));
                }
            }
        }

        return dimCrossing;
    }

}
