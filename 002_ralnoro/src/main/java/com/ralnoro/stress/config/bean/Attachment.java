package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

/**
 * A set of Attachment file details to be attached to process.
 */
public class Attachment extends NameItem implements Serializable {
	
    private static final long serialVersionUID = 3451062033462483055L;
	public static final String ATTACHMENT_MEDIA_TYPE = "application/vnd.sas.stress.rest.attachment";
	
	private String path;
	
	private int currentIterationNum;
	
	/**
	 * constructor
	 */
	public Attachment() {
		// Tags the item with ObjectType.Attachment so that generic NameItem handling can tell what
		// kind it is.
		super(ObjectType.Attachment);
	}

	/**
	 * @return the attachment key
	 */
	public int getAttachmentKey() {
		// The attachment key and the inherited id are one value, so setting either one changes
		// both.
		return getId();
	}

	/**
	 * @param attKey the attachment key to set
	 */
	public void setAttachmentKey(int attKey) {
		setId(attKey);
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the currentIterationNum
	 */
	public int getCurrentIterationNum() {
		return currentIterationNum;
	}

	/**
	 * @param currentIterationNum the currentIterationNum to set
	 */
	public void setCurrentIterationNum(int currentIterationNum) {
		this.currentIterationNum = currentIterationNum;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}

}
