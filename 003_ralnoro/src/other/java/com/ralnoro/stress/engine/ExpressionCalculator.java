package com.ralnoro.stress.engine;

import com.ralnoro.stress.exception.StressException;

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

/**
 * Evaluates expressions whose operands are $-prefixed keys by writing values into cells of a
 * scratch POI workbook and evaluating a formula over them. The single shared workbook makes an
 * instance unsuitable for concurrent use.
 */
public class ExpressionCalculator {
	private static final Log log = LogFactory.getLog(ExpressionCalculator.class);

	// matches one or more word characters (letters, digits or underscores)
	private static final String wordRegex = "\\w+";
	private static final Pattern wordPatternRegex = Pattern.compile(wordRegex);

	// matches a literal $ followed by 1 to n chars in any order from (a to z), (0 to 9) or _
	private static final String dollarWordRegex = "\\$\\w+";
	private static final Pattern dollarWordPattern = Pattern.compile(dollarWordRegex);
	
	// matches a literal $ followed by 1 to n chars in any order from (a to z), (0 to 9), _ or @
	private static final String dollarAxisDatakeyRegex = "\\$[\\w@]+";
	public  static final Pattern dollarAxisDatakeyPattern = Pattern.compile(dollarAxisDatakeyRegex);
	
	
	// matches one or more letters followed by one or more digits, underscores or opening parentheses
	private static final String wordOrWordParenRegex = "[a-zA-Z]+[0-9_(]+";
	private static final Pattern wordOrWordParenPattern = Pattern.compile(wordOrWordParenRegex);
	
	
	// matches the optional {SUM}, {AVERAGE}, {SPOT} and {PREVCOL} prefixes, in that order
	private static final String prefixWordsRegex =  "(\\{SUM\\})?(\\{AVERAGE\\})?(\\{SPOT\\})?(\\{PREVCOL\\})?";
	/**
	 * The prefixes can only appear in the fixed order SUM, AVERAGE, SPOT, PREVCOL; "{SPOT}{SUM}$x"
	 * matches only from {SUM}.
	 */
	public static final Pattern prefixedWordPattern = Pattern.compile("(" + prefixWordsRegex + "\\$" + wordRegex + ")");
	public static final Pattern prefixedWordIncludingAtPattern = Pattern.compile("(" + prefixWordsRegex + "\\$[\\w@]+)");
	
	
	XSSFWorkbook wb = new XSSFWorkbook();
		
	public String dropPrefixes(String formula) {
		// Every prefix pattern can match empty, so replaceAll removes the braces wherever they
		// occur, not only before a key.
		return formula.replaceAll(prefixWordsRegex, "");
	}
	
