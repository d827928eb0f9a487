package com.ralnoro.analytics.riskhp.api;

import java.math.BigInteger;

public class Base36 {
    private final static int RADIX = 36;  /* Maximum radix is 36 */

    private final static String DELIMITER = "+";
    private final static String REGEX_DELIMITER = "\\+";

    /**
     * A function that encodes a string (called a word) into its base 36
     * representation using the Java BigInteger class on the bytes of the word.
     *
     * @param value
     *            The value to encode to a base 36 number.
     * @return The encoded string.
     */
    public static String encode(String value) {
        // The bytes use the platform default charset and are read as a signed two's-complement
        // number, so a word whose first byte has the high bit set encodes as a negative value with
        // a leading '-'. An empty word makes BigInteger throw NumberFormatException.
        BigInteger result = new BigInteger(value.getBytes());
        return result.toString(RADIX);
    }

    /**
     * A function that decodes a word from a base 36 number using the Java
     * BigInteger class.
     *
     * @param value
     *            The value to decode to a word.
     * @return The decoded word.
     */
    public static String decode(String value) {
        // Leading zero bytes of the original word are lost, because BigInteger drops them;
        // toByteArray may also add a leading zero byte to keep a positive sign.
        BigInteger result = new BigInteger(value, RADIX);
        return new String(result.toByteArray());
    }

    public static String encodeId(ItemType itemType, String name) {
        // The name is lower-cased before encoding, so decodeId returns the lower-case form and not
        // the name as given.
        return itemType.getCodeStr() + Base36.encode(name.toLowerCase());
    }

    public static String decodeId(String id) {
        // Skips a two-character type prefix, so the ItemType code string must always be exactly
        // two characters long.
        String decoded = Base36.decode(id.substring(2));
        return decoded;
    }

    /**
     *
     * This routine constructs a CubeId for the path element of a given
     * resource.  Empty application, workGroup or relPath values are left
     * empty between the delimiters.
     *
     * @param name
     *            In all cases this is the name of the resource not including the
     *            type extension.
     * @param application
     *            The application name designation, the first section of the
     *            relative path of the resource.
     * @param workGroup
     *            The workGroup name designation, the second section of the relative
     *            path of the resource.
     * @param relPath
     *            The rest of the relative path for the resource.
     * @return A CubeId formatted string for the passed in components.
     */
    public static String encodeCubeId(String name, String application,
            String workGroup, String relPath) {
        StringBuffer sb = new StringBuffer();

        // Base36 digits are only 0-9 and a-z, so an encoded part can never contain '+' and the
        // delimiter stays unambiguous.
        sb.append(Base36.encode(name));
        sb.append(DELIMITER);

        if (application != null && !application.isEmpty()) {
            sb.append(Base36.encode(application));
        }
        sb.append(DELIMITER);

        if (workGroup != null && !workGroup.isEmpty()) {
            sb.append(Base36.encode(workGroup));
        }
        // Three delimiters are always written, so the id always has four fields, even when the
        // trailing relPath is empty, e.g. "abc+++".
        sb.append(DELIMITER);

        if (relPath != null && !relPath.isEmpty()) {
            sb.append(Base36.encode(relPath));
        }

        return sb.toString();
    }

    /**
     * A function that decodes the cubeId (string) into separate words.
     *
     * @param cubeId
     *            A string containing a cubeId value to decode.
     * @return A string array containing the decoded words: name, application,
     *         workGroup and relPath.
     */
    public static String[] decodeCubeId(String cubeId) {
        String[] cubeArray = {};

        if (cubeId != null && !cubeId.isEmpty()) {
            // The limit of 5 keeps trailing empty fields, so "abc+++" splits into four elements
            // instead of one.
            cubeArray = cubeId.split(REGEX_DELIMITER, 5);
            // With fewer than four fields the parts are returned still encoded; empty fields stay
            // empty strings and are not decoded.
            if (cubeArray != null && cubeArray.length >= 4) {
                for (int i = 0; i < 4; i++) {
                    String element = cubeArray[i];
                    if (element != null && !element.isEmpty()) {
                        cubeArray[i] = Base36.decode(element);
                    }
                }
            }
        }

        return cubeArray;
    }

}
