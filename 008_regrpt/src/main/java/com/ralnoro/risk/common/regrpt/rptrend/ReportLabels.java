/*
 * Resolves labels for codes from a template's label linkbase. setTemplateName picks the localized
 * or English file. The first lookup runs four XPath queries and joins each label resource to its
 * arc, then to its locator's href. The text after '#' in that href is the key in two maps, one for
 * standard labels and one for verbose labels. Verbose lookups fall back to the standard map.
 */
package com.ralnoro.risk.common.regrpt.rptrend;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlInstance;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlResources;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

public class ReportLabels {

  private RegulatoryContext context;
  /**
   * Template name first, then language, e.g. template T with a German locale gives T-lab-de.xml.
   */
  private static String LABEL_FMT = "%s-lab-%s.xml";
  private Map<String, String> labelMap;
  private Map<String, String> verbLabelMap;
  private XmlInstance codeFileUtil;

  public ReportLabels(RegulatoryContext paramContext) {
    this.context = paramContext;
  }

  /**
   * Must run before any lookup, because it creates the XmlInstance that every query reads. A
   * resource path registered in the context for the template takes precedence over a subfolder of
   * the tab directory named after it.
   */
  public void setTemplateName(String tempName) throws ValidationException {
    String labelFile = String.format(LABEL_FMT, tempName, this.context.getLocale().getLanguage());
    String tempDir = this.context.getResourcePath(tempName);
    if(tempDir == null)
      tempDir = new File(this.context.getTabDir(), tempName).getAbsolutePath();
    // Fall back to the English label file when no localized one exists
    if(!new File(tempDir,labelFile).exists())
      labelFile = String.format(LABEL_FMT, tempName, RegulatoryContext.EN);
    // A fresh XmlInstance is made on each call, but label maps already built stay in place, so
    // later lookups still answer from the file that was read first.
    this.codeFileUtil = new XmlInstance(context);
    this.codeFileUtil.setFileName(tempDir, labelFile);
  }

  /**
   * Builds both maps on first use and prefers the verbose label. A code found in neither map
   * yields null.
   */
  public String getVerboseReportLabel(String label) throws ValidationException {
    if(this.verbLabelMap == null)
      fetchLabelMap();
    String reportLabel = this.verbLabelMap.get(label);
    if(reportLabel == null)
      reportLabel = this.labelMap.get(label);
    return reportLabel;
  }

  /**
   * fetchLabelMap fills both maps together, so whichever getter runs first triggers the single
   * load for both.
   */
  public String getReportLabel(String label) throws ValidationException {
    if(this.labelMap==null)
      fetchLabelMap();
    return this.labelMap.get(label);
  }

  /**
   * Each label resource's xlink:label finds its locator label in the arc map, and the locator map
   * turns that into an href. The part after '#' becomes the key, e.g. href codes.xsd#c12 stores
   * the text under c12.
   */
  private void fetchLabelMap() throws ValidationException {
    Map<String, String> arcMap = fetchArcMap();
    Map<String, String> locMap = fetchLocMap();
    Map<String, String> labMap = fetchLabMap();
    Map<String, String> verbLabMap = fetchVerbLabMap();
    this.labelMap = new HashMap<String, String>();
    for(Map.Entry<String, String> locVal : labMap.entrySet()) {
      String nodeLabel = locVal.getKey();
      String locator = arcMap.get(nodeLabel);
      String codeLabel = locMap.get(locator);
      // Every label resource must be the target of an arc whose locator is present and whose href
      // contains '#', or this line throws.
      String nodeName = codeLabel.split("#")[1];
      // Two resources that resolve to the same code overwrite each other, and whichever the
      // iteration reaches last is kept.
      labelMap.put(nodeName, locVal.getValue());
    }
    this.verbLabelMap = new HashMap<String, String>();
    for(Map.Entry<String, String> locVal : verbLabMap.entrySet()) {
      String nodeLabel = locVal.getKey();
      String locator = arcMap.get(nodeLabel);
      String codeLabel = locMap.get(locator);
      String nodeName = codeLabel.split("#")[1];
      verbLabelMap.put(nodeName, locVal.getValue());
    }
  }

  /**
   * If several arcs share one target, the last arc read wins.
   */
  private Map<String, String> fetchArcMap() throws ValidationException {
    Map<String, String> arcMap = new HashMap<String, String>();
    String codeQuery = "/link:linkbase/gen:link/gen:arc";
    XdmValue codeVal;
    try {
      codeVal = this.codeFileUtil.queryXml(codeQuery);
    } catch(SaxonApiException e) {
      throw new ValidationException(e);
    }
    for(XdmItem codeItem : codeVal) {
      String from = ((XdmNode) codeItem).getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.FROM.get()));
      String to = ((XdmNode) codeItem).getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.TO.get()));
      // Keyed by the arc target (label resource), pointing to its locator
      arcMap.put(to, from);
    }
    return arcMap;
  }

  /**
   * Maps each locator's xlink:label to its xlink:href, and a repeated label keeps the last href.
   */
  private Map<String, String> fetchLocMap() throws ValidationException {
    Map<String, String> locMap = new HashMap<String, String>();
    String codeQuery = "/link:linkbase/gen:link/link:loc";
    XdmValue codeVal;
    try {
      codeVal = this.codeFileUtil.queryXml(codeQuery);
    } catch(SaxonApiException e) {
      throw new ValidationException(e);
    }
    for(XdmItem codeItem : codeVal) {
      String href = ((XdmNode) codeItem).getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.HREF.get()));
      String label = ((XdmNode) codeItem).getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.LABEL.get()));
      locMap.put(label, href);
    }
    return locMap;
  }

  /**
   * Collects only resources with the standard label role, keyed by xlink:label, with the element's
   * string value as the text.
   */
  private Map<String, String> fetchLabMap() throws ValidationException {
    Map<String, String> labMap = new HashMap<String, String>();
    String codeQuery = "/link:linkbase/gen:link/label:label[@xlink:role=\"http://www.xbrl.org/2008/role/label\"]";
    XdmValue codeVal;
    try {
      codeVal = this.codeFileUtil.queryXml(codeQuery);
    } catch(SaxonApiException e) {
      throw new ValidationException(e);
    }
    for(XdmItem codeItem : codeVal) {
      String label = ((XdmNode) codeItem).getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.LABEL.get()));

      String labelValue = codeItem.getStringValue();
      labMap.put(label, labelValue);
    }
    return labMap;
  }

  /**
   * Same as fetchLabMap, but for the verbose label role that feeds the verbose map.
   */
  private Map<String, String> fetchVerbLabMap() throws ValidationException {
    Map<String, String> labMap = new HashMap<String, String>();
    String codeQuery = "/link:linkbase/gen:link/label:label[@xlink:role=\"http://www.xbrl.org/2008/role/verboseLabel\"]";
    XdmValue codeVal;
    try {
      codeVal = this.codeFileUtil.queryXml(codeQuery);
    } catch(SaxonApiException e) {
      throw new ValidationException(e);
    }
    for(XdmItem codeItem : codeVal) {
      String label = ((XdmNode) codeItem).getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.LABEL.get()));
      String labelValue = codeItem.getStringValue();
      labMap.put(label, labelValue);
    }
    return labMap;
  }
}
