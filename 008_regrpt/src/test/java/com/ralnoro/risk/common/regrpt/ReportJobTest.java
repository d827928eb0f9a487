/*
 * Runs the report pipeline against a small taxonomy on disk. A RegulatoryReport renders an XBRL
 * instance from one data source into memory. An XbrlValidationProcessor then checks those bytes
 * against the taxonomy's assertions, and the report, given the results, renders an Excel workbook
 * that is read back. Further tests validate a stored instance with altered amounts and expect a
 * ValidationException when metadata is loaded for an unknown context.
 */
package com.ralnoro.risk.common.regrpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.risk.common.regrpt.rptrend.RegulatoryReport;
import com.ralnoro.risk.common.regrpt.rptrend.content.MultiReportDataUtil;
import com.ralnoro.risk.common.regrpt.rptrend.content.SimpleReportData;
import com.ralnoro.risk.common.regrpt.validation.input.Result;
import com.ralnoro.risk.common.regrpt.xbrlrend.XBRLProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationResultList;
import com.ralnoro.risk.common.regrpt.xbrlval.XbrlValidationProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * The report job as the stress testing service runs it: render a report's XBRL instance from its
 * data, validate the instance against the taxonomy's assertions, then render the Excel report
 * with the failed cells marked. Taxonomy files: src/test/resources/eba (table T_01.00, one
 * assertion v1: row 010 may not exceed row 020).
 */
public class ReportJobTest {

	private static final File TAXONOMY = new File("src/test/resources/eba");

