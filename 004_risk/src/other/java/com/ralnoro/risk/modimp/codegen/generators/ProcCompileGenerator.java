package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenError;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.rest.reps.ModelGroupMappingRep;
import com.ralnoro.risk.modimp.rest.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modinv.rest.reps.CodeFailureEntity;
import com.ralnoro.risk.modinv.rest.reps.ModelCodeRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupCodeRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;
import com.ralnoro.risk.modinv.rest.reps.RiskVarTypeEntityRep;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.text.Message;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Emits one SAS proc compile block per distinct model group, each wrapped in a header comment, and
 * tallies the code generation failures reported for each group.
 */
public class ProcCompileGenerator extends CodeGenBaseHelper
{
	public ProcCompileGenerator(CodeGenContext cgContext, boolean isDebugOn)
	{
		super(cgContext, isDebugOn);
	}

	
	/**
	 * Generate proc compile code for every distinct model group in the mapping.
	 * 
	 * It is the caller's responsibility to provide a code writer.
	 * @param mapping
	 * @param riskVarTypeEntityList
	 * @param environmentFullName
	 * @param numMaxHorizons if positive, a MAXHORIZON macro variable is set first
	 * @param writeCodeInto The writer to write code into.
	 * @return true if no model group reported code generation failures.
	 */
	public boolean generateProcCompileCode(ModelGroupMappingRep mapping,
										   List<RiskVarTypeEntityRep> riskVarTypeEntityList,
										   String environmentFullName,
										   int numMaxHorizons,
										   StringBuilder writeCodeInto)
	{
		int totalFailureCount = 0;
		writeInfoMsgUserLog(CodeGenSteps.cgCompile.getMessage(), null);

		// if we don't have mappings then we're really done.
		if (mapping == null)
		{
			writeErrorMsgUserLog(CodeGenErrorType.noModelGroupMapping, writeCodeInto);
			return false;
		}


		// get list of distinct model groups
		Collection<ProductModelGroupRep> productModelGroups = mapping.getProductModelGroups();
		if( productModelGroups == null )
		{
			writeErrorMsgUserLog(CodeGenErrorType.noProductToModelGroupMap, writeCodeInto);
			return false;
		}


		Iterator<ProductModelGroupRep> iter = productModelGroups.iterator();
		
		// code to set MAXHORIZON value
		if(numMaxHorizons>0){
			// Written once, before any group block, so every compiled package can refer to
			// MAXHORIZON; zero or negative leaves it unset.
			writeCodeInto.append("\n%let MAXHORIZON = " +numMaxHorizons +";\n");
		}
		
		List<ModelGroupRep> modelGroups = new ArrayList<ModelGroupRep>();
		List<Integer> modelGroupIDs = new ArrayList<Integer>();

		
		// Collects the groups first and emits them afterwards, so group ordering follows first
		// appearance and a group shared by several products is emitted only once.
		while( iter.hasNext() )
		{
			ProductModelGroupRep pmgr = iter.next();
			ModelGroupRep mg = pmgr.getModelGroup();
			if( mg == null )
			{
				// A product with no model group is logged and skipped; it does not add to the
				// failure count, so the method can still return true.
				writeErrorMsgUserLog(CodeGenErrorType.modelGroupRetrieveFailed, writeCodeInto, null);
				continue;
			}

			// skip those that we've already got.
			if( modelGroupIDs.contains(mg.getId()) )
			{
				continue;
			}

			modelGroups.add(mg);  //defer to next 'for' block, so 'func' package definition will come later
			modelGroupIDs.add(mg.getId());
			
		}


		for ( int i=0; i< modelGroups.size(); i++)
		{
			ModelGroupRep mg = modelGroups.get(i);
			StringBuilder mgCode = new StringBuilder(1000);
			ModelGroupCodeRep mgcr = new ModelGroupCodeRep();
			mgcr.setId(mg.getId());
			mgcr.setRiskVariables(riskVarTypeEntityList);
			mgcr.setModelGroup(mg);
			// Label generation is switched off for every group requested here.
			mgcr.setLabelGenerateEnabled(false);
			
	
			// Fetched before the header is written, because the header shows this group's failure
			// count.
			int failureCnt = getModelGroupCode(mgcr, mgCode);
			totalFailureCount += failureCnt;
	
			writeCodeInto.append(createGroupHeader(mg, failureCnt) + "\n");
			
			writeCodeInto.append('\n'); //extra line feed
			// Message.format fills both {0} placeholders with the same value, so env and outlib
			// always name the same library.
			String str = Message.format("proc compile env={0}  outlib={0} package=func;\n", environmentFullName);
			writeCodeInto.append(str);
			
			writeCodeInto.append(mgCode);
			// The block is closed even when the group code is empty or only holds error comments,
			// so the emitted program stays balanced.
			writeCodeInto.append("\nrun;quit;\n");
			
		}

		

		// True only when no fetched group reported a failure.
		return totalFailureCount==0;
	}



