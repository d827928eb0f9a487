/*
 * Turns the cache's visible sheets into a stream of tuple values placed at Excel cell positions.
 * For each sheet it emits the row header cells, then the column header cells, then the data cells
 * row by row, each tagged with the sheet alias and a zero-based column and row. While walking the
 * headers it records, per sheet, maps from axis keys to Excel row numbers and column letters,
 * which convertFormula uses to rewrite $KEY references into absolute cell references. Formulas
 * that point into another sheet are held back and replayed after the last sheet, with the
 * originating sheet's state restored. hasNext itself advances rows and sheets, so it must be
 * called before each next, and next can return null.
 */
package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.FormulaTupleValue;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.risk.output.data.Tuple;
import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.stress.config.bean.CellValue;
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

public class SheetIterator implements Iterator<TupleValue<?>> {

  private String _currentSheetName;
  /**
   * Maps each sanitized sheet name to its unique alias. It is created lazily by
   * validExcelSheetName and shared by every sheet, so aliases stay unique across the whole
   * iteration.
   */
  private Map<String, String> _nameToAlias;
  private SheetNameListener _sheetNameListener;
  /**
   * During the cross-sheet replay this holds the sheet the deferred formula came from, not the
   * last sheet.
   */
  protected SheetData _currentSheetData;
  /**
   * Zero-based position of the last data cell within its data row, not counting the row-header
   * columns; getCurrentColumn and getCurrentDataKey read it.
   */
  private int _colNameIdx;
  private boolean wasHeader;
  private Iterator<SheetData> _sheetDataIt;
  /**
   * Holds one iterator per open level of the row hierarchy, with the top-level nodes at the
   * bottom; each pushed level adds one header column.
   */
  private Stack<Iterator<SheetHeaderNode>> _rowHeaderStack;

  // Leaf row header nodes keyed by their row index
  private Map<Integer, SheetHeaderNode> _rowLiKeys;

  /**
   * Holds one iterator per open level of the column hierarchy; each pushed level adds one header
   * row.
   */
  private Stack<Iterator<SheetHeaderNode>> _colHeaderStack;

  /**
   * Walks the leaf rows in depth-first order; each leaf yields one data row.
   */
  private Iterator<SheetHeaderNode> _rowIt;
  private SheetHeaderNode _currentRow;
  private Iterator<CellValue> _cellValuesIt;
  /**
   * The zero-based target cell for the next header value; data cells use only _colIdx and take
   * their row from _rowIDMap.
   */
  private int _rowIdx;
  private int _colIdx;

  private SheetDataCache _sheetDataCache;

  private boolean _processingCrossSheetTuples;

  /**
   * A two-way map that answers key to value and value to key. When two keys share a value, the
   * inverse lookup returns the key that was put last.
   */
  private static class BiHashMap<K> {
    private Map<K, K> _map = new HashMap<K, K>();
    private Map<K, K> _inverseMap = new HashMap<K, K>();

    public BiHashMap() {
    }

    public K put(K key, K value) {
      _map.put(key, value);
      _inverseMap.put(value, key);
      return value;
    }

    public K get(K key, boolean inverse) {
      return !inverse ? _map.get(key) : _inverseMap.get(key);
    }

  }

  /**
   * Keeps only sheets the cache returns data for and that have no visibility reasons, then
   * positions on the first of them; with no such sheet, next() on the empty list throws
   * NoSuchElementException.
   */
  public SheetIterator(SheetNameListener sheetNameListener, SheetDataCache sheetDataCache) {
    this._sheetNameListener = sheetNameListener;
    this._sheetDataCache = sheetDataCache;
    List<SheetData> sheetDatas = new ArrayList<SheetData>();
    for (Sheet sheet : _sheetDataCache.listSheets()) {
      SheetData sheetData = _sheetDataCache.getSheetData(sheet);
      if (sheetData != null && sheetData.getNoVisibilityReasons() == null) {
        sheetDatas.add(sheetData);
      }
    }

    _sheetDataIt = sheetDatas.iterator();
    nextSheet();

  }

