/*
 * Static helpers that walk an untyped Iterator looking at BaseAttributes elements and skip any
 * element of another type. One pair of methods gathers each element's name or id into an array.
 * The other pair returns the first element whose name or id matches a search string. Each call
 * reads the iterator as far as it goes and does not reset it, so every call needs its own
 * iterator.
 */
package com.ralnoro.risk.workgroups.api.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListUtils
{

    /**
     * Same steps as getNamesOrIds.
     */
    public static String[] getNamesOrIds173(Iterator items, boolean retrieveNames)
    {
       List<String> values = new ArrayList<String>();
       if (items == null) return new String[0];
       
       while (items.hasNext())
       {
           Object obj = items.next ();
           if (!(obj instanceof BaseAttributes)) continue;
           
           BaseAttributes ba = (BaseAttributes)obj;
           String value = (retrieveNames ? ba.getName () : ba.getId ());
           if ((value == null) || (value.trim().length() == 0)) continue;
           values.add (value); 
       }
       String v[] = new String[values.size ()];
       v = values.toArray (v);
       return v;

    }
    /**
     * Returns names when retrieveNames is true and ids otherwise, in iteration order and
     * untrimmed. Null and blank values are left out, duplicates are kept, and a null iterator
     * gives an empty array.
     */
    public static String[] getNamesOrIds(Iterator items, boolean retrieveNames){
    	  List<String> values = new ArrayList<String>();
          if (items == null) return new String[0];
          
          while (items.hasNext())
          {
              Object obj = items.next ();
              if (!(obj instanceof BaseAttributes)) continue;
              
              BaseAttributes ba = (BaseAttributes)obj;
              String value = (retrieveNames ? ba.getName () : ba.getId ());
              if ((value == null) || (value.trim().length() == 0)) continue;
              values.add (value); 
          }
          String v[] = new String[values.size ()];
          v = values.toArray (v);
          return v;
    }
    
    /**
     * Same steps as findItem.
     */
    public static BaseAttributes findItem173 (Iterator items, String name, boolean byName, boolean byId)
    {
        if (items == null) return null;
        
        if ((name == null) || (name.trim().length() == 0)) return null;
        
        while (items.hasNext())
        {
            Object o = items.next ();
            BaseAttributes ba = (o instanceof BaseAttributes ? (BaseAttributes)o : null);
            if (ba == null) continue;
            if (byName)
            {
                String value = ba.getName (); 
                if (value != null) value = value.trim ();
                if (name.equalsIgnoreCase (value)) return ba;
            }
            if (byId)
            {
                String value = ba.getId (); 
                if (value != null) value = value.trim ();
                if (name.equalsIgnoreCase (value)) return ba;
            } 
        } 
        return null;
    }
    
    /**
     * Returns the first element whose trimmed name (if byName) or trimmed id (if byId) equals
     * name, ignoring case. The name is checked before the id for each element. The search string
     * itself is not trimmed, so ' abc' does not match 'abc'. With both flags false, nothing
     * matches and null is returned after the whole iterator is read.
     */
    public static BaseAttributes findItem (Iterator items, String name, boolean byName, boolean byId)
	{
		if (items == null)
			return null;

		if ((name == null) || (name.trim().length() == 0))
			return null;

		while (items.hasNext()) {
			Object o = items.next();
			BaseAttributes ba = (o instanceof BaseAttributes ? (BaseAttributes) o
					: null);
			if (ba == null)
				continue;
			if (byName) {
				String value = ba.getName();
				if (value != null)
					value = value.trim();
				// equalsIgnoreCase returns false for a null value, so an element without a name
				// goes on to the id check.
				if (name.equalsIgnoreCase(value))
					return ba;
			}
			if (byId) {
				String value = ba.getId();
				if (value != null)
					value = value.trim();
				if (name.equalsIgnoreCase(value))
					return ba;
			}
		}
		return null;
	}
}
