package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenError;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.util.CGFormatter;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntityWriter;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.SASCommentFormatter;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modinv.beans.exceptions.MimLoadDataException;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenException;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modinv.services.MimException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This is a helper class for the code generation process.
 */
public class CodeGenBaseHelper {
  protected static final String INDENT = "   ";

  protected static final String JDBC_STATEMENT_CLOSE_LOGMSG = "JDBC Statement failed to close. ";

  private Logger log = Logger.getLogger(this.getClass());

  private boolean isDebugOn;

  /** Any error encountered while generating code. */
  protected List<CodeGenError> codeGenerationErrors = new ArrayList<CodeGenError>();;

  /** Initial capacity for code buffer. */
  protected static final int INITIAL_BUFFER_CAPACITY = 1000;

  protected CodeGenContext cgContext;

  public CodeGenBaseHelper(CodeGenContext cgContext, boolean isDebugOn) {
    this.isDebugOn = isDebugOn;
    this.cgContext = cgContext;
  }

  public Connection getSASJDBCConnection() {
    return cgContext.getSASJDBCConnection();
  }

  public ConfigEntityWriter getConfigEntityWriter() {
    return cgContext.getConfigEntityWriter();
  }

  public CGFormatter getSASCommentFormatter() {
    return cgContext.getSASCommentFormatter();
  }

  /**
   * Format a warning message for macro code comments.
   *
   * @param msg
   * @return
   */
  public String formatCodeWarning(String msg) {
    return formatCodeWarning(false, msg);
  }

  public String formatAsMacroComment(String msg) {
    return getSASCommentFormatter().formatAsMacroComment(msg);
  }

  public String formatAsMacroSectionComment(String msg) {
    return getSASCommentFormatter().formatAsMacroSectionComment(msg);
  }

  /**
   * Format the message as a code comment that contains a warning related to the generated code.
   *
   * @param error
   * @param msg
   * @return
   */
  public String formatCodeWarning(boolean error, String msg) {
    return getSASCommentFormatter().formatCodeWarning(error, msg);
  }

  public String getWarning(String tag) {
    return getSASCommentFormatter().getWarning(tag);
  }

  public String formatCodeError(CodeGenErrorType errorType, Object... objs) {

    StringBuilder sb = new StringBuilder(INITIAL_BUFFER_CAPACITY);

    //Convert messages keys into messages
    String failureTxt = Messages.getString(errorType.getKey());
    // A null objs array or a non-empty one goes through String.format. A zero-length array skips
    // it, so a key with no arguments keeps any literal '%' characters in its text.
    if (objs == null || objs.length > 0) {
      failureTxt = String.format(failureTxt, objs);
    }

    sb.append(getSASCommentFormatter().formatCodeWarning(true, failureTxt));
    sb.append('\n');

    return sb.toString();
  }

  public boolean isDebugOn() {
    return isDebugOn;
  }

  public void setDebugOn(boolean isDebugOn) {
    this.isDebugOn = isDebugOn;
  }

  /**
   * Logger to send warnings, errors and info messages about the code generation process.
   *
   * @return
   */
  public Logger getCGUserLog() {
    Logger cgUserLog = cgContext.getUserDisplayableLog();
    // When the context has no user-displayable log, this falls back to this class's own logger.
    // Callers therefore never receive null.
    return cgUserLog == null ? log : cgUserLog;
  }

  /**
   * Safe logging of info message. Messages will go to user log or server log if user log is not set.
   *
   * @param msg
   */
  public void writeInfoMsgUserLog(String msg, Exception e) {
    Logger clog = getCGUserLog();
    // The server log is written separately only when it is a different logger from the user log,
    // so one message is never logged twice to the same logger. Info messages go to the server log
    // at debug level.
    if (log != null && log != clog) {
      log.debug(msg, e);
    }
    clog.info(msg, e);

  }

  /**
   * Safe logging of warning message. Messages will go to user log or server log if user log is not set.
   *
   * @param msg
   */
  public void writeWarningMsgUserLog(String msg, Exception e) {
    Logger clog = getCGUserLog();
    if (log != null && log != clog) {
      log.warn(msg, e);
    }
    clog.warn(msg, e);
  }

  /**
   * Safe logging of error message. Messages will go to user log or server log if user log is not set.
   *
   * @param msg
   */
  public void writeErrorMsgUserLog(String msg, Exception e) {
    Logger clog = getCGUserLog();
    if (log != null && log != clog) {
      log.error(msg, e);
    }
    // getCGUserLog() is called again here instead of using clog. It returns the same logger unless
    // the context changes between the two calls.
    getCGUserLog().error(msg, e);

  }

  /**
   * Safe logging of error message. Messages will go to user log or server log if user log is not set. Any cause should
   * be associated with the error, if possible.
   *
   * @param errorType
   * @param codeBuffer
   */
  public void writeErrorMsgUserLog(CodeGenErrorType errorType, StringBuilder codeBuffer) {
    writeErrorMsgUserLog(new CodeGenError(errorType), codeBuffer);
  }

