/*
 * Builds the hypermedia link lists that scenario REST responses carry. Which links appear depends
 * on the current session's user name and admin attribute, on the scenario's lock, baseline and
 * data-source fields, and on the workspace, cube and work-group visibility checks. The
 * per-scenario builders store their list on the scenario through setLinks and also return it, and
 * the ScenarioDetails overload extends the base list. The collection builders first decorate every
 * element, then return a Links holding collection-level links plus the shared set from
 * getCommonScenarioLinks. Export links are stored on the ExportSummary itself, and that builder
 * returns null.
 */
package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.scenariorepo.api.ExportSummary;
import com.ralnoro.risk.scenariorepo.api.Period;
import com.ralnoro.risk.scenariorepo.api.Scenario;
import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.api.ServerLocationType;
import com.ralnoro.risk.scenariorepo.services.CubeService;
import com.ralnoro.risk.scenariorepo.services.importexport.ImportExportInputData;
import com.ralnoro.risk.scenariorepo.util.AppSpringContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds only static builders and no state of its own, so each result depends on the session
 * RiskSessionHolder returns at call time and on the AppSpringContext and CubeService checks.
 */
public class ScenarioLinks {

    /**
     * Response type advertised by the "tags" link, matching what the tag GET endpoint produces.
     */
    public static final String APPLICATION_JSON_UTF8_VALUE = "application/json;charset=utf-8";
    /**
     * Used as the response collection type of both "variableDefinitions" links.
     */
    public static final String COLLECTION_JSON_UTF8_VALUE = "application/vnd.sas.collection+json;charset=utf-8";

    /**
     * Session attribute key that isUserAdmin reads to decide admin rights.
     */
    private static final String ADMIN_CAPABILITY = "ScenarioRepositoryAdmin";

    /**
     * A locked (read-only) scenario is never updatable, even by an admin; otherwise the owner or
     * an admin may update it.
     */
    public static boolean canUserUpdate(Scenario scenario){
    	return (!scenario.isReadOnly()) && (isOwner(scenario) || isUserAdmin());
    }
    
    /**
     * Ownership is a case-insensitive match of the creator name against the session user, so
     * "Alice" owns a scenario created by "alice"; a null creator never matches.
     */
    public static boolean isOwner(Scenario scenario){ 
        RiskSession session = RiskSessionHolder.getSession();
        // With no session the user is taken to be "system", so without a session only scenarios
        // created by "system" count as owned.
        String user = (session != null) ? RiskSessionHolder.getSession().getUser().getName() : "system";
        return StringUtils.equalsIgnoreCase(scenario.getUserCreated(), user);
    }
    
