/*
 * Maps a cash_flow_analysis row to a CashFlowAnalysisRep and tests whether a joined row carries
 * analysis data; column names can be prefixed through the base class.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.mapper.RepMapperBase;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CashFlowAnalysisRepMapper extends RepMapperBase<CashFlowAnalysisRep> {

  public static final String TABLE_NAME = "cash_flow_analysis";

  public static final String RUN_INST_KEY_FIELD = "run_instance_sk";
  public static final String TIME_BUCKET_SCHEME_SK_FIELD = "time_bucket_scheme_sk";
  public static final String DURATION_CD_FIELD = "duration_cd";
  public static final String ALL_CASHFLOWLEGS_FLG_FIELD = "all_cashflowlegs_flg";

  public static final String CASH_FLOW_ANALYSIS_FK03 = "cash_flow_analysis_fk03";


  public CashFlowAnalysisRepMapper() {
    super("");
  }

  public CashFlowAnalysisRepMapper(String columnPrefix) {
    super(columnPrefix);
  }

  @Override
  public CashFlowAnalysisRep mapRow(ResultSet rs, int rowNum) throws SQLException {
    CashFlowAnalysisRep pm = new CashFlowAnalysisRep();
    pm.setTimeBucketSchemeSk(rs.getInt(TIME_BUCKET_SCHEME_SK_FIELD));
    pm.setDuration(CashFlowAnalysisRep.CashFlowAnalysisDuration.valueOf(rs.getString(DURATION_CD_FIELD)));
    Boolean allCfLegsFlg = rs.getBoolean(getFieldName(ALL_CASHFLOWLEGS_FLG_FIELD));
    // getBoolean returns false for SQL NULL, so wasNull keeps the flag unset instead of recording
    // false.
    if (!rs.wasNull()) {
      pm.setIncludeAllCashFlowLegs(allCfLegsFlg);
    }  

    return pm;
  }

  /**
   * True when the run instance key column is non-null.
   */
  public boolean hasData(ResultSet rs) throws SQLException {
    return rs.getBigDecimal(getFieldName(RUN_INST_KEY_FIELD)) != null;
  }


}
