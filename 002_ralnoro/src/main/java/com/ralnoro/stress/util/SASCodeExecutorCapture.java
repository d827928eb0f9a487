package com.ralnoro.stress.util;

import com.ralnoro.risk.common.util.PasswordCleaner;
import com.ralnoro.stress.rest.services.WorkspaceService;
import com.ralnoro.stress.rest.services.workspace.SasConnection;
import com.ralnoro.svcs.saslog.client.types.LineTypeEnum;
import com.ralnoro.svcs.saslog.client.types.LineTypesType;
import com.ralnoro.svcs.saslog.client.types.LinesType;
import com.ralnoro.svcs.workspace.client.LanguageServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FlushLinesInputType;
import com.ralnoro.svcs.workspace.client.types.LinesResponseType;
import com.ralnoro.svcs.workspace.client.types.SubmitType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs SAS code on one workspace connection and collects the ERROR lines from all its runs;
 * cleanup() must be called to release the connection.
 */
public class SASCodeExecutorCapture {
	private static final Log logger = LogFactory.getLog(SASCodeExecutorCapture.class);
	SasConnection conn;
	/**
	 * Never cleared, so errors build up across every execute call on this instance.
	 */
	private List<String> errors = new ArrayList<String>();
	private static final int FLUSH_lINE_COUNT= 10000;
	private static final String TAB_EXPAND="    ";

