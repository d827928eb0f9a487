package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.modimp.codegen.generators.CodeGenBaseHelper;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.FullNameResponse;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * CodeSegmentFileHelper is a class which helps to manage the program code segments which
 * are written to separate files and included by the main program.<br>
 * <br>
 * 
 * CodeSegmentFileHelper can be used for the following purposes. <br>
 *    1. Create and write to a segment. <br>
 *    2. Create an in-memory list of the segments. <br>
 *    3. Create and write to a dataset the list of the segments. <br>
 *    
 * 
 *
 */
public class CodeSegmentFileHelper extends CodeGenBaseHelper {

	/**
	 * the macro variable which replaces the directory path in the generated include statements. <br>
	 * This may be null. If not null it will be replaced by a string in the generated code. <br>
	 */
	String macroPrefixForDirPath = null;

	/**
	 * the actual directory path which needs to be replaced by the above value. <br>
	 * This may be null. Needed only if the macroPrefixForDirPath has a value. <br>
	 */
	String macroPrefixReplacesDirPath = null;

	/**
	 * the actual directory path where the code-segment files should be stored. <br>
	 * An actual value must be specified. <br>
	 */
	String codeSegmentOutputDirPath = null;

	/**
	 * 
	 * @param cgContext
	 * @param isDebugOn         true to generate debugging information etc.
	 * @param hasPreExecutionProgram  true if the code requires a pre-execution prorgam.<br>
	 * @param codeSegmentOutputDirPath
	 * @param macroPrefixForDirPath (null or empty if not needed)
	 * @param macroPrefixReplacesDirPath (null or empty if not needed)
	 * 
	 */
	public CodeSegmentFileHelper(CodeGenContext cgContext, boolean isDebugOn, boolean hasPreExecutionProgram, String codeSegmentOutputDirPath, String macroPrefixForDirPath, String macroPrefixReplacesDirPath) {
		super(cgContext, isDebugOn, hasPreExecutionProgram);
		this.codeSegmentOutputDirPath  = codeSegmentOutputDirPath ;
		this.macroPrefixForDirPath = macroPrefixForDirPath; 
		this.macroPrefixReplacesDirPath = macroPrefixReplacesDirPath; 
	}
	
	protected List<CodeSegmentFile> codeSegmentFiles = new ArrayList<CodeSegmentFile>();
	private static String CODE_SEGMENT_TABLE_CREATE = 
			"   create table %s.%s " +
			"   (segment_rk         num, "+
			"    segment_nm         varchar(250), "+
			"    segment_desc       varchar(256),  "+
			"    segment_type_cd    varchar(40), "+
			"    main_included_flg  varchar(1),  "+
			"    result_nm            varchar(250), " +
			"    file_path_nm       varchar(1024), " +
			"    main_include_file_path_nm       varchar(1024) "+
			
			"   )";
	
	/**
	 * This method creates the code defining the macro variable for the segment directory path.<br>
	 * The part of the segment directory path covered by jobOutputPath is replaced by the job output path macro variable.<br>
	 * 
	 * @param jobOutputPathMacroVar (e.g. _output_path_abc)
	 * @param jobOutputPath  the path which the job output path macro variable stands for.
	 * @return
	 */
	public String createCodeSegmentMacroCode(String jobOutputPathMacroVar , String jobOutputPath) {
		// Both the replaced path and the macro variable must have been set, by the constructor or
		// setReplaceDirWithMacroVar, before this is called.
		String codePath = getMacroPrefixReplacesDir() ;
		String macroVar = getMacroPrefixForDir() ;
		// The job output path must be a leading prefix of the replaced directory path; its length
		// is cut off and the rest kept, e.g. "/out/job1" and "/out/job1/code" give
		// "&_output_path_abc/code". A null replaced path throws here.
		String segmentpath = "&" + jobOutputPathMacroVar + codePath.substring(jobOutputPath.length());
		return generateCodeToDefineMacroVar(macroVar, bquote(segmentpath));
	}



