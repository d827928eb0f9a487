/*
 * Static helpers for the stress code: HTTP ETag and Last-Modified headers, null-tolerant string
 * and collection helpers, reflection-built log strings and key maps, SQL text building, path
 * splitting, text reading from streams and files, and workbook custom property lookup. The SQL
 * builders split long input: toLists groups values MAX_IN_CLAUSE at a time into in lists joined by
 * or, and doCase nests a new case expression in the else branch every MAX_WHEN_THENS entries.
 * getKeyToObjectMap and the getter forms of toLists share getMethod, which resolves a get-prefixed
 * method on the first element's class and its superclasses. toLogString threads one identity map
 * through its recursion so that reference cycles end.
 */
package com.ralnoro.stress.util;

import com.ralnoro.commons.rest.util.Timestamp;
import com.ralnoro.servlet.util.URLEncoder;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.POIXMLProperties;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;
import org.springframework.http.HttpHeaders;

public class Utils
{
	private static final Log log = LogFactory.getLog(Utils.class);

	public static final String LAST_MODIFIED = "Last-Modified";
	public static final String WEAK_ETAG_PREFIX = "W/";
	public static final String APPLICATION_JSON__UTF8_VALUE = "application/json;charset=utf-8";

	/**
	 * Weak form: the W/ prefix, then the hash in lower-case hex inside double quotes. For example,
	 * 255 gives W/"ff", and a negative hash such as -1 prints as its 32-bit two's complement,
	 * ffffffff.
	 */
	@NonNull
	public static String hashCodeToWeakETag(int hashCode)
	{
		return buildETag(hashCode, true);
	}

	@NonNull
	public static String hashCodeToETag(int hashCode)
	{
		return buildETag(hashCode, false);
	}


    /**
     * Create an appropriate ETAG representation for the given value.
     */
	public static String toETag(long value)
	{
		// Unlike the hashCode forms, the value is written in decimal and is never weak, so 255
		// gives "255".
		return '\"'+Long.toString(value)+'\"';
	}


	private static String buildETag(int hashCode, boolean weak)
	{
		// A capacity of 10 fits the two quotes plus up to eight hex digits of an int, and the weak
		// prefix adds its two characters.
		StringBuilder b=new StringBuilder(10+(weak?WEAK_ETAG_PREFIX.length():0));

		if(weak)
			b.append(WEAK_ETAG_PREFIX);
		b.append('\"').append(Integer.toHexString(hashCode)).append('\"');
		return b.toString();
	}

	/**
	 * Adds to the caller's headers and returns that same instance, creating one only when null is
	 * given. Last-Modified is added only for a positive epoch-millisecond time, so 0 or a negative
	 * value leaves it out. The ETag is set only when not null.
	 */
	@NonNull
	public static HttpHeaders addHeaders(@Nullable HttpHeaders headers, long lastModified, @Nullable String etag)
	{
		if(headers==null)
			headers=new HttpHeaders();
		if(lastModified>0)
			headers.add(LAST_MODIFIED, Timestamp.headerTimestamp(new DateTime(lastModified)));
		if(etag!=null)
			headers.setETag(etag);
		return headers;
	}

	/**
	 * Null yields the empty string, so callers can use string methods on the result without a
	 * check.
	 */
	public static String nonNullTrim(String s)
	{
		return (s == null ? "" : s.trim());
	}


	/**
	 * A non-null list is returned as is, so writes go to the caller's list; null gives a new,
	 * empty, modifiable list.
	 */
	public static <T> List<T> nonull(List<T> o)
	{
		if (o == null)
		{
			return new ArrayList<T>(0);
		}
		else
		{
			return o;
		}
	}

	/**
	 * name must be non-empty, since charAt(0) is read. The prefix is added before truncation, so
	 * it counts toward len: "9 lives!" with len 6 becomes "9_lives_", then "_9_lives_", then
	 * "_9_liv".
	 */
	public static String validName(String name, int len)
	{
		// replace invalid SAS characters
		// their rule for variable names:  must begin with a letter or underscore, can only be a-z 0-9 or _
		name = name.replaceAll("[^a-zA-Z0-9_]", "_");
		if (Character.isDigit(name.charAt(0)))
		{
			// names cannot start with a number
			name = "_" + name;
		}
		if (name.length() > len)
		{
			// truncate to at most len characters
			name = name.substring(0, len);
		}
		return name;
	}

	/**
	 * A HashSet backs the result, so repeats collapse and order is not kept; 3, 1, 3 gives two
	 * elements.
	 */
	public static Collection<Integer> getCollection(int... ints)
	{
		Set<Integer> col = new HashSet<Integer>();
		for (int i : ints)
		{
			col.add(i);
		}
		return col;
	}

