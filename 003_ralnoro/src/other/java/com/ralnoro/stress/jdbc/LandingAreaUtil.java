package com.ralnoro.stress.jdbc;

import com.ralnoro.risk.common.mva.ConfiguredMvaConnectionFactory;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.services.IServerFileService;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.svcs.workspace.client.LanguageServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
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
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.mutable.MutableInt;

/**
 * contains various static utility methods to help with processing landing area items
 */
public class LandingAreaUtil {

	/** the content type for EBA Reports */
	public final static String EBA_CONTENT_TYPE = "EBAREPCNT";
	
	/**
	 * Lazily filled by loadSSRInfo and never reset, so the first values found, from system
	 * properties or SSR_CONF.CONTENT_META, stay for the life of the class.
	 */
	private static volatile String taxonomyDir = null;
	private static volatile String landingLibref = null;
	private static volatile String landingDir = null;
	private static volatile String publishDir = null;
	
	/**
	 * Assigns the fixed libref rfwuser to dir on every call, so a later call with another
	 * directory re-points references returned earlier. Returns "rfwuser." + dsName, e.g.
	 * "rfwuser.cells" for dsName "cells".
	 */
	public static String getDsLibMem(SASCodeExecutorCapture sas, String dsName, String dir) throws Exception {
		String libref = "rfwuser";

		String code = "libname " + libref + " \"" + dir + "\";";

		sas.execute(code);

		return libref + "." + dsName;
	}
	
	/**
	 * get the server file based on the "file id" - {12345}: (12345 being the taxonomy pack key) + the natural path,
	 * encoded using Base64.encodeBase64URLSafeString
	 * @param laFileId {12345}: (12345 being the taxonomy pack key) + the natural path, encoded
	 * using Base64.encodeBase64URLSafeString
	 * @param taxPackKey optional holder that receives the taxonomy pack key
	 * @return the server file
	 */
	public static ServerFile getServerFile(String laFileId, MutableInt...taxPackKey) {
		try {
			// The decoded id looks like "{12345}:a/b.sas7bdat". If "}:" is missing, idx is -1 and
			// the substring calls below throw, which is wrapped in StressException.
			String surrogatePath = new String(Base64.decodeBase64(laFileId.getBytes()), "UTF-8");
			int idx = surrogatePath.indexOf("}:");
			
			// get the taxonomy key
			if (taxPackKey.length == 1) {
				// Characters 1 to idx are the digits between the braces: "{12345}:" gives 12345.
				// Only a holder array of exactly one element is filled; any other length is
				// ignored.
				taxPackKey[0].setValue(Integer.parseInt(surrogatePath.substring(1, idx)));
			}
			
			// natural path
			laFileId = Base64.encodeBase64URLSafeString(surrogatePath.substring(idx + 2).getBytes("UTF-8"));
		} catch (Exception e) {
			throw new StressException(e);
		}
		
		IServerFileService serverFileService = (IServerFileService) BeanGetter.getBean("fileService");
		return serverFileService.getFile(laFileId, AppSettings.AppDir.landing_area);
	}
	
	/**
	 * set the file id on the server file
	 * @param file the server file
	 * @param taxPackKey the taxonomy pack key
	 */
	public static void setLandingAreaFileId(ServerFile file, int taxPackKey) {
		try {
			// Reverses getServerFile: "{" + key + "}:" + path, URL-safe Base64 encoded, so the id
			// round-trips to the same key and path.
			file.setId(Base64.encodeBase64URLSafeString(("{" + taxPackKey + "}:" + file.getTypelessSurrogatePath()).getBytes("UTF-8")));
		} catch (Exception e) {
			throw new StressException(e);
		}
	}
	
	/**
	 * get the landing area libref
	 * @return the landing area libref
	 */
	public static String getLandingLibref() {
		// A null after loading means neither the system properties nor the CONTENT_META row
		// supplied a value.
		if (landingLibref == null) {
			loadSSRInfo();
		}
		
		if (landingLibref == null) {
			throw new StressException("services.taxonomy.content.meta.error.txt");
		}
		
		return landingLibref;
	}
	
