package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Base class that implements the Comparator pattern.
 */
public abstract class BaseRepComparator {

	/**
	 * The comparison messages log.
	 */
	protected RepComparisonLog<RepComparisonLogEntry> comparisonLog;

	/**
	 * The name of the entity to compare.
	 */
	protected String compareEntityName;

	/**
	 * The name of the entity to compare to.
	 */
	protected String compareToEntityName;

	/**
	 * Include versions in the comparison.
	 */
	protected boolean includeVersion = false;

	/**
	 * Constructs a comparator.
	 */
	public BaseRepComparator(){}

	/**
	 * Constructs a comparator with a new comparison log for the supplied entities names.
	 * 
	 * @param compareEntityName The name of the entity to compare.
	 * @param compareToEntityName The name of the entity to compare to.
	 */
	public BaseRepComparator(String compareEntityName, String compareToEntityName){
		this.compareEntityName = compareEntityName;
		this.compareToEntityName = compareToEntityName;
		// The log is built from the two names assigned just above, so these assignments must stay
		// before it.
		this.comparisonLog = new RepComparisonLog<RepComparisonLogEntry>(this.compareEntityName, this.compareToEntityName);
	}

	/**
	 * Constructs a comparator using the supplied comparison log.
	 * 
	 * @param comparisonLog The comparison messages log.
	 */
	public BaseRepComparator(RepComparisonLog<RepComparisonLogEntry> comparisonLog){
		// Both entity names stay null with this constructor; only the log is set.
		this.comparisonLog = comparisonLog;
	}

	/**
	 * Constructs a comparator using the supplied comparison log and entities names.
	 * 
	 * @param comparisonLog The comparison messages log.
	 * @param compareEntityName The name of the entity to compare.
	 * @param compareToEntityName The name of the entity to compare to.
	 */
	public BaseRepComparator(RepComparisonLog<RepComparisonLogEntry> comparisonLog, String compareEntityName, String compareToEntityName){
		
		this.comparisonLog = comparisonLog;
		this.compareEntityName = compareEntityName;
		this.compareToEntityName = compareToEntityName;
	}

	/**
	 * Returns the comparison messages log.
	 * 
	 * @return The comparison log.
	 */
	public RepComparisonLog<RepComparisonLogEntry> getComparisonLog(){
		return this.comparisonLog;
	}
	
	/**
	 * Resets the comparison result messages log.
	 */
	public void resetComparisonLog(){
		// A comparator made with the no-argument constructor has no log, so resetting it does
		// nothing.
		if (this.comparisonLog != null){
			this.comparisonLog.clear();
		}
	}
	
	/**
	 * Get the compare type for the compare rep.
	 * 
	 * @param compareRep The entity to determine the type for.
	 * @return The compare type for the entity.
	 */
	protected String getCompareType(ComparableRep compareRep) {

		// Types are resolved only in ComparableRepData, so subclasses and static callers get the
		// same labels.
		return ComparableRepData.getCompareType(compareRep);
	}
	
	/**
	 * Get the compare type prefixed to the compare rep id.
	 * 
	 * @param compareRep The entity to determine the type for.
	 * @return The compare type for the entity prefixed to the compare rep id.
	 */
	protected String getNamedCompareType(ComparableRep compareRep) {
		
		return ComparableRepData.getNamedCompareType(compareRep);
	}

	/**
	 * Returns a localized string for the enum. 
	 * 
	 * @param enumeration The enumeration for which to return a localized string.
	 * @return The localized string representing the enum or <code>null</code> if the enum is <code>null</code>.
	 */
	protected String getLocalizedEnumString(Enum<?> enumeration){

		// A null enum gives null rather than a localized text, so callers can pass optional enum
		// fields directly.
		if (enumeration == null) {
			return null;
		}
		
		return Messages.getDbString(enumeration);
	}

	/**
	 * Returns a localized string for the boolean value. 
	 * 
	 * @param booleanValue The boolean value for which to return a localized string.
	 * @return The localized string representing the boolean value.
	 */
	protected String getLocalizedBooleanString(boolean booleanValue){

		if (booleanValue){
			return Messages.getString("EntityComparator.Boolean.True.txt");
		}

		return Messages.getString("EntityComparator.Boolean.False.txt");
	}

