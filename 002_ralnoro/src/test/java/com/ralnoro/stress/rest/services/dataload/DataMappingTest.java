/*
 * Each test builds its input by hand: a CSV text parsed in memory, DataLoadMapVariable objects
 * from a small factory, and the mapping-info structures filled directly through their public
 * fields. A mapper then wraps the CSV result set and is stepped with next() like a result set.
 * Rows the mapper refuses are collected through an UnmappedRowEventListener as "line messageKey"
 * strings. Both the emitted rows and the refusals are then compared in order.
 */
package com.ralnoro.stress.rest.services.dataload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Dimension.DimensionType;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.jdbc.CSVResultSet;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.rest.reps.DataLoadMap;
import com.ralnoro.stress.rest.reps.DataLoadMapVariable;
import com.ralnoro.stress.rest.reps.DataLoadMapVariable.DataType;
import com.ralnoro.stress.rest.services.DataLoadService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Loading data through a data load map: the rows of a file (CSV, header first) are read by their
 * column names, and each measure column of a row becomes one data row keyed by the measure's
 * member and the members the classification columns name; rows that cannot be mapped are
 * reported by line (the header is line 1) and left out.
 */
public class DataMappingTest {

	/**
	 * The text is encoded as UTF-8 bytes and buffered, so the reader sees a stream just as it
	 * would from a file.
	 */
	private static CSVResultSet csv(String text) throws Exception {
		return new CSVResultSet(new BufferedInputStream(new ByteArrayInputStream(text.getBytes("UTF-8"))));
	}

	/**
	 * Any argument that does not apply to the variable's data type is passed as null.
	 */
	private static DataLoadMapVariable var(String column, DataType type, Integer dimId, String mapping, String measureKey) {
		DataLoadMapVariable var = new DataLoadMapVariable();
		var.setSourceVariableName(column);
		var.setDataType(type);
		var.setDimId(dimId);
		var.setMapping(mapping);
		var.setVisibleMappedMeasureLiKey(measureKey);
		return var;
	}

	@Test
	public void fileColumnsAreReadByName() throws Exception {
		// The header holds two columns whose names differ only in case. The first data row leaves
		// the third column empty, and the second uses another date form and a non-numeric amount.
		CSVResultSet rs = csv("date,Amount,amount\n2020-01-31,12.5,\n31-Jan-20,x,1\n");
		assertEquals(Arrays.asList("date", "Amount", "amount"), Arrays.asList(rs.getHeaders()));
		// names match without case, the leftmost first; positions count from 1
		assertEquals(Integer.valueOf(2), rs.getColumnIndex(" AMOUNT "));
		assertNull(rs.getColumnIndex("missing"));
		rs.next();
		assertEquals(2, rs.getCurrentLineNumber());
		assertEquals("2020-01-31", rs.getDate("date").toString());
		// This reads the leftmost match "12.5", not the empty third column.
		assertEquals("12.5", rs.getBigDecimal("amount").toPlainString());
		rs.next();
		// "31-Jan-20" yields the same date as "2020-01-31", so both forms are accepted.
		assertEquals("2020-01-31", rs.getDate("date").toString());
		// "x" cannot be converted. The call's result is ignored, and the failure is reported
		// through wasError() instead.
		rs.getBigDecimal("amount");
		assertEquals(true, rs.wasError());
		// A missing column also sets wasError() rather than throwing.
		rs.getString("missing");
		assertEquals(true, rs.wasError());
		assertEquals(false, rs.next());
	}

