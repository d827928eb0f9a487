package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A report generation event summary.
 * Each report iteration maintains the report generation parameters
 * and comments about the creation, and output of the iteration. 
 *  
 */
@JsonSerialize
public class ReportHistory extends NameItem implements Serializable {
  
  /**
   * Pinned serial version id; serialized forms stay readable only while this value is unchanged.
   */
  private static final long serialVersionUID = 8103595431993647626L;

  /** date time stamp of an event */
  private Date _createdDTTM;

  /** report config pk */
  private int _reportCfgSk;

  /** name of user of creating this record */
  private String _userName;

  /** comment of this report history record */
  private String _comment;

  /** numeric version of this report */
  private int _iterationNum;

  /** output excel file attachments of this report history */
  private int _attachmentKey;
  
  /** hold the report status */
  private JobStatus reportStatus;
  
  /**
   * Both flags default to false for a new history record.
   */
  private boolean publishedFlag;
  
  private boolean exportedToRDMFlag;
  /**
   * Create a new ReportHistory.
   */
  public ReportHistory() {
  }

  /**
   *  Create a new ReportHistory
   *  by specifying the report history SK
   */
  public ReportHistory(int historySk) {
    // The history SK becomes the base id, which getKey also returns.
    setId(historySk);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getKey() {
    return getId();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setKey(int reportHstSk) {
    setId(reportHstSk);
  }

  /**
   * Set the created date time stamp
   * 
   * @param createdDTTM date time stamp of an event
   */
  public void setCreatedDTTM(Date createdDTTM) {
    _createdDTTM = createdDTTM;
  }

  /**
   * Get the created date time stamp
   * 
   * @return date time stamp of an event
   */
  public Date getCreatedDTTM() {
    return _createdDTTM;
  }

  /**
   * Set the report config key
   *  
   * @param reportCfgSk report config key
   */
  public void setReportConfigKey(int reportCfgSk) {
    _reportCfgSk = reportCfgSk;
  }

  /**
   * Get The report config key
   * 
   * @return report config sk
   */
  public int getReportConfigKey() {
    return _reportCfgSk;
  }

  /**
   * Set user name
   *  
   * @param userName name of user of creating this record 
   */
  public void setUserName(String userName) {
    // A null user is replaced by a fixed placeholder, so the stored name is never null after this
    // setter runs; the field is still null if the setter is never called.
    _userName = userName == null ? "User Name" : userName;
  }

  /**
   * Get the user name 
   * @return name of user of creating this record
   */
  public String getUserName() {
    return _userName;
  }

  /**
   * Set the report history comment
   *  
   * @param comment comment of this report history record
   */
  public void setComment(String comment) {
    _comment = comment;
  }

  /**
   * Get comment of this report history record
   * @return comment of this report history record
   */
  public String getComment() {
    return _comment;
  }

  /**
   * Get the version numerical ordering of this report
   * iteration.
   * Usable for populating the version number or name of a 
   * report iteration.
   * @return report iteration number
   */
  public int getIterationNum() {
    return _iterationNum;
  }

  /**
   * Set the version numerical ordering of this report
   * iteration.
   * Usable for populating the version number or name of a 
   * report iteration.
   * @param iterationNum the iteration number of a report 
   */
  public void setIterationNum(int iterationNum) {
    _iterationNum = iterationNum;
  }

  /**
   * Set the attachment key of this report history
   * 
   * @param attachmentKey attachment key
   */
  public void setAttachmentKey(int attachmentKey) {
    _attachmentKey = attachmentKey;
  }

  /**
   * Get the attachment key for the data files associated with this report historical record.
   * 
   * @return attachment key.
   */
  public int getAttachmentKey() {
    return _attachmentKey;
  }

  /**
   * Returns the report status.
   *
   * @return JobStatus of the report
   */
  public JobStatus getReportStatus() {
    return reportStatus;
  }

  /**
   * Sets the report status.
   *
   * @param reportStatus the status of the report
   */
  public void setReportStatus(JobStatus reportStatus) {
    this.reportStatus = reportStatus;
  }
  @JsonIgnore
  public String getReportStatusCode() {
  	// Null-safe code accessor, excluded from JSON; gives null when no status is set.
  	return (reportStatus != null) ? reportStatus.getCode() : null;
  }
  
  /**
   * Returns the report published Flag.
   *
   * @return boolean
   */
  public boolean getPublishedFlag() {
    return publishedFlag;
  }

  /**
   * Sets the report published Flag.
   *
   * @param publishedFlag boolean 
   */
  public void setPublishedFlag(boolean publishedFlag) {
    this.publishedFlag = publishedFlag;
  }
  
  /**
   * Returns the report exported to RDM Flag.
   *
   * @return boolean
   */
  public boolean getExportedToRDMFlag() {
    return exportedToRDMFlag;
  }

  /**
   * Sets the report exported to RDM Flag.
   *
   * @param exportedToRDMFlag boolean 
   */
  public void setExportedToRDMFlag(boolean exportedToRDMFlag) {
    this.exportedToRDMFlag = exportedToRDMFlag;
  }

  /**
   * Returns a string representation of this object.
   */
  @Override
  public String toString() {
    return Utils.toLogString(this);
  }
}
