package com.ralnoro.risk.common.exec;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

/*
 * It allows clients to monitor job queue events.
 * <br>
 *
 * A new type of queued execution can be handled by changing the offerNext()
 * method, which can select its criteria for finding the next
 * execution to perform.
 * <br>
 *
 * For example, you could prioritize based on an attribute on your
 * RiskJob.
 *
 * @see JobQueueListener
 * @see JobQueueEvent
 */
public class DefaultRiskJobQueue implements RiskJobQueue,
		ExecutionStatusListener, ProgressListener<RiskJob> {
	private List<JobQueueListener> _listeners = new ArrayList<JobQueueListener>();
	/**
	 * A Vector, because listener callbacks from pool threads remove jobs while other threads add
	 * them.
	 */
	private List<RiskJob> _jobs = new Vector<RiskJob>();
	private volatile boolean _suspended;
	private String _userKey;
	/**
	 * The job handed to the executor; null when none is running.
	 */
	private volatile RiskJob _currentExecution;
	private ExecutorService _executor;
	private Logger log = Logger.getLogger(DefaultRiskJobQueue.class);

	/**
	 * Constructor
	 *
	 * @param userKey
	 *            key of the user owning this execution queue
	 * @param executor
	 */
	public DefaultRiskJobQueue(String userKey, ExecutorService executor) {
		_userKey = userKey;
		_executor = executor;
	}

	/**
	 * @see RiskJobQueue#addQueueListener(JobQueueListener)
	 */
	public void addQueueListener(JobQueueListener listener) {
		if (!_listeners.contains(listener))
			_listeners.add(listener);
	}

	/**
	 * @see RiskJobQueue#getCurrentExecution()
	 */
	public RiskJob getCurrentExecution() {
		return _currentExecution;
	}

	/**
	 * @see RiskJobQueue#getJobs()
	 */
	public List<RiskJob> getJobs() {
		// A copy, so callers can iterate while jobs are added or removed.
		return new ArrayList<RiskJob>(_jobs);
	}

	/**
	 * @see RiskJobQueue#removeQueueListener(JobQueueListener)
	 */
	public void removeQueueListener(JobQueueListener listener) {
		if (_listeners.contains(listener))
			_listeners.remove(listener);
	}

	/**
	 * Sends an event to all queue listeners.
	 *
	 * @param event
	 *            JobQueueEvent to broadcast
	 */
	protected void fireEvent(JobQueueEvent event) {
		List<JobQueueListener> listeners = new ArrayList<JobQueueListener>(
				_listeners);
		for (JobQueueListener listener : listeners) {
			try {
				listener.queueStatusChanged(event);
			} catch (Throwable t) {
				/* ignore */
				log.debug(t, t);
			}
		}
	}

	/**
	 * @see RiskJobQueue#addJob(com.ralnoro.risk.common.exec.RiskJob)
	 */
	public synchronized void addJob(RiskJob job)
			throws ExecutorNotAvailableException {

		// A suspended queue refuses new jobs rather than holding them.
		if (isSuspended()) {
			throw new ExecutorNotAvailableException();
		}

		job.addStatusListener(this);
		job.addProgressListener(this);
		_jobs.add(job);
		// Starts the job at once if the queue was idle.
		offerNext();
		fireEvent(new JobQueueEvent("job.added", job));
	}

	/**
	 * @see RiskJobQueue#getJobCount()
	 */
	public int getJobCount() {
		return _jobs.size();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("jobQueue for " + _userKey + " [").append(getJobCount())
				.append("]\n");
		for (RiskJob job : _jobs)
			buf.append("   ").append(job).append("\n");
		return buf.toString();
	}

	/**
	 * Called on completion; removing before offerNext lets the next waiting job move to the head.
	 */
	private void removeJob(RiskJob job) {
		_jobs.remove(job);
		job.removeStatusListener(this);
		job.removeProgressListener(this);
		fireEvent(new JobQueueEvent("job.removed", job));
		offerNext();
	}

	private synchronized void offerNext() {
		if (isSuspended())
			return;

		RiskJob nextJob = nextJob();
		// Only the head job runs, one at a time per user; the check stops the running head being
		// submitted again.
		if ((nextJob != null) && (nextJob != _currentExecution)) {
			_currentExecution = nextJob;
			log.debug("current execution = " + _currentExecution);
			_executor.submit(nextJob);
		}
	}

	// Can be changed to implement priorities
	private RiskJob nextJob() {
		if (_jobs.size() > 0)
			return _jobs.get(0);
		return null;
	}

	// This class is added to the job as an execution status listener and is
	// informed
	// when the job status changes to running, completed or one of the error
	// states.
	public void statusChanged(Object source, ExecutionStatus status) {
		if (!(source instanceof RiskJob))
			return;

		RiskJob job = (RiskJob) source;
		String type = "job.started";

		if (ExecutionStatus.isFinished(status)) {
			type = "job.completed";
			log.debug("setting currentexecution to null");
			synchronized (this) {
				_jobs.remove(job);
				// Only clears when the finished job is the running one, so a waiting job cancelled
				// early leaves the current run alone.
				if (job == _currentExecution)
					_currentExecution = null;
			}
		}

		// Identity comparison works because both values are the same string literal.
		if (type == "job.completed")
			removeJob(job);
		fireEvent(new JobQueueEvent(type, job));
	}

	public void progressUpdate(int currentPos, int finalPos, RiskJob job) {
		fireEvent(new JobQueueEvent("job.progressed", job));
	}

	/**
	 * Only blocks new starts; a job already running goes on.
	 */
	public synchronized void suspend() {
		log.debug("Suspending user queue " + this);
		_suspended = true;
	}

	public synchronized void resume() {
		log.debug("Resuming user queue " + this);
		_suspended = false;
		// Starts the head job if nothing is running.
		offerNext();
	}

	@Override
	public synchronized boolean isSuspended() {
		return _suspended;
	}

}