	/**
	 * Change the macro etc.
	 * 
	 * @param macroVar
	 * @param dirPath
	 */
	public void setReplaceDirWithMacroVar(String macroVar, String dirPath) {
		this.macroPrefixForDirPath = macroVar;
		this.macroPrefixReplacesDirPath = dirPath; 
	}


	/**
	 * Synchronized so that computing the next position and adding to the list stay paired, giving
	 * each segment a distinct 1-based program position.
	 */
	protected synchronized CodeSegmentFile registerSegement(String prefixFileName) {
		CodeSegmentFile segment = new CodeSegmentFile();
		// The position is one more than the highest registered position, so the first segment is
		// 1 and positions are not reused after removeSegmentFile.
		int index = 0;
		for (CodeSegmentFile cfi : codeSegmentFiles) {
			if (cfi != null && cfi.getProgramPosition() > index) index = cfi.getProgramPosition();
		}
		index++;
		codeSegmentFiles.add(segment);
		segment.setProgramPosition(index);

		// Generate file name
		String indexAsString = "000" + index;
		// Keeps the last three digits, zero padded: 7 gives "007" and 42 gives "042". From 1000
		// onward only the last three digits remain, so 1001 gives "001".
		indexAsString = indexAsString.substring(indexAsString.length() - 3);

		if (prefixFileName == null) prefixFileName = "";
		// The file name is the padded position, an underscore, and the prefix, e.g.
		// "003_mg_loans.sas".
		segment.setFileName(indexAsString + '_' + prefixFileName);

		return segment;
	}

	public void removeSegmentFile(String name) {
		int index = -1;
		for (int i = 0; i < this.codeSegmentFiles.size(); i++) {
			CodeSegmentFile cfi = this.codeSegmentFiles.get(i);
			// Matches by name ignoring case and removes only the first match. Positions of the
			// other segments are not renumbered.
			if (cfi != null && cfi.getName() != null && cfi.getName().equalsIgnoreCase(name)) {
				index = i; break;
			}
		}
		if (index >= 0) {
			this.codeSegmentFiles.remove(index);
		}
	}

	/**
	 * Get copies of Code-segment file handles.<br>
	 * 
	 * The copies are ordered by program position.<br>
	 * 
	 * @return
	 */
	public CodeSegmentFile[] getSegmentFiles() {
		// Sized to the full list; null entries are skipped below, so trailing slots stay null.
		CodeSegmentFile[] files = new CodeSegmentFile[this.codeSegmentFiles.size()];

		// Order the copies by program position.
		List<Integer> ids = new ArrayList<Integer>();
		Map<Integer, CodeSegmentFile> map  = new HashMap<Integer, CodeSegmentFile>();

		// 1. Add data to in memory structure.
		for (int i = 0; i < this.codeSegmentFiles.size(); i++) {
			CodeSegmentFile cfi = this.codeSegmentFiles.get(i);
			if (cfi != null) {
				ids.add(cfi.getProgramPosition());
				// Keyed by position, so two segments with the same position collapse to the last
				// one while its id still appears twice in the sorted list.
				map.put(cfi.getProgramPosition(), cfi);
			}
		}

		// 2. Order the list. !
		Collections.sort(ids);

		// 3. Store in the order.
		for (int i = 0; i < ids.size(); i++) {
			CodeSegmentFile cfi = map.get(ids.get(i));
			// Each entry is a fresh object filled by populate, so callers receive separate handles
			// from the registered list.
			files[i] = new CodeSegmentFile();
			files[i].populate(cfi);
		}

		return files;
	}


