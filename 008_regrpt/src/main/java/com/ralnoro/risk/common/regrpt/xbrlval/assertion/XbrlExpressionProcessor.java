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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Class which process the XQuery Expressions using XBRL instance document as
 * input.
 * 
 * 
 */
public class XbrlExpressionProcessor {
	/**
	 * Values map.
	 */
	private Map<String, FactValue> valuesMap;
	/**
	 * Saxon Processor.
	 */
	private Processor saxonProcessor;
	/**
	 * String builder which creates the default compilation string.
	 */
	private StringBuilder defaultCompilationString;
	/**
	 * XQueryCompiler saxon object.
	 */
	private XQueryCompiler xqueryCompiler;
	/**
	 * Regulatory context object.
	 */
	private RegulatoryContext context;
	/**
	 * Optional param value map.
	 */
	private Map<String, String> paramsMap;
	/**
	 * Constant representing declaration of the external Variable.
	 */
	private final static String VAR_DECL = "declare variable %s external; \n";

	/**
	 * When true, evaluate skips XQuery entirely and only checks whether every fact value has at
	 * least one fact.
	 */
	private boolean existence;
	
	/**
	 * Shared by all instances; debug output includes the values map and the full compiled query
	 * text.
	 */
	private static Logger logger =Logger.getLogger(XbrlExpressionProcessor.class);

	/**
	 * Any expression containing this text gets its member values replaced by typed dimension
	 * values in setExternalVariables.
	 */
	private static final String TYPED_DIM_FUNC = "xfi:fact-typed-dimension-value";

	/**
	 * Every occurrence of this text is removed from expressions before compilation by stripQName.
	 */
	private static final String QNAME_STR = "xs:QName";

	/**
	 * Constructor for the Processor.
	 */
	public XbrlExpressionProcessor(RegulatoryContext paramContext)
			throws ValidationException {
		// Namespaces and function definitions are read through this context, so it must be set
		// before the steps below.
		this.context = paramContext;
		existence = false;
		// Initialise the processor
		this.saxonProcessor = new Processor(false);
		// The prelude is custom functions, then the decimals helper, a newline, then the typed
		// dimension helper; the assertion expression is appended after it, so the prelude must end
		// where a query body may begin.
		this.defaultCompilationString = new StringBuilder(
				new CustomFunctions(this.context).getFunctionString());
		this.defaultCompilationString.append(XpathQueryProperties.XFI_DECIMALS
				.get(this.context));
		this.defaultCompilationString.append("\n");
		this.defaultCompilationString
				.append(XpathQueryProperties.XFI_FACT_TYPED_DIM_VALUE
						.get(this.context));
		// Namespaces are declared on the compiler once here and apply to every later compile call.
		this.xqueryCompiler = this.saxonProcessor.newXQueryCompiler();
		this.registerNamespaces(xqueryCompiler);
	}

	/**
	 * Param Values map setter.
	 */
	public void setParamsMap(Map<String, String> passedParamsMap) {
		this.paramsMap = passedParamsMap;
	}

	/**
	 * Register the namespaces onto the Xquery compiler.
	 */
	private void registerNamespaces(XQueryCompiler xqueryCompiler)
			throws ValidationException {
		List<Namespace> nsList = new NamespaceLoader(this.context)
				.getNsListFromProperties();
		for (Namespace ns : nsList) {
			xqueryCompiler.declareNamespace(ns.getPrefix(), ns.getUri());
		}
	}

	/**
	 * Values map getter.
	 * 
	 * @return the values map
	 */
	public Map<String, FactValue> getValuesMap() {
		return valuesMap;
	}

	/**
	 * Values map setter.
	 * 
	 * @param valuesMap
	 *            the values map to set
	 */
	public void setValuesMap(Map<String, FactValue> valuesMap) {
		this.valuesMap = valuesMap;
	}
	/**
	 * Result starts true and turns false if any fact value has an empty fact list, so an empty
	 * values map gives true.
	 */
	private boolean evaluateExistanceAssertion(XpathAssertionExpression assertionExpression) 
			throws ValidationException{
		boolean result = true;
		// Throws NullPointerException if setValuesMap was never called.
		for (Map.Entry<String, FactValue> key : valuesMap.entrySet()) {
			FactValue factVal = key.getValue();
			if (factVal.getFactList().isEmpty()) {
				result = false;
			}
		}
		return result;
		
	}

