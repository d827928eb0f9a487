package com.ralnoro.risk.modimp.util;

import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.svcs.workspace.client.FilePermissionException;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.GeneralServiceExceptionHolder;
import com.ralnoro.svcs.workspace.client.types.FileOutputControlType;
import com.ralnoro.svcs.workspace.client.types.FilesInPathType;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.FullNameResponse;
import com.ralnoro.svcs.workspace.client.types.ListFilesResponse;
import com.ralnoro.svcs.workspace.client.types.MakeDirectory;
import com.ralnoro.svcs.workspace.client.types.MakeDirectoryResponse;
import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.StatementCallback;

/**
 * This is a thin wrapper around FileService. 
 */
public class DirectoryHelper {
    /**
     * Used by the static helpers; createDir looks up its own logger for the same class.
     */
    private static Logger logger = Logger.getLogger(DirectoryHelper.class);


    /** SAS dataset extension. */
    public static final String SAS_DATASET_FILENAME_EXTENSION = ".sas7bdat";

    /** PDF filename extension. */
    public static final String PDF_FILENAME_EXTENSION = ".pdf";


    /**
     * Creates subdir under parentDirPath unless it already exists and returns its full path.
     * 
     * @see #getSubDirPath(FileServiceInterface, String, String)
     */
    public static String createDir(FileServiceInterface fileService, String parentDirPath, String subdirName)
            throws GeneralServiceExceptionHolder, FilePermissionException {
        Logger log = Logger.getLogger(DirectoryHelper.class);
        try {
            // get full path for subdir
            FullName fn = new FullName();
            fn.setParentName(parentDirPath);
            fn.setShortName(subdirName);
            FullNameResponse targetPathResp = fileService.fullName(fn);
            String targetPath = targetPathResp.getFullPath();
            
            // Returning early on an existing path makes createDir idempotent, so calling it twice
            // with the same arguments does not fail.
            if( fileService.doesFileExist(targetPath) ) {
                return targetPath;
            }
            
            // dir does not exist, make one
            MakeDirectory dir = new MakeDirectory();
            dir.setDirectoryName(subdirName);
            dir.setParentDirectory(parentDirPath);
            MakeDirectoryResponse  makeDirectoryResponse = fileService.makeDirectory(dir);
            
            // The path given by the file service after it makes the directory, not the one worked
            // out above.
            return makeDirectoryResponse.getFullPath();
        } catch (GeneralServiceExceptionHolder g) {
            log.error("Failed createDir parentDirPath=>" + parentDirPath+ "< subdirName=>"+subdirName+"<" + g.getMessage(), g);
            throw g;
        } catch (FilePermissionException fpe) {
            log.error("Failed createDir parentDirPath=>" + parentDirPath+ "< subdirName=>"+subdirName+"<" + fpe.getMessage(), fpe);
            throw fpe;
        } catch (RuntimeException re) {
            log.error("Failed createDir parentDirPath=>" + parentDirPath+ "< subdirName=>"+subdirName+"<" + re.getMessage(), re);
            throw re;
        }
    }

    /**
     * Gets the full path for {@code parentDir} and all subdirectories specified in {@code pathElements}, in order. 
     * 
     *  Throws FileNotFoundException if any path element is not found
     */
    public static String getSubDirsPath(FileServiceInterface fileService, String parentDir, String... pathElements) throws FileNotFoundException {

        // The path elements are resolved one at a time, each under the one before, and each must
        // already exist. With no elements, parentDir itself is returned without checking.
        String path = parentDir;
        for (String pathElement : pathElements) {
            path = getSubDirPath(fileService, path, pathElement);
        }
        return path;
    }

