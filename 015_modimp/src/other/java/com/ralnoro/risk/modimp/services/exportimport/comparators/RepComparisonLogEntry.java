package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;

/**
 * Log entry used to record details of an equality check of two entities
 */
public class RepComparisonLogEntry {
	/**
	 * Template for the value pair in an equalsCheck entry; the compared value goes on the left and
	 * the compared-to value on the right, so "1.5" and "2" give "1.5 <--> 2".
	 */
	public static final String COMPARE_VALUE_STR = "%s <--> %s"; //$NON-NLS-1$
	/**
	 * Template for a noComparable entry, filled with the compare type, the entry text and the
	 * localized exists/missing message, in that order; the result is trimmed, so an empty trailing
	 * part leaves no trailing space.
	 */
	public static final String EXISTS_CHECK_FORMAT_STR = "%s %s: %s"; //$NON-NLS-1$	
	private RepLogEntryType entryType;
	private ComparableRep comparedEntity;
	private ComparableRep comparedToEntity;
	private Object comparedValue;
	private Object comparedToValue;
	private String contentText;
	/**
	 * When true, a noComparable entry reports the entity as missing in the loaded side and
	 * existing in the published side instead of the reverse.
	 */
	private boolean reverseEntities = false;
	/**
	 * Decides whether the named compare type (noComparable) or the compare id (equalsCheck) goes
	 * into the formatted text.
	 */
	private boolean includeNamedType = true;
	/**
	 * Only read by nullCheckBoth entries, so it must be set through setLog before those entries
	 * are formatted.
	 */
	private RepComparisonLog log;

	/**
	 * constructor
	 * 
	 * @param entryType the {@link RepLogEntryType}
	 */
	public RepComparisonLogEntry(RepLogEntryType entryType) {
		this.entryType = entryType;
	}

	/**
	 * constructor using the entry text
	 * 
	 * @param entryText the log entry text
	 */
	public RepComparisonLogEntry(String entryText) {
		// Text-only entries are always comments; getFormattedEntryText returns the text unchanged
		// for them.
		this.entryType = RepLogEntryType.comment;
		this.contentText = entryText;
	}

	/**
	 * constructor
	 * 
	 * @param entryType the {@link RepLogEntryType}
	 * @param entryText the text for the entry
	 * @param comparedEntity the entity being compared (i.e., the one found in the model image file)
	 * @param comparedValue the value from the entity being compared (i.e., the one found in the model image file)
	 * @param comparedToEntity the entity being compared to (i.e., the one found in the published model)
	 * @param comparedToValue the value from the entity being compared to (i.e., the one found in the published model)
	 * @param includeNamedType flag on whether to include the compare entity's named type in the log message
	 */
	public RepComparisonLogEntry(RepLogEntryType entryType, String entryText, ComparableRep comparedEntity,
			Object comparedValue, ComparableRep comparedToEntity, Object comparedToValue, boolean includeNamedType) {
		this.entryType = entryType;
		this.contentText = entryText;
		this.comparedEntity = comparedEntity;
		this.comparedToEntity = comparedToEntity;
		this.comparedValue = comparedValue;
		this.comparedToValue = comparedToValue;
		this.includeNamedType = includeNamedType;
	}

	/**
	 * constructor
	 * 
	 * @param comparedEntity the entity being compared (i.e., the one found in the model image file)
	 * @param comparedValue the value from the entity being compared (i.e., the one found in the model image file)
	 * @param comparedToEntity the entity being compared to (i.e., the one found in the published model)
	 * @param comparedToValue the value from the entity being compared to (i.e., the one found in the published model)
	 * @param includeNamedType flag on whether to include the compare entity's named type in the log message
	 */
	public RepComparisonLogEntry(ComparableRep comparedEntity, Object comparedValue, ComparableRep comparedToEntity,
			Object comparedToValue, boolean includeNamedType) {
		// Without entry text, formatting this equalsCheck entry passes a null pattern to
		// MessageFormat, so setEntryText has to be called before the entry is formatted.
		this(RepLogEntryType.equalsCheck, null, comparedEntity, comparedValue, comparedToEntity, comparedToValue,
				includeNamedType);
	}

	/**
	 * constructor
	 * 
	 * @param entryText the text for the entry
	 * @param comparedEntity the entity being compared (i.e., the one found in the model image file)
	 * @param comparedValue the value from the entity being compared (i.e., the one found in the model image file)
	 * @param comparedToEntity the entity being compared to (i.e., the one found in the published model)
	 * @param comparedToValue the value from the entity being compared to (i.e., the one found in the published model)
	 * @param includeNamedType flag on whether to include the compare entity's named type in the log message
	 */
	public RepComparisonLogEntry(String entryText, ComparableRep comparedEntity, Object comparedValue,
			ComparableRep comparedToEntity, Object comparedToValue, boolean includeNamedType) {
		this(RepLogEntryType.equalsCheck, entryText, comparedEntity, comparedValue, comparedToEntity, comparedToValue,
				includeNamedType);
	}

