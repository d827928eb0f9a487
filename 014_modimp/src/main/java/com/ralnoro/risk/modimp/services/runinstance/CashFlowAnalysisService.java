package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;

/**
 * Interface that describes the service methods for CashFlowAnalysis related entities.
 *
 */
public interface CashFlowAnalysisService {
  
  /**
   * Creates a cash analysis based on the input cash analysis representation.
   * 
   * @param cashFlowAnalysis
   * @return CashFlowAnalysisRep
   */
  CashFlowAnalysisRep createCashFlowAnalysis(CashFlowAnalysisRep cashFlowAnalysis);

  /**
   * Retrieves the cash analysis instance from the modeling system
   * 
   * @param modelingSystemSk
   * @return CashFlowAnalysisRep
   */
  CashFlowAnalysisRep getCashFlowAnalysisForModelingSystem(int modelingSystemSk);
  
  /**
   * Delete the cash analysis instance from the modeling system
   * @param modelingSystemSk
   */
  void deleteCashFlowAnalysisForModelingSystem(int modelingSystemSk);
  
}
