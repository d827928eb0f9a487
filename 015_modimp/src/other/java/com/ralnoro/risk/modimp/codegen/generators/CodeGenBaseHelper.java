/*
 * Provides shared helpers for SAS code generators built on one CodeGenContext, which supplies the
 * JDBC connection, the comment formatter, the config writer, the directory service and an optional
 * user log. Errors flow through the writeErrorMsgUserLog overloads: each builds or takes a
 * CodeGenError, adds it to codeGenerationErrors, renders it and its nested causes to text, logs
 * it, then appends it as an error comment when a code buffer is given. isGenerationSuccessful only
 * checks that this list is empty, so any recorded error marks the run as failed. The remaining
 * members emit SAS setup and proc risk environment statements, or reshape text by quoting,
 * indenting, aligning, wrapping and path substitution.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenError;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.services.MimCodeGenException;
import com.ralnoro.risk.modimp.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modimp.codegen.util.CGFormatter;
import com.ralnoro.risk.modimp.codegen.util.CodeGenLibrefs;
import com.ralnoro.risk.modimp.codegen.util.CodeGenMacroVars;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntityWriter;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.MethodNameMap;
import com.ralnoro.risk.modimp.codegen.util.SASCommentFormatter;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.directory.reps.PortfolioRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Each instance holds mutable per-run state (errors, configs, macro vars, librefs, environment
 * name), so everything recorded accumulates across all calls made on that instance.
 */
public class CodeGenBaseHelper {

    /**
     * Three-space prefix for top-level generated statements; formatCode and correctIndent use it
     * as the required indentation.
     */
    protected static final String INDENT = "   ";
    /**
     * SAS macro call emitted first by both generateSASInitCode and generateSASAutosLUAPathCode; it
     * carries its own trailing newline.
     */
    private static final String MIP_INIT_SETUP = "%rskmimpl;\n";
    /**
     * Defaults to risk_env; setEnvShortName turns a blank value into null, which then makes
     * getEnvFullName return null.
     */
    protected String envShortName = "risk_env";

    protected static final String JDBC_STATEMENT_CLOSE_LOGMSG = "JDBC Statement failed to close. ";
    protected static final int INITIAL_BUFFER_CAPACITY = 1000;

    /**
     * Named after the runtime class, so subclasses log under their own name; it is the fallback
     * when the context has no user-displayable log.
     */
    private Logger log = Logger.getLogger(this.getClass());
    private boolean isDebugOn;
    /**
     * Fixed at construction; getEnvFullNameForVarsCheck uses it to choose between the generated
     * environment and a fixed base environment.
     */
    private boolean hasPreExecutionProgram;
    private MethodNameMap methodNameMap = new MethodNameMap();
    protected CodeGenMacroVars macroVars = new CodeGenMacroVars();
    protected CodeGenLibrefs librefs = new CodeGenLibrefs();
    /**
     * Every writeErrorMsg* call and addCodeGenerationErrors appends here; whether it is empty is
     * the only success signal.
     */
    protected List<CodeGenError> codeGenerationErrors = new ArrayList<>();
    protected List<ConfigEntry> codeGenConfigs = new ArrayList<>();
    protected CodeGenContext cgContext;

    /**
     * The context is stored unchecked; nearly every accessor dereferences it, so a null context
     * fails on first use rather than here.
     */
    public CodeGenBaseHelper(final CodeGenContext cgContext, final boolean isDebugOn, final boolean hasPreExecutionProgram) {
        this.isDebugOn = isDebugOn;
        this.cgContext = cgContext;
        this.hasPreExecutionProgram = hasPreExecutionProgram;
    }

    /**
     * Get the SAS JDBC connection from the code generation context
     *
     * @return The SAS Connection
     */
    public Connection getSASJDBCConnection() {
        return this.cgContext.getSASJDBCConnection();
    }

    public ConfigEntityWriter getConfigEntityWriter() {
        return this.cgContext.getConfigEntityWriter();
    }

