package com.ralnoro.risk.common.regrpt.genericval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Holds and parses validation formulas
 * 
 */
public class Expression {

	// Maps the internally generated operand names to the Operand objects
	// built from the original operand text
	private Map<String, Operand> operandStringMap = new HashMap<String, Operand>();
	private String modExpr;

	// Regular expression to locate cell levels within a formula
	private static final String OPERAND_TOKEN_REGEX = "[{]([(\\s)(\\w)]|[(,)(.)(\\-)(\\s)])*[}]";

	// Regular expression to locate parameters within a formula
	private static final String PARAM_TOKEN_REGEX = "[\\[].*?[\\]]";

	// Prefix used for generating operands names within an expression
	public static String OPERAND_PREFIX = "op_";
	public static String PARAM_PREFIX = "par_";

	// Applied on generation of operands
	private static String OP_FMT = "%s%d";

	// for logging and debugging
	private static Logger logger = Logger.getLogger(Expression.class);

	private List<String> tokenList;
	private int opCount = 0;

	public Expression() {
		this.tokenList = new ArrayList<String>();
	}

	/**
	 * Gets formula in expanded form where operands are replaced by internally
	 * generated names. Typically the modified expression has a form like "
	 * op_5 > 1 "
	 * 
	 * @return formula in modified form
	 */
	public String getModifiedExpression() {
		return this.modExpr;
	}

	/**
	 * Replaces cell levels (given in curly braces) with internally generated
	 * names, e.g. '{a1} = {b2}' becomes ' op_1  =  op_2 '
	 * 
	 * @param expr
	 * @return
	 */
	private String replaceOperands(String expr) {

		// Each distinct operand text becomes op_N; replace swaps every occurrence, so a repeated
		// operand is mapped once and later matches still increment the counter.
		Pattern pattern = Pattern.compile(OPERAND_TOKEN_REGEX);
		Matcher matcher = pattern.matcher(expr);
		// Replacement works on a copy so the matcher keeps scanning the unchanged input.
		this.modExpr = expr;
		while (matcher.find()) {

			String operand = matcher.group();
			// The counter is shared with replaceParams, so parameter names continue the same op_
			// numbering instead of restarting.
			this.opCount++;

			String opKey = String.format(OP_FMT, OPERAND_PREFIX, this.opCount);
			operandStringMap.put(opKey, new Operand(operand));
			// Padding with spaces keeps generated names apart from neighbouring operators for the
			// tokenizer, e.g. '{a1}>1' becomes ' op_1 >1'.
			this.modExpr = this.modExpr.replace(operand, padSpace(opKey));
		}
		return modExpr;
	}

	/**
	 * Replaces text in square braces with internally generated operand names
	 * 
	 * @param modExpr
	 * @return
	 */
	private String replaceParams(String modExpr) {

		// The pattern is reluctant, so '[x] + [y]' matches as two separate tokens.
		Pattern pattern = Pattern.compile(PARAM_TOKEN_REGEX);
		Matcher matcher = pattern.matcher(modExpr);

		while (matcher.find()) {

			String param = matcher.group();
			this.opCount++;

			// Parameters are named with OPERAND_PREFIX, not PARAM_PREFIX, so they look like any
			// other operand downstream.
			String paramKey = String.format(OP_FMT, OPERAND_PREFIX, this.opCount);
			operandStringMap.put(paramKey, new Operand(param));

			modExpr = modExpr.replace(param, padSpace(paramKey));
		}
		return modExpr;
	}

	// pattern - {{cell-level-expr}}
	// trim off the extra nested braces
	private String trimExtraCurlyBraces(String modExpr) {
		// Only one nesting level is tracked: '{{a1}}' becomes '{a1}', and the inner closing brace
		// is the one dropped.
		boolean curlyOpen = false;
		boolean nestedCurly = false;

		StringBuilder newString = new StringBuilder();
		for (int i = 0; i < modExpr.length(); i++) {

			char c = modExpr.charAt(i);
			if (c == '{') {
				if (!curlyOpen) {
					newString.append(c);
				} else {
					nestedCurly = true;
				}
				curlyOpen = true;
			} else if (c == '}') {
				if (!nestedCurly) {
					newString.append(c);
					curlyOpen = false;
				} else {
					nestedCurly = false;
				}
			} else {
				newString.append(c);
			}
		}
		return newString.toString();
	}

