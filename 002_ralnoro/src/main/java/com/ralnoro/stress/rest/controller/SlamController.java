/*
 * Maps REST routes for domains, subledgers, member property definitions, member property values
 * and level value candidates onto calls to the one ISlamService held by the controller. Each
 * handler takes its ids from the path, query or body, calls a single service method and returns
 * the result directly, in a ResponseEntity, or wrapped in a StressResourceCollection. Service
 * exceptions are turned into a StressError carrying an HTTP status, localized message and
 * remediation text from I18NResolver in the request locale, and thrown as a RestException. An
 * EmptyResultDataAccessException becomes 404. SecurityException, validation, IO, JSON and
 * StressException failures become 403. Every GET handler and both file imports call
 * setBaseUrlInSession before touching the service, and the three JSON create handlers add a weak
 * ETag and the current time to the response headers.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.MemberPropertyDefinition;
import com.ralnoro.stress.config.bean.MemberPropertyValue;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.slam.LevelValueCandidates;
import com.ralnoro.stress.rest.reps.slam.SlamDomain;
import com.ralnoro.stress.rest.reps.slam.Subledger;
import com.ralnoro.stress.rest.reps.slam.SubledgerSummary;
import com.ralnoro.stress.rest.services.ISlamService;
import com.ralnoro.stress.rest.services.SlamService;
import com.ralnoro.stress.rest.util.StressError;
import com.ralnoro.stress.rest.util.StressResourceCollection;
import com.ralnoro.stress.util.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * Handles REST services (controllers) for resources:
 * SlamDomain, Subledger, SubledgerSummary, LevelValueCandidates, MemberPropertyDefinition, MemberPropertyValue
 */
@Controller
public class SlamController extends BaseController
{
    private static final String MEDIA_TYPES = StressResourceCollection.accepts(
            "application/json;charset=utf-8");

    /**
     * Service that every handler delegates to; it is set only by the autowired constructor and
     * never reassigned inside this class.
     */
    private ISlamService slamService;

    /**
     * Leaves slamService null; only the autowired constructor below supplies the service the
     * handlers depend on.
     */
    public SlamController()
    {
    }

    /**
     * Spring injects the ISlamService implementation through this constructor when it builds the
     * controller bean.
     */
    @Autowired
    public SlamController(ISlamService slamService)
    {
        this.slamService = slamService;
    }

    // SLAM Domains
    // ============

    //@formatter:off
    private static final String DOMAINS_MEDIA_TYPES = StressResourceCollection.accepts(
            "application/vnd.sas.stress.rest.slamdomain+json",
                    "application/json;charset=utf-8");
    
    /**
     * Accept list handed to the subledger summary collection, paired with the generic JSON type;
     * DOMAINS_MEDIA_TYPES above plays the same part for the domain list.
     */
    private static final String SUBLEDGERS_MEDIA_TYPES = StressResourceCollection.accepts(
            "application/vnd.sas.stress.rest.subledger+json",
                    "application/json;charset=utf-8");
    
    /**
     * Accept list used only by the property definition collection.
     */
    private static final String MEMBER_PROPERTY_DEFS_MEDIA_TYPES = StressResourceCollection.accepts(
            "application/vnd.sas.stress.rest.member.property.definition+json",
                    "application/json;charset=utf-8");
    
    /**
     * Accept list shared by both member property value lists and by the member property import
     * response.
     */
    private static final String MEMBER_PROPERTY_VALUES_MEDIA_TYPES = StressResourceCollection.accepts(
            "application/vnd.sas.stress.rest.member.property.value+json",
                    "application/json;charset=utf-8");
    //@formatter:on

    @RequestMapping(value = "/slamDomains", method = RequestMethod.POST,
            consumes = {"application/json;charset=utf-8"},
            produces = {"application/json;charset=utf-8"})
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<SlamDomain> createSlamDomain(@RequestBody SlamDomain slamDomain) throws Exception
    {
        // The body is bound straight to a SlamDomain by Spring, and the returned instance, not the
        // request object, is what gets hashed and sent back.
        SlamDomain newDomain = slamService.createDomain(slamDomain);
        // The ETag comes from the returned domain's hashCode, so it changes only when the fields
        // that hashCode covers change; being weak, it marks semantic rather than byte-for-byte
        // equality.
        String etag = Utils.hashCodeToWeakETag(newDomain.hashCode());

        // Utils.addHeaders receives the current time in milliseconds together with the ETag;
        // createSubledger and createMemberPropertyDefinition repeat these same header steps.
        HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
        return new ResponseEntity<>(newDomain, rh, HttpStatus.CREATED);
    }

