package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenError;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.risk.modimp.rest.reps.ModelGroupMappingRep;
import com.ralnoro.risk.modimp.rest.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupModelRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;
import com.ralnoro.risk.modinv.rest.reps.ModelRep;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Responsible for generating code for loan product mappings.
 */
public class LoanProductMappingGenerator extends CodeGenBaseHelper
{

	public LoanProductMappingGenerator(CodeGenContext cgContext, boolean isDebugOn)
	{
	   super(cgContext, isDebugOn);
	}

   /**
    * Write record in loan modeling dataset and read_model_groups to save the model group mapping.
    * @param environmentName environment name.
    * @param modelGroupMapping model group mapping settings.
    * @param productModelGroupDS product to model group dataset.
    * @param groupModelDS model group to model dataset.
    * @param outputDataLib output data library.
    * @param instrumentVarNames instrument variable names.
    * @param writeCodeInto string builder to write code into.
    * @return true if model group mapping code passed all validations and generation.
    * @throws Exception if a problem arises preventing full creation.
    */
   public boolean generatedModelGroupMappingCode(String environmentName, ModelGroupMappingRep modelGroupMapping, String productModelGroupDS, String groupModelDS, String outputDataLib, List<String> instrumentVarNames, StringBuilder writeCodeInto) throws Exception
   {
      writeInfoMsgUserLog(CodeGenSteps.cgModelGroupCodeGen.getMessage(), null);
      
      boolean allSucessful = true;

      // If any validation messages are in the code, throw warning at the top.
      try
      {
         // Both tables are addressed as library.dataset, so a library "work" and dataset "pmg"
         // give "work.pmg".
         String productModelGroupFullDS = outputDataLib + '.' + productModelGroupDS;
         String groupModelFullDS = outputDataLib + '.' + groupModelDS;

         ConfigEntry[] configEntry = new ConfigEntry[]
                                       {  new ConfigEntry(ConfigEntryKeys.MODEL_GROUP_TO_MODEL, outputDataLib, groupModelDS), 
                                          new ConfigEntry(ConfigEntryKeys.PRODUCT_TO_MODEL_GROUP, outputDataLib, productModelGroupDS)
                                       };
         log.debug("Writing config settings for mapping datasets.");
         recordConfigDataSummary(CodeGenSteps.cgConfigMapping.getMessage(), configEntry);
         
         // A null mapping passes a null collection on, so validation reports both the missing
         // mapping and the missing product list.
         Collection<ProductModelGroupRep> prodModeGroupCollection = modelGroupMapping == null ? null : modelGroupMapping.getProductModelGroups();

         log.debug("Validating model group mapping setup.");
         boolean validate = validateMappingSetup(writeCodeInto,
               productModelGroupDS, groupModelDS, modelGroupMapping,
               prodModeGroupCollection);
         if( !validate )
         {
            allSucessful = false;
            // This return still runs the finally block, so the failure warning is placed in the
            // code even when validation fails.
            return false;
         }

         log.debug("writing product to model group. stillClean? " + allSucessful);
         // create the product to model group dataset.
         if( !this.writeProductToModelGroupDataset(productModelGroupFullDS, modelGroupMapping, writeCodeInto) )
         {
            log.error("Product to model group dataset failed generation.");
            allSucessful = false;
         }

         log.debug("writing model group ot model dataset. stillClean? " + allSucessful);
         // Create the model group to model dataset.
         if( !this.writeModelGroupToModelDataset(groupModelFullDS, modelGroupMapping, writeCodeInto) )
         {
            log.error("Model group to model generation failed.");
            allSucessful = false;
         }

         // A failed loan write clears allSucessful, so the failure warning is placed in the code.
         log.debug("writing loans.");
         // Write loan statements to the given loan environment.
         if( !this.writeLoansToEnv(writeCodeInto,
               environmentName,
               productModelGroupFullDS, groupModelFullDS,
                              instrumentVarNames, prodModeGroupCollection) )
         {
            allSucessful = false;
         }
         
      }
      catch( Exception e)
      {
         allSucessful = false;
         log.error("Code generation for model group " + (modelGroupMapping != null ? modelGroupMapping.getName() : " null ") + " failed. " + e.getMessage(), e);
         // The finally block still runs after this return and puts the failure warning at the top
         // of the code.
         return false;
      }
      finally
      {
         // Turn into code warning if not successful
         if( !allSucessful )
         {
            String err = CodeGenSteps.cgModelGroupCodeGen.getFailureMessage();
            err = formatCodeWarning(true, err);
            err += '\n';

            // The warning is inserted at position 0 so it is the first thing a reader of the
            // generated code sees, ahead of any code or messages already written.
            if( writeCodeInto.length() > 0 )
            {
               writeCodeInto.insert(0, err);
            }
            else writeCodeInto.append(err);
         }
      }

      return allSucessful;
   }

