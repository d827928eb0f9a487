package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenError;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.services.MimCodeGenException;
import com.ralnoro.risk.modimp.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modimp.codegen.util.CGFormatter;
import com.ralnoro.risk.modimp.codegen.util.CodeGenLibrefs;
import com.ralnoro.risk.modimp.codegen.util.CodeGenMacroVars;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntityWriter;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.MethodNameMap;
import com.ralnoro.risk.modimp.codegen.util.MultiNameContext;
import com.ralnoro.risk.modimp.codegen.util.RiskObjectNameMap;
import com.ralnoro.risk.modimp.codegen.util.SASCommentFormatter;
import com.ralnoro.risk.modimp.codegen.util.SASSubmitException;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.directory.reps.PortfolioRep;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.text.Message;

import java.sql.Connection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
* CodeGen Base Helper Class
*/
public class CodeGenBaseHelper
{

   /** Default indent for code */
   public static final String INDENT = "   ";

   /** Indent for env statement */
   protected static final String ENV_INDENT = INDENT + INDENT;

   /** Indent for specific projects section */
   protected static final String PROJECT_INDENT = INDENT + INDENT + INDENT;

   /**
    * MIP initialization setup code
    */
   public static final String MIP_INIT_SETUP = "%rskmimpl;\n";

   protected String envShortName = "risk_env";

   protected static final String JDBC_STATEMENT_CLOSE_LOGMSG = "JDBC Statement failed to close. ";

   protected static final String RISK_ENV_NOBACKSAVE = "setoptions NOBACKSAVE;\n";

   protected static final int INITIAL_BUFFER_CAPACITY = 1000;

   private Logger log = Logger.getLogger(getClass());

   private boolean isDebugOn;

   private boolean hasPreExecutionProgram;

   private MethodNameMap methodNameMap = new MethodNameMap();

   private MultiNameContext multiNameContext = new MultiNameContext();

   private RiskObjectNameMap riskObjectNameMap = new RiskObjectNameMap();

   /** CodeGen macro variables */
   protected CodeGenMacroVars macroVars = new CodeGenMacroVars();

   /** CodeGen libname references */
   protected CodeGenLibrefs librefs = new CodeGenLibrefs();

   protected List<CodeGenError> codeGenerationErrors = new ArrayList<CodeGenError>();

   protected List<ConfigEntry> codeGenConfigs = new ArrayList<ConfigEntry>();

   protected CodeGenContext cgContext;

   private List<String> libnames = new CaseInsensitiveList();

   private List<String> macVars = new CaseInsensitiveList();

   private static final String SPACER = "                                                                 ";

   /**
    * CodeGenBaseHelper.
    * @param cgContext - CodeGenContext
    * @param isDebugOn - Indicates of the debug mode is on
    * @param hasPreExecutionProgram - Indicates whether there is a custom pre-execution program
    */
   public CodeGenBaseHelper(CodeGenContext cgContext, boolean isDebugOn, boolean hasPreExecutionProgram)
   {

      this.isDebugOn = isDebugOn;
      this.cgContext = cgContext;
      this.hasPreExecutionProgram = hasPreExecutionProgram;
   }

   public void setCodeGenMaps(MethodNameMap methodNameMap, MultiNameContext multiNameContext,
      RiskObjectNameMap riskObjectNameMap)
   {
      this.methodNameMap = methodNameMap;
      this.multiNameContext = multiNameContext;
      this.riskObjectNameMap = riskObjectNameMap;
   }

   public Connection getSASJDBCConnection()
   {
      return cgContext.getSASJDBCConnection();
   }

   public WorkspaceServiceInterface getWorkspaceServiceInterface()
   {
      return cgContext.getWorkspaceServiceInterface();
   }

   public ConfigEntityWriter getConfigEntityWriter()
   {
      return cgContext.getConfigEntityWriter();
   }

   public CGFormatter getSASCommentFormatter()
   {
      return cgContext.getSASCommentFormatter();
   }

   public String formatCodeWarning(String msg)
   {
      return formatCodeWarning(false, msg);
   }

   /**
    * Format a single-line msg for macro comment area
    * @param msg
    * @return String formatted for macro comment
    */
   public String formatAsMacroComment(String msg)
   {
      return getSASCommentFormatter().formatAsMacroComment(msg);
   }

   /**
    * Format a single-line msg for macro section comment area
    * @param msg
    * @return String formatted for macro section comment
    */
   public String formatAsMacroSectionComment(String msg)
   {
      return getSASCommentFormatter().formatAsMacroSectionComment(msg);
   }

   public String formatCodeWarning(boolean error, String msg)
   {
      return getSASCommentFormatter().formatCodeWarning(error, msg);
   }

   public String getWarning(String tag)
   {
      return getSASCommentFormatter().getWarning(tag);
   }

   public String formatCodeError(CodeGenErrorType errorType, Object... objs)
   {
      StringBuilder sb = new StringBuilder(1000);

      String failureTxt = Messages.getString(errorType.getKey());

      // An empty argument array leaves the template untouched, so it is not run through
      // MessageFormat; a null array or a non-empty array is formatted.
      if (objs == null || objs.length > 0)
      {
         failureTxt = MessageFormat.format(failureTxt, objs);
      }

      sb.append(getSASCommentFormatter().formatCodeWarning(true, failureTxt));
      sb.append('\n');

      return sb.toString();
   }

   public boolean isDebugOn()
   {
      return isDebugOn;
   }

   public void setDebugOn(boolean isDebugOn)
   {
      this.isDebugOn = isDebugOn;
   }

   public Logger getCGUserLog()
   {
      Logger cgUserLog = cgContext.getUserDisplayableLog();
      // The class logger is used when the context supplies no user log, so the returned logger is
      // never null.
      return (cgUserLog == null) ? log : cgUserLog;
   }

   public void writeInfoMsgUserLog(String msg, Exception e)
   {
      Logger clog = getCGUserLog();

      // The class logger keeps a debug copy only when the user log is a different logger, avoiding
      // duplicate entries.
      if (log != null && log != clog)
      {
         log.debug(msg, e);
      }
      clog.info(msg, e);
   }

   public void writeWarningMsgUserLog(String msg, Exception e)
   {
      Logger clog = getCGUserLog();

      if (log != null && log != clog)
      {
         log.warn(msg, e);
      }
      clog.warn(msg, e);
   }

