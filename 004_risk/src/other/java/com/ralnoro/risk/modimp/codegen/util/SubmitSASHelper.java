package com.ralnoro.risk.modimp.codegen.util;

import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.saslog.client.types.LineTypeEnum;
import com.ralnoro.svcs.saslog.client.types.LogLineItem;
import com.ralnoro.svcs.saslog.client.types.LogLineItemList;
import com.ralnoro.svcs.saslog.client.types.LogListSegment;
import com.ralnoro.svcs.saslog.client.types.SASLogSummary;
import com.ralnoro.svcs.workspace.client.GeneralServiceExceptionHolder;
import com.ralnoro.svcs.workspace.client.LanguageServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FlushLogType;
import com.ralnoro.svcs.workspace.client.types.LanguageEventEnum;
import com.ralnoro.svcs.workspace.client.types.LanguageEventEnumList;
import com.ralnoro.svcs.workspace.client.types.LanguageServiceEventsProfileType;
import com.ralnoro.svcs.workspace.client.types.LanguageWorkspaceEvent;
import com.ralnoro.svcs.workspace.client.types.SubmitType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.omg.CORBA.COMM_FAILURE;

/**
 * This is a utility class used for submitting SAS code.  This will handle all of the SAS
 * code submissions for the risk model codegen API.  This class also provides means for 
 * logging and error construction which are specifically configured for SAS submission. 
 *
 */
public class SubmitSASHelper {
	private final static int LINE_LENGTH_ESTIMATE = 200;
	private final static int BUFFER_INIT_SIZE = 1000;
	private final static String DELIMETER = "\n================================\n";
	private final static String FL_DELIMETER = "\n############   %s   ###########\n ";
	
	private Logger log = Logger.getLogger(SubmitSASHelper.class);
	private List  <LogLineItem                      > fullLog            = null;
	private LanguageServiceInterface                   languageService   = null;
	private WorkspaceServiceInterface                  workspaceService  = null;
	private String                                      code             = null;
	private String                                      logTaskID        = null;
	private SASLogSummary                               logSummary       = null;
	private List<LanguageEventEnum>                     failureEnums     = null;
	private boolean                                     executeFailed    = false;
	private static int                                  counter          = 0;
	private String                                      runTag           = "";
	
	/**
	 * sole constructor
	 * @param workspaceService
	 * @param code
	 */
	public SubmitSASHelper(WorkspaceServiceInterface workspaceService, String code) {
		super();
		this.workspaceService = workspaceService;
		this.code = code;
		if(log.isDebugEnabled()){
			// The counter is static and shared across instances, so the tag tells concurrent
			// submissions apart in the log; it is set only when debug is on and stays empty
			// otherwise.
			this.runTag = ""+(++counter);
		}
	}

	/**
	 * brings back the full Error log associated with this submission.  
	 * @return  brings back the full Error log.. does not include non error logs.
	 */
	public String getErrorLog() {
			return getLogText(LineTypeEnum.ERROR);
	}

	/**
	 * brings back the full warning log associated with this submission.  
	 * 
	 * @return brings back the full warning log..does not include any other logs.
	 *
	 */
	public String  getWarningLog() {
			return getLogText(LineTypeEnum.WARNING);
	}

	/**
	 * brings back the full log associated with this submission
	 * 
	 * @return brings back the full log.. every line type.  
	 *
	 */
	public  String getLog() {
			return getLogText(null);
	}
	
	/**
	 * brings back a client safe non persistent fullLog object.
	 * 
	 * @return  safe - non persistent code log line list 
	 *
	 */
	public List <LogLineItem> getLogLines(){
		// An empty list is returned before any log has been read, unlike getLogText, which returns
		// a fixed message then.
		if(this.fullLog == null){return new ArrayList<LogLineItem>();}
		List <LogLineItem> lines = new ArrayList<LogLineItem>(this.fullLog.size());
		for(int i=0; i< this.fullLog.size();i++){
			// Each item is copied field by field so callers can change the returned lines without
			// touching the stored log.
			LogLineItem li = new LogLineItem();
			LogLineItem fi = this.fullLog.get(i);
			li.setApplicationName(fi.getApplicationName());
			li.setCarriageControl(fi.getCarriageControl());
			li.setLine(fi.getLine());
			li.setLineNumber(fi.getLineNumber());
			li.setLineType(fi.getLineType());
			li.setMessageType(fi.getMessageType());
			lines.add(li);
		}
		return lines;
	}

