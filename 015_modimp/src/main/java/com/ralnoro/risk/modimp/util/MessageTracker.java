/*
 * Records which message keys in the English Messages bundle are never looked up. The constructor
 * loads every key into a list and registers a shutdown hook. Each touch call removes a key from
 * that list. At JVM exit the hook sorts the remaining keys, writes them to a file, and logs a
 * warning with the count.
 */
package com.ralnoro.risk.modimp.util;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * This class uses a shutdown hook to write out the message IDs that were not used.
 * Set the system property "com.ralnoro.risk.modimp.util.messages.track" to true to activate it.
 */
class MessageTracker {
    private static final Logger logger = Logger.getLogger(MessageTracker.class);

    private final List<String> DEBUG_IDS;

    public MessageTracker() {
        // The integration-test host property picks the output file name, so unit and integration
        // runs report to separate files.
        String filename = System.getProperty("com.ralnoro.risk.mim.wip.host") != null ? 
                "unused_strings_integration_tests.txt" : "unused_strings_unit_tests.txt";
        File file = new File(filename);
        // Deleting the old report means a run that fails before exit leaves no stale list behind.
        if( file.exists() ) {
            file.delete();
        }
        logger.info(String.format("Tracking message id usage in %s...", filename));

        DEBUG_IDS = Collections.list(ResourceBundle.getBundle("com.ralnoro.risk.modimp.properties.Messages", Locale.ENGLISH).getKeys());

        // The total is taken before any key is touched, so the warning reads, say, 12 unused out
        // of 300 keys.
        final int totalCount = DEBUG_IDS.size();

        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

            @Override public void run() {
                try {
                    Collections.sort(DEBUG_IDS);
                    FileUtils.writeLines(file, DEBUG_IDS);
                    if( DEBUG_IDS.size() > 0 ) {
                        logger.warn(String.format("%d messages never used out of %d total", DEBUG_IDS.size(), totalCount));
                    }
                } catch (IOException e) {
                    logger.error("Failed to write messages", e);
                }
            }
        }));
    }

    static boolean isMessageTrackingOn() {
        return "true".equals( System.getProperty("com.ralnoro.risk.modimp.util.messages.track")); 
    }

    public void touch(String key) {
        // A key that is absent or already removed leaves the list unchanged.
        DEBUG_IDS.remove(key);
    }

}
