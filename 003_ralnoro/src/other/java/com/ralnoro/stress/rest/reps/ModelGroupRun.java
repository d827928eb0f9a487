/*
 * Extends a run's input parameters with the state of the run. That state covers its key, project,
 * status, the created, updated, start and end times, the user who ran it, errors, the as-of date,
 * the output directory and files, the workgroup name, and whether results have been loaded.
 * OutputFileType links each kind of output file to a media type. Running time is derived from the
 * start and end times, and objectType is fixed at ModelGroupRun. The debug mask lives in a field
 * of this class, which getDebug and setDebug are overridden to use.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.util.Utils;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ModelGroupRun extends ModelGroupRunInput {
    
    public static enum Status { ReadyToRun, Running, Completed, Error, TerminatedByShutdown}
    
    /**
     * Each constant carries its media type; SasDataset and Unknown both map to
     * application/octet-stream, so the media type alone cannot tell them apart.
     */
    public static enum OutputFileType {
        SasDataset("application/octet-stream"),
        SasLog("text/plain"),
        SasCode("text/vnd.sas.source.sas"),
        Unknown("application/octet-stream");
        
        private String mediaTypeString;
        OutputFileType(String v) {
            this.mediaTypeString = v;
        }
        
        public String getMediaTypeString() {
            return mediaTypeString;
        }
    }
    
    private int runKey;
    private int projectKey;
    private Status status;
    private Timestamp created;
    private Timestamp updated;
    private Timestamp started;
    private Timestamp ended;
    private String runByUserId="";
    private String runByUserName="";
    /**
     * No default, so getErrors returns null until a list is set, unlike outputFiles, which starts
     * empty.
     */
    private List<String> errors;
    private boolean resultsHaveBeenLoaded;
    
    private Date asOfDate;
    private String outDir = "";
    
    private List<OutputFile> outputFiles = new ArrayList<OutputFile>();
    /**
     * Shadows the private debug field of ModelGroupRunInput; the getDebug and setDebug overrides
     * below use this field, so on a ModelGroupRun the mask that is set and read is this one.
     */
    private int debug = 0;
    
    private String workgroupName;
    
    private ObjectType objectType = ObjectType.ModelGroupRun;

    public int getRunKey() {
        return runKey;
    }
    public void setRunKey(int runKey) {
        this.runKey = runKey;
    }
    
    /**
     * Alias over runKey, so an id and a runKey refer to the same value.
     */
    public int getId() { return getRunKey(); }
    public void setId(int id) { setRunKey(id); }
    
    public Status getStatus() {
        return status;
    }
    public void setStatus(Status status) {
        this.status = status;
    }

    public List<String> getErrors() {
        return errors;
    }
    public void setErrors(List<String> errors) {
        this.errors = errors;
    }
    public String getRunByUserId() {
        return runByUserId;
    }
    public void setRunByUserId(String runByLoginId) {
        this.runByUserId = Utils.nonNullTrim(runByLoginId);
    }
    
    public String getRunByUserName() {
        return runByUserName == null ? "" : runByUserName;
    }
    public void setRunByUserName(String runByUserName) {
        this.runByUserName = Utils.nonNullTrim(runByUserName);
    }
    public Timestamp getCreated() {
        return created;
    }
    public void setCreated(Timestamp created) {
        this.created = created;
    }
    public Timestamp getUpdated() {
        return updated;
    }
    public void setUpdated(Timestamp updated) {
        this.updated = updated;
    }
    public Timestamp getStarted() {
        return started;
    }
    public void setStarted(Timestamp started) {
        this.started = started;
    }
    public Timestamp getEnded() {
        return ended;
    }
    public void setEnded(Timestamp ended) {
        this.ended = ended;
    }
    
    /**
     * Discards its argument, so input naming runningTimeInSeconds is accepted while the value
     * stays computed.
     */
    public void setRunningTimeInSeconds(int secs) {
        //read only, the value is computed
    }
    /**
     * Whole seconds, truncated: a start at 1,000 ms and an end at 6,500 ms give 5,500 / 1000 = 5.
     * While ended is null the current clock is used, so the figure keeps growing; with no start
     * the result is 0.
     */
    public int getRunningTimeInSeconds() {
        if (this.started != null) {
            if (this.ended != null)
                return (int)((this.ended.getTime() - this.started.getTime())/1000);
            else 
                return (int)((System.currentTimeMillis() - this.started.getTime())/1000);
        }
        return 0;
    }
    
    public Date getAsOfDate() {
        return asOfDate;
    }
    public void setAsOfDate(Date asOfDate) {
        this.asOfDate = asOfDate;
    }
    
    public int getProjectKey() {
        return projectKey;
    }
    public void setProjectKey(int projectKey) {
        this.projectKey = projectKey;
    }
    
    public String getOutputDir() {
        return this.outDir == null ? "" : outDir;
    }
    public void setOutputDir(String outDir) {
        this.outDir = Utils.nonNullTrim(outDir);
    }

    public List<OutputFile> getOutputFiles() {
        // Returns the held list, so files the caller adds become part of this run.
        return this.outputFiles;
    }
    public void setOutputFiles(List<OutputFile> list) {
        this.outputFiles = Utils.nonull(list);
    }
    
    @Override
    public int getDebug() {
        return this.debug ;
    }
    @Override
    public void setDebug(int mask) {
        this.debug = mask;
    }
    
    public boolean isResultsHaveBeenLoaded() {
        return resultsHaveBeenLoaded;
    }
    public void setResultsHaveBeenLoaded(boolean resultsLoaded) {
        this.resultsHaveBeenLoaded = resultsLoaded;
    }

    /**
     * No field default, so this returns null until setWorkgroupName is called.
     */
    public String getWorkgroupName() {
        return workgroupName;
    }
    public void setWorkgroupName(String workgroupName) {
        this.workgroupName = Utils.nonNullTrim(workgroupName);
    }
    
    public ObjectType getObjectType() { return this.objectType; }
    /**
     * Ignores its argument, so objectType always stays ModelGroupRun.
     */
    public void setObjectType( ObjectType notUsed) { }
    
    /**
     * Describes one file a run produced: its short name, full path, type, size as an int and last
     * update time; every field is null or 0 until set.
     */
    public static class OutputFile {
        private String filename;
        private String fullFilePath;
        private OutputFileType fileType;
        private int size;
        private Timestamp updatedTimestamp;
        
        public String getFilename() {
            return filename;
        }
        public void setFilename(String filename) {
            this.filename = filename;
        }
        public String getFullFilePath() {
            return fullFilePath;
        }
        public void setFullFilePath(String fullFilePath) {
            this.fullFilePath = fullFilePath;
        }
        public OutputFileType getFileType() {
            return fileType;
        }
        public void setFileType(OutputFileType fileType) {
            this.fileType = fileType;
        }
        public int getSize() {
            return size;
        }
        public void setSize(int size) {
            this.size = size;
        }
        public Timestamp getUpdatedTimestamp() {
            return updatedTimestamp;
        }
        public void setUpdatedTimestamp(Timestamp updatedTimestamp) {
            this.updatedTimestamp = updatedTimestamp;
        }
        
        @Override
        public String toString() {
            return Utils.toLogString(this);
        }
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
