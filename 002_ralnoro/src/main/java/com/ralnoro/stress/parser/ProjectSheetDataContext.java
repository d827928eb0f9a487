/*
 * Resolves sheet formulas into values. getResolvedValue looks up a cell's formula text, parses it
 * with Lexer and Parser, and evaluates it with this object as the context. During evaluation the
 * expression calls back into evaluate for function names and cell references. References become
 * data keys through the sheet's axis map and data grid, and those keys are resolved recursively
 * through getResolvedValue. A stack records which sheet each nested evaluation belongs to. The
 * stack, the running total and the optional filter map live in the instance and are shared by
 * every call on it.
 */
package com.ralnoro.stress.parser;

import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.CellValueDetail;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.parser.expression.AExpression;
import com.ralnoro.stress.parser.function.AbsFunction;
import com.ralnoro.stress.parser.function.AndFunction;
import com.ralnoro.stress.parser.function.AverageFunction;
import com.ralnoro.stress.parser.function.IfFunction;
import com.ralnoro.stress.parser.function.MaxFunction;
import com.ralnoro.stress.parser.function.MinFunction;
import com.ralnoro.stress.parser.function.NormDistFunction;
import com.ralnoro.stress.parser.function.NormInvFunction;
import com.ralnoro.stress.parser.function.OrFunction;
import com.ralnoro.stress.parser.function.StdevFunction;
import com.ralnoro.stress.parser.function.SumFunction;
import com.ralnoro.stress.parser.function.SumProductFunction;
import com.ralnoro.stress.parser.function.VarFunction;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.util.DataKeyBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang.mutable.MutableDouble;

public class ProjectSheetDataContext implements IContext {

	// Processes cell references like so
	// 'Sheet1'!$A$3, which is a:
	// ['<sheetName>'!]$<colDataKey>$<rowDataKey>
	private static class CellReference {

		private final String sheetName;
		private final String col;
		private final String row;

		/**
		 * Example: "$A$3" splits on '$' into ["", "A", "3"], and "'Sheet1'!$A$3" splits into
		 * ["'Sheet1'!", "A", "3"] with sheet name Sheet1. Any other number of '$' parts, or a '!'
		 * without a leading quote and a quote just before it, raises IllegalArgumentException,
		 * which getResolvedValue catches.
		 */
		public CellReference(String cellKey) {
			int idx = cellKey.indexOf('!');
			if (idx != -1) {
				if (cellKey.length() < 3 || cellKey.charAt(0) != '\''
						|| cellKey.charAt(idx - 1) != '\'') {
					throw new IllegalArgumentException();
				}

				// Drops the opening quote and the quote before '!', then trims spaces inside the
				// quotes.
				sheetName = cellKey.substring(1, idx - 1).trim();
			} else {
				sheetName = null;
			}

			String colRow[] = cellKey.split("\\$");

			if (colRow.length != 3) {
				throw new IllegalArgumentException();
			}

			col = colRow[1];
			row = colRow[2];
		}

		public String getSheetName() {
			return sheetName;
		}

		public String getCol() {
			return col;
		}

		public String getRow() {
			return row;
		}
	}

	/**
	 * Source of each cell's formula text, looked up by data key, and of the sheets looked up by
	 * name.
	 */
	private ProjectSheetData projSheetData;

	/**
	 * The top entry is the sheet an unqualified reference such as $A$3 belongs to.
	 * getResolvedValue pushes on entry and pops in finally, so a size of 1 means the outermost
	 * call.
	 */
	private Stack<SheetData> sheetDataStack = new Stack<SheetData>();

	/**
	 * Stays null until the first numeric outermost result; clear() resets it to null rather than
	 * to zero.
	 */
	private MutableDouble resolvedValue = null;
	private Map<String, String> filterMap = null;

	public ProjectSheetDataContext(ProjectSheetData projSheetData) {
		this.projSheetData = projSheetData;
	}

	public void clear() {
		resolvedValue = null;
	}

	public void setFilterMap(Map<String, String> filterMap) {
		// An empty map is stored as null, so getResolvedValues skips key rewriting for it, just as
		// it does when there is no map.
		this.filterMap = filterMap != null && !filterMap.isEmpty() ? filterMap
				: null;

	}

	public MutableDouble getResolvedValue() {
		return resolvedValue;
	}

