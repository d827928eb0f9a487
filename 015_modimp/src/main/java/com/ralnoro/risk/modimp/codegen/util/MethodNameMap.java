package com.ralnoro.risk.modimp.codegen.util;

import com.ralnoro.risk.common.util.CaseInsensitiveList;

import com.ralnoro.risk.modimp.rest.reps.ModelingSystemMipEntityBase;
import com.ralnoro.risk.modimp.rest.reps.PackagableMipEntityBase;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;

/**
 * The purpose of this class is to keep a single map of methods used during the generation
 * of uniquely-named methods.
 * 
 * The unique method name must obey SAS's method naming rules to be valid.
 */
public class MethodNameMap {

	/**
	 * This is the 32-character limit on SAS method names; createUniqueName enforces it only for
	 * suffixed names.
	 */
	private static int MaxMethodNameLength = 32;

	public static String SEPARATION_CHAR = "_";
	
	public MethodNameMap() {
	}
	
	public enum MethodSourceType {
		model,modelGroup,postProcessMethod,mitigationMethod
	}

	
	private class MethodNameKey {
	
		MethodSourceType sourceType;
		private String nameOrId;
		String modelingSystemName;
		String modelingSystemVersion;
		
		MethodNameKey( @Nonnull MethodSourceType sourceType, @Nonnull String nameOrId, String modelingSystemName, String modelingSystemVersion){ 
			// CHECKSTYLE.OFF: Indentation
			this.sourceType = sourceType;
			this.nameOrId = nameOrId;
			// Null system name and version become "" so hashCode and equals can call string
			// methods without a null check.
			this.modelingSystemName = modelingSystemName==null ? "" : modelingSystemName;
			this.modelingSystemVersion = modelingSystemVersion==null ? "" : modelingSystemVersion;
			// CHECKSTYLE.ON: Indentation
		}

		@Override
		public int hashCode(){
		int prime = 29;
		int result = 31;
		// Every part is summed, so this hash does not depend on field order; it lower-cases each
		// string so that keys equal under equalsIgnoreCase share a hash bucket.
		result = 29*result + 
				sourceType.hashCode() +
				nameOrId.toLowerCase().hashCode() +
				modelingSystemName.toLowerCase().hashCode() +
				modelingSystemVersion.toLowerCase().hashCode();
		return result;
	}
	
	@Override
	public boolean equals(Object o){
		if(o == null){
			return false;
		}
		// CHECKSTYLE.OFF: Indentation
		if(!(o instanceof MethodNameKey)){
			return false;
		}
		MethodNameKey other = (MethodNameKey)o;		

		// CHECKSTYLE.ON: Indentation
		return other.sourceType==sourceType &&
				other.nameOrId.equalsIgnoreCase(nameOrId) &&
			   other.modelingSystemName.equalsIgnoreCase(modelingSystemName) &&
			   other.modelingSystemVersion.equalsIgnoreCase(modelingSystemVersion);
	}
	
		public String getMethodName(){
			return nameOrId;	
		}	
	}
	
	private HashMap<MethodNameKey, String> myMap = new HashMap<MethodNameKey, String>(); //NOPMD - there is no need to access the elements of myMap in a guaranteed-order 
		
	/**
	 * Get the short name for a specific method.
	 * 
 	 * @param sourceType type of source that method is for
	 * @param nameOrId method name.  May be a model ID, input source mapping parameter for a probability node, etc
	 * @param modelingSystemName
	 * @param modelingSystemVersion
	 * @return a unique method name (with scope as specified by instantiation)
	 */
	public String registerMethod( MethodSourceType sourceType, String nameOrId, String modelingSystemName, String modelingSystemVersion) {
		// Lookup is case-insensitive on name, system name and version, so repeat calls with
		// different casing return the first generated name.
		MethodNameKey newKey = new MethodNameKey(sourceType, nameOrId, modelingSystemName, modelingSystemVersion);
		String methodName = myMap.get(newKey);
		
		if(methodName != null){
			 return methodName;
		 }
		
		// Names already handed out are compared case-insensitively, so "Model" and "model" under
		// different keys still receive distinct names.
		methodName = createUniqueName(newKey.getMethodName(), new CaseInsensitiveList(myMap.values()));
		myMap.put(newKey, methodName);
		return methodName;
	}
	
	
	/**
	 * Create a unique method name.
 
	 * The method aims to keep intact a valid name of up to 32 characters as the base name,
	 * and to shorten the base name in order to append unique numeric indices for duplicate names.
 *  
	 * @param name name (which may be, for example, a model name)
	 * @param names current list of names that have already been created (which may be used to make the generated name unique)
	 * @return a unique method name 
	 */
	public String createUniqueName(String name, Collection<String> names){
		String baseName = name;
		String newName = baseName;
		
		// CHECKSTYLE.OFF: Indentation
		int idx = 2; //start counting at 2 (the unsuffixed name counts as the first).

		// Returns the name unchanged if it is free; a name longer than 32 characters is only
		// shortened once a suffix is needed.
		while(names.contains(newName)) {
			String nextNumber = String.valueOf(idx++);
			int newNameLength = baseName.length() + nextNumber.length() + SEPARATION_CHAR.length();
			// The base name is trimmed just enough for name, separator and number to fit in 32
			// characters, e.g. a 31-character base with "_2" is cut to 30 characters. The trimmed
			// base is kept, so it is never cut again until the suffix gains a digit.
			if( newNameLength > MaxMethodNameLength ) {
				 baseName = baseName.substring(0,baseName.length()-(newNameLength-MaxMethodNameLength));
			}
			newName = baseName + SEPARATION_CHAR + nextNumber;
		}
		
		// CHECKSTYLE.ON: Indentation
		return newName;		
	}

