/*
 * Reads, creates and deletes modeling system rows tied to the caller's working work group, and
 * assembles each row with its linked entities. Lookups query the modeling_system table, then
 * getModelingSystemEntities gathers model group mappings, the mitigation map, pre and post
 * execution programs and postprocess methods, and populateFields adds user display names. Creation
 * inserts a row and reloads it by its generated key. Deletion first loads each system with all
 * entities so it can remove its mappings, model groups, models, mitigation map, programs and
 * methods, then removes or unloads the system rows in one transaction.
 */
package com.ralnoro.risk.modimp.services.modelingsystem;

import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.WipProxyService;
import com.ralnoro.risk.modimp.services.mitigation.MitigationMapService;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelDepth;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapService;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemEntitiesRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.program.MipProgramRepMapper;
import com.ralnoro.risk.modimp.services.program.MipProgramRepResultSetExtractor;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupHelper;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Holds no per-request state of its own; the working work group comes from WorkGroupService on
 * each call.
 */
public class ModelingSystemServiceImpl implements ModelingSystemService {

    private static final Logger logger =
            Logger.getLogger( ModelingSystemServiceImpl.class );


    /**
     * Used for positional-parameter queries; namedParameterJdbcTemplate below wraps the same data
     * source and is used only for the insert, which needs named parameters and a generated key.
     */
    private final JdbcTemplate jdbcTemplate;

    @Autowired
    private WorkGroupService workGroupService;

    @Autowired
    private WipProxyService wipProxyService;

    @Autowired
    private MipProgramService mipProgramService;

    @Autowired
    private ModelGroupMapService modelGroupMapService;

    @Autowired
    private MitigationMapService mitigationMapService;

    @Autowired
    private MipModelService modelService;

    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Used only by deleteModelingSystems to open, commit or roll back a transaction by hand.
     */
    private final PlatformTransactionManager transactionManager;

    /**
     * Both JDBC templates wrap the one data source taken from the provider at construction; the
     * other services are field-injected after the constructor runs, so they are not usable inside
     * it.
     */
    @Autowired
    protected ModelingSystemServiceImpl(DataSourceProvider dataSourceProvider, PlatformTransactionManager transactionManager) {
        this.jdbcTemplate = new JdbcTemplate( dataSourceProvider.getDataSource() );
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate( dataSourceProvider.getDataSource() );
        this.transactionManager = transactionManager;
    }

    /**
     * Get a list of ModelingSystemRep instance
     *
     * @return list of ModelingSystemRep instances
     */
    @Override
    public List<ModelingSystemRep> getModelingSystems( ModelingSystemState modelingSystemState ) {
        // Each state picks a base query; the 'all' query ends in a bare where and relies on the
        // appended work group constraint to finish the clause. Any other state, including null,
        // returns an empty list without touching the database.
        String sql = null;
        if ( modelingSystemState == ModelingSystemState.loaded ) {
            sql = "select * from modeling_system where loaded_flg = '1' ";
        } else if ( modelingSystemState == ModelingSystemState.published ) {
            sql = "select * from modeling_system where published_flg = '1' ";
        } else if ( modelingSystemState == ModelingSystemState.all ) {
            sql = "select * from modeling_system where";
        } else {
            return new ArrayList<>();
        }
        // The constraint is built from the query text so far; the only bound parameter is the
        // working work group, so the appended text has to carry the single positional placeholder.
        sql += WorkGroupHelper.getWorkGroupConstraint( sql, SQLHelper.SqlParameterType.POSITIONAL );

        List<Object> params = new ArrayList<>();
        String workingWorkGroup = this.workGroupService.getWorkingWorkGroup();
        params.add( workingWorkGroup );

        List<ModelingSystemRep> modelingSystems = this.jdbcTemplate.query( sql, params.toArray(), new ModelingSystemRepMapper() );

        // Entities are loaded at default depth for every row returned, one set of lookups per
        // system, so the number of queries grows with the number of systems.
        for ( ModelingSystemRep modelingSystem : modelingSystems ) {
            ModelingSystemEntitiesRep modelingSystemEntities = getModelingSystemEntities( modelingSystem.getId(), null );
            modelingSystem.setEntities( modelingSystemEntities );
            populateFields( modelingSystem );
        }

        logger.debug( String.format("Got %d %s modeling systems", modelingSystems.size(), modelingSystemState ) );

        return modelingSystems;
    }