   public void writeErrorMsgUserLog(String msg, Exception e)
   {
      Logger clog = getCGUserLog();

      if (log != null && log != clog)
      {
         log.error(msg, e);
      }
      getCGUserLog().error(msg, e);
   }

   public void writeErrorMsgUserLog(CodeGenErrorType errorType, StringBuilder codeBuffer)
   {
      writeErrorMsgUserLog(new CodeGenError(errorType), codeBuffer);
   }

   public void writeErrorMsgUserLog(CodeGenErrorType errorType, StringBuilder codeBuffer, Exception e,
                                      Object... objs)
   {
      writeErrorMsgUserLog(errorType, codeBuffer, null, e, objs);
   }

   public void writeErrorMsgUserLog(CodeGenErrorType errorType, StringBuilder codeBuffer, String altMsg, Exception e,
                                      Object... objs)
   {
      CodeGenError cge = new CodeGenError(errorType, e, objs);
      cge.setSecondaryMessage(altMsg);

      writeErrorMsgUserLog(cge, codeBuffer);
   }

   public void writeErrorMsgUserLog(CodeGenError codeGenError, StringBuilder codeBuffer)
   {
      // The error is recorded before anything is written, so isGenerationSuccessful reports
      // failure even when no buffer is given.
      getCodeGenerationErrors().add(codeGenError);

      String failureTxt = formatCodeGenErrorsToString(Arrays.asList(codeGenError), "");

      writeErrorMsgUserLog(failureTxt, codeGenError.getException());

      // A null buffer means the error is only logged and recorded, not written into the generated
      // code.
      if (codeBuffer == null)
      {
         return;
      }

      codeBuffer.append(getSASCommentFormatter().formatCodeError(failureTxt));
      codeBuffer.append('\n');
   }

   /**
    * Write out an error message to the code buffer.
    * @param codeGenError
    * @param codeBuffer
    */
   public void writeErrorMsgBuffer(CodeGenError codeGenError, StringBuilder codeBuffer)
   {
      // Unlike writeErrorMsgUserLog, nothing is sent to the logs here; the error is only recorded
      // and, with a buffer, written as code.
      getCodeGenerationErrors().add(codeGenError);

      String failureTxt = formatCodeGenErrorsToString(Arrays.asList(codeGenError), "");

      if (codeBuffer == null)
      {
         return;
      }

      codeBuffer.append(getSASCommentFormatter().formatCodeError(failureTxt));
      codeBuffer.append('\n');
   }

   public static String formatCodeGenErrorsToString(List<CodeGenError> errors, String indent)
   {
      // The indent always ends up led by a newline, so each error starts on its own line; a blank
      // indent becomes a bare newline.
      if (isEmpty(indent))
      {
         indent = "\n";
      }
      else if (indent.trim().charAt(0) != '\n')
      {
         indent = '\n' + indent;
      }

      List<String> alreadyWritten = new CaseInsensitiveList();

      String errorMsg = formatCodeGenErrorsToString(errors, alreadyWritten, indent);

      return errorMsg;
   }

   protected static String formatCodeGenErrorsToString(List<CodeGenError> errors,
                                                       List<String> alreadyWritten, String indent)
   {
      if (errors == null)
      {
         return "";
      }
      if (errors.size() == 0)
      {
         return "";
      }

      StringBuilder primaryMessage = new StringBuilder(100);

      for (int i = 0; i < errors.size(); i++)
      {
         CodeGenError error = errors.get(i);

         String msg = getCodeGenErrorMsg(error);

         primaryMessage.append(indent);
         // Newlines inside a message are replaced by the indent so continuation lines keep the
         // same indentation as the first line.
         primaryMessage.append(msg.replace("\n", indent));
         // Causes are rendered recursively with two more spaces of indent, one level per depth of
         // the cause chain.
         primaryMessage
            .append(formatCodeGenErrorsToString(error.getCauses(), alreadyWritten, indent + "  "));
      }

      return primaryMessage.toString();
   }

   private static String getCodeGenErrorMsg(CodeGenError codeGenError)
   {
      StringBuilder primaryMessage = new StringBuilder(100);

      String msg = codeGenError.getMessage();

      // A message that does not already end in a newline gets one, so the parts never run
      // together.
      if (!isEmpty(msg))
      {
         primaryMessage.append(msg);
         if (!msg.trim().endsWith("\n"))
         {
            primaryMessage.append('\n');
         }
      }

      String secondaryMsg = codeGenError.getSecondaryMessage();
      if (!isEmpty(secondaryMsg))
      {
         primaryMessage.append(secondaryMsg);
         if (!secondaryMsg.trim().endsWith("\n"))
         {
            primaryMessage.append('\n');
         }
      }

      Exception e = codeGenError.getException();

      // Only these exception types add their message text; any other exception attached to the
      // error adds nothing here.
      if (e instanceof MimException || e instanceof MimCodeGenException
         || e instanceof MimCodeGenValidationException)
      {
         String err = e.getMessage();

         if (err != null)
         {
            primaryMessage.append(err);
            if (!err.trim().endsWith("\n"))
            {
               primaryMessage.append('\n');
            }
         }
      }

      msg = primaryMessage.toString();
      // Newlines are normalized last, after every part has been appended with its own trailing
      // newline.
      msg = SASCommentFormatter.normalizeNewLines(msg);

      return msg;
   }

   public void createConfigDataSummary() throws Exception
   {
      // Without a config entity writer, summary data is skipped silently.
      if (getConfigEntityWriter() == null)
      {
         return;
      }
      getConfigEntityWriter().createConfigDataset();
   }

   public boolean recordConfigDataSummary(String info, ConfigEntry[] configRow)
   {
      // Without a config entity writer nothing is recorded and false is returned.
      if (getConfigEntityWriter() == null)
      {
         return false;
      }
      return getConfigEntityWriter().recordConfigDataSummary(info, configRow);
   }

   public boolean recordConfigDataSummary(String info, List<ConfigEntry> configRow)
   {
      // configRow must not be null; it is converted to an array for the array overload.
      ConfigEntry[] configRowArray = configRow.toArray(new ConfigEntry[configRow.size()]);
      return recordConfigDataSummary(info, configRowArray);
   }

   protected String quote(String s)
   {
      // A blank value gives an empty quoted string; the five extra characters of capacity cover
      // the two quotes.
      if (isEmpty(s))
      {
         s = "";
      }
      StringBuilder sb = new StringBuilder(s.length() + 5); // 2 quotes

      sb.append('\"');
      sb.append(s);
      sb.append('\"');
      return sb.toString();
   }

