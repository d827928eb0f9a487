package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.codegen.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.models.EnterpriseMinerModel;
import com.ralnoro.risk.codegen.beans.models.HazardCurveValue;
import com.ralnoro.risk.codegen.beans.models.HazardsCurve;
import com.ralnoro.risk.codegen.beans.models.HazardsModel;
import com.ralnoro.risk.codegen.beans.models.LinearModel;
import com.ralnoro.risk.codegen.beans.models.TimeSeriesModel;
import com.ralnoro.risk.codegen.beans.variables.AbstractVar;
import com.ralnoro.risk.codegen.beans.variables.BinDerivedVar;
import com.ralnoro.risk.codegen.beans.variables.PredefinedRootVar;
import com.ralnoro.risk.codegen.types.CalcType;
import com.ralnoro.risk.codegen.types.DataType;
import com.ralnoro.risk.modimp.jdbc.ModImpDataSourceProvider;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.util.Messages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Builds model beans from database rows, including variables, parent variables and
 * subtype-specific data.
 */
public class BeanServiceImpl implements BeanService
{
	private static final Logger log = Logger.getLogger(BeanServiceImpl.class);

	private final JdbcTemplate jdbcTemplate;

	/**
	 * 	Constructor
	 * @param dataSourceProvider	- data source
	 */
	public BeanServiceImpl(final ModImpDataSourceProvider dataSourceProvider)
    {
		jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
    }

	/**
	 *	Batch publisher method.
	 * @param modelIndicies	 - List of model indexes
	 * @param successfulModels	- Publishing result, map indexed by model index.
	 * @param failedModels	- Map of non-published models.
	 */
	@Override
	public void getModels (final List <Integer> modelIndicies, final Map <Integer, AbstractModel> successfulModels, final Map <Integer, Exception> failedModels)
	{
        // Empty or null input leaves both output maps unchanged.
        if ((modelIndicies == null) || (modelIndicies.size() == 0))
		{
            return;
		}

        for (int i=0; i<modelIndicies.size(); i++)
        {
            final Integer idx = modelIndicies.get(i);
            try
            {
    			final AbstractModel am = getModel(idx);
    			// A null model (invalid or unknown key) is recorded as a failure.
    			if (am == null)
    			{
    				throw new MimNotFoundException(MimErrorType.BAD_ID, Messages.getString("InventoryServiceImpl.Error.ModelNotFound.txt"));
    			}
    			successfulModels.put(idx, am);
            }
            catch (final Exception e)
            {
            	log.error ("\nERROR:Failed to retrieve model idx=" + idx, e);
            	failedModels.put (idx, e);
            }
        }
	}