	/**
	 * Asserts that values of two objects are equal. 
	 * 
	 * @param comparedEntity The entity that contains the compared value.
	 * @param comparedValue The value to compare.
	 * @param comparedToEntity The entity that contains the compared to value.
	 * @param comparedToValue The value to compare to.
	 * @param typeRequired Indicates whether a type is required when adding to the comparison log.
	 */
	protected void checkEquals(ComparableRep comparedEntity, Object comparedValue, ComparableRep comparedToEntity, Object comparedToValue, boolean typeRequired){

		// No caller message is passed, so the log entry carries only the entities and values. The
		// boolean result is dropped here.
		checkEquals(null, comparedEntity, comparedValue, comparedToEntity, comparedToValue, typeRequired);
	}

	/**
	 * Asserts that values of two objects are equal. 
	 * 
	 * @param message The message to add to the comparison log. 
	 * @param comparedEntity The entity that contains the compared value.
	 * @param comparedValue The value to compare.
	 * @param comparedToEntity The entity that contains the compared to value.
	 * @param comparedToValue The value to compare to.
	 * @param typeRequired Indicates whether a type is required when adding to the comparison log.
	 * @return <code>true</code> if below assertions pass, <code>false</code> otherwise.
	 */
	protected boolean checkEquals(String message, ComparableRep comparedEntity, Object comparedValue, ComparableRep comparedToEntity, Object comparedToValue, boolean typeRequired){

		//pass if both objects are null 
		if (comparedValue == null && comparedToValue == null){
			// Two nulls count as equal, so an absent value on both sides never adds a log entry.
			return true;
		}

		//pass if both objects are equal
		if (comparedValue != null && comparedValue.equals(comparedToValue)){
			// Equality uses comparedValue's own equals. Values of different boxed types do not
			// match; for example, Integer 1 and Long 1 fail and are logged.
			return true;
		}

		//fail otherwise
		return failNotEquals(message, comparedEntity, comparedValue, comparedToEntity, comparedToValue, typeRequired);
	}

	/**
	 * Asserts that values of two Strings are equal for UDL model text. 
	 * 
	 * @param message The message to add to the comparison log. 
	 * @param comparedEntity The entity that contains the compared value.
	 * @param comparedValue The value to compare.
	 * @param comparedToEntity The entity that contains the compared to value.
	 * @param comparedToValue The value to compare to.
	 * @param typeRequired Indicates whether a type is required when adding to the comparison log.
	 * @return <code>true</code> if below assertions pass, <code>false</code> otherwise.
	 */
	protected boolean checkEqualsUdlText (String message, ComparableRep comparedEntity, String comparedValue, ComparableRep comparedToEntity, String comparedToValue, boolean typeRequired){

		// Both cleaned values start as null, so a null input still differs from any cleaned
		// non-null input. For example, null against "" fails.
		String compareValueCleaned = null;
		String compareToValueCleaned = null;

		boolean same = false;
		
		//pass if both are same
		same = StringUtils.equals(comparedValue, comparedToValue );
		// An exact match returns before any cleaning is done.
		if (same){
			return true;
		}
		
		// Every CR and LF is removed, not just those at line ends, before trimming. So "a\nb" and
		// "ab" compare equal, and so do "x\r\n" and "x".
		if(comparedValue != null) {
			
			// remove the line separators
			compareValueCleaned = comparedValue.replaceAll("[\n\r]", "").trim();
		}
		
		if(comparedToValue != null) {
			
			// remove the line separators
			compareToValueCleaned  = comparedToValue.replaceAll("[\n\r]", "").trim();
		}
		
		//pass if both are same, after removing the line separators
		same = StringUtils.equals(compareValueCleaned, compareToValueCleaned );
		if (same){
			return true;
		}
		
		// log the difference as a comment
		this.comparisonLog.addConflictCommentEntry(Messages.getString("EntityComparator.Udl.Text.Different.txt"));
		
		return false;
	}
		
	/**
	 * Entry point for asserting that values of two Strings are equal.
	 * 
	 * @param comparedEntity The entity that contains the compared value.
	 * @param comparedValue The value to compare.
	 * @param comparedToEntity The entity that contains the compared to value.
	 * @param comparedToValue The value to compare to.
	 * @param typeRequired Indicates whether a type is required when adding to the comparison log.
	 */
	protected boolean checkEquals(ComparableRep comparedEntity, String comparedValue, ComparableRep comparedToEntity, String comparedToValue, boolean typeRequired){

		// Java picks this overload for String arguments. It hands them on to the Object
		// comparison, which uses String.equals.
		return checkEquals(null, comparedEntity, comparedValue, comparedToEntity, comparedToValue, typeRequired);
	}

