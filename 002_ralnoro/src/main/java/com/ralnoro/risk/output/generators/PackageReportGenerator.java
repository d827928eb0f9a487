/*
 * Produces package reports from taxonomy templates. generate reads the run parameters from the
 * configuration as JSON and loads the report definitions for the taxonomy and module. It then has
 * TaxonomyReportHelper build XBRL, validate, and write a zip of Excel workbooks, depending on the
 * report type, while recording each validated sheet's status in sheet_definition.
 * ZipStreamProvider and ZipEntryOutputStream give the helper one zip entry per report, and
 * StressReportData exposes a sheet's rows, columns, Z-axis sheets and cell values, loading each Z
 * sheet's data on first access.
 */
package com.ralnoro.risk.output.generators;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.regrpt.rptrend.content.ReportData;
import com.ralnoro.risk.common.regrpt.rptrend.content.StreamProvider;
import com.ralnoro.risk.common.regrpt.rptrend.elements.KeyValue;
import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.risk.output.data.PackageLandingAreaData;
import com.ralnoro.risk.output.data.PackageReportData;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.parm.bean.PackagesReportsRun;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;
import com.ralnoro.stress.rest.services.IPackageService;
import com.ralnoro.stress.taxonomy.DpmUtil;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.jdbc.core.JdbcTemplate;

public class PackageReportGenerator extends OutputGenerator {
  
