package com.ralnoro.risk.modinv.codegen.services;

import com.ralnoro.risk.modinv.beans.exceptions.MimLoadDataErrorType;
import com.ralnoro.risk.modinv.beans.exceptions.MimLoadDataException;
import com.ralnoro.risk.modinv.beans.exceptions.MimLoadDataModelNotFound;
import com.ralnoro.risk.modinv.beans.exceptions.MimLoadEnumException;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.LinearModel;
import com.ralnoro.risk.modinv.beans.services.BeanService;
import com.ralnoro.risk.modinv.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.modinv.beans.variables.PredefinedRootVar;
import com.ralnoro.risk.modinv.codegen.models.ModelCodeGen;
import com.ralnoro.risk.modinv.codegen.models.ModelCodeGenInputs;
import com.ralnoro.risk.modinv.codegen.models.ModelCodeGenOutputs;
import com.ralnoro.risk.modinv.rest.reps.CodeFailureEntity;
import com.ralnoro.risk.modinv.rest.reps.CodeObjectType;
import com.ralnoro.risk.modinv.rest.reps.ModelCodeRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupCodeRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupModelRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;
import com.ralnoro.risk.modinv.rest.reps.ModelRep;
import com.ralnoro.risk.modinv.rest.reps.RiskVarTypeEntityRep;
import com.ralnoro.risk.modinv.rest.reps.UdlRep;
import com.ralnoro.risk.modinv.rest.reps.types.RiskVarType;
import com.ralnoro.risk.modinv.services.MimErrorType;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.risk.modinv.services.MimInternalErrorException;
import com.ralnoro.risk.modinv.services.MimNotFoundException;
import com.ralnoro.risk.modinv.util.Messages;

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

public class CodeGenServiceImpl  implements CodeGenService {
    
    private Logger log = Logger.getLogger(CodeGenServiceImpl.class);
       
    /** the mim bean service to be used to retrieve models*/
    BeanService mimBeanService = null;
            
    public CodeGenServiceImpl(BeanService beanService) {
        mimBeanService = beanService;
    }
       