	/**
	 * The wrapper method used to write a code-segment to a file and include it in the segments.<br>
	 * This method +
	 * 			1. Find the files and writes the file.<br>
	 * 			2. Updates the table (code segment file index) if the actual file code is written.<br>
	 *              2A. Gets the header texts and format the header comments.<br>
	 *              2B. Creates and add status generation code based on the execution step.<br>
	 * 			2B. Write the segment.<br>
	 * 			   2BA. Determine the prefixFileName to use.<br>
	 *             2BB. Call writeSegment method to write the segment.<br>
	 *             2BC. Update the includesOnlyProgramCode and fullTextProgramCode programs.<br>
	 *             2BD. Update the segment and table (segment) data.<br>
	 *     
	 * 
	 * 
	 * @param segmentType (defined at the entire segment level !!!)
	 * @param segmentCode    actual code to be writen to the file
	 * @param appendToFileName  anything which helps to recognize this segment. (can be empty or null)
	 * @param fullTextProgramCode (segment code will be added at the end of this if includeInMain is false, the include statement if includeInMain is true, and segmentHeader for the segment added if headersEnabled is true)
	 * @param includesOnlyProgramCode (segment include code will be added at the end of this, and segmentHeader for the segment added if headersEnabled and headerInInclude are true)
	 * @param headersEnabled true if the segments should look like headers.
	 * @param includeInMain true to add the include statement rather than the segment code to fullTextProgramCode.
	 * @param headerInInclude  true to add the header to includesOnlyProgramCode as well (only if headersEnabled).
	 * 
	 * @param containsErrors      true if the generated code contains errors.
	 * @param runInstanceType
	 * 
	 * @return CodeSegmentFile
	 */
	public CodeSegmentFile writeSegment(
			CodeSegmentType segmentType, 
			String segmentCode, 
			String appendToFileName, 

			// The two generated programs. A null value is replaced by a new builder.
			StringBuilder fullTextProgramCode,
			StringBuilder includesOnlyProgramCode,

			boolean headersEnabled, boolean includeInMain, boolean headerInInclude,

			boolean containsErrors, String runInstanceType
			) throws Exception {
		
		Logger log = getCGUserLog();
		log.info("\n\t\n");

		// So no errors.
		if (fullTextProgramCode == null) {
			// Null builders are replaced by local ones, so text appended to them is lost to the
			// caller.
			fullTextProgramCode = new StringBuilder();
		}
		if (includesOnlyProgramCode == null) {
			includesOnlyProgramCode = new StringBuilder();
		}

		if (segmentCode == null) {
			segmentCode = "";
		}

		// a. Header/begin.
		if (headersEnabled) {
			String sectionHeader = "";
			// Descriptions ending in ".fmt" carry placeholders, so the file-name text is passed as
			// the format argument; segmentType must not be null here when headers are enabled.
			if (segmentType.getDescriptionResourceKey().endsWith(".fmt")) {
				sectionHeader = this.getSegmentHeader(segmentType, appendToFileName);
			} else {
				sectionHeader = this.getSegmentHeader(segmentType);
			}
			
			// The header goes before the status macro code and before the include or segment code,
			// so it comes first in both programs.
			if (!isEmpty(sectionHeader)) {
				fullTextProgramCode.append(sectionHeader);
				if (headerInInclude) {
					includesOnlyProgramCode.append(sectionHeader);
				}
			}
		}
		
		// a. Compute the possible program execution step and add the macro execution code.
		CodeExecutionStepType executionStep = getSegmentExecutionType(segmentType);
		if (executionStep != null) {
			// Status code is added to both programs regardless of includeInMain, ahead of the
			// segment's own code.
			String statusMacroCode = generateStatusMacroCode(executionStep, containsErrors, runInstanceType);
			fullTextProgramCode.append(statusMacroCode);
			includesOnlyProgramCode.append(statusMacroCode);			
		}


		// b. Actual code segment. (writes the file etc.)
		appendToFileName = appendToFileName != null ? appendToFileName.trim().toLowerCase() : "";
		String segmentTypeName = "";
		if (segmentType != null) {
			segmentTypeName = segmentType.name();
			if (segmentType == CodeSegmentType.model_code) {
				// Short names keep file names compact, e.g. model_code with "Loans" gives
				// "mg_loans".
				segmentTypeName = "mg";
			}
			
			// Try to reduce the file name.
			if (segmentType == CodeSegmentType.pre_execution_program) {
				segmentTypeName = "pre_exec";
			}
		}
		// The underscore is added only when both parts are non-empty, avoiding leading or trailing
		// underscores.
		String spacer = (!isEmpty(segmentTypeName) && !isEmpty(appendToFileName)) ? "_" : "";
		StringBuilder includeStatement = new StringBuilder(1000);
		// The include statement is collected in its own builder so it can go into both programs or
		// only the includes-only one.
		CodeSegmentFile segment = this.writeSegment(segmentTypeName + spacer +  appendToFileName, segmentCode, includeStatement);
		includesOnlyProgramCode.append(includeStatement);
		if (includeInMain) {
			fullTextProgramCode.append(includeStatement);
		} else {
			fullTextProgramCode.append(segmentCode);
		}
		segment.setIncludedInMain(includeInMain);
		segment.setType(segmentType);
		
		// Get the predefined description.
		segment.setDescription(getSegmentIdxDescription(segmentType));

		// c. update index data set (table).
		this.recordSegment(segment);

		return segment;
	}


