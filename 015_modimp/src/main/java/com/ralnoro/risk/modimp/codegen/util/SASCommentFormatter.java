package com.ralnoro.risk.modimp.codegen.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Used to format comment text for use in SAS code.
 * 
 * Assumes you are inserting the output comment lines into the first level after
 * the current indentation level. Thus, if you are using "  " to indent the
 * method code and a call within the method code, then you should assume
 * these comments are to use the same indentation as that call.
 * 
 * If you need to match that call or not use the assumed indentation, then 
 * you should add or remove the appropriate number of spaces from that
 * indentation to match it.
 */
public class SASCommentFormatter {

	
	public static final String COMMENT_INDENT = "  ";
	public static final String COMMENT_BRACKET = "----------------------------------------------------------------------";
	
	// indent that should be placed before the first comment block
	private String commentIndent = COMMENT_INDENT;
	
	// indent that should be used for every other line of comments.
	private String commentLinePrefix = COMMENT_INDENT+"* ";
	
	public SASCommentFormatter(){
		
	}
	
	/** 
	 * @param commentIndent -- specify the indent level you would like to use in place of the default comment indent
	 */
	public SASCommentFormatter(String commentIndent){
		this.commentIndent=commentIndent;
		this.commentLinePrefix = commentIndent+"* ";
	}

	/**
	 * Format comment lines into an SAS <code>\/*</code> comment block.
	 * 
	 * Handles adding appropriate newline characters to each comment line, 
	 * adding horizontal bars to the comment block, 
	 * validating that comments do not have SAS comment start/end elements on their own,
	 * as well as adding appropriate indenting.
	 * 
	 * @param commentLines comment lines to convert.  Carriage-return and line-feed characters will be converted to newlines.
	 * @param bracketComment true to include an upper and lower bar around the comments
	 * @return SAS-formatted comment.
	 */
	public String formatCommentLines(String commentLines,boolean bracketComment){

		commentLines = normalizeNewLines(commentLines);
		// Trailing empty lines are dropped by split, so text ending in newlines adds no blank
		// comment lines.
		String[] lines = commentLines.split("\n");				
		
		return formatCommentLines(Arrays.asList(lines), bracketComment); 
	}
	
	/**
	 * Format comment lines into an SAS <code>\/*</code> comment block.
	 * 
	 * Handles adding appropriate newline characters to each comment line, 
	 * adding horizontal bars to the comment block, 
	 * validating that comments do not have SAS comment start/end elements on their own,
	 * as well as adding appropriate indenting.
	 * 
	 * @param commentLines comment lines to convert.  If an element contains more than one line, 
	 *        carriage-return and line-feed characters will be converted to newlines.
	 *        
	 * @param addCommentBracket true to include an upper and lower bar around the comments
	 * @return SAS-formatted comment.  Empty string if the list was empty or null.
	 */
	public String formatCommentLines(List<String> commentLines, boolean addCommentBracket){
		// A null or empty list yields "", but a single empty string still produces a comment
		// block.
		if (commentLines != null && commentLines.size() != 0) {
			List<String> lines = new ArrayList<String>();  

			for (int sepNewLines = 0; sepNewLines < commentLines.size(); sepNewLines++) {
				String line = commentLines.get(sepNewLines);
				
				line = normalizeNewLines(line);
				
				//Make sure user didn't put any SAS-comments in their comments (which would cause code to break)
				line = line.replace("*/", COMMENT_INDENT);
				line = line.replace("/*", COMMENT_INDENT);
				
				String[] l = line.split("\n");
				for(int j=0; j< l.length;j++)lines.add(l[j]);
				
			} // end for (sepNewLines)

			StringBuilder sb = new StringBuilder(1000);

			String lineIndent = getCommentIndent();
			String linePrefix = getCommentLinePrefix();

			String firstLineCommentIndent = lineIndent.substring(0, lineIndent.length() - 1);

			// lead-in newlines so the comment block starts on its own line
			sb.append("\n\n");
			sb.append(firstLineCommentIndent);
			sb.append("/* ");
			if (addCommentBracket) {
				sb.append(COMMENT_BRACKET);
				sb.append('\n');
			}
			
			int numLines = lines.size();

			for (int lineIdx = 0; lineIdx < numLines; lineIdx++) {
				String line = lines.get(lineIdx);

				// without the upper bar, the first line directly follows the opening "/* " and gets no prefix
				if ((lineIdx > 0) || (lineIdx == 0 && addCommentBracket)) {
					sb.append(linePrefix);
				}
				
				sb.append(line);
				int nextIdx = lineIdx+1;
				// either we print the separator if there's another line to print
				// OR we have gone through all the lines but we need the newline + lower bar
				if (nextIdx<numLines || (nextIdx==numLines && addCommentBracket)) {
					sb.append('\n');
				}
			} // end for (lineIdx)

			if (addCommentBracket) {
				sb.append(linePrefix);
				sb.append(COMMENT_BRACKET);
			}

			sb.append("*/");
			sb.append('\n');

			return sb.toString();
		} else { // end if (commentLines != null && commentLines.size() != 0)
			return "";
		}
	}

	/** The text with each of its lines indented, one line a row; a null text gives an empty string. */
	public static String formatText(String text, String indent){
		StringBuilder out = new StringBuilder();
		if (text != null) {
			for (String line : normalizeNewLines(text).split("\n")) {
				out.append(indent).append(line).append('\n');
			}
		}
		return out.toString();
	}

	/**
	 * Replace instances of "\r\n" and "\r" (carriage-return and line feed pairs and carriage-returns by themselves) 
	 * with "\n".
	 * @param line the line to convert
	 * @return the line with "\n" characters only
	 */
	public static String normalizeNewLines(String line){
		// "\r\n" must be replaced before a lone "\r", or each pair would become two newlines.
		line = line.replace("\r\n", "\n");
		line = line.replace("\r", "\n");
		return line;
	}
	
	public String getCommentIndent() {
		return commentIndent;
	}

	/**
	 * Unlike the one-argument constructor, this does not update the line prefix.
	 */
	public void setCommentIndent(String commentIndent) {
		this.commentIndent = commentIndent;
	}

	public String getCommentLinePrefix() {
		return commentLinePrefix;
	}

	/**
	 * Setting the prefix alone leaves the indent unchanged, so the first line and later lines can
	 * drift apart.
	 */
	public void setCommentLinePrefix(String commentLinePrefix) {
		this.commentLinePrefix = commentLinePrefix;
	}
	
}
