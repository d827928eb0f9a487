/*
 * Walks every visible sheet held by a SheetDataCache and yields one TupleValue at a time, each to
 * be written into a spreadsheet. For each sheet it yields the row headers, then the column
 * headers, then the cell values row by row, each tagged with a sheet alias and 0-based column and
 * row positions. Header traversal keeps stacks of child iterators, so nesting depth becomes an
 * offset, and records maps from each leaf header's axis data key to its row number or column
 * letter. Formulas are rewritten from $KEY references into cell references through those maps.
 * Formulas naming another sheet are held back and served after all sheets, and hasNext() does the
 * advancing, so it must precede each next().
 */
package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.FormulaTupleValue;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.risk.output.data.Tuple;
import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.CellValueDetail;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.poi.ss.util.CellReference;

/**
 * @exclude
 */
public class SheetIterator implements Iterator<TupleValue<?>> {
	/**
	 * Called once for each distinct sanitized sheet name, when validExcelSheetName first assigns
	 * it an alias, with the name as given and the chosen alias.
	 */
	public interface SheetNameListener {
		void newSheetNameAdded(String originalName, String alias);
	}

	/**
	 * Alias of the sheet being walked; it keys the per-sheet header extent maps and the row and
	 * column ID maps.
	 */
	private String _currentSheetName;
	/**
	 * Maps each sanitized sheet name to its unique alias; created on the first validExcelSheetName
	 * call.
	 */
	private Map<String,String> _nameToAlias;
	private SheetNameListener _sheetNameListener;

	protected SheetData _currentSheetData;
	/**
	 * Index of the current cell in the leaf column list, i.e. its column position minus the row
	 * header columns.
	 */
	private int _colNameIdx;
	private boolean wasHeader; // was a header value returned on last next() call

	private Iterator<SheetData> _sheetDataIt;
	/**
	 * One iterator per row header level; the top is the level being emitted and the bottom is the
	 * sheet's root list.
	 */
	private Stack<Iterator<SheetHeaderNode>> _rowHeaderStack;
	/**
	 * Maps a 0-based spreadsheet row index to the leaf row header placed there, so a cell can find
	 * its row's format.
	 */
	private Map<Integer, SheetHeaderNode> _rowLiKeys;
	private Stack<Iterator<SheetHeaderNode>> _colHeaderStack;
	/**
	 * Leaf row headers in depth-first order; each one supplies one data row.
	 */
	private Iterator<SheetHeaderNode> _rowIt;
	private SheetHeaderNode _currentRow;
	private Iterator<CellValue> _cellValuesIt;
	private int _rowIdx;
	private int _colIdx;
	private CellValueDetail _currentComment;
	private SheetDataCache _sheetDataCache;
	/**
	 * True only while next() is serving a held-back cross-sheet formula.
	 */
	private boolean _processingCrossSheetTuples;
	
	/**
	 * Keeps only sheets that have data and no visibility reasons, and loads the first one at once
	 * so hasNext() can start with its headers.
	 */
	public SheetIterator(SheetNameListener sheetNameListener, SheetDataCache sheetDataCache) {
		_sheetNameListener = sheetNameListener;
		_sheetDataCache = sheetDataCache;
		List<SheetData> sheetDatas = new ArrayList<>();
		for(Sheet sheet : _sheetDataCache.listSheets()) {
			SheetData sheetData = _sheetDataCache.getSheetData(sheet);
			if(sheetData != null && sheetData.getNoVisibilityReasons() == null) {
				sheetDatas.add(sheetData);
			}				
		}
		_sheetDataIt = sheetDatas.iterator();
		if(_sheetDataIt.hasNext()) {
			nextSheet();
		} 
	}
		