	/**
	 * Fetches one group's code into mgCode, logs progress, and returns the number of failures: 1
	 * when the fetch itself throws, otherwise the size of the failure list.
	 */
	protected int getModelGroupCode(ModelGroupCodeRep mgcr, StringBuilder mgCode)
	{
		String name = mgcr.getModelGroup().getName();

		writeInfoMsgUserLog("\n\n" + CodeGenSteps.cgCompileModeGroup.getMessage(name), null);

		ModelGroupCodeRep results = null;
		try
		{
			results = getCodeGenContext().getInventoryServiceAdapter().getModelGroupCode(mgcr);
		}
		catch (Exception e)
		{
			// model group code failed to generate.  write code (comment) it and an exception message.
			// Branch based on the type of exception.
			CodeGenError errorCode = new CodeGenError(CodeGenErrorType.modelGroupRetrieveFailed, e, new Object[] { name });
			
			if( e instanceof MimException )
			{
				// We've got an explicit error here.  Don't lose it.
				CodeGenError cge = new CodeGenError(CodeGenErrorType.modelGroupRetrieveFailed, e);
				cge.setMessage(e.getMessage());
				errorCode.setCauses( Arrays.asList(cge) );
			}
			
			writeErrorMsgUserLog(errorCode, mgCode);
			
			// A fetch that throws counts as a single failure, however many models the group holds.
			return 1;
		}


		// first write errors
		List<CodeFailureEntity> failures = results.getFailures();
		writeCodeFailuresForModelGroup(name, failures, mgCode);


		// next write model group code
		String mgCodeText = results.getGeneratedCode();
		if (!isEmpty(mgCodeText))
		{
			mgCode.append(mgCodeText);
		}

		// write list of models successfully generated
		List<ModelCodeRep> success = results.getGeneratedModelCode();
		if (success != null && success.size() > 0)
		{

			String header = String.format(Messages.getString("code_gen.logmsg.modelGroup.success.header.fmt.txt"), name);
			// Sized at roughly 80 characters per model line.
			StringBuilder successBuffer = new StringBuilder(success.size() * 80);
			successBuffer.append('\n');
			successBuffer.append(header);
			successBuffer.append('\n');
			
			String key = Messages.getString("code_gen.logmsg.modelGenerationSuccess.fmt.txt"); //$NON-NLS-1$
			
			for (int i = 0; i < success.size(); i++)
			{
				ModelCodeRep modelCode = success.get(i);
				
				successBuffer.append("\t\t");
				successBuffer.append( String.format(key, modelCode.getName(), modelCode.getId() ) );
				
				successBuffer.append('\n');				
			}

			writeInfoMsgUserLog( successBuffer.toString(), null);
		}


		int failureCount = failures == null ? 0 : failures.size();
		
		
		if( failureCount == 0 )
		{
			// The success message is logged only when no failures came back, even if some models
			// were generated.
			writeInfoMsgUserLog( CodeGenSteps.cgCompileModeGroup.getSuccessMessage(name), null);
		}

		return failureCount;
	}



	/**
	 * Wraps every failure message in one parent error for the group and writes it into code; a
	 * null or empty list writes nothing.
	 */
	protected void writeCodeFailuresForModelGroup(String modelGroupName, List<CodeFailureEntity> failures, StringBuilder code)
	{
		if (failures == null || failures.size() == 0)
		{
			return;
		}

		List<CodeGenError> generationErrors = new ArrayList<CodeGenError>();


		for (int i = 0; i < failures.size(); i++)
		{
			CodeFailureEntity cfe = failures.get(i);

			String txt = cfe.getErrorMsg();
			CodeGenError err = new CodeGenError(CodeGenErrorType.codeGenerationFailed);
			

			err.setMessage(txt);

			generationErrors.add(err);
		}


		// now create a "parent" error to describe the failures for this model group.
		CodeGenError mainError = new CodeGenError(CodeGenErrorType.modelGroupGenericFail, null, new Object[] { modelGroupName });
		mainError.setCauses(generationErrors);
		// The secondary message states how many failures the group had, taken from the size of the
		// list built above.
		String txt = String.format(Messages.getString("code_gen.error.totalFailureCount.fmt.txt"), generationErrors.size());
		mainError.setSecondaryMessage( txt );
		

		writeErrorMsgUserLog(mainError, code);
	}



	/**
	 * Generate the header comment for the model group.
	 * @param mg
	 * @param failures number of code generation failures in the group
	 * @return the header as a macro comment, or an empty string on failure
	 */
	protected String createGroupHeader( ModelGroupRep mg, int failures )
	{
		writeInfoMsgUserLog(CodeGenSteps.cgGroupHeaderB.getMessage(mg.getName()), null);

		try
		{

			String headerFmt = Messages.getString("code_gen.program.modelgroup.header.fmt.txt"); //$NON-NLS-1$
			String mgcomment = MessageFormat.format(headerFmt, mg.getName(), mg.getModelCount(), mg.getModifiedByName(), 
					mg.getModifiedTimeStamp(), failures);
			
			// A header that formats to null becomes an empty string; the caller still appends a
			// newline after it.
			if( mgcomment == null ) return "";

			String banner = "---------------------------------------------\n" //
					+ mgcomment + '\n' //
					+ "----------------------------------------------";

			String txt = formatAsMacroComment(banner);
			
			return txt;
		}
		catch (Exception e)
		{
			// Header problems are logged but never stop generation; the group is then emitted
			// without a header.
			writeErrorMsgUserLog(CodeGenSteps.cgGroupHeaderB.getFailureMessage(mg.getName()) + ' ' + e.getMessage(), e);
		}
		
		return "";
	}
}
