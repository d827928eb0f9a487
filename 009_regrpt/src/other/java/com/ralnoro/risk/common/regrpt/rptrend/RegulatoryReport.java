/*
 * Collects report ids with their optional parts, report data, validation results and output
 * streams, then renders each report as an Excel workbook, as an XBRL instance, or as a flat list
 * of error details. Report ids live in an ordered list of MultiPartInfo entries, each created the
 * first time any setter names its id. An entry with no parts uses its id as the single template;
 * an entry with parts renders them separately or, when merged, as one workbook. generateXBRL
 * records duplicate data points, which later Excel rendering and error listing attach to cells, so
 * calling it first adds those messages. Data for a report is found by id or part in the
 * multi-report data, falling back to the single report data.
 */
package com.ralnoro.risk.common.regrpt.rptrend;

import com.ralnoro.risk.common.regrpt.genericval.GenericValidation;
import com.ralnoro.risk.common.regrpt.genericval.GenericValidationProcessor;
import com.ralnoro.risk.common.regrpt.genericval.ValidationExcelReader;
import com.ralnoro.risk.common.regrpt.rptrend.content.MultiReportsData;
import com.ralnoro.risk.common.regrpt.rptrend.content.ReportData;
import com.ralnoro.risk.common.regrpt.rptrend.content.ReportErrors;
import com.ralnoro.risk.common.regrpt.rptrend.content.StreamProvider;
import com.ralnoro.risk.common.regrpt.rptrend.elements.CellLocator;
import com.ralnoro.risk.common.regrpt.rptrend.elements.Locator;
import com.ralnoro.risk.common.regrpt.rptrend.elements.TableTree;
import com.ralnoro.risk.common.regrpt.xbrlrend.DuplicateDataPoints;
import com.ralnoro.risk.common.regrpt.xbrlrend.XBRLProcessor;
import com.ralnoro.risk.common.regrpt.xbrlrend.XBRLProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ResourceBundleEnum;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationResultList;
import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Use this class for
 * <ol>
 * <li>Setting data (dictionary, module, modules directory ...)</li>
 * <li>Setting file details</li>
 * <li>Rendering the report</li>
 * <li>Generating Errors/warnings</li>
 * </ol>
 */
public class RegulatoryReport {

	/**
	 * Shared by every helper created here (processors, renderers, metadata, adapters); carries the
	 * dictionary and taxonomy directories and the module href.
	 */
	private RegulatoryContext context;

	/**
	 * Fallback data returned by getReportData when no entry of multiReportsData matches the id or
	 * part.
	 */
	private ReportData reportData;

	/**
	 * When set, handed to the Excel renderer instead of the errors converted from
	 * validationResultList.
	 */
	private ReportErrors reportErrors;

	/**
	 * Converted to per-cell errors by XbrlDpmAdapter for both Excel rendering and the error list.
	 */
	private ValidationResultList validationResultList;

	/**
	 * When set, every rendered part writes to this one stream; when null, each part asks
	 * streamProvider for a stream named after the part.
	 */
	private OutputStream outStreamForExcel;
	private OutputStream outStreamForXBRL;
	/**
	 * Optional; getStream returns null without it.
	 */
	private StreamProvider streamProvider;

	/**
	 * Both stay null unless the RGB setters are called, and are passed as they are to the
	 * renderer.
	 */
	private Color errorColor;
	private Color warnColor;

	/**
	 * Validation ids prefixed with the taxonomy prefix and treated as non-blocking; rebuilt by
	 * generateExcel or setNonBlockingVals and null before either runs.
	 */
	private Set<String> warnSet;

	/**
	 * Duplicates found by the last generateXBRL; null before it runs, which turns off duplicate
	 * errors in Excel and in the error list.
	 */
	private List<DuplicateDataPoints> dupChkList;
	/**
	 * Created lazily, only when a merged report has no label of its own.
	 */
	private ReportLabelXpathQueryHelper reportLabelUtility;

	// Reader for the module's validation file
	private ValidationExcelReader valFile;

	/**
	 * Generic check errors keyed by report id or part, then by cell; stays null when generic
	 * checks are skipped.
	 */
	private Map<String, Map<CellLocator, List<ErrorMsg>>> genericErrors;

