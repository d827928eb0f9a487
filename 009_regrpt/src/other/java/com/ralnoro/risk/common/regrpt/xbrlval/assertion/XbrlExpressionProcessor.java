/*
 * Evaluates XBRL assertion expressions with the Saxon XQuery API. The constructor builds a shared
 * prolog from the CustomFunctions text and two XpathQueryProperties entries, and a compiler with
 * namespaces loaded from properties. Callers set the fact value map, the optional parameter map
 * and the existence flag before calling evaluate. In expression mode, the prolog, external
 * variable declarations and the expression are compiled; variables are then bound from facts or
 * parameters, and the single result item is read as a boolean. In existence mode, evaluate only
 * checks that each fact value holds at least one fact.
 */
package com.ralnoro.risk.common.regrpt.xbrlval.assertion;

import com.ralnoro.risk.common.regrpt.validation.common.ExpressionMemberVariable;
import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ResourceBundleEnum;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.config.CustomFunctions;
import com.ralnoro.risk.common.regrpt.xbrlval.config.Namespace;
import com.ralnoro.risk.common.regrpt.xbrlval.config.NamespaceLoader;
import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactValue;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmValue;

import org.apache.log4j.Logger;

/**
 * Processor class that uses the Saxon XQuery API. This provides the
 * ability to compile, load and evaluate the expression.
 */
public class XbrlExpressionProcessor {

	/**
	 * Fact values keyed by the variable's pure name; evaluate reads it in both modes, so it must
	 * be set first.
	 */
	private Map<String, FactValue> valuesMap;

	private Processor saxonProcessor;

	/**
	 * Shared prolog, copied into a new builder for each compile so that later appends never change
	 * it.
	 */
	private StringBuilder defaultCompilationString;

	private XQueryCompiler xqueryCompiler;

	private RegulatoryContext context;

	/**
	 * Fallback values for variables that have no fact value; it may stay null, which counts as
	 * having no parameters.
	 */
	private Map<String, String> paramsMap;

	/**
	 * For a member name N this gives "declare variable N external;" followed by a newline.
	 */
	private final String VAR_DECL = "declare variable %s external; \n";
	
	/**
	 * When true, evaluate runs no XQuery and only checks that facts are present.
	 */
	private boolean existence;

	private static Logger logger = Logger
			.getLogger(XbrlExpressionProcessor.class);

	/**
	 * Constructor. Initializes the appropriate class members.
	 * 
	 * @param regulatoryContext
	 * @throws ValidationException
	 */
	public XbrlExpressionProcessor(RegulatoryContext regulatoryContext)
			throws ValidationException {
		context = regulatoryContext;
		existence = false;

		// Passing false asks for a processor without licensed edition features.
		saxonProcessor = new Processor(false);
		defaultCompilationString = new StringBuilder(new CustomFunctions(
				context).getFunctionString());
		defaultCompilationString.append(XpathQueryProperties.XFI_DECIMALS
				.get(context));
		// The newline keeps the two property texts on separate lines of the prolog.
		defaultCompilationString.append("\n");
		defaultCompilationString
				.append(XpathQueryProperties.XFI_FACT_TYPED_DIM_VALUE
						.get(context));

		// Namespaces are declared once on this shared compiler, so every later compile sees them.
		xqueryCompiler = saxonProcessor.newXQueryCompiler();
		registerNamespaces(xqueryCompiler);
	}

	/**
	 * Setter
	 * 
	 * @param passedParamsMap
	 */
	public void setParamsMap(Map<String, String> passedParamsMap) {
		paramsMap = passedParamsMap;
	}

	/**
	 * Declares the namespaces loaded from the properties on the compiler.
	 * 
	 * @param xqueryCompiler
	 * @throws ValidationException
	 */
	private void registerNamespaces(XQueryCompiler xqueryCompiler)
			throws ValidationException {
		List<Namespace> nsList = new NamespaceLoader(context)
				.getNsListFromProperties();

		for (Namespace ns : nsList) {
			xqueryCompiler.declareNamespace(ns.getPrefix(), ns.getUri());
		}
	}