    /**
     * Get the model group code and information for the entity: {@link ModelGroupCodeRep}.
     * The {@link ModelGroupCodeRep} is populated with the generated code. 
     * @param codeGeneration model group code generation where the generated code or failures will be populated.
     */
    @Override
    public void getModelGroupCode(ModelGroupCodeRep codeGeneration) {
        ModelGroupRep modelGroup = codeGeneration.getModelGroup();
        if (modelGroup == null) {
            log.warn("No model group has been provided for code generation. No action taken.");
            return;
        }
        
        // the generated model code rep objects will be populated here and returned as part of codegen return
        List<ModelCodeRep> generatedModels = new ArrayList<ModelCodeRep>();
        codeGeneration.setGeneratedModelCode(generatedModels);
        
        // all the failures encountered during code generation process
        List<CodeFailureEntity> failures = new ArrayList<CodeFailureEntity>();
        codeGeneration.setFailures(failures);
                
        // all the text code will be assembled in here.
        // TODO - consider identifying size so that we can start with the right capacity
        StringBuilder code = new StringBuilder(5000);
        
        // This list stays empty, so every model is generated without shared variables.
        List<Integer> sharedVars = new ArrayList<Integer>(); // TODO - need to retrieve shared vars at the model group level and pass it as part of inputs to model group code generation
        Map<Integer, ModelRep> modelMap = new HashMap<Integer, ModelRep>();
        List<ModelGroupModelRep> mgmr = modelGroup.getModelGroupModels();
        if ((mgmr != null) && (mgmr.size() > 0)) {
        
            for (int i=0; i<mgmr.size(); i++) {
                ModelGroupModelRep mg = mgmr.get(i);
                ModelRep modelRep = mg.getModel();
                // Two entries with the same model id collapse into one map entry; the last rep
                // wins and the model is generated once.
                modelMap.put(modelRep.getId(), modelRep);
            }
            // retrieve the models using the bean service
            Map<Integer, AbstractModel> retrievedModelMap = new HashMap<Integer, AbstractModel>();
            getModels(modelMap, retrievedModelMap, failures);

            // The values of a HashMap come in no set order; the list is sorted later inside
            // getModelCode before any code is generated.
            List<AbstractModel> models = new ArrayList<AbstractModel>(retrievedModelMap.values());
            // set the risk var type of the root variables of the models. Variables without a
            // provided risk type get the default type instrument
            setVariablesRiskType(models, codeGeneration.getRiskVariables());
            // generate the shared variables code
            generateSharedVarCode(code, sharedVars, models);
            
            // A LinkedHashMap keeps the sorted order from getModelCode, so model code and the
            // first-seen order of common code come out the same on every run.
            Map<Integer,ModelCodeGenOutputs> successfulModels = new LinkedHashMap<Integer,ModelCodeGenOutputs>();
            Map<AbstractModel, Exception> failedModels = new HashMap<AbstractModel, Exception>();
            // generate the model code
            getModelCode(models, CodeType.procCompile, successfulModels, failedModels, sharedVars, codeGeneration.isLabelGenerateEnabled());
            
            // assemble all the model code together
            Iterator<ModelCodeGenOutputs> successResults = successfulModels.values().iterator();
            CodeGenRepMapper codeMapper = new CodeGenRepMapper();                
            ModelCommentGen cmtGen = new ModelCommentGen();
            List<String> commonCode = new ArrayList<String>();
            while (successResults.hasNext()) {
                ModelCodeGenOutputs modelResult = successResults.next();
                // add to return for acknowledgement
                ModelCodeRep modelRepResult = codeMapper.getModelCodeRep(modelResult);
                
                // we only need to include unique common code
                List<String> common = modelRepResult.getCommonCode();
                if (common != null) {
                    for (int i=0; i<common.size(); i++) {
                        String ccode = common.get(i);
                        // Common code blocks are deduplicated by exact string equality and kept in
                        // the order first seen; a block differing only in whitespace is added
                        // again. The contains check is linear, so cost grows with the square of
                        // the number of distinct blocks.
                        if (!commonCode.contains(ccode)) {
                            commonCode.add(ccode);
                        }                        
                    }
                }
                
                generatedModels.add(modelRepResult);
                code.append("\n\n");
                code.append(cmtGen.generateComments(modelResult.getModel()));
                code.append(modelResult.getCode());
            }
            
            // we need to add the common code at the end
            for (int i=0; i<commonCode.size(); i++) {
                code.append("\n\n\n");
                code.append(commonCode.get(i));
            }
            
            // Model generation failures are added after retrieval failures, so the failures list
            // holds load errors first.
            writeCodegenExceptions(failedModels, failures);
        }
        
        // UDL code is generated even when the group has no models, and any failure there becomes a
        // udl failure on the group id instead of aborting the whole request; the model code
        // already built is still returned.
        try {
            String udlCode = generateUdlCode(modelGroup);
            code.append('\n');
            code.append('\n');
            code.append(udlCode);
            code.append('\n');
        }
        catch(Exception e) {
            CodeFailureEntity cfail = new CodeFailureEntity();
            cfail.setEntityType(CodeObjectType.udl);
            cfail.setErrorMsg(e.getMessage());            
            cfail.setId(modelGroup.getId());            
            cfail.setErrorCode(MimErrorType.CODEGEN_PROBLEM.getCode());
            cfail.setErrorCodeAsTxt(MimErrorType.CODEGEN_PROBLEM.name());
            failures.add(cfail);            
        }
                
        // The generated code is set even when every model failed, so callers may receive only the
        // UDL part or an empty string and must check the failures list.
        codeGeneration.setGeneratedCode(code.toString());
    }
    
    
    /**
     * Write exceptions associated with code generation.<br>
     * 
     *
     * @param failedModels failed models with exceptions encountered during code generation
     * @param failures collection where failures are written.
     */
    private void writeCodegenExceptions(Map<AbstractModel, Exception> failedModels, List<CodeFailureEntity> failures) {
        
        if (failedModels.size() > 0) {
            Iterator<Map.Entry<AbstractModel, Exception>> failureResults = failedModels.entrySet().iterator();
            while (failureResults.hasNext()) {
                Map.Entry<AbstractModel, Exception> node = failureResults.next();
                AbstractModel model = node.getKey();
                Exception failure = node.getValue();
                CodeFailureEntity cfail = getModelCodeFailure(model.getDBKey(),model.getName(), failure);
                failures.add(cfail);                                
            }            
        }
    }
    
