/*
 * Emails notifications by narrowing each kind of recipient down to validated addresses. A send to
 * roles gathers member ids into a set and passes them to the send to users, which looks up each
 * user's addresses, keeps the valid ones and passes them to the send to addresses. That last step
 * validates again, reads the sender and reply-to from configuration, builds a Mail and hands it to
 * the mail service. Each step returns null when nothing is left to send, and the last also returns
 * null on any failure.
 */
package com.ralnoro.stress.notification;

import com.ralnoro.commons.restsupport.query.QueryResult;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.identity.client.EmailAddress;
import com.ralnoro.svcs.identity.client.GroupMember;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.MembershipOptions;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.mail.client.Mail;
import com.ralnoro.svcs.mail.client.MailAddress;
import com.ralnoro.svcs.mail.client.MailServiceInterface;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class Mailer implements IMailer
{
	/** logger for this class */
	private static final Log log = LogFactory.getLog(Mailer.class);
	
	/**
	 * The three services are set once by the constructor and never changed.
	 */
	private MailServiceInterface mailService;
	private IdentityInformationService idInfoService;
	private ConfigurationServiceInterface configService;
	
	/**
	 * Spring injects the configuration, mail and identity services through this constructor.
	 */
	@Autowired
	public Mailer(ConfigurationServiceInterface cs, MailServiceInterface msi, IdentityInformationService iis) 
	{
	    configService = cs;
	    mailService = msi;
	    idInfoService = iis;
	}

	@Override
	public Mail sendToRoles(String[] roles, String subject, String message, String htmlMessage)
	{
	    // A set, so a user who belongs to several roles is mailed once.
	    Set<String> useridList = new HashSet<String>();
	    
	    for (String role : roles)
	    {
	        // Fresh default options for each role's lookup.
	        MembershipOptions options = new MembershipOptions();
	        
	        QueryResult<GroupMember> result = idInfoService.getGroupMembers(role, options);

	        for (GroupMember user : result.getResultList())
	        {
	            useridList.add(user.getIdentity().getId());
	        }
	    }
	    
	    // With no members in any role the method returns null without calling sendToUsers.
	    if (useridList.size() > 0)
	    {
	        String[] userids = useridList.toArray(new String[useridList.size()]);   // convert Set to array
	        return sendToUsers(userids, subject, message, htmlMessage);
	    }
	    
	    return null;
	}
	
    @Override
    public Mail sendToUsers(String[] userids, String subject, String message, String htmlMessage)
    {
        log.debug("Sending notification subject='" + subject + "' to users: " + Arrays.toString(userids));
        
        Set<String> addressSet = new HashSet<String>();     // use a set to eliminate duplicate addresses
        
        log.debug("Resolving userids to emails addresses...");
        
        for (int i = 0; i < userids.length; i++)
        {
            User user = idInfoService.getUser(userids[i]);
            
            List<EmailAddress> userAddresses;
            
            // The list is assigned inside the test; a missing user, a null list or an empty list
            // all fall to the error branch, and the loop moves on to the next id.
            if ((user != null) && (userAddresses = user.getUserEmailAddresses()) != null && (userAddresses.size() != 0))
            {
                for (EmailAddress address : userAddresses)
                {
                    String addressStr = address.getValue();
                    
                    log.debug("\t" + userids[i] + " ==> " + addressStr);
                    
                    try
                    {
                        // A bad address is logged and skipped, but the user's other addresses are
                        // still tried.
                        validate(addressStr);

                        addressSet.add(addressStr);
                    }
                    catch (AddressException e)
                    {
                        log.error("Ignoring invalid email address: " + addressStr + " (user: " + userids[i] + ")");
                    }
                }
            }
            else
            {
                log.error("Unable to send email notification to '" + userids[i] + "': no email address found.");
            }
        }
        
        // Null comes back when no user gave a valid address.
        if (addressSet.size() > 0)
        {
            String[] addresses = addressSet.toArray(new String[addressSet.size()]);     // convert Set to array
    
            return sendToAddresses(addresses, subject, message, htmlMessage);
        }
        
        return null;
    }
    
	@Override
	public Mail sendToAddresses(String addresses[], String subject, String message, String htmlMessage)
	{
	    log.debug("Sending notification subject='" + subject + "' to addresses: " + Arrays.toString(addresses));
	    
		// Addresses are validated here as well because callers may pass raw addresses directly;
		// the set also drops duplicates.
		Set<String> validEmailAddresses = new HashSet<String>();
		
		for (String address : addresses)
		{
			try
			{
				validate(address);
				validEmailAddresses.add(address);
			}
			catch (AddressException e)
			{
				log.error("Ignoring invalid email address: " + address);
			}
		}
		
		// Any exception from the settings lookup through the send is caught and logged, and the
		// method then returns null.
		try {
			Properties settings = configService.getSettings("SAS Application Infrastructure");
			
			// getProperty yields null when a key is absent from the settings.
			String fromEmail = settings.getProperty("Email.DefaultFrom");
			String replyTo = settings.getProperty("Email.ReplyTo");

			MailAddress fromAddress = new MailAddress(fromEmail, fromEmail);
	
			// Sized to the set, and filled in the set's iteration order by the index i.
			MailAddress[] mailAddresses = new MailAddress[validEmailAddresses.size()];
			
			int i = 0;
			
			for (String address : validEmailAddresses)
			{
				// The address string serves as both arguments.
				mailAddresses[i++] = new MailAddress(address, address);
			}

			Mail email = new Mail();
			
			email.setToAddresses(mailAddresses);
			email.setFromAddress(fromAddress);
			email.setReplyTo(replyTo);
			email.setTextMessage(message);
			email.setSubject(subject);
			
			// The HTML body is set only when one is given; the text body is always set.
			if (htmlMessage != null)
				email.setHtmlMessage(htmlMessage);
			
			mailService.send(email);

			log.debug("...message sent.");
			
			// The Mail that was sent is returned to the caller.
			return email;
		} catch (Exception e) {
			log.error("Failure in Mailer.sendToAddresses()", e);
		}
		
		return null;
	}
	
    /**
     * Validate the email address. This method ensures that an address is 
     * well formed. It does not ensure that the mailbox actually exists or
     * is even reachable.
     * 
     * @param emailAddress the address to validate
     * @throws AddressException is thrown if the address is malformed.
     */
    public static void validate(String emailAddress) throws AddressException
    {
        // A null address is rejected first so the later string calls cannot fail on it.
        if (emailAddress == null)
            throw new AddressException("Invalid email address: NULL");

        int length = emailAddress.length();
        
        // For example "a@" has length 2 and is rejected before any '@' check.
        if (length < 3)     // can't be valid because its too short
            throw new AddressException("Invalid email address: " + emailAddress);
        
        int atPos = emailAddress.indexOf('@');
        
        // indexOf gives -1 when there is no '@'. "@x.org" has atPos 0 and is rejected, and "user@"
        // has atPos 4, which equals length 5 minus 1, so it is rejected too.
        if ((atPos < 1) || (atPos == length - 1))   // can't be valid without text both before and after the '@'
            throw new AddressException("Invalid email address: " + emailAddress + " ('@' missing or misplaced)");
        
        // the constructor parses the address and throws if it is malformed
        new InternetAddress(emailAddress);
    }

}