   /**
    * Create the dataset that models that belong to a model group.
    * @param modelGroupToModelDS dataset to be created.
    * @param sasCodeBuffer buffer where errors may be written.
    * @return true if the dataset was created.
    */
   protected boolean createModelGroupToModelMappingDS(String modelGroupToModelDS, StringBuilder sasCodeBuffer)
   {
      Statement stmt = null;
      boolean success = true;
      try
      {
         // The create statement is submitted right away over the connection; it is not added to
         // the generated code.
         stmt = getSASJDBCConnection().createStatement();
         StringBuilder sql = new StringBuilder(100);
         this.populateModelGroupToModelMappingCreateSQL(sql, modelGroupToModelDS);
         log.debug("Create sql for model group to model mapping:\n" + sql);
         JdbcHelper.submitUpdate(stmt, sql.toString());
         success = true;
      }
      catch (Exception e)
      {
         this.writeErrorMsgUserLog(CodeGenErrorType.modelGroupMappingCreate, sasCodeBuffer, e);
         log.error("Failed create model group to model mapping table. " + e.getMessage(), e);
         success = false;
      }
      finally
      {
         log.debug("Returning from create model group to model mapping : " + success);
         try
         {
            stmt.close();
         }
         catch (Exception e)
         {
            log.error("JDBC Statement failed to close. " + e.getMessage(), e);
         }
      }   
      
      return success;
   }

   /**
    * Populate the model group to model mapping insert SQL.
    * @param groupModelDS model group to model dataset name.
    * @param products product to model group reps.
    * @param writeSQLIntoBuffer buffer to write the SQL into.
    * @param sasCodeBuffer buffer where errors may be written.
    * @return true if no errors.
    */
   public boolean populateModelGroupToModelInsertSQL(String groupModelDS, Collection<ProductModelGroupRep> products, StringBuilder writeSQLIntoBuffer, StringBuilder sasCodeBuffer)
   {
      // An empty or null collection is not an error; nothing is appended to the buffer and the
      // result is true.
      if( products == null || products.size() == 0 )
         return true; // it's not an error, there just is nothing to do.
      
      boolean success = true;
      StringBuilder constructInsertSQL = new StringBuilder(2000);
      List<String> modelGroupNames = new CaseInsensitiveList();
      for( Iterator<ProductModelGroupRep> iterator = products.iterator(); iterator.hasNext(); )
      {
         try
         {
            ProductModelGroupRep rep = iterator.next();

            ModelGroupRep mgRep = rep.getModelGroup();
            if( mgRep == null )
               continue;

            String modelGroupName = mgRep.getName();
            // Several products can share one model group, so a group already seen is skipped and
            // its models are inserted only once.
            if( modelGroupNames.contains(modelGroupName))
               continue;
            modelGroupNames.add(modelGroupName);

            List<ModelGroupModelRep> mgRepModList = mgRep.getModelGroupModels();
            // The last argument is false only for the first group written, so the "insert into"
            // header appears once and each later group adds just its values lines to the same
            // statement.
            boolean result = populateModelGroupToModelInsertSQL(modelGroupName, mgRepModList, groupModelDS, constructInsertSQL, sasCodeBuffer, constructInsertSQL.length() > 0);
            if( !result )
               success = false;
         }
         catch( Exception e )
         {
            log.error("populate model group to model " + e.getMessage(), e);
            success = false;
         }
      }
      // All groups form one multi-row insert, so a single semicolon ends it, and only if something
      // was written.
      if( constructInsertSQL.length() > 0 )
      {
         //  the end of this insert is a semi-colon.
         constructInsertSQL.append(';');
      }
      writeSQLIntoBuffer.append(constructInsertSQL);

      return success;
   }

