package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.NotificationLevel;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.RiskSessionListener;
import com.ralnoro.risk.common.mva.ConfiguredMvaConnectionFactory;
import com.ralnoro.risk.common.util.Objects;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.ObjectDoesntExistException;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;

/**
 * {@link ConfiguredMvaConnectionFactory} implementation that caches/registers a proxy of a
 * {@link WorkspaceServiceInterface backend workspace/proxy} in a {@link RiskSession request
 * session} the first time one is created or obtained. After having obtained or created a
 * {@link WorkspaceServiceInterface backend workspace} the first time, this implementation will
 * return a <i>wrapped/proxied</i> version of the workspace upon subsequent invocations to eliminate
 * the overhead of re-creating or re-obtaining/exchanging it. The returned proxy is wrapped in a way
 * that prevents any underlying {@link WorkspaceServiceInterface#destroy()} calls by the target
 * workspace by suppressing and ignoring all calls to {@link WorkspaceServiceInterface}'s
 * <i>destroy</i> method.
 * <P>
 * The target {@link WorkspaceServiceInterface backend workspace} that was created when
 * {@link #connect(RiskSession)} was called the first time in a <i>session</i> is cached for use
 * during the entire life of the {@link RiskSession session}. When the {@link RiskSession session}
 * is being destroyed/invalidated, the {@link SessionCachedMvaConnectionFactory} invokes the
 * {@link WorkspaceServiceInterface#destroy()} on the cached {@link WorkspaceServiceInterface
 * workspace} exchanged with the backend thus destroying it.
 */
