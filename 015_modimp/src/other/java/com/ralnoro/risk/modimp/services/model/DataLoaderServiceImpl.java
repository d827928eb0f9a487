/*
 * Imports models from SAS directories on the server tier and stores them in the database.
 * loadModels resolves a batch directory and treats it either as a single model folder (when it
 * holds model.sas7bdat) or as the parent of several model folders. For each folder, the row count
 * of the model data set decides the path: importConstantModels when there is more than one row,
 * otherwise importModelFromPath. importModelFromPath reads the model into memory, rejects forms
 * outside MIP_MODEL_FORMS, then in one transaction inserts the model basics, any EM code and
 * variables, the variables with their coefficients and the links to their parents. Failures for a
 * single folder are gathered into the batch result instead of ending the batch.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.codegen.ModelCodeGenInputs;
import com.ralnoro.risk.codegen.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.models.EnterpriseMinerModel;
import com.ralnoro.risk.codegen.beans.models.HazardsModel;
import com.ralnoro.risk.codegen.beans.models.TimeSeriesModel;
import com.ralnoro.risk.codegen.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.codegen.beans.variables.AbstractVar;
import com.ralnoro.risk.codegen.beans.variables.EnterpriseMinerVar;
import com.ralnoro.risk.codegen.beans.variables.PiecewiseLinear1dVar;
import com.ralnoro.risk.codegen.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.codegen.beans.variables.TextDerivedVar;
import com.ralnoro.risk.codegen.modelimport.ImportException;
import com.ralnoro.risk.codegen.modelimport.Importer;
import com.ralnoro.risk.codegen.modelimport.ImporterInput;
import com.ralnoro.risk.codegen.modelimport.ImporterOutput;
import com.ralnoro.risk.codegen.types.CalcType;
import com.ralnoro.risk.codegen.types.DataType;
import com.ralnoro.risk.codegen.types.ModelFormType;
import com.ralnoro.risk.codegen.types.ModelResultVariableForm;
import com.ralnoro.risk.codegen.types.VarType;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modimp.jdbc.ModImpDataSourceProvider;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.eminer.EmModel;
import com.ralnoro.risk.modimp.services.eminer.EmVariable;
import com.ralnoro.risk.modimp.services.eminer.EnterpriseMinerService;
import com.ralnoro.risk.modimp.services.mapper.ModelPersistanceHelper;
import com.ralnoro.risk.modimp.services.model.reps.BatchLoadResultRep;
import com.ralnoro.risk.modimp.services.model.reps.LoadStatusRep;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.SASFileDirectoryPredicate;
import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Collaborators arrive in two ways: the constructor supplies the transaction manager and the SAS
 * connection factories, while the directory, work-group and EM services are field-injected, so
 * they are only set once Spring has wired the bean.
 */
public class DataLoaderServiceImpl implements DataLoaderService {

    /**
     * Name of the data set whose row count chooses between the constant-model path (more than one
     * row) and the single-model path.
     */
    private static final String SAS_MODEL_TABLE_NAME = "model"; 

    private static final Log logger = LogFactory
            .getLog(DataLoaderServiceImpl.class);

    /**
     * Filter applied in findModelDirs to each entry of a batch directory; the entries it accepts
     * are taken as model folders.
     */
    private static final SASFileDirectoryPredicate sasFileDirectoryPredicate = new SASFileDirectoryPredicate();

    /**
     * Forms this service will persist; importModelFromPath throws ImportException for any other
     * form before any database work starts.
     */
    static final List<ModelFormType> MIP_MODEL_FORMS = Arrays
            .asList(ModelFormType.constant, ModelFormType.logit,
                    ModelFormType.linear, ModelFormType.proportionalHazard,
                    ModelFormType.cloglog, ModelFormType.fractionalLogit,
                    ModelFormType.timeSeries,ModelFormType.pdCurves,
                    ModelFormType.emModel);

    private final SessionCachedJdbcConnectionFactory sasJDBCFactory;

    private final SessionCachedMvaConnectionFactory sasConnectionFactory;

    private final PlatformTransactionManager transactionManager;

    private final ModelPersistanceHelper persistanceHelper;
    
    @Autowired
    private DirectoryService directoryService;
    
    @Autowired
    private WorkGroupService workGroupService;
    
    @Autowired
    private EnterpriseMinerService emService;

    /**
     * Indent put before every line of SAS code built in saveEmModelCodeAndVars.
     */
    private final static String IDENTATION = "  ";
    
