/*
 * Holds a page of items together with paging data (start, limit, count), links and an accept value
 * by passing them all to ResourceCollection; the six-argument constructor names the collection
 * "items".
 */
package com.ralnoro.stress.rest.util;

import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;

import java.util.List;

public class StressResourceCollection<T> extends ResourceCollection<T> {
	
	public StressResourceCollection()
	{
		super();
	}
	
	public StressResourceCollection(List<T> items, Long start, Integer limit, Long count, Links links, String accept) 
	{
		super(items, start, limit, count, links, accept, "items");	
	}
	
	public StressResourceCollection(List<T> items, Long start, Integer limit, Long count, Links links, String accept, String name) 
	{
		super(items, start, limit, count, links, accept, name);	
	}

	@Override
	public String toString() 
	{
		// Item contents are left out, so logging a large page prints only its name, links and
		// paging values.
		return this.getClass().getSimpleName() + ":[" + 
			"name=" + getName() + "," + 
			"links=" + getLinks() + "," + 
			"start=" + getStart() + "," + 
			"limit=" + getLimit() + "," + 
			"count=" + getCount() + "," + 
			"items=<not logged>" + 
			"]";
	}

}
