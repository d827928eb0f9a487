/*
 * Writes the entity part of a context: an xbrli entity wrapping an identifier whose scheme
 * attribute and text come from the two setters, which must be called before writing.
 */
package com.ralnoro.risk.common.regrpt.xbrlrend.element;

import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class EntityElement implements XBRLElement {

	private String schemeValue;
	private String identifierValue;

	public void setSchemeValue(final String schemeValue) {
		this.schemeValue = schemeValue;
	}

	public void setIdentifierValue(final String identifierValue) {
		this.identifierValue = identifierValue;
	}

	@Override
	public void writeXBRLDocument(final XMLStreamWriter writer) throws XMLStreamException {
		// Start entity
		writer.writeStartElement(XmlResources.XBRLI.get(), XmlResources.ENTITY.get(), null);
		// Start Identifier
		writer.writeStartElement(XmlResources.XBRLI.get(), XmlResources.IDENTIFIER.get(), null);
		// Scheme attribute
		writer.writeAttribute(XmlResources.SCHEME.get(), this.schemeValue);
		// The writer takes attributes only before any text, so the scheme has to come before the
		// identifier value.
		writer.writeCharacters(this.identifierValue);
		// EndIdentifier
		writer.writeEndElement();
		// End entity
		writer.writeEndElement();
	}

}