   protected String singleQuote(String s)
   {
      if (isEmpty(s))
      {
         s = "";
      }
      StringBuilder sb = new StringBuilder(s.length() + 5); // 2 quotes

      sb.append('\'');
      sb.append(s);
      sb.append('\'');
      return sb.toString();
   }

   protected static boolean isEmpty(String str)
   {
      return StringUtils.isBlank(str);
   }

   protected String listToString(List<String> names)
   {
      if (names == null)
      {
         return "";
      }
      if (names.size() == 0)
      {
         return "";
      }

      // The list is turned into a space-separated string, e.g. [a, b] gives "[a, b]", then " a  b
      // ", then " a b ", and after trim "a b".
      String s = Arrays.toString(names.toArray());
      s = s.replace(',', ' ');
      s = s.replace('[', ' ');
      s = s.replace(']', ' ');

      // One pass only collapses pairs of spaces, so element text that contains runs of spaces may
      // keep some doubled spaces.
      s = s.replace("  ", " ");

      return s.trim();
   }

   /**
    * Format a list of strings into one space delimited string separating each "element" with a
    * space. If there's NOTHING in the list, then it returns a String of length zero.
    *
    * @param names
    * @return a space delimited string
    */
   protected String formatString(List<String> names)
   {
      return formatString(names, " ");
   }

   /**
    * Format a list of strings into one space delimited string separating each "element" with a
    * separator (ie. a space, a new line). If there's NOTHING in the list, then it returns a String
    * of length zero.
    *
    * @param names
    * @param separator
    * @return a space delimited string
    */
   protected String formatString(List<String> names, String separator)
   {
      if (names == null)
      {
         return "";
      }

      StringBuilder buffer = new StringBuilder();
      // Lines wrap once the total length of the names on a line would exceed 80; separators are
      // not counted toward that limit.
      int maxLineLength = 80;

      StringBuilder currentLine = new StringBuilder(maxLineLength);
      int currentLength = 0;

      for (String name : names)
      {
         // Blank names are skipped, so they add neither text nor a separator.
         if (isEmpty(name))
         {
            continue;
         }

         name = name.trim();

         int nameLen = name.length();

         // A name longer than 80 on its own still goes on a line by itself; it is never split.
         if (nameLen + currentLength > maxLineLength)
         {
            buffer.append(currentLine);
            buffer.append("\n");

            currentLine.setLength(0);
            currentLength = 0;
         }

         currentLine.append(name);
         currentLine.append(separator);
         currentLength += nameLen;
      }

      if (currentLength > 0)
      {
         buffer.append(currentLine);
      }

      String finalString = buffer.toString().trim();

      // Only the single trailing separator is removed; a separator made only of whitespace is
      // already gone after trim.
      return StringUtils.removeEnd(finalString, separator);
   }

   // --------------------------------------------------------------------
   // Code Gen Context methods
   // --------------------------------------------------------------------

   /**
    * Get the code gen context associated to this instance.
    *
    * @return a CodeGenContext object
    */
   public CodeGenContext getCodeGenContext()
   {
      return cgContext;
   }

   // --------------------------------------------------------------------
   // *** Exception handling ***
   // --------------------------------------------------------------------

   public void addCodeGenerationErrors(CodeGenErrorType errorType, Exception e, Object... args)
   {
      getCodeGenerationErrors().add(new CodeGenError(errorType, e, args));
   }

   public List<CodeGenError> getCodeGenerationErrors()
   {
      return codeGenerationErrors;
   }

   public boolean isGenerationSuccessful()
   {
      // Success means no error has been recorded in the current error list.
      return (getCodeGenerationErrors().size() == 0);
   }

   public void setCodeGenerationErrors(List<CodeGenError> codeGenerationErrors)
   {
      this.codeGenerationErrors = codeGenerationErrors;
   }

   /**
    * Ensure that all of the passed in text will be indented.
    *
    * @param text
    * @return formatted code with indent
    */
   protected String formatCode(String text)
   {
      if (isEmpty(text))
      {
         return "";
      }
      text = SASCommentFormatter.normalizeNewLines(text);

      String[] lines = text.split("\n");

      if (lines.length == 0)
      {
         return text;
      }

      String indent = INDENT;
      int indentLength = indent.length();

      boolean needsIndent = false;

      for (int i = 0; i < lines.length; i++)
      {
         if (lines[i] == null || lines[i].length() == 0)
         {
            continue;
         }

         // Only the first three characters of each line are checked; a line with any non-blank
         // character there counts as not indented.
         int sublength = Math.min(lines[i].length(), indentLength);

         String subsection = lines[i].substring(0, sublength);

         if (subsection.trim().length() != 0)
         {
            needsIndent = true;
         }
      }

      // When every non-empty line already starts with the indent width of whitespace, the text
      // comes back unchanged.
      if (!needsIndent)
      {
         return text;
      }

      StringBuilder sb = new StringBuilder(lines.length * 100);

      // --- Ensure proper indentation ---
      for (int i = 0; i < lines.length; i++)
      {
         sb.append('\n');
         String line = lines[i];

         sb.append(indent);
         sb.append(line);

      }
      sb.append('\n');

      return sb.toString();
   }

   /**
    * Replace first occurrence of the pathTobeReplaced with macroVar <br>
    * e.g. sourcePath: <br>
    * "D:\SAS\Config\Lev1\AppData\SASRisk\StressTesting\CustomCodes\jobcode1.sas" <br>
    * pathTobeReplaced: <br>
    * "D:\SAS\Config\Lev1\AppData\SASRisk\StressTesting" <br>
    * the replaced str: <br>
    * "&CUSTOM_CODE\CustomCodes\jobcode1.sas" macroVar="CUSTOM_CODE"
    * @param macroVar
    * @param sourcePath
    * @param pathTobeReplaced
    * @return the path with the pathTobeReplaced replaced with macroVar if sourcePath starts with it
    *         or the same sourcePath if not like the above example. If pathTobeReplaced is the same
    *         with the sourcePath, then only macroVar will be returned.
    */
   protected String replacePathWithVar(String macroVar, String sourcePath, String pathTobeReplaced)
   {
      if (isEmpty(sourcePath) || isEmpty(macroVar) || isEmpty(pathTobeReplaced))
         return sourcePath;

      macroVar = macroVar.trim();

      // A leading ampersand is added only when missing, so "CUSTOM_CODE" and "&CUSTOM_CODE" give
      // the same result.
      if (macroVar.charAt(0) != '&')
         macroVar = "&" + macroVar;

      // The prefix match is a plain case-sensitive startsWith; a path that only differs in case or
      // separator style is returned unchanged.
      if (sourcePath.startsWith(pathTobeReplaced))
      {
         // With the example in the javadoc, the remainder "\CustomCodes\jobcode1.sas" is appended
         // straight after "&CUSTOM_CODE".
         if (sourcePath.length() == pathTobeReplaced.length())
            return macroVar;
         else
            return macroVar + sourcePath.substring(pathTobeReplaced.length());
      }
      else
      {
         return sourcePath;
      }
   }