	@Override
	public AbstractModel getModel(final int modelKey)
	{
	   // Key 0 passes this check and is looked up; only negative keys are rejected here.
	   if (modelKey < 0)
	   {
	      log.error("Model key must be greater than 0");
	      return null;
	   }

		AbstractModel model = null;

		// get base model from DB
		final ModelMapper modelMapper = new ModelMapper();
		final String sql = "select * from mim_model where model_sk = ? ";
		final List<AbstractModel> models = jdbcTemplate.query(sql, new Object[]
		{ modelKey},	modelMapper);

		// Only the first matching row is used.
		if(models != null && models.size() != 0)
		{
			model = models.get(0);
		}
		else
		{
			log.error(String.format("No model of index %s found. ", modelKey));
			return null;
		}

		// handle model specific settings
		if (model instanceof EnterpriseMinerModel)
		{
			((EnterpriseMinerModel) model).setVars(getModelVariables(model.getName(), model.getDBKey()));
		}
		else if (model instanceof LinearModel)
		{
			final List <AbstractVar> modelVars = getModelVariables(model.getName(), model.getDBKey());
			final List <AbstractVar> modelVarsWithCoefficients = new ArrayList <AbstractVar> ();
			final List <BigDecimal> modelArgumentCoefficents = new ArrayList <BigDecimal> ();

			// filter out nulls
			for (final AbstractVar var : modelVars)
			{
				final BigDecimal coeff = var.getCoefficient();
				if (coeff != null)
				{
					modelVarsWithCoefficients.add(var);
					modelArgumentCoefficents.add(var.getCoefficient());
				}

			}

			final LinearModel linearModel = (LinearModel) model;
			linearModel.setXBetaVars(modelVarsWithCoefficients);
			linearModel.setXBetaCoefs(modelArgumentCoefficents);
			linearModel.setInputVars(modelVars);
			
			
			// TimeSeriesModel is checked inside the LinearModel branch, so it must be a subtype of
			// LinearModel to reach this code.
			if (model instanceof TimeSeriesModel)
			{
				final TimeSeriesModel tsm=(TimeSeriesModel)model;
				//set the risk factor form variable
				final Integer riskFactorFormVarKey=tsm.getRiskFactorFormVarKey();
				AbstractVar riskFactorFormVar=null;
				// A null key, or a key of 0 or less, means no stored variable; a numeric static
				// placeholder carrying the model's name is used instead.
				if (riskFactorFormVarKey!=null && riskFactorFormVarKey>0)
				{
					riskFactorFormVar=deepLoadVariableFromDb(riskFactorFormVarKey);
				}
				else
				{
					//set the riskfactorformvar to a dummy variable - numeric data type,
					// static calctype, and the name from the model
					final PredefinedRootVar dummyParentVar = new PredefinedRootVar();
					dummyParentVar.setDataType(DataType.num);
					dummyParentVar.setCalcType(CalcType.staticCalc);
					dummyParentVar.setName(tsm.getRiskFactorFormVarName());
					riskFactorFormVar=dummyParentVar;
				}
				tsm.setRiskFactorFormVar(riskFactorFormVar);
				// Copies the name back from the variable, so a loaded variable's name replaces the
				// name the model had before.
				tsm.setRiskFactorFormVarName(riskFactorFormVar.getName());
			}
			else if (model instanceof HazardsModel)
			{
	            // hazards model has hazards curves
	            final HazardsModel hazardModel = (HazardsModel) model;


				/**
	             * Retrieve hazard curves
	             */
				final HazardCurveValueMapper hazardCurveValueMapper = new HazardCurveValueMapper();
				final String sql2 = "select * from hazards_model_baseline where model_sk = ? ";
				final List<HazardCurveValue> hazardCurveValueList = jdbcTemplate.query(sql2, new Object[]{ modelKey},	hazardCurveValueMapper);

				/**
	             * Organize the hazard curve values into a map of hazard curve value lists.
	             */
				final HashMap <String, List <HazardCurveValue>> hazardsCurvesMap = new HashMap <String, List <HazardCurveValue>> ();
				// Groups baseline rows by strata name, keeping each group in query order.
				for(final HazardCurveValue hazardCurveValue: hazardCurveValueList)
				{
					final String strataName = hazardCurveValue.getStrataName();

					List<HazardCurveValue> hazardsCurves = hazardsCurvesMap.get(strataName);
					if (hazardsCurves == null)
					{
						hazardsCurves = new ArrayList <HazardCurveValue> ();
						hazardsCurvesMap.put(strataName, hazardsCurves);
					}
					hazardsCurves.add(hazardCurveValue);
				}

				/**
	             * Add hazards curves to the hazards model.
	             */
				final List<HazardsCurve> hazardModelCurves = hazardModel.getHazardsCurves();
				final List<String> strataNames = new ArrayList <String> (hazardsCurvesMap.keySet());
				// Curves are added in sorted strata order so their order is fixed.
				Collections.sort(strataNames);

				for (final String strataName : strataNames)
				{
					final HazardsCurve hazardsCurve = HazardsCurve.createHazardsCurve(strataName, hazardsCurvesMap.get(strataName));
					hazardModelCurves.add(hazardsCurve);
				}
			}
		}

		return model;
	}

	/**
	 * Load all model variables and preload parent vars inside returned vars
	 */
	private List<AbstractVar> getModelVariables(final String modelName, final Integer modelKey)
	{
		final VariableExtractor extr = new VariableExtractor();
		// Joined on both keys, so the coefficient is null for variables not linked to the model,
		// and such variables are left out of the X-beta lists.
		final String allvars="select a.*, b.coefficient from mim_variable a  left join model_x_variable b  on  a.model_sk = b.model_sk  and a.variable_sk = b.variable_sk  where a.model_sk = "+modelKey;
		final List<AbstractVar> modelVars=(List)jdbcTemplate.query(allvars,new Object[] {},extr);

		//Assemble a map of all the model variables, indexed by var key
		final Map<Integer, AbstractVar> varMap = new HashMap <Integer, AbstractVar>();
		// Later rows with the same key replace earlier ones.
		for(final AbstractVar var:modelVars)
		{
			varMap.put(var.getDbKey(), var);
		}

		// resolve the parent variables of each model variable iteratively
		for(final AbstractVar var:modelVars)
		{
			// Parents outside this model are loaded lazily and cached in varMap, so each is read
			// from the database once.
			final AbstractVar parentVar = loadParentVar(var.getParentKey(), var.getParentName(), var, varMap);
			var.setParentVar(parentVar);

			final AbstractVar parent2Var = loadParentVar(var.getParentKey2(), var.getParentName2(), var, varMap);
			var.setParentVar2(parent2Var);
		}

		return modelVars;
	}