	/**
	 * Loads the next sheet and resets all per-sheet cursors; the maps are created anew rather than
	 * cleared, so those captured by deferred formulas stay intact.
	 */
	private void nextSheet() {
		_currentSheetData = _sheetDataIt.next();
		_currentSheetName = validExcelSheetName(_currentSheetData.getSheetName());
		_colHeaderStack = new Stack<Iterator<SheetHeaderNode>>();
		_colHeaderStack.add(_currentSheetData.getColumnHierarchy().iterator());
		// Column headers take the top rows, so their depth sets the first row header row: with two
		// column levels it is row 2, reached by starting at depth - 1 here and letting nextRow add
		// one.
		setColumnHeaderMaxRowIndex(getMaxDepth(_currentSheetData.getColumnHierarchy(),0));
		_rowHeaderStack = new Stack<Iterator<SheetHeaderNode>>();
		_rowHeaderStack.add(_currentSheetData.getRowHierarchy().iterator());
		// Reset to -1 so nextRow puts the first row header at column 0; next() raises it as deeper
		// row levels are seen.
		setRowHeaderMaxColumnIndex(-1);
		_rowIdx = getColumnHeaderMaxRowIndex() - 1;
		_colIdx = 0;
		_rowIt = collectLeafs(_currentSheetData.getRowHierarchy()).iterator();
		_rowLiKeys = new HashMap<Integer,SheetHeaderNode>();
		_rowIDMap = new BiHashMap<String>();
		// Registered under the alias now, so formulas in later sheets can resolve references into
		// this sheet.
		_sheetRowIDMap.put(_currentSheetName, _rowIDMap);
		_columnIDMap = new BiHashMap<String>();
		_leafColumnNodes = new ArrayList<>();
		_sheetColumnIDMap.put(_currentSheetName, _columnIDMap);

		// Loads the first data row's cells ahead of time; they are read only after all headers
		// have been served.
		nextRow();
	}
	
	/**
	 * Returns how many levels the header forest has below the given depth; an empty list returns
	 * depth unchanged. For [A[B], C] from depth 0: B gives 2, A gives 2, C gives 1, so the result
	 * is 2.
	 */
	public static int getMaxDepth( List<SheetHeaderNode> nodes, int depth)
	{
		if (!nodes.isEmpty())
		{
			int curDepth = depth + 1;
			for (SheetHeaderNode node : nodes)
				depth = Math.max(getMaxDepth(node.getChildren(), curDepth), depth);    
			depth = Math.max(curDepth, depth);
		}
		return depth;
	}

	/**
	 * Appends leaves depth-first, left to right, into the list passed as the optional extra
	 * argument (a new list at the top call) and returns it.
	 */
	private List<SheetHeaderNode> collectLeafs(List<SheetHeaderNode> nodes, List<SheetHeaderNode>... leafNodesParam)
	{
	    List<SheetHeaderNode> leafNodes = 
	        (leafNodesParam != null && leafNodesParam.length != 0) ?
	         leafNodesParam[0]: new ArrayList<SheetHeaderNode>();

	    for(SheetHeaderNode node : nodes)
	    {
	        if(node.isLeaf())
	        {
	            leafNodes.add(node);
	        }
	        else
	        {
	            collectLeafs(node.getChildren(), leafNodes);
	        }
	    }

	    return leafNodes;
	}
		
	/**
	 * Moves to the next leaf row and resolves each data key in that row of the data matrix to a
	 * CellValue, which may be null.
	 */
	private void nextRow()
	{
		_currentRow = _rowIt.next();    	
		
		List<CellValue> cellValues = new ArrayList<>();
		for (String dataKey : _currentSheetData.getData()[_currentRow.getCellValueIndex()]) {
			CellValue cv = _currentSheetData.getProjectSheetData().getCellValue(dataKey);
			cellValues.add(cv);
		}
		_cellValuesIt = cellValues.iterator();
		
		_rowIdx++;
		// The row header width is known only once the headers have been emitted, so this yields
		// the right start column for data rows.
		_colIdx = getRowHeaderMaxColumnIndex() + 1;
	}

	/** no action - read-only iterator */
	public void remove() {
		
	}
	
	/** checks if another tuple is available */
	public boolean hasNext() {
		// Checks sources in order: row headers, column headers, cells of this row. Otherwise it
		// advances to the next row, the next sheet or the deferred list and returns true even if
		// the new row has no cells, so callers must accept null from next().
		if (_rowHeaderStack != null && _rowHeaderStack.lastElement().hasNext()) {
			return true; // rows remain in current last sheet's current row header set
		} else if (_rowHeaderStack != null && _colHeaderStack.lastElement().hasNext()) {
			return true;
		} else if (_cellValuesIt != null && _cellValuesIt.hasNext()) {
			return true; // cells remain in the current row
		} else if (_rowIt != null && _rowIt.hasNext()) { 
			nextRow(); // initialize next row to be returned
		} else if (_sheetDataIt != null && _sheetDataIt.hasNext()) {
			nextSheet(); // initialize next sheet to be returned
		} else if(_crossSheetTuples != null && _crossSheetTuplesIt == null) {
			_crossSheetTuplesIt  = _crossSheetTuples.iterator();
		} else {
			return _crossSheetTuplesIt != null && _crossSheetTuplesIt.hasNext();
		}

		return true;
	}