   // --------------------------------------------------------------------------
   // DirectoryService methods
   // --------------------------------------------------------------------------

   protected DirectoryService getDirectoryService()
   {
      return getCodeGenContext().getDirectoryService();
   }

   protected WorkGroupService getWorkGroupService()
   {
      return getCodeGenContext().getWorkGroupService();
   }

   // --------------------------------------------------------------------
   // Macro Variable methods
   // --------------------------------------------------------------------

   /**
    * Get the CodeGenMacroVars instance associated to this CodeGenHelper instance. If the instance
    * does not yet exist, it creates it.
    *
    * @return a CodeGenMacroVars object
    */
   public CodeGenMacroVars getMacroVars()
   {
      // The instance is created lazily here, so a null set through setMacroVars is replaced on the
      // next get.
      if (macroVars == null)
      {
         macroVars = new CodeGenMacroVars();
      }
      return macroVars;
   }

   /**
    * Associate the given CodeGenMacroVars instance to this CodeGenHelper instance.
    *
    * @param macroVars - a CodeGenMacroVars object
    */
   public void setMacroVars(CodeGenMacroVars macroVars)
   {
      this.macroVars = macroVars;
   }

   /**
    * Get the name of the macro variable used to store the folder name for all the input data sets.
    *
    * @return a macro variable name
    */
   public String getMacroInputDirVar()
   {
      return getMacroVars().getMacroInputDirVar();
   }

   /**
    * Get the name of the macro variable used to store the folder name for all the output data sets.
    *
    * @return a macro variable name
    */
   public String getMacroOutputDirVar()
   {
      return getMacroVars().getMacroOutputDirVar();
   }

   /**
    * Get the name of the macro variable used to store the folder name for the scoring.
    *
    * @return a macro variable name
    */
   public String getMacroRootDirVar()
   {
      return getMacroVars().getMacroRootDirVar();
   }

   /**
    * Wrk Group (WORK_GROUP_ROOT)
    *
    * @return a macro variable name
    */
   public String getMacroWrkGrpRootDirVar()
   {
      return getMacroVars().getMacroWrkGrpRootDirVar();
   }

   // --------------------------------------------------------------------
   // SAS code generation methods
   // --------------------------------------------------------------------

   /**
    * Generate the basic SAS helper code
    * @return SAS helper code
    */
   public String generateSASAutosLUAPathCode(Boolean macroVarReplace)
   {
      StringBuilder sasAutosLUAPathCode = new StringBuilder();
      sasAutosLUAPathCode.append(INDENT);
      sasAutosLUAPathCode.append(MIP_INIT_SETUP);

      String sasCustomCodePath =
         getDirectoryService().getDirPath(DirectoryType.SAS_CUSTOME_CODE);

      // Only when replacement is asked for is the work group base path swapped for its macro
      // variable; otherwise the literal path goes into the generated code.
      if (macroVarReplace)
      {
         String macroWrkGrpRootVar = getMacroVars().getMacroWrkGrpRootDirVar();
         // replace the pathTobeReplaced path with the macro var
         String macroWrkGrpRootPath =
            getDirectoryService().getDirPath(
                                             DirectoryType.WORK_GROUP_BASE);
         sasCustomCodePath =
            replacePathWithVar(macroWrkGrpRootVar, sasCustomCodePath, macroWrkGrpRootPath);
      }

      sasAutosLUAPathCode.append(INDENT);
      // The path is wrapped in %bquote so special characters in it are not read as macro syntax; a
      // null path yields an empty argument.
      sasAutosLUAPathCode.append('%'
         + String.format("rskmimpl_workgroup(rskmimpl_workgroup_path=%s);\n",
                         bquote(sasCustomCodePath)));
      return sasAutosLUAPathCode.toString();
   }

   /**
    * Generate the basic SAS helper code
    *
    * @return SAS helper code
    */
   public String generateSASInitCode()
   {
      StringBuilder sasInitCode = new StringBuilder();
      sasInitCode.append(INDENT);
      sasInitCode.append(MIP_INIT_SETUP);

      return sasInitCode.toString();
   }

   public String getEnvFullName()
   {
      String libname = getLibrefs().getEnvLibname();
      String envShortName = getEnvShortName();

      // A blank libref or short name yields null instead of a half-built two-level name.
      if (isEmpty(libname))
      {
         return null;
      }
      if (isEmpty(envShortName))
      {
         return null;
      }
      return libname + '.' + envShortName;
   }

   protected void generateEnvStatement(StringBuilder code, String envCode, final boolean envCreate,
      String inheritEnvs)
   {
      generateEnvStatement(code, getEnvFullName(), envCode, envCreate, inheritEnvs);
   }

   protected void generateEnvStatement(StringBuilder code, String envName, String envCode,
         final boolean envCreate, String inheritEnvs)
   {
      generateEnvStatement(code, envName, envCode, envCreate, inheritEnvs, true);
   }

   /**
    * @param code target code file
    * @param envName env full name
    * @param envCode the string can be empty
    * @param envCreate create or open the env flag
    * @param toIndent to indicate if the statements are indented
    * @param inheritEnvs
    */
   protected void generateEnvStatement(StringBuilder code, String envName, String envCode,
         final boolean envCreate, String inheritEnvs, boolean toIndent)
   {

      String ind = INDENT;
      String indent = toIndent ? INDENT : "";

      code.append(indent);
      code.append("proc risk;\n");
      code.append(indent + ind);

      // A new environment may inherit from others; only a created environment also gets
      // NOBACKSAVE.
      if (envCreate)
      {
         if (isEmpty(inheritEnvs))
         {
            code.append(String.format("env new=%s;\n", envName));
         }
         else
         {
            code.append(String.format("env new=%s inherit=(%s);\n", envName, inheritEnvs));
         }

         code.append(indent + ind);
         code.append(RISK_ENV_NOBACKSAVE);
      }
      else
      {
         code.append(String.format("env open=%s;\n", envName));
      }

      // envCode is appended as it is, so it must carry its own indentation and trailing newline.
      code.append(envCode);

      code.append(indent + ind);
      code.append("env save;\n");

      code.append(indent);
      code.append("run; quit;\n");
   }