	/**
	 * 
	 * @return the code associated with this submission.
	 *
	 */
	public String getCode() {
		return this.code;
	}

	@SuppressWarnings("deprecation")
	public void submitSASCode() throws SASSubmitException {
		//just one user - one submission at a time ...
		synchronized(workspaceService){
			Exception submitException = null;
			boolean communicationFailure = false;
			try{
				writeCodeToSubmitToMidtierLog(code);
				//properties
				LanguageServiceEventsProfileType languageEventsProfile = new LanguageServiceEventsProfileType();
				LanguageEventEnumList enumList = new LanguageEventEnumList();
				enumList.setItems(getAllTypes());
				languageEventsProfile.setEventTypes(enumList);
				
				//grab the language service
				this.languageService = workspaceService.getLanguageService(languageEventsProfile);
				if(this.languageService == null){
					throw new RuntimeException("The language service is null.  The SAS code submission  cannot continue.  This is a fatal error. ");
				}
				this.languageService.setFlushLogPerStep(false);
				
				//setup the submit call
				SubmitType codeType = new SubmitType();
				codeType.setSourceLine(this.code);
				
				//Submit to the SAS server
				this.log.trace(this.runTag+" submitting...");
				this.languageService.submit(codeType);
				this.log.trace(this.runTag+" done submitting.");			
			}catch(COMM_FAILURE cf){
				Throwable cause = cf.getCause();
				cause = (cause == null)? cf : cause;
				log.error(this.runTag+" A communication error to the SAS Workspace server has occured.  The submission could not be completed."+" "+cause.getMessage(),cause);
				communicationFailure = true;
				// This exception escapes the method after the finally block runs, so closeSubmit
				// and constructError below are skipped on a communication failure.
				throw new SASCommunicationException(cause);
			}catch(Exception c){
				this.log.error(this.runTag+" An error occurred submitting the sas code. "+c.getMessage(),c);
				this.executeFailed=true;
				submitException = c;
			}
			finally{
				// The log is read only when the server connection survived; after a COMM_FAILURE
				// the language service cannot be asked for a summary, so the submission is just
				// marked failed.
				if(!communicationFailure){
					try{
						//get a summary of the logs
						logSummary = languageService.getSASLogSummary();
						logTaskID = logSummary.getTaskID();
						extractLog(logTaskID, logSummary.getNumLogLines());
						//next we check the return messages for any errors - this will catch many failure
						//conditions in the SAS code.
						determineIfFailed();
					}catch(Exception w){
						// If reading the summary or events fails, the submitted code is logged
						// with each line prefixed so it can be found in the midtier log.
						this.log.error(String.valueOf(code).replace("\n", "\n"+this.runTag+" SUBMIT FAILED:  "), w);
						this.executeFailed = true;
						if(submitException == null){submitException = w;}
					}
					finally{
						try{
							writeLogs();
						}catch(Exception e){
							this.log.warn(this.runTag+" Could not write the sas code submission logs. "+e.getMessage(),e);
						}
					}
				}
				else{
					executeFailed=true;
				}
			}
			
			// Runs after the log has been read, because reset clears the session state that the
			// log summary and events come from.
			closeSubmit();
			
			//If the submit failed, throw an exception
			if(executeFailed){
				constructError(submitException);
			}
		}
	}
	
	/**
	 * This method extracts the results of the SAS code execution
	 * and determines if there was a successful execution or not.  
	 *
	 */
	private void determineIfFailed(){
		try{
			this.log.trace("SAS Code Submit Checking messages.");
			List <LanguageWorkspaceEvent> events = languageService.getLanguageEvents().getListOfEvents(); 
			List <LanguageEventEnum> failureTypes = getFailureTypes();
			if(events==null || events.size()==0){
				this.log.trace("No submit events were returned by the language service.");
			}
			else{
				for(int i=0; i<events.size();i++){
					LanguageWorkspaceEvent lse = events.get(i);					
					// Any one failure event marks the whole submission failed; the loop keeps
					// going so every failure type is logged.
					if(failureTypes.contains(lse.getType()) ){
						this.log.error(this.runTag+" Lang Service Submit Failure:" + lse.getType());	
						this.executeFailed = true;
					}else{
						if(log.isTraceEnabled()){
							this.log.trace(this.runTag+" Lang Service Submit event:" + lse.getType());
						}
					}
				}//for
			}//else
		}catch(Exception g){
			this.log.error(g.getMessage(),g);
		}
	}
	
