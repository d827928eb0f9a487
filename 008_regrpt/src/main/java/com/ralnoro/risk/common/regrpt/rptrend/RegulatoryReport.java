/*
 * Collects reporting settings through setters into a RegulatoryContext and instance fields, then
 * drives three outputs: an XBRL instance through XBRLProcessor, Excel workbooks through
 * TaxonomyExcelRenderer, and flat lists of ErrorDetail. Each report is registered as a
 * MultiPartInfo keyed by report id, and is rendered either as one template or part by part,
 * optionally merged into one workbook. Data for a report or part is looked up in the
 * MultiReportsData entries first, falling back to the single ReportData. State carries over
 * between calls: generateXBRL stores duplicate data points and overwrites the decimal scale, and
 * generic checks fill genericErrors; later Excel and error-list calls read both, so call order
 * changes the output.
 */
package com.ralnoro.risk.common.regrpt.rptrend;

import com.ralnoro.risk.common.regrpt.genericval.GenValResult;
import com.ralnoro.risk.common.regrpt.genericval.GenericValidation;
import com.ralnoro.risk.common.regrpt.genericval.GenericValidationProcessor;
import com.ralnoro.risk.common.regrpt.genericval.ValidationExcelReader;
import com.ralnoro.risk.common.regrpt.rptrend.content.MultiReportDataUtil;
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

public class RegulatoryReport {
	
	/**
	 * Shared configuration (directories, locale, module href) handed to every collaborator this
	 * class creates.
	 */
	private RegulatoryContext context;
	/**
	 * Fallback data that getReportData uses when no multiReportsData entry matches the report id
	 * or part.
	 */
	private ReportData reportData;
	/**
	 * When non-null, replaces the errors derived from validationResultList in every Excel render.
	 */
	private ReportErrors reportErrors;
	private ValidationResultList validationResultList;
	private OutputStream outStreamForExcel;
	private OutputStream outStreamForXBRL;
	private StreamProvider streamProvider;
	private Color errorColor;
	private Color warnColor;
	/**
	 * Non-blocking validation ids with the taxonomy prefix added; rebuilt by generateExcel and
	 * setNonBlockingVals and read by the adapter to mark warnings.
	 */
	private Set<String> warnSet;
	/**
	 * Null until generateXBRL has run; while null, duplicate-point errors are left out of Excel
	 * and error lists.
	 */
	private List<DuplicateDataPoints> dupChkList;
	private ReportLabelXpathQueryHelper reportLabelUtility;
	private ValidationExcelReader validationXlsReader;
	/**
	 * Generic validation errors keyed first by report or part id, then by cell; null until a
	 * generic check run completes.
	 */
	private Map<String, Map<CellLocator, List<ErrorMsg>>> genericErrors;
	/**
	 * Scale for monetary facts in generic checks; generateXBRL replaces it from XBRL_DECIMAL_M,
	 * overriding setScaleForMonetaryFacts.
	 */
	private int validationScale;
	private Map<String,Map<String,String>> sheetCodeMap;
	/**
	 * One entry per distinct report id, in first-registration order, which is the order reports
	 * are rendered.
	 */
	private List<MultiPartInfo> reportInfo;
	/**
	 * Must be a MultiReportDataUtil at runtime for generic checks, because runGenericChecks and
	 * runAllGenericChecks cast it.
	 */
	private MultiReportsData multiReportsData;
	/**
	 * Extra data sources copied into multiReportsData before generic checks run.
	 */
	private MultiReportsData relatedDataSrc;
	private String reportPath;
	private boolean genericChecksFlag;
	/**
	 * When still null at generateXBRL, it is taken from the XBRL_SCHEMA_REF property.
	 */
	private String modHref;
	private Set<String> filingFalseSheets;
	private Map<String,String> instanceGenerator;
	/**
	 * Static, so it is shared by all instances and points at whichever instance last finished
	 * generateXBRL.
	 */
	public static RegulatoryReport regulatoryReport;
	private static Logger logger = Logger.getLogger(RegulatoryReport.class);

	/**
	 * Constructor
	 * 
	 * @param contextId
	 *            - Unique identifier for this instance of this API
	 * @throws ValidationException
	 *             - when the context cannot be created
	 */
	public RegulatoryReport(String contextId) throws ValidationException {
		// The context is built first because the ValidationExcelReader below takes it.
		this.context = new RegulatoryContext(contextId);
		this.reportInfo = new ArrayList<>();
		this.validationXlsReader = new ValidationExcelReader(context);
		this.sheetCodeMap=new HashMap<>();
		this.genericChecksFlag = true;
		// Same default that generateXBRL falls back to when the decimal property cannot be parsed.
		this.validationScale = -3;
	}

