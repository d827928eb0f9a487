/*
 * Copies one model's code generation outputs into a ModelCodeRep. It takes the identity and
 * description from the model, plus the generated code, the interval only for time series models,
 * the root variable names and the common code as a list. Null root variable or common code
 * collections become empty lists, so both list fields are always set.
 */
package com.ralnoro.risk.modimp.codegen.services;

import com.ralnoro.risk.codegen.ModelCodeGenOutputs;
import com.ralnoro.risk.codegen.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.models.TimeSeriesModel;
import com.ralnoro.risk.codegen.beans.variables.AbstractVar;
import com.ralnoro.risk.modimp.services.model.reps.ModelCodeRep;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Converter mapping the generated code representations from ModelImport code generation component to the internal data
 * representations. Allows the rest of imp services to not bind tightly to the code generation services.
 */
public class CodeGenRepMapper {
    public CodeGenRepMapper() {
        super();
    }

    public ModelCodeRep getModelCodeRep(ModelCodeGenOutputs outputs) {
        ModelCodeRep modelCodeRep = new ModelCodeRep();
        AbstractModel model = outputs.getModel();
        modelCodeRep.setName(model.getName());
        modelCodeRep.setModelId(model.getModelId());
        // The rep's id is the model's database key, kept apart from the model id string set just
        // above.
        modelCodeRep.setId(model.getDBKey());
        modelCodeRep.setDescription(model.getDesc());
        modelCodeRep.setCode(outputs.getCode());
        // Other model kinds leave the interval unset on the rep.
        if (model instanceof TimeSeriesModel) {
            modelCodeRep.setInterval(outputs.getInterval());
        }

        List<AbstractVar> rootVars = outputs.getRootVars();
        List<String> rootVarNames = new ArrayList<String>();
        // A null root variable list leaves the name list empty instead of null.
        if (rootVars != null) {
            for (AbstractVar rootVar : rootVars) {
                String name = rootVar.getName();
                rootVarNames.add(name);
            }
        }
        
        // Common code arrives as a set, so the copied list has no duplicates and keeps the set's
        // own iteration order.
        Set<String> commonCode = outputs.getGeneratedCommonCode();
        List<String> commonCodeList = new ArrayList<String>();
        if (commonCode != null) {
            commonCodeList.addAll(commonCode);
        }
        modelCodeRep.setCommonCode(commonCodeList);
        
        modelCodeRep.setRootVarNames(rootVarNames);
        return modelCodeRep;
    }

}
