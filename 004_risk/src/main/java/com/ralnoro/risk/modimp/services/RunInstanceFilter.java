package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modinv.services.FilterHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Class representing the filter associated with a Run Instance collection resources.
 */
public class RunInstanceFilter {
	/**
	 * Maps filter field names to database column names.
	 */
	public final static Map<String, String> FILTER_FIELDS_MAP;
	/**
	 * Public filter field name; FILTER_FIELDS_MAP maps it to the run_nm column.
	 */
	public final static String NAME_FIELD = "name";

	static {
		Map<String, String> map = new HashMap<String, String>();
		map.put( NAME_FIELD, "run_nm" );
		
		// Unmodifiable so the shared static map cannot be changed by callers.
		FILTER_FIELDS_MAP = Collections.unmodifiableMap(map);
	}
	@Nullable private final String name;

	public RunInstanceFilter() {
		this( null );
	}

	/**
	 * Constructor for the filter object.
	 * Creates a new instance of RunInstanceFilter with the given parameters.
	 *
	 * @param name A search filter based on the name of a Run Instance.
	 */
	public RunInstanceFilter(
		@Nullable String name ) {
		// The stored name is the prepared value, not the raw argument; null is accepted.
		this.name = FilterHelper.prepareForSql(name,false);
	}

	public String getName() {
		return name;
	}

	public boolean isEmpty() {
		// Emptiness is judged on the prepared name, so FilterHelper decides what counts as empty.
		return FilterHelper.isFieldEmpty( name );
	}

	@Override
	public String toString() {
		return "RunInstanceFilter [name=" + name + "]";
	}

}
