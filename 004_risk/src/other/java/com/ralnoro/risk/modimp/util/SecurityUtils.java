package com.ralnoro.risk.modimp.util;

import com.ralnoro.risk.modinv.common.SessionUtils;
import com.ralnoro.risk.modinv.rest.reps.SecurityObject;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Utilities for security checks between Model Implementation and Inventory.
 */
public abstract class SecurityUtils {

    /**
     * Security capability for Model Implementation users.
     */
    public final static String MODIMP_USER_CAPABILITY = "ManageModelImplementation"; //$NON-NLS-1$

    /** Security capability for admin */
    public final static String MODIMP_ADMIN_CAPABILITY = "AdministerModelImplementation"; //$NON-NLS-1$


   /**
    * Returns true if the current user owns the object or is a Model Implementation admin.
    */
   public static boolean canModify(SecurityObject securityObject) {
      // The current user can modify the object if they own it or hold the admin capability.
      return SessionUtils.isCurrentUserOwner(securityObject) || isMIPAdmin();
   }

   public static boolean isMIPAdmin() {
      return SessionUtils.hasCapability(MODIMP_ADMIN_CAPABILITY);
   }

   /**
    * Returns which of the given ids are read-only for the current user. The admin capability is
    * passed on to SessionUtils for this check.
    */
   public static List<Integer> getReadonlyIds(JdbcTemplate jdbcTemplate, List<Integer> ids, String tableName, String keyColumn) {
      return SessionUtils.getReadonlyIds(jdbcTemplate, ids, tableName, keyColumn, MODIMP_ADMIN_CAPABILITY);
   }

}
