/*
 * Streams an Excel workbook of a project's sheet data straight into the HTTP response. getExcel
 * first resolves the project iteration and the project through the config service. It then sets
 * the content type and a Content-disposition header named after the project. Finally it wraps the
 * sheet service, project, iteration and posted filters in a SheetDataCache, which the report
 * service reads while writing to the response stream. The headers are set before the stream is
 * handed over, because a response cannot change its headers once output has been committed.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectIteration;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IReportService;
import com.ralnoro.stress.rest.services.ISheetService;
import com.ralnoro.stress.util.Utils;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/excel")
@Deprecated
public class ExcelController extends BaseController {

    public static final String contentTypeExcel = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String contentTypeText = "application/octet-stream";
    public static final String contentTypeZip = "application/zip, application/octet-stream";
    public static final String contentDisposition = "inline;filename=";
    public static final String charset = "UTF8";
    private IReportService reportService;
    private IConfigService configService;
    private ISheetService sheetService;

    public ExcelController() {
    }

    @Autowired
    public ExcelController(IReportService reportService, IConfigService configService, ISheetService sheetService) {
        this.reportService = reportService;
        this.configService = configService;
        this.sheetService = sheetService;
    }

    /**
     * Answers HEAD on the collection root with an empty 200, so a client can check that the
     * endpoint is there.
     */
    @RequestMapping(value = {"", "/"}, method = {RequestMethod.HEAD})
    public ResponseEntity headExcels() throws Exception {
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(
            value = "/{projectId}",
            method = {RequestMethod.POST, RequestMethod.HEAD})
    @ResponseBody
    public void getExcel(HttpServletResponse response,
                         @PathVariable("projectId") int projectId,
                         @RequestParam(value = "iteration", required = false) Integer iterationNum,
                         @RequestBody List<SheetFilter> filters) throws Exception {

        // iterationNum is optional and reaches the config service as given, null included; the
        // returned iteration supplies both the key and the number passed to the cache.
        ProjectIteration iteration = configService.getProjectIteration(projectId, iterationNum);
        int iterationKey = iteration.getIterationKey();

        response.setContentType(contentTypeExcel + "; charset=" + charset);

        Project project = configService.getProject(projectId);
        // Example: a project named Q1 yields Q1.xlsx, which Utils encodes before it is quoted into
        // inline;filename="...".
        String encodedFileName = Utils.encodeUrlDownloadFileName(project.getProjectName() + ".xlsx");
        String attachment = contentDisposition + "\"" + encodedFileName + "\"";
        response.setHeader("Content-disposition", attachment);

        SheetDataCache cache = new SheetDataCache(sheetService, project, iterationKey, iteration.getIterationNum(), filters);
        // No value is returned; the report service writes the workbook to the servlet output
        // stream itself.
        reportService.getExcel(cache, response.getOutputStream());
    }

}
