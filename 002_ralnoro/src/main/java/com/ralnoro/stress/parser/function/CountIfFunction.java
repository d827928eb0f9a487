/*
 * Counts the elements of a list argument that meet a comparison with a criteria value, where a
 * one-character token picks the comparison. The criteria's type sets the mode once, before the
 * loop. A Number criteria compares each element numerically through getDouble. A String criteria
 * compares each element's String.valueOf form lexicographically. In numeric mode, elements whose
 * conversion fails are skipped and not counted.
 */
package com.ralnoro.stress.parser.function;

import java.util.Arrays;
import java.util.List;

public class CountIfFunction extends BaseFunction {
	@SuppressWarnings("unchecked")
	public Object execute(Object... values) {
		valuesCountAtLeast(values, 2);
		int answer = 0;
		List<Object> range = Arrays.asList(values);
		Object[] allValues = range.toArray(new Object[range.size()]);
		// Arguments are read by position: values[0] must be a List of cells, values[1] is the
		// criteria and values[2] must be a Character token, or a ClassCastException is thrown.
		List<Object> rangeValues = (List<Object>) allValues[0];
		Object criteria = values[1];
		char criteriaToken = ((Character) values[2]).charValue();
		double dblValue = 0.0;
		double dblCriteriaValue = 0.0;
		String strValue = "";
		String strCriteriaValue = "";
		boolean isCriteriaValueNumber = true;
		// A criteria that is neither a Number nor a String, such as null, leaves numeric mode on
		// with criteria 0.0.
		if (criteria instanceof Number) {
			dblCriteriaValue = getDouble(criteria);
		} else if (criteria instanceof String) {
			isCriteriaValueNumber = false;
			strCriteriaValue = String.valueOf(criteria);
		}
		// The token selects the comparison: '<', 'y' (less or equal), '=', '>', 'z' (not equal),
		// '{' (greater or equal), '*' (non-empty). Any other token counts nothing and returns 0.
		switch (criteriaToken) {
			case 'y':
			case '<': {
				for (Object value : rangeValues) {
					if (isCriteriaValueNumber) {
						try {
							// If getDouble throws IllegalArgumentException or
							// NullPointerException, the element is skipped.
							dblValue = getDouble(value);
						} catch (IllegalArgumentException e) {
							continue;
						} catch (NullPointerException e) {
							continue;
						}
						// Since && binds tighter than ||, equality counts only for 'y'. A value of
						// 3 against criteria 3 is not counted under '<' but is counted under 'y'.
						if (dblValue < dblCriteriaValue || criteriaToken == 'y' && dblValue == dblCriteriaValue) {
							answer++;
						}
					} else {
						strValue = String.valueOf(value);
						// The comparison is lexicographic by character, so "10" sorts before "9",
						// and criteria "9" with '<' counts "10".
						if (strValue.compareTo(strCriteriaValue) < 0 || criteriaToken == 'y' && strValue.equals(strCriteriaValue)) {
							answer++;
						}
					}
				}
				break;
			}
			case '=': {
				for (Object value : rangeValues) {
					if (isCriteriaValueNumber) {
						try {
							dblValue = getDouble(value);
						} catch (IllegalArgumentException e) {
							continue;
						} catch (NullPointerException e) {
							continue;
						}
						// This is exact double equality, so a computed 0.30000000000000004 does
						// not match criteria 0.3.
						if (dblValue == dblCriteriaValue) {
							answer++;
						}
					} else {
						strValue = String.valueOf(value);
						if (strValue.compareTo(strCriteriaValue) == 0) {
							answer++;
						}
					}
				}
				break;
			}
			case '>': {
				for (Object value : rangeValues) {
					if (isCriteriaValueNumber) {
						try {
							dblValue = getDouble(value);
						} catch (IllegalArgumentException e) {
							continue;
						} catch (NullPointerException e) {
							continue;
						}
						if (dblValue > dblCriteriaValue) {
							answer++;
						}
					} else {
						strValue = String.valueOf(value);
						if (strValue.compareTo(strCriteriaValue) > 0) {
							answer++;
						}
					}
				}
				break;
			}
			case 'z': {
				for (Object value : rangeValues) {
					if (isCriteriaValueNumber) {
						try {
							dblValue = getDouble(value);
						} catch (IllegalArgumentException e) {
							continue;
						} catch (NullPointerException e) {
							continue;
						}
						if (dblValue != dblCriteriaValue) {
							answer++;
						}
					} else {
						strValue = String.valueOf(value);
						// A null element becomes the string "null" here, so it is counted as not
						// equal to most criteria strings.
						if (!strValue.equals(strCriteriaValue)) {
							answer++;
						}
					}
				}
				break;
			}
			case '{': {
				for (Object value : rangeValues) {
					if (isCriteriaValueNumber) {
						try {
							dblValue = getDouble(value);
						} catch (IllegalArgumentException e) {
							continue;
						} catch (NullPointerException e) {
							continue;
						}
						if (dblValue >= dblCriteriaValue) {
							answer++;
						}
					} else {
						strValue = String.valueOf(value);
						if (strValue.compareTo(strCriteriaValue) >= 0) {
							answer++;
						}
					}
				}
				break;
			}
			case '*': {
				for (Object value : rangeValues) {
					// The criteria value is ignored here; null elements and elements whose string
					// form is empty are not counted.
					if (value != null && String.valueOf(value).length() > 0) {
						answer++;
					}
				}
				break;
			}
			default:
				break;
		}
		return answer;
	}
}
