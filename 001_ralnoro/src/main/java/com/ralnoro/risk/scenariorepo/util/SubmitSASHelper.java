package com.ralnoro.risk.scenariorepo.util;

import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.svcs.saslog.client.types.LogLineItem;
import com.ralnoro.svcs.saslog.client.types.LogLineItemList;
import com.ralnoro.svcs.saslog.client.types.LogListSegment;
import com.ralnoro.svcs.saslog.client.types.LogListingDeleteRequest;
import com.ralnoro.svcs.saslog.client.types.SASLogSummary;
import com.ralnoro.svcs.workspace.client.GeneralServiceExceptionHolder;
import com.ralnoro.svcs.workspace.client.LanguageServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FlushLogType;
import com.ralnoro.svcs.workspace.client.types.SetAsync;
import com.ralnoro.svcs.workspace.client.types.SubmitLinesType;
import com.ralnoro.svcs.workspace.client.types.SubmitType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.omg.CORBA.COMM_FAILURE;

/**
 * Provides helper methods to execute SAS code
 * <p>
 * By default this class executes code synchronously.
 * 
 * <p>
 * <b>Usage:</b> <code>
 * SubmitSASHelper helper = new SubmitSASHelper();
 * helper.submitSASCode(lsi, "proc contents data=sasuser._ALL_ nods;run;");
 * if(helper.hasFailed()){
 *   helper.getFailureException();
 *   helper.getSASLog();
 * }
 * </code> 
 * 
 * <p>Messages are written to the logger set with setLogger, or to the logger of this class
 * if none is set.
 * <P>The log level should be set to <b>debug</b> for failures to be logged. 
 * <p>The log level should also be set to <b>trace</b> for submitted code and sas log to 
 * be written.
 */
public class SubmitSASHelper {
  
  protected Exception _runException = null;
  private List<String> _sasLog = new ArrayList<>();
  private List<String> _sasCodeLines = new ArrayList<>();
  private boolean _asyncSet = false;
  private boolean _runFailed = false;
  private boolean _retrieveLog = false;
  private boolean _writeLogAtTrace=true;
  private boolean _communicationError=false;
  private Log _log=null;
  private Exception _traceRouteException=null;

  public SubmitSASHelper() {
  }
  
  /**
   * Returns the SAS code that was submitted
   */
  public List<String> getSubmittedCode() {
    return _sasCodeLines;
  }

  /**
   * Returns the SAS log
   */
  public List<String> getSASLog() {
    return _sasLog;
  }

  /**
   * Returns the exception thrown by failed execution
   * @return null if no failure occurred
   */
  public Exception getFailureException() {
    return _runException;
  }

  /**
   * Determines if the submission has failed
   * <p>Failures occur when the submitted code fails validation or execution
   */
  public boolean hasFailed() {
    return _runException != null || _runFailed;
  }

  
  /**
   * Returns the state of the SAS log retrieval flag
   * @return True if and only if the flag is enabled
   */
  public boolean isRetrieveLogEnabled() {
    return _retrieveLog;
  }
    
  /**
   * Set/clear the SAS log retrieval flag
   * <p>The flag controls whether the SAS log is retrieved for non-failure runs.  For failed runs, 
   * always retrieve the log so that it can be returned if needed.
   * @param enable True if and only if the flag is enabled.
   */
  public void setRetrieveLogEnabled(boolean enable) {
    _retrieveLog = enable;
  }
  
  /**
   * Set the async setting used when submitting to the SAS workspace
   * @param async By default the helper executes code synchronously so the async setting is false
   */
  public void setAsync(boolean async) {
    _asyncSet = async;
  }
  
  /**
   * Return the async setting used when submitting to the SAS workspace
   */
  public boolean isAsync() {
    return _asyncSet;
  }
  
  public void setWriteLogAtTrace(boolean flag){
    _writeLogAtTrace=flag;
  }
  
  public void setLogger(Log log){
    _log=log;
  }
  
  public Log getLogger(){
    if(_log!=null){
      return _log;
    }
    return LogFactory.getLog(getClass());
  }
    
