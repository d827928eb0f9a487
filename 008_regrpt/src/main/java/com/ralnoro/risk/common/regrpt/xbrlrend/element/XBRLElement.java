package com.ralnoro.risk.common.regrpt.xbrlrend.element;

import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Common contract for every element that writes itself to the XBRL instance.
 */
public interface XBRLElement {

	/**
	 * Populates an XMLStreamWriter with the elements expected by the XBRL output schema.
	 * 
	 * @param writer
	 *            XMLStreamWriter that will be used to write the XBRL document
	 * @throws ValidationException
	 * @throws XMLStreamException
	 */
	public abstract void writeXBRLDocument(final XMLStreamWriter writer) throws XMLStreamException,
			ValidationException;

}
