/*
 * Declares create, list, update, delete and required lookups for model groups, a key lookup by
 * name and process for import, and a workgroup inheritance calculation. Every call except
 * createModelGroup takes an ObjectType.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.util.CaseInsensitiveSet;

import java.util.List;

/**
 * Persists and retrieves model group definitions.
 */
public interface IModelGroupMgmtService {

  ModelGroup createModelGroup(ModelGroup modelGroup) throws Exception;
  List<ModelGroup> listModelGroups(ObjectType objectType) throws Exception;
  List<ModelGroup> listModelGroups(int projectId, ObjectType objectType) throws Exception;
  void updateModelGroup(ModelGroup rep, ObjectType objectType) throws Exception;
  void deleteModelGroups(List<Integer> modelGroupIds, ObjectType objectType) throws Exception;

  // For import
  Integer getModelGroupKey(String mgName, String process, ObjectType objectType);


  ModelGroup getRequiredModelGroup(int modelGroupId, ObjectType objectType);

  /**
   * Returns a CaseInsensitiveSet for the given model group key and ObjectType.
   */
  CaseInsensitiveSet calcInheritedWorkGroups(int modelGroupKey, ObjectType objectType);
}
