package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.scenariorepo.api.IntervalType;
import com.ralnoro.risk.scenariorepo.api.Period;
import com.ralnoro.risk.scenariorepo.api.PerturbType;
import com.ralnoro.risk.scenariorepo.api.RuleType;
import com.ralnoro.risk.scenariorepo.api.Scenario;
import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.api.Utf8Util;
import com.ralnoro.risk.scenariorepo.nls.I18NResolver;
import com.ralnoro.risk.scenariorepo.util.BaseResultSet;
import com.ralnoro.risk.scenariorepo.util.Cache;
import com.ralnoro.risk.scenariorepo.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.joda.time.LocalDate;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Imports scenario data (including scenario attributes and definitions) from
 * Excel files.
 *
 */
public class ExcelScenarioReader extends ScenarioReader {

    private static final Log log = LogFactory.getLog(ExcelScenarioReader.class);

    private static TimeZone AFRICA_CASABLANCA = TimeZone
            .getTimeZone("Africa/Casablanca");

    private InputStream instr;

    public ExcelScenarioReader(InputStream instr) {
        this.instr = instr;
    }

    /**
     * Rows are delivered only through getScenarios; the result set returned here is an empty
     * anonymous subclass.
     */
    @Override
    public ResultSet getResultSet() throws SQLException {
        // no support for result set
        return new BaseResultSet() {
        };
    }

    // SAX reader that does not resolve external entities
    private static XMLReader createSecureReader() throws SAXException {
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return reader;
    }

    @Override
    public List<ScenarioDetails> getScenarios(Date historyDate)
            throws SQLException {

        OPCPackage pkg = null;
        InputStream subStr = null;

        try {

            pkg = OPCPackage.open(instr);
            XSSFReader r = new XSSFReader(pkg);
            SharedStringsTable sst = r.getSharedStringsTable();

            // SAX parser for workbook
            XMLReader workbookParser = createSecureReader();

            // Collect the structure from the workbook
            WorkbookHandler workbookHandler = new WorkbookHandler();
            workbookParser.setContentHandler(workbookHandler);

            // get the xml for the sheets and parse it
            subStr = r.getWorkbookData();
            InputSource wksSrc = new InputSource(subStr);
            workbookParser.parse(wksSrc);
            // The stream is set to null once closed, so the finally block only closes a stream
            // that was left open when an exception was thrown.
            subStr.close(); // cleanup
            subStr = null;

            // SAX parser for worksheets
            XMLReader sheetParser = createSecureReader();

            SheetHandler sheetHandler = new SheetHandler(sst, historyDate);
            sheetParser.setContentHandler(sheetHandler); // One handler for all sheets

            // The map keeps workbook order, so sheets are parsed, and scenarios collected, in the
            // order the workbook lists them. Every sheet goes through the same handler, which
            // keeps the builder and its scenarios across sheets.
            for (String key : workbookHandler.wksMap.keySet()) {
                String sheetName = workbookHandler.wksMap.get(key);
                if (isPredefinedSheet(sheetName)) {
                    continue;
                }
                subStr = r.getSheet(key);

                // trim quotation marks and trailing $
                if (sheetName.charAt(0) == '\''
                        && sheetName.charAt(sheetName.length() - 1) == '\'') {
                    sheetName = sheetName.substring(1, sheetName.length() - 1);
                }
                if (sheetName.charAt(sheetName.length() - 1) == '$') {
                    sheetName = sheetName.substring(0, sheetName.length() - 1);
                }

                sheetHandler.setSheetName(sheetName);
                InputSource sheetSrc = new InputSource(subStr);
                sheetParser.parse(sheetSrc);
                subStr.close(); // cleanup
                subStr = null;
            }

            return sheetHandler.getScenarios();

        } catch (SAXException x) {
            log.error(x);
            throw new SQLException(x.getLocalizedMessage(), x);
        } catch (IOException x) {
            log.error(x);
            throw new SQLException(
                    I18NResolver.getText("scenario.import.invalid.format.txt"),
                    x);
        } catch (InvalidFormatException x) {
            log.error(x);
            throw new SQLException(
                    I18NResolver.getText("scenario.import.invalid.format.txt"),
                    x);
        } catch (OpenXML4JException x) {
            log.error(x);
            throw new SQLException(
                    I18NResolver.getText("scenario.import.invalid.format.txt"),
                    x);
        } catch (Exception x) {
            log.error(x);
            throw new SQLException(
                    I18NResolver.getText("scenario.import.invalid.format.txt"),
                    x);
        } finally {
            if (subStr != null) {
                try {
                    subStr.close();
                } catch (IOException x) {
                    // ignored
                }
            }
            if (pkg != null) {
                try {
                    pkg.close();
                } catch (IOException x) {
                    // ignored
                }
            }
        }
    }

    /**
     * The checks ignore case and match anywhere in the name, so a sheet such as "MyNotes" is
     * skipped as well.
     */
    private boolean isPredefinedSheet(String name) {
        // skip the predefined notes and labels sheets
        String sheetName = name.toLowerCase();
        return sheetName.contains("notes") || sheetName.contains("labels")
                // dfast sheets are skipped as well
                || sheetName.startsWith("dfast");
    }

