/*
 * Lists the kinds of items in the API, each with an integer code, a plural URL token and a
 * queriable flag. A kind can be looked up by code (byCode), by constant name (fromString) or by
 * URL token (valueOfPlural). The header kinds use negative codes and empty tokens, and none (-1)
 * is the fallback for unknown codes.
 */
package com.ralnoro.analytics.riskhp.api;

import org.apache.commons.lang.StringUtils;

/**
 * Type of one instance of many in a JSON array
 */
public enum ItemType
  {
    /**
     * Only instrumentVariable, riskFactor, riskFactorArray, riskFactorGroup and riskFactorDriver
     * pass true for queriable; every other constant uses the two-argument constructor.
     */
    compvarHeader(
    -5,
    ""), benchvarHeader(
    -4,
    ""), rowstatHeader(
    -3,
    ""), basecaseHeader(
    -2,
    ""), none(
    -1,
    ""), classVariable(
    0,
    "classVariables"), hierarchy(
    1,
    "hierarchies"), riskCube(
    2,
    "riskCubes"), horizon(
    3,
    "horizons"), outputVariable(
    4,
    "outputVariables"), benchmarkVariable(
    5,
    "benchmarkVariables"), computedVariable(
    6,
    "computedVariables"), statistic(
    7,
    "statistics"), cashFlowLeg(
    8,
    "cashFlowLegs"), externalLink(
    9,
    "externalLinks"), instrumentVariable(
    10,
    "instrumentVariables", true), riskFactor(
    11,
    "riskFactors", true), riskFactorArray(
    12,
    "riskFactorArrays", true), riskFactorGroup(
    13,
    "riskFactorGroups", true), riskFactorDriver(
    14,
    "riskFactorDrivers", true), resultSet(
    15,
    "resultSets"), scenario(
    16,
    "scenarios"), portfolioColumn(
    17,
    "portfolioColumns"), dataSetColumn(
    18,
    "dataSetColumns");

  /**
   * Return ItemType using the raw value in integer form.
   * 
   * @return ItemType
   */
  public static ItemType byCode(int val)
    {
    // This switch repeats the constructor codes by hand, so a new constant needs a case here as
    // well; -1 and any unlisted value, for example 19 or -6, fall through to none.
    switch (val)
      {
      case -2:
        return basecaseHeader;
      case -3:
        return rowstatHeader;
      case -4:
        return benchvarHeader;
      case -5:
        return compvarHeader;
      case 0:
        return classVariable;
      case 1:
        return hierarchy;
      case 2:
        return riskCube;
      case 3:
        return horizon;
      case 4:
        return outputVariable;
      case 5:
        return benchmarkVariable;
      case 6:
        return computedVariable;
      case 7:
        return statistic;
      case 8:
        return cashFlowLeg;
      case 9:
        return externalLink;
      case 10:
        return instrumentVariable;
      case 11:
        return riskFactor;
      case 12:
        return riskFactorArray;
      case 13:
        return riskFactorGroup;
      case 14:
        return riskFactorDriver;
      case 15:
        return resultSet;
      case 16:
        return scenario;
      case 17:
        return portfolioColumn;
      case 18:
        return dataSetColumn;
      }
    return none;
    }

  /**
   * Matches the constant name without regard to case, so "RISKFACTOR" gives riskFactor; null or an
   * unmatched name throws IllegalArgumentException with no message.
   */
  public static ItemType fromString(String sName)
    {
    for (ItemType val : ItemType.values())
      {
      if (StringUtils.equalsIgnoreCase(val.name(), sName))
        return val;
      }
    throw new IllegalArgumentException();
    }

  /**
   * Compares against the plural token without regard to case, so "riskfactors" gives riskFactor;
   * the first constant in declaration order with a matching token is returned.
   */
  public static ItemType valueOfPlural(String sPlural)
    {
    for (ItemType val : ItemType.values())
      {

      if (StringUtils.equalsIgnoreCase(val.getUrlToken(), sPlural))
        return val;
      }
    throw new IllegalArgumentException();
    }

  private int code;

  private String urlToken;

  private boolean queriable;

  /**
   * Leaves queriable false.
   */
  ItemType(int code, String urlToken)
    {
    this(code, urlToken, false);
    }

  ItemType(int code, String urlToken, boolean queriable)
    {
    this.code = code;
    this.urlToken = urlToken;
    this.queriable = queriable;
    }

  public int getCode()
    {
    return code;
    }

  /**
   * Pads codes below 10 to two characters, so 7 gives "07" and 15 gives "15"; negative codes are
   * also below 10, so -2 gives "0-2".
   */
  public String getCodeStr()
    {
    if (code < 10)
      return "0" + code;
    else
      return "" + code;
    }

  public String getUrlToken()
    {
    return urlToken;
    }

  public boolean isQueriable()
    {
    return queriable;
    }
  }
