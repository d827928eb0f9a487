package com.ralnoro.stress.rest.services.archive;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.MvaJdbcDataSource;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.DimensionCategory;
import com.ralnoro.stress.config.bean.DimensionCrossing;
import com.ralnoro.stress.config.bean.DimensionCrossingMember;
import com.ralnoro.stress.config.bean.DimensionCrossingMemberSet;
import com.ralnoro.stress.config.bean.DimensionCrossingSet;
import com.ralnoro.stress.config.bean.DimensionLevel;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectIteration;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetDefinition;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.config.bean.UserOwnedObject;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.jdbc.mapper.DataPointValueMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.process.bean.ProcessDefinition;
import com.ralnoro.stress.rest.reps.ArchFileMetaPersisted;
import com.ralnoro.stress.rest.reps.ArchObj;
import com.ralnoro.stress.rest.reps.ArchiveImportResponse;
import com.ralnoro.stress.rest.reps.ArchiveMetaDetailed;
import com.ralnoro.stress.rest.reps.ArchiveObjects;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.rest.services.ArchiveService;
import com.ralnoro.stress.rest.services.BaseService;
import com.ralnoro.stress.rest.services.ConfigService;
import com.ralnoro.stress.rest.services.DataLoadService;
import com.ralnoro.stress.rest.services.DimensionCrossingService;
import com.ralnoro.stress.rest.services.HierarchyService;
import com.ralnoro.stress.rest.services.ModelGroupMgmtService;
import com.ralnoro.stress.rest.services.ModelMgmtService;
import com.ralnoro.stress.rest.services.ProcessOrchestrationService;
import com.ralnoro.stress.rest.services.ScriptService;
import com.ralnoro.stress.rest.services.ServerFileService;
import com.ralnoro.stress.rest.services.event.DataLoadEventDetail;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.stress.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Instances are single-use: fields such as importResponse, inidOrderToImport and the id maps are
 * filled during one listing or import and are never reset, which is why every public entry point
 * creates its own instance.
 */
public class ArchiveImporter {
	/**
	 * Suffixes that sort a model's extracted inner files in importModel: .sas7bdat and .sas files
	 * are copied to the work directory, .csv files are dropped from the list unused.
	 */
	private static final String FT_CSV = ".csv";
	private static final String FT_SAS7BDAT = ".sas7bdat";
	private static final String FT_SAS = ".sas";
	/**
	 * Charset name used for zip entry names, JSON attribute files, CSV data files and the stored
	 * log bytes.
	 */
	private static final String UTF_8 = "utf-8";
	
	private static final Log logger = LogFactory.getLog(ArchiveImporter.class);



	/**
	 * Resolved from the stressDataSource bean in the constructor; every SQL statement in this
	 * class runs through jdbcTemplate built on it.
	 */
	private DataSource dataSource;
	private JdbcTemplate jdbcTemplate;
	/**
	 * Set by _importArchive before anything else runs; its importGlobalData option sends the
	 * global data file either to a standalone global load (True), into each imported project's
	 * current iteration (AsProjectData), or nowhere for any other value.
	 */
	private ArchiveService.ArchiveImportRequest importRequest;


	/**
	 * Accumulates log lines, diff messages and the created and reused object lists; importArchive
	 * returns this same object.
	 */
	private ArchiveImportResponse importResponse = new ArchiveImportResponse();
	private ObjectMapper objectMapper;

	/**
	 * Filled as each object is imported, including when an existing object is reused or found to
	 * differ, so later objects can look up the system id behind an archived inid; an object listed
	 * before something it depends on makes findOneDependentId throw.
	 */
	private Map<Integer, SystemId> importedInidToSystemId = new HashMap<Integer, SystemId>();

	/**
	 * Filled by importDim for every non-scenario dimension and read by importDimensionCrossing,
	 * which turns archived member line-item keys into member ids on this system.
	 */
	private Map<String, Integer> liKeyToDimMemberId = new HashMap<String, Integer>();
	/**
	 * Set by flushFilesToFilesystem; the per-object import methods remove entries from these lists
	 * as they read files, so after an object is imported its list is expected to be empty.
	 */
	private Map<Integer, List<ArchivedFile>> inidToFiles;
	/**
	 * Object inids in the order the archive lists them, with the global data inid appended last
	 * only when the request asks for a standalone global load.
	 */
	private List<Integer> inidOrderToImport = new ArrayList<Integer>();
	private Locale locale;
	/**
	 * One finder for the whole import, shared by every data chunk, so each row's period type and
	 * start date resolve to a TimePeriod id on this system.
	 */
	private TimePeriodFinder timePeriodFinder = new TimePeriodFinder();

	/**
	 * The archive's surrogate path or name, set in _importArchive and written into data load
	 * audits and their messages.
	 */
	private String from;

	/**
	 * Prefix for each object name listed under its type in the summary log.
	 */
	private static final String INDENT = "    ";

