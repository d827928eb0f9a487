/*
 * Runs a caller's task on a new thread under a cloned copy of the caller's login session.
 * startBackgroundThread reads the current security context and risk session, asks the clone
 * service for a ticket, wraps everything in a ClonedSessionRunnable and starts the thread. On that
 * thread the runnable reconnects with the ticket, binds fresh security, locale and risk session
 * state, flags the session as background and runs the task. It then logs the cloned ticket out and
 * destroys both sessions. isBackgroundThread reads the flag back, while casUrl and
 * serviceTicketMap are shared by every background thread.
 */
package com.ralnoro.risk.modimp.services.system;

import com.ralnoro.risk.common.DefaultRiskSession;
import com.ralnoro.risk.common.InternalRiskUser;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.session.SessionUtils;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.authentication.client.CloneService;
import com.ralnoro.svcs.authentication.client.ReconnectService;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;
import com.ralnoro.svcs.commons.util.EventingMap;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClient;

import javax.annotation.Nullable;
import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.i18n.SimpleLocaleContext;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class BackgroundSessionServiceImpl implements BackgroundSessionService {
    private static final Logger logger       = Logger.getLogger(BackgroundSessionServiceImpl.class);
    /**
     * Session attribute key written on each new background session and read back by
     * isBackgroundThread.
     */
    private static final String MODIMP_BACKGROUND_SESSION_ATTR = "sas.risk.modimp.background.session";

    @Autowired
    private CloneService        cloneService;
    @Autowired
    private ReconnectService    reconnectService;
    @Autowired
    private UserSessionFactory  userSessionFactory;
    @Autowired
    private UrlGeneratorInterface urlGenerator;

    /**
     * Static, so it is shared by all instances and threads; it is resolved on the first teardown
     * and reused afterwards.
     */
    private static String casUrl;

    /**
     * Injected through setServiceTicketMap; during each logout it holds the cloned ticket mapped
     * to that session's entity key.
     */
    private EventingMap<Object, Object> serviceTicketMap;
    
    /**
     * Holds the original session only to copy its user and locale; the task itself runs against
     * the new session built from the cloned ticket.
     */
    private final class ClonedSessionRunnable implements Runnable {
        private final RiskSession oldRiskSession;
        private final Runnable runnable;
        private final String clonedTgt;

        private ClonedSessionRunnable(String clonedTgt, RiskSession riskSession, Runnable runnable) {
            this.oldRiskSession = riskSession;
            this.runnable = runnable;
            this.clonedTgt = clonedTgt;
            // The check runs after the fields are assigned, but the constructor still throws, so
            // no instance with a null part ever exists.
            if (riskSession == null || clonedTgt == null || runnable == null)
                throw new IllegalArgumentException("None of the arguments can be null");
        }

        @Override
        public void run() {
            // Read before the try block so that every log message below, including the error
            // handlers, can name the user.
            String userName = oldRiskSession.getUser().getName();
            try {
                logger.debug("Creating background session for user " + userName); 
                // Get cloned security context and user context
                SecurityContext newSecurityContext = reconnectService.reconnect(clonedTgt);
                // The context is bound on this thread before the task runs, so code inside the
                // task sees the cloned identity rather than an empty one.
                SecurityContextHolder.setContext(newSecurityContext);
                LocaleContextHolder.setLocaleContext(new SimpleLocaleContext(oldRiskSession.getLocale()));
                UserContextInterface uci = userSessionFactory.getLocalUser(newSecurityContext);

                // Create new risk session
                String key = uci.getSessionContext().getEntityKey();
                // The new session keeps the original user and locale but takes the cloned
                // session's entity key. The user context is stored under the interface's class
                // name.
                DefaultRiskSession newRiskSession = new DefaultRiskSession((InternalRiskUser) oldRiskSession.getUser(), oldRiskSession.getLocale(), key);
                newRiskSession.setAttribute(UserContextInterface.class.getName(), uci);
                RiskSessionHolder.setSession(newRiskSession);

                // Mark current session as a background one
                SessionUtils.setSessionAttribute(MODIMP_BACKGROUND_SESSION_ATTR, true);
                // Any Throwable from the task, including an Error, is logged here so that the
                // logout and destroy steps below still run.
                try {
                    runnable.run();
                } catch (Throwable t) {
                    logger.error(String.format("Background thread for user %s threw an exception", userName), t);
                }
                
                logger.debug("Destroying background session for user " + userName);
                // Destroy the new spring session and SPE session
                try {
                    if(casUrl == null) {
                        casUrl = urlGenerator.generateInternalUrl("Logon Manager 9.4", "", "");
                    }
                    
                    // The ticket-to-key entry is added just before logout and removed right after
                    // it.
                    serviceTicketMap.put(clonedTgt, key);
                    AuthenticationClient client = new AuthenticationClient(casUrl, clonedTgt);
                    client.logout();
                    serviceTicketMap.remove(clonedTgt);
                    // The sessions are destroyed only after the logout call returns; a failure
                    // anywhere in this block is logged and does not stop the finally clause.
                    newRiskSession.destroy();
                    uci.destroy();
                } catch (Exception e) {
                    logger.error("Failed to destroy cloned session for user " + userName, e);
                }
            } catch (Exception e) {
                // Reached when reconnecting or building the new session fails; in that case the
                // task is never run.
                logger.error("Failed cloned session for user " + userName, e);
            } finally {
                // Clear contexts in the current thread
                RiskSessionHolder.setSession(null);
                SecurityContextHolder.clearContext();
            }
        }
    }

    /**
     * Must be called on a thread that already has a risk session bound, otherwise it throws
     * IllegalStateException. Clone failures, a null ticket rejected by the runnable's constructor
     * and thread start errors are all rethrown wrapped in RuntimeException. A null or empty thread
     * name lets Thread choose its default name.
     */
    @Override
    public void startBackgroundThread(Runnable runnable, @Nullable String threadName) {
        // If null SecurityContext throw ISE
        SecurityContext context = SecurityContextHolder.getContext();
        if (context == null)
            throw new IllegalStateException("Trying to start background thread with no existing spring session");
        // If null RiskSession throw ISE
        RiskSession riskSession = RiskSessionHolder.getSession();
        if (riskSession == null)
            throw new IllegalStateException("Trying to start background thread with no existing risk session");

        try {
            String tgt = cloneService.cloneCurrentSession();
            ClonedSessionRunnable clonedSessionRunnable = new ClonedSessionRunnable(tgt, riskSession, runnable);
            Thread thread = StringUtils.isNotEmpty(threadName) ? new Thread(clonedSessionRunnable, threadName)
                    : new Thread(clonedSessionRunnable);
            thread.start();
        } catch (Exception e) {
            throw new RuntimeException(e);//NOSONAR
        }
    }

    @Resource(name = "sas.svcs.serviceTicketMap")
    public void setServiceTicketMap(EventingMap<Object, Object>  serviceTicketMap) {
        this.serviceTicketMap = serviceTicketMap;
    }
    
    /**
     * Returns false when the attribute is absent or false, for example on a thread that was never
     * started by startBackgroundThread.
     */
    @Override
    public boolean isBackgroundThread() {
        Boolean attrValue = (Boolean) SessionUtils.getSessionAttribute(MODIMP_BACKGROUND_SESSION_ATTR);
        return (attrValue != null && attrValue);
    }
}
