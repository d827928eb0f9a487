/*
 * Connects this application to an MRM service: it finds MRM's root URL through the service
 * registry, reads MRM model usages as import candidates, downloads a usage's attached archive, and
 * uploads a run's backtest metrics CSV. Discovery in getMrmRootUrl fills the shared fields
 * mrmRootUrl, btMetricsUrl and mrmKeys. The model usage URL is then resolved once from the root
 * and cached. Sending results depends on btMetricsUrl, which only the risk governance framework
 * discovery path sets, so getMrmRootUrl must have succeeded on that path before sendResultsData
 * can do anything but reject. Every send attempt ends by writing a text log into the run's output
 * directory.
 */
package com.ralnoro.risk.modimp.services.modelingsystem.mrm;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.Timestamp;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemExportImportService;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemServiceImpl;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.runinstance.RunDirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceService;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceParameters;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.svcs.registry.client.ServiceType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestOperations;

/**
 * Represents service for MRM modeling systems export
 */

public class MrmModelingSystemServiceImpl implements MrmModelgingSystemService {
    private static final Log logger = LogFactory.getLog( MrmModelingSystemServiceImpl.class );
    // max imported name and version length hard coded to 32
    private static final String MRM_MIP_MS_NAME_ATTR_NAME = "x_mip_ms_name_str";//$NON-NLS-1$
    /**
     * Custom field keys read from each MRM model usage; a usage is skipped when its name or
     * version is missing or longer than 32 characters.
     */
    private static final String MRM_MIP_MS_VERSION_ATTR_NAME = "x_mip_ms_version_str";//$NON-NLS-1$
    private static final String MRM_MIP_MS_DESCRIPTION_ATTR_NAME = "x_mip_ms_desc_str";//$NON-NLS-1$
    /**
     * The %s receives the working work group name, so for a group "Retail" the filter keeps only
     * usages with x_statusCd 'COM' under path 'StandardProcess','Retail'.
     */
    private static final String APPROVED_MODEL_USAGE_FILTER_FMT = "filter=and(eq(x_statusCd,'COM'),isUnderPath('StandardProcess','%s'))";
    /**
     * Link relations followed in order: root links give modelUsages, a usage gives attachments,
     * and the first attachment gives content.
     */
    private static final String MODEL_USAGES_LINK_REL = "modelUsages";
    private static final String ATTACHMENTS_LINK_REL = "attachments";
    private static final String ATTACHMENT_CONTENT_REL = "content";
    /**
     * Compared as a string against a MimException's details to tell the caller that the work group
     * is unknown to MRM.
     */
    private static final int MRM_INVALID_WORKGROUP_ERROR = 28000;
    /**
     * Candidates come from a single request carrying this limit; no later pages are requested.
     */
    private static final String LIMIT_MAX_PARAM = "limit=1000";
    /**
     * One mapper parses every JSON response body in this class.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Set only once a root URL is found; while false, each getMrmRootUrl call asks the registry
     * again.
     */
    private boolean mrmRootUrlInitialized = false;
    private String mrmRootUrl;
    /**
     * Filled on first use by getModelUsageUrl and never reset, so later calls skip the root
     * request.
     */
    private String modelUsageUrl;
    /**
     * Appended to on discovery: "mrm" and "mrm74" on the risk governance framework path, "mrm"
     * alone on the fallback path.
     */
    private List<String> mrmKeys = new ArrayList<>();
    /**
     * Stays null unless the risk governance framework path found an MRM link; sendResultsData
     * rejects every request while it is null.
     */
    private String btMetricsUrl;
    @Autowired
    private ModelingSystemExportImportService modelingSystemExportImportService;
    @Autowired
    private ModelingSystemService modelingSystemService;
    @Autowired
    private WorkGroupService workGroupService;
    /**
     * Looked up by service name and REST type to find either the risk governance framework or the
     * MRM service.
     */
    @Autowired
    private ServiceRegistryInterface registry;
    @Autowired
    private RunInstanceService runInstanceService;
    @Autowired
    private DirectoryService directoryService;
    /**
     * Carries every HTTP call to MRM: the GETs for links, usages and attachments and the multipart
     * POST of metrics.
     */
    @Autowired
    private RestOperations restTemplate;