  /**
   * Resets every per-sheet cursor and map. The depth of the column hierarchy fixes how many header
   * rows sit above the data, and _rowIdx starts one above that because nextRow increments it.
   * Example: a two-level column hierarchy gives depth 2 and _rowIdx 1, which becomes 2 after
   * nextRow, so row headers start on the third row and rows 0 and 1 hold the column headers.
   */
  private void nextSheet() {
    _currentSheetData = _sheetDataIt.next();
    _currentSheetName = validExcelSheetName(_currentSheetData.getSheetName());
    _colHeaderStack = new Stack<Iterator<SheetHeaderNode>>();
    _colHeaderStack.add(_currentSheetData.getColumnHierarchy().iterator());

    setColumnHeaderMaxRowIndex(getMaxDepth(_currentSheetData.getColumnHierarchy(), 0));

    _rowHeaderStack = new Stack<Iterator<SheetHeaderNode>>();
    _rowHeaderStack.add(_currentSheetData.getRowHierarchy().iterator());
    // Starting at -1 makes nextRow put _colIdx at 0; each row header emitted then raises the
    // maximum to its own column.
    setRowHeaderMaxColumnIndex(-1);

    _rowIdx = (getColumnHeaderMaxRowIndex() - 1);
    _colIdx = 0;

    _rowIt = collectLeafs(_currentSheetData.getRowHierarchy()).iterator();

    _rowLiKeys = new HashMap<Integer, SheetHeaderNode>();

    // The maps are new for each sheet and are registered under the alias, so convertFormula and
    // getRow can still reach them after the iteration moves on.
    _rowIDMap = new BiHashMap<String>();

    _sheetRowIDMap.put(_currentSheetName, _rowIDMap);
    _columnIDMap = new BiHashMap<String>();
    _leafColumnNodes = new ArrayList<SheetHeaderNode>();
    _sheetColumnIDMap.put(_currentSheetName, _columnIDMap);
    nextRow();

  }

  /**
   * Returns depth plus the number of levels below the given nodes; an empty list returns depth
   * unchanged. Example: one root with one child, called with 0: the child level gives 2, the root
   * level gives 1, and the result is 2.
   */
  public static int getMaxDepth(List<SheetHeaderNode> nodes, int depth) {
    if (!nodes.isEmpty()) {
      int curDepth = depth + 1;
      for (SheetHeaderNode node : nodes) {
        depth = Math.max(getMaxDepth(node.getChildren(), curDepth), depth);
      }
      depth = Math.max(curDepth, depth);
    }

    return depth;
  }

  /**
   * Collects leaves depth-first, in list order. The optional varargs carries the accumulator
   * through the recursion, and a top-level call passes none, so a new list is made.
   */
  private List<SheetHeaderNode> collectLeafs(List<SheetHeaderNode> nodes,
      List<SheetHeaderNode>... leafNodesParam) {
    List<SheetHeaderNode> leafNodes = leafNodesParam != null && leafNodesParam.length != 0 ? leafNodesParam[0]
        : new ArrayList<SheetHeaderNode>();

    for (SheetHeaderNode node : nodes) {
      if (node.isLeaf()) {
        leafNodes.add(node);
      } else {
        collectLeafs(node.getChildren(), leafNodes);
      }
    }
    return leafNodes;
  }

  /**
   * Resolves each data key of the current leaf row through the project sheet data. A null result
   * is kept, and next() writes it as NaN. Then moves _colIdx to the first column right of the row
   * headers.
   */
  private void nextRow() {
    _currentRow = _rowIt.next();
    List<CellValue> cellValues = new ArrayList<CellValue>();
    for (String dataKey : _currentSheetData.getData()[_currentRow.getCellValueIndex()]) {
      CellValue cv = _currentSheetData.getProjectSheetData().getCellValue(dataKey);

      cellValues.add(cv);
    }

    _cellValuesIt = cellValues.iterator();

    _rowIdx++;
    _colIdx = getRowHeaderMaxColumnIndex() + 1;
  }

