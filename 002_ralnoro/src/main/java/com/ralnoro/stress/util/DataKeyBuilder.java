package com.ralnoro.stress.util;

import com.ralnoro.stress.config.bean.Dimension.DimensionType;
import com.ralnoro.stress.rest.services.KeyService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This class is used to construct data keys.
 */
public class DataKeyBuilder {

	/**
	 * Tokens are joined with this separator and split on it again by split(), so a key that itself
	 * contains "@" splits into extra tokens.
	 */
	public static final String DATA_KEY_SEPARATOR = "@";

	/**
	 * All the dimension types
	 */
	public static final DimensionType[] ALL_HIER_CODES =
			{ DimensionType.CUSTOM, DimensionType.MEASURE, DimensionType.ENTITY, DimensionType.SCENARIO, DimensionType.TIME, DimensionType.ACCOUNT };

	/**
	 * All but the scenario dimension type
	 */
	public static final DimensionType[] ALL_BUT_SCENARIO_HIER_CODES =
			{ DimensionType.CUSTOM, DimensionType.MEASURE, DimensionType.ENTITY, DimensionType.TIME, DimensionType.ACCOUNT };

	/**
	 * All but the time dimension type
	 */
	public static final DimensionType[] ALL_BUT_TIME_HIER_CODES =
			{ DimensionType.CUSTOM, DimensionType.MEASURE, DimensionType.ENTITY, DimensionType.SCENARIO, DimensionType.ACCOUNT };

	/**
	 * All but the scenario and time dimension types
	 */
	public static final DimensionType[] ALL_BUT_SCENARIO_TIME_HIER_CODES =
			{ DimensionType.CUSTOM, DimensionType.MEASURE, DimensionType.ENTITY, DimensionType.ACCOUNT };

	private static final int KEY_SIZE_INCREMENT = 10;

	/**
	 * Only the first keysCount entries of keys, keysOrder and hierCodes are live; clear() and
	 * pop() lower the count without wiping the arrays.
	 */
	private int keysCount = 0;
	private String[] keys;
	/**
	 * Holds indexes into keys, kept in ascending String order of those keys; e.g. keys {"B","A"}
	 * gives keysOrder {1,0}.
	 */
	private int[] keysOrder;
	private DimensionType[] hierCodes;

	/**
	 * Default constructor that initializes the key count to zero, but does not initialize any arrays.
	 */
	public DataKeyBuilder() {
	}

	/**
	 * Constructor that initializes the key count to zero, and creates the internal arrays for keys, hierarchy codes, and key sort
	 * order, all of the specified size.
	 *
	 * @param size The size of the the keys, hierarchy codes, and key sort order.
	 */
	public DataKeyBuilder(final int size) {
		keys = new String[size];
		keysOrder = new int[size];
		hierCodes = new DimensionType[size];
	}

	/**
	 * Pushes the keys and levels of another DataKeyBuilder on top of this DataKeyBuilder, preserving the keys and order of the original.
	 *
	 * @param otherBuilder DataKeyBuilder from which the keys and levels will be push on top of this DataKeyBuilder's keys.
	 * @return The keysCount of this DataKeyBuilder before the push.
	 */
	public int push(final DataKeyBuilder otherBuilder) {
		final int origKeysCount = this.keysCount;

		// push on the keys from otherBuilder
		final String[] otherKeys = otherBuilder.keys;
		final DimensionType[] otherCodes = otherBuilder.hierCodes;
		for (int i = 0; i < otherBuilder.keysCount; i++) {
			final String subKey = otherKeys[i];
			final DimensionType hierCode = otherCodes[i];
			push(subKey, hierCode);
		}

		return origKeysCount;
	}

