/*
 * Starts a Runnable on a new thread that carries a copy of the caller's authentication and risk
 * session. startBackgroundThread, on the calling thread, requires a security context and a risk
 * session, clones the current authentication into a ticket string, and hands it with the old
 * session to ClonedSessionRunnable. On the new thread that runnable reconnects the ticket into a
 * security context, builds a new risk session for the same user, runs the task, then destroys the
 * session and user context, revokes the authentication and clears both thread-local holders.
 */
package com.ralnoro.risk.modimp.services.system;

import com.ralnoro.risk.common.DefaultRiskSession;
import com.ralnoro.risk.common.InternalRiskUser;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.authentication.client.CloneService;
import com.ralnoro.svcs.authentication.client.ReconnectService;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;
import com.ralnoro.svcs.security.authentication.web.RevokableAuthentication;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Implementation of background service.
 */
public class BackgroundSessionServiceImpl
    implements
        BackgroundSessionService
{
    private static final Logger logger = Logger.getLogger(BackgroundSessionServiceImpl.class);
    
    @Autowired
    private CloneService cloneService;
    @Autowired
    private ReconnectService reconnectService;
    @Autowired
    private UserSessionFactory userSessionFactory;
    
    /**
     * Starts the background thread.
     */
    @Override
    public void startBackgroundThread(Runnable runnable, @Nullable String threadName)
    {
        // Both checks must run here on the caller's thread, because the holders are read per
        // thread and the new thread starts with neither.
        SecurityContext context = SecurityContextHolder.getContext();
        if(context == null)
            throw new IllegalStateException("Trying to start background thread with no existing spring session");
            
        RiskSession riskSession = RiskSessionHolder.getSession();
        if(riskSession == null)
            throw new IllegalStateException("Trying to start background thread with no existing spring session");
        
        try 
        {
            // Any failure in cloning or in building the runnable is wrapped in a RuntimeException
            // and no thread is started.
            String tgt = cloneService.cloneCurrentSession();
            Thread thread = null;
            // A null or empty name leaves the thread with the JVM's default name.
            if (StringUtils.isNotEmpty(threadName)) {
                thread = new Thread(new ClonedSessionRunnable(tgt, riskSession, runnable), threadName);
            } else {
                thread = new Thread(new ClonedSessionRunnable(tgt, riskSession, runnable));
            }
            thread.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    private final class ClonedSessionRunnable implements Runnable
    {
        private final RiskSession oldRiskSession;
        private final Runnable runnable;
        private final String clonedTgt;
        
        private ClonedSessionRunnable(String clonedTgt, RiskSession riskSession, Runnable runnable)
        {
            this.oldRiskSession = riskSession;
            this.runnable = runnable;
            this.clonedTgt = clonedTgt;
            
            // Runs on the caller's thread, so this exception reaches the catch in
            // startBackgroundThread and is rethrown there wrapped.
            if(riskSession == null || clonedTgt == null || runnable == null)
                throw new IllegalArgumentException("None of the arguments can be null");
        }

        @Override
        public void run()
        {
            // Read before the try so the catch below can name the user in its log message.
            String userName = oldRiskSession.getUser().getName();
            try
            {
                logger.debug("Creating background session for user " + userName);
                SecurityContext newSecurityContext = reconnectService.reconnect(clonedTgt);
                SecurityContextHolder.setContext(newSecurityContext);
                
                String key = getClonedRiskUserKey(oldRiskSession);
                // The new session reuses the old session's user and locale with a fresh key; the
                // cast requires an InternalRiskUser, and a ClassCastException is logged by the
                // outer catch.
                DefaultRiskSession newRiskSession = new DefaultRiskSession((InternalRiskUser)oldRiskSession.getUser(), 
                    oldRiskSession.getLocale(), key);
                
                UserContextInterface uci = userSessionFactory.getLocalUser(newSecurityContext);
                // The local user context is stored as a session attribute keyed by the interface's
                // class name.
                newRiskSession.setAttribute(UserContextInterface.class.getName(), uci);
                
                RiskSessionHolder.setSession(newRiskSession);
                try
                {
                    // Any Throwable from the task is only logged, so the teardown below still
                    // runs.
                    runnable.run();
                }
                catch (Throwable t)
                {
                    logger.error(String.format("Background thread for user %s threw an exception", userName), t);
                }
                logger.debug("Destroying background session for user " + userName);
                newRiskSession.destroy();
                // If the authentication is not a RevokableAuthentication, the RuntimeException
                // below is caught by the outer catch and logged with the clone-failure message.
                uci.destroy();
                Authentication authentication = newSecurityContext.getAuthentication();
                if (authentication instanceof RevokableAuthentication) {
                    ((RevokableAuthentication)authentication).revoke();
                } else {
                    throw new RuntimeException("Authentication should be revocable when you got it from clone");
                }
            }
            catch (Exception e)
            {
                logger.error("Failed to clone session for user " + userName, e);
            } 
            finally 
            {
                // Runs on every path so the thread keeps no session or security context after the
                // task.
                RiskSessionHolder.setSession(null);
                SecurityContextHolder.clearContext();
            }
        }
    }

    /**
     * Builds keys like "Internal_" + user name + "_" + current milliseconds.
     */
    private static String getClonedRiskUserKey(RiskSession oldRiskSession)
    {
        // the timestamp makes the key unique for each cloned session of the same user
        return "Internal_" + oldRiskSession.getUser().getName() + "_" + System.currentTimeMillis();
    }
}
