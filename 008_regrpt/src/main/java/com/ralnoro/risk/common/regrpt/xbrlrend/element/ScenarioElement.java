/*
 * Holds the dimension members of a context's scenario and writes each one as an explicit or a
 * typed member. Members live in a HashSet, so duplicates under ScenarioMember equality collapse,
 * and output order follows the set rather than the order of addition. Equality and hash come from
 * the member set, and ContextElement relies on them to compare contexts.
 */
package com.ralnoro.risk.common.regrpt.xbrlrend.element;

import com.ralnoro.risk.common.regrpt.xbrlrend.ScenarioMember;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import java.util.HashSet;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

public class ScenarioElement implements XBRLElement {

	private Set<ScenarioMember> memberList;
	private static Logger logger = Logger.getLogger(ScenarioElement.class);

	public void addScenarioMember(final ScenarioMember member) {
		if (null == this.memberList) {
			// Created lazily. A scenario with no members added keeps null and writes an empty
			// scenario element.
			this.memberList = new HashSet<ScenarioMember>();
		}

		this.memberList.add(member);
	}

	@Override
	public void writeXBRLDocument(final XMLStreamWriter writer) throws XMLStreamException {
		// startScenario
		writer.writeStartElement(XmlResources.XBRLI.get(), XmlResources.SCENARIO.get(), null);

		if (null != this.memberList) {
			for (final ScenarioMember sm : this.memberList) {
				// Explicit members carry the member value as text. Every other member is written
				// as a typed member, with its value inside a nested element named by the typed
				// domain.
				if (sm.getType().compareTo(ScenarioMember.Type.EXPLICIT) == 0) {
					writer.writeStartElement(XmlResources.XBRLDI.get(), XmlResources.EXP.get(), null);
					writer.writeAttribute(XmlResources.DIMENSION.get(), sm.getDimension());
					writer.writeCharacters(sm.getMemberValue());
					writer.writeEndElement();
				} else {
					writer.writeStartElement(XmlResources.XBRLDI.get(), XmlResources.TYP.get(), null);
					// Only typed members can omit the dimension attribute.
					if (sm.getDimension() != null) {

						writer.writeAttribute(XmlResources.DIMENSION.get(), sm.getDimension());
					}

					// typed domain value
					writer.writeStartElement(sm.getTypDomain_NS(), sm.getTypDomain(), null);
					writer.writeCharacters(sm.getTypedDimensionValue());
					writer.writeEndElement();

					// </xbrldi:typed>
					writer.writeEndElement();

				}
			}
		}

		// endScenario
		writer.writeEndElement();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ScenarioElement other = (ScenarioElement) obj;
		// A null set equals only another null set, not an empty one.
		if (this.memberList == null) {
			if (other.memberList != null) {
				return false;
			}
		} else if (!checkMembersLists(other.memberList)) {
			return false;
		}

		return true;
	}

	private boolean checkMembersLists(final Set<ScenarioMember> passedList) {
		final boolean retVal = this.memberList.equals(passedList);
		return retVal;
	}

	@Override
	public int hashCode() {
		return this.memberList == null ? 0 : this.memberList.hashCode();
	}
}
