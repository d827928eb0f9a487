/*
 * Holds one reported fact and writes it as an XBRL item element. The constructor resolves the
 * locator's concept through MetricsUtil to get the namespace prefix, local name and data type. It
 * registers the namespaces the fact needs and picks the unit reference and decimals from the
 * properties by data type. writeXBRLDocument emits the element with contextRef, unitRef and
 * decimals where present, reformatting date values first. getKey and isSimilar identify a fact by
 * its context reference plus its name.
 */
package com.ralnoro.risk.common.regrpt.xbrlrend.element;

import com.ralnoro.risk.common.regrpt.rptrend.elements.Locator;
import com.ralnoro.risk.common.regrpt.rptrend.elements.XbrlLocator;
import com.ralnoro.risk.common.regrpt.xbrlrend.MetricsData;
import com.ralnoro.risk.common.regrpt.xbrlrend.MetricsUtil;
import com.ralnoro.risk.common.regrpt.xbrlrend.NameSpaceUtil;
import com.ralnoro.risk.common.regrpt.xbrlrend.XBRLProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.DateFormatter;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import java.text.ParseException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class DataElement implements XBRLElement {

	private String ns;
	private String name;
	private String cRef;
	/**
	 * Unit reference and decimals stay null, and so are not written, for any data type other than
	 * the four the constructor handles.
	 */
	private String uRef = null;
	private String dec = null;
	private String value;
	private String metType;
	private String reportId;
	private Locator locator;

	public String getNs() {
		return ns;
	}

	public DataElement(final Locator locator, final XBRLProperties properties, final String cRef, final String value,
			final NameSpaceUtil nsUtil, final String reportId) {
		super();
		final XbrlLocator xbrlLocator = locator.getElement();
		this.cRef = cRef;
		this.value = value;
		this.reportId = reportId;
		this.locator = locator;

		final String metStr = xbrlLocator.getConcept();

		// The concept is looked up as given, prefix included. An unknown concept leaves ns, name
		// and metType null.
		final MetricsData metricsData = MetricsUtil.getWithPrefix(metStr);
		if (metricsData != null) {
			this.metType = metricsData.getType();
			final String metId = metricsData.getId();
			if (metId != null) {

				// The metric id is split on underscores: the first part is the namespace prefix
				// and the second is the local name. For example, "abc_m12" gives ns "abc" and name
				// "m12"; any further parts are ignored.
				final String[] metParts = metId.split("_");
				nsUtil.useNameSpace(metParts[0]);

				this.ns = metParts[0];
				this.name = metParts[1];
			}
		}

		// Percent and integer facts point at the pure unit, while monetary and decimal facts point
		// at the standard unit; these are the same ids UnitElement reads. Integers always get
		// decimals "0".
		if (this.metType != null) {
			if (this.metType.compareTo("num:percentItemType") == 0) {
				this.uRef = properties.getPropertyValue("UNIT_PURE_ID");
				this.dec = properties.getPropertyValue("XBRL_DECIMAL_P");
			} else if (this.metType.compareTo("xbrli:monetaryItemType") == 0) {
				this.uRef = properties.getPropertyValue("UNIT_ID");
				this.dec = properties.getPropertyValue("XBRL_DECIMAL_M");
			} else if (this.metType.compareTo("xbrli:decimalItemType") == 0) {
				this.uRef = properties.getPropertyValue("UNIT_ID");
				this.dec = properties.getPropertyValue("XBRL_DECIMALNO");
			} else if (this.metType.compareTo("xbrli:integerItemType") == 0) {
				this.uRef = properties.getPropertyValue("UNIT_PURE_ID");
				this.dec = "0";
			}
		}

		// search for namsepaced enumeration values
		if (value != null && value.contains(":")) {
			// The prefix before the first colon, such as "p" in "p:x1", is registered so that the
			// namespace of the enumeration value is declared.
			nsUtil.useNameSpace(value.split(":")[0]);
		}
	}

	public void setNs(final String ns) {
		this.ns = ns;
	}

	public String getName() {
		return this.name;
	}

	public String getCRef() {
		return this.cRef;
	}

	public String getValue() {
		return this.value;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setcRef(final String cRef) {
		this.cRef = cRef;
	}

	public void setuRef(final String uRef) {
		this.uRef = uRef;
	}

	public void setDec(final String dec) {
		this.dec = dec;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	@Override
	public void writeXBRLDocument(final XMLStreamWriter writer) throws XMLStreamException, ValidationException {
		writer.writeStartElement(getNs(), getName(), null);

		if (this.cRef != null) {
			writer.writeAttribute(XmlResources.CONTEXTREF.get(), this.cRef);
		}

		if (this.uRef != null) {
			writer.writeAttribute(XmlResources.UNITREF.get(), this.uRef);
		}

		if (this.dec != null) {
			writer.writeAttribute(XmlResources.DECIMALS.get(), this.dec);
		}

		// Date values are reformatted in place, so this.value holds the formatted form after
		// writing. A parse failure becomes a ValidationException carrying its message.
		if ("xbrli:dateItemType".equals(this.metType)) {
			try {
				this.value = DateFormatter.formatDate(this.value);
			} catch (final ParseException e) {
				throw new ValidationException(e.getLocalizedMessage());
			}
		}

		writer.writeCharacters(this.value);

		writer.writeEndElement();
	}

	/**
	 * Two facts are similar when both the context reference and the name match. The passed
	 * element's cRef and name must be non-null.
	 */
	public boolean isSimilar(final DataElement passed) {
		boolean similar = false;

		if (passed.getCRef().equals(this.cRef) && passed.getName().equals(this.name)) {
			similar = true;
		}

		return similar;
	}

	public String getReportId() {
		return this.reportId;
	}

	public Locator getLocator() {
		return this.locator;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("DataElement [ns=");
		builder.append(this.ns);
		builder.append(", name=");
		builder.append(this.name);
		builder.append(", cRef=");
		builder.append(this.cRef);
		builder.append(", uRef=");
		builder.append(this.uRef);
		builder.append(", dec=");
		builder.append(this.dec);
		builder.append(", value=");
		builder.append(this.value);
		builder.append(", metType=");
		builder.append(this.metType);
		builder.append("]");
		return builder.toString();
	}

	private static String KEY_FMT = "%s___%s";

	/**
	 * Joins the context reference and the name with three underscores, for example "c1___m12". A
	 * null part prints as "null".
	 */
	public String getKey() {
		return String.format(KEY_FMT, this.cRef, this.name);
	}

}
