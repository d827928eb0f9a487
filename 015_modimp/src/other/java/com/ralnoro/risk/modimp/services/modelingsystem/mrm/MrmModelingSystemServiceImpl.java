package com.ralnoro.risk.modimp.services.modelingsystem.mrm;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemExportImportService;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemServiceImpl;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemState;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.AppSpringContext;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceParameters;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.svcs.registry.client.ServiceType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * The MrmModelingSystemService interface implemented in the Impl class
 */
public class MrmModelingSystemServiceImpl implements MrmModelgingSystemService {

    /**
     * Results of the registry lookup and the modelUsages link are cached in instance fields below
     * without synchronization.
     */
    private static final Log logger = LogFactory.getLog(MrmModelingSystemServiceImpl.class);


    private static final String MRM_MIP_MS_NAME_ATTR_NAME = "x_mip_ms_name_str";
    private static final String MRM_MIP_MS_VERSION_ATTR_NAME = "x_mip_ms_version_str";
    private static final String MRM_MIP_MS_DESCRIPTION_ATTR_NAME = "x_mip_ms_desc_str";

    private static final String MRM_PUBLIC_WORK_GROUP_NAME = "Public";

    private static final String REST_TEMPLATE_SESSION_ATTRIBUTE = "restTemplate";

    // MRM Query definitions
    private static final String APPROVED_MODEL_USAGE_FILTER_FMT =
            "filter=and(eq(x_statusCd,'COM'),isUnderPath('StandardProcess','%s'))";

    // MRM Relationship names
    private static final String MODEL_USAGES_LINK_REL = "modelUsages";
    private static final String ATTACHMENTS_LINK_REL = "attachments";
    private static final String ATTACHMENT_CONTENT_REL = "content";

    // MRM error code reported when the work group does not exist in MRM
    private static final int MRM_INVALID_WORKGROUP_ERROR = 28000;

    /**
     * At most 1000 model usages are requested, so candidates beyond that are not listed.
     */
    private static final String LIMIT_MAX_PARAM = "limit=1000"; // The maximum number of items returned in a MRM query

    private final ObjectMapper objectMapper = new ObjectMapper();


    /**
     * Separate flag so a null root URL from an unregistered service is also cached and the
     * registry is not queried again.
     */
    private boolean mrmRootUrlInitialized = false;
    private String mrmRootUrl;
    private String modelUsageUrl;

    @Autowired
    private ModelingSystemExportImportService modelingSystemExportImportService;

    @Autowired
    private ModelingSystemService modelingSystemService;

    @Autowired
    private WorkGroupService workGroupService;

    @Autowired
    private ServiceRegistryInterface registry;

    public static final String MODEL_RISK_MANAGEMENT_SERVICE_NAME = "SASModelRiskManagement REST";


