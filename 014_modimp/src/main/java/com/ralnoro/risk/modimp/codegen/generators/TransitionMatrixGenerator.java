package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.codegen.Utils;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.codegen.types.TmxType;
import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.util.CodeGenLibrefs;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modimp.services.model.reps.TmxTransitionRep;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Generates transmat statements and the transition matrix tables they read from. Every generated
 * name is registered in the risk object name map, and a name that does not register is logged as a
 * definition conflict. Code is still emitted in that case.
 */
public class TransitionMatrixGenerator  extends CodeGenBaseHelper
{

	// format string for generating transition matrix code statement for model
	// type transition matrix
	private static final String TRANSMAT_MODEL_STEMENT_FMT =   "transmat %s type=model states=(%s) cdf=%s invcdf=%s;\n";

	// format string for generating transition matrix code statement for initial
	// and generator type transition matrix
	private static final String TRANSMAT_INIT_GEN_STEMENT_FMT = "transmat %s type=%s interval=%s %s data=%s;\n";

	// format string for generating transition matrix code statement for probability
	// or threshold type transition matrix
	private static final String TRANSMAT_PROB_THRESH_STEMENT_FMT = "transmat %s type=%s interval=%s %s data=%s timevar=_delta_horizon_;\n";

	// format string for generating code to create a transition matrix table for
	// probability or threshold type transition matrix
	private static final String DEFINE_PROB_THRESH_TRANSITION_TABLE = "create table %s ( _delta_horizon_ varchar(32) , _name_ varchar(%s) %s)\n";

	// format string for generating code to create a transition matrix table for
	// initial or generator type transition matrix
	private static final String DEFINE_INIT_GEN_TRANSITION_TABLE = "create table %s ( _name_ varchar(%s) %s)\n";

	// format string for generating code to insert values into transition matrix
	// table for probability or threshold type transition matrix
	private static final String INSERT_PROB_THRESH_TRANSITION_TABLE = "insert into %s ( _delta_horizon_, _name_, %s)\n";

	// format string for generating code to insert values into transition matrix
	// table for initial or generator type transition matrix
	private static final String INSERT_INIT_GEN_TRANSITION_TABLE = "insert into %s ( _name_, %s)\n";

	// a format string for generating code to insert a row into transition
	// matrix table
	private static final String INSERT_TRANITION_VALUES = "values(%s)\n";


	// indentation of each generated transmat statement
	private String transmatIndent = "      ";


	// indentation of wrapped line of state list in the generated transmat
	// statement
	private String wrapStatesIndent = transmatIndent + "   ";

	/**
	 * Constructor of TransitionMatrixGenerator
	 *
	 * @param cgContext   model context.
	 * @param isDebugOn   debug flag
	 * @param hasPreExecutionProgram whether a pre-execution program is defined
	 */
	public TransitionMatrixGenerator(CodeGenContext cgContext, boolean isDebugOn, boolean hasPreExecutionProgram)
	{
		super(cgContext, isDebugOn, hasPreExecutionProgram);
	}

	/**
	 * Generate transition matrix for model type transition matrix from a list of model groups.
	 * Return empty string if the model group list is null or empty.
	 *
	 * @param errorCode            code generation error code
	 * @param modelGroups          model groups
	 *
	 * @return generated model type transition matrix code
	 */
	public String generateCodeForModelTypeTmx(StringBuilder errorCode, List<ModelGroupRep> modelGroups)
	{
		// Sanity checks. Do not throw fatal exception.
		if (modelGroups == null || modelGroups.size() == 0)
		{
			// Returning an empty string lets callers append the result without checking it.
			return "";
		}

		int numModelGroups = modelGroups.size();
		// This is only a capacity estimate of about 140 characters per group.
		StringBuilder mycode = new StringBuilder(140 * numModelGroups);

		// eliminate duplicated model Groups if any.
		Set<Integer> modelGroupIds = new HashSet<Integer>();

		for (ModelGroupRep modelGroup : modelGroups)
		{
			// Null entries are skipped and do not stop the loop.
			if ( modelGroup == null )
			{
				continue;
			}

			int modelGroupId = modelGroup.getSk();

			// Set.add returns false for an sk already seen, so only the first group with a given
			// sk produces code.
			if (modelGroupIds.add(modelGroupId))
			{
				mycode.append(generateCodeForModelTypeTmx (errorCode, modelGroup));
			}
		}

		return mycode.toString();
	}