	public Map<String, FactValue> getValuesMap() {
		return valuesMap;
	}

	public void setValuesMap(Map<String, FactValue> valuesMap) {
		this.valuesMap = valuesMap;
	}

	/**
	 * Starts true, so an empty map passes; any fact value with an empty fact list makes it false,
	 * and later entries cannot set it back. The expression argument is not read.
	 */
	private boolean evaluateExistanceAssertion(XpathAssertionExpression assertionExpression) throws ValidationException{
		boolean result = true;
		for(Map.Entry<String,FactValue> key: valuesMap.entrySet()){
			FactValue factVal = key.getValue();
			if(factVal.getFactList().size() <= 0)
				result = false;
		}
		return result;
	}
	
	
	/**
	 * Main method for evaluating the assertion expression. In existence mode
	 * checks that every bound fact value has facts; otherwise compiles the
	 * expression with each bound variable declared as external, sets the
	 * external values and evaluates it.
	 * 
	 * @param assertionExpression
	 * @return
	 * @throws ValidationException
	 */
	public boolean evaluate(XpathAssertionExpression assertionExpression)
			throws ValidationException {
		boolean result = true;
		if (!existence) {
			
			result = evaluateExpression(assertionExpression);
		}else{
			result = evaluateExistanceAssertion(assertionExpression);
		}
		
		return result;
	}

	/**
	 * Compiles and evaluates the expression, expecting a single boolean result.
	 * 
	 * @param assertionExpression
	 * @return
	 * @throws ValidationException
	 */
	private boolean evaluateExpression(XpathAssertionExpression assertionExpression) throws ValidationException{
		StringBuilder toCompile = new StringBuilder(
				defaultCompilationString);
		XdmValue xqueryResult = null;
		for (ExpressionMemberVariable member : assertionExpression
				.getMemberList()) {
			// Each member is declared external here so that setExternalVariables can bind it after
			// load.
			toCompile.append(String.format(VAR_DECL, member.getName()));
		}

		// Every "xs:QName" is removed before compiling, so for example "xs:QName('a:b')" becomes
		// "('a:b')".
		toCompile.append(stripQName(assertionExpression
				.getExpression()));

		logger.info(assertionExpression.getExpression());
		logger.info(valuesMap);


		try {
			
			XQueryExecutable queryExecutable = xqueryCompiler.compile(toCompile
					.toString());
			XQueryEvaluator xqueryEvaluator = queryExecutable.load();
			// Values are bound on this evaluator only, after load and before evaluate.
			setExternalVariables(xqueryEvaluator, assertionExpression);
			xqueryResult = xqueryEvaluator.evaluate();
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}

		// An empty sequence or one with several items is rejected, and its size goes into the
		// message.
		if (xqueryResult.size() != 1) {
			String exceptionString = MessageFormat.format(
					ResourceBundleEnum.INVALID_OUTPUT.getResource(Locale
							.getDefault()), xqueryResult.size());
			throw new ValidationException(exceptionString);
		}

		// Boolean.valueOf gives true only for "true" in any case; "1" or "false" both give false.
		return Boolean.valueOf(xqueryResult.itemAt(0).getStringValue());
	}
	