    /**
     * The persistence helper is built here from the provider's data source, so all inserts and
     * updates go through it, while commits and rollbacks go through the given transaction manager.
     */
    protected DataLoaderServiceImpl(
            ModImpDataSourceProvider dataSourceProvider,
            PlatformTransactionManager transactionManager,
            SessionCachedJdbcConnectionFactory sasJDBCFactory,
            SessionCachedMvaConnectionFactory sasConnectionFactory) {
        super();
        this.transactionManager = transactionManager;
        this.sasJDBCFactory = sasJDBCFactory;
        this.sasConnectionFactory = sasConnectionFactory;
        persistanceHelper = new ModelPersistanceHelper(dataSourceProvider.getDataSource());
    }

    
    /**
     * Returns per-folder success and failure lists. Only a failure to resolve the batch directory
     * itself propagates: a MimException as thrown, and anything else rewrapped as an INVALID_PATH
     * bad request naming the batch.
     */
    @Override
    public BatchLoadResultRep loadModels(String loadModelBatchName)
            throws MimException {
        logger.debug("Loading models from " + loadModelBatchName);

        try {
            String baseDir = directoryService.getDirPath(DirectoryType.INPUT_MODEL);
            String modelBaseDir = directoryService.getSubDirPath(baseDir, loadModelBatchName);
            // Entries are either the full base path (single-model batch) or bare folder names,
            // which is why the separator check below decides whether to join with modelBaseDir.
            Collection<String> modelDirNames = findModelDirs(loadModelBatchName, modelBaseDir);
            ArrayList<LoadStatusRep> successfulLoadStatuses = new ArrayList<LoadStatusRep>();
            ArrayList<LoadStatusRep> failedLoadStatuses = new ArrayList<LoadStatusRep>();
            for (String modelDirName:modelDirNames) {
                // The lowest level load.  But don't let any one model kill the batch.
                String errMessage = null;
                // allow for each modelDirName to either be an actual name or a ful path
                String modelDirFullPath = (hasFileSeparator(modelDirName)) ? modelDirName: directoryService.getSubDirPath(modelBaseDir, modelDirName);
                try {                   
                    // Check if the model directory contains a model.sas7bdat file with multiple
                    // rows (more than one model). This is used to identify going forward that
                    // we have multiple constant model imports (all constant models will have
                    // multiple rows in model.sas7bdat, models will always have 1 row)
                    Integer rowCount = directoryService.getNumOfRowsFromDataSet(modelDirFullPath, SAS_MODEL_TABLE_NAME);
                    // The count is unboxed here, so a null count throws and ends up reported as an
                    // internal error for this folder. A count of zero or one takes the
                    // single-model path.
                    if(rowCount > 1){
                        // it is possible to call create now
                        importConstantModels(modelDirFullPath, loadModelBatchName, successfulLoadStatuses, failedLoadStatuses);
                    } else {
                        // this will persist the model 
                        AbstractModel model = importModelFromPath(modelDirFullPath);
                        // The success record uses the DB key and model id that the model carries
                        // after importModelFromPath has committed.
                        LoadStatusRep itemLoadStatusRep = new LoadStatusRep();
                        itemLoadStatusRep.setId(model.getDBKey());
                        itemLoadStatusRep.setLoadId(model.getModelId());
                        successfulLoadStatuses.add(itemLoadStatusRep);
                    }
                } catch (DataAccessException e) {
                    // Database access failures get a fixed message, and import errors keep their
                    // own message. Anything else, including a RuntimeException rethrown by
                    // importConstantModels, gets the generic internal-error text.
                    errMessage = Messages.getString("DirectoryServiceImpl.Error.CouldNotLoadModelLoadFiles.txt");
                } catch (ImportException e) {
                    errMessage = e.getMessage();
                } catch (Exception e) {
                    errMessage = Messages.getString("Common.Error.InternalError.txt");
                }

                // A failed folder is recorded under the name as listed, not its full path.
                // Constant imports that fail with ImportException are recorded inside
                // importConstantModels, so errMessage stays null here and the folder is not listed
                // twice.
                if(errMessage != null) {
                    LoadStatusRep itemLoadStatusRep = new LoadStatusRep();
                    itemLoadStatusRep.setLoadId(modelDirName);
                    itemLoadStatusRep.setMessage(errMessage);
                    failedLoadStatuses.add(itemLoadStatusRep);
                }
            }

            BatchLoadResultRep loadResultRep = new BatchLoadResultRep();
            loadResultRep.setSuccessfulLoadStatuses(successfulLoadStatuses);
            loadResultRep.setFailedLoadStatuses(failedLoadStatuses);
            return loadResultRep;
        } catch (MimException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Failed to load models", e);
            throw new MimBadRequestException(
                        MimErrorType.INVALID_PATH,
                        Messages.getString("Common.Error.InvalidPathOrNoPermissions.txt"),
                        Arrays.asList(loadModelBatchName));
        }
    }
    
