package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.Parameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

/**
 * 
 * The Class ParamsXpathQueryHelper.
 *
 */
public class ParamsXpathQueryHelper {

  /** The parameter file instance. */
  private XmlInstance paramFileInstance;

  /** The context. */
  private RegulatoryContext context;

  /** The Constant FIND_PARAM_FILE. */
  private final String FIND_PARAM_FILE = "find-params.xml";

  private final String EMPTY = "";

  private final String PREC_TOK = "$";

  /**
   * Instantiates a new params query helper.
   *
   * @param paramContext the param context
   * @throws ValidationException the validation exception
   */
  public ParamsXpathQueryHelper(RegulatoryContext paramContext) throws ValidationException {
    this.context = paramContext;
    this.paramFileInstance = new XmlInstance(context);
    // The directory comes from the module resource map when the file is listed there; otherwise
    // the validation files directory is used.
    String fileDir = context.getResourcePath(FIND_PARAM_FILE);
    if (fileDir == null) {
      fileDir = context.getValFilesDir();
    }
    paramFileInstance.setFileName(fileDir, FIND_PARAM_FILE);
  }

  /**
   * Instantiates a new params query helper.
   *
   * @param paramContext the param context
   * @param fileName the file name
   * @throws ValidationException the validation exception
   */
  public ParamsXpathQueryHelper(RegulatoryContext paramContext, String fileName)
      throws ValidationException {
    this.context = paramContext;
    this.paramFileInstance = new XmlInstance(context);
    String fileDir = context.getResourcePath(fileName);
    if (fileDir == null) {
      fileDir = context.getValFilesDir();
    }
    paramFileInstance.setFileName(fileDir, fileName);
  }

  /**
   * Gets the parameter list.
   *
   * @return the parameter list
   * @throws ValidationException the validation exception
   */
  public List<Parameter> getParameterList() throws ValidationException {
    List<Parameter> paramList = new ArrayList<Parameter>();
    try {
      XdmValue conceptFromXml =
          paramFileInstance.queryXml(XpathQueryProperties.PARAM_LIST.get(context));
      for (XdmItem xdmItem : conceptFromXml) {
        Parameter findParam = null;
        findParam = new Parameter((XdmNode) xdmItem);
        paramList.add(findParam);
      }
    } catch (SaxonApiException e) {
      throw new ValidationException(e);
    }
    return paramList;
  }

  /**
   * Gets the parameter.
   *
   * @param paramName the param name
   * @return the parameter
   * @throws ValidationException the validation exception
   */
  public Parameter getParameter(String paramName) throws ValidationException {
    Parameter findParam = null;
    try {
      XdmValue conceptFromXml =
          paramFileInstance.queryXml(String.format(XpathQueryProperties.FIND_PARAM_XPATH_FORMAT
              .get(context), paramName));
      for (XdmItem xdmItem : conceptFromXml) {
        // If several parameters match the name, the last one found wins. If none match, the method
        // returns null.
        findParam = new Parameter((XdmNode) xdmItem);
      }
    } catch (SaxonApiException e) {
      throw new ValidationException(e);
    }
    return findParam;
  }

  /**
   * Gets the find param expression.
   *
   * @param preConditionTest the pre condition test
   * @return the find param expression
   * @throws ValidationException the validation exception
   */
  public String getFindParamExpression(final String preConditionTest) throws ValidationException {

    String preConditionExpr = preConditionTest;

    // The set gathers each distinct $variable reference, so each one is substituted only once.
    Matcher matcher =
        Pattern.compile(XpathQueryProperties.FIND_PARAM_SEARCH_REGEXP.get(context)).matcher(
            preConditionTest);
    Set<String> findParamVarSet = new HashSet<String>();
    while (matcher.find()) {
      findParamVarSet.add(matcher.group());
    }

    // Get the Find Param Value from the find-params.xml
    // and then replace the same in the $find-param reference.
    // "//" is prepended if the xpath is a relative one.
    for (String findParamVar : findParamVarSet) {
      // The "$" prefix is stripped to get the parameter name used in the lookup. References with
      // no matching parameter are left in the expression unchanged.
      Parameter matchingParam = getParameter(findParamVar.replace(PREC_TOK, EMPTY));
      if (matchingParam != null) {
        String findParamCondition = matchingParam.getSelect();
        // The select expression is made absolute so that it searches the whole instance document.
        if (!findParamCondition.startsWith("//")) {
          findParamCondition = "//" + findParamCondition;
        }
        // Only whole references are replaced: the match must be followed by whitespace, ")" or the
        // end of the text. So $a does not replace the start of $ab.
        String regex = "(\\" + findParamVar + ")(?=[\\s]|\\)|$)";
        matcher = Pattern.compile(regex).matcher(preConditionExpr);
        preConditionExpr = matcher.replaceAll(findParamCondition);
      }
    }
    return preConditionExpr;
  }
}
