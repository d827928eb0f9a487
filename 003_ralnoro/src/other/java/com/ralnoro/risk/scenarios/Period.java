/*
 * Identifies a stress column by a date, by an interval name with a positive horizon, or as the
 * shared mark-to-market placeholder. Sorting puts the placeholder first, then periods with no
 * positive horizon by date, then horizon periods grouped by their IntervalType and ordered by
 * horizon within a type. StressMatrix depends on this order for binary search.
 */
package com.ralnoro.risk.scenarios;

import com.ralnoro.framework.commons.util.ObjectUtil;

import java.util.Date;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.springframework.util.comparator.ComparableComparator;

public class Period implements Comparable<Period> {

  /**
   * Shared instance with no name, horizon 0 and no date; toString shows it as MTM.
   */
  public static Period MTM_PERIOD = new Period();

  private Period() {}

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

  @Transient @JsonIgnore
  public boolean isImplicit() {
    // Horizons of zero or less count as implicit, which covers periods built from a date alone or
    // from a name and a date.
    return _horizon <= 0;
  }

  private String _period;
  public String getPeriodType() {
    return _period;
  }
  public void setPeriodType(String type) {
    _period = type;
  }

  private int _horizon;
  public int getHorizon() {
    return _horizon;
  }
  public void setHorizon(int horizon) {
    _horizon = horizon;
  }

  private Date _date;
  public Date getDate() {
    return _date;
  }
  public void setDate(Date date) {
    _date = date;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof Period)) return false;
    Period peer = (Period)obj;
    return  ObjectUtil.equals(_period, peer.getPeriodType()) &&
            _horizon == peer.getHorizon() &&
            ObjectUtil.equals(_date,peer.getDate());
  }

  @Override
  public int hashCode() {
    // Only horizon and date feed the hash; the period name does not.
    int hash = 17;
    hash = 37*hash+_horizon;
    if (_date != null)
      hash = 37*hash+_date.hashCode();
    return hash;
  }

  private static ComparableComparator<Date> dateComp = new ComparableComparator<Date>();
  private static ComparableComparator<Integer> intComp = new ComparableComparator<Integer>();
  
  @Override
  public int compareTo(Period p) {
    // For example, DAY horizon 5 against MONTH horizon 1: neither is implicit and the types
    // differ, so DAY's earlier declaration makes it smaller regardless of horizon.
    if (equals(p)) return 0;
    if (equals(MTM_PERIOD))
      return p.equals(MTM_PERIOD) ? 0 : -1;
    if (p.equals(MTM_PERIOD)) return 1;
    if (isImplicit() != p.isImplicit())
      return isImplicit() ? -1 : 1;
    // With both periods implicit, only the dates decide.
    if (isImplicit()) {
      return dateComp.compare(_date, p.getDate());
    }
    IntervalType type = IntervalType.fromSASInterval(_period);
    IntervalType peerType = IntervalType.fromSASInterval(p.getPeriodType());
    if (type != peerType)
      return type.compareTo(peerType);
    return intComp.compare(_horizon, p.getHorizon());
  }

  @Override
  public String toString() {
    // Gives "MTM" for the placeholder, "date(name)" for dated periods and "name*horizon"
    // otherwise, e.g. "MONTH*3".
    if (_period == null)
      return _date == null ? "MTM" : String.valueOf(_date);
    if (_date != null)
      return String.valueOf(_date)+"("+_period+")";
    return _period+"*"+_horizon;
  }


}
