// Stand-in for a compute server workspace: keeps submitted code with a log (in memory and in
// <root>/workspaces/<id>/workspace.log), keeps file references as files of that folder, sees the
// compute server's paths as paths under <root>, remembers the libraries assigned to such paths (WORK
// is the workspace's own folder), and holds no tables (its data connections and libraries refuse
// every read). It runs no code and invents no results; a call it does not hold fails with
// UnsupportedOperationException.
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
import com.ralnoro.svcs.workspace.client.types.FilesInPathType;
import com.ralnoro.svcs.workspace.client.types.FlushLogResponse;
import com.ralnoro.svcs.workspace.client.types.FlushLogType;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.FullNameResponse;
import com.ralnoro.svcs.saslog.client.types.LineTypeEnum;
import com.ralnoro.svcs.saslog.client.types.LogLineItem;
import com.ralnoro.svcs.saslog.client.types.LogLineItemList;
import com.ralnoro.svcs.saslog.client.types.LogListSegment;
import com.ralnoro.svcs.saslog.client.types.LogListingDeleteRequest;
import com.ralnoro.svcs.saslog.client.types.SASLogSummary;
import com.ralnoro.svcs.workspace.client.types.AssignLibrefType;
import com.ralnoro.svcs.workspace.client.types.DatasetList;
import com.ralnoro.svcs.workspace.client.types.DeassignLibrefType;
import com.ralnoro.svcs.workspace.client.types.DeleteFile;
import com.ralnoro.svcs.workspace.client.types.DeleteMember;
import com.ralnoro.svcs.workspace.client.types.LevelInfoResponseType;
import com.ralnoro.svcs.workspace.client.types.LevelInfoType;
import com.ralnoro.svcs.workspace.client.types.OpenDatasetType;
import com.ralnoro.svcs.workspace.client.types.RenameFile;
import com.ralnoro.svcs.workspace.client.types.SetAsync;
import com.ralnoro.svcs.workspace.client.types.SplitName;
import com.ralnoro.svcs.workspace.client.types.SplitNameResponse;
import com.ralnoro.svcs.workspace.client.types.SubmitLinesType;
import com.ralnoro.svcs.workspace.client.types.UseLibref;
import com.ralnoro.svcs.workspace.client.types.FlushLinesInputType;
import com.ralnoro.svcs.workspace.client.types.LanguageServiceEventsProfileType;
import com.ralnoro.svcs.workspace.client.types.LinesResponseType;
import com.ralnoro.svcs.workspace.client.types.ListFilesResponse;
import com.ralnoro.svcs.workspace.client.types.ListMembersOutputControlType;
import com.ralnoro.svcs.workspace.client.types.MakeDirectory;
import com.ralnoro.svcs.workspace.client.types.MakeDirectoryResponse;
import com.ralnoro.svcs.workspace.client.types.SASFile;
import com.ralnoro.svcs.workspace.client.types.SubmitType;
import com.ralnoro.svcs.workspace.client.types.TypeCategoriesType;
import com.ralnoro.svcs.workspace.client.types.UseFileref;
import com.ralnoro.svcs.workspace.client.types.WorkspaceInfo;
import com.ralnoro.svcs.streaming.client.TextStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.ArrayOfStringsType;
import com.ralnoro.svcs.streaming.client.types.ReadLines;
import com.ralnoro.svcs.streaming.client.types.ReadLinesResponse;
import com.ralnoro.svcs.streaming.client.types.TextStreamOpenMode;
import com.ralnoro.svcs.streaming.client.types.WriteLines;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalWorkspace {

  private final String id;
  private final File root;
  private final File folder;
  private final StringBuilder log = new StringBuilder();
  private int logRead;
  private final Map<String, FilerefServiceInterface> filerefs = new ConcurrentHashMap<String, FilerefServiceInterface>();
  private final Map<String, String> librefs = new ConcurrentHashMap<String, String>();
  private volatile boolean destroyed;
  private boolean async;
  private int tasks;
  /** The id and the log lines of the last submission (its task). */
  private String taskId;
  private List<String> taskLog = Collections.emptyList();

  private LocalWorkspace(String id, File root) {
    this.id = id;
    this.root = root;
    this.folder = new File(new File(root, "workspaces"), id);
    librefs.put("WORK", "/workspaces/" + id);
  }

  /**
   * A new workspace.
   *
   * @param root the folder that holds the compute server's files and the workspaces' folders.
   */
  public static WorkspaceServiceInterface open(String id, File root) {
    LocalWorkspace workspace = new LocalWorkspace(id, root);
    return serve(WorkspaceServiceInterface.class, workspace.new Workspace());
  }

  /** The interface over the target's public method of the same name and parameters. */
  private static <T> T serve(final Class<T> type, final Object target) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
      Method held;
      try {
        held = target.getClass().getMethod(method.getName(), method.getParameterTypes());
      } catch (NoSuchMethodException e) {
        throw new UnsupportedOperationException(
            type.getSimpleName() + "." + method.getName() + " is not held by the compute server stand-in");
      }
      try {
        return held.invoke(target, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }));
  }

  private void checkAlive() {
    if (destroyed) {
      throw new ObjectDoesntExistException("Workspace " + id + " has been destroyed");
    }
  }

  private File local(String serverPath) {
    return new File(root, serverPath);
  }

  /** The workspace and its services. */
  public class Workspace {

    public LanguageServiceInterface getLanguageService(LanguageServiceEventsProfileType events) {
      checkAlive();
      return serve(LanguageServiceInterface.class, new Language());
    }

    public FileServiceInterface getFileService() {
      checkAlive();
      return serve(FileServiceInterface.class, new FileService());
    }

    public DataServiceInterface getDataService(DataServiceEventsProfileType events) {
      checkAlive();
      return serve(DataServiceInterface.class, new DataService());
    }

    public WorkspaceInfo getInfo() {
      checkAlive();
      return new WorkspaceInfo(id);
    }

    public String destroy() {
      destroyed = true;
      return id;
    }

    @Override
    public String toString() {
      return "LocalWorkspace[" + id + "]";
    }
  }

  /** Keeps submitted code with a log; nothing runs it. */
  public class Language {

    public void submit(SubmitType code) throws IOException {
      keep(code.getSourceLine());
    }

    public void submitLines(SubmitLinesType lines) throws GeneralServiceExceptionHolder {
      try {
        keep(String.join("\n", lines.getSourceLine()));
      } catch (IOException e) {
        throw new GeneralServiceExceptionHolder(e.getMessage(), e);
      }
    }

    /** Keeps the code with the log, as the log of a task of its own. */
    private void keep(String code) throws IOException {
      checkAlive();
      String entry = "NOTE: Code kept by the compute server stand-in, not run:\n" + code + "\n";
      synchronized (log) {
        log.append(entry);
        taskId = id + "-" + (++tasks);
        taskLog = Arrays.asList(entry.substring(0, entry.length() - 1).split("\n", -1));
      }
      folder.mkdirs();
      Files.write(new File(folder, "workspace.log").toPath(), entry.getBytes(StandardCharsets.UTF_8),
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    public boolean getAsync() {
      return async;
    }

    public void setAsync(SetAsync request) {
      async = request.isAsync();
    }

    /** The last task's log: its lines; nothing ran, so it holds no errors or warnings. */
    public SASLogSummary getSASLogSummary() {
      synchronized (log) {
        SASLogSummary summary = new SASLogSummary();
        summary.setTaskID(taskId);
        summary.setNumLogLines(taskLog.size());
        return summary;
      }
    }

    /** The requested lines of the task's log (the first is line 1): the note, then the code kept. */
    public LogLineItemList getSASLogSegment(LogListSegment segment) throws GeneralServiceExceptionHolder {
      synchronized (log) {
        if (segment.getTaskID() == null || !segment.getTaskID().equals(taskId)) {
          throw new GeneralServiceExceptionHolder("No log of task " + segment.getTaskID() + " in workspace " + id);
        }
        LogLineItemList items = new LogLineItemList();
        int end = Math.min(taskLog.size(), segment.getStartLine() - 1 + segment.getLineCount());
        for (int line = Math.max(1, segment.getStartLine()); line <= end; line++) {
          LogLineItem item = new LogLineItem();
          item.setLineNumber(line);
          item.setLine(taskLog.get(line - 1));
          item.setLineType(line == 1 ? LineTypeEnum.NOTE : LineTypeEnum.SOURCE);
          items.getItems().add(item);
        }
        return items;
      }
    }

    /** Forgets the task's log (the workspace log keeps it). */
    public void deleteSASLogListing(LogListingDeleteRequest request) {
      synchronized (log) {
        if (request.getTaskID() != null && request.getTaskID().equals(taskId) && request.isDeleteLog()) {
          taskId = null;
          taskLog = Collections.emptyList();
        }
      }
    }

    /** The log not yet read, at most the requested number of characters; empty at the end. */
    public FlushLogResponse flushLog(FlushLogType request) {
      synchronized (log) {
        int end = log.length();
        if (request.getNumCharsRequested() != null) {
          end = Math.min(end, logRead + request.getNumCharsRequested().intValue());
        }
        FlushLogResponse response = new FlushLogResponse();
        response.setLogBuffer(log.substring(logRead, end));
        logRead = end;
        return response;
      }
    }

    public void reset() {
    }

    /** Kept as asked; the stand-in writes its log as it goes. */
    public void setFlushLogPerStep(boolean flushLogPerStep) {
      checkAlive();
    }

    /** The stand-in runs nothing, so a submission reports no events. */
    public com.ralnoro.svcs.workspace.client.types.LanguageWorkspaceEventList getLanguageEvents() {
      checkAlive();
      return new com.ralnoro.svcs.workspace.client.types.LanguageWorkspaceEventList();
    }

    /** The lines of the log not yet read, at most the requested number, each a NOTE; none at the end. */
    public LinesResponseType flushLogLines(FlushLinesInputType request) {
      synchronized (log) {
        LinesResponseType response = new LinesResponseType();
        int max = request.getNumLinesRequested() == null ? Integer.MAX_VALUE : request.getNumLinesRequested().intValue();
        while (logRead < log.length() && response.getLines().getLogLine().size() < max) {
          int end = log.indexOf("\n", logRead);
          end = end < 0 ? log.length() : end;
          response.getLines().getLogLine().add(log.substring(logRead, end));
          response.getLineTypes().getLineType().add(LineTypeEnum.NOTE);
          logRead = Math.min(log.length(), end + 1);
        }
        return response;
      }
    }
  }

  /** File references and the compute server's paths, as files under the root folder. */
  public class FileService {

    /**
     * A file reference under the requested name (else a name of its own): to the external file, a
     * compute server path, else to a file of the workspace's folder.
     */
    public FilerefServiceInterface assignFileref(AssignFileref request) {
      checkAlive();
      String name = request.getRequestedName();
      if (name == null || name.trim().isEmpty()) {
        name = "F" + (filerefs.size() + 1);
      }
      String path = request.getExternalFile() != null ? request.getExternalFile() : "/workspaces/" + id + "/" + name;
      FilerefServiceInterface fileref = serve(FilerefServiceInterface.class, new Fileref(name, path, local(path)));
      filerefs.put(name.toUpperCase(), fileref);
      return fileref;
    }

    public FilerefServiceInterface useFileref(UseFileref request) {
      checkAlive();
      FilerefServiceInterface fileref = filerefs.get(request.getName().toUpperCase());
      if (fileref == null) {
        throw new IllegalArgumentException("No file reference " + request.getName() + " in workspace " + id);
      }
      return fileref;
    }

    public void deassignFileref(DeassignFileref request) {
      filerefs.remove(request.getName().toUpperCase());
    }

    public FullNameResponse fullName(FullName request) {
      FullNameResponse response = new FullNameResponse();
      response.setFullPath(new File(request.getParentName(), request.getShortName()).getPath());
      return response;
    }

    public boolean doesFileExist(String path) {
      return local(path).exists();
    }

    public SplitNameResponse splitName(SplitName request) {
      File path = new File(request.getPath());
      SplitNameResponse response = new SplitNameResponse();
      response.setParentName(path.getParent());
      response.setShortName(path.getName());
      return response;
    }

    /** Deletes a file or an empty folder. */
    public void deleteFile(DeleteFile request) throws GeneralServiceExceptionHolder {
      try {
        Files.delete(local(request.getPath()).toPath());
      } catch (IOException e) {
        throw new GeneralServiceExceptionHolder("Cannot delete " + request.getPath() + ": " + e, e);
      }
    }

    /** Moves the file, replacing a file of the new path (as the system's rename does). */
    public void renameFile(RenameFile request) throws GeneralServiceExceptionHolder {
      try {
        Files.move(local(request.getOldPath()).toPath(), local(request.getNewPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        throw new GeneralServiceExceptionHolder("Cannot rename " + request.getOldPath() + " to " + request.getNewPath() + ": " + e, e);
      }
    }

    public MakeDirectoryResponse makeDirectory(MakeDirectory request) throws FilePermissionException {
      String path = new File(request.getParentDirectory(), request.getDirectoryName()).getPath();
      if (!local(path).isDirectory() && !local(path).mkdirs()) {
        throw new FilePermissionException("Cannot make the folder " + path);
      }
      MakeDirectoryResponse response = new MakeDirectoryResponse();
      response.setFullPath(path);
      return response;
    }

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
            : file.getName().endsWith(".sas7bdat") ? TypeCategoriesType.TYPE_CATEGORY_SAS_TYPE
            : TypeCategoriesType.TYPE_CATEGORY_FILE);
        entry.setTypeName(file.isDirectory() ? "Directory" : "File");
        entry.setSize(file.length());
        entry.setModTime(file.lastModified());
        response.getFiles().add(entry);
      }
      return response;
    }

    public void destroy() {
    }
  }

  /** Libraries of the compute server's paths; no tables are held: data connections refuse every statement. */
  public class DataService {

    public DataConnectionServiceInterface createDataConnection(CreateDataConnection request) {
      checkAlive();
      return () -> { };
    }

    public LibrefServiceInterface assignLibref(AssignLibrefType request) {
      checkAlive();
      librefs.put(request.getLibrefName().toUpperCase(), request.getPath());
      return serve(LibrefServiceInterface.class, new Libref(request.getPath()));
    }

    public void deassignLibref(DeassignLibrefType request) {
      librefs.remove(request.getLibrefName().toUpperCase());
    }

    public LibrefServiceInterface useLibref(UseLibref request) throws GeneralServiceExceptionHolder {
      checkAlive();
      String path = librefs.get(request.getLibrefName().toUpperCase());
      if (path == null) {
        throw new GeneralServiceExceptionHolder("No library " + request.getLibrefName() + " in workspace " + id);
      }
      return serve(LibrefServiceInterface.class, new Libref(path));
    }

    public List<String> listLibrefs() {
      return new ArrayList<String>(librefs.keySet());
    }

    /** The stand-in runs nothing, so the session holds no macro variables. */
    public com.ralnoro.svcs.workspace.client.types.GetOutputVariablesResponse getOutputVariables(java.util.List<String> names) {
      checkAlive();
      return new com.ralnoro.svcs.workspace.client.types.GetOutputVariablesResponse();
    }

    public void destroy() {
    }
  }

  /** A library: its path; it holds no tables. */
  public static class Libref {

    private final String path;

    Libref(String path) {
      this.path = path;
    }

    public LevelInfoResponseType levelInfo(LevelInfoType request) {
      ArrayOfStringsType paths = new ArrayOfStringsType();
      paths.setItem(Collections.singletonList(path));
      LevelInfoResponseType response = new LevelInfoResponseType();
      response.setPhysicalName(paths);
      return response;
    }

    public DatasetList listDatasets() {
      return new DatasetList();
    }

    public DatasetServiceInterface openDataset(OpenDatasetType request) throws GeneralServiceExceptionHolder {
      throw new GeneralServiceExceptionHolder("The compute server stand-in holds no tables");
    }

    public void deleteMember(DeleteMember request) throws GeneralServiceExceptionHolder {
      throw new GeneralServiceExceptionHolder("The compute server stand-in holds no tables");
    }

    public void destroy() {
    }
  }

  /** A file reference: its path on the compute server; reads and writes its local file. */
  public static class Fileref {

    private final String name;
    private final String path;
    private final File file;

    Fileref(String name, String path, File file) {
      this.name = name;
      this.path = path;
      this.file = file;
    }

    public String getFilerefName() {
      return name;
    }

    public FileInfo getFileInfo() {
      FileInfo info = new FileInfo();
      info.setStatus(new FileInfoStatus(file.exists() ? FileInfoStatusType.FILE_EXISTS : FileInfoStatusType.NO_FILE));
      info.setPhysicalName(path);
      info.setFilesize(file.length());
      info.setModified(file.lastModified());
      return info;
    }

    public FilerefInfo getInfo() {
      FilerefInfo filerefInfo = new FilerefInfo();
      filerefInfo.setFileInfo(getFileInfo());
      return filerefInfo;
    }

    /** The names of the directory's members. */
    public Object listMembers(ListMembersOutputControlType control) throws IOException {
      String[] names = file.list();
      if (names == null) {
        throw new IOException("Cannot read the directory " + name);
      }
      return Arrays.asList(names);
    }

    public BinaryStreamServiceInterface openBinaryStream(StreamOpenModeType mode) throws GeneralServiceExceptionHolder {
      try {
        if (mode == StreamOpenModeType.READ) {
          return serve(BinaryStreamServiceInterface.class, new Stream(new FileInputStream(file), null));
        }
        file.getParentFile().mkdirs();
        return serve(BinaryStreamServiceInterface.class, new Stream(null, new FileOutputStream(file)));
      } catch (IOException e) {
        throw new GeneralServiceExceptionHolder(e.getMessage(), e);
      }
    }

    /** Lines of the file as UTF-8 text: read, or written from its start. */
    public TextStreamServiceInterface openTextStream(TextStreamOpenMode mode) throws IOException {
      if (mode.getOpenMode() == StreamOpenModeType.READ) {
        return serve(TextStreamServiceInterface.class, new TextStream(
            new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)), null));
      }
      file.getParentFile().mkdirs();
      return serve(TextStreamServiceInterface.class, new TextStream(null,
          new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))));
    }

    public void deleteFile() throws IOException {
      Files.deleteIfExists(file.toPath());
    }

    public void destroy() {
    }
  }

  /** A text stream on a file, open for reading or for writing lines. */
  public static class TextStream {

    private final BufferedReader in;
    private final BufferedWriter out;

    TextStream(BufferedReader in, BufferedWriter out) {
      this.in = in;
      this.out = out;
    }

    /** Up to the requested number of lines; none at the end. */
    public ReadLinesResponse readLines(ReadLines request) throws IOException {
      List<String> lines = new ArrayList<String>();
      String line;
      while (lines.size() < request.getNumLinesRequested() && (line = in.readLine()) != null) {
        lines.add(line);
      }
      ArrayOfStringsType text = new ArrayOfStringsType();
      text.setItem(lines);
      ReadLinesResponse response = new ReadLinesResponse();
      response.setTextLines(text);
      return response;
    }

    public void writeLines(WriteLines request) throws IOException {
      for (String line : request.getTextLines().getItem()) {
        out.write(line);
        out.newLine();
      }
    }

    public void destroy() throws IOException {
      if (in != null) {
        in.close();
      } else {
        out.close();
      }
    }
  }

  /** A binary stream on a file, open for reading or for writing. */
  public static class Stream {

    private final InputStream in;
    private final OutputStream out;

    Stream(InputStream in, OutputStream out) {
      this.in = in;
      this.out = out;
    }

    public ReadBytesResponse readBytes(ReadBytes request) throws IOException {
      byte[] buffer = new byte[request.getRequestedLength()];
      int n = in.read(buffer);
      ReadBytesResponse response = new ReadBytesResponse();
      response.setBinaryData(n < 0 ? new byte[0] : Arrays.copyOf(buffer, n));
      return response;
    }

    public void writeBytes(byte[] bytes) throws IOException {
      out.write(bytes);
    }

    public void destroy() throws IOException {
      if (in != null) {
        in.close();
      } else {
        out.close();
      }
    }
  }
}