	/**
	 * Pushes the specified likey and hierarchy code on top of the DataKeyBuilder's keys and keys order array. If the likey is already
	 * present, it is ignored. A null hierarchy code or an empty likey is reported on the console.
	 *
	 * @param likey Dimension likey (pre-designated ordering key) to be push on top of the DataKeyBuilder's keys and keys order array.
	 * @param code Hierarchy code of the specified likey
	 * @return The index of the keys array where this likey was placed, or the keys count if the likey was already present.
	 */
	public int push(String likey, final DimensionType code) {

		// Runs before the checks so there is always room at index keysCount for the new key.
		ensureSize();

		if (code == null) {
			System.out.println("Tried to set a null code for likey = " + likey);
		}
		if (likey == null || likey.isEmpty()) {
			System.out.println("Tried to set a null likey with code = " + code);
		}

		// A null likey is reported above but still fails here with a NullPointerException; keys
		// are stored trimmed and upper-cased, so "a " and "A" are duplicates.
		likey = likey.trim().toUpperCase();

		for (int j = 0; j < keysCount; j++) {
			final String key = keys[j];
			if (key.equals(likey)) {
				// A duplicate returns keysCount, not the index of the existing key, so callers
				// cannot tell it apart from a slot number.
				return keysCount; // already set - nothing to do
			}
		}

		keys[keysCount] = likey;
		hierCodes[keysCount] = code;

		int sortIdx;
		// Linear insertion search: stops at the first ordered key not less than likey, so equal
		// keys never reach here and the order stays strictly ascending.
		for (sortIdx = 0; sortIdx < keysCount; sortIdx++) {
			final int idx = keysOrder[sortIdx];
			final String sk = keys[idx];
			if (likey.compareTo(sk) > 0) {
				continue; // passed your spot
			}
			break; // spot found
		}

		// move all the existing keysOrder up one
		for (int afterIdx = keysCount; afterIdx > sortIdx; afterIdx--) {
			keysOrder[afterIdx] = keysOrder[afterIdx - 1];
		}

		keysOrder[sortIdx] = keysCount; // keyIdx (index into keys array) for this likey is same as keysCount

		// conclude
		keysCount++;

		return keysCount - 1;
	}

	/**
	 * If an optional "popLevel" is provided, pops off all keys down to the specified level. Otherwise, pops off exactly one level.
	 *
	 * @param popLevel Optional popLevel to pop off keys down to the specified level. If not provided, pops off exactly one level.
	 */
	public void pop(final int... popLevel) {
		// With a level, pops keysCount - level keys; a level at or above keysCount gives zero or a
		// negative count and pops nothing.
		int popCount = (popLevel.length > 0) ? keysCount - popLevel[0] : 1;

		while (popCount-- > 0) {

			if (keysCount > 0) {
				final int poppedKeyIdx = --keysCount;

				// remove the popped key from the sort order
				int sortIdx;
				// No bound check: relies on every index below the old keysCount appearing in
				// keysOrder, which push maintains.
				for (sortIdx = 0; keysOrder[sortIdx] != poppedKeyIdx; sortIdx++) {
				}
				for (; sortIdx < keysCount; sortIdx++) {
					keysOrder[sortIdx] = keysOrder[sortIdx + 1];
				}
			}

		}
	}

	/**
	 * Remove the specified likey from the DataKeyBuilder, if it exists.
	 * @param likey String likey to be remove from the DataKeyBuilder
	 */
	public void remove(String likey) {
		if (keysCount > 0 && likey != null && !likey.isEmpty()) {
			// Unlike push, no trim is applied, so a likey with surrounding spaces is not found.
			likey = likey.toUpperCase();

			// get the index of the likey being removed
			int keyIdx = 0;
			for (; keyIdx < keysCount; keyIdx++) {
				final String key = keys[keyIdx];
				if (key.equals(likey)) {
					break; // found it
				}
			}

			// if the key was found, iterate to remove it
			if (keyIdx < keysCount) {

				// shift all the keys from the expired key index over
				for (int i = keyIdx; i + 1 < keysCount; i++) {
					keys[i] = keys[i + 1];
				}

				// shift all the hierarchy codes from the expired key index over
				for (int i = keyIdx; i + 1 < keysCount; i++) {
					hierCodes[i] = hierCodes[i + 1];
				}

				// drop the expired key index from the sort order and adjust all the shifted key indexes (i.e., decrement)
				for (int i = 0; i < keysCount - 1; i++) {

					// shift the following key order entries down by 1 over the expired key index
					if (keysOrder[i] == keyIdx) {
						for (int j = i; j + 1 < keysCount; j++) {
							keysOrder[j] = keysOrder[j + 1];
						}
					}

					// decrement all elements after the expired key index
					if (keysOrder[i] > keyIdx) {
						keysOrder[i]--;
					}
				}

				// reduce the overall keys count by 1
				keysCount--;
			}
		}
	}