	//import result codes
	private static final int IMPORT_CREATED = 0;
	private static final int IMPORT_UPDATED = 1;
	private static final int IMPORT_REUSED = 2;
	/**
	 * Existing object whose attributes differ; importObject adds it to none of the response lists,
	 * and the difference is reported only through addDiffMsg.
	 */
	private static final int IMPORT_DIFFS = 3;
	
	
	/**
	 * Private so that imports and listings always run on a new instance; it binds the shared JSON
	 * mapper and a JdbcTemplate over the stressDataSource bean.
	 */
	private ArchiveImporter() {
		objectMapper = ArchUtils.getObjMapper();
		dataSource = (AtomikosNonXADataSourceBean)BeanGetter.getBean("stressDataSource");
		jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * Workgroup archives are located by their typeless surrogate path, all others by name among
	 * the current user's rows; the location is then stamped on the result so callers can tell the
	 * two apart.
	 */
	public static ArchiveMetaDetailed listArchiveContents(ArchiveID aid) throws Exception {
		ArchiveLocation location = aid.getLocation();
		ArchiveMetaDetailed out;
		
		if (location == ArchiveLocation.WorkgroupStorage) {
			out = new ArchiveImporter()._listWGArchiveContents(aid.getTypelessSurrogatePath());
		} else {
			out = new ArchiveImporter()._listDBArchiveContents(aid.getArchiveName());
		}
		out.metaBrief.location = location;
		return out;
	}
	

	/**
	 * Writes the archive blob and its import log blob to temp files so ArchiveReader can read
	 * both, and deletes whichever of them exist even when reading fails.
	 */
	private ArchiveMetaDetailed _listDBArchiveContents(String archiveName) throws Exception {
		File tempArchive = ArchUtils.createTempFileForBytes(getDBArchive(archiveName));
		File tempImportLog = ArchUtils.createTempFileForBytes(getDBImportLogArchive(archiveName));
		
		try {
			return new ArchiveReader().listArchiveContents(tempArchive, tempImportLog);
		} finally {
			if (tempArchive != null) tempArchive.delete();
			if (tempImportLog != null) tempImportLog.delete();
		}
	}


	/**
	 * The session user name, used as user_id for every per-user row read or written here.
	 */
	private static String getUserid() {
		return BaseService.getUserName();
	}


	/**
	 * Matches on exact user, name and Archive type; throws a StressException naming the archive
	 * and user when no row exists, and takes the first row when several match.
	 */
	private UserOwnedObject getDBArchive(String archiveName) {
		List<UserOwnedObject> objs = jdbcTemplate.query("select * from user_owned_object where user_id=? AND object_nm=? AND object_type_cd=?", 
				new UserOwnedObject.UserOwnedObjectMapper(),
				new Object[] {getUserid(), archiveName, ObjectType.Archive.name()});
		
		if (objs.size() == 0) throw new StressException("services.archive.private.user.archive.not.found.fmt.txt", 
		        new Object[] {archiveName, getUserid()});
		return objs.get(0);
	}

	/**
	 * Same lookup for the ArchiveImportLog type, except that a missing row returns null instead of
	 * throwing.
	 */
	private UserOwnedObject getDBImportLogArchive(String archiveName) {
		List<UserOwnedObject> objs = jdbcTemplate.query("select * from user_owned_object where user_id=? AND object_nm=? AND object_type_cd=?", 
				new UserOwnedObject.UserOwnedObjectMapper(),
				new Object[] {getUserid(), archiveName, ObjectType.ArchiveImportLog.name()});
		
		if (objs.size() == 0) return null;
		return objs.get(0);
	}


	

	
	/**
	 * Copies the zip from the server tier to a mid-tier temp file, reads it together with any
	 * stored import log, then sets workgroup and name from the two parts returned by
	 * Utils.splitFirstPathElement for the surrogate path.
	 */
	public ArchiveMetaDetailed _listWGArchiveContents(String tspToArchive) throws Exception {
		File tempArchive = copyZipToMidtier(tspToArchive);
		File tempImportLog = null;
		
		try {
			// Created inside the try block so that the copied archive is still deleted if fetching
			// or writing the log fails.
			tempImportLog = ArchUtils.createTempFileForBytes(getWGImportLogArchive(tspToArchive));
			ArchiveMetaDetailed out = new ArchiveReader().listArchiveContents(tempArchive, tempImportLog);
			String[] wgAndName = Utils.splitFirstPathElement(tspToArchive);
			out.metaBrief.location = ArchiveLocation.WorkgroupStorage;
			out.metaBrief.workgroup = wgAndName[0];
			out.metaBrief.name = wgAndName[1];
			return out;
		} finally {
			if (tempArchive != null) tempArchive.delete();
			if (tempImportLog != null) tempImportLog.delete();
		}
	}

	
	/**
	 * Workgroup import logs have no owning user, so they are matched by a null user_id and the
	 * surrogate path stored as the object name.
	 */
	private UserOwnedObject getWGImportLogArchive(String tspToArchive) {
		List<UserOwnedObject> objs = jdbcTemplate.query("select * from user_owned_object where user_id is null AND object_nm=? AND object_type_cd=?", 
				new UserOwnedObject.UserOwnedObjectMapper(),
				new Object[] {tspToArchive, ObjectType.ArchiveImportLog.name()});
		
		if (objs.size() == 0) return null;
		return objs.get(0);
	}

	/**
	 * Entry point for an import; the new instance keeps locale, request, id maps and response
	 * local to this call.
	 */
	public static ArchiveImportResponse importArchive(ArchiveID aid, Locale locale, ArchiveService.ArchiveImportRequest archiveRequest) throws Exception {
		return new ArchiveImporter()._importArchive(aid, locale, archiveRequest);
	}
	
	/**
	 * Records locale and request for the later steps, and sets from to the path or name that data
	 * load audits will cite.
	 */
	private ArchiveImportResponse _importArchive(ArchiveID aid, Locale locale, ArchiveService.ArchiveImportRequest archiveRequest) throws Exception {
		this.locale = locale;
		this.importRequest = archiveRequest;
		File tempArchive;
		
		if (ArchiveLocation.WorkgroupStorage == aid.getLocation()) {
			from = aid.getTypelessSurrogatePath();
			tempArchive = copyZipToMidtier(from);
		} else {
			from = aid.getArchiveName();
			UserOwnedObject dbArchive = getDBArchive(from);
			tempArchive = ArchUtils.createTempFileForBytes(dbArchive);
		}
		
		try {
			return importArchive(tempArchive, aid);
		} finally {
			// The temp zip is removed whether the import succeeds or fails; the files extracted
			// from it are deleted separately in doImport.
			tempArchive.delete();
		}
	}

	/**
	 * Reads the contents again from the temp file, without any import log, stamps the location,
	 * fixes the import order and then imports; the response built up in the field is returned.
	 */
	private ArchiveImportResponse importArchive(File tempArchive, ArchiveID aid) throws Exception {
		ArchiveMetaDetailed contents = new ArchiveReader().listArchiveContents(tempArchive, null);
		contents.metaBrief.location = aid.getLocation();
		createRecipe(contents);
		
		doImport(tempArchive, aid, contents);
		return importResponse;
	}

	/**
	 * Writes two sections, first the import event and then the export event recorded in the
	 * archive, each with user, time, host and product version, and ends with the heading under
	 * which generateLog later lists the imported objects.
	 */
	private void writeLogHeader(String tspToArchive, ArchiveEvent importEvent, ArchiveEvent exportEvent) {
		addLogLine(getMsg("services.archive.import.log.for.fmt.txt", tspToArchive));
		addLogLine("");
		addLogHeader("services.archive.import.log.header.import.data.info.txt");
		addLogLine(getMsg("services.archive.log.header.user.fmt.txt", importEvent.userDisplayName + " (" + importEvent.user + ")"));
		addLogLine(getMsg("services.archive.log.header.timestamp.fmt.txt", new Date(importEvent.when.getTime()).toString()));
		addLogLine(getMsg("services.archive.log.header.hostname.fmt.txt", importEvent.hostname));
		addLogLine(getMsg("services.archive.log.header.product.version.fmt.txt", importEvent.rfwVersion.releaseVersion, importEvent.rfwVersion.buildDate.toString()));
		addLogLine("");
		addLogHeader("services.archive.log.header.export.data.info.txt");
		addLogLine(getMsg("services.archive.log.header.location.fmt.txt", exportEvent.archiveLocation));
		addLogLine(getMsg("services.archive.log.header.user.fmt.txt", exportEvent.userDisplayName + " (" + exportEvent.user + ")"));
		addLogLine(getMsg("services.archive.log.header.timestamp.fmt.txt", new Date(exportEvent.when.getTime()).toString()));
		addLogLine(getMsg("services.archive.log.header.hostname.fmt.txt", exportEvent.hostname));
		addLogLine(getMsg("services.archive.log.header.product.version.fmt.txt", exportEvent.rfwVersion.releaseVersion, exportEvent.rfwVersion.buildDate.toString()));
		addLogLine("");
		addLogLine("");
		addLogHeader("services.archive.import.log.header.import.data.details.txt");
	}
	
	/**
	 * Dashes matching the header's length, e.g. a 12-character header gets a line of 12 dashes.
	 */
	private void addUnderline(int length) {
		addLogLine(StringUtils.repeat("-", length));
	}
	
	/**
	 * Resolves msgId in the import locale with the given arguments; a null or empty id is returned
	 * unchanged rather than looked up.
	 */
	private String getMsg(String msgId, String ... args) {
		String msg = msgId;
		if (msgId != null && msgId.length() > 0) {
			msg = I18NResolver.getText(msgId, locale, args);
		}
		return msg;
	}
	
	/**
	 * A header is the resolved message followed by an underline of its own resolved length, so
	 * translated headers still get a matching underline.
	 */
	private void addLogHeader(String msgId, String ... args) {
		String msg = getMsg(msgId, args);
		addLogLine(msg);
		addUnderline(msg.length());
	}
	
	
	private void addLogLine(String msg) {
		importResponse.addLogLine(msg);
	}


	/**
	 * Splits the surrogate path into archive directory and archive name and copies "<name>.zip"
	 * from that directory on the server tier into a mid-tier file.
	 */
	private File copyZipToMidtier(String tspToArchive) {
		String[] archDirAndName = ArchiveExporter.typelessSurrogatePathToArchiveDirArchiveName(tspToArchive);
		return ServerFileService.serverFileService.copyServerTierFileToMidTier(archDirAndName[0], archDirAndName[1] + ".zip");
	}





	/**
	 * Import order is the archive's own object order; the global data entry's presence is always
	 * flagged in the response, but its inid joins the order only for ImportGlobalDataOption.True.
	 */
	private void createRecipe(ArchiveMetaDetailed contents) throws Exception {
		for (ArchObj obj : contents.objs.objs) {
			inidOrderToImport.add(obj.inid);
		}
		importResponse.setGlobalDataExistsInArchive(false);
		//-1 is the inid of the global data
		if (contents.manifest.inidToFiles.containsKey(Inid.GLOBAL_DATA_INID)) {
			importResponse.setGlobalDataExistsInArchive(true);
			if (importRequest.importGlobalData == ArchiveService.ImportGlobalDataOption.True) inidOrderToImport.add(Inid.GLOBAL_DATA_INID);
		}
	}

	
	/**
	 * Pairs a manifest entry with the temp file its zip entry was extracted to; flushedfile stays
	 * null when the zip holds no entry with that inner name.
	 */
	public static class ArchivedFile {
		public ArchFileMetaPersisted metaFile;
		public File flushedfile;

		public ArchFileMetaPersisted getMetaFile() {
			return metaFile;
		}

		public void setMetaFile(ArchFileMetaPersisted metaFile) {
			this.metaFile = metaFile;
		}

		public File getFlushedfile() {
			return flushedfile;
		}

		public void setFlushedfile(File flushedfile) {
			this.flushedfile = flushedfile;
		}
		
		public String toString() {
			return Utils.toLogString(this);
		}
		
	}


	/**
	 * Runs the import proper: log header, extraction, each object in order, the standalone global
	 * data load, the summary log, and finally storing that log.
	 */
	private void doImport(File tempArchive, ArchiveID aid, ArchiveMetaDetailed contents) throws Exception {
		
		logger.debug("\nUnarchiving objects with internal ids:\n" + inidOrderToImport.toString());
		String loggedArchiveLocation = aid.getUserSeenPath();
		ArchiveEvent importEvent = ArchiveEvent.newInstance(loggedArchiveLocation, locale, RiskSessionHolder.getSession().getUser());
		writeLogHeader(loggedArchiveLocation, importEvent, contents.exportEvent);
		// Every extracted file is collected up front because the import methods remove entries
		// from the inidToFiles lists, and the finally block still has to delete all of them.
		inidToFiles = flushFilesToFilesystem(tempArchive, contents);
		List<File> tempFlushedFiles = new ArrayList<File>();
		for (List<ArchivedFile> afs : inidToFiles.values()) {
			for (ArchivedFile af : afs) tempFlushedFiles.add(af.flushedfile);
		}
		try {
			LinkedHashMap<String, TreeSet<ArchObj>> typeToAlphabetizedObjs = new LinkedHashMap<String, TreeSet<ArchObj>>(); 
			boolean importGlobalData = false;
			int globalDataCount = 0;
			// Object inids are imported right away; the global data inid is only noted here so
			// that its data loads after every object has been imported.
			for (int inid: inidOrderToImport) {
								
				if (Inid.isObjectInid(inid)) {
					ArchObj obj = contents.objs.inidToObj.get(inid);
					importObject(obj, contents, inidToFiles.get(inid));
					// Objects are grouped per type into sorted sets, which generateLog prints in
					// alphabetical order.
					TreeSet<ArchObj> objs = typeToAlphabetizedObjs.get(obj.objectType);
					if (objs == null) {
						objs = new TreeSet<ArchObj>();
						typeToAlphabetizedObjs.put(obj.objectType, objs);
					}
					objs.add(obj);
				} else {
					if (inid == Inid.GLOBAL_DATA_INID) {
						importGlobalData = true;
					}
				}
			}
			if (importGlobalData) {
				// Null project, iteration and key map mark every row as global-scope data and make
				// the audit use the global event code.
				globalDataCount = importData(inidToFiles.get(Inid.GLOBAL_DATA_INID), null, null, null);
			}
			generateLog(typeToAlphabetizedObjs, importGlobalData, globalDataCount);
		
		} finally {
			for (File f : tempFlushedFiles) {
				f.delete();
			}
		}
		
		// Reached only when no import step threw, so the stored import log below is likewise
		// written only for a completed import.
		contents.objs.ensureAllDependenciesConsumed();	
		String log = importResponse.getLog();
		// Workgroup logs are keyed by the surrogate path with no user; the earlier log is removed
		// through ArchiveExporter first so a single log row remains per archive.
		if (aid.getLocation() == ArchiveLocation.WorkgroupStorage) {
			String tspToArchive = aid.getTypelessSurrogatePath();
			ArchiveExporter.deleteWgArchiveImportLog(tspToArchive, jdbcTemplate);
			// object_size_val holds the UTF-8 byte length, which exceeds the character count
			// whenever the log contains multi-byte characters.
			byte[] bytes = log.getBytes(UTF_8);
			jdbcTemplate.update("insert into user_owned_object (object_nm, object_type_cd, object_val, object_size_val, updated_dttm)  VALUES (?, ?, ?, ?, ?)", new Object[]{
				tspToArchive, 
				ObjectType.ArchiveImportLog.name(),
				bytes,
				bytes.length,
				new Date()
			});		
		} else {
			String userid = getUserid();
			// The user's earlier log is deleted by a case-insensitive name match before the
			// insert, so importing the same archive again replaces its log instead of adding a
			// second row.
			jdbcTemplate.update("delete from user_owned_object where user_id=? AND lower(object_nm)=lower(?) AND object_type_cd=?",
					new Object[] { userid, aid.getArchiveName(), ObjectType.ArchiveImportLog.name() });
			
			
			byte[] bytes = log.getBytes(UTF_8);
			jdbcTemplate.update("insert into user_owned_object (user_id, object_nm, object_type_cd, object_val, object_size_val, updated_dttm)  VALUES (?, ?, ?, ?, ?, ?)", new Object[]{
				userid,
				aid.getArchiveName(), 
				ObjectType.ArchiveImportLog.name(),
				bytes,
				bytes.length,
				new Date()
			});		
		}
	}

	/**
	 * Builds an ArchivedFile for every manifest entry, grouped by inid in manifest order, then
	 * walks the zip once in physical order and streams each listed entry to its own temp file;
	 * directories and entries absent from the manifest are skipped.
	 */
	private Map<Integer, List<ArchivedFile>> flushFilesToFilesystem(File tempArchive, ArchiveMetaDetailed contents) throws Exception {

		Map<String, ArchFileMetaPersisted> infnToMetaFile = new LinkedHashMap<String, ArchFileMetaPersisted>(); 
		Map<Integer, List<ArchivedFile>> inidToFiles = new LinkedHashMap<Integer, List<ArchivedFile>>(); 

		for (int inid : contents.manifest.inidToFiles.keySet()) {

			List<ArchivedFile> afs = new ArrayList<ArchivedFile>();
			inidToFiles.put(inid, afs);
			SortedSet<ArchFileMetaPersisted> metaFiles = contents.manifest.inidToFiles.get(inid); 

			for (ArchFileMetaPersisted metaFile : metaFiles) {
				ArchivedFile af = new ArchivedFile();
				afs.add(af);
				af.metaFile = metaFile;
				// Indexing manifest entries by inner filename lets each zip entry be matched with
				// one lookup; with duplicate inner names only the last entry is kept in this map.
				infnToMetaFile.put(metaFile.getInnerFilename(), metaFile);
			}
		}

		// Entry names are decoded as UTF-8 so they match the inner filenames recorded in the
		// manifest.
		ZipFile zipIn = new ZipFile(tempArchive, UTF_8);
		try {

			@SuppressWarnings("unchecked")
			Enumeration<ZipArchiveEntry> e = zipIn.getEntriesInPhysicalOrder();
			while (e.hasMoreElements()) {
				ZipArchiveEntry entry = e.nextElement();
				if (!entry.isDirectory()) {
					String innerFilename = entry.getName();
					ArchFileMetaPersisted file = infnToMetaFile.get(innerFilename);
					if (file != null) {
						int inid = file.getInid();
						InputStream is = zipIn.getInputStream(entry);
						try {
							File f = ArchUtils.streamToTempFile(is, "rfwobj_", ".bin");
							boolean found = false;
							// Finds the ArchivedFile for this inner name under the inid its
							// manifest entry reports; not finding one means the manifest's inid
							// grouping and its file entries disagree, and the import stops.
							for (ArchivedFile af : inidToFiles.get(inid)) {
								if (af.metaFile.getInnerFilename().equals(innerFilename)) {
									af.flushedfile = f;
									found = true;
									break;
								}
							}
							if (!found) throw new RuntimeException("Could not find ArchFile for inid/innerFilename" 
								+ inid + "/" + innerFilename);
						} finally {
							// Each entry stream is closed right after it is copied, before the
							// next entry is read.
							is.close();
						}
					}
				}
			}

		} finally {
			zipIn.close();
		}
		return inidToFiles;
	}


	/**
	 * Prints one block per object type, ordered by translated type name, giving the count and then
	 * each object's name indented; the label is singular or plural by count, e.g. one hierarchy
	 * prints "1" with the singular label and three print "3" with the plural one.
	 */
	private void generateLog(LinkedHashMap<String, TreeSet<ArchObj>> typeToAlphabetizedObjs, boolean importGlobalData, int globalDataCount) {
		TreeSet<String> alphabetizedTranslatedTypes = new TreeSet<String>();
		HashMap<String, String> translatedTypeToType = new HashMap<String, String>();
		for (String type : typeToAlphabetizedObjs.keySet()) { //There should be only one entry in this loop for each unique translated type.
			TreeSet<ArchObj> alphabetizedObjs = typeToAlphabetizedObjs.get(type);
			ObjectType ot = ObjectType.valueOf(type);
			String translatedType = alphabetizedObjs.size() == 1 ? 
					ot.getSingularTranslatedType(locale) : ot.getPluralTranslatedType(locale);
			
			alphabetizedTranslatedTypes.add(translatedType);
			translatedTypeToType.put(translatedType, type);						
		}
		
		if (alphabetizedTranslatedTypes.size() != translatedTypeToType.size()) throw new RuntimeException("Duplicate translated type!");
		
		for (String translatedType : alphabetizedTranslatedTypes) {
			String type = translatedTypeToType.get(translatedType);
			TreeSet<ArchObj> objs = typeToAlphabetizedObjs.get(type);
			addLogLine(objs.size() + " " + translatedType);
			for (ArchObj obj : objs) {
				addLogLine(INDENT + obj.getIdentifyableName());		
			}
			addLogLine("");
		}
		// The global data line reports the number of data rows loaded, not the number of files.
		if (importGlobalData) addLogLine(getMsg("services.archive.global.data.imported.fmt.txt", Integer.toString(globalDataCount)));
		
	}




	/**
	 * Streams each file's CSV lines into chunks of at most 10,000 data rows, each chunk starting
	 * with that file's header line, and stores every chunk as data point values; returns the total
	 * data rows over all files. Example: a file with 25,000 data rows is stored as chunks of
	 * 10,000, 10,000 and 5,000 rows.
	 */
	private int importData(List<ArchivedFile> files, Integer projectId, Integer iterationSk, Map<Integer, Integer> ppOldToNewSk) throws IOException, SQLException {
		// Null or empty input returns 0 without recording any audit entry.
		if (files == null || files.size() == 0) return 0;
		
		final int CHUNK_LINE_COUNT = 10000;
		
		// Only a capacity hint for the builder; chunks grow as needed for longer lines.
		StringBuilder chunk = new StringBuilder(CHUNK_LINE_COUNT * 10);
		int totalCount = 0;
		long totalSize = 0;
		for (ArchivedFile file : files) {
			BufferedReader rdr = new BufferedReader(new InputStreamReader(new FileInputStream(file.flushedfile), UTF_8));
			totalSize += file.flushedfile.length();
			try {
				// The header is kept with a newline so it can be re-appended at the start of every
				// chunk, letting CSVFileResultSet map columns by name in each one.
				String headerLine = rdr.readLine() + "\n";
				chunk.append(headerLine);
				
				String line; int count = 0;
				while ((line = rdr.readLine()) != null) {
					count++;
					totalCount++;
					chunk.append(line).append('\n');
					// importDataChunk empties the builder, so the header goes back in before the
					// next data row is appended.
					if (count == CHUNK_LINE_COUNT) {
						importDataChunk(chunk, iterationSk, ppOldToNewSk);
						chunk.append(headerLine);
						count = 0;
					}
				}
				// Sends the last, partial chunk; count is zero only when the file's rows filled
				// whole chunks or it had no data rows.
				if (count > 0) {
					importDataChunk(chunk, iterationSk, ppOldToNewSk);
				} else {
					//drop the lone header so the next file does not start with two headers
					chunk.setLength(0);
				}
			} finally {
				rdr.close();
			}
		}
		
		//projectId is null for the global file
		files.clear();
		
		// The list was cleared just above so callers see every file as consumed; the single audit
		// then records the total row count, the summed byte size of the extracted files and the
		// project id, with the global event code when iterationSk is null.
		DataLoadService.dataLoadService.auditDataLoad(
		    totalCount, 
		    new ArrayList<>(),
			iterationSk == null ? EventCode.DataLoadGlobal : EventCode.DataLoadProject,
			getMsg("services.data.load.from.archive.fmt.txt", from), 
			DataLoadEventDetail.DataLoadFileLocationType.archive,
			from,
			totalSize,
			projectId);
		return totalCount;
	}


	/**
	 * Converts the buffered chunk to DataPointValues, stores them through the data load service,
	 * then empties the builder so the caller can refill it.
	 */
	private void importDataChunk(StringBuilder chunk, Integer iterationSk, Map<Integer, Integer> ppOldToNewSk) throws IOException, SQLException {
		List<DataPointValue> dpvs = dataChunkToDPVs(chunk, iterationSk, ppOldToNewSk);
		DataLoadService.dataLoadService.createDataPointValues(dpvs);
		chunk.setLength(0);
	}

	/**
	 * @param iterationSk null for the global file
	 */
	public List<DataPointValue> dataChunkToDPVs(StringBuilder chunk, Integer iterationSk, Map<Integer, Integer> ppOldToNewSk) throws IOException, SQLException {
		// Delegates with this importer's shared TimePeriodFinder, so period lookups are shared
		// across all chunks of the import.
		return dataChunkToDPVs(chunk, iterationSk, timePeriodFinder, ppOldToNewSk);
	}

	/**
	 * @param iterationSk null for the global file
	 */
	public static List<DataPointValue> dataChunkToDPVs(StringBuilder chunk, Integer iterationSk, TimePeriodFinder finder, Map<Integer, Integer> ppOldToNewSk) throws IOException, SQLException {
		// The chunk text is parsed back as CSV, so its first line has to be the column header.
		FileLoader.CSVFileResultSet rs = new FileLoader.CSVFileResultSet(new BufferedInputStream(new ByteArrayInputStream(chunk.toString().getBytes(UTF_8))));
		
		// A mapper per chunk means every row of one chunk carries the same creation time and user,
		// while later chunks get later times.
		ArchiveDataPointValueMapper mapper = new ArchiveDataPointValueMapper(finder);
		List<DataPointValue> dpvs = new ArrayList<DataPointValue>();
		int rowNum = 1;
		
		while (rs.next()) {
			DataPointValue dpv = mapper.mapRow(rs, rowNum++);
			// Null iterationSk marks rows as global scope with no iteration; otherwise they belong
			// to the given project iteration, and all are tagged as coming from an archive import.
			dpv.setScopeCode(iterationSk == null ? DataPointValue.DataPointScope.global : DataPointValue.DataPointScope.project);
			dpv.setProjectIterationSk(iterationSk);	
			dpv.setSourceCode(DataPointValue.DataPointSource.archiveImport);
			
			dpvs.add(dpv);
		}
		
		return dpvs;
	}


	/**
	 * Extends the standard row mapper to stamp each row with a creation time and session user
	 * fixed when the mapper is built, and to set the time period id found on this system from the
	 * row's period type code and start date.
	 */
	static class ArchiveDataPointValueMapper extends DataPointValueMapper {

		private TimePeriodFinder finder;
		private Timestamp dataTimestamp;
		private String createdByUser;

		public ArchiveDataPointValueMapper(TimePeriodFinder finder) {
			this.finder = finder;
			dataTimestamp = new Timestamp(System.currentTimeMillis());
			createdByUser = RiskSessionHolder.getSession().getUser().getName();
		}

		@Override
		public DataPointValue mapRow(ResultSet rs, int rowNum) throws SQLException {
			DataPointValue dpv = super.mapRow(rs, rowNum);
			dpv.setCreatedDateTime(dataTimestamp);
			dpv.setCreatedUser(createdByUser);

			String periodTypeCode = rs.getString("period_type_cd");
			java.sql.Date startDate = rs.getDate("start_dt");
			// The archived period is matched by type code and start date rather than by any stored
			// id.
			TimePeriod tp = finder.findTimePeriod(periodTypeCode, startDate);
			dpv.setTimePeriodId(tp.getId());
			return dpv;
		}
	}

	/**
	 * Imports one object, checks that all of its files were consumed, and files the result code in
	 * the matching response list; a StressException is rethrown wrapped with the translated type,
	 * the object's name, its version for versioned types, and the cause's message plus any
	 * validation errors.
	 */
	public void importObject(ArchObj obj, ArchiveMetaDetailed contents, List<ArchivedFile> afs) throws Exception {
		try {
			int importRc = doImportObject(obj, afs, contents.objs);
			// Each import method removes the files it reads from afs, so a leftover file means the
			// archive holds something that was not imported for this object.
			if (afs.size() != 0) throw new RuntimeException("Did not consume all files when importing object " + obj.toString() + ".  " + afs.toString());
			
			if (importRc == IMPORT_UPDATED) {
				importResponse.updatedObjs.add(obj.copyForImportResults());
			} else if (importRc == IMPORT_CREATED) {
				importResponse.createdObjs.add(obj.copyForImportResults());
			} else if (importRc == IMPORT_REUSED) {
				importResponse.reusedObjsOnSystem.add(obj.copyForImportResults());
			}
			
			
		} catch (StressException e) {
			ArchStaticMeta.ArchObjTypeMeta typeMeta = ArchStaticMeta.getMeta(obj.objectType);
			String msg = e.getMessage(locale); 
			// Validation errors are appended as a list so the wrapped message shows them alongside
			// the cause's own message.
			if (e instanceof StressValidationException) {
				List<String> errors = ((StressValidationException)e).getValidationErrors(locale);
				msg += "  " + (errors == null ? "" : errors.toString());
			}

			ObjectType type = ObjectType.valueOf(obj.objectType);
			if (typeMeta.isVersioned()) {
				throw new StressException("services.import.failed.for.versioned.object.with.reason.fmt.txt",
				        new Object[] {type.getSingularTranslatedType(locale), obj.name, obj.version, msg}, e);
			} else {
				throw new StressException("services.import.failed.for.named.object.with.reason.fmt.txt",
				        new Object[] {type.getSingularTranslatedType(locale), obj.name, msg}, e);
			}
		}
	}
	
	/**
	 * Dispatches on the object type name; most types read only their JSON attributes file and pass
	 * the parsed bean on, while dimensions, hierarchies, models, projects and process definitions
	 * take further inner files, and an unknown type throws.
	 */
	private int doImportObject(ArchObj obj, List<ArchivedFile> afs, ArchiveObjects objs) throws Exception {
		if (ObjectType.Dimension.name().equals(obj.objectType)) {
			return importDim(obj, afs, objs);
		} else if (ObjectType.DimensionCategory.name().equals(obj.objectType)) {
			String json = Utils.readTextFile(consumeFile(obj, afs, LeafFilename.JSON_ATTRS), UTF_8);
			DimensionCategory cat = objectMapper.readValue(json, new TypeReference<DimensionCategory>() {});
			return importDimCat(cat, obj);
		} else if (ObjectType.Hierarchy.name().equals(obj.objectType)) {
			return importHier(obj, afs, objs);
		} else if (ObjectType.HierarchyCategory.name().equals(obj.objectType)) {
			String json = Utils.readTextFile(consumeFile(obj, afs, LeafFilename.JSON_ATTRS), UTF_8);
			HierarchyCategory cat = objectMapper.readValue(json, new TypeReference<HierarchyCategory>() {});			
			return importHierCat(cat, obj);
		} else if (ObjectType.Model.name().equals(obj.objectType)) {
			return importModel(obj, afs, objs);
		} else if (ObjectType.ModelGroup.name().equals(obj.objectType)) {
			String json = Utils.readTextFile(consumeFile(obj, afs, LeafFilename.JSON_ATTRS), UTF_8);
			ModelGroup mg = objectMapper.readValue(json, new TypeReference<ModelGroup>() {});			
			return importModelGroup(mg, obj, objs);
		} else if (ObjectType.ProcessDefinition.name().equals(obj.objectType)) {
			return importProcessDefinition(obj, consumeFileAsFile(obj, afs, LeafFilename.XLSX_PROCESS_DEFINITION, true), objs);
		} else if (ObjectType.Project.name().equals(obj.objectType)) {
			return importProjectAndItsData(obj, afs, objs);
		} else if (ObjectType.Script.name().equals(obj.objectType)) {
			String json = Utils.readTextFile(consumeFile(obj, afs, LeafFilename.JSON_ATTRS), UTF_8);
			Script scr = objectMapper.readValue(json, new TypeReference<Script>() {});			
			return importScript(scr, obj);
		} else if (ObjectType.SheetTemplate.name().equals(obj.objectType)) {
			String json = Utils.readTextFile(consumeFile(obj, afs, LeafFilename.JSON_ATTRS), UTF_8);
			SheetTemplate st = objectMapper.readValue(json, new TypeReference<SheetTemplate>() {});
			return importSheetTemplate(st, obj, objs);
		} else if (ObjectType.SheetTemplateCategory.name().equals(obj.objectType)) {
			String json = Utils.readTextFile(consumeFile(obj, afs, LeafFilename.JSON_ATTRS), UTF_8);
			SheetCategory cat = objectMapper.readValue(json, new TypeReference<SheetCategory>() {});
			return importSheetCat(cat, obj);
		} else if (ObjectType.DimensionCrossing.name().equals(obj.objectType)) {
			String json = Utils.readTextFile(consumeFile(obj, afs, LeafFilename.JSON_ATTRS), UTF_8);
			DimensionCrossing dc = objectMapper.readValue(json, new TypeReference<DimensionCrossing>() {});
			return importDimensionCrossing(dc, obj, objs);
		}
		throw new RuntimeException("Importing unhandled object type: " + obj.objectType);		
	}

	/**
	 * Imports the project, then loads data into its current iteration: the global data first when
	 * requested as project data, then the project's own data files.
	 */
	private int importProjectAndItsData(ArchObj obj, List<ArchivedFile> afs, ArchiveObjects objs) throws IOException, JsonParseException,
	JsonMappingException, SQLException {
		String json = Utils.readTextFile(consumeFile(obj, afs, LeafFilename.JSON_ATTRS), UTF_8);
		Project p = objectMapper.readValue(json, new TypeReference<Project>() {});
		int rc = importProject(p, obj, objs);
		Map<Integer, Integer> ppOldToNewSk = null;
		
		// p has a valid id here because importProject writes the system id back into it.
		int projectId = p.getId();
		ProjectIteration projIter = ConfigService.configService.getCurrentProjectIteration(projectId);
		int iterationSk = projIter.getIterationKey();
		
		//Import the global data as data of this project:
		if (importRequest.importGlobalData == ArchiveService.ImportGlobalDataOption.AsProjectData) {
			List<ArchivedFile> files = inidToFiles.get(Inid.GLOBAL_DATA_INID);
			if (files != null) {
				files = new ArrayList<ArchivedFile>(files); //copy list, because importData clears the list it is given
				importData(files, projectId, iterationSk, null);
			}
		}
		
		// Whatever is left after the JSON file was consumed is treated as the project's data
		// files; importData clears the list, which satisfies the consumption check in
		// importObject.
		if (afs.size() > 0) {
			importData(afs, projectId, iterationSk, ppOldToNewSk);
		}
		
		return rc;
	}

	/**
	 * Same as consumeFile but returns null instead of throwing when no inner file has the given
	 * leaf name.
	 */
	private FileInputStream consumeOptionalFile(ArchObj obj, List<ArchivedFile> afs, LeafFilename filenameSuffix) throws IOException {
		return consumeFile(obj, afs, filenameSuffix, false);
	}	
	
	private FileInputStream consumeFile(ArchObj obj, List<ArchivedFile> afs, LeafFilename filenameSuffix) throws IOException {
		return consumeFile(obj, afs, filenameSuffix, true);
	}

	/**
	 * Takes the first file whose inner name ends with the leaf name, removes it from afs so it
	 * counts as consumed, and opens it; a missing file throws when required and returns null
	 * otherwise.
	 */
	private FileInputStream consumeFile(ArchObj obj, List<ArchivedFile> afs, LeafFilename filenameSuffix, boolean required) throws IOException {
		for (int i = 0; i < afs.size(); i++) {
			ArchivedFile af = afs.get(i);
			String infn = af.metaFile.getInnerFilename();
			if (infn.endsWith(filenameSuffix.getFilename())) {
				afs.remove(i);
				return new FileInputStream(af.flushedfile);
			}
		}
		if (required) throw new RuntimeException("Object " + obj.toString() + " is missing an inner file " + filenameSuffix.getFilename());
		return null;
	}

	/**
	 * Same matching and removal as consumeFile, but hands back the extracted File itself, for
	 * callers that read it as a file rather than a stream.
	 */
	private File consumeFileAsFile(ArchObj obj, List<ArchivedFile> afs, LeafFilename filenameSuffix, boolean required) throws IOException {
		for (int i = 0; i < afs.size(); i++) {
			ArchivedFile af = afs.get(i);
			String infn = af.metaFile.getInnerFilename();
			if (infn.endsWith(filenameSuffix.getFilename())) {
				afs.remove(i);
				return af.flushedfile;
			}
		}
		if (required) throw new RuntimeException("Object " + obj.toString() + " is missing an inner file " + filenameSuffix);
		return null;
	}


	/**
	 * Hierarchy attributes dropped before comparison, on top of COMMON_ATTRS_TO_IGNORE; id-like
	 * keys are assigned by each system and so would always differ.
	 */
	private static final Set<String> IGNORE_HIER_ATTRS = new HashSet<String>(Arrays.asList(new String[] {
			"id", "key", "hierarchyKey", "defaultHierarchy"
	}));
	/**
	 * Line item attributes dropped before the existing and archived line item lists are compared.
	 */
	private static final Set<String> IGNORE_LINE_ITEM_ATTRS = new HashSet<String>(Arrays.asList(new String[] {
			"id", "dimensionKey", "leaf"
	}));

	/**
	 * Resolves category and dimension ids from earlier imports, then either reuses the system's
	 * scenario hierarchy, creates a new hierarchy with its line items, updates a flat entity
	 * hierarchy, or compares attributes and then line items against the existing one.
	 */
	private int importHier(ArchObj obj, List<ArchivedFile> afs, ArchiveObjects objs) throws Exception {
		String json = Utils.readTextFile(consumeFile(obj, afs, LeafFilename.JSON_ATTRS), UTF_8);
		Hierarchy inHier = objectMapper.readValue(json, new TypeReference<Hierarchy>() {});

		HierarchyDetail inHierDet = new HierarchyDetail();
		inHierDet.setHierarchy(inHier);
		
		boolean isScenarioHier = inHier.getCode() == Dimension.DimensionType.SCENARIO;
		ArchDep dep = objs.consumeDependency(obj.inid, ObjRelationship.OBJECT_CATEGORY);
		if (dep != null) {
			inHier.setCategoryKey(findOneDependentId(dep));
		}

		dep = objs.consumeDependency(obj.inid, ObjRelationship.OWNING_DIMENSION);
		if (dep != null) {
			inHier.setDimensionKey(findOneDependentId(dep));
		}

		// Marked as consumed; nothing from this dependency is applied to the hierarchy.
		objs.consumeDependency(obj.inid, ObjRelationship.FORMULA_LI_REFERENCE);

		//A scenario hierarchy is never created: the one on the system is reused and not diff-checked.
		
		int rc = IMPORT_CREATED;
		Hierarchy importedHier = null;
		// Existing hierarchies are matched by dimension name, hierarchy name and version.
		Hierarchy existingHier  = HierarchyService.hierarchyService.getHierarchy(inHier.getDimensionName(), inHier.getHierarchyName(), inHier.getVersion());
		if (isScenarioHier) {
			rc = IMPORT_REUSED;
			importedHier = existingHier;
			
		} else {
			FileInputStream fis = consumeOptionalFile(obj, afs, LeafFilename.CSV_HIERARCHY_LINE_ITEMS);
	
			if (existingHier == null) {

				importedHier = HierarchyService.hierarchyService.createHierarchy(inHier);
				importHierLineItems(importedHier, fis);

			} else {
				// Giving the archived hierarchy the system's id makes the update or comparison
				// below refer to the existing row.
				inHier.setId(existingHier.getId());
				importedHier = inHier;
				
				// An entity hierarchy without level names on the system counts as flat; it is
				// updated from the archive and loaded with its line items, and the result is still
				// reported as reused.
				if (inHier.getCode() == Dimension.DimensionType.ENTITY && existingHier.getCode() == Dimension.DimensionType.ENTITY && existingHier.getLevelNames().size() == 0) {
					//a flat entity hierarchy on the system is updated and gets the archived line items
					HierarchyService.hierarchyService.updateHierarchy(inHier);
					if (fis != null) importHierLineItems(importedHier, fis);
					rc = IMPORT_REUSED;

				} else {
					// Attributes are compared first, and line items are read and compared only
					// when the attributes match.
					if (isDifferent(existingHier, inHier, IGNORE_HIER_ATTRS)) {
						rc = IMPORT_DIFFS;
					
					} else {
						HierarchyDetail existingHierDet = HierarchyService.hierarchyService.getHierarchyDetail(existingHier.getId());
						// The system's dimension key is set on inHier before the archived line
						// items are validated against it.
						inHier.setDimensionKey(existingHier.getDimensionKey());
						// Here fis is null when the archive has no line items file, which compares
						// as an empty list, and the line items are read without closing the stream.
						List<HierarchyLineItem> lis = fis == null ? new ArrayList<HierarchyLineItem>()
								: HierarchyService.hierarchyService.readAndValidateLineItems(inHier, new FileLoader.CSVFileResultSet(new BufferedInputStream(fis)));
						
						// Both lists are wrapped so their JSON renderings are objects that
						// isDifferent can parse and strip of the ignored attributes.
						if (isDifferent(new LineItemsHolder(existingHierDet.getLineItems()), new LineItemsHolder(lis), IGNORE_LINE_ITEM_ATTRS)) {
							rc = IMPORT_DIFFS;
						} else {
							rc = IMPORT_REUSED;
						}
					}
				}
			}
		}
		// The hierarchy's system id is recorded even when it differs, so objects that depend on it
		// point at the hierarchy already on the system.
		importedInidToSystemId.put(obj.inid, new SystemId(ObjectType.Hierarchy.name(), importedHier.getId()));

		if (rc == IMPORT_DIFFS) importResponse.addDiffMsg(ObjectType.Hierarchy.name(), new I18NMessage("services.archive.object.attrs.differ.on.system.no.version.fmt.txt",
		        new Object[]{ObjectType.Hierarchy.name(), inHier.getName()}), locale);
		return rc;
	}
	
	/**
	 * Wraps a list in a bean so its JSON rendering is an object with a single obj property, since
	 * toJsonClearingAttrs parses each rendering as a JSONObject.
	 */
	class LineItemsHolder {
		private Object obj;
		public LineItemsHolder(Object obj) {
			setObj(obj);
		}
		public Object getObj() {
			return obj;
		}
		public void setObj(Object obj) {
			this.obj = obj;
		}
	}

	/**
	 * Any failure is logged and rethrown as a StressException so importObject can add the
	 * hierarchy's type and name; a null stream does nothing.
	 */
	private void importHierLineItems(Hierarchy hier, FileInputStream fis) throws IOException {
		if (fis != null) {
			try {
				HierarchyService.hierarchyService.handleHierarchyLineItemsAsInputStream(hier, fis);
			} catch (Exception e) {
				logger.error("Error encountered when importing hierarchy line items:", e);
				throw new StressException(e);
			}
		}
	}

	/**
	 * Imports a model through the model service from the session's work directory: stale model
	 * files are deleted, the archive's .sas7bdat and .sas files are copied in, the model is
	 * imported, and the result is compared with any existing model of the same name and version.
	 */
	private int importModel(ArchObj obj, List<ArchivedFile> afs, ArchiveObjects objs) throws IOException {
		// Marked as consumed; the dimension it names is not used here.
		objs.consumeDependency(obj.inid, ObjRelationship.INVAR_LIKEY_DIMENSION);

		//object dictionary metadata
		ArchiveExporter.ExtraModelInfo modelInfo = null;		
		try {
			String s = Utils.readTextFile(consumeFile(obj, afs, LeafFilename.JSON_ATTRS), UTF_8);
			// The JSON attributes supply the model name, version and workgroup used for the lookup
			// and the import call.
			modelInfo = objectMapper.readValue(s, new TypeReference<ArchiveExporter.ExtraModelInfo>() {});
		} catch (IOException e) {
			throw new StressException(e);
		}
		
		// Deleting the known model files first keeps leftovers from an earlier import from being
		// picked up with this model's files.
		String workDir = retrieveWorkDir();
		List<String> workDirFilesCreated = new ArrayList<String>();
		try {
			//clear out model files left in the work directory
			deleteServerFileIfExists(workDir, LeafFilename.DATASET_MODEL.getFilename());
			deleteServerFileIfExists(workDir, LeafFilename.DATASET_MODEL_VARS.getFilename());
			deleteServerFileIfExists(workDir, LeafFilename.DATASET_MODEL_OUTEST.getFilename());
			deleteServerFileIfExists(workDir, LeafFilename.SASCODE_MODEL.getFilename());

			ListIterator<ArchivedFile> lit = afs.listIterator();
			while (lit.hasNext()) {
				ArchivedFile af = lit.next();
				//copy files to user's workspace, so that they'll be picked up on import
				String targetFilename = af.metaFile.getInnerFilename();

				//strip any folder from the inner filename
				int lastSlash = targetFilename.lastIndexOf('/');
				if (lastSlash != -1) {
					targetFilename = targetFilename.substring(lastSlash + 1);
				}

				if (targetFilename.endsWith(FT_SAS7BDAT) || targetFilename.endsWith(FT_SAS)) {
					ServerFileService.serverFileService.copyMidTierFileToServer(af.flushedfile.getAbsolutePath(), workDir, targetFilename);
					workDirFilesCreated.add(targetFilename);
					lit.remove();
				} else if (targetFilename.endsWith(FT_CSV)) {
					lit.remove(); //get rid of unused files so that we'll know if we're missing any at the end
				}
			}

			Model existingModel = ModelMgmtService.modelMgmtService.getModelByNameVersion(modelInfo.getModelName(), modelInfo.getModelVersion());
			// The import from the work directory runs whether or not a model with this name and
			// version exists; the new model is what gets compared and whose key is recorded.
			AbstractModel newModel = ModelMgmtService.modelMgmtService.importModel(workDir, null, modelInfo.getWorkgroup(), null);
			int rc = IMPORT_CREATED;
			if (existingModel != null) {
				if (noteDiffs(existingModel.getDetailedModel(), newModel)) {
					rc = IMPORT_DIFFS;
				} else {
					rc = IMPORT_REUSED;
				}
			}
			// The system id recorded for this inid is the imported model's DB key.
			importedInidToSystemId.put(obj.inid, new SystemId(ObjectType.Model.name(), newModel.getDBKey().intValue()));
			return rc;

		} finally {
			// Copied files are removed one by one; a failed delete is logged and skipped so it
			// cannot hide the import's own result or exception.
			for (String f : workDirFilesCreated) {
				try {
					ServerFileService.serverFileService.deleteFile(workDir, f);
				} catch (Exception e) {
					logger.error("Could not delete temp file ... ignoring failure", e);
				}
			}
		}
	}

	/**
	 * Model attributes dropped before comparison, on top of the common timestamp and user
	 * attributes.
	 */
	private static final Set<String> IGNORE_MODEL_ATTRS = new HashSet<String>(Arrays.asList(new String[] {
			"id", "key", "riskFactorFormVarKey", "lastUpdated", "codeLocation", "dbKey", "new", "parentKey", "parentKey2"
	}));

	/**
	 * Both models' input variables are sorted by name in place before comparing, so a different
	 * variable order alone does not count as a difference; any difference adds a message with the
	 * system model's name and version.
	 */
	private boolean noteDiffs(AbstractModel m1, AbstractModel m2) throws IOException {
		sortVars(m1.getInputVars());
		sortVars(m2.getInputVars());
		boolean hasDiffs = isDifferent(m1, m2, IGNORE_MODEL_ATTRS);
		if (hasDiffs) importResponse.addDiffMsg(ObjectType.Model.name(), new I18NMessage("services.archive.object.attrs.differ.on.system.with.version.fmt.txt",
		        new Object[]{ObjectType.Model.name(), m1.getName(), m1.getModelVersion()}), locale);
		return hasDiffs;

	}

	//Sort to make sure input vars are in the same order when we compare models.
	private void sortVars(List<AbstractVar> inputVars) {
		if (inputVars == null) return;
		
		Collections.sort(inputVars, new Comparator<AbstractVar>() {
			@Override
			public int compare(AbstractVar v1, AbstractVar v2) {
				String varName1 = v1.getName(), varName2 =  v2.getName();
				return varName1.compareTo(varName2);
			}
		});
	}

	/**
	 * Checks existence first so deleteFile is only called for a file that is there.
	 */
	public void deleteServerFileIfExists(String workDir, String filename) {
		if (ServerFileService.serverFileService.exists(workDir, filename)) {
			ServerFileService.serverFileService.deleteFile(workDir, filename);
		}
	}

	/**
	 * Asks the session behind the session-cached MVA connection, through a JDBC template over it,
	 * for the physical path of its WORK library, where the model import looks for its files.
	 */
	private String retrieveWorkDir() {
		SessionCachedJdbcConnectionFactory jdbcFact = (SessionCachedJdbcConnectionFactory) BeanGetter.getBean("sessionCachedJdbcConnectionFactory");
		SessionCachedMvaConnectionFactory wsFact = (SessionCachedMvaConnectionFactory) BeanGetter.getBean("sessionCachedMvaConnectionFactory");
		JdbcTemplate sasjdbcTemplate = new JdbcTemplate(new MvaJdbcDataSource(jdbcFact, wsFact));
		return sasjdbcTemplate.queryForObject("select distinct \"%sysfunc(pathname(work))\" as mycol from dictionary.dictionaries ", String.class);
	}
	
	/**
	 * Orders members by line-item key so the existing and archived member lists line up when
	 * compared as JSON.
	 */
	Comparator<DimensionMember> dimMemberComparator = new Comparator<DimensionMember>() {
		@Override
		public int compare(DimensionMember dm1, DimensionMember dm2) {
			return dm1.getLiKey().compareTo(dm2.getLiKey());
		}
	};

	
	/**
	 * Resolves the category id, then either reuses the system's scenario dimension, creates the
	 * dimension with its members, fills an empty entity dimension with the archived members, or
	 * compares the archived dimension and members with the existing one.
	 */
	private int importDim(ArchObj obj, List<ArchivedFile> afs, ArchiveObjects archObjs) throws IOException {
		String json = Utils.readTextFile(consumeFile(obj, afs, LeafFilename.JSON_ATTRS), UTF_8);
		Dimension inDim = objectMapper.readValue(json, new TypeReference<Dimension>() {});

		boolean isScenarioDim = inDim.getType() == Dimension.DimensionType.SCENARIO;
		ArchDep dep = archObjs.consumeDependency(obj.inid, ObjRelationship.OBJECT_CATEGORY);
		if (dep != null) {
			inDim.setCategoryKey(findOneDependentId(dep));
		}
		
		// The formula reference dependency is consumed only when a members file is present.
		FileInputStream fis = consumeOptionalFile(obj, afs, LeafFilename.CSV_DIMENSION_MEMBERS);
		if (fis != null) {
			archObjs.consumeDependency(obj.inid, ObjRelationship.FORMULA_LI_REFERENCE);
		}
		
		//A scenario dimension is never created: the one on the system is reused and not diff-checked.
		
		int rc = IMPORT_CREATED;
		// Dimensions are matched by name without regard to case.
		Dimension existingDim = getDim(inDim.getName());
		Dimension importedDim = null;
		if (isScenarioDim) {
			rc = IMPORT_REUSED;
			importedDim = existingDim;

		} else {
		
			if (existingDim == null) {
				importedDim = HierarchyService.hierarchyService.createDimension(inDim);
				if (fis != null) HierarchyService.hierarchyService.importDimensionMembers(importedDim, fis);
				// Reloaded after creation and member import so the dimension carries the levels
				// and members that noteLiKeyToDimMemberId reads.
				importedDim = getDim(inDim.getName()); //reload to get indirect stuff
	
			} else if (existingDim.getType() == Dimension.DimensionType.ENTITY && getDimensionMembers(existingDim).size() == 0) {
				//an entity dimension without members on the system gets the archived members
				if (fis != null) HierarchyService.hierarchyService.importDimensionMembers(existingDim, fis);
				// Reloaded so the newly added members are available for the line-item key map.
				importedDim = getDim(inDim.getName());
				rc = IMPORT_REUSED;
	
			} else {            
				// The archived members are read into memory only, sorted by line-item key and
				// placed in one level named by the translated members text, so the archived
				// dimension can be compared with the existing one.
				inDim.setId(existingDim.getId());
				if (fis != null) {
					List<DimensionMember> members;
					members = HierarchyService.hierarchyService.importDimensionMembersIntoMemory(inDim, fis);
					Collections.sort(members, dimMemberComparator);
					DimensionLevel level = new DimensionLevel();
					level.setName(I18NResolver.getText("services.dimension.members.txt"));
					inDim.setLevels(Arrays.asList(new DimensionLevel[] {level}));
					level.setMembers(members);
				}
				// The existing dimension's first level is sorted in place the same way before the
				// comparison.
				List<DimensionMember> members = existingDim.getLevels().get(0).getMembers();
				Collections.sort(members, dimMemberComparator);
				
				if (noteDiffs(existingDim, inDim)) {
					rc = IMPORT_DIFFS;
				} else {
					rc = IMPORT_REUSED;
				}
				// The existing dimension stays the imported one, so its member ids feed the
				// line-item key map and its id is recorded.
				importedDim = existingDim;
			}
			// Scenario dimensions skip this step, so their members never enter liKeyToDimMemberId.
			noteLiKeyToDimMemberId(importedDim);
		}

		importedInidToSystemId.put(obj.inid, new SystemId(ObjectType.Dimension.name(), importedDim.getId()));
		return rc;
	}

	private Dimension getDim(String name) {
		return HierarchyService.hierarchyService.getDimensionByNameCaseInsensitive
			(name, true);
	}
	/**
	 * Gathers members from every level in level order, skipping levels whose member list is null;
	 * a dimension without members gives an empty list.
	 */
	private static List<DimensionMember> getDimensionMembers(Dimension dim) {
		List<DimensionMember> members = new ArrayList<DimensionMember>();
		for (DimensionLevel dimLevel : dim.getLevels()) {
			if (dimLevel.getMembers() != null) {
				members.addAll(dimLevel.getMembers());
			}
		}
		return members;
	}

	/**
	 * The map is shared by all dimensions of the import, so a line-item key seen again in a later
	 * dimension overwrites the earlier member id.
	 */
	private void noteLiKeyToDimMemberId(Dimension dim) {
		for (DimensionMember member : getDimensionMembers(dim)) {
			liKeyToDimMemberId.put(member.getLiKey(), member.getId());
		}
	}

	
	/**
	 * Dimension attributes dropped before comparison, on top of the common ones.
	 */
	private static final Set<String> IGNORE_DIM_ATTRS = new HashSet<String>(Arrays.asList(new String[] {
			"id", "key", "dimensionKey"
	}));

	/**
	 * Adds an unversioned diff message naming the system's dimension when the JSON renderings
	 * differ.
	 */
	private boolean noteDiffs(Dimension d1, Dimension d2) throws IOException {
		boolean hasDiffs = isDifferent(d1, d2, IGNORE_DIM_ATTRS);
		if (hasDiffs)
            importResponse.addDiffMsg(ObjectType.Dimension.name(), new I18NMessage("services.archive.object.attrs.differ.on.system.no.version.fmt.txt",
                    new Object[] { ObjectType.Dimension.name(), d1.getName() }), locale);
		return hasDiffs;
	}

	/**
	 * Categories are matched by name without regard to case; a missing one is created, otherwise
	 * it is compared, and the system id is recorded in both cases.
	 */
	private int importDimCat(DimensionCategory inCat, ArchObj obj) throws IOException {
		int rc = IMPORT_CREATED;
		DimensionCategory cat = HierarchyService.hierarchyService.getDimensionCategoryByNameCaseInsensitive(inCat.getName());
		if (cat == null) {
			cat = HierarchyService.hierarchyService.createDimensionCategory(inCat);

		} else {
			if (noteDiffs(cat, inCat)) {
				rc = IMPORT_DIFFS;
			} else {
				rc = IMPORT_REUSED;
			}
		}
		importedInidToSystemId.put(obj.inid, new SystemId(ObjectType.DimensionCategory.name(), cat.getId()));
		return rc;
	}
	private static final Set<String> IGNORE_DCAT_ATTRS = new HashSet<String>(Arrays.asList(new String[] {
			"id", "key"
	}));

	private boolean noteDiffs(DimensionCategory cat1, DimensionCategory cat2) throws IOException {

		boolean hasDiffs = isDifferent(cat1, cat2, IGNORE_DCAT_ATTRS);
		if (hasDiffs)
            importResponse.addDiffMsg(ObjectType.DimensionCategory.name(), new I18NMessage("services.archive.object.attrs.differ.on.system.no.version.fmt.txt",
                    new Object[] { ObjectType.DimensionCategory.name(), cat1.getName() }), locale);

		return hasDiffs;
	}
	
	/**
	 * Maps the single archived inid of a dependency to the system id of the object imported for
	 * it; fails with the importer's state when that object has not been imported yet.
	 */
	private int findOneDependentId(ArchDep dep) {
		int inid = oneId(dep);
		SystemId sysid = importedInidToSystemId.get(inid);
		if (sysid == null) throw new RuntimeException ("Could not find the required internal ID " 
				+ inid + "  in objects already imported.  State of the importer: " + toString());
		return sysid.id;
	}
	
	/**
	 * More than one inid throws; an empty list fails in iterator().next() with
	 * NoSuchElementException.
	 */
	private int oneId(ArchDep dep) {
		if (dep.getDepOnInids().size() > 1) throw new RuntimeException ("Expected one dependency object but got more than 1: " + dep.getDepOnInids());
		return dep.getDepOnInids().iterator().next().intValue();
	}

	/**
	 * Keeps the dependency's order, so position i in the result is the system id for the i-th
	 * archived inid.
	 */
	private List<Integer> findDependentIds(ArchDep dep) {
		List<Integer> out = new ArrayList<Integer>();
		for (Integer inid : dep.getDepOnInids()) {
			SystemId sysid = importedInidToSystemId.get(inid); 
			if (sysid == null) throw new RuntimeException ("Could not find the required internal ID " 
					+ inid + "  in objects already imported.  State of the importer: " + toString());
			out.add(sysid.id);
		}
		return out;
	}	

	/**
	 * Rewrites dimension ids and member ids in the archived crossing to this system's ids, then
	 * creates the crossing or compares it with an existing one of the same name, ignoring case.
	 */
	private int importDimensionCrossing(DimensionCrossing inDc, ArchObj obj, ArchiveObjects archObjs) throws IOException {

		//rewrite the dimension and member ids to the ones on this system
		ArchDep dep = archObjs.consumeDependency(obj.inid, ObjRelationship.MEMBER_SET_DIMENSIONS);
		if (dep  != null) {
			// The inid list runs parallel to the member sets of all crossing sets taken in order,
			// e.g. sets holding 2 and 1 member sets take the first two inids and then the third.
			List<Integer> depOnInids = new ArrayList<Integer>(dep.getDepOnInids()); //copy so we can destroy it.
			for (DimensionCrossingSet dcs : inDc.getDimensionCrossingSets()) { //lists are parallel
				for (DimensionCrossingMemberSet memberSet : dcs.getDimensionCrossingMemberSets()) { //lists are parallel
					int inid = depOnInids.remove(0);
					SystemId sysid = importedInidToSystemId.get(inid); 
					memberSet.setDimensionId(sysid.getId());

					for (DimensionCrossingMember member : memberSet.getDimensionCrossingMembers()) {
						String liKey = member.getLiKey();
						// Member ids come from dimensions imported earlier in this run, looked up
						// by the archived line-item key.
						int memberId = liKeyToDimMemberId.get(liKey).intValue();
						member.setDimensionMemberId(memberId);
					}
				}
			}
		}
		
		int rc = IMPORT_CREATED;
		DimensionCrossing dc = DimensionCrossingService.dimensionCrossingService.getDimensionCrossingCaseInsensitive(inDc.getName());
		if (dc == null) {
			dc = DimensionCrossingService.dimensionCrossingService.createDimensionCrossing(inDc);

		} else {
			if (noteDiffs(dc, inDc)) {
				rc = IMPORT_DIFFS;
			} else {
				rc = IMPORT_REUSED;
			}
		}

		importedInidToSystemId.put(obj.inid, new SystemId(ObjectType.DimensionCrossing.name(), dc.getId()));
		return rc;
	}	
	/**
	 * Ids rewritten above are dropped from the comparison together with the system-assigned keys.
	 */
	private static final Set<String> IGNORE_DC_ATTRS = new HashSet<String>(Arrays.asList(new String[] {
			"id", "key", "dimensionCrossingId", "dimensionCrossingMemberSetId", "dimensionMemberId"
	}));

	private boolean noteDiffs(DimensionCrossing dc1, DimensionCrossing dc2) throws IOException {

		boolean hasDiffs = isDifferent(dc1, dc2, IGNORE_DC_ATTRS);
		if (hasDiffs)
            importResponse.addDiffMsg(ObjectType.DimensionCrossing.name(), new I18NMessage("services.archive.object.attrs.differ.on.system.no.version.fmt.txt",
                    new Object[] { ObjectType.DimensionCrossing.name(), dc1.getName() }), locale);

		return hasDiffs;
	}

	/**
	 * Same create-or-compare step as for the other categories, matching by name without regard to
	 * case.
	 */
	private int importHierCat(HierarchyCategory inCat, ArchObj obj) throws IOException {
		int rc = IMPORT_CREATED;
		HierarchyCategory cat = HierarchyService.hierarchyService.getHierarchyCategoryByNameCaseInsensitive(inCat.getName());
		if (cat == null) {
			cat = HierarchyService.hierarchyService.createHierarchyCategory(inCat);

		} else {
			if (noteDiffs(cat, inCat)) {
				rc = IMPORT_DIFFS;
			} else {
				rc = IMPORT_REUSED;
			}
		}

		importedInidToSystemId.put(obj.inid, new SystemId(ObjectType.HierarchyCategory.name(), cat.getId()));
		return rc;
	}
	/**
	 * Hierarchy category attributes dropped before comparison, on top of the common ones.
	 */
	private static final Set<String> IGNORE_HCAT_ATTRS = new HashSet<String>(Arrays.asList(new String[] {
			"id", "key", "categoryKey"
	}));

	private boolean noteDiffs(HierarchyCategory cat1, HierarchyCategory cat2) throws IOException {

		boolean hasDiffs = isDifferent(cat1, cat2, IGNORE_HCAT_ATTRS);
		if (hasDiffs)
            importResponse.addDiffMsg(ObjectType.HierarchyCategory.name(), new I18NMessage("services.archive.object.attrs.differ.on.system.no.version.fmt.txt",
                    new Object[] { ObjectType.HierarchyCategory.name(), cat1.getName() }), locale);

		return hasDiffs;
	}

	/**
	 * Points the project at the system ids of its process definition, sheet templates and
	 * dimension crossing, then creates it or compares it with an existing project of the same
	 * name.
	 */
	private int importProject(Project inP, ArchObj obj, ArchiveObjects archObjs) throws IOException {
		
		ArchDep dep = archObjs.consumeDependency(obj.inid, ObjRelationship.PROJECT_PROCESS_DEF);
		if (dep != null) {
			inP.setProcessDefinitionKey(findOneDependentId(dep));
		}

		dep = archObjs.consumeDependency(obj.inid, ObjRelationship.PROJECT_SHEET_TEMPLATES);
		if (dep != null) {
			List<Integer> inidRefs = dep.getDepOnInids();
			List<SheetDefinition> sds = inP.getSheetDefinitions();
			
			// Sheet template inids are matched to sheet definitions by position, so both lists
			// must have the same length; e.g. the inid at index 1 supplies the template key of the
			// second sheet definition.
			if (sds == null || inidRefs.size() != sds.size()) throw new RuntimeException("Could not match up Project sheet dependencies.  dep=" + dep + ", sheetdefs=" + (sds == null ? "null" : sds.toString()));
			for (int i = 0; i < inidRefs.size(); i++) {
				SheetDefinition sd = sds.get(i);
				int inid = inidRefs.get(i).intValue();
				SystemId sysid = importedInidToSystemId.get(inid);
				if (sysid == null) throw new RuntimeException("Unsatisfied dependency when importing.  inid=" + inid);
				sd.setSheetTemplateKey(sysid.getId());
			}
		}

		dep = archObjs.consumeDependency(obj.inid, ObjRelationship.PROJECT_DIM_CROSSINGS);
		if (dep != null) {
			inP.setDimensionCrossingKey(findOneDependentId(dep));
		}

		int rc = IMPORT_CREATED;
		// Projects are matched by name only.
		Project p = ConfigService.configService.getProject(inP.getName());
		if (p == null) {
			p = ConfigService.configService.createProject(inP);

		} else {
			if (isDifferentProject(p, inP)) {
				rc = IMPORT_DIFFS;
			} else {
				rc = IMPORT_REUSED;
			}
		}
		// The system id is written back into inP so importProjectAndItsData can find the project's
		// current iteration.
		inP.setId(p.getId());
		importedInidToSystemId.put(obj.inid, new SystemId(ObjectType.Project.name(), inP.getId()));
		return rc;
		
	}

	/**
	 * Project attributes dropped before comparison, on top of the common ones.
	 */
	private static final Set<String> IGNORE_PROJ_ATTRS = new HashSet<String>(Arrays.asList(new String[] {
			"id", "key", "projectKey", "currentIterationKey", "processKey", "sheetKey"
	}));

	private boolean isDifferentProject(Project p1, Project p2) throws IOException {

		boolean hasDiffs = isDifferent(p1, p2, IGNORE_PROJ_ATTRS);
		if (hasDiffs)
            importResponse.addDiffMsg(ObjectType.Project.name(), new I18NMessage("services.archive.object.attrs.differ.on.system.no.version.fmt.txt",
                    new Object[] { ObjectType.Project.name(), p1.getName() }), locale);

		return hasDiffs;
	}


	/**
	 * Resolves the category and the hierarchy of each axis from earlier imports, then creates or
	 * compares the sheet template by name and version.
	 */
	private int importSheetTemplate(SheetTemplate inSt, ArchObj obj, ArchiveObjects archObjs) throws IOException {
		ArchDep dep = archObjs.consumeDependency(obj.inid, ObjRelationship.OBJECT_CATEGORY);
		if (dep != null) {
			inSt.setCategoryKey(findOneDependentId(dep));
		}

		dep = archObjs.consumeDependency(obj.inid, ObjRelationship.AXIS_HIERARCHIES);
		if (dep != null) {
			List<SheetTemplateAxis> stas = inSt.getAxes();
			// Axes and hierarchy inids run in parallel, so their counts must agree before the
			// hierarchy keys are assigned by position.
			if (stas.size() != dep.getDepOnInids().size()) throw new RuntimeException(
					"Did not find the right number of hierarchies for the sheet template axes! Expected=" + stas.size() + ", found=" + dep.getDepOnInids().size());

			for (int i = 0; i < stas.size(); i++) {
				SheetTemplateAxis sta = stas.get(i);
				SystemId sysid = importedInidToSystemId.get(dep.getDepOnInids().get(i));
				sta.setHierarchyKey(sysid.id);
			}
		}

		int rc = IMPORT_CREATED;
		// Sheet templates are matched by name and version, and a difference is reported with the
		// version.
		SheetTemplate st = ConfigService.configService.getSheetTemplate(inSt.getName(), inSt.getVersion());
		if (st == null) {
			st = ConfigService.configService.createSheetTemplate(inSt);

		} else {
			if (noteDiffs(st, inSt)) {
				rc = IMPORT_DIFFS;
			} else {
				rc = IMPORT_REUSED;
			}
		}
		importedInidToSystemId.put(obj.inid, new SystemId(ObjectType.SheetTemplate.name(), st.getId()));
		return rc;
	}

	private static final Set<String> IGNORE_ST_ATTRS = new HashSet<String>(Arrays.asList(new String[] {
			"id", "key", "sheetTemplateKey", "sheetTemplateAxisKey", "dimensionId"
	}));

	private boolean noteDiffs(SheetTemplate st1, SheetTemplate st2) throws IOException {
		boolean hasDiffs = isDifferent(st1, st2, IGNORE_ST_ATTRS);
		if (hasDiffs)
            importResponse.addDiffMsg(ObjectType.SheetTemplate.name(), new I18NMessage("services.archive.object.attrs.differ.on.system.with.version.fmt.txt",
                    new Object[] { ObjectType.SheetTemplate.name(), st1.getName(), st1.getVersion() }), locale);

		return hasDiffs;
	}

	/**
	 * Same create-or-compare step as for the other categories, matching by name without regard to
	 * case.
	 */
	private int importSheetCat(SheetCategory inCat, ArchObj obj) throws Exception {
		int rc = IMPORT_CREATED;
		SheetCategory cat = ConfigService.configService.getSheetCategoryByNameCaseInsensitive(inCat.getName());
		if (cat == null) {
			cat = ConfigService.configService.createSheetCategory(inCat);

		} else {
			if (noteDiffs(cat, inCat)) {
				rc = IMPORT_DIFFS;
			} else {
				rc = IMPORT_REUSED;
			}
		}
		importedInidToSystemId.put(obj.inid, new SystemId(ObjectType.SheetTemplateCategory.name(), cat.getId()));
		return rc;
	}
	private static final Set<String> IGNORE_SHCAT_ATTRS = new HashSet<String>(Arrays.asList(new String[] {
			"id", "key", "categoryKey"
	}));

	private boolean noteDiffs(SheetCategory cat1, SheetCategory cat2) throws IOException {

		boolean hasDiffs = isDifferent(cat1, cat2, IGNORE_SHCAT_ATTRS);
		if (hasDiffs)
            importResponse.addDiffMsg(ObjectType.SheetTemplateCategory.name(), new I18NMessage("services.archive.object.attrs.differ.on.system.no.version.fmt.txt",
                    new Object[] { ObjectType.SheetTemplateCategory.name(), cat1.getName() }), locale);

		return hasDiffs;
	}

	
	/**
	 * Scripts are matched by name and version, and the system id is recorded whether the script
	 * was created or found.
	 */
	private int importScript(Script inScr, ArchObj obj) throws IOException {
		int rc = IMPORT_CREATED;
		Script scr = ScriptService.scriptService.getScript(inScr.getName(), inScr.getVersion());
		if (scr == null) {
			scr = ScriptService.scriptService.createScript(inScr);

		} else {
			if (isDifferentScript(scr, inScr)) {
				rc = IMPORT_DIFFS;
			} else {
				rc = IMPORT_REUSED;
			}
		}
		importedInidToSystemId.put(obj.inid, new SystemId(ObjectType.Script.name(), scr.getId()));
		return rc;
	}

	private static final Set<String> IGNORE_SCR_ATTRS = new HashSet<String>(Arrays.asList(new String[] {
			"id", "key"
	}));

	private boolean isDifferentScript(Script scr1, Script scr2) throws IOException {

		boolean hasDiffs = isDifferent(scr1, scr2, IGNORE_SCR_ATTRS);
		if (hasDiffs)
            importResponse.addDiffMsg(ObjectType.Script.name(), new I18NMessage("services.archive.object.attrs.differ.on.system.no.version.fmt.txt",
                    new Object[] { ObjectType.Script.name(), scr1.getName() }), locale);

		return hasDiffs;
	}

	/**
	 * The process definition is matched by the archived object's name; a new one is imported from
	 * the archived workbook, otherwise the system's exported workbook is compared with it.
	 */
	private int importProcessDefinition(ArchObj obj, File f, ArchiveObjects objs) throws Exception {
		// Marked as consumed; the process nodes refer to their scripts through the workbook
		// contents.
		objs.consumeDependency(obj.inid, ObjRelationship.PROCESS_NODE_SCRIPTS);
		Integer pdKey = ProcessOrchestrationService.processOrchestrationService.getProcessDefinitionKey(obj.name);
		
		ProcessDefinition pd = null;
		if (pdKey != null) pd = ProcessOrchestrationService.processOrchestrationService.getProcessDefinition(pdKey);
		int rc = IMPORT_CREATED;
		
		if (pd == null) {
			pd = ProcessOrchestrationService.processOrchestrationService.importProcessDefinition(obj.name, new FileInputStream(f));
			pdKey = pd.getId();
		} else {
			//compare the workbook on the system with the archived one
			XSSFWorkbook wb = ProcessOrchestrationService.processOrchestrationService.exportProcessDefinition(pdKey);
			XSSFWorkbook inWb = new XSSFWorkbook(f);
			if (noteDiffs(obj.name, wb, inWb)) {
				rc = IMPORT_DIFFS;
			} else {
				rc = IMPORT_REUSED;
			}
			
		}
		// pdKey holds the existing key, or the new definition's id when one was created.
		importedInidToSystemId.put(obj.inid, new SystemId(ObjectType.ProcessDefinition.name(), pdKey.intValue()));
		return rc;
		
	}

	/**
	 * Compares sheet counts first and then each sheet's CSV rendering in index order; the first
	 * difference logs details at debug level, adds one diff message and returns true.
	 */
	private boolean noteDiffs(String pdName, XSSFWorkbook onSystemPDWb, XSSFWorkbook inPDWb) throws IOException {
		int count1 = onSystemPDWb.getNumberOfSheets();
		int count2 = inPDWb.getNumberOfSheets();
		if (count1 != count2) {
			logger.debug("Process definition " + pdName + " differs.  Different number of sheets! onsys=" + count1 + ", importing=" + count2);
            importResponse.addDiffMsg(ObjectType.ProcessDefinition.name(), new I18NMessage("services.archive.object.attrs.differ.on.system.no.version.fmt.txt",
                    new Object[] { ObjectType.ProcessDefinition.name(), pdName }), locale);
            return true;
		}
		for (int i = 0; i < count1; i++) {
			 String s1 = ArchUtils.excelSheetToCsvString(onSystemPDWb, i);
			 String s2 = ArchUtils.excelSheetToCsvString(inPDWb, i);
			 if (!s1.equals(s2)) {
				logger.debug("Process definition " + pdName + " differs.  Sheet " + onSystemPDWb.getSheetName(i) + " differs.  \nOn System: \n" + s1 + "\nImporting: \n" + s2);
				importResponse.addDiffMsg(ObjectType.ProcessDefinition.name(), new I18NMessage("services.archive.object.attrs.differ.on.system.no.version.fmt.txt",
						new Object[] { ObjectType.ProcessDefinition.name(), pdName }), locale);
				return true;
				 
			 }
		}
		return false;
	}


	/**
	 * Sets the model keys and each output variable group's hierarchy id from earlier imports, then
	 * creates the model group or compares it with the existing one of the same name and version.
	 */
	private int importModelGroup(ModelGroup inMG, ArchObj obj, ArchiveObjects archObjs) throws IOException {

		ArchDep dep = archObjs.consumeDependency(obj.inid, ObjRelationship.USED_MODELS);
		if (dep  != null) {
			inMG.setModelKeys(findDependentIds(dep));
		}

		dep = archObjs.consumeDependency(obj.inid, ObjRelationship.OUTVAR_HIERARCHY);
		if (dep != null) {
			List<Integer> hierKeys = findDependentIds(dep);
			List<ModelGroup.HierOutVars> outvarss = inMG.getOutputVars();
			int index = 0;
			// Output variable groups are matched to hierarchy ids by position, in the dependency's
			// inid order.
			for (ModelGroup.HierOutVars outvars : outvarss) {
				outvars.setHierarchyId(hierKeys.get(index++));
			}
		}

		int rc = IMPORT_CREATED;
		ModelGroup mg = ModelGroupMgmtService.modelGroupMgmtService.getModelGroup(inMG.getName(), inMG.getVersion(), ObjectType.ModelGroup);
		if (mg == null) {
			mg = ModelGroupMgmtService.modelGroupMgmtService.createModelGroup(inMG);

		} else {
			if (noteDiffs(mg, inMG)) {
				rc = IMPORT_DIFFS;
			} else {
				rc = IMPORT_REUSED;
			}
		}
		importedInidToSystemId.put(obj.inid, new SystemId(ObjectType.ModelGroup.name(), mg.getId()));
		return rc;
	}

	/**
	 * Model group attributes dropped before comparison, on top of the common ones.
	 */
	private static final Set<String> IGNORE_MG_ATTRS = new HashSet<String>(Arrays.asList(new String[] {
			"id", "key", "executable"
	}));

	private boolean noteDiffs(ModelGroup mg1, ModelGroup mg2) throws IOException {
		boolean hasDiffs = isDifferent(mg1, mg2, IGNORE_MG_ATTRS);		
		if (hasDiffs)
            importResponse.addDiffMsg(ObjectType.ModelGroup.name(), new I18NMessage("services.archive.object.attrs.differ.on.system.with.version.fmt.txt",
                    new Object[] { ObjectType.ModelGroup.name(), mg1.getName(), mg1.getVersion() }), locale);
		return hasDiffs;
	}

	
	
	////////////////////////////////// INFRASTRUCTURE FOLLOWS
	private static final Set<String> COMMON_ATTRS_TO_IGNORE = new HashSet<String>(Arrays.asList(new String[] {
			"updatedTimeMillis", "lastModified", "updatedTime", "updated", "created", "createdTime", "createdTimestamp", "updatedTimestamp",
			"createdByUser", "updatedByUser", "when"
	}));

	/**
	 * Renders both objects to JSON, removes the given attributes plus the common timestamp and
	 * user attributes at every nesting level, and compares the resulting strings; a difference is
	 * logged with both renderings and the first differing character position, and JSON errors
	 * become a StressException.
	 */
	private boolean isDifferent(Object objOnSystem, Object objBeingImported, Set<String> ignoreAttrs) throws IOException {
		HashSet<String> allAttrsToIgnore = new HashSet<String>(ignoreAttrs);
		allAttrsToIgnore.addAll(COMMON_ATTRS_TO_IGNORE);

		try {
			String objOnSystemJson = toJsonClearingAttrs(objOnSystem, allAttrsToIgnore);
			String objBeingImportedJson = toJsonClearingAttrs(objBeingImported, allAttrsToIgnore);
			boolean different = !objOnSystemJson.equals(objBeingImportedJson);
			if (different) {
				int at = ArchUtils.calcFirstDiffCharPos(objOnSystemJson, objBeingImportedJson);
				logger.warn("Attributes between 2 "+ objOnSystem.getClass().getSimpleName() +" objects differ on import at character #" + at + ".  Object jsons are:\n" +
						"Object-On-System json     :\n" + objOnSystemJson + "\n" +
				"Object-being-imported json:\n" + objBeingImportedJson);
			}
			return different;
		} catch (JSONException e) {
			throw new StressException(e);
		}
	}

	/**
	 * The rendering must be a JSON object at the top level, since it is parsed with JSONObject
	 * before its attributes are removed.
	 */
	private String toJsonClearingAttrs(Object obj1, Set<String> attrNames) throws IOException, JSONException {
		String json = ArchUtils.toJson(obj1);
		JSONObject jo = new JSONObject(json);
		clearAttrs(jo, attrNames);
		return jo.toString();
	}


	/**
	 * Removes each listed attribute from this object, then descends into every remaining value, so
	 * e.g. an "id" inside nested line items or levels is removed as well.
	 */
	private void clearAttrs(JSONObject jo, Set<String> attrNamesToClear) throws JSONException {
		for (String attr : attrNamesToClear) jo.remove(attr);

		//now descend and recursively clean up nested objects and arrays
		Iterator<?> keys = jo.keys();
		while( keys.hasNext() ){
			String key = (String)keys.next();
			clearAttrs2(jo.opt(key), attrNamesToClear);
		}
	}


	/**
	 * Scalars and JSON nulls need no cleanup; objects recurse through clearAttrs and arrays are
	 * walked element by element.
	 */
	private void clearAttrs2(Object o, Set<String> attrNamesToClear) throws JSONException {
		if (o == null || o == JSONObject.NULL || o instanceof Number || o instanceof String || o instanceof Boolean) return;

		if (o instanceof JSONObject) {
			clearAttrs((JSONObject)o, attrNamesToClear);
		} else if (o instanceof JSONArray) {
			JSONArray arr = (JSONArray)o;
			for (int i = 0; i < arr.length(); i++) {
				Object arrObj = arr.opt(i);
				if (arrObj != null) clearAttrs2(arrObj, attrNamesToClear);
			}
		} else {
			System.out.println("unhandled case");
		}

	}
	
	/**
	 * Returns the live map, so changes made by the caller affect later dependency lookups.
	 */
	public Map<Integer, SystemId> getimportedInternalIdToSystemId() {
		return importedInidToSystemId;
	}
	
	public void setimportedInternalIdToSystemId(Map<Integer, SystemId> importedInternalIdToSystemId) {
		this.importedInidToSystemId = importedInternalIdToSystemId;
	}
	
	/**
	 * Used in dependency lookup errors to show the importer's state.
	 */
	public String toString() {
		return Utils.toLogString(this);
	}
}
