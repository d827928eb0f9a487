package com.ralnoro.stress.process.parm.bean;

import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.process.bean.ProcessTask;
import com.ralnoro.stress.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

public class URL extends BaseParm
{
	public static class NameValue
	{
		private String name;
		private String value;

		public String getName()
		{
			return name;
		}
		public void setName(final String name)
		{
			this.name = name;
		}
		public String getValue()
		{
			return value;
		}
		public void setValue(final String value)
		{
			this.value = value;
		}
	}

	private String url;
	private List<NameValue> nameValues;
	private String resolvedURL;
	
	/**
	 * SimpleDateFormat is not thread-safe and this instance is shared by all URL objects, so
	 * every use of it is synchronized on the instance.
	 */
	private static DateFormat dateParser = new SimpleDateFormat("dd-MMM-yy", Locale.US);

	public String getURL()
	{
		return url;
	}
	public void setURL(final String url)
	{
		this.url = url;
	}
	public List<NameValue> getNameValues()
	{
		return nameValues;
	}
	public void setNameValues(final List<NameValue> nameValues)
	{
		this.nameValues = nameValues;
	}
	public String getResolvedURL()
	{
		return resolvedURL;
	}
	public void setResolvedURL(final String resolvedURL)
	{
		this.resolvedURL = resolvedURL;
	}
	public void resolveURL(final Project project, final ProcessTask task, final String baseUrl)
	{
		// Resolve the URL based on parameterized names
		resolvedURL = "";
		if (this.url != null)
		{
			resolvedURL = this.url.trim();
			if (resolvedURL.length() > 0)
			{
				final char lastChar = resolvedURL.charAt(resolvedURL.length() - 1);
				// Only one trailing slash or backslash is removed, so "p//" becomes "p/".
				if (lastChar == '/' || lastChar == '\\')
				{
					// Cut off trailing slash
					resolvedURL = resolvedURL.substring(0, resolvedURL.length() - 1).trim();
				}
			}

			if (!resolvedURL.isEmpty())
			{
				// The replacement is quoted, so a baseUrl containing '$' or '\' is inserted as is.
				resolvedURL = resolvedURL.replaceAll("\\{relative\\}", Matcher.quoteReplacement(baseUrl));

				// Needs a current session with a user and a project with an as-of date; each pair
				// must have a non-null value.
				if (nameValues != null)
				{
					// Name-Value pairs need to be resolved against environmental values and translated into URL compliant strings
					final RiskUser user = RiskSessionHolder.getSession().getUser();
					final String projectIdStr = Integer.toString(project.getKey());
					final String projectAsOfDateStr;
					synchronized (dateParser)
					{
						projectAsOfDateStr = dateParser.format(project.getAsOfDate());
					}

					for (int i = 0; i < nameValues.size(); i++)
					{
						final NameValue nv = nameValues.get(i);
						String valueStr = nv.getValue(); // Take value, which may have substitutions
						valueStr = valueStr.replaceAll("\\{project_id\\}", Matcher.quoteReplacement(projectIdStr));
						valueStr = valueStr.replaceAll("\\{project_name\\}", Matcher.quoteReplacement(project.getName()));
						valueStr = valueStr.replaceAll("\\{project_as_of_date\\}", Matcher.quoteReplacement(projectAsOfDateStr));
						valueStr = valueStr.replaceAll("\\{task_id\\}", Matcher.quoteReplacement(task.getId()));
						valueStr = valueStr.replaceAll("\\{task_name\\}", Matcher.quoteReplacement(task.getName()));
						valueStr = valueStr.replaceAll("\\{user_id\\}", Matcher.quoteReplacement(user.getName()));
						valueStr = valueStr.replaceAll("\\{user_name\\}", Matcher.quoteReplacement(user.getDisplayName()));

						// Note: the name gets no substitutions, only encoding
						resolvedURL += (i == 0 ? "?" : "&") + Utils.encodeUrlDownloadFileName(nv.getName()) + "=" + Utils.encodeUrlDownloadFileName(valueStr);
					}
				}
			}
		}
	}
}
