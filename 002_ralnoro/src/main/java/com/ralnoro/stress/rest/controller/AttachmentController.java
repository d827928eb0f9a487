/*
 * Serves REST endpoints under /attachments that list, upload, download, re-describe and delete
 * files attached to a process node of a project. Most handlers first check that the target exists
 * through the config service, using the inherited validateExists helpers, which turn a data-access
 * failure into a 404 RestException. The handlers then delegate the work to the attachment service.
 * Service failures are turned into RestException errors with texts localized for the session
 * locale. EmptyResultDataAccessException becomes a 404. In update and delete, StressException and
 * SecurityException become a 403.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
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
@RequestMapping(value="/attachments")
public class AttachmentController extends BaseController {
  /**
   * This private static logger hides the instance log inherited from BaseController, so every log
   * call in this class goes through it.
   */
  private static final Log log = LogFactory.getLog(AttachmentController.class);

  /**
   * Built from the two attachment media types and passed as the media-type argument of the
   * collection returned by listAttachments.
   */
  private static final String ATTACHMENT_MEDIA_TYPES = ResourceCollection
      .accepts(new String[] { "application/vnd.sas.stress.rest.attachment+json", "application/json;charset=utf-8" });

  /**
   * Both services are set only by the injecting constructor. With the no-arg constructor they stay
   * null, and any handler would fail on its first service call.
   */
  private IAttachmentService attService;
  private IConfigService configService;

  public AttachmentController() {
  }

  @Autowired
  public AttachmentController(IAttachmentService attService, IConfigService configService) {
    this.attService = attService;
    this.configService = configService;
  }
  
  /**
   * List attachments associated with this project and node.
   * 
   * @param projectKey key of project
   * @param nodeId process def node
   * @return list of metadata for attachments.  Not the actual contents of the attachments. 
   * @throws Exception
   */
  @RequestMapping(value="/project/{projectKey}/task/{nodeId:.+}", method = { RequestMethod.GET, RequestMethod.HEAD }, 
      produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
  @ResponseBody
  public ResponseEntity<ResourceCollection<Attachment>> listAttachments(
      @PathVariable("projectKey") int projectKey, 
      @PathVariable("nodeId") String nodeId) throws Exception {
    
    // The project is checked first, then the node within that project. The node id path pattern
    // ".+" keeps dots in ids that Spring would otherwise drop as a file suffix. A missing project
    // or node ends the request with a 404 before the service is called.
    validateExists(configService, ObjectType.Project, projectKey);
    // quotes in the node id are doubled so it stays inside the SQL literal
    validateExists(configService, ObjectType.ProcessNode, nodeId, 
        "  FROM process_def_node pdn  JOIN process_def_x_project pdxp ON pdxp.process_def_sk = pdn.process_def_sk "
        + "WHERE pdn.process_node_id = '" + nodeId.replace("'", "''") + "'" + "   AND pdxp.project_definition_sk = " + projectKey);

    
    // Only metadata comes back here; the file contents are served by
    // downloadDocumentFromAttachment.
    List<Attachment> atts = attService.listAttachments(projectKey, nodeId);
    
    // The whole list goes out as one page: start 0 and count equal to the list size, so 3
    // attachments give start 0, count 3.
    ResourceCollection<Attachment> pc = new ResourceCollection<>(atts,
        0, null, atts.size(), null, ATTACHMENT_MEDIA_TYPES,
        "attachments");
    
    // For HEAD requests, which share this mapping, Spring's servlet handling leaves out the body.
    return new ResponseEntity<>(pc, HttpStatus.OK);    
  }

  /**
   * Create a new attachment
   * 
   * @param projectKey key to parent project
   * @param nodeId id of process node in parent project
   * @param name name of the attachment
   * @param description description of the attachment
   * @param file contents of file to attach
   * @return metadata of the item uploaded
   * @throws Exception
   */
  @RequestMapping(value="/project/{projectKey}/task/{nodeId:.+}", 
      method = RequestMethod.POST, produces = { "application/json;charset=utf-8" })
  @ResponseStatus(HttpStatus.CREATED)
  @ResponseBody
  public ResponseEntity<Attachment> createAttachment(
      @PathVariable("projectKey") int projectKey,
      @PathVariable("nodeId") String nodeId,
      @RequestParam("name") String name,
      @RequestParam("description") String description,
      @RequestParam("file") MultipartFile file) throws Exception {
    
    // Only the project is checked here. The node id goes to the service unchecked, and name and
    // description are required request parameters.
    validateExists(configService, ObjectType.Project, projectKey);
    Attachment newAtt = attService.createAttachment( projectKey, nodeId, name, description, file.getInputStream());
    
    // The weak ETag comes from the new attachment's hashCode, so it depends on whatever fields
    // that hashCode covers.
    String etag = Utils.hashCodeToWeakETag(newAtt.hashCode());
    // Utils adds the response headers built from the current time and the ETag.
    HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
    //element for download
    Link l = new Link(RequestMethod.GET.toString(), "self", "/attachments/" + newAtt.getAttachmentKey());    
    // The Location value is /attachments/{key}, the same path the GET/HEAD download mapping below
    // answers.
    rh.add("Location", l.getHref());
    
    // The status is CREATED both here and in @ResponseStatus, so either path yields 201.
    return new ResponseEntity<>(newAtt, rh, HttpStatus.CREATED);
  }
  
  /**
   * Download the attachment by providing its id. 
   * 
   * @param response servlet response
   * @param attachmentKey key to attachment
   * @throws Exception
   */
  @RequestMapping(value="/{attachmentKey}", method = { RequestMethod.GET, RequestMethod.HEAD })
  @ResponseBody
  public void downloadDocumentFromAttachment(
      HttpServletResponse response,
      @PathVariable("attachmentKey") int attachmentKey) throws Exception {
    try {
      // The service writes the file straight into the servlet response. This method returns
      // nothing, and a missing key surfaces as EmptyResultDataAccessException.
      attService.downloadDocumentFromAttachment(attachmentKey, response);
    } catch (EmptyResultDataAccessException e) {
      log.error(e, e);
      Locale locale = getLocale();
      // Builds a 404 whose message is formatted with the requested key and whose remediation is
      // the generic text for reading a key that does not exist.
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText(
          "services.attachment.not.found.fmt.txt", locale, new Object[] { Integer.valueOf(attachmentKey) }), null,
          I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
      throw new RestException(err);
    }
  } 
  
  /**
   * Update the description of an existing attachment.
   * 
   * @param attachmentKey
   * @param description
   * @return
   * @throws Exception
   */
  @RequestMapping(value="/{attachmentKey}", method = RequestMethod.PUT )
  @ResponseStatus(HttpStatus.OK)
  @ResponseBody
  public ResponseEntity<Attachment> updateAttachmentMetadata(
      @PathVariable("attachmentKey") int attachmentKey,
      @RequestBody String description) throws Exception {

    // The locale is read before the try so that all three catch blocks format their texts in the
    // caller's language.
    Attachment attachment = null;
    Locale locale = getLocale();
    try {
      // The request body is taken as the raw description string. It is not parsed as JSON, so
      // whatever the client sends becomes the new description.
      attachment = attService.updateAttachmentMetadata(attachmentKey, description);
    } catch (EmptyResultDataAccessException e) {
      log.error(e, e);
      
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText(
          "services.attachment.not.found.fmt.txt", locale, new Object[] { Integer.valueOf(attachmentKey) }), null,
          I18NResolver.getText("rest.remediation.generic.update.key.not.exist.fmt.txt", locale, attachmentKey), null);
      throw new RestException(err);
    } catch (StressException ve) {
      log.error(ve, ve);

      // Carries the exception's own message id and localized message, so the client sees the
      // service's reason for refusing the update.
      com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), null,
          I18NResolver.getText("rest.remediation.generic.update.key.not.exist.fmt.txt", locale, attachmentKey), null);
      throw new RestException(error);
    } catch (SecurityException se) {
      log.error(se, se);

      // A SecurityException also becomes a 403, with a generic text formatted with the attachment
      // key.
      com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText(
          "services.hierarchy.delete.id.not.exist.fmt.txt", locale, new Object[] { Integer.valueOf(attachmentKey) }),
          null,
          I18NResolver.getText("rest.remediation.generic.update.key.not.exist.fmt.txt", locale, attachmentKey), null);
      throw new RestException(error);
    }
    
    return new ResponseEntity<>(attachment, HttpStatus.OK);
  }

  /**
   * delete an existing attachment
   * 
   * @param attachmentKey
   * @throws Exception
   */
  @RequestMapping(value="/{attachmentKey}", 
      method = RequestMethod.DELETE, produces = { "application/json;charset=utf-8" })
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @ResponseBody
  public void deleteAttachment(
      @PathVariable("attachmentKey") int attachmentKey) throws Exception {
    // An unknown key is rejected here with a 404 before any delete is tried. The
    // EmptyResultDataAccessException branch below still covers a service that finds nothing.
    validateExists(configService, ObjectType.Attachment, attachmentKey);

    Locale locale = getLocale();
    try {
      attService.deleteAttachment(attachmentKey);
    } catch (EmptyResultDataAccessException e) {
      log.error(e, e);
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText(
          "services.attachment.not.found.fmt.txt", locale, new Object[] { Integer.valueOf(attachmentKey) }), null,
          I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, attachmentKey), null);
      throw new RestException(err);
    } catch (StressException ve) {
      log.error(ve, ve);
      com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), null,
          I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, attachmentKey), null);
      throw new RestException(error);
    } catch (SecurityException se) {
      log.error(se, se);

      com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText(
          "services.hierarchy.delete.id.not.exist.fmt.txt", locale, new Object[] { Integer.valueOf(attachmentKey) }),
          null,
          I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, attachmentKey), null);
      throw new RestException(error);
    }
  }
}