	/**
	 * Generate model type transition matrix code from the transition matrices
	 * defined in a model group.
	 *
	 * @param errorCode            code generation error code
	 * @param modelGroup           model group
	 * @return generated model type transition matrix
	 */
	public String generateCodeForModelTypeTmx(StringBuilder errorCode, ModelGroupRep modelGroup)
	{
		// Sanity checks.
		if (modelGroup == null)
		{
			return "";
		}

		List<ModelTransitionMatrixRep> matricies = modelGroup.getTransitionMatrices();

		if ( matricies == null || matricies.size() == 0 )
		{
			return "";
		}

		StringBuilder code = new StringBuilder();
		code.ensureCapacity(matricies.size() * 80);

		for (ModelTransitionMatrixRep tmx : matricies)
		{
			// Only model-type matrices are written here. The other types come from transition
			// matrix models through generateCodeForNonModelTypeTmx.
			if (tmx == null || tmx.getTmxType() != TmxType.model)
			{
				continue;
			}

			String name = tmx.getName();
			List<String> states = tmx.getToStates();

			// A matrix with no states produces no statement.
			if ( states == null || states.size() == 0 )
			{
				continue;
			}

			// Continuation lines of a wrapped state list get the deeper indent, so they line up
			// under the statement.
			String statesStr = formatString(states).replace("\n",
					"\n" + wrapStatesIndent);

			String codeline = String.format(TRANSMAT_MODEL_STEMENT_FMT, name, statesStr,
					"mip_cdf_normal", "mip_inv_normal");
			code.append(transmatIndent + codeline);

			// The statement has already been appended when a conflict is reported.
			if (!getRiskObjectNameMap().registerName(name, codeline))
			{
				writeErrorMsgUserLog(CodeGenErrorType.transmatDefinitionConflict,
						errorCode, null, name);
			}
		}

		return code.toString();
	}

	/**
	 * Generate non-model type transition matrix code from a list of model group models belonging to a model group.
	 * Transition matrix data sets are created.
	 *
	 * @param errorCode    code generation error code
	 * @param modelGroup   model group
	 * @param libname      libname
	 * @return generated transition matrix code
	 */
	public String generateCodeForNonModelTypeTmx(StringBuilder errorCode, ModelGroupRep modelGroup, String libname)
	{
		return generateCodeForNonModelTypeTmx(errorCode, modelGroup, libname, true);
	}

	/**
	 * Generate non-model type transition matrix code from a list of model group models belonging to a model group.
	 * Transition matrix data sets are created if requested.
	 *
	 * @param errorCode    code generation error code
	 * @param modelGroup   model group
	 * @param libname      libname
	 * @param createTmxDataSet   whether a transition matrix data set is needed
	 * @return generated transition matrix code
	 */
	public String generateCodeForNonModelTypeTmx(StringBuilder errorCode, ModelGroupRep modelGroup,
												 String libname, boolean createTmxDataSet)
	{
		// Sanity checks.
		if (modelGroup == null)
		{
			return "";
		}

		if ( !modelGroup.hasTmxModels() )
		{
			return "";
		}

		List<ModelGroupModelRep> modelGroupModels = modelGroup.getModelGroupModels();

		if ( modelGroupModels == null || modelGroupModels.size() == 0 )
		{
			return "";
		}

		StringBuilder code = new StringBuilder();

		for ( ModelGroupModelRep modelGroupModel : modelGroupModels )
		{
			code.append(generateCodeForNonModelTypeTmx(errorCode, modelGroupModel, libname, createTmxDataSet));
		}

		return code.toString();
	}

