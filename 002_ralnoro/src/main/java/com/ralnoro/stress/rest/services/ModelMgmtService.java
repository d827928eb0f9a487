/*
 * Manages stress-testing model definitions: it lists and reads models the current user may see,
 * imports model folders from server directories into the database, and deletes unused models.
 * Every read passes the workgroup visibility clause from AccessControlService into its SQL, so
 * rows the user cannot see behave as if absent. getModel merges the definition row, the full
 * persisted model and freshly generated code. importModels finds candidate folders and calls
 * importModel once per folder through the Spring proxy; importModel then loads the model in
 * memory, validates it, resolves script code and versioning, writes it, assigns workgroups, logs
 * an event and reads the stored model back.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenException;
import com.ralnoro.risk.modinv.codegen.models.ModelCodeGen;
import com.ralnoro.risk.modinv.codegen.models.ModelCodeGenInputs;
import com.ralnoro.risk.modinv.codegen.models.ModelCodeGenOutputs;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.ExternalModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.codegen.modelimport.ImportException;
import com.ralnoro.risk.codegen.modelimport.Importer;
import com.ralnoro.risk.codegen.modelimport.ImporterInput;
import com.ralnoro.risk.codegen.modelimport.ImporterOutput;
import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.ExecutionType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.DimensionLevel;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.config.bean.ServerDir;
import com.ralnoro.stress.config.bean.ServerItem;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressObjectNotFoundException;
import com.ralnoro.stress.jdbc.mapper.ModelDefinitionMapper;
import com.ralnoro.stress.jdbc.mapper.ModelPersistor;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.BatchLoadResult;
import com.ralnoro.stress.rest.reps.LoadStatus;
import com.ralnoro.stress.rest.reps.ModelCode;
import com.ralnoro.stress.rest.reps.ModelDefinition;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.rest.util.RestUrlHelper;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.ws.Holder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every query and every ModelPersistor call goes through one JdbcTemplate, built in the
 * constructor from the injected data source.
 */
public class ModelMgmtService extends BaseService implements IModelMgmtService
{
   private static final Log logger = LogFactory.getLog(ModelMgmtService.class);

   /**
    * Shared by all SQL in this class and handed to ModelPersistor for reads and writes.
    */
   private JdbcTemplate jdbcTemplate;

   /**
    * Used only in importModel, where it is passed to the importer as its workspace factory.
    */
   private SessionCachedMvaConnectionFactory sasConnectionFactory;

   private SessionCachedJdbcConnectionFactory sasJDBCFactory;

   /**
    * Static handle to the instance most recently built by the constructor, reachable without
    * injection.
    */
   public static IModelMgmtService modelMgmtService;
   
   /**
    * Name of the top-level public folder; as a workgroup name it means the model gets no specific
    * workgroup.
    */
   private static final String PUBLIC = "public";


   /**
    * Keeps both connection factories for importModel and publishes this instance through the
    * static field as the last step.
    */
   @Autowired
   public ModelMgmtService(AtomikosNonXADataSourceBean dataSource, SessionCachedJdbcConnectionFactory sasJDBCFactory, SessionCachedMvaConnectionFactory sasConnectionFactory, RestUrlHelper restUrlHelper)
   {
      jdbcTemplate = new JdbcTemplate(dataSource);
      this.sasConnectionFactory = sasConnectionFactory;
      this.sasJDBCFactory = sasJDBCFactory;
      modelMgmtService = this;
   }

   /**
    * Delegates with null keys, which means every model the user can see.
    */
   @Override
   @Transactional(propagation = Propagation.SUPPORTS)
   public List<ModelDefinition> listMdefs()
   {
      return listMdefs(null);
   }

