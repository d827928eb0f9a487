package com.ralnoro.risk.modimp.services.exportimport.common;


import com.ralnoro.risk.modimp.services.exportimport.DataProvider;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.services.MimDataExportException;
import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.ServiceHelper;
import com.ralnoro.risk.modimp.services.backtestingmetrics.BacktestingMetricsConfigService;
import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackagePairKey;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageService;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageRep;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageSummaryRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.DataImportContentValidator;
import com.ralnoro.risk.modimp.services.exportimport.common.serializers.MipObjectMapper;
import com.ralnoro.risk.modimp.services.exportimport.comparators.PackageContentComparator;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportDataValidationRep;
import com.ralnoro.risk.modimp.services.mitigation.MitigationMapService;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelDepth;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapService;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.runinstance.CashFlowAnalysisService;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.services.timebucket.TimeBucketSchemeService;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;

public abstract class BaseExportImportServiceImpl implements BaseExportImportService
{
  private static final Log logger = LogFactory.getLog( BaseExportImportServiceImpl.class );

  @Autowired
  protected DirectoryService directoryService;

  @Autowired
  protected WorkGroupService workGroupService;

  @Autowired
  protected SessionCachedMvaConnectionFactory sessionCachedMvaConnectionFactory;
  
  @Autowired
  protected MipModelService inventoryService;

  @Autowired
  protected MipProgramService mipProgramService;

  @Autowired
  protected ModelGroupMapService modelGroupMapService;
  
  @Autowired
  protected MitigationMapService mitigationMapService;

  @Autowired
  protected ContentPackageService contentPackageService;

  @Autowired
  protected TimeBucketSchemeService timeBucketSchemeService;
  
  @Autowired
  protected CashFlowAnalysisService cashFlowAnalysisService;
  
  @Autowired
  protected ModelingSystemService modelingSystemService;

  @Autowired
  protected BacktestingMetricsConfigService backtestingMetricsConfigService;

  @Autowired
  protected SessionCachedMvaConnectionFactory sasConnectionFactory;
  
  protected final JdbcTemplate jdbcTemplate;

  protected final PlatformTransactionManager transactionManager;
  
  protected final ObjectMapper objectMapper = new ObjectMapper();

  protected final MipObjectMapper currentMipObjectMapper = new MipObjectMapper( "3.1" );


  protected BaseExportImportServiceImpl(final DataSourceProvider dataSourceProvider, final PlatformTransactionManager transactionManager)
  {
    this.jdbcTemplate = new JdbcTemplate( dataSourceProvider.getDataSource() );
    this.transactionManager = transactionManager;
  }

  /**
   * @return the user id of the current session.
   */
  protected String getUserId()
  {
    return RiskSessionHolder.getSession().getUser().getName();
  }

  /**
   * @return the user display name of the current session.
   */
  protected String getUserDisplayName()
  {
    return RiskSessionHolder.getSession().getUser().getDisplayName();
  }

  /**
   * @return the working work group.
   */
  protected String getWorkingWorkGroup()
  {
    return this.workGroupService.getWorkingWorkGroup();
  }

  /**
   * @param ids map of data type to related ids for export.
   * @param contentType export data content type.
   * @param duplicatesMap container used to detect duplicate entities.
   * @param keylessEntities map of data type to collection of related data for CashFlowAnalysis and BacktestingMetricsConfiguration data types
   * @return export helper MipDataExportHelper object that has all model group and map data required to export
   * @throws MimException if an error occurs from other services.
   */
  public MipDataExportHelper createExportHelper(Map<ExportDataType, List<Integer>> ids, ImportDataContentType contentType,
                                                DuplicateExportEntityContainer duplicatesMap, @Nullable Map<ExportDataType, List<?>> keylessEntities)
  {
    // This is kept outside the mitigation map block so that the mitigation method step below can
    // reuse the maps it fetched.
    List<MitigationMapRep> mitigationMapReps = null;

    MipDataExportHelper exportHelper = new MipDataExportHelper( this, this.directoryService, contentType );

    // Each type is read from ids and skipped when its list is null or empty, so a missing key and
    // an empty list act the same.
    List<Integer> dataTypeIds = ids.get( ExportDataType.modelGroupMap );

    if ( CollectionUtils.isNotEmpty( dataTypeIds ) )
    {
      List<ModelGroupMapRep> mgmReps = this.getModelGroupMaps( exportHelper, dataTypeIds, true, duplicatesMap );
      exportHelper.addModelGroupMaps( mgmReps );
    }

    dataTypeIds = ids.get( ExportDataType.modelGroup );

    if ( CollectionUtils.isNotEmpty( dataTypeIds ) )
    {
      List<ModelGroupRep> mgReps = this.getModelGroups( exportHelper, dataTypeIds, true, duplicatesMap );
      exportHelper.addModelGroups( mgReps );
    }

    dataTypeIds = ids.get( ExportDataType.postProcessMethod );
    if ( CollectionUtils.isNotEmpty( dataTypeIds ) )
    {
      List<MipProgramRep> ppmReps = this.getPrograms( exportHelper, dataTypeIds , ExportDataType.postProcessMethod, true, duplicatesMap );
      exportHelper.addPostprocessMethods( ppmReps );
    }

    dataTypeIds = ids.get( ExportDataType.computedMethod );
    if ( CollectionUtils.isNotEmpty( dataTypeIds ) )
    {
      List<MipProgramRep> cmReps = this.getPrograms( exportHelper, dataTypeIds, ExportDataType.computedMethod, true, duplicatesMap );
      exportHelper.addComputedMethods( cmReps );
    }

    dataTypeIds = ids.get( ExportDataType.preExecutionProgram );
    if ( CollectionUtils.isNotEmpty( dataTypeIds ) )
    {
      List<MipProgramRep> preProgramReps = this.getPrograms( exportHelper, dataTypeIds , ExportDataType.preExecutionProgram, true, duplicatesMap );
      exportHelper.addPreExecutionPrograms( preProgramReps );
    }

    dataTypeIds = ids.get( ExportDataType.postExecutionProgram );
    if ( CollectionUtils.isNotEmpty( dataTypeIds ) )
    {
      List<MipProgramRep> postProgramReps = this.getPrograms( exportHelper, dataTypeIds , ExportDataType.postExecutionProgram, true, duplicatesMap );
      exportHelper.addPostExecutionPrograms( postProgramReps );
    }

    // if content type is modeling system, check for cash flow analysis and backtesting metric configurations
    if ( contentType == ImportDataContentType.modelingSystem && keylessEntities != null )
    {
      if ( keylessEntities.containsKey( ExportDataType.cashFlowAnalysis ) )
      {
        exportHelper.addCashFlowAnalyses( keylessEntities.get( ExportDataType.cashFlowAnalysis ) );
      }

      if ( keylessEntities.containsKey( ExportDataType.backtestingMetricsConfig ) )
      {
        exportHelper.addBacktestingMetricsConfigs( keylessEntities.get( ExportDataType.backtestingMetricsConfig ) );
      }
    }
    
    dataTypeIds = ids.get( ExportDataType.timeBucketScheme );
    if ( CollectionUtils.isNotEmpty( dataTypeIds ) )
    {
      List<TimeBucketSchemeRep> timeBucketSchemeReps = this.getTimeBucketSchemes( exportHelper, dataTypeIds, true, duplicatesMap );
      exportHelper.addTimeBucketSchemes( timeBucketSchemeReps );
    }
    
    // Maps must be fetched before methods because the methods referenced by the maps are gathered
    // from these reps.
    dataTypeIds = ids.get( ExportDataType.mitigationMap );
    if ( CollectionUtils.isNotEmpty( dataTypeIds ) )
    {
      mitigationMapReps = this.getMitigationMaps( exportHelper, dataTypeIds, true, duplicatesMap );
      exportHelper.addMitigationMaps( mitigationMapReps );
    }
    
    dataTypeIds = ids.get( ExportDataType.mitigationMethod );
    if ( CollectionUtils.isNotEmpty( dataTypeIds ) )
    {
      // The ordered method ids are built with maps first: methods in the maps, then the selected
      // ones not already present. For example, maps using 5 and 7 with a selection of 7 and 9 give
      // 5, 7, 9. Contains checks keep each id only once.
      List<Integer> methodsInMapsIds = new ArrayList<>();
      
      if (CollectionUtils.isNotEmpty( mitigationMapReps ) )
      {
        for (MitigationMapRep mitigationMapRep : mitigationMapReps )
        {
          Collection<MitigationMapItemRep> mapItemReps = mitigationMapRep.getMapEntries();
          for ( MitigationMapItemRep mapItemRep : mapItemReps )
          {
            Integer methodInMapId = mapItemRep.getMethod().getSk();
            if ( !methodsInMapsIds.contains( methodInMapId ) )
            {
              methodsInMapsIds.add( methodInMapId );
            }
          }
        }
      }
      
      List<Integer> allMitigationMethodIds = new ArrayList<>();
      allMitigationMethodIds.addAll( methodsInMapsIds );
      
      // If the method was not associated with a map, add it from the user's selection
      for (Integer methodId : dataTypeIds )
      {
        if ( !allMitigationMethodIds.contains( methodId ) )
        {
          allMitigationMethodIds.add( methodId );
        }
      }
      
      List<MipProgramRep> mitigationMethodProgramReps = this.getMitigationMethods( exportHelper, allMitigationMethodIds, true, duplicatesMap );
      exportHelper.addMitigationMethods( mitigationMethodProgramReps );
    }

    // Runs last so that models added to the helper by the earlier steps are checked as well.
    this.checkForDuplicateModels( exportHelper, true, duplicatesMap );

    return exportHelper;
  }

