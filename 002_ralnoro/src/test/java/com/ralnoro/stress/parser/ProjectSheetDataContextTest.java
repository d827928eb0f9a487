package com.ralnoro.stress.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.CellValueDetail;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.exception.SheetNotLoadedException;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.services.SheetService;

import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Formulas of sheet cells, resolved as the sheet service rolls up values: a cell reference
 * ['Sheet'!]$column$row names a cell of a loaded sheet, a range of two references gives the
 * values of the cells between them, and a formula that names a sheet not loaded yet asks for it.
 */
public class ProjectSheetDataContextTest {

	private SheetData plan;
	private ProjectSheetData data;
	private ProjectSheetDataContext context;

	private static SheetHeaderNode node(String axisKey, int index) {
		SheetHeaderNode node = new SheetHeaderNode();
		node.setAxisDataKey(axisKey);
		node.setCellValueIndex(index);
		return node;
	}

	/**
	 * The clock is static and only ever increases, so each later cell() value carries a newer
	 * timestamp and replaces the earlier one, even across tests.
	 */
	private static long clock = 1000;

	/** A value of a cell; a later value of the same cell replaces it. */
	private static CellValue cell(String dataKey, String value) {
		CellValueDetail detail = new CellValueDetail();
		detail.setValue(value);
		detail.setTimestamp(new Timestamp(clock++));
		return new CellValue(dataKey, detail, null);
	}

	/** Sheet Plan: one column C1 and rows R1..R4, holding the cells K1..K4. */
	@Before
	public void loadPlan() {
		plan = new SheetData();
		// Key 7 matches the "Plan" SheetInfo below. Sheet 8, "Other", has an info entry but no
		// data put.
		plan.setSheetKey(7);
		plan.setSheetName("Plan");
		plan.setColumnHierarchy(Arrays.asList(node("C1", 0)));
		plan.setRowHierarchy(Arrays.asList(node("R1", 0), node("R2", 1), node("R3", 2), node("R4", 3)));
		// data[row][column] holds the data key of each cell. For example, row R2 in column C1 is
		// K2.
		plan.setData(new String[][] { { "K1" }, { "K2" }, { "K3" }, { "K4" } });
		data = new ProjectSheetData();
		data.setSheetInfos(Arrays.asList(new SheetService.SheetInfo(7, "Plan", 0, false, 1, null),
				new SheetService.SheetInfo(8, "Other", 0, false, 1, null)));
		data.putSheetData(plan);
		data.putCellValue(cell("K1", "2"));
		// A reference names the column, then the row: $C1$R1 is K1, so K2 resolves to 2*10 = 20.
		data.putCellValue(cell("K2", "=$C1$R1*10"));
		data.putCellValue(cell("K3", "5"));
		context = new ProjectSheetDataContext(data);
	}

	private double value(String dataKey) {
		// clear() first, since the resolved total otherwise keeps adding up across calls.
		context.clear();
		return ((Number) context.getResolvedValue(plan, dataKey)).doubleValue();
	}

	@Test
	public void referencesAndRangesResolveThroughFormulas() {
		assertEquals(2, value("K1"), 0);
		assertEquals(20, value("K2"), 0);
		data.putCellValue(cell("K4", "=SUM($C1$R1:$C1$R3)"));
		// The range R1..R3 takes in the formula cell K2: 2 + 20 + 5 = 27.
		assertEquals(27, value("K4"), 0);
		// only the formula's own result adds to the resolved total, not the cells it reads
		assertEquals(27, context.getResolvedValue().doubleValue(), 0);
		// the total runs on across calls until clear()
		context.getResolvedValue(plan, "K2");
		assertEquals(27 + 20, context.getResolvedValue().doubleValue(), 0);
		data.putCellValue(cell("K4", "=AVERAGE($C1$R3:$C1$R1)"));
		// End points in reverse order cover the same cells: (5 + 20 + 2) / 3 = 9.
		assertEquals(9, value("K4"), 0);
	}

	@Test
	public void aFormulaNamingAnotherSheetAsksForIt() {
		try {
			data.putCellValue(cell("K4", "='Other'!$C1$R1+1"));
			fail("the other sheet is not loaded");
		}
		catch (SheetNotLoadedException expected) {
			// The sheet asked for is the one with key 8, "Other".
			assertEquals(8, data.getSheetInfosToLoad().get(0).getKey());
		}
		// asked once, the formula is kept; it stays unresolved while that sheet is not loaded
		data.putCellValue(cell("K4", "='Other'!$C1$R1+1"));
		context.clear();
		assertNull(context.getResolvedValue(plan, "K4"));
	}

	@Test
	public void cellsOutsideTheSheetStayUnresolved() {
		// The sheet has no row R9, so the reference resolves to null instead of throwing.
		data.putCellValue(cell("K4", "=$C1$R9"));
		context.clear();
		assertNull(context.getResolvedValue(plan, "K4"));
		// K9 is not a data key of the sheet, so it stays null.
		assertNull(context.getResolvedValue(plan, "K9"));
	}
}
