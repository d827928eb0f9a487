/*
 * Loads risk models from server-side folders and saves models passed in by callers into the
 * inventory database. loadModels turns a batch folder into a list of model folders and imports
 * each one. A folder becomes either one model through importModelFromPath or a set of constant
 * models, and each folder gets its own success or failure status. saveModels first checks each
 * model against any stored row with the same id in the working work group, then writes it inside
 * one surrounding transaction that is marked rollback-only if any model fails. Both paths meet in
 * createOrUpdateModel, which validates the model, clears the old details of an existing model,
 * writes its basics and then its variables, curves, transitions or Enterprise Miner code.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.codegen.CGException;
import com.ralnoro.risk.modinv.codegen.models.ModelCodeGen;
import com.ralnoro.risk.codegen.Utils;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.models.CodeModel;
import com.ralnoro.risk.codegen.beans.models.EnterpriseMinerModel;
import com.ralnoro.risk.modinv.beans.models.HazardsModel;
import com.ralnoro.risk.codegen.beans.models.SaveModelsResultRep;
import com.ralnoro.risk.codegen.beans.models.TmxModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.codegen.beans.variables.EnterpriseMinerVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear1dVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.modinv.beans.variables.TextDerivedVar;
import com.ralnoro.risk.codegen.modelimport.ImportException;
import com.ralnoro.risk.codegen.modelimport.Importer;
import com.ralnoro.risk.codegen.modelimport.ImporterInput;
import com.ralnoro.risk.codegen.modelimport.ImporterOutput;
import com.ralnoro.risk.codegen.modelimport.VariableMapper;
import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;
import com.ralnoro.risk.common.wip.MvaJdbcDataSource;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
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
import com.ralnoro.risk.modimp.util.SecurityUtils;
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
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Keeps no per-call state in fields; every method works on its arguments, the injected services
 * and the shared JDBC helpers built in the constructor.
 */
public class DataLoaderServiceImpl implements DataLoaderService {
	//the name of the SAS dataset that model data is keyed off of
	private static final String SAS_MODEL_TABLE_NAME = "model"; //$NON-NLS-1$
	/**
	 * Shared by all instances and used only for error and debug output.
	 */
	private static final Log logger = LogFactory.getLog(DataLoaderServiceImpl.class);
	/**
	 * Decides which entries of a directory listing count as subfolders when a batch folder holds
	 * several model folders.
	 */
	private static final SASFileDirectoryPredicate sasFileDirectoryPredicate = new SASFileDirectoryPredicate();
	/**
	 * Whitelist checked by createOrUpdateModel; a model of any other form is rejected with an
	 * ImportException before any transaction is opened.
	 */
	static final List<ModelFormType> MIP_MODEL_FORMS = Arrays.asList(
			ModelFormType.cloglog, ModelFormType.code, ModelFormType.constant,
			ModelFormType.custom, ModelFormType.emModel,
			ModelFormType.fractionalLogit, ModelFormType.linear,
			ModelFormType.logit, ModelFormType.pdCurves,
			ModelFormType.proportionalHazard, ModelFormType.transitionMatrix);

	/**
	 * Used for the permission check, the duplicate-id lookup and the model group lookup; writes go
	 * through persistanceHelper.
	 */
	private final JdbcTemplate jdbcTemplate; // Used directly WRITE
	private final PlatformTransactionManager transactionManager;
	private final ModelPersistanceHelper persistanceHelper;

	@Autowired
	private DirectoryService directoryService;
	@Autowired
	private WorkGroupService workGroupService;
	@Autowired
	private EnterpriseMinerService emService;
	@Autowired
	private MvaJdbcDataSource mvaJdbcDataSource;
	@Autowired
	private MipModelService mipModelService;
	/**
	 * Prefix of each input mapping line that saveEmModelCodeAndVars writes ahead of the Enterprise
	 * Miner code.
	 */
	private static final String IDENTATION = "  ";

	/**
	 * The JdbcTemplate and the persistence helper are both built on the data source from
	 * dataSourceProvider.
	 */
	protected DataLoaderServiceImpl(
			DataSourceProvider dataSourceProvider,
			PlatformTransactionManager transactionManager,
			SessionCachedJdbcConnectionFactory sasJDBCFactory,
			SessionCachedMvaConnectionFactory sasConnectionFactory) {
		this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
		this.transactionManager = transactionManager;
		this.persistanceHelper = new ModelPersistanceHelper(
				dataSourceProvider.getDataSource());
	}