    /**
     * The name of the service used to register with the Service Registry.
     */
    public static final String MODEL_RISK_MANAGEMENT_SERVICE_NAME = "SASModelRiskManagement REST";
    /**
     * Registry name tried first by getMrmRootUrl; MODEL_RISK_MANAGEMENT_SERVICE_NAME is the
     * fallback.
     */
    public static final String RISK_GOVERNANCE_FRAMEWORK_SERVICE_NAME = "SASRiskGovernanceFramework REST";

    /**
     * The name of the MRM root link used to find the MRM root url.
     */
    public static final String MRM_RGF_LINK_REL = "RGF_mrm";

    /**
    * The BT metrics dedicated URL ending used to build backtest metrics GROOVY own URL.
    */
    public static final String BT_METRICS_GROOVY_URL = "groovy/mrm/ModelMonitorPrep";

    /**
     * Builds one summary per completed model usage of the working work group; the export name is
     * the MRM key, which is the id getImportCandidate and getMrmModelingSystemAttachment later
     * expect.
     */
    @Override
    public List<ModelingSystemSummaryRep> getImportCandidates() {
        // Declared before the try so the catch block can put the group name into the unknown work
        // group message.
        String workGroupName = null;
        try {
            String rootUrl = getMrmRootUrl();
            String modelUsagesUrl = getModelUsageUrl( rootUrl );
            logger.debug( "Found modelUsage MRM URL: " + modelUsagesUrl );

            workGroupName = workGroupService.getWorkingWorkGroup();
            String filter = String.format( APPROVED_MODEL_USAGE_FILTER_FMT, workGroupName );
            String completeModelsUrl = modelUsagesUrl + filter;
            // Request URL joins the model usage URL with the status and path filter and the 1000
            // item limit.
            completeModelsUrl = RestUtils.getUrlWithParams( modelUsagesUrl, filter, LIMIT_MAX_PARAM );
            ResponseEntity<String> modelUsagesResponse = restTemplate.getForEntity( completeModelsUrl, String.class );
            ResourceCollection<ModelUsageRep> modelingSystemCollection =
                objectMapper.readValue( modelUsagesResponse.getBody(), new TypeReference<ResourceCollection<ModelUsageRep>>() {} );

            ArrayList<ModelingSystemSummaryRep> importCandidates = new ArrayList<>();
            // Fetched once before the loop so each candidate can be checked against what is
            // already loaded.
            List<ModelingSystemRep> loadedModelingSystems = modelingSystemService.getModelingSystemsShallow();
            for( ModelUsageRep mrmMs : modelingSystemCollection.getItems() ) {
                Map<String, String> customFields = mrmMs.getCustomFields();
                String name = customFields.get( MRM_MIP_MS_NAME_ATTR_NAME );
                String version = customFields.get( MRM_MIP_MS_VERSION_ATTR_NAME );
                // For example a 33 character name, or a usage without a version field, is dropped;
                // a missing description is allowed and stays null.
                if ( name == null || name.length() > 32 || version == null || version.length() > 32 ) {
                    // null or too large
                    continue;
                }
                String description = customFields.get( MRM_MIP_MS_DESCRIPTION_ATTR_NAME );

                ModelingSystemSummaryRep summary = new ModelingSystemSummaryRep();
                // The numeric MRM key becomes the export name, so key 42 gives "42".
                summary.setExportName( String.valueOf( mrmMs.getKey() ) );
                summary.setName( name );
                summary.setDescription( description );
                summary.setEntityVersion( version );
                summary.setLabel( ModelingSystemServiceImpl.getModelingSystemLabel( name, version ) );
                // These summaries carry no source release; getImportCandidate instead takes its
                // summary from the downloaded archive.
                summary.setSourceMipRelease( "" );
                importCandidates.add( summary );

                // Matched by name and version; the loaded flag is true only when such a modeling
                // system already exists.
                ModelingSystemRep ms = CollectionUtils.findModelingSystem( summary.getName(),
                                                                           summary.getEntityVersion(),
                                                                           loadedModelingSystems );
                summary.setLoaded( ms != null );
            }
            return importCandidates;
        } catch( Exception e ) {
            // Any failure, whether registry, HTTP or JSON, ends here and is rethrown as an
            // internal external service error with the original as cause.
            logger.error( Messages.getDebugString( "MrmModelingSystemServiceImpl.Error.FailedToGetModelingSystemsFromMrm.txt" ), e );
            List<String> details = null;
            if( e instanceof MimException ) {
                List<String> errorDetails = ( (MimException)e ).getDetails();
                // Only when the MimException details include "28000" does the thrown error carry a
                // detail naming the work group; otherwise details stay null.
                if( errorDetails != null && errorDetails.contains( String.valueOf( MRM_INVALID_WORKGROUP_ERROR ) ) ){
                    details = Arrays.asList( MessageFormat.format( Messages.getString( "MrmModelingSystemServiceImpl.Error.WorkGroupDoesNotExistInMRM.fmt" ), workGroupName ) );
                }
            }
            throw new MimInternalErrorException( MimErrorType.EXTERNAL_SERVICE_ERROR,
                                                 Messages.getString( "MrmModelingSystemServiceImpl.Error.FailedToGetModelingSystemsFromMrm.txt" ),
                                                 details,
                                                 e );
        }
    }