    /**
     * Returns the base path itself when it directly holds model.sas7bdat; otherwise it returns the
     * names of the subfolders the predicate accepts. Example: a batch folder holding only folders
     * m1 and m2 gives [m1, m2]. A folder with neither a model file nor subfolders throws
     * IMPORT_ERROR naming the batch.
     */
    private Collection<String> findModelDirs(String loadModelBatchName,
            String modelBaseDir) throws Exception, MimBadRequestException {
        Collection<String> modelDirs;
        List<SASFile> files = directoryService.getDirectoryContent(modelBaseDir);
        
        // if model dir is model_dir folder, one model dir; otherwise, all folders under the model is a model
        if (isModelDir(files)) {
            modelDirs = Arrays.asList(modelBaseDir);
        } else {
            modelDirs = new ArrayList<String>();
            for (SASFile file : files) {
                if (sasFileDirectoryPredicate.evaluate(file)) {
                    modelDirs.add(file.getFileName());
                }       
            }
            if (modelDirs.isEmpty()) {
                throw new MimBadRequestException(
                            MimErrorType.IMPORT_ERROR,
                            MessageFormat.format(Messages.getString("DataLoaderServiceImpl.Error.NoModelFoldersFound.fmt"),
                                    loadModelBatchName));
            }
        }
        return modelDirs;
    }
    
    /**
     * Reads the model and its variables into memory before opening the transaction, so a read
     * failure or an unsupported form leaves the database untouched. The caller reads the model's
     * DB key after this returns.
     */
    @Override
    public AbstractModel importModelFromPath(String serverPath)
            throws Exception {

        ImporterInput in = new ImporterInput();
        in.serverTierDir = serverPath;
        in.sasJDBCFactory = sasJDBCFactory;
        in.workspaceFactory = sasConnectionFactory;

        ImporterOutput importOutput = Importer.importModelIntoMemory(in);
        AbstractModel model = importOutput.model;
        List<AbstractVar> vars = importOutput.vars;

        if (!MIP_MODEL_FORMS.contains(model.getModelForm())) {
            String msg = MessageFormat
                    .format(Messages
                            .getString("DataLoaderServiceImpl.Error.ModelFormNotSupported.txt"),
                            model.getModelForm().name());
            throw new ImportException(new Exception(msg));
        }

        // Everything from here on is one transaction: the basics insert, the EM code update and
        // all variable inserts commit together or roll back together.
        TransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus status = transactionManager.getTransaction(def);
        try {
            String workingWorkGroup = workGroupService.getWorkingWorkGroup();
            persistanceHelper.insertModelBasicsIntoDB(model, workingWorkGroup);
            
            ModelFormType modelForm = model.getModelForm();
            
            // For constant imports, core model data is all that is handled; but there is special
            // handling for EM models. Everything else is only handed by the regular 'load models'
            if (ModelFormType.constant != modelForm) {
                // For EM models the returned EM inputs and outputs replace the imported list, so
                // loadModelDetails saves those instead of the original variables.
                if (model instanceof EnterpriseMinerModel) {
                    vars = saveEmModelCodeAndVars(vars, (EnterpriseMinerModel)model); 
                }
                loadModelDetails(model, vars);
            }
            
            transactionManager.commit(status);

            return model;
        } catch (ImportException e) {
            logger.error("Failure saving imported data to database: "
                    + e.getMessage());
            transactionManager.rollback(status);
            throw e;
        } catch (Exception e) {
            Throwable cause = e instanceof RuntimeException ? ((RuntimeException) e)
                    .getCause() : null;
            if (cause == null) {
                cause = e;
            }
            logger.error(
                    "Failure saving imported data to database: "
                            + cause.getMessage(), cause);
            transactionManager.rollback(status);
            throw e;
        }
    }