   /**
    * Populate insert statements into the given buffer.
    * @param modelGroupName model group name. 
    * @param mgRepModList model group to model rep list.
    * @param groupModelDS model group to model dataset name.
    * @param writeSQLIntoBuffer string buffer to append into.
    * @param sasCodeBuffer buffer where errors may be written.
    * @param valueLineOnly true if appending to already declared dataset.
    * @return true if no errors 
    */
   protected boolean populateModelGroupToModelInsertSQL( String modelGroupName, List<ModelGroupModelRep> mgRepModList,
         String groupModelDS, StringBuilder writeSQLIntoBuffer, StringBuilder sasCodeBuffer, boolean valueLineOnly)
   {
      // A group with no models is reported both in the user log and as a warning in the code, and
      // the caller treats it as a failure.
      if( mgRepModList == null || mgRepModList.size() == 0 )
      {
         String errorTxt = Messages.getString(CodeGenErrorType.noModelsInModelGroup.getKey());
         writeErrorMsgUserLog(errorTxt, null);
         sasCodeBuffer.append(getSASCommentFormatter().formatCodeWarning(errorTxt));
         return false;
      }
      else
      {
         // The column list here must stay in the same order as the values format below and the
         // create statement.
         if( !valueLineOnly )
         {
            writeSQLIntoBuffer.append("insert into ").append(groupModelDS).append("(model_group, model, method, state_from, state_to, override) \n");
         }
         
         // Text columns are quoted by the format; the states are quoted by quote() and the
         // override is numeric. With Locale.ENGLISH, %f always uses a dot and six decimals, so an
         // override of 1.5 is written as 1.500000.
         String mdlTblInsertFmt = "     values ('%s', '%s', '%s', %s, %s, %f)\n";
         List<String> rows = new CaseInsensitiveList();
         for( ModelGroupModelRep mgModelRep : mgRepModList )
         {
            ModelRep modRep = mgModelRep.getModel();
            BigDecimal override = mgModelRep.getOverride();
            
            if( modRep == null )
            {
               // The message starts with a tab so it is indented under the group's other messages.
               // A missing model is skipped with a warning and does not make the method return
               // false.
               String errorTxt = String.format('\t' + Messages.getString(CodeGenErrorType.invalidModelInModelGroup.getKey()), modelGroupName);
               writeErrorMsgUserLog(errorTxt, null);
               sasCodeBuffer.append(getSASCommentFormatter().formatCodeWarning(errorTxt));   
               continue;
            }
            String state_from = quote(modRep.getFromState());
            String state_to  = quote(modRep.getToState());
            String row = String.format(Locale.ENGLISH, mdlTblInsertFmt, escapeLiteral(modelGroupName), escapeLiteral(modRep.getName()), escapeLiteral(modRep.getModelId()), state_from, state_to, override);
            // Identical rows are written only once within a group, so the same model listed twice
            // yields one row.
            if( rows.contains(row) )
               continue;
            writeSQLIntoBuffer.append(row);   
            rows.add(row);
         }
         return true;
      }
   }

   /**
    * SQL to generate the create table statement to create the model group to model xref dataset.
    * @param writeIntoSQL where to write the SQL.
    * @param modelGroupToModelDS dataset to be generated.
    */
   public void populateModelGroupToModelMappingCreateSQL(StringBuilder writeIntoSQL, String modelGroupToModelDS)
   {
      // Column widths and order must match the insert in populateModelGroupToModelInsertSQL.
      writeIntoSQL.append(String.format(
            "\n  create table %s ( model_group varchar(32), "
            +" model varchar(32) , \n     method varchar(32), "
            + " state_from varchar(32), state_to varchar(32), override numeric )", 
            modelGroupToModelDS));
   }
   
