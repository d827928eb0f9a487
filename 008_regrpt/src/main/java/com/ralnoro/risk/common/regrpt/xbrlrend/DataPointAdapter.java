package com.ralnoro.risk.common.regrpt.xbrlrend;

import com.ralnoro.risk.common.regrpt.rptrend.elements.Locator;
import com.ralnoro.risk.common.regrpt.xbrlrend.element.ContextElement;
import com.ralnoro.risk.common.regrpt.xbrlrend.element.DataElement;

/**
 * Turns one located report cell into the context and the fact of an XBRL instance.
 */
public class DataPointAdapter {

	private final Locator locator;
	private final XBRLProperties properties;
	private final NameSpaceUtil nsUtil;

	public DataPointAdapter(Locator locator, XBRLProperties properties, NameSpaceUtil nsUtil) {
		this.locator = locator;
		this.properties = properties;
		this.nsUtil = nsUtil;
	}

	/** The context of the cell (entity, period, dimensions) under the given id. */
	public ContextElement geContextElement(String id) {
		// Builds a new context on every call; keeping ids unique within one instance is the
		// caller's job.
		ContextElement contextElement = new ContextElement(id, properties, nsUtil);
		contextElement.setScenarioElement(locator.getElement());
		return contextElement;
	}

	/** The fact of the cell with the given value in the given context. */
	public DataElement getDataElement(String value, String contextId, String reportId) {
		// The fact points at its context by id only, so contextId must match one written through
		// geContextElement.
		return new DataElement(locator, properties, contextId, value, nsUtil, reportId);
	}
}
