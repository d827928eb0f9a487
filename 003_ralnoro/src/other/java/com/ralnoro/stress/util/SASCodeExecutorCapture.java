/*
 * Runs SAS code through a workspace language service, one submission at a time, and keeps growing
 * text buffers of submitted code, returned logs and ERROR lines. The constructor opens the
 * workspace and a JDBC data source over it. startModel switches later captured text from the
 * common buffers to the model buffers. execute submits code and scans the log. getLog and
 * getErrors read the buffers back, and cleanup destroys the workspace.
 */
package com.ralnoro.stress.util;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.data.JdbcConnectionFactory;
import com.ralnoro.risk.common.mva.ConfiguredMvaConnectionFactory;
import com.ralnoro.risk.common.mva.SubmitUtils;
import com.ralnoro.svcs.workspace.client.LanguageServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.SubmitType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

//SASCodeExecutorCapture executes SAS code and captures the code, log and errors to retrieve later as needed.
public class SASCodeExecutorCapture
{
    private final static Log                independentLog = LogFactory.getLog(SASCodeExecutorCapture.class);
    /**
     * The pattern is anchored without MULTILINE, so collectErrors applies it to one log line at a
     * time and matches lines whose first non-blank text is ERROR.
     */
    private static final Pattern            errorPattern   = Pattern.compile("^\\s*ERROR.*$");


    private LanguageServiceInterface        lsi;
    private WorkspaceServiceInterface       workspace;
    private JdbcConnectionFactory<WorkspaceServiceInterface> jdbcConnFactory;
    private DataSource                      sasJdbcDataSource;
    private String commonLog;
    private String commonCode;
    /**
     * Null until startModel is called; while it is null, captured code and log text go to the
     * common buffers instead.
     */
    private String modelLog;
    private String modelCode;
    /**
     * When true, every execute and addToLog call captures its text regardless of the caller's
     * flag.
     */
    private boolean fullModelLog;
    /**
     * Newline-separated ERROR lines collected from every executed log, whether or not that log
     * itself was captured.
     */
    private String errors;

    public SASCodeExecutorCapture(RiskSession riskSession) throws Exception
    {
        commonCode = "";
        errors = "";
        commonLog = "";
        // Boolean.valueOf yields true only for the text true, ignoring case; any other value or an
        // absent property gives false.
        fullModelLog = Boolean.valueOf(System.getProperty("fullModelLog", "false"));

        @SuppressWarnings("unchecked")
        ConfiguredMvaConnectionFactory<WorkspaceServiceInterface> workspaceFactory = (ConfiguredMvaConnectionFactory<WorkspaceServiceInterface>)BeanGetter.getBean("configuredMvaConnectionFactory");
        workspace = workspaceFactory.connect(riskSession);
        lsi = workspace.getLanguageService(null);

        jdbcConnFactory = (JdbcConnectionFactory<WorkspaceServiceInterface>)BeanGetter.getBean("jdbcConnectionFactory");
        // Wraps the connected workspace so that getJdbcTemplate can run SQL through it.
        sasJdbcDataSource = new MvaJdbcDataSourceNonCached(workspace, jdbcConnFactory);
    }

    /**
     * Leaves every field unset; execute, cleanup and the JDBC getters need the workspace and
     * language service opened by the other constructor.
     */
    public SASCodeExecutorCapture() throws Exception
    {
    }

    public WorkspaceServiceInterface getWorkspace() {
    	return workspace;
    }

    public void cleanup()
    {
        try
        {
            // A failure here is logged and swallowed, so cleanup never throws.
            workspace.destroy();
        } catch (Exception ex) {
            independentLog.error(ex, ex);
        }
    }

    public void startModel()
    {
        // Setting empty strings rather than null routes all later captured code and log text into
        // the model buffers.
        modelCode = "";
        modelLog = "";
    }

    public String execute(String code, boolean ... executingModel) throws Exception
    {
        // Only the first flag is read, and any extra values are ignored.
        boolean capture = fullModelLog || (executingModel.length > 0 && executingModel[0]);
        if (capture)
        {
            if (modelCode != null)
                modelCode = modelCode + "\n\n" + code;
            else
                commonCode = commonCode + "\n\n" + code;
        }

        SubmitType submitType = new SubmitType();
        submitType.setSourceLine(code);

        lsi.submit(submitType);
        String log =  SubmitUtils.flushLog(lsi).toString();
        lsi.reset();


        log = "\n\n" + cleanUp(log);

        // the log is always captured when it contains errors
        addToLog(log, collectErrors(log) || capture);

        return log;
    }

    public String getLog(boolean addCode)
    {
        String log = commonLog + modelLog;
        if (addCode)
            log += "===================\n" + commonCode + modelCode;

        return log;
    }

    public String getErrors()
    {
        return errors;
    }

    public boolean collectErrors(String log)
    {
        int initLen = errors.length();
        String[] lines = log.split("\n");
        for (String line : lines)
        {
            Matcher m = errorPattern.matcher(line);
            if (m.find())
            {
                // A separator is added only when the earlier text does not already end in a
                // newline; for example, two matching lines on empty errors give the first line, a
                // newline, then the second line.
                if (errors.length() > 0 && errors.charAt(errors.length() - 1) != '\n')
                    errors = errors + "\n";
                errors = errors + line;
            }
        }
        // True only if this log added at least one ERROR line.
        return errors.length() > initLen;
    }

     private String cleanUp(String log)
     {
        log = log.replaceAll("\f", ""); // take out form feed characters

        return log;
    }

    public void addToLog(String s, boolean ... forceCapture)
    {
        boolean capture = fullModelLog || (forceCapture.length > 0 && forceCapture[0]);

        if (capture)
        {
            if (modelLog != null)
                modelLog = modelLog + "\n\n" + s;
            else
                commonLog = commonLog + "\n\n" + s;
        }
    }

    public void addToLogBoxed(String s, boolean ... forceCapture)
    {
        if (capture(forceCapture))
        {
            String line = "\n";
            int lineLen = s.length() + 6;

            line += "/*"; // border line as wide as the framed "/* s */" line
            for (int i = 0; i < lineLen-4; i++)
                line += "=";
            line += "*/";

            line += "\n";

            // The same flags go to addToLog, which repeats this capture test, so the box is stored
            // wherever plain log text would be.
            addToLog(line + "/* " + s + " */" + line, forceCapture);
        }
    }

    private boolean capture(boolean ... forceCapture)
    {
        return  fullModelLog || (forceCapture.length > 0 && forceCapture[0]) ;
    }

    public JdbcTemplate getJdbcTemplate() throws SQLException
    {
        // A new template is created on each call, over the data source built in the constructor.
        JdbcTemplate jdbcTemplate = new JdbcTemplate(sasJdbcDataSource);
        return jdbcTemplate;
    }

    public Connection getConnection() throws Exception
    {
        return jdbcConnFactory.connect(workspace, null);
    }
}
