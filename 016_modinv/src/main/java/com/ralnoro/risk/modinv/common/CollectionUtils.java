package com.ralnoro.risk.modinv.common;

import com.gemstone.bp.edu.emory.mathcs.backport.java.util.Arrays;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.risk.modinv.util.Messages;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;

/**
 * Common utility methods used for collections.
 */
public class CollectionUtils
{
  /**
   * Helper method for finding a model group corresponding to a given identifier.
   * @param items Item repesentations to search
   * @param modelGroupId The identifier of the model group representation to find
   * @return The model group representation found, or <code>null</code> if not found.
   * @throws MimException
   *           Declared for callers; not thrown by this implementation.
   */
  public static ModelGroupRep findModelGroup(Collection<ModelGroupRep> items, int modelGroupId) 
      throws MimException
  {
    // Returns the first match in iteration order; a null collection throws NullPointerException,
    // and an empty one yields null.
    for(ModelGroupRep modelGroupRep: items)
    {
      if(modelGroupRep.getId() == modelGroupId)
      {
        return modelGroupRep;
      }
    }

    return null;
  }

  
  /**
   * In-line representation of case sensitivity.
   */
  public static enum CaseSensitivity
  {
    /**
     * Enumeration used to indicate an operation to be case sensitive.
     */
    CASE_SENSITIVE,
    /**
     * Enumeration used to indicate an operation to be case insensitive.
     */
    CASE_INSENSITIVE
  }
  
  /**
   * Exception used to indicate that an invalid enumeration attempted to be created.
   */
  public static class IllegalEnumValueException extends Exception
  {
    private static final long serialVersionUID = 8739118856043482656L;

    public IllegalEnumValueException(String message)
    {
      super(message);
    }
  }
  
  /**
   * Creates the specified <code>enumType</code> from the provided <code>value</code>
   * @param enumType the enum class to create
   * @param value the value to create the enum from 
   * @param caseSensitivity whether the name comparison is case sensitive
   * @return the instance of the enumType created
   * @throws IllegalEnumValueException if the value does not exist in the specified enumType
   */
  public static<T extends Enum<T>> T fromString(Class<T> enumType, String value, 
                                                CaseSensitivity caseSensitivity) 
                                                    throws IllegalEnumValueException
  {
    try
    {
      // A null caseSensitivity takes the case-insensitive branch, since only CASE_SENSITIVE
      // selects exact matching.
      if(caseSensitivity==CaseSensitivity.CASE_SENSITIVE)
      {
        // Enum.valueOf throws IllegalArgumentException for an unknown name, which the catch below
        // converts; a null value throws NullPointerException instead and is not converted.
        return Enum.valueOf(enumType, value);
      }
      else
      {
        T[] values  = enumType.getEnumConstants();
        // When two constants differ only by case, the first declared one wins.
        for(T enumValue:values)
        {
          if(enumValue.name().equalsIgnoreCase(value))
          {
            return enumValue;
          }
        }
        // Thrown only to share the catch block's message building with the case-sensitive path.
        throw new IllegalArgumentException();
      }

    }
    catch(IllegalArgumentException e)
    {
      //find all of the enum values
      String message = String.format(Messages.getString("CollectionUtils.Error.InvalidEnumValue.fmt"),    
                                     value, Arrays.asList(enumType.getEnumConstants()));
      // The message lists every constant of enumType so the caller can see the accepted names.
      throw new IllegalEnumValueException(message);
    }
  }
  
  /**
   * Provides an ordering on {@link BigDecimal} that will safely handle <code>null</code> values.
   */
  public static Comparator<BigDecimal> nullableBigDecimalComparator = new Comparator<BigDecimal>()
  {
    @Override
    public int compare(BigDecimal o1, BigDecimal o2)
    {
      // Nulls sort before any non-null value, and two nulls compare equal.
      if (o1 == null) return (o2 == null ? 0 : -1);
      if (o2 == null) return 1;
      // compareTo ignores scale, so 1.0 and 1.00 compare as 0 even though equals would differ.
      return o1.compareTo(o2);
    }
  };
  
}