    /**
     * All comment formatting below goes through this, so the context must supply a formatter.
     */
    public CGFormatter getSASCommentFormatter() {
        return this.cgContext.getSASCommentFormatter();
    }

    /**
     * Passes false, so the text is formatted as a warning rather than an error.
     */
    public String formatCodeWarning(final String msg) {
        return formatCodeWarning(false, msg);
    }

    public String formatAsMacroComment(final String msg) {
        return getSASCommentFormatter().formatAsMacroComment(msg);
    }

    public String formatAsMacroSectionComment(final String msg) {
        return getSASCommentFormatter().formatAsMacroSectionComment(msg);
    }

    public String formatCodeWarning(final boolean error, final String msg) {
        return getSASCommentFormatter().formatCodeWarning(error, msg);
    }

    public String getWarning(final String tag) {
        return getSASCommentFormatter().getWarning(tag);
    }

    /**
     * Looks up the message template for the error type's key, fills its placeholders, and wraps
     * the result as an error comment followed by a newline.
     */
    public String formatCodeError(final CodeGenErrorType errorType, final Object... objs) {
        final StringBuilder sb = new StringBuilder(INITIAL_BUFFER_CAPACITY);
        String failureTxt = Messages.getString(errorType.getKey());
        // only format the message when there are arguments to fill in
        if (objs == null || objs.length > 0) {
            // With an empty varargs array this step is skipped, so the template is returned
            // exactly as stored and its single quotes and braces are not treated as MessageFormat
            // syntax.
            failureTxt = MessageFormat.format(failureTxt, objs);
        }
        sb.append(getSASCommentFormatter().formatCodeWarning(true, failureTxt));
        sb.append('\n');
        return sb.toString();
    }

    public boolean isDebugOn() {
        return this.isDebugOn;
    }

    public void setDebugOn(final boolean isDebugOn) {
        this.isDebugOn = isDebugOn;
    }

    /**
     * Falls back to this class's own logger when the context provides no user-displayable log.
     */
    public Logger getCGUserLog() {
        final Logger cgUserLog = this.cgContext.getUserDisplayableLog();
        return (cgUserLog == null) ? this.log : cgUserLog;
    }

    /**
     * When the user log is a different logger, the message is also written to the class logger at
     * debug level; when both are the same object it is written only once, to avoid duplicate
     * entries.
     */
    public void writeInfoMsgUserLog(final String msg, final Exception e) {
        final Logger clog = getCGUserLog();
        if (this.log != null && this.log != clog) {
            this.log.debug(msg, e);
        }
        clog.info(msg, e);
    }

    /**
     * Same dual logging as the info variant, except that both loggers receive the message at warn
     * level.
     */
    public void writeWarningMsgUserLog(final String msg, final Exception e) {
        final Logger clog = getCGUserLog();
        if (this.log != null && this.log != clog) {
            this.log.warn(msg, e);
        }
        clog.warn(msg, e);
    }

    public void writeErrorMsgUserLog(final String msg, final Exception e) {
        final Logger clog = getCGUserLog();
        if (this.log != null && this.log != clog) {
            this.log.error(msg, e);
        }
        getCGUserLog().error(msg, e);
    }

    /**
     * Builds an error carrying only its type, with no exception and no arguments, so only the
     * type's message text is rendered.
     */
    public void writeErrorMsgUserLog(final CodeGenErrorType errorType,
            final StringBuilder codeBuffer) {
        writeErrorMsgUserLog(new CodeGenError(errorType), codeBuffer);
    }

    /**
     * Records the error(s) which will be added to the code as well
     *
     * @param errorType The error to be used in the code
     * @param codeBuffer   The buffer we are writing the code to
     * @param exception The associated exception if it exists
     * @param objs    Array object to be used to write out the errors
     */
    public void writeErrorMsgUserLog(final CodeGenErrorType errorType, final StringBuilder codeBuffer,
            final Exception exception, final Object... objs) {

        // Passes a null alternate message; getCodeGenErrorMsg skips blank secondary messages, so
        // nothing extra is rendered.
        writeErrorMsgUserLog(errorType, codeBuffer, null, exception, objs);
    }

