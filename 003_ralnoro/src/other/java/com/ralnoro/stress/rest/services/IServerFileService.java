/*
 * Declares file operations across the server tier and mid tier: listing files, directories or
 * mixed contents of an application directory type, resolving files and items by relative path,
 * making a local copy, checking existence, creating directories, copying files between tiers, and
 * deleting files and directories.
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
	public List<ServerFile> listFiles(ServerDir dir);
	public List<ServerDir> listDirectories(ServerDir dir);
	/**
	 * The return type selector is a type nested in ServerFileService, so this interface depends on
	 * that class; the extension varargs may be empty.
	 */
	public List<ServerItem> listContents(AppSettings.AppDir type, ServerFileService.ServerFileType returnType, String...fileExtensions);
	public ServerFile getFile(String relativeFolderPath, AppSettings.AppDir type);
	public ServerItem getItem(String relativePath, AppSettings.AppDir type);
	public File getLocalCopy(String fullServerPath, AppSettings.AppDir type) throws FileNotFoundException;
	public boolean exists(String path, String...relative);
	public String createDirectory(String containingFolder, String folder);
	public File copyServerTierFileToMidTier(String fullServerPath, String fileType);
	public void copyServerTierFileToMidTier(String fullServerPath, String filePath, String fileName);
	public void copyServerTierFileToMidTier(String server, String user, WorkspaceServiceInterface wsi, OutputStream out);
	public void copyServerTierFileToServer(String server, String user);
	public void copyMidTierFileToServer(String programFile, String file, String path);
	public void deleteFile(String fileName, String path);
	public void deleteDirectory(String dirName);

}