    @RequestMapping(value = "/slamDomains", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<StressResourceCollection<SlamDomain>> getSlamDomains(HttpServletRequest request)
            throws Exception
    {
        // Called before the service so the base URL is stored in the session even when the lookup
        // later fails.
        setBaseUrlInSession(request);
        List<SlamDomain> domains = slamService.getDomains();

        // The whole list goes out as one page: start 0 and count equal to the list size, e.g. 5
        // domains give start 0 and count 5, with the two other positions passed as null; the list
        // must be non-null because its size is read directly.
        StressResourceCollection<SlamDomain> src = new StressResourceCollection<>(domains, 0L, null, (long) domains
                .size(), null, DOMAINS_MEDIA_TYPES, "domains");

        return new ResponseEntity<>(src, HttpStatus.OK);
    }

    /**
     * Binding domainId as int means a non-numeric path segment fails conversion in Spring before
     * this method is ever entered.
     */
    @RequestMapping(value = "/slamDomains/{domainId}", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<SlamDomain> getSlamDomain(@PathVariable("domainId") int domainId,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);
        SlamDomain domain;

        try
        {
            // The service signals a missing domain with EmptyResultDataAccessException, Spring's
            // exception for a single-row query that found no row, and the catch below turns it
            // into a 404.
            domain = slamService.getDomain(domainId);
        }
        catch (EmptyResultDataAccessException e)
        {
            log.error(e, e);
            Locale locale = getLocale();
            // StressError arguments by position: HTTP status, message id (0 when no service
            // message id exists), localized message filled with the id and the object type name,
            // detail list (null here), localized remediation text, and a trailing null; every
            // handler builds errors in this shape.
            StressError err = new StressError(HttpStatus.NOT_FOUND.value(),
                    0,
                    I18NResolver.getText("services.general.object.not.found.fmt.txt",
                            locale,
                            new Object[] {domainId, ObjectType.SlamDomain.toString()}),
                    null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
                    null);
            // The error travels in the thrown RestException instead of a return value, so the
            // method ends here without a response body of its own.
            throw new RestException(err);
        }

        return new ResponseEntity<>(domain, HttpStatus.OK);
    }

    @RequestMapping(value = "/slamDomains/{domainId}", method = RequestMethod.PUT,
            produces = {"application/json;charset=utf-8"})
    @ResponseBody
    public SlamDomain updateSlamDomain(@PathVariable("domainId") int domainId, @RequestBody SlamDomain domain)
            throws Exception
    {
        try
        {
            // The path id overwrites any id in the body, so the URL decides which domain is
            // updated; e.g. PUT /slamDomains/7 with a body holding id 3 updates domain 7.
            domain.setId(domainId);
            // The updated domain is returned bare, so without a ResponseEntity or @ResponseStatus
            // the status is Spring's default 200.
            return slamService.updateDomain(domain);
        }
        catch (EmptyResultDataAccessException e)
        {
            log.error(e, e);
            Locale locale = getLocale();
            // Unlike the read path, this message key is domain specific and is formatted with the
            // id alone, not with an object type name.
            StressError err = new StressError(HttpStatus.NOT_FOUND.value(),
                    0,
                    I18NResolver.getText("services.slam.domain.not.found.fmt.txt",
                            locale,
                            new Object[] {domainId}), null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
                    null);
            throw new RestException(err);
        }
    }

    @RequestMapping(value = "/slamDomains/{domainId}", method = RequestMethod.DELETE,
            produces = {"application/json;charset=utf-8"})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteSlamDomain(@PathVariable("domainId") int domainId) throws Exception
    {
        try
        {
            // Returns nothing on success, so the response is the 204 declared on the method.
            slamService.deleteDomain(domainId);
        }
        catch (SecurityException se)
        {
            // The SlamDomain was not found or cannot be deleted
            log.error(se, se);
            Locale locale = getLocale();
            // A failed delete maps to 403 rather than 404 whichever cause the service had; both
            // message texts receive domainId as a single vararg instead of an Object array.
            StressError error = new StressError(
                    HttpStatus.FORBIDDEN.value(),
                    0,
                    I18NResolver.getText("services.slam.domain.delete.failed.fmt.txt", locale, domainId),
                    null,
                    I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, domainId),
                    null);
            throw new RestException(error);
        }
    }

    // SLAM SUBLEDGERS
    // ===============