	/**
	 * Parses and evaluates the formula stored for dataKey with sheetData as the current sheet.
	 * Every numeric result of an outermost call (not of referenced cells resolved within it) is
	 * added into resolvedValue, so it accumulates a running total across calls until clear()
	 * resets it.
	 */
	public Object getResolvedValue(SheetData sheetData, String dataKey) {
		Object value = null;
		// Visible cells take priority; the hidden cell for the same key is consulted only when no
		// visible one exists.
		CellValue cv = projSheetData.getCellValue(dataKey);
		boolean hidden = cv == null;
		if (hidden) {
			cv = projSheetData.getHiddenCellValue(dataKey);  
		}
		if (cv != null) {
			CellValueDetail cvd = cv.getValue();
			if (cvd != null) {
				String val = cvd.getValue();
				if (val != null) {
					try {
						// Pushed before parsing so that unqualified references inside this formula
						// resolve against sheetData; nested references push their own sheet and
						// raise the stack above 1.
						sheetDataStack.push(sheetData);

						if (val.startsWith("=")) {
							val = val.substring(1);
						}
						Lexer lexer = new Lexer(val);
						Parser parser = new Parser(lexer);
						AExpression expression = parser.parseExpression();
						value = expression.evaluate(this);
						// The size check keeps the values of cells pulled in by references, which
						// are evaluated at stack depth 2 or more, out of the running total.
						if (value != null && value instanceof Number
								&& sheetDataStack.size() == 1) {
							if (resolvedValue == null) {
								resolvedValue = new MutableDouble(
										((Number) value).doubleValue());
							} else {
								resolvedValue.add(((Number) value)
										.doubleValue());
							}
						}
					} catch (IllegalArgumentException e) {
						// Values that cannot be parsed or resolved are returned unresolved
						return value;
					} finally {
						// Runs on every exit, including exceptions other than
						// IllegalArgumentException, so the stack stays balanced for later calls.
						sheetDataStack.pop();
					}
				}
			}
		}

		return value;
	}

	@Override
	public Object evaluate(Object name) {
		// Function names match case-insensitively, and each call gets a fresh function object;
		// names that are not Strings yield null.
		if (name instanceof String) {
			String nameStr = ((String) name).toUpperCase();
			if ("SUM".equals(nameStr)) {
				return new SumFunction();
			} else if ("ABS".equals(nameStr)) {
				return new AbsFunction();
			} else if ("AVERAGE".equals(nameStr)) {
				return new AverageFunction();
			} else if ("AND".equals(nameStr)) {
				return new AndFunction();
			} else if ("OR".equals(nameStr)) {
				return new OrFunction();
			} else if ("IF".equals(nameStr)) {
				return new IfFunction();
			} else if ("VAR".equals(nameStr)) {
				return new VarFunction();
			} else if ("STDEV".equals(nameStr)) {
				return new StdevFunction();
			} else if ("MIN".equals(nameStr)) {
				return new MinFunction();
			} else if ("MAX".equals(nameStr)) {
				return new MaxFunction();
			} else if ("SUMPRODUCT".equals(nameStr)) {
				return new SumProductFunction();
			} else if ("NORMDIST".equals(nameStr)) {
				return new NormDistFunction();
			} else if ("NORMINV".equals(nameStr)) {
				return new NormInvFunction();
			} else if (nameStr.contains(TokenType.COLON.getPunctuator())) {
				String names[] = nameStr.split(":");
				if (names.length != 2) {
					throw new IllegalArgumentException();
				}
				return getResolvedValues(new CellReference(names[0]),
						new CellReference(names[1]));
			} else {
				char ch = nameStr.charAt(0);
				// Check for a single cell ref
				if (ch == '$' || ch == '\'') {
					CellReference cellRef = new CellReference(nameStr);
					List<Object> values = getResolvedValues(cellRef, cellRef);
					return values.get(0);
				}
			}
			// Any other name, including unknown functions, is rejected here, and getResolvedValue
			// then returns the formula unresolved.
			throw new IllegalArgumentException(nameStr);
		}

		return null;
	}