   /**
    * An empty key list is treated as null (all visible models). Otherwise a missing or invisible
    * key raises StressObjectNotFoundException rather than being silently skipped.
    */
   @Override
   public List<ModelDefinition> listMdefs(List<Integer> modelKeys)
   {
      if (modelKeys!=null && modelKeys.size()==0)
         modelKeys = null;
      // Deduping matters because the check below compares counts: keys [5,5,7] with 5 and 7
      // visible would give 3 keys against 2 rows and throw wrongly. It also yields a fresh list,
      // so the removals below never touch the caller's list.
      if (modelKeys!=null)
         modelKeys = new ArrayList<Integer>(new HashSet<Integer>(modelKeys)); // dedupe
      String visFilter = AccessControlService.accessControlService.getUserWorkgroupMembershipSubClause();
      List<ModelDefinition> mdefs = jdbcTemplate.query(ModelPersistor.getQuerySql(modelKeys, visFilter), new ModelDefinitionMapper());
      // Fewer rows than keys means some key is missing or hidden. Removing each found id leaves
      // only the failures, e.g. keys [5,7,9] with rows 5 and 9 leaves [7], which is reported.
      if (modelKeys!=null && modelKeys.size() > mdefs.size())
      { // find the first one of the set that isnt existent or viewable. just throw the first also if > 1
         for(ModelDefinition mdef: mdefs)
            modelKeys.remove(Integer.valueOf(mdef.getId()));
         throw new StressObjectNotFoundException("services.model.model.with.key.does.not.exist.fmt.txt",new Object[]{modelKeys.iterator().next(),getUserName()});
      }
      return mdefs;
   }

   /**
    * Same visibility-filtered query for a single key, but it returns null instead of throwing.
    * Callers that tolerate an absent model (deleteModels, handleVersioning) rely on this.
    */
   private ModelDefinition getOptionalVisibleMdef(int modelKey)
   {
      String visFilter = AccessControlService.accessControlService.getUserWorkgroupMembershipSubClause();
      List<ModelDefinition> mdefs = jdbcTemplate.query(ModelPersistor.getQuerySql(Arrays.asList(modelKey), visFilter), new ModelDefinitionMapper());
      if (mdefs.size()!=0)
         return mdefs.get(0);
      return null;
   }

   /**
    * Strict form of getOptionalVisibleMdef: a missing or invisible key throws, with the key and
    * user name as message arguments.
    */
   @Override
   public ModelDefinition getMdef(int modelKey)
   {
      ModelDefinition mdef = getOptionalVisibleMdef(modelKey);
      if (mdef==null)
         throw new StressObjectNotFoundException("services.model.model.with.key.does.not.exist.fmt.txt",new Object[]{modelKey,getUserName()});
      return mdef;
   }


   /**
    * getMdef runs first, so an invisible key fails before the full model is read. Both the
    * definition and the detailed model must be set on the Model before calcModelCode, which reads
    * both.
    */
   @Override
   @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
   public Model getModel(int modelKey)
   {
      Model model = new Model();

      // get mdef bean
      ModelDefinition mdef = getMdef(modelKey);
      model.setModelRep(mdef);

      // get detailed model  bean
      model.setDetailedModel(ModelPersistor.readFullModel(modelKey, jdbcTemplate));

      // gen code and metadata for model
      List<String> knownRootInputVars = calcModelCode(model);

      // fall back to the model's input vars when code generation gave no root vars
      if (knownRootInputVars==null)
      {
         knownRootInputVars = new ArrayList<String>();
         for(AbstractVar var: model.getDetailedModel().getInputVars())
            knownRootInputVars.add(var.getName());
      }
      model.getModelRep().setRootInputVars(knownRootInputVars);

      //get output vars - for now only single output var is "Value"
      List<String> outputVars = new ArrayList<String>(1);
      // Only sasModel models report the single output "Value"; all other types get an empty list.
      if (model.getModelRep().getExecutionType()==ExecutionType.sasModel)
         outputVars.add("Value");
      model.getModelRep().setOutputVars(outputVars);

      Collection<String> wgs = AccessControlService.accessControlService.getUserSpecifiedWorkgroupNames(ObjectType.Model, modelKey);
      // The workgroup name is filled in only when exactly one workgroup is assigned; with none or
      // several it stays as read.
      if (wgs.size() == 1)
         mdef.setWorkgroupName(wgs.iterator().next());
      
      return model;
   }

