package com.ralnoro.stress.rest.reps.slam;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

/**
 * One row of a subledger's event sources: the column values of the row by column name. Names are
 * looked up without regard to case, so "Event_Type_Code" is found as "EVENT_TYPE_CODE".
 *
 * @see Subledger
 */
public class EventSource extends SubledgerItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The columns every event source must fill in. */
	public static final String[] REQUIRED_COLUMNS = { "EVENT_TYPE_CODE" };

	private Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	@JsonAnySetter
	public void setValue(String name, String value) {
		values.put(name, value);
	}

	public String getValue(String name) {
		return values.get(name);
	}

	@JsonAnyGetter
	public Map<String, String> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
