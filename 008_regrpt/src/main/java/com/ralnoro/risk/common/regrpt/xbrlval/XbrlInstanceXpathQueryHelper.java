/*
 * Loads an XBRL instance document through XmlInstance and answers XPath/XQuery questions about its
 * facts for assertion processing. Setting a report walks every context, records each context's
 * dimension members in contextMap, and records contexts whose explicit members dimVal rejects in
 * invalidContexts. getMatchingFacts then takes one of two paths. With a concept name it fetches
 * the facts, matches the dimension filters in Java against contextMap, and runs the general
 * filters as per-fact queries. Without one it builds a single XQuery from the filters. Set a
 * report before any query, because both paths read the loaded document and the context maps.
 */
package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.xbrlval.assertion.XbrlExpressionProcessor;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.ConceptFilter;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.ExplicitDimensionFilter;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.Filter;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.GeneralFilter;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.ParentFilter;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.TypedDimensionFilter;
import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.Fact;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactFilter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import org.apache.log4j.Logger;

public class XbrlInstanceXpathQueryHelper {
	
	private XmlInstance xbrlFileInstance; // Instance of XbrlFile passed for Xpath processing
	
	/**
	 * Used to look up localized messages and the configured query templates in
	 * XpathQueryProperties.
	 */
	private RegulatoryContext context;
	
	/**
	 * Maps a context id to its dimension map (dimension id to member or typed value); a context
	 * without a scenario maps to an empty map.
	 */
	private Map<String, Map<String, String>> contextMap;
	
	/**
	 * Maps a context id to the explicit member value that dimVal rejected; a later rejected member
	 * in the same context replaces the earlier one.
	 */
	private Map<String, String> invalidContexts;
	
	/**
	 * Decides whether an explicit dimension member is valid; only explicit members are checked,
	 * never typed ones.
	 */
	private DimensionValuesMap dimVal;
	/**
	 * Regex for an xfi:fact-typed-dimension-value call whose first argument is the context item;
	 * whitespace is optional before the parenthesis and after it.
	 */
	private static String TYPED_DIM_ID = "xfi:fact-typed-dimension-value\\s?\\(\\s?\\.";
	/**
	 * Replacement text that puts a quoted literal in place of the context-item argument; the rest
	 * of the original call is left after it.
	 */
	private static String TYPED_DIM_FMT = "xfi:fact-typed-dimension-value(\"%s\"";
	private static String NILLED = "nilled";
	/**
	 * Predicate used in place of a test that mentions nilled; it selects children whose xsi:nil
	 * attribute is "true".
	 */
	private static String NILLPART = "/*[@xsi:nil=\"true\"]";
	private static String TESTPART = "[%s]";
	
	/**
	 * Fact path, then a contextRef predicate, then the filter test as a second predicate.
	 */
	private final String QUERY_PART = "%s[@contextRef='%s'][%s]";
	/**
	 * Same as QUERY_PART but casts the context-matched fact to xs:double first, so the test
	 * predicate applies to the numeric value.
	 */
	private final String DBL_QUERY_PART = "xs:double(%s[@contextRef='%s'])[%s]";
		
	/**
	 * Regex for a literal dot, used to split a file name at its extension.
	 */
	private static final String FILE_EXT = "\\.";
	private static Logger logger = Logger.getLogger(XbrlInstanceXpathQueryHelper.class);
	
	/**
	 * Only builds collaborators; no document is loaded and both maps stay empty until a report is
	 * set.
	 */
	public XbrlInstanceXpathQueryHelper(RegulatoryContext paramContext) throws ValidationException {
		
		context = paramContext;
		
		xbrlFileInstance = new XmlInstance(context);
		contextMap = new HashMap<String, Map<String, String>>();
		dimVal = new DimensionValuesMap(context);
		invalidContexts = new HashMap<String, String>();
	}
	
	/**
	 * A null name is rejected before the instance changes; otherwise the file is set and the
	 * context maps are filled from it.
	 */
	public void setReportInstance(String xbrlInstanceFileName) throws ValidationException {
		if (xbrlInstanceFileName == null) {
			throw new ValidationException(ResourceBundleEnum.INVALID_REPORT.getResource(context));
		}
		xbrlFileInstance.setFileName(xbrlInstanceFileName);
		popMaps();
	}
	
