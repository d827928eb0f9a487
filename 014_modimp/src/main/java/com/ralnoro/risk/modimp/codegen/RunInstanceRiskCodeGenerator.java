package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.common.rest.utils.IdUtils;
import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.modimp.codegen.generators.HPRiskGeneratorWLua;
import com.ralnoro.risk.modimp.codegen.generators.LibrefsGenerator;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.AdvancedExecutionBlock;
import com.ralnoro.risk.modimp.services.runinstance.reps.DebugOptionsRep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This generates code for running an instance. It adds the cube name macro variable and the HPRISK section
 * to the code produced by the base config code generator.
 */
public   class RunInstanceRiskCodeGenerator  extends RunInstanceRiskConfigCodeGenerator {
    protected static final String CODE_SEQ_HPRISK_NAME = "codeGen_hpriskCode";
    protected static final String CODE_SEQ_SCENARIOS_NAME = "codeGen_scenarioLoadCode";

    private String cubeType = "STRESS";
    protected String cubeDescriptor = null;
 
    protected RunInstanceCodeGenSpec sourceCubeSpec; 
  
    
    private Logger log =  Logger.getLogger( getClass() );
    
    // built on first request and reused afterwards
    protected CodeGenHPRiskInput hpRiskInputOptions=null;
    
    protected boolean modelsChanged=true;  // always set this flag
 
    /**
     * Simple constructor. Stores the specs and mappings used when the code sections are generated.
     * @param    mapping    Model Group mapping Rep for risk model mapping
     * @param    scoringMapping    Model Group mapping Rep for scoring model mapping
     * @param    mitigationMapping    Mitigation Map Rep
  	 * @param    functionSets        Lua function sets require imports or null if full stub
     * @param    spec            Run Instance requested code
     * @param    sourceCubeSpec    cube to be loaded
     * @param   gridConfigurationService  Grid configuration service used to query cluster configuration for node count and threads. 
     * @param   cgContext Code generation context from command options
     */
    public RunInstanceRiskCodeGenerator( ModelGroupMapRep mapping, ModelGroupMapRep scoringMapping,
                                            MitigationMapRep mitigationMapping, 
                                         List<String> functionSets,                                     
                                         RunInstanceCodeGenSpec spec,
                                         RunInstanceCodeGenSpec sourceCubeSpec,
                                         GridConfigurationService gridConfigurationService,
                                         CodeGenContext cgContext  ) {
        super( spec, mapping, scoringMapping, mitigationMapping, functionSets, cgContext, gridConfigurationService);
        this.sourceCubeSpec = sourceCubeSpec;
        Logger.getLogger( getClass() ).debug( "In constructor = is source cube set? " + (sourceCubeSpec != null) );
    }
 
    
    /**
     * This override writes additional macro for cube name  to base generator's code  
     * @param   libGen - libref generator containing add libref record for redundant libs 
     * @param   outputLocation calculated output locations
     * @return the code String containing the formatted section for SAS program 
     * @throws Exception - exception raised 
     */ 
    @Override
    protected String generateMacroVarCode(LibrefsGenerator libGen, OutputLocation outputLocation) throws Exception {
        // don't need path as the workspace path macro variable wll contain the full path information 
        String cubeNameMacroVarDefinition = generateCodeToDefineMacroVar( this.getMacroVars().getMacroCubeNameVar(), this.getCubeDescriptor() );
        return cubeNameMacroVarDefinition + super.generateMacroVarCode(libGen, outputLocation);
    }
  
    
    /**
     * This overrides the generateBody method in order to add the HPRISK portion to the base code generator's code. This is called while generating the main program
     * @param sasJobs -  collection of completed job code strings run at end
     * @return the generated body string
     * @throws Exception
     */
    @Override
    protected String generateBody(StringBuilder sasJobs) throws Exception {
        getCGUserLog().info( '\n');       
        // The parent body is built first, so any errors it records already exist when the HPRISK
        // options and code are generated.
        String parentCode = super.generateBody(sasJobs);         
        
        // The extra 1000 chars of capacity leave room for the HPRISK section, so the builder
        // should not have to grow while appending.
        StringBuilder code = new StringBuilder(parentCode.length()+ 1000);
        code.append( parentCode );
        // call method to add HPRISK portion
        String hpriskcode = generateHPRiskCode(sasJobs);
        
        String hprt = hpriskcode.trim();
        // A body that, once trimmed, still starts with a newline has its first newline swapped for
        // a space. The HPRISK section then does not open with a blank line after the parent code.
        if (hprt.length() > 0 && hprt.charAt(0) == '\n') {
        	hpriskcode = hpriskcode.replaceFirst("\n", " ");
        }
        this.writeSegment(CodeSegmentType.hprisk_code, hpriskcode, code, null );

        return code.toString();
    }