  /**
   * Get the requested program representations.
   *
   * @param exportHelper MipDataExportHelper object used for the export.
   * @param programKeys programs to retrieve.
   * @param dataType type of the programs to retrieve.
   * @param isExport true if the call originated from an export.
   * @param duplicatesMap container used to detect duplicate entities.
   * @return the list of program representations.
   * @throws MimException if an error occurs.
   */
  protected List<MipProgramRep> getPrograms( final MipDataExportHelper exportHelper,
                                             final List<Integer> programKeys,
                                             final ExportDataType dataType,
                                             final boolean isExport,
                                             final DuplicateExportEntityContainer duplicatesMap )
    throws MimException
  {
    MipProgramRep progRep = null;
    List<MipProgramRep> programs = new ArrayList<>();

    // A key that resolves to null is skipped silently; only an exception stops the loop.
    for ( Integer programKey : programKeys )
    {
      progRep = null;

      try
      {
        progRep = this.mipProgramService.getProgramRep( programKey );
        if ( progRep != null )
        {
          String name = progRep.getName();
          boolean duplicatesDetected = duplicatesMap.checkForDuplicate( dataType, name, programKey, exportHelper.getContentType() );
          if ( duplicatesDetected )
          {
            exportHelper.setDuplicatesDetected( true );
          }

          programs.add( progRep );
        }
      }
      catch ( MimException me )
      {
        // An export exception thrown inside the service is passed through as it is. Any other
        // MimException is logged and replaced by an export or import error, depending on isExport.
        if ( me instanceof MimDataExportException )
        {
          throw me;
        }
        logger.error( String.format( "Exception encountered getting %s with key %d during export/import.",
                                     Messages.getDbString( dataType, Locale.getDefault() ),
                                     programKey ),
                      me );

        String errorMsg = handleDataRetrievalException( programKey, dataType, isExport, me );

        if ( isExport )
        {
          throw new MimDataExportException( HttpStatus.BAD_REQUEST, MimErrorType.DATA_EXPORT_ERROR, errorMsg );
        }
        else
        {
          throw new MimDataImportException( HttpStatus.BAD_REQUEST, MimErrorType.DATA_IMPORT_ERROR, errorMsg );
        }
      }
    }

    return programs;
  }

  /**
   * Returns an empty message for data types other than the four program types.
   */
  private String handleDataRetrievalException( final Integer programKey, final ExportDataType dataType,
                                               final Boolean isExport, final MimException me )
  {
    String errorMsg = null;
    switch ( dataType )
    {
      case postProcessMethod:
        errorMsg = isExport
                   ? Messages.getString( "ExportImportServiceImpl.Error.Export.GettingPostprocessMethod.txt" )
                   : Messages.getString( "ExportImportServiceImpl.Error.Import.GettingPostprocessMethod.txt" );
        break;
      case computedMethod:
        errorMsg = isExport
                   ? Messages.getString( "ExportImportServiceImpl.Error.Export.GettingComputedMethod.txt" )
                   : Messages.getString( "ExportImportServiceImpl.Error.Import.GettingComputedMethod.txt" );
        break;
      case preExecutionProgram:
        errorMsg = isExport
                   ? Messages.getString( "ExportImportServiceImpl.Error.Export.GettingPreExecutionProgram.txt" )
                   : Messages.getString( "ExportImportServiceImpl.Error.Import.GettingPreExecutionProgram.txt" );
        break;
      case postExecutionProgram:
        errorMsg = isExport
                   ? Messages.getString( "ExportImportServiceImpl.Error.Export.GettingPostExecutionProgram.txt" )
                   : Messages.getString( "ExportImportServiceImpl.Error.Import.GettingPostExecutionProgram.txt" );
        break;
      default:
        errorMsg = "";
        break;
    }

    return errorMsg;
  }

  /**
   * Get the requested model group mapping representations.
   *
   * @param exportHelper MipDataExportHelper object used for the export.
   * @param modelGroupMapKeys model group mappings to retrieve.
   * @param isExport true if the call originated from an export.
   * @param duplicatesMap container used to detect duplicate entities.
   * @return the list of model group mapping representations.
   * @throws MimException if an error occurs.
   */
  protected List<ModelGroupMapRep> getModelGroupMaps( final MipDataExportHelper exportHelper,
                                                      final List<Integer> modelGroupMapKeys,
                                                      final boolean isExport,
                                                      final DuplicateExportEntityContainer duplicatesMap )
        throws MimException
  {
    List<ModelGroupMapRep> modelGroupMappingReps = new ArrayList<>();

    for ( Integer modelGroupMapKey : modelGroupMapKeys )
    {
      ModelGroupMapRep modelGroupMappingRep = null;
      try
      {
        modelGroupMappingRep = this.modelGroupMapService.getModelGroupMappingRep( modelGroupMapKey, ModelDepth.withModelsAllVars );

        if ( modelGroupMappingRep != null )
        {
          String  name = modelGroupMappingRep.getName();
          boolean duplicatesDetected = duplicatesMap.checkForDuplicate( ExportDataType.modelGroupMap, name, modelGroupMapKey, exportHelper.getContentType() );
          if ( duplicatesDetected )
          {
            exportHelper.setDuplicatesDetected( true );
          }
          modelGroupMappingReps.add( modelGroupMappingRep );
        }
      }
      catch ( MimException me )
      {
        if ( me instanceof MimDataExportException )
        {
          throw me;
        }
        logger.error( String.format( "Exception encountered getting Model Group Map %d during export/import.", modelGroupMapKey ), me );

        if ( isExport )
        {
          String errorMsg = MessageFormat.format( Messages.getString( "ExportImportServiceImpl.Error.Export.GettingModelGroupMap.fmt" ), modelGroupMapKey );
          throw new MimDataExportException( HttpStatus.BAD_REQUEST, errorMsg );
        }
        else
        {
          String errorMsg = MessageFormat.format( Messages.getString( "ExportImportServiceImpl.Error.Import.GettingModelGroupMap.fmt" ), modelGroupMapKey );
          throw new MimDataImportException( errorMsg );
        }
      }
    }

    // This check is always true, since the list is created above.
    if ( modelGroupMappingReps != null )
    {
      // need to swap out the model groups in the model group mapping reps because the
      // mapping rep does not return a full model group rep
      for ( ModelGroupMapRep mgmRep : modelGroupMappingReps )
      {
        Collection<ProductModelGroupRep> productModelGroupReps = mgmRep.getMapEntries();
        for ( ProductModelGroupRep pmgRep : productModelGroupReps )
        {
          ModelGroupRep modelGroupRep = pmgRep.getModelGroup();
          if ( modelGroupRep != null )
          {
            ModelGroupRep modelGroupReplaceRep = null;
            try
            {
              modelGroupReplaceRep = this.getModelGroup(modelGroupRep.getSk() );
            }
            catch (MimException me)
            {
              logger.error( String.format( "Exception encountered getting Model Group %d during export/import.", modelGroupRep.getSk() ), me );
              if ( isExport )
              {
                String errorMsg = MessageFormat.format( Messages.getString( "ExportImportServiceImpl.Error.Export.GettingModelGroup.fmt" ), modelGroupRep.getSk() );
                throw new MimDataExportException( errorMsg );
              }
              else
              {
                String errorMsg = MessageFormat.format( Messages.getString( "ExportImportServiceImpl.Error.Import.GettingModelGroup.fmt" ), modelGroupRep.getSk() );
                throw new MimDataImportException( errorMsg );
              }
            }

            if ( modelGroupReplaceRep != null )
            {
              String name = modelGroupReplaceRep.getName();
              Integer modelGroupKey = modelGroupReplaceRep.getSk();
              boolean duplicatesDetected = duplicatesMap.checkForDuplicate( ExportDataType.modelGroup, name, modelGroupKey, exportHelper.getContentType() );
              if ( duplicatesDetected )
              {
                exportHelper.setDuplicatesDetected( true );
              }

              // The mapping service returns only partial model groups, so each one is replaced
              // with the full rep from getModelGroup.
              pmgRep.setModelGroup( modelGroupReplaceRep );
            }
          }
        }
      }
    }

    return modelGroupMappingReps;
  }

