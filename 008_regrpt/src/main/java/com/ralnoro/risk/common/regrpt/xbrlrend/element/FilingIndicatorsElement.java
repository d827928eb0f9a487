/*
 * Collects filing indicators and writes them inside one wrapper element in the find namespace,
 * which the constructor registers. Sheets in the filing-false set are written first, as
 * filed="false" indicators with context "c0". Then each added indicator is written, after its
 * filed flag is overwritten with this container's flag.
 */
package com.ralnoro.risk.common.regrpt.xbrlrend.element;

import com.ralnoro.risk.common.regrpt.xbrlrend.NameSpaceUtil;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class FilingIndicatorsElement implements XBRLElement {

	/**
	 * Created on the first add, so null means no indicators were added.
	 */
	private List<FilingIndicatorElement> indicatorList;

	private Set<String> filingFalseSheets;

	/** Flag to check report is filed or not - unfiled report */
	private boolean isFiledFlag;

	public boolean isFiledFlag() {
		return this.isFiledFlag;
	}

	public void setFiledFlag(boolean isFiledFlag) {
		this.isFiledFlag = isFiledFlag;
	}

	public FilingIndicatorsElement(final NameSpaceUtil nsUtil) {
		super();
		nsUtil.useNameSpace("find");
	}

	public void addFilingIndicator(String templateId) {
		addFilingIndicatorElement(new FilingIndicatorElement(templateId));
	}

	public void addFilingIndicatorElement(final FilingIndicatorElement element) {
		if (null == this.indicatorList) {
			this.indicatorList = new ArrayList<>();
		}

		this.indicatorList.add(element);
	}

	@Override
	public void writeXBRLDocument(final XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(XmlResources.FIND.get(), XmlResources.FINDICATORS.get(), null);

		if (null != getFilingFalseSheets() && !getFilingFalseSheets().isEmpty()) {

			// Indicators for these sheets are built fresh at write time, and their order follows
			// the set's iteration order.
			final List<FilingIndicatorElement> filinfFalseSheetList = new ArrayList<>();
			for (final String reportId : this.filingFalseSheets) {
				filinfFalseSheetList.add(new FilingIndicatorElement(reportId));
			}

			for (final FilingIndicatorElement filingIndicatorElement : filinfFalseSheetList) {
				filingIndicatorElement.writeXBRLDocument(writer, false);
			}
		}
		
		if (null != this.indicatorList) {
			for (final FilingIndicatorElement indicator : this.indicatorList) {
				if (indicator != null) {
					// The container's flag overrides any flag set on the individual indicator.
					indicator.setFiledFlag(isFiledFlag());
					indicator.writeXBRLDocument(writer);
				}
			}
		}

		writer.writeEndElement();
	}

	public void setFilingFalseSheets(Set<String> filingIndicatorSheets) {
		this.filingFalseSheets = filingIndicatorSheets;
	}

	public Set<String> getFilingFalseSheets() {
		return this.filingFalseSheets;
	}
}
