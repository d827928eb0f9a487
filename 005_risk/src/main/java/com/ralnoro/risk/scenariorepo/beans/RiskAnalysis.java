/*
 * Holds one risk analysis request as a mutable bean: a version, name, label, an analysis type code
 * from the first constant block and an overwrite policy code from the second. Its vendor media
 * type is kept both as a Spring MediaType and as a plain string, and toString renders the fields
 * with the overwrite code spelled out.
 */
package com.ralnoro.risk.scenariorepo.beans;

import java.nio.charset.Charset;

import org.springframework.http.MediaType;

public class RiskAnalysis {
  public static final int NONE = 0;
  public static final int MTM = 1;
  public static final int SENSITIVITY = 2;
  public static final int PL_CURVE = 3;
  public static final int PL_SURFACE = 4;
  public static final int SCENARIO = 5;
  public static final int COVARIANCE_SIM = 6;
  public static final int MONTECARLO_SIM = 7;
  public static final int HISTORICAL_SIM = 8;
  public static final int SCENARIO_SIM = 9;
  public static final int DELTA_VAR = 10;
  public static final int PRESENT_VALUE = 11;
  public static final int POSITION_EQUIV = 12;
  public static final int CASHFLOW = 13;
  public static final int CURRENT_EXP = 14;
  public static final int POTENTIAL_EXP = 15;
  public static final int RISK_METRICS = 16;
  public static final int OPTIMIZATION = 17;
  public static final int MIXED_SIM = 18;

  /**
   * Overwrite policy codes for the overwrite field; WARNING shares the value 0 with NONE above, so
   * the two blocks are told apart only by the field that holds them.
   */
  public static final int ERROR = -1;
  public static final int WARNING = 0;
  public static final int ALLOW = 1;

  public static final MediaType MEDIA_TYPE = new MediaType("application", "vnd.sas.risk.analysis+json",
      Charset.forName("utf-8"));
  /**
   * String form of MEDIA_TYPE; the two are declared separately, so a change to one must be made to
   * the other.
   */
  public static final String MEDIA_TYPE_VALUE = "application/vnd.sas.risk.analysis+json;charset=utf-8";

  private int version = 1;
  private String name;
  private String label;
  private int type;
  /**
   * Defaults to 0, which toString prints as WARNING; setOverwrite accepts any int without checking
   * it.
   */
  private int overwrite;

  public int getVersion() {
    return this.version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLabel() {
    return this.label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public int getType() {
    return this.type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getOverwrite() {
    return this.overwrite;
  }

  public void setOverwrite(int overwrite) {
    this.overwrite = overwrite;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("name=" + this.name);
    sb.append(" label=" + this.label);
    sb.append(" type=" + this.type);
    sb.append(" overwrite=");
    // Only -1, 0 and 1 are named, and any other code leaves nothing after overwrite=; e.g. name A,
    // null label, type 10 and overwrite 1 give name=A label=null type=10 overwrite=ALLOW.
    switch (this.overwrite) {
    case -1:
      sb.append("ERROR");
      break;
    case 0:
      sb.append("WARNING");
      break;
    case 1:
      sb.append("ALLOW");
      break;
    }
    return sb.toString();
  }
}
