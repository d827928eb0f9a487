/*
 * Parses line-based bundle text into a DefaultSasCodeBundle. Header lines run:, query: and
 * post-run: switch the current section, and each later line is appended, with a newline, to that
 * section's buffer; lines that come before any header are dropped. A result-fileref=name line
 * stores the fileref directly, whatever the current section is. Once reading ends, each section
 * that was collected is trimmed and set on the bundle, and sections that never appeared stay null.
 */
package com.ralnoro.risk.common.mva;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class DefaultBundleParser implements BundleParser {

    private static final String NEWLINE = "\n";

    private static String COMMENT = "^#.*";
    /**
     * A header must stand alone on its line, because matches() needs the whole line to fit the
     * pattern: run: followed by code on the same line is not a header and becomes content of the
     * current section.
     */
    private static String RUN = "^\\s*run:\\s*";
    private static String QUERY = "^\\s*query:\\s*";
    private static String POSTRUN = "^\\s*post-run:\\s*";
    /**
     * Example: result-fileref=OUT followed by spaces splits at = into OUT plus those spaces, which
     * the trim after reading removes.
     */
    private static String RESULTFILEREF = "^\\s*result-fileref=\\w+\\s*";

    private static String RUN_TOKEN = "run";
    private static String POST_RUN_TOKEN = "post-run";
    private static String QUERY_TOKEN = "query";
    private static String FILEREF_TOKEN = "result-fileref";

    @Override
    public SasCodeBundle parse(InputStream is) throws BundleParseException {
        
        Map<String, StringBuffer> map = new HashMap<String, StringBuffer>();

        InputStreamReader reader1 = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(reader1);
        
        String line = null;
        
        String context = null;

        try {

            while ((line = reader.readLine()) != null) {

                // Only a # in the first column marks a comment; a line with # after leading blanks
                // is kept as content.
                if (line.matches(COMMENT)) {
                    continue;
                } else if (line.matches(RUN)) {
                    context = RUN_TOKEN;
                    continue;
                } else if (line.matches(QUERY)) {
                    context = QUERY_TOKEN;
                    continue;
                } else if (line.matches(POSTRUN)) {
                    context = POST_RUN_TOKEN;
                    continue;
                } else if (line.matches(RESULTFILEREF)) {
                    String fileref = line.split("=")[1];
                    map.put(FILEREF_TOKEN, new StringBuffer(fileref));
                    continue;
                } else if (context != null) {
                    StringBuffer buf = null;
                    if (map.containsKey(context)) {
                        buf = map.get(context);
                    } else {
                        buf = new StringBuffer();
                        map.put(context, buf);
                    }
                    buf.append(line).append(NEWLINE);
                }

            }
            reader.close();
        } catch (Exception e){
            throw new BundleParseException(e);
        }
        DefaultSasCodeBundle bundle = new DefaultSasCodeBundle();
        if (map.containsKey(POST_RUN_TOKEN)){
            bundle.setPostRunCode(map.get(POST_RUN_TOKEN).toString().trim());
        }
        if (map.containsKey(QUERY_TOKEN)){
            bundle.setResultQuery(map.get(QUERY_TOKEN).toString().trim());
        }
        if (map.containsKey(FILEREF_TOKEN)){
            bundle.setResultFileref(map.get(FILEREF_TOKEN).toString().trim());
        }
        if (map.containsKey(RUN_TOKEN)){
            bundle.setRunCode(map.get(RUN_TOKEN).toString().trim());
        }
        return bundle;
    }

}
