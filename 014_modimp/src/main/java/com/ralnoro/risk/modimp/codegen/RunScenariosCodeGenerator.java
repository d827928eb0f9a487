/*
 * Generates the SAS program for a run that executes scenarios against an existing source cube,
 * building on the single-instance risk generator. It extends the parent's header with modeling
 * system and run details. It appends two macro variable definitions, the source cube path and the
 * source instance directory, after the parent's macro code. Its HPRISK step always uses the
 * scenario-run path of the Lua generator, whatever the source cube name, and it rewrites the
 * source cube workspace path in terms of the source instance macro variable. The runIt macro is
 * written by a Lua block submitted to SAS.
 */
package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.codegen.generators.HPRiskGeneratorWLua;
import com.ralnoro.risk.modimp.codegen.generators.LibrefsGenerator;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.text.Message;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/** 
 * Code generator for running scenarios against a source cube.
 */
public class RunScenariosCodeGenerator extends RunInstanceRiskCodeGenerator {  
    /**
     * Name of the source instance macro variable; the same value is used both where the variable
     * is defined and where paths are rewritten to reference it, so the two must stay in step.
     */
    private String  macroSourceInstanceVar = "MI_SOURCE_INSTANCE";
    /**
     * 
     * @param spec
     * @param sourceCubeSpec
     * @param mapping
     * @param scoringMapping
     * @param mitigationMapping
      * @param functionSets       either list or null to pull all
     * @param gridConfigurationService
     * @param cgContext
     */
    public   RunScenariosCodeGenerator(  
                                          RunInstanceCodeGenSpec  spec,                                         
                                          RunInstanceCodeGenSpec sourceCubeSpec,
                                          ModelGroupMapRep  mapping, ModelGroupMapRep scoringMapping, MitigationMapRep mitigationMapping,
                                          List<String> functionSets,  
                                          GridConfigurationService gridConfigurationService,
                                          CodeGenContext cgContext ) { 
        // Arguments are reordered to match the parent constructor, which takes the mappings first
        // and the two specs later.
        super(mapping, scoringMapping, mitigationMapping, functionSets,  spec, sourceCubeSpec, gridConfigurationService, cgContext  );  
    }
    /**
     * This method writes the header for the instance run to the  base class's header
     */
    @Override
    protected String getHeaderText() throws Exception {
        StringBuilder header = new StringBuilder( );
        header.append( super.getHeaderText() );
        // The modeling system line is added only when a system name is set; the version is
        // formatted alongside it.
        if (!isEmpty(spec.getModelingSystemName())) {
            String  modelingSystemHeader = Message.format( Messages.getString("code_gen.program.modelingSystem.header.fmt"), 
                                                          new Object[]{ spec.getModelingSystemName(), spec.getModelingSystemVersion() });
            header.append("\n"+modelingSystemHeader );
        }
        // The ten arguments below fill this format in positional order, so adding or moving one
        // means updating the message pattern too.
        String format = Messages.getString("code_gen.run_scenarios.program.header.details.fmt");
        
        // The English locale keeps the month abbreviation the same whatever the server's default
        // locale, giving a day, a three-letter month and a four-digit year run together.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH);
        String datestr = sdf.format(spec.getRunAsOfDate());
        String details = Message.format(format, new Object[] {
        		spec.getEconomicDataName(), getFullPortfolioDatasetName(), getFullCounterpartyDatasetName(), getFullMitigationDatasetName(),
        		spec.getSourceCubeDescriptor(), datestr, spec.getInterval(), spec.getHorizon(), spec.getNumberSimulations(),
        		this.getOutputDirectories().getOutputCodeSectionDirPath() });
        header.append("\n"+details );
                
        return header.toString();
    } 
    
    /**
     * This method generates the source instance directory macro variable definition.
     * @return the macro variable definition code
     * @throws Exception
     */
    public String generateSourceInstanceMacroVarDefintion( ) throws Exception { 
        // The work group root path and its macro variable let the absolute paths below be
        // rewritten relative to that variable.
        String macroWrkGrpRootDirPath  = getDirectoryService().getDirPath(DirectoryType.WORK_GROUP_BASE);
        String macroWrkGrpRootDirVar = getMacroWrkGrpRootDirVar( );
        
        String  macroSourceCubeVar = getMacroVars().getMacroSourceCubeVar();
        // Both source paths come back as empty strings when there is no source cube spec or it has
        // no name, so the macro variables are then defined with empty quoted values.
        String macroSourceCubePath = getSourceCubeFullPath(  );
        String sourceInstancePath = getSourceCubeOutputDirectoryPath(  );
        
        String sourceCubePath = replacePathWithVar( macroWrkGrpRootDirVar , macroSourceCubePath,  macroWrkGrpRootDirPath  );
        sourceInstancePath = replacePathWithVar( macroWrkGrpRootDirVar , sourceInstancePath,  macroWrkGrpRootDirPath  );
        
        // The source cube variable is read by the HPRISK options; the source instance variable by
        // the workspace path override.
        return generateCodeToDefineMacroVar( macroSourceCubeVar,  bquote(sourceCubePath) )
                + generateCodeToDefineMacroVar( macroSourceInstanceVar,  bquote(sourceInstancePath) );
    } 
    
