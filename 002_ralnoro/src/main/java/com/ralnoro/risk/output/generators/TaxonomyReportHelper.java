/*
 * Builds XBRL regulatory filings from a project's sheet data, checks them against the taxonomy
 * assertions, and can render them to Excel. loadReportInfo reads the DPM taxonomy tables to group
 * table codes under templates and attach project sheets to them. generateXBRL takes those groups,
 * loads their sheet data and hands it to a RegulatoryReport, which writes the XBRL. validate then
 * reads that output back, runs the assertions and stores each error as a data point value.
 * generateXBRL sets the shared obj, os, jurisdictionCode and reportPartIdToSheet state, so it must
 * run before validate or generateExcel.
 */
package com.ralnoro.risk.output.generators;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.regrpt.rptrend.ErrorDetail;
import com.ralnoro.risk.common.regrpt.rptrend.RegulatoryReport;
import com.ralnoro.risk.common.regrpt.rptrend.content.MultiReportDataUtil;
import com.ralnoro.risk.common.regrpt.rptrend.content.StreamProvider;
import com.ralnoro.risk.common.regrpt.rptrend.elements.CellLocator;
import com.ralnoro.risk.common.regrpt.xbrlrend.XBRLProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationResultList;
import com.ralnoro.risk.common.regrpt.xbrlval.XbrlValidationProcessor;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.LandingAreaUtil;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.services.DataLoadService;
import com.ralnoro.stress.rest.services.HierarchyService;
import com.ralnoro.stress.rest.services.SheetService;
import com.ralnoro.stress.taxonomy.DpmUtil;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.ObjectMessageHelper;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.stress.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

public class TaxonomyReportHelper {

    /**
     * Supplies the project key, current iteration key and as-of date used for stored errors and
     * the report date.
     */
    private final Project project;

    /**
     * Filled with sheet data by generateXBRL; its filters later give the time period and entity
     * for stored errors.
     */
    private final SheetDataCache dataCache;

    /**
     * Report engine created by each generateXBRL call and reused by validate and generateExcel.
     */
    private RegulatoryReport obj;

    /**
     * Keys are upper-cased report part ids, so validate can map an error's report part back to its
     * sheet regardless of case.
     */
    private Map<String, Sheet> reportPartIdToSheet;

    /**
     * Upper-cased in generateXBRL before use by both the report and the validation processor.
     */
    private String jurisdictionCode;

    //This is the final xml output.
    private OutputStream os;

    /**
     * Kept so addMessages can attach a failure to every sheet involved, including failures raised
     * later in validate.
     */
    private Collection<ReportInfo> reportInfos;

    /**
     * Collects the merged part names of reports that contributed data during generateXBRL.
     */
    private Set<String> mergedPartNames = new HashSet<>();

    public TaxonomyReportHelper(Project project, SheetDataCache dataCache) {
        this.project = project;
        this.dataCache = dataCache;
    }

