package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.util.Objects;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.ObjectDoesntExistException;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Intercepts calls to
 * {@link WorkspaceServiceInterface#destroy()} and prevents the delegate
 * connection from being closed from the client, but forwards all other
 * method calls. The risk session listener framework is used as a callback to
 * close (and thereby reset) the delegate connection.
 */
public class SessionCachedMvaInvokeHandler implements InvocationHandler {

    private Logger log = Logger.getLogger(SessionCachedMvaInvokeHandler.class);

    private static final String DESTROY = "destroy";

    private static final String DISCONNECT = "disconnect";

    private WorkspaceServiceInterface _workspace;

    public WorkspaceServiceInterface getWorkspace() {
        return _workspace;
    }

    private String _key = "";

    public String getKey() {
        return _key;
    }

    private String _riskSessionTxt = "";
    private String _workspaceTxt = "";

    // Hard-coded Service Keys just for logging purposes only.
    private static final String[] SERVICE_KEYS = { "getFileService", "getDataService", "getLanguageService" };

    /**
     * Filled once in the static block; the null check there is always true at class load.
     */
    private static List<String> SERVICE_KEYS_LIST = null;



    static {
        if (SERVICE_KEYS_LIST == null) {
            SERVICE_KEYS_LIST = new ArrayList<String>();
            SERVICE_KEYS_LIST.addAll(Arrays.asList(SERVICE_KEYS));
        }

    }

    /**
     * Ctor sets state for invoke methods in a new instance which is created per
     * risk session
     */
    public SessionCachedMvaInvokeHandler(WorkspaceServiceInterface wsi, String key, String riskSessionTxt,
            String workspaceTxt)
    {
        _workspace = wsi;
        _key = key;
        _riskSessionTxt = riskSessionTxt;
        _workspaceTxt = workspaceTxt;
    }


    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        String key = getKey();
        String name = method.getName();
        WorkspaceServiceInterface workspace = getWorkspace();

        // Swallowed for every arguments signature named destroy; the real workspace is destroyed
        // only by the session listener.
        if (DESTROY.equals(name)) {
            // do nothing--will be explicitly closed when risksession is
            // destroyed through the RiskSessionListener interface.
            return null;
        }
        try {

            // Reflection normally wraps target exceptions, so this first catch only sees
            // ObjectDoesntExistException thrown directly.
            Object result = method.invoke(workspace, args);
            return result;

        } catch ( ObjectDoesntExistException e) {

            boolean logException = false;
            // Only these service getters are logged as use after session close; other failures
            // pass on silently.
            if (SERVICE_KEYS_LIST.contains(name)) {
                logException = true;
            }
            if (logException) {
                log.error(_riskSessionTxt + " Request for workspace method " + name
                        + " is being made AFTER the users workspace risk session has closed. " + " cacheKey="
                        + key + " workspace=" + _workspaceTxt + " proxy=" + Objects.whoAreYou(proxy), e);
            }

            Throwable cause = e.getCause();
            if (cause != null) {
                throw cause;
            }
            else {
                throw e;
            }
        }
        catch (InvocationTargetException e) {

            Throwable cause = e.getCause();

            if (cause != null) {
                if (cause instanceof ObjectDoesntExistException && SERVICE_KEYS_LIST.contains(name)) {
                    log.error(_riskSessionTxt + " Request for workspace method " + name
                            + " is being made AFTER the users workspace risk session has closed. " + " cacheKey="
                            + key + "  workspace=" + _workspaceTxt + " proxy=" + Objects.whoAreYou(proxy), e);
                }

                // The underlying cause is rethrown so callers see the workspace's own exception
                // type.
                throw cause;
            }
            else {
                throw e;
            }
        }
    }

}