	/**
	 * Scale handed to the generic checks; -3 by default, replaced by setScaleForMonetaryFacts or
	 * by XBRL_DECIMAL_M in generateXBRL, whichever runs last.
	 */
	private int validationScale;
	/**
	 * Passed by reference to every Excel renderer.
	 */
	private Map<String, Map<String, String>> sheetCodeMap;

	private static Logger logger = Logger.getLogger(RegulatoryReport.class);

	/**
	 * Insertion order here is the order in which reports are rendered and errors listed.
	 */
	private List<MultiPartInfo> reportInfo;

	private MultiReportsData multiReportsData;

	/**
	 * Passed to both the XBRL processor and the Excel renderer.
	 */
	private String reportPath;
	
	/**
	 * True by default; suppressGenericChecks stores the inverse of its argument.
	 */
	private boolean genericChecksFlag;
	
	/**
	 * Checked by generateXBRL; when still null it is taken from XBRL_SCHEMA_REF.
	 */
	private String modHref;

	/**
	 * Only forwarded to the XBRL processor.
	 */
	private Set<String> filingFalseSheets;
	

	/**
	 * Settings for one report id: label, parts and merge flag; parts stay null until the first
	 * part is added, and null means the id itself is the template.
	 */
	private class MultiPartInfo {
		/* The report id */
		private String reportId;

		/* The resultant report label */
		private String reportLabel;

		/**
		 * Parts keep their insertion order and duplicates are not filtered.
		 */
		private List<String> reportParts;

		/**
		 * Only read when parts exist; false renders each part to its own workbook.
		 */
		private boolean mergeReports;

		public MultiPartInfo(String passedReportId) {
			reportId = passedReportId;
			mergeReports = false;
		}

		public void setReportLabel(String passedLabel) {
			reportLabel = passedLabel;
		}

		public void addReportPart(String reportPart) {
			if (reportParts == null) {
				reportParts = new ArrayList<String>();
			}
			reportParts.add(reportPart);
		}

		public String getReportLabel() {
			return reportLabel;
		}

		public String getReportId() {
			return reportId;
		}

		public List<String> getReportParts() {
			return reportParts;
		}

		public void setMergeReports(boolean passedMergeReports) {
			mergeReports = passedMergeReports;
		}

		public boolean getMergeReports() {
			return mergeReports;
		}
	}

	/**
	 * Builds the context from the id (which may throw) and hands the same context to the
	 * validation file reader; the scale starts at -3.
	 */
	public RegulatoryReport(String contextId) throws ValidationException {
		context = new RegulatoryContext(contextId);
		reportInfo = new ArrayList<MultiPartInfo>();
		valFile = new ValidationExcelReader(context);
		sheetCodeMap = new HashMap<String, Map<String, String>>();
		genericChecksFlag = true;
		// Assign the default scale
		validationScale = -3;
	}


	/**
	 * Must run before the reader's validation info or non-blocking list is read, as generateExcel
	 * does.
	 */
	private void populateGenericValidationMetaData() throws ValidationException {
		valFile.setValFileName(XpathQueryProperties.VAL_FILE.get(context));
	}

	public void setStreamProvider(StreamProvider passedStreamProvider) {
		streamProvider = passedStreamProvider;
	}

	/**
	 * Pass the directory of the metric dictionary file to this method
	 * 
	 * @param directory
	 *            Metric dictionary dir
	 */
	public void setMetricDictDirectory(String directory) {
		context.setMetricDictDir(directory);
	}

	/**
	 * Pass the directory of the dimensional dictionary file to this method
	 * 
	 * @param directory
	 *            Dimension dictionary dir
	 */
	public void setDimsionDictDirectory(String directory) {
		context.setDimDomDictDir(directory);
	}

	/**
	 * Pass the directory which contains the module folder to this method
	 * 
	 * @param directory
	 *            Taxonomy file dir
	 */
	public void setTaxonomyFilesDirectory(String directory) {
		context.setTaxonomyMasterDir(directory);
	}

	/**
	 * The module taxonomy that needs to be validated is looked from this
	 * location
	 * 
	 * @param directory
	 *            Location of Module
	 */
	public void setTaxonomyRoot(String directory) {
		context.setTaxonomyRoot(directory);
	}
	
	/**
	 * Stored locally as well as on the context, because generateXBRL tests the local copy for
	 * null.
	 */
	public void setModuleHref(String passedModHref) {
		modHref = passedModHref;
		context.setModuleHref(modHref);
	}

