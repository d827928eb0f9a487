/*
 * Caches one workspace per session. The first connect for a session gets a workspace from the
 * delegate factory, stores it, and returns a proxy that is also stored and reused by later
 * connects. The proxy ignores destroy calls and forwards everything else, so the workspace lives
 * as long as the session. A session listener destroys the real workspace and clears the cache when
 * the session is torn down at infrastructure level. When a keep-alive manager is set, each new
 * proxy is registered with it and unregistered at teardown.
 */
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

public class SessionCachedMvaConnectionFactory implements
		ConfiguredMvaConnectionFactory<WorkspaceServiceInterface> {

	private static final String LOCK_SUFFIX = ".lock";
	private static final String DESTROY = "destroy";
	private static final String CONNECTION_SUFFIX = ".connection";
	/**
	 * With the default key, the cache uses three session attributes: the class name holds the
	 * proxy, with ".connection" appended for the real workspace and ".lock" for the lock object.
	 */
	private String _cacheKey = getClass().getName();
	private Logger log = Logger.getLogger(SessionCachedMvaConnectionFactory.class);
	private ConfiguredMvaConnectionFactory<WorkspaceServiceInterface> _delegate;
	private RiskKeepAliveManager _keepAliveManager;

	public WorkspaceServiceInterface connect(RiskSession session)
			throws Exception {
		// synchronize the lock object itself (to guarantee that it is
		// constructed on the session as a singleton.)
		Object lockObject = getCacheLockObject();
		// Holding the lock across both lookup and creation means concurrent requests in one
		// session share one proxy, rather than each creating a workspace.
		synchronized (lockObject) {
			WorkspaceServiceInterface workspaceProxy = getProxyFromSession(session);
			if (workspaceProxy != null) {
				if (log.isTraceEnabled()) {
					log.trace(" " + Objects.whoAreYou(session)
							+ " is reusing workspace proxy: "
							+ Objects.whoAreYou(workspaceProxy));
				}
				return workspaceProxy;
			} else {
				if (log.isTraceEnabled()) {
					log.trace("Calling to delegate-factory "
							+ Objects.whoAreYou(_delegate)
							+ " to create new workspace for "
							+ Objects.whoAreYou(session));
				}
				final WorkspaceServiceInterface workspace = _delegate
						.connect(session);
				if (log.isTraceEnabled()) {
					log.trace(Objects.whoAreYou(session)
							+ " created new workspace to be cached: "
							+ Objects.whoAreYou(workspace));
				}

				// The keep-alive manager is given the proxy, the same reference the teardown
				// listener later removes.
				workspaceProxy = createProxyAndSaveInSession(session, workspace);
				if (_keepAliveManager != null) {
					_keepAliveManager.add(workspaceProxy);
				}
				return workspaceProxy;
			}
		}
	}

	private WorkspaceServiceInterface getProxyFromSession(RiskSession session) {
		WorkspaceServiceInterface workspaceProxy;
		workspaceProxy = (WorkspaceServiceInterface) session
				.getAttribute(_cacheKey);
		return workspaceProxy;
	}

	private WorkspaceServiceInterface createProxyAndSaveInSession(
			RiskSession session, final WorkspaceServiceInterface workspace) {
		// save the connection (for purposes of destroying it)
		final String key = _cacheKey + CONNECTION_SUFFIX;
		// The real workspace is stored only so teardown can reach it; callers only ever receive
		// the proxy.
		session.setAttribute(key, workspace);
		if (log.isTraceEnabled()) {
			log.trace(Objects.whoAreYou(session)
					+ " has cached workspace "
					+ Objects.whoAreYou(workspace));
		}
		InvocationHandler handler = new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args)
					throws Throwable {
				final String name = method.getName();
				// Matched by method name only, so any destroy method, whatever its parameters,
				// becomes a no-op that returns null.
				if (DESTROY.equals(name)) {
					// this connection is intended to be valid for the life of
					// the session.
					return null;
				} else {
					try {
						return method.invoke(workspace, args);
					} catch(InvocationTargetException e) {
						// Rethrowing the cause gives callers the workspace's own exception, just
						// as a direct call would.
						Throwable cause = e.getCause();
						if(cause != null) {
							throw cause;
						}
						throw e;
					}
				}
			}
		};
		// The proxy implements only WorkspaceServiceInterface and is defined in this class's
		// loader.
		WorkspaceServiceInterface proxy = (WorkspaceServiceInterface) Proxy
				.newProxyInstance(getClass().getClassLoader(),
						new Class[] { WorkspaceServiceInterface.class }, handler);
		session.setAttribute(_cacheKey, proxy);
		if (log.isTraceEnabled()) {
			log.trace(Objects.whoAreYou(session)
					+ " has wrapped cached workspace "
					+ Objects.whoAreYou(workspace) + " in cached proxy: "
					+ Objects.whoAreYou(proxy));
		}
		// add a session listener for destruction.
		session.addSessionListener(new RiskSessionListener() {

			public void sessionWillBeDestroyed(RiskSession session,
					NotificationLevel level) {
				// Notifications at other levels leave the cached workspace in place.
				if (level == NotificationLevel.INFRASTRUCTURE) {
					if (log.isTraceEnabled()) {
						log.trace(Objects.whoAreYou(session)
								+ " is destroying cached workspace "
								+ Objects.whoAreYou(workspace));
					}
					if(_keepAliveManager != null) {
						// Unregistered first, so the keep-alive thread stops polling a workspace
						// that is about to be destroyed.
						_keepAliveManager.remove(proxy);
					}
					try {
						workspace.destroy();
						if (log.isTraceEnabled()) {
							log.trace(Objects.whoAreYou(session)
									+ " destroyed cached workspace "
									+ Objects.whoAreYou(workspace));
						}
					}catch (ObjectDoesntExistException e) {
						// A workspace that no longer exists on the server is treated as already
						// expired, not as an error.
						if (log.isTraceEnabled()) {
							log.trace(Objects.whoAreYou(session)
									+ " tried to destroy workspace "
									+ Objects.whoAreYou(workspace) + " but it appears to have already expired.");
						}
					}catch (Exception e) {
						log.error(e, e);
					}
					// Clearing both attributes lets a later connect on the same session build a
					// fresh workspace; the lock attribute is kept.
					session.setAttribute(_cacheKey, null);
					session.setAttribute(key, null);
				}
			}

			public void sessionDestroyed(RiskSession session) {
			}

		});

		return proxy;
	}

	/**
	 * Creates the per-session lock at most once, by checking and setting its attribute while
	 * holding the session's monitor. The session comes from RiskSessionHolder, not from connect's
	 * argument.
	 */
	private Object getCacheLockObject() {
		// synchronize this session, so this won't be
		// re-initializing asynchronously
		final RiskSession session = RiskSessionHolder.getSession();
		final String lockKey = _cacheKey + LOCK_SUFFIX;
		synchronized (session) {
			Object lockObject = session.getAttribute(lockKey);
			if (lockObject == null) {
				lockObject = new Object();
				session.setAttribute(lockKey, lockObject);
			}
			return lockObject;
		}
	}

	/**
	 * Renames all three attributes, so entries stored under an earlier key are no longer found by
	 * connect or by teardown.
	 */
	public void setCacheKey(String key) {
		this._cacheKey = key;
	}

	public void setDelegate(ConfiguredMvaConnectionFactory<WorkspaceServiceInterface> delegate) {
		this._delegate = delegate;
	}

	public void setKeepAliveManager(RiskKeepAliveManager keepAliveManager) {
		this._keepAliveManager = keepAliveManager;
	}
}