  /**
   * Get the requested model group representations.
   *
   * @param exportHelper MipDataExportHelper object used for the export.
   * @param modelGroupKeys model groups to retrieve.
   * @param isExport true if the call originated from an export.
   * @param duplicatesMap container used to detect duplicate entities.
   * @return the list of model group representations.
   * @throws MimException if an error occurs.
   */
  protected List<ModelGroupRep> getModelGroups( final MipDataExportHelper exportHelper,
                                                final List<Integer> modelGroupKeys,
                                                final boolean isExport,
                                                final DuplicateExportEntityContainer duplicatesMap )
    throws MimException
  {
    List<ModelGroupRep> modelGroupReps = new ArrayList<>();
    List<ModelGroupRep> modelGroupRepsHidden = new ArrayList<>();

    for ( Integer modelGroupKey : modelGroupKeys )
    {
      ModelGroupRep modelGroupRep = null;
      try
      {
        modelGroupRep = this.getModelGroup( modelGroupKey );

        if ( modelGroupRep != null )
        {
          // Hidden groups skip the name check. Instead, if more than one is hidden, they are
          // checked together for duplicate content packages.
          if ( !modelGroupRep.isHidden() )
          {
            String name = modelGroupRep.getName();
            boolean duplicatesDetected = duplicatesMap.checkForDuplicate( ExportDataType.modelGroup, name, modelGroupKey, exportHelper.getContentType() );
            if ( duplicatesDetected )
            {
              exportHelper.setDuplicatesDetected( true );
            }
          }
          else
          {
            modelGroupRepsHidden.add( modelGroupRep );
          }

          modelGroupReps.add( modelGroupRep );
        }
      }
      catch ( MimException me )
      {
        if ( me instanceof MimDataExportException )
        {
          throw me;
        }
        logger.error( String.format( "Exception encountered getting Model Group %d during export/import.", modelGroupKey ), me );
        if ( isExport )
        {
          String errorMsg = MessageFormat.format( Messages.getString( "ExportImportServiceImpl.Error.Export.GettingModelGroup.fmt" ), modelGroupKey );
          throw new MimDataExportException( HttpStatus.BAD_REQUEST, errorMsg );
        }
        else
        {
          String errorMsg = MessageFormat.format( Messages.getString( "ExportImportServiceImpl.Error.Import.GettingModelGroup.fmt" ), modelGroupKey );
          throw new MimDataImportException( errorMsg );
        }
      }
    }

    if ( modelGroupRepsHidden.size() > 1 )
    {
      boolean duplicatePackagesDetected = duplicatesMap.checkForDuplicateModelGroupContentPackages( modelGroupRepsHidden );
      if ( duplicatePackagesDetected )
      {
        exportHelper.setDuplicateHiddenEntitiesDetected( true );
      }
    }

    return modelGroupReps;
  }

  protected void checkForDuplicateModels( final MipDataExportHelper exportHelper, final boolean isExport,
                                          final DuplicateExportEntityContainer duplicatesMap )
    throws MimException
  {
    // An unchecked cast; the entity map is expected to hold ModelRep values under the model key.
    Collection<ModelRep> modelReps = (Collection< ModelRep >)exportHelper.getExportEntityMap().get( ExportDataType.model );
    if ( modelReps != null )
    {
      for ( ModelRep modelRep : modelReps )
      {
        if ( !modelRep.isHidden() )
        {
          // Models are checked for duplicates by model id rather than by display name.
          String name = modelRep.getModelId();
          boolean  duplicatesDetected = duplicatesMap.checkForDuplicate( ExportDataType.model, name, modelRep.getSk(), exportHelper.getContentType() );
          if ( duplicatesDetected )
          {
            exportHelper.setDuplicatesDetected( true );
          }
        }
      }
    }
  }
  
  /**
   * Get the requested mitigation map representations.
   *
   * @param exportHelper MipDataExportHelper object used for the export.
   * @param mitigationMapKeys mitigation maps to retrieve.
   * @param isExport true if the call originated from an export.
   * @param duplicatesMap container used to detect duplicate entities.
   * @return the list of mitigation map representations.
   * @throws MimException if an error occurs.
   */
  protected List<MitigationMapRep> getMitigationMaps( final MipDataExportHelper exportHelper,
                                                      final List<Integer> mitigationMapKeys,
                                                      final boolean isExport,
                                                      final DuplicateExportEntityContainer duplicatesMap )
    throws MimException
  {
    MitigationMapRep mitigationMapRep = null;
    List<MitigationMapRep> mitigationMapReps = new ArrayList<>();

    for ( Integer mitigationMapKey : mitigationMapKeys )
    {
      mitigationMapRep = null;
      
      try
      {
        mitigationMapRep = this.mitigationMapService.getDetailedMitigationMapRep( mitigationMapKey );
        if ( mitigationMapRep != null )
        {
          String name = mitigationMapRep.getName();
          boolean duplicatesDetected = duplicatesMap.checkForDuplicate( ExportDataType.mitigationMap, name, mitigationMapKey, exportHelper.getContentType() );
          if ( duplicatesDetected )
          {
            exportHelper.setDuplicatesDetected( true );
          }
          
          mitigationMapReps.add( mitigationMapRep );
          
          Collection<MitigationMapItemRep> mapEntries = mitigationMapRep.getMapEntries();
          if ( CollectionUtils.isNotEmpty( mapEntries ) )
          {
            for (MitigationMapItemRep mapItemRep : mapEntries )
            {
              // Add the method details
              MipProgramRep methodRep = mapItemRep.getMethod();
              if ( methodRep != null )
              {
                // Function sets are taken from the detailed program because the map's method rep
                // does not carry them. A lookup failure here is handled like a map failure.
                MipProgramRep detailedProgramRep = this.mipProgramService.getProgramRep( methodRep.getSk() );
                if ( detailedProgramRep != null )
                {
                  methodRep.setFunctionSets( detailedProgramRep.getFunctionSets() );
                }
                
                duplicatesDetected = duplicatesMap.checkForDuplicate( ExportDataType.mitigationMethod,
                                                                      methodRep.getName(),
                                                                      methodRep.getSk(),
                                                                      exportHelper.getContentType() );
                if ( duplicatesDetected )
                {
                  exportHelper.setDuplicatesDetected( true );
                }
              }
            }
          }
        }
      }
      catch ( MimException me )
      {
        if ( me instanceof MimDataExportException )
        {
          throw me;
        }
        
        logger.error( String.format( "Exception encountered getting Mitigation Map %d during export/import.", mitigationMapKey ), me );
        if ( isExport )
        {
          String errorMsg = MessageFormat.format( Messages.getString( "ExportImportServiceImpl.Error.Export.GettingMitigationMap.fmt" ), mitigationMapKey );
          throw new MimDataExportException( HttpStatus.BAD_REQUEST, errorMsg );
        }
        else
        {
          String errorMsg = MessageFormat.format( Messages.getString( "ExportImportServiceImpl.Error.Import.GettingMitigationMap.fmt" ), mitigationMapKey );
          throw new MimDataImportException( errorMsg );
        }
      }
    } // end for
    
    return mitigationMapReps;
  }
  
  /**
   * Get the requested mitigation method program representations.
   *
   * @param exportHelper MipDataExportHelper object used for the export.
   * @param mitigationMethodKeys mitigation methods to retrieve.
   * @param isExport true if the call originated from an export.
   * @param duplicatesMap container used to detect duplicate entities.
   * @return the list of program representations.
   * @throws MimException if an error occurs.
   */
  protected List<MipProgramRep> getMitigationMethods( final MipDataExportHelper exportHelper,
                                                      final List<Integer> mitigationMethodKeys,
                                                      final boolean isExport,
                                                      final DuplicateExportEntityContainer duplicatesMap )
    throws MimException
  {
    MipProgramRep mitigationMethodRep = null;
    List<MipProgramRep> mitigationMethodProgramReps = new ArrayList<>();

    for ( Integer mitigationMethodKey : mitigationMethodKeys )
    {
      mitigationMethodRep = null;
      try
      {
        mitigationMethodRep = this.mipProgramService.getProgramRep( mitigationMethodKey );
        if ( mitigationMethodRep != null )
        {
          String name = mitigationMethodRep.getName();
          boolean duplicatesDetected = duplicatesMap.checkForDuplicate( ExportDataType.mitigationMethod, name, mitigationMethodKey, exportHelper.getContentType() );
          if ( duplicatesDetected )
          {
            exportHelper.setDuplicatesDetected( true );
          }

          mitigationMethodProgramReps.add( mitigationMethodRep );
        }
      }
      catch ( MimException me )
      {
        if ( me instanceof MimDataExportException )
        {
          throw me;
        }
        logger.error( String.format( "Exception encountered getting Mitigation Method %d during export/import.", mitigationMethodKey ), me );
        if ( isExport )
        {
          String errorMsg = MessageFormat.format( Messages.getString( "ExportImportServiceImpl.Error.Export.GettingMitigationMethod.fmt" ), mitigationMethodKey );
          throw new MimDataExportException( HttpStatus.BAD_REQUEST, errorMsg );
        }
        else
        {
          String errorMsg = MessageFormat.format( Messages.getString( "ExportImportServiceImpl.Error.Import.GettingMitigationMethod.fmt" ), mitigationMethodKey );
          throw new MimDataImportException( errorMsg );
        }
      }
    } // end for
    
    return mitigationMethodProgramReps;
  }
  