    /**
     * Records the error(s) which will be added to the code as well
     *
     * @param errorType The error to be used in the code
     * @param codeBuffer   The buffer we are writing the code to
     * @param altMsg    Add an alternate (perhaps more user friendly) message
     * @param exception The associated exception if it exists
     * @param objs    Array object to be used to write out the errors
     */
    public void writeErrorMsgUserLog(final CodeGenErrorType errorType, final StringBuilder codeBuffer,
            final String altMsg, final Exception exception, final Object... objs) {

        final CodeGenError cge = new CodeGenError(errorType, exception, objs);
        cge.setSecondaryMessage(altMsg);
        writeErrorMsgUserLog(cge, codeBuffer);
    }

    /**
     * Records the error before anything else, so it counts against isGenerationSuccessful even
     * when logging or buffering adds nothing.
     */
    public void writeErrorMsgUserLog(final CodeGenError codeGenError, final StringBuilder codeBuffer) {

        getCodeGenerationErrors().add(codeGenError);
        // The blank indent becomes a single newline in formatCodeGenErrorsToString, so the
        // rendered text starts on its own line and causes are indented by two spaces per level.
        final String failureTxt = formatCodeGenErrorsToString(Arrays.asList(codeGenError), "");

        // Write error message to user
        writeErrorMsgUserLog(failureTxt, codeGenError.getException());

        /**
         * Add error message to script
         */
        if (codeBuffer == null) {
            // A null buffer is allowed: the error is still recorded and logged, but no comment is
            // written into the script.
            return;
        }
        codeBuffer.append(getSASCommentFormatter().formatCodeError(failureTxt));
        codeBuffer.append('\n');
    }

    /**
     * Same as writeErrorMsgUserLog for a CodeGenError except that nothing is logged; the error is
     * only recorded and, when a buffer is given, written as a comment.
     */
    public void writeErrorMsgBuffer(final CodeGenError codeGenError, final StringBuilder codeBuffer) {

        getCodeGenerationErrors().add(codeGenError);
        final String failureTxt = formatCodeGenErrorsToString(Arrays.asList(codeGenError), "");

        /**
         * Add error message to script
         */
        if (codeBuffer == null) {
            return;
        }
        codeBuffer.append(getSASCommentFormatter().formatCodeError(failureTxt));
        codeBuffer.append('\n');
    }

    public static String formatCodeGenErrorsToString(final List<CodeGenError> errors, String indent) {

        // Normalizes the indent to begin with a newline so every message starts on a new line; for
        // example a blank indent becomes "\n" and "--" becomes "\n--".
        if (isEmpty(indent)) {
            indent = "\n";
        } else if (indent.trim().charAt(0) != '\n') {
            indent = "\n" + indent;
        }

        final List<String> alreadyWritten = new CaseInsensitiveList();
        final String errorMsg = formatCodeGenErrorsToString(errors, alreadyWritten, indent);
        return errorMsg;
    }

    /**
     * Recursive renderer: each error's text is placed after the indent, its internal newlines are
     * replaced by the indent so multi-line messages stay aligned, and its causes are rendered two
     * spaces deeper.
     */
    protected static String formatCodeGenErrorsToString(final List<CodeGenError> errors,
            final List<String> alreadyWritten, final String indent) {

        if (errors == null) {
            return "";
        }

        // An empty or null cause list ends the recursion at leaf errors.
        if (errors.size() == 0) {
            return "";
        }

        final StringBuilder primaryMessage = new StringBuilder(100);

        // Nested (Recursive) call for every error
        for (int i = 0; i < errors.size(); i++) {

            final CodeGenError error = errors.get(i);
            String msg = getCodeGenErrorMsg(error);

            primaryMessage.append(indent);
            // Example: message "Bad value\n" with indent "\n  " becomes "\n  Bad value\n  ", so a
            // following cause line starts at the deeper indent.
            primaryMessage.append(msg.replace("\n", indent));

            primaryMessage.append(formatCodeGenErrorsToString(error.getCauses(), alreadyWritten, indent + "  "));
        }

        return primaryMessage.toString();
    }

