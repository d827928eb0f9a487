package com.ralnoro.stress.rest.services;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds combinations of data key line items for hidden data keys
 */
public class HiddenDataKeyBuilder {
	/**
	 * Outer index is the hierarchy level; each inner list holds that level's distinct first-level
	 * line item keys in insertion order.
	 */
	private List<List<String>> hierKeyToFirstLevelLiKeys;
	/**
	 * Reused across reset() calls and reallocated when its length differs from liKeysLength.
	 */
	private String[] liKeys;
	private int[] indexes;
	private int idxLevel;
	private int liKeysLength;
	
	/**
	 * Starts at -1 so the first incrementIndex() call selects level 0.
	 */
	private int currentIdx;
	
	public HiddenDataKeyBuilder() {
		currentIdx = -1;
	}
	
	/**
	 * Call this once before adding each level of hierarchy keys
	 */
	public void incrementIndex() {
		currentIdx++;
	}
	
	/**
	 * @return True if the current level has corresponding hier keys
	 * that have already been added. Note that if true, add() may still
	 * be called to add more hier keys.
	 */
	public boolean currentLevelHasKeys() {
		return hierKeyToFirstLevelLiKeys != null &&
			currentIdx < hierKeyToFirstLevelLiKeys.size();
	}
	
	/**
	 * Add hierarchy keys of the current level for the last parsed data key
	 * level.
	 */
	public void add(String firstLevelLiKey) {
		if (hierKeyToFirstLevelLiKeys == null) {
			hierKeyToFirstLevelLiKeys = new ArrayList<List<String>>();
		}
		
		List<String> liKeys;
		// Assumes levels are visited in order: when currentIdx is past the end, the new list is
		// appended at size(), not at currentIdx.
		if (currentIdx >= hierKeyToFirstLevelLiKeys.size()) {
			hierKeyToFirstLevelLiKeys.add(
				liKeys = new ArrayList<String>());
		} else {
			liKeys = hierKeyToFirstLevelLiKeys.get(
				currentIdx);
		}
		// Duplicates are dropped so each combination is produced once.
		if (!liKeys.contains(firstLevelLiKey)) {
			liKeys.add(firstLevelLiKey);
		}
	}
	
	/**
	 * Splits the data key on "@" and restarts iteration. With no hier keys added, next() returns
	 * exactly these base keys once.
	 */
	public void reset(String dataKey) {
		String [] baseLiKeys = dataKey.split("@");
		if (hierKeyToFirstLevelLiKeys == null) {
			liKeys = baseLiKeys;
		} else {
			liKeysLength = baseLiKeys.length +
				hierKeyToFirstLevelLiKeys.size();
			// Reallocates the buffer when its length differs from the length needed for this key.
			if (liKeys == null || liKeys.length != liKeysLength) {
				liKeys = new String[liKeysLength];
			}
			
			for (int i = 0; i < baseLiKeys.length; i++) {
				liKeys[i] = baseLiKeys[i];
			}
			
			// Reallocated whenever the level count differs from its length.
			if (indexes == null || indexes.length != hierKeyToFirstLevelLiKeys.size()) {
				indexes = new int[hierKeyToFirstLevelLiKeys.size()];
			}
			for (int i = 0; i < indexes.length; i++) {
				indexes[i] = 0;
			}
		}
		idxLevel = 0;
	}
	
	public boolean hasNext() {
		// Without hier keys, this is true exactly once, until next() sets idxLevel to 1. With hier
		// keys, the odometer ends when the first level's index reaches its size.
		return (hierKeyToFirstLevelLiKeys == null && idxLevel == 0) ||
			(hierKeyToFirstLevelLiKeys != null &&
				indexes[0] < hierKeyToFirstLevelLiKeys.get(0).size());
	}
	
	public String[] next() {
		if (hierKeyToFirstLevelLiKeys != null) {
			// Hier keys fill the slots after the base keys; for example, 3 base keys and 2 levels
			// write to slots 3 and 4.
			int baseIdx = liKeysLength - indexes.length;
			for (int i = 0; i < indexes.length; i++) {
				liKeys[baseIdx + i] =
					hierKeyToFirstLevelLiKeys.get(i).get(indexes[i]);
			}
			
			// Odometer step: bump the last level, and on overflow reset it to 0 and carry left.
			// Level 0 is never reset, so its index reaching its size signals the end. Two levels
			// of sizes 2 and 3 give 6 combinations.
			int idx = hierKeyToFirstLevelLiKeys.size() - 1;
			do {
				if (++indexes[idx] ==
						hierKeyToFirstLevelLiKeys.get(idx).size() &&
						idx > 0) {
					indexes[idx] = 0;
					continue;
				} else {
					break;
				}
			} while (--idx >= 0);
		} else {
			idxLevel = 1;
		}
		
		// Returns a copy because the buffer is overwritten on the next call.
		return liKeys.clone();
	}
}
