/*
 * Builds the lookup datasets that map products or counterparty types to model groups, and model
 * groups to models, by sending create table and insert SQL over the SAS JDBC connection. It then
 * writes the proc risk Loan, Counterparty and Mitigation statements, plus a read_modelgroups
 * statement that names both datasets. generatedModelGroupMappingCode drives the work in order:
 * validation, the product dataset, the model group dataset, then the statement text. Names for
 * model groups, models and mitigation methods all come from the shared method name map, so dataset
 * rows and statements are built from the same registrations. A dataset that the directory service
 * reports as existing is left untouched.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenError;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.risk.modimp.codegen.util.MethodNameMap;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class LoanProductMappingGenerator extends CodeGenBaseHelper{
	/**
	 * Template for the product to model group table; %s takes the full library.dataset name in
	 * writeProductToModelGroupDataset, and the column order matches the insert built in
	 * populateProductMGroupXrefInsertSQL.
	 */
	protected static final String CREATE_PROD_GROUP_XREF_TABLE = " create table %s (model_group varchar(32), product varchar(32), " +
			                                             		 "model_group_name varchar(32),  modeling_system_name varchar(32), modeling_system_version varchar(32))";
	/**
	 * Used instead of the plain table when a scoring map is present, so the same table can hold
	 * rows keyed by product and rows keyed by cptytype; each insert names only one of the two key
	 * columns.
	 */
	protected static final String CREATE_PROD_CPTYTYPE_GROUP_XREF_TABLE = " create table %s (model_group varchar(32), product varchar(32), " +
                                                            " cptytype varchar(32), model_group_name varchar(32), modeling_system_name varchar(32), modeling_system_version varchar(32))";
	
    
	/**
	 * Statement keywords used by getLoanCptyStatementType and writeMitigationTypeRiskCode, and the
	 * key column names chosen by getMapEntryKeyName.
	 */
	protected static final String LOAN_STATMENT = "Loan";
    protected static final String CPTY_STATEMENT = "Counterparty";
    protected static final String MITIGATION_STATEMENT = "Mitigation";
    protected static final String LOAN_MAPPING_TYPE_KEY = "product";
    protected static final String CPTY_MAPPING_TYPE_KEY = "cptytype";

    /**
     * Six-space prefix placed before every generated statement so they line up inside the wrapping
     * proc risk block.
     */
    protected static final String procIndent = "      ";
	
	
	private Logger log = Logger.getLogger(LoanProductMappingGenerator.class);

	public LoanProductMappingGenerator(CodeGenContext cgContext, boolean isDebugOn, boolean hasPreExecutionProgram) {
		super(cgContext, isDebugOn, hasPreExecutionProgram);
	}

	/**
	 * Generates the product to model group and model group to model mapping datasets and
	 * writes the loan, counterparty and mitigation statements that read them.
	 * 
	 * @param environmentName
	 * @param mgmc
	 * @param scrMgmc
	 * @param mitigationMap
	 * @param productModelGroupDS
	 * @param groupModelDS
	 * @param outputDataLib
	 * @param instrumentVarNames
	 * @param cptyVarNames
	 * @param mitVarNames
	 * @param writeCodeInto
	 * @return
	 * @throws Exception
	 */
	public boolean generatedModelGroupMappingCode(String environmentName, ModelGroupMapRep mgmc, ModelGroupMapRep scrMgmc, MitigationMapRep mitigationMap,
			                                        String productModelGroupDS, String groupModelDS, String outputDataLib, 
			                                        List<String> instrumentVarNames, List<String> cptyVarNames, List<String> mitVarNames,
			                                        StringBuilder writeCodeInto ) throws Exception {
	    writeInfoMsgUserLog(CodeGenSteps.cgModelGroupCodeGen.getMessage(), null);
	    // Any failing step clears this flag; the finally block reads it to put a failure warning
	    // at the top of the generated code.
	    boolean allSucessful = true;
	    try{
    	    // Full two-level names are used for the JDBC statements and for read_modelgroups,
    	    // while the config entries receive the library and dataset separately.
    	    String productModelGroupFullDS = outputDataLib + '.' + productModelGroupDS;
    	    String groupModelFullDS = outputDataLib + '.' + groupModelDS;
    	    ConfigEntry[] configEntry = new ConfigEntry[] {new ConfigEntry(ConfigEntryKeys.MODEL_GROUP_TO_MODEL, outputDataLib, groupModelDS),
    	                                                   new ConfigEntry(ConfigEntryKeys.PRODUCT_TO_MODEL_GROUP, outputDataLib, productModelGroupDS)};
    	    log.debug("Writing config settings for mapping datasets.");
    	    // Recorded before validation, so the config summary is written even when the mapping
    	    // later fails.
    	    recordConfigDataSummary(CodeGenSteps.cgConfigMapping.getMessage(), configEntry);

    	    // Write datasets
    	
    	    Collection<ProductModelGroupRep> prodModeGroupCollection = mgmc == null ? null : mgmc.getMapEntries();
            Collection<ProductModelGroupRep> cptyModeGroupCollection = scrMgmc == null ? null : scrMgmc.getMapEntries();
            Collection<MitigationMapItemRep> mitigationMapItemCollection = mitigationMap == null ? null : mitigationMap.getMapEntries();
            
            log.debug("Validating model group mapping setup.");
            boolean validate = validateMappingSetup(writeCodeInto, productModelGroupDS, groupModelDS, mgmc, prodModeGroupCollection, scrMgmc, cptyModeGroupCollection );
            // Returning from inside the try still runs the finally block, and because the flag is
            // cleared first, the failure warning is still inserted.
            if( !validate ) {
                allSucessful = false;
                return false;
            }
    
            // A failed dataset step only clears the flag and does not stop the later steps, so the
            // loan statements are still generated after a dataset error.
            if (!writeProductToModelGroupDataset(productModelGroupFullDS, mgmc, scrMgmc, writeCodeInto)) {
                log.error("Product to model group dataset failed generation.");
                allSucessful = false;
            }
    
            if (!writeModelGroupToModelDataset(groupModelFullDS, mgmc, scrMgmc, writeCodeInto)) {
                log.error("Model group to model generation failed.");
                allSucessful = false;
            }

            log.debug("writing loans.");
            // Write out the loans
            if (!writeLoansToEnv( writeCodeInto, environmentName, productModelGroupFullDS, groupModelFullDS,
            		                  instrumentVarNames, cptyVarNames, mitVarNames,
            		                  prodModeGroupCollection,  cptyModeGroupCollection, mitigationMapItemCollection )) {
                allSucessful = false;
            }
	    }catch(Exception e) {
	        allSucessful = false;
	        log.error("Code generation for model group " + ((mgmc != null) ? mgmc.getName() : " null " ) + " failed. " + e.getMessage(), e);
	    } finally {
	        // The warning goes in front of anything already generated, so it is the first thing a
	        // reader of the code sees.
	        if( !allSucessful ) {
	            String err = CodeGenSteps.cgModelGroupCodeGen.getFailureMessage();
	            err = formatCodeWarning(true, err);
	            err = err + '\n';
	            if( writeCodeInto.length() > 0 ) {
	                writeCodeInto.insert(0, err);
	            }else{
	                writeCodeInto.append(err);
	            }
            }
	    }
	    return allSucessful;
	}

	
	/**
	 * Runs the model group to model create table SQL through its own JDBC statement; any exception
	 * is reported to the user log and to sasCodeBuffer, and false is returned.
	 */
	protected boolean createModelGroupToModelMappingDS(String modelGroupToModelDS, StringBuilder sasCodeBuffer) {
	    boolean success = true;
	    StringBuilder sql;   
	    Statement stmt = null;
	    try{
        	stmt = getSASJDBCConnection().createStatement();
        	sql = new StringBuilder(100);
        	populateModelGroupToModelMappingCreateSQL(sql, modelGroupToModelDS);
        	log.debug("Create sql for model group to model mapping:\n" + sql);
        
        	JdbcHelper.submitUpdate(stmt, sql.toString());
        	success = true;
	    }catch(Exception e){
	        writeErrorMsgUserLog(CodeGenErrorType.modelGroupMappingCreate, sasCodeBuffer, e);
	        log.error("Failed create model group to model mapping table. "+e.getMessage(), e);
	        success = false;
	    }finally{
	        log.debug("Returning from create model group to model mapping : "+success);
	        // The statement is closed here whether or not the create succeeded; a close failure is
	        // only logged and does not change the result.
	        try{ stmt.close(); }catch(Exception w) { log.error("JDBC Statement failed to close. "+w.getMessage(), w); }
	    }
	    return success;
	}
	
	
    /**
     * Combines all groups into a single insert statement: the first group that has models writes
     * the insert header, and later groups add only values lines. For example, groups A (id 1, two
     * models), A again and B (id 2, one model) give the header, three values lines and a final
     * semicolon. A null or empty list returns true and writes nothing.
     */
    public boolean populateModelGroupToModelInsertSQL(String groupModelDS, List<ModelGroupRep> modelGroups,
                                                   StringBuilder writeSQLIntoBuffer, StringBuilder sasCodeBuffer ) {
        if( modelGroups == null || modelGroups.size() == 0 ) {
            return true;
        }
        boolean success = true;
        StringBuilder constructInsertSQL = new StringBuilder(2000);
        List<Integer> modelGroupIds = new ArrayList<Integer>();
        for (ModelGroupRep mgRep : modelGroups) {
            try{   
                Integer modelGroupId = mgRep.getId();
                // Groups are told apart by id, so a group that appears in both the loan and the
                // scoring maps adds its rows only once.
                if (modelGroupIds.contains(modelGroupId)) {
                    continue;
                }else{
                    modelGroupIds.add(modelGroupId);
                    // valueLineOnly becomes true once any text has been written, so a first group
                    // with no models does not use up the header.
                    boolean result = populateModelGroupToModelInsertSQL(mgRep, groupModelDS, constructInsertSQL, sasCodeBuffer, (constructInsertSQL.length() > 0));
                    if( !result)  success = false;
                }
            }catch(Exception e) {
                log.error("populate model group to model "+e.getMessage(), e);
                success = false;
            }
        }
        // The semicolon is added only when at least one values line exists, so an empty buffer
        // stays empty and the caller can detect that there is nothing to insert.
        if (constructInsertSQL.length() > 0)  constructInsertSQL.append(';');
        writeSQLIntoBuffer.append(constructInsertSQL);
        return success;
    }
	
	

    /**
     * Return a list of model groups from the product model group list.
     * @param pmg
     * @return
     */
    protected List<ModelGroupRep> getModelGroups(Collection<ProductModelGroupRep> pmg ) {
        List<ModelGroupRep> modelGroups = new ArrayList<ModelGroupRep>();
        // A null or empty collection gives an empty, modifiable list, which
        // writeModelGroupToModelDataset then extends with scoring groups.
        if( pmg == null || pmg.size() == 0 ) return modelGroups;
        List<Integer> modelGroupIds = new ArrayList<Integer>();
        Iterator<ProductModelGroupRep> pmgri = pmg.iterator();
        while (pmgri.hasNext()) {
            ProductModelGroupRep pmgr = pmgri.next();
            if( pmgr == null ) continue;
            ModelGroupRep modelGroup = pmgr.getModelGroup();
            if( modelGroup == null ) continue;
            int modelGroupId = modelGroup.getId();
            if (modelGroupIds.contains(modelGroupId))  continue;
            modelGroupIds.add(Integer.valueOf(modelGroupId));
            modelGroups.add(modelGroup);
        }
        return modelGroups;
    }

    
    /**
     * Generate the insert statement for the model group to model dataset. 
     * @param mgRep
     * @param groupModelDS
     * @param writeSQLIntoBuffer
     * @param sasCodeBuffer
     * @param valueLineOnly
     * @return
     */
    protected boolean populateModelGroupToModelInsertSQL(ModelGroupRep mgRep,                                            
    		                                             String groupModelDS, StringBuilder writeSQLIntoBuffer,
    		                                             StringBuilder sasCodeBuffer, boolean valueLineOnly ) {
        // A group with no model list counts as success and writes nothing, not even the insert
        // header.
        List<ModelGroupModelRep> mgRepModList = mgRep.getModelGroupModels();
        if( mgRepModList ==null || mgRepModList.size() == 0) return true;
   	
        // The header is written only for the first group in the combined statement; later groups
        // continue the same values list.
        if( !valueLineOnly ) {
            writeSQLIntoBuffer.append("insert into ");
            writeSQLIntoBuffer.append(groupModelDS);
            writeSQLIntoBuffer.append("(model_group, model, method, state_from, state_to, override, model_id, modeling_system_name, modeling_system_version)\n");
        }
        		
        // The state columns use a bare %s because the values come from quote(); override uses %f,
        // which prints a BigDecimal with six decimals, e.g. 1.5 becomes 1.500000.
        String mdlTblInsertFmt = "     values ('%s', '%s', '%s', %s, %s, %f, '%s', '%s', '%s')\n";
        String modelGroupName = mgRep.getName();
        // Registered with the same arguments that getProductNameToModelGroupName and
        // writeModelGroupProcRiskCode use, so the model_group column is built from the same
        // registration as the other dataset and the statements.
        String modelGroupMethodName = getMethodNameMap().registerMethod(MethodNameMap.MethodSourceType.modelGroup, modelGroupName, mgRep.getModelingSystemNameForCodeGen(), mgRep.getModelingSystemVersionForCodeGen());
        // Skips duplicate value lines; this list is not thread safe.
        List<String> savedItems = new CaseInsensitiveList();
            for (ModelGroupModelRep mgModelRep : mgRepModList) {
                    ModelRep modRep = mgModelRep.getModel();
                    BigDecimal override = mgModelRep.getOverride();
                    // An entry without a model is reported to the user log and as a warning in the
                    // generated code; its row is skipped, but the method still returns true.
                    if (modRep == null) {
                        String errorTxt = MessageFormat.format('\t'+Messages.getString(CodeGenErrorType.invalidModelInModelGroup.getKey()), modelGroupName);
                        writeErrorMsgUserLog(errorTxt, null);
                        sasCodeBuffer.append(getSASCommentFormatter().formatCodeWarning(errorTxt));
                        continue;
                    }
                    String state_from = quote(modRep.getFromState());
                    String state_to = quote(modRep.getToState());
                    String modelId = modRep.getModelId();
                
                    String modelMSName = modRep.getModelingSystemNameForCodeGen();
                    String modelMSVersion = modRep.getModelingSystemVersionForCodeGen();
                    String modelMethodName = getMethodNameMap().registerMethod(MethodNameMap.MethodSourceType.model, modelId, modelMSName, modelMSVersion);
                    // Locale.ENGLISH keeps a dot as the decimal separator for override whatever
                    // the default locale is, so the SQL number literal stays valid.
                    String sql = String.format( Locale.ENGLISH, mdlTblInsertFmt, sqlString(modelGroupMethodName), sqlString(modRep.getName()), sqlString(modelMethodName),
                                                state_from, state_to, override, sqlString(modelId), sqlString(modelMSName), sqlString(modelMSVersion));
                    
                    // The list is created per call, so repeated lines are removed only within one
                    // model group, not across groups.
                    if( savedItems.contains(sql) ) continue;
                    savedItems.add(sql);
                    writeSQLIntoBuffer.append(sql);
            }
        return true;
    }

    /**
     * Generate the create statement for the model group to model table.
     * @param writeIntoSQL
     * @param modelGroupToModelDS
     */
    public void populateModelGroupToModelMappingCreateSQL(StringBuilder writeIntoSQL, String modelGroupToModelDS){
        writeIntoSQL.append(String.format("\n  create table %s (" +
        		                          " model_group varchar(32),  model varchar(32) , \n" +
                                          "     method varchar(32),  state_from varchar(32), state_to varchar(32), override numeric,  model_id varchar(32), modeling_system_name varchar(32), modeling_system_version varchar(32))",
                                          modelGroupToModelDS));
    }
    
    /**
     * Generate the insert statement for the product (or counterparty type) to model group dataset.
     * @param productModelGroupDS
     * @param mgmc
     * @param writeSQLInto
     * @param sasCodeBuffer
     * @return
     */
    protected boolean populateProductMGroupXrefInsertSQL(String productModelGroupDS, // output data store
    		                                             ModelGroupMapRep mgmc,
                                                         StringBuilder writeSQLInto, StringBuilder sasCodeBuffer) {
       // A null map writes nothing into writeSQLInto; writeProductToModelGroupDataset treats the
       // empty buffer as failure.
       if( mgmc == null ) {
           writeErrorMsgUserLog(CodeGenErrorType.noModelGroupMapping, sasCodeBuffer);
           return false;
       }

       Collection<ProductModelGroupRep> pmgr = mgmc.getMapEntries();
       
       //prepare instrument values
       List<String[]> productToGroupPairs = getProductNameToModelGroupName(pmgr);
       // When no entry has both a key and a named group, the error names counterparty types for a
       // scoring map and products otherwise.
       if( productToGroupPairs.size() == 0  ) {
           if( mgmc.isScoring() )  writeErrorMsgUserLog(CodeGenErrorType.noCptyTypeToModelGroupMap, sasCodeBuffer);
           else writeErrorMsgUserLog(CodeGenErrorType.noProductToModelGroupMap, sasCodeBuffer);
           return false;
       }
       
       // The key column is cptytype for a scoring map and product otherwise, so one insert fills
       // only one of the two key columns.
       String mapEntryKey = getMapEntryKeyName(mgmc);
       StringBuilder grpTblValues = new StringBuilder(1000);
       
       grpTblValues.append(String.format("\ninsert into %s (model_group, " + mapEntryKey + ", model_group_name, modeling_system_name, modeling_system_version) ", productModelGroupDS) );
       String grpTblInsertFmt = "\nvalues ('%s', '%s', '%s', '%s', '%s')";
       List<String> rowDefinitions = new CaseInsensitiveList();
       for( int i = 0; i < productToGroupPairs.size(); i++ ) {
           String[] values = productToGroupPairs.get(i);
           // The pair array is ordered {key, method, group name, system name, system version}, so
           // the registered method name goes into model_group and the plain group name into
           // model_group_name.
           String sql = String.format(grpTblInsertFmt, sqlString(values[1]), sqlString(values[0]), sqlString(values[2]), sqlString(values[3]), sqlString(values[4]) );
           // Identical values lines are written once; unlike the model group insert, no closing
           // semicolon is added.
           if( !rowDefinitions.contains(sql)) {
               rowDefinitions.add(sql);
               grpTblValues.append( sql );
           }
       }
       writeSQLInto.append( grpTblValues );
       return true;
    }

    /**
     * Escape a value for use inside a single-quoted SQL string literal.
     */
    private static String sqlString(String value) {
        // Doubles each single quote so the value stays inside its quoted SQL literal, e.g. a'b
        // becomes a''b; null is passed through as null.
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Write to the sas code buffer the loan statement for specify job order model groups. This
     * is done in the order it was specified.
     * 
     * @param writeCodeInto
     * @param environmentName
     * @param productModelGroupFullDS
     * @param groupModelFullDS
     * @param instrumentVarNames
     * @param cptyVarNames
     * @param mitVarNames
     * @param prodModeGroupCollection
     * @param cptyModeGroupCollection
     * @param mitigationMapItemCollection
     * @return
     */
    protected boolean writeLoansToEnv( StringBuilder writeCodeInto, String environmentName,
    		                           String productModelGroupFullDS, String groupModelFullDS,
    		                           List<String> instrumentVarNames, List<String> cptyVarNames, List<String> mitVarNames,
                                       Collection<ProductModelGroupRep> prodModeGroupCollection,
                                       Collection<ProductModelGroupRep> cptyModeGroupCollection,
                                       Collection<MitigationMapItemRep> mitigationMapItemCollection ) {

        // The next two checks report the problem but return true, so a missing map or environment
        // does not mark the overall generation as failed.
        if( prodModeGroupCollection == null || prodModeGroupCollection.size() == 0  ) {
            writeErrorMsgUserLog(CodeGenErrorType.noProductToModelGroupMap, writeCodeInto);
            return true;
        }
        if( isEmpty(environmentName) ) {
            writeErrorMsgUserLog(CodeGenErrorType.noRiskEnvironment, writeCodeInto);
            return true;
        }
        
        // Build loan statements
        writeInfoMsgUserLog(CodeGenSteps.cgWriteLoanDataset.getMessage(), null);
        // Statements are added in a fixed order: product loans, counterparty types, mitigation
        // types, then read_modelgroups, all inside the environment wrapper.
        StringBuilder code = null;
        StringBuilder segCode = new StringBuilder(1000);
        try {
            segCode.ensureCapacity(400);
            
            // formatString turns the variable name list into the text of the variables= clause;
            // each kind of statement uses its own list.
            String varNames = formatString(instrumentVarNames);
            generateLoanCptyStmts(varNames, prodModeGroupCollection, segCode);
            if(  cptyModeGroupCollection != null && cptyModeGroupCollection.size() > 0 ) {

                segCode.append("\n");
                varNames = formatString(cptyVarNames);
                generateLoanCptyStmts(varNames, cptyModeGroupCollection, segCode);
                
            }
            if(  mitigationMapItemCollection != null && mitigationMapItemCollection.size() > 0 ) {
                segCode.append("\n");
                varNames = formatString(mitVarNames);
                generateMitigationStmts(varNames, mitigationMapItemCollection, segCode);
            }
            
            // For example, library out with datasets pmg and gm gives read_modelgroups
            // groups=out.pmg  models=out.gm; so the statement reads the two datasets built
            // earlier.
            String readModelFmt = "\n      read_modelgroups groups=%s  models=%s;\n";
            segCode.append( String.format(readModelFmt, productModelGroupFullDS, groupModelFullDS));
            
            // Wrap with proc risk statement.
            code = new StringBuilder(segCode.capacity() + 1000);
            generateEnvStatement(code, segCode.toString(), false, null);
        } catch (Exception e) {
            writeErrorMsgUserLog(CodeGenSteps.cgWriteLoanDataset.getFailureMessage() + ' ', e);
            return false;
        }finally{
            writeCodeInto.append(code);
        }
        return true;
    }

    /**
     * Emits one Loan or Counterparty statement per mapping entry, choosing the kind from the
     * group's scoring flag; identical statement text from repeated entries is written once.
     */
    private void generateLoanCptyStmts(String varNames, Collection<ProductModelGroupRep> prodModeGroupCollection, StringBuilder code) {
        code.ensureCapacity(prodModeGroupCollection.size() * 80);
        List<String> prodMGDefinitions = new CaseInsensitiveList();
        for( ProductModelGroupRep rep : prodModeGroupCollection ) {
            String mapEntryKey = rep.getMapEntryKey();
            
            ModelGroupRep mgRep = rep.getModelGroup();
            // An entry without a model group is reported and skipped, like an unnamed group.
            String modelGroupName = mgRep == null ? null : mgRep.getName();
            // The error names the entry key, so the user can see which product or counterparty
            // type has no usable group.
            if( isEmpty(modelGroupName) ) {
                writeErrorMsgUserLog(CodeGenErrorType.noModelGroupInMappingInstance, null, null, mapEntryKey);
                continue;
            }
            String productModelGroupDefinition =  writeModelGroupProcRiskCode( mgRep, mapEntryKey, varNames );
            if( prodMGDefinitions.contains(productModelGroupDefinition)) continue;
            prodMGDefinitions.add(productModelGroupDefinition);
            code.append( productModelGroupDefinition );
        }
    }

    
    /**
     * Emits one Mitigation statement per mitigation type; only the first item of each type is
     * used, and items with no method or an empty type are skipped without a message.
     */
    private void generateMitigationStmts(String varNames, Collection<MitigationMapItemRep> mitigationMapItemCollection, StringBuilder code) {
        code.ensureCapacity(mitigationMapItemCollection.size() * 80);
        List<String> definedMitigationTypes = new CaseInsensitiveList();
        for( MitigationMapItemRep rep : mitigationMapItemCollection ) {
            MipProgramRep mipProgramRep = rep.getMethod();
            String mitigatoinType = rep.getType();
            if( mipProgramRep != null && !isEmpty(mitigatoinType ) ) {
                if( definedMitigationTypes.contains(mitigatoinType)) continue;
                definedMitigationTypes.add(mitigatoinType);
                String mitigationTypeDefinition =  writeMitigationTypeRiskCode( mipProgramRep, mitigatoinType, varNames );
                code.append( mitigationTypeDefinition );
            }
        }       
    }
    
    
    //
    // Generate the specific proc risk code to include in this statement.
    //
    protected String writeModelGroupProcRiskCode(ModelGroupRep mgRep, String productName, String varNames) {
        String modelGroupMethodName = getMethodNameMap().registerMethod(MethodNameMap.MethodSourceType.modelGroup,
                                                                        mgRep.getName(),
                                                                        mgRep.getModelingSystemNameForCodeGen(),
                                                                        mgRep.getModelingSystemVersionForCodeGen());

        StringBuilder sasCode = new StringBuilder(100);
        sasCode.append(String.format(procIndent + getLoanCptyStatementType(mgRep), productName, modelGroupMethodName));
        if (!isEmpty(varNames)) {
            // Line breaks in the variable list are followed by nine spaces, so continuation lines
            // are indented inside the statement.
            sasCode.append(String.format("  variables=(%s) ",varNames.replace("\n", "\n         ")));
        }
        // Only Monte Carlo groups get the mctype=average option.
        if( mgRep.isMonteCarlo() ) sasCode.append(" mctype=average ");
        sasCode.append(";\n");

        return sasCode.toString();
    }
    
    /**
     * Builds a Mitigation statement naming the type and the registered method name of the
     * mitigation program, with an optional variables clause and no mctype option.
     */
    private String writeMitigationTypeRiskCode(MipProgramRep mitigationMethod, String mitigationType, String varNames ) {
        String mitigationMethodName = getMethodNameMap().registerMethod(MethodNameMap.MethodSourceType.mitigationMethod,
                                                                         mitigationMethod.getName(),
                                                                         mitigationMethod.getModelingSystemNameForCodeGen(),
                                                                         mitigationMethod.getModelingSystemVersionForCodeGen());

        StringBuilder sasCode = new StringBuilder(100);
        sasCode.append(String.format(procIndent + MITIGATION_STATEMENT + " %s method=%s", mitigationType, mitigationMethodName));
        if (!isEmpty(varNames)) {
            sasCode.append(String.format("  variables=(%s) ",varNames.replace("\n", "\n         ")));
        }
        sasCode.append(";\n");

        return sasCode.toString();
    }

	
	/**
	 * Create and fill the product to model group dataset, adding the counterparty type
	 * mappings when a scoring map is given.
	 * @param productModelGroupDS
	 * @param mgmc
	 * @param scrMgmc 
	 * @param code
	 * @return
	 */
    protected boolean writeProductToModelGroupDataset(String productModelGroupDS, ModelGroupMapRep mgmc, ModelGroupMapRep scrMgmc, StringBuilder code) {
        boolean writeSucceeded;
        try {
            // An existing dataset is reused as is, with no insert, so rows are never added twice;
            // if the check itself fails, the table is created anyway.
            if( getCodeGenContext().getDirectoryService().doesDatasetExist(productModelGroupDS ) ) {
                return true;
            }
        }catch(Exception e) {
            log.error("Cannot identify if productToModelGroup exists, overwriting."+ e.getMessage(), e);
        }
        
        // The scoring map decides the layout: with it, the table needs the extra cptytype column
        // that its rows are keyed by.
        if( scrMgmc != null ){
            writeInfoMsgUserLog(CodeGenSteps.cgProductCptyTypeToModelGroup.getMessage(productModelGroupDS), null);
            writeSucceeded = writeProductToModelGroup( String.format(CREATE_PROD_CPTYTYPE_GROUP_XREF_TABLE, productModelGroupDS), productModelGroupDS,code);
        } else {
            writeInfoMsgUserLog(CodeGenSteps.cgProductToModelGroup.getMessage(productModelGroupDS), null);
            writeSucceeded = writeProductToModelGroup( String.format(CREATE_PROD_GROUP_XREF_TABLE, productModelGroupDS), productModelGroupDS,code);
        }       

        // The inserts run only after a successful create; a failed create has already been
        // reported by writeProductToModelGroup.
        if( !writeSucceeded ) return false;
        
        // insert into model group
        StringBuilder sqlBuffer = new StringBuilder(100);
        populateProductMGroupXrefInsertSQL(productModelGroupDS, mgmc, sqlBuffer, code);
        // An empty buffer means populateProductMGroupXrefInsertSQL found no map or no usable pairs
        // and has already reported why.
        if( sqlBuffer.length() == 0 ) return false;
        boolean insertSucceeded = writeProductToModelGroup( sqlBuffer.toString(), productModelGroupDS,code);
        
        // insert into counterparty groups.
        if( scrMgmc != null ) {
            sqlBuffer = new StringBuilder(100);
            populateProductMGroupXrefInsertSQL(productModelGroupDS, scrMgmc, sqlBuffer, code);
            if( sqlBuffer.length() == 0 ) return false;
            insertSucceeded = writeProductToModelGroup( sqlBuffer.toString(), productModelGroupDS,code);
        }
        return insertSucceeded;
    }
	
    
    /**
     * Runs one SQL string, either the create or an insert, on its own statement; an empty string
     * counts as success without touching the connection.
     */
    private boolean writeProductToModelGroup(String sql, String productModelGroupDS,StringBuilder code) {
        if( isEmpty(sql) ) return true;
        
        Statement stmt2 = null;
        try{
            stmt2 = getSASJDBCConnection().createStatement();
            JdbcHelper.submitUpdate(stmt2, sql);
        }catch(SQLException se) {
            
            // For SQL errors the database message is attached as a secondary message; other
            // exceptions are reported with the dataset name only.
            CodeGenError cge = new CodeGenError(CodeGenErrorType.productModelGroupWriteError, se, new Object[]{productModelGroupDS});
            cge.setSecondaryMessage(se.getMessage());
            writeErrorMsgUserLog(cge, code);
            return false;
        }catch(Exception e) {
            CodeGenError cge = new CodeGenError(CodeGenErrorType.productModelGroupWriteError, e, new Object[]{productModelGroupDS});
            writeErrorMsgUserLog(cge, code);
            return false;
        }finally{
            try{ stmt2.close(); }catch(Exception e) { log.error("JDBC Statement failed to close. "+e.getMessage(), e); }
        }
        return true;
    }
	

    /**
     * get a unique set of product to model group maps with the model method names that will be used in sas.  
     * This will set the method map.
     * @param pmgr
     * @return
     */
	protected List<String[]> getProductNameToModelGroupName(Collection<ProductModelGroupRep> pmgr ) {
	    List<String[]> list = new ArrayList<String[]>();
	    if( pmgr == null || pmgr.size() == 0 ) return list;
        
	    List<String> prodMGList = new CaseInsensitiveList();
        Iterator<ProductModelGroupRep> iterator = pmgr.iterator();
        
        
        while (iterator.hasNext()) {
            ProductModelGroupRep rep = iterator.next();
            if( rep == null ) continue;
            
            String productName = rep.getMapEntryKey();
            if( isEmpty(productName) ) continue;
            
            ModelGroupRep mgRep = rep.getModelGroup();
            if( mgRep == null ) continue;
            
            String modelGroupName = mgRep.getName();
            if( isEmpty(modelGroupName) ) continue;
            
            String modelingSystemName = mgRep.getModelingSystemNameForCodeGen();
            String modelingSystemversion = mgRep.getModelingSystemVersionForCodeGen();
            String modelGroupMethod = getMethodNameMap().registerMethod(MethodNameMap.MethodSourceType.modelGroup, modelGroupName,
                                                                        modelingSystemName, modelingSystemversion);
            
            // Two spaces separate the parts of the key, so the pair can be compared as a single
            // string in prodMGList.
            String key = productName.trim() + "  " + modelGroupMethod.trim();

            if( prodMGList.contains( key) )  continue;
            
            prodMGList.add(key);
            list.add(new String[]{productName, modelGroupMethod, modelGroupName,  modelingSystemName, modelingSystemversion} );
        }
	    return list;
	}

	/**
	 * Write model group to model dataset. 
	 * 
	 * @param groupModelDS
	 * @param mgmc
	 * @param scrMgmc 
	 * @param sasCodeBuffer
	 * @return
	 */
    protected boolean writeModelGroupToModelDataset(String groupModelDS, ModelGroupMapRep mgmc, ModelGroupMapRep scrMgmc, StringBuilder sasCodeBuffer) {
        // mgmc is dereferenced without a null check; the entry method validates it first.
        Collection<ProductModelGroupRep> pmgr = mgmc.getMapEntries();
        if( pmgr == null || pmgr.size() == 0 ) {
            writeErrorMsgUserLog(CodeGenErrorType.noProductToModelGroupMap, sasCodeBuffer);
            return false;
        }
        List<ModelGroupRep> modelGroups = getModelGroups( pmgr );
        
        // add counterparty model groups.
        if( scrMgmc != null ) {
            // Scoring groups follow the loan groups; a group found in both lists is removed later
            // by the id check in populateModelGroupToModelInsertSQL.
            List<ModelGroupRep> scoringModelGroups = getModelGroups( scrMgmc.getMapEntries() );
            modelGroups.addAll(scoringModelGroups);
        }
        return writeModelGroupToModelDataset( groupModelDS, modelGroups, sasCodeBuffer  );
    }
	/**
	 * Write model group to model dataset.
	 * @param groupModelDS
	 * @param modelGroups
	 * @param sasCodeBuffer
	 * @return
	 */
    protected boolean writeModelGroupToModelDataset(String groupModelDS, List<ModelGroupRep> modelGroups, StringBuilder sasCodeBuffer) {
        try {
            if( getCodeGenContext().getDirectoryService().doesDatasetExist(groupModelDS) ) {
                return true;
            }
        } catch (Exception e) {
            log.error("Could not determine if dataset " + groupModelDS + " already exists, regenerating. " + e.getMessage(), e);
        }
        writeInfoMsgUserLog(CodeGenSteps.cgModelGroupToModel.getMessage(groupModelDS), null);
        
        boolean createMappingDataset = createModelGroupToModelMappingDS(groupModelDS, sasCodeBuffer);
        if (!createMappingDataset)   return false;
        
        StringBuilder writeSQLIntoBuffer = new StringBuilder(1000);
        boolean modelGroupToModelSuccess = populateModelGroupToModelInsertSQL(groupModelDS, modelGroups, writeSQLIntoBuffer, sasCodeBuffer);
        if (!modelGroupToModelSuccess)  return false;
        // No rows to insert still counts as success, which leaves an empty table behind.
        if (isEmpty(writeSQLIntoBuffer.toString())) {
            return true;
        }
        
        Statement stmt = null;
        try {
            stmt = getSASJDBCConnection().createStatement();
            Logger.getLogger(getClass()).debug(writeSQLIntoBuffer.toString());
            JdbcHelper.submitUpdate(stmt, writeSQLIntoBuffer.toString());
        } catch (SQLException e) {
            CodeGenError cge = new CodeGenError(CodeGenErrorType.modelGroupMappingCreate, e);
            cge.setSecondaryMessage(e.getMessage());
            writeErrorMsgUserLog(cge, sasCodeBuffer);
            return false;
        } finally {
            try{stmt.close();}catch(Exception w) {
                log.error("JDBC Statement failed to close. " + w.getMessage(), w);
            }
        }
        return true;
    }


    /**
     * Checks every required input and reports each missing one, not just the first. An empty loan
     * collection passes here and is reported by the later steps; counterparty entries are needed
     * only when a scoring map is given.
     */
    protected boolean validateMappingSetup(StringBuilder code, String productModelGroupDS, String groupModelDS,
                                          ModelGroupMapRep mgmc, Collection<ProductModelGroupRep> pmgr,
                                          ModelGroupMapRep sMgmc, Collection<ProductModelGroupRep> cmgr) throws Exception {
        boolean passed = true;
        if (mgmc == null) {
            writeErrorMsgUserLog(CodeGenErrorType.noModelGroupMapping, code);
            passed = false;
        }

        if (pmgr == null) {
            writeErrorMsgUserLog(CodeGenErrorType.noProductToModelGroupMap, code);
            passed = false;
        }
        if( sMgmc != null && cmgr == null ) {
            writeErrorMsgUserLog(CodeGenErrorType.noCptyTypeToModelGroupMap, code);
            passed = false;
        }
        return passed;
    }

    /**
     * Gives the key column for a map's insert; it must match a column in the table chosen by
     * writeProductToModelGroupDataset.
     */
    private String getMapEntryKeyName(ModelGroupMapRep mgmc) {
        if( mgmc.isScoring() ) return CPTY_MAPPING_TYPE_KEY;
        return LOAN_MAPPING_TYPE_KEY;
    }
    
    /**
     * Counterparty statements take a single method=; loan statements wrap the method in
     * methods=(Evaluation ...). Both leave two %s slots, filled by the key and the method name.
     */
    private String getLoanCptyStatementType(ModelGroupRep mdlgrp) {
        if( mdlgrp.isScoring() ) return CPTY_STATEMENT + " %s method=%s ";
        return LOAN_STATMENT + " %s methods=(Evaluation %s) ";
    }

}
