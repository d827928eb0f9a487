package com.ralnoro.risk.modimp.codegen.services;

import com.ralnoro.risk.codegen.ModelCodeGen;
import com.ralnoro.risk.codegen.ModelCodeGenInputs;
import com.ralnoro.risk.codegen.ModelCodeGenOutputs;
import com.ralnoro.risk.codegen.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.codegen.beans.variables.AbstractVar;
import com.ralnoro.risk.codegen.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.codegen.beans.variables.PredefinedRootVar;
import com.ralnoro.risk.modimp.codegen.util.MethodNameMap;
import com.ralnoro.risk.modimp.codegen.util.SASCommentFormatter;
import com.ralnoro.risk.modimp.rest.reps.CodeFailureEntity;
import com.ralnoro.risk.modimp.rest.reps.CodeObjectType;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.model.BeanService;
import com.ralnoro.risk.modimp.services.model.reps.ModelCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class for generating code from model requests.
 * 
 */
public class CodeGenServiceImpl implements CodeGenService {
    private Logger log = Logger.getLogger(CodeGenServiceImpl.class);

    private BeanService mimBeanService;

    public CodeGenServiceImpl(BeanService beanService) {
        this.mimBeanService = beanService;
    }

    /**
     * @see com.ralnoro.risk.modimp.codegen.services.CodeGenService#getModelGroupCode
     */
    @Override
    public void getModelGroupCode(ModelGroupCodeRep codeGeneration, MethodNameMap methodNameMap) {

        // Without a model group nothing is set on codeGeneration, not even the empty result and
        // failure lists.
        ModelGroupRep modelGroup = codeGeneration.getModelGroup();
        if (modelGroup == null) {
            log.warn("No model group has been provided for code generation. No action taken.");
            return;
        }

        // The result and failure lists are attached before any work, so callers see them filled in
        // even when generation fails part way.
        List<ModelCodeRep> generatedModels = new ArrayList<ModelCodeRep>();
        codeGeneration.setGeneratedModelCode(generatedModels);

        List<CodeFailureEntity> failures = new ArrayList<CodeFailureEntity>();
        codeGeneration.setFailures(failures);

        // gather generated code and write it out
        StringBuilder code = new StringBuilder(5000);
        List<Integer> sharedVars = new ArrayList<Integer>();
        Map<Integer, ModelRep> modelMap = new HashMap<Integer, ModelRep>();
        List<ModelGroupModelRep> mgmr = modelGroup.getModelGroupModels();
        // With no models in the group, only the UDL method is generated.
        if (mgmr != null && mgmr.size() > 0) {  
            for (ModelGroupModelRep mg : mgmr) {
                ModelRep modelRep = mg.getModel();
                // Keyed by the model's id. A duplicate id keeps the last ModelRep, so each model
                // is fetched and generated once.
                modelMap.put(modelRep.getId(), modelRep);
            }
            
            Map<Integer, AbstractModel> retrievedModelMap = new HashMap<Integer, AbstractModel>();
            getModels(modelMap, retrievedModelMap, failures);
            // Method names must be registered before generation, because the generator reads the
            // method name off each model.
            List<AbstractModel> models = new ArrayList<AbstractModel>(retrievedModelMap.values());
            setModelMethodNames(modelMap, models, methodNameMap);
            // A LinkedHashMap keeps the sorted order from getModelCode, so model code is appended
            // in model id order.
            Map<Integer, ModelCodeGenOutputs> successfulModels = new LinkedHashMap<Integer, ModelCodeGenOutputs>();
            Map<AbstractModel, Exception> failedModels = new HashMap<AbstractModel, Exception>();
            getModelCode(models,
                         CodeType.procCompile,
                         successfulModels,
                         failedModels,
                         sharedVars,
                         codeGeneration.isLabelGenerateEnabled());

            // define the defined methods in the generated model code
            Iterator<ModelCodeGenOutputs> successResults = successfulModels.values().iterator();
            CodeGenRepMapper codeMapper = new CodeGenRepMapper(); // converts
            // codegen
            // internal
            // representations
            // to MIM
            // representations
            ModelCommentGen cmtGen = new ModelCommentGen(); // general purpose
            // comment
            // generator for
            // methods.
            List<String> commonCode = new ArrayList<String>();// aggregates
            // the
            // common
            // code
            // generated
            // from model
            // generation
            // without duplicates
            while (successResults.hasNext()) {
                // Common code is deduplicated by string equality across models and appended once
                // after all model code. A list contains check is linear, which is fine for small
                // counts.
                ModelCodeGenOutputs modelResult = successResults.next();
                ModelCodeRep modelRepResult = codeMapper.getModelCodeRep(modelResult);
                List<String> common = modelRepResult.getCommonCode();
                if (common != null) {
                    for (String ccode : common) {
                        if (!commonCode.contains(ccode)) {
                            commonCode.add(ccode);
                        }
                    }
                }

                generatedModels.add(modelRepResult);
                code.append("\n\n");
                // generate header comment blocks for each model
                String modelingSystemName = modelMap.get(modelRepResult.getId()).getModelingSystemNameForCodeGen();
                String modelingSystemVersion = modelMap.get(modelRepResult.getId()).getModelingSystemVersionForCodeGen();
                code.append(cmtGen.generateComments(modelResult.getModel(),
                                                    modelingSystemName,
                                                    modelingSystemVersion));
                // add the sas code
                code.append(modelResult.getCode());
            }

            for (String ccode : commonCode) {
                code.append("\n\n\n");
                code.append(ccode);
            }

            // Model generation failures are recorded after fetch failures, so fetch errors come
            // first in the failure list.
            writeCodegenExceptions(failedModels, failures);
        }

        // write out the udl method
        try {
            // generate the udl code
            String udlCode = generateUdlCode(modelGroup, methodNameMap);
            code.append('\n');
            code.append('\n');
            code.append(udlCode);
            code.append('\n');
        } catch (Exception e) {
            CodeFailureEntity cfail = new CodeFailureEntity();
            cfail.setEntityType(CodeObjectType.udl);
            cfail.setErrorMsg(e.getMessage());
            cfail.setId(modelGroup.getId());
            cfail.setErrorCode(MimErrorType.CODEGEN_PROBLEM.getCode());
            cfail.setErrorCodeAsTxt(MimErrorType.CODEGEN_PROBLEM.name());
            failures.add(cfail);
        }

        // set the generated code
        codeGeneration.setGeneratedCode(code.toString());
    }

