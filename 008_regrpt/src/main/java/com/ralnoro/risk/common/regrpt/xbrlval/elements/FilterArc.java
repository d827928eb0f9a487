package com.ralnoro.risk.common.regrpt.xbrlval.elements;

import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

/**
 * Represents the filter arc used in a general variable assertion. 
 * Represents the variable filter arc used to link a variable to a DimensionFilter or general filter.
 */
public class FilterArc {

	private String from;
	private String to;
	private boolean complement;
	private boolean covered;

	/**
	 * Set attributes of from, to, complement and cover from the node attributes.
	 * @param node
	 */
	public FilterArc(XdmNode node) {
		this.from = node.getAttributeValue(new QName(XmlResources.XLINK.get(),XmlResources.FROM.get()));
		this.to = node.getAttributeValue(new QName(XmlResources.XLINK.get(),XmlResources.TO.get()));
		this.complement = false;
		this.covered = false;

		// Only "true" after trimming and ignoring case sets complement, so " TRUE " counts, while
		// "1" or a missing attribute leaves it false.
		String complementString = node.getAttributeValue(new QName(XmlResources.COMPLEMENT.get()));
		
		//...check if it has the complement attribute set to true or false
		if(complementString!=null) {
			if(complementString.trim().equalsIgnoreCase(XmlResources.TRUE.get()))
				this.complement = true;
		}
		
		// cover follows the same rule as complement: only a trimmed, case-insensitive "true" sets
		// covered.
		String coverString =  node.getAttributeValue(new QName(XmlResources.COVER.get()));
		
		//...check if it has the cover attribute set to true or false
		if(coverString!=null) {
			if(coverString.trim().equalsIgnoreCase(XmlResources.TRUE.get()))
				this.covered =true;
		}
	}
	
	public boolean isCovered() {
		return covered;
	}

/**
 * 
 * @return The from of the filter Arc
 */
	public String getFrom(){
		return this.from;
	}
/**
 * 
 * @return The to portion of the filter Arc
 */
	public String getTo(){
		return this.to;
	}
/**
 * 
 * @return the complement state of the filter arc.
 */
	public boolean getComplement(){
		return  this.complement;
	}


	@Override
	public String toString() {
		return "FilterArc [from=" + from + ", to=" + to + ", complement=" + complement + "]";
	}

}