    /**
     * Joins the primary message, the secondary message and, for the three project exception types,
     * the exception's message, each ending in a newline, then normalizes the newlines.
     */
    private static String getCodeGenErrorMsg(final CodeGenError codeGenError) {

        final StringBuilder primaryMessage = new StringBuilder(100);
        String msg = codeGenError.getMessage();
        if (!isEmpty(msg)) {
            primaryMessage.append(msg);
            if (!msg.trim().endsWith("\n")) {
                primaryMessage.append('\n');
            }
        }

        final String secondaryMsg = codeGenError.getSecondaryMessage();
        if (!isEmpty(secondaryMsg)) {
            primaryMessage.append(secondaryMsg);
            if (!secondaryMsg.trim().endsWith("\n")) {
                primaryMessage.append('\n');
            }
        }

        // Add the exception message to the primary message
        final Exception e = codeGenError.getException();

        // Other exception types add no text here; they still reach the loggers through
        // writeErrorMsgUserLog.
        if (e instanceof MimException || e instanceof MimCodeGenException
                || e instanceof MimCodeGenValidationException) {
            // MimException
            // MimCodeGenException
            // MimCodeGenValidationException

            final String err = e.getMessage();
            // A null exception message adds nothing to the text.
            if (err != null) {
                primaryMessage.append(err);
                if (!err.trim().endsWith("\n")) {
                    primaryMessage.append('\n');
                }
            }
        }

        msg = primaryMessage.toString();
        msg = SASCommentFormatter.normalizeNewLines(msg);
        return msg;
    }

    /**
     * Does nothing when the context has no config writer, so generation can run without config
     * output.
     */
    public void createConfigDataSummary() throws Exception {
        if (getConfigEntityWriter() == null) {
            return;
        }
        getConfigEntityWriter().createConfigDataset();
    }

    /**
     * Returns false when there is no writer; otherwise returns whatever the writer reports.
     */
    public boolean recordConfigDataSummary(final String info, final ConfigEntry[] configRow) {
        if (getConfigEntityWriter() == null) {
            return false;
        }
        return getConfigEntityWriter().recordConfigDataSummary(info, configRow);
    }

    /**
     * Null, empty and whitespace-only input all give a pair of empty quotes; for example "a b"
     * gives "\"a b\"" and "  " gives "\"\"".
     */
    protected String quote(String s) {

        if (isEmpty(s)) {
            s = "";
        }

        final StringBuilder sb = new StringBuilder(s.length() + 5);
        sb.append('"');
        sb.append(s);
        sb.append('"');
        return sb.toString();
    }

    /**
     * Blank test (null, empty or only whitespace) used by every emptiness check in this class.
     */
    protected static boolean isEmpty(final String str) {
        return StringUtils.isBlank(str);
    }

    /**
     * Turns a list into a space-separated string; for example [a, b] prints as "[a, b]", has its
     * brackets and commas replaced by spaces, has its double spaces collapsed, and is trimmed to
     * "a b".
     */
    protected String listToString(final List<String> names) {

        if (names == null) {
            return "";
        }

        if (names.size() == 0) {
            return "";
        }

        String s;
        s = Arrays.toString(names.toArray());

        // Replace , with space and []

        s = s.replace(',', ' ');
        s = s.replace('[', ' ');
        s = s.replace(']', ' ');
        s = s.replace("  ", " ");

        return s.trim();
    }