  /**
   * Submits SAS code to the workspace server and executes it
   * @param sasCode SAS code to be executed
   */
  public void submitSASCode(LanguageServiceInterface lsi,String sasCode) throws Exception {
    List<String> codeLines = new ArrayList<>();
    codeLines.add(sasCode);
    submitSASCode(lsi,codeLines);
  }

  /**
   *   Submits SAS lines of code to the workspace server and executes.
   *   @param sasCodeLines an ordered list of SAS code to be executed.
   */
  public void submitSASCode(LanguageServiceInterface lsi, List<String> sasCodeLines) throws Exception {
   
    // the async setting of this helper is applied for the submission;
    // an originally enabled async setting is restored when submit is done
    _sasCodeLines = sasCodeLines;
    _sasLog.clear();
    _runException = null;
    // Failure is assumed until internalSubmit returns normally, so an exception that escapes
    // before that point still leaves hasFailed() true.
    _runFailed = true;
    SubmitLinesType sourceLineHolder = new SubmitLinesType();
    // The submitted lines are copied, so the holder does not share the caller's list.
    List<String> sasCodeLinesList = new ArrayList<>();
    for (String code : _sasCodeLines) {
      sasCodeLinesList.add(code);
    }
    sourceLineHolder.setSourceLine(sasCodeLinesList);
    boolean originalAsyncSetting = false;
    
    try{
      // The server's current async mode is read first so it can be restored in finally. If this
      // call throws, the value stays false and nothing is restored.
      originalAsyncSetting=lsi.getAsync();
      setAsync(lsi, isAsync());  
      
      // This exception is created but not thrown. It records the submitting call stack so
      // writeTraceRouteMsg can attach it when no real exception exists.
      _traceRouteException = new Exception();
      internalSubmit(lsi, sourceLineHolder);
      _runFailed = false;
      return;
      
    }catch( COMM_FAILURE corbaFailure){
      Throwable cause=corbaFailure.getCause();
      // Only an Exception cause can be stored in _runException. Otherwise the COMM_FAILURE itself,
      // a RuntimeException, is stored.
      if(cause==null || ! (cause instanceof Exception)){
        cause = corbaFailure;
      }
      _runException=(Exception)cause;
      _communicationError=true;
      getLogger().error(
          "A communication error occurred submitting the code to the SAS Workspace Server. "
      + cause.getMessage(),cause);
      
      throw new LocalizedException("generic.error.connect.drop.txt", _runException);

    }catch (Exception e) {
      getLogger().error("SAS code submission failed. " + e.getMessage(), e);
      _runException = e;
    
    }finally {
      // Log processing must never mask the submit outcome, so anything it throws, including
      // Errors, is discarded.
      try {
        processSASLog(lsi);
      } catch (Throwable e) {
      }
      // Restores only when the original mode was async. If the server started synchronous and this
      // helper enabled async, async is left on.
      if(originalAsyncSetting) {
        setAsync(lsi,originalAsyncSetting);
      }
      // hasFailed() is read after processSASLog, so SAS errors found in the log also trigger the
      // rescue code in closeSubmit.
      closeSubmit(lsi, hasFailed());

    }
  }
    
  
  /**
   * Sends the lines to the language service
   */
  
