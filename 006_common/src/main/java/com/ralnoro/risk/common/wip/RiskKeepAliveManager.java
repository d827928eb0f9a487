package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.util.Objects;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * <p>
 * A manager for monitoring and keeping alive workspace objects. Only
 * workspace objects can be polled; other objects are reported as errors.
 * </p>
 *
 * <p>
 * When an object is added to this manager it will be checked or pinged on a
 * scheduled basis to make sure the underlying objects are still alive.
 * </p>
 *
 */
public class RiskKeepAliveManager implements InitializingBean, DisposableBean {

    /**
     * Membership is by reference, so two equal but distinct proxies are tracked separately;
     * guarded by synchronizing on the list itself.
     */
    IdentityList _objsToKeepAlive = new IdentityList();

    KeepAliveThread _thread;

    private Logger log = Logger.getLogger(RiskKeepAliveManager.class);

    private String _myDebug = "";


    /**
     * Pause between polling cycles; multiplied by 1000 into an int, so values above about 2.1
     * million seconds overflow.
     */
    int _delaySeconds = 300;


    /** Whoami... debugging purposes */
    public RiskKeepAliveManager() {
        _myDebug = Objects.whoAreYou(this);
    }


    /**
     * Add object to keepalive poll. Null safe.
     */
    public void add(Object o) {
        if (o != null) {
            log.debug( _myDebug + "Adding " + Objects.whoAreYou(o) + " to be kept alive.");
            synchronized (_objsToKeepAlive) {
                _objsToKeepAlive.add(o);
            }
        }
    }


    /** Remove object to keepalive poll. Null safe. */
    public void remove(Object o) {
        if (o != null) {
            log.debug( _myDebug + "Removing " + Objects.whoAreYou(o) + " from being kept alive.");
            synchronized (_objsToKeepAlive) {
                _objsToKeepAlive.remove(o);
            }
        }
    }


    /**
     * Make a shallow copy of the list contents so that synchronization issues
     * can be avoided.
     */
    private List<Object> snapshotObjects(){
        List<Object> objs = new ArrayList<Object>();
        synchronized (_objsToKeepAlive) {
            objs.addAll(_objsToKeepAlive);
        }
        return objs;
    }


    /** Poll once for keep alive fact for all non-null objects */
    public void pollOnce() {

        List<Object> objsToPoll = snapshotObjects();
        int size = objsToPoll.size();

        if (size > 0) {
            long start =System.currentTimeMillis();
            for (Object o : objsToPoll) {

                // Re-checked under the lock because an object may have been removed after the
                // snapshot was taken.
                boolean pollTheObject = true;
                synchronized (_objsToKeepAlive) {
       
                    pollTheObject = _objsToKeepAlive.contains(o);
                }
                if (pollTheObject) {

                    if (o instanceof WorkspaceServiceInterface) {
                        pollWorkspace( (WorkspaceServiceInterface) o);
                    } else {
                        log.error(_myDebug + "Could not poll object: " + Objects.whoAreYou(o));
                    }
                } else {
                    log.info(_myDebug + "Object appears to have been removed from keep alive polling: "
                            + Objects.whoAreYou(o));
                }
            }
            if (log.isTraceEnabled()) {
                log.trace( _myDebug + "Polling cycle took " + (System.currentTimeMillis() - start ) + "ms");
            }

        }

    }


    /** perform a poll of the workspace object */
    private void pollWorkspace(WorkspaceServiceInterface ws) {

        String txt = "";
        try {
            if (log.isTraceEnabled()) {
                txt = _myDebug + "Polling workspace " + Objects.whoAreYou(ws);
                log.trace(txt);
            }
            // The call's result is ignored; only the round trip matters, and any failure drops the
            // workspace from polling.
            ws.getInfo();
        } catch (Throwable t) {
            log.error(txt + t.getMessage(), t);
            // Removal means a dead workspace is logged once, not on every later cycle.
            remove(ws);
        }
    }


    /** Shutdown the thread performing the keep alive operations. */
    public void destroy() throws Exception {
        if (_thread != null) {
            _thread.shutdown();
            _thread = null;
        }

    }


    /** Start the thread performing the keep alive operations. */
    public void afterPropertiesSet() throws Exception {

        // Each call starts a new thread; a previous thread is not shut down here.
        _thread = new KeepAliveThread();
        _thread.start();
    }


    /**
     * Bean mutator method to override the number of seconds of pause after
     * each pollOnce() operation. Default is 300 seconds.
     */
    public void setDelaySeconds(int delay) {
        _delaySeconds = delay;
    }


    /**
     * The thread that is performing the keep alive operations. Polls the
     * registered objects until shut down.
     */
    private class KeepAliveThread extends Thread {


        /**
         * Read by the polling thread, so shutdown relies on the sleep boundary to be observed; a
         * running cycle always finishes first.
         */
        private volatile boolean _shutdown = false;


        private KeepAliveThread() {
            super("Risk-objkeepalive");
        }


        public void shutdown() {
            _shutdown = true;
        }


        public void run() {

            while (!_shutdown) {

                pollOnce();

                try {
                    // Shutdown is checked only after this sleep, so stopping can take up to the
                    // full delay.
                    Thread.sleep(_delaySeconds * 1000);
                } catch (Throwable t) {
                    log.error(Objects.whoAreYou(this) + " Keep alive sleep error." + t, t);
                }
            }

        }
    }


    /**
     * Identity based collection delegating to ArrayList for most operations.
     */
    private class IdentityList extends ArrayList {

        private static final long serialVersionUID = 295155051855677024L;


        /**
         * Reference equality replaces equals, so contains and remove match the exact instance
         * added.
         */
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


        /**
         * Refused so no caller gets equals-based matching that would disagree with indexOf.
         */
        public int lastIndexOf(Object o) {
            throw new UnsupportedOperationException();
        }
    }

}