	/**
	 * get the landing area directory
	 * @param isUser if true, a sub directory for the user is appended to the landing directory
	 * @return the landing area directory
	 */
	public static String getLandingDir(boolean isUser) {
		if (landingDir == null) {
			loadSSRInfo();
		}
		
		if (landingDir == null) {
			throw new StressException("services.taxonomy.content.meta.error.txt");
		}
		
		String fullLandingDir = landingDir;
		if (isUser) {
			// The per-user directory is the landing directory plus the name from getUserName, e.g.
			// "/la" + "/jdoe" for the user "JDoe@corp".
			fullLandingDir +=  File.separator + getUserName();
		}
		
		return fullLandingDir;
	}
	
	/**
	 * get the current user name in all lowercase and if in form of name@domain, only returns the first part
	 * @return the current user name in all lowercase and if in form of name@domain, only returns the first part
	 */
	public static String getUserName() {
		// Lowercased before cutting at '@', so "JDoe@corp" becomes "jdoe"; a name without '@' is
		// only lowercased.
		String name =  RiskSessionHolder.getSession().getUser().getName().toLowerCase();
		int idx = name.indexOf('@');
		if (idx != -1) {
			name = name.substring(0, idx);
		}
		
		return name;
	}
	
	/**
	 * get the taxonomy package directory 
	 * @return the taxonomy package directory 
	 */
	public static String getTaxonomyDir() {
		if (taxonomyDir == null) {
			loadSSRInfo();
		}
		
		if (taxonomyDir == null) {
			throw new StressException("services.taxonomy.content.meta.error.txt");
		}
		
		return taxonomyDir;
	}
	
	/**
	 * get the publish directory
	 * @return the publish directory
	 */
	public static String getPublishDir() {
		if (publishDir == null) {
			loadSSRInfo();
		}
		
		if (publishDir == null) {
			throw new StressException("services.taxonomy.content.meta.error.txt");
		}
		
		return publishDir;
	}
	
	/**
	 * gets the optional overriding map from "taxonomy xbrl report code" -> sheet code -> override sheet code from the
	 * taxonomy package directory file:
	 * 
	 * override_rpt_sheet_codes.csv. if this file does not exist, null is returned
	 * @return the optional overriding
	 * @throws IOException exception
	 */
	public static Map<String, Map<String, String>> getReportMaps() throws IOException {
		// Stays null, rather than empty, when the file is missing or has no valid row; callers
		// must handle null.
		Map<String, Map<String, String>> reportToMaps = null;
		
		String fqPath = getTaxonomyDir() + File.separator + "override_rpt_sheet_codes.csv";
		InputStream inStream = null;
		BufferedInputStream bis = null;
		FileLoader.CSVFileResultSet rs = null;
		
		try {
			File file = new File(fqPath);
			if (file.exists()) {
				inStream = new FileInputStream(file);
				bis = new BufferedInputStream(inStream);
				rs = new FileLoader.CSVFileResultSet(bis);
		
				// now add all valid rows
				while (rs.next()) {
					String report = rs.getString("XBRL_FILING_IND_CD");
					// Report and sheet codes are trimmed and lowercased so lookups do not depend
					// on case. The override code is only trimmed, so its case is kept.
					if (report == null || (report = report.trim().toLowerCase()).isEmpty()) {
						continue;
					}
					
					String sheetCode = rs.getString("SHEET_CD");
					String overrideSheetCode = rs.getString("OVERRIDE_SHEET_CD");
					// Rows missing any of the three codes are skipped. A later row with the same
					// report and sheet code replaces the earlier override.
					if (sheetCode == null || (sheetCode = sheetCode.trim().toLowerCase()).isEmpty() ||
							overrideSheetCode == null || (overrideSheetCode = overrideSheetCode.trim()).isEmpty()) {
						continue;
					}
					
					// ok to put in map
					
					// create main map if needed
					if (reportToMaps == null) {
						reportToMaps = new HashMap<String, Map<String,String>>();
					}
					
					// create sub map if needed
					Map<String, String> maps = null;
					if ((maps = reportToMaps.get(report)) == null) {
						// does not exist, add new one
						reportToMaps.put(report, maps = new HashMap<String, String>());
					}
					
					// add to
					maps.put(sheetCode, overrideSheetCode);
				}
			}
		} finally {
			// Closed in reverse order of opening. A close that throws stops the later closes and
			// hides any exception raised earlier.
			if (rs != null) {
				rs.close();
			}
			
			if (bis != null) {
				bis.close();
			}
			
			if (inStream != null) {
				inStream.close();
			}
		}
		
		return reportToMaps;
	}
	
