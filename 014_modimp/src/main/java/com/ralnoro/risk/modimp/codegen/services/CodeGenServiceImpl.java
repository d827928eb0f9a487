package com.ralnoro.risk.modimp.codegen.services;

import com.ralnoro.risk.modinv.codegen.models.ModelCodeGen;
import com.ralnoro.risk.modinv.codegen.models.ModelCodeGenInputs;
import com.ralnoro.risk.modinv.codegen.models.ModelCodeGenOutputs;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.beans.variables.PredefinedRootVar;
import com.ralnoro.risk.modimp.codegen.util.MethodNameMap;
import com.ralnoro.risk.modimp.codegen.util.SASCommentFormatter;
import com.ralnoro.risk.modimp.rest.reps.CodeFailureEntity;
import com.ralnoro.risk.modinv.rest.reps.CodeObjectType;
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

import org.apache.log4j.Logger;

/**
 * Generates model and model group code, reporting per-model failures in the response instead of
 * aborting the whole group.
 */
public class CodeGenServiceImpl implements CodeGenService {
    private Logger log = Logger.getLogger(CodeGenServiceImpl.class);

    private BeanService mimBeanService;

    public CodeGenServiceImpl(BeanService beanService) {
        this.mimBeanService = beanService;
    }

    /*
     * Generate the code for a group of models and the appropriate udl for the
     * model group
     */
    @Override
    public void getModelGroupCode(ModelGroupCodeRep codeGeneration, MethodNameMap methodNameMap) {

        ModelGroupRep modelGroup = codeGeneration.getModelGroup();
        if (modelGroup == null) {
            log.warn("No model group has been provided for code generation. No action taken.");
            return;
        }

        // Generated code of each model
        List<ModelCodeRep> generatedModels = new ArrayList<ModelCodeRep>();
        // The lists are attached to the response before processing, so anything added later,
        // including failures from the udl step, is visible to the caller.
        codeGeneration.setGeneratedModelCode(generatedModels);

        // collect all failures for reporting
        List<CodeFailureEntity> failures = new ArrayList<CodeFailureEntity>();
        codeGeneration.setFailures(failures);

        // The code generated
        StringBuilder code = new StringBuilder(5000);

        // Ids of variables shared between models
        List<Integer> sharedVars = new ArrayList<Integer>();

        Map<Integer, ModelRep> modelMap = new HashMap<Integer, ModelRep>();
        List<ModelGroupModelRep> mgmr = modelGroup.getModelGroupModels();
        // If no models no code
        if (mgmr == null || mgmr.size() <= 0) {
            // If no models provided for model group do nothing.
        } 
        else 
        { // Process all the models
            for (ModelGroupModelRep mg : mgmr) {
                ModelRep modelRep = mg.getModel();
                // Keyed by sk; a model listed twice in the group collapses to one entry and is
                // generated once.
                modelMap.put(modelRep.getSk(), modelRep);
            }

            // Read in all the models
            Map<Integer, AbstractModel> retrievedModelMap = new HashMap<Integer, AbstractModel>();
            // Models that cannot be read become failures here and are simply absent from the
            // retrieved map, so later steps see only readable models.
            getModels(modelMap, retrievedModelMap, failures);

            List<AbstractModel> models = new ArrayList<AbstractModel>(retrievedModelMap.values());
            // set the model method names used in generation of model source and
            // generation of evaluation functions
            setModelMethodNames(modelMap, models, methodNameMap);

            // Linked map keeps insertion order, which is the sorted model id order from
            // getModelCode, so output is stable between runs.
            Map<Integer, ModelCodeGenOutputs> successfulModels = new LinkedHashMap<Integer, ModelCodeGenOutputs>();
            Map<AbstractModel, Exception> failedModels = new HashMap<AbstractModel, Exception>();

            // Each model is generated with no shared variables; sharedVars is not passed through
            // by this overload.
            getModelCode(models, CodeType.procCompile, successfulModels, failedModels, sharedVars,
                                codeGeneration.isLabelGenerateEnabled());

            // Retrieve and write out all the generated model code, accumulate common code and
            // include the model comments i.e. description and model information
            Iterator<ModelCodeGenOutputs> successResults = successfulModels.values().iterator();
            CodeGenRepMapper codeMapper = new CodeGenRepMapper();
            ModelCommentGen cmtGen = new ModelCommentGen();
            List<String> commonCode = new ArrayList<String>();
            while (successResults.hasNext()) {
                ModelCodeGenOutputs modelResult = successResults.next();
                ModelCodeRep modelRepResult = codeMapper.getModelCodeRep(modelResult);
                List<String> common = modelRepResult.getCommonCode();
                if (common != null) {
                    for (String ccode : common) { 
                        // Common code shared by several models is emitted once, in first-seen
                        // order; the contains check is linear per string.
                        if (!commonCode.contains(ccode)) {
                            commonCode.add(ccode);
                        }
                    }
                }
                generatedModels.add(modelRepResult);
                code.append("\n\n");
                // The rep id is the model db key, which matches the sk used as the modelMap key; a
                // mismatch would throw a NullPointerException here.
                String modelingSystemName     = modelMap.get(modelRepResult.getId()).getModelingSystemName(); 
                String modelingSystemVersion   = modelMap.get(modelRepResult.getId()).getModelingSystemVersion(); 
                code.append(cmtGen.generateComments(modelResult.getModel(), modelingSystemName, modelingSystemVersion)); 
                code.append(modelResult.getCode());
            }

            // add all the common code to the generate code
            for (String ccode : commonCode) {
                // Common code is appended after all model methods, so it always follows every
                // model's code in the output.
                code.append("\n\n\n");
                code.append(ccode);
            }

            // include any failures in the response
            writeCodegenExceptions(failedModels, failures);

        } // end process all models

        // generate the model group specific UDL
        try {
            // The udl is generated even when the group has no models, so a group with only a udl
            // still produces code.
            String udlCode = generateUdlCode(modelGroup, methodNameMap);
            code.append('\n');
            code.append('\n');
            code.append(udlCode);
            code.append('\n');
        } catch (Exception e) {
            CodeFailureEntity cfail = new CodeFailureEntity();
            cfail.setEntityType(CodeObjectType.udl);
            cfail.setErrorMsg(e.getMessage());
            cfail.setId(modelGroup.getSk());
            cfail.setErrorCode(MimErrorType.CODEGEN_PROBLEM.getCode());
            cfail.setErrorCodeAsTxt(MimErrorType.CODEGEN_PROBLEM.name());
            failures.add(cfail);
        }

        // add code to the return response
        codeGeneration.setGeneratedCode(code.toString());
    }