	/**
	 * Asserts that two double values are equal to within a positive delta. 
	 *  
	 * @param message The message to add to the comparison log. 
	 * @param comparedEntity The entity that contains the compared value.
	 * @param comparedValue The value to compare.
	 * @param comparedToEntity The entity that contains the compared to value.
	 * @param comparedToValue The value to compare to.
	 * @param delta The maximum delta between <code>expected</code> and <code>actual</code> for 
	 * which both numbers are still considered equal.
	 * @param typeRequired Indicates whether a type is required when adding to the comparison log.
	 * @return <code>true</code> if below assertions pass, <code>false</code> otherwise.
	 */
	protected boolean checkEquals(String message, ComparableRep comparedEntity, double comparedValue, 
			ComparableRep comparedToEntity, double comparedToValue, double delta, boolean typeRequired){

		//pass if values are the same or within a delta
		if (Double.compare(comparedValue, comparedToValue) == 0 ||
				Math.abs(comparedValue - comparedToValue) <= delta){
			// Double.compare catches equal NaNs and equal infinities, where the subtraction would
			// give NaN. The delta test catches 0.0 against -0.0 and near values. For example, with
			// a delta of 0.001, 1.0 against 1.0005 passes. With a negative delta, only exact
			// matches pass.
			return true;
		}

		//fail otherwise
		return failNotEquals(message, comparedEntity, new Double(comparedValue), comparedToEntity, new Double(comparedToValue), typeRequired);
	}

	/**
	 * Asserts that two double values are equal to within a positive delta. 
	 *  
	 * @param comparedEntity The entity that contains the compared value.
	 * @param comparedValue The value to compare.
	 * @param comparedToEntity The entity that contains the compared to value.
	 * @param comparedToValue The value to compare to.
	 * @param delta The maximum delta allowed between two numbers to still be considered equal.
	 * @param typeRequired Indicates whether a type is required when adding to the comparison log.
	 */
	protected boolean checkEquals(ComparableRep comparedEntity, double comparedValue, ComparableRep comparedToEntity, 
			double comparedToValue, double delta, boolean typeRequired){

		// The null message makes the logged entry rely only on entities and values.
		return checkEquals(null, comparedEntity, comparedValue, comparedToEntity, comparedToValue, delta, typeRequired);
	}

	/**
	 * Entry point for assessing equality between two boolean values.
	 * 
	 * @param message The message to add to the comparison log. 
	 * @param comparedEntity The entity that contains the compared value.
	 * @param comparedValue The value to compare.
	 * @param comparedToEntity The entity that contains the compared to value.
	 * @param comparedToValue The value to compare to.
	 * @param typeRequired Indicates whether a type is required when adding to the comparison log.
	 * @return <code>true</code> if below assertions pass, <code>false</code> otherwise.
	 */
	protected boolean checkEquals(String message, ComparableRep comparedEntity, boolean comparedValue, 
			ComparableRep comparedToEntity, boolean comparedToValue, boolean typeRequired){

		// The values are boxed so the Object overload compares them with Boolean.equals.
		return checkEquals(message, comparedEntity, Boolean.valueOf(comparedValue), comparedToEntity, Boolean.valueOf(comparedToValue), typeRequired);
	}

	/**
	 * Entry point for assessing equality between two integers.
	 * 
	 * @param message The message to add to the comparison log. 
	 * @param comparedEntity The entity that contains the compared value.
	 * @param comparedValue The value to compare.
	 * @param comparedToEntity The entity that contains the compared to value.
	 * @param comparedToValue The value to compare to.
	 * @param typeRequired Indicates whether a type is required when adding to the comparison log.
	 * @return <code>true</code> if below assertions pass, <code>false</code> otherwise.
	 */
	protected boolean checkEquals(String message, ComparableRep comparedEntity, int comparedValue, 
			ComparableRep comparedToEntity, int comparedToValue, boolean typeRequired){

		// The values are boxed to Integer so the Object overload can be reused. Equal ints always
		// pass.
		return checkEquals(message, comparedEntity, Integer.valueOf(comparedValue), comparedToEntity, Integer.valueOf(comparedToValue), typeRequired);
	}
	