	/**
	 * Linear search by id; when absent a new entry is appended, so calling
	 * setMultiPartReportLabel("A", "x") and then addReportPart("A", "A1") yields one entry holding
	 * both.
	 */
	private MultiPartInfo getMultiPartReportInfo(String reportId) {
		MultiPartInfo oneReportInfo = null;
		for (MultiPartInfo rptInfo : reportInfo) {
			if (rptInfo.getReportId().equals(reportId)) {
				oneReportInfo = rptInfo;
				break;
			}
		}
		if (oneReportInfo == null) {
			oneReportInfo = new MultiPartInfo(reportId);
			reportInfo.add(oneReportInfo);
		}

		return oneReportInfo;
	}

	public void setMultiPartReportLabel(String reportId, String label) {
		MultiPartInfo reportInfo = getMultiPartReportInfo(reportId);
		reportInfo.setReportLabel(label);
	}

	public void addReportPart(String reportId, String part) {
		MultiPartInfo reportInfo = getMultiPartReportInfo(reportId);

		reportInfo.addReportPart(part);
	}

	/**
	 * Pass the report id
	 * 
	 * @param paramReportId
	 *            The report id
	 */
	public void setReportId(String paramReportId) {
		// Only registers the id; with no parts added it renders as its own template.
		getMultiPartReportInfo(paramReportId);
	}

	/**
	 * Pass the {@link ValidationResultList} instance into this method.
	 * 
	 * @param paramValRes
	 *            {@link ValidationResultList}
	 */
	public void setValidationResultList(ValidationResultList paramValRes) {
		this.validationResultList = paramValRes;
	}

	/**
	 * Pass the output stream to be used for excel rendering
	 * 
	 * @param passedOutputStream
	 *            Output stream
	 */
	public void setOutputStreamForExcel(OutputStream passedOutputStream) {
		this.outStreamForExcel = passedOutputStream;
	}

	/**
	 * Pass the output stream to be used for XBRL rendering
	 * 
	 * @param passedOutputStream
	 *            Output stream
	 */
	public void setOutputStreamForXBRL(OutputStream passedOutputStream) {
		this.outStreamForXBRL = passedOutputStream;
	}

	/**
	 * Generates the xbrl report from the passed in properties without a
	 * report name.
	 * 
	 * @param xbrlProperties
	 * @throws ValidationException 
	 */
	public void generateXBRL(XBRLProperties xbrlProperties)
			throws ValidationException {
		generateXBRL(xbrlProperties, null);
	}

	/**
	 * Returns null when no provider is set.
	 */
	private OutputStream getStream(String fileName) {
		OutputStream outStream = null;
		if (streamProvider != null) {
			outStream = streamProvider.getStream(fileName);
		}
		return outStream;
	}

	/**
	 * Generates the xbrl report for the listed report ids using the passed in
	 * properties. The report name, if given, is also used to obtain the
	 * output stream from the stream provider when no XBRL stream is set.
	 * 
	 * @param xbrlProperties
	 * @param xbrlName
	 * @throws ValidationException 
	 */
	public void generateXBRL(XBRLProperties xbrlProperties, String xbrlName)
			throws ValidationException {
		
		// An explicit setModuleHref takes precedence over the properties.
		if (modHref == null) {
			setModuleHref(xbrlProperties.getPropertyValue("XBRL_SCHEMA_REF"));
		}
		
		XBRLProcessor xbrlProcessor = new XBRLProcessor(context);

		xbrlProcessor.setXBRLProperties(xbrlProperties);

		xbrlProcessor.setXbrlReportPath(reportPath);
		
		// For XBRL_DECIMAL_M of "-6" the scale becomes -6; a value that isn't an integer resets it
		// to -3, replacing any scale set earlier.
		try {
			validationScale = Integer.parseInt(xbrlProperties.getPropertyValue("XBRL_DECIMAL_M"));
		} catch (NumberFormatException ex) {
			validationScale = -3;
		}

		// The stream obtained here stays in the field, so later calls reuse it rather than asking
		// the provider again.
		if (outStreamForXBRL == null) {
			outStreamForXBRL = getStream(xbrlName);
		}

		xbrlProcessor.setXbrlReportStream(outStreamForXBRL);

		if (xbrlName != null) {
			xbrlProcessor.setXbrlReportName(xbrlName);
		}

		// Each report adds only its values that fall on valid cells of its parts.
		for (MultiPartInfo oneReportInfo : reportInfo) {
			List<Locator> locList = getLocatorList(
					oneReportInfo.getReportId(), oneReportInfo.getReportParts());
			if (logger.isDebugEnabled()) {
				logger.debug(oneReportInfo.getReportId());
				for (Locator loc : locList) {
					logger.debug(loc);
				}
			}
			xbrlProcessor.addReport(oneReportInfo.getReportId(), locList);
		}
		xbrlProcessor.setFilingFalseSheets(getFilingFalseSheets());
		// The flag comes from XBRLConfig.properties in the context root folder.
		xbrlProcessor.setFiledFlag(setFiledFlag());
		xbrlProcessor.render();
		// Get the dup points if any
		dupChkList = xbrlProcessor.getDuplicateDataPoints();

	}

