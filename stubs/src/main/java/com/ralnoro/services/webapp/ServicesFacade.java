// Stand-in for the platform's web application services facade: hands out the information service.
package com.ralnoro.services.webapp;

import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.LocalInformationService;

public class ServicesFacade {

  private static final InformationServiceInterface INFORMATION_SERVICE = new LocalInformationService();

  public static InformationServiceInterface getInformationService() {
    return INFORMATION_SERVICE;
  }
}
