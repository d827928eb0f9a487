/*
 * Builds one metric's record from its XML element by reading the element's attributes; MetricsUtil
 * creates one for each element with an id that it finds and keys it by getId.
 */
package com.ralnoro.risk.common.regrpt.xbrlrend;

import java.util.Iterator;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

/**
 * A metric of the metric dictionary (an element of met.xsd): id ("eba_mi53"), name ("mi53"),
 * item type, creation date and, for enumerated metrics, its domain.
 */
public class MetricsData {

	/**
	 * Compared with the attribute's local name, so any namespace prefix on the attribute is
	 * ignored.
	 */
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String TYPE = "type";
	private static final String CREATION_DATE = "creationDate";
	private static final String DOMAIN = "domain";

	private String id;
	private String name;
	private String type;
	private String creationDate;
	private String domain;

	/**
	 * An attribute the metric does not carry leaves its field null, and attributes with other
	 * names are skipped.
	 */
	public MetricsData(XdmNode node) {
		Iterator<XdmItem> attributes = node.axisIterator(Axis.ATTRIBUTE);
		while (attributes.hasNext()) {
			XdmNode attribute = (XdmNode) attributes.next();
			// Matching on the local name alone means two attributes with the same local name in
			// different namespaces both match, and the one iterated last wins.
			String localName = attribute.getNodeName().getLocalName();
			String value = attribute.getStringValue();
			if (ID.equals(localName)) {
				id = value;
			} else if (NAME.equals(localName)) {
				name = value;
			} else if (TYPE.equals(localName)) {
				type = value;
			} else if (CREATION_DATE.equals(localName)) {
				creationDate = value;
			} else if (DOMAIN.equals(localName)) {
				domain = value;
			}
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return "MetricsData [id=" + id + ", type=" + type + ", creationDate=" + creationDate + ", domain=" + domain + "]";
	}
}
