package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Provides common methods for deep comparison of objects.
 * <p>
 * Sub-classes will be typically extend a REP or entity type by adding methods to compare child lists, arrays, or maps, reading
 * through the list, converting the objects at each position being compared, and calling a similar method to compare those child
 * entities, which in turn call a lower level than themselves until the deep compare has exhausted all levels.
 */

public abstract class BaseRepComparator
{
   /**
    * Either created by the two-name constructor or passed in by a parent. When passed in, parent
    * and child comparators append to the same log.
    */
   protected RepComparisonLog<RepComparisonLogEntry> comparisonLog;
   protected String compareEntityName;
   protected String compareToEntityName;
   protected boolean includeVersion = false;
   protected Map<String, PackageContentComparator> packageContentComparatorsMap;
   protected FunctionSetComparator functionSetComparator;

   /**
    * Constructor.
    */

   public BaseRepComparator()
   {
   }

   /**
    * Constructor.
    *
    * @param compareEntityName String which may be used to name the entity being compared.
    * @param compareToEntityName String which may be used to name the entity being compared to.
    */

   public BaseRepComparator(String compareEntityName, String compareToEntityName)
   {
      // This is the only constructor that creates its own log. The no-argument and log-only
      // constructors leave the entity names null, and the no-argument one also leaves
      // comparisonLog null.
      this.compareEntityName = compareEntityName;
      this.compareToEntityName = compareToEntityName;
      comparisonLog = new RepComparisonLog<RepComparisonLogEntry>(compareEntityName, compareToEntityName);
   }

   /**
    * Constructor.
    *
    * @param comparisonLog a RepComparisonLog<RepComparisonLogEntry> to be used by this comparator
    */

   public BaseRepComparator(RepComparisonLog<RepComparisonLogEntry> comparisonLog)
   {
      // The entity names stay null here. Subclasses that forward compareEntityName to child
      // comparators will pass null along.
      this.comparisonLog = comparisonLog;
   }

   /**
    * Constructor.
    *
    * @param comparisonLog a RepComparisonLog<RepComparisonLogEntry> to be used by this comparator
    * @param compareEntityName String which may be used to name the entity being compared.
    * @param compareToEntityName String which may be used to name the entity being compared to.
    */

   public BaseRepComparator
      (
         RepComparisonLog<RepComparisonLogEntry> comparisonLog,
         String compareEntityName,
         String compareToEntityName
      )
   {
      this.comparisonLog = comparisonLog;
      this.compareEntityName = compareEntityName;
      this.compareToEntityName = compareToEntityName;
   }

   /**
    * Returns the comparisonLog instance variable.
    *
    * @return the comparisonLog instance variable
    */

   public RepComparisonLog<RepComparisonLogEntry> getComparisonLog()
   {
      return comparisonLog;
   }

   /**
    * Clears the comparison log.
    */

   public void resetComparisonLog()
   {
      // Guarded because the no-argument constructor leaves comparisonLog null. Most other methods
      // do not guard and would throw.
      if(comparisonLog != null)
      {
         comparisonLog.clear();
      }
   }

   protected String getCompareType(ComparableRep compareRep)
   {
      return ComparableRepData.getCompareType(compareRep);
   }

   protected String getNamedCompareType(ComparableRep compareRep)
   {
      return ComparableRepData.getNamedCompareType(compareRep);
   }

   protected String getLocalizedEnumString(Enum enumeration)
   {
      // A null enum maps to null so that checkEquals can treat two unset enums as equal.
      if (enumeration == null)
      {
         return null;
      }
      return(Messages.getDbString(enumeration));
   }

   protected String getLocalizedBooleanString(boolean booleanValue)
   {
      if(booleanValue)
      {
         return Messages.getString("EntityComparator.Boolean.True.txt");
      }
      else
      {
         return Messages.getString("EntityComparator.Boolean.False.txt");
      }
   }

