/*
 * Signals a failure reaching the work group component. WorkGroupService throws it undeclared,
 * wrapping the root cause, when a helper call fails with anything other than a LocalizedException.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.risk.scenariorepo.nls.LocalizedException;

import java.util.Locale;

public class WorkGroupServiceException extends LocalizedException
{
    public WorkGroupServiceException()
    {
        super("work.group.service.error.txt");
    }
    
    public WorkGroupServiceException(Throwable t)
    {
        super("work.group.service.error.txt", t);
    }
    
    /**
     * Returns this fixed English text for any locale passed; no message arguments are filled in.
     */
    @Override
    public String getMessage(Locale locale)
    {
        return "An error occured accessing the SAS Risk Work Group component.  Please check the user is a valid work group user and " +
        		" has the appropriate permissions.  If the problem persists please contact your system adminstrator." ;
    }
}
