package com.ralnoro.risk.modinv.jdbc;

import com.ralnoro.risk.modinv.services.ModelFilter;

import java.sql.Types;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;

/**
 * Extends <code>BeanPropertySqlParameterSource</code> by expanding the given
 * list parameters into individual arguments, taking their values from
 * {@link ModelFilter#getFormCd()}, so that <code>NamedParameterJdbcTemplate</code>
 * can process the queries correctly.
 * 
 * For example, a form code list with two values {value1, value2}
 * will be converted to the proper set of SQL substitution arguments:
 * 
 * <pre>
 * Make the following query:
 *  :formCd_0, :formCd_1
 * resolve to
 *  'value1', 'value2'
 * </pre>
 * 
 * Hence query with <code>AND FORM_CD NOT IN (:formCd_0, :formCd_1)</code> is
 * properly expanded into <code>AND FORM_CD NOT IN ('value1', 'value2')</code>.
 * 
 */
public class BeanAndListPropertySqlParameterSource extends
    BeanPropertySqlParameterSource
{
  private final ModelFilter modelFilter;
  private final Pattern listParamPattern;

  public BeanAndListPropertySqlParameterSource(@Nonnull ModelFilter modelFilter,
                                               @Nonnull List<String> listParamNames)
  {
    super(modelFilter);
    this.modelFilter = modelFilter;
    // Matches names like formCd_0 or formCd_12; the index in group 2 selects the list element.
    // Names are joined unescaped, so they are used as regex text.
    this.listParamPattern =
        Pattern.compile(
          "(" + StringUtils.join(listParamNames, '|') + ")_([0-9]+)$");
  }

  @Override
  public int getSqlType(String paramName)
  {
    // Every expanded list parameter is bound as VARCHAR.
    return listParamPattern.matcher(paramName).matches() ? Types.VARCHAR : super.getSqlType(paramName);
  }

  @Override
  public Object getValue(String paramName) throws IllegalArgumentException
  {
    Matcher paramNameMatcher = listParamPattern.matcher(paramName);
    if (paramNameMatcher.matches())
    {
      String idxStr = paramNameMatcher.group(2);
      Integer idx = Integer.valueOf(idxStr);
      // Always reads from getFormCd() whatever list name matched; an index past the list's end
      // throws IndexOutOfBoundsException.
      return modelFilter.getFormCd().get(idx);
    }
    return super.getValue(paramName);
  }
}
