/*
 * Checks a model group mapping against a list of known model groups and throws at the first broken
 * rule. The checks run in a fixed order: the name is present and within its length limit, the
 * description is within its limit, and at least one product entry exists. Then each entry in turn
 * must have a non-empty, unique product and a non-zero model group id found in the list.
 * validateNewModelGroupMapping first requires the mapping id to be 0 and then runs the same
 * checks.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.rest.reps.ModelGroupMappingRep;
import com.ralnoro.risk.modimp.rest.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;
import com.ralnoro.risk.modinv.services.MimBadRequestException;
import com.ralnoro.risk.modinv.services.MimErrorType;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.risk.modinv.services.ValidationHelper;
import com.ralnoro.risk.modinv.util.RestUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A class to verify the correctness of {@link ModelGroupMappingRep}s.
 */
public class ModelGroupMappingValidator {
    
    /**
     * Validates a {@link ModelGroupMappingRep}.
     * 
     * @param modelGroupMappingRep
     *            The model group mapping to be validated
     * @param modelGroups
     *            The known model groups
     * @throws MimException
     *             When the model group mapping is not valid
     */
    public void validateModelGroupMapping(ModelGroupMappingRep modelGroupMappingRep, List<ModelGroupRep> modelGroups) throws MimException {
        // Emptiness is checked before length, so the empty-name error takes precedence whenever
        // both would apply.
        ValidationHelper.validateNotEmpty(MimErrorType.EMPTY_NAME,
                Messages.getString("ImplementationServiceImpl.Error.NameCannotBeEmpty.txt"), //$NON-NLS-1$ 
                modelGroupMappingRep.getName());
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, 
        		Messages.getString("ImplementationServiceImpl.Error.NameLimitExceeded.fmt"), 
        		modelGroupMappingRep.getName(), ModelGroupMappingRep.NAME_MAX_LENGTH);
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG,
        		Messages.getString("ImplementationServiceImpl.Error.DescriptionLimitExceeded.fmt"), 
        		modelGroupMappingRep.getDescription(), ModelGroupMappingRep.DESCRIPTION_MAX_LENGTH);

        Collection<ProductModelGroupRep> productTypeModelGroups = modelGroupMappingRep.getProductModelGroups();
        
        // If the entry list fails this check, validation ends before any product is examined.
        ValidationHelper.validateNotEmpty(MimErrorType.NO_MODELS,
                Messages.getString("ImplementationServiceImpl.Error.ModelGroupMappingShouldHaveModelGroups.txt"), //$NON-NLS-1$
                productTypeModelGroups);       

        // Holds the products seen so far and compares them with equals, so matching is exact and
        // case-sensitive; for entries with products A, B, A, the third entry throws the duplicate
        // error after the first two pass.
        ArrayList<String> products = new ArrayList<String>();

        for (ProductModelGroupRep productTypeModelGroupRep : productTypeModelGroups) {

            String product = productTypeModelGroupRep.getProduct();
            ValidationHelper.validateNotEmpty(MimErrorType.MODIMP_BAD_PRODUCT_TYPE,
                    Messages.getString("ImplementationServiceImpl.error.ProductEmpty.txt"), product); //$NON-NLS-1$

            // Check for duplicate productTypes in the productModelGroup Collection
            if (products.contains(product)) {
                throw new MimBadRequestException(MimErrorType.MODIMP_BAD_PRODUCT_TYPE,
                        String.format(Messages.getString("ImplementationServiceImpl.error.DuplicateProduct.fmt"), //$NON-NLS-1$
                                product));
            } else {
                products.add(product);
            }

            // Check for model group
            if (productTypeModelGroupRep.getModelGroup() != null && productTypeModelGroupRep.getModelGroup().getId() != 0) {
                int modelGroupId = productTypeModelGroupRep.getModelGroup().getId();
                ModelGroupRep modelGroupRep = CollectionUtils.findModelGroup(modelGroups, modelGroupId);
                // A looked-up group with id 0 is treated as not found, and the error detail
                // carries the requested id so the caller can see which reference failed.
                if (modelGroupRep.getId() == 0) {
                    throw new MimBadRequestException (MimErrorType.MODIMP_BAD_MODEL_GROUP,
                        Messages.getString("ImplementationServiceImpl.Error.ModelGroupNotFound.txt"), Arrays.asList(RestUtils //$NON-NLS-1$
                                        .getErrorDetailsJson(modelGroupId, "id"))); //$NON-NLS-1$
                }
            } else {
                // A missing model group, or one whose id is 0, counts as empty and is rejected
                // before any lookup.
                throw new MimBadRequestException(MimErrorType.MODIMP_BAD_MODEL_GROUP, Messages
                        .getString("ImplementationServiceImpl.Error.ModelGroupCannotBeEmpty.txt")); //$NON-NLS-1$
            }
        } 
        
    }

    public void validateNewModelGroupMapping(ModelGroupMappingRep modelGroupMappingRep, List<ModelGroupRep> modelGroups) throws MimException {
        // This check runs before the general rules, so a non-zero id is reported even when other
        // fields are also invalid.
        if(modelGroupMappingRep.getId() != 0) {
            throw new MimBadRequestException(MimErrorType.MODIMP_BAD_MODEL_GROUP_MAPPING_ID,
                    Messages.getString("ImplementationServiceImpl.Error.NewModelGroupMappingIdMustBe0.txt")); //$NON-NLS-1$
        }
        validateModelGroupMapping(modelGroupMappingRep, modelGroups);
        
    }

}