    /**
     * Wraps names into lines of about 80 characters; the length count ignores the space written
     * after each name, so a line can run past 80 by one character per name.
     */
    protected String formatString(final List<String> names) {

        if (names == null) {
            return "";
        }

        final StringBuilder buffer = new StringBuilder();
        final int maxLineLength = 80;
        final StringBuilder currentLine = new StringBuilder(maxLineLength);
        int currentLength = 0;

        for (String name : names) {

            // Blank names are skipped and do not count toward the line length.
            if (isEmpty(name)) {
                continue;
            }

            name = name.trim();
            final int nameLen = name.length();

            // Example: after a 50-character name, a 40-character name gives 90 > 80, so the first
            // line is flushed with a newline and the 40-character name starts the next one.
            if (nameLen + currentLength > maxLineLength) {
                buffer.append(currentLine);
                buffer.append("\n");
                currentLine.setLength(0);
                currentLength = 0;
            }

            currentLine.append(name);
            currentLine.append(' ');
            currentLength += nameLen;
        }

        // Adds the last partial line without a trailing newline; each name, including the last
        // one, keeps its following space.
        if (currentLength > 0) {
            buffer.append(currentLine);
        }

        return buffer.toString();
    }

    public CodeGenContext getCodeGenContext() {
        return this.cgContext;
    }

    /**
     * Records an error without logging it or writing it to any buffer.
     */
    public void addCodeGenerationErrors(final CodeGenErrorType errorType, final Exception e, final Object[] args) {
        getCodeGenerationErrors().add(new CodeGenError(errorType, e, args));
    }

    public List<CodeGenError> getCodeGenerationErrors() {
        return this.codeGenerationErrors;
    }

    public boolean isGenerationSuccessful() {
        return (getCodeGenerationErrors().size() == 0);
    }

    /**
     * Replaces the list object itself, so later errors go into the caller's list; it must not be
     * null, because later adds and isGenerationSuccessful dereference it.
     */
    public void setCodeGenerationErrors(final List<CodeGenError> codeGenerationErrors) {
        this.codeGenerationErrors = codeGenerationErrors;
    }

    /**
     * Indents a block only if some line shows a non-whitespace character within its first three
     * columns; otherwise the text is returned as is.
     */
    protected String formatCode(String text) {

        text = SASCommentFormatter.normalizeNewLines(text);
        final String[] lines = text.split("\n");
        // split drops trailing empty strings, so text made only of newlines yields no lines and is
        // returned unchanged.
        if (lines.length == 0) {
            return text; // no change
        }

        final String indent = CodeGenBaseHelper.INDENT; // "   " - 3 spaces

        /**
         * Quick check to ensure that at LEAST one line begins (within the first 3 character
         * columns) with a NON-whitespace character
         */
        final int indentLength = indent.length();
        boolean needsIndent = false;

        for (int i = 0; i < lines.length; i++) {

            if (lines[i] == null || lines[i].length() == 0) {
                continue; // NEXT
            }

            // Lines shorter than three characters are checked over their full length, so a line
            // like "x" also triggers indentation.
            final int sublength = Math.min(lines[i].length(), indentLength);
            final String subsection = lines[i].substring(0, sublength);
            if (subsection.trim().length() != 0) {
                needsIndent = true;
            }
        }

        if (needsIndent == false) {
            return text;
        }

        /**
         * At least one line violated the indent rules.
         */
        final StringBuilder sb = new StringBuilder(lines.length * 100);
        // Once triggered, every line, including lines already indented and empty lines, gets the
        // three-space prefix; for example "a\n   b" becomes "\n   a\n      b\n".
        for (int i = 0; i < lines.length; i++) {

            sb.append('\n');

            final String line = lines[i];
            sb.append(indent);
            sb.append(line);
        }

        sb.append('\n');
        return sb.toString();
    }

