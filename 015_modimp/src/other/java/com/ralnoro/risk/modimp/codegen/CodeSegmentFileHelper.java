/*
 * Writes generated SAS code segments to files in a configured output directory, builds the
 * %include statements that pull them into a main program, and records each segment as a row of an
 * index dataset over the SAS JDBC connection. The typed writeSegment overload adds an optional
 * header and status macro code and derives a file name from the segment type. It then calls the
 * string overload, which registers the segment, resolves its full path through the workspace file
 * service, writes the file through the directory service and appends the include. Registration
 * hands out one-based program positions from lastProgramPosition, and getSegmentFiles returns
 * segments ordered by that position. When a macro variable and a replaced directory are set,
 * include paths use the macro reference in place of that directory, and createCodeSegmentMacroCode
 * emits the matching %let.
 */
package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.modimp.codegen.generators.CodeGenBaseHelper;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.FullNameResponse;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CodeSegmentFileHelper extends CodeGenBaseHelper {

	/**
	 * Macro variable name that stands in for macroPrefixReplacesDirPath in include paths; it may
	 * be given with or without its leading ampersand, because addInclude adds one when missing.
	 */
	String macroPrefixForDirPath = null;
	/**
	 * Directory prefix replaced by the macro reference in include paths;
	 * createCodeSegmentMacroCode requires it to begin with the job output path it is given.
	 */
	String macroPrefixReplacesDirPath = null;
	/**
	 * Directory where segment files are written and where the index dataset libref points.
	 */
	String codeSegmentOutputDirPath = null;

	public CodeSegmentFileHelper(CodeGenContext cgContext, boolean isDebugOn,
	        boolean hasPreExecutionProgram, String codeSegmentOutputDirPath, String macroPrefixForDirPath, String macroPrefixReplacesDirPath) {
		super(cgContext, isDebugOn, hasPreExecutionProgram);
		this.codeSegmentOutputDirPath = codeSegmentOutputDirPath;
		this.macroPrefixForDirPath = macroPrefixForDirPath;
		this.macroPrefixReplacesDirPath = macroPrefixReplacesDirPath;
	}

	/**
	 * Segments in registration order; removeSegmentFile can take entries out, so list index and
	 * program position need not match.
	 */
	protected List<CodeSegmentFile> codeSegmentFiles = new ArrayList<CodeSegmentFile>();

	/**
	 * Highest program position handed out so far; it is only ever incremented, never reset or
	 * decremented.
	 */
	private int lastProgramPosition = 0;

	/**
	 * Formatted with libref and dataset name; the column order matches the parameter order of the
	 * insert in recordSegment.
	 */
	private static String CODE_SEGMENT_TABLE_CREATE = "   create table %s.%s "
	        + "   (segment_rk         num, "
	        + "    segment_nm         varchar(250), "
	        + "    segment_desc       varchar(256),  "
	        + "    segment_type_cd    varchar(40), "
	        + "    main_included_flg  varchar(1),  "
	        + "    result_nm            varchar(250), "
	        + "    file_path_nm       varchar(1024), "
	        + "    main_include_file_path_nm       varchar(1024)"
	        + "    )";

	/**
	 * Builds a %let statement that assigns the segment directory macro variable.
	 * The leading job output path of the replaced directory is substituted by a
	 * reference to the given job output path macro variable.
	 *
	 * @param jobOutputPathMacroVar
	 *            - name of the macro variable holding the job output path
	 * @param jobOutputPath
	 *            - the job output path that prefixes the replaced directory
	 * @return the %let statement
	 */
	public String createCodeSegmentMacroCode(String jobOutputPathMacroVar,String jobOutputPath) {

		String codePath = getMacroPrefixReplacesDir();
		String macroVar = getMacroPrefixForDir();
		// Only the length of jobOutputPath is used, so codePath is assumed to start with it and
		// must be at least that long or substring throws; e.g. jobOutputPath "/out/job1", codePath
		// "/out/job1/code" and macro var "JOBPATH" give "&JOBPATH/code".
		String segmentpath = "&" + jobOutputPathMacroVar + codePath.substring(jobOutputPath.length());

		// The value passes through bquote from the base helper before it is placed in the %let
		// statement.
		return "%"
		        + String.format("let %s = %s;\n", macroVar,
		                bquote(segmentpath));
	}


    /**
     * Overrides the constructor values; only includes and %let code built after this call see the
     * new pair.
     */
    public void setReplaceDirWithMacroVar(String macroVar, String dirPath ){
        macroPrefixForDirPath = macroVar;
        macroPrefixReplacesDirPath = dirPath;
    }


	/**
	 * The instance lock keeps the counter increment, the list add and the position assignment
	 * together when several threads call this method.
	 */
	protected synchronized CodeSegmentFile registerSegement(String prefixFileName) {
		CodeSegmentFile segment = new CodeSegmentFile();
		this.codeSegmentFiles.add(segment);
		// Position counts every registration, so the first segment gets 1 and a removal never
		// lets a later registration reuse an existing position.
		int index = ++this.lastProgramPosition; // this is Program Position,
		                                          // the position is one based
		                                          // NOT zero based
		segment.setProgramPosition(index);
		// Zero-padded to three digits: position 7 gives "0007" then "007", position 42 gives
		// "042"; from 1000 on only the last three digits remain, e.g. 1234 gives "234".
		String indexAsString = "000" + index; // The index is 3 digits
		indexAsString = indexAsString.substring(indexAsString.length() - 3);
		if (prefixFileName == null) {
			prefixFileName = "";
		}
		// E.g. position 3 with prefix "hprisk_code.sas" gives "003_hprisk_code.sas"; the padded
		// position keeps directory listings in program order up to position 999.
		segment.setFileName(indexAsString + '_' + prefixFileName); // index will
		                                                           // not have a
		                                                           // space
		                                                           // character
		                                                           // so prefix
		                                                           // with
		                                                           // files in
		                                                           // ascending
		                                                           // order in
		                                                           // directory
		                                                           // listing
		return segment;
	}

	/**
	 * Removes only the first segment whose name matches ignoring case; null entries and null names
	 * are skipped, and no match leaves the list unchanged. The written file, the index row and
	 * lastProgramPosition are left as they are.
	 */
	public void removeSegmentFile(String name)
	{
		int index = -1;
		for(int i = 0; i < codeSegmentFiles.size(); i++)
		{
			CodeSegmentFile cfi = codeSegmentFiles.get(i);
			if(cfi != null && cfi.getName() != null)
			{
				if(cfi.getName().equalsIgnoreCase(name))
				{
					index = i;
					break;
				}
			}
		}
		if(index >= 0){
			codeSegmentFiles.remove(index);
		}

	}
	/**
	 *To make sure that we get the files based on the program position, it is important to sort them
	 *
	 * @return
	 */
	public CodeSegmentFile[] getSegmentFiles() {
		// Sized from the whole list, null entries included; since nulls are skipped below, their
		// slots stay null at the end of the array.
		CodeSegmentFile[] files = new CodeSegmentFile[this.codeSegmentFiles.size()];

		List<Integer> ids = new ArrayList<Integer>();
		// Keyed by program position; registration gives each segment a distinct position, so
		// entries do not overwrite one another.
		Map<Integer, CodeSegmentFile> map = new HashMap<Integer,CodeSegmentFile>();
		for(int i = 0; i < this.codeSegmentFiles.size(); i++)
		{
			CodeSegmentFile cfi = this.codeSegmentFiles.get(i);
			if(cfi != null)
			{
				ids.add(cfi.getProgramPosition());
				map.put(cfi.getProgramPosition(), cfi);
			}
		}
		//Now sort them
		Collections.sort(ids);
		for(int i = 0; i < ids.size(); i++)
		{
			CodeSegmentFile cfi = map.get(ids.get(i));
			// Each slot gets a new CodeSegmentFile filled from the registered one, not the
			// registered instance itself.
			files[i] = new CodeSegmentFile();
			files[i].populate(cfi);
		}

		return files;
	}
	/**
	 * Writes the code to the exec program and the file
	 *
	 * @param segmentType
	 *            - The type of segment - (e.g. hpRisk)
	 * @param segmentCode
	 *            - The code to be written - required (can be empty or null)
	 * @param appendToFileName
	 *            - optional string that will be appended to the name
	 * @param fullTextProgramCode
	 *            - optional: if provided the segmentCode will be appended to
	 *            this code where the code will be listed as a segment
	 * @param includesOnlyProgramCode
	 *            - optional: build a list of files to run
	 * @param headersEnabled
	 *            - if true then add comment headers
	 * @param includeInMain
	 *            - if true makes an include otherwise segmentCode is written elsewhere 
	 * @return
	 */
	protected CodeSegmentFile writeSegment(CodeSegmentType segmentType,
	        String segmentCode, String appendToFileName,
	        StringBuilder fullTextProgramCode, // Can be empty, instead of populated.
	        StringBuilder includesOnlyProgramCode, // Can be empty, instead of populated.
	        boolean headersEnabled, boolean includeInMain,
	        boolean headerInInclude, boolean containsErrors) throws Exception {

		Logger clog = getCGUserLog();
		clog.info("\n\t\n");
		// Null builders are swapped for throwaway ones so the appends below need no null checks;
		// text written to them is discarded.
		if (fullTextProgramCode == null) {
			fullTextProgramCode = new StringBuilder(); // dummy
		}
		if (includesOnlyProgramCode == null) {
			includesOnlyProgramCode = new StringBuilder(); // dummy
		} 
		
		
		
		if (segmentCode == null) {
			segmentCode = "";
		}

		// Comment is optional
		if (headersEnabled) {
			// The same header text goes to both programs; it is empty when the type has no
			// resource text.
			String sectionHeader = this.getSegmentHeader(segmentType);
			if (!isEmpty(sectionHeader)) {
				fullTextProgramCode.append(sectionHeader);
				
				includesOnlyProgramCode.append(sectionHeader);
				
			}
		}

		// Only risk_environment_setup, hprisk_code and run_instance_summary map to a step, so only
		// those segments are preceded by status macro code.
		CodeExecutionStepType executionStep = getSegmentExecutionType(segmentType);
		if (executionStep != null) {
			String statusMacroCode = generateStatusMacroCode(executionStep, containsErrors);
			fullTextProgramCode.append(statusMacroCode);
			
			includesOnlyProgramCode.append(statusMacroCode);
		}

		appendToFileName = (appendToFileName != null ? appendToFileName.trim()
		        .toLowerCase() : "");
		String segmentTypeName = "";
		if (segmentType != null) {
			segmentTypeName = segmentType.name();
			// model_code and pre_execution_program get the short names "mg" and "pre_exec"; other
			// types use their enum name, and a null type gives no name.
			if(segmentType == CodeSegmentType.model_code)
			{
				segmentTypeName = "mg";
			}
			if(segmentType == CodeSegmentType.pre_execution_program)
			{
				segmentTypeName = "pre_exec";
			}
		}

		// The underscore appears only when both parts are non-empty; e.g. hprisk_code with " Run1
		// " gives "hprisk_code_run1", which becomes "hprisk_code_run1.sas" and then a file name
		// such as "003_hprisk_code_run1.sas".
		String spacer = (!isEmpty(segmentTypeName)) && (!isEmpty(appendToFileName)) ? "_" : "";
		StringBuilder includeStatement = new StringBuilder(1000);
		CodeSegmentFile segment = writeSegment(segmentTypeName + spacer
		        + appendToFileName, segmentCode, includeStatement);
		
		
		// The includes-only program always gets the include, whatever includeInMain says.
		includesOnlyProgramCode.append(includeStatement);
		
		
		// Chooses whether the full-text program references the file or carries the code inline;
		// the file is written in both cases.
		if (includeInMain) {
			
			fullTextProgramCode.append(includeStatement);
		} else {
			fullTextProgramCode.append(segmentCode);
		}

		segment.setIncludedInMain(includeInMain);
		segment.setType(segmentType);
		segment.setDescription(this.getSegmentIdxDescription(segmentType));
		// Must come after type, description and flag are set, since those values are inserted into
		// the index row.
		recordSegment(segment);

		return segment;
	}

	protected CodeSegmentFile writeSegment(String prefixFileName,
	        String segmentCode // Can be empty, instead of populated.
	        , StringBuilder includesOnlyProgramCode // Can be empty, instead of populated.
		) throws Exception {

		if (segmentCode == null) {
			segmentCode = "";
		}

		// Normalised before registration, so both the stored name and the file name carry the
		// sanitised form with its suffix.
		prefixFileName = configurePrefixFileName(prefixFileName);
		CodeSegmentFile segment = this.registerSegement(prefixFileName);
		segment.setName(prefixFileName);
		// Needs the file name set during registration, and the file write below needs the full
		// path set here, so this order is required.
		this.addPaths(segment);

		getDirectoryService().writeToServerFile(segmentCode,
		        segment.getFileFullPath());
		// Needs the full path set by addPaths.
		this.addInclude(includesOnlyProgramCode, segment);

		return segment;
	}

	/**
	 * Turns the given name into a file name: characters outside letters,
	 * digits, '_' and '-' before the first dot become underscores, and ".sas"
	 * is used as suffix when the name has no dot.
	 *
	 * @param prefixFileName
	 */
	protected String configurePrefixFileName(String prefixFileName) {

		// Null or empty input yields the default name "code_segment.sas".
		if (isEmpty(prefixFileName)) {
			return "code_segment.sas";
		}

		// Only the first dot splits; everything from it on is kept unchanged, e.g. "my run.v1.sas"
		// gives body "my run" and suffix ".v1.sas", then "my_run.v1.sas".
		int dotIndex = prefixFileName.indexOf('.');

		String suffix = ".sas";
		String body = prefixFileName;
		if (dotIndex != -1) {
			suffix = prefixFileName.substring(dotIndex);
			body = prefixFileName.substring(0, dotIndex);
		}

		// replace all with underscores
		Pattern allowedChars = Pattern.compile("[^A-Za-z0-9_-]");
		Matcher m = allowedChars.matcher(body);
		prefixFileName = m.replaceAll("_") + suffix;

		return prefixFileName;
	}

	/**
	 * Resolves the full path through the workspace file service from the segment directory and the
	 * file name set at registration.
	 */
	protected void addPaths(CodeSegmentFile segment) throws Exception {
		String directoryPath = getSegmentDirectoryPath();

		FileServiceInterface fileService = getFileService();

		FullName fname = new FullName();
		fname.setParentName(directoryPath);
		fname.setShortName(segment.getFileName());
		FullNameResponse resp = fileService.fullName(fname);

		String fullPath = resp.getFullPath();
		segment.setFileFullPath(fullPath);
	}

	protected void addInclude(StringBuilder includesOnlyProgramCode, CodeSegmentFile segment){
		// A null builder returns before anything is appended, so the macro-based path is not
		// recorded on the segment either.
		if(includesOnlyProgramCode == null) return;
		
		String fullFilePath=segment.getFileFullPath();
		
		String replacePath = this.getMacroPrefixReplacesDir();
		
		String macroVar = this.getMacroPrefixForDir();
		
		// The macro variable name may be supplied with or without its leading ampersand; without
		// one no path replacement applies.
		if(macroVar != null && !macroVar.trim().startsWith("&") ){
			macroVar ="&"+macroVar.trim();
		}
		
		if(!isEmpty(replacePath) && !isEmpty(macroVar)){
			 // Replaces the first occurrence of the directory, e.g. "/out/code/003_x.sas" with
			 // "/out/code" and "&SEGDIR" gives "&SEGDIR/003_x.sas"; when there is no match, the
			 // include uses the literal full path and mainIncludedFilePath is not set here.
			 int replaceIndex=  fullFilePath.indexOf(replacePath);
			
			 if(replaceIndex!=-1){
			 
				 fullFilePath= fullFilePath.substring(0, replaceIndex)+macroVar+
				 		fullFilePath.substring(replaceIndex + replacePath.length());
				 segment.setMainIncludedFilePath(fullFilePath);
			 }
		}
		
		// The /source2 option of SAS %include writes the included source to the log.
		includesOnlyProgramCode.append("\n%include \""
		        + fullFilePath + "\" /source2;\n");
	}

	public String getSegmentIdxDatasetName() {
		return "code_segment_index";
	}

	/**
	 * Assigns the libref, creates the index dataset when it is missing, then inserts one row; each
	 * statement is closed in its own finally with close errors ignored, while errors from the
	 * libname, create or insert propagate.
	 */
	protected void recordSegment(CodeSegmentFile seg) throws Exception {
		
		String datasetName= getSegmentIdxDatasetName();
		String libname="mipCdSeg";
		Statement stmt = null;
		try
		{
			stmt = getSASJDBCConnection().createStatement();
			
			// The libref is assigned again on every call, pointing at the segment directory, so
			// the index dataset sits beside the segment files.
			JdbcHelper.submitUpdate(stmt, "libname "+libname+" \"" + getSegmentDirectoryPath()+"\";");
		}
		finally
		{
			if(stmt != null)
			{
				try{stmt.close();}catch(Exception ex){}
			}
		}
		boolean createNeeded=false;
		Statement stmt2 = null;
		try
		{
			stmt2 = getSASJDBCConnection().createStatement();
			// A null last-modified timestamp is taken to mean the dataset does not exist yet.
			createNeeded = JdbcHelper.getDatasetLastModifiedTimestamp(stmt2, libname, datasetName) == null;
		}
		finally
		{
			if(stmt2 != null)
			{
				try{stmt2.close();}catch(Exception ex){}
			}
		}

	    
		if (createNeeded) {
			Statement stmt3 = null;
			try
			{
				stmt3 = getSASJDBCConnection().createStatement();
	            JdbcHelper.submitUpdate(stmt3, String.format(CODE_SEGMENT_TABLE_CREATE, libname, datasetName));
			}
			finally
			{
				if(stmt3 != null)
				{
					try{stmt3.close();}catch(Exception ex){}
				}
			}
		}

		PreparedStatement pstmt = null;
		try {
			pstmt = getSASJDBCConnection()
			        .prepareStatement(
			                String.format(
			                        "insert into %s.%s(segment_rk, segment_nm, segment_desc, segment_type_cd, main_included_flg,"
			                                + "result_nm, file_path_nm, main_include_file_path_nm) "
			                                + "values(?,?,?,?,?,?,?,?)", libname, datasetName));
			// segment_rk holds the program position, segment_nm the sanitised name, result_nm the
			// numbered file name, and main_included_flg "T" or "F"; a null type is stored as an
			// empty string.
			pstmt.setInt(1, seg.getProgramPosition());
			pstmt.setString(2, seg.getName());
			pstmt.setString(3, seg.getDescription());
			pstmt.setString(4,
			        seg.getType() != null ? seg.getType().name() : "");
			pstmt.setString(5, seg.isIncludedInMain() ? "T" : "F");
			pstmt.setString(6, seg.getFileName());
			pstmt.setString(7, seg.getFileFullPath());
			// Null unless addInclude replaced part of the path with the macro variable.
			pstmt.setString(8, seg.getMainIncludedFilePath());
			
			pstmt.executeUpdate();
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception ex) {
					// ignore
				}
			}
		}

	}
	
	
	/**
	 * Uses the same label keys as getSegmentHeader; unlike there, an exception from
	 * Messages.getString is not caught here.
	 */
	protected String getSegmentIdxDescription(CodeSegmentType segmentType) {
		if (segmentType == null) {
			return "";
		}
	
		String segmentLabel = "";
		String segmentKey = "";
		switch (segmentType) {
		case pre_execution_program:
			segmentKey = "code_gen.piece.label.preExecution.txt";
			break;
		case libref_definitions:
			segmentKey = "code_gen.piece.label.libref.txt";
			break;
		case risk_environment_setup:
			segmentKey = "code_gen.piece.label.risk.env.txt";
			break;
	
		case model_code:
			segmentKey = "code_gen.piece.label.models.txt";
			break;
		case postprocess_code:
			segmentKey = "code_gen.piece.label.postprocess.txt";
			break;
		case product_modelgroup_mapping:
			segmentKey = "code_gen.piece.label.loanMapping.txt";
			break;
		case project_define_code:
			segmentKey = "code_gen.piece.label.projectDefine.txt";
			break;
		case back_testing_code:
			segmentKey = "code_gen.piece.label.backtesting.txt";
			break;
		case hprisk_code:
			segmentKey = "code_gen.piece.label.invoking.hprisk.txt";
			break;
		case run_instance_summary:
			segmentKey = "code_gen.piece.label.invoking.summary.txt";
			break;
		case mitigation_code:
			segmentKey = "code_gen.piece.label.mitigation.txt";
			break;
	
		default:
			break;
		}
	
		if (!isEmpty(segmentKey)) {
			segmentLabel = Messages.getString(segmentKey);
			if (segmentLabel == null) {
				segmentLabel = "";
			}
	
			// A lookup result equal to the key is treated as having no text, so the description
			// becomes empty.
			if (segmentLabel.equals(segmentKey)) {
				segmentLabel = "";
			}
		}
	
		return segmentLabel;
	}

	/**
	 * @param segmentType
	 * @return the execution step whose status macro code precedes the segment,
	 *         or null if the segment has none
	 */
	protected CodeExecutionStepType getSegmentExecutionType(
	        CodeSegmentType segmentType) {
		// The step mapping is fixed here, independent of CodeSegmentType.getExecutionStep.
		if (segmentType == null) {
			return null;
		}

		if (segmentType.equals(CodeSegmentType.risk_environment_setup)) {
			return CodeExecutionStepType.envCreate;
		} else if (segmentType.equals(CodeSegmentType.hprisk_code)) {
			return CodeExecutionStepType.hpriskInvoke;
		} else if (segmentType.equals(CodeSegmentType.run_instance_summary)) {
			return CodeExecutionStepType.writeSummary;
		}

		return null;
	}

	public String getSegmentHeader(CodeSegmentType segmentType) {
		if (segmentType == null) {
			return "";
		}

		String segmentHeaderKey = "";

		switch (segmentType) {
		case pre_execution_program:
			segmentHeaderKey = "code_gen.piece.label.preExecution.txt";
			break;
		case libref_definitions:
			segmentHeaderKey = "code_gen.piece.label.libref.txt";
			break;
		case risk_environment_setup:
			segmentHeaderKey = "code_gen.piece.label.risk.env.txt";
			break;

		case model_code:
			segmentHeaderKey = "code_gen.piece.label.models.txt";
			break;
		case postprocess_code:
			segmentHeaderKey = "code_gen.piece.label.postprocess.txt";
			break;
		case product_modelgroup_mapping:
			segmentHeaderKey = "code_gen.piece.label.loanMapping.txt";
			break;
		case project_define_code:
			segmentHeaderKey = "code_gen.piece.label.projectDefine.txt";
			break;
		case back_testing_code:
			segmentHeaderKey = "code_gen.piece.label.backtesting.txt";
			break;
		case hprisk_code:
			segmentHeaderKey = "code_gen.piece.label.invoking.hprisk.txt";
			break;
		case run_instance_summary:
			segmentHeaderKey = "code_gen.piece.label.invoking.summary.txt";
			break;
		case mitigation_code:
			segmentHeaderKey = "code_gen.piece.label.mitigation.txt";
			break;

		default:
			break;
		}

		String segmentHeader = "";

		if (!isEmpty(segmentHeaderKey)) {
			segmentHeader = segmentHeaderKey;
			// On a lookup failure the header keeps the key, which the equality check below turns
			// into an empty header.
			try {
				segmentHeader = Messages.getString(segmentHeaderKey);
			} catch (Exception ex) {
				Logger.getLogger(getClass()).error(
				        "failed to retrieve text for resource=>"
				                + segmentHeaderKey + "<" + ex.getMessage(), ex);
				// ignore
			}
			if (isEmpty(segmentHeader)) {
				return "";
			}

			if (segmentHeader.equals(segmentHeaderKey)) {
				return "";
			}
			// Section header
			segmentHeader = formatAsMacroSectionComment(segmentHeader);
		}

		return segmentHeader;
	}

	protected String generateStatusMacroCode(CodeExecutionStepType step, boolean hasErrors) {
		// A new helper is created on each call and no state is kept between calls.
		CodeGenStatusMacroHelper statusHelper = new CodeGenStatusMacroHelper();
		return statusHelper.generateStatusMacroCode(step, hasErrors);
	}

	@Override
    protected DirectoryService getDirectoryService()
    {
        return getCodeGenContext().getDirectoryService();
    }

	protected FileServiceInterface getFileService() throws Exception {
		return getCodeGenContext().getWorkspaceServiceInterface().getFileService();
	}

	protected WorkspaceServiceInterface getWorkspaceServiceInterface() {
		return getCodeGenContext().getWorkspaceServiceInterface();
	}

	/**
	 * Returns the constructor value, used both for file paths and for the libref of the index
	 * dataset.
	 */
	protected String getSegmentDirectoryPath() throws Exception {
		return codeSegmentOutputDirPath;
	}

	public String getMacroPrefixForDir() {
		return macroPrefixForDirPath;
	}

	public String getMacroPrefixReplacesDir() {
		return macroPrefixReplacesDirPath;
	}
}