    /**
     * Same as {@link #getSubDirPathString(FileServiceInterface, String, String)} but also check to see if result exists.
     * 
     * @param fileService
     * @param parentDir
     * @param subDir One string representing one subdir, e.g "portfolios". Do not use slash, eg DON'T pass "home/user/filename" 
     * @return the full path for subdirectory
     * @throws FileNotFoundException Throws FileNotFoundException if the path does not already exist
     */
    public static String getSubDirPath(FileServiceInterface fileService, String parentDir, String subDir) throws FileNotFoundException {

        // Only one path component is allowed here, because the lookup joins parent and short name.
        if (subDir.contains("/") || subDir.contains("\\")) {
            throw new IllegalArgumentException("Can't pass path as a subDir, use getSubDirsPath() for that");
        }

        String fullPath = getSubDirPathString(fileService, parentDir, subDir);

        try {
            if (!fileService.doesFileExist(fullPath)) {
                throw new FileNotFoundException(fullPath + " does not exist");
            }
            return fullPath;
        } catch (FilePermissionException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }


    /**
     * 
     * @param fileService
     * @param parentDir
     * @param subDir One component, no slashes
     * @return FileService full name for specified path
     * @throws FileNotFoundException if no such path
     */
    public static String getSubDirPathString(FileServiceInterface fileService, String parentDir, String subDir) throws FileNotFoundException {
        FullName fname = new FullName();
        fname.setParentName(parentDir);
        fname.setShortName(subDir);
        try {
            FullNameResponse resp = fileService.fullName(fname);
            String fullPath = resp.getFullPath();
            return fullPath;
        } catch (GeneralServiceExceptionHolder e) {
            // The message carries only the parent directory, not the subdirectory that was asked
            // for.
            throw new FileNotFoundException(parentDir);
        }
    }

    /**
     * @param parentDirName String the full name of the directory to fetch files
     * @return List<SASFiles> containing all files or empty list if no files are found
     */
    public static List<SASFile> getDirectoryContent(FileServiceInterface fileService, String parentDirName) throws Exception {
        // A constructed File is never null, so this block always runs; the File is used only for
        // the debug message.
        File parentDir = new File(parentDirName);
        List<SASFile> directoryContent = new ArrayList<SASFile>();
        if (parentDir != null) {
             
            String path = parentDirName;
            FilesInPathType listFilesInPath = new FilesInPathType();
            listFilesInPath.setPath(path);
            FileOutputControlType controlType = new FileOutputControlType();
            // Asks for names, sizes and modification times in the listing.
            controlType.setNames(true);
            controlType.setSizes(true);
            controlType.setModTimes(true);
            listFilesInPath.setOutputOptions(controlType);
            ListFilesResponse fileResponse = fileService.listFilesInPath(listFilesInPath);

            for (@SuppressWarnings("deprecation")
            SASFile file: fileResponse.getFiles()) {
                directoryContent.add(file);
            }

            //Filter out cvs nested subdirectory only for the Test_data dir.
            if (parentDirName.contains(DEV_TEST_DATA_DIR)) {
                CollectionUtils.filter(directoryContent, new NotCVSDirectoryPredicate());
            }
            
            logger.debug(String.format("Got %d entries in directory %s", directoryContent.size(), parentDir));
        }
        return directoryContent;
    }

    /** Fetches the list of SAS datasets in a given directory on SAS */
    @Nonnull
    public static List<String> getSASTables(@Nonnull final String path, @Nonnull JdbcTemplate jdbcTemplate) throws DataAccessException {
        // A fixed temporary libref: it is assigned to the path, its tables are listed, then it is
        // cleared.
        final String lib = "_emilib";

        try {
            List<String> tables = jdbcTemplate.execute(new StatementCallback<List<String>>() {
                @Override
                public List<String> doInStatement( Statement stmt ) throws SQLException, DataAccessException {
                    // The libname and the table listing must run on the same Statement, so the
                    // libref they use is the same one.
                    stmt.executeUpdate(JdbcUtil.createLibnameStatement(path, lib) );
                    return JdbcHelper.getTablesInLib(stmt, lib);
                }
            });
            logger.debug(String.format("Got %d tables: %s", tables.size(), tables));
            // Clears the libref, but only on success; if the listing throws, this line is skipped.
            jdbcTemplate.update(String.format("libname %s;", lib));
            return tables;
        } catch (DataAccessException e) {
            logger.error("Failed to retrieve sas tables for " + path, e);
            throw e;
        }
    }

    /** Gets the SAS dataset filename for a given table name, where tableName does not end in .sas7bdat */
    @Nonnull
    public static String getSasDatasetFileName(String name) {
        return name + SAS_DATASET_FILENAME_EXTENSION;
    }

    public static final String DEV_TEST_DATA_DIR = "test_data" ;
}
