package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.scenariorepo.api.ServerLocationType;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.risk.scenariorepo.services.IScenarioRepoService;
import com.ralnoro.risk.scenariorepo.util.SASWorkspaceHandler;
import com.ralnoro.svcs.streaming.client.TextStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.ArrayOfStringsType;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.streaming.client.types.TextStreamOpenMode;
import com.ralnoro.svcs.streaming.client.types.WriteLines;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.DeassignFileref;
import com.ralnoro.svcs.workspace.client.types.FullName;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Base/abstract class for repository scenario writers which write scenarios 
 * out as CSV lines into a file on the SAS server.
 */
public abstract class AbstractCSVScenWriteHelper extends ScenarioWriterHelper
{
    /**
     * Constructs a CSV scenario writer helper
     * @param scenarioService The scenario service to read values from
     */
    public AbstractCSVScenWriteHelper(IScenarioRepoService scenarioService, ExportReport targetReport)
    {
        super(scenarioService, targetReport);
    }

    /**
     * Constructs a CSV scenario writer helper
     * @param scenarioService The scenario service to read values from
     */
    public AbstractCSVScenWriteHelper(IScenarioRepoService scenarioService, SASWorkspaceHandler workspaceHandler, ExportReport targetReport)
    {
        super(scenarioService, targetReport);
        _workspaceHandler = workspaceHandler;
    }

    /**
     * Kept for callers of getCSVLines; the writers below fill getLines instead.
     */
    protected List<String> csvLines = new ArrayList<String>();

    /**
     * Return the CSV data lines for this helper.
     * 
     * @return List<String> lines collected from this helper.
     */
    public List<String> getCSVLines()
    {
        return this.csvLines;
    }

    /**
     * Lines written to the file, heading line first, in the order they were added.
     */
    private List<String>_lines = new ArrayList<String>();
    /**
     * Get the lines.
     * @return list of strings.
     */
    protected List <String>getLines(){return _lines;}

    
   private boolean _writeColumnHeading =  true;

    /**
     * Indicate if the column heading should be written in the export file.
     * 
     * @return <code>true</code> if the column heading is written.
     */
    public boolean isWriteColumnHeading()
    {
        return _writeColumnHeading;
    }

    /**
     * Set the option to indicate if the column heading should be written in the export file.
     * 
     * @param h boolean value indicating the option. Default is <code>true</code>.
     */
    public void setWriteColumnHeading(boolean h)
    {
        _writeColumnHeading = h;
    }

    /**
     * The row being built; writers append fields and reset it to empty after each row is moved
     * into the lines.
     */
    private StringBuilder _currentLine = new StringBuilder();
    private DecimalFormat _decimalFormat;
    private NumberFormat _integerFormat;
    private SASWorkspaceHandler _workspaceHandler;

    /**
     * Returns the current line
     * @return Line we are currently writing
     */
    protected StringBuilder getCurrentLine()
    {
        return _currentLine;
    }

