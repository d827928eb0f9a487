package com.ralnoro.risk.common.exec;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.util.DefaultLock;
import com.ralnoro.risk.common.util.Filter;
import com.ralnoro.risk.common.util.Lockable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 *
 * A job executor which keeps a job queue for each user who submits jobs
 * to execute.
 *
 */
public class DefaultRiskJobExecutor implements RiskJobExecutor {

	private Logger log = Logger.getLogger(DefaultRiskJobExecutor.class);

	/**
	 * Holds one queue per user name; compound actions also synchronize on this map.
	 */
	private Map<String, RiskJobQueue> _userQueues = new Hashtable<String, RiskJobQueue>();
	/**
	 * Cached pool: each job gets an idle thread or a new one, with no upper bound on thread count.
	 */
	private ExecutorService _executorService = Executors.newCachedThreadPool();

	private volatile boolean _suspended;
	private Lockable<Object> _lock = new DefaultLock<Object>();
	private RiskJobQueueFactory _riskJobQueueFactory = new DefaultRiskJobQueueFactory();

	/**
	 * @see RunnableExecutor#isSuspended()
	 */
	public synchronized boolean isSuspended() {
		return _suspended;
	}

	/**
	 * @see RunnableExecutor#getJobCount()
	 */
	public int getJobCount() {
		int jobCount = 0;

		synchronized(_userQueues) {
			Iterator<RiskJobQueue> iterator = _userQueues.values().iterator();

			while (iterator.hasNext()) {
				jobCount += iterator.next().getJobCount();
			}
		}

		return jobCount;
	}

	/**
	 * @see com.ralnoro.risk.common.exec.RunnableExecutor#cancelJobs(com.ralnoro.risk.common.util.Filter, boolean)
	 */
	public void cancelJobs(Filter<RiskJob> criteria, boolean allJobs) throws Exception {
		// Cancelling requires a suspended executor so that no queue starts a new job while the
		// list to cancel is built.
		if (!isSuspended()) {
			throw new IllegalStateException("Executor must first be suspended");
		}

		log.debug("Cancelling jobs..., allJobs = "+ allJobs);

		List<RiskJobQueue> queues;
		synchronized (_userQueues) {
			queues = new ArrayList<RiskJobQueue>(_userQueues.values());
		}
		Iterator<RiskJobQueue> iterator = queues.iterator();
		List<RiskJob> jobsToCancel = new ArrayList<RiskJob>();

		while (iterator.hasNext()) {
			RiskJobQueue jobQ = iterator.next();

			// When allJobs is false only each queue's running job is cancelled; waiting jobs stay
			// queued.
			if (!allJobs) {
				RiskJob current = jobQ.getCurrentExecution();

				if ((current != null) && !ExecutionStatus.isFinished(current.getStatus()) && criteria.accept(current)) {
					jobsToCancel.add(current);
				}
			} else {
				List<RiskJob> jobs = jobQ.getJobs();

				for (RiskJob job : jobs) {
					if (criteria.accept(job) && !ExecutionStatus.isFinished(job.getStatus())) {
						jobsToCancel.add(job);
					}
				}
			}
		}

		log.debug("jobs to cancel ..." + jobsToCancel);

		// A failing cancel is logged and the rest are still cancelled.
		for (RiskJob job : jobsToCancel) {
			try {
				log.debug("cancelling " + job);
				job.cancel();
			} catch (Exception e) {
				log.error(e, e);
			}
		}

		log.debug("Waiting for confirmation on cancellation requests...");

		// now wait for jobs to actually stop
		while (jobsStillRunning(jobsToCancel)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// Ignore
			}
		}
		
		log.debug("Jobs cancelled");
	}

	private boolean jobsStillRunning(List<RiskJob> jobs) {
		for (RiskJob job : jobs) {
			if (!ExecutionStatus.isFinished(job.getStatus())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @see RunnableExecutor#suspend(Object)
	 */
	public void suspend(Object lock) throws Exception {
		// The lock is taken before the suspended check, so the holder of lock owns the suspension
		// until resume.
		_lock.lock(lock);
		log.debug("****** suspending job executor ********");
		if (isSuspended())
			return;

		// Setting the flag under the map lock means a queue created in getUserQueue either sees it
		// or is suspended here.
		synchronized (_userQueues) {
			_suspended = true;
			Iterator<RiskJobQueue> iterator = _userQueues.values().iterator();
			while (iterator.hasNext())
				iterator.next().suspend();
		}

		log.debug("****** job executor suspended ********");
	}

	/**
	 * @see RunnableExecutor#resume(Object)
	 */
	public synchronized void resume(Object lock) {
		log.debug("****** resuming job executor  ********");

		// Only the object that suspended may resume; any other throws.
		if (_lock.getLockHolder() != lock)
			throw new IllegalStateException("Lock was not acquired");

		_suspended = false;

		synchronized (_userQueues) {
			Iterator<RiskJobQueue> iterator = _userQueues.values().iterator();
			while (iterator.hasNext())
				iterator.next().resume();
		}

		// Unlock comes last so no other suspend can start while queues are resuming.
		_lock.unlock(lock);
		log.debug("******* job executor resumed **********");
	}

	/**
	 * Allows clients to provide their own ExecutorService.
	 *
	 * @param execService
	 */
	public void setExecutorService(ExecutorService execService) {
		// Only queues created after this call use the new service; existing queues keep the old
		// one.
		_executorService = execService;
	}

	/**
	 * Gets the unique user queue associated with this executor.
	 *
	 * @param userKey
	 * @return job queue for specified user
	 */
	public RiskJobQueue getUserQueue(String userKey) {
		synchronized (_userQueues) {
			RiskJobQueue queue = _userQueues.get(userKey);
			if (queue == null) {
				queue = _riskJobQueueFactory.newJobQueue(userKey, _executorService);
				_userQueues.put(userKey, queue);
				// A queue created while suspended starts suspended, so addJob on it throws
				// ExecutorNotAvailableException.
				if (_suspended)
					queue.suspend();
			}
			return queue;
		}
	}

	/**
	 * Restarts a risk job.
	 * <br>
	 * @param userKey user id from which process user queue
	 * @see RiskJob
	 */
	public void restart(String userKey, RiskJob job) throws Exception {
		RiskJobQueue userQueue = getUserQueue(userKey);
		userQueue.addJob(job);
	}

	/**
	 * Associates a job with an executor queue
	 *
	 * @param session
	 * @see RiskJob
	 */
	public void execute(RiskSession session, RiskJob job) throws Exception {
		log.debug("starting execution for job " + job + " - session is "
				+ session);
		// Jobs are grouped by session user name; two sessions of one user share one queue.
		String userKey = session.getUser().getName();
		restart(userKey, job);
	}

	/**
	 * Gets the unique user queue associated with this executor.
	 *
	 *@param session
	 * @return job queue for specified user
	 */
	public RiskJobQueue getUserQueue(RiskSession session) {
		String userKey = session.getUser().getName();
		return getUserQueue(userKey);
	}

	/**
	 * Sets a custom factory for generating risk job queues when users
	 * submit jobs for execution.
	 * 
	 * @param factory
	 */
	public void setRiskJobQueueFactory(RiskJobQueueFactory factory) {
		_riskJobQueueFactory = factory;
	}
}
