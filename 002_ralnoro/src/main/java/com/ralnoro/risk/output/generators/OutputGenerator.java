/*
 * Base class for report output generators. It keeps the report configuration passed to initialize
 * and an optional application sub-folder. It supplies subclasses with a template stream, fetched
 * on first use by copying the configured template from the server report-templates directory to a
 * local file. Callers set the folder and configuration before the first getTemplateStream call,
 * and closeTemplate releases both the stream and the local copy.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.rest.services.ServerFileService;
import com.ralnoro.stress.util.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class OutputGenerator {
  private ReportConfig _outgenCfg;
  private String _appFolder;
  private InputStream _templateStream;
  private File templateFile;
  
  public void setAppFolder (String appFolder) { _appFolder = appFolder; }
  
  public void initialize (ReportConfig outgenCfg) {
    _outgenCfg = outgenCfg;
  }
  
  public ReportConfig getConfig () {
    return _outgenCfg;
  }
  
  public abstract void generate (IOutputGeneratorData data, OutputStream out) throws IOException;
  
  public IOutputGeneratorData getData(String reportName) {
    // Subclasses should override if they need to provide their own data for the report
    return null;
  }
  
  protected InputStream getTemplateStream () throws IOException {
    if (_templateStream == null) {
      // The stream stays null when the templates directory cannot be resolved, so callers then
      // receive null.
      getFileFromDav(_outgenCfg.getTemplate());
    }
    return _templateStream;
  }
  
  protected void closeTemplate () throws IOException
  {
    if (_templateStream != null) {
      _templateStream.close();
      // Clearing the field means a later getTemplateStream copies the template again.
      _templateStream = null;
      templateFile.delete();
    }
  }
  
  private void getFileFromDav (String fileName) throws FileNotFoundException
  {
    String dir = ServerFileService.getPath(AppSettings.AppDir.report_templates, null);
    if (dir != null) {
      if (_appFolder != null) {
        dir += File.separator + _appFolder;
      }
      templateFile = ServerFileService.serverFileService.copyServerTierFileToMidTier(dir, fileName);
      _templateStream = new FileInputStream(templateFile);
    }
  }
}