    /**
     * Only the first element of xbrlOut is used; without it the XBRL goes to an in-memory buffer
     * that validate reads back.
     */
    public void generateXBRL(Collection<ReportInfo> reportInfos, String jurisdictionCode, String taxonomyCode, String moduleCode,
            List<String> templateCodes, String currencyCode, String entityId, Integer timeHierarchy, Integer timeHierarchyLevel,
            JdbcTemplate ssrJdbcTemplate, OutputStream... xbrlOut) throws Exception {
        // Set before the try so addMessages can walk the reports even if the first step fails.
        this.reportInfos = reportInfos;
        try {
            this.jurisdictionCode = jurisdictionCode.toUpperCase();
            obj = new RegulatoryReport(this.jurisdictionCode);
            obj.setSheetCodes(LandingAreaUtil.getReportMaps());
            obj.setTaxonomyRoot(LandingAreaUtil.getTaxonomyDir());
            MultiReportDataUtil dataSrc = new MultiReportDataUtil();

            // With template codes given, every other template of the module is listed and passed
            // to setFilingFalseSheets; with null, no such list is set.
            if (templateCodes != null) {
                String sql = " select distinct tem.template_cd from dpm_taxonomy tax join dpm_module mod on mod.taxonomy_id = tax.taxonomy_id and mod.module_cd = ?"
                        + " join dpm_template_table ttb on ttb.module_id = mod.module_id"
                        + " join dpm_template tem on tem.template_id = ttb.template_id and not ("
                        + Utils.toLists("tem.template_cd", templateCodes, Utils.VM.Quote) + ")";
                Set<String> filingIndicatorSheets = new HashSet<>();
                for (String filingIndicatorSheet : ssrJdbcTemplate.queryForList(sql, String.class, moduleCode)) {
                    filingIndicatorSheets.add(filingIndicatorSheet);
                }
                obj.setFilingFalseSheets(filingIndicatorSheets);
            }

            // All sheet keys are collected first so the cache loads every part's data in one call
            // before the loop below reads it.
            reportPartIdToSheet = new HashMap<>();
            List<Integer> sheetKeys = new ArrayList<>();
            for (ReportInfo info : reportInfos) {
                for (PartSheet ps : info.reportPartsSheets) {
                    if (ps.sheet != null) {
                        sheetKeys.add(ps.sheet.getSheetKey());
                    }
                }
            }
            int sks[] = new int[sheetKeys.size()];
            for (int i = 0; i < sks.length; i++) {
                sks[i] = sheetKeys.get(i);
            }
            dataCache.loadProjectSheetData(true, sks);

            for (ReportInfo info : reportInfos) {
                String reportId = DpmUtil.getReportId(info.reportId);
                // Parts without a sheet leave a null slot; for parts A, B, C with B lacking a
                // sheet the array becomes [A, null, C].
                String reportPartsIds[] = new String[info.reportPartsSheets.size()];
                // Single-part case: the template's only table code equals the template code, so
                // the part id comes from the sheet name instead of the table code.
                if (info.reportPartsSheets.size() == 1 && info.reportId.equals(info.reportPartsSheets.get(0).reportPart)) {
                    obj.setReportId(reportId);
                    Sheet sheet = info.reportPartsSheets.get(0).sheet;
                    if (sheet == null) {
                        continue;
                    }
                    reportPartsIds[0] = DpmUtil.getReportId(sheet.getSheetName());
                    reportPartIdToSheet.put(reportPartsIds[0].toUpperCase(), sheet);
                    SheetData sheetData = dataCache.getSheetData(info.reportPartsSheets.get(0).sheet);
                    if (sheetData != null) {
                        dataSrc.addDataSource(reportPartsIds[0], new PackageReportGenerator.StressReportData(sheetData, dataCache));
                        // In this branch the merged name is recorded only when the sheet actually
                        // has data.
                        if (info.mergedPartName != null) {
                            mergedPartNames.add(info.mergedPartName);
                        }
                    }
                } else {
                    for (int i = 0; i < info.reportPartsSheets.size(); i++) {
                        Sheet sheet = info.reportPartsSheets.get(i).sheet;
                        if (sheet == null) {
                            continue;
                        }
                        reportPartsIds[i] = DpmUtil.getReportId(info.reportPartsSheets.get(i).reportPart);
                        reportPartIdToSheet.put(reportPartsIds[i].toUpperCase(), sheet);
                        // For a merged report the parts get no data source of their own; the data
                        // is added once under the merged name below.
                        if (info.mergedPartName == null) {
                            SheetData sheetData = dataCache.getSheetData(info.reportPartsSheets.get(i).sheet);
                            if (sheetData != null) {
                                dataSrc.addDataSource(reportPartsIds[i], new PackageReportGenerator.StressReportData(sheetData, dataCache));
                            }
                        } else {
                            mergedPartNames.add(info.mergedPartName);
                        }
                    }
                    obj.setReportIdWithParts(reportId, reportPartsIds);
                    // Every part of a merged report holds the same sheet, so the first part's
                    // sheet supplies the data for the whole report.
                    if (info.mergedPartName != null) {
                        obj.setMergeReportParts(reportId, true);
                        Sheet sheet = info.reportPartsSheets.get(0).sheet;
                        if (sheet == null) {
                            continue;
                        }
                        SheetData sheetData = dataCache.getSheetData(sheet);
                        if (sheetData != null) {
                            dataSrc.addDataSource(DpmUtil.getReportId(info.mergedPartName),
                                    new PackageReportGenerator.StressReportData(sheetData, dataCache));
                        }
                    }
                }
            }
            obj.setMultiReportsData(dataSrc);
            // A non-null first stream from the caller wins; otherwise an in-memory buffer is used.
            os = (xbrlOut != null && xbrlOut.length > 0 && xbrlOut[0] != null) ? xbrlOut[0] : new ByteArrayOutputStream();
            obj.setOutputStreamForXBRL(os);
            obj.generateXBRL(new XBRLPropertiesDataSourceForLCR(project, taxonomyCode, moduleCode, currencyCode, entityId, timeHierarchy,
                    timeHierarchyLevel, ssrJdbcTemplate), moduleCode);
        } catch (Exception e) {
            // The failure is recorded on the sheets and then rethrown by addMessages.
            addMessages(e);
        }
    }