    /**
     * Resolves the archive in four GETs: the usage by id, its attachments list, the first
     * attachment's content link, then the raw bytes.
     */
    @Override
    public byte[] getMrmModelingSystemAttachment( int id ) {
        try {
            String rootUrl = getMrmRootUrl();
            // The cached href is decoded before use, and the id is filled into the {modelUsageId}
            // template variable by the rest template.
            String modelUsageUrl = RestUtils.decodeUrl( getModelUsageUrl( rootUrl ) );
            ResponseEntity<String> modelUsageResponse = restTemplate.getForEntity( modelUsageUrl + "/{modelUsageId}", String.class, id );
            ModelUsageRep mrmModelingSystem = objectMapper.readValue( modelUsageResponse.getBody(), new TypeReference<ModelUsageRep>() {} );

            Link attachmentsLink =
                RestUtils.findLink( mrmModelingSystem.getLinks(), ATTACHMENTS_LINK_REL, false /* allowDeprecated */ );
            if ( attachmentsLink == null ) {
                throw new MimNotFoundException( MimErrorType.EXTERNAL_SERVICE_ERROR,
                                                Messages.getString( "MrmModelingSystemServiceImpl.Error.NoAttachmentsFound.txt" ) );
            }

            String mrmAttachmentUrl = RestUtils.decodeUrl( attachmentsLink.getHref() );
            ResponseEntity<String> attachmentsResponse = restTemplate.getForEntity( mrmAttachmentUrl, String.class );
            ResourceCollection<ModelUsageAttachementRep> mrmAttachment =
                objectMapper.readValue( attachmentsResponse.getBody(), new TypeReference<ResourceCollection<ModelUsageAttachementRep>>() {} );
            // An empty attachments collection is reported as not found; when several exist, only
            // the first item is used.
            if ( mrmAttachment.getCount() < 1 ) {
                throw new MimNotFoundException( MimErrorType.EXTERNAL_SERVICE_ERROR,
                                                Messages.getString( "MrmModelingSystemServiceImpl.Error.NoAttachmentsFound.txt" ) );
            }

            Link contentLink =
                RestUtils.findLink( mrmAttachment.getItems().get( 0 ).getLinks(), ATTACHMENT_CONTENT_REL, true /* allowDeprecated */ );
            String attachmentContentUrl = RestUtils.decodeUrl( contentLink.getHref() );
            ResponseEntity<byte[]> contentResponse = restTemplate.getForEntity( attachmentContentUrl, byte[].class );
            return contentResponse.getBody();
        } catch ( MimException e ) {
            // MimExceptions, including the two not found errors thrown above, are logged with
            // their HTTP status and rethrown as not found with the original message as the only
            // detail.
            logger.error( String.format(
                                         "%s: %s: [%d]",
                                         Messages.getDebugString( "MrmModelingSystemServiceImpl.Error.FailedToGetModelingSystemFromMrm.txt" ),
                                         e.getMessage(),
                                         e.getHttpStatus().value() ) );
            List<String> details = e.getMessage() != null ? Arrays.asList( e.getMessage() ) : null;
            throw new MimNotFoundException( MimErrorType.EXTERNAL_SERVICE_ERROR,
                                            Messages.getString( "MrmModelingSystemServiceImpl.Error.FailedToGetModelingSystemFromMrm.txt" ),
                                            details );
        } catch ( Exception e ) {
            // Other failures, such as connection or parse errors, become an internal error keeping
            // the cause.
            logger.error( Messages.getDebugString( "MrmModelingSystemServiceImpl.Error.FailedToGetModelingSystemFromMrm.txt" ), e );
            throw new MimInternalErrorException( MimErrorType.EXTERNAL_SERVICE_ERROR,
                                                 Messages.getString( "MrmModelingSystemServiceImpl.Error.FailedToGetModelingSystemFromMrm.txt" ),
                                                 e );
        }
    }

