package com.ralnoro.stress.notification;

import com.ralnoro.commons.restsupport.query.QueryResult;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.rest.reps.notification.NotificationSummary;
import com.ralnoro.svcs.config.client.ApplicationNotFoundException;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.identity.client.EmailAddress;
import com.ralnoro.svcs.identity.client.GroupMember;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.IdentityNotFoundException;
import com.ralnoro.svcs.identity.client.MembershipOptions;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.mail.client.Mail;
import com.ralnoro.svcs.mail.client.MailAddress;
import com.ralnoro.svcs.mail.client.MailServiceInterface;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.validator.EmailValidator;
import org.springframework.beans.factory.annotation.Autowired;

public class Mailer implements IMailer
{
   private static final long BYTES_PER_MB = 1024*1024;
   private static final Log log = LogFactory.getLog(Mailer.class);
   private MailServiceInterface mailService;
   private IdentityInformationService idInfoService;
   private ConfigurationServiceInterface configService;


   @Autowired
   public Mailer(ConfigurationServiceInterface cs, MailServiceInterface msi, IdentityInformationService iis)
   {
      configService = cs;
      mailService = msi;
      idInfoService = iis;
   }
   
   
   /**
    * Sorts the given strings into email addresses, group ids (groups with members) and user ids.
    */
   @Override
   public Map<NotificationSummary.RecipientType,Set<String>> categorizeGroupsNamesAndEmails(String[] groupsIdsEmails)
   {
      NameAndIdMap namesAndIds = new NameAndIdMap();
      Collection<String> maybeGroupIds = new TreeSet<String>();
      EmailValidator emailValidator = EmailValidator.getInstance();
      // A null array throws NullPointerException here.
      for (String s: groupsIdsEmails)
      {
         if (emailValidator.isValid(s))
         {
            namesAndIds.addEmailAddress(s); 
         }
         else
         {
            maybeGroupIds.add(s); 
         }
      }
      
      Collection<String> maybeUserIds = new TreeSet<String>();
      MembershipOptions options = new MembershipOptions();
      for (String group: maybeGroupIds)
      {
         try 
         {
            QueryResult<GroupMember> result = idInfoService.getGroupMembers(group, options);
            List<GroupMember> groupMemberList = result.getResultList();
            // A group that exists but has no members is logged and dropped from every category,
            // not treated as a user.
            if (groupMemberList != null && groupMemberList.size() > 0)
            {
               namesAndIds.addGroupId(group);
            }
            else
            {
               log.warn("Encountered what appears to be a group with no members: '"+group+"'");
            }            
         } 
         catch (IdentityNotFoundException e)
         {
            maybeUserIds.add(group);
         }
      }
      
      // Whatever's left must be user IDs/names
      for (String userId: maybeUserIds)
      {
         namesAndIds.addUserId(userId);
      }
      
      return namesAndIds.getMap();
   }
   
   
   /**
    * Keyed by a TreeMap and TreeSets, so categories and values come out sorted and duplicates
    * collapse; a category with no entries has no key at all.
    */
   static class NameAndIdMap
   {
      Map<NotificationSummary.RecipientType,Set<String>> resultMap = new TreeMap<NotificationSummary.RecipientType,Set<String>>();
      
      void addEmailAddress(String emailAddress)
      {
         add(NotificationSummary.RecipientType.EMAIL, emailAddress);
      }
      
      void addUserId(String userId)
      {
         add(NotificationSummary.RecipientType.USER, userId);
      }
      
      void addGroupId(String groupId)
      {
         add(NotificationSummary.RecipientType.GROUP, groupId);
      }
      
      void add(NotificationSummary.RecipientType type, String value)
      {
         Set<String> list = resultMap.get(type);
         if (list == null)
         {
            list = new TreeSet<String>();
            resultMap.put(type, list);
         }
         list.add(value);
      }
      
