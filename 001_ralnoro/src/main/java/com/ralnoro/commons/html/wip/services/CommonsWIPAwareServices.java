/*
 * Spring MVC controller under /commons/apps that serves build and site details, user and app
 * listings, notification read-marking, comments, session keep-alive, and content move or rename.
 * Several handlers look up a back-end service through WIPBeans.instance() on every call. When that
 * service is null they either skip the work or return an error body built from
 * com.ralnoro.commons.rest.util.Error. The only state kept between requests is two session
 * attributes, written by the keep-alive handler and read back on its next call. The
 * @ModelAttribute method runs before each handler here, so every response from this controller is
 * marked no-store.
 */
package com.ralnoro.commons.html.wip.services;

import com.ralnoro.commons.html.model.AboutInfo;
import com.ralnoro.commons.html.model.CommentData2;
import com.ralnoro.commons.html.model.ContentLifecycleOperations;
import com.ralnoro.commons.html.model.ContentLifecycleRequest;
import com.ralnoro.commons.html.model.SessionInfo;
import com.ralnoro.commons.html.util.CommonsUtil;
import com.ralnoro.commons.html.wip.util.HubAppInfoServiceUtil;
import com.ralnoro.commons.html.wip.util.WIPBeans;
import com.ralnoro.framework.commons.util.BuildInfo;
import com.ralnoro.svcs.comments.client.Comment;
import com.ralnoro.svcs.comments.client.CommentServiceInterface;
import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.folder.client.Folder;
import com.ralnoro.svcs.content.framework.client.ObjectExistsException;
import com.ralnoro.svcs.content.framework.client.ObjectNotFoundException;
import com.ralnoro.svcs.content.framework.client.ValidationException;
import com.ralnoro.svcs.content.lifecycle.client.LifecycleService;
import com.ralnoro.svcs.content.lifecycle.client.OperationName;
import com.ralnoro.svcs.notifications.client.AlertNotificationRetrievalServiceInterface;
import com.ralnoro.svcs.validation.client.SASSite;
import com.ralnoro.svcs.validation.client.SystemValidationServiceInterface;
import com.ralnoro.svcs.web.data.comments.CommentData;
import com.ralnoro.svcs.web.data.comments.Comments;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/commons/apps")
public class CommonsWIPAwareServices {

    private static final long serialVersionUID = 1L;

    /**
     * Reported as the commons release in the about info, separate from the application release
     * read from BuildInfo.
     */
    private static final String COMMONS_VERSION = "3.0";

    private static Logger logger = Logger.getLogger(CommonsWIPAwareServices.class);

    /**
     * Returns an about JSON object containing the following information: build date, release name and site name.
     *
     * @param req http request object
     * @return about JSON
     * @throws IOException possible exception to be handled by Spring framework
     */
    @RequestMapping(value = "/aboutinfo", method = RequestMethod.GET)
    public ResponseEntity<AboutInfo> getAboutInfo(HttpServletRequest req) throws IOException {
        // Declared outside the try so the object is still returned if an IllegalStateException
        // interrupts filling it: fields set before the throw stay, the rest keep their defaults,
        // and the status is still 200.
        AboutInfo ai = null;

        try {
            ai = new AboutInfo();

            ai.setCommonsRelease(COMMONS_VERSION);

            SystemValidationServiceInterface systemValidationService =
                    WIPBeans.instance().getSystemValidationService();

            // Without the validation service, the site number and name are left unset instead of
            // failing the request.
            if (systemValidationService != null) {
                SASSite siteInfo = systemValidationService.getSiteInformation();
                ai.setSiteNumber(siteInfo.getNumber());
                ai.setSiteName(siteInfo.getName());
            }

            BuildInfo bi = new BuildInfo();

            // The build date is formatted for the caller's locale, so two clients may see
            // different text for the same build.
            ai.setFormattedBuildDate(bi.getFormattedBuildTimeStamp(req.getLocale()));
            // A non-empty app_version entry wins; when it is null or empty, the BuildInfo version
            // is used, so the release is filled in either way.
            String appRelease = bi.getApplicationDataValue("app_version");
            if (appRelease != null && appRelease.length() > 0) {
                ai.setRelease(appRelease);
            } else {
                ai.setRelease(bi.getBuildInfoVersion());
            }
        } catch (IllegalStateException ise) {
        }

        return new ResponseEntity<AboutInfo>(ai, HttpStatus.OK);
    }

