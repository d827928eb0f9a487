/*
 * Carries the outcome of a data load: the count of points loaded, one sample loaded value, and
 * localisable messages for skipped data. getDataLoadAPIResults renders these messages for a locale
 * into the string-only result.
 */
package com.ralnoro.stress.rest.services.dataload;

import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Results of a data load. */
public class DataLoadResults
{
	private int dataPointCountLoaded;
	private DataPointValue sampleDataPointLoaded;
	private List<I18NMessage> nonloadedDataMessages = new ArrayList<I18NMessage>(); 
	
	public DataLoadResults(int countLoaded, DataPointValue sampleLoaded, List<I18NMessage> nonloadedDataMessages)
	{
		this.dataPointCountLoaded = countLoaded;
		this.sampleDataPointLoaded = sampleLoaded;
		// The list is stored as given, not passed through Utils.nonull as in the setter.
		// getDataLoadAPIResults reads its size, so it needs a non-null list.
		this.nonloadedDataMessages = nonloadedDataMessages;
	}

	public int getDataPointCountLoaded()
	{
		return dataPointCountLoaded;
	}

	public void setDataPointCountLoaded(int dataPointCountLoaded)
	{
		this.dataPointCountLoaded = dataPointCountLoaded;
	}

	public DataPointValue getSampleDataPointLoaded()
	{
		return sampleDataPointLoaded;
	}

	public void setSampleDataPointLoaded(DataPointValue sampleDataPointLoaded)
	{
		this.sampleDataPointLoaded = sampleDataPointLoaded;
	}

	public List<I18NMessage> getNonloadedDataMessages()
	{
		return nonloadedDataMessages;
	}

	public void setNonloadedDataMessages(List<I18NMessage> nonloadedDataMessages)
	{
		this.nonloadedDataMessages = Utils.nonull(nonloadedDataMessages);
	}
	
	public DataLoadAPIResults getDataLoadAPIResults(Locale locale)
	{
		// Messages are rendered in list order into a list presized to the same count; an empty
		// list yields a result with no messages.
		List<String> msgs=new ArrayList<String>(nonloadedDataMessages.size());
		for (I18NMessage m : nonloadedDataMessages)
		{
			msgs.add(m.getMessage(locale));
		}
		
		return new DataLoadAPIResults(msgs);
	}
	
	@Override
	public String toString()
	{
		return Utils.toLogString(this);
	}
}