      Map<NotificationSummary.RecipientType,Set<String>> getMap()
      {
         return resultMap;
      }
   }
   
   
   /**
    * Given a list of Groups, get the constituent user ids for those groups. Return the results as a
    * Map of group-to-usercollection entries.  If a group is specified but isn't valid, that is not 
    * treated as an error. Rather, there will be no userIds associated with that group, and a warning
    * naming the group will be added to the <code>warnings</code> collection
    * 
    * @param groups the group ids to resolve
    * @param warnings collects warnings; may be null
    * @return map of each group to its user ids
    */
   @Override
   public Map<String, Collection<String>> resolveToUserIDs(Collection<String> groups, Collection<I18NMessage> warnings)
   {
      Map<String, Collection<String>> resolvedGroups = new TreeMap<String, Collection<String>>();
      
      if (groups != null)
      {
         MembershipOptions options = new MembershipOptions();
         for (String group: groups)
         {
            // The empty set is registered before the lookup, so a group that is not found still
            // appears in the result with no users.
            Collection<String> userIds = new TreeSet<String>();
            resolvedGroups.put(group, userIds);
            
            try 
            {
               QueryResult<GroupMember> result = idInfoService.getGroupMembers(group, options);
               // Only IdentityNotFoundException is caught; a null result list or any other failure
               // propagates and stops the remaining groups.
               for (GroupMember user: result.getResultList())
               {
                  userIds.add(user.getIdentity().getId());
               }
            } 
            catch (IdentityNotFoundException e)
            {
               log.warn("Group '"+group+"' does not exist or is not accessible.  Check spelling against SMC's User Manager.");
               if (warnings != null)
               {
                  warnings.add(new I18NMessage("services.notification.no.such.group.fmt.txt", new String[] {group}));
               }
            }
         }
      }
      
      return resolvedGroups;
   }
   
   
   /**
    * Given either email addresses or userIds, return a Map of each recipient and the email address 
    * associated with each recipient. Specifically, the map key is the the <code>recipients</code> that 
    * was passed in to the method, and the corresponding value is a Collection<String> containing 
    * the email addresses corresponding to that particular key.
    * 
    * For example, if there are three addresses in the list:
    * <ul>
    * <li> one valid email address for Joe User
    * <li> one invalid user account name
    * <li> one user with two valid email addresses
    * </ul>
    * 
    * then <code>resolveToEmailAddresses()</code> will return three entries in the map; one for Joe User
    * with one email address, one for the invalid user account name with an empty list of email 
    * addresses, and one for the user with two email addresses, for a total of three email addresses.
    * 
    * If the data structure passed in contains emails, then no translation is done on those addresses.
    * 
    * @param recipients email addresses or user ids
    * @param warnings collects warnings; may be null
    * @return map of each recipient to its email addresses
    */
   @Override
   public Map<String,Collection<String>> resolveToEmailAddresses(Collection<String> recipients, Collection<I18NMessage> warnings)
   {
      log.debug("Resolving userids to emails addresses...");
      Map<String, Collection<String>> resolvedEmailAddresses = new TreeMap<String, Collection<String>>();
      if (recipients != null)
      {
         EmailValidator emailValidator = EmailValidator.getInstance();
         for (String recipient: recipients)
         {
            Collection<String> resolvedEmailsForUser = new TreeSet<String>();
            // Every recipient gets an entry, even an empty one, so callers can tell unresolved
            // recipients apart from missing ones.
            resolvedEmailAddresses.put(recipient, resolvedEmailsForUser);
            // A recipient that is already a valid address is kept as-is without any identity
            // lookup.
            if (emailValidator.isValid(recipient))
            {
               resolvedEmailsForUser.add(recipient);
               continue;
            }
            else
            {
               // Anything that is not an email address is looked up as a user; only a null user, a
               // null address list or an empty address list counts as unresolvable.
               User user = idInfoService.getUser(recipient);
               List<EmailAddress> userAddresses;
               if (user != null && 
                     (userAddresses = user.getUserEmailAddresses()) != null &&
                     userAddresses.size() != 0)
               {
                  for (EmailAddress address: userAddresses)
                  {
                     String addressStr = address.getValue();
                     log.debug("\t"+recipient+" ==> "+addressStr);
                     // Invalid stored addresses are dropped individually, so a user can resolve to
                     // fewer addresses than it has.
                     if (emailValidator.isValid(addressStr))
                     {
                        resolvedEmailsForUser.add(addressStr);
                     }
                     else
                     {
                        log.warn("User ID '"+recipient+"' associated with invalid email address: '"+addressStr+"'");
                        if (warnings != null)
                        {
                           warnings.add(new I18NMessage("services.notification.invalid.email.address.fmt.txt", new String[] {recipient, addressStr}));
                        }
                     }
                  }
               }
               else
               {
                  log.warn("Unable to resolve '" + recipient+"' to a User ID or email address.");
                  if (warnings != null)
                  {
                     warnings.add(new I18NMessage("services.notification.cannot.resolve.fmt.txt", new String[] {recipient}));
                  }
               }
            }
         }
      }
      
      return resolvedEmailAddresses;
   }   
   