	@SuppressWarnings("unused")
	private class MultiPartInfo {
		private String reportId;
		private String reportLabel;
		private List<String> reportParts;
		private boolean mergeReports;

		public MultiPartInfo(String passedReportId) {
			this.reportId = passedReportId;
			this.mergeReports = false;
		}

		public void setReportLabel(String passedLabel) {
			this.reportLabel = passedLabel;
		}

		public void addReportPart(String reportPart) {
			// The list is created lazily, so registering a report id alone leaves it null and
			// keeps the whole-template path.
			if (reportParts == null) {
				reportParts = new ArrayList<>();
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
			this.mergeReports = passedMergeReports;
		}

		public boolean getMergeReports() {
			return mergeReports;
		}
	}

	
	
	public ValidationExcelReader getValidationXlsReader() {
		return validationXlsReader;
	}

	public void setValidationXlsReader(ValidationExcelReader validationXlsReader) {
		this.validationXlsReader = validationXlsReader;
	}
	public void setInstanceGenerator(Map<String, String> instanceGenerator) {
		this.instanceGenerator = instanceGenerator;
	}

	/** Sets the generic validation file name configured for the context. */
	public void populateGenericValidationMetaData() throws ValidationException {
		validationXlsReader.setValFileName(XpathQueryProperties.VAL_FILE.get(context));
	}
	/**
	 * Optional: Where applicable, allows for modifying output streams prior to the report rendering.
	 * 
	 * @param passedStreamProvider
	 */
	public void setStreamProvider(StreamProvider passedStreamProvider) {
		this.streamProvider = passedStreamProvider;
	}

	
	
	/**
	 * Mandatory: Define the path to the metric dictionary directory.
	 * @param directory
	 */
	public void setMetricDictDirectory(String directory) {
		context.setMetricDictDir(directory);
	}

	/**
	 * Mandatory: Define the location of domain dictionary and dimension
	 * dictionary.
	 * @param directory
	 */
	public void setDimsionDictDirectory(String directory) {
		context.setDimDomDictDir(directory);
	}

	/**
	 * Mandatory: Define the location of taxonomy master files.
	 * @param directory
	 */
	public void setTaxonomyFilesDirectory(String directory) {
		context.setTaxonomyMasterDir(directory);
	}

	/**
	 * Root directory for all API resource files.
	 * 
	 * @param directory
	 */
	public void setTaxonomyRoot(String directory) {
		context.setTaxonomyRoot(directory);
	}

	/**
	 * Optional: Sets the module href.
	 * 
	 * @param passedModHref
	 */
	public void setModuleHref(String passedModHref) {
		this.modHref = passedModHref;
		this.context.setModuleHref(modHref);
	}

	/** Returns the info for the given report id, creating and registering it when absent. */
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

	
		/**
	 * Optional: If you want to render report separately based on context value.
	 * (Ex-C0,C1,F1 de) Then specify each reporting context separately.
	 * 
	 * @param reportId - ID of the report.
	 * @param part - ID of this specific part of the report.
	 */
	public void addReportPart(String reportId, String part) {
		MultiPartInfo reportInfo = getMultiPartReportInfo(reportId);
		reportInfo.addReportPart(part);
	}


	/**
	 * Mandatory: Specify the template name (Ex-C_01.00) of the report. If there are multiple
	 * parts for this report, then separate API calls can be made to identify
	 * each part of the report.
	 * 
	 * @param paramReportId - ID of the report.
	 */
	public void setReportId(String paramReportId) {
		// Registers the id with no parts; adding parts later switches it to per-part rendering.
		getMultiPartReportInfo(paramReportId);
	}


	/**
	 * Mandatory: Sets the validation results that are input for the
	 * generateXBRL()/ GenerateExcel() methods.
	 * 
	 * @param paramValRes - ValidationResultList representing the results of validation
	 */
	public void setValidationResultList(ValidationResultList paramValRes) {
		this.validationResultList = paramValRes;
	}

	/**
	 * Sets the OutputStream for the Excel output. The OutputStream must be closed by the calling application.
	 * 
	 * @param passedOutputStream
	 */
	public void setOutputStreamForExcel(OutputStream passedOutputStream) {
		this.outStreamForExcel = passedOutputStream;
	}

	/**
	 * Sets the OutputStream for the XBRL output. The OutputStream must be closed by the calling application.
	 * 
	 * @param passedOutputStream
	 */
	public void setOutputStreamForXBRL(OutputStream passedOutputStream) {
		this.outStreamForXBRL = passedOutputStream;
	}