  /**
   * Get the requested time bucket scheme representations.
   *
   * @param exportHelper MipDataExportHelper object used for the export.
   * @param timeBucketSchemeKeys time bucket schemes to retrieve.
   * @param isExport true if the call originated from an export.
   * @param duplicatesMap container used to detect duplicate entities.
   * @return the list of time bucket scheme representations.
   * @throws MimException if an error occurs.
   */
  protected List<TimeBucketSchemeRep> getTimeBucketSchemes( final MipDataExportHelper exportHelper,
                                                            final List<Integer> timeBucketSchemeKeys,
                                                            final boolean isExport,
                                                            final DuplicateExportEntityContainer duplicatesMap )
    throws MimException
  {
    TimeBucketSchemeRep timeBucketSchemeRep = null;
    List<TimeBucketSchemeRep> timeBucketSchemeReps = new ArrayList<>();

    for ( Integer timeBucketSchemeKey : timeBucketSchemeKeys )
    {
      timeBucketSchemeRep = null;
      try
      {
        timeBucketSchemeRep = this.timeBucketSchemeService.getTimeBucketSchemeRep( timeBucketSchemeKey );
        if ( timeBucketSchemeRep != null )
        {
          String name = timeBucketSchemeRep.getName();
          boolean duplicatesDetected = duplicatesMap.checkForDuplicate( ExportDataType.timeBucketScheme, name, timeBucketSchemeKey, exportHelper.getContentType() );
          if ( duplicatesDetected )
          {
            exportHelper.setDuplicatesDetected( true );
          }

          timeBucketSchemeReps.add( timeBucketSchemeRep );
        }
      }
      catch ( MimException me )
      {
        if ( me instanceof MimDataExportException )
        {
          throw me;
        }
        logger.error( String.format( "Exception encountered getting Time Bucket Scheme %d during export/import.", timeBucketSchemeKey ), me );
        if ( isExport )
        {
          String errorMsg = MessageFormat.format( Messages.getString( "ExportImportServiceImpl.Error.Export.GettingTimeBucketScheme.fmt" ), timeBucketSchemeKey );
          throw new MimDataExportException( HttpStatus.BAD_REQUEST, errorMsg );
        }
        else
        {
          String errorMsg = MessageFormat.format( Messages.getString( "ExportImportServiceImpl.Error.Import.GettingTimeBucketScheme.fmt" ), timeBucketSchemeKey );
          throw new MimDataImportException( errorMsg );
        }
      }
    } // end for

    return timeBucketSchemeReps;
  }
  
  @Override
  public ModelGroupMapRep getModelGroupMap( int modelGroupMapKey )
  {
    return this.modelGroupMapService.getModelGroupMappingRep( modelGroupMapKey, ModelDepth.withModelsAllVars );
  }

  @Override
  public ModelGroupRep getModelGroup( int modelGroupKey )
  {
    // Asks for all variables and model group models, so that the export carries the full group.
    List<String> fieldsToGet = Arrays.asList( new String[] { "allVariables", "modelGroupModels" } );
    ModelGroupRep mgRep = this.inventoryService.getModelGroupRep( modelGroupKey, fieldsToGet );
    return mgRep;
  }

  @Override
  public ModelRep getModel( int modelKey )
  {
    return this.inventoryService.getModelRep( modelKey, null );
  }

  @Override
  public MipProgramRep getMipProgramRep( int mipProgramKey )
  {
    return this.mipProgramService.getProgramRep( mipProgramKey );
  }

  @Override
  public MitigationMapRep getMitigationMap( final int mapKey )
  {
    return this.mitigationMapService.getMitigationMapRep( mapKey );
  }

  @Override
  public TimeBucketSchemeRep getTimeBucketScheme( final int timeBucketSchemeKey )
  {
    return this.timeBucketSchemeService.getTimeBucketSchemeRep( timeBucketSchemeKey );
  }

  /**
   * This is an implementation of a {@link DataProvider} that gets the data from a file when it is needed.
   */
  public final class FileBasedImportDataProvider implements DataProvider
  {
    /** Type of data being imported. */
    private final ImportDataContentType contentType;

    /**
     * Overload constructor.
     *
     * @param contentType file based import provider's data type.
     */
    public FileBasedImportDataProvider( final ImportDataContentType contentType )
    {
      this.contentType = contentType;
    }

    /**
     * @see com.ralnoro.risk.modimp.services.exportimport.common.DataProvider#getData(java.lang.String, java.lang.Long)
     */
    @Override
    public byte[] getData( final String name, final Long fileSize )
    {
      // Reads the import file for this provider's content type; the size may be null.
      return BaseExportImportServiceImpl.this.directoryService.readDataImportFile( name, this.contentType, fileSize );
    }

    /**
     * @see com.ralnoro.risk.modimp.services.exportimport.common.DataProvider#getSourceSystem()
     */
    @Override
    public String getSourceSystem()
    {
      // Not Applicable
      return null;
    }
  }

  /**
   *
   * @param importName name of the import data.
   * @param importFullName full name of the import data.
   * @param contentType type of import being imported.
   * @return A DataImportHelper instance for access to extracted importData.
   * @throws MimException if an error occurs.
   */
  protected MipDataImportHelper unpackageImportData( final String importName,
                                                     final String importFullName,
                                                     final ImportDataContentType contentType )
    throws MimException
  {
    return this.unpackageImportData( importName, importFullName, new FileBasedImportDataProvider( contentType ), contentType, null );
  }

  /**
   * Unpackage and validate the import data.
   *
   * @param importName name of the import data.
   * @param importFullname full name of the import data.
   * @param dataProvider provider of the import data.
   * @param contentType type of import being imported.
   * @param loadedData raw byte array of the imported data.
   * @return A DataImportHelper instance for access to extracted importData.
   * @throws MimException if an error occurs.
   */
  protected MipDataImportHelper unpackageImportData( final String importName,
                                                     final String importFullname,
                                                     final @Nonnull DataProvider dataProvider,
                                                     final ImportDataContentType contentType,
                                                     final @Nullable byte[] loadedData )
    throws MimException
  {
    // The helper is built with the working work group and the shared 3.1 object mapper before any
    // data is read.
    MipDataImportHelper importHelper = new MipDataImportHelper( this, this.jdbcTemplate, getWorkingWorkGroup(), false, importName, contentType, this.currentMipObjectMapper );

    try
    {
      byte[] importZipData = null;
      // Data passed in takes priority. The provider is asked only when no bytes are given and a
      // full name is present; otherwise importZipData may stay null.
      if ( loadedData == null && StringUtils.isNotEmpty( importFullname ) )
      {
        importZipData = dataProvider.getData( importFullname, null );
      }
      else
      {
        importZipData = loadedData;
      }

      // Update with the data that was either passed in or retrieved.
      importHelper.setImportZipData( importZipData );

      importHelper.unpackageImportData( importName, dataProvider, contentType );
      new DataImportContentValidator().validateDataImport( importHelper, contentType );
      importHelper.reassembleImportsAndCreateValidations();
    }
    catch ( Exception e )
    {
      logger.error( String.format( "Exception encountered unpackaging import data %s.", importName ), e );

      // Import exceptions pass through unchanged. Any other exception becomes a 500 with a generic
      // invalid-data message naming the import.
      if ( e instanceof MimDataImportException )
      {
        throw (MimDataImportException)e;
      }

      throw new MimDataImportException( HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INVALID_IMPORT_DATA,
                                        MessageFormat.format( Messages.getString( "Common.MessageWithReason.fmt" ),
                                                              Messages.getString( "DataExportImportController.Error.DataCannotBeImported.txt" ),
                                                              MessageFormat.format( Messages.getString( "ExportImportServiceImpl.Error.ImportInvalidData.fmt" ), importName ) ));
    }

    // This check runs outside the try, so an archive that unpacks but holds nothing is reported as
    // a 400 rather than a 500.
    if ( !importHelper.hasImportedData() )
    {
      throw new MimDataImportException( HttpStatus.BAD_REQUEST, MimErrorType.INVALID_IMPORT_DATA,
                                        MessageFormat.format( Messages.getString( "Common.MessageWithReason.fmt" ),
                                                              Messages.getString( "DataExportImportController.Error.DataCannotBeImported.txt" ),
                                                              MessageFormat.format( Messages.getString( "ExportImportServiceImpl.Error.ImportNoData.fmt" ), importName )));
    }

    return importHelper;
  }

