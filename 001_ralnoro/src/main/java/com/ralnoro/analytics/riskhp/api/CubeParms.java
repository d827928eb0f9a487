package com.ralnoro.analytics.riskhp.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the parameters identifying a cube, as name-value pairs, and builds
 * URL query strings from them.
 * <p>
 * <em>Cube identification parameters used in query strings:</em>
 * <ul>
 * <li><strong>guid</strong></li>
 * <li><strong>supportsScenarios</strong> {true,false}</li>
 * <li><strong>swcName</strong></li>
 * <li><strong>swcProperty</strong></li>
 * <li><strong>runInstance</strong></li>
 * <li><strong>application</strong></li>
 * <li><strong>workGroup</strong></li>
 * <li><strong>relPath</strong></li>
 * </ul>
 * </p>
 */
public class CubeParms
{

  /**
   * The version of the parms.
   */
  private int version = 1;
  
  /**
   * The cube parms represented as a Map structure, whose keys are the names, and values are the object values.
   */
  private Map<String, Object> parms = new HashMap<String, Object>();

  /**
   * These separators are public, and the query builders below depend on them to join
   * "?name=value&name=value".
   */
  public static final String QM = "?";
  public static final String AMP = "&";
  public static final String EQ = "=";

  /**
   * Default constructor.
   */
  public CubeParms()
  {
  }
  
  /**
   * Returns the version of the parms.
   *  
   * @return the version of the parms.
   */
  public int getVersion() {
    return version;
  }

  /**
   * Sets the version of the parms.
   * 
   * @param version the version of the parms.
   */
  public void setVersion(int version) {
    this.version = version;
  }

  /**
   * Sets the cube type, stored as the "type" parm.
   * 
   * @param type the cube type.
   */
  public void setType(String type) {
    addParm("type", type);
  }

  /**
   * Returns the parms as a Map structure, whose keys are the names, and values are the object values. 
   * 
   * @return the parms as a Map structure, whose keys are the names, and values are the object values. 
   */
  public Map<String, Object> getParms() {
    return parms;
  }

  /**
   * Sets the parms as a Map structure, whose keys are the names, and values are the object values.
   *  
   * @param parms the parms as a Map structure, whose keys are the names, and values are the object values.
   */
  public void setParms(Map<String, Object> parms) {
    this.parms = parms;
  }
  
  /**
   * Adds a parm of the given name and value. 
   *
   * @param key the name of the new parm.
   * @param value the value of the new parm.
   */
  public void addParm(String key, Object value) {
    // An existing key is overwritten, so the last value for a name wins.
    parms.put(key, value);
  }
  
  /**
   * Returns the value of the parm of the given name. 
   * 
   * @param key the name of the parm.
   * @return the value of the parm, or null if there is none.
   */
  public Object getParm(String key) {
    return parms.get(key);
  }

  /**
   * Returns the query string corresponding to the given parms.
   * 
   * @param parms the given parms.
   * @return the query string corresponding to the given parms.
   */
  public static String getQueryString(Map<String, Object> parms)
  {

    // Collect the specified parms;  start the query string with QM (?) if there
    // are any parms;  make sure to use AMP (&) between name-value pairs.
    StringBuilder sb = new StringBuilder();
    // Values are cast to String, so a non-String value under any of the keys read here throws
    // ClassCastException. A null or empty map gives "".
    if (parms != null && parms.size() > 0) {
      
      // Process "guid" first:
      String guid = (String) parms.get("guid");
      // guid is always placed first; every later part checks whether the buffer is still empty to
      // pick "?" or "&".
      if (StringUtils.isNotEmpty(guid)) {
        sb.append(QM).append("guid").append(EQ).append(guid);
      } 
      
      // Process "supportsScenarios" second:
      String supportsScenarios = (String) parms.get("supportsScenarios");
      // supportsScenarios is only added when it equals "true" ignoring case; "false" or any other
      // value is left out instead of sent.
      if (supportsScenarios != null && supportsScenarios.equalsIgnoreCase("true")) {
        if (sb.length() > 0)
          sb.append(AMP);
        else
          sb.append(QM); 
        sb.append("supportsScenarios").append(EQ).append(supportsScenarios);
      }         
      
      String swcName = (String) parms.get("swcName");
      String swcProperty = (String) parms.get("swcProperty");
      String runInstance = (String) parms.get("runInstance");

      String application = (String) parms.get("application");
      String workGroup = (String) parms.get("workGroup");
      
      String relPath = (String) parms.get("relPath");
      
      // swcName, swcProperty and runInstance are used together;  otherwise
      // fall back to application, workGroup and relPath.
      if (StringUtils.isNotEmpty(swcName)
          && StringUtils.isNotEmpty(swcProperty)
          && StringUtils.isNotEmpty(runInstance)) {
        
        if (sb.length() > 0)
          sb.append(AMP);
        else
          sb.append(QM); 

        sb.append("swcName").append(EQ).append(swcName);
        sb.append(AMP).append("swcProperty").append(EQ).append(swcProperty);
        sb.append(AMP).append("runInstance").append(EQ).append(runInstance);
        // workGroup is the only value from the fallback set that is also sent alongside the swc
        // set; application and relPath are dropped.
        if (StringUtils.isNotEmpty(workGroup))
          sb.append(AMP).append("workGroup").append(EQ).append(workGroup);
      }
      else if (StringUtils.isNotEmpty(application)
          || StringUtils.isNotEmpty(workGroup)
          || StringUtils.isNotEmpty(relPath)) {
        
        if (sb.length() > 0)
          sb.append(AMP);
        else
          sb.append(QM); 

        // needAMP tracks whether a pair was already written in this group, so "&" goes only
        // between pairs. For example, workGroup "w" and relPath "r" alone give
        // "?workGroup=w&relPath=r".
        boolean needAMP = false;
        if (StringUtils.isNotEmpty(application)) {
          sb.append("application").append(EQ).append(application);
          needAMP = true;
        }
        if (StringUtils.isNotEmpty(workGroup)) {
          if (needAMP) {
            sb.append(AMP);
          }
          sb.append("workGroup").append(EQ).append(workGroup);
          needAMP = true;
        }
        
        if (StringUtils.isNotEmpty(relPath)) {
          if (needAMP) {
            sb.append(AMP);
          }
          sb.append("relPath").append(EQ).append(relPath);
        }
        
      }
    }
    // Values are appended raw here, so a value that holds "&", "=" or spaces will change how the
    // query is parsed; getEncodedQueryString encodes them.
    return sb.toString();
  }
  