    /**
     * Downloads the usage's archive and lets the export import service read name, version and
     * other summary fields from it; the formatted name built from the id is passed along with the
     * bytes.
     */
    @Override
    public ModelingSystemSummaryRep getImportCandidate( int importId ) {
        byte[] attachment = getMrmModelingSystemAttachment( importId );
        String importName = MessageFormat.format( Messages.getString( "MrmModelingSystemServiceImpl.ModelingSystemMrmId.fmt" ), importId );
        ModelingSystemSummaryRep modelingSystemSummary =
            modelingSystemExportImportService.extractModelingSystemSummary( attachment, importName );
        // Export name is reset to the MRM id so that candidates from both methods are keyed the
        // same way.
        modelingSystemSummary.setExportName( String.valueOf( importId ) );
        modelingSystemSummary.setLabel( ModelingSystemServiceImpl.getModelingSystemLabel( modelingSystemSummary.getName(),
                                                                                          modelingSystemSummary.getEntityVersion() ) );
        return modelingSystemSummary;
    }

    /**
     * @param rootUrl
     * @return modelUsageUrl
     * @throws Exception
     */
    private String getModelUsageUrl( String rootUrl ) throws Exception {

        if( modelUsageUrl == null ){
            ResponseEntity<String> rootResponse = restTemplate.getForEntity( rootUrl, String.class );
            Links links = objectMapper.readValue( rootResponse.getBody(), new TypeReference<Links>() {} );
            List<Link> rootLinks = links.getLinks();
            Link link = RestUtils.findLink( rootLinks, MODEL_USAGES_LINK_REL, true );
            modelUsageUrl = link.getHref();
        }
        return modelUsageUrl;
    }

    /**
     * Tries the risk governance framework path first and the plain MRM service only if that left
     * the flag false; returns null when neither is registered.
     */
    @Override
    public String getMrmRootUrl() {
        if( !mrmRootUrlInitialized ){
            getMrm74Root();

            if( !mrmRootUrlInitialized ){
                getMrmRoot();
            }
        }
        return mrmRootUrl;
    }

    @Override
    public String getBtMetricsUrl() {
        return btMetricsUrl;
    }

    /**
     * Retrieve MRM 74 root URL if available.
     */
    private void getMrm74Root() {
        // TODO store the root url in a cache in case MRM is uninstalled

        ServiceParameters parameters = new ServiceParameters( RISK_GOVERNANCE_FRAMEWORK_SERVICE_NAME, ServiceType.REST );
        // A missing registration leaves every field untouched, so getMrmRootUrl falls back to the
        // MRM service.
        RegisteredService service = registry.getService( parameters );

        if( service != null ){
            try{
                ResponseEntity<String> response = restTemplate.getForEntity( service.getUrl(), String.class );
                Links rootLinks = objectMapper.readValue( response.getBody(), new TypeReference<Links>() {} );
                // The root of the risk governance framework service is asked for its RGF_mrm link,
                // whose href becomes the MRM root URL.
                Link mrmLink = RestUtils.findLink( rootLinks.getLinks(), MRM_RGF_LINK_REL, false );
                if( mrmLink != null ){
                    mrmRootUrl = mrmLink.getHref();
                    btMetricsUrl = StringUtils.substringBeforeLast( mrmRootUrl, "rest" ) + BT_METRICS_GROOVY_URL;
                    mrmKeys.add( "mrm" );
                    mrmKeys.add( "mrm74" );
                    mrmRootUrlInitialized = true;
                }
            } catch ( Exception e ) {
                // Errors are only logged, so the flag stays false and the fallback lookup runs
                // next.
                logger.error( String.format( "Exception encountered checking for MRM7.4 root URL - %s", e.getMessage() ) );
            }
        }
    }

