/*
 * Gives the stress application access to files on a remote workspace server. It lists directory
 * trees under each accessible application directory, tests existence, creates and deletes
 * directories and files, and copies bytes between server files, local temp files and streams. Each
 * server call goes through a WorkspaceContext taken from getWorkspaceContext and released with
 * destroy in a finally block. Contexts sit in a per-thread slot with a usage count, so nested
 * calls on one thread share one connection, which is released only when the outermost call
 * finishes. Items are identified by URL-safe Base64 of a slash-joined surrogate path rooted at a
 * name from getAllWGDirs, and fileIdToSurrogatePath turns that id back into the path matched
 * during a listing.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.stress.config.bean.ServerDir;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.ServerItem;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.AppSettings.AppDir;
import com.ralnoro.stress.util.Utils;
import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.ReadBytes;
import com.ralnoro.svcs.streaming.client.types.ReadBytesResponse;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.DeleteFile;
import com.ralnoro.svcs.workspace.client.types.FileOutputControlType;
import com.ralnoro.svcs.workspace.client.types.FilesInPathType;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.FullNameResponse;
import com.ralnoro.svcs.workspace.client.types.ListFilesResponse;
import com.ralnoro.svcs.workspace.client.types.MakeDirectory;
import com.ralnoro.svcs.workspace.client.types.MakeDirectoryResponse;
import com.ralnoro.svcs.workspace.client.types.SASFile;
import com.ralnoro.svcs.workspace.client.types.TypeCategoriesType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implements interaction with the Server File system
 *
 */
public class ServerFileService extends BaseService implements IServerFileService
{
    private static final Log                                      log = LogFactory.getLog(ServerFileService.class);

    /**
     * Name of the shared root. It heads the surrogate path of every item found under the public
     * directory setting, and it is prefixed to any decoded id that has no slash.
     */
    private static final String                                   PUBLIC                 = "public";

    /**
     * Kinds of item a listing may ask for. The constant the caller passes acts as the filter, and
     * is() tests an item kind against it.
     */
    public static enum ServerFileType
    {
        File,
        Directory,
        RootDirectory,
        All;

        /**
         * Tells whether an item of the given kind passes this filter. Directory accepts Directory
         * and RootDirectory, RootDirectory accepts only itself, File accepts only File, and All
         * accepts anything. Since listContents asks with Directory for each folder and with File
         * for each file, a filter of Directory or All collects folders and a filter of File or All
         * collects files.
         */
        public boolean is(ServerFileType type)
        {
            boolean rc = false;
            switch(this)
            {
                case File:
                    rc = type ==File;
                    break;
                case Directory:
                    rc = type == Directory || type == RootDirectory;
                    break;
                case RootDirectory:
                    rc = type == RootDirectory;
                    break;
                case All:
                    rc = true;
                    break;
            }
            return rc;
        }
    }

    /**
     * Per-instance, per-thread slot holding the shared context. A context puts itself here when it
     * opens its own connection and clears the slot when that connection is destroyed.
     */
    private  ThreadLocal<WorkspaceContext>                                 workspaceContextHolder = new ThreadLocal<WorkspaceContext>();

    private final SessionCachedMvaConnectionFactory         workspaceFactory;
    private final IAccessControlService                     accessControlService;


    @Autowired
    public ServerFileService(SessionCachedMvaConnectionFactory workspaceFactory, IAccessControlService accessControlService)
    {
        this.workspaceFactory = workspaceFactory;
        this.accessControlService = accessControlService;
    }

    /**
     * Thread-specific workspace connection context that allows connection reuse for related
     * requests if any on a single thread.
     *
     * If a ThreadLocal connection is in use, then it is destroyed when the usage count
     * goes to zero, otherwise if a connection to use is passed into the Context's constructor
     * it is _not_ destroyed when the usage cout goes to zero. The caller to our service
     * methods is responsible for detroying the connection they passed in.
     */
    public static class WorkspaceContext
    {
        private WorkspaceServiceInterface wsi;
        /**
         * True only for a connection this context opened itself. Only then does destroy close wsi
         * and clear the thread-local slot, so a caller-supplied connection stays open.
         */
        private boolean destroyWsi;
        private FileServiceInterface fsvc;
        /**
         * Filerefs and binary streams opened through this context. Each list is created on first
         * use and kept so destroy can release everything once the last user leaves; under nested
         * use the entries pile up until then.
         */
        private List<FilerefServiceInterface > fileRefs;
        private List<BinaryStreamServiceInterface > bsis;
        /**
         * Number of active users. getWorkspaceContext raises it by one for each caller and destroy
         * lowers it by one; resources are released only when it reaches zero.
         */
        private int usageCount = 0;
        /**
         * Set only by the connecting constructor. It stays null for a context built around a
         * caller's connection.
         */
        private ThreadLocal<WorkspaceContext> workspaceContextHolder;

