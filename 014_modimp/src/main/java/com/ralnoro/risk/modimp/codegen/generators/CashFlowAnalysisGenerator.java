/*
 * Builds three text fragments for a cash-flow analysis stage from a CashFlowAnalysisRep: a
 * cashflow statement, a timegrid statement, and project arguments made of cfdist and cfbucketlist
 * lines. generateCode must run first, because it fills the three fields that the getters return.
 * The timegrid is always named "tg", and each bucket argument names that same grid. The boolean
 * that generateCode returns comes from the base helper's isGenerationSuccessful, not from anything
 * checked here.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.codegen.Utils;
import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.DistributionMethod;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceType;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimePointsRep;
import com.ralnoro.text.Message;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * This code generator generates the cashflow and timegrid statements
 * to be used by the CashflowAnalysis stage.
 * 
 * cashflow - defines a cashflow analysis.
 * 
 * timegrid - defines a cashflow analysis timegrid.
 * 
 */
public class CashFlowAnalysisGenerator extends CodeGenBaseHelper {
  
  /**
   * These hold the last generated fragments and stay empty strings until generateCode runs with a
   * non-null rep.
   */
  private String defineCashFlowAnalysisCode = "";
  private String defineTimeGridCode = "";
  private String defineProjectArgumentsCode = "";
  
  public CashFlowAnalysisGenerator(CodeGenContext cgContext) {
    // Both flags are off here; EconSplitGenerator passes its debug and pre-execution-program
    // arguments into these same two positions.
    super(cgContext, false, false);
  }
  
  public boolean generateCode(CashFlowAnalysisRep cashFlowAnalysis, RunInstanceType runInstanceType) throws Exception {
    
    // A null rep counts as success and leaves the three fields exactly as they were.
    if (cashFlowAnalysis == null) {
      return true;
    }
    
    // Only runEconSimulation adds the analysis line to the cashflow statement.
    boolean isSimulation = (runInstanceType == RunInstanceType.runEconSimulation);
    
    // All three steps dereference getTimeBucketScheme(), so the rep must carry a non-null scheme.
    this.defineCashFlowAnalysisCode = generateCashFlowAnalysisStatements(cashFlowAnalysis.getDuration(), cashFlowAnalysis.getTimeBucketScheme(), isSimulation);
    this.defineTimeGridCode = generateTimeGridStatments (cashFlowAnalysis.getTimeBucketScheme());
    this.defineProjectArgumentsCode = generateProjectArguments(cashFlowAnalysis);
    
    return isGenerationSuccessful();
  }
  
  /**
   * Output spans several lines: "cashflow mimp_cf", an optional "analysis = mimp_sim", an optional
   * "buckettype = <name>", then "duration = <name>" and a closing ";" line without a trailing
   * newline. duration must be non-null because its name() is called.
   */
  private String generateCashFlowAnalysisStatements(CashFlowAnalysisRep.CashFlowAnalysisDuration duration, TimeBucketSchemeRep timeBucketScheme, boolean isEconSimulation) {
    
    StringBuilder cashFlowAnalysisCode = new StringBuilder(1000); 
    cashFlowAnalysisCode.append("      " + Message.format("cashflow {0}\n", "mimp_cf"));
    
    if (isEconSimulation) {
      cashFlowAnalysisCode.append("         " + 
                              Message.format("analysis = {0}\n", "mimp_sim")); 
    }
    
    // The buckettype line is omitted entirely when the scheme has no bucket type.
    if (timeBucketScheme.getBucketType() != null) {
      cashFlowAnalysisCode.append("         " + 
                              Message.format("buckettype = {0}\n", 
                                            timeBucketScheme.getBucketType().name())); 
    }
    
    cashFlowAnalysisCode.append("         " + 
                            Message.format("duration = {0}\n", duration.name()));
    cashFlowAnalysisCode.append("         ;");
    
    return cashFlowAnalysisCode.toString();
  }
  
  
  /**
   * Each expanded value gets the unit's enum name appended with no separator; for a unit named M,
   * values "1" and "3" give "1M" and "3M". Null entries and empty values are skipped, but
   * getUnit() must be non-null because name() is called before the emptiness check.
   */
  private List<String> generateTimePointArguments(List<TimePointsRep> timePointsList) {
    
    List<String> timePointsArgs = new CaseInsensitiveList();
    
    if (CollectionUtils.isEmpty(timePointsList)) {
      return timePointsArgs;
    }
    
    for (TimePointsRep timePoints : timePointsList) {
      if (timePoints == null) {
        continue;
      }
      
      String unit = isEmpty(timePoints.getUnit().name()) ? "" : timePoints.getUnit().name();
      
      for (String timePoint : timePoints.getExpandedTimePointValues()) {
        if (! isEmpty(timePoint)) {
          timePointsArgs.add(timePoint + unit);
        }
      }
      
    }
    
    return timePointsArgs;
  }
  