	/**
	 * Compiles and evaluates an expression without variables, expecting a
	 * single result.
	 * 
	 * @param expressionString
	 * @return
	 * @throws ValidationException
	 */
	public String testExpression(String expressionString) throws ValidationException{
		// Uses the same prolog and QName stripping as evaluateExpression but declares and binds no
		// variables, so the expression must not reference any.
		StringBuilder toCompile = new StringBuilder(
				defaultCompilationString);
		XdmValue xqueryResult = null;

		toCompile.append(stripQName(expressionString));

		try {
			XQueryExecutable queryExecutable = xqueryCompiler.compile(toCompile
					.toString());
			XQueryEvaluator xqueryEvaluator = queryExecutable.load();
			xqueryResult = xqueryEvaluator.evaluate();
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}

		if (xqueryResult.size() != 1) {
			String exceptionString = MessageFormat.format(
					ResourceBundleEnum.INVALID_OUTPUT.getResource(Locale
							.getDefault()), xqueryResult.size());
			throw new ValidationException(exceptionString);
		}

		// The single item is returned as its string value, not parsed.
		return xqueryResult.itemAt(0).getStringValue();
	}
	
	
	/**
	 * Binds each member variable to its fact value, or to the passed parameter
	 * when no fact value exists.
	 * 
	 * @param xqueryEvaluator
	 * @param assertionExpression
	 * @throws ValidationException
	 */
	private void setExternalVariables(XQueryEvaluator xqueryEvaluator,
			XpathAssertionExpression assertionExpression)
			throws ValidationException {

		for (ExpressionMemberVariable member : assertionExpression
				.getMemberList()) {
			
			// The pure name is used both for the map lookups and for the bound QName.
			String memberName = member.getPureName();
			XdmValue value = new XdmAtomicValue(0L);
			FactValue factValue = valuesMap.get(memberName);
			
			
			// With no fact value, the variable falls back to the parameter map; a null map and a
			// missing key both end in an error that names the variable.
			if (null == factValue) {
				String paramValue = null;
				if (null != paramsMap) {
					paramValue = paramsMap.get(memberName);
				}

				if (null == paramValue) {
					String exceptionString = MessageFormat
							.format(
									ResourceBundleEnum.INVALID_EXPRESSION_VARIABLE
											.getResource(Locale.getDefault()),
									memberName);
					throw new ValidationException(exceptionString);
				}
				// A parameter is bound as a string atomic value.
				value = new XdmAtomicValue(paramValue);
			}
			else {
				// The raw fact value is kept only when the expression text contains "iaf"
				// anywhere; otherwise the normal value replaces it.
				value = factValue.getFactValue();
				if (nonIafExpression(assertionExpression
						.getExpression())) {

					value = factValue.getNormalValue();
				}

			}
				
			// For fact-backed variables, any use of the typed dimension function overrides both
			// earlier choices with the typed dimension value; parameter-bound variables keep their
			// string.
			if (null != factValue && XbrlExpressionProcessor.hasXfiFactTypedDimensionFunction(assertionExpression.getExpression())) {
				value = new XdmAtomicValue(factValue.getTypedDimensionValue());
			}
				
			// The QName has no namespace, so it must match the declared variable's local name.
			xqueryEvaluator.setExternalVariable(new QName(memberName), value);
		}
	}

	private static String TYPED_DIM_FUNC = "xfi:fact-typed-dimension-value";
	private static String IAF = "iaf";

	/**
	 * This is a plain substring test, so "iaf" inside any longer word also counts.
	 */
	private boolean nonIafExpression(String expression) {
		return !expression.contains(IAF);
	}

	/**
	 * Checks whether the expression uses the typed dimension value function.
	 * 
	 * @param expression
	 * @return
	 */
	public static boolean hasXfiFactTypedDimensionFunction(String expression) {
		// The same substring test as above, applied to the full function name with its xfi prefix.
		return expression.contains(TYPED_DIM_FUNC);
	}
	
	
	private static String QNAME_STR = "xs:QName";

	public static String stripQName(String expression) {
		// replaceAll treats the text as a regex, but "xs:QName" has no special characters, so it
		// matches literally.
		return expression.replaceAll(QNAME_STR, "");
	}

	/**
	 * The flag stays set for every later evaluate call until it is changed again.
	 */
	public void setExistence(boolean locExistance) {
		existence = locExistance;
	}

}