    /**
     * Returns a JSON object representing the current user's login details
     *
     * @param req http request object
     * @return json string of user details
     */
    @RequestMapping(value = "/userdetails", method = RequestMethod.GET, produces = { "application/json; charset=utf-8" })
    public ResponseEntity<String> getUserDetails(HttpServletRequest req) {
        // The JSON text built from the request is returned as is, with status 200 and the UTF-8
        // JSON content type declared in the mapping.
        String userDetails = com.ralnoro.commons.html.util.CommonsUtil.getUserDetailsAsJSON(req);

        return new ResponseEntity<String>(userDetails, HttpStatus.OK);
    }

    /**
     * Returns a JSON array representing the applications for the current users resource profile
     *
     * @param req http request object
     * @return json string of available apps
     */
    @RequestMapping(value = "/availableapps", method = RequestMethod.GET, produces = { "application/json; charset=utf-8" })
    public ResponseEntity<String> getAvailableApps(HttpServletRequest req) throws IOException {

        // Whatever string the utility builds for this request becomes the body; the method
        // declares IOException, so checked failures are left to Spring.
        return new ResponseEntity<String>(HubAppInfoServiceUtil.getAvailableApps(req), HttpStatus.OK);
    }

    /**
     * Returns a JSON array representing the public types for the current users resource profile
     *
     * @param req http request object
     * @return json string of public type supporting apps
     */
    @RequestMapping(value = "/publicTypeSupport", method = RequestMethod.GET, produces = { "application/json; charset=utf-8" })
    public ResponseEntity<String> getPublicTypeSupportingApps(HttpServletRequest req) throws IOException {

        // Same pattern as the available-apps handler, with the body produced by a different
        // utility method.
        return new ResponseEntity<String>(HubAppInfoServiceUtil.getPublicTypeSupportingApps(req), HttpStatus.OK);
    }

    /**
     * This method marks th list of notifications as read if they are in the supplied list. It will
     * mark off all notifications that exist and return 204 if ALL existed. If one or more didnt exist it
     * will return 404 to indicate.
     *
     * @param userid - not used
     * @param notificationIds - list of notifications to mark as read
     * @return 204 if all notifications existed, otherwise 404
     */
    @RequestMapping(value = "/notificationsMarkAsRead/{userid}/{notificationIds}", method = RequestMethod.POST)
    public ResponseEntity<String> markNotificationsAsRead(@PathVariable String userid,
            @PathVariable List<Long> notificationIds) {

        // Starts at 204 and can only change to 404, so one unknown id among many is enough to
        // report 404. If the service is null, nothing is marked and 204 is still returned.
        HttpStatus returnStatus = HttpStatus.NO_CONTENT;

        AlertNotificationRetrievalServiceInterface notificationService =
                WIPBeans.instance().getAlertNotificationRetrievalService();

        if (notificationService != null) {
            // Every id is processed even after a miss: for ids 1, 2 and 3 with 2 unknown, 1 and 3
            // are marked read and the response is 404. Each element is unboxed to long here, so a
            // null element would throw.
            for (long notificationId : notificationIds) {
                if (!notificationService.exists(notificationId)) {
                    returnStatus = HttpStatus.NOT_FOUND;
                } else {
                    notificationService.markAsRead(notificationId);
                }
            }
        }

        return new ResponseEntity<String>(returnStatus);
    }

