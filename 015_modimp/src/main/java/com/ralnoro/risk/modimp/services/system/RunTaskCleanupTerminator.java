package com.ralnoro.risk.modimp.services.system;

import com.ralnoro.risk.modimp.services.runinstance.RunInstanceSystemService;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceStateRep;
import com.ralnoro.svcs.jobexecution.client.ExecutionState;
import com.ralnoro.svcs.jobexecution.client.JobException;
import com.ralnoro.svcs.jobexecution.client.JobExecutionServiceInterface;
import com.ralnoro.svcs.jobexecution.client.JobQueryOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Runnable created and passed to the BackgroundSessionService which will start running on
 *  a background thread via BackgroundSession.
 *
 * The algorithm is:
 *  RunInstance Status = Running
 *    RunInstance.getSystemJobID isContainedIn  JobExecutionService.getJobsInSystem
 *   false  --> hitCount++, check if maxHitCount reached
 *      true  --> terminate execution tasks
 *
 * maxHitCount and checkJobInterval values are set via setter methods.
 *
 */
public class RunTaskCleanupTerminator
    implements Runnable
{
    private static final Log logger = LogFactory.getLog(RunTaskCleanupTerminator.class);
    
    private List<DeadJobContainer> deadJobList = new ArrayList<DeadJobContainer>();
    // running until shutdown (see shutDown method)
    private boolean active = true;

    private RunInstanceSystemService runInstanceSystemService;
    private JobExecutionServiceInterface jobExecutionService;
    private int checkJobsInterval;
    private int maxHitCount;
    private JobQueryOptions jobQueryOptions;
    
    public RunTaskCleanupTerminator(RunInstanceSystemService runInstanceSystemService, JobExecutionServiceInterface jobExecutionService) {
        this.runInstanceSystemService = runInstanceSystemService;
        this.jobExecutionService = jobExecutionService;
        buildJobQueryOptions();
    }
    
    public void setCheckJobsInterval(int checkJobsInterval) {
        this.checkJobsInterval = checkJobsInterval;
    }

    public void setMaxHitCount(int maxHitCount) {
        this.maxHitCount = maxHitCount;
    }

    @Override
    public void run(){
        logger.info("Run task cleanup process started.");
        // The loop ends only on interrupt or shutDown. Since active is not volatile, another
        // thread calling shutDown is not guaranteed to be seen here.
        while ( active ){
             try {
                List<RunInstanceStateRep> activeRunInstances = getActiveRunInstanceReps();

                if ( CollectionUtils.isNotEmpty(activeRunInstances)) {
                    for (RunInstanceStateRep runInstanceStatusRep : activeRunInstances) {
                        checkJobStatus(runInstanceStatusRep);
                    }
                } else if (deadJobList.size() > 0){
                    logger.debug("No execution tasks in running state. Clearing dead job list.");
                    for (DeadJobContainer container : deadJobList){
                        logger.debug(String.format("Clearing dead job %s.", container));
                    }
                    deadJobList.clear();
                }

                // Sleep
                TimeUnit.SECONDS.sleep(checkJobsInterval);
            } catch (InterruptedException e) {
                // Only an interrupt is caught here. Any runtime exception from the services ends
                // the loop and the thread.
                logger.error("Run task cleanup process was interrupted and is terminating.", e);
                active = false;
            }
        }
    }
    
    private List<RunInstanceStateRep> getActiveRunInstanceReps(){
        return runInstanceSystemService.getRunningRunInstances();
    }

    private void checkJobStatus(RunInstanceStateRep runInstanceStatusRep){
        try {
            // The running job list is fetched again for every run instance, so a pass over n runs
            // makes n calls.
            List<String> jobIds = jobExecutionService.getJobsInSystem(jobQueryOptions);
        
            // A run counts as dead when its job ID is missing from the running jobs, which
            // includes a null job ID.
            if ( !jobIds.contains(runInstanceStatusRep.getSystemJobID())){
                if (deadJobHit(runInstanceStatusRep)){
                    logger.warn(String.format("Run task cleanup process terminating run ID %d - name %s - job ID %s after %d dead hits.",
                            runInstanceStatusRep.getSk(), runInstanceStatusRep.getName(), runInstanceStatusRep.getSystemJobID(), maxHitCount));
                    runInstanceSystemService.terminateExecutionTasks(runInstanceStatusRep.getSk());
                }
            } else {
                //if the job is fine, whether current or no, remove entry from dead list
                deadJobCleanup(runInstanceStatusRep);
            }
        }catch (JobException je){
            // A job-system failure skips only this run for this pass. Its hit count is left
            // unchanged.
            logger.error("Run task cleanup process encountered job exception from job execution system when getting jobs in system.", je);
        }
    }

    // return true if job has been hit maxHitCount times, and was removed as a dead job
    private boolean deadJobHit(RunInstanceStateRep runInstanceStatusRep){
        // Records one miss for the run and returns true once the miss count reaches maxHitCount.
        // For example, with maxHitCount 3, the first miss creates an entry at 1, and the third
        // miss reaches 3, returns true and removes the entry.
        DeadJobContainer deadJob = null;
        boolean maxedOut = false;
        List<DeadJobContainer> oldJobsList = new ArrayList<DeadJobContainer>();
        // check for job in dead list
        for (DeadJobContainer deadJobContainer : deadJobList){
            // if job in dead list, mark it
            if (deadJobContainer.runInstanceId == runInstanceStatusRep.getSk() &&
                    (deadJobContainer.jobId == null ? runInstanceStatusRep.getSystemJobID() == null
                            : deadJobContainer.jobId.equals(runInstanceStatusRep.getSystemJobID()))){
                // A run's ID and job ID are compared, and a tracked entry with a null jobId
                // matches a run that has no job ID.
                deadJob = deadJobContainer;
            } else if (deadJobContainer.runInstanceId == runInstanceStatusRep.getSk()){
                // remove old job from dead jobs list if job execution id has changed
                logger.debug(String.format("Run task cleanup process marked for removal previous job %s.", deadJobContainer));
                // Entries for the same run under an earlier job ID are removed after the loop,
                // because removing them during iteration would throw
                // ConcurrentModificationException.
                oldJobsList.add(deadJobContainer);
            }
        }
        if ( deadJob != null ){
            maxedOut = deadJob.hitAgain();
            logger.warn(String.format("Run task cleanup process detected dead hit %s.", deadJob));
            // if marked job hit maxHitCount, return true and remove from deadJobList
            if ( maxedOut ) {
                deadJobList.remove(deadJob);
            }
        } else {
            // if no marked job found,  create and add to deadJobs list (first hit already occurred = 1)
            DeadJobContainer newContainer = new DeadJobContainer(runInstanceStatusRep.getSk(), runInstanceStatusRep.getSystemJobID());
            // The constructor already sets the count to 1. A new entry never reports maxed out, so
            // even with maxHitCount 1 termination waits for a second miss.
            newContainer.hitCount = 1;
            deadJobList.add( newContainer );
            logger.debug(String.format("Run task cleanup process detected dead hit %s.", newContainer));
        }

        // remove old dead jobs of this run instance
        if (oldJobsList.size() > 0) {
            deadJobList.removeAll(oldJobsList);
        }

        return maxedOut;
    }

    /**
     * Once a run's job is seen running again, its tracked misses are cleared, so only consecutive
     * misses lead to termination.
     */
    private void deadJobCleanup(RunInstanceStateRep runInstanceStatusRep){
        DeadJobContainer deadJobContainerToRemove = null;

        // search for dead job
        for (DeadJobContainer deadJobContainer : deadJobList){
            if (deadJobContainer.runInstanceId == runInstanceStatusRep.getSk()
                    && (deadJobContainer.jobId == null ? runInstanceStatusRep.getSystemJobID() == null
                            : deadJobContainer.jobId.equals(runInstanceStatusRep.getSystemJobID()))){
                deadJobContainerToRemove = deadJobContainer;
                break;
            }
        }
        // remove dead job, if found
        if (deadJobContainerToRemove != null){
            logger.debug(String.format("Run task cleanup process, before max hit count reached, removed dead job %s.", deadJobContainerToRemove ));
            deadJobList.remove(deadJobContainerToRemove);
        }
    }

    private void buildJobQueryOptions(){
        jobQueryOptions = new JobQueryOptions();
        // Only running jobs are queried, so a job in any other state counts as a miss.
        jobQueryOptions.setExecutionState(ExecutionState.RUNNING);
    }

    public void shutDown() {
        active = false;
    }

    public void setJobQueryOptions(JobQueryOptions jobQueryOptions) {
        this.jobQueryOptions = jobQueryOptions;
    }

    public boolean isActive(){
        return active;
    }
    
    public boolean hasDeadJobs() {
        return deadJobList.size() > 0;
    }
    
    public List<String> getDeadJobIdsList() {
        List<String> deadJobIds = new ArrayList<String>();
        for (DeadJobContainer deadJob : deadJobList) {
        	if (deadJob.jobId != null) {
                deadJobIds.add(deadJob.jobId);
        	}
        }
        return deadJobIds;
    }

    private class DeadJobContainer {
        private int runInstanceId;
        private String jobId;
        private int hitCount = 0;

        public DeadJobContainer(int runInstanceId, String jobId) {
            this.runInstanceId = runInstanceId;
            this.jobId = jobId;
            this.hitCount = 1;
        }

        public boolean hitAgain(){
            this.hitCount++;
            // This reads the enclosing terminator's maxHitCount, so a later call to setMaxHitCount
            // changes the threshold for entries already being tracked.
            return this.hitCount >= maxHitCount;
        }

        @Override
        public String toString() {
            return "DeadJobContainer [runInstanceId=" + runInstanceId + ", jobId=" + jobId + ", hitCount=" + hitCount + "]";
        }
    }

}
