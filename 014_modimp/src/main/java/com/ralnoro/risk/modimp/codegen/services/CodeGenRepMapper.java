package com.ralnoro.risk.modimp.codegen.services;

import com.ralnoro.risk.modinv.codegen.models.ModelCodeGenOutputs;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.TimeSeriesModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modimp.services.model.reps.ModelCodeRep;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Utility class to map between entities (beans) used in code generation that are returned in objects of interest at the REST layer 
 */
public class CodeGenRepMapper {

    /**
     * Maps an entity populated with results of a code generation operation to a ModelCodeRep
     * @param modOut
     * @return
     */
    public ModelCodeRep  getModelCodeRep(ModelCodeGenOutputs modOut) {
        ModelCodeRep modelCodeRep = new ModelCodeRep() ;
        
        AbstractModel model = modOut.getModel(); 
        modelCodeRep.setName(model.getName());
        modelCodeRep.setModelId(model.getModelId());
        modelCodeRep.setId(model.getDBKey());
        modelCodeRep.setDescription(model.getDesc()); 
        modelCodeRep.setCode(modOut.getCode());
        // for time series models, set the interval
        if (model instanceof TimeSeriesModel) 
        {
            // Only time series models carry an interval; for others it is left unset on the rep.
            modelCodeRep.setInterval(modOut.getInterval());
        }
        // A null root variable list yields an empty name list rather than null, so callers can
        // iterate without checks.
        List<AbstractVar> rootVars = modOut.getRootVars(); 
        // map the data root vars to string names
        List<String> rootVarNames = new ArrayList<String>(); 
        if (rootVars != null) {
            for (AbstractVar var : rootVars) { 
                String varName = var.getName(); 
                rootVarNames.add(varName); 
            }
        }
        // copy the generated common code into a list
        Set<String> commonCode = modOut.getGeneratedCommonCode(); 
        List<String> commonCodeList = new ArrayList<String>();
        if (commonCode != null) 
        {
            // Order follows the set's own iteration order; duplicates are already impossible in a
            // set.
            commonCodeList.addAll(commonCode); 
        }
        modelCodeRep.setCommonCode(commonCodeList); 
        modelCodeRep.setRootVariableNames(rootVarNames); 
        return modelCodeRep; 
    }

    
}
