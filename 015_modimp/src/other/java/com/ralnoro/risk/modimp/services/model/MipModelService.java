/*
 * Declares the service operations on models, model groups, UDL templates and generated code. Lists
 * are fetched through ModelFilter or ModelGroupFilter with RequestParams, single items by sk with
 * an optional list of attributes to select, and groups, templates and models are created, updated
 * or deleted by sk. Variants taking a model system id and version look up groups and models within
 * that system.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.codegen.services.CodeType;
import com.ralnoro.risk.modimp.codegen.util.MethodNameMap;
import com.ralnoro.risk.modimp.rest.reps.NamedEntityRep;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.model.reps.ModelCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlTemplateRep;

import java.util.List;

public interface MipModelService {
    /**
     * Shared constant with the value zero, visible to every implementation and caller of this
     * interface.
     */
    public static final int INVALID_SK = 0;

    public List<ModelRep> getModelReps(ModelFilter filter, RequestParams params);
    
    public ModelRep getModelRep(int sk, List<String> selectAttributes);

    public List<ModelGroupRep> getModelGroupReps(ModelGroupFilter filter, RequestParams params);

    public List<ModelGroupRep> getModelGroupReps(List<Integer> sks);
    
    public ModelGroupRep getModelGroupRep(int sk, List<String> selectAttributes);

    public ModelGroupRep createModelGroup(ModelGroupRep modelGroup);

    public ModelGroupRep updateModelGroup(ModelGroupRep modelGroup);

    public void deleteModelGroups(List<Integer> sks, boolean cascade);
    
    /**
     * Deprecated overload without the cascade flag; the two-argument form takes the flag
     * explicitly.
     */
    @Deprecated
    public void deleteModelGroups(List<Integer> sks);

	/**
	 * Takes an enum class and returns its entries as named-entity representations.
	 */
	public <T extends Enum<T>> List<NamedEntityRep> getNamedEntities(Class<T> type);

	public List<UdlTemplateRep> getUdlTemplates(String modelType);
	
	public UdlTemplateRep getUdlTemplate(int sk);

	public UdlTemplateRep createUdlTemplate(UdlTemplateRep udlTemplate);

	public void deleteUdlTemplates(List<Integer> sks);
	
	public ModelCodeRep getModelCodeRep(int sk, CodeType codeType);
	
	/**
	 * Takes a group code request together with a method name map and returns a code representation
	 * of the same type.
	 */
	public ModelGroupCodeRep getModelGroupCodeRep(ModelGroupCodeRep codeRep, MethodNameMap methodNameMap);

    public List<ModelGroupModelRep> getModelOverrides(String modelNameFilter);

    public void resetModelGroupOverrides(int modelGroupSk);
    
    public void deleteModels(List<Integer> modelSks, boolean force);
    
    /**
     * Deprecated overload without the force flag; the two-argument form takes the flag explicitly.
     */
    @Deprecated
    public void deleteModels(List<Integer> modelSks);

	public List<Integer> getModelSks(List<String> modelIds);

    public ModelRep createModel(ModelRep modelRep);

	public List<NamedEntityRep> getModelForms();

	/**
	 * Looks up one model representation by group id within the given model system id and version.
	 */
	public ModelRep getModelRepWithIdForModSys(String modelGroupId,
			String modelSystemId, String modelSystemVersion);

    public List<ModelGroupRep> getModelGroupRepsForModSys(
            ModelGroupFilter filter, RequestParams params,
            String modelSystemId, String modelSystemVersion);
}
