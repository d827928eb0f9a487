/*
 * Scans every sheet of the template workbook, before the base workbook generation runs, for string
 * cells starting with "_OG(". Each such cell becomes a ReportMap telling which data rows and
 * columns go to which cells. The quoted parts of a directive give either a sheet name, row ids,
 * column ids and optional filters, or a single literal value. Row ids of "*" expand to every
 * unique row of that sheet's data and insert template rows to fit. Ids of the form _TP(n) or
 * _TP(n:m) resolve to time period ids relative to the project's as-of date, using periods queried
 * per sheet and cached.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.ReportMap;
import com.ralnoro.stress.config.bean.ReportMapCellValue;
import com.ralnoro.stress.config.bean.ReportMapRecord;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.rest.services.IHierarchyService;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Read an Excel workbook and determine which data to write where.
 */
public class XlsxEmbedGenerator extends XlsxGenerator {
    /**
     * Period ids from the hierarchy service, reloaded on each generate call. normalizeDataAxisKey
     * reads them, so they must be filled before generateReportMap runs.
     */
    private List<String> periodIds = new ArrayList<String>();
    /**
     * Time periods keyed by trimmed upper-case sheet name. The map is created on first use and
     * kept for the life of this instance, so each sheet's query runs at most once. Empty results
     * are stored too.
     */
    private Map<String, List<TimePeriod>> sheetNameToTimePeriods;
     
    @Override
    public void generate(IOutputGeneratorData data, OutputStream out) throws IOException {
        // The period ids are loaded first because building the report map normalizes every row and
        // column id with them.
        IHierarchyService hierarchyService = (IHierarchyService) BeanGetter.getBean("hierarchyService");
        periodIds = hierarchyService.listPeriodIds();
        // Building the map also changes the workbook by shifting and inserting rows, and these
        // changes happen before super.generate runs.
        List<ReportMap> reportMaps = generateReportMap(data);
        setReportMapIterator(new ReportMapIterator(reportMaps));
        super.generate(data, out);
    }

