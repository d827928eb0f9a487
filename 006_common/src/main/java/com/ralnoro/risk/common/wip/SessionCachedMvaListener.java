/*
 * Ties a cached workspace connection and its keep-alive proxy to a risk session, and tears both
 * down when that session reports it will be destroyed at infrastructure level. The constructor
 * captures the session, workspace, proxy, two attribute keys and debug labels, and subclasses
 * supply the keep-alive manager. Teardown runs in a fixed order: drop the proxy from keep-alive,
 * destroy the workspace, clear the session's attributes and unregister the listener, then null the
 * held references. Other notification levels, and sessionDestroyed, do nothing.
 */
package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.NotificationLevel;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.RiskSessionListener;
import com.ralnoro.risk.common.util.Objects;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.ObjectDoesntExistException;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import org.apache.log4j.Logger;

public abstract class SessionCachedMvaListener implements RiskSessionListener 
{
    private Logger log = Logger.getLogger(SessionCachedMvaListener.class);
    
    private WorkspaceServiceInterface _workspace = null;
    private RiskSession _riskSession;
    
    private String _riskSessionTxt = "";
    private String _workspaceTxt = "";
    
    private WorkspaceServiceInterface _proxy;
    
    private String _debugKeyProxy = "";
    
    private String _cacheKey = "";
    private String _sessionKey = "";
    
    public SessionCachedMvaListener(RiskSession session, 
                                    WorkspaceServiceInterface workspace,
                                    WorkspaceServiceInterface proxy,
                                    String cacheKey,
                                    String sessionKey,
                                    String sessionTxt,
                                    String workspaceTxt)
    {
        _workspace = workspace;
        _riskSession = session;
        _proxy = proxy;
        _riskSessionTxt = sessionTxt;
        _workspaceTxt = workspaceTxt;
        _cacheKey = cacheKey;
        _sessionKey = sessionKey;
        
        // Computed once here, so the label still prints after clearAttributes has nulled the
        // proxy.
        _debugKeyProxy = Objects.whoAreYou(_proxy);
    }
    
    public WorkspaceServiceInterface getProxy()
    {
        return _proxy;
    }
    
    public String getCacheKey()
    {
        return _cacheKey;
    }
    
    public String getSessionKey()
    {
        return _sessionKey;
    }
    
    /**
     * A null result makes removeKeepAliveCache skip keep-alive cleanup.
     */
    public abstract RiskKeepAliveManager getKeepAlive();
    
    public WorkspaceServiceInterface getWorkspace()
    {
        return _workspace;
    }
    
    public RiskSession getSession()
    {
        return _riskSession;
    }
    
    @Override
    public void sessionWillBeDestroyed(RiskSession session,
            NotificationLevel level)
    {
        String debugKey = _riskSessionTxt;
        
        if ( level == NotificationLevel.INFRASTRUCTURE )
        {
            String sessionId = getSessionID(session);
            RiskSession orig = getSession();
            String origId = getSessionID(orig);

            // Both ids are trimmed, and "" stands in for a null session or id. So a null notifying
            // session matches an original session that also has no id.
            boolean calledByCreateSession = origId.equalsIgnoreCase(sessionId);
           
            // Runs before clearAttributes, while getProxy still returns the proxy that keep-alive
            // was tracking.
            removeKeepAliveCache();
            
            reallyDestroyWorkspace(debugKey);
            
            // Nulls the entries under both keys on the notifying session and stops that session
            // from notifying this listener again.
            if ( session != null){
                session.setAttribute(getCacheKey(), null);
                session.setAttribute(getSessionKey(), null);
                session.removeSessionListener(this);
            }
            
            if (! calledByCreateSession){
                // Destroy was triggered by another session; also detach from the session that created this listener.
                log.debug ( debugKey +  "Original risk session did not call this destroy. Called by " + Objects.whoAreYou(session) );
                // The creating session holds its own registration of this listener, so it must be
                // removed there as well.
                orig.removeSessionListener(this);
            }
            
            clearAttributes();
        }
    }
    
    /**
     * Normalises the id so the equalsIgnoreCase comparison above never receives null.
     */
    private String getSessionID(RiskSession session) {
        String id = (session != null) ? session.getId() : "";
        id = (id != null) ? id.trim() : "";
        return id;
    }

    @Override
    public void sessionDestroyed(RiskSession session)
    {
        // noop
    }
    
    /**
     * Failures are logged and never rethrown, so sessionWillBeDestroyed always goes on to clear
     * attributes and detach.
     */
    protected void reallyDestroyWorkspace(String debugKey)
    {
        WorkspaceServiceInterface workspace = getWorkspace();
        String workspaceDebugKey = _workspaceTxt;
        String proxyKey = getProxyDebugKey();
        boolean debugEnabled = log.isDebugEnabled();
        if ( log.isTraceEnabled() ) 
        {
            if ( _riskSession != null ){
                try {
                    // The user name is added only when trace logging is on. Any failure while
                    // reading it is ignored and the plain key is kept.
                    debugKey = debugKey.trim() + "(" + _riskSession.getUser().getName() + ") ";
                } catch ( Exception e){
                }
            }
            log.trace(debugKey + " destroying cached workspace " + workspaceDebugKey + " for proxy " + proxyKey);
        }
        
        try 
        {
            if ( workspace != null ){
                // The returned id is only used in the debug log.
                String releasedID = workspace.destroy();
                if (debugEnabled) log.debug( debugKey + " destroyed cached workspace " + workspaceDebugKey + "  recorded in cache=" + releasedID);
            } else {
                if (debugEnabled){
                    log.debug(debugKey + " workspace destroy skipped. workspace is null. " + workspaceDebugKey + " for proxy " + proxyKey);
                }
            }
        }
        catch ( ObjectDoesntExistException e ) 
        {
            // SAS Workspace Session has already expired so the workspace is gone already. 
            if (debugEnabled){
                // An already-expired workspace is expected, so it is logged at info level and only
                // when debug is enabled.
                log.info(debugKey + " tried to destroy workspace server connection. It appears to have already expired." + workspaceDebugKey + " for proxy " + proxyKey);
            }
        }
        catch ( Exception e ){
            log.error(debugKey + ":" + workspaceDebugKey + " failed to destroy the workspace server connection. " + e.getMessage(), e);
        }
    }
    
    /**
     * Does nothing when either the keep-alive manager or the proxy is null.
     */
    protected void removeKeepAliveCache()
    {
        RiskKeepAliveManager keepAlive = getKeepAlive();
        if (keepAlive == null) return;
        WorkspaceServiceInterface proxy = getProxy();
        if ( proxy == null )return;
        keepAlive.remove(proxy);
    }
    
    protected void clearAttributes()
    {
        // Afterwards getWorkspace, getProxy and getSession return null. A later
        // reallyDestroyWorkspace call then takes the null-workspace branch and does not call
        // destroy.
        _workspace = null;
        _proxy = null;
        _riskSession = null;
    }
    
    /**
     * Returns the label built at construction, which clearAttributes does not reset.
     */
    public String getProxyDebugKey()
    {
        return _debugKeyProxy;
    }
}