   /**
    * Populate the insert SQL for the product to model group xref table.
    * @param productModelGroupDS fully qualified dataset name to create.
    * @param modelGroupMapping model group mapping rep to populate settings from.
    * @param writeSQLInto buffer to write created SQL into.
    * @param sasCodeBuffer buffer to write any SAS warnings into.
    * @return true if SQL is writen into the buffer.
    */
   protected boolean populateProductMGroupXrefInsertSQL(String productModelGroupDS, ModelGroupMappingRep modelGroupMapping, StringBuilder writeSQLInto, StringBuilder sasCodeBuffer)
   {
      // Pairs with a missing product, group or group name have already been dropped, so an empty
      // list can mean every entry was incomplete.
      List<String[]> productToGroupPairs = this.getProductNameToModelGroupName(modelGroupMapping);
      
      if( productToGroupPairs.size() == 0 )
      {
         writeErrorMsgUserLog(CodeGenErrorType.noProductToModelGroupMap, sasCodeBuffer);
         return false;
      }
      
      if( isEmpty(productModelGroupDS) )
      {
         writeErrorMsgUserLog(CodeGenErrorType.noMapDatasetProductToGroup, sasCodeBuffer);
         return false;
      }

      StringBuilder grpTblValues = new StringBuilder(1000);
      // One header is followed by one values clause per pair, giving a single multi-row insert
      // with no trailing semicolon.
      grpTblValues.append(String.format("\ninsert into %s (model_group, product) ", productModelGroupDS));
      String grpTblInsertFmt = "\nvalues ('%s', '%s')";
      for( int i = 0; i< productToGroupPairs.size(); i++ )
      {
         String[] values = productToGroupPairs.get(i);
         // Each pair is stored as {product, group}, so the indices are swapped here to match the
         // column order (model_group, product).
         grpTblValues.append(String.format(grpTblInsertFmt, escapeLiteral(values[1]),  escapeLiteral(values[0])));
      }
      
      writeSQLInto.append(grpTblValues);
      return true;
   }

   /**
    * Escape a value for use inside a single quoted SQL literal.
    * @param value value to escape.
    * @return value as text with single quotes doubled.
    */
   private static String escapeLiteral(Object value)
   {
      // String.valueOf turns null into the text "null". A name such as O'Neil becomes O''Neil, so
      // the quote cannot end the SQL literal.
      return String.valueOf(value).replace("'", "''");
   }