    /**
     * This method generates the HPRISK code with the lua generator and prepends an error report when generation failed.
     * @param sasJobs
     * @return a block of strings in one large string that should be replaced in the code.
     * @throws Exception
     */
    public String generateHPRiskCode(StringBuilder sasJobs) throws Exception {
    	    	
    	List<CodeGenError> errors = new ArrayList<CodeGenError>();
    	
    	StringBuilder code = new StringBuilder(1000);
    	Exception w = null;
    	boolean success = false;
    	try {
        	// initialize input class with data for generation
    		 CodeGenHPRiskInput options=getHpRiskInputOptions(errors);
	    	 success = this.generateHPRiskCodeWithLua(code, sasJobs, options,errors);
    	
    	}catch(Exception e) {
    		// The exception is kept instead of rethrown, so a failed HPRISK generation never
    		// aborts the program build; it only becomes an error report in the output.
    		w=e;
    	}
    	StringBuilder errorBuffer = new StringBuilder();
    	// An error report is written when generation returned false, when errors were collected,
    	// or when an exception was caught. Any one of these is enough, so a partial success still
    	// gets reported.
    	if (!success || ( errors.size() >0) || w !=null ) {
    		log.error("A failure occured using the lua code generation", w);
    		writeErrorMsgBuffer( createHPRiskCodeGenError(w, errors), errorBuffer );
    		
    	}  
    	// The error block always comes first, and the generated code is kept even on failure, so
    	// partial output is still returned. With no failure the result is an empty string, a
    	// newline and the code.
    	return errorBuffer.toString() + "\n" + code.toString();
    }

    public boolean generateHPRiskCodeWithLua(StringBuilder code, StringBuilder sasJobs, CodeGenHPRiskInput options, List<CodeGenError> errors) throws Exception {      
    	HPRiskGeneratorWLua cg = new HPRiskGeneratorWLua(getCodeGenContext(), this.getGridConfigurationService(), isDebugOn(), this.hasPreExecutionProgram());
    	cg.setCodeGenerationErrors( errors );
    	boolean success=false;
    	
    	// With no source cube name the cube is distributed and run; with a name, scenarios run
    	// against that existing cube.
    	if (isEmpty( options.getSourceCubeName() )) {
    		success = cg.generateHPRiskCodeDistributeAndRun(code, null, options  );
    	} else {
    		success = cg.generateHPRiskCodeRunScenarios(code, null, options  );
    	}
    	return success;
    }
     
	
    /**
     * The returned error always carries the caught exception, which may be null. Collected errors
     * are attached as its causes only when the list is non-empty.
     */
    private CodeGenError createHPRiskCodeGenError(Exception e,  List<CodeGenError> errors) {
    	CodeGenError error = new CodeGenError( CodeGenErrorType.hpRiskCodeGenFailed,    e,  (String) null);
    	if ( errors != null && errors.size() != 0 ) {
    		error.setCauses(errors);
    		return error;
    	}
    	return error;
    }
    
     
        public String getCubeType() {
        return cubeType;
    }

 
    public void setCubeType(String cubeType) {
        this.cubeType = cubeType;
    }
    

    
    /**
     * This method returns the cube name/descriptor 
     * @return the cube Name (descriptor) 
     */
    public String getCubeDescriptor() {
        // The descriptor is computed once and cached. Changes to the spec after the first call are
        // not seen.
        if (this.cubeDescriptor != null)     return this.cubeDescriptor;
        
        String cubeName = getSpec().getCubeDescriptor();
        // An empty cube descriptor falls back to the instance name. A null name becomes the text
        // "null" through String.format.
        if (isEmpty(cubeName)) {   // cube name is not included in spec so use instance name
            cubeName = String.format( "%s", getSpec().getName());
        }
        this.cubeDescriptor = cubeName;
        return this.cubeDescriptor;
    }
    

    
    