  /**
   * Safe logging of error message. Messages will go to user log or server log if user log is not set. Specify the error
   * type, error message parameters, and the cause.
   *
   * @param errorType
   * @param codeBuffer
   * @param e
   * @param msgParams
   */
  public void writeErrorMsgUserLog(CodeGenErrorType errorType, StringBuilder codeBuffer, Exception e, Object... msgParams) {
    writeErrorMsgUserLog(errorType, codeBuffer, null, e, msgParams);
  }

  /**
   * Safe logging of error message. Messages will go to user log or server log if user log is not set. Specify the error
   * type, error message parameters, and the cause.
   *
   * @param errorType
   * @param codeBuffer
   * @param altMsg
   * @param e
   * @param msgParams
   */
  public void writeErrorMsgUserLog(CodeGenErrorType errorType, StringBuilder codeBuffer, String altMsg, Exception e, Object... msgParams) {
    // altMsg becomes the secondary message. getCodeGenErrorMsg prints it after the primary
    // message, so null or blank values add nothing.
    CodeGenError cge = new CodeGenError(errorType, e, msgParams);
    cge.setSecondaryMessage(altMsg);
    writeErrorMsgUserLog(cge, codeBuffer);
  }

  /**
   * Safe logging of error message. Messages will go to user log or server log if user log is not set. Any cause should
   * be associated with the error, if possible.
   *
   * @param codeGenError
   * @param codeBuffer
   */
  public void writeErrorMsgUserLog(CodeGenError codeGenError, StringBuilder codeBuffer) {

    // The error is recorded in the error list before any logging or buffer writes. This means it
    // is kept even when codeBuffer is null.
    getCodeGenerationErrors().add(codeGenError);

    String failureTxt = formatCodeGenErrorsToString(Arrays.asList(codeGenError), "");

    writeErrorMsgUserLog(failureTxt, codeGenError.getException());

    // A null buffer means the error is only logged and recorded, with no error comment written
    // into the generated code.
    if (codeBuffer == null) return;

    codeBuffer.append(getSASCommentFormatter().formatCodeError(failureTxt));
    codeBuffer.append('\n');
  }

  /**
   * Write the error to a buffer without logging it.
   *
   * @param codeGenError
   * @param codeBuffer
   */
  public void writeErrorMsgBuffer(CodeGenError codeGenError, StringBuilder codeBuffer) {

    getCodeGenerationErrors().add(codeGenError);

    String failureTxt = formatCodeGenErrorsToString(Arrays.asList(codeGenError), "");

    // Formatting happens before the null check, so an error from the formatter surfaces even when
    // there is no buffer.
    if (codeBuffer == null) return;

    codeBuffer.append(getSASCommentFormatter().formatCodeError(failureTxt));
    codeBuffer.append('\n');
  }

  public static String formatCodeGenErrorsToString(List<CodeGenError> errors, final String indent) {

    // Every nesting level needs its indent to begin with a newline. A blank indent becomes "\n".
    // An indent such as "  " becomes "\n  ". An indent whose first non-blank character is already
    // '\n' is kept as given.
    String indent2 = isEmpty(indent) ? "\n" : (indent.trim().charAt(0) == '\n' ? indent : '\n' + indent);
    List<String> alreadyWritten = new CaseInsensitiveList();
    String errorMsg = formatCodeGenErrorsToString(errors, alreadyWritten, indent2);

    return errorMsg;
  }

  /**
   * Returns "" for a null or empty list, and also ends the recursion when an error has no causes.
   */
  protected static String formatCodeGenErrorsToString(List<CodeGenError> errors, List<String> alreadyWritten, final String indent) {
    if (errors == null) {
      return "";
    }
    if (errors.size() == 0) {
      return "";
    }

    StringBuilder primaryMessage = new StringBuilder(100);

    for (int i = 0; i < errors.size(); i++) {
      CodeGenError error = errors.get(i);
      String msg = getCodeGenErrorMsg(error);

      primaryMessage.append(indent);
      // Embedded newlines are swapped for the indent string, so every line of a multi-line message
      // starts at the same depth. Messages from getCodeGenErrorMsg end in '\n', so each one closes
      // by leaving a trailing indent.
      primaryMessage.append(msg.replace("\n", indent));

      // Causes recurse with two extra spaces of indent per level. The alreadyWritten list is
      // passed down, but nothing is added to it here.
      primaryMessage.append(formatCodeGenErrorsToString(error.getCauses(), alreadyWritten, indent + "  "));
    }

    return primaryMessage.toString();
  }

