package com.ralnoro.risk.common.regrpt.xbrlval.elements;

import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

/**
 *  Represents the Precondition conditions as specifed in each value Assertion/ValriableAssertion/Concept 
 */
public class PreCondition {
	private String test;
	private String label;	
	private Boolean value;

	/**
	 * Constructor for the Preconditions class. Reads the test and label from the node
	 * representing the PreCondition
	 * @param node
	 */
	public PreCondition(XdmNode node) {
		this.test = node.getAttributeValue(new QName(XmlResources.TEST.get()));
		this.label = node.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.LABEL.get()));
		// Null means the precondition has not been evaluated yet. That is why value is a Boolean
		// object and not a boolean, which could not tell "false" from "not run".
		this.value = null;

	}

/**
 * Returns the preconditions label of the XLINK node in which this node is present.
 * @return A string representing the label
 */
	public String getLabel(){
		return this.label;
	}

/**
 * Returns the result of the preconditon execution.
 * @return the result, or null if not yet set
 */
	public Boolean getValue(){
		return this.value;
	}
/**
 * 
 * Sets the result of the preCondition as a boolean.
 * @param value
 */
	public void setValue(Boolean value){
		this.value = value;
	}
/**
 * Returns the test atttribute for the preCondition.
 * @return the test string
 */
	public String getTest(){
		return this.test;
	}

	@Override
	public String toString() {
		return "PreCondition [test=" + test + ", label=" + label + ", value=" + value + "]";
	}
}
