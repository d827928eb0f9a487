/*
 * Builds a compile block of risk method definitions of one kind (postprocess, mitigation or
 * computed) from MIP programs. The public entry logs the step, writes a macro header comment
 * carrying the program count, then a proc compile line for the environment, the method blocks and
 * "run;quit;". Programs are skipped when null or when their sk was already seen. Each remaining
 * program is named through the shared method name map and emitted as a comment header, a "method
 * <name> kind=..." line, its formatted code and "endmethod;". Registered names accumulate in
 * riskMethodNames, per-program failures become code generation errors, and success is read back
 * from the base helper.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.util.MethodSourceType;
import com.ralnoro.risk.modimp.codegen.util.SASCommentFormatter;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.text.Message;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RiskMethodGenerator extends CodeGenBaseHelper
{
	/**
	 * Each constant carries a display name resolved from Messages when the enum is initialised, a
	 * method source type, the resource key of the per-method comment format and the key of the
	 * block header format.
	 */
	public enum RiskMethodKind
	{
		postvar( Messages.getString( "ComparableRep.PostprocessMethod.txt" ) ,
				MethodSourceType.postProcessMethod ,
				"Postprocess.method.header.sas.comment.fmt" ,
				"code_gen.program.postprocess.header.fmt" ) ,
		mitigate( Messages.getString( "ComparableRep.MitigationMethod.txt" ) ,
				MethodSourceType.mitigationMethod ,
				"Mitigation.method.header.sas.comment.fmt" ,
				"code_gen.program.mitigation.header.fmt" ) ,
		computed( Messages.getString( "ComparableRep.ComputedMethod.txt" ) ,
				MethodSourceType.computedMethod ,
				"Computed.method.header.sas.comment.fmt" ,
				"code_gen.program.computed.header.fmt.txt" );

		String methodDisplayName = null;
		MethodSourceType methodSourceType;
		String methodHeaderResourceKey;
		String mainHeaderResourceKey;

		RiskMethodKind( String methodDisplayName , MethodSourceType methodSourceType ,
				String methodHeaderResourceKey , String mainHeaderResourceKey )
		{
			this.methodDisplayName = methodDisplayName;
			this.methodSourceType = methodSourceType;
			this.methodHeaderResourceKey = methodHeaderResourceKey;
			this.mainHeaderResourceKey = mainHeaderResourceKey;
		}

		public String getMethodDisplayName()
		{
			return methodDisplayName;
		}

		public MethodSourceType getMethodSourceType()
		{
			return methodSourceType;
		}

		public String getMethodHeaderKey()
		{
			return methodHeaderResourceKey;
		}

		public String getMainHeaderKey()
		{
			return mainHeaderResourceKey;
		}
	}

	protected RiskMethodKind riskMethodKind;
	/**
	 * Names are appended on every generation call and never cleared here; the getter returns this
	 * same list.
	 */
	protected List<String> riskMethodNames = new ArrayList<String>();

	public RiskMethodGenerator( CodeGenContext cgContext , boolean isDebugOn ,
			boolean hasPreExecutionProgram , RiskMethodKind riskMethodKind )
	{
		super( cgContext , isDebugOn , hasPreExecutionProgram );
		this.riskMethodKind = riskMethodKind;
	}

	public List<String> getRiskMethodNames()
	{
		return this.riskMethodNames;
	}

	public boolean generatedRiskMethodCode( String environmentName ,
			Collection<MipProgramRep> mipPrograms , StringBuilder writeCodeInto )
			throws Exception
	{
		// TODO print user comments when mip programs is not null but is empty
		writeInfoMsgUserLog(
				CodeGenSteps.cgRiskMethodGen.getMessage( riskMethodKind.getMethodDisplayName() ) ,
				null );

		// With no programs, only the info message is logged; nothing is written and the call
		// reports success.
		if ( mipPrograms == null || mipPrograms.size() == 0 )
		{
			return true;
		}

		// ---------------------------------------------------
		// header comment specific to the method (computed, mitigation)
		// ---------------------------------------------------
		String headerText = generateHeaderComment( mipPrograms.size() ) + "\n";
		if ( ! isEmpty( headerText ) )
			writeCodeInto.append( headerText );

		// ---------------------------------------------------
		// generate the method definitions
		// ---------------------------------------------------
		String riskMethodCode = generatedRiskMethodCode( mipPrograms );
		writeCodeInto.append( "\n" );
		// The environment name fills both env and outlib.
		writeCodeInto.append( Message.format( "proc compile env={0}  outlib={0};\n" ,
				environmentName ) );

		writeCodeInto.append( riskMethodCode );
		writeCodeInto.append( "\nrun;quit;\n" );
		writeCodeInto.append( "\n\n" );
		// The result comes from the helper's recorded error state, not from the text written here.
		return isGenerationSuccessful();
	}

	protected String generatedRiskMethodCode(
			Collection<MipProgramRep> mipPrograms )
	{
		StringBuilder code = new StringBuilder( 1000 );
		SASCommentFormatter commentFormatter = new SASCommentFormatter();
		// check if we have already saw this method
		List<Integer> mipProgramIds = new ArrayList<Integer>();
		for ( MipProgramRep mipProgram : mipPrograms )
		{
			if ( mipProgram == null )
				continue;
			try
			{
				int mipProgramId = mipProgram.getSk();

				if ( mipProgramIds.contains( mipProgramId ) )
				{
					continue;
				}
				else
				{
					mipProgramIds.add( mipProgramId );
				}

				// The name map supplies the method name; an empty result is reported as an error
				// and no block is written for that program.
				String riskMethodName = getMethodNameMap().registerMethod(
						mipProgram );

				if ( ! isEmpty( riskMethodName ) )
				{
					riskMethodNames.add( riskMethodName );

					String methodHeader = generateMethodCommont(
							mipProgram );
					String methodSignature = "method %s kind=%s";
					String methodDeclareLine;
					// Rollup programs of the computed kind get kind=computed_rollup; all others
					// use the enum constant's name, for example "kind=mitigate".
					if ( riskMethodKind == RiskMethodKind.computed
							&& mipProgram.isRollup() )
					{
						methodDeclareLine = String.format( methodSignature ,
								riskMethodName ,
								"computed_rollup" );
					}
					else
					{
						methodDeclareLine = String.format( methodSignature ,
								riskMethodName ,
								riskMethodKind.name() );
					}

					// A null backtesting flag counts as false, so a label is added only for an
					// explicit true with a non-empty description, giving "method m kind=computed
					// label=<quoted description>;".
					if ( Boolean.TRUE.equals(
							mipProgram.getBacktestingMetric() )
							&& ! isEmpty( mipProgram.getDescription() ) )
					{
						String label = String.format( " label=%s;" ,
								quote( mipProgram.getDescription() ) );
						methodDeclareLine += label;
					}
					else
					{
						methodDeclareLine += ";";
					}

					// All pieces are computed before any append, so an exception in formatCode
					// leaves no partial block in the output.
					String methodCode = formatCode( mipProgram.getCode() );
					// build a risk method blob
					code.append( "\n" );

					code.append( methodHeader );
					code.append( commentFormatter.getCommentIndent() );
					code.append( methodDeclareLine );
					code.append( "\n" );

					code.append( methodCode );
					code.append( "\n" );
					code.append( commentFormatter.getCommentIndent() );
					code.append( "endmethod;\n" );
				}
				else
				{
					writeErrorMsgUserLog( String.format(
							"The name for MipProgramRep ID=%s is empty." ,
							mipProgramId ) , null );
					addCodeGenerationErrors(
							CodeGenErrorType.riskMethodCode ,
							null ,
							riskMethodKind.getMethodDisplayName() ,
							mipProgram.getName() );
				}
			}
			catch ( Exception e )
			{
				addCodeGenerationErrors(
						CodeGenErrorType.riskMethodCode ,
						e , riskMethodKind.getMethodDisplayName() ,
						mipProgram.getName() );
			}
		}
		return code.toString();
	}

	protected String generateHeaderComment( int numberOfRiskMethod )
	{
		// TODO move to Messages
		writeInfoMsgUserLog(
				CodeGenSteps.cgRiskMethodHeader.getMessage( riskMethodKind.getMethodDisplayName() ) ,
				null );
		try
		{
			String headerFmt = Messages.getString( riskMethodKind.getMainHeaderKey() );
			// The program count fills placeholder {0} of the kind-specific header format.
			String header = MessageFormat.format( headerFmt , numberOfRiskMethod );
			if ( header == null )
				return "";

			StringBuilder commentBody = new StringBuilder();
			commentBody.append(
					"---------------------------------------------" ).append(
							"\n" );
			commentBody.append( header ).append( "\n" );
			commentBody.append(
					"----------------------------------------------" );

			// The dashed lines frame the header text before it is turned into a macro comment.
			String txt = formatAsMacroComment( commentBody.toString() );
			return txt;
		}
		catch ( Exception e )
		{
			// On failure the error is recorded and no header text is produced.
			addCodeGenerationErrors(
					CodeGenErrorType.riskMethodHeaderComment , e ,
					riskMethodKind.getMethodDisplayName() );
		}
		return "";
	}

	protected String generateMethodCommont( MipProgramRep mipProgram )
	{
		List<String> headerLines = new ArrayList<String>();
		SASCommentFormatter commentFormatter = new SASCommentFormatter();

		try
		{
			String mipProgramName = mipProgram.getName();
			String modelingSystemName = mipProgram.getModelingSystemName();
			String modelingSystemVersion = mipProgram.getModelingSystemVersion();

			// The kind-specific format receives the program name as its only argument.
			headerLines.add( MessageFormat.format(
					Messages.getString( riskMethodKind.getMethodHeaderKey() ) ,
					mipProgramName ) );

			if ( ! isEmpty( modelingSystemName ) )
			{
				// The modeling system line is added only when a system name exists; the version is
				// passed along even if it is empty.
				headerLines.add( MessageFormat.format(
						Messages.getString( "ModelingSystem.header.sas.fmt" ) ,
						modelingSystemName , modelingSystemVersion ) );
			}
			String desc = mipProgram.getDescription();
			if ( ! isEmpty( desc ) )
			{
				// keep the description from closing or opening the SAS comment
				desc = desc.replaceAll( "(/\\*|\\*/)" , "\\*" );
				headerLines.add( MessageFormat.format(
						Messages.getString( "Description.header.sas.fmt" ) ,
						desc ) );
			}
			return commentFormatter.formatCommentLines( headerLines , true );
		}
		catch ( Exception e )
		{
			// A failure yields an empty header, and the method block is still emitted without it.
			addCodeGenerationErrors(
					CodeGenErrorType.riskMethodComment , e ,
					riskMethodKind.getMethodDisplayName() ,
					mipProgram.getName() );
		}
		return "";
	}
}