   /**
    * Compares two objects that are children of entities, and if not equal, logs an entry in the comparison log.
    * <p>
    * This is a convenience method where the name of the attribute is not needed as a part of the comparison log entry message.
    * In this case, that part of the comparison log entry will be blank.
    *
    * @param comparedEntity the entity being compared. If the values are not equal, the compareType and id of this object will
    *       be given in the entry.
    * @param comparedValue the value for comparedEntity to be compared
    * @param comparedToEntity the entity being compared to. If the values are not equal, the compareType and id of this object
    *       will be given in the entry.
    * @param comparedToValue the value for comparedToEntity to be compared
    * @param includeNamedType if true, the named compare type is included in a log entry; if false, the compare type
    */

   protected void checkEquals
      (
         ComparableRep comparedEntity,
         Object comparedValue,
         ComparableRep comparedToEntity,
         Object comparedToValue,
         boolean includeNamedType
      )
   {
      // Delegates with a null message, so the entry has no attribute name. The boolean result is
      // dropped because this overload is void.
      checkEquals
      (
         null,
         comparedEntity,
         comparedValue,
         comparedToEntity,
         comparedToValue,
         includeNamedType
      );
   }   //End checkEquals()


   /**
    * Compares two objects that are children of entities, and if not equal, logs an entry in the comparison log.
    *
    * @param message a String which, if not null, will "describe" in the entry which attribute in the parent object is different.
    * @param comparedEntity the entity being compared. If the values are not equal, the compareType and id of this object will be
    *       given in the entry.
    * @param comparedValue the value for comparedEntity to be compared
    * @param comparedToEntity the entity being compared to. If the values are not equal, the compareType and id of this object
    *       will be given in the entry.
    * @param comparedToValue the value for comparedToEntity to be compared
    * @param includeNamedType if true, the named compare type is included in a log entry; if false, the compare type
    */

   protected boolean checkEquals
      (
         String message,
         ComparableRep comparedEntity,
         Object comparedValue,
         ComparableRep comparedToEntity,
         Object comparedToValue,
         boolean includeNamedType
      )
   {
      //If both compared values are null, then they should be considered equal for the purposes of this
      //method.
      if(comparedValue == null && comparedToValue == null)
      {
         // Two nulls are equal. A null on only one side falls through to failNotEquals, so a value
         // against null is always logged.
         return true;
      }
      // Relies on comparedValue.equals. Mixed types, such as an Integer against a Long, are
      // unequal even when the numbers match.
      if(comparedValue != null && comparedValue.equals(comparedToValue))
      {
         return true;
      }
      return (failNotEquals(message,
                            comparedEntity,
                            comparedValue,
                            comparedToEntity,
                            comparedToValue,
                            includeNamedType));
   }


   /**
    * A special-case version that handles UDL text comparison, by first trying normal comparison and failing that, then a cleaned
    * up version without CR/LF characters and leading and trailing whitespace.
    * <p>
    * If both versions fail, then a conflict comment is logged. This method is ONLY to be used for a select set of UDL compares,
    * all other compares should use checkEquals.
    *
    * @param conflictComment String giving full text of the conflict err message
    * @param comparedEntity the entity being compared
    * @param comparedValue the value for comparedEntity to be compared
    * @param comparedToEntity the entity being compared to
    * @param comparedToValue the value for comparedToEntity to be compared
    * @param includeNamedType if true, the named compare type is included in a log entry; if false, the compare type
    */

   protected boolean checkEqualsUdlText
      (
         String conflictComment,
         ComparableRep comparedEntity,
         String comparedValue,
         ComparableRep comparedToEntity,
         String comparedToValue,
         boolean includeNamedType
      )
   {
      // Two nulls are equal here. A null against "" is not equal, even after cleaning, because
      // cleaning leaves null as null.
      boolean same = StringUtils.equals(comparedValue, comparedToValue);
      if (same)
      {
         return (true);
      }
      String compareValueCleaned = null;
      if (comparedValue != null)
      {
         // Removes every CR and LF, including those inside the text, and then trims. So "a\r\nb "
         // and "ab" are equal, but "a b" and "ab" are not.
         compareValueCleaned = comparedValue.replaceAll("[\n\r]", "").trim();
      }
      String compareToValueCleaned = null;
      if (comparedToValue != null)
      {
         compareToValueCleaned = comparedToValue.replaceAll("[\n\r]", "").trim();
      }
      same = StringUtils.equals(compareValueCleaned, compareToValueCleaned);
      if (same)
      {
         return (true);
      }
      // Unlike checkEquals, this logs the caller's full conflict text rather than an entry built
      // from the entities and values.
      comparisonLog.addConflictCommentEntry(conflictComment);
      return (false);
   }


