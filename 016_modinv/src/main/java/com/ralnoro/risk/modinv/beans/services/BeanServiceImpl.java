/*
 * Imports a model and its variables from a server directory into the model-inventory database, and
 * reads stored models back into model objects. Import assigns a library name to the path over a
 * workspace JDBC connection. It reads the model basics and variables through ImportHelper and
 * writes them through PersistanceHelper inside one transaction that the catch block rolls back on
 * any exception. Parent links are then resolved by trimmed, upper-cased name, and the risk factor
 * form and piecewise-linear groups are checked before commit. Reading loads the model row,
 * optionally its custom attributes, then its variables, coefficients, risk factor form variable or
 * hazard baseline curves. A static counter shared by every instance supplies the temporary names.
 */
package com.ralnoro.risk.modinv.beans.services;

import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modinv.beans.exceptions.MimLoadDataErrorType;
import com.ralnoro.risk.modinv.beans.exceptions.MimLoadDataException;
import com.ralnoro.risk.modinv.beans.exceptions.MimTableMissingException;
import com.ralnoro.risk.modinv.beans.jdbc.HazardCurveValueMapper;
import com.ralnoro.risk.modinv.beans.jdbc.ImportHelper;
import com.ralnoro.risk.modinv.beans.jdbc.ModelCustomAttributeMapper;
import com.ralnoro.risk.modinv.beans.jdbc.ModelMapper;
import com.ralnoro.risk.modinv.beans.jdbc.PersistanceHelper;
import com.ralnoro.risk.modinv.beans.jdbc.VariableExtractor;
import com.ralnoro.risk.modinv.beans.jdbc.VariableMapper;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.HazardCurveValue;
import com.ralnoro.risk.modinv.beans.models.HazardsCurve;
import com.ralnoro.risk.modinv.beans.models.HazardsModel;
import com.ralnoro.risk.modinv.beans.models.LinearModel;
import com.ralnoro.risk.modinv.beans.models.ModelCustomAttribute;
import com.ralnoro.risk.modinv.beans.models.TimeSeriesModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.beans.variables.BinDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.FuncDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear1dVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.modinv.beans.variables.PredefinedRootVar;
import com.ralnoro.risk.modinv.jdbc.DataSourceProvider;
import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;
import com.ralnoro.risk.modinv.services.ImportModelsException;
import com.ralnoro.risk.modinv.services.MimErrorType;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.risk.modinv.services.MimNotFoundException;
import com.ralnoro.risk.modinv.util.Messages;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Reads go through one JdbcTemplate over the model-inventory data source. The ImportHelper and
 * PersistanceHelper are each created on first use and then reused by later calls.
 */
public class BeanServiceImpl implements BeanService
{
   private static final Logger log = Logger.getLogger(BeanServiceImpl.class);

   /**
    * The same data source backs both jdbcTemplate and the PersistanceHelper, so reads and writes
    * reach one database.
    */
   private final DataSourceProvider modInvDataSourceProvider;

   /**
    * The counter is incremented before each name is built, so the first name uses 1. Once it
    * exceeds 5000 it resets to 0 and is incremented again, so names cycle through 1 to 5001.
    */
   private static int tmpTableIdx = 0;
   private static char tmpeTableIdxC = 'a'; //This will increment and roll when tmpTableIdx rolls

   private final JdbcTemplate jdbcTemplate;

   private final SessionCachedJdbcConnectionFactory sasJDBCFactory;

   private final SessionCachedMvaConnectionFactory sasConnectionFactory;

   private PlatformTransactionManager transactionManager;

   /**
    * Use getImportHelper rather than this field, because the field stays null until that getter
    * first runs.
    */
   private ImportHelper importHelper;

   /**
    * Use getPersistHelper rather than this field, because the field stays null until that getter
    * first runs.
    */
   private PersistanceHelper persistBean;