  /**
   * Import Content Package Summary JSON file.
   *
   * @param inString string from file containing Content Package Summary JSON
   * @return new ContentPackageSummaryRep
   * @throws MimException
   */
  protected ContentPackageSummaryRep importContentPackageSummary( final String inString ) throws MimException
  {
    TypeReference<ContentPackageSummaryRep> typeRef = new TypeReference<ContentPackageSummaryRep>() {};

    ContentPackageSummaryRep contentPackageSummary = null;
    try
    {
      // The summary is read with the versioned mapper rather than the plain objectMapper field.
      // Only the exception message is logged, not the stack trace.
      contentPackageSummary = this.currentMipObjectMapper.readValue( inString, typeRef );
    }
    catch ( Exception e )
    {
      logger.error( String.format( "Error encountered deserializing content package summary: %s", e.getMessage() ) );
      throw new MimDataImportException( Messages.getString( "ContentPackageExportImportServiceImpl.Error.InternalErrorContentPackageLoad.txt" ) );
    }

    return contentPackageSummary;
  }

  /**
   * Write byte array to data export filename
   *
   * @param stream to write to data export filename.
   * @param exportName filename and path to write to.
   * @param contentType type of import.
   * @throws MimException if an error occurs.
   */
  @Override
  public void writeZipFile( final byte[] stream, final String exportName, final ImportDataContentType contentType ) throws MimException
  {
    try
    {
      this.directoryService.writeDataExportFile( DataExportImportUtil.composeFilename( exportName, contentType.fileExtension ), stream, contentType );
    }
    catch ( Exception e )
    {
      if ( contentType == ImportDataContentType.alaCarte )
      {
        logger.error( String.format( "Error encountered writing export file for data export %s.", exportName ), e );
        throw new MimDataExportException( Messages.getString( "ExportImportServiceImpl.Error.ExportInternalError.txt" ) );
      }
      else if ( contentType == ImportDataContentType.modelingSystem )
      {
        logger.error( String.format( "Error encountered publishing model system for modeling system publish filename %s.", exportName ), e );
        throw new MimDataExportException( Messages.getString( "BaseExportImportServiceImpl.Error.PublishModelingSystemsInternalError.txt" ) );
      }
      else
      {
        logger.error( String.format( "Error encountered writing export file for content package %s.", exportName ), e );
        throw new MimDataExportException( Messages.getString( "ContentPackageExportImportServiceImpl.Error.ExportInternalError.txt" ) );
      }
    }
  }

  /**
   * Import programs of the specified type from the specified importHelper.
   *
   * @param importHelper MipDataImportHelper with the program reps to import.
   * @param programDataType Type of program to import.
   * @param programTypeOverride programType value to which all programs of programDataType should be set before import.  If null, no override.
   * @throws MimException
   */
  protected void importPrograms( final MipDataImportHelper importHelper, final ExportDataType programDataType, @Nullable final MipProgramType programTypeOverride )
    throws MimException
  {
    List<ImportDataValidationRep> validations = importHelper.getValidationsForType( programDataType );
    if ( CollectionUtils.isNotEmpty( validations ) )
    {
      for ( ImportDataValidationRep validation : validations)
      {
        if ( validation.canImport() )
        {
          MipProgramRep programRep = (MipProgramRep) validation.getEntityToImport();

          if ( programRep != null )
          {
            // A key of 0 makes the create call generate a new record rather than write over one
            // named by a key taken from the imported file.
            programRep.setSk( 0 );
            if ( programTypeOverride != null )
            {
              programRep.setType( programTypeOverride );
            }

            // The status is recorded under the name returned by the create call, not the imported
            // name, in case the service changes it.
            MipProgramRep createdProgramRep = this.mipProgramService.createProgramRep( programRep );
            importHelper.updateEntityImportStatus( programDataType, createdProgramRep.getName(), createdProgramRep, null, null );
          }
        }
      }
    }
  }

  /**
   * Import extracted model group mappings.
   *
   * @param importHelper A DataImportHelper instance for access to extracted importData.
   * @throws MimException if an error occurs.
   */
  protected void importModelGroupMaps( final MipDataImportHelper importHelper ) throws MimException
  {
    List<ImportDataValidationRep> validations = importHelper.getValidationsForType( ExportDataType.modelGroupMap );
    if ( CollectionUtils.isNotEmpty( validations ) )
    {
      for ( ImportDataValidationRep validation : validations )
      {
        if ( validation.canImport() )
        {
          ModelGroupMapRep mgm = (ModelGroupMapRep) validation.getEntityToImport();

          if ( mgm != null )
          {
            mgm.setSk( 0 ); // Set key to 0 to ensure new record is generated and avoid risk of mapping
            // based on user provided key.
            ArrayList<MimException> validationResponse = new ArrayList<>();
            ModelGroupMapRep createdModelGroupMappingRep = this.modelGroupMapService.createModelGroupMapping( mgm, validationResponse );
            importHelper.updateEntityImportStatus( ExportDataType.modelGroupMap, createdModelGroupMappingRep.getName(), createdModelGroupMappingRep, null, validationResponse );
          }
        }
      }
    }
  }

  /**
   * Import extracted model groups.
   *
   * @param importHelper A DataImportHelper instance for access to extracted importData.
   * @param newImportedModelGroupNames list of new names to be used to determine if the module and group already exists.
   * @param contentPackage content package to assign to the imported model groups, or null to keep their own.
   * @throws MimException
   */
  protected void importModelGroups( final MipDataImportHelper importHelper, final List<String> newImportedModelGroupNames,
                                    @Nullable final ContentPackageRep contentPackage )
    throws MimException
  {
    List<ImportDataValidationRep> validations = importHelper.getValidationsForType( ExportDataType.modelGroup );
    if ( CollectionUtils.isNotEmpty( validations ) )
    {
      for ( ImportDataValidationRep validation : validations)
      {
        if ( validation.canImport() )
        {
          ModelGroupRep modelGroupRep = (ModelGroupRep) validation.getEntityToImport();
          if ( modelGroupRep != null )
          {
            // Groups are matched on the annotated compare id. A group whose id was already
            // imported in this run is skipped, so a group that appears twice in the file is
            // created only once.
            if ( !newImportedModelGroupNames.contains( modelGroupRep.getAnnotatedCompareId() ) )
            {
              modelGroupRep.setSk( 0 ); // Set key to 0 to ensure new record is generated and avoid risk of mapping
                                        // based on user provided key.
              // Set the update time which will be returned in the create Model Group Rep.
              modelGroupRep.setUpdatedTime( new Timestamp( System.currentTimeMillis() ) );
              // If a content package is given, force the modelGroupRep to use it.
              if ( contentPackage != null )
              {
                modelGroupRep.setContentPackage( contentPackage );
              }
              ModelGroupRep createdModelGroupRep = this.inventoryService.createModelGroup( modelGroupRep );
              // The list is updated in place; later calls that share it also skip this group.
              newImportedModelGroupNames.add( createdModelGroupRep.getAnnotatedCompareId() );
              importHelper.updateEntityImportStatus( ExportDataType.modelGroup, createdModelGroupRep.getAnnotatedCompareId(), createdModelGroupRep, null, null );
            }
          }
        }
      }
    }
  }

  /**
   * Import extracted mitigation methods.
   *
   * @param importHelper A DataImportHelper instance for access to extracted importData.
   * @param newImportedMitigationMethods list of new names to be used to determine if already exists.
   * @throws MimException if an error occurs.
   */
  protected void importMitigationMethods( final MipDataImportHelper importHelper,
                                          final List<MipProgramRep> newImportedMitigationMethods )
    throws MimException
  {
    List<ImportDataValidationRep> validations = importHelper.getValidationsForType( ExportDataType.mitigationMethod );
    if ( CollectionUtils.isNotEmpty( validations ) )
    {
      for ( ImportDataValidationRep validation : validations)
      {
        if ( validation.canImport() )
        {
          MipProgramRep mitigationMethodRep = (MipProgramRep) validation.getEntityToImport();
          
          if ( mitigationMethodRep != null )
          {
            // Matching ignores case, so methods named Foo and foo count as one. Methods the map
            // import has already created are reused rather than created again.
            MipProgramRep alreadyCreated = findCreatedMitigationMethod( mitigationMethodRep.getName(), newImportedMitigationMethods );
            
            if ( alreadyCreated == null )
            { 
              mitigationMethodRep.setSk( 0 ); // Set key to 0 to ensure new record is generated and avoid risk of mapping
                                              // based on user provided key.

              MipProgramRep createdMitigationMethodProgramRep = this.mipProgramService.createProgramRep( mitigationMethodRep );
              importHelper.updateEntityImportStatus( ExportDataType.mitigationMethod, createdMitigationMethodProgramRep.getName(), createdMitigationMethodProgramRep, null, null );
              
              // Adding to the shared list lets importMitigationMaps reuse this method and its new
              // key instead of creating a copy.
              newImportedMitigationMethods.add( createdMitigationMethodProgramRep );
            }
          }
        }
      }
    }
  }
  
