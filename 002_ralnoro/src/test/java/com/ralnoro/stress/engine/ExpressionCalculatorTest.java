package com.ralnoro.stress.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ralnoro.stress.exception.StressException;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Line item formulas: $key names the value of a line item (a@b a data key), evaluated as a
 * spreadsheet formula once every key has a value; the keys a formula names, and what is refused.
 */
public class ExpressionCalculatorTest {

	private final ExpressionCalculator calc = new ExpressionCalculator();

	/**
	 * "a" is a prefix of "ab" on purpose, so a match on part of a key would change the results.
	 */
	private final List<NamedBigDecimal> values = Arrays.asList(
			new NamedBigDecimal("a", new BigDecimal("2")), new NamedBigDecimal("ab", new BigDecimal("3")));

	/**
	 * 8 is 2+3*2, and 12 is 2+MAX(3,10) once the {SUM} prefix is dropped.
	 */
	@Test
	public void formulasEvaluateOverTheKeysValues() throws Exception {
		// $a does not match inside $ab
		assertEquals(8, Double.parseDouble(calc.calcFormula(values, "$a+$ab*2", false)), 0);
		// prefixes are dropped, spreadsheet functions stay
		assertEquals(12, Double.parseDouble(calc.calcFormula(values, "{SUM}$a+MAX($ab,10)", true)), 0);
		// a key without a value leaves the formula unevaluated
		assertNull(calc.calcFormula(values, "$a+$zz", false));
		// a plain key does not match inside an axis key that begins with it
		List<NamedBigDecimal> axisValues = Arrays.asList(
				new NamedBigDecimal("a", new BigDecimal("2")), new NamedBigDecimal("a@b", new BigDecimal("5")));
		// 2 + 5*2 = 12, so $a@b was read as one key, not as $a followed by @b.
		assertEquals(12, Double.parseDouble(calc.calcFormula(axisValues, "$a+$a@b*2", false)), 0);
		// The syntax check takes the form with a leading '='. It reports failure only by throwing.
		calc.validateFormulaSyntax("=$a+$a@b");
	}

	@Test
	public void malformedFormulasAreRefused() {
		// These are a plain cell reference, a doubled '$' and a doubled '@'; each must throw
		// StressException.
		for (String formula : new String[] { "$a+B7", "$$a", "$a@@b" }) {
			try {
				calc.calcFormula(values, formula, false);
				fail("evaluated " + formula);
			}
			catch (StressException expected) {
			}
		}
		try {
			calc.validateFormulaSyntax("=$a+");
			fail("validated $a+");
		}
		catch (Exception expected) {
		}
		// each call takes its scratch sheet away again, refused or not
		assertEquals(0, calc.wb.getNumberOfSheets());
	}

	@Test
	public void theKeysAFormulaNames() throws Exception {
		// Each key is listed once, in order of first appearance.
		assertEquals(Arrays.asList("x@y", "z"), calc.extractAxisDataKeysFromExpression("$x@y+$z-$x@y"));
		// Axis keys are split on '@' into line item keys, and "x" is kept once.
		assertEquals(Arrays.asList("x", "y", "z"), calc.extractLiKeysFromDollarAxisKeyExpression("$x@y+$z-$x@y"));
		assertEquals(Arrays.asList("x", "y"), calc.extractLiKeysFromDollarOrAtWordExpression("$x+@y+@x"));
		assertEquals("$a", calc.dropPrefixes("{SUM}{AVERAGE}$a"));
		// A key is replaced only where it matches whole, so $abcd stays as it is.
		assertEquals("$AbC+@AbC+$abcd",
				calc.convertLiKeysToProperCase("$abc+@abc+$abcd", Collections.singletonMap("abc", "AbC")));
		calc.validateFormulaSyntax("=$a+1");
	}
}
