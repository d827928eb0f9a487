/*
 * Builds SAS comment text for generated code, either warning or error banners around a message, or
 * plain and section comments. All output goes through one SASCommentFormatter, which the setter
 * can replace. Every formatCodeWarning and formatCodeError overload ends up in the three-argument
 * version.
 */
package com.ralnoro.risk.modimp.codegen.util;

import com.ralnoro.risk.modimp.util.Messages;

public class CGFormatter {

    /**
     * Bottom rule of a banner; it is cut down to the top line's width when that line is shorter.
     */
    public static final String END_COMMENT = "===============================================================================================================================";

    public static final String BEGIN_COMMENT = "=====================";

    private SASCommentFormatter commentFormatter = new SASCommentFormatter();

    public String formatCodeWarning(boolean error, String msg) {
        return formatCodeWarning(error, msg, 0);
    }

    public String formatCodeError(String msg) {
        return formatCodeWarning(true, msg, 0);
    }

    /**
     * A null or blank message with abortCode 0 gives an empty string and no banner. abortCode has
     * no other effect on the output, so a nonzero code with a blank message still gives a banner
     * with an empty body.
     */
    public String formatCodeWarning(boolean error, String msg, int abortCode) {
        if (msg == null)
            msg = "";
        if (msg.trim().length() == 0 && abortCode == 0)
            return "";

        SASCommentFormatter fcm = getCommentFormatter();
        msg = SASCommentFormatter.normalizeNewLines(msg);
        String header = "";
        if (error)
            header = Messages.getString("code_gen.error.banner.txt");

        else
            header = Messages.getString("code_gen.warning.banner.txt");

        String topStr = BEGIN_COMMENT + ' ' + header + ' ' + BEGIN_COMMENT;
        String endStr = END_COMMENT;
        // The top line is 21 '=' characters, a space, the localized header, a space and 21 more. A
        // 7-character header gives 51 characters, and the bottom rule is cut to 51 to match.
        if (topStr.length() < END_COMMENT.length())
            endStr = END_COMMENT.substring(0, topStr.length());

        String returnValue = fcm.formatCommentLines(topStr + '\n' + msg + '\n' + endStr, false);

        return returnValue;

    }

    public String formatCodeWarning(String msg) {
        return formatCodeWarning(false, msg);
    }

    public String getWarning(String tag) {
        String msg = Messages.getString(tag);
        return formatCodeWarning(false, msg);
    }

    public String formatAsMacroComment(String str) {
        if (str == null)
            return "";

        return getCommentFormatter().formatCommentLines(str, false);
    }

    /**
     * Same as formatAsMacroComment except that true is passed to formatCommentLines; null still
     * gives an empty string.
     */
    public String formatAsMacroSectionComment(String str) {
        if (str == null)
            return "";

        return getCommentFormatter().formatCommentLines(str, true);
    }

    /**
     * @return the commentFormatter
     */
    public SASCommentFormatter getCommentFormatter() {
        return commentFormatter;
    }

    /**
     * @param commentFormatter
     *            the commentFormatter to set
     */
    public void setCommentFormatter(SASCommentFormatter commentFormatter) {
        this.commentFormatter = commentFormatter;
    }

}
