/*
 * Bean holding the inputs for creating a package, moved to and from JSON through its get/set pairs
 * under the PackagesCreate type name. Every field is a String stored and returned exactly as
 * given, with no trimming, defaults or checks. A property missing from the input stays null. It
 * adds no behavior beyond BaseParm's type tagging.
 */
package com.ralnoro.stress.process.parm.bean;

public class PackagesCreate extends BaseParm
{
  private String packageName;
  private String legalEntityIdentifier;
  private String entityHierarchy;
  private String entityHierarchyVersion;

  /**
   * Currency, jurisdiction, taxonomy and module are free text; no enum or lookup limits their
   * values in this bean.
   */
  private String currency;
  private String jurisdiction;
  private String taxonomy;
  private String module;
  /**
   * The time hierarchy, its version and its level are kept as text. PackagesReportsRun differs
   * here and holds the hierarchy and level as int, so a value such as 3 arrives here as "3" and is
   * never parsed.
   */
  private String timeHierarchy;
  private String timeHierarchyVersion;
  private String timeHierarchyLevel;

  public String getPackageName()
  {
    return packageName;
  }

  public void setPackageName(String packageName)
  {
    this.packageName = packageName;
  }

  public String getLegalEntityIdentifier()
  {
    return legalEntityIdentifier;
  }

  public void setLegalEntityIdentifier(String legalEntityIdentifier)
  {
    this.legalEntityIdentifier = legalEntityIdentifier;
  }

  public String getCurrency()
  {
    return currency;
  }

  public void setCurrency(String currency)
  {
    this.currency = currency;
  }

  public String getJurisdiction()
  {
    return jurisdiction;
  }

  public void setJurisdiction(String jurisdiction)
  {
    this.jurisdiction = jurisdiction;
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

  public String getTimeHierarchy()
  {
    return timeHierarchy;
  }

  public void setTimeHierarchy(String timeHierarchy)
  {
    this.timeHierarchy = timeHierarchy;
  }

  public String getTimeHierarchyVersion()
  {
    return timeHierarchyVersion;
  }

  public void setTimeHierarchyVersion(String timeHierarchyVersion)
  {
    this.timeHierarchyVersion = timeHierarchyVersion;
  }

  /**
   * @return the entityHierarchy
   */
  public String getEntityHierarchy()
  {
    return entityHierarchy;
  }

  /**
   * @param entityHierarchy the entityHierarchy to set
   */
  public void setEntityHierarchy(String entityHierarchy)
  {
    this.entityHierarchy = entityHierarchy;
  }

  /**
   * @return the entityHierarchyVersion
   */
  public String getEntityHierarchyVersion()
  {
    return entityHierarchyVersion;
  }

  /**
   * @param entityHierarchyVersion the entityHierarchyVersion to set
   */
  public void setEntityHierarchyVersion(String entityHierarchyVersion)
  {
    this.entityHierarchyVersion = entityHierarchyVersion;
  }

  public String getTimeHierarchyLevel()
  {
    return timeHierarchyLevel;
  }

  public void setTimeHierarchyLevel(String timeHierarchyLevel)
  {
    this.timeHierarchyLevel = timeHierarchyLevel;
  }
}
