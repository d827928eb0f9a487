package com.ralnoro.stress.process.parm.bean;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Parameter bean for running package reports; the entity value also names the publish
 * subdirectory.
 */
public class PackagesReportsRun extends BaseParm implements IPublish
{
  public enum PackageReportType
  {
    /**
     * Excel is the default report type; Sas has an empty suffix.
     */
    XBRL("xbrl"), Excel("zip"), Validation("csv"), Sas("");

    private String suffix;

    PackageReportType(String suffix)
    {
      this.suffix = suffix;
    }

    public String getSuffix()
    {
      return this.suffix;
    }
  }

  private String owner;
  private String taxonomy;
  private String module;
  private String entity;
  private String currency;
  /**
   * Primitive int fields default to 0 when absent from the input.
   */
  private int timeHierarchy;
  private int timeHierarchyLevel;
  private String filter;
  private String type;
  private String suffix;
  private boolean isUser;

  public String getOwner()
  {
    return owner;
  }

  public void setOwner(String owner)
  {
    this.owner = owner;
  }

  public String getTaxonomy()
  {
    return taxonomy;
  }

  public void setTaxonomy(String taxonomy)
  {
    this.taxonomy = taxonomy;
  }

  public String getModule()
  {
    return module;
  }

  public void setModule(String module)
  {
    this.module = module;
  }

  /**
   * @return the timeHierarchy
   */
  public int getTimeHierarchy()
  {
    return timeHierarchy;
  }

  /**
   * @param timeHierarchy the timeHierarchy to set
   */
  public void setTimeHierarchy(int timeHierarchy)
  {
    this.timeHierarchy = timeHierarchy;
  }

  /**
   * @return the timeHierarchyLevel
   */
  public int getTimeHierarchyLevel()
  {
    return timeHierarchyLevel;
  }

  /**
   * @param timeHierarchyLevel the timeHierarchyLevel to set
   */
  public void setTimeHierarchyLevel(int timeHierarchyLevel)
  {
    this.timeHierarchyLevel = timeHierarchyLevel;
  }

  /**
   * @param filter the filter to set
   */
  public void setFilter(String filter)
  {
    this.filter = filter;
  }

  /**
   * @return the filter
   */
  public String getFilter()
  {
    return filter;
  }

  /**
   * @param type the type to set
   */
  public void setType(String type)
  {
    // Trims surrounding whitespace so getReportType compares the bare name; null stays null.
    this.type = type == null ? null : type.trim();
  }

  /**
   * @return the type
   */
  public String getType()
  {
    return type;
  }

  /**
   * @param suffix the suffix to set
   */
  public void setSuffix(String suffix)
  {
    this.suffix = suffix == null ? null : suffix.trim();
  }

  /**
   * @return the suffix
   */
  public String getSuffix()
  {
    return suffix;
  }

  /**
   * @param entity the entity to set
   */
  public void setEntityLikey(String entity)
  {
    this.entity = entity;
  }

  /**
   * @return the entity
   */
  public String getEntityLikey()
  {
    return entity;
  }

  /**
   * @param currency the currency to set
   */
  public void setCurrencyLikey(String currency)
  {
    this.currency = currency;
  }

  /**
   * @return the currency
   */
  public String getCurrencyLikey()
  {
    return currency;
  }

  public void setUser(boolean isUser)
  {
    this.isUser = isUser;
  }

  public boolean isUser()
  {
    return isUser;
  }

  /**
   * Returns null when no entity was set.
   */
  @Override
  @JsonIgnore
  public String getPublishSubDir()
  {
    return entity;
  }

  /**
   * Matches type against enum constant names, ignoring case, e.g. "xbrl" gives XBRL. A null or
   * unknown type falls back to Excel.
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
}
