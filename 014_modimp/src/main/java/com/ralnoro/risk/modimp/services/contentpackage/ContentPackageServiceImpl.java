/*
 * Manages content packages kept in the content_package table for the current working work group.
 * It lists and loads packages with their model groups, creates package rows, deletes rows together
 * with their content directories, and works out which packages can be removed when hidden model
 * groups are deleted. Publishing a model group goes through these steps in order: the spec is
 * validated, export files and content directories are checked, encrypted code is generated into a
 * new content directory, the export/import service exports it, and that directory is removed. Only
 * the blackBoxModelGroup package type is handled, and the public entry points return null for
 * every other type. Reads go through a JdbcTemplate and inserts through a
 * NamedParameterJdbcTemplate, both built on one data source, while all file work is passed to the
 * directory service.
 */
package com.ralnoro.risk.modimp.services.contentpackage;

import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.rest.jdbc.JdbcUtils;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.RunInstanceCodeGenException;
import com.ralnoro.risk.modimp.codegen.generators.EncryptedModelGroupGenerator;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageEntitiesRep;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageExportRequestRep;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageRep;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageSummaryRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.common.DataExportImportUtil;
import com.ralnoro.risk.modimp.services.exportimport.common.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.reps.ExportResponseRep;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupHelper;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.svcs.workspace.client.FilePermissionException;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Spring-injected service: collaborators are field-injected, while the two JDBC templates are
 * built in the constructor and never replaced afterwards.
 */
public class ContentPackageServiceImpl implements ContentPackageService {

    private static final Logger logger = Logger.getLogger(ContentPackageServiceImpl.class);

    /**
     * Named-parameter insert for a new package row. content_package_sk is not among the columns;
     * it is read back from the generated keys after the update, so the table has to generate it.
     */
    private static final String INSERT_LOADED_CONTENT_PACKAGE_SQL =
            "INSERT INTO content_package (content_package_nm, content_package_version, content_package_type, developed_by_org, developed_dttm, work_group_nm, updated_user_id, updated_dttm) "
                    + "VALUES (:packageName, :packageVersion, :packageType, :developedByOrg, :developedDttm, :workGroupName, :updatedUserId, :updatedDateTime)";

    /**
     * Returns the package's model groups that have no modeling system, but only when the same
     * package also has at least one group with a modeling system. A package whose groups all lack
     * a modeling system therefore yields an empty list. Both placeholders are bound to the same
     * package key.
     */
    private static final String CHECK_BLACKBOX_MODEL_GROUP = 
            "select model_group_sk from model_group where content_package_sk = ? AND modeling_system_sk IS NULL and (select count(*) from model_group where modeling_system_sk IS NOT NULL and content_package_sk = ?) > 0";
    
    /**
     * Lists every model group of the package that has a modeling system set. These are the groups
     * the deletion check must find in the delete set before the package may go.
     */
    private static final String CHECK_BLACKBOX_MODEL_GROUP_MOD_SYS = 
            "select model_group_sk from model_group where content_package_sk = ? AND modeling_system_sk IS NOT NULL";
    
    @Autowired private WorkGroupService workGroupService;
    @Autowired private MipModelService inventoryService;
    @Autowired private DirectoryService directoryService;
    /**
     * Performs the archive export after the encrypted content directory has been generated.
     */
    @Autowired private ContentPackageExportImportService packageExportImportService;

    /**
     * SAS JDBC connection factory used to
     * connect to SAS via JDBC in <code>getJDBCConnection</code>.
     */
    @Autowired private SessionCachedJdbcConnectionFactory sasJDBCFactory;
    
    /**
     * Facilitates creation of WorkspaceServiceInterface connection to the SAS
     * session.
     */
    @Autowired private SessionCachedMvaConnectionFactory sasConnectionFactory;
    