  /**
   * Import extracted mitigation map.
   * Mitigation methods of the map items that were not created yet are created here.
   *
   * @param importHelper A DataImportHelper instance for access to extracted importData.
   * @param newImportedMitigationMethods list of new mitigation method names to be used to determine if the mitigation method already exists.
   * @throws MimException
   */
  protected void importMitigationMaps( final MipDataImportHelper importHelper,
                                       final List<MipProgramRep> newImportedMitigationMethods )
    throws MimException
  {
    // Run this after importMitigationMethods with the same list. A map item whose method is not in
    // that list creates the method here.
    List<ImportDataValidationRep> validations = importHelper.getValidationsForType( ExportDataType.mitigationMap );
    if ( CollectionUtils.isNotEmpty( validations ) )
    {
      for ( ImportDataValidationRep validation : validations )
      {
        if ( validation.canImport() )
        {
          MitigationMapRep mitigationMapRep = (MitigationMapRep)validation.getEntityToImport();
          if ( mitigationMapRep != null )
          {
            mitigationMapRep.setSk( 0 ); // Set key to 0 to ensure new record is generated and avoid risk of mapping
                                         // based on user provided key.
            
            for (MitigationMapItemRep mapItemRep : mitigationMapRep.getMapEntries() )
            {
              // Check if this mitigation method has been added already
              MipProgramRep createdMitigationMethodProgram = this.findCreatedMitigationMethod( mapItemRep.getMethod().getName(),
                                                                                               newImportedMitigationMethods );
              if ( createdMitigationMethodProgram == null )
              {
                // If not found, create it now
                mapItemRep.getMethod().setSk( 0 );
                MipProgramRep createdProgram = this.mipProgramService.createProgramRep( mapItemRep.getMethod() );
                // Assign the method rep with sk
                mapItemRep.setMethod( createdProgram );
                newImportedMitigationMethods.add( createdProgram );
              }
              else
              {
                // Use the created mitigation method rep which has the sk that we need
                mapItemRep.setMethod( createdMitigationMethodProgram );
              }
            }
            
            MitigationMapRep createdMitigationMapRep = this.mitigationMapService.createMitigationMap( mitigationMapRep );
            importHelper.updateEntityImportStatus( ExportDataType.mitigationMap, createdMitigationMapRep.getName(), createdMitigationMapRep, null, null );
          } // end if
        } // end if
      } // end for
    } // end if
  }
  
  /**
   * Import extracted time bucket schemes.
   *
   * @param importHelper A DataImportHelper instance for access to extracted importData.
   * @throws MimException
   */
  protected void importTimeBucketSchemes( final MipDataImportHelper importHelper ) throws MimException
  {
    List<ImportDataValidationRep> validations = importHelper.getValidationsForType( ExportDataType.timeBucketScheme );
    if ( CollectionUtils.isNotEmpty( validations ) )
    {
      for ( ImportDataValidationRep validation : validations)
      {
        if ( validation.canImport() )
        {
          TimeBucketSchemeRep timeBucketSchemeRep = (TimeBucketSchemeRep)validation.getEntityToImport();

          if ( timeBucketSchemeRep != null )
          {
            timeBucketSchemeRep.setSk( 0 ); // Set key to 0 to ensure new record is generated and avoid risk of mapping
                                            // based on user provided key.
            ArrayList<MimException> validationResponse = new ArrayList<>();
            TimeBucketSchemeRep createdTimeBucketSchemeRep = this.timeBucketSchemeService.createTimeBucketScheme( timeBucketSchemeRep, validationResponse );
            importHelper.updateEntityImportStatus( ExportDataType.timeBucketScheme, createdTimeBucketSchemeRep.getName(), createdTimeBucketSchemeRep, null, validationResponse );
          }
        }
      }
    }
  }

  /**
   * Import extracted cash flow analysis entities.
   *
   * @param importHelper A DataImportHelper instance for access to extracted importData.
   * @throws MimException
   */
  protected void importCashFlowAnalyses( final MipDataImportHelper importHelper ) throws MimException
  {
    List<ImportDataValidationRep> validations = importHelper.getValidationsForType( ExportDataType.cashFlowAnalysis );
    if ( CollectionUtils.isNotEmpty( validations ) )
    {
      for ( ImportDataValidationRep validation : validations )
      {
        if ( validation.canImport() )
        {
          CashFlowAnalysisRep cashFlowAnalysisRep = (CashFlowAnalysisRep) validation.getEntityToImport();

          if ( cashFlowAnalysisRep != null )
          {
            cashFlowAnalysisRep.setSk( 0 ); // Set key to 0 to ensure new record is generated and avoid risk of mapping based on user provided key.
            TimeBucketSchemeRep timeBucketSchemeRep = cashFlowAnalysisRep.getTimeBucketScheme();
            if ( timeBucketSchemeRep != null )
            {
              // The nested scheme key is zeroed too, so the analysis never refers to a scheme key
              // taken from the source system.
              timeBucketSchemeRep.setSk( 0 );
            }

            CashFlowAnalysisRep createdCashFlowAnalysisRep = this.cashFlowAnalysisService.createCashFlowAnalysis( cashFlowAnalysisRep );
            importHelper.updateEntityImportStatus( ExportDataType.cashFlowAnalysis, createdCashFlowAnalysisRep.getName(), createdCashFlowAnalysisRep, null, new ArrayList<MimException>() );
          }
        }
      }
    }
  }

  /**
   * Import backtesting metrics configuration entities.
   *
   * @param importHelper A DataImportHelper instance for access to extracted importData.
   * @throws MimException
   */
  protected void importBacktestingMetricsConfigurations( final MipDataImportHelper importHelper ) throws MimException
  {
    List<ImportDataValidationRep> validations = importHelper.getValidationsForType( ExportDataType.backtestingMetricsConfig );
    if ( CollectionUtils.isNotEmpty( validations ) )
    {
      for ( ImportDataValidationRep validation : validations )
      {
        if ( validation.canImport() )
        {
          // There is no null check here, unlike the other import methods, so a validation with no
          // entity reaches the create call.
          BacktestingMetricsConfigRep backtestingMetricsConfigRep = (BacktestingMetricsConfigRep) validation.getEntityToImport();
          BacktestingMetricsConfigRep createdBacktestingMetricsConfigRep = this.backtestingMetricsConfigService.createBacktestingMetricsConfiguration( backtestingMetricsConfigRep );
          importHelper.updateEntityImportStatus( ExportDataType.backtestingMetricsConfig, createdBacktestingMetricsConfigRep.getName(), createdBacktestingMetricsConfigRep, null, new ArrayList<MimException>() );
        }
      }
    }
  }

  /**
   * Look for the mitigation method in the list of mitigation methods to search.
   * 
   * @param mitigationMethodName the name of the mitigation method to find.
   * @param programsToSearch list of mitigation method programs to look through.
   * @return the mitigation method program rep if found, null otherwise.
   */
  private MipProgramRep findCreatedMitigationMethod( final String mitigationMethodName, final List<MipProgramRep> programsToSearch )
  {
    // Compares names with toLowerCase on both sides. A null name on either side throws
    // NullPointerException.
    for ( MipProgramRep programRep : programsToSearch )
    {
      if ( programRep.getName().toLowerCase().equals( mitigationMethodName.toLowerCase() ) )
      {
        return programRep;
      }
    }

    return null;
  }

