/*
 * Reads an XBRL validation linkbase through one XmlInstance and turns query results into assertion
 * nodes, fact variables, filter arcs, boolean filter sets and typed filter objects. Every query
 * string comes from XpathQueryProperties resolved against the shared RegulatoryContext. The
 * format-based queries splice a label or id into the template with String.format.
 * setValidationFile must load the document before any fetch method runs, because the XmlInstance
 * built in the constructor holds no document yet. Saxon query failures are wrapped into
 * ValidationException, either in each fetch method or, for the filter readers, once in
 * fetchFilterMap.
 */
package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.ConceptFilter;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.ExplicitDimensionFilter;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.Filter;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.GeneralFilter;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.ParentFilter;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.TypedDimensionFilter;
import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.BooleanFilterTree;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactVariable;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FilterArc;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FilterSetWithArcs;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.XbrlAssertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

public class XbrlValidationXpathQueryHelper
{
	/**
	 * Every query in this class goes through this instance, so replacing its document with
	 * setValidationFile changes what all later fetch calls see.
	 */
	private XmlInstance validationFileInstance;
	private RegulatoryContext context;
	/**
	 * Starting value for the dimension, member and qname strings read by the filter readers. A
	 * dimension filter with no matching dimension node keeps it as its query filter.
	 */
	private final String EMPTY = "";

	/**
	 * Only prepares the query engine; no document is loaded until setValidationFile is called.
	 */
	public XbrlValidationXpathQueryHelper(RegulatoryContext paramContext) throws ValidationException {
		this.context = paramContext;
		this.validationFileInstance = new XmlInstance(this.context);
	}

	public void setValidationFile(String paramValFileName) throws ValidationException {
		this.validationFileInstance.setFileName(paramValFileName);
	}

	/**
	 * Function to fetch Boolean Filter Sets "OR / AND" from the XBRL Validation Linkbase File, each with its filter
	 * arcs.
	 * 
	 * @return {@code List<FilterSetWithArcs>}
	 * @throws ValidationException
	 */
	private List<FilterSetWithArcs> fetchBooleanFilterSet() throws ValidationException {

		// OR sets are collected first and AND sets second, so the list keeps that order, which
		// decides which entry survives in fetchSetFilterMap when labels collide.
		List<FilterSetWithArcs> filterSetList = new ArrayList<FilterSetWithArcs>();
		try {
			XdmValue orFilterList = this.validationFileInstance.queryXml(XpathQueryProperties.OR_XPATH_EXPRESSION.get(context));

			for (XdmItem orFilterItem : orFilterList) {
				FilterSetWithArcs booleanFilterSet = createFilterSet(orFilterItem);
				// Repeats the OR default that createFilterSet already assigns; the AND loop below
				// is where the type actually differs.
				booleanFilterSet.setFilterType(BooleanFilterTree.OR);
				filterSetList.add(booleanFilterSet);
			}
			XdmValue andFilterList = this.validationFileInstance.queryXml(XpathQueryProperties.AND_XPATH_EXPRESSION.get(context));

			for (XdmItem andFilterItem : andFilterList) {

				FilterSetWithArcs booleanFilterSet = createFilterSet(andFilterItem);
				// Overrides the OR type that createFilterSet always assigns.
				booleanFilterSet.setFilterType(BooleanFilterTree.AND);
				filterSetList.add(booleanFilterSet);
			}
			return filterSetList;
		}
		catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
	}

	/**
	 * Builds a set from any boolean filter node, not only OR nodes. It reads xlink:label and id,
	 * defaults the type to OR, and loads the set's filter arcs by splicing the label into the same
	 * arc template that getFactVariableFilterArcs uses. Callers must set the real type afterwards.
	 */
	private FilterSetWithArcs createFilterSet(XdmItem orFilterItem) throws ValidationException {

		FilterSetWithArcs booleanFilterSet = new FilterSetWithArcs();
		String filterLabel = ((XdmNode) orFilterItem).getAttributeValue(new QName(XmlResources.XLINK.get(),
				XmlResources.LABEL.get()));
		String filterId = ((XdmNode) orFilterItem).getAttributeValue(new QName(XmlResources.ID.get()));

		booleanFilterSet.setLabel(filterLabel);
		booleanFilterSet.setId(filterId);
		booleanFilterSet.setFilterType(BooleanFilterTree.OR);
		List<FilterArc> filterArcs = getFilterArcs(String.format(
				XpathQueryProperties.VARIABLE_FILTER_ARC_XPATH_FORMAT.get(context), booleanFilterSet.getLabel()));
		booleanFilterSet.setFilterArcs(filterArcs);
		return booleanFilterSet;
	}

