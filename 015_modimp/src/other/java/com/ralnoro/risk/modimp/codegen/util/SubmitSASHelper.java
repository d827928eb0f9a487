package com.ralnoro.risk.modimp.codegen.util;

import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.saslog.client.types.LineTypeEnum;
import com.ralnoro.svcs.saslog.client.types.LogLineItem;
import com.ralnoro.svcs.saslog.client.types.LogLineItemList;
import com.ralnoro.svcs.saslog.client.types.LogListSegment;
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

import org.apache.log4j.Logger;
import org.omg.CORBA.COMM_FAILURE;

public class SubmitSASHelper {

    private Logger log = Logger.getLogger(SubmitSASHelper.class);
    private final static int LINE_LENGTH_ESTIMATE = 200;
    private final static int BUFFER_INIT_SIZE = 1000;
    private final static String DELIMETER = "\n================================\n";
    private final static String FL_DELIMETER = "\n############   %s   ###########\n ";

    private List<LogLineItem> fullLog = null;
    private LanguageServiceInterface languageService = null;
    private WorkspaceServiceInterface workspaceService = null;
    private String code = null;
    private String logTaskID = null;
    private SASLogSummary logSummary = null;
    private List<LanguageEventEnum> failureEnums = null;
    private boolean executeFailed = false;

    private static int counter = 0;
    private String runTag = "";

    public SubmitSASHelper(WorkspaceServiceInterface workspaceService, String code) {
        this.workspaceService = workspaceService;
        this.code = code;

        // track what methods call in...this can easily be removed
        if (log.isDebugEnabled()) {
            // The run tag stays empty unless debug logging was on at construction. It is taken
            // from a static counter that is not synchronized.
            this.runTag = Integer.toString(++counter);
        }
    }

    /**
     * @return the log string for the submit...extracts only the error lines.
     * This should be called after {@see #submitSASCode()}.  If it is called
     * before, "Log retrieval failed." will be returned.
     */
    public String getErrorLog() {
        return getLogText(LineTypeEnum.ERROR);
    }

    /**
     * @return the log string for the submit...extracts only the warning lines.
     * This should be called after {@see #submitSASCode()}.  If it is called
     * before, "Log retrieval failed." will be returned.
     */
    public String getWarningLog() {
        return getLogText(LineTypeEnum.WARNING);
    }

    /**
     * @return the log string for the submit...extracts all lines. This should
     * be called after {@see #submitSASCode()}.  If it is called before,
     * "Log retrieval failed." will be returned.
     */
    public String getLog() {
        return getLogText(null);
    }

