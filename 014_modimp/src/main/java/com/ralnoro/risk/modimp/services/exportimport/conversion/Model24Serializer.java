/*
 * Writes a Model24 as a JSON object at one of three levels of detail. With keyFieldOnly set, as it
 * is while a model group writes its models, the output is only {"id": n}. Otherwise, a core set of
 * fields is always written, followed either by a short transition-matrix block for hidden models
 * or by the full field set for visible ones. The hazard-curve field-name constants match the names
 * the schema version 24 model deserializer reads.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.Model24;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/** Custom Jackson data binding serializer for Model representation
 *	in MIP schema version 24.
 */

public class Model24Serializer extends Mip24DataSerializer<Model24>
{		
	/**
	 * Public names for the hazard curve JSON fields; these are the same keys parseHazardCurvesRep
	 * looks up when reading a model back.
	 */
	public static final String HAZARD_AGE_FIELD = "age";
	public static final String HAZARD_VALUES_FIELD = "hazardValues";
	public static final String HAZARD_CURVE_ALL_AGEBASED_HAZARD_VALUES_FIELD = "allAgeBasedHazardValues";
	public static final String HAZARD_CURVE_HEADER_FIELD = "header";
	
	@Override
	public void serialize(Model24 modelRep, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException
	{
		this.jgen = jgen;	
		// The hidden flag is read once and drives both the "hidden" output field and the choice of
		// which branch below runs.
		boolean hidden = modelRep.isHidden();	
		
		// This is set by ModelGroup24Serializer while it writes "modelGroupModels", so models
		// nested in a group carry only their id.
		if (keyFieldOnly)
		{
			jgen.writeStartObject();
			jgen.writeNumberField("id", modelRep.getSk());			
			jgen.writeEndObject();		
		}
		else
		{
			jgen.writeStartObject();
			jgen.writeNumberField("id", modelRep.getSk());			
			jgen.writeStringField("modelId", modelRep.getModelId());
			jgen.writeStringField("name", modelRep.getName());
	        jgen.writeStringField("description", modelRep.getDescription());
	      
	        jgen.writeObjectField("formType", modelRep.getFormType());
	        	       
	        jgen.writeStringField("fromState", modelRep.getFromState());
	        jgen.writeStringField("toState", modelRep.getToState());
	       
	        // transitionMatrixName is written for every model in full mode, whether or not it is
	        // hidden and whatever its form type.
	        jgen.writeStringField("transitionMatrixName", modelRep.getTransitionMatrixName());
	        jgen.writeBooleanField("hidden", hidden);
		      
	        // A hidden transition-matrix model gets four extra fields and nothing more. For
	        // example, its output is id, modelId, name, description, formType, fromState, toState,
	        // transitionMatrixName, hidden, tmxType, cdfName, invcdfName and interval. A hidden
	        // model of any other form type stops after "hidden".
	        if (hidden && modelRep.getFormType() == ModelFormType.transitionMatrix)
	        {
	        	jgen.writeObjectField("tmxType", modelRep.getTmxType());  
	        	jgen.writeStringField("cdfName", modelRep.getCdfName());
	        	jgen.writeStringField("invcdfName", modelRep.getInvcdfName());
	        	jgen.writeStringField("interval", modelRep.getInterval());
	        }
	       
	        // Only visible models get the full details, including variables, hazard curves and
	        // generated code.
	        if (! hidden)
	        {
		        jgen.writeStringField("developer", modelRep.getDeveloper());		     	    
		        jgen.writeStringField("category", modelRep.getCategory());		      
		        jgen.writeObjectField("constValue", modelRep.getConstValue());
		      
		        jgen.writeStringField("interval", modelRep.getInterval());
		      
		        jgen.writeStringField("baselineStrataVariableName", modelRep.getBaselineStrataVariableName());
		       
		        jgen.writeStringField("ageVariableName", modelRep.getAgeVariableName());
		       
		        jgen.writeObjectField("hazardCurves", modelRep.getHazardCurves());
		       
		        jgen.writeObjectField("resultVariableFormType", modelRep.getResultVariableFormType());
		       
		        jgen.writeStringField("resultVariableName", modelRep.getResultVariableName());
		  
		        jgen.writeStringField("fitStatistics", modelRep.getFitStatistics());
		       
		        jgen.writeStringField("documentationLink", modelRep.getDocumentationLink());
		       
		        jgen.writeStringField("creationTimeStamp", modelRep.getCreationTimeStamp());
		      
		        jgen.writeStringField("createdBy", modelRep.getCreatedBy());
		      
		        jgen.writeStringField("externalId", modelRep.getExternalId());
		      
		        jgen.writeObjectField("generatedCode", modelRep.getGeneratedCode());
		      
		        jgen.writeStringField("modelFormExpression", modelRep.getModelFormExpression());
		      
		        jgen.writeStringField("emModelFolder", modelRep.getEmModelFolder());  
		  
		        jgen.writeObjectField("variables", modelRep.getVariables());	
		      
		        // Visible transition-matrix models also carry the matrix itself and its
		        // transitions, in addition to the common visible fields.
		        if (modelRep.getFormType() == ModelFormType.transitionMatrix)
		        {	      
			        jgen.writeObjectField("tmxType", modelRep.getTmxType());  
			        jgen.writeStringField("cdfName", modelRep.getCdfName());
			        jgen.writeStringField("invcdfName", modelRep.getInvcdfName());
			        
			        jgen.writeObjectField("transitionMatrix", modelRep.getTransitionMatrix());
			        jgen.writeObjectField("transitionMatrixName", modelRep.getTransitionMatrixName());
			        jgen.writeObjectField("tmxTransitions", modelRep.getTmxTransitions());
			    }
	        }
		      
			jgen.writeEndObject();					
		}
	}
}