    @Override
    public ModelingSystemRep getModelingSystem( int modelingSystemId ) {
        logger.debug( "getModelingSystemRep for modelingSystemId=" + modelingSystemId );

        // The ownership check runs before the row is read; the not-found error below is raised
        // only after that check returns.
        this.workGroupService.checkWorkGroupOwnership( modelingSystemId, "modeling_system", "modeling_system_sk" );

        String sql = "select *";
        sql += " from modeling_system";
        sql += " where modeling_system_sk = ?";

        List<ModelingSystemRep> modelingSystemList = this.jdbcTemplate.query( sql, new Object[] { modelingSystemId }, new ModelingSystemRepMapper() );
        // An empty result raises MimNotFoundException with the id in its details instead of
        // returning null, unlike the name and version lookup.
        if ( modelingSystemList.size() < 1 ) {
            throw new MimNotFoundException(
                    MimErrorType.BAD_ID,
                    Messages.getString( "ModelingSystemServiceImpl.Error.ModelingSystemNotFound.txt" ),
                    Arrays.asList( RestUtils.getErrorDetailsJson( modelingSystemId, "id" ) ) );
        }

        ModelingSystemRep modelingSystemRep = modelingSystemList.get(0);

        // Passing no override depth means BASIC for pre and post execution programs and FLAT for
        // postprocess methods, as chosen in getModelingSystemEntities.
        ModelingSystemEntitiesRep modelingSystemEntities = getModelingSystemEntities( modelingSystemId, null );
        modelingSystemRep.setEntities( modelingSystemEntities );

        populateFields( modelingSystemRep );

        return modelingSystemRep;
    }

    @Override
    public ModelingSystemRep getModelingSystem( int modelingSystemId, boolean includeAllEntities ) {

        // The id lookup supplies the ownership check and the not-found error; its name and version
        // then drive a second lookup that reloads the row within the working work group, with full
        // entities if asked. That second lookup can return null if it finds no row.
        ModelingSystemRep modelingSystemRep = getModelingSystem( modelingSystemId );
        return getModelingSystem( modelingSystemRep.getName(), modelingSystemRep.getVersion(), includeAllEntities );
    }

    /**
     * Gets the ModelingSystem representation for the given name and version. The representation can optionally contain
     * complete descendent model entities.
     *
     * @param modelingSystemName
     *            modeling system name to query for
     * @param modelingSystemVersion
     *            modeling system version to query for
     * @param includeAllEntities
     *            whether the full entities should be included
     * @return extracted ModelingSystemRep object, or null if none is found
     */
    @Override
    @Nullable
    public ModelingSystemRep getModelingSystem( String modelingSystemName, String modelingSystemVersion, boolean includeAllEntities ) {
        logger.debug( "getModelingSystemRep for name=" + modelingSystemName + " and version=" + modelingSystemVersion);

        // Unlike the id lookup, this query itself filters by the working work group, so a system
        // with this name and version in another group is simply not found.
        String sql = "select *";
        sql += " from modeling_system";
        sql += " where modeling_system_nm = ?";
        sql += " and modeling_system_version= ?";
        sql += " and work_group_nm= ?";

        List<ModelingSystemRep> modelingSystemList = this.jdbcTemplate.query( sql,
                                                                             new Object[] { modelingSystemName, modelingSystemVersion, this.workGroupService.getWorkingWorkGroup() },
                                                                             new ModelingSystemRepMapper() );
        if ( modelingSystemList.size() <= 0 ) {
            return null;
        }

        ModelingSystemRep modelingSystemRep = modelingSystemList.get(0);

        // Ownership is checked only once a row is found, using that row's key.
        this.workGroupService.checkWorkGroupOwnership( modelingSystemRep.getId(), "modeling_system", "modeling_system_sk" );

        if ( includeAllEntities ) {
            // With includeAllEntities, programs load at FULL depth, then each mapping and the
            // mitigation map, first fetched in summary form, is refetched in detail and put back.
            // Without it no entities are set on the result.
            ModelingSystemEntitiesRep modelingSystemEntities = getModelingSystemEntities( modelingSystemRep.getId(), MipProgramRepMapper.Depth.FULL );
            modelingSystemRep.setEntities( modelingSystemEntities );

            ModelGroupMapRep modelGroupMapRep = modelingSystemEntities.getModelGroupMapping();
            if ( modelGroupMapRep != null ) {
                // The mapping from getModelingSystemEntities was fetched without models; it is
                // replaced by one carrying models and all their variables, which
                // deleteModelingSystems walks to find model groups and models.
                modelGroupMapRep = this.modelGroupMapService.getModelGroupMappingRep( modelGroupMapRep.getId(),
                                                                                      ModelDepth.withModelsAllVars );
                modelingSystemEntities.setModelGroupMapping( modelGroupMapRep );
            }

            ModelGroupMapRep scoringModelGroupMapRep = modelingSystemEntities.getScoringModelGroupMapping();
            if ( scoringModelGroupMapRep != null ) {
                scoringModelGroupMapRep = this.modelGroupMapService.getModelGroupMappingRep( scoringModelGroupMapRep.getId(),
                                                                                             ModelDepth.withModelsAllVars );
                modelingSystemEntities.setScoringModelGroupMapping( scoringModelGroupMapRep );
            }

            MitigationMapRep mitigationMapRep = modelingSystemEntities.getMitigationMap();
            if ( mitigationMapRep != null ) {
                // The detailed map replaces the summary; deleteModelingSystems reads its entries
                // to find the method programs to delete.
                mitigationMapRep = this.mitigationMapService.getDetailedMitigationMapRep( mitigationMapRep.getId() );
                modelingSystemEntities.setMitigationMap( mitigationMapRep );
            }
        }

        populateFields( modelingSystemRep );
        return modelingSystemRep;
    }