  private static String getCodeGenErrorMsg(CodeGenError codeGenError) {
    StringBuilder primaryMessage = new StringBuilder(100);

    String msg = codeGenError.getMessage();
    if (!isEmpty(msg)) {
      primaryMessage.append(msg);
      // The '\n' is appended when the message does not already end with one. Because of trim(), a
      // message with trailing whitespace after its newline still counts as not ending in '\n'.
      if (!msg.trim().endsWith("\n")) primaryMessage.append('\n');
    }

    String secondaryMsg = codeGenError.getSecondaryMessage();
    if (!isEmpty(secondaryMsg)) {
      primaryMessage.append(secondaryMsg);
      if (!secondaryMsg.trim().endsWith("\n")) primaryMessage.append('\n');
    }

    Exception e = codeGenError.getException();
    // Only the message of these four exception types is shown to the user. Any other exception is
    // logged but never appears in the formatted text.
    if (e instanceof MimException //
        || e instanceof MimLoadDataException //
        || e instanceof MimCodeGenException //
        || e instanceof MimCodeGenValidationException //
    ) {

      String err = e.getMessage();
      if (!isEmpty(err)) {
        primaryMessage.append(err);
        if (!err.trim().endsWith("\n")) primaryMessage.append('\n');
      }

    }

    msg = primaryMessage.toString();
    msg = SASCommentFormatter.normalizeNewLines(msg);

    return msg;
  }

  /**
   * Create the config data set, if a config entity writer is available.
   *
   * @throws Exception
   */
  public void createConfigDataSummary() throws Exception {

    // Having no config entity writer is allowed, and the method then silently does nothing.
    if (getConfigEntityWriter() == null) return;

    getConfigEntityWriter().createConfigDataset();
  }

  /**
   * Record one row of data in the config data set.
   * 
   * @param info
   * @param configRow
   */
  public boolean recordConfigDataSummary(String info, ConfigEntry[] configRow) {
    // Returns false when there is no writer. Otherwise it returns whatever the writer reports for
    // the row.
    if (getConfigEntityWriter() == null) return false;
    return getConfigEntityWriter().recordConfigDataSummary(info, configRow);
  }

  /**
   * Quote the string with double quotes.
   * <P>
   * Example:<BR/>
   * If s = xyz, then "xyz" would be returned. <BR/>
   * If s = NULL or blank, then "" would be returned.
   *
   * @param s
   * @return
   */
  protected String quote(String s) {

    // Null or whitespace-only input is quoted as "". Non-blank input is quoted as given, untrimmed
    // and unescaped.
    if (isEmpty(s)) s = "";

    StringBuilder sb = new StringBuilder(s.length() + 5);
    sb.append('"');
    sb.append(s);
    sb.append('"');

    return sb.toString();
  }

  /**
   * Test if the string is null or consists of whitespace.
   *
   * @param str
   * @return
   */
  protected static boolean isEmpty(String str) {
    if (str == null) return true;
    return str.trim().length() == 0;
  }

  /**
   * Return the elements of the list as a string.
   *
   * @param names
   * @return empty string if the list is null or has no items; otherwise the items separated by spaces
   */
  protected String listToString(List<String> names) {
    if (names == null) return "";
    if (names.size() == 0) return "";

    // The list is converted to text as "[a, b]", and the commas and brackets are then replaced by
    // spaces. Example: [a, b] becomes " a  b ", then " a b ", and finally "a b". Only one pass
    // collapses double spaces, so longer runs of spaces inside items are only partly reduced.
    String s = Arrays.toString(names.toArray());
    s = s.replace(',', ' ');
    s = s.replace('[', ' ');
    s = s.replace(']', ' ');
    s = s.replace("  ", " ");

    return s.trim();
  }

  public CodeGenContext getCodeGenContext() {
    return cgContext;
  }

  /**
   * Add a code generation error to this helper's error list.
   *
   * @param errorType
   * @param e
   * @param args
   */
  public void addCodeGenerationErrors(CodeGenErrorType errorType, Exception e, Object[] args) {
    getCodeGenerationErrors().add(new CodeGenError(errorType, e, args));

  }

  /**
   * Errors collected during code generation.
   */
  public List<CodeGenError> getCodeGenerationErrors() {
    return codeGenerationErrors;
  }

  /**
   * The list is replaced by reference. Errors added afterwards go into the caller's list, so it
   * must be mutable.
   */
  public void setCodeGenerationErrors(List<CodeGenError> codeGenerationErrors) {
    this.codeGenerationErrors = codeGenerationErrors;
  }

  protected String correctIndent(String codeStr) {

    if (isEmpty(codeStr)) return "";

    // Search for lines that start with the desired str and correct the indent
    String[] targets = { "proc", "%include", "%let", "run;quit;" };
    for (int i = 0; i < targets.length; i++) {

      String replacement = INDENT + targets[i] + " ";
      // The target must be followed by one whitespace character. That character is replaced by a
      // single space, so "proc\tsql" at line start becomes INDENT + "proc sql".
      String find = targets[i] + "\\s";

      // Each target is matched only at the very start of the string or right after a newline, and
      // always in the order these four replacements run. "[\\s+]" is a character class, so it
      // consumes exactly one whitespace character or '+'. Example: "  proc sql" becomes "    proc
      // sql": the first space is eaten, the second survives, and INDENT is prepended.
      codeStr = codeStr.replaceAll("^" + "[\\s+]" + find, replacement);
      codeStr = codeStr.replaceAll("^" + find, replacement);

      codeStr = codeStr.replaceAll("\\n" + "[\\s+]" + find, "\n" + replacement);
      codeStr = codeStr.replaceAll("\\n" + find, "\n" + replacement);
    }
    return codeStr;
  }
}
