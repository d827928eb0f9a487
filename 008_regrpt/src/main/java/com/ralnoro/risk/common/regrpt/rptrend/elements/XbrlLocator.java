package com.ralnoro.risk.common.regrpt.rptrend.elements;

import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

/**
 * The XBRL side of a table cell: the concept (e.g. "eba_met:mi53") and the dimension members
 * (e.g. "eba_dim:BAS" to "eba_BA:x17") a rule or aspect node of a rendering linkbase sets. A
 * dimension that a node leaves open (an aspect node) holds {@link #TYPED_VALUE} until report data
 * gives it a value.
 */
public class XbrlLocator {

	/** Member value of an open dimension whose value comes from the report data. */
	public static final String TYPED_VALUE = "*";
	/** Suffix of the default member of a domain. */
	private static final String DEFAULT_DOMAIN = ":x0";

	/**
	 * The concept stays null until a concept element is read or a merge supplies one.
	 */
	private String concept;
	private Map<String, String> dimMap;

	public XbrlLocator() {
		dimMap = new HashMap<String, String>();
	}

	/**
	 * The dimension map is copied, so changing the copy leaves the passed locator as it was;
	 * passed must not be null.
	 */
	public XbrlLocator(XbrlLocator passed) {
		this.concept = passed.getConcept();
		this.dimMap = new HashMap<String, String>(passed.getDimMap());
	}

	/**
	 * Reads the concept, explicit dimensions and dimension aspects below a table:ruleNode or
	 * table:aspectNode.
	 */
	public XbrlLocator(XdmNode node) {
		this();
		// Walks all descendants, not just direct children, so nested elements count; if two set
		// the same concept or dimension, the later one in document order wins.
		Iterator<XdmItem> children = node.axisIterator(Axis.DESCENDANT);
		while (children.hasNext()) {
			XdmNode child = (XdmNode) children.next();
			// Text and other unnamed nodes are skipped.
			if (child.getNodeName() == null) {
				continue;
			}
			String name = child.getNodeName().getLocalName();
			if (name.equals(XmlResources.CONCEPT.get())) {
				concept = getQNameText(child);
			} else if (name.equals(XmlResources.EXP_DIM.get())) {
				String dim = child.getAttributeValue(new QName(XmlResources.DIMENSION.get()));
				String member = getQNameText(child);
				// An explicit dimension without its dimension attribute or qname is left out
				// rather than stored with a null.
				if (dim != null && member != null) {
					dimMap.put(dim, member);
				}
			} else if (name.equals(XmlResources.DIM_ASP.get())) {
				// The trimmed text names the dimension; an aspect here replaces any explicit
				// member read earlier for it.
				dimMap.put(child.getStringValue().trim(), TYPED_VALUE);
			}
		}
	}

	/** The text of the first qname element below the node. */
	private static String getQNameText(XdmNode node) {
		// Depth-first over every descendant, so the first qname in document order is taken; null
		// when there is none.
		Iterator<XdmItem> items = node.axisIterator(Axis.DESCENDANT);
		while (items.hasNext()) {
			XdmNode item = (XdmNode) items.next();
			if (item.getNodeName() != null && item.getNodeName().getLocalName().equals(XmlResources.QNAME.get())) {
				return item.getStringValue().trim();
			}
		}
		return null;
	}

	public String getConcept() {
		return concept;
	}

	public Map<String, String> getDimMap() {
		return dimMap;
	}

	public static boolean isTypedValue(String value) {
		return TYPED_VALUE.equals(value);
	}

	/** True when a dimension is left open. */
	public boolean isTyped() {
		// True as soon as one dimension holds TYPED_VALUE; an empty map gives false.
		for (String value : dimMap.values()) {
			if (isTypedValue(value)) {
				return true;
			}
		}
		return false;
	}

	/** Takes the concept and the dimensions this locator does not set yet from the passed one. */
	public void mergeXbrlAttributes(XbrlLocator passed) {
		if (passed == null) {
			return;
		}
		// Values already set here always win; only a null concept and absent dimensions are filled
		// in.
		if (concept == null) {
			concept = passed.getConcept();
		}
		for (Map.Entry<String, String> dim : passed.getDimMap().entrySet()) {
			// A dimension present here, even one holding TYPED_VALUE, keeps its own member.
			if (!dimMap.containsKey(dim.getKey())) {
				dimMap.put(dim.getKey(), dim.getValue());
			}
		}
	}

	/** Drops the dimensions set to their domain's default member, which facts do not carry. */
	public void stripDefaultDomains() {
		Iterator<Map.Entry<String, String>> it = dimMap.entrySet().iterator();
		while (it.hasNext()) {
			String value = it.next().getValue();
			// Matched by suffix, e.g. "eba_BA:x0" is dropped while "eba_BA:x17" stays.
			if (value != null && value.endsWith(DEFAULT_DOMAIN)) {
				it.remove();
			}
		}
	}

	/**
	 * True when the metric is this locator's concept (compared by local name, as facts carry it)
	 * and the fact's dimension members are exactly this locator's.
	 */
	public boolean isSimilar(String metric, Map<String, String> scnMap) {
		if (concept == null || metric == null) {
			return false;
		}
		// Prefixes are cut on both sides, e.g. "eba_met:mi53" matches "mi53" or "met:mi53"; a name
		// without ':' is compared whole, since indexOf gives -1.
		String localName = concept.substring(concept.indexOf(':') + 1);
		if (!localName.equals(metric.substring(metric.indexOf(':') + 1))) {
			return false;
		}
		// A null fact map counts as no dimensions, so it only matches a locator with an empty map;
		// an open dimension only matches a fact value equal to TYPED_VALUE.
		Map<String, String> factDims = scnMap == null ? new HashMap<String, String>() : scnMap;
		return dimMap.equals(factDims);
	}

	@Override
	public String toString() {
		return "XbrlLocator [concept=" + concept + ", dimMap=" + dimMap + "]";
	}
}
