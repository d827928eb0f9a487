/*
 * Represents a report configuration as an Artifact, adding a job status and a creation timestamp.
 * The report name and key live in the inherited name and key fields. The constructor that takes
 * arguments also sets objectType to ReportConfigArtifact. Several accessor pairs are aliases:
 * getReportConfigStatus and getReportStatus share reportStatus, and getReportTime and
 * getCreatedDTTM share createdDTTM, so a value set under either name is read back under both.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ReportConfigArtifact extends Artifact {
    private static final long serialVersionUID = -8645174043175393459L;
    private JobStatus reportStatus;
    private Timestamp createdDTTM;

    /**
     * Leaves reportStatus and createdDTTM null and does not set objectType; setters fill in the
     * values afterwards.
     */
    public ReportConfigArtifact(){
    }
    
    public ReportConfigArtifact( String reportName, int reportKey, JobStatus reportStatus, Timestamp createdDTTM ){
        super( reportName, reportKey );
        this.reportStatus = reportStatus;
        this.createdDTTM = createdDTTM;
        // Assigned after super, so this is the value the artifact keeps, whatever the superclass
        // constructor may have set.
        this.objectType = "ReportConfigArtifact";
    }
    
    /**
     * @return the key
     */
    @Override
    public int getKey(){
        return this.key;
    }

    /**
     * @param key the key to set
     */
    @Override
    public void setKey( int key ){
        this.key = key;
    }

    /**
     * @return the reportName
     */
    public String getReportName(){
        // Reads the inherited name field, the same one the constructor filled from reportName.
        return this.name;
    }

    /**
     * @param reportName the reportName to set
     */
    public void setReportName( String reportName ){
        this.name = reportName;
    }

    /**
     * @return the reportConfigStatus
     */
    @Deprecated
    public JobStatus getReportConfigStatus(){
        return this.reportStatus;
    }

    /**
     * @param reportConfigStatus the reportConfigStatus to set
     */
    @Deprecated
    public void setReportConfigStatus( JobStatus reportConfigStatus ){
        this.reportStatus = reportConfigStatus;
    }

    public JobStatus getReportStatus(){
        return this.reportStatus;
    }

    public void setReportStatus( JobStatus reportStatus ){
        this.reportStatus = reportStatus;
    }

    /**
     * @return the reportTime
     * @deprecated
     */
    @Deprecated
    public Timestamp getReportTime(){
        return this.createdDTTM;
    }

    /**
     * @param reportTime the reportTime to set
     */
    public void setReportTime( Timestamp reportTime ){
        this.createdDTTM = reportTime;
    }


    /**
     * @return createdDTTM
     */
    public Timestamp getCreatedDTTM(){
        return createdDTTM;
    }

    /**
     * @param createdDTTM
     */
    public void setCreatedDTTM( Timestamp createdDTTM ){
        this.createdDTTM = createdDTTM;
    }

    /*
     * ================= utility methods ====================
     */

    @Override
    @JsonIgnore
    public String toString(){
        return Utils.toLogString(this);
    }

}