    /**
     * get the model attached to the model group. When unsuccessful the failures will be the One of the
     * elements added to the output. 
     * @param modelMap the modelId=>modelRep for the model group
     * @param retrievedModelMap - succesfully retrieved models
     * @param failures failed models to populate with failure information
     */
    protected void getModels(Map<Integer, ModelRep> modelMap, Map<Integer, AbstractModel> retrievedModelMap, List<CodeFailureEntity> failures) {
        
        Map<Integer, Exception> failedModelsGets = new HashMap<Integer, Exception>();
        mimBeanService.getModels(new ArrayList<Integer>(modelMap.keySet()), retrievedModelMap, failedModelsGets);
        if (failedModelsGets.size() > 0) {
            Iterator<Map.Entry<Integer, Exception>> failureResults = failedModelsGets.entrySet().iterator();
            while (failureResults.hasNext()) {
                Map.Entry<Integer, Exception> node = failureResults.next();
                Integer modelKey = node.getKey();
                Exception failure = node.getValue();
                // The lookup assumes the bean service only reports failures for ids it was asked
                // for; an unknown id would give a null rep here.
                ModelRep modelRep = modelMap.get(modelKey);
                CodeFailureEntity cfail = getModelCodeFailure(modelRep.getId(), modelRep.getName(), failure);
                failures.add(cfail);                                
            }            
        }
    }
    
    /**
     * Retrieve the failure entity for the failed model.
     * @param id the id associated with the model that we failed to retrieve. Int
     * @param name - name of the model. This is an optional parm. when not provided number will be used instead.
     * @param excep exception encountered that indicates the reason of load failure
     * @return the failure entity for the specified parm
     */
    protected CodeFailureEntity getModelCodeFailure(int id, String name, Throwable excep) {
        // A null or blank name falls back to the id as text, e.g. id 42 gives the name "42", so
        // the message always names something.
        if ((name==null) || (name.trim().length()==0)) {
            name = id+"";
        }
        
        excep = drillDownToMimException(excep);
               
        String errorMsg = getError(CodeObjectType.model, name, excep);
                       
        CodeFailureEntity centry = new CodeFailureEntity();
        centry.setEntityType(CodeObjectType.model);
        centry.setErrorMsg(errorMsg);
        centry.setId(id);        
                
        // Only load enum and load data exceptions, after drilling into the cause chain, count as a
        // bad model; everything else is reported as a code generation problem.
        MimErrorType er =  MimErrorType.CODEGEN_PROBLEM;
        if (excep instanceof MimLoadEnumException) {
            er =  MimErrorType.BAD_MODEL;
        }
        else if (excep instanceof MimLoadDataException) {
            er =  MimErrorType.BAD_MODEL;
        }
        
        centry.setErrorCode(er.getCode());
        centry.setErrorCodeAsTxt(er.name());

        return centry;
    }

    /**
     * drill down the cause chain to find a cause of type {@link MimException} or {@link MimLoadDataException}.
     * If the method is unable to find a cause of these types, it will return the provided exception.
     * @param t the exception to inspect
     * @return the matching cause or the provided exception
     */
    protected Throwable drillDownToMimException(Throwable t) {
        if (t == null) {
            return t;
        }
        
        Throwable current = t.getCause();
        if (current == null) {
            return t;
        }
        // An exception whose cause is itself has nothing deeper to inspect.
        if (t == current) {
            return t;
        }        
        Throwable previous = t;
        
        // The loop stops on a null cause or when a cause equals its predecessor (a
        // self-referencing cause), so a chain that points back to itself cannot loop forever. The
        // first cause that is a MimException or MimLoadDataException wins, even if a deeper cause
        // is also one.
        while ((current != null) && (!previous.equals(current))) {
            if ((current instanceof MimException) || (current instanceof MimLoadDataException)) {
                return current;
            }
            previous = current;            
            current = current.getCause();
        }
        // Reaching here with a null current means no matching cause existed anywhere in the chain,
        // so the original exception is reported rather than the last cause seen.
        if (current == null) {
            current = t;
        }                
        return current;
    }
    
