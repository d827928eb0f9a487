/*
 * Checks a run instance request before it is created or resubmitted, throwing a
 * MimBadRequestException with a localized message at the first rule it breaks.
 * validateNewRunInstance stores the rep and the SAS JdbcTemplate in fields and then calls the
 * private checks in a fixed order. Each check reads that stored rep, and several rely on earlier
 * ones: source-cube matching compares the run date and node count checked first, and the
 * simulation-count check loads the evaluation mapping that was checked just before it. Referenced
 * items are looked up through the directory, program, model group map, modeling system and
 * mitigation map services, and portfolio columns are read through SAS JDBC. Apart from throwing,
 * the only change this code makes to the rep is swapping its post-execution program for the stored
 * copy.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.domain.Interval;
import com.ralnoro.risk.modimp.domain.RunInstanceType;
import com.ralnoro.risk.modimp.jdbc.ColumnListCallback;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryServiceImpl;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.directory.reps.BaseDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.CounterpartyDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.EconSimulationDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.EconomicDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.MitigationDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.PortfolioRep;
import com.ralnoro.risk.modimp.services.mitigation.MitigationMapService;
import com.ralnoro.risk.modimp.services.mitigation.MitigationMapValidator;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelDepth;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapService;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapValidator;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.runinstance.reps.AdvancedExecutionBlock;
import com.ralnoro.risk.modimp.services.runinstance.reps.CurrencyRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.DebugOptionsRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.util.AppSpringContext;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This class validates the fields of a new run instance.
 */
public class RunInstanceValidator
{
	/**
	 * Used only when the source-cube file check fails with an unexpected exception, which is
	 * logged as a warning instead of rejecting the request.
	 */
	private static final Log logger = LogFactory.getLog(RunInstanceValidator.class);

	/**
	 * Upper bound passed to ValidationHelper.validateLength for each advanced option key.
	 */
	private static final int EXECUTION_OPTION_NAME_MAX_LENGTH = 32;
    /**
     * 100 * 1024 gives 102400, the length bound passed to ValidationHelper.validateLength for each
     * advanced option value.
     */
    private static final int EXECUTION_OPTION_VALUE_MAX_LENGTH = 100*1024; //100Kb

    /**
     * Set at the start of every validateNewRunInstance call, and read by all the private checks
     * instead of being passed to them. Concurrent calls on one validator would therefore overwrite
     * each other's rep.
     */
    private RunInstanceRep runInstanceRep;
    /**
     * Also replaced on every validateNewRunInstance call. It is read only by
     * validatePortfolioDataName, and only when counterparty data is named.
     */
    private JdbcTemplate sasJdbcTemplate;
    
    /**
     * Supplied by the caller, unlike the three services below. It resolves pre-execution,
     * post-execution and postprocess-method programs by id and type.
     */
    private final MipProgramService mipProgramService;  
    private final ModelGroupMapService modelGroupMapService;
    private final ModelingSystemService modelingSystemService;
    private final MitigationMapService mitigationMapService;
    