   /**
    * Write loan statements into code.
    * @param writeCodeInto code to write into.
    * @param environmentName risk environment name.
    * @param productModelGroupFullDS product to model group fully qualified dataset name.
    * @param groupModelFullDS model group to model fully qualified dataset. 
    * @param instrumentVarNames instrument variables names.
    * @param prodModeGroupCollection product and model group collection.
    * @return true if no errors.
    */
   protected boolean writeLoansToEnv(StringBuilder writeCodeInto, String environmentName,
         String productModelGroupFullDS,
         String groupModelFullDS, List<String> instrumentVarNames,
         Collection<ProductModelGroupRep> prodModeGroupCollection)
   {
      if( prodModeGroupCollection == null || prodModeGroupCollection.size() == 0 )
      {
         writeErrorMsgUserLog(CodeGenErrorType.noProductToModelGroupMap, writeCodeInto);
         // A missing mapping or environment is reported but still returns true, so no loan code is
         // written and the caller is not told of a failure.
         return true;
      }
   
      if( isEmpty(environmentName) )
      {
         writeErrorMsgUserLog(CodeGenErrorType.noRiskEnvironment, writeCodeInto);
         return true;
      }

      writeInfoMsgUserLog(CodeGenSteps.cgWriteLoanDataset.getMessage(), null);
      
      StringBuilder code = new StringBuilder(1000);
      try
      {
         code.ensureCapacity(400);
         // The environment is opened here and saved after the loans, so the loan statements and
         // read_modelgroups all belong to this one proc risk step.
         String envFmt = "\nproc risk; env open=%s;\n";
         code.append(String.format(envFmt, environmentName));
      
         String varNames = listToString(instrumentVarNames);

         code.ensureCapacity(prodModeGroupCollection.size() * 80);
         for( Iterator<ProductModelGroupRep> iterator = prodModeGroupCollection.iterator(); iterator.hasNext(); )
         {
            ProductModelGroupRep rep = iterator.next();
   
            String productName = rep.getProduct();
            if( isEmpty(productName) )
            {
               writeErrorMsgUserLog(CodeGenErrorType.noProductInMappingInstance, null, null);
               continue;
            }
            
            ModelGroupRep mgRep = rep.getModelGroup();
            // Each product is written on its own Loan line; products with no name or no group name
            // are logged and skipped.
            String modelGroupName = mgRep == null ? null : mgRep.getName();
            if( isEmpty(modelGroupName) )
            {
               writeErrorMsgUserLog(CodeGenErrorType.noModelGroupInMappingInstance, null, null, productName);
               continue;
            }
            
            code.append(writeModelGroupProcRiskCode(mgRep, productName, varNames));
         }
      
         // The mapping datasets are read after all Loan statements. They use the full
         // library.dataset names that the other write methods create.
         String readModelFmt = "   read_modelgroups groups=%s  models=%s;\n";
         code.append(String.format(readModelFmt, productModelGroupFullDS, groupModelFullDS));
         code.append("env save; run; ");
      }
      catch (Exception e)
      {
         writeErrorMsgUserLog(CodeGenSteps.cgWriteLoanDataset.getFailureMessage() + ' ', e);
         return false;
      }
      finally
      {
         // This runs even after an exception, so any partial code is kept and the proc step is
         // always closed with quit.
         writeCodeInto.append(code);
         writeCodeInto.append("quit;\n");
      }
   
      return true;
   }

   /**
    * Write proc risk code for model group.
    * @param mgRep model group.
    * @param productName product name.
    * @param varNames variable names structure.
    * @return code element written as a string.
    */
   protected String writeModelGroupProcRiskCode( ModelGroupRep mgRep, String productName, String varNames )
   {
      String modelGroupName = mgRep.getName();
      StringBuilder sasCode = new StringBuilder(100);
      String indent = "   ";
      // For product P1 and group G1 with no variables and no Monte Carlo, this gives "   Loan P1
      // methods=(Evaluation G1) ;".
      sasCode.append(String.format(indent+"Loan %s methods=(Evaluation %s) ", productName, modelGroupName) );
      if( !isEmpty(varNames) )
         sasCode.append(String.format("  variables=(%s) ", varNames));
      // Monte Carlo groups add mctype=average to their Loan statement.
      if( mgRep.isMonteCarlo() )
         sasCode.append(" mctype=average ");
      sasCode.append(";\n");
      
      return sasCode.toString();
   }

   /**
    * Write the product to model group dataset.
    * @param productModelGroupDS product to model group dataset full name.
    * @param modelGroupMapping model group mapping rep.
    * @param code where errors are written to.
    * @return true if the dataset exists or was written.
    */
   protected boolean writeProductToModelGroupDataset(String productModelGroupDS, ModelGroupMappingRep modelGroupMapping, StringBuilder code)
   {
      
      try
      {
         // An existing dataset is kept as it is and its contents are not rewritten. If the check
         // itself fails, the dataset is created and filled anyway.
         if( getCodeGenContext().getDirectoryService().doesDatasetExist(productModelGroupDS) )
            return true;
      }
      catch (Exception e)
      {
         log.error("Cannot identify if productToModelGroup exists, overwriting." + e.getMessage(), e);
      }

      writeInfoMsgUserLog(CodeGenSteps.cgProductToModelGroup.getMessage(productModelGroupDS), null);
      
      // The table is created before any rows are inserted. If the create fails, no inserts are
      // tried.
      boolean writeSucceeded = writeProductToModelGroup(String.format(CREATE_PROD_GROUP_XREF_TABLE, productModelGroupDS), productModelGroupDS, code);

      if( !writeSucceeded )
         return false;
      
      StringBuilder sqlBuffer = new StringBuilder(100);
      this.populateProductMGroupXrefInsertSQL(productModelGroupDS, modelGroupMapping, sqlBuffer , code);
      // An empty buffer means the insert SQL was rejected and the reason has already been written
      // to code. The table created above stays empty.
      if( sqlBuffer.length() == 0 ) // no SQL to be written.
         return false;

      boolean insertSucceeded = writeProductToModelGroup(sqlBuffer.toString(), productModelGroupDS, code);

      return insertSucceeded;
   }  
   
