package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.scenariorepo.api.ScenarioErrorCode;
import com.ralnoro.risk.scenariorepo.nls.I18NResolver;
import com.ralnoro.risk.scenariorepo.nls.LocaleResolver;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.risk.scenariorepo.util.SASWorkspaceHandler;
import com.ralnoro.risk.scenariorepo.util.SubmitSASHelper;
import com.ralnoro.svcs.streaming.client.TextStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.ArrayOfStringsType;
import com.ralnoro.svcs.streaming.client.types.ReadLines;
import com.ralnoro.svcs.streaming.client.types.ReadLinesResponse;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.streaming.client.types.TextStreamOpenMode;
import com.ralnoro.svcs.workspace.client.FilePermissionException;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.DeassignFileref;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds and submits a DATA step that reads a CSV file, skipping its header row, into a SAS
 * dataset whose input columns come from given or header-derived ScenarioColumns.
 */
public class CSVtoDatasetConverter
{
	private String _targetLibname; 
	private String _targetDataset;
	private String _sourceCSVFilePath;
	private ScenarioColumn[] _columns;
	private SASWorkspaceHandler _sasWorkspaceHandler;
	private Log log = LogFactory.getLog(CSVtoDatasetConverter.class);
	/**
	 * Libname and dataset are checked against this pattern before being pasted into SAS code, so
	 * only word characters reach the generated statement.
	 */
	private static final Pattern SAS_NAME = Pattern.compile("\\w+");
	
	public CSVtoDatasetConverter(SASWorkspaceHandler workspace, String sourceAbsoluteFilePath, 
								 String targetLibname, String dataset)
	{
		_targetDataset = dataset;
		_targetLibname = targetLibname;
		_sourceCSVFilePath = sourceAbsoluteFilePath;
		_sasWorkspaceHandler = workspace;
	}
	
	public String getTargetLibname()
	{
		return _targetLibname;
	}
	public void setTargetLibname(String t)
	{
		_targetLibname = t;
	}
	
	public String getTargetDataset()
	{
		return _targetDataset;
	}
	public void setTargetDataset(String t)
	{
		_targetDataset = t;
	}
	
	public String getSourceFileAbsolutePath()
	{
		return _sourceCSVFilePath;
	}
	public void setSourceFileAbsolutePath(String s)
	{
		_sourceCSVFilePath = s;
	}
	
	public ScenarioColumn[] getColumns()
	{
		return _columns;
	}
	public void setColumns(ScenarioColumn[] sc)
	{
		_columns = sc;
	}
	
	/**
	 * Converts a CSV file specified by the getSourceFileAbsolutePath method to
	 * a dataset specified by the getTargetLibname and getTargetDataset. A set of 
	 * ScenarioColumns can be specified. This will be used to make up
	 * the datastep input columns.
	 */
	public void convertToDataset()
	{
		// An empty libname yields a one-level name, e.g. "scen1", otherwise "WORK.scen1".
		String fullName = (StringUtils.isEmpty(this.getTargetLibname()) ? "" : this.getTargetLibname() + '.') + this.getTargetDataset();
		 log.trace("converting file " + this.getSourceFileAbsolutePath() + " to a dataset " + this.getTargetLibname() + "." + this.getTargetDataset());
		try {
			// The libname may be empty, but the dataset name is required; either failing the name
			// pattern stops before any code is submitted.
			if ((!StringUtils.isEmpty(this.getTargetLibname())
			     && !SAS_NAME.matcher(this.getTargetLibname()).matches())
			    || this.getTargetDataset() == null
			    || !SAS_NAME.matcher(this.getTargetDataset()).matches()) {
                throw new LocalizedException("scenario.export.error.table.create.build.fmt",
                        new Object[]{fullName});
			}
			String setupLine = getDatasetStepUpLine();
			// An empty setup line means the header could not be read; without an input statement
			// the DATA step would create nothing useful.
			if (StringUtils.isEmpty(setupLine)) {
                throw new LocalizedException("scenario.export.error.table.create.build.fmt",
                        new Object[]{fullName});
			}
	        String code = new StringBuilder()
	                              .append("\n data ").append(fullName).append(';')
	                              .append("\n infile ").append(quoteSasString(this.getSourceFileAbsolutePath())).append(" dsd firstobs=2;")
	                              .append("\n").append(setupLine)
	                              .append("\n run;").toString()
	                              ;
	        SubmitSASHelper sh = new SubmitSASHelper();
	        sh.setLogger(getLogger());
	        sh.setWriteLogAtTrace(true);
	        sh.submitSASCode(getSASWorkspaceHandler().getLanguageService(), code);
	        if (sh.hasFailed()) {
	        	log.error("Failed to convert file " + this.getSourceFileAbsolutePath() + " to a dataset " + this.getTargetLibname() + "." + this.getTargetDataset());
                throw new LocalizedException("scenario.export.error.table.create.build.fmt",
                                             new Object[]{fullName});
	        }
	    } catch (LocalizedException le) {
	    	log.error("Failed to convert file " + this.getSourceFileAbsolutePath() + " to a dataset " + this.getTargetLibname() + "." + this.getTargetDataset(), le);
	        throw le;
	    } catch (Exception e) {
	        log.error("Failed to convert file " + this.getSourceFileAbsolutePath() + " to a dataset " + this.getTargetLibname() + "." + this.getTargetDataset() + "  " + e.getMessage() , e);
	        // Rethrow as a localized exception.
	        throw new LocalizedException("scenario.export.error.table.create.build.fmt",
	                                     new Object[]{fullName});
	    }
	}
	