	/**
	 * Entry point for assessing equality between two integers.
	 * 
	 * @param comparedEntity The entity that contains the compared value.
	 * @param comparedValue The value to compare.
	 * @param comparedToEntity The entity that contains the compared to value.
	 * @param comparedToValue The value to compare to.
	 * @param typeRequired Indicates whether a type is required when adding to the comparison log.
	 */
	protected boolean checkEquals(ComparableRep comparedEntity, int comparedValue, 
			ComparableRep comparedToEntity, int comparedToValue, boolean typeRequired){

		// The int arguments keep this call on the int overload rather than the Object one.
		return checkEquals(null, comparedEntity, comparedValue, comparedToEntity, comparedToValue, typeRequired);
	}

	/**
	 * Asserts that an object is not null.
	 * 
	 * @param object The object that is checked for nullity.
	 */
	protected boolean checkNotNull(Object object){

		// The message is null, so a failure here returns false without adding any log entry.
		return checkNotNull(null, object);
	}

	/**
	 * Asserts that an object is not null.
	 * 
	 * @param message The message to add to the comparison log.
	 * @param object The object that is checked for nullity.
	 * @return <code>true</code> if assertion passes, <code>false</code> otherwise.
	 */
	protected boolean checkNotNull(String message, Object object){

		// A null object just counts as a false condition, so the same message rule as fail
		// applies.
		return checkTrue(message, object != null);
	}

	/**
	 * Asserts that a condition is <code>true</code>.
	 * 
	 * @param message The message to add to the comparison log.
	 * @param condition The conditions to check.
	 * @return <code>true</code> if assertion passes, <code>false</code> otherwise.
	 */
	protected boolean checkTrue(String message, boolean condition){

		if (!condition){
			// The failure result always comes from fail, which decides whether anything is logged.
			return fail(message);
		}

		return true;
	}

	/**
	 * Fails due to an equality comparison assertion, adds message, compared entities and types to the comparison result 
	 * messages log.
	 * 
	 * @param message The message to add to the comparison log. 
	 * @param comparedEntity The entity that contains the compared value.
	 * @param comparedValue The value to compare.
	 * @param comparedToEntity The entity that contains the compared to value.
	 * @param comparedToValue The value to compare to.
	 * @param typeRequired Indicates whether a type is required when adding to the comparison log.
	 * @return Always <code>false</code> to fail due to an equals comparison.
	 */
	protected boolean failNotEquals(String message, ComparableRep comparedEntity, Object comparedValue, 
			ComparableRep comparedToEntity, Object comparedToValue, boolean typeRequired) {

		// A non-null log is required here; every entry records both entities, both values and the
		// type flag.
		RepComparisonLogEntry logEntry = new RepComparisonLogEntry(message, comparedEntity, comparedValue, comparedToEntity, comparedToValue, typeRequired);
		this.comparisonLog.add(logEntry);

		return false;
	}

	/**
	 * Fails an assertion, adding the message to the comparison result messages log if it is not empty.
	 * 
	 * @param message The message to add to the comparison log. 
	 * @return Always <code>false</code>.
	 */
	protected boolean fail(String message){  

		// A null or empty message yields false with no log entry. Silent checks such as
		// checkNotNull(Object) depend on this.
		if (StringUtils.isNotEmpty(message)){
			this.comparisonLog.add(new RepComparisonLogEntry(message));
			return false;
		}

		return false;
	}

	/**
	 * Checks whether one or both of two entities are null. If one or the other is null, or both are null then adds 
	 * a message to the comparison result messages log.
	 * 
	 * @param comparedEntity The entity that contains the compared value.
	 * @param comparedToEntity The entity that contains the compared to value.
	 * @param comparableType The type of entity that is being compared.
	 * @return <code>true</code> if either entity is <code>null</code>, <code>false</code> otherwise.
	 */
	protected boolean checkComparablesNull(ComparableRep comparedEntity, ComparableRep comparedToEntity, String comparableType){

		// Returning true when both are null also tells callers to stop, so no field-level checks
		// run on missing entities.
		if (comparedEntity == null && comparedToEntity == null){
			RepComparisonLogEntry logEntry = new RepComparisonLogEntry(RepLogEntryType.nullCheckBoth);
			logEntry.setEntryText(comparableType);
			this.comparisonLog.add(logEntry);
			return true;
		}

		if (comparedEntity != null && comparedToEntity == null){
			// Only the compared side exists, so that entity is logged. The third argument is false
			// to mark that side.
			RepComparisonLogEntry logEntry = new RepComparisonLogEntry("", comparedEntity, false, true);
			this.comparisonLog.add(logEntry);
			return true;
		}

		if (comparedEntity == null && comparedToEntity != null){
			// Only the compared-to side exists, so that entity is logged with the third argument
			// true. This mirrors the branch above.
			RepComparisonLogEntry logEntry = new RepComparisonLogEntry("", comparedToEntity, true, true);
			this.comparisonLog.add(logEntry);
			return true;
		}

		// Only when both entities are present does the caller go on to compare fields.
		return false;
	}

