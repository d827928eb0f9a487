/*
 * Runs generic validations against loaded report data and keeps one GenValResult per validation
 * and context. The rules come from an explicit list or, failing that, from the id-to-validation
 * map, leaving out "Unique identifier" rules. runAssertions checks whether each rule should be
 * skipped. If not, it evaluates the rule's expression in every context of its scope with a
 * RuleProcessor, feeding it operand values read for that context. getReportErrors then regroups
 * the cells of failed results by report and cell locator. Report data and a rule source must be
 * set before runAssertions, and results build up across calls.
 */
package com.ralnoro.risk.common.regrpt.genericval;

import com.ralnoro.risk.common.regrpt.rptrend.ErrorMsg;
import com.ralnoro.risk.common.regrpt.rptrend.content.MultiReportsData;
import com.ralnoro.risk.common.regrpt.rptrend.elements.CellLocator;
import com.ralnoro.risk.common.regrpt.xbrlval.DomainValuesMap;
import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GenericValidationProcessor 
{
  /**
   * Once non-null this list is used as is, and validationInfoMap is no longer read.
   */
  private List<GenericValidation> valList;
  private MultiReportsData multiReportData;
  private Map<String,GenericValidation> validationInfoMap;
  /**
   * Only stored and returned here.
   */
  private Map<String,String> validationIdToTables;
  public Map<String, String> getValidationIdToTables() {
	return validationIdToTables;
  }

  public void setValidationIdToTables(Map<String, String> validationIdToTables) {
	this.validationIdToTables = validationIdToTables;
  }

/**
 * Appended to on every run and never cleared, so a second runAssertions call adds a second set of
 * results.
 */
private List<GenValResult> resultStore;
  private DomainValuesMap dom;
  private static Logger logger = Logger.getLogger(GenericValidationProcessor.class);
  /**
   * Defaults to true: only rules flagged as not implemented in XBRL are evaluated, and the rest
   * are recorded as skipped.
   */
  private boolean processOnlyNIXVals;
  private RegulatoryContext context;
  /**
   * Defaults to -3 and is handed to each RuleProcessor for monetary validations;
   * setScaleForMonetaryFacts must be called before runAssertions to change it.
   */
  private int scale;
  
  public GenericValidationProcessor(RegulatoryContext paramContext)
      throws ValidationException
  {
    context = paramContext;
    resultStore = new ArrayList<GenValResult>();
    dom = new DomainValuesMap(paramContext);
    processOnlyNIXVals = true;
    scale= -3;
  }
  
  public void setProcessOnlyNIXVals(boolean processOnlyNIXVals)
  {
    this.processOnlyNIXVals = processOnlyNIXVals;
  }
  
  public void addValidation(GenericValidation validation)
  {
    if (valList == null) {
      valList = new ArrayList<GenericValidation>();
    }
    valList.add(validation);
  }
  
  public void setValidationList(List<GenericValidation> list)
  {
    // The list is stored as given, so later addValidation calls append to the caller's list.
    valList = list;
  }
  
  public void setValidationInfoMap(Map<String,GenericValidation> passedValidationInfoMap)
  {
	  this.validationInfoMap=passedValidationInfoMap;
     
  }
  
  public void setMultiReportData(MultiReportsData data)
  {
    multiReportData = data;
  }
  
  private void setRuleList()
  {
    // An existing list wins, so once the map has been copied in, later runs do not re-read it.
    if (valList != null) {
      return;
    }
    if (validationInfoMap == null) {
      return;
    }
    
    for (Map.Entry<String,GenericValidation> valItem : validationInfoMap.entrySet())
    {
      // "Unique identifier" validations are not evaluated
      if(!valItem.getValue().getType().equalsIgnoreCase("Unique identifier"))
      {
        addValidation(valItem.getValue());
      }else
      {
        logger.info(String.format("Generic Validation [%s] is skipped as it is a Unique Identifier type", valItem.getValue().getId()));
      }
    }
  }
  
  public List<GenValResult> runAssertions()
      throws ValidationException
  {
    setRuleList();
    // Without rules or report data, the store is returned as it stands, possibly empty, and no
    // error is raised.
    if (valList == null) {
      return resultStore;
    }
    if (multiReportData == null) {
      return resultStore;
    }
    for (GenericValidation val : valList) {
      logger.debug("Generic Val :: "+val.getId()+" ::for "+val.getTables());
      processOneRule(val);
    }
    return resultStore;
  }
  
  public Map<String,Map<CellLocator,List<ErrorMsg>>> getReportErrors()
  {
    Map<String,Map<CellLocator,List<ErrorMsg>>> combinedErrorMap = new HashMap<String,Map<CellLocator,List<ErrorMsg>>>();
    for (GenValResult res : resultStore) {
      // Only failed results with values count; skipped results keep the default passed flag and
      // carry no values, so they never appear.
      if ((!res.isAssertionPassed()) && (res.getValues() != null))
      {
        for (Map.Entry<String,List<CellValue>> opItem : res.getValues().entrySet())
        {
          for (CellValue cell : opItem.getValue())
          {
            // Cells with no report id cannot be placed in a report and are dropped.
            if (cell.getReportId() == null) {
              continue;
            }
            Map<CellLocator,List<ErrorMsg>> reportMap = combinedErrorMap.get(cell.getReportId());
            if (reportMap == null)
            {
              reportMap = new HashMap<CellLocator,List<ErrorMsg>>();
              combinedErrorMap.put(cell.getReportId(), reportMap);
            }
            List<ErrorMsg> cellErrors = reportMap.get(cell.getLocator());
            if (cellErrors == null)
            {
              cellErrors = new ArrayList<ErrorMsg>();
              reportMap.put(cell.getLocator(), cellErrors);
            }
            // Adds one entry per cell per failing result, so a cell read by two operands of one
            // result gets two identical messages.
            cellErrors.add(new ErrorMsg(res.getMessage(), res.getVal().isNonBlocking()));
          }
        }
      }
    }
    return combinedErrorMap;
  }
  
  
  private boolean skipRule(GenericValidation val, Scope scope) {
    // The XBRL check comes first, so such rules are skipped without looking at report data.
    if (processOnlyNIXVals && (!val.isNotImplementedInXbrl()))
    {
      GenValResult result = new GenValResult();
      result.setVal(val);
      result.setAssertionSkipped(true);
      resultStore.add(result);
      logger.info(result);
      logger.info("Generic Validation id " + val.getId() + " skipped as it has been implemented in XBRL");
      return true;
    }
    // The scope decides whether the report data it needs is present.
    if (scope.skipRule(multiReportData))
    {
      GenValResult result = new GenValResult();
      result.setVal(val);
      result.setAssertionSkipped(true);
      resultStore.add(result);
      logger.info(result);
      logger.info("Generic Validation " + val.getId() + " skipped as report data for reports is not available");
      return true;
    }
    return false;
  }
  
  private void processOneRule(GenericValidation val)
      throws ValidationException
  {
    Rule rule = val.getRule();
    Scope scope = rule.getScope();
    if (skipRule(val, scope)) {
      return;
    }
    // A rule gets one result per context; an empty context list produces no result at all for that
    // rule.
    List<Context> ctxList = scope.getContexts(multiReportData);
    // One processor serves all contexts of the rule; its values map is swapped before each
    // processRule call.
    RuleProcessor proc = new RuleProcessor(context);
    proc.setExpr(rule.getExpr());
    proc.setValidationType(val.getType());
    proc.setScaleForMonetaryValidations(scale);
    for (Context ctx : ctxList)
    {
      GenValResult result = new GenValResult();
      result.setVal(val);
      result.setContext(ctx);
      // This call sits outside the try, so a ValidationException here ends runAssertions for all
      // remaining rules, while results already stored stay.
      Map<String, List<CellValue>> valuesMap = getValuesMap(ctx, rule.getExpr());
      proc.setValuesMap(valuesMap);
      try
      {
        // processRule's returned text becomes passed only when it parses to the integer 0.
        result.setResultString(proc.processRule(ctx));
      }
      catch (ValidationException ex)
      {
        logger.info("Generic validation Processing failed :- " + val.getId(), ex);
        // Replaces the default "id:formula" message with the exception's text, which is what
        // getReportErrors reports for this result.
        result.setMessage(ex.getMessage());
        result.setAssertionPassed(false);
      }
      // Values are attached on both paths, so failures caused by exceptions still point to their
      // cells.
      result.setValues(valuesMap);
      logger.info(result);
      resultStore.add(result);
    }
  }
  
  private Map<String,List<CellValue>> getValuesMap(Context ctx,Expression expr)
      throws ValidationException
  {
    Map<String,Operand> operandMap = expr.getOperandMap();
    Map<String,List<CellValue>> valuesMap = new HashMap<String,List<CellValue>>();
    for (Map.Entry<String,Operand> item : operandMap.entrySet())
    {
      // Each operand reads its own cells for the context, and the results are kept under the
      // operand's name.
      List<CellValue> locatorWithValues = item.getValue().getValues(ctx, multiReportData, dom);
      valuesMap.put(item.getKey(), locatorWithValues);
    }
    return valuesMap;
  }
  
  public void setScaleForMonetaryFacts(int passedScale){
    this.scale=passedScale;
  }
}
