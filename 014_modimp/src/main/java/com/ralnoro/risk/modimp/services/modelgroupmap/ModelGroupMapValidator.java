/*
 * Checks a model group map before it is stored: name and description limits, each entry's key, the
 * existence and kind of its model group, output variables, consistent risk data types, and unique
 * group and model names. Model groups are loaded through MipModelService, while output variables
 * and risk data come from ModelGroupMapService. validateModelGroupMap trims the name and rebinds
 * every entry to its fully loaded group, which the later hierarchy checks read. Only
 * output-variable and risk-data failures can be collected into a caller-supplied list; the other
 * failures raised in this class are thrown.
 */
package com.ralnoro.risk.modimp.services.modelgroupmap;

import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimConflictException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataGroupedRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModelGroupMapValidator {

    private final MipModelService mipModelService;
    private final ModelGroupMapService modelGroupMapService;

    public ModelGroupMapValidator(MipModelService mipModelService, ModelGroupMapService modelGroupMapService) {
        this.mipModelService = mipModelService;
        this.modelGroupMapService = modelGroupMapService;
    }

    /**
     * Order matters: entries are checked and their group ids gathered, groups are loaded and
     * kind-checked, entries are rebound to them, and only then do the service and hierarchy checks
     * run. With a non-null validationResponse, MimExceptions from the two service calls are
     * appended and validation continues.
     */
    public void validateModelGroupMap(ModelGroupMapRep modelGroupMappingRep, List<MimException> validationResponse) throws MimException {
        ValidationHelper.validateNotEmpty(MimErrorType.EMPTY_NAME, Messages.getString("Common.Error.NamedCannotBeEmpty.txt"), modelGroupMappingRep.getName());
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString("Common.Error.NameLimitExceeded.fmt"), modelGroupMappingRep.getName(),
                ModelGroupMapRep.NAME_MAX_LENGTH);
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString("Common.Error.DescriptionLimitExceeded.fmt"),
                modelGroupMappingRep.getDescription(), ModelGroupMapRep.DESCRIPTION_MAX_LENGTH);
        // Trimming happens after the length check, so the limit applies to the untrimmed text.
        modelGroupMappingRep.setName(modelGroupMappingRep.getName().trim());

        Collection<ProductModelGroupRep> mapEntries = modelGroupMappingRep.getMapEntries();
        ValidationHelper.validateNotEmpty(MimErrorType.NO_MODELS,
                Messages.getString("ModelGroupMapServiceImpl.Error.ModelGroupMapShouldHaveModelGroups.txt"), mapEntries);
        ArrayList<String> mapEntryKey = new ArrayList<String>();
        ArrayList<Integer> modelGroupIds = new ArrayList<Integer>();

        for (ProductModelGroupRep productTypeModelGroupRep : mapEntries) {

            String product = productTypeModelGroupRep.getMapEntryKey();
            // Evaluation maps key their entries by product; any other kind is keyed by
            // counterparty type, and the messages follow that.
            String emptyMsg = modelGroupMappingRep.getKind() == ModelGroupKind.evaluation ? Messages.getString("ModelGroupMapServiceImpl.error.ProductEmpty.txt")
                    : Messages.getString("ModelGroupMapServiceImpl.error.CounterpartyTypeEmpty.txt");
            ValidationHelper.validateNotEmpty(MimErrorType.BAD_PRODUCT_TYPE, emptyMsg, product);

            String invalidFormatMsg = modelGroupMappingRep.getKind() == ModelGroupKind.evaluation
                    ? Messages.getString("ModelGroupMapServiceImpl.error.ProductInvalidFormat.fmt")
                    : Messages.getString("ModelGroupMapServiceImpl.error.CounterpartyTypeInvalidFormat.fmt");
            ValidationHelper.validateSasName(MimErrorType.BAD_PRODUCT_TYPE, invalidFormatMsg, product);

            // Keys are compared in lower case, so "Bond" and "bond" clash; the first repeat throws
            // at once even when validationResponse is given.
            if (mapEntryKey.contains(product.toLowerCase())) {
                String dupMsg = modelGroupMappingRep.getKind() == ModelGroupKind.evaluation
                        ? Messages.getString("ModelGroupMapServiceImpl.error.DuplicateProduct.fmt")
                        : Messages.getString("ModelGroupMapServiceImpl.error.DuplicateCounterpartyType.fmt");
                throw new MimBadRequestException(MimErrorType.BAD_PRODUCT_TYPE, MessageFormat.format(dupMsg, product));
            }
            mapEntryKey.add(product.toLowerCase());
            ValidationHelper.validateNotEmpty(MimErrorType.BAD_MODEL_GROUP, Messages.getString("ModelGroupMapServiceImpl.Error.ModelGroupCannotBeEmpty.txt"),
                    productTypeModelGroupRep.getModelGroup());

            int modelGroupId = productTypeModelGroupRep.getModelGroup().getSk();
            // Ids are kept distinct so a group shared by several entries is fetched once.
            if (!modelGroupIds.contains(modelGroupId)) {
                modelGroupIds.add(modelGroupId);
            }
        }

        List<ModelGroupRep> modelGroups = this.mipModelService.getModelGroupReps(modelGroupIds);

        for (ModelGroupRep modelGroupRep : modelGroups) {
            // Every loaded group must have the same kind as the map itself.
            if (modelGroupRep.getKind() != modelGroupMappingRep.getKind()) {
                throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP,
                        Messages.getString("ModelGroupMapServiceImpl.Error.ModelGroupKindDoesNotMatchModelGroupMap.txt"));
            }
        }

        for (ProductModelGroupRep entry : mapEntries) {

            int modelGroupId = entry.getModelGroup().getSk();
            // An id the model service did not return finds no match here and is reported as an
            // invalid model group.
            ModelGroupRep modelGroup = CollectionUtils.findItem(modelGroups, modelGroupId);

            if (modelGroup == null) {
                throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP, Messages.getString("ModelGroupMapServiceImpl.Error.InvalidModelGroup.txt"));
            }

            // Rebinding gives the hierarchy checks the stored name, version and models of the
            // group instead of what the request carried.
            entry.setModelGroup(modelGroup);
        }

        try {
            // Called only for its exceptions; the result is discarded. Passing true covers all
            // output variables of the groups, not just the cashflow cube ones.
            this.modelGroupMapService.getOutputVariablesForModelGroups(modelGroups, true);
        } catch (MimException e) {
            if (validationResponse == null) {
                throw e;
            }

            validationResponse.add(e);
        }

        try {
            List<RiskDataGroupedRep> riskDataObjects = this.modelGroupMapService.getRiskDataObjectsForModelGroups(modelGroups);
            // The returned names are unused; the call matters because it throws when a risk data
            // object appears with more than one type.
            getRiskObjectDataNames(riskDataObjects);
        } catch (MimException e) {
            if (validationResponse == null) {
                throw e;
            }

            validationResponse.add(e);
        }

        validateMgmHierarchy(mapEntries);
    }

    /**
     * Returns every grouped risk data object name in lower case, but first gathers one message per
     * object carrying more than one type and, if any exist, throws one MimConflictException
     * listing them all. For example, an object used by two model groups with two different types
     * yields one conflict line naming both group-type pairs.
     */
    public static List<String> getRiskObjectDataNames(List<RiskDataGroupedRep> riskDataObjects) {
            ArrayList<String> riskDataNamesFromMG = new ArrayList<>();

            List<String> conflicts = new ArrayList<>();
            for (RiskDataGroupedRep riskDataGroupedRep : riskDataObjects) {
                if (riskDataGroupedRep.getTypes().size() > 1) {
                    List<String> rdoUsedByMgList = getRdoUsedByList(riskDataGroupedRep);
                    String msg = MessageFormat.format(Messages.getString("Common.IsUsedBy.fmt"),
                            riskDataGroupedRep.getName(),
                            CollectionUtils.joinWithComma(rdoUsedByMgList));
                    conflicts.add(msg);
                }

                // Conflicting objects are added too, though the list is never returned once a
                // conflict exists.
                riskDataNamesFromMG.add(riskDataGroupedRep.getName().toLowerCase());
            }

            if (conflicts.size() > 0) {
                throw new MimConflictException(MimErrorType.INCONSISTENT_RDO_TYPES, Messages.getString("RunInstanceValidator.Error.InconsistentRiskDataTypes.txt"),
                        conflicts);
            }
            return (riskDataNamesFromMG);
    }

    /**
     * Pairs the i-th model group with the i-th type, so the types list must be at least as long as
     * the model group list.
     */
    private static List<String> getRdoUsedByList(RiskDataGroupedRep riskDataGroupedRep) {
        List<String> list = new ArrayList<String>(riskDataGroupedRep.getModelGroups().size());
        List<ModelGroupRep> modelGroups = riskDataGroupedRep.getModelGroups();
        for (int i = 0; i < modelGroups.size(); i++) {
            ModelGroupRep modelGroup = modelGroups.get(i);
            RiskDataObjectType type = riskDataGroupedRep.getTypes().get(i);
            list.add(MessageFormat.format(Messages.getString("ModelGroupMapValidator.ModelGroupToRiskDataObjecType.fmt"),
                    modelGroup.getName(), Messages.getDbString(type)));
        }
        return list;
    }

    public void validateNewModelGroupMap(ModelGroupMapRep modelGroupMappingRep, List<MimException> validationResponse) throws MimException {
        // A new map must arrive with sk 0; any other key is rejected before the shared checks run.
        if (modelGroupMappingRep.getSk() != 0) {
            throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP_MAPPING_ID, Messages.getString("Common.Error.NewEntityIdMustBe0.txt"));
        }

        this.validateModelGroupMap(modelGroupMappingRep, validationResponse);
    }

    /**
     * List of not mapped TMX types to ModelGroup.
     * 
     * @param riskDataGroupedRep
     *            Grouped aggregated object
     * 
     * @return Not mapping details.
     */
    public static List<String> getTmxTypeNames(RiskDataGroupedRep riskDataGroupedRep) {
        List<String> names = new ArrayList<String>();
        List<RiskDataObjectType> types = riskDataGroupedRep.getTypes();
        // Walks the types and reads the model group at the same index, so that list must be at
        // least as long; the group object itself, not its name, is formatted into each line.
        for (int i = 0; i < types.size(); i++) {
            RiskDataObjectType riskDataObjectType = types.get(i);
            names.add(MessageFormat.format(Messages.getString("RunInstanceValidator.Error.NotMappedRiskDataObjectDetails.fmt"),
                    riskDataGroupedRep.getModelGroups().get(i), Messages.getDbString(riskDataObjectType)));
        }

        return names;
    }

    /**
     * Validates whether there are no conflicting model groups/models through
     * all model group map entries. Please note that <b>product ID will
     * NOT be validated for unique</b>.
     * 
     * @param mapEntries
     *            Model group map entries; the first conflict found is thrown.
     */
    public static void validateMgmHierarchy(Collection<ProductModelGroupRep> mapEntries) {
        // Group names are checked first, so when both checks would fail only the group-name error
        // is thrown.
        validateModelGroupNamesUnique(mapEntries);

        validateModelNamesUnique(mapEntries);
    }

    static void validateModelNamesUnique(Collection<ProductModelGroupRep> mapEntries) {
        // (modelId -> format name)
        Map<String, List<String>> modelIdToNames = new HashMap<String, List<String>>();

        // Collect all models with same modelId.
        for (ProductModelGroupRep entry : mapEntries) {
            ModelGroupRep modelGroup = entry.getModelGroup();

            for (ModelGroupModelRep modelGroupModel : modelGroup.getModelGroupModels()) {
                ModelRep model = modelGroupModel.getModel();

                // Hidden models are skipped and never take part in the id check.
                if (model.isHidden()) {
                    continue;
                }

                String modelNameAndVersion = CollectionUtils.formatNameWithVersion(model);

                String modelId = model.getModelId();

                // Each model id collects its distinct name-and-version labels: one model reached
                // through two groups adds one label, while two differently named models sharing an
                // id add two.
                if (modelIdToNames.containsKey(modelId)) {
                    if (modelIdToNames.get(modelId).contains(modelNameAndVersion) == false) {
                        modelIdToNames.get(modelId).add(modelNameAndVersion);
                    }
                } else {
                    List<String> list = new ArrayList<String>();
                    list.add(modelNameAndVersion);
                    modelIdToNames.put(modelId, list);
                }
            }
        }

        ArrayList<String> dupModelIds = new ArrayList<String>();
        for (Map.Entry<String, List<String>> entry : modelIdToNames.entrySet()) {
            // Ids with more than one label become conflicts; all are gathered before one exception
            // is thrown, e.g. an id seen with two labels gives one line listing both,
            // comma-joined.
            if (entry.getValue().size() > 1) {
                String listStr = CollectionUtils.joinWithComma(entry.getValue());
                String msg = MessageFormat.format(Messages.getString("ModelGroupMapServiceImpl.Error.ModelIdWithNames.fmt"),
                        entry.getKey(), listStr);
                dupModelIds.add(msg);
            }
        }

        if (dupModelIds.size() > 0) {
            throw new MimBadRequestException(MimErrorType.DUPLICATE_ITEM_NAME,
                    Messages.getString("ModelGroupMapServiceImpl.Error.DuplicateModelIdsWithIncondistentModelingSystems.txt"), dupModelIds);
        }
    }

    static void validateModelGroupNamesUnique(Collection<ProductModelGroupRep> mapEntries) {
        // (modelGroup.name -> modeling system versions)
        CollectionUtils.HashMapWithDefaultSet modelGroupNames = new CollectionUtils.HashMapWithDefaultSet();

        // Collect all modelGroups with same names.
        for (ProductModelGroupRep entry : mapEntries) {
            ModelGroupRep modelGroup = entry.getModelGroup();

            String modelGroupName = modelGroup.getName();
            String msLabel = CollectionUtils.formatVersion(modelGroup);
            // Entries with the same group name pool their version labels in one set, so a group
            // repeated in two entries adds its label once.
            modelGroupNames.get(modelGroupName).add(msLabel);
        }

        List<String> dupModelGroupNames = new ArrayList<String>();
        for (Map.Entry<String, Set<String>> entry : modelGroupNames.entrySet()) {
            // A name with more than one distinct version label is a clash; getOriginalKey supplies
            // the name shown in the message.
            if (entry.getValue().size() > 1) {
                String listStr = CollectionUtils.joinWithComma(entry.getValue());
                String msg = MessageFormat.format(Messages.getString("Common.Error.DuplicateNameWithModelingSystems.fmt"),
                        modelGroupNames.getOriginalKey(entry.getKey()), listStr);
                dupModelGroupNames.add(msg);
            }
        }

        if (dupModelGroupNames.size() > 0) {
            throw new MimBadRequestException(MimErrorType.DUPLICATE_ITEM_NAME,
                    Messages.getString("ModelGroupMapServiceImpl.Error.DuplicateModelGroupNames.txt"), dupModelGroupNames);
        }
    }
}
