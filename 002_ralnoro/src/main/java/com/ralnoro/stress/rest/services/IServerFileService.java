/*
 * Declares listing, lookup, copying and deletion of files and directories, addressed by ServerDir,
 * by AppSettings.AppDir or by plain directory and file name strings.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.ServerDir;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.ServerItem;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.List;

public interface IServerFileService {
    List<ServerFile> listFiles(ServerDir serverDir);
    List<ServerDir> listDirectories(ServerDir serverDir);
    List<ServerDir> listDirectories(AppSettings.AppDir appDir);
    /**
     * fileType is the ServerFileType nested type of ServerFileService in this package; inDirs is
     * varargs, so zero or more directory names may follow.
     */
    List<ServerItem> listContents(AppSettings.AppDir appDir, ServerFileService.ServerFileType fileType, String... inDirs);
    
    ServerFile getFile(String fileName, AppSettings.AppDir appDir);
    ServerItem getItem(String fileName, AppSettings.AppDir appDir);
    File getLocalCopy(String localDirPath, AppSettings.AppDir appDir) throws FileNotFoundException;
    boolean exists(String fileType, String... inDirNames);
    String createDirectory(String parentDir, String dirName);
    
    /**
     * Three overloads: this one returns a File, and the others return nothing and take either a
     * local directory or a workspace plus an OutputStream.
     */
    File copyServerTierFileToMidTier(String fileDir, String fileName);
	void copyServerTierFileToMidTier(String fileDir, String fileName, String localDir);
	void copyServerTierFileToMidTier(String fileDir, String fileName,
			WorkspaceServiceInterface workspace, OutputStream responseStream);
	void copyServerTierFileToServer(String fileFrom, String fileTo);
	void copyMidTierFileToServer(String fileDir, String fileName, String remoteDir);
	
	void copyTextToServerFile(String uploadDir, String textFileName, String text);
	void deleteFile(String fileDir, String fileName);
	void deleteDirectory(String fileDir);

}