    /**
     * append the source cube macro variable definition to the base macro variable code
     *
     * @param    libGen    
     * @param    outputLocation    
     * @return String
     */
    @Override
    protected String generateMacroVarCode(LibrefsGenerator libGen,  OutputLocation outputLocation) throws Exception {
        // Source definitions go after the parent's cube name and base macro code, so they appear
        // later in the generated program.
        return super.generateMacroVarCode( libGen,  outputLocation) +  generateSourceInstanceMacroVarDefintion( );
    }

    
    /**
     * override the base class so specific runner (scenarios) can override the call.
     *
     * @param    code    
     * @param    sasJobs    
     * @param    options    
     * @param    errors    
     * @return boolean
     */
    @Override
    public boolean generateHPRiskCodeWithLua(StringBuilder code, StringBuilder sasJobs, CodeGenHPRiskInput options, List<CodeGenError> errors) throws Exception  {
        // Unlike the parent's version, this never checks the source cube name; a scenario run is
        // always generated.
        HPRiskGeneratorWLua cg = new HPRiskGeneratorWLua(getCodeGenContext(), gridConfigurationService, isDebugOn(), this.hasPreExecutionProgram());
        cg.setCodeGenerationErrors( errors );
        // The options object is cached by the parent after its first build, so this path override
        // also stays on the cached instance for later use.
        options.setSourceCubeWorkspaceDirectoryPath( this.getWorkspaceSourceCubeDirPathWithMacro() );
        boolean success = cg.generateHPRiskCodeRunScenarios( code, null, options   ) ;
        return success;
    }
   
    private String getWorkspaceSourceCubeDirPathWithMacro(   ) throws Exception {  
        // Both paths return an empty string when the source cube spec is missing or lacks a name.
        String sourceCubeDirPath = this.getWorkspaceSourceCubeDirectoryPath();
        String sourceCubeOutputDirPath = getSourceCubeOutputDirectoryPath();
         
        // Expresses the source cube directory through the source instance macro variable by using
        // the source instance output directory as the part to replace.
        return replacePathWithVar( macroSourceInstanceVar ,sourceCubeDirPath,   sourceCubeOutputDirPath  );
    }
    
    
    /**
     * Generate the runIt program. This overrides the risk type's method to reflect the full command.
     */
    @Override
    protected void writeRunItMacroCode(   ) throws RunInstanceCodeGenException  { 
        getCGUserLog().info(CodeGenSteps.sasRunItMacroBeginWrite.getMessage());
        
        String executionProgram=""; String runItMacro="";
        try { 
            StringBuilder luaCode = new  StringBuilder(2000);
            // Paths are adjusted for Lua before being quoted into the generated Lua call.
            executionProgram = fixPathsForLua( getProgramFilePath() );
            runItMacro = fixPathsForLua(getRunItMacroFilePath()); 
            luaCode.append( generateSASAutosLUAPathCode(false) );
            // A fresh Lua state runs the codegen runIt module, which writes the runIt macro from
            // the program file; a false return is turned into a Lua error so the SAS submission
            // fails.
            luaCode.append("\n   proc lua restart; submit; ");
            luaCode.append("\n       local cgrunit=require 'sas.risk.modimp.rskmimpl_codegen_runit'  ");
            luaCode.append( String.format("\n       local pass, msg=cgrunit.write_mip_runit(%s, %s)", quote(executionProgram), quote(runItMacro)  ) ) ;
            luaCode.append("\n       if (not pass) then error(msg) end" ); 
            luaCode.append( "\n   endsubmit; run; quit;\n " );
            
           
            // Ends the Lua session started above.
            luaCode.append("\n   proc lua terminate; run;");
            submitSASCode( luaCode.toString() );       
            getCGUserLog().info( MessageFormat.format( Messages.getString("code_gen.logmsg.programWrite.success.fmt"), runItMacro ) );
         
        } catch (Exception e) {  
            // If the failure happens before the runIt path is resolved, the message names the disk
            // instead of a file.
            String fileForMsg = isEmpty( runItMacro )? "disk": runItMacro;
            
          
            CodeGenError cge = new CodeGenError( CodeGenErrorType.sasProgramFailedToWrite, e, new Object[]{ fileForMsg } ) ;
            writeErrorMsgUserLog(cge,  null );  
 
            // An exception that is already a code generation exception is rethrown unchanged;
            // anything else is wrapped with the program-write error type so callers see one error
            // kind.
            if (e instanceof RunInstanceCodeGenException) {
                throw (RunInstanceCodeGenException) e;
            } 
            RunInstanceCodeGenException re = new RunInstanceCodeGenException(  MessageFormat.format(CodeGenErrorType.sasProgramFailedToWrite.getErrorMessage(),   fileForMsg  ) , e);
            re.setCodeGenErrorType( CodeGenErrorType.sasProgramFailedToWrite );  
            throw re;         
        } 
    }
  
}