   /**
    * Matches name and version case-insensitively and converts the version to its stored form
    * first. Returns null when nothing matches; otherwise the first id goes through getModel, which
    * runs the visibility check again.
    */
   @Override
   @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
   public Model getModelByNameVersion(String modelName, String modelVersion)
   {      
      String visFilter = AccessControlService.accessControlService.getUserWorkgroupMembershipSubClause();
      // The left join keeps models that have no matching membership rows, and distinct collapses
      // repeats when several rows match one model.
      String sql = new StringBuilder()
      .append("select distinct md.model_definition_sk \n")
      .append("  from model_definition md \n")
      .append("  left join workgroup_membership wrkgrp on md.model_definition_sk=wrkgrp.object_sk and wrkgrp.object_type_cd='").append(ObjectType.Model.getCode()).append("' and wrkgrp.permission_cd='").append(AccessPermission.READ.getCode()).append("' \n")
      .append("  where upper(md.model_nm)=upper(?) and upper(md.model_version_txt)=upper(?) \n")
      .append(visFilter == null ? "" : " AND " + visFilter).toString();
      List<Integer> ids = jdbcTemplate.queryForList(sql, Integer.class, new Object[] {
         modelName, Utils.toPersistedVersion(modelVersion) });
      if (ids.size() == 0)
         return null;
      return getModel(ids.get(0));
   }

   /**
    * Builds the whole Model, including code generation, just to return its code.
    */
   @Override
   @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
   public ModelCode getModelCode(int modelKey) throws Exception
   {
      return getModel(modelKey).getModelCode();
   }

   /**
    * sasModel code comes from the code generator, and its root variables are returned. sasScript
    * uses the code stored on the definition and returns null. Any other type gets an empty
    * ModelCode and null.
    */
   private List<String> calcModelCode(Model model)
   {
      List<String> knownRootInputVars = null;
      ModelDefinition mdef = model.getModelRep();
      ModelCode modelCode = new ModelCode();
      if (mdef.getExecutionType() == ExecutionType.sasModel)
      {
         ModelCodeGenOutputs codegenResults = genDetailedModelCode(model.getDetailedModel());
         modelCode.setCode(codegenResults.getCode());
         knownRootInputVars = new ArrayList<String>();
         for(AbstractVar var: codegenResults.getRootVars())
            knownRootInputVars.add(var.getName());
      }
      else if (mdef.getExecutionType() == ExecutionType.sasScript)
      {
         modelCode.setCode(mdef.getStoredCode());
      }
      model.setModelCode(modelCode);
      return knownRootInputVars;
   }


   /**
    * The location is first tried as given. On failure, with no relative dir the first error is
    * rethrown. Otherwise leading slashes are stripped and the remainder is appended to the trimmed
    * dir, so "\\sub\\a.sas" becomes dir + "/sub\\a.sas". A second failure propagates.
    */
   public String fetchModelCode(String codeLocation, String scriptRelativeDir) throws StressException
   {
      try
      {
         // try as absolute path
         String code = retrieveServerFileContents(codeLocation);
         return code;
      }
      catch(StressException e)
      {
         if (scriptRelativeDir == null)
            throw e;
         scriptRelativeDir = scriptRelativeDir.trim();
         scriptRelativeDir = Utils.noEndSlash(scriptRelativeDir);
         String subpath = codeLocation;
         while(subpath.startsWith("/") || subpath.startsWith("\\"))
            subpath = subpath.substring(1);
         // now try as relative path
         return retrieveServerFileContents(scriptRelativeDir  + "/" + subpath);
      }
   }

   /**
    * The file is copied from the server tier to a temporary mid-tier file and read as UTF-8. Any
    * failure becomes one StressException naming the full path, and the copy is deleted in finally
    * whether the read worked or not.
    */
   private String retrieveServerFileContents(String fullPath) throws StressException
   {
      File file = new File(fullPath);
      File tempFile = null;
      try
      {
         tempFile = ServerFileService.serverFileService.copyServerTierFileToMidTier(file.getParent(), file.getName());
         String code = Utils.readTextFile(new FileInputStream(tempFile), "utf-8");
         return code;
      }
      catch(Exception e)
      {
         throw new StressException("services.model.codegen.error.accessing.script.file.fmt.txt",new Object[]{fullPath});
      }
      finally
      {
         if (tempFile != null)
         {
            // A failed delete is ignored so it cannot hide the result or the exception already in
            // flight.
            try { tempFile.delete(); } catch (Exception e) {}
         }
      }
   }

