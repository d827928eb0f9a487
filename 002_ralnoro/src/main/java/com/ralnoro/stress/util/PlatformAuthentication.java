/*
 * Gets a CAS ticket-granting ticket over REST. It reads the primary identity's principal and
 * credential from the session's user context and posts them form-encoded to a ticket URL derived
 * from the application base URL. The ticket is then cut out of the Location response header.
 * deleteTicketGrantingTicket sends a DELETE to the same URL with the ticket appended.
 */
package com.ralnoro.stress.util;

import com.ralnoro.commons.rest.links.ApplicationBaseUrl;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserIdentityInterface;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.services.BaseService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class PlatformAuthentication
{
	private static final Log								log										= LogFactory
																											.getLog(PlatformAuthentication.class);

	static String TGT_REQUEST_URL = "/SASLogon/v1/tickets";

	/**
	 * A null value is encoded as an empty string, and other values are UTF-8 form-encoded, so "a
	 * b&c" becomes "a+b%26c".
	 */
	private static String urlEncode(String s)
	{
		if (s == null)
		{
			s = "";
		}

		try
		{
			return URLEncoder.encode(s, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new StressException(e);
		}
	}

	/**
	 * Does a CAS REST login and returns the new ticket-granting ticket (TGT).
	 *
	 * @return String the TGT
	 */
	public static String getCasTicketGrantingTicket()
	{
		// Call CAS with userId/password to get a new TGT and return to caller
		RestTemplate restTemplate = BaseService.getRestTemplate();

		// When no credentials are found, no request is sent and the method returns null.
		String[] uip = getUseridPassword();

		if (uip != null)
		{
			String body = "username=" + urlEncode(uip[0]) + "&password=" + urlEncode(uip[1]);
			HttpHeaders reqHeaders = new HttpHeaders();
			reqHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
			HttpEntity<String> req = new HttpEntity<>(body, reqHeaders);

			ResponseEntity<String> resp = restTemplate.exchange(getCasTGTRequestUrl(), HttpMethod.POST, req, String.class);
			HttpHeaders headers = resp.getHeaders();
			List<String> locs = headers.get("location");

			if (locs != null)
			{
				for (String loc : locs)
				{
					if (loc != null)
					{
						int index = loc.indexOf(TGT_REQUEST_URL);

						if (index != -1)
						{
							// The + 1 skips the slash after the ticket path. For example, a
							// location ending in TGT_REQUEST_URL + "/TGT-7" yields "TGT-7". The
							// first location that contains the path wins.
							String tgt = loc.substring(index + TGT_REQUEST_URL.length() + 1);
							return tgt;
						}
					}
				}
			}

			log.warn("HTTP Response to request for CAS TGT did not include the ticket.  HTTP Status=" + resp.getStatusCode().toString()
					+ ", HTTP response body=" + resp.getBody());
		}

		return null;
	}

	public static void deleteTicketGrantingTicket(String tgt)
	{
		try
		{
			RestTemplate restTemplate = BaseService.getRestTemplate();
			restTemplate.delete(getCasTGTRequestUrl() + "/" + tgt);
		}
		catch (Exception e)
		{
			// Any failure is only logged, so callers can always go on after the delete.
			log.warn("Could not invalidate/delete a CAS Ticket Granting Ticket (TGT)");
		}
	}

	// strips the last two path segments from the application base URL and appends the ticket path
	private static String getCasTGTRequestUrl()
	{
		String url = ApplicationBaseUrl.getUrl();
		// Each call cuts at the last '/', so a base ending in "/x/y" loses both segments. A base
		// with fewer than two slashes makes substring(0, -1) throw
		// StringIndexOutOfBoundsException.
		url = url.substring(0, url.lastIndexOf('/'));
		url = url.substring(0, url.lastIndexOf('/'));
		url = url + TGT_REQUEST_URL;

		return url;
	}

	private static String[] getUseridPassword()
	{
		UserContextInterface localUser = FoundationHelper.getUserContext(RiskSessionHolder.getSession());

		List<UserIdentityInterface> identities = null;
		try
		{
			identities = localUser.getIdentities();
		}
		catch (RemoteException | ServiceException e)
		{
			log.warn("Could not get metadata identities for user " + BaseService.getUserName() + ": " + e.getMessage());
		}

		if (identities != null)
		{
			for (UserIdentityInterface identity : identities)
			{
				// Only the first primary identity is used, and its principal and credential are
				// cast to String.
				if (identity.isPrimary())
				{
					String user = (String) identity.getPrincipal();
					String password = (String) identity.getCredential();
					return new String[]
					{
						user, password
					};
				}
			}
		}

		log.warn("Could not get userid/password for user " + BaseService.getUserName());
		return null;
	}

	public static class AuthInfo
	{
		public String casTGT;
	}
}