	/** returns a TupleValue of the current header value or cell value. */
	public TupleValue<?> next() {
		
		// Column format fields equal to these defaults count as unset, so the row's format
		// applies.
		String defaultFormatType = "numeric";
		int defaultFormatScale = 1;
		int defaultFormatPrecision = 2;	
		
		TupleValue<?> cellValue = null;
		_currentComment = null;
		_processingCrossSheetTuples = false;
		
		// Row headers are emitted depth-first: a parent moves one column right for its children, a
		// leaf moves one row down, and a finished level pops back left. For [R1[a,b], R2] under
		// two column levels: R1 (0,2), a (1,2), b (1,3), R2 (0,4).
		if (_rowHeaderStack.lastElement().hasNext()) {
			Iterator<SheetHeaderNode> rowIt = _rowHeaderStack.lastElement();
			SheetHeaderNode row = rowIt.next();
			cellValue = new TupleValue<>(row.getName(), _currentSheetName, Integer.toString(_colIdx), Integer.toString(_rowIdx));
						
			updateRowHeaderMaxColumnIndex(_colIdx);
			if (row.isLeaf()) {
				_rowLiKeys.put(_rowIdx, row);
				// Stores the 1-based row number, so a leaf at row index 2 maps to "3"; formula
				// references use it as their row part.
				_rowIDMap.put(row.getAxisDataKey(), Integer.toString(_rowIdx + 1));
			}
			
			if (row.getChildren() != null && row.getChildren().size() > 0) {
				// row has children so make this child the current row header
				_colIdx += 1;
				_rowHeaderStack.push(row.getChildren().iterator());
			} else {
				// row has no children.  Pop to a parent that has more unvisited headers
				_rowIdx += 1;
				if (!rowIt.hasNext()) {

					// might need to close out up the hierarchy to a new row (or next sheet)
					while (_rowHeaderStack.size() > 1 && !_rowHeaderStack.lastElement().hasNext()) {
						_rowHeaderStack.pop();
						_colIdx -= 1;
					} 
					// Root level exhausted: switch to column headers, which start at row 0, right
					// of the widest row header level.
					if (_rowHeaderStack.size() == 1 && !_rowHeaderStack.lastElement().hasNext()) {
						_sheetRowIDMap.put(_currentSheetName, _rowIDMap);
						
						// reached the root marker of the row stack so now subsequent headers are on the next column (assuming they will exist)
						_colIdx = getRowHeaderMaxColumnIndex() + 1;
						_rowIdx = 0;
						_sheetColumnIDMap.put(_currentSheetName, _columnIDMap);
					} 						
				}
			}

			wasHeader = true;
		} else if (_colHeaderStack.lastElement().hasNext()) {
				Iterator<SheetHeaderNode> colIt = _colHeaderStack.lastElement();
				SheetHeaderNode col = colIt.next();
				cellValue = new TupleValue<>(col.getName(), _currentSheetName,Integer.toString(_colIdx), Integer.toString(_rowIdx));
				
				updateColumnHeaderMaxRowIndex(_rowIdx);
				if (col.isLeaf()) {
					// Converts the 0-based column index to letters (0 to A, 2 to C) for formula
					// references; the leaf order fixes which column each data value uses.
					_columnIDMap.put(col.getAxisDataKey(), CellReference.convertNumToColString(_colIdx));
					_leafColumnNodes.add(col);
				}
				
				if (col.getChildren() != null && col.getChildren().size() > 0) {
					// column has children so make this child the current column header
					_rowIdx += 1;
					_colHeaderStack.push(col.getChildren().iterator());
				} else {
					// column has no children.  Pop to a parent that has more unvisited headers
					_colIdx += 1;
					if (!colIt.hasNext()) {
	
						// might need to close out up the hierarchy to a new column
						while (_colHeaderStack.size() > 1 && !_colHeaderStack.lastElement().hasNext()) {
							_colHeaderStack.pop();
							_rowIdx -= 1;
						} 
						// Column headers finished, so cells start right after the row headers.
						if (_colHeaderStack.size() == 1 && !_colHeaderStack.lastElement().hasNext()) {
							// reached the root marker of the column stack so cell values start after the row headers
							_colIdx = getRowHeaderMaxColumnIndex() + 1;
						} 						
					}
				}				

				wasHeader = true;				
		} else if (_cellValuesIt.hasNext()) {
			// Example: row headers in columns 0 and 1 and the cursor at column 2 give data column
			// 0.
			_colNameIdx = _colIdx - getRowHeaderMaxColumnIndex() - 1;
			CellValue cv = _cellValuesIt.next();
			// The row comes from the leaf's stored 1-based number minus one, not from _rowIdx.
			String rowId = Integer.toString(Integer.parseInt(_rowIDMap.get(_currentRow.getAxisDataKey(), false))-1);
			
			Tuple tuple = new Tuple(_currentSheetName, Integer.toString(_colIdx++), rowId);
			
			// Missing or empty values become NaN.
			if (cv == null || cv.getValue() == null || cv.getValue().getValue() == null || cv.getValue().getValue().isEmpty()) {
				cellValue = new FormattedTupleValue<Double>(Double.NaN, tuple);
			} else {
				String val = cv.getValue().getValue().trim();

				if (val.startsWith("=")) {
					// A formula naming another sheet needs that sheet's maps, which may not exist
					// yet, so it is stored with its format and this call returns null.
					if(val.contains("!"))
					{
						FormulaTupleValue fcv = new FormulaTupleValue(val, tuple);
						SheetHeaderNode row = _rowLiKeys.get(Integer.parseInt(_rowIDMap.get(_currentRow.getAxisDataKey(), false))-1);
						SheetHeaderNode column = getCurrentColumn();
						String format = "";
						int formatScale = 1;
						int formatPrecision = 2;
						// There is a format at the column level and it is not being 'inherited' from the RowConstant.
						if(!column.getFormatType().equalsIgnoreCase(defaultFormatType))
						{
							format = column.getFormat();
							formatScale = column.getFormatScale();
							formatPrecision = column.getFormatPrecision();
						}
						else // No format or it is being inherited from the RowConstant.
						{
							if(column.getFormatScale() == defaultFormatScale && column.getFormatPrecision() == defaultFormatPrecision)
							{
								// column not set so default to row
								format = row.getFormat();
								formatScale = row.getFormatScale();
								formatPrecision =  row.getFormatPrecision();
							}
							else
							{
								format = column.getFormat();
								formatScale = column.getFormatScale();
								formatPrecision = column.getFormatPrecision();
							}
						}
						fcv.setFormat(format);
						fcv.setPrecision(formatPrecision); 
						fcv.setScale(formatScale);
						addToCrossSheetTuples(fcv);
						cellValue = null;
					}
					else if (val.length() > 0) {
						// A same-sheet formula is rewritten now, using this sheet's maps.
						cellValue = convertStressFormulaToExcel(val,tuple);
					}
				} else if (val.startsWith("'")) {
					// content string. remove any open single-quote and optional close single-quote.
					val = val.substring(1);
					// Both 'abc' and 'abc give the text abc.
					if (val.endsWith("'")) {
						val = val.substring(0,val.length()-1);
					}
					cellValue = new FormattedTupleValue<String>(val, tuple);
				} else {
					// Any other text must parse as a number; otherwise NumberFormatException
					// propagates.
					cellValue = new FormattedTupleValue<Double>(Double.parseDouble(val), tuple);	
				}
			}
			if (cv != null) { _currentComment = cv.getComment(); }
			
			// Formatting Stuff
			if(cellValue != null && (cellValue instanceof FormattedTupleValue<?>))
			{
				// Formulas converted above are also FormattedTupleValues, so they are formatted
				// here too, by the same rule as held-back formulas.
				SheetHeaderNode row = _rowLiKeys.get(Integer.parseInt(_rowIDMap.get(_currentRow.getAxisDataKey(), false))-1);
				FormattedTupleValue<?> fcv = (FormattedTupleValue<?>)cellValue;
				SheetHeaderNode column = getCurrentColumn();
				String format;
				int formatScale = 1;
				int formatPrecision = 2;
				// There is a format at the column level and it is not being 'inherited' from the RowConstant.
				if(!column.getFormatType().equalsIgnoreCase(defaultFormatType))
				{
					format = column.getFormat();
					formatScale = column.getFormatScale();
					formatPrecision =  column.getFormatPrecision();
				}
				else // No format or it is being inherited from the RowConstant.
				{
					if(column.getFormatScale() == defaultFormatScale && column.getFormatPrecision() == defaultFormatPrecision)
					{
						// column not set so default to row
						format = row.getFormat();
						formatScale = row.getFormatScale();
						formatPrecision =  row.getFormatPrecision();
					}
					else
					{
						format = column.getFormat();
						formatScale = column.getFormatScale();
						formatPrecision =  column.getFormatPrecision();
					}
				}
				fcv.setFormat(format);
				fcv.setPrecision(formatPrecision);
				fcv.setScale(formatScale);
			}
			wasHeader = false;
		} else if(_crossSheetTuplesIt != null && _crossSheetTuplesIt.hasNext()) {
			// Deferred phase: restores the saved maps, row, sheet data and column position, so
			// formula conversion and format lookups see the sheet the formula came from.
			_processingCrossSheetTuples = true;
			CrossSheet cs = _crossSheetTuplesIt.next();
			FormattedTupleValue<?> origFCV = cs._crossSheetTuple;
			_rowIDMap= cs._rowIDMap;
			_columnIDMap = cs._columnIDMap;
			_currentRow = cs._currentRow;
			_currentSheetData = cs._currentSheetData;
			_colNameIdx = cs._colNameIdx;
			_currentSheetName = cs._currentSheetData.getSheetName();
			_leafColumnNodes = cs._leafColumnNodes;
			// Only held-back formulas are converted; the stored value supplies the position, and
			// its saved format is copied onto the result.
			if(origFCV.getValueType().equals(FormulaTupleValue.class.getSimpleName()))
			{
				cellValue = convertStressFormulaToExcel((String)origFCV.getValue(), origFCV);
				if(cellValue instanceof FormattedTupleValue<?>)
				{
					FormattedTupleValue<?> fcv = (FormattedTupleValue<?>)cellValue;
					fcv.setFormat(origFCV.getFormat());
					fcv.setPrecision(origFCV.getPrecision());
					fcv.setScale(origFCV.getScale());
				}	
			}
			else
				cellValue = origFCV;
			wasHeader = false;
		}

		return cellValue;
	}
	