    /** 
     * get the error message to be used to explain the loading failure.
     * @param ot - the object type where the exception originated
     * @param name  - the name of the object
     * @param e  - the exception encountered while loading the object.   
     * @return A string explaining the error message. 
     */
     protected String getError(CodeObjectType ot,  String name, Throwable e) {
         try {                
             String fmt = null;
             if ((ot != null) && (ot.equals(CodeObjectType.modelGroup))) {
                 fmt = Messages.getString("CodeGenServiceImpl.error.modelgroup.loadFailUnknownCause.fmt");
             }
             else {
                 fmt = Messages.getString("CodeGenServiceImpl.error.model.loadFailUnknownCause.fmt");
             }
                         
             // With no exception the generic load failure text for the object type is used,
             // formatted with the name.
             if (e == null) {
                 return String.format(fmt, name);
             }
             if (e instanceof MimCodeGenException) {
                 return e.getMessage();
             }        
             // if we have enum load failure, the message will explain what is the issue.         
             if (e instanceof MimLoadEnumException) {
                 return e.getMessage();
             }        
             
             // For a load data exception the message key is replaced by the key of its error type,
             // so the message explains that specific failure.
             if (e instanceof MimLoadDataException) {                                         
                 MimLoadDataErrorType mldet = ((MimLoadDataException)e).getLoadErrorType();
                 fmt = MimLoadDataErrorType.getErrorKey(mldet);
             }
             return String.format(Messages.getString(fmt), name);

         }catch (Exception e1) {  // in case of problems getting the message we default to the generic message for Exception            
            return (e==null) ? "Error:" + name : e.getMessage();
         }
    }