   /**
    * The JdbcTemplate is built here from the provider's data source, so the provider must already
    * supply one when the service is constructed.
    */
   public BeanServiceImpl(DataSourceProvider dataSourceProvider, SessionCachedJdbcConnectionFactory sasJDBCFactory,
         SessionCachedMvaConnectionFactory sasConnectionFactory, PlatformTransactionManager transactionManager)
   {
      super();

       this.transactionManager = transactionManager;

      this.modInvDataSourceProvider = dataSourceProvider;
      this.jdbcTemplate = new JdbcTemplate(modInvDataSourceProvider.getDataSource());
      this.sasJDBCFactory = sasJDBCFactory;
      this.sasConnectionFactory = sasConnectionFactory;
   }

   
   /**
    * Returns null for a blank path without opening any connection. Otherwise it assigns a fresh
    * library name to the path and imports through that library. Any MimLoadDataException, whether
    * thrown directly or carried as the cause of a RuntimeException, gets the "mimLibrefPath"
    * attribute set to the path before it is rethrown.
    */
   @Override
   public String importModelFromPath(String serverPath) throws Exception
   {
      String modelId = null;
      try
      {
         if (StringUtils.isBlank(serverPath))
         {
            log.debug("No path provided for load Model");
            return null;
         }

         // Each import takes a new number from the shared counter, for example "mim7", so the name
         // differs from the one assigned on the previous call.
         String libname = getNextTmpLibName();
         
         // The later reads in importModelAndVarsIntoDB ask for a connection again through
         // getSASJDBCConnection and refer to the library by the name assigned here.
         Connection sasJDBCConnection = this.getSASJDBCConnection();
         
         Statement sasStatement = null;
         // The statement is closed in the finally block, and a failing close is ignored, so the
         // close cannot replace the outcome of the libname submission.
         try
         {
            sasStatement = sasJDBCConnection.createStatement();
            
            // Single quotes in the path are doubled so the quoted SAS literal cannot be broken out of
            String librefCreate = "libname %s '%s'; ";
            // For library mim7 and path /models/a'b, the submitted text is "libname mim7
            // '/models/a''b'; ".
            librefCreate = String.format(librefCreate, libname, serverPath.replace("'", "''"));
           

            JdbcHelper.submitUpdate(sasStatement, librefCreate);
         }
         finally
         {
            if (sasStatement != null)
            {
               try
               {
                  sasStatement.close();
               }
               catch (Exception e)
               {
               }
            }
         }

         // A RuntimeException that only wraps a MimLoadDataException is unwrapped here, so callers
         // receive the typed exception with the path attached instead of the wrapper.
         try
         {
            modelId = importModelAndVarsIntoDB(libname);
            return modelId;
         }
         catch (RuntimeException re)
         {
            if (re.getCause() != null && re.getCause() instanceof MimLoadDataException)
            {
               MimLoadDataException mlde = (MimLoadDataException) re.getCause();
               mlde.setAttribute("mimLibrefPath", serverPath);
               throw mlde;
            }

            throw re;
         }

      }
      catch (MimLoadDataException mlde)
      {
         // This catches both a MimLoadDataException thrown by the steps above and the one
         // unwrapped in the inner catch, so the attribute is set to the same path either way.
         mlde.setAttribute("mimLibrefPath", serverPath);
         throw mlde;
      }
      catch (RuntimeException re)
      {
      
         // A RuntimeException with no cause propagates unchanged. One whose cause is some other
         // exception is turned into a MimLoadDataException of type importUnknownFailure, and the
         // original cause is kept.
         Throwable parent = re.getCause();
         if (parent == null)
         {
            throw re;
         }

         MimLoadDataException mlde = null;
         if (parent instanceof MimLoadDataException)
         {
            mlde = (MimLoadDataException) parent;
         }
         else
         {
            mlde = new MimLoadDataException(MimLoadDataErrorType.importUnknownFailure, parent);
         }
         mlde.setAttribute("mimLibrefPath", serverPath);
         throw mlde;
      }
   }

