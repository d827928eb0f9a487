/*
 * Declares attachment operations for objects identified by a type and an int key: listing,
 * creating from a File or an InputStream, updating a description, fetching content as bytes or
 * writing it to a servlet response, deleting, and copying from one key to another. Depending on
 * the overload, the type is passed as an ObjectType or as a String.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.Attachment;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.process.bean.ObjectType;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public interface IAttachmentService {

	/**
	 * The two listAttachments overloads take key and type in opposite orders, so the argument
	 * order must be checked at each call.
	 */
	List<Attachment> listAttachments(int objectKey, String objectType);

	List<Attachment> listAttachments(ObjectType objectType, int key);

	/**
	 * This overload identifies the object by key and a String objectName, not by an ObjectType.
	 */
	Attachment createAttachment(int objectKey, String objectName, String userTitle, String userDescription, InputStream uploadedFileStream) throws Exception;
		
	Attachment createAttachment(Project project, ObjectType objectType, int key, String comment, String filename, 
			File documentFile) throws Exception;
			
	Attachment createAttachment(ObjectType objectType, int key, String comment, String filename, int size,  
			File documentFile) throws Exception;
			
	Attachment createAttachment(ObjectType objectType, int key, String comment, String filename, int size,  
			InputStream inputStream) throws Exception;

	Attachment updateAttachmentMetadata(int attachmentKey, String description);

	void downloadDocumentFromAttachment(int documentKey, HttpServletResponse response) throws Exception;

	byte[] getAttachmentContent(int documentKey) throws Exception;

	void deleteAttachment(int key);

	void deleteAttachments(List<Integer> keys);

	void deleteAttachments(ObjectType objectType, int objectKey);

	void shallowCopyAttachment(ObjectType objectType, int oldKey, int newKey);
}