	/**
	 * A missing config file yields false; otherwise true only when showFindFiled equals "true"
	 * ignoring case, and read failures become ValidationException.
	 */
	private boolean setFiledFlag() throws ValidationException {
		try {
			String rootPath = context.getRootFolder();
			File configFile = new File (rootPath + File.separator + "XBRLConfig.properties");
			if(!configFile.exists()){
				return false;
			}
			Properties prop = new Properties();
			try (FileInputStream input = new FileInputStream(configFile)) {
				prop.load(input);
			}
			String value = prop.getProperty("showFindFiled");
			return "true".equalsIgnoreCase(value);
		} catch (FileNotFoundException e) {
			throw new ValidationException(e.getLocalizedMessage());
		} catch (IOException e) {
			throw new ValidationException(e.getLocalizedMessage());
		}
	}



	/**
	 * With no parts the id serves as the part; otherwise locators of each part are appended in
	 * part order. Each part is checked against its own valid cells, so a locator on a cell outside
	 * that set is dropped.
	 */
	private List<Locator> getLocatorList(String tempId, List<String> reportParts)
			throws ValidationException {
		List<Locator> locList = new ArrayList<Locator>();
		if (reportParts == null) {
			ReportMetaData reportMetaData = new ReportMetaData(context);
			reportMetaData.addReportPart(tempId);
			reportMetaData.setReportData(getReportData(tempId, tempId));
			List<Locator> allLocList = reportMetaData
					.getFlattenedDataMapwithValues();
			List<CellLocator> validLocList = getValidCells(tempId, tempId);
			for (Locator loc : allLocList) {
				if (validLocList.contains(loc.getCell())) {
					locList.add(loc);
				}
			}
		} else {
			for (String part : reportParts) {
				ReportMetaData reportMetaData = new ReportMetaData(context);
				reportMetaData.addReportPart(part);
				reportMetaData.setReportData(getReportData(tempId, part));
				List<Locator> allLocList = reportMetaData
						.getFlattenedDataMapwithValues();
				List<CellLocator> validLocList = getValidCells(tempId, part);
				for (Locator loc : allLocList) {
					if (validLocList.contains(loc.getCell())) {
						locList.add(loc);
					}
				}
			}
		}
		return locList;
	}


	/**
	 * Call this method to render the excel report for each listed report id.
	 * If the label of a merged report isn't set then the label is looked up
	 * for the report id.
	 * 
	 * @throws ValidationException 
	 */
	public void generateExcel() throws ValidationException {
		// Order matters: the context is validated, the validation file name is set, generic checks
		// run with the current scale, and the warning set is built before any report is rendered.
		context.validate();
		populateGenericValidationMetaData();
		runGenericChecks();
		populateWarnSet();
		for (MultiPartInfo oneReportInfo : reportInfo) {
			generateExcelForOneTemplate(oneReportInfo.getReportId(), oneReportInfo);
		}
	}

	private void populateWarnSet() throws ValidationException {
		List<String> warnList = valFile.getNonBlockingValidations();
		populateWarnSetWithList(warnList);
	}


	/**
	 * Replaces any earlier set; a null list leaves it empty, and with a prefix P an id v1 becomes
	 * P_v1.
	 */
	private void populateWarnSetWithList(List<String> warnList)
			throws ValidationException {
		warnSet = new HashSet<String>();
		if (warnList == null) {
			return;
		}
		for (String warn : warnList) {
			String valWithPref = String.format("%s_%s",
					XpathQueryProperties.TAXONOMY_PREF.get(context), warn);
			warnSet.add(valWithPref);
		}
	}