     /**
      * Set the risk variable type for the root variables that are referenced by the models. <br>
      * Root variables whose name is found in the provided risk var types get that type, all other root variables <br>
      * get the default risk type instrument. <br>
      * The model var list is  extracted from {@link LinearModel#getVars()} and iterated looking for variables of type <br>
      * {@link PredefinedRootVar} - the element that contains that aggregation link to the risk var type.
      * @param models the models used during code generation which may contain variables to be updated 
      * @param riskVars the risk var types specific to the io of this code generation - this are used to find the risk type of the variables in the model.
      * There is an overhead in performing this operation as we need to traverse the variable graph of the model to identify the 
      * variables that must get the risk type.    
      * TODO (PERFORMANCE): - would be nice to either hold this as part of the variable bean or have a flag indicating that all variables have been setup already
      * as the code is generated for a given model. Currently, it is perform for ever codegen call.
      */
     private void setVariablesRiskType(List<AbstractModel> models, List<RiskVarTypeEntityRep> riskVars) {    
         if (( models == null) ||( models.size()==0)) {  
             return;
         }            
         // With no risk var types supplied nothing is set at all, so root variables keep whatever
         // type they had instead of getting the default instrument.
         if (( riskVars == null) ||( riskVars.size()==0)) {
             return;
         }
         
         // build a lookup map to find the risk type via its name
         Map<String, RiskVarType> varRiskTypes = new HashMap<String, RiskVarType
                 >();
         for (int i=0; i<riskVars.size(); i++) {
             RiskVarTypeEntityRep re = riskVars.get(i);
             // Names are upper-cased on both sides so the lookup ignores case. Two entries whose
             // names differ only by case collapse into one; the later one wins.
             varRiskTypes.put(re.getVariableName().toUpperCase(), re.getRiskVarType());
         }
         
         for (int i=0; i<models.size(); i++) {
            AbstractModel model = models.get(i);
            // Only linear models are scanned; root variables of other model kinds are never given
            // a type.
            if (model instanceof LinearModel) {
                List<AbstractVar>vars = ((LinearModel)model).getVars();
                List<PredefinedRootVar> rootVars = new ArrayList<PredefinedRootVar>();                
                populateRootVariables(vars, rootVars);
                
                if (rootVars.size() == 0) {
                    continue; // no root variables to assign a risk type to
                }
                
                for (int j=0; j<rootVars.size(); j++) {
                    PredefinedRootVar var = rootVars.get(j);
                    String varname = var.getName().toUpperCase();
                    
                    RiskVarType rvt = varRiskTypes.get(varname);
                    if (rvt != null) {
                        var.setRiskVarType(rvt);
                    }
                    else { // set to default
                        // Any root variable not named in the provided list is given instrument.
                        var.setRiskVarType(RiskVarType.instrument);
                    }
                }                            
            }
         }
     }
    /*
     * (non-Javadoc)
     * @see com.ralnoro.risk.modinv.codegen.services.CodeGenService#getModelCode(java.lang.Integer, CodeType)
     */
    @Override
    public ModelCodeGenOutputs getModelCode(Integer modelSk, CodeType codeType) throws MimException {        
        // A missing code type defaults to procModel here, whereas the other overloads default to
        // procCompile.
        if (codeType == null) {
            codeType = CodeType.procModel;
        }
        log.debug("Code generation requested for model " + modelSk + " type=" + codeType);
        
        AbstractModel model =null;
        ModelCodeGenOutputs results = null;    
        try {                
            model = mimBeanService.getModel(modelSk);
            if (model == null) {
                throw new MimNotFoundException (MimErrorType.BAD_ID,
                        Messages.getString("InventoryServiceImpl.Error.ModelNotFound.txt"));
            }
            log.debug("Code generation proceeding for model \n" + model.toString());
            
            ModelCodeGenInputs genInputs = new ModelCodeGenInputs();
            genInputs.setModel(model);      
            // Only procCompile asks for code generated within a method; every other type,
            // including procModel, does not.
            genInputs.setGenWithinMethod(CodeType.procCompile.equals(codeType));   
            genInputs.setSharedVars(new ArrayList<>());   // there is not model group associated with request
            ModelCodeGen codegen = new ModelCodeGen();
            
            results = codegen.genModelCode(genInputs);  
            log.debug ("Code generation completed for model " + model.getName() + " content:" + results);
            return results;            
        }
        catch(MimNotFoundException e) {
            throw e;
        }
        catch (Exception e) {
            // The step text tells whether the failure came while retrieving the model or while
            // generating its code.
            String id = (model == null) ? String.valueOf(modelSk) : model.getModelId();
            String step = (model == null) ? " retrieve model " : " code generation ";
            log.error("Code generation request failed for model "+id + " during " + step + " " + e.getMessage(), e);
            String message = String.format(Messages.getString("InventoryServiceImpl.Error.FailedToGenerateCodeForModel.fmt"), id,e.getMessage());
            throw new MimInternalErrorException(message);
        }
    }        
    
    
    /*
     * (non-Javadoc)
     * @see com.ralnoro.risk.modinv.codegen.services.CodeGenService#getModelCode(java.lang.String, CodeType)
     */
    @Override
    public ModelCodeGenOutputs getModelCode(String modelId, CodeType codeType) throws Exception {
            
            
        int modelIdx = mimBeanService.getModelIdx(modelId);

        // An index of -1 means no model has this id.
        if (modelIdx == -1) {
            log.error("\nERROR:No model of id >" + modelId + "< found.\n");
            throw new MimLoadDataModelNotFound(
                    String.format(Messages.getString("MimLoadData.error.modelNotFound.fmt"), modelId));
        }
        // The index is looked up a second time here rather than reusing modelIdx.
        return getModelCode(mimBeanService.getModelIdx (modelId), codeType);
    }        

