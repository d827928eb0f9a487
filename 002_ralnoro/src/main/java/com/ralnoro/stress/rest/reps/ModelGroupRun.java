/*
 * Holds the state of one model group execution: it adds run-control keys, a Status, lifecycle
 * timestamps, the user who ran it, errors, output files, data-load results and shocks to the
 * inputs inherited from ModelGroupRunInput. The nested enums list the run lifecycle states, the
 * output file kinds with their media types, and the run modes. OutputFile describes one produced
 * file. Running time is not stored; it is computed from started and ended. Both
 * setRunningTimeInSeconds and setObjectType accept a value and drop it, so those two properties
 * cannot be changed from outside.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.util.Utils;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a STRESS execution. It is a ModelGroup representation with run control information and other run attributes.
 *
 */
public class ModelGroupRun extends ModelGroupRunInput
{

	// run control
	private int runKey;
	private int projectKey;
	/**
	 * No initializer, so the status is null until setStatus is called.
	 */
	private Status status;
	private Timestamp created;
	private Timestamp updated;
	private Timestamp started;
	private Timestamp ended;

	// extra info
	private String runByUserId = "";
	private String runByUserName = "";
	/**
	 * Starts as an empty list, so getErrors returns a list on a new object even before setErrors
	 * is called.
	 */
	private List<String> errors = new ArrayList<String>(0);
	private boolean resultsHaveBeenLoaded;
	private int countOfDataValuesLoaded;
	private boolean partialDataLoad;
	private Date asOfDate;

	/**
	 * Starts empty; getOutputDir also turns a null here into an empty string.
	 */
	private String outDir= "";
	private List<OutputFile> outputFiles = new ArrayList<OutputFile>();

	/**
	 * Read and written only through the overriding getDebug and setDebug below.
	 */
	private int debug= 0;

	private String workgroupName;
	/**
	 * Fixed at ModelGroupRun, because setObjectType ignores its argument.
	 */
	private ObjectType objectType  = ObjectType.ModelGroupRun;
	/**
	 * Has no default, unlike errors and outputFiles, so getShocks returns null until setShocks is
	 * called.
	 */
	private List<VariableShock> shocks;

	public enum Status
	{
		NotRun, ReadyToRun, QueuedToRun, Running, Completed, Error, TerminatedByShutdown
	}

	public enum OutputFileType
	{
		/**
		 * SasDataset and Unknown share the same generic binary media type; SasLog and SasCode have
		 * their own text types.
		 */
		SasDataset("application/octet-stream"),
		SasLog("text/plain"),
		SasCode("text/vnd.sas.source.sas"),
		Unknown("application/octet-stream");

		private String mediaTypeString;

		private OutputFileType(final String mediaType)
		{
			mediaTypeString = mediaType;
		}

		public String getMediaTypeString()
		{
			return mediaTypeString;
		}

	}

	public enum HowToRun
	{
		RunAsyncParallel, RunAsyncSerial, RunSyncSerial, DoNotRun
	}

	/**
	 * Describes one file a run produced; the fileType selects the media type through
	 * OutputFileType.getMediaTypeString.
	 */
	public static class OutputFile
	{
		private String filename;
		private String fullFilePath;
		private OutputFileType fileType;
		private int size;

		private Timestamp updatedTimestamp;

		public String getFilename()
		{
			return filename;
		}

		public void setFilename(final String filename)
		{
			this.filename = filename;
		}

		public String getFullFilePath()
		{
			return fullFilePath;
		}

		public void setFullFilePath(final String fullPath)
		{
			this.fullFilePath = fullPath;
		}

		public OutputFileType getFileType()
		{
			return fileType;
		}

		public void setFileType(final OutputFileType fileType)
		{
			this.fileType = fileType;
		}

		public int getSize()
		{
			return size;
		}

		public void setSize(final int size)
		{
			this.size = size;
		}

		public Timestamp getUpdatedTimestamp()
		{
			return updatedTimestamp;
		}

		public void setUpdatedTimestamp(final Timestamp ts)
		{
			updatedTimestamp = ts;
		}

		@Override
		public String toString()
		{
			return Utils.toLogString(this);
		}

	}

	public int getRunKey()
	{
		return runKey;
	}

	public void setRunKey(final int id)
	{
		this.runKey = id;
	}

	/**
	 * getId and setId are aliases for runKey, so a generic id and the run key are always the same
	 * value.
	 */
	public int getId()
	{
		return getRunKey();
	}

