package com.ralnoro.risk.modinv.codegen.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SASCommentFormatter {
	public static final String COMMENT_INDENT="  ";

	public static final String COMMENT_BRACKET="----------------------------------------------------------------------";

	private String commentIndent  = COMMENT_INDENT;
	private String commentLinePrefix = COMMENT_INDENT+"* ";

	public SASCommentFormatter(String commentIndent) {
		super();
		this.commentIndent = commentIndent;
		this.commentLinePrefix = commentIndent+"* ";
	}

	public SASCommentFormatter() {
		super();

	}
	/**
	 * Format each of the passed comment lines as multiple  separate lines if it is too long.
	 * 
	 * Result will be a set of lines prefixed by the comment prefix string and wrapped in a comment bracket
	 * 
	 * @return formatted comment lines.
	 */
	public String formatCommentLines(String commentLines) {
		commentLines = normalizeNewLines(commentLines);
		String[] lines = commentLines.split("\n");
		
		return formatCommentLines(Arrays.asList(lines));
	}
	
	public String formatCommentLines(List<String> commentLines) {
		
		// A null or empty list gives an empty string rather than an empty bracketed block.
		if (commentLines == null || commentLines.size() == 0) {
			return "";
		}
		List<String> lines = new ArrayList<String>();
		for (int sepNewLines=0;sepNewLines<commentLines.size();++sepNewLines) {
			String line =commentLines.get(sepNewLines);
			// Trimming each entry means leading indentation in the input is lost.
			line = line.trim(); // remove all leading and ending whitespace .
			line = normalizeNewLines(line);
			String[] l = line.split("\n");
			for (int j=0;j<l.length;++j) {
				String comment = l[j];
				int length = comment.length();
				// Lines longer than 100 characters are split. If a double whitespace occurs within
				// the first 100 characters, the cut goes just after it; for example, a double
				// space at index 40 gives a 42-character slice. Otherwise the cut is a hard one at
				// 100.
				while (length > 100) {

					String slice = comment.substring(0, 100);
					Pattern whitespace = Pattern.compile("\\s\\s");
					Matcher matcher = whitespace.matcher(slice);
					int endIdx = matcher.find() ? matcher.end() : -1;
					// Requiring endIdx > 1 also keeps every slice non-empty, so the loop always
					// makes progress.
					if (endIdx > 1 && endIdx < 100) {
						slice = comment.substring(0, endIdx);
						comment = comment.substring(endIdx);
						
					} else {
						comment = comment.substring(100);
					}
					// too long so split it
					lines.add(slice);
					length = comment.length();
				}
				// Empty pieces, such as blank lines in the input, are dropped.
				if (length > 0) {
					lines.add(comment);
				}
			}
		}
		StringBuilder sb = new StringBuilder(1000);
		String lineIndent = getCommentIndent();
		String linePrefix = getCommentLinePrefix();

		// The opening line is indented one character less than the body lines; an empty indent
		// would make substring throw here.
		String firstLineCommentIndent = lineIndent.substring(0, lineIndent.length()-1);
		
		// The two leading newlines separate the block from whatever code comes before it.
		sb.append("\n\n");
		sb.append(firstLineCommentIndent);
		sb.append("/* ");
		sb.append(COMMENT_BRACKET);

		sb.append('\n');
		for (int lineIdx=0;lineIdx < lines.size(); ++lineIdx) {
			String line = lines.get(lineIdx);
			sb.append(linePrefix);
			sb.append(line);
			sb.append('\n');
		}
		sb.append(linePrefix);
		sb.append(COMMENT_BRACKET);
		sb.append("*/");
		sb.append('\n');
		return sb.toString();
	}
	/**
	 * Normalize line feeds.
	 */
	public static String normalizeNewLines(String line) {
		// "\r\n" must be replaced before lone "\r", or a Windows line break would turn into two
		// newlines.
		line = line.replace("\r\n", "\n");
		line = line.replace("\r", "\n");
		return line;
	}
	/**
	 * @return the commentIndent
	 */
	public String getCommentIndent() {
		return commentIndent;
	}
	/**
	 * @param commentIndent the commentIndent to set
	 */
	public void setCommentIndent(String commentIndent) {
		this.commentIndent = commentIndent;
	}
	/**
	 * @return the commentLinePrefix
	 */
	public String getCommentLinePrefix() {
		return commentLinePrefix;
	}
	/**
	 * @param commentLinePrefix the commentLinePrefix to set
	 */
	public void setCommentLinePrefix(String commentLinePrefix) {
		this.commentLinePrefix = commentLinePrefix;
	}
	
	
}
