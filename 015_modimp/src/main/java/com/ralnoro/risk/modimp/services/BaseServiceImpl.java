package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.util.AppSpringContext;

import org.springframework.web.client.RestTemplate;

/**
 * This abstract base class provides services for getting a REST Template
 *  when using ModelIM services.
 *
 */
public abstract class BaseServiceImpl {
   
   /**
    * Provides a RestTemplate for use in accessing ModelIM REST services.  The RestTemplate, once created,
    * is stored in the current user's session.  If no template is stored there yet, this method
    * gets one from the application context and stores it in the session.
    * @return A RestTemplate that was stored in the session under the key restTemplate,
    *    or a new RestTemplate that was added to the user's session under the key restTemplate.
    */
   protected RestTemplate getTemplate(){

      // See if we already have a template in the session.
      RiskSession session = RiskSessionHolder.getSession();
      // The template is cached per session under "restTemplate", so every call in one session
      // shares the same instance.
      RestTemplate template = (RestTemplate)(session.getAttribute("restTemplate"));
      if (template != null) {
         return template;
      }
      // If not, then get one from the Application context, and
      // set it in the session.
      template = ( RestTemplate )AppSpringContext.getApplicationContext().getBean("restTemplate");
      session.setAttribute("restTemplate", template);
      return template;
   }
   
   
   protected Object getBean(final String beanName) {

      return AppSpringContext.getApplicationContext().getBean(beanName);

   }
}
