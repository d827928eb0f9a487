package com.ralnoro.risk.common.regrpt.xbrlrend;

import com.ralnoro.risk.common.regrpt.rptrend.elements.Locator;
import com.ralnoro.risk.common.regrpt.rptrend.elements.XbrlLocator;
import com.ralnoro.risk.common.regrpt.xbrlrend.element.ContextElement;
import com.ralnoro.risk.common.regrpt.xbrlrend.element.DataElement;
import com.ralnoro.risk.common.regrpt.xbrlrend.element.FilingIndicatorsElement;
import com.ralnoro.risk.common.regrpt.xbrlrend.element.SchemaRefElement;
import com.ralnoro.risk.common.regrpt.xbrlrend.element.UnitElement;
import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The main class for helping and processing the XBRL report. User need to call the constructor with RegulatoryContext
 * and then make a call to render method.
 */
public class XBRLProcessor {

	/** List of context in the XBRL report */
	private List<ContextElement> contextList = new ArrayList<ContextElement>();

	/** map for Key->DataElement */
	private Map<String, DataElement> dataElementMap = new HashMap<String, DataElement>();

	/** List of report Ids in this XBRLProcessor for which XBRL report will be generated. */
	private List<String> reportIdList;

	/** the path where the report will be generated as a string. xbrlReportStream and this can be same, but one is a path the other is a stream */
	private String xbrlReportPath;

	/** the stream where the report will be generated as a Stream */
	private OutputStream xbrlReportStream;

	/** The name of the report without extension. */
	private String xbrlReportName;

	/** The XBRL properties used to generate the XBRL report */
	private XBRLProperties properties;

	/** the NameSpaceUtil used in the XBRL report */
	private NameSpaceUtil nsUtil;

	/** The List of duplicate data points found in the report generation process. All the duplicate data points are captured here, which can be displays later as validation
	 * results. */
	private List<DuplicateDataPoints> dupChkList;
	
	 /** filingFalseSheets in this XBRLProcessor for which filing false indications are to be generated. */
	private Set<String> filingFalseSheets;
	
	/** Filed flag passed on to the filing indicators of the document */
	private boolean isFiledFlag;

	public boolean isFiledFlag() {
		return isFiledFlag;
	}

	public void setFiledFlag(boolean isFiledFlag) {
		this.isFiledFlag = isFiledFlag;
	}
	
	

	/**
	 * The constructor for the default XBRLProcessor. this will be used for processing the XBRL reports by loading the data and other properties with the help of the input
	 * regulatoryContext.
	 * 
	 * @param regulatoryContext
	 *            the regulatoryContext to be used to load the data for processing
	 * @throws ValidationException
	 *             thrown when there is any validation error found when preparing the XBRL context
	 */
	public XBRLProcessor(RegulatoryContext regulatoryContext) throws ValidationException {
		nsUtil = new NameSpaceUtil();
		nsUtil.setNamespaceLoader(regulatoryContext);
		// Metrics and dimensions are loaded into static utilities here, so a later processor
		// replaces them for all users.
		MetricsUtil.instanciate(regulatoryContext);
		DimensionUtil.instanciateDimensions(regulatoryContext);
		dupChkList = new ArrayList<DuplicateDataPoints>();
	}

	/**
	 * Sets the xbrlReportPath to the value passed in xbrlReportPath
	 * 
	 * @param xbrlReportPath
	 */
	public void setXbrlReportPath(String xbrlReportPath) {
		this.xbrlReportPath = xbrlReportPath;
	}

	/**
	 * Sets the xbrlReportStream to the stream passed in xbrlStream
	 * 
	 * @param xbrlStream
	 */
	public void setXbrlReportStream(OutputStream xbrlStream) {
		xbrlReportStream = xbrlStream;
	}

	/**
	 * Sets the xbrlReportName to the value passed in xbrlReportName
	 * 
	 * @param xbrlReportName
	 */
	public void setXbrlReportName(String xbrlReportName) {
		this.xbrlReportName = xbrlReportName;
	}

