/*
 * Holds one project's sheet data for one iteration and filter set. It loads the data from
 * ISheetDataService on first use and keeps the sheet list, a name-keyed sheet map and the project
 * sheet data for reuse. resolveFormula renders every sheet once into an in-memory XSSF workbook,
 * with this object serving both as the SheetIterator source and as the listener that records each
 * sheet's Excel name. It then reads a cell's cached formula result from that workbook. The copy
 * constructors share the service, project and filter references of their source.
 */
package com.ralnoro.risk.output.data;

import com.ralnoro.risk.output.DynamicExcelRenderer;
import com.ralnoro.risk.output.Renderer;
import com.ralnoro.risk.output.SheetIterator;
import com.ralnoro.stress.config.bean.FilterHierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.services.ISheetDataService;
import com.ralnoro.stress.rest.services.archive.ArchUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SheetDataCache implements Serializable, SheetIterator.SheetNameListener {
  private static final long serialVersionUID = 7015104871170283632L;
  protected ISheetDataService _sheetDataService;
  protected Project _project;
  protected int _iterationKey;
  private int _iterationNumber;
  private List<Sheet> sheets;
  protected List<SheetFilter> _filters;
  private Map<String, Sheet> _sheetMap;
  /**
   * Null until the first load. The plain copy constructor shares it, while the filter copy
   * constructor leaves it null.
   */
  protected ProjectSheetData _projSheetData;
  
  /**
   * Built on the first resolveFormula call. Because the field is transient, a deserialized cache
   * builds the workbook again on its next call.
   */
  private transient XSSFWorkbook excelWorkbook;
  /**
   * Filled through newSheetNameAdded while the workbook renders, mapping each sheet name to the
   * name the workbook uses for it.
   */
  private Map<String, String> sheetNameToExcelSheetName;
  
  public SheetDataCache(ISheetDataService sheetDataService, Project project, int iterationKey, List<SheetFilter> filters) {
    _sheetDataService = sheetDataService;
    _project = project;
    _filters = filters;
    _iterationKey = iterationKey;
  }

  public SheetDataCache(ISheetDataService sheetDataService, Project project, int iterationKey, int iterationNumber,
      List<SheetFilter> filters) {
    this(sheetDataService, project, iterationKey, filters);
    _iterationNumber = iterationNumber;
  }
  
  /**
   * Shares the source's filter list and loaded project sheet data by reference. The sheet list,
   * sheet map and workbook start empty and are built again on demand.
   */
  public SheetDataCache(SheetDataCache dataCache) {
    _sheetDataService = dataCache._sheetDataService;
    _project = dataCache._project;
    _filters = dataCache._filters;
    _iterationKey = dataCache._iterationKey;
    _iterationNumber = dataCache._iterationNumber;
    _projSheetData = dataCache._projSheetData;
  }
  
  /**
   * Leaves _projSheetData null, so the data is fetched again for the new filters on first use.
   */
  public SheetDataCache(SheetDataCache dataCache, List<SheetFilter> filters) {
    _sheetDataService = dataCache._sheetDataService;
    _project = dataCache._project;
    _filters = filters;
    _iterationKey = dataCache._iterationKey;
    _iterationNumber = dataCache._iterationNumber;
  }
  
  /** The number of the iteration the data is of (0 when not given). */
  public int getIterationNumber() {
    return _iterationNumber;
  }

  public Project getProject() {
    return _project;
  }
  
  public List<SheetFilter> getFilters() {
    return _filters;
  }
  
  /**
   * The first call loads every sheet, with fillInMissingFilters set to true, because the sheetKeys
   * varargs array is empty.
   */
  public SheetData getSheetData(Sheet sheet) {
    if (_projSheetData == null) {
      loadProjectSheetData(true);
    }
    
    return _projSheetData.getSheetData(sheet.getSheetKey());
  }
  
  /**
   * Each call replaces any data loaded before.
   */
  public void loadProjectSheetData(boolean fillInMissingFilters, int... sheetKeys) {
    _projSheetData = _sheetDataService.getProjectSheetData(_project, _filters, fillInMissingFilters, _iterationKey, true, sheetKeys);
  }
  
  /**
   * The arguments only take effect on the first load. After that, the stored data is returned
   * whatever flags or keys are passed.
   */
  public ProjectSheetData getProjectSheetData(boolean fillInMissingFilters, int... sheetKeys) {
    if (_projSheetData == null) {
      loadProjectSheetData(fillInMissingFilters, sheetKeys);
    }
    return _projSheetData;
  }
  
  public List<Sheet> listSheets() {
    if (sheets == null) {
      sheets = _sheetDataService.listSheets(_project.getProjectKey());
    }
    
    return sheets;
  }
  
  /**
   * Keys are trimmed, lower-cased sheet names, so callers must normalise names the same way. A
   * later sheet whose name normalises the same replaces the earlier one.
   */
  public Map<String, Sheet> getSheetMap() {
    if (_sheetMap == null) {
      List<Sheet> sheets = listSheets();
      _sheetMap = new HashMap<String, Sheet>();
      for (Sheet sheet : sheets) {
        _sheetMap.put(sheet.getSheetName().trim().toLowerCase(), sheet);
      }
    }

    return _sheetMap;
  }
  
  public void setFilters(List<SheetFilter> filters) {
    _filters = filters;
  }
  
  /**
   * Only the first hierarchy detail whose key equals hierKey adds values. When none matches, the
   * list comes back empty.
   */
  public List<String> getFilterValues(SheetData sheetData, int hierKey) {
    List<FilterHierarchyDetail> hds = _sheetDataService.getSheetFilterValues(sheetData.getProjectSheetData().getProject(), sheetData.getSheetKey());
    
    List<String> filterValues = new ArrayList<String>();
    for (FilterHierarchyDetail hd : hds) {
      if (hd.getHierarchyKey()==hierKey) {
        for (HierarchyLineItem hli : hd.getLineItems())
          filterValues.add(hli.getLiKey());
        break;
      }
    }
    
    return filterValues;
  }
  
  public SheetData loadData(SheetData sheetData){
    return _sheetDataService.loadData(_projSheetData,sheetData);
  }
  
  public String resolveFormula(SheetData sheetData, String dataKey) {
    if (excelWorkbook == null) {
      sheetNameToExcelSheetName = new HashMap<String, String>();
      SheetIterator sheetIterator = new SheetIterator(this,this);
      excelWorkbook = new XSSFWorkbook();
      
      Renderer renderer = new DynamicExcelRenderer(sheetIterator, excelWorkbook);
      renderer.render(sheetIterator);
    }
    
    XSSFSheet sheet = excelWorkbook.getSheet(sheetNameToExcelSheetName.get(sheetData.getSheetName()));
    // Only the first index pair stored for the data key is used.
    int[] indices = sheetData.getKeysToIndices().get(dataKey).iterator().next();
    // The depth of the column hierarchy shifts the row index, and the depth of the row hierarchy
    // shifts the column index. For example, indices {2,1} with column depth 3 and row depth 2 read
    // row 5, cell 3.
    int rowOffset = SheetIterator.getMaxDepth(sheetData.getColumnHierarchy(), 0);
    int colOffset = SheetIterator.getMaxDepth(sheetData.getRowHierarchy(), 0);
    XSSFRow row = sheet.getRow(indices[0] + rowOffset);
    XSSFCell cell = row.getCell(indices[1] + colOffset);
    
    // Formula cells give their cached result as text; all other cells give "".
    return cell.getCellType() == Cell.CELL_TYPE_FORMULA ? ArchUtils.cellToString(cell) : "";
  }

  /**
   * Called through SheetIterator.SheetNameListener. resolveFormula creates the map before
   * rendering so that it exists when this is called.
   */
  @Override
  public void newSheetNameAdded(String sheetName, String excelSheetName) {
    sheetNameToExcelSheetName.put(sheetName, excelSheetName);
  }
  
}
