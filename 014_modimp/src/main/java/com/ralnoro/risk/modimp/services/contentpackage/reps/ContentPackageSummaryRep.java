/*
 * Describes a content package for import: the name and version held by SystemSummaryRep plus
 * developing organization, package type, load state, export base filename and a summary of the
 * contained entities. buildContentSummary fills that summary from a map of export data types to
 * exported representations. getExportName derives the base filename lazily from name and version
 * when none was set, and caches it. hasValidContentPackage is the validity test and relies only on
 * the inherited name-and-version check. The service's createContentPackage takes this type as its
 * input.
 */
package com.ralnoro.risk.modimp.services.contentpackage.reps;

import com.ralnoro.risk.modimp.rest.reps.SystemSummaryRep;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageContentSummaryRep;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@ApiModel(description = "Summary for black-box model group content package")
@JsonPropertyOrder(value = { "name", "entityVersion", "packageName", "packageType", "developedByOrganization", "sourceMipRelease",
      "sourceWorkgroup", "sourceServerName", "exportUserId", "exportUserName", "exportTimeStamp", "loaded", "contentSummary", "links" })
@JsonIgnoreProperties({ "description" })
public class ContentPackageSummaryRep extends SystemSummaryRep
{
   public static final int API_VERSION = 1;
   public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.content.package.summary";
   public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

   @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
   private Integer version = API_VERSION;

   @ApiModelProperty(value = "Developed by organization", required = true)
   private String developedByOrganization;

   @ApiModelProperty(value = "True if this content package is loaded into the sytem", required = true)
   private boolean loaded;

   @ApiModelProperty("Content package type")
   private ContentPackageType packageType;

   @ApiModelProperty(value = "Export name (base filename)", readOnly = true)
   private String exportName;

   @ApiModelProperty("Content package summary")
   private ContentPackageContentSummaryRep contentSummary;

   public ContentPackageSummaryRep()
   {
   }

   /**
    * @param name
    *           content package name
    * @param version
    *           content package version
    */
   public ContentPackageSummaryRep(String name, String version)
   {
      // Hands name and version to SystemSummaryRep, whose getName and getEntityVersion are what
      // getExportName reads.
      super(name, version);
   }

   /**
    * @return developedByOrganization
    */
   public String getDevelopedByOrganization()
   {
      return developedByOrganization;
   }

   /**
    * @param developedByOrganization
    */
   public void setDevelopedByOrganization(String developedByOrganization)
   {
      this.developedByOrganization = developedByOrganization;
   }

   /**
    * @return loaded
    */
   public boolean isLoaded()
   {
      return loaded;
   }

   /**
    * @param loaded
    */
   public void setLoaded(boolean loaded)
   {
      this.loaded = loaded;
   }

   /**
    * @return packageType
    */
   public ContentPackageType getPackageType()
   {
      return packageType;
   }

   /**
    * @param packageTypeName
    */
   public void setPackageType(String packageTypeName)
   {
      // Accepts a type name rather than the enum; conversion is left to
      // ContentPackageType.fromString, so how unknown or null names are treated is decided there.
      this.packageType = ContentPackageType.fromString(packageTypeName);
   }

   /**
    * @return whether the content package is valid
    */
   @JsonIgnore
   public boolean hasValidContentPackage()
   {
      // TODO: other checks??

      // verify the label name-version-value
      if (!this.hasValidNameAndVersion())
      {
         // The inherited name-and-version check is the only thing that can make this false; no
         // other content is inspected.
         return false;
      }
      // OK
      return true;
   }

   /**
    * @return the export file base name
    */
   public String getExportName()
   {
      // Derived on first call and kept: name "credit" with version "v2" yields "creditv2". Later
      // changes to name or version do not alter a value already cached or set.
      if (this.exportName == null)
      {
         this.exportName = String.format("%s%s", (getName() != null ? getName() : ""),
               (getEntityVersion() != null ? getEntityVersion() : ""));
      }
      return exportName;
   }

   /**
    * @param packageName
    */
   public void setExportName(String packageName)
   {
      // Replaces the cached name; passing null clears it, so the next getExportName derives it
      // again from name and version.
      this.exportName = packageName;
   }

   /**
    * @return contentSummary
    */
   public ContentPackageContentSummaryRep getContentSummary()
   {
      return contentSummary;
   }

   /**
    * @param contentSummary
    */
   public void setContentSummary(ContentPackageContentSummaryRep contentSummary)
   {
      this.contentSummary = contentSummary;
   }

   /**
    * @param exportEntityMap
    *           Mapping of export data types to representation collections
    */
   public void buildContentSummary(Map<ExportDataType, Collection<?>> exportEntityMap)
   {
      // Replaces any earlier summary with a new one, so entries from a previous call are dropped;
      // a map with neither key leaves a summary on which neither setter was applied.
      this.contentSummary = new ContentPackageContentSummaryRep();

      if (exportEntityMap.containsKey(ExportDataType.modelGroup))
      {
         // The map values are typed only as Collection<?>, so this cast is unchecked and relies on
         // callers placing ModelGroupRep elements under modelGroup; a wrong element type shows up
         // only when elements are used.
         @SuppressWarnings("unchecked")
         Collection<ModelGroupRep> modelGroupReps = (Collection<ModelGroupRep>) exportEntityMap.get(ExportDataType.modelGroup);
         this.contentSummary.setFromModelGroupReps(modelGroupReps);
      }
      if (exportEntityMap.containsKey(ExportDataType.model))
      {
         // Same unchecked convention for ModelRep elements under the model key; when both keys are
         // present both parts of the summary are filled.
         @SuppressWarnings("unchecked")
         Collection<ModelRep> modelReps = (Collection<ModelRep>) exportEntityMap.get(ExportDataType.model);
         this.contentSummary.setFromModelReps(modelReps);
      }
   }

   public Integer getVersion()
   {
      return version;
   }

   public void setVersion(Integer version)
   {
      this.version = version;
   }

}
