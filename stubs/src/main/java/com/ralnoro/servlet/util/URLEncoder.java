// Stand-in for the platform's servlet helpers: form-encodes text in a character set.
package com.ralnoro.servlet.util;

import java.io.UnsupportedEncodingException;

public class URLEncoder {

    public static String encodeURL(String text, String charset) throws UnsupportedEncodingException {
        return java.net.URLEncoder.encode(text, charset);
    }
}
