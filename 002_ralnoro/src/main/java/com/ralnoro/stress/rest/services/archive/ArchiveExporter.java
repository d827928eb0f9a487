/*
 * Builds archive zips of configuration objects and their data, stores them either as a row in the
 * user_owned_object table (user storage) or as a directory on the server tier (workgroup storage),
 * and lists, downloads and deletes them. Export runs as a fixed pipeline: validate the request,
 * recursively gather the requested projects and model groups with everything they depend on, prune
 * dimension members and line items that are secured for the user, map ids, order objects so
 * dependencies come first, write a temporary zip, then store it. Each public static entry point
 * creates a fresh instance, so request, zip stream, manifest, response log and caches belong to
 * one operation only. The instance also serves as the ArchDepResources passed to each object's
 * getDependencies, which reports secured li keys and formula references back into the maps used
 * for pruning.
 */
package com.ralnoro.stress.rest.services.archive;

import static com.ralnoro.stress.rest.services.ServerFileService.serverFileService;

import au.com.bytecode.opencsv.CSVWriter;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.codegen.modelimport.ExporterInput;
import com.ralnoro.risk.codegen.modelimport.ExporterOutput;
import com.ralnoro.risk.modinv.rest.reps.types.ExecutionType;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Dimension.DimensionType;
import com.ralnoro.stress.config.bean.DimensionCategory;
import com.ralnoro.stress.config.bean.DimensionCrossing;
import com.ralnoro.stress.config.bean.DimensionLevel;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ServerDir;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.UserOwnedObject;
import com.ralnoro.stress.config.bean.UserOwnedObject.UserOwnedObjectMapper;
import com.ralnoro.stress.engine.ExpressionCalculator;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.process.bean.ProcessDefinition;
import com.ralnoro.stress.rest.reps.ArchFileMetaPersisted;
import com.ralnoro.stress.rest.reps.ArchObj;
import com.ralnoro.stress.rest.reps.ArchiveCreateRequestObj;
import com.ralnoro.stress.rest.reps.ArchiveCreateResponse;
import com.ralnoro.stress.rest.reps.ArchiveCreateResponse.DimensionChanges;
import com.ralnoro.stress.rest.reps.ArchiveMetaBrief;
import com.ralnoro.stress.rest.reps.ArchiveMetaDetailed;
import com.ralnoro.stress.rest.reps.ArchiveObjects;
import com.ralnoro.stress.rest.reps.ModelDefinition;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.rest.services.AccessControlService;
import com.ralnoro.stress.rest.services.ArchiveService;
import com.ralnoro.stress.rest.services.BaseService;
import com.ralnoro.stress.rest.services.ConfigService;
import com.ralnoro.stress.rest.services.DimensionCrossingService;
import com.ralnoro.stress.rest.services.HierarchyService;
import com.ralnoro.stress.rest.services.ModelGroupMgmtService;
import com.ralnoro.stress.rest.services.ModelMgmtService;
import com.ralnoro.stress.rest.services.ProcessOrchestrationService;
import com.ralnoro.stress.rest.services.ScriptService;
import com.ralnoro.stress.rest.services.ServerFileService;
import com.ralnoro.stress.rest.services.WorkspaceService;
import com.ralnoro.stress.rest.services.workspace.SasConnection;
import com.ralnoro.stress.util.AppSettings.AppDir;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.CodeVersion;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.Utils;
import com.ralnoro.stress.util.Utils.VM;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * One instance serves one create, upload, list, download or delete call, and is passed as `this`
 * into bean getDependencies calls so those beans can look up dimensions by li key and register
 * secured keys and li-key references.
 */
public class ArchiveExporter implements ArchDepResources {
    /**
     * Charset name used for reading zip entry names, encoding JSON and text entries, the manifest
     * writer and the CSV writers.
     */
    private static final String UTF_8 = "utf-8";
    private static final Log logger = LogFactory.getLog(ArchiveExporter.class);
    /**
     * Taken from the "stressDataSource" bean in the constructor; data export also borrows raw
     * connections from it through DataSourceUtils.
     */
    private DataSource dataSource;
    private JdbcTemplate jdbcTemplate;

    
    /**
     * Set by _createArchive, or built from the arguments by _uploadArchive, before any validation;
     * validate, writeMidtierArchiveFile and the backend writers all read it.
     */
    private ArchiveService.ArchiveCreateRequest request;
    private ExpressionCalculator exprCalc = new ExpressionCalculator();
    
    /**
     * Only assigned by the download paths; streamFileToClient reads it, so that method works only
     * after one of them has set it.
     */
    private HttpServletResponse servletResponse;
    /**
     * Filled by calcObjectOrderToExport in dependency order; writeMidtierArchiveFile zips objects
     * in this order and also serializes the whole list as the object metadata entry.
     */
    public ArchiveObjects objsInOrderToArchive = new ArchiveObjects();
    /**
     * Opened by writeMidtierArchiveFile and closed at its end; every writeInnerFile variant and
     * writeDataFileInZip write to it, so they may only run in between.
     */
    private ZipArchiveOutputStream zos;
    /**
     * Collects one "FileMeta.<inner path>" property per written entry through addManifestEntry,
     * and is stored last as manifest.txt.
     */
    private ArchiveManifest manifest = new ArchiveManifest();
    /**
     * Accumulates the creation log lines and per-dimension DimensionChanges during export;
     * _createArchive returns it after setting its meta.
     */
    private ArchiveCreateResponse response = new ArchiveCreateResponse();
    /**
     * Linked sets keep the requested order for calcObjectsToArchive and silently drop an id
     * requested twice.
     */
    private LinkedHashSet<Integer> projsToArchive = new LinkedHashSet<Integer>();
    private LinkedHashSet<Integer> mgsToArchive = new LinkedHashSet<Integer>();
    /**
     * Holds every gathered ArchObj keyed by SystemId; addObject checks it first, so each object is
     * loaded once and dependency cycles stop.
     */
    private ObjsToArchive ota = new ObjsToArchive();
    private Locale locale;
    
    
    
    /**
     * Loaded on the first calcVisibleDataKeys call and reused for all later calls (global data and
     * every project) in the same export.
     */
    private HashSet<String> visibleUpperLiKeys;
    /**
     * Data keys already found visible; shared across calls so a key repeated between global and
     * project data skips the per-component check.
     */
    private HashSet<String> visibleDataKeys = new HashSet<String>();
    /**
     * Column names of data_point_value, fetched once by getDataPointValueColumnNames.
     */
    private CaseInsensitiveSet dataPointValueColNames;
    /**
     * The current user's workgroups, loaded at construction; used to reject workgroup storage the
     * user does not belong to and to thin member workgroup lists.
     */
    private CaseInsensitiveSet mywgs;

    /**
     * Only the static entry points construct instances, so each operation gets fresh state and
     * re-reads the user's workgroups.
     */
    private ArchiveExporter() {
        dataSource = (AtomikosNonXADataSourceBean)BeanGetter.getBean("stressDataSource");
        jdbcTemplate = new JdbcTemplate(dataSource);
        mywgs = AccessControlService.accessControlService.getUserWorkgroups();
    }
    

    /**
     * Copies the file to the servlet output stream in 32 KB chunks, stopping at the first read
     * that returns no bytes (read returns -1 at end of file); the input stream is closed, the
     * servlet stream is left to the container.
     */
    private void streamFileToClient(File f) throws IOException {
        FileInputStream is = new FileInputStream(f);
        OutputStream os = servletResponse.getOutputStream();
        byte [] buf = new byte[32768];
        int len = is.read(buf);
        while (len > 0) {
            os.write(buf, 0, len);
            len = is.read(buf);
        }
        is.close();
    }


    /**
     * Entry point for creating an archive. Returns null when the request names no objects and no
     * global data; any failure, checked or not, reaches the caller as a StressException.
     */
    public static ArchiveCreateResponse createArchive(
            ArchiveService.ArchiveCreateRequest request, Locale locale) {
        try {
        	CodeVersion.newInstance();
            // A workgroup-storage request with no workgroup is treated as a request for the
            // "Public" workgroup; user storage keeps whatever was given.
            String wg = (request.getLocation() == ArchiveLocation.WorkgroupStorage
                    && request.getWg() == null) ? "Public"
                    : request.getWg();
            request.setWg(wg);
            return new ArchiveExporter()._createArchive(request, locale);
        } catch (Exception e) {
            throw new StressException(e);
        }
    }


    /**
     * Runs the export steps in an order each one needs: validation fills the id sets, gathering
     * fills ota and the secured-key maps, pruning uses those maps, id mapping needs the full set
     * of objects, and ordering must precede writing.
     */
    private ArchiveCreateResponse _createArchive(
            ArchiveService.ArchiveCreateRequest request, Locale locale) 
                    throws Exception {
        this.request = request;
        this.locale = locale;
        boolean anythingToDo = validateRequest();
        if (!anythingToDo) {
            return null;
        }
        calcObjectsToArchive();
        mapSysidsToInids();
        calcObjectOrderToExport();
        // The zip is first built in a local temporary file because both storage targets take a
        // finished file.
        File tempArchive = File.createTempFile("rfw_archive_", ".zip");
        try {
            writeMidtierArchiveFile(tempArchive);
            response.meta = createBackendArchive(tempArchive);
        } finally {
            // The temporary zip is removed whether storing succeeded or failed.
            tempArchive.delete();
        }
        return response;
    }


    /**
     * Given the mid-tier archive zip, create either a DB archive (user private)
     * or a WG archive.
     */
    private ArchiveMetaBrief createBackendArchive(File tempArchive) throws Exception {
        ArchiveMetaBrief meta;
        // For creation validateRequest has already defaulted a null location to workgroup storage;
        // on the upload path a null location also falls into the server-tier branch.
        if (request.location == ArchiveLocation.UserStorage) {
            meta = createDBArchive(tempArchive);
        } else {
            meta = createServerTierArchive(tempArchive);
        }
        return meta;
    }


    /**
     * Rejects a name already used by this user, then stores the whole zip as bytes together with
     * its size and the current time; the returned meta takes size and timestamp from the temporary
     * file, and its id is derived from the name alone.
     */
    private ArchiveMetaBrief createDBArchive(File tempArchive) 
            throws IOException {
        String name = request.name;
        validateDBArchiveDoesNotExist(name);
        
        String userid = getUserid();
        byte [] bytes = FileUtils.readFileToByteArray(tempArchive);
        jdbcTemplate.update(
            "insert into user_owned_object " +
            "(user_id, object_nm, object_type_cd, object_val, " +
            "object_size_val, updated_dttm) " +
            " VALUES (?, ?, ?, ?, ?, ?)", 
            userid, name, ObjectType.Archive.name(), bytes,  bytes.length, new Date());

        ArchiveMetaBrief meta = new ArchiveMetaBrief();
        meta.location = ArchiveLocation.UserStorage;
        meta.id = ArchiveID.newUserStorageArchiveId(name);
        meta.name = name;
        meta.workgroup = "";
        meta.expanded = false;
        meta.size = tempArchive.length();
        meta.updated = new Date(tempArchive.lastModified());
        return meta;
    }
    
    
    private static String getUserid() {
        return BaseService.getUserName();
    }


    /**
     * Counts existing Archive rows for the same user and name; one or more means the archive would
     * replace an existing one, which is refused.
     */
    private void validateDBArchiveDoesNotExist(String archName) {
        int count = jdbcTemplate.queryForObject(
                "select count(*) from user_owned_object where " +
            		"user_id=? AND object_nm=? and object_type_cd=?", 
            		Integer.class, getUserid(), archName, ObjectType.Archive.name());
        if (count > 0) {
            throw new StressException(
                    "services.archive.replacement.not.valid.user.fmt.txt",
                    new Object[] {archName});
        }
    }


    /**
     * Entry point for storing an uploaded zip, with the same "Public" default as createArchive and
     * the same wrapping of failures in StressException.
     */
    public static ArchiveMetaBrief uploadArchive(ArchiveLocation loc, String wg, String archName,
            boolean expand, InputStream is, Locale locale) {
        try {
            wg = (loc == ArchiveLocation.WorkgroupStorage && wg == null)? 
                    "Public" : wg;
            return new ArchiveExporter()._uploadArchive(loc, wg, archName, expand, is, locale);
        } catch (Exception e) {
            throw new StressException(e);
        }
    }


