/*
 * Runs a sensitivity-package SAS macro in a workspace session and reports the return code and
 * message the macro leaves in work.msarc. handleSubmit gets the workspace handler bean, submits
 * the lines that MSAMacroCallFormatter builds from the configuration, and then queries the result
 * table over the handler's JDBC connection. The query runs before the handler is closed, because
 * WORK belongs to that SAS session.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.risk.scenariorepo.api.ScenarioErrorCode;
import com.ralnoro.risk.scenariorepo.beans.MSAConfiguration;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.risk.scenariorepo.util.SASWorkspaceHandler;
import com.ralnoro.risk.scenariorepo.util.SubmitSASHelper;
import com.ralnoro.svcs.workspace.client.LanguageServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class MSAService implements ApplicationContextAware
{
	public static class MSAServiceReturnObject {
		/**
		 * Defaults of -1 and an empty message remain when the result table has no row.
		 */
		private Integer returnCode = -1;
		private String returnMessage = "";
		public Integer getReturnCode() {
			return returnCode;
		}
		public String getReturnMessage() {
			return returnMessage;
		}
		public void setReturnCode(int returnCode) {
			this.returnCode = returnCode;
		}
		public void setReturnMessage(String returnMessage) {
			this.returnMessage = returnMessage;
		}
	}
	
    private static final Log log = LogFactory.getLog(MSAService.class);

	private ApplicationContext _appCtxt;
	public ApplicationContext getApplicationContext() { return _appCtxt; }
	
	@Autowired
	public void setApplicationContext(ApplicationContext ctxt) {
		this._appCtxt = ctxt;
	}


	public MSAServiceReturnObject handleSubmit(MSAConfiguration msaConfiguration) throws Exception {
		log.debug("Entry");
		SASWorkspaceHandler workspaceHandler = null;
		MSAServiceReturnObject returnObject = null;
		try {
        	// get a workspace connection and submit the SAS code
            workspaceHandler = (SASWorkspaceHandler)this.getApplicationContext().getBean("scenarioRepoWorkspaceHdlr");
            submitSASCode(workspaceHandler.getWorkspace(), msaConfiguration);
            
            // read the return code and message from the MSA call
            returnObject = fillInReturnValues(workspaceHandler.getSASJDBCConnection());
            
        } finally {
        	// Close errors are dropped so they do not hide the result or an earlier exception.
        	if ( workspaceHandler != null ) {
        		try {
        			workspaceHandler.close();
        		} catch ( Exception e ) {
        			// ignored
        		}
        	}
        }
        log.debug("Exit");
        return returnObject;
	}
	
    private void submitSASCode( WorkspaceServiceInterface wsi, MSAConfiguration msaConfiguration ) throws Exception {
    	MSAMacroCallFormatter formatter = new MSAMacroCallFormatter(msaConfiguration);
    	String[] sasCodeLines = formatter.getSASCodeLines();
    	if ( log.isDebugEnabled() ) {
    		log.debug("About to submit the following lines:");
	    	for ( String code : sasCodeLines ) {
	    		log.debug(code);
	    	}
    	}
    	LanguageServiceInterface ls = wsi.getLanguageService(null);
    	List<String> sasCodeLinesList = new ArrayList<String>();
    	for ( String code : sasCodeLines ) {
    		sasCodeLinesList.add( code );
    	}
		SubmitSASHelper sh = new SubmitSASHelper();
		sh.setLogger(log);
		sh.setWriteLogAtTrace(true);
		sh.submitSASCode(ls, sasCodeLinesList);
		if ( sh.hasFailed() ) {
			// Any SAS failure is reported as one generic localized error; SAS detail goes only to
			// the log, at trace level.
			throw new LocalizedException(ScenarioErrorCode.UNSPECIFIED, "msa.generic.failure.txt");
		}
	}
    
    
    private MSAServiceReturnObject fillInReturnValues(Connection con) throws Exception
    {
		MSAServiceReturnObject returnObject = new MSAServiceReturnObject();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = getReturnSQL();
            stmt = con.prepareStatement(sql);
            rs = stmt.executeQuery();
            // Only the first row is read; rc fills column 1 and msg fills column 2. The connection
            // is closed in finally.
            if (rs.next()) {
            	returnObject.setReturnCode( rs.getInt(1) );
            	returnObject.setReturnMessage( rs.getString(2) );
            }
        }
        finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (con != null) {
                con.close();
            }
        }
		return returnObject;
    }
    

    
    /**
     * Protected so a subclass can read the return values from a different table.
     */
    protected String getReturnSQL() {
        return "select rc, msg from work.msarc;";
    }
}