   /**
    * Given a list of Groups, convert the groups to constituent user ids, resolve those user ids to 
    * email addresses associated with those users, and send the message and subject to those email
    * addresses.
    */
   @Override
   public Mail sendToGroups(Collection<String> groups, String subject, String message, String htmlMessage)
   {
      // Warnings are discarded here; unknown groups simply contribute no users.
      Map<String,Collection<String>> resolvedGroups = resolveToUserIDs(groups, null);
      Set<String> userIdList = getAllMapValues(resolvedGroups);      
      // Returns null when no group yields a user, so no mail service call is made.
      if (userIdList.size() > 0)
      {
         String[] userids = userIdList.toArray(new String[userIdList.size()]);
         return sendToUsers(userids, subject, message, htmlMessage);
      }
      else
      {
         return null;
      }
   }

   
   private Set<String> getAllMapValues(Map<String,Collection<String>> map)
   {
      // A TreeSet merges users or addresses shared by several keys, so each is contacted once.
      Set<String> valueSet = new TreeSet<String>();
      if (map != null)
      {
         for (Collection<String> values: map.values())
         {
            valueSet.addAll(values);
         }
      }
      return valueSet;
   }


   /**
    * Takes an array of userIds and utilizes the identityService to get the email addresses
    * associated with each user, then sends the message to those addresses.
    * 
    * @param userids an array of userIds
    * @param subject the summary of the notification
    * @param message the plain text message
    * @param htmlMessage the HTML message; may be null
    */
   @Override
   public Mail sendToUsers(String[] userids, String subject, String message, String htmlMessage)
   {
      log.debug("Sending notification subject='"+subject+"' to users: "+Arrays.toString(userids));
      // A null array throws NullPointerException here.
      Collection<String> recipients = Arrays.asList(userids);
      Map<String,Collection<String>> resolvedRecipientMap = resolveToEmailAddresses(recipients,null);
      Set<String> addressSet = getAllMapValues(resolvedRecipientMap);
      if (addressSet.size() > 0)
      {
         String[] addresses = addressSet.toArray(new String[addressSet.size()]);
         return sendToAddresses(addresses, subject, message, htmlMessage);
      }
      else
      {
         // Returns null when no recipient resolves to an address, without calling the mail
         // service.
         return null;
      }
   }
 

