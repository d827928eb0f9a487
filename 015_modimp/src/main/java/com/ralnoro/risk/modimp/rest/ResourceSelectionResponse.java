/*
 * Turns a list of integer ids into a map keyed by each id, with every value being the same shared
 * empty map.
 */
package com.ralnoro.risk.modimp.rest;

import java.util.HashMap;
import java.util.List;

public class ResourceSelectionResponse
    extends HashMap<Integer, Object>
{

    private static final Object empty = new HashMap();

    public void add( Integer value )
    {
        put(value, empty);
    }

    public static ResourceSelectionResponse buildFromIds(List<Integer> ids)
    {
        ResourceSelectionResponse resourceSelectionResponse = new ResourceSelectionResponse();
        // Duplicate ids collapse into one key, because put replaces the earlier entry.
        for (Integer id : ids)
        {
            resourceSelectionResponse.add(id);
        }
        return resourceSelectionResponse;
    }

}