   /**
    * Get the CodeGenLibrefs instance associated to the current CodeGenHelper instance.
    *
    * @return a CodeGenLibrefs object
    */
   public CodeGenLibrefs getLibrefs()
   {
      return librefs;
   }

   public void setEnvShortName(String name)
   {
      // A blank name is stored as null, which makes getEnvFullName return null.
      if (isEmpty(name))
      {
         envShortName = null;
      }
      else
      {
         envShortName = name;
      }
   }

   public String getEnvShortName()
   {
      return envShortName;
   }

   protected String correctIndent(String codeStr)
   {
      if (isEmpty(codeStr))
      {
         return "";
      }

      String[] targets = { "proc", "%include", "%let", "run;quit;", "libname", "run;" };

      for (int i = 0; i < targets.length; i++)
      {
         String replacement = INDENT + targets[i] + ' ';
         String find = targets[i] + "\\s";

         // "[\\s+]" is a character class matching one whitespace character or a plus sign; each
         // target followed by whitespace is rewritten to INDENT, the target and a single space,
         // both at the start of the text and after each newline.
         codeStr = codeStr.replaceAll("^[\\s+]" + find, replacement);
         codeStr = codeStr.replaceAll("^" + find, replacement);
         codeStr = codeStr.replaceAll("\\n[\\s+]" + find, "\n" + replacement);
         codeStr = codeStr.replaceAll("\\n" + find, "\n" + replacement);
      }

      return codeStr;
   }

   public String fixPathsForLua(String path)
   {
      if (isEmpty(path))
      {
         return path;
      }

      // Paths without back slashes are returned unchanged.
      if (path.indexOf("\\") != -1)
      {
         // collapse doubled back slashes first, then double every back slash
         path = path.replaceAll("\\\\\\\\", "\\\\");
         path = path.replaceAll("\\\\", "\\\\\\\\");
      }

      return path;
   }

   public List<ConfigEntry> getCodeGenConfigs()
   {
      return codeGenConfigs;
   }

   public void setCodeGenConfigs(List<ConfigEntry> codeGenConfigs)
   {
      this.codeGenConfigs = codeGenConfigs;
   }

   public void addCodeGenConfigs(ConfigEntry[] configs)
   {
      // configs are appended to the current list, which is replaced by setCodeGenConfigs.
      Collections.addAll(getCodeGenConfigs(), configs);
   }

   public boolean hasPreExecutionProgram()
   {
      return hasPreExecutionProgram;
   }

   public String getEnvFullNameForVarsCheck()
   {
      // Without a pre-execution program the fixed base environment name is used; otherwise the
      // job's own environment, which may be null.
      String envName = "mimp_env.base_risk_env";

      if (hasPreExecutionProgram)
      {
         envName = getEnvFullName();
      }

      return envName;
   }

   /**
    * @return the methodNameMap
    */
   public MethodNameMap getMethodNameMap()
   {
      return methodNameMap;
   }

   /**
    * @param methodNameMap the methodNameMap to set
    */
   public void setMethodNameMap(MethodNameMap methodNameMap)
   {
      this.methodNameMap = methodNameMap;
   }

   /**
    * @return the multiLibname
    */
   public MultiNameContext getMultiNameContext()
   {
      return multiNameContext;
   }

   /**
    * @param multiLibNameContext the multiLibname to set
    */
   public void setMultiNameContext(MultiNameContext multiLibNameContext)
   {
      this.multiNameContext = multiLibNameContext;
   }

   /**
    * @param str
    * @return String
    */
   public String convertNullStringToBlank(String str)
   {
      return (str == null) ? "" : str;
   }

   /**
    * @param str
    * @return String surrounded by %bquote()
    */
   public String bquote(String str)
   {
      // A null value gives an empty string, not an empty %bquote call.
      return (str == null) ? "" : "%bquote(" + str + ")";
   }

   /**
    * @param str
    * @return String surrounded by %superq()
    */
   public String superq(String str)
   {
      // A null value gives an empty string, not an empty %superq call.
      return (str == null) ? "" : "%superq(" + str + ")";
   }

   /**
    * Put equals signs in the same place
    *
    * @param code
    * @return a code string
    */
   protected String lineUpSpacing(String code, char onThis)
   {
      StringBuilder codeBuffer = new StringBuilder(code.length() + 100);

      String[] lines = code.split("\n");

      int maxPlaceEquals = 0;

      for (int i = 0; i < lines.length; i++)
      {
         // The widest column of the alignment character over all lines sets where every occurrence
         // is moved to.
         int spot = lines[i].indexOf(onThis);
         maxPlaceEquals = Math.max(spot, maxPlaceEquals);
      }
      for (int i = 0; i < lines.length; i++)
      {
         int spot = lines[i].indexOf(onThis);

         // Lines that lack the alignment character are left out of the result entirely.
         if (spot == -1)
         {
            continue;
         }

         StringBuilder sb = new StringBuilder(100);

         sb.append(lines[i].substring(0, spot));

         int interval = maxPlaceEquals - spot;

         if (interval > 0)
         {
            // The padding is cut from SPACER when it fits in its 65 spaces, and built to length
            // otherwise.
            sb.append(interval <= SPACER.length() ? SPACER.substring(0, interval)
               : StringUtils.repeat(" ", interval));
         }

         sb.append(lines[i].substring(spot));

         // Every kept line ends with a newline, including the last.
         codeBuffer.append(sb.toString() + '\n');
      }

      return codeBuffer.toString();
   }

   /**
    * @param datasetName
    * @return product type
    */
   protected String getPortfolioProductVar(String datasetName)
   {
      PortfolioRep portfolioRep = getDirectoryService().getPortfolio(datasetName, null);

      if (portfolioRep == null)
      {
         return "";
      }
      return portfolioRep.getProductType();
   }

   /**
    * @param datasetName
    * @return counter party id or null
    */
   protected String getCounterpartyIDVar(String datasetName)
   {
      return getDirectoryService().getCounterpartyIDVar(datasetName);
   }