   /**
    * Accepts an array of email addresses and message text and sends the message
    * to the valid addresses.
    * 
    * @param addresses the email addresses
    * @param subject the summary of the notification
    * @param message the plain text message
    * @param htmlMessage the HTML message; may be null
    */
   @Override
   public Mail sendToAddresses(String[] addresses, String subject, String message, String htmlMessage)
   {
      log.debug("Sending notification subject='"+subject+"' to addresses: "+Arrays.toString(addresses));
      Set<String> validEmailAddresses = new HashSet<String>();
      // Invalid addresses are logged and skipped; the send proceeds with whatever remains,
      // possibly none.
      for (String address: addresses)
      {
         try
         {
            Mailer.validate(address);
            validEmailAddresses.add(address);
         }
         catch (AddressException e)
         {
            log.error("Ignoring invalid email address: "+address);
         }
      }
      
      // Configuration, construction and send failures are all logged and turned into a null return
      // rather than thrown, unlike sendEmail.
      try
      {
         Properties settings = configService.getSettings("SAS Application Infrastructure");
         String fromEmail = settings.getProperty("Email.DefaultFrom");
         String replyTo = settings.getProperty("Email.ReplyTo");
         // The default sender is used both as the address and as the display name.
         MailAddress  fromAddress = new MailAddress(fromEmail, fromEmail);
         
         MailAddress[] mailAddresses = new MailAddress[validEmailAddresses.size()];
         int i=0;
         
         for (String address: validEmailAddresses)
         {
            // The index is counted by hand because the addresses are iterated from a set.
            mailAddresses[i++] = new MailAddress(address, address);
         }
   
         Mail email = new Mail();
         email.setToAddresses(mailAddresses);
         email.setFromAddress(fromAddress);
         email.setReplyTo(replyTo);
         email.setTextMessage(message);
         email.setSubjectSanitize(subject);
         if(htmlMessage!=null)
         {
             email.setHtmlMessage(htmlMessage);
         }
         mailService.send(email);
         log.debug("...message sent.");
         return email;
      }
      catch (Exception e)
      {
         log.error("Failure in Mailer.sendToAddresses()", e);
         return null;
      }
   }
   
   
   /**
    * Get the default system email address.
    */
   @Override
   public String getSystemDefaultFromEmailAddress()
   {
      try
      {
         Properties settings = configService.getSettings("SAS Application Infrastructure");
         return settings.getProperty("Email.DefaultFrom");
      }
      catch (ApplicationNotFoundException e)
      {
         // without the infrastructure's settings there is no default sender
         log.warn("No settings for SAS Application Infrastructure: " + e.getMessage());
         return null;
      }
   }   
   
   
   /**
    * Send out an email specified by the parameters; converts to/cc addresses to the correct format
    * according to the MailAddress class and does a test for HTML-ness. 
    */
   @Override
   public Mail sendEmail(Map<String,String> fromAddress, Map<String,String> toAddressesMap, 
         Map<String,String> ccAddressesMap, String subject, String message, Map<String,byte[]> attachments)
   {
      // one TO is mandatory
      if (toAddressesMap == null || toAddressesMap.size() == 0)
      {
         throw new IllegalArgumentException("No 'TO' addresses; at least one recipient must be specified");
      }
      log.debug("Sending notification subject='"+subject+"' to addresses: "+toAddressesMap);
      long totalSizeInMB = 0;

      try
      {      
         String replyTo;
         // A caller-supplied from address is also used as the reply-to; the configured ReplyTo
         // applies only when no from is given.
         if (fromAddress != null && !fromAddress.isEmpty())
         {
            // Only the first "from" entry is used
            replyTo = fromAddress.keySet().iterator().next();
         }
         else {
            Properties settings = configService.getSettings("SAS Application Infrastructure");
            final String defaultFromAddress = settings.getProperty("Email.DefaultFrom");
            replyTo = settings.getProperty("Email.ReplyTo");
            // A missing or empty configured ReplyTo falls back to the default from address.
            if (replyTo == null || replyTo.length() == 0)
            {
               replyTo = defaultFromAddress;
            }
            fromAddress = new TreeMap<String,String>();
            // In the default map the reply-to value becomes the display name of the from address,
            // and getMailAddresses uses the address itself if that is empty.
            fromAddress.put(defaultFromAddress, replyTo);
         }
         
         // Only the first entry of a multi-entry from map is used, in that map's iteration order.
         MailAddress fromMailAddress = getMailAddresses(fromAddress)[0];
         MailAddress[] toMailAddresses = getMailAddresses(toAddressesMap);
      
         Mail email = new Mail();
         email.setFromAddress(fromMailAddress);
         email.setReplyTo(replyTo);
         email.setToAddresses(toMailAddresses);
         if(ccAddressesMap!=null && ccAddressesMap.size()>0)
         {
            MailAddress[] ccAddresses = getMailAddresses(ccAddressesMap);
            email.setCcAddresses(ccAddresses);
         }
         email.setSubjectSanitize(subject);
         // The size mixes characters of the body with bytes of the attachments, so it is an
         // estimate; a null message throws here and is wrapped below.
         long totalSize = message.length();
         if (isProbablyHtml(message))
         {
            email.setHtmlMessage(message);
         }
         else 
         {
            email.setTextMessage(message);
         }
         if (attachments != null) 
         {
            for (Map.Entry<String,byte[]> attachmentEntry: attachments.entrySet())
            {
                
               byte[] attachment = attachmentEntry.getValue();
               email.addAttachment(attachmentEntry.getKey(), attachment);
               // A null attachment array throws NullPointerException, which is wrapped in
               // StressException.
               totalSize += attachment.length;                  
            }
         }
         // Integer division truncates, e.g. 10.9 MB reports 10 and gives no warning; the limit
         // only warns, it never blocks the send.
         totalSizeInMB = totalSize / BYTES_PER_MB;
         if (totalSizeInMB > 10)
         {
            log.warn("Total message size is "+totalSizeInMB+" MB; mail server may have problems with a message of this size");
         }
         mailService.send(email);
         log.debug("...message sent.");
         return email;
      }
      catch (Exception e)
      {
         log.error("Failure in Mailer.sendEmail()", e);         
         // The reported size is still 0 if the failure happened before the size was computed.
         throw new StressException("services.notification.send.failed.fmt.txt", new Object[] {totalSizeInMB}, e);
      }
   }

   
   /*
    *  Utility method that does a **very** simple test on an email message to see
    *  if it's probably HTML.  This is useful to send an html-styled message as-is 
    *  without having to have a separate interface specifically for HTML vs. plaintext.
    */
   public static boolean isProbablyHtml(String message)
   {
      if (message == null || message.length() == 0)
      {
         return false;
      }
      String lcasedMessage = message.toLowerCase();
      return (lcasedMessage.contains("<!doctype") ||
               lcasedMessage.contains("<html>") || 
               lcasedMessage.contains("<body>") || 
               lcasedMessage.contains("<img")   || 
               lcasedMessage.contains("<p>")    || 
               lcasedMessage.contains("<b>"));
   }
   

   
   private MailAddress[] getMailAddresses(Map<String,String> addressMap)
   {
      // Entry order is kept, so for sorted maps the first element is the smallest address.
      MailAddress[] mailAddresses = new MailAddress[addressMap.size()];
      int i=0;
      for (Map.Entry<String, String> entry: addressMap.entrySet())
      {
         String address = entry.getKey();
         String userFriendlyName = entry.getValue();
         // An empty or null display name falls back to the address itself.
         if (userFriendlyName == null || userFriendlyName.length() == 0)
         {
            userFriendlyName = address;
         }
         mailAddresses[i++] = new MailAddress(address, userFriendlyName);
      }
      return mailAddresses;
   }


   /**
    * Very basic email address validation. Checks for length>=3,
    * contains '@' that is neither first nor last, and is a valid form for the
    * InternetAddress constructor.
    * 
    * @param emailAddress the address to check
    * @throws AddressException if the address is invalid
    */
   public static void validate(String emailAddress) throws AddressException
   {
      if (emailAddress == null)
      {
         throw new AddressException("Invalid email address: NULL");
      }
      
      int length = emailAddress.length();
      if (length < 3)
      {
         throw new AddressException("Invalid email address: " + emailAddress);
      }

      int atPos = emailAddress.indexOf('@');
      // Covers a missing '@' (-1), an '@' in first position (0) and an '@' in last position; only
      // the first '@' is checked.
      if (atPos < 1 || atPos == length - 1)
      {
         throw new AddressException("Invalid email address: " + emailAddress + " ('@' missing or misplaced)");
      }

      //  Test to make sure constructor can parse the email address
      new InternetAddress(emailAddress);
   }
}
