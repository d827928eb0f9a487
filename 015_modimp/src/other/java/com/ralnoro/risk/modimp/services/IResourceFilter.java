package com.ralnoro.risk.modimp.services;

import java.util.Map;

/**
 * Interface for accessing filter field values in Criteria in a generic way.
 */
public interface IResourceFilter {
   /**
    * @return True if this filter is "empty". A filter is considered empty if there are no key/value pairs for
    * all defined fields.
    */
   boolean isEmpty();
   
   /**
    * @return Returns field names as they are defined in the object properties and their values. Does not return values that were
    * null or empty Strings.
    */
   Map<String, Object> getFieldValues();
}