    /**
     * Replaces a leading path prefix with a macro variable reference; for example rootdir,
     * "/opt/app/code" and "/opt/app" give "&rootdir/code".
     */
    protected String replacePathWithVar(String macroVar, final String sourcePath,
            final String pathTobeReplaced) {

        // Any blank argument leaves the source path unchanged, including a null source path.
        if (isEmpty(sourcePath) || isEmpty(macroVar) || isEmpty(pathTobeReplaced)) {
            return sourcePath;
        }

        // ensure correct form
        macroVar = macroVar.trim();
        // Adds the leading ampersand SAS needs to resolve the variable, so either "rootdir" or
        // "&rootdir" may be passed.
        if (macroVar.charAt(0) != '&') {
            macroVar = '&' + macroVar;
        }

        // In place of (this)
        if (sourcePath.startsWith(pathTobeReplaced) == false) {
            return sourcePath;
        }

        /**
         * sourcePath == pathTobeReplaced
         */
        if (sourcePath.length() == pathTobeReplaced.length()) {
            // An exact match becomes the bare variable reference with no trailing separator.
            return macroVar;
        }

        final String path = sourcePath.substring(pathTobeReplaced.length());
        return macroVar + path;
    }

    protected DirectoryService getDirectoryService() {
        return getCodeGenContext().getDirectoryService();
    }

    /**
     * Recreates an empty instance if setMacroVars was given null, so callers always get a usable
     * object.
     */
    public CodeGenMacroVars getMacroVars() {
        if (this.macroVars == null) {
            this.macroVars = new CodeGenMacroVars();
        }
        return this.macroVars;
    }

    public void setMacroVars(final CodeGenMacroVars macroVars) {
        this.macroVars = macroVars;
    }

    public String getMacroInputDirVar() {
        return getMacroVars().getMacroInputDirVar();
    }

    public String getMacroOutputDirVar() {
        return getMacroVars().getMacroOutputDirVar();
    }

    public String getMacroRootDirVar() {
        return getMacroVars().getMacroRootDirVar();
    }

    /**
     * Emits the init macro call, then the workgroup macro call given the custom-code directory
     * wrapped in %bquote; when asked, the root directory prefix of that path is replaced by the
     * root macro variable.
     */
    public String generateSASAutosLUAPathCode(final Boolean macroVarReplace) {
        final StringBuilder sasAutosLUAPathCode = new StringBuilder();

        sasAutosLUAPathCode.append(INDENT);
        sasAutosLUAPathCode.append(MIP_INIT_SETUP);

        String sasCustomCodePath = getDirectoryService().getDirPath(DirectoryType.SAS_CUSTOME_CODE);

        // The Boolean is unboxed here, so a null argument throws NullPointerException.
        if (macroVarReplace) {
            final String macroRootDirVar = getMacroVars().getMacroRootDirVar();
            final String macroRootDirPath = getDirectoryService().getRootDir();
            sasCustomCodePath = replacePathWithVar(macroRootDirVar, sasCustomCodePath,
                    macroRootDirPath);
        }

        sasAutosLUAPathCode.append(INDENT);
        sasAutosLUAPathCode.append('%');
        sasAutosLUAPathCode.append(
                String.format("rskmimpl_workgroup(rskmimpl_workgroup_path=%s);\n", bquote(sasCustomCodePath)));

        return sasAutosLUAPathCode.toString();
    }

    /**
     * Produces only the indented init macro call, with no workgroup path.
     */
    public String generateSASInitCode() {
        final StringBuilder sasInitCode = new StringBuilder();
        sasInitCode.append(INDENT);
        sasInitCode.append(MIP_INIT_SETUP);

        return sasInitCode.toString();
    }

    /**
     * Builds "libname.shortname", for example "mylib.risk_env"; returns null if either part is
     * blank.
     */
    public String getEnvFullName() {
        final String libname = getLibrefs().getEnvLibname();
        final String envShortName = getEnvShortName();

        if (isEmpty(libname)) {
            return null;
        }

        if (isEmpty(envShortName)) {
            return null;
        }

        return libname + "." + envShortName;
    }