    public static boolean isUserAdmin() {
        RiskSession session = RiskSessionHolder.getSession();
        // The attribute must be a Boolean object set to true; a missing session, a missing
        // attribute or a String "true" all yield false.
        Object admin = (session != null) ? session.getAttribute(ADMIN_CAPABILITY) : null;
        return ((admin instanceof Boolean) && ((Boolean)admin));
    }
    
    
    /**
     * A rest id of 0 skips every link, and the empty list is still stored on the scenario,
     * replacing any links it held before.
     */
    public static List<Link> makeScenarioLinks(Scenario scenario){
        List<Link> links = new ArrayList<>();

        if (scenario.getRestId() != 0) {
            // The "up" link points at the collection and uses the scenario's own media type as the
            // item type.
            links.add(LinkUtils.makeLink("GET", "up", "/scenarios", "application/vnd.sas.collection+json", scenario.getMediaType()));
            links.add(LinkUtils.makeLink("GET", "self", "/scenarios/" + scenario.getRestId(), "application/vnd.sas.risk.scenario+json;charset=utf-8"));
            links.add(LinkUtils.makeLink("GET", "alternate", "/scenarios/" + scenario.getRestId(), "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"));

            // The fixed-format and CSV representations are offered only when the workspace is
            // visible; {histDate} stays a template for the client to fill.
            if (AppSpringContext.canSeeWorkspace()) {
                links.add(LinkUtils.makeLink("GET", "fixedFormat", "/scenarios/" + scenario.getRestId() + "?historyDate={histDate}", "application/vnd.sas.risk.scenario.fixed+json;charset=utf-8"));
                links.add(LinkUtils.makeLink("GET", "csvFormat", "/scenarios/" + scenario.getRestId(), "text/csv"));
            }

            String baseKey = scenario.getBaselineKey();
            // A baseline key of "0" is treated the same as no baseline, so no link is added for
            // it.
            if (StringUtils.isNotEmpty(baseKey) && !baseKey.equals("0")) {
                links.add(LinkUtils.makeLink("GET", "baseline", "/scenarios/" + baseKey, "application/vnd.sas.risk.scenario+json;charset=utf-8"));
            }

            // Owners and admins get lock controls: a locked scenario offers only "unlock", while
            // an unlocked one offers "lock", "delete" and "deleteCascade". Everyone else gets none
            // of these.
            if( isOwner(scenario) ||  isUserAdmin() ){
                if(scenario.isReadOnly()){
                    links.add(new Link("PUT","unlock", "/scenarios/"+scenario.getRestId()+"/locked?value=false"));
                } else {
                    links.add(new Link("PUT","lock", "/scenarios/"+scenario.getRestId()+"/locked?value=true"));
                    links.add(new Link("DELETE", "delete", "/scenarios/"+scenario.getRestId()));
                    links.add(new Link("DELETE", "deleteCascade", "/scenarios/"+scenario.getRestId()+"?cascade=true"));
                }
            }

            final String dataSourceArgs = scenario.getDataSourceArgsDecoded();
            // Cube-scoped endpoints are used only when cubes are visible and the scenario has a
            // data source name or decoded arguments. Otherwise the global endpoints below are
            // linked.
            if(CubeService.canSeeCubes() && (StringUtils.isNotEmpty(scenario.getDataSourceName()) || StringUtils.isNotEmpty(dataSourceArgs))) {
                final String cubeBase = "/cubes/"+scenario.getCubeId();
                // Decoded arguments are appended as a raw query string, so cube id 7 with args
                // "a=1&b=2" gives "/cubes/7/stressContext?a=1&b=2". A name without arguments adds
                // no "?".
                final String parms = StringUtils.isNotEmpty(dataSourceArgs) ? "?"+dataSourceArgs : "";
                links.add(LinkUtils.makeLink("GET", "stressContext", cubeBase + "/stressContext"+parms));
                links.add(LinkUtils.makeLink("POST", "variableDefinitions", cubeBase+"/variables"+parms, "application/json;charset=utf-8",null, COLLECTION_JSON_UTF8_VALUE, "application/vnd.sas.risk.variable+json;charset=utf-8"));
            } else {
                links.add(LinkUtils.makeLink("GET", "stressContext", "/stressContext"));
                links.add(LinkUtils.makeLink("POST", "variableDefinitions", "/variables","application/json;charset=utf-8",null, COLLECTION_JSON_UTF8_VALUE,  "application/vnd.sas.risk.variable+json;charset=utf-8"));
            }

            // These paths match the TagController mappings; {tag} is left as a template for the
            // tag being removed.
            final String tagsUrl = "/scenarios/" + scenario.getRestId() + "/tags";
            links.add(LinkUtils.makeLink("GET", "tags", tagsUrl, APPLICATION_JSON_UTF8_VALUE));
            links.add(LinkUtils.makeLink("POST", "addTag", tagsUrl, "text/plain"));
            links.add(LinkUtils.makeLink("DELETE", "deleteTag", tagsUrl+"/{tag}"));
        }
        scenario.setLinks(links);
        return links;
    }

    /**
     * The cast picks the Scenario overload. Without it the call would resolve to this method again
     * and recurse without end.
     */
    public static List<Link> makeScenarioLinks(ScenarioDetails scenario){
        List<Link> links = makeScenarioLinks((Scenario) scenario);

        // The "update" link needs a persisted scenario and canUserUpdate, so locked scenarios
        // never get it.
        if( scenario.getRestId() != 0) {
            if(canUserUpdate(scenario)) {
                links.add(LinkUtils.makeLink("PUT", "update", "/scenarios/" + scenario.getRestId(), scenario.getMediaType()));
            }           
        }
        final List<Period> periods = scenario.getPeriods();
        // The interval link spans the first and last period horizons as listed. For example,
        // horizons 3, 6 and 12 give "?start=3&end=12". Unlike the links above, this block does not
        // check the rest id.
        if (AppSpringContext.canSeeWorkspace() && CollectionUtils.isNotEmpty(periods) && scenario.isIntervalBased()){
            final int firstHorizon = periods.get(0).getHorizon();
            final String path = "/util/intervals/" + scenario.getPeriodType() + "?start=" + firstHorizon + "&end=" + periods.get(periods.size() - 1).getHorizon();

            links.add(LinkUtils.makeLink("GET", "computeIntervals", path, "application/vnd.sas.collection+json", "text/plain"));
        }
        // Stores the extended list again, so the scenario holds the final set however setLinks
        // keeps the list.
        scenario.setLinks(links);
        return links;
    }

