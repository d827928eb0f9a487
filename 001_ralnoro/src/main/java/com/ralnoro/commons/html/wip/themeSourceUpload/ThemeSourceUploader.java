/*
 * Looks up a theme service bean from the running web application, reads the application's
 * sap-ui-version.json to find which UI libraries ship a themes-source-combined.zip, asks the
 * service which of those it still needs, and uploads each needed zip as bytes. run is the
 * scheduled entry point: it sets the servlet context and service, then calls upload, which goes
 * through checkThemeVersions, getThemeZipURL and uploadThemeSource in that order. The servlet
 * context field is set in run and read by the helper methods, so they only work after run has
 * assigned it. When an upload pass returns normally, run cancels the scheduled future and the
 * repeating task stops.
 */
package com.ralnoro.commons.html.wip.themeSourceUpload;

import com.ralnoro.commons.html.wip.services.WIPThemeServiceInterface;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class ThemeSourceUploader implements Runnable {
    private static Logger logger = Logger.getLogger(ThemeSourceUploader.class);
    private WIPThemeServiceInterface themeService;
    /**
     * Handle of this task's own repeating schedule, supplied after scheduling through
     * setScheduledFuture; run cancels it once an upload pass has finished.
     */
    private ScheduledFuture future;
    private ServletContext sc;
    /**
     * Servlet-context path under which sap-ui-version.json and the library folders are looked up,
     * for example "resources".
     */
    private String sourceBase;
        
    public void run() {
        logger.debug("trying to find theme service");
        
        try {
            // Any failure in this block, including a missing application context, lands in the
            // outer catch and is only logged, so the next scheduled run tries again.
            WebApplicationContext wac = ContextLoader.getCurrentWebApplicationContext();
            sc = wac.getServletContext();

            try {
            themeService = wac.getBean("htmlThemeServiceDiscovered", WIPThemeServiceInterface.class);
            } catch(Exception e) {
                e.printStackTrace();
            }
            // Returning without cancelling leaves the schedule running, so the lookup is retried
            // on each period until the bean appears.
            if (themeService == null) {
                logger.debug("failed to find htmlThemeService");
                return;
            }
            upload();
            // Reached only when upload returns normally; an HttpClientErrorException rethrown by
            // upload skips this line and the task keeps repeating.
            future.cancel(true);
            

        } catch (Exception e) {
            e.printStackTrace();
            logger.debug("failed to find theme service");
        }
    }

    public void setScheduledFuture(ScheduledFuture future) {
        this.future = future;
    }


    public ThemeSourceUploader(String sourceBase) {
        this.sourceBase = sourceBase;
    }

    private void upload() {
        logger.debug("the theme source uploader ran");
        try {
            List<ThemeContent> neededThemes = checkThemeVersions();
            logger.debug("neededThemes: " + neededThemes);
            // Null means there is no version file, no library has a zip, or the service returned
            // null; in each of these cases nothing is uploaded.
            if (neededThemes != null) {
                for(ThemeContent library : neededThemes) {
                    uploadThemeSource(library.getName(), library.getVersion());
                }
            }
        } catch(HttpClientErrorException e) {
            logger.warn(e.getMessage());
            throw e;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads and uploads themes source files
     */
    private void uploadThemeSource(String libraryName, String libraryVersion) {

        logger.info(String.format("Uploading combined zip for library '%s'", libraryName));
        ByteArrayOutputStream ba = null;
        InputStream in = null;
        byte[] fileContents = null;
        try {
            URL themeZipURL = getThemeZipURL(libraryName);

            if (themeZipURL == null) {
                //no zip resource for this library, so the upload is skipped
                return;
            }

            in = themeZipURL.openStream();
            ba = new ByteArrayOutputStream();

            // The whole zip is buffered in memory, copied in 2048-byte chunks until read returns
            // -1 at end of stream.
            byte[] buffer = new byte[2048];
            int size;
            while ((size = in.read(buffer, 0, buffer.length)) != -1) {
                ba.write(buffer, 0, size);
            }
            fileContents = ba.toByteArray();

        } catch(IOException io) {
            logger.error(String.format("Exception occurred uploading a zip file. '%s'", io));
        } finally {
            try {
                //Be sure to clean up any streams
                if (ba != null) ba.close();
                if (in != null) in.close();
            } catch (IOException io) { }
        }
        
        // fileContents stays null when reading failed at any point, so a partly read zip is never
        // sent.
        if (fileContents != null) {
            themeService.uploadZip(fileContents, libraryName, libraryVersion);
        }

    }


    /**
     * Determines theme libraries need to be fetched according to versions.
     * Gathers data needed in preparation to upload theme source.
     */
    private List<ThemeContent> checkThemeVersions() throws Exception {
        logger.debug("checkThemeVersions");
        // With the base "resources" this is resources/sap-ui-version.json, read through the
        // servlet context rather than the file system.
        String path = sourceBase + "/" + "sap-ui-version.json";
        StringBuilder responseStrBuilder = new StringBuilder();
        org.json.JSONObject jsonObject;
        InputStream in = sc.getResourceAsStream(path);
        BufferedReader streamReader = null;

        //The sap-ui-version file does not exist for the application
        if (in == null) {
            logger.error("Failed to locate sap-ui-version.json while attempting to load application theme content.");
            return null;
        }
        logger.debug("reading sap-ui-version.json");
        try {
            streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String inputStr;
            // Lines are joined with no separator; JSON treats line breaks between tokens only as
            // whitespace, so the parsed result is the same.
            while((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr);
            streamReader.close();
            in.close();
        } catch (IOException e) {
            logger.error(String.format("Exception occurred loading sap-ui-version.json while attempting to load application theme content. '%s'", e));
        } finally {
            try { 
                //Be sure to clean up any streams
                if (in!= null) in.close();
                if (streamReader!= null) streamReader.close();
            } catch (IOException e) {}
        }
        // If reading failed, the builder holds partial text or none and parsing throws; that
        // exception passes up to upload, which prints it.
        jsonObject = new JSONObject(responseStrBuilder.toString());
        JSONArray libraries = jsonObject.getJSONArray("libraries");
        List<ThemeContent> validLibraries = new ArrayList<ThemeContent>();
        logger.debug("building library list");
        // Each library entry needs name and version strings, and it is kept only when its combined
        // theme zip resource exists.
        for (int i = 0; i < libraries.length(); i++) {
            JSONObject libraryJSON = libraries.getJSONObject(i);
            try {
                URL themeZip = getThemeZipURL(libraryJSON.getString("name"));
                if (themeZip == null) {
                    themeZip = getThemeZipURL(libraryJSON.getString("name"));
                }
                logger.debug("theme zip: " + themeZip);
                if (themeZip != null) {
                    ThemeContent tc = new ThemeContent();
                    tc.setVersion(libraryJSON.getString("version"));
                    tc.setName(libraryJSON.getString("name"));
                    validLibraries.add(tc);
                } else {
                    logger.debug(String.format("no zip found for '%s'", libraryJSON.getString("name")));
                }
            } catch(MalformedURLException mue) {
                logger.error(String.format("Failed to load zip URL for '%s'.", libraryJSON.getString("name")));
            }
        }
        if (validLibraries.size() > 0) {
            logger.debug("validLibraries");
            try {
                logger.debug("about to call check versions");
                // The service receives every library that has a zip and returns the ones it wants
                // uploaded; an HttpClientErrorException from it is logged and rethrown to upload.
                List<ThemeContent> neededLibraries = themeService.checkVersions(validLibraries, false);
                logger.debug("got libraries back: " + neededLibraries);
                return neededLibraries;
            } catch(HttpClientErrorException e) {
                logger.debug("HttpClientErrorException: " + e);
                throw e;
            }
        } else {
            logger.info("No valid theme library zips found.");
        }
        return null;
    }

    /**
     * Gets the URL of the zip file specified by libraryName
     */
    private URL getThemeZipURL(String libraryName) throws MalformedURLException {
        logger.debug("getThemeZipURL");
        // Dots in the library name become path separators, and the replacement is escaped so that
        // a backslash separator stays literal in replaceAll. Example: name sap.m with base
        // resources, where the separator is /, gives resources/sap/m/themes-source-combined.zip.
        String libraryPath = libraryName.replaceAll("\\.", "\\" + File.separator);
        String zipName = "themes-source-combined.zip";
        
        // getResource returns null when the servlet context has no such resource, and callers
        // treat that as no zip for the library.
        return sc.getResource(sourceBase + File.separator + libraryPath + File.separator + zipName);
    }
}
