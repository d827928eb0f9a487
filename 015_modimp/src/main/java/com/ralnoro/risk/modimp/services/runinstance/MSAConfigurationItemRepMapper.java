/*
 * Builds one configuration item from the current result set row. The four text columns are copied
 * as read. The three decimal columns and two integer columns go through shared JDBC helpers, so
 * those helpers decide how a SQL null in them is handled.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.runinstance.reps.MSAConfigurationItemRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a result set row to an MSA configuration item.
 */
class MSAConfigurationItemRepMapper implements RowMapper<MSAConfigurationItemRep> {

    private static final String SHOCK_NAME_FIELD = "shock_nm";

    private static final String SOURCE_NAME_FIELD = "source_nm";

    private static final String SOURCE_TYPE_CD_FIELD = "source_type_cd";

    private static final String PERTURB_TYPE_CD_FIELD = "perturb_type_cd";

    private static final String SHOCK_VAL_FIELD = "shock_val";

    private static final String CAP_VAL_FIELD = "cap_val";

    private static final String FLOOR_VAL_FIELD = "floor_val";

    private static final String FADE_IN_FIELD = "fade_in";

    private static final String FADE_OUT_FIELD = "fade_out";

    /**
     * The row index argument is never read, so callers may pass any value; the grouping extractor
     * passes 0.
     */
    @Override
    public MSAConfigurationItemRep mapRow(ResultSet rs, int i) throws SQLException {
        MSAConfigurationItemRep pm = new MSAConfigurationItemRep();
        // The shock name column fills the scenario name. Each column named in the constants must
        // be in the query's select list, or the JDBC getter throws a SQLException.
        pm.setScenarioName(rs.getString(SHOCK_NAME_FIELD));
        pm.setSourceName(rs.getString(SOURCE_NAME_FIELD));
        pm.setSourceType(rs.getString(SOURCE_TYPE_CD_FIELD));
        pm.setPerturbType(rs.getString(PERTURB_TYPE_CD_FIELD));
        pm.setShockValue(JdbcUtil.readSqlBigDecimal(rs, SHOCK_VAL_FIELD));
        pm.setCap(JdbcUtil.readSqlBigDecimal(rs, CAP_VAL_FIELD));
        pm.setFloor(JdbcUtil.readSqlBigDecimal(rs, FLOOR_VAL_FIELD));
        pm.setFadeIn(JdbcUtil.getBigInt(rs, FADE_IN_FIELD));
        pm.setFadeOut(JdbcUtil.getBigInt(rs, FADE_OUT_FIELD));
        return pm;
    }

}