	/**
	 * Generate the XBRL file for given report.
	 * 
	 * @param xbrlProperties - Properties read from the xbrlproperties file.
	 * @throws ValidationException - For any errors or issues
	 */
	public void generateXBRL(XBRLProperties xbrlProperties) throws ValidationException {
		generateXBRL(xbrlProperties, null);
	}

	/**
	 * Returns null when no StreamProvider is set, so callers then pass a null stream to the
	 * renderer.
	 */
	private OutputStream getStream(String fileName) {
		OutputStream outStream = null;
		if (this.streamProvider != null) {
			outStream = this.streamProvider.getStream(fileName);
		}
		return outStream;
	}

	/**
	 * Steps: default the module href, build the processor, pick the scale and stream, add each
	 * report's locators, apply filing settings, render, then keep the duplicate points for later
	 * Excel and error-list calls.
	 */
	public void generateXBRL(XBRLProperties xbrlProperties, String xbrlName) throws ValidationException {

		if (this.modHref == null) {
			this.setModuleHref(xbrlProperties.getPropertyValue("XBRL_SCHEMA_REF"));
		}
		XBRLProcessor xbrlProcessor = new XBRLProcessor(context);
		xbrlProcessor.setXBRLProperties(xbrlProperties);;
		xbrlProcessor.setXbrlReportPath(reportPath);
		// Any value Integer.parseInt rejects, including null, resets the scale to -3 rather than
		// failing the render.
		try {
			validationScale = Integer.parseInt(xbrlProperties.getPropertyValue("XBRL_DECIMAL_M"));
		} catch (NumberFormatException ex) {
			validationScale = -3; //default value
		}

		// An explicit XBRL stream wins; otherwise the provider is asked with xbrlName, which is
		// null for the one-argument overload.
		if (outStreamForXBRL == null) {
			outStreamForXBRL = getStream(xbrlName);
		}
		
		xbrlProcessor.setXbrlReportStream(outStreamForXBRL);


		if (xbrlName != null)
			xbrlProcessor.setXbrlReportName(xbrlName);
		
		// Each registered report contributes only locators whose cell is valid for its template,
		// as filtered by getLocatorList.
		for (MultiPartInfo oneReportInfo : reportInfo) {
			List<Locator> locList = getLocatorList(oneReportInfo.getReportId(),oneReportInfo.getReportParts());
			xbrlProcessor.addReport(oneReportInfo.getReportId(), locList);
		}
		xbrlProcessor.setFilingFalseSheets(getFilingFalseSheets());
		xbrlProcessor.setFiledFlag(setFiledFlag());
		xbrlProcessor.setInstanceGenerator(this.instanceGenerator);
		xbrlProcessor.render();
		// Stored so that generateExcel and getErrorList can add duplicate-point errors afterwards.
		dupChkList = xbrlProcessor.getDuplicateDataPoints();
		regulatoryReport = this;
	}
	/**
	 * Returns true only when XBRLConfig.properties exists under the root folder and its
	 * showFindFiled value equals "true" ignoring case; a missing file gives false, and read
	 * failures are rethrown as ValidationException.
	 */
	private boolean setFiledFlag() throws ValidationException {
		try {
			String rootPath=	context.getRootFolder();
			File configFile = new File(rootPath+File.separator+"XBRLConfig.properties");
			if(!configFile.exists()) {
				return false;
			}
			 Properties prop = new Properties();
			 try (FileInputStream input = new FileInputStream(configFile)) {
				 prop.load(input);
			 }
		 String value	= prop.getProperty("showFindFiled");
		 if("true".equalsIgnoreCase(value)) {
			 return true;
		 }
		}catch(FileNotFoundException e) {
			throw new ValidationException(e.getLocalizedMessage());
		} catch (IOException e) {
			throw new ValidationException(e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * A report with no parts is treated as a single part named by its id; otherwise locators from
	 * every part are concatenated in part order, each kept only if its cell appears in that part's
	 * valid cells.
	 */
	private List<Locator> getLocatorList(String tempId,List<String> reportParts) throws ValidationException {
		List<Locator> locList = new ArrayList<>();
		if(reportParts == null) {
			ReportMetaData reportMetaData = new ReportMetaData(context);
			reportMetaData.addReportPart(tempId);				
			reportMetaData.setReportData(getReportData(tempId,tempId));
			List<Locator> allLocList = reportMetaData.getFlattenedDataMapwithValues();
			List<CellLocator> validLocList = getValidCells(tempId,tempId);
			for (Locator loc : allLocList) {
				// List.contains on the valid-cell list, so each locator costs a linear scan of it.
				if (validLocList.contains(loc.getCell())) {
					locList.add(loc);
				}
			}
		} else {
			for(String part : reportParts)	 {
				ReportMetaData reportMetaData = new ReportMetaData(context);
				reportMetaData.addReportPart(part);				
				reportMetaData.setReportData(getReportData(tempId,part));
				List<Locator> allLocList = reportMetaData.getFlattenedDataMapwithValues();
				List<CellLocator> validLocList = getValidCells(tempId,part);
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
	 * Same preparation as generateExcel, but returns the generic check results instead of
	 * rendering.
	 */
	public List<GenValResult> generateGnereicValidationResults() throws ValidationException {
		context.validate();
		populateGenericValidationMetaData();
		return runAllGenericChecks();
		
	}
	 
	/**
	 * Generate the Excel file for given report.
	 * @throws ValidationException  - For any errors or issues
	 */
	public void generateExcel() throws ValidationException {
		context.validate();
		populateGenericValidationMetaData();
		runGenericChecks();
		populateWarnSet();
		for(MultiPartInfo oneReportInfo : reportInfo) {
			generateExcelForOneTemplate(oneReportInfo.getReportId(),oneReportInfo);
		}
	}

	private void populateWarnSet() throws ValidationException {
		// Takes the non-blocking ids from the validation workbook; this replaces any set given
		// earlier through setNonBlockingVals.
		List<String> warnList =  validationXlsReader.getNonBlockingValidations();
		getWarningSetWithTaxonomyPref(warnList);
	}

	private void getWarningSetWithTaxonomyPref(List<String> warnList) throws ValidationException {
		// Reset on every call, so a null list leaves an empty set and no earlier warnings survive.
		this.warnSet = new HashSet<>();
		if(warnList == null) {
			return;
		}
		for(String warn : warnList) {
			// For example, a taxonomy prefix "T" and id "v1" produce "T_v1".
			String valWithPref =  String.format("%s_%s",XpathQueryProperties.TAXONOMY_PREF.get(context),warn);
			this.warnSet.add(valWithPref);
		}
	}

	/**
	 *  Optional: Sets the scale value for monetary facts used in generic validations. Default is -3.
	 * @param scale	
	 */
	public void setScaleForMonetaryFacts(int scale) {
		this.validationScale = scale;
	}
	
	private void runGenericChecks() throws ValidationException {
		
		// When checks are suppressed or there is no multi-report data, genericErrors keeps
		// whatever value it had before.
		if (!genericChecksFlag) {
			return;
		}
		
		if (multiReportsData == null) {
			return;
		}

		// Same object as multiReportsData, so the related sources added below change the caller's
		// data object too.
		MultiReportDataUtil reportDataUtil = (MultiReportDataUtil) multiReportsData;
		if(this.relatedDataSrc != null) {
			for (Map.Entry<String, ReportData> entry : this.relatedDataSrc.getDataList()) {
				reportDataUtil.addDataSource(entry.getKey(), entry.getValue());
			}
		}
		
		
		Map<String, GenericValidation> valInfo = this.validationXlsReader.getValInfo();
		GenericValidationProcessor valProc = new GenericValidationProcessor(context);
		valProc.setValidationInfoMap(valInfo);
		valProc.setMultiReportData(reportDataUtil);
		valProc.setScaleForMonetaryFacts(validationScale);
		valProc.runAssertions();
		
		// Read later per report or part through getGenericErrorsForReport.
		genericErrors = valProc.getReportErrors();
	}
	/**
	 * Same flow as runGenericChecks but returns the assertion results; an empty list means checks
	 * were suppressed or no multi-report data was set.
	 */
	public List<GenValResult> runAllGenericChecks() throws ValidationException {
		 List<GenValResult> results = new ArrayList<GenValResult>();;
		if (!genericChecksFlag) {
			return results;
		}
		
		if (multiReportsData == null) {
			return results;
		}

		MultiReportDataUtil reportDataUtil = (MultiReportDataUtil) multiReportsData;
		if(this.relatedDataSrc != null) {
			for(Map.Entry<String, ReportData> entry : relatedDataSrc.getDataList()) {
				reportDataUtil.addDataSource(entry.getKey(),entry.getValue());
			}
		}

		Map<String, GenericValidation> validationXlsInfoMap = this.validationXlsReader.getValInfo();
		GenericValidationProcessor genericValidationProcessor = new GenericValidationProcessor(context);
		genericValidationProcessor.setValidationInfoMap(validationXlsInfoMap);
		genericValidationProcessor.setMultiReportData(reportDataUtil);
		genericValidationProcessor.setScaleForMonetaryFacts(validationScale);
		 results = genericValidationProcessor.runAssertions();
		this.genericErrors = genericValidationProcessor.getReportErrors();
		return results;
	}

	/**
	 * Null when no check run has completed or no errors were recorded for that id; convertToErList
	 * and the renderer receive this null.
	 */
	private Map<CellLocator, List<ErrorMsg>> getGenericErrorsForReport(String report) {
		if (genericErrors == null) {
			return null;
		}
		return genericErrors.get(report);
	}

	/**
	 * Optional: If true, the system will not perform generic validation checks; by
	 * default it performs them and adds errors into Excel report accordingly
	 * 
	 * @param indicator
	 */
	public void suppressGenericChecks(boolean indicator) {		
		// The flag is stored inverted: passing true disables the checks.
		genericChecksFlag = !indicator;	
	}


	private void generateExcelForOneTemplate(String reportId, MultiPartInfo reportInfo) throws ValidationException {
		// No parts: the report id is also used as the part id for data, valid cells and generic
		// errors, and the registered label (possibly null) is passed on.
		if(reportInfo.getReportParts() == null) {
			ReportMetaData reportMetaData = new ReportMetaData(context);
			reportMetaData.addReportPart(reportId);
			generateReportForOnePart(reportId, reportId, reportMetaData, reportInfo.getReportLabel(),
					getValidCells(reportId,reportId),getGenericErrorsForReport(reportId));
		} else {
			generateMultiPartReport(reportId,reportInfo);
		}
	}

	private void generateMultiPartReport(String reportId, MultiPartInfo reportInfo) throws ValidationException {
		// Merged mode renders every part into one workbook named by the report id; the label falls
		// back to a lookup through a helper that is created once and reused.
		if(reportInfo.getMergeReports()) {
			ReportMetaData reportMetaData = new ReportMetaData(context);
			reportMetaData.setReportParts(reportInfo.getReportParts());
			String reportLabel = reportInfo.getReportLabel();
			if(reportLabel == null) {
				if(reportLabelUtility == null) {
					reportLabelUtility = new ReportLabelXpathQueryHelper(context);
				}
				reportLabel = reportLabelUtility.getLabel(reportId);
			}
			List<CellLocator> validCells = new ArrayList<>();
			Map<CellLocator, List<ErrorMsg>> errMap = new HashMap<>();
			// Valid cells are concatenated across parts; error maps are joined with putAll, so for
			// a cell present in two parts the later part's list replaces the earlier one.
			for(String reportPart : reportInfo.getReportParts()) {
				validCells.addAll(getValidCells(reportId,reportPart));
				Map<CellLocator, List<ErrorMsg>> locErrMap = getGenericErrorsForReport(reportPart);
				if(locErrMap != null) {
					errMap.putAll(locErrMap);
				}
			}
			generateReportForOnePart(reportId, reportId, reportMetaData, reportLabel,validCells,errMap);
		} else {
			// Separate mode renders each part on its own, with a null label and the stream chosen
			// for that part name.
			for(String reportPart : reportInfo.getReportParts()) {
				ReportMetaData reportMetaData = new ReportMetaData(context);
				reportMetaData.addReportPart(reportPart);
			 generateReportForOnePart(reportId,reportPart, reportMetaData,null,getValidCells(reportId,reportPart),
						getGenericErrorsForReport(reportPart));
			} 
		}
	}

	/**
	 * Builds a renderer for one workbook; if an Excel stream was set, every part writes to that
	 * same stream, otherwise the provider is asked once per part name.
	 */
	private void generateReportForOnePart(String reportId,String reportPart, ReportMetaData reportMetaData,
			String label,List<CellLocator> validCells, Map<CellLocator, List<ErrorMsg>> genMap) throws ValidationException {

		TaxonomyExcelRenderer excelRenderer = new TaxonomyExcelRenderer(context);

		TableTree reportTree = null;
		ReportData oneReportData = getReportData(reportId,reportPart);
		excelRenderer.setReportData(oneReportData);
		OutputStream reportStream = this.outStreamForExcel;
		if(reportStream == null) {
			reportStream = getStream(reportPart);
		}
		excelRenderer.setOutputStream(reportStream);
		excelRenderer.setReportPath(reportPath);
		// The metadata must have its data before fetchReportTree is called.
		reportMetaData.setReportData(oneReportData);

		reportTree = reportMetaData.fetchReportTree();
		excelRenderer.setReportTable(reportTree);
		excelRenderer.setReportFileName(reportPart);
		excelRenderer.setReportLabel(label);
		excelRenderer.setSheetCodeMap(sheetCodeMap);
		excelRenderer.setWarnColor(warnColor);
		excelRenderer.setErrorColor(errorColor);

		// Duplicate points are looked up by report id, not by part, so each part of a report gets
		// the same duplicate errors.
		if (dupChkList != null) {
			Map<CellLocator, List<ErrorMsg>> dupErrors = getDupPointsForReport(reportId);
			excelRenderer.setDuplicateValues(getDupDataForReport(reportId));
			excelRenderer.addErrors(dupErrors);
		}
		excelRenderer.setValidCells(validCells);
		excelRenderer.addErrors(genMap);
		// Explicit ReportErrors take precedence; only without them are validation results
		// converted through the adapter using warnSet.
		if(reportErrors != null) {
			excelRenderer.setReportErrors(reportErrors);
		} else {
			excelRenderer.addErrors(getReportErrorsAndWarnings(reportMetaData,reportPart));
		}

		excelRenderer.render();
	}
	
	/**
	 * Keeps the duplicates whose suppressed report id equals reportId; requires dupChkList to be
	 * non-null.
	 */
	private List<DuplicateDataPoints> getDupDataForReport(String reportId) {
		List<DuplicateDataPoints> dupList = new ArrayList<>();
		for (DuplicateDataPoints dup : dupChkList) {
			if (dup.getSuppressedRptId().equals(reportId)) {
				dupList.add(dup);
			}
		}
		return dupList;
	}

	
	/**
	 * Groups duplicate messages by the suppressed cell; each one becomes a non-warning ErrorMsg,
	 * and several duplicates on one cell share a list.
	 */
	private Map<CellLocator, List<ErrorMsg>> getDupPointsForReport(String reportId) {

		Map<CellLocator, List<ErrorMsg>> dupErrMap = new HashMap<>();
		for (DuplicateDataPoints dup : dupChkList) {
			CellLocator loc = null;
			if (dup.getSuppressedRptId().equals(reportId)) {
				loc = dup.getSuppressedLocator().getCell();
			}
			if (loc != null) {
				List<ErrorMsg> dupMsgList = dupErrMap.get(loc);
				if (dupMsgList == null) {
					dupMsgList = new ArrayList<>();
					dupErrMap.put(loc, dupMsgList);
				}
				dupMsgList.add(new ErrorMsg(dup.getErrorMessage(), false));
			}
		}
		return dupErrMap;

	} 


	/**
	 * The first multi-report entry whose key equals the report id or the part id wins, in the data
	 * list's iteration order; e.g. an entry keyed by the report id serves every part of that
	 * report.
	 */
	private ReportData getReportData(String reportId, String reportPart) throws ValidationException {
		ReportData locReportData = this.reportData;
		if(multiReportsData != null) {
			for(Map.Entry<String, ReportData> reportDataKey : multiReportsData.getDataList()) {
				if(reportId.equals(reportDataKey.getKey()) || reportPart.equals(reportDataKey.getKey())) {
					locReportData = reportDataKey.getValue();
					break;		
				}
			}
		}
				
		// With no match and no fallback data, fails with the localized RPT_DATA_NULL message
		// formatted with the report id.
		if(locReportData == null) {
			String errorMessage = MessageFormat.format(ResourceBundleEnum.RPT_DATA_NULL.getResource(context.getLocale()),
					reportId);
			throw new ValidationException(errorMessage);
		}
		return locReportData;
	}

	/**
	 * Converts validationResultList into per-cell messages for this part, marking ids in warnSet
	 * as warnings.
	 */
	private Map<CellLocator, List<ErrorMsg>> getReportErrorsAndWarnings(ReportMetaData reportMetaData,String reportPart) throws ValidationException {
		XbrlDpmAdapter adpt = new XbrlDpmAdapter();
		adpt.setReportMetaData(reportMetaData);
		adpt.setNonBlockingVals(this.warnSet);
		return adpt.convertToDpm(this.validationResultList);
	}


	/**
	 * Mandatory:  ReportData represents the contents of the input reports.
	 * It is used when no MultiReportsData entry matches the report.
	 * 
	 * @param passedReportData
	 */
	public void setReportData(ReportData passedReportData) {
		this.reportData = passedReportData;
	}


	/**
	 * Optional: ReportErrors to render into the Excel report. When set, they are used
	 * instead of the errors derived from the validation results.
	 * 
	 * @param passedReportErrors
	 */
	public void setReportErrors(ReportErrors passedReportErrors) {
		this.reportErrors = passedReportErrors;		
	}
	
	public void setReportPath(String passedReportPath) {
		this.reportPath = passedReportPath;
		
	}
	
	public void setMultiReportsData(MultiReportsData passedData) {
		this.multiReportsData = passedData;
	}

	/**
	 * Has no effect; use setMergeReportParts(String, boolean) instead.
	 * 
	 * @param passedMergeReportParts
	 */
	public void setMergeReportParts(boolean passedMergeReportParts) {
		
	}
	
	/**
	 * Registers the report id when needed, so it can be called before or after adding parts.
	 */
	public void setMergeReportParts(String reportId,boolean passedMergeReportParts) {
		
		MultiPartInfo reportInfo = getMultiPartReportInfo(reportId);
		reportInfo.setMergeReports(passedMergeReportParts);

	}
	
	/**
	 * With no parts given, the report is registered but reportParts stays null and the whole
	 * template is rendered.
	 */
	public void setReportIdWithParts(String passedReportId,String ... parts) {		
		getMultiPartReportInfo(passedReportId);
		for(String onePart : parts) {
			addReportPart(passedReportId, onePart);
		}
	}


	/**
	 * Optional - Used to get list of rendering Errors/Warnings for the report as a list.
	 * @return the errors and warnings of all registered reports
	 * @throws ValidationException   - For any errors or issues
	 */
	public List<ErrorDetail> getErrorList() throws ValidationException {
		List<ErrorDetail> errorList = new ArrayList<>();
		context.validate();
		for(MultiPartInfo oneReportInfo : reportInfo) {
			errorList.addAll(getErrorListForAPart(oneReportInfo.getReportId(),oneReportInfo));
		}
		return errorList;
	}

	/**
	 * Mirrors generateExcelForOneTemplate: a report without parts uses its id as the part id;
	 * merge settings are not applied here.
	 */
	private List<ErrorDetail> getErrorListForAPart(String reportId, MultiPartInfo reportInfo)
			throws ValidationException {
		List<ErrorDetail> errorList = null;
		
		if(reportInfo.getReportParts() == null) {
			ReportMetaData reportMetaData = new ReportMetaData(context);
			reportMetaData.addReportPart(reportId);		
			ReportData oneReportData = getReportData(reportId,reportId);
			reportMetaData.setReportData(oneReportData);
			errorList = getErrorListFromAdpt(reportMetaData,reportId,reportId);
		} else {
			errorList = getErrorList(reportId, reportInfo);
		}
		return errorList;
	}

	private List<ErrorDetail> getErrorList(String reportId, MultiPartInfo reportInfo) throws ValidationException {
		List<ErrorDetail> errorList = new ArrayList<>();
		
		for(String reportPart : reportInfo.getReportParts()) {
			ReportMetaData reportMetaData = new ReportMetaData(context);
			reportMetaData.addReportPart(reportPart);
			ReportData oneReportData = getReportData(reportId,reportPart);
			reportMetaData.setReportData(oneReportData);
			errorList.addAll(getErrorListFromAdpt(reportMetaData,reportId,reportPart));
		} 
		return errorList;
	}

		/**
		 * Combines adapter, duplicate and generic errors for one part; duplicate and generic
		 * errors are looked up by report id, so with several parts the same ones are repeated for
		 * each part.
		 */
		private List<ErrorDetail> getErrorListFromAdpt(ReportMetaData reportMetaData, String reportId, String reportPart) throws ValidationException {

		XbrlDpmAdapter adpt = new XbrlDpmAdapter();
		adpt.setReportMetaData(reportMetaData);
		adpt.setNonBlockingVals(this.warnSet);
		List<ErrorDetail> errList = convertToErList(adpt.convertToDpm(this.validationResultList),reportId,reportPart );
		// getDupPointsForReport iterates dupChkList directly, so duplicates are only added once
		// generateXBRL has run.
		if (dupChkList != null) {
			errList.addAll(convertToErList(getDupPointsForReport(reportId), reportId, reportPart));
		}
		errList.addAll(convertToErList(getGenericErrorsForReport(reportId), reportId, reportPart));
		return errList;
	}

	/**
	 * Produces one ErrorDetail per message, so a cell with two messages yields two entries; a null
	 * map yields an empty list.
	 */
	private List<ErrorDetail> convertToErList(Map<CellLocator, List<ErrorMsg>> errorMap, String reportId, String reportPart) {
		List<ErrorDetail> errorList = new ArrayList<>();
		if (errorMap == null) {
			return errorList;
		}
		for (Map.Entry<CellLocator, List<ErrorMsg>> err : errorMap.entrySet()) {
			for(ErrorMsg msg : err.getValue()) {
				ErrorDetail errObj = new ErrorDetail();
				errObj.setReportId(reportId);
				errObj.setErrorLocator(err.getKey());
				errObj.setReportPart(reportPart);
				errObj.setErrorMessage(msg.getMessage());
				if(msg.isWarning()) {
					errObj.setWarning();
				}
				errorList.add(errObj);
			}
		}
		return errorList;
	}

	public void setOutputStream(OutputStream passedOutputStream) {
	}

	/**
	 * java.awt.Color rejects components outside 0 to 255 with IllegalArgumentException.
	 */
	public void setWarnColorRGB(int red,int green, int blue) {
		this.warnColor = new Color(red,green,blue);
	}
	public void setErrorColorRGB(int red,int green, int blue) {
		this.errorColor = new Color(red,green,blue);
	}
	
	/**
	 * Replaces warnSet with the prefixed ids; generateExcel rebuilds it from the validation
	 * workbook, so this only affects getErrorList.
	 */
	public void setNonBlockingVals(List<String> passedList) throws ValidationException {
		
		getWarningSetWithTaxonomyPref(passedList);
	}


	public List<DuplicateDataPoints> getDupChkList() {
		return dupChkList;
	}
	


	
	/**
	 * Builds metadata that lists all possible cells for the part, with its data attached, and lets
	 * the definition-file helper choose which of those cells are valid.
	 */
	private List<CellLocator> getValidCells(String reportId,String reportPart) throws ValidationException {
		DefFileXpathQueryHelper defFile = new DefFileXpathQueryHelper(context);
		defFile.setReportPart(reportPart);
		ReportMetaData metaData = new ReportMetaData(context);
		metaData.setGetAllPossibleCells(true);
		metaData.addReportPart(reportPart);
		metaData.setReportData(getReportData(reportId,reportPart));
		return defFile.getValidCells(metaData.getFlattenedDataMap());
	}
	/**
	 *  Returns the sheet Codes
	 * @return the sheet code map
	 */
	public Map<String,Map<String,String>> getSheetCodes() {
		return sheetCodeMap;
	}
	
	/**
	 *  Sets the sheet codes.
	 * @param sheetCodeMap
	 */
	public void setSheetCodes(Map<String,Map<String,String>> sheetCodeMap) {
		// Passed unchanged to each Excel renderer.
		this.sheetCodeMap = sheetCodeMap;
	}
	
	public void setFilingFalseSheets(Set<String> filingIndicatorSheets) {		
		filingFalseSheets=filingIndicatorSheets;
		
	}
	public Set<String> getFilingFalseSheets(){
		return filingFalseSheets;
	}


	public MultiReportsData getRelatedDataSrc() {
		return relatedDataSrc;
	}

	public void setRelatedDataSrc(MultiReportsData relatedDataSrc) {
		this.relatedDataSrc = relatedDataSrc;
	}
	
	public void setRelatedMultiReportsData(MultiReportDataUtil relatedDataSrc) {
		setRelatedDataSrc(relatedDataSrc);
	}

	/**
	 * Prints every field, including the streams and data objects, through their own toString.
	 */
	@Override
	public String toString() {
		return "RegulatoryReport [context=" + context + ", reportData=" + reportData + ", reportErrors=" + reportErrors
				+ ", validationResultList=" + validationResultList + ", outStreamForExcel=" + outStreamForExcel
				+ ", outStreamForXBRL=" + outStreamForXBRL + ", streamProvider=" + streamProvider + ", errorColor="
				+ errorColor + ", warnColor=" + warnColor + ", warnSet=" + warnSet + ", dupChkList=" + dupChkList
				+ ", reportLabelUtility=" + reportLabelUtility + ", validationXlsReader=" + validationXlsReader
				+ ", genericErrors=" + genericErrors + ", validationScale=" + validationScale + ", sheetCodeMap="
				+ sheetCodeMap + ", reportInfo=" + reportInfo + ", multiReportsData=" + multiReportsData
				+ ", relatedDataSrc=" + relatedDataSrc + ", reportPath=" + reportPath + ", genericChecksFlag="
				+ genericChecksFlag + ", modHref=" + modHref + ", filingFalseSheets=" + filingFalseSheets
				+ ", instanceGenerator=" + instanceGenerator + "]";
	}
	
	
}
