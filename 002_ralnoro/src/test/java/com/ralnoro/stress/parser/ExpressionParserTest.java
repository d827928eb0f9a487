package com.ralnoro.stress.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.stress.parser.expression.AExpression;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Sheet formulas as the parser reads them: operators with their precedence and associativity,
 * names resolved through the evaluation context, literals, comparisons, the printed and JSON
 * forms of the tree, and input that is not an expression.
 */
public class ExpressionParserTest {

	private final Map<String, Object> names = new HashMap<String, Object>();

	private final IContext context = new IContext() {
		@Override
		public Object evaluate(Object name) {
			return names.get(name.toString().trim());
		}
	};

	private static AExpression parse(String text) {
		return new Parser(new Lexer(text)).parseExpression();
	}

	private Object eval(String text) {
		return parse(text).evaluate(context);
	}

	private static void assertNumber(String expected, Object actual) {
		assertTrue("not a number: " + actual, actual instanceof Number);
		assertEquals(expected + " <> " + actual, 0,
				new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())));
	}

	@Test
	public void arithmeticFollowsPrecedenceAndAssociativity() {
		assertNumber("7", eval("1+2*3"));
		assertNumber("9", eval("(1+2)*3"));
		// '^' is right-associative, '-' and '/' left-associative
		assertNumber("512", eval("2^3^2"));
		assertNumber("3", eval("10-4-3"));
		assertNumber("1", eval("8/4/2"));
		// prefix minus binds tighter than '+'; prefix plus leaves the value as it is
		assertNumber("3", eval("-2+5"));
		assertNumber("-3", eval("+-3"));
		// quotients and powers that are no whole numbers
		assertEquals(1.0 / 3, ((Number) eval("1/3")).doubleValue(), 1e-15);
		assertEquals(1, ((Number) eval("1/3*3")).doubleValue(), 1e-15);
		assertNumber("0.25", eval("2^-2"));
		assertNumber("2", eval("4^0.5"));
	}

	@Test
	public void namesLiteralsAndComparisons() {
		names.put("A", 3);
		names.put("B", 4);
		assertNumber("10", eval("A*2+B"));
		assertEquals("x", eval("'x'"));
		assertEquals(Boolean.TRUE, eval("TRUE"));
		assertEquals(Boolean.TRUE, eval("2>1"));
		assertEquals(Boolean.FALSE, eval("1=2"));
		assertEquals(Boolean.TRUE, eval("1<>2"));
		assertEquals(Boolean.TRUE, eval("3>=3"));
		// the branches of a conditional are grouped, since ':' also joins cell ranges
		assertNumber("10", eval("(A>2)?(10):(20)"));
		assertNumber("20", eval("(A>B)?(10):(20)"));
		// a name the context does not know evaluates as nothing, which arithmetic takes as 0
		assertNumber("1", eval("C+1"));
		// and in a comparison it equals no number
		assertEquals(Boolean.FALSE, eval("C=1"));
		assertEquals(Boolean.TRUE, eval("C<>1"));
	}

	@Test
	public void printAndJsonShowTheTree() {
		assertEquals("1 + (2 * 3)", parse("1+2*3").print());
		assertEquals("(10 - 4) - 3", parse("10-4-3").print());
		assertEquals("2 ^ (3 ^ 2)", parse("2^3^2").print());
		assertEquals("{\"comparator\":\"GREATER_THAN\",\"left\":{\"name\":\"A\",\"type\":\"NAME\"},"
				+ "\"right\":{\"name\":\"1\",\"type\":\"NAME\"},\"type\":\"COMPARISON\"}",
				parse("A>1").toJsonString());
	}

	@Test
	public void inputThatIsNoExpressionIsRefused() {
		for (String text : new String[] { "", "1+", "*2" }) {
			try {
				parse(text);
				fail("parsed: " + text);
			}
			catch (RuntimeException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().startsWith("Could not parse"));
			}
		}
		try {
			eval("7/0");
			fail("divided by zero");
		}
		catch (IllegalArgumentException expected) {
			assertEquals("#VALUE!", expected.getMessage());
		}
	}
}
