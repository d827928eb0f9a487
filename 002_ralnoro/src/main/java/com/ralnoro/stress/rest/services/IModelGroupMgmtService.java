/*
 * Declares create, list, update, delete and lookup operations for model groups; every method
 * except creation takes an ObjectType.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.util.CaseInsensitiveSet;

import java.util.List;

public interface IModelGroupMgmtService {
	
	public ModelGroup createModelGroup(ModelGroup mg);
	
	public List<ModelGroup> listModelGroups(ObjectType objectType);

	public List<ModelGroup> listModelGroups(int projectId, ObjectType objectType);
	
	public void updateModelGroup(ModelGroup mg, ObjectType objectType);
	
	/**
	 * Declared to throw Exception, so callers must handle a checked exception.
	 */
	public void deleteModelGroups(List<Integer> modelGroupIds, ObjectType objectType)
			throws Exception;

	/**
	 * Returns a boxed Integer, so the type allows null, and unboxing it without a check would
	 * throw NullPointerException.
	 */
	public Integer getModelGroupKey(String name, String version, ObjectType objectType);
	
	public ModelGroup getRequiredModelGroup(int id, ObjectType objectType);
	
	public CaseInsensitiveSet calcInheritedWorkGroups(int projectId, ObjectType objectType);
	
	public ModelGroup getModelGroup(String name, String version, ObjectType objectType);
}