    /** 
     * Generate the code for the provided model. The method will use the provided codetype to control the generated code for the model.
     * 
     * @param model - the model for which the code is generated
     * @param codeType code to be generated: proc model or proc compile
     * @param sharedVariables - the variables which have used to generate common code that is shared by the models in a model group.
     * this should be retrieved and calculated only once for the model group and then passed around for the process of model generation.   
     * @param includeModelLabel flag identifying whehter label is added to the managed model, to indicate which model is made with which variables. 
     * @return the generated model code.
     * @throws Exception if we the code generation is unsuccessful 
     */
    public ModelCodeGenOutputs getModelCode(AbstractModel model, CodeType codeType,  List<AbstractVar> sharedVariables,  boolean includeModelLabel) throws Exception {             
        if (codeType == null) {
            codeType = CodeType.procCompile;
        }
        // A null model gives a null result, and the list overload then stores null as that model's
        // output.
        if (model == null) {
            return null;
        }
        log.trace("    Code generation requested for model " + model.getName() + " type=" + codeType);
               
        ModelCodeGenOutputs results = null;    
        try {                 
            ModelCodeGenInputs genInputs = new ModelCodeGenInputs();
            genInputs.setModel(model);      
            genInputs.setGenWithinMethod(CodeType.procCompile.equals(codeType));   
            genInputs.setSharedVars(sharedVariables); 
            genInputs.setGenLabelEnabled(includeModelLabel);
            ModelCodeGen codegen = new ModelCodeGen();
            
            results = codegen.genModelCode(genInputs);  
            try {
                log.debug ("\n\n   Code generation completed for model " + model.getName() + " content:" + results + "\n");
            }catch (Exception e) {  // a failure while logging must not fail the code generation
            }                    
            return results;            
        }
        catch (Exception e) {
            log.error ("\n\n   Code generation failed for model " + model.getName() + " " + e.getMessage() + "\n", e);
            throw e;
        }
    }  
    
    
    /** 
     * Generate the code for the provided list of models. The method will use the provided codetype to control the generated code for the models.
     * 
     * @param models - the list of models which should be processed.
     * Note that the order of models in the list may be adjusted during the routine execution.   
     * @param codeType - the methof of code generation - DEFAULT procCompile or procModel
     * @param successfulModels generated code for model keyed by model db key
     * @param failedModels failed models with the EXCEPTION for the root cause
     * @param sharedVariablesIds a sharedVariablesIds to be used in the model source of this round.
     * @param includeModelLabel whether label is added to the managed model, to indicate which model is made with which variables. 
     */
    public void getModelCode(List<AbstractModel> models, CodeType codeType, Map<Integer,ModelCodeGenOutputs> successfulModels, Map<AbstractModel, Exception> failedModels, 
            List<Integer>sharedVariablesIds,  boolean includeModelLabel) {             
        if (codeType == null) {
            codeType = CodeType.procCompile;
        }
        if (models == null) {
            return;
        }
        // Without a container for results nothing is generated, since there would be nowhere to
        // put the output.
        if (successfulModels == null) {
            log.debug("No model generation will take place as there is no return container provided. ");
            return;
        }
        // A null failure map is replaced by a local one, so failures are counted in the log but
        // not returned to the caller.
        if (failedModels == null) {
            failedModels = new HashMap<AbstractModel, Exception>();
        }
       
        if (log.isTraceEnabled()) {
            log.trace("Code generation requested for model list "+modelListToString(models).replace("\n", "\nCodegen Request: ") );
        }
        else {
            log.debug("Code generation requested for model list "+modelIds(models) );
        }
        
        identifySharedVariables(models, sharedVariablesIds);
        
        // sort the list of models to get predictable processing. This is important as common code will be generated while proceeding
        // and it should be emitted in the same order.
        Collections.sort(models, new Comparator<AbstractModel>(){
            @Override
            public int compare(AbstractModel obj1, AbstractModel obj2) {                
                return obj1.getModelId().compareToIgnoreCase(obj2.getModelId());
            }
            
        });
        for (int i=0; i<models.size(); i++) {
            AbstractModel model = models.get(i);
            try {
                // Shared variables are passed as null, so sharedVariablesIds never reaches model
                // generation.
                ModelCodeGenOutputs output = getModelCode(model, codeType, null,  includeModelLabel);
                // Results are keyed by database key; two models with the same key leave only the
                // later output.
                successfulModels.put(model.getDBKey(), output);
            }
            catch(MimCodeGenException me) {
                failedModels.put(model, me);
            }
            catch(Exception e) {
                log.error ("Model code generation failed for " + model.getName() + "  message=" + e.getMessage(), e);
                Exception e1 = new MimCodeGenException( MimCodeGenErrorType.unknown,
                        new Object[] { model.getName() });
                failedModels.put(model, e1);
            }
        }
        log.debug ("Code generation completed for requested  model list "+modelIds(models) + "  successful=" + successfulModels.size() + "  failed=" + failedModels.size());
    }             
    
