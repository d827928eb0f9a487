package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.rest.services.IServerFileService;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.BeanGetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for report generators. It holds the report config and an optional template copied from the
 * server tier into a temporary local file.
 */
public abstract class OutputGenerator
{
	private ReportConfig _outgenCfg;
	private String _appFolder;
	private InputStream _templateStream;
	private File templateFile;

	public void setAppFolder(String appFolder) {
		_appFolder = appFolder;
	}

	public void initialize(ReportConfig outgenCfg) {
		_outgenCfg = outgenCfg;
	}

	/**
	 *
	 * @return the <code>ReportConfig</code> for this output generator
	 */
	public ReportConfig getConfig() {
		return _outgenCfg;
	}

	/**
	 * Generates output for the report object.
	 *
	 * @param  data      the data to generate the output from.
	 * @param  out       the outputstream object where data needs to be written to.
	 * @throws IOException if the data could not be written.
	 */
	public abstract void generate(IOutputGeneratorData data, OutputStream out)
	 throws IOException;

	/**
	 * Loads the named report data in a format suited to this generator.
	 *
	 * @param dataName the name of the data to load
	 *
	 * @return the data, or <code>null</code> by default
	 */
	public IOutputGeneratorData getData(String dataName) {
		return null;
	}

	/**
	 * The template is loaded once, on first use. It stays null when no public report templates
	 * directory is configured.
	 */
	protected InputStream getTemplateStream()
		throws IOException
	{
		if (_templateStream == null)
            getFileFromDav(_outgenCfg.getTemplate());

		return _templateStream;
	}

	/**
	 * Deletes the temporary copy only when a stream was opened, which is also the only case in
	 * which templateFile was set.
	 */
	protected void closeTemplate()
			throws IOException
	{
		if (_templateStream != null) {
			_templateStream.close();
			_templateStream = null;

			// remove temporary file
			templateFile.delete();
		}
	}

	/**
	 * Reads the template from the templates directory, inside the application subfolder when one
	 * is set, after copying it to the mid tier.
	 */
	private void getFileFromDav(String fileName) throws FileNotFoundException {
        String dir = AppSettings.getPublicReportTemplatesDir();
        if (dir != null) {
            if (_appFolder != null) {
                dir = dir + File.separator + _appFolder;
            }
            
            IServerFileService service = (IServerFileService) BeanGetter.getBean("fileService");	        
            templateFile = service.copyServerTierFileToMidTier(dir, fileName);
	        _templateStream = new FileInputStream(templateFile);	
        }
	}
}