    /**
     * Adds one model failure entry per failed model, using the model's DB key and name.
     */
    private void writeCodegenExceptions(Map<AbstractModel, Exception> failedModels, List<CodeFailureEntity> failures) {
        // collect all failed models
        if (failedModels.size() > 0) {
            for (Map.Entry<AbstractModel, Exception> node : failedModels.entrySet()) {
                AbstractModel model = node.getKey();
                Exception failure = node.getValue();
                CodeFailureEntity cfail = getModelCodeFailure(model.getDBKey(), model.getName(), failure);
                failures.add(cfail);
            }
        }

    }

    /**
     * Based on the modelMap, retrieves models from the BeanService and place into retrievedModelMap
     * 
     * @param modelMap - mappings of model ids (int) to model representation. (ModelRep)
     * @param retrievedModelMap - place to retrieve all entities that were succesfully retrieved. (AbstractModel)
     * @param failures - place to retrieve all exceptions with respective entity ids.
     */
    protected void getModels(Map<Integer, ModelRep> modelMap,
                             Map<Integer, AbstractModel> retrievedModelMap,
                             List<CodeFailureEntity> failures) {

        // Every id the bean service reports as failed must be a key of modelMap. Otherwise
        // modelRep is null.
        Map<Integer, Exception> failedModelsGets = new HashMap<Integer, Exception>();
        mimBeanService.getModels(new ArrayList<Integer>(modelMap.keySet()), retrievedModelMap, failedModelsGets);

        if (failedModelsGets.size() > 0) {
            for (Map.Entry<Integer, Exception> node : failedModelsGets.entrySet()) {
                Integer modelKey = node.getKey();
                Exception failure = node.getValue();
                ModelRep modelRep = modelMap.get(modelKey);
                CodeFailureEntity cfail = getModelCodeFailure(modelRep.getId(), modelRep.getName(), failure);
                failures.add(cfail);
            }
        }
    }