    /**
     * Retrieve MRM root URL if available.
     */
    private void getMrmRoot() {
        // TODO store the root url in a cache in case MRM is uninstalled
        ServiceParameters parameters = new ServiceParameters( MODEL_RISK_MANAGEMENT_SERVICE_NAME, ServiceType.REST );
        // The registered service URL is used directly as the root; btMetricsUrl is not set on this
        // path.
        RegisteredService service = registry.getService( parameters );

        if( service != null ){
            mrmRootUrl = service.getUrl();
            mrmKeys.add( "mrm" );
            mrmRootUrlInitialized = true;
        }
    }

    @Override
    public List<String> getMrmKeys() {
        // Returns the field itself, so callers see keys added by later discovery.
        return mrmKeys;
    }

    @Override
    public void sendResultsData( List<Integer> runInstanceKeys, String resultType ) {
        //  Disable sending result data if MRM is not installed
        if( btMetricsUrl == null ){
            throw new MimBadRequestException( MimErrorType.MRM_NOT_AVAILABLE,
                                              Messages.getString( "MrmModelingSystemServiceImpl.ModelingSystemMrmNotInstalled.txt" ) );
        }

        RunResultType resultsType = null;
        try{
            // valueOf needs the exact enum name, so "backtestMetricsTable" passes while
            // "BacktestMetricsTable" is rejected as a bad request.
            resultsType = RunResultType.valueOf( resultType );
        } catch ( IllegalArgumentException iae ) {
            // not valid result id!
            throw new MimBadRequestException( MimErrorType.INVALID_RESULT_TYPE,
                                              Messages.getString( "MrmModelingSystemServiceImpl.ModelingSystemMrmResultsType.txt" ) );
        }

        if( org.apache.commons.collections.CollectionUtils.isEmpty( runInstanceKeys ) ){
            throw new MimBadRequestException( MimErrorType.VALUE_MISSING,
                                              Messages.getString( "MrmModelingSystemServiceImpl.ModelingSystemMrmResultsNoRunId.txt" ) );
        }

        // Validate that this is a scenario run
        RunInstanceRep runInstance = runInstanceService.getRunInstance( runInstanceKeys.get( 0 ) );
        // Only scenario runs that carry backtesting metrics can be sent.
        if( !runInstance.isRunScenarioType() || runInstance.getBacktestingMetrics() == null ){
            // Invalid run so return bad request
            throw new MimBadRequestException( MimErrorType.INVALID_ID,
                                              Messages.getString( "MrmModelingSystemServiceImpl.ModelingSystemMrmInvalidRequest.txt" ) );
        }

        // Validate that the run has a modeling system
        ModelingSystemRep modelingSystem = runInstance.getModelingSystem();
        if( modelingSystem == null ){
            //  Cannot send results for a modeling system that does not exists
            throw new MimBadRequestException( MimErrorType.INVALID_ID,
                                              Messages.getString( "MrmModelingSystemServiceImpl.ModelingSystemMrmInvalidRequest.txt" ) );
        } else if( resultsType == RunResultType.backtestMetricsTable ){
            sendBacktestingMetricsResults( runInstance, modelingSystem );
        } else{
            throw new MimBadRequestException( MimErrorType.INVALID_RESULT_TYPE,
                                              Messages.getString( "MrmModelingSystemServiceImpl.ModelingSystemMrmResultsTypeNotSupported.txt" ) );
        }
    }