  /**
   * Output the imported data to the log in debug mode.
   *
   * @param importHelper access to extracted importData.
   */
  protected void logImportData( final String importName, final MipDataImportHelper importHelper )
  {
    if ( logger.isDebugEnabled() )
    {
      StringBuilder sb = new StringBuilder( 1000 );

      sb.append(">>>>\n");
      sb.append(String.format( ">>>> Import data in %s", importName ));
      sb.append(">>>>\n");

      Collection<ModelGroupMapRep> mgmReps = importHelper.getModelGroupMaps();
      if ( CollectionUtils.isNotEmpty( mgmReps ) )
      {
        sb.append(">>>> MODEL GROUP MAPPINGS: <<<<\n");
        for ( ModelGroupMapRep mgmRep : mgmReps )
        {
          sb.append( mgmRep.toString() + "\n" );
        }
      }
      Collection<ModelGroupRep> mgReps = importHelper.getModelGroups();
      if ( CollectionUtils.isNotEmpty( mgReps ) )
      {
        sb.append(">>>> MODEL GROUPS: <<<<\n");
        for ( ModelGroupRep mgRep : mgReps )
        {
          sb.append( mgRep.toString() + "\n" );
        }
      }
      Collection<ModelRep> mReps = importHelper.getModels();
      if ( CollectionUtils.isNotEmpty( mReps ) )
      {
        sb.append(">>>> MODELS: <<<<\n");
        for ( ModelRep mRep : mReps )
        {
          sb.append( mRep.toString() + "\n" );
        }
      }
      Collection<MipProgramRep> ppmReps = importHelper.getPostprocessMethods();
      if ( CollectionUtils.isNotEmpty( ppmReps ) )
      {
        sb.append(">>>> POSTPROCESS METHODS: <<<<\n");
        for ( MipProgramRep ppmRep  : ppmReps )
        {
          sb.append( ppmRep.toString() + "\n" );
        }
      }

      Collection<MipProgramRep> preExecutionProgramReps = importHelper.getPreExecutionPrograms();
      if ( CollectionUtils.isNotEmpty( preExecutionProgramReps ) )
      {
        sb.append( ">>>> PRE-EXECUTION PROGRAMS: <<<<\n" );
        for ( MipProgramRep progRep  : preExecutionProgramReps )
        {
          sb.append( progRep.toString() + "\n" );
        }
      }

      Collection<MipProgramRep> postExecutionProgramReps = importHelper.getPostExecutionPrograms();
      if ( CollectionUtils.isNotEmpty( postExecutionProgramReps ) )
      {
        sb.append( ">>>> POST-EXECUTION PROGRAMS: <<<<\n" );
        for ( MipProgramRep progRep  : postExecutionProgramReps )
        {
          sb.append( progRep.toString() + "\n" );
        }
      }

      Collection<MipProgramRep> computedMethodProgramReps = importHelper.getComputedMethods();
      if ( CollectionUtils.isNotEmpty( computedMethodProgramReps ) )
      {
        sb.append(">>>> COMPUTED METHODS: <<<<\n");
        for ( MipProgramRep progRep  : computedMethodProgramReps )
        {
          sb.append( progRep.toString() + "\n" );
        }
      }
      
      Collection<MitigationMapRep> mitigationMapReps = importHelper.getMitigationMaps();
      if ( CollectionUtils.isNotEmpty( mitigationMapReps ) )
      {
        sb.append(">>>> MITIGATION MAPS: <<<<\n");
        for ( MitigationMapRep mitigationMapRepo  : mitigationMapReps )
        {
          sb.append( mitigationMapRepo.toString() + "\n" );
        }
      }
      
      Collection<MipProgramRep> mitigationMethodReps = importHelper.getMitigationMethods();
      if ( CollectionUtils.isNotEmpty( mitigationMethodReps ) )
      {
        sb.append(">>>> MITIGATION METHODS: <<<<\n");
        for ( MipProgramRep progRep  : mitigationMethodReps )
        {
          sb.append( progRep.toString() + "\n" );
        }
      }
      
      Collection<TimeBucketSchemeRep> timeBucketSchemeReps = importHelper.getTimeBucketSchemes();
      if ( CollectionUtils.isNotEmpty( timeBucketSchemeReps ) )
      {
        sb.append(">>>> TIME BUCKET SCHEMES: <<<<\n");
        for ( TimeBucketSchemeRep progRep  : timeBucketSchemeReps )
        {
          sb.append( progRep.toString() + "\n" );
        }
      }

      Collection<CashFlowAnalysisRep> cashFlowAnalysisReps = importHelper.getCashFlowAnalyses();
      if ( CollectionUtils.isNotEmpty( cashFlowAnalysisReps ) )
      {
        sb.append(">>>> CASH FLOW ANALYSES: <<<<\n");
        for ( CashFlowAnalysisRep cfaRep  : cashFlowAnalysisReps )
        {
          sb.append( cfaRep.toString() + "\n" );
        }
      }

      Collection<BacktestingMetricsConfigRep> backtestingMetricsConfigReps = importHelper.getBacktestingMetricsConfigs();
      if ( CollectionUtils.isNotEmpty( backtestingMetricsConfigReps ) )
      {
        sb.append(">>>> BACKTESTING METRICS CONFIGURATIONS: <<<<\n");
        for ( BacktestingMetricsConfigRep cfaRep  : backtestingMetricsConfigReps )
        {
          sb.append( cfaRep.toString() + "\n" );
        }
      }

      Map<ContentPackagePairKey, List<String>> contentNamesMap = importHelper.getImportContentMap();

      if ( MapUtils.isNotEmpty(contentNamesMap) )
      {
        sb.append(">>>> PACKAGE CONTENT FILES: <<<<\n");

        for ( Map.Entry<ContentPackagePairKey, List<String>> packageEntry : contentNamesMap.entrySet() )
        {
          List<String> contentNames = packageEntry.getValue();

          if ( CollectionUtils.isNotEmpty( contentNames) )
          {
            for ( String contentFilename : contentNames)
            {
              sb.append( contentFilename + "\n" );
            }
          }
        }
      }

      sb.append( "<<<<\n" );

      logger.debug( sb.toString() );
    }
  }

  /**
   * @return the file service for the current session's connection.
   */
  protected FileServiceInterface getFileService()
  {
    return ServiceHelper.getFileService( this.sessionCachedMvaConnectionFactory );
  }

  /**
   * This method will check the import for hidden content packages.
   *
   * @param importHelper MipDataImportHelper which is used to hold package names and version.</br>
   *
   * @return List of content packages created.
   *
   * @throws MimException Thrown if there is an exception while importing.
   */
  protected List<String> handleHiddenContent( final MipDataImportHelper importHelper )
  {
    // Returns null when there are no model group validations, and otherwise a list that may be
    // empty. Callers must handle both.
    List<String> createdContentPackages = null;
    
    List<ImportDataValidationRep> validations = importHelper.getValidationsForType( ExportDataType.modelGroup );

    if ( validations != null && CollectionUtils.isNotEmpty( validations ) )
    {
      String packageName;
      String packageVersion;
      ContentPackageRep newPackageRep;
      ContentPackageRep existingPackageRep;

      createdContentPackages = new ArrayList<>();

      for ( ImportDataValidationRep validation : validations)
      {
        // Only hidden model groups have their content packages resolved here; groups that are not
        // hidden are left alone.
        if ( validation.isEntityHidden() )
        {
          ModelGroupRep modelGroupRep = (ModelGroupRep) validation.getEntityToImport();

          if ( modelGroupRep != null )
          {
            packageName = modelGroupRep.getContentPackageName();
            packageVersion = modelGroupRep.getContentPackageVersion();
            existingPackageRep = this.getExistingContentPackage( packageName, packageVersion, false );

            if ( existingPackageRep != null )
            {
              modelGroupRep.setContentPackage( existingPackageRep );
              modelGroupRep.setModelContentPackages( existingPackageRep );

              // When the package already exists, content is rewritten only for modeling system
              // imports, and only if the checksum comparison finds different content.
              if ( importHelper.getContentType() == ImportDataContentType.modelingSystem )
              {
                String contentPackageName = modelGroupRep.getPackageName();
                String contentPackageDirName = DataExportImportUtil.composeContentDirName( packageName, packageVersion );

                DataImportUnzipper unzipper = new DataImportUnzipper();
                // The zip is looked up first under the name-version directory and then under the
                // bare package name, which covers both layouts of the archive.
                Map<String, byte[]> contentMap = unzipper.extractLikeDataFromZipStream( importHelper.getImportZipData(), contentPackageName, contentPackageDirName );

                // If not found, try without the package:
                if ( MapUtils.isEmpty( contentMap ) )
                {
                  contentMap = unzipper.extractLikeDataFromZipStream( importHelper.getImportZipData(), contentPackageName, contentPackageName );
                }

                PackageContentComparator contentComparator = new PackageContentComparator(
                  getContentPackageService(),
                  contentPackageName,
                  contentPackageDirName,
                  ContentPackageType.blackBoxModelGroup,
                  importHelper.getContentType(),
                  contentMap );

                boolean hadExistingContent = contentComparator.checksumContents();

                // Unpack the stash:
                if ( !hadExistingContent )
                {
                  String packagePath = this.directoryService.getContentPackageDirPath( packageName, packageVersion );

                  importHelper.writeZipStreamPackageData( packageName, packageVersion, packagePath, contentMap, this.directoryService, getWorkingWorkGroup() );
                  createFinalContent( packagePath, contentPackageDirName, createdContentPackages );
                }
              }
            }
            else
            {
              // Create ContentPackageSummaryRep:
              ContentPackageSummaryRep summary = new ContentPackageSummaryRep( packageName, packageVersion );
              summary.setPackageType( ContentPackageType.blackBoxModelGroup.name() );
              summary.setDevelopedByOrganization( modelGroupRep.getContentPackageDevelopedBy() );
              summary.setExportDateTime( new Timestamp( System.currentTimeMillis() ) );

              // Create the content package:
              newPackageRep = this.createContentPackage( summary );
              modelGroupRep.setContentPackage( newPackageRep );
              modelGroupRep.setModelContentPackages( newPackageRep );

              String packagePath = this.directoryService.getContentPackageDirPath( packageName, packageVersion );

              String contentPackageDirName = DataExportImportUtil.composeContentDirName( packageName, packageVersion );

              // Update list of created packages so we can roll them back if an error occurs:
              createdContentPackages.add( contentPackageDirName );

              DataImportUnzipper unzipper = new DataImportUnzipper();
              Map<String, byte[]> contentMap = unzipper.extractLikeDataFromZipStream( importHelper.getImportZipData(), packageName, contentPackageDirName );

              // If not found, try without the package:
              if ( MapUtils.isEmpty( contentMap ) )
              {
                contentMap = unzipper.extractLikeDataFromZipStream( importHelper.getImportZipData(), packageName, packageName );
              }

              // Unpack the stash:
              importHelper.writeZipStreamPackageData( packageName, packageVersion, packagePath, contentMap, this.directoryService, getWorkingWorkGroup() );
              createFinalContent( packagePath, contentPackageDirName, createdContentPackages );
            }
          }
        }
      }
    }

    return createdContentPackages;
  }