    /**
     * This method retrieves elementwise comments from the comment service and the comment attachments
     * if they are request.
     *
     * @return JSON structure of comments (see Comments, CommentsData)
     */
    @RequestMapping(value = "/{object-type-id}/{object-id}/{element-id}/comments", method = RequestMethod.GET, produces = {
            "application/json", "application/vnd.sas.session.info+json", "application/xml", "application/vnd.sas.session.info+xml" })
    @ResponseBody
    public Comments getComments(@PathVariable("object-type-id") long objectTypeId, @PathVariable("object-id") String objectId,
            @PathVariable("element-id") String elementId, @RequestParam(value = "attachments", required = false) boolean includeAttachments) {

        // Stays null when the comment service is unavailable, in which case null is returned
        // rather than an empty Comments structure.
        Comments comments = null;
        CommentServiceInterface commentService = WIPBeans.instance().getCommentService();

        if (commentService != null) {
            ArrayList<CommentData> value = new ArrayList<CommentData>();
            List<Comment> results = commentService.find(objectTypeId, objectId, elementId);

            // Attachments are fetched only when asked for and at least one comment exists, which
            // saves a service call for empty results; the returned list replaces the original.
            if (includeAttachments && !results.isEmpty()) {
                results = commentService.getAttachmentsForComments(results);
            }

            for (Comment comment : results) {
                // Each service Comment is wrapped in CommentData2 so the list holds the web data
                // type that Comments takes.
                CommentData cd = new CommentData2(comment);
                value.add(cd);
            }

            // elementId is echoed back as given, including null from the object-level overload.
            comments = new Comments(objectTypeId, objectId, elementId, value);
        }

        return comments;
    }

    /**
     * This methods handles retrieval of comments for an object (no elementwise)
     *
     * @return Comments JSON structure (see Comments, CommentsData)
     */
    @RequestMapping(value = "/{object-type-id}/{object-id}/comments", method = RequestMethod.GET, produces = {
            "application/json", "application/vnd.sas.session.info+json", "application/xml", "application/vnd.sas.session.info+xml" })
    @ResponseBody
    public Comments getComments(@PathVariable("object-type-id") long objectTypeId, @PathVariable("object-id") String objectId,
            @RequestParam(value = "attachments", required = false) boolean includeAttachments) {

        // Passes a null element id, which the element overload hands straight to find, so
        // object-level comments take the same lookup path.
        return getComments(objectTypeId, objectId, null, includeAttachments);
    }