    /**
     * The other three services are pulled from the application context, so the Spring context must
     * be initialized before a validator is constructed.
     */
    public RunInstanceValidator(MipProgramService executionProgramService){
        this.mipProgramService = executionProgramService;
        
        // The first two beans are looked up by bean name and cast, while the mitigation map
        // service is looked up by type.
        this.modelGroupMapService = (ModelGroupMapService) AppSpringContext.getApplicationContext().getBean("modelGroupMapService");
        this.modelingSystemService = (ModelingSystemService) AppSpringContext.getApplicationContext().getBean("modelingSystemService");
        this.mitigationMapService = AppSpringContext.getApplicationContext().getBean(MitigationMapService.class);
    }
    
    
    /**
     * Runs all validations on the given run instance rep.
     * The post execution program of the rep is replaced by the one loaded from the program service.
     */
    public void  validateNewRunInstance(RunInstanceRep runInstanceRepToValidate, RunInstanceService implementationService, DirectoryService directoryService, JdbcTemplate sasJdbcTemplate)  {

        // Both fields are assigned before any check runs, because every check reads them instead
        // of taking parameters.
        runInstanceRep = runInstanceRepToValidate;
        this.sasJdbcTemplate = sasJdbcTemplate;
         
        // The type is checked first because later steps branch on it, and some would reach a null
        // type unchecked otherwise.
        validateRunInstanceType();

        // Uniqueness is checked against all existing run instances unless the rep is a resubmit.
        validateNameAndUniqueness(implementationService);
        
        // This only confirms that a given modeling system id exists. Matching referenced items
        // against it happens in validateModelingSystemId.
        validateModelingSystem(runInstanceRep,modelingSystemService);
        
        // This needs the sasJdbcTemplate field assigned above, since it may read portfolio columns
        // through SAS.
        validatePortfolioDataName(directoryService);
        
        // The run date and the node count must be checked here, before validateSourceCube compares
        // them: that method calls equals on both without null checks.
        validateRunAsOfDate();
        validateNumberOfNodes();
        validateNumberOfThreads();
        
        // Postprocess methods are verified by id and sequence before the pre/post programs. Both
        // groups are rejected for create-portfolio-cube runs.
        validatePostprocessMethods(implementationService);
         
        // As a side effect this replaces the rep's post-execution program with the copy loaded
        // from the program service.
        validateExecutionProgram(mipProgramService);
        
        // A create-portfolio-cube run builds a cube, so asking for it to be removed is rejected.
        if(runInstanceRep.isCreatePortfolioType())
        {
            validateRemoveCubeForCreateCubeInstance();
        }
        
        if(runInstanceRep.isRunScenarioType())
        {
            // A scenario run needs a source cube name. validateSourceCube further down checks that
            // cube's file and instance, and accepts an empty name.
            validateHasSourceCube();
            
            // Registering scenarios is refused when the cube is set to be discarded after the run.
            if(runInstanceRep.isRegisterScenarios() && runInstanceRep.isRemoveCubeEnabled()) {
            	throw new MimBadRequestException(MimErrorType.VALUE_INVALID, Messages.getString(
                    "RunInstanceValidator.error.CantRegisterScenariosIfCubeDiscarded.txt"));
            }
        }
		
        // Economic data, interval, horizon, evaluation mapping and simulation count are required
        // only for scenario and economic simulation runs.
        if( runInstanceRep.isRunScenarioType() || runInstanceRep.isRunSimulationType() )
		{
		    validateEconomicDataName(directoryService);
		    
		    validateInterval();
		    
		    validateHorizon();
		    
		    // This must run before validateNumberSimulations. That method reads the evaluation
		    // mapping's id without a null check, and this step rejects a missing mapping.
		    validateModelGroupMapping(implementationService);
		    
		    // The simulation count is enforced only when some model group in the evaluation or
		    // scoring mapping is Monte Carlo.
		    validateNumberSimulations();
		}
        
        // Mitigation is checked for every run type. The pairing of mitigation data with a
        // mitigation map is skipped for create-portfolio-cube runs.
        validateMitigation(directoryService);
        
		if(runInstanceRep.isRunSimulationType())
		{
		    // This compares the horizon against the simulation data's maximum, so it relies on
		    // validateHorizon having already bounded the horizon to 1..1000.
		    validateEconSimulationDataName(directoryService);
		}
		
		// For runs other than create-portfolio-cube, counterparty data and a scoring mapping must
		// be given together or not at all.
		validateCounterpartyFields(implementationService, directoryService);
		
		validateRiskCubeDescriptorNotSet();
		
		// Runs for every type whenever a source cube name is present, not just for scenario runs.
		validateSourceCube(directoryService, implementationService);
		
		validateCurrency(directoryService);
		   
        validateDebugOptions();
        
        validateAdvancedOptions();
        
        // Runs last and loads the mappings with models and root variables. It returns at once when
        // no evaluation mapping is set, which can only happen for create-portfolio-cube runs
        // because the others were rejected above.
        validateNamesInHierarchy();
	}
    
    
    /**
     * The service call is made only for its exception: a MimException from the lookup becomes
     * BAD_MODELING_SYSTEM. A null id passes with no lookup.
     */
    private void validateModelingSystem(RunInstanceRep runInstance, ModelingSystemService modelingSystemService)
    {
        Integer modelingSystemId = runInstance.getModelingSystemId();
        if(modelingSystemId != null)
        {
            try {
                // The returned modeling system is discarded; only whether the lookup throws
                // matters.
                modelingSystemService.getModelingSystem(modelingSystemId.intValue());
            } catch (MimException e) {

                throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM, Messages.getString("RunInstanceValidator.error.InvalidModelingSystemId.txt"));
            }
        }
    }


    /**
     * Validate that the instance level config for pre/post execution programs is valid. 
     * If a referenced program does not exist, or the run instance creates a portfolio cube,
     * a bad request exception is thrown.
     * Do nothing if neither the pre nor the post execution program is included in the run instance rep.
     */
    private void validateExecutionProgram(MipProgramService executionProgramService) {
        
        // The pre-execution program is validated but not replaced, unlike the post-execution
        // program below.
        MipProgramRep preExecutionProgram = runInstanceRep.getPreExecutionProgram();
        if (preExecutionProgram != null) {
        	
            // The type check comes before the lookup, so a create-portfolio-cube run is rejected
            // even when the program id would also be unknown.
            if(runInstanceRep.getType() == RunInstanceType.createPortfolioCube) {
            	  throw new MimBadRequestException(MimErrorType.FIELD_NOT_APPLICABLE, Messages.getString("ImplementationServiceImpl.error.runinstance.WrongRunInstanceTypeForPreExecutionProgram.txt"));
            }
            
            try {
                // The program is looked up by both id and program type. An id that exists only
                // under another type produces MimNotFoundException, which becomes
                // INVALID_PRE_EXEC_PROGRAM.
                MipProgramRep programRep = executionProgramService.getProgramRep(preExecutionProgram.getId(), MipProgramType.preExecutionProgram);
                validateModelingSystemId(runInstanceRep, programRep);
            }
            catch(MimNotFoundException mnfe) {
                throw new MimBadRequestException(MimErrorType.INVALID_PRE_EXEC_PROGRAM, Messages.getString("MipProgramServiceImpl.Error.PreExecutionProgramNotFound.txt"));
            }
        }
        
        MipProgramRep postExecutionProgram = runInstanceRep.getPostExecutionProgram();
        if (postExecutionProgram != null) {
        	
            if(runInstanceRep.getType() == RunInstanceType.createPortfolioCube) {
            	  throw new MimBadRequestException(MimErrorType.FIELD_NOT_APPLICABLE, Messages.getString("ImplementationServiceImpl.error.runinstance.WrongRunInstanceTypeForPostExecutionProgram.txt"));
            }
            
            try {
                // Only a program stored as postExecutionProgram matches; a not-found result maps
                // to INVALID_POST_EXEC_PROGRAM.
                MipProgramRep postExecProgram = executionProgramService.getProgramRep(postExecutionProgram.getId(), MipProgramType.postExecutionProgram);
                validateModelingSystemId(runInstanceRep, postExecProgram);
                // The stored copy replaces the caller's rep, which may have carried only an id, so
                // later processing sees the full program.
                runInstanceRep.setPostExecutionProgram(postExecProgram);
            }
            catch(MimNotFoundException mnfe) {
                throw new MimBadRequestException(MimErrorType.INVALID_POST_EXEC_PROGRAM, Messages.getString("MipProgramServiceImpl.Error.PostExecutionProgramNotFound.txt"));
            }
        }
    }
    
    /**
     * Checks three things in order: the pairing rule, that the counterparty data name exists in
     * the directory, and that the scoring mapping exists, is of scoring kind and shares the run's
     * modeling system.
     */
    private void validateCounterpartyFields(RunInstanceService implementationService, DirectoryService directoryService) {
        String counterpartyDataName = runInstanceRep.getCounterpartyDataName();
        Integer scoringModelGroupMappingId = runInstanceRep.getScoringModelGroupMappingId();


        // Create-portfolio-cube runs skip the pairing rule, but a name or id they do supply is
        // still checked below.
        if ((runInstanceRep.getType() != RunInstanceType.createPortfolioCube) &&
        	(!RunInstanceValidator.areBothSetOrNull(counterpartyDataName, scoringModelGroupMappingId)))  {
            throw new MimBadRequestException(MimErrorType.BAD_COUNTERPARTY_DATA, Messages.getString("RunInstanceValidator.error.BothCounterpartyAndScoringModelGroupMapShouldBeSet.txt"));
        }

        if(counterpartyDataName != null) {
            List<CounterpartyDataRep> counterpartyDatas = directoryService.getCounterpartyDatas();
            // Membership is tested with List.contains against a probe rep that carries only the
            // name. The match therefore depends on how CounterpartyDataRep defines equality.
            CounterpartyDataRep counterpartyData = new CounterpartyDataRep();
            counterpartyData.setName(counterpartyDataName);
            if(!counterpartyDatas.contains(counterpartyData)) {
                throw new MimBadRequestException(MimErrorType.BAD_COUNTERPARTY_DATA, Messages.getString("DirectoryServiceImpl.Error.FailedToGetCounterpartyData.txt"));
            }
        }
        
        if(scoringModelGroupMappingId != null) {
            try {
                // A lookup error typed BAD_MODEL_GROUP_MAPPING_ID is turned into a not-found
                // message that includes the requested id.
                ModelGroupMapRep scoringModelGroupRep = modelGroupMapService.getModelGroupMappingRep(scoringModelGroupMappingId.intValue());
                
                // An evaluation mapping given as the scoring mapping is rejected here by kind.
                if(scoringModelGroupRep.getKind() != ModelGroupKind.scoring) {
                    throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP_MAPPING, Messages.getString("ImplementationServiceImpl.Error.InvalidScoringModelGroupMappingKind.txt"));
                }
                validateModelingSystemId(runInstanceRep, scoringModelGroupRep);
                
            }
            catch (MimException me) {
            	
                // Only the missing-id error type is reworded. Any other MimException caught here
                // is rethrown unchanged.
                if(me.getErrorType() == MimErrorType.BAD_MODEL_GROUP_MAPPING_ID) {
                    throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP_MAPPING_ID, 
                    		MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.scoringModelGroupMapping.NotFound.fmt"), scoringModelGroupMappingId));
                }
                else {
                    throw me;
                }
            }
        }
    }
    
    /**
     * With no debug options, nothing is checked. When options are present, they must be well
     * formed and debugging must be switched on for a run type that allows it.
     */
    private void validateDebugOptions() throws MimException {
        DebugOptionsRep debugOptions = runInstanceRep.getDebugOptions();
        if(debugOptions == null) {
            return;
        }
        
        // Create-portfolio-cube runs cannot carry debug options at all, even when the debug flag
        // is on.
        if( runInstanceRep.isCreatePortfolioType()) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                        Messages.getString("RunInstanceValidator.error.debug.options.InvalidInstanceType.txt"));
        }
        
        // Supplying options while the run's debug flag is off is treated as an error rather than
        // ignored.
        if(!runInstanceRep.isDebugOn()) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                        Messages.getString("RunInstanceValidator.error.debug.options.DebugNotEnabled.txt"));
            
        }
        
        if(debugOptions.getLevel() == null) {
            throw new MimBadRequestException(MimErrorType.BAD_DEBUG_LEVEL_CODE, Messages.getString(
                    "RunInstanceValidator.error.debug.options.DebugLevelIsNull.txt"));
        }
        
        // The level's enum name is compared case-insensitively against operations and statements;
        // any other level constant is reported as an unknown type.
        String levelCode = debugOptions.getLevel().name();
        if(!levelCode.equalsIgnoreCase(DebugOptionsRep.Level.operations.name()) 
               & !levelCode.equalsIgnoreCase(DebugOptionsRep.Level.statements.name())) {
            
            throw new MimBadRequestException(MimErrorType.BAD_DEBUG_LEVEL_CODE, 
                        Messages.getString("RunInstanceValidator.error.debug.Options.Level.TypeUnknown.txt"));
        }
        
        // maxPrint must be at least 1, so 0 or any negative value fails.
        if(debugOptions.getMaxPrint() < 1) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                    Messages.getString("RunInstanceValidator.error.debug.Options.MaxprintInvalidLessThanOne.txt"));
        }
        
        // If option IsAllModelsAndGroups is true, we shouldn't be able to set any boolean
        // to trace any scoring/evaluation model group/model/method. Also, if any boolean is
        // set to true, IsAllModelsAndGroups must be false.
        if(debugOptions.isAllModelsAndGroups() && debugOptions.anyMethodTraced()) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                    Messages.getString("RunInstanceValidator.error.debug.Options.CannotHaveAllAndSpecificTraceTargets.txt"));
        }
        
        else if(!debugOptions.isAllModelsAndGroups() && !debugOptions.anyMethodTraced()) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                        Messages.getString("RunInstanceValidator.error.debug.Options.NoTraceTargets.txt"));
        }
        
        // If set, the instance IDs must be a space separated list of single or double quoted
        // values that contain no semicolons.
        String debugInstIDs = debugOptions.getInstIds();
        // Example: after trimming, "a" 'b c' passes, with one or more spaces between the quoted
        // values. a (unquoted), "a";"b", "" (empty quotes) and "a' (mismatched quotes) all fail. A
        // null or empty value skips the check.
        if(!StringUtils.isEmpty(debugInstIDs) 
                && !debugInstIDs.trim().matches("^(((\"[^\";]+\")|('[^';]+')) +)*((\"[^\";]+\")|('[^';]+'))$")) {
            
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                    Messages.getString("RunInstanceValidator.error.debug.Options.InvalidInstIDs.txt"));
        }
    }
    
    /**
     * A null or empty map passes. Otherwise every key must be a valid block name, and the key and
     * value must both be within their length limits.
     */
    private void validateAdvancedOptions() throws MimException{
        Map<String, String>  advancedOptions = runInstanceRep.getAdvancedOptions();
        if(MapUtils.isEmpty(advancedOptions)) {
            return;
        }
        
        for(Map.Entry<String, String> entry: advancedOptions.entrySet()) {
            try{
                // Enum.valueOf is case-sensitive and throws for unknown names, so a key must match
                // an AdvancedExecutionBlock constant exactly. Any exception raised here is
                // reported as an invalid option name.
                AdvancedExecutionBlock.valueOf(entry.getKey());
            }
            catch (Exception e) {
                throw new MimBadRequestException(MimErrorType.BAD_EXEC_OPTION, 
                        Messages.getString("RunInstanceServiceImpl.Error.InvalidExecutionOptionName.txt"));
            }
            
            // Keys are limited to 32 characters by the length helper.
            ValidationHelper.validateLength(MimErrorType.BAD_EXEC_OPTION, 
                    Messages.getString("RunInstanceServiceImpl.Error.ExecutionOptionNameTooLong.fmt"), 
                    entry.getKey(), EXECUTION_OPTION_NAME_MAX_LENGTH);
            
            // Values are limited to 102400 characters.
            ValidationHelper.validateLength(MimErrorType.BAD_EXEC_OPTION, 
                    Messages.getString("RunInstanceServiceImpl.Error.ExecutionOptionValueTooLong.fmt"), 
                    entry.getValue(), EXECUTION_OPTION_VALUE_MAX_LENGTH);
        }
    }
    
    
    /**
     * No output currency means nothing to check. A given one must be contained in the directory's
     * currency list, so the match depends on CurrencyRep equality.
     */
    private void validateCurrency(DirectoryService directoryService) throws MimException {
        CurrencyRep outputCurrency = runInstanceRep.getOutputCurrency();
        if(outputCurrency != null) {
            if(!directoryService.getCurrencies().contains(outputCurrency)) {
                throw new MimBadRequestException(MimErrorType.BAD_CURRENCY_CODE, 
                        Messages.getString("ImplementationServiceImpl.error.runinstance.InvalidCurrencyCode.txt"));
            }
        }
    }

    /**
     * The type must be non-null and one of the three constants accepted below; any other
     * RunInstanceType constant is reported as unknown.
     */
    private void validateRunInstanceType() throws MimException {
        RunInstanceType runInstanceType = runInstanceRep.getType();
        
        if(runInstanceType == null) {
            throw new MimBadRequestException(MimErrorType.VALUE_MISSING, Messages.getString("ImplementationServiceImpl.error.runinstance.TypeMissing.txt"));
        }
        
        String runInstanceTypeCode = runInstanceType.name();
        // The three comparisons use the non-short-circuit |, so all three are evaluated; since
        // each operand is a plain boolean, the result is the same as with ||.
        if(runInstanceTypeCode.equalsIgnoreCase(RunInstanceType.createPortfolioCube.name()) 
                | runInstanceTypeCode.equalsIgnoreCase(RunInstanceType.runScenarios.name())
                | runInstanceTypeCode.equalsIgnoreCase(RunInstanceType.runEconSimulation.name())) {
            
            // ok
        }
        else {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                    Messages.getString("ImplementationServiceImpl.error.runinstance.TypeUnknown.txt"));
        }
    }
    
    
    private void validateRiskCubeDescriptorNotSet() throws MimException {
        //The cube descriptor must not be supplied as part of the user payload.
        if(StringUtils.isNotEmpty(runInstanceRep.getCubeDescriptor())) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                    Messages.getString("ImplementationServiceImpl.error.runinstance.CubeDescriptorSet.txt"));
        }
    }
    
    /**
     * Called only for create-portfolio-cube runs, from validateNewRunInstance.
     */
    private void validateRemoveCubeForCreateCubeInstance () throws MimException {
        if(runInstanceRep.isRemoveCubeEnabled()) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                    Messages.getString("ImplementationServiceImpl.error.runinstance.createportfoliocube.RemoveCubeSet.txt"));
        }
    }
    
        
    /**
     * The node count is a string. It must be non-empty and either ALL in any letter case or an
     * integer from 1 to 9999 inclusive.
     */
    private void validateNumberOfNodes() throws MimException {
        String numNodes = runInstanceRep.getNumberNodes();
        
        
        if(StringUtils.isEmpty(numNodes)) {
            throw new MimBadRequestException(MimErrorType.VALUE_MISSING,
                    Messages.getString("ImplementationServiceImpl.error.runinstance.NumberNodesEmpty.txt"));
        }
        
        
        //if we get here then it is not empty.
        if(numNodes.equalsIgnoreCase("ALL")) {
            //ok
            return;
        }
        
        try {
            // Example: "0" and "-3" fail as less than one, "10000" fails as too large, and "12a"
            // or "1.5" throw NumberFormatException, which is reported as invalid.
            int nodeCount = new Integer (numNodes);
            
            if (nodeCount < 1) { 
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                        Messages.getString("ImplementationServiceImpl.error.runinstance.NumberNodesInvalidLessThanOne.txt"));
            }
            
            if (nodeCount > 9999) { 
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                        Messages.getString("ImplementationServiceImpl.error.runinstance.NumberNodesInvalidTooLarge.txt"));
            }
        }
        catch (NumberFormatException nfe) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                    Messages.getString("ImplementationServiceImpl.error.runinstance.NumberNodesInvalid.txt"));  	
        }
    }
    
    
    /**
     * The thread count must lie in 1..99 inclusive, so 0 and 100 are both rejected.
     */
    private void validateNumberOfThreads() throws MimException {
        if(runInstanceRep.getNumberThreads() < 1) { 
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                    Messages.getString("ImplementationServiceImpl.error.runinstance.NumberThreadsInvalidLessThanOne.txt"));
        }
        
        if (runInstanceRep.getNumberThreads() > 99) { 
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                    Messages.getString("ImplementationServiceImpl.error.runinstance.NumberThreadsInvalidTooLarge.txt"));
        }
    }
    
    
    /**
     * An empty or null collection passes. Otherwise each method must exist as a postprocessMethod
     * program for the run's modeling system, and with two or more methods the sequences must be
     * exactly 1..n. Two methods with the same name under different modeling-system versions are
     * also rejected.
     */
    private void validatePostprocessMethods(RunInstanceService implementationService) {
        
        Collection<MipProgramRep> postprocessMethodReps = runInstanceRep.getPostprocessMethods();
        if(CollectionUtils.isEmpty(postprocessMethodReps)) {
            return;
        }
        
        if(runInstanceRep.isCreatePortfolioType()) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                    Messages.getString("RunInstanceValidator.error.postprocess.method.InvalidInstanceType.txt"));
        }

        // The set stays null for a single method, which turns off the duplicate and continuity
        // checks below. A lone method may have any positive sequence or none.
        Set<Integer> checkSequenceSet = null;

        if (postprocessMethodReps.size() > 1) {
            checkSequenceSet = new HashSet<Integer>();
        }
        
        // Collects, for each stored method name, the set of version labels built from
        // formatVersion. A name that ends up with more than one label is reported after the loop.
        com.ralnoro.risk.modimp.common.CollectionUtils.HashMapWithDefaultSet ppmNames = new com.ralnoro.risk.modimp.common.CollectionUtils.HashMapWithDefaultSet();
        for(MipProgramRep postprocessMethodRep : postprocessMethodReps) {
            
            try {
                //validate that the id exists
                MipProgramRep postprocessMethodFromDb = mipProgramService.getProgramRep(postprocessMethodRep.getId(), MipProgramType.postprocessMethod);
                // The modeling system check uses the stored program, not the request's copy, so a
                // mismatch is caught even when the request omits that field.
                validateModelingSystemId(runInstanceRep, postprocessMethodFromDb);
                String msLabel = com.ralnoro.risk.modimp.common.CollectionUtils.formatVersion(postprocessMethodFromDb);
                ppmNames.get(postprocessMethodFromDb.getName()).add(msLabel);
            } catch (MimNotFoundException mnfe) {
            	  
            	  throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
            			  MessageFormat.format(Messages.getString("RunInstanceValidator.error.postprocess.method.DoesNotExist.fmt"),
            					  postprocessMethodRep.getId()));
            }
            
            //validate sequence valid
            if (postprocessMethodRep.getSequence() != null) {
                // Only positive sequences are allowed when a sequence is given; 0 or a negative
                // number fails before the duplicate check.
                if (postprocessMethodRep.getSequence() <= 0) {
                    
                    throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                            MessageFormat.format(Messages.getString("RunInstanceValidator.error.postprocess.method.BadSequenceVal.fmt"),
                                                 postprocessMethodRep.getId(), postprocessMethodRep.getSequence()));
                }
            }
            
            if (checkSequenceSet != null) {
            	 // Validate that no duplicate sequence value is given. 
            	 // If there are only 1 postprocess method, there is no need to validate the sequence.
                if (checkSequenceSet.contains(postprocessMethodRep.getSequence())) {
                    
                    throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                           MessageFormat.format(Messages.getString("RunInstanceValidator.error.postprocess.method.DuplicateSequenceVal.fmt"),
                                                postprocessMethodRep.getId(), postprocessMethodRep.getSequence()));
                }
                else {
                    // A null sequence is also added, since HashSet accepts null. A second null is
                    // then caught as a duplicate.
                    checkSequenceSet.add(postprocessMethodRep.getSequence());
                }
            }
        }
        
        // The set holds n distinct values and must contain 1..n, so it must be exactly {1..n}.
        // Example: sequences 1,2,4 give a size of 3, and 3 is missing, so the request fails.
        // Sequences null,1 give a size of 2, and 2 is missing, so that fails too.
        if (checkSequenceSet != null) {
            int size = checkSequenceSet.size();
            boolean next = false;
            for (Integer i=1; i<=size; i++) {
            	// Must have continuous sequence if there are more than 1 postprocess method.
            	next = checkSequenceSet.contains( i );
                if (!next)
                {
                    
                    throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                            MessageFormat.format(Messages.getString("RunInstanceValidator.error.runinstancerep.NoContinuousSequenceVal.fmt"),
                                                 runInstanceRep.getId()));
                }
            }
        }
        
        // Do not allow 2 post process method with same name but different modeling systems.
        List<String> dupPpmNames = new ArrayList<String>();
        // Every conflicting name is gathered before throwing, so one error lists all of them.
        for (Map.Entry<String, Set<String>> entry : ppmNames.entrySet()) {
        	 if (entry.getValue().size() > 1) {
        	 
                // The version labels for one name are joined with the localized list separator
                // into a single message argument.
                String listStr = StringUtils.join(entry.getValue(), Messages.getString("Common.ListSeparator.txt"));
                String msg = MessageFormat.format(Messages.getString("Common.Error.DuplicateNameWithModelingSystems.fmt"), 
                		                          ppmNames.getOriginalKey(entry.getKey()),
                		                          listStr);
                dupPpmNames.add(msg);
        	 }
        }
        if (dupPpmNames.size() > 0) {
        	
            // The per-name messages go along as the exception's detail list under
            // DUPLICATE_ITEM_NAME.
            throw new MimBadRequestException(MimErrorType.DUPLICATE_ITEM_NAME,
                    Messages.getString("MipProgramServiceImpl.Error.DuplicatePostprocessMethodName.txt"), dupPpmNames);
        }
    }
    
    
    /**
     * Called only for scenario runs. A null or empty source cube descriptor fails with
     * SRC_CUBE_MISSING.
     */
    private void validateHasSourceCube() throws MimException {
        String sourceCubeName = runInstanceRep.getSourceCubeDescriptor();
        if(StringUtils.isEmpty(sourceCubeName)){
            throw new MimBadRequestException(MimErrorType.SRC_CUBE_MISSING,
                    Messages.getString("ImplementationServiceImpl.error.runinstance.sourcecube.RequiredButMissing.txt"));
        }
    }
    
    /**
     * Validates that the source cube run instance exist and it is valid - has the same run date as the current run instance, 
     * the same interval type, same number of nodes and number of threads, and matching mitigation data.
     */
    private void validateSourceCube(DirectoryService directoryService, RunInstanceService implementationService) throws MimException {
        
        // An empty name skips every source-cube check, so runs without a source cube pass.
        String sourceCubeName = runInstanceRep.getSourceCubeDescriptor();
        if(StringUtils.isNotEmpty(sourceCubeName)){
                        
            // A resubmitted run cannot use its own name as the source cube; the name comparison
            // ignores case.
            if (runInstanceRep.isReSubmit() && sourceCubeName.equalsIgnoreCase(runInstanceRep.getName())) {
                throw new MimBadRequestException(MimErrorType.INVALID_RESUBMIT_SOURCE_CUBE,
                		 MessageFormat.format(Messages.getString("RunInstanceValidator.error.resubmit.SourceCubeNotValid.fmt"),
                								 runInstanceRep.getName()));
            }
            
            try{
                //check for source cube file existence
                RunInstanceDirectoryStructure outputLocation = directoryService.getRunInstanceDirectoryStructure(runInstanceRep.getSourceCubeDescriptor(), runInstanceRep.getWorkGroupName());
                // The descriptor file is looked for as <descriptor>.rskcdesc in the results
                // directory of the structure built for that descriptor and the run's work group.
                boolean exists =  directoryService.doesFileExist(outputLocation.getDirectoryPath("results"), runInstanceRep.getSourceCubeDescriptor() + ".rskcdesc");
                if(!exists) {
                    throw new MimBadRequestException(MimErrorType.SRC_CUBE_DOESNT_EXIST,
                            MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.sourcecube.DoesNotExist.fmt"),
                                                 runInstanceRep.getSourceCubeDescriptor() + ".rskcdesc"));
                }
            }
            catch(MimBadRequestException e){
                // A missing-file rejection thrown inside the try is rethrown here, so the broader
                // catch below cannot swallow it.
                throw e;
            }
            catch(Exception e){
                //don't fail if there is an exception - the fact that we don't know if the file exists - doesn't mean that it doesn't.
                logger.warn(String.format("Unable to validate existence of source cube - exception encountered: %s", e.getMessage()), e);
            }
    
            //check if source cube run instance exist  - from the system table.
            RunInstanceRep sourceInstanceRep = implementationService.getRunInstanceByCubeName(sourceCubeName);
            
            // Only an existing source instance of type runEconSimulation is rejected. When no
            // instance is registered under the cube name, only the file check above applies.
            if (sourceInstanceRep != null && 
                (sourceInstanceRep.getType() != null) &&
                (sourceInstanceRep.getType() == RunInstanceType.runEconSimulation)){
                
                throw new MimBadRequestException(MimErrorType.SRC_CUBE_WRONG_TYPE,
                        MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.sourcecube.WrongRunInstanceType.fmt"), sourceCubeName));
            }
            
            if(sourceInstanceRep !=null){
                //check if source cube has the same run date for instances of all types.
                Date runInstanceRunDate = runInstanceRep.getRunAsOfDateDate();
                Date sourceCubeRunDate = sourceInstanceRep.getRunAsOfDateDate();
    
                // The current run date is non-null because validateRunAsOfDate ran earlier. A
                // source without a date skips the comparison.
                if(sourceCubeRunDate != null && !runInstanceRunDate.equals(sourceCubeRunDate)){
                    throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                            MessageFormat.format(Messages.getString("RunInstanceValidator.error.runinstancerep.NotMatchSourceCubeRunAsOfDate.fmt"),
                                                 runInstanceRep.getName(), runInstanceRunDate, sourceCubeRunDate));
                }
                
                //check if source cube number of nodes is the same as the current instance.
                String runInstanceNumberNodes = runInstanceRep.getNumberNodes(); 
                String sourceCubeNumberNodes = sourceInstanceRep.getNumberNodes();
                // Node counts are compared as exact strings, so "ALL" and "all", or "4" and "04",
                // count as different.
                if(sourceCubeNumberNodes != null && !runInstanceNumberNodes.equals(sourceCubeNumberNodes)){
                    throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                            MessageFormat.format(Messages.getString("RunInstanceValidator.error.runinstancerep.NotMatchSourceCubeNumberNodes.fmt"),
                                                 runInstanceRep.getName(), runInstanceNumberNodes, sourceCubeNumberNodes));
                }
                
                //check if source cube number of threads is the same as the current instance.
                int runInstanceNumberThreads = runInstanceRep.getNumberThreads();
                int sourceCubeNumberThreads = sourceInstanceRep.getNumberThreads();
                // Thread counts are always compared, because both are primitive ints.
                if(runInstanceNumberThreads != sourceCubeNumberThreads){
                    throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                            MessageFormat.format(Messages.getString("RunInstanceValidator.error.runinstancerep.NotMatchSourceCubeNumberThreads.fmt"),
                                                 runInstanceRep.getName(), runInstanceNumberThreads, sourceCubeNumberThreads));
                }
                
                // Intervals are compared only when the source cube came from a scenario run;
                // Interval values are compared by identity.
                if(sourceInstanceRep.isRunScenarioType()) {
                    
                    //check if source cube interval type is the same as the current instance.
                    Interval runInstanceInterval = runInstanceRep.getInterval();
                    Interval sourceCubeInterval = sourceInstanceRep.getInterval();
                    if(runInstanceInterval != sourceCubeInterval){
                        throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                                MessageFormat.format(Messages.getString("RunInstanceValidator.error.runinstancerep.NotMatchSourceCubeInterval.fmt"),
                                                     runInstanceRep.getName(), runInstanceInterval.name(), sourceCubeInterval.name()));
                    }
                }
    
                // For a scenario run, the source's mitigation data and this run's mitigation map
                // must be both set or both absent. The mitigation data names must also be equal,
                // where two nulls count as equal.
                if(runInstanceRep.getType() == RunInstanceType.runScenarios) {
                   
                    if (!areBothSetOrNull(sourceInstanceRep.getMitigationDataName(), runInstanceRep.getMitigationMap())) {
                    	
                        throw new MimBadRequestException(MimErrorType.BAD_DATA,
                        		Messages.getString("RunInstanceServiceImpl.Error.BothMitigationDataAndMapMustBeSpecified.txt"));
                    }
                    
    				if (!StringUtils.equals( runInstanceRep.getMitigationDataName(), 
    					                     sourceInstanceRep.getMitigationDataName())) {
    								                
                        throw new MimBadRequestException(MimErrorType.BAD_DATA,
                                								 Messages.getString("RunInstanceServiceImpl.Error.MitigationDataDoNotMatch.txt"));
                    }
                }
            }
        }
    }
    
    
    /**
     * True when both are null or both are non-null. An empty string counts as set, so an empty
     * name paired with a null map fails.
     */
    private static boolean areBothSetOrNull(Object field1, Object field2) {
        return  ((field1 != null && field2 != null) || (field1 == null && field2 == null));
    }


    private void validateNameAndUniqueness(RunInstanceService implementationService) {
        //validate name
        ValidationHelper.validateNotEmpty(MimErrorType.EMPTY_NAME, Messages.getString("Common.Error.NamedCannotBeEmpty.txt"), runInstanceRep.getName());
        // The name must be non-empty, at most 32 characters, and match
        // ValidationHelper.SAS_NAME_PATTERN, checked in that order.
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString("Common.Error.NameLimitExceeded.fmt"), runInstanceRep.getName(), 32);
        ValidationHelper.validateFormat(MimErrorType.INVALID_FORMAT, Messages.getString("Common.Error.NameHasInvalidFormat.txt"), runInstanceRep.getName(), ValidationHelper.SAS_NAME_PATTERN);
    
        //validate uniqueness.
        //For Create-only, get all runInstances, require to be unique.
        if (!runInstanceRep.isReSubmit()){
            // For new runs, all existing instances are fetched with an empty filter and compared
            // by name ignoring case. Resubmits skip this, because they reuse an existing name.
            List<RunInstanceRep> existingRunInstances = implementationService.getRunInstances(false, new RunInstanceFilter());
            if(existingRunInstances.size() > 0) {
                String runInstanceNameToCheck = runInstanceRep.getName();
                for(RunInstanceRep existingInstance:existingRunInstances) {
                    if(existingInstance.getName().equalsIgnoreCase(runInstanceNameToCheck)) {
                        throw new MimBadRequestException(MimErrorType.DUPLICATE_INSTANCE_NAME, 
                            		MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.name.NotUnique.fmt"), runInstanceNameToCheck));
                    }
                }
            }
       }
    }
    
    /**
     * The portfolio name must be non-empty and name a directory portfolio, ignoring case. When
     * counterparty data is set, the portfolio table must also have a counterparty id column.
     */
    private void validatePortfolioDataName(DirectoryService directoryService) {
        
        String portfolioDataName = runInstanceRep.getPortfolioDataName();
        
        ValidationHelper.validateNotEmpty(MimErrorType.VALUE_MISSING, 
                Messages.getString("ImplementationServiceImpl.error.runinstance.portfoliodata.NameEmpty.txt"),
                portfolioDataName);
        
        boolean found = false;
        List<PortfolioRep> portfolios = directoryService.getPortfolios();
        for (PortfolioRep portfolioRep : portfolios) {
            if(portfolioRep.getName().equalsIgnoreCase(portfolioDataName)) {
                found = true;
                break;
            }
        }
        if(!found) {
            throw new MimBadRequestException(MimErrorType.BAD_PORTFOLIO_NAME, MessageFormat.format(
            		     Messages.getString("ImplementationServiceImpl.error.runinstance.portfoliodata.PortfolioNotFound.fmt"), portfolioDataName));
        }
        
        // The column check runs only when counterparty data is named, because only then must the
        // portfolio carry counterparty ids.
        if(runInstanceRep.getCounterpartyDataName() != null) {
            String portforlioDir = directoryService.getDirPath(DirectoryType.INPUT_PORFOLIO);
            
            String econSimulationLib = "_PMIMPS";
            
            // The library name is assigned to the input portfolio directory first, because the
            // column callback reads the table through that library.
            sasJdbcTemplate.update(JdbcUtil.createLibnameStatement(portforlioDir, econSimulationLib));
            // The table name is upper-cased before the column lookup.
            List<String> columns = sasJdbcTemplate.execute(
                    new ColumnListCallback(econSimulationLib, runInstanceRep.getPortfolioDataName().toUpperCase())
                    );
            
            // At least one column name must appear among the counterparty id aliases. An empty
            // intersection means no such column, so the request fails.
            if(CollectionUtils.intersection(columns, DirectoryServiceImpl.PORTFOLIO_COUNTERPARTYID_COLUMN_ALIASES).isEmpty()) {
                throw new MimBadRequestException(MimErrorType.BAD_PORTFOLIO_DATA, 
                        Messages.getString("ImplementationServiceImpl.error.runinstance.portfoliodata.PortfolioDoesNotHaveCounterpartyIdColumn.txt"));
            }
        }
    }
    
    /**
     * The name must be non-empty and match an economic data entry from the directory, ignoring
     * case.
     */
    private void validateEconomicDataName(DirectoryService directoryService) throws MimException {
        String economicDataName = runInstanceRep.getEconomicDataName();
        
        ValidationHelper.validateNotEmpty(MimErrorType.VALUE_MISSING, 
                Messages.getString("ImplementationServiceImpl.error.runinstance.economicdata.NameEmpty.txt"),
                economicDataName);
        
        List<EconomicDataRep> economicDataNames = directoryService.getEconomicDatas();
        if(!findDataByName(economicDataName, economicDataNames)) {
            throw new MimBadRequestException(MimErrorType.BAD_PORTFOLIO_NAME, MessageFormat.format(
	      		     Messages.getString("ImplementationServiceImpl.error.runinstance.economicdata.EconomicDataNotFound.fmt"), economicDataName));
        }      
    }
    
    /**
     * A non-empty mitigation data name must exist in the directory. When a mitigation map is
     * given, it is loaded by id, matched to the run's modeling system, and its method names are
     * validated.
     */
    private void validateMitigation(DirectoryService directoryService) {
		String mitigationDataName = runInstanceRep.getMitigationDataName();
	
		if (StringUtils.isNotEmpty(mitigationDataName) ) {
		    List<MitigationDataRep> mitigationDataNames = directoryService.getMitigations();
		    if(!findDataByName(mitigationDataName, mitigationDataNames)) {
		        
		        throw new MimBadRequestException(MimErrorType.BAD_DATA,
		        		MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.MitigationDataNotFound.fmt"),
		        		mitigationDataName));
            }
        }
	
		// Uses the raw getter here, so an empty data name counts as set for the pairing. Example:
		// data "" with a null map fails for a scenario run.
		if (	(runInstanceRep.getType() != RunInstanceType.createPortfolioCube)	&&
        		(!RunInstanceValidator.areBothSetOrNull(runInstanceRep.getMitigationDataName(),
        		                                        runInstanceRep.getMitigationMap())        ))  {
	
		    throw new MimBadRequestException(MimErrorType.BAD_DATA, 
		    		Messages.getString("RunInstanceServiceImpl.Error.BothMitigationDataAndMapMustBeSpecified.txt"));
		}
		
		if(runInstanceRep.getMitigationMap() != null) {
            // Only the map's id is read from the request; the stored map is what gets validated.
            MitigationMapRep mitigationMap = mitigationMapService.getMitigationMapRep(runInstanceRep.getMitigationMap().getId());
            
            validateModelingSystemId(runInstanceRep, mitigationMap);
            MitigationMapValidator.validateMitigationMethodNames(mitigationMap);
        }
    }


    /**
     * Linear, case-insensitive search by name over any directory data list; an empty list gives
     * false.
     */
    private static boolean findDataByName(String dataName, List<? extends BaseDataRep> dataNames) {
        for (BaseDataRep economicData : dataNames) {
                if(economicData.getName().equalsIgnoreCase(dataName)) {
                    return true;
                }
            }
        return false;
    }
    
    /**
     * The name must be non-empty. The named simulation data must exist, and the run's horizon must
     * not exceed its maximum horizon.
     */
    private void validateEconSimulationDataName(DirectoryService directoryService) throws MimException {
        String econSimulationDataName = runInstanceRep.getEconSimulationDataName();
        ValidationHelper.validateNotEmpty(MimErrorType.VALUE_MISSING, 
                Messages.getString("ImplementationServiceImpl.error.runinstance.econsimuldata.NameEmpty.txt"),
                econSimulationDataName);
        
        try {
            EconSimulationDataRep econSimulationData = directoryService.getEconSimulationData(econSimulationDataName);
            // Example: a horizon of 120 with a maximum of 100 fails with BAD_HORIZON, while a
            // horizon equal to the maximum passes.
            if (runInstanceRep.getHorizon() > econSimulationData.getMaxHorizon()){
                throw new MimBadRequestException(MimErrorType.BAD_HORIZON, 
                        MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.econsimuldata.HorizonExceedsMaxHorizonValue.fmt"), runInstanceRep.getHorizon(), econSimulationData.getMaxHorizon(), econSimulationDataName));
            }
        }
        catch(MimNotFoundException e) {
            throw new MimBadRequestException(MimErrorType.BAD_ECON_SIMULATION_NAME, MessageFormat.format(
    		    	     Messages.getString("ImplementationServiceImpl.error.runinstance.econsimuldata.EconSimulationDataNotFound.fmt"), econSimulationDataName));
        }
    }
    
    /**
     * Only presence is required; which interval was chosen is compared against a source cube in
     * validateSourceCube.
     */
    private void validateInterval() throws MimException {
        ValidationHelper.validateNotNull(MimErrorType.VALUE_MISSING, 
                Messages.getString("ImplementationServiceImpl.error.runinstance.IntervalMissing.txt"),
                runInstanceRep.getInterval());
    }
    
    /**
     * The horizon must lie in 1..1000 inclusive; both out-of-range cases use the same message.
     */
    private void validateHorizon() throws MimException {
        if(runInstanceRep.getHorizon() < 1) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, MessageFormat.format(
            		     Messages.getString("ImplementationServiceImpl.error.runinstance.horizons.ValueInvalid.fmt"), runInstanceRep.getHorizon()));
        }
        
        if(runInstanceRep.getHorizon() > 1000) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, MessageFormat.format(
       		     Messages.getString("ImplementationServiceImpl.error.runinstance.horizons.ValueInvalid.fmt"), runInstanceRep.getHorizon()));
        }
    }
    
    /**
     * Loads the evaluation mapping, plus the scoring mapping if one is set, without models, and
     * gathers their entries so one Monte Carlo group anywhere triggers the count check.
     */
    private void validateNumberSimulations() throws MimException {
        ArrayList<ProductModelGroupRep> mapEntries = new ArrayList<ProductModelGroupRep>();
        int mgmId = runInstanceRep.getModelGroupMapping().getId();
        ModelGroupMapRep modelGroupMappingRep = modelGroupMapService.getModelGroupMappingRep(mgmId, ModelDepth.withoutModels);
        mapEntries.addAll(modelGroupMappingRep.getMapEntries());

        if ( runInstanceRep.getScoringModelGroupMapping() != null ) {
        	int id = runInstanceRep.getScoringModelGroupMapping().getId();
        	ModelGroupMapRep scoringModelGroupMappingRep = modelGroupMapService.getModelGroupMappingRep(id, ModelDepth.withoutModels);
        	mapEntries.addAll(scoringModelGroupMappingRep.getMapEntries());
        }
        
        if(hasMonteCarlo(mapEntries)) {
            // Reached only for scenario and economic simulation runs, so the createPortfolioCube
            // case does nothing. A scenario run needs a count of at least 1, and an economic
            // simulation run needs exactly 1.
            switch(runInstanceRep.getType()) {
                case createPortfolioCube:
                        return;
                case runScenarios:
                	if (!runInstanceRep.hasNumberOfSimulations() || runInstanceRep.getNumberSimulations()<1) {
                        throw new MimBadRequestException(MimErrorType.VALUE_INVALID, MessageFormat.format(
                                         Messages.getString("ImplementationServiceImpl.error.runinstance.simulations.ValueInvalid.fmt"), 
                                         runInstanceRep.getNumberSimulations()));
                	}
                	return;
                case runEconSimulation:
                	if (!runInstanceRep.hasNumberOfSimulations() || runInstanceRep.getNumberSimulations() != 1) {
                        throw new MimBadRequestException(MimErrorType.VALUE_INVALID, MessageFormat.format(
                                         Messages.getString("ImplementationServiceImpl.error.runinstance.simulations.ValueInvalid.fmt"), 
                                         runInstanceRep.getNumberSimulations()));
                    }
                return;
            }
        }
    }

    /**
     * Returns true at the first entry whose model group is Monte Carlo; an empty collection gives
     * false.
     */
    protected boolean hasMonteCarlo(Collection<ProductModelGroupRep> mapEntries) {
        for(ProductModelGroupRep productModelGroupRep : mapEntries) {
            if(productModelGroupRep.getModelGroup().isMonteCarlo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The date must be present, because validateSourceCube later calls equals on it.
     */
    private void validateRunAsOfDate() throws MimException {
        ValidationHelper.validateNotNull(MimErrorType.VALUE_MISSING,  
        		                          Messages.getString("ImplementationServiceImpl.error.runinstance.RunAsOfDateMissing.txt"), 
                                          runInstanceRep.getRunAsOfDateDate());
    }
    
    
    /**
     * The evaluation mapping must be present, exist, be of evaluation kind, and belong to the
     * run's modeling system.
     */
    private void validateModelGroupMapping(RunInstanceService implementationService) throws MimException {
        if(runInstanceRep.getModelGroupMapping() == null) {
        	
            throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP_MAPPING,
            		                         Messages.getString("ImplementationServiceImpl.error.runinstance.modelgroupmapping.Missing.txt"));
        }
        
        // The id is read through its own getter after the null check on the mapping object above.
        int modelGroupMappingId = runInstanceRep.getModelGroupMappingId();
        
        try {
        	
            ModelGroupMapRep evalModelGroupMapRep = modelGroupMapService.getModelGroupMappingRep(modelGroupMappingId);
            
            if(evalModelGroupMapRep.getKind() != ModelGroupKind.evaluation ){
                throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP_MAPPING,
                		                         Messages.getString("ImplementationServiceImpl.Error.InvalidEvalModelGroupMappingKind.txt"));
            }
            
            validateModelingSystemId(runInstanceRep, evalModelGroupMapRep);
            
        }
        catch(MimException me) {
            // As with the scoring mapping, only the missing-id error type is reworded with the id;
            // any other MimException caught here is rethrown unchanged.
            if(me.getErrorType() == MimErrorType.BAD_MODEL_GROUP_MAPPING_ID) {
            	
                throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP_MAPPING_ID, 
                		MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.modelgroupmapping.NotFound.fmt"), modelGroupMappingId));
            }
            else {
                throw me;
            }
        }
    }
    
    
    /**
     * No modeling system id on the run means any entity passes. Otherwise the ids must be equal,
     * and an entity with a null id fails.
     */
    private void validateModelingSystemId(RunInstanceRep runInstance,SecuredMipEntityBase evalModelGroupMapRep) {
        Integer modelingSystemId = runInstance.getModelingSystemId();
        if(modelingSystemId != null) {
            if(!modelingSystemId.equals(evalModelGroupMapRep.getModelingSystemId())) {
                throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM, 
                        Messages.getString("RunInstanceValidator.error.ModelingSystemIdsDoNotMatch.txt"));
            }
        }
    }
    
    
    /**
     * Checks that the evaluation and scoring mappings have different names, ignoring case, then
     * validates the names across the combined model group hierarchy.
     */
    private void validateNamesInHierarchy() {
    	
        if(runInstanceRep.getModelGroupMapping() == null) {
        	return;
        }

    	ArrayList<ProductModelGroupRep> mapEntries = new ArrayList<ProductModelGroupRep>();
        int mgmId = runInstanceRep.getModelGroupMapping().getId();
        // The deeper load depth brings in models and root variables, which the hierarchy name
        // check needs; the simulation-count check loads without models.
        ModelGroupMapRep modelGroupMappingRep = modelGroupMapService.getModelGroupMappingRep(mgmId, ModelDepth.withModelsRootVars);
        mapEntries.addAll(modelGroupMappingRep.getMapEntries());

        if ( runInstanceRep.getScoringModelGroupMapping() != null ) {
            int id = runInstanceRep.getScoringModelGroupMapping().getId();
            ModelGroupMapRep scoringModelGroupMappingRep = modelGroupMapService.getModelGroupMappingRep(id, ModelDepth.withModelsRootVars);
            mapEntries.addAll(scoringModelGroupMappingRep.getMapEntries());

            // Example: mappings named Main and MAIN clash, and the shared name goes along as the
            // exception's detail list.
            if (modelGroupMappingRep.getName().equalsIgnoreCase(scoringModelGroupMappingRep.getName())) {
                throw new MimBadRequestException(MimErrorType.DUPLICATE_ITEM_NAME,
                        Messages.getString("RunInstanceServiceImpl.Error.DuplicateModelGroupMapName.txt"), 
                        Arrays.asList(modelGroupMappingRep.getName()));
            }
        }

        // Entries from both mappings are checked together, so a name clash between them is caught
        // as well as one inside either mapping.
        ModelGroupMapValidator.validateMgmHierarchy(mapEntries);
    }
}
