/*
 * Loads dimension crossing member sets with their members and resolved li_key and member name. It
 * folds the one-row-per-member result into one object per set. The static getSql starts with the
 * dimension_member_resolved common table expression, so its "?" needs a value when run. mapRow
 * accumulates into memberSetMap, and getDimensionCrossingMemberSets returns the distinct sets
 * afterwards.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.DimensionCrossingMember;
import com.ralnoro.stress.config.bean.DimensionCrossingMemberSet;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public class DimensionCrossingMemberSetMapper implements RowMapper<DimensionCrossingMemberSet> {
    /**
     * One member set per dimcrossing_member_set_sk, shared across all mapRow calls of this
     * instance.
     */
    private Map<Integer, DimensionCrossingMemberSet> memberSetMap = new HashMap<Integer, DimensionCrossingMemberSet>();

    /**
     * With no keys, every member set is selected. There is no order by clause, so member order
     * follows whatever order the database returns rows in.
     */
    public static String getSql(int... keys) {
        String sql = DimensionMemberMapper.withDimensionMemberResolved();
        sql += " select dcms.dimcrossing_member_set_sk, dcms.dimension_definition_sk, dcms.dimcrossing_member_set_nm,";
        sql += " dcms.created_user_id as ms_created_user_id, dcms.created_dttm as ms_created_dttm, dcms.updated_user_id as ms_updated_user_id, dcms.updated_dttm as ms_updated_dttm,";
        sql += " dcm.dimcrossing_member_sk, dcm.dimension_member_sk,";
        sql += " dm.li_key, dm.member_nm";
        sql += " from dimcrossing_member_set dcms";
        sql += " left join dimcrossing_member dcm on dcms.dimcrossing_member_set_sk = dcm.dimcrossing_member_set_sk";
        sql += " left join dimension_member_resolved dm on dm.dimension_member_sk = dcm.dimension_member_sk";
        if (keys.length > 0) {
            sql += " where " + Utils.toLists("dcms.dimcrossing_member_set_sk", keys);
        }
        return sql;
    }

    /**
     * Returns a fresh list in HashMap order, so callers can change it without touching the map.
     */
    public List<DimensionCrossingMemberSet> getDimensionCrossingMemberSets() {
        return new ArrayList<DimensionCrossingMemberSet>(memberSetMap.values());
    }

    @Override
    public DimensionCrossingMemberSet mapRow(ResultSet rs, int rowNum) throws SQLException {
        DimensionCrossingMemberSet dimCrossingMemberSet;
        int dimCrossingMemberSetId;

        // This key comes from the base table of the query, not from a left join, so it is present
        // on every row.
        dimCrossingMemberSetId = rs.getInt("dimcrossing_member_set_sk");
        if ((dimCrossingMemberSet = memberSetMap.get(dimCrossingMemberSetId)) == null) {
            memberSetMap.put(dimCrossingMemberSetId,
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

        // A set without members has a NULL member key, which getInt reads as 0. The set is still
        // kept, with no members.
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

        // The same set object comes back for each of its rows.
        return dimCrossingMemberSet;
    }

}