    /**
     * Throttles keep-alive pings per session: a ping is refused with 429 when it comes sooner than
     * one third of the interval stored by the last accepted ping. An accepted ping stores its time
     * and the current max inactive interval, then answers 204.
     */
    @RequestMapping(value = "/session/keepAlive", method = RequestMethod.POST)
    public HttpEntity ping(HttpServletRequest req, HttpServletResponse reponse) throws IOException
    {
        long currentTime = System.currentTimeMillis();
        // The no-argument getSession creates a session when none exists, as the servlet API
        // defines, so a ping can also start a session.
        HttpSession session = req.getSession();

        Long keepAliveLastAccess = null;
        Integer keepAliveInterval = null;

        if (session != null)
        {
            keepAliveLastAccess = ((Long) session.getAttribute("hc.KeepAliveLastAccess"));
            keepAliveInterval = ((Integer) session.getAttribute("hc.KeepAliveInterval"));
        }

        // With a stored interval of 1800 seconds the window is 1,800,000 ms / 3 = 600,000 ms. A
        // ping 300,000 ms after the last accepted one gets 429, while one at 600,000 ms or later
        // passes. The first ping in a session has no stored values and passes.
        if ((keepAliveLastAccess != null) && (keepAliveInterval != null) && (currentTime - keepAliveLastAccess.longValue() < TimeUnit.SECONDS.toMillis(keepAliveInterval.intValue())
                / 3L))
        {
            // 429 Too Many Requests
            reponse.setStatus(429);
            // Refused pings return before the attributes are updated, so the window is measured
            // from the last accepted ping, not the last attempt.
            return HttpEntity.EMPTY;
        }

        // Read fresh on each accepted ping, so a changed session timeout applies from the next
        // throttle check.
        int interval = com.ralnoro.commons.html.util.CommonsUtil.getSessionMaxInactiveInterval(req);

        if (session != null)
        {
            // Both attributes are written together because the check above needs both, and its
            // casts expect exactly these Long and Integer types.
            session.setAttribute("hc.KeepAliveLastAccess", new Long(currentTime));
            session.setAttribute("hc.KeepAliveInterval", new Integer(interval));
        }
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

    /**
     * Reports the session max inactive interval as keepAliveInterval; this is the same value the
     * keep-alive handler stores for throttling.
     */
    @RequestMapping(value = "/session", method = RequestMethod.GET, produces = {
        "application/json", "application/vnd.sas.session.info+json", "application/xml",
        "application/vnd.sas.session.info+xml" })
    @ResponseBody
    public ResponseEntity<SessionInfo> getSessionInfo(HttpServletRequest req) throws IOException
    {
        int interval = com.ralnoro.commons.html.util.CommonsUtil.getSessionMaxInactiveInterval(req);

        SessionInfo info = new SessionInfo();
        info.setKeepAliveInterval(interval);

        return new ResponseEntity<SessionInfo>(info, HttpStatus.OK);

    }

    /**
     * Moves and then renames one content object through the lifecycle service. Each failure maps
     * to an Error body with its own code: 500 for no service, 400 for a bad body or validation,
     * 501 for a failed move or rename, 502 for a rename that failed after a move succeeded, 404
     * for not found, 504 with HTTP 409 for an existing object, and 505 for anything else.
     */
    @RequestMapping(value = "/content/lifecycle", method = RequestMethod.PUT)
    public HttpEntity updateContent(@RequestParam("typeId") long objectTypeId,@RequestParam("objectId") String objectId, @RequestBody ContentLifecycleRequest clr) throws IOException {

        // Get lifecycle service
        LifecycleService service =
                WIPBeans.instance().getLifecycleService();

        if (service == null) {
            logger.error("Could not find Lifecycleservice. Ensure configuration resource 'classpath:META-INF/content-services-client-config.xml' is imported.");
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),500, "Could not find back end service to fulfill the request");
            return new ResponseEntity<Object>(err,HttpStatus.INTERNAL_SERVER_ERROR);
        }

