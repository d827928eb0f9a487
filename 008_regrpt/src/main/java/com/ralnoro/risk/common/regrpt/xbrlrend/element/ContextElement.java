/*
 * Builds and writes one XBRL context. The constructor takes the entity identifier from the report
 * properties and must run first, because it also stores the report date and the namespace helper.
 * setScenarioElement then fills in the period and the scenario of dimension members from a
 * locator's concept and dimension map. writeXBRLDocument emits the context with its id and
 * whichever children are set. Equality and hashing look only at period and scenario, so contexts
 * that differ just in id or entity compare equal.
 */
package com.ralnoro.risk.common.regrpt.xbrlrend.element;

import com.ralnoro.risk.common.regrpt.rptrend.elements.XbrlLocator;
import com.ralnoro.risk.common.regrpt.xbrlrend.DimensionData;
import com.ralnoro.risk.common.regrpt.xbrlrend.DimensionUtil;
import com.ralnoro.risk.common.regrpt.xbrlrend.MetricsData;
import com.ralnoro.risk.common.regrpt.xbrlrend.MetricsUtil;
import com.ralnoro.risk.common.regrpt.xbrlrend.NameSpaceUtil;
import com.ralnoro.risk.common.regrpt.xbrlrend.ScenarioMember;
import com.ralnoro.risk.common.regrpt.xbrlrend.TypedDimension;
import com.ralnoro.risk.common.regrpt.xbrlrend.XBRLProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class ContextElement implements XBRLElement {

	private String id;
	private EntityElement entityElement;
	private PeriodElement periodElement;
	private ScenarioElement scenarioElement;
	private NameSpaceUtil nsUtil;

	/**
	 * Report date read from REPORT_DATE. When it is non-null and non-empty, it replaces each
	 * metric's creation date as the period value.
	 */
	private String currentDTTM;

	public ContextElement(final String id, final XBRLProperties properties, final NameSpaceUtil passedNsUtil) {
		super();
		this.id = id;
		setCurrentDTTM(properties.getPropertyValue("REPORT_DATE"));
		// builds entity
		createEntityElement(properties.getPropertyValue("XBRL_LEI_IND"),
				properties.getPropertyValue("ENTITY_VALUE"));
		// The helper is handed to every ScenarioMember built in setScenarioElement.
		this.nsUtil = passedNsUtil;
	}

	public String getId() {
		return this.id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	/**
	 * Rebuilds the period and the scenario from a locator. The period is set only when MetricsUtil
	 * finds the concept with any "met:" prefix removed; otherwise the earlier period stays. The
	 * scenario is replaced only when the dimension map is non-empty.
	 */
	public void setScenarioElement(final XbrlLocator xbrlLocator) {
		// add dimension

		final String metStr = xbrlLocator.getConcept();
		final String metId = metStr.replace("met:", "");

		final MetricsData metricsData = MetricsUtil.get(metId);
		if (metricsData != null) {

			// A non-empty report date wins. A blank REPORT_DATE falls back to the metric's
			// creation date.
			if (getCurrentDTTM() != null && !"".equals(getCurrentDTTM())) {
				createPeriodElement(getCurrentDTTM());
			} else {
				createPeriodElement(metricsData.getCreationDate());
			}
		}

		final Map<String, String> dimMap = xbrlLocator.getDimMap();

		if (dimMap != null && !dimMap.isEmpty()) {
			final List<DimensionData> memberDataList = new ArrayList<>();
			DimensionData dimData = null;
			final Set<String> dimSet = dimMap.keySet();
			for (final String dim : dimSet) {
				dimData = new DimensionData();
				// A null or empty key still adds a DimensionData, but with no dimension or value
				// set.
				if (dim != null && dim.length() > 0) {
					dimData.setDimension(dim);

					// A value ending in ":x0" drops the dimension through the continue below, so
					// it never reaches the scenario. For example, a map {d1 -> m:x0, d2 -> m:x3}
					// yields one member, for d2.
					final String dom = dimMap.get(dim);

					// look for typed dimension
					if (dom.endsWith(":x0")) {
						// skip it
						continue;
					} else {

						// A dimension that DimensionUtil knows is typed, and the map value is
						// stored on the returned TypedDimension. Any other dimension is explicit,
						// with the map value as its member.
						final TypedDimension typedDimension = DimensionUtil.get(dim);

						if (typedDimension != null) {
							dimData.setTyped(true);
							typedDimension.setValue(dom);
							dimData.setTypedDimension(typedDimension);
						} else {
							dimData.setValue(dom);
						}
					}
				}
				memberDataList.add(dimData);
			}

			// If every entry was skipped, this still installs an empty scenario. It is written as
			// an empty scenario element, and it is not equal to having no scenario.
			this.scenarioElement = new ScenarioElement();
			if (memberDataList != null && !memberDataList.isEmpty()) {
				for (final DimensionData dimensionData : memberDataList) {
					this.scenarioElement.addScenarioMember(new ScenarioMember(dimensionData, this.nsUtil));
				}
			}
		}
	}

	public void createEntityElement(final String schemeValue, final String identifierValue) {
		this.entityElement = new EntityElement();
		this.entityElement.setSchemeValue(schemeValue);
		this.entityElement.setIdentifierValue(identifierValue);
	}

	public void createPeriodElement(final String value) {
		this.periodElement = new PeriodElement();
		this.periodElement.setValue(value);
	}

	public EntityElement getEntityElement() {
		return this.entityElement;
	}

	public void setEntityElement(final EntityElement entityElement) {
		this.entityElement = entityElement;
	}

	public PeriodElement getPeriodElement() {
		return this.periodElement;
	}

	public void setPeriodElement(final PeriodElement periodElement) {
		this.periodElement = periodElement;
	}

	@Override
	public void writeXBRLDocument(final XMLStreamWriter writer) throws XMLStreamException {
		// Children are written in the order entity, period, scenario, and each only if set.
		writer.writeStartElement(XmlResources.XBRLI.get(), XmlResources.CONTEXT.get(), null);
		writer.writeAttribute(XmlResources.ID.get(), this.id);

		if (this.entityElement != null) {
			this.entityElement.writeXBRLDocument(writer);
		}

		if (this.periodElement != null) {
			this.periodElement.writeXBRLDocument(writer);
		}

		if (this.scenarioElement != null) {
			this.scenarioElement.writeXBRLDocument(writer);
		}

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
		final ContextElement other = (ContextElement) obj;
		if (this.periodElement == null) {
			if (other.periodElement != null) {
				return false;
			}
		} else if (!this.periodElement.equals(other.periodElement)) {
			return false;
		}
		if (this.scenarioElement == null) {
			if (other.scenarioElement != null) {
				return false;
			}
		} else if (!this.scenarioElement.equals(other.scenarioElement)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Agrees with equals: only period and scenario feed the hash.
		return Objects.hash(this.periodElement, this.scenarioElement);
	}

	public String getCurrentDTTM() {
		return currentDTTM;
	}

	public void setCurrentDTTM(String currentDTTM) {
		this.currentDTTM = currentDTTM;
	}

}
