/*
 * Lazily loads and caches, for one project, iteration and list of sheet filters, the sheet list, a
 * lookup of sheets by name and the project's sheet data, all fetched through the sheet data
 * service. Each getter fetches on first use and returns the cached object afterwards, so the
 * filters in force at that first load decide the data. Formula text is recovered by rendering
 * every sheet once into an in-memory Excel workbook; during rendering, the renderer reports each
 * sheet's workbook name back through the listener callback.
 */
package com.ralnoro.risk.output.data;

import com.ralnoro.risk.output.DynamicExcelRenderer;
import com.ralnoro.risk.output.Renderer;
import com.ralnoro.risk.output.SheetIterator;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.services.ISheetDataService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SheetDataCache implements Serializable, SheetIterator.SheetNameListener
{
    private static final long serialVersionUID = 7015104871170283632L;
    protected ISheetDataService _sheetDataService;
    protected Project _project;
    protected int _iterationKey;
    private List<Sheet> sheets;
    protected List<SheetFilter> _filters;
    private Map<String, Sheet> _sheetMap;
    protected ProjectSheetData _projSheetData;
    /**
     * Transient, so after deserialization it is null and resolveFormula renders the workbook
     * again.
     */
    private transient XSSFWorkbook excelWorkbook;
    private Map<String, String> sheetNameToExcelSheetName;
    
    public SheetDataCache( ISheetDataService sheetDataService, 
                           Project project, 
                           int iterationKey, 
                           List<SheetFilter> filters )
    {
        _sheetDataService = sheetDataService;
        _project = project;
        _filters = filters;
        _iterationKey = iterationKey;
    }

    /**
     * Copies the same fields as the filtered constructor and also shares the loaded project sheet
     * data, so the copy reads the same data without reloading.
     */
    public SheetDataCache( SheetDataCache dataCache )
    {
        _sheetDataService = dataCache._sheetDataService;
        _project = dataCache._project;
        _filters = dataCache._filters;
        _iterationKey = dataCache._iterationKey;
        _projSheetData = dataCache._projSheetData;
    }
    
    /**
     * Leaves the project sheet data unset, so the new filters take effect when the data is first
     * loaded.
     */
    public SheetDataCache( SheetDataCache dataCache, 
                           List<SheetFilter> filters )
    {
        _sheetDataService = dataCache._sheetDataService;
        _project = dataCache._project;
        _filters = filters;
        _iterationKey = dataCache._iterationKey;
    }

    public Project getProject()
    {
        return _project;
    }
    
    public List<SheetFilter> getFilters()
    {
        return _filters;
    }
    
    public SheetData getSheetData( Sheet sheet )
    {
        if ( _projSheetData == null )
        {
            // Loads with missing filters filled in and no sheet keys; once loaded, the data is
            // reused whatever a later caller asks for.
            loadProjectSheetData( true );
        }
        return _projSheetData.getSheetData( sheet.getSheetKey() );
    }
        
    protected void loadProjectSheetData( boolean fillInMissingFilters, int ... sheetKeys )
    {
        // Unlike the getters, this reloads even when data is already cached, so calling it
        // discards the previous data.
        _projSheetData = _sheetDataService.getProjectSheetData( _project, 
                                                                _filters, 
                                                                fillInMissingFilters, 
                                                                _iterationKey,
                                                                true,
                                                                sheetKeys );
    }

    public ProjectSheetData getProjectSheetData( boolean fillInMissingFilters, int ... sheetKeys )
    {
        // The arguments only matter for the first load; after that the cached data is returned
        // even if different filters or sheet keys are passed.
        if ( _projSheetData == null )
        {
            loadProjectSheetData( fillInMissingFilters, sheetKeys );
        }
        return _projSheetData;
    }
    
    public List<Sheet> listSheets()
    {
        if ( sheets == null )
        {
            sheets = _sheetDataService.listSheets( _project.getProjectKey() );
        }
        return sheets;
    }

    public Map<String, Sheet> getSheetMap()
    {
        if ( _sheetMap == null )
        {
            List<Sheet> sheets = listSheets();
            _sheetMap = new HashMap<String, Sheet>();
            for( Sheet sheet : sheets )
            {
                // Keys are trimmed and lower-cased, so callers must normalise names the same way,
                // e.g. " Balance Sheet" is stored under "balance sheet".
                _sheetMap.put( sheet.getSheetName().trim().toLowerCase(), sheet );
            }
        }
        return _sheetMap;
    }
    
    public void setFilters( List<SheetFilter> filters )
    {
        _filters = filters;
    }
    
    public List<String> getFilterValues( SheetData sheetData, int hierKey )
    {
        List<HierarchyDetail> hds = _sheetDataService.getSheetFilterValues( sheetData.getSheetKey() );
        List<String> filterValues = new ArrayList<String>();
        for( HierarchyDetail hd : hds )
        {
            // Only the first hierarchy detail whose key matches is used; a key with no match gives
            // an empty list.
            if ( hd.getHierarchyKey() == hierKey )
            {
                for( HierarchyLineItem hli : hd.getLineItems() )
                {
                    filterValues.add( hli.getLiKey() );
                }
                break;
            }
        }
        return filterValues;
    }

    
    public SheetData loadData( SheetData sheetData )
    {
        return _sheetDataService.loadData( _projSheetData, sheetData );
    }

    public String resolveFormula( SheetData sheetData, String dataKey )
    {
        // The first call builds the workbook; the name map must exist before render because
        // rendering calls newSheetNameAdded on this object.
        if ( excelWorkbook == null )
        {
            sheetNameToExcelSheetName = new HashMap<String,String>();
            SheetIterator sheetIterator = new SheetIterator( this, this );
            excelWorkbook = new XSSFWorkbook();
            Renderer renderer = new DynamicExcelRenderer( sheetIterator, excelWorkbook );
            renderer.render( sheetIterator );
        }
     
        XSSFSheet sheet = excelWorkbook.getSheet( sheetNameToExcelSheetName.get( sheetData.getSheetName() ) );
        // Only the first index pair recorded for the data key is used: index 0 is the data row and
        // index 1 the data column.
        int[] indices = sheetData.getKeysToIndices().get( dataKey ).iterator().next();
        
        // Column headers stack above the data and row headers sit to its left, so the column
        // hierarchy's depth shifts rows and the row hierarchy's depth shifts columns. For indices
        // {2,5} with depths 3 and 2, the cell is row 5, column 7.
        int rowOffset = SheetIterator.getMaxDepth( sheetData.getColumnHierarchy(), 0 );
        int colOffset = SheetIterator.getMaxDepth( sheetData.getRowHierarchy(), 0 );
        
        XSSFRow row = sheet.getRow( indices[0] + rowOffset );
        XSSFCell cell = row.getCell( indices[1] + colOffset );
        
        // Only formula cells give a value, which is their cached result as text. Every other cell
        // type gives an empty string.
        return cell.getCellType() == XSSFCell.CELL_TYPE_FORMULA ? com.ralnoro.stress.rest.services.archive.ArchUtils.cellToString( cell ) : "";
    }
    
    @Override
    public void newSheetNameAdded( String sheetName, String excelSheetName )
    {
        // Called back while resolveFormula renders, to map each sheet name to the name it got in
        // the workbook.
        sheetNameToExcelSheetName.put( sheetName, excelSheetName );
    }
}