  protected List<String> handleFunctionSetContent( final MipDataImportHelper importHelper )
  {
    List<String> functionSetNames = importHelper.getFunctionSets();

    if ( CollectionUtils.isNotEmpty( functionSetNames ) )
    {
      DataImportUnzipper unzipper = new DataImportUnzipper( this.currentMipObjectMapper, null );
      // The zip entry prefix is tried with a forward slash first and then with a backslash, so
      // archives built with either path separator are found.
      Map<String, byte[]> importingFunctionSets = unzipper.extractLikeDataFromZipStream( importHelper.getImportZipData(), "", "functions/" );

      // If not found, try with backslash path separators:
      if ( MapUtils.isEmpty( importingFunctionSets ) )
      {
        importingFunctionSets = unzipper.extractLikeDataFromZipStream( importHelper.getImportZipData(), "", "functions\\" );
      }

      Map<String, String> checksums = unzipper.getChecksums( importHelper.getImportZipData() );

      if ( MapUtils.isNotEmpty( importingFunctionSets ) )
      {
        List<String> createdFunctionSets;
        FunctionSetExportImportHelper functionSetHelper = new FunctionSetExportImportHelper( importHelper.getContentType(), this.directoryService,
                                                                                            importingFunctionSets, checksums, importHelper.getFunctionSets(),
                                                                                            getWorkingWorkGroup() );
        createdFunctionSets = functionSetHelper.writeContentForImport();

        return createdFunctionSets;
      }
    }

    // Returns null when there are no function set names or no matching zip entries. Otherwise it
    // returns whatever the helper created.
    return null;
  }

  /**
   * Delete the given function sets. This is a "silent fail": errors are only logged.
   *
   * @param functionSetNames names of the function sets to delete.
   */
  protected void deleteFunctionSets( final List<String> functionSetNames )
  {
    // Failures are logged per file and the loop continues, so one bad name does not stop the
    // remaining deletions.
    final String dirPath = this.directoryService.getDirPath( DirectoryType.INPUT_FUNCTION_SETS );

    for ( String functionSetName : functionSetNames )
    {
      try
      {
        this.directoryService.deleteFile( dirPath, functionSetName );
      }
      catch ( Exception e4 )
      {
        logger.warn( String.format( "Unable to delete function set %s. %s", functionSetName, e4.getMessage() ) );
      }
    }
  }

  /**
   * Submits SAS code that assigns the package directory and its cmpsubs subdirectory as libraries
   * and runs the model dataset macros against them. Any failure is raised as an import exception
   * carrying createdContentPackages, so the caller can roll those packages back.
   */
  protected void createFinalContent( final String contentPackageDirectoryPath, final String packageIdentifier, List<String> createdContentPackages )
  {
    final String rdMethodDataDirPath = this.directoryService.getFastSubDirPath( contentPackageDirectoryPath, "cmpsubs" );
    final String sasCustomCodePath = this.directoryService.getDirPath( DirectoryType.SAS_CUSTOME_CODE );

    StringBuilder sb = new StringBuilder( 100 );
    // Both library paths go through toSasStringLiteral, but sasCustomCodePath below is passed
    // inside %bquote as it stands, so its quoting relies on %bquote alone.
    sb.append( "libname _content " + toSasStringLiteral( contentPackageDirectoryPath ) + ";\n" );
    sb.append( "libname _cmpsubs " + toSasStringLiteral( rdMethodDataDirPath ) + ";\n" );
    sb.append( "%rskmimpl;\n" );
    sb.append( "%rskmimpl_workgroup(rskmimpl_workgroup_path=%bquote(" + sasCustomCodePath + "));\n" );
    sb.append( "%rskmimpl_fix_modelds(rskmimp_model_lib=_content, rskmimp_cmpsubs_lib=_cmpsubs);" );
    String code = sb.toString();

    try
    {
      SubmitSASHelper sasHelper = new SubmitSASHelper( getWorkspaceServiceInterface(), code );
      sasHelper.submitSASCode();
    }
    catch ( Exception e )
    {
      // The original exception is only logged; the thrown exception carries the localized message
      // and the list of created packages instead.
      logger.error( "Failure occurred unpacking and updating the encrypted package content.", e );
      throw new MimDataImportException( HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.CONTENT_UNPACKING_FAILED,
                                        MessageFormat.format( Messages.getString( "ContentPackageExportImportServiceImpl.Error.ContentPackageCannotBeLoaded.fmt" ),
                                                              MessageFormat.format( Messages.getString( "ContentPackageExportImportServiceImpl.Error.Import.ContentsUnpack.fmt" ),
                                                                                    packageIdentifier ) ),
                                        createdContentPackages );
    }
  }

  /**
   * Quote the given value as a single-quoted SAS string literal, doubling any embedded single quotes.
   */
  private static String toSasStringLiteral( final String value )
  {
    // Builds a SAS single-quoted literal; an embedded quote is doubled so the path cannot end the
    // literal early, e.g. O'Brien becomes 'O''Brien'.
    return "'" + StringUtils.replace( value, "'", "''" ) + "'";
  }

  /**
   * Return the existing content package.
   *
   * @param systemName the name of the content package or modeling system to get
   * @param systemVersion the version of the package or system to get
   * @param includeAllEntities true if all content package entities should be returned
   *
   * @return the content package.
   */
  protected ContentPackageRep getExistingContentPackage( final String systemName, final String systemVersion,
                                                         final boolean includeAllEntities )
  {
    ContentPackageRep existingPackageRep = this.contentPackageService.getContentPackage( systemName, systemVersion, includeAllEntities );
    return existingPackageRep;
  }

  /**
   * Create the content package
   */
  protected ContentPackageRep createContentPackage(final ContentPackageSummaryRep summary )
  {
    ContentPackageRep contentPackageRep = this.contentPackageService.createContentPackage( summary );
    return contentPackageRep;
  }

  /**
   * Return a WS and initialize it by logging in.
   *
   * @return the workspace service to use for submitting SAS code.
   * @throws Exception if an error occurs connecting to the workspace service.
   */
  private WorkspaceServiceInterface getWorkspaceServiceInterface() throws Exception
  {
     // get users unique connection from cache.
    WorkspaceServiceInterface wsi = this.sasConnectionFactory.connect( RiskSessionHolder.getSession() );

    return wsi;
  }

  @Override
  public ContentPackageService getContentPackageService()
  {
    return this.contentPackageService;
  }

  /**
   * Return the name of the file in the list whose name equals the given filename, ignoring case, or null if none does.
   */
  protected String isFileInList( String candidate, List<SASFile> sasFiles )
  {
    for ( SASFile sasFile : sasFiles )
    {
      // Matching ignores case, and the name returned is the one stored in the list, not the
      // candidate. A file entry with a null name throws NullPointerException.
      if ( sasFile.getFileName().equalsIgnoreCase( candidate ) )
      {
        return sasFile.getFileName();
      }
    }

    return null;
  }
}
