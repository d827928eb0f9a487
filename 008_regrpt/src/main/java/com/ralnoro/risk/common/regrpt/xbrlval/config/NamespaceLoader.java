package com.ralnoro.risk.common.regrpt.xbrlval.config;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;

/**
 * This class loads the Namespaces defined within the queries properties files and the XBRL report.
 */
public class NamespaceLoader {

	/**
	 * Separator between prefix and uri inside one {prefix, uri} entry.
	 */
	private final String NS_TOKEN = ",";
	/**
	 * Non-greedy, and requires a comma after the closing brace. A last entry written without a
	 * trailing comma is never matched, so "{a, u1},{b, u2}" yields only a.
	 */
	private final String NSLIST_REGEXP = "\\{(.*?)\\},";
	private RegulatoryContext context;

	public NamespaceLoader(RegulatoryContext context) {
		this.context = context;
	}

	/**
	 * Entries come from the namespace.list property as {prefix, uri}, pairs.
	 */
	@Deprecated
	public List<Namespace> getNsListFromProperties() throws ValidationException {
		List<Namespace> nsList = new ArrayList<Namespace>();
		Matcher matcher = Pattern.compile(this.NSLIST_REGEXP).matcher(
				XpathQueryProperties.NAMESPACE_LIST.get(this.context));
		while (matcher.find()) {
			String[] nsTok = matcher.group(1).split(this.NS_TOKEN);
			// An entry with no comma inside the braces throws ArrayIndexOutOfBoundsException. Text
			// after a second comma is ignored.
			nsList.add(new Namespace(nsTok[0].trim(), nsTok[1].trim()));
		}
		return nsList;
	}

	/**
	 * Reads the namespace list from report files. Defaulting to the static namespace list that is in the properties
	 * files, and appending potential of more key pair namespaces entries from the root node of the XML XBRL report.
	 * 
	 * @param document
	 *          the XBRL XML report file
	 * @return a namespace list culminating the entries of the properties file and the namespaces found in the XBRl
	 *         report
	 * @throws ValidationException
	 *           A wrapper for exceptions (likely internal errors)
	 */
	public List<Namespace> getNsListFromFile(XdmNode document) throws ValidationException {
		List<Namespace> nsList = new ArrayList<Namespace>();
		// Property entries always come first; the report's namespaces are appended after them and
		// duplicates are not removed.
		nsList = getNsListFromProperties();

		// The children of the document node include the root element but may also hold comments or
		// processing instructions. Their namespace axis is empty, so they add nothing.
		XdmSequenceIterator nodeList = document.axisIterator(Axis.CHILD);

		// Iterates to the root node of XML file
		while (nodeList.hasNext()) {
			XdmNode next = (XdmNode) nodeList.next();
			// Grabs all the namespaces prefix and uri from root element
			XdmSequenceIterator attrList = next.axisIterator(Axis.NAMESPACE);

			// Create a ns (Namespace.java) object out of each key pair entry within the root of the XBRL xml report
			while (attrList.hasNext()) {
				XdmNode namespaceNode = (XdmNode) attrList.next();
				// The default namespace has no node name and is stored with the empty prefix.
				String prefix = namespaceNode.getNodeName() == null ? "" : namespaceNode.getNodeName().getLocalName();
				String uri = namespaceNode.getStringValue();
				nsList.add(new Namespace(prefix.trim(), uri.trim()));
			}
		}

		return nsList;
	}
}