    @Override
    public ModelingSystemRep createModelingSystem( ModelingSystemSummaryRep modelingSystemSummary,
                                                   ModelingSystemState modelingSystemState ) {
        // An invalid summary inserts nothing and the method returns null.
        if ( modelingSystemSummary.hasValidModelingSystem() ) {
            Timestamp timestamp = new Timestamp( System.currentTimeMillis() );
            // The session must hold a user, since its name is stored as the creator.
            RiskUser user = RiskSessionHolder.getSession().getUser();

            // loaded_flg is not among the inserted columns, so its value on a new row comes from
            // the table definition.
            String sql = "INSERT INTO modeling_system"
                    + " (work_group_nm, modeling_system_nm, modeling_system_version, modeling_system_desc, "
                    + " src_work_group_nm, src_server_nm, src_mip_release, src_system,"
                    +  " export_user_id, export_dttm, created_user_id, updated_dttm, published_flg)"
                    + " VALUES (:workGroupName, :name, :version, :description,"
                    + " :sourceWorkGroupName, :sourceServerName, :sourceMIPRelease, :sourceSystem,"
                    + " :exportUserId, :exportDateTime, :createdUserId, :updatedDateTime, :publishedFlag)";

            String workingWorkGroup = this.workGroupService.getWorkingWorkGroup();

            HashMap<String, Object> parms = new HashMap<String, Object>();
            parms.put( "workGroupName", workingWorkGroup );
            parms.put( "name", modelingSystemSummary.getName() );
            parms.put( "version", modelingSystemSummary.getVersion() );
            parms.put( "description", modelingSystemSummary.getDescription() );
            parms.put( "sourceWorkGroupName", modelingSystemSummary.getSourceWorkgroup() );
            parms.put( "sourceServerName", modelingSystemSummary.getSourceServerName() );
            parms.put( "sourceMIPRelease", modelingSystemSummary.getSourceMIPRelease() );
            parms.put( "sourceSystem", modelingSystemSummary.getSourceSystem() );
            parms.put( "exportUserId", modelingSystemSummary.getExportUserId() );
            parms.put( "exportDateTime", modelingSystemSummary.getExportDateTime() );
            parms.put( "createdUserId", user.getName() );
            parms.put( "updatedDateTime", timestamp );
            // Only the published state sets the flag; loaded and all both insert false.
            boolean published = modelingSystemState == ModelingSystemState.published;
            parms.put( "publishedFlag", published );

            MapSqlParameterSource modelingSystemParamSource = new MapSqlParameterSource( parms );
            KeyHolder keyHolder = new GeneratedKeyHolder();
            // The key column is named so the key holder receives modeling_system_sk, which is read
            // back by that name on the next line.
            this.namedParameterJdbcTemplate.update( sql, modelingSystemParamSource, keyHolder, new String[] { "modeling_system_sk" } );

            int modelingSystemId = SQLHelper.getKeyIntValue( keyHolder, "modeling_system_sk" );

            // Reloading by id runs the ownership check and fills entities and display names, so
            // the caller gets the same shape as a normal lookup.
            return getModelingSystem( modelingSystemId );
        }
        return null;
    }

