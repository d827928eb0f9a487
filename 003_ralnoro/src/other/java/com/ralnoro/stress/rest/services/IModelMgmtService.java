/*
 * Declares listing and fetching of model definitions and models by int id, discovery of import
 * locations, batch and single-file model import, deletion, and a check that returns variables
 * mapped to lists of strings. Every method declares a checked Exception.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.codegen.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.variables.AbstractVar;
import com.ralnoro.risk.codegen.modelimport.ImporterOutput;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.config.bean.ServerDir;
import com.ralnoro.stress.rest.reps.BatchLoadResult;
import com.ralnoro.stress.rest.reps.ModelCode;
import com.ralnoro.stress.rest.reps.ModelDefinition;

import java.util.List;
import java.util.Map;

/**
 * Manages model definitions (mdefs) and the models imported from them.
 */
public interface IModelMgmtService {
    List<ModelDefinition> listMdefs() throws Exception;
    ModelDefinition getMdef(int modelId) throws Exception;

    Model getModel(int modelId) throws Exception;
    ModelCode getModelCode(int modelId) throws Exception;

    @Deprecated
    List<String> getImportLocations() throws Exception;
    /**
     * Returns ServerDir beans, while the deprecated getImportLocations returns plain strings.
     */
    List<ServerDir> listImportLocations() throws Exception;
    BatchLoadResult importModels(String location, String type) throws Exception;
    void deleteModels(List<Integer> modelIds) throws Exception;
    /**
     * Takes a file name, a file version and a type string, whereas importModels takes a location
     * and a type and returns a BatchLoadResult.
     */
    AbstractModel importModel(String fileName, String fileVersion, String type) throws Exception;
    Map<AbstractVar, List<String>> validateModelIsUsableByStress(ImporterOutput modelTree) throws Exception;

    List<ModelDefinition> listMdefs(List<Integer> mdefIds) throws Exception;
}