	/**
	 * Same as setReportInstance but reads the report from a stream; null is rejected before the
	 * instance changes.
	 */
	public void setReportStreamSource(StreamSource streamSource) throws ValidationException {
		if (streamSource == null) {
			throw new ValidationException(ResourceBundleEnum.INVALID_REPORT.getResource(context));
		}
		xbrlFileInstance.setStreamSource(streamSource);
		popMaps();
	}
	/**
	 * @return the invalidContexts
	 */
	public Map<String, String> getInvalidContexts() {
		return invalidContexts;
	}
	
	/**
	 * Fills contextMap and invalidContexts from the loaded document; neither map is emptied first.
	 */
	private void popMaps() {
		
		XdmNode document = xbrlFileInstance.getDocument();
		Iterator<XdmItem> xbrlItems = document.axisIterator(Axis.CHILD, new QName(XmlResources.XBRLI.get(), XmlResources.XBRL_URI
				.get(), XmlResources.XBRL.get()));
		// next() is called without hasNext(), so a document with no such root child throws
		// NoSuchElementException here.
		XdmNode xbrlNode = (XdmNode) xbrlItems.next(); // Node "xbrl".
		
		Iterator<XdmItem> contextItems = xbrlNode.axisIterator(Axis.CHILD, new QName(XmlResources.XBRLI.get(), XmlResources.XBRL_URI
				.get(), XmlResources.CONTEXT.get()));
		
		while (contextItems.hasNext()) {
			
			XdmNode childItem = (XdmNode) contextItems.next();
			popContextMap(childItem);
		}
		
	}
	
	/**
	 * Reads the context's id attribute and stores a dimension map for it. With several scenario
	 * children, each put replaces the previous one, so the last scenario wins.
	 */
	private void popContextMap(XdmNode node) {
		
		String ctxId = node.getAttributeValue(new QName(XmlResources.ID.get()));
		Iterator<XdmItem> itemList = node.axisIterator(Axis.CHILD, new QName(XmlResources.XBRLI.get(), XmlResources.XBRL_URI
				.get(), XmlResources.SCENARIO.get())); // child scenario.
		if (itemList.hasNext() == false) { // No scenario element, empty filter map
			contextMap.put(ctxId, new HashMap<String, String>());
			
		}
		while (itemList.hasNext()) { // Include members
			
			XdmNode childItem = (XdmNode) itemList.next();
			contextMap.put(ctxId, getScenarioMap(ctxId, childItem));
		}
		
	}
	
	/**
	 * Collects dimension members from the scenario's children, matched by local name only.
	 * Children matching XmlResources.EXP are also checked with dimVal, and a failure is stored
	 * under ctxId. Children matching XmlResources.TYP are stored without a check. Either kind is
	 * keyed by its dimension attribute, so a repeated dimension keeps the last value.
	 */
	private Map<String, String> getScenarioMap(String ctxId, XdmNode node) {
		
		Map<String, String> scenarioMap = new HashMap<String, String>();
		Iterator<XdmItem> itemList = node.axisIterator(Axis.CHILD);
		
		while (itemList.hasNext()) {
			XdmNode childItem = (XdmNode) itemList.next();
			
			if (childItem.getNodeName().getLocalName().equals(XmlResources.EXP.get())) {
				String dimId = childItem.getAttributeValue(new QName(XmlResources.DIMENSION.get()));
				String dimValue = childItem.getStringValue();
				scenarioMap.put(dimId, dimValue);
				
				if(!dimVal.isValidDimension(dimId, dimValue)){
					invalidContexts.put(ctxId, dimValue);
				}
			}
			
			if (childItem.getNodeName().getLocalName().equals(XmlResources.TYP.get())) {
				
				String dimId = childItem.getAttributeValue(new QName(XmlResources.DIMENSION.get()));
				String dimValue = childItem.getStringValue();
				scenarioMap.put(dimId, dimValue);
			}
			
		}
		
		return scenarioMap;
	}
	
