/*
 * Extends ArrayList so that each element added through add or addAll is checked, and any
 * I18NMessage among them has its getMessage text written to the class log before it is inserted.
 * The level starts at ERROR and can be changed with setLogLevel; INFO, WARN and ERROR are the only
 * levels that produce output.
 */
package com.ralnoro.stress.util;

import com.ralnoro.stress.nls.I18NMessage;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.lf5.LogLevel;

/*
 * This class will log the I18NMessage.getMessage when added to the list.
 */
public class MessageLoggingArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 7476343263781070577L;

	private final static Log log = LogFactory.getLog(MessageLoggingArrayList.class);

	private LogLevel logLevel = LogLevel.ERROR;

	public MessageLoggingArrayList(int initialCapacity) {
		super(initialCapacity);
	}

	public MessageLoggingArrayList() {
	}

	public MessageLoggingArrayList(Collection<? extends E> c) {
		super(c);
	}

	@Override
	public boolean add(E e) {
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
		// A null or empty collection returns false without calling super, so a null argument gives
		// false instead of the exception ArrayList would throw.
		if (c != null && !c.isEmpty()) {
			for (E e : c) {
				logIfI18NMessage(e);
			}
			return super.addAll(c);
		} else {
			return false;
		}
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		if (c != null && !c.isEmpty()) {
			for (E e : c) {
				logIfI18NMessage(e);
			}
			return super.addAll(index, c);
		} else {
			return false;
		}
	}

	/**
	 * Log I18NMessage.getMessage if possible.
	 *
	 * @param e
	 */
	private void logIfI18NMessage(final E e) {
		if (e instanceof I18NMessage) {
			final I18NMessage message = (I18NMessage) e;
			// Any other level, such as DEBUG, logs nothing, but the element is still added.
			if (logLevel == LogLevel.INFO) {
				log.info(message.getMessage());
			} else if (logLevel == LogLevel.WARN) {
				log.warn(message.getMessage());
			} else if (logLevel == LogLevel.ERROR) {
				log.error(message.getMessage());
			}
		}
	}

	public void setLogLevel(final LogLevel logLevel) {
		this.logLevel = logLevel;
	}
}
