package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.FilterHelper;
import com.ralnoro.risk.modimp.services.IResourceFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Class manages the set of filter properties along with values
 *
 */
public class BaseRepFilter implements IResourceFilter
{
	protected static final String MODELING_SYSTEM_VERSION_FIELD = "modelingSystemVersion";
	protected static final String MODELING_SYSTEM_NAME_FIELD = "modelingSystemName";

	/**
	 * Maps the public filter field names to the matching database column names.
	 */
	protected static final Map <String, String> COMMON_FILTER_FIELDS_MAP;
	static
	{
		COMMON_FILTER_FIELDS_MAP = new HashMap <String, String> ();
		COMMON_FILTER_FIELDS_MAP.put(MODELING_SYSTEM_NAME_FIELD, "modeling_system_nm");
		COMMON_FILTER_FIELDS_MAP.put(MODELING_SYSTEM_VERSION_FIELD, "modeling_system_version");
	}

	/**	List of fields that are expect to have the list of values */
	private List <String>	listFields			= new ArrayList <String> ();
	/**	List of fields that are expect to have the wildcard */
	private List <String>	wildrcardFields		= new ArrayList <String> ();

	/**	List of {field, value} pairs.	*/
	private final Map <String, Object> fieldValues = new HashMap <String, Object> ();
	/**	Indicator that no filter field has been assigned valid value.	*/
	private boolean empty = true;

	public BaseRepFilter ()
	{
		super();
	}

	/**
	 * @param values parameter name-value pairs
	 * for created filter
	 */
	public BaseRepFilter (final Map <String, String> values)
	{
		for (final Map.Entry <String, String> entry : values.entrySet())
		{
			addFilterValue (entry.getKey(), entry.getValue());
		}

	}

	/**
	 * Populates the instance with the filter values.
	 * @param values - {filter property name, value}
	 * @param listParamNames	- list of property names that can have the values of list
	 * @param wildcardFieldNames	- list of property names that can have wild cards in values
	 */
	public BaseRepFilter (final Map <String, String> values, final List <String> listParamNames, final List <String> wildcardFieldNames)
	{
		// The lists are kept by reference, not copied, and they must be assigned before the loop
		// because addFilterValue reads them. The two-argument constructor leaves them empty, so
		// every value there takes the plain path.
		listFields = listParamNames;
		wildrcardFields = wildcardFieldNames;
		for (final Map.Entry <String, String> entry : values.entrySet())
		{
			addFilterValue (entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Adds filter value.
	 * @param fieldName	- filter name
	 * @param value - filter value.
	 */
	protected void addFilterValue (final String fieldName, final String value)
	{
        //  If field is defined as having the value of list
		if (listFields.contains(fieldName))
		{
            if (StringUtils.isNotBlank(value))
            {
                // Splits on a literal '|', e.g. " A|b " becomes ["a", "b"]. Arrays.asList gives a
                // fixed-size list.
                final List <String> adjustedValue = Arrays.asList (value
                            .trim()
                            .toLowerCase()
                            .split("\\|"));
                // A repeated field name overwrites the earlier value.
                fieldValues.put(fieldName, adjustedValue);
                empty = false;
            }
		}
		//	If filter value is non empty string
		else if(StringUtils.isNotEmpty(value))
		{
			//	if field is defined as allowing the wild-cards
			final boolean allowWildcard = wildrcardFields.contains(fieldName);
			//	prepare the value for use in SQL
			final String adjustedValue = FilterHelper.prepareForSql(value, allowWildcard);
            fieldValues.put(fieldName, adjustedValue);
            empty = false;
		}
	}

	/**
	 * @return the list fields
	 */
	public List <String> getListFields()
	{
		return listFields;
	}

	/**
	 * @param listParamNames - list of fields that can have the multiple values
	 */
	protected void setListFields(final List <String> listParamNames)
	{
		listFields = listParamNames;
	}

	/**
	 * @return the wildcard fields
	 */
	public List <String> getWildrcardFields()
	{
		return wildrcardFields;
	}

	/**
	 * @param wildrcardFields the wildcard fields to set
	 */
	protected void setWildrcardFields (final List <String> wildrcardFields)
	{
		this.wildrcardFields = wildrcardFields;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.risk.modimp.services.IResourceFilter#getFieldValues()
	 */
	@Override
	public Map <String, Object> getFieldValues()
	{
		return fieldValues;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.risk.modimp.services.IResourceFilter#isEmpty()
	 */
	@Override
	public boolean isEmpty()
	{
		return empty;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder ();
		final String header = this.getClass().getSimpleName() + " [";
		sb.append (header);

		for (final Map.Entry <String, Object> entry : fieldValues.entrySet())
		{
			// Adds a separator before every entry except the first one after the header.
			if (sb.length() > header.length())
			{
				sb.append (", ");
			}
			sb.append (entry.getKey());

			final boolean allowWildcard = wildrcardFields.contains(entry.getKey());
			if (allowWildcard)
			{
				// Marks fields that allow wildcards with '*' in the output.
				sb.append ("*");
			}
			sb.append ("=").append (entry.getValue());
		}
		sb.append ("]");
		return sb.toString();
	}
}