   /**
    * Reads everything it needs from the library, then writes the model, variables, coefficients
    * and parent links inside a single transaction. It returns the model id held by the model after
    * the insert, and throws, after rolling back, if any write or validation fails.
    */
   protected String importModelAndVarsIntoDB(String libname) throws Exception
   {
      String modelId = "";

      ImportHelper importH = getImportHelper();

      // Model basics, and hazards curves for a hazards model, are read before the transaction
      // begins, so a failure here leaves nothing in the database to roll back.
      AbstractModel basicModel = importH.importModelBasics(libname, getSASJDBCConnection());
      if (basicModel instanceof HazardsModel)
      {
         importH.importProportionalHazardsCurves((HazardsModel) basicModel, libname, getSASJDBCConnection());
      }

      PlatformTransactionManager ptm = getTransactionManager();
      final TransactionDefinition def = new DefaultTransactionDefinition();
      // Everything written from here to the commit is rolled back by the catch below if any step
      // throws.
      final TransactionStatus status = ptm.getTransaction(def);
      
      try
      {
         PersistanceHelper persistH = getPersistHelper();
         persistH.insertModelBasicsIntoDB(basicModel);
         modelId = basicModel.getModelId();
   

         ModelFormType modelForm = basicModel.getModelForm();
         //Variables are not imported for constant or external models
         if (ModelFormType.constant != modelForm && ModelFormType.external != modelForm)
         {
            // The key is read from the model after insertModelBasicsIntoDB has run, and it becomes
            // the model key for the hazard curves and for every saved variable.
            int modelKey = basicModel.getDBKey();
   
            if (basicModel instanceof HazardsModel)
            {
               HazardsModel hazardModel = (HazardsModel) basicModel;
               persistH.insertProportionalHazardCurves(modelKey, hazardModel.getHazardsCurves());
            }

   
            List<AbstractVar> myModelVars = importH.importVars(libname, this.getSASJDBCConnection());
            // The returned map is keyed by key(name), so the parent lookups below ignore case and
            // surrounding spaces: " rate " and "RATE" match.
            Map<String, AbstractVar> modelVarMap = saveVars(modelKey, myModelVars);
            
            List<AbstractDerivedVar> derivedVarsToUpdate = new ArrayList<AbstractDerivedVar>();
            List<PiecewiseLinear1dVar> pwl1dVars = new ArrayList<PiecewiseLinear1dVar>();
            List<PiecewiseLinear2dVar> pwl2dVarsToUpdate = new ArrayList<PiecewiseLinear2dVar>();
            
            //Double check the model vars themeselves and make sure the parent key is set properly 
            for (AbstractVar var : myModelVars)
            {
               // For a 2-D piecewise variable, this loop resolves only the second parent. The
               // continue keeps it out of the derived branch and the 1-D list. Only 2-D variables
               // whose second parent is found are added to pwl2dVarsToUpdate, so the bivariate
               // checks further down see only those.
               if (var instanceof PiecewiseLinear2dVar){
                  PiecewiseLinear2dVar pwl2dVar = (PiecewiseLinear2dVar)var;
                  String parent2Name = pwl2dVar.getParentName2();
                  if(StringUtils.isNotBlank(parent2Name)){
                     AbstractVar parent2Var = modelVarMap.get(key(parent2Name));
                     if (parent2Var != null){
                        pwl2dVar.setParentKey2(parent2Var.getDbKey());
                        pwl2dVar.setParentVar2(parent2Var);
                        pwl2dVarsToUpdate.add(pwl2dVar);
                     }
                  }
                  continue;
               }
               // A parent name with no matching variable in this import leaves the parent unset,
               // and the variable is not queued for update. A 1-D piecewise variable is added to
               // pwl1dVars whether or not its parent resolved.
               if (var instanceof AbstractDerivedVar){
                  
                  AbstractDerivedVar abstractDerivedVar = (AbstractDerivedVar)var;
                  String parentName = abstractDerivedVar.getParentName();
                  if(StringUtils.isNotBlank(parentName)){
                     AbstractVar parentVar = modelVarMap.get(key(parentName));
                     if(parentVar != null){
                        abstractDerivedVar.setParentKey(parentVar.getDbKey());
                        abstractDerivedVar.setParentVar(parentVar);
                        derivedVarsToUpdate.add(abstractDerivedVar);
                     }
                  }
                  
                  
                  if (var instanceof PiecewiseLinear1dVar){
                     pwl1dVars.add((PiecewiseLinear1dVar)var);
                  }
               }
            }
            
            // Parent keys can only be written once saveVars has given every variable a key. That
            // is why resolution runs as a second pass over the list, after all inserts.
            getPersistHelper().updateVariableRFVar(derivedVarsToUpdate, pwl2dVarsToUpdate);
            
            
            // The risk factor form link is written only when a variable with that name was
            // imported. A missing one reaches validateRiskFactorFormVariable as null, which
            // accepts it.
            if(basicModel instanceof TimeSeriesModel){
               String riskFactorVarName =  ((TimeSeriesModel)basicModel).getRiskFactorFormVarName();
               AbstractVar riskVactorVar = modelVarMap.get(key(riskFactorVarName));
               if(riskVactorVar != null){
                  getPersistHelper().updateModelRFVar(modelKey, riskVactorVar.getDbKey());
               }
               validateRiskFactorFormVariable(riskVactorVar, basicModel.getModelId());
            }
            
            
            //Validate Univariate PWL vars:
            
            Map<Integer, List<PiecewiseLinear1dVar>> pwl1dVarMap = new HashMap<Integer, List<PiecewiseLinear1dVar>>(); 
            // Groups the 1-D piecewise variables by group id so each group can be checked on its
            // own.
            for (PiecewiseLinear1dVar var : pwl1dVars){
               int groupId = var.getPwlGroupId();
               List<PiecewiseLinear1dVar> pwlGroup = pwl1dVarMap.get(groupId);
               if(pwlGroup == null){
                  pwlGroup = new ArrayList<PiecewiseLinear1dVar>();
                  pwl1dVarMap.put(groupId, pwlGroup);
               }
               pwlGroup.add(var);
            }
            
            // Within a group, at most one variable may have a null knot. For example, a group with
            // knots [null, 1.5, null] throws when it reaches the third element.
            for(List<PiecewiseLinear1dVar> group: pwl1dVarMap.values()){
               int missingVariable = 0;
               for(PiecewiseLinear1dVar var : group){
                  if(var.getKnot() == null){
                     if(missingVariable != 0){                        
                        String message = String.format(Messages.getString("BeanServiceImpl.Error.Pwl1d.MissingVars.fmt"), var.getPwlGroupId());
                        MimLoadDataException mlde = new MimLoadDataException(message);
                        throw mlde;
                     }
                     missingVariable ++;
                  }
               }
            }
            
            
            //Validate Bivariate PWL vars:
            
            Map<Integer, List<PiecewiseLinear2dVar>> pwl2dVarMap = new HashMap<Integer, List<PiecewiseLinear2dVar>>(); 
            for (PiecewiseLinear2dVar var : pwl2dVarsToUpdate){
               int groupId = var.getPwlGroupId();
               List<PiecewiseLinear2dVar> pwlGroup = pwl2dVarMap.get(groupId);
               if(pwlGroup == null){
                  pwlGroup = new ArrayList<PiecewiseLinear2dVar>();
                  pwl2dVarMap.put(groupId, pwlGroup);
               }
               pwlGroup.add(var);
            }
            
            // Applies the same limit of one null knot per group, counted separately for knot1 and
            // knot2, each with its own message.
            for(List<PiecewiseLinear2dVar> group: pwl2dVarMap.values()){
               int missingVariable1 = 0;
               int missingVariable2 = 0;
               for(PiecewiseLinear2dVar var : group){
                  if(var.getKnot1() == null){
                     if(missingVariable1 != 0){                        
                        String message = String.format(Messages.getString("BeanServiceImpl.Error.Pwl1d.MissingVarsParent1.fmt"), var.getPwlGroupId());
                        MimLoadDataException mlde = new MimLoadDataException(message);
                        throw mlde;
                     }
                     missingVariable1++;
                  }
                  if(var.getKnot2() == null){
                     if(missingVariable2 != 0){                        
                        String message = String.format(Messages.getString("BeanServiceImpl.Error.Pwl1d.MissingVarsParent2.fmt"), var.getPwlGroupId());
                        MimLoadDataException mlde = new MimLoadDataException(message);
                        throw mlde;
                     }
                     missingVariable2++;
                  }
               }
            }
            
         }
         // The commit comes after every check, so a validation failure leaves no rows for this
         // model.
         ptm.commit(status);
      }
      catch (Exception e)
      {
         // The log shows the cause of a wrapped RuntimeException, which is the more specific
         // message. The original e is still rethrown, so importModelFromPath can unwrap it.
         Throwable cause = e instanceof RuntimeException ? ((RuntimeException)e).getCause() : null;
         if(cause == null){
            cause = e;
         }
         log.error("Failure saving imported data to database: " + cause.getMessage(), cause);
         ptm.rollback(status);
         throw e;
      }
   
      return modelId;
   }
   
   
   