	/**
	 * sets the list of the report Ids which needs to be processed. These reports will be processed and will be a part of XBRL report
	 * 
	 * @param passedReportId
	 *            report id to be processed
	 */
	public void setReportId(String passedReportId) {
		if (reportIdList == null) {
			this.reportIdList = new ArrayList<String>();
		}
		// Ids are stored upper-cased for filing indicators, while the report map keeps the id as
		// passed.
		this.reportIdList.add(passedReportId.toUpperCase());
	}

	/**
	 * Get up fo FilingIndicatorsElement for all the XBRL reports found in the list of report Ids.
	 * 
	 * @return a FilingIndicatorsElement object which can be used for XBRL report
	 */
	private FilingIndicatorsElement getFilingIndicatorsElement() {
		FilingIndicatorsElement indicatorsElement = new FilingIndicatorsElement(nsUtil);
		// Throws NullPointerException if no report was added; render checks this first.
		for (String tempId : reportIdList) {
			indicatorsElement.addFilingIndicator(tempId);
		}
		return indicatorsElement;
	}

	/**
	 * Get the list of all the unitElements which should be used for the XBRL report.
	 * 
	 * @return List of UnitElements defined for the report
	 */
	public List<UnitElement> getUnitList() {
		List<UnitElement> unitList = new ArrayList<UnitElement>();
		unitList.add(UnitElement.getPureUnit(properties, nsUtil));
		unitList.add(UnitElement.getUnit(properties, nsUtil));
		return unitList;
	}

	/**
	 * Gets the SchemaRefElement used for the the XBRL report
	 * 
	 * @return SchemaRefElement used in the report
	 */
	public SchemaRefElement geSchemaRefElement() {
		return new SchemaRefElement(properties, nsUtil);
	}

	/**
	 * Sets the XBRL properties used for generating the report
	 */
	public void setXBRLProperties(XBRLProperties properties) {
		this.properties = properties;
	}

	/**
	 * Used for help keeping the data elements instantiated by passing the list of reports and their respective Locator objects. All the Locator objects for that specific
	 * report should be passed in as a List. The Key for the map is the report ID.
	 */
	private Map<String, List<Locator>> reportMap = new HashMap<String, List<Locator>>();

	/**
	 * The service to add a report ID and their respective locators so as to process them for the XBRL
	 * 
	 * @param reportId
	 *            The report ID to be processed
	 * @param locatorList
	 */
	public void addReport(String reportId, List<Locator> locatorList) {
		setReportId(reportId);
		// A second call with the same id replaces its locators but adds the id to the list again.
		reportMap.put(reportId, locatorList);
	}

	int contexCount = 0;

	private Map<String, String> instanceGenerator;

	/**
	 * @param instanceGenerator
	 *            the instanceGenerator to set
	 */
	public void setInstanceGenerator(Map<String, String> instanceGenerator) {
		this.instanceGenerator = instanceGenerator;
	}

	/**
	 * process all the reports which were added using {@link #addReport(String, List)}
	 * 
	 * @throws ValidationException
	 */
	public void processReports() throws ValidationException {
		// Context ids restart at c0 on each run; render clears the context list to match.
		contexCount = 0;
		for (Map.Entry<String, List<Locator>> reportMetaData : reportMap.entrySet()) {
			processReport(reportMetaData.getKey(), reportMetaData.getValue());
		}
		// Blanks are checked only after all reports are processed, so a blank can be compared with
		// a value from any report.
		for (Map.Entry<String, List<Locator>> reportMetaData : reportMap.entrySet()) {
			processDuplicateBlanks(reportMetaData.getKey(), reportMetaData.getValue());
		}
	}

