package com.ralnoro.analytics.riskhp.api;

import org.apache.commons.lang.StringUtils;

/**
 * Sub type of a primary type instance.
 */
public enum ItemSubType
  {
    none(
    -1,
    ""), row(
    0,
    "row"), value(
    1,
    "value"), system(
    2,
    "system"), user(
    3,
    "user"), cube(
    4,
    "cube"), scenario(
    5,
    "scenario");

  /**
   * Return ItemSubType given the raw value in integer form
   * 
   * @return ItemSubType
   */
  public static ItemSubType byCode(int code)
    {
    // Any code not in 0 to 5, -1 included, gives none.
    switch (code)
      {
      case 0:
        return row;
      case 1:
        return value;
      case 2:
        return system;
      case 3:
        return user;
      case 4:
        return cube;
      case 5:
        return scenario;
      }
    return none;
    }

  /**
   * Find the sub type given the name.
   * @return sub type instance
   * @throws IllegalArgumentException if the name was not matched
   */
  public static ItemSubType fromString(String sName)
    {
    for (ItemSubType val : ItemSubType.values())
      {
      // Compares the enum constant name, not the url token, ignoring case.
      if (StringUtils.equalsIgnoreCase(val.name(), sName))
        return val;
      }
    throw new IllegalArgumentException();
    }

  /**
   * Find a sub type given the url token for the sub type.
   * @return sub type instance
   * @throws IllegalArgumentException if the token was not matched
   */
  public static ItemSubType valueOfPlural(String sPlural)
    {
    for (ItemSubType val : ItemSubType.values())
      {

      // The none entry has an empty token, so an empty string matches none here.
      if (StringUtils.equalsIgnoreCase(val.getUrlToken(), sPlural))
        return val;
      }
    throw new IllegalArgumentException();
    }

  /**
   * Integer code value
   */
  private int code;

  /**
   * Token to use for the sub type in a url
   */
  private String urlToken;

  /**
   * Constructor for an instance with an integer code value and for use in a url token
   * @param code Integer code value 
   * @param urlToken Token to use for the sub type in a url
   */
  ItemSubType(int code, String urlToken)
    {
    this.code = code;
    this.urlToken = urlToken;
    }

  /**
   * Return the integer code value.
   */
  public int getCode()
    {
    return code;
    }

  /**
   * Return the token associated with this sub type that can be used in a url.
   */
  public String getUrlToken()
    {
    return urlToken;
    }
  }