    private List<ReportMap> generateReportMap(IOutputGeneratorData data) throws IOException {
        List<ReportMap> reportMaps = new ArrayList<ReportMap>();
        XSSFWorkbook excelWorkbook = getWorkbook();
        int sheetNums = excelWorkbook.getNumberOfSheets();
        for (int sheetIdx = 0; sheetIdx < sheetNums; sheetIdx ++) {
            XSSFSheet excelSheet = excelWorkbook.getSheetAt(sheetIdx);
            int rowNums = excelSheet.getLastRowNum();
            for (int rowIdx = excelSheet.getFirstRowNum(); rowIdx <= rowNums; rowIdx ++) {
                XSSFRow excelRow = excelSheet.getRow(rowIdx);
                if (excelRow != null) {
                    int colNums = excelRow.getLastCellNum();
                    for (int colIdx = excelRow.getFirstCellNum(); colIdx < colNums; colIdx ++) {
                        // Blank cells come back as null and are skipped. Only string cells are
                        // checked for a directive.
                        XSSFCell excelCell = excelRow.getCell(colIdx, Row.RETURN_BLANK_AS_NULL);
                        if (excelCell != null) {
                            if (excelCell.getCellType() == Cell.CELL_TYPE_STRING) {
                                String strValue = excelCell.getStringCellValue();
                                // The match ignores case and leading spaces.
                                if (strValue.trim().toUpperCase().startsWith("_OG(")) {
                                    String sheetName = null;
                                    List<ReportMapRecord> cols = new ArrayList<ReportMapRecord>();
                                    List<ReportMapRecord> rows = new ArrayList<ReportMapRecord>();
                                    List<String> filters = new ArrayList<String>();
                                    List<ReportMapCellValue> cellValues = new ArrayList<ReportMapCellValue>();
                                    // Splitting on double quotes puts the quoted parts at odd
                                    // indexes. _OG("S","r1,r2","c1") gives ["_OG(", "S", ",",
                                    // "r1,r2", ",", "c1", ")"], seven pieces: index 1 is the
                                    // sheet, 3 the rows and 5 the columns. Adding ,"f" makes nine
                                    // pieces, with the filters at 7. _OG("v") gives three pieces
                                    // and is a literal value.
                                    String[] subStrings = strValue.split("\"");
                                    if (subStrings.length >= 7) {
                                        sheetName = subStrings[1].trim();
                                        List<String> rowIds = parseIds(sheetName, subStrings[3]);
                                        // Starts at the directive's 0-based row and is incremented
                                        // before each use. So with the directive at row index 4,
                                        // the source rows get "5", "6" and so on, where "5" is the
                                        // directive's own row in 1-based form.
                                        int targetRowId = excelRow.getRowNum();
                                        boolean allRows = false;
                                        if (rowIds.size() == 1 && "*".equals(rowIds.get(0).trim())) {
                                            allRows = true;
                                            rowIds = Utils.toList(data.listUniqueTuple3s(sheetName));
                                            // Only rows beyond the first three cause insertion: 5
                                            // unique rows give newRowCount 2, and 3 or fewer rows
                                            // insert nothing.
                                            int newRowCount = rowIds.size() - 3;
                                            // shift the rows, if necessary
                                            
                                            if (newRowCount > 0) {
                                                // With the directive at index 4 and newRowCount 2,
                                                // rows 6 through the last move down by 2. Rows 6 and
                                                // 7 are then created and styled like row 5, the row
                                                // under the directive.
                                                int startShift = targetRowId + 2;
                                                int endShift = rowNums;
                                                if (startShift <= endShift) {
                                                    excelSheet.shiftRows(startShift, endShift, newRowCount);
                                                }
                                                XSSFRow mimicRow = excelSheet.getRow(rowIdx + 1);
                                                if (mimicRow != null) {
                                                    for (int i = 1; i <= newRowCount; i ++) {
                                                        XSSFRow newRow = excelSheet.createRow(targetRowId + 1 + i);
                                                        // copy styles from the underlying row
                                                        for (int newColIdx = mimicRow.getFirstCellNum(); newColIdx < colNums; newColIdx ++) {
                                                            XSSFCell newCell = newRow.createCell(newColIdx);
                                                            XSSFCell mimicCell = mimicRow.getCell(newColIdx, Row.RETURN_NULL_AND_BLANK);
                                                            if (mimicCell != null) {
                                                                newCell.setCellStyle(mimicCell.getCellStyle());
                                                            }
                                                        }
                                                    }
                                                    // Refreshing the bound lets the outer scan reach the
                                                    // rows that were pushed down, so directives in them
                                                    // are still found.
                                                    rowNums = excelSheet.getLastRowNum();
                                                }
                                            }
                                        }
                                        for (String sourceRowId : rowIds) {
                                            ReportMapRecord row = new ReportMapRecord(normalizeDataAxisKey(sourceRowId), Integer.toString(++targetRowId));
                                            rows.add(row);
                                        }
                                        if (allRows) {
                                            // For "*" rows, the column text goes through the
                                            // data's migration before parsing, and the migrated
                                            // text replaces subStrings[5].
                                            subStrings[5] = data.migrate21TimePeriodsTo22Dates(subStrings[5]);
                                        }
                                        List<String> colIds = parseIds(sheetName, subStrings[5]);
                                        // Columns start at the directive's own column and advance
                                        // one per id, in letter form: column index 2 with three
                                        // ids gives C, D and E.
                                        int targetColId = excelCell.getColumnIndex();
                                        for (String sourceColId : colIds) {
                                            ReportMapRecord col = new ReportMapRecord(normalizeDataAxisKey(sourceColId), CellReference
                                                    .convertNumToColString(targetColId++));
                                            cols.add(col);
                                        }
                                        if (subStrings.length >= 8) {
                                            for (String filterId : parseIds(sheetName, subStrings[7])) {
                                                filters.add(filterId.trim());
                                            }
                                        }
                                    } else if (subStrings.length == 3) {
                                        // A literal value targets the directive cell itself, as a
                                        // 1-based row number and a letter column. sheetName stays
                                        // null for this map.
                                        String value = subStrings[1].trim();
                                        String targetRowId = Integer.toString(excelRow.getRowNum() + 1);
                                        String targetColumnId = CellReference.convertNumToColString(excelCell.getColumnIndex());
                                        ReportMapCellValue cellValue = new ReportMapCellValue(excelSheet.getSheetName(), targetRowId, targetColumnId, value);
                                        cellValues.add(cellValue);
                                    }
                                    // A map is added for every directive cell. A directive that
                                    // splits into neither seven or more pieces nor exactly three
                                    // pieces still adds one, with a null sheet name and empty
                                    // lists.
                                    ReportMap reportMap = new ReportMap(sheetName, excelSheet.getSheetName(), rows, cols, filters, cellValues);
                                    reportMaps.add(reportMap);
                                }
                            }
                        }
                    }
                }
            }
        }
        return reportMaps;
    }
    