	// The code generators of the newer services register entities under their own names, with no
	// suffix; two entities under one name are a conflict that the callers report.

	/** The entities registered under each method name; names are compared ignoring case. */
	private final Map<String, List<com.ralnoro.risk.modimp.codegen.util.MethodNameKey>> keysByMethodName =
			new TreeMap<String, List<com.ralnoro.risk.modimp.codegen.util.MethodNameKey>>(String.CASE_INSENSITIVE_ORDER);

	private String register(com.ralnoro.risk.modimp.codegen.util.MethodSourceType sourceType, String methodName,
			ModelingSystemMipEntityBase entity, String contentPackageName, String contentPackageVersion) {
		com.ralnoro.risk.modimp.codegen.util.MethodNameKey key = new com.ralnoro.risk.modimp.codegen.util.MethodNameKey(
				sourceType, methodName, entity.getModelingSystemNameForCodeGen(), entity.getModelingSystemVersionForCodeGen(),
				contentPackageName, contentPackageVersion);
		List<com.ralnoro.risk.modimp.codegen.util.MethodNameKey> keys = keysByMethodName.get(methodName);
		if (keys == null) {
			keys = new ArrayList<com.ralnoro.risk.modimp.codegen.util.MethodNameKey>();
			keysByMethodName.put(methodName, keys);
		}
		if (!keys.contains(key)) {
			keys.add(key);
		}
		return methodName;
	}

	private String register(com.ralnoro.risk.modimp.codegen.util.MethodSourceType sourceType, String methodName,
			PackagableMipEntityBase entity) {
		return register(sourceType, methodName, entity, entity.getContentPackageName(), entity.getContentPackageVersion());
	}

	/** The method of the model group, named after it. */
	public String registerMethod(ModelGroupRep modelGroup) {
		return register(com.ralnoro.risk.modimp.codegen.util.MethodSourceType.modelGroup, modelGroup.getName(), modelGroup);
	}

	/** The method of the model group of the content package. */
	public String registerMethod(ModelGroupRep modelGroup, String contentPackageName, String contentPackageVersion) {
		return register(com.ralnoro.risk.modimp.codegen.util.MethodSourceType.modelGroup, modelGroup.getName(), modelGroup,
				contentPackageName, contentPackageVersion);
	}

	/** The method of the model, named after its model id. */
	public String registerMethod(ModelRep model) {
		return register(com.ralnoro.risk.modimp.codegen.util.MethodSourceType.model, model.getModelId(), model);
	}

	/** The method of the model of the content package. */
	public String registerMethod(ModelRep model, String contentPackageName, String contentPackageVersion) {
		return register(com.ralnoro.risk.modimp.codegen.util.MethodSourceType.model, model.getModelId(), model,
				contentPackageName, contentPackageVersion);
	}

	/** The method of a post-process, mitigation or computed method program, named after it. */
	public String registerMethod(MipProgramRep program) {
		com.ralnoro.risk.modimp.codegen.util.MethodSourceType sourceType =
				program.getType() == MipProgramType.mitigationMethod ? com.ralnoro.risk.modimp.codegen.util.MethodSourceType.mitigationMethod
				: program.getType() == MipProgramType.computedMethod ? com.ralnoro.risk.modimp.codegen.util.MethodSourceType.computedMethod
				: com.ralnoro.risk.modimp.codegen.util.MethodSourceType.postProcessMethod;
		return register(sourceType, program.getName(), program, null, null);
	}

	/** The override method of a model of the model group, named after the group and the model id. */
	public String registerMethod(ModelGroupRep modelGroup, ModelGroupModelRep model) {
		return register(com.ralnoro.risk.modimp.codegen.util.MethodSourceType.overrideMethod,
				modelGroup.getName() + SEPARATION_CHAR + model.getModel().getModelId(), modelGroup);
	}

	/** Registers the methods that the content package of a hidden model group defines. */
	public void registerMethodsForBlackBoxModelGroup(ModelGroupRep modelGroup, DirectoryService directoryService) {
		Map<String, String> methodNames = directoryService.getMethodNamesFromContentPackage(
				modelGroup.getContentPackageName(), modelGroup.getContentPackageVersion());
		if (methodNames != null) {
			// Keyed by model id; the values are the names of the models' methods.
			for (String methodName : methodNames.values()) {
				register(com.ralnoro.risk.modimp.codegen.util.MethodSourceType.model, methodName, modelGroup);
			}
		}
	}

	/** Whether two different entities are registered under the method name. */
	public boolean hasConflict(String methodName) {
		List<com.ralnoro.risk.modimp.codegen.util.MethodNameKey> keys = keysByMethodName.get(methodName);
		return keys != null && keys.size() > 1;
	}

	/** The entities registered under the method name, in the order they were registered. */
	public List<com.ralnoro.risk.modimp.codegen.util.MethodNameKey> getKey(String methodName) {
		List<com.ralnoro.risk.modimp.codegen.util.MethodNameKey> keys = keysByMethodName.get(methodName);
		return keys != null ? keys : new ArrayList<com.ralnoro.risk.modimp.codegen.util.MethodNameKey>();
	}
}