	@Override
	public BatchLoadResultRep loadModels(String loadModelBatchName) throws MimException {
		if (logger.isDebugEnabled()) {
			logger.debug("Loading models from " + loadModelBatchName);
		}

		try {
			// Batch names are resolved under the configured model input directory, so the caller
			// passes a folder name, not a path.
			String baseDir = directoryService.getDirPath(DirectoryType.INPUT_MODEL);
			String modelBaseDir = directoryService.getSubDirPath(baseDir, loadModelBatchName);
			Collection<String> modelDirNames = findModelDirs(loadModelBatchName, modelBaseDir);

			ArrayList<LoadStatusRep> successfulLoadStatuses = new ArrayList<LoadStatusRep>();
			ArrayList<LoadStatusRep> failedLoadStatuses = new ArrayList<LoadStatusRep>();

			for (String modelDirName : modelDirNames) {
				// Stays null on success; any catch below sets it, and a non-null value is what
				// turns the folder into a failed status.
				String errMessage = null;
				//model dir names can be passed in an absolute path
				String modelDirFullPath = hasFileSeparator(modelDirName)
						? modelDirName
						: directoryService.getSubDirPath(modelBaseDir, modelDirName);

				try {
					Integer rowCount = directoryService.getNumOfRowsFromDataSet(modelDirFullPath, SAS_MODEL_TABLE_NAME);
					//more than one row in the model dataset means a set of constant models
					if (rowCount > 1) {
						importConstantModels(modelDirFullPath, loadModelBatchName,
								successfulLoadStatuses, failedLoadStatuses);
					} else {
						AbstractModel model = importModelFromPath(modelDirFullPath);
						LoadStatusRep itemLoadStatusRep = new LoadStatusRep();
						itemLoadStatusRep.setId(model.getDBKey());
						itemLoadStatusRep.setLoadId(model.getModelId());
						successfulLoadStatuses.add(itemLoadStatusRep);
					}
				} catch (DataAccessException e) {
					errMessage = Messages.getString("DirectoryServiceImpl.Error.CouldNotLoadModelLoadFiles.txt"); //$NON-NLS-1$
				} catch (ImportException e) {
					errMessage = e.getMessage();
				} catch (Exception e) {
					errMessage = Messages.getString("Common.Error.InternalError.txt"); //$NON-NLS-1$
				}
				if (errMessage != null) {
					//report the failure under the name of the model folder
					String modelDir = Utils.getLastDirName(modelDirFullPath);
					LoadStatusRep itemLoadStatusRep = new LoadStatusRep();
					itemLoadStatusRep.setLoadId(modelDir);
					itemLoadStatusRep.setMessage(errMessage);
					failedLoadStatuses.add(itemLoadStatusRep);
				}
			}

			BatchLoadResultRep loadResultRep = new BatchLoadResultRep();
			loadResultRep.setSuccessfulLoadStates(successfulLoadStatuses);
			loadResultRep.setFailedLoadStates(failedLoadStatuses);
			return loadResultRep;
		} catch (MimException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Failed to load models", e);
			throw new MimBadRequestException(MimErrorType.INVALID_PATH,
					Messages.getString("Common.Error.InvalidPathOrNoPermissions.txt"), Arrays.asList(loadModelBatchName));
		}
	}

	/**
	 * Returns either the batch folder itself, when it already holds the model dataset, or the
	 * names of its subfolders. Example: a batch folder with subfolders "pd" and "lgd" and no
	 * model.sas7bdat yields ["pd", "lgd"], which loadModels then joins onto the batch path.
	 */
	private Collection<String> findModelDirs(String loadModelBatchName, String modelBaseDir) throws Exception, MimBadRequestException {
		List<SASFile> files = directoryService.getDirectoryContent(modelBaseDir);
		Collection<String> modelDirs;
		if (isModelDir(files)) { //make sure we aren't pointing at a model directly
			// Here the full path is returned, and loadModels keeps it as it is because it contains
			// a separator.
			modelDirs = Arrays.asList(modelBaseDir);
		} else {
			modelDirs = new ArrayList<String>();
			for (SASFile file : files) { //get directories
				if (sasFileDirectoryPredicate.evaluate(file)) {
					modelDirs.add(file.getFileName());
				}
			}
			// A batch folder with neither a model dataset nor subfolders is a bad request, not an
			// empty result.
			if (modelDirs.isEmpty()) {
				throw new MimBadRequestException(MimErrorType.IMPORT_ERROR, MessageFormat.format(Messages.getString("DataLoaderServiceImpl.Error.NoModelFoldersFound.fmt"), loadModelBatchName));
			}
		}
		return modelDirs;
	}