	/**
	 * We use the usedBy parameter to clearly specify who this connection belongs to
	 *
	 * @param usedBy String describing who is using this connection
	 * @throws Exception of any type
	 */
	public SASCodeExecutorCapture(String usedBy) throws Exception {
		String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date());
		this.conn = WorkspaceService.workspaceService.getNewSasConnection(usedBy + ", started at " + ts);
	}

	public SASCodeExecutorCapture(SasConnection conn) {
		this.conn = conn;
	}
	public File execute(String code) throws Exception {
		return execute(code, "");
	}

	/**
	 * Provide the code to execute and return the log remembering to call
	 * cleanup to release the workspace connection.
	 *
	 * @param code String line of code to execute
	 * @param logPrefix String prepended to the SAS log
	 * @return a file handle to the log file
	 * @throws Exception of any type typically indicates problems with SAS
	 */
	public File execute(String code, String logPrefix) throws Exception {
		SubmitType submitType = new SubmitType();
		submitType.setSourceLine(code);
		File logFile = null;
		try {
			// Locks on the workspace so that submitting, reading the log and resetting happen as
			// one step with no other code sent in between.
			synchronized (conn.getWorkspace()) {
				LanguageServiceInterface lsi = conn.getLsi();
				logger.debug("Start running SAS code ...");
				lsi.submit(submitType);
				logger.debug("Done running code, start retrieving SAS log ...");
				// the following will give us a line by line capture of the SAS log
				logFile = flushAndProcessLog(lsi, logPrefix);
				logger.debug("Done retrieving SAS log");
				// The reset happens only after the log has been fully read, since a reset before
				// then could lose log lines.
				lsi.reset();
			}
			return logFile;
		} catch (Exception e) {
			// if something blew up, don't hand out the log
			// to the caller of the method
			if (logFile != null) {
				logFile.delete();
			}
			throw e;
		}
	}

	/**
	 * Flushes the SAS log from the workspace into a temporary file, collecting
	 * the error lines along the way.
	 *
	 * @param lsi the workspace LanguageServiceInterface implementation
	 * @param logPrefix String This is used as a header in the log
	 * @return the temporary file holding the cleaned log
	 * @throws Exception if the log cannot be retrieved
	 */
	private File flushAndProcessLog(LanguageServiceInterface lsi, String logPrefix) throws Exception {
		logPrefix = (logPrefix == null ? "" : logPrefix);

		File f = File.createTempFile("rfw_", ".log");
		Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f),"utf-8"));

		if (logPrefix.length() > 0) {
			String block = cleanCharsAndPasswords(logPrefix);
			writer.write(block);
		}

		try {
			FlushLinesInputType flushLinesInput = new FlushLinesInputType();
			flushLinesInput.setNumLinesRequested(new BigInteger(Integer.toString(FLUSH_lINE_COUNT)));
			LinesResponseType linesResp = lsi.flushLogLines(flushLinesInput);
			LinesType linesType = linesResp.getLines();
			StringBuilder sb = new StringBuilder(500000);

			// Keeps flushing in chunks of up to 10000 lines until the workspace returns an empty
			// or missing batch.
			while (linesType != null && linesType.getLogLine() != null && linesType.getLogLine().size() > 0) {
				LineTypesType linesTypeType = linesResp.getLineTypes();
				List<LineTypeEnum> logLineTypes = linesTypeType.getLineType();

				logger.trace("Start Processing text ...");
				List<String> logLines = linesType.getLogLine();
				int lineCount = logLines.size();
				for (int i = 0; i < lineCount; i++) {
					String logLine = logLines.get(i);
					sb.append(logLine).append('\n');
					// Line types are read by the same index as the lines, so the two lists must
					// have the same length.
					LineTypeEnum lineType = logLineTypes.get(i);
					if (lineType == LineTypeEnum.ERROR) {
						errors.add(logLine);
					}
				}
				// Each chunk is cleaned before it is written, so neither control characters nor
				// password text reach the file.
				String block = cleanCharsAndPasswords(sb.toString());
				writer.write(block);
				sb.setLength(0);
				logger.trace("Done Processing text");

				logger.trace("Start real flush ...");
				linesResp = lsi.flushLogLines(flushLinesInput);
				linesType = linesResp.getLines();
				logger.trace("Done real flush");
			}// end while
			writer.close();
		} catch (Exception e)
		{
			// on failure close the writer and delete the partial log file
			if (writer != null) { try {writer.close();}catch(IOException fe) {}}
			if (f != null) {f.delete();}
			throw e;
		}
		return f;
	}

	private String cleanCharsAndPasswords(String s) {

		logger.trace("Start cleaning log string ...");
		s = removeUnprintableChars(s);
		s = PasswordCleaner.clean(s);
		logger.trace("End cleaning log string ...");
		return s;
	}

    /**
     * Drops control characters except CR and LF; each tab becomes four spaces, so the capacity
     * adds 3 per tab, e.g. "a\tb" is sized 3 + 3 = 6.
     */
    private String removeUnprintableChars( String s )
    {
    	int tabCount = StringUtils.countMatches(s, "\t");
    	int len = s.length() + tabCount * (TAB_EXPAND.length() -1);

        StringBuilder sb= new StringBuilder(len);
        for (int i=0; i<s.length(); i++){
            char ch = s.charAt(i);
            if (ch < 32  &&  ch != '\n'  &&  ch != '\r'){
                if (ch == '\t') {
                	sb.append(TAB_EXPAND);
                }
            }
            else {
            	sb.append(ch);
            }
        }
        return sb.toString();
    }

	public boolean hasErrors() {
		return errors.size() > 0;
	}

	public String getErrors() {
		StringBuilder sb = new StringBuilder();
		for (String s : errors) {
			sb.append(s).append("\n");
		}
		return sb.toString();
	}

	public List<String> getErrorsList() {
		// Returns the live list itself, so changes made by the caller affect hasErrors and
		// getErrors.
		return this.errors;
	}

	public WorkspaceServiceInterface getWorkspace() {
		return conn.getWorkspace();
	}

	/**
	 * Safe to call more than once; after it runs, any method that uses the connection will fail.
	 */
	public void cleanup() {
		if (conn == null)
			return;
		conn.close();
		conn = null;
	}

	public JdbcTemplate getJdbcTemplate() throws SQLException
	{
		return new JdbcTemplate(conn.getSasJdbcDataSource());
	}

	public Connection getConnection() throws Exception
	{
		return conn.getJdbcConnFactory().connect(conn.getWorkspace(), null);
	}
}
