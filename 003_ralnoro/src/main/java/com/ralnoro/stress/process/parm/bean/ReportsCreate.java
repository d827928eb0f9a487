/*
 * Bean for creating a report: a name, a template, a dependent template and a category, each a
 * String kept as set and null until set.
 */
package com.ralnoro.stress.process.parm.bean;

public class ReportsCreate extends BaseParm
{
  private String reportName;
  private String template;
  private String dependentTemplate;
  private String categoryName;

  public String getReportName()
  {
    return this.reportName;
  }
  /**
   * Jackson binds by the setter name, not the parameter name, so the JSON property is still
   * reportName.
   */
  public void setReportName(String reportN)
  {
    this.reportName = reportN;
  }
  public String getTemplate()
  {
    return this.template;
  }
  public void setTemplate(String template)
  {
    this.template = template;
  }
  public String getDependentTemplate()
  {
    return this.dependentTemplate;
  }
  public void setDependentTemplate(String dependentTemplate)
  {
    this.dependentTemplate = dependentTemplate;
  }
  public String getCategoryName()
  {
    return this.categoryName;
  }
  public void setCategoryName(String categoryName)
  {
    this.categoryName = categoryName;
  }
}
