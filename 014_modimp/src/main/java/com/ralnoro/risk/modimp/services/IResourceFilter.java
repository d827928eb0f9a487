package com.ralnoro.risk.modimp.services;

import java.util.List;
import java.util.Map;

/**
 * Interface for the filter provider class, for resources.
 */

public interface IResourceFilter {

    /**
     * true if all field object are null
     */
    public boolean isEmpty();

    /**
     * @return map of field names and values.
     */
    public Map<String, Object> getFieldValues();

    /**
     * @return list of field names that need to have exact match, no case insensitive match query is generated for those fields.
     */
    public List<String> getExactMatchFields();
}
