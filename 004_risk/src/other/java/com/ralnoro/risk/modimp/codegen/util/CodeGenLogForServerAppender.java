package com.ralnoro.risk.modimp.codegen.util;

import com.ralnoro.risk.modimp.codegen.RunInstanceCodeGenBase;
import com.ralnoro.risk.modimp.codegen.RunInstanceCodeGenerator;
import com.ralnoro.risk.modimp.services.DirectoryService;
import com.ralnoro.risk.modimp.util.Messages;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * 
 * log4j appender that writes the code generation log and the code generation error log
 * to files on the server through the directory service.
 *
 * Messages are buffered and written in larger blocks, each line prefixed with a line number.
 * Error messages are framed with a heading so they stand out from the other messages.
 * 
 */
public class CodeGenLogForServerAppender extends AppenderSkeleton
 {
	String errorHeading = null;
	
	protected static final String ERROR_DELIMETER = "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++";	

	PatternLayout errorPatternCodegenNormalLog = new PatternLayout("%m");
	PatternLayout errorPatternCodegenErrorLog = new PatternLayout("%n%m%n");
	
	// This pattern sets up what is written to the codegen log.
	String PATTERN_CUSTOMER = "%m%n"; 
	
	/**
	 * Size of buffered log text after which the buffer is written to the log file.
	 */
	private static final int MAX_LOG_BUFFER_SIZE = 8000;
	
	protected StringBuilder codegenLogBuffer = new StringBuilder(3000); 

	protected String codegenLogFilePath;
	protected String codegenErrorLogFilePath;
	
	private Integer lineCntInErrorLog = 0;
	private Integer lineCntInGenLog = 0;
	
	private Object writeErrorLogLock = new Object();
	
	// Until the output directory exists, messages are only buffered.
	private boolean outputDirCreated = false;

	private DirectoryService directoryService;
	
	public CodeGenLogForServerAppender(DirectoryService directoryService) {
		super();
		this.directoryService = directoryService;
		setLayout(new PatternLayout(PATTERN_CUSTOMER));
	}
	
	
	public void close()
	 { 
		try {
			// A final newline goes out with the flush; the catch discards any failure because the
			// appender is closing.
			writeMessageToCodegenLog("\n", true); 			
		} catch(Exception e) { /* closing, nothing left to report to */ } 
	 }
	
	
	public void flushBuffers() throws Exception
	 {
		 // An empty message with flush true skips the guard and writes out whatever is buffered.
		 writeMessageToCodegenLog("", true); 
	 }
	

	public boolean requiresLayout() 
	 { return false; }
	
	
    /**
     * Formats error messages so they better stand out from less important messages.
     * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
     */
    protected void append(LoggingEvent event)
      {
	    try {
	    	// ERROR layout: message with a heading over it and a delimiter under it.
	    	if (event.getLevel().equals(Level.ERROR))
	    	  { writeMessageToCodegenLog(formatErrorMsg(errorPatternCodegenNormalLog.format(event)) , false); }
			// Other messages are written with the plain layout.
			else if (event.getLevel().equals(Level.TRACE) && Logger.getLogger(RunInstanceCodeGenBase.class).isTraceEnabled() )
			  writeMessageToCodegenLog(this.getLayout().format(event), false);
			else 
			  writeMessageToCodegenLog(this.getLayout().format(event) , false); 
			
			/* Errors also go into a separate log. */				  
			if (event.getLevel().equals(Level.ERROR)) {
			  writeMessageToCodegenErrorLog(errorPatternCodegenErrorLog.format(event));
			  ThrowableInformation ti = event.getThrowableInformation();
				Throwable t = null;
				if (ti!=null) {
					t = ti.getThrowable();
					// Writes the full SAS run logs from the throwable chain into the error log
					// after the framed message.
					writeSubmitExceptionToErrorLog(t);
				}
				// Output to console.
				Logger.getLogger(RunInstanceCodeGenerator.class).error(event.getMessage(), t); 
			};	  
       } catch (Exception e) { Logger.getLogger(RunInstanceCodeGenerator.class).error(e.getMessage(), e);   }
	   }	
    
	/** Writes the full SAS run log of every SASSubmitException in the cause chain to the error log. */
    public void writeSubmitExceptionToErrorLog(Throwable t) throws Exception {
    	// After close, run logs are dropped instead of buffered.
    	if (closed) return;
	    Throwable c;
	    
        while (t != null) {
            if (t instanceof SASSubmitException) {
            	String flog = ((SASSubmitException)t).getFullRunLog();
            	writeMessageToCodegenErrorLog(flog);
            }
	       c = t.getCause();
	        // Stop if the cause refers back to the same exception.
            if (c==null || c.equals(t))
              break;
        	t = c;
        }    			
	}


	public void setOutputDirCreated(boolean created) {
	  outputDirCreated = created;
	}

	public boolean isOutputDirCreated() {
	  return outputDirCreated;
	}
	
	
	public String getGenerateCodeErrorLogFilePath() { 
		return codegenErrorLogFilePath;
	 }


	public void setGenerateCodeErrorLogFilePath(String codegenErrorLogFilePath) {
		Logger.getLogger(RunInstanceCodeGenBase.class).debug("Path to code gen error log is " + codegenErrorLogFilePath + "\n");
		this.codegenErrorLogFilePath = codegenErrorLogFilePath;
	 }

	
	public String getGenerateCodeLogFilePath() {
		return codegenLogFilePath;
	 }

	public void setGenerateCodeLogFilePath(String codegenLogFilePath) {
		Logger.getLogger(RunInstanceCodeGenBase.class).debug("Path to code gen log is " + codegenLogFilePath + "\n");
		this.codegenLogFilePath = codegenLogFilePath;
	 }
	
	
	/**
	 * Write msg to the log file or to the internal buffer.
	 * Use the flag to request immediate writing of what is in the buffer. This should be done at end of logging session.
	 * 
	 * @param flush if true, then write the data to the log file.
	 */
	protected void writeMessageToCodegenLog(String msg, boolean flush) throws Exception {
		// Don't even buffer msgs once it's closed.
		if (closed) return;
		// Guard.
		if (isEmpty(msg) && !flush) return;
		// The guard above lets a null message through only when flushing; it is treated as empty
		// text after this.
		if (msg==null) msg = ""; // can be null if flush only
		StringBuilder logBuffer = new StringBuilder(codegenLogBuffer.length()+100);
		// Need to prevent interleaving of parts of msg into log file.
		StringBuilder msgBuffer = new StringBuilder(msg.length()+100);

		// Lock on buffer updates only, not on the file writes.
		synchronized (codegenLogBuffer) {
		  // Write to file on flush or once the message or the buffered total gets too large.
		  boolean timeToWriteToFile = flush || msg.length() > MAX_LOG_BUFFER_SIZE || msg.length()+codegenLogBuffer.length() > MAX_LOG_BUFFER_SIZE;
		  // Until the output dir is flagged as created, everything is buffered whatever the size
		  // or the flush flag, so the buffer can grow past MAX_LOG_BUFFER_SIZE.
		  if (!isOutputDirCreated() || !timeToWriteToFile) {
		    // Buffer until the dir is ready or it is time to write.
		    codegenLogBuffer.append(msg);
		    if (needsNewLine(msg)) 
		      // Also add new line if needed.
			  codegenLogBuffer.append('\n');
		    return;
	      }
	    
		  // Take the current buffer contents and deal with msg separately.
		  // Setting length to 0 is most efficient way to delete data from StringBuilder. This occurs inside a synch block.
		  String withLineNumbers = codegenLogBuffer.toString();
		  // The buffer is numbered before msg so line numbers follow the order of the text in the
		  // file.
		  lineCntInGenLog = addLineNumbers(lineCntInGenLog, withLineNumbers, logBuffer);
		  codegenLogBuffer.setLength(0);
		  // Both buffers are numbered inside the lock, so line numbers stay unique and in order
		  // across threads even though the file writes happen after the lock is released.
		  lineCntInGenLog = addLineNumbers(lineCntInGenLog, msg, msgBuffer);
		}
		  
		// When no log file is defined, fall back to the debug log.
	    if (codegenLogFilePath==null) {
		  Logger log = Logger.getLogger(RunInstanceCodeGenBase.class);
		  log.debug("\nMessage dump to codegen log but no log defined. \n" +  logBuffer + '\n'  + msgBuffer); 
	    } else {
	      // This should occur outside of the locked sections to prevent locks issues.
		  directoryService.writeToServerFile(logBuffer.toString(), codegenLogFilePath);
		  // The two writes are separate calls outside the lock, so another thread's output may
		  // land between them.
		  directoryService.writeToServerFile(msgBuffer.toString(), codegenLogFilePath);
	    }
	}
	
	
	/**
	 * Appends each line of msg to results, prefixed with a running line number.
	 * @param msg count lines for this.
	 * @return the last line number used
	 */
	private int addLineNumbers(int startLine, String msg, StringBuilder results)
	 {
	   if (results==null || msg==null)
		return startLine;
	   // Runs of CR and LF count as one break, so blank lines are dropped and are not numbered;
	   // for example, "a\n\nb" numbered from 5 gives "6\ta" and "7\tb" and returns 7.
	   String[] lines = msg.split("[\r\n]+");
	   int lineCount = startLine;
	   for (int i=0; i<lines.length; i++) {
		 lineCount = lineCount + 1;  
		 results.append(lineCount); 
	     results.append('\t');
	     results.append(lines[i]);
	     results.append('\n');
	   }	
	   return lineCount;
	}


	/**
	 * Write msg to the error log file, or to the debug log if the error log is not available yet.
	 */
	protected void writeMessageToCodegenErrorLog(String msg) throws Exception {
		// Blank or null messages are skipped entirely and take no line numbers.
		if (isEmpty(msg)) return;
    	String logFilepath = this.getGenerateCodeErrorLogFilePath();
    	if (isOutputDirCreated() && !isEmpty(logFilepath)) {
		  // Keeps the line numbering consistent across threads.
		  synchronized (writeErrorLogLock) {
  		    StringBuilder sb = new StringBuilder(msg.length()+100);
  		    lineCntInErrorLog  = addLineNumbers(lineCntInErrorLog, msg, sb);
			msg = sb.toString();
		  }
	      // The write happens outside the lock, so numbered blocks from different threads may
	      // reach the file out of numbering order.
	      directoryService.writeToServerFile(msg, logFilepath);	
    	} else 
    	  // When the error log is not available, report through the regular logger.
	      Logger.getLogger(RunInstanceCodeGenBase.class).error("Error tried to record in gen log file but output dir is not present. " + msg);	    	
	}	

	/**
	 * Frames msg with the error heading so errors stand out among other log messages. The heading
	 * is centered in the <code>ERROR_DELIMETER</code> string.
	 * @param msg
	 * @return the formatted message, or an empty string if msg has no content
	 */
	protected String formatErrorMsg(String msg)  {
		if (errorHeading ==null) {
			// The heading is built only once and cached; unsynchronized threads may each build it,
			// which gives the same result.
			errorHeading = Messages.getString("code_gen.logmsg.error.txt");
			// The 2 accounts for the spaces on either side of the heading; for example, a
			// 5-character heading gives diff 65 - 5 - 2 = 58, so 29 plus signs go on each side.
			int diff = ERROR_DELIMETER.length() - errorHeading.length() - 2;		
			StringBuilder sb = new StringBuilder(ERROR_DELIMETER.length() + 2);
			// When the heading does not fit inside the delimiter, it goes on its own line under a
			// full delimiter line.
			if (diff<=0) {
			  sb.ensureCapacity(errorHeading.length()+2);
			  sb.append(ERROR_DELIMETER);
			  sb.append("\n+\t");
			  sb.append(errorHeading);
			} else {
			  int startPoint = diff/2;  
			  sb.append(ERROR_DELIMETER.substring(0, startPoint));
			  sb.append(' ');
			  sb.append(errorHeading);
			  sb.append(' ');
			  sb.append(ERROR_DELIMETER.substring(ERROR_DELIMETER.length()-startPoint));
			}  	
			sb.append('\n');
			errorHeading = sb.toString();
	    }
		String trimmed = msg.trim();
		// There was no msg content if true
	    if (trimmed.length()==0) return "";
	    char startChar = trimmed.charAt(0);
        char endChar = trimmed.charAt(trimmed.length()-1);
 		StringBuilder msgB1 = new StringBuilder(msg.length()+4);
		msgB1.append('\n');
		if (!isNewLine(startChar))
	  	  msgB1.append('\n');
		msgB1.append(msg);
		if (!isNewLine(endChar))
	  	  msgB1.append('\n');
		// Put the main error heading over the message for better contrast:
	    // 
		// +++++++++++++++ Error heading +++++++++++++++
		// +	message line
		// +	continuation of message
		// +++++++++++++++++++++++++++++++++++++++++++++
		// 
        StringBuilder msgBuffer = new StringBuilder(errorHeading.length() + msg.length() + ERROR_DELIMETER.length()+100);		
		msgBuffer.append('\n');
		msgBuffer.append(errorHeading);
		// Prefix each message line with the "+" margin and a tab.
        msgBuffer.append(msgB1.toString().replaceAll("[\r\n]", "\n+\t"));
        msgBuffer.append('\n');
        msgBuffer.append(ERROR_DELIMETER);
        msgBuffer.append('\n');
        msgBuffer.append('\n');
		return msgBuffer.toString();
	}
	
	protected boolean isNewLine(char c)
	 { return c=='\n' || c=='\r'; }
	
	protected boolean needsNewLine(String msg) {
		String trimmed = msg.trim();
		// An empty or blank message gives a space here, so it still gets a newline added.
		char lastChar = trimmed.length() > 0 ? trimmed.charAt(trimmed.length()-1) : ' ';
		return !isNewLine(lastChar);
	}
	
	
	protected boolean isEmpty(String str)
	 { return str==null || str.trim().length()==0; }

}