	/**
	 * brings back a list of those SAS workspace event that demark a 
	 * failed submission.
	 * 
	 * @return of a collection of enums that indicate a failed submission
	 *
	 */
	private List<LanguageEventEnum> getFailureTypes(){
		// Built once per helper and reused on later calls.
		if(this.failureEnums != null){return this.failureEnums;}
		this.failureEnums = new ArrayList<LanguageEventEnum>();
		this.failureEnums.add(LanguageEventEnum.ABORT_LIST_LINES);
		this.failureEnums.add(LanguageEventEnum.ABORT_LOG_LINES);
		this.failureEnums.add(LanguageEventEnum.GLOBALSTMT_ERROR);
		this.failureEnums.add(LanguageEventEnum.REMOTE_GLOBALSTMT_ERROR);
		this.failureEnums.add(LanguageEventEnum.REMOTE_STEP_ERROR);
		this.failureEnums.add(LanguageEventEnum.STEP_ERROR);		
		return this.failureEnums;
	}
	
	/**
	 * Every event type the language service should report; the failure types must be in this list,
	 * or determineIfFailed could never see them.
	 */
	private List<LanguageEventEnum> getAllTypes(){
		List<LanguageEventEnum> eventEnums = new ArrayList<LanguageEventEnum>();
		eventEnums.add(LanguageEventEnum.DATASTEP_COMPLETE);
		eventEnums.add(LanguageEventEnum.DATASTEP_START);
		eventEnums.add(LanguageEventEnum.GLOBALSTMT_COMPLETE);
		eventEnums.add(LanguageEventEnum.GLOBALSTMT_ERROR);
		eventEnums.add(LanguageEventEnum.PROC_COMPLETE);
		eventEnums.add(LanguageEventEnum.PROC_START);
		eventEnums.add(LanguageEventEnum.STEP_ERROR);
		eventEnums.add(LanguageEventEnum.ABORT_LIST_LINES);
		eventEnums.add(LanguageEventEnum.ABORT_LOG_LINES);
		eventEnums.add(LanguageEventEnum.STEP_LIST_LINES);
		eventEnums.add(LanguageEventEnum.STEP_LOG_LINES);
		eventEnums.add(LanguageEventEnum.SUBMIT_COMPLETE);
		eventEnums.add(LanguageEventEnum.REMOTE_DATASTEP_COMPLETE);
		eventEnums.add(LanguageEventEnum.REMOTE_DATASTEP_START);
		eventEnums.add(LanguageEventEnum.REMOTE_GLOBALSTMT_COMPLETE);
		eventEnums.add(LanguageEventEnum.REMOTE_GLOBALSTMT_ERROR);
		eventEnums.add(LanguageEventEnum.REMOTE_PROC_COMPLETE);
		eventEnums.add(LanguageEventEnum.REMOTE_PROC_START);
		eventEnums.add(LanguageEventEnum.REMOTE_STEP_ERROR);
		return eventEnums;
	}
	
	private void closeSubmit(){
		// Null when getLanguageService failed or returned nothing; there is no session to rescue
		// or reset then.
		if(this.languageService==null){return;}
		try{
			if(this.executeFailed){
				try{ //try to be sure the SAS compiler is back in a good state when the error occurred.
				 	SubmitType  codeType = new SubmitType();
				    StringBuilder rescueCode = new StringBuilder();
				    // The rescue text closes a possibly open single quote, double quote and block
				    // comment, then ends any pending step with run and quit, so a half-parsed
				    // submission does not swallow the next one.
				    rescueCode.append(";*'");
				    rescueCode.append(";*\"");
				    rescueCode.append(";*/;");
				    rescueCode.append("run;");
				    rescueCode.append("quit;");
				    codeType.setSourceLine(rescueCode.toString());
				    //attempt the rescue
					this.languageService.submit(codeType);
					try{
						//since this is last submit on the session - we really don't care if the messages were flushed...
						FlushLogType flush = new FlushLogType();
						flush.setNumCharsRequested(BigInteger.valueOf(BUFFER_INIT_SIZE));
						this.languageService.flushLog(flush);
					}catch(Exception glForced){
						//no op		
					}
				}catch(Throwable t){
					//no op
				}
			}
			// Reset happens on success as well as failure, so each submission starts from a fresh
			// language session.
			this.languageService.reset();
		}catch(Exception e){
			//reset to try and keep the session clean.
		};
	}	

