/*
 * Project bean that adds iteration, process, date, lock and sheet-definition state to NameItem,
 * and is serialized to JSON with null fields left out. The two Date fields are hidden from JSON
 * and travel instead as yyyy-MM-dd strings through the ...Str accessors, which format and parse
 * with one SimpleDateFormat held by each instance. Project key and name are aliases for the
 * inherited key and name. Lock history and sheet definitions are lists created lazily by their add
 * methods. isSubstantiallyDifferent combines the private date comparison with
 * areSheetDefinitionsEqual to decide whether another project's setup differs.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.rest.reps.SheetCategoryRep;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class Project extends NameItem implements Serializable {
	
	public static final String PROJECT_MEDIA_TYPE = "application/vnd.sas.stress.rest.project";
	public static final String PROJECT_SHEET_MEDIA_TYPE = "application/vnd.sas.stress.rest.sheet";
	/**
	 * Shared by all four date-string accessors, so both dates appear in JSON as year-month-day
	 * text, and any time of day on a stored Date is not carried into the string.
	 */
	private SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final long serialVersionUID = -5022601651131364227L;
	private static final Log log = LogFactory.getLog(Project.class);
	private int currentIterationNum;
	private int currentIterationKey;
	@JsonIgnore private Date asOfDate;
	private int processKey;
	private int processDefinitionKey;
	@JsonIgnore private Date processStartDate;
	private int processNotificationType;
	private String processDefinitionName;
	private long updatedTimeMillis;
	/**
	 * Starts true, so a project counts as editable unless a caller sets it otherwise.
	 */
	private boolean editable = true;
	private List<SheetDefinition> sheetDefinitions;
	private List<SheetCategoryRep> sheetCategories;
	private boolean locked;
	private List<LockHistory> lockHistory; 
	private boolean requireComments;
	

	public Project() {
		super(ObjectType.Project);
	}
	
	@JsonIgnore
	public Date getProcessStartDate() {
		return processStartDate;
	}
	
	@JsonIgnore
	public void setProcessStartDate(Date processStartDate) {
		this.processStartDate = processStartDate;
	}
	
	public String getProcessStartDateStr() {
		String processStartDateStr = null;
		if (processStartDate != null) {
			processStartDateStr = dtFormat.format(processStartDate);
		}
		return processStartDateStr;
	}
	
	/**
	 * A null string clears the date. A string that does not parse as yyyy-MM-dd is logged and
	 * rethrown as a StressValidationException carrying a message key, so bad input surfaces as a
	 * validation error rather than a ParseException.
	 */
	public void setProcessStartDateStr(String processStartDateStr) {
		if (processStartDateStr == null) {
			this.processStartDate = null;
		} else {
			try { 
				this.processStartDate = dtFormat.parse(processStartDateStr);
			} catch (ParseException exc) {
				log.error("Failed to parse processStartDateStr: " + processStartDateStr, exc );
				throw new StressValidationException("services.project.process.start.date.invalid.txt");
			}
		}
	}
	
	public int getProcessNotificationType() {
		return processNotificationType;
	}

	public void setProcessNotificationType(int processNotificationType) {
		this.processNotificationType = processNotificationType;
	}

	public int getCurrentIterationNum() {
		return currentIterationNum;
	}

	public void setCurrentIterationNum(int currentIterationNum) {
		this.currentIterationNum = currentIterationNum;
	}

	@JsonIgnore
	public Date getAsOfDate() {
		return asOfDate;
	}

	@JsonIgnore
	public void setAsOfDate(Date asOfDate) {
		this.asOfDate = asOfDate;
	}

	public String getAsOfDateStr() {
		String asOfDateStr = null;
		if (asOfDate != null) {
			asOfDateStr = dtFormat.format(asOfDate);
		}
		return asOfDateStr;
	}
	
	/**
	 * Same null and failure handling as setProcessStartDateStr, but with the as-of-date message
	 * key.
	 */
	public void setAsOfDateStr(String asOfDateStr) {
		if (asOfDateStr == null) {
			asOfDate = null;
		} else {
			try { 
				asOfDate = dtFormat.parse(asOfDateStr);
			} catch (ParseException exc) {
				log.error("Failed to parse asOfDateStr: " + asOfDateStr, exc );
				throw new StressValidationException("services.project.as.of.date.invalid.txt");
			}
		}
	}

	public void setProcessDefinitionKey(int processDefinitionKey) {
		this.processDefinitionKey = processDefinitionKey;
	}

	public void setProcessDefinitionName(String processDefinitionName) {
		this.processDefinitionName = processDefinitionName;
	}

	/**
	 * Project key and name have no fields of their own; these accessors read and write the key and
	 * name held by NameItem.
	 */
	public int getProjectKey() { return this.getKey(); }

	public void setProjectKey(int projectKey) { this.setKey(projectKey); }

	public String getProjectName() { return this.getName(); }

	public void setProjectName(String projectName) { this.setName(projectName); }
	
	/**
	 * After the inherited setter runs, the millis are copied only if the inherited updated time is
	 * non-null. A null timestamp leaves the previous updatedTimeMillis in place instead of
	 * resetting it to zero.
	 */
	@Override
	public void setUpdatedTimestamp(Timestamp updatedTimestamp) {
		super.setUpdatedTimestamp(updatedTimestamp);
		if (this.getUpdatedTime() != null) {
			this.updatedTimeMillis = updatedTimestamp.getTime();
		}
	}

	public long getUpdatedTimeMillis() { return this.updatedTimeMillis; }

	public int getProcessKey() { return processKey; }

	public void setProcessKey(int processKey) { this.processKey = processKey; }

	public int getProcessDefinitionKey() { return this.processDefinitionKey; }

	public String getProcessDefinitionName() { return this.processDefinitionName; }
	
	public void setCurrentIterationKey(int currentIterationKey) {
		this.currentIterationKey = currentIterationKey;
	}
	
	public int getCurrentIterationKey() { return currentIterationKey; }
	
	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	/**
	 * Creates the list on first use, so lockHistory stays null until an entry is added or a list
	 * is set.
	 */
	public void addLockHistory(LockHistory lh) {
		if ( this.lockHistory == null ) {
			this.lockHistory = new ArrayList<LockHistory>();
		}
		this.lockHistory.add(lh);
	}
	
	public void setLockHistory(List<LockHistory> lockHistory)
	{
		this.lockHistory = lockHistory;
	}
	
	public List<LockHistory> getLockHistory()
	{
		return this.lockHistory;
	}

	/**
	 * Hidden from JSON; gives the lock state as the character flag "1" or "0".
	 */
	@JsonIgnore
	public String getLockedFlag() {
		return(this.locked ? "1" : "0");
	}

	public List<SheetDefinition> getSheetDefinitions() {
		return sheetDefinitions;
	}

	public void setSheetDefinitions(List<SheetDefinition> sheetDefinitions) {
		this.sheetDefinitions = sheetDefinitions;
	}
	
	public void addSheetDefinition(SheetDefinition sheetDefinition) {
		if ( this.sheetDefinitions == null ) {
			this.sheetDefinitions = new ArrayList<SheetDefinition>();
		}
		this.sheetDefinitions.add(sheetDefinition);
	}

	public List<SheetCategoryRep> getSheetCategories() {
		return sheetCategories;
	}

	public void setSheetCategories(List<SheetCategoryRep> sheetCategories) {
		this.sheetCategories = sheetCategories;
	}
	
	/**
	 * Walks the whole history and overwrites the result at each match, so it returns the created
	 * date of the last ProjectLocked entry in list order, which is not necessarily the latest
	 * date. Returns null when there is no history or no such entry.
	 */
	@JsonIgnore
	public Date getLastLockDate() {
		Date lostLockDate = null;
		if ( this.lockHistory != null ) {
			for ( LockHistory lh : this.lockHistory ) {
				if ( lh.getEventCode() == EventCode.ProjectLocked ) {
					lostLockDate = lh.getCreatedDTTM();
				}
			}
		}
		return lostLockDate;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
	
	/**
	 * Compares as-of date, process start date, process definition and
	 * sheet templates with those of another project.
	 * 
	 * @param other - the other object to compare to
	 * @return - true if any of them differ, false otherwise
	 */
	@JsonIgnore
	public boolean isSubstantiallyDifferent(Project other) {
		// Starts as different and becomes false only when all four checks pass; other must be
		// non-null because its getters are called directly.
		boolean isSubstantiallyDifferent = true;
		if ( this.equal(this.getAsOfDate(), other.getAsOfDate()) &&
				this.equal(this.getProcessStartDate(), other.getProcessStartDate()) &&
				this.getProcessDefinitionKey() == other.getProcessDefinitionKey() &&
				this.areSheetDefinitionsEqual(other.sheetDefinitions)) {
			isSubstantiallyDifferent = false;
		}
		return isSubstantiallyDifferent;
	}

	public void setRequireComments(boolean requireComments) {
		this.requireComments = requireComments;
	}

	public boolean isRequireComments() {
		return requireComments;
	}
	
	@JsonIgnore
	public String getRequireCommentsFlag() {
		return(this.requireComments ? "1" : "0");
	}

	/**
	 * Null-safe date equality: two nulls match, a null against a date does not, and otherwise
	 * Date.equals compares the two dates.
	 */
	private boolean equal(Date d1, Date d2) {
		if ( d1 == null && d2 == null ) {
			return true;
		}
		if ( d1 != null && d2 != null ) {
			return d1.equals(d2);
		}
		return false;
	}
	
	/**
	 * Compares by sheet template key only and ignores order. Both lists null counts as equal,
	 * while one null or differing sizes does not. Each of this project's definitions must find a
	 * definition in sds2 with the same key; for example, keys [3, 5] and [5, 3] are equal, but [3,
	 * 5] and [3, 6] fail because 5 finds no match.
	 */
	public boolean areSheetDefinitionsEqual(List<SheetDefinition> sds2) {
		List<SheetDefinition> sds1 = this.getSheetDefinitions();
		if ( sds1 == null && sds2 == null ) {
			return true;
		}
		if ( sds1 == null || sds2 == null ) {
			return false;
		}
		if ( sds1.size() != sds2.size() ) {
			return false;
		}
		for ( SheetDefinition sd1 : sds1 ) {
			boolean found = false;
			for ( SheetDefinition sd2 : sds2 ) {
				if ( sd1.getSheetTemplateKey() == sd2.getSheetTemplateKey() ) {
					found = true;
					break;
				}
			}
			if ( found == false ) {
				return false;
			}
		}
		return true;
	}
}
