/*
 * Looks up a report's display label in a shared label file named tab-lab-<language>.xml. The
 * constructor picks the directory and file once. getLabel then runs a formatted XPath query
 * against that file for each report name it is given.
 */
package com.ralnoro.risk.common.regrpt.rptrend;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.XmlInstance;
import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;

import java.io.File;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;

public class ReportLabelXpathQueryHelper {
  private XmlInstance labFileInstance;
  private RegulatoryContext context;
  private final String REPORT_LABEL_FILE = "tab-lab-%s.xml";

  public ReportLabelXpathQueryHelper(RegulatoryContext paramContext) throws ValidationException {
    this.context = paramContext;
    this.labFileInstance = new XmlInstance(this.context);
    // The language slot comes from the context locale, e.g. a German locale gives tab-lab-de.xml.
    String labFileName = String.format(REPORT_LABEL_FILE, context.getLocale().getLanguage());
    String tempDir = this.context.getMasterTabDir();
    // The master tab directory wins when set, and the ordinary tab directory is used only when it
    // is null.
    if(tempDir==null)
      tempDir = this.context.getTabDir();
    // Fall back to the English label file when no localized one exists
    if(!new File(tempDir,labFileName).exists())
      labFileName = String.format(REPORT_LABEL_FILE, RegulatoryContext.EN);
    this.labFileInstance.setFileName(tempDir, labFileName);
  }

  public String getLabel(String reportName) throws ValidationException {
    String label = null;
    // The report name is upper-cased before it is put into the query format taken from the
    // context.
    String labelQuery = String.format(XpathQueryProperties.RPT_LAB_FMT.get(this.context), reportName.toUpperCase());
    try {
      XdmValue conceptFromXml = this.labFileInstance.queryXml(labelQuery);
      // When several items match, only the last one's string value is kept, and no match leaves
      // the result null.
      for(XdmItem xdmItem : conceptFromXml) {
        label = xdmItem.getStringValue();
      }
    } catch(SaxonApiException e) {
      throw new ValidationException(e);
    }
    return label;
  }
}