	/**
	 * note - when the trace level is set in log - we will write the 
	 * code to the log file.  this helps when trying to debug generation
	 * issues on the fly.  
	 * @param code
	 */
	private void writeCodeToSubmitToMidtierLog(String code){
		if(!this.log.isTraceEnabled()){return;}
		// Capacity leaves about 200 characters beyond the code for the markers and tags.
		StringBuilder tracemessage = new StringBuilder(code.length()+LINE_LENGTH_ESTIMATE);
		tracemessage.append("====================\n");
		if(runTag != null && runTag.length()>0){
			tracemessage.append(code.replace("\n", "\n"+this.runTag));
		}else{
			tracemessage.append(code);
		}
		tracemessage.append("\n====================\n");
		this.log.trace(tracemessage.toString());
	}
	
	protected void constructError(Exception e1) throws SASSubmitException {
		// The exception carries the code and the error, warning and full log text so callers can
		// report the failure without reading the log again.
		throw new SASSubmitException(Messages.getString("code_gen.error.genericSASSubmitFailed.txt"), e1, getCode(), getErrorLog(), getWarningLog(), getLog());
	}

	/**
	 * Will write the logs associated with this submission to the main logger
	 * at an error, warning, or debug level. 
	 */
	public void writeLogs(){
		writeLogs(this.log);
	}
	
	/**
	 * Will write the logs associated with this submission to the pass in logger
	 * at an error, warning, or debug level.
	 * 
	 * @param log a particular log instance to write this log message to. 
	 */
	public void writeLogs(Logger log){
		//EXIT CASE - Noop
		if((this.fullLog==null || this.fullLog.size()==0)){
			log.debug("No logs.");
			if(this.executeFailed){
				log.error(DELIMETER
						+"\n"+Messages.getString("code_gen.error.genericSASSubmitFailedNoLog.txt")+'\n'
						+DELIMETER+"\n\n\n");
			}
			else{
				log.debug(DELIMETER
						+"\n"+Messages.getString("code_gen.info.genericSASSubmitSuceededNoLog.txt")+'\n'
						+DELIMETER+"\n\n\n");
			}
			return; 
		}
		
		//STANDARD CASE -- LOG all that we have - write detailed notes first, then warnings, then errors.
		StringBuilder errors = new StringBuilder(BUFFER_INIT_SIZE);
		StringBuilder warnings = new StringBuilder(BUFFER_INIT_SIZE);
		StringBuilder full = new StringBuilder(BUFFER_INIT_SIZE);
		
		//the full log is written in chunks of at most this many characters
		final int largestBufferCapacity = 5000;
		
		
		//STEP 1 -- filter and write the log
		full.append("\n.\n.\n.");
		full.append(String.format(FL_DELIMETER,Messages.getString("code_gen.info.sasLogStart.txt")));
		for(int i=0; i< this.fullLog.size(); i++){
			LogLineItem li = this.fullLog.get(i);
			
			//handle parts of the full log
			{
				//flush when we hit the limit
				if(full.length() + li.getLine().length() > largestBufferCapacity){
					log.debug(full.toString());
					full.setLength(0);
				}
				//case 1 - we have a single line that is several times the length of the buffer.
				String lineTxt = String.format("\n    %s",li.getLine());
				// A single line longer than the chunk size is written on its own in pieces of at
				// most 5,000 characters; for example a 12,000 character line goes out as 5,000,
				// 5,000 and 2,000.
				if(lineTxt.length() > largestBufferCapacity){
					log.debug(full.toString());
					full.setLength(0);
					
					String t = lineTxt;
					while(t.length()>0){ 
					   	int end = (t.length() > largestBufferCapacity) ? largestBufferCapacity : t.length();
					   	String line2 = t.substring(0, end);
					   	log.debug(line2);    		
				    	if(end < t.length()){
				    		t = t.substring(end);
				    	}else{
				    		t = "";
				    	}
					}
				}//if: huge line
				//general case, we're good. keep writing
				else{
					full.append(lineTxt);
				}//else -> all good.
			}//end local
			
            // Errors and warnings are also gathered separately so they can be logged again at
            // their own levels after the full log.
            if(LineTypeEnum.ERROR.equals(li.getLineType())){
            	errors.append(String.format("\n    %s",li.getLine()));
            }
            else if(LineTypeEnum.WARNING.equals(li.getLineType())){
            	warnings.append(String.format("\n    %s", li.getLine()));
            }
		}//end for loop
		full.append(String.format(FL_DELIMETER,Messages.getString("code_gen.info.sasLogEnd.txt")));		
		log.debug(full); //full log
		

	//STEP 2 - WARNINGS
		if(warnings.length()>0){
			String msg = DELIMETER+" "+Messages.getString("code_gen.warning.genericSASSubmit.txt")+" "+DELIMETER+warnings.toString()+DELIMETER+".\n.\n";
			log.warn(msg);
		}

	//STEP 3 - ERRORS
		if(errors.length()>0){
			String msg = DELIMETER+" "+Messages.getString("code_gen.error.genericSASSubmitFailed.txt")+" "+DELIMETER+errors.toString()+DELIMETER+".\n.\n";
			log.error(msg);
		}

	//STEP 4 - SUCCESS -- Success only
		if((warnings.length()==0) && (errors.length()==0)){
			String msg = DELIMETER+" "+Messages.getString("code_gen.info.genericSASSubmitSuceeded.txt")+" "+DELIMETER+".\n.\n";
			log.debug(msg);
		}
		
	}
	