	/**
	 * Loads parent variable for the specified variable
	 */
	private AbstractVar loadParentVar(final int parentKey, final String parentName, final AbstractVar var,final Map<Integer, AbstractVar> varMap)
	{
		// set the parent var from parenkey if > 0
		AbstractVar parentVar = null;
		// A positive key means a stored variable. Otherwise a non-blank name gives a placeholder,
		// and anything else gives null.
		if (parentKey > 0)
		{
			// get from the map
			parentVar = varMap.get(parentKey);

			if (parentVar == null){
				// This can store null in the map if the key has no row.
				parentVar = loadVariableFromDb(parentKey);
				varMap.put(parentKey, parentVar);
			}
		} // else just set the parent name dummy
		else if (StringUtils.isNotBlank(parentName))
		{
			// this is an unloaded dummy parent var
			parentVar = createDummyParentVar(var, parentName);

			// try to fill out correct datatype from name, only if this is a bin
			if (var instanceof BinDerivedVar)
			{
				// A bin's parent is numeric only if its range definition parses as numeric;
				// otherwise it stays character.
				parentVar.setDataType(DataType.character); // default

				final BinDerivedVar.NumericBin numericBin = BinDerivedVar.NumericBin.parseRangeDefinition((BinDerivedVar) var);

				if (numericBin != null)
				{
					parentVar.setDataType(DataType.num);
				}

			}
		}

		return parentVar;
	}

	/**
	 *  Load variable from database	(without deep load of parent (dummy) variables)
	 * @param varKey	- variable key
	 */
	private AbstractVar loadVariableFromDb(final int varKey)
	{
		// Loads just the row; its own parents are not resolved.
		final String sql = String.format("select * from %s where %s = %s ", "mim_variable", VariableMapper.VARIABLE_KEY_FIELD, varKey);

		final VariableMapper baseVarMapper = new VariableMapper();
		final List<AbstractVar> modelVars =jdbcTemplate.query(sql, new Object[] {}, baseVarMapper);

		if(modelVars != null && modelVars.size() != 0)
		{
			final AbstractVar var = modelVars.get(0);
			return var;
		}

		return null;
	}

	/**
	 * Loads variable from DB with all parent (dummy) variables
	 */
	private AbstractVar deepLoadVariableFromDb(final int varKey)
	{
		//set the parent var from parenkey if > 0
		final AbstractVar var = loadVariableFromDb(varKey);

		// A key with no row makes var null, which throws a NullPointerException here.
		final int parentKey = var.getParentKey();

		AbstractVar parentVar = null;
		// get the full parent var if key > 0, recursively
		final Map<Integer, AbstractVar> varMap = new HashMap <Integer, AbstractVar>();
		if (parentKey > 0) {
			parentVar = deepLoadVariableFromDb(parentKey);
		} else {
			parentVar=loadParentVar(var.getParentKey(), var.getParentName(), var, varMap);
		}
		var.setParentVar(parentVar);


		final int parent2Key = var.getParentKey2();

		AbstractVar parent2Var = null;
		// get the full parent var details if key > 0
		if (parent2Key > 0) {
			parent2Var = deepLoadVariableFromDb(parent2Key);
		} else {
			parent2Var=loadParentVar(var.getParentKey2(), var.getParentName2(), var, varMap);
		}
		var.setParentVar2(parent2Var);

		return var;
	}

	/**
	 * Helper method that creates dummy variable with the name that will be
	 * used as identifier for the future loading of the variable
	 * @param var			Variable that will be containing this dummy parent
	 * @param parentName	Name of the variable dummy just need to contain parent name
	 */
	private PredefinedRootVar createDummyParentVar(final AbstractVar var, final String parentName)
	{
	   // The placeholder takes its data and calc type from the child variable; the caller may
	   // change the data type afterwards.
	   final PredefinedRootVar parentVar = new PredefinedRootVar();
		parentVar.setDataType(var.getDataType());
		parentVar.setCalcType(var.getCalcType());
		parentVar.setName(parentName);

		return parentVar;
	}

}
