/*
 * Writes imported risk models and their parts to relational tables through one
 * NamedParameterJdbcTemplate built from the given DataSource. insertOrUpdateModelBasicsIntoDB
 * writes or updates the mim_model row and, for a new model, stores the generated model_sk on the
 * model. The other insert methods take that key or read it back from the model, so the model row
 * must be written first. Variables get their keys one at a time from insertVarToDB, and their
 * parent links are written afterwards by updateReferencesToParentsInDB. The delete methods remove
 * a model's child rows by model key.
 */
package com.ralnoro.risk.modimp.services.mapper;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.models.CodeModel;
import com.ralnoro.risk.modinv.beans.models.ConstantModel;
import com.ralnoro.risk.codegen.beans.models.CustomModel;
import com.ralnoro.risk.codegen.beans.models.EnterpriseMinerModel;
import com.ralnoro.risk.modinv.beans.models.HazardsCurve;
import com.ralnoro.risk.modinv.beans.models.HazardsModel;
import com.ralnoro.risk.modinv.beans.models.TimeSeriesModel;
import com.ralnoro.risk.codegen.beans.models.TmxModel;
import com.ralnoro.risk.codegen.beans.models.TmxTransition;
import com.ralnoro.risk.modinv.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.codegen.modelimport.ImportException;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.jdbc.BeanMapSqlParameterSource;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.model.VariableMapper;
import com.ralnoro.risk.modimp.util.Messages;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class ModelPersistanceHelper {

	/**
	 * The :dbKey and :coefficient parameters must resolve from the variable bean wrapped in each
	 * parameter source, while :modelKey is added explicitly per row.
	 */
	private static final String SAVE_COEFF_SQL = "insert into model_x_variable ( model_sk, variable_sk, coefficient ) values (:modelKey, :dbKey, :coefficient)";

	private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	public ModelPersistanceHelper( DataSource dataSource ) {
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate( dataSource );
	}

	/**
	 * Builds one parameter source per variable that has a coefficient, skipping those without one,
	 * and sends all rows in a single batch; a list whose coefficients are all null writes nothing.
	 */
	public void insertCoefficientsIntoDB( int modelSk, List<AbstractVar> variables ) {

		// The capacity is only an upper bound on the rows, because variables with a null
		// coefficient are skipped.
		ArrayList<MapSqlParameterSource> mgmSqlParameters = new ArrayList<MapSqlParameterSource>( variables.size() );

		for ( AbstractVar variableRep : variables ) {
			if ( variableRep.getCoefficient() == null ) {
				continue;
			}

			BeanMapSqlParameterSource beanMap = new BeanMapSqlParameterSource( variableRep );
			beanMap.addValue( "modelKey", modelSk );
			mgmSqlParameters.add( beanMap );

		}

		// The guard skips the batch call entirely when no variable contributed a row.
		if ( mgmSqlParameters.size() > 0 ) {
			namedParameterJdbcTemplate.batchUpdate( SAVE_COEFF_SQL, mgmSqlParameters.toArray( new MapSqlParameterSource[] {} ) );
		}

	}

	/**
	 * Column names and parameter names are built as two parallel lists, so every extraColumns
	 * entry must be paired with an extraFields entry added in the same position, or the insert
	 * puts values into the wrong columns.
	 */
	public void insertOrUpdateModelBasicsIntoDB( AbstractModel model, String workingWorkGroup ) throws ImportException {
		// Timestamp and user name are set on the model before it is wrapped, because :lastUpdated
		// and :lastUpdatedByUser are read from the model bean into created_dttm and
		// created_user_id; this relies on RiskSessionHolder returning a session with a user.
		model.setLastUpdated( new Timestamp( System.currentTimeMillis() ) );
		RiskUser user = RiskSessionHolder.getSession().getUser();
		model.setLastUpdatedByUser( user.getName() );

		String columns = " model_desc, model_id, model_nm, developer_nm, documentation_link, fit_statistics, from_state, to_state, created_dttm, created_user_id, date_interval, category_nm, external_id, transition_matrix_nm";
		String fields = " :desc, :modelId, :name, :developer, :docUrl, :fitStats, :fromState, :toState, :lastUpdated, :lastUpdatedByUser, :dateInterval, :modelCategory, :externalId, :transitionMatrixName";

		List<String> extraColumns = new ArrayList<String>();
		List<String> extraFields = new ArrayList<String>();

		ModelFormType modelForm = model.getModelForm();
		if ( modelForm != null ) {
			extraColumns.add( "model_form_cd" );
			extraFields.add( "modelForm" );
		}
		// A null model form also passes this test, so only transition matrix models leave out the
		// result variable columns; result_variable_nm is added even when the result variable form
		// is null.
		if ( modelForm != ModelFormType.transitionMatrix ) {
			ModelResultVariableForm resultVariableForm = model.getResultVariableForm();
			if ( resultVariableForm != null ) {
				extraColumns.add( "result_variable_form_cd" );
				extraFields.add( "resultVariableForm" );
			}
			extraColumns.add( "result_variable_nm" );
			extraFields.add( "resultVariableName" );
		}

		// The chain is else-if, so a model matching several of these types gets only the columns
		// of the first matching branch.
		if ( model instanceof ConstantModel ) {
			extraColumns.add( "const_value" );
			extraFields.add( "value" );
		}
		else if ( model instanceof HazardsModel ) {
			extraColumns.add( "baseline_strata_variable_nm" );
			extraFields.add( "baselineStrataVarName" );
			extraColumns.add( "age_variable_nm" );
			extraFields.add( "hazardAgeVarName" );
		}
		else if ( model instanceof EnterpriseMinerModel ) {
			extraColumns.add( "em_model_folder" );
			extraFields.add( "emModelFolder" );
		}
		else if ( model instanceof TmxModel ) {
			extraColumns.add( "tmx_type_cd" );
			extraColumns.add( "tmx_cdf_nm" );
			extraColumns.add( "tmx_invcdf_nm" );
			extraFields.add( "tmxType" );
			extraFields.add( "cdfName" );
			extraFields.add( "invcdfName" );
		}
		else if ( model instanceof CustomModel ) {
			extraColumns.add( "model_form_expression" );
			extraFields.add( "modelFormExpression" );
		}
		else if ( model instanceof CodeModel ) {
			extraColumns.add( "model_code" );
			extraFields.add( "generatedCode" );
		}

		// work_group_nm is written only on insert, so an update never changes a model's work
		// group; its value is the workingWorkGroup argument added below, not a bean property.
		if ( model.isNew() ) {
			extraColumns.add( "work_group_nm" );
			extraFields.add( "workGroupName" );
		}


		// Example: an existing ConstantModel with a model form and a result variable form appends
		// ", model_form_cd, result_variable_form_cd, result_variable_nm, const_value" to the base
		// columns and the matching parameter names to the fields.
		if ( extraColumns.size() > 0 ) {
			columns += ", " + StringUtils.join( extraColumns, ", " );
			fields += ", " + SQLHelper.concatSqlParamNames( extraFields );
		}

		String sql;
		if ( model.isNew() ) {
			sql = SQLHelper.createSqlCreateStatement( columns, fields, "mim_model" );
		}
		else {
			sql = SQLHelper.createSqlUpdateStatement( columns, fields, "mim_model" );
			// The update is limited to one row by :DBKey, read from the model bean, so the model
			// must already carry its key.
			sql += " where model_sk=:DBKey";
		}

		BeanMapSqlParameterSource fileParameters = new BeanMapSqlParameterSource( model );

		if ( model instanceof ConstantModel ) {
			fileParameters = new BeanMapSqlParameterSource( model );
		}
		else if ( model instanceof HazardsModel ) {
			fileParameters = new BeanMapSqlParameterSource( model );
		}
		else if ( model instanceof EnterpriseMinerModel ) {
			fileParameters = new BeanMapSqlParameterSource( model );
		}
		else if ( model instanceof TimeSeriesModel ) {
			fileParameters = new BeanMapSqlParameterSource( model );
		}

		if ( model.isNew() ) {
			// Added explicitly so that :workGroupName, used only in the insert, takes the caller's
			// work group.
			fileParameters.addValue( "workGroupName", workingWorkGroup );
		}

		try {
			// ///////////////////////////
			// Perform DB operation.
			// ///////////////////////////

			KeyHolder keyHolder = new GeneratedKeyHolder();
			// Bind the enum-valued parameters as VARCHAR
			fileParameters.registerSqlType( "modelForm", java.sql.Types.VARCHAR );
			fileParameters.registerSqlType( "resultVariableForm", java.sql.Types.VARCHAR );

			if ( model.isNew() ) {
				// Asks the driver for the generated model_sk, which is then stored on the model so
				// later calls such as insertTmxData can read it through getDBKey.
				namedParameterJdbcTemplate.update( sql, fileParameters, keyHolder, new String[] { "model_sk" } );

				// Assign primary key
				int model_sk = SQLHelper.getKeyIntValue( keyHolder, "model_sk" );
				model.setDBKey( model_sk );
			}
			else {
				namedParameterJdbcTemplate.update( sql, fileParameters );
			}

		}
		catch ( DuplicateKeyException e ) {
			// Only a duplicate key is turned into an ImportException whose message names the model
			// id; other database errors propagate unchanged.
			String message = MessageFormat.format( Messages.getString( "InventoryServiceImpl.Error.DuplicateModel_Id.fmt" ), model.getModelId() );
			throw new ImportException( new Exception( message ) );
		}
	}

	/**
	 * Writes one batch per curve, one row per age/value pair; for example, two curves with three
	 * pairs each give two batch calls of three rows.
	 */
	public void insertProportionalHazardCurves( int modelKey, List<HazardsCurve> curves ) {

		String columns = " model_sk";
		columns += ", strata_nm";
		columns += ", hazard_age";
		columns += ", hazard_value";

		String keyParam = "modelKey";
		String strataNameParam = "strataName";
		String hazardAgeParam = "hazardAge";
		String hazardValueParam = "hazardValue";

		String fields = SQLHelper.concatSqlParamNames( keyParam, strataNameParam, hazardAgeParam, hazardValueParam );

		String sql = "insert into hazards_model_baseline ( %s ) values ( %s )";
		sql = String.format( sql, columns, fields );

		for ( HazardsCurve curve : curves ) {
			String strataName = curve.getStrataName();
			// Null, empty or whitespace-only strata names are stored as a single space.
			if ( StringUtils.isBlank( strataName ) ) {
				strataName = " ";
			}

			List<HazardsCurve.HazardValuePair> ageValuePairs = curve.getHazardAgeValuePairs();
			List<SqlParameterSource> hazardSqlParametersList = new ArrayList<SqlParameterSource>( ageValuePairs.size() );

			for ( HazardsCurve.HazardValuePair pair : ageValuePairs ) {
				MapSqlParameterSource hazardSqlParameters = new MapSqlParameterSource();
				hazardSqlParameters.addValue( keyParam, modelKey );
				hazardSqlParameters.addValue( strataNameParam, strataName );
				hazardSqlParameters.addValue( hazardAgeParam, pair.age );
				hazardSqlParameters.addValue( hazardValueParam, pair.value );

				hazardSqlParametersList.add( hazardSqlParameters );
			}

			// A curve with no pairs still reaches batchUpdate, with an empty array.
			namedParameterJdbcTemplate.batchUpdate( sql, hazardSqlParametersList.toArray( new SqlParameterSource[0] ) );
		}

	}

	/**
	 * Writes a transition matrix model's ordered state list into tmx_model_state and its
	 * transitions into tmx_transition, deriving the state list from the transitions when the model
	 * has none.
	 */
	public void insertTmxData( TmxModel tmxModel ) {
		List<String> toStates = tmxModel.getToStates();
		List<TmxTransition> transitions = tmxModel.getTransitions();

		if ( toStates == null && transitions != null && !transitions.isEmpty() ) {
			toStates = new ArrayList<String>();

			for ( TmxTransition transition : transitions ) {
				// States are lowercased and deduplicated in first-seen order, so targets
				// "Default", "current", "DEFAULT" give ["default", "current"]; a transition with a
				// null target throws here, while the transition rows written below keep their
				// original case.
				String toState = transition.getToState().toLowerCase();
				if ( !toStates.contains( toState ) ) {
					toStates.add( toState );
				}
			}
			// The derived list is stored on the model, so a later call finds it and skips the
			// derivation.
			tmxModel.setToStates( toStates );
		}

		// Nothing is written unless both lists are non-null and non-empty.
		if ( toStates == null || transitions == null || toStates.isEmpty() || transitions.isEmpty() ) {
			return;
		}

		// Read from the model, so insertOrUpdateModelBasicsIntoDB or setDBKey must have run first.
		Integer modelKey = tmxModel.getDBKey();

		String columns = " model_sk";
		columns += ", state_nm, order_idx";

		String keyParam = "modelKey";
		String stateParam = "stateName";
		String orderParam = "order";

		String fields = SQLHelper.concatSqlParamNames( keyParam, stateParam, orderParam );

		String sql = "insert into tmx_model_state ( %s ) values ( %s )";
		sql = String.format( sql, columns, fields );

		List<SqlParameterSource> statesSqlParametersList = new ArrayList<SqlParameterSource>( transitions.size() );

		int i = 0;
		for ( String stateName : toStates ) {
			MapSqlParameterSource tmxTransitionParameters = new MapSqlParameterSource();
			tmxTransitionParameters.addValue( keyParam, modelKey );
			tmxTransitionParameters.addValue( stateParam, stateName );
			// order_idx is the zero-based position in toStates, so three states are stored with 0,
			// 1 and 2.
			tmxTransitionParameters.addValue( orderParam, i++ );

			statesSqlParametersList.add( tmxTransitionParameters );
		}

		namedParameterJdbcTemplate.batchUpdate( sql, statesSqlParametersList.toArray( new SqlParameterSource[0] ) );

		columns = " model_sk";
		columns += ", from_state";
		columns += ", to_state";
		columns += ", transition_val";

		String fromStateParam = "fromState";
		String toStateParam = "toState";
		String valueParam = "value";

		fields = SQLHelper.concatSqlParamNames( keyParam, fromStateParam, toStateParam, valueParam );

		sql = "insert into tmx_transition ( %s ) values ( %s )";
		sql = String.format( sql, columns, fields );

		List<SqlParameterSource> tmxTransitionSqlParametersList = new ArrayList<SqlParameterSource>( transitions.size() );

		// Each transition becomes one row with its from state, to state and value, all in one
		// batch.
		for ( TmxTransition transition : transitions ) {
			MapSqlParameterSource tmxTransitionParameters = new MapSqlParameterSource();
			tmxTransitionParameters.addValue( keyParam, modelKey );
			tmxTransitionParameters.addValue( fromStateParam, transition.getFromState() );
			tmxTransitionParameters.addValue( toStateParam, transition.getToState() );
			tmxTransitionParameters.addValue( valueParam, transition.getValue() );

			tmxTransitionSqlParametersList.add( tmxTransitionParameters );
		}
		namedParameterJdbcTemplate.batchUpdate( sql, tmxTransitionSqlParametersList.toArray( new SqlParameterSource[0] ) );
	}

	/**
	 * Replaces only the stored model code of the given model; a key with no row updates nothing
	 * and raises no error.
	 */
	public void updateModelCode( Integer modelKey, String modelCode ) {

		String sql = "update mim_model set model_code = :modelCode where model_sk = :modelSk";

		MapSqlParameterSource paramMap = new MapSqlParameterSource();
		paramMap.addValue( "modelSk", modelKey );
		paramMap.addValue( "modelCode", modelCode );

		namedParameterJdbcTemplate.update( sql, paramMap );

	}

	/**
	 * Stores the parent keys of derived variables and the second parent keys of two-dimensional
	 * piecewise linear ones, once every variable of the model has its key.
	 */
	public void updateReferencesToParentsInDB( List<AbstractDerivedVar> derivedVars, List<PiecewiseLinear2dVar> pwl2dVars ) {
		// One update per variable rather than a batch; getParentKey and getDbKey must both be set,
		// which is why this runs after every variable has been inserted.
		for ( AbstractDerivedVar var : derivedVars ) {
			namedParameterJdbcTemplate.update( "update mim_variable set parent_variable_sk = :parentSk where variable_sk = :variableSk",
					new MapSqlParameterSource( "parentSk", var.getParentKey() ).addValue( "variableSk", var.getDbKey() ) );
		}
		for ( PiecewiseLinear2dVar var : pwl2dVars ) {
			namedParameterJdbcTemplate.update( "update mim_variable set parent_variable2_sk = :parent2Sk where variable_sk = :variableSk",
					new MapSqlParameterSource( "parent2Sk", var.getParentKey2() ).addValue( "variableSk", var.getDbKey() ) );
		}
	}

	/**
	 * Inserts a variable into mim_variable and sets its generated key on it.
	 */

	public AbstractVar insertVarToDB( AbstractVar var ) throws Exception {
		// The mapper fills the column names, parameter names and values for the variable's type,
		// and the two name lists must stay in the same order.
		VarInsertMapper mapper = new VarInsertMapper();
		MapSqlParameterSource fileParameters = new MapSqlParameterSource();

		List<String> columns = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();

		// collect column names, parameter names and values for the variable
		mapper.fillInsertSqlMaps( var, columns, keys, fileParameters );

		String sql = "INSERT INTO mim_variable (%s) values (%s)";
		String columnStr = getCommanSeparatedList( columns );
		String keyStr = getCommanSeparatedList( keys );
		sql = String.format( sql, columnStr, keyStr );

		KeyHolder keyHolder = new GeneratedKeyHolder();

		// The generated key column is named by VariableMapper.VARIABLE_KEY_FIELD, the same name
		// used to read it back from the key holder.
		namedParameterJdbcTemplate.update( sql, fileParameters, keyHolder, new String[] { VariableMapper.VARIABLE_KEY_FIELD } );
		Integer variableKey = SQLHelper.getKeyIntValue( keyHolder, VariableMapper.VARIABLE_KEY_FIELD );

		// The key is set on the passed object itself, which is also returned, so callers can keep
		// using their own reference.
		var.setDbKey( variableKey );

		return var;
	}

	/**
	 * Package-private and mutable static, shared by every instance.
	 */
	static String deleteBaselineSql = "delete from hazards_model_baseline where model_sk = :modelSk";

	/**
	 * Removes every baseline row of the model; insertProportionalHazardCurves only appends rows,
	 * so a model whose curves are rewritten needs this call first.
	 */
	public void deleteCurves( int modelKey ) {
		MapSqlParameterSource paramMap = new MapSqlParameterSource();
		paramMap.addValue( "modelSk", modelKey );

		namedParameterJdbcTemplate.update( deleteBaselineSql, paramMap );
	}

	private static String deleteTransitionStatesSql = "delete from tmx_model_state where model_sk = :modelSk";
	private static String deleteTransitionsSql = "delete from tmx_transition where model_sk = :modelSk";

	public void deleteTransitionsOfTmxModel( int modelKey ) {
		MapSqlParameterSource paramMap = new MapSqlParameterSource();
		paramMap.addValue( "modelSk", modelKey );

		// One parameter map serves both deletes, clearing the state list and then the transitions
		// of the model.
		namedParameterJdbcTemplate.update( deleteTransitionStatesSql, paramMap );
		namedParameterJdbcTemplate.update( deleteTransitionsSql, paramMap );

	}

	String deleteModelXVariablesSql = "delete from model_x_variable where model_sk = :modelSk";
	String deleteVariablesSql = "delete from mim_variable where model_sk = :modelSk";

	public void deleteVariablesOfModel( int modelKey ) {
		MapSqlParameterSource paramMap = new MapSqlParameterSource();
		paramMap.addValue( "modelSk", modelKey );

		// Link rows in model_x_variable are deleted before the variables of the same model in
		// mim_variable.
		namedParameterJdbcTemplate.update( deleteModelXVariablesSql, paramMap );
		namedParameterJdbcTemplate.update( deleteVariablesSql, paramMap );

	}

	/**
	 * Joins the entries with ", ", so ["a", "b"] gives "a, b" and an empty list gives an empty
	 * string.
	 */
	private static String getCommanSeparatedList( List<?> s ) {
		return StringUtils.join( s, ", " );
	}

}