    /**
     * Send Backtesting Metrics
     *
     * @param runInstanceRep
     * @param modelingSystemRep
     */
    @SuppressWarnings("null")
    private void sendBacktestingMetricsResults( RunInstanceRep runInstanceRep, ModelingSystemRep modelingSystemRep ) {
        // Prepare MRM data export log - We'll write it out after we receive a response from MRM
        String errorMsg = null;
        try{
            // A multipart body with a single "file" part holding the run's metrics CSV.
            MultiValueMap<String, Object> fileMap = createBacktestingMetricsUploadObject( runInstanceRep );
            ResponseEntity<String> postResponse = restTemplate.postForEntity( btMetricsUrl, fileMap, String.class );

            // Should only execution if error occurs while fetching response from server!
            if( postResponse.getBody() == null ){
                logger.error( "Failed to send backtesting metrics to MRM: " + postResponse.toString() );
            }

            // The reply body is read as MrmBtmResponseRep, whose statusCode field, not the HTTP
            // status, tells whether MRM accepted the file.
            MrmBtmResponseRep responseRep = objectMapper.readValue( postResponse.getBody(), new TypeReference<MrmBtmResponseRep>() {} );

            if( responseRep == null ){
                logger.error( "MRM response is null" );
                throw new MimException( HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.MRM_REJECTED_FILE, errorMsg, (String)null );
            } else{
                logger.info( String.format( "MRM response: code: %d, message: %s", responseRep.statusCode, responseRep.message ) );

                // Any body status other than 200 is a rejection.
                if( responseRep.getStatusCode() != HttpStatus.OK.value() ){
                    if( org.apache.commons.collections.CollectionUtils.isNotEmpty( responseRep.message ) ){
                        // The first MRM message becomes the logged error text, while the whole
                        // list goes out as the exception details.
                        errorMsg = responseRep.message.get( 0 );
                    }

                    throw new MimBadRequestException( MimErrorType.EXTERNAL_SERVICE_ERROR,
                                                      Messages.getString( "MrmModelingSystemServiceImpl.BacktestingMetricsCannotBeSent.error.txt" ),
                                                      null,
                                                      responseRep.message );
                }
            }
        } catch ( MimException e ) {
            // MimExceptions, including missing or unreadable CSV errors and the rejection above,
            // pass through unchanged; the finally block still writes the log.
            throw e;
        } catch ( Exception e ) {
            // Transport and parse failures are logged, recorded as a failed send and reported to
            // the caller.
            logger.error( String.format( "Failed to fetch or parse MRM response for run \"%s\"", runInstanceRep.getName() ), e );
            // Set before throwing so the log written in finally records a failed send.
            errorMsg = Messages.getString( "MrmModelingSystemServiceImpl.BacktestingMetricsCannotBeSent.error.txt" );
            throw new MimInternalErrorException( MimErrorType.EXTERNAL_SERVICE_ERROR, errorMsg, e );
        } finally {
            // We must write log file no matter what!
            writeMrmDataSendLog( runInstanceRep, errorMsg );
        }
    }

    /**
     * Write a log file with info about the MRM data export
     *
     * @param runInstanceRep
     * @param errorMsg
     */
    private void writeMrmDataSendLog( RunInstanceRep runInstanceRep, @Nullable String errorMsg ) {
        // Prepare log content
        StringBuilder sb = new StringBuilder();
        String line = MessageFormat.format( Messages.getString( "MrmModelingSystemServiceImpl.MrmDataExportLog.RunId.fmt" ),
                                            runInstanceRep.getName() );
        sb.append( line + "\n" );

        String userName = RiskSessionHolder.getSession().getUser().getDisplayName();
        // A null display name is logged as an empty string.
        userName = userName == null ? "" : userName;
        line = MessageFormat.format( Messages.getString( "MrmModelingSystemServiceImpl.MrmDataExportLog.UserName.fmt" ), userName );
        sb.append( "\t" + line + "\n" );

        // Time is taken from a calendar in the session's locale.
        String timestamp =
            Timestamp.timestamp( Calendar.getInstance( RiskSessionHolder.getSession().getLocale() ).getTime() );
        line = MessageFormat.format( Messages.getString( "MrmModelingSystemServiceImpl.MrmDataExportLog.DateTime.fmt" ), timestamp );
        sb.append( "\t" + line + "\n" );

        // Null and empty messages both count as a successful export.
        if( StringUtils.isEmpty( errorMsg ) ){
            line = Messages.getString( "MrmModelingSystemServiceImpl.MrmDataExportLog.ExportSuccess.txt" );
            sb.append( "\t" + line + "\n" );
            sb.append( "\n" );
        } else{
            line = Messages.getString( "MrmModelingSystemServiceImpl.MrmDataExportLog.ExportFailed.txt" );
            sb.append( "\t" + line + "\n" );
            sb.append( "\n" );

            line = MessageFormat.format( Messages.getString( "MrmModelingSystemServiceImpl.MrmErrorMessage.fmt" ), errorMsg );
            sb.append( "\t" + line + "\n\n" );
        }

        String workgroupName = runInstanceRep.getWorkGroupName();
        // Runs without a stored work group fall back to the current working work group for
        // locating the output directory.
        if( StringUtils.isEmpty( workgroupName ) ){
            workgroupName = workGroupService.getWorkingWorkGroup();
        }

        // Write and refresh failures are only logged, since this runs in a finally block where
        // throwing would replace the send method's own exception.
        try{
            OutputLocation outputLocation =
                directoryService.getOutputDirectories( runInstanceRep.getName(), workgroupName );

            String logDirPath = outputLocation.getLogFilePathForResultType( RunResultType.backtestMetricsTable );
            directoryService.writeToServerFile( sb.toString(), logDirPath );

            // Clear the fast local cache so that log file will be available locally when requested by UI
            runInstanceService.refreshRunInstanceResults( runInstanceRep.getSk() );
        } catch ( Exception e ) {
            String msg = String.format( "Could not write MRM data export log of type \"%s\" to file for run instance \"%s\" - Error: %s",
                                        RunResultType.backtestMetricsTable.name(),
                                        runInstanceRep.getName(),
                                        e.getMessage() );
            logger.error( msg );
        }
    }

