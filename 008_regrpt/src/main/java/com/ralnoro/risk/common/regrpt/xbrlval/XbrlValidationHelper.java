/*
 * Loads one XBRL validation file through the XPath query helper and builds an XbrlAssertion for
 * each assertion node it lists, with plain fact filters, nested boolean filter trees and fact
 * variables. setValidationFile must run before any fetch, because it points the query helper at
 * the file and caches the filter and filter-set maps that every builder method uses to look up arc
 * targets. An assertion node that carries an xlink href is resolved by a second helper opened on
 * the referenced file, and the result records this file as its master assertion set file. Arc
 * targets found in neither map are dropped.
 */
package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.Filter;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.BooleanFilterTree;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactFilter;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactVariable;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FilterArc;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FilterSetWithArcs;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.XbrlAssertion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

/**
 * Reads a validation file and constructs {@link XbrlAssertion} data structures
 * from it.
 *
 */
public class XbrlValidationHelper {

	/**
	 * Answers every XPath query about the current validation file; it is repointed by each
	 * setValidationFile call.
	 */
	private XbrlValidationXpathQueryHelper valFileQryHelper;
	private RegulatoryContext context;
	private String valFileName;
	/**
	 * Plain filters keyed by id; an arc whose target is a key here becomes a FactFilter.
	 */
	private Map<String, Filter> filterMap;
	/**
	 * Filter sets keyed by id; an arc whose target is a key here becomes a BooleanFilterTree.
	 */
	private Map<String, FilterSetWithArcs> filterSetMap;

	private final String HREF_TOKEN = "#";

	public XbrlValidationHelper(RegulatoryContext paramContext) throws ValidationException {
		this.context = paramContext;
		valFileQryHelper = new XbrlValidationXpathQueryHelper(paramContext);
	}

	/**
	 * Tries the name as a resource first; when the context returns no resource path, the name is
	 * reduced to its last component under the validation files directory, e.g. "rules/a.xml"
	 * becomes "a.xml" there.
	 */
	public void setValidationFile(String paramValFileName) throws ValidationException {
		String fileDir = context.getResourcePath(paramValFileName);
		String locValFileName = paramValFileName;
		if (fileDir == null) { // not found as a resource, use the validation files directory
			fileDir = context.getValFilesDir();
			locValFileName = new File(paramValFileName).getName();
		}
		setValidationFile(fileDir, locValFileName);
	}

	/**
	 * Replaces both cached maps, so filters and filter sets from a previously loaded file are
	 * never mixed into this one.
	 */
	private void setValidationFile(String fileDir, String paramValFileName) throws ValidationException {
		this.valFileName = paramValFileName;
		File valFile = new File(fileDir, this.valFileName);
		valFileQryHelper.setValidationFile(valFile.getAbsolutePath());
		this.filterMap = valFileQryHelper.fetchFilterMap();
		this.filterSetMap = valFileQryHelper.fetchSetFilterMap();
	}

	/**
	 * The same arc list is also passed to getFactFilters; this method keeps only arcs that point
	 * at filter sets, while arcs to plain filters yield null here and are skipped.
	 */
	private List<BooleanFilterTree> getBooleanFilterTreeList(List<FilterArc> filterArcList) {

		List<BooleanFilterTree> booleanFilterList = new ArrayList<BooleanFilterTree>();

		for (FilterArc arc : filterArcList) {

			BooleanFilterTree booleanFilter = getBooleanFilterTree(arc);
			if (booleanFilter != null) {
				booleanFilterList.add(booleanFilter);
			}

		}
		return booleanFilterList;
	}

	/**
	 * Keeps only arcs whose target is a plain filter, copying the arc's complement and cover flags
	 * onto each FactFilter.
	 */
	private List<FactFilter> getFactFilters(List<FilterArc> filterArcList) {

		List<FactFilter> factFilterList = new ArrayList<FactFilter>();

		for (FilterArc arc : filterArcList) {
			Filter filter = filterMap.get(arc.getTo());
			if (filter != null) {
				factFilterList.add(new FactFilter(filter, arc.getComplement(), arc.isCovered()));
			}
		}
		return factFilterList;
	}