	/**
	 * Generate non-model type transition matrix code from a model group model whose
	 * form type is transition matrix.
	 *
	 * @param errorCode    code generation error code
	 * @param modelGroupModel   model group model
	 * @param libname      libname
	 * @param createTmxDataSet  whether a transition matrix data set is needed
	 * @return generated transition matrix code
	 */
	public String generateCodeForNonModelTypeTmx(StringBuilder errorCode, ModelGroupModelRep modelGroupModel,
                                                 String libname, boolean createTmxDataSet)
	{

		// Sanity checks.
		if (modelGroupModel == null)
		{
			return "";
		}

		return generateCodeForNonModelTypeTmx(errorCode, modelGroupModel.getModel(), libname, createTmxDataSet);
	}

	/**
	 * Generate non-model type transition matrix code from a model whose
	 * form type is transition matrix.
	 *
	 * @param errorCode    code generation error code
	 * @param model        model
	 * @param libname      libname
	 * @param createTmxDataSet  whether a transition matrix data set is needed
	 * @return generated transition matrix code
	 */
	public String generateCodeForNonModelTypeTmx(StringBuilder errorCode, ModelRep model, String libname,
                                                 boolean createTmxDataSet)
	{
		// Sanity checks.
		if ( model == null || model.getFormType() != ModelFormType.transitionMatrix )
		{
			return "";
		}

		// generate a transition matrix data set
		String tmxDataSet = model.getModelId();

		// Table creation failures are logged into errorCode, and the transmat statement is still
		// generated afterwards.
		if (createTmxDataSet)
		{
			try
			{
				generateTransitionMatrixDataSet (model, libname, tmxDataSet);
			}
			catch (Exception e)
			{
				// The data set name is passed twice as message arguments.
				writeErrorMsgUserLog(CodeGenErrorType.tranistionMatrixDataSetCreationFailed,
						errorCode, e, tmxDataSet, tmxDataSet);
			}
		}

		// generate code statement
		String tmxName = model.getName();
		String interval = model.getInterval();
		String cdfFuncName = model.getCdfName();
		String invCdfFuncName = model.getInvcdfName();
		TmxType tmxType = model.getTmxType();

		String cdfInvCdfDefinition = "";

		// An empty cdf name falls back to both default functions, even when an invcdf name is set.
		// A cdf without an invcdf emits only cdf=.
		if (isEmpty(cdfFuncName))
		{
			cdfInvCdfDefinition = String.format("cdf=%s invcdf=%s", "mip_cdf_normal",
					"mip_inv_normal");
		}
		else if (isEmpty(invCdfFuncName))
		{
			cdfInvCdfDefinition = String.format("cdf=%s", cdfFuncName);
		}
		else
		{
			cdfInvCdfDefinition = String.format("cdf=%s invcdf=%s", cdfFuncName,
					invCdfFuncName);
		}

		// This stays empty for any type other than initial, generator, probability or threshold.
		String codeline = "";

		if (tmxType == TmxType.initial || tmxType == TmxType.generator)
		{
			codeline = String.format(TRANSMAT_INIT_GEN_STEMENT_FMT, tmxName,
					tmxType.toString(), interval, cdfInvCdfDefinition, libname + "." + tmxDataSet);
		}
		else if (tmxType == TmxType.probability || tmxType == TmxType.threshold)
		{
			codeline = String.format(TRANSMAT_PROB_THRESH_STEMENT_FMT, tmxName,
					tmxType.toString(), interval, cdfInvCdfDefinition, libname + "." + tmxDataSet);
		}

		// Register the transmat definition without the data= part

		String tmxDefinition = codeline.substring( 0, codeline.indexOf("data=") );

		// The registered text stops just before data=. Two definitions that differ only in library
		// or data set name therefore register identical text.
		if (!getRiskObjectNameMap().registerName(tmxName, tmxDefinition))
		{
			writeErrorMsgUserLog(CodeGenErrorType.transmatDefinitionConflict,
					errorCode, null, tmxName);
		}


		return transmatIndent + codeline;
	}