   /**
    * Compares two String values that are children of entities, and if not equal, logs an entry in the comparison log.
    * <p>
    * This is a convenience method where the name of the attribute is not needed as a part of the comparison log entry message.
    * In this case, that part of the comparison log entry will be blank.
    *
    * @param comparedEntity the entity being compared. If the values are not equal, the compareType and id of this object will be
    *       given in the entry.
    * @param comparedValue the value for comparedEntity to be compared
    * @param comparedToEntity the entity being compared to. If the values are not equal, the compareType and id of this object
    *       will be given in the entry.
    * @param comparedToValue the value for comparedToEntity to be compared
    * @param includeNamedType if true, the named compare type is included in a log entry; if false, the compare type
    */

   protected boolean checkEquals
      (
         ComparableRep comparedEntity,
         String comparedValue,
         ComparableRep comparedToEntity,
         String comparedToValue,
         boolean includeNamedType
      )
   {
      return checkEquals
         (
            null,
            comparedEntity,
            comparedValue,
            comparedToEntity,
            comparedToValue,
            includeNamedType
         );
   }   //End checkEquals()

   /**
    * Compares two double values that are children of entities, and if they differ by more than delta, logs an entry in the
    * comparison log.
    *
    * @param message a String which, if not null, will "describe" in the entry which attribute in the parent object is different.
    * @param comparedEntity the entity being compared. If the values are not equal, the compareType and id of this object will be
    *       given in the entry.
    * @param comparedValue the value for comparedEntity to be compared
    * @param comparedToEntity the entity being compared to. If the values are not equal, the compareType and id of this object
    *       will be given in the entry.
    * @param comparedToValue the value for comparedToEntity to be compared
    * @param delta allowed range between the two values
    * @param includeNamedType if true, the named compare type is included in a log entry; if false, the compare type
    */

   protected boolean checkEquals
      (
         String message,
         ComparableRep comparedEntity,
         double comparedValue,
         ComparableRep comparedToEntity,
         double comparedToValue,
         double delta,
         boolean includeNamedType
      )
   {
      // Double.compare treats NaN as equal to NaN, which the subtraction test below cannot do. It
      // also treats 0.0 and -0.0 as different, so the delta test catches that case.
      if(Double.compare(comparedValue, comparedToValue) == 0)
      {
         return true;
      }
      else if (Math.abs(comparedValue - comparedToValue) <= delta)
      {
         return true;
      }
      else
      {
         return (failNotEquals(message,
                               comparedEntity,
                               new Double(comparedValue),
                               comparedToEntity,
                               new Double(comparedToValue),
                               includeNamedType));
      }
   }


   /**
    * Compares two double values that are children of entities, and if they differ by more than delta, logs an entry in the
    * comparison log.
    * <p>
    * This is a convenience method where the name of the attribute is not needed as a part of the comparison log entry message.
    * In this case, that part of the comparison log entry will be blank.
    *
    * @param comparedEntity the entity being compared. If the values are not equal, the compareType and id of this object will be
    *       given in the entry.
    * @param comparedValue the value for comparedEntity to be compared
    * @param comparedToEntity the entity being compared to. If the values are not equal, the compareType and id of this object
    *       will be given in the entry.
    * @param comparedToValue the value for comparedToEntity to be compared
    * @param delta allowed range between the two values
    * @param includeNamedType if true, the named compare type is included in a log entry; if false, the compare type
    */