	/**
	 * Lets the caller tell values served in the deferred phase apart from ordinary cells.
	 */
	public boolean processsingCrossSheetTuples() { return _processingCrossSheetTuples; }
	
	/**
	 * Saves the current sheet's maps and cursor with the value; because nextSheet makes new maps,
	 * these stay tied to this sheet.
	 */
	public void addToCrossSheetTuples(FormattedTupleValue<?> fcv)
	{
		if(_crossSheetTuples == null)
			_crossSheetTuples = new ArrayList<>();
		_crossSheetTuples.add(new CrossSheet(fcv, _rowIDMap, _columnIDMap, _currentRow, _currentSheetData, _colNameIdx, _leafColumnNodes));
	}
	
	/**
	 * Per sheet name: the highest column index used by row headers and the row count taken by
	 * column headers.
	 */
	Map<String,MutableInt> sheetToMaxRowHeaderColumnIdx = new HashMap<String, MutableInt>();
	Map<String,MutableInt> sheetToMaxColumnHeaderRowIdx = new HashMap<String, MutableInt>();
	private List<SheetHeaderNode> _leafColumnNodes;
	private BiHashMap<String> _columnIDMap;
	private BiHashMap<String> _rowIDMap;	
	
	/**
	 * Creates the holder on first use for the current sheet.
	 */
	private void setRowHeaderMaxColumnIndex(int val) {
		MutableInt curVal = sheetToMaxRowHeaderColumnIdx.get(_currentSheetName);
		if (curVal == null) {
			curVal = new MutableInt();
			sheetToMaxRowHeaderColumnIdx.put(_currentSheetName,curVal);
		}
		curVal.setValue(val);
	}
	
