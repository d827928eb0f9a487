/*
 * Builds report data from a landing-area dataset read through a SAS session, instead of from
 * stored project values. initialize parses the run parameters from the config's JSON, puts a
 * LandingAreaSheetDataCache on the config, then hands the config to the base class. The cache's
 * loadProjectSheetData opens the dataset, applies the time, entity and currency filters, loads the
 * project sheet data, and swaps lone 999 placeholder rows for rows found in the dataset.
 * getFilterValues and loadData rewind and rescan the result set that load created, so that load
 * must run before either of them.
 */
package com.ralnoro.risk.output.data;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.LandingAreaUtil;
import com.ralnoro.stress.jdbc.LandingDataPreviewResultSet;
import com.ralnoro.stress.jdbc.mapper.CellDataMapper;
import com.ralnoro.stress.process.parm.bean.PackagesReportsRun;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.taxonomy.DpmUtil;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.TimePeriodFinder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.dao.DataRetrievalFailureException;

public class PackageLandingAreaData extends BaseData {

  /**
   * Sheet data cache that takes rows, Z filter values and cell values from the landing dataset,
   * using filters derived from the run parameters.
   */
  public static class LandingAreaSheetDataCache extends SheetDataCache {

    private static final long serialVersionUID = 3904905373712828373L;

    private ReportConfig config;
    private TimePeriod timePeriod;
    /**
     * The entity and currency li keys come straight from the run parameters and are passed to the
     * result set as row filters.
     */
    private String legalEntityIdFilter;
    private String currencyCdFilter;
    private PackagesReportsRun parm;
    /**
     * Remembers the computed filter list for each hierarchy key, so the landing dataset is scanned
     * at most once per hierarchy.
     */
    private Map<Integer, List<String>> filterHierToValues = new HashMap<Integer, List<String>>(); 
    /**
     * Created in loadProjectSheetData and reused by getFilterValues and loadData; it stays null
     * until that load has run.
     */
    private LandingDataPreviewResultSet resultSet;
    /**
     * Maps a sheet name to the TEMPLATE_CD value expected in the dataset; getFilterValues needs it
     * only in the 999 Z case.
     */
    private Map<String, String> sheetNameToTemplateCodes;

    public LandingAreaSheetDataCache(ReportConfig config, PackagesReportsRun parm) {
      super(config.getDataCache());
      this.config = config;
      this.parm = parm;
      this.legalEntityIdFilter = parm.getEntityLikey();
      this.currencyCdFilter = parm.getCurrencyLikey();

      TimePeriodFinder timePeriodFinder = new TimePeriodFinder();
      // A TIME filter sets the period handed to the result set, and the last TIME filter wins if
      // there are several. An ENTITY filter has its li key overwritten with the run's entity.
      for (SheetFilter filter : config.getDataCache().getFilters()) {
        if (filter.getHierarchyCategoryCode() == HierarchyCategory.HierarchyCategoryCode.TIME) {
          this.timePeriod = timePeriodFinder.getTimePeriodById(filter.getPeriodId());
        } else if (filter.getHierarchyCategoryCode() == HierarchyCategory.HierarchyCategoryCode.ENTITY) {
          filter.setLiKey(legalEntityIdFilter);
        }
      }
    }

    public void setTaxonomyCodes(Map<String, String> sheetNameToTemplateCodes) {
      this.sheetNameToTemplateCodes = sheetNameToTemplateCodes;
    }

