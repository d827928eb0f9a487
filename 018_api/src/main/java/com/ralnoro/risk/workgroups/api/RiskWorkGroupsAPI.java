package com.ralnoro.risk.workgroups.api;

import java.nio.charset.Charset;

import org.springframework.http.MediaType;

/**
 * Class to define CONSTANTS for the Risk Work Group (RiskWorkGroup) REST Service.
 *
 */
public class RiskWorkGroupsAPI {

    
    /**
     * KEY to use to look up the service.
     */
    public static final String REST_SERVICE_KEY = "SASRiskWorkGroup";

    /**
     * Template id of the RiskWorkGroup service.
     */
    public static final String RISK_WORKGROUP_TEMPLATE_ID = "riskWorkGroupTemplate";
    
    /**
     * Define the media type for a WorkGroup Summary.
     * @deprecated
     */
    @Deprecated
    public static final MediaType WORKGROUP_SUMMARY_MEDIA_TYPE = new MediaType( "application", "vnd.sas.risk.workgroup.summary+json", Charset.forName("utf-8"));
/**
     * Define the media type for a WorkGroup Summary.
     * @deprecated
     */
    @Deprecated
    public static final String WORKGROUP_SUMMARY_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8";

    /**
     * Define the media type for a Work Group Details.
     * @deprecated
     */
    @Deprecated
    public static final MediaType WORKGROUP_DETAILS_MEDIA_TYPE = new MediaType( "application", "vnd.sas.risk.workgroup.details+json", Charset.forName("utf-8"));
    /**
     * Define the media type for a Work Group Details.
     * @deprecated
     */
    @Deprecated
    public static final String WORKGROUP_DETAILS_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.workgroup.details+json;charset=utf-8";
    
    /**
     * Define the media type for a Solution Summary.
     * @deprecated
     */
    @Deprecated
    public static final MediaType SOLUTION_SUMMARY_MEDIA_TYPE = new MediaType("application", "vnd.sas.risk.workgroup.solution.summary+json", Charset.forName("utf-8"));
    /**
     * Define the media type for a Solution Summary.
     * @deprecated
     */
    @Deprecated
    public static final String SOLUTION_SUMMARY_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.workgroup.solution.summary+json;charset=utf-8";
    
    /**
     * Define the media type for Solution Details.
     * @deprecated
     */
    @Deprecated
    public static final MediaType SOLUTION_DETAILS_MEDIA_TYPE = new MediaType("application", "vnd.sas.risk.workgroup.solution.details+json", Charset.forName("utf-8"));
    /**
     * Define the media type for Solution Details.
     * @deprecated
     */
    @Deprecated
    public static final String SOLUTION_DETAILS_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.workgroup.solution.details+json;charset=utf-8";
    
    /**
     * Define the media type for a User Details.
     * @deprecated
     */
    @Deprecated
    public static final MediaType USER_DETAILS_MEDIA_TYPE = new MediaType("application", "vnd.sas.risk.workgroup.user.details+json", Charset.forName("utf-8"));
    /**
     * Define the media type for a User Details.
     * @deprecated
     */
    @Deprecated
    public static final String USER_DETAILS_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.workgroup.user.details+json;charset=utf-8";
    
    /**
     * Define the media type for a User Summary.
     * @deprecated
     */
    @Deprecated
    public static final MediaType USER_SUMMARY_MEDIA_TYPE = new MediaType("application", "vnd.sas.risk.workgroup.user.summary+json", Charset.forName("utf-8"));
    /**
     * Define the media type for a User Summary.
     * @deprecated
     */
    @Deprecated
    public static final String USER_SUMMARY_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.workgroup.user.summary+json;charset=utf-8";

}
