/*
 * Declares a single contract that maps an int model id to ModelCodeGenOutputs and can fail with
 * StressException.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.modinv.codegen.models.ModelCodeGenOutputs;
import com.ralnoro.stress.exception.StressException;

/**
 * Service for code generation
 */
public interface ICodeGenService {
    ModelCodeGenOutputs getModelCode(int modelId) throws StressException;
}
