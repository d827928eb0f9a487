/*
 * Turns a map of request parameters into typed values for a query filter. getFieldValues walks the
 * stored values and skips grouping fields such as goodFor. List fields are split into lowercase
 * lists. Other fields are mapped to the current user id, a Boolean, the raw string or a value
 * prepared by FilterHelper, in that order of precedence. The empty flag changes only while
 * getFieldValues runs, so isEmpty is meaningful only after that call, and setCurrentUserId must be
 * called first whenever a value may be "@currentUser".
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.FilterHelper;
import com.ralnoro.risk.modimp.services.IResourceFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BaseRepFilter implements IResourceFilter 
{	
	public static final String MODELING_SYSTEM_VERSION_FIELD = "modelingSystemVersion";
	public static final String MODELING_SYSTEM_NAME_FIELD = "modelingSystemName";
	public static final String CREATED_BY_FIELD = "createdBy";
	public static final String GOOD_FOR = "goodFor";
	
	/**
	 * Maps the API filter names for modeling system name and version to their column names.
	 * Subclasses can reach it because it is protected.
	 */
	protected static final Map<String, String> COMMON_FILTER_FIELDS_MAP = new HashMap<String, String>(); 
	
	static
	{
		COMMON_FILTER_FIELDS_MAP.put(MODELING_SYSTEM_NAME_FIELD, "modeling_system_nm");
		COMMON_FILTER_FIELDS_MAP.put(MODELING_SYSTEM_VERSION_FIELD, "modeling_system_version");
	}
	private List<String> listFields = new ArrayList<String>();
	private List<String> booleanFields = new ArrayList<String>();
	
	/**
	 * goodFor is present by default, so getFieldValues never turns it into a filter value.
	 */
	private List<String> groupingFields = new ArrayList<String>(Arrays.asList(GOOD_FOR));
	/**
	 * createdBy is present by default, so its value passes through unchanged rather than going
	 * through FilterHelper.
	 */
	private List<String> exactMatchFields = new ArrayList<String>(Arrays.asList(CREATED_BY_FIELD));

	private List<String> wildrcardFields = new ArrayList<String>();
	/**
	 * Starts true and only ever becomes false, when getFieldValues adds at least one value.
	 */
	private boolean empty = true;
	/**
	 * When true, an empty string for a non-list field is still added as a filter value instead of
	 * being skipped.
	 */
	private boolean exactMatch = false;
	private String currentUserId;
	
    private Map<String, String> values;

    public BaseRepFilter()
    {
    }

    /**
     * The caller's map is kept as is, so addCriteria writes into it. With the no-arg constructor,
     * values stays null.
     */
    public BaseRepFilter(Map<String, String> values)
    {
        this.values = values;
    }

    public BaseRepFilter(Map<String, String> values, boolean exactMatch)
    {
        this.values = values;
        this.exactMatch = exactMatch;
    }

    /**
     * Replaces the default list and wildcard field lists with the caller's lists.
     */
    public BaseRepFilter(Map<String, String> values, List<String> listParamNames,
			List<String> wildcardFieldNames) {
		this.values = values;
		this.listFields = listParamNames;
		this.wildrcardFields = wildcardFieldNames;
	}

	public List<String> getListFields() {
		return listFields;
	}
    
	protected void setListFields(List<String> listParamNames) {
		this.listFields = listParamNames;
	}

	public List<String> getWildrcardFields() {
		return wildrcardFields;
	}
    
	@Override
	public List<String> getExactMatchFields() {
		return exactMatchFields;
	}
	
	public void addExactMatchFields(List<String> exactFields)
	{
		exactMatchFields.addAll(exactFields);
	}
	
	public void addBooleanFields(List<String> booleanFields)
	{
		this.booleanFields.addAll(booleanFields);
	}

	protected void setWildrcardFields(List<String> wildrcardFields) {
		this.wildrcardFields = wildrcardFields;
	}
	
	public void setCurrentUserId(String currentUserId) {
		this.currentUserId = currentUserId;
	}
	
	/**
	 * For list fields, a blank value is dropped even when exactMatch is set. For example, "Open|
	 * Closed " is trimmed and lowercased, then split on "|" into ["open", " closed"]; spaces
	 * inside the string are kept.
	 */
	private void addFilterValue(HashMap<String, Object> fieldValues, String fieldName, String value) {		if (listFields.contains(fieldName)) {
			if (StringUtils.isNotBlank(value)) {

				List<String> adjustedValue = Arrays.asList(value
						.trim().toLowerCase().split("\\|"));
				fieldValues.put(fieldName, adjustedValue);
				empty = false;
			}
		} else if (exactMatch || StringUtils.isNotEmpty(value)) {
			boolean allowWildcard = wildrcardFields.contains(fieldName);
			Object adjustedValue;
			// The placeholder is checked before the boolean and exact-match tests, so it works for
			// any non-list field. Without a user id it throws.
			if ("@currentUser".equals(value)) {
				if(currentUserId != null)
				{
					adjustedValue = currentUserId;
				}
				else
				{
					throw new RuntimeException("currentUserId not set in the filter and @currentUser placeholder is used");
				}
			} else if (booleanFields.contains(fieldName)) {
				// Boolean.valueOf gives true only for "true" in any case; any other text, such as
				// "yes", becomes false.
				adjustedValue = Boolean.valueOf(value);
			} else if (exactMatchFields.contains(fieldName)) {
				adjustedValue = value;
			} else {
				// The wildcard flag comes from wildrcardFields, so only the fields listed there
				// may carry wildcards into the SQL value.
				adjustedValue = FilterHelper
						.prepareForSql(value, allowWildcard);
			}
			fieldValues.put(fieldName, adjustedValue);
			empty = false;
		}
	}
    
	@Override
	public Map<String, Object> getFieldValues() {
		HashMap<String, Object> fieldValues = new HashMap<String, Object>();
		// With no values, this returns an empty map and leaves empty as true.
		if (values != null) {
			for (Map.Entry<String, String> entry : values.entrySet()) {

				if (groupingFields.contains(entry.getKey())) {
					continue;
				}
				addFilterValue(fieldValues, entry.getKey(), entry.getValue());
			}
		}

		return fieldValues;
	}

    @Override
	public boolean isEmpty()
    {
        return empty;
    }

    /**
     * Returns the values.
     * @return the values.
     */
    public Map<String, String> getValues()
    {
        return values;
    }

    /**
	 * Adds criteria to filter, replacing any existing value for the field
	 */
	public void addCriteria(String fieldName, String value)
    {
		values.put(fieldName, value);
	}
	
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        // Uses the runtime class name and marks wildcard fields with "*", for example
        // "BaseRepFilter [name*=abc, createdBy=u1]". A comma is added once something follows the
        // header.
        String header   = getClass().getSimpleName() + " [";
        sb.append(header);
        if (values != null)
        {
            for (Map.Entry<String,String> entry : values.entrySet())
            {
                if (sb.length() > header.length())
                {
                    sb.append(", ");
                }
                sb.append(entry.getKey());
                boolean allowWildcard = wildrcardFields.contains(entry.getKey());
                if( allowWildcard )
                {
                    sb.append( "*" );
                }
                sb.append( "=" ).append(entry.getValue());
            }
            
        }
        sb.append("]");
        return sb.toString();
    }

}