	/**
	 * Replace the oldLiKey with the newLiKey.
	 * @param oldLiKey Old String Likey key
	 * @param newLiKey New String Likey key
	 */
	public void replace(String oldLiKey, final String newLiKey) {
		if (keysCount > 0 && oldLiKey != null && !oldLiKey.isEmpty()) {
			oldLiKey = oldLiKey.toUpperCase();

			// step through all the keys
			for (int keyIdx = 0; keyIdx < keysCount; keyIdx++) {
				final String key = keys[keyIdx];
				if (key.equals(oldLiKey)) {
					// The replaced key is moved to the slot in keysOrder that matches its new text.
					keys[keyIdx] = newLiKey.trim().toUpperCase();
					// drop keyIdx from the sort order
					int sortIdx = 0;
					while (keysOrder[sortIdx] != keyIdx) {
						sortIdx++;
					}
					for (; sortIdx + 1 < keysCount; sortIdx++) {
						keysOrder[sortIdx] = keysOrder[sortIdx + 1];
					}
					// find the new spot among the remaining ordered keys and insert keyIdx there
					for (sortIdx = 0; sortIdx < keysCount - 1 && keys[keyIdx].compareTo(keys[keysOrder[sortIdx]]) > 0; sortIdx++) {
					}
					for (int afterIdx = keysCount - 1; afterIdx > sortIdx; afterIdx--) {
						keysOrder[afterIdx] = keysOrder[afterIdx - 1];
					}
					keysOrder[sortIdx] = keyIdx;
					return;
				}
			}
		}
	}

	/**
	 * Generates and returns a String containing the sorted keys whose hierarchy codes are among the given codes, concatenated by
	 * DATA_KEY_SEPARATOR. A time key is always placed at the front.
	 *
	 * @param codes Array of hierarchy codes that determine the keys to be combined
	 * @return String containing the concatenated keys
	 */
	public String generate(final DimensionType... codes) {

		// Stays null when no key matches, so callers get null rather than an empty string.
		String key = null;
		for (int sortIdx = 0; sortIdx < keysCount; sortIdx++) {
			final int keyIdx = keysOrder[sortIdx];
			if (useKey(keyIdx, codes)) {
				if (key == null) {
					key = keys[keyIdx];
				} else {
					// time dimension keys are put in front of the keys collected so far
					if (hierCodes[keyIdx] == DimensionType.TIME) {
						// Prepending puts a time key in front regardless of its sort position;
						// with several time keys the last one in sort order ends up first.
						key = keys[keyIdx] + DATA_KEY_SEPARATOR + key;
					} else {
						key += DATA_KEY_SEPARATOR + keys[keyIdx];
					}
				}
			}
		}

		return key;
	}

