package com.ralnoro.risk.modimp.services.exportimport.comparators;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that holds the log entries captured as compare operations execute.
 * The log is a list that contains all entries.  The log provides a means to report conflict and conflict
 * comment entries for one parent item that are related (e.g., a Model and the associated Variables).
 * 
 */
public class RepComparisonLog<E> extends ArrayList<RepComparisonLogEntry> {

    private static final long serialVersionUID = 1L;

    /* Name of the entity being compared and the associated entity. */
    private String compareEntityName;
    private String compareToEntityName;
    /**
     * Comments are rejected until setCommenting(true) is called. Conflicts are always accepted.
     */
    private boolean commenting = false;
        
    /**
     * Constructor that takes the names of the entities being compared.
     * 
     * 
     * @param compareEntityName - Name of the entity.
     * @param compareToEntityName - Name of the associated entity.
     */
    public RepComparisonLog(String compareEntityName, String compareToEntityName) {
        this.compareEntityName = compareEntityName;
        this.compareToEntityName = compareToEntityName;
    }

    /**
     * If this is a comment entry and commenting is not in effect, it is not added.
     * Otherwise the entry is linked to this log and added to it.
     * 
     * @param logEntry - Comparison log entry being checked and added.
     * @return - Returns true if it was added and false if not.
     */
    @Override
    public boolean add(RepComparisonLogEntry logEntry) {
        // A rejected comment returns false and is never linked to this log.
        if (logEntry.isCommentEntry() && !commenting) {
            return false;
        }
        // Every stored entry is linked back to this log before it is added.
        logEntry.setLog(this);
        return super.add(logEntry);
    }
    
    /**
     * Adds a conflict item to the message list that includes an associated comment.
     * 
     * @param comment - Comment that associates conflicts with a "parent" rep entry.
     * @param conflictMessage - Conflict being reported.
     */
    public void addConflictEntry(final String comment, final String conflictMessage) {
        
        /* Strike a comment line for the parent.  Then Add the conflict to the list. */
        RepComparisonLogEntry entry = new RepComparisonLogEntry(comment);
        // When commenting is off, the comment is dropped and the conflict is stored without a
        // parent comment.
        add(entry);
        entry = new RepComparisonLogEntry(RepLogEntryType.conflict, conflictMessage, 
                null, null, null, null, true);
        add(entry);
    }
 
    /**
     * Adds a conflict comment to the message list.
     * 
     * @param comment - Comment that associates conflicts with a "parent" rep entry.
     */
   public void addConflictCommentEntry(final String comment) {
       
       /* Add the conflict comment to the list. */
       RepComparisonLogEntry entry = new RepComparisonLogEntry(RepLogEntryType.conflictComment, comment, 
               null, null, null, null, false);
       add(entry);
   }
    
    /**
     * Lets the log know if comments should be accepted into the log.  Note: Conflicts are accepted also.
     * 
     * @param commenting - True if comments are being added to the log.
     */
    public void setCommenting(final boolean commenting) {
        this.commenting = commenting;
    }
 
    /**
     * Returns the compare entity name.
     * 
     * @return - Compare entity name.
     */
    public String getCompareEntityName() {
        return compareEntityName;
    }

    /**
     * Returns the compare-to entity name.
     * 
     * @return - Compare-to entity name.
     */
    public String getCompareToEntityName() {
        return compareToEntityName;
    }

    /**
     * Returns the text for the log entries.
     * 
     * @return - Log text.
     */
    public String[] getEntries() {
        List<String> lines = new ArrayList<String>(size());
        for (RepComparisonLogEntry entry : this) {
            lines.add(entry.getFormattedEntryText());
        }
        return lines.toArray(new String[lines.size()]);
    }
    
    /**
     * Gets the comparisons container records.
     * 
     * If the "commentOnlyIfNotMatch" flag is true, then the comparisons only returns comparisons entries that didn't match.
     * 
     * The reported comparisons are a comment followed by 0 or more conflict entries.
     * 
     * @return - List of comparisons.
     */
    public List<RepComparisonRep> getComparisons(boolean commentOnlyIfNotMatch) {
        // Both builders group entries by scanning runs of one comment followed by conflicts. A
        // conflict that comes before any comment is dropped.
        if (commentOnlyIfNotMatch) {
            return getComparisonsCommentsIfNotMatch();
        } else {
            return getComparisonsAllComments();
        }
    }

    /**
     * Returns comparisons only if there is 1 or more differences.  If there are none, then no comment will appear.
     * This means that the comparison operations found no reasons to set conflicts.
     * 
     * @return - A list of reps describing the comparison activity.
     */
    private List<RepComparisonRep> getComparisonsCommentsIfNotMatch() {
        List<RepComparisonRep> reps = new ArrayList<RepComparisonRep>();

        /* Go through the log and build reps to describe the comparisons. */
        RepComparisonRep compareRep = null;
        final int maxIndex = size() - 1;
        // j always equals i+1, so it looks ahead to the next entry. It is read only when i is not
        // the last index.
        for (int i = 0, j = 1; i <= maxIndex; i++, j++) {
            final RepComparisonLogEntry logEntry = get(i);
            if (i != maxIndex) {
                // A group opens only on a comment that is followed by a conflict. A comment with
                // no conflicts after it produces no rep.
                if (logEntry.isCommentEntry() && !get(j).isCommentEntry()) {
                    compareRep = new RepComparisonRep(logEntry.getFormattedEntryText());
                } else if (!logEntry.isCommentEntry() && (compareRep != null) && get(j).isCommentEntry()) {
                    compareRep.addConflict(logEntry.getFormattedEntryText());
                    reps.add(compareRep);
                    compareRep = null;
                } else if (!logEntry.isCommentEntry() && (compareRep != null)) {
                    compareRep.addConflict(logEntry.getFormattedEntryText());
                }
            } else {
                
                /* Handle case of last entry. */
                if (!logEntry.isCommentEntry() && (compareRep != null)) {
                    compareRep.addConflict(logEntry.getFormattedEntryText());
                    reps.add(compareRep);
                }
            }
        }
        
        return reps;
    }
    
    /**
     * Returns the comparisons built from each comment and the conflicts that follow it.
     * 
     * @return - A list of reps describing the comparison activity.
     */
    private List<RepComparisonRep> getComparisonsAllComments() {
        List<RepComparisonRep> reps = new ArrayList<RepComparisonRep>();

        /* Go through the log and build reps to describe the comparisons. */
        RepComparisonRep compareRep = null;
        final int maxIndex = size() - 1;
        for (int i = 0, j = 1; i <= maxIndex; i++, j++) {
            final RepComparisonLogEntry logEntry = get(i);
            if (i != maxIndex) {
                // Every comment starts a new rep, which is added to the result at once, so
                // comments with no conflicts are returned too.
                if (logEntry.isCommentEntry()) {
                    compareRep = new RepComparisonRep(logEntry.getFormattedEntryText());
                    reps.add(compareRep);
                } else if (compareRep != null) {
                    compareRep.addConflict(logEntry.getFormattedEntryText());
                    if (get(j).isCommentEntry()) {
                        compareRep = null;
                    }
                }
            } else {
                
                /* Handle case of last entry. */
                if (!logEntry.isCommentEntry() && (compareRep != null)) {
                    compareRep.addConflict(logEntry.getFormattedEntryText());
                } else if (logEntry.isCommentEntry()) {
                    reps.add(new RepComparisonRep(logEntry.getFormattedEntryText()));
                }
            }
        }
        
        return reps;
    }
}
