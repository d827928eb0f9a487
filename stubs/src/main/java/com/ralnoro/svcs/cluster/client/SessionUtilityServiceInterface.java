// Stand-in for the platform's cluster client: the seconds left of the user's platform session.
package com.ralnoro.svcs.cluster.client;

public interface SessionUtilityServiceInterface {

    int sessionCheck();
}
