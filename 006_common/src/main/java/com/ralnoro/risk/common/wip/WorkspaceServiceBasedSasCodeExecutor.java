package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.ContextTokenReplacer;
import com.ralnoro.risk.common.DefaultContextTokenReplacer;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.data.DataUtil;
import com.ralnoro.risk.common.data.JdbcConnectionFactory;
import com.ralnoro.risk.common.mva.BundleLoader;
import com.ralnoro.risk.common.mva.ConfiguredMvaConnectionFactory;
import com.ralnoro.risk.common.mva.SasCodeBundle;
import com.ralnoro.risk.common.mva.SasCodeExecutor;
import com.ralnoro.risk.common.mva.SasStreamHelper;
import com.ralnoro.risk.common.mva.SubmitUtils;
import com.ralnoro.risk.common.util.Objects;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.LanguageServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.SubmitType;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Executes SAS code bundles on a SAS Workspace Server.
 * 
 */

public class WorkspaceServiceBasedSasCodeExecutor
    implements SasCodeExecutor, InitializingBean
{
    /**
     * Prefix for filerefs made by streamToTempFile; with six random characters it gives an
     * eight-character name such as "_T" plus "abc123".
     */
    private static final String TEMP_FILEREF_PREFIX = "_T";

    /**
     * Argument key that receives the generated result fileref when the bundle names no result
     * fileref of its own.
     */
    private static final String DEFAULT_FREF_KEY = "_FREF";

    /** the value expected for the 'accessMethodOrDevice' on assignment */
    private static final String TEMP = "TEMP";

    /** Known argument name for a numeric maximum length */
    private static final String MAXLEN_ARG = "_MAXLEN";

    /** logger */
    private Logger log = Logger.getLogger(WorkspaceServiceBasedSasCodeExecutor.class);

    /**
     * Standard JDBC connection provider for remote Workspace Servers.
     */
    private JdbcConnectionFactory<WorkspaceServiceInterface> _jdbcConnectionFactory;

    /**
     * A workspace server connection provider
     */
    private ConfiguredMvaConnectionFactory<WorkspaceServiceInterface> _workspaceFactory;

    /**
     * This performs any SAS code token replacement
     */
    private ContextTokenReplacer _tokenReplacer;

    /**
     * Strategy for reading from SAS streams
     */
    private SasStreamHelper<WorkspaceServiceInterface> _streamHelper;

    /**
     * An optional Velocity engine. Not needed if a Context Token Replacer is
     * provided
     */
    private VelocityEngine _velocityEngine;

    /**
     * Resolves bundle ids for the public id-based entry points; each of them calls loadBundle on
     * every request.
     */
    private BundleLoader _bundleLoader;

    /**
     * Marks whether submitted code belongs to the main run or to the post-run step, so that
     * subclasses overriding submit can tell the two apart.
     */
    public static enum Stage {
        RUN, POSTRUN
    }

    /**
     * Set the SAS stream helper
     * 
     * @param streamHelper
     */
    public void setStreamHelper(SasStreamHelper<WorkspaceServiceInterface> streamHelper)
    {
        _streamHelper = streamHelper;
    }

    /**
     * Submit code to a live SAS session, via the given workspace.
     * 
     * @param workspace
     *            a remote interface.
     * @param code
     *            the code to execute
     * @param args
     *            A bundle of named parameters
     * @param stage
     *            the stage the code is submitted for
     * @throws Exception
     */
    private void submitCode(RiskSession session, WorkspaceServiceInterface workspace, String code,
        Map<String, Object> args, Stage stage)
        throws Exception
    {
        // Null or whitespace-only code is skipped, so bundles with no run or post-run code submit
        // nothing.
        if (code == null || code.trim().length() < 1)
            return;

        // Token replacement runs before submission and uses the same args as the result query, so
        // both see the same substituted values.
        if (this._tokenReplacer != null)
            code = this._tokenReplacer.replaceTokens(session, code, args);

        if (log.isDebugEnabled())
            log.debug("Submitting:\n" + code);

        SubmitType submitType = new SubmitType();
        submitType.setSourceLine(code);
        // The language service is fetched again for each submission; submit resets it afterwards,
        // so every call starts from a clean state.
        LanguageServiceInterface lsi = workspace.getLanguageService(null);

        submit(session, submitType, lsi, args, stage);
    }

    /**
     * Hook for subclasses. The log is only flushed when debug is on, and reset always runs after
     * submit so the next submission on this workspace starts fresh.
     */
    protected void submit(RiskSession session, SubmitType code, LanguageServiceInterface lsi,
        Map<String, Object> args, Stage stage)
        throws Exception
    {
        lsi.submit(code);
        if (log.isDebugEnabled())
        {
            StringBuffer logBuf = SubmitUtils.flushLog(lsi);
            log.debug(logBuf.toString());
        }
        lsi.reset();
    }

    /**
     * Set the replacer used for SAS code token replacement
     * 
     * @param tokenReplacer
     */
    public void setContextTokenReplacer(ContextTokenReplacer tokenReplacer)
    {
        this._tokenReplacer = tokenReplacer;
    }

    /**
     * Execute the SAS code, and return a single value of the single result row.
     * 
     * @return a single value result
     * @throws Exception
     */
    protected Object executeWithSingleResult(RiskSession session, SasCodeBundle bundle, Map args, String key)
        throws Exception
    {
        // A missing key gives null, which can't be told apart from a stored null value.
        Map<String, Object> map = executeWithMapResult(session, bundle, args);

        return map.get(key);
    }

    /**
     * Execute the SAS code, and return a single column of results.
     * 
     * @return a single column of results, as a List
     * @throws Exception
     */
    protected List<Object> executeWithListResult(RiskSession session, SasCodeBundle bundle, Map args, String key)
        throws Exception
    {
        // Result size matches the row count; rows without the key add null entries, so positions
        // still line up with rows.
        List<Map<String, Object>> list = executeWithTableResult(session, bundle, args);

        List<Object> result = new ArrayList<Object>(list.size());

        for (Map<String, Object> m : list)
            result.add(m.get(key));

        return result;
    }

    /**
     * Execute the SAS code, and return a single result (presented as a Map)
     * 
     * @return a single-row result set, as a Map
     * @throws Exception
     */
    public Map<String, Object> executeWithMapResult(RiskSession session, SasCodeBundle bundle, Map args)
        throws Exception
    {
        List<Map<String, Object>> listResult = executeWithTableResult(session, bundle, args);

        int size = listResult.size();

        // Zero rows and several rows are both treated as errors, rather than returning null or the
        // first row.
        if (size != 1)
            throw new IllegalStateException("Should have received one row, instead of " + size);

        return listResult.get(0);
    }

    @Override
    public Map<String, Object> executeWithMapResult(RiskSession session, String bundleId, Map args)
        throws Exception
    {
        SasCodeBundle bundle = _bundleLoader.loadBundle(bundleId);

        return executeWithMapResult(session, bundle, args);
    }

    /**
     * Read the results of executing the query, and return the result set as a
     * list of rows (where each row is a Map of column name to data object)
     * 
     * @param c
     *            the JDBC connection
     * @param query
     *            the query to execute
     * @return the result set as a list
     */
    private List<Map<String, Object>> readResults(RiskSession session, Connection c, String query, Map<String, Object> args)
        throws Exception
    {
        // The result query gets the same token replacement as the run code, so it can refer to
        // names that were set through args.
        if (this._tokenReplacer != null)
            query = this._tokenReplacer.replaceTokens(session, query, args);

        if (log.isDebugEnabled())
            log.debug("query is :\n" + query);

        return DataUtil.readResults(c, query, args);
    }

    /**
     * Execute a SAS code bundle (a query).
     * 
     * @return the result as a list of maps
     * @throws Exception
     */
    protected List<Map<String, Object>> executeWithTableResult(RiskSession session, SasCodeBundle bundle, Map args)
        throws Exception
    {
        WorkspaceServiceInterface workspace = _workspaceFactory.connect(session);
        // The JDBC connection is opened before the try block. If it fails here, postRun never runs,
        // but the workspace is still destroyed.
        Connection c;
        try
        {
            c = _jdbcConnectionFactory.connect(workspace, null);
        }
        catch (Exception e)
        {
            destroyWorkspace(workspace);
            throw e;
        }
        List<Map<String, Object>> results = null;

        try
        {
            submitCode(session, workspace, bundle.getRunCode(), args, Stage.RUN);
            results = readResults(session, c, bundle.getResultQuery(), args);
        }
        finally
        {
            // The connection is closed before postRun, because postRun destroys the workspace that
            // the connection belongs to.
            DataUtil.close(c);
            // Runs even when submission or reading fails. An exception thrown here replaces any
            // earlier one.
            postRun(session, bundle, workspace, args);
        }

        return results;
    }

    /**
     * Execute the SAS code bundle.
     */
    protected void execute(RiskSession session, SasCodeBundle bundle, Map args)
        throws Exception
    {
        WorkspaceServiceInterface workspace = _workspaceFactory.connect(session);

        try
        {
            submitCode(session, workspace, bundle.getRunCode(), args, Stage.RUN);
        }
        finally
        {
            postRun(session, bundle, workspace, args);
        }
    }

    /**
     * Write the named file from the live SAS session out to the specified
     * stream
     * 
     * @param fref
     *            the fileref (or file path)
     * @param stream
     *            the destination stream
     * @throws Exception
     */
    private boolean writeToStream(RiskSession session, WorkspaceServiceInterface workspace, String fref,
        OutputStream stream, int maxLen)
        throws Exception
    {
        return this._streamHelper.streamFromSas(session, workspace, fref, stream, maxLen);
    }

    /**
     * Failures are only logged, so cleanup never hides the caller's result or exception.
     */
    private void destroyWorkspace(WorkspaceServiceInterface workspace)
    {
        try
        {
            workspace.destroy();
        }
        catch (Exception e)
        {
            log.error(e, e);
        }
    }

    /**
     * Perform any post-run processing, and <em>always</em> ensure that
     * the workspace is destroyed.
     *
     * @param bundle
     * @param workspace
     * @throws Exception
     */
    private void postRun(RiskSession session, SasCodeBundle bundle, WorkspaceServiceInterface workspace,
        Map args) throws Exception
    {
        // Post-run code runs on the same workspace as the main run. If it throws, the workspace is
        // still destroyed.
        String postCode = bundle.getPostRunCode();

        try
        {
            if (postCode != null)
                submitCode(session, workspace, postCode, args, Stage.POSTRUN);
        }
        finally
        {
            // ALWAYS destroy the workspace
            destroyWorkspace(workspace);
        }
    }

    /**
     * Tell SAS to submit the given code, and then expect a result file to be
     * created as noted by the code bundle's resultFileref. Write the resulting
     * file to the given stream
     * 
     * @param bundle
     *            bundle holding code and a designated result file
     * @param stream
     *            the destination stream
     * @throws Exception
     */
    protected boolean executeAndWriteToStream(RiskSession session, SasCodeBundle bundle, OutputStream stream, Map args)
        throws Exception
    {
        // -1 means no length limit; the stream helper treats any value of 0 or less as unlimited.
        int maxLen = -1;

        if (args != null && args.containsKey(MAXLEN_ARG))
            maxLen = (Integer) args.get(MAXLEN_ARG);

        WorkspaceServiceInterface workspace = _workspaceFactory.connect(session);

        try
        {
            String frefKey = bundle.getResultFileref();

            if (Objects.nullOrBlank(frefKey))
                frefKey = DEFAULT_FREF_KEY;

            // A caller-supplied args map is changed: the fileref key is added to it, and stays
            // there after the call.
            if (args == null)
                args = new HashMap<String, Object>(1);

            // Gives an eight-character name, 'F' plus seven random characters. The run code must
            // write its output to this fileref.
            String fref = 'F' + SubmitUtils.randomString(7);
            args.put(frefKey, fref);

            submitCode(session, workspace, bundle.getRunCode(), args, Stage.RUN);

            // Returns true when the output was cut off at maxLen.
            return writeToStream(session, workspace, fref, stream, maxLen);
        }
        finally
        {
            postRun(session, bundle, workspace, args);
        }

    }

    /**
     * Given an inbound stream, stream it to a temporary fileref. Return the
     * newly created fileref
     * 
     * @param instream
     *            the content to write
     * @return the fileref to which the content was written
     * @throws Exception
     */
    @Override
    public String streamToTempFile(RiskSession session, InputStream instream)
        throws Exception
    {
        WorkspaceServiceInterface workspace = _workspaceFactory.connect(session);

        try
        {
            FileServiceInterface fileService = workspace.getFileService();

            // Only the requested name; the name the server reports back is the one returned.
            String fref = TEMP_FILEREF_PREFIX + SubmitUtils.randomString(6);
            AssignFileref assignFileref = new AssignFileref();
            assignFileref.setRequestedName(fref);
            assignFileref.setAccessMethodOrDevice(TEMP);

            FilerefServiceInterface filerefService = fileService.assignFileref(assignFileref);

            String fileref = filerefService.getFilerefName();

            _streamHelper.streamToSas(session, workspace, fileref, instream);
            return fileref;
        }
        finally
        {
            // The workspace is destroyed right after writing. Whether the TEMP fileref survives
            // that depends on the server session, which this code does not control.
            destroyWorkspace(workspace);
        }

    }

    public void setConnectionFactory(
        ConfiguredMvaConnectionFactory<WorkspaceServiceInterface> factory)
    {
        this._workspaceFactory = factory;
    }

    public void setJdbcConnectionFactory(JdbcConnectionFactory<WorkspaceServiceInterface> factory)
    {
        this._jdbcConnectionFactory = factory;
    }

    @Autowired
    public void setVelocityEngine(VelocityEngine engine)
    {
        this._velocityEngine = engine;
    }

    /**
     * Builds a Velocity-based replacer only when none was injected. A replacer set through the
     * setter takes priority, and the engine is then ignored.
     */
    public void afterPropertiesSet()
    {
        if (_tokenReplacer == null)
        {
            DefaultContextTokenReplacer replacer = new DefaultContextTokenReplacer();

            if (_velocityEngine == null)
                _velocityEngine = new VelocityEngine();

            replacer.setVelocityEngine(_velocityEngine);
            _tokenReplacer = replacer;
        }
    }

    /**
     * @param loader
     */
    public void setBundleLoader(BundleLoader loader)
    {
        this._bundleLoader = loader;
    }

    @Override
    public List<Map<String, Object>> executeWithTableResult(RiskSession session, String bundleId, Map args)
        throws Exception
    {
        SasCodeBundle bundle = _bundleLoader.loadBundle(bundleId);

        return this.executeWithTableResult(session, bundle, args);
    }

    @Override
    public Object executeWithSingleResult(RiskSession session, String bundleId, Map args, String key)
        throws Exception
    {
        SasCodeBundle bundle = _bundleLoader.loadBundle(bundleId);

        return executeWithSingleResult(session, bundle, args, key);
    }

    @Override
    public List<Object> executeWithListResult(RiskSession session, String bundleId, Map args, String key)
        throws Exception
    {
        SasCodeBundle bundle = _bundleLoader.loadBundle(bundleId);

        return executeWithListResult(session, bundle, args, key);
    }

    @Override
    public boolean executeAndWriteToStream(RiskSession session, String bundleId, OutputStream stream, Map args)
        throws Exception
    {
        SasCodeBundle bundle = _bundleLoader.loadBundle(bundleId);

        return executeAndWriteToStream(session, bundle, stream, args);
    }

    @Override
    public void execute(RiskSession session, String bundleId, Map args)
        throws Exception
    {
        SasCodeBundle bundle = _bundleLoader.loadBundle(bundleId);
        execute(session, bundle, args);
    }

}
