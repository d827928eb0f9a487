package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *<code>TableGroupSplitter</code> to split table group in to table parts.
 *<pre>
 * <table border = "1">
 *	<tr><td>Example</td></tr>
 *	<tr><td> String tableGroup = "o.4.0.3.1";  </td></tr>
 *	<tr><td>  TableGroupSplitter tableGroupSplitter = new TableGroupSplitter(reg);</td></tr>
 *	<tr><td> List<String> tableList = tableGroupSplitter.getTableGroupId(tableGroup);</td></tr>
 * </table>
 *</pre>
 */
public class TableGroupSplitter {

	/** Regulatory Context */
	RegulatoryContext context;

	/** pattern of a table id */
	private final String TABLE_SEPRATOR = "s\\.[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+";

	/**
	 * @param paramContext
	 *            regulatory context
	 */
	public TableGroupSplitter(RegulatoryContext paramContext) {
		this.context = paramContext;

	}

	/**
	 * @param fileName
	 *            name of file
	 * @return list of table groups
	 */
	public List<String> getTableGroupId(String fileName) {

		String tableGroup = fileName;

		try {
			// The prefixes come as one comma separated value and are treated as regular
			// expressions; each one removes only its first match.
			String[] prefixList = XpathQueryProperties.VAL_FILES_PREFIX.get(context).split(",");
			String suffix = XpathQueryProperties.VAL_FILES_SUFFIX.get(context);
			
			for(String prefix: prefixList){
				tableGroup = tableGroup.replaceFirst(prefix, "");
			}
			// The suffix is a regular expression too and every match is removed.
			tableGroup = tableGroup.replaceAll(suffix, "");

		} catch (ValidationException e) {
			// Do nothing

		}
		if (tableGroup == null) {
			tableGroup = fileName;
		}

		// Each id has "s." and four numeric parts, e.g. "s.4.0.3.1"; a name holding several ids
		// yields them all in order.
		Matcher matcher = Pattern.compile(TABLE_SEPRATOR).matcher(tableGroup);
		List<String> tableGroupIdList = new ArrayList<String>();
		while (matcher.find()) {
			tableGroupIdList.add(matcher.group());

		}
		// With no id found, the whole stripped name is returned as a single group.
		if (tableGroupIdList.size() == 0) {
			tableGroupIdList.add(tableGroup);

		}
		return tableGroupIdList;

	}
}