    /**
     * Gathers the approved MRM model usages of the working work group as modeling system summaries.
     *
     * @return A collection of ModelingSystemSummaryRep objects.
     */
    @Override
    public List<ModelingSystemSummaryRep> getImportCandidates() {
        // Declared outside the try so the catch block can name the work group in the error detail.
        String workGroupName = null;
        try {
            String rootUrl = getMrmRootUrl();
            String modelUsagesUrl = getModelUsageUrl(rootUrl);
            logger.debug("Found modelUsage MRM URL: " + modelUsagesUrl);

            // build query string
            workGroupName = workGroupService.getWorkingWorkGroup();
            // Throws NullPointerException if no working work group is set; the catch turns it into
            // an external service error.
            if (workGroupName.equals("data")) {
                // If we are running in data only mode, we will be pointed at the Public work group
                workGroupName = MRM_PUBLIC_WORK_GROUP_NAME;
            }
            String filter = String.format(APPROVED_MODEL_USAGE_FILTER_FMT,
                    workGroupName);

            String completeModelsUrl = modelUsagesUrl + filter;

            // This overwrites the concatenation above, which is therefore never used.
            completeModelsUrl = RestUtils.getUrlWithParams(modelUsagesUrl, filter, LIMIT_MAX_PARAM);

            ResponseEntity<String> resp2 = getRestTemplate().getForEntity(completeModelsUrl, String.class);

            ResourceCollection<ModelUsageRep> modelingSystemCollection = objectMapper.readValue(
                    resp2.getBody(), new TypeReference<ResourceCollection<ModelUsageRep>>() {
                    });

            ArrayList<ModelingSystemSummaryRep> importCandidates = new ArrayList<>();

            // determine if any modeling systems have already been imported/loaded
            List<ModelingSystemRep> loadedModelingSystems = modelingSystemService
                    .getModelingSystems(ModelingSystemState.loaded);

            // Items lacking a name or version, or with either longer than 32 characters, are
            // silently dropped.
            for (ModelUsageRep mrmMs : modelingSystemCollection.getItems()) {
                // convert to modelUsage import rep.
                Map<String, String> customFields = mrmMs.getCustomFields();
                String name = customFields.get(MRM_MIP_MS_NAME_ATTR_NAME);
                String version = customFields.get(MRM_MIP_MS_VERSION_ATTR_NAME);
                // if we have no name or version but it's in the WG, just skip over it
                if (name != null && name.length() <= 32 &&
                        version != null && version.length() <= 32) {
                    String description = customFields.get(MRM_MIP_MS_DESCRIPTION_ATTR_NAME);
                    ModelingSystemSummaryRep summary = new ModelingSystemSummaryRep();
                    // The MRM key is stored as the export name so getImportCandidate can later be
                    // called with it.
                    summary.setExportName(String.valueOf(mrmMs.getKey()));
                    summary.setName(name);
                    summary.setDescription(description);
                    summary.setVersion(version);
                    summary.setLabel(ModelingSystemServiceImpl.getModelingSystemLabel(summary.getName(),
                            summary.getVersion()));
                    importCandidates.add(summary);

                    // determine if a MS has already been loaded
                    ModelingSystemRep ms = CollectionUtils.find(summary.getName(),
                            summary.getVersion(), loadedModelingSystems);
                    summary.setLoaded(ms != null); // set loaded
                }
            }

            return importCandidates;
        } catch (Exception e) {
            logger.error(Messages.getDebugString("MrmModelingSystemServiceImpl.Error.FailedToGetModelingSystemsFromMrm.txt"), e);
            List<String> details = null;
            // Only a MimException carrying error code 28000 in its details gets a work-group
            // message; all other failures are reported without details.
            if (e instanceof MimException) {
                // see if we can translate the MRm error
                List<String> errorDetails = ((MimException)e).getDetails();
                if (errorDetails != null) {
                    // work group invalid.
                    if (errorDetails.contains(String.valueOf(MRM_INVALID_WORKGROUP_ERROR))) {
                        details = Arrays.asList(MessageFormat.format(
                                Messages.getString("MrmModelingSystemServiceImpl.Error.WorkGroupDoesNotExistInMRM.fmt"),
                                workGroupName));
                    }
                }
            }
            throw new MimInternalErrorException(MimErrorType.EXTERNAL_SERVICE_ERROR,
                    Messages.getString("MrmModelingSystemServiceImpl.Error.FailedToGetModelingSystemsFromMrm.txt"), details);
        }
    }

    /**
     * Retrieves the attachment of a specific modeling system from MRM
     *
     * @param id MRM id of the modeling system usage.
     * @return The content of the first attachment of the modeling system usage.
     * @throws MimException If the MRM attachment could not be found, or its contents retrieved.
     */
    @Override
    public byte[] getMrmModelingSystemAttachment(int id) {
        try {
            String rootUrl = getMrmRootUrl();
            String modelUsageUrl = RestUtils.decodeUrl(getModelUsageUrl(rootUrl));

            // The id is expanded into the URI template, which is why the base URL is decoded first
            // to avoid double encoding.
            ResponseEntity<String> resp2 = getRestTemplate().getForEntity(modelUsageUrl + "/{modelUsageId}", String.class,
                    id);
            ModelUsageRep mrmModelingSystem = objectMapper.readValue(resp2.getBody(),
                    new TypeReference<ModelUsageRep>() {
                    });

            Link attachmentsLink = RestUtils.findLink(mrmModelingSystem.getLinks(), ATTACHMENTS_LINK_REL, false);
            // A model usage without an attachments link is reported as not found; the catch below
            // rethrows it as MimNotFoundException.
            if (attachmentsLink == null) {
                throw new MimNotFoundException(MimErrorType.EXTERNAL_SERVICE_ERROR,
                        Messages.getString("MrmModelingSystemServiceImpl.Error.NoAttachmentsFound.txt"));
            }

            String mrmAttachmentUrl = RestUtils.decodeUrl(attachmentsLink.getHref());
            ResponseEntity<String> resp3 = getRestTemplate().getForEntity(mrmAttachmentUrl, String.class);
            ResourceCollection<ModelUsageAttachementRep> mrmAttachment = objectMapper.readValue(
                    resp3.getBody(), new TypeReference<ResourceCollection<ModelUsageAttachementRep>>() {
                    });

            // Only the first attachment is used when several exist.
            if (mrmAttachment.getCount() < 1) {
                throw new MimNotFoundException(MimErrorType.EXTERNAL_SERVICE_ERROR,
                        Messages.getString("MrmModelingSystemServiceImpl.Error.NoAttachmentsFound.txt"));
            }

            // The true flag presumably requires the content link; its result is dereferenced
            // without a null check.
            Link contentLink = RestUtils.findLink(mrmAttachment.getItems().get(0).getLinks(),
                    ATTACHMENT_CONTENT_REL, true);
            String attachmentContentUrl = RestUtils.decodeUrl(contentLink.getHref());
            ResponseEntity<byte[]> resp4 = getRestTemplate().getForEntity(attachmentContentUrl, byte[].class);

            return resp4.getBody();

        } catch (MimException e) {
            // Assumes getHttpStatus is non-null; otherwise this logging throws before the rethrow.
            logger.error(String.format("%s: %s: [%d]",
                    Messages.getDebugString("MrmModelingSystemServiceImpl.Error.FailedToGetModelingSystemFromMrm.txt"),
                    e.getMessage(), e.getHttpStatus().value()));
            List<String> details = e.getMessage() != null ? Arrays.asList(e.getMessage()) : null;
            throw new MimNotFoundException(MimErrorType.EXTERNAL_SERVICE_ERROR,
                    Messages.getString("MrmModelingSystemServiceImpl.Error.FailedToGetModelingSystemFromMrm.txt"), details);
        } catch (Exception e) {
            logger.error(Messages.getDebugString("MrmModelingSystemServiceImpl.Error.FailedToGetModelingSystemFromMrm.txt"), e);
            throw new MimInternalErrorException(MimErrorType.EXTERNAL_SERVICE_ERROR,
                    Messages.getString("MrmModelingSystemServiceImpl.Error.FailedToGetModelingSystemFromMrm.txt"));
        }
    }

