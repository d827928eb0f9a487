/*
 * Turns an arbitrary label into an identifier and resolves collisions by asking a Filter whether
 * each candidate is acceptable. munge reduces the label to letters, digits and underscores,
 * upper-cased and cut to _maxLen characters. If the filter rejects that, newId tries V2, V3 and so
 * on in front of the base, shortening the base so each candidate fits in _maxLen. When the index
 * text alone would fill _maxLen, it returns the prefix plus a random string instead.
 */
package com.ralnoro.risk.common.util;

public class SasIdGenerator implements IdGenerator
{

	private static final String STARTS_WITH_DIGIT = "^[0-9].*";
	private static final String MULTIPLE_UNDERSCORES = "_+";
	private static final String UNDERSCORE = "_";
	private static final String NON_ALHPA_DIGIT_OR_UNDERSCORE = "[^A-Za-z0-9_]";
	private static final String CONTAINS_NON_ALPHA_DIGIT_OR_UNDERSCORE = ".*" + NON_ALHPA_DIGIT_OR_UNDERSCORE
			+ ".*";
	private static final String DEFAULT_PREFIX = "T";

	private RandomStringGenerator _randomStringGenerator = new DefaultRandomStringGenerator();
	private int _maxLen = 32;
	private String _prefix = DEFAULT_PREFIX;

	public SasIdGenerator()
	{

	}

	public SasIdGenerator(char prefix)
	{
		setPrefix(prefix);
	}

	public void setPrefix(char prefix)
	{
		_prefix = String.valueOf(prefix);
	}

	private String munge(String label)
	{
		if (label == null)
			label = "";
		else
			label = label.trim();
		// Null and blank labels both end here and produce "_".
		if (label.length() < 1)
			return UNDERSCORE;

		label = label.replaceAll(" ", UNDERSCORE);
		if (label.matches(CONTAINS_NON_ALPHA_DIGIT_OR_UNDERSCORE)) {
			// Runs of underscores are collapsed only in this branch, so "a  b" stays "A__B". By
			// contrast, "a-b  c!" becomes "a-b__c!", then "a_b__c_", then "a_b_c_", and finally
			// "A_B_C" once the trailing underscore is dropped.
			label = label.replaceAll(NON_ALHPA_DIGIT_OR_UNDERSCORE, UNDERSCORE).replaceAll(
					MULTIPLE_UNDERSCORES, UNDERSCORE);
			if (label.endsWith(UNDERSCORE))
				label = label.substring(0, label.length() - 1);
			// A label made only of symbols, such as "!!", shrinks to "_" and then to empty, and
			// the prefix ("T" by default) is returned as is.
			if (label.length() < 1)
				return _prefix;
		}

		// An identifier may not start with a digit, so "9abc" becomes "_9abc" before truncation.
		if (label.matches(STARTS_WITH_DIGIT)) {
			label = UNDERSCORE + label;
		}
		// Truncation happens after any underscore is prepended, so munge never returns more than
		// _maxLen characters.
		return label.substring(0, Math.min(_maxLen, label.length())).toUpperCase();
	}

	public String newId(String base, Filter<String> filter)
	{
		String newId = munge(base);

		if (filter.accept(newId)) {
			return newId;
		}

		int index = 2;
		String indexAsString = null;
		String finalId = newId;

		do {
			indexAsString = "V" + Integer.toString(index);
			int indexLength = indexAsString.length();
			int newIdLength = newId.length();

			// With _maxLen 32, a 31-character base and "V2" give lenToSubtract 1. The base is cut
			// to 30 characters, and "V2" plus those 30 is exactly 32.
			int lenToSubtract = indexLength + newIdLength - _maxLen;

			if (lenToSubtract > 0) {
				// This holds only when the index text alone reaches _maxLen, e.g. maxLen 2 with
				// "V2". The random id is returned without being passed to the filter.
				if (lenToSubtract >= newIdLength) {
					// just generate a random string
					return _prefix + _randomStringGenerator.randomString(_maxLen - 1);
				}
				// shorten the base so the indexed id fits within _maxLen
				newId = newId.substring(0, newIdLength - lenToSubtract);
			}

			// newId keeps its shortened value across iterations, so the base only shrinks further
			// when the index gains a digit, as from V9 to V10.
			finalId = indexAsString + newId;
			index++;
		} while (!filter.accept(finalId));
		return finalId;
	}

	public void setRandomStringGenerator(RandomStringGenerator generator)
	{
		_randomStringGenerator = generator;
	}

	public void setMaxLen(int len)
	{
		// At the minimum of 2, "V2" already fills the limit, so any base the filter rejects goes
		// straight to the random fallback.
		if (len < 2)
			throw new IllegalArgumentException("maxlen must be at least 2");
		_maxLen = len;
	}

}
