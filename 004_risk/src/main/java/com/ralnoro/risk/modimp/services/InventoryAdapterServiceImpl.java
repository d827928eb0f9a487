/*
 * Fetches model group data from an inventory REST API over a shared RestTemplate and reports
 * failures as MimExternalServiceException. Each remote call builds its URL on getBaseInventoryUrl,
 * which resolves the base address once and keeps it in a field. getDetailModelGroup finds a group
 * in the getModelGroups summary list by name, then asks getDetailedModelGroups for the full
 * record. Every failure is logged before being rethrown in wrapped form, except that
 * getModelGroups passes on an already wrapped one unchanged.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupCodeRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.risk.modinv.util.Messages;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The implementation class for {@link InventoryAdapterService}.
 */
public class InventoryAdapterServiceImpl implements InventoryAdapterService {

    /**
     * Built once at class load by filling a fixed library name into a message pattern; every
     * failure path below uses this same text as its exception message.
     */
    private static final String FAILED_TO_FETCH_MODEL_GROUPS = String.format(Messages
            .getString("InventoryAdapterServiceImpl.Error.FailedToFetchModelGroups.fmt"), //$NON-NLS-1$
            "SAS Risk Model Execution Library"); //$NON-NLS-1$
    /**
     * Read from system property com.ralnoro.risk.modimp.use_wip. If true, the host and port of the current request are
     * used in the URL to communicate with the inventory REST API.
     */
    private static final boolean DEV_WIP = Boolean.parseBoolean(System.getProperty("com.ralnoro.risk.modimp.use_wip", //$NON-NLS-1$
            "false")); //$NON-NLS-1$
    private static final Logger logger = Logger.getLogger(InventoryAdapterServiceImpl.class);

    private final RestTemplate restTemplate;
    private final UrlGeneratorInterface urlGenerator;
    /**
     * Base URL ending in /rest; null until the first getBaseInventoryUrl call fills it, and reused
     * unchanged by this instance after that.
     */
    private String baseInventoryRestUrl;

    public InventoryAdapterServiceImpl(UrlGeneratorInterface urlGenerator, RestTemplate restTemplate) {
        this.urlGenerator = urlGenerator;
        this.restTemplate = restTemplate;
    }

