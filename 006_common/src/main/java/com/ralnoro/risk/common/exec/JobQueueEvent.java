/*
 * Pairs a queue event type, one of the string constants, with the job it concerns. equals and
 * hashCode both use the type and the job, so equal events hash alike.
 */
package com.ralnoro.risk.common.exec;

import com.ralnoro.risk.common.util.Objects;

/**
 * Events that come from the state of the queue rather than from the status of 
 * a job.
 */
public class JobQueueEvent {


	public static final String JOB_ADDED = "job.added";
	public static final String JOB_REMOVED = "job.removed";
	public static final String JOB_STARTED = "job.started";
	public static final String JOB_COMPLETED = "job.completed";
	public static final String JOB_PROGRESSED = "job.progressed";
	
	
	private String _event;	
	private RiskJob _job;
	
	
	public JobQueueEvent(String event, RiskJob job) {
		_job = job;
		_event = event;
	}

	public RiskJob getJob() {
		return _job;
	}

	public String getEventType() {
		return _event;
	}
	
	public String toString() {
		return "JobQueueEvent : " + _event + " for job " + _job; 
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof JobQueueEvent)) {
			return false;
		}
		
		JobQueueEvent other = (JobQueueEvent)o;
		// Jobs are compared through Objects.bothNullOrEqual, so two events of the same type that
		// have no job are equal.
		return other.getEventType().equals(_event) && Objects.bothNullOrEqual(other.getJob(), _job);
	}
	
	public int hashCode() {
		// Assumes the event type is not null; a missing job adds nothing to the hash.
		int hashCode = _event.hashCode();
		
		if (_job != null) {
			hashCode += _job.hashCode();
		}
		
		return hashCode;
	}

}
