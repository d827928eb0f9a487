/*
 * Declares listing, lookup, import, validation and deletion of models and model definitions.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.codegen.modelimport.ImporterOutput;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.config.bean.ServerDir;
import com.ralnoro.stress.rest.reps.BatchLoadResult;
import com.ralnoro.stress.rest.reps.ModelCode;
import com.ralnoro.stress.rest.reps.ModelDefinition;

import java.util.List;
import java.util.Map;

import javax.xml.ws.Holder;

public interface IModelMgmtService {
	public List<ModelDefinition> listMdefs();
	
	public Model getModel(int modelDefnId);

	/**
	 * Lacks the public modifier but is public like every interface method.
	 */
	Model getModelByNameVersion(String name, String version);

	public ModelCode getModelCode(int modelId) throws Exception;

	/**
	 * Marked deprecated; listImportLocations below returns ServerDir values instead of plain
	 * strings.
	 */
	@Deprecated
	public List<String> getImportLocations() throws Exception;

	public List<ServerDir> listImportLocations() throws Exception;

	public BatchLoadResult importModels(String metabaseConnection, String importLocation) throws Exception;

	public void deleteModels(List<Integer> obsModelIds);

	/**
	 * Holder is the JAX-WS mutable wrapper whose value field the callee can set, so a Boolean can
	 * come back alongside the returned model.
	 */
	public AbstractModel importModel(String casoraMetaServerProfilesName, String importRepositoryName,
			String importModelName, Holder<Boolean> holder);

	/**
	 * Returns a map from each AbstractVar to a list of strings.
	 */
	public Map<AbstractVar, List<String>> validateModelIsUsableByStress(ImporterOutput importedModel);

	public List<ModelDefinition> listMdefs(List<Integer> modelIds);

	public ModelDefinition getMdef(int modelId) throws Exception;
}
