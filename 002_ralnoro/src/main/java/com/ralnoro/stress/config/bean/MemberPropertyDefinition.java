/*
 * Describes one property that members of a hierarchy can carry: its hierarchy, value type, as-of
 * date, whether it is required, a default value and how many objects reference it. Property values
 * are handled as strings, and ValueType ties each type code to a Validator that checks a raw
 * string and can reformat it. Every validator subclass first runs the base null and length checks,
 * then attempts its own parse, and reports failure as a StressException built from a message key.
 * The constructors all funnel into the all-properties one, and equals and hashCode cover the same
 * fields on top of the inherited ones.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.util.DateHelper;
import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
* Used to capture member level properties. These are attached to members of a hierarchy.
*
*/
public class MemberPropertyDefinition extends NameItem implements Serializable
{
  public static final String MEDIA_TYPE = "application/vnd.sas.stress.rest.member.property.definition";
  /**
   * 1024 * 1024 * 1024 is 1,073,741,824 characters, which still fits in an int (maximum
   * 2,147,483,647), so the length comparison cannot overflow.
   */
  public static final int MAX_VALUE_LENGTH = 1024 * 1024 * 1024;

  private static final long serialVersionUID = 1L;

  /**
   * Id of hierarchy this property is associated with
   */
  private int hierarchyId;
  /**
   * Value type of values of property
   */
  private ValueType valueType;
  /**
   * As of date for value
   */
  private Date asOfDate;
  /**
   * indicates if member needs to have property or not
   */
  private boolean required;
  /**
   * Default value for member if no value exists for this member/property
   */
  private String defaultValue;
  /**
   * count of objects referencing this property
   */
  private int referenceCount;

