/*
 * Writes the schema reference given by XBRL_SCHEMA_REF. The constructor registers the xlink and
 * link namespaces so that both get declared. Writing emits an empty element with xlink href and
 * type attributes, looking up the xlink URI from NameSpaceUtil on each call.
 */
package com.ralnoro.risk.common.regrpt.xbrlrend.element;

import com.ralnoro.risk.common.regrpt.xbrlrend.NameSpaceUtil;
import com.ralnoro.risk.common.regrpt.xbrlrend.XBRLProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class SchemaRefElement implements XBRLElement {

	private String href;
	private NameSpaceUtil nsUtil;

	public SchemaRefElement(final XBRLProperties properties, final NameSpaceUtil passedNsUtil) {
		this.nsUtil = passedNsUtil;
		setHref(properties.getPropertyValue("XBRL_SCHEMA_REF"));
		this.nsUtil.useNameSpace(XmlResources.XLINK_NS.get());
		this.nsUtil.useNameSpace(XmlResources.LINK_NS.get());
	}

	public String getHref() {
		return href;
	}

	public void setHref(final String href) {
		this.href = href;
	}

	public String getxLinkUri() {
		return this.nsUtil.getNSUri(XmlResources.XLINK_NS.get());
	}

	@Override
	public void writeXBRLDocument(final XMLStreamWriter writer) throws XMLStreamException {
		// An empty element needs no end call, and its attributes must follow it directly.
		writer.writeEmptyElement(XmlResources.LINK_NS.get(), XmlResources.SCHEMA_REF.get(), null);
		writer.writeAttribute(XmlResources.XLINK_NS.get(), getxLinkUri(), XmlResources.HREF.get(), getHref());
		writer.writeAttribute(XmlResources.XLINK_NS.get(), getxLinkUri(), XmlResources.TYPE.get(),
				XmlResources.SCHEMA_SIMPLE.get());
	}

}