  protected void internalSubmit(LanguageServiceInterface lsi, SubmitLinesType lines) throws GeneralServiceExceptionHolder{
    lsi.submitLines(lines);
  }
  
  
  /**
   * Reads the log summary for the task and marks the run failed if any SAS errors exist. It
   * collects the log lines when needed and always deletes the stored log and listing afterward.
   */
  protected void processSASLog(LanguageServiceInterface lsi) {
    Log log= getLogger();
    SASLogSummary sasLogSummary=null;
    boolean logSetupComplete=false;
    String taskID="";
    
    try {
      try{
        sasLogSummary=lsi.getSASLogSummary();
        if (sasLogSummary != null) {
          taskID=sasLogSummary.getTaskID();
          if(!StringUtils.isEmpty(taskID)){
            logSetupComplete=true;
          } 
        }
      } catch (Exception e) {
        if(_communicationError) {
          //this error will already have been thrown from within submit.  Do not log and additional exceptions
          return;
        }
        log.error("Failed to retrieve sas log "+e.getLocalizedMessage(),e);
        return;
      } finally{
        // This runs in finally, so a missing summary or empty task ID marks the run failed even
        // when no exception occurred. Its return also discards the early returns from the catch
        // block.
        if(!logSetupComplete){
          writeLinesToMidtierLog("\n\n Log setup failed. Submitted SAS \n\n", _sasCodeLines, true);
          _runFailed=true;
          return;
        }
      } 
      
      //if there are any SAS Errors at all, flag as failure. 
      if(sasLogSummary.getSASErrors().getItems().size()!=0){
        _runFailed=true;
      }
      
      //log successful submissions as well as failures (but only send the failures to the web mitier debug log file 
      if(_writeLogAtTrace || _retrieveLog || hasFailed()){
        _sasLog = new ArrayList<>();
        List<LogLineItem> logItems = extractLog(lsi,taskID,sasLogSummary.getNumLogLines());
        for (LogLineItem logItem : logItems) {
          _sasLog.add(logItem.getLine());
        }
      }
      
      if(_writeLogAtTrace || hasFailed()){
        writeLinesToMidtierLog("",_sasLog,_runFailed);
      }
      
      
    } catch (Exception e) {
      if(_communicationError) {
        //this error has already been logged.
        log.error("Could not retrieve SAS Log due to previous workspace service communication failure.");
        return;
      }
      handleLogException(e);
    } finally {
      // Runs on every path, but does nothing when no task ID was obtained.
      removePersistedSASLog(lsi,taskID);
    }
    
  }
  
  //sets the async mode of the language service; failures are ignored
  protected void setAsync(LanguageServiceInterface lsi,boolean async){
    try{
      SetAsync setAsync = new SetAsync();
      setAsync.setAsync(async);
      lsi.setAsync( setAsync );
    }catch(Throwable e){
      //ignore the error and keep the current mode
    }
  }

  /**
   * After a failure, closes unbalanced quotes and comments and ends any open step, so the next
   * submission on this session starts clean. reset() is called on every path, and no error here
   * reaches the caller.
   */
  private void closeSubmit(LanguageServiceInterface languageService, boolean executeFailed) {
    try {
      if (languageService == null) {
        return;
      }
      
      // after a failed run, submit rescue statements that close unbalanced quotes
      // and comments and end any open step, then reset the language service
      try {
        if (executeFailed) {
          try {
          SubmitType codeType = new SubmitType();
          StringBuilder rescueCode=new StringBuilder();
          rescueCode.append(";*'");
          rescueCode.append(";*\"");
          rescueCode.append(";*/;");         
          rescueCode.append("run;");
          rescueCode.append("quit;");
          codeType.setSourceLine( rescueCode.toString() );
          languageService.submit( codeType );
          
          //flush any stray logs if they exist
          try{
              FlushLogType flush = new FlushLogType();
              // Flushes up to 1000 characters of leftover log so the rescue output does not spill
              // into the next run's log.
              flush.setNumCharsRequested( BigInteger.valueOf(1000) );
              languageService.flushLog( flush );
          } catch (Exception e) {
          } 
          
          } catch (Throwable t) {
          }
        }
        languageService.reset();
      } catch (Throwable e) {
      } 
      
    } catch (Throwable e) {
      //discard error. no other clean up items to execute
    } 

  }
 

/**
 * Removes the persisted SAS log and listing of the task
 * @param lsi
 * @param taskID
 */
  protected void removePersistedSASLog(LanguageServiceInterface lsi,String taskID) {
    try{ 
      //clean up stored copy of SAS workspace server log and listing
      if (!StringUtils.isEmpty(taskID)) {
        LogListingDeleteRequest deleteRequest = new LogListingDeleteRequest();
        deleteRequest.setTaskID(taskID);
        deleteRequest.setDeleteListing(true);
        deleteRequest.setDeleteLog(true);
        lsi.deleteSASLogListing(deleteRequest);
      }
    } catch (Exception e) {
    }
  }
  
