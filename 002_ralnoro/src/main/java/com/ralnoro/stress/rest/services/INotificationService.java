/*
 * Declares notification operations: picking recipients and templates, creating, updating, sending
 * and deleting notifications, managing attachments, and applying notification rules to tasks.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.Attachment;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.rest.reps.notification.Notification;
import com.ralnoro.stress.rest.reps.notification.NotificationResult;
import com.ralnoro.stress.rest.reps.notification.NotificationRule;
import com.ralnoro.stress.rest.reps.notification.NotificationSummary;
import com.ralnoro.stress.rest.reps.notification.RecipientCandidates;
import com.ralnoro.stress.rest.reps.notification.Template;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

public interface INotificationService {
	public RecipientCandidates getRecipientCandidates() throws Exception;
	
	/**
	 * Takes the recipients grouped by RecipientType plus a caller-supplied collection of
	 * I18NMessage errors, and returns a String-to-String map; the errors collection is passed in
	 * rather than returned, so an implementation can add to it.
	 */
	public Map<String, String> getResolvedAddresses(Map<NotificationSummary.RecipientType, Set<String>> recipients, Collection<I18NMessage> errors);

	public List<Template> getTemplateCandidates() throws Exception;
	
	/**
	 * storedProcessId is a boxed Integer, so the type allows null.
	 */
	public String getTemplateContent(String repositoryPath, Integer storedProcessId, String locale) throws Exception;
	
	public String resolveTemplateVariables(String text, Map<String, String> map);
	
	public Notification createNotification(NotificationSummary.NotificationType type, Integer flowId, String iterationName) throws Exception;
	
	public Notification updateNotification(int id, Notification notification) throws Exception;
	
	public NotificationResult sendNotification(int id) throws Exception;
	
	public Notification getNotification(int id) throws Exception;
	
	public List<NotificationSummary> getNotificationSummaries(Integer taskId);
	
	public void deleteNotification(int id, boolean iha) throws Exception;

	public void deleteProjectNotifications(List<Integer> projectIds);

	public Attachment uploadAttachment(int attachId, String filePart, InputStream fileStream) throws Exception;
	
	/**
	 * Returns nothing, so attachment bytes reach the caller only through the HttpServletResponse.
	 */
	public void downloadAttachment(int notfId, int attachId, HttpServletResponse response) throws Exception;
	
	public void removeAttachment(int notfId, int attachId) throws Exception;
	
	//Feature: Notification Triggers
	public Collection<NotificationRule> getActiveRules();
	
	public void processActiveNotificationRules();
	
	/**
	 * variables is varargs, so callers may pass none, several Strings, or a String array.
	 */
	public void applyRulesForTask(int taskId, int processId, String... variables);
	
	public void saveNotificationRules(int projectId, List<NotificationRule> rules);

}