	/**
	 * Generate transition matrix data sets for all transition matrices collected
	 * from a model group.
	 *
	 * @param modelGroup         model group
	 * @param path               directory of the transition matrix data set
	 * @return true if data set generation succeeded, false otherwise
	 */
	public boolean generateTransitionMatrixDataSet(ModelGroupRep modelGroup, String path)
	{

		// Sanity checks.
		if (modelGroup == null)
		{
			// A missing group or one without transition matrix models counts as success.
			return true;
		}

		if ( !modelGroup.hasTmxModels() )
		{
			return true;
		}

		boolean success = true;
		List<ModelGroupModelRep> modelGroupModels = modelGroup.getModelGroupModels();

		for ( ModelGroupModelRep modelGroupModel : modelGroupModels )
		{
			// Processing stops at the first model whose data set cannot be created.
			success = generateTransitionMatrixDataSet(modelGroupModel, path);

			if (!success)
			{
				break;
			}
		}

		return success;
	}

	/**
	 * Generate transition matrix data set for a transition matrix attached to a model group model.
	 *
	 * @param modelGroupModel    model group model
	 * @param path               directory in which to create the transition matrix
	 * @return true if data set generation succeeded, false otherwise
	 */
	public boolean generateTransitionMatrixDataSet(ModelGroupModelRep modelGroupModel, String path)
	{

		// Sanity checks.
		if (modelGroupModel == null)
		{
			return true;
		}

		return generateTransitionMatrixDataSet(modelGroupModel.getModel(), path);
	}

	/**
	 * Generate transition matrix data set for a model whose form type is transition matrix.
	 *
	 * @param model    model
	 * @param path               directory in which to create the transition matrix
	 * @return true if data set generation succeeded, false otherwise
	 */
	public boolean generateTransitionMatrixDataSet(ModelRep model, String path)
	{
		if (model.getFormType() != ModelFormType.transitionMatrix)
		{
			return true;
		}

		// create a libname
		CodeGenLibrefs librefs = new CodeGenLibrefs();
		// The library reference comes from a new CodeGenLibrefs on each call. It is assigned to
		// the path, used, then cleared.
		String libname = librefs.getTmxLibname();
		String dataSetName = model.getModelId();

		try
		{
			// libname
			VariableUtil.executeSql(getSASJDBCConnection(), JdbcUtil.createLibnameStatement(path, libname, true));

			generateTransitionMatrixDataSet(model, libname, dataSetName);

			// clear the reference
			VariableUtil.executeSql(getSASJDBCConnection(), String.format("libname %s", libname));

			return true;
		}
		catch (Exception e)
		{
			// A null error code is passed here, and the outcome is reported only through the
			// return value.
			writeErrorMsgUserLog(CodeGenErrorType.tranistionMatrixDataSetCreationFailed,
					null, e, dataSetName, dataSetName);
			return false;
		}
	}

	/**
	 * Generate transition matrix data set under a library.
	 *
	 * @param model			 model
	 * @param library        library of the data set
	 * @param dataSetName    the transition matrix data set
	 *
	 */
	public void generateTransitionMatrixDataSet(ModelRep model, String library, String dataSetName) throws Exception
	{
		// ensure the tmx model type is transitionMatrix
		if (model == null || model.getFormType() != ModelFormType.transitionMatrix)
		{
			return;
		}

		ModelTransitionMatrixRep transitionMatrixRep = model.getTransitionMatrix();
		List<TmxTransitionRep> tmxTransitionReps = model.getTmxTransitions();

		List<String> toStates = transitionMatrixRep.getToStates();
		String fullDataSetName = library + "." + dataSetName;

		// create an empty transition matrix data set
		TmxType tmxType = transitionMatrixRep.getTmxType();
		// The table is created before any insert, and its columns follow the to-state order used
		// by the inserts.
		createNewTmxTable(tmxType, fullDataSetName, toStates);

		// populate transition values into the data set.
		if (tmxType == TmxType.initial || tmxType == TmxType.generator)
		{
			insetValuesIntoInitGenTmxTable(fullDataSetName, toStates, tmxTransitionReps);
		}
		else if (tmxType == TmxType.probability || tmxType == TmxType.threshold)
		{
			insetValuesIntoProbThreshTmxTable(fullDataSetName, toStates,
					model.getInterval(), tmxTransitionReps);
		}
	}