    /**
     * Wraps envCode in a proc risk block that creates the environment (optionally inheriting the
     * given list) or opens it, then saves it; inner statements sit at six spaces.
     */
    protected void generateEnvStatement(final StringBuilder code, final String envCode, final boolean envCreate,
            final String inheritEnvs) {

        final String ind = "   ";
        code.append(INDENT);
        code.append("proc risk;\n");

        code.append(ind + ind);
        if (envCreate) {
            if (isEmpty(inheritEnvs)) {
                code.append(String.format("env new=%s;\n", getEnvFullName()));
            } else {
                code.append(String.format("env new=%s inherit=(%s);\n", getEnvFullName(), inheritEnvs));
            }
        } else {
            code.append(String.format("env open=%s;\n", getEnvFullName()));
        }

        // envCode is appended verbatim, so the caller must supply its own indentation and trailing
        // newline.
        code.append(envCode);
        code.append(ind + ind);
        code.append("env save;\n");
        code.append(INDENT);
        code.append("run; quit;\n");
    }

    public CodeGenLibrefs getLibrefs() {
        return this.librefs;
    }

    /**
     * A blank name is stored as null so that getEnvFullName reports no environment.
     */
    public void setEnvShortName(final String name) {

        if (isEmpty(name)) {
            this.envShortName = null;
        } else {
            this.envShortName = name;
        }
    }

    public String getEnvShortName() {
        return this.envShortName;
    }

    /**
     * Re-indents known SAS statement keywords that start the text or a line and are followed by
     * whitespace, replacing them with INDENT, the keyword and a space.
     */
    protected String correctIndent(String codeStr) {

        if (isEmpty(codeStr)) {
            return "";
        }

        final String[] targets = new String[] { "proc", "%include", "%let",
                "run;quit;",
                "libname", "run;" };

        for (int i = 0; i < targets.length; i++) {
            final String replacement = INDENT + targets[i] + " ";
            final String find = targets[i] + "\\s";

            // {space_characters} {x} at the *beginning* of the segment code
            codeStr = codeStr.replaceAll("^[\\s+]" + find, replacement);
            codeStr = codeStr.replaceAll("^" + find, replacement);
            codeStr = codeStr.replaceAll("\\n[\\s+]" + find, "\n" + replacement);
            codeStr = codeStr.replaceAll("\\n" + find, "\n" + replacement);
        }

        return codeStr;
    }

    /**
     * Leaves the path with every separator written as exactly two backslashes; for example C:\a\\b
     * becomes C:\\a\\b. Paths without backslashes are returned unchanged.
     */
    public String fixPathsForLua(final String path) {
        if (isEmpty(path)) {
            return path;
        }
        if (path.indexOf("\\") != -1) {
            // collapse doubled backslashes, then double every backslash
            String temp = path.replaceAll("\\\\\\\\", "\\\\");
            temp = temp.replaceAll("\\\\", "\\\\\\\\");
            return temp;
        }
        return path;
    }

    public List<ConfigEntry> getCodeGenConfigs() {
        return this.codeGenConfigs;
    }

    public void setCodeGenConfigs(final List<ConfigEntry> codeGenConfigs) {
        this.codeGenConfigs = codeGenConfigs;
    }

    /**
     * Appends the entries in array order to the current list, which may be a list supplied through
     * setCodeGenConfigs.
     */
    public void addCodeGenConfigs(final ConfigEntry[] configs) {
        Collections.addAll(getCodeGenConfigs(), configs);
    }

    public boolean hasPreExecutionProgram() {
        return this.hasPreExecutionProgram;
    }

    /**
     * Without a pre-execution program a fixed base environment is used; with one, the generated
     * environment name is used, which can be null when the libname or short name is blank.
     */
    public String getEnvFullNameForVarsCheck() {

        String envName = "mimp_env.base_risk_env";

        if (this.hasPreExecutionProgram) {
            envName = getEnvFullName();
        }

        return envName;
    }

    public MethodNameMap getMethodNameMap() {
        return this.methodNameMap;
    }

    public void setMethodNameMap(final MethodNameMap methodNameMap) {
        this.methodNameMap = methodNameMap;
    }

    public String convertNullStringToBlank(final String str) {
        return (str == null) ? "" : str;
    }

    /**
     * Protect a macro var value and avoid undesired masking
     * 
     * @param str The string
     * @return The string with the output macro call
     */
    public String bquote(final String str) {
        // Null maps to an empty string rather than to an empty %bquote() call.
        return (str == null) ? "" : "%bquote(" + str + ")";
    }

