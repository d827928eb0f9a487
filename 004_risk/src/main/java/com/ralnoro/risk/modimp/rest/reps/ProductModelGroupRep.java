package com.ralnoro.risk.modimp.rest.reps;

import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;

/**
 * Pairs one product code with the model group used for it inside a model group mapping.
 */
public class ProductModelGroupRep {

    /**
     * The Constant MODEL_GROUP_MODEL_MEDIA_TYPE.
     */
    public static final String MODEL_GROUP_MODEL_MEDIA_TYPE = "application/vnd.sas.modimp.rest.product.model.group";

    /** Identifies uniquely the product (product code). */
    private String product;

    /** The model group associated with the product. */
    private ModelGroupRep modelGroup;

    /**
     * @return the product
     */
    public String getProduct() {
        return product;
    }

    /**
     * @param productType the product to set
     */
    public void setProduct(String productType) {
        this.product = productType;
    }

    /**
     * @return the modelGroup
     */
    public ModelGroupRep getModelGroup() {
        return modelGroup;
    }

    /**
     * @param modelGroup the modelGroup to set
     */
    public void setModelGroup(ModelGroupRep modelGroup) {
        this.modelGroup = modelGroup;
    }
}