    /**
     * Runs under a declarative transaction that rolls back on MimException. The manual transaction
     * opened below uses a DefaultTransactionDefinition, whose REQUIRED propagation joins this one
     * when it is active.
     */
    @Override
    @Transactional( readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class )
    public void deleteModelingSystems( List<Integer> ids, boolean force ) {
        // Ownership and write permission are checked for all ids before any change, so a single
        // read-only system rejects the whole request.
        this.workGroupService.checkWorkGroupOwnership( ids, "modeling_system", "modeling_system_sk" );

        List<Integer> readonlyIds = SecurityUtils.getReadonlyIds( this.jdbcTemplate, ids, "modeling_system", "modeling_system_sk" );
        if ( readonlyIds.size() > 0 ) {
            logger.debug( String.format( "Can't delete %d modeling systems with no write permission", readonlyIds.size() ) );
            // The permission error lists the names of the read-only systems, not their keys.
            List<String> nonWritableModelIds = SQLHelper.getObjectNames( this.jdbcTemplate, readonlyIds, "modeling_system", "modeling_system_sk", "modeling_system_nm" );
            String detailsJson = RestUtils.getErrorDetailsJson( nonWritableModelIds, "modeling_system_nm", Messages.getString( "ModelingSystemServiceImpl.ModelingSystems.title.txt" ) );
            throw new MimPermissionException( MimErrorType.PERMISSION,
                                              Messages.getString( "ModelingSystemServiceImpl.Error.NoPermissionToDeleteModelingSytems.txt" ),
                                              Arrays.asList( detailsJson ) );
        }

        TransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus status = this.transactionManager.getTransaction( def );

        // Systems are split into rows to remove and rows to keep but unload; both lists are
        // applied in bulk only after every system's sub-entities have been deleted.
        List<Integer> deleteIds = new ArrayList<>( );
        List<Integer> updateIds = new ArrayList<>( );

        try {
            for ( int modelingSystemId : ids ) {
                ModelingSystemRep modelingSystem = null;
                try {
                    // Full entity depth is needed so the maps below carry their model groups,
                    // models and mitigation entries. A system that is no longer found is logged
                    // and skipped rather than failing the batch.
                    modelingSystem = getModelingSystem( modelingSystemId, true );
                } catch ( MimNotFoundException e ) {
                    logger.warn( String.format( "Modeling System for ID=%d submitted for deletion not found.", modelingSystemId ) );
                    continue;
                }

                if ( modelingSystem != null ) {
                    // Example: ids [5, 7] with force false, where 5 is published and 7 is not,
                    // give updateIds [5] and deleteIds [7]; with force true both go to deleteIds.
                    if ( !force ) {
                        if ( modelingSystem.isPublished() ) {
                            updateIds.add( modelingSystemId );
                        } else {
                            deleteIds.add( modelingSystemId );
                        }
                    } else {
                        deleteIds.add( modelingSystemId );
                    }

                    // The rest of the deletions will always be done regardless of "force" value (sub-entities)

                    ModelingSystemEntitiesRep modelingSystemEntities = modelingSystem.getEntities();

                    // Delete model group maps and all children
                    List<ModelGroupMapRep> modelGroupMaps = new ArrayList<>( );
                    // Both the evaluation and the scoring mapping are collected; either one may be
                    // absent.
                    ModelGroupMapRep map = modelingSystemEntities.getModelGroupMapping();
                    if ( map != null )
                        modelGroupMaps.add( map );
                    map = modelingSystemEntities.getScoringModelGroupMapping();
                    if ( map != null ) {
                        modelGroupMaps.add( map );
                    }

                    List<Integer> modelGroupMapIds = new ArrayList<>( );
                    List<Integer> modelGroupIds = new ArrayList<>( );
                    List<Integer> modelIds = new ArrayList<>( );
                    // Group and model ids are deduplicated with contains checks, since one group
                    // can appear in several map entries and one model in several groups. The lists
                    // are rebuilt for each system, so ids shared across systems are not merged.
                    for ( ModelGroupMapRep modelGroupMap : modelGroupMaps ) {
                        modelGroupMapIds.add( modelGroupMap.getId() );
                        Collection<ProductModelGroupRep> productModelGroups = modelGroupMap.getMapEntries();
                        for ( ProductModelGroupRep productModelGroup : productModelGroups ) {
                            ModelGroupRep modelGroup = productModelGroup.getModelGroup();
                            Integer id = modelGroup.getId();
                            if ( !modelGroupIds.contains( id ) ) {
                                modelGroupIds.add( id );
                            }
                            List<ModelGroupModelRep> modelGroupModels = modelGroup.getModelGroupModels();
                            for ( ModelGroupModelRep modelGroupModel : modelGroupModels ) {
                                ModelRep model = modelGroupModel.getModel();
                                id = model.getId();
                                if ( !modelIds.contains( id ) ) {
                                    modelIds.add( id );
                                }
                            }
                        }
                    }

                    // Maps are removed before the groups they reference, and groups before their
                    // models, each call passing true as its second argument.
                    if ( modelGroupMapIds.size() > 0 ) {
                        this.modelGroupMapService.deleteModelGroupMapping( modelGroupMapIds, true );
                    }
                    if ( modelGroupIds.size() > 0 ) {
                        this.modelService.deleteModelGroups( modelGroupIds, true );
                    }
                    if ( modelIds.size() > 0 ) {
                        this.modelService.deleteModels( modelIds, true );
                    }

                    // Delete mitigation map and all children
                    MitigationMapRep mitigationMap = modelingSystemEntities.getMitigationMap();
                    if ( mitigationMap != null ) {
                        // The map is deleted first, then the method programs its entries point to;
                        // the HashSet keeps each method id once even when several entries share a
                        // method.
                        List<Integer> mitigationMapIds = Arrays.asList( mitigationMap.getId() );
                        this.mitigationMapService.deleteMitigationMap( mitigationMapIds, true );

                        HashSet<Integer> methodIds = new HashSet<>( );
                        for ( MitigationMapItemRep entry : mitigationMap.getMapEntries() ) {
                            methodIds.add( entry.getMethod().getId() );
                        }
                        this.mipProgramService.deleteProgramRep( new ArrayList<Integer>(methodIds), true );
                    }


                    // Delete program representations
                    List<Integer> programIds = new ArrayList<>( );
                    // addEntityIdIfPresent skips a missing pre or post execution program, so only
                    // present ones are deleted.
                    addEntityIdIfPresent( programIds, modelingSystemEntities.getPreExecutionProgram() );
                    addEntityIdIfPresent( programIds, modelingSystemEntities.getPostExecutionProgram() );

                    if ( programIds.size() > 0 ) {
                        this.mipProgramService.deleteProgramRep( programIds, true );
                    }

                    List<MipProgramRep> postprocessMethods = modelingSystemEntities.getPostprocessMethods();
                    // Commons CollectionUtils.isEmpty treats null and empty alike, so either case
                    // skips the delete call.
                    if ( !CollectionUtils.isEmpty(postprocessMethods) ) {
                        this.mipProgramService.deleteProgramRep( com.ralnoro.risk.modimp.common.CollectionUtils.getIds(postprocessMethods), true );
                    }
                }
            }

            // Each bulk statement gets one placeholder per id from getInPlaceholdersExpr and binds
            // the ids in list order; the logged count is the row count the database reports.
            if ( deleteIds.size() > 0 ) {
                String deleteSql = "delete from modeling_system where modeling_system_sk in " + SQLHelper.getInPlaceholdersExpr ( deleteIds.size() );
                int count = this.jdbcTemplate.update( deleteSql, deleteIds.toArray() );
                logger.debug( String.format( "Deleted %d modeling systems with ids: %s", count, deleteIds ) );
            }

            if ( updateIds.size() > 0 ) {
                // Published systems without force keep their row and only lose the loaded flag, so
                // they stay listed under published but drop out of the loaded listing.
                String udpateSql = "update modeling_system set loaded_flg = '0' where modeling_system_sk in " + SQLHelper.getInPlaceholdersExpr ( updateIds.size() );
                int count = this.jdbcTemplate.update( udpateSql, updateIds.toArray() );
                logger.debug( String.format( "Updated %d modeling systems with ids: %s", count, updateIds ) );
            }

            this.transactionManager.commit( status );

        } catch ( MimException me ) {
            // Only MimException is handled here: the transaction is rolled back and the error
            // rethrown with the same HTTP status, type and details, but with its message wrapped
            // in the deletion error text.
            logger.error( "Failed to delete modeling systems.", me );
            this.transactionManager.rollback( status );
            String message = MessageFormat.format( Messages.getString( "ModelingSystemServiceImpl.Error.DeletingModelingSystem.fmt" ), me.getMessage() );
            throw new MimException( me.getHttpStatus(), me.getErrorType(), message, me.getDetails() );
        }

    }

