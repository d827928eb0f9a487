/*
 * Holds extra detail about an error for the client as a plain bean. Two field names tell the
 * client which key in each item holds the main value and which holds a related reference. An
 * optional title labels each item, and the items hold the actual values. NAME_FIELD and ID_FIELD
 * give two common key names that callers can use for those field names.
 */
package com.ralnoro.risk.modimp.rest.reps;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Additional error information specific to the client.
 */
public class ErrorDetailsRep {
   
   public static final String NAME_FIELD = "name";
   public static final String ID_FIELD = "id";
   
   private String primaryFieldName; // main field in error detail items (e.g. portfolioName)
   private String referenceFieldName; // related field (e.g. portfolioId)
   private String itemTitle; // optional title for each item in the details
   private Item[] items;
   
   public String getPrimaryFieldName() {
      return primaryFieldName;
   }
   
   public void setPrimaryFieldName(final String primaryField) {
      primaryFieldName = primaryField;
   }

   public String getReferenceFieldName() {
      return referenceFieldName;
   }

   public void setReferenceFieldName(final String referenceFieldName) {
      this.referenceFieldName = referenceFieldName;
   }

   public String getItemTitle() {
      return itemTitle;
   }

   public void setItemTitle(final String itemTitle) {
      this.itemTitle = itemTitle;
   }

   public Item[] getItems() {
      return items;
   }
   
   public void setItems(final Item[] items) {
      this.items = items;
   }
   
   @Override
   public String toString() {
      return "ErrorDetailsRep ["
            + "primaryFieldName=" + primaryFieldName
            + ", referenceFieldName=" + referenceFieldName
            + ", items=" + Arrays.toString(items)
            + "]";
   }
   
   /**
    * Each item is a plain string-to-string map keyed by field name, such as the names held in
    * primaryFieldName and referenceFieldName.
    */
   public static class Item extends HashMap<String, String> {
   }
}
