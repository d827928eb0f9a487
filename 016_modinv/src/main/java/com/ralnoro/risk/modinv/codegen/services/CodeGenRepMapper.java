/*
 * Copies a model's identity fields and generated code from code-generation outputs into a new
 * ModelCodeRep. The interval is added only for time-series models, root variables are reduced to
 * their names, and the common-code set becomes a list.
 */
package com.ralnoro.risk.modinv.codegen.services;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.TimeSeriesModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.codegen.models.ModelCodeGenOutputs;
import com.ralnoro.risk.modinv.rest.reps.ModelCodeRep;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CodeGenRepMapper {
	/**
	 * maps the code generation outputs to a full model code rep
	 * @param outputs
	 * @return the model code rep
	 */
	public ModelCodeRep getModelCodeRep(ModelCodeGenOutputs outputs) {

		ModelCodeRep rep = new ModelCodeRep();
		AbstractModel model = outputs.getModel();
		// map values for baseline fields
		rep.setName(model.getName());
		rep.setModelId(model.getModelId());
		rep.setId(model.getDBKey());
		rep.setDescription(model.getDesc());
		rep.setCode(outputs.getCode());
		// timeSeries fields
		if (model instanceof TimeSeriesModel) {
			rep.setInterval(outputs.getInterval());
		}
		// map root vars
		List<AbstractVar> rootVars = outputs.getRootVars();
		List<String> rootVarNames = new ArrayList<String>();
		// A null root-variable list gives an empty name list rather than null.
		if (rootVars!=null){
			for (AbstractVar rootVar : rootVars){
				String name = rootVar.getName();
				rootVarNames.add(name);
			}
		}
		Set<String> commonCode = outputs.getGeneratedCommonCode();
		List<String> commonCodeList = new ArrayList<String>();
		// The list follows the set's iteration order, and a null set gives an empty list.
		if (commonCode!=null){
			commonCodeList.addAll(commonCode);
		}
		rep.setCommonCode(commonCodeList);
		
		rep.setRootVarNames(rootVarNames);
		
		return rep;
	}
}
