package com.ralnoro.risk.common.regrpt.genericval;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.util.List;
import java.util.Map;

/**
 * This class processes a rule/expression 
 * (a) converting it into postfix notation and 
 * (b) evaluating the function(s) and operators in those expressions
 * The expression is evaluated based on the report data passed to the class
 * It assumes that the expression is valid syntactically 
 */
public class RuleProcessor {
	

	public RuleProcessor(RegulatoryContext passedContext)
	{
		context = passedContext;
		eval = new PostfixEvaluator(context);		
		scale = -3;
	}
	private Expression expr;
	private Map<String, List<CellValue>> valuesMap;
	private PostfixEvaluator eval;
	private String valType;
	private int scale;
	private RegulatoryContext context;
	
	/**
	 * @return the expr
	 */
	public Expression getExpr() {
		return expr;
	}
	
	/**
	 * @param expr - Expression that needs to be evaluated
	 */
	public void setExpr(Expression expr) {
		this.expr = expr;
	}
	
	public void setValuesMap(Map<String, List<CellValue>> valuesMap)
	{
		this.valuesMap = valuesMap;
	}

	/**
	 * This is the most important function of the class that extracts the 
	 * tokens of the expression as an array/list of strings and then 
	 * serailize the expression to postfix format as an intermediate step 
	 * before it can be evaluated by the actual expression evaluator   
	 * Once the expression has been converted into postfix format it passes 
	 * it to the Postfix notation evaluator for the actual evaluation  
	 * @param ctx evaluation context (not used by the evaluation itself)
	 * @return value that is generated as a result of the expression 
	 * evaluation
	 * @throws ValidationException when the evaluation of the expression
	 * results in an exception, including
	 * any syntactic errors in the expression 
	 */
	public String processRule(Context ctx) throws ValidationException
	{
		// setInfixList must run before evaluate, and setScale is applied on every call because the
		// evaluator is reused across rules.
		List<String> infix = expr.getTokenList();
		eval.setInfixList(infix);	
		eval.setMultiValues(valuesMap);
		eval.setScale(getScale());
		return eval.evaluate();
	}
	
	/**
	 * Gets the scale to use for the monetary validation output
	 * @return the configured scale if valType is not set or is manual, 0 o/w 
	 */
	private int getScale()
	{
		if(valType == null)
		   return scale;
		if(valType.equalsIgnoreCase("Manual"))
		   return scale;
		return 0;
	}
	
	public void setValidationType(String type)
	{
	   valType = type;	
	}
	
	public void setScaleForMonetaryValidations(int passedScale)
	{
		scale = passedScale;
	}
}