    /**
     * The workbook handler.
     */
    class WorkbookHandler extends DefaultHandler {

        public Map<String, String> wksMap = new LinkedHashMap<String, String>();

        @Override
        public void startElement(String uri, String localName, String name,
                Attributes attributes) throws SAXException {

            // Maps the relationship id (r:id) to the sheet name; getSheet later opens the sheet's
            // XML by that id. A repeated id replaces the earlier name.
            if (StringUtils.equals(name, "sheet")) {
                String sheetId = attributes.getValue("r:id");
                String sheetName = attributes.getValue("name");
                wksMap.put(sheetId, sheetName);
            }
        }

    }

    /**
     * The worksheet handler. One for all sheets.
     */
    class SheetHandler extends DefaultHandler {

        private SharedStringsTable sst;
        private String lastContents;
        private boolean nextIsString;
        private boolean inlineStr;
        private final Cache<Integer, String> lruCache = new Cache<Integer, String>(
                50);

        private String currentCell;
        private Map<String, String> currentRow;

        private ScenarioBuilder builder; // Builder for scenario details
        private Date historyDate; // observation date for history span

        private String sheetName;
        private String sheetHeader; // Header attribute - for CCAR name

        public SheetHandler(SharedStringsTable sst, Date historyDate) {
            this.sst = sst;
            this.historyDate = historyDate;
        }

        public String getSheetName() {
            return sheetName;
        }

        public void setSheetName(String name) {
            this.sheetName = name;
            if (builder != null) {
                builder.setSheetName(name);
            }
        }

        public String getSheetHeader() {
            return sheetHeader;
        }

        public void setSheetHeader(String header) {
            this.sheetHeader = header;
            if (builder != null) {
                builder.setSheetHeader(header);
            }
        }

        public List<ScenarioDetails> getScenarios() {
            return builder == null ? new ArrayList<ScenarioDetails>() : builder
                    .getScenarios();
        }

        @Override
        public void startElement(String uri, String localName, String name,
                Attributes attributes) throws SAXException {

            if (StringUtils.equals(name, "worksheet")) {
                startWorksheet(localName, name, attributes);
            }

            if (StringUtils.equals(name, "row")) {
                startRow(localName, name, attributes);

            } else if (StringUtils.equals(name, "c")) {
                // c => cell
                startCell(localName, name, attributes);
            }

            // Clear contents cache
            lastContents = "";
        }

        public void endElement(String uri, String localName, String name)
                throws SAXException {

            // For a shared string cell, the element text is an index into the shared strings
            // table. It is resolved here at the next end tag, so lastContents holds the string
            // itself before the value check below. A non-numeric index throws
            // NumberFormatException.
            if (nextIsString) {
                Integer idx = Integer.valueOf(lastContents);
                lastContents = lruCache.get(idx); // null, if not cached
                // The cache stores strings by index. The containsKey check lets a stored null
                // count as a hit, so the table is not searched again for that index.
                if (lastContents == null
                        && !lruCache.containsKey(idx)) { // check for negative
                                                         // cache
                    lastContents = new XSSFRichTextString(sst.getEntryAt(idx))
                            .toString();
                    lruCache.put(idx, lastContents);
                }
                nextIsString = false;
            }

            // A normal cell ends its value at </v>. An inline string cell has no <v>, so its text
            // is taken when </c> closes.
            if (StringUtils.equals(name, "v") // normal cell -value
                    // OR inline cell -value
                    || (inlineStr && (StringUtils.equals(name, "c")))) {
                if (currentRow != null) {
                    // Set the value of the current cell if allowed.
                    // Stop at the first "title" row that starts with
                    // "#" (usually #NOTES), these rows might not have the same
                    // number of columns as the header row.
                    if (currentRow.size() == 0 && lastContents.startsWith("#")) {
                        currentRow = null;
                    } else {
                        currentRow.put(getColumnId(currentCell),
                                StringUtils.trim(lastContents));
                    }
                }
                currentCell = null;
            }

            if (StringUtils.equals(name, "c") && currentCell != null) {
                // If we didn't get a value, treat this as like a null value. So
                // clear the current cell entry.
                currentCell = null;
            }

            // If we hit the end of an row and have a row to dump, dump it.
            if (StringUtils.equals(name, "row") && currentRow != null) {
                // Rows whose cells were all empty never reach endRow, so blank rows cannot be
                // taken for a header or a sheet title.
                if (currentRow.size() > 0) {
                    endRow(currentRow);
                }
            }

            if (StringUtils.equals(name, "worksheet")) {
                endWorksheet();
            }
        }

        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // SAX may split one text node into several characters() calls, so the text is appended
            // and not replaced.
            lastContents += new String(ch, start, length);
        }

        // Collect the current state (columns - cells, rows, etc.)

