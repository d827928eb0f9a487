/*
 * RiskException subtype whose constructors always use HTTP 400; the first two take the remedy from
 * the message bundle's change-values text, and the third takes the caller's remedy.
 */
package com.ralnoro.risk.common.rest.error;

import com.ralnoro.risk.common.rest.messages.Messages;

import java.util.List;

import org.springframework.http.HttpStatus;

public class RiskBadRequestException extends RiskException
{
    private static final long serialVersionUID = 8428664541722559761L;

    public RiskBadRequestException(RiskErrorTypeBase errorType, String message, List<String> details)
    {
        super(HttpStatus.BAD_REQUEST, errorType, message, getDefaultRemedy(), details);
    }

    public RiskBadRequestException(RiskErrorTypeBase errorType, String message)
    {
        // Goes through the remedy-only parent constructor, which supplies an empty detail list.
        super(HttpStatus.BAD_REQUEST, errorType, message, getDefaultRemedy());
    }

    public RiskBadRequestException(RiskErrorTypeBase errorType, String message, String remedy, List<String> details)
    {
        super(HttpStatus.BAD_REQUEST, errorType, message, remedy, details);
    }

    /**
     * Static because it is evaluated as a super() argument, before the instance exists.
     */
    private static String getDefaultRemedy()
    {
        return Messages.getString("Common.Remedy.ChangeValuesAndTryAgain.txt");
    }
}
