/*
 * Writes model inventory records through Spring's NamedParameterJdbcTemplate: model header rows
 * into mim_model with their custom attributes, model-variable coefficients, baseline hazard
 * points, and variable rows whose columns VarInsertMapper collects. Each insert method builds a
 * column list and a matching list of :name placeholders, formats both into the SQL text, and binds
 * values by parameter name, so the two lists must stay in the same order. After the model and
 * variable inserts, the generated key is read back and stored on the passed object.
 * insertModelCustAttributes, and the key-based updates when they use those keys, need that key to
 * be set first.
 */
package com.ralnoro.risk.modinv.beans.jdbc;

import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modinv.beans.exceptions.MimLoadDataErrorType;
import com.ralnoro.risk.modinv.beans.exceptions.MimLoadDataException;
import com.ralnoro.risk.modinv.beans.exceptions.MimLoadVarTableException;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.ConstantModel;
import com.ralnoro.risk.modinv.beans.models.HazardsCurve;
import com.ralnoro.risk.modinv.beans.models.HazardsModel;
import com.ralnoro.risk.modinv.beans.models.TimeSeriesModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.risk.modinv.services.SQLHelper;
import com.ralnoro.risk.modinv.util.Messages;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class PersistanceHelper {


	/**
	 * The template wraps the given DataSource and is used by most methods; some methods build a
	 * local template over the same DataSource.
	 */
	private final DataSource dataSource;
	private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * The named parameters must match the keys bound in insertCoefficientsIntoDB.
     */
    protected final static String SAVE_COEFF_SQL = "INSERT INTO model_x_variable ( model_sk, variable_sk, coefficient ) VALUES (:modelKey, :variableKey, :coefficient)";

	
	public PersistanceHelper(DataSource ds) {
		this.dataSource = ds;
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}
	

	

	/**
	 * Inserts one coefficient row linking a model to a variable. A null variableIdx is rejected
	 * with a varIdxDoesNotExist error before any SQL runs; modelIdx and coefficient are bound as
	 * given, even when null.
	 */
	public void insertCoefficientsIntoDB(Integer modelIdx, Integer variableIdx, BigDecimal coefficient) 
	throws MimLoadVarTableException
	{
		MapSqlParameterSource mgmSqlParameters = new MapSqlParameterSource();
		
        if (variableIdx == null) {
        	MimLoadVarTableException mimE = new MimLoadVarTableException(MimLoadDataErrorType.varIdxDoesNotExist);
        	throw mimE;
        }
            			    	    
        mgmSqlParameters.addValue("modelKey", modelIdx);
        mgmSqlParameters.addValue("variableKey",  variableIdx);
        mgmSqlParameters.addValue("coefficient", coefficient);

        // **** persist to db
        namedParameterJdbcTemplate.update(SAVE_COEFF_SQL, mgmSqlParameters);
	}
		
	/**
	 * Inserts the model header row, stores the generated model_sk on the model, then inserts its
	 * custom attributes. The last-updated time and user are stamped from the clock and the session
	 * user, so an active session with a user is required. A duplicate key becomes a
	 * MimLoadDataException whose message names the model id.
	 */
	public void insertModelBasicsIntoDB(AbstractModel model)
	throws MimLoadDataException
	{
		//
		// Initialize fields the client wont be providing
		//
		model.setLastUpdated(new Timestamp(System.currentTimeMillis()));
		RiskUser user = RiskSessionHolder.getSession().getUser();
		model.setLastUpdatedByUser(user.getName());
		
		//
		// Setup SQL
		//
		String columns =  " model_desc, model_id, model_nm, developer_nm, documentation_link, fit_statistics, from_state, to_state, created_dttm, created_user_id, date_interval";
		// Placeholders are read as bean properties of the model, so each name needs a matching
		// getter, and the order must mirror the column list above.
		String fields =  " :desc, :modelId, :name, :developer, :docUrl, :fitStats, :fromState, :toState, :lastUpdated, :lastUpdatedByUser, :dateInterval";		
		List<String> extraColumns = new ArrayList<String>();
		List<String> extraFields = new ArrayList<String>();
		
		// Optional columns are added only when the value is present; a null or blank value leaves
		// the column out of the insert entirely.
		ModelFormType modelForm = model.getModelForm();
		if (modelForm != null) {
			extraColumns.add("model_form_cd");
			extraFields.add("modelForm");
		}
		
		ModelResultVariableForm resultVariableForm = model.getResultVariableForm();
		if (resultVariableForm != null) {
			extraColumns.add("result_variable_form_cd");
			extraFields.add("resultVariableForm");
		}		
		
		String resultVariableName = model.getResultVariableName();
		if (StringUtils.isNotBlank(resultVariableName)) {
			extraColumns.add("result_variable_nm");
			extraFields.add("resultVariableName");
		}	
		
		// Subclass columns pair with properties only that subclass has; for example, a
		// ConstantModel adds const_value, bound from its value property.
		if (model instanceof ConstantModel)
		{			
			extraColumns.add("const_value");
			extraFields.add("value");	
		} 
		else if (model instanceof HazardsModel) 
		{
			extraColumns.add("baseline_strata_variable_nm");
			extraFields.add("baselineStrataVarName");	
			extraColumns.add("age_variable_nm");
			extraFields.add("hazardAgeVarName");				
		} 
		else if (model instanceof TimeSeriesModel)
		{				
			// Both columns are added before both fields, which keeps the two lists aligned by
			// position.
			extraColumns.add("risk_factor_form_variable_nm");
			extraColumns.add("risk_factor_form_variable_sk");			
			extraFields.add("riskFactorFormVarName");
			extraFields.add("riskFactorFormVarKey");
		}

		// Example: a ConstantModel with only a model form set ends with columns ", model_form_cd,
		// const_value" and with the placeholders SQLHelper builds from "modelForm" and "value".
		if (extraColumns.size() > 0) {
			columns = columns + ", " + StringUtils.join(extraColumns, ", ");
			fields = fields + ", " + SQLHelper.concatSqlParamNames(extraFields);
		}
            
        String sql = "insert into mim_model ( %s ) values ( %s )";
        sql = String.format(sql, columns, fields);  

		
		       
        // **** persist to db
        // For most models, just use the abstract model to drive setting the parameter 
        BeanPropertySqlParameterSource fileParameters = new BeanPropertySqlParameterSource(model);
        
        // For some models, map based on specific subclasses
        if (model instanceof ConstantModel)
        {			
        	// The bean wrapper inspects the object it is given, so subclass getters such as the
        	// constant value can be reached when the placeholders are bound.
        	fileParameters = new BeanPropertySqlParameterSource((ConstantModel) model);
		} 
        else if (model instanceof HazardsModel) 
        {
        	fileParameters = new BeanPropertySqlParameterSource((HazardsModel) model);
		} 
        else if (model instanceof TimeSeriesModel)
        {		
        	fileParameters = new BeanPropertySqlParameterSource((TimeSeriesModel) model);
		}        
        
		try 
		{
			KeyHolder keyHolder = new GeneratedKeyHolder();    
            // Binding as VARCHAR makes Spring pass these values as strings taken from toString.
            fileParameters.registerSqlType("modelForm", Types.VARCHAR);
            fileParameters.registerSqlType("resultVariableForm", Types.VARCHAR);
            NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(this.getDataSource());
            namedParameterJdbcTemplate.update( sql, fileParameters, keyHolder );
            // The key is read by column name from the generated-keys map, and the cast expects the
            // driver to return it as an Integer.
            int model_sk = ((Integer)keyHolder.getKeys().get("model_sk")).intValue();
            model.setDBKey(model_sk);
            
            //
            // Insert optional custom attributes, if any
            //
            insertModelCustAttributes(model);
            
		}
		catch (DuplicateKeyException e)
		{
			// The message format is looked up from the message bundle and filled with the model
			// id.
			String message = String.format(Messages.getString("InventoryServiceImpl.Error.DuplicateModel_Id.fmt"), model.getModelId());
			throw new MimLoadDataException(message);
		}
	}	
	
	
	/**
	 * Inserts one hazards_model_baseline row for each age/value pair of every curve, each as its
	 * own update. An empty list, or a curve with no pairs, inserts nothing.
	 */
	public void insertProportionalHazardCurves( int modelKey, List<HazardsCurve> curves )
	{
		//
		// Insert curve measures
		//
		String columns =  " model_sk";
		columns = columns + ", strata_nm";
		columns = columns + ", hazard_age";
		columns = columns + ", hazard_value";

		final String keyParam = "modelKey";
    	final String strataNameParam = "strataName";
    	final String hazardAgeParam = "hazardAge";
    	final String hazardValueParam = "hazardValue";
    	String fields = SQLHelper.concatSqlParamNames(keyParam, strataNameParam, hazardAgeParam, hazardValueParam);
        
        String sql = "insert into hazards_model_baseline ( %s ) values ( %s )";
        sql = String.format(sql, columns, fields);              
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(this.getDataSource());
        // One map is reused. The model key is set once, the strata name once per curve, and age
        // and value are overwritten before each update. Example: two curves with three pairs each
        // give six inserts.
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put(keyParam, Integer.valueOf(modelKey));
        
        for (HazardsCurve curve : curves)
        {
        	paramMap.put(strataNameParam, curve.getStrataName());
        	List<HazardsCurve.HazardValuePair> ageValuePairs = curve.getHazardAgeValuePairs();
        	
        	for (HazardsCurve.HazardValuePair pair : ageValuePairs)
        	{
        		paramMap.put(hazardAgeParam, pair.age);
                paramMap.put(hazardValueParam, pair.value);        		
                
            	//
            	// Insert the baseline point
            	//
               	namedParameterJdbcTemplate.update( sql, paramMap );
        	}
        }       
	}	
	
	
	/**
	 * Inserts one model_custom_attribute row per map entry under the model's DB key, so it must
	 * run after that key is set. A null or empty map returns without touching the database.
	 */
	public void insertModelCustAttributes( AbstractModel model )
	{
		Map<String, String> custAttrMap = model.getCustomAttrs();
		if ((custAttrMap == null) || (custAttrMap.isEmpty()))
			return;

		//
		// Setup SQL
		//
		String columns =  " model_sk";
		columns = columns + ", attribute_nm";
		columns = columns + ", attribute_val";
		
		final String keyParam = "modelKey";
    	final String attrNameParam = "attrName";
    	final String attrValueParam = "attrValue";
    	String fields = SQLHelper.concatSqlParamNames(keyParam, attrNameParam, attrValueParam);
    	
    	String sql = " insert into model_custom_attribute ( %s ) values ( %s ) ";
    	sql = String.format(sql, columns, fields);
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(this.getDataSource());
        Map<String, Object> paramMap = new HashMap<String, Object>();
        Integer modelKey = model.getDBKey();
        
        // Each pass overwrites all three entries, so no row keeps a value from an earlier
        // attribute.
        for (String custColumnName : custAttrMap.keySet()) 
        {
        	paramMap.put(keyParam, modelKey);
            paramMap.put(attrNameParam, custColumnName);
            paramMap.put(attrValueParam, custAttrMap.get(custColumnName));            
            
        	//
        	// Insert the custom attribute
        	//
           	namedParameterJdbcTemplate.update( sql, paramMap );
        }		
	}
	
	/**
	 * Column names come from VariableMapper constants; the parameter names must match those bound
	 * in updateVariableParentKey.
	 */
	static final String parentKeyUpdateSql = new StringBuilder()
			.append("UPDATE mim_variable  set ")		
			.append(VariableMapper.VARIABLE_PARENT_KEY_FIELD)
			.append(" = :parentSk")
			.append(" where ")
			.append(VariableMapper.VARIABLE_KEY_FIELD)
			.append(" = :variableSk")
			.toString();
	
	/**
	 * Sets both parent key columns of one variable; the parameters are bound in
	 * updateVariableParent2Keys.
	 */
	static final String twoParentKeysUpdateSql = new StringBuilder()
			.append("UPDATE mim_variable  set ")
			.append(VariableMapper.VARIABLE_PARENT_KEY_FIELD)
			.append(" = :parentSk, ")
			.append(VariableMapper.VARIABLE_PARENT_KEY2_FIELD)
			.append(" = :parent2Sk")
			.append(" where ")
			.append(VariableMapper.VARIABLE_KEY_FIELD)
			.append(" = :variableSk")
			.toString();
		

	/**
	 * Updates the parent keys of the given derived and 2d piecewise linear variables.
	 * 
	 * @param derivedVarsToUpdate
	 * @param pwl2dVarsToUpdate
	 * @return A count of the total number of variables updated.
	 */
	public int updateVariableRFVar( List<AbstractDerivedVar> derivedVarsToUpdate,  List<PiecewiseLinear2dVar> pwl2dVarsToUpdate )
	{ 
		// Either list may be null and is then skipped. The count is the number of update
		// statements issued, not the number of rows the database reports as changed.
		int count = 0;
		if (null != derivedVarsToUpdate) {
			count += updateVariableParentKey(derivedVarsToUpdate);
		}				
		if (pwl2dVarsToUpdate != null) {
			count += updateVariableParent2Keys(pwl2dVarsToUpdate);
		}
		return count;
	}	

	/**
	 * Called only by updateVariableRFVar above
	 * 
	 * @param derivedVarsToUpdate
	 * @return the number of variables updated
	 */
	private int updateVariableParentKey(List<AbstractDerivedVar> derivedVarsToUpdate) {
    	int count = 0;   	
    	MapSqlParameterSource paramMap = null; 
    	// Each variable gets a fresh parameter source and its own update statement, matched on its
    	// DB key.
    	for (AbstractDerivedVar var : derivedVarsToUpdate) {
    		paramMap = new MapSqlParameterSource();
    		paramMap.addValue("parentSk", var.getParentKey());
    		paramMap.addValue("variableSk", var.getDbKey());  	            	
    		this.namedParameterJdbcTemplate.update( parentKeyUpdateSql, paramMap );
    		count++;
    	}
    	return count;
    }

	/**
	 * Called only by updateVariableRFVar above
	 * 
	 * @param pwl2dVarsToUpdate
	 * @return the number of variables updated
	 */
	private int updateVariableParent2Keys(List<PiecewiseLinear2dVar> pwl2dVarsToUpdate ) {
    	int count = 0;	
    	MapSqlParameterSource  paramMap = null;
    	// Same pattern as the single-parent update, also binding the second parent key.
    	for (PiecewiseLinear2dVar var : pwl2dVarsToUpdate 	)	{
    		paramMap = new MapSqlParameterSource();
    		paramMap.addValue("parentSk", var.getParentKey());
    		paramMap.addValue("parent2Sk", var.getParentKey2());
    		paramMap.addValue("variableSk", var.getDbKey());
    		this.namedParameterJdbcTemplate.update( twoParentKeysUpdateSql, paramMap );
    		count++;

    	}	
    	return count;
    }
    
	/**
	 * Points an existing mim_model row at a risk factor form variable by key; both keys are bound
	 * as given, even when null.
	 */
	public void updateModelRFVar(Integer modelIdx, Integer riskFactorFormVarIdx) {

		String sql = "update mim_model set risk_factor_form_variable_sk = :rfFormVarSk where model_sk = :modelSk";
		MapSqlParameterSource paramMap = new MapSqlParameterSource();
		paramMap.addValue("modelSk", modelIdx);
		paramMap.addValue("rfFormVarSk", riskFactorFormVarIdx);
		
		this.namedParameterJdbcTemplate.update( sql, paramMap );
		
	}	
	
	/**
	 * Builds the mim_variable insert from the columns, placeholders and values that
	 * VarInsertMapper collects, runs it, and stores the generated key on the same object that it
	 * returns.
	 */
	public AbstractVar insertVarToDB( AbstractVar var) throws Exception
	{


		VarInsertMapper mapper = new VarInsertMapper();
		MapSqlParameterSource fileParameters = new MapSqlParameterSource();
		List<String> columns = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();	
		
		mapper.fillInsertSqlMaps(var,  columns,  keys,  fileParameters);
				
	    //
	    // ** Setup SQL
	    //				         		
		String sql = "INSERT INTO mim_variable (%s) values (%s) ";			
		// The mapper fills both lists in lockstep, so joining each with ", " keeps every column
		// aligned with its placeholder.
		String columnStr = PersistanceHelper.getCommanSeparatedList(columns);
		String keyStr = PersistanceHelper.getCommanSeparatedList(keys);		
		sql = String.format(sql, columnStr, keyStr);			
	    
		KeyHolder keyHolder = new GeneratedKeyHolder();			
		this.namedParameterJdbcTemplate.update( sql, fileParameters, keyHolder );
	    // The generated key is looked up under the variable key column's name.
	    Integer variableKey = ((Integer)keyHolder.getKeys().get(VariableMapper.VARIABLE_KEY_FIELD));	        	        
	    var.setDbKey(variableKey);
  
		return var;
	}	
	


	
	/**
	 * Joins the elements with ", "; an empty list gives an empty string.
	 */
	public static String getCommanSeparatedList(List<?> s) { return StringUtils.join(s, ", ");	}



	protected DataSource getDataSource() {
		return dataSource;
	}


}
