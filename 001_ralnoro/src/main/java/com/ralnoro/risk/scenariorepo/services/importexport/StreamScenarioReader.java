/*
 * Base for readers that move an incoming stream onto the server and can later delete the resulting
 * file. copyDatasetToServer first writes the whole stream into a TEMP fileref through
 * createTemporaryFile. It then passes that file's physical name to the subclass's
 * renameFile(String), which moves it to its final place; the three-argument renameFile is a helper
 * for that step. deleteServerFile removes the file at the path the subclass returns from
 * getFullName. Every file operation goes through the file service from the injected workspace
 * handler.
 */
package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.scenariorepo.util.SASWorkspaceHandler;
import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.DeassignFileref;
import com.ralnoro.svcs.workspace.client.types.DeleteFile;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.RenameFile;

import java.io.InputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class StreamScenarioReader extends ScenarioReader 
{
    private Logger log = null;


    @Autowired
    private SASWorkspaceHandler _sasWorkspaceHandler;


    protected SASWorkspaceHandler getSASWorkspaceHandler() {
        return _sasWorkspaceHandler;
    }

    protected void setSASWorkspaceHandler(SASWorkspaceHandler w) {
        _sasWorkspaceHandler = w;
    }


    /**
     * When set, the reader's close() removes the server file (deleteServerFile()).
     */
    private boolean _removeServerFileOnClose = false;
    
    public boolean getRemoveServerFileOnClose() {
        return _removeServerFileOnClose;
    }

    public void setRemoveServerFileOnClose(boolean b) {
        _removeServerFileOnClose = b;
    }



    public StreamScenarioReader() {
        // The logger is built from getClass(), so its category is the concrete subclass, not this
        // base class.
        log = Logger.getLogger(getClass());
    }


    /**
     * Derived classes must implement the following methods.
     * getFullName - returns fully qualified path to the file on the SAS server.
     *   renameFile - renames the temp file to its real name
     **/
    protected abstract String getFullName() throws Exception;
    /**
     * Receives the physical name returned by createTemporaryFile; copyDatasetToServer only logs
     * the returned path.
     */
    protected abstract String renameFile(String tempFileName) throws Exception;




    /**
     * Copies the stream to a temporary file on the server and renames it
     * to its final name.
     * 
     * @param is
     * @throws Exception
     */
    public void copyDatasetToServer(InputStream is) throws Exception 
    {
        String tempFileName = createTemporaryFile(is);
        log.trace("copyDatasetToServer: Created tempFileName " + tempFileName);
        
        // The rename needs the temp file's physical name, which exists only after the write has
        // finished, so these two steps cannot swap.
        String fullName = renameFile(tempFileName);

        log.trace("copyDatasetToServer: Done copying input to server as " + fullName);
    }
    
    



    /**
     * Writes the stream to a TEMP fileref on the server.
     * 
     * @param is
     * @return physical name of the temporary file
     * @throws Exception
     */
    protected String createTemporaryFile(InputStream is) throws Exception 
    {
        FilerefServiceInterface frefsvc      = null;
        BinaryStreamServiceInterface binaryStream = null;

        try 
        {
            FileServiceInterface fsvc          = getFileService();
            AssignFileref        assignment    = new AssignFileref();

            // With the TEMP device the server picks the file's location and name; the physical
            // name is read back once writing ends.
            assignment.setAccessMethodOrDevice("TEMP");

            frefsvc     = fsvc.assignFileref(assignment);
            binaryStream = frefsvc.openBinaryStream(StreamOpenModeType.WRITE);

            // Reads into a 64 KiB buffer and writes only the bytes read, trimmed by copyOf. For
            // example, when each read fills the buffer, a 100,000-byte stream is written as 65,536
            // and then 34,464 bytes.
            byte[] buf = new byte[ 64*1024];
            
            int    count = is.read(buf);

            // The loop ends when read returns -1 at end of stream; an empty stream writes nothing
            // but still produces a temp file name.
            while (count > 0) 
            {
                byte[] buf2 = Arrays.copyOf(buf, count);
                binaryStream.writeBytes(buf2);

                count = is.read(buf);
            }
            
            // The physical name is read through frefsvc, so it must be taken before the fileref is
            // deassigned and destroyed in the finally block.
            String tempFileName = frefsvc.getFileInfo().getPhysicalName();

            DeassignFileref deassignment = new DeassignFileref();
            deassignment.setName(tempFileName);

            fsvc.deassignFileref(deassignment);
            return tempFileName;
        }
        finally {
            // Runs on both success and failure; exceptions from each destroy are discarded so they
            // neither replace the original exception nor lose the returned name.
            if (binaryStream != null) {
                try {
                    binaryStream.destroy();
                }
                catch (Exception ignore) {
                }
            }
            if (frefsvc != null) {
                try {
                    frefsvc.destroy();
                }
                catch (Exception ignore) {
                }
            }
        }
    }




    /**
     * Renames the temporary file to targetFile in targetDir.
     * 
     * @param tempFileName
     * @param targetDir
     * @param targetFile
     * @return full path of the renamed file
     * @throws Exception
     */
    protected String renameFile(String tempFileName, String targetDir, String targetFile) throws Exception 
    {
        log.trace("renameFile: " + "tempFileName=" + tempFileName + " targetDir=" + targetDir + " targetFile=" + targetFile);

        FullName fullNameReq = new FullName();
        fullNameReq.setParentName(targetDir);
        fullNameReq.setShortName(targetFile);

        // The server builds the full path from directory and file name; that path is both the
        // rename target and the return value.
        String   fullName   = getFileService().fullName(fullNameReq).getFullPath();

        RenameFile renameFile = new RenameFile();
        renameFile.setOldPath(tempFileName);
        renameFile.setNewPath(fullName);
            
        // Errors from the rename propagate to the caller, so the temp file name is not reported as
        // renamed.
        getFileService().renameFile(renameFile);

        log.trace("renameFile: " + " success fullName=" + fullName);

        return fullName;
    }



    /**
     * Every failure, including one from getFullName, is logged rather than thrown; if getFullName
     * fails, the message shows a null path.
     */
    public void deleteServerFile() 
    {
        String serverPath = null;
        try {
            serverPath = getFullName();
            log.trace("Deleting server file " + serverPath + " ...");
            
            DeleteFile deleteFile = new DeleteFile();
            deleteFile.setPath(serverPath);

            FileServiceInterface fsvc = getFileService();
            fsvc.deleteFile(deleteFile);
        }
        catch (Exception e) {
            log.error("Problem deleting server file " + serverPath, e);
        }

    }




    protected FileServiceInterface getFileService() throws Exception
    {
        // The handler must be injected or set before any of the file operations above run.
        return getSASWorkspaceHandler().getFileService();
    }



}
