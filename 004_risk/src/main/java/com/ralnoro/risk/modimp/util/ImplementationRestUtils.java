/*
 * Builds REST resource paths: either the resource itself, or the resource, a slash and an integer,
 * so "runs" with 5 gives "runs/5".
 */
package com.ralnoro.risk.modimp.util;

import edu.umd.cs.findbugs.annotations.NonNull;

public class ImplementationRestUtils {

   @NonNull
   public static String getRestPath(@NonNull String resource, int parameter) {
      return resource + "/" + parameter; //$NON-NLS-1$
   }

   @NonNull
   public static String getRestPath(@NonNull String resource) {
      return resource;
   }

}
