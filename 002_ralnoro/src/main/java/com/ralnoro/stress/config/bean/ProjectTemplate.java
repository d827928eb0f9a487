/*
 * Holds the settings of a project template as a JSON bean: a process definition key, trimmed name,
 * description and file path strings, lists of sheet template and dimension keys, and a process
 * start date. The date is stored as a Date but reaches JSON only as a yyyy-MM-dd string, through
 * the Str accessors, which format and parse it with one formatter per instance. A string that
 * cannot be parsed is logged and rejected with a validation exception. Properties whose value is
 * null are left out of the serialized output.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ProjectTemplate extends NameItem implements Serializable
{
    public static final String PROJECT_MEDIA_TYPE = "application/vnd.sas.stress.rest.project.template";
    /**
     * Both date-string accessors use this pattern, so a string written by getProcessStartDateStr
     * can be read back by setProcessStartDateStr.
     */
    private SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final long serialVersionUID = -5022601651131364227L;
	private static final Log logger = LogFactory.getLog(ProjectTemplate.class);
	private Integer processDefinitionKey;
	private String name = "";
	private String description = "";
	/**
	 * Hidden from JSON so the date is carried only as the processStartDateStr string.
	 */
	@JsonIgnore
	private Date processStartDate;
	private List<Integer> sheetTemplateKeys = new ArrayList<Integer>();
	private List<Integer> dimensionKeys = new ArrayList<Integer>();
	private String dimensionCrossingFilepath = "";

	public ProjectTemplate()
	{
		super(ObjectType.ProjectTemplate);
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = Utils.nonNullTrim(name);
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = Utils.nonNullTrim(description);
	}

	public void setProcessDefinitionKey(Integer pdKey)
	{
		this.processDefinitionKey = pdKey;
	}

	public Integer getProcessDefinitionKey()
	{
		return processDefinitionKey;
	}

	/**
	 * @return the processStartDate
	 */
	@JsonIgnore
	public Date getProcessStartDate()
	{
		return processStartDate;
	}

	/**
	 * @param processStartDate the processStartDate to set
	 */
	@JsonIgnore
	public void setProcessStartDate(Date processStartDate)
	{
		this.processStartDate = processStartDate;
	}

	/**
	 * Returns null when no date is set, so the NON_NULL rule leaves the property out of the JSON
	 * entirely.
	 */
	public String getProcessStartDateStr()
	{
		String processStartDateStr = null;
		if (processStartDate != null)
		{
			processStartDateStr = this.dtFormat.format(processStartDate);
		}
		return processStartDateStr;
	}

	public void setProcessStartDateStr(String processStartDateStr)
	{
		// A null string clears the stored date rather than being treated as invalid input.
		if (processStartDateStr == null)
		{
			this.processStartDate = null;
		}
		else
		{
			try
			{
				// SimpleDateFormat.parse reads from the start of the string and ignores any text
				// after a valid date. Its default lenient mode rolls out-of-range fields over, so
				// a month of 13 moves into the next year instead of failing.
				this.processStartDate = this.dtFormat.parse(processStartDateStr);
			}
			catch (ParseException e)
			{
				logger.error("Failed to parse processStartDateStr: " + processStartDateStr, e);
				// The exception carries a message key, while the log entry keeps the raw input and
				// the parse cause.
				throw new StressValidationException("services.project.process.start.date.invalid.txt");
			}
		}
	}

	/**
	 * The list reference is stored as given, so later changes made by the caller show up here, and
	 * null is accepted until the next add call replaces it.
	 */
	public void setDimensionKeys(List<Integer> dimensionKeys)
	{
		this.dimensionKeys = dimensionKeys;
	}

	public List<Integer> getDimensionKeys()
	{
		return this.dimensionKeys;
	}

	public List<Integer> getSheetTemplateKeys()
	{
		return sheetTemplateKeys;
	}

	public void setSheetTemplateKeys(List<Integer> sheetTemplateKeys)
	{
		this.sheetTemplateKeys = sheetTemplateKeys;
	}

	public String getDimensionCrossingFilepath()
	{
		return dimensionCrossingFilepath;
	}

	public void setDimensionCrossingFilepath(String dimensionCrossingFilepath)
	{
		this.dimensionCrossingFilepath = Utils.nonNullTrim(dimensionCrossingFilepath);
	}

	@Override
	public String toString()
	{
		return Utils.toLogString(this);
	}

	/**
	 * Recreates the list if a setter stored null, so adding a key never fails on a null list.
	 */
	public void addSheetTemplateKey(int stKey)
	{
		if (this.sheetTemplateKeys == null)
		{
			this.sheetTemplateKeys = new ArrayList<Integer>();
		}
		this.sheetTemplateKeys.add(stKey);
	}

	public void addDimKey(int dimKey)
	{
		if (this.dimensionKeys == null)
		{
			this.dimensionKeys = new ArrayList<Integer>();
		}
		this.dimensionKeys.add(dimKey);
	}
}
