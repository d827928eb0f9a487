// Stand-in for the platform's capability resolver: the authorities a user's roles reach.
package com.ralnoro.svcs.authorization.helper;

import java.util.Collection;
import org.springframework.security.core.GrantedAuthority;

public interface OMRCapabilityResolver {

  Collection<? extends GrantedAuthority> getReachableGrantedAuthorities(
      Collection<? extends GrantedAuthority> authorities);
}