    /**
     * Generates a CodeFailureEntity object based on the input parameters.
     * 
     * @param id Key of the failed model.
     * @param name Name of the failed model; the id is used when it is blank.
     * @param excep Cause of the failure, may be null.
     * @return The failure entry for the model.
     */
    protected CodeFailureEntity getModelCodeFailure(int id, String name, Throwable excep) {
        // A blank or whitespace-only name falls back to the numeric id, so the message always
        // names something. For example, id 42 with name "  " gives "42".
        if (name == null || name.trim().length() == 0) {
            name = Integer.toString(id);
        }
        String errorMsg = java.text.MessageFormat.format(Messages.getString("CodeGenServiceImpl.error.model.retrieveFail.fmt"),
                                                         name);
        if (excep != null) {
            errorMsg += "\n  " + excep.getMessage();
        }
        CodeFailureEntity centry = new CodeFailureEntity();
        centry.setEntityType(CodeObjectType.model);
        centry.setErrorMsg(errorMsg);
        centry.setId(id);
        MimErrorType er = MimErrorType.CODEGEN_PROBLEM;
        centry.setErrorCode(er.getCode());
        centry.setErrorCodeAsTxt(er.name());
        return centry;
    }

    /**
     * Registers a method name for each retrieved model and stores it on the model. A null name map
     * leaves the models without method names.
     */
    private void setModelMethodNames(Map<Integer, ModelRep> modelMap,
                                     List<AbstractModel> models,
                                     MethodNameMap methodNameMap) {
        if (models == null || models.size() == 0) {
            return;
        } // nothing to do
        if (methodNameMap == null) {
            return; // nothing to do
        }

        for (AbstractModel model : models) {
            String modelID = model.getModelId();
            // Models are matched to their ModelRep by DB key. This assumes the bean service
            // returns models under the same ids that were requested.
            ModelRep modelRep = modelMap.get(model.getDBKey());
            String modelingSystemName = modelRep.getModelingSystemNameForCodeGen();
            String mdoelingSystemVersion = modelRep.getModelingSystemVersionForCodeGen();
            String methodName = methodNameMap.registerMethod(MethodNameMap.MethodSourceType.model,
                                                             modelID,
                                                             modelingSystemName,
                                                             mdoelingSystemVersion);
            model.setMethodName(methodName);
        }
    }

    /**
     * @see com.ralnoro.risk.modimp.codegen.services.CodeGenService#getModelCode(int, CodeType)
     */
    @Override
    public ModelCodeGenOutputs getModelCode(int modelSk, CodeType codeType) throws MimException {
        // This single-model entry defaults to procModel, unlike the list variant, which defaults
        // to procCompile.
        if (codeType == null) {
            codeType = CodeType.procModel;
        }
        log.debug("Code generation requested for model " + modelSk + " type=" + codeType);
        // get the model
        AbstractModel model = null;
        ModelCodeGenOutputs results = null;
        try {
            model = mimBeanService.getModel(modelSk);

            if (model == null) {
                throw new MimNotFoundException(MimErrorType.BAD_ID,
                        Messages.getString("InventoryServiceImpl.Error.ModelNotFound.txt"));
            }

            log.debug("Code generation proceeding for model \n" + model.toString());

            // the rest is just glue logic to the codegen engine
            ModelCodeGenInputs genInputs = new ModelCodeGenInputs();
            genInputs.setModel(model);
            // Only procCompile generates the code inside a method.
            genInputs.setGenWithinMethod(CodeType.procCompile.equals(codeType));
            genInputs.setSharedVars(new ArrayList<AbstractVar>());

            ModelCodeGen codegen = new ModelCodeGen();
            results = codegen.genModelCode(genInputs);

            log.debug("Code generation completed for model " + model.getName() + " content:" + results);

        } catch (MimNotFoundException e) {
            throw e;
        } catch (Exception e) {
            String id = model != null ? model.getModelId() : Integer.toString(modelSk);
            String message = MessageFormat.format(Messages.getString("InventoryServiceImpl.Error.FailedToGenerateCodeForModel.fmt"),
                                                  id,
                                                  e.getMessage());
            throw new MimInternalErrorException(message);
        }
        return results;
    }