    /**
     * Builds a request from the arguments so the shared validate and createBackendArchive logic
     * applies; the name and workgroup are checked before the upload stream is copied to disk, and
     * the content check runs on the copied file.
     */
    private ArchiveMetaBrief _uploadArchive(ArchiveLocation loc,
            String wg, String archName, boolean expand, InputStream is, Locale locale) 
                    throws Exception {
        this.locale = locale;
        request = new ArchiveService.ArchiveCreateRequest();
        request.location = loc;
        request.setWg(wg);
        request.expanded = expand;
        request.name = archName;
        
        validate();
        
        File tempArchiveZip = ArchUtils.streamToTempFile(is, "rfw_archive_", ".zip");
        try {
            validateForUpload(tempArchiveZip);
            return createBackendArchive(tempArchiveZip);
        } finally {
            tempArchiveZip.delete();
        }
    }


    /**
     * The name must be non-empty and pass the character rules in both locations; workgroup storage
     * additionally refuses data, requires membership of the named workgroup (a null workgroup
     * skips that check), requires the workgroup's archives directory to exist, and refuses an
     * existing archive of the same name.
     */
    private void validate() {
        String archName = request.name;
        if (archName != null && archName.length() != 0) {
            validateRestrictedArchiveName(archName);
        } else {
            throw new StressException("services.archive.name.missing.fmt.txt");
        }
        
        if (request.location == ArchiveLocation.WorkgroupStorage) {
            // Only the request flags are checked here; for uploads the zip's own manifest is
            // checked later by validateForUpload.
            boolean dataRequested = request.isIncludeGlobalData() || request.isIncludeProjectData();
            if (dataRequested) {
                throw new StressException(
                        "services.archive.no.storing.data.in.workgroup.storage.fmt.txt");
            }
            String wg = request.getWg();
            if (wg != null && !mywgs.contains(wg)) {
                throw new StressException(
                        "services.general.user.has.no.access.to.workgroup.fmt.txt",
                        new Object[] {getUserid(), wg});
            }

            //validate archive directory can be there and exists.
            String wgArchivesDir = ServerFileService.getPath(AppDir.archives, wg);
            // The archives path is split into parent and last element because the exists call
            // takes a directory and a name within it.
            String [] split = Utils.splitLastPathElement(wgArchivesDir);
            if (!serverFileService.exists(split[0], split[1])) {
                throw new StressException(
                        "services.general.server.dir.does.not.exist.fmt.txt",
                        new Object [] {wgArchivesDir});
            }
            
            
            //make sure the requested archive does not already exist
            validateWGArchiveDoesNotExist(wg, archName);
        }
    }


    /**
     * ASCII letters of both cases, digits, '.' and '_'; a linked set keeps insertion order so the
     * error message lists the allowed characters in a readable order.
     */
    private static Set<Character> ACCEPTABLE_ARCHIVE_NAME_CHARSET = 
            new LinkedHashSet<Character>();
    /**
     * Names compared case-insensitively, so "CON" and "Con" are rejected like "con".
     */
    private static CaseInsensitiveSet INVALID_FILE_NAMES;
    static {
        //letters
        for (char c = 'a'; c <= 'z'; c++) {
            ACCEPTABLE_ARCHIVE_NAME_CHARSET.add(c);
            ACCEPTABLE_ARCHIVE_NAME_CHARSET.add(Character.toUpperCase(c));
        }
        //numbers
        for (char c = '0'; c <= '9'; c++) {
            ACCEPTABLE_ARCHIVE_NAME_CHARSET.add(c);
        }
        //special
        ACCEPTABLE_ARCHIVE_NAME_CHARSET.add('.');
        ACCEPTABLE_ARCHIVE_NAME_CHARSET.add('_');

        //reserved device names
        INVALID_FILE_NAMES = new CaseInsensitiveSet();
        INVALID_FILE_NAMES.add("con");
        INVALID_FILE_NAMES.add("prn");
        INVALID_FILE_NAMES.add("aux");
        INVALID_FILE_NAMES.add("nul");
        INVALID_FILE_NAMES.add("com1");
        INVALID_FILE_NAMES.add("com2");
        INVALID_FILE_NAMES.add("com3");
        INVALID_FILE_NAMES.add("com4");
        INVALID_FILE_NAMES.add("lpt1");
        INVALID_FILE_NAMES.add("lpt2");
        INVALID_FILE_NAMES.add("lpt3");
    }
    

    /**
     * Rejects reserved names, names starting with '.', and any character outside the allowed set.
     * For example "con" and ".hidden" fail, "my-arch" fails on '-', and "Q1_2020.v2" passes. The
     * message shows the set's toString with commas removed, turning "[a, A, b, ...]" into "[a A b
     * ...]".
     */
    private void validateRestrictedArchiveName(String dirName) {
        boolean invalid = INVALID_FILE_NAMES.contains(dirName) || dirName.startsWith(".");
        if (!invalid) {
            for (int i = 0; i < dirName.length(); i++) {
                if (!ACCEPTABLE_ARCHIVE_NAME_CHARSET.contains(dirName.charAt(i))) {
                    invalid = true;
                    break;
                }
            }
        }
        if (invalid) {
            String validChars = ACCEPTABLE_ARCHIVE_NAME_CHARSET.toString();
            validChars = validChars.replace(",", "");
            throw new StressException(
                    "services.archive.name.invalid.fmt.txt", 
                    new Object[] {dirName, validChars, INVALID_FILE_NAMES.toString()});
        }
    }


    /**
     * An archive in workgroup storage is a directory named after the archive under the workgroup's
     * archives directory, so existence of that directory means the name is taken.
     */
    private void validateWGArchiveDoesNotExist(String wg, String archName) {
        String wgArchivesDir = ServerFileService.getPath(AppDir.archives, wg);
        if (serverFileService.exists(wgArchivesDir, archName)) {
            throw new StressException(
                    "services.archive.replacement.not.valid.fmt.txt", 
                    new Object[] {archName, wg});
        }
    }


    /**
     * Creates <archives of wg>/<name>, copies the zip into it as <name>.zip and unpacks it into an
     * "expanded" subdirectory when requested. On any failure the new directory is removed when its
     * path contains "/archives", and the original exception is rethrown.
     */
    private ArchiveMetaBrief createServerTierArchive(File tempArchiveZip)
            throws Exception {
        String wg = request.getWg();
        String archName = request.name;
        String fullArchiveDirPath = createArchiveDir(wg, archName);
        try {
            // The zip inside the directory carries the archive name, which is how _listArchives
            // later recognises real archive directories.
            String archiveFilename = archName + ".zip";
            serverFileService.copyMidTierFileToServer(tempArchiveZip.getAbsolutePath(), 
                    fullArchiveDirPath, archiveFilename);
            if (request.expanded) {
                expandArchive(tempArchiveZip, fullArchiveDirPath);
            }
            ArchiveMetaBrief meta = new ArchiveMetaBrief();
            meta.location = ArchiveLocation.WorkgroupStorage;
            meta.id = ArchiveID.newWorkgroupStorageArchiveID(wg, archName);
            meta.name = archName;
            meta.workgroup = wg;
            meta.expanded = false;
            meta.size = tempArchiveZip.length();
            meta.updated = new Date(tempArchiveZip.lastModified());
            return meta;
        } catch (Exception e) {
            logger.error("Error seen creating server-tier archive", e);
            
            //this deletes the new archive if anything breaks
            //note: case matters.  hard-coded dirs = "archives", "expanded"
            if (fullArchiveDirPath.indexOf("/archives") >= 0) {
                //rollback creation of the archive dir
                serverFileService.deleteDirectory(fullArchiveDirPath);
            }
            throw e;
        }
    }


    /*
     * A zip that contains data may not be uploaded to workgroup storage.
     */
    private void validateForUpload(File tempArchiveZip) throws Exception {
        ArchiveMetaDetailed contents = 
                new ArchiveReader().listArchiveContents(tempArchiveZip, null);
        if (contents.manifest.containsAnyData()
                && request.location == ArchiveLocation.WorkgroupStorage) {
            throw new StressException("services.archive.no.storing.data.in.workgroup.storage.fmt.txt");
        }
        
    }


    /**
     * Unpacks every file entry into serverDir/expanded, preserving its folders. Directory entries
     * are skipped because parent folders are created from each file's path, and the map records
     * folders already made so each is created once. For "Dimension/Region/attrs.json" the folders
     * "/Dimension" and "/Dimension/Region" are created before the file is written into
     * expanded/Dimension/Region.
     */
    private void expandArchive(File archiveZip, String serverDir) throws IOException {
        String expandedDir = serverFileService.createDirectory(serverDir, "expanded");
        // Entry names are decoded as UTF-8, matching the unicode extra fields written at creation.
        ZipFile zip = new ZipFile(archiveZip, UTF_8);
        try {
            Enumeration<ZipArchiveEntry> e = zip.getEntriesInPhysicalOrder();
            Map<String, String> zipdirToDirPathCreated = 
                    new HashMap<String, String>();
            while (e.hasMoreElements()) {
                ZipArchiveEntry entry = e.nextElement();
                String path = entry.getName();
                if (!entry.isDirectory()) {
                    // An entry path with a ".." segment could resolve outside the expanded
                    // directory, so it aborts the expansion.
                    if (hasParentDirSegment(path)) {
                        throw new IOException(
                                "Archive entry path leaves the expanded directory: " + path);
                    }
                    
                    String [] zipdirAndFilename = Utils.splitLastPathElement(path);
                    // A top-level entry has an empty folder part and needs no folder creation; it
                    // is written directly under the expanded directory.
                    if (zipdirAndFilename[0].length() > 0) {
                        ensureDirectoryIsCreated(expandedDir, 
                                zipdirAndFilename[0], zipdirToDirPathCreated);
                    }
                    InputStream is = zip.getInputStream(entry);
                    try {
                        writeExpandedFile(expandedDir + "/" + zipdirAndFilename[0], 
                                zipdirAndFilename[1], is);
                    } finally {
                        is.close();
                    }
                }
            }
        } finally {
            zip.close();
        }
    }


