/*
 * Checks an incoming time bucket scheme representation and throws MimBadRequestException at the
 * first rule it breaks, so each call reports one error. validateNew first requires a zero key and
 * then runs validate. validate checks the name and description, then the default distribution
 * method and its rate, then the list of per-unit time point groups. Range expressions inside each
 * group are not parsed here; TimePoint.TimePointRange parses them, for example through
 * TimePointsRep.getExpandedTimePointValues.
 */
package com.ralnoro.risk.modimp.services.timebucket;

import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.runinstance.reps.DistributionMethod;
import com.ralnoro.risk.modimp.services.runinstance.reps.Interval;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimePointsRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * Holds no fields, so one shared instance can serve concurrent calls.
 */
@Component
public class TimeBucketSchemeValidator {
    
    public void validateNew(TimeBucketSchemeRep timeBucketSchemeRep, Object validationResponse) {
        
        // The key must be 0 on create. This check runs before the field checks, so a request with
        // a nonzero key and a blank name reports the key error.
        if (timeBucketSchemeRep.getSk() != 0) {
            throw new MimBadRequestException(MimErrorType.BAD_ID, 
                Messages.getString("Common.Error.NewEntityIdMustBe0.txt"));  // $NON-NLS-1$
        }            
        
        validate(timeBucketSchemeRep, validationResponse);            
    }
    
    public void validate(TimeBucketSchemeRep timeBucketSchemeRep, Object validationResponse) {
        
        // name and description cannot empty
        // length restriction
        ValidationHelper.validateNotEmpty(MimErrorType.EMPTY_NAME, 
                Messages.getString("Common.Error.NamedCannotBeEmpty.txt"),  // $NON-NLS-1$
                timeBucketSchemeRep.getName());
        
        // The length checks follow the emptiness check, so a missing name fails with EMPTY_NAME
        // first. The description gets no emptiness check and is only bounded by
        // DESCRIPTION_MAX_LENGTH.
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, 
                Messages.getString("Common.Error.NameLimitExceeded.fmt"),  // $NON-NLS-1$ 
                timeBucketSchemeRep.getName(), TimeBucketSchemeRep.NAME_MAX_LENGTH);
        
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, 
                Messages.getString("Common.Error.DescriptionLimitExceeded.fmt"),  // $NON-NLS-1$ 
                timeBucketSchemeRep.getDescription(), TimeBucketSchemeRep.DESCRIPTION_MAX_LENGTH);
        
        // default distribution method cannot be empty and
        // if value is ratio, value of the ratio must be by-defined
        // ratio value must be within 0-1 range.
        DistributionMethod distMethod = timeBucketSchemeRep.getDefaultDistributionMethod();
        if (distMethod == null) {
            throw new MimBadRequestException(MimErrorType.VALUE_MISSING, 
                Messages.getString("TimeBucketSchemeServiceImpl.Error.DefaultDistributionMethodMissing.txt")); //$NON-NLS-1$ 
        }
        
        // Only the ratio method needs a rate. For any other method distributionRate is never read,
        // so a stray value passes.
        if (DistributionMethod.ratio == distMethod) {
            BigDecimal rate = timeBucketSchemeRep.getDistributionRate();
            if (rate == null) {
                throw new MimBadRequestException(MimErrorType.VALUE_MISSING, 
                    MessageFormat.format(
                        Messages.getString("TimeBucketSchemeServiceImpl.Error.DistributionRatioMissing.fmt"), //$NON-NLS-1$
                        Messages.getDbString(DistributionMethod.ratio)));
            }
            double rateDouble = rate.doubleValue();
            // Both bounds are inclusive: 0 and 1.0 pass, while -0.1 and 1.01 fail with the rate
            // echoed in the message.
            if (rateDouble < 0.0 || rateDouble > 1.0) {
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                    MessageFormat.format(
                        Messages.getString("TimeBucketSchemeServiceImpl.Error.InvalidDistributionRatio.fmt"), //$NON-NLS-1$
                        rate.toString()));
            }
        }              
                           
        // Time points cannot be empty
        if (CollectionUtils.isEmpty(timeBucketSchemeRep.getTimePoints())) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                Messages.getString("TimeBucketSchemeServiceImpl.Error.TimePointsMissing.txt")); //$NON-NLS-1$
        }
        
        // The map serves only as a set of units already seen. If two groups carry the same unit,
        // the second fails with DupTimePointUnit even when their ranges differ.
        Map<Interval, TimePointsRep> timePointMap = new HashMap<Interval, TimePointsRep>();
        for (TimePointsRep timePoint : timeBucketSchemeRep.getTimePoints()) {
            Interval interval = timePoint.getUnit();
            if (interval == null) {
                throw new MimBadRequestException(MimErrorType.VALUE_MISSING, 
                        Messages.getString("TimeBucketSchemeServiceImpl.Error.TimePointMissingUnit.txt")); //$NON-NLS-1$
            }
            
            // Units that Interval.isCashFlowInterval rejects are refused here, even though they
            // are valid Interval values.
            if (!Interval.isCashFlowInterval(interval)) {
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                    MessageFormat.format(
                        Messages.getString("TimeBucketSchemeServiceImpl.Error.InvalidTimePointUnit.fmt"), //$NON-NLS-1$
                        interval.toString()));
            }
            
            TimePointsRep tp = timePointMap.get(interval);
            if (tp != null) {
                throw new MimBadRequestException(MimErrorType.VALUE_INVALID, 
                    MessageFormat.format(
                        Messages.getString("TimeBucketSchemeServiceImpl.Error.DupTimePointUnit.fmt"), //$NON-NLS-1$
                        interval.toString()));
            }
            
            timePointMap.put(interval, timePoint);
        }
    }       
}
