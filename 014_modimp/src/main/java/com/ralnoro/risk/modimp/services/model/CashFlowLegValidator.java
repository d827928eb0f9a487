package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.Collection;
import java.util.List;

/**
 * Checks cash flow leg names before they are saved and stops at the first problem by throwing.
 */
public class CashFlowLegValidator {

    /**
     * Validates a {@link CashFlowLegRep}, throwing on any validation error.
     *
     * @param cashFlowLeg the cash flow leg to validate.
     */
    public void validate(CashFlowLegRep cashFlowLeg) {
        // Runs before the length check, so a missing name is reported as missing rather than as
        // too long.
        ValidationHelper.validateNotEmpty(MimErrorType.VALUE_MISSING, Messages.getString(
                "CashFlowLegValidator.Error.CashFlowLegNameMissing.txt"), cashFlowLeg.getName());
        // Names longer than 32 characters are rejected.
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, Messages.getString(
                "CashFlowLegValidator.Error.CashFlowLegNameTooLong.fmt"), cashFlowLeg.getName(), 32);
    }

    /**
     * Validates a list of CashFlowLegRep pass the create or update validation and 
     * checks for duplicates in the list.  Throws an exception describing the problems.
     *
     * @param cashFlowLegs the list of CashFlowLegRep to validate
     */
    public void validate(List<CashFlowLegRep> cashFlowLegs) {
        // check that each item is valid
        for (CashFlowLegRep cashFlowLeg : cashFlowLegs) {
            // Every item is checked one by one before duplicates are looked for, so an invalid
            // item is reported first even when duplicates also exist.
            validate(cashFlowLeg);
        }
        // check for dups
        Collection<CashFlowLegRep> dups = CollectionUtils.findDups(cashFlowLegs);
        // All duplicates are reported together in one exception, listed by leg name.
        if (!dups.isEmpty()) {
            throw new MimBadRequestException(MimErrorType.DUPLICATE_ITEM_NAME, Messages.getString(
                    "CashFlowLegValidator.Error.CashFlowLegNameDuplicates.txt"),
                    CollectionUtils.getLegNames(dups));
        }
    }
}
