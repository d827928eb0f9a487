/*
 * Runs one stored process, found at a path through a StoredProcessFactory, as a job and reports
 * its lifecycle to status listeners. Parameters are collected before run(). On the first
 * setParameters call, the reserved _STARTED, _ENDED and _STATUS entries can restore an earlier
 * outcome, so a finished job is not run again. run() moves the status from WAITING to RUNNING,
 * passes TASK_ID and every parameter to the stored process, executes it and waits. It then maps
 * the execution status and condition code to an ExecutionStatus and fires that result. cancel()
 * may come from another thread at any point; it shares this object's monitor and the execution
 * context's monitor with run() and destroyExecution().
 */
package com.ralnoro.risk.common.exec;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.storedprocess.Execution2Interface;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;

import java.rmi.dgc.VMID;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class DefaultStoredProcessRunner implements StoredProcessRunner {
	
	/**
	 * Parameter name under which the runner id is passed to the stored process, ahead of the other
	 * parameters.
	 */
	private static final String TASK_ID_KEY = "TASK_ID";
 
	/**
	 * Reserved keys that setParameters reads to restore an earlier run; the status only counts
	 * when the ended time is above zero.
	 */
	private static final String STATUS_KEY = "_STATUS";
	private static final String ENDED_KEY = "_ENDED";
	private static final String STARTED_KEY = "_STARTED";
	
	private PathUrl _path;
	private String _id;
	/**
	 * Holds an ExecutionStatus ordinal. It is volatile because cancel() and getStatus() read it
	 * from other threads while run() writes it.
	 */
	private volatile int _intStatus = ExecutionStatus._WAITING;
	/**
	 * Set by cancel() and never cleared; run() checks it at several points to stop early or to
	 * report a failure as CANCELED.
	 */
	private boolean _cancelPending;
	/**
	 * Holds the live execution between execute() and destroyExecution(), and is null before and
	 * after.
	 */
	private volatile Execution2Interface _execution;
	private Logger log = Logger.getLogger(DefaultStoredProcessRunner.class);

	private Exception[] _exceptions;

	/**
	 * Millisecond timestamps that stay -1 until run() or restored parameters set them.
	 */
	private long _startTime = -1;
	private long _endTime = -1;

	private Map<String,String> _parameters = new HashMap<String,String>();
	
	private List<ExecutionStatusListener> _taskListeners = new Vector<ExecutionStatusListener>();
	private StoredProcessFactory _storedProcessFactory;

	/**
	 * Passed to the factory, and also used as the lock that keeps abort() and destroy() apart, so
	 * it must be set before run() or a cancel of a started job.
	 */
	private RiskSession _executionContext;

	public DefaultStoredProcessRunner() {
		// A VMID string gives each runner a distinct id; subclasses can replace it through setId.
		_id = new VMID().toString();		
	}

	public void setPath(PathUrl path) {
		if (path == null) {
			throw new IllegalArgumentException("Path cannot be null");
		}
		_path = path;
	}
	
	/**
	 * A null path or null parameters are skipped rather than rejected. Parameters go through
	 * setParameters, so they can restore an earlier outcome.
	 */
	public DefaultStoredProcessRunner(PathUrl path, Map<String,String> taskParams) {
		if (path != null) {
			setPath(path);
		}
		if (taskParams != null) {
			setParameters(taskParams);
		}
		_id = new VMID().toString();		
	}
	
	protected void setId(String id) {
		_id = id;
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.ralnoro.risk.common.exec.StoredProcessRunner#getPath()
	 */
	public PathUrl getPath() {
		return _path;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.risk.common.exec.StoredProcessRunner#setParameters(java.util.Map)
	 */
	public void setParameters(Map<String,String> parameters) {
		if (parameters == null) {
			return;
		}
		
		// The earlier status is restored only while no parameters are held. Example:
		// {_STARTED=1000, _ENDED=2000} with no _STATUS gives start 1000, end 2000 and COMPLETED,
		// and run() then returns at once; _ENDED=0 leaves the status WAITING.
		if (_parameters.isEmpty()) {
			if (parameters.containsKey(STARTED_KEY)) {
				String started_s = parameters.get(STARTED_KEY);
				try {
					Long started = Long.valueOf(started_s);
					_startTime = started.longValue();
				} catch(Exception e) {
					log.error(e, e);
				}
			}
			ExecutionStatus status = null;
			if (parameters.containsKey(ENDED_KEY)) {
				String ended_s = parameters.get(ENDED_KEY);
				try {
					Long ended = Long.valueOf(ended_s);
					_endTime = ended.longValue();
					if (_endTime > 0) {
						if (parameters.containsKey(STATUS_KEY)) {
							String status_s = parameters.get(STATUS_KEY);
							try {
								// An unknown _STATUS name falls back to COMPLETED, while a bad
								// number in _STARTED or _ENDED is only logged.
								status = ExecutionStatus.valueOf(status_s);
							} catch(IllegalArgumentException e) {
								status = ExecutionStatus.COMPLETED;
							}
						} else {
							status = ExecutionStatus.COMPLETED;
						}
						_intStatus = status.ordinal();
					}
				} catch(Exception e) {
					log.error(e, e);
				}
			}
		}
		
		// The reserved keys are kept as well, so configureStoredProcessExecution also passes them
		// to the stored process.
		_parameters.putAll(parameters);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.risk.common.exec.StoredProcessRunner#getParameters()
	 */
	public Map<String,String> getParameters() {		
		// Returns a copy, so callers cannot change the held parameters.
		Map<String,String> parms = new HashMap<String,String>();		
		parms.putAll(_parameters);	
		return parms;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.risk.common.exec.StoredProcessRunner#setParameter(java.lang.String, java.lang.String)
	 */
	public void setParameter(String name, String value) {
		// A null value is dropped, and any earlier value for that name stays in place.
		if (value != null) {
			_parameters.put(name, value);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.risk.common.exec.StoredProcessRunner#getId()
	 */
	public String getId() {
		return _id;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.risk.common.exec.StoredProcessRunner#addStatusListener(com.ralnoro.risk.common.exec.ExecutionStatusListener)
	 */
	public void addStatusListener(ExecutionStatusListener listener) {
		if (listener == null) {
			return;
		}
		
		// Duplicates are ignored, so each listener is notified once per status change.
		if (!_taskListeners.contains(listener)) {
			_taskListeners.add(listener);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.risk.common.exec.StoredProcessRunner#removeStatusListener(com.ralnoro.risk.common.exec.ExecutionStatusListener)
	 */
	public void removeStatusListener(ExecutionStatusListener listener) {
		if (listener == null) {
			return;
		}

		if (_taskListeners.contains(listener)) {
			_taskListeners.remove(listener);
		}
	}

	protected void fireStatusChanged(ExecutionStatus status) {
		
		if (log.isDebugEnabled()) {
			log.debug("Firing status changed with " + status);
		}
		
		// copies the collection of listeners so it can safely added
		// to or removed from
		List<ExecutionStatusListener> listeners = new ArrayList<ExecutionStatusListener>(this._taskListeners);
		
		// fires status changed events to all status listeners
		for ( ExecutionStatusListener listener : listeners ) {		
			try {
				listener.statusChanged(this, status);		
			} catch(Exception e) { 
				// do not allow exceptions raised by listeners to interrupt 
				// the firing of event to other listeners
				// or by allowing them to bubble up to anything beyond this
				// method
				log.error(e, e);
			}
		}		
	}
	
	protected void fireStatusChanged(int status) {
		// Throws IllegalArgumentException, through fromInt, for any int outside 0 to 5.
		fireStatusChanged(ExecutionStatus.fromInt(status));		
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.risk.common.exec.StoredProcessRunner#run()
	 */
	public void run() {
		
		if (log.isDebugEnabled()) {
			log.debug("run() started,_intStatus=" + _intStatus);
		}
		
		ExecutionStatus status = null;
		// A job restored as finished, or canceled while still WAITING, returns here without firing
		// any event.
		if (ExecutionStatus.isFinished(_intStatus)) {
			log.debug("task already finished in previous run.");
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Cancel pending " + _cancelPending );
		}
		// This uses the same monitor as cancel(), so a cancel either lands before RUNNING is set
		// or sees RUNNING and goes on to abort.
		synchronized(this) {
			if (_cancelPending) {
				log.debug("Task canceled");
			} else {
				_intStatus = ExecutionStatus._RUNNING;
			}
		}
		
		if (!_cancelPending) {
			log.debug("setting start time");
			_startTime = System.currentTimeMillis();
				
			log.debug("Setting task status to RUNNING");

			log.debug("firing status changed...(RUNNING)...");
			// RUNNING is fired before the stored process is fetched, so listeners see RUNNING even
			// when setup then fails.
			fireStatusChanged(_intStatus);
			log.debug("Back from firing status changed");
				
			try {			
				StoredProcess2Interface storedProcessExec = getStoredProcess(_path );
				
				configureStoredProcessExecution(storedProcessExec);
	
				// A cancel that arrives during setup stops the run before execute(). In that case
				// status stays null and is set to CANCELED further down.
				// The assignment is made under the lock so cancel() cannot miss a new
				// execution.
				synchronized(this) {
					if (!_cancelPending) {
						if (log.isDebugEnabled()) {
							log.debug("Running " + _path  );
						}
						
						_execution = storedProcessExec.execute(false,null,false,null);
					}
				}
				if (_execution != null) {

					if (log.isDebugEnabled()) {
						log.debug("waiting for completion of " + _execution);
					}
					_execution.waitForCompletion();
					log.debug("Finished waiting for completion");
					if (log.isDebugEnabled()) {
						log.debug(_execution.readSASLog(1, -1));
						
					}
					if (log.isDebugEnabled()) {
						log.debug("Execution of " + _path + " finished.");
					}
					_exceptions = (Exception[])_execution.getExceptions();
					
					if (log.isDebugEnabled()) {
						if (_exceptions != null) {
							for(Exception e : _exceptions) {
								log.error(e, e);
							}
						}
					}
					status = getStatus(_execution);
					// With a cancel pending, a FAILED status or any reported exceptions become
					// CANCELED, while a COMPLETED result still stands.
					if (_cancelPending && (status == ExecutionStatus.FAILED || _exceptions != null)) {
						status = ExecutionStatus.CANCELED;
					}
					
					if (log.isDebugEnabled()) {
						log.debug("status report back to run() call is " + status); 
					}
				}
								
			} 
			catch(Throwable t) {
				log.error(t, t);
				// Any throwable from fetching, configuring, executing or waiting ends as CANCELED
				// if a cancel was requested, otherwise as FAILED.
				if (_cancelPending) {
					status = ExecutionStatus.CANCELED;
				} else {
					status = ExecutionStatus.FAILED;
				}
			} finally {
				// Runs on every path out of the try, so the execution is destroyed and cleared
				// before the final status is fired.
				destroyExecution();
			}
		} else {
			log.debug("Canceled before status ever set to RUNNING");
		}
		
		// the cancel status affects this
		if (_cancelPending && !ExecutionStatus.isFinished(status)) {
			log.debug("Setting status to cancelled because cancel is pending and STP never started");
			status = ExecutionStatus.CANCELED;
		}

		// The end time is set before the final status is stored and fired, so listeners can
		// already read it.
		_endTime = System.currentTimeMillis();

		// This relies on the enum declaration order matching the int constants in ExecutionStatus.
		_intStatus = status.ordinal();		
		fireStatusChanged(status);
						
		if (log.isDebugEnabled()) {
			log.debug("Status is " + ExecutionStatus.fromInt(_intStatus));
		}
	}
	
	// destroys the execution and restores the security context
	// if destroying it left none set
	private void destroyExecution() {
				
		// The context is captured before destroy(), so it can be put back if destroying leaves no
		// authentication.
		SecurityContext context1 = SecurityContextHolder.getContext();
				
		if (log.isDebugEnabled()) {
			log.debug("Context: " + context1);
		}
		
		try {

			// This lock is shared with cancel(), so destroy() never runs while abort() is under
			// way.
			synchronized(_executionContext) {
				if (_execution != null ) {
					log.debug("Destroying execution...");
					_execution.destroy();
					log.debug("Execution destroyed");
					_execution = null;
				}		
			}
		} catch(Throwable t) {
			log.error(t,t);
		}
		
		SecurityContext context2 = SecurityContextHolder.getContext();

		if (log.isDebugEnabled()) {
			log.debug("Context now is : " + context2);		
		}
		if (context2 == null || context2.getAuthentication() == null) {
			// restores the security context saved before destroying
			SecurityContextHolder.setContext(context1);
		}
	}



	

	/* (non-Javadoc)
	 * @see com.ralnoro.risk.common.exec.StoredProcessRunner#cancel()
	 */
	public synchronized void cancel() {
		if (log.isDebugEnabled()) {
			log.debug("Cancelling " + _path );
		}
		
		_cancelPending = true;
		
		// A job that has not started becomes CANCELED at once and fires no event; a later run()
		// sees a finished status and returns.
		if (_intStatus == ExecutionStatus._WAITING) {
			_intStatus = ExecutionStatus._CANCELED;
			return;
		} 
		
		// A finished job keeps its status, and only the pending flag is set.
		if (ExecutionStatus.isFinished(_intStatus)) {
			return;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Execution inside cancel() is " + _execution);
		}
		
		// do not allow destroy() to be called inside of an abort()
		synchronized(_executionContext) {
			if (_execution != null) {
				try {
					log.debug("Aborting execution");
					_execution.abort();
					log.debug("Execution aborted");
				} catch(IllegalStateException e) {
					// ignored
				} catch (Throwable t) {
					log.error(t,t);
				}
			}
		}	}

	/* (non-Javadoc)
	 * @see com.ralnoro.risk.common.exec.StoredProcessRunner#getStatus()
	 */
	public ExecutionStatus getStatus() {
		// Reads the volatile int, so it can be called from any thread while run() is in progress.
		return ExecutionStatus.fromInt(_intStatus);
	}
		

	/**
	 * @param factory the _storedProcessFactory to set
	 */
	public void setStoredProcessFactory(StoredProcessFactory factory) {
		this._storedProcessFactory = factory;
	}

	/**
	 * @return the _storedProcessFactory
	 */
	public StoredProcessFactory getStoredProcessFactory() {
		return _storedProcessFactory;
	}

	
	public StoredProcess2Interface getStoredProcess(PathUrl pathUrl) throws Exception {
		// Needs both the factory and the execution context to be set first.
		return _storedProcessFactory.getStoredProcess(_executionContext, pathUrl);
	}
	
	protected void setParameter(StoredProcess2Interface storedProcessExec, String parmName,
			String parmValue) throws Exception {
		storedProcessExec.setParameterValue(parmName, parmValue);
	}

	protected void configureStoredProcessExecution(StoredProcess2Interface storedProcessExec)
			throws Exception {
		// TASK_ID is set first, so a map entry with the same name is set again afterwards with the
		// map's value.
		setParameter(storedProcessExec, TASK_ID_KEY, getId());		
		if (_parameters != null) {
			Iterator<Map.Entry<String,String>> iter = _parameters.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<String,String> entry = iter.next();
				String key = entry.getKey();
				String value = entry.getValue();
				setParameter(storedProcessExec, key, value);
			}
		}
	}	
	
	// maps the stored process execution status code to an ExecutionStatus
	protected ExecutionStatus convertStatus(int status) {
		// Codes 2 and 4 both map to FAILED, and any code not listed maps to COMPLETED, which
		// getStatus(execution) then checks against the condition code.
		switch (status) {
		case 1:
			return ExecutionStatus.RUNNING;
		case 2:
		case 4:
			return ExecutionStatus.FAILED;
		case 7:
			return ExecutionStatus.WAITING;
		case 6:
			return ExecutionStatus.CANCELED;
		default:
			return ExecutionStatus.COMPLETED;
		}
	}

	protected ExecutionStatus getStatus(Execution2Interface execution) throws Exception {
		int stpStatus = execution.getStatus();
		
		ExecutionStatus status = convertStatus(stpStatus);

		// Only a COMPLETED status is refined. Example: condition code 9999 gives FAILED, 0, 1 or 4
		// keep COMPLETED, and 8 gives COMPLETED_WITH_ERRORS.
		if (status == ExecutionStatus.COMPLETED) {
			int sascc = execution.getSASConditionCode();
			log.debug("sascc is " + sascc);
			if (sascc == 9999) {			
				status = ExecutionStatus.FAILED;
			}

			else if (!(sascc == 0 || sascc == 1 || sascc == 4)) {
				status = ExecutionStatus.COMPLETED_WITH_ERRORS;
			}
			
			if (log.isDebugEnabled()) {
				log.debug("status (in getStatus()) is " + status);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Execution in getStatus is " + _execution);
		}

		// Every outcome, refined or not, passes through postProcess, so a subclass sees the final
		// mapped status.
		return postProcess(status);
	}

	/**
	 * Override this in subclass if you want to do any post processing
	 * on status.
	 */
	protected ExecutionStatus postProcess(ExecutionStatus status) {		
		return status;
	}

	public Exception[] getExceptions() {
		// Null until run() has read the exceptions from a finished execution.
		return _exceptions;
	}
	
	public long getStartTime() {
		return _startTime;
	}
		
	public long getEndTime() {
		return _endTime;
	}

	@Override
	public void setExecutionContext(RiskSession context) {
		_executionContext= context;
	}
	
	@Override
	public RiskSession getExecutionContext() {
		return _executionContext;
	}

}