    /**
     * This method overrides the BASE to assign the program attributes that cannot be set up until after the program file is created.
     * 
     */ 
    @Override
    protected String writeProgramFile(String code) throws RunInstanceCodeGenException  {
        // The file path only exists after the base class has written the file, so the spec fields
        // can only be set here, after the write.
        String filePath = super.writeProgramFile(code);
        // this method is called when the completed code is created.... so set to store
        RunInstanceCodeGenSpec runInstance = getSpec();
        runInstance.setCodeFilePath(filePath);
        runInstance.setCode(code);
        try {
            
                // Any failure while resolving the output directory is ignored, so the code path
                // and code are still stored on the spec.
                runInstance.setOutputDirectoryPath( getOutputDirectories().getBaseDirPath() );
            
        } catch (Exception e) {
        }

        return filePath;
    }
    
    
    /**
     * This method is an override to the base config class. It just adds setting for this instance
     */
    @Override
    protected void  recordConfigArguments() {
        // Base settings are recorded first. A failure while recording the instance settings is
        // logged and does not stop generation.
        super.recordConfigArguments();          
        try {
        ConfigEntry[] config =  new ConfigEntry[]{ new ConfigEntry(ConfigEntryKeys.RUN_INST_CUBE_DESCRIPTOR, this.getCubeDescriptor()),
                                                           new ConfigEntry(ConfigEntryKeys.RUN_INST_NUM_SIMULATION, this.getNumberSimulations()) };
         
        recordConfigDataSummary(CodeGenSteps.cgConfigInputData.getMessage(), config );
        } catch (Exception e) {
            log.error( "Config data failed to write.", e );
        }
    }
     
    
     /**
     * This method returns the data object holding HPRisk options that will be used with the lua code generator.This is called when the HPRISK portion of the codsegment is called.
     * It is created at the first call and reused afterwards.
     * 
     * @param   errors -  list of errors captured to be reported or update error report.
     * @return  CodeGenHPRiskInput object that contains all the options to be used in the hprisk options of the run order item
     * @throws Exception
     */
    public  CodeGenHPRiskInput  getHpRiskInputOptions( List<CodeGenError> errors) throws Exception {
        // The options are built once and reused, so later changes to the spec, or to the errors
        // list passed in, have no effect. A value set through setHpRiskInputOptions takes the
        // place of building altogether.
        if (this.hpRiskInputOptions != null) return this.hpRiskInputOptions;
        
        // The check is case-insensitive, so "instid" or "ID" already count as present. "InstID" is
        // added only when neither name is present.
        List<String> crossClassNames = new CaseInsensitiveList( super.getCrossClassVarNamesFromRiskEnv() );  //case insensitive
        if (!crossClassNames.contains("InstID") && !crossClassNames.contains("id")) {  // make sure satisfy lua hprisk
            crossClassNames.add("InstID");
        }
        String portfolioKey = getPortfolioProductKey(errors);
        // When there are no debug options the defaults apply: null level, max print and IDs, no
        // method names, and the subordinate flag off.
        String debugLevel=null; Integer debugMaxprint=null; String debugIDs=null; String debugMethods=""; boolean suboridinateMethodsFlag=false; 
        DebugOptionsRep debugOptions = spec.getDebugOptions();
        if (debugOptions != null) {
           debugLevel = (debugOptions.getLevel() != null ? debugOptions.getLevel().name() : null);
           debugMaxprint = debugOptions.getMaxPrint();
           debugIDs = debugOptions.getInstIds();
           // Method names are gathered only when not every model and group is traced. The
           // postprocess names come first, then the model trace names, joined by a single space
           // only when both are non-empty.
           if ( !debugOptions.isAllModelsAndGroups() ) {
              debugMethods = getDebugOptionsPostprocessMethodNames(debugOptions);
              String traceModelMethodNames = getDebugOptionsMethodNames(debugOptions);
              if ( !isEmpty(debugMethods) && !isEmpty(traceModelMethodNames) ) {
                  debugMethods = debugMethods + ' ';
              }
              debugMethods = debugMethods  + traceModelMethodNames;
              
           }
           suboridinateMethodsFlag = debugOptions.isSubordinateMethodsFlag();
        }
        
        // load advanced opt for convenience
        String adv_proc_hprisk_args=null; String adv_cross_class_vars=null; String adv_output=null; String adv_query=null;
        // An advanced option key that is absent stays null. A value that is not a String fails the
        // cast.
        if (spec.getAdvancedOptions() != null) {
            adv_proc_hprisk_args=  spec.getAdvancedOptions().get( AdvancedExecutionBlock.procHpriskArguments.toString() );
            adv_cross_class_vars=  spec.getAdvancedOptions().get( AdvancedExecutionBlock.crossClassVariables.toString() );
            adv_output=  spec.getAdvancedOptions().get( AdvancedExecutionBlock.outputDataSets.toString() );
            adv_query=  spec.getAdvancedOptions().get( AdvancedExecutionBlock.aggregationLevels.toString() );
        }
        
        this.hpRiskInputOptions = new CodeGenHPRiskInput( spec.getName(), getCubeNameWithMacroVarReplace(), 
                                                                       getWorkspaceCubeDirectoryPathWithMacroVarReplace(),
                                                                       spec.getSourceCubeDescriptor(),
                                                                       getWorkspaceSourceCubeDirectoryPath(),
                                                                       getSourceCubeFullPathWithMacroVarReplace(), 
                                                                       getEnvFullName(), getRiskProjectName(), getLibrefs(), getEconDatasets(),
                                                                       getPortNameWithMacroVarReplace(), 
                                                                       getFullEconSimulationDatasetName(), getFullCounterpartyDatasetName(), 
                                                                       getFullMitigationDatasetName(),
                                                                       new StringBuilder().append( getLibrefs().getLogLibname() ).append('.').append( "runstatus" ).toString(),  
                                                                       crossClassNames,
                                                                       this.getOutputVarNamesForCube(),  this.getRunAsOfDate(),                                      
                                                                       getNumberSimulations().intValue(),
                                                                       modelsChanged, 
                                                                       spec.isRemoveCubeEnabled(),
                                                                       portfolioKey, 
                                                                       spec.getNumberNodes(), spec.getNumberThreads(),
                                                                       spec.getCurrencyCode(),
                                                                       debugLevel, debugMaxprint, debugIDs, debugMethods,
                                                                       suboridinateMethodsFlag, adv_proc_hprisk_args, adv_cross_class_vars,
                                                                       adv_output, adv_query,
                                      /*fullDetailRunLog*/ this.isBackTesting()                                                                       
                                                                          );
          return this.hpRiskInputOptions;

    }
    
