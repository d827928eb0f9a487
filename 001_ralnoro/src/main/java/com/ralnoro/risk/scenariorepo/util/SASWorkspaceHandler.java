/*
 * Gets the workspace for the current user's risk session and the services reached through it,
 * turning connection failures into one of two application exceptions. Each public getter first
 * calls getWorkspace, which reads the thread's risk session and asks the injected MVA factory for
 * a workspace. The JDBC getter hands that workspace to the JDBC factory, while the file, language
 * and data getters ask the workspace itself. Failures are logged with a tag from getDebugTxt and
 * rethrown: a destroyed cached session or any other error becomes a LocalizedException with one
 * shared message key, and a missing domain identity becomes an AccessDeniedException. Apart from
 * the two injected factories, no state is kept between calls.
 */
package com.ralnoro.risk.scenariorepo.util;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.svcs.authentication.client.MissingIdentityForDomainException;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.ObjectDoesntExistException;
import com.ralnoro.svcs.workspace.client.DataServiceInterface;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.GeneralServiceExceptionHolder;
import com.ralnoro.svcs.workspace.client.LanguageServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;

/**
 * Handle interactions with the SASWorkspaceService
 *
 */
public class SASWorkspaceHandler {
    /**
     * Both factories are field-injected, so the handler has to come from the Spring container;
     * created with new, the fields stay null and every getter ends in a LocalizedException.
     */
    @Autowired
    private SessionCachedMvaConnectionFactory _mvaConnectionFactory;

    @Autowired
    private SessionCachedJdbcConnectionFactory _jdbcFactory;

    static final Log log = LogFactory.getLog(SASWorkspaceHandler.class);

    public SASWorkspaceHandler() {

    }

    /**
     * Nothing is cached here: each call goes through createSASWorkspace again, and whether the
     * same workspace comes back is up to the factory.
     */
    public WorkspaceServiceInterface getWorkspace() {
      return createSASWorkspace();
      
    }

    public WorkspaceServiceInterface createSASWorkspace() {
        WorkspaceServiceInterface wsi = null;
        RiskSession session=RiskSessionHolder.getSession();
        // This check sits outside the try, so a missing session reaches the caller as a plain
        // NullPointerException and is not wrapped in a LocalizedException.
        if(session==null) {
          NullPointerException npe= new NullPointerException();
          log.error("Retrieval of SASWorkspace failed.  The risk session is null.  The SAS Workspace session cannot be created with a null session. "+npe);
          throw npe; 
        }
        // The specific catches come before the general one so that a destroyed session and a
        // missing identity each get their own mapping; anything else, including a null factory,
        // falls through to the generic branch.
        try {
             wsi=_mvaConnectionFactory.connect(session);
        } catch (ObjectDoesntExistException e) { 
            //tried to retrieve a connection on a cached workspace session that has been destroyed
            log.error(getDebugTxt(session) + " Retrieval of SASWorkspace failed.  " +
                    "You are trying to retrieve a connection on a cached " +
                    " SAS Workspace session that has been destroyed. "+e.getMessage(), e);
            throw new LocalizedException("generic.error.connect.drop.txt", e);

        } catch (MissingIdentityForDomainException e) {
            log.error(getDebugTxt(session) + "A failure occured creating the sas workspace " +
                    " instance for this user. " + e.getMessage(), e);
            // The message is empty and the cause carries the detail; callers see an authorization
            // failure here rather than a dropped connection.
            throw new AccessDeniedException("", e);
        } catch (Exception e) {
            log.error(getDebugTxt(session) + " createSASWorkspace failed " + e.getMessage(), e);
            throw new LocalizedException("generic.error.connect.drop.txt", e);
        }
      // This can be null only if the factory returns null, which is why the other getters check
      // for null before using it.
      return wsi;
    }

    public Connection getSASJDBCConnection() {
      WorkspaceServiceInterface wsi = getWorkspace();
      Connection conn=null;
      if(wsi==null) {
        NullPointerException npe= new NullPointerException();
        log.error("createSASJDBCConnection called with a null SAS Workspace session. ", npe);
        throw npe; 
      }
      try {
          // The workspace is passed with a null second argument, so the connection is built from
          // the workspace alone.
          conn = _jdbcFactory.connect(wsi, null);
      } catch (ObjectDoesntExistException e) {           
        //tried to retrieve a connection on a cached workspace session that has been destroyed
        log.error(getDebugTxt(wsi) +"getSASJDBCConnection failed.  " +
             "You are trying to retrieve a JDBC Connection on a SAS Workspace session that " +
             "has been destroyed."+e.getMessage(), e);
         throw new LocalizedException("generic.error.connect.drop.txt",e);
      } catch (Exception e) {
        log.error(getDebugTxt(wsi) +"getSASJDBCConnection failed " +e.getMessage(), e);
        throw new LocalizedException("generic.error.connect.drop.txt",e);
      }
      return conn;
    }
    