    /**
     * Splits on either '/' or '\' and compares each trimmed segment with "..". For example
     * "a/../b" and "a\\ ..\\b" return true, while "a/..b" returns false.
     */
    private static boolean hasParentDirSegment(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Walks the zip folder one element at a time, building keys such as "/a" then "/a/b", and
     * creates each level under its already-created parent only when the map has no entry for it.
     * The loop ends when splitFirstPathElement returns an empty first element.
     */
    private void ensureDirectoryIsCreated(String expandedDir, String zipdir,
            Map<String, String> zipdirToDirPathCreated) {
        String [] nextDirSplit = Utils.splitFirstPathElement(zipdir);
        String relativeExpandedDir = "";
        String thisZipDir = "";
        while (nextDirSplit[0].length() > 0) {
            String nextDir = nextDirSplit[0];
            thisZipDir += ("/" + nextDir);
            if (!zipdirToDirPathCreated.containsKey(thisZipDir)) {
                String parent = expandedDir + relativeExpandedDir;
                String fullDir = parent + "/" + nextDir;
                serverFileService.createDirectory(parent, nextDir);
                zipdirToDirPathCreated.put(thisZipDir, fullDir);
            }
            relativeExpandedDir += ("/" + nextDir);
            nextDirSplit = Utils.splitFirstPathElement(nextDirSplit[1]);
        }
    }


    /**
     * The entry is copied to a local temporary file because copyMidTierFileToServer takes a local
     * path; the filename is re-encoded for the server tier, and the temporary file is always
     * deleted.
     */
    private void writeExpandedFile(String filePath, String filename,
            InputStream is) throws IOException {
        File tempFile = ArchUtils.streamToTempFile(is, "rfw_arch_inner", ".bin");
        try {
            filename = ArchUtils.encodeServerTierFilenameAfterBeingInZip(filename);
            serverFileService.copyMidTierFileToServer(tempFile.getAbsolutePath(), filePath, filename);
        } finally {
            tempFile.delete();
        }
    }
    
    
    /**
     * Lists archives from both workgroup storage and user storage.
     */
    public static List<ArchiveMetaBrief> listArchives() {
        return listArchives(null);
    }
    

    /**
     * A null location lists both storages; IOExceptions are wrapped in StressException.
     */
    public static List<ArchiveMetaBrief> listArchives(ArchiveLocation loc) {
        try {
            return new ArchiveExporter()._listArchives(loc);
        } catch (IOException e) {
            throw new StressException(e);
        }
    }


    /**
     * Workgroup archives are directories under the archives root that contain <dirName>.zip; the
     * workgroup is the first element of the directory's typeless surrogate path and "expanded" is
     * true when an expanded subdirectory exists. User archives come from the current user's
     * Archive rows. Workgroup entries come first in the result.
     */
    private List<ArchiveMetaBrief> _listArchives(ArchiveLocation loc) throws IOException {
        List<ArchiveMetaBrief> out = new ArrayList<ArchiveMetaBrief>();
        
        if (loc == null || loc == ArchiveLocation.WorkgroupStorage) {
            List<ServerDir> dirs = serverFileService.listDirectories(AppDir.archives);
            
            ListIterator<ServerDir> lit = dirs.listIterator();
            while (lit.hasNext()) {
                ServerDir dir = lit.next();
                // A directory without its matching zip is not treated as an archive and is left
                // out of the result.
                ServerFile zipFile = getFile(dir, (dir.getName() + ".zip"));
                if (zipFile == null) { //not a real archive
                    lit.remove();
                } else {
                    ArchiveMetaBrief meta = new ArchiveMetaBrief();
                    meta.location = ArchiveLocation.WorkgroupStorage;
                    meta.name = dir.getName();
                    meta.workgroup = 
                            Utils.splitFirstPathElement(dir.getTypelessSurrogatePath())[0];
                    meta.id = ArchiveID.newWorkgroupStorageArchiveID(meta.workgroup, meta.name);
                    meta.expanded = serverFileService.exists(dir.getPath(), "expanded");
                    meta.size = zipFile.getSize();
                    meta.updated = zipFile.getUpdated_dttm();
                    out.add(meta);
                }
            }
        } 
        
        if (loc == null || loc == ArchiveLocation.UserStorage) {
            //add user private archives
            String sql = "select * from user_owned_object where user_id=? and " +
            		"object_type_cd=?";
            List<UserOwnedObject> objs = jdbcTemplate.query(
                sql, new UserOwnedObjectMapper(), getUserid(), ObjectType.Archive.name());
            for (UserOwnedObject obj : objs) {
                ArchiveMetaBrief meta = new ArchiveMetaBrief();
                meta.location = ArchiveLocation.UserStorage;
                meta.name = obj.name;
                meta.workgroup = "";
                meta.expanded = false;
                meta.size = obj.size;
                meta.updated = obj.updated;
                meta.id = ArchiveID.newUserStorageArchiveId(obj.name);
                out.add(meta);
            }
        }
        return out;
    }


    /**
     * Linear search of the directory listing for an exact, case-sensitive name match; returns null
     * when nothing matches.
     */
    private ServerFile getFile(ServerDir dir, String filename) {
        List<ServerFile> files = serverFileService.listFiles(dir);
        for (ServerFile file : files) {
            if (filename.equals(file.getName())) {
                return file;
            }
        }
        return null;
    }


    /**
     * Returns the full path of the newly created archive directory; an existing directory is an
     * error here because validate already refused duplicates.
     */
    private String createArchiveDir(String wg, String dirName) throws IOException {
        String parentDir = ServerFileService.getPath(AppDir.archives, wg);
        if (serverFileService.exists(parentDir, dirName)) {
            throw new RuntimeException(
                "Did not expect server directory to exist: " + parentDir + "/" + dirName);
        }
        return serverFileService.createDirectory(parentDir, dirName);
    }


    /**
     * Normalises the request (a missing location becomes workgroup storage, user storage is never
     * expanded), runs validate, then fills the project and model group id sets. Returns false when
     * there are no objects and no global data; validation runs first, so an invalid name still
     * throws. Only "Project" and "ModelGroup" are accepted, compared case-insensitively.
     */
    private boolean validateRequest() {
        if (request.location == null) {
            request.location = ArchiveLocation.WorkgroupStorage;
        }
        if (request.location == ArchiveLocation.UserStorage && request.expanded) {
            request.expanded = false;
        }
        validate();
        List<ArchiveCreateRequestObj> objs = request.getObjs();
        // Project data alone does not count as work, since project data needs requested projects.
        if ((objs == null || objs.size() == 0) && !request.includeGlobalData) {
            return false;
        }
        if (objs != null) {
            for (ArchiveCreateRequestObj reqObj : objs) {
                int id = reqObj.idWithinType;
                if ("Project".equalsIgnoreCase(reqObj.objectType)) {
                    projsToArchive.add(id);
                } else if ("ModelGroup".equalsIgnoreCase(reqObj.objectType)) {
                    mgsToArchive.add(id);
                } else {
                    throw new StressException(
                        "services.archive.unsupported.object.type.requested.fmt.txt", 
                        new Object[] {reqObj.objectType});
                }
            }
        }
        return true;
    }


    /**
     * Projects are gathered before model groups, each pulling in its dependencies recursively.
     * Pruning runs only after everything is loaded because the secured keys and formula references
     * it uses are registered during the getDependencies calls of all gathered objects.
     */
    private void calcObjectsToArchive() {
        for (int id : projsToArchive) {
            addObject(new SystemId(ObjectType.Project, id));
        }
        for (int id : mgsToArchive) {
            addObject(new SystemId(ObjectType.ModelGroup, id));
        }
        
        removeDimMembersDirectlyOrIndirectlyRefingSecuredDimensionMembers();
        removeHierLineItemsDirectlyOrIndirectlyRefingSecuredDimensionMembers();
    }
    
    
    /**
     * Each object converts its dependency system ids using the complete ota, which is why this
     * runs after gathering and pruning.
     */
    private void mapSysidsToInids() {
        for (ArchObj obj : ota.idMap.values()) {
            obj.mapSysidsToInids(ota);
        }
    }
    
    
    /**
     * Turns a missing object into a localized "not found" error carrying the id and type name.
     */
    private void assertNonNullObject(Object o, ObjectType type, int id) {
        if (o == null) {
            throw new StressException(
                    "services.general.object.not.found.fmt.txt", 
                    new Object [] {id, type.name()});
        }
    }

    /**
     * Repeated passes over the remaining objects move every object whose dependencies are all
     * handled, and stop once a pass moves nothing. With list order [P, D, C], where P depends on D
     * and D on C, pass one moves C, pass two D, pass three P, giving C, D, P. Objects left over
     * depend on each other in a cycle or on something not gathered, and raise an error listing
     * them.
     */
    private void calcObjectOrderToExport() {
        HashSet<SystemId> handledIds = new HashSet<SystemId>();
        List<ArchObj> objs = new ArrayList<ArchObj>(ota.idMap.values());
        boolean addedToRecipe = true;
        while (addedToRecipe && objs.size() > 0) {
            addedToRecipe= false;            
            ListIterator<ArchObj> lit = objs.listIterator();
            while (lit.hasNext()) {
                ArchObj obj = lit.next();
                if (obj.areAllDependentObjectsHandled(handledIds)) {
                    objsInOrderToArchive.add(obj);
                    addedToRecipe = true;
                    handledIds.add(obj.getSysid());
                    lit.remove();
                }
            }
        }
        //anything left over has dependencies that could not be ordered
        if (objs.size() > 0) {
            throw new StressException(
                "services.archive.could.not.determine.dependency.ordering.fmt.txt",
                new Object [] {objs.toString()});
        } 
        
    }


    private void addObject(SystemId sysid) {
        // The early return also ends dependency cycles, because each add method registers its
        // object in ota before visiting that object's dependencies.
        if (ota.idMap.get(sysid) != null) {
            return;
        }
        ObjectType type = ObjectType.valueOf(sysid.type);
        int id = sysid.id;
        if (type == ObjectType.Dimension) {
            addDim(id);
        } else if (type == ObjectType.DimensionCategory) {
            addDimCat(id);
        } else if (type == ObjectType.Hierarchy) {
            addHier(id);
        } else if (type == ObjectType.HierarchyCategory) {
            addHierCat(id);
        } else if (type == ObjectType.Model) {
            addModel(id);
        } else if (type == ObjectType.ModelGroup) {
            addModelGroup(id);
        } else if (type == ObjectType.ProcessDefinition) {
            addProcessDef(id);
        } else if (type == ObjectType.Project) {
            addProject(id);
        } else if (type == ObjectType.Script) {
            addScript(id);
        } else if (type == ObjectType.SheetTemplate) {
            addSheetTemplate(id);
        } else if (type == ObjectType.SheetTemplateCategory) {
            addSheetCat(id);
        } else if (type == ObjectType.DimensionCrossing) {
            addDimCrossing(id);
        } else {
            throw new RuntimeException("Archiving object type not implemented yet " + type);
        }
    }


    /**
     * Each add method follows the same steps: load, check it exists, register it in ota, ask the
     * object for its dependencies with this instance as resources, then add every dependency
     * recursively.
     */
    private void addDimCrossing(int id) {
        DimensionCrossing dc = DimensionCrossingService.dimensionCrossingService.getDimensionCrossing(id);
        assertNonNullObject(dc, ObjectType.DimensionCrossing, id);
        ArchObj obj = ota.add(dc, null);
        obj.addDependencies(dc.getDependencies(this));
        addDependentObjects(obj.getDeps());
    }


    /**
     * A locked project cannot be exported and stops the whole export with an error naming the
     * project.
     */
    private void addProject(int id) {
        Project p = ConfigService.configService.getProject(id);
        assertNonNullObject(p, ObjectType.Project, id);
        if (p.isLocked()) {
            throw new StressException(
                    "services.archive.cannot.export.locked.project.fmt.txt", 
                    new Object[] {p.getName()});
        }
        ArchObj obj = ota.add(p, null);
        obj.addDependencies(p.getDependencies(this));
        addDependentObjects(obj.getDeps());
    }


    /**
     * Null or empty dependency lists are ignored; each dependency may list several system ids and
     * every one of them is added.
     */
    private void addDependentObjects(List<ArchDep> deps) {
        if (deps != null && deps.size() > 0) {
            for (ArchDep dep : deps) {
                for (SystemId sysid : dep.depOnSysids) {
                    addObject(sysid);
                }
            }
        }
    }


    /**
     * Dimensions are registered with explicit type, id and name and no version.
     */
    private void addDim(int id) {
        Dimension dim = HierarchyService.hierarchyService.getDimension(id, true);
        assertNonNullObject(dim, ObjectType.Dimension, id);
        ArchObj obj = ota.add(dim, ObjectType.Dimension, id, dim.getName(), null);
        obj.addDependencies(dim.getDependencies(this));
        addDependentObjects(obj.getDeps());
    }


    private void addDimCat(int id) {
        DimensionCategory cat = HierarchyService.hierarchyService.getDimensionCategory(id);
        assertNonNullObject(cat, ObjectType.DimensionCategory, id);
        ArchObj obj = ota.add(cat, null);
        obj.addDependencies(cat.getDependencies(this));
        addDependentObjects(obj.getDeps());
    }


    /**
     * Compares the line items visible to the user with the unsecured count and records the
     * difference for the warnings log; for example 120 unsecured and 115 visible records 5 dropped
     * line items for the hierarchy's name.
     */
    private void addHier(int id) {
        HierarchyDetail hdet = HierarchyService.hierarchyService.getHierarchyDetail(id);
        assertNonNullObject(hdet, ObjectType.Hierarchy, id);
        int count = HierarchyService.hierarchyService.getHierarchyLineItemCountUnsecured(id);
        if (hdet.getLineItems().size() != count) {
            DimensionChanges dimChgs = getDimChanges(hdet.getHierarchy().getHierarchyName());
            dimChgs.lineItemsDroppedBecauseNoAuthority = count - hdet.getLineItems().size();
        }
        Hierarchy hier = hdet.getHierarchy();
        ArchObj obj = ota.add(hdet, ObjectType.Hierarchy, id, hier.getHierarchyName(), hier.getVersion());
        obj.addDependencies(hdet.getDependencies(this));
        addDependentObjects(obj.getDeps());
    }


    private void addHierCat(int id) {
        HierarchyCategory cat = HierarchyService.hierarchyService.getHierarchyCategory(id);
        assertNonNullObject(cat, ObjectType.HierarchyCategory, id);
        ArchObj obj = ota.add(cat, null);
        obj.addDependencies(cat.getDependencies(this));
        addDependentObjects(obj.getDeps());
    }


    private void addSheetTemplate(int id) {
        SheetTemplate st = ConfigService.configService.getSheetTemplate(id);
        assertNonNullObject(st, ObjectType.SheetTemplate, id);
        // Sheet templates are registered with their version, which then becomes part of their
        // inner folder name.
        ArchObj obj = ota.add(st, st.getVersion());
        obj.addDependencies(st.getDependencies(this));
        addDependentObjects(obj.getDeps());
    }


    private void addSheetCat(int id) {
        SheetCategory cat = ConfigService.configService.getSheetCategory(id);
        assertNonNullObject(cat, ObjectType.Sheet, id);
        ArchObj obj = ota.add(cat, null);
        obj.addDependencies(cat.getDependencies(this));
        addDependentObjects(obj.getDeps());
    }


    private void addProcessDef(int id) {
        ProcessDefinition pd 
            = ProcessOrchestrationService.processOrchestrationService.getProcessDefinition(id);
        assertNonNullObject(pd, ObjectType.ProcessDefinition, id);
        ArchObj obj = ota.add(pd, null);            
        obj.addDependencies(pd.getDependencies(this));
        addDependentObjects(obj.getDeps());
    }

    
    private void addScript(int id) {
        Script script =  ScriptService.scriptService.getRequiredScript(id);
        assertNonNullObject(script, ObjectType.Script, id);
        ArchObj obj = ota.add(script, ObjectType.Script, id, script.getName(), script.getVersion());
        obj.addDependencies(script.getDependencies(this));
        addDependentObjects(obj.getDeps());
    }


    /**
     * No separate null check is made here; the model group is loaded through
     * getRequiredModelGroup.
     */
    private void addModelGroup(int id) {
        ModelGroup mg = ModelGroupMgmtService.modelGroupMgmtService.getRequiredModelGroup(id,
                ObjectType.ModelGroup);
        ArchObj obj = ota.add(mg, ObjectType.ModelGroup, id, mg.getName(), mg.getVersion());
        obj.addDependencies(mg.getDependencies(this));
        addDependentObjects(obj.getDeps());
    }
    
    
    /**
     * Name and version come from the model's definition rather than the model bean.
     */
    private void addModel(int id) {
        Model m = ModelMgmtService.modelMgmtService.getModel(id);
        assertNonNullObject(m, ObjectType.Model, id);
        ModelDefinition mdef = m.getModelRep();
        ArchObj obj = ota.add(m, ObjectType.Model, id, mdef.getName(), mdef.getVersion());
        obj.addDependencies(m.getDependencies(this));
        addDependentObjects(obj.getDeps());
    }
    

    /*
     * This writes the archive zip file on the mid-tier.
     */
    private void writeMidtierArchiveFile(File f) throws IOException, SQLException {
        zos = new ZipArchiveOutputStream(new FileOutputStream(f));
        // Unicode extra fields are always written so non-ASCII entry names can be read back, as
        // expandArchive does with UTF-8.
        zos.setCreateUnicodeExtraFields(ZipArchiveOutputStream.UnicodeExtraFieldPolicy.ALWAYS);
        // The location shown in the log and export event is the bare name for user storage and
        // "<workgroup>/<name>" for workgroup storage.
        String archLoc = request.location == ArchiveLocation.UserStorage ? 
                request.getName() : request.getWg() + "/" + request.getName();
        ArchiveEvent exportEvent = ArchiveEvent.newInstance(archLoc, 
                locale, RiskSessionHolder.getSession().getUser());
        writeLogHeader(exportEvent);
        
        LinkedHashMap<String, TreeSet<ArchObj>> typeToAlphabetizedObjs = 
                new LinkedHashMap<String, TreeSet<ArchObj>>();

        logger.debug("Start of writing objects to mid-tier archive file.");
        for (ArchObj obj : objsInOrderToArchive.objs) {
            zipObj(obj);
            // Objects are grouped by type into TreeSets so generateLog can list each type's
            // objects in sorted order while writing still follows dependency order.
            TreeSet<ArchObj> objs = typeToAlphabetizedObjs.get(obj.objectType);
            if (objs == null) {
                objs = new TreeSet<ArchObj>();
                typeToAlphabetizedObjs.put(obj.objectType, objs);
            }
            objs.add(obj);
        }
        // Stays null when global data is not requested, which tells generateLog to skip the global
        // data line.
        ExportedDataInfo globalDataInfo = null;
        if (request.isIncludeGlobalData()) {
            globalDataInfo = writeGlobalData();
        }
        logger.debug("Done writing objects to mid-tier archive file.");

        generateLog(typeToAlphabetizedObjs, globalDataInfo);
        writeMetadataInnerFile(ArchUtils.toPrettyJson(objsInOrderToArchive), 
                LeafFilename.JSON_OBJECT_META);
        writeMetadataInnerFile(ArchUtils.toPrettyJson(exportEvent),
                LeafFilename.JSON_EXPORT_EVENT);
        writeMetadataInnerFile(response.getLog(), 
                LeafFilename.TXT_ARCHIVE_CREATION_LOG);
        writeManifest();
        
        zos.close();
    }


    /**
     * Folder inside the zip that holds the object metadata, export event and creation log entries.
     */
    public static final String META_DIR = "metadata";

    /**
     * Metadata entries use inid 0; their leaf names differ, so markUsed accepts all three under
     * that inid.
     */
    private void writeMetadataInnerFile(String s, LeafFilename leafFn) throws IOException {
        writeInnerFile(s, (META_DIR  + "/" + leafFn.getFilename()), 0);
    }
    
    
    /**
     * Writes the warnings section only when some dimension lost line items or had workgroups
     * reduced, sorted by dimension name, then the contents section with types sorted by their
     * translated label and each type's objects below it. A type label is singular when exactly one
     * object of that type was exported.
     */
    private void generateLog(
            LinkedHashMap<String, TreeSet<ArchObj>> typeToAlphabetizedObjs, 
            ExportedDataInfo globalDataInfo) {
        List<DimensionChanges> dimChgs = response.getDimensionChanges();
        if (dimChgs != null && !dimChgs.isEmpty()) {
            addLogSection("services.archive.export.log.section.warnings.txt");
            
            //alphabetize dim changes
            TreeMap<String, DimensionChanges> dimNameToDimChg = new TreeMap<String, DimensionChanges>();
            for (DimensionChanges dimChg : dimChgs) {
                dimNameToDimChg.put(dimChg.dimensionName, dimChg);
            }
            
            for (String dimName : dimNameToDimChg.keySet()) {
                DimensionChanges dimChg = dimNameToDimChg.get(dimName);
                if (dimChg.lineItemsDroppedBecauseNoAuthority > 0) {
                    addLogLine(getMsg(
                        "services.archive.export.log.no.access.to.N.lineitems.fmt.txt", 
                        "" + dimChg.lineItemsDroppedBecauseNoAuthority, 
                        dimChg.dimensionName, getUserid()));
                }
                if (dimChg.lineItemsWithChangedWorkGroups.size() > 0) {
                    addLogLine(
                        getMsg("services.archive.export.log.reduced.lineitem.workgroups.fmt.txt", 
                            dimChg.dimensionName, getUserid(),
                            Utils.toLists(dimChg.lineItemsWithChangedWorkGroups)));
                }
            }
            addLogLine("");
            addLogLine("");
        }
        
        // Everything after this section header lists what the archive contains.
        addLogSection("services.archive.export.log.header.archive.contents.txt");
        
        TreeSet<String> alphabetizedTranslatedTypes = new TreeSet<String>();
        HashMap<String, String> translatedTypeToType = new HashMap<String, String>();
        for (String type : typeToAlphabetizedObjs.keySet()) {
            TreeSet<ArchObj> alphabetizedObjs = typeToAlphabetizedObjs.get(type);
            // Object types are stored as enum names on ArchObj, so valueOf recovers the enum to
            // get translated labels.
            ObjectType ot = ObjectType.valueOf(type);
            String translatedType = alphabetizedObjs.size() == 1 ? 
                    ot.getSingularTranslatedType(locale)
                    : ot.getPluralTranslatedType(locale);  
            alphabetizedTranslatedTypes.add(translatedType);
            translatedTypeToType.put(translatedType, type);
        }
        if (alphabetizedTranslatedTypes.size() != translatedTypeToType.size()) {
            throw new RuntimeException("Duplicate translated type!");
        }
        
        for (String translatedType : alphabetizedTranslatedTypes) {
            String type = translatedTypeToType.get(translatedType);
            TreeSet<ArchObj> objs = typeToAlphabetizedObjs.get(type);
            addLogLine(objs.size() + " " + translatedType);
            for (ArchObj typedObj : objs) {
                // Projects also report their data: no data info means data was not exported, equal
                // counts use the plain message, and fewer written than available (for example 800
                // of 1000) uses the message noting missing access.
                if ("Project".equals(type)) {
                    ExportedDataInfo dinfo = typedObj.exportedDataInfo;
                    if (dinfo == null) {
                        //no project data was exported
                        addLogLine("    " + typedObj.getIdentifyableName());
                    } else if (dinfo.visibleDataPointWritten == dinfo.totalDataPointsAvailable) {
                        addLogLine("    " + 
                            getMsg(
                            "services.archive.name.with.N.of.M.data.points.fmt.txt",
                                typedObj.getIdentifyableName(), 
                                "" + dinfo.visibleDataPointWritten , 
                                "" + dinfo.totalDataPointsAvailable));
                    } else {
                        addLogLine("    " + 
                            getMsg(
                            "services.archive.name.with.N.of.M.data.points.no.access.to.some.fmt.txt",
                                typedObj.getIdentifyableName(), 
                                "" + dinfo.visibleDataPointWritten, 
                                "" + dinfo.totalDataPointsAvailable));
                    }
                } else {
                    addLogLine("    " + typedObj.getIdentifyableName());
                }
            }
            addLogLine("");
        }
        // Global data gets one summary line with the same full-versus-partial choice as projects.
        if (globalDataInfo != null) {
            if (globalDataInfo.visibleDataPointWritten == globalDataInfo.totalDataPointsAvailable) { 
                addLogLine(
                    getMsg(
                    "services.archive.global.data.N.of.M.data.points.fmt.txt", 
                        "" + globalDataInfo.visibleDataPointWritten, 
                        "" + globalDataInfo.totalDataPointsAvailable));
            } else {
                addLogLine(
                    getMsg(
                    "services.archive.global.data.N.of.M.data.points.no.access.to.some.fmt.txt", 
                        "" + globalDataInfo.visibleDataPointWritten, 
                        "" + globalDataInfo.totalDataPointsAvailable));
            }
            addLogLine("");
        }
    }


    /**
     * Name of the manifest entry at the root of the zip.
     */
    public static final String MANIFEST_FILE = "manifest.txt";

    /**
     * Properties.store flushes the UTF-8 writer when done, so the byte array is complete before it
     * is read. The manifest is written without a manifest entry for itself.
     */
    private void writeManifest() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        manifest.store(new OutputStreamWriter(baos, UTF_8), null);
        writeInnerFile(MANIFEST_FILE, baos.toByteArray());
    }


