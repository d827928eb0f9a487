/*
 * Serves the notification REST API as a Spring MVC controller: recipient candidates, templates,
 * creating, reading, listing, updating, deleting and sending notifications, and uploading,
 * downloading and removing their attachments. Each handler passes its path and query values to the
 * injected INotificationService and wraps the result in a ResponseEntity, with headers from
 * Utils.addHeaders or as a ResourceCollection. Service failures (StressException,
 * SecurityException, EmptyResultDataAccessException) are logged and rethrown as RestException.
 * Each carries an Error with an HTTP status and a message and remediation text resolved for the
 * caller's locale from getLocale.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.Attachment;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.reps.notification.Notification;
import com.ralnoro.stress.rest.reps.notification.NotificationResult;
import com.ralnoro.stress.rest.reps.notification.NotificationSummary;
import com.ralnoro.stress.rest.reps.notification.RecipientCandidates;
import com.ralnoro.stress.rest.reps.notification.Template;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.INotificationService;
import com.ralnoro.stress.util.Utils;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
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

@Controller
public class NotificationController extends BaseController
{
	/**
	 * Built once from the single JSON media type and passed as the accepted media types of every
	 * ResourceCollection this controller returns.
	 */
	private static final String MEDIA_TYPES = ResourceCollection.accepts(new String[]{"application/json;charset=utf-8"});
	/**
	 * Set by the autowired constructor; every handler delegates its work through this reference.
	 */
	private INotificationService notificationService;
	
	public NotificationController()
	{
		super();
	}

	/**
	 * Spring builds the controller through this constructor and injects the notification service
	 * that the handlers rely on.
	 */
	@Autowired
	public NotificationController(INotificationService notificationService, IConfigService configService)
	{
		super();
		this.notificationService = notificationService;
	}

	@RequestMapping(value="/notifications/recipients", method={RequestMethod.GET, RequestMethod.HEAD}, produces="application/json;charset=utf-8")
	public @ResponseBody ResponseEntity<RecipientCandidates> getRecipientCandidates() throws Exception
	{
		RecipientCandidates recipients = notificationService.getRecipientCandidates();
		// No modification time is known for the candidates, so 0 and a null ETag go to
		// Utils.addHeaders.
		long lastModTime = 0;
		HttpHeaders repHeaders = Utils.addHeaders(new HttpHeaders(), lastModTime, null);
		return new ResponseEntity<RecipientCandidates>(recipients, repHeaders, HttpStatus.OK);		
	}
	
	// A list of available notification templates
	@RequestMapping(value="/notifications/templates", method={RequestMethod.GET, RequestMethod.HEAD}, produces="application/json;charset=utf-8")
	public @ResponseBody ResponseEntity<ResourceCollection<Template>> getTemplateCandidates() throws Exception
	{
		List<Template> list = notificationService.getTemplateCandidates();
		// The total count is the size of the returned list, so total and page size always match;
		// no links are attached and "templates" names the collection.
		ResourceCollection<Template> rc = new ResourceCollection<Template>(list, 0L /*lastModTime*/, null /*eTag*/, (long)list.size(), null /*links*/, MEDIA_TYPES, "templates");
		return new ResponseEntity<ResourceCollection<Template>>(rc, HttpStatus.OK);
	}
	
	@RequestMapping(value="/notifications/templates/{templateId}", method={RequestMethod.GET, RequestMethod.HEAD}, produces="application/json;charset=utf-8")
	public @ResponseBody ResponseEntity<String> getTemplate(@PathVariable("templateId") String templateId, @RequestParam(value="projectId", required=false) Integer projectId, @RequestParam(value="processTaskId", required=false) String processTaskId) throws Exception
	{
		Locale locale = getLocale();
		try
		{
			String templateContent = notificationService.getTemplateContent(templateId, projectId, processTaskId);
			// Quoting escapes quotes, backslashes and control characters and wraps the content in
			// double quotes, so the body is one valid JSON string literal; for example the content
			// He said "hi" is sent as "He said \"hi\"".
			String response = JSONObject.quote(templateContent);
			HttpHeaders repHeaders = Utils.addHeaders(new HttpHeaders(), 0, null);
			return new ResponseEntity<String>(response, repHeaders, HttpStatus.OK);
		}
		catch(StressException e)
		{
			log.error(e, e);
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, e.getLocalizedMessage(), null, 
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			throw new RestException(err);
		}
	}
	
	@RequestMapping(value="/notifications", method={RequestMethod.POST}, produces="application/json;charset=utf-8")
	public @ResponseBody @ResponseStatus(HttpStatus.CREATED) ResponseEntity<Notification> createNewNotification(@RequestParam(value="projectId", required=false) Integer projectId, @RequestParam(value="processTaskId", required=false) String processTaskId) throws Exception
	{
		// Notifications created through this endpoint are always of type USER_GENERATED; projectId
		// and processTaskId are optional and reach the service as null when absent.
		Notification notification = notificationService.createNotification(NotificationSummary.NotificationType.USER_GENERATED, projectId, processTaskId);
		long lastModTime = 0;
		HttpHeaders repHeaders = Utils.addHeaders(new HttpHeaders(), lastModTime, null);
		return new ResponseEntity<Notification>(notification, repHeaders, HttpStatus.OK);
	}
	
	@RequestMapping(value="/notifications/{notificationId}/attachments", method=RequestMethod.POST, produces="application/json;charset=utf-8")
	public @ResponseBody @ResponseStatus(HttpStatus.CREATED)  ResponseEntity<Attachment> uploadAttachment(@PathVariable("notificationId") int notificationKey, @RequestParam("file") MultipartFile file) throws Exception
	{
		// The path segment named notificationId is bound to notificationKey; the upload's original
		// file name and its input stream are handed to the service, which returns the stored
		// attachment.
		Attachment newAtt = notificationService.uploadAttachment(notificationKey, file.getOriginalFilename(), file.getInputStream());
		
		// The weak ETag is derived from the new attachment's hashCode, and the current time is
		// sent as its modification time.
		String etag = Utils.hashCodeToWeakETag(newAtt.hashCode());
		HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
		
		// The Location header holds a relative path built from the attachment key, e.g. key 42
		// gives /attachments/42, not a path under the notification.
		Link l = new Link(RequestMethod.GET.toString(), "self", "/attachments/" + newAtt.getAttachmentKey());
		rh.add(HttpHeaders.LOCATION, l.getHref());
		
		return new ResponseEntity<Attachment>(newAtt, rh, HttpStatus.CREATED);
	}
	
	@RequestMapping(value="/notifications/{notificationId}/attachments/{attachmentId}", method={RequestMethod.DELETE}, produces="application/json;charset=utf-8")
	public @ResponseBody @ResponseStatus(HttpStatus.NO_CONTENT) void removeAttachment(@PathVariable("notificationId") int notificationId, @PathVariable("attachmentId") int attachmentId) throws Exception
	{	
		Locale locale = getLocale();
		try 
		{
			// Both failures below map to 403. A StressException supplies its own message id and
			// locale-specific message. A SecurityException gets id 0 and a message formatted with
			// the attachment id. Both use a remediation text formatted with the notification id.
			notificationService.removeAttachment(notificationId, attachmentId);
		} 
		catch (StressException ve) 
		{
			log.error(ve, ve);
			Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), null, 
				I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, notificationId), null);
			throw new RestException(error);
		}
		catch (SecurityException se)
		{
			log.error(se, se);
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, 
				I18NResolver.getText("services.notification.attachment.delete.failed.fmt.txt", locale, attachmentId), null, 
				I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, notificationId), null);
			throw new RestException(error);
		}
	}
	
	@RequestMapping(value="/notifications/{notificationId}/deliveries", method={RequestMethod.POST}, produces="application/json;charset=utf-8")
	public @ResponseBody @ResponseStatus(HttpStatus.CREATED) ResponseEntity<NotificationResult> sendNotification(@PathVariable("notificationId") int notificationId) throws Exception
	{
		// Each POST here asks the service to send the notification; the returned result describes
		// the delivery and becomes the 201 body.
		NotificationResult result = notificationService.sendNotification(notificationId);

		// As with uploads, the weak ETag comes from the result's hashCode and the current time is
		// used as the modification time.
		String etag = Utils.hashCodeToWeakETag(result.hashCode());
		HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
		
		// The Location points at the notification identified by the result's id, e.g. id 7 gives
		// /notifications/7.
		Link l = new Link(RequestMethod.GET.toString(), "self", "/notifications/" + result.getId());
		rh.add(HttpHeaders.LOCATION, l.getHref());
		
		return new ResponseEntity<NotificationResult>(result, rh, HttpStatus.CREATED);
	}

	@RequestMapping(value="/notifications/{notificationId}", method={RequestMethod.GET, RequestMethod.HEAD}, produces="application/json;charset=utf-8")
	public @ResponseBody ResponseEntity<Notification> getNotification(@PathVariable("notificationId") int notificationId) throws Exception
	{
		Locale locale = getLocale();
		try
		{
			// A missing notification surfaces from the service as EmptyResultDataAccessException,
			// which is turned into a 404 below.
			Notification notification = notificationService.getNotification(notificationId);
			// No modification time is known here, so no real validators are sent and conditional
			// requests receive the current representation.
			long updatedTimeInMillis = 0;
			HttpHeaders repHeaders = Utils.addHeaders(new HttpHeaders(), updatedTimeInMillis, null);
			return new ResponseEntity<Notification>(notification, repHeaders, HttpStatus.OK);
		}
		catch(EmptyResultDataAccessException e)	// notification not found
		{
			log.error(e, e);
			// The message is formatted with the requested id, and message id 0 is used because
			// this exception carries no message id of its own.
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
					I18NResolver.getText("services.notification.not.found.fmt.txt", locale, notificationId), null, 
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			throw new RestException(err);
		}
	}
	
	@RequestMapping(value="/notifications", method={RequestMethod.GET, RequestMethod.HEAD}, produces="application/json;charset=utf-8")
	public @ResponseBody ResponseEntity<ResourceCollection<NotificationSummary>> getNotificationSummaries(@RequestParam(value="projectId", required=false) Integer projectId) throws Exception
	{
		// projectId is optional; when the parameter is absent, null is passed through to the
		// service unchanged.
		List<NotificationSummary> list = notificationService.getNotificationSummaries(projectId);
		// As with templates, the total count equals the list size and no links are attached;
		// "notifications" names the collection.
		ResourceCollection<NotificationSummary> rc = new ResourceCollection<NotificationSummary>(list, 0L /*lastModTime*/, null /*eTag*/, (long)list.size(), null /*links*/, MEDIA_TYPES, "notifications");
		return new ResponseEntity<ResourceCollection<NotificationSummary>>(rc, HttpStatus.OK);	
	}
	
	@RequestMapping(value="/notifications/{notificationId}", method={RequestMethod.DELETE}, produces="application/json;charset=utf-8")
	public @ResponseBody @ResponseStatus(HttpStatus.NO_CONTENT) void deleteNotification(@PathVariable("notificationId") int notificationId) throws Exception
	{
		Locale locale = getLocale();
		try 
		{
			// Failures are mapped exactly as in removeAttachment: a StressException keeps its own
			// message id and text, while a SecurityException gets id 0 and a message formatted
			// with the notification id.
			notificationService.deleteNotification(notificationId, false);
		} 
		catch (StressException ve) 
		{
			log.error(ve, ve);
			Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), null, 
				I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, notificationId), null);
			throw new RestException(error);
		}
		catch (SecurityException se)
		{
			log.error(se, se);
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
				I18NResolver.getText("services.notification.delete.failed.fmt.txt", locale, notificationId), null, 
				I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, notificationId), null);
			throw new RestException(error);
		}
	}
	
	@RequestMapping(value="/notifications/{notificationId}/attachments/{attachmentId}/content", method={RequestMethod.GET, RequestMethod.HEAD})
	public @ResponseBody void downloadAttachment(HttpServletResponse response, @PathVariable("notificationId") int notificationId, @PathVariable("attachmentId") int attachmentId) throws Exception
	{
		try
		{
			// The handler returns nothing; the service is given the servlet response and writes
			// the attachment content itself, so this mapping declares no produces type.
			notificationService.downloadAttachment(notificationId, attachmentId, response);
		}
		catch(EmptyResultDataAccessException e)	// attachment not found
		{
			log.error(e, e);
			// The locale is looked up only on this failure path, where it is needed to build the
			// localized error.
			Locale locale = getLocale();
			// The not-found message is formatted with the attachment id, not the notification id,
			// since the lookup was for the attachment.
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
				I18NResolver.getText("services.attachment.not.found.fmt.txt", locale, attachmentId), null, 
				I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			throw new RestException(err);
		}
	}
	
	@RequestMapping(value="/notifications/{notificationId}", method={RequestMethod.PUT}, produces="application/json;charset=utf-8")
	public @ResponseBody Notification updateNotification(@PathVariable("notificationId") int notificationId, @RequestBody Notification notification) throws Exception
	{
		try
		{
			// The updated notification returned by the service is serialized directly as the body,
			// with the default status and none of the extra headers the other handlers add.
			return notificationService.updateNotification(notificationId, notification);
		}
		catch(EmptyResultDataAccessException e)	// notification not found
		{
			log.error(e, e);
			Locale locale = getLocale();
			// A missing notification is reported exactly as in getNotification: 404, message id 0
			// and a message formatted with the requested id.
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
					I18NResolver.getText("services.notification.not.found.fmt.txt", locale, notificationId), null, 
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
				throw new RestException(err);
		}

	}
}
