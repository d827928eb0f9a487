/*
 * Declares storage and retrieval of attachments tied to an owning object, which is named either by
 * a string type or by an ObjectType.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.Attachment;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.process.bean.ObjectType;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Attachment services
 */
public interface IAttachmentService {

	List<Attachment> listAttachments(int id, String type);
	List<Attachment> listAttachments(ObjectType objectType, int id);
	/**
	 * There are two creation forms: this one reads content from an InputStream with a string
	 * reference type, while the other takes a File with a Project and an ObjectType; both declare
	 * Exception.
	 */
	Attachment createAttachment(int refId, String refType, String description, String filePath, InputStream fileStream) throws Exception;
	Attachment createAttachment(Project project, ObjectType objectType, int objectId, String description, String filePath, File file) throws Exception;
	Attachment updateAttachmentMetadata(int attachmentId, String description);
	void downloadDocumentFromAttachment(int attachmentId, HttpServletResponse response) throws Exception;
	void deleteAttachment(int attachmentId);
	void deleteAttachments(List<Integer> attachmentIds);
}