public class SessionCachedMvaConnectionFactory implements ConfiguredMvaConnectionFactory<WorkspaceServiceInterface>
  {
    private static final String LOCK_SUFFIX = ".lock";
    private static final String DESTROY = "destroy";
    private static final String CONNECTION_SUFFIX = ".connection";

    //
    // session cache key
    //

    /**
     * The key with which a workspace/proxy is cached in the {@link RiskSession session}.
     */
    private String _cacheKey = this.getClass().getName();

    //
    // miscellany
    //

    /** Log instance. */
    private Logger log = Logger.getLogger(SessionCachedMvaConnectionFactory.class);

    //
    // delegate factory
    //

    /**
     * Delegate {@link ConfiguredMvaConnectionFactory factory} instance to which the task of having
     * an actual {@link WorkspaceServiceInterface backend workspace} created or obtained will be
     * delegated.
     */
    private ConfiguredMvaConnectionFactory<WorkspaceServiceInterface> _delegate;

    //
    // Keep alive manager/helper
    //

    private RiskKeepAliveManager _keepAliveManager;

    //
    // ctor - none needed
    //

    //
    // ConfiguredMvaConnectionFactory impl
    //

    /** Implements the {@link ConfiguredMvaConnectionFactory} interface. */
    @Override
    public WorkspaceServiceInterface connect(RiskSession session) throws Exception
      {
        // Unlike the session parameter, the lock is taken from the session in RiskSessionHolder.
        // If the two differ, the lock does not guard the session being read.
        Object lockObject = getCacheLockObject();
        synchronized (lockObject)
          {
            // Try to fetch the proxy from the session.
            WorkspaceServiceInterface workspaceProxy = getProxyFromSession(session);
            // A cached proxy is returned while its backing workspace lives on; a workspace that
            // expires on the server stays cached until the session is destroyed.
            if (workspaceProxy != null)
              {
                if (log.isDebugEnabled())
                  {
                    log.debug(" " + Objects.whoAreYou(session) + " is reusing workspace proxy: " + Objects.whoAreYou(workspaceProxy));
                  }
                return workspaceProxy;
              }

            // If not in session, create the proxy by asking the delegate factory
            // to create the real workspace and caching it in the session, then passing the
            // workspace to the proxy.
            if (log.isDebugEnabled())
              {
                log.debug("Calling to delegate-factory " + Objects.whoAreYou(_delegate) + " to create new workspace for " + Objects.whoAreYou(session));
              }
            // If the delegate throws, nothing is cached and the keep-alive manager is not touched.
            WorkspaceServiceInterface workspace = _delegate.connect(session);
            if (log.isDebugEnabled())
              {
                log.debug(Objects.whoAreYou(session) + " created new workspace to be cached: " + Objects.whoAreYou(workspace));
              }

            WorkspaceServiceInterface proxy = createProxyAndSaveInSession(session, workspace);
            if (_keepAliveManager != null)
              {
                // The proxy is registered, not the raw workspace; the destroy listener removes the
                // same proxy instance, so the two calls stay paired.
                _keepAliveManager.add(proxy);
              }
            return proxy;
          }
      }

    //
    // private utils
    //

    private WorkspaceServiceInterface getProxyFromSession(RiskSession session)
      {
        return (WorkspaceServiceInterface)session.getAttribute(_cacheKey);
      }

    /**
     * The raw workspace is stored under the ".connection" suffix and the proxy under the bare
     * cache key. Both are cleared together on the INFRASTRUCTURE destroy notification.
     */
    private WorkspaceServiceInterface createProxyAndSaveInSession(final RiskSession session, final WorkspaceServiceInterface fs)
      {

        // remember the session key the unwrapped workspace object is being cached to
        final String key = _cacheKey + CONNECTION_SUFFIX;

        // cache the workspace returned from the delegate WorkspaceServiceInterface factory
        session.setAttribute(key, fs);
        if (log.isDebugEnabled())
          {
            log.debug(Objects.whoAreYou(session) + " has cached workspace " + Objects.whoAreYou(fs));
          }

        // wrap the workspace object so that destroy() calls on the proxy are ignored
        InvocationHandler handler = new InvocationHandler()
        {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
              String name = method.getName();
              // Callers may destroy the workspace after use; ignoring it here keeps the shared
              // workspace alive for the whole session. Only the listener below destroys the real
              // one.
              if (DESTROY.equals(name))
                {
                  // Do nothing.
                  return null;
                }

              try
                {
                  return method.invoke(fs, args);
                }
              catch (InvocationTargetException e)
                {
                  // The cause is unwrapped so callers get the workspace's own exception type, for
                  // example ObjectDoesntExistException.
                  Throwable t = e.getCause();
                  if (t != null)
                    {
                      throw t;
                    }

                  throw e;
                }
            }
        };

        // The proxy exposes only WorkspaceServiceInterface, so it cannot be cast to the delegate's
        // concrete class.
        WorkspaceServiceInterface proxy = (WorkspaceServiceInterface)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {
                WorkspaceServiceInterface.class }, handler);

        // Save the proxy we have just created in the session.
        session.setAttribute(_cacheKey, proxy);
        if (log.isDebugEnabled())
          {
            log.debug(Objects.whoAreYou(session) + " has wrapped cached workspace " + Objects.whoAreYou(fs) + " in cached proxy: "
                    + Objects.whoAreYou(proxy));
          }

        // Add a session-listener to the session so that when the session eventually gets
        // destroyed, the REAL workspace object (the one that was created by calling into
        // _delegate.connect) gets destroyed and removed from the session.
        session.addSessionListener(new RiskSessionListener()
        {
          // RiskSessionListener impl
          @Override
          public void sessionWillBeDestroyed(RiskSession session, NotificationLevel notificationLevel)
            {
              // Cleanup happens only at the INFRASTRUCTURE level; other levels leave the workspace
              // cached.
              if (notificationLevel == NotificationLevel.INFRASTRUCTURE)
                {
                  // Destroy the backing workspace...
                  if (log.isDebugEnabled())
                    {
                      log.debug(Objects.whoAreYou(session) + " is destroying cached workspace " + Objects.whoAreYou(fs));
                    }

                  if (_keepAliveManager != null)
                    {
                      // The proxy is removed before destroy, so the keep-alive manager stops using
                      // it before the workspace is torn down.
                      _keepAliveManager.remove(proxy);
                    }

                  try
                    {
                      fs.destroy();
                      if (log.isDebugEnabled())
                        {
                          log.debug(Objects.whoAreYou(session) + " destroyed cached workspace " + Objects.whoAreYou(fs));
                        }
                    }
                  catch (ObjectDoesntExistException e)
                    {
                      // OK, silently ignore - workspace has already been destroyed.
                      if (log.isDebugEnabled())
                        {
                          log.debug(Objects.whoAreYou(session) + " tried to destroy workspace " + Objects.whoAreYou(fs)
                                  + " but it appears to have already expired.");
                        }
                    }
                  catch (Exception e)
                    {
                      // Failures are logged and swallowed so that the session keys below are still
                      // cleared.
                      log.error(e, e);
                    }

                  // Remove the workspace proxy from the session.
                  session.setAttribute(_cacheKey, null);

                  // The key captured at creation is used, so a later setCacheKey call does not
                  // orphan this entry.
                  session.setAttribute(key, null);
                }
            }

            @Override
            public void sessionDestroyed(RiskSession session)
              {
              }
          });

        return proxy;
      }

    /**
     * Returns an object to be used as a monitor/lock during the work of fetching the cached
     * workspace proxy from the {@link RiskSession session} or have it created if not found. The
     * session used is the one held by {@link RiskSessionHolder}.
     */
    private Object getCacheLockObject()
      {
        // This uses the holder's session, not the one passed to connect; see the note in connect.
        RiskSession session = RiskSessionHolder.getSession();
        String lockKey = _cacheKey + LOCK_SUFFIX;
        // The get-or-create of the lock object is done under the session monitor so that only one
        // lock object ever exists per session and key.
        synchronized (session)
          {
            // Block others from getting the lock object out of the session
            // while we...
            Object lockObject = session.getAttribute(lockKey);
            if (lockObject == null)
              {
                // ... know for sure that another thread hasn't created one and put it
                // in the session and ...
                lockObject = new Object();
                session.setAttribute(lockKey, lockObject);
              }
            // ... set the lock object in the session for others to find.
            return lockObject;
          }
      }

    //
    // setters
    //

    /**
     * Sets the key with which the cached workspace proxy is registered in the
     * {@link RiskSession session}.
     */
    public void setCacheKey(String cacheKey)
      {
        // This key also prefixes the lock and raw-workspace keys. Change it only before first use,
        // or existing entries are no longer found.
        _cacheKey = cacheKey;
      }

    /**
     * Sets the delegate {@link ConfiguredMvaConnectionFactory factory} to which the task of
     * creating or obtaining an actual backend {@link WorkspaceServiceInterface workspace} to be
     * wrapped in the proxy is delegated.
     */
    public void setDelegate(ConfiguredMvaConnectionFactory<WorkspaceServiceInterface> delegate)
      {
        _delegate = delegate;
      }

    /**
     * This is optional; when null, no keep-alive registration happens.
     */
    public void setKeepAliveManager(RiskKeepAliveManager keepAliveManager)
      {
        _keepAliveManager = keepAliveManager;
      }
  }
