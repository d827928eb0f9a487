/*
 * Carries a mitigation map's name, description and entries. The validator enforces the length
 * limits declared here and trims the name through setName, and the name serves as the compare id.
 */
package com.ralnoro.risk.modimp.services.mitigation.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;

import java.util.Collection;

import org.codehaus.jackson.annotate.JsonIgnore;

public class MitigationMapRep extends SecuredMipEntityBase implements ComparableRep
{
   public static final String MEDIA_TYPE = "application/vnd.sas.modimp.rest.mitigation.map";

   /**
    * These limits are passed to ValidationHelper.validateLength for the name and the description.
    */
   public static final int NAME_MAX_LENGTH = 256;
   public static final int DESCRIPTION_MAX_LENGTH = 256;
   public static final int MITIGATION_TYPE_NAME_MAX_LENGTH = 32;

   private String name;
   private String description;
   private Collection<MitigationMapItemRep> mapEntries;

   public String getName()
   {
      return name;
   }

   public void setName(String modelGroupName)
   {
      this.name = modelGroupName;
   }

   public String getDescription()
   {
      return description;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public Collection<MitigationMapItemRep> getMapEntries()
   {
      return mapEntries;
   }

   /**
    * Stores the given collection itself, not a copy, so later changes by the caller show through
    * getMapEntries.
    */
   public void setMapEntries(Collection<MitigationMapItemRep> productTypeModelGroup)
   {
      this.mapEntries = productTypeModelGroup;
   }

   @Override
   public String toString()
   {
      return "ModelGroupMappingRep [id=" + getId() + ", name=" + name + ", mapEntries=" + mapEntries + "]";
   }

   @Override
   @JsonIgnore
   public String getCompareId()
   {
      return name;
   }
}