  /**
   * Returns the query string corresponding to the given parms, with all the parm values URL-encoded.
   * 
   * @param parms the given parms.
   * @return the query string corresponding to the given parms, with all the parameter values URL-encoded.
   */
  public static String getEncodedQueryString(Map<String, Object> parms)
  {

    // Collect the specified parms;  start the query string with QM (?) if there
    // are any parms;  make sure to use AMP (&) between name-value pairs.
    StringBuilder sb = new StringBuilder();
    // This has the same ordering and selection rules as getQueryString; only the values are passed
    // through encode, while the names and separators are not.
    if (parms != null && parms.size() > 0) {
      
      // Process "guid" first:
      String guid = (String) parms.get("guid");
      if (StringUtils.isNotEmpty(guid)) {
        sb.append(QM).append("guid").append(EQ).append(encode(guid));
      } 
      
      // Process "supportsScenarios" second:
      String supportsScenarios = (String) parms.get("supportsScenarios");
      if (supportsScenarios != null && supportsScenarios.equalsIgnoreCase("true")) {
        if (sb.length() > 0)
          sb.append(AMP);
        else
          sb.append(QM); 
        sb.append("supportsScenarios").append(EQ).append(encode(supportsScenarios));
      }         
      
      String swcName = (String) parms.get("swcName");
      String swcProperty = (String) parms.get("swcProperty");
      String runInstance = (String) parms.get("runInstance");

      String application = (String) parms.get("application");
      String workGroup = (String) parms.get("workGroup");
      
      String relPath = (String) parms.get("relPath");
      
      // swcName, swcProperty and runInstance are used together;  otherwise
      // fall back to application, workGroup and relPath.
      if (StringUtils.isNotEmpty(swcName)
          && StringUtils.isNotEmpty(swcProperty)
          && StringUtils.isNotEmpty(runInstance)) {
        
        if (sb.length() > 0)
          sb.append(AMP);
        else
          sb.append(QM); 

        sb.append("swcName").append(EQ).append(encode(swcName));
        sb.append(AMP).append("swcProperty").append(EQ).append(encode(swcProperty));
        sb.append(AMP).append("runInstance").append(EQ).append(encode(runInstance));
        if (StringUtils.isNotEmpty(workGroup))
          sb.append(AMP).append("workGroup").append(EQ).append(encode(workGroup));
      }
      else if (StringUtils.isNotEmpty(application)
          || StringUtils.isNotEmpty(workGroup)
          || StringUtils.isNotEmpty(relPath)) {
        
        if (sb.length() > 0)
          sb.append(AMP);
        else
          sb.append(QM); 

        boolean needAMP = false;
        if (StringUtils.isNotEmpty(application)) {
          sb.append("application").append(EQ).append(encode(application));
          needAMP = true;
        }
        if (StringUtils.isNotEmpty(workGroup)) {
          if (needAMP) {
            sb.append(AMP);
          }
          sb.append("workGroup").append(EQ).append(encode(workGroup));
          needAMP = true;
        }
        
        if (StringUtils.isNotEmpty(relPath)) {
          if (needAMP) {
            sb.append(AMP);
          }
          sb.append("relPath").append(EQ).append(encode(relPath));
        }
        
      }
    }
    return sb.toString();
  }


  /**
   * URL-encodes the given parameter value.
   * 
   * @param str the given value.
   * @return the URL-encoded version of the given parameter value.
   */
  public static String encode(String str)  {
    try {
      // URLEncoder uses form encoding, so a space becomes "+" rather than "%20".
      return URLEncoder.encode(str, "UTF-8");
    }
    catch (UnsupportedEncodingException x) {
      // UTF-8 is always supported on the Java platform, so this raw fallback is not expected to
      // run.
      return str;
    }
  }
}
