/*
 * Keeps remote workspaces from expiring by calling getInfo on each registered object from a
 * background thread at a fixed interval. add and remove change a shared list while holding its
 * lock. pollOnce works on a copy so that registrations can change mid-cycle, and it rechecks each
 * object just before polling it. The thread is started in afterPropertiesSet and asked to stop in
 * destroy, following the Spring bean lifecycle.
 */
package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.util.Objects;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class RiskKeepAliveManager implements InitializingBean, DisposableBean {
	/**
	 * Membership is by reference rather than equals. All access is synchronized on this list.
	 */
	IdentityList _objsToKeepAlive = new IdentityList();

	KeepAliveThread _thread;

	private Logger log = Logger.getLogger(RiskKeepAliveManager.class);

	/**
	 * Pause between polling cycles in seconds; the default 300 gives 300 * 1000 = 300000 ms, which
	 * is five minutes.
	 */
	int _delaySeconds = 300;

	/**
	 * Null is ignored. Adding the same object twice stores it twice, and one remove takes out only
	 * one copy.
	 */
	public void add(Object o) {
		if (o != null) {
			if (log.isDebugEnabled()) {
				log.debug("Adding " + Objects.whoAreYou(o)
						+ " to be kept alive.");
			}
			synchronized (_objsToKeepAlive) {
				_objsToKeepAlive.add(o);
			}
		}
	}

	public void remove(Object o) {
		if (o != null) {
			if (log.isDebugEnabled()) {
				log.debug("Removing " + Objects.whoAreYou(o)
						+ " from being kept alive.");
			}
			synchronized (_objsToKeepAlive) {
				_objsToKeepAlive.remove(o);
			}
		}
	}

	/**
	 * The list is copied under the lock, so polling, which makes remote calls, runs without
	 * holding it.
	 */
	private List<Object> snapshotObjects() {
		List<Object> objs = new ArrayList<Object>();
		synchronized (_objsToKeepAlive) {
			objs.addAll(_objsToKeepAlive);
		}
		return objs;
	}

	public void pollOnce() {
		List<Object> objsToPoll = snapshotObjects();
		if (objsToPoll.size() > 0) {
			long start = System.currentTimeMillis();
			for (Object o : objsToPoll) {
				boolean pollTheObject = false;
				synchronized (_objsToKeepAlive) {
					// Rechecked per object, so anything removed after the snapshot, for example at
					// session teardown, is not polled.
					pollTheObject = _objsToKeepAlive.contains(o);
				}
				if (pollTheObject) {
					// Only workspaces can be polled; any other object stays registered and is
					// logged as an error on every cycle.
					if (o instanceof WorkspaceServiceInterface) {
						pollWorkspace(((WorkspaceServiceInterface) o));
					} else {
						log.error("Could not poll object: "
								+ Objects.whoAreYou(o));
					}
				} else {
					log.info("Object appears to have been removed from keep alive polling: "
							+ Objects.whoAreYou(o));
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Polling cycle took "
						+ (System.currentTimeMillis() - start) + "ms");
			}
		}
	}

	private void pollWorkspace(WorkspaceServiceInterface ws) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("Polling workspace " + Objects.whoAreYou(ws));
			}
			// The result is discarded; the call serves only to touch the remote workspace.
			ws.getInfo();
		} catch (Throwable t) {
			// Any failure, errors included, drops the workspace from the list, so it is not polled
			// again.
			log.error(t, t);
			remove(ws);
		}
	}

	public void destroy() throws Exception {
		if (_thread != null) {
			_thread.shutdown();
			_thread = null;
		}
	}

	public void afterPropertiesSet() throws Exception {
		_thread = new KeepAliveThread();
		_thread.start();
	}

	public void setDelaySeconds(int delay) {
		this._delaySeconds = delay;
	}

	@SuppressWarnings({ "serial", "unchecked" })
	private class IdentityList extends ArrayList {
		private static final long serialVersionUID = 295155051855677024L;

		// Overridden to compare by reference, which also makes remove(Object) identity-based.
		public int indexOf(Object o) {
			int size = size();
			for (int i = 0; i < size; i++) {
				if (get(i) == o) {
					return i;
				}
			}
			return -1;
		}

		public boolean remove(Object o) {
			int i = indexOf(o);
			if (i >= 0) {
				super.remove(i);
				return true;
			}
			return false;
		}

		// Disabled, so no caller can get an equals-based last index.
		public int lastIndexOf(Object o) {
			throw new UnsupportedOperationException();
		}
	}

	private class KeepAliveThread extends Thread {
		private volatile boolean _shutdown = false;

		private KeepAliveThread() {
			super("Risk-objkeepalive");
		}

		public void shutdown() {
			// Not interrupting: the loop may only see the flag after the current
			// sleep, up to _delaySeconds later.
			_shutdown = true;
		}

		public void run() {
			while (!_shutdown) {
				RiskKeepAliveManager.this.pollOnce();
				try {
					// Any throwable from the sleep, such as an interrupt, is logged, and the loop
					// goes back to check the flag.
					Thread.sleep(_delaySeconds * 1000);
				} catch (Throwable t) {
					log.error(t, t);
				}
			}
		}
	}
}
