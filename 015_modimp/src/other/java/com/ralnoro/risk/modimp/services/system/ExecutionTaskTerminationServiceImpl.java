/*
 * At startup, optionally launches RunTaskCleanupTerminator on a background thread. The constructor
 * fixes the check interval and hit count, setCleanupActivated turns launching on, and
 * startCleanupTask, run after injection, ensures a session, builds the terminator with the
 * injected run-instance and job services, passes it the interval and count, and starts it through
 * the background session service under a fixed thread name. The flag is read only in
 * startCleanupTask, so setting it after that call has no effect.
 */
package com.ralnoro.risk.modimp.services.system;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.domain.ModImpSessionFactory;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceSystemService;
import com.ralnoro.svcs.jobexecution.client.JobExecutionServiceInterface;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * ExecutionTaskTerminationService controls and starts Background thread for the RunTaskCleanupTerminator which
 * maps RunInstanceStatusRep job IDs to actual job status returned from JobExecutionServiceInterface.getJobsInSystem().
 *
 * This service is disabled by default, see ExecutionTaskTerminationServiceImpl.setCleanupActivated().
 *
 */
public class ExecutionTaskTerminationServiceImpl {

    private static final Log logger = LogFactory.getLog(ExecutionTaskTerminationServiceImpl.class);
    

    @Autowired
    protected ModImpSessionFactory sessionFactory;
    @Autowired
    private BackgroundSessionService backgroundService;
    @Autowired
    private RunInstanceSystemService runInstanceSystemService;
    @Autowired
    private JobExecutionServiceInterface jobExecutionService;

    /**
     * Seconds the terminator sleeps between checks.
     */
    private int checkJobsInterval;
    /**
     * Number of consecutive checks a running run's job must be missing before it is terminated:
     * with 3, the first miss records 1 hit, the second 2, and the third reaches 3 and terminates.
     */
    private int maxHitCount;

    private boolean cleanupActivated = false;

    public ExecutionTaskTerminationServiceImpl(int checkJobsInterval, int maxHitCount)
    {
        this.checkJobsInterval = checkJobsInterval;
        this.maxHitCount = maxHitCount;
    }
    
    public void setCleanupActivated(boolean cleanupActivated) {
        this.cleanupActivated = cleanupActivated;
        String message = (cleanupActivated) ?
            String.format("Run task cleanup process set to activated - check interval = %d seconds, hit count = %d.",
                checkJobsInterval, maxHitCount) :
            "Run task cleanup process set to NOT activated.";
        logger.info(message);
    }

    @PostConstruct
    public void startCleanupTask() {
        // When not activated nothing is created or started, and no session is touched.
        if (this.cleanupActivated) {
            try {
	            logger.info("ExecutionTaskTerminationService creating and starting run task cleanup process.");
	            // startBackgroundThread throws unless a risk session exists, so the session must
	            // be in place first.
	            ensureSession();
	            RunTaskCleanupTerminator cleanupTask = new RunTaskCleanupTerminator(runInstanceSystemService, jobExecutionService);
	            cleanupTask.setCheckJobsInterval(checkJobsInterval);
	            cleanupTask.setMaxHitCount(maxHitCount);
	            backgroundService.startBackgroundThread(cleanupTask, "Task Cleanup Thread");
            } finally {
                if (RiskSessionHolder.getSession() != null) {
                    sessionFactory.destroyCurrentSession();
                }
            }
        }
    }

    /**
     * Creates a session named after this class only when the thread has none.
     */
    protected void ensureSession() {
        if (RiskSessionHolder.getSession() == null) {
            sessionFactory.createSession(ExecutionTaskTerminationServiceImpl.class.getSimpleName());
        }
    }

}
