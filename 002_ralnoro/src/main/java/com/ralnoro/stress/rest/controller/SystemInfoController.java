/*
 * Reports system and product information and reads application settings by name over REST under
 * /sysinfo. The write and cache endpoints act only after a network probe in isBeingRunWithinSas
 * succeeds. When the probe fails they return without doing anything.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.stress.rest.reps.ProductInfoRep;
import com.ralnoro.stress.rest.reps.SystemInfoRep;
import com.ralnoro.stress.rest.services.ISystemInfoService;
import com.ralnoro.stress.util.AppSettings;

import java.net.Socket;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/sysinfo")
public class SystemInfoController extends BaseController {
    /**
     * This service is injected into the field, since the controller declares no constructor.
     */
    @Autowired
    private ISystemInfoService sysInfoService;
    
    @RequestMapping(value = "/sasproduct/{productId}", method = RequestMethod.GET, produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<ProductInfoRep> getProductInfo(@PathVariable(value = "productId") String productId) throws Exception {
        ProductInfoRep rep = sysInfoService.getProductInfo(productId);
        return new ResponseEntity<ProductInfoRep>(rep, HttpStatus.OK);
    }
    
    @RequestMapping(method = RequestMethod.GET, produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<SystemInfoRep> getSysInfo() throws Exception {
        SystemInfoRep rep = sysInfoService.getSysInfo();
        return new ResponseEntity<SystemInfoRep>(rep, HttpStatus.OK);
    }
    
    
    /**
     * The .+ pattern keeps dots in the variable, so /property/app.timeout passes the whole name
     * app.timeout instead of treating the part after the last dot as an extension.
     */
    @RequestMapping(value = "/property/{property:.+}", method = RequestMethod.GET, produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> getSystemProperty(@PathVariable(value = "property") String prop) throws Exception {
        // Whatever string the settings return is sent back as the body.
        String value = AppSettings.getSettingValue(prop);
        return new ResponseEntity<String>(value, HttpStatus.OK);
    }
    
    @RequestMapping(value = "/property", method = RequestMethod.PUT, produces = "application/json;charset=utf-8")
    @ResponseBody
    public void setSystemProperty(@RequestParam(value = "name") String name, @RequestParam(value = "value") String value, HttpServletRequest request) throws Exception {
        // When the probe fails, the PUT still completes without an error and no value is stored.
        if (isBeingRunWithinSas()) {
            AppSettings.setSessionOnlyValue(name, value);
        }
    }
    
    @RequestMapping(value = "/clearCache", method = RequestMethod.POST, produces = "application/json;charset=utf-8")
    @ResponseBody
    public void clearCache(@RequestParam(value = "cacheName") String name) throws Exception {
        // This endpoint does no cache work itself. When the probe succeeds, it only logs a warning
        // that points callers to the tasks endpoint.
        if (isBeingRunWithinSas()) {
            log.warn("Deprecated in favor of: POST /rest/tasks/clearWorkgroupCache");
        }
    }
    
    // Treats the server as running in the internal network when the internal web host is reachable
    private boolean isBeingRunWithinSas() {
        Socket socket = null;
        try {
            // Opening the connection is the whole test: success means the host resolved and
            // accepted a TCP connection on port 80. The return value is fixed before the finally
            // block closes the socket.
            socket = new Socket("intranet-web.example", 80);
            return true;
        } catch (Exception e) {
            // Any failure, including an unknown host or a refused connection, counts as not
            // running inside the network.
            return false;
        }
        finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    // A failure to close does not change the result that has already been chosen,
                    // so it is only logged at debug level.
                    log.debug("Failed to close socket.", e);
                }
            }
        }
    }
}
