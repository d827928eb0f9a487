package com.ralnoro.risk.modimp.jdbc;

import com.ralnoro.risk.modimp.services.model.ModelFilter;

import java.sql.Types;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * A SqlParameterSource that wraps a ModelFilter and extracts parameters from it in two ways: 
 * <ol>
 * <li>From the members of its model filter
 * <li>From lists in the filter's field values
 * </ol>
 * Elements in lists are named as modelFilterField_{index}, e.g. for
 * a list of currency codes will have a list in the field values with key name
 * "ccyCd". In SQL we could thus reference ccyCd_2 to denote the third currency 
 * code
 * in the list.
 * 
 * Note that only lists in the filter's field values map will be used.
 * 
 */
public class BeanAndListPropertySqlParameterSource extends MapSqlParameterSource  {

	private final ModelFilter modelFilter;
	private final Pattern listParamPattern;
	/**
	 * @param modelFilter
	 * @param listParamNames must match existing field values in model filter
	 */
	public BeanAndListPropertySqlParameterSource(@Nonnull ModelFilter modelFilter, @Nonnull List<String> listParamNames) {
		// Field values seed the map, so unindexed names resolve to whole values.
		super(modelFilter.getFieldValues());
		this.modelFilter = modelFilter;
		// Names are joined unescaped into the regex; "ccyCd" yields (ccyCd)_([0-9]+)$, matching
		// "ccyCd_2".
		listParamPattern = Pattern.compile("(" + StringUtils.join(listParamNames, '|') + ")_([0-9]+)$");
	}

	@Override
	public int getSqlType(String paramName) {
		// Indexed list elements are always bound as VARCHAR, whatever the element type.
		return listParamPattern.matcher(paramName).matches()?
			Types.VARCHAR : super.getSqlType(paramName);
	}

	@Override
	public Object getValue(String paramName) throws IllegalArgumentException {
		Matcher paramNameMatcher = listParamPattern.matcher(paramName);
		if (paramNameMatcher.matches()) {
			String idxStr = paramNameMatcher.group(2);
			Integer idx = Integer.valueOf(idxStr);
			String nonIndexedParamName = paramNameMatcher.group(1);
			// Index 2 returns the third element; a too-large index throws
			// IndexOutOfBoundsException, and a non-list field value throws ClassCastException.
			return ((List<?>)modelFilter.getFieldValues().get(nonIndexedParamName)).get(idx);
		} else {
			return super.getValue(paramName);
		}
	}
}
