package com.ralnoro.stress.parser.function;

import com.ralnoro.stress.parser.IFunction;

import java.util.AbstractCollection;
import java.util.Collection;

public abstract class BaseFunction implements IFunction {

	public void valuesCountEqual(Object[] values, int expected) {
		if (values.length != expected)
			throw new IllegalArgumentException("Incorrect number of values.  Expected "
					+ expected + " but was passed " + values.length + ".");
	}

	public void valuesCountAtLeast(Object[] values, int expected) {
		if (values.length < expected)
			throw new IllegalArgumentException("Incorrect number of values.  Expected "
					+ "at least " + expected + " but was passed " + values.length + ".");
	}

	public void valuesCountRange(Object[] values, int expectedMin, int expectedMax) {
		if (values.length < expectedMin || values.length > expectedMax)
			throw new IllegalArgumentException("Incorrect number of values.  Expected "
					+ "at least " + expectedMin + " and no more than "
					+ expectedMax + ", but was passed " + values.length + ".");
	}

	/**
	 * Given a value param check the value against the expectedClazz.
	 * <p/>
	 * The value passes if:
	 * <ul>
	 * <li>Value is of type expectedClazz</li>
	 * <li>Expected class is found in the superclass chain of value</li>
	 * </ul>
	 * 
	 * @param value
	 *            the value to evaluate
	 * @param expectedClazz
	 *            the class the value is expected to be of type
	 */
	private void checkInstanceOf(Object value, Class<?> expectedClazz) {
		// Walks superclasses only, so an interface such as a Collection not extending
		// AbstractCollection is rejected; a null value throws NullPointerException.
		Class<?> valueClazz = value.getClass();
		while (valueClazz != null && valueClazz != expectedClazz) {
			valueClazz = valueClazz.getSuperclass();
		}

		if (valueClazz == null)
			throw new IllegalArgumentException("Incorrect parameter type.  "
					+ "Expected " + expectedClazz.getName() + ", but was passed "
					+ value.getClass().getName() + ".");
	}

	/**
	 * Copies the collection's elements into a new array in iteration order.
	 */
	public Object[] getArray(Object value) {

		checkInstanceOf(value, AbstractCollection.class);

		Collection<?> c = (Collection<?>) value;

		return c.toArray(new Object[c.size()]);
	}

	/**
	 * Truncates toward zero, so 2.9 becomes 2.
	 */
	public int getInt(Object value) {
		checkInstanceOf(value, Number.class);

		return ((Number) value).intValue();
	}

	public double getDouble(Object value) {
		checkInstanceOf(value, Number.class);

		return ((Number) value).doubleValue();
	}

	public boolean getBoolean(Object value) {
		checkInstanceOf(value, Boolean.class);

		return (Boolean) value;
	}

	public Collection<?> getCollection(Object value) {
		checkInstanceOf(value, AbstractCollection.class);

		return (Collection<?>) value;
	}

}