	/**
	 * Use this method to set the validation scaling to be of a particular value
	 * 
	 * @param scale
	 */
	public void setScaleForMonetaryFacts(int scale) {
		validationScale = scale;

	}


	/**
	 * Returns early when suppressed or when no multi-report data is set, leaving genericErrors as
	 * it was.
	 */
	private void runGenericChecks() throws ValidationException {
		if(!genericChecksFlag) {
			return;
		}
		if (multiReportsData == null) {
			return;
		}
		Map<String, GenericValidation> valInfo = valFile.getValInfo();
		GenericValidationProcessor valProc = new GenericValidationProcessor(
				context);
		valProc.setValidationInfoMap(valInfo);
		valProc.setMultiReportData(multiReportsData);
		valProc.setScaleForMonetaryFacts(validationScale);
		valProc.runAssertions();
		genericErrors = valProc.getReportErrors();
	}

	/**
	 * Null when generic checks never ran or the report has no entry.
	 */
	private Map<CellLocator, List<ErrorMsg>> getGenericErrorsForReport(
			String report) {
		if (genericErrors == null) {
			return null;
		}
		return genericErrors.get(report);
	}


	/**
	 * Passing true turns generic checks off and false keeps them on.
	 */
	public void suppressGenericChecks(boolean indicator) {
		// Passing true sets the flag false, so runGenericChecks returns early.
		this.genericChecksFlag = !indicator;
		
	}
	/**
	 * Without parts the report id is both the data key and the file name.
	 */
	private void generateExcelForOneTemplate(String reportId,
			MultiPartInfo reportInfo) throws ValidationException {

		if (reportInfo.getReportParts() == null) {
			ReportMetaData reportMetaData = new ReportMetaData(context);
			reportMetaData.addReportPart(reportId);
			generateReportForOnePart(reportId, reportId, reportMetaData,
					reportInfo.getReportLabel(), getValidCells(reportId, reportId),
					getGenericErrorsForReport(reportId));
		} else {
			generateMultiPartReport(reportId, reportInfo);
		}

	}

	/**
	 * Merged parts render once under the report id, with their valid cells and generic errors
	 * combined; putAll lets a later part replace an earlier part's errors for the same cell.
	 * Unmerged parts each render separately, named by part and without a label.
	 */
	private void generateMultiPartReport(String reportId,
			MultiPartInfo reportInfo) throws ValidationException {
		if (reportInfo.getMergeReports()) {
			ReportMetaData reportMetaData = new ReportMetaData(context);
			reportMetaData.setReportParts(reportInfo.getReportParts());
			String reportLabel = reportInfo.getReportLabel();
			if (reportLabel == null) {
				if (reportLabelUtility == null) {
					reportLabelUtility = new ReportLabelXpathQueryHelper(
							context);
				}
				reportLabel = reportLabelUtility.getLabel(reportId);
			}
			List<CellLocator> validCells = new ArrayList<CellLocator>();

			Map<CellLocator, List<ErrorMsg>> errMap = new HashMap<CellLocator, List<ErrorMsg>>();
			for (String reportPart : reportInfo.getReportParts()) {
				validCells.addAll(getValidCells(reportId, reportPart));
				Map<CellLocator, List<ErrorMsg>> locErrMap = getGenericErrorsForReport(reportPart);
				if (locErrMap != null) {
					errMap.putAll(locErrMap);
				}
			}

			generateReportForOnePart(reportId, reportId, reportMetaData,
					reportLabel, validCells, errMap);
		} else {
			for (String reportPart : reportInfo.getReportParts()) {
				ReportMetaData reportMetaData = new ReportMetaData(context);
				reportMetaData.addReportPart(reportPart);
				generateReportForOnePart(reportId, reportPart, reportMetaData,
						null, getValidCells(reportId, reportPart),
						getGenericErrorsForReport(reportPart));
			}
		}
	}