    @Override
    public void loadProjectSheetData(boolean fillInMissingFilters, int... sheetKeys) {
      SASCodeExecutorCapture sas = null;
      try {
        sas = new SASCodeExecutorCapture(RiskSessionHolder.getSession());
        // The path stays empty when the config has no file id or the file cannot be found; it is
        // still passed to getDsLibMem.
        String filePath = "";
        String fileId = config.getFileId();
        if (fileId != null) {
          ServerFile file = LandingAreaUtil.getServerFile(fileId);
          if (file != null) {
            filePath = file.getPath();
          }
        }
        // The dataset name is the template up to its first dot, so "LND.XLSX" gives "LND"; a
        // template without a dot is used whole.
        String dsName = config.getTemplate().split("\\.")[0];
        String dsPath = LandingAreaUtil.getDsLibMem(sas, dsName, filePath);
        resultSet = new LandingDataPreviewResultSet(sas, dsPath, parm.isUser());
        resultSet.setFilters(this.timePeriod, this.legalEntityIdFilter, this.currencyCdFilter);
        
        _projSheetData = _sheetDataService
                .getProjectSheetData(_project, _filters, true,
                                     _iterationKey, false, sheetKeys);
        // check for sheets whose only Y row is 999
        // replace with what is available in landing area
        for (SheetData sheetData : _projSheetData.getSheetData()) {
          List<SheetHeaderNode> rows = sheetData.getRowHierarchy();
          List<String[]> dataList  = new ArrayList<String[]>();
          // Only a sheet whose Y axis is one childless row with 999 in its li key is rebuilt.
          // Every other sheet keeps the rows the service returned.
          if (rows.size() == 1) {
            List<SheetHeaderNode> newRows = new ArrayList<SheetHeaderNode>();
            SheetHeaderNode row = rows.get(0);
            if ((row.getChildren()).isEmpty() && row.getLiKey().contains("999")) {
              String yDataKeyPrefix = DpmUtil.getLiKey(sheetData.getSheetName(), DpmUtil.Dim.Y,
                                                       null, false);
              // Rewinds the shared cursor so each sheet scans the dataset from the start.
              resultSet.first();
              int order = 0;
              Set<String> liKeys = new HashSet<String>();
              while (resultSet.next()) {
                String dpk = resultSet.getString("data_point_key");
                // A data_point_key holds several li keys joined by "@". The first Y key for this
                // sheet not seen before becomes a new row, and the break makes one record yield at
                // most one row.
                for (String liKey : dpk.split("@")) {
                  if (liKey.startsWith(yDataKeyPrefix) && !liKeys.contains(liKey)) {
                    liKeys.add(liKey);
                    SheetHeaderNode newRow = new SheetHeaderNode();
                    String code = DpmUtil.getCode(liKey);
                    newRow.setName(code);
                    newRow.setLiKey(liKey);
                    newRow.setAxisDataKey(liKey);
                    newRow.setHierarchyCategory(row.getHierarchyCategory());
                    newRow.setHierarchyKey(row.getHierarchyKey());
                    // The cell value index is zero-based and the order is one-based: the first new
                    // row gets index 0 and order 1.
                    newRow.setCellValueIndex(order);
                    order++;
                    newRow.setOrder(order);
                    newRows.add(newRow);
                    // Each new row copies the cell keys of the placeholder row with 999 replaced
                    // by the row's code, so a key holding "999" becomes one holding, say, "0010".
                    String[] rowData = sheetData.getData()[0];                    
                    String[] newRowData = new String[rowData.length];
                    for (int i = 0; i < rowData.length; i++) {
                      newRowData[i] = rowData[i].replace("999", code);
                    }
                    dataList.add(newRowData);
                    break;
                  }
                }
              }
              // If no matching Y key was found, the sheet keeps its 999 placeholder row and data.
              if (!newRows.isEmpty()) {
                sheetData.setRowHierarchy(newRows);
                String[][] data = new String[dataList.size()][];
                for (int rowIdx = 0; rowIdx < data.length; rowIdx++) {
                  data[rowIdx] = dataList.get(rowIdx);
                  for (int colIdx = 0; colIdx < data[rowIdx].length; colIdx++) {
                    // Records the row and column of each new cell key. A key already in the map
                    // gets this position added to its existing set.
                    Set<int[]> indices = sheetData.getKeysToIndices().get(data[rowIdx][colIdx]);
                    if (indices == null) {
                      indices = new HashSet<int[]>();
                    }
                    indices.add(new int[] { rowIdx, colIdx });
                    sheetData.getKeysToIndices().put(data[rowIdx][colIdx], indices);
                  }
                }
                sheetData.setData(data);
              }
            }
          }
        }
      } catch (Exception e) {
        throw new DataRetrievalFailureException("", e);
      } finally {
        if (sas != null) {
          sas.cleanup();
        }
      }
    }
    