    /**
     * Always rethrows e after logging it, so callers still see the failure. A merged report logs
     * once, on its first part's sheet, because all its parts share that sheet. Other reports log
     * on each part that has a sheet.
     */
    private void addMessages(Exception e) throws Exception {
        AtomikosNonXADataSourceBean dataSource = (AtomikosNonXADataSourceBean) BeanGetter.getBean("stressDataSource");
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        for (ReportInfo info : reportInfos) {
            if (info.mergedPartName != null) {
                Sheet sheet = info.reportPartsSheets.get(0).sheet;
                if (sheet == null) {
                    continue;
                }
                ObjectMessageHelper.addMessages(e, null, jdbcTemplate, sheet.getSheetKey(), ObjectType.Sheet);
            } else {
                for (PartSheet reportPart : info.reportPartsSheets) {
                    Sheet sheet = reportPart.sheet;
                    if (sheet == null) {
                        continue;
                    }
                    ObjectMessageHelper.addMessages(e, null, jdbcTemplate, sheet.getSheetKey(), ObjectType.Sheet);
                }
            }
        }
        throw e;
    }

    /**
     * Reads the generated XBRL back from the in-memory buffer in os, runs every assertion, and
     * optionally writes the results as CSV to the first stream in out.
     */
    public void validate(boolean saveErrors, OutputStream... out) throws Exception {
        try {
            XbrlValidationProcessor valRule = new XbrlValidationProcessor(jurisdictionCode);
            valRule.setTaxonomyRoot(LandingAreaUtil.getTaxonomyDir());
            ByteArrayInputStream is = new ByteArrayInputStream(((ByteArrayOutputStream) os).toByteArray());
            valRule.setReportStream(is);
            ValidationResultList result = valRule.performAllAssertions();
            if (out != null && out.length > 0 && out[0] != null) {
                out[0].write(result.getCsvString().getBytes());
            }
            // The result list is handed to the report engine before its error list is read below.
            obj.setValidationResultList(result);
            AtomikosNonXADataSourceBean dataSource = (AtomikosNonXADataSourceBean) BeanGetter.getBean("stressDataSource");
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
            // This delete removes the stored validation errors of all iterations of the project,
            // and it runs even when saveErrors is false.
            jdbcTemplate.update("delete from DATA_POINT_VALUE where DATA_POINT_VALUE_CD = '"
                    + DataPointValue.DataPointType.validationError.getCode() + "' and ITERATION_SK in "
                    + "(select iteration_sk from project_iteration where project_definition_sk = " + project.getProjectKey() + ")");

            List<ErrorDetail> errorList = obj.getErrorList();

            if (saveErrors && !errorList.isEmpty()) {
                List<DataPointValue> dataPointValues = new ArrayList<>();
                Collection<String> keys = new ArrayList<>();
                // All errors from one run share the same user and timestamp.
                String user = RiskSessionHolder.getSession().getUser().getName();
                Timestamp updateDTTM = new Timestamp(System.currentTimeMillis());
                String timePeriod = null;
                String entityLiKey = null;
                // If several filters share a type, the last one wins; with no TIME or ENTITY
                // filter the value stays null.
                for (SheetFilter filter : dataCache.getFilters()) {
                    if (filter.getDimensionType() == Dimension.DimensionType.TIME) {
                        timePeriod = filter.getPeriodId();
                    } else if (filter.getDimensionType() == Dimension.DimensionType.ENTITY) {
                        entityLiKey = filter.getLiKey();
                    }
                }
                for (ErrorDetail err : errorList) {
                    // Errors on report parts that had no sheet in this run are skipped.
                    Sheet errSheet = reportPartIdToSheet.get(err.getReportPart().toUpperCase());
                    if (errSheet == null) {
                        continue;
                    }
                    CellLocator cell = err.getErrorLocator();
                    String reportName = errSheet.getSheetName();
                    // The key list is reused, being cleared and refilled for each error.
                    keys.clear();
                    // X carries the column and Y the row; the Z key is added only for sheets other
                    // than "000", so each error gets three or four keys including the entity.
                    keys.add(DpmUtil.getLiKey(reportName, DpmUtil.Dim.X, cell.getCol(), false));
                    keys.add(DpmUtil.getLiKey(reportName, DpmUtil.Dim.Y, cell.getRow(), false));
                    if (!cell.getSheet().equals("000")) {
                        keys.add(DpmUtil.getLiKey(reportName, DpmUtil.Dim.Z, cell.getSheet(), false));
                    }
                    keys.add(entityLiKey);
                    // Errors are stored as sheet overrides scoped to the project's current
                    // iteration.
                    DataPointValue dataPointValue = new DataPointValue(DataPointValue.DataPointSource.sheetOverride, errSheet.getSheetKey(),
                            DataPointValue.DataPointType.validationError, keys, timePeriod, err.getErrorMessage(),
                            Integer.valueOf(project.getProjectKey()), Integer.valueOf(project.getCurrentIterationKey()),
                            DataPointValue.DataPointScope.project, user, updateDTTM, null, null);
                    dataPointValues.add(dataPointValue);
                }
                // All errors are saved in one batch call.
                DataLoadService.dataLoadService.createDataPointValues(dataPointValues);
            }
        } catch (Exception e) {
            addMessages(e);
        }
    }