    /**
     * Generates the code for a single model.
     * 
     * @param model The model to generate code for. If null, null is returned.
     * @param codeType The type of code generation; defaults to procCompile.
     * @param sharedVariables Shared variables passed to the code generation engine.
     * @param includeModelLabel Flag if code generation should add labels to the generated model expression result.
     * @return The code generation results for the model.
     */

    public ModelCodeGenOutputs getModelCode(AbstractModel model,
                                            CodeType codeType,
                                            List<AbstractVar> sharedVariables,
                                            boolean includeModelLabel) throws Exception {
        // Defaults to procCompile. Any engine exception is logged and rethrown to the caller.
        if (codeType == null) {
            codeType = CodeType.procCompile;
        }

        if (model == null) {
            return null;
        }

        log.trace("    Code generation requested for model " + model.getName() + " type=" + codeType);
        ModelCodeGenOutputs results = null;

        try {

            // the rest is just glue logic to the codegen engine
            ModelCodeGenInputs genInputs = new ModelCodeGenInputs();
            genInputs.setModel(model);
            genInputs.setGenWithinMethod(CodeType.procCompile.equals(codeType));
            genInputs.setSharedVars(sharedVariables);
            genInputs.setGenLabelEnabled(includeModelLabel);

            ModelCodeGen codegen = new ModelCodeGen();
            results = codegen.genModelCode(genInputs);

            log.debug("\n\n   Code generation completed for model " + model.getName() + " content:" + results + "\n");
        } catch (Exception e) {
            log.error("\n\n   Code generation failed for model " + model.getName() + " " + e.getMessage() + "\n", e);
            throw e;
        }
        return results;
    }

    /**
     * Generates the code for the model list. If a model fails to generate for any reason, it places the entity and the
     * associated thrown exception in as a pair in the failedModels map. If any particular model is
     * successful,successfulModels will contain the generated code. Since some models can fail and others can succeed,
     * this method will not fail but instead may produces zero results. The models are processed in sorted order by
     * their model IDs.
     * 
     * @param models The list of models to examine for code generation. If the list is null, nothing is generated and
     *        no errors results.
     * @param codeType The type of code generation required such as for testing versus running within a method.
     * @param successfulModels Input container for holding generation results. The models are keyed by their DB keys.
     * @param failedModels Input container for failed models. The key for this map is the failed model and the value
     *        is the exception raised while attempting to generate the model content.
     * @param sharedVariablesIds List of shared variable bean ids; currently not used.
     * @param includeModelLabel Flag if code generation should add labels to the generated model expression result.
     */
    public void getModelCode(List<AbstractModel> models,
                             CodeType codeType,
                             Map<Integer, ModelCodeGenOutputs> successfulModels,
                             Map<AbstractModel, Exception> failedModels,
                             List<Integer> sharedVariablesIds,
                             boolean includeModelLabel) {

        if (codeType == null) {
            codeType = CodeType.procCompile;
        }

        if (models == null) {
            return; // nothing to do
        }

        // With no success container nothing runs, so failures are not reported either.
        if (successfulModels == null) {
            log.debug("No model generation will take place as there is no return container provided. ");
            return;
        }

        // A null failure map is replaced locally, so failures are counted but never returned to
        // the caller.
        if (failedModels == null) {
            failedModels = new HashMap<AbstractModel, Exception>();
        }

        if (log.isTraceEnabled()) {
            log.trace("Code generation requested for model list "
                    + modelListToString(models).replace("\n", "\nCodegen Request: "));
        } else {
            log.debug("Code generation requested for model list " + modelIds(models));
        }

        // process the models in order of their model ids
        Collections.sort(models, new Comparator<AbstractModel>() {
            @Override
            public int compare(AbstractModel obj1, AbstractModel obj2) {
                return obj1.getModelId().compareToIgnoreCase(obj2.getModelId());
            }
        });
        for (AbstractModel model : models) {
            try {
                // Shared variables are passed as null here, and sharedVariablesIds is ignored.
                ModelCodeGenOutputs output = getModelCode(model, codeType, null, includeModelLabel);
                // Outputs are keyed by DB key, and a duplicate key overwrites the earlier output.
                successfulModels.put(model.getDBKey(), output);
            } catch (Exception e) {
                failedModels.put(model, e);
            }
        }

        log.debug("Code generation completed for requested  model list " + modelIds(models) + "  successful="
                + successfulModels.size() + "  failed=" + failedModels.size());
    }

