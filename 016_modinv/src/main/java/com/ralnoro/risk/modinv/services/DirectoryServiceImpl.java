/*
 * Resolves the application's input and output directories on the workspace server and reads model
 * folders and override tables from them. A path is built in two steps: getBaseDir reads the base
 * folder from the session's application properties, using the property tied to the type's input or
 * output parent, and getDirPath appends the subfolder from DIR_MAP. Folder listings use a file
 * service obtained through factory.connect on the current session each time, while override tables
 * are read by SQL through one JdbcTemplate. setConfigurationResolver must have been called before
 * any path lookup, because getBaseDir dereferences the resolver.
 */
package com.ralnoro.risk.modinv.services;

import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.risk.common.config.ConfigurationResolver;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modinv.util.DirectoryHelper;
import com.ralnoro.risk.modinv.util.Messages;
import com.ralnoro.risk.modinv.util.SASFileDirectoryPredicate;
import com.ralnoro.risk.modinv.util.SASFileNameComparator;
import com.ralnoro.risk.modinv.util.SASFileToNameTransformer;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

public class DirectoryServiceImpl
  implements DirectoryService
{

  private static final Logger logger = Logger.getLogger( DirectoryServiceImpl.class );


  private static final String MODINV_INPUT_BASEDIR = "MODINV_INPUT_BASEDIR";
  private static final String MODINV_OUTPUT_BASEDIR = "MODINV_OUTPUT_BASEDIR";

  /**
   * Each DirectoryType constant has one subfolder entry here, and all seven constants are covered.
   * INPUT_MODEL_GROUP and OUTPUT_MODEL_GROUP share the name model_groups but resolve to different
   * folders because their base folders differ.
   */
  private static final Map<DirectoryType, String> DIR_MAP = new HashMap<DirectoryType, String>();

  static {
    DIR_MAP.put( DirectoryType.INPUT_GLOBAL_VARIABLE, "global_variables" );
    DIR_MAP.put( DirectoryType.INPUT_MODEL, "models" );
    DIR_MAP.put( DirectoryType.INPUT_MODEL_OVERRIDES, "overrides" );
    DIR_MAP.put( DirectoryType.INPUT_MODEL_GROUP, "model_groups" );
    DIR_MAP.put( DirectoryType.INPUT_RISK_ENVIRONMENT, "baseenv");
    DIR_MAP.put( DirectoryType.INPUT_CODE_TEMPLATE, "code_templates");

    
    DIR_MAP.put( DirectoryType.OUTPUT_MODEL_GROUP, "model_groups" );
  }

  /**
   * Keys the input or output parent kind to the application property whose value is that base
   * folder's path.
   */
  private static final Map<DirectoryType.ParentDirectoryType, String> PARENT_DIR_PROPERTY_MAP = new HashMap<DirectoryType.ParentDirectoryType, String>();

  static {
    PARENT_DIR_PROPERTY_MAP.put( DirectoryType.ParentDirectoryType.INPUT, MODINV_INPUT_BASEDIR );
    PARENT_DIR_PROPERTY_MAP.put( DirectoryType.ParentDirectoryType.OUTPUT, MODINV_OUTPUT_BASEDIR );
  }

  private SessionCachedMvaConnectionFactory factory;

  /**
   * Created once in the constructor and used for every SQL statement this class runs, including
   * the libname assignment and the override query.
   */
  private final JdbcTemplate sasJdbcTemplate;
  
  
  private ConfigurationResolver configurationResolver;

  /**
   * Creates new instance
   *
   * @param factory The factory to make workspace server connections
   * @param sasDataSource Datasource connecting to sas for jdbc queries
   */
  @Autowired
  protected DirectoryServiceImpl(SessionCachedMvaConnectionFactory factory, DataSource sasDataSource )
  {

    this.factory = factory;
    sasJdbcTemplate = new JdbcTemplate( sasDataSource );
  }
  
  public void setConfigurationResolver ( ConfigurationResolver configurationResolver )
  {
    this.configurationResolver = configurationResolver;
  }

  @Override
  public String getDirPath(DirectoryType directoryType) throws Exception {
    // Example: INPUT_MODEL has an INPUT parent, so the base is the MODINV_INPUT_BASEDIR property
    // value, which DirectoryHelper joins with models.
    String baseDir = getBaseDir( directoryType);
    String subDir = DIR_MAP.get( directoryType );
    return DirectoryHelper.getSubDirsPath(getFileService(), baseDir, subDir );
  }
  
  protected String getBaseDir ( DirectoryType directoryType )
      throws Exception
  {
    Properties applicationProperties =
        configurationResolver.getApplicationProperties( RiskSessionHolder.getSession() );

    // Properties.getProperty returns null when the property is not set, and that null is returned
    // as the base folder.
    String baseDir = applicationProperties.getProperty( PARENT_DIR_PROPERTY_MAP.get( directoryType.getParentDirType() ) );
    
    return baseDir;

  }

  @Override
  public String getSubDirPath(String parentPath, String... subDirs) throws Exception {
    return DirectoryHelper.getSubDirsPath(getFileService(), parentPath, subDirs);
  }

  @Override
  public List<String> getOverrideImportFilenames() throws Exception {
    String path = getDirPath( DirectoryType.INPUT_MODEL_OVERRIDES );
    return DirectoryHelper.getSASTables(path, sasJdbcTemplate);
  }

  @Override
  public Map<String, BigDecimal> getModelOverrides(final String modelOverrideImportTable) throws MimException {

    // The table name is concatenated into the SQL, so only plain SAS names are accepted
    if ( modelOverrideImportTable == null || !modelOverrideImportTable.matches( "[A-Za-z_][A-Za-z0-9_]*" ) )
    {
      // Only names made of letters, digits and underscores that do not start with a digit get past
      // this check. Names such as a.b or 1abc get the same message as a failed query.
      String message =
          String.format( Messages.getString( "DirectoryServiceImpl.Error.InvalidOverrideFile.fmt" ), modelOverrideImportTable );

      throw new MimBadRequestException( MimErrorType.IMPORT_ERROR, message );
    }

    try {
      String overridesDir = getDirPath( DirectoryType.INPUT_MODEL_OVERRIDES );
      // The libname statement assigns the overrides folder to the library reference _MIPMOVR. The
      // select below uses that reference to qualify the table name, so this statement has to run
      // first.
      String modelOverrideLib = "_MIPMOVR";
      sasJdbcTemplate.update( String.format( "libname %s '%s';", modelOverrideLib, overridesDir ) );
      // Example: for table abc this gives select * from  _MIPMOVR.abc.
      String sql = "select * from  " + modelOverrideLib + "." + modelOverrideImportTable ;
      final HashMap<String, BigDecimal> overrideMap = new HashMap<String, BigDecimal>();

      sasJdbcTemplate.query( sql , new RowCallbackHandler() {

        @Override
        public void processRow(ResultSet rs) throws SQLException {

          // Each row must supply model_id and override columns. The id is trimmed and the value is
          // passed through SQLHelper.roundBigDecimal; a repeated id overwrites earlier rows, so
          // the last one read wins.
          String modelId = rs.getString( "model_id" ).trim();
          BigDecimal overrideValue = SQLHelper.roundBigDecimal( rs.getBigDecimal( "override" ) );
          overrideMap.put( modelId, overrideValue );

        }
      });

      return overrideMap;

    }
    catch ( DataAccessException e )
    {
      // A Spring DataAccessException from either SQL statement is reported as a bad request naming
      // the table, while any other failure becomes the internal error below.
      logger.error( "Failed to fetch overrides from " + modelOverrideImportTable, e );
      String message =
          String.format( Messages.getString( "DirectoryServiceImpl.Error.InvalidOverrideFile.fmt" ), modelOverrideImportTable );

      throw new MimBadRequestException( MimErrorType.IMPORT_ERROR, message );
    }
    catch ( Exception e)
    {
      logger.error( "Failed to fetch overrides from " + modelOverrideImportTable, e );
      throw new MimInternalErrorException( Messages.getString( "DirectoryServiceImpl.Error.FailedToFetchOverrides.txt" ) );
    }
  }

  @Override
  public List<String> getModelImportFilenames() throws MimException {
    try {
      String path = getDirPath( DirectoryType.INPUT_MODEL );
      List<SASFile> directoryContent = DirectoryHelper.getDirectoryContent(this.getFileService(), path);
      // Only directories are kept; they are turned into names and sorted with a collator for the
      // session's locale, so the order follows that locale's rules rather than raw character
      // codes.
      CollectionUtils.filter( directoryContent, new SASFileDirectoryPredicate() );
      List<String> filenames = ( List<String> ) CollectionUtils.collect( directoryContent, new SASFileToNameTransformer() );
      Collections.sort( filenames, SASCollatorFactory.createCollator( RiskSessionHolder.getSession().getLocale() ) );
      logger.debug( String.format("Got %d directories for model import: %s", filenames.size(), filenames ) );
      return filenames;
    }
    catch ( Exception e )
    {
      logger.error( "Failed to fetch override import filenames", e );
      throw new MimInternalErrorException( Messages.getString( "DirectoryServiceImpl.Error.CouldNotLoadModelImports.txt" ) );
    }
  }

  /**
   * Gets file service
   * @return The file service
   * @throws Exception if something fails
   */
  protected FileServiceInterface getFileService () throws Exception
  {
    FileServiceInterface fileService = getWorkspaceServiceInterface().getFileService();
    return fileService;
  }

  /**
   * Gets workspace service connection
   * @return The workspace service
   * @throws Exception if something fails
   */
  protected WorkspaceServiceInterface getWorkspaceServiceInterface () throws Exception
  {
    // Connects through the factory for the current session on every call.
    WorkspaceServiceInterface wsi = factory.connect( RiskSessionHolder.getSession() );
    return wsi;
  }

  @Override
  public List<SASFile> getDirectoryContent( String parentDirName ) throws Exception
  {
    // Returns files and directories alike, ordered by SASFileNameComparator for the session's
    // locale. Unlike getModelImportFilenames it does not filter, so callers such as
    // DataLoaderServiceImpl drop non-directories themselves.
    List<SASFile> directoryContent = DirectoryHelper.getDirectoryContent(this.getFileService(), parentDirName);
    Collections.sort( directoryContent, new SASFileNameComparator( RiskSessionHolder.getSession().getLocale() ) );
    return directoryContent;
  }
}
