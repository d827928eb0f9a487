/*
 * Writes one filing indicator that names a template and ties it to a context reference. The
 * one-argument writeXBRLDocument adds filed="true" only when the filed flag is set. The
 * two-argument overload marks the indicator filed="false". Both add attributes only when a context
 * reference is present.
 */
package com.ralnoro.risk.common.regrpt.xbrlrend.element;

import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class FilingIndicatorElement implements XBRLElement {

	private String contextRef;
	private String value;

	private Set<String> filingFalseSheets;

	/** Flag to check report is filed or not - unfiled report */
	private boolean isFiledFlag;

	public boolean isFiledFlag() {
		return this.isFiledFlag;
	}

	public void setFiledFlag(boolean isFiledFlag) {
		this.isFiledFlag = isFiledFlag;
	}

	public FilingIndicatorElement() {
		// NO-OP
	}

	public FilingIndicatorElement(String templateId) {
		// Template indicators always refer to context "c0". The no-argument constructor leaves
		// contextRef null, so no attributes are written.
		this.contextRef = "c0";
		this.value = templateId;
	}

	public void setContextRef(String contextRef) {
		this.contextRef = contextRef;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	@Override
	public void writeXBRLDocument(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(XmlResources.FIND.get(), XmlResources.FINDICATOR.get(), null);
		if (this.contextRef != null) {
			writer.writeAttribute(XmlResources.CONTEXTREF.get(), this.contextRef);
			// With the flag false, no filed attribute is written at all.
			if (isFiledFlag) 
				writer.writeAttribute(XmlResources.FINDFILED.get(), "true");
		}
		writer.writeCharacters(this.value);

		writer.writeEndElement();
	}

	public void setFilingFalseSheets(Set<String> filingIndicatorSheets) {
		this.filingFalseSheets = filingIndicatorSheets;
	}

	public Set<String> getFilingFalseSheets() {
		return this.filingFalseSheets;
	}

	/**
	 * FilingIndicatorsElement calls this for each sheet in its filing-false set.
	 */
	public void writeXBRLDocument(XMLStreamWriter writer, boolean filed) throws XMLStreamException {
		writer.writeStartElement(XmlResources.FIND.get(), XmlResources.FINDICATOR.get(), null);
		if (this.contextRef != null) {
			writer.writeAttribute(XmlResources.CONTEXTREF.get(), this.contextRef);
			writer.writeAttribute(XmlResources.FINDFILED.get(), "false");
			
		}
		writer.writeCharacters(this.value);

		writer.writeEndElement();
	}
}
