/*
 * Describes a file attachment as a NameItem whose id serves as the attachment key, and adds a path
 * and an iteration number.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

public class Attachment extends NameItem implements Serializable{
	
	private static final long serialVersionUID = 3451062033462483055L;

	public static final String ATTACHMENT_MEDIA_TYPE = "application/vnd.sas.stress.rest.attachment";

	private String path;
	/**
	 * Primitive, so it reads 0 until setCurrentIterationNum is called.
	 */
	private int currentIterationNum;
	
	
	public Attachment() {
		super();
	}

	/**
	 * Alias for NameItem's id, so setAttachmentKey and setId change the same value.
	 */
	public int getAttachmentKey(){
		return super.getId();
	}
	
	public void setAttachmentKey(int attKey){
		super.setId(attKey);
	}

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
	public int getCurrentIterationNum(){
		return currentIterationNum;
	}
	
	public void setCurrentIterationNum(int currentIterationNum){
		this.currentIterationNum = currentIterationNum;
	}

	@Override
	public String toString(){
		return Utils.toLogString(this);
	}

}