	@Test
	public void measureColumnsBecomeRowsOfMappedMembers() throws Exception {
		CSVResultSet rs = csv("date,entity,loans,deposits\n"
				+ "2020-01-31,North,100,200\n"
				+ "2020-02-29,,5,6\n"
				+ "2020-03-31,Bogus,1,2\n"
				+ "not a date,North,1,2\n"
				+ "2020-04-30,South,,7\n");
		DataLoadMap map = new DataLoadMap();
		map.setName("balances");
		DataLoadService.DimMemberMappingInfo info = new DataLoadService.DimMemberMappingInfo();
		info.map = map;
		info.varsInData = new DataLoadService.VarsInData();
		// The same date variable is set on both holders. Its mapping "MONTH" is what appears in
		// the period_type column of every output row.
		info.dateVar = info.varsInData.dateVar = var("date", DataType.Date, null, "MONTH", null);
		// The measure's visible key, not its mapping name, is what lands in open_dim_likey:
		// "LOANS", not "Loans".
		info.varsInData.measureVars.add(var("loans", DataType.Measure, 2, "Loans", "LOANS"));
		info.varsInData.measureVars.add(var("deposits", DataType.Measure, 2, "Deposits", "DEPOSITS"));
		DataLoadMapVariable entity = var("entity", DataType.Classification, 1, null, null);
		info.varsInData.classVars.add(entity);
		// Dimension id 1 must agree across classVars, dimIdToClassVar, dimIdToDim and the member
		// map for the entity column to resolve.
		info.dimIdToClassVar.put(1, entity);
		info.dimIdToDim.put(1, new Dimension("Entity", DimensionType.ENTITY, 0));
		Map<String, String> entities = new HashMap<String, String>();
		entities.put("North", "E_N");
		entities.put("South", "E_S");
		info.dimIdToLoadableMemberNameToLiKey.put(1, entities);

		final List<String> unmapped = new ArrayList<String>();
		DataMapperFromDimMemberNameToLiKey rows = new DataMapperFromDimMemberNameToLiKey(info, map, rs,
				new UnmappedRowEventListener() {
					@Override
					public void unmappedRowFound(int rowNum, I18NMessage msg) {
						unmapped.add(rowNum + " " + msg.getMessageKey());
					}
				}, false);

		assertEquals(Arrays.asList("measure_date", "period_type", "measure_value", "open_dim_likey", "_dim1"),
				Arrays.asList(rows.getHeaders()));
		List<String> out = new ArrayList<String>();
		while (rows.next()) {
			// Output columns are read by position counting from 1. Column 1 is read as a date and
			// the rest as strings.
			StringBuilder row = new StringBuilder(rows.getDate(Integer.valueOf(1)).toString());
			for (int col = 2; col <= rows.getColumnCount(); col++) {
				row.append(' ').append(rows.getString(Integer.valueOf(col)));
			}
			out.add(row.toString());
		}
		assertEquals(Arrays.asList(
				"2020-01-31 MONTH 100 LOANS E_N",
				"2020-01-31 MONTH 200 DEPOSITS E_N",
				"2020-04-30 MONTH 7 DEPOSITS E_S"), out);
		assertEquals(Arrays.asList(
				"3 services.dataload.missing.entity.dimension.member.fmt.txt",
				"4 services.dataload.dimension.member.name.is.not.loadable.fmt.txt",
				"5 services.dataload.bad.date.in.column.fmt.txt"), unmapped);
		// All five data lines are counted, including the three that were refused.
		assertEquals(5, rows.getNumUserRowsRead());
	}
	@Test
	public void hierarchyPathsMapLevelByLevel() throws Exception {
		// Line by line: Oslo under North, a path stopping at North, a skipped top level, Rome not
		// under North, an empty path, and Rome under South.
		CSVResultSet rs = csv("date,region,city,measure_value\n"
				+ "2020-01-31,North,Oslo,1\n"
				+ "2020-01-31,North,,2\n"
				+ "2020-01-31,,Oslo,3\n"
				+ "2020-01-31,North,Rome,4\n"
				+ "2020-01-31,,,5\n"
				+ "2020-01-31,South,Rome,6\n");
		DataLoadMap map = new DataLoadMap();
		map.setName("by place");
		DataLoadService.HierPathMappingInfo info = new DataLoadService.HierPathMappingInfo();
		info.map = map;
		info.varsInData = new DataLoadService.VarsInData();
		info.dateVar = info.varsInData.dateVar = var("date", DataType.Date, null, "MONTH", null);
		Hierarchy places = new Hierarchy();
		places.setName("Places");
		places.setCode(DimensionType.ENTITY);
		HierarchyDetail detail = new HierarchyDetail();
		detail.setHierarchy(places);
		DataLoadService.HierStructure tree = new DataLoadService.HierStructure();
		tree.hdet = detail;
		tree.targetColumnName = "_dim1";
		// A two-level tree with North over Oslo and South over Rome. The second argument of each
		// member is the key written to the output.
		DataLoadService.HierMember north = new DataLoadService.HierMember("North", "N");
		north.childNameToChild.put("Oslo", new DataLoadService.HierMember("Oslo", "N_OSLO"));
		DataLoadService.HierMember south = new DataLoadService.HierMember("South", "S");
		south.childNameToChild.put("Rome", new DataLoadService.HierMember("Rome", "S_ROME"));
		tree.topMembersByName.put("North", north);
		tree.topMembersByName.put("South", south);
		info.classVarOrderedHierIds.add(5);
		info.hierIdToStructure.put(5, tree);
		// Source columns 2 and 3 (region, city) are read as the tree's levels, top first.
		info.hierIdToSourceDataColIndexes.put(5, Arrays.asList(2, 3));

		final List<String> unmapped = new ArrayList<String>();
		DataMapperFromHierPathToLiKey rows = new DataMapperFromHierPathToLiKey(info, map, rs,
				new UnmappedRowEventListener() {
					@Override
					public void unmappedRowFound(int rowNum, I18NMessage msg) {
						unmapped.add(rowNum + " " + msg.getMessageKey());
					}
				}, null, false);

		// No measure column is declared, so measure_value is taken from the file, and hierarchy 5
		// writes to its target column _dim1.
		assertEquals(Arrays.asList("measure_date", "period_type", "measure_value", "_dim1"), Arrays.asList(rows.getHeaders()));
		List<String> out = new ArrayList<String>();
		while (rows.next()) {
			out.add(rows.getString(rows.getColumnIndex("measure_value")) + " " + rows.getString(rows.getColumnIndex("_dim1")));
		}
		// without measure columns in the map the value is read from measure_value; a path may
		// stop early, but not skip a level, and an entity path needs its top level
		assertEquals(Arrays.asList("1 N_OSLO", "2 N", "6 S_ROME"), out);
		assertEquals(Arrays.asList(
				"4 services.dataload.hier.path.not.mapped.fmt.txt",
				"5 services.dataload.hier.path.not.mapped.fmt.txt",
				"6 services.dataload.entity.hier.path.not.mapped.fmt.txt"), unmapped);
	}
}