        // Rejects only a body with nothing set. A body with just one of parentId or parentType and
        // no name passes here, requests no operation, and ends at the final 500.
        if((clr.getParentId() == null) && (clr.getParentType() == -1) && (clr.getName() == null))
        {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),400, "Invalid request body. Either of parent information or name must be provided");
            return new ResponseEntity<Object>(err,HttpStatus.BAD_REQUEST);
        }

        // Every dash in the id is read as a slash before lookup, so "a-b-c" becomes "a/b/c".
        ObjectIdentity contentObj = new ObjectIdentity(objectTypeId, objectId.replace('-','/'));

        try {

            boolean moveResult = false;
            boolean moveRequested = false;

            // Check if the object needs to be moved to a new parent
            if(clr.getParentId() != null && clr.getParentType() != -1)
            {
                // A move needs both a parentId and a parentType other than -1; either one alone is
                // ignored.
                moveRequested = true;

                Folder parent = new Folder();
                parent.setId(clr.getParentId());
                parent.setObjectType(clr.getParentType());

                // A false result ends the request before any rename is attempted.
                moveResult = service.moveObject(contentObj, parent);

                if(!moveResult)
                {
                    com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),501, "Failed to update parent");
                    return new ResponseEntity<Object>(err,HttpStatus.INTERNAL_SERVER_ERROR);
                }
            }

            boolean renameResult = false;
            boolean renameRequested = false;

            // Check if the object needs to renamed
            if(clr.getName() != null)
            {
                renameRequested = true;

                // The rename runs after the move, and a rename failure does not undo a move that
                // already succeeded.
                renameResult = service.renameObject(contentObj, clr.getName());

                if(!renameResult)
                {
                    // Tells partial success apart, so the client can see that the parent changed
                    // even though the name did not.
                    if(moveRequested && moveResult)
                    {
                        com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),502, "Could not rename object. Parent was updated successfully.");
                        return new ResponseEntity<Object>(err,HttpStatus.INTERNAL_SERVER_ERROR);
                    }
                    else
                    {
                        com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),501, "Failed to rename object.");
                        return new ResponseEntity<Object>(err,HttpStatus.INTERNAL_SERVER_ERROR);
                    }
                }
            }

            // Reaching this point means every requested operation returned true.
            if(moveRequested || renameRequested)
            {
                return new ResponseEntity<String>(HttpStatus.NO_CONTENT);
            }

        } catch (ObjectNotFoundException e) {
            logger.error(e.getMessage());
            if (logger.isDebugEnabled()) logger.debug("Content object not found", e);
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),404, e.getMessage());
            return new ResponseEntity<Object>(err,HttpStatus.NOT_FOUND);
        }
        catch (ObjectExistsException e) {
            logger.error(e.getMessage());
            if (logger.isDebugEnabled()) logger.debug("Content object already exist", e);
            // An existing object maps to HTTP 409 while the body code is 504.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.CONFLICT.value(),504, e.getMessage());
            return new ResponseEntity<Object>(err,HttpStatus.CONFLICT);
        } catch (ValidationException e) {
            logger.error(e.getMessage());
            if (logger.isDebugEnabled()) logger.debug("Invalid content object", e);
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),400, e.getMessage());
            return new ResponseEntity<Object>(err,HttpStatus.BAD_REQUEST);
        } catch (Throwable e) {
            logger.error(e.getMessage());
            if (logger.isDebugEnabled()) logger.debug("Error:", e);
            // Throwable also covers Errors, so any other failure from the service calls becomes a
            // 500 with code 505 and the throwable's message.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),505, e.getMessage());
            return new ResponseEntity<Object>(err,HttpStatus.INTERNAL_SERVER_ERROR);
        }

        // Reached only when neither a move nor a rename was requested; it returns 500 with no
        // body.
        return new ResponseEntity<String>(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Lists the lifecycle operations the service supports for an object type, as a set of
     * operation names.
     */
    @RequestMapping(value = "/content/lifecycle", method = RequestMethod.GET,
            produces = { "application/json", "application/xml", "application/vnd.sas.content.lifecyle.operations+json",
            "application/vnd.sas.content.lifecyle.operations+xml" })
    public HttpEntity getContentSupportedOperations(@RequestParam("typeId") long objectTypeId) throws IOException {

        // Get lifecycle service
        LifecycleService service =
                WIPBeans.instance().getLifecycleService();

        if (service == null) {
            logger.error("Could not find Lifecycleservice. Ensure configuration resource 'classpath:META-INF/content-services-client-config.xml' is imported.");
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
                    500, "Could not find back end service to fulfill the request");
            return new ResponseEntity<Object>(err,HttpStatus.INTERNAL_SERVER_ERROR);
        }

        try {

            List<OperationName> opNames = service.getSupportedOperations(objectTypeId);

            // The set collapses repeated names, and a null list from the service yields an empty
            // set rather than an error.
            Set<String> resOps = new HashSet<String>();

            if(opNames != null)
            {
                for(OperationName operationName: opNames)
                {
                    resOps.add(operationName.name());
                }
            }

            ContentLifecycleOperations resObj = new ContentLifecycleOperations();
            resObj.setOperations(resOps);

            return new ResponseEntity<Object>(resObj, HttpStatus.OK);
        } catch (ObjectNotFoundException e) {
            logger.error(e.getMessage());
            if (logger.isDebugEnabled()) logger.debug("Content object not found", e);
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),404, e.getMessage());
            return new ResponseEntity<Object>(err,HttpStatus.NOT_FOUND);
        } catch (Throwable e) {
            logger.error(e.getMessage());
            if (logger.isDebugEnabled()) logger.debug("Error:", e);
            // Here unexpected failures use body code 500, unlike 505 in the update handler.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),500, e.getMessage());
            return new ResponseEntity<Object>(err,HttpStatus.INTERNAL_SERVER_ERROR);
        }

    }

    @ModelAttribute
    public void setCacheControlHeader(HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-store");
    }
}
