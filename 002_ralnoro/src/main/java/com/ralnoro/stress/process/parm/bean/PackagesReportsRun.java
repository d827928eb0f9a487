/*
 * Holds the parameters of a package report run and decides which report type to produce from a
 * free-text type string. The setters trim type and suffix, and getReportType matches the trimmed
 * type against the enum constant names. The entity value doubles as the publish subdirectory that
 * IPublish asks for.
 */
package com.ralnoro.stress.process.parm.bean;

import org.codehaus.jackson.annotate.JsonIgnore;

public class PackagesReportsRun extends BaseParm implements IPublish
{
	public enum PackageReportType
	{
		/**
		 * Each constant carries a file suffix; Sas has an empty one.
		 */
		XBRL("xbrl"), Excel("zip"), Validation("csv"), Sas("");
		
		private String suffix;
				
		private PackageReportType(String suffix)
		{
			this.suffix = suffix;
		}
		
		public String getSuffix()
		{
			return suffix;
		}		
	}
	
	private String owner;
	private String taxonomy;
	private String module;
	private String entity;
	private String currency;
	private int timeHierarchy;
	private int timeHierarchyLevel;
	private String filter;
	private String type;
	private String suffix;
	private boolean isUser;
	private int taxPackKey;

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(final String owner)
	{
		this.owner = owner;
	}

	public String getTaxonomy()
	{
		return taxonomy;
	}

	public void setTaxonomy(final String taxonomy)
	{
		this.taxonomy = taxonomy;
	}

	public String getModule()
	{
		return module;
	}

	public void setModule(final String module)
	{
		this.module = module;
	}

	public int getTimeHierarchy()
	{
		return timeHierarchy;
	}

	public void setTimeHierarchy(final int timeHierarchy)
	{
		this.timeHierarchy = timeHierarchy;
	}

	public int getTimeHierarchyLevel()
	{
		return timeHierarchyLevel;
	}

	public void setTimeHierarchyLevel(final int timeHierarchyLevel)
	{
		this.timeHierarchyLevel = timeHierarchyLevel;
	}

	/**
	 * Returns the entity string as the publish subdirectory; JsonIgnore keeps it out of the JSON,
	 * where the same value is already written as entityLikey.
	 */
	@Override
	@JsonIgnore
	public String getPublishSubDir()
	{
		return entity;
	}

	public void setFilter(final String filter)
	{
		this.filter = filter;
	}

	public String getFilter()
	{
		return filter;
	}

	public void setType(final String type)
	{
		// Trimmed here so getReportType can match values such as " Excel "; null stays null.
		this.type = type != null ? type.trim() : null;
	}

	public String getType()
	{
		return type;
	}
	
	/**
	 * Matches case-insensitively against constant names, not suffixes: "xbrl" gives XBRL and
	 * "validation" gives Validation, while "csv", "pdf" or null fall back to Excel.
	 */
	@JsonIgnore
	public PackageReportType getReportType()
	{
		PackageReportType reportType = PackageReportType.Excel;
		if (type != null)
		{
			for (PackageReportType rt : PackageReportType.values())
			{
				if (type.equalsIgnoreCase(rt.toString()))
				{
					reportType = rt;
					break;
				}
			}
		}
		return reportType;
	}

	public void setSuffix(final String suffix)
	{
		this.suffix = suffix != null ? suffix.trim() : null;
	}

	public String getSuffix()
	{
		return suffix;
	}

	public void setEntityLikey(final String entity)
	{
		this.entity = entity;
	}

	public String getEntityLikey()
	{
		return entity;
	}

	public void setCurrencyLikey(final String currency)
	{
		this.currency = currency;
	}

	public String getCurrencyLikey()
	{
		return currency;
	}

	public int getTaxPackKey()
	{
		return taxPackKey;
	}

	public void setTaxPackKey(int taxPackKey)
	{
		this.taxPackKey = taxPackKey;
	}

	/**
	 * This setter and its getter form the bean property user, backed by the isUser field.
	 */
	public void setUser(boolean isUser)
	{
		this.isUser = isUser;
	}

	public boolean isUser()
	{
		return isUser;
	}
}