    /**
     * Writes the visible global data points as CSV under GlobalData with inid -1, but only when at
     * least one key is visible. The available count always covers every global data point, visible
     * or not, so the log can show written against available.
     */
    private ExportedDataInfo writeGlobalData() throws IOException, SQLException {
        int visDataPointsZipped = 0;
        List<String> dataKeys = getDataKeys(null);
        List<String> visibleDataKeys = calcVisibleDataKeys(dataKeys);
        if (visibleDataKeys.size() != 0) {
            String sql = getExportGlobalDataSql(visibleDataKeys);
            visDataPointsZipped = writeDataFileInZip("GlobalData/" + LeafFilename.CSV_DATA.getFilename(), 
                    sql, -1);
        }
        
        // Passing null switches the query to a count over all global rows without the visibility
        // filter.
        String sql = getExportGlobalDataSql(null);
        int availableDataPoints = jdbcTemplate.queryForObject(sql, Integer.class);
        return new ExportedDataInfo(visDataPointsZipped, availableDataPoints);
    }


    /**
     * Same as writeGlobalData for one project: its data file goes in the project's folder and its
     * manifest entry carries the project's inid.
     */
    private ExportedDataInfo writeProjectData(ArchObj obj) throws IOException, SQLException {
        int visDataPointsZipped = 0;
        int projectKey = obj.idWithinType;
        List<String> dataKeys = getDataKeys(projectKey);
        List<String> visibleDataKeys = calcVisibleDataKeys(dataKeys);
        if (visibleDataKeys.size() != 0) {
            String sql = getExportProjectDataSql(visibleDataKeys, projectKey);
            String innerFileName = newInnerFilename(obj.objectType, obj.name, 
                    obj.version, LeafFilename.CSV_DATA);
            visDataPointsZipped = writeDataFileInZip(innerFileName, sql, obj.inid);
        }
        
        String sql = getExportProjectDataSql(null, projectKey);
        int availableDataPoints = jdbcTemplate.queryForObject(sql, Integer.class);
        return new ExportedDataInfo(visDataPointsZipped, availableDataPoints);
    }


