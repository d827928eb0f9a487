/*
 * Obtains and deletes CAS ticket granting tickets by calling the logon ticket endpoint through the
 * shared RestTemplate. The current session user's primary identity supplies the user id and
 * password, which are form-encoded and posted, and the ticket is read from the Location header of
 * the response. The endpoint URL is derived from the application base URL.
 * getCasTicketGrantingTicket returns null when either the credentials or the ticket cannot be
 * found.
 */
package com.ralnoro.stress.util;

import com.ralnoro.commons.rest.links.ApplicationBaseUrl;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserIdentityInterface;
import com.ralnoro.stress.rest.services.BaseService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class PlatformAuthentication {
	private static final Log log = LogFactory.getLog(PlatformAuthentication.class);
	static String TGT_REQUEST_URL = "/SASLogon/v1/tickets";
	public static String getCasTicketGrantingTicket() {
		RestTemplate restTemplate = BaseService.getRestTemplate();
		// Without a primary identity, no request is sent and null is returned.
		String[] uip = getUseridPassword();
		if (uip != null) {
			// The credentials are URL-encoded, so an "&" or "=" in them does not change the form body.
			String body = "username=" + formEncode(uip[0]) + "&password=" + formEncode(uip[1]);
			HttpHeaders reqHeaders = new HttpHeaders();
			reqHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
			HttpEntity<String> req = new HttpEntity<String>(body, reqHeaders);
			ResponseEntity<String> resp = restTemplate.exchange(getCasTGTRequestUrl(), HttpMethod.POST, req, String.class, new Object[0]);
			HttpHeaders headers = resp.getHeaders();
			// HttpHeaders looks names up without regard to case, so this finds a Location header.
			List<String> locs = headers.get("location");
			if (locs != null) {
				for (String loc : locs) {
					if (loc != null) {
						int index = loc.indexOf(TGT_REQUEST_URL);
						if (index != -1) {
							// Skips the ticket path and the slash after it, so a location ending
							// in the ticket path plus /TGT-1 yields TGT-1; the first matching
							// header wins.
							String tgt = loc.substring(index + TGT_REQUEST_URL.length() + 1);
							return tgt;
						}
					}
				}
			}
			log.warn("HTTP Response to request for CAS TGT did not include the ticket.  HTTP Status=" +
					resp.getStatusCode().toString() + ", HTTP response body=" + resp.getBody());
		}
		return null;
	}

	/**
	 * Every failure, including an unreachable server, is only logged as a warning, so deletion
	 * never throws to the caller.
	 */
	public static void deleteTicketGrantingTicket(String tgt) {
		try {
			RestTemplate restTemplate = BaseService.getRestTemplate();
			restTemplate.delete(getCasTGTRequestUrl() + "/" + tgt, new Object[0]);
		} catch(Exception e) {
			log.warn("Could not invalidate/delete a CAS Ticket Granting Ticket (TGT)");
		}
	}

	/**
	 * Drops the last two path segments of the base URL and appends the ticket path, so
	 * host/app/rest becomes host followed by the ticket path. A trailing slash counts as an empty
	 * segment, so host/app/rest/ keeps host/app.
	 */
	private static String getCasTGTRequestUrl() {
		String url = ApplicationBaseUrl.getUrl();
		url = url.substring(0, url.lastIndexOf('/'));
		url = url.substring(0, url.lastIndexOf('/'));
		url = url + TGT_REQUEST_URL;
		return url;
	}

	private static String formEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String[] getUseridPassword() {
		UserContextInterface localUser = FoundationHelper.getUserContext(RiskSessionHolder.getSession());
		List<UserIdentityInterface> identities = null;
		try {
			identities = localUser.getIdentities();
		} catch(RemoteException e) {
			log.warn("Could not get metadata identities for user " + BaseService.getUserName() + ": " + e.getMessage());
		}
		if (identities != null) {
			for (UserIdentityInterface identity : identities) {
				// Only the first identity flagged as primary is used, and its principal and
				// credential are cast to String.
				if (identity.isPrimary()) {
					String user = (String) identity.getPrincipal();
					String password = (String) identity.getCredential();
					return new String[] { user, password };
				}
			}
		}
		log.warn("Could not get userid/password for user " + BaseService.getUserName());
		return null;
	}
	
	// Holder for a CAS ticket granting ticket
	public static class AuthInfo {
		public String casTGT;
	}	
}
