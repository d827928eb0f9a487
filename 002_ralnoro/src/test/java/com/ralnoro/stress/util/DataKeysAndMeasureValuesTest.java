package com.ralnoro.stress.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;
import com.ralnoro.stress.config.bean.Dimension.DimensionType;
import com.ralnoro.stress.rest.services.HiddenDataKeyBuilder;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

/**
 * How data points are keyed and valued: a data key joins the upper-cased line item keys of its
 * dimensions in sorted order with the time key first; a measure value is a number when it parses
 * as one, and a formula otherwise.
 */
public class DataKeysAndMeasureValuesTest {

	@Test
	public void dataKeysSortTheirMembersWithTimeFirst() {
		DataKeyBuilder keys = new DataKeyBuilder();
		keys.push("zeta", DimensionType.ENTITY);
		keys.push("alpha", DimensionType.CUSTOM);
		keys.push("2020M01", DimensionType.TIME);
		keys.push("base", DimensionType.SCENARIO);
		// Pushed in the order zeta, alpha, time, base; the output is upper-cased, time comes
		// first, and the rest are sorted.
		assertEquals("2020M01@ALPHA@BASE@ZETA", keys.generate(DataKeyBuilder.ALL_HIER_CODES));
		assertEquals("2020M01@ALPHA@ZETA", keys.generate(DataKeyBuilder.ALL_BUT_SCENARIO_HIER_CODES));
		assertEquals("ALPHA@ZETA", keys.generate(DataKeyBuilder.ALL_BUT_SCENARIO_TIME_HIER_CODES));
		assertEquals("2020M01", keys.getTimeKey());
		assertEquals("ZETA", keys.getEntityKey());
		assertEquals("BASE", keys.getScenarioKey());
		// a key given again (in any case) is not added twice
		keys.push(" Alpha", DimensionType.CUSTOM);
		// " Alpha" matches ALPHA despite the leading space and the case, so the level stays 4.
		assertEquals(4, keys.getLevel());
		keys.pop();
		// The duplicate push did not count, so pop removed BASE, the last distinct key.
		assertEquals("2020M01@ALPHA@ZETA", keys.generate(DataKeyBuilder.ALL_HIER_CODES));
		keys.clear();
		// A cleared builder gives null, not an empty string.
		assertNull(keys.generate(DataKeyBuilder.ALL_HIER_CODES));
		// a replaced key takes the place its new text sorts to
		keys.push("b", DimensionType.CUSTOM);
		keys.push("d", DimensionType.ENTITY);
		keys.replace("b", "e");
		assertEquals("D@E", keys.generate(DataKeyBuilder.ALL_HIER_CODES));
		keys.push("c", DimensionType.ACCOUNT);
		assertEquals("C@D@E", keys.generate(DataKeyBuilder.ALL_HIER_CODES));
	}

	@Test
	public void hiddenDataKeysFollowEachReset() {
		HiddenDataKeyBuilder hidden = new HiddenDataKeyBuilder();
		hidden.incrementIndex();
		hidden.add("X1");
		hidden.reset("2020M01@A@B");
		// The reset splits the data key on '@' and appends the levels that were added, in order.
		assertEquals("[2020M01, A, B, X1]", Arrays.toString(hidden.next()));
		// a shorter data key gives a shorter key
		hidden.reset("2020M01");
		assertEquals("[2020M01, X1]", Arrays.toString(hidden.next()));
		// a level added after a reset takes part in the next one
		hidden.incrementIndex();
		hidden.add("Y1");
		hidden.reset("2020M01@A");
		assertEquals("[2020M01, A, X1, Y1]", Arrays.toString(hidden.next()));
	}

	@Test
	public void measureValuesAreNumbersOrFormulas() {
		assertMeasure("12.50", DataPointType.numeric, "12.50");
		// A leading '=' before a plain number is dropped, and the value stays numeric.
		assertMeasure("=12.5", DataPointType.numeric, "12.5");
		// Exponent notation comes back as plain digits.
		assertMeasure("4.9E-6", DataPointType.numeric, "0.0000049");
		assertMeasure("abc", DataPointType.formula, "='abc'");
		// Text that is already quoted is not quoted again.
		assertMeasure("'x'", DataPointType.formula, "='x'");
		assertMeasure("=A1+1", DataPointType.formula, "=A1+1");
		assertMeasure("", null, null);
		// "5.0" comes back as "5", yet "5.10" keeps its trailing zero.
		assertEquals("5", new MeasureValue(new BigDecimal("5.0")).getValue());
		assertEquals("5.10", new MeasureValue(new BigDecimal("5.10")).getValue());
	}

	private static void assertMeasure(String text, DataPointType type, String value) {
		MeasureValue measure = new MeasureValue(text);
		// The input text is the assertion message, so a failure names the value that failed.
		assertEquals(text, type, measure.getType());
		assertEquals(text, value, measure.getValue());
	}
}