    /**
     * EM models need to perform the actions here:
     * #     1. Get the EM model specifications from the OMR (using the API)
     * #     2. Update the model table corresponding to this model with the returned code.
     * #     3. Build EM input and output variables, taking text expressions of matching model variables (by name).
     *      
     * If the model's 'result variable' is non-blank, then an additional step is needed: apply result + override 
     * to the end of the model code. The is_prob flag is set from the result variable form of the model.
     * 
     * @param vars the imported model variables
     * @param emModel the EM model being imported
     * @return the EM input and output variables
     * @throws ImportException if the EM model or its result variable is missing or invalid
     */
    private List<AbstractVar> saveEmModelCodeAndVars(List<AbstractVar> vars, EnterpriseMinerModel emModel) throws ImportException {

        // Get this into a map to make lookups easier later on
        Map<String, AbstractVar> varsMap = new HashMap<>();
        // A later variable with the same name overwrites an earlier one; lookups in
        // populateEmVariable use the exact name.
        for (AbstractVar var : vars) {
            varsMap.put(var.getName(), var);
        }
        
        List<AbstractVar> returnVars = new ArrayList<>();

        // Get the EM Model
        EmModel omrEmModel;
        // A bad-request failure is wrapped as it is; any other failure becomes a does-not-exist
        // message naming the model and its folder.
        try {
            omrEmModel = emService.getModel(emModel.getName(), emModel.getEmModelFolder());
            
        } catch (MimBadRequestException e) {
            // Pass it forward
            throw new ImportException(e);
            
        } catch (Exception e) {
            throw new ImportException(new Exception(MessageFormat.format(Messages.getString("ModelTransitionHelper.Error.EmModelDoesNotExist.fmt"),
                    emModel.getName(), emModel.getEmModelFolder())));
        }
        
        // Collects one assignment line per EM input that has a text expression, placed before the
        // OMR code.
        String varMappingCode = ""; 
        
        // Loop through inputs and create two things:
        //    1. DerivedText code for any complicated input variable mapping (that needs to inline instructions) 
        //    2. mappings of inputs to the EM model (so it has in-db variables)
        for (EmVariable srcVar: omrEmModel.getTransformationSources()) {
            EnterpriseMinerVar var = new EnterpriseMinerVar(VarType.emInput);
            var = populateEmVariable(var, srcVar, varsMap);
            
            // Example: input AGE with text expression age_m/12 adds the line "  AGE = age_m/12;"
            // followed by a newline.
            if (StringUtils.isNotBlank(var.getTextExpr())) {
                varMappingCode += IDENTATION + var.getName() + " = "+ var.getTextExpr() + ";\n";
            }

            returnVars.add(var);
        }
        
        // Place in the code from the API call, and determine whether return variable is good. It has to be attached
        // later, for now just append the new outputs. 
        String returnVarName = emModel.getResultVariableName();

        DataType returnVarDataType = null;
        // The result variable is matched case-insensitively against output names; if several
        // match, the data type of the last one wins.
        for (EmVariable srcVar: omrEmModel.getTransformationTargets()) {
            EnterpriseMinerVar var = new EnterpriseMinerVar(VarType.emOutput);
            var = populateEmVariable(var, srcVar, varsMap);
            returnVars.add(var);

            if (var.getName().equalsIgnoreCase(returnVarName)) {
                returnVarDataType = var.getDataType();
            }
        }

        // Blank lines separate the mapping block from the OMR code only when a mapping block
        // exists.
        if (StringUtils.isNotBlank(varMappingCode)) {
            varMappingCode += "\n\n";
        }

        String code = varMappingCode + omrEmModel.getCode() + "\n\n";
 
        // Append the result assignment: the result variable must be one of the numeric EM outputs,
        // and it is scaled by the override.
        if (StringUtils.isNotBlank(returnVarName)) {
            // A result name that matches no output, or one whose output is not numeric, aborts the
            // import; the outer transaction then rolls back the model row.
            if (returnVarDataType == null ) {
                throw new ImportException(new Exception(
                        MessageFormat.format(Messages.getString("ModelTransitionHelper.Error.EmModelReturnVarNotFound.fmt"),
                                emModel.getName(), returnVarName)));
            } else if (returnVarDataType != DataType.num) {
                throw new ImportException(new Exception(
                        MessageFormat.format(Messages.getString("ModelTransitionHelper.Error.EmModelInvalidReturnVarDataType.fmt"), 
                                emModel.getName(), returnVarName)));
            }

            // Example: with result variable P_BAD the line reads "  <structure>.result =
            // P_BAD*<structure>.override;", where <structure> is
            // ModelCodeGenInputs.modelStructureName.
            code += IDENTATION + ModelCodeGenInputs.modelStructureName + ".result" + " =  " + returnVarName + "*" + ModelCodeGenInputs.modelStructureName + ".override" + ";\n";
        }
        
        // Create the model code: code gen can keep the is_prob flag but we have to extract it without the codegen here
        code += IDENTATION + ModelCodeGenInputs.modelStructureName + ".is_prob" + " =  " + (emModel.getResultVariableForm() == ModelResultVariableForm.probability ? "1" : "0") + "; \n";

        // The model row was inserted earlier in the same transaction by importModelFromPath, so
        // this update rolls back with it on failure.
        persistanceHelper.updateModelCode(emModel.getDBKey(), code);

        return returnVars;
    }
    