	/**
	 * Evaluates the Xquery assertion expression using the xbrl instance
	 * document as input.
	 */
	public boolean evaluate(XpathAssertionExpression assertionExpression)
			throws ValidationException {
		//existence assertions only check whether the fact values are present
		boolean result = true;
		
		// The existence flag must be set through setExistence before this call; it stays in force
		// for every later call.
		if(!existence){
			//Using evaluateExpression logic to evaluate the assertion since
			//it is not an existence assertion
			result = this.evaluateExpression(assertionExpression);
		}else{
			result = this.evaluateExistanceAssertion(assertionExpression);
		}
		return result;
	}
	/**
	 * Evaluates the Xquery assertion expression using the xbrl instance
	 * document as input.
	 * 
	 * @throws ValidationException
	 */
	private boolean evaluateExpression(
			XpathAssertionExpression assertionExpression)
			throws ValidationException {
		// Built before the try so the catch block can report how far the round-off attempts got,
		// for example "false|false".
		StringBuilder result = null;
		XdmValue xqueryResult = null;
		try {
			logger.debug("Inside XbrlExpressionProcessor evaluateExpression");
			logger.debug("values Map :: "+valuesMap);
			logger.debug("defaultCompilationString :: "+ defaultCompilationString);
			// A null expression fails here and is rethrown as a ValidationException from the
			// generic catch, where result is still null and result.toString throws
			// NullPointerException instead.
			logger.debug("AsserstionExpression Expression :: "+assertionExpression.getExpression());
			result = new StringBuilder();

			StringBuilder toCompile = new StringBuilder();
			// declare the external variables
			for (ExpressionMemberVariable member : assertionExpression
					.getMemberList()) {
				logger.debug("MemberVariable Name :: "+member.getName());
				logger.debug("MemberVariable pureName :: "+member.getPureName());
				// Each variable is declared external once, in member list order, before the
				// prelude, so the query prolog holds the declarations first.
				toCompile.append(String.format(VAR_DECL, member.getName()));
			}
			toCompile.append(defaultCompilationString);
			toCompile.append(stripQName(assertionExpression.getExpression()));
			XQueryExecutable queryExecutable = xqueryCompiler.compile(toCompile
					.toString());
			// Get the evaluator
			XQueryEvaluator xqueryEvaluator = queryExecutable
					.load();

			logger.debug("Setting External Variable");
			// Strategy "1" is always tried first; strategies "2" and "3" are tried only when the
			// earlier result is a single false.
			setExternalVariables(xqueryEvaluator, assertionExpression, "1");
			xqueryResult = xqueryEvaluator.evaluate();
			// An empty result throws from itemAt here, which surfaces through the generic catch as
			// a ValidationException.
			result.append(Boolean.valueOf(xqueryResult.itemAt(0)
					.getStringValue()));
			logger.debug("Result 1 :: "+result.toString());
			
			// Deal with digit only dimensions
			String pattern = "('eba_IM:x[0-9])";
			Pattern r = Pattern.compile(pattern);
			Matcher m = r.matcher(assertionExpression.getExpression());
			// Expressions that refer to a digit-only eba_IM dimension such as 'eba_IM:x1 skip the
			// retries and the size check, and return the first result directly.
			if (!m.find()) {
				// Try again with the second round-off strategy if not true
				if (xqueryResult.size() == 1
						&& !Boolean.valueOf(xqueryResult.itemAt(0)
								.getStringValue())) {
					// The same evaluator is reused; setting the variables again overwrites the
					// values bound for strategy "1".
					setExternalVariables(xqueryEvaluator,
							assertionExpression, "2");
					xqueryResult = xqueryEvaluator.evaluate();
					result.append("|").append(
							Boolean.valueOf(xqueryResult.itemAt(0)
									.getStringValue()));
					logger.debug("Result 2 :: "+result.toString());
				}
				// Try again with the third round-off strategy if not true
				if (xqueryResult.size() == 1
						&& !Boolean.valueOf(xqueryResult.itemAt(0)
								.getStringValue())) {
					setExternalVariables(xqueryEvaluator,
							assertionExpression, "3");
					xqueryResult = xqueryEvaluator.evaluate();
					// The third result is logged with the earlier text only; it is not appended to
					// result.
					logger.debug("Result 3 :: "+result.toString());
				}

				// End retries
				if (xqueryResult.size() != 1) {
					final String exceptionString = MessageFormat.format(
							ResourceBundleEnum.INVALID_OUTPUT
									.getResource(Locale.getDefault()),
							xqueryResult.size());
					logger.debug("Error :: "+exceptionString);
					throw new ValidationException(exceptionString);
				}
			}

			return Boolean.valueOf(xqueryResult.itemAt(0).getStringValue());
		} catch (ValidationException e) {
			logger.error("ValidationException ", e);
			throw e;
		} catch (Exception e) {
			logger.error("GenericException in XbrlExpressionProcessor ", e);
			// Saxon compile or evaluation errors are wrapped with the attempt trail as the
			// message.
			throw new ValidationException(result.toString(),e);
		}
	}


