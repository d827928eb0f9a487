package com.ralnoro.risk.output.data;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.svcs.identity.client.EmailAddress;
import com.ralnoro.svcs.identity.client.PhoneNumber;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class is the base class for all the class that extend the
 * IOutputGeneratorData to implement basic service methods like replacing
 * keywords with required data
 */
public abstract class BaseData implements IOutputGeneratorData {
	
	/**
	 * The keyword to get the report generated date
	 */
	private static final String DATE_KEYWORD = "%DATE";
	
	/**
	 * The keyword to get the name of the user who generated the report
	 */
	private static final String USER_KEYWORD = "%USER";
	
	/**
	 * The keyword to get the phone number of the user who generated the report
	 */
	private static final String PHONE_KEYWORD = "%PHONE";
	
	/**
	 * The keyword to get the email address of the user who generated the report
	 */
	private static final String EMAIL_KEYWORD = "%EMAIL";
	
	/**
	 * The keyword to get the as of date of the Project.
	 */
	private static final String PROJECT_AS_OF_DATE_KEYWORD = "%PROJECT_AS_OF_DATE";
	
	/**
	 * The parameter split string
	 */
	private static final String PARAM_SPLIT = "[\\(\\)]";
	
	/**
	 * The default date format
	 */
	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
	
	/**
	 * The report configuration
	 */
	protected ReportConfig config;
	
	/**
	 * Initializes the variables. 
	 * @param config The report configuration
	 */
	public void initialize(ReportConfig config) {
		this.config = config;
	}
	
	/**
	 * Returns the data value for a keyword.
	 * @param keyword The keyword, optionally followed by a parameter in parentheses
	 * @return the value for the keyword, or null if the keyword is not known or has no value
	 */
	public Object get(String keyword) {
		Object value = null;
		String keywordOrig = keyword;
		keyword = keyword.toUpperCase();
		// Date keywords are matched by prefix and the parameter comes from the original text, so
		// the case of a pattern such as "%DATE(dd-MM-yyyy)" is kept; without exactly one parameter
		// the default format applies.
		if (keyword.startsWith(DATE_KEYWORD)){
			String[] dateTokens = keywordOrig.split(PARAM_SPLIT);
			String format = dateTokens.length == 2 ? dateTokens[1] : DEFAULT_DATE_FORMAT;
	        value = new DateAndFormat(new Date(), format);
	    
		} else if (keyword.equals(USER_KEYWORD)){
	        // The user keyword must match exactly; a parameter after it makes the lookup return
	        // null.
	        value = RiskSessionHolder.getSession().getUser().getDisplayName();
	        
		} else if (keyword.startsWith(PHONE_KEYWORD)){
			PhoneNumber.Type phoneType = PhoneNumber.Type.WORK;
			try {
				// The phone type is parsed from the uppercased keyword; a missing or unknown type
				// falls back to WORK.
				String[] phoneTokens = keyword.split(PARAM_SPLIT);
				phoneType = PhoneNumber.Type.valueOf(phoneTokens[1]);
			} catch (Exception e) {
				//Ignore - use the default phone type
			}
			// Returns the first number of the requested type, or null when the user has none of
			// that type.
			List<PhoneNumber> phoneNos = config.getIIS().getUser(
					RiskSessionHolder.getSession().getUser().getName()).getUserPhoneNumbers();
			if (phoneNos != null) {
		        for (PhoneNumber phoneNo : phoneNos) {
		        	if (phoneNo.getType() == phoneType) {
		        		value = phoneNo.getValue();
		        		break;
		        	}
		        }
			}
			
		} else if (keyword.startsWith(EMAIL_KEYWORD)){
			EmailAddress.Type emailType = EmailAddress.Type.WORK;
			try {
				String[] emailTokens = keyword.split(PARAM_SPLIT);
				// As with phone numbers, a missing or unknown type falls back to WORK and the
				// first matching address wins.
				emailType = EmailAddress.Type.valueOf(emailTokens[1]);
			} catch (Exception e) {
				//Ignore - use the default email type
			}
			List<EmailAddress> emailAddrs = config.getIIS().getUser(
					RiskSessionHolder.getSession().getUser().getName()).getUserEmailAddresses();
			if (emailAddrs != null) {
		        for (EmailAddress email : emailAddrs) {
		        	if (email.getType() == emailType) {
		        		value = email.getValue();
		        		break;
		        	}
		        }
			}
        
		}else if (keyword.startsWith(PROJECT_AS_OF_DATE_KEYWORD)){
			// Uses the project's as-of date instead of the current date, with the same format
			// parameter rules as %DATE.
			String[] dateTokens = keywordOrig.split(PARAM_SPLIT);
			String format = dateTokens.length == 2 ? dateTokens[1] : DEFAULT_DATE_FORMAT;
			value = new DateAndFormat(config.getProject().getAsOfDate(), format);
		} 
		return value;
	}

	/**
	 * Converts time periods to dates. This implementation returns the values unchanged.
	 *
	 * @param cols  The original values to be processed
	 * @return The values, unchanged.
	 */
	public String migrate21TimePeriodsTo22Dates(String cols) {
	
		return cols;
		
	}
}