  @Override
  public void generate(IOutputGeneratorData data, OutputStream out) throws IOException {
    // Stays null unless the sheets are marked Executing below; the catch block checks it to decide
    // whether to mark them as failed.
    JobStatus validationStatus = null;
    AtomikosNonXADataSourceBean dataSource = (AtomikosNonXADataSourceBean)BeanGetter.getBean("stressDataSource");
    JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

    Set <Integer> sheetKeys = null;
    try {
      ObjectMapper objectMapper = new ObjectMapper();
      PackagesReportsRun parm = objectMapper.readValue(getConfig().getParms(), PackagesReportsRun.class);
      PackagesReportsRun.PackageReportType pkgRepType = parm.getReportType();

      AtomikosNonXADataSourceBean  ssrDataSource = (AtomikosNonXADataSourceBean)BeanGetter.getBean("stressSSRDataSource");
      JdbcTemplate ssrJdbcTemplate = new JdbcTemplate(ssrDataSource);

      List<String> templateCodes = null;
      String currencyCode = "";
      // A taxonomy package key of zero means no package: templateCodes stays null and the currency
      // defaults to EUR.
      if (parm.getTaxPackKey() != 0) {
        TaxonomyPackage taxPack = ((IPackageService)BeanGetter.getBean("packageService")).getTaxonomyPackage(parm.getTaxPackKey());
        templateCodes = taxPack.getTemplateCodes();
        taxPack.getCurrencyCode();
        
        currencyCode = taxPack.getCurrencyCode();
      }
      else
        currencyCode = "EUR";
      
      Collection<TaxonomyReportHelper.ReportInfo> reportInfos = TaxonomyReportHelper.loadReportInfo(
          getConfig().getProjectKey(),
          parm.getTaxonomy(),
          parm.getModule(),
          ssrJdbcTemplate,
          null,
          templateCodes);
      
      // Landing-area runs only hand the cache a map from sheet or merged-part name to report id,
      // and they update no sheet status.
      if (data instanceof PackageLandingAreaData) {
        Map<String, String> sheetNameToTemplateCode = new HashMap<>();
        // A report with a merged part name maps just that name; otherwise every part sheet name
        // maps to the same report id.
        for (TaxonomyReportHelper.ReportInfo info : reportInfos) {
          if (info.mergedPartName != null)
            sheetNameToTemplateCode.put(info.mergedPartName, info.reportId);
          else {
            for (TaxonomyReportHelper.PartSheet partSheet : info.reportPartsSheets) {
              sheetNameToTemplateCode.put(partSheet.reportPart, info.reportId);
            }
          }
        }
        ((PackageLandingAreaData.LandingAreaSheetDataCache)getConfig().getDataCache()).setTaxonomyCodes(sheetNameToTemplateCode);
      }
      // Only set status to Executing for the sheets when the report type is not XBRL.
      else if (pkgRepType != PackagesReportsRun.PackageReportType.XBRL) {
        validationStatus = JobStatus.Executing;
        sheetKeys = new HashSet <>();
        for (TaxonomyReportHelper.ReportInfo info : reportInfos) {
          for (TaxonomyReportHelper.PartSheet partSheet : info.reportPartsSheets)
            if (partSheet.sheet != null) {
              sheetKeys.add(partSheet.sheet.getSheetKey());
            }
        }
        // Only sheets linked to a part are updated, and the later Success or Error update uses
        // this same key set.
        jdbcTemplate.update("UPDATE sheet_definition SET validation_status_cd = ?, validation_dttm = ? where " + Utils.toLists("sheet_definition_sk", sheetKeys),
                            new Object[] {validationStatus.getCode (), new Timestamp (System.currentTimeMillis ())});
      }
      
      // Map z custom dimension liKeys to z999
      for (SheetFilter filter : getConfig ().getDataCache ().getFilters ()) {
        if (filter.getDimensionType () == Dimension.DimensionType.CUSTOM) {
          // In case of multiple hierarchies for the dimension in the project,
          // it's possible that filters will have diff zCodes.
          String zCode = DpmUtil.getCode (filter.getLiKey ());
          // Drops as many trailing characters as the code has and appends 999, so filters from
          // different hierarchies of the same dimension end with one common member code.
          filter.setLiKey (filter.getLiKey ().substring (0, filter.getLiKey ().length () - zCode.length ()) + "999");
        }
      }
      
      TaxonomyReportHelper taxReport = new TaxonomyReportHelper(
          getConfig().getProject(),
          getConfig().getDataCache());
      
      // The XBRL document reaches out only for the XBRL report type; other types pass a null
      // stream and go on to validation.
      taxReport.generateXBRL(
          reportInfos,
          parm.getOwner(),
          parm.getTaxonomy(),
          parm.getModule(),
          templateCodes,
          currencyCode,
          parm.getEntityLikey(),
          parm.getTimeHierarchy(),
          parm.getTimeHierarchyLevel(),
          ssrJdbcTemplate,
          pkgRepType == PackagesReportsRun.PackageReportType.XBRL ? out : null);
      
      if (pkgRepType != PackagesReportsRun.PackageReportType.XBRL) {
        // Validation output goes to out only for the Validation type; the flag tells the helper
        // whether the data is package report data.
        taxReport.validate(
            data instanceof PackageReportData,
            pkgRepType == PackagesReportsRun.PackageReportType.Validation ? out : null);
        
        // Success is recorded only after validation returns, so an exception thrown before this
        // point leaves the sheets to be marked Error in the catch block.
        if (validationStatus == JobStatus.Executing) {
          validationStatus = JobStatus.Success;
          jdbcTemplate.update("UPDATE sheet_definition SET validation_status_cd = ?, validation_dttm = ? where " + Utils.toLists("sheet_definition_sk", sheetKeys),
                              new Object[] {validationStatus.getCode (), new Timestamp (System.currentTimeMillis ())});
        }
        
        if (pkgRepType == PackagesReportsRun.PackageReportType.Excel) {
          // Each report becomes one .xlsx entry. After generation the last open entry is closed
          // before the zip is finished, because closing the ZipOutputStream writes the archive
          // directory and also closes out.
          ZipOutputStream zos = new ZipOutputStream(out);
          ZipStreamProvider zipStreamProvider = new ZipStreamProvider(zos);
          taxReport.generateExcel(zipStreamProvider);
          zipStreamProvider.closeCurrentZipEntry();
          zos.close();
        }
      }
      out.flush();
    } catch (Exception e) {
      // Sheets marked Executing are set to Error before the exception is rethrown wrapped in
      // StressException, so no sheet is left shown as running.
      if (validationStatus == JobStatus.Executing)
        jdbcTemplate.update("UPDATE sheet_definition SET validation_status_cd = ?, validation_dttm = ? where " + Utils.toLists("sheet_definition_sk", sheetKeys),
                            new Object[] { JobStatus.Error.getCode(), new Timestamp(System.currentTimeMillis())});
      throw new StressException(e);
    }
  }
  
  /**
   * Hands the report helper one output stream per report, each backed by a new entry in the shared
   * zip, with at most one entry open at a time.
   */
  private static class ZipStreamProvider implements StreamProvider {
    private final ZipOutputStream zos;
    private ZipEntryOutputStream zipEntry;
    
    public ZipStreamProvider(ZipOutputStream zos) {
      this.zos = zos;
      this.zipEntry = null;
    }

    @Override
    public OutputStream getStream(String reportId) {
      // Ends the previous report's entry before the ZipEntryOutputStream constructor opens the
      // next one.
      closeCurrentZipEntry();
      zipEntry = new ZipEntryOutputStream(reportId, zos, this);
      return zipEntry;
    }
    
    public void closeCurrentZipEntry() {
      // Does nothing when no entry is open, so repeated calls, such as the one after
      // generateExcel, are harmless.
      if (zipEntry != null) {
        try {
          zos.flush();
          zos.closeEntry();
        } catch (IOException e) {
          throw new StressException(e);
        }
        zipEntry = null;
      }
    }
  }
  