    /**
     * Builds the entity set for one system with a separate query per entity kind. A null
     * overrideDepth means BASIC for pre and post execution programs and FLAT for postprocess
     * methods, while FULL switches postprocess methods to a joined query.
     */
    private ModelingSystemEntitiesRep getModelingSystemEntities( int modelingSystemId, @Nullable MipProgramRepMapper.Depth overrideDepth ) {
        ModelingSystemEntitiesRep modelingSystemEntitiesRep = new ModelingSystemEntitiesRep();

        // Get "evaluation" and "scoring" model group mappings
        final String sql = "select model_group_mapping_sk from model_group_mapping where modeling_system_sk = ?";
        List<Integer> mapIds = this.jdbcTemplate.queryForList( sql, new Object[] { modelingSystemId }, Integer.class );
        List<ModelGroupMapRep> modelGroupMappings = new ArrayList<>();
        for ( Integer mapId : mapIds ) {
            // Each mapping is fetched without models; mappings that come back null are dropped.
            ModelGroupMapRep modelGroupMapRep = modelGroupMapService.getModelGroupMappingRep( mapId, ModelDepth.withoutModels );
            if ( modelGroupMapRep != null ) {
                modelGroupMappings.add( modelGroupMapRep );
            }
        }
        for ( ModelGroupMapRep modelGroupMappingRep : modelGroupMappings ) {
            // Kinds other than evaluation and scoring are ignored, and if two mappings share a
            // kind, the later one in the list wins.
            switch ( modelGroupMappingRep.getKind() ) {
                case evaluation:
                    modelingSystemEntitiesRep.setModelGroupMapping( modelGroupMappingRep );
                    break;
                case scoring:
                    modelingSystemEntitiesRep.setScoringModelGroupMapping( modelGroupMappingRep );
                    break;
            }
        }

        // Get mitigation map
        final String mitigationSql = "select mitigation_map_sk from mitigation_map where modeling_system_sk = ?";
        List<Integer> mitigationMapIds = jdbcTemplate.queryForList( mitigationSql, new Object[] { modelingSystemId }, Integer.class );

        // The mitigation map is set only when exactly one row matches; zero or several rows leave
        // it unset.
        if ( mitigationMapIds.size() == 1 ) {
            modelingSystemEntitiesRep.setMitigationMap( mitigationMapService.getMitigationMapRep( mitigationMapIds.get(0)) );
        }

        // Get pre and post execution programs
        String pppSql = "select * from mip_program where modeling_system_sk = ? order by type_cd";
        // All programs of the system are read, but only the pre and post execution types are kept
        // below; if a type repeats, the last row read wins.
        MipProgramRepMapper programRepMapper = new MipProgramRepMapper( overrideDepth == null ? MipProgramRepMapper.Depth.BASIC : overrideDepth );
        programRepMapper.setInitializeModelingSystemField( false );
        List<MipProgramRep> programs = this.jdbcTemplate.query( pppSql, new Object[] { modelingSystemId }, programRepMapper );
        for ( MipProgramRep programRep : programs ) {
            switch ( programRep.getType() ) {
                case preExecutionProgram:
                    modelingSystemEntitiesRep.setPreExecutionProgram( programRep );
                    break;
                case postExecutionProgram:
                    modelingSystemEntitiesRep.setPostExecutionProgram( programRep );
                    break;
            }
        }
        // Get Postprocess Method MipProgramRep objects, sorted by sequence
        List<MipProgramRep> postprocessMethodProgramReps;
        // With FULL, the query joins output variables, the owning system and program references,
        // limits rows to type postprocessMethod, and hands the whole result set to an extractor
        // that includes the sequence values.
        if ( overrideDepth != null && overrideDepth == MipProgramRepMapper.Depth.FULL ) {
            String ppmSql = "select mp.*, ov.*, mpr.sequence_val, ms.modeling_system_nm, ms.modeling_system_version, ms.loaded_flg, ms.published_flg from mip_program mp";
            ppmSql += " left join out_variable ov on (mp.mip_program_sk = ov.mip_program_sk)";
            ppmSql += " left join modeling_system ms on (mp.modeling_system_sk = ms.modeling_system_sk)";
            ppmSql += " left join mip_program_ref mpr on (mp.mip_program_sk = mpr.mip_program_sk and mp.modeling_system_sk = mpr.modeling_system_sk)";
            ppmSql += " where mp.modeling_system_sk = ? and mp.type_cd = 'postprocessMethod' order by sequence_val asc";
            MipProgramRepResultSetExtractor mipProgramRepResultSetExtractor = new MipProgramRepResultSetExtractor();
            mipProgramRepResultSetExtractor.setIncludeSequence( true );
            postprocessMethodProgramReps = this.jdbcTemplate.query( ppmSql, new Object[] { modelingSystemId }, mipProgramRepResultSetExtractor );
        } else {
            // Otherwise an inner join with mip_program_ref on both keys keeps only programs that
            // have a reference row for this system, ordered by sequence; no type filter is applied
            // on this path.
            String ppmSql = "select * from mip_program ppm join mip_program_ref mpr using(mip_program_sk, modeling_system_sk)";
            ppmSql += " where modeling_system_sk = ? order by sequence_val asc";
            MipProgramRepMapper ppmRepMapper = new MipProgramRepMapper( overrideDepth == null ? MipProgramRepMapper.Depth.FLAT : overrideDepth );
            ppmRepMapper.setIncludeSequence( true );
            ppmRepMapper.setInitializeModelingSystemField( false );
            postprocessMethodProgramReps = this.jdbcTemplate.query( ppmSql, new Object[] { modelingSystemId }, ppmRepMapper );
        }
        // An empty result leaves postprocess methods unset rather than setting an empty list.
        if ( postprocessMethodProgramReps.size() > 0 ) {
            modelingSystemEntitiesRep.setPostprocessMethods( postprocessMethodProgramReps );
        }

        return modelingSystemEntitiesRep;
    }


