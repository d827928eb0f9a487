package com.ralnoro.risk.common.regrpt.xbrlval.elements;

import com.ralnoro.risk.common.regrpt.validation.common.ExpressionMemberVariable;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.XpathAssertionExpression;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

/**
 * XbrlAssertion is the top level class to capture the information of a particular assertion present in the resource.
 * The information includes all the assertion as well as the embedded assertions like ValueAssertion (including variableSet) 
 * and ExistenceAssertion. 
 */
public class XbrlAssertion {
	
	/** Xpath Expression built from the test condition of the assertion.
	 * This expression consists of the XPATH embcapsulated with the member variables which are used in the path
	 */
	private XpathAssertionExpression assertExpression;
	/**
	 * Aspect model which is associated with the current assertion
	 */
	private String aspectModel;

  /**
   * Unique Identifier for the assertion.
   */
	private String id;
  
  /**
   * Implicit Filtering - Specifies if the implicit filters are to be implied or not
   */
	private String implicitFiltering;
  /**
   * Label Associated with the Assertion.
   */
	private String label;
  /** 
   * XLINK type for the assertion
   */
	private String type;
  /**
   * Represents the Xpath test condition for the assertion
   */
  private String test;
  /**
   * VAL File Name to associate the output to. 
   */
  private String valFileName;
  /**
   * Value of the masterAssertionSetFile
   */
  private String masterAssertionSetFile;
	
  /**
   * Name of the node of the ASSERTION, used to distinguish between EXISTENCE and VALUE assertions
   */
  private String nodeType;
  
  /**
   * Variable filter set for the current Variable assertion
   */
	private List<FactFilter> variableFilterSetList;
  /**
   * Set of FactVariables for the assertion specified in the Resource. This refers to the fact variables specified as child elements of the 
   * VALUE assertion node in the resorce XML
   */
	private List<FactVariable> factVarList;
  /**
   * Set of Boolean filters for this assertion specified as a part of the Variable sets 
   */
	private List<BooleanFilterTree> booleanFilterList;

	private final String TV = "_TV";
	
	private final String EA = "existenceAssertion";
	
	public XbrlAssertion(XdmNode node) {

		this.aspectModel = node.getAttributeValue(new QName(XmlResources.ASPECT_MODEL.get()));
		//unique id of the assertion
		this.id = node.getAttributeValue(new QName(XmlResources.ID.get()));
		this.implicitFiltering = node.getAttributeValue(new QName(XmlResources.IMPLICIT_FILTERING.get()));
		this.test = node.getAttributeValue(new QName(XmlResources.TEST.get()));
		this.label = node.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.LABEL.get()));
		this.type = node.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.TYPE.get()));
		// The local name is kept without its namespace, so isExistence compares only the element
		// name "existenceAssertion", whatever its prefix.
		this.nodeType = node.getNodeName().getLocalName();
		// Construct the Xpath expression from the Test element.
		if (test != null) {
			this.assertExpression = new XpathAssertionExpression(test);
		}
		// The boolean filter list starts empty, unlike the one in FactVariable, so
		// addBooleanFilter never sees null unless setBooleanFilterList passes null in.
		booleanFilterList = new ArrayList<BooleanFilterTree>();

	}
	
	/**
	 * Any id containing "_TV" anywhere counts as technical. A missing id attribute makes this
	 * throw NullPointerException.
	 */
	public boolean isTechnical() {
		return id.contains(TV);
	}

	/**
	 * Get all boolean filters specifyed for the assertion
	 * @return List of BooleanFilter nodes
	 */
	public List<BooleanFilterTree> getBooleanFilterList() {
		return booleanFilterList;
	}
	
	/**
	 * Set list of boolean filter specified for the assertion
	 * @param booleanFilterList List of boolean filters
	 */
	public void setBooleanFilterList(List<BooleanFilterTree> booleanFilterList) {
		this.booleanFilterList = booleanFilterList;
	}
	
	public void addBooleanFilter(BooleanFilterTree node) {
		booleanFilterList.add(node);
	}
	public String getAspectModel() {
		return aspectModel;
	}
	public String getId() {
		return id;
	}
	public String getImplicitFiltering() {
		return implicitFiltering;
	}
	public String getAssertExpressionString() {
		String expression = null;
		if (assertExpression != null) {
			expression = assertExpression.getExpression();
		}
		return expression;
	}
	public XpathAssertionExpression getAssertExpression() {
		return assertExpression;
	}
	public String getLabel() {
		return label;
	}
	public String getType() {
		return type;
	}
	
	
	public String getValFileName() {
		return valFileName;
	}
	/**
	 * Set the name of the VAL file associated with the assertion.
	 * 
	 * @param valFileName - Name of the VAL File for the current assertion
	 */
	public void setValFileName(String valFileName) {
		this.valFileName = valFileName;
	}
	
	/**
	 * nodeType is not included in this output.
	 */
	@Override
	public String toString() {
		return "XbrlAssertion [assertExpression=" + assertExpression + ", aspectModel=" + aspectModel + ", id=" + id
				+ ", implicitFiltering=" + implicitFiltering + ", label=" + label + ", type=" + type
				+ ", test=" + test	+ ", valFileName=" + valFileName + ", masterAssertionSetFile="
				+ masterAssertionSetFile + ", variableFilterSetList=" + variableFilterSetList + ", factVarList="
				+ factVarList + ", booleanFilterList=" + booleanFilterList + "]";
	}

	/**
	 * This needs an assertion built with a test attribute, otherwise assertExpression is null.
	 */
	public List<ExpressionMemberVariable> getMemberVariables() {
		return assertExpression.getMemberList();
	}
	/**
	 * @return the variableFilterSetList
	 */
	public List<FactFilter> getVariableFilterSetList() {
		return variableFilterSetList;
	}
	/**
	 * @param variableFilterSet the variableFilterSetList to set
	 */
	public void setVariableFilterSetList(List<FactFilter> variableFilterSet) {
		this.variableFilterSetList = variableFilterSet;
	}

	public List<FactVariable> getFactVarList() {
		return factVarList;
	}
	
	public void setFactVarList(List<FactVariable> factVarList) {
		this.factVarList = factVarList;
	}
	
	public String getTest() {
		return test;
	}
	
	public String getMasterAssertionSetFile() {
		return masterAssertionSetFile;
	}
	
	public void setMasterAssertionSetFile(String masterAssertionSetFile) {
		this.masterAssertionSetFile = masterAssertionSetFile;
	}
	
	/**
	 * The literal is compared first, so a null nodeType simply returns false.
	 */
	public boolean isExistence() {
		if (EA.equals(nodeType)) {
			return true;
		}
		return false;
	}
}
