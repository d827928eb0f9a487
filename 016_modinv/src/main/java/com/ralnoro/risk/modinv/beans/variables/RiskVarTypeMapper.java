package com.ralnoro.risk.modinv.beans.variables;

import com.ralnoro.risk.modinv.rest.reps.types.RiskVarType;

public class RiskVarTypeMapper {

  /** Convert riskvartype to READVARS syntax (for use with PredefinedRootVar's */
  public static String toReadVarsSyntax(RiskVarType rtype) {
    // A null rtype throws NullPointerException in the switch.
    switch(rtype) {
    case instrument:
      //e.g. BOND, DEPOSIT, SWAP 
      return "INSTRUMENT";
    case counterparty:
      //e.g. CUSTOMER, PDCLASS, APPROVAL_ID
      return "COUNTERPARTY";
    case mitigation:
      //e.g. collateral (COLLAT), guarantor (GTYPE)
      return "MITIGATION";
    case output:
      //cashflow, present value, prepayment
      return "OUTPUT";
    case project:
      //e.g. DEAL, VINTAGE
      return "PROJECT";
    case reference:
      //e.g. ABSOLUTE & RELATIVE scenarios, COST SPECS, selected index rates, HPI, 
      return "REFERENCE";
    case riskFactor:
      //e.g. CRIF, credit spread, prepayment index
      return "FACTOR";
    case marketState:
      //e.g. data used to calibrate market model
      return "STATE";
    // notApplicable maps to an empty string, so this direction does not round-trip.
    case notApplicable:
    default:
      return "";
    }    
  }

  /** Convert READVARS syntax to riskvartype (for use with PredefinedRootVar's). 
   *  Throw error if str value is invalid */
  public static RiskVarType fromReadVarsSyntax(String strValue) {
    
    // FACTOR and STATE differ from their enum names, so they are matched by hand.
    if (strValue.equalsIgnoreCase("FACTOR")) {
      return RiskVarType.riskFactor;
    }   
    
    if (strValue.equalsIgnoreCase("STATE")) {
      return RiskVarType.marketState;
    }  
    
    //otherwise, assume one of the java enum values:
    strValue = strValue.toLowerCase();
    return RiskVarType.valueOf(strValue);
  }
  
}
