package com.ralnoro.stress.util;

import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.rest.services.ConfigService;
import com.ralnoro.stress.rest.services.IConfigService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * Finding time periods without loading the whole list in memory at once at start-up.
 * 
 * Careful: This is not thread safe because we do non-atomic lookup-and-add operations 
 * on maps.
 */
public class TimePeriodFinder {

    /**
     * The key is the period type, the value is a map of all periods of that type.
     * The key for that second map is the date of the start of that period. 
     */
    private Map<String, Map<Long, TimePeriod>> periodTypeToStartDateMappings = new HashMap<String, Map<Long, TimePeriod>>();
    
    /**
     * A map of upper-cased period ids to their time periods.
     */
    private Map<String, TimePeriod> idToTimePeriods = new HashMap<String, TimePeriod>();

    /**
     * A null periodType throws here. The type is upper-cased so case variants share one cache
     * entry.
     */
    public TimePeriod findTimePeriod(String periodType, Date date) {
        periodType = periodType.toUpperCase();

        TimePeriod out = findCachedTimePeriod(periodType, date);

        if (out == null) {
            // The period is not cached, so fetch or create it.
            TimePeriod tempTp = new TimePeriod(periodType, date);
            // The service may return several periods. The list must not be empty, and its first
            // element is taken as the period that was asked for. The bean (its transactional proxy)
            // finds or creates it outside the caller's transaction, committed before the lock is freed.
            List<TimePeriod> tps = ((IConfigService) BeanGetter.getBean("configService")).getOrCreateTimePeriod(tempTp);
            
            // The period we set to return to the client is the one 
            // matching what the client wanted (passed as this method's arguments).
            // All of the periods that we got back are put into the cache. 
            out = tps.get(0);
            
            // All returned periods are cached, so later lookups for them skip the service.
            for (TimePeriod tp : tps) {
                addToCache(tp);
            }
        }

        return out;
    }

    /**
     * Given a date, and the upper-case string that identifies the period type to look up.
     * We don't automatically upper case everything because that may allow external code to 
     * accidentally create multiple cached period types by feeding case variants of the same
     * type to this method.
     */
    public TimePeriod findCachedTimePeriod(String upperPeriodType, Date date) {
        // A null type or date yields null rather than an exception.
        if (upperPeriodType != null && date != null) {
            TimePeriod timePeriod = null;
            Map<Long, TimePeriod> typeMappings = periodTypeToStartDateMappings.get(upperPeriodType);
            if (typeMappings != null) {
                // Any date inside a period maps to the same start date, so one cache entry serves
                // the whole period.
                Date startPeriodDate = TimePeriod.findStartPeriodDate(upperPeriodType, date);
                timePeriod = typeMappings.get(startPeriodDate.getTime());
            }
            return timePeriod;
        }
        return null;
    }

    private void addToCache(TimePeriod tp) {
        String periodType = tp.getType();
        // Keyed by tp.getType() as returned. Lookups use the upper-cased type, so entries match
        // only if this value is upper case.
        Map<Long, TimePeriod> startDateMappings = periodTypeToStartDateMappings.get(periodType);
        if (startDateMappings == null) {
            startDateMappings = new HashMap<Long, TimePeriod>();
            periodTypeToStartDateMappings.put(periodType, startDateMappings);
        }
        long millis = tp.getStartDate().getTime();
        // A later period with the same type and start date replaces the earlier one.
        startDateMappings.put(millis, tp);

        String id = tp.getId();
        idToTimePeriods.put(id.toUpperCase(), tp);
    }
    
    public TimePeriod getTimePeriodById(String periodId) {
    	// The cache key is upper-cased, but the service below is queried with the id as given.
    	String id = periodId.toUpperCase();
    	TimePeriod tp = idToTimePeriods.get(id);
    	if (tp != null) {
    		return tp;
    	} else {
    		tp = ConfigService.configService.getTimePeriodById(periodId);
    		if (tp != null) {
    			// Only the id map is filled here, so findCachedTimePeriod cannot find this period.
    			// A null result is not cached, so every miss queries the service again.
    			idToTimePeriods.put(id, tp);
    		}
    		return tp;
    	}
    }
    
    
}