	/**
	 * Sets the formula to be parsed.
	 * 
	 * @param expr
	 *            cell expression (cell-level expression)
	 */
	public void set(String expr) {
		// Order matters: braces are trimmed before sum arguments are wrapped, and wrapping must
		// precede operand replacement so wrapped sum arguments are matched as operands.
		this.modExpr = expr;
		this.modExpr = trimExtraCurlyBraces(this.modExpr);
		logger.debug(this.modExpr);
		// append additional curly braces to SUM cell levels e.g convert
		// sum(a1) into sum({a1})
		this.modExpr = checkSumImproved(this.modExpr);
		logger.debug(this.modExpr);
		this.modExpr = replaceOperands(this.modExpr);
		logger.debug(this.modExpr);
		this.modExpr = replaceParams(this.modExpr);
		logger.debug(this.modExpr);
		// Tokens are appended to the existing list, so calling set twice accumulates tokens from
		// both formulas; the operand counter also keeps counting.
		getTokensFromExpressions(modExpr);

	}

	/*
	 * Summation cell levels are written both with and without curly braces.
	 * The argument of every 'sum' (up to its matching closing brace) is
	 * wrapped in curly braces unless it already starts with '{' or 'abs'.
	 */
	private String checkSumImproved(String modExpr) {

		// The check ignores case, and any word containing "sum" enters the loop; every sum call
		// found is rewritten as lower-case "sum".
		if (!modExpr.toLowerCase().contains("sum")) {
			return modExpr;
		}
		StringBuilder newString = new StringBuilder();
		for (int count = 0; count < modExpr.length(); count++) {

			if (isSumCall(modExpr, count)) {
				newString.append("sum");
				// Skips past "sum"; the inner loop then starts on the character after it, and the
				// outer loop's increment steps past the closing ')'.
				count += 3;
				StringBuilder sumToken = new StringBuilder();
				int braceCount = 0;
				// collect everything up to the brace closing the first '('
				while (count < modExpr.length()) {
					char c = modExpr.charAt(count);
					if (c == '(') {
						braceCount++;
						if (braceCount > 1)
							sumToken.append(c);
					} else if (c != ')') {
						sumToken.append(c);
					} else {
						if (braceCount > 1)
							sumToken.append(c);
						if (--braceCount == 0)
							break;
					}
					count++;
				}

				// An argument already in braces or starting with abs is only re-wrapped in
				// parentheses, e.g. 'sum(a1)' becomes 'sum({a1})' but 'sum({a1})' stays as is.
				if (sumToken.toString().startsWith("{") || sumToken.toString().toLowerCase().startsWith("abs")) {
					newString.append("(");
					newString.append(sumToken);
					newString.append(")");
				} else {
					newString.append("({");
					newString.append(sumToken);
					newString.append("})");
				}
			} else {
				newString.append(modExpr.charAt(count));
			}
		}

		return newString.toString();
	}

	private boolean isSumCall(String expr, int pos) {
		if (!expr.regionMatches(true, pos, "sum", 0, 3)) {
			return false;
		}
		// "xsum" is a sum call too
		int start = (pos > 0 && Character.toLowerCase(expr.charAt(pos - 1)) == 'x') ? pos - 1 : pos;
		if (start > 0 && (Character.isLetterOrDigit(expr.charAt(start - 1)) || expr.charAt(start - 1) == '_')) {
			return false;
		}
		int i = pos + 3;
		while (i < expr.length() && Character.isWhitespace(expr.charAt(i))) {
			i++;
		}
		return i < expr.length() && expr.charAt(i) == '(';
	}

	private String padSpace(String opKey) {
		return String.format(" %s ", opKey);
	}

	public List<String> getTokenList() {
		return this.tokenList;
	}

	/**
	 * Parse tokens from expression.
	 * 
	 * @param str
	 */
	private void getTokensFromExpressions(String str) {

		// Alternation order decides matches: two-character operators come before single ones, and
		// names are tried before numbers, so 'op_12' stays one token.
		final String INFIX_TOKEN_REGEX = "\\(|\\)|[>]=|[<]=|[>]|[<]|[=]+|[\\+\\-\\*\\/]|[A-Za-z_]+[0-9]*|\\d*\\.\\d*|\\d+|\\S+?";
		Pattern pattern = Pattern.compile(INFIX_TOKEN_REGEX);
		Matcher matcher = pattern.matcher(str);

		while (matcher.find()) {
			String item = matcher.group();
			this.tokenList.add(item);
		}
	}

	public Map<String, Operand> getOperandMap() {
		return operandStringMap;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Expression [operandStringMap=");
		builder.append(this.operandStringMap);
		builder.append(", modExpr=");
		builder.append(this.modExpr);
		builder.append("]");
		return builder.toString();
	}

}
