/*
 * Adds the full content of a notification to its summary: the id of the template it was built
 * from, the message text and the attachments. Every other field comes from NotificationSummary,
 * and toString renders the whole object through the shared log formatter.
 */
package com.ralnoro.stress.rest.reps.notification;

import com.ralnoro.stress.config.bean.Attachment;
import com.ralnoro.stress.util.Utils;

import java.util.List;

/**
 * A notification with its content: the template it was made from, the message and the
 * attachments.
 */
public class Notification extends NotificationSummary {

	/**
	 * Fixed, so a stored serialized form still reads back after changes to the class that keep its
	 * fields compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String templateId;
	private String message;
	private List<Attachment> attachments;

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