	/**
	 * Only ever raises the stored maximum.
	 */
	private void updateRowHeaderMaxColumnIndex(int val) {
		if (val > getRowHeaderMaxColumnIndex()) {
			setRowHeaderMaxColumnIndex(val);
		}
	}

	/**
	 * Takes an optional sheet name, defaulting to the current one; an unknown sheet gives 0.
	 */
	public int getRowHeaderMaxColumnIndex(String ...sheetName) {
		String key = sheetName != null && sheetName.length > 0 ? sheetName[0] : _currentSheetName;
		int rowHeaderMaxColIdx = 0;
		MutableInt curVal = sheetToMaxRowHeaderColumnIdx.get(key);
		if (curVal != null) {
			rowHeaderMaxColIdx = curVal.intValue();
		}
		return rowHeaderMaxColIdx;
	}
	
	private void setColumnHeaderMaxRowIndex(int val) {
		MutableInt curVal = sheetToMaxColumnHeaderRowIdx.get(_currentSheetName);
		if (curVal == null) {
			curVal = new MutableInt();
			sheetToMaxColumnHeaderRowIdx.put(_currentSheetName,curVal);
		}
		curVal.setValue(val);
	}
	
	private void updateColumnHeaderMaxRowIndex(int val) {
		if (val > getColumnHeaderMaxRowIndex()) {
			setColumnHeaderMaxRowIndex(val);
		}
	}

