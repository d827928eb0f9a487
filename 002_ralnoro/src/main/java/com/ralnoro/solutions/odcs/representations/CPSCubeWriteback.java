/*
 * Holds one cube writeback request as a Jackson-bound value object. It carries a type string, an
 * application id, an int token, three flags and an array of CPSBaseCubeWriteback entries, plus
 * optional objects for disaggregation and reconciliation settings. JSON reaches every type here
 * through its annotated constructor, which copies each named property into a field: absent
 * primitives arrive as 0 or false, and absent objects and arrays arrive as null. Getters and
 * setters pass arrays by reference without copying. Each type builds equals and hashCode from the
 * same fields and compares arrays by content, so an instance works as a hash key only while its
 * arrays stay unchanged.
 */
package com.ralnoro.solutions.odcs.representations;

import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * With ignoreUnknown, Jackson skips JSON properties that have no matching constructor parameter
 * instead of failing the whole read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CPSCubeWriteback extends CPSBaseRepresentation {
   
   /**
    * Version of the media type that the two strings below name. The constructor's version argument
    * is stored apart from this constant and is never checked against it.
    */
   public static final int MEDIA_TYPE_VERSION = 1;
   public final static String MEDIA_TYPE_BASE_VALUE = "application/vnd.sas.planning.cube.writeback";
   /**
    * Adds the +json structured-syntax suffix to the base value, giving the JSON form of the same
    * media type.
    */
   public final static String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE_BASE_VALUE + "+json";
   
   /**
    * Named type values. The class stores whatever type string it receives and compares it to none
    * of these.
    */
   public static final String SIMPLE_CUBE_WRITEBACK = "simpleCubeWriteback";
   public static final String EVEN_DISAGGREGATION = "evenDisaggregation";
   public static final String PROPORTIONAL_DISAGGREGATION = "proportionalDisaggregation";
   
   private String type;
   private String applicationId;
   /**
    * Compared with == and added straight into the hash, so two requests that differ only in token
    * are unequal.
    */
   private int token;
   private boolean writeToParentEnabled;
   private boolean inverseFormulaWriteMembersUsed;
   /**
    * The only constructor always assigns this field, so the false here lasts only until it runs;
    * when the JSON has no reconciliationEnabled, Jackson passes false anyway.
    */
   private boolean reconciliationEnabled = false; //FALSE BY DEFAULT
   /**
    * This array is shared, not copied: the constructor, getter and setter all pass the same
    * reference. Since equals and hashCode read its contents, editing an element after the object
    * sits in a hash set changes its hash.
    */
   private CPSBaseCubeWriteback[] writebacks;
   /**
    * This field and the three params fields below may be null. Equals treats two nulls as equal,
    * and hashCode counts a null as 0.
    */
   private DisaggregationParams disaggregationParams;
   private EvenDisaggregationParams evenDisaggregationParams;
   private ProportionalDisaggregationParams proportionalDisaggregationParams;
   private ReconciliationOptions reconciliationOptions;

   /**
    * Jackson calls this constructor with every property matched by name. It does not validate
    * anything, so a null writebacks array or a type matching none of the constants above is
    * accepted as is.
    */
   @JsonCreator
   public CPSCubeWriteback(
         @JsonProperty("type") final String type, 
         @JsonProperty("applicationId") final String applicationId,
         @JsonProperty("token") final int token, 
         @JsonProperty("writeToParentEnabled") final boolean writeToParentEnabled,
         @JsonProperty("inverseFormulaWriteMembersUsed") final boolean inverseFormulaWriteMembersUsed,
         @JsonProperty("reconciliationEnabled") final boolean reconciliationEnabled,
         @JsonProperty("writebacks") final CPSBaseCubeWriteback[] writebacks,
         @JsonProperty("disaggregationParams") final DisaggregationParams disaggregationParams,
         @JsonProperty("evenDisaggregationParams") final EvenDisaggregationParams evenDisaggregationParams,
         @JsonProperty("proportionalDisaggregationParams") final ProportionalDisaggregationParams proportionalDisaggregationParams,
         @JsonProperty("reconciliationOptions") final ReconciliationOptions reconciliationOptions,
         @JsonProperty("version") final int version) {
      super();
    this.type = type;
    this.applicationId = applicationId;
    this.token = token;
    this.writeToParentEnabled = writeToParentEnabled;
    this.inverseFormulaWriteMembersUsed = inverseFormulaWriteMembersUsed; 
    this.reconciliationEnabled = reconciliationEnabled;
    this.writebacks = writebacks;
    this.disaggregationParams = disaggregationParams;
    this.evenDisaggregationParams = evenDisaggregationParams;
    this.proportionalDisaggregationParams = proportionalDisaggregationParams;
    this.reconciliationOptions = reconciliationOptions;
    // version is not declared in this class, so this sets the inherited field. It appears in none
    // of this class's equals, hashCode or toString; only super.equals and super.hashCode can
    // account for it.
    this.version = version;
   }

   public String getType() {
    return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getApplicationId() {
      return applicationId;
   }

   public void setApplicationId(String applicationId) {
      this.applicationId = applicationId;
   }

   public int getToken() {
      return token;
   }

   public void setToken(int token) {
      this.token = token;
   }

   public boolean isWriteToParentEnabled() {
      return writeToParentEnabled;
   }

   public void setWriteToParentEnabled(boolean writeToParentEnabled) {
      this.writeToParentEnabled = writeToParentEnabled;
   }

   public boolean isInverseFormulaWriteMembersUsed() {
      return inverseFormulaWriteMembersUsed;
   }

   public void setInverseFormulaWriteMembersUsed(boolean inverseFormulaWriteMembersUsed) {
      this.inverseFormulaWriteMembersUsed = inverseFormulaWriteMembersUsed;
   }

   
   public boolean isReconciliationEnabled() {
      return reconciliationEnabled;
   }

   public void setReconciliationEnabled(boolean reconciliationEnabled) {
      this.reconciliationEnabled = reconciliationEnabled;
   }

   /**
    * Returns the live array, so changes made through it alter this object's equality and hash.
    */
   public CPSBaseCubeWriteback[] getWritebacks() {
      return writebacks;
   }

   /**
    * Keeps the caller's array without a copy, so later edits by the caller show up here.
    */
   public void setWritebacks(CPSBaseCubeWriteback[] writebacks) {
      this.writebacks = writebacks;
   }

   public DisaggregationParams getDisaggregationParams() {
      return disaggregationParams;
   }

   public void setDisaggregationParams(DisaggregationParams disaggregationParams) {
      this.disaggregationParams = disaggregationParams;
   }


   public EvenDisaggregationParams getEvenDisaggregationParams() {
      return evenDisaggregationParams;
   }

   public void setEvenDisaggregationParams(EvenDisaggregationParams evenDisaggregationParams) {
      this.evenDisaggregationParams = evenDisaggregationParams;
   }

   public ProportionalDisaggregationParams getProportionalDisaggregationParams() {
      return proportionalDisaggregationParams;
   }

   public void setProportionalDisaggregationParams(
         ProportionalDisaggregationParams proportionalDisaggregationParams) {
      this.proportionalDisaggregationParams = proportionalDisaggregationParams;
   }

   
   public ReconciliationOptions getReconciliationOptions() {
      return reconciliationOptions;
   }

   public void setReconciliationOptions(ReconciliationOptions reconciliationOptions) {
      this.reconciliationOptions = reconciliationOptions;
   }

   /**
    * Starts from super.hashCode so inherited state contributes, then folds in each field with the
    * multiplier 31. Booleans add 1231 or 1237, the same values Boolean.hashCode uses, and int
    * overflow simply wraps. Every field that equals compares is also folded in here, which keeps
    * equal objects on equal hashes.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((applicationId == null) ? 0 : applicationId.hashCode());
      result = prime * result + ((disaggregationParams == null) ? 0 : disaggregationParams.hashCode());
      result = prime * result + ((evenDisaggregationParams == null) ? 0
            : evenDisaggregationParams.hashCode());
      result = prime * result + (inverseFormulaWriteMembersUsed ? 1231 : 1237);
      result = prime * result + ((proportionalDisaggregationParams == null) ? 0
            : proportionalDisaggregationParams.hashCode());
      result = prime * result + (reconciliationEnabled ? 1231 : 1237);
      result = prime * result + ((reconciliationOptions == null) ? 0 : reconciliationOptions.hashCode());
      result = prime * result + token;
      result = prime * result + ((type == null) ? 0 : type.hashCode());
      result = prime * result + (writeToParentEnabled ? 1231 : 1237);
      // Arrays.hashCode works on contents and calls each element's hashCode, so two separate
      // arrays holding equal entries hash alike. A null array gives 0.
      result = prime * result + Arrays.hashCode(writebacks);
      return result;
   }

   
   /**
    * Defers first to super.equals, so inherited state must match before any field here is checked.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (!super.equals(obj))
         return false;
      // Requires the exact same class rather than using instanceof, so a subclass instance never
      // equals a plain CPSCubeWriteback. This keeps equals symmetric.
      if (getClass() != obj.getClass())
         return false;
      CPSCubeWriteback other = (CPSCubeWriteback) obj;
      // Each nullable object field follows the same pattern: null matches only null, and otherwise
      // the field's own equals decides.
      if (applicationId == null) {
         if (other.applicationId != null)
            return false;
      } else if (!applicationId.equals(other.applicationId))
         return false;
      if (disaggregationParams == null) {
         if (other.disaggregationParams != null)
            return false;
      } else if (!disaggregationParams.equals(other.disaggregationParams))
         return false;
      if (evenDisaggregationParams == null) {
         if (other.evenDisaggregationParams != null)
            return false;
      } else if (!evenDisaggregationParams.equals(other.evenDisaggregationParams))
         return false;
      if (inverseFormulaWriteMembersUsed != other.inverseFormulaWriteMembersUsed)
         return false;
      if (proportionalDisaggregationParams == null) {
         if (other.proportionalDisaggregationParams != null)
            return false;
      } else if (!proportionalDisaggregationParams.equals(other.proportionalDisaggregationParams))
         return false;
      if (reconciliationEnabled != other.reconciliationEnabled)
         return false;
      if (reconciliationOptions == null) {
         if (other.reconciliationOptions != null)
            return false;
      } else if (!reconciliationOptions.equals(other.reconciliationOptions))
         return false;
      if (token != other.token)
         return false;
      if (type == null) {
         if (other.type != null)
            return false;
      } else if (!type.equals(other.type))
         return false;
      if (writeToParentEnabled != other.writeToParentEnabled)
         return false;
      // Arrays.equals needs equal length and equal elements in the same order, checked with each
      // entry's equals. Two null arrays count as equal, but null and an empty array do not.
      if (!Arrays.equals(writebacks, other.writebacks))
         return false;
      return true;
   }

   /**
    * The label reads CubeWriteback, and the inherited version is not printed. Arrays go through
    * Arrays.toString so their elements show instead of an identity hash.
    */
   @Override
   public String toString() {
      return "CubeWriteback [type=" + type + ", applicationId=" + applicationId + ", token=" + token
            + ", writeToParentEnabled=" + writeToParentEnabled + ", inverseFormulaWriteMembersUsed="
            + inverseFormulaWriteMembersUsed + ", reconciliationEnabled=" + reconciliationEnabled
            + ", writebacks=" + Arrays.toString(writebacks) + ", disaggregationParams=" + disaggregationParams
            + ", evenDisaggregationParams=" + evenDisaggregationParams + ", proportionalDisaggregationParams="
            + proportionalDisaggregationParams + ", reconciliationOptions=" + reconciliationOptions + "]";
   }

   /**
    * Holds a form set id, a form id, an int mask and an array of dimension type strings.
    * DisaggregationParams holds one of these, and like the outer class it skips unknown JSON
    * properties.
    */
   @JsonIgnoreProperties(ignoreUnknown = true)
   public final static class CellProtectionOptions {
      private String formSetId;
      private String formId;
      /**
       * Stored, hashed and compared as a plain int; no code here reads individual bits.
       */
      private int ignoreRuleBitMask;
      private String[] dimensionTypesInRuleToIgnore;

      @JsonCreator
      public CellProtectionOptions(
            @JsonProperty("formSetId") final String formSetId, 
            @JsonProperty("formId") final String formId,
            @JsonProperty("ignoreRuleBitMask") final int ignoreRuleBitMask, 
            @JsonProperty("dimensionTypesInRuleToIgnore") final String[] dimensionTypesInRuleToIgnore) {
         super();
         this.formSetId = formSetId;
         this.formId = formId;
         this.ignoreRuleBitMask = ignoreRuleBitMask;
         this.dimensionTypesInRuleToIgnore = dimensionTypesInRuleToIgnore;
      }

      public String getFormSetId() {
         return formSetId;
      }

      public void setFormSetId(String formSetId) {
         this.formSetId = formSetId;
      }

      public String getFormId() {
         return formId;
      }

      public void setFormId(String formId) {
         this.formId = formId;
      }

      public int getIgnoreRuleBitMask() {
         return ignoreRuleBitMask;
      }

      public void setIgnoreRuleBitMask(int ignoreRuleBitMask) {
         this.ignoreRuleBitMask = ignoreRuleBitMask;
      }

      public String[] getDimensionTypesInRuleToIgnore() {
         return dimensionTypesInRuleToIgnore;
      }

      public void setDimensionTypesInRuleToIgnore(String[] dimTypeInRuleToIgnore) {
         this.dimensionTypesInRuleToIgnore = dimTypeInRuleToIgnore;
      }

      /**
       * Starts at 1 rather than super.hashCode because this class extends Object directly. For
       * example, with the array and both strings null and a mask of 5, the steps give 31, 961,
       * 29791, and then 29791*31+5 = 923526.
       */
      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + Arrays.hashCode(dimensionTypesInRuleToIgnore);
         result = prime * result + ((formId == null) ? 0 : formId.hashCode());
         result = prime * result + ((formSetId == null) ? 0 : formSetId.hashCode());
         result = prime * result + ignoreRuleBitMask;
         return result;
      }

      /**
       * Null and other classes are rejected before the cast.
       */
      @Override
      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         CellProtectionOptions other = (CellProtectionOptions) obj;
         // Order matters here: the same dimension type names in a different order make the two
         // objects unequal.
         if (!Arrays.equals(dimensionTypesInRuleToIgnore, other.dimensionTypesInRuleToIgnore))
            return false;
         if (formId == null) {
            if (other.formId != null)
               return false;
         } else if (!formId.equals(other.formId))
            return false;
         if (formSetId == null) {
            if (other.formSetId != null)
               return false;
         } else if (!formSetId.equals(other.formSetId))
            return false;
         if (ignoreRuleBitMask != other.ignoreRuleBitMask)
            return false;
         return true;
      }

      @Override
      public String toString() {
         return "CellProtectionOptions [formSetId=" + formSetId + ", formId=" + formId
               + ", ignoreRuleBitMask=" + ignoreRuleBitMask + ", dimensionTypesInRuleToIgnore="
               + Arrays.toString(dimensionTypesInRuleToIgnore) + "]";
      }
   }

   /**
    * Holds the reconciliation settings. Unlike the other nested types it has no ignoreUnknown
    * annotation, so under Jackson's default settings any property it cannot map makes
    * deserialization fail.
    */
   public static final class ReconciliationOptions {
      private String[] reconcileDimensionTypeIds;
      /**
       * Nothing here ties its length to reconcileDimensionTypeIds; the two arrays are stored and
       * compared independently.
       */
      private int[] reconcileHierarchyMaxLevels;
      private String[] dimensionTypeIdsAllowNonLeafMemberInRange;
      /**
       * The constructor always assigns this field, so the initializer holds only until it runs. An
       * absent JSON property also yields false.
       */
      private boolean holdProtectedCells = false;

      @JsonCreator
      public ReconciliationOptions(
            @JsonProperty("reconcileDimensionTypeIds") final String[] reconcileDimensionTypeIds,
            @JsonProperty("reconcileHierarchyMaxLevels") final int[] reconcileHierarchyMaxLevels,
            @JsonProperty("dimensionTypeIdsAllowNonLeafMemberInRange") final String[] dimensionTypeIdsAllowNonLeafMemberInRange,
            @JsonProperty("holdProtectedCells") final boolean holdProtectedCells) {
         this.reconcileDimensionTypeIds = reconcileDimensionTypeIds;
         this.reconcileHierarchyMaxLevels = reconcileHierarchyMaxLevels;
         this.dimensionTypeIdsAllowNonLeafMemberInRange = dimensionTypeIdsAllowNonLeafMemberInRange;
         this.holdProtectedCells = holdProtectedCells;
      }

      public String[] getReconcileDimensionTypeIds() {
         return reconcileDimensionTypeIds;
      }

      /**
       * This setter's name does not match the getter's, so it pairs with no getter as a bean
       * property. The constructor, not this setter, fills the field from JSON.
       */
      public void setReconcileDimimensionTypeIds(String[] reconcileDimTypeIds) {
         this.reconcileDimensionTypeIds = reconcileDimTypeIds;
      }

      public int[] getReconcileHierarchyMaxLevels() {
         return reconcileHierarchyMaxLevels;
      }

      public void setReconcileHierarchyMaxLevels(int[] reconcileHierarchyMaxLevels) {
         this.reconcileHierarchyMaxLevels = reconcileHierarchyMaxLevels;
      }

      public String[] getDimensionTypeIdsAllowNonLeafMemberInRange() {
         return dimensionTypeIdsAllowNonLeafMemberInRange;
      }

      public void setDimensionTypeIdsAllowNonLeafMemberInRange(String[] dimTypeIdsAllowNonLeafMemberInRange) {
         this.dimensionTypeIdsAllowNonLeafMemberInRange = dimTypeIdsAllowNonLeafMemberInRange;
      }

      public boolean isHoldProtectedCells() {
         return holdProtectedCells;
      }

      public void setHoldProtectedCells(boolean holdProtectedCells) {
         this.holdProtectedCells = holdProtectedCells;
      }

      /**
       * For example, with all three arrays null and holdProtectedCells true, the steps give 31,
       * then 31*31+1231 = 2192, then 67952, then 2106512.
       */
      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + Arrays.hashCode(dimensionTypeIdsAllowNonLeafMemberInRange);
         result = prime * result + (holdProtectedCells ? 1231 : 1237);
         result = prime * result + Arrays.hashCode(reconcileDimensionTypeIds);
         result = prime * result + Arrays.hashCode(reconcileHierarchyMaxLevels);
         return result;
      }

      /**
       * All four fields are compared by content. The arrays must agree in length, order and
       * elements, so max levels of {1,2} and {2,1} are unequal.
       */
      @Override
      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         ReconciliationOptions other = (ReconciliationOptions) obj;
         if (!Arrays.equals(dimensionTypeIdsAllowNonLeafMemberInRange,
               other.dimensionTypeIdsAllowNonLeafMemberInRange))
            return false;
         if (holdProtectedCells != other.holdProtectedCells)
            return false;
         if (!Arrays.equals(reconcileDimensionTypeIds, other.reconcileDimensionTypeIds))
            return false;
         if (!Arrays.equals(reconcileHierarchyMaxLevels, other.reconcileHierarchyMaxLevels))
            return false;
         return true;
      }

      /**
       * A null array prints as null, and an empty one prints as [].
       */
      @Override
      public String toString() {
         return "ReconciliationOptions [reconcileDimensionTypeIds=" + Arrays.toString(reconcileDimensionTypeIds)
               + ", reconcileHierarchyMaxLevels=" + Arrays.toString(reconcileHierarchyMaxLevels)
               + ", dimensionTypeIdsAllowNonLeafMemberInRange="
               + Arrays.toString(dimensionTypeIdsAllowNonLeafMemberInRange) + ", holdProtectedCells="
               + holdProtectedCells + "]";
      }
   }

   /**
    * Groups a boolean array, a query flag and optional CellProtectionOptions. The outer object
    * holds it beside the even and proportional params, and nothing here requires only one of them
    * to be set.
    */
   @JsonIgnoreProperties(ignoreUnknown = true)
   public final static class DisaggregationParams {
      /**
       * Null and empty are different values here: Arrays.equals matches null only to null, and
       * Arrays.hashCode gives 0 for null but 1 for an empty array.
       */
      private boolean[] useDefault;
      private boolean relevantFactQuery;
      private CellProtectionOptions cellProtectionOptions;

      @JsonCreator
      public DisaggregationParams(
            @JsonProperty("useDefault") final boolean[] useDefault,
            @JsonProperty("relevantFactQuery") final boolean relevantFactQuery,
            @JsonProperty("cellProtectionOptions") final CellProtectionOptions cellProtectionOptions) {
         this.useDefault = useDefault;
         this.relevantFactQuery = relevantFactQuery;
         this.cellProtectionOptions = cellProtectionOptions;
      }

      public boolean[] getUseDefault() {
         return useDefault;
      }

      public void setUseDefault(boolean[] useDefault) {
         this.useDefault = useDefault;
      }

      public boolean isRelevantFactQuery() {
         return relevantFactQuery;
      }

      public void setRelevantFactQuery(boolean relevantFactQuery) {
         this.relevantFactQuery = relevantFactQuery;
      }

      public CellProtectionOptions getCellProtectionOptions() {
         return cellProtectionOptions;
      }

      public void setCellProtectionOptions(CellProtectionOptions cellProtectionOptions) {
         this.cellProtectionOptions = cellProtectionOptions;
      }

      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         // Delegates to CellProtectionOptions.hashCode, which is content based, so protection
         // objects built from equal values give equal hashes here.
         result = prime * result + ((cellProtectionOptions == null) ? 0 : cellProtectionOptions.hashCode());
         result = prime * result + (relevantFactQuery ? 1231 : 1237);
         result = prime * result + Arrays.hashCode(useDefault);
         return result;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         DisaggregationParams other = (DisaggregationParams) obj;
         // A nested CellProtectionOptions is compared through its own equals, which compares
         // contents, so two separately built but identical option sets match.
         if (cellProtectionOptions == null) {
            if (other.cellProtectionOptions != null)
               return false;
         } else if (!cellProtectionOptions.equals(other.cellProtectionOptions))
            return false;
         if (relevantFactQuery != other.relevantFactQuery)
            return false;
         if (!Arrays.equals(useDefault, other.useDefault))
            return false;
         return true;
      }

      @Override
      public String toString() {
         return "DisaggregationParams [useDefault=" + Arrays.toString(useDefault) + ", relevantFactQuery="
               + relevantFactQuery + ", cellProtectionOptions=" + cellProtectionOptions + "]";
      }
   }

   /**
    * Wraps a single boolean array, stored and compared by content.
    */
   @JsonIgnoreProperties(ignoreUnknown = true)
   public final static class EvenDisaggregationParams {
      private boolean[] writeToFirstWritableLeafDescendant;

      @JsonCreator
      public EvenDisaggregationParams(
            @JsonProperty("writeToFirstWritableLeafDescendant") final boolean[] writeToFirstWritableLeafDescendant) {
         this.writeToFirstWritableLeafDescendant = writeToFirstWritableLeafDescendant;
      }

      public boolean[] getWriteToFirstWritableLeafDescendant() {
         return writeToFirstWritableLeafDescendant;
      }

      public void setWriteToFirstWritableLeafDescendant(boolean[] writeToFirstWritableLeafDescendant) {
         this.writeToFirstWritableLeafDescendant = writeToFirstWritableLeafDescendant;
      }

      /**
       * For example, for the array {true}, Arrays.hashCode gives 31+1231 = 1262, and this method
       * returns 31+1262 = 1293. For a null array it returns 31.
       */
      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + Arrays.hashCode(writeToFirstWritableLeafDescendant);
         return result;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         EvenDisaggregationParams other = (EvenDisaggregationParams) obj;
         // Arrays of different lengths are unequal even when the shorter one is a prefix of the
         // longer.
         if (!Arrays.equals(writeToFirstWritableLeafDescendant, other.writeToFirstWritableLeafDescendant))
            return false;
         return true;
      }

      @Override
      public String toString() {
         return "EvenDisaggregationParams [writeToFirstWritableLeafDescendant="
               + Arrays.toString(writeToFirstWritableLeafDescendant) + "]";
      }
   }

   /**
    * Holds an id string, an int weight array, a flag and a boolean array. It is stored in the
    * outer object's proportionalDisaggregationParams field and skips unknown JSON properties.
    */
   @JsonIgnoreProperties(ignoreUnknown = true)
   public final static class ProportionalDisaggregationParams {
      private String weightVirtualCubeId;
      /**
       * Stored as given: no length, sign or total is checked, and a null array stays null.
       */
      private int[] weights;
      private boolean useEvenForZeroWeights;
      private boolean[] writeToFirstWritableLeafDescendant;

      @JsonCreator
      public ProportionalDisaggregationParams(@JsonProperty("weightVirtualCubeId") final String weightVirtualCubeId,
            @JsonProperty("weights") final int[] weights,
            @JsonProperty("useEvenForZeroWeights") final boolean useEvenForZeroWeights,
            @JsonProperty("writeToFirstWritableLeafDescendant") final boolean[] writeToFirstWritableLeafDescendant) {
         this.weightVirtualCubeId = weightVirtualCubeId;
         this.weights = weights;
         this.useEvenForZeroWeights = useEvenForZeroWeights;
         this.writeToFirstWritableLeafDescendant = writeToFirstWritableLeafDescendant;
      }

      public String getWeightVirtualCubeId() {
         return weightVirtualCubeId;
      }

      public void setWeightVirtualCubeId(String weightVirtualCubeId) {
         this.weightVirtualCubeId = weightVirtualCubeId;
      }

      public int[] getWeights() {
         return weights;
      }

      public void setWeights(int[] weights) {
         this.weights = weights;
      }

      public boolean isUseEvenForZeroWeights() {
         return useEvenForZeroWeights;
      }

      public void setUseEvenForZeroWeights(boolean useEvenForZeroWeights) {
         this.useEvenForZeroWeights = useEvenForZeroWeights;
      }

      public boolean[] getWriteToFirstWritableLeafDescendant() {
         return writeToFirstWritableLeafDescendant;
      }

      public void setWriteToFirstWritableLeafDescendant(boolean[] writeToFirstWritableLeafDescendant) {
         this.writeToFirstWritableLeafDescendant = writeToFirstWritableLeafDescendant;
      }

      /**
       * Folds fields in alphabetical order, the same order equals uses. Reordering these lines
       * changes every hash value but not which objects are equal.
       */
      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + (useEvenForZeroWeights ? 1231 : 1237);
         result = prime * result + ((weightVirtualCubeId == null) ? 0 : weightVirtualCubeId.hashCode());
         result = prime * result + Arrays.hashCode(weights);
         result = prime * result + Arrays.hashCode(writeToFirstWritableLeafDescendant);
         return result;
      }

      /**
       * Checks the boolean first, so objects that differ there are rejected before any string or
       * array is compared.
       */
      @Override
      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         ProportionalDisaggregationParams other = (ProportionalDisaggregationParams) obj;
         if (useEvenForZeroWeights != other.useEvenForZeroWeights)
            return false;
         if (weightVirtualCubeId == null) {
            if (other.weightVirtualCubeId != null)
               return false;
         } else if (!weightVirtualCubeId.equals(other.weightVirtualCubeId))
            return false;
         if (!Arrays.equals(weights, other.weights))
            return false;
         if (!Arrays.equals(writeToFirstWritableLeafDescendant, other.writeToFirstWritableLeafDescendant))
            return false;
         return true;
      }

      /**
       * Both arrays print through Arrays.toString, with null printed as null. This is display text
       * only and nothing here parses it back.
       */
      @Override
      public String toString() {
         return "ProportionalDisaggregationParams [weightVirtualCubeId=" + weightVirtualCubeId + ", weights="
               + Arrays.toString(weights) + ", useEvenForZeroWeights=" + useEvenForZeroWeights
               + ", writeToFirstWritableLeafDescendant=" + Arrays.toString(writeToFirstWritableLeafDescendant)
               + "]";
      }
   }
}
