package com.ralnoro.risk.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility method for dealing with java objects
 */
public class Objects
{

	private static final String YES = "YES";
	private static final String Y = "Y";
	private static final String TRUE = "TRUE";

	/**
	 * Make a deep copy of a Serializable object.
	 * 
	 * @param inobj the object to be copied
	 * 
	 * @return the copy
	 * 
	 * @throws Exception 
	 */
	public static Object deepCopy(Serializable inobj) throws Exception
	{
		Object outobj;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(bos);
		// The whole object graph must be Serializable or writeObject throws
		// NotSerializableException.
		os.writeObject(inobj);

		byte buf[];
		buf = bos.toByteArray();

		ByteArrayInputStream bis = new ByteArrayInputStream(buf);
		ObjectInputStream is = new ObjectInputStream(bis);

		outobj = is.readObject();

		return outobj;
	}
	
	
	/**
	 * Filter a list based on an set of acceptance/rejection criteria.  Note that this method 
	 * will never return null, though the returned list may be empty.
	 * 
	 * @param inlist list to be filtered
	 * @param filter filtering criteria
	 * 
	 * @return the filtered list
	 */
	public static <T> List<T> filter(List<T> inlist, Filter<T> filter)
	{
		// A null list is rejected, but a null filter means keep everything; both paths return a
		// new list the caller may modify.
		if (inlist == null)
			throw new IllegalArgumentException("null list");

		if (filter == null) {
			// if no filter, return all
			return new ArrayList<T>(inlist);
		}
		
		ArrayList<T> outlist = new ArrayList<T>();
		for (int i = 0; i < inlist.size(); i++) {
			T o = inlist.get(i);
			if (filter.accept(o))
				outlist.add(o);
		}
		return outlist;
	}

	/**
	 * Return true if both objects are null or both objects are equal
	 * @param a first object to test
	 * @param b second object to test
	 * @return true if both objects are null or both objects are equal
	 */
	public static boolean bothNullOrEqual(Object a, Object b)
	{
		if (a==null && b==null)
			return true;
		else if (a==null || b==null)
			return false;
		else
			return a.equals(b);
	}

	/**
	 * A null element fails with NullPointerException when unboxed.
	 */
	public static int[] convertIntegerListToIntArray(List<Integer> intValues) {
		int typesSize = intValues.size();
		int[] intArray = new int[typesSize];
		for (int i = 0; i < typesSize; i++) {
			intArray[i] = intValues.get(i);
		}
		return intArray;
	}

	public static String nullIfEmpty(String s) {
		// Whitespace-only strings become null too, but non-blank strings are returned untrimmed.
		if( s != null && s.trim().length() == 0 ) {
			s = null;
		}
		return s;
	}

	public static boolean nullOrBlank(String s) 
	{
		return s == null || s.trim().length() < 1;
	}

	/**
	 * Convert an array of objects to an array of the specified type
	 * @param <T> the desired output array generic type
	 * @param source the source array
	 * @param type the desired output array type
	 * @return an output array
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] convertArray(Object[] source, Class<T> type)
	{
		// A source element that is not a T fails with ArrayStoreException on assignment, not at
		// the cast.
		T[] out = (T[])Array.newInstance(type, source.length);
		for(int i=0; i<source.length; i++)
			out[i] = (T)source[i];
		return out;
	}

	/**
	 * Return true if the value is TRUE, Y or YES, ignoring case.
	 * Beware, isTrue("TRUE") != isTrue("\"TRUE\"") (the latter being false)
	 * @param value value to test for its truthiness.
	 * @return true if the value is TRUE, Y or YES, ignoring case
	 */
	public static boolean isTrue(String value) 
	{
		if (value == null) 
		{
			return false;
		}
		return TRUE.equalsIgnoreCase(value) 
			|| Y.equalsIgnoreCase(value) 
			|| YES.equalsIgnoreCase(value);
	}
	
	/**
	 * Short identification of an object: its simple class name
	 * and its identity hash code.
	 * @param o the object to be identified
	 * @return string identifying the object
	 */
	public static String whoAreYou(Object o)
	{
		if (o == null)
			return "null";
		// Identity hash codes are not unique, so two objects can print the same id.
		return o.getClass().getSimpleName() + "(" + System.identityHashCode(o) + ")";
	}

	/**
	 * Short identification of an object together with an id of its own,
	 * e.g. an HTTP session and its session id.
	 * @param o the object to be identified
	 * @param id the object's own id
	 * @return string identifying the object
	 */
	public static String whoAreYou(Object o, String id)
	{
		return whoAreYou(o) + "[" + id + "]";
	}

	/**
	 * The current thread's stack, one frame per line, without this method's own frames.
	 * @return the calling stack as text
	 */
	public static String getTrace()
	{
		StringBuilder buf = new StringBuilder();
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		for (int i = 2; i < trace.length; i++)
			buf.append("\n\tat ").append(trace[i]);
		return buf.toString();
	}

}
