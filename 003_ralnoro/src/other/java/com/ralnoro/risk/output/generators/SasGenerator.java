/*
 * Runs a SAS report template and streams the file it produces to the caller. generate lazily
 * creates the executor, sets global macro variables from the cached parameters, includes the
 * template, then finds the output path in the log and copies that file into the stream, recording
 * its name on the config. The executor field is shared by these methods; generate clears it in
 * finally so each run starts with a fresh one.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.parm.bean.SasReport;
import com.ralnoro.stress.rest.services.IServerFileService;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.SASCodeExecutorCapture;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;

public class SasGenerator extends OutputGenerator {
	private static final Log logger = LogFactory.getLog(SasGenerator.class);
	private SASCodeExecutorCapture sasCodeExecutorCapture;
	private SasReport parm;

	/**
	 * Static, so once it is read from the system property it is reused by every later executor in
	 * the process.
	 */
	public static String TEST_STRING = null;

	@Override
	public void generate(IOutputGeneratorData data, OutputStream out)
			throws IOException {

		try {
			sasCodeExecutorCapture = getSASCodeExecutor();
			applyMacroVariables();
			sasCodeExecutorCapture.execute(getCode(), true);

			String[] filePath = parseFilePath(sasCodeExecutorCapture);
			String fileName = processOutputFile(sasCodeExecutorCapture,
					filePath, out);

			getConfig().setOutputName(fileName);

		} catch (Exception e) {
			// Any failure, including the one thrown for SAS errors, is logged and rethrown wrapped
			// in a StressException.
			logger.error(e.getMessage());
			throw new StressException(e);
		} finally {
			if (sasCodeExecutorCapture != null) {
				sasCodeExecutorCapture.cleanup();
				sasCodeExecutorCapture = null;
			}
		}
	}

	public static String processOutputFile(
			SASCodeExecutorCapture sasCodeExecutorCapture, String[] filePath,
			OutputStream out) {
		String fileName = null;
		// SAS errors win over a found path; with no errors and a null path, nothing is copied and
		// null is returned.
		if (sasCodeExecutorCapture.getErrors().isEmpty()) {
			if (filePath != null) {
				IServerFileService serverFileService = (IServerFileService) BeanGetter
						.getBean("fileService");

				fileName = filePath[1];
				serverFileService
						.copyServerTierFileToMidTier(filePath[0], fileName,
								sasCodeExecutorCapture.getWorkspace(), out);
			}

			return fileName;
		} else {
			StressException e = new StressException();
			e.setMessage(sasCodeExecutorCapture.getErrors());
			throw e;
		}
	}

	public static String[] parseFilePath(
			SASCodeExecutorCapture sasCodeExecutorCapture) {

		if (sasCodeExecutorCapture.getErrors().isEmpty()) {
			Pattern fileLocPattern = Pattern.compile("OUTPUT FILE:(.*)$");
			String log = sasCodeExecutorCapture.getLog(false);
			String[] lines = log.split("\n");

			// Scanning backwards means the last OUTPUT FILE line in the log is the one used.
			for (int i = lines.length - 1; i >= 0; i--) {
				Matcher m = fileLocPattern.matcher(lines[i]);
				if (m.matches()) {
					String fullFilePath = m.group(1);

					// Separate the full file path into a path and a file name
					int idx;
					for (idx = fullFilePath.length() - 1; idx >= 0; idx--) {
						// Check for the last / or \ so that both windows (\)
						// and unix (/) separators are handled.
						if (fullFilePath.charAt(idx) == '\\'
								|| fullFilePath.charAt(idx) == '/') {
							break;
						}
					}

					String[] output = new String[2];
					// For "OUTPUT FILE:/tmp/out.xlsx" idx is 4, giving "/tmp" and "out.xlsx"; with
					// no separator idx ends at -1, giving "" and the whole string.
					output[0] = fullFilePath.substring(0, Math.max(idx, 0));
					output[1] = fullFilePath.substring(idx + 1);

					return output;
				}
			}
		}

		return null;
	}

	protected String getCode() throws Exception {

		return "%include \"" + AppSettings.getPublicReportTemplatesDir()
				+ File.separator + getConfig().getTemplate() + "\";";
	}

	protected void applyMacroVariables() throws Exception {
		// The result is ignored; the call only makes sure the field used in the loop below is set.
		getSASCodeExecutor();

		// Each entry holds a name at index 0 and a value at index 1, both set as global ('G')
		// macro variables.
		for (String[] macroVar : getParm().getMacroVariables()) {
			sasCodeExecutorCapture.execute("data _null_; call symputx("
					+ toSasLiteral(macroVar[0]) + ", "
					+ toSasLiteral(macroVar[1]) + ", 'G'); run;");
		}
	}

	private static String toSasLiteral(String text) {
		// Wraps the text in single quotes and doubles inner ones, so it's becomes 'it''s'; a null
		// becomes the literal 'null'.
		return "'" + String.valueOf(text).replace("'", "''") + "'";
	}

	protected SasReport getParm() throws Exception {
		if (parm == null) {
			// The JSON is parsed once and cached; empty parms give a default SasReport.
			if (!getConfig().getParms().isEmpty()) {
				ObjectMapper objectMapper = new ObjectMapper();
				this.parm = objectMapper.readValue(getConfig().getParms(),
						SasReport.class);
			} else {
				this.parm = new SasReport();
			}
		}

		return this.parm;
	}

	protected SASCodeExecutorCapture getSASCodeExecutor() throws Exception {
		if (this.sasCodeExecutorCapture == null) {
			this.sasCodeExecutorCapture = new SASCodeExecutorCapture(
					RiskSessionHolder.getSession());

			if (TEST_STRING == null) {
				TEST_STRING = System.getProperty("sas.generator.submit");
			}
			if (TEST_STRING != null) {
				sasCodeExecutorCapture.execute(TEST_STRING);
			}
		}

		return this.sasCodeExecutorCapture;
	}
}