        void startWorksheet(String localName, String name,
                Attributes attributes) {
            // Columns are dropped at each new sheet, so the first multi-column row of that sheet
            // becomes its header again. The builder itself, and the scenarios it has built, carry
            // over from sheet to sheet.
            if (builder != null) {
                builder.setColumns(null);
            }
            currentCell = null;
            currentRow = null;
            setSheetHeader(null);
        }

        void endWorksheet() {
            if (builder != null) {
                // build the curent scenario (after deselecting columns)
                builder.cleanUp();
            }
        }

        void startRow(String localName, String name, Attributes attributes) {
            // The default format is a column to value mapping
            currentRow = new LinkedHashMap<String, String>();
        }

        /**
         * A row is treated as a header whenever no columns are set. A one-cell row becomes the
         * sheet header, used to name CCAR scenarios, and no columns are set. A wider row becomes
         * the column map.
         */
        void endRow(Map<String, String> row) throws SAXException {
            // A new sheet will contain a header with either
            // ScenarioDetails column keys or CCAR variable names
            ColumnMap columns = getColumns();

            if (columns == null) {
                if (row.size() == 1) {
                    setSheetHeader(row.values().iterator().next());
                    return;
                }
                if (row.size() > 1) {
                    columns = new ColumnMap(row);
                }
            }

            // A builder is created only for valid columns
            if (builder == null) {
                // The first valid header decides the builder type for the whole workbook. Later
                // sheets must match it, or setColumns fails and the inconsistent-format error
                // names the sheet.
                if (columns != null) {

                    if (columns.isCCAR()) {
                        // A new CCAR worksheet.
                        // The table name is the name of the worksheet (sheet
                        // name attribute)
                        builder = new CCARBuilder(getSheetName(),
                                getSheetHeader(), columns, historyDate);

                    } else if (columns.isDataSet()) {
                        // A new format
                        builder = new DataSetBuilder(columns, historyDate);

                    } else {
                        // A generic Excel sheet (such as holiday calendar, and
                        // user-defined format)
                        throw new SAXException(I18NResolver
                                .getText("scenario.import.invalid.format.txt"));
                    }
                }
            }

            // process row if there is a builder
            else if (builder.getColumns() != null) {
                // Data Set columns are alrady defined
                builder.handleRow(row);

            } else {
                // Data Set case with a missing/invalid header

                try {
                    // CCAR has optional header. When not invalidated by check
                    // to columns not null it can still be invalidated by the
                    // header contents
                    builder.setColumns(columns);
                } catch (IllegalArgumentException x) {
                    // The builder rejects a header of the other kind, for example a data set
                    // header on a sheet after CCAR sheets.
                    throw new SAXException(
                            I18NResolver.getText(
                                    "scenario.import.inconsistent.format.fmt",
                                    sheetName));
                }
            }
        }

        void startCell(String localName, String name, Attributes attributes) {
            // Figure out if the value is an index in the SST
            currentCell = attributes.getValue("r");
            String cellType = attributes.getValue("t");
            nextIsString = cellType != null && cellType.equals("s");
            inlineStr = cellType != null && cellType.equals("inlineStr");

        }

        // Regex to extract the column ID from the cell address.
        private Pattern addrRegex = Pattern
                .compile("(\\p{Alpha}+)(\\p{Digit}+)");

        /**
         * Only the column letters are used as the key, so cells in the same column line up with
         * the header row across rows. An address without a letter-digit pattern maps to "".
         */
        private String getColumnId(String addr) {
            // r="A12" => columnId => A
            Matcher m = addrRegex.matcher(addr);
            if (m.find()) {
                String col = m.group(1);
                return col;
            } else {
                return "";
            }
        }

