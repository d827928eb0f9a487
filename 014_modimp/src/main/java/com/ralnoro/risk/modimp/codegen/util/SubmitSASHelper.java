/*
 * Submits a block of SAS code to a workspace server's language service and keeps the resulting
 * log, exposing it as full text, error-only text, warning-only text or copied line items.
 * submitSASCode locks the shared workspace service, sends the listing options first when the
 * session flag is unset, then sends the caller's code. Each internal submission gets a language
 * service, submits, reads the log summary, pages the log into fullLog and checks the returned
 * events against a failure list. It then writes the log to log4j, deletes the server-side log and
 * listing, and resets the service. Any failure sets executeFailed, which leads to a rescue
 * submission and a SASSubmitException carrying the code and logs, while a CORBA communication
 * failure is rethrown at once as SASCommunicationException.
 */
package com.ralnoro.risk.modimp.codegen.util;

import com.ralnoro.risk.common.session.SessionUtils;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.saslog.client.types.LineTypeEnum;
import com.ralnoro.svcs.saslog.client.types.LogLineItem;
import com.ralnoro.svcs.saslog.client.types.LogLineItemList;
import com.ralnoro.svcs.saslog.client.types.LogListSegment;
import com.ralnoro.svcs.saslog.client.types.LogListingDeleteRequest;
import com.ralnoro.svcs.saslog.client.types.SASLogSummary;
import com.ralnoro.svcs.workspace.client.GeneralServiceExceptionHolder;
import com.ralnoro.svcs.workspace.client.LanguageServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FlushLogType;
import com.ralnoro.svcs.workspace.client.types.LanguageEventEnum;
import com.ralnoro.svcs.workspace.client.types.LanguageEventEnumList;
import com.ralnoro.svcs.workspace.client.types.LanguageServiceEventsProfileType;
import com.ralnoro.svcs.workspace.client.types.LanguageWorkspaceEvent;
import com.ralnoro.svcs.workspace.client.types.SubmitType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.log4j.Logger;
import org.omg.CORBA.COMM_FAILURE;

