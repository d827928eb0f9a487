// Stand-in for the platform's trusted user factory: the user context of a named user, without a password.
package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.services.user.UserContextInterface;

public interface TrustedUserFactory {

  UserContextInterface create(String userName) throws Exception;
}