        /**
         * Opens a new connection for the current session and registers itself in the thread-local,
         * so later getWorkspaceContext calls on this thread reuse it until destroy brings the
         * count back to zero. The count starts at zero and is raised by the caller; any failure is
         * rethrown as StressException.
         */
        public WorkspaceContext(SessionCachedMvaConnectionFactory workspaceFactory, ThreadLocal<WorkspaceContext> workspaceContextHolder)
        {
            try
            {
                wsi = workspaceFactory.connect(RiskSessionHolder.getSession());
                destroyWsi = true;
                fsvc = wsi.getFileService();
                this.workspaceContextHolder = workspaceContextHolder;
                this.workspaceContextHolder.set(this);
            }
            catch (Exception e)
            {
                throw new StressException(e);
            }
        }

        /**
         * Wraps a connection owned by the caller. It is not put in the thread-local, so other
         * calls on the thread never see it, and destroy leaves wsi open.
         */
        public WorkspaceContext(WorkspaceServiceInterface wsi)
        {
            try
            {
                this.wsi = wsi;
                destroyWsi = false;
                fsvc = wsi.getFileService();
            }
            catch (Exception e)
            {
                throw new StressException(e);
            }
        }

        /**
         * Must be called once per user before use and matched by exactly one destroy.
         */
        public void incrementUsage()
        {
            ++usageCount;
        }

        /**
         * Any failure of the listing call is swallowed and replaced by a freshly built
         * ListFilesResponse, whereas the other wrappers here rethrow as StressException.
         */
        public ListFilesResponse listFilesInPath(FilesInPathType listFilesInPath)
        {
            ListFilesResponse response = null;
            try
            {
                response = fsvc.listFilesInPath(listFilesInPath);
            }
            catch (Exception e)
            {
                // TODO - should we still return empty result here or throw?
                response = new ListFilesResponse();
            }
            return response;
        }

        /**
         * The service's checked failures are rethrown as unchecked StressException, the pattern
         * the wrappers below follow.
         */
        public boolean doesFileExist(String path)
        {
            boolean rc;
            try
            {
                rc = fsvc.doesFileExist(path);
            }
            catch (Exception e)
            {
                throw new StressException(e);
            }
            return rc;
        }

        /**
         * Asks the server to join the parent and short name into a full path, so the separator
         * rules are the server's own.
         */
        public FullNameResponse fullName(FullName fullName)
        {
            FullNameResponse fullResp = null;
            try
            {
                fullResp = fsvc.fullName(fullName);
            }
            catch (Exception e)
            {
                throw new StressException(e);
            }
            return fullResp;
        }

        public MakeDirectoryResponse makeDirectory(MakeDirectory makeDirectory)
        {
            MakeDirectoryResponse targetPath = null;
            try
            {
                targetPath = fsvc.makeDirectory(makeDirectory);
            }
            catch (Exception e)
            {
                throw new StressException(e);
            }
            return targetPath;
        }

        /**
         * Records each assigned fileref so destroy can release it. The record is added only after
         * the assignment succeeds.
         */
        public FilerefServiceInterface assignFileref(AssignFileref assignFileref)
        {
            FilerefServiceInterface fref = null;
            try
            {
                fref = fsvc.assignFileref(assignFileref);
                if (fileRefs == null)
                {
                    fileRefs = new ArrayList<FilerefServiceInterface>();
                }
                fileRefs.add(fref);
            }
            catch (Exception e)
            {
                throw new StressException(e);
            }
            return fref;
        }

        /**
         * Builds ids from the UTF-8 bytes of a surrogate path, using the URL-safe Base64 alphabet
         * with no padding; fileIdToSurrogatePath decodes them again. For example, the path a/b
         * gives YS9i.
         */
        public String encodeBase64URLSafeString(String value)
        {
            String fileId;
            try
            {
                fileId = Base64.encodeBase64URLSafeString(value.getBytes("UTF-8"));
            }
            catch (Exception e)
            {
                throw new StressException(e);
            }
            return fileId;
        }

        /**
         * Opens a stream over the fileref in the given mode and tracks the stream for destroy.
         */
        public BinaryStreamServiceInterface openBinaryStream(FilerefServiceInterface frefsvc, StreamOpenModeType binaryStreamOpenMode)
        {
            BinaryStreamServiceInterface bsi = null;
            try
            {
                bsi = frefsvc.openBinaryStream(binaryStreamOpenMode);
                if (bsis == null)
                {
                    bsis = new ArrayList<BinaryStreamServiceInterface>();
                }
                bsis.add(bsi);
            }
            catch (Exception e)
            {
                throw new StressException(e);
            }
            return bsi;
        }

        /**
         * Deletes the file behind a fileref. The fileref itself stays tracked and is destroyed
         * later with the others.
         */
        public void deleteFile(FilerefServiceInterface frefsvc)
        {
            try
            {
                frefsvc.deleteFile();
            }
            catch (Exception e)
            {
                throw new StressException(e);
            }
        }