public class SubmitSASHelper
  {
    /**
     * Instance logger; writeLogs() with no argument writes here, and writeLogs(Logger) lets a
     * caller route the same output elsewhere.
     */
    private Logger log = Logger.getLogger(SubmitSASHelper.class);

    /**
     * The key is the class name plus a suffix, so the flag that records whether the listing
     * options were sent cannot clash with other session attributes.
     */
    private static final String OPTIONS_INITIALIZED_SESSION_ATTRIBUTE = SubmitSASHelper.class.getName() + ".options.initialized";

    /**
     * Sent once per session flag before the caller's code, through the same internal path, so its
     * log and events are checked like any other submission.
     */
    private static final String SAS_LISTING_OPTIONS = "OPTIONS PAGESIZE=MAX LINESIZE=MAX;";

    /**
     * Per-line size guess used to presize builders: the code length plus 200 for trace output, and
     * lines times 200 in getLogText.
     */
    private static final int LINE_LENGTH_ESTIMATE = 200;

    private static final int BUFFER_INIT_SIZE = 1000;

    private static final String DELIMETER = "\n================================\n";

    /**
     * The %s is filled with the localized start or end label around the full log in writeLogs.
     */
    private static final String FL_DELIMETER = "\n############   %s   ###########\n ";

    /**
     * Submitted by closeSubmit only after a failure; its semicolons, quote and comment closers and
     * run;quit; end any statement, string, comment or step the failed code left open before the
     * service is reset.
     */
    public static final String RESCUE_CODE = ";*';*\";*/;run;quit;";

    /**
     * Static and shared by all instances; it is only incremented when debug logging is on at
     * construction, so tags number debug runs only.
     */
    private static int counter = 0;

    /**
     * Stays empty unless debug logging was on at construction; it is prefixed to log messages to
     * tell concurrent runs apart.
     */
    private String runTag ="";

    /**
     * Replaced by each internal submission and then used by determineIfFailed, extractLog, the log
     * deletion and closeSubmit for that same submission.
     */
    private LanguageServiceInterface languageService = null;

    private final WorkspaceServiceInterface workspaceService;

    // Fields and code to submit, logs
    private final String code;

    /**
     * Null until extractLog runs; while null, getLogText returns a fixed failure text and
     * getLogLines returns an empty list.
     */
    private List<LogLineItem> fullLog = null;

    /**
     * Identifies the server-side log, both for paging it in extractLog and for deleting it
     * afterwards; it stays null if the summary call fails.
     */
    private String logTaskID = null;

    private SASLogSummary logSummary = null;

    // Success and failure flags
    private List<LanguageEventEnum> failureEnums = null;

    /**
     * Set by submit errors, summary errors, failure events or communication failure, and never
     * cleared in this class, so it stays true for any later submission through the same object.
     */
    private boolean executeFailed = false;

    /**
     * With debug on, the pre-increment makes the first debug instance tag "1", the next "2" and so
     * on.
     */
    public SubmitSASHelper(WorkspaceServiceInterface workspaceService, String code)
      {

        this.workspaceService = workspaceService;
        this.code = code;

        if (log.isDebugEnabled())
          runTag = Integer.toString(++counter);
      }

    public String getErrorLog()
      {
        return getLogText(LineTypeEnum.ERROR);
      }

    public String getWarningLog()
      {
        return getLogText(LineTypeEnum.WARNING);
      }

    public String getLog()
      {
        return getLogText(null);
      }

    /**
     * Each item is copied field by field into a new LogLineItem, so setters called on the returned
     * items do not change the entries held in fullLog.
     */
    public List<LogLineItem> getLogLines()
      {
        if (fullLog == null)
          return new ArrayList<>();
        List<LogLineItem> lines = new ArrayList<>(fullLog.size());
        for (int i = 0; i < fullLog.size(); i++)
          {
            LogLineItem li = new LogLineItem();
            LogLineItem fi = fullLog.get(i);
            li.setApplicationName(fi.getApplicationName());
            li.setCarriageControl(fi.getCarriageControl());
            li.setLine(fi.getLine());
            li.setLineNumber(fi.getLineNumber());
            li.setLineType(fi.getLineType());
            li.setMessageType(fi.getMessageType());
            lines.add(li);
          }
        return lines;
      }

    public String getCode()
      {
        return code;
      }

    public void submitSASCode() throws SASSubmitException
      {
        // Locking on the workspace service keeps the options submission, the code submission and
        // their log reads from interleaving with other helpers that share the same service.
        synchronized (workspaceService)
          {
            // The session supplies the flag object, with a fresh false MutableBoolean passed as
            // the default.
            MutableBoolean initializedAttribute = (MutableBoolean) SessionUtils.getSessionAttribute(OPTIONS_INITIALIZED_SESSION_ATTRIBUTE, new MutableBoolean());

            if (!initializedAttribute.booleanValue())
              {
                log.info("Initializing SAS OPTIONS");
                // If the options submission fails, SASSubmitException propagates from here, the
                // flag is not set and the caller's code is never submitted.
                submitSASCodeInternal(SAS_LISTING_OPTIONS);
                initializedAttribute.setValue(true);
              }

            submitSASCodeInternal(code);
          }
      }

    /**
     * Results are not returned; they are left in fullLog, logSummary and executeFailed, and a
     * failure ends in constructError throwing.
     */
    private void submitSASCodeInternal(String code) throws SASSubmitException
      {
        long startTm = System.currentTimeMillis();

        Exception submitFailure = null;
        boolean communicationFailure = false;

        try
          {
            writeCodeToSubmitToMidtierLog(code);

            LanguageServiceEventsProfileType languageEventsProfile = new LanguageServiceEventsProfileType();
            LanguageEventEnumList enumList = new LanguageEventEnumList();
            // Asks for the full event list from getAllTypes, which includes every failure type
            // that determineIfFailed later checks.
            enumList.setItems(getAllTypes());
            languageEventsProfile.setEventTypes(enumList);

            languageService = workspaceService.getLanguageService(languageEventsProfile);

            // This exception is caught by the general handler below; the log steps in finally then
            // fail inside their own catch blocks, and constructError reports this exception as the
            // cause.
            if (languageService == null)
              throw new RuntimeException("The language service is null.  The SAS code submission "
                  + " cannot continue.  This is a fatal error. ");

            languageService.setFlushLogPerStep(false);

            // Build the submit request
            SubmitType codeType = new SubmitType();
            // Set the obj with the sas code
            codeType.setSourceLine(code);

            log.trace(runTag + " submitting...");
            languageService.submit(codeType);
            log.trace(runTag + " done submitting.");

          }
        catch (COMM_FAILURE corbaFailure)
          {// handle COMM_FAILURE here
            // CORBA exceptions often carry no cause, so the exception itself is logged when
            // getCause is null.
            Throwable cause = corbaFailure.getCause();
            if (cause == null)
              cause = corbaFailure;

            log.error(runTag + " A communication error to the SAS Workspace server has occured. The submission could not be completed.", cause);

            communicationFailure = true;
            // This exception passes through the finally block, which skips all log handling and
            // marks failure; closeSubmit and constructError are not reached on this path.
            throw new SASCommunicationException(cause);
          }
        catch (Exception e)
          {
            log.error(runTag + " An error occurred submitting the sas code. " + e.getMessage(), e);
            executeFailed = true;
            // Kept so constructError can report the original submit error rather than any later
            // summary error.
            submitFailure = e;
          }
        finally
          {

            if (!communicationFailure)
              // If communication failed we can't do anything else as it is.
              try
                {
                  try
                    {

                      // Check for errors in the submission
                      logSummary = languageService.getSASLogSummary();
                      // The summary gives both the task ID and the line count needed for paging
                      // the log.
                      logTaskID = logSummary.getTaskID();

                      // The log is captured before events are checked, so the log text is
                      // available even when determineIfFailed marks failure; determineIfFailed
                      // catches its own exceptions.
                      extractLog(logTaskID, logSummary.getNumLogLines());
                      determineIfFailed();

                    }
                  catch (Exception summaryFailure)
                    {
                      executeFailed = true;
                      // The first failure wins: a submit error is kept over a summary error.
                      if (submitFailure == null)
                        submitFailure = summaryFailure;
                      // Each code line is logged with the run tag and a SUBMIT FAILED prefix;
                      // String.valueOf turns a null code into the text "null".
                      log.error(String.valueOf(code).replace("\n", "\n" + runTag + " SUBMIT FAILED:  "));
                    }
                }
              finally
                {// Logs should be written and deleted by all means. This is why
                 // the finally block is here.
                  try
                    {
                      // Runs even when log extraction failed; with fullLog null or empty it only
                      // logs the no-log message that matches the outcome.
                      writeLogs();
                    }
                  catch (Exception e)
                    {
                      log.warn(runTag + " Could not write the sas code submission logs. " + e.getMessage(), e);
                    }

                  // Delete the log and listing held by the workspace server.
                  try
                    {
                      LogListingDeleteRequest logListingDeleteRequest = new LogListingDeleteRequest();

                      // logTaskID may still be null here if the summary call failed, in which case
                      // the delete call is attempted with it anyway and any error is only logged.
                      logListingDeleteRequest.setTaskID(logTaskID);
                      logListingDeleteRequest.setDeleteListing(true);
                      logListingDeleteRequest.setDeleteLog(true);

                      languageService.deleteSASLogListing(logListingDeleteRequest);
                    }
                  catch (Exception e)
                    {
                      log.warn("Failed to delete sas workspace server log listings", e);
                    }
                }
            else
              executeFailed = true;

            long endTm = System.currentTimeMillis();
            // Timing covers the submission and all log handling, but not closeSubmit.
            long timeSpent = (endTm - startTm);

            log.debug("TIMING: sas code execution time: " + (timeSpent) + " ms");
          }

        // Close off the submission code
        closeSubmit();

        // constructError always throws, so a failed submission never returns normally.
        if (executeFailed)
          constructError(submitFailure);

      }

    /**
     * Any returned event whose type is in the failure list sets executeFailed; other events are
     * only traced, and an exception while reading events is logged and leaves the flag unchanged.
     */
    private void determineIfFailed()
      {
        try
          {
            // Check for events that result in an unsure state
            log.trace("SAS Code Submit Checking messages.");
            List<LanguageWorkspaceEvent> events = languageService.getLanguageEvents().getListOfEvents();
            List<LanguageEventEnum> failureTypes = getFailureTypes();
            // An empty or null event list is treated as success and leaves executeFailed
            // unchanged.
            if (events == null || events.size() == 0)
              {
                log.trace("No submit events were returned by the language service.");
                // If there are no logged events, then the submit probably
                // succeeded
                // There's little chance that it blew up and threw no events...
                // pretty safe.
              }
            else
              {
                for (int i = 0; i < events.size(); i++)
                  {
                    LanguageWorkspaceEvent lse = events.get(i);
                    if (failureTypes.contains(lse.getType()))
                      {
                        log.error(runTag + " Lang Service Submit Failure:" + lse.getType());
                        executeFailed = true;
                      }
                    else
                    if (log.isTraceEnabled())
                      {
                        log.trace(runTag + " Lang Service Submit event:" + lse.getType());
                      }

                  }
              }
          }
        catch (Exception e)
          {
            log.error(e.getMessage(), e);
          }
      }

    // Allocate lists, caching for efficiency
    private List<LanguageEventEnum> getFailureTypes()
      {
        // The six failure types are built once per instance and reused on later calls.
        if (failureEnums != null)
          {
            return failureEnums;
          }
        failureEnums = new ArrayList<LanguageEventEnum>();
        failureEnums.add(LanguageEventEnum.ABORT_LIST_LINES);
        failureEnums.add(LanguageEventEnum.ABORT_LOG_LINES);
        failureEnums.add(LanguageEventEnum.GLOBALSTMT_ERROR);
        failureEnums.add(LanguageEventEnum.REMOTE_GLOBALSTMT_ERROR);
        failureEnums.add(LanguageEventEnum.REMOTE_STEP_ERROR);
        failureEnums.add(LanguageEventEnum.STEP_ERROR);
        return failureEnums;
      }

    /**
     * A new list of 19 event types is built on every call and sent as the events profile for the
     * submission.
     */
    private List<LanguageEventEnum> getAllTypes()
      {
        List<LanguageEventEnum> eventEnums = new ArrayList<LanguageEventEnum>();
        eventEnums.add(LanguageEventEnum.DATASTEP_COMPLETE);
        eventEnums.add(LanguageEventEnum.DATASTEP_START);
        eventEnums.add(LanguageEventEnum.GLOBALSTMT_COMPLETE);
        eventEnums.add(LanguageEventEnum.GLOBALSTMT_ERROR);
        eventEnums.add(LanguageEventEnum.PROC_COMPLETE);
        eventEnums.add(LanguageEventEnum.PROC_START);
        eventEnums.add(LanguageEventEnum.STEP_ERROR);
        eventEnums.add(LanguageEventEnum.ABORT_LIST_LINES);
        eventEnums.add(LanguageEventEnum.ABORT_LOG_LINES);
        eventEnums.add(LanguageEventEnum.STEP_LIST_LINES);
        eventEnums.add(LanguageEventEnum.STEP_LOG_LINES);
        eventEnums.add(LanguageEventEnum.SUBMIT_COMPLETE);
        eventEnums.add(LanguageEventEnum.REMOTE_DATASTEP_COMPLETE);
        eventEnums.add(LanguageEventEnum.REMOTE_DATASTEP_START);
        eventEnums.add(LanguageEventEnum.REMOTE_GLOBALSTMT_COMPLETE);
        eventEnums.add(LanguageEventEnum.REMOTE_GLOBALSTMT_ERROR);
        eventEnums.add(LanguageEventEnum.REMOTE_PROC_COMPLETE);
        eventEnums.add(LanguageEventEnum.REMOTE_PROC_START);
        eventEnums.add(LanguageEventEnum.REMOTE_STEP_ERROR);
        return eventEnums;
      }

    /**
     * Does nothing if no language service was obtained; after a failure it first submits
     * RESCUE_CODE and flushes the log, then always attempts reset, and every error along the way
     * is swallowed.
     */
    private void closeSubmit()
      {
        if (languageService == null)
          return;
        try
          {
            if (executeFailed)
              {
                // First close the submit terminator
                try
                  {
                    SubmitType codeType = new SubmitType();
                    // Set the close code
                    codeType.setSourceLine(RESCUE_CODE);

                    languageService.submit(codeType);
                    try
                      {
                        FlushLogType flush = new FlushLogType();
                        // Asks the server to flush up to 1000 characters of log after the rescue
                        // code; the result is not read.
                        flush.setNumCharsRequested(BigInteger.valueOf(1000));
                        languageService.flushLog(flush);
                      }
                    catch (Exception e)
                      {
                        //Nothing to do here
                      }
                  }
                catch (Throwable t)
                  {
                    // Can't fix this, we can't help it.
                  }
              }
            // Close the language service
            languageService.reset();
          }
        catch (Exception e)
          {
            // Can't fix this, we can't help it.
          }
      }

    /**
     * Only runs at trace level; with a run tag, the tag is inserted after each newline, so "a\nb"
     * with tag "3" becomes "a\n3b".
     */
    private void writeCodeToSubmitToMidtierLog(String code)
      {
        if (!log.isTraceEnabled())
          return;

        StringBuilder tracemessage = new StringBuilder(code.length() + LINE_LENGTH_ESTIMATE);
        tracemessage.append("====================\n");
        if (runTag != null && runTag.length() > 0)
          tracemessage.append(code.replace("\n", "\n" + runTag));

        else
          tracemessage.append(code);
        tracemessage.append("\n====================\n");
        log.trace(tracemessage.toString());
      }

    /**
     * Always throws; the exception carries the generic message, the cause, the submitted code and
     * the error, warning and full log texts.
     */
    protected void constructError(Exception submitFailure) throws SASSubmitException
      {
        throw new SASSubmitException(Messages.getString("code_gen.error.genericSASSubmitFailed.txt"), submitFailure, getCode(),
            getErrorLog(), getWarningLog(), getLog());
      }

    public void writeLogs()
      {
        writeLogs(this.log);
      }

    public void writeLogs(Logger log)
      {
        // Without log lines, only a generic failed or succeeded message is written, chosen by
        // executeFailed.
        if (fullLog == null || fullLog.size() == 0)
          {
            log.debug("No logs.");
            if (executeFailed)
              {
                log.error(DELIMETER + "\n" + Messages.getString("code_gen.error.genericSASSubmitFailedNoLog.txt") + '\n'
                    + DELIMETER + "\n\n\n");
              }
            else
              {
                log.debug(DELIMETER + "\n" + Messages.getString("code_gen.info.genericSASSubmitSuceededNoLog.txt") + '\n'
                    + DELIMETER + "\n\n\n");
              }
            return;
          }

        StringBuilder errors = new StringBuilder(BUFFER_INIT_SIZE);
        StringBuilder warnings = new StringBuilder(BUFFER_INIT_SIZE);
        StringBuilder full = new StringBuilder(BUFFER_INIT_SIZE);
        // Debug output of the full log is emitted in chunks of at most about 5000 characters.
        int maxLength = 5000;

        full.append('\n');
        full.append(String.format(FL_DELIMETER, Messages.getString("code_gen.info.sasLogStart.txt")));
        for (int i = 0; i < fullLog.size(); i++)
          {
            LogLineItem li = fullLog.get(i);
            // The buffer is written and cleared before it would exceed maxLength, so each debug
            // message stays near the limit.
            if ((full.length() + li.getLine().length()) > maxLength)
              {
                // Reset the buffer and write to debug
                log.debug(full.toString());
                full.setLength(0);
              }

            String lineTxt = String.format("\n    %s", li.getLine());
            // A single line over maxLength is logged in slices instead of being buffered; a
            // 12000-character line goes out as pieces of 5000, 5000 and 2000.
            if (lineTxt.length() > maxLength)
              {
                // Do NOT add to full
                // Flush anything extra
                log.debug(full.toString());
                full.setLength(0);

                // Log slices of the big line
                String t = lineTxt;
                while (t.length() > 0)
                  {
                    int end = t.length() > maxLength ? maxLength : t.length();
                    String line2 = t.substring(0, end);
                    log.debug(line2);

                    if (end + 1 >= t.length())
                      {
                        t = "";
                      }
                    else
                      {
                        t = t.substring(end);
                      }
                  }
              }
            else
              {
                full.append(lineTxt);
              }

            // Error and warning lines are collected whatever their length, including lines that
            // were sliced above.
            if (LineTypeEnum.ERROR.equals(li.getLineType()))
              {
                errors.append(lineTxt);
              }
            else
            if (LineTypeEnum.WARNING.equals(li.getLineType()))
              {
                warnings.append(lineTxt);
              }
          }

        full.append(String.format(FL_DELIMETER, Messages.getString("code_gen.info.sasLogEnd.txt")));
        log.debug(full);
        if (warnings.length() > 0)
          {
            log.warn(DELIMETER + " " + Messages.getString("code_gen.warning.genericSASSubmit.txt") + ' ' + DELIMETER
                + warnings + DELIMETER + ".\n.\n");
          }
        if (errors.length() > 0)
          {
            log.error(DELIMETER + " " + Messages.getString("code_gen.error.genericSASSubmitFailed.txt") + ' ' + DELIMETER
                + errors + DELIMETER + ".\n.\n");
          }

        // The success message is written only when no error or warning lines were found.
        if (warnings.length() == 0 && errors.length() == 0)
          {
            log.debug(DELIMETER + " " + Messages.getString("code_gen.info.genericSASSubmitSuceeded.txt") + ' ' + DELIMETER + ".\n.\n");
          }

      }

    /**
     * A null type selects every line; otherwise only lines of that type are kept, each preceded by
     * a newline, and an empty log gives an empty string.
     */
    private String getLogText(LineTypeEnum type)
      {
        if (fullLog == null)
          return "Log retrieval failed.";
        StringBuilder sb = new StringBuilder(fullLog.size() * LINE_LENGTH_ESTIMATE);
        for (int i = 0; i < fullLog.size(); i++)
          {
            LogLineItem li = fullLog.get(i);
            String lineTxt = '\n' + li.getLine();
            if (type == null)
              {
                sb.append(lineTxt);
              }
            else
            if (type.equals(li.getLineType()))
              {
                sb.append(lineTxt);
              }
          }
        return sb.toString();
      }

    private void extractLog(String taskID, int numLogLines) throws GeneralServiceExceptionHolder
      {
        fullLog = new ArrayList<LogLineItem>();

        LogListSegment logListSegment = new LogListSegment();
        logListSegment.setTaskID(taskID);

        int logSliceIncrements = numLogLines;
        if (numLogLines > 20000)
          logSliceIncrements = 20000;

        logListSegment.setLineCount(logSliceIncrements);

        int startLine = 1;
        for (; startLine <= numLogLines; startLine = startLine + logSliceIncrements)
          {
            logListSegment.setStartLine(startLine);

            LogLineItemList logItemList = languageService.getSASLogSegment(logListSegment);

            List<LogLineItem> logItems = logItemList.getItems();
            fullLog.addAll(logItems);
          }
      }

    /**
     * Reflects executeFailed, so it stays false once any submission through this object has
     * failed.
     */
    public boolean isSubmitSuccessful()
      {
        return !executeFailed;
      }
  }
