/*
 * Holds one entry of a comparison log and renders it as text. The entry type, fixed by the chosen
 * constructor, decides which fields getFormattedEntryText uses. Comment and conflict types return
 * their text as is, and equalsCheck fills a MessageFormat pattern with the two compared values.
 * noComparable reports an entity present on one side only, and nullCheckBoth takes both entity
 * names from the owning log, so setLog must be called before such an entry is formatted. toString
 * reuses the formatted text.
 */
package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.codegen.Utils;
import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Locale;

public class RepComparisonLogEntry
{
	/**
	 * Format for noComparable entries when quoteNamedType is set; it wraps the entry text in
	 * double quotes, so type T, text x and message m give T "x": m.
	 */
	public static final String EXISTS_CHECK_QUOTED_FORMAT_STR= "%s \"%s\": %s";
	public static final String EXISTS_CHECK_FORMAT_STR = "%s %s: %s";
	/**
	 * Joins the two compared values for equalsCheck entries, so 5 and 7 render as "5 <--> 7".
	 */
	public static final String COMPARE_VALUE_STR = "%s <--> %s";
	private RepLogEntryType entryType;
	private ComparableRep comparedEntity;
	private ComparableRep comparedToEntity;
	private Object comparedValue;
	private Object comparedToValue;
	private String contentText;
	/**
	 * Picks which of two messages a noComparable entry ends with; the comparators pass false for
	 * an entity from the compare side and true for one from the compare-to side.
	 */
	private boolean reverseEntities = false;
	private boolean includeNamedType = true;
	private boolean quoteNamedType = false;
	/**
	 * Read only when formatting a nullCheckBoth entry.
	 */
	private RepComparisonLog log;
	
	public RepComparisonLogEntry(RepLogEntryType entryType) 
	{
		this.entryType = entryType;
	}
	/**
	 * Used for creating comment entries in the log
	 */
	public RepComparisonLogEntry(String entryText) 
	{
		entryType = RepLogEntryType.comment;
		contentText = entryText;
	}

	public RepComparisonLogEntry(RepLogEntryType entryType, String entryText, 
			ComparableRep comparedEntity, Object comparedValue,
			ComparableRep comparedToEntity,  Object comparedToValue, boolean includeNamedType) 
	{
		this.entryType = entryType;
		this.contentText = entryText;
		this.comparedEntity = comparedEntity;
		this.comparedToEntity = comparedToEntity;
		this.comparedValue = comparedValue;
		this.comparedToValue = comparedToValue;	
		this.includeNamedType = includeNamedType;
	}

	/**
	 * Builds an equalsCheck entry with no pattern, so setEntryText has to supply one before the
	 * entry is formatted.
	 */
	public RepComparisonLogEntry(ComparableRep comparedEntity, Object comparedValue,
			ComparableRep comparedToEntity,  Object comparedToValue, boolean includeNamedType) 
	{
		this(RepLogEntryType.equalsCheck, null, comparedEntity, comparedValue, comparedToEntity, comparedToValue, includeNamedType);
	}

	public RepComparisonLogEntry(String entryText, 
			ComparableRep comparedEntity, Object comparedValue,
			ComparableRep comparedToEntity,  Object comparedToValue, boolean includeNamedType) 
	{
		this(RepLogEntryType.equalsCheck, entryText,comparedEntity,comparedValue,comparedToEntity,comparedToValue, includeNamedType);
	}

	public RepComparisonLogEntry(String entryText, 
			ComparableRep comparedEntity, boolean reverseEntities, boolean includeNamedType
			) 
	{
		entryType = RepLogEntryType.noComparable;
		contentText = entryText;
		this.comparedEntity = comparedEntity;
		this.reverseEntities = reverseEntities;
		this.includeNamedType = includeNamedType;
	}

