package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.PreCondition;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import org.apache.log4j.Logger;

/**
 * 
 * The Class PreConditionXpathQueryHelper.
 *
 */
public class PreConditionXpathQueryHelper {
  
  /** The pre condition file. */
  private XmlInstance preConditionFile;
  
  /** The context. */
  private RegulatoryContext context;
  
  /** The val file name. */
  private String valFileName;
  
  /** The module. */
  private String module;
  
  /** The pre condition map. */
  private Map<String, PreCondition> preConditionMap;
  
  /** The val file name the pre condition map was built from. */
  private String precMapFileName;
  
  /** The xbrl inst file. */
  private XbrlInstanceXpathQueryHelper xbrlInstFile;
  
  /** The find param. */
  private ParamsXpathQueryHelper findParam;
  
  /** The prec loc map. */
  private Map<String, String> precLocMap;
  
  /** The prec arc map. */
  private Map<String, String> precArcMap;
  
  /** The logger. */
  private static Logger logger = Logger.getLogger(PreConditionXpathQueryHelper.class);
  
  /** The Constant HREF_SPLIT. */
  private static final String HREF_SPLIT = "#";
  
  /** The Constant PREC_FILE_FORMAT. */
  private static final String PREC_FILE_FORMAT = "%s-find-prec.xml";



  /**
   * Instantiates a new pre condition query helper.
   *
   * @param paramContext the param context
   * @param instQueryHelper the inst query helper
   * @throws ValidationException the validation exception
   */
  public PreConditionXpathQueryHelper(RegulatoryContext paramContext, XbrlInstanceXpathQueryHelper instQueryHelper)
      throws ValidationException {
    this.context = paramContext;
    this.preConditionFile = new XmlInstance(context);
    this.xbrlInstFile = instQueryHelper;
    this.findParam = new ParamsXpathQueryHelper(context);
    this.module = xbrlInstFile.getModule();
    // A module is required, because every precondition file lookup is keyed on it.
    if (module == null) {
      throw new ValidationException(ResourceBundleEnum.MODULE_INCORRECT.getResource(context));
    }
    // With no module-specific precondition file, the file is chosen later, per validation file, in
    // setPrecQryFile.
    if(checkModulePrecFileExists(context, module)) {
      this.preConditionFile.setFileName(getModuleFindPrecFile(paramContext, module).getAbsolutePath());
      logger.debug(getModuleFindPrecFile(context, module).getAbsolutePath());
    }
  }
  
  /**
   * Gets the module find prec file name.
   *
   * @param pramModule the param module
   * @return the module find prec file name
   */
  public static String getModuleFindPrecFileName(String pramModule) {
    return String.format(PREC_FILE_FORMAT, pramModule);
  }
  
  /**
   * Gets the module find prec file.
   *
   * @param paramContext the param context
   * @param pramModule the param module
   * @return the module find prec file
   * @throws ValidationException the validation exception
   */
  public static File getModuleFindPrecFile(RegulatoryContext paramContext, String pramModule) throws ValidationException {
    String modFileName = getModuleFindPrecFileName(pramModule);
    // The validation files directory takes precedence. After that come the module resource map and
    // then the module files directory.
    File modPrecFile = new File(paramContext.getValFilesDir(), modFileName);
    if (!modPrecFile.exists()) {
      String modFileDir = paramContext.getResourcePath(modFileName);
      if (modFileDir == null) {
        modFileDir = paramContext.getModFileDir();
      }
      modPrecFile = new File(modFileDir, modFileName);
    }
    return modPrecFile;
  }
  
  /**
   * Check module prec file exists.
   *
   * @param paramContext the param context
   * @param pramModule the param module
   * @return true, if successful
   * @throws ValidationException the validation exception
   */
  public static boolean checkModulePrecFileExists(RegulatoryContext paramContext, String pramModule) throws ValidationException {
    boolean fileExists = getModuleFindPrecFile(paramContext, pramModule).exists();
    return fileExists;
  }

  /**
   * Gets the pre condition map.
   *
   * @return the preConditionMap
   * @throws ValidationException the validation exception
   */
  private Map<String, PreCondition> getPreConditionMap() throws ValidationException {
    Map<String, PreCondition> precMap = new HashMap<String, PreCondition>();
    setPrecQryFile();
    try {
      XdmValue preConditionItemList =
          preConditionFile.queryXml(XpathQueryProperties.PRE_CONDITION_XPATH_EXPRESSION.get(context));
      for (Object preConditionItem : preConditionItemList) {
        PreCondition preCondition = new PreCondition((XdmNode) preConditionItem);
        precMap.put(preCondition.getLabel(), preCondition);
      }
    } catch (SaxonApiException e) {
      throw new ValidationException(e);
    }
    return precMap;
  }

  /**
   * Sets the prec qry file.
   *
   * @throws ValidationException the validation exception
   */
  private void setPrecQryFile() throws ValidationException {
    // Without a module precondition file, each call re-points the query file at the current
    // validation file.
    if(!checkModulePrecFileExists(context, module)) {
      preConditionFile.setFileName(context.getValFilesDir(), valFileName);
    }
  }