    /**
     * Returns an empty string when there is no source cube spec, or when the spec's descriptor or
     * name is empty. Otherwise it returns the cube directory of the source instance's output
     * location.
     */
    protected String getWorkspaceSourceCubeDirectoryPath() throws Exception {
        log.debug("source cube is  "+ (sourceCubeSpec == null ? " null " : " not null"));
        if (this.sourceCubeSpec == null) return "";
            log.debug("source cube desciptor=>"+this.sourceCubeSpec.getCubeDescriptor()+"<  name=>" + this.sourceCubeSpec.getName()+"<");

        String sourceCube = sourceCubeSpec.getCubeDescriptor();
        if (isEmpty(sourceCube)) return "";
   
        if (isEmpty(sourceCubeSpec.getName())) return "";
           
   
        OutputLocation outputLocation = getDirectoryService().getOutputDirectories(sourceCubeSpec.getName(),sourceCubeSpec.getWorkGroupName());

        log.debug("Source cube instance name=>" + sourceCubeSpec.getName()+"<  cube=>"+ sourceCubeSpec.getCubeDescriptor()+"< " + "  workspace path=>"+outputLocation.getOutputCubeDirPath()+"<"  );
        return outputLocation.getOutputCubeDirPath();       
    }
    
    /**
     * Sets the HPRisk input options to use instead of building them.
     * @param options
     */
    public void setHpRiskInputOptions( CodeGenHPRiskInput options) {
        this.hpRiskInputOptions = options;
    }
    
     
  
   
    /**
     * Unlike the workspace cube path, this checks only the source instance name, not the
     * descriptor, and returns the instance output directory instead of the cube directory.
     */
    protected String getSourceCubeOutputDirectoryPath() throws Exception {
        log.debug("source cube is  "+ (sourceCubeSpec == null ? " null " : " not null"));
        if (this.sourceCubeSpec == null) return "";
 
        if (isEmpty(sourceCubeSpec.getName())) return "";
           
   
        OutputLocation outputLocation = getDirectoryService().getOutputDirectories(sourceCubeSpec.getName(),sourceCubeSpec.getWorkGroupName());

        log.debug("Source cube instance name=>" + sourceCubeSpec.getName()+"  output directory path=>"+ outputLocation.getOutputDirPath()+"<");
        return outputLocation.getOutputDirPath();       
    }
    


    

    
    