	/**
	 * Create a new transition matrix table with no values.
	 *
	 * @param tmxType            	transition matrix type
	 * @param toStates              a list of to states
	 * @param dataSetName   		transition matrix data set
	 *
	 */
	private void createNewTmxTable(TmxType tmxType, String dataSetName, List<String> toStates) throws Exception
	{
		String sqlFmt = null;

		if (tmxType == TmxType.initial || tmxType == TmxType.generator)
		{
			sqlFmt = DEFINE_INIT_GEN_TRANSITION_TABLE;
		}
		else if (tmxType == TmxType.probability || tmxType == TmxType.threshold)
		{
			sqlFmt = DEFINE_PROB_THRESH_TRANSITION_TABLE;
		}
		else
		{
			return;
		}

		// The _name_ column is as wide as the longest state name. For example, states "A" and
		// "AAA" give varchar(3).
		int maxStateLength = 0;
		String defineStateColumns = "";

		for (String state : toStates)
		{
			if (state.length() > maxStateLength)
			{
				maxStateLength = state.length();
			}

			// The leading ", " is needed because the format puts this text directly after the
			// _name_ column definition. An empty state list adds no state columns.
			defineStateColumns = defineStateColumns + ", " + state + " num";
		}

		String sql = String.format(sqlFmt, dataSetName, String.valueOf(maxStateLength),
				defineStateColumns);
		VariableUtil.executeSql(getSASJDBCConnection(), sql);
	}

	/**
	 * Insert values into the transition matrix table for initial or generator type transition matrix.
	 *
	 * @param toStates               a list of to states
	 * @param tmxTransitionReps      transition matrix transition values
	 * @param dataSetName   		 transition matrix data set
	 *
	 */
	private void insetValuesIntoInitGenTmxTable(String dataSetName, List<String> toStates,
												List<TmxTransitionRep> tmxTransitionReps) throws Exception
	{
		List<String> insertValues = getInsertValues(toStates, tmxTransitionReps);

		// With no rows, the table created earlier stays empty.
		if (insertValues == null || insertValues.size() == 0)
		{
			return;
		}

		StringBuilder sql = new StringBuilder();

		sql.append(String.format(INSERT_INIT_GEN_TRANSITION_TABLE, dataSetName,
				StringUtils.join(toStates, ",")));

		for (String insertLine : insertValues)
		{
			sql.append(String.format(INSERT_TRANITION_VALUES, insertLine));
		}

		// A single semicolon ends the whole multi-row insert.
		sql.append(";");
		VariableUtil.executeSql(getSASJDBCConnection(), sql.toString());
	}

	/**
	 * Insert values into the transition matrix table for probability and threshold type transition matrix.
	 *
	 * @param toStates               a list of to states
	 * @param tmxTransitionReps      transition matrix transition values
	 * @param dataSetName   		 transition matrix data set
	 *
	 */
	private void insetValuesIntoProbThreshTmxTable(String dataSetName, List<String> toStates,
												   String interval,  List<TmxTransitionRep> tmxTransitionReps ) throws Exception
	{
		List<String> insertValues = getInsertValues(toStates, tmxTransitionReps);

		if (insertValues == null || insertValues.size() == 0)
		{
			return;
		}

		StringBuilder sql = new StringBuilder();

		sql.append(String.format(INSERT_PROB_THRESH_TRANSITION_TABLE, dataSetName,
				StringUtils.join(toStates, ",")));

		// Every row gets the same horizon: one interval in upper case. For example, interval
		// "month" gives '1_MONTH'.
		String _delta_horizon_ = 1 + "_" + interval.toUpperCase();

		for (String insertLine : insertValues)
		{
			// The horizon goes first so the values line up with the column order _delta_horizon_,
			// _name_, then the states.
			sql.append(String.format(INSERT_TRANITION_VALUES,
					quote(_delta_horizon_) + "," + insertLine));
		}

		sql.append(";");
		VariableUtil.executeSql(getSASJDBCConnection(), sql.toString());
	}