	/**
	 * Same as the previous constructor, but also sets quoteNamedType so the entry text appears in
	 * double quotes.
	 */
	public RepComparisonLogEntry(String entryText, 
			ComparableRep comparedEntity, boolean reverseEntities, boolean includeNamedType,
			boolean quoteNamedType
			) 
	{
		entryType = RepLogEntryType.noComparable;
		contentText = entryText;
		this.comparedEntity = comparedEntity;
		this.reverseEntities = reverseEntities;
		this.includeNamedType = includeNamedType;
		this.quoteNamedType = quoteNamedType;
	}
	
	public boolean isCommentEntry() {
		return (entryType !=null && entryType == RepLogEntryType.comment);
	}
	
	@Override
	public String toString() {
		return "RepComparisonLogEntry [entryType=" + entryType.name()
				+ ", comparedEntity="
				+ (comparedEntity !=null ? comparedEntity.getCompareId() : "") 
				+ ", comparedToEntity="
				+ (comparedToEntity !=null ? comparedToEntity.getCompareId() : "")
				+ ", comparedValue=" + (comparedValue !=null ? comparedValue : "")
				+ ", comparedToValue=" + (comparedToValue !=null ? comparedToValue : "")
				+ ", entryText=" + getFormattedEntryText() 
				+ "]";
	}

	public String getFormattedEntryText() {
		switch (entryType){
		case comment:
			return contentText;
		case conflictComment:
			return contentText;
		case conflict:
			return contentText;
		case equalsCheck:
		{
			Object formattedComparedValue = formatIfBigDecimal(comparedValue);
			Object formattedComparedToValue = formatIfBigDecimal(comparedToValue);
			if (includeNamedType) {
				// With includeNamedType the pattern gets the compared entity's id as {0} and the
				// joined values as {1}; without it the joined values are {0}.
				return MessageFormat.format(contentText,
						ComparableRepData.getCompareId(comparedEntity),
						String.format(COMPARE_VALUE_STR, 
								formattedComparedValue,
								formattedComparedToValue)
						);
			}
			else {
				return MessageFormat.format(contentText,
						String.format(COMPARE_VALUE_STR, 
								formattedComparedValue,
								formattedComparedToValue)
				);
			}
		}
		case noComparable:
		{
			if (!reverseEntities) 
			{
				// Chooses the quoted or plain format and puts the named or bare compare type
				// first. The trim drops surrounding whitespace, such as the leading space left
				// when the type text is empty.
				return String.format(quoteNamedType ? EXISTS_CHECK_QUOTED_FORMAT_STR :EXISTS_CHECK_FORMAT_STR, 
						includeNamedType ?
								ComparableRepData.getNamedCompareType(comparedEntity) :
									ComparableRepData.getCompareType(comparedEntity),
								contentText,
					Messages.getString("EntityComparator.LogEntry.LoadedExistsPublishedMissing.txt")).trim();					
			}
			else {
				return String.format(quoteNamedType ? EXISTS_CHECK_QUOTED_FORMAT_STR : EXISTS_CHECK_FORMAT_STR, 
						includeNamedType ?
								ComparableRepData.getNamedCompareType(comparedEntity) :
									ComparableRepData.getCompareType(comparedEntity),
						contentText,
						Messages.getString("EntityComparator.LogEntry.LoadedMissingPublishedExists.txt")).trim();
			}
		}
		case nullCheckBoth:
			return MessageFormat.format(Messages.getString("EntityComparator.LogEntry.nullCheck.fmt"),
					log.getCompareEntityName(), log.getCompareToEntityName(), contentText);	
		default:
			break;
		}
		return null;
	}

	/**
	 * BigDecimal values are rendered through Utils.toString for the default locale. Anything else,
	 * null included, is returned untouched and later printed by String.format, which shows null as
	 * "null".
	 */
	private static Object formatIfBigDecimal(Object comparedValue)
	{
		return (comparedValue instanceof BigDecimal ? 
				Utils.toString((BigDecimal) comparedValue, Locale.getDefault())
				: comparedValue);
	}

	public void setEntryText(String entryText) {
		this.contentText = entryText;
	}

	public void setReverseEntities(boolean reverseEntities) {
		this.reverseEntities = reverseEntities;
	}
	
	public void setLog(RepComparisonLog log) {
		this.log =log;
	}

}
