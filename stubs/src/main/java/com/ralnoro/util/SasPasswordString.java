// Stand-in for the platform's password encoder: "{method}" followed by the Base64 of the password.
package com.ralnoro.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SasPasswordString {

  public static boolean isEncoded(String value) {
    return value != null && value.matches("\\{[A-Za-z0-9]+\\}.*");
  }

  /** The password of an encoded value; a value that is not encoded is the password itself. */
  public static String decode(String value) throws SasPasswordEncodingException {
    if (!isEncoded(value)) {
      return value;
    }
    try {
      return new String(Base64.getDecoder().decode(value.substring(value.indexOf('}') + 1)), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      throw new SasPasswordEncodingException("The password is not encoded right");
    }
  }

  public static String encode(String method, String password) {
    return "{" + method + "}" + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
  }

  /** Encodes with the platform's default method, sas002. */
  public static String encode(String password) throws SasPasswordEncodingException {
    return encode("sas002", password);
  }
}