        // fast accessors
        private ColumnMap getColumns() {
            return builder == null ? null : builder.getColumns();
        }
    }

    /**
     * Base class for a scenario builder that consumes spreadsheet rows Call
     * cleanUp() at the end to complete building the scenario
     */
    abstract class ScenarioBuilder {
        // Numbers below this value are read as a year rather than a serial date
        public static final int EXCEL_MIN_VALUE_YEAR = 5845;

        public static final String SCENARIO_CLEANUP = "/\\//";

        private ColumnMap columns;
        private String sheetName;
        private String sheetHeader;

        protected String cleanUpVariable(String varName) {
            String val = StringUtils.trimToEmpty(varName);
            return Utf8Util.truncate(val);
        }

        /**
         * Every match of the cleanup pattern in the trimmed name is replaced with "_"; a null name
         * gives "".
         */
        protected String cleanUpScenario(String scenName) {
            String val = StringUtils.trimToEmpty(scenName).replaceAll(
                    SCENARIO_CLEANUP, "_");
            return val;
        }

        protected Map<String, String> currentRow;

        public ScenarioBuilder(ColumnMap columns) {
            this.columns = columns;
        }

        // Process the current row and update the scenario
        public abstract void handleRow(Map<String, String> row)
                throws SAXException;

        // Seal remaining objects before moving to another table
        public abstract void cleanUp();

        /** Mapping from spreadsheet columns to ScenarioDetails attributes */
        public ColumnMap getColumns() {
            return columns;
        }

        public void setColumns(ColumnMap columns) {
            this.columns = columns;
        }

        /** Returns the spreadsheet worksheet name */
        public String getSheetName() {
            return sheetName;
        }

        public void setSheetName(String name) {
            this.sheetName = name;
        }

        /** Returns the optional spreadsheet header (e.g. worksheet attribute) */
        public String getSheetHeader() {
            return sheetHeader;
        }

        public void setSheetHeader(String header) {
            this.sheetHeader = header;
        }

        protected List<ScenarioDetails> scenarios = new ArrayList<ScenarioDetails>();

        public List<ScenarioDetails> getScenarios() {
            return scenarios;
        }

        // Checks the history date vs. a period end date, scenario date
        protected boolean isHistorical(Date historyDate, Period period,
                String chgType) {

            // not a historical value perturbation
            if (!chgType.equalsIgnoreCase(PerturbType.VALUE.name())) {
                return false;
            }

            // no history observation date OR no period date
            if (historyDate == null || period == null) {
                return false;
            }

            // historical if the history date is >= the period date
            Date periodDate = period.getDate();
            return periodDate != null && !historyDate.before(periodDate);
        }

        /** Get String column contents */
        protected String getString(ScenarioColumn column) {
            String key = columns.keyOf(column);
            if (key == null) { // the column was not found
                return null;
            }
            String val = currentRow.get(key);
            // Returns null when the column is absent. The value is cut to the column's length
            // limit.
            return Utf8Util.truncate(val, column.getLength());
        }

        /** Get int column contents */
        protected int getInteger(ScenarioColumn column) {
            String key = columns.keyOf(column);
            if (key == null) { // the column was not found
                return 0;
            }
            String val = currentRow.get(key);
            // "." is read as a missing value, giving 0. Any other text that is not an integer
            // throws NumberFormatException.
            return StringUtils.isEmpty(val) || ".".equals(val) ? 0 : Integer
                    .valueOf(val);
        }

        /** Get double column contents */
        protected double getNumber(ScenarioColumn column) {
            String key = columns.keyOf(column);
            if (key == null) { // the column was not found
                return Double.NaN;
            }
            String val = currentRow.get(key);
            // An empty cell or "." gives NaN, so a missing value can be told apart from zero.
            return StringUtils.isEmpty(val) || ".".equals(val) ? Double.NaN
                    : Double.valueOf(val);
        }

        /** Get double column contents with CCAR extension */
        protected double getNumber(String variable) {
            String key = columns.keyOf(variable);
            if (key == null) { // the column was not found
                return Double.NaN;
            }
            String val = currentRow.get(key);
            // Unlike the ScenarioColumn form, "." is not treated as missing here and throws
            // NumberFormatException.
            return StringUtils.isEmpty(val) ? Double.NaN : Double
                    .valueOf(val);
        }

        // For Excel, there are two formats for dates.
        // String==> date is the in a formatted text field
        // Numeric==> represents the serial date or offset
        protected Date getDate(ScenarioColumn column) {
            String key = columns.keyOf(column);
            if (key == null) { // the column was not found
                return null;
            }
            String d8str = currentRow.get(key);
            if (StringUtils.isEmpty(d8str)) {
                return null;
            }

            if (NumberUtils.isNumber(d8str)) {
                // For numeric date representation, the serial date is an offset
                // from 00/00/1900

                double rawDate = Double.valueOf(d8str);
                // Values below this bound are read as a plain year, so 2025 gives 1 Jan 2025
                // rather than a day in 1905. As a result, genuine serial dates earlier than the
                // bound cannot be expressed this way.
                if (rawDate < EXCEL_MIN_VALUE_YEAR) {
                    // date looks to be encoded as year value
                    return new LocalDate(0).withYear((int) rawDate)
                            .withMonthOfYear(1).withDayOfMonth(1).toDate();
                }
                // In the Casablanca zone the serial number is converted by hand instead of through
                // POI; the result is rebuilt from year, month and day only, so any time of day or
                // zone offset is dropped and the date is local midnight.
                if (TimeZone.getDefault().equals(AFRICA_CASABLANCA)) {
                    // Problem #1. The day count could have a fraction attached,
                    // so truncate that part

                    int wholeDays = (int) Math.floor(rawDate);
                    // Serial 60 is the 29 Feb 1900 that the spreadsheet counts but the calendar
                    // lacks. From 61 on, one day is taken off so that, for example, serial 61
                    // lands on 1 Mar 1900 and not 2 Mar.
                    if (wholeDays > 59) { // skip over 02/29/1900
                        wholeDays--;
                    }

                    // Problem #2. Date epoch is at Dec 31, 1899.
                    // However, not easily represented. So create the zero
                    // calendar and add in the day.

                    // set initial calendar to prev. day with 12:00 PM
                    Calendar cal = Calendar.getInstance();
                    // Calendar months are zero based, so 11 is December. Noon keeps the later day
                    // arithmetic away from midnight, so a small clock shift cannot roll the date
                    // into the previous day.
                    cal.set(1899, 11, 31, 12, 0, 0);
                    cal.clear(Calendar.MILLISECOND);
                    cal.add(Calendar.DATE, wholeDays);

                    // This could be still off in the Morocco time zone, but
                    // this is when a negative date offset puts the clock behind
                    // the local clock resulting in 11:59:59 PM.
                    // Calendar has been AM/PM corrected, will hijack the day
                    // fields
                    Calendar adjCal = Calendar.getInstance();
                    // Clearing every field first matters: otherwise hours, minutes and
                    // milliseconds from the current time would remain in the rebuilt date.
                    adjCal.clear(); // all fields of adj. calendar reset
                    adjCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                            cal.get(Calendar.DATE));

                    Date adjDate = adjCal.getTime();
                    return adjDate;
                }

                // TimeZone not Casablanca => use POI method
                Date poiDate = DateUtil.getJavaDate(rawDate);
                return poiDate;
            }
            // For text dates the interval type is guessed from the text itself; text it cannot
            // classify gives null, the same as an empty cell.
            IntervalType type = IntervalType.guess(d8str);
            if (type == null) {
                return null;
            }
            return type.parseDate(d8str);
        }
    }

    // CCAR scenario names are matched (case independent) against the sheet
    // name or header: Baseline, Adverse, Severely Adverse
    public enum ScenarioName {
        // Systemname is the standard format and the defaults
        BASE("Baseline", "Supervisory baseline"), ADVERSE("Adverse",
                "Supervisory adverse"), SEVERELY_ADVERSE("Severely Adverse",
                "Supervisory severely adverse", "sevadverse");

        // Hopefully neither adverse name is an alias for baseline
        private String[] aliases;

        private ScenarioName(String... aliases) {
            this.aliases = aliases;
        }

        public String getSystemName() {
            // The system property, if set, replaces the base "Supervisory" of the second alias, so
            // each member keeps its own name.
            return System.getProperty("ScenarioImportBaseName", "Supervisory")
                    + StringUtils.removeStart(aliases[1], "Supervisory");
        }

        /**
         * ADVERSE is checked last against SEVERELY_ADVERSE, because "Severely_Adverse" also
         * contains "ADVERSE". Names are compared with spaces turned into underscores, matching the
         * enum constant text.
         */
        public boolean isMatch(String name, String header) {
            String snStr = this.toString();
            String cleanName = clean(name);
            if (StringUtils.containsIgnoreCase(cleanName, snStr)
                    && !(this == ADVERSE && SEVERELY_ADVERSE.isMatch(name,
                            header))) {
                return true; // found in the name

            }
            if (StringUtils.isEmpty(header)) {
                return false; // no header to look into
            } else {
                String cleanHeader = clean(header);
                return StringUtils.containsIgnoreCase(cleanHeader, snStr)
                        && !(this == ADVERSE && SEVERELY_ADVERSE.isMatch(name,
                                header));
            }
        }

        // For people who like to use spaces as underscors
        private String clean(String str) {
            return StringUtils.trimToEmpty(str).replaceAll(" ", "_");
        }

    }

    /**
     * Excel won't tell that two CCAR tables are different. So if the baseline
     * table is before the adverse, a number of variable values will not be
     * reset. This is the reason for using 'Name' as a guide for a new scenario.
     * The 'Name' will be checked against standard CCAR names. Extensions can
     * replace the standard names because they appear to be used inconsistently.
     * Do not rely on historical data being provided.
     * 
     * Protect import from assuming a common format
     * Bulk creation only possible for "standard" CCAR scenarios
     * CCAR data includes a date but date can have three formats Dates are only 
	 * supported as CCAR scenario key. Otherwise they are treated as user rule values
     */
    class CCARBuilder extends ScenarioBuilder {
        private ScenarioDetails currentScenario;
        private ScenarioDetails history; // maybe null
        private Date historyDate;
        private String baselineName;

        /**
         * A break occurs when the scenario name for the current sheet and header differs, ignoring
         * case, from the scenario being filled. Sheets that map to the same name keep adding
         * values to one scenario.
         */
        public boolean isScenarioBreak(ScenarioDetails lastScenario,
                String sheetName, String sheetHeader) {
            String sysName = cleanUpScenario(Utf8Util
                    .truncate(getSystemScenarioName(sheetName, sheetHeader)));
            String lastName = lastScenario.getName();
            // System name may have been changed to figure out a scenario label
            return !lastName.equalsIgnoreCase(sysName);
        }

        /** Used for CCAR scenarios - uses name and header */
        public String getSystemScenarioName(String sheetName, String sheetHeader) {
            for (ScenarioName sname : ScenarioName.values()) {
                if (sname.isMatch(sheetName, sheetHeader)) {
                    return sname.getSystemName();
                }
            }
            // With no standard name matched, the sheet name itself becomes the scenario name.
            return sheetName;
        }

        public CCARBuilder(String sheetName, String sheetHeader,
                ColumnMap columns, Date historyDate) {
            super(columns);

            this.historyDate = historyDate;
            this.currentScenario = buildScenario(sheetName, sheetHeader);
        }

        @Override
        public void setColumns(ColumnMap columns) {
            if (columns != null && !columns.isCCAR()) {
                throw new IllegalArgumentException();
            }
            super.setColumns(columns);

            if (columns != null
                    && isScenarioBreak(currentScenario, getSheetName(),
                            getSheetHeader())) {

                currentScenario = buildScenario(getSheetName(), getSheetHeader());
                history = null;
            }
        }

        /**
         * Rows without a usable date are skipped. Every column other than DATE is taken as a
         * variable, and empty cells give NaN values.
         */
        @Override
        public void handleRow(Map<String, String> row) throws SAXException {
            currentRow = row;
            Date date = getDate(ScenarioColumn.DATE);
            if (date == null) {
                return;
            }
            Period period = new Period(currentScenario.getPeriodType(), date);

            for (Pair<ScenarioColumn, String> column : getColumns()) {
                if (column.getFirst() == ScenarioColumn.DATE) {
                    continue;
                }
                String varName = column.getSecond();
                double value = getNumber(varName);
                varName = cleanUpVariable(varName);

                // Values dated on or before the history date also go to a variable-history
                // scenario, which is created on first use and added to the list before the
                // scenario it follows.
                if (historyDate != null
                        && isHistorical(historyDate, period,
                                PerturbType.VALUE.name())) {
                    if (history == null) {
                        history = ScenarioDetails.makeVariableHistory(
                                currentScenario.getNameVersion(), historyDate);
                        scenarios.add(history);
                    }
                    history.setValue(varName, period, value);
                }

                currentScenario.setValue(varName, period, value);
                currentScenario.getRiskFactorStress(varName).setPertType(
                        PerturbType.VALUE);
            }
        }

        /**
         * The first scenario whose name matches Baseline is remembered. getScenarios links every
         * other non-history scenario to it.
         */
        @Override
        public void cleanUp() {
            // check whether a baseline scenario
            String scenarioName = currentScenario.getName();
            if (StringUtils.isEmpty(baselineName)
                    && ScenarioName.BASE.isMatch(scenarioName, "")) {
                baselineName = scenarioName;
            }

            // fix implicit horizon types
            List<Period> periods = currentScenario.getPeriods();

            // The period type of an implicit horizon is inferred from the spacing of the first two
            // periods; with fewer than two periods it stays implicit.
            if (IntervalType.isImplicit(currentScenario.getPeriodType())
                    && periods.size() > 1) {
                IntervalType type = IntervalType.guess(periods.get(0).getDate(),
                        periods.get(1).getDate());
                if (type != null) {
                    currentScenario.setPeriodType(type.name());
                    if (history != null) {
                        history.setPeriodType(type.name());
                    }
                }
            }
        }

        @Override
        public List<ScenarioDetails> getScenarios() {
            if (StringUtils.isNotEmpty(baselineName)) {
                for (ScenarioDetails scenario : super.getScenarios()) {
                    if (ScenarioDetails.isVariableHistory(scenario)
                            || ScenarioName.BASE.isMatch(scenario.getName(),
                                    "")) {
                        continue;
                    }
                    scenario.setBaselineKey(baselineName);
                }
            }
            return super.getScenarios();
        }

        private ScenarioDetails buildScenario(String sheetName,
                String sheetHeader) {
            
            // If the sheet name is "Table..." (as recognized by import), then
            // it's an old spreadsheet. Scenario name needs to be determined from sheet name
            // and header.
            if (sheetName.startsWith("Table") ){
                sheetName = getSystemScenarioName(sheetName, sheetHeader);
            }
            
            // CCAR has no name field. Adverse and severe adverse tend to be
            // appended to
            // the Scenario name with an underscore.

            ScenarioDetails scenario = new ScenarioDetails();
            // The scenario is listed as soon as it is created, so it appears even if it never
            // receives a row.
            scenario.setName(cleanUpScenario(Utf8Util.truncate(sheetName)));
            scenario.setLabel(sheetName);
            scenarios.add(scenario);
            history = null;
            return scenario;
        }
    }

    /**
     * Builds one scenario at a time from each section.
     */
    class DataSetBuilder extends ScenarioBuilder {
        private ScenarioDetails currentScenario;
        private ScenarioDetails history; // maybe null
        private Date historyDate;

        public DataSetBuilder(ColumnMap columns, Date historyDate) {
            super(columns);
            this.historyDate = historyDate;
        }

        @Override
        public void setColumns(ColumnMap columns) {
            if (columns != null && !columns.isDataSet()) {
                throw new IllegalArgumentException();
            }
            super.setColumns(columns);
        }

        @Override
        public void handleRow(Map<String, String> row) throws SAXException {
            currentRow = row;

            // A data set sheet holds many scenarios in a row. A change of name or version closes
            // the current scenario and opens a new one.
            if (currentScenario == null) {
                currentScenario = buildScenario(row);
            } else if (isScenarioBreak()) {
                cleanUp();
                currentScenario = buildScenario(row);
                history = null;
            }

            String varName = getString(ScenarioColumn.VARIABLE_NAME);
            if (StringUtils.isEmpty(varName)) {
                throw new SAXException(I18NResolver.getText(
                        "scenario.import.missing.variable.txt"));
            }

            Period period = getPeriod();
            double value = getNumber(ScenarioColumn.CHANGE_VALUE);
            String charValue = getString(ScenarioColumn.CHANGE_VALUE_CHAR);
            String chgType = getString(ScenarioColumn.CHANGE_TYPE);
            if (StringUtils.isEmpty(chgType)) {
                chgType = PerturbType.VALUE.name();
            }

            // handle history
            if (historyDate != null
                    && isHistorical(historyDate, period, chgType)) {
                if (history == null) {
                    history = ScenarioDetails.makeVariableHistory(
                            currentScenario.getNameVersion(), historyDate);
                    getScenarios().add(history);
                }
                history.setValue(varName, period, value);
            }

            String ruleType = getString(ScenarioColumn.RULE_TYPE);
            String ruleValue = getString(ScenarioColumn.RULE_VALUE);

            currentScenario = setPerturbation(currentScenario, varName, period,
                    PerturbType.fromString(chgType), value, charValue,
                    RuleType.fromString(ruleType), ruleValue);
        }

        public void cleanUp() {
            if (currentScenario == null) {
                return;
            }
            // fix implicit horizon types
            List<Period> periods = currentScenario.getPeriods();
            // A scenario without any periods gets the periods of its baseline scenario when one
            // has already been built. The baseline key "name/version" is split at the first "/"; a
            // "/" at position 0 or no "/" at all means the whole key is the name. Without a
            // baseline key it gets the mark-to-market period.
            if (periods.size() == 0) {
                String baselineKey = currentScenario.getBaselineKey();
                if (StringUtils.isEmpty(baselineKey)) {
                    currentScenario.addPeriod(Period.MTM_PERIOD);
                } else {
                    // take the periods from the baseline scenario

                    int delimIdx = baselineKey.indexOf("/");
                    String baselineName = (delimIdx < 1) ? baselineKey
                            : baselineKey.substring(0, delimIdx);
                    String baselineVersion = (delimIdx < 1) ? null : baselineKey
                            .substring(delimIdx + 1);

                    ScenarioDetails baseline = Scenario
                            .findByName(scenarios, baselineName,
                                    baselineVersion);
                    if (baseline != null) {
                        currentScenario.setPeriodType(baseline.getPeriodType());
                        for (Period p : baseline.getPeriods()) {
                            currentScenario.addPeriod(p);
                        }
                    }
                }

            }
            if (IntervalType.isImplicit(currentScenario.getPeriodType())
                    && periods.size() > 1) {
                IntervalType type = IntervalType.guess(periods.get(0).getDate(),
                        periods.get(1).getDate());
                if (type != null) {
                    currentScenario.setPeriodType(type.name());
                    if (history != null) {
                        history.setPeriodType(type.name());
                    }
                }
            }
            // add scenario to current set
            getScenarios().add(currentScenario);
            currentScenario = null;
        }

        /**
         * Names are compared after the same cleanup used in buildScenario. Versions are compared
         * ignoring case, and an empty version cell matches a null version.
         */
        private boolean isScenarioBreak() {
            // check for scenario/version name break
            return (!StringUtils.equalsIgnoreCase(
                    cleanUpScenario(getString(ScenarioColumn.SCENARIO_NAME)),
                    currentScenario.getName()) || !StringUtils
                    .equalsIgnoreCase(
                            getString(ScenarioColumn.SCENARIO_VERSION),
                            currentScenario.getVersion()));
        }

        /** Returns in order of preference */
        private Period getPeriod() throws SAXException {

            // A positive horizon wins over a date. For a CUSTOM interval the raw interval text
            // names the period type.
            int horizon = getInteger(ScenarioColumn.HORIZON);
            String ivalName = getString(ScenarioColumn.INTERVAL);
            IntervalType type = IntervalType.fromSASInterval(ivalName);

            if (horizon > 0) {
                if (type == IntervalType.IMPLICIT) {
                    log.warn("Strange combination: IMPLICIT horizon type, non-negative horizon");
                }
                return new Period(type == IntervalType.CUSTOM ? ivalName : type
                        .toString(), horizon);
            }

            Date date = getDate(ScenarioColumn.DATE);
            if (date != null) {
                return new Period(ivalName, date);
            }

            // An implicit interval without horizon or date is read as the mark-to-market period.
            if (type == IntervalType.IMPLICIT) {
                return Period.MTM_PERIOD; // mtm period to come
            }
            // type is not implicit, but horizon value is 0...
            return new Period(type == IntervalType.CUSTOM ? ivalName : type
                    .toString(), horizon);
        }

        private ScenarioDetails buildScenario(Map<String, String> row)
                throws SAXException {
            ScenarioDetails scenario = new ScenarioDetails();

            String scenName = cleanUpScenario(getString(ScenarioColumn.SCENARIO_NAME));
            if (StringUtils.isEmpty(scenName)) {
                throw new SAXException(I18NResolver
                        .getText("scenario.import.missing.name.label.txt"));
            }

            String scenLabel = getString(ScenarioColumn.LABEL);

            if (StringUtils.isEmpty(scenLabel)) {
                // use Name as Label
                scenLabel = scenName;
            }

            String scenVersion = getString(ScenarioColumn.SCENARIO_VERSION);

            if (StringUtils.isEmpty(scenVersion)) {
                scenVersion = null;
            }

            scenario.setName(scenName);
            scenario.setVersion(scenVersion);
            scenario.setLabel(scenLabel);
            scenario.setDescription(getString(ScenarioColumn.LONGLABEL));

            String baseline_name = getString(ScenarioColumn.BASELINE);
            String baseline_var = getString(ScenarioColumn.BASELINE_VERSION);
            // The baseline and source keys take the form "name/version" only when a version is
            // given; cleanUp splits the baseline key back apart at the first "/".
            scenario.setBaselineKey(StringUtils.isNotBlank(baseline_var) ? baseline_name
                    + "/" + baseline_var : baseline_name);

            String source_name = getString(ScenarioColumn.SOURCE_NAME);
            String source_var = getString(ScenarioColumn.SOURCE_VERSION);
            scenario.setSourceKey(StringUtils.isNotBlank(source_var) ? source_name
                    + "/" + source_var : source_name);

            return scenario;
        }
    }

    /** Ordered list of column header keys to valid scenario columns */
    class ColumnMap implements Iterable<Pair<ScenarioColumn, String>> {
        LinkedHashMap<String, Pair<ScenarioColumn, String>> cols = new LinkedHashMap<String, Pair<ScenarioColumn, String>>();

        public ColumnMap(Map<String, String> row) {
            for (String key : row.keySet()) {
                String val = row.get(key);
                ScenarioColumn colDef = ScenarioColumn.fromString(val);
                // Keep both type and column name. A column is a scenario
                // column, or a variable name
                if (colDef != null) {
                    // Header cells that name a known column are stored by type. Any other header
                    // text is treated as a CCAR variable name.
                    cols.put(key, new Pair<ScenarioColumn, String>(colDef, null));
                } else {
                    cols.put(key, new Pair<ScenarioColumn, String>(null, val));
                }
            }
        }

        /** Ordered list of column key/scenario column pairs */
        public Iterator<Pair<ScenarioColumn, String>> iterator() {
            return cols.values().iterator();
        }

        /**
         * Returns the key of the column that matches the given value, or null
         * if none found.
         */
        public String keyOf(ScenarioColumn col) {
            // Looks through the columns in header order, so if a column type appears twice the
            // first match wins.
            for (String key : cols.keySet()) {
                if (ObjectUtils.equals(col, cols.get(key).getFirst())) {
                    return key;
                }
            }
            return null;
        }
        
        /**
         * Returns the key of the variable column that matches the given value, or null
         * if none found.
         */
        public String keyOf(String col) {
            for (String key : cols.keySet()) {
                if (ObjectUtils.equals(col, cols.get(key).getSecond())) {
                    return key;
                }
            }
            return null;
        }

        /** Are these columns from predefined named columns of a spreadsheet */
        public boolean isPredefineColumn(String colId) {
            Pair<ScenarioColumn, String> entry = cols.get(colId);
            return entry != null && entry.getFirst() != null;
        }

        public ScenarioColumn getPredefinedColumn(String colId) {
            Pair<ScenarioColumn, String> entry = cols.get(colId);
            return entry == null ? null : entry.getFirst();
        }

        /** Are these columns from named variables of a spreadsheet */
        public boolean isVariableColumn(String colId) {
            Pair<ScenarioColumn, String> entry = cols.get(colId);
            return entry != null && entry.getSecond() != null;
        }

        public String getVariableColumn(String colId) {
            Pair<ScenarioColumn, String> entry = cols.get(colId);
            return entry == null ? null : entry.getSecond();
        }

        /**
         * Are these columns from a CCAR data set of a spreadsheet (use extended
         * variables for scenarios)
         */
        public boolean isCCAR() {
            // A sheet with all four data set columns counts as a data set even when it also has
            // DATE, so the two kinds never overlap.
            return hasPredefinedColumn(ScenarioColumn.DATE) && !isDataSet();
        }

        /** Are these columns from a DataSet data set of a spreadsheet */
        public boolean isDataSet() {
            return hasPredefinedColumn(ScenarioColumn.SCENARIO_NAME)
                    && hasPredefinedColumn(ScenarioColumn.VARIABLE_NAME)
                    && hasPredefinedColumn(ScenarioColumn.CHANGE_TYPE)
                    && hasPredefinedColumn(ScenarioColumn.CHANGE_VALUE);
        }

        /**
         * This relies on Pair equality: only predefined entries have a null second element.
         */
        private boolean hasPredefinedColumn(ScenarioColumn col) {
            return cols.containsValue(new Pair<ScenarioColumn, String>(col,
                    null));
        }
    }
}