    /**
     * This method returns the full path of the source cube, or an empty string when there is no source cube.
     */
    protected  String getSourceCubeFullPath( ) throws Exception {
        // The path is the cube directory plus the separator plus the descriptor. The descriptor is
        // not checked here, so an empty descriptor leaves a trailing separator.
        if (this.sourceCubeSpec == null) return "";
        
        if (isEmpty(sourceCubeSpec.getName())) return "";
           
        OutputLocation outputLocation = getDirectoryService().getOutputDirectories(sourceCubeSpec.getName(),  sourceCubeSpec.getWorkGroupName());
        return outputLocation.getOutputCubeDirPath() + outputLocation.getFileSep() + this.sourceCubeSpec.getCubeDescriptor() ;
    } 
    
    
    /**
     *  This is a helper method to get all the model method names that should have .trace() 
     * @param    debugOptions     
     * @return space delimited string of method names
     */
    protected String getDebugOptionsMethodNames(DebugOptionsRep debugOptions) throws Exception {
        // Ids are looked up in both the risk mapping and the scoring mapping. The set removes
        // names found in both, and the join order follows the HashSet, so it is not stable.
        Set<String> methodNames = new HashSet<String>();

        if (debugOptions != null) {
              
           methodNames.addAll(  getModelGroupMethodNamesByIDs(IdUtils.idsToSks(debugOptions.getModelGroupIds()),getModelGroupMapping()) );  
           methodNames.addAll(  getModelMethodNamesByIDs(IdUtils.idsToSks(debugOptions.getModelIds()), getModelGroupMapping()  ) ) ;
           methodNames.addAll(  getModelGroupMethodNamesByIDs(IdUtils.idsToSks(debugOptions.getModelGroupIds()), getScoringModelGroupMapping()) );  
           methodNames.addAll(  getModelMethodNamesByIDs(IdUtils.idsToSks(debugOptions.getModelIds()), getScoringModelGroupMapping() ) ) ;
           
        }
        return StringUtils.join( methodNames, ' ' );
    }
    
    /**
     * Get the postprocess methods list the function names for trace 
     * @param debugOptions
     * @return space delimited string of function names.
     * @throws Exception
     */
    protected String getDebugOptionsPostprocessMethodNames(DebugOptionsRep debugOptions) throws Exception {
        Set<String> methodNames = new HashSet<String>();
        if (debugOptions != null) { 
           methodNames.addAll( getPostprocessMethodNamesByIDs(IdUtils.idsToSks(debugOptions.getPostProcessMethodIds()) ) );
        }
        return StringUtils.join( methodNames, ' ' );

    }
    
 
    
