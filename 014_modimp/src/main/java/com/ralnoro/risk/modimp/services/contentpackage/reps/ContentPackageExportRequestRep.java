/*
 * Carries what a client sends to ask for a content package export: the source entity, the version
 * and developing organization to stamp on the package, and the package type. It is a plain mutable
 * bean whose Swagger annotations describe each property. It holds no checks of its own, so
 * validating these values is left to whoever consumes it, such as the service's
 * validateContentPackageSpec, which takes this type.
 */
package com.ralnoro.risk.modimp.services.contentpackage.reps;

import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Request to export content package")
public class ContentPackageExportRequestRep
{
   public static final int API_VERSION = 1;
   public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.content.package.export.request";
   /**
    * Appends the +json structured-syntax suffix to the base media type, so the JSON variant always
    * follows MEDIA_TYPE.
    */
   public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

   @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
   private Integer version = API_VERSION;

   @ApiModelProperty(value = "Source entity ID", required = true)
   private int sourceEntityId;

   @ApiModelProperty(value = "Package version", required = true)
   private String packageVersion;

   @ApiModelProperty(value = "Developed by organization", required = true)
   private String developedByOrganization;

   @ApiModelProperty(value = "Package type", required = true)
   private ContentPackageType packageType;

   public Integer getVersion()
   {
      return version;
   }

   public void setVersion(Integer version)
   {
      this.version = version;
   }

   public int getSourceEntityId()
   {
      return sourceEntityId;
   }

   public void setSourceEntityId(int sourceEntityId)
   {
      this.sourceEntityId = sourceEntityId;
   }

   public String getPackageVersion()
   {
      return packageVersion;
   }

   public void setPackageVersion(String packageVersion)
   {
      this.packageVersion = packageVersion;
   }

   public String getDevelopedByOrganization()
   {
      return developedByOrganization;
   }

   public void setDevelopedByOrganization(String developedByOrganization)
   {
      this.developedByOrganization = developedByOrganization;
   }

   public ContentPackageType getPackageType()
   {
      return packageType;
   }

   public void setPackageType(ContentPackageType packageType)
   {
      this.packageType = packageType;
   }

}