    public void generateExcel(StreamProvider streamProvider) throws Exception {
        // Relies on the obj built by generateXBRL.
        obj.setStreamProvider(streamProvider);
        obj.generateExcel();
    }

    /**
     * A report part and the sheet holding its data, if any.
     */
    public static class PartSheet {
        public String reportPart;
        public Sheet sheet;

        public PartSheet(String reportPart) {
            this.reportPart = reportPart;
        }
    }

    /**
     * One template (reportId) and its table parts. mergedPartName holds the template code when the
     * template's tables are not listed in multipart_report_data.
     */
    public static class ReportInfo implements Comparable<ReportInfo> {
        public String reportId;
        public String mergedPartName;
        public List<PartSheet> reportPartsSheets;

        @Override
        public int compareTo(final ReportInfo o) {
            // The merged name, when set, takes the place of the report id, so a TreeSet keeps a
            // single entry per key.
            String thisString = mergedPartName != null ? mergedPartName : reportId;
            String thatString = o.mergedPartName != null ? o.mergedPartName : o.reportId;
            return thisString.compareTo(thatString);
        }
    }

    /**
     * Takes the period type of the first line item at the given level, or QUARTER if none matches.
     * It then finds the period of that type for the project's as-of date and returns its end date
     * as yyyy-MM-dd.
     */
    private static String getReportDateStr(Project project, int timeHierKey, int timeLevelNum) {

        String reportDateStr = null;

        TimePeriodFinder tpf = new TimePeriodFinder();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        String periodType = "QUARTER";

        HierarchyDetail hd = HierarchyService.hierarchyService.getHierarchyDetail(timeHierKey);

        for (HierarchyLineItem hli : hd.getLineItems()) {
            if (hli.getLevelNum() == timeLevelNum) {
                String periodId = hli.getTimePeriodId();
                periodType = tpf.getTimePeriodById(periodId).getType();
                break;
            }
        }

        final TimePeriod reportTimePeriod = tpf.findTimePeriod(periodType, project.getAsOfDate());
        reportDateStr = formatter.format(reportTimePeriod.getEndDate());

        return reportDateStr;
    }

