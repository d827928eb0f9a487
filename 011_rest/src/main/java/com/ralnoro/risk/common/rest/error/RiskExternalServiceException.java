/*
 * RiskException for failures of an external service: both constructors report HTTP 500 with
 * EXTERNAL_SERVICE_ERROR and a contact-the-administrator remedy from the message bundle, and the
 * message-only form gets an empty detail list.
 */
package com.ralnoro.risk.common.rest.error;

import com.ralnoro.risk.common.rest.messages.Messages;

import java.util.List;

import org.springframework.http.HttpStatus;

public class RiskExternalServiceException extends RiskException
{
    public RiskExternalServiceException(String message)
    {
        super(HttpStatus.INTERNAL_SERVER_ERROR, RiskErrorType.EXTERNAL_SERVICE_ERROR, message, getDefaultRemedy());
    }

    public RiskExternalServiceException(String message, List<String> details)
    {
        super(HttpStatus.INTERNAL_SERVER_ERROR, RiskErrorType.EXTERNAL_SERVICE_ERROR, message, getDefaultRemedy(), details);
    }

    private static String getDefaultRemedy()
    {
        return Messages.getString("Common.Remedy.ContactSystemAdministrator.txt");
    }
}