   /**
    * Code is generated with genWithinMethod off, and generator errors are wrapped in
    * StressException. A model without root variables only gets a warning; its results are still
    * returned.
    */
   private ModelCodeGenOutputs genDetailedModelCode(AbstractModel model)
   {
      ModelCodeGenInputs genInputs = new ModelCodeGenInputs();
      genInputs.setModel(model);
      genInputs.setGenWithinMethod(false);

      ModelCodeGen codegen = new ModelCodeGen();
      ModelCodeGenOutputs results = null;
      try
      {
         results = codegen.genModelCode(genInputs);
      }
      catch (MimCodeGenException e)
      {
         throw new StressException(e);
      }
      String code = results.getCode();
      logger.debug("\n\n   Code generation completed for model " + model.getName() + " content:"  + code + "\n");
      if (results.getRootVars().size() == 0)
         logger.warn("Model " + model.getName() + " has no root variables");
      return results;
   }

   /**
    * Returns only the folder names directly under public/models; importModels uses this list to
    * check plain-name locations.
    */
   @Override
   @Deprecated
   public List<String> getImportLocations() throws Exception
   {
      String baseDir = ServerFileService.getPath(AppSettings.AppDir.models, null);
      List<String> importLocations = new ArrayList<String>();
      for (ServerDir dir : ServerFileService.serverFileService.listDirectories(new ServerDir(baseDir, PUBLIC + "/models")))
         importLocations.add(dir.getName());
      return importLocations;
   }

   /**
    * Keeps directories exactly one level below a root, i.e. entries whose parent has a null
    * parent. A child is only kept if its root appeared earlier in the listing, so the result
    * depends on roots being listed before their children.
    */
   @Override
   public List<ServerDir> listImportLocations() throws Exception
   {
      List<ServerDir> out = new ArrayList<ServerDir>();

      Set<String> rootIds = new HashSet<String>();
      for(ServerItem item: ServerFileService.serverFileService.listContents(AppSettings.AppDir.models, ServerFileService.ServerFileType.Directory))
      {
         if (item.getParentId() == null)
            rootIds.add(item.getId());
         else if (rootIds.contains(item.getParentId()))
            out.add((ServerDir)item);
      }
      return out;
   }

