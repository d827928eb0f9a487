/*
 * Raised by WorkGroupService.getUserDetails when the helper returns no details for the session
 * user. The name array holds that user's name, and the cause is whatever the helper threw,
 * possibly null.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.risk.scenariorepo.nls.LocalizedException;

import java.util.Locale;

public class WorkGroupUserNotFoundException extends LocalizedException
{
    
    public WorkGroupUserNotFoundException(Object[] name)
    {
        super("work.group.user.not.found.fmt", name);
    }
    
    public WorkGroupUserNotFoundException(Object[] name, Throwable t)
    {
        super("work.group.user.not.found.fmt", name, t);
    }
    
    /**
     * The {0} placeholder is returned as written; this method does not substitute the name array.
     */
    @Override
    public String getMessage(Locale locale)
    {
        return "The user {0} could not be found by the SAS Risk Work Group component.  Please verify the user is a registered work group user and contact your system adminstrator for assistance." ;
    }
}
