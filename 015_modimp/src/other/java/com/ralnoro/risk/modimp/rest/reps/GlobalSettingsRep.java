/*
 * Bean carrying application-wide settings to clients: a SAS Studio URL, a root directory and a
 * list of modeling system sources, each with a getter and a setter that do no checks.
 */
package com.ralnoro.risk.modimp.rest.reps;

import java.util.List;

public class GlobalSettingsRep  {
   /**
    * Vendor media type string that names this representation in HTTP content headers.
    */
   public static final String MEDIA_TYPE = "application/vnd.sas.modimp.rest.global.settings";
   
   private String sasStudioUrl;
   private String mipRootDirectory;
   private List<String> modelingSystemSources;
      
   public String getSasStudioUrl() {
      return sasStudioUrl;
   }

   public void setSasStudioUrl(final String sasStudioUrl) {
      this.sasStudioUrl = sasStudioUrl;
   }
   
   public String getMipRootDirectory() {
      return mipRootDirectory;
   }

   public void setMipRootDirectory(final String mipRootDirectory) {
      this.mipRootDirectory = mipRootDirectory;
   }

   public List<String> getModelingSystemSources() {
      return this.modelingSystemSources;
   }

   public void setModelingSystemSources(final List<String> modelingSystemSources) {
      this.modelingSystemSources = modelingSystemSources;
   }
}