   /**
     * Write the data out to a file.
     */
    protected void writeToFile()
    {
        String fileAbsolutePath = "";
        String directoryPath = getLocationDirAbsolutePath();
        String fileName = getExportReport().getFileName();
        // A name with no dot gets ".csv", so "report" becomes "report.csv" while "report.txt" is
        // left as it is.
        if(fileName.indexOf('.') == -1)
            fileName += ".csv";
        try 
        {
             FileServiceInterface fsvc = getSASWorkspaceHandler().getFileService();
             FullName fn = new FullName();
             fn.setParentName(directoryPath);
             fn.setShortName(fileName);
             // The file service joins directory and name in the server's own path form.
             fileAbsolutePath = fsvc.fullName(fn).getFullPath();
             writeToFile(fileAbsolutePath);
             return; // done
        }
        catch (Exception e)
        {
            // something went wrong 
            getLogger().error("Failed to write csv file. "+e.getMessage(), e);
            // Every failure is reported with the target path, which is still empty if the path
            // could not be resolved.
            throw new LocalizedException("scenario.export.error.csv.fmt.txt", new Object[]{fileAbsolutePath});
        }
    }

    
    protected void writeToFile(String fileAbsolutePath) throws Exception
    {
        FileServiceInterface fsvc = getSASWorkspaceHandler().getFileService();
        String fileRefName = "";
        FilerefServiceInterface frefsvc = null;
        TextStreamServiceInterface textStream = null;
        try
        {
            // assign a fileref to the target file
            AssignFileref assignment = new AssignFileref();
            assignment.setExternalFile(fileAbsolutePath);
            // The file is written as UTF-8 with a byte order mark.
            assignment.setHostOptions("encoding='utf-8' bom");
            frefsvc = fsvc.assignFileref(assignment);
            fileRefName = frefsvc.getFilerefName();
            ArrayOfStringsType linesStruct = new ArrayOfStringsType();
            // add the lines
            linesStruct.setItem(getLines());
            // write lines out ...
            WriteLines writeRequestStruct = new  WriteLines();
            writeRequestStruct.setTextLines(linesStruct);
            TextStreamOpenMode openMode = new TextStreamOpenMode();
            openMode.setOpenMode(StreamOpenModeType.WRITE);
            textStream = frefsvc.openTextStream(openMode);
            textStream.writeLines(writeRequestStruct);
        }
        finally
        {
            // cleanup code 
            if(textStream != null) try{textStream.destroy();}catch(Exception e){}
            // Cleanup runs in reverse order of setup, and each step swallows its own error so the
            // later steps still run.
            if (frefsvc != null) try
                {
                    frefsvc.destroy();
                }
                catch (Exception e)
                {
                }
            // Deassign runs even if assignment failed, in which case the name is empty.
            try
            {
                DeassignFileref deassignment = new DeassignFileref();
                deassignment.setName(fileRefName);
                fsvc.deassignFileref(deassignment);
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * Write column data
     * @param column The column being written
     * @param scenarioNameVersion The scenario, in the form name/version
     * @param columnIndex The index of the column we are writing (if passed). 
     * If there is no column, this index is irrelevant.
     * @param value The string value to be written out
     */
    @Override
    protected void writeString(ScenarioColumn column, String scenarioNameVersion, int columnIndex, Object value) throws ExportException
    {
        // A comma goes in front of every field except the first of a line.
        StringBuilder line = getCurrentLine();
        if (line.length() > 0)
            line.append(',');

        // write the value out now
        line.append('"');
        // Null becomes an empty string, so a null value is written as "" and not left out.
        String strValue = org.apache.commons.lang.ObjectUtils.toString(value, "");
        if (!StringUtils.isEmpty(strValue))
        {
        	//Replace quotes in the value with two 'sets of quotes';
        	line.append(strValue.replaceAll("\"", "\"\""));
        }
        line.append('"');

    }

    /**
     * Write column data
     * @param column The column being written
     * @param scenarioNameVersion The scenario, in the form name/version
     * @param columnIndex The index of the column we are writing (if passed). 
     * If there is no column, this index is irrelevant.
     * @param value The double value to be written out; null or NaN writes an empty field
     */
    @Override
    protected void writeDouble(ScenarioColumn column, String scenarioNameVersion, int columnIndex, Double value) throws ExportException
    {
        // Numbers are written without quotes; null or NaN leaves the field empty between commas.
        StringBuilder line = getCurrentLine();
        if (line.length() > 0)
            line.append(',');

        // write the value out now
        if (value != null && !value.isNaN())
        {
            line.append(getDecimalFormat().format(value));
        }

    }
    
    /**
     * Delegates to the name-based overload using the column's enum name.
     */
    @Override
    protected void writeInteger(ScenarioColumn column, String scenarioNameVersion, int columnIndex, Integer value) throws ExportException
    {
        this.writeInteger(column.name(), scenarioNameVersion, columnIndex, value);
    }

    /**
     * Write column data
     * @param columnName The name of the column being written
     * @param scenarioNameVersion The scenario, in the form name/version
     * @param columnIndex The index of the column we are writing (if passed). 
     * If there is no column, this index is irrelevant.
     * @param value The integer value to be written out
     */
    @Override
    protected void writeInteger(String columnName, String scenarioNameVersion, int columnIndex, Integer value) throws ExportException
    {
        StringBuilder line = getCurrentLine();
        if (line.length() > 0)
            line.append(',');

        // write the value out now
        if (value != null)
        {
            line.append(getIntegerFormat().format(value));
        }
    }

    /**
     * Get the Operating system path to the directory where the file is to be written.
     * @return String path to the library or directory of the export report; WORK if none is given.
     */
    protected String getLocationDirAbsolutePath()
    {
        // With no location, the path of the WORK library is used; a LIBNAME location is turned
        // into the library's path.
        String location = getExportReport().getLocation();
        ServerLocationType lt = getExportReport().getLocationType();
        DirectoryUtil dh = null;
        try
        {
            dh = new DirectoryUtil(this.getSASWorkspaceHandler());
            
            // if no location is specified, set local to work 
            if(StringUtils.isEmpty(location))
            {
                location = dh.getLibPath("WORK");
                lt = ServerLocationType.PATH; 
            }
            if(lt != null && ServerLocationType.LIBNAME.equals(lt)) 
                location = dh.getLibPath(location);         
        }
        finally
        {
            try
            {
                // Closing errors are ignored so they cannot hide the path or an earlier exception.
                dh.close();
            }
            catch (Exception e)
            {
            }
        }
        return location;
    }

    /**
     * Get the decimal format
     * @return DecimalFormat used to write out floating point numbers,
     * without grouping separators and with up to 20 fraction digits.
     */
    protected DecimalFormat getDecimalFormat()
    {
        if (_decimalFormat != null) 
            return _decimalFormat;
        
            // write out doubles with no grouping (ie no comma separators)
        _decimalFormat = (DecimalFormat) DecimalFormat.getInstance(new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry()));
        _decimalFormat.setGroupingUsed(false);
        // Up to 20 fraction digits, so 0.1234567 keeps all its digits and is not rounded to the
        // default three.
        _decimalFormat.setMaximumFractionDigits(20);

        return _decimalFormat;
    }
    
    private NumberFormat getIntegerFormat()
    {
        if (_integerFormat != null) 
            return _integerFormat;
        
            // write out integers with no grouping (ie no comma separators)
        _integerFormat = NumberFormat.getIntegerInstance(new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry()));
        _integerFormat.setGroupingUsed(false);

        return _integerFormat;
    }
    
    /**
     * Get the SAS workspace service handler for issuing command to a SAS session. 
     * @return SASWorkspaceHandler
     */
    protected SASWorkspaceHandler getSASWorkspaceHandler()
    {   return _workspaceHandler; }
}
