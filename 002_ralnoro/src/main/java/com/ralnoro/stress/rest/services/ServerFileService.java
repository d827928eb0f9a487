/*
 * Gives the application access to files on a remote workspace server. It can list files, check
 * that they exist, create and remove directories, and copy bytes between the server and the local
 * (mid-tier) file system. Each public operation gets a WorkspaceContext, works through it, and
 * releases it with destroy in a finally block. The context is kept per thread and counted by
 * usage, so nested calls such as exists inside listContents reuse one workspace session. Items are
 * identified by a URL-safe Base64 id of a typeless surrogate path, which getFile and getItem
 * decode and match against a full listing from listContents. Copies move data in chunks of up to
 * 64 KB through binary streams opened on filerefs that the context tracks and destroys together.
 */
package com.ralnoro.stress.rest.services;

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
import com.ralnoro.svcs.workspace.client.FilePermissionException;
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerFileService extends BaseService implements IServerFileService {

	private static final Log log = LogFactory.getLog(ServerFileService.class);

	/**
	 * Set by the constructor, so it points at the most recently constructed instance and gives
	 * static access to the service.
	 */
	public static IServerFileService serverFileService;
	
	public ServerFileService() {
		serverFileService = this;
	}

	public static enum ServerFileType {
		File, Directory, RootDirectory, All;

		/**
		 * Reads as "does this requested kind accept an item of kind type". Directory also accepts
		 * RootDirectory, and All accepts everything. For example, Directory.is(RootDirectory) is
		 * true, RootDirectory.is(Directory) is false, and File.is(Directory) is false, so a File
		 * request never collects directories.
		 */
		public boolean is(ServerFileType type) {
			boolean rc = false;
			switch (this) {
				case File:
					rc = type == File;
					break;
				case All:
					rc = true;
					break;
				case Directory:
					rc = (type == Directory || type == RootDirectory);
					break;
				case RootDirectory:
					rc = type == RootDirectory;
					break;
			}
			return rc;
		}
	}
	
	/**
	 * Wraps one workspace session and its file service. It records every fileref and binary stream
	 * opened through it, so that one destroy call can release them all once every user of the
	 * context has finished.
	 */
	public static class WorkspaceContext {
		
		private WorkspaceServiceInterface wsi;
		private boolean destroyWsi; // the wsi is destroyed only if this context obtained it itself
		private FileServiceInterface fsvc;
		private List<FilerefServiceInterface> fileRefs;
		private List<BinaryStreamServiceInterface> bsis;
		/**
		 * Raised by each getWorkspaceContext call and lowered by each destroy. Resources are
		 * released only by the destroy call that brings it back to zero.
		 */
		private int usageCount = 0;
		private ThreadLocal<WorkspaceContext> workspaceContextHolder;
		
		/**
		 * Takes the session-cached workspace and marks it as owned. It registers itself in the
		 * thread holder so later getWorkspaceContext calls on the same thread reuse it instead of
		 * opening another session.
		 */
		public WorkspaceContext(ThreadLocal<WorkspaceContext> workspaceContextHolder) {
			try {
				wsi = WorkspaceService.workspaceService.getSessionCachedWorkspace();
				destroyWsi = true;
				fsvc = wsi.getFileService();
				this.workspaceContextHolder = workspaceContextHolder;
				this.workspaceContextHolder.set(this);
			} catch (Exception e) {
				throw new StressException("services.server.files.workspace.connection.failed.fmt.txt", e);
			}
		}

		/**
		 * Uses a caller-supplied workspace and is not registered in the thread holder, so it is
		 * never shared. The file service is still destroyed on release, but the workspace itself
		 * is left to the caller.
		 */
		public WorkspaceContext(WorkspaceServiceInterface wsi) {
			try {
				this.wsi = wsi;
				destroyWsi = false;
				fsvc = wsi.getFileService();
			} catch (Exception e) {
				throw new StressException(e);
			}
		}
		
		public void incrementUsage() {
			usageCount++;
		}

		/**
		 * Any failure is swallowed and a freshly constructed response is returned instead, so an
		 * unreachable path lists like an empty one rather than throwing.
		 */
		public ListFilesResponse listFilesInPath(FilesInPathType listFilesInPath) {
			ListFilesResponse response;
			try {
				response = fsvc.listFilesInPath(listFilesInPath);
			} catch (Exception e) {
				response = new ListFilesResponse();
			}
			return response;
		}

		/**
		 * A permission denial is logged and reported as false, the same as a missing file. Any
		 * other failure is rethrown wrapped.
		 */
		public boolean doesFileExist(String path) {
			boolean rc = false;
			try {
				rc = fsvc.doesFileExist(path);
			} catch (FilePermissionException e) {
				log.warn("User " + getUserName() + " does not have filesystem permissions to access: " + path);
			} catch (Exception e) {
				throw new StressException(e);
			}
			return rc;
		}

		public FullNameResponse fullName(FullName fullName) {
			try {
				return fsvc.fullName(fullName);
			} catch (Exception e) {
				throw new StressException(e);
			}
		}

		public MakeDirectoryResponse makeDirectory(MakeDirectory makeDirectory) {
			try {
				return fsvc.makeDirectory(makeDirectory);
			} catch (Exception e) {
				throw new StressException(e);
			}
		}

		/**
		 * The fileref is recorded so that destroy releases it; callers must not destroy it
		 * themselves.
		 */
		public FilerefServiceInterface assignFileref(AssignFileref assignFileref) {
			try {
				FilerefServiceInterface fileRef = fsvc.assignFileref(assignFileref);
				if (fileRefs == null) {
					fileRefs = new ArrayList<FilerefServiceInterface>();
				}
				fileRefs.add(fileRef);
				return fileRef;
			} catch (Exception e) {
				throw new StressException(e);
			}
		}
		
		/**
		 * Encodes the UTF-8 bytes of a typeless surrogate path as an item id;
		 * fileIdToTypelessSurrogatePath reverses this.
		 */
		public String encodeBase64URLSafeString(String str) {
			try {
				return Base64.encodeBase64URLSafeString(str.getBytes("UTF-8"));
			} catch (Exception e) {
				throw new StressException(e);
			}
		}

		/**
		 * The stream is recorded for destroy, which releases streams before their filerefs.
		 */
		public BinaryStreamServiceInterface openBinaryStream(FilerefServiceInterface frefsvc, StreamOpenModeType binaryStreamOpenMode) {
			try {
				BinaryStreamServiceInterface bsi = frefsvc.openBinaryStream(binaryStreamOpenMode);
				if (bsis == null) {
					bsis = new ArrayList<BinaryStreamServiceInterface>();
				}
				bsis.add(bsi);
				return bsi;
			} catch (Exception e) {
				throw new StressException(e);
			}
		}
		
		public void deleteFile(FilerefServiceInterface frefsvc) {
			try {
				frefsvc.deleteFile();
			} catch (Exception e) {
				throw new StressException(e);
			}
		}
		
		/**
		 * Failures are rethrown under msgKey with parm and the cause's message as the message
		 * arguments.
		 */
		public void deleteFile(DeleteFile deleteFile, String msgKey, String parm) {
			try {
				fsvc.deleteFile(deleteFile);
			} catch (Exception e) {
				throw new StressException(msgKey, new Object[] { parm, e.getMessage() }, e);
			}
		}

		/**
		 * Release order is streams, then filerefs, then the file service, then the workspace. The
		 * thread holder is cleared only when this context owns the workspace, because only those
		 * contexts were registered there.
		 */
		public void destroy() {
			usageCount--;
			if (usageCount == 0) {
				try {
					if (bsis != null) {
						for (BinaryStreamServiceInterface bsi: bsis) {
							bsi.destroy();
						}
					}
					if (fileRefs != null) {
						for (FilerefServiceInterface fileRef: fileRefs) {
							fileRef.destroy();
						}
					}
					if (fsvc != null) {
						fsvc.destroy();
					}
					if (destroyWsi) {
						wsi.destroy();
						workspaceContextHolder.set(null);
					}
	
				} catch (Exception e) {
					throw new StressException(e);
				}
			}
		}
		
	}
	
	/**
	 * One context per thread lets nested calls on the same thread share a single workspace
	 * session.
	 */
	private ThreadLocal<WorkspaceContext> workspaceContextHolder = new ThreadLocal<WorkspaceContext>();

	/**
	 * A newly built context registers itself in the holder from its constructor, so only the usage
	 * count is updated here.
	 */
	private WorkspaceContext getWorkspaceContext() {
		WorkspaceContext wsc = workspaceContextHolder.get();
		if (wsc == null) {
			wsc = new WorkspaceContext(workspaceContextHolder);
		}
		wsc.incrementUsage();
		return wsc;
	}
	
	/**
	 * Builds a fresh, unshared context with a usage count of one, so the matching destroy releases
	 * it at once.
	 */
	private WorkspaceContext getWorkspaceContext(WorkspaceServiceInterface useWsi) {
		WorkspaceContext wsc = new WorkspaceContext(useWsi);
		wsc.incrementUsage();
		return wsc;
	}

	/**
	 * Decodes the id, lists every file under appDir, and returns the first one whose path matches,
	 * or null if none does. The match ignores case in the workgroup part, so the found item's
	 * computed id can differ from fileId; the id is reset to the caller's value. Each call walks
	 * the whole tree.
	 */
	public ServerFile getFile(String fileId, AppDir appDir) {
		String tsp = fileIdToTypelessSurrogatePath(fileId);
		List<ServerItem> files = listContents(appDir, ServerFileType.File);
		for (ServerItem file: files) {
			if (typelessSurrogatePathsEquals(file.getTypelessSurrogatePath(), tsp)) {
				file.setId(fileId);
				return (ServerFile) file;
			}
		}
		return null;
	}	
	
	/**
	 * Compares the first path element ignoring case and the rest exactly. For example,
	 * "Public/a/b.txt" equals "public/a/b.txt", but "public/a/B.txt" does not.
	 */
	private boolean typelessSurrogatePathsEquals(String sp1, String sp2) {
		String[] wgAndFile1 = Utils.splitFirstPathElement(sp1);
		String[] wgAndFile2 = Utils.splitFirstPathElement(sp2);
		return ((wgAndFile1[0].equalsIgnoreCase(wgAndFile2[0])) && (wgAndFile1[1].equals(wgAndFile2[1])));
	}

	/**
	 * Unlike getFile, this matches the whole path case-sensitively, covers directories as well,
	 * and leaves the item's id as computed.
	 */
	public ServerItem getItem(String itemId, AppDir appDir) {
		String surrogatePath = fileIdToTypelessSurrogatePath(itemId);
		List<ServerItem> items = listContents(appDir, ServerFileType.All);
		for (ServerItem item: items) {
			if (item.getTypelessSurrogatePath().equals(surrogatePath)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The context is taken first so that the getFile listing and the copy below reuse one session
	 * on this thread. It throws FileNotFoundException when no file matches. Otherwise it returns a
	 * new temporary file that the caller must delete.
	 */
	public File getLocalCopy(String fileId, AppDir appDir) throws FileNotFoundException {
		WorkspaceContext wsc = getWorkspaceContext();
		try {
			String typelessSurFilePath = fileIdToTypelessSurrogatePath(fileId);
	
			File out = null;
	
			// the file is in typelessSurrogatePath format: WG/path relative to WGDataDir/dirName/file
			ServerFile file = getFile(fileId, appDir);
	
			if (file == null) {
				throw new FileNotFoundException("File with typeless surrogate path: " + typelessSurFilePath + " not found.");
			}
	
			String wg = Utils.splitFirstPathElement(typelessSurFilePath)[0];
			String surDirPath = wg + "/" + appDir.name();
	
			if (surDirPath.length() == 0) {
				throw new FileNotFoundException("File with typeless surrogate path: " + typelessSurFilePath + " not found.");
			}
	
			// file.getPath() holds the parent directory's server path, as set in createServerFile,
			// and getName() is the bare file name.
			out = copyServerTierFileToMidTier(file.getPath(), file.getName());
	
			return out;
		} finally {
			wsc.destroy();
		}
	
	}

	/**
	 * Null passes through unchanged. A decoded value with no '/' is treated as a file in the
	 * public workgroup; for example, "report.csv" becomes "public/report.csv".
	 */
	private String fileIdToTypelessSurrogatePath(String fileId) {
		String surrogatePath = fileId;
		if (fileId != null) {
			try {
				surrogatePath = new String(Base64.decodeBase64(fileId.getBytes()), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				log.error("UTF-8 is not a known encoding!");
			}
			if (surrogatePath.indexOf('/') == -1)
				surrogatePath = "public/" + surrogatePath;
		}
		return surrogatePath;
	}

	/**
	 * Returns only the non-directory entries directly in dirPath. Their ids are built from
	 * dirPath's typeless surrogate path.
	 */
	public List<ServerFile> listFiles(ServerDir dirPath) {
		log.debug("Listing server files in directory " + dirPath.getPath() + " ...");

		WorkspaceContext wsc = getWorkspaceContext();

		try {
			List<SASFile> sasFiles = getDirectoryContent(dirPath.getPath(), wsc);

			List<ServerFile> files = new ArrayList<ServerFile>();
			for (SASFile sasFile : sasFiles) {
				if (!TypeCategoriesType.TYPE_CATEGORY_DIRECTORY.equals(sasFile.getTypeCategory())) {
					files.add(createServerFile(dirPath, sasFile, wsc));
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("Server files in directory " + dirPath.getPath() + " include: " + files);
			}
			return files;
		} finally {
			wsc.destroy();
		}
	}

	/**
	 * Wildcard characters in the path are escaped, and only names are requested in the output
	 * options.
	 */
	private List<SASFile> getDirectoryContent(String dirPath, WorkspaceContext wsc) {
		FilesInPathType listFilesInPath = new FilesInPathType();
		listFilesInPath.setPath(getEscapedName(dirPath));
		FileOutputControlType controlType = new FileOutputControlType();
		controlType.setNames(true);
		listFilesInPath.setOutputOptions(controlType);
		ListFilesResponse fileResponse = wsc.listFilesInPath(listFilesInPath);
		if (dirPath.contains("IntegrationTest/TestFiles")) { // hack to filter out CVS dirs when running integration tests
			CollectionUtils.filter(fileResponse.getFiles(), new NotCVSDirectoryPredicate());
		}
		
		return fileResponse.getFiles();
	}
	
	/**
	 * A null directory returns false without contacting the server. At most one file name is
	 * joined to the directory with '/'; see getEscapedName.
	 */
	public boolean exists(String serverDir, String... serverFilename) {
		if (serverDir == null) {
			return false;
		}

		WorkspaceContext wsc = getWorkspaceContext();

		try {
			String serverPath = getEscapedName(serverDir, serverFilename);

			log.debug("Asking if server file exists " + serverPath + " ...");

			boolean rc = wsc.doesFileExist(serverPath);

			log.debug("Server file " + serverPath + (rc ? " DOES " : " DOES NOT ") + "exist.");
			
			return rc;
		} finally {
			wsc.destroy();
		}
	}

	/**
	 * The full target path is resolved by the server first, so the existence check uses the
	 * server's own path form. If the directory already exists, its path is returned and nothing is
	 * created, so repeated calls give the same result. Only subdirName is escaped. Every failure
	 * is rewrapped under the create-directory message key.
	 */
	public String createDirectory(String serverDir, String subdirName) {
		WorkspaceContext wsc = getWorkspaceContext();

		subdirName = getEscapedName(subdirName);

		try {
			FullName fn = new FullName();
			fn.setParentName(serverDir);
			fn.setShortName(subdirName);
			FullNameResponse targetPathResp = wsc.fullName(fn);
			String targetPath = targetPathResp.getFullPath();

			if (wsc.doesFileExist(targetPath)) {
				return targetPath;
			}

			MakeDirectory targetDir = new MakeDirectory();
			targetDir.setParentDirectory(serverDir);
			targetDir.setDirectoryName(subdirName);
			MakeDirectoryResponse dir = wsc.makeDirectory(targetDir);
			return dir.getFullPath();
		} catch (Exception e) {
			throw new StressException("services.server.files.create.dir.failed.fmt.txt", e);
		} finally {
			wsc.destroy();
		}
	}

	/**
	 * On failure the temporary file is deleted so no partial copy is left behind. On success the
	 * caller owns the returned file.
	 */
	public File copyServerTierFileToMidTier(String serverDir, String serverFilename) {
		File f = null;

		try {
			f = File.createTempFile("StressWorkBenchFile", ".tmp");
			String midTierPath = f.getAbsolutePath();
			copyServerTierFileToMidTier(serverDir, serverFilename, midTierPath);

			return f;
		} catch (Exception e) {
			try {
				if (f != null && f.exists()) {
					f.delete();
				}
			} catch (Exception eatit) {
			}
			throw new StressException(e);
		}
	}

	/**
	 * Reads in requests of 64 KB and stops at the first null or empty chunk. A chunk may be
	 * shorter than the requested length.
	 */
	public void copyServerTierFileToMidTier(String serverDir, String serverFilename, String midFilePath) {
		
		String serverPath = getEscapedName(serverDir, serverFilename);

		log.debug("Copying server file " + serverPath + " to mid-tier as " + midFilePath + " ...");

		FileOutputStream fos = null;
		WorkspaceContext wsc = getWorkspaceContext();

		try {
			AssignFileref assignment = new AssignFileref();
			assignment.setExternalFile(serverPath);
			FilerefServiceInterface frefsvc = wsc.assignFileref(assignment);

			BinaryStreamServiceInterface binaryStream = wsc.openBinaryStream(frefsvc, StreamOpenModeType.READ);
			// The local file is created only after the fileref and stream open, so a server-side
			// failure leaves no new local file.
			fos = new FileOutputStream(midFilePath);
			ReadBytes rb = new ReadBytes();
			rb.setRequestedLength(64*1024);
			ReadBytesResponse response = binaryStream.readBytes(rb);
			byte[] data = response.getBinaryData();

			while (data != null && data.length > 0) {
				fos.write(data);
				response = binaryStream.readBytes(rb);
				data = response.getBinaryData();
			}
		} catch (Exception e) {
			throw new StressException(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception eatit) {
					// just closing the output stream, but won't throw an exception -- don't care
				}
			}
			
			wsc.destroy();
		}
		
		log.debug("Done copying server file " + serverPath + " to mid-tier as " + midFilePath);
	}

	/**
	 * Streams into the caller's OutputStream, which is neither flushed nor closed here. The
	 * borrowed workspace survives the destroy call below.
	 */
	public void copyServerTierFileToMidTier(String serverDir, String serverFilename, WorkspaceServiceInterface wsi, OutputStream midTierOS) {
		String serverPath = getEscapedName(serverDir, serverFilename);

		log.debug("Copying server file " + serverPath + " to mid-tier stream...");

		WorkspaceContext wsc = getWorkspaceContext(wsi);
		
		try {
			AssignFileref assignment = new AssignFileref();
			assignment.setExternalFile(serverPath);
			FilerefServiceInterface frefsvc = wsc.assignFileref(assignment);

			BinaryStreamServiceInterface binaryStream = wsc.openBinaryStream(frefsvc, StreamOpenModeType.READ);
			
			ReadBytes rb = new ReadBytes();
			rb.setRequestedLength(64*1024);
			ReadBytesResponse response = binaryStream.readBytes(rb);
			byte[] data = response.getBinaryData();

			while (data != null && data.length > 0) {
				midTierOS.write(data);
				response = binaryStream.readBytes(rb);
				data = response.getBinaryData();
			}
			
		} catch (Exception e) {
			throw new StressException(e);
		} finally {
			wsc.destroy();
		}
		
		log.debug("Done copying server file " + serverPath + " to mid-tier stream.");
	}
	
	/**
	 * Reads the local file in 64 KB blocks and writes each block to a stream opened in write mode
	 * on the server path.
	 */
	public void copyMidTierFileToServer(String midFilePath, String serverDir, String serverFilename) {
		String serverPath = getEscapedName(serverDir, serverFilename);

		log.debug("Copying mid-tier file " + midFilePath + " to server as " + serverPath + " ...");

		WorkspaceContext wsc = getWorkspaceContext();
		FileInputStream fis = null;

		try {
			final int bufSize = 64*1024;
			AssignFileref assignment = new AssignFileref();
			assignment.setExternalFile(serverPath);
			FilerefServiceInterface frefsvc = wsc.assignFileref(assignment);

			BinaryStreamServiceInterface binaryStream = wsc.openBinaryStream(frefsvc, StreamOpenModeType.WRITE);
			fis = new FileInputStream(midFilePath);

			byte[] buf = new byte[bufSize];
			int count;

			// The loop ends when read returns -1 at end of file. A non-empty buffer never makes
			// read return 0.
			for (count = fis.read(buf); count > 0; count = fis.read(buf)) {
				// Trims the buffer to the bytes actually read so a short last block carries no
				// stale bytes. For example, a 70,000-byte file is sent as 65,536 bytes and then
				// 4,464 bytes.
				byte[] buf2 = Arrays.copyOf(buf, count);
				binaryStream.writeBytes(buf2);
			}
		} catch (Exception e) {
			log.error("Failed while trying to copy mid-tier file [" + midFilePath + "] to server as [" + serverPath + "]");
			log.error(e);
			throw new StressException(e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception eatit) {
					// just closing the input stream, but won't throw an exception -- don't care
				}
			}
			wsc.destroy();
		}
		
		log.debug("Done copying mid-tier file " + midFilePath + " to server as " + serverPath);
	}

	/**
	 * Writes the text as UTF-8 to a temporary file and uploads it. The temporary file is deleted
	 * in finally whether or not the upload succeeded.
	 */
	public void copyTextToServerFile(String text, String serverDir, String serverFilename) {
		File midFile = null;
		try {
			midFile = File.createTempFile("textfile", "txt");
			Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(midFile), "utf-8"));
		    writer.write(text);
		    writer.flush();
		    writer.close();
		    copyMidTierFileToServer(midFile.getAbsolutePath(), serverDir, serverFilename);
		} catch (IOException e) {
			log.error("Failed while trying to copy text to server as [" + serverDir + "]");
			log.error(e);
			throw new StressException(e);
		} finally {
			if (midFile != null) {
				midFile.delete();
			}

		}
	}
	
	/**
	 * Both paths are escaped, and both streams are opened in one context, so the single destroy
	 * releases the read and write sides together.
	 */
	public void copyServerTierFileToServer(String sourceServerPath, String destServerPath) {
		
		sourceServerPath = getEscapedName(sourceServerPath);
		destServerPath = getEscapedName(destServerPath);
		
		log.debug("Copying server file " + sourceServerPath + " to server as " + destServerPath + " ...");

		WorkspaceContext wsc = getWorkspaceContext();

		try {
			AssignFileref sourceAssignment = new AssignFileref();
			sourceAssignment.setExternalFile(sourceServerPath);
			FilerefServiceInterface readFrefsvc = wsc.assignFileref(sourceAssignment);

			BinaryStreamServiceInterface readStream = wsc.openBinaryStream(readFrefsvc, StreamOpenModeType.READ); 

			AssignFileref destAssignment = new AssignFileref();
			destAssignment.setExternalFile(destServerPath);
			FilerefServiceInterface writeFrefsvc = wsc.assignFileref(destAssignment);

			BinaryStreamServiceInterface writeStream = wsc.openBinaryStream( writeFrefsvc, StreamOpenModeType.WRITE);

			ReadBytes rb = new ReadBytes();
			rb.setRequestedLength(64*1024);
			ReadBytesResponse response = readStream.readBytes(rb);
			byte[] data = response.getBinaryData();
			
			while (data != null && data.length > 0) {
				writeStream.writeBytes(data);
				response = readStream.readBytes(rb);
				data = response.getBinaryData();
			}

		} catch (Exception e) {
			throw new StressException(e);
		} finally {
			wsc.destroy();
		}

		log.debug("Done copying server file " + sourceServerPath + " to server as " + destServerPath);
	}

	/**
	 * Deletes through a fileref rather than a DeleteFile request. A failure propagates as
	 * StressException, and the "Done" message is logged only on success.
	 */
	public void deleteFile(String serverDir, String serverFilename) {
		String serverPath = getEscapedName(serverDir, serverFilename);

		log.debug("Deleting server file " + serverPath + " ...");

		WorkspaceContext wsc = getWorkspaceContext();
		try {
			AssignFileref assignment = new AssignFileref();
			assignment.setExternalFile(serverPath);
			FilerefServiceInterface frefsvc = wsc.assignFileref(assignment);
	
			wsc.deleteFile(frefsvc);
	
		} finally {
			wsc.destroy();
		}
		
		log.debug("Done deleting server file " + serverPath);
	}

	/**
	 * One context is shared across the whole recursive delete.
	 */
	public void deleteDirectory(String serverDir) {
		WorkspaceContext wsc = getWorkspaceContext();
		try {
			deleteDir(serverDir, wsc);
		} finally {
			wsc.destroy();
		}
	}

	/**
	 * A missing directory returns quietly. Children are deleted before the directory itself, depth
	 * first, so the directory is empty when its own delete request is sent.
	 */
	private void deleteDir(String directoryPath, WorkspaceContext wsc) {
		if (!wsc.doesFileExist(getEscapedName(directoryPath))) {
			return;
		}

		// delete all files inside it
		List<SASFile> files = getDirectoryContent(directoryPath, wsc);
		for (SASFile file : files) {
			if (file.getTypeCategory() == TypeCategoriesType.TYPE_CATEGORY_DIRECTORY) {
				// Child paths use the separator found in the parent path, not always '/'.
				String filePath = getChildPath(directoryPath, file.getFileName());
				deleteDir(filePath, wsc);
			} else {
				DeleteFile deleteFile = new DeleteFile();
				String filePath = getChildPath(directoryPath, file.getFileName());
				deleteFile.setPath(filePath);
				wsc.deleteFile(deleteFile, "services.serverfileaccessor.failed.to.delete.file.fmt.txt", filePath);
			}
		}

		// delete the dir itself
		DeleteFile deleteFile = new DeleteFile();
		deleteFile.setPath(directoryPath);
		wsc.deleteFile(deleteFile, "services.serverfileaccessor.failed.to.delete.empty.dir.fmt.txt", directoryPath);
	}
	
	private String getChildPath(String parentDir, String childObj) {
		return parentDir + getFileSeparator(parentDir) + childObj;
	}
	
	/**
	 * Any '/' in the parent selects '/'; otherwise a backslash is used. For example, "/srv/data"
	 * gives "/" and "C:\data" gives "\".
	 */
	private String getFileSeparator(String parentDir) {
		if (parentDir.indexOf('/') != -1) {
			return "/";
		}
		return "\\";
	}


	/**
	 * Returns only the immediate subdirectories of dir, not a recursive listing.
	 */
	public List<ServerDir> listDirectories(ServerDir dir) {
		WorkspaceContext wsc = getWorkspaceContext();
		try {
			List<SASFile> sasFiles = getDirectoryContent(dir.getPath(), wsc);
	
			List<ServerDir> subDirs = new ArrayList<ServerDir>();
			for (SASFile sasFile : sasFiles) {
				if (TypeCategoriesType.TYPE_CATEGORY_DIRECTORY.equals(sasFile.getTypeCategory())) {
					subDirs.add(createServerDir(dir, sasFile, wsc));
				}
			}
	
			if (log.isDebugEnabled()) {
				log.debug("Server subdirectories in directory " + dir.getPath() + " include: " + subDirs);
			}
			return subDirs;
		} finally {
			wsc.destroy();
		}
	}
	
	/**
	 * Recursively get all Directories (including the root Directories) and all Files.
	 * 
	 * @param requestedType What kind of items you want as a return value
	 */
	public List<ServerItem> listContents(AppDir appDir, ServerFileType requestedType, String... validExtensions) {
		// Walks the tree breadth first, using dirs as a queue. For workgroup-based dirs there is
		// one root per user workgroup whose directory exists; otherwise there is the single
		// configured path. Roots have no parent id. Their typeless surrogate path is the workgroup
		// name, or the last element of the configured path.
		List<ServerItem> allItems = new ArrayList<ServerItem>();

		WorkspaceContext wsc = getWorkspaceContext();

		try {
			List<ServerDir> dirs = new ArrayList<ServerDir>();
	
			if (appDir.isWorkGroupBasedDir()) {
				for (String wg : AccessControlService.accessControlService.getUserWorkgroups()) {
					String path = getPath(appDir, wg);
					// exists opens its own nested context, which on this thread is the same
					// context with its count raised and lowered again.
					if (exists(path)) {
						ServerDir dir = createServerDirObj(path, wg, null, wsc);
						dirs.add(dir);
						if (requestedType.is(ServerFileType.Directory)) {
							allItems.add(dir);
						}
					}
				}
			} else {
				String path = getPath(appDir, null);
				if (exists(path)) {
					String[] ppc = Utils.splitLastPathElement(path);
					String dirName = ppc[1];
					ServerDir dir = createServerDirObj(path, dirName, null, wsc);
					dirs.add(dir);
					if (requestedType.is(ServerFileType.Directory)) {
						allItems.add(dir);
					}
				}
			}
	
			// startIdx is the queue head. Subdirectories are appended to dirs while it is being
			// consumed, so the loop ends only when every directory found has been listed.
			int startIdx = 0;
	
			while (startIdx < dirs.size()) {
				ServerDir parent = dirs.get(startIdx++);
	
				List<SASFile> sasFiles = getDirectoryContent(parent.getPath(), wsc);
	
				for (SASFile sasFile : sasFiles) {
					if (TypeCategoriesType.TYPE_CATEGORY_DIRECTORY.equals(sasFile.getTypeCategory())) {
						ServerDir dir = createServerDir(parent, sasFile, wsc);
						dirs.add(dir);
						if (requestedType.is(ServerFileType.Directory)) {
							allItems.add(dir);
						}
					} else if (requestedType.is(ServerFileType.File)) {
						boolean add = true;
						
						// filter for specific extensions, if the caller so desires
						if (validExtensions.length > 0) {
							add = false;
							
							String name = sasFile.getFileName();
							int lastDot = name.lastIndexOf('.');
							if ((lastDot != -1) && ((lastDot + 1) < name.length())) {
								String extension = name.substring(lastDot + 1);
								for (String ext: validExtensions) {
									if (ext.equalsIgnoreCase(extension)) {
										add = true;
										break;
									}
								}
							}
						}
						if (add) {
							allItems.add(createServerFile(parent, sasFile, wsc));
						}
					}
				}
			}
		} finally {
			wsc.destroy();
		}

		return allItems;
	}
	
	/**
	 * Keeps only the first-level directories under the roots. This relies on listContents emitting
	 * every root before the walk starts, so each root id is already in rootIds when its children
	 * arrive. Deeper directories, whose parents are not roots, are skipped.
	 */
	public List<ServerDir> listDirectories(AppDir appDir) {
		List<ServerDir> out = new ArrayList<ServerDir>();
		
		Set<String> rootIds = new HashSet<String>();

		for (ServerItem item: listContents(appDir, ServerFileType.Directory)) {
			if (item.getParentId() == null) {
				rootIds.add(item.getId());
			} else if (rootIds.contains(item.getParentId())) {
				out.add((ServerDir) item);
			}
		}
		
		return out;
	}

	/**
	 * The server path uses the parent's separator, while the typeless surrogate path always uses
	 * '/'.
	 */
	private ServerDir createServerDir(ServerDir parentDir, SASFile sasFile, WorkspaceContext wsc) {
		char slash = getSlash(parentDir.getPath());
		return createServerDirObj(parentDir.getPath() + slash + sasFile.getFileName(), parentDir.getTypelessSurrogatePath() + '/' + sasFile.getFileName(), parentDir, wsc);
	}
	
	private ServerDir createServerDirObj(String path, String typelessSurrogatePath, ServerDir parent, WorkspaceContext wsc) {
		ServerDir dir = new ServerDir(path, typelessSurrogatePath);
		dir.setId(wsc.encodeBase64URLSafeString(typelessSurrogatePath));
		if (parent != null) {
			dir.setParentId(parent.getId());
		}
		return dir;
	}

	/**
	 * The file's path is set to its parent directory's server path, which getLocalCopy later
	 * passes as the server directory. The id encodes the parent's typeless surrogate path plus '/'
	 * and the file name.
	 */
	private ServerFile createServerFile(ServerDir parentDir, SASFile sasFile, WorkspaceContext wsc) {
		String typelessSurrogatePath = parentDir.getTypelessSurrogatePath() + '/' + sasFile.getFileName();
		String fileId = wsc.encodeBase64URLSafeString(typelessSurrogatePath);
		ServerFile serverFile = new ServerFile(fileId, sasFile.getFileName(), new Timestamp(sasFile.getModificationTime().getTimeInMillis()), sasFile.getSize().longValue());
		serverFile.setPath(parentDir.getPath());
		serverFile.setTypelessSurrogatePath(typelessSurrogatePath);
		serverFile.setParentId(parentDir.getId());
		return serverFile;
	}

	/**
	 * A null workgroup means "public". A workgroup-based dir is the workgroup's data dir plus its
	 * own separator and the enum constant's name; for example, data dir "/wg/sales" gives
	 * "/wg/sales/" followed by that name. Other dirs come from the app setting.
	 */
	public static String getPath(AppDir appDir, String wg) {
		if (wg == null) {
			wg = "public";
		}
		String path;
		if (appDir.isWorkGroupBasedDir()) {
			path = WorkGroupService.workGroupService.getWorkGroupDataDir(wg);
			char slash = getSlash(path);
			path = path + slash + appDir.name();
		} else {
			path = AppSettings.getPathSetting(appDir.getSettingName());
		}
		return path;
	}

	/**
	 * A null path defaults to '/'; otherwise the rule is the same as getFileSeparator.
	 */
	private static char getSlash(String path) {
		if (path == null) {
			return '/';
		} else {
			if (path.indexOf('/') != -1) {
				return '/';
			}
			return '\\';
		}
	}

	/**
	 * Joins a file name with '/' only when exactly one non-blank name is given. It then escapes
	 * '*', '[' and '?' unless a backslash already precedes them; for example, "/data/run*1"
	 * becomes "/data/run\*1", while "/data/run\*1" stays as it is. A null path gives null.
	 */
	private String getEscapedName(String path, String... fileName) {
		String result = null;
		
		if (path != null && fileName != null) {
			if (fileName.length == 1 && fileName[0] != null && !fileName[0].trim().isEmpty()) {
				path = path + '/' + fileName[0];
			}

			result = path.replaceAll("(?<!\\\\)\\*", "\\\\*");
			result = result.replaceAll("(?<!\\\\)\\[", "\\\\[");
			result = result.replaceAll("(?<!\\\\)\\?", "\\\\?");
		}
		
		return result;
	}

	/**
	 * Keeps every entry whose name is not CVS, ignoring case.
	 */
	static final class NotCVSDirectoryPredicate implements Predicate {
		public boolean evaluate(Object file) {
			return !("CVS".equalsIgnoreCase(((SASFile)file).getFileName())); 
		}
	}

}