    @RequestMapping(value = "/slamDomains/{domainId}/subledgers",
            method = RequestMethod.POST,
            consumes = {"multipart/form-data"},
            produces = {"application/json;charset=utf-8"})
    @ResponseBody
    public ResponseEntity<Subledger> importSubledger(@PathVariable("domainId") int domainId,
            @RequestParam("file") MultipartFile file,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        // Locale is resolved before the try so that both catch blocks can build their messages
        // with it.
        Locale locale = getLocale();
        try
        {
            // The multipart part must be named file; the client's original filename and the upload
            // stream are handed to the service, which does the parsing and validation.
            Subledger subledger = slamService.importSubledger(domainId,
                    file.getOriginalFilename(),
                    file.getInputStream());
            // Status 201 is set through the ResponseEntity here, but this path adds no ETag or
            // timestamp headers, unlike createSubledger.
            return new ResponseEntity<>(subledger, HttpStatus.CREATED);
        }
        catch (StressValidationException ve)
        {
            // The subledger was invalid
            log.error(ve, ve);
            // Validation failures keep the exception's own message id and pass its localized
            // per-item validation errors as the detail list, the only handlers here besides the
            // property import that fill that slot.
            StressError error = new StressError(HttpStatus.FORBIDDEN.value(),
                    ve.getMessageId(),
                    ve.getMessage(locale),
                    ve.getValidationErrors(locale),
                    I18NResolver.getText("rest.bad.file.post.remediation.txt", locale),
                    null);
            throw new RestException(error);
        }
        catch (IOException ioe)
        {
            // The file might have reached to server corrupted
            log.error(ioe, ioe);
            // Any IOException, whether thrown by getInputStream or raised inside importSubledger,
            // gets the same generic message, message id 0 and no detail list.
            StressError error = new StressError(HttpStatus.FORBIDDEN.value(),
                    0,
                    I18NResolver.getText("rest.corrupt.file.post.generic.problem.txt", locale),
                    null,
                    I18NResolver.getText("rest.bad.file.post.remediation.txt", locale),
                    null);
            throw new RestException(error);
        }
    }

    /**
     * Shares path and method with importSubledger; Spring picks between them by request
     * Content-Type, JSON coming here and multipart/form-data going to the import.
     */
    @RequestMapping(value = "/slamDomains/{domainId}/subledgers",
            method = RequestMethod.POST,
            consumes = {"application/json;charset=utf-8"},
            produces = {"application/json;charset=utf-8"})
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<Subledger> createSubledger(@PathVariable("domainId") int domainId,
                                                     @RequestParam(value = "source", required = false) Integer srcSubledgerId,
                                                     @RequestParam(value = "validateOnly", required = false) String validateOnlyStr,
                                                     HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // parseBoolean yields true only for a case-insensitive "true"; an absent parameter (null),
        // "yes" or "1" all give false.
        boolean validateOnly = Boolean.parseBoolean(validateOnlyStr);
        Subledger retValue;

        // Without a source id the subledger is read from the body and validateOnly is honoured;
        // with a source id the body is never read, validateOnly is not passed on, and the source
        // subledger is copied into domainId.
        if (srcSubledgerId == null)
        {
            // Reading the body by hand lets a request with no body through:
            // getSubledgerFromRequestBody then returns null, and that null is what createSubledger
            // receives.
            Subledger subledger = getSubledgerFromRequestBody(request);
            retValue = slamService.createSubledger(domainId, subledger, validateOnly);
        }
        else
        {
            try
            {
                retValue = slamService.copySubledger(domainId, srcSubledgerId);
            }
            catch (EmptyResultDataAccessException e)
            {
                log.error(e, e);
                Locale locale = getLocale();
                // The not-found message names the source subledger id, since the copy failed for
                // lack of the source, not of the target domain.
                StressError err = new StressError(HttpStatus.NOT_FOUND.value(),
                        0,
                        I18NResolver.getText("services.general.object.not.found.fmt.txt",
                                locale,
                                new Object[] {srcSubledgerId, ObjectType.Subledger.toString()}), null,
                        I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
                        null);
                throw new RestException(err);
            }
        }

        // Same ETag and header steps as createSlamDomain, applied to whichever branch produced
        // retValue.
        String etag = Utils.hashCodeToWeakETag(retValue.hashCode());

        HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
        return new ResponseEntity<>(retValue, rh, HttpStatus.CREATED);
    }

