/*
 * Opens a read stream on a server file that is located by a base directory and a file name, using
 * the file service from the injected workspace handler. getInputStream joins the two names into a
 * full server path, assigns a fileref to it, opens a binary read stream and wraps it as a
 * java.io.InputStream. It keeps all three objects in fields. close then releases them in reverse
 * order, so every getInputStream call needs a matching close. The base dir and file name must be
 * set first, and a second getInputStream call overwrites the fields of the first.
 */
package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.scenariorepo.util.SASWorkspaceHandler;
import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.InputStream;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.DeassignFileref;
import com.ralnoro.svcs.workspace.client.types.FullName;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ServerFileInputFactory 
{
    private static final Log log = LogFactory.getLog(ServerFileInputFactory.class);

    private String _basedir;

    public String getBaseDir() {
        return _basedir;
    }

    public void setBaseDir(String basedir) {
        _basedir = basedir;
    }

    private String _fileName;

    public String getFileName() {
        return _fileName;
    }

    public void setFileName(String fileName) {
        _fileName = fileName;
    }


    /**
     * Set step by step in getInputStream and released by close; a field that is still null means
     * its step never ran, so close skips it.
     */
    private InputStream      sasInstr     = null;
    private BinaryStreamServiceInterface inStream     = null;
    private FilerefServiceInterface fileref = null;




    @Autowired
    private SASWorkspaceHandler _sasWorkspaceHandler;


    /**
     * A failure at any step is wrapped in an IOException, but fields already assigned keep their
     * values, so close can still release them.
     */
    public java.io.InputStream getInputStream() throws IOException {

        try {
            AssignFileref assignment = new AssignFileref();
            assignment.setExternalFile(getFullName());
            fileref = getFileService().assignFileref(assignment);
            inStream = fileref.openBinaryStream(StreamOpenModeType.READ);
            sasInstr = new InputStream(inStream);

            return sasInstr;
        }
        catch (Exception x) {
            throw new IOException(x);
        }
    }
    /**
     * Each release is guarded by a null check; the first exception ends the cleanup and is
     * discarded, so close never throws.
     */
    public void close() {
        try {
            if (sasInstr != null) {
                sasInstr.close();
            }
            if (inStream != null) {
                inStream.destroy();
            }
            if (fileref != null) {
                DeassignFileref deassignment = new DeassignFileref();
                // The fileref's name is read through the fileref object, so the deassign request
                // is built before that object is destroyed.
                deassignment.setName(fileref.getFilerefName());
                getFileService().deassignFileref(deassignment);
                fileref.destroy();
            }
        }
        catch (Exception ignore) {
        }
    }





    /**
     * The base dir becomes the parent name and the file name the short name; the file service
     * joins them into the server's full path.
     */
    protected String getFullName() throws Exception {
        FullName fullName = new FullName();
        fullName.setParentName(getBaseDir());
        fullName.setShortName(getFileName());

        return getFileService().fullName(fullName).getFullPath();
    }



    protected SASWorkspaceHandler getSASWorkspaceHandler() {
        return _sasWorkspaceHandler;
    }

    protected void setSASWorkspaceHandler(SASWorkspaceHandler w) {
        _sasWorkspaceHandler = w;
    }

    protected FileServiceInterface getFileService() throws Exception {
        // The service is fetched from the handler on every call, so the handler must be injected
        // or set before any file work.
        return getSASWorkspaceHandler().getFileService();
    }

}
