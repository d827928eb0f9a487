/*
 * Represents a stored content package as returned to REST clients: name, version, work group,
 * type, load state and contained entities, on top of the fields inherited from
 * SecuredMipEntityBase. The Jackson annotations fix the JSON property order and hide several
 * inherited audit fields. The developing organization has no field of its own and is kept in the
 * inherited createdBy slot. developedDateTime and typeName are held on the object but never
 * serialized.
 */
package com.ralnoro.risk.modimp.services.contentpackage.reps;

import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@ApiModel(description = "Content package for black-box model groups")
@JsonPropertyOrder(value = { "id", "name", "version", "developedByOrganization", "entities", "workGroupName", "type", "updatedBy",
      "updatedTimeStamp", "links" })
@JsonIgnoreProperties({ "createdBy", "modifiedTimeStamp", "modifiedBy", "modifiedByName" })
public class ContentPackageRep extends SecuredMipEntityBase
{
   public static final int API_VERSION = 1;
   public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.content.package";
   public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

   // Upper bounds for the version and developed-by strings; they are not applied anywhere in this
   // class.
   public static final int VERSION_MAX_LENGTH = 32;

   public static final int DEVELOPEDBY_MAX_LENGTH = 256;

   @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
   private Integer version = API_VERSION;

   @ApiModelProperty(value = "Content package name", required = true)
   private String name;

   @ApiModelProperty(value = "Content package version", required = true)
   private String entityVersion;

   @JsonIgnore
   private Timestamp developedDateTime;

   @ApiModelProperty(value = "Work group name", required = true)
   private String workGroupName;

   @ApiModelProperty(value = "Content package type", required = true)
   private ContentPackageType type;

   @JsonIgnore
   private String typeName;

   @ApiModelProperty(value = "true if content package is loaded", required = true, readOnly = true)
   private Boolean loaded;

   @ApiModelProperty("Content package entities")
   private ContentPackageEntitiesRep entities;

   public ContentPackageRep()
   {
   }

   // Overrides the base getter to give the representation's media type version, not the package
   // version.
   @Override
   public Integer getVersion()
   {
      return version;
   }

   public void setVersion(Integer version)
   {
      this.version = version;
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getEntityVersion()
   {
      return entityVersion;
   }

   public void setEntityVersion(String version)
   {
      this.entityVersion = version;
   }

   @JsonIgnore
   @ApiModelProperty(hidden = true)
   public String getExportName()
   {
      // Joins name and entityVersion with no separator and treats null as empty: name "credit"
      // with version "v2" gives "creditv2", and both null give an empty string. Hidden from both
      // JSON and Swagger.
      return String.format("%s%s", (name != null ? name : ""), (entityVersion != null ? entityVersion : ""));
   }

   // Ignores its argument; the object is left unchanged.
   @Deprecated
   @ApiModelProperty(hidden = true)
   public void setLabel(String packageName)
   {
   }

   @Deprecated
   @ApiModelProperty(hidden = true)
   public void setPackageName(String packageName)
   {
   }

   // Reads the inherited createdBy, which is why createdBy is listed in JsonIgnoreProperties: the
   // value reaches JSON only under this name.
   @ApiModelProperty("The organization that developed this package")
   public String getDevelopedByOrganization()
   {
      return getCreatedBy();
   }

   public void setDevelopedByOrganization(String developedByOrganization)
   {
      setCreatedBy(developedByOrganization);
   }

   public Timestamp getDevelopedDateTime()
   {
      return developedDateTime;
   }

   public void setDevelopedDateTime(Timestamp developedDateTime)
   {
      this.developedDateTime = developedDateTime;
   }

   public String getWorkGroupName()
   {
      return workGroupName;
   }

   public void setWorkGroupName(String workGroupName)
   {
      this.workGroupName = workGroupName;
   }

   public ContentPackageType getType()
   {
      return this.type;
   }

   public void setType(ContentPackageType packageType)
   {
      this.type = packageType;
   }

   public String getTypeName()
   {
      return this.typeName;
   }

   public void setTypeName(String packageTypeName)
   {
      this.typeName = packageTypeName;
   }

   public ContentPackageEntitiesRep getEntities()
   {
      return entities;
   }

   public void setEntities(ContentPackageEntitiesRep entities)
   {
      this.entities = entities;
   }

   // Returns the Boolean wrapper, so the result is null until setLoaded is called.
   public Boolean isLoaded()
   {
      return this.loaded;
   }

   public void setLoaded(Boolean loaded)
   {
      this.loaded = loaded;
   }

   @Override
   public String toString()
   {
      // Leaves out id, type, load state and entities.
      return "ContentPackageRep [name=" + this.name + ", version=" + this.entityVersion + ", workGroupName=" + this.workGroupName + "]";
   }

}