	/**
	 * Writes one segment to a file, Does NOT update the table (code segment file index).
	 * 
	 * @param prefixFileName  anything which helps to recognize this segment. (can be empty or null)
	 * @param segmentCode
	 * @param includesOnlyProgramCode
	 * @return
	 * @throws Exception
	 */
	protected CodeSegmentFile writeSegment(String prefixFileName, String segmentCode, StringBuilder includesOnlyProgramCode) 
			throws Exception {

		if (segmentCode == null) {
			segmentCode = "";
		}

		// a. Configure the "fileName" which is based on the index.
		prefixFileName = configurePrefixFileName (prefixFileName);
		// Must run before addPaths, which uses the file name set during registration.
		CodeSegmentFile segment = this.registerSegement(prefixFileName);
		segment.setName(prefixFileName);
		this.addPaths(segment);
		
		//Write the file.
		this.getDirectoryService().writeToServerFile(segmentCode, segment.getFileFullPath());
		this.addInclude(includesOnlyProgramCode, segment);

		return segment;
	}

	protected String configurePrefixFileName(String prefixFileName) {
		if (isEmpty(prefixFileName)) {
			// An empty name gets a fixed default, so several such segments differ only by their
			// position prefix.
			return "code_segment.sas";
		}

		// Only the first dot splits body from suffix, so "a.b.sas" keeps ".b.sas" as suffix, and
		// the suffix is not cleaned.
		int dotIndex = prefixFileName.indexOf('.');
		String suffix = ".sas";
		String body = prefixFileName;
		if (dotIndex != -1) {
			suffix = prefixFileName.substring(dotIndex);
			body = prefixFileName.substring(0,  dotIndex);
		}

		// Any character other than letters, digits, underscore or hyphen becomes an underscore,
		// e.g. "mg_loan 1" becomes "mg_loan_1".
		Pattern allowedChars = Pattern.compile( "[^A-Za-z0-9_-]" );
		Matcher m = allowedChars.matcher(body);
		prefixFileName = m.replaceAll("_") + suffix;
		return prefixFileName;
	}


	/**
	 * Add the full path to the segment (segment.setFileFullPath).
	 * 
	 * @param segment
	 */
	protected void addPaths(CodeSegmentFile segment) throws Exception {

		// a. Full physical path.
		String directoryPath = this.getSegmentDirectoryPath();
		FileServiceInterface fileService = this.getFileService();


		FullName fname = new FullName();
		fname.setParentName(directoryPath);
		fname.setShortName(segment.getFileName());
		// The workspace file service resolves the directory and file name to the full path used
		// for writing and including.
		FullNameResponse resp  = fileService.fullName(fname);
		String fullPath = resp.getFullPath();
		segment.setFileFullPath(fullPath);
	}

