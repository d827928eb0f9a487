package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.MidtierLocker;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.Attachment;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.mapper.AttachmentMapper;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Maintains and provides access to all file attachments for the application.
 * 
 * <p>Several tables in the database have an associated user attachment (this association is
 * recorded in the <code>OWNER_X_OBJECT</code> table. Among those tables are:
 * <li>Process nodes in <code>PROCESS_NODE</code>
 * <li>Historical output results in <code>OUT_GEN_HISTORY</code>
 * 
 * <p>Stored object records are rows in the <code>ATTACHMENT_DEFINITION</code> table and
 * the corresponding file is stored in a service
 */
public class AttachmentService extends BaseService implements IAttachmentService {
  /** Saves the Spring object(singleton). */
  public static IAttachmentService attachmentService;
  
  /**
   * Plain and named-parameter templates share one DataSource, so both take part in the same Spring
   * transaction.
   */
  private JdbcTemplate jdbcTemplate;
  private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
  private MidtierLocker locker;
  
  @Autowired
  public AttachmentService(DataSource dataSource, MidtierLocker locker) {
    jdbcTemplate = new JdbcTemplate(dataSource);
    namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    this.locker = locker;
    // Exposes the Spring singleton statically for callers outside the container. The last
    // constructed instance wins.
    attachmentService = this;
  }

  
  //
  // Attachments for Process Nodes
  //

  /** Find the appropriate process node saved attachments.
   * 
   * @param projectKey  the project which should contain the process node
   * @param processNodeId  external supplied ID for process node 
   * @return  a list of attachments related to the process node  
   */
  @Override
  @Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
  public List<Attachment> listAttachments(int projectKey, String processNodeId) {
    // An unknown node yields an empty list rather than an error.
    Integer nodeKey = getProcessNodeKey(projectKey, processNodeId);
    if (nodeKey == null) {
      return new ArrayList<Attachment>();
    }

    return listAttachments(ObjectType.ProcessNode, nodeKey);
  }

  /** Fetch attachment for a specific item 
   * 
   * @param type The type of item, such as ProcessNode
   * @param key the internal key of the item, Note: This key must have the proper meaning based on type.
   */
  @Override
  @Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
  public List<Attachment> listAttachments(ObjectType type, int key) {
    String sql = "select a.* \n"
               + " from attachment_definition a, \n"
               + "      owner_x_object oxo \n"
               + " where a.attachment_definition_sk = oxo.object_sk " 
               +"  and oxo.object_type_cd = ?\n"
               + "   and oxo.owner_sk = ?\n"
               + "   and oxo.owner_type_cd = ?";
    // Argument order follows the placeholders: the attachment type code, then the owner key, then
    // the owner type.
    return jdbcTemplate.query(sql, new AttachmentMapper(),
        ObjectType.Attachment.getCode(), key ,type.getCode());
  }
  
  /** Resolve the process node key using its external supplied string ID.
   * 
   * @param projectKey  the process node's project key
   * @param processNodeId   the external ID for the process node
   * @return  the "<code>process_node_sk</code>", or <code>null</code> 
   */
  private Integer getProcessNodeKey(int projectKey, String processNodeId) {
    String sql =
        "SELECT process_node_sk \n"
        + "  FROM process_node pn, \n"
        + "       process_def_x_project pdxp \n"
        + " WHERE pdxp.project_definition_sk=? \n"
        + "   AND pdxp.process_def_x_project_sk=pn.process_def_x_project_sk \n"
        + "   AND pn.process_node_id=? \n";
   List<Integer> keys =
       jdbcTemplate.queryForList(sql, Integer.class, projectKey, processNodeId);
   Integer nodeKey = null;
   if (keys.size() > 0) {
     // Only the first match is used when several rows share the id within the project.
     nodeKey = keys.get(0);
   }
   return nodeKey;
  }
  
  
  /**
   * Uploads and associates a single file with a process node.
   * 
   * @param projectKey the internal key to the project  
   * @param processNodeId the external ID of the node
   * @param name the name of the attachment
   * @param description any user description of the attachment
   * @param inputStream the stream of the file to upload
   * @throws Exception Other IO errors
   */
  @Override
  @Transactional
  public Attachment createAttachment(int projectKey, String processNodeId,
                                     String name, String description,
                                     InputStream inputStream) throws Exception {
    
    Project project = ConfigService.configService.getProject(projectKey);
    
    Integer nodeKey = getProcessNodeKey(projectKey, processNodeId);    
    if (nodeKey == null) {
      throw new StressException("services.attachment.create.node.not.found.fmt.txt",
          processNodeId, project.getProjectName());
    }
    
    // The stream is spooled to a local file so the upload can be copied to the server tier. The
    // file is removed afterwards even if creation fails, and a failed delete is ignored.
    File tempFile = writeToTempFile(inputStream);
    try {
      return createAttachment(project, ObjectType.ProcessNode, nodeKey, 
          name, description, tempFile);
    } finally {
      try { tempFile.delete(); } catch (Exception e) { }
    }
  }

  /**
   * Uploads and associates a single file with an owner object of the project.
   * 
   * @param project the project of the owner
   * @param type The object type of the owner
   * @param objectSK the PK of the object
   * @param name the name of the attachment
   * @param description the optional, user supplied description of the attachment
   * @param midtierTempFile is the handle to a temporary, local file which holds the upload.
   * @throws Exception Other IO errors
   */
  @Override
  @Transactional
  public Attachment createAttachment(Project project, ObjectType type, int objectSK,
      String name, String description,
      File midtierTempFile) throws Exception {
    
    // The report history can be updated on the locked case, so skip logic
    if (type != ObjectType.ReportHistory) {
      // Report history attachments are exempt from the locked-project check. All other owner types
      // are refused while the project is locked.
      if (project.isLocked()) {
        throw new StressException("services.project.not.allow.updates.on.locked.txt",
            project.getProjectName());
      }
    }
    int iterationNum = project.getCurrentIterationNum();
    
    return createAttachment(type, objectSK, name, description, iterationNum, midtierTempFile);
    
  }

  /**
   * Internal method for common logic to add an attachment.
   * Also handle writing the input stream the temporary file.
   * 
   * @param type The object type of the owner
   * @param objectSK the PK of the object to link
   * @param name the name of the attachment
   * @param description the optional, user supplied description of the attachment
   * @param iternationNum the iteration number of the attachment 
   * @throws Exception Other IO errors
   */
  @Override
  @Transactional
  public Attachment createAttachment(ObjectType type, int objectSK,
      String name, String description, int iternationNum,
      InputStream inputStream) throws Exception {
    
    File tempFile = writeToTempFile(inputStream);
    try {
      return createAttachment(type, objectSK, name, description, iternationNum, tempFile);
    } finally {
      try { tempFile.delete(); } catch (Exception e) { }
    }
  }
  

  /**
   * Internal method for common logic to add an attachment.
   * 
   * @param type The object type of the owner
   * @param objectSK the PK of the object to link
   * @param name the name of the attachment
   * @param description the optional, user supplied description of the attachment
   * @param iternationNum the iteration number of the attachment 
   * @param midtierTempFile is the handle to a temporary, local file which holds the upload.
   * @throws Exception Other IO errors
   */
  @Override
  @Transactional
  public Attachment createAttachment(ObjectType type, int objectSK,
      String name, String description, int iternationNum,
      File midtierTempFile) throws Exception {
    Attachment att = new Attachment();
    
    att.setName(name);
    att.setDescription(description);
    att.setCurrentIterationNum(iternationNum);

    String user = RiskSessionHolder.getSession().getUser().getName();
    
    att.setCreatedByUser(user);
    att.setUpdatedByUser(user);
    
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    att.setCreatedTimestamp(timestamp);
    att.setUpdatedTimestamp(timestamp);
    
    // The path is only known after the key is generated, because the server file name is derived
    // from it. The row is inserted with "" and updated once the file has been copied.
    att.setPath(""); // Placeholder path, filled in later
    
    String sql = "INSERT INTO attachment_definition"
               + " (attachment_nm, attachment_desc, document_path_txt, created_user_id, updated_user_id, "
               + "created_dttm, updated_dttm, iteration_no)"
               + " VALUES (:name, :description, :path, :createdByUser, :updatedByUser, "
               + ":createdTimestamp, :updatedTimestamp, :currentIterationNum)";
    SqlParameterSource sqlParms = new BeanPropertySqlParameterSource(att);
    KeyHolder keyHolder = new GeneratedKeyHolder();
    namedParameterJdbcTemplate.update(sql, sqlParms, keyHolder, 
        new String[] { "attachment_definition_sk" });    
    // Reads the generated key by column name. This relies on the driver returning
    // attachment_definition_sk in the key map.
    int attKey = ((Number)keyHolder.getKeys().get("attachment_definition_sk")).intValue();
    att.setAttachmentKey(attKey);
    
    // Links the attachment to its owner row. The values are concatenated into the SQL rather than
    // bound.
    jdbcTemplate.update("insert into owner_x_object"
        + " (owner_sk, owner_type_cd, object_sk, object_type_cd)"
        + " values ("+objectSK+", '"+type.getCode()+"', " 
        + attKey + ", '" + ObjectType.Attachment.getCode() + "')");
    
    // Name a servlet clearly handles, e.g. - no odd characters such as *<> or whitespace
    String newPath = docPersistor.saveDoc(attKey, midtierTempFile);
    jdbcTemplate.update("update attachment_definition set document_path_txt=? " 
        + "where attachment_definition_sk=?",new Object[] {newPath, attKey});
    return att;
  }

  
  
  /**
   * Updates only the description of an existing attachment.
   * 
   * @param attKey the ID for an existing file upload
   * @param description the new description
   * @return the modified attachment
   */
  @Override
  @Transactional
  public Attachment updateAttachmentMetadata(int attKey, String description) {

    // Refuses the change when the attachment belongs to a locked project's process node. The
    // following lookup fails if the key does not exist.
    validateAttachmentUpdate(Utils.toList(attKey));
    getAttachment(attKey);

    Timestamp ts = new Timestamp(System.currentTimeMillis());
    jdbcTemplate.update("update attachment_definition "
                       + "set attachment_desc=?, updated_user_id = ?, updated_dttm = ? "
                       + "where attachment_definition_sk=?",
                         description, 
                         RiskSessionHolder.getSession().getUser().getName(), 
                         ts,
                         attKey);
    Attachment updatedAtt = getAttachment(attKey);
    return updatedAtt;
  }


  /** Delete all attachments associated with an object ID
   * 
   * @param type The owner type of the item(such as ProcessNode)
   * @param key the key to the item
   */
  @Override
  @Transactional
  public void deleteAttachments(ObjectType type, int key) {

    List<Integer> attKeys = jdbcTemplate.queryForList("SELECT object_sk "
        + " FROM owner_x_object oxo "
        + "WHERE oxo.owner_sk = ? "
        + "  AND oxo.owner_type_cd = ? "
        + "  AND oxo.object_type_cd = ?", Integer.class, key, type.getCode(), ObjectType.Attachment.getCode());
        
    // Returns early so the IN-list SQL below is never built from an empty key list.
    if (attKeys.isEmpty()) {
      return;
    }

    // Drop this owner's links, and keep attachments still linked to another owner.
    jdbcTemplate.update("DELETE FROM owner_x_object WHERE owner_sk = ? AND owner_type_cd = ? AND object_type_cd = ?",
        key, type.getCode(), ObjectType.Attachment.getCode());
    attKeys.removeAll(jdbcTemplate.queryForList("SELECT object_sk FROM owner_x_object WHERE object_type_cd = ? AND "
        + Utils.toLists("object_sk", attKeys), Integer.class, ObjectType.Attachment.getCode()));
    if (attKeys.isEmpty()) {
      return;
    }

    List<Attachment> attachments = getAttachments(attKeys);

    // And delete them and the associations in the OWNER_X_OBJECT table.
    docPersistor.deleteDocs(attachments);
    String sql = "DELETE FROM attachment_definition "
        + "WHERE "+Utils.toLists("attachment_definition_sk", attKeys);
    jdbcTemplate.update(sql);
    String sqlLink = "DELETE FROM owner_x_object "
        + " WHERE object_type_cd = ? "+
        "  AND " +Utils.toLists("object_sk", attKeys);
    jdbcTemplate.update(sqlLink,  ObjectType.Attachment.getCode());
    
  }
  
  /**
   * Removes all associations to the given attachment, and deletes the attachment.
   * 
   * @param attachmentKey  the attachment unique ID
   */
  @Override
  @Transactional
  public void deleteAttachment(int attachmentKey) {

    deleteAttachments(Utils.toList(attachmentKey));
  }

  /**
   * Removes all associations to the given attachments, and deletes the attachments.
   * 
   * @param attachmentKeys  the list of attachment key IDs for the attachments to be 
   * deleted along with the file itself 
   */
  @Override
  @Transactional
  public void deleteAttachments(List<Integer> attachmentKeys) {
    
    validateAttachmentUpdate(attachmentKeys);

    List<Attachment> attachments = getAttachments(attachmentKeys);

    // And delete them and the associations in the OWNER_X_OBJECT table.  
    docPersistor.deleteDocs(attachments);
    // Link rows are deleted before definitions, the reverse of the order in
    // deleteAttachments(type, key).
    jdbcTemplate.update("delete from owner_x_object"
                       + " where object_type_cd = ? "
                       + "and "+Utils.toLists("object_sk", attachmentKeys), ObjectType.Attachment.getCode());
    jdbcTemplate.update("delete from attachment_definition"
                       + " where "+Utils.toLists("attachment_definition_sk", attachmentKeys));
  }


  
  /**
   * Validate that any of the input attachments are not related to a locked project.
   * If so, throw an exception
   * 
   * @param attKeys  the list of attachment PK IDs
   */
  private void validateAttachmentUpdate(List<Integer> attKeys) {
    // Only owners that are process nodes are checked. Attachments owned by report history are not
    // blocked here.
    String lockedProject = ConfigService.configService.getLockedProjects(
                 "select pdxp.project_definition_sk "
               + "from owner_x_object oxo "
               + "join process_node pn on pn.process_node_sk = oxo.owner_sk "
               + "join process_def_x_project pdxp on pdxp.process_def_x_project_sk = pn.process_def_x_project_sk "
               + "where oxo.owner_type_cd = '" + ObjectType.ProcessNode.getCode() + "'"
               + " and oxo.object_type_cd = '" + ObjectType.Attachment.getCode() + "'"
               + " and " + Utils.toLists("oxo.object_sk", attKeys));
    
    if (!lockedProject.isEmpty()) {
      throw new StressException("services.project.not.allow.updates.on.locked.txt",
          lockedProject);
    }
  }
  
  private DocPersistor docPersistor = new DocPersistorInServerFilesystem();

  @Override
  @Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
  public void downloadDocumentFromAttachment(int attKey, HttpServletResponse response) throws Exception {
    
    // Throws if the attachment has no owner link or if the user may not access the owning project.
    // It runs before any content is sent.
    validateUserCapability(attKey);

    Attachment att = getAttachment(attKey);

    // Streams binary content. Mime type is necessary so contents will not be automatically 
    // interpreted by the client browser. "Content-disposition" is necessary so the suggested file
    // name will be suggested in a browser's interactive "Save" dialog. 
    response.setContentType("application/octet-stream");

    String encodedFilename = Utils.encodeUrlDownloadFileName(att.getName());
    // The name is encoded before being placed in the quoted header value.
    response.setHeader("Content-disposition", "inline;filename=\""+encodedFilename+"\"");
    streamFileToClient(att.getPath(), response.getOutputStream());
  }


  private void validateUserCapability(int attKey) {
    // Determine the associated project
    String sql = "SELECT owner_type_cd FROM owner_x_object WHERE "
        + "object_sk=? and object_type_cd=?";
    // Shared owner links have the same owner type, so the first is used. It fails when there are
    // none.
    String ownerType_cd = jdbcTemplate.queryForList(sql, String.class,
        attKey, ObjectType.Attachment.getCode()).get(0);
    int projectKey = 0;
    
    // For code values, see <code>OBJECT_TYPE</code>
    switch (ObjectType.valueOfCode(ownerType_cd)) {
    case ProcessNode:
      sql = "SELECT pdxp.project_definition_sk "
          + "FROM owner_x_object oxo JOIN process_node pn "
          + "ON oxo.owner_sk = pn.process_node_sk " 
          + "JOIN process_def_x_project pdxp ON pdxp.process_def_x_project_sk = pn.process_def_x_project_sk "
          + " WHERE object_sk=? and object_type_cd=?";
      break;

      case Notification:
        // A notification without a project keeps projectKey 0.
        sql = "SELECT COALESCE(n.project_definition_sk, 0) "
            + "FROM owner_x_object oxo JOIN notification_definition n "
            + "ON oxo.owner_sk = n.notification_definition_sk "
            + "WHERE object_sk=? and object_type_cd=?";
        break;
      
      case ReportHistory:
        sql = "SELECT ogc.project_definition_sk "
            + "FROM owner_x_object oxo JOIN out_gen_history ogh "
            + "ON oxo.owner_sk = ogh.history_sk "
            + "JOIN out_gen_config ogc ON ogc.out_gen_cfg_sk = ogh.out_gen_cfg_sk "
            + "WHERE object_sk=? and object_type_cd=?";        
        break;
        
      default:
        // For other owner types, projectKey stays 0 and getProject(0) refuses.
        sql="";
        
    } 

    // For some cases just validate that it is a valid project on which the
    // user has rights
    if(sql.length() > 0) {
      projectKey = jdbcTemplate.queryForList(sql, Integer.class,
        attKey, ObjectType.Attachment.getCode()).get(0);
    }
    // An attachment of a notification without a project (key 0) has no project to check.
    if (projectKey != 0 || ObjectType.valueOfCode(ownerType_cd) != ObjectType.Notification) {
      ConfigService.configService.getProject(projectKey);
    }
  }  

  
  @Override
  @Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
  public byte[] getAttachmentContent(int attKey) throws Exception {
    Attachment att = getAttachment(attKey);
    File localTempFile = docPersistor.getLocalTempFile(att.getPath());
    try {
      return FileUtils.readFileToByteArray(localTempFile);
    } finally {
      try { localTempFile.delete(); } catch (Exception e) { }
    }
  }
  
  private void streamFileToClient(String docPath, OutputStream out) throws Exception {
    // The document is first copied to a local temp file. That file is deleted afterwards whether
    // or not streaming succeeds.
    File localTempFile = docPersistor.getLocalTempFile(docPath);
    try {
      BufferedInputStream in = new BufferedInputStream(new FileInputStream(localTempFile));
      byte[] buf = new byte[32768];
      int bytesRead;
      while ((bytesRead = in.read(buf)) != -1) {
        out.write(buf, 0, bytesRead);
      }
      out.flush();
      // This closes the servlet output stream, so nothing can be written to the response after
      // this call.
      out.close();
      in.close();
    } finally {
      if (localTempFile != null) {
        try {
          localTempFile.delete();
        } catch (Exception e) { }
      }
    }
  }

  /** Load an attachment object using a known key.
   * 
   * @param attKey  the unique attachment ID
   * @return  an attachment object
   */
  private Attachment getAttachment(int attKey) {
    String sql = "select * from attachment_definition where attachment_definition_sk=?";
    return jdbcTemplate.queryForObject(sql, new AttachmentMapper(), attKey);
  }
  
  /** Find the unique attachment objects using a list of keys.
   * 
   * @param attKeys  the list of attachment keys
   * @return  the attachment objects
   */
  private List<Attachment> getAttachments(List<Integer> attKeys) {
    String sql = "select * from attachment_definition where "+Utils.toLists("attachment_definition_sk", 
        attKeys);
    // The IN-list is built from the keys. An empty list is only guarded against in the owner-based
    // delete.
    return jdbcTemplate.query(sql, new AttachmentMapper());
  }
  
  private File writeToTempFile(InputStream inputStream) throws IOException {
    // The caller owns the returned file and must delete it. The input stream is closed here once
    // it has been fully read.
    File f = File.createTempFile("Attachment", ".tmp");
    FileOutputStream out = new FileOutputStream(f);
    
    byte[] buf = new byte[32768];
    int bytesRead;
    BufferedInputStream in = new BufferedInputStream(inputStream);
    while ((bytesRead = in.read(buf)) != -1) {
      out.write(buf, 0, bytesRead);
    }
    out.flush();
    out.close();
    in.close();      
    return f;
  }
  
  
  /** Returns the directory where user attachments are stored. 
   *
   * @return  a canonical service file path
   */
  private static String getPublicAttachmentsDir() {
    return ServerFileService.getPath(AppSettings.AppDir.attachments, null);
  }

  //////////////////////////////////////////////////////////////////////////
  // Abstracts away the location for storing documents
  //////////////////////////////////////////////////////////////////////////

  private interface DocPersistor {
    /** Copy a doc from a mid-tier temp location to its addressable server location
     * 
     * @param attKey  the attachment key
     * @param midtierTempFile  the local temporary file holding the upload
     * @return the server-tier path to the document
     * @throws Exception on copy errors
     */
    String saveDoc(int attKey, File midtierTempFile) throws Exception;
    
    /** Remove the documents from their respective storage locations.
     * 
     * @param attachments  a list of attachment objects
     */
    void deleteDocs(List<Attachment> attachments);
    
    /** Resolve  the application specific location and copy the document to a local mid-tier tempfile
     * 
     * @param docPath  the server-tier path to the document
     * @return the local temporary file
     * @throws Exception on copy errors
     */
    File getLocalTempFile(String docPath) throws Exception;
  }
  
  private class DocPersistorInServerFilesystem implements DocPersistor {
      
    /**
     * Copies the upload to the server and returns its server file name.
     * 
     * @param attKey  the attachment key
     * @param midtierTempFile  the local temporary file holding the upload
     * @return  the server file name of the upload
     */
    @Override
    public String saveDoc(int attKey, File midtierTempFile) throws Exception {
      String attachmentsDir = getPublicAttachmentsDir();
      
      // Lock so that concurrent uploads do not pick the same file name.
      String serverFilename = null;
      // A lock name separate from the archive lock, so uploads never wait on archive operations.
      String lockName = "com.ralnoro.risk.stress.new.attachment.filename";
      locker.lock(lockName);
      try {
        // The name choice and the copy sit under one lock, so two uploads cannot both see a name
        // as free before either writes it.
        serverFilename = getNewAttachmentFilename(attKey);
        ServerFileService.serverFileService.copyMidTierFileToServer(midtierTempFile.getAbsolutePath(),
                                                                    attachmentsDir, serverFilename);
      } finally{
        locker.unlock(lockName);
      }      
      return serverFilename;
    }
    
    /**
     * Finds a unique file name for an attachment key.
     * 
     * @param attKey  the attachment key the file name is based on
     * @return  a unique file name
     */
    private String getNewAttachmentFilename(int attKey) throws Exception {

      String attachmentsDir = getPublicAttachmentsDir();
      
      String serverFilename = "att_"+attKey;
      String tryFilename = serverFilename;
      int i = 2;
      while (ServerFileService.serverFileService.exists(attachmentsDir, tryFilename)) {
        // For key 7, tries att_7, then att_7_2, att_7_3, and so on until a name is not taken.
        tryFilename = serverFilename + "_" + (i++);
      }
      return tryFilename;
    }
    
    /**
     * Deletes the mapped physical files for the given attachments.
     * 
     * @param attachments  the attachments which are going to be deleted
     */
    @Override
    public void deleteDocs(List<Attachment> attachments) {
      String attachmentsDir = getPublicAttachmentsDir();
      for (Attachment att : attachments) {
        // The stored path is the bare server file name, resolved against the attachments
        // directory.
        ServerFileService.serverFileService.deleteFile(attachmentsDir, att.getPath());
      }
    }
    
    @Override
    public File getLocalTempFile(String docPath) throws Exception {
      String attachmentsDir = getPublicAttachmentsDir();
      return ServerFileService.serverFileService.copyServerTierFileToMidTier(attachmentsDir, docPath);
    }
  }

  /** Copy association to the attachments from the source to the destination owner. */
  @Override
  @Transactional
  public void shallowCopyAttachment(ObjectType ownerType, 
                                    int srcOwnerId, 
                                    int destOwnerId) {
    
    String sql =
        "INSERT INTO owner_x_object (owner_sk, owner_type_cd, object_sk, object_type_cd) "
        +"SELECT "+destOwnerId+", owner_type_cd, object_sk, object_type_cd"
        +"   FROM owner_x_object"
        +"  WHERE owner_sk = ?"
        +"    AND owner_type_cd = ?"
        +"    AND object_type_cd = ?";
    jdbcTemplate.update(sql, srcOwnerId, ownerType.getCode(), ObjectType.Attachment.getCode());
  }  
}
