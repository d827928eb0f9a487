/*
 * Forwards each call, with its arguments unchanged, to the single SasCodeExecutor injected through
 * setSasCodeExecutor, and returns the executor's result where the method has one. The executor
 * must be set before any call, because every method uses the field directly. Subclasses reach the
 * same executor through getSasCodeExecutor.
 */
package com.ralnoro.risk.common.mva;

import com.ralnoro.risk.common.RiskSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Delegates SAS code execution to the configured SasCodeExecutor.
 */
public class MvaBridge implements SasCodeExecutorAware {

    private SasCodeExecutor _sasCodeExecutor;

    /**
     * Gives subclasses the same injected executor that the forwarding methods use.
     */
    protected SasCodeExecutor getSasCodeExecutor() {
        return _sasCodeExecutor;
    }

    public void execute(RiskSession session, String bundleId,
            Map<String, Object> args) throws Exception {
        _sasCodeExecutor.execute(session, bundleId, args);
    }

    public Map<String, Object> executeWithMapResult(RiskSession session,
            String bundleId, Map<String, Object> args) throws Exception {
        return _sasCodeExecutor.executeWithMapResult(session, bundleId, args);
    }

    public List<Map<String, Object>> executeWithTableResult(RiskSession session,
            String bundleId, Map<String, Object> args) throws Exception {
        return _sasCodeExecutor.executeWithTableResult(session, bundleId, args);
    }

    /**
     * The raw flag is passed through as given; what it changes is decided by the executor.
     */
    public Object executeWithSingleResult(RiskSession session, String bundleId,
            Map<String, Object> args,String raw) throws Exception {
        return _sasCodeExecutor.executeWithSingleResult(session, bundleId, args,raw);
    }

    public void setSasCodeExecutor(SasCodeExecutor scEx) {
        this._sasCodeExecutor = scEx;
    }

    /**
     * The executor reports a boolean result, but this method returns nothing to its caller.
     */
    public void executeAndWriteToStream(RiskSession session, String bundleId,
            OutputStream os, Map<String, Object> args) throws Exception {
        _sasCodeExecutor.executeAndWriteToStream(session, bundleId,os,args);
    }
    
    public List<Object> executeWithListResult(RiskSession session, String bundleId, Map<String, Object> args,String raw) throws Exception{
        return _sasCodeExecutor.executeWithListResult(session, bundleId, args,raw);
    }

    public String streamToTempFile(RiskSession session, InputStream stream) throws Exception {
        return _sasCodeExecutor.streamToTempFile(session, stream);   
    }

}
