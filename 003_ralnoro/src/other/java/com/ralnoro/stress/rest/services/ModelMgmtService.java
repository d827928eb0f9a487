/*
 * Manages the model definitions held in a relational database for stress testing. It lists and
 * fetches the definitions the current user can see, builds a full Model with generated or stored
 * code, imports model folders from server-tier directories, and deletes models. Every visibility
 * check adds the access-control service's workgroup sub-clause to the persistor's query. An import
 * runs importer, validation, script fetch, versioning (which may delete an existing model with the
 * same name and version), database write, workgroup assignment and event logging, in that order. A
 * delete is refused while any model group still references the model.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.modinv.codegen.models.ModelCodeGen;
import com.ralnoro.risk.modinv.codegen.models.ModelCodeGenInputs;
import com.ralnoro.risk.modinv.codegen.models.ModelCodeGenOutputs;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.codegen.modelimport.ImportException;
import com.ralnoro.risk.codegen.modelimport.Importer;
import com.ralnoro.risk.codegen.modelimport.ImporterInput;
import com.ralnoro.risk.codegen.modelimport.ImporterOutput;
import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.codegen.types.ExecutionType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.config.bean.ServerDir;
import com.ralnoro.stress.config.bean.ServerItem;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressObjectNotFoundException;
import com.ralnoro.stress.jdbc.mapper.ModelDefinitionMapper;
import com.ralnoro.stress.jdbc.mapper.ModelPersistor;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.BatchLoadResult;
import com.ralnoro.stress.rest.reps.LoadStatus;
import com.ralnoro.stress.rest.reps.ModelCode;
import com.ralnoro.stress.rest.reps.ModelDefinition;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.rest.util.RestUrlHelper;
import com.ralnoro.stress.util.AppSettings;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ModelMgmtService extends BaseService implements IModelMgmtService {

    private static final Log log = LogFactory.getLog(ModelMgmtService.class);
    /**
     * Built in the constructor over the injected non-XA data source; every query and update in
     * this class goes through it.
     */
    private JdbcTemplate     jdbcTemplate;
    private IEventService                     eventService;
    /**
     * Handed to the importer as its workspace factory; this class never calls it directly.
     */
    private SessionCachedMvaConnectionFactory sasConnectionFactory;
    /**
     * Handed to the importer as its JDBC factory alongside the workspace factory.
     */
    private SessionCachedJdbcConnectionFactory sasJDBCFactory;
    private IAccessControlService accessControlService;
    private IServerFileService serverFileService;
    /**
     * Workgroup prefix of an import location that means "published": importModels maps it, in any
     * letter case, to a null workgroup.
     */
    private static final String PUBLIC = "public";
    
    @Autowired
    public ModelMgmtService(AtomikosNonXADataSourceBean dataSource, IEventService eventService,
        IProcessOrchestrationService taskService, SessionCachedJdbcConnectionFactory sasJDBCFactory,
        SessionCachedMvaConnectionFactory sasConnectionFactory, RestUrlHelper restUrlHelper,
        IAccessControlService accessControlService, IServerFileService serverFileService)
    {
        super();
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.eventService = eventService;
        this.sasConnectionFactory = sasConnectionFactory;
        this.sasJDBCFactory = sasJDBCFactory;
        this.accessControlService = accessControlService;
        this.serverFileService = serverFileService;
    }
    
    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public List<ModelDefinition> listMdefs() throws Exception
    {
        // A null key list means no key filter, so this returns every definition the user can see.
        return listMdefs(null);
    }
    
    @Override
    public List<ModelDefinition> listMdefs(List<Integer> modelKeys) throws Exception
    {
        // An empty key list is treated like null, so passing [] returns all visible definitions
        // rather than an empty list.
        if (modelKeys != null && modelKeys.size() == 0)
        {
            modelKeys = null;
        }
        if (modelKeys != null)
        {
            // Removes duplicate keys so the row count can be compared with the key count; for
            // example [3, 3, 5] becomes two keys, and two returned rows raise no error.
            modelKeys = new ArrayList<Integer>(new HashSet<Integer>(modelKeys));
        }
        String visFilter = accessControlService.getUserWorkgroupMembershipSubClause();
        List<ModelDefinition> mdefs = jdbcTemplate.query(
            ModelPersistor.getQuerySql(modelKeys, visFilter), new ModelDefinitionMapper());

        // Fewer rows than distinct keys means some key either does not exist or is hidden by the
        // workgroup filter, and both cases are reported as not found. Each returned definition's
        // id is removed from the key list, and the first remaining key goes into the message.
        if (modelKeys != null && modelKeys.size() > mdefs.size())
        {
            // some modelKeys were not found
            for (ModelDefinition mdef : mdefs)
            {
                modelKeys.remove(mdef.getId());
            }
            throw new StressObjectNotFoundException(
                "services.model.model.with.key.does.not.exist.fmt.txt", modelKeys.iterator().next(),
                getUserName());
        }
        return mdefs;
    }

    /**
     * Unlike getMdef this returns null instead of throwing when the key is missing or outside the
     * user's workgroups; getMdef, handleVersioning and deleteModels all depend on that.
     */
    private ModelDefinition getOptionalVisibleMdef(int modelKey)
    {
        String visFilter = accessControlService.getUserWorkgroupMembershipSubClause();
        List<ModelDefinition> mdefs = jdbcTemplate.query(
            ModelPersistor.getQuerySql(Arrays.asList(modelKey), visFilter),
            new ModelDefinitionMapper());
        if (mdefs.size() == 0)
        {
            return null;
        }
        return mdefs.get(0);
    }
    
    @Override
    public ModelDefinition getMdef(int modelKey) throws Exception
    {
        ModelDefinition mdef = getOptionalVisibleMdef(modelKey);
        if (mdef == null)
        {
            throw new StressObjectNotFoundException(
                "services.model.model.with.key.does.not.exist.fmt.txt", modelKey, getUserName());
        }
        return mdef;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public Model getModel(int modelKey) throws Exception
    {
        // Builds the full model in three steps: the visible definition (getMdef throws if it is
        // absent), the detailed model read by the persistor, and the code from calcModelCode.
        Model model = new Model();
        ModelDefinition mdef = getMdef(modelKey);
        model.setModelRep(mdef);
        model.setDetailedModel(ModelPersistor.readFullModel(modelKey, jdbcTemplate, accessControlService));                
        List<String> knownRootInputVars = calcModelCode(model);        
        // calcModelCode returns null for every execution type except sasModel, and in that case
        // every declared input variable counts as a root input. A sasModel whose code generation
        // finds no root variables gets an empty, non-null list, so it does not fall back here.
        if (knownRootInputVars == null) {
            knownRootInputVars = new ArrayList<String>();
            for (AbstractVar var : model.getDetailedModel().getInputVars()) knownRootInputVars.add(var.getName());
        }
        model.getModelRep().setRootInputVars(knownRootInputVars);
        
        List<String> outputVars = new ArrayList<String>(1);
        // Only sasModel definitions get an output list, the single "Value"; every other execution
        // type keeps an empty list.
        if (model.getModelRep().getExecutionType() == ExecutionType.sasModel) {
            outputVars.add("Value"); //always "Value"
        } // we don't know out output vars for sas scripts (yet).
        model.getModelRep().setOutputVars(outputVars);
        
        // The workgroup name is set only when exactly one workgroup is specified; with zero or
        // several it is left unset. mdef is the same object as the model's rep, so the change
        // shows up in the returned model.
        Collection<String> wgs = accessControlService.getUserSpecifiedWorkgroupNames(ObjectType.Model, modelKey);
        if (wgs.size() == 1)
        {
            mdef.setWorkgroupName(wgs.iterator().next());
        }
        
        return model;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public ModelCode getModelCode(int modelKey) throws Exception
    {
        // Builds the whole model, including the database reads and any code generation, just to
        // return its code.
        return getModel(modelKey).getModelCode();
    }

    /**
     * For sasModel, generates code from the detailed model and returns the generated root variable
     * names. For sasScript, copies the stored code and returns null. For any other execution type
     * the ModelCode gets no code and the result is null.
     */
    private List<String> calcModelCode(Model model) throws Exception
    {
        List<String> knownRootInputVars = null;

        ModelDefinition mdef = model.getModelRep();
        ModelCode modelCode = new ModelCode();
        if (mdef.getExecutionType() == ExecutionType.sasModel)
        {
            ModelCodeGenOutputs codegenResults =
                genDetailedModelCode(model.getDetailedModel());        
            modelCode.setCode(codegenResults.getCode());
            knownRootInputVars = new ArrayList<String>();
            for (AbstractVar var : codegenResults.getRootVars())
            {
                knownRootInputVars.add(var.getName());
            }
        }
        else if (mdef.getExecutionType() == ExecutionType.sasScript)
        {
            modelCode.setCode(mdef.getStoredCode());
        }

        model.setModelCode(modelCode);
        return knownRootInputVars;
    }
    
    /**
     * Given a script file "filename.sas", retrieve the contents of this file on the server.
     *
     * Firstly, we assume it is a fully-qualified path. If that fails, it is a short name.
     * In the latter case, we prepend a standard "scripts" directory to the shortname and try to find it
     * as a full path.
     *
     * @param codeLocation as entered by a user. Can be a FQ pathname or "short-name".
     * @param scriptRelativeDir is the root directory of all scripts if the scrioptLocation is "short-name" only.
     * @return content of code file
     * @throws StressException if the code cannot be resolved via either type of resolution
     */
    public String fetchModelCode(String codeLocation, String scriptRelativeDir) throws StressException
    {
        // Resolves the location in two tries. It first reads codeLocation as a full server path.
        // If that fails and a relative dir is given, it trims that dir, strips its trailing slash
        // and every leading slash or backslash from the location, then joins them: "/scripts" with
        // "\sub\calc.sas" gives "/scripts/sub\calc.sas".
        try
        {
            // assume it's complete path
            String code = retrieveServerFileContents(codeLocation);
            return code;
        }
        catch (StressException e)
        {
            // With no relative dir there is no second try, so the first failure propagates
            // unchanged.
            if(scriptRelativeDir == null) {
                throw e;
            }
            
            // it could be short name
            scriptRelativeDir = scriptRelativeDir.trim();
            scriptRelativeDir =  Utils.noEndSlash(scriptRelativeDir);
            
            String subpath = codeLocation;
            while(subpath.startsWith("/") || subpath.startsWith("\\")) {
                subpath = subpath.substring(1);
            }
            
            String newCodeLocation = scriptRelativeDir + "/" + subpath;
            
            // A failure here propagates with the combined path in its message, not the original
            // location.
            return retrieveServerFileContents(newCodeLocation);
        }
    }

    /**
     * Copies the server-tier file into a mid-tier temporary file, reads it as text, and deletes
     * the copy in the finally block whether or not the read succeeded.
     */
    private String retrieveServerFileContents(String fullPath) throws StressException
    {
        File file = new File(fullPath);
        File tempFile = null;
        try
        {
            tempFile =
                serverFileService.copyServerTierFileToMidTier(file.getParent(), file.getName());
            String code = Utils.readTextFile(new FileInputStream(tempFile));
            return code;
        }
        catch (Exception e)
        {
            // convert any exception to StressException.
            throw new StressException("services.model.codegen.error.accessing.script.file.fmt.txt",
                fullPath);
        }
        finally
        {
            try
            {
                // Cleanup errors are swallowed so they cannot replace the returned code or the
                // StressException already thrown.
                if (tempFile != null)
                {
                    tempFile.delete();
                }
            }
            catch (Exception exc)
            { /* swallow */
            }
        }
    }

    private ModelCodeGenOutputs genDetailedModelCode(AbstractModel model) throws Exception
    {
        ModelCodeGenInputs genInputs = new ModelCodeGenInputs();
        genInputs.setModel(model);
        // Passing false makes the generator produce code rather than code inside a method.
        genInputs.setGenWithinMethod(false); //generate code
        ModelCodeGen codegen = new ModelCodeGen();
        ModelCodeGenOutputs results = codegen.genModelCode(genInputs);
        String code = results.getCode();
        // Logs the entire generated code at debug level, which can be large.
        log.debug("\n\n   Code generation completed for model " + model.getName() + " content:" + code + "\n");
        // No root variables is only a warning. The caller still gets an empty root-variable list
        // rather than null.
        if (results.getRootVars().size() == 0)
        {
            log.warn("Model " + model.getName() + " has no root variables");
        }
        return results;
    }
    
    @Override
    @Deprecated
    public List<String> getImportLocations() throws Exception
    {
        // Returns the names of the directories found under the public model loading directory.
        // This is the only source of valid locations for the separator-free form accepted by
        // importModels.
        String baseDir = AppSettings.getPublicModelLoadingDir();
        List<String> importLocations = new ArrayList<String>();
        for(ServerDir dir : serverFileService.listDirectories(new ServerDir(baseDir, "public/models")))
            importLocations.add(dir.getName());
        return importLocations;
    }
    
    @Override
    public List<ServerDir> listImportLocations() throws Exception {
        // Keeps only second-level directories: a top-level entry (null parent id) just records its
        // id, and a directory is kept only if its parent's id was recorded earlier in the
        // iteration. A child listed before its root is therefore dropped, as is anything deeper.
        // The cast holds because the listing asks only for directories.
        List<ServerDir> out = new ArrayList<ServerDir>();
        Set<String> rootIds = new HashSet<String>();
        for(ServerItem item : this.serverFileService.listContents(AppSettings.AppDir.models,
                ServerFileService.ServerFileType.Directory)) {
            if(item.getParentId() == null) //root dir
                rootIds.add(item.getId()); //add id of directory
            else if(rootIds.contains(item.getParentId())) //child of a root dir
                out.add((ServerDir)item);
        }
        return out;
    }

    @Override
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public BatchLoadResult importModels(String importLocation, String scriptRelativeDir)
        throws Exception
    {
        ServerDir modelBaseDir = null;
        String workgroupName = null;
        // A location containing a slash or backslash is read as "workgroup/location". Backslashes
        // become slashes, so "finance\q1" is matched as "finance/q1" against the typeless
        // surrogate path of each listed location.
        if (importLocation.contains("/") || importLocation.contains("\\")) //is a workgroup path (workgroup/location-dir)
        {
            importLocation = importLocation.replace('\\', '/');
            List<ServerDir> locs = this.listImportLocations();
            ServerDir foundLoc = null;
            for(ServerDir loc : locs) {
                if(loc.getTypelessSurrogatePath().equals(importLocation)) {
                    foundLoc = loc;
                    break;
                }
            }
            if (foundLoc == null)
            {
                throw new StressObjectNotFoundException(
                    "services.modelimport.invalid.location.given.fmt.txt", getUserName(),
                    importLocation);
            }

            String[] split = Utils.splitFirstPathElement(importLocation);
            // The two parts returned by splitFirstPathElement are joined around "/models/" to form
            // the surrogate path, while the real path comes from the matched location.
            String surrogatePath = split[0] + "/models/" + split[1];
            modelBaseDir = new ServerDir(foundLoc.getPath(), surrogatePath);
            // The workgroup is the text before the first slash, "finance" in "finance/q1".
            // "public" in any case becomes null, which means the model is published.
            workgroupName = importLocation.substring(0, importLocation.indexOf("/")); //the workgroup name
            if (workgroupName.equalsIgnoreCase(PUBLIC)) //is public
                workgroupName = null;
        }
        else //deprecated mechanism for public importing
        {
            // The separator-free form must be one of the public directory names, and the base dir
            // is that name under the public loading directory.
            if (!getImportLocations().contains(importLocation))
            {
                throw new StressObjectNotFoundException(
                    "services.modelimport.invalid.location.given.fmt.txt", getUserName(),
                    importLocation);
            }
            modelBaseDir = new ServerDir(AppSettings.getPublicModelLoadingDir() + "/" + importLocation, PUBLIC + "/" + importLocation);
        }

        // Each immediate subdirectory of the base dir is treated as one model folder; having none
        // at all is an error.
        List<ServerDir> modelDirs = serverFileService.listDirectories(modelBaseDir);
        if (modelDirs.isEmpty())
        {
            throw new StressException("services.model.no.model.folders.found.fmt.txt",
                importLocation);
        }
        ArrayList<LoadStatus> successes = new ArrayList<LoadStatus>();
        ArrayList<LoadStatus> failures = new ArrayList<LoadStatus>();
        for (ServerDir modelDir : modelDirs)
        {
            String modelDirFullPath = modelDir.getPath();
            // Each folder is imported independently. A failure is recorded with the folder name
            // and message, and the loop continues.
            try
            {
                // Note: for nice transactional behaviour when called from the REST layer, we
                // must get proxy (bean) before calling importModel method so that the
                // @transactional annotation gets activated.
                IModelMgmtService modelMgmtSvc =
                    (IModelMgmtService) this.getBean("modelMgmtService");
                // Going through the bean rather than this lets the Spring proxy apply
                // importModel's transactional annotation to each call; a direct self-call would
                // bypass it.
                AbstractModel model =
                    modelMgmtSvc.importModel(modelDirFullPath, scriptRelativeDir, workgroupName);
                successes.add(new LoadStatus(model.getDBKey(), model.getModelId(), model.getName(),
                    model.getModelVersion()));
            }
            catch (ImportException e)
            {
                failures.add(new LoadStatus(modelDir.getName(), e.getMessage()));
            }
            catch (StressException e)
            {
                failures.add(new LoadStatus(modelDir.getName(), e.getMessage()));
            }
            catch (Exception e)
            {
                // Only unexpected exceptions are logged with a stack trace; import and stress
                // errors are just recorded as failures.
                log.error(e, e);
                failures.add(new LoadStatus(modelDir.getName(), e.getMessage()));
            }
        }
        BatchLoadResult loadResultRep = new BatchLoadResult();
        loadResultRep.setSuccessfulLoadStatuses(successes);
        loadResultRep.setFailedLoadStatuses(failures);
        return loadResultRep;
    }

    @Override
    @Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
    public AbstractModel importModel(String serverPath, String scriptRelativeDir, String workgroupName)
        throws Exception
    {
        // Loads the folder into memory, requiring an interval whose type is one of the supported
        // period types. Importer errors propagate to the caller.
        ImporterInput in = new ImporterInput();
        in.serverTierDir = serverPath;
        in.sasJDBCFactory = this.sasJDBCFactory;
        in.workspaceFactory = this.sasConnectionFactory;
        in.requireInterval = true;
        in.validIntervalTypes = Utils.SUPPORTED_PERIOD_TYPES;
        ImporterOutput importOutput = Importer.importModelIntoMemory(in);
        AbstractModel model = importOutput.model;
        // Validation runs before the script fetch and before versioning, so an unusable model
        // never causes the existing version to be deleted.
        Map<AbstractVar, List<String>> invarToHierLiKeys =
            validateModelIsUsableByStress(importOutput); // throws exceptions
        // we have an importable model
        String storedCode = null;
        // The script is fetched before handleVersioning for the same reason: a missing script file
        // fails the import before anything is deleted.
        if (model.getExecutionType() == ExecutionType.sasScript)
        {
            storedCode = fetchModelCode(model.getCodeLocation(), scriptRelativeDir);
        }
        
        // When called through the proxy, the delete made here shares this transaction, and
        // rollbackFor=Exception also covers checked exceptions. A later failure in writeToDB or
        // workgroup assignment therefore restores the replaced model.
        handleVersioning(importOutput.model);
        
        int modelKey =
            ModelPersistor.writeToDB(model, invarToHierLiKeys, jdbcTemplate, storedCode);
        
        // A null workgroup publishes the model; otherwise the model is restricted to that
        // workgroup.
        setWorkGroupNames(workgroupName, modelKey);

        eventService.addEvent(EventCode.ImportModel,
            "Imported model with name='" + model.getName() + "', id='" + model.getModelId()
                + "', model form='" + model.getModelForm() + "' from server directory='"
                + serverPath + "'");
        return model;
    }

    private void handleVersioning(AbstractModel mod) throws Exception
    {
        // A null version is looked up as an empty string.
        String version = mod.getModelVersion() == null ? "" : mod.getModelVersion();
        // The lookup matches name and version ignoring case and ignores visibility, which is why
        // visibility is checked separately below.
        Integer id = getModelKey(mod.getName(), version);
        if (id != null)
        {
            if (AppSettings.areVersionUpdatesAllowed() == false)
            {
                throw new StressException(
                    "services.model.cannot.replace.same.versioned.model.fmt.txt", mod.getName(),
                    version);
            }
            else if (getOptionalVisibleMdef(id) == null) //no visibility into workgroup
            {
                // The model exists but is filtered out for this user, so it may not be replaced.
                throw new StressException(
                    "services.model.cannot.replace.model.you.have.no.access.to.fmt.txt",
                    getUserName(), mod.getName(), version);
            }
            else
            {
                // Replaces an existing visible model by deleting it first. deleteModels still
                // refuses if a model group uses the model, which aborts the import.
                deleteModels(Arrays.asList(id)); // delete existing model
            }
        }
    }

    private Integer getModelKey(String name, String version)
    {
        // The version is converted to its persisted form before the comparison. If several rows
        // match, the first key is returned.
        version = Utils.toPersistedVersion(version);
        List<Integer> ids = jdbcTemplate.queryForList(
            "select model_definition_sk from model_definition where upper(model_nm)=upper(?) and upper(model_version_txt)=upper(?)",
            Integer.class, name, version);
        if (ids.size() == 0)
            return null;
        return ids.get(0);
    }

    private void setWorkGroupNames(String wgName, int modelKey)
    {
        if (wgName == null)
        {
            // With no names the model's workgroup assignment is cleared, which is how a model is
            // published.
            accessControlService.setWorkgroupNames(ObjectType.Model, modelKey); // publish
        }
        else
        {
            accessControlService.setWorkgroupNames(ObjectType.Model, modelKey, wgName); // workgroup
        }
    }

    @Override
    public Map<AbstractVar, List<String>> validateModelIsUsableByStress(ImporterOutput importOutput)
        throws Exception
    {
        AbstractModel m = importOutput.model;
        ModelFormType form = m.getModelForm();
        // Only these five forms are importable; any other form is rejected with the model id and
        // form in the message.
        switch (form)
        {
            case linear:
            case timeSeries:
            case logit:
            case fractionalLogit:
            case external:
                break;
            default:
                throw new StressException(
                    "services.model.importing.unsupported.model.form.fmt.txt", m.getModelId(),
                    form);
        }

        Map<AbstractVar, List<String> /* hir likeys */> invarToHierLiKeys = new HashMap<>();

        List<AbstractVar> vars = importOutput.vars;

        // Any variable with the ageIndexed calculation type rejects the whole model.
        for (AbstractVar var : vars)
            if (var.getCalcType() == CalcType.ageIndexed)
            {
                throw new StressException(
                    "services.model.importing.unsupported.variable.calculation.type.fmt.txt",
                    m.getModelId(), var.getName());
            }

        // get all the LIs
        HashSet<String> liKeys = new HashSet<String>(); // all the likeys in all the vars
        // Every variable gets an entry, even one with no line-item keys, so the result always has
        // a key for each imported variable.
        for (AbstractVar var : vars)
        {
            List<String> varLiKeys = new ArrayList<String>();
            invarToHierLiKeys.put(var, varLiKeys);
            for (String likey : var.getLiKeys())
            {
                liKeys.add(likey);
            }
        }
        
        // do we have all these likeyz in the DB?
        if (liKeys.size() > 0)
        {
            // Checks the collected keys against hierarchy_line_item in one query. For example,
            // keys {"A", "B"} with only "A" in the table return one row, 1 differs from 2, "A" is
            // discarded, and the message lists [B].
            List<String> foundLiKeys = getLiKeys(liKeys);
            if (foundLiKeys.size() != liKeys.size())
            {
                for (String liKey : foundLiKeys)
                {
                    liKeys.remove(liKey);
                } // discard ones we do have in DB
                throw new StressException(
                    "services.model.references.non.existing.likeys.fmt.txt", m.getModelId(),
                    liKeys.toString());
            }

            // all likeys exist in DB
            // for each var, get it's lis
            for (AbstractVar var : vars)
            {
                // Fills each variable's list in its own key order; lookups can't miss because
                // every variable was put into the map above.
                for (String likey : var.getLiKeys())
                {
                    invarToHierLiKeys.get(var).add(likey);
                }
            }
        }
        return invarToHierLiKeys;
    }

    private List<String> getLiKeys(Collection<String> likeys)
    {
        // Returns early for null or empty input, which also avoids issuing a query with an empty
        // IN list.
        if (likeys == null || likeys.size() == 0)
            return new ArrayList<>();
        StringBuilder placeholders = new StringBuilder();
        // Writes one upper(?) per key, so three keys give "upper(?), upper(?), upper(?)", and the
        // keys are bound in collection order.
        for (int i = 0; i < likeys.size(); i++)
        {
            if (i > 0)
            {
                placeholders.append(", ");
            }
            placeholders.append("upper(?)");
        }
        String sql =
            "select distinct li_key from hierarchy_line_item hli where upper(li_key) IN ("
                + placeholders + ")";
        // distinct plus upper on both sides makes the match case-insensitive. The returned values
        // are the table's own spelling of the keys.
        List<String> items = jdbcTemplate.queryForList(sql, String.class, likeys.toArray());
        return items;
    }

    @Override
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    @Transactional(propagation=Propagation.SUPPORTS)
    public void deleteModels(List<Integer> modelKeys) throws Exception
    {
        // Keys that don't exist or aren't visible are skipped silently. With SUPPORTS and no
        // surrounding transaction, models deleted before a failing key stay deleted.
        for (int mkey : modelKeys)
        {
            ModelDefinition mdef = getOptionalVisibleMdef(mkey); //gets the optional and visible model definition
            if (mdef == null)
                continue;
            // The model-group check runs before the delete, so a referenced model is left intact
            // and the loop stops with an exception.
            assertNotUsedByModelGroup(mkey, mdef);
            jdbcTemplate.update("delete from model_definition where model_definition_sk = ?", mkey);
            // Calling this with no names clears the deleted model's workgroup assignments.
            accessControlService.setWorkgroupNames(ObjectType.Model, mkey); // clear workgroups
            eventService.addEvent(EventCode.DeleteModel,
                    "Deleted model with name='" + mdef.getName() + "', id='" + mdef.getModelId()
                        + "', model form='" + mdef.getFormType() + "'");
        }
    }
    
    /**
     * Throws exception if model has references in any model group.
     */
    private void assertNotUsedByModelGroup(int mkey, ModelDefinition mdef)
    {
        // Finds every model group that references the key. The query aliases the columns "name"
        // and "version", which is what NameVersionMapper reads.
        List<NameVersion> nvs = jdbcTemplate.query(
            "select mg.model_group_nm as name, mg.model_group_version_txt as version from model_group_definition mg join model_group_model mgm on mg.model_group_definition_sk=mgm.model_group_definition_sk where mgm.model_definition_sk=?",
            new NameVersionMapper(), mkey);
        if (nvs.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            for (NameVersion nv : nvs)
            {
                if (sb.length() > 0)
                {
                    sb.append(", ");
                }
                // Each group is formatted as "(name-version)" and the groups are separated by
                // commas, for example "(Base-1), (Adverse-2)" when fromPersistedVersion returns 1
                // and 2.
                sb.append("(" + nv.name + "-" + Utils.fromPersistedVersion(nv.version) + ")");
            }
            throw new StressException(
                "services.model.delete.failed.model.used.by.mg.fmt.txt", mdef.getName(),
                mdef.getVersion(), sb.toString());
        }
    }


    /** A datastructure for internal use */
    private static class NameVersion {
        /**
         * Holds one row from the model-group query: the group's name and its persisted version
         * text.
         */
        String name;
        String version;
    }

    /** mapper class for use inside this class */
    public class NameVersionMapper implements RowMapper<NameVersion> {
        @Override
        public NameVersion mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            // Reads the aliased "name" and "version" columns into a new holder for each row.
            NameVersion nv = new NameVersion();
            nv.name = rs.getString("name");
            nv.version = rs.getString("version");
            return nv;
        }
    }
}
