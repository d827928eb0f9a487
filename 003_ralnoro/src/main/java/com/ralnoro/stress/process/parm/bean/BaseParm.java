/*
 * Abstract root of the parameter beans, letting Jackson build many bean classes from one JSON
 * shape. The objectType property names which listed subclass to create. ParmType gives each kind a
 * lowercase dotted code, and valueOfCode turns input text into a constant. setParmType writes both
 * fields together so they stay in step.
 */
package com.ralnoro.stress.process.parm.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * The type name is an ordinary JSON property called objectType; e.g. {"objectType":"URL",...} is
 * read as a URL bean, and a name not in this list has no subclass to map to.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "objectType")
@JsonSubTypes({
                  @JsonSubTypes.Type(value = DataLoader.class, name = "DataLoader")
                ,
                  @JsonSubTypes.Type(value = DataLoaderLoad.class, name = "DataLoaderLoad")
                ,
                  @JsonSubTypes.Type(value = ModelGroups.class, name = "ModelGroups")
                ,
                  @JsonSubTypes.Type(value = ModelGroupsCreate.class, name = "ModelGroupsCreate")
                ,
                  @JsonSubTypes.Type(value = Packages.class, name = "Packages")
                ,
                  @JsonSubTypes.Type(value = PackagesCreate.class, name = "PackagesCreate")
                ,
                  @JsonSubTypes.Type(value = PackagesReportsRun.class, name = "PackagesReportsRun")
                ,
                  @JsonSubTypes.Type(value = PackagesValidate.class, name = "PackagesValidate")
                ,
                  @JsonSubTypes.Type(value = SasReport.class, name = "SasReport")
                ,
                  @JsonSubTypes.Type(value = TaxonomySasReport.class, name = "TaxonomySasReport")
                ,
                  @JsonSubTypes.Type(value = Reports.class, name = "Reports")
                ,
                  @JsonSubTypes.Type(value = ReportsCreate.class, name = "ReportsCreate")
                ,
                  @JsonSubTypes.Type(value = ReportsRun.class, name = "ReportsRun")
                ,
                  @JsonSubTypes.Type(value = Scenarios.class, name = "Scenarios")
                ,
                  @JsonSubTypes.Type(value = ScenariosAdd.class, name = "ScenariosAdd")
                ,
                  @JsonSubTypes.Type(value = ScenariosImport.class, name = "ScenariosImport")
                ,
                  @JsonSubTypes.Type(value = Workbench.class, name = "Workbench")
                ,
                  @JsonSubTypes.Type(value = ScriptRun.class, name = "ScriptRun")
                ,
                  @JsonSubTypes.Type(value = URL.class, name = "URL")
})
public abstract class BaseParm
{
  private String objectType;
  private ParmType parmType;

  // Every code is lowercase, which valueOfCode relies on because it lowercases its input before
  // the lookup.
  public enum ParmType implements EnumWithCode<ParmType, String>
  {
    DataLoader("dataloader"),
    DataLoaderLoad("dataloader.load"),
    ModelGroups("modelgroups"),
    ModelGroupsCreate("modelgroups.create"),
    Packages("packages"),
    PackagesCreate("packages.create"),
    PackagesReportsRun("packages.reports.run"),
    PackagesValidate("packages.validate"),
    Reports("reports"),
    ReportsCreate("reports.create"),
    ReportsRun("reports.run"),
    SASReport("reports.sas"),
    TaxonomySASReport("reports.taxonomy.sas"),
    Scenarios("scenarios"),
    ScenariosAdd("scenarios.add"),
    ScenariosImport("scenarios.import"),
    Workbench("workbench"),
    ScriptRun("script.run"),
    URL("url");

    public static String PREFIX = "sas.solutions.stress.";
    public static final String PACKAGE_PREFIX = "sas.solutions.stress.";
    /**
     * Cached so valueOfCode can cut the prefix off with one substring call.
     */
    public static final int PACKAGE_PREFIX_LENGTH = PACKAGE_PREFIX.length();

    private String code;

    ParmType(String code)
    {
      this.code = code;
    }

    @Override
    public String getCode()
    {
      return code;
    }

    /**
     * Null input returns null. Otherwise the code is lowercased, one leading prefix is cut off,
     * and the rest goes to Utils.valueOfCode with values() and null; e.g.
     * "SAS.Solutions.Stress.Reports.Run" becomes "reports.run" before the lookup.
     */
    public static ParmType valueOfCode(String code)
    {
      if (code == null)
      {
        return null;
      }
      code = code.toLowerCase();
      // Input without the prefix is passed on unchanged.
      if (code.startsWith(PACKAGE_PREFIX))
      {
        code = code.substring(PACKAGE_PREFIX_LENGTH); // Remove prefix if it is there e.g. "sas.solutions.stress."
      }
      return Utils.valueOfCode(code, values(), null);
    }
  }

  public ParmType getParmType()
  {
    return parmType;
  }

  // objectType gets the constant's name, e.g. ReportsRun gives "ReportsRun". The argument must not
  // be null: parmType is assigned first, then toString() throws NullPointerException, leaving
  // parmType null and objectType as it was.
  public void setParmType(ParmType parmType)
  {
    this.parmType = parmType;
    this.objectType = parmType.toString();
  }
}