	/**
	 * constructor
	 * 
	 * @param entryText the text for the entry
	 * @param comparedEntity the entity being compared
	 * @param reverseEntities when false, assume the comparedEntity rep was loaded and found in the exported model image
	 *            file and is missing in the published model. It is possible to reverse those entities for this check
	 *            when we discover things on the other side that needs to be added after comparing other attribute
	 *            values, but those rep instances have no meaningful content values to be matched
	 * @param includeNamedType flag on whether to include the compare entity's named type in the log message
	 */
	public RepComparisonLogEntry(String entryText, ComparableRep comparedEntity, boolean reverseEntities,
			boolean includeNamedType) {
		// This entry records an entity found on only one side, so no compared-to entity or values
		// are stored.
		this.entryType = RepLogEntryType.noComparable;
		this.contentText = entryText;
		this.comparedEntity = comparedEntity;
		this.reverseEntities = reverseEntities;
		this.includeNamedType = includeNamedType;
	}

	/**
	 * looks up if the entry is a comment entry type
	 * 
	 * @return true if entry is a comment type otherwise false
	 */
	public boolean isCommentEntry() {
		return this.entryType != null && this.entryType == RepLogEntryType.comment;
	}

	@Override
	public String toString() {
		// Calls entryType.name() without a null check, so this needs a non-null entry type; it
		// also includes the formatted text and so carries that method's preconditions.
		return "RepComparisonLogEntry [entryType=" + entryType.name() + ", comparedEntity=" //$NON-NLS-1$ //$NON-NLS-2$
				+ (comparedEntity != null ? comparedEntity.getCompareId() : "") + ", comparedToEntity=" //$NON-NLS-1$ //$NON-NLS-2$
				+ (comparedToEntity != null ? comparedToEntity.getCompareId() : "") //$NON-NLS-1$
				+ ", comparedValue=" + (comparedValue != null ? comparedValue : "") + ", comparedToValue=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ (comparedToValue != null ? comparedToValue : "") + ", entryText=" + getFormattedEntryText() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * formats this entry to include all information required to be added into the comparison log it's being used for
	 * 
	 * @return String of entry
	 */
	public String getFormattedEntryText() {
		// Switching on a null entryType throws NullPointerException.
		switch (entryType) {
		case conflict:
			return contentText;
		case conflictComment:
			return contentText;
		case comment:
			return contentText;
		case equalsCheck:
			// The pattern gets the compare id as {0} and the value pair as {1}; without the named
			// type the value pair is {0}, so the pattern has to match the flag.
			if (includeNamedType) {
				return MessageFormat.format(contentText, ComparableRepData.getCompareId(comparedEntity),
						String.format(COMPARE_VALUE_STR, comparedValue, comparedToValue));
			}
			return MessageFormat.format(contentText, String.format(COMPARE_VALUE_STR, comparedValue, comparedToValue));
		case noComparable:
			// Both branches build the same type and text and differ only in which exists/missing
			// message comes last.
			if (!reverseEntities) {
				return String.format(EXISTS_CHECK_FORMAT_STR,
						includeNamedType ? ComparableRepData.getNamedCompareType(comparedEntity)
								: ComparableRepData.getCompareType(comparedEntity),
						contentText, Messages.getString("EntityComparator.LogEntry.LoadedExistsPublishedMissing.txt")) //$NON-NLS-1$
								.trim();
			} else {
				return String.format(EXISTS_CHECK_FORMAT_STR,
						includeNamedType ? ComparableRepData.getNamedCompareType(comparedEntity)
								: ComparableRepData.getCompareType(comparedEntity),
						contentText, Messages.getString("EntityComparator.LogEntry.LoadedMissingPublishedExists.txt")) //$NON-NLS-1$
								.trim();
			}
		// Reads the entity names from the owning log, so log must not be null here.
		case nullCheckBoth:
			return MessageFormat.format(Messages.getString("EntityComparator.LogEntry.nullCheck.fmt"), //$NON-NLS-1$
					log.getCompareEntityName(), log.getCompareToEntityName(), contentText);
		// heading entries, and any type not handled above, format to null.
		case heading:
		default:
		}
		return null;
	}

	/**
	 * set the entry text
	 * 
	 * @param entryText String entry text to set for this entry
	 */
	public void setEntryText(String entryText) {
		this.contentText = entryText;
	}

	/**
	 * set the reverseEntities flag accordingly
	 * 
	 * @param reverseEntities boolean value
	 */
	public void setReverseEntities(boolean reverseEntities) {
		this.reverseEntities = reverseEntities;
	}

	/**
	 * set the {@link RepComparisonLog}
	 * 
	 * @param log {@link RepComparisonLog} to set
	 */
	public void setLog(RepComparisonLog log) {
		this.log = log;
	}

}
