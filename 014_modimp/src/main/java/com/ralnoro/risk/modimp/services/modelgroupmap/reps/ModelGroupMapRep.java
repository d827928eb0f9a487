/*
 * Holds one model group map for REST read responses: a name, description, kind and a collection of
 * entries that each carry a ModelGroupRep. The kind starts as evaluation, and the isEvaluation and
 * isScoring checks read it. getModelGroups and getHiddenModelGroups build de-duplicated lists of
 * the entries' groups on each call. These derived getters are marked JsonIgnore, so only the
 * stored fields are serialized. The name doubles as the compare key.
 */
package com.ralnoro.risk.modimp.services.modelgroupmap.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.rest.reps.ModelingSystemMipEntityBase;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The model group maps read service responses.
 **/
@ApiModel(
      description = "A map that pairs a set of loans, counterparties, or other objects with a model group that tells the system how to evaluate those objects"
)
public class ModelGroupMapRep extends ModelingSystemMipEntityBase implements ComparableRep {

   /**
    * Default for version, and the only value listed as supported in the version property's
    * description.
    */
   public static final int API_VERSION = 1;
   public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.model.group.mapping";
   public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";
   /**
    * Like the next two limits, this is only declared here; no setter in this class checks lengths.
    */
   public static final int NAME_MAX_LENGTH = 256;
   public static final int DESCRIPTION_MAX_LENGTH = 256;
   public static final int PRODUCT_TYPE_NAME_MAX_LENGTH = 32;
   @ApiModelProperty(
         value = "Media type version. Supported values in the set {" + API_VERSION + "}.",
         readOnly = true
   )
   private Integer version = API_VERSION;
   @ApiModelProperty(
         value = "Model group map name",
         required = true
   )
   private String name;
   @ApiModelProperty(
         value = "Description"
   )
   private String description;
   @ApiModelProperty(
         value = "Model group map kind"
   )
   private ModelGroupKind kind = ModelGroupKind.evaluation;
   @ApiModelProperty(
         value = "Model group map kind name",
         readOnly = true
   )
   private String kindName;
   @ApiModelProperty(
         value = "Model group map entries"
   )
   private Collection<ProductModelGroupRep> mapEntries;

   @Override
   public Integer getVersion() {
      return this.version;
   }

   public void setVersion(Integer version) {
      this.version = version;
   }

   @Override
   public String getName() {
      return this.name;
   }

   public void setName(String modelGroupName) {
      this.name = modelGroupName;
   }

   public String getDescription() {
      return this.description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public ModelGroupKind getKind() {
      return this.kind;
   }

   public void setKind(ModelGroupKind kind) {
      this.kind = kind;
   }

   public String getKindName() {
      return this.kindName;
   }

   public void setKindName(String kindName) {
      this.kindName = kindName;
   }

   public Collection<ProductModelGroupRep> getMapEntries() {
      return this.mapEntries;
   }

   public void setMapEntries(Collection<ProductModelGroupRep> productTypeModelGroup) {
      this.mapEntries = productTypeModelGroup;
   }

   /**
    * Returns false, not null, when kind is null, because the == comparison simply fails.
    */
   @JsonIgnore
   public Boolean isEvaluation() {
      return ModelGroupKind.evaluation == this.kind;
   }

   @JsonIgnore
   public Boolean isScoring() {
      return ModelGroupKind.scoring == this.kind;
   }

   /**
    * Keeps the first group seen for each sk, in entry order. For example, entries whose groups
    * have sk 5, 7, 5 yield [group 5 from the first entry, group 7]. A null model group on an entry
    * throws NullPointerException at getSk.
    */
   @JsonIgnore
   public List<ModelGroupRep> getModelGroups() {
      List<ModelGroupRep> modelGroups = new ArrayList();
      List<Integer> modelGroupIds = new ArrayList();
      if (this.mapEntries == null) {
         return modelGroups;
      } else {
         Iterator iterator = this.mapEntries.iterator();

         // collect each distinct model group once, keyed by its sk
         while(iterator.hasNext()) {
            ProductModelGroupRep mapEntry = (ProductModelGroupRep)iterator.next();
            ModelGroupRep modelGroup = mapEntry.getModelGroup();
            int modelGroupId = modelGroup.getSk();
            // Linear search over a list, so the loop costs grows with the square of the entry
            // count; equals-based contains makes boxed ints compare by value.
            if (!modelGroupIds.contains(modelGroupId)) {
               modelGroups.add(modelGroup);
               modelGroupIds.add(modelGroupId);
            }
         }

         return modelGroups;
      }
   }

   @JsonIgnore
   public List<ModelGroupRep> getHiddenModelGroups() {
      List<ModelGroupRep> modelGroups = new ArrayList();
      List<Integer> modelGroupIds = new ArrayList();
      if (this.mapEntries == null) {
         return modelGroups;
      } else {
         Iterator iterator = this.mapEntries.iterator();

         while(iterator.hasNext()) {
            ProductModelGroupRep mapEntry = (ProductModelGroupRep)iterator.next();
            ModelGroupRep modelGroup = mapEntry.getModelGroup();
            int modelGroupId = modelGroup.getSk();
            // An sk is recorded only when a hidden group is added. If the first group with an sk
            // is not hidden, a later hidden copy with the same sk is still added.
            if (!modelGroupIds.contains(modelGroupId) && modelGroup.isHidden()) {
               modelGroups.add(modelGroup);
               modelGroupIds.add(modelGroupId);
            }
         }

         return modelGroups;
      }
   }

   @Override
   @JsonIgnore
   public String getCompareId() {
      return this.name;
   }

   @Override
   public String toString() {
      // The id printed is the base entity's sk. Each entry is printed through its own toString.
      return "ModelGroupMapRep [id=" + this.getSk() + ", name=" + this.name + ", kind=" + this.kind + ", mapEntries=" + this.mapEntries + "]";
   }
}