  /**
   * Get the full SAS log using multiple synchronous calls.
   */
  protected List<LogLineItem> extractLog(LanguageServiceInterface languageService, String taskID, int numLogLines) throws GeneralServiceExceptionHolder{

    // Fetches the log in pages of at most 20000 lines. For example, 45000 lines gives start lines
    // 1, 20001 and 40001. If numLogLines is 0, the loop never runs and the result is empty.
    final int LOG_SLICE_SIZE = 20000;
    ArrayList<LogLineItem> fullLog = new ArrayList<LogLineItem>();
    fullLog.ensureCapacity(numLogLines);

    LogListSegment logListSegment = new LogListSegment();
    logListSegment.setTaskID(taskID);
    int logSliceIncrements = numLogLines;
    if (numLogLines > LOG_SLICE_SIZE) {
      logSliceIncrements = LOG_SLICE_SIZE;
    }
    logListSegment.setLineCount(logSliceIncrements);

    int startLine = 1; // starting index for the next log slice to retrieve

    while (startLine <= numLogLines) {
      // update to correct starting line number
      logListSegment.setStartLine(startLine);
      LogLineItemList logItemList = languageService.getSASLogSegment(logListSegment);
      List<LogLineItem> logItems = logItemList.getItems();
      fullLog.addAll(logItems);
      startLine += logSliceIncrements;

    }
  
    return fullLog;
  }
 
  private void handleLogException(Throwable e) {
    Log log= getLogger(); 
    try {
      if(e!=null){
        log.error(
          "SAS code has been submitted but the sas log could not be obtained.\nError:"+e.getMessage(),e);
      }
      writeLinesToMidtierLog("\n\n Submitted SAS \n\n", _sasCodeLines, true);
      writeLinesToMidtierLog("\n\n Segment of SAS Log read. \n\n",_sasLog, true);
    } catch (Exception e2) {
      log.debug(e2.getMessage(), e2);
    }
  }

  //
  //Writes the lines to the midtier java log in chunks, at debug level for errors
  //(preceded once by the failure message) and at trace level otherwise
  private void writeLinesToMidtierLog(String title, List<String> lines, boolean writeToDebugLog) {
    Log log= getLogger();
    
    boolean singleLine=false;
    // determine if we are writing this at the debug or trace level of logging
    if(writeToDebugLog && log.isDebugEnabled()){
      singleLine=true;
    }else if(log.isTraceEnabled()){
      // At trace level, error output still goes through log.debug. Non-error output goes through
      // log.trace.
      singleLine=writeToDebugLog;
    }else{
      //if we are not going to write anything to the web midtier log 
      //just leave since there is nothing to do.  
      return;
    }
    
    boolean firstLineWritten=false;
    StringBuilder buffer = new StringBuilder();  
    buffer.append(title);
    for (String submittedLine : lines) {
      // Writes the buffer once it passes 5000 characters. A single line longer than that is still
      // written in one piece.
      if(buffer.length()>5000) {
        if(singleLine) {
          if(!firstLineWritten) {
            writeTraceRouteMsg();
            firstLineWritten=true;
          }
          log.debug(buffer);
        } else {
          log.trace(buffer);
        }    
        
        // The title is appended and then cleared by setLength(0), so later chunks carry no title.
        buffer.append(title);
        buffer.setLength(0);
      }
      buffer.append('\n');
      buffer.append(submittedLine);
    }
  
    if(buffer.length()>0) {
      if(singleLine) {
        if(!firstLineWritten) {
          writeTraceRouteMsg();
          firstLineWritten=true;
        }
        log.debug(buffer);
      }else{
        log.trace(buffer);
      }
    }
  }

  /**
   * Logs at error level with the run exception if there is one. Otherwise it uses the submit-time
   * stack marker with "Unknown Cause.".
   */
  private void writeTraceRouteMsg() {
    Exception traceRoute=_traceRouteException;
    String msg="Unknown Cause.";
    String exceptionName="";
    if(_runException!=null) {
      traceRoute=_runException;
      msg=_runException.getMessage();
      exceptionName=_runException.getClass().getName();
    }
    Log log= getLogger();
    log.error("SAS code submission failed. "+exceptionName+"  "+ msg,traceRoute);      
  }

}