    @Override
    public List<String> getFilterValues(SheetData sheetData, int hierKey) {
      List<String> filterValues = filterHierToValues.get(hierKey);
      if (filterValues == null) {
        filterValues = super.getFilterValues(sheetData, hierKey);
        // check for a Z case where existing value has 999 and see if the landing area has values we can use      
        if (filterValues.size() == 1 && filterValues.get(0).endsWith("999")) {
          List<String> dataFilterValues = new ArrayList<String>();
          try {
            resultSet.first();
            Set<String> liKeys = new HashSet<String>();
            while (resultSet.next()) {
              String templateCd = resultSet.getString("TEMPLATE_CD");
              // A sheet with no entry in the template code map compares against null, which
              // matches no row.
              if (templateCd.equalsIgnoreCase(sheetNameToTemplateCodes.get(sheetData.getSheetName()))) {
                String sheetCd = resultSet.getString("SHEET_CD");
                if (sheetCd != null && !sheetCd.trim().equals("000")) {
                  String liKey = DpmUtil.getLiKey(sheetData.getSheetName(), DpmUtil.Dim.Z, sheetCd, false);
                  if (!liKeys.contains(liKey)) {
                    dataFilterValues.add(liKey);
                    liKeys.add(liKey);
                  }
                }
              }
            }      
          } catch (SQLException e) {
            // leave as is
          }
          // If no usable sheet codes are found, or reading fails, the base values are kept and
          // cached as they are.
          if (!dataFilterValues.isEmpty()) {
            filterValues = dataFilterValues;
          }
        } 
        filterHierToValues.put(hierKey, filterValues);
      }
      return filterValues;
    }
    
    @Override
    public SheetData loadData(SheetData sheetData) {
      try {
        resultSet.first();
        int rowNum = 0;
        String expectedSheetCd = null;
        // The trailing underscore makes the template code match only as a whole segment of the
        // data point key.
        String expectedTemplateCd = DpmUtil.getTemplateCode(sheetData.getSheetName()) + "_";
        // The first CUSTOM filter sets the Z code each key must contain; a filter code "usd"
        // becomes "_Z_USD".
        for (SheetFilter filter : sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey())) {
          if (filter.getHierarchyCategoryCode() == HierarchyCategory.HierarchyCategoryCode.CUSTOM) {
            expectedSheetCd = "_Z_" + DpmUtil.getCode(filter.getLiKey()).toUpperCase();
            break;
          }
        }
        
        CellDataMapper cellDataMapper = new CellDataMapper(sheetData.getProjectSheetData(), 
                                                           null, false);
        while (resultSet.next()) {
          String dataKey = resultSet.getString("data_point_key");
          if (dataKey.contains(expectedTemplateCd)) {
            // With no CUSTOM filter, only keys with no Z part or with Z code 000 are accepted.
            // Otherwise a key must contain the expected Z code.
            if (expectedSheetCd == null && (!dataKey.contains("_Z_") || dataKey.contains("_Z_000"))
                                      || expectedSheetCd != null && dataKey.contains(expectedSheetCd)) {
              // Row numbers start at 1 and count only the rows that pass the filter. The mapper
              // writes into the project sheet data, so the sheetData passed in is returned as it
              // is.
              cellDataMapper.mapRow(resultSet, ++rowNum);
            }
          }
        }
      } catch (SQLException e) {
        throw new DataRetrievalFailureException("Error reading landing area data", e);
      }

      return sheetData;
    }

  }

  @Override
  public void initialize(ReportConfig config) {
    ObjectMapper objectMapper = new ObjectMapper();
    PackagesReportsRun parm = null;
    try {
      parm = (PackagesReportsRun) objectMapper.readValue(config.getParms(),
                                                         PackagesReportsRun.class);
    } catch (Exception e) {
      // Unlike PackageReportData, parameters that cannot be parsed stop initialization here.
      throw new StressException("Unexpected execution error deserializing parameters");
    }
    // The landing-area cache is put on the config before the base initialize runs, so the config
    // the base class receives already carries it.
    config.setDataCache(new LandingAreaSheetDataCache(config, parm));
    super.initialize(config);
  }

  /**
   * This class serves none of the tuple or range lookups; its data comes only through the cache
   * set up in initialize.
   */
  @Override
  public TupleValue<?> get(Tuple tuple) {
    return null;
  }

  @Override
  public String[] listUniqueTuple3s(String sourceId) {
    return null;
  }

  @Override
  public List<String> getRowRange(String sheetName, String fromRowId, String toRowId) {
    return null;
  }

  @Override
  public List<String> getColumnRange(String sheetName, String fromColId, String toColId) {
    return null;
  }

}
