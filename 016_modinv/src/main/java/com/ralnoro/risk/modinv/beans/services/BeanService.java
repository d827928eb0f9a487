package com.ralnoro.risk.modinv.beans.services;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;

import java.util.List;
import java.util.Map;

/**
 * Model lookups by id or numeric key; each lookup may throw, and the getModel variants return null
 * when no model matches.
 */
public interface BeanService {
  
  /** Given the model id, lookup a model's key */
  public int getModelIdx(String modelId) throws Exception;
  
  /** Given a model's key, lookup its id */
  public String getModelId(int modelIdx) throws Exception;
 
  /** Given the model id, lookup a model; null if model could not be found */
  public AbstractModel getModel(String modelId) throws Exception;
  
  /** Given a model key, lookup a model; null if model could not be found */
  public AbstractModel getModel(int modelIdx) throws Exception;  
  
  
  /**
   * Same as getModel(int) but lets the caller ask to leave out innovation-related vars, as the
   * flag name says.
   */
  public AbstractModel getModel(int modelIdx, boolean excludeInnovRelVars) throws Exception;
  /** Get a series of models on a single call; results and failures are collected per model key */
  public void getModels(List<Integer> modelKeys, Map<Integer, AbstractModel> modelsResults, 
      Map<Integer, Exception> modelIssues);

  
  /** Bring a model into the modinv server */
  public String importModelFromPath(String importPath) throws Exception;  

  
}