    /**
     * Parses the raw request stream into a Subledger, returning null when Content-Length is 0 or
     * unknown (the servlet API reports -1 then), so a chunked body without a length is never read.
     */
    private Subledger getSubledgerFromRequestBody(HttpServletRequest request) throws RestException
    {
        Subledger subledger = null;

        if (request.getContentLength() > 0)
        {
            // Takes the mapper from the concrete SlamService class through a static accessor
            // rather than from the injected interface, so parsing follows that mapper's
            // configuration.
            ObjectMapper objectMapper = SlamService.getObjectMapper();
            try
            {
                // readValue consumes the servlet input stream, so the body cannot be read again
                // later in the same request.
                subledger = objectMapper.readValue(request.getInputStream(), Subledger.class);
            }
            catch (Exception e)
            {
                // Catching Exception covers both malformed JSON and read errors; the parser's own
                // localized text goes into the 403 message so the client sees what failed.
                log.error(e, e);
                Locale locale = getLocale();
                StressError err = new StressError(HttpStatus.FORBIDDEN.value(),
                        0,
                        I18NResolver.getText("services.slam.invalid.json.fmt.txt",
                                locale,
                                new Object[] {e.getLocalizedMessage()}),
                        null,
                        I18NResolver.getText("rest.remediation.generic.exception.txt", locale),
                        null);
                throw new RestException(err);
            }
        }

        return subledger;
    }