  /**
   * Writes straight into the current zip entry, which is named after the report id with ".xlsx"
   * added. Closing it ends only the entry and leaves the zip open for later reports.
   */
  private static class ZipEntryOutputStream extends OutputStream {
    private final ZipOutputStream zos;
    private final ZipStreamProvider zipStreamProvider;

    public ZipEntryOutputStream(String reportId, ZipOutputStream zos, ZipStreamProvider zipStreamProvider) {
      this.zos = zos;
      this.zipStreamProvider = zipStreamProvider;
      ZipEntry zipEntry = new ZipEntry(reportId + ".xlsx");
      try {
        zos.putNextEntry(zipEntry);
      } catch (IOException e) {
        System.out.println(e.getMessage());
      }
    }

    @Override
    public void write(int b) throws IOException {
      zos.write(b);
    }
    @Override
    public void write(byte[] b) throws IOException {
      zos.write(b);
    }
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      zos.write(b, off, len);
    }
    @Override
    public void flush() throws IOException {
      zos.flush();
    }
    @Override
    public void close() throws IOException {
      // Delegates to the provider, so the entry is closed and the provider forgets it while the
      // underlying zip stream stays open.
      zipStreamProvider.closeCurrentZipEntry();
    }
  }
  
  
  /**
   * Adapts one SheetData to the ReportData view the report renderer reads. Row, column and sheet
   * lists are built lazily and cached. Cell values are looked up in the project sheet data, with
   * data loaded separately for each Z-axis sheet the first time it is asked for.
   */
  public static class StressReportData implements ReportData {
    private SheetData sheetData;
    private List<Map.Entry<String, String>> sheets;
    private List<Map.Entry<String, String>> rows;
    private List<Map.Entry<String, String>> columns;
    private final SheetDataCache dataCache;
    /**
     * Z-axis sheet codes whose data getValue has already loaded into the cache.
     */
    private Set<String> sheetLoaded;
    private DataKeyBuilder dkb = new DataKeyBuilder(4);
    
    public StressReportData(SheetData sheetData, SheetDataCache dataCache) {
      this.sheetData = sheetData;
      this.dataCache = dataCache;
      this.sheets = null;
      this.rows = null;
      this.columns = null;
      sheetLoaded = new HashSet<>();
    }
    
    @Override
    public List<Map.Entry<String, String>> getColumns() {
      if (columns == null) {
        columns = new ArrayList<>();
        collectCodes(columns, sheetData.getColumnHierarchy());
      }
      return columns;
    }
  
    @Override
    public List<Map.Entry<String, String>> getRows() {
      if (rows == null) {
        rows = new ArrayList<>();
        collectCodes(rows, sheetData.getRowHierarchy());
      }
      return rows;
    }

    /**
     * Walks the header tree depth first and adds one entry per leaf in display order; inner nodes
     * add nothing themselves.
     */
    private void collectCodes(List<Map.Entry<String, String>> codes, List<SheetHeaderNode> nodes) {
      if (nodes != null) {
        for (SheetHeaderNode child : nodes) {
          if (child.isLeaf()) {
            // Use the name of the nearest node (leaf or ancestor) that has one
            String name = null;
            SheetHeaderNode node = child;
            // Climbs parents until a non-empty name is found; if none has one, the entry keeps
            // whatever the root gave, possibly null or empty.
            while ((name == null || name.isEmpty()) && node != null) {
              name = node.getName();
              node = node.getParent();
            }
            // Subtotal leaves are keyed by their subtotal member's code instead of their own.
            codes.add(new KeyValue(DpmUtil.getCode(child.isSubtotal() ? child.getSubtotalLiKey() : child.getLiKey()), name));
          } else
            collectCodes(codes, child.getChildren());
        }
      }
    }

    @Override
    public List<Map.Entry<String, String>> getSheets() {
      if (sheets == null) {
        Set<String> foundSheets = new HashSet<>();
        sheets = new ArrayList<>();
        // Only the first custom-dimension filter supplies sheets. Each distinct code is kept once
        // in first-seen order, and with no custom filter the list is empty.
        for (SheetFilter filter : sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey())) {
          if (filter.getDimensionType() == Dimension.DimensionType.CUSTOM) {
            for (String liKey : dataCache.getFilterValues(sheetData, filter.getHierarchyKey())) {
              String code = DpmUtil.getCode(liKey);
              if (!foundSheets.contains(code)) {
                sheets.add(new KeyValue(code, code));
                foundSheets.add(code);
              }
            }
            break;
          }
        }
      }
      return sheets;
    }
    
    @Override
    public String getValue(String column, String row, String sheet) {
      
      // On the first request for a sheet, the custom filter and the stored data point keys are
      // switched to that sheet's Z member before the cache loads its data.
      if (!sheetLoaded.contains(sheet)) {
        for (SheetFilter filter : sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey())) {
          if (filter.getDimensionType() == Dimension.DimensionType.CUSTOM) {
            filter.setLiKey(DpmUtil.getLiKey(sheetData.getSheetName(), DpmUtil.Dim.Z, sheet, false));
            Iterator<String> it = sheetData.getDataPointKeys().get(2).iterator();
            // Data point key set 1 supplies the period prefix and set 2 the dimension keys; cells
            // and the keysToIndices map are addressed by period, "@", then key.
            String periodId = sheetData.getDataPointKeys().get(1).iterator().next() + "@";
            Set<String> dataKeys = new HashSet<>();
            Map<String, Set<int[]>> keysToIndices = sheetData.getKeysToIndices();
            String prefix = DpmUtil.getLiKey(sheetData.getSheetName(), DpmUtil.Dim.Z, "", false);
            while (it.hasNext()) {
              String dataKey = it.next();
              Set<int[]> indicesSet = keysToIndices.get(periodId + dataKey);
              if (indicesSet == null)
                indicesSet = new HashSet<>();
              
              StringBuilder updatedDataKey = new StringBuilder();
              for (String liKey : dataKey.split("@")) {
                if (updatedDataKey.length() > 0)
                  updatedDataKey.append("@");
                // Any Z-axis member in the key is replaced by the requested sheet, so for sheet "
                // s01 " the part becomes the prefix followed by "S01".
                if (liKey.startsWith(prefix))
                  liKey = prefix + sheet.trim().toUpperCase();
                updatedDataKey.append(liKey);
              }
              dataKey = updatedDataKey.toString();
              dataKeys.add(dataKey);
              dataKey = periodId + dataKey;
              for (int[] indices : indicesSet) {
                // Rewrites every grid cell that held the old key, so the following loadData fills
                // those cells for the new sheet.
                sheetData.getData()[indices[0]][indices[1]] = dataKey;
              }
              keysToIndices.put(dataKey, indicesSet);
            }
            sheetData.getDataPointKeys().set(2, dataKeys);
            break;
          }
        }
        dataCache.loadData(sheetData);
        sheetLoaded.add(sheet);
      }
      
      String templateCd = DpmUtil.getTemplateCode(sheetData.getSheetName());
      
      // A three-character column or row code is tried only padded; other codes are tried padded
      // and then unpadded. Up to four keys are built this way, and the first that finds a cell
      // wins.
      for (boolean colPad : column.length() == 3 ? new boolean[]{true} : new boolean[]{true, false})
          for (boolean rowPad : row.length() == 3 ? new boolean[]{true} : new boolean[]{true, false})
          {
            dkb.clear();
            dkb.push(DpmUtil.getLiKey(templateCd, DpmUtil.Dim.X, column, colPad), Dimension.DimensionType.CUSTOM);
            dkb.push(DpmUtil.getLiKey(templateCd, DpmUtil.Dim.Y, row, rowPad), Dimension.DimensionType.CUSTOM);
            // Sheet "000" adds no Z member to the key.
            if (!sheet.equals ("000")) {
              dkb.push(DpmUtil.getLiKey(templateCd, DpmUtil.Dim.Z, sheet, false), Dimension.DimensionType.CUSTOM);
            }
            for (SheetFilter filter : sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey())) {
              if (filter.getDimensionType() == Dimension.DimensionType.TIME) {
                dkb.push(filter.getPeriodId(), Dimension.DimensionType.TIME);
              } else if (!filter.getLiKey().contains("_Z_")) {
                dkb.push(filter.getLiKey(), filter.getDimensionType());
              }
            }
            String dataKey = dkb.generate(Dimension.DimensionType.CUSTOM, Dimension.DimensionType.ENTITY, Dimension.DimensionType.TIME);
            CellValue cellValue = sheetData.getProjectSheetData().getCellValue(dataKey);
            // The first cell found ends the search even if its inner value is null.
            if (cellValue != null && cellValue.getValue() != null) {
              String value = cellValue.getValue().getValue();
              if (value != null) {
                // A value such as ='N/A' is returned as N/A; any other value starting with = is
                // resolved as a formula by the data cache.
                if (value.startsWith("='") && value.endsWith("'")) {
                  value = value.substring(2);
                  value = value.substring(0, value.length()-1);
                } else if (value.startsWith("=")) {
                  value = dataCache.resolveFormula(sheetData, dataKey);
                }
              }
              return value;
            }
          }
      
      // Null when no combination of padded and unpadded codes matches a cell.
      return null;
    }
  }
}