    public FileServiceInterface getFileService(){
      WorkspaceServiceInterface wsi = getWorkspace();
      if(wsi==null) {
        log.error("getFileService called with a null SAS Workspace session. ");
        throw new NullPointerException();
      }
      // Holds whatever was caught so that one chain of instanceof checks below can map it; a
      // successful call returns from inside the try, so this is never null once that chain is
      // reached.
      Exception exception=null;
      try {
          return wsi.getFileService();
      } catch (GeneralServiceExceptionHolder gseh) {
        // A holder is unwrapped when its cause is an Exception, so that a destroyed-session or
        // missing-identity exception delivered inside the holder still gets its own mapping. For
        // example, a holder wrapping MissingIdentityForDomainException leads to
        // AccessDeniedException. A holder with no cause, or with an Error as its cause, is mapped
        // as itself.
        if(gseh.getCause()!=null && gseh.getCause() instanceof Exception){
          exception=(Exception) gseh.getCause();
        } else {
          exception=gseh;
        }
      } catch (Exception e) {
        exception=e;
      } 
      //wrap errors 
      if(exception instanceof ObjectDoesntExistException) {          
        //tried to retrieve a connection on a cached workspace session that has been destroyed
        log.error(getDebugTxt(wsi) +"getFileService failed.  " +
             "You are trying to retrieve a File Service on a SAS Workspace session that " +
             "has been destroyed."+exception.getMessage(), exception);
         throw new LocalizedException("generic.error.connect.drop.txt",exception);
      } else if (exception instanceof MissingIdentityForDomainException) {
        log.error(getDebugTxt(wsi) + "A failure occured retrieving the file service interface " +
                " instance for this user. " + exception.getMessage(), exception);
        throw new AccessDeniedException("", exception);
      } else {
        // This branch takes every other exception type. The log call passes only the message, so
        // the stack trace survives only as the cause of the thrown LocalizedException.
        log.error(getDebugTxt(wsi) + "getFileService called failed. "+exception.getMessage());
        throw new LocalizedException("generic.error.connect.drop.txt",exception);
      } 
    }
    

    public LanguageServiceInterface getLanguageService(){
      WorkspaceServiceInterface wsi = getWorkspace();
      if(wsi==null) {
        log.error("getLanguageService called with a null SAS Workspace session. ");
        throw new NullPointerException();
      }
      Exception exception=null;
      try {
        // The request is made with a null argument and follows the same unwrap-and-map steps as
        // getFileService.
        return wsi.getLanguageService(null);
      } catch (GeneralServiceExceptionHolder gseh) {
        if(gseh.getCause()!=null && gseh.getCause() instanceof Exception){
          exception=(Exception) gseh.getCause();
        } else {
          exception=gseh;
        }
      } catch (Exception e) {
        exception=e;
      } 
      //wrap errors 
      if(exception instanceof ObjectDoesntExistException) {          
        //tried to retrieve a connection on a cached workspace session that has been destroyed
        log.error(getDebugTxt(wsi) +"getLanguageService failed.  " +
             "You are trying to retrieve a Language Service on a SAS Workspace session that " +
             "has been destroyed."+exception.getMessage(), exception);
         throw new LocalizedException("generic.error.connect.drop.txt",exception);
      } else if (exception instanceof MissingIdentityForDomainException) {
        log.error(getDebugTxt(wsi) + "A failure occured retrieving the language service interface " +
                " instance for this user. " + exception.getMessage(), exception);
        throw new AccessDeniedException("", exception);
      } else {
        log.error(getDebugTxt(wsi) + "getLanguageService called failed. "+exception.getMessage());
        throw new LocalizedException("generic.error.connect.drop.txt",exception);
      }     
    }

    public DataServiceInterface getDataService() {
        WorkspaceServiceInterface wsi = getWorkspace();
        if(wsi==null) {
          log.error("getLanguageService called with a null SAS Workspace session. ");
          throw new NullPointerException();
        }
        Exception exception=null;
        try {
          // The data service is requested with a null argument and mapped the same way as the file
          // and language services.
          return wsi.getDataService(null);
        } catch (GeneralServiceExceptionHolder gseh) {
          if(gseh.getCause()!=null && gseh.getCause() instanceof Exception){
            exception=(Exception) gseh.getCause();
          } else {
            exception=gseh;
          }
        } catch (Exception e) {
          exception=e;
        } 
        //wrap errors 
        if(exception instanceof ObjectDoesntExistException) {          
          //tried to retrieve a connection on a cached workspace session that has been destroyed
          log.error(getDebugTxt(wsi) +"DataServiceInterface failed.  " +
               "You are trying to retrieve a Data Service on a SAS Workspace session that " +
               "has been destroyed."+exception.getMessage(), exception);
           throw new LocalizedException("generic.error.connect.drop.txt",exception);
        } else if (exception instanceof MissingIdentityForDomainException) {
          log.error(getDebugTxt(wsi) + "A failure occured retrieving the data service interface " +
                  " instance for this user. " + exception.getMessage(), exception);
          throw new AccessDeniedException("", exception);
        } else {
          log.error(getDebugTxt(wsi) + "DataServiceInterface called failed. "+exception.getMessage());
          throw new LocalizedException("generic.error.connect.drop.txt",exception);
        } 
    }

    /**
     * Callers may call this freely: the handler owns no resource, so the workspace is left as the
     * factory holds it.
     */
    public void close() {
        //no op.  There is no resource to close/destroy
    }
    
    /**
     * Builds a tag such as " [ClassName(12345)]   " from the class name and the identity hash, so
     * log lines from one workspace instance can be matched without calling the object's own
     * hashCode. It returns an empty string for null and a single space if building the tag throws.
     */
    private String getDebugTxt(Object obj) {
      if(obj==null) {
        return "";
      }
      String debugTxt=" ";
      try{
       debugTxt=" ["+obj.getClass().getName()+"("+System.identityHashCode(obj)+")]   ";
      }catch(Exception e){
        //don't want this exception to stop things.
      }
      return debugTxt;
    }
    
   
}
