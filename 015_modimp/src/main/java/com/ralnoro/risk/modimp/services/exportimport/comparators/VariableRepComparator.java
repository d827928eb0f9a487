package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.model.reps.VariableRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;

/**
 * Comparator for two {@link VariableRep} entities
 */
public class VariableRepComparator extends BaseRepComparator {

	// instance vars
	private VariableRep compareRep;
	private VariableRep compareToRep;

	/**
	 * primary constructor
	 * 
	 * @param comparisonLog a {@link RepComparisonLog} to append new log entries with compare results to
	 * @param compareEntityName string name of the entity being compared from
	 * @param compareToEntityName string name of the entity being compared to
	 */
	public VariableRepComparator(RepComparisonLog<RepComparisonLogEntry> comparisonLog, String compareEntityName,
			String compareToEntityName) {
		super(comparisonLog, compareEntityName, compareToEntityName);
	}

	/**
	 * Compare the two given Reps
	 * 
	 * @param compareRep Rep to compare from
	 * @param compareToRep Rep values to compare to
	 */
	public void compareReps(VariableRep compareRep, VariableRep compareToRep) {
		this.compareRep = compareRep;
		this.compareToRep = compareToRep;
		compareEntities();
	}

	/**
	 * Internal compare method to compare internal entities.
	 * <p>
	 * The {@link #compareRep} and {@link #compareToRep} entities are the ones used for all data value access
	 */
	private void compareEntities() {
		// compare/validate null values
		boolean comparablesNull = checkComparablesNull(compareRep, compareToRep,
				Messages.getString("ComparableRep.Variable.txt")); //$NON-NLS-1$
		// Null reps are reported by checkComparablesNull; going further would dereference a null
		// rep.
		if (comparablesNull) {
			return;
		}

		// compare the variable type
		VarType varType = compareRep.getVariableType();
		// The type is compared as localized enum text, so the log shows readable names and equal
		// types still match.
		boolean isSameVarType = checkEquals(Messages.getString("EntityComparator.Variable.Type.fmt"), compareRep, //$NON-NLS-1$
				getLocalizedEnumString(varType), compareToRep,
				getLocalizedEnumString(compareToRep.getVariableType()), true);
		// continue if varTypes match
		if (!isSameVarType) {
			// Every later attribute depends on the variable type, so a type mismatch stops the
			// comparison and no other differences are reported, not even the global flag.
			return;
		}
		// compare general attributes
		checkEquals(Messages.getString("EntityComparator.Variable.Name.fmt"), compareRep, compareRep.getName(), //$NON-NLS-1$
				compareToRep, compareToRep.getName(), true);
		// Data type is compared as localized enum text, like the variable type.
		checkEquals(Messages.getString("EntityComparator.Variable.DataType.fmt"), compareRep, //$NON-NLS-1$
				getLocalizedEnumString(compareRep.getDataType()), compareToRep,
				getLocalizedEnumString(compareToRep.getDataType()), true);
		// round both coefficient values before comparing
		if (compareToRep.getCoefficient() != null && compareRep.getCoefficient() != null) {
			// Coefficients are rounded on both sides first, so values that differ only past the
			// rounding precision of SQLHelper.roundBigDecimal count as equal.
			checkEquals(Messages.getString("EntityComparator.Variable.Coefficient.fmt"), compareRep, //$NON-NLS-1$
					SQLHelper.roundBigDecimal(compareRep.getCoefficient()), compareToRep,
					SQLHelper.roundBigDecimal(compareToRep.getCoefficient()), true);
		} else if (compareToRep.getCoefficient() == null && compareRep.getCoefficient() != null) {
			// compare coeficient exists but compare to value is null
			RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
					MessageFormat.format(Messages.getString("EntityComparator.Variable.VarCoefficient.fmt"), //$NON-NLS-1$
							compareRep.getName()),
					compareRep, false, false);
			// Coefficient only on the compare side; includeNamedType false, so the plain compare
			// type is logged.
			comparisonLog.add(logEntry);
		} else if (compareRep.getCoefficient() == null && compareToRep.getCoefficient() != null) {
			// Coefficient only on the compare-to side; the message still uses the compare rep's
			// name, which matches because names were compared above. When both are null nothing is
			// logged.
			RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
					MessageFormat.format(Messages.getString("EntityComparator.Variable.VarCoefficient.fmt"), //$NON-NLS-1$
							compareRep.getName()),
					compareToRep, true, false);
			comparisonLog.add(logEntry);
		}

		// compare calculation type
		CalcType calcType = compareRep.getCalculationType();
		// The result is kept only to gate the age-index check below; later checks run whatever it
		// is.
		boolean isSameCalcType = checkEquals(Messages.getString("EntityComparator.Variable.CalculationType.fmt"), //$NON-NLS-1$
				compareRep, getLocalizedEnumString(calcType), compareToRep,
				getLocalizedEnumString(compareToRep.getCalculationType()), true);
		// compare age index by expression
		if (isSameCalcType && calcType == CalcType.ageIndexed) {
			// The age-index expression only matters when both sides are ageIndexed; empty and null
			// strings are treated as equal.
			checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Variable.AgeIndexByExpression.fmt"), //$NON-NLS-1$
					compareRep, compareRep.getAgeIndexByExp(), compareToRep, compareToRep.getAgeIndexByExp(), true);
		}
		// compare constant (round any double value)
		if (varType == VarType.constant) {
			// round both values to prevent differences due to variable datatype
			if (compareToRep.getConstValue() != null && compareRep.getConstValue() != null) {
				// Constants are rounded like coefficients so storage datatype differences don't
				// show up as changes.
				checkEquals(Messages.getString("EntityComparator.Variable.ConstantValue.fmt"), compareRep, //$NON-NLS-1$
						SQLHelper.roundBigDecimal(compareRep.getConstValue()), compareToRep,
						SQLHelper.roundBigDecimal(compareToRep.getConstValue()), true);
			} else if (compareToRep.getConstValue() == null && compareRep.getConstValue() != null) {
				// compare constant exists but compare to value is null
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						MessageFormat.format(Messages.getString("EntityComparator.Variable.VarConstant.fmt"), //$NON-NLS-1$
								compareRep.getName()),
						compareRep, false, false);
				// Constant only on the compare side.
				comparisonLog.add(logEntry);
			} else if (compareRep.getConstValue() == null && compareToRep.getConstValue() != null) {
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						MessageFormat.format(Messages.getString("EntityComparator.Variable.VarConstant.fmt"), //$NON-NLS-1$
								compareRep.getName()),
						compareToRep, true, false);
				// Constant only on the compare-to side; when both are null no entry is added.
				comparisonLog.add(logEntry);
			}
		} else if (varType == VarType.functionalDerived) {
			// compare function type
			checkEquals(Messages.getString("EntityComparator.Variable.FunctionType.fmt"), compareRep, //$NON-NLS-1$
					getLocalizedEnumString(compareRep.getFuncType()), compareToRep,
					getLocalizedEnumString(compareToRep.getFuncType()), true);
			// compare parent and root parent variables (empty treated as null)
			checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Variable.ParentVariableName.fmt"), //$NON-NLS-1$
					compareRep, compareRep.getParentVariableName(), compareToRep, compareToRep.getParentVariableName(),
					true);
			// Parent names count empty and null as equal, so a missing parent on one side and an
			// empty one on the other are not reported.
			checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Variable.RootParentVariableName.fmt"), //$NON-NLS-1$
					compareRep, compareRep.getRootParentVariableName(), compareToRep,
					compareToRep.getRootParentVariableName(), true);
			// compare lag counts for lag and dif functions
			FuncType funcType = compareRep.getFuncType();
			// Lag count is checked only when the compare side's function is lag or dif; if the
			// function types differ, this is decided by the compare side alone.
			if (funcType != null && (funcType == FuncType.lag || funcType == FuncType.dif)) {
				checkEquals(Messages.getString("EntityComparator.Variable.LagCount.fmt"), compareRep, //$NON-NLS-1$
						compareRep.getLagCount(), compareToRep, compareToRep.getLagCount(), true);
			}
		} else if (varType == VarType.bin) {
			// For bin variables only the bin value is type-specific.
			checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Variable.BinValue.fmt"), compareRep, //$NON-NLS-1$
					compareRep.getBinValue(), compareToRep, compareToRep.getBinValue(), true);
		} else if (varType == VarType.pwl1d) {
			// pwl1d checks one expression, the first knot and the group id; pwl2d repeats these
			// and adds the second expression, parent names and knot.
			checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Variable.TextExpression.fmt"), compareRep, //$NON-NLS-1$
					compareRep.getTextExpression(), compareToRep, compareToRep.getTextExpression(), true);
			// compare knot value
			// round both values to prevent differences due to variable datatype
			if (compareToRep.getKnotValue1() != null && compareRep.getKnotValue1() != null) {
				// Knot values are rounded on both sides before comparing.
				checkEquals(Messages.getString("EntityComparator.Variable.KnotValue.fmt"), compareRep, //$NON-NLS-1$
						SQLHelper.roundBigDecimal(compareRep.getKnotValue1()), compareToRep,
						SQLHelper.roundBigDecimal(compareToRep.getKnotValue1()), true);
			} else if (compareToRep.getKnotValue1() == null && compareRep.getKnotValue1() != null) {
				// compare knot for 1 is not null but compareTo is null
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						MessageFormat.format(Messages.getString("EntityComparator.Variable.VarKnotValue1.fmt"), //$NON-NLS-1$
								compareRep.getName()),
						compareRep, false, false);
				// First knot only on the compare side.
				comparisonLog.add(logEntry);
			} else if (compareRep.getKnotValue1() == null && compareToRep.getKnotValue1() != null) {
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						MessageFormat.format(Messages.getString("EntityComparator.Variable.VarKnotValue1.fmt"), //$NON-NLS-1$
								compareRep.getName()),
						compareToRep, true, false);
				// First knot only on the compare-to side.
				comparisonLog.add(logEntry);
			}
			// compare pwl group id
			if (compareToRep.getPwlGroupId() != null && compareRep.getPwlGroupId() != null) {
				// Group ids are compared as they are, without rounding.
				checkEquals(Messages.getString("EntityComparator.Variable.PwlGroupID.fmt"), compareRep, //$NON-NLS-1$
						compareRep.getPwlGroupId(), compareToRep, compareToRep.getPwlGroupId(), true);
			} else if (compareToRep.getPwlGroupId() == null && compareRep.getPwlGroupId() != null) {
				// compare pwl group id on compare exists but not on compare to
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						MessageFormat.format(Messages.getString("EntityComparator.Variable.VarPwlGroupID.fmt"), //$NON-NLS-1$
								compareRep.getName()),
						compareRep, false, false);
				// Group id only on the compare side.
				comparisonLog.add(logEntry);
			} else if (compareRep.getPwlGroupId() == null && compareToRep.getPwlGroupId() != null) {
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						MessageFormat.format(Messages.getString("EntityComparator.Variable.VarPwlGroupID.fmt"), //$NON-NLS-1$
								compareRep.getName()),
						compareToRep, true, false);
				// Group id only on the compare-to side.
				comparisonLog.add(logEntry);
			}
		} else if (varType == VarType.pwl2d) {
			// pwl2d compares its own second set of parents rather than the functionalDerived
			// parent fields.
			checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Variable.TextExpression.fmt"), compareRep, //$NON-NLS-1$
					compareRep.getTextExpression(), compareToRep, compareToRep.getTextExpression(), true);
			checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Variable.TextExpression2.fmt"), compareRep, //$NON-NLS-1$
					compareRep.getTextExpression2(), compareToRep, compareToRep.getTextExpression2(), true);
			checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Variable.ParentVariableName2.fmt"), //$NON-NLS-1$
					compareRep, compareRep.getParentVariableName2(), compareToRep, compareToRep.getParentVariableName2(),
					true);
			checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Variable.RootParentVariableName2.fmt"), //$NON-NLS-1$
					compareRep, compareRep.getRootParentVariableName2(), compareToRep,
					compareToRep.getRootParentVariableName2(), true);
			// compare knot value
			// round both values to prevent differences due to variable datatype
			if (compareToRep.getKnotValue1() != null && compareRep.getKnotValue1() != null) {
				checkEquals(Messages.getString("EntityComparator.Variable.KnotValue.fmt"), compareRep, //$NON-NLS-1$
						SQLHelper.roundBigDecimal(compareRep.getKnotValue1()), compareToRep,
						SQLHelper.roundBigDecimal(compareToRep.getKnotValue1()), true);
			} else if (compareToRep.getKnotValue1() == null && compareRep.getKnotValue1() != null) {
				// compare knot for 1 is not null but compareTo is null
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						MessageFormat.format(Messages.getString("EntityComparator.Variable.VarKnotValue1.fmt"), //$NON-NLS-1$
								compareRep.getName()),
						compareRep, false, false);
				comparisonLog.add(logEntry);
			} else if (compareRep.getKnotValue1() == null && compareToRep.getKnotValue1() != null) {
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						MessageFormat.format(Messages.getString("EntityComparator.Variable.VarKnotValue1.fmt"), //$NON-NLS-1$
								compareRep.getName()),
						compareToRep, true, false);
				comparisonLog.add(logEntry);
			}
			// The second knot follows the same rules as the first: round when both exist, log a
			// one-sided entry otherwise, nothing when both are null.
			if (compareToRep.getKnotValue2() != null && compareRep.getKnotValue2() != null) {
				checkEquals(Messages.getString("EntityComparator.Variable.Knot2Value.fmt"), compareRep, //$NON-NLS-1$
						SQLHelper.roundBigDecimal(compareRep.getKnotValue2()), compareToRep,
						SQLHelper.roundBigDecimal(compareToRep.getKnotValue2()), true);
			} else if (compareToRep.getKnotValue2() == null && compareRep.getKnotValue2() != null) {
				// compare knot for 2 is not null but compareTo is null
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						MessageFormat.format(Messages.getString("EntityComparator.Variable.VarKnotValue2.fmt"), //$NON-NLS-1$
								compareRep.getName()),
						compareRep, false, false);
				// Second knot only on the compare side.
				comparisonLog.add(logEntry);
			} else if (compareRep.getKnotValue2() == null && compareToRep.getKnotValue2() != null) {
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						MessageFormat.format(Messages.getString("EntityComparator.Variable.VarKnotValue2.fmt"), //$NON-NLS-1$
								compareRep.getName()),
						compareToRep, true, false);
				// Second knot only on the compare-to side.
				comparisonLog.add(logEntry);
			}

			// compare pwl group id
			if (compareToRep.getPwlGroupId() != null && compareRep.getPwlGroupId() != null) {
				// Same group id rules as pwl1d.
				checkEquals(Messages.getString("EntityComparator.Variable.PwlGroupID.fmt"), compareRep, //$NON-NLS-1$
						compareRep.getPwlGroupId(), compareToRep, compareToRep.getPwlGroupId(), true);
			} else if (compareToRep.getPwlGroupId() == null && compareRep.getPwlGroupId() != null) {
				// compare pwl group id on compare exists but not on compare to
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						MessageFormat.format(Messages.getString("EntityComparator.Variable.VarPwlGroupID.fmt"), //$NON-NLS-1$
								compareRep.getName()),
						compareRep, false, false);
				// Group id only on the compare side.
				comparisonLog.add(logEntry);
			} else if (compareRep.getPwlGroupId() == null && compareToRep.getPwlGroupId() != null) {
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						MessageFormat.format(Messages.getString("EntityComparator.Variable.VarPwlGroupID.fmt"), //$NON-NLS-1$
								compareRep.getName()),
						compareToRep, true, false);
				// Group id only on the compare-to side.
				comparisonLog.add(logEntry);
			}
		} else if (varType == VarType.variableExpression) {
			// Variable expressions compare only the text expression, with empty treated as null.
			checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.Variable.TextExpression.fmt"), compareRep, //$NON-NLS-1$
					compareRep.getTextExpression(), compareToRep, compareToRep.getTextExpression(), true);
		}
		// check global flag
		checkEquals(Messages.getString("EntityComparator.Variable.GlobalFlag.fmt"), compareRep, compareRep.isGlobal(), //$NON-NLS-1$
				compareToRep, compareToRep.isGlobal(), true);
	}
}