    private static void addEntityIdIfPresent( List<Integer> ids, SecuredMipEntityBase entity ) {
        if ( entity != null ) {
            ids.add( entity.getId() );
        }
    }

    /**
     * Resolves the creator and exporter ids to display names through the proxy service; each
     * lookup calls this on the row it returns.
     */
    private void populateFields( ModelingSystemRep modelingSystem ) {
        modelingSystem.setCreatedByName( this.wipProxyService.getUserDisplayName( modelingSystem.getCreatedBy() ) );
        modelingSystem.setExportedByName( this.wipProxyService.getUserDisplayName( modelingSystem.getExportedBy() ) );
    }

    /**
     * Builds a light copy holding only id, name, version and the formatted label, with links
     * cleared.
     */
    public static ModelingSystemRep createModelingSystemSummary( ModelingSystemRep modelingSystemRep ) {

        ModelingSystemRep copy = new ModelingSystemRep();
        copy.setId( modelingSystemRep.getId() );
        copy.setName( modelingSystemRep.getName() );
        copy.setVersion( modelingSystemRep.getVersion() );
        copy.setLabel( getLabel( modelingSystemRep ) );
        copy.setLinks( (List) null );

        return copy;
    }

    public static String getLabel( ModelingSystemRep modelingSystem ) {
        return getModelingSystemLabel( modelingSystem.getName(), modelingSystem.getVersion() );
    }

    /**
     * The label pattern comes from the message bundle, with name as argument 0 and version as
     * argument 1.
     */
    public static String getModelingSystemLabel( String name, String version ) {
        return MessageFormat.format( Messages.getString( "ModelingSystemServiceImpl.ModelingSystemLabel.fmt" ),
                                     name, version ); // $NON-NLS-1$
    }


}