	@Override
	public AbstractModel importModelFromPath(String serverPath) throws Exception {
		ImporterInput in = new ImporterInput(mvaJdbcDataSource);
		in.serverTierDir = serverPath;
		ImporterOutput importOutput = Importer.importModelIntoMemory(in);
		AbstractModel model = importOutput.model;

		createOrUpdateModel(model);

		return model;
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED)
	public SaveModelsResultRep saveModels(List<AbstractModel> models, boolean forceFlag) throws MimException {
		SaveModelsResultRep saveModelsResultRep = new SaveModelsResultRep();

		// Passing a non-null definition tells createOrUpdateModel it is not the owner of the
		// transaction, so it joins the surrounding one and neither commits nor rolls back.
		DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
		for (AbstractModel model : models) {
			String errMessage = null;
			try {
				// Throws for a duplicate id without forceFlag or for a changed form, state or
				// matrix name; returns null when no stored row matches.
				Integer modelSk = getUpdatableModelKey(model, forceFlag);
				model.setDBKey(modelSk);
				createOrUpdateModel(model, transactionDefinition);
			} catch (ImportException e) {
				errMessage = e.getMessage();
			} catch (MimException e) {
				errMessage = e.getMessage();
			} catch (CGException e) {
				// This MimException, from the model inventory package, is a different class from
				// the MimException caught above, so both need their own catch.
				errMessage = e.getMessage();
			} catch (com.ralnoro.risk.modinv.services.MimException e) {
				// The model and variable checks of code generation (MimCodeGenValidationException)
				errMessage = e.getMessage();
			} catch (Exception e) {
				errMessage = Messages.getString("Common.Error.InternalError.txt"); //$NON-NLS-1$
			}

			if (errMessage != null) {
				saveModelsResultRep.addInvalidModel(model.getModelId(), errMessage);
			} else {
				saveModelsResultRep.addValidModel(model.getModelId());
			}
		}

		// One invalid model marks the whole surrounding transaction for rollback, so the writes of
		// the models reported as valid are discarded too.
		if (saveModelsResultRep.hasErrors()) {
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
		}

		return saveModelsResultRep;
	}

	/**
	 * Null definition means a local transaction owned and finished by the overload below.
	 */
	private void createOrUpdateModel(AbstractModel model) throws Exception {
		createOrUpdateModel(model, null);
	}