	/**
	 * load the ssr info - thread safe
	 */
	private synchronized static void loadSSRInfo() {
		// The libref defaults to "landing" when it is not yet set and no CONTENT_META row
		// supplies it.
		// System properties take priority; each directory is filled from the database only if its
		// property is unset.
		if(landingDir==null)
			landingDir = System.getProperty("landing.dir");
		if(taxonomyDir==null)
			taxonomyDir = System.getProperty("taxonomy.dir");
		if(publishDir==null)
			publishDir = System.getProperty("publish.dir");
		
		// Only when all three directories come from system properties is the workspace and JDBC
		// connection skipped.
		if(landingDir!=null && taxonomyDir!=null && publishDir!=null)
		{
			//info was found so there is nothing
			//more to retrieve
			if (landingLibref == null) {
				landingLibref = "landing";
			}
			return;
		}
		Connection c = null;
		Statement s = null;
		try{
			ConfiguredMvaConnectionFactory<WorkspaceServiceInterface> workspaceFactory =
					(ConfiguredMvaConnectionFactory<WorkspaceServiceInterface>)
					BeanGetter.getBean("sessionCachedMvaConnectionFactory");

			WorkspaceServiceInterface workspace = workspaceFactory.connect(RiskSessionHolder.getSession());
			
			
			SessionCachedJdbcConnectionFactory jdbcConFactory = 
					(SessionCachedJdbcConnectionFactory) BeanGetter.getBean("sessionCachedJdbcConnectionFactory"); 
			
			
			Properties p = new Properties();
			c= jdbcConFactory.connect(workspace,p);
		
			s = c.createStatement();
			
			
			String ssrConfDir = null;
			// The SSR_CONF library is only assigned when a libname is configured. Otherwise the
			// query below relies on SSR_CONF already being assigned in the session.
			try {
				ssrConfDir = AppSettings.getSSRConfLibname();
			} catch (StressException e) {
				//ok - libname is optional
			}

			if (ssrConfDir != null) {
				SubmitType submitType = new SubmitType();
				LanguageServiceInterface lsi = workspace.getLanguageService(null);
				submitType.setSourceLine("libname SSR_CONF \"" + ssrConfDir + "\";");
				lsi.submit(submitType);	
			}
			
			// Only the first matching row is used. If there is none, the directories stay null and
			// the getters throw.
			ResultSet rs = s.executeQuery("select * from SSR_CONF.CONTENT_META where content_type = '" + EBA_CONTENT_TYPE + "';");
			if (rs.next()) {
				// trim() throws if a column is null, and that exception is wrapped as a
				// StressException.
				landingLibref = rs.getString("LA_LIBREF").trim();
				if(LandingAreaUtil.landingDir==null)
				{
					//set only if not set
					LandingAreaUtil.landingDir = rs.getString("LA_LIB_PATH").trim();
				}
				if(LandingAreaUtil.taxonomyDir==null)
				{
					//set only if not set
					LandingAreaUtil.taxonomyDir = rs.getString("TAXONOMY_PATH").trim();
				}
				if(LandingAreaUtil.publishDir==null)
				{
					//set only if not set
					LandingAreaUtil.publishDir = rs.getString("REPORT_PATH").trim();
				}
			} else if (landingLibref == null) {
				landingLibref = "landing";
			}
		} catch (Exception e) {
			throw new StressException(e);
		} finally {
			// The ResultSet is not closed here explicitly; it is released when the statement
			// closes. Close failures are ignored, so they never hide the outcome of the load.
			try {
				if (s != null) {
					s.close();
				}
				
				if (c != null) {
					c.close();
				}
			} catch (SQLException e) {
				// don't care
			}
		}
	}
}