   /**
    * Write the product to model group data
    * @param sql SQL to submit.
    * @param productModelGroupDS product to model group dataset name, used in error messages.
    * @param code where errors are written to.
    * @return true if the SQL is empty or was submitted without errors.
    */
   private boolean writeProductToModelGroup(String sql, String productModelGroupDS, StringBuilder code)
   {
      // Empty SQL counts as success, so there is nothing to submit.
      if( isEmpty(sql) )
         return true;
      Statement stmt2 = null;
      try
      {
         stmt2 = getSASJDBCConnection().createStatement();
         JdbcHelper.submitUpdate(stmt2, sql);
      }
      catch (SQLException se)
      {
         // For SQL errors, the driver's message is added as a secondary message next to the
         // dataset name.
         CodeGenError cge = new CodeGenError(CodeGenErrorType.productModelGroupWriteError, se, new Object[] { productModelGroupDS });
         cge.setSecondaryMessage(se.getMessage());
         writeErrorMsgUserLog(cge, code);
         return false;
      }
      catch( Exception e )
      {
         CodeGenError cge = new CodeGenError(CodeGenErrorType.productModelGroupWriteError, e, new Object[] { productModelGroupDS });
         writeErrorMsgUserLog(cge, code);
         return false;
      }
      finally
      {
         try
         {
            stmt2.close();
         }
         catch (Exception e)
         {
            log.error("JDBC Statement failed to close. " + e.getMessage(), e);
         }
      }
      return true;
   }

   /**
    * Get a list of product name -> model group name pairs.
    * @param modelGroupMapping model group mapping rep, may be null.
    * @return list of pairs, empty if there are none.
    */
   protected List<String []> getProductNameToModelGroupName(ModelGroupMappingRep modelGroupMapping)
   {
      // Entries are kept in the order of the mapping collection, and repeated pairs are not merged
      // here.
      List<String[]> list = new ArrayList<String[]>();
      if( modelGroupMapping == null )
         return list;
      Collection<ProductModelGroupRep> pmgr = modelGroupMapping.getProductModelGroups();
      if( pmgr != null && pmgr.size() != 0 )
      {
         for( Iterator<ProductModelGroupRep> iterator = pmgr.iterator(); iterator.hasNext(); )
         {
            ProductModelGroupRep rep = iterator.next();
            if( rep == null )
               continue;
            
            String productName = rep.getProduct(); 
            if( isEmpty(productName) )
               continue;
            ModelGroupRep mgRep = rep.getModelGroup();
            if( mgRep == null )
               continue;
            String modelGroupName = mgRep.getName();
            if( isEmpty(modelGroupName) )
               continue;
            
            list.add(new String [] {productName, modelGroupName });
         }
      }
      
      return list;
   }