    private static final String SPACER =
            "                                                                 ";

    /**
     * Pads each line so the first occurrence of onThis lines up in one column; for example with
     * '=', "a=1" and "abc=2" give "a  =1" and "abc=2". Lines without the character are left out of
     * the result, and every emitted line ends in a newline.
     */
    protected String lineUpSpacing(final String code, final char onThis) {

        final StringBuilder codeBuffer = new StringBuilder(code.length() + 100);
        final String[] lines = code.split("\n");
        // Starting at zero means lines where indexOf returns -1 do not affect the target column.
        int maxPlaceEquals = 0;
        for (int i = 0; i < lines.length; i++) {
            final int spot = lines[i].indexOf(onThis);
            maxPlaceEquals = Math.max(spot, maxPlaceEquals);
        }

        for (int i = 0; i < lines.length; i++) {
            final int spot = lines[i].indexOf(onThis);
            if (spot == -1) {
                continue; // nothing to do
            }
            final StringBuilder sb = new StringBuilder(100);
            sb.append(lines[i].substring(0, spot));
            int interval = maxPlaceEquals - spot;
            if (interval > 0) {
                // SPACER holds 65 spaces; a wider alignment gap is built to length.
                sb.append(interval <= SPACER.length() ? SPACER.substring(0, interval)
                        : StringUtils.repeat(" ", interval));
            }
            sb.append(lines[i].substring(spot));
            codeBuffer.append(sb.toString() + '\n');
        }
        return codeBuffer.toString();
    }

    /**
     * Asks the directory for the portfolio with only its products detail; an unknown dataset gives
     * an empty string.
     */
    protected String getPortfolioProductVar(final String datasetName) {
        final PortfolioRep portfolioRep = getDirectoryService().getPortfolio(datasetName,
                Arrays.asList("products"));

        if (portfolioRep == null) {
            return "";
        }

        return portfolioRep.getProductType();
    }

    protected String getCounterpartyIDVar(final String datasetName) {
        return getDirectoryService().getCounterpartyIDVar(datasetName);
    }

    /**
     * Returns the values from the directory in the following order:
     * <ol>
     * <li>Portfolio IDs as returned by the directory service.
     * <li>All remaining cross class variables of the portfolio.
     * </ol>
     *
     * @param datasetName The portfolio dataset name
     * @return The cross class variables, or an empty list if the portfolio is not found
     */
    protected List<String> getCharCrossClassVarsFromPortfolio(final String datasetName) {

        List<String> crossClassVars = new ArrayList<>();
        final PortfolioRep portfolioRep = getDirectoryService().getPortfolio(datasetName,
                Arrays.asList("crossClassVars"));

        if (portfolioRep == null) {
            return crossClassVars;
        }
        // Example: cross vars [region, acct_id, product] with ids [acct_id] become [acct_id,
        // region, product]; removing the IDs first keeps each one only once when they are
        // reinserted at the front.
        crossClassVars = new CaseInsensitiveList(portfolioRep.getCrossClassVars());

        final List<String> ids = getDirectoryService().getPortfolioIDVars(datasetName);
        crossClassVars.removeAll(ids);
        crossClassVars.addAll(0, ids);
        return crossClassVars;
    }

    /**
     * Backslash is the default; a leading slash selects '/'. For a leading macro reference, the
     * separator that occurs first in the path decides, and a path with no slash at all keeps the
     * backslash. The path must not be null.
     */
    protected char getFileSep(final String path) {

        char sep = '\\';

        if (path.startsWith("/")) {
            sep = '/';
        }

        if (path.startsWith("&")) {

            final int win = path.indexOf("\\");
            final int unix = path.indexOf("/");
            if (unix == -1) {
                sep = '\\';
            } else if (win == -1) {
                sep = '/';
            } else if (win < unix) {
                sep = '\\';
            } else if (unix < win) {
                sep = '/';
            }
        }

        return sep;
    }
}