   /**
    * Only these function types may appear in the chain that leads to a time-series model's risk
    * factor form variable.
    */
   private static Set<FuncType> allowedRiskFactorFormOperationTypes = new HashSet<FuncType>(Arrays.asList(FuncType.dif, FuncType.lagReturn, FuncType.log, FuncType.ratio));
   
   private static Set<VarType> allowedRiskFactorFormVariableTypes = new HashSet<VarType>(Arrays.asList(VarType.predefinedRoot, VarType.functionalDerived));
   
   /**
    * Walks up the parent chain of the risk factor form variable. A null variable or a
    * PredefinedRootVar ends the walk as accepted, and a FuncDerivedVar whose type is dif,
    * lagReturn, log or ratio passes the check on to its parent. Anything else throws a
    * RuntimeException that wraps an ImportModelsException of type BAD_MODEL. For example, log over
    * ratio over a root variable passes, while a bin-derived variable anywhere in the chain fails.
    * An unresolved parent is null, so the walk ends there and accepts the chain.
    */
   private static void validateRiskFactorFormVariable(AbstractVar var, String modelName){
      if(var == null){
         return;
      }
      VarType varType = var.getVarType();
      if(var instanceof PredefinedRootVar){
         return;
      }
      
      if(var instanceof FuncDerivedVar){
       FuncDerivedVar funcVar = (FuncDerivedVar)var;
       FuncType functionType = funcVar.getFuncType();
       if(allowedRiskFactorFormOperationTypes.contains(functionType)){
        //This is an Allowed Risk factor from type operation.           
        validateRiskFactorFormVariable(var.getParentVar(), modelName);
        return;
       }
       String errMsg = String.format(Messages.getString("MimLoadData.error.badRiskFactorFormFuctionType.fmt"), modelName, functionType, allowedRiskFactorFormOperationTypes);
       throw new RuntimeException(new ImportModelsException(MimErrorType.BAD_MODEL, errMsg));
      }
      
      
      String errMsg = String.format(Messages.getString("MimLoadData.error.badRiskFactorFormVarType.fmt"), modelName, varType, allowedRiskFactorFormVariableTypes);
      throw new RuntimeException(new ImportModelsException(MimErrorType.BAD_MODEL, errMsg));
   }
   
   
   /**
    * Sets the model key on each variable and inserts it, then inserts its coefficient only when
    * the coefficient is non-null. The map is filled from the object returned by insertVarToDB. A
    * null or empty list returns an empty map, and when two variables share a key the later one
    * replaces the earlier in the map.
    */
   protected Map<String, AbstractVar> saveVars(int modelKey, List<AbstractVar> myModelVars) throws Exception
   {
      Map<String, AbstractVar> nameToVarMap = new HashMap<String, AbstractVar>();      
      PersistanceHelper persistH = this.getPersistHelper();
      
      if (myModelVars == null || myModelVars.size() == 0)
      {
         return nameToVarMap;
      }
      for (AbstractVar var : myModelVars)
      {
         var.setModelKey(modelKey);
         var = persistH.insertVarToDB(var);
         nameToVarMap.put(key(var.getName()), var);
         if (var.getCoefficient() != null)
         {
            persistH.insertCoefficientsIntoDB(modelKey, var.getDbKey(), var.getCoefficient());
         }
      }

      return nameToVarMap;
   }



   
   /**
    * Matches the model id without regard to case and returns -1 when nothing matches. modelId must
    * be non-null because toUpperCase is called on it.
    */
   @Override
   public int getModelIdx(String modelId) throws Exception
   {
      String sql = "select model_sk from mim_model where upper(model_id) = ?";
      List<Integer> sks = jdbcTemplate.queryForList(sql, new Object[] {modelId.toUpperCase()}, Integer.class);
      if(sks.isEmpty()){
         return -1;
      } 
      return  sks.get(0);      
   }

