package com.ralnoro.risk.common.regrpt.xbrlval.elements;

import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.ConceptFilter;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.TypedDimensionFilter;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

/**
 * represents a Variable in a Variable assertion.
 */
public class FactVariable {
	
	private String name;
	private String from;
	private String to;
	private boolean bindAsSequence;
	private String fallbackValue;
	
	private ConceptFilter conceptFilter;
	private List<FactFilter> factFilterList;
	private List<BooleanFilterTree> booleanFilterList;
		
	/**
	 * Missing name or xlink from/to attributes leave those fields null.
	 */
	public FactVariable(XdmNode node) {
		this.name = (node.getAttributeValue(new QName(XmlResources.NAME.get())));
		this.from = (node.getAttributeValue(new QName(XmlResources.XLINK.get(),XmlResources.FROM.get())));
		this.to = (node.getAttributeValue(new QName(XmlResources.XLINK.get(),XmlResources.TO.get())));

		this.bindAsSequence = false;
		this.fallbackValue = "";
	}
		
	/**
	 * Get all boolean filters specifyed for the variable
	 * @return List of BooleanFilter nodes
	 */
	public List<BooleanFilterTree> getBooleanFilterList() {
		return booleanFilterList;
	}
	
	/**
	 * Set list of boolean filter specified for the variable
	 * @param booleanFilterList List of boolean filters
	 */
	public void setBooleanFilterList(List<BooleanFilterTree> booleanFilterList) {
		this.booleanFilterList = booleanFilterList;
	}
	
	/**
	 * The list is created on first use, so getBooleanFilterList stays null until a filter is added
	 * or set.
	 */
	public void addBooleanFilter(BooleanFilterTree node)
	{
		if (booleanFilterList == null)
			booleanFilterList = new ArrayList<BooleanFilterTree>();
		booleanFilterList.add(node);
	}
	
	/**
	 * Sets the attributes of the factVar Objects based on the XML DOM node passed in.
	 * 
	 * @param node
	 */
	public void setFactVarAttributes(XdmNode node) {
		// This overwrites the empty-string default from the constructor, and leaves fallbackValue
		// null when the node has no fallback attribute.
		fallbackValue = node.getAttributeValue(new QName(XmlResources.FALLBACK.get()));
		
		String bindAsSeqString = node.getAttributeValue(new QName(XmlResources.BINDAS.get()));
				
		// Boolean.parseBoolean accepts only "true" ignoring case, so any other value, such as "1",
		// leaves bindAsSequence false.
		if(bindAsSeqString!=null)		
			this.bindAsSequence = Boolean.parseBoolean(bindAsSeqString.toLowerCase());
	}
		
	/**
	 * Check whether this is a factVariable and is a List of nodes
	 *  either the bindAsSequence is true or the FallbackValue is set to empty set i.e. "()"
	 *  
	 * @return true if a List of nodes is bound to the factVariable
	 */
	public boolean isListType() {

		boolean listType = false;

		// A fallback containing "()" counts as list type even when bindAsSequence is false, so a
		// fallback of "()" or "(1, 2)" both mark the variable as a list.
		if (getBindAsSequence()) {
			listType = true;
		} else if ((getFallbackValue() != null) && (getFallbackValue().contains("()")))
			listType = true;

		return listType;
	}

	/**
	 * bindAsSequence starts false and only changes when setFactVarAttributes finds a
	 * bindAsSequence attribute, so variables never passed to that method always report false here.
	 */
	public boolean getBindAsSequence() {
		return bindAsSequence;
	}
	
	public String getFallbackValue() {
		return fallbackValue;
	}

	/**
	 * Get the concept filter for a particular factVariable
	 * 
	 * @return ConceptFilter
	 */
	public ConceptFilter getConceptFilter() {
		return conceptFilter;
	}

	public void setConceptFilter(ConceptFilter conceptFilter) {
		this.conceptFilter = conceptFilter;
	}

	/**
	 * get the Fact filters set for the variable
	 * @return List of FactFilter Objects
	 */
	public List<FactFilter> getVariableFilterList() {
		return factFilterList;
	}

	/**
	 * This throws NullPointerException if setVariableFilterList has not been called, because
	 * factFilterList starts null.
	 */
	public List<FactFilter> getUncoveredTypedFilters() {
		List<FactFilter> uncoveredFilterList = new ArrayList<FactFilter>();
		for (FactFilter factFilter : factFilterList) {
			if (!factFilter.isCovered() && (factFilter.getFilter() instanceof TypedDimensionFilter)) {
				uncoveredFilterList.add(factFilter);
			}
		}
		return uncoveredFilterList;
	}

	/**
	 * Set the Factfilters list for a particular factvariable
	 * @param variableFilterList
	 */
	public void setVariableFilterList(List<FactFilter> variableFilterList) {
		// The loop moves a ConceptFilter (matched by exact class, not subclasses) into
		// conceptFilter and puts the other filters in factFilterList. Line 145 then replaces that
		// list with the full input list, so the concept filter stays in getVariableFilterList. A
		// null argument throws before any field is changed.
		factFilterList = new ArrayList<FactFilter>();
		for (FactFilter factFilter : variableFilterList) {
			if (factFilter.getFilter().getClass().equals(ConceptFilter.class)) {
				conceptFilter = (ConceptFilter) factFilter.getFilter();
			} else {
				factFilterList.add(factFilter);
			}
		}
		this.factFilterList = variableFilterList;
	}
	
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "FactVariable [name=" + name + ", from=" + from + ", to=" + to + ", bindAsSequence=" + bindAsSequence
				+ ", fallbackValue=" + fallbackValue + ", conceptFilter=" + conceptFilter + ", factFilterList="
				+ factFilterList + ", booleanFilterList=" + booleanFilterList + "]";
	}
}
