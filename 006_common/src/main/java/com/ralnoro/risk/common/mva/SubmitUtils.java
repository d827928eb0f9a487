/*
 * Static helpers for sending code to a SAS workspace: quoting values as macro arguments, building
 * random strings, turning backslashes into forward slashes, submitting code through the
 * workspace's language service, draining its log and reading macro variables through its data
 * service. The only state is one Random shared by every randomString call. The constructor always
 * throws, so the class is used only through its static methods.
 */
package com.ralnoro.risk.common.mva;

import com.ralnoro.svcs.workspace.client.DataServiceInterface;
import com.ralnoro.svcs.workspace.client.GeneralServiceExceptionHolder;
import com.ralnoro.svcs.workspace.client.LanguageServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FlushLogResponse;
import com.ralnoro.svcs.workspace.client.types.FlushLogType;
import com.ralnoro.svcs.workspace.client.types.GetOutputVariablesResponse;
import com.ralnoro.svcs.workspace.client.types.SubmitType;

import java.math.BigInteger;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;

public class SubmitUtils {
    private static final String MACRO_EMPTY_STR = "%str()";
    private static final String FORWARD_SLASH = "/";
    private static final String BACKSLASHES = "\\\\";
    private static final String CLOSE_PAREN = ")";
    private static final String NRSTR_OPEN = "%nrstr(";
    private static final String PERCENT_CLOSE_PAREN = "%)";
    private static final String CLOSE_PAREN_REGEX = "\\)";
    private static final String PERCENT_OPEN_PAREN = "%(";
    private static final String OPEN_PAREN_REGEX = "\\(";
    private static final String PERCENT_DOUBLE_QUOTE = "%\"";
    private static final String DOUBLE_QUOTE = "\"";
    private static final String PERCENT_SINGLE_QUOTE = "%'";
    private static final String SINGLE_QUOTE = "'";
    private static final String DOUBLE_PERCENT = "%%";
    private static final String PERCENT = "%";

    private static Random random = new Random();

    public SubmitUtils() {
        /**
         * Construction of this class is prohibited.
         */
        throw new UnsupportedOperationException();
    }

    public static String  escapeForMacroArgument(String str) {
        if (str == null) {
         // A null value is passed as an empty macro string.
        	return MACRO_EMPTY_STR;
        }
        // Percent signs must be doubled first; doing it later would also double the % put before
        // quotes and parentheses. Example: it's (50%) becomes %nrstr(it%'s %(50%%%)).
        String result = str.replaceAll(PERCENT, DOUBLE_PERCENT);
        result = result.replaceAll(SINGLE_QUOTE, PERCENT_SINGLE_QUOTE);
        result = result.replaceAll(DOUBLE_QUOTE, PERCENT_DOUBLE_QUOTE);
        // Parentheses need escaping in the regex pattern, unlike quotes and %, because they are
        // regex metacharacters.
        result = result.replaceAll(OPEN_PAREN_REGEX, Matcher.quoteReplacement(PERCENT_OPEN_PAREN));
        result = result.replaceAll(CLOSE_PAREN_REGEX, Matcher.quoteReplacement(PERCENT_CLOSE_PAREN));
        // The %nrstr( ) wrapper tells the macro processor not to resolve % and & inside the value.
        result = NRSTR_OPEN + result + CLOSE_PAREN;
        return result;

    }



    /**
     * Draws 32 random bytes at a time, reads them as a signed BigInteger, takes its absolute value
     * and appends it in base 32 (digits 0-9 and a-v) until there are at least numChars characters,
     * then cuts the result to exactly numChars. One round yields at most 52 characters, so short
     * lengths need one round; zero gives an empty string, and a negative length makes setLength
     * throw.
     */
    public static String randomString(int numChars) {
        StringBuffer result = new StringBuffer();
        byte bytes[] = new byte[32];
        while (result.length() < numChars) {
            random.nextBytes(bytes);
            BigInteger bi = new BigInteger(bytes);
            bi = bi.abs();
            String res = bi.toString(32);
            result.append(res);
        }
        result.setLength(numChars);
        return result.toString();
    }

    /**
     * Example: C:\data\in.csv becomes C:/data/in.csv; BACKSLASHES is the regex for one literal
     * backslash.
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        return (path.replaceAll(BACKSLASHES, FORWARD_SLASH));
    }

    /**
     * Sends the whole code string as one source line; the language service is fetched with a null
     * argument on each call.
     */
    public static void submit(WorkspaceServiceInterface workspace,String code) throws Exception{
        SubmitType submitType = new SubmitType();
        submitType.setSourceLine(code);
        LanguageServiceInterface lsi = workspace.getLanguageService(null);
        lsi.submit(submitType);
    }

    /**
     * returns the log as a StringBuffer. 
     * @param lsi a LanguageServiceInterface object
     * @return the flushed log contents
     */
    public static StringBuffer flushLog(LanguageServiceInterface lsi) throws Exception {
        FlushLogResponse flr = null;
        FlushLogType flushLogType = new FlushLogType();
        flushLogType.setNumCharsRequested(new BigInteger("100"));
        flr = lsi.flushLog(flushLogType);
        String flrbuf = flr.getLogBuffer();
        StringBuffer logBuf = new StringBuffer();
        // Requests 100 characters per call and stops at the first null or empty buffer, so a
        // 250-character log takes three reads with text plus one empty read.
        while (flrbuf != null && flrbuf.length() > 0) {
            logBuf.append(flrbuf);
            flr = lsi.flushLog(flushLogType);
            flrbuf = flr.getLogBuffer();
        }
        return logBuf;
    }

    /**
     * returns the log as a StringBuffer. 
     * @param workspace a WorkspaceServiceInterface object
     * @return the flushed log contents
     */
    public static StringBuffer flushLog(WorkspaceServiceInterface workspace) throws Exception {
        // Looks up the language service the same way submit does, then drains it through the
        // overload above.
        LanguageServiceInterface lsi = workspace.getLanguageService(null);
        return flushLog(lsi);
    }

    /** The values of the session's macro variables of the given names, read through its data service. */
    public static GetOutputVariablesResponse getMacroOutputVars(List<String> names, DataServiceInterface dataService)
        throws GeneralServiceExceptionHolder {
        return dataService.getOutputVariables(names);
    }

    /** The value of the named macro variable in the response; null when the session held none. */
    public static String getMacroVariableValue(GetOutputVariablesResponse outputVariables, String name) {
        return outputVariables.getValues().get(name);
    }
}