	/**
	 * Fills a renderer for one part: data, stream, path, table tree, file name set to the part,
	 * label, sheet codes and colors, then valid cells and all error sources.
	 */
	private void generateReportForOnePart(String reportId, String reportPart,
			ReportMetaData reportMetaData, String label,
			List<CellLocator> validCells,
			Map<CellLocator, List<ErrorMsg>> genMap) throws ValidationException {

		TaxonomyExcelRenderer excelRenderer = new TaxonomyExcelRenderer(context);

		TableTree reportTree = null;
		ReportData oneReportData = getReportData(reportId, reportPart);
		excelRenderer.setReportData(oneReportData);
		// A set Excel stream takes precedence over the provider.
		OutputStream reportStream = outStreamForExcel;
		if (reportStream == null) {
			reportStream = getStream(reportPart);
		}
		excelRenderer.setOutputStream(reportStream);
		excelRenderer.setReportPath(reportPath);
		// The metadata needs its data before the table tree can be fetched.
		reportMetaData.setReportData(oneReportData);
		reportTree = reportMetaData.fetchReportTree();
		excelRenderer.setReportTable(reportTree);
		excelRenderer.setReportFileName(reportPart);
		excelRenderer.setReportLabel(label);
		excelRenderer.setSheetCodeMap(sheetCodeMap);
		excelRenderer.setWarnColor(warnColor);
		excelRenderer.setErrorColor(errorColor);

		// Duplicates exist only after generateXBRL, and they are matched by report id, not part.
		if (dupChkList != null) {
			Map<CellLocator, List<ErrorMsg>> dupErrors = getDupPointsForReport(reportId);
			excelRenderer.setDuplicateValues(getDupDataForReport(reportId));
			excelRenderer.addErrors(dupErrors);
		}
		excelRenderer.setValidCells(validCells);
		excelRenderer.addErrors(genMap);
		// Explicit report errors replace the conversion of validationResultList rather than adding
		// to it.
		if (reportErrors != null) {
			excelRenderer.setReportErrors(reportErrors);
		} else {
			excelRenderer.addErrors(getReportErrorsAndWarnings(reportMetaData,
					reportPart));
		}
		excelRenderer.render();

	}

	/**
	 * Keeps only duplicates whose suppressed report id equals the given id.
	 */
	private List<DuplicateDataPoints> getDupDataForReport(String reportId) {
		List<DuplicateDataPoints> dupList = new ArrayList<DuplicateDataPoints>();
		for (DuplicateDataPoints dup : dupChkList) {
			if (dup.getSuppressedRptId().equals(reportId)) {
				dupList.add(dup);
			}
		}
		return dupList;
	}
	
	/**
	 * Groups the message of each duplicate suppressed in this report under its cell, creating the
	 * list on first use; every message is built with the flag false.
	 */
	private Map<CellLocator, List<ErrorMsg>> getDupPointsForReport(
			String reportId) {
		Map<CellLocator, List<ErrorMsg>> dupErrMap = new HashMap<CellLocator, List<ErrorMsg>>();
		for (DuplicateDataPoints dup : dupChkList) {
			CellLocator loc = null;
			if (dup.getSuppressedRptId().equals(reportId)) {
				loc = dup.getSuppressedLocator().getCell();
			}
			if (loc != null) {
				List<ErrorMsg> dupMsgList = dupErrMap.get(loc);
				if (dupMsgList == null) {
					dupMsgList = new ArrayList<ErrorMsg>();
					dupErrMap.put(loc, dupMsgList);
				}
				dupMsgList
						.add(new ErrorMsg(dup.getErrorMessage(), false));
			}
		}
		return dupErrMap;
	}

	/**
	 * The first entry whose key equals either the id or the part wins, in the data list's order;
	 * with no match it falls back to reportData, and null raises the localized RPT_DATA_NULL
	 * message formatted with the id.
	 */
	private ReportData getReportData(String reportId, String reportPart)
			throws ValidationException {
		ReportData locReportData = reportData;
		if (multiReportsData != null) {
			for (Map.Entry<String, ReportData> reportDataKey : multiReportsData
					.getDataList()) {
				if (reportId.equals(reportDataKey.getKey())
						|| reportPart.equals(reportDataKey.getKey())) {
					locReportData = reportDataKey.getValue();
					break;
				}
			}
		}
		if (locReportData == null) {
			String errorMessage = MessageFormat.format(ResourceBundleEnum.RPT_DATA_NULL.getResource(context.getLocale()), reportId);
			throw new ValidationException(errorMessage);
		}

		return locReportData;
	}