	public void setId(final int id)
	{
		setRunKey(id);

	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(final Status status)
	{
		this.status = status;
	}

	public List<String> getErrors()
	{
		return errors;
	}

	public void setErrors(final List<String> errors)
	{
		this.errors = Utils.nonull(errors);
	}

	public String getRunByUserId()
	{
		return runByUserId;
	}

	public void setRunByUserId(final String runBy)
	{
		this.runByUserId= Utils.nonNullTrim(runBy);
	}

	public String getRunByUserName()
	{
		// Returns an empty string instead of null.
		return  runByUserName == null? "" : runByUserName;
	}

	public void setRunByUserName(final String runByUserName)
	{
		this.runByUserName = Utils.nonNullTrim(runByUserName);
	}

	public Timestamp getCreated()
	{
		return created;
	}

	public void setCreated(final Timestamp created)
	{
		this.created = created;
	}

	public Timestamp getUpdated()
	{
		return updated;
	}

	public void setUpdated(final Timestamp updated)
	{
		this.updated = updated;
	}

	public Timestamp getStarted()
	{
		return started;
	}

	public void setStarted(final Timestamp started)
	{
		this.started = started;
	}

	public Timestamp getEnded()
	{
		return ended;
	}

	public void setEnded(final Timestamp ended)
	{
		this.ended = ended;
	}

	// Running time is derived from started and ended.
	public void setRunningTimeInSeconds(final int runningTimeInSeconds)
	{
		// intentionally empty. This is read only.
	}

	/**
	 * Returns whole seconds, cut down by integer division. If started is null the result is 0. If
	 * ended is set, the result is the time between started and ended. Otherwise it is the time
	 * from started to the current clock, so a running job reports growing values. For example,
	 * started at 10:00:00.000 and ended at 10:01:30.999 gives 90999 ms / 1000 = 90.
	 */
	public int getRunningTimeInSeconds()
	{
		if (started != null)
		{
			if (ended != null)
			{
				return (int) ((ended.getTime() - started.getTime()) / 1000);
			}
			else
			{
				return (int) ((System.currentTimeMillis() - started.getTime()) / 1000);
			}
		}
		else
		{
			return 0;
		}
	}

	public Date getAsOfDate()
	{
		return asOfDate;
	}

	public void setAsOfDate(final Date asOfDate)
	{
		this.asOfDate = asOfDate;
	}

	public int getProjectKey()
	{
		return projectKey;
	}

	public void setProjectKey(final int projectKey)
	{
		this.projectKey = projectKey;
	}

	public String getOutputDir()
	{
		return outDir == null? "" : outDir;
	}

	public void setOutputDir(final String outputDir)
	{
		this.outDir = Utils.nonNullTrim(outputDir);
	}

	public List<OutputFile> getOutputFiles()
	{
		return outputFiles;
	}

	public void setOutputFiles(final List<OutputFile> outputFiles)
	{
		this.outputFiles = Utils.nonull(outputFiles);
	}

	@Override
	public int getDebug()
	{
		return debug;
	}

	@Override
	public void setDebug(final int debug)
	{
		this.debug= debug;
	}

	public boolean isResultsHaveBeenLoaded()
	{
		return resultsHaveBeenLoaded;
	}

	public void setResultsHaveBeenLoaded(final boolean resultsHaveBeenLoaded)
	{
		this.resultsHaveBeenLoaded = resultsHaveBeenLoaded;
	}

	public String getWorkgroupName() {
		// Has no initializer, so this can return null until setWorkgroupName is called.
		return workgroupName;
	}

	public void setWorkgroupName( final String workgroupName) {
		this.workgroupName= Utils.nonNullTrim(workgroupName);
	}


	public ObjectType getObjectType()
	{
		return objectType;
	}

	/**
	 * Drops the argument, so objectType stays ModelGroupRun.
	 */
	public void setObjectType(final ObjectType objectType)
	{
		//Nothing to do here!
	}

	public int getCountOfDataValuesLoaded()
	{
		return countOfDataValuesLoaded;
	}

	public void setCountOfDataValuesLoaded(final int countOfDataValuesLoaded)
	{
		this.countOfDataValuesLoaded = countOfDataValuesLoaded;
	}

	public boolean isPartialDataLoad()
	{
		return partialDataLoad;
	}

	public void setPartialDataLoad(final boolean partialDataLoad)
	{
		this.partialDataLoad = partialDataLoad;
	}

	public List<VariableShock> getShocks() {
		// Returns the stored list itself, which may be null.
		return shocks;
	}

	public void setShocks(final List<VariableShock> shocks) {
		this.shocks = shocks;
	}

	@Override
	public String toString()
	{
		return Utils.toLogString(this);
	}

}
