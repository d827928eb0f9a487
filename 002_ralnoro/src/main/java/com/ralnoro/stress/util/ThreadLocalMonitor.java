package com.ralnoro.stress.util;

import com.ralnoro.stress.exception.StressException;

import java.lang.ref.Reference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadLocalMonitor {
	private static final String LOGGING_CONTEXT = "rfw.monitor.ThreadLocalUsage";
	private Log log;
	private boolean throwExceptionOnLeak;
	private FreqDist initialSnapshot;
	private long executionTime;

	/**
	 * Call this method to get an instance of monitor when required log level is
	 * enabled for the logging context "rfw.monitor.ThreadLocalUsage", else will
	 * return null.
	 * 
	 * @param log
	 *            Logger that will be used for log messages.
	 */
	public static ThreadLocalMonitor getMonitorIfEnabled(Log log) {
		Log threadLocalMonitorLog = LogFactory.getLog(LOGGING_CONTEXT);
		// TRACE turns on exceptions on leaks as well as warnings; DEBUG only warns; anything lower
		// disables monitoring so callers must handle null.
		if (threadLocalMonitorLog.isTraceEnabled()) {
			return new ThreadLocalMonitor(log, true);
		} else if (threadLocalMonitorLog.isDebugEnabled()) {
			return new ThreadLocalMonitor(log, false);
		}
		return null;
	}

	private ThreadLocalMonitor(Log log, boolean throwExceptionOnLeak) {
		this.log = log;
		this.throwExceptionOnLeak = throwExceptionOnLeak;
		this.executionTime = 0;
		// The baseline is taken in the constructor, so it must be built on the same thread that
		// later calls checkForLeaks.
		this.initialSnapshot = getThreadLocalObjectCounts();
	}

	/**
	 * Compare the saved object counts to the current objects counts and log any
	 * differences.
	 * 
	 * @param context
	 *            String that will be included in the log message. Generally the
	 *            name of a class/method/logging context that we are checking.
	 */
	public void checkForLeaks(String context) {

		int initialObjectCount = initialSnapshot.getObjectCount();
		FreqDist finalSnapShot = getThreadLocalObjectCounts();
		int finalObjectCount = finalSnapShot.getObjectCount();
		// remove the objects already present in the initial snapshot
		finalSnapShot.removeAll(initialSnapshot);
		if (finalSnapShot.keyCount() > 0) {
			// Assume anything left over is a leak.
			String msg = new StringBuilder()
					.append("Possible memory leak detected in '")
					.append(context)
					.append("'")
					.append("\nThread = '")
					.append(Thread.currentThread().getName())
					.append("'")
					.append("\ninital object count = ")
					.append(initialObjectCount)
					.append("\n final object count = ")
					.append(finalObjectCount)
					.append("\nOne or more objects left in thread local storage. Details follow:\n")
					.append(finalSnapShot.toString()).toString();
			log.warn(msg);

			// log level is TRACE and over 200 objects
			if ((throwExceptionOnLeak) && (finalObjectCount > 200)) {
				// throw exception but includes trace message
				msg = "Logging context \""
						+ LOGGING_CONTEXT
						+ "\"=TRACE and over 200 objects found in thread local storage\n"
						+ msg;
				throw new StressException(msg);
			}

		}
	}

	/**
	 * Returns the sum total of all the time spent building the thread local
	 * count maps.
	 */
	public long getExecutionTime() {
		return this.executionTime;
	}

	/**
	 * Make a best effort attempt to walk the Thread.currentThread() local
	 * objects and determine the Object type of every object the current Thread
	 * has a reference to. If any objects stored are actually of type
	 * Collection/Array then inspect the elements of that collection, but do no
	 * more than one additional iteration level deep.
	 * 
	 * A thread's ThreadLocalMap is essentially a HashMap optimized for certain
	 * types of keys.
	 */
	@SuppressWarnings("unchecked")
	private FreqDist getThreadLocalObjectCounts() {
		long tStart = System.currentTimeMillis();
		try {
			FreqDist freqDist = new FreqDist();
			Thread thread = Thread.currentThread();
			String threadId = thread.getName() + "@" + thread.getId();

			@SuppressWarnings("rawtypes")
			Field threadLocalsField = Thread.class
					.getDeclaredField("threadLocals");
			// Reads JDK private fields by reflection; on JDKs that block this access the call
			// fails and is rethrown as StressException.
			threadLocalsField.setAccessible(true);
			Object threadLocalTable = threadLocalsField.get(thread);

			Class<?> threadLocalMapClass = Class
					.forName("java.lang.ThreadLocal$ThreadLocalMap");
			Field tableField = threadLocalMapClass.getDeclaredField("table");
			Object table = null;
			try {
				tableField.setAccessible(true);
				// A thread with no thread locals has a null map; reading table from it fails and
				// an empty distribution is returned.
				table = tableField.get(threadLocalTable);
			} catch (Exception e) {
				log.warn("No threadLocalMap found for thread: " + threadId);
				return freqDist;
			}

			int threadLocalTableSize = Array.getLength(table);
			if (threadLocalTableSize == 0) {
				log.warn("threadLocalTableSize is zero for thread: " + threadId);
				return freqDist;
			}
			log.trace("Inspecting thread: " + threadId);
			log.trace("Number of threadLocals values: " + threadLocalTableSize);

			Field referentField = Reference.class
					.getDeclaredField("referent");
			referentField.setAccessible(true);

			ThreadLocal<?> threadLocal;
			for (int i = 0; i < threadLocalTableSize; i++) {
				Object entry = Array.get(table, i);
				if (entry != null) {
					// Entries are weak references keyed by the ThreadLocal; a null referent means
					// the key was already collected, so the slot is skipped.
					threadLocal = (ThreadLocal<?>) referentField.get(entry);
					if (threadLocal != null) {
						// get() on the current thread returns the value for this thread, and may
						// create an initial value if one is not yet set.
						Object value = threadLocal.get();
						// somehow value can itself be a Reference, so will
						// still be wrapped.
						while (value instanceof Reference) {
							value = ((Reference<?>) value).get();
						}
						if (value != null) {
							freqDist.add(value);
							// Some stats will count an element inside a
							// collection to a level no deeper than 1, mostly
							// useful for identifying collections with no
							// elements. If the initial value is of type
							// collection then increment count for each object
							// in the value.
							if (value instanceof Collection) {
								Collection<?> collection = (Collection<?>) value;
								// Elements are counted one level deep only: a list of 3 strings
								// adds one list and three String counts.
								for (Object obj : collection) {
									freqDist.add(obj);
								}
							} else if (value.getClass().isArray()) {
								int aSize = Array.getLength(value);
								for (int j = 0; j < aSize; j++) {
									Object aEntry = Array.get(value, j);
									freqDist.add(aEntry);
								}
							}
						}
					}
				}
			}
			// Time is added only on a full pass; early returns and failures add nothing.
			this.executionTime += (System.currentTimeMillis() - tStart);
			return freqDist;
		} catch (Exception e) {
			log.error("inspectThreadLocals() failed.  Details follow.", e);
			throw new StressException(e);
		}
	}

	static class FreqDist {
		private Map<String, MutableInt> classCounter;

		public FreqDist() {
			classCounter = new TreeMap<String, MutableInt>();
		}

		public void add(Object obj) {
			if (obj != null) {
				String s = obj.getClass().getName();
				MutableInt count = classCounter.get(s);
				if (count == null) {
					// Keys are class names in a TreeMap, so the CSV output is sorted by name.
					count = new MutableInt(1);
					classCounter.put(s, count);
				} else {
					count.increment();
				}
			}
		}

		public int getObjectCount() {
			int objectCount = 0;
			for (MutableInt value : classCounter.values()) {
				objectCount += value.intValue();
			}
			return objectCount;
		}

		public int keyCount() {
			return classCounter.size();
		}

		@SuppressWarnings("boxing")
		public FreqDist removeAll(FreqDist other) {
			for (Map.Entry<String, MutableInt> entryToRemove : other.classCounter
					.entrySet()) {
				String key = entryToRemove.getKey();
				MutableInt count = classCounter.get(key);
				if (count != null) {
					int countsToRemove = entryToRemove.getValue().intValue();
					// When this count is no larger than the other, the key is removed entirely, so
					// counts never go to zero or below.
					if (count.intValue() <= countsToRemove) {
						classCounter.remove(key);
					} else {
						count.subtract(countsToRemove);
					}
				}
			}
			return this;
		}

		/**
		 * Return the content of this object as a CSV table
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("\n\"Class Name\",\"Count\"\n");
			for (Map.Entry<String, MutableInt> entry : classCounter.entrySet()) {
				sb.append("\"").append(entry.getKey()).append("\",");
				sb.append(entry.getValue().intValue()).append("\n");
			}
			return sb.toString();
		}
	}
}