	/**
	 * Function to fetch the complete list of assertion nodes. Falls back to the individual assertion query when the
	 * list query returns nothing.
	 * 
	 * @return {@code List<XdmNode>}
	 * @throws ValidationException
	 */
	public List<XdmNode> fetchAssertionList() throws ValidationException {

		List<XdmNode> assertionNodeList = new ArrayList<XdmNode>();

		try {
			XdmValue assertionListFromXml = this.validationFileInstance.queryXml(XpathQueryProperties.ASSERTION_LIST.get(context));
			// An empty result from the list query triggers one retry with the individual-assertion
			// query. A non-empty result is used as is, so the two queries are never merged.
			if (assertionListFromXml.size() == 0) {
				assertionListFromXml = this.validationFileInstance.queryXml(XpathQueryProperties.ASSERTION_LIST_INDIVIDUAL
						.get(context));
			}
			for (XdmItem assertionNode : assertionListFromXml) {
				assertionNodeList.add((XdmNode) assertionNode);
			}
			return assertionNodeList;

		}
		catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
	}

	/**
	 * Function to fetch XML Assertion definition based on ID
	 * 
	 * @param valId
	 * @return the last matching node, or null if none matches
	 * @throws ValidationException
	 */
	public XdmNode fetchValueAssertionById(String valId) throws ValidationException {

		// Stays null when the query matches nothing.
		XdmNode assertionNode = null;
		try {
			String query = String.format(XpathQueryProperties.SINGLE_ASSERTION_FORMAT.get(context), valId);
			XdmValue assertionListFromXml = this.validationFileInstance.queryXml(query);
			// Each match overwrites the previous one, so with duplicate ids the last node in
			// result order is returned.
			for (XdmItem xdmItem : assertionListFromXml) {
				assertionNode = (XdmNode) xdmItem;
			}
			return assertionNode;

		}
		catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
	}

	/**
	 * Function to fetch the list of Fact Variables of the given assertion from the XBRL Validation Linkbase File. The
	 * values fetched are wrapped into {@link FactVariable} objects.
	 * 
	 * @param assertion
	 * @return
	 * @throws ValidationException
	 */
	public List<FactVariable> fetchFactVariables(XbrlAssertion assertion) throws ValidationException {

		List<FactVariable> factVarList = new ArrayList<FactVariable>();
		try {
			// Arcs are looked up by the assertion's label, not its id.
			XdmValue factListFromXml = this.validationFileInstance.queryXml(String.format(XpathQueryProperties.VARIABLE_ARC_XPATH_FORMAT
					.get(context), assertion.getLabel()));
			for (XdmItem xdmItem : factListFromXml) {
				FactVariable factVar = new FactVariable((XdmNode) xdmItem);
				// Each variable triggers one more query, so N arcs cost N+1 queries in total.
				setFactVariableAttributes(factVar);
				factVarList.add(factVar);
			}
			return factVarList;

		}
		catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
	}

	/**
	 * Function to annotate Fact Variable Object with the attributes of the node it points to.
	 * 
	 * @param factVar
	 * @throws ValidationException
	 */
	private void setFactVariableAttributes(FactVariable factVar) throws ValidationException {

		try {
			// The arc's target from getTo is spliced into the template to find the variable
			// definition node.
			XdmValue factListFromXml = this.validationFileInstance.queryXml(String.format(XpathQueryProperties.FACTVAR_XPATH_FORMAT
					.get(context), factVar.getTo()));

			for (XdmItem xdmItem : factListFromXml) {
				// setFactVarAttributes is called once per matching node, in result order. With no
				// match, the variable keeps only the state built from its arc node.
				factVar.setFactVarAttributes((XdmNode) xdmItem);
			}

		}
		catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
	}

	/**
	 * Function to fetch List of Filter Arcs defined in the XBRL Validation Linkbase File for a Variable Set
	 * 
	 * @param variableSetId
	 * @return
	 * @throws ValidationException
	 */
	public List<FilterArc> getVariableSetFilterArcs(String variableSetId) throws ValidationException {

		return getFilterArcs(String.format(
				XpathQueryProperties.VARIABLE_FILTER_SET_ARC_XPATH_FORMAT.get(context), variableSetId));
	}

