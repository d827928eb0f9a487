package com.ralnoro.risk.modimp.services.exportimport;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * This helper class contains the contents of a mitigation map, suitable for being serialized out to a JSON file as
 * part of a MIP server configuration migration .
 *
 */
@JsonPropertyOrder({"name", "productModelGroups"})
public class MitigationMapContentSummary
{
   /** The name of the mitigation map. */
   private String name;

   /**
    * The mitigation map items of the mitigation map, represented as a type (either preprocess or postprocess) and the
    * name of the preprocess or postprocess method.
    */
   private List<Map<String, String>> mitigationMapItems;

   /**
    *
    * Default constructor.
    */
   public MitigationMapContentSummary()
   {
   }

   /**
    * Constructor with all fields populated.
    * @param name The name of the mitigation map
    * @param mitigationMapItems The mitigation map items for the mitigation map.
    */
   public MitigationMapContentSummary(String name, List<Map<String, String>> mitigationMapItems)
   {
      // The list is stored as passed, without a copy.
      this.name = name;
      this.mitigationMapItems = mitigationMapItems;
   }

   /**
    * Gets the name of the mitigation map.
    * @return The name of the mitigation map.
    */
   public String getName()
   {
      return name;
   }

   /**
    * Sets the name of the mitigation map.
    * @param name The name of the mitigation map.
    */
   public void setName(String name)
   {
      this.name = name;
   }

   /**
    * Gets the mitigation map items for the mitigation map, represented as a type (either preprocess or postprocess)
    * and the name of the preprocess or postprocess method.
    * @return The mitigation map items for the mitigation map.
    */
   public List<Map<String, String>> getMitigationMapItems()
   {
      // This returns the stored list itself, so a change to it also changes this summary.
      return this.mitigationMapItems;
   }

   /**
    * Sets the mitigation map items for the mitigation map, represented as a type (either preprocess or postprocess)
    * and the name of the preprocess or postprocess method.
    * @param mitigationMapItems The mitigation map items for the mitigation map.
    */
   public void setMitigationMapItems(List<Map<String, String>> mitigationMapItems)
   {
      this.mitigationMapItems = mitigationMapItems;
   }

}