    /**
     * Loads an imported MRM modeling system and returns its summary data
     *
     * @param importId MRM id of the modeling system usage
     * @return A summary of the modeling system.
     */
    @Override
    public ModelingSystemSummaryRep getImportCandidate(int importId) {
        byte[] attachment = getMrmModelingSystemAttachment(importId);
        // The import name is built from the MRM id only and passed on for summary extraction.
        String importName = MessageFormat.format(
                Messages.getString("MrmModelingSystemServiceImpl.ModelingSystemMrmId.fmt"), importId);
        ModelingSystemSummaryRep modelingSystemSummary = modelingSystemExportImportService
                .extractModelingSystemSummary(attachment, importName);
        // Overrides whatever export name extraction produced so the summary keeps pointing at the
        // MRM id.
        modelingSystemSummary.setExportName(String.valueOf(importId));
        return modelingSystemSummary;
    }

    /**
     * This method queries the MRM root URL to locate the modelUsages "root" URL, from which the list of
     * available modelUsages can be retrieved.
     *
     * @return The modelUsages URL.
     */
    private String getModelUsageUrl(String rootUrl) throws Exception {

        // Implied return. No need for doing this again.
        if (modelUsageUrl != null) {
            // Once resolved, the URL is reused for the life of this instance even if rootUrl
            // changes.
            return modelUsageUrl;
        }

        // If getMrmRootUrl returned null because the service is unregistered, this request fails
        // and callers report an external service error.
        ResponseEntity<String> resp = getRestTemplate().getForEntity(rootUrl, String.class);
        Links links = objectMapper.readValue(resp.getBody(), new TypeReference<Links>() {
        });

        List<Link> rootLinks = links.getLinks();

        Link link = RestUtils.findLink(rootLinks, MODEL_USAGES_LINK_REL, true);
        // The href is cached undecoded; callers decode it themselves where needed.
        modelUsageUrl = link.getHref();
        return modelUsageUrl;
    }

    /**
     * Return the root URL for the MRM resources. This will be the root URL for the MRM instance without any version
     * information/
     *
     * @return The MRM root URL, or null if the service is not registered.
     */
    @Override
    public String getMrmRootUrl() {

        if (mrmRootUrlInitialized) {
            return mrmRootUrl;
        }

        ServiceParameters parameters = new ServiceParameters(MODEL_RISK_MANAGEMENT_SERVICE_NAME, ServiceType.REST);
        RegisteredService service = registry.getService(parameters);
        if (service != null) {
            mrmRootUrl = service.getUrl();
        }

        // The registry is only queried once.
        mrmRootUrlInitialized = true;
        return mrmRootUrl;
    }

    /**
     * Gets the REST template, creating if necessary. Storing the template in the RiskSession
     *
     * @return The REST template.
     */
    private static RestTemplate getRestTemplate() {
        // The template is kept per RiskSession, so each session looks up the bean once and then
        // reuses it.
        RiskSession session = RiskSessionHolder.getSession();
        RestTemplate template = (RestTemplate) session.getAttribute(REST_TEMPLATE_SESSION_ATTRIBUTE);
        if (template == null) {
            template = (RestTemplate) AppSpringContext.getApplicationContext().getBean("restTemplate");
            session.setAttribute(REST_TEMPLATE_SESSION_ATTRIBUTE, template);
        }
        return template;
    }

}