	private void createOrUpdateModel(AbstractModel model, TransactionDefinition transactionDefinition) throws Exception {
		// Validation and the form check run before getTransaction, so a rejected model never opens
		// a transaction.
		model.assertValidForCodegen();
		//only model forms supported here can be saved
		if (!MIP_MODEL_FORMS.contains(model.getModelForm())) {
			String msg = MessageFormat.format(Messages.getString("DataLoaderServiceImpl.Error.ModelFormNotSupported.fmt"), model.getModelForm().name()); //$NON-NLS-1$
			throw new ImportException(new Exception(msg));
		}

		// True only when called without a definition; only then does this method commit or roll
		// back itself.
		boolean localTransation = transactionDefinition == null;

		if (localTransation) {
			transactionDefinition = new DefaultTransactionDefinition();
		}
		TransactionStatus status = transactionManager.getTransaction(transactionDefinition);
		try {
			// For an existing model the old curves or transitions and all variables are deleted
			// first, so the inserts below rebuild its details instead of adding to them.
			if (!model.isNew()) {
				Integer modelKey = model.getDBKey();
				// The permission check runs before any delete, so a model the user may not modify
				// is left untouched.
				assertCanModifyModel(model);

				if (model instanceof HazardsModel) {
					persistanceHelper.deleteCurves(modelKey);
				} else if (model instanceof TmxModel) {
					persistanceHelper.deleteTransitionsOfTmxModel(modelKey);
				}
				persistanceHelper.deleteVariablesOfModel(modelKey);
			}

			if (model instanceof CodeModel) {
				updateGeneratedCode(model);
			}

			// The basics row is written before the details because saveModelDetails reads the
			// model's DB key.
			String workingWorkGroup = workGroupService.getWorkingWorkGroup();
			persistanceHelper.insertOrUpdateModelBasicsIntoDB(model, workingWorkGroup);

			ModelFormType modelForm = model.getModelForm();

			//constant models have no variable details to save
			if (ModelFormType.constant != modelForm) {
				List<AbstractVar> vars = model.getInputVars();
				// For an Enterprise Miner model the input variables are replaced by the list built
				// from the stored Enterprise Miner model, and that list is what gets saved.
				if (model instanceof EnterpriseMinerModel) {
					vars = saveEmModelCodeAndVars(vars, (EnterpriseMinerModel) model);
				}
				saveModelDetails(model, vars);
			}
			// If this is a Transition Matrix we need to update the Model Groups
			if (!model.isNew() && model instanceof TmxModel) {
				updateModelGroups((TmxModel) model);
			}

			if (localTransation) {
				transactionManager.commit(status);
			}

		} catch (ImportException e) {
			logger.error("Failure saving imported data to database: " + e.getMessage()); //$NON-NLS-1$
			if (localTransation) {
				transactionManager.rollback(status);
			}
			throw e; //re-throw exception so the caller knows what failed
		} catch (Exception e) {
			// A runtime wrapper is unwrapped only for the log entry; the original exception is
			// still what gets rethrown.
			Throwable cause = e instanceof RuntimeException ? ((RuntimeException)e).getCause() : null;
			if (cause == null) {
				cause = e;
			}
			logger.error("Failure saving imported data to database: " + cause.getMessage(), cause); //$NON-NLS-1$
			if (localTransation) {
				transactionManager.rollback(status);
			}
			throw e; //throw exception so the caller knows what failed
		}
	}

	/**
	 * Appends the extra code from ModelCodeGen at most once. Example: if the stored code, after
	 * trimming, already ends with the trimmed extra code, nothing changes; otherwise the trimmed
	 * code plus the extra code is stored, so saving the same model twice does not repeat the
	 * suffix.
	 */
	private void updateGeneratedCode(AbstractModel model) {
		String addedGeneratedCode = ModelCodeGen.getAddedGeneratedCode(model);
		String generatedCode = model.getGeneratedCode().trim();
		//if the generated model code already has the additional code added
		//do not resave it
		if (!generatedCode.endsWith(addedGeneratedCode.trim())) {
			model.setGeneratedCode(generatedCode + addedGeneratedCode);
		}
	}

	private void assertCanModifyModel(AbstractModel model) {
		// Checks the mim_model row with this key against the user's rights and fails with the
		// no-permission message.
		SecurityUtils.checkModificationAllowedWithMS(jdbcTemplate, model.getDBKey(), "mim_model", "model_sk", Messages.getString("InventoryServiceImpl.Error.NoPermissionToModifyModels.txt")); //$NON-NLS-1$
	}