    /**
     * Returns the distinct data keys in the given scope, skipping validation-error rows and rows
     * carrying a revision number. A null project key selects global scope; otherwise only rows
     * from that project's iterations, joined through project_iteration.
     */
    private List<String> getDataKeys(Integer projectKey) {
        boolean proj = projectKey != null;
        String dataKeySql = 
        "select distinct data_point_key " +
        " from data_point_value dpv " +
        (proj ? " inner join project_iteration it on dpv.iteration_sk=it.iteration_sk " : "") +
        " where  " +
        (proj ? "it.project_definition_sk=" + projectKey + " AND " : "") +
        "        dpv.scope_cd='" + 
        (proj ? DataPointValue.DataPointScope.project.getCode()
                : DataPointValue.DataPointScope.global.getCode()) + "' AND " +
        "        dpv.data_point_value_cd <> '" + 
                DataPointValue.DataPointType.validationError.getCode() + "' AND " +
        "        dpv.revision_num is NULL ";

        return jdbcTemplate.queryForList(dataKeySql, String.class);
    }


    /**
     * A null key list produces a count(*) query over all qualifying global rows; otherwise selects
     * the exportable columns, prefixed with "dpv.", plus the period type and start date from
     * time_period, restricted by the key condition Utils.toLists builds from the quoted keys.
     */
    private String getExportGlobalDataSql(List<String> visibleDataKeys) throws SQLException {
        boolean countOnly = visibleDataKeys == null;
        String sql = 
                "select " +
                (countOnly ? " count(*) " :
                        prefixColNames("dpv.", Utils.toLists(getColsToExport())) + ", tp.period_type_cd, tp.start_dt ") +
      		    " from data_point_value dpv inner join time_period tp on dpv.period_id=tp.period_id " +
      		    " where " +
      		    (countOnly ? "" : Utils.toLists("dpv.data_point_key", visibleDataKeys, VM.Quote) + " AND ") +
        		" dpv.scope_cd='" + DataPointValue.DataPointScope.global.getCode() + "' AND " + 
        		" dpv.data_point_value_cd <> '" +  
                   DataPointValue.DataPointType.validationError.getCode() + "' AND " +
        		" dpv.revision_num is NULL ";
        if (logger.isDebugEnabled()) {
            logger.debug("Global data query:\n" + sql);
        }
        return sql;
    }


    /**
     * Like the global query, but for project scope and only the row from the latest iteration of
     * this project for each data key and period. For example, if key K for period 5 exists in
     * iterations 10 and 12 of the project, only the iteration 12 row is selected.
     */
    private String getExportProjectDataSql(List<String> visibleDataKeys, int projectKey) throws SQLException {
        boolean countOnly = visibleDataKeys == null;
        String sql = 
                "select " +
                (countOnly ? " count(*) " : 
                    prefixColNames("dpv.", Utils.toLists(getColsToExport())) + ", tp.period_type_cd, tp.start_dt ") +
      		    " from data_point_value dpv " +
      		    " inner join time_period tp on dpv.period_id=tp.period_id " +
      		    " where " +
      		    (countOnly ? "" : Utils.toLists("dpv.data_point_key", 
                                visibleDataKeys, VM.Quote) + " AND ") +
      		    " dpv.scope_cd='P' AND " + 
      		    " dpv.data_point_value_cd <> '" +  
      		        DataPointValue.DataPointType.validationError.getCode() + "' AND " +
        		" dpv.revision_num is NULL AND " +
        		" dpv.iteration_sk=(select max(dpv2.iteration_sk) " +
        		"                from data_point_value dpv2 " +
        		"                inner join project_iteration it on dpv2.iteration_sk=it.iteration_sk " +
        		"                where " +
        		"                      it.project_definition_sk = " + projectKey + " AND " + 
        		"                      dpv2.scope_cd='P' AND " + 
        		"                      dpv2.data_point_value_cd <> '" +  
        		                       DataPointValue.DataPointType.validationError.getCode() + "' AND " +
        		"                      dpv2.revision_num is NULL AND " +
        		"                      dpv.data_point_key=dpv2.data_point_key and dpv.period_id=dpv2.period_id " +                      
        		"                group by data_point_key, period_id)";
        		
        if (logger.isDebugEnabled()) {
            logger.debug("Project data query:\n" + sql);
        }
        return sql;
    }