  /**
   * Returns "" when no time point produces an argument, so getDefineTimeGridCode is then empty.
   * Line breaks in the joined arguments get an extra indent, so continuation lines sit under the
   * opening parenthesis of "timegrid tg (1M,3M);".
   */
  private String generateTimeGridStatments(TimeBucketSchemeRep timeBucketScheme) {
    
    List<String> timeGridArgs = generateTimePointArguments(timeBucketScheme.getTimePoints());
    
    if (CollectionUtils.isEmpty(timeGridArgs)) {
      return "";
    }
    
    String timeGridArgIndent = "                   ";
    String timeGridsArgsCode = formatString(timeGridArgs, ",");
    
    String timeGridCode = "      " +
                          String.format("timegrid %s (%s);",
                                         "tg",
                                         timeGridsArgsCode.replace("\n", "\n" + timeGridArgIndent));
    
    return timeGridCode;
  }
  
  /**
   * Each named leg becomes "<leg name>(tg)"; null legs and legs with an empty name are dropped.
   */
  private List<String> generateCfBucketListArguments(List<CashFlowLegRep> legs) {
    
    List<String> bucketArgs = new CaseInsensitiveList();
    
    if (CollectionUtils.isEmpty(legs)) {
      return bucketArgs;
    }
    
    for (CashFlowLegRep leg : legs) {
      if (leg == null || isEmpty(leg.getName())) {
        continue;
      }
      
      bucketArgs.add(String.format("%s(%s)", leg.getName(), "tg"));
    }
    
    return bucketArgs;
  }
  
  
  /**
   * A ratio method produces "cfdist = ratio(<rate>)", any other non-null method produces just its
   * name, and a null method produces no cfdist line. cfbucketlist is added only when at least one
   * leg yields an argument.
   */
  private String generateProjectArguments(CashFlowAnalysisRep cashFlowAnalysis) {
    
    DistributionMethod distribution = cashFlowAnalysis.getTimeBucketScheme().getDefaultDistributionMethod();
    String cfdistCode = "";
    
    if (DistributionMethod.ratio == distribution) {
      TimeBucketSchemeRep timeBucketScheme = cashFlowAnalysis.getTimeBucketScheme();
      cfdistCode = "         " +
                   String.format("cfdist = %s(%s)\n", 
                                  distribution.name(), 
                                  Utils.toString(timeBucketScheme.getDistributionRate())); 
    }
    else if (distribution != null) {
      cfdistCode = "         " + String.format("cfdist = %s\n", distribution.name());
    }
    
    String cfBucketArgsIndent = "                         ";
    List<String> cfBucketListArgs = generateCfBucketListArguments(cashFlowAnalysis.getCashFlowLegs());
    
    String  cfbuckelistCode = "";
    
    if (CollectionUtils.isNotEmpty(cfBucketListArgs)) {
      String cfBucketListArgsCode = formatString(cfBucketListArgs, ",");
      
      // trim() removes both the leading indent and the trailing newline from the cfbucketlist
      // line, unlike the cfdist line, which ends in a newline so the bucket list starts on the
      // next line.
      cfbuckelistCode = "         " + String.format("cfbucketlist = (%s)\n", 
                          cfBucketListArgsCode.replace("\n", "\n" + cfBucketArgsIndent)).trim();
    }
    
    
    return  cfdistCode + cfbuckelistCode;
  }
  
  
  public String getDefineCashFlowAnalysisCode() {
    return defineCashFlowAnalysisCode;
  }
  
  public String getDefineTimeGridCode() {
    return defineTimeGridCode;
  }
  
  public String getDefineProjectArgumentsCode() {
    return defineProjectArgumentsCode;
  }
  
}
