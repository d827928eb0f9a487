/*
 * Builds download links for a run instance's result files, adding one link for each result file
 * that the file service reports as existing, and records each file's size keyed by result type
 * name. The constructor reads the execution status once to decide whether the run is finished.
 * Finished runs check eight result types; any other run checks only the three code-generation
 * outputs. setOutputDirectoriesAndCheck maps each type to a path from the OutputLocation, tests
 * that path and appends to the list passed to the constructor, changing it in place; callers then
 * read the links and sizes through the getters.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.FilePermissionException;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.GeneralServiceExceptionHolder;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpMethod;

public class ResultFileLinkHelper {
	private static final Log logger = LogFactory.getLog( ResultFileLinkHelper.class );
	/**
	 * Query string for a result link; with run id 42 and sasCode it gives
	 * "?runInstanceKey=42&runResultType=sasCode".
	 */
	private static final String parmFormat = "?runInstanceKey=%d&runResultType=%s";
	
	/**
	 * Filled once in the static block. These three types are also the first three entries of
	 * COMPLETED_LIST, so links for a finished run start in the same order.
	 */
	private static List<RunResultType> NOT_COMPLETED_LIST = new ArrayList<RunResultType>(3);
	private static List<RunResultType> COMPLETED_LIST;

	private RunInstanceRep runInstanceRep;
	private List<Link> links;
	private Map<String, Double> fileSizeMap;
	private boolean completed;
	
	static {
		NOT_COMPLETED_LIST.add( RunResultType.sasCode );
		NOT_COMPLETED_LIST.add( RunResultType.genCodeLog );
		NOT_COMPLETED_LIST.add( RunResultType.genErrorsFile );
		
		// Three generation outputs plus the five execution results below make eight entries,
		// matching the initial capacity.
		COMPLETED_LIST = new ArrayList<RunResultType>(8);
		COMPLETED_LIST.addAll(NOT_COMPLETED_LIST);
		COMPLETED_LIST.add( RunResultType.runLog );
		COMPLETED_LIST.add( RunResultType.runErrorsFile );
		COMPLETED_LIST.add( RunResultType.execSummaryFile );
		COMPLETED_LIST.add( RunResultType.scenResultsTable );
		COMPLETED_LIST.add( RunResultType.scenSummaryTable );
	}

	public ResultFileLinkHelper( RunInstanceRep runInstanceRep, List<Link> links ) {
		this.runInstanceRep = runInstanceRep;
		this.links = links;
		ExecutionStatus status = runInstanceRep.getExecutionStatus();
		// Only completed and completedWithErrors count as finished; any other status, null
		// included, limits the checks to the generation outputs. runInstanceRep must be non-null
		// here.
		completed = (status == ExecutionStatus.completed || status == ExecutionStatus.completedWithErrors);
		fileSizeMap = new HashMap<String, Double>();
	}
	
	public RunInstanceRep getRunInstanceRep() {
		return runInstanceRep;
	}
	public List<Link> getLinks() {
		return links;
	}
	public Map<String, Double> getFileSizeMap() {
		return fileSizeMap;
	}
	
	public String getRunInstanceName() {
		return runInstanceRep.getName();
	}
	
	public void setOutputDirectoriesAndCheck( OutputLocation outputDirectories, FileServiceInterface fileService ) {
		// A null location adds no links and no sizes, leaving the list as passed in.
		if( outputDirectories != null ) {
			List<RunResultType> resultTypesToCheck = (completed ? COMPLETED_LIST : NOT_COMPLETED_LIST);
			for( RunResultType resultType : resultTypesToCheck ) {
				try {
					// A result type with no branch below keeps a null path and is skipped.
					String filePath = null;
					if( resultType == RunResultType.sasCode ) {
						filePath = outputDirectories.getSASProgramFilePath();
					}
					else if( resultType == RunResultType.runLog ) {
						filePath = outputDirectories.getCodeExecutionLogFilePath();
					}
					else if( resultType == RunResultType.runErrorsFile ) {
						filePath = outputDirectories.getCodeExecutionErrorLogFilePath();
					}
					else if( resultType == RunResultType.genCodeLog ) {
						filePath = outputDirectories.getCodeGenerationLogFilePath();
					}
					else if( resultType == RunResultType.execSummaryFile ) {
						filePath = outputDirectories.getCodeExecutionSummaryReportFilePath();
					}
					else if( resultType == RunResultType.genErrorsFile ) {
						filePath = outputDirectories.getCodeGenerationErrorLogFilePath();
					}
					else if( resultType == RunResultType.scenResultsTable ) {
						filePath = outputDirectories.getHpRiskScenResultTableFilePath();
					}
					else if( resultType == RunResultType.scenSummaryTable ) {
						filePath = outputDirectories.getHpRiskSummaryTableFilePath();
					}
					if( filePath != null && fileService.doesFileExist( filePath ) ) {
						try {
							AssignFileref assignment = new AssignFileref();
							assignment.setExternalFile(filePath);
							FilerefServiceInterface newFile = fileService.assignFileref( assignment );
							Double fileSize = newFile.getFileInfo().getFilesize();
							fileSizeMap.put(resultType.name(), fileSize);
						}
						catch( GeneralServiceExceptionHolder e ) {	
							// A failed fileref assignment only loses the size entry: the link
							// below is still added, so fileSizeMap can lack keys for linked types.
							logger.error(	"The construction of the links reported an error. " + e.getMessage(), e );
						}
						links.add( createLink( resultType ) );
					}
				}
				catch( FilePermissionException fpe ) {
					// A permission failure is logged and the loop moves on to the next type, so
					// that type gets no link.
					logger.error( String.format("Permission exception encountered when determining if %s file exists for run instance %d: \"%s\"", resultType.name(), runInstanceRep.getId(), fpe.getMessage()) );
				}
			}
		}
	}
	
	private Link createLink( RunResultType resultType ) {
		// With run id 42 and runLog this yields
		// "/runResults?runInstanceKey=42&runResultType=runLog".
		String runInstanceUrl = "/runResults" + String.format(parmFormat, runInstanceRep.getId(), resultType.name() );
				
		Link resultLink = new Link( HttpMethod.GET.name(), "file", runInstanceUrl );
		
		resultLink.setType( resultType.getMediaTypeString() );
		resultLink.setItemType( resultType.name() );
		resultLink.setTitle( Messages.getDbString( resultType ) );
		
		return resultLink; 
	}
}
