package com.ralnoro.stress.util;

import com.ralnoro.stress.nls.I18NMessage;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * ArrayList<E> subclass for use with I18NMessage class. As elements are added to this list, they are checked to see if they
 * extend from I18NMessage. If so, then the message is logged as an error to the ArrayList-specific logger
 * (org.apache.commons.logging.Log).
 */
public class MessageLoggingArrayList<E> extends ArrayList<E> {

	/**
	 * The logger is static, so every instance logs to the same category.
	 */
	private static final long serialVersionUID = 7476343263781070577L;
	// Logger shared by all instances of this list
	private static final Log log = LogFactory.getLog(MessageLoggingArrayList.class);

	public MessageLoggingArrayList(int initialCapacity) {
		super(initialCapacity);
	}

	public MessageLoggingArrayList() {
		super();
	}

	public MessageLoggingArrayList(Collection<? extends E> c) {
		super(c);
	}

	@Override
	public boolean add(E e) {
		// The element being added gets checked before calling super's add( element )
		logIfI18NMessage(e);
		return super.add(e);
	}

	@Override
	public void add(int index, E e) {
		logIfI18NMessage(e);
		super.add(index, e);
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		// A null or empty collection adds nothing and returns false instead of throwing.
		if (c != null && !c.isEmpty()) {
			for (E e : c) {
				logIfI18NMessage(e);
			}
			return super.addAll(c);
		}
		return false;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		if (c != null && !c.isEmpty()) {
			for (E e : c) {
				logIfI18NMessage(e);
			}
			return super.addAll(index, c);
		}
		return false;
	}

	private void logIfI18NMessage(E e) {
		if (e instanceof I18NMessage) {
			I18NMessage message = (I18NMessage) e;
			log.error(message.getMessage());
		}
	}
}