    /**
     *  This is a helper method to return all the model group method names for those model groups whose ids
     *      are in the required list.
     * @param    requiredModelGroupIDs    model group ids to look for
     * @param    modelGroupMappingRep    model group mapping to search
     * @return Set<String>
     */
    protected  Set<String> getModelGroupMethodNamesByIDs(  List<Integer> requiredModelGroupIDs, ModelGroupMapRep modelGroupMappingRep ) {
        Set<String> modelGroupMethodNames = new HashSet<String>();
       
        if ( requiredModelGroupIDs == null || requiredModelGroupIDs.size() == 0) return modelGroupMethodNames;
        if (modelGroupMappingRep == null) return modelGroupMethodNames;
        Set<Integer> modelGroupIds = new HashSet<Integer>();
         
         
        // A group mapped to several products is visited only once. The add has to come first in
        // the condition so that every group id gets recorded.
        for (ProductModelGroupRep pmgr: modelGroupMappingRep.getMapEntries() ) {
             ModelGroupRep modelGroup = pmgr.getModelGroup();
             int modelGroupId = modelGroup.getSk();
             if (modelGroupIds.add( modelGroupId ) // each model group is only processed once
                 &&
                 requiredModelGroupIDs.contains( modelGroupId )
                ) {
                 // Registering the group with the method name map is what yields its name, so a
                 // traced group also becomes registered.
                 modelGroupMethodNames.add( getMethodNameMap().registerMethod( modelGroup )   ); 
             }
        }
        return modelGroupMethodNames;
    }
        
    /**
     *  This is a helper method to return all the model method names for those models whose ids
     *      are in the required list.
     * @param    requiredModelIDs    model ids to look for
     * @param    modelGroupMappingRep    model group mapping to search
     * @return Set<String>
     */
    protected  Set<String> getModelMethodNamesByIDs( List<Integer> requiredModelIDs, ModelGroupMapRep modelGroupMappingRep  ) {
        Set<String> modelMethodNames = new HashSet<String>();
         
       
        if ( requiredModelIDs == null || requiredModelIDs.size() == 0) return modelMethodNames;
        if (modelGroupMappingRep == null) return modelMethodNames;
        Collection<ProductModelGroupRep> pmg = modelGroupMappingRep.getMapEntries();
        // A null entry collection returns empty here, whereas getModelGroupMethodNamesByIDs would
        // fail on it.
        if (pmg == null) return modelMethodNames;

        Set<Integer> modelGroupIds = new HashSet<Integer>();
        for (ProductModelGroupRep pmgr: modelGroupMappingRep.getMapEntries() ) {
            ModelGroupRep modelGroup = pmgr.getModelGroup();
            // Each model group's models are scanned only once, even when the group appears under
            // several products.
            if (modelGroupIds.add(modelGroup.getSk())) {
                for (ModelGroupModelRep modelGroupModel : modelGroup.getModelGroupModels() ) {
                    ModelRep model = modelGroupModel.getModel();
                    if ( requiredModelIDs.contains( model.getSk() )
                        ) {
                           modelMethodNames.add(  getMethodNameMap().registerMethod( model )  );
                    }
                }
            }
        }
        
        return modelMethodNames;
    }
 
    
    /**
     * This is a helper method to resolve the ids given  to the posprocess method names. It loops through the postprocess
     * methods of the run and uses the sk to select them.
     * @param    requiredPostprocessMethodIDs    Item Ids for postprocess method
     * @return    Set<String>
     */
    protected  Set<String> getPostprocessMethodNamesByIDs( List<Integer> requiredPostprocessMethodIDs ) {                 
        Set<String> postprocessMethodNames = new HashSet<String>();
        
        if ( requiredPostprocessMethodIDs == null || requiredPostprocessMethodIDs.size() == 0) return postprocessMethodNames;
        List<MipProgramRep> postprocessMethodsForRun =  getPostprocessMethods();
        if ( postprocessMethodsForRun == null ) return postprocessMethodNames;

        for (MipProgramRep postprocessMethodRep : postprocessMethodsForRun ) {      
            // The match is on the program sk, against the postprocess methods of this run only.
            // Ids of methods not in the run are ignored.
            if ( requiredPostprocessMethodIDs.contains(

                  postprocessMethodRep.getSk()  
                    )              // ie it's in the list of the debug items 
                ) {                     // add the stored method name if it is in the list of methods included 
                  
                 postprocessMethodNames.add(   getMethodNameMap().registerMethod( postprocessMethodRep ));
            }     
        }
        return postprocessMethodNames;
    }
}
