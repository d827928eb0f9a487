/*
 * Jackson property naming strategy that renames bean properties to the older JSON field names, for
 * both setters and getters. Because both directions go through mapNewNameToOld, reading and
 * writing use the same JSON names. Only the first matching rule applies, and any name that matches
 * no rule passes through unchanged.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.MipProgram24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.Udl24;

import org.codehaus.jackson.map.MapperConfig;
import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.codehaus.jackson.map.introspect.AnnotatedMethod;

/** Custom Jackson data binding property naming strategy 
 * 	that maps new field names to old field names.
 */
public final class Mip24OldFieldNamingStrategy extends PropertyNamingStrategy
{
	@Override
	public String nameForSetterMethod(MapperConfig<?> config, 
            							  AnnotatedMethod method, String defaultName)
	{
		return mapNewNameToOld(defaultName, method);
	}
	
	@Override
	public String nameForGetterMethod(MapperConfig<?> config, 
            							  AnnotatedMethod method, String defaultName)
	{
		return mapNewNameToOld(defaultName, method);
	}
	
	private static String mapNewNameToOld(String defaultName, AnnotatedMethod method)
	{
		// "code" is renamed only for two exact declaring classes: MipProgram24 gives "codeText"
		// and Udl24 gives "text". On any other class it stays "code".
		if( "code".equals(defaultName) )
		{
			if( method.getDeclaringClass().equals(MipProgram24.class) )
			{
				defaultName = "codeText";
			}
			else if( method.getDeclaringClass().equals(Udl24.class) )
			{
				defaultName = "text";
			}
		}
		else if( "outputVariables".equals(defaultName) )
		{
			defaultName = "outputVars";
		}
		else if( "computationType".equals(defaultName) )
		{
			defaultName = "compType"; 
		}
		else if( defaultName.endsWith("odelGroupMap") )
		{
			defaultName = defaultName.replace("odelGroupMap", "odelGroupMapping");
		}
		else if( "sourceMipRelease".equals(defaultName) )
		{
			defaultName = "sourceMIPRelease";
		}
		else if( defaultName.startsWith("postProcessMethod") )
		{
			defaultName = defaultName.replace("postProcessMethod", "postprocessMethod");
		}
		else if( "creationTimeStamp".equals(defaultName) )
		{
			defaultName = "createdTimeStamp";
		}
		
		return defaultName;
	}
}
