/*
 * Sends one message, as plain text with optional HTML, to users by id, to raw addresses, or to
 * role members.
 */
package com.ralnoro.stress.notification;

import com.ralnoro.svcs.mail.client.Mail;

public interface IMailer 
{
	Mail sendToUsers(String[] userids, String subject, String message, String htmlMessage);
	Mail sendToAddresses(String[] addresses, String subject, String message, String htmlMessage);
	Mail sendToRoles(String[] roles, String subject, String message, String htmlMessage);
}
