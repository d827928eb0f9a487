package com.ralnoro.risk.common.regrpt.xbrlval.elements;

import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

/** 
 *  This class represents a parameter entry in the value assertion XML
 *   Represents a parameter specified for the assertionSet. The parameter can be used in the test conditions of Assertions/Variables.
 */
public class Parameter {
	
	private String as;
	private String id;
	private String label;
	private String select;
	private String name;

	/**
	 * Constructor accepts the parameter node and then populates the various fields
	 * @param node
	 */
	public Parameter(XdmNode node) {
		this.as = node.getAttributeValue(new QName(XmlResources.AS.get()));
		this.id = node.getAttributeValue(new QName(XmlResources.ID.get()));
		this.name = node.getAttributeValue(new QName(XmlResources.NAME.get()));
		this.select = node.getAttributeValue(new QName(XmlResources.SELECT.get()));
		
		//In case the select has the reference to the root element i.e. greediness, but does not specify   the child,
		//the XPATH, would be constructed for the node specific to the Schema, which is document specific.
		// In order to reduce that dependency on the document, we can modify the same set the root document.
		if (select != null && select.contains("link:schemaRef") && !select.contains("/link:schemaRef")) {
			select = select.replace("link:schemaRef","//link:schemaRef");
		}
		this.label = node.getAttributeValue(new QName(XmlResources.XLINK.get(),XmlResources.LABEL.get()));
	}
	
/**
 * @return Returns the "as" attribute of the parameter elemtens. This specifies the data type of the parameter
 */
	public String getAs(){
		return as;
	}
	public String getId(){
		return id;
	}
	public String getLabel(){
		return label;
	}
	public String getSelect(){
		return select;
	}
	public String getName(){
		return name;
	}
	@Override
	public String toString() {
		return "FindParameter [as=" + as + ", id=" + id + ", label=" + label + ", select=" + select + ", name="
				+ name + "]";
	}

}