	/** 
	 * Reads from the file specified by the getSourceFileAbsolutePath method
	 * and extracts the first row values and attempts to interpret them as ScenarioColumns.
	 * If it cannot then it will be set as null.
	 * @return the ScenarioColumn []
	 */
	public ScenarioColumn[] readColumnsFromFile()
	{
		String firstLine = getFirstLineFromFile();
		if (firstLine==null) {
			log.debug("The request for the columns to be read from the csv file failed. The first line could not be retrieved. " + this.getSourceFileAbsolutePath());
			return null;
		}
		// The lookahead splits only on commas followed by an even number of quotes, so quoted
		// commas stay in one field; limit -1 keeps trailing empty fields so the column count
		// matches the data.
		final String[] values = firstLine.split( ",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)" , -1);
		ScenarioColumn[] vcolumns = new ScenarioColumn[values.length];
		// Header cells that are not a known ScenarioColumn stay null, keeping positions aligned
		// with the data fields.
		for (int i=0; i<vcolumns.length; i++) {
		    final String value = values[i];
		    ScenarioColumn column = null;
		    try
		    {
		        column = ScenarioColumn.fromString(value);
		    }
		    catch (Exception ignore) {
		        // ignore exceptions, we will just set these columns to null values
		    }
		    if (column != null) {
		        vcolumns[i] = column;
		    }
		}
		return vcolumns;
	}
	
	private String getFirstLineFromFile()
	{
		final String fileAbsolutePath = this.getSourceFileAbsolutePath();
		final FileServiceInterface fsi = getSASWorkspaceHandler().getFileService();
		try {
            if (!fsi.doesFileExist(fileAbsolutePath))
            {
                throw new LocalizedException(ScenarioErrorCode.DATA_SET_NOT_FOUND,
                        "csvtodatset.convert.file.nonexist.err.fmt", new Object[] {fileAbsolutePath});
            }
		} catch (FilePermissionException fpe) {
		    // a file that cannot be checked is treated as not existing
		    throw new LocalizedException(ScenarioErrorCode.DATA_SET_NOT_FOUND,
                                         "csvtodatset.convert.file.nonexist.err.fmt", new Object[] {fileAbsolutePath});
		}
		final AssignFileref fileRef = new AssignFileref();
		fileRef.setExternalFile(fileAbsolutePath);
		String firstLine = null;
		TextStreamServiceInterface stream = null;
		try {
			FilerefServiceInterface filerefInterface = fsi.assignFileref(fileRef);
			TextStreamOpenMode textStreamOpenMode = new TextStreamOpenMode();
			textStreamOpenMode.setOpenMode(StreamOpenModeType.READ);
			stream = filerefInterface.openTextStream(textStreamOpenMode);
			final ReadLines readLineSetup = new ReadLines();
			// Lines are fetched in batches of ten; the loop keeps reading batches until a
			// non-empty line appears or an empty batch signals end of file.
			readLineSetup.setNumLinesRequested(10);
			ReadLinesResponse response = stream.readLines(readLineSetup);
			ArrayOfStringsType textLinesArray = response.getTextLines();
			List<String> lines = textLinesArray.getItem();
			do {
				// blank lines are possible. Need to skip over these.
				for(String line : lines) {
					if (!StringUtils.isEmpty(line)) {
						firstLine = line.trim();
						break;
					}
				}
				if (firstLine == null) {
					// Move to the next set of lines.
					response = stream.readLines(readLineSetup);
					textLinesArray = response.getTextLines();
					lines = textLinesArray.getItem(); 
				}
			} while (firstLine==null && lines.size() > 0);
			return firstLine;
		} catch (Exception e) {
			log.error("Failed to read the column names from the first row of the csv file " + fileAbsolutePath + ". Cannot read the scenarios without the proper column definitions. Error:" + e.getMessage(), e);
			throw new LocalizedException("scenario.export.error.csvheaders.readerror.fmt",
                                         new Object[] {fileAbsolutePath});
		}
		finally {
			if (stream != null) {
				try {
					stream.destroy();
				} catch (Exception ignore) {}
			}
			// The fileref is deassigned by the file path, and both cleanup errors are ignored so
			// they cannot replace the returned line or the thrown error.
			try {
				// release the fileref. The name is the absolute path of the file
				DeassignFileref unassignFileRef = new DeassignFileref();
				unassignFileRef.setName(fileAbsolutePath);
				fsi.deassignFileref(unassignFileRef);
			} catch (Exception w) {}
		}
	}
	
