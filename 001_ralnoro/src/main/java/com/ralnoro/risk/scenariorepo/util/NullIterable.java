package com.ralnoro.risk.scenariorepo.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * The purpose of this class is to allow iteration of a collection or array
 * without having to first test it for null by hand or failing
 * to do so and having a NullPointerException thrown.
 *
 * @param <T> underlying collection element type
 */
public class NullIterable<T> implements Iterable<T> {
	
	private Collection<T> base;
	
	/**
	 * Passing null yields an empty iteration instead of a NullPointerException.
	 */
	public static <T> Iterable<T> iterate(Collection<T> coll) {
	    return coll == null ? new NullIterable<T>() : new NullIterable<T>(coll);
	}
	
	public static <T> Iterable<T> iterate(T[] arr) {
	    return arr == null ? new NullIterable<T>() : new NullIterable<T>(Arrays.asList(arr));
	}
	
	 public NullIterable() {
	   base = Collections.emptyList();
	}
	
	/**
	 * Keeps the given collection without copying, so later changes show through; a null argument
	 * here fails only when iterator() is called.
	 */
	public NullIterable(Collection<T> base) {
		this.base = base;
	}
	
	@Override
	public Iterator<T> iterator() {
		return base.iterator();
	}
}