   /**
    * A location containing a slash is a workgroup path such as "Finance\\q1". It is normalised to
    * "Finance/q1", must equal the typeless surrogate path of a listImportLocations entry, and its
    * first segment ("Finance") becomes the workgroup. A plain name must be a public folder.
    */
   @Override
   @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
   public BatchLoadResult importModels(String importLocation, String scriptRelativeDir) throws Exception
   {
      ServerDir modelBaseDir = null;
      String workgroupName = null;
      if (importLocation.contains("/") || importLocation.contains("\\"))
      {
         importLocation = importLocation.replace('\\','/'); // make all forward slash for canonical form
         List<ServerDir> locs = listImportLocations();
         ServerDir foundLoc = null;
         for(ServerDir loc: locs)
         {
            if (loc.getTypelessSurrogatePath().equals(importLocation))
            {
               foundLoc = loc;
               break;
            }
         }
         if (foundLoc == null)
            throw new StressObjectNotFoundException("services.modelimport.invalid.location.given.fmt.txt",
               new Object[]{ getUserName(), importLocation });
         String[] split = Utils.splitFirstPathElement(importLocation);
         String surrogatePath = split[0] + "/models/" + split[1];
         modelBaseDir = new ServerDir(foundLoc.getPath(), surrogatePath);
         workgroupName = importLocation.substring(0, importLocation.indexOf("/"));
         
         // A "public" path gets no workgroup, which setWorkGroupNames treats the same as public.
         if (workgroupName.equalsIgnoreCase(PUBLIC))
            workgroupName = null; // set to null so permission for read is set
      }
      else
      { // import location given as a plain folder name under the public models directory
         if (!getImportLocations().contains(importLocation))
            throw new StressObjectNotFoundException("services.modelimport.invalid.location.given.fmt.txt",
               new Object[]{ getUserName(), importLocation });
         // For a plain name, the real path is the models dir plus the name, and the surrogate path
         // is "public/<name>".
         modelBaseDir = new ServerDir(ServerFileService.getPath(AppSettings.AppDir.models, null)+ "/" + importLocation, PUBLIC  + "/" + importLocation);
      }

      List<ServerDir> modelDirs = ServerFileService.serverFileService.listDirectories(modelBaseDir);
      // An empty location is an error for the whole batch, not an empty result.
      if (modelDirs.isEmpty())
         throw new StressException("services.model.no.model.folders.found.fmt.txt", new Object[]{importLocation});
      ArrayList<LoadStatus> successes = new ArrayList<LoadStatus>();
      ArrayList<LoadStatus> failures = new ArrayList<LoadStatus>();
      // Each folder is imported separately: a failure is recorded with the folder name and
      // message, and the loop continues, so one bad model cannot stop the others.
      for (ServerDir modelDir : modelDirs)
      {// for each model directory found, try to import the model
         String modelDirFullPath = modelDir.getPath();
         try
         {
            // to enforce security via method annotations need to get bean through spring to use the proxy class.
            IModelMgmtService modelMgmtSvc = (IModelMgmtService)getBean("modelMgmtService");
            AbstractModel model = modelMgmtSvc.importModel(modelDirFullPath, scriptRelativeDir, workgroupName, null /* updated */);
            successes.add(new LoadStatus(model.getDBKey(), model.getModelId(), model.getName(), model.getModelVersion()));
         }
         catch (StressException e)
         {
            // Expected import errors are reported only as results; anything else is also logged
            // with its stack trace.
            failures.add(new LoadStatus(modelDir.getName(), e.getMessage()));
         }
         catch (Exception e)
         {
            logger.error(e,e);
            failures.add(new LoadStatus(modelDir.getName(), e.getMessage()));
         }
      }
      BatchLoadResult loadResultRep = new BatchLoadResult();
      loadResultRep.setSuccessfulLoadStatuses(successes);
      loadResultRep.setFailedLoadStatuses(failures);
      return loadResultRep;
   }
   /**
    * Validation runs before any script is fetched or anything is written, so a rejected model
    * leaves the database untouched. The return value is read back through getModel, so it reflects
    * the stored state and the visibility check.
    */
   @Override
   @Transactional
   public AbstractModel importModel(String serverPath, String scriptRelativeDir, String workgroupName, Holder<Boolean> updated)
   {
      ImporterInput in = new ImporterInput();
      in.serverTierDir = serverPath;
      in.sasJDBCFactory = sasJDBCFactory;
      in.workspaceFactory = sasConnectionFactory;
      // The importer requires an interval, and only the time period types this application
      // supports are accepted.
      in.requireInterval = true;
      in.validIntervalTypes = new ArrayList<>(TimePeriod.getSupportedTimePeriodTypes());

      ImporterOutput importOutput = null;
      try
      {
         importOutput = Importer.importModelIntoMemory(in);
      }
      catch (ImportException e)
      {
         throw new StressException(e);
      }
      AbstractModel model = importOutput.model;

      Map<AbstractVar,List<String>> invarToHierLiKeys = validateModelIsUsableByStress(importOutput);

      if (model.getExecutionType() ==  ExecutionType.sasScript)
      {
         ExternalModel emodel = (ExternalModel)model;
         String loc = model.getCodeLocation();
         // With no code location, the script defaults to model_code.sas in the import folder, e.g.
         // "/srv/m1" becomes "/srv/m1/model_code.sas".
         if (loc==null || loc.length()==0)
         {
            loc = serverPath;
            if (!loc.endsWith("/") && !loc.endsWith("\\"))
               loc = loc + "/";
            loc = loc + "model_code.sas";
         }
         emodel.setCode(fetchModelCode(loc, scriptRelativeDir));
      }

      // A non-null key means an existing name/version will be overwritten rather than inserted.
      // The optional holder tells the caller which one happened.
      Integer existingModelKey = handleVersioning(importOutput.model);
      if (updated != null)
         updated.value = (existingModelKey != null);
      int modelKey = ModelPersistor.writeToDB(model, existingModelKey, invarToHierLiKeys, jdbcTemplate);

      setWorkGroupNames(workgroupName, modelKey);

      EventService.eventService.addEvent(EventCode.ImportModel, "Imported model with name='" + model.getName() + "', id='" + model.getModelId() + "', model form='" + model.getModelForm() + "' from server directory='" + serverPath + "'");

      return getModel(modelKey).getDetailedModel();
   }