    /**
     * Create file upload object to send backtesting metrics data to MRM server via REST
     *
     * @param runInstanceRep
     * @return File upload object to send to MRM server
     */
    private MultiValueMap<String, Object> createBacktestingMetricsUploadObject( RunInstanceRep runInstanceRep ) {
        // Locates backtest_metrics.csv under the run's "results" directory, using the current
        // working work group, and wraps it for upload.
        String runInstanceName = runInstanceRep.getName();
        String workgroupName = workGroupService.getWorkingWorkGroup();
        RunDirectoryStructure instanceDirectoryStructure =
            directoryService.getRunInstanceDirectoryStructure( runInstanceName, workgroupName );
        String resultsDirPath = instanceDirectoryStructure.getDirectoryPath( "results" );
        String csvFilePath =
            directoryService.getFastSubDirPath( resultsDirPath, "backtest_metrics.csv" );

        FileSystemResource fileResource = new FileSystemResource( csvFilePath );
        // Missing and unreadable files become bad request MimExceptions, which
        // sendBacktestingMetricsResults rethrows unchanged.
        if( !fileResource.exists() ){
            throw new MimException( HttpStatus.BAD_REQUEST,
                                    MimErrorType.FILE_NOT_FOUND,
                                    Messages.getString( "MrmModelingSystemServiceImpl.Error.MetricsDataNotFound.txt" ),
                                    "" );
        }

        if( !fileResource.isReadable() ){
            throw new MimException( HttpStatus.BAD_REQUEST,
                                    MimErrorType.PERMISSION,
                                    Messages.getString( "MrmModelingSystemServiceImpl.Error.MetricsDataNotAuthorized.txt" ),
                                    "" );
        }

        // Prepare file map to send
        MultiValueMap<String, Object> fileMap = new LinkedMultiValueMap<>(); // Creates the multiValueMap
        // "file" is the part name the metrics endpoint receives the CSV under.
        fileMap.add( "file", fileResource );

        return fileMap;
    }

    /**
     * JSON reply of the metrics endpoint, filled by Jackson through the setters; only message and
     * statusCode are read in this class.
     */
    public static class MrmBtmResponseRep {

        private List<String> message;

        private int statusCode;

        private String status;

        /**
         * @return the message
         *
         */
        public List<String> getMessage() {
            return message;
        }

        /**
         * @param message
         *            the message to set
         */
        public void setMessage( List<String> message ) {
            this.message = message;
        }

        /**
         * @return the statusCode
         *
         */
        public int getStatusCode() {
            return statusCode;
        }

        /**
         * @param statusCode
         *            the statusCode to set
         */
        public void setStatusCode( int statusCode ) {
            this.statusCode = statusCode;
        }

        /**
         * @return the status
         *
         */
        public String getStatus() {
            return status;
        }

        /**
         * @param status
         *            the status to set
         */
        public void setStatus( String status ) {
            this.status = status;
        }
    }
}
