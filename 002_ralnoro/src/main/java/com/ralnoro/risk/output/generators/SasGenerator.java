/*
 * Runs a SAS report template and streams the file it produces to the caller. generate() creates or
 * reuses a SAS executor, sets global macro variables from the JSON parameters, runs a %include of
 * the template, then reads the SAS log for an "OUTPUT FILE:" line that names the result file.
 * processOutputFile() copies that file from the server tier into the output stream and returns its
 * name. The executor field is shared by every step and is cleaned up and nulled after each run.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.parm.bean.SasReport;
import com.ralnoro.stress.rest.services.ServerFileService;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Run SAS report
 *
 */
public class SasGenerator extends OutputGenerator {
    private static final Log	logger	= LogFactory.getLog(SasGenerator.class);

    private SASCodeExecutorCapture sasCodeExecutorCapture;

    private SasReport parm;
    /**
     * Read once from the sas.generator.submit system property and kept for the whole JVM; when
     * set, the code is submitted to every new executor.
     */
    public static String TEST_STRING = null;

    @Override
    public void generate(IOutputGeneratorData data, OutputStream out) throws IOException {
        File saslog = null;
        try {
            // Must come first: applyMacroVariables() and getCode() rely on a live executor, and
            // macro variables must exist before the template runs.
            sasCodeExecutorCapture = getSASCodeExecutor();
            applyMacroVariables();
            saslog = sasCodeExecutorCapture.execute(getCode());
            String [] filePath = parseFilePath(sasCodeExecutorCapture, saslog);
            String fileName = processOutputFile(sasCodeExecutorCapture, filePath, out);
            setOutputName(fileName);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new StressException(e);
        } finally {
            // Nulling the field makes the next generate() build a fresh executor instead of
            // reusing a cleaned-up one.
            if (null != sasCodeExecutorCapture) {
                sasCodeExecutorCapture.cleanup();
                sasCodeExecutorCapture = null;
            }
            if (null != saslog) {
                try { saslog.delete(); } catch (Exception e) { logger.error(e); }
            }
        }
    }

    protected void setOutputName(String fileName) {
        getConfig().setOutputName(fileName);
    }

    /**
     * @param sasCodeExecutorCapture
     * @return Name of the output file copied to the output stream, or null if there is none.
     * @throws StressException
     */
    public static String processOutputFile(SASCodeExecutorCapture sasCodeExecutorCapture, String[] filePath, OutputStream out) {
        String fileName = null;
        // Any captured SAS error fails the report even when an output path was found.
        if(0 == sasCodeExecutorCapture.getErrorsList().size()) {
            if(filePath != null) {
                // fileName is set inside the argument list, so it stays null when the log named no
                // output file.
                ServerFileService.serverFileService.copyServerTierFileToMidTier(filePath[0], fileName=filePath[1],
                        sasCodeExecutorCapture.getWorkspace(), out);
            }
        } else {
            StressException e = new StressException();
            e.setMessage(sasCodeExecutorCapture.getErrors());
            throw e;
        }
        return fileName;
    }

    public static String[] parseFilePath(SASCodeExecutorCapture sasCodeExecutorCapture, File saslog) throws IOException {
        // "OUTPUT FILE:" is a special pattern which has to go into log file       
        if(!sasCodeExecutorCapture.hasErrors()) {
            final Pattern fileLocPattern = Pattern.compile("OUTPUT FILE:(.*)$");
            // we are looking for the last line which indicates new file where output is generated
            // and it is easier to parse lines from the end 
            String log = Utils.readTextFile(saslog);
            // Scanning backwards means the last "OUTPUT FILE:" line wins; matches() needs the
            // whole line to fit the pattern.
            String[] lines = log.split("\n");
            Matcher m;
            for(int i=lines.length-1; i>=0; i--) {
                m = fileLocPattern.matcher(lines[i]);
                if(m.matches()) {
                    String fullFilePath = m.group(1);
                    int idx;
                    // Finds the last slash or backslash, so the path must contain at least one.
                    // For example, "OUTPUT FILE:/data/out/rep.xlsx" gives {"/data/out",
                    // "rep.xlsx"}.
                    for(idx=fullFilePath.length()-1; idx>=0 && 
                        fullFilePath.charAt(idx)!='\\' && fullFilePath.charAt(idx)!='/'; idx--){}
                    String path = fullFilePath.substring(0, idx);
                    String fileName = fullFilePath.substring(idx+1);
                    return new String[]{path, fileName};
                }
            }
        }
        return null;
    }

    protected String getCode() throws Exception {
        // Builds a single %include statement that runs the configured template from the
        // report_templates directory.
        return "%include \"" + ServerFileService.getPath(AppSettings.AppDir.report_templates, null) + File.separator
            + getConfig().getTemplate() + "\";";
    }

    protected void applyMacroVariables() throws Exception {
        // Called only so that the executor field is set before the loop uses it directly.
        getSASCodeExecutor();
        for (String[] macroVar : getParm().getMacroVariables()) {
            // Each pair is name then value; symputx with 'G' makes a global macro variable that
            // the later template can see.
            this.sasCodeExecutorCapture.execute("data _null_; call symputx(" + toSasLiteral(macroVar[0]) + ", "
                    + toSasLiteral(macroVar[1]) + ", 'G'); run;");
        }
    }

    private static String toSasLiteral(String value) {
        // Quotes are doubled for SAS, so O'Brien becomes 'O''Brien'; a null value becomes the text
        // 'null'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    protected SasReport getParm() throws Exception {
        if (this.parm == null) {
            // Parameters are parsed from JSON only once per instance; empty parameters give a
            // default SasReport.
            if (!getConfig().getParms().isEmpty()) {
                ObjectMapper objectMapper = new ObjectMapper();
                this.parm = objectMapper.readValue(getConfig().getParms(), SasReport.class);
            } else {
                this.parm = new SasReport();
            }
        }

        return this.parm;
    }

    protected SASCodeExecutorCapture getSASCodeExecutor() throws Exception {
        if (sasCodeExecutorCapture == null) {
            String usedBy = "Running report";
            sasCodeExecutorCapture = new SASCodeExecutorCapture(usedBy);
            if (TEST_STRING == null)
                TEST_STRING = System.getProperty("sas.generator.submit");
            if (TEST_STRING != null)
                sasCodeExecutorCapture.execute(TEST_STRING);
        }

        return sasCodeExecutorCapture;
    }
}