   /**
    * Uses queryForObject, so no matching row throws Spring's EmptyResultDataAccessException,
    * unlike getModelIdx, which returns -1.
    */
   @Override
   public String getModelId(int modelIdx) throws Exception
   {
      String sql = "select model_id from mim_model where model_sk = ?";
      String modelId = jdbcTemplate.queryForObject(sql, new Object[]{modelIdx}, String.class);
      return modelId;
   }


   
   /**
    * An unknown id gives -1, and getModel(int) returns null for a negative key, so a missing model
    * yields null rather than an exception.
    */
   @Override   
   public AbstractModel getModel(String modelID) throws Exception
   {
      int modelIdx = this.getModelIdx(modelID);
      log.debug("Looking up model ->" + modelIdx + "<");
      return this.getModel(modelIdx);
   }
   
   /**
    * Fills the caller's two maps, one entry per index, and a failure for one index does not stop
    * the others. A model that is not found is recorded in failedModels as a MimNotFoundException.
    * Both maps must be non-null whenever the list is non-empty.
    */
   @Override
   public void getModels(List<Integer> modelIndicies, Map<Integer, AbstractModel> successfulModels, Map<Integer, Exception> failedModels)
   {
      if (modelIndicies == null || modelIndicies.size() == 0)
      {
         return;
      }
 
      for (int i = 0; i < modelIndicies.size(); i++)
      {
         Integer idx = modelIndicies.get(i);
         try
         {            
            AbstractModel am = this.getModel(idx);
            if (am == null)
            {
               throw new MimNotFoundException(MimErrorType.BAD_ID, Messages.getString("InventoryServiceImpl.Error.ModelNotFound.txt"));
            }
            successfulModels.put(idx, am);
         }
         catch (MimException e)
         {
            log.error("\nERROR:Failed to retrieve model idx=" + idx, e);
            failedModels.put(idx, e);            
         }
         catch (Exception e)
         {
            log.error("\nERROR:Failed to retrieve model idx=" + idx, e);
            failedModels.put(idx, e);            
         }
      }
   }

   
   @Override
   public AbstractModel getModel(int modelKey)throws Exception
   {
      return getModel(modelKey, false);
   }