	/**
	 * Builds the datastep input, label, etc. lines needed to create the scenario csv
	 * dataset structure.
	 */
	protected String getDatasetStepUpLine() throws Exception
	{
		ScenarioColumn[] columns = this.getColumns();
        // columns were not set. Read the columns from the file
		if (columns == null) {
			columns = this.readColumnsFromFile();
		}
        // columns could not be read from the file. Just skip any further steps.
		if (columns == null) {
			return "";
		}
		// Three buffers are filled in one pass: input fields, labels and the placeholder columns
		// to drop afterwards.
		final StringBuilder inputLine = new StringBuilder(1000);
		final StringBuilder labelLine = new StringBuilder(1000);
		final StringBuilder dropColumnLine = new StringBuilder(1000);
		final int size = columns.length;
		final int lastItem = size - 1;
		boolean hasDate = false;
		inputLine.append("input ");
		for (int i=0;i<size;i++) {
			final ScenarioColumn column = columns[i];
			// A placeholder character field keeps the 1:1 position mapping with the CSV fields;
			// e.g. an unknown third header becomes ignoreCol2 and is dropped.
			if (column == null) {	
				// Just make up a column name if a column type cannot
				// be determined. This will keep the 1:1 mapping between the column and input line items.
				// The created column will not be retained
				inputLine.append(" ignoreCol"+i+" $ ");
				dropColumnLine.append(" ignoreCol"+i);
				if (i == lastItem) {
					inputLine.append(';');
				}
			} else {
				// add the column name and type
				final String columnName = getDatasetColumnName(column);
				// The colon modifier reads each field with the informat up to the next delimiter
				// instead of a fixed width.
				inputLine.append(' ').append(columnName).append(':');
				// Add a format based on the type 
				switch (column) {
				    case HORIZON:
					case CHANGE_ORDER:
					case CHANGE_VALUE:
						inputLine.append(" best.");
						break;
					case DATE:
						inputLine.append(" date9.");
						hasDate = true;
					    break;
					default:
						// Character columns use their declared length, e.g. length 32 gives
						// "$32.".
						inputLine.append(" $").append(column.getLength()).append(".");
						break;
				}
				// now add the label. If a label does not exist for the column,
				// it will not be set
				final String label = getDatasetColumnLabel(column);
				if (!StringUtils.isEmpty(label)) {
					labelLine.append(columnName).append('=').append(quoteSasString(label)).append(' ');
					if (i < lastItem) {
						labelLine.append("\n     ");
					} else {
						labelLine.append(';');
					}
				}
				// Add \n except for the last item
				if (i < lastItem) {
					inputLine.append("\n     ");
				} else {
					inputLine.append(';');
				}
			}
		}
		inputLine.append('\n');
        final StringBuilder fullLine  = new StringBuilder(inputLine.length() + labelLine.length() + 40);
        fullLine.append(inputLine);
        // The label clause is emitted only when at least one column has a translated label.
        if (labelLine.length()!=0) {
        	fullLine.append("label ").append(labelLine).append(";");
        }
        if (dropColumnLine.length()!=0) {
        	fullLine.append("\ndrop ").append(dropColumnLine).append(";");
        }
        if (hasDate) {
        	// The date column keeps date9. display format after input as a date value.
        	fullLine.append("\nformat date date9.;");
        }
		return fullLine.toString();
	}
	
    protected Log getLogger()
    {
        return LogFactory.getLog(this.getClass());
    }

    private static String quoteSasString(String value)
    {
        // Single quotes are doubled so a path or label containing an apostrophe stays inside one
        // SAS string literal; null becomes ''.
        return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
    }
    
	protected SASWorkspaceHandler getSASWorkspaceHandler()
	{
		return _sasWorkspaceHandler;
	}

    /**
     * @return the current locale.
     */
    public Locale getLocale()
    {
        return LocaleResolver.getLocale();
    }

    /**
     * Returns the dataset column name for the scenario column.
     * @param columns
     * @return Column name.
     */
    public String getDatasetColumnName(ScenarioColumn columns)
    {
        if (columns.equals(ScenarioColumn.DATE)) {
            // A name literal is used because date is written as a quoted n-literal rather than a
            // plain name.
            return "'date'n"; // use n literal for the date
        }
        return columns.name().toLowerCase();
        
    }
    
	/**
	 * Returns the column label for the CSV scenario.
	 * @param column
	 * @return Column label.
	 */
    public String getDatasetColumnLabel(ScenarioColumn column)
    {
        final String rbkey = "scenario.export.tablecol." + column.name().toLowerCase() + ".label.txt";
        String label = "";
        try {
            label = I18NResolver.getText(rbkey);
        } catch (Exception ignore) {
            // bundle does not contain the key. treat the label as null
        }
        // Will the label not be set? Then (re)set it to blank
        if (StringUtils.isEmpty(label) || label.startsWith(rbkey)) {
            return "";
        }
        return label;
        
    }
}