  /**
   * Default constructor
   */
  public MemberPropertyDefinition()
  {
    // The remaining fields keep Java defaults: hierarchyId and referenceCount are 0, required is
    // false, and valueType is null until setValueType is called, so getValueTypeAsChar fails on a
    // fresh instance.
    super(ObjectType.MemberPropertyDefinition);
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
   */
  public MemberPropertyDefinition(final Integer id, final int hierarchyId, final String name, final String description, final String createdbyUser, final String updatedByUser, final Timestamp createdTime, final Timestamp updatedTime,
                                  final ValueType valueType, final Date asOfDate, final boolean required, final String defaultValue, final int referenceCount)
  {
    // The id is unboxed here, so a null id throws NullPointerException.
    super(ObjectType.MemberPropertyDefinition, id.intValue(), name, description, createdbyUser, updatedByUser, createdTime, updatedTime);
    this.hierarchyId = hierarchyId;
    this.asOfDate = asOfDate;
    this.valueType = valueType;
    this.required = required;
    this.defaultValue = defaultValue;
    this.referenceCount = referenceCount;
  }

  /**
   * Constructor with id 0, no users and current timestamps
   * 
   * @param hierarchyId
   * @param name
   * @param description
   * @param valueType
   * @param asOfDate
   * @param required
   * @param defaultValue
   */
  public MemberPropertyDefinition(final int hierarchyId, final String name, final String description, final ValueType valueType, final Date asOfDate, final boolean required, final String defaultValue)
  {
    // Builds a not-yet-saved definition with id 0 and reference count 0. Both timestamps are read
    // from the clock at construction, one call each.
    this(Integer.valueOf(0), hierarchyId, name, description, null, null, new Timestamp(System.currentTimeMillis()), new Timestamp(System.currentTimeMillis()), valueType, asOfDate, required, defaultValue, 0);
  }

  /**
   * Copy Constructor
   * 
   * @param other
   */
  public MemberPropertyDefinition(final MemberPropertyDefinition other)
  {
    // Rebuilds the object from the other instance's getters, so the copy goes through the same
    // path as any freshly built definition.
    this(Integer.valueOf(other.getId()), other.getHierarchyId(), other.getName(), other.getDescription(), other.getCreatedByUser(), other.getUpdatedByUser(), other.getCreatedTime(), other.getUpdatedTime(), other.getValueType(),
        other.getAsOfDate(), other.isRequired(), other.getDefaultValue(), other.getReferenceCount());
  }

  /**
   * The base check accepts any non-null string up to MAX_VALUE_LENGTH, so it is the validator for
   * the STRING type. Subclasses call it first, which means their parsing code never sees null.
   */
  public static class Validator
  {

    public void validate(final String liKey, final String propertyName, final String value) throws StressException
    {
      if (value == null)
      {
        throw StressException.build("services.member.property.validation.null.fmt.txt", liKey, propertyName);
      }

      // The rejected value is passed into the message arguments along with the limit.
      if (value.length() > MAX_VALUE_LENGTH)
      {
        throw StressException.build("services.member.property.validation.too.long.fmt.txt", liKey, propertyName, MAX_VALUE_LENGTH, value);
      }
    };

    /**
     * Returns the input unchanged. Only DateValidator overrides it.
     */
    public String format(final String value)
    {
      return value;
    }

  }

  public static class IntegerValidator extends Validator
  {

    @Override
    public void validate(final String liKey, final String propertyName, final String value) throws StressException
    {
      super.validate(liKey, propertyName, value);

      try
      {
        // The parsed result is discarded; only the exception matters. For example, "42" passes,
        // but "4.2" and "3000000000" (above the int range) both fail.
        Integer.parseInt(value);
      } catch (final NumberFormatException nfe)
      {
        throw StressException.build("services.member.property.validation.not.int.fmt.txt", liKey, propertyName, value);
      }
    };

  }

  public static class NumberValidator extends Validator
  {

    @Override
    public void validate(final String liKey, final String propertyName, final String value) throws StressException
    {
      super.validate(liKey, propertyName, value);

      try
      {
        // Accepts anything Double.parseDouble accepts, such as "1e3" or "-0.5". Non-numeric text
        // fails.
        Double.parseDouble(value);
      } catch (final NumberFormatException nfe)
      {
        throw StressException.build("services.member.property.validation.not.double.fmt.txt", liKey, propertyName, value);
      }
    };
  }

  public static class DateValidator extends Validator
  {

    @Override
    public void validate(final String liKey, final String propertyName, final String value) throws StressException
    {
      super.validate(liKey, propertyName, value);

      Date d;
      boolean throwException = false;
      try
      {
        d = DateHelper.toDate(value);
        // A null result from DateHelper is treated the same as a ParseException, so both cases end
        // in the one not.date message below.
        throwException = d == null;
      } catch (final ParseException e)
      {
        // Not in a recognized date format
        throwException = true;
      }
      if (throwException)
      {
        throw StressException.build("services.member.property.validation.not.date.fmt.txt", liKey, propertyName, value);
      }
    };

    @Override
    public String format(final String value)
    {
      try
      {
        // Parses the value again and renders it through DateHelper, so stored dates come back in a
        // single form. A ParseException is wrapped in an unchecked StressException, so callers
        // normally run validate first.
        final Date d = DateHelper.toDate(value);
        return DateHelper.dateToString(d);

      } catch (final ParseException e)
      {
        throw new StressException(e);
      }
    }
  }

  // Accepted boolean values (compared in upper case)
  static final String[] VALID_BOOLEAN_STRINGS = new String[]
  { "0", "1", "T", "F", "TRUE", "FALSE", "Y", "N", "YES", "NO" };

  public static class BooleanValidator extends Validator
  {

    @Override
    public void validate(final String liKey, final String propertyName, final String value) throws StressException
    {
      super.validate(liKey, propertyName, value);

      boolean invalidValue = true;
      // The match is case-insensitive. For example, "yes" becomes "YES" and matches, while "On"
      // becomes "ON" and fails. The error reports the upper-cased text, not the original.
      final String uppercaseValue = value.toUpperCase();
      for (final String s : VALID_BOOLEAN_STRINGS)
      {
        if (uppercaseValue.equals(s))
        {
          invalidValue = false;
          break;
        }
      }

      if (invalidValue)
      {
        throw StressException.build("services.member.property.validation.not.boolean.fmt.txt", liKey, propertyName, uppercaseValue);
      }
    }
  }

  public static enum ValueType implements EnumWithCode<ValueType, String>
  {
    /**
     * Each constant pairs its code with one validator instance that is reused for every call. The
     * validator classes have no fields, so sharing an instance carries no state between calls.
     */
    String("STRING", new Validator()), Integer("INTEGER", new IntegerValidator()), Number("NUMBER", new NumberValidator()), Date("DATE", new DateValidator()), Boolean("BOOLEAN", new BooleanValidator());

    private String code;
    private Validator validator;

    ValueType(final String code, final Validator validator)
    {
      this.code = code;
      this.validator = validator;
    }

    @Override
    public String getCode()
    {
      return code;
    }

    /**
     * Delegates the code lookup to Utils, using this enum's values() with an exact-case match and
     * null as the last argument.
     */
    public static ValueType valueOfCode(final String code)
    {
      return Utils.valueOfCode(code, values(), null);
    }

    /**
     * Same lookup as valueOfCode, but ignoring case.
     */
    public static ValueType valueOfCodeIgnoreCase(final String code)
    {
      return Utils.valueOfCodeIgnoreCase(code, values(), null);
    }

    /**
     * Callers validate and format through the value type, so the rule chosen depends only on which
     * constant is set. StressException is unchecked, which is why no throws clause is needed here.
     */
    public void validate(final String liKey, final String propertyName, final String value)
    {
      this.validator.validate(liKey, propertyName, value);
    }

    public String format(final String value)
    {
      return this.validator.format(value);
    }

  };

  public Date getAsOfDate()
  {
    return asOfDate;
  }

  public void setAsOfDate(final Date asOfDate)
  {
    this.asOfDate = asOfDate;
  }

  public ValueType getValueType()
  {
    return valueType;
  }

  @JsonIgnore
  public String getValueTypeAsChar()
  {
    // Returns the full code, such as "DATE", not a single character. @JsonIgnore keeps it out of
    // the JSON form.
    return valueType.getCode();
  }

  public void setValueType(final ValueType valueType)
  {
    this.valueType = valueType;
  }

  public boolean isRequired()
  {
    return required;
  }

  @JsonIgnore
  public String getRequiredAsChar()
  {
    // Encodes the flag as "1" or "0", two of the strings BooleanValidator accepts.
    return required ? "1" : "0";

  }

  public void setRequired(final boolean required)
  {
    this.required = required;
  }

  public String getDefaultValue()
  {
    return defaultValue;
  }

  public void setDefaultValue(final String defaultValue)
  {
    this.defaultValue = defaultValue;
  }

  /**
   * @return the hierarchyId
   */
  public int getHierarchyId()
  {
    return hierarchyId;
  }

  /**
   * @param hierarchyId the hierarchyId to set
   */
  public void setHierarchyId(final int hierarchyId)
  {
    this.hierarchyId = hierarchyId;
  }

  /**
   * @return count of objects referencing this property
   */
  public int getReferenceCount()
  {
    return referenceCount;
  }

  /**
   * @param referenceCount count of objects referencing this property
   */
  public void setReferenceCount(final int referenceCount)
  {
    this.referenceCount = referenceCount;
  }

  @Override
  public String toString()
  {
    return Utils.toLogString(this);
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    // Starts from the inherited hash and folds in each local field with multiplier 31. Null fields
    // contribute 0, and the field set matches what equals compares.
    result = prime * result + ((asOfDate == null) ? 0 : asOfDate.hashCode());
    result = prime * result + ((defaultValue == null) ? 0 : defaultValue.hashCode());
    result = prime * result + hierarchyId;
    result = prime * result + referenceCount;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    result = prime * result + (required ? 1231 : 1237);
    result = prime * result + ((valueType == null) ? 0 : valueType.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    // Inherited state is compared first, so only local fields are checked below.
    if (!super.equals(obj))
    {
      return false;
    }
    // An exact class match keeps a MemberPropertyValue from equaling a plain definition with the
    // same fields.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    final MemberPropertyDefinition other = (MemberPropertyDefinition) obj;
    if (asOfDate == null)
    {
      if (other.asOfDate != null)
      {
        return false;
      }
    }
    else if (!asOfDate.equals(other.asOfDate))
    {
      return false;
    }
    if (defaultValue == null)
    {
      if (other.defaultValue != null)
      {
        return false;
      }
    }
    else if (!defaultValue.equals(other.defaultValue))
    {
      return false;
    }
    if (hierarchyId != other.hierarchyId)
    {
      return false;
    }
    if (referenceCount != other.referenceCount)
    {
      return false;
    }
    if (required != other.required)
    {
      return false;
    }
    // Enum constants are singletons, so comparing references is enough.
    if (valueType != other.valueType)
    {
      return false;
    }
    return true;
  }
}
