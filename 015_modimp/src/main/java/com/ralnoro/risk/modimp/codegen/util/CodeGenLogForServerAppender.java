/*
 * Log4j appender that sends code generation log events to two server-side files through a
 * DirectoryService. The text of each non-blank event goes to the general log. That text stays in a
 * shared buffer until the output directory is marked created and either flushBuffers is called or
 * the buffer would pass 8000 characters. ERROR events get a bannered form in the general log and
 * are also written unbuffered to the error log, with the full run log of any SASSubmitException in
 * their cause chain. Callers must set the file paths and call setOutputDirCreated(true) before
 * anything reaches disk. After close, every write is dropped.
 */
package com.ralnoro.risk.modimp.codegen.util;

import com.ralnoro.risk.modimp.codegen.RunInstanceCodeGenBase;
import com.ralnoro.risk.modimp.codegen.RunInstanceRiskConfigCodeGenerator;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.util.Messages;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class CodeGenLogForServerAppender  extends AppenderSkeleton {

    /**
     * Frame for error entries in the general log; formatErrorMsg centres the localized heading
     * inside it.
     */
    private static final String ERROR_DELIMETER = "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++";

    /**
     * Character threshold for the general-log buffer: once the buffered text plus a new message
     * exceeds it, both are written out.
     */
    private static final int MAX_LOG_BUFFER_SIZE = 8000;

    /**
     * On the first call to formatErrorMsg this is replaced by the fully formatted heading line,
     * which is then reused.
     */
    private String errorHeading = null;

    /**
     * Message-only layout, used before the error banner is added.
     */
    private PatternLayout errorPatternCodegenNormalLog = new PatternLayout("%m");
    /**
     * Error log entry: the bare message with a line break on each side.
     */
    private PatternLayout errorPatternCodegenErrorLog = new PatternLayout("%n%m%n");

    private String PATTERN_CUSTOMER = "%m%n";

    /**
     * Pending general-log text. It is also the lock for that log's buffer and its line counter.
     */
    private StringBuilder codegenLogBuffer = new StringBuilder(3000);

    private String codegenLogFilePath;
    private String codegenErrorLogFilePath;
    
    /**
     * Running counts of lines written to each log, advanced by addLineNumbers.
     */
    private Integer lineCntInErrorLog = 0;
	private Integer lineCntInGenLog = 0;
	
    /**
     * Guards only the error-log line counter; the file write itself happens outside the lock.
     */
    private Object writeErrorLogLock = new Object();

    /**
     * Until this is true, general-log text stays buffered, and error-log text goes to the class
     * logger instead of the file.
     */
    private boolean outputDirCreated = false;

	private DirectoryService directoryService;
	
    public CodeGenLogForServerAppender(DirectoryService d) {
        this.directoryService = d;
        setLayout(new PatternLayout(PATTERN_CUSTOMER));
        
    }
    
    @Override
    public void close() {
        // Sets only the flag: text still in the buffer is not written, and every later write
        // returns early.
        this.closed = true;

    }

    public void flushBuffers() throws Exception {
    	// An empty message with flush true forces the buffered text out when the output directory
    	// is marked created. Otherwise one more line break is buffered.
    	writeMessageToCodegenLog("", true);
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }

    @Override
    protected void append(LoggingEvent event) {
        try {
            
            // ERROR events get the banner from formatErrorMsg; every other level uses the layout
            // set in the constructor.
            if (event.getLevel().equals(Level.ERROR)) {
                writeMessageToCodegenLog(formatErrorMsg(errorPatternCodegenNormalLog.format(event)), false);
            } else if (event.getLevel().equals(Level.TRACE)
            		&& Logger.getLogger(RunInstanceCodeGenBase.class).isTraceEnabled()) {
            	writeMessageToCodegenLog(getLayout().format(event), false);
            } else {
            	writeMessageToCodegenLog(getLayout().format(event), false);
            }

            // Errors are then copied to the error log, followed by run logs from the throwable's
            // cause chain. They are also logged again, with their throwable, to the
            // RunInstanceRiskConfigCodeGenerator logger.
            if (event.getLevel().equals(Level.ERROR)) {

                writeMessageToCodegenErrorLog(errorPatternCodegenErrorLog.format(event));

                ThrowableInformation ti = event.getThrowableInformation();
                Throwable t = null;
                if (ti != null) {
                    t = ti.getThrowable();
                    writeSubmitExceptionToErrorLog(t);

                }

                Logger.getLogger(RunInstanceRiskConfigCodeGenerator.class).error(event.getMessage(), t);

            }
        } catch (Exception e) {

            // Failures while writing are logged, not thrown, so appending an event never raises an
            // exception to the caller.
            Logger.getLogger(RunInstanceRiskConfigCodeGenerator.class).error(e.getMessage(), e);

        }

    }

    /**
     * Walks the cause chain from t and writes the full run log of each SASSubmitException it
     * finds. The loop stops when a cause is null or equal to the current throwable.
     */
    public void writeSubmitExceptionToErrorLog(Throwable t) throws Exception {
    	
    	if(closed) {
    		return;
    	}

        Throwable c = null;
        while (t != null) {

            if (t instanceof SASSubmitException) {
                String flog = ((SASSubmitException) t).getFullRunLog();
                writeMessageToCodegenErrorLog(flog);
            }
            c = t.getCause();
            if (c == null || c.equals(t))
                break;
            t = c;

        }
    }
    public void setOutputDirCreated(boolean e) {
        this.outputDirCreated = e;
    }

    public boolean isOutputDirCreated() {
        return this.outputDirCreated;
    }

    public String getGenerateCodeErrorLogFilePath() {
        return codegenErrorLogFilePath;
    }

    public void setGenerateCodeErrorLogFilePath(String p) {
        Logger.getLogger(RunInstanceCodeGenBase.class).debug("Path to code gen error log is " + p + "\n");
        this.codegenErrorLogFilePath = p;
    }

    public String getGenerateCodeLogFilePath() {
        return codegenLogFilePath;
    }

    public void setGenerateCodeLogFilePath(String s) {
        Logger.getLogger(RunInstanceCodeGenBase.class).debug("Path to code gen log is " + s + "\n");
        this.codegenLogFilePath = s;
    }

    private void writeMessageToCodegenLog(String msg, boolean flush) throws Exception  {
    	
    	if(closed) {
    		return;
    	}
    	
    	if (isEmpty(msg) && !flush) {
            return;
        }

    	if (msg == null) {
            msg = "";
        }
    	
    	// These builders are filled only when the buffer is being written out.
    	StringBuilder logBuffer =  new StringBuilder(codegenLogBuffer.length()+100);
    	StringBuilder msgBuffer =  new StringBuilder(msg.length()+100);
        synchronized (codegenLogBuffer) {
        	
        	// Example: with 7,500 characters buffered, a 600-character message makes 8,100, so
        	// both are written; a 400-character message is only buffered.
        	boolean timeToWriteToFile = flush || (msg.length()>MAX_LOG_BUFFER_SIZE)
        			|| ( (msg.length()+codegenLogBuffer.length())> MAX_LOG_BUFFER_SIZE);
        			
        	
            // Text stays buffered while the directory is not marked created, even when flush is
            // true.
            if (!isOutputDirCreated() || !timeToWriteToFile) {
                codegenLogBuffer.append(msg);
                // Trimming removes trailing line breaks, so needsNewLine is true for every message
                // and a '\n' always follows buffered text.
                if (needsNewLine(msg)) {
                    codegenLogBuffer.append('\n');
                }

                return;
            }
                        
        	String withLineNumbers=codegenLogBuffer.toString();
            this.lineCntInGenLog=addLineNumbers(this.lineCntInGenLog, withLineNumbers, logBuffer);
            
            // The buffer is cleared under the lock before the write, so its text is written once.
            // The new message is written after it and is never buffered.
            codegenLogBuffer.setLength(0);
            this.lineCntInGenLog=addLineNumbers(this.lineCntInGenLog, msg, msgBuffer);
        }
        
        // Without a path, the text goes only to the debug log, and the cleared buffer is not
        // restored.
        if (codegenLogFilePath == null) {
            Logger log = Logger.getLogger(RunInstanceCodeGenBase.class);
            log.debug("\nMessage dump to codegen log but no log defined. \n" + logBuffer + '\n' + msgBuffer);
            return;
        } 
        
        directoryService.writeToServerFile(logBuffer.toString(), this.codegenLogFilePath);
        directoryService.writeToServerFile(msgBuffer.toString(), this.codegenLogFilePath);
        
     }
    
    /**
     * Splits on runs of CR and LF, so blank lines are dropped: "a\r\n\r\nb" appends "a\nb\n" and
     * adds 2. A leading break gives an empty first piece, which is counted as one line. Line
     * numbers are only counted, never written into the text.
     */
    private int addLineNumbers(int startLine, String msg, StringBuilder results) {
    	if (results == null || msg == null) return startLine;
    	String [] lines=msg.split("[\r\n]+");
    	int lineCount=startLine;
    	for(int i=0; i<lines.length; i++) {
        	lineCount++;
    		results.append(lines[i]);
    		results.append('\n');
    	}
    	return lineCount;
    }
    

    private void writeMessageToCodegenErrorLog(String msg) throws Exception {
        if (isEmpty(msg)) {
            return;
        }

        String logFilepath = this.getGenerateCodeErrorLogFilePath();

        // Before the directory exists, or when no path is set, the message goes to the class
        // logger at ERROR level and is not kept for later.
        if (!isOutputDirCreated() || isEmpty(logFilepath)) {
            Logger.getLogger(RunInstanceCodeGenBase.class).error(
                    "Error tried to record in gen log file but output dir is not present. " + msg);
            return;
        }

        synchronized (writeErrorLogLock) {
            StringBuilder sb = new StringBuilder(msg.length()+100);
            lineCntInErrorLog=addLineNumbers(lineCntInErrorLog, msg,sb);
            msg=sb.toString();
        }        
        
        directoryService.writeToServerFile(msg, logFilepath);
    }

    private String formatErrorMsg(String msg) {
        if (errorHeading == null) {
            errorHeading = Messages.getString("code_gen.logmsg.error.txt");

            // Example: a 60-character delimiter and a 20-character heading give diff 38, so 19 '+'
            // go on each side. With an odd diff the line ends one character shorter than the
            // delimiter. A heading too long to fit goes under a full delimiter line instead,
            // prefixed with "+\t".
            int diff = ERROR_DELIMETER.length() - errorHeading.length() - 2; // reduce by two...one space on each side

            StringBuilder sb  = new StringBuilder(ERROR_DELIMETER.length()+2);
            if (diff <= 0) {
                sb.ensureCapacity(errorHeading.length() + 2);
                sb.append(ERROR_DELIMETER);
                sb.append("\n+\t");
                sb.append(errorHeading);
            } else {
                int startPoint = diff / 2;
                sb.append(ERROR_DELIMETER.substring(0, startPoint));
                sb.append(' ');
                sb.append(errorHeading);
                sb.append(' ');
                sb.append(ERROR_DELIMETER.substring(ERROR_DELIMETER.length() - startPoint));
            }
            sb.append('\n');
            errorHeading = sb.toString();
        }

        String trimmed = msg.trim();
        if (trimmed.length() == 0) {
            return "";
        }

        char startChar = trimmed.charAt(0);
        char endChar = trimmed.charAt(trimmed.length() - 1);

        // Trimming strips line breaks at both ends, so both checks pass: the copy starts with two
        // line breaks and ends with one.
        StringBuilder msgB1 = new StringBuilder(msg.length()+4);
        msgB1.append('\n');
        
        if (!isNewLine(startChar)) {
            msgB1.append('\n');
        }
        msgB1.append(msg);

        if (!isNewLine(endChar)) {
            msgB1.append('\n');
        }

        StringBuilder msgBuffer = new StringBuilder(errorHeading.length()+msg.length()+ERROR_DELIMETER.length()+100);

        msgBuffer.append('\n');
        msgBuffer.append(errorHeading);
        // Each CR or LF becomes "\n+\t", so every line of the message, blank ones included, starts
        // with '+' and a tab inside the frame. A CRLF pair gives two prefixed lines.
        msgBuffer.append(msgB1.toString().replaceAll("[\r\n]","\n+\t"));
        msgBuffer.append('\n');
        msgBuffer.append(ERROR_DELIMETER);
        msgBuffer.append('\n');
        msgBuffer.append('\n');

        return msgBuffer.toString();

    }

    private boolean isNewLine(char c) {
        return (c == '\n' || c=='\r');
    }

    private boolean needsNewLine(String msg) {
        String trimmed = msg.trim();
        char lastChar = (trimmed.length() > 0) ? trimmed.charAt(trimmed.length() - 1) : ' ';
        return !isNewLine(lastChar);
    }

    /**
     * Whitespace-only text counts as empty, so such messages are skipped except on flush.
     */
    private boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}