	protected void addInclude(StringBuilder includesOnlyProgramCode, CodeSegmentFile segment) {
		if (includesOnlyProgramCode == null) {
			return;
		}

		// a. Full physical path.

		String fullFilePath = segment.getFileFullPath();

		// b. Get path with macro version.
		String replacePath = this.getMacroPrefixReplacesDir();
		String macroVar = this.getMacroPrefixForDir();
		// Without a macro variable no path replacement applies.
		if (macroVar != null && !macroVar.trim().startsWith("&")) {
			macroVar = "&" + macroVar.trim();
		}

		if (!isEmpty(replacePath) && !isEmpty(macroVar)) {
			// Only the first occurrence of the replaced path is substituted, and the main include
			// path is set only when a match was found.
			int replaceIndex = fullFilePath.indexOf(replacePath);
			if (replaceIndex != -1) {
				fullFilePath = fullFilePath.substring(0,replaceIndex) + macroVar + fullFilePath.substring(replaceIndex + replacePath.length());
				segment.setMainIncludedFilePath(fullFilePath);
			}
		}

		// c. write to sas program.
		includesOnlyProgramCode.append("\n%include \"" + fullFilePath + "\" /source2;\n");
	}


	// ==========================================
	//  Dataset for the segment information
	// ==========================================



	protected void recordSegment(CodeSegmentFile seg) throws Exception {
		String datasetName  = this.getSegmentIdxDatasetName();

		// b. JDBC libref
		String libname = "mipCdSeg";
		{
			Statement stmt = null;
			try {
				stmt =  this.getSASJDBCConnection().createStatement();
				// Assigns a library to the segment directory so the index dataset lives beside the
				// segment files.
				JdbcHelper.submitUpdate(stmt, "libname " + libname + " \"" + this.getSegmentDirectoryPath() + "\";");

			} finally {
				// Close errors are ignored so they never mask the result of the submitted
				// statement.
				if (stmt != null)try {stmt.close();} catch (Exception ex) {}
			}
		}

		// c. create data set if needed.
		boolean createNeeded = false;
		{
			Statement checkStmt = null;
			try {
				checkStmt =  this.getSASJDBCConnection().createStatement();
				// A missing last-modified timestamp means the dataset does not exist yet, so it is
				// created once and later calls only insert.
				createNeeded = JdbcHelper.getDatasetLastModifiedTimestamp(checkStmt, libname, datasetName) == null;
			} finally {
				if (checkStmt != null)try {checkStmt.close();} catch (Exception ex) {}
			}
		}
		if (createNeeded) {
			Statement createStmt = null;
			try {
				createStmt =  this.getSASJDBCConnection().createStatement();
				JdbcHelper.submitUpdate(createStmt, String.format(CODE_SEGMENT_TABLE_CREATE, libname, datasetName));
			} finally {
				if (createStmt != null)try {createStmt.close();} catch (Exception ex) {}
			}
		}

		// d. update data.
		PreparedStatement pstmt = null;
		try {
			pstmt = this.getSASJDBCConnection().prepareStatement(String.format(
					"insert into %s.%s" +
					"(segment_rk, segment_nm, segment_desc, " +
					       "segment_type_cd, main_included_flg," +
					       "result_nm, file_path_nm, main_include_file_path_nm" +
							") " +
							"values(?,?,?,?,?,?,?,?)", 
					libname, datasetName)
					);
			pstmt.setInt(1, seg.getProgramPosition());
			pstmt.setString(2, seg.getName());
			pstmt.setString(3, seg.getDescription());
			// An untyped segment is stored with an empty type code rather than null.
			pstmt.setString(4, (seg.getType() != null) ? seg.getType().name() : "");

			// is it included in full program ?
			pstmt.setString(5, seg.isIncludedInMain() ? "T" : "F");
			
			pstmt.setString(6, seg.getFileName());
			pstmt.setString(7, seg.getFileFullPath());
			// Null when the directory path was not replaced by the macro variable.
			pstmt.setString(8, seg.getMainIncludedFilePath());

			pstmt.executeUpdate();

		} finally {
			if (pstmt != null)try {pstmt.close();} catch (Exception e) {}
		}

	}