	/**
	 * Takes a list of variables read from the model data and merges them with the variables of the Enterprise Miner
	 * model, then saves the generated model code
	 * @param vars the model variables, looked up by name for text expressions
	 * @param emModel the Enterprise Miner model
	 * @return the list of final variables, as they will get persisted
	 * @throws ImportException if any inconsistencies were found during merge
	 */
	private List<AbstractVar> saveEmModelCodeAndVars(List<AbstractVar> vars, EnterpriseMinerModel emModel) throws ImportException {
		// Keys are the exact variable names, so this lookup is case-sensitive, unlike the key()
		// lookups in saveModelDetails.
		Map<String, AbstractVar> varsMap = new HashMap<String, AbstractVar>(); //make the lookups off of MVA variables easy
		for (AbstractVar var : vars) {
			varsMap.put(var.getName(), var);
		}

		List<AbstractVar> returnVars = new ArrayList<AbstractVar>();

		EmModel omrEmModel;
		try {
			// A bad request from the lookup is wrapped as is; any other failure is reported as the
			// model not existing in the given folder.
			omrEmModel = emService.getModel(emModel.getName(), emModel.getEmModelFolder());
		} catch (MimBadRequestException e) {
			throw new ImportException(e);
		} catch (Exception e) {
			String msg = MessageFormat.format(Messages.getString("ModelTransitionHelper.Error.EmModelDoesNotExist.fmt"), emModel.getName(), emModel.getEmModelFolder()); //$NON-NLS-1$
			throw new ImportException(new Exception(msg));
		}

		// Built from one line per input that has a text expression. Example: an input "AGE" whose
		// matching variable is a text-derived one with expression "age_months/12" adds "  AGE =
		// age_months/12;\n".
		String varMappingCode = ""; //$NON-NLS-1$
		//Here, we add any input transformations to specify how the input variables are mapped to the em model
		for (EmVariable srcVar : omrEmModel.getTransformationSources()) {
			EnterpriseMinerVar var = new EnterpriseMinerVar(VarType.emInput);
			var = populateEmVariable(var, srcVar, varsMap);
			if (StringUtils.isNotBlank(var.getTextExpr())) {
				varMappingCode += IDENTATION + var.getName() + " = " + var.getTextExpr() + ";\n";
			}
			returnVars.add(var);
		}
		//Here, we add output transforms
		String returnVarName = emModel.getResultVariableName();
		DataType returnVarDataType = null;
		for (EmVariable srcVar : omrEmModel.getTransformationTargets()) {
			EnterpriseMinerVar var = new EnterpriseMinerVar(VarType.emOutput);
			var = populateEmVariable(var, srcVar, varsMap);
			returnVars.add(var);
			if (var.getName().equalsIgnoreCase(returnVarName)) {
				returnVarDataType = var.getDataType();
			}
		}

		// Two extra newlines separate the mapping lines from the model code only when there are
		// mapping lines.
		if (StringUtils.isNotBlank(varMappingCode)) {
			varMappingCode += "\n\n";
		}

		// Order of the saved code: input mappings, the Enterprise Miner code, the probability
		// method, then the return method when a result variable is set.
		String code = varMappingCode + omrEmModel.getCode() + "\n\n";
		//Add the method that informs the proc model or score code apis of the probability variables
		code += ModelCodeGen.getModelMethodIsProbabilityCode(emModel);
		//If a result variable is specified, add the method that specifies
		//one of the output variables as the value to be assigned to cashflow or pv
		if (StringUtils.isNotBlank(returnVarName)) {
			//If returnVar does not exist in the output variables list
			if (returnVarDataType == null) {
				String msg = MessageFormat.format(Messages.getString("ModelTransitionHelper.Error.EmModelReturnVarNotFound.fmt"), emModel.getName(), returnVarName); //$NON-NLS-1$
				throw new ImportException(new Exception(msg));
			}
			if (returnVarDataType != DataType.num) {
				String msg = MessageFormat.format(Messages.getString("ModelTransitionHelper.Error.EmModelInvalidReturnVarDataType.fmt"), emModel.getName(), returnVarName); //$NON-NLS-1$
				throw new ImportException(new Exception(msg));
			}
			code += ModelCodeGen.getModelMethodReturnCode(emModel);
		}
		// The code is written for the model key already set by the basics insert, inside the same
		// transaction as the rest of the save.
		persistanceHelper.updateModelCode(emModel.getDBKey(), code);

		return returnVars;
	}

	/**
	 * Fills the given variable in place and returns that same instance. A text expression is
	 * copied only when a variable with exactly the same name exists and is text-derived; otherwise
	 * the variable has none.
	 */
	private EnterpriseMinerVar populateEmVariable(EnterpriseMinerVar var, EmVariable srcVar, Map<String, AbstractVar> varsMap) {
		var.setName(srcVar.getName());
		var.setDesc(srcVar.getDescription());
		var.setDataType(srcVar.getDataType());
		//we always want to set the calculation type to simulation
		var.setCalcType(CalcType.simulation);
		AbstractVar mappedItem = varsMap.get(srcVar.getName());
		if (mappedItem != null && mappedItem instanceof TextDerivedVar) {
			String textExpression = ((TextDerivedVar) mappedItem).getTextExpr();
			var.setTextExpr(textExpression);
		}
		return var;
	}