   /**
    * Only a negative key returns early; a key of 0 is queried like any other. Without custom
    * attributes this loads the model row, and for a LinearModel also its variables and
    * coefficients and, depending on the subtype, its risk factor form variable or hazard baseline
    * curves.
    */
   @Override
   public AbstractModel getModel(int modelKey, boolean withCustomAttributes) throws Exception
   {
      String modelName = "";
      try
      {
         if (modelKey < 0)
         {
            log.error("Model key must be greater than 0");
            return null;
         }

         AbstractModel model = null;
         ModelMapper modelMapper = new ModelMapper();
         
         String sql = "select * from mim_model where model_sk = ? ";
         

         List<AbstractModel> models = jdbcTemplate.query(sql, new Object[] { modelKey }, modelMapper);
         if (models == null || models.size() == 0)
         {
            log.error(String.format("No model of index %s found. ", modelKey));
            return null;
         }

         model = models.get(0);

         if (model == null)
         {
            log.error(String.format("No model of index %s found. ", modelKey));
            return null;
         }
         
         if (withCustomAttributes)
         {
            ModelCustomAttributeMapper custAttrMapper = new ModelCustomAttributeMapper();

            sql = "select * from model_custom_attribute where model_sk = ? ";
            List<ModelCustomAttribute> custAttributes = jdbcTemplate.query(sql, new Object[] { modelKey }, custAttrMapper);

            // Attribute rows are added to the model's existing map, and a later row with the same
            // name replaces an earlier one.
            Map<String, String> modelCustAttrMap = model.getCustomAttrs();
            for (ModelCustomAttribute custAttr : custAttributes)
            {
               modelCustAttrMap.put(custAttr.getName(), custAttr.getValue());
            }
         }
         
         // modelName is set only from here on, so a failure earlier is logged and tagged with an
         // empty name.
         modelName = model.getName();
         // Variables with a null coefficient, which have no model_x_variable row under the left
         // join, are left out of both lists. The lists stay parallel: the coefficient at index i
         // belongs to the variable at index i.
         if (model instanceof LinearModel)
         {
            List<AbstractVar> modelVars = getModelVariables(model.getName(), model.getDBKey());
            
            List<AbstractVar> modelVarsWithCoefficients = new ArrayList<AbstractVar>();
            List<BigDecimal> modelArgumentCoefficents = new ArrayList<BigDecimal>();
            for (AbstractVar var : modelVars)
            {
               BigDecimal coeff = var.getCoefficient();
               if (coeff != null)
               {
                  modelVarsWithCoefficients.add(var);
                  modelArgumentCoefficents.add(var.getCoefficient());
               }

            }
            LinearModel linearModel = (LinearModel) model;
            linearModel.setVarsAndCoeff(modelVarsWithCoefficients, modelArgumentCoefficents);

            if (model instanceof TimeSeriesModel)
            {
               TimeSeriesModel tsm = (TimeSeriesModel) model;
               Integer riskFactorFormVarKey = tsm.getRiskFactorFormVarKey();
               AbstractVar riskFactorFormVar = null;
               // When the stored key is null or not positive, a placeholder root variable stands
               // in, numeric and static, named with the stored risk factor form variable name.
               if (riskFactorFormVarKey != null && riskFactorFormVarKey > 0)
               {
                  riskFactorFormVar = deepLoadVariableFromDb(riskFactorFormVarKey);
               }
               else
               {
                  PredefinedRootVar dummyParentVar = new PredefinedRootVar();
                  dummyParentVar.setDataType(DataType.num);
                  dummyParentVar.setCalcType(CalcType.staticCalc);
                  dummyParentVar.setName(tsm.getRiskFactorFormVarName());
                  riskFactorFormVar = dummyParentVar;
                  
               }
               if(riskFactorFormVar == null){
                  String msgFmt = Messages.getString("MimLoadData.error.riskFactorFormVarNotFound.fmt");
                  // The exception carries the model name and type so that the catch below and
                  // callers can report which model failed.
                  MimLoadDataException mlde = new MimLoadDataException(MimLoadDataErrorType.riskFactorFormVarNotFound, String.format(msgFmt, modelName));
                  mlde.setObjectName(modelName);
                  mlde.setObjectType("mimModel");
                  mlde.setDebugText(String.format("INVALID MODEL: %s has a risk factor form var specified but no variable of that name  exists.  varKey=%s", modelName, riskFactorFormVarKey));
                  log.error(mlde.getDebugText(), mlde);
                  throw mlde;
               }

               tsm.setRiskFactorFormVar(riskFactorFormVar);
               // The name is refreshed from the variable that was loaded, so the name on the model
               // matches the attached variable.
               tsm.setRiskFactorFormVarName(riskFactorFormVar.getName());
               
            }
            else if (model instanceof HazardsModel)
            {
               HazardsModel hazardModel = (HazardsModel) model;

            
               HazardCurveValueMapper hazardCurveValueMapper = new HazardCurveValueMapper();
               String sql2 = "select * from hazards_model_baseline where model_sk = ? ";

               List<HazardCurveValue> hazardCurveValueList = jdbcTemplate.query(sql2, new Object[] { modelKey}, hazardCurveValueMapper);

               // Baseline rows are grouped by strata name, and rows keep their query order within
               // each strata.
               HashMap<String, List<HazardCurveValue>> hazardsCurvesMap = new HashMap<String, List<HazardCurveValue>>();
               
               for (HazardCurveValue hazardCurveValue : hazardCurveValueList)
               {
                  String strataName = hazardCurveValue.getStrataName();
                  List<HazardCurveValue> hazardsCurves = hazardsCurvesMap.get(strataName);
                  if (hazardsCurves == null)
                  {
                     hazardsCurves = new ArrayList<HazardCurveValue>();
                     hazardsCurvesMap.put(strataName, hazardsCurves);
                  }
                  hazardsCurves.add(hazardCurveValue);
               }
               
               
               List<HazardsCurve> hazardModelCurves= hazardModel.getHazardsCurves();
                     
               // Curves are appended to the model's existing list in HashMap iteration order, so
               // the order of strata in the list is not fixed.
               for (String strataName : hazardsCurvesMap.keySet()) {
                  HazardsCurve hazardsCurve = HazardsCurve.createHazardsCurve(strataName, hazardsCurvesMap.get(strataName));
                  hazardModelCurves.add(hazardsCurve);
               }
            }
         }


         return model;

      }
      catch (MimLoadDataException mlde)
      {
         // Tags the exception with the model name, which may still be empty, before logging and
         // rethrowing it.
         mlde.setObjectName(modelName);
         mlde.setObjectType("mimModel");
         log.error("Error model load id=" + modelKey + " name=" + modelName + "   " + mlde.getDebugText());
         
         throw mlde;
      }
      catch (Exception e)
      {

         log.error("Error loading modelid=" + modelKey + " name=" + modelName, e);
         throw e;
         
      }
   }

