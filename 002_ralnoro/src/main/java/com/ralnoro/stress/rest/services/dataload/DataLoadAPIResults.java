/*
 * Holds the messages, already rendered as text, for data that was not loaded.
 */
package com.ralnoro.stress.rest.services.dataload;

import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.List;

/** Results of a data load, with the messages as plain strings. */
public class DataLoadAPIResults
{
	private List<String> nonloadedDataMessages = new ArrayList<String>(); 
	
	public DataLoadAPIResults() {}
	
	public DataLoadAPIResults(List<String> nonloadedDataMessages)
	{
		// Stores the list as given, without the Utils.nonull call that the setter applies.
		this.nonloadedDataMessages = nonloadedDataMessages;
	}

	public List<String> getNonloadedDataMessages()
	{
		return nonloadedDataMessages;
	}

	public void setNonloadedDataMessages(List<String> nonloadedDataMessages)
	{
		this.nonloadedDataMessages = Utils.nonull(nonloadedDataMessages);
	}
}
