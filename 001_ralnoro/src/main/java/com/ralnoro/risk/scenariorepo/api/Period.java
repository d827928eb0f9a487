package com.ralnoro.risk.scenariorepo.api;

import com.ralnoro.framework.commons.holders.LocaleHolder;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.persistence.Transient;

import org.apache.commons.collections.comparators.NullComparator;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.springframework.util.comparator.ComparableComparator;

/**
 * Used to represent a point in time in a scenario
 */
public class Period implements Comparable<Period> {
    private Period() {
    }

    /**
     * @param date the current period or date in public consumption
     */
    public Period(Date date) {
        _date = date;
    }

    /**
     * Use this constructor if you do not have a date but the internal rule engine's period
     * @param periodType rule engine's internal period - don't use excpet internal
     * @param horizon   rule engine's internal period - don't use excpet internal
     */
    public Period(String periodType, int horizon) {
        if (periodType == null || periodType.trim().isEmpty())
            throw new IllegalArgumentException(getI18NText("period.missing.periodType.txt"));
        if (horizon < 0)
            throw new IllegalArgumentException(getI18NText("period.invalid.horizon.txt"));
        _period = periodType;
        _horizon = horizon;
    }

    /**
     * Use this constructor if you have a timeseries date and the internal rule engine's period
     * @param period rule engine's internal period
     * @param date   the current period or date in public consumption
     */
    public Period(String period, Date date) {
        setPeriodType(period);
        setDate(date);
    }

    /**
     * @return true if there is no internal period, which happens if timeseries
     */
    @Transient
    @JsonIgnore
    public boolean isImplicit() {
        // A horizon of -1, the default, marks an implicit, date-only period.
        return _horizon < 0;
    }

    /**
     * Starts as "", so a date-only period still returns an empty period type.
     */
    private String _period = "";

    public String getPeriodType() {
        return _period;
    }

    public void setPeriodType(String pPeriod) {
        _period = pPeriod;
    }

    /**
     * -1 means no rule-engine horizon; see isImplicit.
     */
    private int _horizon = -1;
    private Date _date;

    public int getHorizon() {
        return _horizon;
    }

    public void setHorizon(int hz) {
        _horizon = hz;
    }


    /**
     * @return the date associated with this period
     */
    public Date getDate() {
        return _date;
    }

    /**
     * @param date the date of the period
     */
    public void setDate(Date date) {
        _date = date;
    }

    /**
     * Meant for MTM.  Use great caution if using this to match between periods representing dates!
     */
    public static Period MTM_PERIOD = new Period();


    /**
     * Periods are equal when their period type, horizon and date are equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Period)) return false;

        Period peer = (Period) obj;
        return ObjectUtils.equals(_period, peer.getPeriodType())
                && _horizon == peer.getHorizon()
                && ObjectUtils.equals(_date, peer.getDate());
    }

    /**
     * Uses horizon and date only; the period type is left out, which is still consistent with
     * equals.
     */
    public int hashCode() {
        int hash = 17;
        hash = 37 * hash + _horizon;
        if (_date != null) hash = 37 * hash + _date.hashCode();
        return hash;
    }

    /**
     * These comparators treat null as a value, so null dates, names and horizons sort without
     * throwing.
     */
    static private Comparator<Date> dateComp = new NullComparator(new ComparableComparator());
    static private Comparator<String> strComp = new NullComparator(new ComparableComparator());
    static private Comparator<Integer> intComp = new NullComparator(new ComparableComparator());

    public int compareTo(Period p) {
        if (this.equals(p))
            return 0;
        // MTM_PERIOD always sorts first.
        if (this.equals(Period.MTM_PERIOD))
            return -1;
        if (p.equals(Period.MTM_PERIOD))
            return 1;

        // Implicit periods sort before the others, and among themselves by date only.
        if (isImplicit() != p.isImplicit())
            return isImplicit() ? -1 : 1;
        if (isImplicit())
            return dateComp.compare(_date, p.getDate());

        IntervalType type = IntervalType.fromSASInterval(_period);
        IntervalType peerType = IntervalType.fromSASInterval(p.getPeriodType());

        // CUSTOM intervals whose names differ (ignoring case) are sorted by name;
        // string sort may not be enough if periods are like 5week, 6week, 9week, 10week, &c.

        if (type != peerType) {
            // Different interval kinds sort by enum declaration order, for example WEEK before
            // MONTH.
            return type.compareTo(peerType);
        } else if (type == IntervalType.CUSTOM) {
            // Case-insensitive equal CUSTOM names fall through to the horizon compare; differing
            // names sort by case-sensitive string order.
            if (!StringUtils.equalsIgnoreCase(_period, p.getPeriodType()))
                return strComp.compare(_period, p.getPeriodType());
        }
        return intComp.compare(_horizon, p.getHorizon());
    }

    /**
     * Renders MTM, a date, "date(type)" or "type*horizon", depending on which fields are set.
     */
    public String toString() {
        if (this == Period.MTM_PERIOD) return "MTM";
        if (StringUtils.isEmpty(_period))
            return _date == null ? IntervalType.IMPLICIT.toString() : String.valueOf(_date);
        else {
            if (_date != null) {
                return String.valueOf(_date) + "(" + _period + ")";
            } else {
                return _period + "*" + _horizon;
            }
        }
    }

    /**
     * Mirrors I18NResolver.getText, with the same fallback to key plus parameters.
     */
    private static String getI18NText(String messageKey, Object... parms) {

        Locale locale = LocaleHolder.get();
        if (locale == null) locale = Locale.getDefault();
        ResourceBundle bundle;
        try {
            bundle = ResourceBundle.getBundle(
                    "com/ralnoro/risk/scenariorepo/api/resources",
                    locale);
            return MessageFormat.format(bundle.getString(messageKey), parms);

        } catch (MissingResourceException e) {
            System.out.println("couldn't find the requested resource bundle! ");
        }
        // Fall back to the key and its parameters
        return messageKey + " " + Arrays.deepToString(parms);
    }

}
