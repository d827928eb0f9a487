package com.ralnoro.stress.config.bean;

import java.sql.Timestamp;
import java.util.Date;

/**
* Just a holding place for member property values
* 
*/
public class MemberPropertyValue extends MemberPropertyDefinition
{
  /**
   * Hides the parent's MEDIA_TYPE; which one applies depends on the static type used to refer to
   * it.
   */
  public static final String MEDIA_TYPE = "application/vnd.sas.stress.rest.member.property.value";

  private static final long serialVersionUID = 1L;

  /**
   * Value as string.
   */
  private String value;
  /**
   * liKey of member this value is associated with
   */
  private String liKey;

  public MemberPropertyValue()
  {
    super();
  }

  /**
   * All properties constructor
   * 
   * @param id
   * @param hierarchyId
   * @param name
   * @param description
   * @param createdbyUser
   * @param updatedByUser
   * @param createdTime
   * @param updatedTime
   * @param valueType
   * @param asOfDate
   * @param required
   * @param defaultValue
   * @param referenceCount
   * @param value as string
   * @param liKey
   */
  public MemberPropertyValue(final Integer id, final int hierarchyId, final String name, final String description, final String createdbyUser, final String updatedByUser, final Timestamp createdTime, final Timestamp updatedTime,
                             final ValueType valueType, final Date asOfDate, final boolean required, final String defaultValue, final int referenceCount, final String value, final String liKey)
  {
    // The value is not validated against valueType here; that is left to ValueType.validate.
    super(id, hierarchyId, name, description, createdbyUser, updatedByUser, createdTime, updatedTime, valueType, asOfDate, required, defaultValue, referenceCount);
    this.value = value;
    this.liKey = liKey;
  }

  /**
   * @return property value as a string
   */
  public String getValue()
  {
    return value;
  }

  /**
   * @param value sets value for this member
   */
  public void setValue(final String value)
  {
    this.value = value;
  }

  /**
   * @return liKey of member this value is associated with
   */
  public String getLiKey()
  {
    return liKey;
  }

  /**
   * @param liKey liKey of member this value is associated with
   */
  public void setLiKey(final String liKey)
  {
    this.liKey = liKey;
  }

}
