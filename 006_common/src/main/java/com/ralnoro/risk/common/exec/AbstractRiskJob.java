/*
 * Holds the identity, owner, locale, timing and lifecycle status shared by runnable jobs, leaving
 * run() to subclasses. Subclasses drive the lifecycle through setStatus and fireProgressChanged.
 * Status changes are stored under the object's monitor and then broadcast to the registered status
 * listeners, while progress updates go to the progress listeners. Once the status reaches a state
 * that ExecutionStatus.isFinished accepts, it no longer changes, so a late call cannot revive a
 * finished job.
 */
package com.ralnoro.risk.common.exec;

import java.rmi.dgc.VMID;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Base class for any executable job. An AbstractRiskJob can be passed to a RiskJobExecutor, where is will execute within a thread pool.
 *
 */
public abstract class AbstractRiskJob implements RiskJob
{
    /**
     * A value of -1 means the time has not been recorded yet. Subclasses record real values
     * through setStartTime and setEndTime, and the getters return -1 until then.
     */
    private long _startTime = -1;
    private volatile long _endTime = -1;
    private String _id;
    private String _name;
    private String _user;
    private List<ExecutionStatusListener> _executionStatusListeners = new ArrayList<ExecutionStatusListener>();
    private List<ProgressListener<RiskJob>> _progressListeners = new ArrayList<ProgressListener<RiskJob>>();
    private Logger log = Logger.getLogger(AbstractRiskJob.class);
    /**
     * Starts as WAITING and is written only inside setStatus, under the object's monitor.
     */
    private volatile ExecutionStatus _status = ExecutionStatus.WAITING;
    private Locale _locale;

    /**
     * Constructor.
     */
    public AbstractRiskJob()
    {
        // A VMID string gives an identifier meant to be unique across Java virtual machines.
        // hashCode depends on it, so setId should not change it while the job sits in a hash-based
        // collection.
        this._id = new VMID().toString();
    }

    /**
     * Sets the name associated with this job.
     *
     * @param name
     */
    public void setName(String name)
    {
        this._name = name;
    }

    /**
     * Sets the user associated with this job.
     *
     * @param userid
     */
    public void setUser(String userid)
    {
        this._user = userid;
    }

    /**
     * Sets the preferred locale associated with this job.
     *
     * @param locale
     */
    public void setLocale(Locale locale)
    {
        this._locale = locale;
    }

    /**
     *  @see RiskJob#getLocale()
     */
    public Locale getLocale()
    {
        return _locale;
    }

    /**
     *  @see RiskJob#getUser()
     */
    public String getUser()
    {
        return _user;
    }

    protected void setId(String id)
    {
        this._id = id;
    }

    /**
     *  @see RiskJob#getName()
     */
    public String getName()
    {
        return _name;
    }

    /**
     *  @see RiskJob#getId()
     */
    public String getId()
    {
        return _id;
    }

    /**
     *  @see RiskJob#addStatusListener(ExecutionStatusListener listener)
     */
    public void addStatusListener(ExecutionStatusListener listener)
    {
        // The contains check keeps a listener from being registered twice, so it is notified once
        // per event. The remove methods likewise skip listeners that are not registered.
        if (!_executionStatusListeners.contains(listener))
            _executionStatusListeners.add(listener);
    }

    /**
     *  @see RiskJob#removeStatusListener(ExecutionStatusListener listener)
     */
    public void removeStatusListener(ExecutionStatusListener listener)
    {
        if (_executionStatusListeners.contains(listener))
            _executionStatusListeners.remove(listener);
    }

    /**
     *  @see RiskJob#addProgressListener(ProgressListener<RiskJob> listener)
     */
    public void addProgressListener(ProgressListener<RiskJob> listener)
    {
        if (!_progressListeners.contains(listener))
            _progressListeners.add(listener);
    }

    /**
     *  @see RiskJob#removeProgressListener(ProgressListener<RiskJob> listener)
     */
    public void removeProgressListener(ProgressListener<RiskJob> listener)
    {
        if (_progressListeners.contains(listener))
            _progressListeners.remove(listener);
    }

    /**
     *  @see RiskJob#getStartTime()
     */
    public synchronized long getStartTime()
    {
        return _startTime;
    }

    /**
     *  @see RiskJob#getEndTime()
     */
    public synchronized long getEndTime()
    {
        return _endTime;
    }

    protected synchronized void setStartTime(long startTime)
    {
        this._startTime = startTime;
    }

    protected synchronized void setEndTime(long endTime)
    {
        this._endTime = endTime;
    }

    private void fireStatusChanged(ExecutionStatus status)
    {
        if (log.isDebugEnabled())
            log.debug("firing status changed :" + status);
        // Iterating a snapshot lets a listener add or remove listeners during its callback without
        // causing a ConcurrentModificationException in this loop.
        List<ExecutionStatusListener> listeners = new ArrayList<ExecutionStatusListener>(_executionStatusListeners);
        for (ExecutionStatusListener listener : listeners)
            listener.statusChanged(this, status);
        if (log.isDebugEnabled())
            log.debug("Back from firing status changed :" + status);
    }

    /**
     * Fires an event to all progress listeners.
     *
     * @param current current position
     * @param total total number of steps
     */
    protected void fireProgressChanged(int current, int total)
    {
        if (log.isDebugEnabled())
            log.debug("fireProgressChanged : current=" + current + ", total =" + total);
        List<ProgressListener<RiskJob>> listeners = new ArrayList<ProgressListener<RiskJob>>(_progressListeners);
        for (ProgressListener<RiskJob> listener : listeners)
            listener.progressUpdate(current, total, this);
    }

    /**
     * Reads the status again instead of taking it as a parameter. Listeners therefore receive the
     * status held at dispatch time, which can differ from the one just set if another thread
     * changed it in between.
     */
    protected void fireStatusChanged()
    {
        ExecutionStatus status = getStatus();
        fireStatusChanged(status);
    }

    /**
     * @see Runnable#run()
     */
    public abstract void run();

    public String toString()
    {
        return this.getId() + " [" + this.getStatus() + "]";
    }

    /**
     * Setting the status already held does nothing, and once the job is finished any further
     * change is dropped and fires no event. Listeners are notified after the monitor is released,
     * so their callbacks do not block other threads reading the status.
     */
    protected void setStatus(ExecutionStatus status)
    {
        synchronized (this)
        {
            if (_status == status)
                return;
            if (ExecutionStatus.isFinished(_status))
                return;
            _status = status;
        }
        fireStatusChanged();
    }

    public synchronized ExecutionStatus getStatus()
    {
        return (_status);
    }

    /**
     * The hash comes from the id alone, so jobs with equal ids hash alike.
     */
    public int hashCode()
    {
        return _id.hashCode();
    }
}
