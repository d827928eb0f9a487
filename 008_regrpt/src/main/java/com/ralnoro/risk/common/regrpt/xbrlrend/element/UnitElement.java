/*
 * Builds and writes XBRL unit definitions from the properties. Instances come only from the two
 * factories: getPureUnit reads UNIT_PURE_ID and UNIT_PURE_MEASURE, and getUnit reads UNIT_ID and
 * UNIT_MEASURE. These are the same ids DataElement uses as unit references.
 */
package com.ralnoro.risk.common.regrpt.xbrlrend.element;

import com.ralnoro.risk.common.regrpt.xbrlrend.NameSpaceUtil;
import com.ralnoro.risk.common.regrpt.xbrlrend.XBRLProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class UnitElement implements XBRLElement {

	private String id;
	private String measure;

	private UnitElement() {
		super();
	}

	public static UnitElement getPureUnit(final XBRLProperties properties, final NameSpaceUtil nsUtil) {
		final UnitElement unitElement = new UnitElement();
		unitElement.setId(properties.getPropertyValue("UNIT_PURE_ID"));
		final String measure = properties.getPropertyValue("UNIT_PURE_MEASURE");

		// The measure's prefix before the first colon is registered so its namespace is declared.
		// For example, "p:q" registers "p", and a measure with no colon registers the whole
		// string.
		final String nsPrefix = measure.split(":")[0];
		nsUtil.useNameSpace(nsPrefix);
		unitElement.setMeasure(measure);
		return unitElement;
	}

	public static UnitElement getUnit(final XBRLProperties properties, final NameSpaceUtil nsUtil) {
		final UnitElement unitElement = new UnitElement();
		unitElement.setId(properties.getPropertyValue("UNIT_ID"));
		final String measure = properties.getPropertyValue("UNIT_MEASURE");

		final String nsPrefix = measure.split(":")[0];
		nsUtil.useNameSpace(nsPrefix);
		unitElement.setMeasure(measure);
		return unitElement;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public void setMeasure(final String measure) {
		this.measure = measure;
	}

	@Override
	public void writeXBRLDocument(final XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(XmlResources.XBRLI.get(), XmlResources.UNIT.get(), null);
		writer.writeAttribute(XmlResources.ID.get(), this.id);

		writer.writeStartElement(XmlResources.XBRLI.get(), XmlResources.MEASURE.get(), null);
		writer.writeCharacters(this.measure);

		// Closes the measure first, then the unit.
		writer.writeEndElement();
		writer.writeEndElement();

	}
}
