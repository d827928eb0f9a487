/*
 * Stores and serves file attachments that belong to process nodes or to other object types. An
 * attachment is a row in attachment_definition, linked to its owner through an owner_x_object row.
 * The document itself sits in a shared server directory, reached through the server file service,
 * and its filename is written back into the row. Creating spools the upload to a local temp file,
 * inserts the row to get the generated key, links it to its owner, then saves the document under a
 * name built from that key. Updates and deletes first check that the owning project is not locked,
 * and downloads copy the stored file locally and stream it to the HTTP response.
 */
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class AttachmentService extends BaseService implements IAttachmentService {
	private JdbcTemplate jdbcTemplate;	
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	private IConfigService configService;
	private IServerFileService serverFileService;
	/**
	 * Serializes filename selection and upload across concurrent creates through a named lock.
	 */
	private MidtierLocker locker;
	
	@Autowired
	public AttachmentService(DataSource dataSource, IConfigService configService, IServerFileService serverFileService, MidtierLocker locker) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		
		this.configService = configService;
		this.serverFileService = serverFileService;
		
		this.locker = locker;
	}
	
	/**
	 * Joins process_node with process_def_x_project to turn a node id within a project into the
	 * node's surrogate key; returns null when nothing matches, and uses only the first key if
	 * several rows match.
	 */
	private Integer getProcessNodeKey(int projectKey, String processNodeId) {
		// get the current process_def_x_project, node key
		String sql = 
		  "SELECT process_node_sk \n" +
		  "  FROM process_node pn, \n" +
		  "       process_def_x_project pdxp \n" +
		  " WHERE pdxp.project_definition_sk=? \n" +
		  "   AND pdxp.process_def_x_project_sk=pn.process_def_x_project_sk \n" +
		  "   AND pn.process_node_id=? \n";
		List<Integer> keys = jdbcTemplate.queryForList(sql, Integer.class, new Object[] { projectKey, processNodeId });

		Integer nodeKey = null;
		if(keys.size() > 0)
			nodeKey = keys.get(0);
		return nodeKey;
	}

	@Override
	public List<Attachment> listAttachments(int projectKey, String processNodeId) {
		// First get the process node key, as that is the real key for an attachment currently.
		Integer nodeKey = getProcessNodeKey(projectKey, processNodeId);
		// An unknown node gives an empty list here, whereas createAttachment throws for the same
		// case.
		if(nodeKey == null)
			return new ArrayList<Attachment>();

		return listAttachments(ObjectType.ProcessNode, nodeKey);
	}

	@Override
	public List<Attachment> listAttachments(ObjectType type, int key) {
		// The object side of owner_x_object must be this attachment with the attachment type code,
		// and the owner side must be the given key with the given type's code, so equal numeric
		// keys under different owner types never mix.
		String sql = 
		  "select a.* \n" +
		  " from attachment_definition a, \n" +
		  "      owner_x_object oxo \n" +
		  " where a.attachment_definition_sk = oxo.object_sk " +
		  "  and oxo.object_cd = ?\n" +		  
		  "   and oxo.owner_sk = ?\n" +
		  "   and oxo.owner_cd = ?";
		return jdbcTemplate.query(
				sql, 
				new AttachmentMapper(), 
				new Object[] { ObjectType.Attachment.getCode(), key, type.getCode() });
	}
	
	@Override
	public Attachment createAttachment(int projectKey, String processNodeId, String name, String description, InputStream inputStream) throws Exception {
		// The project is loaded first so its name can go into the not-found message and so the
		// later lock check can use it.
		Project project = configService.getProject(projectKey);
		// First get the proces node key, as that is the real key for an attachment currently.
		Integer nodeKey = getProcessNodeKey(projectKey, processNodeId);
		if(nodeKey == null)
			throw new StressException("services.attachment.create.node.not.found.fmt.txt", new String[] { processNodeId, project.getProjectName() });
		
		// The whole stream is read into a temp file before any database work; the finally removes
		// it whether creation succeeds or fails, and delete errors are ignored.
		File tempFile = writeToTempFile(inputStream);
		try {
			return createAttachment(project, ObjectType.ProcessNode, nodeKey, name, description, tempFile);
		} finally {
			try { tempFile.delete(); } catch(Exception ex) {}
		}
	}
	
	@Override
	public Attachment createAttachment(Project project, ObjectType type, int key, String name, String description, File midtierTempFile) throws Exception { 
		// A locked project rejects the new attachment before any row is written.
		if (project.isLocked())
			throw new StressException("services.project.not.allow.updates.on.locked.txt", new Object[] { project.getProjectName() });
		
		Attachment att = new Attachment();
		att.setName(name);
		att.setDescription(description);
		att.setCurrentIterationNum(project.getCurrentIterationNum());
		// The session user becomes both creator and last updater, and both timestamps share one
		// instant.
		String user = RiskSessionHolder.getSession().getUser().getName();
		att.setCreatedByUser(user);
		att.setUpdatedByUser(user);
		
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		att.setCreatedTimestamp(timestamp);
		att.setUpdatedTimestamp(timestamp);
		
		// We will set the path later, it will be based on the attachment key (to avoid conflicts).
		att.setPath("");

		String sql = "INSERT INTO attachment_definition (attachment_nm, attachment_desc, "
				+ "document_path_txt, created_user_id, updated_user_id, created_dttm, updated_dttm,"
				+ " iteration_no) VALUES (:name, :description, :path, :createdByUser, :updatedByUser, "
				+ ":createdTimestamp, :updatedTimestamp, :currentIterationNum)";
		
		// Each :name placeholder is filled from the matching getter on att, e.g. :createdByUser
		// from getCreatedByUser().
		SqlParameterSource sqlParms = new BeanPropertySqlParameterSource(att);

		KeyHolder keyHolder = new GeneratedKeyHolder();
		
		// Naming the key column makes the driver return the generated attachment_definition_sk
		// into keyHolder; it is read back through Number because the driver's numeric type can
		// vary.
		namedParameterJdbcTemplate.update(sql, sqlParms, keyHolder, new String[] {"attachment_definition_sk"});
		int attKey = ((Number)keyHolder.getKeys().get("attachment_definition_sk")).intValue();
		
		att.setAttachmentKey(attKey);
		
		// Now link the attachment to the model, node, or whatever.
		jdbcTemplate.update("insert into owner_x_object (owner_sk, owner_cd, object_sk, object_cd) values (" + key + ", '" + type.getCode() + "', " + attKey + ", '" + ObjectType.Attachment.getCode() + "')");
		
		// Now save the document to wherever it goes. And update the row with the path.
		String newPath = docPersistor.saveDoc(attKey, midtierTempFile);
		jdbcTemplate.update("update attachment_definition set document_path_txt=? where attachment_definition_sk=?", newPath, attKey);
			
		return att;
	}
	
	@Override
	public Attachment updateAttachmentMetadata(int attKey, String description) {
		// The lock check runs first, and the first getAttachment makes a missing key fail before
		// the update; the second read returns the values as stored.
		validateAttachmentUpdate(Utils.toList(new Integer[] { attKey }));
		
		getAttachment(attKey);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		jdbcTemplate.update("update attachment_definition set attachment_desc=?, updated_user_id = ?, updated_dttm = ? where attachment_definition_sk=?", description, RiskSessionHolder.getSession().getUser().getName(), timestamp, attKey);
		Attachment updatedAtt = getAttachment(attKey);
		return updatedAtt;
	}
	
	@Override
	public void deleteAttachment(int attKey) {
		// A single delete wraps the key in a list and uses the bulk path.
		deleteAttachments(Utils.toList(new Integer[] { attKey }));
	}

	@Override
	public void deleteAttachments(List<Integer> attKeys) {	
		validateAttachmentUpdate(attKeys);
		
		// Rows are loaded before anything is removed, because the stored file paths come from
		// them; files go first, then link rows, then definition rows.
		List<Attachment> attachments = getAttachments(attKeys);

		docPersistor.deleteDocs(attachments);

		jdbcTemplate.update("delete from owner_x_object where object_cd = ? and " + Utils.toLists("object_sk", attKeys), ObjectType.Attachment.getCode());
		jdbcTemplate.update("delete from attachment_definition where " + Utils.toLists("attachment_definition_sk", attKeys));
	}
	
	/**
	 * Finds the projects of the process nodes that own any of the given attachments and lets
	 * configService report the locked ones; only process-node owners are reached by this join.
	 */
	private void validateAttachmentUpdate(List<Integer> attKeys) {
		// A user cannot modify or delete attachments when the project/model is locked.
		String lockedProject = configService.getLockedProjects(new StringBuilder()
				.append("select pdxp.project_definition_sk from owner_x_object oxo join process_node pn on pn.process_node_sk = oxo.owner_sk join process_def_x_project pdxp on pdxp.process_def_x_project_sk = pn.process_def_x_project_sk where oxo.owner_cd = '")
				.append(ObjectType.ProcessNode.getCode())
				.append("'")

				.append(" and oxo.object_cd = '").append(ObjectType.Attachment.getCode()).append("'")
				
				.append(" and ").append(Utils.toLists("oxo.object_sk", attKeys))
				
				.toString());
		
		// A non-empty result names the locked project and aborts the whole operation.
		if(!lockedProject.isEmpty())
			throw new StressException("services.project.not.allow.updates.on.locked.txt", new Object[] { lockedProject });
	
	}
	
	/**
	 * Every document save, delete and fetch goes through this one persistor, set to the
	 * server-filesystem implementation.
	 */
	private DocPersistor docPersistor = new DocPersistorInServerFilesystem(); 
	
	@Override
	public void downloadDocumentFromAttachment(int attKey, HttpServletResponse response) throws Exception {
		// Loaded before any header is set, so a missing key fails before the response is touched.
		Attachment att = getAttachment(attKey);
		
		response.setContentType("application/octet-stream");
		String encodedFilename = Utils.encodeUrlDownloadFileName(att.getName());
		// The attachment name is encoded for the header and sent as the inline download filename.
		response.setHeader("Content-disposition", "inline;filename=\"" + encodedFilename + "\"");

		streamFileToClient(att.getPath(), response.getOutputStream());
	}

	/**
	 * Copies the stored document to a local temp file, then writes it to out in 32 KB chunks until
	 * read returns -1 and closes both streams; the finally deletes the local copy.
	 */
	private void streamFileToClient(String docPath, OutputStream out) throws Exception {
		File localTempFile = docPersistor.getLocalTempFile(docPath);
		try {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(localTempFile));
			byte[] buf = new byte[32768];
			int bytesRead;
			while ((bytesRead = in.read(buf)) != -1){
			    out.write(buf, 0, bytesRead);
			}
			out.flush();
			out.close();
			in.close();
		} finally {
			if(localTempFile != null)
				try { localTempFile.delete(); } catch(Exception ex) {}
		}
		
	}

	private Attachment getAttachment(int attKey) {
		String sql = "select * from attachment_definition where attachment_definition_sk=?";
		Attachment att = jdbcTemplate.queryForObject(sql, new AttachmentMapper(), attKey);
		return att;
	}
	
	
	/**
	 * Keys with no row simply produce no element, so the list may be shorter than attKeys.
	 */
	private List<Attachment> getAttachments(List<Integer> attKeys) {
		String sql = "select * from attachment_definition where " + Utils.toLists("attachment_definition_sk", attKeys);
		List<Attachment> att = jdbcTemplate.query(sql, new AttachmentMapper());
		return att;
	}
	
	/**
	 * Copies the stream in 32 KB chunks into a new Attachment*.tmp file and closes the input; the
	 * caller owns the returned file and must delete it.
	 */
	private File writeToTempFile(InputStream inputStream) throws IOException {
		File f = File.createTempFile("Attachment", ".tmp");
		FileOutputStream out = new FileOutputStream(f);
		byte[] buf = new byte[32768];
		BufferedInputStream in = new BufferedInputStream(inputStream);
		int bytesRead;
		while((bytesRead = in.read(buf)) != -1)
			out.write(buf, 0, bytesRead);
		out.flush();
		out.close();
		in.close();
		
		return f;
	}
	
	/**
	 * Separates where documents live from the database logic: saveDoc returns the value stored in
	 * document_path_txt, deleteDocs takes the loaded rows, and getLocalTempFile returns a local
	 * copy that the caller deletes.
	 */
	private interface DocPersistor {
		String saveDoc(int attKey, File midtierTempFile) throws Exception;
		void deleteDocs(List<Attachment> attachments);
		File getLocalTempFile(String docPath) throws Exception;
	}
	
	/**
	 * Persists a file in a public directory shared with the server.
	 * The attachment key is used as a component of the filename.
	 */
	private class DocPersistorInServerFilesystem implements DocPersistor {
		
		@Override
		public String saveDoc(int attKey, File midtierTempFile) throws Exception {
			String attachmentsDir = AppSettings.getPublicAttachmentsDir();

			String serverFilename = null;
			
			String lockName = "stress.new.attachment.filename";
			// Lock on this lock, so that only one attachment is created at once, otherwise two
			// uploads with the same name at the same time conflict with each other.
			locker.lock(lockName);
			try {
				serverFilename = getNewAttachmentFilename(attKey);
				serverFileService.copyMidTierFileToServer(midtierTempFile.getAbsolutePath(), attachmentsDir, serverFilename);
			} finally {
				locker.unlock(lockName);
			}
			
			return serverFilename;
		}
		
		/**
		 * Tries att_<key>, then att_<key>_2, _3 and so on until a name is free; e.g. key 57 with
		 * att_57 and att_57_2 present yields att_57_3.
		 */
		private String getNewAttachmentFilename(int attKey) throws Exception {
			// We have the attachment key, we will use that for the filename.
			// Make sure it is unique.
			String attachmentsDir = AppSettings.getPublicAttachmentsDir();
			String serverFilename = "att_" + attKey;
			String tryFilename = serverFilename;
			int i = 2;
			while(serverFileService.exists(attachmentsDir, tryFilename)) {
				tryFilename = serverFilename + "_" + (i++);
			}
			return tryFilename;
		}
		
		@Override
		public void deleteDocs(List<Attachment> attachments) {
			String attachmentsDir = AppSettings.getPublicAttachmentsDir();
			// Just delete them.
			for(Attachment att : attachments) {
				// Each stored path is treated as a filename inside the attachments directory.
				serverFileService.deleteFile(attachmentsDir, att.getPath());
			}
		}
		
		@Override
		public File getLocalTempFile(String docPath) throws Exception {
			String attachmentsDir = AppSettings.getPublicAttachmentsDir();
			
			// The stored path is resolved against the same directory that saveDoc wrote to.
			return serverFileService.copyServerTierFileToMidTier(attachmentsDir, docPath);
		}
	}
}
