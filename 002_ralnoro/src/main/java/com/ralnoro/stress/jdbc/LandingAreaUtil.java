/*
 * Resolves where landing data, taxonomy files and published reports live, and the landing-area
 * library reference. Static fields cache those values and are filled lazily by a synchronized
 * loader that reads system properties first and then a metadata row over the session's JDBC
 * connection. The class also builds and parses landing-area file ids, which wrap a taxonomy
 * package key and a surrogate path in base64. It also reads two optional CSV override files from
 * the taxonomy directory into nested maps. Each getter calls the loader again while its value is
 * still null, so a failed lookup is retried on the next call.
 */
package com.ralnoro.stress.jdbc;

import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.services.IWorkspaceService;
import com.ralnoro.stress.rest.services.PackageService;
import com.ralnoro.stress.rest.services.ServerFileService;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.svcs.workspace.client.LanguageServiceInterface;
import com.ralnoro.svcs.workspace.client.types.SubmitType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LandingAreaUtil
{
    public static final String EBA_CONTENT_TYPE = "EBAREPCNT";

    public static final String SHEET_CODES_OVERRIDES_FILE = "override_rpt_sheet_codes.csv";

    public static final String TEMPLATES_OVERRIDES_FILE = "override_rpt_templates.csv";
    


    /**
     * Log entries go under the PackageService logger category, not under this class's name.
     */
    private static final Log log = LogFactory.getLog(PackageService.class);

    /**
     * Null means not yet resolved. Only loadSSRInfo assigns these fields, while the getters read
     * them without locking.
     */
    private static String taxonomyDir = null, landingLibref = null, landingDir = null, publishDir = null;

    /**
     * Assigns the fixed libref rfwuser to dir and returns a two-level data set name. For example,
     * dsName "cells" with dir "/data/x" submits libname rfwuser "/data/x"; and returns
     * "rfwuser.cells". Every call reassigns the same libref, so names returned earlier resolve
     * against the latest directory.
     */
    public static String getDsLibMem(SASCodeExecutorCapture sas, String dsName, String dir) throws Exception
    {
        String libref = "rfwuser";
        String code = "libname " + libref + " \"" + dir + "\";";

        sas.execute(code);

        return "rfwuser." + dsName;
    }
 
    /**
     * Reverses setLandingAreaFileId. The decoded text has the form "{key}:path", and idx points at
     * the closing brace. For "{12}:a/b.csv", idx is 3, so the key parsed from between the brace
     * and idx is 12. The path "a/b.csv" is re-encoded URL-safe and looked up in the landing_area
     * directory. The key is written back only when exactly one holder is passed. Decoding or parse
     * failures surface as StressException.
     */
    public static ServerFile getServerFile(String laFileId, MutableInt... taxPackKey)
    {
        String fileId;

        try
        {
            String surrogatePath = new String(Base64.decodeBase64(laFileId.getBytes()), "UTF-8");
            int idx = surrogatePath.indexOf("}:");

            if (taxPackKey.length == 1)
            {
                taxPackKey[0].setValue(Integer.parseInt(surrogatePath.substring(1, idx)));
            }

            fileId = Base64.encodeBase64URLSafeString(surrogatePath.substring(idx + 2).getBytes("UTF-8"));
        }
        catch (Exception e)
        {
            throw new StressException(e);
        }

        return ServerFileService.serverFileService.getFile(fileId, AppSettings.AppDir.landing_area);
    }

    public static void setLandingAreaFileId(ServerFile file, int taxPackKey)
    {
        try
        {
            // Prefixes the surrogate path with "{key}:" and encodes it with URL-safe base64,
            // giving the id that getServerFile splits back into key and path.
            file.setId(Base64.encodeBase64URLSafeString(("{" + taxPackKey + "}:" + file.getTypelessSurrogatePath()).getBytes("UTF-8")));
        }
        catch (Exception e)
        {
            throw new StressException(e);
        }
    }

    /**
     * Loads lazily on first use. If the value is still null after loading, the getter logs an
     * error and returns null, so callers must handle null. The three directory getters below
     * follow the same pattern.
     */
    public static String getLandingLibref()
    {
        if (landingLibref == null)
        {
            loadSSRInfo();
        }

        if (landingLibref == null)
        {
            log.error(I18NResolver.getText("services.taxonomy.content.meta.error.txt",  Locale.getDefault()));
        }

        return landingLibref;
    }

    public static String getLandingDir()
    {
        if (landingDir == null)
        {
            loadSSRInfo();
        }

        if (landingDir == null)
        {
            log.error(I18NResolver.getText("services.taxonomy.content.meta.error.txt",  Locale.getDefault()));
        }

        return landingDir;
    }

    /**
     * Both override CSVs read by getReportMaps and getTemplateMaps are looked up in this
     * directory.
     */
    public static String getTaxonomyDir()
    {
        if (taxonomyDir == null)
        {
            loadSSRInfo();
        }

        if (taxonomyDir == null)
        {
            log.error(I18NResolver.getText("services.taxonomy.content.meta.error.txt",  Locale.getDefault()));
        }

        return taxonomyDir;
    }

    /**
     * Comes from the publish.dir property or, failing that, the REPORT_PATH metadata column.
     */
    public static String getPublishDir()
    {
        if (publishDir == null)
        {
            loadSSRInfo();
        }

        if (publishDir == null)
        {
            log.error(I18NResolver.getText("services.taxonomy.content.meta.error.txt",  Locale.getDefault()));
        }

        return publishDir;
    }

    /**
     * Maps each report code to its sheet-code overrides. Report and sheet codes are trimmed and
     * lowercased, while the override is only trimmed, so its case is kept. A row " FINREP "," F01
     * "," F1X " becomes {"finrep": {"f01": "F1X"}}. Rows with a blank field are skipped, and a
     * repeated report/sheet pair keeps the last row. Unlike getTemplateMaps, this returns null
     * when the file is absent or has no usable row.
     */
    public static  Map<String, Map<String, String>>  getReportMaps() throws IOException
    {
        Map<String, Map<String, String>>  reportToMaps=null;
        Map<String, String>  maps;
        
        String report, sheetCode,  overrideSheetCode;
        
        InputStream inStream = null;
        BufferedInputStream bis = null;
        FileLoader.CSVFileResultSet rs = null;
        File file = null;
     

        String dir = getTaxonomyDir();

        try
        {
            if (ServerFileService.serverFileService.exists(dir, SHEET_CODES_OVERRIDES_FILE))
            {
                // The server-tier file is copied to a local mid-tier file for reading. The finally
                // block deletes that copy.
                file = ServerFileService.serverFileService.copyServerTierFileToMidTier(dir, SHEET_CODES_OVERRIDES_FILE);

                inStream = new FileInputStream(file);
                bis = new BufferedInputStream(inStream);
               
                rs = new FileLoader.CSVFileResultSet(bis);
                while (rs.next())
                {
                    report = rs.getString("XBRL_FILING_IND_CD");
                    if (report == null || (report = report.trim().toLowerCase()).isEmpty())
                    {
                        continue;
                    }

                    sheetCode = rs.getString("SHEET_CD");
                    overrideSheetCode = rs.getString("OVERRIDE_SHEET_CD");
                    if (sheetCode == null || (sheetCode = sheetCode.trim().toLowerCase()).isEmpty()
                        || overrideSheetCode == null || (overrideSheetCode = overrideSheetCode.trim()).isEmpty())
                    {
                        continue;
                    }
                    
                    // The outer map is created only once a valid row is found, which is why the
                    // result stays null for an empty file.
                    if(reportToMaps == null)
                    {
                        reportToMaps   = new HashMap<String, Map<String, String>>();
                    }
                    if ((maps = reportToMaps.get(report)) == null)
                    {
                        reportToMaps.put(report, maps = new HashMap<String, String>());
                    }

                    maps.put(sheetCode, overrideSheetCode);
                }
            }

        }
        finally
        {
            if (rs != null)
            {
                rs.close();
            }

            if (bis != null)
            {
                bis.close();
            }

            if (inStream != null)
            {
                inStream.close();
            }

            if (file != null)
            {
                file.delete();
            }
        }

        return reportToMaps;
    }
    
    /**
     * Maps taxonomy code to module code to a set of template codes, all trimmed and lowercased.
     * The rows "T1,M1,A" and "t1,m1,a " both yield {"t1": {"m1": ["a"]}}, since the set absorbs
     * duplicates. The result is never null; it is empty when the file is absent.
     */
    public static  Map<String, Map<String, Set<String>>> getTemplateMaps() throws IOException
    {
        Map<String, Map<String, Set<String>>>  tempMaps=new HashMap<String, Map<String, Set<String>>>();
        
        Map<String, Set<String>>  modMaps;
        Set<String> tempSet;
         
        String taxCd,  modCd, tempCd;
        
        InputStream inStream = null;
        BufferedInputStream bis = null;
        FileLoader.CSVFileResultSet rs = null;
        File file = null;
     

        String dir = getTaxonomyDir();

        try
        {
            if (ServerFileService.serverFileService.exists(dir, TEMPLATES_OVERRIDES_FILE))
            {
                file = ServerFileService.serverFileService.copyServerTierFileToMidTier(dir, TEMPLATES_OVERRIDES_FILE);

                inStream = new FileInputStream(file);
                bis = new BufferedInputStream(inStream);
               
                rs = new FileLoader.CSVFileResultSet(bis);
                while (rs.next())
                {
                    taxCd = rs.getString("TAXONOMY_CD");
                    if (taxCd == null || (taxCd = taxCd.trim().toLowerCase()).isEmpty())
                    {
                        continue;
                    }

                    modCd = rs.getString("MODULE_CD");                    
                    if (modCd == null || (modCd = modCd.trim().toLowerCase()).isEmpty())
                    {
                        continue;
                    }

                    tempCd = rs.getString("TEMPLATE_CD");
                    if (tempCd == null || (tempCd = tempCd.toLowerCase().trim()).isEmpty())
                    {
                        continue;
                    }
                    
                    if ((modMaps = tempMaps.get(taxCd)) == null)
                    {
                        tempMaps.put(taxCd, modMaps = new HashMap<String, Set<String>>());
                    }

                    if ((tempSet = modMaps.get(modCd)) == null)
                    {
                        modMaps.put(modCd, tempSet = new HashSet<String>());
                    }
                    
                    tempSet.add(tempCd);
                    
                }
            }

        }
        finally
        {
            if (rs != null)
            {
                rs.close();
            }

            if (bis != null)
            {
                bis.close();
            }

            if (inStream != null)
            {
                inStream.close();
            }

            if (file != null)
            {
                file.delete();
            }
        }

        return tempMaps;
    }

    /**
     * Synchronized so concurrent first calls do not query together. The libref defaults to
     * "landing" when not yet set and is overwritten only when a metadata row is found. System properties
     * take precedence over the database row for every directory.
     */
    private static synchronized void loadSSRInfo()
    {
        if (landingLibref == null)
        {
            landingLibref = "landing";
        }

        if (landingDir == null)
        {
            landingDir = System.getProperty("landing.dir");
        }

        if (taxonomyDir == null)
        {
            taxonomyDir = System.getProperty("taxonomy.dir");
        }

        if (publishDir == null)
        {
            publishDir = System.getProperty("publish.dir");
        }

        // The metadata query runs only while some directory is still missing. When all three
        // properties are set, the libref keeps its default "landing".
        if (landingDir == null || taxonomyDir == null || publishDir == null)
        {
            Connection c = null;
            Statement s = null;

            try
            {
                IWorkspaceService ws = (IWorkspaceService)BeanGetter.getBean("rfwWorkspaceService");

                c = ws.getSessionCachedJdbcConnection();

                s = c.createStatement();

                String ssrConfDir = null;

                // If no SSR configuration libname is available, the query still runs without first
                // submitting the libname statement.
                try
                {
                    ssrConfDir = AppSettings.getSSRConfLibname();
                }
                catch (StressException e)
                {
                }

                if (ssrConfDir != null)
                {
                    // The libname is submitted through the session workspace's language service
                    // before the query that reads SSR_CONF.CONTENT_META.
                    SubmitType submitType = new SubmitType();
                    LanguageServiceInterface lsi = ws.getSessionCachedWorkspace().getLanguageService(null);

                    submitType.setSourceLine("libname SSR_CONF \"" + ssrConfDir + "\";");

                    lsi.submit(submitType);
                }

                ResultSet rs = s.executeQuery("select * from SSR_CONF.CONTENT_META where content_type = '" + LandingAreaUtil.EBA_CONTENT_TYPE + "';");

                // Only the first matching row is used. LA_LIBREF always replaces the default,
                // while each directory is taken from the row only if no system property supplied
                // it. A null column makes trim throw. The catch below logs that, and any fields
                // already assigned are kept.
                if (rs.next())
                {
                    landingLibref = rs.getString("LA_LIBREF").trim();

                    if (landingDir == null)
                    {
                        landingDir = rs.getString("LA_LIB_PATH").trim();
                    }

                    if (taxonomyDir == null)
                    {
                        taxonomyDir = rs.getString("TAXONOMY_PATH").trim();
                    }

                    if (publishDir == null)
                    {
                        publishDir = rs.getString("REPORT_PATH").trim();
                    }
                }
            }
            catch (Exception e)
            {
                log.error(I18NResolver.getText("services.taxonomy.content.meta.error.txt",  Locale.getDefault()), e);
            }
            finally
            {
                // Errors while closing are ignored, so they cannot hide the outcome of the lookup.
                try
                {
                    if (s != null)
                    {
                        s.close();
                    }

                    if (c != null)
                    {
                        c.close();
                    }
                }
                catch (SQLException e)
                {
                }
            }
        }
    }
}
