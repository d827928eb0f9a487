package com.ralnoro.risk.scenarios;

import com.ralnoro.framework.commons.util.ObjectUtil;

import java.util.Date;

import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.springframework.util.comparator.ComparableComparator;

/**
 * Represents a period object within the scenario framework. Periods may either
 * be explicit, represented by a datetime, or implicit, which includes an
 * interval and horizon indicator (e.g. YEAR, 3) Some also contain the string
 * "MTM" if they represent the current state of the Worldview - that is, values
 * taken from a value stored on an object without an scenario, period, dimension
 * index, etc
 *
 */
public class Period implements Comparable<Period> {

	/**
	 * Shared sentinel with no type, horizon or date; compareTo sorts it before every other period.
	 */
	public static Period MTM_PERIOD = new Period();

	private String _period;
	private int _horizon;
	private Date _date;

	private Period() { }

	public Period(Date date) {
		_date = date;
	}

	public Period(String periodType, int horizon) {
		if (periodType == null || periodType.trim().isEmpty()) {
			throw new IllegalArgumentException("Cannot specify a horizon without a period");
		}
		if (horizon < 1) {
			throw new IllegalArgumentException("Horizon must be positive");
		}
		_period = periodType;
		_horizon = horizon;
	}

	public Period(String period, Date date) {
		setPeriodType(period);
		setDate(date);
	}

	/**
	 * Explicit and date-only periods keep horizon 0, so only the (type, horizon) constructor
	 * yields a non-implicit period.
	 */
	@Transient
	@JsonIgnore
	public boolean isImplicit() {
		return _horizon <= 0;
	}

	public String getPeriodType() {
		return _period;
	}

	public void setPeriodType(String type) {
		_period = type;
	}

	public int getHorizon() {
		return _horizon;
	}

	public void setHorizon(int hz) {
		_horizon = hz;
	}

	public Date getDate() {
		return _date;
	}

	public void setDate(Date date) {
		_date = date;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Period)) {
			return false;
		}
		Period peer = (Period) obj;
		// Period type compares ignoring case, so equal periods may differ in type case; hashCode
		// leaves the type out to stay consistent with that.
		return StringUtils.equalsIgnoreCase(_period, peer.getPeriodType())
				&& _horizon == peer.getHorizon() && ObjectUtil.equals(_date, peer.getDate());
	}

	@Override
	public int hashCode() {
		int hash = 17;
		hash = 37 * hash + _horizon;
		if (_date != null) {
			hash = 37 * hash + _date.hashCode();
		}
		return hash;
	}

	private static ComparableComparator<Date> dateComp = new ComparableComparator<Date>();
	private static ComparableComparator<Integer> intComp = new ComparableComparator<Integer>();

	@Override
	public int compareTo(Period peer) {
		if (equals(peer)) {
			return 0;
		}
		if (equals(MTM_PERIOD)) {
			return peer.equals(MTM_PERIOD) ? 0 : -1;
		}
		if (peer.equals(MTM_PERIOD)) {
			return 1;
		}
		// Non-horizon periods sort before horizon periods and among themselves by date alone; ones
		// with no horizon and a type differ only in type and may still compare as 0 while being unequal.
		if (isImplicit()) {
			if (!peer.isImplicit()) {
				return -1;
			}
			return dateComp.compare(_date, peer.getDate());
		}
		if (peer.isImplicit()) {
			return 1;
		}
		IntervalType type = IntervalType.fromSASInterval(_period);
		IntervalType peerType = IntervalType.fromSASInterval(peer.getPeriodType());
		// Horizon periods order first by interval type in enum declaration order, e.g. MONTH
		// before YEAR, then by horizon.
		if (type != peerType) {
			return type.compareTo(peerType);
		}
		return intComp.compare(_horizon, peer.getHorizon());
	}

	@Override
	public String toString() {
		// Output forms: "MTM" for the sentinel, the date alone, "date(type)", or "type*horizon"
		// such as "YEAR*3".
		if (_period == null) {
			return _date == null ? "MTM" : String.valueOf(_date);
		}
		if (_date != null) {
			return String.valueOf(_date) + "(" + _period + ")";
		}
		return _period + "*" + _horizon;
	}

}