	/**
	 * calcFormula() returns POI standard results, including SUM, AVERAGE, etc.
	 */
	public BigDecimal calcFormula(List<NamedBigDecimal> values, String expression, boolean isDebug) {
		// The value in row n goes to cell A(n+1), and the formula goes in the row after the last
		// value.
		XSSFSheet sheet = wb.createSheet();
		try {
		int rowNum = 0;
		
		String poiExpression = new String(expression);
		String debugExpression = null;
		BigDecimal result = null;
		if (isDebug) {
			debugExpression = new String(expression);		
		}
		
		// Doubled delimiters would leave an empty key, so they are rejected before any
		// substitution.
		if (poiExpression.contains("$$")) {
			throw new StressException("Likey delimiter '$' found multiple times sequentially in expression: " + poiExpression);
		}
		if (poiExpression.contains("@@")) {
			throw new StressException("DataKey delinmiter '@' found multiple times sequentially in expression: " + poiExpression);
		}

		poiExpression = dropPrefixes(poiExpression);
		
		
		HashSet<String> formulaKeysProvided = new HashSet<String>();
		for (NamedBigDecimal value : values) { 
			formulaKeysProvided.add(value.name);
		}
		
		// Keys are taken from the original expression, so prefixes and @ parts are kept and must
		// match the provided names exactly.
		List<String> axisKeysInFormula = extractAxisDataKeysFromExpression(expression);
		List<String> convertedCellReferencesInFormula = new ArrayList<String>();
		
		// Only continue if every axis datakey in the formula has a provided value
		if(formulaKeysProvided.containsAll(axisKeysInFormula)) {
		 
			// Iterate once through liKeys to define cells with constants, and to record new CellReferences
			for (NamedBigDecimal value: values) {
		       XSSFRow row = sheet.createRow(rowNum++);
		       XSSFCell cell = row.createCell(0);
		       cell.setCellValue(value.value.doubleValue());
		       
		       // Create a regex specific to the value name to avoid partial word replacements
		       String nameRegex = "\\Q$\\E" + value.name + "(?![\\w@])";
		       // rowNum was incremented above, so the first value becomes A1.
		       String convertedReference = "A" + rowNum;
		       poiExpression  = poiExpression.replaceAll(nameRegex, convertedReference);
		       convertedCellReferencesInFormula.add(convertedReference);
		       
		       if (isDebug) {
		    	   debugExpression  = debugExpression.replaceAll(nameRegex, value.value.toString());
		       }
			}

			// now check that every cell reference is right
			List<String> plainWordsInFormula = extractNonFunctionWordsFromExpression(poiExpression);
			// Any leftover letters-then-digits token, such as B7 or a key not replaced, is not one
			// of the A-cells created here and fails validation.
			if (!convertedCellReferencesInFormula.containsAll(plainWordsInFormula)) {
				throw new StressException("formula has a cell reference that doesn't correspond to an likey: " + expression);
			}
	
			
			// now create a new cell containing the expression to calculate from the newly populated cells
			XSSFRow row = sheet.createRow(rowNum);
		    XSSFCell cell = row.createCell(0);
			cell.setCellFormula(poiExpression);
	        FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
	        evaluator.evaluateFormulaCell(cell);
	        // Converting through double means decimal inputs and the result can lose precision.
	        result = BigDecimal.valueOf(cell.getNumericCellValue());
	        if (isDebug) {
	        	log.debug("Evaluated formula " + expression + " as " + poiExpression + ": " + debugExpression + "=" + result.toString());
	        }
		} else {
        	log.error("Not all liKeys defined in formula are available for reference, skipping formula evaluation.  Formula: " + expression + ", Available liKeys: " + formulaKeysProvided);
        	// A missing key gives null instead of an exception.
        	result = null;
		}
		return result;
		} finally {
			wb.removeSheetAt(wb.getSheetIndex(sheet));
		}
	}
	
	/**
	 * validateFormulaSyntax:
	 * 1) Confirm that all syntax is processable by POI as a formula throw exception if not
	 * 2) Confirm that all elements in the formula are defined, throw exception if not
	 * @throws Exception
	 */
	public void validateFormulaSyntax(String expression) throws Exception {
		// A leading '=' is dropped because POI cell formulas are set without it.
		if (expression.startsWith("=")) {
			expression = expression.substring(1);
		}
		// Random values from 0 to 100 only check that the formula parses and evaluates; a formula
		// that divides by a difference could still fail by chance.
		List<NamedBigDecimal> values = extractAxisDataKeysFromExpressionWithDummyValues(expression);
		calcFormula(values, expression, true);
	}
	
	/**
	 * extractLiKeysFromDollarWordExpression:
	 * 1. preserves just the dollar word string, not the $
	 * 2. will not add anything to array list if array list already contains item in string literal form:
	 * 3. extractLiKeysFromDollarWordExpression("$AAA+$AAA") returns ("AAA") not ("AAA", "AAA")     
	 */
	public List<String> extractLiKeysFromDollarWordExpression(String expression) {
		
		List<String> values = new ArrayList<String>();
		Matcher matcher = dollarWordPattern.matcher(expression);
		
		while (matcher.find()) {
			// get rid of the dollar sign
			String key = matcher.group().substring(1);
			if (!values.contains(key)) {
				values.add(key);
			}		
		}
		return values;
	}
	