	/**
	 * Writes all constant models of one folder in a single transaction, so either all of them are
	 * saved or none. Results go into the caller's status lists; modelDir is used as the load id of
	 * a failure.
	 */
	public void importConstantModels(String serverPath, String modelDir, List<LoadStatusRep> successfulStatuses, List<LoadStatusRep> failedStatuses) {

		ImporterInput in = new ImporterInput(mvaJdbcDataSource);
		in.serverTierDir = serverPath;
		TransactionStatus status = null;
		try {
			// Runs before the transaction is opened, so an import failure here leaves status null
			// and nothing to roll back.
			List<AbstractModel> constantModels = Importer.importConstantModel(in);

			String workingWorkGroup = workGroupService.getWorkingWorkGroup();

			TransactionDefinition def = new DefaultTransactionDefinition();
			status = transactionManager.getTransaction(def);

			for (AbstractModel oModel : constantModels) {
				persistanceHelper.insertOrUpdateModelBasicsIntoDB(oModel, workingWorkGroup);
			}

			// Statuses are added only after every basics insert has run, so no success is listed
			// when one of the inserts throws.
			for (AbstractModel oModel : constantModels) {
				LoadStatusRep itemLoadStatusRep = new LoadStatusRep();
				itemLoadStatusRep.setId(oModel.getDBKey());
				itemLoadStatusRep.setLoadId(oModel.getModelId());
				successfulStatuses.add(itemLoadStatusRep);
			}

			// An ImportException is reported here. A runtime exception rolls this transaction back
			// and escapes to loadModels, and there it is reported as a failure for
			// the folder.
			transactionManager.commit(status);
		} catch (ImportException e) {
			LoadStatusRep itemLoadStatusRep = new LoadStatusRep();
			itemLoadStatusRep.setLoadId(modelDir);
			String message = e.getMessage();
			itemLoadStatusRep.setLoadId(modelDir);
			itemLoadStatusRep.setMessage(message);
			failedStatuses.add(itemLoadStatusRep);
			// Status may still be null when the failure happened while reading the models.
			if (status != null) {
				transactionManager.rollback(status);
			}
		} catch (RuntimeException e) {
			// isCompleted guards against rolling back a transaction that commit already finished
			// when commit itself throws.
			if (status != null && !status.isCompleted()) {
				transactionManager.rollback(status);
			}
			throw e;
		}
	}

