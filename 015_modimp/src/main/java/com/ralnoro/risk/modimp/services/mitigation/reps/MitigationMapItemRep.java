/*
 * Holds one entry of a mitigation map, pairing a type string with a mitigation method program. The
 * type is also its compare id, and the validator requires it to be non-null and unique within a
 * map, ignoring case.
 */
package com.ralnoro.risk.modimp.services.mitigation.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import org.codehaus.jackson.annotate.JsonIgnore;

public class MitigationMapItemRep implements ComparableRep
{
   public static final String MEDIA_TYPE = "application/vnd.sas.modimp.rest.mitigation.map.item";

   private String type;
   private MipProgramRep method;

   public String getType()
   {
      return type;
   }

   public void setType(String productType)
   {
      this.type = productType;
   }

   public MipProgramRep getMethod()
   {
      return method;
   }

   public void setMethod(MipProgramRep mitigationMethod)
   {
      this.method = mitigationMethod;
   }

   @Override
   public String toString()
   {
      return "MitigationMapItemRep [type=" + type + ", method=" + method + "]";
   }

   @Override
   @JsonIgnore
   public String getCompareId()
   {
      return type;
   }
}
