/*
 * Declares code-generation operations: fetching a model's code by name or by numeric id for a
 * given CodeType, and a void operation on a model group rep.
 */
package com.ralnoro.risk.modinv.codegen.services;

import com.ralnoro.risk.modinv.codegen.models.ModelCodeGenOutputs;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupCodeRep;
import com.ralnoro.risk.modinv.services.MimException;

public interface CodeGenService {

	ModelCodeGenOutputs getModelCode(String modelName, CodeType codeType) throws Exception;
	
	ModelCodeGenOutputs getModelCode(Integer id, CodeType codeType) throws MimException;
	
	void getModelGroupCode(ModelGroupCodeRep groupRep);
}