    private List<String> parseIds(String sheetName, String subString) {
        List<String> ids = new ArrayList<String>();
        for (String id : subString.split(",")) {
            id = id.trim();
            // Ids not in _TP form are kept trimmed. The _TP( prefix is matched regardless of case,
            // and the closing parenthesis is optional.
            if (id.toUpperCase().startsWith("_TP(")) {
                if (id.charAt(id.length() - 1) == ')') {
                    id = id.substring(4, id.length() - 1);
                } else {
                    id = id.substring(4);
                }
                try {
                    // One number is a single offset. Two numbers give an inclusive range in either
                    // direction: "-1:1" yields offsets -1, 0 and 1, and "2:0" yields 2, 1 and 0. A
                    // third part raises an exception.
                    String[] range = id.split(":");
                    int startIdx;
                    int incr;
                    int count;
                    if (range.length == 1) {
                        int endIdx = startIdx = Integer.parseInt(range[0]);
                        incr = 1;
                        count = 1;
                    } else if (range.length == 2) {
                        startIdx = Integer.parseInt(range[0]);
                        int endIdx = Integer.parseInt(range[1]);
                        if (startIdx < endIdx) {
                            incr = 1;
                            count = endIdx - startIdx + 1;
                        } else {
                            incr = -1;
                            count = startIdx - endIdx + 1;
                        }
                    } else {
                        throw new IllegalArgumentException();
                    }
                    List<TimePeriod> timePeriods = getTimePeriods(getConfig().getProjectKey(), sheetName);
                    if (!timePeriods.isEmpty()) {
                        int period0Idx;
                        Date asOfDate = getConfig().getProject().getAsOfDate();
                        // An as-of date before the first period's end gives period0Idx -1.
                        // Otherwise period0Idx is the first period whose end is not before the
                        // as-of date. For example, an as-of date after the first period's end but
                        // not after the second's gives 1, so _TP(0) picks the second period and
                        // _TP(-1) the first.
                        if (asOfDate.before(timePeriods.get(0).getEndDate())) {
                            period0Idx = -1;
                        } else {
                            for (period0Idx = 0; timePeriods.get(period0Idx).getEndDate().before(asOfDate); period0Idx ++);
                        }
                        do {
                            int timePeriodIdx = startIdx + period0Idx;
                            // Offsets that land outside the list are dropped, so a range can yield
                            // fewer ids than its count.
                            if (timePeriodIdx >= 0 && timePeriodIdx < timePeriods.size()) {
                                ids.add(timePeriods.get(timePeriodIdx).getId());
                            }
                            startIdx += incr;
                        } while (--count > 0);
                    } else {
                        // no time periods found, so keep the original text
                        return Utils.toList(new String[] {subString});
                    }
                } catch (Exception e) {
                    // Any exception in this block becomes this StressException carrying the whole
                    // spec. Examples are a non-numeric offset, a third range part, a database
                    // error, or an as-of date after every period's end, where the search runs past
                    // the list.
                    throw new StressException("services.report.tp.error.fmt.txt", new Object[] {subString});
                }
            } else {
                ids.add(id);
            }
        }
        return ids;
    }
    
    private List<TimePeriod> getTimePeriods(int projectKey, String sheetName) {
        // Trimming and upper-casing makes the cache key match the upper(...) comparison in the
        // query.
        sheetName = sheetName.trim().toUpperCase();
        if (sheetNameToTimePeriods == null) {
            sheetNameToTimePeriods = new HashMap<String, List<TimePeriod>>();
        }
        if (!sheetNameToTimePeriods.containsKey(sheetName)) {
            // Selects the periods on the sheet template's time axis: items at the axis end level,
            // or leaf items within its level range. The periods must overlap the project's sheet
            // date range and come back in start-date order. The sheet name is a bound parameter,
            // while the category code and project key are appended to the text.
            String sql = new StringBuilder()
                    .append("select tp.* from sheet_template st")
                    .append(" join sheet_template_axis sta on sta.sheet_template_sk = st.sheet_template_sk")
                    .append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
                    .append(" join category_definition cd on cd.category_definition_sk = hd.category_definition_sk and cd.category_cd = ")
                    .append(HierarchyCategory.HierarchyCategoryCode.TIME.getCode())
                    .append(" join hierarchy_line_item hli on hli.hierarchy_definition_sk = hd.hierarchy_definition_sk")
                    .append(" and (hli.level_no = sta.end_level_no or (hli.level_no >= sta.start_level_no and hli.level_no <= sta.end_level_no and hli.leaf_flg = 1))")
                    .append(" join time_period tp on tp.period_id = hli.period_id")
                    .append(" join sheet_definition sd on sd.sheet_template_sk = st.sheet_template_sk and sd.project_definition_sk = ")
                    .append(projectKey)
                    .append(" and tp.start_dt <= sd.end_dt and tp.end_dt >= sd.start_dt")
                    .append(" where upper(st.sheet_template_nm) = ?")
                    .append(" order by tp.start_dt")
                    .toString();
            JdbcTemplate jdbcTemplate = new JdbcTemplate(((JdbcUtil) BeanGetter.getBean("jdbcUtil")).getDataSource());
            List<TimePeriod> timePeriods = jdbcTemplate.query(sql, new Object[] {sheetName}, new TimePeriod.TimePeriodMapper());
            sheetNameToTimePeriods.put(sheetName, timePeriods);
        }
        return sheetNameToTimePeriods.get(sheetName);
    }
    
    
    private String normalizeDataAxisKey(String origKey) {
        // Used for every row and column id, so the results depend on periodIds having been loaded
        // in generate.
        String normalizedDataKey = DataKeyBuilder.generate(origKey, periodIds, DataKeyBuilder.ALL_HIER_CODES);
        return normalizedDataKey;
    }
}
