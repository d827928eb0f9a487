/*
 * Checks a model group mapping request and replaces each entry's model group with the full group
 * fetched from the model service. Name and description checks run first, then each entry's key and
 * group, then one batched lookup of all referenced group ids. The fetched groups must match the
 * mapping's kind and cover every entry. The static hierarchy checks then read those fetched
 * groups, so they must run only after the replacement. Each failure this class detects itself is
 * thrown as a MimBadRequestException, and validation stops at the first failing step.
 */
package com.ralnoro.risk.modimp.services.modelgroupmap;

import static com.ralnoro.risk.modimp.common.CollectionUtils.findItem;
import static com.ralnoro.risk.modimp.common.CollectionUtils.formatNameWithVersion;
import static com.ralnoro.risk.modimp.common.CollectionUtils.formatVersion;
import static com.ralnoro.risk.modimp.services.ValidationHelper.validateLength;
import static com.ralnoro.risk.modimp.services.ValidationHelper.validateNotEmpty;
import static com.ralnoro.risk.modimp.util.Messages.getString;

import com.ralnoro.risk.modimp.common.CollectionUtils.HashMapWithDefaultSet;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ModelGroupMapValidator {

	/**
	 * Source of model group details; it is used only to resolve the referenced ids in
	 * validateModelGroupMapping.
	 */
	private final MipModelService mipModelService;

	public ModelGroupMapValidator(MipModelService mipModelService) {
		this.mipModelService = mipModelService;
	}

	/**
	 * Changes the rep it is given: the name is trimmed and each entry's model group is replaced,
	 * so callers should pass the rep they intend to store.
	 */
	public void validateModelGroupMapping(
			ModelGroupMapRep modelGroupMappingRep) throws MimException {
		validateNotEmpty(MimErrorType.EMPTY_NAME,
				getString("Common.Error.NamedCannotBeEmpty.txt"),
				modelGroupMappingRep.getName());
		validateLength(MimErrorType.FIELD_TOO_LONG,
				getString("Common.Error.NameLimitExceeded.fmt"),
				modelGroupMappingRep.getName(), ModelGroupMapRep.NAME_MAX_LENGTH);
		validateLength(MimErrorType.FIELD_TOO_LONG,
				getString("Common.Error.DescriptionLimitExceeded.fmt"),
				modelGroupMappingRep.getDescription(), ModelGroupMapRep.DESCRIPTION_MAX_LENGTH);

		// The name is trimmed only after the length checks, so the length limit applies to the
		// untrimmed name.
		modelGroupMappingRep.setName(modelGroupMappingRep.getName().trim());

		
		
		Collection<ProductModelGroupRep> mapEntries = modelGroupMappingRep.getMapEntries();
		validateNotEmpty(MimErrorType.NO_MODELS, getString("ModelGroupMapServiceImpl.Error.ModelGroupMappingShouldHaveModelGroups.txt"), mapEntries);
		
		// Keys are kept lower-cased, which makes duplicate detection case-insensitive: "Loan"
		// followed by "loan" is rejected.
		ArrayList<String> mapEntryKey=new ArrayList<String>();
		// Holds distinct group ids in first-seen order. Entries pointing at groups 5, 5 and 7 give
		// [5, 7], so each group is requested only once.
		ArrayList<Integer> modelGroupIds=new ArrayList<Integer>();
		
		for (ProductModelGroupRep productTypeModelGroupRep : mapEntries) {
			
			String product = productTypeModelGroupRep.getMapEntryKey();
			
			// Evaluation mappings are keyed by product and other kinds by counterparty type, so
			// the message wording follows the kind.
			String emptyMsg = modelGroupMappingRep.getKind() == ModelGroupKind.evaluation ?
					getString("ModelGroupMapServiceImpl.error.ProductEmpty.txt") :
					getString("ModelGroupMapServiceImpl.error.CounterpartyTypeEmpty.txt");
			validateNotEmpty(MimErrorType.BAD_PRODUCT_TYPE, emptyMsg, product);
			if (mapEntryKey.contains(product.toLowerCase())) {
				String dupMsg = modelGroupMappingRep.getKind() == ModelGroupKind.evaluation ?
						getString("ModelGroupMapServiceImpl.error.DuplicateProduct.fmt") :
						getString("ModelGroupMapServiceImpl.error.DuplicateCounterpartyType.fmt");
				throw new MimBadRequestException(
						MimErrorType.BAD_PRODUCT_TYPE,
						MessageFormat.format(dupMsg,product));
			}
			mapEntryKey.add(product.toLowerCase());

			validateNotEmpty(MimErrorType.BAD_MODEL_GROUP, getString("ModelGroupMapServiceImpl.Error.ModelGroupCannotBeEmpty.txt"),
					productTypeModelGroupRep.getModelGroup());
			int modelGroupId = productTypeModelGroupRep.getModelGroup().getId();
			
			if (!modelGroupIds.contains(modelGroupId)) {
				modelGroupIds.add(modelGroupId);
			}

		}
		
		// One batched lookup for all referenced groups; any id the service does not return is
		// caught in the resolution loop below.
		List<ModelGroupRep> modelGroups = mipModelService.getModelGroupReps(modelGroupIds);
		
		// Every referenced model group must be of the same kind as the model group mapping.
		for (ModelGroupRep modelGroupRep : modelGroups) {
			// Kind is checked before missing groups, so a mapping with both problems reports only
			// the kind error.
			if (modelGroupRep.getKind() != modelGroupMappingRep.getKind()) {
				throw new MimBadRequestException( MimErrorType.BAD_MODEL_GROUP, 
						getString("ModelGroupMapServiceImpl.Error.ModelGroupKindDoesNotMatchModelGroupMapping.txt"));
			}
		}
		
		
		// Resolves each entry by its id. An id the service did not return is rejected. Otherwise
		// the entry's group is replaced with the fetched one, so later checks see its name,
		// version and models.
		for (ProductModelGroupRep entry : mapEntries) {
			int modelGroupId = entry.getModelGroup().getId();
			ModelGroupRep modelGroup = findItem(modelGroups, modelGroupId);
			if (modelGroup == null) {
				throw new MimBadRequestException(
						MimErrorType.BAD_MODEL_GROUP,
						getString("ModelGroupMapServiceImpl.Error.InvalidModelGroup.txt"));
			}
			entry.setModelGroup(modelGroup);
		}

		// Must follow the replacement above, because it reads names and models from the fetched
		// groups.
		validateMgmHierarchy(mapEntries);

	}
	
	public void validateNewModelGroupMapping(
			ModelGroupMapRep modelGroupMappingRep) throws MimException {
		
		// A new mapping must arrive with id 0; any other id is rejected before the shared checks
		// run.
		if (modelGroupMappingRep.getId() != 0) {
			throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP_MAPPING_ID, 
					getString("Common.Error.NewEntityIdMustBe0.txt"));
		}
		
		validateModelGroupMapping(modelGroupMappingRep);
	}

	/**
	 * Group names are checked before model names, so when both conflict only the group name error
	 * is reported.
	 */
	public static void validateMgmHierarchy(Collection<ProductModelGroupRep> mapEntries) {
		
		validateModelGroupNamesUnique(mapEntries);
		validateModelNamesUnique(mapEntries);
	}

	/**
	 * Collects every conflict before throwing, so one exception lists all conflicting model ids.
	 * Identical labels under one id are merged, so a model used in several groups with the same
	 * name and version passes. If id M1 yields two different formatNameWithVersion labels, M1 is
	 * reported with both labels.
	 */
	static void validateModelNamesUnique(Collection<ProductModelGroupRep> mapEntries) {

		// Map each model id to the distinct name-with-version labels found for it
		Map<String, List<String>> modelIdToNames = new HashMap<String, List<String>>();
		for (ProductModelGroupRep entry : mapEntries) {
			ModelGroupRep modelGroup = entry.getModelGroup();
			for (ModelGroupModelRep modelGroupModel: modelGroup.getModelGroupModels()) {
				ModelRep model = modelGroupModel.getModel();
				String modelNameAndVersion = formatNameWithVersion(model);
				String modelId = model.getModelId();
				if (modelIdToNames.containsKey(modelId)) {
					if (!modelIdToNames.get(modelId).contains(modelNameAndVersion)) {
						modelIdToNames.get(modelId).add(modelNameAndVersion);
					}
				} else {
					ArrayList<String> list = new ArrayList<String>();
					list.add(modelNameAndVersion);
					modelIdToNames.put(modelId, list);
				}
			}
		}
		
		ArrayList<String> dupModelIds = new ArrayList<String>();
		for(Entry<String, List<String>> entry : modelIdToNames.entrySet()) {
			// A list with one label means every occurrence of that model id agreed.
			if (entry.getValue().size() > 1) {
			String listStr = StringUtils.join(entry.getValue(), getString("Common.ListSeparator.txt"));
			String msg = MessageFormat.format(getString("ModelGroupMapServiceImpl.Error.ModelIdWithNames.fmt"),
					entry.getKey(), listStr);
		   dupModelIds.add(msg);
			}
		}
		
		if (dupModelIds.size() > 0) {
		throw new MimBadRequestException( MimErrorType.DUPLICATE_ITEM_NAME,
				getString("ModelGroupMapServiceImpl.Error.DuplicateModelIdsWithIncondistentModelingSystems.txt"), dupModelIds );
		}
	}

	/**
	 * A group name conflicts when its groups yield more than one distinct formatVersion label. The
	 * per-name set merges repeats, so the same group mapped under several keys is not a conflict.
	 */
	static void validateModelGroupNamesUnique(
                                              Collection<ProductModelGroupRep> mapEntries) {

		HashMapWithDefaultSet modelGroupNames = new HashMapWithDefaultSet();
		for (ProductModelGroupRep entry : mapEntries) {
			ModelGroupRep modelGroup = entry.getModelGroup();
			String modelGroupName = modelGroup.getName();
			String msLabel = formatVersion(modelGroup);
			modelGroupNames.get(modelGroupName).add(msLabel);
		}

		List<String>dupModelGroupNames = new ArrayList<String>();
		for (Entry<String, Set<String>> entry: modelGroupNames.entrySet()) {
		  if (entry.getValue().size()>1) {
		    String listStr = StringUtils.join(entry.getValue(), getString("Common.ListSeparator.txt"));

	        String msg = MessageFormat.format(getString("Common.Error.DuplicateNameWithModelingSystems.fmt"),
	            modelGroupNames.getOriginalKey(entry.getKey()),listStr);

	        dupModelGroupNames.add(msg);
		  }
		}
		// All conflicting names are carried in one exception as its detail list.
		if (dupModelGroupNames.size()>0) {
          throw new MimBadRequestException(MimErrorType.DUPLICATE_ITEM_NAME,
	        getString("ModelGroupMapServiceImpl.Error.DuplicateModelGroupNames.txt"),dupModelGroupNames);
		}
	}
}