	/**
	 * Returns true if key with specified keyIdx should be used to generate an overall data key. It returns true if codes is null or if
	 * the hierarchy code at the specified keyIdx appears in codes.
	 *
	 * @param keyIdx index to keys string array
	 * @param codes input array of hierarchy codes to check against the hierarchy code at the specified keyIdx
	 * @return true if the codes array is null, or if the hierarchy code at the specified keyIdx is present in codes; otherwise false
	 */
	private boolean useKey(final int keyIdx, final DimensionType[] codes) {
		// A call with no varargs passes an empty array, not null, and matches nothing; only an
		// explicit null selects every key.
		if (codes == null) {
			return true;
		}

		for (final DimensionType code : codes) {
			if (hierCodes[keyIdx] == code) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Ensures that the internal arrays of keys and hierarchy codes are large enough to accommodate a new value. If not, the arrays are grown
	 * by {@link #KEY_SIZE_INCREMENT}.
	 */
	private void ensureSize() {
		final int keysLength = (keys == null) ? 0 : keys.length;
		// Growth is linear by KEY_SIZE_INCREMENT; e.g. length 10 with 10 keys grows to 20.
		if (keysCount + 1 > keysLength) { // grow arrays by KEY_SIZE_INCREMENT
			final String[] newKeys = new String[keysLength + KEY_SIZE_INCREMENT];
			final int[] newKeysOrder = new int[keysLength + KEY_SIZE_INCREMENT];
			final DimensionType[] newHierCodes = new DimensionType[keysLength + KEY_SIZE_INCREMENT];

			for (int i = 0; i < keysLength; i++) {
				newKeys[i] = keys[i];
				newKeysOrder[i] = keysOrder[i];
				newHierCodes[i] = hierCodes[i];
			}

			keys = newKeys;
			keysOrder = newKeysOrder;
			hierCodes = newHierCodes;
		}
	}

	/**
	 * Clear this data key builder
	 */
	public void clear() {
		keysCount = 0;
	}

	/**
	 * Get the current level of this data key builder
	 */
	public int getLevel() {
		return keysCount;
	}

	/**
	 * Get the time key
	 *
	 * @return string time key
	 */
	public String getTimeKey() {
		return getKey(DimensionType.TIME);
	}

	/**
	 * Get the entity key
	 *
	 * @return entity key
	 */
	public String getEntityKey() {
		return getKey(DimensionType.ENTITY);
	}

	/**
	 * Get the scenario key
	 *
	 * @return String scenario key
	 */
	public String getScenarioKey() {
		return getKey(DimensionType.SCENARIO);
	}

	/**
	 * If the specified code is present in the hierarchy code array for this DataKeyBuilder, then return the corresponding likey
	 * key element.
	 * @param code hierarchy code to search for in the hierarchy code array for this DataKeyBuilder
	 * @return if found, the corresponding likey key element is returned; otherwise null is returned
	 * @see #keys
	 */
	private String getKey(final DimensionType code) {
		String entityKey = null;

		for (int i = 0; i < keysCount; i++) {
			// Throws NullPointerException if a key was pushed with a null code before the match is
			// reached.
			if (hierCodes[i].equals(code)) {
				entityKey = keys[i];
				break;
			}
		}

		return entityKey;
	}

	/**
	 * For the specified array index into the keysOrder array, return the corresponding String likey key.
	 *
	 * @param sortIdx index into the keysOrder array
	 * @return String likey key
	 */
	public String getOrderedKey(final int sortIdx) {
		String key = null;

		if (sortIdx >= 0 && sortIdx < keysCount) {
			int keyIdx = keysOrder[sortIdx];
			key = keys[keyIdx];
		}

		return key;
	}

	/**
	 * Return a Collection of all likey keys stored in this DataKeyBuilder.
	 * @return Collection of keys stored in this DataKeyBuilder.
	 */
	public Collection<String> getKeys() {
		// Returned in insertion order, not sorted order.
		Collection<String> keys = new ArrayList<String>();

		for (int i = 0; i < keysCount; i++) {
			keys.add(this.keys[i]);
		}

		return keys;
	}

	/**
	 * Initializes this DataKeyBuilder by clearing the current object (setting its keyCount to zero) and pushing a new datakey.
	 *
	 * @param axisDatakey the datakey from which to initialize the clear DataKeyBuilder.
	 * @param timeKeys a List of time keys that will help determine which keys are time keys
	 */
	public void init(final String axisDatakey, final List<String> timeKeys) {
		init(axisDatakey, timeKeys, null);
	}

	/**
	 * Initializes this DataKeyBuilder by clearing the current object (setting its keyCount to zero) and pushing a new datakey.
	 *
	 * @param axisDatakey the datakey from which to initialize the clear DataKeyBuilder.
	 * @param timeKeys a List of time keys that will help determine which keys are time keys
	 * @param scenarioNamesToKeys a Map of scenario names to scenario LiKey keys
	 */
	public void init(final String axisDatakey, final List<String> timeKeys, final Map<String, String> scenarioNamesToKeys) {
		clear();

		push(axisDatakey, timeKeys, scenarioNamesToKeys);
	}

	/**
	 * Pushes a datakey onto this DataKeyBuilder, but assumes that the first key in the datakey is the time key. Nothing else is done with any
	 * other items in the datakey, besides what is pushed. All items are pushed, regardless of their validity as dimension or scenario keys.
	 *
	 * @param datakey String datakey to be push onto this DataKeyBuilder, where the first item is assumed to be the time key
	 * @return the keysCount of this DataKeyBuilder before the datakey is push
	 */
	public int push(final String datakey) {
		final int origKeysCount = keysCount;

		// init the current object with the timed datakey
		final String[] keys = split(datakey);
		// assume time is first in datakey
		push(keys[0], DimensionType.TIME);
		// Index 0 was already pushed as TIME, so it is skipped here; later tokens are pushed as
		// SCENARIO or CUSTOM.
		push(keys, 0/* ignoreIdx */);

		return origKeysCount;
	}

	/**
	 * Pushes the levels of the datakey onto this DataKeyBuilder, so that they can be popped off again down to the returned level.
	 *
	 * @param axisDatakey string datakey with each level separate by the characters "@"
	 * @param timeKeys List of time keys that will help determine which keys are time keys
	 * @return the keysCount of this DataKeyBuilder before the datakey is push
	 */
	public int push(final String axisDatakey, final List<String> timeKeys) {
		return push(axisDatakey, timeKeys, null);
	}

	/**
	 * Pushes the levels of the datakey onto this DataKeyBuilder, so that they can be popped off again down to the returned level.
	 *
	 * @param axisDatakey string datakey with each level separate by the characters "@"
	 * @param timeKeys List of time keys that will help determine which keys are time keys
	 * @param scenarioNamesToKeys a Map of scenario names to scenario LiKey keys
	 * @return the keysCount of this DataKeyBuilder before the datakey is push
	 */
	public int push(final String axisDatakey, final List<String> timeKeys, final Map<String, String> scenarioNamesToKeys) {
		final int origKeysCount = keysCount;
		final String[] keys = split(axisDatakey);

		// only the first time key found in the datakey is pushed as time
		int ignoreIdx = -1;
		for (int i = 0; i < keys.length; i++) {

			// Comparison is case-sensitive and done on the raw tokens, before upper-casing.
			if (timeKeys.contains(keys[i])) {
				push(keys[i], DimensionType.TIME);
				ignoreIdx = i;
				break;
			}
		}

		// look for scenario name in the data key and if found, replace the name with the LiKey key
		if (scenarioNamesToKeys != null) {
			for (int i = 0; i < keys.length; i++) {

				if (i != ignoreIdx) { // do not process the same key that was used for processing the time dimension type (if there was one)
					// Map keys are expected upper-case, since the token is upper-cased before
					// lookup.
					final String scenarioLiKey = scenarioNamesToKeys.get(keys[i].toUpperCase());
					if (scenarioLiKey != null) {
						keys[i] = scenarioLiKey;
						break; // only the first scenario name is replaced
					}
				}

			}
		}

		// push on the rest of the datakey
		push(keys, ignoreIdx);

		return origKeysCount;
	}
	public static final String SCENARIO_KEY_PREFIX =
			"_" + KeyService.KeyPrefix.Scenario.getPrefix() + "_";

	public static boolean isScenarioKey(String likey) {
		// Callers pass an upper-cased key, so the prefix must match in upper case; a null likey
		// throws.
		return likey.startsWith(SCENARIO_KEY_PREFIX);
	}

	/**
	 * Push the specified array of datakeys, ignoring the index of the level indicated by the specified ignoreIdx.
	 * @param keys array of keys indicating the datakeys to be push onto this DataKeyBuilder
	 * @param ignoreIdx index of array to ignore when processing the input keys array
	 */
	private void push(final String[] keys, final int ignoreIdx) {

		for (int idx = 0; idx < keys.length; idx++) {
			if (idx != ignoreIdx) {
				String key = keys[idx];
				key = key.toUpperCase();

				if( isScenarioKey(key)) {
					push(key, DimensionType.SCENARIO);
				} else {
					push(key, DimensionType.CUSTOM); // default dimension type
				}
			}
		}
	}


	/**
	 * Generates and returns a String containing concatenated keys from the given input string of keys and time keys. The time keys
	 * determine which of the input keys are time keys, and the codes determine which keys are combined.
	 *
	 * @param dataKeys Input string of keys concatenated by DATA_KEY_SEPARATOR to be used to generate the data key.
	 * @param timeKeys List of time keys used to determine which of the input keys are time keys.
	 * @param codes Array of hierarchy codes that determine the keys to be combined.
	 * @return String containing concatenated keys from the given input string, concatenated based on the hierarchy codes.
	 */
	public static String generate(final String dataKeys, final List<String> timeKeys, final DimensionType... codes) {
		final DataKeyBuilder dkb = new DataKeyBuilder();

		dkb.push(dataKeys, timeKeys);
		return dkb.generate(codes);
	}

	/**
	 * Generates and returns a String containing concatenated keys from the given input array of keys and hierarchy codes.
	 *
	 * @param keys Input string array of keys to be used to generate the data key.
	 * @param codes Array of hierarchy codes used to determine the type of key tokens in the input string array of data keys.
	 * @return String containing concatenated keys from the given input array.
	 */
	public static String generate(final String[] keys, final DimensionType[] codes) {

		final DataKeyBuilder dkb = new DataKeyBuilder();

		for (int i = 0; i < keys.length; i++) {
			dkb.push(keys[i], codes[i]);
		}

		// The same codes array selects every pushed key, so all tokens are output; keys and codes
		// must be of equal length.
		return dkb.generate(codes);
	}

	/**
	 * Split the specified dataKey into separate tokens, based on the DATA_KEY_SEPARATOR
	 *
	 * @param dataKey String dataKey that needs to be split into tokens
	 * @return String array containing separate tokens making up the specified dataKey input string
	 */
	public static String[] split(final String dataKey) {
		// The separator is escaped because split takes a regular expression.
		return dataKey.split("\\" + DATA_KEY_SEPARATOR); // split on "@"
	}

	@Override
	public String toString() {
		return "DataKeyBuilder[" + generate(ALL_HIER_CODES) + "]";
	}
}
