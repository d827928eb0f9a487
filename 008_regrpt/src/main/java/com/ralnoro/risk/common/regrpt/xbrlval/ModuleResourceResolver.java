/*
 * Resolves a module schema file under a taxonomy root and builds a lookup from resource names to
 * the directories that hold them. setModuleHref turns the href into a relative path and, only if
 * that file exists, loads it as an XML instance and runs two queries whose results fill one shared
 * map. getResourcePath then answers from that map, so it returns null for every name until
 * setModuleHref has found the module.
 */
package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

public class ModuleResourceResolver {

  /** The context. */
  private RegulatoryContext context;

  /** The module href. */
  private String moduleHref;

  /** The module xsd instance. */
  private XmlInstance moduleXsdInstance;

  /** The module root dir. */
  private String moduleRootDir;

  /** The module abs path. */
  private String moduleAbsPath;

  /** The module file associations. */
  private Map<String, String> resourceMap;

  public ModuleResourceResolver(RegulatoryContext paramContext) {
    context = paramContext;
    // The map is never cleared, so entries from earlier setModuleHref calls stay and a later call
    // can overwrite them.
    resourceMap = new HashMap<String, String>();
  }

  public void setModuleHref(String taxonomyRootDir, String passedModuleHref) throws ValidationException {
    try {
      URL moduleURL = new URI(passedModuleHref).toURL();
      // Joins the URL host and file part into one relative path; host "h" with file "/m/x.xsd"
      // gives "h/m/x.xsd".
      File moduleFilePath = new File(moduleURL.getHost(),moduleURL.getFile());
      this.moduleHref = moduleFilePath.getPath();
      setModuleFile(taxonomyRootDir);
    } catch (MalformedURLException e) {
      throw new ValidationException(e);
    } catch (URISyntaxException e) {
      throw new ValidationException(e);
    }
  }

  private void setModuleFile(String taxonomyRootDir) throws ValidationException {
    File modFile = new File(taxonomyRootDir, moduleHref);
    // When the file is missing nothing is loaded and no exception is thrown, so the absolute path
    // stays unset.
    if (modFile.exists()) {
      // get the Module location
      this.moduleAbsPath = modFile.getAbsolutePath();

      this.moduleXsdInstance = new XmlInstance(context);
      moduleXsdInstance.setFileName(this.moduleAbsPath);
      // The root directory must be set before the two resource queries, because both resolve their
      // paths against it.
      this.moduleRootDir = modFile.getParent();

      getXbrlResources();
      getReportResources();
    }
  }

  public String getModuleAbsolutePath() {
    return moduleAbsPath;
  }

  private void getXbrlResources() throws ValidationException {
    try {
      XdmValue fileNameListFromXml =
          moduleXsdInstance.queryXml(XpathQueryProperties.MODULE_FILE_LIST.get(context));
      for (XdmItem xdmItem : fileNameListFromXml) {
        File tempFile =
            new File(((XdmNode) xdmItem).getAttributeValue(new QName(XmlResources.XLINK.get(),
              XmlResources.HREF.get())));
        // Keys are bare file names, so two resources with the same name in different folders keep
        // only the last directory.
        String resourceAbsolutePath = new File(this.moduleRootDir, tempFile.getPath()).getParent();
        resourceMap.put(tempFile.getName(), resourceAbsolutePath);
      }
    } catch (SaxonApiException e) {
      throw new ValidationException(e);
    }
  }

  /**
   * Fetch the different resources from the module xsd.
   *
   * @throws ValidationException the validation exception
   */
  private void getReportResources() throws ValidationException {
    try {
      XdmValue fileNameListFromXml =
          moduleXsdInstance.queryXml(XpathQueryProperties.MODULE_SCHEMA_LIST.get(context));
      for (XdmItem xdmItem : fileNameListFromXml) {
        File tempFile =
            new File(((XdmNode) xdmItem).getAttributeValue(new QName(XmlResources.SCHEMALOC.get())));
        String resourceAbsolutePath = new File(this.moduleRootDir, tempFile.getPath()).getParent();
        // Strips the text from the first ".xsd" onward, so "t_01.xsd" is stored under "t_01".
        String fileName = tempFile.getName().split("\\.xsd")[0];
        resourceMap.put(fileName, resourceAbsolutePath);
      }
    } catch (SaxonApiException e) {
      throw new ValidationException(e);
    }
  }

  public String getResourcePath(String resource) {
    return resourceMap.get(resource);
  }
}