    private String getBaseInventoryUrl() {
        if (baseInventoryRestUrl == null) {
            String baseUrl = urlGenerator.getRootInternalUrl("Risk Mod Exec Lib Mid-Tier") + "/rest"; //$NON-NLS-1$ //$NON-NLS-2$
            // With the system property set, the protocol and path of the generated URL are kept,
            // but the host and port come from the current request, so a request served on port
            // 8443 yields port 8443 here. This needs a request bound to the calling thread, since
            // currentRequestAttributes throws IllegalStateException otherwise.
            if (DEV_WIP) {
                try {
                    URL url = new URL(baseUrl);
                    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
                            .currentRequestAttributes()).getRequest();
                    url = new URL(url.getProtocol(), request.getServerName(), request.getServerPort(), url.getFile());
                    baseUrl = url.toExternalForm();
                } catch (MalformedURLException e) {
                    logger.error("Failed to otain current hostname from request", e); //$NON-NLS-1$
                    throw new RuntimeException(e);
                }
            }
            // Because the value is cached, the host taken from the first request is also used by
            // every later call, whichever request makes it.
            baseInventoryRestUrl = baseUrl;
            logger.info("Base inventory REST API URL" + baseInventoryRestUrl);
        }
        return baseInventoryRestUrl;
    }

    @Override
    public List<ModelGroupRep> getModelGroups() throws MimException {
        try {
            String url = getBaseInventoryUrl() + "/modelGroups"; //$NON-NLS-1$
            // The body is read as a raw string rather than mapped directly, so that when JSON
            // parsing fails the same text can still be checked for an HTML logon page.
            ResponseEntity<String> resp = restTemplate.getForEntity(url, String.class);
            ResourceCollection<ModelGroupRep> resourceCollection;
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                resourceCollection = objectMapper.readValue(resp.getBody(),
                        new TypeReference<ResourceCollection<ModelGroupRep>>() {
                        });
                return resourceCollection.getItems();
            } catch (JsonParseException e) {
                // A logon page becomes an exception carrying an authentication detail; any other
                // parse failure is rethrown and then wrapped without details by the generic
                // handler below.
                if (isLogonPage(resp)) {
                    logger.error("Failed to fetch model groups from the inventory, seems like authentication problem",
                            e); //$NON-NLS-1$
                    throw new MimExternalServiceException(
                            FAILED_TO_FETCH_MODEL_GROUPS,
                            Arrays.asList(Messages.getString("InventoryAdapterServiceImpl.Error.AuthenticationFailed.txt"))); //$NON-NLS-1$
                }
                throw e;
            }
        } catch (MimExternalServiceException e) {
            // This handler must come before the generic one, so the authentication detail built
            // above is passed on as is instead of being replaced by a plain wrapper.
            logger.error("Failed to fetch model groups from the inventory", e); //$NON-NLS-1$
            throw e;
        } catch (Exception e) {
            logger.error("Failed to fetch model groups from the inventory", e); //$NON-NLS-1$
            throw new MimExternalServiceException(FAILED_TO_FETCH_MODEL_GROUPS);
        }
    }

    @Override
    public ModelGroupRep getDetailModelGroup(String id) throws MimException {
        // Null, empty and whitespace-only input all return null without a remote call. The trimmed
        // value is compared case-insensitively with each group name, so " risk " matches a group
        // named "RISK", and the first match wins.
        if(id == null) {
            return null;
        }
        id = id.trim();
        if(id.length() == 0) {
            return null;
        }
        ModelGroupRep modelGroup = null;
        List<ModelGroupRep> groupSummaries = getModelGroups();
        for(int i=0; i<groupSummaries.size(); i++) {
            ModelGroupRep mgr = groupSummaries.get(i);
            if(mgr.getName().equalsIgnoreCase(id)) {
                modelGroup = mgr;
                break;
            }
        }
        if(modelGroup == null) {
            return null;
        }
        // The summary only identifies the group; a second request by its numeric id fetches the
        // detailed form, and null is returned if that yields nothing.
        List<ModelGroupRep> details = getDetailedModelGroups(new int[]{modelGroup.getId()});
        if(details == null || details.size() == 0) {
            return null;
        }
        return details.get(0);
    }

    @Override
    public List<ModelGroupRep> getDetailedModelGroups(int[] ids) throws MimException {
        try {
            // Returns before the base URL is resolved, so empty input makes no remote call.
            if (ids == null || ids.length == 0) {
                return new ArrayList<>();
            }
            List<ModelGroupRep> modelGroups = new ArrayList<>();
            String url = getBaseInventoryUrl() + "/modelGroups"; //$NON-NLS-1$
            // The braces form a URI template that RestTemplate expands on each call, so ids {3, 7}
            // give GET requests for <base>/modelGroups/3?fields=rootVariables and
            // <base>/modelGroups/7?fields=rootVariables, with the results kept in input order.
            url += "/{modelGroupId}"; //$NON-NLS-1$
            // Get the selected fields that we are interested in
            url += "?fields=" + "rootVariables"; // add ?fields= //$NON-NLS-1$ //$NON-NLS-2$
            for (int modelGroupId : ids) {
                // The first failing request discards the results gathered so far and surfaces as a
                // single wrapped exception.
                ModelGroupRep modelGroupRep = restTemplate.getForObject(url, ModelGroupRep.class, modelGroupId);
                modelGroups.add(modelGroupRep);
            }
            return modelGroups;
        } catch (Exception e) {
            logger.error("Failed to fetch model groups from the inventory", e); //$NON-NLS-1$
            throw new MimExternalServiceException(FAILED_TO_FETCH_MODEL_GROUPS);
        }
    }
    
    @Override
    public ModelGroupCodeRep getModelGroupCode(ModelGroupCodeRep input) throws MimException {
    	try {
    	  if (input == null) {
              return null;
          }
          String url = getBaseInventoryUrl() + "/modelGroups/code"; //$NON-NLS-1$    
          Logger.getLogger(getClass()).debug("Attempting to get code using: " + url); //$NON-NLS-1$
          ModelGroupCodeRep modelGroupCodeRep = null;
          try {
        	  modelGroupCodeRep = restTemplate.postForObject(url, input, ModelGroupCodeRep.class);        	  
          } catch (Exception w) {
        	  // A failed post is logged here with its URL, then logged again by the outer handler,
        	  // which replaces it with a wrapped exception.
        	  logger.error("\nfailed=url=" + url +"\n" + w.getMessage() + "\n\n", w);        	  
        	  throw w;
          }

          return modelGroupCodeRep;
            
        } catch (Exception e) {
            logger.error("Failed to fetch code for model groups from the inventory", e); //$NON-NLS-1$
            throw new MimExternalServiceException(FAILED_TO_FETCH_MODEL_GROUPS);
        }
    }

    /** The {@link ResponseEntity} might contain the logon manager page and there is no exception, so we have to check */ 
    private static boolean isLogonPage(ResponseEntity<String> resp) {
        // hasBody is checked first, so the contains calls never see a null body; both markers must
        // be present, so an HTML page without the logon title is not treated as a logon page.
        return resp.hasBody() && 
                resp.getBody().contains("<html") && //$NON-NLS-1$
                resp.getBody().contains("SAS&reg; Logon Manager"); //$NON-NLS-1$
    }

}
