package com.ralnoro.risk.scenariorepo.beans;

import com.ralnoro.framework.commons.util.ObjectUtil;
import com.ralnoro.risk.scenariorepo.nls.I18NResolver;
import org.apache.commons.collections4.comparators.NullComparator;

import java.util.Comparator;
import java.util.Date;

import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.springframework.util.comparator.ComparableComparator;

/**
 * <p>Represents a period which may be date-based and/or period type-based, plus some semantics to support implicit/explicit behaviors.
 * Some period types may represent an interval which can be defined with a processing horizon, e.g., period type and horizon may represent
 * "<code>MONTH</code>" and 3 respectively. The date property may also be specified which allows a scenario history to reference both attributes.
 * Conversely the date property may stand alone so implicit behavior is enabled.</p>
 * 
 * <p>This class implements <code>Comparable</code> which accounts for date and interval dependencies. There is a static property {@link #MTM_PERIOD} which
 * represents the <i>earliest</i> period.</p>
 */
@SuppressWarnings ("rawtypes")
public class Period implements Comparable<Period>
{
  // Has no type, horizon -1 and no date, and sorts before every other period.
  public static Period MTM_PERIOD = new Period (); // earliest by definition
  
  private String _period;

  private Period ()
  {
  }

  public Period (Date date)
  {
    _date = date;
  }

  public Period (String periodType, int horizon)
  {
    if (periodType == null || periodType.trim ().isEmpty ()) throw new IllegalArgumentException (I18NResolver.getText ("period.missing.periodType.txt"));
    // A horizon below 1 is refused, because horizon <= 0 marks an implicit period.
    if (horizon < 1) throw new IllegalArgumentException (I18NResolver.getText ("period.invalid.horizon.txt"));
    _period = periodType;
    _horizon = horizon;
  }

  public Period (String period, Date date)
  {
    setPeriodType (period);
    setDate (date);
  }
  @Transient
  @JsonIgnore
  public boolean isImplicit ()
  {
    // The default horizon of -1 makes every date-only period implicit.
    return _horizon <= 0;
  }
  
  public String getPeriodType ()
  {
    return _period;
  }

  public void setPeriodType (String type)
  {
    _period = type;
  }

  private int _horizon = -1;

  public int getHorizon ()
  {
    return _horizon;
  }

  public void setHorizon (int hz)
  {
    _horizon = hz;
  }

  private Date _date;

  public Date getDate ()
  {
    return _date;
  }

  public void setDate (Date date)
  {
    _date = date;
  }

  @Override
  public boolean equals (Object obj)
  {
    if (this == obj) return true;

    if (!(obj instanceof Period)) return false;

    Period peer = (Period) obj;
    return ObjectUtil.equals (_period, peer.getPeriodType ())
            && _horizon == peer.getHorizon ()
            && ObjectUtil.equals (_date, peer.getDate ());
  }

  @Override
  public int hashCode ()
  {
    // Leaves the period type out, so equal objects still hash equal but periods that differ only
    // by type collide.
    int hash = 17;
    hash = 37 * hash + _horizon;
    if (_date != null) hash = 37 * hash + _date.hashCode ();
    return hash;
  }

  @SuppressWarnings ("unchecked")
  private static Comparator<Date> dateComp = new NullComparator<Date> (new ComparableComparator ());

  @SuppressWarnings ("unchecked")
  private static Comparator<String> strComp = new NullComparator<String> (new ComparableComparator ());

  @SuppressWarnings ("unchecked")
  private static Comparator<Integer> intComp = new NullComparator<Integer> (new ComparableComparator ());


  @Override
  public int compareTo (Period p)
  {
    // Zero only on full equality, so two unequal periods may still compare by date or horizon
    // alone.
    if (equals (p)) return 0;

    // MTM comes first (MTM means 'mark-to-market', e.g., 'present', etc)
    if (equals (MTM_PERIOD)) return -1;
    if (p.equals (MTM_PERIOD)) return  1;

    // Implicit periods sort before the others, and among themselves by date alone, null dates
    // handled by NullComparator.
    if (isImplicit () != p.isImplicit ()) return isImplicit () ? -1 : 1;
    if (isImplicit ())
    {
      return dateComp.compare (_date, p.getDate ());
    }

    IntervalType type = IntervalType.fromSASInterval (_period);
    IntervalType peerType = IntervalType.fromSASInterval (p.getPeriodType ());
    
    // Different interval types sort by enum order, e.g. WEEK before MONTH, with CUSTOM last.
    if (type != peerType) return type.compareTo (peerType);

    if (type == IntervalType.CUSTOM && !StringUtils.equalsIgnoreCase (_period, p.getPeriodType ()))
    {
      // Two unlike CUSTOM names sort by their text, which is case-sensitive.
      return strComp.compare (_period, p.getPeriodType ());
    }

    return intComp.compare (_horizon, p.getHorizon ());
  }
  
  @Override
  public String toString ()
  {
    if (_period == null)
    {
      // "MTM" shows the fully empty period; otherwise dated periods print the date and type, and
      // others print type*horizon, e.g. "MONTH*3".
      return _date == null ? "MTM" : String.valueOf (_date);
    }
    return _date != null ? String.valueOf (_date) + "(" + _period + ")" : _period + "*" + _horizon;
  }
}