   protected boolean checkEquals
      (
         ComparableRep comparedEntity,
         double comparedValue,
         ComparableRep comparedToEntity,
         double comparedToValue,
         double delta,
         boolean includeNamedType
      )
   {
      return checkEquals
         (
            null,
            comparedEntity,
            comparedValue,
            comparedToEntity,
            comparedToValue,
            delta,
            includeNamedType
         );
   }   //End checkEquals()


   /**
    * Compares two boolean values that are children of entities, and if not equal, logs an entry in the comparison log. The
    * message parm is used to describe in the entry which attribute in the parent object is different.
    *
    * @param message a String which, if not null, will "describe" in the entry which attribute in the parent object is different.
    * @param comparedEntity the entity being compared. If the values are not equal, the compareType and id of this object will be
    *       given in the entry.
    * @param comparedValue the value for comparedEntity to be compared
    * @param comparedToEntity the entity being compared to. If the values are not equal, the compareType and id of this object
    *       will be given in the entry.
    * @param comparedToValue the value for comparedToEntity to be compared
    * @param includeNamedType if true, the named compare type is included in a log entry; if false, the compare type
    */

   protected boolean checkEquals
      (
         String message,
         ComparableRep comparedEntity,
         boolean comparedValue,
         ComparableRep comparedToEntity,
         boolean comparedToValue,
         boolean includeNamedType
      )
   {
      // Boxing sends booleans through the Object path, so unequal values are logged by
      // failNotEquals.
      return
         checkEquals
         (
            message,
            comparedEntity,
            Boolean.valueOf(comparedValue),
            comparedToEntity,
            Boolean.valueOf(comparedToValue),
            includeNamedType
         );
   }   //End checkEquals()


   /**
    * Compares two int values that are children of entities, and if not equal, logs an entry in the comparison log. The message
    * parm is used to describe in the entry which attribute in the parent object is different.
    *
    * @param message a String which, if not null, will "describe" in the entry which attribute in the parent object is different.
    * @param comparedEntity the entity being compared. If the values are not equal, the compareType and id of this object will be
    *       given in the entry.
    * @param comparedValue the value for comparedEntity to be compared
    * @param comparedToEntity the entity being compared to. If the values are not equal, the compareType and id of this object
    *       will be given in the entry.
    * @param comparedToValue the value for comparedToEntity to be compared
    * @param includeNamedType if true, the named compare type is included in a log entry; if false, the compare type
    */

   protected boolean checkEquals
      (
         String message,
         ComparableRep comparedEntity,
         int comparedValue,
         ComparableRep comparedToEntity,
         int comparedToValue,
         boolean includeNamedType
      )
   {
      return
         checkEquals
         (
            message,
            comparedEntity,
            Integer.valueOf(comparedValue),
            comparedToEntity,
            Integer.valueOf(comparedToValue),
            includeNamedType
         );
   }   //End checkEquals()

   /**
    * Compares two int values that are children of entities, and if not equal, logs an entry in the comparison log.
    * <p>
    * This is a convenience method where the name of the attribute is not needed as a part of the comparison log entry message.
    * In this case, that part of the comparison log entry will be blank.
    *
    * @param comparedEntity the entity being compared. If the values are not equal, the compareType and id of this object will be
    *       given in the entry.
    * @param comparedValue the value for comparedEntity to be compared
    * @param comparedToEntity the entity being compared to. If the values are not equal, the compareType and id of this object
    *       will be given in the entry.
    * @param comparedToValue the value for comparedToEntity to be compared
    * @param includeNamedType if true, the named compare type is included in a log entry; if false, the compare type
    */

   protected boolean checkEquals
      (
         ComparableRep comparedEntity,
         int comparedValue,
         ComparableRep comparedToEntity,
         int comparedToValue,
         boolean includeNamedType
      )
   {
      return
         checkEquals
         (
            null,
            comparedEntity,
            comparedValue,
            comparedToEntity,
            comparedToValue,
            includeNamedType
         );
   }   //End checkEquals()

   /**
    * Checks that an object reference is not null, and if it is null, fails without a log entry message.
    *
    * @param comparedValue the value to be compared to null
    */

   protected boolean checkNotNull(Object comparedValue)
   {
      // Without a message, fail writes nothing, so the caller decides what to log.
      return checkNotNull(null, comparedValue);
   }   //End checkNotNull()