   /**
    * A missing version is looked up as "". An existing match is only replaced when version updates
    * are allowed and the user can see that model; otherwise the import fails.
    */
   private Integer handleVersioning(AbstractModel mod)
   {
      String version = (mod.getModelVersion()==null) ? "" : mod.getModelVersion();
      Integer id = getModelKey(mod.getName(), version);
      if (id==null)
         return null;
      if (!AppSettings.areVersionUpdatesAllowed())
         throw new StressException("services.model.cannot.replace.same.versioned.model.fmt.txt",new Object[]{mod.getName(),version});
      if (getOptionalVisibleMdef(id)==null)
         throw new StressException("services.model.cannot.replace.model.you.have.no.access.to.fmt.txt",new Object[]{getUserName(),mod.getName(),version});
      return id;
   }

   /**
    * This lookup has no visibility filter, so it also finds models the user cannot see; that is
    * what lets handleVersioning reject them explicitly.
    */
   private Integer getModelKey(String name, String version)
   {
      version = Utils.toPersistedVersion(version);
      List<Integer> ids = jdbcTemplate.queryForList("select model_definition_sk from model_definition where upper(model_nm)=upper(?) and upper(model_version_txt)=upper(?)", Integer.class, new Object[]{name,version});
      if (ids.size()==0)
         return null;
      return ids.get(0);
   }

   /**
    * A null or "public" (any case) name calls setWorkgroupNames with no names; any other name
    * assigns that single workgroup.
    */
   private void setWorkGroupNames(String wgName, int modelKey)
   {
      if (wgName == null || PUBLIC.equalsIgnoreCase(wgName))
         AccessControlService.accessControlService.setWorkgroupNames(ObjectType.Model, modelKey );
      else
         AccessControlService.accessControlService.setWorkgroupNames(ObjectType.Model, modelKey, wgName );
   }

   /**
    * Only linear, timeSeries, logit, fractionalLogit and external forms pass, and any ageIndexed
    * variable rejects the model. Every variable gets an entry in the map, initially an empty list.
    */
   @Override
   public Map<AbstractVar,List<String>> validateModelIsUsableByStress(ImporterOutput importOutput)
   {
      AbstractModel m = importOutput.model;
      ModelFormType form = m.getModelForm();
      switch(form)
      {
      case linear:
      case timeSeries:
      case logit:
      case fractionalLogit:
      case external:
         break;
      default:
         throw new StressException("services.model.importing.unsupported.model.form.fmt.txt", new Object[]{m.getModelId(), form});
      }

      Map<AbstractVar,List<String>> invarToHierLiKeys = new HashMap<AbstractVar,List<String>>();

      List<AbstractVar> vars = importOutput.vars;

      for(AbstractVar var: vars)
      {
         if (var.getCalcType() == CalcType.ageIndexed)
           throw new StressException("services.model.importing.unsupported.variable.calculation.type.fmt.txt", new Object[]{m.getModelId(), var.getName()});
      }

      // The HashSet dedupes LI keys across variables, so the count check below compares distinct
      // keys with distinct matches.
      HashSet<String> liKeys = new HashSet<String>();
      for(AbstractVar var: vars)
      {
         List<String> varLiKeys = new ArrayList<String>();
         invarToHierLiKeys.put(var, varLiKeys);
         for(String likey: var.getLiKeys())
            liKeys.add(likey);
      }
      if (liKeys.size()>0)
      {
         List<String> foundLiKeys = getLiKeysUserHasAccessTo(liKeys);
         // Found keys are removed so the message names only the missing ones, e.g. {A,B,C} with A
         // and C found reports [B].
         if (foundLiKeys.size()!=liKeys.size())
         {
            for(String liKey: foundLiKeys)
               liKeys.remove(liKey);
            throw new StressException("services.model.references.non.existing.likeys.fmt.txt", new Object[]{m.getModelId(), liKeys.toString()});
         }
         // Lists are filled only after every key was matched, so a returned map never holds a
         // partial set.
         for(AbstractVar var: vars)
         {
            for(String likey: var.getLiKeys())
            {
               invarToHierLiKeys.get(var).add(likey);
            }
         }
      }


      return invarToHierLiKeys;
   }