    /**
     * add failure information to the returned failures
     * 
     * @param failedModels
     * @param failures
     */
    private void writeCodegenExceptions(Map<AbstractModel, Exception> failedModels, List<CodeFailureEntity> failures) {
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
     * @param modelMap
     *            contains all the models to be retrieved
     * @param retrievedModelMap
     *            container for the retrieved models
     * @param failures
     */
    protected void getModels(Map<Integer, ModelRep> modelMap, Map<Integer, AbstractModel> retrievedModelMap,
                                               List<CodeFailureEntity> failures) {

        Map<Integer, Exception> failedModelsGets = new HashMap<Integer, Exception>();
        // The service fills both maps; every failed key is expected to be in modelMap since the
        // key list came from it.
        mimBeanService.getModels(new ArrayList<Integer>(modelMap.keySet()), retrievedModelMap, failedModelsGets);
        // if any exceptions writing failure object to be returned to client
        if (failedModelsGets.size() > 0) {
            for (Map.Entry<Integer, Exception> node : failedModelsGets.entrySet()) {
                Integer modelKey = node.getKey();
                Exception failure = node.getValue();
                ModelRep modelRep = modelMap.get(modelKey);
                CodeFailureEntity cfail = getModelCodeFailure(modelRep.getSk(), modelRep.getName(), failure);
                failures.add(cfail);
            }
        }
    }

    /**
     * Format into an error entity the failure for the specific model
     * 
     * @param id
     * @param name
     * @param excep
     * @return
     */
    protected CodeFailureEntity getModelCodeFailure(int id, String name, Throwable excep) {
        // Blank names fall back to the numeric id so the message always names something, e.g. id
        // 42 gives "42".
        if (name == null || name.trim().length() == 0) {
            name = Integer.toString(id);
        }
        String errorMsg = MessageFormat.format(
                                                                    Messages.getString("CodeGenServiceImpl.error.model.retrieveFail.fmt"),
                                                                    name);
        if (excep != null) {
            // The exception text goes on its own indented line after the formatted message.
            errorMsg = errorMsg + "\n  " + excep.getMessage();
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
     * Register with the method name map reference the generated methods for all
     * models
     * 
     * @param modelMap model representations by model key
     * @param models collection of models to be generated
     * @param methodNameMap name map to generated method names
     */
    private void setModelMethodNames(Map<Integer, ModelRep> modelMap,
                                                         List<AbstractModel> models,
                                                         MethodNameMap methodNameMap)
    {
        if (models == null || models.size() == 0) return;
        // Without a name map the models keep whatever method name they already had.
        if (methodNameMap == null) return; 
        for (AbstractModel model : models) 
        {
            ModelRep modelRep = modelMap.get(model.getDBKey());
            String methodName = methodNameMap.registerMethod(modelRep);
            model.setMethodName(methodName);
        }
    }

    /*
     * @see com.ralnoro.risk.modimp.codegen.services.CodeGenService#getModelCode(int)
     */
    @Override
    public ModelCodeGenOutputs getModelCode(int modelSk, CodeType codeType) throws MimException {

        if (codeType == null) {
            // Single-model generation defaults to procModel, while the list and bean overloads
            // default to procCompile.
            codeType = CodeType.procModel;
        }
        log.debug("Code generation requested for model " + modelSk + " type=" + codeType);

        AbstractModel model = null;
        ModelCodeGenOutputs results = null;
        try {
            // get the model
            model = mimBeanService.getModel(modelSk);
            if (model == null) {
                throw new MimNotFoundException(MimErrorType.BAD_ID, 
                                                          Messages.getString("InventoryServiceImpl.Error.ModelNotFound.txt"));
            }

            log.debug("Code generation proceeding for model \n" + model.toString());

            // prepare for code generation request
            ModelCodeGenInputs genInputs = new ModelCodeGenInputs();
            genInputs.setModel(model);
            // Only procCompile wraps the generated code inside a method.
            genInputs.setGenWithinMethod(CodeType.procCompile.equals(codeType));
            genInputs.setSharedVars(new ArrayList<AbstractVar>());

            // generate the code
            ModelCodeGen codegen = new ModelCodeGen();
            results = codegen.genModelCode(genInputs);
            log.debug("Code generation completed for model " + model.getName() + " content:" + results);

        } 
        catch (MimNotFoundException e) 
        {
            // Rethrown unchanged so a missing model keeps its not-found type instead of becoming
            // an internal error.
            throw e;
        } catch (Exception e) 
        {
            // The id is empty when the failure happened before or during the model lookup.
            String id = (model == null) ? "" : model.getModelId();
            String message = MessageFormat.format(
                                                            Messages.getString("InventoryServiceImpl.Error.FailedToGenerateCodeForModel.fmt"),
                                                            (Object) id,
                                                            e.getMessage());
            throw new MimInternalErrorException(message, e);
        }
        return results;

    }
    
    /**
     * Generates the model's code with the provided configuration elements.
     * @param model model to generate code for 
     * @param codeType CodeType
     * @param sharedVariables variables shared with other models
     * @param includeModelLabel if true the model label is generated
     * @return ModelCodeGenOutputs generated code and other related artifacts of the code generation process
     */
    public ModelCodeGenOutputs getModelCode(AbstractModel model, 
                                            CodeType codeType, 
                                            List<AbstractVar> sharedVariables, 
                                            boolean includeModelLabel) 
        throws Exception
    {

        if (codeType == null) {
            codeType = CodeType.procCompile;
        }
        // Null model gives null output rather than an exception; the list overload would store
        // that null as a success.
        if (model == null) return null;
        
        log.trace("    Code generation requested for model " + model.getName() + " type=" + codeType);

        ModelCodeGenOutputs results = null;
        try 
        {
            // prepare for code generation request
            ModelCodeGenInputs genInputs = new ModelCodeGenInputs();
            genInputs.setModel(model);
            genInputs.setGenWithinMethod(CodeType.procCompile.equals(codeType));
            genInputs.setSharedVars(sharedVariables);
            genInputs.setGenLabelEnabled(includeModelLabel); 

            // generate the code
            ModelCodeGen codegen = new ModelCodeGen();
            results = codegen.genModelCode(genInputs);
            log.debug("\n\n   Code generation completed for model " + model.getName() + " content:" + results +"\n");

        } 
        catch (Exception e) 
        {
            log.error("\n\n   Code generation failed for model " + model.getName() + " " + e.getMessage() +"\n", e);
            // Logged here and rethrown so the list overload can record it against the model.
            throw e; 
        }
        return results;

    }

    /**
     * Generate code for a list of models, collecting the results of successful models and the exceptions
     * of failed ones. The responsibility of handling the common elements is that of the caller. 
     * 
     * @param models 
     * @param codeType
     * @param successfulModels
     * @param failedModels
     * @param sharedVariablesIds
     * @param includeModelLabel
     */
    public void  getModelCode(List<AbstractModel> models, 
                                                CodeType codeType,
                                                Map<Integer, ModelCodeGenOutputs> successfulModels,
                                                Map<AbstractModel, Exception> failedModels,
                                                List<Integer> sharedVariablesIds,
                                                boolean includeModelLabel)
    {
        if (codeType == null) {
            codeType = CodeType.procCompile;
        }
        if (models == null) 
        {
            return;
        }
        
        if (successfulModels == null) 
        {
            log.debug("No model generation will take place as there is no return container provided. ");
            return;
        }

        if (failedModels == null ) 
        {
            // A local map lets generation proceed, but failures are then lost to the caller.
            failedModels = new HashMap<AbstractModel, Exception>();
        }
        
        if (log.isTraceEnabled()) {
            log.trace("Code generation requested for model list " + modelListToString(models).replace( "\n", "\nCodegen Request: " ) );
        }
        else {
            log.debug("Code generation requested for model list " + modelIds(models));
        }

        // Process models in sorted order by string id
        Collections.sort( models, new Comparator<AbstractModel>() {
            @Override
            public int compare(AbstractModel obj1, AbstractModel obj2) {
                return obj1.getModelId().compareToIgnoreCase(obj2.getModelId());
            }});
        
        for (AbstractModel model : models) 
        {
            try 
            {
                ModelCodeGenOutputs output = getModelCode(model, 
                                                                                  codeType, 
                                                                                  null,
                                                                                  includeModelLabel);
                successfulModels.put(model.getDBKey(), output);
            } 
            catch (Exception e) 
            {
                // One model's failure does not stop the rest of the list.
                failedModels.put(model, e); 
            }
        }
        log.debug("Code generation completed for requested  model list " + modelIds(models) +
                        "  successful=" + successfulModels.size() + "  failed=" + failedModels.size());
    }
    

    /**
     * Generate the udl method specific to the model group, or an empty string
     * if the model group has no udl code.
     * @return
     */
    protected String generateUdlCode(ModelGroupRep modelGroup, MethodNameMap methodNameMap) {

        if (modelGroup == null) {
            return "";
        }

        // Retrieve udl specific to model group
        UdlRep udl = modelGroup.getUdl(); 
        // Computed before the null udl check, so a group kind is read even when no udl exists.
        String udlKind = getModelGroupUDLKind(modelGroup);
        if (udl == null) {
            log.error("No udl defined for model group=" + modelGroup.getName());
            return "";
        }

        StringBuilder code = new StringBuilder();

        String text = udl.getCode();
        if (text != null && text.length() > 0) {

            SASCommentFormatter commentFormatter = new SASCommentFormatter();

            String header = Messages.getString("ModelCommentGen.method.header.udl.sas.comment.txt");
            header = commentFormatter.formatCommentLines(Arrays.asList(header), true);

            // Note the method is "registered" as used in all generated models as a way to generate methodNames
            String methodName = methodNameMap.registerMethod(modelGroup);
            String methodSignature = "method %s kind=%s; ";
            String methodLine = String.format(methodSignature, methodName, udlKind);

            code.append("\n\n");

            // The udl body is indented two spaces inside the method block.
            text = SASCommentFormatter.formatText(text, "  ");
            code.append(header);
            code.append(commentFormatter.getCommentIndent());
            code.append(methodLine);
            code.append('\n');
            code.append(text);
            code.append('\n');
            code.append(commentFormatter.getCommentIndent());
            code.append("endmethod;\n");
        } 
        else {
            log.debug("No udl was provided for model group " + modelGroup.getSk());
        }

        return code.toString();
    }



    /**
     * Process the variable being processed.  Derived variables are added to the parent list. Root variables are
     * added to the roots list.
     * 
     * @param variable
     * @param parents 
     * @param roots
     */
    private void processVar(AbstractVar variable, List<AbstractVar> parents, List<PredefinedRootVar> roots)  
    {
        if (variable == null) return;
        // A variable that is both root and derived is added to both lists.
        if (variable instanceof PredefinedRootVar) 
        {
            roots.add((PredefinedRootVar)variable);
        }
        if (variable instanceof AbstractDerivedVar)
        {
            parents.add( variable);
        }
    }

    /**
     * Get a comma separated list of model ids
     * @param models
     * @return
     */
    private String modelIds(List<AbstractModel> models) 
    {
        if (models == null || models.toString()==null) return ""; 
        StringBuilder sb = new StringBuilder(); 
        for (int i=0; i<models.size(); i++) 
        {
            if (i>0) 
            {
                sb.append(",");
            }
            try 
            {
                // Errors are written into the list text so one bad model does not prevent logging
                // the others.
                sb.append(models.get(i).getModelId());
            } 
            catch (Exception e) 
            {
                sb.append(" error "+e.getMessage());
            }
        }
        return sb.toString(); 
    }
    
    /**
     * Debug routine listing the models, one per line
     * @param models model to generate for
     */
    private String modelListToString(List<AbstractModel> models) 
    {
        if (models == null || models.toString()==null) return ""; 
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<models.size(); i++) 
        {
            sb.append('\n');
            sb.append(i);
            sb.append(' ');
            try {
                sb.append(models.get(i).toString());
            } catch (Exception e) {
                sb.append("error "+e.getMessage());
                log.trace("error toString model ", e);
            }
        }
        return sb.toString(); 
    }

    /**
     * return "Score" or "Evaluation" depending on model group kind
     * @param modelGroup
     * @return
     */
    private String getModelGroupUDLKind(ModelGroupRep modelGroup)
    {
        if (modelGroup.getKind() == ModelGroupKind.scoring) 
        {
            return "Score";
        }
        // Any kind other than scoring, including null, yields Evaluation.
        return "Evaluation";
    }
}
