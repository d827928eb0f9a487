package com.ralnoro.risk.common.regrpt.xbrlrend;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.config.Namespace;
import com.ralnoro.risk.common.regrpt.xbrlval.config.NamespaceLoader;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The namespaces an XBRL instance may use (from the namespace list of the queries properties) and
 * the ones it does use, which are declared on its root element.
 */
public class NameSpaceUtil {

	/** Prefix of a typed domain's namespace: the taxonomy prefix with this suffix, e.g. "eba_typ". */
	private static final String TYPED_DOMAIN_NS_FMT = "%s_typ";

	/**
	 * Both keep insertion order, so namespaces are declared in the order they were first used.
	 */
	private Map<String, String> nsMap = new LinkedHashMap<String, String>();
	private Set<String> usedNs = new LinkedHashSet<String>();

	public void setNamespaceLoader(RegulatoryContext context) throws ValidationException {
		for (Namespace ns : new NamespaceLoader(context).getNsListFromProperties()) {
			// A prefix listed twice keeps the later uri.
			nsMap.put(ns.getPrefix(), ns.getUri());
		}
	}

	/** Marks the prefix as used by the instance. */
	public void useNameSpace(String prefix) {
		// Repeats are ignored; a prefix outside the known list is still added, and getNSUri then
		// gives null for it.
		usedNs.add(prefix);
	}

	public String getNSUri(String prefix) {
		return nsMap.get(prefix);
	}

	public Set<String> getUsedNSList() {
		return usedNs;
	}

	/**
	 * The prefix of the namespace holding a typed domain's element, marked as used; e.g. domain
	 * "eba_CU" gives "eba_typ".
	 */
	public String getTypedDomainNS(String domainId) {
		// A domain id without '_' is used whole, e.g. "CU" gives "CU_typ".
		String prefix = String.format(TYPED_DOMAIN_NS_FMT, domainId.split("_")[0]);
		useNameSpace(prefix);
		return prefix;
	}
}