    /**
     * Generates a SAS method from the UDL contained within the model group. This generated code is formatted into a
     * comment block with the display name of the udl contained in the header comment.
     * 
     * @param modelGroup The model group to examine for generated code. If the udl is not set on the model group or the
     *        udl is empty, this method will return an empty string, no error raised.
     * @return The SAS method. It will never be null but can be an empty string
     */
    protected String generateUdlCode(ModelGroupRep modelGroup, MethodNameMap methodNameMap) {
        if (modelGroup == null) {
            return "";
        }

        UdlRep udl = modelGroup.getUdl();
        // The kind is computed before the null check, so a null group kind still yields
        // "Evaluation".
        String udlKind = getModelGroupUDLKind(modelGroup);
        if (udl == null) {
            log.error("No udl defined for model group=" + modelGroup.getName());
            return "";
        }

        StringBuilder code = new StringBuilder();
        String text = udl.getText();
        if (text != null && text.length() > 0) {

            SASCommentFormatter commentFormatter = new SASCommentFormatter();
            // build the method header
            String header = Messages.getString("ModelCommentGen.method.header.udl.sas.comment.txt");
            header = commentFormatter.formatCommentLines(Arrays.asList(header), true);

            // record the method name for this udl
            String methodName = methodNameMap.registerMethod(MethodNameMap.MethodSourceType.modelGroup,
                                                             modelGroup.getName(),
                                                             modelGroup.getModelingSystemNameForCodeGen(),
                                                             modelGroup.getModelingSystemVersionForCodeGen());

            // The method line takes the form "method <name> kind=Score; " for scoring groups and
            // kind=Evaluation otherwise.
            String methodSignature = "method %s kind=%s; ";
            String methodLine = String.format(methodSignature, methodName, udlKind);

            code.append("\n\n");
            // add indent before every line
            text = formatUDL(text);
            code.append(header);
            code.append(commentFormatter.getCommentIndent());
            code.append(methodLine);
            code.append('\n');
            code.append(text);
            code.append('\n');
            code.append(commentFormatter.getCommentIndent());
            code.append("endmethod;\n");
        } else {
            log.debug("No udl was provided for model group " + modelGroup.getId());
        }
        return code.toString();
    }

