/*
 * Parameter bean for a link: a URL template plus name/value pairs that resolveURL turns into a
 * final address stored in resolvedURL. Placeholders in each value are filled from the project, the
 * task and the session user. Each pair is then appended as an encoded query parameter.
 */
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

public class URL extends BaseParm
{
  private String url;
  private List<NameValue> nameValues;
  private String resolvedURL;
  /**
   * SimpleDateFormat is not thread-safe, and this instance is shared by every URL bean, so every
   * use of it is synchronized on the instance.
   */
  private static DateFormat dateParser = new SimpleDateFormat("dd-MMM-yy", Locale.getDefault());

  public static class NameValue
  {
    private String name;
    private String value;

    public String getName()
    {
      return name;
    }

    public void setName(String name)
    {
      this.name = name;
    }

    public String getValue()
    {
      return value;
    }

    public void setValue(String value)
    {
      this.value = value;
    }
  }

  public String getURL()
  {
    return url;
  }

  public void setURL(String url)
  {
    this.url = url;
  }

  public List<NameValue> getNameValues()
  {
    return nameValues;
  }

  public void setNameValues(List<NameValue> nameValues)
  {
    this.nameValues = nameValues;
  }

  public String getResolvedURL()
  {
    return resolvedURL;
  }

  public void setResolvedURL(String resolvedURL)
  {
    this.resolvedURL = resolvedURL;
  }

  /**
   * Example: url " {relative}/report/ " with baseUrl "/app" trims, loses its final slash and
   * becomes "/app/report". One pair id="{project_id}" with project key 42 then appends "?",
   * encoded "id", "=" and encoded "42".
   */
  public void resolveURL(Project project, ProcessTask task, String baseUrl)
  {
    // Reset first, so a null url leaves an empty string, not an earlier result.
    resolvedURL = "";
    if (url != null)
    {
      // Remove a trailing slash (/ or \) from the base URL
      resolvedURL = url.trim();
      if (resolvedURL.length() > 0)
      {
        char lastChar = resolvedURL.charAt(resolvedURL.length() - 1);
        if (lastChar == '/' || lastChar == '\\')
        {
          // Only one slash goes: "a//" becomes "a/".
          resolvedURL = resolvedURL.substring(0, resolvedURL.length() - 1).trim();
        }
      }
      if (!resolvedURL.isEmpty())
      {
        // Handle {relative} variable
        resolvedURL = resolvedURL.replace("{relative}", baseUrl);
        // With null pairs no session or project data is read. An empty list still reads them but
        // appends nothing.
        if (nameValues != null)
        {
          RiskUser user = RiskSessionHolder.getSession().getUser();
          String projectIdStr = Integer.toString(project.getKey());
          String projectAsOfDateStr;
          synchronized (dateParser)
          {
            projectAsOfDateStr = dateParser.format(project.getAsOfDate());
          }
          for (int i = 0; i < nameValues.size(); i++)
          {
            NameValue nv = nameValues.get(i);
            // Each value must be non-null, since replace is called on it.
            String valueStr = nv.getValue();
            // Project, task and user placeholders are substituted before encoding. Each value is
            // inserted literally.
            valueStr = valueStr.replace("{project_id}", projectIdStr);
            // Replacements run in this order and each one replaces every occurrence. So a project
            // name containing "{task_id}" has that text replaced by the task id.
            valueStr = valueStr.replace("{project_name}", project.getName());
            valueStr = valueStr.replace("{project_as_of_date}", projectAsOfDateStr);
            valueStr = valueStr.replace("{task_id}", task.getId());
            valueStr = valueStr.replace("{task_name}", task.getName());
            valueStr = valueStr.replace("{user_id}", user.getName());
            valueStr = valueStr.replace("{user_name}", user.getDisplayName());
            // Name and value are encoded separately while ?, = and & are added raw, so they stay
            // delimiters. The first pair gets ? and each later one gets &.
            resolvedURL += (i == 0 ? "?" : "&") + Utils.encodeUrlDownloadFileName(nv.getName()) +"=" + Utils.encodeUrlDownloadFileName(valueStr);
          }
        }
      }
    }
  }
}