    protected String generateUdlCode(ModelGroupRep modelGroup) {
        if (modelGroup == null) {
            return "";
        }
        
        // generate the UDL text using the UDL object associated with the model group        
        UdlRep udl = modelGroup.getUdl();
        if (udl == null) {
            log.error("No udl defined for model group=" + modelGroup.getName());
            return "";
        }
        StringBuilder code = new StringBuilder();
               
       String desc = modelGroup.getDescription();
       if (desc == null) {
           desc = "";
       }
       else {
           desc = desc.trim();
       }
       // Descriptions longer than forty characters are cut to the first 39, e.g. a 50-character
       // text keeps characters 0 to 38.
       if (desc.length() > 40) {
           log.warn("The description length for the udl exceeds forty characters. The description will be truncated."+ "orig=>"+desc+"< new=>"+desc.substring(0,39) + "<");
           desc = desc.substring(0, 39);
       }
       String text = udl.getText();
         
        // With an empty or null UDL text no method is emitted and an empty string is returned.
        if ((text != null) && (text.length() > 0)) {
            
            SASCommentFormatter commentFormatter = new SASCommentFormatter();
            
            String header =  "\n\n"+Messages.getString("ModelCommentGen.method.header.udl.sas.comment.txt")+"\n\n";
            header = commentFormatter.formatCommentLines(Arrays.asList(new String[]{header}));
            String methodID = translateModelGroupNameToId(modelGroup.getName());
            // The description goes into a quoted label unescaped, and the group name is used as
            // the method name as it stands.
            String methodSignature = "method %s label=\"%s\" kind=Evaluation; ";
            String methodLine = String.format(methodSignature, methodID, desc);
            code.append("\n\n");
            text = formatUDL(text);
            code.append (header);
            code.append (commentFormatter.getCommentIndent());
            code.append (methodLine);
            code.append ('\n');
            code.append(text);           
            code.append('\n');
            code.append (commentFormatter.getCommentIndent()); 
            code.append("endmethod;\n");
        }
        else {
            log.debug("No udl was provided for model group " + modelGroup.getId());
        }        
        
        return code.toString();
    }
    
    /**
     * indent the UDL text. When any non empty line has non blank characters within the first four
     * positions, every line is prefixed with an indent of four spaces; otherwise the text is returned
     * with normalized new lines only.<br>
     * @param text the text representing the code to be indented.
     * @return the indented text, or the text unchanged when no indent is needed.
     */
    private String formatUDL(String text) {
        text = SASCommentFormatter.normalizeNewLines(text);
        // Trailing empty lines are dropped by split, so the indented result never ends with blank
        // lines from the input.
        String[] lines = text.split("\n");
        if (lines.length == 0) {
            return text;
        }
        String indent = "    ";
        int indentLength = indent.length();
        boolean needsIndent = false;
        for (int i=0; i<lines.length; i++) {
            if ((lines[i] == null) || (lines[i].length() ==0)) {
                continue;
            }
            // Lines shorter than four characters are checked over their whole length, e.g. "ab" is
            // tested as "ab".
            int sublength  = Math.min(lines[i].length(), indentLength);
            String subsection = lines[i].substring(0, sublength);
            // One line with any non-blank text in its first four characters is enough to indent
            // every line.
            if (subsection.trim().length() != 0) {
                needsIndent = true;
            }
        }
        // Text that already has four leading blanks on every non-empty line is returned with only
        // its new lines normalized.
        if (!needsIndent) {
            return text;
        }
        StringBuilder sb = new StringBuilder(lines.length * 100);
        for (int i=0; i<lines.length; i++) {
            // Each line is preceded by a new line, so the indented result starts and ends with a
            // new line.
            sb.append('\n');
            String line = lines[i];
            sb.append(indent);
            sb.append(line);
            
        }
        sb.append('\n');
        
        return sb.toString();
    }
    