	/**
	 * Returns the resolved values of every cell in the rectangle between two references, whichever
	 * corner each one names.
	 */
	private List<Object> getResolvedValues(CellReference cellRefFrom,
			CellReference cellRefTo) {

		String sheetNameFrom = cellRefFrom.getSheetName();
		String sheetNameTo = cellRefTo.getSheetName();
		// Both sheets specified but they don't match.
		if (sheetNameFrom != null && sheetNameTo != null
				&& !sheetNameFrom.equals(sheetNameTo)) {
			throw new IllegalArgumentException();
		}

		// Sheet target for code below
		String sheetName = sheetNameFrom != null ? sheetNameFrom : sheetNameTo;

		// Get the sheetData
		SheetData sheetData;
		// When the sheet is not loaded yet, loading is requested, but sheetData stays null here
		// and the check below rejects this reference.
		if (sheetName != null) {
			sheetData = projSheetData.getSheetData(sheetName);
			if (sheetData == null) {
				projSheetData.ensureSheetInfoToLoad(sheetName);
			}
		} else {
			// Unqualified references use the sheet of the innermost getResolvedValue call; with an
			// empty stack, peek throws EmptyStackException.
			sheetData = sheetDataStack.peek();
		}
		if (sheetData == null) {
			throw new IllegalArgumentException();
		}

		// Get the SheetHeaderNode for each of the 4 cordinates
		Map<String, SheetHeaderNode> map = sheetData.getAxisDataKeyMap();
		// Column and row keys are looked up in the same axis map, and each node's cell value index
		// gives its position in the data grid.
		SheetHeaderNode colFromNode = map.get(cellRefFrom.getCol());
		SheetHeaderNode rowFromNode = map.get(cellRefFrom.getRow());
		SheetHeaderNode colToNode = map.get(cellRefTo.getCol());
		SheetHeaderNode rowToNode = map.get(cellRefTo.getRow());

		int colMin;
		int colMax;
		int rowMin;
		int rowMax;

		if (sheetData == null || colFromNode == null || rowFromNode == null
				|| colToNode == null || rowToNode == null) {
			throw new IllegalArgumentException();
		}

		// Get the index range for the indexes in the data array
		if (colFromNode.getCellValueIndex() < colToNode.getCellValueIndex()) {
			colMin = colFromNode.getCellValueIndex();
			colMax = colToNode.getCellValueIndex();
		} else {
			colMin = colToNode.getCellValueIndex();
			colMax = colFromNode.getCellValueIndex();
		}

		if (rowFromNode.getCellValueIndex() < rowToNode.getCellValueIndex()) {
			rowMin = rowFromNode.getCellValueIndex();
			rowMax = rowToNode.getCellValueIndex();
		} else {
			rowMin = rowToNode.getCellValueIndex();
			rowMax = rowFromNode.getCellValueIndex();
		}

		// Get range of values
		List<Object> range = new ArrayList<Object>();
		// Columns form the outer loop, so the list is column-major. For columns 0..1 and rows 2..3
		// the order is [2][0], [3][0], [2][1], [3][1] in the grid's [row][col] indexing.
		for (int colIdx = colMin; colIdx <= colMax; colIdx++) {
			for (int rowIdx = rowMin; rowIdx <= rowMax; rowIdx++) {
				String dataKey = sheetData.getData()[rowIdx][colIdx];
				
				if (filterMap != null) {
					// Each '@'-separated part of the key is replaced by its filterMap entry when
					// one exists. The first part is pushed as a TIME dimension and the rest as
					// CUSTOM. Example: with {X=Z}, the parts T1, X, Y are pushed as T1 (TIME),
					// then Z and Y (CUSTOM).
					String liKeys[] = dataKey.split("@");
					DataKeyBuilder dkb = new DataKeyBuilder(liKeys.length);
					for (int i = 0; i < liKeys.length; i++) {	
						String liKey = liKeys[i];
						String filterLiKey = filterMap.get(liKey);
						dkb.push(filterLiKey != null ? filterLiKey : liKey,
								i == 0 ? Dimension.DimensionType.TIME
										: Dimension.DimensionType.CUSTOM);                         
					}

					dataKey = dkb.generate(DataKeyBuilder.ALL_HIER_CODES);
				}
				
				// Each referenced cell's own formula is parsed and evaluated with this sheet
				// pushed onto the stack.
				range.add(getResolvedValue(sheetData, dataKey));
			}
		}

		return range;
	}
}