	public String getSegmentIdxDatasetName() {
		return "code_segment_index";
	}

	/**
	 * The Name - Description of the segment
	 * @param segmentType
	 * @return
	 */
	protected String getSegmentIdxDescription(CodeSegmentType segmentType) {
		if (segmentType == null) {
			return "";
		}
		String segmentLabel = "";
		String segmentKey = "";
		switch (segmentType) {
		      case pre_execution_program:             segmentKey = "code_gen.piece.label.preExecution.txt";   break;
		      case user_libref_definitions:           segmentKey = "code_gen.piece.label.user_libref.txt";   break;
		      case libref_definitions:                segmentKey = "code_gen.piece.label.libref.txt";   break;
		      case risk_environment_setup:            segmentKey = "code_gen.piece.label.risk.env.txt";   break;
			  case risk_data_object_code:             segmentKey = "code_gen.piece.label.riskDataObject.txt";   break;
			  case model_code:                        segmentKey = "code_gen.piece.label.models.txt";   break;
			  case postprocess_code:                  segmentKey = "code_gen.piece.label.postprocess.txt";   break;
			  case computed_code:                     segmentKey = "code_gen.piece.label.computed.txt";   break;
			  case product_modelgroup_mapping:        segmentKey = "code_gen.piece.label.loanMapping.txt";   break;
			  case project_define_code:               segmentKey = "code_gen.piece.label.projectDefine.txt";   break;
			  case back_testing_code:                 segmentKey = "code_gen.piece.label.backtesting.txt";   break;
			  case hprisk_code:                       segmentKey = "code_gen.piece.label.invoking.hprisk.txt";   break;
			  case run_instance_summary:              segmentKey = "code_gen.piece.label.invoking.summary.txt";   break;
			  case mitigation_code:                 segmentKey = "code_gen.piece.label.mitigation.txt";   break;

		      default: break;
		 }
		
		if (!isEmpty(segmentKey)) {
			// A missing text comes back null or equal to the key; both are treated as no label.
			segmentLabel = Messages.getString(segmentKey);
			if (segmentLabel == null) {
				segmentLabel = "";
			}
			if (segmentLabel.equals(segmentKey)) {
				segmentLabel = "";
			}
		}
		return segmentLabel;
	}

	/**
	 * The execution step. E.g. HPRisk execution, run execution summary etc..<br>
	 * 
	 * @param segmentType
	 * @return   null if the segment does not have any execution related to it.
	 */
	protected CodeExecutionStepType getSegmentExecutionType(CodeSegmentType segmentType) {
		if (segmentType == null) {
			return null;
		}
		// Only these three types produce status code; the execution step held by the enum is not
		// consulted here.
		if (segmentType.equals(CodeSegmentType.risk_environment_setup)) {
			return CodeExecutionStepType.runExecEnvCreate;
		}
		if (segmentType.equals(CodeSegmentType.hprisk_code)) {
			return CodeExecutionStepType.runExecHpriskInvoke;
		}
		if (segmentType.equals(CodeSegmentType.run_instance_summary)) {
			return CodeExecutionStepType.runExecWriteSummary;
		}
		return null;
	}


	// =========================
	//  Headers for the segment.
	// =========================
	
	/**
	 * Retrieve the header for that segment type.<br>
	 * 
	 * @param segmentType
	 * @return String   (the header). If empty no header is needed or applicable.
	 */
	public String getSegmentHeader(CodeSegmentType segmentType) {
		// The null array cast makes the varargs parameter null, so no formatting is applied.
		return this.getSegmentHeader(segmentType, (Object[])null);
	}
	