    /**
     * Both templates wrap the same data source from the provider, so positional and named
     * statements reach the same database.
     */
    private final JdbcTemplate            jdbcTemplate;
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * The provider is asked for its data source once per template, here only, and the templates
     * are reused for every call afterwards.
     */
    @Autowired
    protected ContentPackageServiceImpl(final DataSourceProvider dataSourceProvider) {
        jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
        namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());
    }

    /**
     * Returns every package of the working work group. Each one is flagged loaded and has its
     * model groups attached.
     */
    @Override
    public List<ContentPackageRep> getContentPackages() {

        // The where clause is completed by the work-group constraint appended on the next line.
        // Its positional placeholder is bound to the working work group, which is the single entry
        // added to params below.
        String sql = "select * from content_package where";
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL);

        final ArrayList<Object> params = new ArrayList<>();
        final String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        params.add(workingWorkGroup);

        // Rows are mapped at DETAIL depth. Each package then costs one more query for its model
        // group keys, plus one model service lookup per group, in getContentPackageEntities.
        List<ContentPackageRep> contentPackages = jdbcTemplate.query(
                sql, params.toArray(), new ContentPackageRepMapper(ContentPackageRepMapper.Depth.DETAIL));
        logger.trace( String.format( "Got %d content packages", contentPackages.size()) );

        // get the entities if any are there
        for (ContentPackageRep contentPackage : contentPackages) {
            contentPackage.setLoaded(true);
            ContentPackageEntitiesRep contentPackageEntities = getContentPackageEntities(contentPackage.getSk());
            contentPackage.setEntities(contentPackageEntities);
        }
        return contentPackages;
    }
    
    /**
     * Gets a representation of a particular Content Package.
     * 
     * @param contentPackageKey that identifies the content package
     * @return the representation of given content package
     */
    @Override
    public ContentPackageRep getContentPackage(int contentPackageKey) {
        logger.debug("Getting content package for package ID ="+ contentPackageKey);
        
        // Make sure the work group is consistent with the one in the ID
        workGroupService.checkWorkGroupOwnership( contentPackageKey, "content_package", "content_package_sk" );
        
        final String sql = "select * from content_package where content_package_sk = ?";

        final List<ContentPackageRep> contentPackageList = jdbcTemplate.query(
                sql, new Object[] {contentPackageKey}, new ContentPackageRepMapper(ContentPackageRepMapper.Depth.DETAIL));
        
        // An empty result, such as a key that was deleted in the meantime, becomes
        // MimNotFoundException with the key as the "id" detail. deleteContentPackages relies on
        // this to skip ids that no longer resolve.
        if (contentPackageList.size() < 1) {
            throw new MimNotFoundException( MimErrorType.BAD_ID,
                    Messages.getString("ContentPackageServiceImpl.Error.ContentPackageNotFound.txt"),
                    Arrays.asList(new String[] {RestUtils.getErrorDetailsJson(contentPackageKey, "id")}));
        }
        
        ContentPackageRep contentPackageRep = contentPackageList.get(0);
        // Packages loaded by key are flagged loaded and then receive their model groups, which are
        // looked up through the same key.
        contentPackageRep.setLoaded(true);
        // get the model group entities
        ContentPackageEntitiesRep contentPackageEntities = getContentPackageEntities(contentPackageKey);
        contentPackageRep.setEntities(contentPackageEntities);

        return contentPackageRep;
    }

    @Override
    public ContentPackageRep getContentPackage(String contentPackageName, String contentPackageVersion, boolean includeAllEntities) {
        logger.debug("getContentPackageRep for name=" + contentPackageName + " and version=" + contentPackageVersion);

        String sql = "select *";
        sql += " from content_package";
        sql += " where LOWER(content_package_nm) = ?";
        sql += " and LOWER(content_package_version) = ?";
        sql += " and work_group_nm= ?";

        List<ContentPackageRep> contentPackageList = jdbcTemplate.query(sql, new Object[] { contentPackageName.toLowerCase(),
                contentPackageVersion.toLowerCase(), workGroupService.getWorkingWorkGroup() }, 
                new ContentPackageRepMapper(ContentPackageRepMapper.Depth.SUMMARY));

        if (contentPackageList.size() > 0) {
            // The found key still goes through the ownership check, which throws instead of
            // returning when it fails.
            ContentPackageRep contentPackageRep = contentPackageList.get(0);
            
            // Make sure the work group is consistent with the id to retrieve
            workGroupService.checkWorkGroupOwnership( contentPackageRep.getSk(), "content_package", "content_package_sk" );
            
            return contentPackageRep;
        }
        return null;
    }

    /**
     * Deletes content packages with specified IDs.
     *
     * @param ids the IDs of content packages to delete
     * @throws MimException
     */
    @Override
    public void deleteContentPackages(List<Integer> ids) throws MimException
    {
        // Make sure inventory is consistent with the work group
        workGroupService.checkWorkGroupOwnership(ids, "content_package", "content_package_sk");

        // Each id is reloaded through getContentPackage. This repeats the ownership check for that
        // single id and supplies the name and version that make up its content directory name.
        ContentPackageRep contentPackage = null;
        List<Integer> deleteIds = new ArrayList<>();
        List<String> contentPackageDirNames = new ArrayList<>();
        try {
            for (int contentPackageId : ids) {
                try {
                    contentPackage = getContentPackage(contentPackageId);
                    deleteIds.add(contentPackage.getSk());
                    contentPackageDirNames.add(DataExportImportUtil.composeContentDirName(contentPackage.getName(), contentPackage.getEntityVersion()));
                }
                catch (MimNotFoundException e) {
                    logger.warn(String.format("Content package for ID=%d submitted for deletion not found.", contentPackageId));
                }
            }

            // When none of the ids resolve, no SQL runs and no directory is touched.
            if (deleteIds.size() > 0) {
                // One delete statement covers all resolved keys. The placeholder expression is
                // sized from deleteIds, and the keys are bound in list order.
                final String deleteSql = "delete from content_package where " +
                        JdbcUtils.getScalableInPlaceholdersExpr("content_package_sk", deleteIds.size());

                final int count = jdbcTemplate.update(deleteSql, deleteIds.toArray(new Object[0]));

                logger.debug(String.format("Deleted %d modeling systems with ids: %s", count, deleteIds));

                // remove the content package directory - then it can be created again if the content package gets imported again
                for (String contentPackageDirName : contentPackageDirNames) {
                    // Directories are removed only after the rows are gone. removeContentDirectory
                    // logs and swallows its own failures, so a directory that stays behind neither
                    // fails nor rolls back the delete.
                    removeContentDirectory(contentPackageDirName);
                }
            }
        }
        catch (MimException me) {
            // Only MimException reaches this handler, for example a permission failure from the
            // per-id lookup. It is rethrown wrapping the original with a localized message.
            // Exceptions of other types, such as those from the JDBC update, propagate unchanged.
            logger.error("Failed to delete content packages.", me);

            final String message = MessageFormat.format(
                                        Messages.getString("ContentPackageServiceImpl.Error.DeletingContentPackages.fmt"), me.getMessage());
            throw new MimException( me, message );
        }
    }

    /**
     * Returns the keys of content packages that can be removed along with the given model groups.
     * Only reps flagged hidden are considered, and only their keys count as being deleted, so a
     * non-hidden group in the same list does not satisfy the checks below. Returns an empty list
     * when no hidden rep carries a package id.
     */
    @Override
    public List<Integer> getContentPackagesToDeleteForModelGroups(List<ModelGroupRep> modelGroupRepsToDelete) {
        List<Integer> hiddenModelGroupPackageIds = new ArrayList<>();
        List<ModelGroupRep> hiddenModelGroupReps = new ArrayList<>();
        List<Integer> hiddenModelingGroupRepIds = new ArrayList<>();
        List<Integer> contentPackageIdsToDelete = new ArrayList<>();
        
        // first make a list of unique package ids for hidden model groups
        for (ModelGroupRep modelGroupRepToDelete : modelGroupRepsToDelete) {
            if (modelGroupRepToDelete.isHidden()) {
                hiddenModelGroupReps.add(modelGroupRepToDelete);
                hiddenModelingGroupRepIds.add(modelGroupRepToDelete.getSk());
            }
        }
        
        // Collects each distinct package key once, in first-seen order. Reps whose package id is
        // null are skipped.
        for (ModelGroupRep hiddenModelGroupRep : hiddenModelGroupReps) {
            Integer hiddenContentPackageId = hiddenModelGroupRep.getContentPackageId();
            if ((hiddenContentPackageId != null) & !hiddenModelGroupPackageIds.contains(hiddenContentPackageId)) {
                hiddenModelGroupPackageIds.add(hiddenContentPackageId); 
            }
        }
        
        // the plan is as follows:
        //   check if there are any model groups that have model system ID that reference this content package
        //    if so, we can't delete the content package because they will reference an non-existent package
        //    if not, mark this one for deletion
        
        if (hiddenModelGroupPackageIds.size() > 0) {
            List<Integer> modelGroupIdsNoModSys = null;
            List<Integer> modelGroupIdsWithModSys = null;
            for (Integer packageIdToCheck : hiddenModelGroupPackageIds) {
                // The first list holds the package's group without a modeling system, called the
                // master. It is empty when the package has no group with a modeling system. The
                // second list holds the groups that do have one.
                modelGroupIdsNoModSys = jdbcTemplate.queryForList(CHECK_BLACKBOX_MODEL_GROUP, new Object[] {packageIdToCheck, packageIdToCheck}, Integer.class);
                modelGroupIdsWithModSys = jdbcTemplate.queryForList(CHECK_BLACKBOX_MODEL_GROUP_MOD_SYS, new Object[] {packageIdToCheck}, Integer.class);

                boolean deletingMasterHiddenModelGroup = false;
                // The master counts as being deleted only when its key, the first entry of the
                // master list, is among the hidden keys being deleted.
                if (CollectionUtils.isNotEmpty(modelGroupIdsNoModSys) && hiddenModelingGroupRepIds.contains(modelGroupIdsNoModSys.get(0)) ) {
                    deletingMasterHiddenModelGroup = true;
                }
                
                // Starts true, so a package with no groups that have a modeling system passes. Any
                // such group missing from the delete set turns it false.
                boolean deletingAllReferencingModelGroups = true;
                if (CollectionUtils.isNotEmpty(modelGroupIdsWithModSys)) {
                    for (Integer checkAlsoDeleteId : modelGroupIdsWithModSys) {
                        if (!hiddenModelingGroupRepIds.contains(checkAlsoDeleteId)) {
                            deletingAllReferencingModelGroups = false;
                            break;
                        }
                    }
                }
                
                // Example: package 7 holds master 10 and groups 11 and 12, which have modeling
                // systems. Deleting hidden 10, 11 and 12 adds 7. Deleting 10 and 11 leaves 12
                // outside the set and throws the conflict. Deleting only 11 and 12 adds nothing,
                // because the master stays and the empty-master branch below is not taken.
                if (deletingMasterHiddenModelGroup) {       // deleting hidden model group with modeling system id == null
                    if (!deletingAllReferencingModelGroups) {       // can't delete the master because there are still model groups that reference
                        // The conflict message names the package as "name (version)", taken from
                        // the hidden rep whose key equals the master key.
                        String offendingModelGroupName = "";
                        for (ModelGroupRep modelGroupRep : hiddenModelGroupReps) {
                            if (modelGroupRep.getSk() == modelGroupIdsNoModSys.get(0)) {
                                offendingModelGroupName = modelGroupRep.getContentPackageName() + " (" + modelGroupRep.getContentPackageVersion() + ")";
                            }
                        }
                        throw new MimException( HttpStatus.CONFLICT, MimErrorType.OBJECT_IN_USE, 
                                MessageFormat.format(Messages.getString("ContentPackageSerivceImpl.Error.BlackboxModelGroupInUse.fmt"), offendingModelGroupName),
                                Messages.getString("ContentPackageSerivceImpl.Error.BlackboxModelGroupInUseRemedy.txt"));
                    }
                    else {      // we can go a head and delete the content package if all the model groups reference it are being deleted
                        contentPackageIdsToDelete.add(packageIdToCheck);
                    }
                }
                // Reached with an empty master list. Example: package 8 holds only master 20 and
                // no group with a modeling system. The count subquery then returns no master, the
                // second list is empty too, and 8 is added. This branch and the one above never
                // add the same package, because the one above needs a non-empty master list.
                if (CollectionUtils.isEmpty(modelGroupIdsNoModSys)) {   // kind of a long shot, but theoretically we might delete the master before all the child model groups get deleted
                    if (deletingAllReferencingModelGroups) {
                        contentPackageIdsToDelete.add(packageIdToCheck);
                    }
                }
            }
        }

        return contentPackageIdsToDelete;
    }

    /**
     * Dispatches publishing by type. Only blackBoxModelGroup is handled; any other type returns
     * null without doing any work. The replace flag becomes the overwrite argument, which allows
     * an existing export file to be replaced.
     */
    @Override
    public ExportResponseRep publishContentPackage (
            @Nonnull ContentPackageType packageType, 
            @Nonnull Integer sourceEntityId, 
            @Nonnull String version, 
            @Nullable String organization,
            boolean replace) {
        if (packageType == ContentPackageType.blackBoxModelGroup) {
            return publishHiddenModelGroupContentPackage(sourceEntityId, version, organization, replace);
        }
        return null;
    }

    /**
     * The directory's existence is checked under the content directory path, and the deletion
     * itself is handed to the directory service together with the working work group. Every
     * exception is logged and swallowed, so callers carry on even when the directory stays.
     */
    @Override
    public void removeContentDirectory(String contentPackageDirName)
    {
        try {
            final String contentDirectoryPath = directoryService.getDirPath(DirectoryType.CONTENT);
            if (directoryService.doesFileExist(contentDirectoryPath, contentPackageDirName)) {
                directoryService.deleteContentPackageDirectory(contentPackageDirName, workGroupService.getWorkingWorkGroup());
            }
        }
        catch (Exception e) {
            logger.error(String.format("Cannot remove content package directory %s: %s", contentPackageDirName, e.getMessage()));
        }
    }
    
    /**
     * Only blackBoxModelGroup summaries create a row; any other type returns null.
     */
    @Override
    public ContentPackageRep createContentPackage(ContentPackageSummaryRep contentPackageSummary) {
        if (contentPackageSummary.getPackageType() == ContentPackageType.blackBoxModelGroup) {
            return createHiddenModelGroupContentPackage(contentPackageSummary);
        }
        return null;
    }

    /**
     * Builds a summary with the export time set to now. createHiddenModelGroupContentPackage
     * stores its own current timestamp as the developed time, so the value set here does not reach
     * the row.
     */
    @Override
    public ContentPackageRep createContentPackage(@Nonnull ContentPackageType packageType, @Nonnull String packageName, @Nonnull String packageVersion, @Nullable String packageCreatedBy) {
        ContentPackageSummaryRep packageSummaryRep = new ContentPackageSummaryRep(packageName, packageVersion);
        packageSummaryRep.setDevelopedByOrganization(packageCreatedBy);
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        packageSummaryRep.setExportDateTime(timestamp);
        if (packageType == ContentPackageType.blackBoxModelGroup) {
            return createHiddenModelGroupContentPackage(packageSummaryRep);
        }
        return null;
    }
    
    /**
     * Returns the source model group's name for blackBoxModelGroup specs and null for any other
     * non-null type. A null type is rejected first by validatePackageType.
     */
    @Override
    public String validateContentPackageSpec(ContentPackageExportRequestRep specMap) throws MimException {
        String sourceEntityName = null;
        ContentPackageType packageType = validatePackageType(specMap.getPackageType(),
                Messages.getString("ContentPackageServiceImpl.Error.ContentPackageTypeMissingOrEmpty.txt"),
                Messages.getString("ContentPackageServiceImpl.Error.ContentPackageCannotBePublished.fmt"),
                Messages.getString("ContentPackageServiceImpl.Error.ContentPackageTypeMissingOrEmpty.txt"),
                Messages.getString("ContentPackageServiceImpl.Error.ContentPackageCannotBePublished.fmt"),
                Messages.getString("ContentPackageServiceImpl.Error.ContentPackageTypeInvalid.txt") );

        if (packageType == ContentPackageType.blackBoxModelGroup) {
            ModelGroupRep modelGroupRep = null;
            
            int modelGroupId = specMap.getSourceEntityId();
            
            // Make sure the work group is consistent with the id to retrieve
            try {
                workGroupService.checkWorkGroupOwnership( modelGroupId, "model_group", "model_group_sk" );
            }
            catch (MimPermissionException mpe) {
                logger.error(String.format("Attempted to publish hidden model group that is not in current work group: %s", mpe.getMessage()));
                
                throw mpe;
            }
            
            try {
                modelGroupRep = inventoryService.getModelGroupRep(modelGroupId, null);
                sourceEntityName = modelGroupRep.getName();
            }
            catch (MimNotFoundException mnfe){
                // A missing model group surfaces as a bad request about the export spec, not as a
                // not-found error.
                throw new MimBadRequestException( MimErrorType.BAD_CONTENT_PACKAGE_EXPORT_IMPORT_SPEC, 
                        MessageFormat.format(Messages.getString("ContentPackageServiceImpl.Error.ContentPackageCannotBePublished.fmt"), Messages.getString("ContentPackageServiceImpl.Error.PublishModelGroupNotFound.txt")) );
            }
            // Hidden model groups are refused here, so only visible model groups can be published
            // as packages.
            if (modelGroupRep.isHidden()) {
                throw new MimBadRequestException( MimErrorType.BAD_CONTENT_PACKAGE_EXPORT_IMPORT_SPEC, 
                        MessageFormat.format(Messages.getString("ContentPackageServiceImpl.Error.ContentPackageCannotBePublished.fmt"), Messages.getString("ContentPackageServiceImpl.Error.NotPublishLoadedHiddenModelGroup.txt")) );
            }
            
            // Version and organization are validated only after the model group checks pass. The
            // organization may be null, but a non-null one must fit DEVELOPEDBY_MAX_LENGTH.
            validatePackageVersion(specMap.getPackageVersion(),
                    Messages.getString("ContentPackageServiceImpl.Error.ContentPackageVersionMissingOrEmpty.txt"),
                    Messages.getString("ContentPackageServiceImpl.Error.ContentPackageVersionInvalidLength.fmt"),
                    Messages.getString("ContentPackageServiceImpl.Error.ContentPackageCannotBePublished.fmt"),
                    Messages.getString("ContentPackageServiceImpl.Error.ContentPackageVersionMissingOrEmpty.txt") );

            validatePackageDevelopedBy(specMap.getDevelopedByOrganization(),
                    Messages.getString("ContentPackageServiceImpl.Error.ContentPackageDevelopedByInvalidLength.fmt"),
                    Messages.getString("ContentPackageServiceImpl.Error.ContentPackageCannotBePublished.fmt"));
        }
        return sourceEntityName;
    }
    
    /**
     * Checks if a content package already exists, or is about to be overwritten.
     *
     * @param exportImportName       required
     * @param isExportFile           if file existence is to be checked in the export directory, otherwise the import directory
     * @param checkContentDirectory  if content directory is to be checked
     * @param overwrite              if the data import/export is a overwrite (import always overwrites)
     * @return the file name that was checked
     * @throws MimException
     */
    @Override
    public String checkIfExportImportFileExists(
            String exportImportName,
            boolean isExportFile,
            boolean checkContentDirectory,
            boolean overwrite) throws MimException {
        boolean exists = false;
        String filenameToCheck = null;
        String filePathAndName;
        
        try {
            // An export without overwrite lists the content_packages subfolder of the export
            // directory and compares names case-insensitively, so names that differ only in case
            // collide. Every other combination checks the content_packages subfolder of the import
            // directory instead.
            if (isExportFile && !overwrite) {
                final String contentPackagesPath = directoryService.getSubDirPath(directoryService.getDirPath(DirectoryType.DATA_EXPORT),
                                "content_packages");
    
                List<SASFile> files = directoryService.getDirectoryContent(contentPackagesPath);
                // The file name always takes the blackBoxModelGroup extension, whatever package
                // the caller means.
                filenameToCheck = DataExportImportUtil.composeFilename(exportImportName, ImportDataContentType.blackBoxModelGroup.fileExtension);
                String existingFilename = isFileInList(filenameToCheck, files);
                exists = (existingFilename != null);
            }
            else {
                // For an export with overwrite this branch still runs, but its result feeds
                // neither throw below, since both of them require either no overwrite or an
                // import.
                filePathAndName = directoryService.getSubDirPath(directoryService.getDirPath(DirectoryType.DATA_IMPORT),
                        "content_packages");
                filenameToCheck = DataExportImportUtil.composeFilename(exportImportName, ImportDataContentType.blackBoxModelGroup.fileExtension);
                exists = directoryService.doesFileExist(filePathAndName, filenameToCheck);
            }
        }
        catch (Exception e) {
            // Permission failures and missing-path failures both map to a permission error worded
            // for export or for import. Any other failure becomes an internal server error that
            // carries the original message.
            if (e instanceof FilePermissionException || e instanceof FileNotFoundException) {
                final String msg = isExportFile ? Messages.getString("DataExportImportServiceImpl.InsufficientAuthorizationToExportData.txt") : Messages.getString("DataExportImportServiceImpl.InsufficientAuthorizationToImportData.txt");
                throw new MimPermissionException(MimErrorType.PERMISSION, msg);
            } else {
                throw new MimException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INTERNAL_ERROR, e.getMessage(), "");
            }
        }

        // The file does exist but no overwrite option was selected
        if (isExportFile && exists && !overwrite) {            
            throw new MimException(HttpStatus.BAD_REQUEST, MimErrorType.EXPORT_FILE_EXISTS, 
                    MessageFormat.format(Messages.getString("ContentPackageServiceImpl.Error.HiddenModelGroup.ExportFileExists.fmt"), exportImportName),
                    Messages.getString("ContentPackageServiceImpl.Remedy.HiddenModelGroup.ExportFileExists.txt"));
        }
        
        // An import requires the archive to be present in the import folder.
        if (!isExportFile && !exists) {
            throw new MimException(HttpStatus.BAD_REQUEST, MimErrorType.IMPORT_FILE_NOT_EXIST,
                    MessageFormat.format(Messages.getString("ContentPackageServiceImpl.ErrorHiddenModelGroup..ImportFileNotExist.fmt"), exportImportName),
                    Messages.getString("ContentPackageExportImportServiceImpl.Remedy.HiddenModelGroup.ImportFileNotExist.txt"));
        }
        
        // Check if the content directory exists
        if (checkContentDirectory) {
            // The content directory is looked up by the raw exportImportName, not by the composed
            // file name. An existing directory is an error here whatever the overwrite flag says.
            try {
                filePathAndName = directoryService.getDirPath(DirectoryType.CONTENT);
                exists = directoryService.doesFileExist(filePathAndName, exportImportName);
            }
            catch (Exception e) {
                throw new MimException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INTERNAL_ERROR, e.getMessage(), "");
            }
            if (exists) {
                throw new MimException(HttpStatus.BAD_REQUEST, MimErrorType.ENCRYPTED_CONTENT_DIR_EXISTS, 
                        MessageFormat.format(Messages.getString("ContentPackageServiceImpl.Error.HiddenModelGroup.ContentDirectoryExists.fmt"), exportImportName),
                        Messages.getString("ContentPackageServiceImpl.Remedy.HiddenModelGroup.ContentDirectoryExists.txt"));
            }
        }           
        // Returns the composed file name that was checked, not a full path.
        return filenameToCheck;
    }   
    
    /**
     * Returns the stored spelling of the first case-insensitive match. Returns null when nothing
     * matches or the list is empty.
     */
    private String isFileInList(String filename, List<SASFile> filesToCheck) {
        for (SASFile fileToCheck : filesToCheck) {
            if (fileToCheck.getFileName().equalsIgnoreCase(filename)) {
                return fileToCheck.getFileName();
            }
        }
        return null;
    }

    /**
     * Inserts a package row for the working work group and the session user, then reloads it by
     * its generated key. A session with a user is required. The reload repeats the ownership check
     * and attaches whatever model groups already point at the new key.
     */
    private ContentPackageRep createHiddenModelGroupContentPackage(ContentPackageSummaryRep contentPackageSummary) {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        RiskUser user = RiskSessionHolder.getSession().getUser();
        final String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        
        HashMap<String, Object> parms = new HashMap<String, Object>();
        parms.put("packageName", contentPackageSummary.getName());
        parms.put("packageVersion", contentPackageSummary.getEntityVersion());
        parms.put("packageDescription", contentPackageSummary.getDescription());
        parms.put("packageType", ContentPackageType.blackBoxModelGroup.name());
        parms.put("developedByOrg", contentPackageSummary.getDevelopedByOrganization());
        parms.put("developedDttm", contentPackageSummary.getExportDateTime());
        parms.put("workGroupName", workingWorkGroup);
        parms.put("updatedUserId", user.getName());
        parms.put("updatedDateTime", timestamp);
        // This second put replaces the export time put above, so developed_dttm gets the same
        // timestamp as updated_dttm.
        parms.put("developedDttm", timestamp);

        final MapSqlParameterSource contentPackageParamSource = new MapSqlParameterSource(parms);
        final KeyHolder keyHolder = new GeneratedKeyHolder();

        // Create the content package
        namedParameterJdbcTemplate.update(
                INSERT_LOADED_CONTENT_PACKAGE_SQL,
                contentPackageParamSource, keyHolder, new String[] {"content_package_sk"});

        // The key column is named in the update so that content_package_sk can be read back from
        // keyHolder here.
        int contentPackageId = SQLHelper.getKeyIntValue(keyHolder, "content_package_sk");
        return getContentPackage(contentPackageId);
    }
    

    /**
     * Published hidden model groups as content packages
     * 
     * @param sourceEntityId
     *            model group ID
     * @param version
     *            version
     * @param organization
     *            who developed the package
     * @param overwrite
     *            whether an existing export file may be overwritten
     * @return ExportResponseRep
     * @throws MimException
     */
    private ExportResponseRep publishHiddenModelGroupContentPackage(Integer sourceEntityId,
            String version, String organization, boolean overwrite) {
        // The model group is fetched with allVariables and modelGroupModels requested, because
        // both the generator and the export receive this same rep.
        ExportResponseRep packageExportStatusRep = null;
        List<String> fieldsToGet = Arrays.asList("allVariables", "modelGroupModels");
        ModelGroupRep modelGroupRep = inventoryService.getModelGroupRep(sourceEntityId, fieldsToGet);
        // The name and version are joined directly, so "Loans" and "v2" give "Loansv2", and that
        // result names the export file. The content directory name comes from
        // composeContentDirName instead.
        String packageName = modelGroupRep.getName() + version;
        String contentDirName = DataExportImportUtil.composeContentDirName(modelGroupRep.getName(), version);
        // Holding this instance's monitor serializes the whole sequence for concurrent publishes
        // through this instance: existence check, directory creation, code generation, export and
        // cleanup. Two requests therefore cannot both pass the check and then write the same
        // directory.
        synchronized (this) {
            // Checked as an export with the content directory check switched on, so an existing
            // directory named packageName stops publishing even when overwrite is true.
            checkIfExportImportFileExists(packageName, true, true, overwrite); 
            String creationDirectory = directoryService.createContentPackageDirectory(modelGroupRep.getName(), version, workGroupService
                    .getWorkingWorkGroup(), null);
            directoryService.ensureLibrefsDefined();
            boolean success = false;
            try {
                // The generator gets a new context from createCodeGenContext. Failures while
                // building that context also land in the catch below.
                EncryptedModelGroupGenerator cg = new EncryptedModelGroupGenerator(createCodeGenContext());
                success = cg.createEncryptedCode(modelGroupRep, version, creationDirectory);
            }
            catch (Exception e) {
                // Any exception, including one raised while building the context, removes the
                // partly written directory and becomes a 400 ENCRYPTION_FAILED. Only a
                // RunInstanceCodeGenException with maxhorizonNotResolved gets its own message.
                CodeGenErrorType codeGenErrorType = null;
                if (e instanceof RunInstanceCodeGenException) {
                    codeGenErrorType = ((RunInstanceCodeGenException)e).getCodeGenErrorType();
                }
                
                logger.error(String.format("Failed to execute code to encrypt data for %s: %s", packageName, e.getMessage()));
                
                // remove partial model group content package directory
                removeContentDirectory(contentDirName);
                
                if (CodeGenErrorType.maxhorizonNotResolved==codeGenErrorType) {
                    throw new MimException(HttpStatus.BAD_REQUEST, MimErrorType.ENCRYPTION_FAILED,
                            MessageFormat.format(Messages.getString("ContentPackageServiceImpl.Error.unResolvedMaxhorizon.fmt"), packageName), "");
                }
                else {
                    throw new MimException(HttpStatus.BAD_REQUEST, MimErrorType.ENCRYPTION_FAILED,
                            MessageFormat.format(Messages.getString("ContentPackageServiceImpl.Error.EncryptedDataCodeExecutionFailed.fmt"), packageName), "");                    
                }
            }
            // A false return without an exception gets the same cleanup, but the message speaks of
            // code generation rather than execution.
            if (!success) {
                logger.error(String.format("Failed to generate the code to encrypt data for %s.", packageName));
                removeContentDirectory(contentDirName);
                throw new MimException(HttpStatus.BAD_REQUEST, MimErrorType.ENCRYPTION_FAILED,
                        MessageFormat.format(Messages.getString("ContentPackageServiceImpl.Error.EncryptedDataCodeGenerationFailed.fmt"), packageName), "");
            }
            
            // now, call export for content package
            packageExportStatusRep = 
                    packageExportImportService.exportContentPackage(
                            ContentPackageType.blackBoxModelGroup, 
                            Arrays.asList(new Object[] {modelGroupRep}), 
                            modelGroupRep.getName(), 
                            version, 
                            organization,
                            creationDirectory);

            // remove encrypted data content package directory
            removeContentDirectory(contentDirName);
        }
        return packageExportStatusRep;
    }

    /**
     * Looks up every model group key that points at the package and loads each group through the
     * model service, skipping null reps. Each rep's content package is cleared before it is added,
     * so the nested group does not embed its package again. A package with no groups gives an
     * empty entities rep.
     */
    private ContentPackageEntitiesRep getContentPackageEntities(int contentPackageId) {
        final String sql = "select model_group_sk from model_group where content_package_sk = ?";

        List<Integer> modelGroupIds = jdbcTemplate.queryForList(sql, Integer.class,
                new Object[] {contentPackageId});
        ContentPackageEntitiesRep contentPackageEntitiesRep = new ContentPackageEntitiesRep();
        for (Integer modelGroupId : modelGroupIds) {
            ModelGroupRep modelGroupRep = inventoryService.getModelGroupRep(modelGroupId, null);
            if (modelGroupRep != null) {
	            modelGroupRep.setContentPackage(null);
	            contentPackageEntitiesRep.addModelGroup(modelGroupRep);
            }
        }
        return contentPackageEntitiesRep;
    }
    
    /**
     * Rejects only a null type, using badFormatFormat filled with badFormatReason. Every non-null
     * type is returned unchanged.
     */
    private ContentPackageType validatePackageType(
            ContentPackageType packageType,
            String missingOrEmptyMsg,
            String badFormatFormat,
            String badFormatReason,
            String badTypeFormat,
            String badTypeReason)
            throws MimException {

        if (packageType == null) {
            throw new MimBadRequestException( MimErrorType.BAD_CONTENT_PACKAGE_EXPORT_IMPORT_SPEC,
                    MessageFormat.format(badFormatFormat, badFormatReason));
        }

        return packageType;
    }

    /**
     * Validates the version of a content package.
     * 
     * @param versionObj the version to validate
     * @param missingOrEmptyMsg
     * @throws MimException
     */
    private void validatePackageVersion(
            String versionObj,
            String missingOrEmptyMsg,
            String badLengthFormat,
            String missingFormat,
            String missingReason)
                    throws MimException {
        
        // A null version fails with missingFormat filled with missingReason. A non-null version
        // must be non-empty and at most VERSION_MAX_LENGTH characters long.
        if (versionObj != null) {
            ValidationHelper.validateNotEmpty(
                    MimErrorType.BAD_CONTENT_PACKAGE_EXPORT_IMPORT_SPEC, missingOrEmptyMsg, versionObj);
            
            ValidationHelper.validateLength(
                    MimErrorType.INVALID_FORMAT,
                    MessageFormat.format(badLengthFormat, versionObj.length(), ContentPackageRep.VERSION_MAX_LENGTH),
                    versionObj, ContentPackageRep.VERSION_MAX_LENGTH );
            
            // The check is case-insensitive: "1.ZIP" lowercases to "1.zip" and is refused with
            // BAD_EXPORT_NAME. During publishing the version is appended to the model group name
            // to form the export package name.
            if (versionObj.toLowerCase().contains(".zip")) {
                throw new MimBadRequestException( MimErrorType.BAD_EXPORT_NAME,
                        MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.FileNameInvalid.fmt"), ".zip"));
            }
        }
        else {
            throw new MimBadRequestException( MimErrorType.BAD_CONTENT_PACKAGE_EXPORT_IMPORT_SPEC, 
                    MessageFormat.format(missingFormat, missingReason) );
        }
    }

    /**
     * The organization is optional. Null passes, and a non-null value only has its length checked
     * against DEVELOPEDBY_MAX_LENGTH.
     */
    private void validatePackageDevelopedBy(
            String developedByObj,
            String badLengthFormat,
            String missingFormat
            )
                    throws MimException {
        
        if (developedByObj != null) {
            ValidationHelper.validateLength(
                    MimErrorType.INVALID_FORMAT,
                    MessageFormat.format(badLengthFormat, developedByObj.length(), ContentPackageRep.DEVELOPEDBY_MAX_LENGTH),
                    developedByObj, ContentPackageRep.DEVELOPEDBY_MAX_LENGTH );
        }
    }
    
    /**
     * Bundles a JDBC connection, a workspace interface and three services for the code generator.
     * getJDBCConnection asks the factory for a workspace interface of its own, so
     * sasConnectionFactory.connect is called twice for each context.
     */
    private CodeGenContext createCodeGenContext() throws Exception {
        CodeGenContext cgcontext = new CodeGenContext();
        cgcontext.setSASJDBCConnection(getJDBCConnection());
        cgcontext.setWorkspaceServiceInterface(getWorkspaceServiceInterface());
        cgcontext.setDirectoryService(directoryService);
        cgcontext.setInventoryService(inventoryService);
        cgcontext.setWorkGroupService(workGroupService);
        return cgcontext;
    }

    /**
     * Returns a WorkspaceServiceInterface Object
     *
     * @return
     * @throws Exception
     */
    private WorkspaceServiceInterface getWorkspaceServiceInterface() throws Exception {
        // Connects for the session held by RiskSessionHolder, so a current session must exist.
        final WorkspaceServiceInterface wsi = sasConnectionFactory.connect(RiskSessionHolder.getSession());
        return wsi;
    }

    /**
     * Establishes a client-side connection to the SAS server via the JDBC protocol
     * using connection information from the current session.
     */
    private final Connection getJDBCConnection() throws Exception {
        WorkspaceServiceInterface wsi = getWorkspaceServiceInterface();
        // The JDBC connection is opened over the workspace interface obtained just above, with
        // null as the second argument.
        final Connection sasConnection = sasJDBCFactory.connect(wsi, null);
        return sasConnection;
    }

    /**
     * Get representation of existing content package content for a specified content package name.
     * 
     * @param contentPackageType content package type
     * @param packageName name of package
     * @return representation of existing content package content. 
     */
    @Override
    public Map<String, byte[]> getExistingPackageContent(ContentPackageType contentPackageType, String packageName) {
        // Only blackBoxModelGroup packages have content to return; any other type yields null.
        if (contentPackageType == ContentPackageType.blackBoxModelGroup) {
            return getPackageContentForBlackboxModelGroup(packageName);
        }
        return null;
    }

    /**
     * Returns null when the package's directory is missing from the work group's content path;
     * otherwise returns a map from file name to bytes. Any failure while reading is logged and
     * rethrown as MimDataImportException naming the package.
     */
    private Map<String, byte[]> getPackageContentForBlackboxModelGroup(String packageName) {
        String contentDir = directoryService.getDirPath(DirectoryType.CONTENT, workGroupService.getWorkingWorkGroup()); 
        try {
            boolean contentDirExists = directoryService.doesFileExist(contentDir, packageName);
            if (!contentDirExists) {
                return null;
            }
            
            Map<String, byte[]> existingContent = new HashMap<>();
            String contentDirRootPath = directoryService.getFastSubDirPath(contentDir, packageName);
            // rd_method_orig.sas7bdat is read from cmpsubs without an existence check and stored
            // under the key rd_method.sas7bdat. Any exception from that read ends in the data
            // import exception below.
            String contentFilePath = directoryService.getFastSubDirPath(contentDirRootPath, "cmpsubs", "rd_method_orig.sas7bdat");
            byte[] existingData = directoryService.readFromServerFile(contentFilePath);
            existingContent.put("rd_method.sas7bdat", existingData);
            contentFilePath = directoryService.getFastSubDirPath(contentDirRootPath, "cmpsubs", "method_name.sas7bdat");
            // method_name.sas7bdat is optional and is read only when it exists in cmpsubs.
            if (directoryService.doesFileExist(directoryService.getFastSubDirPath(contentDirRootPath, "cmpsubs"), "method_name.sas7bdat")) {
                existingData = directoryService.readFromServerFile(contentFilePath);
                existingContent.put("method_name.sas7bdat", existingData);
            }
            
            // Root files listed by the directory service are keyed by their listed names. A root
            // file whose name equals one of the keys above replaces that entry.
            List<String> rootDataFiles = directoryService.getContentPackageFilenames(packageName);
            for (String rootFile : rootDataFiles) {
                existingData = directoryService.readFromServerFile(directoryService.getFastSubDirPath(contentDirRootPath, rootFile));
                existingContent.put(rootFile, existingData);
            }
            return existingContent;
        }
        catch (Exception e) {
            logger.error(String.format("An exception occurred when getting existing black-box model group content for %s. %s", packageName, e.getMessage()));
            throw new MimDataImportException(MessageFormat.format(Messages.getString("ContentPackageSerivceImpl.Error.BlackboxModelGroupNotRetrieved.fmt"), packageName));
        }
    }    

    /**
     * Builds the label from the rep's name and entity version through getContentPackageLabel.
     */
    public static String getLabel(ContentPackageRep contentPackage) {
        return ContentPackageServiceImpl.getContentPackageLabel(contentPackage.getName(),contentPackage.getEntityVersion());
    }
    /**
     * Fills the localized label format with the name as argument 0 and the version as argument 1.
     */
    public static String getContentPackageLabel(String name, String version) {
        return MessageFormat.format(Messages.getString("ContentPackageServiceImpl.ContentPackagableLabel.fmt"), name, version);
    }
}
