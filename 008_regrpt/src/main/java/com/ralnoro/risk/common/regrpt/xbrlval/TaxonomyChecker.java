/*
 * Scans every XML file in the context's validation directory and, per file, lists the XBRL
 * resource element names and arc roles that are not in a fixed set of known names. findFiles
 * supplies absolute paths filtered by ValFileNameFilter, and checkTaxonomy points one shared
 * XmlInstance at each path in turn, runs the XBRL_ELEMENT query and sorts each node by its
 * xlink:type. Findings build up in the fileDetails field, keyed by file path.
 */
package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

/**
 * Class that checks taxonomy for arc roles and unknown resources
 *
 */
public class TaxonomyChecker {

	private RegulatoryContext context;
	private XmlInstance taxFile;
	private Set<String> knownResources;
	private Map<String, List<String>> fileDetails;
	/**
	 * Qualified element names (checked against resource node names) and arcrole URIs (checked
	 * against arc xlink:arcrole values) share one lookup set, so adding a name here stops it being
	 * reported.
	 */
	String[] knownElements = { "va:valueAssertion", "ea:existenceAssertion", "df:explicitDimension", "msg:message", "label:label", "variable:factVariable", "cf:conceptName", "df:typedDimension",
			"acf:aspectCover", "bf:orFilter", "bf:andFilter", "variable:precondition", "validation:assertionSet", "model:properties", "variable:parameter",
			"http://xbrl.org/arcrole/2008/variable-set-filter", "http://xbrl.org/arcrole/2008/variable-filter", "http://xbrl.org/arcrole/2010/assertion-unsatisfied-message",
			"http://xbrl.org/arcrole/2008/element-label", "http://xbrl.org/arcrole/2008/variable-set", "http://xbrl.org/arcrole/2008/boolean-filter",
			"http://xbrl.org/arcrole/2008/variable-set-precondition", "http://www.eurofiling.info/xbrl/arcrole/group-table", "http://www.eurofiling.info/xbrl/arcrole/model-properties",
			"http://www.eurofiling.info/xbrl/arcrole/applies-to-table", "http://xbrl.org/arcrole/2008/assertion-set", "asf:aspectCover" , "gf:general"};

	/**
	 * Constructor for Taxonomy Checker
	 * 
	 * @param paramContext
	 * @throws ValidationException
	 */
	public TaxonomyChecker(RegulatoryContext paramContext) throws ValidationException {
		this.context = paramContext;
		// One XmlInstance is reused for all files, so checkTaxonomy must call setFileName before
		// each query.
		this.taxFile = new XmlInstance(context);
		this.knownResources = new HashSet<String>();
		this.fileDetails = new HashMap<String, List<String>>();

		for (String resource : knownElements) {
			this.knownResources.add(resource);
		}
	}

	/**
	 * Main method that performs the taxonomy check
	 * 
	 * @return Map of file names and elements that are not matching
	 * @throws Throwable
	 */
	public Map<String, List<String>> checkTaxonomy() throws Throwable {
		// fileDetails is a field, so a second call on the same instance keeps earlier entries and
		// replaces entries for the same path.
		for (String fileName : findFiles()) {
			taxFile.setFileName(fileName);
			List<String> resourceList = new ArrayList<String>();
			XdmValue xbrlItemItem;
			try {
				xbrlItemItem = taxFile.queryXml(XpathQueryProperties.XBRL_ELEMENT.get(context));
			} catch (SaxonApiException e) {
				// Query failures are wrapped, which stops the scan at the first failing file.
				throw new ValidationException(e);
			}
			for (XdmItem reportModuleItem : xbrlItemItem) {
				XdmNode node = (XdmNode) reportModuleItem;
				String type = node.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.TYPE.get()));
				// Nodes whose xlink:type is any value other than resource or arc add nothing to
				// the list.
				if (type.equals("resource")) {
					String nodeName = node.getNodeName().toString();
					if (!knownResources.contains(nodeName)) {
						resourceList.add(nodeName);
					}
				} else if (type.equals("arc")) {
					String arcRole = node.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.ARCROLE.get()));
					if (!knownResources.contains(arcRole)) {
						resourceList.add(arcRole);
					}
				}
			}
			// Files with nothing unknown get no entry, so an empty map means every scanned file
			// used only known names.
			if (resourceList.size() > 0) {
				fileDetails.put(fileName, resourceList);
			}
		}
		return fileDetails;
	}

	public List<String> findFiles() throws Throwable {
		List<String> filesList = new ArrayList<String>();

		// The directory comes from RegulatoryContext.getValFilesDir, which can derive it from the
		// module href and root folder or from the taxonomy directory.
		File file = new File(context.getValFilesDir());

		File[] listFiles = file.listFiles(new ValFileNameFilter());

		for (File fileName : listFiles) {
			filesList.add(fileName.getAbsolutePath());
		}
		return filesList;
	}




	public static class ValFileNameFilter implements FilenameFilter {

		private final String FILE_PATTERN_REGEX = "^*.*.xml";

		/* (non-Javadoc)
		 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
		 */
		@Override
		public boolean accept(File dir, String name) {

			String regex = FILE_PATTERN_REGEX;
			// String.matches succeeds only when the whole name matches the regex, not just a part
			// of it.
			if (name.matches(regex)) {
				return true;
			}

			return false;
		}

	}

	

}
