/*
 * Evaluates arithmetic expressions over named values by turning each $key into a spreadsheet cell
 * reference and letting Apache POI's formula evaluator compute the result. calcFormula strips
 * {SUM}-style tags and checks that every $key, including @-joined ones, has a provided value. It
 * then writes each value into column A of a temporary sheet, replaces its key with A1, A2 and so
 * on, and evaluates a formula cell placed below them. The workbook in wb is shared by all calls on
 * one instance, and each call adds and then removes its own sheet. The other methods pull key
 * names out of expressions, rewrite keys to proper case, and check syntax by evaluating with
 * random values.
 */
package com.ralnoro.stress.engine;

import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.util.ExcelHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExpressionCalculator {
	private static final Log log = LogFactory.getLog(ExpressionCalculator.class);

	private static final String wordRegex = "\\w+"; // a word is letters, digits and underscores
	private static final Pattern wordPatternRegex = Pattern.compile(wordRegex);
	private static final String dollarOrAtWordRegex = "(\\$|\\@)\\w+";
	private static final Pattern dollarOrAtWordPattern = Pattern.compile(dollarOrAtWordRegex);
	/**
	 * The @ is part of the character class, so "$rev@q1" is one axis key "rev@q1", not "$rev"
	 * followed by other text.
	 */
	private static final String dollarAxisDatakeyRegex = "\\$[\\w@]+";
	public static final Pattern dollarAxisDatakeyPattern = Pattern.compile(dollarAxisDatakeyRegex);
	/**
	 * Letters followed by at least one digit, underscore or open paren: "A1" and "SUM(" both
	 * match, and the trailing paren is what later marks function names. Letters-only words such as
	 * "rev" do not match.
	 */
	private static final String wordOrWordParenRegex = "[a-zA-Z]+[0-9_(]+";
	private static final Pattern wordOrWordParenPattern = Pattern.compile(wordOrWordParenRegex);
	/**
	 * Every group is optional, so the pattern also matches the empty string; used with replaceAll
	 * it just deletes any {SUM}, {AVERAGE}, {SPOT} or {PREVCOL} tag wherever it appears.
	 */
	private static final String prefixWordsRegex = "(\\{SUM\\})?(\\{AVERAGE\\})?(\\{SPOT\\})?(\\{PREVCOL\\})?";
	/**
	 * Captures a tag chain with the $word it applies to, e.g. "{SUM}{PREVCOL}$rev".
	 */
	public static final Pattern prefixedWordPattern = Pattern.compile("("+prefixWordsRegex+"\\$\\w+)");
	public static final Pattern prefixedWordIncludingAtPattern = Pattern.compile("("+prefixWordsRegex+dollarAxisDatakeyRegex+")");
	
	/**
	 * Scratch workbook that only ever holds the temporary sheets created by calcFormula.
	 */
	XSSFWorkbook wb;

	public ExpressionCalculator() {
		wb = new XSSFWorkbook();
	}
	
	/**
	 * Example: "{SUM}$a+{PREVCOL}$b" becomes "$a+$b".
	 */
	public String dropPrefixes(String formula) {
		return formula.replaceAll(prefixWordsRegex, "");
	}
	
	/**
	 * Returns the raw cell value of the evaluated formula, or null when a $key in the expression
	 * has no matching value. Each call adds one sheet and removes it again before returning.
	 */
	public String calcFormula(List<NamedBigDecimal> values, String expression, boolean isDebug) {
		XSSFSheet sheet = wb.createSheet();
		try {
		int rowNum = 0;
		
		String poiExpression = new String(expression);
		String debugExpression = null;
		String result = null;
		if (isDebug) {
			debugExpression = new String(expression);
		}
		
		if (poiExpression.contains("$$")) {
			throw new StressException("Likey delimiter '$' found multiple times sequentially in expression: " + poiExpression);
		}
		if (poiExpression.contains("@@")) {
			throw new StressException("DataKey delinmiter '@' found multiple times sequentially in expression: " + poiExpression);
		}
		
		// Tags are dropped only from the POI copy; key extraction below reads the original
		// expression, which the tags do not affect because the key pattern starts at $.
		poiExpression = this.dropPrefixes(poiExpression);
		
		HashSet<String>formulaKeysProvided = new HashSet<String>();
		for (NamedBigDecimal value: values) {
			formulaKeysProvided.add(value.name);
		}
		List<String> axisKeysInFormula = this.extractAxisDataKeysFromExpression(expression);
		List<String> convertedCellReferencesInFormula = new ArrayList<String>();

		// Any key in the expression without a same-named value skips evaluation and yields null
		// instead of throwing. Values not used by the expression are still allowed.
		if (formulaKeysProvided.containsAll(axisKeysInFormula)) {
			for (NamedBigDecimal value: values) {
				// Post-increment puts value i in row index i, and the reference built next uses
				// the incremented count, so the first value sits in row 0 and is addressed as
				// "A1".
				XSSFRow row = sheet.createRow(rowNum++);
				XSSFCell cell = row.createCell(0);
				cell.setCellValue(value.value.doubleValue());
				// The lookahead keeps $rev from replacing the start of $revenue or of $rev@q1.
				String nameRegex = "\\Q$\\E" + value.name + "(?![\\w@])";
				String convertedReference = "A" + (rowNum);
				poiExpression = poiExpression.replaceAll(nameRegex,  convertedReference);
				convertedCellReferencesInFormula.add(convertedReference);
				if (isDebug) {
					debugExpression = debugExpression.replaceAll(nameRegex,  value.value.toString());
				}
			}
			// in case some words are not written as $ references, get the plain words in the formula
			// and ensure they are all converted cell references.
			// Anything else should be caught here
			List<String> plainWordsInFormula = this.extractNonFunctionWordsFromExpression(poiExpression);
			if (!convertedCellReferencesInFormula.containsAll(plainWordsInFormula)) {
				throw new StressException("formula has a cell reference that doesn't correspond to an likey: " + expression);
			}
			
			// create a formula cell with our expression
			XSSFRow row = sheet.createRow(rowNum);
			XSSFCell cell = row.createCell(0);
			cell.setCellFormula(ExcelHelper.convertSingleToDouble(poiExpression));
			
			FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
			evaluator.evaluateFormulaCell(cell);
	
			// Reads the cached result that evaluateFormulaCell stored in the cell, as raw text
			// rather than a formatted display value.
			result = cell.getRawValue();
	
			if (isDebug) {
				log.debug("Evaluated formula " + expression + " as " + poiExpression + ": " + debugExpression + "=" + result.toString());
			}
			
		} else {
			log.error("Not all liKeys defined in formula are available for reference, skipping formula evaluation.  Formula: " + expression + ", Available liKeys: " + formulaKeysProvided);
			result = null;
		}
		return result;
		} finally {
			// Runs on success, on a null result and on exceptions, so sheets never pile up in the
			// shared workbook. The index is looked up each time because earlier removals shift
			// positions.
			wb.removeSheetAt(wb.getSheetIndex(sheet));
		}
	}

	/**
	 * Strips a leading "=", gives every axis key a random value so the key check passes, and
	 * evaluates in debug mode. The result is discarded; problems surface as exceptions from
	 * calcFormula or POI.
	 */
	public void validateFormulaSyntax(String expression) throws Exception {
		if (expression.startsWith("=")) {
			expression = expression.substring(1);
		}
		
		List<NamedBigDecimal> values = this.extractAxisDataKeysFromExpressionWithDummyValues(expression);
		this.calcFormula(values, expression, true);
	}

	/**
	 * Each $ or @ starts a separate key, so "$rev@q1" yields "rev" and "q1". Keys are distinct and
	 * kept in first-seen order.
	 */
	public List<String> extractLiKeysFromDollarOrAtWordExpression(String expression) {
		List<String> values = new ArrayList<String>();
		Matcher matcher = dollarOrAtWordPattern.matcher(expression);
		while (matcher.find()) {
			String key = matcher.group().substring(1);
			if (!values.contains(key))
				values.add(key);
		}
		return values;
	}
	
	public List<String> extractLiKeysFromDollarAxisKeyExpression(String expression) {
		List<String> values = new ArrayList<String>();
		List<String> axisDataKeyStrings = this.extractAxisDataKeysFromExpression(expression);
		for (String axisDataKey: axisDataKeyStrings) {
			Matcher matcher = wordPatternRegex.matcher(axisDataKey);
			while (matcher.find()) {
				String key = matcher.group();
				if (!values.contains(key))
					values.add(key);
			}
		}
		return values;
	}

	/**
	 * Distinct axis keys without their leading $, in first-seen order; "$a@b+$a@b" gives ["a@b"].
	 */
	public List<String> extractAxisDataKeysFromExpression(String expression) {
		List<String> values = new ArrayList<String>();
		Matcher matcher = dollarAxisDatakeyPattern.matcher(expression);
		while (matcher.find()) {
			String key = matcher.group().substring(1);
			if (!values.contains(key))
				values.add(key);
		}
		return values;
	}
	
	/**
	 * Matching of the literal key is case-sensitive. An @ may follow the key, so both parts of
	 * "$rev@q1" can be rewritten in one call. quoteReplacement keeps the $ and @ in the
	 * replacement literal.
	 */
	public String convertLiKeysToProperCase(String expression, Map<String, String>liKeyLiteralCaseToProperCase) {
		for (String literalCaseKey: liKeyLiteralCaseToProperCase.keySet()) {
			String dollarRegex = "\\Q$\\E" + literalCaseKey + "(?![\\w])";
			String convertedReference = Matcher.quoteReplacement("$" + liKeyLiteralCaseToProperCase.get(literalCaseKey));
			expression = expression.replaceAll(dollarRegex,  convertedReference);
			
			String atRegex = "\\Q@\\E" + literalCaseKey + "(?![\\w])";
			String convertedAtReference = Matcher.quoteReplacement("@" + liKeyLiteralCaseToProperCase.get(literalCaseKey));
			expression = expression.replaceAll(atRegex,  convertedAtReference);
		}
		return expression;
	}

	/**
	 * Tokens containing "(" are function calls and are skipped, leaving cell-reference-like
	 * tokens.
	 */
	private List<String> extractNonFunctionWordsFromExpression(String expression) {
		List<String> values = new ArrayList<String>();
		Matcher matcher = wordOrWordParenPattern.matcher(expression);
		while (matcher.find()) {
			String key = matcher.group();
			if (!key.contains("(")) {
				if (!values.contains(key))
					values.add(key);
			}
		}
		return values;
	}
	
	private List<NamedBigDecimal> extractAxisDataKeysFromExpressionWithDummyValues(String expression) {
		List<NamedBigDecimal> values = new ArrayList<NamedBigDecimal>();
		List<String> liKeys = extractAxisDataKeysFromExpression(expression);
		for (String liKey: liKeys) {
			// Values fall in [0, 100); they only need to let the formula evaluate.
			values.add(new NamedBigDecimal(liKey, new BigDecimal(Math.random() * 100)));
		}
		return values;
	}
}
