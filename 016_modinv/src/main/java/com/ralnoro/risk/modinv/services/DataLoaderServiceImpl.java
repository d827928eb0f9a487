/*
 * Imports each model folder found under one batch folder of the input models directory and reports
 * which imports succeeded and which failed. Once the batch name passes
 * isRelativeWithoutParentRefs, directoryService resolves and lists the batch folder and plain
 * files are dropped. beanService then imports each remaining subfolder in turn, and a failure in
 * one folder is recorded without stopping the rest.
 */
package com.ralnoro.risk.modinv.services;

import com.ralnoro.risk.modinv.beans.exceptions.MimLoadDataException;
import com.ralnoro.risk.modinv.beans.services.BeanService;
import com.ralnoro.risk.modinv.rest.reps.BatchLoadResultRep;
import com.ralnoro.risk.modinv.rest.reps.LoadStatusRep;
import com.ralnoro.risk.modinv.util.Messages;
import com.ralnoro.risk.modinv.util.SASFileDirectoryPredicate;
import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DataLoaderServiceImpl
  implements DataLoaderService

{

  private static final Log logger = LogFactory.getLog( DataLoaderServiceImpl.class );


  @Autowired
  private BeanService beanService;

  @Autowired
  private DirectoryService directoryService;

  protected DataLoaderServiceImpl ()
  {
  }

  @Override
  public BatchLoadResultRep loadModels ( String loadModelBatchName )
    throws MimException
  {
    logger.debug( "Loading models from " + loadModelBatchName );

    try
    {
      // The name is checked before any path is built. A null name passes, while an absolute name
      // or one with a .. segment is rejected, with the batch name in the error.
      if ( !isRelativeWithoutParentRefs( loadModelBatchName ) )
      {
        throw new MimBadRequestException( MimErrorType.INVALID_PATH, Messages.getString( "Common.Error.InvalidPathOrNoPermissions.txt" ),
            Arrays.asList( new String[] { loadModelBatchName } ) );
      }

      String baseDir = directoryService.getDirPath( DirectoryType.INPUT_MODEL );
      String modelBaseDir = directoryService.getSubDirPath( baseDir, loadModelBatchName );
      List<SASFile> modelDirs = directoryService.getDirectoryContent( modelBaseDir );
      // filter removes non-directories from the list in place, so plain files in the batch folder
      // are skipped.
      CollectionUtils.filter( modelDirs, new SASFileDirectoryPredicate() );

      // A batch folder holding no subfolders is reported as an import error, even if it holds
      // files.
      if ( modelDirs.isEmpty() )
      {
        throw new MimBadRequestException( MimErrorType.IMPORT_ERROR,
            String.format( Messages.getString( "DataLoaderServiceImpl.Error.NoModelFoldersFound.fmt" ),
                loadModelBatchName ) );
      }

      ArrayList<LoadStatusRep> succefulLoadStatuses = new ArrayList<LoadStatusRep>();
      ArrayList<LoadStatusRep> failedLoadStatuses = new ArrayList<LoadStatusRep>();

      for ( SASFile modelDir : modelDirs )
      {

        String modelDirFullPath = directoryService.getSubDirPath( modelBaseDir, modelDir.getFileName() );
        try
        {
          // The load id is the imported model's id on success and the folder name on failure, so
          // each result still names its model.
          String modelId = beanService.importModelFromPath( modelDirFullPath );
          LoadStatusRep itemLoadStatusRep = new LoadStatusRep();
          itemLoadStatusRep.setLoadId( modelId );
          succefulLoadStatuses.add( itemLoadStatusRep );
        }
        catch ( Exception e )
        {
          LoadStatusRep itemLoadStatusRep = new LoadStatusRep();
          itemLoadStatusRep.setLoadId( modelDir.getFileName() );
          String message;
          // A MimLoadDataException wrapping an ImportModelsException reports the inner message,
          // any other MimLoadDataException reports its own, and every other exception gets a
          // generic internal-error text.
          if ( e instanceof MimLoadDataException )
          {
            if ( e.getCause() instanceof ImportModelsException )
            {
              message = e.getCause().getMessage();
            }
            else
            {
              message = e.getMessage();
            }
          }
          else
          {
            message = Messages.getString( "Common.Error.InternalError.txt" );
          }
          itemLoadStatusRep.setMessage( message );
          failedLoadStatuses.add( itemLoadStatusRep );
        }
      }

      BatchLoadResultRep loadResultRep = new BatchLoadResultRep();
      loadResultRep.setSuccessfulLoadStatuses( succefulLoadStatuses );
      loadResultRep.setFailedLoadStatuses( failedLoadStatuses );

      return loadResultRep;

    }
    catch ( MimException mime )
    {

      // Pass this to higher level and let it handle
      throw mime;
    }
    catch ( Exception e )
    {
      // Non-Mim failures, such as those from the directory service, are logged and returned as the
      // same invalid-path error that a rejected name gets.
      logger.error( "Failed to load models", e );
      throw new MimBadRequestException( MimErrorType.INVALID_PATH, Messages.getString( "Common.Error.InvalidPathOrNoPermissions.txt" ),
          Arrays.asList( new String[] { loadModelBatchName } ) );
    }

  }

  /**
   * Splits on both / and \ and compares each trimmed part with .. after rejecting a leading
   * separator. So a/../b and a\ .. \b are rejected, while a/..b passes because ..b is not exactly
   * a parent reference.
   */
  private static boolean isRelativeWithoutParentRefs ( String name )
  {
    if ( name == null )
    {
      return true;
    }
    if ( name.startsWith( "/" ) || name.startsWith( "\\" ) )
    {
      return false;
    }
    for ( String part : name.split( "[/\\\\]" ) )
    {
      if ( "..".equals( part.trim() ) )
      {
        return false;
      }
    }
    return true;
  }

}
