package com.ralnoro.risk.modimp.services;

/**
 * Utility service for interacting with WIP
 */
public interface WipProxyService {

    /**
     * Returns the display name of the specified user, or returns the user ID if
     * the user was not found.
     *
     * @param userId
     *            the unique user id
     * @return the display name of the user with the given ID or the user ID if
     *         no such user exists
     */
    String getUserDisplayName(String userId);
}