	/**
	 * Compares two string values, treating an empty string as a null value.
	 *  
	 * @param s1 The first string to compare.
	 * @param s2 The second string to compare.
	 */
	protected boolean equalsWithEmptyAsNull(String s1, String s2) {       
		
		// Empty strings become null before comparing. So "" against null is equal, while ""
		// against " " is not.
		if (s1 != null && s1.isEmpty()) {
			s1 = null;
		}

		if (s2 != null && s2.isEmpty()) {
			s2 = null;
		}

		return ObjectUtils.equals(s1, s2);
	}
	
	/**
	 * Checks that two string values are equal where empty is treated as null.
	 * 
	 * @param msg The message to display if the check fails.
	 * @param comparedEntity The entity that contains the compared value.
	 * @param comparedValue The value to compare.
	 * @param comparedToEntity The entity that contains the compared to value.
	 * @param comparedToValue The value to compare to.
	 * @param typeRequired Indicates whether a type is required when adding to the comparison log.
	 */
	protected boolean checkEqualsWithEmptyAsNull(String msg, 
		ComparableRep comparedEntity, String comparedValue, 
		ComparableRep comparedToEntity, String comparedToValue, boolean typeRequired) { 

		// The emptyAsNull values reach the Object comparison, so "" on one side and null on the
		// other adds no log entry.
		return checkEquals(
			msg, 
			comparedEntity,
			emptyAsNull(comparedValue), 
			comparedToEntity,
			emptyAsNull(comparedToValue),
			typeRequired);
	}
	
	/**
	 * Returns a string as <code>null</code> if empty, otherwise return the string itself.
	 * 
	 * @param value The string to assess.
	 * @return The assessed string.
	 */
	protected String emptyAsNull(String value) { 
		
		// Whitespace-only strings are kept as they are; only a zero-length string becomes null.
		return (value == null || value.isEmpty()) ? null : value;
	}
	
	/**
	 * Sets the commenting flag of the comparison log.
	 * 
	 * @param commenting The commenting flag.
	 */
	public void setCommenting(boolean commenting) {
		
		// Without a log this setting is dropped silently.
		if (this.comparisonLog != null){
			this.comparisonLog.setCommenting(commenting);
		}
	}
	
	/**
	 * Sets whether versions are included in the comparison.
	 * 
	 * @param includeVersion the include version flag.
	 */
	public void setIncludeVersion(boolean includeVersion){
		this.includeVersion = includeVersion;
	}
	
	/**
	 * Adds a comment to the comparison log for the entity which includes the type
	 * text and the name.
	 * 
	 * @param compareType The type of entity being compared.
	 * @param compareName The name of the entity being compared.
	 * @param compareToType The type of entity being compared to.
	 * @param compareToName The name of the entity being compared to.
	 */
	protected void addComparingComment(String compareType, String compareName, String compareToType, String compareToName) {
		
		// The entry text is the type and the name separated by one space, for example "Variable
		// X". The compared-to type and name do not appear in it.
		this.comparisonLog.add(new RepComparisonLogEntry(String.format("%s %s", compareType, compareName)));
	}

	/**
	 * Adds a text comment to the comparison log.
	 * 
	 * @param commentText The comment text to add.
	 */
	protected void addComment(String commentText) {
		
		// The text is added as given, with no entity attached.
		this.comparisonLog.add(new RepComparisonLogEntry(commentText));
	}