    /**
     * TODO - this methid SHOULD translate the model group name to an id so it can be used as the 
     * method name - currently the name is returned as is
     * @param name the model group name
     * @return the id used as method name
     */
    private String translateModelGroupNameToId(String name) { // TODO we need to implement this feature... cannot use the name as is as it may not confrm to SAS variable standards
        return name;
    }

    /**
     * Placeholder for preparing common shared variable code for the provided models; currently no code is generated.
     * @param code the buffer where the common code should be placed
     * @param sharedVariableIds The ids of the variables that should be shared by the models
     * @param models the models for which we need to generate the shared code
     */
    private void generateSharedVarCode(StringBuilder code, List<Integer> sharedVariableIds, List<AbstractModel> models) {
        
    }

    /**
     * Placeholder for identifying shared variables among the provided models; currently the list is left unchanged.
     * @param models the models
     * @param sharedVariables the shared variable ids
     */
    private void identifySharedVariables(List<AbstractModel> models, List<Integer> sharedVariables) {
        if (models  == null) {
            return;
        }
        
        if (sharedVariables  == null) {
            return;
        }
        
    }
    
    /**
     * Parents found in one pass are collected and scanned in the next recursive pass, walking the
     * variable tree one level at a time until a level yields no derived parents. A root variable
     * reached by more than one path is added more than once, and a cycle among parents would never
     * end.
     */
    private void populateRootVariables(List<AbstractVar> vars, List<PredefinedRootVar> rootVars) {
        if (( vars == null) ||( vars.size()==0)) {  
            return;
        }    
        
        // keep track of the parents of variables so that we can navigate the variable tree of the model
        List<AbstractVar> parentVars = new ArrayList<AbstractVar>();
        for (int i=0; i<vars.size(); i++) {
            
            AbstractVar var = vars.get(i);
            if (var instanceof PredefinedRootVar) {
                rootVars.add((PredefinedRootVar)var);
            }
            else if (var instanceof PiecewiseLinear2dVar) {
                // the 2d piecewise var has two parent variables
                PiecewiseLinear2dVar pdv = (PiecewiseLinear2dVar)var;
                processVar(pdv.getParentVar(), parentVars, rootVars);
                processVar(pdv.getParentVar2(), parentVars, rootVars);
            }
            else if (var instanceof AbstractDerivedVar) {
                AbstractDerivedVar dv = ((AbstractDerivedVar)var);
                processVar(dv.getParentVar(), parentVars, rootVars);                                    
            }
        }
        populateRootVariables(parentVars, rootVars);
    }
    
    private void processVar(AbstractVar p, List<AbstractVar> parents, List<PredefinedRootVar> roots) {
        if (p == null) {
            return;
        }
        // A variable can be both a root and a derived variable, in which case it is recorded as a
        // root and also walked further.
        if (p instanceof PredefinedRootVar) {
            roots.add((PredefinedRootVar)p);
        }
        if (p instanceof AbstractDerivedVar) {
            parents.add(p);            
        }        
    }
    
    private String modelIds(List<AbstractModel> models) {
        // List toString never returns null, so only a null list gives the empty result.
        if ((models == null)|| (models.toString() == null)) {
            return "";
        }
        StringBuilder sb= new StringBuilder();
        for (int i=0; i<models.size(); i++) {
            if (i>0) {
                sb.append(",");
            }
            // A failure reading one model id is written into the text instead of aborting the log
            // message.
            try {
                sb.append(models.get(i).getModelId());                
            }
            catch (Exception e) {
                sb.append(" error " +e.getMessage());
            }
        }
        return sb.toString();
    }
    
    private String modelListToString(List<AbstractModel> models) {
        if ((models == null)|| (models.toString() == null)) {
            return "";
        }
        StringBuilder sb= new StringBuilder();
        for (int i=0; i<models.size(); i++) {
            sb.append('\n');
            sb.append(i);
            sb.append(' ');
            try {
                sb.append(models.get(i).toString());                
            }
            catch (Exception e) {
                sb.append("error " +e.getMessage());
                log.trace("error toString model ", e);
            }
        }
        return sb.toString();
    }
}