   /**
    * Use passed in parameters and write out the model group to model dataset.
    * @param groupModelDS model group to model dataset full name.
    * @param modelGroupMapping model group rep.
    * @param sasCodeBuffer where errors and SQL is written to.
    * @return true if successful.
    */
   protected boolean writeModelGroupToModelDataset(String groupModelDS,  ModelGroupMappingRep modelGroupMapping, StringBuilder sasCodeBuffer)
   {
      String groupModelTable = groupModelDS;
      
      // if the model group to model dataset already exists, nothing needs to be written.
      try
      {
         // As with the product table, an existing dataset is left unchanged, and a failed check
         // leads to regenerating it.
         if( getCodeGenContext().getDirectoryService().doesDatasetExist(groupModelTable) )
            return true;
      }
      catch( Exception e )
      {
         log.error("Could not determine if dataset " + groupModelTable+ " already exists, regenerating. " + e.getMessage(), e);
      }
      
      writeInfoMsgUserLog(CodeGenSteps.cgModelGroupToModel.getMessage(groupModelTable), null);
      // Create the model group to model dataset.
      boolean createMappingDataset = this.createModelGroupToModelMappingDS(groupModelTable, sasCodeBuffer);
      if( !createMappingDataset )
         return false;
      
         Collection<ProductModelGroupRep> pmgr = modelGroupMapping.getProductModelGroups();
      if( pmgr != null && pmgr.size() != 0 )
      {
         StringBuilder writeSQLIntoBuffer = new StringBuilder(1000);
         // Any group without models makes this false, so nothing is inserted and the table created
         // above stays empty.
         boolean modelGroupToModelSuccess = this.populateModelGroupToModelInsertSQL(groupModelTable, pmgr, writeSQLIntoBuffer, sasCodeBuffer);
         if( !modelGroupToModelSuccess ) return false;
   
         Statement stmt = null;
         try
         {
            stmt = getSASJDBCConnection().createStatement();
            // The full insert SQL is logged at debug level before it is submitted.
            Logger.getLogger(this.getClass()).debug(writeSQLIntoBuffer.toString());
            JdbcHelper.submitUpdate(stmt, writeSQLIntoBuffer.toString());
         }
         catch( SQLException e)
         {
            CodeGenError cge = new CodeGenError(CodeGenErrorType.modelGroupMappingCreate, e);
            cge.setSecondaryMessage(e.getMessage());
            writeErrorMsgUserLog(cge, sasCodeBuffer);
            return false;
         }
         finally
         {
            try
            {
               stmt.close();
            }
            catch (Exception e)
            {
               log.error("JDBC Statement failed to close. " + e.getMessage(), e);
            }
         }
      }
      else
      {
         // The table may already have been created at this point; only the rows are missing.
         writeErrorMsgUserLog(CodeGenErrorType.noProductToModelGroupMap, sasCodeBuffer);
         return false;
      }
      
      return true;
   }

   /**
    * Validates the basic setup
    * @param code where errors are written to.
    * @param productModelGroupDS product to model group dataset name.
    * @param groupModelDS model group to model dataset name.
    * @param modelGroupMapping model group mapping rep.
    * @param pmgr product to model group reps.
    * @return true if all checks passed.
    */
   protected boolean validateMappingSetup(StringBuilder code, String productModelGroupDS, String groupModelDS, ModelGroupMappingRep modelGroupMapping, Collection<ProductModelGroupRep> pmgr) throws Exception
   {
      boolean passed = true;
      // When both dataset names are missing, one message is written and the method returns right
      // away, so the other checks are not reported.
      if( isEmpty(productModelGroupDS) && isEmpty(groupModelDS))
      {
         writeErrorMsgUserLog(CodeGenErrorType.noMapDatasetGroupToModel, code);
         return false;
      }
      else
      {
         if( isEmpty(productModelGroupDS) )
         {
            writeErrorMsgUserLog(CodeGenErrorType.noMapDatasetProductToGroup, code);
            passed = false;
         }
         if( isEmpty(groupModelDS) )
         {
            writeErrorMsgUserLog(CodeGenErrorType.noMapDatasetGroupToModel, code);
            passed = false;
         }
      }
      
      // These checks keep running after a failure, so every problem found is written into the code
      // together.
      if( modelGroupMapping == null )
      {
         writeErrorMsgUserLog(CodeGenErrorType.noModelGroupMapping, code);
         passed = false;
      }
      
      if( pmgr == null )
      {
         writeErrorMsgUserLog(CodeGenErrorType.noProductToModelGroupMap, code);
         passed = false;
      }
      return passed;
   }

   /** Responsible for logging. */
   private Logger log = Logger.getLogger(LoanProductMappingGenerator.class);
   /**
    * SQL to create the product group xref table.
    */
   protected static final String CREATE_PROD_GROUP_XREF_TABLE = " create table %s ( model_group varchar(32), product varchar(32) )";

}
