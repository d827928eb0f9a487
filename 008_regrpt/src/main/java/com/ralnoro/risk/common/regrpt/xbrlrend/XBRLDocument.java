/*
 * Writes one XBRL instance document to a StAX writer from parts that must be set beforehand:
 * schema reference, units, contexts, filing indicators and facts. Any part left null is skipped,
 * and null entries inside the lists or map are skipped too. Namespace declarations on the root
 * come from the prefixes the shared NameSpaceUtil has marked as used, so prefixes registered while
 * facts and contexts were built are declared as well. The filing-false sheets and filed flag are
 * handed to the indicators element only at write time.
 */
package com.ralnoro.risk.common.regrpt.xbrlrend;

import com.ralnoro.risk.common.regrpt.xbrlrend.element.ContextElement;
import com.ralnoro.risk.common.regrpt.xbrlrend.element.DataElement;
import com.ralnoro.risk.common.regrpt.xbrlrend.element.FilingIndicatorsElement;
import com.ralnoro.risk.common.regrpt.xbrlrend.element.SchemaRefElement;
import com.ralnoro.risk.common.regrpt.xbrlrend.element.UnitElement;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XBRLDocument {
    private SchemaRefElement refElement;
    private FilingIndicatorsElement indicatorsElement;
    private List<UnitElement> unitList;
    private List<ContextElement> contextList;
    private Map<String, DataElement> dataMap;
    private NameSpaceUtil nsUtil;
    private Set<String> filingFalseSheets;
    private boolean isFiledFlag;
    
    public boolean isFiledFlag() {
			return isFiledFlag;
		}

		public void setFiledFlag(boolean isFiledFlag) {
			this.isFiledFlag = isFiledFlag;
		}

	public XBRLDocument(NameSpaceUtil passedNsUtil) {
        nsUtil = passedNsUtil;
    }

    public void setRefElement(SchemaRefElement refElement) {
        this.refElement = refElement;
    }

    public void setIndicatorsElement(FilingIndicatorsElement indicatorsElement) {
        this.indicatorsElement = indicatorsElement;
    }

    public void setDataMap(Map<String, DataElement> dataMap) {
        this.dataMap = dataMap;
    }

    public void setContextList(List<ContextElement> contextList) {
        this.contextList = contextList;
    }

    public void setUnitList(List<UnitElement> unitList) {
        this.unitList = unitList;
    }

    public void writeXBRLDocument(XMLStreamWriter writer, Map<String, String> instanceGenerator)
            throws XMLStreamException, ValidationException {
        
        // Start by writing the starting document.
        writer.writeStartDocument();
        
        // Write the Instance generator values.
        if (instanceGenerator != null) {
            // The map keys read are "id", "version" and "creatationDate"; a missing key puts the
            // text null into the processing instruction.
            String data = "instance-generator id=\"" + instanceGenerator.get("id") + "\" version=\""
                    + instanceGenerator.get("version") + "\" creationdate=\"" + instanceGenerator.get("creatationDate")
                    + "\"";
            writer.writeProcessingInstruction(data);
        }
        
        // Start of the xbrli:xbrl elements. All the other child elements are added within this element.
        writer.writeStartElement("xbrli", "xbrl", nsUtil.getNSUri("xbrli"));

        // These four prefixes are always declared, even when no element registered them, and the
        // declarations must follow the root start tag before any child element is written, since
        // StAX attaches namespaces to the open start tag.
        nsUtil.useNameSpace("xbrli");
        nsUtil.useNameSpace("xbrldi");
        nsUtil.useNameSpace("xsi");
        nsUtil.useNameSpace("eba");

        Set<String> nsSet = nsUtil.getUsedNSList();
        for (String ns : nsSet) {
            writer.writeNamespace(ns, nsUtil.getNSUri(ns));
        }
       
        // Children are written in a fixed order: schema reference, units, contexts, filing
        // indicators, then facts.
        if (refElement != null) {
            refElement.writeXBRLDocument(writer);
        }

        if (unitList != null) {
            for (UnitElement cn : unitList) {
                if (cn != null) {
                    cn.writeXBRLDocument(writer);
                }
            }
        }

        if (contextList != null) {
            for (ContextElement cn : contextList) {
                if (cn != null) {
                    cn.writeXBRLDocument(writer);
                }
            }
        }

        // The values copied here are whatever the setters on this document held, so
        // setFilingFalseSheets and setFiledFlag must be called before writing.
        if (indicatorsElement != null) {
        		indicatorsElement.setFilingFalseSheets(getFilingFalseSheets());
        		indicatorsElement.setFiledFlag(isFiledFlag());
            indicatorsElement.writeXBRLDocument(writer);
        }

        if (dataMap != null) {
            // Facts come out in the map's own iteration order; for a HashMap that is not the order
            // in which they were added.
            for (Map.Entry<String, DataElement> cn : dataMap.entrySet()) {
                DataElement dt = cn.getValue();
                if (dt != null) {
                    dt.writeXBRLDocument(writer);
                }
            }
        }
        // Only the root element is closed and the writer flushed; closing the writer is left to
        // the caller.
        writer.writeEndElement();
        writer.flush();
    }

    public void setFilingFalseSheets(Set<String> filingIndicatorSheets) {
        filingFalseSheets = filingIndicatorSheets;
    }
    
    public Set<String> getFilingFalseSheets() {
        return filingFalseSheets;
    }
}
