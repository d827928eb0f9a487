/*
 * Reads the XBRL definition linkbase of one report part and uses it to keep only the table cells
 * whose metric and dimension values that linkbase allows. setReportPart must be called before
 * getValidCells. getValidCells loads "<part>-def.xml" and runs getDefLinks, which fills metricMap,
 * contextMap and externMap from each definitionLink. buildMetaData then copies borrowed member
 * sets between roles. Each locator is then tested against every role that lists its metric, and it
 * passes at the first role that accepts all its dimension values.
 */
package com.ralnoro.risk.common.regrpt.rptrend;

import com.ralnoro.risk.common.regrpt.rptrend.elements.CellLocator;
import com.ralnoro.risk.common.regrpt.rptrend.elements.Locator;
import com.ralnoro.risk.common.regrpt.rptrend.elements.XbrlLocator;
import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ResourceBundleEnum;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlInstance;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;
import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import org.apache.log4j.Logger;

public class DefFileXpathQueryHelper {
	private RegulatoryContext context;
	private String tempDir;
	private XmlInstance defFileUtil;
	private String reportPart;
	private static String DEF_FMT = "%s-def.xml";
	private static String DIM_FMT = "%s_dim:%s";
	/**
	 * Metric name mapped to the role ids that contain a loc for it, one entry added per such loc.
	 */
	private Map<String, List<String>> metricMap;
	/**
	 * Role id mapped to each dimension name and its allowed member names. An empty set accepts any
	 * value for a dimension the cell supplies.
	 */
	private Map<String, Map<String, Set<String>>> contextMap;
	/**
	 * Role id mapped to each dimension and the role id named by that arc's xbrldt target role,
	 * whose members the dimension borrows.
	 */
	private Map<String, Map<String, String>> externMap;
	private String regPref;
	private String locRegPref;
	/**
	 * When a dimension's member set contains this value, a cell may leave that dimension out.
	 */
	private static String DEF_DOM = "x0"; // required to
	// handle
	// dimensions
	// that
	// do not
	// have any
	// members in definition file
	private static String MET_ID = "met.xsd";
	private static String MEM_ID = "mem.xsd";
	private static String DIM_ID = "dim.xsd";
	private static String DOM_ID = "dimension-domain";
	private static String DOM_MEM_ID = "domain-member";
	private static Logger logger = Logger.getLogger(DefFileXpathQueryHelper.class);

	/**
	 * validate() runs before anything else, so an invalid context throws before the maps or
	 * prefixes are built.
	 */
	public DefFileXpathQueryHelper(RegulatoryContext paramContext) throws ValidationException {
		this.context = paramContext;
		this.context.validate();
		metricMap = new HashMap<>();
		contextMap = new HashMap<>();
		externMap = new HashMap<>();
		// For example, taxonomy prefix "eba" gives regPref "eba_" and locRegPref "loc_eba_".
		regPref = String.format("%s_", XpathQueryProperties.TAXONOMY_PREF.get(context));
		locRegPref = String.format("loc_%s", regPref);
	}

	/**
	 * For example, part "F_01" reads "f_01-def.xml". The directory is the context's resource path
	 * for the unchanged name or, when that is null, the lowercased name under the tab directory.
	 */
	private void loadDefFile(String passedTempName) throws ValidationException {
		if (passedTempName == null) {
			throw new ValidationException(ResourceBundleEnum.RPT_ID_NULL.getResource(context));
		}
		String fileName = passedTempName.toLowerCase();
		String rendFile = String.format(DEF_FMT, fileName);
		tempDir = context.getResourcePath(passedTempName);
		if (tempDir == null) {
			tempDir = new File(context.getTabDir(), fileName).getAbsolutePath();
		}
		this.defFileUtil = new XmlInstance(context);
		defFileUtil.setFileName(tempDir, rendFile);
		buildMetaData();
	}

