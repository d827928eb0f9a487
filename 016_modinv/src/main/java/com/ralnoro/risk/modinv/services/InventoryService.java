package com.ralnoro.risk.modinv.services;

import com.ralnoro.risk.modinv.codegen.services.CodeType;
import com.ralnoro.risk.modinv.rest.reps.ModelCodeRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupCodeRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupModelRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;
import com.ralnoro.risk.modinv.rest.reps.ModelRep;
import com.ralnoro.risk.modinv.rest.reps.NamedEntityRep;
import com.ralnoro.risk.modinv.rest.reps.UdlTemplateRep;

import java.util.List;

/**
 * Inventory service. Handles models, model groups, user
 * defined libs, templates, code generation etc.
 * 
 *
 */
public interface InventoryService {
	/**
	 * Zero marks an identity that does not refer to any stored row.
	 */
	int INVALID_SK = 0;

	/**
	 * Returns models matching provided filter and sorted as of
	 * {@link RequestParams}
	 * 
	 * @param filter        filters data to return
	 * @param requestParams parameters how to sort results
	 * @return models matching provided filter and sorted as of
	 *         {@link RequestParams}
	 */
	List<ModelRep> getModelReps(ModelFilter filter, RequestParams requestParams);

	/**
	 * Method that returns representation for Model with provided id. If model does
	 * not exist, the method throws an exception
	 * 
	 * @param id        of the model to return
	 * @param fieldKeys model fields to return, all fields if parameter empty or
	 *                  null
	 * @return representation for Model with provided id
	 * 
	 * @throws MimNotFoundException if model represented by <code>id</code> does not
	 *                              exist
	 */
	ModelRep getModelRep(int id, List<String> fieldKeys) throws MimNotFoundException;

	/**
	 * Returns list of model groups corresponding to provided filter, sorted as of
	 * requestParams
	 * 
	 * @param filter        filters data to return
	 * @param requestParams parameters how to sort results
	 * @return list of model groups corresponding to provided filter, sorted as of
	 *         requestParams
	 */
	List<ModelGroupRep> getModelGroupReps(ModelGroupFilter filter, RequestParams requestParams);

	/**
	 * Returns model group with requested id and values for fields specified in
	 * fieldKeys list
	 * 
	 * @param id        model group identity
	 * @param fieldKeys list of fields to return, all fields if parameter empty or
	 *                  null
	 * @return model group with requested id and values for fields specified in
	 *         fieldKeys list
	 * 
	 * @throws MimNotFoundException if model group does not exist
	 */
	ModelGroupRep getModelGroupRep(int id, List<String> fieldKeys) throws MimNotFoundException;

	/**
	 * Creates new Model Group from provided representation
	 * 
	 * @param modelGroup new group representation
	 * @return representation of successfully created group
	 * @throws MimException on error
	 */
	ModelGroupRep createModelGroup(ModelGroupRep modelGroup) throws MimException;

	/**
	 * Updates provided model group
	 * 
	 * @param modelGroup group to update with new parameters
	 * @return representation of updated group
	 * @throws MimException if unable to update model group
	 */
	ModelGroupRep updateModelGroup(ModelGroupRep modelGroup) throws MimException;

	/**
	 * Delete model groups with provided identities <code>ids</code>
	 * 
	 * @param ids group identities to remove
	 * @throws MimException if any group matching <code>ids</code> can not be
	 *                      deleted
	 */
	void deleteModelGroup(List<Integer> ids) throws MimException;

	/**
	 * Return list of named entities for provided enum with it's IDs and user facing
	 * names.
	 * 
	 * @param enumClass class object of the enum
	 * @return list of named entities for provided enum
	 */
	<T extends Enum<T>> List<NamedEntityRep> getNamedEntities(Class<T> enumClass);

	/**
	 * @return list of available user defined template representations
	 */
	List<UdlTemplateRep> getUdlTemplates();

	/**
	 * Return template user defined template representation with provided id
	 * 
	 * @param id udl template id
	 * @return template with matching id
	 * 
	 * @throws MimNotFoundException if template not found for provided id
	 */
	UdlTemplateRep getUdlTemplate(int id) throws MimNotFoundException;

	/**
	 * Generates model code for provided model id and code type
	 * 
	 * @param id       identity of the model to generate code for
	 * @param codeType code type to generate
	 * @return model code representation
	 * @throws MimException on error
	 */
	ModelCodeRep getModelCodeRep(int id, CodeType codeType) throws MimException;

	/**
	 * Generates model group implementation code
	 * 
	 * @param modelGroupCodeRep specifies parameters of code generation
	 * @return representation of the generated code
	 * @throws MimException on error
	 */
	ModelGroupCodeRep getModelGroupCodeRep(ModelGroupCodeRep modelGroupCodeRep) throws MimException;

	/**
	 * Get model overrides, based on override type input
	 * 
	 * @param overrideType override type
	 * @return list of model overrides
	 * @throws MimException on error
	 */
	List<ModelGroupModelRep> getModelOverrides(String overrideType) throws MimException;

	/**
	 * Method removes user changes on model group's mappings
	 * 
	 * @param modelGroupSk id of the model group to reset mappings for
	 * 
	 * @throws MimException on error
	 */
	void resetModelGroupOverrides(int modelGroupSk) throws MimException;

	/**
	 * Delete models with provided identities <code>modelSks</code>
	 * 
	 * @param modelSks models identities to remove
	 * @throws MimException if any model matching <code>modelSks</code> can not be deleted
	 */
	void deleteModels(List<Integer> modelSks) throws MimException;

}
