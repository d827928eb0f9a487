package com.ralnoro.risk.modimp.services.exportimport;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * This helper class contains the contents of a model group map for the purpose of recording those contents in
 * configuration files for the purpose of evaluating for a future migration.
 *
 */
@JsonPropertyOrder({"name", "kind", "productModelGroups"})
public class ModelGroupMapContentSummary
{
   /** The name of the model group map. */
   private String name;

   /** The kind of the model group map. */
   private String kind;

   /**
    * The product model groups of the model group map, represented as physical product name and mapped model group name.
    */
   private List<Map<String, String>> productModelGroups;

   /**
    *
    * Default constructor.
    */
   public ModelGroupMapContentSummary()
   {
   }

   /**
    * Constructor with all fields populated.
    * @param name The name of the model group map.
    * @param kind The kind of the model group map.
    * @param productModelGroups The product model groups of the model group map
    */
   public ModelGroupMapContentSummary(String name, String kind, List<Map<String, String>> productModelGroups)
   {
      // The list is kept by reference, not copied.
      this.name = name;
      this.kind = kind;
      this.productModelGroups = productModelGroups;
   }

   /**
    * Gets the name of the model group map.
    * @return The name of the model group map.
    */
   public String getName()
   {
      return name;
   }

   /**
    * Sets the name of the model group map.
    * @param name The name of the model group map.
    */
   public void setName(String name)
   {
      this.name = name;
   }

   /**
    * Gets the kind of the model group map.
    * @return The kind of the model group map.
    */
   public String getKind()
   {
      return kind;
   }

   /**
    * Sets the kind of the model group map.
    * @param kind The kind of the model group map.
    */
   public void setKind(String kind)
   {
      this.kind = kind;
   }

   /**
    * Gets the product model groups of the model group map, represented as physical product name and mapped model
    * group name.
    * @return The product model groups of the model group map.
    */
   public List<Map<String, String>> getProductModelGroups()
   {
      // This returns the stored list itself, so a change to it also changes this summary.
      return productModelGroups;
   }

   /**
    * Sets the product model groups of the model group map, represented as physical product name and mapped model
    * group name.
    * @param productModelGroups The product model groups of the model group map.
    */
   public void setProductModelGroups(List<Map<String, String>> productModelGroups)
   {
      this.productModelGroups = productModelGroups;
   }

}