	/**
	 * Runs the configured module query. If it yields several items the last item's string value is
	 * returned, and null if it yields none.
	 */
	public String getModuleURL() throws ValidationException {
		
		String reportModuleURL = null;
		XdmValue reportModuleVal;
		
		try {
			reportModuleVal = xbrlFileInstance.queryXml(XpathQueryProperties.XBRL_MODULE.get(context));
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		
		for (XdmItem reportModuleItem : reportModuleVal) {
			reportModuleURL = reportModuleItem.getStringValue();
		}
		return reportModuleURL;
	}
	
	public String getModule() throws ValidationException {
		return getModuleFromXsdPath(getModuleURL());
	}
	
	/**
	 * Takes the last path segment of the URL and keeps the part before the first dot; a URL whose
	 * path ends in abc.xsd gives abc. A malformed URL becomes a ValidationException with the
	 * module-incorrect message.
	 */
	private String getModuleFromXsdPath(String reportModuleURL) throws ValidationException {
		URL tempURL = null;
		String moduleName = null;
		
		try {
			tempURL = new URL(reportModuleURL);
		} catch (MalformedURLException e) {
			throw new ValidationException(ResourceBundleEnum.MODULE_INCORRECT.getResource(context), e);
		}
		
		if (tempURL != null) {
			File tempFile = new File(tempURL.getPath());
			String[] fileArr = tempFile.getName().split(FILE_EXT);
			moduleName = fileArr[0];
		}
		return moduleName;
	}
	
	/**
	 * Runs a caller-supplied query on the report; the last item's string value wins, and null is
	 * returned when nothing matches.
	 */
	public String processParamSelect(String findParamCondition) throws ValidationException {
		String paramSelect = null;
		
		XdmValue paramVal;
		
		try {
			paramVal = xbrlFileInstance.queryXml(findParamCondition);
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		
		for (XdmItem paramItemItem : paramVal) {
			paramSelect = paramItemItem.getStringValue();
		}
		return paramSelect;
	}
	
	/**
	 * Returns the first configured value, or null when the filter has none, which later means any
	 * member matches.
	 */
	private String getFilterValue(FactFilter filter) {
		String filterValue = (filter.getFilter().getValues().size() == 0) ? null : filter.getFilter().getValues().get(0);
		return filterValue;
	}
	
	/**
	 * Uses the first value of the last ConceptFilter in the list and the query filter of the last
	 * ParentFilter. With a parent "p" and a concept "c" the result is "p/c". The result is null
	 * only when neither kind of filter is present.
	 */
	private String getFactName(List<FactFilter> filterList) {
		
		String factName = null;
		String prefix = null;
		
		for (FactFilter filter : filterList) {
			
			if (filter.getFilter() instanceof ConceptFilter) {
				factName = filter.getFilter().getValues().get(0);
			}
			
			if (filter.getFilter() instanceof ParentFilter) {
				prefix = filter.getFilter().getQueryFilter();
			}
		}//end for
		
		if (prefix != null) {
			factName = prefix + "/" + factName;
		}
		return factName;
	}
	
	/* Process list of filters */
	public List<Fact> getMatchingFacts(List<FactFilter> filterList, boolean supressStrictFiltering) throws ValidationException {
		List<String> contextList = new ArrayList<String>();
		Map<String, Fact> factMap = null;
		
		// A non-null name sends the request down the Java filtering path; null falls back to a
		// single XQuery.
		String factName = getFactName(filterList);
		
		/* if there is no fact name, then perform XQuery based filtering. */
		
		if (factName == null) {
			return getMatchingFactsUsingXQueryFiltering(filterList, false);
		}//end if
		
		
		// Facts come back keyed by contextRef, so the context list holds one entry per context, in
		// HashMap order rather than document order.
		factMap = getFactListForFactName(factName);
		
		//create context list
		for (Map.Entry<String, Fact> key : factMap.entrySet()) {
			contextList.add(key.getKey());
			
		}
		
		// Tight filtering is not used on this path, so contexts with extra dimensions still match.
		List<Fact> factList = performingFilterProcessing(contextList, filterList, factMap, false);
		
		// Report multiple bound facts unless strict filtering is suppressed
		if (factList.size() > 1 && !supressStrictFiltering) {
			logger.info("Non Sequence fact variable binds with multiple facts, needs tighter filtering.");
			logger.debug(factList);
		}
		
		return factList;
	}
	


	/**
	 * For each context holding the fact, applies every dimension filter to that context's scenario
	 * map and stops at the first miss. found starts true, so a list with no dimension filters
	 * accepts every context. Matching contexts have their scenario map and any parent name set on
	 * the Fact, then the general filters are applied last.
	 */
	private List<Fact> performingFilterProcessing(List<String> contextList, List<FactFilter> filterList, Map<String, Fact> factMap,
	        boolean tightFiltering) throws ValidationException {
		
		List<Fact> factList = new ArrayList<Fact>();
		
		for (String context : contextList) {
			
			// Every contextRef used by a fact must have been indexed by popMaps; otherwise the
			// whole call fails.
			Map<String, String> scnMap = contextMap.get(context);
			
			if (scnMap == null) {
				throw new ValidationException("Invald context found in xbrl. Please check - " + context);
			}
			
			boolean found = true;
			int filterCount = 0;
			Filter locParentFilter = null;
			for (FactFilter filter : filterList) {
				
				if (filter.getFilter() instanceof ConceptFilter) {
					continue;
				}
				
				if (filter.getFilter() instanceof GeneralFilter) {
					continue;
				}
				
				if (filter.getFilter() instanceof ParentFilter) {
					locParentFilter = filter.getFilter();
					continue;
				}
				
				// The filter's query filter is the dimension id, looked up in the context's
				// scenario map.
				String filterName = filter.getFilter().getQueryFilter();
				String filterValue = getFilterValue(filter);
				
				if (scnMap.containsKey(filterName)) { // TODO: One filter may not have mem specified.
					
					// A filter naming a member must see that member; with no member, any value of
					// the dimension counts as a match.
					if (!filter.getFilter().isDefaultValue()) {
						
						if (filterValue != null) {
							if (scnMap.get(filterName).equals(filterValue)) {
								found = true;
							} else {
								found = false;
							}
							
						} else {
							
							found = true;
						}
						
						if (found) {
							filterCount++;
						}
						
					} else { // Default value is specified, regardless of entry in scnMap, metrics will not match.
						
						found = false;
						if (filter.getComplement()) {
							filterCount++;
						}
						
					}
					
				} else {
					// When the dimension is absent from the context, only a default-value filter
					// matches, because an absent dimension means the default member.
					if (filter.getFilter().isDefaultValue()) {
						found = true;
					} else {
						found = false;
					}
					
				}
				
				// The complement flag inverts the result after the match is decided; for a default
				// filter on a present dimension, filterCount was already raised above.
				if (filter.getComplement()) {
					found = !found;
				}
				
				if (!found) {
					break; // Filter not found, stop processing remaining filters and go to next context.
				}
			}//end for loop
			
			// Tight filtering also requires the matched filter count to equal the number of
			// dimensions on the context. For example, a context with A=x and B=y and a single
			// filter A=x gives a count of 1 against 2, so it is rejected.
			if (tightFiltering && found) {
				if (filterCount != scnMap.values().size()) {
					logger.debug("Not found after tight filtering - " + context);
					logger.debug(filterCount);
					logger.debug(scnMap);
					found = false;
				} else {
					logger.debug("Found after tight filtering - " + context);
				}
			}
			
			if (found) {
				Map<String, String> locScnMap = contextMap.get(context);
				Fact locFact = factMap.get(context);
				locFact.setScnMap(locScnMap);
				
				if (locParentFilter != null) {
					locFact.setParentName(locParentFilter.getQueryFilter());
				}
				if (performGeneralFilterChecks(locFact, filterList)) { // Apply general filters last.
					factList.add(locFact);
				}
			}
			
		}// end for context
		
		return factList;
	}
	
	/*
	 * Run the filter's test (or nil check) against the typed dimension of the fact's context.
	 */
	public boolean performTypedDimensionTest(Fact locFact, FactFilter filter) throws ValidationException {
		
		boolean retVal = true;
		retVal = false;
		XdmValue xdmFactList = null;
		
		try {
			xdmFactList = xbrlFileInstance.queryXml(buildTypedDimensionTestQuery(locFact, filter.getFilter()));
			if (xdmFactList.size() > 0) {
				retVal = true;
			}
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		
		logger.debug(retVal);
		return retVal;
	}
	
	/**
	 * Fills the TYPED_DIM_TEST template with the fact's context and the filter's dimension. Any
	 * test containing "nilled" is replaced by the nil predicate, and any other test is wrapped as
	 * a predicate, so a test "x > 0" becomes the context part followed by "[x > 0]". stripQName is
	 * then applied to the whole query.
	 */
	private String buildTypedDimensionTestQuery(Fact locFact, Filter filter) throws ValidationException {
		
		String testExpr = filter.getTest();
		
		String factPart = String.format(XpathQueryProperties.TYPED_DIM_TEST.get(context), locFact.getContextRef(), filter.getQueryFilter());
		
		if (testExpr.contains(NILLED)) {
			testExpr = NILLPART;
		} else {
			testExpr = String.format(TESTPART, testExpr);
		}
		
		String query = XbrlExpressionProcessor.stripQName(factPart.concat(testExpr));
		
		logger.debug(query);
		logger.debug(locFact.getQualifiedName());
		logger.debug(locFact.getContextRef());
		return query;
	}
	
	/*
	 * Check the fact against the general filters by querying the Xml document.
	 */
	private boolean performGeneralFilterChecks(Fact locFact, List<FactFilter> filterList) throws ValidationException {
		
		boolean retVal = true;
		
		for (FactFilter filter : filterList) {
			
			if (!(filter.getFilter() instanceof GeneralFilter)) {
				continue;
			}
			
			retVal = false;
			XdmValue xdmFactList = null;
			
			try {
				xdmFactList = xbrlFileInstance.queryXml(buildGeneralFilterQuery(locFact, filter));
				if (xdmFactList.size() > 0) {
					retVal = true;
				}
			} catch (SaxonApiException e) {
				throw new ValidationException(e);
			}
			
			logger.debug(retVal);
			if (!retVal) {
				break;
			}
		}
		return retVal;
	}
	
	private String buildGeneralFilterQuery(Fact locFact, FactFilter filter) throws ValidationException {
		
		String testExpr = filter.getFilter().getTest();
		
		// building typed dimension function based on local fact
		testExpr = processXfiFactTypedDimFunction(testExpr, locFact.getTypedDimensionValues());
		
		StringBuilder query = new StringBuilder(XpathQueryProperties.XFI_FACT_TYPED_DIM_VALUE.get(context));
		query.append("\n");
		
		String factPart = String.format(XpathQueryProperties.FACT_XPATH_FMT.get(context), locFact.getQualifiedName());
		
		String queryPart = String.format(QUERY_PART, factPart, locFact.getContextRef(), testExpr);
		
		// If decimal attribute exists for fact, than build a query which queries Fact value as a double data type.
		if (locFact.getDecimals() != null) {
			queryPart = String.format(DBL_QUERY_PART, factPart, locFact.getContextRef(), testExpr);
		}
		
		query.append(XbrlExpressionProcessor.stripQName(queryPart));
		
		logger.debug(query);
		logger.debug(locFact.getQualifiedName());
		logger.debug(locFact.getContextRef());
		return query.toString();
	}
	
	/**
	 * The typedDimensionValue which has to be substituted in the test expression
	 * 
	 * @param testExpr
	 *            The test expression which contains typed dimension function
	 * @param typedDimensionValues
	 *            The typed dimension value based on local fact
	 * @return Replaced typed dimension function value in test expression
	 */
	private String processXfiFactTypedDimFunction(String testExpr, String typedDimensionValues) {
		
		if (XbrlExpressionProcessor.hasXfiFactTypedDimensionFunction(testExpr)) {
			String value = String.format(TYPED_DIM_FMT, typedDimensionValues);
			testExpr = testExpr.replaceAll(TYPED_DIM_ID, value);
		}
		
		return testExpr;
	}
	
	/**
	 * Returns an empty map when no fact has this name. Facts sharing a contextRef collapse to the
	 * last one found.
	 */
	private Map<String, Fact> getFactListForFactName(String factName) throws ValidationException {
		
		Map<String, Fact> factMap = new HashMap<String, Fact>();
		
		Fact fact = null;
		XdmValue xdmFactList = null;
		String query = String.format(XpathQueryProperties.FACT_XPATH_FMT.get(context), factName);
		logger.debug(query);
		
		try {
			xdmFactList = xbrlFileInstance.queryXml(query);
			
			for (XdmItem conceptItem : xdmFactList) {
				fact = new Fact((XdmNode) conceptItem);
				factMap.put(fact.getContextRef(), fact);
				
			}
			
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		
		return factMap;
	}
	
	/* Create filter conditions based on implicit filters specified. */
	public List<FactFilter> getImplicitFactFilters(List<FactFilter> filterList, boolean tightFiltering) throws ValidationException {
		
		Set<String> uniqueFactNames = new HashSet<String>();
		
		if (getFactName(filterList) != null) { // A fact name is already given, no implicit filters needed.
			return null;
		}
		
		List<FactFilter> factFilterList = new ArrayList<FactFilter>();
		XdmValue xdmFactList = null;
		
		try {
			xdmFactList = xbrlFileInstance.queryXml(buildConceptXQuery(filterList, tightFiltering));
			
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		
		for (XdmItem conceptItem : xdmFactList) {
			String locFactName = ((XdmNode) conceptItem).getNodeName().getLocalName();
			
			if (!uniqueFactNames.contains(locFactName)) {
				uniqueFactNames.add(locFactName);
				
				ConceptFilter filter = new ConceptFilter();
				filter.addMember(((XdmNode) conceptItem).getNodeName().getPrefix(), ((XdmNode) conceptItem).getNodeName().getLocalName());
				factFilterList.add(new FactFilter(filter, false, true));
			}
		}
		
		return factFilterList;
	}
	

	/**
	 * Wraps each node returned by the concept XQuery as a Fact. Scenario maps and general filters
	 * are not applied on this path.
	 */
	private List<Fact> getMatchingFactsUsingXQueryFiltering(List<FactFilter> filterList, boolean tightFiltering) throws ValidationException {
		
		List<Fact> factList = new ArrayList<Fact>();
		
		XdmValue xdmFactList = null;
		
		try {
			xdmFactList = xbrlFileInstance.queryXml(buildConceptXQuery(filterList, tightFiltering));
			
		} catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
		
		for (XdmItem conceptItem : xdmFactList) {
			factList.add(new Fact((XdmNode) conceptItem));
		}
		
		return factList;
	}
	
	/**
	 * Builds the query in two parts. Concept filters form the head in list order, wherever they
	 * sit in the list. Every other non-null clause goes into the where part, wrapped in the NOT
	 * template when complemented, and each clause is followed by the AND text. The suffix comes
	 * after the last AND.
	 */
	private String buildConceptXQuery(List<FactFilter> filterList, boolean tightFiltering) throws ValidationException {
		StringBuilder queryWherePart = new StringBuilder();
		StringBuilder query = new StringBuilder();
		String queryWhereClause = null;
		
		int explicitDimensionCount = 0;
		int typedDimensionCount = 0;
		
		// Build XPath query based on concept/fact filter or other filters.
		
		for (FactFilter filter : filterList) {
			queryWhereClause = null;
			if (filter.getFilter() instanceof ConceptFilter) { //Separating main filter portion as first and followed by where multiple clauses. 
				query.append(filter.getFilter().getMetricQueryPart(context));
				continue;//don't process any further for this filter.	
			}
		  //Process filters other than Concept filters.
			queryWhereClause = filter.getFilter().getMetricQueryPart(context);
			
			// Only non-complemented typed filters, and explicit filters that are neither default
			// nor complemented, count toward the dimension totals used by tight filtering.
			if (filter.getFilter() instanceof TypedDimensionFilter) {
				if (!filter.getComplement()) {
					++typedDimensionCount;
				}
				
			} else if (filter.getFilter() instanceof ExplicitDimensionFilter) {
				if (!filter.getFilter().isDefaultValue() && !filter.getComplement()) {
					++explicitDimensionCount;
				}
				
			}
			
			// Skip if there is no query clause.
			if (queryWhereClause != null) {
				// If filter is complement than apply Not XPath function 
				if (filter.getComplement()){
					queryWhereClause = String.format(XpathQueryProperties.CONCEPT_XQUERY_NOT.get(context), queryWhereClause);
				}
				queryWherePart.append(queryWhereClause);
				queryWherePart.append(XpathQueryProperties.CONCEPT_XQUERY_AND.get(context));
				
			}
			
		}
		
		// Add Dimension count thumb rule resulting in tighter filtering.
		if (tightFiltering) {
			// Fills CONCEPT_XQUERY_DIM_COUNT with the explicit count first and the typed count
			// second.
			queryWhereClause = String.format(XpathQueryProperties.CONCEPT_XQUERY_DIM_COUNT.get(context), explicitDimensionCount,
			        typedDimensionCount);
			queryWherePart.append(queryWhereClause);
			queryWherePart.append(XpathQueryProperties.CONCEPT_XQUERY_AND.get(context));
		}
		
		queryWherePart.append(XpathQueryProperties.CONCEPT_XQUERY_SUFFIX.get(context));
		
		// Without any concept filter, the head is CONCEPT_XQUERY_PREFIX filled with "*", so facts
		// of any concept are considered.
		if (query.length() == 0) { //did not encounter Concept filter, hence this is considered as non-sequence filter
			query.append(String.format(XpathQueryProperties.CONCEPT_XQUERY_PREFIX.get(context), "*")); 
		}	
		query.append(queryWherePart);
		if (logger.isDebugEnabled()) {
			logger.debug(query);
		}
		return query.toString();
	}
}