	/**
	 * Needs the model key set by insertOrUpdateModelBasicsIntoDB. Variables are saved in two
	 * passes, because parent references can only be filled in once every variable has its own DB
	 * key.
	 */
	private void saveModelDetails(AbstractModel model, List<AbstractVar> vars) throws Exception {
		int modelKey = model.getDBKey();

		if (model instanceof HazardsModel) {
			HazardsModel hazardModel = (HazardsModel) model;
			persistanceHelper.insertProportionalHazardCurves(modelKey, hazardModel.getHazardsCurves());
		} else if (model instanceof TmxModel) {
			persistanceHelper.insertTmxData((TmxModel) model);
		}


		//resolve the piecewise linear group names before saving
		for (AbstractVar var : vars) {
			if (var instanceof PiecewiseLinear1dVar) {
				PiecewiseLinear1dVar varPwl1d = (PiecewiseLinear1dVar) var;
				varPwl1d.setPwlGroupName(VariableMapper.determinePwlGroupName(varPwl1d.getPwlGroupName(), varPwl1d.getPwlGroupId()));
			} else if (var instanceof PiecewiseLinear2dVar) {
				PiecewiseLinear2dVar varPwl2d = (PiecewiseLinear2dVar) var;
				varPwl2d.setPwlGroupName(VariableMapper.determinePwlGroupName(varPwl2d.getPwlGroupName(), varPwl2d.getPwlGroupId()));
			}
		}

		//After this call vars are persisted in database and have a dbkey
		Map<String, AbstractVar> modelVarMap = saveVars(modelKey, vars);

		List<AbstractDerivedVar> derivedVarsToUpdate = new ArrayList<AbstractDerivedVar>();
		List<PiecewiseLinear1dVar> pwl1dVars = new ArrayList<PiecewiseLinear1dVar>();
		List<PiecewiseLinear2dVar> pwl2dVarsToUpdate = new ArrayList<PiecewiseLinear2dVar>();

		// Parent names that match no saved variable are skipped without error, and the variable
		// stays unlinked.
		for (AbstractVar var : vars) {
			//link pwl with parents - update data with correct parent dbKey
			if (var instanceof PiecewiseLinear2dVar) {
				PiecewiseLinear2dVar pwl2dVar = (PiecewiseLinear2dVar) var;
				String parent2Name = pwl2dVar.getParentName2();
				if (StringUtils.isNotBlank(parent2Name)) {
					// key() trims and upper-cases the name, so "pd_score " finds a variable saved
					// as "PD_SCORE".
					AbstractVar parent2Var = modelVarMap.get(key(parent2Name));
					if (parent2Var != null) {
						pwl2dVar.setParentKey2(parent2Var.getDbKey());
						pwl2dVarsToUpdate.add(pwl2dVar);
					}
				}
			}

			if (var instanceof AbstractDerivedVar) {
				// add var to lists of elements which require lookup of
				// parent reference.
				AbstractDerivedVar abstractDerivedVar = (AbstractDerivedVar) var;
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
		// Only variables that actually found a parent are updated.
		persistanceHelper.updateReferencesToParentsInDB(derivedVarsToUpdate, pwl2dVarsToUpdate);
	}

	/**
	 * Saves the variables and their coefficients of a model and returns a map of normalized var names to the
	 * saved vars
	 * @param modelKey db key of the model
	 * @param myModelVars model variable list
	 * @return Map<String, AbstractVar> of var name to variable
	 * @throws Exception
	 */
	private Map<String, AbstractVar> saveVars(int modelKey, List<AbstractVar> myModelVars) throws Exception {
		Map<String, AbstractVar> nameToVarMap = new HashMap<String, AbstractVar>();

		for (AbstractVar var : myModelVars) {
			var.setModelKey(modelKey);
			// The map holds the instance returned by the insert, while the coefficients below are
			// saved from the original list.
			var = persistanceHelper.insertVarToDB(var);
			nameToVarMap.put(key(var.getName()), var);
		}
		// Coefficients are inserted only after all variables, once each variable has its model
		// key.
		persistanceHelper.insertCoefficientsIntoDB(modelKey, myModelVars);
		return nameToVarMap;
	}

	private static String key(String k) {
		// Null becomes "", so a missing name never matches a stored one whose name is not blank.
		return k == null ? "" : k.trim().toUpperCase();
	}

	private static boolean isModelDir(Collection<SASFile> files) {
		for (SASFile file : files) {
			// Exact, case-sensitive match on the model dataset file name.
			if (file.getFileName().equals(SAS_MODEL_TABLE_NAME + ".sas7bdat")) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasFileSeparator(String modelDirName) {
		// Both forward and back slashes count, so either separator style marks an absolute path.
		return modelDirName.indexOf('/') != -1 || modelDirName.indexOf('\\') != -1;
	}

	/**
	 * Looks up user models with the same id in the working work group, leaving out rows tied to a
	 * modeling system or content package. Without forceFlag any hit is a duplicate error; with it
	 * the stored form, from state, to state and matrix name must all match the model. Example: a
	 * stored row with key 42, the same form and empty states, forced with blank states, returns
	 * 42.
	 */
	public Integer getUpdatableModelKey(AbstractModel model, boolean forceFlag)
			throws ImportException {
		String sql = "select model_sk, model_form_cd, from_state, to_state, transition_matrix_nm from mim_model where model_id = ?"; //$NON-NLS-1$

		sql += " and modeling_system_sk IS NULL and content_package_sk IS NULL"; // exclude system stuff and work stuff
		sql += " and work_group_nm = ?";

		List<Map<String, Object>> queryResults = jdbcTemplate.queryForList(sql, model.getModelId(),
				workGroupService.getWorkingWorkGroup());
		//expected to return zero (i.e. no such key exists) or one entries
		Integer modelSk = -1;
		String modelFormCode = null;

		String fromState = model.getFromState();
		//db value will return '' instead of nulls. It will also treat any
		//single whitespace character as '' - so converting nulls to ''
		//should be correct
		if (StringUtils.isBlank(fromState)) {
			fromState = "";
		}
		String toState = model.getToState();
		if (StringUtils.isBlank(toState)) {
			toState = "";
		}
		String tmxName = model.getTransitionMatrixName();
		if (StringUtils.isBlank(tmxName)) {
			tmxName = "";
		}
		for (Map<String, Object> row : queryResults) {
			// If several rows were returned, the key of the last one that passes all checks is
			// returned.
			modelSk = ((Number)row.get("model_sk")).intValue();
			if (!forceFlag) {
				String msg = MessageFormat.format(
						Messages.getString("DataLoaderServiceImpl.Error.DuplicateModelId.fmt"), model.getModelId()); //$NON-NLS-1$
				throw new ImportException(new Exception(msg));
			} else {
				modelFormCode = row.get("model_form_cd").toString();
				// valueOf throws an IllegalArgumentException when the stored code names no known
				// form.
				if (model.getModelForm() != ModelFormType.valueOf(modelFormCode)) {
					String msg = MessageFormat.format(
							Messages.getString("DataLoaderServiceImpl.Error.CannotUpdateModelForm.fmt"), model.getModelId()); //$NON-NLS-1$
					throw new ImportException(new Exception(msg));
				}
				Object fromStateObject = row.get("from_state");
				String fromStateInDb = fromStateObject == null ? "" : fromStateObject.toString();
				// Comparisons ignore case, and a null column counts as "", so blank and null
				// states match each other.
				if (!fromStateInDb.equalsIgnoreCase(fromState)) {
					String msg = MessageFormat.format(
							Messages.getString("DataLoaderServiceImpl.Error.CannotUpdateFromState.fmt"), model.getModelId()); //$NON-NLS-1$
					throw new ImportException(new Exception(msg));
				}
				Object toStateObject = row.get("to_state");
				String toStateInDb = toStateObject == null ? "" : toStateObject.toString();
				if (!toStateInDb.equalsIgnoreCase(toState)) {
					String msg = MessageFormat.format(
							Messages.getString("DataLoaderServiceImpl.Error.CannotUpdateToState.fmt"), model.getModelId()); //$NON-NLS-1$
					throw new ImportException(new Exception(msg));
				}
				Object tmxNameObject = row.get("transition_matrix_nm");
				String tmxNameInDb = tmxNameObject == null ? "" : tmxNameObject.toString();
				if (!tmxNameInDb.equalsIgnoreCase(tmxName)) {
					String msg = MessageFormat.format(
							Messages.getString("DataLoaderServiceImpl.Error.CannotUpdateTmxName.fmt"), model.getModelId()); //$NON-NLS-1$
					throw new ImportException(new Exception(msg));
				}
			}
		}
		return modelSk > 0 ? modelSk : null;
	}

	/**
	 * Finds the user model groups in the working work group that contain this matrix model, checks
	 * they may be changed, then replaces the model's transition matrices in each group.
	 */
	public void updateModelGroups(TmxModel tmxModel) throws ImportException {
		List<Integer> modelGroupKeys = new ArrayList<Integer>();
		String sql = "select mg.model_group_sk from model_group_x_model mgm, model_group mg where "; //$NON-NLS-1$
		sql += "mgm.model_sk = " + tmxModel.getDBKey();
		sql += " and mgm.model_group_sk = mg.model_group_sk and mg.modeling_system_sk IS NULL and mg.content_package_sk IS NULL";
		sql += " and mg.work_group_nm = ?";
		List<Map<String, Object>> queryResults = jdbcTemplate.queryForList(sql, workGroupService.getWorkingWorkGroup());
		// A model that is in no group needs no further work and no ownership check.
		if (queryResults.isEmpty()) {
			return;
		}
		for (Map<String, Object> row : queryResults) {
			modelGroupKeys.add(((Number)row.get("model_group_sk")).intValue());
		}

		// Are the model groups NOT READ_ONLY in the WG
		workGroupService.checkWorkGroupOwnership(modelGroupKeys, "model_group", "model_group_sk");

		for (Integer modelGroupKey : modelGroupKeys) {
			// Runs only after the ownership check has passed for every group.
			mipModelService.replaceModelTransitionMatrices(tmxModel, modelGroupKey);
		}
	}
}
