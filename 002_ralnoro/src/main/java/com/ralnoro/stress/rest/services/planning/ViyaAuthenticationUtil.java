/*
 * Fetches an OAuth access token with the password grant: user and password go form-encoded in the
 * body, the fixed client id goes Base64-encoded in a Basic header, and the request is POSTed
 * through the caller's RestTemplate. The JSON reply is read into a string map and returned as
 * token type and access token joined by a space. Any failure in the exchange or the parsing is
 * logged and rethrown as StressPlanningException, so a returned value is never the initial null.
 */
package com.ralnoro.stress.rest.services.planning;

import com.ralnoro.stress.exception.StressPlanningException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public final class ViyaAuthenticationUtil {

    private static final Log log = LogFactory.getLog(ViyaAuthenticationUtil.class);
    private static final String client_id = "CLIENT_ID:";    // client ID with an empty secret

    private ViyaAuthenticationUtil() {
    }

    public static String getAccessToken(String user, String pw, String sasLogonUri, RestTemplate restTemplate) {
        ObjectMapper objectMapper = new ObjectMapper();
        // Encoding keeps a & or = inside a credential from splitting the form fields, e.g. a
        // password a&b is sent as a%26b.
        String inputData = "grant_type=password&username=" + formEncode(user) + "&password=" + formEncode(pw);

       
        // The path is appended as is, so a trailing slash on sasLogonUri would put a double slash
        // before SASLogon.
        String baseUrl = sasLogonUri + "/SASLogon/oauth/token";
        String authToken = null;

        HttpHeaders headers = new HttpHeaders();

        // Base64 encode client ID and secret
        String b64Client = "";
        try {
            b64Client = Base64.encodeBase64String(client_id.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException unused) {
            // Should never get here because UTF-8 is a valid encoding
        }

        headers.add("Authorization", "Basic " + b64Client);
        headers.add("Content-Type", "application/x-www-form-urlencoded");

        HttpEntity<String> entity = new HttpEntity<String>(inputData, headers);

        try {
            ResponseEntity<String> response = restTemplate.exchange(baseUrl, HttpMethod.POST, entity, String.class);
            Map<String, String> map = objectMapper.readValue(response.getBody(), new TypeReference<Map<String,String>>(){});
            // A reply missing either key puts the text null in its place rather than failing.
            authToken = map.get("token_type") + " " + map.get("access_token");
        } catch (Exception e) {
            log.error("Failed to get authentication token from Viya.  CPS functionality will NOT work.", e);
            throw new StressPlanningException("Failed to get authentication token from Viya.  CPS functionality will NOT work.  Perhaps wrong credentials supplied", e);
        }
        return authToken;
    }

    // Form-encodes a value for the token request body; null stays "null" as in plain concatenation
    private static String formEncode(String value) {
        if (value == null) {
            return "null";
        }
        try {
            // Spaces become plus signs, e.g. "a b" becomes "a+b", which form decoding reads back
            // as a space.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException unused) {
            return value;
        }
    }

}