	/**
	 * Recursive: returns null unless the arc targets a filter set. Each arc inside the set becomes
	 * a fact filter when it targets a plain filter, otherwise a child subtree when it targets
	 * another set; targets in neither map are left out.
	 */
	private BooleanFilterTree getBooleanFilterTree(FilterArc paramArc) {
		BooleanFilterTree booleanFilter = null;
		FilterSetWithArcs filterSet = filterSetMap.get(paramArc.getTo());

		if (filterSet != null) {
			booleanFilter = new BooleanFilterTree();
			booleanFilter.setFilterType(filterSet.getFilterType());
			booleanFilter.setId(filterSet.getId());
			booleanFilter.setLabel(filterSet.getLabel());

			for (FilterArc arc : filterSet.getFilterArcs()) {
				Filter filter = filterMap.get(arc.getTo());
				if (filter != null) {
					booleanFilter.addFactFilter(new FactFilter(filter, arc.getComplement(), arc.isCovered()));
				} else {
					BooleanFilterTree childBooleanFilter = getBooleanFilterTree(arc);
					if (childBooleanFilter != null) {
						booleanFilter.addChild(childBooleanFilter);
					}
				}
			}
		}

		return booleanFilter;
	}

	public List<XbrlAssertion> fetchAssertionList() throws ValidationException {

		List<XbrlAssertion> assertionList = new ArrayList<XbrlAssertion>();
		List<XdmNode> assertionNodeListFromXml = this.valFileQryHelper.fetchAssertionList();

		// Assertions that resolve to null are skipped rather than added.
		for (XdmNode assertionNode : assertionNodeListFromXml) {
			XbrlAssertion assertion = createValueAssertion(assertionNode);
			if (assertion != null) {
				assertionList.add(assertion);
			}
		}

		return assertionList;
	}

	/**
	 * Returns null when the query helper finds no node with that id.
	 */
	public XbrlAssertion fetchValueAssertion(String assertionId) throws ValidationException {
		XbrlAssertion assertion = null;
		XdmNode assertionNode = this.valFileQryHelper.fetchValueAssertionById(assertionId);
		if (assertionNode != null) {
			assertion = createValueAssertion(assertionNode);
		}
		return assertion;
	}

	private XbrlAssertion createValueAssertion(XdmNode node) throws ValidationException {

		XbrlAssertion valueAssertion = null;
		// An xlink href on the node marks it as a reference to an assertion defined in another
		// validation file.
		String assertionHref = node.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.HREF.get()));
		if (assertionHref != null) {
			valueAssertion = fetchValueAssertionUsingHref(assertionHref);
		} else {
			valueAssertion = createValueAssertionUsingNode(node);
		}

		return valueAssertion;
	}

	private XbrlAssertion createValueAssertionUsingNode(XdmNode node) throws ValidationException {

		List<FilterArc> filterArcs;
		XbrlAssertion valueAssertion = new XbrlAssertion(node);

		valueAssertion.setMasterAssertionSetFile(this.valFileName);
		valueAssertion.setValFileName(this.valFileName);

		// The variable set's filter arcs are found by the assertion's label and are split below
		// into plain filters and boolean trees.
		filterArcs = this.valFileQryHelper.getVariableSetFilterArcs(valueAssertion.getLabel());

		valueAssertion.setVariableFilterSetList(getFactFilters(filterArcs));
		valueAssertion.setBooleanFilterList(getBooleanFilterTreeList(filterArcs));
		valueAssertion.setFactVarList(this.valFileQryHelper.fetchFactVariables(valueAssertion));

		// add variable filters for each factvar
		for (FactVariable factVar : valueAssertion.getFactVarList()) {
			// Each fact variable's own filter arcs are looked up by its arc target and split the
			// same way.
			filterArcs = this.valFileQryHelper.getFactVariableFilterArcs(factVar.getTo());
			factVar.setVariableFilterList(getFactFilters(filterArcs));
			factVar.setBooleanFilterList(getBooleanFilterTreeList(filterArcs));
		}
		return valueAssertion;
	}

	private XbrlAssertion fetchValueAssertionUsingHref(String assertionHref) throws ValidationException {

		// For example "child.xml#a1" gives file "child.xml" and assertion id "a1".
		String[] hrefArr = assertionHref.split(HREF_TOKEN);
		String childValFileName = hrefArr[0];
		String valId = hrefArr[1];

		// A separate helper keeps the referenced file's maps apart from this helper's state.
		XbrlValidationHelper child = new XbrlValidationHelper(context);
		// The referenced file is opened in the directory of this file, found as a resource or else
		// the validation files directory.
		String valFileDir = context.getResourcePath(valFileName);

		if (valFileDir == null) {
			valFileDir = context.getValFilesDir();
		}

		child.setValidationFile(valFileDir, childValFileName);
		XbrlAssertion assertion = child.fetchValueAssertion(valId);
		// The master file becomes the referring file, while the child already recorded its own
		// file as valFileName.
		assertion.setMasterAssertionSetFile(this.valFileName);
		return assertion;

	}

}
