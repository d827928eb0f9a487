/*
 * Declares mail operations that send to users, addresses or groups, build a full email with cc
 * addresses and attachments, and resolve groups or user ids into recipients while adding any
 * warnings to a collection the caller passes in.
 */
package com.ralnoro.stress.notification;

import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.rest.reps.notification.NotificationSummary;
import com.ralnoro.svcs.mail.client.Mail;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
* Interface which defines the mail-sending operations.
 */

public interface IMailer
{
   /**
    * In Mailer, the user ids are resolved to addresses first, and null is returned when none
    * resolve.
    */
   Mail sendToUsers(String[] userids, String summary, String message, String htmlMessage);
   
   Mail sendToAddresses(String[] emailAddresses, String summary, String message, String htmlMessage);
   
   Mail sendToGroups(Collection<String> groups, String summary, String message, String htmlMessage);

   Mail sendEmail(Map<String,String> fromAddresses, Map<String,String> toAddresses, Map<String,String> ccAddresses,
      String summary, String message, Map<String,byte[]> attachments);

   /**
    * Each given group maps to its member user ids.
    */
   Map<String,Collection<String>> resolveToUserIDs(Collection<String> group, Collection<I18NMessage> warnings);
   
   /**
    * Each recipient maps to its addresses; an input that is already a valid email maps to itself.
    */
   Map<String,Collection<String>> resolveToEmailAddresses(Collection<String> userids, Collection<I18NMessage> warnings);
   
   Map<NotificationSummary.RecipientType,Set<String>> categorizeGroupsNamesAndEmails(String[] groups);
   
   String getSystemDefaultFromEmailAddress();
   
}