        /**
         * Deletes by path. On failure, the StressException carries msgKey with two arguments, parm
         * and the server's error message, rather than wrapping the cause.
         */
        public void deleteFile(DeleteFile deleteFile, String msgKey, String parm)
        {
            try
            {
                fsvc.deleteFile(deleteFile);
            }
            catch (Exception e)
            {
                throw new StressException(msgKey, new Object[]{parm, e.getMessage()});
            }
        }

        /**
         * Lowers the usage count and, only at zero, releases the streams, then the filerefs, then
         * the file service, and finally the connection if this context opened it. A nested
         * caller's destroy therefore only decrements. An exception from any release skips the
         * remaining ones and is rethrown as StressException.
         */
        public void destroy()
        {
            if (--usageCount == 0)
            {
                try
                {
                    if (bsis != null)
                    {
                        for (BinaryStreamServiceInterface bsi : bsis)
                        {
                            bsi.destroy();
                        }
                    }

                    if (fileRefs != null)
                    {
                        for (FilerefServiceInterface fileRef : fileRefs)
                        {
                            fileRef.destroy();
                        }
                    }

                    if (fsvc != null)
                    {
                        fsvc.destroy();
                    }

                    // A caller-supplied connection has no thread-local slot (the field is null
                    // there), so clearing the slot must stay inside this check.
                    if (destroyWsi)
                    {
                        wsi.destroy();
                        // we're done. our thread-local is no longer usable
                        workspaceContextHolder.set(null);
                    }
                }
                catch (Exception e)
                {
                    throw new StressException(e);
                }
            }
        }
    }

    /**
     * Reuses the context already held for this thread or opens one, then counts this caller as a
     * user. Each call must be paired with one destroy, which the callers here do in a finally
     * block; otherwise the connection stays open.
     */
    private WorkspaceContext getWorkspaceContext()
    {
        WorkspaceContext wsc = workspaceContextHolder.get();

        if (wsc == null)
        {
            // The new context stores itself in the thread-local from its constructor, so nothing
            // is stored here.
            wsc = new WorkspaceContext(workspaceFactory, workspaceContextHolder);
        }
        wsc.incrementUsage();
        return wsc;
    }

    /**
     * This context is not registered in the thread-local; its usage count starts at one, so its
     * destroy() releases its streams and filerefs while the caller keeps the connection.
     */
    private WorkspaceContext getWorkspaceContext(WorkspaceServiceInterface useWsi)
    {
        WorkspaceContext wsc = new WorkspaceContext(useWsi);
        wsc.incrementUsage();
        return wsc;
    }

    /**
     * Get the file with the given id from the given appDir
     *
     * @param fileId {@link String} file identifier
     * @param appDir {@link AppDir} application directory to look the file up in
     */
    @Override
    public ServerFile getFile(String fileId, AppDir appDir)
    {
        // The id is decoded first, so an id encoded from a bare name such as x.csv matches the
        // file listed at public/x.csv.
        String surrogatePath = fileIdToSurrogatePath(fileId);

        // Walks the whole tree of each accessible directory for appDir and compares surrogate
        // paths one by one, so the cost grows with the number of files. The File filter adds only
        // ServerFile objects, which makes the cast below hold.
        List<ServerItem> files = listContents(appDir, ServerFileType.File);
        for (ServerItem file : files)
        {
            if (file.getTypelessSurrogatePath().equals(surrogatePath))
            {
                // The matched file gets the caller's id back, which differs from the listed id
                // when the caller's id lacked the public prefix.
                file.setId(fileId);
                return (ServerFile)file;
            }
        }
        return null;
    }


    @Override
    public ServerItem getItem(String itemId, AppDir appDir)
    {
        String surrogatePath = fileIdToSurrogatePath(itemId);

        // Same lookup as getFile but over folders and files alike. The item keeps the id assigned
        // during listing.
        List<ServerItem> items = listContents(appDir, ServerFileType.All);
        for (ServerItem item : items)
        {
            if (item.getTypelessSurrogatePath().equals(surrogatePath))
            {
                return item;
            }
        }
        return null;
    }

    @Override
    public File getLocalCopy(String fileId, AppDir appDir) throws FileNotFoundException
    {
        // Taken before getFile so that its listing and the copy below reuse this thread's single
        // connection.
        WorkspaceContext wsc = getWorkspaceContext();
        try
        {
            String typelessSurFilePath = fileIdToSurrogatePath(fileId);
            File out = null;
            ServerFile file = getFile(fileId, appDir);
            // A null result means no listed file had this surrogate path, and it is reported as
            // FileNotFoundException.
            if (file == null)
            {
                throw new FileNotFoundException("File with typeless surrogate path: " + typelessSurFilePath + " not found.");
            }

            String wg = Utils.splitFirstPathElement(typelessSurFilePath)[0];
            String surDirPath  = wg + '/' + appDir.name();
            if (surDirPath.length() == 0)
            {
                throw new FileNotFoundException("File with typeless surrogate path: " + typelessSurFilePath + " not found.");
            }

            // A listed file's path is its parent directory on the server, so the path and name
            // together address the file. The result is a temp file that the caller must remove.
            out = copyServerTierFileToMidTier(file.getPath(), file.getName());
            return out;
        }
        finally
        {
            wsc.destroy();
        }
    }