	/**
	 * extractLiKeysFromDollarAxisKeyExpression:
	 * 1. base matcher words are separated at both ends by at least one non word character, e.g.: [^a-zA-Z0-9_]
	 * 2. therefore underscores and numbers are allowed in liKeys
	 * 3. 	preserves just the word strings, not the $ or @
	 * 4. 	will not add anything to array list if array list already contains item in string literal form:
	 * 5. 	extractLiKeysFromDollarAxisKeyExpression("$AAA+$AAA") returns ("AAA") not ("AAA", "AAA") 
	 */
	public List<String> extractLiKeysFromDollarAxisKeyExpression(String expression) {

		List<String> values = new ArrayList<String>();
		List<String> axisDataKeyStrings = this.extractAxisDataKeysFromExpression(expression);
		for (String axisDataKey: axisDataKeyStrings) {
			// Splits on '@' and other non-word characters, so "$A@B" gives both A and B.
			Matcher matcher = wordPatternRegex.matcher(axisDataKey);
			while (matcher.find()) {
				String key = matcher.group();
				if (!values.contains(key)) {
					values.add(key);
				}		
			}
		}
		return values;
	}
	
	/**
	 * Converts an expression to a list of the distinct axis-datakeys prefixed by $, without the $.
	 */
	public List<String> extractAxisDataKeysFromExpression(String expression) {
		
		List<String> values = new ArrayList<String>();
		Matcher matcher = dollarAxisDatakeyPattern.matcher(expression);
		
		while (matcher.find()) {
			// get rid of the dollar sign
			String key = matcher.group().substring(1);
			if (!values.contains(key)) {
				values.add(key);
			}		
		}
		return values;
	}
	
	public String convertLiKeysToProperCase(String expression, Map<String, String> liKeyLiteralCaseToProperCase) {
		// For each key, rewrites both $key and @key to the proper case; quoteReplacement keeps '$'
		// from being read as a group reference.
		for (String upper : liKeyLiteralCaseToProperCase.keySet()) {
			// first replace $
			String dollarRegex = "\\Q$\\E" + upper + "(?![\\w])";
			String convertedReference = Matcher.quoteReplacement("$" + liKeyLiteralCaseToProperCase.get(upper));
			expression  = expression.replaceAll(dollarRegex, convertedReference);
			// now replace @
			String atRegex = "\\Q@\\E" + upper + "(?![\\w])";
			String convertedReference2 = Matcher.quoteReplacement("@" + liKeyLiteralCaseToProperCase.get(upper));
			expression  = expression.replaceAll(atRegex, convertedReference2);
		}
		return expression;
	}
	

	
	/**
	 * Collects tokens of letters followed by digits or underscores, such as A1; tokens ending in
	 * '(' are function calls and are skipped.
	 */
	private List<String> extractNonFunctionWordsFromExpression(String expression) {
		List<String> values = new ArrayList<String>();
		Matcher matcher = wordOrWordParenPattern.matcher(expression);
		
		while (matcher.find()) {
			String key = matcher.group();
			// exclude function calls like SUM(
			if (!key.contains("(")) {
				if (!values.contains(key)) {
					values.add(key);
				}
			}
		}
		return values;
	}
	
	private List<NamedBigDecimal> extractAxisDataKeysFromExpressionWithDummyValues(String expression) {
		List<NamedBigDecimal> values = new ArrayList<NamedBigDecimal>();
		List<String> liKeys = extractAxisDataKeysFromExpression(expression);

		for (String liKey : liKeys) {
			values.add(new NamedBigDecimal(liKey, new BigDecimal(Math.random() * 100)));
		}
		return values;
	}
}
