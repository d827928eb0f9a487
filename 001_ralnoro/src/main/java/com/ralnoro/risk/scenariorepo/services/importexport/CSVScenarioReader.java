package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.scenariorepo.util.SASWorkspaceHandler;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.SplitName;
import com.ralnoro.svcs.workspace.client.types.SplitNameResponse;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reads a CSV scenario file by converting it into a temporary WORK dataset and delegating row
 * access to a DatasetScenarioReader.
 */
public class CSVScenarioReader extends StreamScenarioReader
{
    @Autowired
    private SASWorkspaceHandler _sasWorkspaceHandler;
    private String _basedir;
    private String _fileName;
    private DatasetScenarioReader _datasetReader;

    @Override
    public SASWorkspaceHandler getSASWorkspaceHandler()
    {
        return _sasWorkspaceHandler;
    }

    public String getBaseDir()
    {
        return _basedir;
    }

    public void setBaseDir(String basedir)
    {
        _basedir = basedir;
    }

    public String getFileName()
    {
        return _fileName;
    }

    public void setFileName(String fileName)
    {
        _fileName = fileName;
    }

    /**
     * Lazily creates the dataset reader once and reuses it until close() clears it, so repeated
     * getResultSet calls share one open result set.
     */
    public DatasetScenarioReader getDatasetReader()
    {
        if (_datasetReader != null) {
            return _datasetReader;
        }
        _datasetReader = new DatasetScenarioReader();
        _datasetReader.setSASWorkspaceHandler(_sasWorkspaceHandler);
        return _datasetReader;
    }

    /**
     * Nulling the reader after closing lets a later getDatasetReader call build a fresh one
     * instead of reusing a closed instance.
     */
    public void close()
    {
        if (_datasetReader != null) {
            _datasetReader.close();
            _datasetReader = null;
        }
        if (getRemoveServerFileOnClose()) {
            deleteServerFile();
        }
    }


    // Uses super's implementation and additionally stores the base (parent)
    // directory of the temporary file.
    @Override
    protected String createTemporaryFile(InputStream is) throws Exception
    {
        String tempFileName = super.createTemporaryFile(is);
        SplitName split = new SplitName();
        split.setPath(tempFileName);
        // The parent directory is resolved by the workspace file service rather than parsed
        // locally, so the server's path rules apply.
        SplitNameResponse snr = getFileService().splitName(split);
        setBaseDir(snr.getParentName());
        return tempFileName;
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        final String tmpPath, tmpDSName;
        DatasetScenarioReader datasetReader = getDatasetReader();
        // If a result set is already open the CSV is not converted again; only the first call pays
        // for the conversion.
        if (datasetReader.isResultSetOpen()) {
            return datasetReader.getResultSet();
        }
        // CSV cannot be represented via ResultTable Records. Instead the CSV
        // has to be converted to a Dataset and then read in.
        final String tmpDSLibname = "WORK"; // temporary dataset
        tmpPath = getLibPath(tmpDSLibname); // temporary dataset's path
        // The dataset reader must know the WORK path and dataset name before conversion so its
        // later getResultSet finds the converted table.
        datasetReader.setBaseDir(tmpPath); // need the base directory this is in.
        // A freshly generated name keeps separate conversions from overwriting each other's WORK
        // dataset.
        tmpDSName = FileUtil.generate();   // temporary dataset name
        datasetReader.setDataSet(tmpDSName);  // have dataset reset dataset name
        try {
            // need full path of the CSV file
            FullName fullName = new FullName();
            fullName.setParentName(getBaseDir());
            fullName.setShortName(getFileName());
    		// The converter's infile statement needs an absolute path, so base directory and file
    		// name are joined by the file service.
    		String csvFileAbsolutePath = getSASWorkspaceHandler().getFileService().fullName(fullName).getFullPath();
    		// Convert the CSV file to a dataset
            CSVtoDatasetConverter converter = new CSVtoDatasetConverter(getSASWorkspaceHandler(),
                                                                        csvFileAbsolutePath,
                                                                        tmpDSLibname,
                                                                        tmpDSName);
            converter.convertToDataset();
        } catch (Exception e) {
            // Any conversion failure is wrapped so callers only see the SQLException that
            // getResultSet declares.
            throw new SQLException(e);
        }
        return datasetReader.getResultSet();
    }

    /**
     * Returns the location of a libname.
     * @param libname WORK, CSV libname.
     * @return libname path.
     */
    protected String getLibPath(String libname)
    {
        // The DirectoryUtil is always closed, even when getLibPath throws; a failure while closing
        // is swallowed so it cannot hide the result or the original error.
        DirectoryUtil dh = null;
        try {
            dh = new DirectoryUtil(getSASWorkspaceHandler());
            return dh.getLibPath(libname);
        } finally {
            try {
                if (dh != null) {
                    dh.close();
                }
            } catch (Exception e) {/* ignore */}
        }
    }

    @Override
    protected String getFullName() throws Exception
    {
        FullName fullName = new FullName();
        fullName.setParentName(getBaseDir());
        fullName.setShortName(getFileName());
        return getFileService().fullName(fullName).getFullPath();
    }

    // Renames the file using the stored base (parent) directory and file name.
    @Override
    protected String renameFile(String tempFileName) throws Exception
    {
        return renameFile(tempFileName, getBaseDir(), getFileName());
    }
}