    /**
     * Copies name, description and data type from the OMR variable and sets the simulation calc
     * type. A text expression is copied only when the imported variable with exactly the same name
     * is a TextDerivedVar. Returns the same object it was given.
     */
    private EnterpriseMinerVar populateEmVariable(EnterpriseMinerVar var, EmVariable srcVar, Map<String, AbstractVar> varsMap) {
        var.setName(srcVar.getName());
        var.setDesc(srcVar.getDescription());
        var.setDataType(srcVar.getDataType());
        var.setCalcType(CalcType.simulation);
        
        // If any of the below failed, mapping would be impossible; but there is no harm in
        // laying down the EmVariable itself. 
        AbstractVar mappedItem = varsMap.get(srcVar.getName());
        if (mappedItem != null && mappedItem instanceof TextDerivedVar) {
            String textExpression = ((TextDerivedVar) mappedItem).getTextExpr();
            var.setTextExpr(textExpression);
        }
        
        return var;
    }
    
    /**
     * Reads every row of a multi-row model data set as a separate model and inserts their basics
     * in one transaction. An ImportException records one failure under modelDir, which loadModels
     * passes as the batch name, and rolls back if a transaction had begun. A RuntimeException
     * rolls back an uncompleted transaction and propagates.
     */
    public void importConstantModels(String serverPath, String modelDir, List<LoadStatusRep> successfulStatuses, List<LoadStatusRep> failedStatuses) {

        ImporterInput in = new ImporterInput();
        in.serverTierDir = serverPath;
        in.sasJDBCFactory = sasJDBCFactory;
        in.workspaceFactory = sasConnectionFactory;

        TransactionStatus status = null;

        try {
            List<AbstractModel> constantModels = Importer.importConstantModel(in);
            String workingWorkGroup = workGroupService.getWorkingWorkGroup();

            // The transaction opens only after the in-memory read, so a read failure leaves status
            // null and the rollback below is skipped.
            TransactionDefinition def = new DefaultTransactionDefinition();
            status = transactionManager.getTransaction(def);
            for (AbstractModel oModel : constantModels) {
                persistanceHelper.insertModelBasicsIntoDB(oModel, workingWorkGroup);
            }   
            // Success entries are added only after every insert has run, so an insert that throws
            // leaves no partial successes.
            for(AbstractModel oModel : constantModels){
                LoadStatusRep itemLoadStatusRep = new LoadStatusRep();
                itemLoadStatusRep.setId(oModel.getDBKey());
                itemLoadStatusRep.setLoadId(oModel.getModelId());
                successfulStatuses.add(itemLoadStatusRep);
            }
            transactionManager.commit(status);

        } catch (ImportException e) {                
            LoadStatusRep itemLoadStatusRep = new LoadStatusRep();
            itemLoadStatusRep.setLoadId(modelDir);
            String message = e.getMessage();
            itemLoadStatusRep.setLoadId(modelDir);
            itemLoadStatusRep.setMessage(message);
            failedStatuses.add(itemLoadStatusRep);
            if (status != null) {
                transactionManager.rollback(status);                                        
            }
        } catch (RuntimeException e) {
            // The isCompleted check skips rollback once the transaction has completed, since
            // Spring rejects rolling back a completed transaction.
            if (status != null && !status.isCompleted()) {
                transactionManager.rollback(status);
            }
            throw e;
        }       
    }
    