   /**
    * Each dimension is loaded once: its member LI keys go into a case-insensitive set, and later
    * keys found there need no further lookup. For example, A1 and A2 in dimension 3 cost a single
    * lookup. Keys with no dimension are left out of the result.
    */
   private List<String> getLiKeysUserHasAccessTo(Collection<String> liKeys)
   {
      if (liKeys==null || liKeys.size()==0)
         return new ArrayList<String>();
      List<String> out = new ArrayList<String>();
      CaseInsensitiveSet dimLiKeys = new CaseInsensitiveSet();
      Set<Integer> dimIdsAlreadyRead = new HashSet<Integer>();
      for(String liKey: liKeys)
      {
         if (!dimLiKeys.contains(liKey))
         {
            Dimension dim = HierarchyService.hierarchyService.getDimensionWithLiKey(liKey);
            // If the key's dimension was already loaded and the key is not among its members, the
            // key is skipped.
            if (dim==null || dimIdsAlreadyRead.contains(dim.getId()))
               continue;
            dimIdsAlreadyRead.add(dim.getId());
            for(DimensionLevel level: dim.getLevels())
            {
               for(DimensionMember member: level.getMembers())
                  dimLiKeys.add(member.getLiKey());
            }
         }
         if (dimLiKeys.contains(liKey))
            out.add(liKey);
      }
      return out;
   }

   /**
    * Keys the user cannot see are skipped silently. A model used by a model group throws, which
    * ends the loop at that key; models deleted before it stay deleted unless an outer transaction
    * rolls back.
    */
   @Override
   @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
   @Transactional(propagation = Propagation.SUPPORTS)
   public void deleteModels(List<Integer> modelKeys)
   {
      for(int mkey: modelKeys)
      {
         ModelDefinition mdef = getOptionalVisibleMdef(mkey);
         if (mdef==null)
            continue; // if you cant view it then just ignore it.
         assertNotUsedByModelGroup(mkey, mdef);
         jdbcTemplate.update("delete from model_definition where model_definition_sk = ?", new Object[]{mkey});
         AccessControlService.accessControlService.setWorkgroupNames(ObjectType.Model, mkey);
         EventService.eventService.addEvent(EventCode.DeleteModel, "Deleted model with name='" + mdef.getName() + "', id='" + mdef.getModelId() + "', model form='" + mdef.getFormType() + "'");
      }
   }

   /**
    * Row holder for the name and version of a model group that references a model.
    */
   private static class NameVersion
   {
      String name;
      String version;
   }

   /**
    * Reads the columns aliased "name" and "version" in assertNotUsedByModelGroup's query.
    */
   public class NameVersionMapper implements RowMapper<NameVersion>
   {
      @Override
      public NameVersion mapRow(ResultSet rs, int rowNum) throws SQLException
      {
         NameVersion nv = new ModelMgmtService.NameVersion();
         nv.name = rs.getString("name");
         nv.version = rs.getString("version");
         return nv;
      }
   }

   /**
    * Lists every model group that contains the model and fails if there is any. The message joins
    * them as "(name-version), (name-version)", with each version converted back from its stored
    * form.
    */
   private void assertNotUsedByModelGroup(int mkey, ModelDefinition mdef)
   {
      List<NameVersion> nvs = jdbcTemplate.query("select mg.model_group_nm as name, mg.model_group_version_txt as version"
         + " from model_group_definition mg"
         + " join model_group_model mgm on mg.model_group_definition_sk=mgm.model_group_definition_sk"
         + " where mgm.model_definition_sk=?"
            , new NameVersionMapper(), new Object[]{mkey});
      if (nvs.size()>0)
      {
         StringBuilder sb = new StringBuilder();
         for(NameVersion nv: nvs)
         {
            if (sb.length()>0)
               sb.append(", ");
            sb.append("(" + nv.name + "-" + Utils.fromPersistedVersion(nv.version)  + ")");
         }
         throw new StressException("services.model.delete.failed.model.used.by.mg.fmt.txt",
            new Object[]{mdef.getName(), mdef.getVersion(), sb.toString()});
      }
   }
}
