/*
 * Sums values picked by comparing each element of a criteria list with a criteria value, where a
 * one-character token chooses the comparison. A Number criteria compares elements numerically
 * through getDouble, and a String criteria compares their string forms lexicographically. When an
 * optional fourth list is passed, each match adds the element at the same position of that list.
 * Otherwise the match adds its own numeric value. A shared index keeps the two lists aligned while
 * the switch runs one loop per token.
 */
package com.ralnoro.stress.parser.function;

import java.util.Arrays;
import java.util.List;

public class SumIfFunction extends BaseFunction {

	@SuppressWarnings("unchecked")
	public Object execute(Object... values) {
		valuesCountAtLeast(values, 2);
		double answer = 0;
		List<Object> range = Arrays.asList(values);
		Object[] allValues = range.toArray(new Object[range.size()]);
		// Arguments are read by position: values[0] is the List that is compared, values[1] the
		// criteria, values[2] a Character token and values[3] an optional List of values to add; a
		// wrong type throws ClassCastException.
		List<Object> rangeValues = (List<Object>) allValues[0];
		Object criteria = values[1];
		char criteriaToken = ((Character) values[2]).charValue();
		List<Object> addValues = null;
		// Any argument after the fourth is ignored.
		if (allValues.length > 3) {
			addValues = (List<Object>) allValues[3];
		}
		double dblValue = 0.0;
		double dblCriteriaValue = 0.0;
		String strValue = "";
		String strCriteriaValue = "";
		boolean isCriteriaValueNumber = true;
		// A criteria that is neither a Number nor a String, such as null, keeps numeric mode with
		// criteria 0.0.
		if (criteria instanceof Number) {
			dblCriteriaValue = getDouble(criteria);
		} else if (criteria instanceof String) {
			isCriteriaValueNumber = false;
			strCriteriaValue = String.valueOf(criteria);
		}

		// The index counts every element of rangeValues, skipped ones included. Position i in
		// rangeValues therefore always maps to position i in addValues, and a shorter addValues
		// makes get throw IndexOutOfBoundsException.
		int index = 0;
		// Tokens as in CountIfFunction: '<', 'y' less or equal, '=', '>', 'z' not equal, '{'
		// greater or equal; any other token returns 0.
		switch (criteriaToken) {
			case 'y':
			case '<': {
				for (Object value : rangeValues) {
					if (isCriteriaValueNumber) {
						try {
							// The try covers both the conversion and the addition. If getDouble on
							// the matching addValues element throws IllegalArgumentException or
							// NullPointerException, that element is skipped as well.
							dblValue = getDouble(value);
							// Since && binds tighter than ||, equality adds only for 'y'. A value
							// of 4 against criteria 4 is summed under 'y' but not under '<'.
							if (dblValue < dblCriteriaValue || criteriaToken == 'y' && dblValue == dblCriteriaValue) {
								if (addValues != null) {
									// Example: rangeValues [5, 12], addValues [100, 200], criteria
									// 10 and token '>'. Only 12, at index 1, matches, so 200 is
									// added and 12 is not.
									answer += getDouble(addValues.get(index));
								} else {
									answer += dblValue;
								}
							}
						} catch (IllegalArgumentException e) {
							// non-numeric cells are skipped
						} catch (NullPointerException e) {
							// empty cells are skipped
						}
					} else {
						strValue = String.valueOf(value);
						// No try surrounds this branch, so an addValues element that getDouble
						// cannot convert makes execute throw.
						if (strValue.compareTo(strCriteriaValue) < 0 || criteriaToken == 'y' && strValue.equals(strCriteriaValue)) {
							if (addValues != null) {
								answer += getDouble(addValues.get(index));
							} else {
								answer += dblValue;
							}
						}
					}
					// The increment sits outside the try so that skipped elements still advance
					// the index.
					index++;
				}
				break;
			}
			case '=': {
				for (Object value : rangeValues) {
					if (isCriteriaValueNumber) {
						try {
							dblValue = getDouble(value);
							// This is exact double equality, so a computed 0.30000000000000004
							// does not match criteria 0.3.
							if (dblValue == dblCriteriaValue) {
								if (addValues != null) {
									answer += getDouble(addValues.get(index));
								} else {
									answer += dblValue;
								}
							}
						} catch (IllegalArgumentException e) {
							// non-numeric cells are skipped
						} catch (NullPointerException e) {
							// empty cells are skipped
						}
					} else {
						strValue = String.valueOf(value);
						if (strValue.compareTo(strCriteriaValue) == 0) {
							if (addValues != null) {
								answer += getDouble(addValues.get(index));
							} else {
								answer += dblValue;
							}
						}
					}
					index++;
				}
				break;
			}
			case '>': {
				for (Object value : rangeValues) {
					if (isCriteriaValueNumber) {
						try {
							dblValue = getDouble(value);
							if (dblValue > dblCriteriaValue) {
								if (addValues != null) {
									answer += getDouble(addValues.get(index));
								} else {
									answer += dblValue;
								}
							}
						} catch (IllegalArgumentException e) {
							// non-numeric cells are skipped
						} catch (NullPointerException e) {
							// empty cells are skipped
						}
					} else {
						strValue = String.valueOf(value);
						if (strValue.compareTo(strCriteriaValue) > 0) {
							if (addValues != null) {
								answer += getDouble(addValues.get(index));
							} else {
								answer += dblValue;
							}
						}
					}
					index++;
				}
				break;
			}
			case 'z': {
				for (Object value : rangeValues) {
					if (isCriteriaValueNumber) {
						try {
							dblValue = getDouble(value);
							if (dblValue != dblCriteriaValue) {
								if (addValues != null) {
									answer += getDouble(addValues.get(index));
								} else {
									answer += dblValue;
								}
							}
						} catch (IllegalArgumentException e) {
							// non-numeric cells are skipped
						} catch (NullPointerException e) {
							// empty cells are skipped
						}
					} else {
						strValue = String.valueOf(value);
						// A null element becomes the string "null" here, so it usually counts as
						// not equal.
						if (!strValue.equals(strCriteriaValue)) {
							if (addValues != null) {
								answer += getDouble(addValues.get(index));
							} else {
								answer += dblValue;
							}
						}
					}
					index++;
				}
				break;
			}
			case '{': {
				for (Object value : rangeValues) {
					if (isCriteriaValueNumber) {
						try {
							dblValue = getDouble(value);
							if (dblValue >= dblCriteriaValue) {
								if (addValues != null) {
									answer += getDouble(addValues.get(index));
								} else {
									answer += dblValue;
								}
							}
						} catch (IllegalArgumentException e) {
							// non-numeric cells are skipped
						} catch (NullPointerException e) {
							// empty cells are skipped
						}
					} else {
						strValue = String.valueOf(value);
						if (strValue.compareTo(strCriteriaValue) >= 0) {
							if (addValues != null) {
								answer += getDouble(addValues.get(index));
							} else {
								answer += dblValue;
							}
						}
					}
					index++;
				}
				break;
			}
			default:
				break;
		}
		// This switch has no '*' case, so that token falls to default and returns 0.0.
		return answer;
	}

}