    /**
     * Runs after the model row exists. It inserts hazard curves for a HazardsModel, then saves all
     * variables, then makes a second pass that links derived and 2-D piecewise variables to their
     * parents' DB keys by normalized name, and for a TimeSeriesModel stores the key of the
     * risk-factor form variable. Parents not found by name are left unlinked.
     */
    private void loadModelDetails(AbstractModel model, List<AbstractVar> vars) throws Exception {
        int modelKey = model.getDBKey();
        if (model instanceof HazardsModel) {
            HazardsModel hazardModel = (HazardsModel) model;
            persistanceHelper.insertProportionalHazardCurves(modelKey, hazardModel.getHazardsCurves());
        }
        
        // The parent links need this map, because a parent's DB key exists only once every
        // variable has been inserted.
        Map<String, AbstractVar> modelVarMap = saveVars(modelKey, vars);

        // second pass through all in-model vars
        List<AbstractDerivedVar> derivedVarsToUpdate = new ArrayList<AbstractDerivedVar>(); 
        List<PiecewiseLinear1dVar> pwl1dVars = new ArrayList<PiecewiseLinear1dVar>();
        List<PiecewiseLinear2dVar> pwl2dVarsToUpdate = new ArrayList<PiecewiseLinear2dVar>();
        for (AbstractVar var : vars) {
            if (var instanceof PiecewiseLinear2dVar) {
                PiecewiseLinear2dVar pwl2dVar = (PiecewiseLinear2dVar) var;
                
                // Only 2-D variables whose second parent resolves are sent for update.
                String parent2Name = pwl2dVar.getParentName2();
                if (StringUtils.isNotBlank(parent2Name)) {
                    AbstractVar parent2Var = modelVarMap.get(key(parent2Name));
                    if (parent2Var != null) {
                        pwl2dVar.setParentKey2(parent2Var.getDbKey());
                        pwl2dVarsToUpdate.add(pwl2dVar);
                    }
                }
            }
            if (var instanceof AbstractDerivedVar) {
                AbstractDerivedVar abstractDerivedVar = (AbstractDerivedVar)var;
                
                String parentName = abstractDerivedVar.getParentName();
                if (StringUtils.isNotBlank(parentName)) {
                    AbstractVar parentVar = modelVarMap.get(key(parentName));
    
                    if (parentVar != null) {
                        abstractDerivedVar.setParentKey(parentVar.getDbKey()); 
                        derivedVarsToUpdate.add(abstractDerivedVar);
                    }
                }
    
                if (var instanceof PiecewiseLinear1dVar) {
                    pwl1dVars.add((PiecewiseLinear1dVar) var);
                }
            }
        }

        // Writes the parent keys collected above for the derived and 2-D variables in one call.
        persistanceHelper.updateReferencesToParentsInDB(derivedVarsToUpdate, pwl2dVarsToUpdate);

        if (model instanceof TimeSeriesModel) {
            String rffVarName = ((TimeSeriesModel) model).getRiskFactorFormVarName();
            // A null or blank name becomes the empty key, which finds a variable only if one was
            // saved with a blank name.
            AbstractVar rffVar = modelVarMap.get(key(rffVarName));
            if (rffVar != null) {
                persistanceHelper.updateModelRFVar(modelKey, rffVar.getDbKey());
            }
        }
    }
    
    /**
     * Stamps the model key on each variable and inserts it, and stores the object returned by the
     * insert under its normalized name; that object's DB key is used for the coefficients and
     * later parent links. When normalized names repeat, the last variable wins.
     */
    private Map<String, AbstractVar> saveVars(int modelKey, List<AbstractVar> myModelVars) throws Exception {
        Map<String, AbstractVar> nameToVarMap = new HashMap<String, AbstractVar>();
        
        for (AbstractVar var : myModelVars) {
            var.setModelKey(modelKey);
            var = persistanceHelper.insertVarToDB(var);
            nameToVarMap.put(key(var.getName()), var);

            if (var.getCoefficient() != null) {
                persistanceHelper.insertCoefficientsIntoDB(modelKey, var.getDbKey(), var.getCoefficient());
            }
        }
                
        return nameToVarMap;
    }
    
    /**
     * Normalizes names for matching: null becomes empty; otherwise the name is trimmed and
     * upper-cased, so " age " and "AGE" match.
     */
    private static String key(String k) {
        if (k == null) {
            return "";
        } else {
            return k.trim().toUpperCase();
        }
    }

    /**
     * Matches the file name exactly and case-sensitively.
     */
    private static boolean isModelDir(final Collection<SASFile> files) {
        for (SASFile file : files) {
            if (file.getFileName().equals("model.sas7bdat")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Either slash counts, so a name in either path style is taken as a full path.
     */
    private static boolean hasFileSeparator(String modelDirName) {
        return (modelDirName.indexOf('/') != -1 || modelDirName.indexOf('\\') != -1);
    }
}
