package com.ralnoro.stress.util;

import com.ralnoro.risk.scenarios.IntervalType;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.services.IConfigService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * TimePeriodFinder is a helper class used to find TimePeriod objects.
 * It looks them up in the cache and creates new ones when necessary. The new objects are cached for reuse.
 */
public class TimePeriodFinder
{
    /**
     * Keyed by upper-case period type, then by period start in epoch millis, so any date in the
     * same period finds the same object.
     */
    private Map<String, Map<Long, TimePeriod>> periodTypeToStartDateMappings = new HashMap<String, Map<Long, TimePeriod>>();
    /**
     * Keys are upper case so id lookups ignore case.
     */
    private Map<String, TimePeriod> idToTimePeriods = new HashMap<String, TimePeriod>();
    private IConfigService _configService = (IConfigService) BeanGetter.getBean("configService");

    public TimePeriodFinder() {}

    /**
     * Finds TimePeriod object in the cache or creates a new one when necessary and puts it into the cache
     * @param periodType SAS definition of the period (e.g. YEAR, QUARTER, MONTH or WEEK)
     * @param date Date that's used to identify the period
     * @return found (or created) time period object
     */
    public TimePeriod findTimePeriod(String periodType, Date date)
    {
        // Throws NullPointerException on a null type, so the null check in findCachedTimePeriod
        // never sees one.
        periodType = periodType.toUpperCase();

        TimePeriod tp = findCachedTimePeriod(periodType, date);
        if (tp == null)
        {
            TimePeriod tempTp = new TimePeriod(periodType, date);
            // The service returns the stored period, whose start date becomes the cache key.
            tp = this._configService.getOrCreateTimePeriod(tempTp);

            // A date already cached is never sent to the service again.
            addToCache(tp);
        }
        return tp;
    }

    /**
     * Finds TimePeriod object in the cache if exists or returns null if not
     * @param periodType SAS definition of the period (e.g. YEAR, QUARTER, MONTH or WEEK)
     * @param date Date that's used to identify the period
     * @return found time period object or null
     */
    private TimePeriod findCachedTimePeriod(String periodType, Date date)
    {
        if (periodType == null || date == null)
            return null;

        TimePeriod timePeriod = null;

        Map<Long, TimePeriod> typeMappings = this.periodTypeToStartDateMappings.get(periodType);

        if (typeMappings != null)
        {
            // Computed only once this type has cache entries, so an unknown type gets to the
            // service before any exception is thrown here.
            Date startPeriodDate = findStartPeriodDate(periodType, date);
            timePeriod = typeMappings.get(startPeriodDate.getTime());
        }

        return timePeriod;
    }

    /**
     * Adds existing or newly created time period object to cache
     * @param tp time period object to add
     */
    private void addToCache(TimePeriod tp)
    {
        String periodType = tp.getType();

        Map<Long, TimePeriod> startDateMappings = this.periodTypeToStartDateMappings.get(periodType);
        if (startDateMappings == null)
        {
            startDateMappings = new HashMap<Long, TimePeriod>();
            this.periodTypeToStartDateMappings.put(periodType, startDateMappings);
        }

        long millis = tp.getStartDate().getTime();

        startDateMappings.put(millis, tp);

        String id = tp.getId();

        this.idToTimePeriods.put(id.toUpperCase(), tp);
    }

    /**
     * Helper method for finding start period date for given period type and date
     * @param periodType SAS definition of the period (YEAR, QUARTER, MONTH or WEEK)
     * @param date Date that's used to identify the period
     * @throws StressException if period type was wrong (other than YEAR, QUARTER, MONTH or WEEK)
     */
    private Date findStartPeriodDate(String periodType, Date date)
    {
        switch( IntervalType.fromSASInterval(periodType) )
        {
        case YEAR:
            // Time of day is kept, so the key matches only when the stored start date has the same
            // time of day.
            return new DateTime(date).withMonthOfYear(1).withDayOfMonth(1).toDate();
        case QUARTER:
            // Example: August is month 8, so (8-1)/3+1 = 3 and the start month is (3-1)*3+1 = 7.
            int quarter = ((new DateTime(date).getMonthOfYear() - 1) / 3) + 1;
            return new DateTime(date).withMonthOfYear(((quarter - 1) * 3) + 1).withDayOfMonth(1).toDate();
        case MONTH:
            return new DateTime(date).withDayOfMonth(1).toDate();
        case WEEK:
            DateTime dateTime = new DateTime(date);
            // Day 1 is Monday in Joda-Time, so weeks start on Monday.
            return dateTime.withDayOfWeek(1).toDate();
        default:
            throw new StressException("services.scenario.import.invalid.period.txt");
        }
    }

    /**
     * Helper method for finding TimePeriod By Id
     * @param periodId id of the time period
     * @return TimePeriod if found
     */
    public TimePeriod getTimePeriodById(String periodId)
    {
        String id = periodId.toUpperCase();
        TimePeriod tp = this.idToTimePeriods.get(id);
        if(tp != null)
            return tp;

        // The service receives the id in its original case, but the result is cached under the
        // upper-case key.
        tp = this._configService.getTimePeriodById(periodId);

        // A miss is not cached, so every later lookup of that id goes to the service again.
        if(tp != null)
            this.idToTimePeriods.put(id, tp);

        return tp;
    }

}