	public int getColumnHeaderMaxRowIndex(String ...sheetName) {
		String key = sheetName != null && sheetName.length > 0 ? sheetName[0] : _currentSheetName;
		int colHeaderMaxRowIdx = 0;
		MutableInt curVal = sheetToMaxColumnHeaderRowIdx.get(key);
		if (curVal != null) {
			colHeaderMaxRowIdx = curVal.intValue();
		}
		return colHeaderMaxRowIdx;
	}
	
	
	/**
	 * Holds a forward and an inverse map, so formulas can go from keys to references and back; a
	 * later put with a reused value overwrites that value's inverse entry.
	 */
	private static class BiHashMap<K> {
		private Map<K,K> _map;
		private Map<K,K> _inverseMap;
		public BiHashMap() {
			_map = new HashMap<K,K>();
			_inverseMap = new HashMap<K,K>();
		}
		public K put(K key, K value) {
			_map.put(key, value);
			_inverseMap.put(value, key);
			return value;
		}
		/**
		 * With inverse false it looks up by key; with inverse true it looks up by value.
		 */
		public K get(K key, boolean inverse) {
			return !inverse ? _map.get(key) : _inverseMap.get(key);
		}
	}
	
	/**
	 * Row and column ID maps per sheet alias, filled as each sheet is walked.
	 */
	private Map<String,BiHashMap<String>> _sheetColumnIDMap = new HashMap<String,BiHashMap<String>>();
	private Map<String,BiHashMap<String>> _sheetRowIDMap = new HashMap<String,BiHashMap<String>>();
	/**
	 * Snapshot of the state needed to convert a held-back formula once every sheet has been
	 * walked.
	 */
	private static class CrossSheet 
	{
		FormattedTupleValue<?> _crossSheetTuple;
		BiHashMap<String> _columnIDMap;
		BiHashMap<String> _rowIDMap;
		SheetHeaderNode _currentRow;
		SheetData _currentSheetData;
		int _colNameIdx;
		List<SheetHeaderNode> _leafColumnNodes;
		
		CrossSheet(FormattedTupleValue<?> crossSheetTuple, BiHashMap<String> rowIDMap, BiHashMap<String> columnIDMap, SheetHeaderNode currentRow, SheetData currentSheetData, int colNameIdx, List<SheetHeaderNode> leafColumnNodes)
		{
			_crossSheetTuple = crossSheetTuple;
			_rowIDMap = rowIDMap;
			_columnIDMap = columnIDMap;
			_currentRow = currentRow;
			_currentSheetData = currentSheetData;
			_colNameIdx = colNameIdx;
			_leafColumnNodes = leafColumnNodes;
		}
	}
	private List<CrossSheet> _crossSheetTuples = null;
	private Iterator<CrossSheet> _crossSheetTuplesIt = null;
	
	// value to place in a cell when failed to map formula characters.
	static final String TEXT_PRE = "T(\"";
	/**
	 * A failed reference becomes an Excel T("...") text formula ending in an ellipsis.
	 */
	static final String TEXT_POST = "...\")";
	
	/**
	 * Drops one leading '=' and wraps the converted text in a FormulaTupleValue.
	 */
	private TupleValue<?> convertStressFormulaToExcel(String stressFormula, Tuple tuple) {
		TupleValue<?> value = null;
		if (stressFormula.startsWith("=")) {
			stressFormula = stressFormula.substring(1);
		}
		value = new FormulaTupleValue(convertFormula(stressFormula, false),tuple);
		return value;
	}

