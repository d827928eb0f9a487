// Stand-in for the platform's password encoder: "{method}" followed by the Base64 of the password.
package com.ralnoro.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SasPasswordString {

  public static boolean isEncoded(String value) {
    return value != null && value.matches("\\{[A-Za-z0-9]+\\}.*");
  }

  public static String encode(String method, String password) {
    return "{" + method + "}" + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
  }
}