   /**
    * Rolls the counter in the same way as updateTmpCounter, and uses the same counter as the
    * library names. For example, "var" gives "mimT_var_12", and the next library name would then
    * use 13.
    */
   protected String getNextTmpName(String tname)
   {
      if (tmpTableIdx > 5000)
      { //Roll to insure table names always valid
         tmpTableIdx = 0;
         if (tmpeTableIdxC == 'z')
         {
            tmpeTableIdxC = 'a';
         }
         else
         {
            tmpeTableIdxC++;
         }
      }

      tmpTableIdx++;
      String tmpTable = "mimT_" + tname + "_" + tmpTableIdx;
      return tmpTable;
   }

   /**
    * Gives names such as "mim1" up to "mim5001", after which it starts again at "mim1".
    */
   protected String getNextTmpLibName()
   {
      updateTmpCounter();
      return "mim" + tmpTableIdx;
   }

   protected void updateTmpCounter()
   {
      if (tmpTableIdx > 5000)
      {     //Roll To insure table names are always valid
         tmpTableIdx = 0;
         if (tmpeTableIdxC == 'z')
         {
            tmpeTableIdxC = 'a';
         }
         else
         {
            tmpeTableIdxC++;
         }
      }
      tmpTableIdx++;
   }


   /**
    * Asks the factory for the workspace connection that belongs to the session returned by
    * RiskSessionHolder.
    */
   protected WorkspaceServiceInterface getWorkspaceServiceInterface() throws Exception
   {

      WorkspaceServiceInterface wsi = sasConnectionFactory.connect(RiskSessionHolder.getSession());
      return wsi;
   }
   
   /**
    * Both connections come from factories, so this method only looks them up and does not create
    * the database link itself.
    */
   protected Connection getSASJDBCConnection() throws Exception
   {
      WorkspaceServiceInterface wsi = getWorkspaceServiceInterface();
      return sasJDBCFactory.connect(wsi, null);
   }
  
   protected PlatformTransactionManager getTransactionManager(){
      return this.transactionManager;
  }
  
   /**
    * Created on first call and reused afterwards. The method is protected, so a subclass can
    * override it to supply another helper.
    */
   protected ImportHelper getImportHelper() throws Exception
   {
      if (this.importHelper == null)
      {
         importHelper = new ImportHelper();
      }
      return importHelper;
   }
   
   /**
    * Built on first call from the same data source as jdbcTemplate, and reused afterwards.
    */
   protected PersistanceHelper getPersistHelper()
   {
      if (this.persistBean == null)
      {
         this.persistBean  = new PersistanceHelper(modInvDataSourceProvider.getDataSource());
      }
      return this.persistBean;
   }
   

   /**
    * Loads every variable of the model together with its coefficient, then attaches the first and
    * second parents. It looks for a parent first among the model's own variables, then in the
    * database, and falls back to a placeholder for a parent known only by name.
    */
   protected List<AbstractVar> getModelVariables(String modelName, Integer modelKey) throws MimLoadDataException, MimException
   {
      VariableExtractor extr = new VariableExtractor();
      List<AbstractVar> modelVars = null;

      //The coefficients come from looking up the model variables by the value in the table model_x_variable
      String allvars = 
           "select a.*, b.coefficient"
           + " from mim_variable a "
           + " left join model_x_variable b "
           + " on  a.model_sk = b.model_sk "
           + " and a.variable_sk = b.variable_sk "
           + " where a.model_sk = " + modelKey;

      try
      {
         modelVars = jdbcTemplate.query(allvars, new Object[] {}, extr);
     
      } catch (RuntimeException re){
         log.error(re);

         Throwable current = re;
         Throwable parent = re.getCause();

         // A missing-table cause gets the table name filled in and is rethrown as is.
         if(parent != null && parent instanceof MimTableMissingException){
            
            MimTableMissingException mtme = (MimTableMissingException) parent;
            mtme.setTableName("mim_variable");            
            throw (MimLoadDataException)parent;
         }
         
         Exception excep = null;
         
         
         while(current != null){
            if (current instanceof Exception){
               excep = (Exception)current;
               break;
            }
            parent = current; //Just sanity check for no loop
            current = current.getCause();
            if(current == null || current.equals(parent)){
               break;
            }
         }
         
         // Any other failure becomes a MimLoadDataException of type modelAttributeSQLFailure,
         // tagged with the model name so callers can report it.
         String msgFmt = Messages.getString("MimLoadData.error.modelVariableReadFailure.fmt");
         String error = String.format(msgFmt, modelName);
         MimLoadDataException mlde = new MimLoadDataException(error, excep );
         mlde.setLoadErrorType(MimLoadDataErrorType.modelAttributeSQLFailure);
         mlde.setObjectName(modelName);
         mlde.setObjectType("mimModel");
         mlde.setDebugText("An error occurred reading the variables for the model lookup for model key:" + modelKey + "Error: " + (excep != null ? excep.getMessage() : re.getMessage()));
         log.error(mlde.getDebugText(), excep != null ? excep : re);
         throw mlde;
      }
      

      // Indexing by key lets loadParentVar find parents that belong to this model without another
      // query.
      Map<Integer, AbstractVar> varMap = new HashMap<Integer, AbstractVar>();
      for (AbstractVar var : modelVars)
      {
         varMap.put(var.getDbKey(), var);
      }

      for (AbstractVar var : modelVars)
      {
         var.getParentKey();
         AbstractVar parentVar = loadParentVar(var.getParentKey(), var.getParentName(), var, varMap);


         var.setParentVar(parentVar);
         AbstractVar parent2Var = loadParentVar(var.getParentKey2(), var.getParentName2(), var, varMap);
         var.setParentVar2(parent2Var);
      }

      return modelVars;
   }