	/**
	 * Rewrites $KEY tokens: each key is sought among row keys first, then column keys, of the
	 * selected sheet, and once one of each has been seen $col$row is written. With SALES at row 5
	 * and Q1 in column C, $SALES$Q1*2 gives $C$5*2. With inverse set, the maps are read from
	 * numbers and letters back to keys.
	 */
	public String convertFormula(String formulaIn, boolean inverse) {
		BiHashMap<String> columnIDMap = null;
		BiHashMap<String> rowIDMap = null;
		StringBuilder formulaOut = new StringBuilder();
		// A leading '=' is skipped, so the formula may be passed with or without it.
		int idx = !formulaIn.isEmpty() && formulaIn.charAt(0) == '=' ? 1 : 0;
		String rowVar = null;
		String colVar = null;
		
		while(idx < formulaIn.length())
		{
			// The next token is either a $ key or a quote that may open a 'Sheet'! prefix,
			// whichever comes first.
			int nextIdxVar = formulaIn.indexOf('$', idx);
			int nextIdxSheet = formulaIn.indexOf('\'', idx);
			int nextIdx;
			boolean foundSheet;
			if (nextIdxVar == -1){
				nextIdx = nextIdxSheet;
				foundSheet = true;
			} else if (nextIdxSheet == -1) {
				nextIdx = nextIdxVar;
				foundSheet = false;
			} else {
				nextIdx = Math.min(nextIdxVar, nextIdxSheet);
				foundSheet = nextIdxSheet < nextIdxVar;
			}
			
			if (nextIdx == -1) {
				formulaOut.append(formulaIn.substring(idx));
				break;
			}
			
			if (nextIdx > idx) {
				formulaOut.append(formulaIn.substring(idx, nextIdx));
			}
			int varIdx = nextIdx;
			if (foundSheet) {
				varIdx = formulaIn.indexOf("!", nextIdx);
				int quoteIdx = formulaIn.indexOf('\'', nextIdx+1);
				// A prefix must be a quote, the name, a quote and then !; anything else copies the
				// quote as plain text.
				if (varIdx == -1 || quoteIdx == -1 || quoteIdx != (varIdx -1)) {
					// need to find a single quote followed by an exclamation but the upcoming single-quote and exclamation doesn't match this pattern
					formulaOut.append('\'');
					idx=nextIdx+1;					
				} else {
					String name = formulaIn.substring(nextIdx+1, varIdx - 1);
					// In the inverse direction the maps are found by the name as written; in the
					// forward direction the name is first turned into the alias they are stored
					// under.
					if (inverse) {
						columnIDMap = _sheetColumnIDMap.get(name);
						rowIDMap = _sheetRowIDMap.get(name);
						name = convertSheetName(name, inverse);
					} else {
						name = convertSheetName(name, inverse);
						columnIDMap = _sheetColumnIDMap.get(name);
						rowIDMap = _sheetRowIDMap.get(name);
					}
					formulaOut.append("'" + name + "'!");
					idx = varIdx + 1;
				}
				continue;
			}

			// find end of variable or constant name
			for ( varIdx = nextIdx+1; varIdx < formulaIn.length(); varIdx++) {
				char c = formulaIn.charAt(varIdx);
				if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c == '_') || (c == '@')) ) {
					break;
				}  
			}
			
			// A key ends at the first character outside letters, digits, _ and @, and is matched
			// in upper case.
			String varIn = formulaIn.substring(nextIdx+1, varIdx).toUpperCase();
			String varOut = rowIDMap != null ? rowIDMap.get(varIn, inverse) : _rowIDMap.get(varIn,inverse);
			
			if (varOut != null) {
				rowVar = varOut;
				// Pins the current sheet's map for the rest of the pair.
				if (rowIDMap == null)
					rowIDMap = _rowIDMap;
			} else {
				varOut = columnIDMap != null ? columnIDMap.get(varIn, inverse) : _columnIDMap.get(varIn, inverse);
				
				if (varOut != null) {
					colVar = varOut;
					if (columnIDMap == null)
						columnIDMap = _columnIDMap;
				}
			}
			
			// An unknown key abandons the whole formula; the result is only a message, with quotes
			// doubled for an Excel string literal.
			if (varOut == null) {
				// not in the sheet name or any row or column header aliases so just output a value indicating this problem
				String msg = I18NResolver.getText("services.report.invalid.formula.fmt.txt", varIn.replace("\"", "\"\""), formulaIn.replace("\"", "\"\""));
				if (msg.length() > MAX_MSG_LEN) {
					msg = msg.substring(0, MAX_MSG_LEN);
				}
				return TEXT_PRE + msg + TEXT_POST;
			}
			
			// Row and column keys may come in either order; the reference is written when the
			// second one arrives.
			if (rowVar != null && colVar != null) {
				// have a cell reference
				formulaOut.append('$' + colVar + '$' + rowVar);
				rowVar = null;
				colVar = null;
				// Before a ':' the sheet selection is kept, so the end of the range uses the same
				// sheet.
				if (varIdx == formulaIn.length() || formulaIn.charAt(varIdx) != ':') {
					// reset sheet name and column or row header aliases as cell range is not next
					rowIDMap = null;
					columnIDMap = null;
				} 
			} 
			idx = varIdx;			
		}
			
		return formulaOut.toString();
	}
	
	/**
	 * 255 - 3 - 5 = 247, so the prefix, message and suffix together stay within 255 characters.
	 */
	static final int MAX_MSG_LEN = 255 - TEXT_PRE.length() - TEXT_POST.length();

	/**
	 * Excel's maximum sheet name length.
	 */
	private static final int EXCEL_NAME_LEN = 31;
		
	/**
	 * Hook for subclasses; here both directions return the sanitized, unique alias.
	 */
	protected String convertSheetName(String name, boolean inverse) {
		// unique name handling..
		return validExcelSheetName(name);
	}
	
	/**
	 * Replaces characters Excel forbids in sheet names with _ and prefixes _ to History, which
	 * Excel reserves. It then returns the alias already assigned to the result or picks a new one.
	 */
	public String validExcelSheetName(String sheetName) {
		String name = sheetName.replaceAll("[\\[\\]*/\\\\?:]", "_");
		
		if (name.equalsIgnoreCase("history")) {
			name = "_" + name;
		}
		String alias = null;
		
		if (_nameToAlias == null) {
			_nameToAlias = new HashMap<String,String>();
		} else {
			alias = _nameToAlias.get(name);
		}
		if (alias == null) {
			int i = 0;			

			// unique name handling..
			for (boolean forceSuffix = false;; forceSuffix = true) {
				// First tries the name as is if it fits; after that, or when it is too long, it
				// appends ~1, ~2 and so on, cutting the name to at most 31 in total. A 35-char
				// name gives its first 29 chars plus ~1, and a clashing Plan gives Plan~1.
				if (!forceSuffix && name.length() <= EXCEL_NAME_LEN) {
					alias = name;
				} else {
					String suffix = "~" + Integer.toString(++i);
					int suffixLen = suffix.length();
					alias = name.substring(0, Math.min(EXCEL_NAME_LEN, name.length()+suffixLen)-suffixLen) + suffix;
				}
				// Aliases must differ from every one stored so far; this scans all stored aliases.
				if(!_nameToAlias.values().contains(alias)) {
					break;
				}
			} 
			_nameToAlias.put(name, alias);
			if(_sheetNameListener != null) {
				// The listener receives the name as it was before sanitizing.
				_sheetNameListener.newSheetNameAdded(sheetName, alias);
			}
		} 
		return alias;
	}

	/**
	 * True if the last next() returned a row or column header.
	 */
	public boolean wasHeader() {
		return wasHeader;
	}

	public int getCurrentSheetKey() {
		return _currentSheetData.getSheetKey();
	}

	public SheetHeaderNode getCurrentRow() {
		return _currentRow;
	}

	/**
	 * Leaf column of the current data cell.
	 */
	public SheetHeaderNode getCurrentColumn() {
		return _leafColumnNodes.get(_colNameIdx);
	}

	/**
	 * Data key for the current row and column in the sheet's data matrix.
	 */
	public String getCurrentDataKey() {
		return _currentSheetData.getData()[_currentRow.getCellValueIndex()][_colNameIdx];
	}
	
	/**
	 * The sheet, keyed by alias, must already have been walked; returns the 1-based row number for
	 * a row key.
	 */
	public String getRow(String sheet, String row) {
		return _sheetRowIDMap.get(sheet).get(row, false);
	}
	
	/**
	 * Works like getRow for columns, returning the column letters for a column key.
	 */
	public String getColumn(String sheet, String column) {
		return _sheetColumnIDMap.get(sheet).get(column, false);
	}
	
	/**
	 * Comment of the last cell read; null after headers and in the deferred phase.
	 */
	public CellValueDetail getCurrentComment() {
		return _currentComment;
	}
}