    /**
     * Streams the query result straight into a new zip entry as CSV with a header row and returns
     * the number of data rows. The writer is flushed, not closed, because closing it would close
     * the shared zip stream. The result set and statement are closed and the connection released
     * whatever happens; failures while closing are only logged.
     */
    private int writeDataFileInZip(String innerFilename, String sql, 
            int inid) throws IOException, SQLException {
        
        logger.debug("Start writing data file: " + innerFilename);

    	logger.debug("Getting DB connection to write data.");

        // Obtained through DataSourceUtils so a connection already bound to the current thread is
        // reused, and released the same way in finally.
        Connection con = DataSourceUtils.getConnection(dataSource);
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.createStatement();
            logger.debug("Querying DB for data to store in archive ...");
            rs = stmt.executeQuery(sql);
            logger.debug("Done querying DB.");
            ZipArchiveEntry entry = new ZipArchiveEntry(innerFilename);
            zos.putArchiveEntry(entry);
            // Wraps the zip stream in a UTF-8 writer; the CSV writer counts lines so the data row
            // count needs no second query.
            LineCountingCSVWriter writer = new LineCountingCSVWriter(
                    new PrintWriter(new OutputStreamWriter(zos, UTF_8)), ',', '"');
            logger.debug("Writing data from result set to archive ...");
            writer.writeAll(rs, true);
            logger.debug("Done writing data.");
            writer.flush();
            zos.closeArchiveEntry();
            addManifestEntry(innerFilename, inid);
            // For example 501 written lines mean 500 data points; a query with no rows still
            // writes the header and yields 0.
            int dpvCount = writer.lineCount - 1; //minus the header
            logger.debug("Wrote " + dpvCount + " rows of data.");
            logger.debug("Done writing data file: " + innerFilename);
            return dpvCount;
            
            
        } catch (SQLException e) {
            logger.error(e, e);
            throw e;
        } catch (IOException e) {
            logger.error(e, e);
            throw e;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    logger.warn(e);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.warn(e);
                }
            }
            DataSourceUtils.releaseConnection(con, dataSource);
        }
    }
    

    /**
     * Prefixes every name in a comma-separated list; "a,b,c" with "dpv." becomes
     * "dpv.a,dpv.b,dpv.c".
     */
    static String prefixColNames(String prefix, String s) {
        return prefix + s.replace(",", "," + prefix);
    }


    /**
     * Starts from all data_point_value columns and removes those not carried into the archive. The
     * set removed from is the cached one, so later calls get the same reduced set.
     */
    private CaseInsensitiveSet getColsToExport() throws SQLException {
        CaseInsensitiveSet colNames = getDataPointValueColumnNames();
        //columns that are not carried into the archive
        colNames.remove("scope_cd");            
        colNames.remove("iteration_sk");
        colNames.remove("revision_num");
        colNames.remove("period_id");
        colNames.remove("source_cd");
        colNames.remove("created_dttm");

        colNames.remove("created_user_id");
        return colNames;
    }


    private CaseInsensitiveSet getDataPointValueColumnNames() throws SQLException {
        if (dataPointValueColNames == null) {
            dataPointValueColNames = JdbcUtil.getColumnNames(dataSource, "data_point_value");
        }
        return dataPointValueColNames;
    }


    /**
     * A data key is visible when each component returned by DataKeyBuilder.split is a visible li
     * key or a scenario key; a key with components A, B and a scenario key is dropped when B is
     * not visible. Keys already found visible skip the check, and every visible key is recorded
     * for later calls.
     */
    private List<String> calcVisibleDataKeys(List<String> dataKeys) {
        logger.debug("Start of calculating visible data keys");
        // The visible li keys are queried once per export and kept for all later data sets.
        if (visibleUpperLiKeys == null) {
            visibleUpperLiKeys = new HashSet<String>(getVisibleUpperLiKeys());
        }
        List<String> out = new ArrayList<String>();
        for (String dataKey : dataKeys) {
            boolean dataKeySeeable = true;
            if (!visibleDataKeys.contains(dataKey)) {
                for (String upperLikey : DataKeyBuilder.split(dataKey)) {
                    if (!isLiKeyVisible(upperLikey)) {
                        dataKeySeeable = false;
                        break;
                    }
                }
            }
            if (dataKeySeeable) {
                visibleDataKeys.add(dataKey);
                out.add(dataKey);
            }
        }
        logger.debug("Done calculating visible data keys.  " +
                "User can see " + out.size() + "data keys.  User cannot see " + 
                (dataKeys.size() - out.size()) + " data keys.");
        return out;
    }
    
    
    /**
     * Package-private lookup against the visible upper-cased li keys loaded by
     * getVisibleUpperLiKeys.
     */
    boolean isLiKeyVisible(String upperLikey) {
        //scenario keys are always treated as visible
        return visibleUpperLiKeys.contains(upperLikey) || DataKeyBuilder.isScenarioKey(upperLikey);
    }


    /**
     * Fetches upper-cased li keys of the line items whose dimension members pass the user's
     * visibility clause for DimensionMember, keyed on dimension_member_sk.
     */
    private List<String> getVisibleUpperLiKeys() {
        String sql = 
                "SELECT  upper(li_key)    FROM hierarchy_line_item    WHERE " +
                AccessControlService.accessControlService.getVisibilityWhereClause(
                        null, "dimension_member_sk", ObjectType.DimensionMember);
        return jdbcTemplate.queryForList(sql, String.class);
    }


    /**
     * Counts every writeNext call, header included; writeDataFileInZip relies on writeAll sending
     * the header and each result row through writeNext and subtracts one for the header.
     */
    private class LineCountingCSVWriter extends CSVWriter {
        private int lineCount = 0;
        
        private LineCountingCSVWriter(Writer writer, char separator, char quotechar) {
            super(writer, separator, quotechar);
        }

        @Override
        public void writeNext(String[] nextLine) {
            lineCount++;
            super.writeNext(nextLine);
        }
    }





    /**
     * Opens the creation log with the archive location, then a section with location, user display
     * name and id, timestamp, host name and product release with build date, followed by two blank
     * lines.
     */
    private void writeLogHeader(ArchiveEvent exportEvent) {
        addLogLine(getMsg("services.archive.export.log.for.fmt.txt",   
                exportEvent.archiveLocation));
        addLogLine("");
        addLogSection("services.archive.log.header.export.data.info.txt");
        addLogLine(getMsg("services.archive.log.header.location.fmt.txt", 
                exportEvent.archiveLocation));
        addLogLine(getMsg("services.archive.log.header.user.fmt.txt", 
                exportEvent.userDisplayName + " (" + exportEvent.user + ")"));
        addLogLine(getMsg("services.archive.log.header.timestamp.fmt.txt", 
                new Date(exportEvent.when.getTime()).toString()));
        addLogLine(getMsg("services.archive.log.header.hostname.fmt.txt", exportEvent.hostname));
        addLogLine(getMsg("services.archive.log.header.product.version.fmt.txt", 
                exportEvent.rfwVersion.releaseVersion, exportEvent.rfwVersion.buildDate.toString()));
        addLogLine("");
        addLogLine("");
    }
    
    
    /**
     * Draws a line of dashes of the given length, used under section titles.
     */
    private void addUnderline(int length) {
        addLogLine(StringUtils.repeat("-", length));
    }
    

    /**
     * Messages resolve in the locale set by _createArchive or _uploadArchive; arguments are passed
     * as strings, which is why counts are converted with "" + n at the call sites.
     */
    private String getMsg(String msgId, String ... args) {
        //null/empty message ids are returned as they are
        String msg = msgId;
        if (msgId != null && msgId.length() > 0) {
            msg = I18NResolver.getText(msgId, locale, args);
        }
        return msg;
    }
    
    
    /**
     * The underline matches the translated title's length, not the message id's.
     */
    private void addLogSection(String msgId, String ... args) {
        String msg = getMsg(msgId, args);
        addLogLine(msg);
        addUnderline(msg.length());
    }
    

    /**
     * Log lines accumulate in the response, which is both returned to the caller and written into
     * the zip as the creation log.
     */
    private void addLogLine(String msg) {
        response.addLogLine(msg);
    }


    /**
     * Serializes the object as pretty JSON and writes it as an entry with a manifest entry for the
     * given inid.
     */
    private void writeObjectJsonToInnerFile(Object o, String innerFilename, int inid) throws IOException {
        String json = ArchUtils.toPrettyJson(o);
        writeInnerFile(json, innerFilename, inid);
    }


    /**
     * Text entries are always encoded as UTF-8.
     */
    private void writeInnerFile(String s, String innerFilename, int inid) throws IOException {
        writeInnerFile(s.getBytes(UTF_8), innerFilename, inid);
    }


    /**
     * Writes the entry and then registers it in the manifest, which also rejects duplicate paths
     * and duplicate leaf names per inid.
     */
    private void writeInnerFile(byte [] data, String innerFilename, int inid) throws IOException {
        writeInnerFile(innerFilename, data);
        addManifestEntry(innerFilename, inid);
    }


    /**
     * Streams a local file into a new entry in 32 KB chunks, first writing the optional header
     * note, and registers the entry in the manifest after the entry is closed.
     */
    private void writeInnerFile(File f, String filename, int inid, 
            String csvHeaderNote) throws IOException {
        ZipArchiveEntry entry = new ZipArchiveEntry(filename);
        zos.putArchiveEntry(entry);
        if (csvHeaderNote != null) {
            zos.write(csvHeaderNote.getBytes(UTF_8));
        }
        FileInputStream fis = new FileInputStream(f);
        byte [] inbuf = new byte[32768];
        int len = fis.read(inbuf, 0, inbuf.length);
        long dataLen = 0;
        while (len != -1) {
            dataLen += len;
            zos.write(inbuf, 0, len);
            len = fis.read(inbuf, 0, inbuf.length);
        }
        fis.close();
        entry.setSize(dataLen);    
        zos.closeArchiveEntry();
        addManifestEntry(filename, inid);
    }
    

    /**
     * Writes an entry without any manifest bookkeeping; callers that need a manifest entry use the
     * overload with an inid, and writeManifest uses this one directly.
     */
    private void writeInnerFile(String filename, byte [] data) throws IOException {
        ZipArchiveEntry entry = new ZipArchiveEntry(filename);
        // The size is known up front and set before the entry is opened.
        entry.setSize(data.length);
        zos.putArchiveEntry(entry);
        zos.write(data, 0, data.length);
        zos.closeArchiveEntry();
    }


    /**
     * markUsed runs first, so a duplicate path fails before it could overwrite an existing
     * manifest property; the property value is the JSON of the entry's inid.
     */
    private void addManifestEntry(String innerFilename, int inid) throws IOException {
        markUsed(innerFilename, inid);    
        String metaStr = ArchUtils.toJson(new ArchFileMetaPersisted(inid));
        manifest.setProperty("FileMeta." + innerFilename, metaStr);
    }
    
    
    /**
     * Every inner path may be written only once per archive, and each inid may use each leaf
     * filename only once; markUsed enforces both.
     */
    private Set<String> usedInnerFilenames = new HashSet<String>();
    private Map<Integer, List<LeafFilename>> usedLeafFilenames =
            new HashMap<Integer, List<LeafFilename>>();

    /**
     * The leaf is the text after the last '/', or the whole path when it has none; for
     * "Script/calc/x.json" the leaf is "x.json". A second file with the same leaf for the same
     * inid is refused even if its folder differs.
     */
    private void markUsed(String innerFilename, int inid) {
        if (usedInnerFilenames.contains(innerFilename)) {
            throw new RuntimeException("Badly written object having inner file: " + 
                    innerFilename + ".  It " +
                    "uses an inner file path that has already been used within the archive.");
        }
        usedInnerFilenames.add(innerFilename);
        
        int index = innerFilename.lastIndexOf('/');
        String leafName = index == -1 ? innerFilename :
            innerFilename.substring(index + 1);
        LeafFilename leaf = LeafFilename.valueOfFilename(leafName);
        List<LeafFilename> fns = usedLeafFilenames.get(inid);
        if (fns == null) {
            fns = new ArrayList<LeafFilename>(4);
            usedLeafFilenames.put(inid, fns);
        } else {
            if (fns.contains(leaf)) {
                throw new RuntimeException("Badly written object having inner file: " + 
                        innerFilename + ".  It " +
                        "uses the same leaf filename for multiple files.");
            }
        }
        fns.add(leaf);
    }


    /**
     * Dispatches on the stored type name. Category, template, script, crossing and model group
     * objects are written as JSON attributes only; projects also get their data when project data
     * was requested, and the resulting counts are kept on the object for the log.
     */
    private void zipObj(ArchObj obj) throws IOException, SQLException {
        if (logger.isTraceEnabled()) {
            logger.trace("Start writing object: " + obj.toString());
        }

        ObjectType type = ObjectType.valueOf(obj.objectType);
        switch (type) {
        case Hierarchy:
            zipHierarchy(obj);
            break;
        case Dimension:
            zipDimension(obj, type);
            break;
        case Model:
            zipModel(type, obj);
            break;
        case ProcessDefinition:
            zipProcessDefinition(obj, type);
            break;
        case DimensionCategory:
        case HierarchyCategory:
        case SheetTemplateCategory:
        case SheetTemplate:
        case Script:
        case DimensionCrossing:
        case ModelGroup:
            zipObjAttrsAsJson(obj, obj.realObj);
            break;
        case Project:
            zipObjAttrsAsJson(obj, obj.realObj);
            if (request.includeProjectData) {
                obj.exportedDataInfo = writeProjectData(obj);
            }
            break;
        default:
            throw new RuntimeException("Unsupported object type: " + type);   
        }
        
        if (logger.isTraceEnabled()) {
            logger.trace("Done writing object.");
        }
    }


    /**
     * Non-scenario dimensions have member workgroups reduced to the user's and their members
     * exported as CSV; scenario dimensions get no members file. Levels are then cleared on the
     * loaded dimension, so its JSON holds only the dimension's own attributes.
     */
    private void zipDimension(ArchObj obj, ObjectType type) throws IOException {
        Dimension dim = (Dimension) obj.realObj;
        if (dim.getType() != DimensionType.SCENARIO) {
            thinDownWorkGroups(dim);
            byte [] data = 
                HierarchyService.hierarchyService.exportDimensionMembersAsCsvBytes(dim);
            if (data != null) {
                String innerFileName = newInnerFilename(ObjectType.Dimension.name(), 
                        obj.name, obj.version, 
                        LeafFilename.CSV_DIMENSION_MEMBERS);
                writeInnerFile(data, innerFileName, obj.inid);
            }
        }
        dim.setLevels(null);
        zipObjAttrsAsJson(obj, dim);
    }


    /**
     * Process definitions are stored only as an xlsx workbook built by the orchestration service;
     * when it returns null nothing is written for the object.
     */
    private void zipProcessDefinition(ArchObj obj, ObjectType type) throws IOException {
        XSSFWorkbook wb = ProcessOrchestrationService.processOrchestrationService
            .exportProcessDefinition(obj.idWithinType);
        if (wb != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            wb.write(baos);
            byte [] data = baos.toByteArray();
            String innerFileName = newInnerFilename(type.name(), 
                     obj.name, obj.version, 
                     LeafFilename.XLSX_PROCESS_DEFINITION);
            writeInnerFile(data, innerFileName, obj.inid);
        }
    }


    /**
     * Builds "<type folder>/<encoded name[.version]>/<leaf>". For type "Script", name "calc" and
     * version "2" the result is "Script/" + the encoded form of "calc.2" + "/" + the leaf name; a
     * null version adds nothing.
     */
    private static String newInnerFilename(String typeFolderName, String objName, 
            String objVersion, LeafFilename filename) throws IOException {
        return typeFolderName + "/" + 
               ArchUtils.encodeZipInnerFilename(
                  objName + (objVersion == null ? "" : ("." + objVersion))) + 
               "/" + filename.getFilename();
    }


    private void zipObjAttrsAsJson(ArchObj obj, Object objToJson) throws IOException {
        String innerFileName = newInnerFilename(obj.objectType, obj.name, 
                obj.version, LeafFilename.JSON_ATTRS);
        zipObjAttrsAsJson(obj, objToJson, innerFileName);
    }


    /**
     * The object is mutated in place by resetKeys before serialization, so its int key and id
     * properties are written as 0.
     */
    private void zipObjAttrsAsJson(ArchObj obj, Object objToJson, String innerFileName)
            throws IOException {
        if (objToJson == null) {
            throw new RuntimeException("Do not have object to export for " + obj.toString());
        }
        resetKeys(objToJson);
        writeObjectJsonToInnerFile(objToJson, innerFileName, obj.inid);        
    }
    
    
    
    /**
     * JSON bean written as a model's attributes entry in place of the model itself: workgroup,
     * model name and version. The no-argument constructor and setters allow a JSON mapper to build
     * it back.
     */
    public static class ExtraModelInfo {
        private String workgroup;
        private String modelName;
        private String modelVersion;

        public ExtraModelInfo() {            
        }

        public ExtraModelInfo(String wg, String name, String version) {
            this.workgroup = wg;
            this.modelName = name;
            this.modelVersion = version;
        }

        public String getWorkgroup() {
            return workgroup;
        }

        public void setWorkgroup(String workgroup) {
            this.workgroup = workgroup;
        }

        public String getModelName() {
            return modelName;
        }

        public void setModelName(String modelName) {
            this.modelName = modelName;
        }

        public String getModelVersion() {
            return modelVersion;
        }

        public void setModelVersion(String modelVersion) {
            this.modelVersion = modelVersion;
        }
    }
    
    
    /**
     * Uses an identity map so each object instance is visited once, even when shared or part of a
     * cycle, regardless of how equals is defined.
     */
    private void resetKeys(Object obj) {
        resetKeys(obj, new IdentityHashMap<Object, Object>());
    }
 

    /**
     * Walks an object graph reflectively. Every single-argument setter whose name ends in "Key" or
     * "Id" and takes a primitive int is called with 0; for example setProjectKey(int) sets 0,
     * while a setter taking Integer is left alone. It then follows no-argument getters that have a
     * matching setter and return a type from the application packages or a Collection. Collections
     * recurse into their non-null elements from those packages or nested collections; Map values
     * are not visited.
     */
    private void resetKeys(Object obj, IdentityHashMap<Object, Object> seenObjs) {
        if (obj == null || seenObjs.containsKey(obj)) {
            return;
        }
        seenObjs.put(obj, obj);
        
        if (obj instanceof ModelGroup) {
            //model keys are not exported
            ((ModelGroup)obj).setModelKeys(new ArrayList<>());
        }
        
        if (obj instanceof Collection) {
            @SuppressWarnings("unchecked")
            Collection<Object> c = (Collection<Object>) obj;
            for (Object element : c) {
                if (element == null) {
                    continue;
                }
                String className = element.getClass().getName();
                if (className.startsWith("com.ralnoro.risk.")
                        || className.startsWith("com.ralnoro.stress.")
                        || (element instanceof Collection)) {
                    resetKeys(element, seenObjs);
                }
            } 
            return;
        } 
        
        Method [] methods = obj.getClass().getMethods();
        Set<String> setters = new HashSet<String>();
        for (Method method : methods) {
            String name = method.getName();
            if (name.startsWith("set")) {
                Class<?> [] parmTypes = method.getParameterTypes();
                if (parmTypes != null && parmTypes.length == 1) {
                    // Property names are recorded without "set" so getters can be matched against
                    // them; a getter such as getClass has no matching setter and is skipped.
                    setters.add(name.substring(3));
                    
                    //above good enough to pick up the setter.  next need to 
                    //look for the "key" or "id" field of the object and zero it
                    if ((name.endsWith("Key") || name.endsWith("Id"))
                            && parmTypes[0] == int.class) {
                        try {
                            method.invoke(obj, 0);
                        } catch (Exception e) {
                            logger.error("unexpected exception resetting keys", e);
                        }
                    }
                }
            }
        }
        
        for (Method method : methods) {
            String name = method.getName();
            if (name.startsWith("get")) {
                Class<?> [] parmTypes = method.getParameterTypes();
                if (!setters.contains(name.substring(3))  //does not have a setter method.  can't change it.
                        || (parmTypes != null && parmTypes.length != 0)) {
                    continue;
                }
                Class<?> returnType = method.getReturnType();
                String className = returnType.getName();
                if (className.startsWith("com.ralnoro.risk.")
                        || className.startsWith("com.ralnoro.stress.")
                        || Collection.class.isAssignableFrom(returnType)) {
                    try {
                        Object result = method.invoke(obj);
                        if (result != null) {
                            resetKeys(result, seenObjs);
                        }
                    } catch (Exception e) {
                        logger.error("unexpected exception resetting keys", e);
                    }
                } 
            } 
        }
    }


    /**
     * Hierarchy files are placed inside the owning dimension's folder, as "Dimension/<dimension
     * name>/Hierarchy/<encoded name[.version]>/<leaf>", and the JSON holds the Hierarchy bean
     * rather than the whole detail.
     */
    private void zipHierarchy(ArchObj obj) throws IOException {
        HierarchyDetail hdet = (HierarchyDetail) obj.realObj;
        Hierarchy hier = hdet.getHierarchy();
        String dimInnerFolderName = ObjectType.Dimension.name() + "/" + hier.getDimensionName() + "/";
        String innerFileName = newInnerFilename(dimInnerFolderName + ObjectType.Hierarchy.name(), 
                obj.name, obj.version, 
                LeafFilename.JSON_ATTRS);
        zipObjAttrsAsJson(obj, hier, innerFileName);
        
        // Scenario hierarchies get only their attributes JSON; others have line item workgroups
        // thinned and line items exported as CSV next to it.
        if (hier.getCode() != DimensionType.SCENARIO) {
            HierarchyDetail hierDet = (HierarchyDetail) obj.realObj;
            thinDownWorkGroups(hierDet);
            byte [] data = 
                HierarchyService.hierarchyService.exportLineItemsAsCsvBytes(hdet);
            if (data != null) {
                innerFileName = newInnerFilename(dimInnerFolderName + ObjectType.Hierarchy.name(), 
                        obj.name, obj.version, 
                        LeafFilename.CSV_HIERARCHY_LINE_ITEMS);
                writeInnerFile(data, innerFileName, obj.inid);
            }
        }
    }


    /**
     * Keeps only the member's workgroups that the user belongs to; for example ["A","B","C"] with
     * membership in A and C becomes ["A","C"]. A null or empty list is left alone, and a change is
     * recorded for the log only when noteWGChanges is set.
     */
    public void thinDownWorkGroups(DimensionMember member, String dimName,
            boolean noteWGChanges) {
        Collection<String> wgs = member.getWorkgroupNames();
        if (wgs != null && wgs.size() > 0) {
            List<String> hasWgs = new ArrayList<String>();
            for (String wg : wgs) {
                if (mywgs.contains(wg)) {
                    hasWgs.add(wg);
                }
            }
            if (wgs.size() != hasWgs.size()) {
                member.setWorkgroupNames(new ArrayList<String>(hasWgs));
                if (noteWGChanges) {
                    noteWGChangeOnLineItem(dimName, member.getLiKey());
                }
            }
        }
    }


    /**
     * Line item changes are not noted in the log, unlike dimension member changes.
     */
    private void thinDownWorkGroups(HierarchyDetail hierDet) {
        String dimName = hierDet.getHierarchy().getDimensionName();
        for (HierarchyLineItem li : hierDet.getLineItems()) {
            thinDownWorkGroups(li, dimName, false);
        }
    }
    
    
    private void thinDownWorkGroups(Dimension dim) {
        for (DimensionMember member : getDimMembers(dim)) {
            thinDownWorkGroups(member, dim.getName(), true);
        }
    }


    /**
     * Flattens all levels into one list; requires levels to be non-null, so it must run before
     * zipDimension clears them.
     */
    private static List<DimensionMember> getDimMembers(Dimension dim) {
        List<DimensionMember> members = new ArrayList<DimensionMember>();
        for (DimensionLevel level : dim.getLevels()) {
            members.addAll(level.getMembers());
        }
        return members;
    }


    /**
     * Records the li key under the dimension's change entry, creating the entry on first use.
     */
    private void noteWGChangeOnLineItem(String dimName, String liKey) {
        DimensionChanges dimChg = getDimChanges(dimName);
        dimChg.lineItemsWithChangedWorkGroups.add(liKey);
    }
    
    
    /**
     * Finds the change entry by exact dimension name in the response's list, or appends a new one,
     * so each dimension has at most one entry.
     */
    private DimensionChanges getDimChanges(String dimName) {
        DimensionChanges authReduct = null;
        for (DimensionChanges red : response.getDimensionChanges()) {
            if (dimName.equals(red.dimensionName)) {
                authReduct = red;
                break;
            }
        }
        if (authReduct == null) {
            authReduct = new DimensionChanges();
            authReduct.dimensionName = dimName;
            response.getDimensionChanges().add(authReduct);
        }
        return authReduct;
    }


    /**
     * Exports the model into a work directory first, writes its attributes JSON (a null workgroup
     * becomes ""), then copies every produced file into the zip in the order they were listed.
     */
    private void zipModel(ObjectType type, ArchObj obj) throws IOException {
        Model model = (Model)obj.realObj;
        ExportedModelInfo exportedInfo = writeModelToSASWorkLib(model);
        String wg = model.getModelRep().getWorkgroupName();
        wg = wg == null ? "" : wg;
        String innerFilename = newInnerFilename(obj.objectType, obj.name, 
                obj.version, LeafFilename.JSON_ATTRS);
        writeInnerFile(
                ArchUtils.toPrettyJson(new ExtraModelInfo(
                wg, model.getModelRep().getName(), model.getModelRep().getVersion())), 
                innerFilename, obj.inid);
        
        for (String filename : exportedInfo.filenamesInWork) {
            zipModelFile(obj, exportedInfo, filename);
        }
    }


    /**
     * Copies one work file to a local temporary file, derives the leaf name from the file name,
     * and prefixes CSV files with a translated note line; the temporary file is always deleted.
     */
    private void zipModelFile(ArchObj obj, ExportedModelInfo exportedInfo, String filename)
            throws IOException {
        File tempFile = serverFileService.copyServerTierFileToMidTier(exportedInfo.workDir, filename);
        try {
            LeafFilename leafFn = LeafFilename.valueOfFilename(filename);
            String innerFilename = newInnerFilename(obj.objectType, obj.name, 
                    obj.version, leafFn);
            if (filename.endsWith(".csv")) {
                String csvHeaderNote = I18NResolver.getText(
                        "services.archive.model.csv.header.note.txt") + "\n";
                writeInnerFile(tempFile, innerFilename, obj.inid, csvHeaderNote);
            } else {
                writeInnerFile(tempFile, innerFilename, obj.inid, null);
            }
        } finally {
            tempFile.delete();
        }
    }


    /**
     * Workgroup archives are read from the server tier by surrogate path, user archives from the
     * database by name; IOExceptions are wrapped in StressException.
     */
    public static void downloadArchive(ArchiveID aid, 
            HttpServletResponse servletResponse) {
        try {
            if (ArchiveLocation.WorkgroupStorage == aid.getLocation()) {
                new ArchiveExporter()._downloadWGArchive(
                        aid.getTypelessSurrogatePath(), servletResponse);
            } else {
                new ArchiveExporter()._downloadDBArchive(
                        aid.getArchiveName(), servletResponse);
            }
        } catch (IOException e) {
            throw new StressException(e);
        }
    }


    /**
     * Returns the first Archive row with this name for the current user, or fails with a localized
     * not-found error.
     */
    private UserOwnedObject getDBArchive(String archiveName) {
        List<UserOwnedObject> objs = jdbcTemplate.query(
                "select * from user_owned_object where " +
                "user_id=? AND object_nm=? AND object_type_cd=?", 
                new UserOwnedObjectMapper(),
                getUserid(), archiveName, ObjectType.Archive.name());
        if (objs.size() == 0) {
            throw new StressException(
                    "services.archive.private.user.archive.not.found.fmt.txt", 
                    new Object [] {archiveName, getUserid()});
        }
        return objs.get(0);
    }


    /**
     * Writes the stored bytes to a temporary file so both storage kinds are streamed by the same
     * doDownload.
     */
    private void _downloadDBArchive(String archiveName, 
            HttpServletResponse servletResponse) throws IOException {
        this.servletResponse = servletResponse;
        UserOwnedObject uobj = getDBArchive(archiveName);
        File tempArchive = ArchUtils.createTempFileForBytes(uobj);
        try {
            doDownload(tempArchive, uobj.name + ".zip", servletResponse);
        } finally {
            tempArchive.delete();
        }
    }



    /**
     * Resolves the archive directory, copies its <name>.zip to a local temporary file, streams it
     * and deletes the copy.
     */
    private void _downloadWGArchive(String tspToArchive,
            HttpServletResponse servletResponse) throws IOException {
        this.servletResponse = servletResponse;
        String [] archDirAndName = typelessSurrogatePathToArchiveDirArchiveName(
                tspToArchive);    

        String zipfn = archDirAndName[1] + ".zip"; 
        File tempArchive = serverFileService.copyServerTierFileToMidTier(
                archDirAndName[0], zipfn);
        try {
            doDownload(tempArchive, zipfn, servletResponse);
        } finally {
            tempArchive.delete();
        }
    }


    /**
     * Headers must be set before any body bytes are streamed; the filename is encoded for the
     * Content-disposition header.
     */
    private void doDownload(File tempArchive, String zipfn, 
            HttpServletResponse servletResponse) throws IOException {
        String efn = Utils.encodeUrlDownloadFileName(zipfn);
        servletResponse.setContentType("application/zip");
        servletResponse.setHeader("Content-disposition", "attachment;filename=\"" + efn + "\"");
        streamFileToClient(tempArchive);
    }


    /**
     * Dispatches on location; exceptions propagate unwrapped.
     */
    public static void deleteArchive(ArchiveID aid) throws Exception {
        if (ArchiveLocation.WorkgroupStorage == aid.getLocation()) {
            new ArchiveExporter()._deleteWGArchive(aid.getTypelessSurrogatePath());
        } else {
            new ArchiveExporter()._deleteDBArchive(aid.getArchiveName());
        }
    }
    
    
    /**
     * Deletes the whole archive directory, zip and expanded folder together, and then the import
     * log row kept under the archive's surrogate path.
     */
    private void _deleteWGArchive(String tspToArchive) {
        String [] archDirAndName = typelessSurrogatePathToArchiveDirArchiveName(
                tspToArchive);
        serverFileService.deleteDirectory(archDirAndName[0]);
        deleteWgArchiveImportLog(tspToArchive, jdbcTemplate);
    }    
    
    
    
    /**
     * Deletes the import log stored for a workgroup archive.
     * @param tspToArchive - the surrogate id for the archive.
     * @param jdbcTemplate - used to do the deletion
     */
    public static void deleteWgArchiveImportLog(String tspToArchive, JdbcTemplate jdbcTemplate) {
        // Workgroup import logs are rows with a null user id whose object name is the typeless
        // surrogate path.
        jdbcTemplate.update(
            "delete from user_owned_object where user_id is null AND " +
            "object_nm=? AND object_type_cd=?",
            tspToArchive, ObjectType.ArchiveImportLog.name());
    }    


    /**
     * Removes the user's archive row and its import log row, both stored under the same name, in
     * one statement.
     */
    private void _deleteDBArchive(String archName) {
        jdbcTemplate.update(
            "delete from user_owned_object where " +
            "user_id=? AND object_nm=? AND (object_type_cd=? OR object_type_cd=?)",
            getUserid(), archName, 
            ObjectType.Archive.name(), ObjectType.ArchiveImportLog.name());
    }


    /**
     * Turns "<wg>/<name>" into the archive directory under that workgroup's archives path and the
     * archive name; for "Finance/q1" the result is [archives path of Finance + "/q1", "q1"].
     */
    public static String [] typelessSurrogatePathToArchiveDirArchiveName(
            String typelessSurrogatePath) {
        String [] split = Utils.splitLastPathElement(typelessSurrogatePath);
        String wg = split[0];
        String archiveName = split[1];
        String archiveDir = ServerFileService.getPath(AppDir.archives, wg);
        archiveDir += ("/" + archiveName);
        return new String[] {archiveDir, archiveName};
    }


    /**
     * Runs the model exporter with the session-cached JDBC and workspace factories. The file list
     * is ordered: model_code.sas for script models, then every exported file, then one CSV per
     * .sas7bdat dataset produced by a proc export into the same work directory; for
     * "rates.sas7bdat" the dataset "rates" becomes "rates.csv". Any failure is wrapped in
     * StressException.
     */
    private ExportedModelInfo writeModelToSASWorkLib(Model m) {
        ExportedModelInfo out = new ExportedModelInfo();
        ExporterInput in = new ExporterInput();
        in.model = m.getDetailedModel();
        in.jdbcFact = (SessionCachedJdbcConnectionFactory)BeanGetter.
                getBean("sessionCachedJdbcConnectionFactory");
        in.wsFact = (SessionCachedMvaConnectionFactory)BeanGetter.
                getBean("sessionCachedMvaConnectionFactory");
        ExporterOutput expOut = null;
        try {
            expOut = ModelExporter.exportModel(in);
            ModelDefinition mdef = m.getModelRep();
            if (mdef.getExecutionType() == ExecutionType.sasScript) {
                String code = m.getModelCode().getCode();
                serverFileService.copyTextToServerFile(
                        code,expOut.outputDirectory, "model_code.sas");
                out.filenamesInWork.add("model_code.sas");
            }
            out.workDir = expOut.outputDirectory;
            
            //filenamesInWork is an ordered list.
            //need to now make .csv files from datasets
            for (String outputFilename : expOut.exportedFilenames) {
                out.filenamesInWork.add(outputFilename);
            }
            SASCodeExecutorCapture exec = newCachedSessionExecutor();
            for (String fn : expOut.exportedFilenames) {
                // Only dataset files get a CSV companion; the CSV is written to the same work
                // directory so zipModelFile can copy it like the others.
                if (fn.endsWith(".sas7bdat")) {
                    String ds = fn.substring(0, fn.length() - ".sas7bdat".length());
                    String csvfn = ds + ".csv";
                    String sascode = "proc export data=work." + ds + "   " +
                            "outfile='" + out.workDir + "/" + csvfn + 
                            "' dbms=csv replace; run; ";
                    exec.execute(sascode);
                    out.filenamesInWork.add(csvfn);
                }
            }
            return out;
        } catch (Exception e) {
            throw new StressException(e);
        }
    }
    
    
    /**
     * Result of writeModelToSASWorkLib: the server work directory and the files in it to copy into
     * the archive.
     */
    public static class ExportedModelInfo {
        //filenamesInWork is an ordered list.
        public String workDir;
        public List<String> filenamesInWork = new ArrayList<String>();
    }
    
    
    /**
     * Runs code in the session-cached workspace so the exported datasets in its work library are
     * visible to the proc export steps.
     */
    private SASCodeExecutorCapture newCachedSessionExecutor() throws Exception {
        SasConnection conn = new SasConnection(
            WorkspaceService.workspaceService.getSessionCachedWorkspace(), null, -1 , 
            WorkspaceService.workspaceService);
        return new SASCodeExecutorCapture(conn);
    }


    /**
     * Case-insensitive cache of li key to owning dimension; a null lookup is not cached, so
     * unknown keys query the service each time.
     */
    private CaseInsensitiveMap likeyToOwningDim = new CaseInsensitiveMap();

    @Override
    public Dimension getDimensionWithLiKey(String liKey) {
        Dimension dim = (Dimension) likeyToOwningDim.get(liKey);
        if (dim == null) {
            dim = HierarchyService.hierarchyService.getDimensionWithLiKey(liKey);
            if (dim != null) {
                likeyToOwningDim.put(liKey, dim);
            }
        }
        return dim;
    }


    /**
     * One calculator per exporter instance, shared by all objects during gathering.
     */
    @Override
    public ExpressionCalculator getExpressionCalculator() {
        return exprCalc;
    }


    @Override
    public Log getLogger() {
        return logger;
    }


    /**
     * Filled through addDirectlySecuredLiKey while objects report their dependencies; pruning
     * later excludes every key in it.
     */
    private CaseInsensitiveSet directlySecuredLiKeys = new CaseInsensitiveSet();

    @Override
    public void addDirectlySecuredLiKey(String securedLiKey) {
        this.directlySecuredLiKeys.add(securedLiKey);
    }


    @Override
    public boolean isDirectlySecuredLiKey(String refdLiKey) {
        return this.directlySecuredLiKeys.contains(refdLiKey);
    }
    
    
    /**
     * Maps a referring li key to the li keys its formula references; putAll replaces any set
     * registered earlier for the same referrer.
     */
    private CaseInsensitiveMap liKeyRefsToLiKeys = new CaseInsensitiveMap();
    @Override
    public void addLiKeyReferences(Map<String, CaseInsensitiveSet> liKeyRefsLiKeys) {
        liKeyRefsToLiKeys.putAll(liKeyRefsLiKeys);
    }
    
    
    private CaseInsensitiveSet liKeysToNotExport = new CaseInsensitiveSet();
    
    /**
     * Inverts the reference map, extends the directly secured keys with every key that references
     * one of them directly or through a chain, then removes those members from every gathered
     * dimension and drops levels left empty. For example, if C is secured, B's formula references
     * C and A's references B, then A, B and C are all excluded. A non-scenario dimension left with
     * no levels stops the export with an error.
     */
    private void removeDimMembersDirectlyOrIndirectlyRefingSecuredDimensionMembers() {
        //build up a map from referenced li key to the li keys referring to it
        CaseInsensitiveMap liKeyRefdByLiKeys = new CaseInsensitiveMap();
        Set<String> keySet = liKeyRefsToLiKeys.keySet();
        for (String referer : keySet) {
            CaseInsensitiveSet refdSet = (CaseInsensitiveSet) liKeyRefsToLiKeys.get(referer);
            for (String refdLiKey : refdSet) {
                CaseInsensitiveSet referers = (CaseInsensitiveSet) liKeyRefdByLiKeys.get(refdLiKey);
                if (referers == null) {
                    referers = new CaseInsensitiveSet();
                    liKeyRefdByLiKeys.put(refdLiKey, referers);
                }
                referers.add(referer);
            }
        }
        
        CaseInsensitiveSet allIndirectlySecuredLiKeys = new CaseInsensitiveSet();
        for (String securedLiKey : directlySecuredLiKeys) {
            if (liKeyRefdByLiKeys.containsKey(securedLiKey)) {
                CaseInsensitiveSet indirectlySecuredLiKeys = 
                        calcIndirectlySecuredLiKeys(securedLiKey, liKeyRefdByLiKeys);
                allIndirectlySecuredLiKeys.addAll(indirectlySecuredLiKeys);
            }
        }
        logger.info("Directly secured dimension members that are not exportable by this " +
                "user: " + directlySecuredLiKeys);
        logger.info("Indirectly secured dimension members that are not exportable by this " +
                "user (because of formula references to secured members): " + 
                allIndirectlySecuredLiKeys);
        
        liKeysToNotExport.addAll(directlySecuredLiKeys);
        liKeysToNotExport.addAll(allIndirectlySecuredLiKeys);
        
        //now go through dimensions and remove dimension members that shouldn't be exported
        //   and see that complete dimensions aren't left.
        for (ArchObj obj : ota.idMap.values()) {
            if (ObjectType.Dimension.name().equals(obj.objectType)) {
                Dimension dim = (Dimension) obj.realObj;
                
                ListIterator<DimensionLevel> levelIter = dim.getLevels().listIterator();
                while (levelIter.hasNext()) {
                    DimensionLevel level = levelIter.next();
                    ListIterator<DimensionMember> memberIter = level.getMembers().listIterator();
                    while (memberIter.hasNext()) {
                        DimensionMember member = memberIter.next();
                        String liKey = member.getLiKey();
                        if (liKeysToNotExport.contains(liKey)) {
                            memberIter.remove();
                        }
                    }
                    if (level.getMembers().size() == 0) {
                        //no dimension members left
                        levelIter.remove();
                    }
                }
                // Scenario dimensions may end with no levels without raising the error.
                if (dim.getType() != DimensionType.SCENARIO && dim.getLevels().size() == 0) {
                    throw new StressException(
                        "services.archive.export.dimension.completely.secured.not.exportable.fmt.txt",
                        new Object [] {dim.getName()});
                }
            }
        }
    }


    /**
     * Drops line items whose li key was excluded by the member pruning, which must have run first;
     * a hierarchy may end with no line items without an error.
     */
    private void removeHierLineItemsDirectlyOrIndirectlyRefingSecuredDimensionMembers() {
        for (ArchObj obj : ota.idMap.values()) {
            if (ObjectType.Hierarchy.name().equals(obj.objectType)) {
                HierarchyDetail hdet = (HierarchyDetail) obj.realObj;
                List<HierarchyLineItem> lineItems = hdet.getLineItems();
                ListIterator<HierarchyLineItem> liIter = lineItems.listIterator();
                
                while (liIter.hasNext()) {
                    HierarchyLineItem li = liIter.next();
                    if (liKeysToNotExport.contains(li.getLiKey())) {
                        liIter.remove();
                    }
                }
            }
        }
    }
    

    /**
     * Worklist search over referrers: starts from the keys that reference the secured key and
     * keeps adding their referrers until none are new. With C referenced by B and B by A, it
     * yields {B, A}; the secured key itself is not included unless a cycle leads back to it. Keys
     * already collected are not re-queued, so reference cycles end.
     */
    private CaseInsensitiveSet calcIndirectlySecuredLiKeys(String securedLiKey,
            Map<String, CaseInsensitiveSet> liKeyRefdByLiKeys) {
        CaseInsensitiveSet liKeys = new CaseInsensitiveSet();
        CaseInsensitiveSet refdLiKeys = liKeyRefdByLiKeys.get(securedLiKey);
        CaseInsensitiveSet addedLiKeys = new CaseInsensitiveSet(refdLiKeys);
        
        while (addedLiKeys.size() > 0) {
            //remove from addedLiKeys and consider them already to return as part of the entire set "liKeys"
            String liKey = addedLiKeys.first();
            addedLiKeys.remove(liKey);
            liKeys.add(liKey);

            //now go find the liKeys that refer to this one and also consider them
            //   to no longer be exportable.  We will continue with a while 
            //   loop following the chain to find the entire extent of the 
            //   now excluded dimension members.
            CaseInsensitiveSet refs = liKeyRefdByLiKeys.get(liKey);
            
            if (refs != null && refs.size() > 0) {
                for (String ref : refs) {
                    if (!liKeys.contains(ref)) {
                        addedLiKeys.add(ref);
                    }
                }
            }
        }
        return liKeys;
    }

    
}