	/**
	 * Non-blocking ids come from warnSet as it stands when rendering.
	 */
	private Map<CellLocator, List<ErrorMsg>> getReportErrorsAndWarnings(
			ReportMetaData reportMetaData, String reportPart)
			throws ValidationException {
		XbrlDpmAdapter adpt = new XbrlDpmAdapter(context);
		adpt.setReportMetaData(reportMetaData);
		adpt.setNonBlockingVals(warnSet);
		return adpt.convertToDpm(validationResultList);
	}

	/**
	 * Setter for report data
	 * 
	 * @param passedReportData
	 *            Data for a report
	 */
	public void setReportData(ReportData passedReportData) {
		reportData = passedReportData;
	}

	/**
	 * Setter for report errors
	 * 
	 * @param passedReportErrors
	 *            Errors for a report (The errors will remain the same even if
	 *            some of the report data gets changed)
	 */
	public void setReportErrors(ReportErrors passedReportErrors) {
		reportErrors = passedReportErrors;
	}

	public void setReportPath(String passedReportPath) {
		reportPath = passedReportPath;
	}

	/**
	 * Sets the data of several reports; the data is looked up by report id or
	 * report part
	 * 
	 * @param passedData
	 */
	public void setMultiReportsData(MultiReportsData passedData) {
		// Read by getReportData and required for generic checks to run.
		multiReportsData = passedData;
	}

	/**
	 * Ignore this method. It has no effect.
	 * 
	 * @param passedMergeReportParts
	 */
	public void setMergeReportParts(boolean passedMergeReportParts) {
	}

	/**
	 * Registers the id if new; only matters once parts are added.
	 */
	public void setMergeReportParts(String reportId, boolean passedMergeReportParts) {
		MultiPartInfo reportInfo = getMultiPartReportInfo(reportId);
		reportInfo.setMergeReports(passedMergeReportParts);
	}

	/**
	 * Use this method for setting the reportIds and the corresponding report
	 * "parts" or templates
	 * 
	 * @param passedReportId
	 *            The replacement for the template displayed on excel
	 * @param parts
	 *            The templates that correspond to this reportId
	 */
	public void setReportIdWithParts(String passedReportId, String... parts) {
		// Registers the id even when no parts are passed.
		getMultiPartReportInfo(passedReportId);
		for (String onePart : parts) {
			addReportPart(passedReportId, onePart);
		}
	}

	
	/**
	 * Validates the context but neither runs generic checks nor rebuilds the warning set, so it
	 * reports whatever those earlier calls left.
	 */
	public List<ErrorDetail> getErrorList() throws ValidationException {
		List<ErrorDetail> errorList = new ArrayList<ErrorDetail>();
		context.validate();
		for (MultiPartInfo oneReportInfo : reportInfo) {
			errorList.addAll(getErrorListForAPart(oneReportInfo.getReportId(), oneReportInfo));
		}
		return errorList;
	}


	/**
	 * Mirrors the Excel path: without parts the id is the part, otherwise parts are listed one by
	 * one, never merged.
	 */
	private List<ErrorDetail> getErrorListForAPart(String reportId,
			MultiPartInfo reportInfo) throws ValidationException {
		List<ErrorDetail> errorList = null;
		if (reportInfo.getReportParts() == null) {
			ReportMetaData reportMetaData = new ReportMetaData(context);
			reportMetaData.addReportPart(reportId);
			ReportData oneReportData = getReportData(reportId, reportId);
			reportMetaData.setReportData(oneReportData);
			errorList = getErrorListFromAdpt(reportMetaData,
					reportId, reportId);
		} else {
			errorList = getErrorList(reportId, reportInfo);
		}
		return errorList;
	}


	private List<ErrorDetail> getErrorList(String reportId, MultiPartInfo reportInfo) throws ValidationException {
		List<ErrorDetail> errorList = new ArrayList<ErrorDetail>();
		for (String reportPart : reportInfo.getReportParts()) {
			ReportMetaData reportMetaData = new ReportMetaData(context);
			reportMetaData.addReportPart(reportPart);
			ReportData oneReportData = getReportData(reportId, reportPart);
			reportMetaData.setReportData(oneReportData);
			errorList.addAll(getErrorListFromAdpt(reportMetaData,
					reportId, reportPart));
		}
		return errorList;
	}