    /**
     * Each element is decorated in place first. The two "scenarios" links differ only in item
     * type: the full scenario and the fixed form, the latter with a {histDate} template.
     */
    public static Links makeSummaryCollectionLinks(List<Scenario> scenarios){

        for (Scenario scenario : scenarios){
            makeScenarioLinks(scenario);
        }

        List<Link> links = new ArrayList<>();
        links.add(LinkUtils.makeLink("GET", "scenarios", "/scenarios", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8"));
        links.add(LinkUtils.makeLink("GET", "scenarios", "/scenarios?historyDate={histDate}", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.fixed+json;charset=utf-8"));
        links.addAll(getCommonScenarioLinks());

        return new Links(links);
    }

    /**
     * The self link uses the full scenario type, and the two "scenarios" links offer the summary
     * and fixed forms of the same collection.
     */
    public static Links makeDetailCollectionLinks(List<ScenarioDetails> scenarios){

        for (ScenarioDetails scenario : scenarios){
            makeScenarioLinks(scenario);
        }

        List<Link> links = new ArrayList<>();
        links.add(LinkUtils.makeLink("GET", "self", "/scenarios", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8"));
        links.add(LinkUtils.makeLink("GET", "scenarios", "/scenarios", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"));
        links.add(LinkUtils.makeLink("GET", "scenarios", "/scenarios?historyDate={histDate}", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.fixed+json;charset=utf-8"));
        links.addAll(getCommonScenarioLinks());

        return new Links(links);
    }

    /**
     * The self link embeds histDate as given, without encoding, because it is concatenated
     * straight into the URL.
     */
    public static Links makeFixedCollectionLinks(List<ScenarioDetails> scenarios, String histDate){

        for (ScenarioDetails scenario : scenarios){
            makeScenarioLinks(scenario);
        }

        List<Link> links = new ArrayList<>();
        links.add(LinkUtils.makeLink("GET", "self", "/scenarios?historyDate=" + histDate, "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.fixed+json;charset=utf-8"));
        links.add(LinkUtils.makeLink("GET", "scenarios", "/scenarios", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"));
        links.add(LinkUtils.makeLink("GET", "scenarios", "/scenarios", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8"));
        links.addAll(getCommonScenarioLinks());

        return new Links(links);
    }


    /**
     * Only decorates every scenario in each inner list and returns null, so callers get no
     * collection-level links.
     */
    public static Links makeReportLinks(List<List<ScenarioDetails>> reportScenarios){
        for (List<ScenarioDetails> charts : reportScenarios){
            for (ScenarioDetails scenario : charts){
                makeScenarioLinks(scenario);
            }
        }
        return null;
    }

    /**
     * Decorates each result in place and returns null, with no collection links.
     */
    public static Links makeResultLinks(List<Scenario> results){
        for (Scenario result : results){
            makeScenarioLinks(result);
        }
        return null;
    }

    /**
     * Decorates the exported scenarios, then builds one URL from which the export file can be
     * fetched or deleted, and stores both links on exp.
     */
    public static Links makeExportLinks(ExportSummary exp, ImportExportInputData originalParameters){
        
        for(ScenarioDetails scenario : exp.getScenariosExported()){
            makeScenarioLinks(scenario);
        }

        String urlParams = null;
        List<Link> exportFileLinks = new ArrayList<>();
        // A non-empty SWC key selects the SWC form of the URL; a null property or subdirectory
        // becomes an empty query value.
        if (originalParameters != null && !StringUtils.isEmpty(originalParameters.getSwcKey())){
            // SWC 
            String swcProperty =   (originalParameters.getSwcProperty() == null) ? "" : originalParameters.getSwcProperty();
            String swcDirectory =   (originalParameters.getSwcSubDirectory() == null) ? "" : originalParameters.getSwcSubDirectory();

            final MessageFormat urlParamsFmt = new MessageFormat("/scenarios/export?swcName={0}&swcProperty={1}&subDirectory={2}&fileName={3}");
            // MessageFormat inserts these values unencoded, and a null file name is written as the
            // text "null".
            urlParams = urlParamsFmt.format(new Object[]{originalParameters.getSwcKey(), swcProperty, swcDirectory, originalParameters.getFileName()});
        } else {
            // server/local

            String location = exp.getLocation();
            // Location, type and file name come from the export summary first and fall back to the
            // original request parameters when blank or null.
            if (StringUtils.isEmpty(location)){
                location = originalParameters.getLocation();
            }
            // Guarantees encode() below receives a non-null string.
            if ( location == null){
                location = "";
            }

            ServerLocationType ltype = exp.getLocationType();
            if (ltype == null){
                ltype = originalParameters.getLocationType();
            }
            // The enum constant's name goes into the URL; with no type at all the parameter is
            // left empty.
            String locationType = (ltype != null) ? ltype.name() : "";

            String fileName = exp.getFileName();
            if (StringUtils.isEmpty(fileName)){
                fileName = originalParameters.getFileName();
            }
            final MessageFormat urlParamsFmt = new MessageFormat("/scenarios/export?locationType={0}&location={1}&fileName={2}");
            // Only the location is URL-encoded, since it may contain path separators and spaces:
            // "/out dir" becomes "%2Fout+dir". The type and file name are inserted as they are.
            urlParams = urlParamsFmt.format(new Object[]{locationType, encode(location), fileName});
        }

        if (urlParams  != null){
            // Fetching and deleting the export results use the same URL, differing only in HTTP
            // method.
            exportFileLinks.add(LinkUtils.makeLink("GET", "exportGetResults", urlParams, "application/octet-stream"));
            exportFileLinks.add(LinkUtils.makeLink("DELETE", "exportDeleteResults", urlParams));

            exp.setLinks(exportFileLinks);
        }
        return  null;
    }

    /**
     * Builds a new list on each call. The base set of create, multi-delete, report and import
     * links is always present, the file, CSV and SAS-data variants are added with workspace
     * visibility, and the {0}-style placeholders stay templates for the client.
     */
    public static List<Link> getCommonScenarioLinks(){
        Link[] asArray = new Link[] {LinkUtils.makeLink("POST", "createScenario", "/scenarios", "application/vnd.sas.risk.scenario+json;charset=utf-8", null, "application/vnd.sas.risk.scenario+json;charset=utf-8"),
            LinkUtils.makeLink("PATCH", "multiDelete", "/scenarios", "application/json-patch+json;charset=utf-8", null  , "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
            LinkUtils.makeLink("PATCH", "multiDeleteCascade", "/scenarios?cascade=true", "application/json-patch+json;charset=utf-8", null, "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
            LinkUtils.makeLink("POST", "reportScenarios", "/scenarios/report", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8", "application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
            LinkUtils.makeLink("POST", "reportScenarios", "/scenarios/report", "multipart/form-data", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
            LinkUtils.makeLink("POST", "importScenarios", "/scenarios", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
            LinkUtils.makeLink("POST", "importScenarios", "/scenarios", "multipart/form-data", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8")
        };

        ArrayList<Link> links = new ArrayList<>();
        links.addAll(Arrays.asList(asArray));

        if (AppSpringContext.canSeeWorkspace()){
            Collections.addAll(links, new Link[]{LinkUtils.makeLink("GET", "scenarios", "/scenarios", "text/csv"),
                    LinkUtils.makeLink("POST", "reportScenarios", "/scenarios/report", "multipart/form-data", "application/x-sas-data", "application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
                    LinkUtils.makeLink("POST", "reportScenarios", "/scenarios/report", "multipart/form-data", "text/csv", "application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
                    LinkUtils.makeLink("POST", "reportScenarios", "/scenarios/report?baseDir={0}&dataset={1}", null, null, "application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
                    LinkUtils.makeLink("POST", "reportScenariosForLocation", "/scenarios/report?locationType={0}&location={1}&fileName={2}", null, null, "application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
                    LinkUtils.makeLink("POST", "reportScenariosForSWC", "/scenarios/report?swcName={0}&swcProperty={1}&subDirectory={2}&fileName={3}", null, null, "application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
                    LinkUtils.makeLink("POST", "importScenarios", "/scenarios", "multipart/form-data", "application/x-sas-data", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
                    LinkUtils.makeLink("POST", "importScenarios", "/scenarios", "multipart/form-data", "text/csv", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
                    LinkUtils.makeLink("POST", "importScenarios", "/scenarios?baseDir={0}&dataset={1}", null, null, "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
                    LinkUtils.makeLink("POST", "importScenariosFromLocation", "/scenarios?locationType={0}&location={1}&fileName={2}", null, null, "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
                    LinkUtils.makeLink("POST", "importScenariosFromSWC", "/scenarios?swcName={0}&swcProperty={1}&subDirectory={2}&fileName={3}", null, null, "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
                    LinkUtils.makeLink("POST", "exportScenarios", "/scenarios/export?baseDir={0}&dataset={1}", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8", "application/vnd.sas.risk.scenario.export.summary+json;charset=utf-8"),
                    LinkUtils.makeLink("POST", "exportScenariosToLocation", "/scenarios/export?locationType={0}&location={1}&fileName={2}", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8", "application/vnd.sas.risk.scenario.export.summary+json;charset=utf-8"),
                    LinkUtils.makeLink("POST", "exportScenariosToSWC", "/scenarios/export?swcName={0}&swcProperty={1}&subDirectory={2}&fileName={3}", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8", "application/vnd.sas.risk.scenario.export.summary+json;charset=utf-8"),
                    LinkUtils.makeLink("POST", "exportScenariosByID", "/scenarios/exportByID?baseDir={0}&dataset={1}", "application/vnd.sas.collection+json", "text/plain", "application/vnd.sas.risk.scenario.export.summary+json;charset=utf-8"),
                    LinkUtils.makeLink("POST", "exportScenariosByIDToLocation", "/scenarios/exportByID?locationType={0}&location={1}&fileName={2}", "application/vnd.sas.collection+json", "text/plain", "application/vnd.sas.risk.scenario.export.summary+json;charset=utf-8"),
                    LinkUtils.makeLink("POST", "exportScenariosByIDToSWC", "/scenarios/exportByID?swcName={0}&swcProperty={1}&subDirectory={2}&fileName={3}", "application/vnd.sas.collection+json", "text/plain", "application/vnd.sas.risk.scenario.export.summary+json;charset=utf-8"),
                    LinkUtils.makeLink("GET", "exportGetResults", "/scenarios/export?locationType={0}&location={1}&fileName={2}", "application/octet-stream"),
                    LinkUtils.makeLink("GET", "exportGetResultsBySWC", "/scenarios/export?swcName={0}&swcProperty={1}&subDirectory={2}&fileName={3}", "application/octet-stream"),
                    LinkUtils.makeLink("DELETE", "exportDeleteResults", "/scenarios/export?locationType={0}&location={1}&fileName={2}"),
                    LinkUtils.makeLink("DELETE", "exportDeleteResultsBySWC", "/scenarios/export?swcName={0}&swcProperty={1}&subDirectory={2}&fileName={3}"),
                    LinkUtils.makeLink("GET", "computeIntervals", "/util/intervals/{intervalType}?historyDate={histDate}&start={start}&end={end}&alignment={alignment}", "application/vnd.sas.collection+json", "text/plain"),
                    LinkUtils.makeLink("POST", "importVariables", "/variables", "multipart/form-data", "application/x-sas-data", "application/vnd.sas.collection+json", "application/vnd.sas.risk.variable.summary+json;charset=utf-8"),
                    LinkUtils.makeLink("POST", "importVariablesFromLocation", "/variables?locationType={0}&location={1}&fileName={2}", null, null, "application/vnd.sas.collection+json", "application/vnd.sas.risk.variable.summary+json;charset=utf-8"),
                    LinkUtils.makeLink("POST", "importVariablesFromSWC", "/variables?swcName={0}&swcProperty={1}&subDirectory={2}&fileName={3}", null, null, "application/vnd.sas.collection+json", "application/vnd.sas.risk.variable.summary+json;charset=utf-8")

            });

            // Nested inside the workspace check, so the shared-location links need both workspace
            // and work-group visibility.
            if (AppSpringContext.canSeeWorkGroups()){
                Collections.addAll(links, new Link[]{LinkUtils.makeLink("POST", "reportScenariosForShared", "/scenarios/report?locationType=shared&dataset={0}", null, null, "application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
                        LinkUtils.makeLink("POST", "importScenariosFromShared", "/scenarios?locationType=shared&dataset={0}", null, null, "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
                        LinkUtils.makeLink("POST", "exportScenariosByIDToShared", "/scenarios/exportByID?locationType=shared&dataset={0}", "application/vnd.sas.collection+json", "text/plain", "application/vnd.sas.risk.scenario.export.summary+json;charset=utf-8"),
                        LinkUtils.makeLink("POST", "exportScenariosToShared", "/scenarios/export?locationType=shared&dataset={0}", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8", "application/vnd.sas.risk.scenario.export.summary+json;charset=utf-8")
                });
            }
        }

        return links;
    }
    
    /**
     * URL-encodes with UTF-8, which every JVM must support, so the fallback that returns the input
     * unchanged is not expected to run.
     */
    public static String encode(final String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (final UnsupportedEncodingException x) {
            return str;
        }
    }
    
}