    /**
     * Turns an id back into a surrogate path: Base64-decode to UTF-8, then prefix public/ when the
     * result has no slash. For example, an id encoded from x.csv gives public/x.csv. A null id is
     * returned as null; if UTF-8 were unsupported, the raw id would go on to the slash check
     * unchanged.
     */
    private String fileIdToSurrogatePath(String fileId)
    {
        String surrogatePath = fileId;
        if (fileId != null)
        {
            try
            {
                // decodeBase64 accepts the URL-safe alphabet and the missing padding produced by
                // encodeBase64URLSafeString.
                surrogatePath = new String(Base64.decodeBase64(fileId.getBytes()), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                log.error("UTF-8 is not a known encoding!");
            }
            if (surrogatePath.indexOf('/') == -1)
            {
                surrogatePath = PUBLIC + '/' + surrogatePath;
            }
        }
        return surrogatePath;
    }


    @Override
    public List<ServerFile> listFiles(ServerDir dirPath)
    {
        // Lists one directory level only and keeps entries whose type category is not directory.
        // Ids are built from dirPath's surrogate path.
        log.debug("Listing server files in directory " + dirPath.getPath() + " ...");

        WorkspaceContext wsc = getWorkspaceContext();
        try
        {
            List<SASFile> sasFiles = getDirectoryContent(dirPath.getPath(), wsc);
            List<ServerFile> files = new ArrayList<>();

            for(SASFile sasFile : sasFiles)
            {
                if (!TypeCategoriesType.TYPE_CATEGORY_DIRECTORY.equals(sasFile.getTypeCategory()))
                {
                    files.add(createServerFile(dirPath, sasFile, wsc));
                }
            }
            if ( log.isDebugEnabled() )
            {
                log.debug("Server files in directory " + dirPath.getPath() + " include: " + files);
            }
            return files;
        }
        finally
        {
            wsc.destroy();
        }
    }


    /**
     * Lists one level of dirPath with wildcard characters escaped and names requested in the
     * output. A listing failure yields the empty response built by listFilesInPath.
     */
    private List<SASFile> getDirectoryContent(String dirPath, WorkspaceContext wsc)
    {
        FilesInPathType listFilesInPath = new FilesInPathType();
        listFilesInPath.setPath(getEscapedName(dirPath));

        FileOutputControlType controlType = new FileOutputControlType();
        controlType.setNames(true);
        listFilesInPath.setOutputOptions(controlType);

        ListFilesResponse fileResponse = wsc.listFilesInPath(listFilesInPath);

       // Only under paths containing IntegrationTest/TestFiles are entries named CVS, in any case,
       // removed. The removal happens in place in the response's list.
       if (dirPath.contains("IntegrationTest/TestFiles"))
       {
           CollectionUtils.filter(fileResponse.getFiles(), new NotCVSDirectoryPredicate());
       }

        return fileResponse.getFiles();
    }


    /**
     * Keeps any entry whose file name is not CVS, ignoring case. CollectionUtils.filter drops each
     * entry for which this returns false.
     */
    final static class NotCVSDirectoryPredicate implements Predicate
    {
        @Override
        public boolean evaluate(Object file)
        {
            return !"CVS".equalsIgnoreCase(((SASFile)file).getFileName());
        }
    }

    /**
     * Returns true if the specified server file exists. Otherwise returns false.
     * @param serverFilename the dir/name of a server file to test
     */
    @Override
    public boolean exists(String serverDir, String ...serverFilename)
    {
        // serverFilename is optional. With no name, or a null or blank one, serverDir alone is
        // tested; with more than one name, all names are ignored.
        WorkspaceContext wsc = getWorkspaceContext();
        try
        {
            String serverPath = getEscapedName(serverDir, serverFilename);
            log.debug("Asking if server file exists " + serverPath + " ...");
            boolean rc = wsc.doesFileExist(serverPath);
            log.debug("Server file " + serverPath +  (rc ? " DOES " : " DOES NOT ") + "exist.");
            return rc;
        }
        finally
        {
            wsc.destroy();
        }
    }

    @Override
    public String createDirectory(String serverDir, String subdirName)
    {
        WorkspaceContext wsc = getWorkspaceContext();
        // Only the new name is escaped; serverDir is passed to the server as given.
        subdirName = getEscapedName(subdirName);
        try
        {
            FullName fn = new FullName();
            fn.setParentName(serverDir);
            fn.setShortName(subdirName);
            // The server builds the target path, so the existence check uses the same form the
            // server produces. An existing entry of that name is returned without creating
            // anything.
            FullNameResponse targetPathResp = wsc.fullName(fn);
            String targetPath = targetPathResp.getFullPath();

            if (wsc.doesFileExist(targetPath))
            {
                // subdir already exists - just return path
                return targetPath;
            }

            MakeDirectory targetDir = new MakeDirectory();
            targetDir.setParentDirectory(serverDir);
            targetDir.setDirectoryName(subdirName);
            MakeDirectoryResponse dir = wsc.makeDirectory(targetDir);
            return dir.getFullPath();
        }
        finally
        {
            wsc.destroy();
        }
    }

    @Override
    public File copyServerTierFileToMidTier(String serverDir, String serverFilename)
    {
        File f = null;
        try
        {
            // Copies into a new temp file named StressWorkBenchFile...tmp and hands it to the
            // caller, who owns its deletion. On failure, the temp file is deleted and the error is
            // rethrown as StressException.
            f = File.createTempFile("StressWorkBenchFile", ".tmp");
            String midTierPath = f.getAbsolutePath();
            copyServerTierFileToMidTier(serverDir, serverFilename, midTierPath);
            return f;
        }
        catch (Exception e)
        {
            try
            {
                if (f != null && f.exists())
                {
                    f.delete();
                }
            }
            catch (Exception eatit)
            {
                // ignore errors cleaning up the tmp file
            }
            throw new StressException(e);
        }
    }


    @Override
    public void copyServerTierFileToMidTier(String serverDir, String serverFilename, String midFilePath)
    {
        // The name is joined with a slash and escaped before use.
        String serverPath = getEscapedName(serverDir, serverFilename);

        log.debug("Copying server file " + serverPath + " to mid-tier as " + midFilePath + " ...");

        FileOutputStream fos = null;
        WorkspaceContext wsc = getWorkspaceContext();
        try
        {
            // The server file is reached through a fileref assigned to its path and then a READ
            // stream on it. Both are tracked and released by wsc.destroy.
            AssignFileref assignment = new AssignFileref();
            assignment.setExternalFile(serverPath);
            FilerefServiceInterface frefsvc = wsc.assignFileref(assignment);
            BinaryStreamServiceInterface binaryStream = wsc.openBinaryStream(frefsvc, StreamOpenModeType.READ);

            fos = new FileOutputStream(midFilePath);

            ReadBytes rb = new ReadBytes();
            // Asks for up to 65,536 bytes per read, and the loop ends when the server returns null
            // or an empty block. For example, a 150,000-byte file needs three reads of 65,536,
            // 65,536 and 18,928 bytes if each read returns the full amount, then a final empty
            // read.
            rb.setRequestedLength(64*1024);
            ReadBytesResponse response = binaryStream.readBytes(rb);
            byte[] data = response.getBinaryData();
            while (data != null && data.length > 0)
            {
                fos.write(data);
                response = binaryStream.readBytes(rb);
                data = response.getBinaryData();
            }
        }
        catch (Exception e)
        {
            throw new StressException(e);
        }
        finally
        {
            // The local stream is closed before wsc.destroy, so the file is complete even if
            // releasing the server side fails. Close errors are ignored.
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
            wsc.destroy();
        }
        log.debug("Done copying server file " + serverPath + " to mid-tier as " + midFilePath);
    }

    @Override
    public void copyServerTierFileToMidTier(String serverDir, String serverFilename, WorkspaceServiceInterface wsi, OutputStream midTierOS)
    {
        String serverPath = getEscapedName(serverDir, serverFilename);
        log.debug("Copying server file " + serverPath + " to mid-tier stream...");

        // Uses the caller's connection in an unregistered context, and destroy here also releases
        // the file service taken from it. midTierOS is written but neither flushed nor closed;
        // that stays with the caller.
        WorkspaceContext wsc = getWorkspaceContext(wsi);
        try
        {
            AssignFileref assignment = new AssignFileref();
            assignment.setExternalFile(serverPath);
            FilerefServiceInterface frefsvc = wsc.assignFileref(assignment);
            BinaryStreamServiceInterface binaryStream = wsc.openBinaryStream(frefsvc, StreamOpenModeType.READ);

            ReadBytes rb = new ReadBytes();
            rb.setRequestedLength(64*1024);
            ReadBytesResponse response = binaryStream.readBytes(rb);
            byte[] data = response.getBinaryData();
            while (data != null && data.length > 0)
            {
                midTierOS.write(data);
                response = binaryStream.readBytes(rb);
                data = response.getBinaryData();
            }
        }
        catch (Exception e)
        {
            throw new StressException(e);
        }
        finally
        {
            wsc.destroy();
        }
        log.debug("Done copying server file " + serverPath + " to mid-tier stream.");
    }

    @Override
    public void copyMidTierFileToServer(String midFilePath, String serverDir, String serverFilename)
    {
        String serverPath = getEscapedName(serverDir, serverFilename);

        log.debug("Copying mid-tier file " + midFilePath + " to server as " + serverPath + " ...");

        WorkspaceContext wsc = getWorkspaceContext();
        FileInputStream fis = null;
        try
        {
            AssignFileref assignment = new AssignFileref();
            assignment.setExternalFile(serverPath);
            FilerefServiceInterface frefsvc = wsc.assignFileref(assignment);
            // WRITE mode opens the server file for the incoming bytes through the same fileref and
            // stream tracking as the reads.
            BinaryStreamServiceInterface binaryStream = wsc.openBinaryStream(frefsvc, StreamOpenModeType.WRITE);

            fis = new FileInputStream(midFilePath);

            // Chunks are up to 65,536 bytes, and copyOf trims each one to what was read. For
            // example, a 100,000-byte file goes as 65,536 then 34,464 bytes. The loop ends when
            // read returns -1 at end of file.
            byte[] buf = new byte[64*1024];
            int count = fis.read(buf);
            while (count > 0)
            {
                byte[] chunk = Arrays.copyOf(buf, count);
                binaryStream.writeBytes(chunk);
                count = fis.read(buf);
            }
        }
        catch (Exception e)
        {
            log.error("Failed while trying to copy mid-tier file [" + midFilePath + "] to server as [" + serverPath + "]");
            log.error(e);
            throw new StressException(e);
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
            wsc.destroy();
        }
        log.debug("Done copying mid-tier file " + midFilePath + " to server as " + serverPath);
    }

    @Override
    public void copyServerTierFileToServer(String sourceServerPath, String destServerPath)
    {
        // Both arguments are full paths and are escaped whole; no name is appended.
        sourceServerPath = getEscapedName(sourceServerPath);
        destServerPath = getEscapedName(destServerPath);

        log.debug("Copying server file " + sourceServerPath + " to server as " + destServerPath + " ...");

        WorkspaceContext wsc = getWorkspaceContext();
        try
        {
            // The source READ and destination WRITE streams come from one context. Both filerefs
            // and both streams stay open until destroy runs after the copy loop.
            AssignFileref sourceAssignment = new AssignFileref();
            sourceAssignment.setExternalFile(sourceServerPath);
            FilerefServiceInterface  readFrefsvc = wsc.assignFileref(sourceAssignment);
            BinaryStreamServiceInterface readStream = wsc.openBinaryStream(readFrefsvc, StreamOpenModeType.READ);

            AssignFileref destAssignment = new AssignFileref();
            destAssignment.setExternalFile(destServerPath);
            FilerefServiceInterface  writeFrefsvc = wsc.assignFileref(destAssignment);
            BinaryStreamServiceInterface writeStream = wsc.openBinaryStream(writeFrefsvc, StreamOpenModeType.WRITE);

            ReadBytes rb = new ReadBytes();
            rb.setRequestedLength(64*1024);

            ReadBytesResponse response = readStream.readBytes(rb);
            byte[] data = response.getBinaryData();
            while (data != null && data.length > 0)
            {
                writeStream.writeBytes(data);
                response = readStream.readBytes(rb);
                data = response.getBinaryData();
            }
        }
        catch (Exception e)
        {
            throw new StressException(e);
        }
        finally
        {
            wsc.destroy();
        }

        log.debug("Done copying server file " + sourceServerPath + " to server as " + destServerPath);
    }

    @Override
    public void deleteFile(String serverDir, String serverFilename)
    {
        String serverPath = getEscapedName(serverDir, serverFilename);

        log.debug("Deleting server file " + serverPath + " ...");

        WorkspaceContext wsc = getWorkspaceContext();
        try
        {
            AssignFileref assignment = new AssignFileref();
            assignment.setExternalFile(serverPath);
            // Deletion goes through a fileref assigned to the escaped path; the fileref is
            // released by destroy.
            wsc.deleteFile(wsc.assignFileref(assignment));
        }
        finally
        {
            wsc.destroy();
        }
        log.debug("Done deleting server file " + serverPath);
    }

    @Override
    public void deleteDirectory(String serverDir)
    {
        WorkspaceContext wsc = getWorkspaceContext();
        try
        {
            // One context serves the whole recursive walk.
            deleteDir(serverDir, wsc);
        }
        finally
        {
            wsc.destroy();
        }
    }

    /**
     * Deletes a tree depth first: subdirectories are emptied and removed by recursion, files are
     * removed, and the directory itself goes last. For /a holding folder d (with file y) listed
     * before file x, the calls delete /a/d/y, /a/d, /a/x and then /a. A missing directory returns
     * silently. A failed delete stops the walk with a StressException and leaves earlier deletions
     * in place.
     */
    private void deleteDir(String directoryPath, WorkspaceContext wsc)
    {
        // The existence check and listing use the escaped path, while child paths and the
        // DeleteFile requests below use directoryPath as given.
        if (!wsc.doesFileExist(getEscapedName(directoryPath)))
        {
            return;
        }
        List<SASFile> files = getDirectoryContent(directoryPath, wsc);
        for (SASFile file : files)
        {
            if (file.getTypeCategory() == TypeCategoriesType.TYPE_CATEGORY_DIRECTORY)
            {
                // Child paths keep the parent's separator style, chosen by getFileSeparator.
                String filePath = getChildPath(directoryPath, file.getFileName());
                deleteDir(filePath, wsc);
            }
            else
            {   // first, delete files and nested empty directories
                DeleteFile deleteFile = new DeleteFile();
                String filePath = getChildPath(directoryPath, file.getFileName());
                deleteFile.setPath(filePath);
                wsc.deleteFile(deleteFile, "services.serverfileaccessor.failed.to.delete.dir.fmt.txt", filePath);
            }
        }
        // second, delete the directory we started from
        DeleteFile deleteFile = new DeleteFile();
        deleteFile.setPath(directoryPath);
        wsc.deleteFile(deleteFile, "services.serverfileaccessor.failed.to.delete.empty.dir.fmt.txt", directoryPath);
    }


    /**
     * Joins with the separator suited to parentDir. For example, C:\wg plus f.txt gives
     * C:\wg\f.txt, and /srv/wg plus f.txt gives /srv/wg/f.txt.
     */
    private String getChildPath(String parentDir, String childObj)
    {
        return parentDir + getFileSeparator(parentDir) + childObj;
    }

    /**
     * A slash anywhere in parentDir selects slash; otherwise backslash is used, so a path with no
     * separator at all gets a backslash.
     */
    private String getFileSeparator(String parentDir)
    {
        //default path separator
        if (parentDir.indexOf('/') != -1 )
        {
            return "/";
        }
        return "\\";
    }

    @Override
    public List<ServerDir> listDirectories(ServerDir dir)
    {
        WorkspaceContext wsc = getWorkspaceContext();
        try
        {
            // Counterpart of listFiles: one level, keeping only directory entries, each given an
            // id and a parent id derived from dir.
            List<SASFile> sasFiles = getDirectoryContent(dir.getPath(), wsc);
            List<ServerDir> subDirs = new ArrayList<>();

            for(SASFile sasFile : sasFiles)
            {
                if (TypeCategoriesType.TYPE_CATEGORY_DIRECTORY.equals(sasFile.getTypeCategory()))
                {
                    subDirs.add(createServerDir(dir, sasFile, wsc));
                }
            }
            if ( log.isDebugEnabled() )
            {
                log.debug("Server subdirectories in directory " + dir.getPath() + " include: " + subDirs);
            }
            return subDirs;
        }
        finally
        {
            wsc.destroy();
        }
    }


    @Override
    public List<ServerItem> listContents(AppDir appDir, ServerFileType requestedType, String ...validExtensions)
    {
        List<ServerItem> allItems = new ArrayList<>();

        // Collects the items under appDir across the public root and each of the user's
        // workgroups. Roots are found first. The dirs list then doubles as a breadth-first queue:
        // startIdx marks the next folder to list, and new subfolders are appended at the end, so
        // the loop ends once each folder found has been listed.
        WorkspaceContext wsc = getWorkspaceContext();
        try
        {
            List<ServerDir> dirs = new ArrayList<>();
            for (String wg : getAllWGDirs())
            {
                String path = getPath(appDir, wg);
                // Roots that do not exist on the server are skipped. exists reuses this thread's
                // context, so no second connection opens.
                if ( exists(path) )
                {
                    // A root's surrogate path is just its name from getAllWGDirs, such as public,
                    // and the root has no parent id. Descendants extend that path with
                    // slash-joined names.
                    ServerDir dir = createServerDir(path, wg, null, wsc);
                    dirs.add(dir);
                    if (requestedType.is(ServerFileType.Directory))
                    {
                        allItems.add(dir);
                    }
                }
            }

            int startIdx = 0;
            while (startIdx < dirs.size())
            {
                ServerDir parent = dirs.get(startIdx++);
                for (SASFile sasFile : getDirectoryContent(parent.getPath(),wsc))
                {
                    if (TypeCategoriesType.TYPE_CATEGORY_DIRECTORY.equals(sasFile.getTypeCategory()))
                    {
                        ServerDir dir = createServerDir(parent, sasFile, wsc);
                        dirs.add(dir);
                        if (requestedType.is(ServerFileType.Directory))
                        {
                            allItems.add(dir);
                        }
                    }
                    else if (requestedType.is(ServerFileType.File))
                    {
                        // With no extensions given, every file is kept. Otherwise the text after
                        // the last dot must equal one of them, ignoring case: data.CSV matches
                        // csv, while README and archive. are dropped because one lacks a dot and
                        // the other has nothing after it.
                        boolean add = true; // assume we want all files
                        if (validExtensions.length > 0)
                        {
                            add = false; // we want only those with matching extensions
                            String name = sasFile.getFileName();
                            int lastDot = name.lastIndexOf('.');
                            if (lastDot != -1 && lastDot + 1 < name.length())
                            {
                                String extension = name.substring(lastDot + 1);
                                for (String ext : validExtensions)
                                {
                                    if (ext.equalsIgnoreCase(extension))
                                    {
                                        add = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (add)
                        {
                            allItems.add(createServerFile(parent, sasFile, wsc));
                        }
                    }
                }
            }
        }
        finally
        {
            wsc.destroy();
        }
        return allItems;
    }

    /**
     * Builds a child folder. Its server path uses the parent path's separator, while its surrogate
     * path always uses slash, so ids do not depend on the server's separator.
     */
    private ServerDir createServerDir(ServerDir parentDir, SASFile sasFile, WorkspaceContext wsc)
    {
        char slash = getSlash(parentDir.getPath());

        return createServerDir(parentDir.getPath() + slash + sasFile.getFileName(),
                parentDir.getTypelessSurrogatePath() + '/' + sasFile.getFileName(),
                parentDir, wsc);
    }

    /**
     * The id is the URL-safe Base64 of the surrogate path. A null parent, as for roots, leaves the
     * parent id unset.
     */
    private ServerDir createServerDir(String path, String surrogatePath, ServerDir parent, WorkspaceContext wsc)
    {
        ServerDir dir = new ServerDir(path, surrogatePath);
        dir.setId(wsc.encodeBase64URLSafeString(surrogatePath));
        if ( parent != null)
        {
            dir.setParentId(parent.getId());
        }
        return dir;
    }

    /**
     * The server path stored on the file is the parent directory's and does not include the file
     * name; getLocalCopy relies on this by passing path and name separately. The modification time
     * becomes a Timestamp of the same milliseconds, and the size becomes a long.
     */
    private ServerFile createServerFile(ServerDir parentDir, SASFile sasFile, WorkspaceContext wsc)
    {
        String surrogatePath = parentDir.getTypelessSurrogatePath() + '/' + sasFile.getFileName();
        String fileId = wsc.encodeBase64URLSafeString(surrogatePath);

        ServerFile serverFile
            = new ServerFile(fileId
                            ,sasFile.getFileName()
                            ,new Timestamp(sasFile.getModificationTime().getTimeInMillis())
                            ,sasFile.getSize().longValue()
                );
        serverFile.setPath(parentDir.getPath());
        serverFile.setTypelessSurrogatePath(surrogatePath);
        serverFile.setParentId(parentDir.getId());
        return serverFile;
    }

    /**
     * Public always comes first, followed by the workgroups accessControlService reports for the
     * user, in the order it reports them.
     */
    private List<String> getAllWGDirs()
    {
        List<String> wgDirs = new ArrayList<>();
        wgDirs.add(PUBLIC);
        for (String wg : accessControlService.getUserWorkgroups() )
        {
            wgDirs.add(wg);
        }
        return wgDirs;
    }

    /**
     * Resolves a root on the server. The public root comes from the appDir's public dir setting.
     * Any other name is joined after the workgroups dir, then the appDir name follows, using that
     * dir's separator; for example, /data/wg with the name risk gives /data/wg/risk/ followed by
     * the appDir name.
     */
    public static String getPath(AppDir appDir, String wg)
    {
        String path;
        if (PUBLIC.equals(wg))
        {
            path = AppSettings.getPathSetting(appDir.getPublicDirSettingName());
        }
        else
        {
            path = AppSettings.getWorkGroupsDir();
            char slash = getSlash(path);
            path = path + slash + wg + slash + appDir.name();
        }
        return path;
    }

    /**
     * Same rule as getFileSeparator, but returned as a char and giving slash for a null path.
     */
    private static char getSlash(String path)
    {
        if (path == null)
        {
            return '/';
        }
        else if (path.indexOf('/') != -1)
        {
            return '/';
        }
        else
        {
            return '\\';
        }
    }

    /**
     * The Server (WorkSpace Server) has API methods that take file names, as used here.
     * If a file/directory/etc name contains asterisk (*), left square bracket ([) or question mark (?)
     * characters then those characters are escaped with a backslash character (\) so the
     * server does not try to interpret them as wildcards.
     *
     * @param path a base server path
     * @param fileName zero or 1 names to be appended to the base path
     *
     * @return the full path with the fileName appended if not null and escaped
     */
    private String getEscapedName(String path, String ...fileName)
    {
        // The base path is used alone when no name is given, when more than one name is given, or
        // when the single name is null or blank. The join always uses a slash, whatever the base
        // path's style.
        if (fileName.length == 1 && fileName[0] != null && !fileName[0].trim().isEmpty())
        {
            path += '/' + fileName[0];
        }
        // The lookbehind skips characters that are already escaped, so a second pass changes
        // nothing. For example, dir/a*b[1]? becomes dir/a\*b\[1]\? and stays that way on another
        // pass.
        String result = path.replaceAll("(?<!\\\\)\\*", "\\\\*");
        result = result.replaceAll("(?<!\\\\)\\[", "\\\\[");
        result = result.replaceAll("(?<!\\\\)\\?", "\\\\?");
        return result;
    }
}