	/**
	 * Function to fetch list of Fact Variable filter arcs in the XBRL Validation File
	 * 
	 * @param factId - Id of the Fact whose filter arcs needs to be fetched
	 * @return
	 * @throws ValidationException
	 */
	public List<FilterArc> getFactVariableFilterArcs(String factId) throws ValidationException {

		return getFilterArcs(String.format(XpathQueryProperties.VARIABLE_FILTER_ARC_XPATH_FORMAT.get(context), factId));
	}

	/**
	 * Shared by both public arc lookups and by createFilterSet. Every result item is cast to
	 * XdmNode, so the query must return nodes. An empty result yields an empty list rather than
	 * null.
	 */
	private List<FilterArc> getFilterArcs(String queryString) throws ValidationException {

		List<FilterArc> filterArcList = new ArrayList<FilterArc>();
		try {

			XdmValue filterArcXml = this.validationFileInstance.queryXml(queryString);
			for (XdmItem xdmItem : filterArcXml) {
				filterArcList.add(new FilterArc((XdmNode) xdmItem));
			}
			return filterArcList;

		}
		catch (SaxonApiException e) {
			throw new ValidationException(e);
		}
	}

	/**
	 * Keys are labels in a HashMap, so a later set with the same label replaces an earlier one.
	 * Since AND sets follow OR sets in fetchBooleanFilterSet, an AND set wins such a collision.
	 */
	public Map<String, FilterSetWithArcs> fetchSetFilterMap() throws ValidationException {
		Map<String, FilterSetWithArcs> filterSetMap = new HashMap<String, FilterSetWithArcs>();
		List<FilterSetWithArcs> filterSetList = fetchBooleanFilterSet();

		for (FilterSetWithArcs filterSet : filterSetList) {
			filterSetMap.put(filterSet.getLabel(), filterSet);
		}

		return filterSetMap;
	}

	/**
	 * The five readers fill one map keyed by xlink:label, in this order. If two filters of
	 * different kinds share a label, the one read later replaces the earlier entry; for example, a
	 * parent filter replaces a concept filter.
	 */
	public Map<String, Filter> fetchFilterMap() throws ValidationException {

		Map<String, Filter> filterMap = new HashMap<String, Filter>();
		try {
			fetchExplicitDimensionFilters(filterMap);
			fetchTypedDimensionFilters(filterMap);
			fetchConceptFilters(filterMap);
			fetchGeneralFilters(filterMap);
			fetchParentFilters(filterMap);
			return filterMap;
		}
		catch (SaxonApiException e) {
			throw new ValidationException(e);
		}

	}

	/**
	 * General filters carry only their label and the raw test attribute; no further query is made
	 * for them.
	 */
	private void fetchGeneralFilters(Map<String, Filter> filterMap) throws ValidationException, SaxonApiException {

		XdmValue generalFilterList = this.validationFileInstance.queryXml(XpathQueryProperties.GENERAL_XPATH_EXPRESSION
				.get(context));
		for (XdmItem xdmItem : generalFilterList) {
			GeneralFilter generalFilter = new GeneralFilter();

			String label = ((XdmNode) xdmItem).getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.LABEL.get()));
			String query = ((XdmNode) xdmItem).getAttributeValue(new QName(XmlResources.TEST.get()));

