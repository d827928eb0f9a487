/*
 * Folds joined rows into one CashFlowAnalysisRep per run_instance_sk, attaching a cash flow leg
 * from each row unless the analysis says all legs are included.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.model.CashFlowLegRepMapper;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class CashFlowAnalysisResultSetExtractor implements ResultSetExtractor<List<CashFlowAnalysisRep>> {

  private static final String RUN_INSTANCE_SK_FIELD = "run_instance_sk";

  @Override
  public List<CashFlowAnalysisRep> extractData(ResultSet rs)
      throws SQLException, DataAccessException {  
    // LinkedHashMap keeps the analyses in the order their keys first appear.
    LinkedHashMap<Integer, CashFlowAnalysisRep> configs = new LinkedHashMap<>();
    CashFlowAnalysisRepMapper repMapper = new CashFlowAnalysisRepMapper();
    CashFlowLegRepMapper cashFlowLegMapper = new CashFlowLegRepMapper();

    Boolean includeAllCashFlowLegs = null;
    
    for (int rowNum = 0; rs.next(); rowNum++) {
      int runId = rs.getInt(RUN_INSTANCE_SK_FIELD);
      
      CashFlowAnalysisRep cashFlowAnalysisRep = configs.get(runId);
      if (cashFlowAnalysisRep == null) {
        // Only the first row for a key builds the analysis; its all-legs flag then governs the
        // rows that follow.
        cashFlowAnalysisRep = repMapper.mapRow(rs, rowNum);
        includeAllCashFlowLegs = cashFlowAnalysisRep.getIncludeAllCashFlowLegs();
        configs.put(runId, cashFlowAnalysisRep);
      }

      // read cash flow legs
      if (!BooleanUtils.isTrue(includeAllCashFlowLegs)) {
        CashFlowLegRep cashFlowLeg = cashFlowLegMapper.mapRow(rs, rowNum);
        cashFlowAnalysisRep.addCashFlowLeg(cashFlowLeg);
      } 

    }  

    return new ArrayList<CashFlowAnalysisRep>(configs.values());
  }

}