   /**
    * Checks that an object reference is not null, and if it is null and a non-empty message is given, logs an entry in the
    * comparison log.
    *
    * @param attribute a String which, if not empty, will "describe" in the entry which attribute in the parent object is null.
    * @param comparedValue the value to be compared to null
    */

   protected boolean checkNotNull(String attribute, Object comparedValue)
   {
      // Only logs when the attribute is non-empty. Returns false for a null value either way.
      return(checkTrue(attribute, comparedValue != null));
   }   //End checkNotNull()


   /**
    * Compares a condition to true, and if false, then logs an entry in the comparison log.
    *
    * @param message if not empty, the log entry will describe the condition that is false
    * @param condition the condition to to be compared to true
    * @return true if condition is true; false if false (while also logging a failure)
    */

   protected boolean checkTrue(String message, boolean condition)
   {
      if(!condition)
      {
         return(fail(message));
      }
      else
      {
         return(true);
      }
   }   //End checkTrue()

   /**
    * Makes a log entry for a failure, for conditions other than what is covered by the check methods above.
    *
    * @param message if not empty, the log entry will describe the condition that is false
    * @return always false
    */

   protected boolean fail(String message)
   {
      // An empty or null message returns false without writing an entry.
      if(StringUtils.isNotEmpty(message))
      {
         comparisonLog.add(new RepComparisonLogEntry(message));
      }
      return(false);
   }   //End fail()

   /**
    * Logs a failure when two objects that are children of entities are tested for equality and are found to be not equal.
    *
    * @param attribute if not null, the comparison log entry text will identify the name of the attribute being compared
    * @param comparedEntity the entity being compared
    * @param comparedValue the value for the attribute of compareEntity being compared
    * @param comparedToEntity the entity being compared to
    * @param comparedToValue the value for the attribute of comparedToEntity being compared
    * @param includeNamedType if true, the named compare type is included in a log entry; if false, the compare type
    * @return a boolean false value
    */

   protected boolean failNotEquals
      (
         String attribute,
         ComparableRep comparedEntity,
         Object comparedValue,
         ComparableRep comparedToEntity,
         Object comparedToValue,
         boolean includeNamedType
      )
   {
      // Returns false so callers can write "return failNotEquals(...)" as their mismatch result.
      RepComparisonLogEntry logEntry =
         new RepComparisonLogEntry
         (
            attribute,
            comparedEntity,
            comparedValue,
            comparedToEntity,
            comparedToValue,
            includeNamedType
         );
      comparisonLog.add(logEntry);
      return(false);
   }   //End failNotEquals()


   /**
    * Checks two objects that extend ComparableRep for null. If both or only one is null, a comparison log entry is written and a
    * value of true is returned. If neither is null, a value of false is returned, leaving it up to the calling method to do the
    * actual comparisons. This method should typically be the first statement in a compareEntities method.
    * <p>
    * If both objects are null, then a name must be provided, because it is used in the comparison log entry. It is OK to pass a
    * null value for this parameter when both objects are not null, because the name is not used in that case.
    *
    * @param comparedEntity the entity being compared
    * @param comparedToEntity the entity being compared to
    * @param comparableType a String giving a name for the entity, to be used it in a null vs. null message.
    * @return true if no further comparison should be performed by the caller
    */

   protected boolean checkComparablesNull
      (
         ComparableRep comparedEntity,
         ComparableRep comparedToEntity,
         String comparableType
      )
   {
      // Checks both-null first, so each case below can assume at least one side is set. A true
      // result means stop comparing. That includes both-null, which is not a difference in
      // content.
      if ((comparedEntity == null) && (comparedToEntity == null))
      {
         RepComparisonLogEntry logEntry =
            new RepComparisonLogEntry(RepLogEntryType.nullCheckBoth);
         // comparableType is used only here, so callers may pass null when they know at least one
         // side is set.
         logEntry.setEntryText(comparableType);
         comparisonLog.add(logEntry);
         return(true);
      }
      if ((comparedEntity != null) && (comparedToEntity == null))
      {
         RepComparisonLogEntry logEntry =
            new RepComparisonLogEntry("", comparedEntity, false, true);
         comparisonLog.add(logEntry);
         return(true);
      }
      if ((comparedEntity == null) && (comparedToEntity != null))
      {
         RepComparisonLogEntry logEntry =
            new RepComparisonLogEntry("", comparedToEntity, true, true);
         comparisonLog.add(logEntry);
         return(true);
      }
      return(false);
   }


