package com.ralnoro.stress.util;

import com.ralnoro.stress.process.bean.ObjectType;

import org.apache.commons.logging.Log;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Utility class for adding messages to the object_message table via JdbcTemplate.
 *
 */
public class ObjectMessageHelper {

    /**
     * Add one or more messages to the object_message table for an object via JdbcTemplate.
     * This method will add an object_message record for each cause that was thrown in the stack.
     *
     * @param e The exception from which to step through causes and add a message for each.
     * @param context Optional context string used as a prefix for each message
     * @param jdbcTemplate Used to insert the record via the update method with a SQL statement
     * @param key The sk column that the message applies to
     * @param type The cd column that the message applies to
     * @param log Optional logger to include
     */
    public static void addMessages(Exception e, String context, JdbcTemplate jdbcTemplate, int key, ObjectType type, Log... log) {
        // Each cause in the chain with a non-empty message gets its own row, outermost first, each
        // with the same prefix.
        boolean foundMsg = false;
        String prefix = (context != null) ? context + " : " : "";
        Throwable t = e;
        while(t != null) {
            if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                addMessage(prefix + t.getMessage(), jdbcTemplate, key, type, log);
                foundMsg = true;
            }
            t = t.getCause();
        }
        // When no level has a message, one row with the exception's toString is still written so
        // the failure is recorded.
        if (!foundMsg) {
            // at least add the high level exception string, which will contain the exception class name
            addMessage(e.toString(), jdbcTemplate, key, type);
        }
    }

    /**
     * Add a message to the object_message table for an object via JdbcTemplate.
     *
     * @param msg The message to be inserted
     * @param jdbcTemplate Used to insert the record via the update method with a SQL statement
     * @param key The sk column that the message applies to
     * @param type The cd column that the message applies to
     * @param log Optional logger to include
     */
    public static void addMessage(String msg, JdbcTemplate jdbcTemplate, int key, ObjectType type, Log... log) {
        // The timestamp comes from the database clock; the type is stored by its code, so type
        // must not be null.
        jdbcTemplate.update("insert into object_message (object_sk, object_type_cd, message_txt, created_dttm) values (? ,? , ?, CURRENT_TIMESTAMP)", new Object[] {key, type.getCode(), msg});
        // Only the first logger passed is used; with none given, the message is only stored.
        if (log.length > 0) {
            log[0].error(msg);
        }
    }
}