    /**
     * Update the text of the udl to add a four character indent to every line when any non empty line is not already
     * indented.
     * 
     * @param text Text to format
     * @return Format version of the input text. If no formatting is required, the input text is returned.
     */
    private String formatUDL(String text) {

        // first normalize the line endings
        text = SASCommentFormatter.normalizeNewLines(text);

        // String.split drops trailing empty strings, so trailing blank lines are lost when the
        // text is re-indented.
        String lines[] = text.split("\n");
        if (lines.length == 0) {
            return text;
        }

        String indent = "    ";
        final int indentLength = indent.length();
        boolean needsIndent = false;
        for (String line : lines) {
            if (line == null || line.length() == 0) {
                continue;
            }

            int sublength = Math.min(line.length(), indentLength);
            String subsection = line.substring(0, sublength);
            if (subsection.trim().length() == 0) {
                // no indentation
            } else {
                needsIndent = true;
            }
        }

        if (needsIndent == false) {
            return text; // no change required
        }

        StringBuilder sb = new StringBuilder(lines.length * 100);
        for (String line : lines) {
            sb.append('\n');
            sb.append(indent);
            sb.append(line);
        }
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Identifies the list of predefined root variables for this model.
     * 
     * @param vars Variables to examine.
     * @param rootVars Container for the predefined root variables found.
     * @param visited Variables already examined.
     */
    private void populateRootVariables(List<AbstractVar> vars,
                                       List<PredefinedRootVar> rootVars,
                                       Set<AbstractVar> visited) {
        if (vars == null || vars.size() == 0) {
            return;
        }

        // iterate over list to find parents to process next
        List<AbstractVar> parentVars = new ArrayList<AbstractVar>();
        for (AbstractVar var : vars) {
            if (visited.contains(var)) {
                continue;
            }
            visited.add(var);

            if (var instanceof PredefinedRootVar) {
                rootVars.add((PredefinedRootVar) var);
            } else if (var instanceof PiecewiseLinear2dVar) {
                PiecewiseLinear2dVar pdv = (PiecewiseLinear2dVar) var;
                processVar(pdv.getParentVar(), parentVars, rootVars);
                processVar(pdv.getParentVar2(), parentVars, rootVars);
            } else if (var instanceof AbstractDerivedVar) {
                AbstractDerivedVar dv = (AbstractDerivedVar) var;
                processVar(dv.getParentVar(), parentVars, rootVars);
            }
        }

        // process the parents
        populateRootVariables(parentVars, rootVars, visited);
    }

    private void processVar(AbstractVar parentVar, List<AbstractVar> parents, List<PredefinedRootVar> roots) {
        if (parentVar == null) {
            return;
        }
        if (parentVar instanceof PredefinedRootVar) {
            roots.add((PredefinedRootVar) parentVar);
        }

        // Only derived parents are queued for the next level. Other parent types that are not
        // roots are ignored.
        if (parentVar instanceof AbstractDerivedVar) {
            parents.add(parentVar);
        }
    }

    /**
     * Handles generating a comma delimited list of model ids for the model list. This is a diagnostic method that is
     * safe handle partially defined lists
     * 
     * @param models The models to list.
     * @return The comma delimited model ids, or an empty string.
     */
    private String modelIds(List<AbstractModel> models) {
        // Failures from individual models are written into the text instead of being thrown, so
        // logging cannot break generation.
        if (models == null || models.toString() == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < models.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }

            try {
                sb.append(models.get(i).getModelId());
            } catch (Exception e) {
                sb.append(" error " + e.getMessage());
            }
        }
        return sb.toString();

    }

    private String modelListToString(List<AbstractModel> models) {
        if (models == null || models.toString() == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < models.size(); i++) {
            sb.append('\n');
            sb.append(i);
            sb.append(' ');

            try {
                sb.append(models.get(i).toString());
            } catch (Exception e) {
                sb.append("error " + e.getMessage());
                log.trace("error toString model ", e);
            }
        }
        return sb.toString();
    }

    /**
     * Scoring groups produce Score methods, and every other kind produces Evaluation.
     */
    private String getModelGroupUDLKind(ModelGroupRep modelGroup) {
        if (modelGroup.getKind() == ModelGroupKind.scoring) {
            return "Score";
        }
        return "Evaluation";
    }

}