	/**
	 * Method to create a context in the XBRL reports from the DataPointAdapter passed.
	 * 
	 * @param adapter
	 *            The DataPointAdapter object used for creating the XBRL context
	 * @param value
	 *            The value of the data point to be processed
	 * @param reportId
	 *            The report ID of the data point to be processed
	 */
	private void createContext(DataPointAdapter adapter, String value, String reportId) {

		ContextElement temContext = adapter.geContextElement("tempId");
		// The first context, c0, holds only the entity and period of the first data point, with no
		// scenario.
		if (contexCount == 0) {
			ContextElement contextElement = new ContextElement("c" + contexCount++, properties, nsUtil);
			contextElement.setEntityElement(temContext.getEntityElement());
			contextElement.setPeriodElement(temContext.getPeriodElement());
			contextList.add(contextElement);
		}
		
		// Contexts are reused by equality, so equal dimension sets across reports share one id.
		String contextId = getContextId(contextList, temContext);
		if (contextId == null) {
			contextId = "c" + contexCount++;
			temContext.setId(contextId);
			contextList.add(temContext);
		}
		
		DataElement toAdd = adapter.getDataElement(value, contextId, reportId);
		boolean duplicate = false;

		// A fact with the same key and a similar element is dropped; the first one added is kept
		// and a conflicting value is logged as a duplicate.
		DataElement dt = dataElementMap.get(toAdd.getKey());
		if (dt != null && dt.isSimilar(toAdd)) {
			duplicate = true;
			// Equal values are silently merged; only differing values are reported.
			if (!dt.getValue().equals(toAdd.getValue())) {
				DuplicateDataPoints dupChk = new DuplicateDataPoints();
				dupChk.setSustainedRptId(dt.getReportId());
				dupChk.setSustainedLocator(dt.getLocator());
				dupChk.setSustainedValue(dt.getValue());

				dupChk.setSuppressedRptId(toAdd.getReportId());
				dupChk.setSuppressedLocator(toAdd.getLocator());
				dupChk.setSuppressedValue(value);
				dupChkList.add(dupChk);
			}
		}
		if (!duplicate) {
			dataElementMap.put(toAdd.getKey(), toAdd);
		}
	}

	/**
	 * Method for collecting the duplicate data points found in the provided adapter's value.
	 * 
	 * @param adapter
	 *            the DataPointAdapter whose data needs to be checked for duplicates
	 * @param value
	 *            The value of the Locator to be used for identify the issues
	 * @param reportId
	 *            The report ID of the report being used value
	 */
	private void collectDuplicateForBlanks(DataPointAdapter adapter, String value, String reportId) {
		ContextElement temContext = adapter.geContextElement("tempId");
		// A blank whose context never received a fact cannot collide, so it is skipped.
		String contextId = getContextId(contextList, temContext);
		if (contextId == null) {
			return;
		}
		DataElement toAdd = adapter.getDataElement(value, contextId, reportId);

		DataElement dt = dataElementMap.get(toAdd.getKey());
		// A blank matching a stored fact of exactly "0" is not reported; any other value is.
		if (dt != null && !dt.getValue().equals("0")) {
			DuplicateDataPoints dupChk = new DuplicateDataPoints();
			dupChk.setSustainedRptId(dt.getReportId());
			dupChk.setSustainedLocator(dt.getLocator());
			dupChk.setSustainedValue(dt.getValue());

			dupChk.setSuppressedRptId(toAdd.getReportId());
			dupChk.setSuppressedLocator(toAdd.getLocator());
			dupChk.setSuppressedValue(value);
			dupChkList.add(dupChk);

		}

	}

	/**
	 * Method for collecting duplicates of the blank data points in the reports
	 * 
	 * @param reportId
	 *            The report ID of the data report
	 * @param locList
	 *            The list of the locators found in the report
	 * @throws ValidationException
	 *             Will be thrown when the report has data is incorrectly loaded
	 */
	private void processDuplicateBlanks(String reportId, List<Locator> locList) throws ValidationException {
		if (locList == null || locList.isEmpty()) {
			return;
		}

		DataPointAdapter adapter = null;
		for (Locator locator : locList) {
			if (locator == null) {
				continue;
			}
			XbrlLocator xbrlLocator = locator.getElement();
			if (xbrlLocator == null) {
				continue;
			}
			String metId = xbrlLocator.getConcept();

			if (metId == null) {
				continue;
			}

			adapter = new DataPointAdapter(locator, properties, nsUtil);
			String value = locator.getValue();
			// Check to collect blank in DuplicateDataPoints Error Report
			if (value == null || value.equals(".") || value.equals("")) {
				collectDuplicateForBlanks(adapter, value, reportId);
			}

		}
	}

