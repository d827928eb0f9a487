/*
 * Runs a SQL script as a Spring StatementCallback, after passing its text through a list of
 * preprocessors. When the database supports several statements per call, the whole text is
 * executed at once. Otherwise splitAndExecute walks the text character by character, splits it at
 * semicolons that lie outside quotes, comments and BEGIN…END blocks, drops the comments, and
 * executes each piece in turn.
 */
package com.ralnoro.risk.common.schema;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.StatementCallback;

public class SqlBatchStatementExecutor implements StatementCallback<Void> {
	private static final Logger logger = Logger.getLogger(SqlBatchStatementExecutor.class);

	private final String sql;
	private final DatabaseInfo dbInfo;

	/**
	 * Preprocessors run in list order, each cleaning the output of the one before. An entry is
	 * either an ISQLPreprocessor instance or a class name, which is instantiated through its
	 * no-argument constructor. A failure in loading or cleaning is printed, and that entry is
	 * skipped with the text left as it was.
	 */
	public SqlBatchStatementExecutor(String sql, DatabaseInfo dbInfo, List<?> preProcessors) {
		if (preProcessors != null) {
			for (Object preProcessor : preProcessors) {

				try {
					// A preprocessor is given either as an instance or by its class name.
					ISQLPreprocessor pp = preProcessor instanceof ISQLPreprocessor ? (ISQLPreprocessor) preProcessor
							: (ISQLPreprocessor) Class.forName((String) preProcessor).newInstance();
					sql = pp.clean(sql, dbInfo);

				} catch (Exception e) {
				e.printStackTrace();
		    	}
			}    	
		}		
        this.sql = sql;
        this.dbInfo = dbInfo;
	}

	@Override
	public Void doInStatement(Statement statement) throws SQLException, DataAccessException {
        if (dbInfo.isMultistatementSupported()) {
        	statement.execute(sql);
        } else {
        	splitAndExecute(statement);
        }
    	return null;
	}

	/**
	 * Regions in which a semicolon does not end a statement; comment regions are left out of the
	 * executed text. BEGIN and END are recognised only at the start of a line, since both markers
	 * begin with a newline.
	 */
	enum SqlBlock {
			QUOTE("'", "'", false),
	    MULTI_LINE_COMMENT("/*", "*/", true),
		SINGLE_LINE_COMMENT("--", "\n", true),
		BEGIN_END("\nBEGIN", "\nEND;", false);

		private final String beginMarker;
		private final String endMarker;
		private final boolean isComment;

		SqlBlock(String blockStart, String blockEnd, boolean isComment) {
			this.beginMarker = blockStart;
			this.endMarker = blockEnd;
			this.isComment = isComment;
		}

		public String getBeginMarker() {
			return beginMarker;
		}

		public String getEndMarker() {
			return endMarker;
		}

		public boolean isComment() {
			return isComment;
		}
	}

	private void splitAndExecute(Statement statement) throws SQLException {
		SqlBlock insideSqlBlock = null;
		StringBuilder blockSql = new StringBuilder();
		for (int ii = 0; ii < sql.length(); ii++) {
			if (insideSqlBlock == null) {
				if (sql.charAt(ii) != ';') {
					// check if this is a start of sql block
					for (SqlBlock block : SqlBlock.values()) {
						String blockStart = block.getBeginMarker();
						// Markers are tried in declaration order. The first character of a
						// non-comment marker is appended below like any other character, and the
						// inside-block branch appends the rest.
						if (ii + blockStart.length() * 2 <= sql.length() && sql.substring(ii, ii + blockStart.length()).equals(blockStart)) {

							insideSqlBlock = block;

						 System.err.println("blockStart " + blockStart);
							break;
						} 
					}
					if (insideSqlBlock != null && insideSqlBlock.isComment()) {
						// comment start - skip
					} else {
						// regular char - append
						blockSql.append(sql.charAt(ii));
					}
				} else {
					// Whitespace-only pieces, such as the one between the two semicolons in ";;",
					// are not executed.
					if (blockSql.toString().trim().length() > 0) {
						if (blockSql.toString().contains("/")) {
							System.err.println("1 got / at " + ii);
							System.err.println("\t in " + blockSql);
						}

						executStatement(statement, blockSql);
					}
					blockSql = new StringBuilder();
				}
			} else {				
				if (!insideSqlBlock.isComment()) {
					blockSql.append(sql.charAt(ii));
				}

				String blockEnd = insideSqlBlock.getEndMarker();
				
				// The first character of the end marker was already appended above. The rest is
				// appended here and ii jumps to the marker's last character. The newline that
				// closes a single-line comment is dropped.
				if (ii + blockEnd.length() <= sql.length() && sql.substring(ii, ii + blockEnd.length()).equals(blockEnd)) {
					if (!insideSqlBlock.isComment()) {
						// append block end
						blockSql.append(sql.substring(ii + 1, ii + blockEnd.length()));
					}
					ii += blockEnd.length()-1;

			 System.err.println("blockEnd " + blockEnd + " at " + ii + " next char is '"
					 + (ii + 1 < sql.length() ? String.valueOf(sql.charAt(ii + 1)) : "") + "'");

					// A BEGIN…END block runs as soon as "END;" closes it, together with any text
					// since the last semicolon, and a following "/" is consumed. "CREATE PROCEDURE
					// p AS\nBEGIN\n x;\nEND;\n/" runs as one statement.
					if (insideSqlBlock == SqlBlock.BEGIN_END) {
						for (int jj = ii + 1; jj < sql.length(); jj++) {
							if (sql.charAt(jj) == '/') {
								ii = jj;
								 System.err.println("jumping at post / at " + ii); 
								break;
							} 
							if (!Character.isWhitespace(sql.charAt(jj))) {
								ii = jj - 1;	
								break;
							}
						}
						if (blockSql.toString().contains("/")) {
							 System.err.println("2 got /"); 
						}
						executStatement(statement, blockSql);
						blockSql = new StringBuilder();
					}

					insideSqlBlock = null;
				} 
			}


		}

		// Text after the last semicolon still runs.
		if (blockSql.toString().trim().length() > 0) {
			executStatement(statement, blockSql);
		}
	}

	protected void executStatement(Statement statement, StringBuilder blockSql) throws SQLException {
		String sqlStatement = blockSql.toString().trim();
		logger.info("Executing: " + sqlStatement);
		statement.execute(sqlStatement);
	}
}