		/**
		 * Compiles the prelude plus the expression with no external variables, so an expression
		 * that uses a $variable fails to compile. Returns the single result item as a string and
		 * throws when the result does not have exactly one item.
		 */
		public String testExpression(String expressionString)
				throws ValidationException {
			StringBuilder toCompile = new StringBuilder(
					this.defaultCompilationString);
			XQueryExecutable queryExecutable;
			XQueryEvaluator xqueryEvaluator;
			XdmValue xqueryResult = null;
			toCompile.append(stripQName(expressionString));
			try {
				queryExecutable = this.xqueryCompiler.compile(toCompile
						.toString());
				// Get the evaluator
				xqueryEvaluator = queryExecutable
						.load();
				// Evaluate the expression and get the result
				xqueryResult = xqueryEvaluator.evaluate();
			} catch (SaxonApiException e) {
				logger.error("Error in XbrlExpressionProcessor ", e);
				throw new ValidationException(e); 
			}
			// Validate the size of the XdmValue
			if (xqueryResult.size() != 1) {
				final String exceptionString = MessageFormat.format(
						ResourceBundleEnum.INVALID_OUTPUT.getResource(Locale
								.getDefault()), xqueryResult.size());

				throw new ValidationException(exceptionString);
			}
			// Get the result
			return xqueryResult.itemAt(0).getStringValue();
		}

	/**
	 * Sets up all the external variables for evaluating the Xquery expression.
	 */
	private void setExternalVariables(XQueryEvaluator xqueryEvaluator,
			XpathAssertionExpression assertionExpression, String roundOffStrategy)
			throws ValidationException {
		for (ExpressionMemberVariable member : assertionExpression
				.getMemberList()) {
			String memberName = member.getPureName();
			// Placeholder value; each branch below overwrites it before use.
			XdmValue value = new XdmAtomicValue(0L);
			FactValue fvl = this.valuesMap.get(memberName);
			// A member missing from the values map is looked up in paramsMap, where it is bound as
			// a string atomic value. Being missing from both throws.
			if (fvl == null) {
				String paramValue = null; 
				if (paramsMap != null) {
					paramValue = paramsMap.get(memberName);
				}
				if (paramValue == null) {
					final String exceptionString = MessageFormat.format(
							ResourceBundleEnum.INVALID_EXPRESSION_VARIABLE
									.getResource(Locale.getDefault()),
							memberName);
					throw new ValidationException(exceptionString);
				}
				value = new XdmAtomicValue(paramValue);
			} else {
				// The round-off strategy, the full expression and the member name are passed so
				// the fact value can normalise itself for this particular attempt.
				value = fvl.getNormalValue(roundOffStrategy,assertionExpression.getExpression(),memberName);
			}
			
			// Overrides the value for every member when the expression uses the typed dimension
			// function; a member that came from paramsMap has a null fvl and keeps its param value.
			if (fvl != null && hasXfiFactTypedDimensionFunction(assertionExpression
					.getExpression())) {
				// assertion uses xfi:fact-typed-dimension-value(fact)
				value = new XdmAtomicValue(fvl.getTypedDimensionValue());
			}
			logger.info("XDM node :: "+memberName+"  value :: "+value.getUnderlyingValue());
			// Bound by pure name, that is without "$", which matches the variable declared as
			// "$name".
			xqueryEvaluator.setExternalVariable(new QName(memberName), value);
		}
		logger.info("*************************************");
	}

	/**
	 * Plain substring test, so the text also matches inside comments or string literals.
	 */
	public static boolean hasXfiFactTypedDimensionFunction(String expression) {
		return expression.contains(TYPED_DIM_FUNC);
	}

	/**
	 * replaceAll treats the argument as a regex; in "xs:QName" none of the characters are special,
	 * so it removes the literal text, for example "xs:QName('a:b')" becomes "('a:b')".
	 */
	public static String stripQName(String expression) {
		return expression.replaceAll(QNAME_STR, "");
	}
	
	public void setExistence(boolean locExistance) {		
		this.existence = locExistance;
	}
}