   /**
    * A positive key is looked up in varMap first, then loaded from the database and cached in the
    * map. A SQLException gives null. A key that is not positive but comes with a name gives a
    * placeholder root variable, and with neither a key nor a name the result is null.
    */
   private AbstractVar loadParentVar(int parentKey, String parentName, AbstractVar var, Map<Integer, AbstractVar> varMap) throws MimLoadDataException, MimException
   {
      AbstractVar parentVar = null;

      if (parentKey > 0)
      {
         
         parentVar = varMap.get(parentKey);
         if (parentVar == null)
         {
            try
            {
               parentVar = loadVariableFromDb(parentKey);
               varMap.put(parentKey, parentVar);
            }
            catch (SQLException e)
            {
               return null;
            }

         }
      }
      else if (StringUtils.isNotBlank(parentName))
      {
         parentVar = createDummyParentVar(var, parentName);
         // For a bin-derived child, the placeholder is character unless the bin definition parses
         // as numeric bins. A parse failure leaves it as character.
         if (var instanceof BinDerivedVar){
            parentVar.setDataType(DataType.character);
            try {
               BinDerivedVar.NumericBin numericBin = BinDerivedVar.NumericBin.parseDefinition((BinDerivedVar)var);   
               if(numericBin != null){
                  parentVar.setDataType(DataType.num);
               }
            } catch (RuntimeException re){
               //Ignore will set this to char
            }
         }
      }

      return parentVar;
   }

   /**
    * The placeholder copies the child's data type and calc type and is not written to the
    * database.
    */
   private PredefinedRootVar createDummyParentVar(AbstractVar var, String parentName)
   {
      PredefinedRootVar parentVar = new PredefinedRootVar();
      parentVar.setDataType(var.getDataType());
      parentVar.setCalcType(var.getCalcType());
      parentVar.setName(parentName);
      return parentVar;
   }

   /**
    * Returns the first matching row, or null when none matches. The mapper is flagged to read
    * stored values from the database.
    */
   public AbstractVar loadVariableFromDb(int varKey) throws SQLException, MimLoadDataException
   {

      String sql = String.format("select * from %s where %s = %s ", "mim_variable", VariableMapper.VARIABLE_KEY_FIELD, varKey);

      VariableMapper baseVarMapper = new VariableMapper();
      baseVarMapper.setReadFromDBFlag(true);

      List<AbstractVar> modelVars = jdbcTemplate.query(sql, new Object[] {}, baseVarMapper);

      return (modelVars == null || modelVars.size() == 0) ? null : modelVars.get(0);
   }

   /**
    * Follows positive parent keys recursively through the database, so the whole chain above the
    * variable is loaded. A parent known only by name becomes a placeholder through loadParentVar;
    * the empty map is never consulted on that path because the key is not positive.
    */
   public AbstractVar deepLoadVariableFromDb(int varKey) throws SQLException, MimLoadDataException, MimException
   {

      AbstractVar var = loadVariableFromDb(varKey);

      int parentKey = var.getParentKey();

      AbstractVar parentVar = null;

      Map<Integer, AbstractVar> varMap = new HashMap<Integer, AbstractVar>();
      if (parentKey > 0)
      {
         parentVar = deepLoadVariableFromDb(parentKey);

      }
      else
      {
         parentVar = loadParentVar(var.getParentKey(), var.getParentName(), var, varMap);
      }

      var.setParentVar(parentVar);

      int parent2Key = var.getParentKey2();
      AbstractVar parent2Var = null;
      if (parent2Key > 0)
      {
         parent2Var = deepLoadVariableFromDb(parent2Key);

      }
      else
      {
         parent2Var = loadParentVar(var.getParentKey2(), var.getParentName2(), var, varMap);
      }

      var.setParentVar2(parent2Var);

      return var;

   }
   
   /**
    * Normalises a name for map lookups: null becomes "", and " rate " becomes "RATE".
    */
   private static String key(String k){
      if(k == null){
         return "";
      }
      return k.trim().toUpperCase();
   }

}