	/**
	 * Runs after the whole file is parsed, so a target role defined later in the file is already
	 * in contextMap. The borrowed role, this role's dimension entry and the target dimension must
	 * all exist in contextMap.
	 */
	private void buildMetaData() throws ValidationException {
		getDefLinks();
		for (Map.Entry<String, Map<String, String>> ext : externMap.entrySet()) {
			String ctx = ext.getKey();
			Map<String, Set<String>> ctxMap = contextMap.get(ctx);
			for (Map.Entry<String, String> extItem : ext.getValue().entrySet()) {
				String extDim = extItem.getKey();
				String extDimCtx = extItem.getValue();
				Map<String, Set<String>> extCtx = contextMap.get(extDimCtx);
				Set<String> memSet = extCtx.get(extDim);
				Set<String> dimSet = ctxMap.get(extItem.getKey());
				dimSet.addAll(memSet);
			}
		}
	}

	private void getDefLinks() throws ValidationException {
		String defQuery = "/link:linkbase/link:definitionLink";
		try {
			XdmValue conceptFromXml = defFileUtil.queryXml(defQuery);
			for (XdmItem xdmItem : conceptFromXml) {
				XdmNode node = (XdmNode) xdmItem;
				String role = node.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.ROLE.get()));
				String contextId = getContextId(role);

				// A later definitionLink with the same role id replaces these maps.
				Map<String, Set<String>> ctxMap = new HashMap<>();
				Map<String, String> extMap = new HashMap<>();
				contextMap.put(contextId, ctxMap);
				externMap.put(contextId, extMap);
				Iterator<XdmItem> itemList = node.axisIterator(Axis.CHILD);
				Map<String, String> memberVals = new HashMap<>();
				Map<String, String> dimDom = new HashMap<>();
				Map<String, Set<String>> domMembers = new HashMap<>();

				while (itemList.hasNext()) {
					XdmNode childItem = (XdmNode) itemList.next();
					// fetch loc child so that we can inict it to member value and other items
					if (childItem.getNodeName().getLocalName().equals(XmlResources.LOC.get())) {
						String label = childItem.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.LABEL.get()));
						String href = childItem.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.HREF.get()));
						// The three href tests are independent, so one href can feed more than one
						// map.
						if (href.contains(MET_ID)) {
							// Keeps the text after the first occurrence of regPref. For example,
							// "...met.xsd#eba_mi53" gives "mi53".
							String metName = href.split(regPref)[1];
							List<String> metCtxList = metricMap.get(metName);
							if (metCtxList == null) {
								metCtxList = new ArrayList<>();
								metricMap.put(metName, metCtxList);
							}
							metCtxList.add(contextId);
						}
						if (href.contains(MEM_ID)) {
							String memValue = href.split(regPref)[1];
							memberVals.put(label, memValue);
						}
						if (href.contains(DIM_ID)) {
							String memValue = href.split(regPref)[1];
							Set<String> memList = new HashSet<>();
							// Starts empty and stays empty unless the domain-member pass below
							// reaches this dimension.
							ctxMap.put(memValue, memList);
						}
					}
					if (childItem.getNodeName().getLocalName().equals(XmlResources.DEF.get())) {
						String arcrole = childItem.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.ARCROLE.get()));
						String from = childItem.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.FROM.get()));
						String to = childItem.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.TO.get()));
						String targetRole = childItem.getAttributeValue(
								new QName(XmlResources.XBRLDT.get(), XmlResources.XBRLDT_URI.get(), XmlResources.TGT.get()));
						// Dimension-domain arcs map a dimension label to its domain label.
						// Domain-member arcs map a parent label to its child labels.
						if (arcrole.contains(DOM_ID)) {
							dimDom.put(from, to);
						}
						if (arcrole.contains(DOM_MEM_ID)) {
							Set<String> memSet = domMembers.get(from);
							if (memSet == null) {
								memSet = new HashSet<>();
								domMembers.put(from, memSet);
							}
							memSet.add(to);
						}
						if (targetRole != null) {
							// Strips the loc prefix from the arc's target label, so "loc_eba_BAS"
							// gives dimension "BAS".
							String dim = to.split(locRegPref)[1];
							extMap.put(dim, getContextId(targetRole));
						}
					}
				}
				// build metrics contexts.
				for (Map.Entry<String, String> dimItem : dimDom.entrySet()) {
					// Only members directly under the domain label are added. Member labels are
					// turned into member names through memberVals.
					String dim = dimItem.getKey().split(locRegPref)[1];
					String domLabel = dimItem.getValue();
					Set<String> memList = ctxMap.get(dim);
					Set<String> memLabels = domMembers.get(domLabel);
					if (memLabels != null) {
						for (String mem : memLabels) {
							String memValue = memberVals.get(mem);
							memList.add(memValue);
						}
					}

				}

			}
		} catch (SaxonApiException e) {
			// Saxon query errors reach callers as ValidationException.
			throw new ValidationException(e);
		}

	}

	/**
	 * Reloads the definition file on every call. A locator with no concept is kept, and one whose
	 * metric appears in no role is dropped.
	 */
	public List<CellLocator> getValidCells(List<Locator> locList) throws ValidationException {
		List<CellLocator> validCells = new ArrayList<>();
		loadDefFile(reportPart);
		for (Locator loc : locList) {
			boolean found = true;
			XbrlLocator xbrl = loc.getElement();
			String metric = xbrl.getConcept();
			if (metric == null) {
				validCells.add(loc.getCell());
				continue;
			}
			// The concept's text after its first colon must match a metric name taken from a
			// met.xsd href.
			List<String> ctxList = metricMap.get(splitPrefWithColon(metric));
			if (ctxList == null) {
				continue;
			}
			for (String ctx : ctxList) {
				found = true;
				Map<String, Set<String>> ctxSet = contextMap.get(ctx);
				for (Map.Entry<String, Set<String>> dimSet : ctxSet.entrySet()) {
					String dim = dimSet.getKey();
					Set<String> memSet = dimSet.getValue();
					// For example, prefix "eba" and dimension "BAS" give the key "eba_dim:BAS".
					String dimWithPref = String.format(DIM_FMT, XpathQueryProperties.TAXONOMY_PREF.get(context), dim);
					String scnDim = xbrl.getDimMap().get(dimWithPref);
					// context does not contain the value
					if (scnDim == null) {
						// dimension has any member
						if (memSet.contains(DEF_DOM)) {
							found = true;
						}
						// dimension has some specific members
						else {
							found = false;
							break;
						}
					} else {
						// A non-empty set that lacks the cell's member rejects this role. An empty
						// set accepts any member.
						if (memSet.size() > 0 && !memSet.contains(splitPrefWithColon(scnDim))) {
							found = false;
							break;
						} else {
							found = true;
						}
					}
				}
				// The first role that accepts every dimension ends the search.
				if (found) {
					break;
				}
			}
			if (!found) {
				logger.debug("Invalid Cell");
				logger.debug(loc);
			} else {
				validCells.add(loc.getCell());
				logger.debug("Valid CEll");
				logger.debug(loc);
			}

		}
		return validCells;
	}

	/**
	 * Returns the part between the first and second colon, so "a:b:c" gives "b".
	 */
	private String splitPrefWithColon(String passed) {
		return passed.split(":")[1];
	}

	/**
	 * Keeps the text after the last slash, so a role ending "/T1" gives "T1". A role with no slash
	 * is returned whole.
	 */
	private String getContextId(String role) {
		return role.substring(role.lastIndexOf("/") + 1);
	}

	/**
	 * A null part makes getValidCells throw ValidationException when it loads the file.
	 */
	public void setReportPart(String passedReportPart) {
		this.reportPart = passedReportPart;
	}

}