	/**
	 * Get values to be inserted into a transition matrix table for a given type transition matrix
	 *
	 * @param toStates               a list of to states
	 * @param tmxTransitionReps      transition matrix transition values
	 * @return transition matrix transition values
	 *
	 */
    private List<String> getInsertValues(List<String> toStates,
                                         List<TmxTransitionRep> tmxTransitionReps)
    {
        List<String> insertValues = new ArrayList<>();

        // construct a transition map whose key is from state and to state
        // value is the transition value.
        HashMap<String, BigDecimal> transitionMap = new HashMap<>();

        for (TmxTransitionRep tmxTransitionRep : tmxTransitionReps)
        {
            String fromToState = createKeyForTransitionMap(tmxTransitionRep.getFromState(),
                    tmxTransitionRep.getToState());
            // Keys are lower-cased here and on lookup, so state names match regardless of case. If
            // a from/to pair appears twice, the last value wins.
            transitionMap.put(fromToState.toLowerCase(), tmxTransitionRep.getValue());
        }

        // define the values to be inserted into transition matrix table.
        for (String fromState : toStates)
        {
            String insert = quote(fromState);

            for (String toState : toStates)
            {
                String key = createKeyForTransitionMap(fromState, toState);
                // A pair with no transition passes null to Utils.toString.
                BigDecimal value = transitionMap.get(key.toLowerCase());

                insert = insert + "," + Utils.toString(value);
            }

            insertValues.add(insert);
        }

        return insertValues;
    }

	/**
	 * Create a key for transition map. The key includes from state and to state
	 *
	 * @param fromState               a from state
	 * @param toState                 the to state used together with from state
	 * @return transition map key
	 *
	 */
	private String createKeyForTransitionMap(String fromState, String toState)
	{
		return fromState + " " + toState;
	}

	/**
	 * Retrieve indentation used when generating transition matrix code statement
	 *
	 * @return indent of code statement
	 *
	 */
	public String getTransmatIndent()
	{
		return transmatIndent;
	}

	/**
	 * Set indentation used when generating transition matrix code statement
	 *
	 * @param transmatIndent    indent for statement
	 *
	 */
	public void setTransmatIndent(String transmatIndent)
	{
		this.transmatIndent = transmatIndent;
	}

	/**
	 * Retrieve indentation used in case transition matrix has long list of states
	 *
	 * @return indent of wrapped states
	 *
	 */
	public String getWrapStatesIndent()
	{
		return wrapStatesIndent;
	}

	/**
	 * Set indentation that is used in case transition matrix has long list of states
	 *
	 * @param wrapStatesIndent   indent of wrapped states
	 *
	 */
	public void setWrapStatesIndent(String wrapStatesIndent)
	{
		this.wrapStatesIndent = wrapStatesIndent;
	}

	/**
	 * Get the list of auto-generated model type TMXs of the model group, i.e. those whose
	 * name is not the transition matrix name of any of the group's transitional models.
	 * @return auto-generated transition matrices
	 */
	public static List<ModelTransitionMatrixRep> getAutoGeneratedTMXs(ModelGroupRep mg)
	{
		List<ModelTransitionMatrixRep> autoGenTmxs = new ArrayList<>();

		List<ModelTransitionMatrixRep> tmxs = mg.getTransitionMatrices();
		if(CollectionUtils.isEmpty(tmxs))
			return autoGenTmxs;

		// Names are collected in a CaseInsensitiveList, and each name is added only once.
		List<String> predefinedTmxs = new CaseInsensitiveList();

		for(ModelGroupModelRep modelGroupModel : mg.getModelGroupModels())
		{
			ModelRep model = modelGroupModel.getModel();
			// Only transitional models name a predefined matrix.
			if(!model.isTransitionalModel())
			{
				continue;
			}

			String tmxName = model.getTransitionMatrixName();
			if (!isEmpty(tmxName) && !predefinedTmxs.contains(tmxName))
			{
				predefinedTmxs.add(tmxName);
			}
		}

		for(ModelTransitionMatrixRep tmx : tmxs)
		{

			if(tmx.getTmxType() == TmxType.model && !predefinedTmxs.contains(tmx.getName()))
			{
				autoGenTmxs.add(tmx);
			}
		}

		return autoGenTmxs;
	}
}
