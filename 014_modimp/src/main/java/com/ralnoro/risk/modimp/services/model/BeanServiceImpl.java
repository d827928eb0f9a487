/*
 * Loads analytic models from the database through a JdbcTemplate and row mappers. getModel reads
 * the mim_model row and then adds detail by type: variables for Enterprise Miner models, ordered
 * states and a transition matrix for TMX models, and variables with coefficients for linear
 * models, plus baseline hazard curves for hazard models. getModels calls getModel once per key and
 * sorts each key into the success map or the failure map. getAllModelsWithDetail wraps getModels
 * and returns only the successes. getAllModelsBasicOnly loads bare rows, limited by optional
 * conditions and by the current working work group.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.models.EnterpriseMinerModel;
import com.ralnoro.risk.modinv.beans.models.HazardCurveValue;
import com.ralnoro.risk.modinv.beans.models.HazardsCurve;
import com.ralnoro.risk.modinv.beans.models.HazardsModel;
import com.ralnoro.risk.modinv.beans.models.LinearModel;
import com.ralnoro.risk.codegen.beans.models.TmxModel;
import com.ralnoro.risk.codegen.beans.models.TmxTransition;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupHelper;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class BeanServiceImpl implements BeanService
{
	private static final Logger log = Logger.getLogger(BeanServiceImpl.class);
	/**
	 * Built once in the constructor from the provider's data source and shared by every query
	 * here.
	 */
	private final JdbcTemplate jdbcTemplate;

	/**
	 * Injected by Spring after construction and used only by getAllModelsBasicOnly to bind the
	 * working work group.
	 */
	@Autowired
	private WorkGroupService workGroupService;
	
	public BeanServiceImpl(DataSourceProvider dataSourceProvider) 
	{
		this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
	}

	@Override
	public void getModels(List<Integer> modelIndicies, Map<Integer, AbstractModel> successfulModels,
			Map<Integer, Exception> failedModels) 
	{
		// A null or empty key list returns at once and leaves both output maps unchanged.
		if (null == modelIndicies || modelIndicies.size() == 0)
		{
			return;
		}
		AbstractModel am;
		Integer idx;
		for (int i = 0;i < modelIndicies.size();i++){
			idx = modelIndicies.get(i);
			try {
				am = getModel(idx);
				// A null result is turned into an exception so that it lands in failedModels. Each
				// key has its own try, so one failure does not stop the rest. A repeated key
				// overwrites its earlier entry.
				if (am == null) {
					throw new MimNotFoundException(MimErrorType.BAD_ID, Messages.getString("InventoryServiceImpl.Error.ModelNotFound.txt"));
				}
				successfulModels.put(idx, am);
			}
			catch(Exception e) {
				log.error("\nERROR:Failed to retrieve model idx=" + idx, e);
				failedModels.put(idx,e);				
			}
		}
	}
		    
    @Override
    public AbstractModel getModel(int modelKey) 
    {
        // A negative key is logged and gives null. A key of 0 still reaches the query.
        if (modelKey < 0)
        {
            log.error("Model key must be greater than 0");
            return null;
        }
    	AbstractModel model = null;
    	ModelMapper modelMapper = new ModelMapper();

        // -- retrieve model 
        String sql = "select * from mim_model where model_sk = ? ";
        List<AbstractModel> models = jdbcTemplate.query(
        		sql,            
        		new Object[] { modelKey }, 
	            modelMapper);
        if (null == models || models.size() == 0)
        {
        	log.error(String.format("No model of index %s found. ", modelKey));
        	// A missing model gives null, not an exception; getModels records it as a failure.
        	return null;
        }
        // Only the first mapped row is used.
        model = models.get(0);
                    
        // Hazard handling sits inside the LinearModel branch, so a HazardsModel gets its curves
        // only when it is also a LinearModel.
        if (model instanceof EnterpriseMinerModel) {
        	List<AbstractVar> argumentObjects = getModelVariables(model);
        	((EnterpriseMinerModel)model).setVars(argumentObjects);

        } else if (model instanceof TmxModel) {
        	    	TmxModel tmxModel = (TmxModel)model;
        	    	
        	    	HashMap<String, HashMap<String, TmxTransition>> transitionMap = new HashMap<>();
        	    	List<TmxTransition> orderedTransitionList = new ArrayList<>();

                	TmxModelStateWrapper tmxModelStateWrapper = new TmxModelStateWrapper();
                    String sql1 = 
            				"select state_nm from tmx_model_state where model_sk = ? "
            				+ " order by order_idx";
                    // These states, in order_idx order, serve as both the from-axis and the
                    // to-axis of the transition matrix.
                    List<String> toStates = jdbcTemplate.query(
                    		sql1,           
                    		new Object[] {modelKey},
                    		tmxModelStateWrapper);
                    tmxModel.setToStates(toStates);
                    

                    
                	TmxTransitionMapper tmxMapper = new TmxTransitionMapper();
                    String sql2 = "select * from tmx_transition where model_sk = ? ";
                    List<TmxTransition> tmxTransitionValueList = jdbcTemplate.query(
                    		sql2,            
                    		new Object[] {modelKey},
                    		tmxMapper);   
                    
                    // Both state names are lowercased, so they match the state list regardless of
                    // case. A repeated from/to pair keeps the last row read.
                    for( TmxTransition transition : tmxTransitionValueList)
                    {
                    	String lowerCaseFromState = transition.getFromState().toLowerCase();
                    	String lowerCaseToState = transition.getToState().toLowerCase();
                    	
                    	if( !transitionMap.containsKey(lowerCaseFromState) )
                    	{
                    		transitionMap.put(lowerCaseFromState, new HashMap<>());
                    	}
                    	transitionMap.get(lowerCaseFromState).put(lowerCaseToState, transition);
                    }
                    
                    // order transitions as a full from-state x to-state matrix following the state order
                    for( String fromState : toStates )
                    {
                    	String lowerCaseFromState = fromState.toLowerCase();
                    	HashMap<String, TmxTransition> fromStateTransitions = transitionMap.get(lowerCaseFromState);
                    	// A from-state with no transitions adds no row, and a missing pair adds
                    	// null. For example, states A, B, C with transitions A→A, A→B and C→C give
                    	// [AA, AB, null, null, null, CC], which is 6 entries.
                    	if( fromStateTransitions != null && !fromStateTransitions.isEmpty() )
                    	{
                        	for( String toState : toStates )
                        	{
                        		String lowerCaseToState = toState.toLowerCase();
                        		TmxTransition foundTransition = fromStateTransitions.get(lowerCaseToState);
                        		orderedTransitionList.add(foundTransition);
                        	}
                    	}
                    }
                    tmxModel.setTransitions(orderedTransitionList);
                    
        } else if (model instanceof LinearModel) {
        	List<AbstractVar> modelVars = getModelVariables(model);
        	List<AbstractVar> modelVarsWithCoefficients = new ArrayList<AbstractVar>();
        	List<BigDecimal> modelArgumentCoefficents = new ArrayList<BigDecimal>();
        	
        	// Only variables with a coefficient are given to the model; variables without one are left out.
        	for (AbstractVar var : modelVars) {
        		// The two lists are filled together, so index i of the coefficients belongs to
        		// index i of the variables. For example, x(1.5), y(null) and z(-2) give [x, z] and
        		// [1.5, -2].
        		BigDecimal coeff = var.getCoefficient();
        		if (null != coeff) {
        			modelVarsWithCoefficients.add(var);
        			modelArgumentCoefficents.add(var.getCoefficient());
        		}
        	}
        	((LinearModel) model).setVarsAndCoeff(modelVarsWithCoefficients, modelArgumentCoefficents);
        	
        	if (model instanceof HazardsModel) {
        		
        		HazardsModel hazardModel = (HazardsModel)model;
        		
            	HazardCurveValueMapper hazardCurveValueMapper = new HazardCurveValueMapper();
                String sql2 = "select * from hazards_model_baseline where model_sk = ? ";
                // The query has no ORDER BY, so within each stratum the curve values keep whatever
                // order the database returns.
                List<HazardCurveValue> hazardCurveValueList = jdbcTemplate.query(
                		sql2,            
                		new Object[] {modelKey},
                		hazardCurveValueMapper);             
                
                // aggregate multiple hazard curve values (one per line of the curve)
                // into a map of list of hazard curve values
                HashMap<String, List<HazardCurveValue>> hazardsCurvesMap = new HashMap<String, List<HazardCurveValue>>();
                for (HazardCurveValue hazardCurveValue : hazardCurveValueList) {
                	String strataName = hazardCurveValue.getStrataName();
                	List<HazardCurveValue> hazardsCurves = hazardsCurvesMap.get(strataName);
                	if (null ==  hazardsCurves) {
                		hazardsCurves = new ArrayList<HazardCurveValue>();
                		hazardsCurvesMap.put(strataName, hazardsCurves);
                	}
                	hazardsCurves.add(hazardCurveValue);
                }
                // Curves are appended to the model's existing list rather than replacing it.
                List<HazardsCurve> hazardModelCurves = hazardModel.getHazardsCurves();
                
                // Need to sort the hashMap keys list to making the results
                // reproducible
                List<String> strataNames = new ArrayList<String>(hazardsCurvesMap.keySet());
                // Sorting the stratum names gives the curves a stable order, because HashMap key
                // order is not fixed.
                Collections.sort(strataNames);
                
                for (String strataName : strataNames) {
                	HazardsCurve hazardsCurve = HazardsCurve.createHazardsCurve(strataName, hazardsCurvesMap.get(strataName));
                	hazardModelCurves.add(hazardsCurve);
                }

        	}        	
        	
        }
        
        return model;
    }

    private List<AbstractVar> getModelVariables(AbstractModel model) 
    {
    	Integer modelKey = model.getDBKey();
    	VariableExtractor extr = new VariableExtractor();
        // The left join keeps variables that have no model_x_variable row and gives them a null
        // coefficient; the linear branch then leaves those variables out.
        String allvars = "select a.*, b.coefficient from mim_variable a " +
        		" left join model_x_variable b " +
        		" on " +
        		" a.model_sk = b.model_sk " +
        		" and a.variable_sk = b.variable_sk " +
        		" where a.model_sk = " + modelKey;
        List<AbstractVar> modelVars = jdbcTemplate.query(allvars, new Object[] {}, extr);
        // Runs before the parent lookups, which read the model's input-var map.
        model.setupVarMap(modelVars);
        // A derived variable's parents are the model's variables of its parent names.
        for (AbstractVar var : modelVars) {
        	var.setParentVar(parentVar(model, var.getParentName()));
        	var.setParentVar2(parentVar(model, var.getParentName2()));
        }
        return modelVars;
    }

    /**
     * Parent names are trimmed and uppercased before lookup, so " age " finds "AGE". A null name
     * gives a null parent.
     */
    private static AbstractVar parentVar(AbstractModel model, String name) {
    	return name == null ? null : model.getInputVarsMap().get(name.trim().toUpperCase());
    }
    
    @Override
    public List<AbstractModel> getAllModelsBasicOnly(boolean includeModelingSystems, boolean includeBlackBoxModelgrooups) {
    	List<AbstractModel> models = new ArrayList<AbstractModel>();
    	
    	ModelMapper modelMapper = new ModelMapper();

        // -- retrieve models 
        String sql = "select * from mim_model where ";
        String whereConditions = "";
        
        // With both flags false, the clause becomes "modeling_system_sk is null and
        // content_package_sk is null and " followed by the work-group constraint. With both flags
        // true, only the constraint remains.
        if (!includeModelingSystems) {
        	whereConditions = whereConditions + " modeling_system_sk is null";
        } 
        if (!includeBlackBoxModelgrooups) {
        	if (StringUtils.isNotBlank(whereConditions))
        		whereConditions = whereConditions + " and ";
        	whereConditions = whereConditions + " content_package_sk is null";
        	
        } 
        
        if (StringUtils.isNotBlank(whereConditions))
    		whereConditions = whereConditions + " and ";
    	// The work-group constraint is always appended, so the WHERE clause is never empty.
    	whereConditions = whereConditions + WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL);
        
        sql = sql + whereConditions;
        
        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        
        // One positional argument, the working work group, is bound to the query.
        models = jdbcTemplate.query(
        		sql,            
        		new Object[] { workingWorkGroup }, 
	            modelMapper);
        return models;
    }

	@Override
	public List<AbstractModel> getAllModelsWithDetail(List<Integer> modelKeys) {
		Map<Integer, AbstractModel> successfulModels = new HashMap<Integer, AbstractModel>();
		Map<Integer, Exception> failedModels = new HashMap<Integer, Exception>();
		
		getModels(modelKeys, successfulModels, failedModels);
        // Failures are only logged. The caller receives the successes in HashMap order, not in key
        // order.
        if (!failedModels.isEmpty()) {
        	log.warn("Models failed to load: " + failedModels.toString());
        }

        return new ArrayList<AbstractModel>(successfulModels.values());
	}
    
}