   /**
    * @param datasetName
    * @return list of column names of character type cross class variables
    */
   protected List<String> getCharCrossClassVarsFromPortfolio(String datasetName)
   {
      List<String> crossClassVars = new ArrayList<String>();

      PortfolioRep portfolioRep =
         getDirectoryService().getPortfolio(datasetName,
            Arrays.asList(new String[] { "crossClassVariables" }));

      if (portfolioRep == null)
      {
         return crossClassVars;
      }

      // Cross-class variables are copied into a case-insensitive list so the ID removal below
      // matches regardless of case.
      crossClassVars = new CaseInsensitiveList(portfolioRep.getCrossClassVariables());

      // the portfolio ID variables are moved to the front of the cross class variables
      List<String> ids = getDirectoryService().getPortfolioIDVars(datasetName);

      // ID variables are removed and then inserted at the front, e.g. cross-class [region, id,
      // term] with ids [id] gives [id, region, term].
      crossClassVars.removeAll(ids);
      crossClassVars.addAll(0, ids);

      return crossClassVars;
   }

   /**
    * Get the likely path separator used in the path
    *
    * @param path
    * @return \ or /
    */
   protected char getFileSep(String path)
   {
      char sep = '\\';

      // Paths default to the back slash; only a leading slash selects the forward slash.
      if (path.startsWith("/"))
      {
         sep = '/';
      }

      // A path that starts with a macro variable reference takes whichever separator appears first
      // in it; with neither present the back slash is kept.
      if (path.startsWith("&"))
      {
         int win = path.indexOf("\\");
         int unix = path.indexOf("/");

         if (unix == -1)
         {
            sep = '\\';
         }
         else if (win == -1)
         {
            sep = '/';
         }
         else if (win < unix)
         {
            sep = '\\';
         }
         else if (unix < win)
         {
            sep = '/';
         }
      }

      return sep;
   }

   /**
    * Indent the code with the given indent string
    *
    * @param code
    * @param indent - a String to be used as the indentation
    * @return an indented code string
    */
   protected String indentCode(String code, String indent)
   {
      return indentCode(code, indent, true);
   }

   /**
    * Indent a block of code with the given indent string
    *
    * @param code
    * @param indent - a String to be used as the indentation
    * @param indentFirstLine - whether or not to indent the first line
    * @return an indented code string
    */
   protected String indentCode(String code, String indent, boolean indentFirstLine)
   {
      // split drops trailing empty lines, so a trailing newline in the input is not kept in the
      // result.
      String[] lines = code.split("\n");
      StringBuilder codeBuffer = new StringBuilder(code.length() + indent.length() * lines.length);

      for (int i = 0; i < lines.length; i++)
      {
         // With indentFirstLine false, the first line is left as is so the text can continue a
         // line already started by the caller.
         if (i > 0 || (indentFirstLine && i == 0))
         {
            codeBuffer.append(indent);
         }

         codeBuffer.append(lines[i]);

         if (i < lines.length - 1)
         {
            codeBuffer.append("\n");
         }
      }

      return codeBuffer.toString();
   }

   /**
    * @return the riskObjectNameMap
    */
   public RiskObjectNameMap getRiskObjectNameMap()
   {
      return riskObjectNameMap;
   }

   /**
    * @param riskObjectNameMap the riskObjectNameMap to set
    */
   public void setRiskObjectNameMap(RiskObjectNameMap riskObjectNameMap)
   {
      this.riskObjectNameMap = riskObjectNameMap;
   }

   /**
    * @param functionSets
    * @return the code with options append=() statement
    */
   public String generateSetupCMPLIBCode(List<String> functionSets, String libname)
   {
      if (CollectionUtils.isEmpty(functionSets))
      {
         return "";
      }

      String cmpLibFmt = "options append=(cmplib=(%s));";
      // based on the code generated
      String indent = "                        ";

      List<String> functionSetsToSetup = new CaseInsensitiveList();

      for (String functionSet : functionSets)
      {
         // Unqualified function set names get the libname as a prefix when one is given; names
         // that already contain a dot are used as they are.
         if (!functionSet.contains(".") && !isEmpty(libname))
            functionSet = libname + "." + functionSet;

         // The case-insensitive list drops duplicates that differ only in case, keeping the first
         // spelling.
         if (!functionSetsToSetup.contains(functionSet))
         {
            functionSetsToSetup.add(functionSet);
         }
      }

      return String.format(cmpLibFmt, indentCode(formatString(functionSetsToSetup),
         indent, false));
   }

   public void writeInfoMsgLog(String key)
   {
      // An array holding one null is passed so the message is still run through MessageFormat,
      // where {0} is rendered as "null".
      writeInfoMsgLog(key, (Exception)null, new Object[] { null });
   }

   /**
    * Create an info level message for the log. For reference see {@link #writeInfoMsgLog(String,
    * Exception, Object[])}
    *
    * @param key
    * @param objs
    */
   public void writeInfoMsgLog(String key, Object... objs)
   {
      writeInfoMsgLog(key, null, objs);
   }

   /**
    * Create an info level message for the log and add the exception. For reference see
    * writeInfoMsgLog(String key, Object[] objs).
    *
    * @param key
    * @param e
    * @param objs
    */
   public void writeInfoMsgLog(String key, Exception e, Object... objs)
   {
      Logger clog = this.getCGUserLog();
      // The class logger gets its own copy only when the user log is a different logger, so one
      // logger never records the same message twice.
      if (log != null && log != clog)
      {
         log.debug(getDebugMessage(key, objs), e);
      }
      clog.info(getMessage(key, objs), e);
   }

   public void writeWarningMsgLog(String key, Exception e, Object... objs)
   {
      Logger clog = this.getCGUserLog();
      if (log != null && log != clog)
      {
         log.warn(getDebugMessage(key, objs), e);
      }

      String warningMsg =
         formatCodeWarning(false, getMessage("code_gen.warning.banner.txt", null) + ": "
            + getMessage(key, objs));
      clog.warn(warningMsg, e);
   }

   public void writeErrorMsgLog(String key, Exception e, Object... objs)
   {
      Logger clog = this.getCGUserLog();
      if (log != null && log != clog)
      {
         log.error(getDebugMessage(key, objs), e);
      }

      String errorMsg =
         formatCodeWarning(true, getMessage("code_gen.error.banner.txt", null) + ": "
            + getMessage(key, objs));
      clog.error(errorMsg, e);
   }

