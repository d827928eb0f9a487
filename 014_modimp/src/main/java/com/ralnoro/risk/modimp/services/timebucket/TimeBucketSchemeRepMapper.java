/*
 * Maps one time_bucket_scheme row to a TimeBucketSchemeRep. Column names go through the inherited
 * getFieldName, which is given the prefix passed to the constructor. The base class fills the
 * common and modeling-system fields.
 */
package com.ralnoro.risk.modimp.services.timebucket;

import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.mapper.ModelingSystemMipEntityRepMapperBase;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowBucketType;
import com.ralnoro.risk.modimp.services.runinstance.reps.DistributionMethod;
import com.ralnoro.risk.modimp.services.runinstance.reps.Interval;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class TimeBucketSchemeRepMapper extends ModelingSystemMipEntityRepMapperBase<TimeBucketSchemeRep>
        implements RowMapper<TimeBucketSchemeRep> {

    public static final String TABLE_NAME = "time_bucket_scheme";
    public static final String KEY_FIELD = "time_bucket_scheme_sk";
    public static final String NAME_FIELD = "time_bucket_scheme_nm";
    public static final String DESCRIPTION_FIELD = "time_bucket_scheme_desc";
    public static final String DISTR_METHOD_FIELD = "distribution_method_cd";
    public static final String DISTRIBUTION_RATIO_FIELD = "distribution_rate";
    public static final String BUCKET_TYPE_FIELD = "bucket_type_cd";
    public static final String TIME_POINT_COUNT_FIELD = "time_point_cnt";
    public static final String MAX_TIME_POINT_UNIT_FIELD = "max_time_point_unit_cd";
    public static final String MAX_TIME_POINT_VALUE_FIELD = "max_time_point_val";
  
    public static final String TIME_BUCKET_SCHEME_NM_UX = "time_bucket_scheme_nm_ux";
    public static final String TIME_POINT_PK = "time_points_pk";
 

    
    /**
     * Delegates with an empty prefix string.
     */
    public TimeBucketSchemeRepMapper() {
        this("");
    }

    public TimeBucketSchemeRepMapper(String columnPrefix) {
        super(columnPrefix);
    }

    @Override
    public TimeBucketSchemeRep mapRow(ResultSet rs, int rowNum) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull separates a missing key from key 0; a null key
        // gives a null result.
        int key = rs.getInt(getFieldName(KEY_FIELD));
        if (rs.wasNull()) {
            return null;
        }
        TimeBucketSchemeRep pm = new TimeBucketSchemeRep();
        pm.setSk(key);
        pm.setName(rs.getString(getFieldName(NAME_FIELD)));
        pm.setDescription(rs.getString(getFieldName(DESCRIPTION_FIELD)));
        // Enum.valueOf throws on a null or unrecognized code, so rows need valid distribution
        // method, bucket type and unit codes.
        pm.setDefaultDistributionMethod(DistributionMethod.valueOf(rs
                .getString(getFieldName(DISTR_METHOD_FIELD))));
        pm.setDistributionRate(JdbcUtil.readSqlBigDecimal(rs, getFieldName(DISTRIBUTION_RATIO_FIELD)));
        pm.setBucketType(CashFlowBucketType.valueOf(rs
                .getString(getFieldName(BUCKET_TYPE_FIELD))));
        pm.setTimePointCount(rs.getInt(getFieldName(TIME_POINT_COUNT_FIELD)));
        Interval maxTimePointUnit = Interval.valueOf(rs.getString(getFieldName(MAX_TIME_POINT_UNIT_FIELD)));
        int maxTimePointValue = rs.getInt(getFieldName(MAX_TIME_POINT_VALUE_FIELD));
        pm.setMaxTimePointUnit(maxTimePointUnit);
        pm.setMaxTimePointValue(maxTimePointValue);
        // The label is the value, a space and the unit's database string, so 12 gives "12 "
        // followed by that unit's text.
        pm.setMaxTimePointLabel(maxTimePointValue + " " + Messages.getDbString(maxTimePointUnit));
        pm.setDeveloper(rs.getString(getFieldName("developer_nm")));
        // Common and modeling-system fields are filled last, after the scheme-specific columns.
        initCommonFields(pm, rs, rowNum);
        initModelingSystem(pm, rs, rowNum);
        return pm;
		
	}
}