	/**
	 * Retrieve the header for that segment type.<br>
	 * 
	 * @param segmentType
	 * @return String   (the header). If empty no header is needed or applicable.
	 */
	public String getSegmentHeader(CodeSegmentType segmentType, Object... objs) {
		if (segmentType == null) {
			return "";
		}
		return formatAsMacroSectionComment(getSegmentHeaderIntenal( segmentType, objs));
	}
	
	/**
	 * Generates code for program status write out.<br>
	 * 
	 * @param step
	 * @return
	 */
	protected String generateStatusMacroCode(CodeExecutionStepType step, boolean hasErrors, String runInstanceType) {
		CodeGenStatusMacroHelper statusHelper = new CodeGenStatusMacroHelper();
		return statusHelper.generateStatusMacroCode(step, hasErrors, runInstanceType);
	}


	/**
	 * Get the file service based on the CG contenxt.
	 * @return FileService
	 */
	protected FileServiceInterface getFileService() throws Exception {
		return this.getCodeGenContext().getWorkspaceServiceInterface().getFileService();
	}


	/**
	 * The directory path where the segment files are created.<br>
	 * 
	 * @return String directory/folder path
	 */
	protected String getSegmentDirectoryPath()  throws Exception{
		return this.codeSegmentOutputDirPath;
	}

	/**
	 * The path where the full file path will be replaced by a macro created to represent that value.<br>
	 * For e.g. <br>
	 *   1. put into macro CD_BASE
	 *   2. replace the macroPrefixReplacesDirPath by CD_BASE which will be just added back to the final program.
	 *   
	 *   
	 * 
	 * @return
	 */
	public String getMacroPrefixForDir() {
		return this.macroPrefixForDirPath;
	}


	/**
	 * The actual value of the path being replaced by the macro value.
	 * 
	 * @return
	 */
	public String getMacroPrefixReplacesDir() {
		return this.macroPrefixReplacesDirPath;
	}
	
	
	/**
	 * The actual segment header with possible macro formatting. 
	 * 
	 * @param segmentType
	 * @param objs (additional variables for substitution if any, in the order needed.)
	 * @return the header text, empty if there is none.
	 */
	public String getSegmentHeaderIntenal(CodeSegmentType segmentType, Object... objs) {
		if (segmentType == null) {
			return "";
		}
		String segmentHeaderKey = segmentType.getDescriptionResourceKey();
		String segmentHeader = "";
		if (!isEmpty(segmentHeaderKey)) {
			segmentHeader = segmentHeaderKey;

			// Retrieve some text from the property file.
			try {
	    		// On a lookup or format failure the error is logged and the key itself remains,
	    		// which the key check below turns into an empty header.
	    		segmentHeader = Messages.getString(segmentHeaderKey);
	    		if ((objs != null) && (objs.length > 0)) {
	    			segmentHeader = MessageFormat.format(segmentHeader, objs);
	    		}
			} catch (Exception e) {
				Logger.getLogger(this.getClass()).error("failed to retrieve text for resource=>" + segmentHeaderKey + "<" + e.getMessage(), e);
			}
            if (isEmpty(segmentHeader)) {
	           return "";
            }
            // The lookup returns the key when no text exists, so an equal value means no header.
            if (segmentHeader.equals(segmentHeaderKey)) {
	           // No text found for the key.
	           return "";
            }			
		}

		return segmentHeader;
	}


	/**
	 * The actual segment header as comment with possible macro formatting. 
	 * 
	 * @param segmentType
	 * @param objs  (any additional variables for non-standard macro headers. E.g. add a label to a segement.)
	 * @return the header as comment.
	 */
	public String getSegmentHeaderAsComment(CodeSegmentType segmentType, Object... objs) {
		return formatAsMacroComment(getSegmentHeaderIntenal( segmentType, objs));
	}


}
