package com.ralnoro.risk.modimp.jdbc;

import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Values added to the map take precedence; other names fall back to the bean's readable
 * properties.
 */
public class BeanMapSqlParameterSource extends MapSqlParameterSource {

	private final BeanPropertySqlParameterSource beanSource;

	public BeanMapSqlParameterSource(Object object) {
		beanSource = new BeanPropertySqlParameterSource(object);
	}

	@Override
	public Object getValue(String paramName) {
		if (hasValue(paramName)) {
			return super.getValue(paramName);
		} else {
			int sqlType = beanSource.getSqlType(paramName);
			Object value = beanSource.getValue(paramName);
			// BeanPropertySqlParameterSource understands scalars,
			// lists, arrays, and java.sql.SqlX types only - but not
			// Enums.  Ease the pain of millions of enums by converting
			// them to strings here - we won't bother to restore the
			// type on the other end - is that cheating?
			if (sqlType == SqlTypeValue.TYPE_UNKNOWN &&
					value instanceof Enum<?>) {
				// Only value is returned, so this type change has no effect on what getSqlType
				// reports.
				sqlType = Types.VARCHAR;
				value = ((Enum<?>)value).name();
			}
			return value;
		}
	}

	/**
	 * Provide access to the values.  This is more for allowing
	 * users of NamedParameterJdbcTemplate to be forgiving,
	 * in case someone just transplanted the named parameter SQL from
	 * someplace else, including parameters for which we have no
	 * value.
	 *
	 * <p>Be forewarned that using this feature with
	 * NamedParameterJdbcTemplate will prevent any error checking
	 * afforded by the template, as the template will have no idea
	 * which parameters are known and which are unknown.
	 */
	@Override
	public Map<String,Object> getValues() {
		HashMap<String,Object> map = new HashMap<String, Object>(super.getValues());

		// Explicit map entries are kept over bean properties of the same name.
		for (String paramName: beanSource.getReadablePropertyNames()) {
			if (!map.containsKey(paramName)) {
				map.put(paramName, getValue(paramName));
			}
		}
		return Collections.unmodifiableMap(map);
	}

}