    /**
     * Returns a copy of each line item, so callers cannot change the stored log; before extraction
     * it returns an empty list.
     */
    public List<LogLineItem> getLogLines() {
        if (this.fullLog == null) {
            return new ArrayList<LogLineItem>();
        }
        List<LogLineItem> lines = new ArrayList<LogLineItem>(this.fullLog.size());
        for (int i=0; i<this.fullLog.size(); i++) {
            LogLineItem li = new LogLineItem();
            LogLineItem fi = this.fullLog.get(i);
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

    /**
     * @return the code that was submitted
     */
    public String getCode() {
        return this.code;
    }

    /**
     * Submit the code!
     *
     * @throws SASSubmitException if there was an error submitting SAS code to
     * the SAS language server
     * @throws SASCommunicationException if there were any communication errors
     * talking to the SAS Metadata/Workspace server.
     */
    public void submitSASCode() throws SASSubmitException {
        long startTm = System.currentTimeMillis();

        // synchronize to make SURE we don't hit this object instance at the
        // same time by more than one thread (while it is not in a
        // threadsafe condition).
        synchronized (this.workspaceService) {

            Exception submitFailure = null;
            boolean communicationFailure = false;
            try {
                writeCodeToSubmitToMidtierLog(this.code);
                LanguageServiceEventsProfileType languageEventsProfile = new LanguageServiceEventsProfileType();
                LanguageEventEnumList enumList = new LanguageEventEnumList();
                enumList.setItems(getAllTypes());
                languageEventsProfile.setEventTypes(enumList);

                // get a language service and run the code!
                this.languageService = this.workspaceService.getLanguageService(languageEventsProfile);
                // A null language service is raised as an exception and handled by the generic
                // catch below, which marks the run failed. languageService then stays null, so the
                // log-reading step fails into its own catch and closeSubmit returns without
                // resetting.
                if (this.languageService == null) {
                    throw new RuntimeException(
                            "The language service is null.  The "
                                    + "SAS code submission  cannot continue.  This is a fatal error. ");
                }
                this.languageService.setFlushLogPerStep(false);
                SubmitType codeType = new SubmitType();
                codeType.setSourceLine(this.code);
                log.trace(this.runTag + " submitting...");
                this.languageService.submit(codeType);
                log.trace(this.runTag + " done submitting.");

            // handle communication failures
            } catch (COMM_FAILURE corbaFailure) {
                Throwable cause = corbaFailure.getCause();
                if (cause == null) {
                    cause = corbaFailure;
                }
                log.error(this.runTag + " A communication error to the SAS Workspace server has occured. " +
                        " The submission could not be completed." + " " + cause.getMessage(), cause);
                communicationFailure = true;

                // rethrow our communication exception
                throw new SASCommunicationException(cause);
            } catch (Exception e) {

                // technically, we actually do not rethrow, BUT we tell the outside code that there was a failure as well
                log.error(this.runTag + " An error occurred submitting the sas code. " + e.getMessage(), e);
                this.executeFailed = true;
                submitFailure = e;
            } finally {

                // After a communication failure the log summary, log extraction and log writing
                // are skipped, since each needs another round trip to the server; the run is
                // marked failed instead.
                if (!communicationFailure) {

                    // we shouldn't try to grab the logs or do anything with the SAS code service if we had a
                    // communication failure.  If we had no problem this go around, let's get the logs
                    try {
                        // get the log summary to determine how many lines there are.
                        this.logSummary = this.languageService.getSASLogSummary();
                        this.logTaskID = this.logSummary.getTaskID();
                        extractLog(this.logTaskID, this.logSummary.getNumLogLines());
                        determineIfFailed();
                    } catch (Exception logFailure) {
                        this.executeFailed = true;
                        if (submitFailure == null) {
                            submitFailure = logFailure;
                        }
                        log.error(String.valueOf(this.code).replace("\n", "\n" + this.runTag + " SUBMIT FAILED:  "));
                    } finally {
                        // The log is written whether or not extraction succeeded. An exception
                        // from writing is only logged, so it cannot hide the submit result.
                        try {
                            writeLogs();
                        } catch (Exception e) {
                            log.warn(this.runTag + " Could not write the sas code submission logs. " +
                                    e.getMessage(), e);
                        }
                    }
                } else {

                    // getting/writing the logs require a round trip to SAS
                    // Services.  It will likely fail.
                    this.executeFailed = true;
                }
                long endTm = System.currentTimeMillis();
                long timeSpent = endTm - startTm;
                log.debug("TIMING: sas code execution time: " + timeSpent + " ms");
            }

            // reset and close the submit session!
            closeSubmit();

            // here's the payoff.  if anything stated that this failed, prepare
            // an error to throw out of here.
            if (this.executeFailed) {
                // Throws SASSubmitException carrying the code and the error, warning and full log
                // text. If the log was never extracted, those texts read "Log retrieval failed.".
                constructError(submitFailure);
            }
        }
    }

    private void determineIfFailed() {
        try {
            log.trace("SAS Code Submit Checking messages.");
            List<LanguageWorkspaceEvent> events =
                this.languageService.getLanguageEvents().getListOfEvents();

            // It's possible the server did not return any data
            // when we ask for it.
            List<LanguageEventEnum> failureTypes = getFailureTypes();
            if (events == null || events.size() == 0) {
                log.trace("No submit events were returned by the language service.");

                // BUT, that should be fine, EITHER indicating that it was
                // successful OR that it wasn't.  The log will reveal it.
            } else {
                for (int i = 0; i < events.size(); i++) {

                    LanguageWorkspaceEvent lse = events.get(i);

                    // Only the event types listed in getFailureTypes mark the run failed; all
                    // other events are only traced.
                    boolean isFailureType = failureTypes.contains(lse.getType());
                    if (isFailureType) {
                        log.error(this.runTag + " Lang Service Submit Failure:" + lse.getType());

                        // this is where we determiine if the event indicates
                        // that it FAILED!!
                        this.executeFailed = true;
                    } else {
                        if (log.isTraceEnabled()) {

                            // there is no error with the event, but we will
                            // print it out just for fun.
                            log.trace(this.runTag + " Lang Service Submit event:" + lse.getType());
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * The failure list is built once per helper and cached in failureEnums.
     */
    private List<LanguageEventEnum> getFailureTypes() {
        if (this.failureEnums != null) {
            return this.failureEnums;
        }
        this.failureEnums = new ArrayList<LanguageEventEnum>();
        this.failureEnums.add(LanguageEventEnum.ABORT_LIST_LINES);
        this.failureEnums.add(LanguageEventEnum.ABORT_LOG_LINES);
        this.failureEnums.add(LanguageEventEnum.GLOBALSTMT_ERROR);
        this.failureEnums.add(LanguageEventEnum.REMOTE_GLOBALSTMT_ERROR);
        this.failureEnums.add(LanguageEventEnum.REMOTE_STEP_ERROR);
        this.failureEnums.add(LanguageEventEnum.STEP_ERROR);
        return this.failureEnums;
    }

    /**
     * Builds the event types requested from the language service. This list must include every
     * type in getFailureTypes, or those failures would never be reported to determineIfFailed.
     */
    private List<LanguageEventEnum> getAllTypes() {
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

        // This is just the list events, which SHOULD come through...but...
        eventEnums.add(LanguageEventEnum.STEP_LIST_LINES);

        // If this is set, then we can grab the log lines as they come in
        // instead of waiting for the language service to produce them
        // on close.
        eventEnums.add(LanguageEventEnum.STEP_LOG_LINES);

        // Get all of the REMOTE types as well.  These will come into play
        // when running against product that do not implement the service
        // result on the server side, but, instead, return the responses as
        // strings.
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

    /*
     * Reset the langugage service and log server to make it available for a
     * future code submit.  Otherwise, upon next submit, you only get empty
     * logs.
     */
    private void closeSubmit() {
        // Nothing to reset if no language service was obtained.
        if (this.languageService == null) {
            return;
        }
        try {
            // Rescue code is sent only after a failure. It ends any open quoted string or comment
            // and then issues run and quit before the reset.
            if (this.executeFailed) {
                try {

                    // if we have had a failure here, let's attempt to
                    // "terminate" the submit by sending this code to close
                    // anything that is open.
                    SubmitType codeType = new SubmitType();
                    StringBuilder rescueCode = new StringBuilder();
                    rescueCode.append(";*'");
                    rescueCode.append(";*\"");
                    rescueCode.append(";*/;");
                    rescueCode.append("run;");  // run one more time just for goodness!
                    rescueCode.append("quit;");
                    codeType.setSourceLine(rescueCode.toString());
                    this.languageService.submit(codeType);

                    // we will try to attempt another flush command to ensure
                    // that we are really empty.
                    try {
                        // Flushes up to BUFFER_INIT_SIZE characters of pending log; any failure
                        // here is ignored.
                        FlushLogType flush = new FlushLogType();
                        flush.setNumCharsRequested(BigInteger.valueOf(BUFFER_INIT_SIZE));
                        this.languageService.flushLog(flush);
                    } catch (Exception ex) {
                        // we will not worry about this.
                    }
                } catch (Throwable t) {

                    // as this is a last ditch effort, if it fails, we could
                    // care less.
                }
            }

            // here's the magic.  This actually resets the language service
            // so that we can do another submit next time.  otherwise, the next
            // submit just returns empty log lines if this is NOT called!
            this.languageService.reset();
        } catch (Exception e) {

            // if this fails, then it really does not matter.
        }
    }

    /*
     * The code log written to the midtier log.
     */
    private void writeCodeToSubmitToMidtierLog(String code) {
        // The submitted code is only logged when trace is enabled; with a run tag, every new line
        // in the code is prefixed by it.
        if (!log.isTraceEnabled()) {
            return;
        }
        StringBuilder tracemessage = new StringBuilder(code.length() + LINE_LENGTH_ESTIMATE);
        tracemessage.append("====================\n");
        if (this.runTag != null && this.runTag.length() > 0) {
            tracemessage.append(code.replace("\n", "\n" + this.runTag));
        } else {
            tracemessage.append(code);
        }
        tracemessage.append("\n====================\n");
        log.trace(tracemessage.toString());
    }

    protected void constructError(Exception submitFailure) throws SASSubmitException {
        throw new SASSubmitException(Messages.getString("code_gen.error.genericSASSubmitFailed.txt"),  //$NON-NLS-1$
                submitFailure, getCode(),
                 getErrorLog(),getWarningLog(),getLog());
    }

    /**
     * Write the sas log to this helper's log4j logger.
     */
    public void writeLogs() {
        writeLogs(this.log);
    }

    /**
     * Write the sas log in a log4j logger.  This will indicate if the log
     * represents a failure or not.  This should be called only after
     * {@see #submitSASCode()}.  If done before, the logs may be empty.
     *
     * @param log Logger to use.
     */
    public void writeLogs(Logger log) {
        // No lines, or no extraction at all, produces only a summary message, chosen by the
        // failure flag.
        if (this.fullLog == null || this.fullLog.size() == 0) {
            log.debug("No logs.");  //$NON-NLS-1$
            if (this.executeFailed) {
                log.error(DELIMETER + "\n"
                        + Messages.getString("code_gen.error.genericSASSubmitFailedNoLog.txt") + '\n'
                        + DELIMETER + "\n\n\n");
            } else {
                log.debug(DELIMETER + "\n"
                        + Messages.getString("code_gen.info.genericSASSubmitSuceededNoLog.txt") + '\n'
                        + DELIMETER + "\n\n\n");
            }
        } else {
            StringBuilder errors = new StringBuilder(BUFFER_INIT_SIZE);
            StringBuilder warnings = new StringBuilder(BUFFER_INIT_SIZE);
            StringBuilder full = new StringBuilder(BUFFER_INIT_SIZE);

            // the string writer used by the log appender complains with error
            // "ERROR StringWriter - Attempted to append to closed Appender."
            // Because of that, we cannot actually send HUGE amounts of data at
            // a go, so we will chunk it up as we pass to the log.
            int largestBufferCapacity = 5000;

            // needs to be handled separately...do not want an overflow of that
            // huge buffer here!
            full.append("\n.\n.\n.");
            full.append(String.format(FL_DELIMETER,
                                        Messages.getString("code_gen.info.sasLogStart.txt")
                                    )
            );

            for (int i = 0; i < this.fullLog.size(); i++) {

                LogLineItem li = this.fullLog.get(i);

                // as said earlier, need to make sure to write out massive
                // logs in chunks to avoid the ERROR
                // "ERROR StringWriter - Attempted to append to closed Appender."
                if (full.length() + li.getLine().length() > largestBufferCapacity) {

                    // we have a big log!  Let's send what we have now and reset the
                    // buffer to handle log output that is bigger than can possibly
                    // be handled by the string writer.
                    log.debug(full.toString());
                    full.setLength(0);
                }
                String lineTxt = String.format("\n    %s", li.getLine());

                // It's possible that an individual line has enough to be tripped.  At some
                // point, that prevents the code submit from working entirely.
                if (lineTxt.length() > largestBufferCapacity) {

                    // do not allow line to trip up!
                    log.debug(full.toString());
                    full.setLength(0);
                    String remaining = lineTxt;  // set to this for loop!
                    while (remaining.length() > 0) {
                        int end = remaining.length() > largestBufferCapacity ? largestBufferCapacity : remaining.length();
                        String piece = remaining.substring(0, end);
                        log.debug(piece);
                        // Once the piece reaches the end of the remaining text, the loop ends;
                        // otherwise the text after the piece is carried forward.
                        if (end >= remaining.length()) {
                            remaining = "";
                        } else {
                            remaining = remaining.substring(end);
                        }
                    }
                } else {
                    full.append(lineTxt);
                }
                // Error and warning lines are still collected even when the line itself was
                // written out in pieces, so the summaries below are complete.
                if (LineTypeEnum.ERROR.equals(li.getLineType())) {
                    errors.append(lineTxt);
                } else if (LineTypeEnum.WARNING.equals(li.getLineType())) {
                    warnings.append(lineTxt);
                }
            }
            full.append(String.format(FL_DELIMETER,
                                    Messages.getString("code_gen.info.sasLogEnd.txt")));

            // Logs whatever is left in the buffer along with the end marker, which may exceed the
            // chunk size by up to the marker's length.
            log.debug(full);
            if (warnings.length() > 0) {
                log.warn(DELIMETER + ' '
                        + Messages.getString("code_gen.warning.genericSASSubmit.txt") + ' '
                        + DELIMETER + warnings + DELIMETER + ".\n."
                        + "\n");
            }
            if (errors.length() > 0) {
                log.error(DELIMETER + ' '
                        + Messages.getString("code_gen.error.genericSASSubmitFailed.txt") + ' '
                        + DELIMETER
                        + errors + DELIMETER + ".\n.\n");
            }
            if (warnings.length() == 0 && errors.length() == 0) {
                log.debug(DELIMETER + ' '
                        + Messages.getString("code_gen.info.genericSASSubmitSuceeded.txt") + ' '
                        + DELIMETER + ".\n"
                        + ".\n");
            }
        }
    }

    /**
     * A null type returns every line. Each line is prefixed with a newline, so the result starts
     * with one whenever the log is not empty.
     */
    private String getLogText(LineTypeEnum type) {
        if (this.fullLog == null) {

            // increase message?  I would hope this is never thrown unless I
            // did something wrong!
            return "Log retrieval failed.";
        }
        StringBuilder sb = new StringBuilder(this.fullLog.size() * LINE_LENGTH_ESTIMATE);
        for (int i = 0; i < this.fullLog.size(); i++) {
            LogLineItem li = this.fullLog.get(i);
            String lineTxt = '\n' + li.getLine();
            if (type == null) {

                // null here indicates that we should grab ALL messages, all
                // line types.
                sb.append(lineTxt);
            } else if (type.equals(li.getLineType())) {
                sb.append(lineTxt);
            }
        }
        return sb.toString();
    }

    /*
     * extract the log out of SAS into a string that we can write to it a file/display.
     * MAKE SURE TO CALL THIS METHOD AFTER SUBMITTING CODE.
     */
    private void extractLog(String taskID, int numLogLines) throws GeneralServiceExceptionHolder {
        // Starts a fresh list on every call so a second extraction does not append to lines from
        // an earlier submit.
        this.fullLog = new ArrayList<LogLineItem>(); // need this if doing this multiple times...
        LogListSegment logListSegment = new LogListSegment();
        logListSegment.setTaskID(taskID);

        // let's not set to numLogLines...could be BIG!
        int logSliceIncrements = numLogLines;
        // Caps one segment request at 20000 lines so a huge log is not fetched in a single round
        // trip; below that the whole log comes back in one slice.
        if (numLogLines > 20000) {
            logSliceIncrements = 20000;
        }
        logListSegment.setLineCount(logSliceIncrements);
        // Pages through the log in slices of at most 20000 lines, starting at line 1. For example,
        // 45000 lines gives requests at 1, 20001 and 40001, each asking for 20000 lines. With zero
        // lines the loop never runs and fullLog stays empty but non-null.
        for (int startLine = 1; startLine <= numLogLines; startLine += logSliceIncrements) {
            logListSegment.setStartLine(startLine);
            LogLineItemList logItemList = this.languageService.getSASLogSegment(logListSegment);
            List<LogLineItem> logItems = logItemList.getItems();
            this.fullLog.addAll(logItems);
        }
    }

    /**
     * Reports true before any submit, and also when log extraction failed without any failure
     * event or submit exception.
     */
    public boolean isSubmitSuccessful() {
        return !this.executeFailed;
    }
}