	@Test
	public void rendersValidatesAndMarksFailedCells() throws Exception {
		Map<String, String> cells = new HashMap<>();
		cells.put("010", "200");
		cells.put("020", "100");
		RegulatoryReport report = new RegulatoryReport("EBA");
		report.setTaxonomyFilesDirectory(TAXONOMY.getAbsolutePath());
		report.setReportId("T_01.00");
		MultiReportDataUtil data = new MultiReportDataUtil();
		data.addDataSource("T_01.00", new SimpleReportData() {
			@Override
			public String getValue(String col, String row, String sheet) {
				// The sheet is ignored: only column 010 has values, 200 in row 010 and 100 in row
				// 020, and every other cell is null.
				return "010".equals(col) ? cells.get(row) : null;
			}
		});
		report.setMultiReportsData(data);
		ByteArrayOutputStream xbrl = new ByteArrayOutputStream();
		report.setOutputStreamForXBRL(xbrl);
		// The instance is read from xbrl afterwards, so the stream is set before this call.
		report.generateXBRL(properties(), "t");

		String instance = xbrl.toString("UTF-8");
		assertTrue(instance, instance.contains("T_01.00</find:filingIndicator>"));
		assertTrue(instance, instance.contains(">eba_BA:x1</xbrldi:explicitMember>"));
		// (?s) lets the dot span line breaks, so the fact may sit anywhere in the instance.
		assertTrue(instance, instance.matches("(?s).*<eba:mi1 contextRef=\"c1\" unitRef=\"uEUR\" decimals=\"0\">200</eba:mi1>.*"));

		XbrlValidationProcessor validation = new XbrlValidationProcessor("EBA");
		// Validation reads the val subdirectory, not the directory used for rendering.
		validation.setTaxonomyFilesDirectory(new File(TAXONOMY, "val").getAbsolutePath());
		// The rendered bytes are fed back, so v1 is checked on exactly what was written.
		validation.setReportStream(new ByteArrayInputStream(xbrl.toByteArray()));
		ValidationResultList results = validation.performAllAssertions();

		assertEquals(1, results.getResultList().size());
		Result v1 = results.getResultList().get(0);
		assertEquals("eba_v1", v1.getAssertionId());
		// 200 in row 010 exceeds 100 in row 020, so v1 fails.
		assertFalse(v1.isAssertionPassed());
		assertTrue(results.getCsvString(), results.getCsvString().contains("T_01.00,eba_v1,FAILED"));

		report.setValidationResultList(results);
		// Once given the results, the report is expected to hold two errors for the single failed
		// assertion.
		assertEquals(2, report.getErrorList().size());
		ByteArrayOutputStream excel = new ByteArrayOutputStream();
		report.setOutputStreamForExcel(excel);
		report.generateExcel();
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(excel.toByteArray()))) {
			Sheet sheet = workbook.getSheetAt(0);
			// The first numeric cell equal to 200 is the row 010 amount, and it must carry a cell
			// comment.
			Cell amount = find(sheet, 200);
			assertTrue(amount.getCellComment() != null);
		}
	}

	@Test
	public void validatesExactAndNonNumericAmounts() throws Exception {
		// decimals INF: 200 exceeds 100 whatever the round-off
		assertFalse(validateLoans("INF", "200", "100").isAssertionPassed());
		// a non-numeric amount is not taken for 0, which would not exceed 100
		assertFalse(validateLoans("0", "abc", "100").isAssertionPassed());
	}

	@Test(expected = ValidationException.class)
	public void contextWithoutQueriesFileFailsWithValidationException() throws Exception {
		new RegulatoryReport("NONE").populateGenericValidationMetaData();
	}

	/** v1 on the instance with the given decimals and the given mi1 values at x1 and x2. */
	private static Result validateLoans(String decimals, String x1, String x2) throws Exception {
		// replace works on literal fact text, so instance.xbrl must contain decimals="0">200< and
		// decimals="0">100< exactly. With x1 "100" and decimals "0", the second replace would also
		// rewrite the x1 fact.
		String instance = new String(java.nio.file.Files.readAllBytes(new File(TAXONOMY, "instance.xbrl").toPath()), "UTF-8")
			.replace("decimals=\"0\">200<", "decimals=\"" + decimals + "\">" + x1 + "<")
			.replace("decimals=\"0\">100<", "decimals=\"" + decimals + "\">" + x2 + "<");
		XbrlValidationProcessor validation = new XbrlValidationProcessor("EBA");
		validation.setTaxonomyFilesDirectory(new File(TAXONOMY, "val").getAbsolutePath());
		validation.setReportStream(new ByteArrayInputStream(instance.getBytes("UTF-8")));
		ValidationResultList results = validation.performAllAssertions();
		assertEquals(1, results.getResultList().size());
		return results.getResultList().get(0);
	}

	private static Cell find(Sheet sheet, double value) {
		for (org.apache.poi.ss.usermodel.Row row : sheet) {
			for (Cell cell : row) {
				// Exact comparison is enough for a whole number such as 200; a miss throws an
				// AssertionError that names the value.
				if (cell.getCellTypeEnum() == org.apache.poi.ss.usermodel.CellType.NUMERIC && cell.getNumericCellValue() == value) {
					return cell;
				}
			}
		}
		throw new AssertionError("no cell holds " + value);
	}

	private static XBRLProperties properties() {
		Map<String, String> props = new HashMap<>();
		props.put(XBRLProperties.XBRL_SCHEMA_REF, "http://www.eba.europa.eu/eu/fr/xbrl/crr/fws/test/mod/t.xsd");
		props.put(XBRLProperties.REPORT_DATE, "2020-12-31");
		props.put(XBRLProperties.XBRL_LEI_IND, "http://standards.iso.org/iso/17442");
		props.put(XBRLProperties.ENTITY_VALUE, "BANK0000000000000001");
		props.put(XBRLProperties.UNIT_ID, "uEUR");
		props.put(XBRLProperties.UNIT_MEASURE, "iso4217:EUR");
		props.put(XBRLProperties.UNIT_PURE_ID, "uPURE");
		props.put(XBRLProperties.UNIT_PURE_MEASURE, "xbrli:pure");
		props.put(XBRLProperties.XBRL_DECIMAL_M, "0");
		// The method reference makes the map the property lookup, so any key not put above reads
		// as null.
		return props::get;
	}
}
