package com.ralnoro.risk.common.regrpt.xbrlval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.risk.common.regrpt.validation.input.Result;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Validation rules on a written instance (src/test/resources/eba/instance.xbrl: mi1 is 200, 100
 * and 50 at BAS x1, x2 and x3; table T_01.00 filed) and the assertions of vr-rules.xml.
 */
public class XbrlValidationProcessorTest {

	/**
	 * This path is relative to the working directory.
	 */
	private static final File TAXONOMY = new File("src/test/resources/eba");

	@Test
	public void filtersFactsAndSkipsAssertionsWhosePreconditionFails() throws Exception {
		XbrlValidationProcessor processor = new XbrlValidationProcessor("EBA");
		processor.setTaxonomyFilesDirectory(new File(TAXONOMY, "val").getAbsolutePath());
		processor.setReportInstance(new File(TAXONOMY, "instance.xbrl").getAbsolutePath());
		processor.setValidationRule("vr-rules.xml");
		Map<String, Result> results = new HashMap<>();
		// With null, all three assertions of vr-rules.xml come back.
		for (Result result : processor.performOneAssertion(null).getResultList()) {
			results.put(result.getAssertionId(), result);
		}

		assertEquals(3, results.size());
		// complemented dimension filter: x2 and x3 only
		assertTrue(results.get("eba_v2").isAssertionPassed());
		// or filter: x1 and x3
		assertTrue(results.get("eba_v3").isAssertionPassed());
		// T_02.00 is not filed
		assertTrue(results.get("eba_v4").isAssertionSkipped());
		// v2 passes by being evaluated, not by being skipped.
		assertFalse(results.get("eba_v2").isAssertionSkipped());
	}
}