  /**
   * Gets the pre condition value.
   *
   * @param fileName the file name
   * @param valId the val id
   * @return the pre condition value
   * @throws ValidationException the validation exception
   */
  public boolean getPreConditionValue(String fileName, String valId) throws ValidationException {
    boolean precValue = false;
    String preCondition = getPreConditionIdentifier(fileName, valId);
    if (preCondition != null) {
      // Return only if we have the pre-condition mapped to the
      // particular validation Id. Initially by default the pre-condition
      // value is false.
      precValue = getPreConditionValueFromMap(preCondition);
    }
    return precValue;
  }

  /**
   * Gets the pre condition value from map.
   *
   * @param preCondition the pre condition
   * @return the pre condition value from map
   * @throws ValidationException the validation exception
   */
  private boolean getPreConditionValueFromMap(final String preCondition)
      throws ValidationException {
    // The precondition map is built on first use, and rebuilt when there is no module precondition
    // file and the validation file has changed since it was built.
    if (preConditionMap == null || (!checkModulePrecFileExists(context, module)
        && (valFileName == null ? precMapFileName != null : !valFileName.equals(precMapFileName)))) {
      preConditionMap = getPreConditionMap();
      precMapFileName = valFileName;
    }
    final PreCondition prec = preConditionMap.get(preCondition);
    // A label missing from the map counts as true, so the validation runs. A validation id with no
    // mapping at all returns false in getPreConditionValue.
    if (prec == null) {
      return true;
    }
    // Each precondition's test is evaluated against the instance once, and the result is cached on
    // the PreCondition object.
    if (prec.getValue() == null) {
      prec.setValue(getPrecValueFromInstance(prec.getTest()));
    }
    return prec.getValue();
  }

  /**
   * Gets the prec value from instance.
   *
   * @param preTest the pre test
   * @return the prec value from instance
   * @throws ValidationException the validation exception
   */
  private Boolean getPrecValueFromInstance(final String preTest) throws ValidationException {
    String findParamExpression = findParam.getFindParamExpression(preTest);
    Boolean preConditionValue = Boolean.valueOf(xbrlInstFile.processParamSelect(findParamExpression));
    return preConditionValue;
  }

  /**
   * Fetch prec loc map.
   *
   * @throws ValidationException the validation exception
   */
  private void fetchPrecLocMap() throws ValidationException {
    precLocMap = new HashMap<String, String>();
    try {
      XdmValue preCondNode =
          preConditionFile.queryXml(XpathQueryProperties.PREC_LOC_XPATH.get(context));
      for (Object xdmItem : preCondNode) {
        XdmNode node = (XdmNode) xdmItem;
        String loc =
            node.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.HREF.get()));
        String label =
            node.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.LABEL.get()));
        // Only hrefs with exactly one "#" are kept. The part after it is the validation id; for
        // example, file.xml#v123 maps v123 to its label.
        String[] valIdTok = loc.split(HREF_SPLIT);
        if (valIdTok.length != 2) {
          continue;
        }
        precLocMap.put(valIdTok[1], label);
      }
    } catch (SaxonApiException e) {
      throw new ValidationException(e);
    }
  }

  /**
   * Fetch prec arc map.
   *
   * @throws ValidationException the validation exception
   */
  private void fetchPrecArcMap() throws ValidationException {
    precArcMap = new HashMap<String, String>();
    try {
      XdmValue preCondNode =
          preConditionFile.queryXml(XpathQueryProperties.PREC_ARC_XPATH.get(context));
      for (Object xdmItem : preCondNode) {
        XdmNode node = (XdmNode) xdmItem;
        String from =
            node.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.FROM.get()));
        String to =
            node.getAttributeValue(new QName(XmlResources.XLINK.get(), XmlResources.TO.get()));
        // Each from-label keeps only one to-label, so a later arc from the same label replaces the
        // earlier one.
        precArcMap.put(from, to);
      }
    } catch (SaxonApiException e) {
      throw new ValidationException(e);
    }
  }

  /**
   * Gets the pre condition identifier.
   *
   * @param fileName the file name
   * @param valId the val id
   * @return the pre condition identifier
   * @throws ValidationException the validation exception
   */
  private String getPreConditionIdentifier(String fileName, String valId)
      throws ValidationException {
    String preCondition = null;
    String query = null;
    // The file name is stored before setPrecQryFile, which reads it when no module precondition
    // file exists.
    valFileName = fileName;
    setPrecQryFile();
    if(checkModulePrecFileExists(context, module)) {
      // The loc and arc maps are built lazily, once per helper.
      if (precLocMap == null) {
        fetchPrecLocMap();
      }
      if (precArcMap == null) {
        fetchPrecArcMap();
      }
      String label = precLocMap.get(valId);
      if (label == null) {
        return null;
      }
      preCondition = precArcMap.get(label);
    } else {
      query = String.format(XpathQueryProperties.PRECOND_ARC_XPATH_FORMAT.get(context), valId);
      try {
        XdmValue preCondNode = preConditionFile.queryXml(query);
        // When several arcs match, the last string value is the one used.
        for (Object xdmItem : preCondNode) {
          preCondition = ((XdmItem) xdmItem).getStringValue();
        }
      } catch (SaxonApiException e) {
        throw new ValidationException(e);
      }
    }
    return preCondition;
  }
}
