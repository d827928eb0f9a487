/*
 * Copies bytes between a fileref in a workspace session and local Java streams. Both directions
 * look up the fileref through the workspace's file service and open a binary stream in the needed
 * mode. They move data in 8192-byte chunks and destroy the remote stream once the loop ends.
 * Reading can stop early at a byte limit and reports whether it did; writing returns the number of
 * bytes sent.
 */
package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.mva.SasStreamHelper;
import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.ReadBytes;
import com.ralnoro.svcs.streaming.client.types.ReadBytesResponse;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.UseFileref;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Concrete implementation of the streaming helpers, in the context of a SAS
 * Workspace Server.
 * 
 */

public class WorkspaceStreamHelper implements SasStreamHelper<WorkspaceServiceInterface>
{
    /** logger */
    private Logger log = Logger.getLogger(WorkspaceStreamHelper.class);

    /**
     * Stream from SAS
     */
    @Override
    public boolean streamFromSas(RiskSession session, WorkspaceServiceInterface workspace,
        String fref, OutputStream stream, int maxLen)
        throws Exception
    {

        FileServiceInterface fileService = workspace.getFileService();
        UseFileref fileRef = new UseFileref();
        fileRef.setName(fref);
        FilerefServiceInterface file = fileService.useFileref(fileRef);
        BinaryStreamServiceInterface streamFromSas = null;

        try
        {
            streamFromSas = file.openBinaryStream(StreamOpenModeType.READ);
        }
        catch (Exception e)
        {
            // A failure to open is logged here and then rethrown unchanged, so the caller still
            // sees the original exception.
            log.error(e, e);
            throw e;
        }

        boolean truncationOccurred = false;
        // Each readBytes call asks for up to 8192 bytes; a null or empty reply marks the end of
        // the file.
        int requestedLength = 8192;
        ReadBytes readBytes = new ReadBytes();
        readBytes.setRequestedLength(requestedLength);

        int totalLen = 0;

        while (true)
        {
            ReadBytesResponse response = streamFromSas.readBytes(readBytes);
            byte[] bytes = response.getBinaryData();
            if (bytes == null || bytes.length == 0)
                break;

            // A maxLen of zero or less means no limit, and every chunk is written whole.
            if (maxLen <= 0)
                stream.write(bytes);

            else
            {
                // For example, with maxLen 10000, totalLen 8192 and another 8192-byte chunk, 16384
                // exceeds 10000. Only 1808 bytes are written and the method returns true.
                if ((totalLen + bytes.length) > maxLen)
                {
                    stream.write(bytes, 0, maxLen - totalLen);
                    truncationOccurred = true;
                    break;
                }
                else
                {
                    stream.write(bytes);
                    totalLen += bytes.length;
                }
            }

        }

        // The method returns true only when the byte limit cut the data short.
        streamFromSas.destroy();
        return truncationOccurred;
    }

    /**
     * Stream to SAS
     */
    @Override
    public int streamToSas(RiskSession session, WorkspaceServiceInterface workspace, String fref,
        InputStream instream)
        throws Exception
    {
        FileServiceInterface fileService = workspace.getFileService();
        UseFileref useFileref = new UseFileref();
        useFileref.setName(fref);
        FilerefServiceInterface file = fileService.useFileref(useFileref);
        BinaryStreamServiceInterface streamToSas = null;

        try
        {
            streamToSas = file.openBinaryStream(StreamOpenModeType.WRITE);
        }
        catch (Exception e)
        {
            log.error(e, e);
            throw e;
        }

        // allocate a 8K buffer for transferring the data
        byte[] bytes = new byte[8192];
        // The loop leaves through the break below once read returns -1 at the end of the input.
        boolean end = false;
        int totalStreamed = 0;

        do
        {
            int numRead = instream.read(bytes);

            if (numRead < 1)
                break;

            byte[] toWrite = bytes;
            // A short read writes only the bytes read; the loop goes on until the input ends.
            if (numRead < bytes.length)
            {
                // Copying keeps stale bytes left from an earlier, fuller read out of the write.
                // For example, a 100-byte read sends exactly 100 bytes, not 8192.
                toWrite = new byte[numRead];
                System.arraycopy(bytes, 0, toWrite, 0, numRead);
            }

            // The running count of bytes read is what the method returns.
            totalStreamed += numRead;

            streamToSas.writeBytes(toWrite);

        } while (!end);
        // The remote stream is destroyed only after every chunk has been written.
        streamToSas.destroy();

        return totalStreamed;
    }

}