   /**
    * Compares to strings, but equates the null and empty string values.
    * <p>
    * The two strings are first cleaned (empty strings are turned to null values), and then
    * {@link org.apache.commons.lang.ObjectUtils#equals(Object, Object)} is called to do
    * the actual compare.
    *
    * @param s1 the first string
    * @param s2 the second string
    *
    * @return the overall compare status -- null and empty strings are considered the same
    */

   protected boolean equalsWithEmptyAsNull(String s1, String s2)
   {
      // Empty becomes null, so null, "" and null/"" pairs compare equal. Whitespace-only strings
      // stay as they are and do not match "".
      if (s1 != null && s1.isEmpty())
      {
         s1 = null;
      }
      if (s2 != null && s2.isEmpty())
      {
         s2 = null;
      }
      return ObjectUtils.equals(s1, s2);
   }


   protected boolean checkEqualsWithEmptyAsNull
      (
         String msg,
         ComparableRep comparedEntity,
         String comparedValue,
         ComparableRep comparedToEntity,
         String comparedToValue,
         boolean includeNamedType
      )
   {
      // Normalizing before delegation makes "" against null pass the both-null rule in
      // checkEquals, and a mismatch entry shows null in place of "".
      return checkEquals
         (
            msg,
            comparedEntity,
            emptyAsNull(comparedValue),
            comparedToEntity,
            emptyAsNull(comparedToValue),
            includeNamedType
         );
   }  // End checkEqualsWithEmptyAsNull()


   protected String emptyAsNull(String value)
   {
      return ((value != null && !value.isEmpty()) ? value : null);
   }  // End emptyAsNull()


   /**
    * Applies the commenting setting to the comparison log, if there is one.
    *
    * @param commenting boolean set to true if commenting is desired in the log
    */

   public void setCommenting(boolean commenting)
   {
      // Does nothing when there is no log, for instance after the no-argument constructor.
      if(comparisonLog != null)
      {
         comparisonLog.setCommenting(commenting);
      }
   }   //End setCommenting()

   /**
    * Set version comment on and off.
    *
    * @param includeVersion true if version comments should be included; false if not
    */

   public void setIncludeVersion(boolean includeVersion)
   {
      this.includeVersion = includeVersion;
   }  // End setIncludeVersion()


   protected void addComparingComment(String compareType, String compareName, String compareToType, String compareToName)
   {
      // compareToType and compareToName are accepted but never written. The entry reads "type
      // name" for the compare side only.
      comparisonLog.add(new RepComparisonLogEntry(String.format("%s %s", compareType, compareName)));
   }  // End addComparingComment()


   protected void addComment(String commentText)
   {
      comparisonLog.add(new RepComparisonLogEntry(commentText));
   }  // End addComment()


   /**
    * Finds pairs of OutputVariableRep's that have the same names, and flags as not matched those in a list that cannot be matched
    * by name.
    *
    * @param compareReps Collection of OutputVariableRep's from first object being compared
    * @param compareToReps Collection of OutputVariableRep's from second object being compared
    *
    * @return List of pairs of OutputVariableRep's, where each pair has the same name
    */