	/**
	 * Method for processing the populated data reports
	 * 
	 * @param reportId
	 *            The report ID of the data report
	 * @param locList
	 *            The list of the locators found in the report
	 * @throws ValidationException
	 *             Will be thrown when the report has data is incorrectly loaded
	 */
	private void processReport(String reportId, List<Locator> locList) throws ValidationException {

		if (locList == null || locList.isEmpty()) {
			return;
		}

		DataPointAdapter adapter = null;
		for (Locator locator : locList) {
			if (locator == null) {
				continue;
			}
			XbrlLocator xbrlLocator = locator.getElement();
			if (xbrlLocator == null) {
				continue;
			}
			String metId = xbrlLocator.getConcept();

			if (metId == null) {
				continue;
			}

			adapter = new DataPointAdapter(locator, properties, nsUtil);
			String value = locator.getValue();
			// Check to avoid blank in XBRL output
			
			if (value == null || value.equals(".") || value.equals("")) {
			// Blank values produce no fact and no context.
			continue;
			}
			createContext(adapter, value, reportId);

		}
	}

	/**
	 * Renders ( generates) the required XBRL report. After the successful run of this method, the report will be available in the configured xbrlReportPath or in the
	 * xbrlReportStream.
	 * 
	 * @throws ValidationException
	 *             Thrown when the system runs into an exception scenario
	 * */
	public void render() throws ValidationException {

		if (reportIdList == null) {
			throw new ValidationException("Unable to locate the reports to be used for xbrl generation. Please check the input");
		}

		// Contexts and facts are reset per render, but duplicate reports accumulate across
		// renders.
		contextList.clear();
		dataElementMap.clear();

		processReports();

		writeXBRLInstance();

	}

	/**
	 * Gets the list of duplicate data points resolved in this XBRL report generation process. This is useful for displaying the duplicate value contradictions found in the
	 * process.
	 * 
	 * @return The List of duplicate data points
	 */
	public List<DuplicateDataPoints> getDuplicateDataPoints() {
		return dupChkList;
	}

	/**
	 * Get the Context ID for the input ContextElement. This method goes through all the already existing contexts. If the context is similar to any context in the list then
	 * that existing context ID is returned. If there is no context exists in the XBRL report for that input context, null is returned.
	 * 
	 * @param contextList
	 *            The list of contexts to processed
	 * @param temContext
	 *            The ContextElement whose existence need to be checked
	 * @return the Context ID found in the list
	 */
	private String getContextId(List<ContextElement> contextList, ContextElement temContext) {
		String contextId = null;
		for (ContextElement contextElement : contextList) {
			if (contextElement != null) {
				// Linear scan using ContextElement.equals; the first match wins.
				if (contextElement.equals(temContext)) {
					contextId = contextElement.getId();
					break;
				}
			}
		}
		return contextId;
	}

	/**
	 * Used for writing the XBRL instance to the disc or stream. This method builds the XBRL document and writes it.
	 * 
	 * @throws ValidationException
	 */
	private void writeXBRLInstance() throws ValidationException {
		XMLStreamWriter writer = XBRLWriter.getXMLStreamWriterWithPath(properties, xbrlReportPath, xbrlReportName, xbrlReportStream);
		// A null writer skips writing without an error.
		if (writer != null) {
			XBRLDocument document = new XBRLDocument(nsUtil);
			document.setRefElement(geSchemaRefElement());
			document.setUnitList(getUnitList());
			document.setContextList(contextList);
			document.setIndicatorsElement(getFilingIndicatorsElement());
			document.setDataMap(dataElementMap);
			document.setFilingFalseSheets(getFilingFalseSheets());
			try {
				document.setFiledFlag(isFiledFlag());
				document.writeXBRLDocument(writer,instanceGenerator);
				// The writer is closed here; an exception skips the close.
				writer.flush();
				writer.close();
			} catch (XMLStreamException e) {
				throw new ValidationException(e.getLocalizedMessage());
			}
		}
	}
	
	 public void setFilingFalseSheets(Set<String> filingIndicatorSheets) {
	        filingFalseSheets = filingIndicatorSheets;
	 }
	 public Set<String> getFilingFalseSheets() {
	    	return filingFalseSheets;
	 }

}