   /**
    * Retrieves the debug message indicated by messageKey reading from the messages .properties file.
    * If variable objs is an array of arguments, this array will be used to replace variables in the
    * message.
    * @return the message replaced.
    */
   public String getDebugMessage(String key, Object[] args)
   {
      String msg = Messages.getDebugString(key);

      if (args != null)
      {
         msg = MessageFormat.format(msg, args);
      }

      return msg;
   }

   /**
    * Retrieves the message indicated by messageKey reading from the messages .properties file. If
    * variable objs is an array of arguments, this array will be used to replace variables in the
    * message.
    * @return the message replaced.
    */
   public String getMessage(String key, Object[] args)
   {
      String msg = Messages.getString(key);

      if (args != null)
      {
         msg = MessageFormat.format(msg, args);
      }

      return msg;
   }

   /**
    * @param s
    * @return String surrounded by ()
    */
   protected String addParenthese(String s)
   {
      // A blank value gives "()".
      if (isEmpty(s))
      {
         s = "";
      }
      StringBuilder sb = new StringBuilder(s.length() + 5);

      sb.append('(');
      sb.append(s);
      sb.append(')');
      return sb.toString();
   }

   protected boolean isInParenthese(String s)
   {
      if (isEmpty(s))
      {
         return false;
      }
      // Only the first and last characters are checked; nested or unbalanced parentheses inside
      // are not examined.
      return (s.startsWith("(") && s.endsWith(")"));
   }

   /**
    * @param libnames libnames to clear
    * @param indent
    * @return code to clear libnames
    */

   protected String generateCodeToClearLibnames(List<String> libnames, String indent)
   {
      if (CollectionUtils.isEmpty(libnames))
      {
         return "";
      }

      List<String> fixedLibnames = DirectoryType.getFixedLibnames();
      // The fixed libnames are removed from the caller's list itself, so the list passed in is
      // changed by this call.
      libnames.removeAll(fixedLibnames);

      StringBuilder code = new StringBuilder();
      String cleanLibnameFmt = "libname %s clear;\n";

      if (indent == null)
         indent = "";

      // clean Libname
      for (String libname : libnames)
      {
         if (isEmpty(libname))
         {
            continue;
         }
         code.append(indent);
         code.append(String.format(cleanLibnameFmt, libname));
      }
      return code.toString();
   }

   /**
    * @param macVars macro variables to delete
    * @param indent
    * @return code to delete Macro Vars
    */
   protected String generateCodeToDelMacVars(List<String> macVars, String indent)
   {
      if (CollectionUtils.isEmpty(macVars))
         return "";

      StringBuilder code = new StringBuilder();
      // The doubled percent sign produces a literal percent sign in the output, giving %symdel.
      String delMacVarFmt = "%%symdel %s;\n";

      if (indent == null)
      {
         indent = "";
      }

      // clean Macro Variable
      for (String macVar : macVars)
      {
         if (isEmpty(macVar))
         {
            continue;
         }
         code.append(indent);
         code.append(String.format(delMacVarFmt, macVar));
      }

      return code.toString();
   }

   // -------------------------------------------------------------------------------------
   // Applicable for sas server side code gen
   // -------------------------------------------------------------------------------------

   public List<String> getLibnames()
   {
      return libnames;
   }

   public void setLibnames(List<String> libnames)
   {
      this.libnames = libnames;
   }

   public List<String> getMacVars()
   {
      return macVars;
   }

   protected void addLibname(String libname)
   {
      // The case-insensitive list treats names differing only in case as the same libname.
      if (!isEmpty(libname) && !libnames.contains(libname))
         libnames.add(libname);
   }

   protected void addLibname(List<String> libnames)
   {
      if (CollectionUtils.isNotEmpty(libnames))
      {
         for (String libname : libnames)
         {
            addLibname(libname);
         }
      }
   }

   protected void addMacrVar(String macVar)
   {
      if (!isEmpty(macVar) && !macVars.contains(macVar))
         macVars.add(macVar);
   }

   protected void addMacVar(List<String> macVars)
   {
      if (CollectionUtils.isNotEmpty(macVars))
      {
         for (String macVar : macVars)
         {
            addMacrVar(macVar);
         }
      }
   }

   /**
    * Before assigning a value to a macro variable, all the caller to call this method
    * @param macroVar
    * @param value
    * @return generated code to define macro var
    */
   protected String generateCodeToDefineMacroVar(String macroVar, String value)
   {
      return generateCodeToDefineMacroVar(macroVar, value, true);
   }

   /**
    * Before assigning a value to a macro variable, all the caller to call this method
    * @param macroVar
    * @param value
    * @param submitToCurrentSession
    * @return generated code to define macro var
    */
   protected String generateCodeToDefineMacroVar(String macroVar, String value,
                                                   boolean submitToCurrentSession)
   {
      // The doubled percent sign produces a literal %let; the variable is recorded only when it
      // will exist in the current session, so it can be deleted later.
      String macroVarCodeFmt = "%%let %s = %s;\n";

      if (submitToCurrentSession)
         addMacrVar(macroVar);

      return String.format(macroVarCodeFmt, macroVar, value);
   }

   /**
    * Before creating a libname, all the caller to call this method
    * @param libname
    * @param quotedPath
    * @param fileLockWait
    * @param submitToCurrentSession
    * @return generated code to define libname
    */
   protected String generateCodeToDefineLibname(String libname, String quotedPath,
                                                  boolean fileLockWait,
                                                  boolean submitToCurrentSession)
   {
      String libnameFmt;
      if (fileLockWait)
      {
         // FILELOCKWAIT=4 makes the libname wait for a locked file instead of failing at once.
         libnameFmt = "libname %s %s FILELOCKWAIT=4;  \n";
      }
      else
      {
         libnameFmt = "libname %s %s;  \n";
      }

      // Libnames are recorded only for the current session so clearLibnames can clear them later;
      // duplicates and blank names are ignored by addLibname.
      if (submitToCurrentSession)
         addLibname(libname);

      return String.format(libnameFmt, libname, quotedPath);
   }

   protected String generateCodeToDefineLibname(String libname, String quotedPath,
         boolean fileLockWait)
   {
      return generateCodeToDefineLibname(libname, quotedPath, fileLockWait, true);
   }

