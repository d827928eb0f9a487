/*
 * REST endpoints for file attachments bound to a project and a process task: list metadata, upload
 * a new file, download its contents, change its description and delete it. Each handler hands the
 * real work to the attachment service and only checks existence up front, through
 * BaseController.validateExists with the config service. Service failures become a RestException
 * carrying a localized Error, which ControllerExceptionHandler renders with the status stored in
 * that Error. Missing rows become 404, while StressException and SecurityException become 403.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.Attachment;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.services.IAttachmentService;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.util.Utils;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
@RequestMapping("/attachments")
public class AttachmentController extends BaseController
{
	private static final Log log = LogFactory.getLog(AttachmentController.class);

	/**
	 * Media type list passed into each ResourceCollection that listAttachments returns.
	 */
	private static final String ATTACHMENT_MEDIA_TYPES = ResourceCollection.accepts(new String[] { 
			"application/vnd.sas.stress.rest.attachment+json", 
			"application/json;charset=utf-8"
	});

	private IAttachmentService attService;
	private IConfigService configService;
	
	public AttachmentController() { }
	
	@Autowired
	public AttachmentController(IAttachmentService attService, IConfigService configService)
	{
		this.attService = attService;
		this.configService = configService;
	}
		
	// GET ATTACHMENT METADATA FOR A PROJECT & TASK
	// ============================================================================================
	@RequestMapping(
			value = "/project/{projectKey}/task/{processNodeId:.+}",
			method = { RequestMethod.GET, RequestMethod.HEAD },
			produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<Attachment>> listAttachments(
			@PathVariable("projectKey") int projectKey,
			@PathVariable("processNodeId") String processNodeId) throws Exception
	{
		// The ":.+" pattern on processNodeId keeps any dots in the task id, which Spring would
		// otherwise treat as a file extension and strip. Checking the project first makes an
		// unknown projectKey a 404 instead of an empty list.
		validateExists(configService, ObjectType.Project, projectKey);
		
		List<Attachment> atts = attService.listAttachments(projectKey, processNodeId);
		// All attachments go into one collection; no paging parameters are read, so 0 and the list
		// size are passed as the numeric bounds.
		ResourceCollection<Attachment> pc = new ResourceCollection<Attachment>(atts, 0L, null, (long)atts.size(), null, ATTACHMENT_MEDIA_TYPES, "attachments");
		
		return new ResponseEntity<ResourceCollection<Attachment>>(pc, HttpStatus.OK);
	}
	
	// CREATE NEW ATTACHMENT
	// ============================================================================================
	@RequestMapping(
			value = "/project/{projectKey}/task/{processNodeId:.+}",
			method = RequestMethod.POST,
			produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
    public ResponseEntity<Attachment> createAttachment(
    		@PathVariable("projectKey") int projectKey,
    		@PathVariable("processNodeId") String processNodeId,
    		@RequestParam("name") String name,
    		@RequestParam("description") String description,
    		@RequestParam("file") MultipartFile file) throws Exception
    {
		// Project existence is checked before the uploaded stream is read, so an unknown
		// projectKey fails with 404 and the file is never passed on.
		validateExists(configService, ObjectType.Project, projectKey);
		
		Attachment newAtt = null;
		try
		{
			// The multipart body goes to the service as a stream. name and description are
			// required request parameters, so Spring rejects a request missing either before this
			// method runs.
			newAtt = attService.createAttachment(projectKey, processNodeId, name, description, file.getInputStream());
		}
		catch(StressException ve)
		{
			// A StressException from the service is logged and turned into a 403 carrying its
			// message id, localized message and remediation.
			Locale locale = getLocale();
            log.error(ve, ve);
            Error error = new Error(HttpStatus.FORBIDDEN.value(),
					ve.getMessageId(),
					ve.getMessage(locale), 
					null,
					ve.getRemediation(locale), 
					null);
			throw new RestException(error);
		}

		// The weak ETag comes from the new attachment's hashCode, and Utils.addHeaders receives it
		// together with the current time.
		String etag = Utils.hashCodeToWeakETag(newAtt.hashCode());
		HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
				
		// Location points at this controller's download endpoint; an attachment with key 42 gives
		// /attachments/42.
		Link l = new Link(RequestMethod.GET.toString(), "self", "/attachments/" + newAtt.getAttachmentKey());
		rh.add("Location", l.getHref());

        return new ResponseEntity<Attachment>(newAtt, rh, HttpStatus.CREATED);
    }

	// DOWNLOAD ATTACHMENT CONTENTS
	// ============================================================================================
	@RequestMapping(
			value = "/{attachmentKey}", 
			method = { RequestMethod.GET, RequestMethod.HEAD })
	@ResponseBody
	public void downloadDocumentFromAttachment(
			HttpServletResponse response,
			@PathVariable("attachmentKey") int attachmentKey) throws Exception
	{
		try
		{
			// The service writes the file to the response itself. The only error translated here
			// is an empty lookup, which becomes a 404 whose message is formatted with the
			// requested key.
			attService.downloadDocumentFromAttachment(attachmentKey, response);
		}
		catch(EmptyResultDataAccessException e)
		{
			Locale locale = getLocale();
			Error err = new Error(HttpStatus.NOT_FOUND.value(),
					0, 
					I18NResolver.getText("services.attachment.not.found.fmt.txt", locale, new Object[]{attachmentKey}),
					null,
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
					null);
			throw new RestException(err);
		}		
	}
	
	// UPDATE ATTACHMENT METADATA
	// ============================================================================================
	@RequestMapping(
			value = "/{attachmentKey}", 
			method = RequestMethod.PUT)
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public ResponseEntity<Attachment> updateAttachmentMetadata(
			@PathVariable("attachmentKey") int attachmentKey,
			@RequestBody String description) throws Exception
	{
		// The locale is read once before the try, so every catch block below can build its
		// localized text.
		Locale locale = getLocale();		
		Attachment attachment = null;
		try
		{
			// The whole request body is taken as the new description string.
			attachment = attService.updateAttachmentMetadata(attachmentKey, description);
		}
		catch(EmptyResultDataAccessException e)
		{
			Error err = new Error(HttpStatus.NOT_FOUND.value(),
					0, 
					I18NResolver.getText("services.attachment.not.found.fmt.txt", locale, new Object[]{attachmentKey}),
					null,
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
					null);
			throw new RestException(err);
		}
		catch(StressException ve)
		{
            log.error(ve, ve);
			Error error = new Error(HttpStatus.FORBIDDEN.value(),
					ve.getMessageId(),
					ve.getMessage(locale), 
					null,
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, attachmentKey),
					null);
			throw new RestException(error);
		}
		catch (SecurityException se) {
            // A SecurityException from the service also maps to 403, with both message and
            // remediation formatted with the attachment key.
            log.error(se, se);
			Error error = new Error(HttpStatus.FORBIDDEN.value(),
					0, 
					I18NResolver.getText("services.hierarchy.delete.id.not.exist.fmt.txt", locale, attachmentKey),
					null,
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, attachmentKey),
					null);
			throw new RestException(error);
		}
		
		return new ResponseEntity<Attachment>(attachment, HttpStatus.OK);		
	}

	// DELETE ATTACHMENT
	// ============================================================================================
	@RequestMapping(
			value = "/{attachmentKey}", 
			method = RequestMethod.DELETE, 
			produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteAttachment(@PathVariable("attachmentKey") int attachmentKey) throws Exception
	{
		// Existence is checked as an Attachment, so an unknown key normally fails with 404 here.
		// The EmptyResultDataAccessException catch still covers a row that is gone by the time the
		// service deletes it.
		validateExists(configService, ObjectType.Attachment, attachmentKey);
		Locale locale = getLocale();
		try
		{
			// On success nothing is returned, and the mapped status is 204 No Content.
			attService.deleteAttachment(attachmentKey);
		}
		catch(EmptyResultDataAccessException e)
		{
			Error err = new Error(HttpStatus.NOT_FOUND.value(),
					0, 
					I18NResolver.getText("services.attachment.not.found.fmt.txt", locale, new Object[]{attachmentKey}),
					null,
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
					null);
			throw new RestException(err);
		}
		catch(StressException ve)
		{
            log.error(ve, ve);
			Error error = new Error(HttpStatus.FORBIDDEN.value(),
					ve.getMessageId(),
					ve.getMessage(locale), 
					null,
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, attachmentKey),
					null);
			throw new RestException(error);
		}
		catch (SecurityException se) {
            log.error(se, se);
			Error error = new Error(HttpStatus.FORBIDDEN.value(),
					0, 
					I18NResolver.getText("services.hierarchy.delete.id.not.exist.fmt.txt", locale, attachmentKey),
					null,
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, attachmentKey),
					null);
			throw new RestException(error);
		}
	}
}
