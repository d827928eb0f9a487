package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;

import java.util.Collection;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Representation of UDL text plus the output variables found in it.
 */
public class UdlRep implements ComparableRep
{
   public static final String UDL_MEDIA_TYPE = "application/vnd.sas.modimp.rest.udl";
   
   /**
    * 100 * 1024 = 102400; nothing in this class enforces it on setText.
    */
   public static final int UDL_TEXT_LIMIT = 100*1024;
   
   private String text;
   
   private Collection<OutputVariableRep> outputVars;

   public String getText()
   {
      return text;
   }

   public void setText(String text)
   {
      this.text = text;
   }

   public Collection<OutputVariableRep> getOutputVars()
   {
      return this.outputVars;
   }
   
   public void setOutputVars(Collection<OutputVariableRep> outputVars)
   {
      this.outputVars = outputVars;
   }

   /** The text under the name the newer services (and the exports) call it by; the same value as getText, read under both names. */
   @JsonIgnore
   public String getCode()
   {
      return text;
   }

   @JsonProperty
   public void setCode(String code)
   {
      this.text = code;
   }

   /** The output variables under the name the newer services (and the exports) call them by; the same as getOutputVars, read under both names. */
   @JsonIgnore
   public Collection<OutputVariableRep> getOutputVariables()
   {
      return this.outputVars;
   }

   @JsonProperty
   public void setOutputVariables(Collection<OutputVariableRep> outputVariables)
   {
      this.outputVars = outputVariables;
   }

   /**
    * Always the empty string, so every UdlRep shares one compare id and none can be told apart by
    * it.
    */
   @Override
   @JsonIgnore
   public String getCompareId()
   {
      return "";
   }


}
