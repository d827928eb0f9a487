// Stand-in for a compute server workspace: keeps submitted code with a log (in memory and in
// <root>/workspaces/<id>/workspace.log), keeps file references as files of that folder, sees the
// compute server's paths as paths under <root>, and holds no tables (its data connections refuse
// every statement). It runs no code and invents no results.
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.remoting.httpinvoker.stateful.ObjectDoesntExistException;
import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.ReadBytes;
import com.ralnoro.svcs.streaming.client.types.ReadBytesResponse;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.CreateDataConnection;
import com.ralnoro.svcs.workspace.client.types.DataServiceEventsProfileType;
import com.ralnoro.svcs.workspace.client.types.DeassignFileref;
import com.ralnoro.svcs.workspace.client.types.FileInfo;
import com.ralnoro.svcs.workspace.client.types.FileInfoStatus;
import com.ralnoro.svcs.workspace.client.types.FileInfoStatusType;
import com.ralnoro.svcs.workspace.client.types.FilerefInfo;
import com.ralnoro.svcs.workspace.client.types.FlushLogResponse;
import com.ralnoro.svcs.workspace.client.types.FilesInPathType;
import com.ralnoro.svcs.workspace.client.types.FlushLogType;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.FullNameResponse;
import com.ralnoro.svcs.workspace.client.types.LanguageServiceEventsProfileType;
import com.ralnoro.svcs.workspace.client.types.ListMembersOutputControlType;
import com.ralnoro.svcs.workspace.client.types.ListFilesResponse;
import com.ralnoro.svcs.workspace.client.types.MakeDirectory;
import com.ralnoro.svcs.workspace.client.types.MakeDirectoryResponse;
import com.ralnoro.svcs.workspace.client.types.SASFile;
import com.ralnoro.svcs.workspace.client.types.SubmitType;
import com.ralnoro.svcs.workspace.client.types.TypeCategoriesType;
import com.ralnoro.svcs.workspace.client.types.UseFileref;
import com.ralnoro.svcs.workspace.client.types.WorkspaceInfo;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalWorkspace
    implements WorkspaceServiceInterface, LanguageServiceInterface, FileServiceInterface, DataServiceInterface {

  private final String id;
  private final File root;
  private final File folder;
  private final StringBuilder log = new StringBuilder();
  private int logRead;
  private final Map<String, Fileref> filerefs = new ConcurrentHashMap<String, Fileref>();
  private volatile boolean destroyed;

  /** @param root the folder that holds the compute server's files and the workspaces' folders. */
  public LocalWorkspace(String id, File root) {
    this.id = id;
    this.root = root;
    this.folder = new File(new File(root, "workspaces"), id);
  }

  private File local(String serverPath) {
    return new File(root, serverPath);
  }

  private void checkAlive() {
    if (destroyed) {
      throw new ObjectDoesntExistException("Workspace " + id + " has been destroyed");
    }
  }

  @Override
  public LanguageServiceInterface getLanguageService(LanguageServiceEventsProfileType events) {
    checkAlive();
    return this;
  }

  @Override
  public FileServiceInterface getFileService() {
    checkAlive();
    return this;
  }

  @Override
  public DataServiceInterface getDataService(DataServiceEventsProfileType events) {
    checkAlive();
    return this;
  }

  @Override
  public WorkspaceInfo getInfo() {
    checkAlive();
    return new WorkspaceInfo(id);
  }

  @Override
  public String destroy() {
    destroyed = true;
    return id;
  }

  /** Keeps the code with a note in the log; nothing runs it. */
  @Override
  public synchronized void submit(SubmitType code) throws IOException {
    checkAlive();
    String entry = "NOTE: Code kept by the compute server stand-in, not run:\n" + code.getSourceLine() + "\n";
    log.append(entry);
    folder.mkdirs();
    Files.write(new File(folder, "workspace.log").toPath(), entry.getBytes(StandardCharsets.UTF_8),
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  /** The log not yet read, at most the requested number of characters; empty at the end. */
  @Override
  public synchronized FlushLogResponse flushLog(FlushLogType request) {
    int end = log.length();
    if (request.getNumCharsRequested() != null) {
      end = Math.min(end, logRead + request.getNumCharsRequested().intValue());
    }
    FlushLogResponse response = new FlushLogResponse();
    response.setLogBuffer(log.substring(logRead, end));
    logRead = end;
    return response;
  }

  @Override
  public void reset() {
  }

  /**
   * A file reference under the requested name (else a name of its own): to the external file, a
   * compute server path, else to a file of the workspace's folder.
   */
  @Override
  public FilerefServiceInterface assignFileref(AssignFileref request) {
    checkAlive();
    String name = request.getRequestedName();
    if (name == null || name.trim().isEmpty()) {
      name = "F" + (filerefs.size() + 1);
    }
    File file = request.getExternalFile() != null ? local(request.getExternalFile()) : new File(folder, name);
    Fileref fileref = new Fileref(name, file);
    filerefs.put(name.toUpperCase(), fileref);
    return fileref;
  }

  @Override
  public void deassignFileref(DeassignFileref request) {
    filerefs.remove(request.getName().toUpperCase());
  }

  @Override
  public FilerefServiceInterface useFileref(UseFileref request) {
    checkAlive();
    Fileref fileref = filerefs.get(request.getName().toUpperCase());
    if (fileref == null) {
      throw new IllegalArgumentException("No file reference " + request.getName() + " in workspace " + id);
    }
    return fileref;
  }

  @Override
  public FullNameResponse fullName(FullName request) {
    FullNameResponse response = new FullNameResponse();
    response.setFullPath(new File(request.getParentName(), request.getShortName()).getPath());
    return response;
  }

  @Override
  public boolean doesFileExist(String path) {
    return local(path).exists();
  }

  @Override
  public MakeDirectoryResponse makeDirectory(MakeDirectory request) throws FilePermissionException {
    String path = new File(request.getParentDirectory(), request.getDirectoryName()).getPath();
    if (!local(path).isDirectory() && !local(path).mkdirs()) {
      throw new FilePermissionException("Cannot make the folder " + path);
    }
    MakeDirectoryResponse response = new MakeDirectoryResponse();
    response.setFullPath(path);
    return response;
  }

  @Override
  public ListFilesResponse listFilesInPath(FilesInPathType request) throws GeneralServiceExceptionHolder {
    File[] files = local(request.getPath()).listFiles();
    if (files == null) {
      throw new GeneralServiceExceptionHolder("No folder " + request.getPath());
    }
    ListFilesResponse response = new ListFilesResponse();
    for (File file : files) {
      SASFile entry = new SASFile();
      entry.setFileName(file.getName());
      entry.setTypeCategory(file.isDirectory() ? TypeCategoriesType.TYPE_CATEGORY_DIRECTORY
          : TypeCategoriesType.TYPE_CATEGORY_FILE);
      response.getFiles().add(entry);
    }
    return response;
  }

  @Override
  public DataConnectionServiceInterface createDataConnection(CreateDataConnection request) {
    checkAlive();
    return () -> { };
  }

  /** A file reference: reads and writes its file. */
  public static class Fileref implements FilerefServiceInterface {

    private final String name;
    private final File file;

    Fileref(String name, File file) {
      this.name = name;
      this.file = file;
    }

    @Override
    public String getFilerefName() {
      return name;
    }

    @Override
    public FilerefInfo getInfo() {
      FileInfo info = new FileInfo();
      info.setStatus(new FileInfoStatus(file.exists() ? FileInfoStatusType.FILE_EXISTS : FileInfoStatusType.NO_FILE));
      FilerefInfo filerefInfo = new FilerefInfo();
      filerefInfo.setFileInfo(info);
      return filerefInfo;
    }

    /** The names of the directory's members. */
    @Override
    public Object listMembers(ListMembersOutputControlType control) throws IOException {
      String[] names = file.list();
      if (names == null) {
        throw new IOException("Cannot read the directory " + name);
      }
      return Arrays.asList(names);
    }

    @Override
    public BinaryStreamServiceInterface openBinaryStream(StreamOpenModeType mode) throws IOException {
      if (mode == StreamOpenModeType.READ) {
        return new Stream(new FileInputStream(file), null);
      }
      file.getParentFile().mkdirs();
      return new Stream(null, new FileOutputStream(file));
    }
  }

  /** A binary stream on a file, open for reading or for writing. */
  static class Stream implements BinaryStreamServiceInterface {

    private final InputStream in;
    private final OutputStream out;

    Stream(InputStream in, OutputStream out) {
      this.in = in;
      this.out = out;
    }

    @Override
    public ReadBytesResponse readBytes(ReadBytes request) throws IOException {
      byte[] buffer = new byte[request.getRequestedLength()];
      int n = in.read(buffer);
      ReadBytesResponse response = new ReadBytesResponse();
      response.setBinaryData(n < 0 ? new byte[0] : Arrays.copyOf(buffer, n));
      return response;
    }

    @Override
    public void writeBytes(byte[] bytes) throws IOException {
      out.write(bytes);
    }

    @Override
    public void destroy() throws IOException {
      if (in != null) {
        in.close();
      } else {
        out.close();
      }
    }
  }
}