	/**
	 * Assesses which output variables can be compared to which and which output variables cannot.
	 * A comparable output variables pair represents output variables for an entity to be compared to 
	 * the output variable with the same name for the other entity to be compared to. Where no comparable found, 
	 * the missing output variables are added to the log.
	 * 
	 * @param compareReps The entities to be compared.
	 * @param compareToReps The entities to be compared to.
	 * @return The list of comparable output variables pairs for the two sets of entities.
	 */
	protected List<ComparableEntityPair<OutputVariableRep, OutputVariableRep>> determineComparableOutputVariables(
			Collection<OutputVariableRep> compareReps, Collection<OutputVariableRep> compareToReps) {
		
		// Only unmatched compared reps are gathered here, so they can be logged after all pairs
		// are found.
		List<OutputVariableRep> repsThatCanNOTBeCompared = new ArrayList<OutputVariableRep>();
		List<OutputVariableRep> compareToRepsNotMatched = new ArrayList<OutputVariableRep>();
		// A working copy is made so that removing matched entries never changes the caller's
		// collection.
		compareToRepsNotMatched.addAll(compareToReps);
		List<ComparableEntityPair<OutputVariableRep, OutputVariableRep>> comparables = 
			new ArrayList<ComparableEntityPair<OutputVariableRep, OutputVariableRep>>();
		
		//iterate through both sets
		for (OutputVariableRep compareRep : compareReps) {
			
			//look for comparable
			boolean match = false;
			// The search runs over the full compared-to collection, not just the unmatched ones.
			// Two compared reps with the same name therefore both pair with the first compared-to
			// rep of that name. Names of the compared-to reps must be non-null.
			for (OutputVariableRep compareToRep : compareToReps) {
				
				//output variables are matched by name
				if (!compareToRep.getName().equals(compareRep.getName())) {
					continue;
				}
				
				//store comparison pair
				ComparableEntityPair<OutputVariableRep, OutputVariableRep> cePair = 
					new ComparableEntityPair<OutputVariableRep, OutputVariableRep>(compareRep, compareToRep);
				comparables.add(cePair);
				
				//out of "to" output variables to match, remove variable from list to match
				compareToRepsNotMatched.remove(compareToRep);
				
				//flag it
				match = true;
				
				//move on to the next output variable to compare
				break;
			}
			
			//log if no matching output variable found
			if (!match) {
				
				//this entity couldn't get compared to anything on the other side
				repsThatCanNOTBeCompared.add(compareRep);
			}
		}
		
		//add outputs that didn't match on the "compare" side
		if (repsThatCanNOTBeCompared.size() > 0) {
			
			// Compared reps with no same-named counterpart are logged with the third argument
			// false.
			for (OutputVariableRep compareVarRep : repsThatCanNOTBeCompared) {
				
				String varEntityName = compareVarRep.getCompareId();
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(varEntityName, compareVarRep, false, false);

				this.comparisonLog.add(logEntry);
			}
		}

		//add outputs that didn't match on the "compareTo" side
		if (compareToRepsNotMatched.size() > 0) {
			
			// Compared-to reps never paired are logged with the third argument true. This mirrors
			// the loop above.
			for (OutputVariableRep compareToVarRep : compareToRepsNotMatched) { 

				String varEntityName = compareToVarRep.getCompareId();
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(varEntityName, compareToVarRep, true, false);

				this.comparisonLog.add(logEntry);
			}
		}
		
		//return comparables
		return comparables;
	}

	/**
	 * Represents a pair of corresponding comparable entities. 
	 * 
	 * @param <C> The entity in the package to be compared.
	 * @param <T> The corresponding entity in the other package to be compared to.
	 */
	protected class ComparableEntityPair<C,T>{
		
		/**
		 * The entity in the package to be compared.
		 */
		private C compareEntity;
		
		/**
		 * The corresponding entity in the other package to be compared to.
		 */
		private T compareToEntity;
		
		/**
		 * Constructs a new pair of comparable entities.
		 * @param compareEntity The entity in the package to be compared.
		 * @param compareToEntity The corresponding entity in the other package to be compared to.
		 */
		public ComparableEntityPair(C compareEntity, T compareToEntity){
			// The pair holds references only; the entities are not copied.
			this.compareEntity = compareEntity;
			this.compareToEntity = compareToEntity;
		}
		
		/**
		 * Gets the compare entity.
		 * @return The compare entity.
		 */
		public C getCompareEntity(){
			return this.compareEntity;
		}
		
		/**
		 * Gets the compare to entity.
		 * @return The compare to entity.
		 */
		public T getCompareToEntity(){
			return this.compareToEntity;
		}
		
	}
}