	/**
	 * As in the int form, repeats collapse and iteration order is unspecified.
	 */
	public static Collection<String> getCollection(String... ss)
	{
		Set<String> col = new HashSet<String>();
		for (String s : ss)
		{
			col.add(s);
		}
		return col;
	}

	/**
	 * Keeps argument order and duplicates in a new ArrayList that is separate from the argument
	 * array.
	 */
	public static <T> List<T> getList(T... ss)
	{
		List<T> col = new ArrayList<T>();
		for (T s : ss)
		{
			col.add(s);
		}
		return col;
	}

	/**
	 * keyGetter is the part after get, so "Id" calls getId(). It is resolved once, from the first
	 * element's class, and invoked on each non-null element. A later element with an equal key
	 * replaces the earlier one. Any reflective failure is rethrown wrapped in a RuntimeException.
	 */
	public static <T1, T2> Map<T1, T2> getKeyToObjectMap(Collection<T2> objs, String keyGetter)
	{
		Method method = getMethod(objs, keyGetter);

		Map<T1, T2> out = new HashMap<T1, T2>();
		for (T2 obj : objs)
		{
			if (obj == null)
			{
				continue;
			}
			try
			{
				@SuppressWarnings("unchecked")
				T1 key = (T1) method.invoke(obj);

				out.put(key, obj);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		return out;
	}



	/**
	 * Returns the text value of the named custom document property, or null when no property has
	 * that name.
	 */
	public static String getCustomPropertyString(XSSFWorkbook workbook, String name)
	{
		CTProperty pItem = findCustomProperty(workbook, name);
		return pItem != null ? pItem.getLpwstr() : null;
	}

	/**
	 * Scans in stored order and returns the first property whose name matches exactly, case
	 * included.
	 */
	private static CTProperty findCustomProperty(XSSFWorkbook excelWorkbook, String name)
	{
		POIXMLProperties props = excelWorkbook.getProperties();
		POIXMLProperties.CustomProperties custProps = props.getCustomProperties();
		List<CTProperty> propertyList = custProps.getUnderlyingProperties().getPropertyList();
		for (int i = 0; i < propertyList.size(); i++)
		{
			CTProperty pItem = propertyList.get(i);
			if (pItem.getName().equals(name))
				return pItem;
		}
		return null;
	}

	/**
	 *  priorityAttrs specify fields if any in the order they should be displayed
	 */
	public static String toLogString(Object o, String... priorityAttrs)
	{
		// A fresh identity map for each top-level call makes cycle detection depend on references,
		// not on equals or hashCode. When an array is passed as priorityAttrs, its elements are
		// rewritten in place with an upper-case first letter.
		return _toLogString(o, new IdentityHashMap<Object, Object>(16), priorityAttrs);
	}



	/**
	 * Given a collection, return only the duplicate objects.
	 */
	public static <T> Collection<T> getDuplicates(Collection<T> col)
	{
		// An element is recorded each time it is added while an equal one is already present, so
		// [a, b, a, a] gives [a, a], in input order.
		final Collection<T> duplicatedObjects=new ArrayList<T>();
		Set<T> set=new HashSet<T>()
		{
			private static final long serialVersionUID = 4667976422532342119L;

			// contains is checked before super.add, so the first occurrence of a value is never
			// counted.
			@Override
            public boolean add(T e)
			{
				if(contains(e))
				{
					duplicatedObjects.add(e);
				}
				return super.add(e);
			}

		};
		for(T t: col)
		{
			set.add(t);
		}
		return duplicatedObjects;
	}


	/**
	 * These names come after the caller's priority names. Each one is followed by every other
	 * property whose name contains it, before all remaining properties.
	 */
	private static String[] PREFERRED_ATTRS= {"Name", "Id", "Key"};

	// toLogString
	private static String _toLogString(Object o, IdentityHashMap<Object, Object> seenObjs, String... priorityAttrs)
	{
		// Leaf values return without recursion: timestamps, primitives, enums, numbers, booleans,
		// dates, collections, maps, arrays and quoted strings. Any other object lists its readable
		// and writable properties.
		if (o == null)
			return "null";
		Class c = o.getClass();
		// This check comes before the Date test because java.sql.Timestamp is a Date. The pattern
		// keeps milliseconds, uses the JVM default time zone and prints no zone marker.
		if(o instanceof java.sql.Timestamp)
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			return formatter.format((java.sql.Timestamp)o);
		}
		else if (c.isPrimitive() || c.isEnum() || o instanceof Number || o instanceof Boolean || o instanceof Date || o instanceof Collection || o instanceof Map)
        {
			// Collection and map elements are printed by their own toString, not expanded through
			// this method.
			return o.toString();
        }
		else if (c.isArray())
		{
			// Object arrays are printed directly. A primitive array such as int[] is wrapped so
			// that deepToString prints its elements, and the outer brackets are removed.
			if (o instanceof Object[])
				return Arrays.toString((Object[]) o);
			// For example, int[]{1, 2} becomes "[[1, 2]]" inside the wrapper, and the outer pair
			// is then removed to give "[1, 2]".
			String s = Arrays.deepToString(new Object[] { o });
			return s.substring(1, s.length() - 1);
		}
        else if (o instanceof String)
		{
			return '"' + o.toString() + '"';
		}


		// Objects are never removed from seenObjs. So an object printed earlier in the same call,
		// not just an ancestor, also prints as its simple name plus (loop).
		if (seenObjs.containsKey(o))
		{
			return c.getSimpleName() + "(loop)";
		}
		else
		{
			seenObjs.put(o, o);
		}
		// log public getters with setters
		Method[] methods = c.getMethods();
		HashSet<String> getters = new HashSet<String>();
		HashMap<String, Method> getterToMethod = new HashMap<String, Method>();
		HashSet<String> setters = new HashSet<String>();
		for (Method method : methods)
		{
			int mod = method.getModifiers();
			// Only public, non-static, concrete methods count. A property qualifies when it has a
			// no-argument getX and a one-argument setX, so getClass and boolean isX accessors are
			// left out.
			if (!(Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isAbstract(mod)))
				continue;

			String name = method.getName();
			if (name.startsWith("get") && method.getParameterTypes().length == 0)
			{
				getters.add(name.substring(3));
				getterToMethod.put(name, method);
			}
			else if (name.startsWith("set") && method.getParameterTypes().length == 1)
			{
				setters.add(name.substring(3));
			}
		}
		getters.retainAll(setters);
		// now getters have getter and setter

		if (getters.size() == 0 && priorityAttrs == null)
		{
			return c.getSimpleName() + "...";
		}
		else
		{
			TreeSet<String> alphaOrderedTers = new TreeSet<String>(getters);

			if (priorityAttrs == null)
			{
				priorityAttrs = new String[0];
			}

			for (int i = 0; i < priorityAttrs.length; i++)
			{
				// convert to match Pascal rules for getters as Java uses Pascal rules for getters/setters
				priorityAttrs[i] = Character.toUpperCase(priorityAttrs[i].charAt(0)) + priorityAttrs[i].substring(1);
			}
			// Priority names come first, in the caller's order. A name with no matching getter
			// stays in the list and is skipped at lookup.
			List<String> finalOrderedTers = new ArrayList<String>(Arrays.asList(priorityAttrs));

			// add these if we have one
			for (String preferred : PREFERRED_ATTRS)
			{
				// With properties Id, Name, ParentId and Size and no priority names, the order is
				// Name, then Id, then ParentId (it contains Id), then Size from the alphabetical
				// rest.
				if (alphaOrderedTers.contains(preferred) && !finalOrderedTers.contains(preferred))
				{
					finalOrderedTers.add(preferred);
				}

				for (String ter : alphaOrderedTers)
				{
					if (ter.indexOf(preferred) >= 0 && !finalOrderedTers.contains(ter))
					{
						finalOrderedTers.add(ter);
					}
				}
			}

			// now add rest
			for (String ter : alphaOrderedTers)
			{

				if (!finalOrderedTers.contains(ter))
				{
					finalOrderedTers.add(ter);
				}
			}

			StringBuilder sb = new StringBuilder(c.getSimpleName());

			for (String ter : finalOrderedTers)
			{

				// Property names are mapped back to getters by restoring the get prefix.
				Method m = getterToMethod.get("get" + ter);
				if (m == null)
					continue;

				// A getter that throws does not abort the string: the exception's type and message
				// become the printed value.
				Object outObj = null;
				try
				{
					outObj = m.invoke(o);
				}
				catch (InvocationTargetException e)
				{
					outObj = e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage();
				}
				catch (IllegalArgumentException e)
				{
					outObj = e.getClass().getSimpleName() + ": " + e.getMessage();
				}
				catch (IllegalAccessException e)
				{
					outObj = e.getClass().getSimpleName() + ": " + e.getMessage();
				}

				// The property name gets a lower-case first letter, so ParentId prints as
				// parentId=.
				sb.append(" ").append(Character.toLowerCase(ter.charAt(0))).append(ter.substring(1)).append("=");
				// Nested values that are com.ralnoro. objects (non-enum) are wrapped in parentheses so
				// their own attribute list reads apart from the parent's. The shared seenObjs map
				// lets a back-reference print as "Name(loop)" instead of recursing forever.
				sb.append((isOurInnerComplexObj(outObj) ? "(" : "") + _toLogString(outObj, seenObjs) + (isOurInnerComplexObj(outObj) ? ")" : ""));
			}
			return sb.toString();
		}
	}

	private static boolean isOurInnerComplexObj(Object o)
	{
		// Only decides the parentheses around a nested value, based on the class-name prefix; null
		// and enum values print bare.
		return o != null && !o.getClass().isEnum() && o.getClass().getName().startsWith("com.ralnoro.");
	}

	/**
	 * Builds a key that does not depend on argument order: values are upper-cased, sorted and
	 * joined with @, so ("b", "A") and ("a", "B") both give A@B. The argument array is changed in
	 * place, and at least one value is required because source[0] is read.
	 */
	public static String buildKey(String... source)
	{
		for (int i = 0; i < source.length; i++)
		{
			source[i] = source[i].toUpperCase();
		}
		Arrays.sort(source);
		String srcRet = source[0];
		for (int idx = 1; idx < source.length; idx++)
		{
			srcRet += "@" + source[idx];
		}
		return srcRet;
	}

	/**
	 * Numbers are sorted as text, not numerically, so 10 and 9 give 10@9.
	 */
	public static String buildKey(int... source)
	{
		String[] strSource = new String[source.length];
		for (int idx = 0; idx < source.length; idx++)
		{
			strSource[idx] = Integer.toString(source[idx]);
		}
		return buildKey(strSource);
	}

	/**
	 * Each element's toString is used, so an Integer 5 and a String "5" give the same key, and
	 * elements must be non-null.
	 */
	public static String buildKey(Object... source)
	{
		String[] strSource = new String[source.length];
		for (int idx = 0; idx < source.length; idx++)
		{
			strSource[idx] = source[idx].toString();
		}
		return buildKey(strSource);
	}

	/**
	 * Returns the first constant whose code equals the given code, or defaultCode when none
	 * matches. A String code is trimmed before comparing, and a null code matches nothing.
	 */
	public static <T, T2> T valueOfCode(T2 code, EnumWithCode<T, T2>[] values, T defaultCode)
	{
		T value = defaultCode;
		if (code instanceof String)
		{
			code = (T2) ((String) code).trim();
		}
		for (EnumWithCode<T, T2> v : values)
		{
			if (v.getCode().equals(code))
			{
				value = (T) v;
				break;
			}
		}
		return value;
	}

	/**
	 * Case-insensitive variant for String codes, comparing after trimming; null returns
	 * defaultCode without scanning.
	 */
	public static <T> T valueOfCodeIgnoreCase(String code, EnumWithCode<T, String>[] values, T defaultCode)
	{
		T value = defaultCode;
		if (code != null)
		{
			code = code.trim();
			for (EnumWithCode<T, String> v : values)
			{
				if (v.getCode().equalsIgnoreCase(code))
				{
					value = (T) v;
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Same result as getList: a new, modifiable ArrayList in argument order.
	 */
	public static <T> List<T> toList(T... values)
	{
		List<T> list = new ArrayList<T>();
		for (T value : values)
		{
			list.add(value);
		}
		return list;
	}

	/**
	 * This method takes in a string, then puts it into a box of block comments,
	 * one comment per line, padded to the same width.
	 */
	public static String blockComment(String s)
	{
		String[] ss = s.split("\n");
		String code;
		int max = 0;

		for (int i = 0; i < ss.length; i++)
		{
			if (ss[i].indexOf("*/") != -1)
				ss[i] = ss[i].replace("*/", "./");

			max = Math.max(max, ss[i].length());
		}

		max += 2;
		code = "/*" + StringUtils.repeat("-", max + 1) + "*/\n";
		for (int i = 0; i < ss.length; i++)
		{
			code += "/* " + ss[i] + StringUtils.repeat(" ", max - ss[i].length()) + "*/\n";
		}
		code += "/*" + StringUtils.repeat("-", max + 1) + "*/\n";

		return code;
	}



	// value modifier for toLists
	public enum VM
    {
		/**
		 * Quote wraps each value in single quotes, doubling embedded ones; QuoteIfStr does this
		 * only for String elements. Parens wraps the whole list, CSV applies CSV escaping, and
		 * KeepNull prints null as empty text instead of dropping it.
		 */
		Quote, QuoteIfStr, Upper, Parens, CSV, KeepNull, Trim
    };

	/**
	 * Every overload ends in the private iterator form. Getter forms print that property of each
	 * element, and colName forms build or-joined in clauses.
	 */
	public static String toLists(Collection<?> values, VM... mods)
	{
		return toLists(values.iterator(), null, null, mods);
	}

	public static String toLists(long[] values, VM... mods)
	{
		return toLists(new ArrayIterator(values), null, null, mods);
	}

	public static String toLists(int[] values, VM... mods)
	{
		return toLists(new ArrayIterator(values), null, null, mods);
	}

	public static <T> String toLists(T[] values, VM... mods)
	{
		return toLists(new ArrayIterator(values), null, null, mods);
	}


	public static String toLists(Collection<?> values, String getter, VM... mods)
	{
		return toLists(values.iterator(), null, getMethod(values, getter), mods);
	}


	public static <T> String toLists(T[] values, String getter, VM... mods)
	{
		// The getter is resolved against the first array element through a temporary list.
		return toLists(new ArrayIterator(values), null, getMethod(Utils.toList(values), getter), mods);
	}


	public static String toLists(String colName, Collection<?> values, VM... mods)
	{
		return toLists(values.iterator(), colName, null, mods);
	}

	public static String toLists(String colName, long[] values, VM... mods)
	{
		return toLists(new ArrayIterator(values), colName, null, mods);
	}

	public static String toLists(String colName, int[] values, VM... mods)
	{
		return toLists(new ArrayIterator(values), colName, null, mods);
	}

	public static <T> String toLists(String colName, T[] values, VM... mods)
	{
		return toLists(new ArrayIterator(values), colName, null, mods);
	}

	public static String toLists(String colName, Collection<?> values, String getter, VM... mods)
	{
		return toLists(values.iterator(), colName, getMethod(values, getter), mods);
	}

	public static <T> String toLists(String colName, T[] values, String getter, VM... mods)
	{
		return toLists(new ArrayIterator(values), colName, getMethod(Utils.toList(values), getter), mods);
	}

	/**
	 * Wraps exactly one of an object, long or int array, chosen by the constructor used, so the
	 * private toLists can walk all three alike. Elements of primitive arrays come back boxed as
	 * Long, and remove does nothing.
	 */
	private static class ArrayIterator<T> implements Iterator<T>
	{
		private T[] _array = null;
		private long[] _longArray = null;
		private int[] _intArray = null;
		private int _idx = 0;
		private final int _arrayLen;

		public ArrayIterator(T[] array)
		{
			this._array = array;
			_arrayLen = array.length;
		}

		public ArrayIterator(long[] array)
		{
			this._longArray = array;
			_arrayLen = array.length;
		}

		public ArrayIterator(int[] array)
		{
			this._intArray = array;
			_arrayLen = array.length;
		}

		public boolean hasNext()
		{
			return _idx < _arrayLen;
		}

		public T next()
		{
			T nextVal;
			// The object array is tested first, then the long array; an int array reaches the last
			// branch.
			if (_array != null)
			{
				nextVal = _array[_idx];
			}
			else if (_longArray != null)
			{
				nextVal = (T) new Long(_longArray[_idx]);
			}
			else
			{
				nextVal = (T) new Long(_intArray[_idx]);
			}
			_idx++;
			return nextVal;
		}

		public void remove()
		{
		}
	}

	/**
	 * Values per in list when toLists gets a column name. The field is public and not final, so
	 * any change applies to later calls.
	 */
	public static int MAX_IN_CLAUSE = 1000;
	/**
	 * Entries per case expression before doCase nests the rest in an else branch.
	 */
	private static final int MAX_WHEN_THENS = 120;


	/**
	 * Null elements, and elements whose getter returns null, are dropped unless KeepNull is given.
	 * With no column name, values are joined by commas. An empty input gives () when a column name
	 * or Parens is given, otherwise empty text.
	 */
	private static String toLists(Iterator<?> it, String colName, Method m, VM... mods)
	{
		boolean upper = false;
		boolean quote = false;
		boolean quoteIfStr = false;
		// A column name implies the outer parentheses whether or not Parens is passed.
		boolean paren = colName != null;
		boolean csv = false;
		boolean keepNull = false;
		boolean trim = false;
		if (mods != null)
		{
			for (VM mod : mods)
			{
				if (mod == VM.Quote)
					quote = true;
				else if (mod == VM.Upper)
					upper = true;
				else if (mod == VM.Parens)
					paren = true;
				else if (mod == VM.CSV)
					csv = true;
				else if (mod == VM.KeepNull)
					keepNull = true;
				else if (mod == VM.QuoteIfStr)
					quoteIfStr = true;
				else if (mod == VM.Trim)
					trim = true;
			}
		}

		StringBuilder buf = new StringBuilder();
		int valueCnt = 0;
		int parenCnt = 0;
		if (paren || colName != null)
		{
			buf.append("(");
			++parenCnt;
		}
		while (it.hasNext())
		{
			Object obj = it.next();
			String value = null;
			if (obj != null)
			{
				try
				{
					Object v = m == null ? obj : m.invoke(obj);
					value = v == null ? null : v.toString();
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
			// KeepNull turns a missing value into empty text before the other modifiers, so with
			// Quote it prints as ''.
			if (value == null && keepNull)
				value = "";
			if (value != null)
			{
				// Modifiers apply in a fixed order: upper case, trim, single quoting with embedded
				// quotes doubled (O'Brien gives 'O''Brien'), then CSV escaping.
				if (upper)
					value = value.toUpperCase();
				if (trim)
					value = value.trim();
				// QuoteIfStr tests the element itself, not the getter's result.
				if (quote || (quoteIfStr && obj instanceof String))
					value = "'" + value.replaceAll("'", "''") + "'";
				if (csv)
				{
					value = StringEscapeUtils.escapeCsv(value);
				}
				// With colName id and values 1 to 1001, a new group starts at counts 0 and 1000,
				// giving (id in (1,...,1000) or id in (1001)).
				if (colName != null && valueCnt % MAX_IN_CLAUSE == 0)
				{
					if (valueCnt > 0)
					{
						buf.append(") or ");
						--parenCnt;
					}
					buf.append(colName + " in (");
					++parenCnt;
				}
				else if (valueCnt > 0 && (colName == null || (valueCnt % MAX_IN_CLAUSE) > 0))
				{
					buf.append(",");
				}
				buf.append(value);
				valueCnt++;
			}
		}
		// parenCnt holds the parentheses still open, at most the outer one and one in list.
		while (parenCnt-- > 0)
		{
			buf.append(")");
		}

		return buf.toString();
	}

	/**
	 * Looks for a method named get plus getter among those declared by the first element's class,
	 * then walks up the superclasses. An empty collection returns null, which toLists treats as
	 * using each element itself. When no class in the chain declares the method, the last lookup
	 * failure is rethrown wrapped.
	 */
	private static Method getMethod(Collection<?> objs, String getter)
	{
		Method m = null;

		if (!objs.isEmpty())
		{
			Class<?> clazz = objs.iterator().next().getClass();

			while (m == null)
			{
				try
				{
					m = clazz.getDeclaredMethod("get" + getter);
				}
				catch (Exception e)
				{
					if (clazz.getSuperclass() == null)
						throw new RuntimeException(e);
					else
						clazz = clazz.getSuperclass();
				}
			}
		}
		return m;
	}


	/**
	 * This method return true if any supplied parameter is null or empty.
	 */
	public static boolean isNullOrEmpty(Object... params)
	{
		// Only Strings are tested for emptiness, after trimming, so "  " counts as empty while an
		// empty collection does not. Calling with no arguments returns false.
		for (Object param : params)
		{
			if (param == null)
			{
				return true;
			}
			else if (param instanceof String)
			{
				String strParam = (String) param;
				if (strParam.trim().length() == 0)
				{
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * This method returns true if any of the string in listA exists in listB.
	 */
	public static boolean isElementsInCommon(List<String> listA, List<String> listB)
	{
		// A null list is logged as a warning and answered false instead of throwing. Each element
		// of listA is looked up with listB.contains.
		if (listA == null || listB == null)
		{
			log.warn("NULL passed to isElementsInCommon(): listA = " + listA + ", listB = " + listB);
			return false;
		}

		for (String s : listA)
		{
			if (listB.contains(s))
				return true;
		}

		return false;
	}

    /**
     * Only Quote is accepted in either modifier array; any other modifier throws. Entries follow
     * the map's iteration order.
     */
    public static String toCaseStmt(String colName, Map<?, ?> whenThenMapping, VM[] lMods, VM[] rMods)
    {
    	boolean lQuote = false;
    	if(lMods != null)
    	{
    		for(VM mod : lMods)
    		{
    			if (mod == VM.Quote)
					lQuote = true;
				else
					throw new UnsupportedOperationException("coding error, mod value not supported yet:" + mod);
    		}
    	}
    	boolean rQuote = false;
    	if(rMods != null)
    	{
			for (VM mod : rMods)
			{
				if (mod == VM.Quote)
					rQuote = true;
				else
					throw new UnsupportedOperationException("coding error, mod value not supported yet:" + mod);
			}
    	}

    	Iterator<?> it = whenThenMapping.entrySet().iterator();
    	StringBuilder sb = new StringBuilder();

    	doCase(colName, lQuote, rQuote, sb, it);

        return sb.toString();
    }

    /**
     * Each nested case closes with its own end, so the output ends with one end per nesting level.
     */
    private static void doCase(String colName, boolean lQuote, boolean rQuote, StringBuilder sb, Iterator<?> it)
	{
		sb.append("  case " + colName + " \n");
		int count = 0;

		while (it.hasNext())
		{
			// For 250 entries this gives three nested cases holding 120, 120 and 10 entries.
			// Entries with a null key or value write nothing but still count toward the limit.
			if (count == MAX_WHEN_THENS)
			{
				sb.append("    else  ");
				doCase(colName, lQuote, rQuote, sb, it);
				break;
			}

			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
			Object when = entry.getKey();
			Object then = entry.getValue();

			if (when != null && then != null)
			{
				String left = when.toString();
				String right = then.toString();

				if (lQuote)
					left = "'" + left.replaceAll("'", "''") + "'";
				if (rQuote)
					right = "'" + right.replaceAll("'", "''") + "'";
				sb.append("    when " + left + " then " + right + " \n");
			}
			
			count++;
		}
		
		sb.append("  end ");
	}


	public static String encodeUrlDownloadFileName(String input)
	{
		try
		{
			// After encoding, each + becomes a space and each %2B becomes a literal +. If the
			// charset is refused, the input is returned unchanged.
			input=URLEncoder.encodeURL(input, "UTF-8").replace("+", " ").replace("%2B", "+");
		}
		catch(UnsupportedEncodingException ignored)
		{
			;
		}
		return input;
	}


	/**
	 *  Given a path, split the first segment of the path from the remaining.
	 *  
	 */
	public static String[] splitFirstPathElement(String path)
	{
		// One trailing forward slash is removed first. A forward slash is searched for first, and
		// a backslash only when there is none. So a/b/c/ gives [a, b/c], /a gives ["", a], and abc
		// gives [abc, ""].
		int i;

		// Remove terminating slash.
		path = noEndSlash(path);

		// Find first segment separator '/' or '\'.
		i = path.indexOf('/');
		if (i == -1)
			i = path.indexOf('\\');

		// If no slash, then your done.
		if (i == -1)
		{
			return new String[] { path, "" };
		}

		// Build results and return.
		return new String[] { path.substring(0, i), path.substring(i + 1) };
	}


	/**
	 * Given a path, split the last segment of the path from the remaining.
	 *
	 */
	public static String[] splitLastPathElement(String path)
	{
		// For example, a/b/c gives [a/b, c] and abc gives ["", abc].
		int i;

		// Remove terminating slash.
		path = noEndSlash(path);

		// Find last segment separator '/' or '\'.
		i = path.lastIndexOf('/');
		if (i == -1)
			i = path.lastIndexOf('\\');

		// If no slash, then your done.
		if (i == -1)
		{
			return new String[] { "", path };
		}

		// Build results and return.
		return new String[] { path.substring(0, i), path.substring(i + 1) };
	}


	/**
	 * Remove a single trailing slash.
	 */
	public static String noEndSlash(String s)
	{
		// Only one forward slash is removed, so a// becomes a/, and a trailing backslash is kept.
		if (s.endsWith("/"))
			return s.substring(0, s.length() - 1);
		else
			return s;
	}


	/**
	 * Get parent folder of a path.
	 */
	public static String getParentPath(String path)
	{
		// Everything before the last separator, or empty text when there is none, so a/b/ gives a.
		String[] s = splitLastPathElement(path);
		return s[0];
	}


	/**
	 * Return true if the string is contained in list case insensitively.
	 */
	public static boolean containsIgnoreCase(Collection<String> c, String searchString)
	{
		// A null element matches only a null search string. A null search string never matches a
		// non-null element, because equalsIgnoreCase(null) is false.
		boolean found = false;
		Iterator<String> it = c.iterator();
		while (it.hasNext())
		{
			String element = it.next();
			if (element == null)
			{
				if (searchString == null)
				{
					found = true;
					break;
				}
			}
			else if (element.equalsIgnoreCase(searchString))
			{
				found = true;
				break;
			}
		}
		return found;
	}


	/**
	 * Read text data from an input stream as a string.
	 */
	public static String readTextFile(InputStream is) throws IOException
	{
		// Decodes with the platform default charset.
		InputStreamReader reader = new InputStreamReader(is);
		return readTextFile(reader);
	}

	/**
	 * Read text data from an input stream as a string.
	 */
	public static String readTextFile(InputStream is, String charset) throws IOException
	{
		// An unknown charset name throws UnsupportedEncodingException before anything is read.
		InputStreamReader reader = new InputStreamReader(is, charset);
		return readTextFile(reader);
	}

	/**
	 * Read text data from an input stream as a string.
	 */
	private static String readTextFile(InputStreamReader reader) throws IOException
	{
		log.debug("Reading text file from stream ...");
		BufferedReader bufferedReader = new BufferedReader(reader);
		// Reads chunks of 4096 characters until end of stream, then closes both readers, which
		// also closes the caller's stream.
		char[] inbuf = new char[4096];
		int charCount = bufferedReader.read(inbuf);
		StringBuffer buf = new StringBuffer();
		while (charCount != -1)
		{
			String chunk = new String(inbuf, 0, charCount);
			buf.append(chunk);
			charCount = bufferedReader.read(inbuf);
		}
		bufferedReader.close();
		reader.close();
		log.debug("Done reading text file from stream.");
		return buf.toString();
	}


	/**
	 * Trims the version and maps null or blank text to NO_VERSION_VALUE, so stored values are
	 * never empty; " 1.2 " is stored as "1.2".
	 */
	public static String toPersistedVersion(String version)
	{
        if (version == null)
            version = "";
        version = version.trim();
        if (version.length() == 0)
            version = NO_VERSION_VALUE;
		return version;
    }

    public static String fromPersistedVersion(String version)
    {
        // Only the marker maps back, and it becomes empty text, not null; null and untrimmed
        // values pass through unchanged.
        if (NO_VERSION_VALUE.equals(version))
            version = "";
        return version;
    }

    private static final String NO_VERSION_VALUE = "__NO__VERSION__";
    
    /**
     * Unmodifiable, so add or remove calls on it throw.
     */
    public final static List<String> SUPPORTED_PERIOD_TYPES = Collections.unmodifiableList(Arrays.asList("WEEK", "MONTH", "QUARTER", "YEAR"));

    /**
     * check for the supported period types String from arrays of type List<String> 
     * 
     * @param periodType 
     * period String for ex: month
     * @return boolean (true/false)
     */
	public static boolean isCompatiblePeriodType(String periodType)
    {
		if (periodType == null)
		{
			return false;
		}
		else
		{
			// Compared after upper-casing in the default locale, so month and Month both match.
			return SUPPORTED_PERIOD_TYPES.contains(periodType.toUpperCase());
		}

	}

	/**
	 * True when both are null or they are equal.
	 */
	public static boolean nullSafeEquals(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The values joined by ", ", cut to at most maxLength characters with "..." at the end when
	 * they are longer.
	 */
	public static String toCsvString(Collection<?> values, int maxLength)
	{
		String out = StringUtils.join(values, ", ");
		// For values a, b, c and maxLength 5, "a, b, c" has length 7 and is cut to "a," plus
		// "...". A maxLength below 3 yields "..." alone.
		return out.length() <= maxLength ? out : out.substring(0, Math.max(0, maxLength - 3)) + "...";
	}

	/**
	 * A where clause on the column with one positional parameter for each value, e.g.
	 * "col in (?,?,?)" for three values.
	 */
	public static String toParameterizedList(String colName, int count)
	{
		// No MAX_IN_CLAUSE splitting applies here, and count 0 gives col in (). Values must be
		// bound in placeholder order.
		return colName + " in (" + StringUtils.repeat("?", ",", count) + ")";
	}

	/**
	 * Copies the rest of the input to the output; neither is closed.
	 */
	public static void streamInputToOutput(InputStream is, OutputStream os) throws IOException
	{
		IOUtils.copy(is, os);
	}

	/**
	 * Read a text file as a string.
	 */
	public static String readTextFile(File file) throws IOException
	{
		// Closed in finally as well as by the stream overload on success; a second close of a
		// FileInputStream has no effect.
		InputStream is = new FileInputStream(file);
		try
		{
			return readTextFile(is);
		}
		finally
		{
			is.close();
		}
	}

	/**
	 * The value as the text of a macro parameter: quoted with %nrstr so that commas, macro
	 * triggers, quotes and parentheses in it stay text; null is empty.
	 */
	public static String fixupSasLiteralValue(String value)
	{
		if (value == null)
		{
			return "";
		}
		// Percent signs are doubled first so the escapes added after them are not doubled again.
		// For example, a'b(c) becomes %nrstr(a%'b%(c%)).
		return "%nrstr(" + value.replace("%", "%%").replace("'", "%'").replace("\"", "%\"")
				.replace("(", "%(").replace(")", "%)") + ")";
	}
}
