/*
 * Tests generic validation end to end. Each test writes a small rule workbook to a temporary
 * folder and reads it with ValidationExcelReader. It then runs GenericValidationProcessor over an
 * in-memory table, keying the results by assertion id. writeWorkbook lays out the header rows, and
 * Table serves fixed values for column 010 by row code.
 */
package com.ralnoro.risk.common.regrpt.genericval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.risk.common.regrpt.rptrend.ErrorMsg;
import com.ralnoro.risk.common.regrpt.rptrend.content.MultiReportDataUtil;
import com.ralnoro.risk.common.regrpt.rptrend.content.SimpleReportData;
import com.ralnoro.risk.common.regrpt.rptrend.elements.CellLocator;
import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Generic validations: rules read from the validation workbook, checked cell by cell on report
 * data (the last row of the workbook too); rules implemented in XBRL are skipped.
 */
public class GenericValidationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void checksWorkbookRulesOnReportData() throws Exception {
		File valDir = folder.newFolder("val");
		// Each array fills the columns in the order of GenericValidation.Labels. v11 differs from
		// the others in its empty second column and its Warning severity, and the test expects it
		// to be the only non-blocking rule and to be skipped when run.
		writeWorkbook(new File(valDir, "generic-validations.xlsx"),
				new String[] { "v10", "Y", "Manual", "Blocking", "T 01.00", "", "(010)", "", "{r010} <= {r020}" },
				new String[] { "v12", "Y", "Manual", "Blocking", "T 01.00", "", "(010)", "", "{r010} = {r020} + {r030}" },
				new String[] { "v11", "", "Manual", "Warning", "T 01.00", "", "(010)", "", "{r010} = {r020}" });
		RegulatoryContext context = new RegulatoryContext("EBA");
		context.setValFilesDir(valDir.getAbsolutePath());
		ValidationExcelReader reader = new ValidationExcelReader(context);
		reader.setValFileName("generic-validations.xlsx");
		assertEquals(Arrays.asList("v11"), reader.getNonBlockingValidations());

		MultiReportDataUtil data = new MultiReportDataUtil();
		// Rows 010, 020 and 030 of column 010 hold 300000, 200000 and 100000.
		data.addDataSource("T_01.00", new Table(300000, 200000, 100000));
		GenericValidationProcessor processor = new GenericValidationProcessor(context);
		processor.setValidationInfoMap(reader.getValInfo());
		processor.setMultiReportData(data);
		Map<String, GenValResult> results = new HashMap<>();
		for (GenValResult result : processor.runAssertions()) {
			results.put(result.getAssertionId(), result);
		}

		// v10 checks 300000 <= 200000, which is false; v12 checks 300000 = 200000 + 100000, which
		// holds.
		assertFalse(results.get("v10").isAssertionPassed());
		assertTrue(results.get("v12").isAssertionPassed());
		assertTrue(results.get("v11").isAssertionSkipped());
		// Errors are looked up by the table id in lower case, although the data source was added
		// as "T_01.00".
		Map<CellLocator, List<ErrorMsg>> errors = processor.getReportErrors().get("t_01.00");
		assertEquals(2, errors.size());
		// The CSV string is also the assertion message, so a failure prints it; it starts with the
		// table id, the rule id prefixed with "eba_", and the status.
		assertTrue(results.get("v10").getCsvString(), results.get("v10").getCsvString().startsWith("T_01.00,eba_v10,FAILED,"));
	}

	@Test
	public void evaluatesQuotientsAndSignsAndWritesRowsWithoutTables() throws Exception {
		File valDir = folder.newFolder("val");
		writeWorkbook(new File(valDir, "generic-validations.xlsx"),
				new String[] { "v20", "Y", "Manual", "Blocking", "T 01.00", "", "(010)", "", "{r030} / {r010} * {r010} = {r030}" },
				new String[] { "v21", "Y", "Manual", "Blocking", "T 01.00", "", "(010)", "", "-{r020} < {r030} * -1" },
				new String[] { "v22", "Y", "Manual", "Blocking", "", "", "(010)", "", "{r010} > 0" });
		RegulatoryContext context = new RegulatoryContext("EBA");
		context.setValFilesDir(valDir.getAbsolutePath());
		ValidationExcelReader reader = new ValidationExcelReader(context);
		reader.setValFileName("generic-validations.xlsx");
		MultiReportDataUtil data = new MultiReportDataUtil();
		data.addDataSource("T_01.00", new Table(300000, 200000, 100000));
		GenericValidationProcessor processor = new GenericValidationProcessor(context);
		processor.setValidationInfoMap(reader.getValInfo());
		processor.setMultiReportData(data);
		Map<String, GenValResult> results = new HashMap<>();
		for (GenValResult result : processor.runAssertions()) {
			results.put(result.getAssertionId(), result);
		}

		// 100000 / 300000 * 300000 gives back 100000 only if the quotient keeps its fraction;
		// integer division would give 0 * 300000 = 0, and v20 would fail.
		assertTrue(results.get("v20").getMessage(), results.get("v20").isAssertionPassed());
		// Unary minus on a cell and on a literal: -200000 < 100000 * -1 = -100000 holds.
		assertTrue(results.get("v21").getMessage(), results.get("v21").isAssertionPassed());
		// v22 names no table, so its row starts with an empty table id and it is skipped, even
		// though 300000 > 0 would hold.
		assertTrue(results.get("v22").getCsvString().startsWith(",eba_v22,SKIPPED,"));
	}

	/**
	 * Row 0 holds the labels and row 1 empty cells, and the rules start at row 2; a rule shorter
	 * than the labels leaves its trailing cells uncreated.
	 */
	private static void writeWorkbook(File file, String[]... rules) throws Exception {
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			XSSFSheet sheet = workbook.createSheet();
			String[] labels = GenericValidation.Labels;
			Row first = sheet.createRow(0);
			Row second = sheet.createRow(1);
			for (int i = 0; i < labels.length; i++) {
				first.createCell(i).setCellValue(labels[i]);
				second.createCell(i).setCellValue("");
			}
			for (int r = 0; r < rules.length; r++) {
				Row row = sheet.createRow(r + 2);
				for (int i = 0; i < rules[r].length; i++) {
					row.createCell(i).setCellValue(rules[r][i]);
				}
			}
			workbook.write(out);
		}
	}

	/** One column 010 with rows 010, 020, ... holding the given values. */
	private static class Table extends SimpleReportData {
		private final int[] values;

		Table(int... values) {
			this.values = values;
		}

		@Override
		public String getValue(String col, String row, String sheet) {
			// Row code "020" gives 20 / 10 - 1 = 1, hence 200000; "040" gives index 3, out of
			// range, hence null. A row code that is not a number throws NumberFormatException.
			int index = Integer.parseInt(row) / 10 - 1;
			return "010".equals(col) && index >= 0 && index < values.length ? String.valueOf(values[index]) : null;
		}

		@Override
		public List<Map.Entry<String, String>> getColumns() {
			return Arrays.<Map.Entry<String, String>>asList(new AbstractMap.SimpleEntry<>("010", "Amount"));
		}

		@Override
		public List<Map.Entry<String, String>> getRows() {
			// Only row 010 is listed here, while getValue answers every row code within the
			// values.
			return Arrays.<Map.Entry<String, String>>asList(new AbstractMap.SimpleEntry<>("010", "a"));
		}
	}
}
