/*
 * Checks that every function set tied to a modeling system names the same one, then loads that
 * modeling system through the given service. Sets without a modeling system id are skipped, so a
 * list that is null, empty or has no ids at all returns null without calling the service. A
 * second, different id stops the loop at once with a bad-request error. A lookup that reports not
 * found is also turned into a bad request.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class FunctionSetValidator {
    public ModelingSystemRep validateModelingSystemFunctionSets(List<FunctionSetRep> functionSets, ModelingSystemService modelingSystemService) {
        ModelingSystemRep sourceModelingSystem = null;
        Integer sourceModelingSystemId = null;
        Integer functionSetModSystemId = null;
        if (CollectionUtils.isNotEmpty(functionSets)) {
            for (FunctionSetRep fsRep : functionSets) {
                //Functions which are part of any modeling system must have modeling sytem id same for all the function. i.e. modeling system association must be consistent for importing the modeling system and the respective function set
                if(fsRep.getModelingSystemId()!=null){
                    functionSetModSystemId=fsRep.getModelingSystemId();
                    // The first non-null id becomes the reference: ids null, 7, 7 pass and load 7,
                    // while 7, 9 fail when 9 is reached.
                    if(sourceModelingSystemId == null)
                        sourceModelingSystemId = functionSetModSystemId;
                    else if (!functionSetModSystemId.equals(sourceModelingSystemId))
                            throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM,
                                    Messages.getString("FunctionSetValidator.Error.FunctionSetMultipleModSystem.txt"));
                }

            }
        }
        if(sourceModelingSystemId!=null){
            try {
                sourceModelingSystem = modelingSystemService.getModelingSystem(sourceModelingSystemId.intValue());
            }catch(Exception ex){
                 // A not-found result becomes a bad request about the function sets' modeling
                 // system. Other runtime exceptions pass through unchanged, and checked ones are
                 // wrapped in a RuntimeException.
                 if(ex instanceof MimNotFoundException){
                     throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM,
                             Messages.getString("FunctionSetValidator.Error.FunctionSetModSystemNotFound.txt"));

                 }
                 if(ex instanceof RuntimeException)
                     throw (RuntimeException) ex;
                 throw new RuntimeException(ex);
                       }
        }
        return sourceModelingSystem;
    }
}
