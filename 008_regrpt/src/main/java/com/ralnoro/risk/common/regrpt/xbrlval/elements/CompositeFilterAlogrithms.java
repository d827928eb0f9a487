/*
 * Builds scenario lists, where each inner list is one combination of items that must hold
 * together, for Boolean filter composition. AND joins scenario lists by Cartesian product and OR
 * by concatenation. A null or empty operand acts as an identity, so callers can start from null
 * and fold lists in one at a time. cartesianMerge chains these steps: each inner list becomes
 * one-item alternatives, which are then ANDed.
 */
package com.ralnoro.risk.common.regrpt.xbrlval.elements;

import java.util.ArrayList;
import java.util.List;

/**
 * The Utiity class CompositeFilterAlogrithms
 * <p>
 * contains the methods needs to process filters, and implement Boolean
 * filter algorithms
 */
public class CompositeFilterAlogrithms {

	/**
	 * Yields exactly one scenario holding a copy of every item.
	 */
	public <T> List<List<T>> getScenariosForAndOperationForItemList(List<T> itemList) {
		List<List<T>> listOfScenarioLists = new ArrayList<List<T>>();

		listOfScenarioLists.add(getShallowCloneList(itemList));

		return listOfScenarioLists;
	}

	/**
	 * Each item becomes its own one-item scenario, so [a, b] gives [[a], [b]].
	 */
	public <T> List<List<T>> getScenariosForOrOperationForItemList( List<T> itemList) {
		List<List<T>> listOfScenarioLists = new ArrayList<List<T>>();
		for (T item:itemList) {
			List<T> scenarioList = new ArrayList<T>();
			scenarioList.add(item);
			listOfScenarioLists.add(scenarioList);
		}
		return listOfScenarioLists;
	}

	public <T> List<T> getShallowCloneList(List<T> masterFilterList ) {
		
		List<T> cloneList = new ArrayList<T>();
		
		for (T filter:masterFilterList) {
			cloneList.add(filter);
		}
		return cloneList;
	}

	/**
     * create a list based on Cartesian Products of two or more variable sets
     * 
     * @param itemList list of items
     * @return merged list
     */
	public <T> List<List<T>> cartesianMerge(List<List<T>> itemList) {
		List<List<T>> listOfScenarioLists = new ArrayList<List<T>>();
		for (List<T> filterList:itemList) {
			List<List<T>> scenarioList =  getScenariosForOrOperationForItemList(filterList);
			listOfScenarioLists = binaryAndScenarioList(listOfScenarioLists, scenarioList);
		}
		return listOfScenarioLists;
	}

	public <T> List<List<T>> binaryOrScenarioList(List<List<T>> itemListOfLists1, List<List<T>> itemListOfLists2) {
		List<List<T>> listOfScenarioLists = new ArrayList<List<T>>();
		// The other operand is returned as the same instance, not a copy, and is null when both
		// operands are null.
		if (itemListOfLists1 == null || itemListOfLists1.size() == 0 ) {
			return itemListOfLists2;
		} else if (itemListOfLists2 == null || itemListOfLists2.size() == 0) {
			return itemListOfLists1; 
		} else {
			listOfScenarioLists.addAll(itemListOfLists1);
			listOfScenarioLists.addAll(itemListOfLists2);
			return listOfScenarioLists;
		}
	}
	public <T> List<List<T>> binaryAndScenarioList(List<List<T>> itemListOfLists1, List<List<T>> itemListOfLists2) {
		List<List<T>> listOfScenarioLists = new ArrayList<List<T>>();
		// An empty side is treated as neutral, not as "no scenarios", so it never wipes out the
		// product.
		if (itemListOfLists1 == null || itemListOfLists1.size() == 0 ) {
			return itemListOfLists2;
		} else if (itemListOfLists2 == null || itemListOfLists2.size() == 0) {
			return itemListOfLists1; 
		} else {
			for (List<T> itemList1:itemListOfLists1) {
				for (List<T> itemList2:itemListOfLists2) {
					List<T> newList = new ArrayList<T>();
					// Items of the right operand come first in each combined scenario.
					newList.addAll(itemList2);
					newList.addAll(itemList1);
					listOfScenarioLists.add(newList);
				}
			}
			return listOfScenarioLists;
		}
	}


}