    @RequestMapping(value = "/slamDomains/{domainId}/subledgers",
            method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<StressResourceCollection<SubledgerSummary>> getSubledgerSummaries(
            @PathVariable("domainId") int domainId,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        // Returns summaries rather than full Subledger objects for every subledger in the domain.
        List<SubledgerSummary> subledgers = slamService.getSubledgerSummaries(domainId);

        // Same single-page collection shape as the domain list: start 0 and count equal to the
        // number of summaries.
        StressResourceCollection<SubledgerSummary> list = new StressResourceCollection<>(
                subledgers,
                0L,
                null,
                (long) subledgers.size(),
                null,
                SUBLEDGERS_MEDIA_TYPES,
                "subledgers");

        return new ResponseEntity<>(list, HttpStatus.OK);
    }

    /**
     * params = "name" limits this mapping to requests carrying a name query parameter, which is
     * how Spring separates it from getSubledgerSummaries on the same path; version is optional and
     * reaches the service as null when absent.
     */
    @RequestMapping(value = "/slamDomains/{domainId}/subledgers", params = "name",
            method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<Subledger> getSubledger(@PathVariable("domainId") int domainId,
            @RequestParam(value = "name", required = true) String subledgerName,
            @RequestParam(value = "version", required = false) String subledgerVersion,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        Subledger subledger;
        try
        {
            subledger = slamService.getSubledger(domainId, subledgerName, subledgerVersion);
        }
        catch (EmptyResultDataAccessException e)
        {
            log.error(e, e);
            Locale locale = getLocale();
            // The not-found message names the requested subledger name rather than an id, since no
            // id was supplied.
            StressError err = new StressError(HttpStatus.NOT_FOUND.value(),
                    0,
                    I18NResolver.getText("services.general.object.not.found.fmt.txt",
                            locale,
                            new Object[] {subledgerName, ObjectType.Subledger.toString()}), null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
                    null);
            throw new RestException(err);
        }

        return new ResponseEntity<>(subledger, HttpStatus.OK);
    }

    /**
     * Looks a subledger up by numeric id within the domain; this overload and the name-based one
     * share a Java name but not a mapping.
     */
    @RequestMapping(value = "/slamDomains/{domainId}/subledgers/{subledgerId}",
            method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<Subledger> getSubledger(@PathVariable("domainId") int domainId,
            @PathVariable("subledgerId") int subledgerId,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        Subledger subledger;
        try
        {
            subledger = slamService.getSubledger(domainId, subledgerId);
        }
        catch (EmptyResultDataAccessException e)
        {
            log.error(e, e);
            Locale locale = getLocale();
            StressError err = new StressError(HttpStatus.NOT_FOUND.value(),
                    0,
                    I18NResolver.getText("services.general.object.not.found.fmt.txt",
                            locale,
                            new Object[] {subledgerId, ObjectType.Subledger.toString()}), null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
                    null);
            throw new RestException(err);
        }

        return new ResponseEntity<>(subledger, HttpStatus.OK);
    }

    @RequestMapping(value = "/slamDomains/{domainId}/subledgers/{subledgerId}",
            method = RequestMethod.PUT,
            produces = {"application/json;charset=utf-8"})
    @ResponseBody
    public Subledger updateSubledger(@PathVariable("domainId") int domainId,
            @PathVariable("subledgerId") int subledgerId,
            HttpServletRequest request) throws Exception
    {
        // The body is parsed before the try, so invalid JSON is reported as 403 before any
        // not-found handling can apply.
        Subledger subledger = getSubledgerFromRequestBody(request);

        try
        {
            // An empty or length-less body gives null here; the IllegalArgumentException is not
            // among the caught types, so it leaves the method unconverted.
            if (subledger == null)
                throw new IllegalArgumentException("No request body");

            // Path values override the domain and id in the body, e.g. PUT
            // /slamDomains/2/subledgers/9 updates subledger 9 in domain 2 whatever the JSON says.
            subledger.setSlamDomainId(domainId);
            subledger.setId(subledgerId);
            return slamService.updateSubledger(subledger);
        }
        catch (EmptyResultDataAccessException e)
        {
            // The Subledger was not found
            log.error(e, e);
            Locale locale = getLocale();
            StressError err = new StressError(HttpStatus.NOT_FOUND.value(),
                    0,
                    I18NResolver.getText("services.slam.subledger.not.found.fmt.txt",
                            locale,
                            new Object[] {subledgerId}), null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
                    null);
            throw new RestException(err);
        }
    }

    @RequestMapping(value = "/slamDomains/{domainId}/subledgers/{subledgerId}",
            method = RequestMethod.DELETE,
            produces = {"application/json;charset=utf-8"})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteSubledger(@PathVariable("domainId") int domainId,
                                @PathVariable("subledgerId") int subledgerId) throws Exception
    {
        try
        {
            // Success returns 204; a SecurityException from the service is mapped to 403 below.
            slamService.deleteSubledger(domainId, subledgerId);
        }
        catch (SecurityException se)
        {
            // The Subledger was not found or cannot be deleted
            log.error(se, se);
            Locale locale = getLocale();
            // The failure message carries subledgerId, while the remediation text is formatted
            // with domainId.
            StressError error = new StressError(
                    HttpStatus.FORBIDDEN.value(),
                    0,
                    I18NResolver.getText("services.slam.subledger.delete.failed.fmt.txt", locale, subledgerId),
                    null,
                    I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, domainId),
                    null);
            throw new RestException(error);
        }
    }

    // SLAM MEMBER PROPERTIES
    // ======================

    @RequestMapping(value = "/config/hierarchies/{hierarchyId}/memberProperties",
            method = RequestMethod.POST,
            consumes = {"application/json;charset=utf-8"},
            produces = {"application/json;charset=utf-8"})
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<MemberPropertyDefinition> createMemberPropertyDefinition(
            @PathVariable("hierarchyId") int hierarchyId,
            @RequestBody MemberPropertyDefinition propertyDef)
            throws Exception
    {
        // The hierarchy id comes only from the path and is passed beside the body, which is bound
        // straight to a MemberPropertyDefinition by Spring.
        MemberPropertyDefinition newPropertyDef = slamService.createMemberPropertyDefinition(hierarchyId, propertyDef);
        // Same weak ETag and timestamp headers as the domain and subledger create handlers.
        String etag = Utils.hashCodeToWeakETag(newPropertyDef.hashCode());

        HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
        return new ResponseEntity<>(newPropertyDef, rh, HttpStatus.CREATED);
    }

    @RequestMapping(value = "/config/hierarchies/{hierarchyId}/memberProperties/{propertyDefId}",
            method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<MemberPropertyDefinition> getMemberPropertyDefinition(
            @PathVariable("hierarchyId") int hierarchyId,
            @PathVariable("propertyDefId") int propertyDefId,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        MemberPropertyDefinition propertyDef;
        try
        {
            // Looked up by both hierarchy and definition id; a missing row raises
            // EmptyResultDataAccessException, answered with 404.
            propertyDef = slamService.getMemberPropertyDefinition(hierarchyId, propertyDefId);
        }
        catch (EmptyResultDataAccessException e)
        {
            log.error(e, e);
            Locale locale = getLocale();
            StressError err = new StressError(HttpStatus.NOT_FOUND.value(),
                    0,
                    I18NResolver.getText("services.general.object.not.found.fmt.txt",
                            locale,
                            new Object[] {propertyDefId, ObjectType.MemberPropertyDefinition.toString()}), null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
                    null);
            throw new RestException(err);
        }

        return new ResponseEntity<>(propertyDef, HttpStatus.OK);
    }

    @RequestMapping(value = "/config/hierarchies/{hierarchyId}/memberProperties",
            method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<StressResourceCollection<MemberPropertyDefinition>> getMemberPropertyDefinitions(
            @PathVariable("hierarchyId") int hierarchyId,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        // All definitions of the hierarchy are returned at once, with the same start 0 and count
        // equal to size paging values as the other lists.
        List<MemberPropertyDefinition> propertyDefs = slamService.getMemberPropertyDefinitions(hierarchyId);

        StressResourceCollection<MemberPropertyDefinition> list = new StressResourceCollection<>(
                propertyDefs,
                0L,
                null,
                (long) propertyDefs.size(),
                null,
                MEMBER_PROPERTY_DEFS_MEDIA_TYPES,
                "propertyDefinitions");

        return new ResponseEntity<>(list, HttpStatus.OK);
    }

    @RequestMapping(value = "/config/hierarchies/{hierarchyId}/memberProperties/{propertyDefId}",
            method = RequestMethod.PUT,
            produces = {"application/json;charset=utf-8"})
    @ResponseBody
    public MemberPropertyDefinition updateMemberPropertyDefinition(
            @PathVariable("hierarchyId") int hierarchyId,
            @PathVariable("propertyDefId") int propertyDefId,
            @RequestBody MemberPropertyDefinition propertyDef)
            throws Exception
    {
        try
        {
            // Both path values overwrite the body, so hierarchyId and propertyDefId from the URL
            // decide which definition is changed.
            propertyDef.setHierarchyId(hierarchyId);
            propertyDef.setId(propertyDefId);
            return slamService.updateMemberPropertyDefinition(propertyDef);
        }
        catch (EmptyResultDataAccessException e)
        {
            // The SlamProperty was not found
            log.error(e, e);
            Locale locale = getLocale();
            // This message key takes propertyDefId as a single vararg, unlike the Object array
            // form used by the generic not-found key.
            StressError err = new StressError(
                    HttpStatus.NOT_FOUND.value(),
                    0,
                    I18NResolver.getText(
                            "services.member.property.def.not.found.name.fmt.txt",
                            locale,
                            propertyDefId),
                    null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
                    null);

            throw new RestException(err);
        }
    }

    @RequestMapping(value = "/config/hierarchies/{hierarchyId}/memberProperties/{propertyDefId}",
            method = RequestMethod.DELETE,
            produces = {"application/json;charset=utf-8"})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteMemberPropertyDefinition(
            @PathVariable("hierarchyId") int hierarchyId,
            @PathVariable("propertyDefId") int propertyDefId)
            throws Exception
    {
        try
        {
            // Success returns 204; a SecurityException from the service is mapped to 403 below.
            slamService.deleteMemberPropertyDefinition(hierarchyId, propertyDefId);
        }
        catch (SecurityException se)
        {
            // The SlamProperty was not found or cannot be deleted
            log.error(se, se);
            Locale locale = getLocale();
            // The failure message names the definition id and the remediation text is formatted
            // with the hierarchy id.
            StressError error = new StressError(HttpStatus.FORBIDDEN.value(),
                    0,
                    I18NResolver.getText("services.member.property.def.delete.failed.fmt.txt", locale, propertyDefId),
                    null,
                    I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale,
                            hierarchyId),
                    null);
            throw new RestException(error);
        }
    }

    /**
     * Bulk delete takes a JSON array of definition ids in the DELETE body, e.g. [4, 7, 9], and so
     * requires a JSON Content-Type.
     */
    @RequestMapping(value = "/config/hierarchies/{hierarchyId}/memberProperties",
            method = RequestMethod.DELETE,
            produces = {"application/json;charset=utf-8"},
            consumes = {"application/json;charset=utf-8"})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteMemberPropertyDefinitions(
            @PathVariable("hierarchyId") int hierarchyId,
            @RequestBody List<Integer> propertyDefIds)
            throws Exception
    {
        // if the list of property definition ids is empty, do nothing.
        if (propertyDefIds.size() == 0)
            return;

        // An empty list has already returned 204 without calling the service; locale is looked up
        // once here for both catch blocks.
        Locale locale = getLocale();

        try
        {
            // A StressException keeps its own message id and localized message, while a
            // SecurityException gets a fixed generic message with id 0; both end in 403 with the
            // same multi-item remediation text.
            slamService.deleteMemberPropertyDefinitions(hierarchyId, propertyDefIds);
        }
        catch (StressException se)
        {
            // Unable to delete, at least one property is invalid.
            log.error(se, se);
            StressError error = new StressError(HttpStatus.FORBIDDEN.value(),
                    se.getMessageId(),
                    se.getMessage(locale),
                    null,
                    I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.multiple.txt", locale),
                    null);
            throw new RestException(error);
        }
        catch (SecurityException e)
        {
            // One of the SlamProperties was not found or cannot be deleted
            log.error(e, e);
            StressError error = new StressError(HttpStatus.FORBIDDEN.value(),
                    0,
                    I18NResolver.getText("services.member.property.def.delete.failed.multiple.txt", locale),
                    null,
                    I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.multiple.txt", locale),
                    null);
            throw new RestException(error);
        }
    }

    @RequestMapping(value = "/config/hierarchies/{hierarchyId}/memberPropertyValues",
            method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<StressResourceCollection<MemberPropertyValue>> getMemberPropertyValues(
            @PathVariable("hierarchyId") int hierarchyId,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);
        // Values for the whole hierarchy, with no item key; the overload below narrows them to one
        // item.
        List<MemberPropertyValue> propertyValues = slamService.getMemberPropertyValues(hierarchyId);

        StressResourceCollection<MemberPropertyValue> list = new StressResourceCollection<>(
                propertyValues,
                0L,
                null,
                (long) propertyValues.size(),
                null,
                MEMBER_PROPERTY_VALUES_MEDIA_TYPES,
                "memberPropertyValues");

        return new ResponseEntity<>(list, HttpStatus.OK);
    }

    /**
     * Same Java name as the method above; Spring tells them apart by path, this mapping adding
     * /items/{liKey}.
     */
    @RequestMapping(value = "/config/hierarchies/{hierarchyId}/items/{liKey}/memberPropertyValues",
            method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<StressResourceCollection<MemberPropertyValue>> getMemberPropertyValues(
            @PathVariable("hierarchyId") int hierarchyId,
            @PathVariable("liKey") String liKey,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);
        // liKey stays a String and is passed through unparsed, so any path segment text reaches
        // the service.
        List<MemberPropertyValue> propertyValues = slamService.getMemberPropertyValues(hierarchyId, liKey);

        StressResourceCollection<MemberPropertyValue> list = new StressResourceCollection<>(
                propertyValues,
                0L,
                null,
                (long) propertyValues.size(),
                null,
                MEMBER_PROPERTY_VALUES_MEDIA_TYPES,
                "memberPropertyValues");

        return new ResponseEntity<>(list, HttpStatus.OK);
    }

    @RequestMapping(value = "/config/hierarchies/{hierarchyId}/items/{liKey}/memberPropertyValues/{propertyDefId}",
            method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<MemberPropertyValue> getMemberPropertyValue(
            @PathVariable("hierarchyId") int hierarchyId,
            @PathVariable("liKey") String liKey,
            @PathVariable("propertyDefId") int propertyDefId,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        MemberPropertyValue propertyValue;
        try
        {
            // A value is found by three keys: hierarchy, item key and property definition id.
            propertyValue = slamService.getMemberPropertyValue(hierarchyId, liKey, propertyDefId);
        }
        catch (EmptyResultDataAccessException e)
        {
            // The member property value was not found
            log.error(e, e);
            Locale locale = getLocale();
            // The not-found message names the definition id with type MemberPropertyDefinition,
            // not the item key.
            StressError err = new StressError(HttpStatus.NOT_FOUND.value(),
                    0,
                    I18NResolver.getText("services.general.object.not.found.fmt.txt",
                            locale,
                            new Object[] {propertyDefId, ObjectType.MemberPropertyDefinition.toString()}), null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
                    null);
            throw new RestException(err);
        }

        return new ResponseEntity<>(propertyValue, HttpStatus.OK);
    }

    @RequestMapping(value = "/config/hierarchies/{hierarchyId}/items/{liKey}/memberPropertyValues/{propertyDefId}",
            method = RequestMethod.PUT,
            produces = {"application/json;charset=utf-8"})
    @ResponseBody
    public MemberPropertyValue updateMemberPropertyValue(
            @PathVariable("hierarchyId") int hierarchyId,
            @PathVariable("liKey") String liKey,
            @PathVariable("propertyDefId") int propertyDefId,
            @RequestBody MemberPropertyValue propertyValue)
            throws Exception
    {
        try
        {
            // The path propertyDefId becomes the value's id, while liKey goes to the service as a
            // separate argument rather than onto the object.
            propertyValue.setHierarchyId(hierarchyId);
            propertyValue.setId(propertyDefId);
            return slamService.updateMemberPropertyValue(liKey, propertyValue);
        }
        catch (EmptyResultDataAccessException e)
        {
            // The SlamProperty was not found
            log.error(e, e);
            Locale locale = getLocale();
            // The message is formatted with two varargs, the definition id followed by the item
            // key.
            StressError err = new StressError(
                    HttpStatus.NOT_FOUND.value(),
                    0,
                    I18NResolver.getText(
                            "services.member.property.value.not.found.name.fmt.txt",
                            locale,
                            propertyDefId, liKey),
                    null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
                    null);

            throw new RestException(err);
        }
    }

    @RequestMapping(value = "/config/hierarchies/{hierarchyId}/items/{liKey}/memberPropertyValues/{propertyDefId}",
            method = RequestMethod.DELETE,
            produces = {"application/json;charset=utf-8"})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteMemberPropertyValue(
            @PathVariable("hierarchyId") int hierarchyId,
            @PathVariable("liKey") String liKey,
            @PathVariable("propertyDefId") int propertyDefId)
            throws Exception
    {
        try
        {
            // Success returns 204; a SecurityException from the service is mapped to 403 below.
            slamService.deleteMemberPropertyValue(hierarchyId, liKey, propertyDefId);
        }
        catch (SecurityException se)
        {
            // The SlamProperty was not found or cannot be deleted
            log.error(se, se);
            Locale locale = getLocale();
            // The failure message names the definition id, and the remediation text is formatted
            // with the hierarchy id, not the item key.
            StressError error = new StressError(HttpStatus.FORBIDDEN.value(),
                    0,
                    I18NResolver.getText("services.member.property.value.delete.failed.fmt.txt", locale, propertyDefId),
                    null,
                    I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale,
                            hierarchyId),
                    null);
            throw new RestException(error);
        }
    }

    /**
     * Same path and method as createMemberPropertyDefinition; multipart/form-data requests come
     * here and JSON ones go there.
     */
    @RequestMapping(value = "/config/hierarchies/{hierarchyId}/memberProperties",
            method = RequestMethod.POST,
            consumes = {"multipart/form-data"},
            produces = {"application/json;charset=utf-8"})
    @ResponseBody
    public ResponseEntity<StressResourceCollection<MemberPropertyValue>> importMemberProperties(
            @PathVariable("hierarchyId") int hierarchyId,
            @RequestParam("file") MultipartFile file,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        Locale locale = getLocale();
        try
        {
            // The service parses the uploaded file under the given hierarchy and returns the
            // resulting property values.
            List<MemberPropertyValue> propertyValues = slamService.importMemberProperties(hierarchyId,
                    file.getOriginalFilename(),
                    file.getInputStream());
            // The imported values are answered as a single-page collection with status 200, not
            // the 201 used by importSubledger.
            StressResourceCollection<MemberPropertyValue> list = new StressResourceCollection<>(
                    propertyValues,
                    0L,
                    null,
                    (long) propertyValues.size(),
                    null,
                    MEMBER_PROPERTY_VALUES_MEDIA_TYPES,
                    "memberPropertyValues");

            return new ResponseEntity<>(list, HttpStatus.OK);
        }
        catch (StressValidationException ve)
        {
            // The file was invalid
            log.error(ve, ve);
            // As with the subledger import, validation failures keep the exception's message id
            // and pass its localized per-item errors as the detail list.
            StressError error = new StressError(HttpStatus.FORBIDDEN.value(),
                    ve.getMessageId(),
                    ve.getMessage(locale),
                    ve.getValidationErrors(locale),
                    I18NResolver.getText("rest.bad.file.post.remediation.txt", locale),
                    null);
            throw new RestException(error);
        }
        catch (IOException ioe)
        {
            // The file might have reached to server corrupted
            log.error(ioe, ioe);
            // Any IOException, from getInputStream or from the service, gets the generic
            // corrupt-file message with message id 0.
            StressError error = new StressError(HttpStatus.FORBIDDEN.value(),
                    0,
                    I18NResolver.getText("rest.corrupt.file.post.generic.problem.txt", locale),
                    null,
                    I18NResolver.getText("rest.bad.file.post.remediation.txt", locale),
                    null);
            throw new RestException(error);
        }
    }

    // LEVEL VALUE CANDIDATES
    // ======================

    @RequestMapping(value = "/config/hierarchies/{hierarchyId}/levelValueCandidates",
            method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<LevelValueCandidates> getLevelValueCandidates(
            @PathVariable("hierarchyId") int hierarchyId,
            HttpServletRequest request) throws Exception
    {
        setBaseUrlInSession(request);

        LevelValueCandidates candidates;

        try
        {
            // A missing hierarchy arrives as EmptyResultDataAccessException; the 404 built below
            // names it with type Hierarchy.
            candidates = slamService.getLevelValueCandidates(hierarchyId);
        }
        catch (EmptyResultDataAccessException e)
        {
            // The provided hierarchy id was not found
            log.error(e, e);
            Locale locale = getLocale();
            StressError err = new StressError(HttpStatus.NOT_FOUND.value(),
                    0,
                    I18NResolver.getText("services.general.object.not.found.fmt.txt",
                            locale,
                            new Object[]{hierarchyId, ObjectType.Hierarchy.toString()}), null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
                    null);

            throw new RestException(err);
        }

        // The candidates object is returned whole with 200; it is not wrapped in a
        // StressResourceCollection like the lists above.
        return new ResponseEntity<>(candidates, HttpStatus.OK);
    }
}
