/*
 * Creates the run task cleanup object on a background thread when the container finishes building
 * this bean. The interval and hit count come from the constructor, while the activation flag comes
 * from setCleanupActivated. startCleanupTask reads that flag once at startup, so it must be set
 * beforehand; changing it later starts nothing.
 */
package com.ralnoro.risk.modimp.services.system;


import com.ralnoro.risk.modimp.domain.ModImpSessionFactory;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceSystemService;
import com.ralnoro.svcs.jobexecution.client.JobExecutionServiceInterface;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sets up the run task cleanup process once the service is completely initialized.
 * A risk session is only created if necessary (ensureSession())
 */
public class ExecutionTaskTerminationServiceImpl
{
    private static final Log logger = LogFactory.getLog(ExecutionTaskTerminationServiceImpl.class);
    
    @Autowired
    protected ModImpSessionFactory sessionFactory;
    
    @Autowired 
    private RunInstanceSystemService runInstanceSystemService;

    @Autowired 
    private JobExecutionServiceInterface jobExecutionService;

    /**
     * The interval and hit count are only passed on to RunTaskCleanupTerminator; the interval is
     * logged as seconds.
     */
    private int checkJobsInterval;
    private int maxHitCount;
    private boolean cleanupActivated = false;
    
    public ExecutionTaskTerminationServiceImpl(int checkJobsInterval, int maxHitCount) 
    {
        this.checkJobsInterval = checkJobsInterval;
        this.maxHitCount = maxHitCount;
    }
       
    /**
     * Logs either the configured interval and hit count or a not-activated message, so the log
     * shows the chosen mode.
     */
    public void setCleanupActivated(boolean cleanupActivated) {
        this.cleanupActivated = cleanupActivated;
        logger.info(cleanupActivated ? String.format("Run task cleanup process set to activated - check interval = %d seconds, hit count = %d.", checkJobsInterval, maxHitCount) : "Run task cleanup process set to NOT activated.");
    }
    
    
    @PostConstruct
    public void startCleanupTask()
    {
        // With the flag false no thread is created and the service does nothing.
        if(cleanupActivated) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    logger.info("ExecutionTaskTerminationService creating and starting run task cleanup process.");
                    // Called on the new thread, so the session check applies to that thread rather
                    // than the container thread.
                    ensureSession();
                    
                    RunTaskCleanupTerminator cleanupTask = new RunTaskCleanupTerminator(runInstanceSystemService, jobExecutionService);
                    
                    cleanupTask.setCheckJobsInterval(checkJobsInterval);
                    cleanupTask.setMaxHitCount(maxHitCount);                    
                }
            }, "Task Cleanup Thread");

            thread.setDaemon(true); // Make sure that this thread does not block JVM termination
            thread.start();
        }
    }
    
    /**
     * Creates a session named after this class only when none is returned for the calling thread,
     * so an existing session is reused. It is protected and can be overridden.
     */
    protected void ensureSession()
    {
        // Create a session for the task if none is bound to the current thread
        if (RiskSessionHolder.getSession() == null)
        {
            sessionFactory.createSession(ExecutionTaskTerminationServiceImpl.class.getSimpleName());
        }
    }
    
 
}
