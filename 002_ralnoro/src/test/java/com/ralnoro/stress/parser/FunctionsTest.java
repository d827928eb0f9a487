/*
 * Evaluates sheet formulas end to end through Lexer, Parser and the parsed expression, and checks
 * what built-in and registered functions return. Every name goes through one context. The test's
 * map is asked first; the constructor fills it with two four-value ranges, two numbers and seven
 * function objects. Any other name falls through to a ProjectSheetDataContext. JUnit builds a
 * fresh instance for each test, so the map is set up again every time.
 */
package com.ralnoro.stress.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnoro.stress.parser.function.CountIfFunction;
import com.ralnoro.stress.parser.function.MRoundFunction;
import com.ralnoro.stress.parser.function.RoundDownFunction;
import com.ralnoro.stress.parser.function.RoundFunction;
import com.ralnoro.stress.parser.function.RoundUpFunction;
import com.ralnoro.stress.parser.function.SumIfFunction;
import com.ralnoro.stress.parser.function.TypeFunction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The functions of sheet formulas, called as formulas call them: the names the sheet context
 * resolves (SUM, AVERAGE, IF, NORMINV...), and the rounding, criteria and type functions that
 * the context does not name, given here by name. Ranges are lists of values.
 */
public class FunctionsTest {

	private final Map<String, Object> names = new HashMap<String, Object>();

	private final ProjectSheetDataContext sheetContext = new ProjectSheetDataContext(null);

	private final IContext context = new IContext() {
		@Override
		public Object evaluate(Object name) {
			// Keys are matched trimmed and upper-cased, so "round" finds ROUND. A name not in the
			// map is passed on as written, so sum(R) relies on the sheet context for SUM.
			String key = name.toString().trim().toUpperCase();
			return names.containsKey(key) ? names.get(key) : sheetContext.evaluate(name);
		}
	};

	public FunctionsTest() {
		names.put("R", Arrays.asList(1, 2, 3, 4));
		names.put("S", Arrays.asList(10, 20, 30, 40));
		names.put("A", 3);
		names.put("B", 4);
		names.put("ROUND", new RoundFunction());
		names.put("ROUNDUP", new RoundUpFunction());
		names.put("ROUNDDOWN", new RoundDownFunction());
		names.put("MROUND", new MRoundFunction());
		names.put("SUMIF", new SumIfFunction());
		names.put("COUNTIF", new CountIfFunction());
		names.put("TYPE", new TypeFunction());
	}

	private Object eval(String text) {
		return new Parser(new Lexer(text)).parseExpression().evaluate(context);
	}

	private double num(String text) {
		return ((Number) eval(text)).doubleValue();
	}

	@Test
	public void aggregatesOverValuesAndRanges() {
		assertEquals(6, num("SUM(1,2,3)"), 0);
		assertEquals(10, num("sum(R)"), 0);
		assertEquals(2.5, num("AVERAGE(R)"), 0);
		assertEquals(0, num("MIN(R,0)"), 0);
		assertEquals(4, num("MAX(R)"), 0);
		assertEquals(4, num("ABS(-4)"), 0);
		// SUMPRODUCT pairs the ranges: 1*10 + 2*20 + 3*30 + 4*40 = 300.
		assertEquals(300, num("SUMPRODUCT(R,S)"), 0);
	}

	@Test
	public void logicChoosesAndCombines() {
		assertEquals(2, num("IF(A>B,1,2)"), 0);
		assertEquals(1, num("IF(A<B,1,2)"), 0);
		assertEquals(Boolean.TRUE, eval("AND(TRUE,A<B)"));
		assertEquals(Boolean.FALSE, eval("OR(FALSE,A>B)"));
	}

	@Test
	public void statisticsAndTheNormalDistribution() {
		// sample variance and standard deviation
		assertEquals(5.0 / 3, num("VAR(R)"), 1e-12);
		// VAR above: the mean is 2.5, and the squared deviations 2.25 + 0.25 + 0.25 + 2.25 = 5 are
		// divided by n - 1 = 3. STDEV is the square root of that 5/3.
		assertEquals(Math.sqrt(5.0 / 3), num("STDEV(R)"), 1e-12);
		assertEquals(0.5, num("NORMDIST(0,0,1,TRUE)"), 1e-6);
		assertEquals(0.2419707245, num("NORMDIST(1,0,1,FALSE)"), 1e-9);
		assertEquals(0, num("NORMINV(0.5,0,1)"), 1e-12);
		assertEquals(1.959964, num("NORMINV(0.975,0,1)"), 1e-6);
		// NORMINV scales the standard quantile: 110 + 2 * 1.959964, about 113.92.
		assertEquals(110 + 2 * 1.959964, num("NORMINV(0.975,110,2)"), 1e-5);
	}

	@Test
	public void roundingCriteriaAndTypes() {
		assertEquals(2.35, num("ROUND(2.345,2)"), 1e-12);
		assertEquals(2.35, num("ROUNDUP(2.341,2)"), 1e-12);
		assertEquals(2.34, num("ROUNDDOWN(2.349,2)"), 1e-12);
		// 7 is 1 from 6 and 2 from 9, so the nearest multiple of 3 is 6.
		assertEquals(6, num("MROUND(7,3)"), 0);
		// a criterion is a value, or text led by a comparison
		assertEquals(7, num("SUMIF(R,\">2\")"), 0);
		// ">2" keeps 3 and 4, giving 7, while a bare 3 matches only the element 3.
		assertEquals(3, num("SUMIF(R,3)"), 0);
		// Only 1 and 2 are below 3; with "<=3" the count is 3 and the sum is 1 + 2 + 3 = 6.
		assertEquals(2, num("COUNTIF(R,\"<3\")"), 0);
		assertEquals(3, num("COUNTIF(R,\"<=3\")"), 0);
		assertEquals(6, num("SUMIF(R,\"<=3\")"), 0);
		assertEquals(1, num("COUNTIF(R,3)"), 0);
		assertEquals(1, num("TYPE(1)"), 0);
		assertEquals(2, num("TYPE('a')"), 0);
	}

	@Test
	public void unknownFunctionsAreRefused() {
		try {
			eval("FOO(1)");
			fail("FOO resolved");
		}
		catch (IllegalArgumentException expected) {
			// FOO is not in the map, so it reaches the sheet context, and the test requires the
			// message to be the name alone.
			assertEquals("FOO", expected.getMessage());
		}
	}
}