  /**
   * Has side effects: once the current row's cells are used up, it loads the next leaf row or the
   * next sheet and answers true without checking that the new source has items. After the last
   * sheet it creates the cross-sheet iterator once, and later calls report only whether that
   * iterator has more.
   */
  @Override
  public boolean hasNext() {

    if (_rowHeaderStack.lastElement().hasNext()) {
      return true;
    }
    if (_colHeaderStack.lastElement().hasNext()) {
      return true;
    }

    if (_cellValuesIt.hasNext()) {
      return true;
    }

    if (_rowIt.hasNext()) {
      nextRow();
    } else if (_sheetDataIt.hasNext()) {
      nextSheet();
    } else {
      // Either nothing was deferred, or the replay has already started.
      if (_crossSheetTuples == null || _crossSheetTuplesIt != null) {
        if (_crossSheetTuplesIt != null && _crossSheetTuplesIt.hasNext()) {
          return true;
        }
        return false;
      }
      _crossSheetTuplesIt = _crossSheetTuples.iterator();
    }

    return true;
  }

  @Override
  public TupleValue<?> next() {
    TupleValue<?> cellValue = null;
    _processingCrossSheetTuples = false;
    if (_rowHeaderStack.lastElement().hasNext()) {
      Iterator<SheetHeaderNode> rowIt = _rowHeaderStack.lastElement();
      SheetHeaderNode row = rowIt.next();
      cellValue = new TupleValue<>(row.getName(), _currentSheetName,
          Integer.toString(_colIdx), Integer.toString(_rowIdx));
      updateRowHeaderMaxColumnIndex(_colIdx);
      // Stores the one-based Excel row number, so _rowIdx 2 becomes "3"; formula references and
      // getRow then yield sheet row numbers.
      if (row.isLeaf()) {
        _rowLiKeys.put(_rowIdx, row);
        _rowIDMap.put(row.getAxisDataKey(), Integer.toString((_rowIdx + 1)));
      }
      // A parent takes its own row, and its first child sits one column to the right on the same
      // row; _rowIdx moves only after a leaf.
      if (row.getChildren() != null && row.getChildren().size() > 0) {
        _colIdx++;
        _rowHeaderStack.push(row.getChildren().iterator());

      } else {
        _rowIdx++;

        if (!rowIt.hasNext()) {

          // walk up the _rowHeaderStack until a level has nodes left
          while (_rowHeaderStack.size() > 1 && !_rowHeaderStack.lastElement().hasNext()) {
            _rowHeaderStack.pop();
            // Each popped level moves back one header column.
            _colIdx--;
          }

          // All row headers are out: column headers start at row 0, just right of the deepest
          // row-header column.
          if (_rowHeaderStack.size() == 1 && !_rowHeaderStack.lastElement().hasNext()) {
            _sheetRowIDMap.put(_currentSheetName, _rowIDMap);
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
      cellValue = new TupleValue<>(col.getName(), _currentSheetName,
          Integer.toString(_colIdx), Integer.toString(_rowIdx));
      updateColumnHeaderMaxRowIndex(_rowIdx);

      // Leaf columns are the ones data cells line up with; getCurrentColumn indexes this list with
      // _colNameIdx. CellReference turns the zero-based index into letters, so 0 gives A and 27
      // gives AB.
      if (col.isLeaf()) {
        // map the column key to its Excel column letters
        _columnIDMap.put(col.getAxisDataKey(), CellReference.convertNumToColString(_colIdx));
        _leafColumnNodes.add(col);
      }
      // Children go one row down, starting in the parent's column; _colIdx moves only after a
      // leaf, so a parent sits above its first child.
      if (col.getChildren() != null && col.getChildren().size() > 0) {

        _rowIdx++;
        _colHeaderStack.push(col.getChildren().iterator());
      } else {
        _colIdx++;

        if (!colIt.hasNext()) {

          // walk up the _colHeaderStack until a level has nodes left
          while (_colHeaderStack.size() > 1 && !_colHeaderStack.lastElement().hasNext()) {
            _colHeaderStack.pop();
            _rowIdx--;
          }

          // All column headers are done, so reset _colIdx to the first data column for the first
          // data row.
          if (_colHeaderStack.size() == 1 && !_colHeaderStack.lastElement().hasNext()) {
            _colIdx = getRowHeaderMaxColumnIndex() + 1;
          }

        }
      }

      wasHeader = true;
    } else if (_cellValuesIt.hasNext()) {
      // Example: with row headers in columns 0 and 1 (maximum 1) and _colIdx 4, the cell is data
      // column 2.
      _colNameIdx = _colIdx - getRowHeaderMaxColumnIndex() - 1;
      CellValue cv = _cellValuesIt.next();

      // row IDs are stored one-based; back off 1 for the tuple row index

      String rowId = Integer.toString(Integer.parseInt(_rowIDMap.get(_currentRow.getAxisDataKey(), false)) - 1);
      // _colIdx advances once per cell, so the cells of one row fill consecutive columns.
      Tuple tuple = new Tuple(_currentSheetName, Integer.toString(_colIdx++), rowId);
      // Null or empty values become NaN numbers, which keeps every column of the row filled.
      if (cv == null || cv.getValue() == null || cv.getValue().getValue() == null
          || cv.getValue().getValue().isEmpty()) {
        cellValue = new FormattedTupleValue<Double>(Double.NaN, tuple);
      } else {
        String textValue = cv.getValue().getValue().trim();

        if (textValue.startsWith("=")) {
          // A '!' marks a reference into another sheet. The formula is stored with this row's
          // format and the current sheet's state, and next() returns null for it, so it is emitted
          // in the replay after every sheet's maps exist.
          if (textValue.contains("!")) {
            FormulaTupleValue fcv = new FormulaTupleValue(textValue, tuple);

            // handle cross sheet tuples
            SheetHeaderNode row = _rowLiKeys.get(
                Integer.parseInt(_rowIDMap.get(_currentRow.getAxisDataKey(), false)) - 1);
            fcv.setFormat(row.getFormat());
            fcv.setPrecision(row.getFormatPrecision());
            fcv.setScale(row.getFormatScale());
            addToCrossSheetTuples(fcv);
            cellValue = null;
          } else {
            if (textValue.length() > 0) {
              cellValue = convertStressFormulaToExcel(textValue, tuple);
            }
          }
        } else if (textValue.startsWith("'")) {
          textValue = textValue.substring(1);
          if (textValue.endsWith("'")) {
            textValue = textValue.substring(0, textValue.length() - 1);
          }
          cellValue = new FormattedTupleValue<String>(textValue, tuple);
        } else {
          // Any other value must parse as a double; otherwise Double.parseDouble throws
          // NumberFormatException.
          cellValue = new FormattedTupleValue<Double>(Double.parseDouble(textValue), tuple);
        }
      }

      // Converted formulas land here as well, since FormulaTupleValue is a FormattedTupleValue.
      // Format, precision and scale come from the leaf row, found by its zero-based row index.
      if (cellValue != null && cellValue instanceof FormattedTupleValue) {
        SheetHeaderNode row = _rowLiKeys
            .get(Integer.parseInt(_rowIDMap.get(_currentRow.getAxisDataKey(), false)) - 1);
        FormattedTupleValue<?> fcv = (FormattedTupleValue<?>) cellValue;
        fcv.setFormat(row.getFormat());
        fcv.setPrecision(row.getFormatPrecision());
        fcv.setScale(row.getFormatScale());
      }

      wasHeader = false;
    } else if (_crossSheetTuplesIt != null && _crossSheetTuplesIt.hasNext()) {
      _processingCrossSheetTuples = true;
      CrossSheet cs = _crossSheetTuplesIt.next();
      FormattedTupleValue<?> origFCV = cs._crossSheetTuple;

      //setup fields
      _rowIDMap = cs._rowIDMap;
      _columnIDMap = cs._columnIDMap;
      _currentRow = cs._currentRow;
      _currentSheetData = cs._currentSheetData;
      _colNameIdx = cs._colNameIdx;
      _currentSheetName = cs._currentSheetData.getSheetName();
      _leafColumnNodes = cs._leafColumnNodes;

      // Only values stored as formulas are converted, which the code decides by comparing the
      // value type with the simple class name. The converted value reuses the original tuple's
      // sheet and position and copies its format.
      if (origFCV.getValueType().equals(FormulaTupleValue.class.getSimpleName())) {
        cellValue = convertStressFormulaToExcel((String) origFCV.getValue(), origFCV);

        if (cellValue instanceof FormattedTupleValue) {
          FormattedTupleValue<?> fcv = (FormattedTupleValue<?>) cellValue;
          fcv.setFormat(origFCV.getFormat());
          fcv.setPrecision(origFCV.getPrecision());
          fcv.setScale(origFCV.getScale());
        }
      } else {
        cellValue = origFCV;
      }

      wasHeader = false;
    }
    return cellValue;
  }

  /**
   * True when the value from the last next() came from the cross-sheet replay.
   */
  public boolean processsingCrossSheetTuples() {
    return _processingCrossSheetTuples;
  }

  /**
   * Captures references to the current sheet's maps, row, data and column list, not copies.
   * nextSheet builds fresh objects rather than clearing these, so the captured state stays as it
   * was for this sheet.
   */
  public void addToCrossSheetTuples(FormattedTupleValue<?> fcv) {
    if (_crossSheetTuples == null) {
      _crossSheetTuples = new ArrayList<CrossSheet>();
    }
    _crossSheetTuples.add(new CrossSheet(fcv, _rowIDMap, _columnIDMap, _currentRow, _currentSheetData, _colNameIdx, _leafColumnNodes));
  }

  /**
   * Removal is not supported, and the call is ignored.
   */
  @Override
  public void remove() {

  }

  /**
   * Keyed by sheet alias. The per-sheet maxima remain after the iteration moves on, so callers can
   * query earlier sheets by name.
   */
  Map<String, MutableInt> sheetToMaxRowHeaderColumnIdx = new HashMap<String, MutableInt>();
  Map<String, MutableInt> sheetToMaxColumnHeaderRowIdx = new HashMap<String, MutableInt>();
  /**
   * These belong to the current sheet. Row map values are one-based row numbers as strings, and
   * column map values are column letters.
   */
  private List<SheetHeaderNode> _leafColumnNodes;
  private BiHashMap<String> _columnIDMap;
  private BiHashMap<String> _rowIDMap;

  /** Maintain the max column index seen in the row header for the current sheet */
  private void setRowHeaderMaxColumnIndex(int val) {
    MutableInt curVal = sheetToMaxRowHeaderColumnIdx.get(_currentSheetName);
    if (curVal == null) {
      curVal = new MutableInt();
      sheetToMaxRowHeaderColumnIdx.put(_currentSheetName, curVal);
    }

    curVal.setValue(val);
  }

  /**
   * Keeps the maximum; a value not above the stored one is ignored.
   */
  private void updateRowHeaderMaxColumnIndex(int val) {
    if (val > getRowHeaderMaxColumnIndex()) {
      setRowHeaderMaxColumnIndex(val);
    }

  }

  /**
   * The optional argument picks a sheet alias and defaults to the current sheet; a sheet never set
   * reads as 0.
   */
  public int getRowHeaderMaxColumnIndex(String... sheetName) {

    String key = sheetName != null && sheetName.length > 0 ? sheetName[0] : _currentSheetName;

    int rowHeaderMaxColIdx = 0;
    MutableInt curVal = sheetToMaxRowHeaderColumnIdx.get(key);
    if (curVal != null) {
      rowHeaderMaxColIdx = curVal.intValue();
    }

    return rowHeaderMaxColIdx;
  }

  /** Maintain the max row index seen in the column header for the current sheet */
  private void setColumnHeaderMaxRowIndex(int val) {
    MutableInt curVal = sheetToMaxColumnHeaderRowIdx.get(_currentSheetName);
    if (curVal == null) {
      curVal = new MutableInt();
      sheetToMaxColumnHeaderRowIdx.put(_currentSheetName, curVal);
    }

    curVal.setValue(val);
  }

  private void updateColumnHeaderMaxRowIndex(int val) {
    if (val > getColumnHeaderMaxRowIndex()) {
      setColumnHeaderMaxRowIndex(val);
    }

  }

  /**
   * Same rules as getRowHeaderMaxColumnIndex, applied to the number of header rows above the data.
   */
  public int getColumnHeaderMaxRowIndex(String... sheetName) {

    String key = sheetName != null && sheetName.length > 0 ? sheetName[0] : _currentSheetName;
    int colHeaderMaxRowIdx = 0;
    MutableInt curVal = sheetToMaxColumnHeaderRowIdx.get(key);
    if (curVal != null) {
      colHeaderMaxRowIdx = curVal.intValue();
    }

    return colHeaderMaxRowIdx;
  }

  /**
   * A snapshot of the per-sheet state needed to convert one deferred cross-sheet formula later.
   */
  private static class CrossSheet {
    FormattedTupleValue<?> _crossSheetTuple;
    BiHashMap<String> _columnIDMap;
    BiHashMap<String> _rowIDMap;
    SheetHeaderNode _currentRow;
    SheetData _currentSheetData;
    int _colNameIdx;
    List<SheetHeaderNode> _leafColumnNodes;

    CrossSheet(FormattedTupleValue<?> crossSheetTuple, BiHashMap<String> rowIDMap,
        BiHashMap<String> columnIDMap, SheetHeaderNode currentRow, SheetData currentSheetData,
        int colNameIdx, List<SheetHeaderNode> leafColumnNodes) {
      _crossSheetTuple = crossSheetTuple;
      _rowIDMap = rowIDMap;
      _columnIDMap = columnIDMap;
      _currentRow = currentRow;
      _currentSheetData = currentSheetData;
      _colNameIdx = colNameIdx;
      _leafColumnNodes = leafColumnNodes;
    }
  }

  /**
   * Per-sheet key maps, keyed by alias; convertFormula switches to them when a formula names a
   * sheet.
   */
  private Map<String, BiHashMap<String>> _sheetColumnIDMap = new HashMap<String, SheetIterator.BiHashMap<String>>();
  private Map<String, BiHashMap<String>> _sheetRowIDMap = new HashMap<String, SheetIterator.BiHashMap<String>>();
  /**
   * Stays null until the first deferral; hasNext creates _crossSheetTuplesIt from it once, after
   * the last sheet.
   */
  private List<CrossSheet> _crossSheetTuples = null;
  private Iterator<CrossSheet> _crossSheetTuplesIt = null;

  /**
   * Error text is returned as a quoted string inside T(...), so the cell shows the message instead
   * of a broken formula.
   */
  static final String TEXT_PRE = "T(\"";
  static final String TEXT_POST = "...\")";

  /**
   * Drops a leading '=' and converts the rest, so the stored formula has no leading '='.
   */
  private TupleValue<?> convertStressFormulaToExcel(String stressFormula, Tuple tuple) {
    TupleValue<?> value = null;

    if (stressFormula.startsWith("=")) {
      stressFormula = stressFormula.substring(1);
    }
    value = new FormulaTupleValue(convertFormula(stressFormula, false), tuple);

    return value;
  }

  /**
   * Copies formulaIn, rewriting each quoted sheet prefix through convertSheetName and each $NAME
   * token. Forward mode maps keys to row numbers or column letters, and inverse mode maps them
   * back. Tokens pair up: nothing is written until both a row and a column are known, then
   * $col$row is written. Example: $REV then $Q1 give $C$5 when REV is row 5 and Q1 is column C. An
   * unknown token aborts the conversion with T(...) error text.
   */
  public String convertFormula(String formulaIn, boolean inverse) {

    BiHashMap<String> columnIDMap = null;
    BiHashMap<String> rowIDMap = null;
    StringBuilder formulaOut = new StringBuilder();
    // A leading '=' is skipped and not copied.
    int idx = !formulaIn.isEmpty() && formulaIn.charAt(0) == '=' ? 1 : 0;

    String rowVar = null;
    String colVar = null;

    outer: do {
      int nextIdxVar = formulaIn.indexOf('$', idx);
      int nextIdxSheet = formulaIn.indexOf('\'', idx);
      int nextIdx;
      boolean foundSheet;
      // foundSheet is true when only a quote remains or when the quote comes first.
      if (nextIdxVar == -1) {
        nextIdx = nextIdxSheet;
        foundSheet = true;
      } else if (nextIdxSheet == -1) {
        nextIdx = nextIdxVar;
        foundSheet = false;
      } else {
        nextIdx = Math.min(nextIdxVar, nextIdxSheet);
        foundSheet = (nextIdxSheet < nextIdxVar);
      }

      String varOut = null;

      if (nextIdx == -1) {
        formulaOut.append(formulaIn.substring(idx));
        break outer;
      } else if (nextIdx > idx) {
        formulaOut.append(formulaIn.substring(idx, nextIdx));
      }

      int varIdx = nextIdx;
      if (foundSheet) {
        // handle quoted sheet name
        varIdx = formulaIn.indexOf("!", nextIdx);
        int quoteIdx = formulaIn.indexOf('\'', nextIdx + 1);
        // A quoted name counts only when its closing quote sits right before '!'; otherwise the
        // quote is copied as plain text.
        if (varIdx != -1 && quoteIdx != -1 && quoteIdx == varIdx - 1) {

          String name = formulaIn.substring(nextIdx + 1, varIdx - 1);
          // Maps are keyed by alias: inverse mode receives an alias and looks up the maps before
          // converting, while forward mode converts first.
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
        } else {
          formulaOut.append('\'');
          idx = nextIdx + 1;
        }
      } else {
        // handle variable name
        for (varIdx = nextIdx + 1; varIdx < formulaIn.length(); varIdx++) {
          char c = formulaIn.charAt(varIdx);
          if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
              || c == '_' || c == '@')) {
            break;
          }
        }
        String varIn = formulaIn.substring(nextIdx + 1, varIdx).toUpperCase();
        // rows are looked up first, then columns
        varOut = rowIDMap != null ? rowIDMap.get(varIn, inverse) : (_rowIDMap.get(varIn, inverse));
        // Once a part resolves against the default maps, those maps stay selected until the
        // reference is complete.
        if (varOut != null) {
          rowVar = varOut;
          if (rowIDMap == null) {
            rowIDMap = _rowIDMap;
          }
        } else {
          varOut = columnIDMap != null ? (columnIDMap.get(varIn, inverse))
              : (_columnIDMap.get(varIn, inverse));
          if (varOut != null) {
            colVar = varOut;
            if (columnIDMap == null) {
              columnIDMap = _columnIDMap;
            }
          }
        }

        // Double quotes in the token and the formula are doubled so they stay valid inside the
        // quoted string, and the message is cut to MAX_MSG_LEN.
        if (varOut == null) {
          String msg = I18NResolver.getText("services.report.invalid.formula.fmt.txt",
              new Object[] {varIn.replace("\"", "\"\""), formulaIn.replace("\"", "\"\"")});
          if (msg.length() > MAX_MSG_LEN) {
            msg = msg.substring(0, MAX_MSG_LEN);
          }
          return TEXT_PRE + msg + TEXT_POST;
        } else if (rowVar != null && colVar != null) {
          // both parts known: write an absolute cell reference; keep the sheet maps if a range follows
          formulaOut.append('$' + colVar + '$' + rowVar);
          rowVar = null;
          colVar = null;
          if (varIdx != formulaIn.length() && formulaIn.charAt(varIdx) == ':') {
            // found a range
          } else {
            // Without a following ':', the next reference falls back to the current sheet's maps.
            rowIDMap = null;
            columnIDMap = null;
          }
        }
        // Parsing resumes after the token; a token that fills only one part writes nothing yet.
        idx = varIdx;
      }
    } while (true);

    return formulaOut.toString();
  }

  /**
   * 255 minus 3 minus 5 gives 247, so the wrapped message is at most 255 characters.
   */
  final static int MAX_MSG_LEN = 255 - TEXT_PRE.length() - TEXT_POST.length();

  /**
   * Excel's limit on sheet name length.
   */
  private static final int EXCEL_NAME_LEN = 31;

  /**
   * Every name goes through validExcelSheetName in both directions, and inverse is not used here;
   * subclasses may override this.
   */
  protected String convertSheetName(String name, boolean inverse) {
    return validExcelSheetName(name);
  }

  //Return a unique sheet alias based on the given sheetname. If the name has already been aliased the previous alias will be returned.  Otherwise a new alias is generated and stored.  A suffix of '~' and a numeric counter will be appended, if necessary, to make the name unique.  The generated name will not be longer than the max excel name limit either.
  
  public String validExcelSheetName(String sheetName) {
    // Replaces the characters Excel forbids in sheet names ([ ] * / \ ? :) with '_'; names that
    // sanitize to the same text share one alias.
    String name = sheetName.replaceAll("[\\[\\]*/\\\\?:]", "_");

    String alias = null;
    if (_nameToAlias == null) {
      _nameToAlias = new HashMap<String, String>();
    } else {
      alias = _nameToAlias.get(name);
    }

    if (alias == null) {
      int i = 0;
      boolean forceSuffix = false;
      do {
        // Example: a 40-character name gets suffix ~1 and keeps its first 29 characters. A free
        // short name like Sales is used as is, and on a clash it becomes Sales~1, then Sales~2.
        if (forceSuffix || name.length() > EXCEL_NAME_LEN) {
          StringBuilder builder = new StringBuilder("~");
          String suffix = builder.append(Integer.toString(++i)).toString();
          int suffixLen = suffix.length();
          alias = name.substring(0,
              Math.min(EXCEL_NAME_LEN, name.length() + suffixLen) - suffixLen) + suffix;
        } else {
          alias = name;
        }
        forceSuffix = true;
        //keep mangling the name with various suffixes until we find a free slot
      } while (_nameToAlias.values().contains(alias));

      _nameToAlias.put(name, alias);
      // The listener gets the unsanitized name with its alias, once per new alias.
      if (_sheetNameListener != null) {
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
   * Returns the column of the last data cell, found with _colNameIdx in that cell's sheet's leaf
   * column list.
   */
  public SheetHeaderNode getCurrentColumn() {
    return _leafColumnNodes.get(_colNameIdx);
  }

  /**
   * Returns the data key of the last data cell, from the same grid that nextRow read.
   */
  public String getCurrentDataKey() {
    return _currentSheetData.getData()[_currentRow.getCellValueIndex()][_colNameIdx];
  }

  public interface SheetNameListener {
    public void newSheetNameAdded(String originalName, String alias);
  }



  /**
   * Forward lookup by sheet alias; for a sheet not yet reached there is no map, and the call
   * throws NullPointerException.
   */
  public String getRow(String sheet, String row) {
    return _sheetRowIDMap.get(sheet).get(row, false);
  }

  public String getColumn(String sheet, String column) {
    return _sheetColumnIDMap.get(sheet).get(column, false);
  }

}
