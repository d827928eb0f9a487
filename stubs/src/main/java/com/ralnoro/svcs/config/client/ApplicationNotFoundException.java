// Stand-in for the platform's configuration service: no application of that name is configured.
package com.ralnoro.svcs.config.client;

import com.ralnoro.services.ServiceException;

public class ApplicationNotFoundException extends ServiceException {
  private static final long serialVersionUID = 1L;

  public ApplicationNotFoundException(String message) {
    super(message);
  }
}
