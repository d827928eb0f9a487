package com.ralnoro.risk.modimp.codegen.util;

import com.ralnoro.risk.common.util.CaseInsensitiveList;

import java.util.Collection;
import java.util.HashMap;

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
}