    /**
     * Returns the reports of a module as a set ordered by ReportInfo.compareTo, with project
     * sheets attached to their parts. If sheetKeys is given, only reports with a requested sheet
     * are kept. If templateCodes is given, only those templates are included.
     */
    public static Collection<ReportInfo> loadReportInfo(int projectKey, String taxonomyCODE, String moduleCODE,
            JdbcTemplate ssrJdbcTemplate, List<Integer> sheetKeys, List<String> templateCodes) throws Exception {

        // Upper-casing matches the upper() comparisons in the queries.
        taxonomyCODE = taxonomyCODE.toUpperCase();
        moduleCODE = moduleCODE.toUpperCase();

        String templateCodesWhere = (templateCodes != null ? (" and " + Utils.toLists("tem.template_cd", templateCodes, Utils.VM.Quote)) : "");

        Map<String, ReportInfo> reportIdsToInfo = new HashMap<>();
        final Map<String, ReportInfo> reportPartsToInfo = new HashMap<>();
        String sql = "select tem.template_cd, ttb.table_version_cd from dpm_taxonomy tax join dpm_module mod "
                + "on mod.taxonomy_id = tax.taxonomy_id and upper(mod.module_cd) = ?"
                + " join dpm_template_table ttb on ttb.module_id = mod.module_id"
                + " join dpm_template tem on tem.template_id = ttb.template_id" + " where upper(tax.taxonomy_cd) = ?"
                + templateCodesWhere;
        // Each row pairs a template with one of its table codes; rows are grouped by template, and
        // each table code maps back to its group.
        ssrJdbcTemplate.query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(final ResultSet rs) throws SQLException {
                String reportId = rs.getString(1);
                String reportPart = rs.getString(2); // Will be table code
                ReportInfo info = reportIdsToInfo.get(reportId);
                if (info == null) {
                    info = new ReportInfo();
                    info.reportId = reportId;
                    info.reportPartsSheets = new ArrayList<>();
                    reportIdsToInfo.put(reportId, info);
                }
                info.reportPartsSheets.add(new PartSheet(reportPart));
                reportPartsToInfo.put(reportPart, info);
            }
        }, moduleCODE, taxonomyCODE);

        // Lists the module's tables that are absent from multipart_report_data. Oracle needs MINUS
        // where other databases use EXCEPT. The binding order below is taxonomy, module, taxonomy,
        // module.
        sql = "select distinct r.table_version_cd, tem.template_cd from dpm_template_table r"
                + " join dpm_taxonomy t on r.taxonomy_id = t.taxonomy_id and upper(t.taxonomy_cd) = ?"
                + " join dpm_module m on r.module_id = m.module_id and upper(m.module_cd) = ?"
                + " join dpm_template tem on tem.template_id = r.template_id"
                + ((templateCodes != null) ? (" and " + Utils.toLists("tem.template_cd", templateCodes, Utils.VM.Quote)) : "")
                + (JdbcUtil.jdbcUtil.isOracle(ssrJdbcTemplate) ? " MINUS" : " EXCEPT")
                + " select distinct r.table_version_cd, r.template_cd from multipart_report_data r"
                + " join dpm_taxonomy t on r.taxonomy_id = t.taxonomy_id and upper(t.taxonomy_cd) = ?"
                + " join dpm_module m on r.module_id = m.module_id and upper(m.module_cd) = ?";
        ssrJdbcTemplate.query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(final ResultSet rs) throws SQLException {
                ReportInfo info = reportPartsToInfo.get(rs.getString(1));
                // A template with a table in this result is built from one merged sheet named
                // after the template.
                info.mergedPartName = rs.getString(2);
            }
        }, taxonomyCODE, moduleCODE, taxonomyCODE, moduleCODE);

        // The sheet names looked for are the template code for merged reports and each table code
        // otherwise.
        Map<String, ReportInfo> sheetNameToInfo = new HashMap<>();
        for (ReportInfo info : reportIdsToInfo.values()) {
            if (info.mergedPartName != null) {
                sheetNameToInfo.put(info.mergedPartName, info);
            } else {
                for (PartSheet partSheet : info.reportPartsSheets) {
                    sheetNameToInfo.put(partSheet.reportPart, info);
                }
            }
        }

        Map<String, Sheet> sheetsMap = new HashMap<>();
        // Sheets under validation are excluded. If two sheets share a name, the later one replaces
        // the earlier in the map.
        for (Sheet sheet : SheetService.sheetService.getSheets(
                "and s.project_definition_sk = " + projectKey + " and (s.validation_status_cd is null or s.validation_status_cd <> '"
                        + JobStatus.Executing + "')" + " and "
                        + Utils.toLists("st.sheet_template_nm", sheetNameToInfo.keySet(), Utils.VM.Quote)
                        + ((sheetKeys == null) ? "" : (" and " + Utils.toLists("s.sheet_definition_sk", sheetKeys))),
                false)) {
            sheetsMap.put(sheet.getSheetName(), sheet);
        }

        for (String sheetName : sheetsMap.keySet()) {
            ReportInfo info = sheetNameToInfo.get(sheetName);
            for (PartSheet partSheet : info.reportPartsSheets) {
                // A merged sheet goes to every part, while a part sheet goes only to the part
                // whose table code matches its name.
                if (info.mergedPartName == null && !partSheet.reportPart.equals(sheetName)) {
                    continue;
                }
                partSheet.sheet = sheetsMap.get(sheetName);
            }
        }

        Collection<ReportInfo> reportInfosToReturn = new TreeSet<>();
        if (sheetKeys != null) {
            // Only reports with a requested sheet are returned, without the parts that have no sheet.
            for (String sheetName : sheetsMap.keySet()) {
                ReportInfo info = sheetNameToInfo.get(sheetName);
                reportInfosToReturn.add(info);
                Iterator<PartSheet> it = info.reportPartsSheets.iterator();
                while (it.hasNext()) {
                    PartSheet partSheet = it.next();
                    if (partSheet.sheet == null) {
                        it.remove();
                    }
                }
            }
        } else {
            // Without sheetKeys every report is returned, including parts with no sheet;
            // generateXBRL skips those parts.
            reportInfosToReturn.addAll(sheetNameToInfo.values());
        }

        return reportInfosToReturn;
    }

    /**
     * A fixed property map is built once in the constructor; getPropertyValue returns null for any
     * name not set here.
     */
    private static class XBRLPropertiesDataSourceForLCR implements XBRLProperties {

        private Map<String, String> propertyMap;

        public XBRLPropertiesDataSourceForLCR(Project project, String taxonomy, String module, String currencyCode, String entityId,
                Integer timeHierarchy, Integer timeHierarchyLevel, JdbcTemplate ssrJdbcTemplate) {
            String sql = "select m.xbrl_schema_ref_txt from dpm_module m join dpm_taxonomy t on upper(t.taxonomy_cd) = ?"
                    + " and t.taxonomy_id = m.taxonomy_id" + " where upper(m.module_cd) = ?";
            // Spring's queryForObject throws if the module has no schema reference row or more
            // than one.
            String xbrlSchemaRef = ssrJdbcTemplate.queryForObject(sql, String.class, taxonomy.toUpperCase(), module.toUpperCase());
            HierarchyLineItem lineItem = HierarchyService.hierarchyService.getHierarchyLineItemForProject(project, entityId);
            // timeHierarchy and timeHierarchyLevel must be non-null, since they are unboxed here.
            String reportDateStr = getReportDateStr(project, timeHierarchy.intValue(), timeHierarchyLevel.intValue());

            propertyMap = new HashMap<>();
            propertyMap.put("XBRL_SCHEMA_REF", xbrlSchemaRef);
            propertyMap.put("XBRL_DECIMALNO", "2");
            propertyMap.put("XBRL_PREFIX_ISO4217", "http://www.xbrl.org/2003/iso4217");
            propertyMap.put("UNIT_PURE_ID", "U-PURE");
            propertyMap.put("UNIT_PURE_MEASURE", "xbrli:pure");
            // With currency code EUR this gives unit id "uEUR" and measure "iso4217:EUR".
            propertyMap.put("UNIT_ID", "u" + currencyCode);
            propertyMap.put("UNIT_MEASURE", "iso4217:" + currencyCode);
            propertyMap.put("XBRL_LEI_IND", "http://standards.iso.org/iso/17442:2012");
            propertyMap.put("XBRL_DECIMAL_M", "-3");
            propertyMap.put("XBRL_DECIMAL_P", "4");
            // Prefers the legal entity identifier on the entity's hierarchy line item and falls
            // back to the raw entity id.
            propertyMap.put("ENTITY_VALUE",
                    (lineItem != null && lineItem.getLegalEntityIdentifier() != null) ? lineItem.getLegalEntityIdentifier() : entityId);
            propertyMap.put("REPORT_DATE", reportDateStr);
        }

        @Override
        public String getPropertyValue(String propertyName) {
            return propertyMap.get(propertyName);
        }
    }
}