			generalFilter.setLabel(label);
			generalFilter.setTest(query);
			filterMap.put(label, generalFilter);

		}

	}

	private void fetchParentFilters(Map<String, Filter> filterMap) throws ValidationException, SaxonApiException {

		// Each parent filter needs a second query, keyed by its label, to read its parent qname.
		XdmValue conceptList = this.validationFileInstance.queryXml(XpathQueryProperties.PARENT_XPATH_EXPRESSION.get(context));
		for (XdmItem xdmItem : conceptList) {
			ParentFilter parentFilter = new ParentFilter();

			String prentLabel = ((XdmNode) xdmItem).getAttributeValue(new QName(XmlResources.XLINK.get(),
					XmlResources.LABEL.get()));
			String parentQname = EMPTY;

			parentFilter.setLabel(prentLabel);

			XdmValue parentQnameNode = this.validationFileInstance.queryXml(String.format(
					XpathQueryProperties.PARENT_QNAME_XPATH_FORMAT.get(context), prentLabel));
			for (XdmItem parenttQnameItem : parentQnameNode) {

				// setQueryFilter is called for each matching item, and not at all when nothing
				// matches. The dimension readers, by contrast, always set a query filter.
				parentQname = parenttQnameItem.getStringValue();
				parentFilter.setQueryFilter(parentQname);
			}
			// The filter is stored even when no parent qname was found.
			filterMap.put(prentLabel, parentFilter);

		}
	}

	private void fetchConceptFilters(Map<String, Filter> filterMap) throws ValidationException, SaxonApiException {

		XdmValue conceptList = this.validationFileInstance.queryXml(XpathQueryProperties.CONCEPT_XPATH_EXPRESSION.get(context));
		for (XdmItem xdmItem : conceptList) {
			ConceptFilter conceptFilter = new ConceptFilter();

			String conceptLabel = ((XdmNode) xdmItem).getAttributeValue(new QName(XmlResources.XLINK.get(),
					XmlResources.LABEL.get()));
			String conceptQname = EMPTY;

			conceptFilter.setLabel(conceptLabel);

			XdmValue conceptQnameNode = this.validationFileInstance.queryXml(String.format(
					XpathQueryProperties.CONCEPT_QNAME_XPATH_FORMAT.get(context), conceptLabel));
			// Every qname found becomes a member. The filter is stored even with zero members,
			// unlike explicit dimension filters.
			for (XdmItem conceptQnameItem : conceptQnameNode) {

				conceptQname = conceptQnameItem.getStringValue();
				conceptFilter.addMember(conceptQname);
			}
			filterMap.put(conceptLabel, conceptFilter);

		}
	}

	private void fetchExplicitDimensionFilters(Map<String, Filter> filterMap) throws SaxonApiException, ValidationException {

		XdmValue expFilterList = this.validationFileInstance
				.queryXml(XpathQueryProperties.EXPL_XPATH_EXPRESSION.get(context));
		for (XdmItem expFilterItem : expFilterList) {
			ExplicitDimensionFilter expDimFilter = new ExplicitDimensionFilter();
			String expLabel = ((XdmNode) expFilterItem).getAttributeValue(new QName(XmlResources.XLINK.get(),
					XmlResources.LABEL.get()));
			String expDim = EMPTY;

			XdmValue expDimNode = this.validationFileInstance.queryXml(String.format(
					XpathQueryProperties.EXPL_DIM_XPATH_FORMAT.get(context), expLabel));
			// Only the last dimension value in result order is kept; with none, the query filter
			// is the empty string.
			for (XdmItem expDimItem : expDimNode) {
				expDim = expDimItem.getStringValue();
			}
			expDimFilter.setLabel(expLabel);
			expDimFilter.setQueryFilter(expDim);

			String expMember = EMPTY;
			XdmValue expMemberNode = this.validationFileInstance.queryXml(String.format(
					XpathQueryProperties.EXPL_MEMBER_XPATH_FORMAT.get(context), expLabel));
			for (XdmItem expMemberItem : expMemberNode) {
				expMember = expMemberItem.getStringValue();
				expDimFilter.addMember(expMember);
			}
			// Explicit dimension filters without any member are left out of the map, so a lookup
			// by their label finds nothing.
			if (expDimFilter.getMemberCount() > 0) {
				filterMap.put(expLabel, expDimFilter);
			}
		}

	}

	private void fetchTypedDimensionFilters(Map<String, Filter> filterMap) throws SaxonApiException, ValidationException {

		XdmValue typFilterList = this.validationFileInstance
				.queryXml(XpathQueryProperties.TYP_XPATH_EXPRESSION.get(context));

		for (XdmItem typFilterItem : typFilterList) {
			TypedDimensionFilter typDimFilter = new TypedDimensionFilter();

			String typLabel = ((XdmNode) typFilterItem).getAttributeValue(new QName(XmlResources.XLINK.get(),
					XmlResources.LABEL.get()));
			// Read from the filter node itself. It is null when the attribute is absent, since
			// Saxon's getAttributeValue returns null for a missing attribute.
			String test = ((XdmNode) typFilterItem).getAttributeValue(new QName(XmlResources.TEST.get()));
			String typDim = EMPTY;

			XdmValue typDimNode = this.validationFileInstance.queryXml(String.format(
					XpathQueryProperties.TYP_DIM_XPATH_FORMAT.get(context), typLabel));

			// As with explicit filters, the last dimension value wins, and the empty string stands
			// when none is found.
			for (XdmItem typDimItem : typDimNode) {
				typDim = typDimItem.getStringValue();

			}
			typDimFilter.setLabel(typLabel);
			typDimFilter.setQueryFilter(typDim);
			typDimFilter.setTest(test);
			filterMap.put(typLabel, typDimFilter);
		}

	}
}