	/**
	 * Brings back the particular type of log message given by the type field.  If a null is passed in - will give back the 
	 * entire log.
	 * @param type the type of LineTypeEnum of log message.  If null - gives back all the log text in the log. 
	 * @return returns the log text of a particular type.  
	 */
	protected String  getLogText(LineTypeEnum type){
		// Before extractLog has run, or when it never ran because of a communication failure, a
		// fixed message is returned in place of log text.
		if(this.fullLog == null){
				return "Log retrieval failed.";
		}
		// Sized at about 200 characters per line, for example 50 lines give an initial capacity of
		// 10,000.
		StringBuilder sb = new StringBuilder(((this.fullLog.size()*LINE_LENGTH_ESTIMATE)));
		for(int i=0; i< this.fullLog.size(); i++){
			LogLineItem li = this.fullLog.get(i);
			// Every line, including the first, is preceded by a newline.
			String lineTxt = '\n'+li.getLine();
			if(type == null){
				sb.append(lineTxt);
			}else{
				if (type.equals(li.getLineType())) {
					sb.append(lineTxt);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * <p>
	 * Retrieves and saves the full log from the Log service on the SAS server. The log is requested in
	 * increments of at most 20,000 lines.
	 * </p>
	 * 
	 * @param taskID is the unique identifier of the log on the SAS server.
	 * @param numLogLines
	 * @throws GeneralServiceExceptionHolder
	 */
	protected void extractLog(String taskID, int numLogLines) throws GeneralServiceExceptionHolder {
		// Replaced before fetching, so a failure part way through leaves a partial log rather than
		// the previous one.
		this.fullLog = new ArrayList<LogLineItem>();
		LogListSegment logListSegment = new LogListSegment();
		logListSegment.setTaskID(taskID);
		int logSliceIncrements = numLogLines;
		// Caps each request at 20,000 lines; smaller logs are fetched in a single request.
		if (numLogLines > 20000) {
			logSliceIncrements = 20000;
		}
		logListSegment.setLineCount(logSliceIncrements);
		// Lines are 1-based. With 45,000 lines the slices start at 1, 20001 and 40001, each asking
		// for 20,000 lines; the last request reaches past the end. With zero lines the loop never
		// runs and the log stays empty.
		for (int startLine = 1; startLine <= numLogLines; startLine += logSliceIncrements){
			logListSegment.setStartLine(startLine);
			LogLineItemList logItemList = this.languageService.getSASLogSegment(logListSegment);
			List<LogLineItem> logItems = logItemList.getItems();
			this.fullLog.addAll(logItems);
		}
	}

	/**
	 * 
	 * @return boolean true if there were no fatal SAS code errors for this submission.
	 *
	 */
	public boolean isSubmitSuccessful() {
		return !this.executeFailed;
	}


}//class-end