   protected List<CashFlowLegRep> getCashFlowLegs(List<ModelGroupRep> modelGroups)
   {
      List<CashFlowLegRep> legs = new ArrayList<CashFlowLegRep>();

      if (CollectionUtils.isEmpty(modelGroups))
         return legs;

      for (ModelGroupRep modelGroup : modelGroups)
      {

         if (modelGroup == null || CollectionUtils.isEmpty(modelGroup.getCashFlowLegs()))
         {
            continue;
         }

         for (CashFlowLegRep leg : modelGroup.getCashFlowLegs())
         {
            // Legs are kept in first-seen order and duplicates are dropped by equals.
            if (!legs.contains(leg))
               legs.add(leg);
         }
      }

      return legs;
   }

   /**
    * Submit the generated code to current session
    * @param code
    * @throws Exception
    */
   protected void submitSASCode(String code) throws Exception
   {
      WorkspaceServiceInterface workspace = getCodeGenContext().getWorkspaceServiceInterface();

      SubmitSASHelper sh = new SubmitSASHelper(workspace, code);

      // The submission logs are written even when the submit fails.
      try
      {
         sh.submitSASCode();
      }
      finally
      {
         // write out the submission logs to the user log
         try
         {
            // A failure while writing the logs is ignored so that it never hides an exception from
            // the submit itself.
            sh.writeLogs(getCGUserLog());
         }
         catch (Exception e)
         {

         }
      }
   }

   protected void clearLibnames()
   {
      try
      {
         // Clearing is done on a best-effort basis; any failure is swallowed so cleanup never
         // stops the caller.
         submitSASCode(generateCodeToClearLibnames(getLibnames(), null));
      }
      catch (Exception e)
      {

      }
   }

   protected void delMacVars()
   {
      try
      {
         // Deleting macro variables is done on a best-effort basis; any failure is swallowed.
         submitSASCode(generateCodeToDelMacVars(getMacVars(), null));
      }
      catch (Exception e)
      {

      }
   }

   protected String generateHeader(String jobName) throws Exception
   {
      Logger clog = getCGUserLog();
      // A blank line is written first so the header stands apart in the user log.
      clog.info('\n');

      writeInfoMsgLog(CodeGenSteps.cgHeaderB.getKey());
      try
      {
         StringBuilder heading = new StringBuilder(2000);

         heading.append(getHeaderText(jobName));

         String header = formatAsMacroSectionComment(heading.toString());
         return header;
      }
      catch (Exception e)
      {
         // The failure is logged and then rethrown, so the caller still sees the exception.
         clog.error(CodeGenSteps.cgHeaderB.getFailureMessage(), e);
         throw e;
      }
   }

   /**
    * @param jobName
    * @return header text
    * @throws Exception
    */
   protected String getHeaderText(String jobName) throws Exception
   {
      String user = RiskSessionHolder.getSession().getUser().getDisplayName();
      String dateTimeStr =
         SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.LONG,
                                              RiskSessionHolder.getSession().getLocale())
            .format(new Date());
      String headerFormat = Messages.getString("code_gen.program.header.fmt");
      // The header format takes the job name, user display name and localized date-time as
      // arguments 0, 1 and 2.
      return Message.format(headerFormat, new Object[] { jobName, user, dateTimeStr });
   }

   /**
    * Start code to capture the start time
    * @param code
    * @throws Exception
    */
   protected void startBody(StringBuilder code) throws Exception
   {
      // No newline follows, so the caller must end the line.
      code.append(INDENT + "%let job_start_time = %sysfunc(datetime());");
   }

   /**
    * End code to capture the end time
    * @param code
    * @throws Exception
    */
   protected void endBody(StringBuilder code) throws Exception
   {
      // No newline follows, so the caller must end the line.
      code.append(INDENT + "%let job_end_time = %sysfunc(datetime());");
   }

   /**
    * @param date
    * @return SAS formatted date string
    */
   protected String sasDateString(Date date)
   {
      // The English locale keeps month abbreviations in English whatever the default locale, as
      // SAS date literals expect.
      SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH);
      String dateStr = date != null ? dateFormat.format(date) : "";
      // A null date gives an empty string; otherwise the date is wrapped as a SAS date literal of
      // the form 'ddMMMyyyy'd.
      dateStr = StringUtils.isEmpty(dateStr) ? "" : "'" + dateStr + "'d";

      return dateStr;
   }

   public <T extends CodeGenBaseHelper> void assignNameMapsToGenerator(T generator)
   {
      // The generator shares the same map instances rather than copies, so changes made by either
      // side are seen by both.
      generator.setMethodNameMap(methodNameMap);
      generator.setMultiNameContext(multiNameContext);
      generator.setRiskObjectNameMap(riskObjectNameMap);
   }

   public void setLibrefs(CodeGenLibrefs librefs)
   {
      this.librefs = librefs;
   }

   /**
    * Add &amp; to a macro variable
    *
    * @param macroVar
    * @return ampersand + macro variable
    */
   public String ampersandMacrVar(String macroVar)
   {
      return "&" + macroVar;
   }

   /**
    * @param libname
    * @param librefPath
    *
    *           Create a libname for a given path.
    */
   public void defineLibname(String libname, String librefPath)
   {
      try
      {
         String libnameStmt = JdbcUtil.createLibnameStatement(librefPath, libname);
         SubmitSASHelper sh =
            new SubmitSASHelper(getWorkspaceServiceInterface(), libnameStmt + ';');
         sh.submitSASCode();
      }
      catch (SASSubmitException e)
      {
         log.error(String.format("Failed to create libname %s with the path %s", libname,
                                 librefPath), e);
         // A failed libname definition is logged and rethrown unchecked, while clearLibname below
         // only logs its failures.
         throw new RuntimeException(e);
      }
   }

   /**
    * @param libname
    *
    *           Clear libname
    */
   public void clearLibname(String libname)
   {
      try
      {
         String libnameStmt = String.format("libname %s;", libname);
         SubmitSASHelper sh = new SubmitSASHelper(getWorkspaceServiceInterface(), libnameStmt);
         sh.submitSASCode();
      }
      catch (Exception e)
      {
         // Any failure while clearing is logged and swallowed.
         log.error("Failed to clear libname " + libname, e);
      }
   }

   public String genreateCodeToCreateEmptyRunStatusTable(String dataSetName)
   {
      String codeFmt = "%hpr_prog_ds_create(HPR_DS={0});\n";
      return Message.format(codeFmt, new Object[] { dataSetName });
   }

}