   protected List<ComparableEntityPair<OutputVariableRep, OutputVariableRep>> determineComparableOutputVariables
      (
         Collection<OutputVariableRep> compareReps,
         Collection<OutputVariableRep> compareToReps
      )
   {
      // The same name pairing as for metrics programs: first match by exact name, with a null name
      // on a compareTo element throwing. Unlike the metrics-program and output-variable entries,
      // these entries use the four-argument constructor.
      List<OutputVariableRep> repsThatCanNOTBeCompared = new ArrayList<OutputVariableRep>();
      List<OutputVariableRep> compareToRepsNotMatched = new ArrayList<OutputVariableRep>();
      // A copy, because matched entries are removed while compareToReps is being iterated.
      compareToRepsNotMatched.addAll(compareToReps);
      List<ComparableEntityPair<OutputVariableRep, OutputVariableRep>> comparables =
         new ArrayList<ComparableEntityPair<OutputVariableRep, OutputVariableRep>>();

      for (OutputVariableRep compareRep : compareReps)
      {
         boolean match = false;
         for (OutputVariableRep compareToRep : compareToReps)
         {
            if (!compareToRep.getName().equals(compareRep.getName()))
            {
               continue;
            }
            ComparableEntityPair<OutputVariableRep, OutputVariableRep> cePair =
               new ComparableEntityPair<OutputVariableRep, OutputVariableRep>(compareRep, compareToRep);
            comparables.add(cePair);
            // Removal uses equals. If OutputVariableRep defines equality by value, this may remove
            // an equal element rather than this one.
            compareToRepsNotMatched.remove(compareToRep);
            match = true;
            break;
         }
         if (!match)
         {
            repsThatCanNOTBeCompared.add(compareRep);
         }
      }

      if (repsThatCanNOTBeCompared.size() > 0)
      {
         for (OutputVariableRep compareVarRep : repsThatCanNOTBeCompared)
         {
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(compareVarRep.getCompareId(), compareVarRep, false, false);
            comparisonLog.add(logEntry);
         }
      }
      if (compareToRepsNotMatched.size() > 0)
      {
         for (OutputVariableRep compareToVarRep : compareToRepsNotMatched)
         {
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(compareToVarRep.getCompareId(), compareToVarRep, true, false);
            comparisonLog.add(logEntry);
         }
      }

      return comparables;
   }  // End determineComparableOutputVariables()


   /**
    * Make the PackageContentComparators Map available to all comparator classes.
    *
    * @param packageContentComparatorsMap map of package content comparators
    */

   public void setPackageContentComparatorsMap(Map<String, PackageContentComparator> packageContentComparatorsMap)
   {
      this.packageContentComparatorsMap = packageContentComparatorsMap;
   } // End set


   /**
    * Make the FunctionSetComparators available to all comparator classes.
    *
    * @param functionSetComparator the function set comparator
    */

   public void setFunctionSetComparator(FunctionSetComparator functionSetComparator)
   {
      this.functionSetComparator = functionSetComparator;
   } // End set


   /**
    * Generic pair of entities being compared to each other, one with "compare" type, one with a "compareTo" type
    */

   protected class ComparableEntityPair<C, T>
   {
      private C compareEntity;
      private T compareToEntity;

      /**
       * Holds the two sides of one pairing. Either side may be null, because the constructor does
       * not check.
       */
      public ComparableEntityPair(C compareEntity, T compareToEntity)
      {
         this.compareEntity = compareEntity;
         this.compareToEntity = compareToEntity;
      }

      public C getCompareEntity()
      {
         return compareEntity;
      }

      public T getCompareToEntity()
      {
         return compareToEntity;
      }
   }

   protected class IndexedComparableEntityPair<C, T>
   {
      private int index;
      private C compareEntity;
      private T compareToEntity;

      /**
       * This constructor leaves index at 0, which cannot be told apart from an explicit index of
       * 0.
       */
      public IndexedComparableEntityPair(C compareEntity, T compareToEntity)
      {
         this.compareEntity = compareEntity;
         this.compareToEntity = compareToEntity;
      }

      public IndexedComparableEntityPair(int index, C compareEntity, T compareToEntity)
      {
         this.index = index;
         this.compareEntity = compareEntity;
         this.compareToEntity = compareToEntity;
      }

      public C getCompareEntity()
      {
         return compareEntity;
      }

      public T getCompareToEntity()
      {
         return compareToEntity;
      }

      public int getIndex()
      {
         return index;
      }
   }

}  // End class BaseRepComparator
