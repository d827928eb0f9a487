package com.ralnoro.risk.modimp.codegen.services;

import com.ralnoro.risk.modinv.codegen.models.ModelCodeGenOutputs;
import com.ralnoro.risk.modimp.codegen.util.MethodNameMap;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupCodeRep;

/**
 * Service API for generating code artifacts from model group such as model code, udl code and common code. It is the
 * entry point for all required code generation.
 * 
 */
public interface CodeGenService {

    /**
     * Returns a complete model group code result for the input model group definition. This includes all required
     * generated code for the execution of the model group.
     * 
     * @param codeGeneration Representation of the model group to use for code generation and the container for the
     *        results of generation.
     * @param methodNameMap Registry of name mappings between source model and UDL entities and generated SAS method
     *        names.
     */
    void getModelGroupCode(ModelGroupCodeRep codeGeneration, MethodNameMap methodNameMap);

    /**
     * Returns the code generation results for the model represented by the input model key.
     * 
     * @param modelSk Key of the model.
     * @param codeType Requested type of code generation.
     * @return Code generation results for the model. This will include the generated code and ancillary generation
     *         artifacts
     * @throws MimException A MIM error occurred while generating the code.
     */
    ModelCodeGenOutputs getModelCode(int modelSk, CodeType codeType) throws MimException;
}
