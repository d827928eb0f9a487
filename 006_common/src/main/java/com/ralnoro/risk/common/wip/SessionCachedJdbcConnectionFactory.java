package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.NotificationLevel;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.RiskSessionListener;
import com.ralnoro.risk.common.data.JdbcConnectionFactory;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.common.util.Objects;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A delegating {@link JdbcConnectionFactory} implementation that caches a returned JDBC connection
 * proxy in a {@link RiskSession session} after creating or obtaining it the first time. Asks its
 * configured {@link JdbcConnectionFactory delegate factory} for a connection the first time, then
 * hands out cached results on subsequent invocations. Returns the actual backend
 * {@link Connection} wrapped in a JDBC connection proxy to callers.
 * 
 * @see SessionCachedMvaConnectionFactory
 */
public class SessionCachedJdbcConnectionFactory implements JdbcConnectionFactory<WorkspaceServiceInterface>
  {
    /**
     * These suffixes keep the lock and the raw connection in session keys separate from the
     * proxy's key.
     */
    private static final String LOCK_SUFFIX = ".lock";
    private static final String CLOSE_METHOD = "close";
    private static final String CONNECTION_SUFFIX = ".jdbc.connection";

    //
    // session cache key
    //

    /** The base key with which a connection proxy is cached in the {@link RiskSession session}. */
    private String _cacheKey = this.getClass().getName();

    //
    // miscellany
    //

    /** Log instance. */
    private Logger log = Logger.getLogger(SessionCachedJdbcConnectionFactory.class);

    //
    // delegate factory
    //

    /**
     * Delegate {@link JdbcConnectionFactory factory} instance to which the task of having an actual
     * JDBC connection to the backend created or obtained will be delegated.
     */
    private JdbcConnectionFactory<WorkspaceServiceInterface> _delegate;

    //
    // ctor - none needed
    //

    //
    // JdbcConnectionFactory impl
    //

    @Override
    public Connection connect(WorkspaceServiceInterface fs, Properties baseConnectionProperties) throws Exception
      {
        // The session comes from RiskSessionHolder rather than from the workspace argument, so the
        // cache is keyed by the caller's current session. On a cache hit the workspace argument
        // and the properties are ignored.
        RiskSession session = RiskSessionHolder.getSession();
        // The per-session lock makes the check and the creation atomic, so two concurrent calls in
        // one session cannot both reach the delegate and cache two connections.
        synchronized (getCacheLockObject(session))
          {
            // Try to fetch the JDBC connection proxy from the session.
            Connection connProxy = (Connection)session.getAttribute(_cacheKey);
            if (connProxy != null)
              {
                if (log.isDebugEnabled())
                  {
                    log.debug(Objects.whoAreYou(session) + " is reusing JDBC connection proxy: " + Objects.whoAreYou(connProxy));
                  }
                // The same proxy comes back until the INFRASTRUCTURE destroy notification clears
                // the key, even if the caller passed different properties.
                return connProxy;
              }

            // If not in session, create the proxy by asking the configured delegate
            // to create the real JDBC connection to the backend and caching it in the
            // session, then passing the connection to the caching proxy.
            if (log.isDebugEnabled())
              {
                log.debug("Calling to delegate-factory " + Objects.whoAreYou(_delegate) + " to create new JDBC connection for " + Objects.whoAreYou(session));
              }
            // If the delegate throws, nothing is cached and the next call retries.
            Connection conn = _delegate.connect(fs, baseConnectionProperties);
            if (log.isDebugEnabled())
              {
                log.debug(Objects.whoAreYou(session) + " created new JDBC connection to be cached: " + JdbcHelper.toString(conn));
              }

            // This happens inside the lock, so the proxy is in the session before any waiting
            // thread checks the cache.
            return createProxyAndSaveInSession(session, conn);
          }

      }

    /**
     * Two session keys are used: the bare cache key holds the proxy and the ".jdbc.connection" key
     * holds the real connection. Each call registers one listener, so the listener count grows
     * only when a new connection is created.
     */
    private Connection createProxyAndSaveInSession(final RiskSession session, final Connection conn)
      {

        // remember the session key to which the unwrapped connection object is
        // being cached
        final String key = _cacheKey + CONNECTION_SUFFIX;

        // cache the JDBC connection returned from the delegate-connection factory
        // in the session
        session.setAttribute(key, conn);
        if (log.isDebugEnabled())
          {
            log.debug(Objects.whoAreYou(session) + " has cached JDBC connection " + Objects.whoAreYou(conn));
          }

        // wrap the connection object so that close() calls on the proxy are ignored
        InvocationHandler handler = new InvocationHandler()
          {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
              {
                String name = method.getName();
                // Callers may close the connection after each use, as usual with JDBC; ignoring
                // close keeps the shared connection open for the rest of the session. The match is
                // on the name only, so any method named close is skipped.
                if (CLOSE_METHOD.equals(name))
                  {
                    // Do nothing.
                    return null;
                  }

                try
                  {
                    // Every other call, including isClosed, equals and hashCode, goes straight to
                    // the real connection.
                    return method.invoke(conn, args);
                  }
                catch (InvocationTargetException e)
                  {
                    // The cause is rethrown so callers see the original SQLException instead of
                    // the reflection wrapper.
                    Throwable t = e.getCause();
                    if (t != null)
                      {
                        throw t;
                      }
                    throw e;
                  }
              }
          };

        // The proxy implements only Connection, so casting it to a driver-specific connection type
        // fails.
        Connection proxy = (Connection)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class }, handler);

        // Save the proxy we have just created in the session.
        session.setAttribute(_cacheKey, proxy);
        if (log.isDebugEnabled())
          {
            log.debug(Objects.whoAreYou(session) + " has wrapped cached JDBC connection " + Objects.whoAreYou(conn) + " in cached proxy: "
                    + Objects.whoAreYou(proxy));
          }

        // Add a session-listener to the session so that when the session eventually gets
        // destroyed, the REAL connection object (the one that was created by calling into
        // _delegate.connect) gets closed and removed from the session.
        session.addSessionListener(new RiskSessionListener()
        {
          // RiskSessionListener impl
          @Override
          public void sessionWillBeDestroyed(RiskSession session, NotificationLevel notificationLevel)
            {
              // TODO - Should we also check if id of session passed in as param
              // and id of our RiskSession are the same? Do we care?
              if (notificationLevel == NotificationLevel.INFRASTRUCTURE)
                {
                  // Close the backing JDBC connection...
                  if (log.isDebugEnabled())
                    {
                      // Only the INFRASTRUCTURE level closes the connection; notifications at
                      // other levels leave it open and cached.
                      log.debug(Objects.whoAreYou(session) + " is closing cached JDBC connection: " + Objects.whoAreYou(conn));
                    }

                  try
                    {
                      conn.close();
                    }
                  catch (Exception e)
                    {
                      // A failed close is logged and not rethrown, so the session attributes below
                      // are still cleared.
                      log.error(e, e);
                    }

                  if (log.isDebugEnabled())
                    {
                      log.debug(Objects.whoAreYou(session) + " closed cached JDBC connection: " + Objects.whoAreYou(conn));
                    }

                  // Remove the connection proxy from the session.
                  session.setAttribute(_cacheKey, null);

                  // The key captured at creation is used, so the listener stays tied to the entry
                  // it created.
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

    //
    // private utils
    //

    /**
     * Returns an object to be used as a monitor/lock during the work of fetching the cached
     * connection proxy from the {@link RiskSession session} or have it created if not found.
     */
    private Object getCacheLockObject(RiskSession session)
      {
        // For example, the default key gives
        // "com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory.lock".
        String lockKey = _cacheKey + LOCK_SUFFIX;
        // Synchronizing on the session makes the get-or-create of the lock object atomic, so every
        // thread in a session ends up with the same monitor.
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
     * Sets the delegate factory to which the task of creating or obtaining an actual JDBC
     * connection to be wrapped in the proxy is delegated.
     */
    public void setDelegate(JdbcConnectionFactory<WorkspaceServiceInterface> delegate)
      {
        _delegate = delegate;
      }
  }