	/**
	 * Joins adapter errors, duplicate errors (after XBRL) and generic errors; duplicate and
	 * generic errors are looked up by report id, while adapter errors use this part's metadata.
	 */
	private List<ErrorDetail> getErrorListFromAdpt(
			ReportMetaData reportMetaData, String reportId, String reportPart) throws ValidationException {
		XbrlDpmAdapter adpt = new XbrlDpmAdapter(context);
		adpt.setReportMetaData(reportMetaData);
		adpt.setNonBlockingVals(warnSet);
		List<ErrorDetail> errList = convertToErList(
				adpt.convertToDpm(validationResultList), reportId, reportPart);
		// Duplicate points exist only after the XBRL has been generated
		if (dupChkList != null) {
			errList.addAll(convertToErList(getDupPointsForReport(reportId),
					reportId, reportPart));
		}
		errList.addAll(convertToErList(getGenericErrorsForReport(reportId),
				reportId, reportPart));
		return errList;
	}

	/**
	 * Produces one detail per message, tagged with id, part and cell; a null map yields an empty
	 * list.
	 */
	private List<ErrorDetail> convertToErList(
			Map<CellLocator, List<ErrorMsg>> errorMap, String reportId,
			String reportPart) {
		List<ErrorDetail> errorList = new ArrayList<ErrorDetail>();
		if (errorMap == null) {
			return errorList;
		}
		for (Map.Entry<CellLocator, List<ErrorMsg>> err : errorMap.entrySet()) {
			for (ErrorMsg msg : err.getValue()) {
				ErrorDetail errObj = new ErrorDetail();
				errObj.setReportId(reportId);
				errObj.setErrorLocator(err.getKey());
				errObj.setReportPart(reportPart);
				errObj.setErrorMessage(msg.getMessage());
				if (msg.isWarning()) {
					errObj.setWarning();
				}
				errorList.add(errObj);
			}
		}

		return errorList;
	}


	/**
	 * Has no effect. Streams are set through
	 * {@link #setStreamProvider(StreamProvider)},
	 * {@link #setOutputStreamForExcel(OutputStream)} or
	 * {@link #setOutputStreamForXBRL(OutputStream)}.
	 * 
	 * @param passedOutputStream
	 */
	public void setOutputStream(OutputStream passedOutputStream) {
		// Do nothing
	}

	/**
	 * java.awt.Color rejects components outside 0 to 255 with IllegalArgumentException.
	 */
	public void setWarnColorRGB(int red, int green, int blue) {
		warnColor = new Color(red, green, blue);
	}

	public void setErrorColorRGB(int red, int green, int blue) {
		errorColor = new Color(red, green, blue);
	}


	/**
	 * Replaces the set built from the validation file, though generateExcel rebuilds it
	 * afterwards.
	 */
	public void setNonBlockingVals(List<String> passedList) throws ValidationException {
		populateWarnSetWithList(passedList);

	}

	public List<DuplicateDataPoints> getDupChkList() {
		return dupChkList;
	}

	/**
	 * Asks for every possible cell of the part, then the definition file query keeps the valid
	 * ones; needs the part's data, so a missing entry throws the data error.
	 */
	private List<CellLocator> getValidCells(String reportId, String reportPart)
			throws ValidationException {
		DefFileXpathQueryHelper defFile = new DefFileXpathQueryHelper(context);
		defFile.setReportPart(reportPart);

		ReportMetaData metaData = new ReportMetaData(context);
		metaData.setGetAllPossibleCells(true);
		metaData.addReportPart(reportPart);
		metaData.setReportData(getReportData(reportId, reportPart));
		return defFile.getValidCells(metaData.getFlattenedDataMap());
	}

	public Map<String, Map<String, String>> getSheetCodes() {
		return sheetCodeMap;
	}

	/**
	 * Replaces the map itself; later renderers share the passed map.
	 */
	public void setSheetCodes(Map<String, Map<String, String>> sheetCodeMap) {
		this.sheetCodeMap = sheetCodeMap;
	}

	/**
	 * Stored only for generateXBRL, which forwards it to the processor.
	 */
	public void setFilingFalseSheets(Set<String> filingIndicatorSheets) {
		filingFalseSheets = filingIndicatorSheets;
	}

	public Set<String> getFilingFalseSheets() {
		return filingFalseSheets;
	}
}
