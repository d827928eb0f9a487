/*
 * Renames JSON property names that come from getters and setters to older spellings, so data in
 * the earlier layout maps onto the current rep classes. Only the first matching rule in
 * mapNewNameToOld applies, and a name matching no rule passes through unchanged.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import com.ralnoro.risk.modimp.services.model.reps.UdlRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import org.codehaus.jackson.map.MapperConfig;
import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.codehaus.jackson.map.introspect.AnnotatedMethod;

/**
 * Maps the new field names to the old names in order to stay backwards compatible.
 */
public final class Mip24OldFieldNamingStrategy extends PropertyNamingStrategy {

	public Mip24OldFieldNamingStrategy() {}

	@Override
	public String nameForSetterMethod(MapperConfig<?> config, AnnotatedMethod method, String defaultName) {
		return mapNewNameToOld(defaultName, method);
	}

	@Override
	public String nameForGetterMethod(MapperConfig<?> config, AnnotatedMethod method, String defaultName) {
		return mapNewNameToOld(defaultName, method);
	}

	/**
	 * "code" is renamed only when the exact declaring class of the accessor is MipProgramRep or
	 * UdlRep; on any other class it stays "code".
	 */
	private static String mapNewNameToOld(String defaultName, AnnotatedMethod method)
	{
		// MipProgramRep
		if ("code".equals(defaultName)) {
			if(method.getDeclaringClass().equals(MipProgramRep.class)) {
				defaultName = "codeText";
			}
			// UdlRep
			else if(method.getDeclaringClass().equals(UdlRep.class)) {
				defaultName = "text";
			}
		}
		else if ("outputVariables".equals(defaultName)) {
			defaultName = "outputVars";
		}
		else if ("computationType".equals(defaultName)) {
			defaultName = "compType";
		}
		else if (defaultName.endsWith("odelGroupMap")) {
			defaultName = defaultName.replace("odelGroupMap", "odelGroupMapping");
		}
		else if ("sourceMipRelease".equals(defaultName)) {
			defaultName = "sourceMIPRelease";
		}
		else if (defaultName.startsWith("postProcessMethod")) {
			defaultName = defaultName.replace("postProcessMethod", "postprocessMethod");
		}
		else if ("creationTimeStamp".equals(defaultName)) {
			defaultName = "createdTimeStamp";
		}

		return defaultName;
	}
}
