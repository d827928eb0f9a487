/*
 * Writes a context's period as an instant date nested in a period element, and makes two periods
 * with the same date text equal, so they also hash alike.
 */
package com.ralnoro.risk.common.regrpt.xbrlrend.element;

import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The period of a context: one instant date.
 */
public class PeriodElement implements XBRLElement {

	private String value;

	public String getValue() {
		return this.value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	@Override
	public void writeXBRLDocument(final XMLStreamWriter writer) throws XMLStreamException {
		// Both start elements are closed by the two writeEndElement calls, innermost first, so the
		// instant ends inside the period.
		writer.writeStartElement(XmlResources.XBRLI.get(), XmlResources.PERIOD.get(), null);
		writer.writeStartElement(XmlResources.XBRLI.get(), XmlResources.INSTANT.get(), null);
		writer.writeCharacters(this.value);
		writer.writeEndElement();
		writer.writeEndElement();
	}

	@Override
	public int hashCode() {
		// Hash and equality both rest on the date text alone, with a null date hashing to 0 and
		// equal only to another null date.
		return this.value == null ? 0 : this.value.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
		// plain PeriodElement.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final PeriodElement other = (PeriodElement) obj;
		return this.value == null ? other.value == null : this.value.equals(other.value);
	}
}
