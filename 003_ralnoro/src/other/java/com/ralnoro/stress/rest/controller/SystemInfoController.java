/*
 * Serves system information under /sysinfo: product and system details from ISystemInfoService,
 * and single AppSettings values. It also offers two write operations, setting a session-only
 * property and clearing one cached session attribute. Both writes take effect only when
 * isBeingRunWithinSas can open its connection. Otherwise they return without doing anything.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.risk.common.web.RiskSessionHolder;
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

/**
 * REST controller for system information and settings.  
 *
 */
@Controller
@RequestMapping("/sysinfo")
public class SystemInfoController extends BaseController
{
	
	@Autowired
	private ISystemInfoService sysInfoService;
	
	@RequestMapping(value = "/sasproduct/{productId}", method = RequestMethod.GET, produces = { "application/json;charset=utf-8" })
    public @ResponseBody ResponseEntity<ProductInfoRep> getProductInfo(
    		@PathVariable("productId") String productId) throws Exception
    {
		ProductInfoRep rep = sysInfoService.getProductInfo(productId);
		
		return new ResponseEntity<>(rep, HttpStatus.OK);
    }
	
	@RequestMapping( method = RequestMethod.GET, produces = { "application/json;charset=utf-8" })
    public @ResponseBody ResponseEntity<SystemInfoRep> getSysInfo() throws Exception
    {
		SystemInfoRep rep = sysInfoService.getSysInfo();
		
		return new ResponseEntity<>(rep, HttpStatus.OK);
    }
	
	/**
	 * The .+ pattern keeps dots in the variable, so /property/a.b.c passes "a.b.c" rather than
	 * having the part after the last dot treated as a file extension.
	 */
	@RequestMapping(value = "/property/{property:.+}", method = RequestMethod.GET, produces = { "application/json;charset=utf-8" })
    public @ResponseBody ResponseEntity<String> getSystemProperty(
    		@PathVariable("property") String prop) throws Exception
    {
		String value = AppSettings.getSettingValue(prop);
		
		return new ResponseEntity<>(value, HttpStatus.OK);
    }
	
	@RequestMapping(value = "/property", method = RequestMethod.PUT, produces = { "application/json;charset=utf-8" })
    public @ResponseBody void setSystemProperty(
    		@RequestParam(value = "name", required = true) String name,
    		@RequestParam(value = "value", required = true) String value,
    		HttpServletRequest request) throws Exception
    {
		// When the check fails the call is silently ignored, and the request still completes
		// without an error.
		if (isBeingRunWithinSas()){
			AppSettings.setSessionOnlyValue(name, value);
		}
    }
	
	@RequestMapping(value = "/clearCache", method = RequestMethod.POST, produces = { "application/json;charset=utf-8" })
    public @ResponseBody void clearCache(
    		@RequestParam(value = "cacheName", required = true) String name) throws Exception
    {
		// Only the exact name work_group_names_cache is handled; any other name is ignored without
		// error.
		if (isBeingRunWithinSas() && "work_group_names_cache".equals(name)){
			// Setting the attribute to null clears the cached work group names from the current
			// session.
			RiskSessionHolder.getSession().setAttribute("cached.workgroup.names", null);
		}
    }
    
	// True when the internal host is reachable
	private boolean isBeingRunWithinSas() {
		// The socket connects to port 80 in its constructor and is closed at once by
		// try-with-resources. No timeout is set, so each call waits as long as the connect takes.
		// Any exception, such as an unknown host or a refused connection, yields false.
		try (Socket socket = new Socket("intranet.example", 80)) {
		}
		catch ( Exception e ) {
			return false;
		}
		
		return true;
	}
	
    
}
