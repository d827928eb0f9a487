package com.ralnoro.stress.rest.services;

import au.com.bytecode.opencsv.CSVReader;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.ParameterSetDefinition;
import com.ralnoro.stress.util.ParameterValue;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.ScriptRuntimeDetail;
import com.ralnoro.stress.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * 
 * Client facing prompt service
 * 
 * Parameter defaults and metadata come from the model group prompts, which provide metadata for parameters.
 * The default shown to end users is NOT NECESSARILY the value from the last run: when the script has been run
 * for the project, the value of the last run is returned alongside the default value.
 * Allowable values are added per parameter type (fixed list, system objects or SAS code).
 *
 */
public class PromptService extends BaseService implements IPromptService {

	/**
	 * The static fields below are filled lazily from the bean lookup or by the constructor and
	 * shared by all instances.
	 */
	private JdbcTemplate jdbcTemplate;

	public static IPromptService promptService;
	public static IScriptService scriptService;
	public static IConfigService configService;
	public static IModelGroupMgmtService modelGroupMgmtService;
	public static IScenarioMasterService scenarioMasterService;
	
	/**
	 * Constructor sets up the JDBC template etc.
	 * 
	 * @param dataSource
	 */
	@Autowired
	public PromptService(AtomikosNonXADataSourceBean dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
        
        // expose this instance statically
        promptService = this;
	}
	
	/**
	 * Row mapper building a parameter definition with its default and last used value.
	 *
	 */
	private class OrderedParameterSetDefinitionRowMapper implements RowMapper<ParameterSetDefinition> {		
		@Override
        public ParameterSetDefinition mapRow(ResultSet rs, int rowNum) throws SQLException {
           String pstc = rs.getString("type_cd");
           
           ParameterSetDefinition psd = new ParameterSetDefinition();
           // A null type leaves the definition's type unset; an unknown code makes valueOf throw
           // and fails the whole query.
           if (pstc != null) {
        	   psd.setType(ParameterSetDefinition.ParameterSetType.valueOf(pstc.trim()));
           }
           psd.setId(rs.getInt("model_group_definition_sk"));
           psd.setOrderNum(rs.getInt("order_no"));
           psd.setName(rs.getString("assumption_nm"));
           psd.setDefinition(Utils.nonNullTrim(rs.getString("content_txt")));
           psd.setDescription(Utils.nonNullTrim(rs.getString("value_desc")));
           psd.setDefaultValue(Utils.nonNullTrim(rs.getString("value_txt")));
           psd.setLastUsedValue(Utils.nonNullTrim(rs.getString("lastRunValue")));
           // The last-used value is never null for callers: a missing or blank value becomes an
           // empty string.
           if (psd.getLastUsedValue() == null) {
        	   psd.setLastUsedValue("");
           }
           return psd;
        }
    }

	/**
	 * Return all prompts supported for this script.
	 * This version does not support multiple projects.
	 */
	@Override
	public ScriptRuntimeDetail getScriptRuntimeDetail(int scriptId) {
		// Project 0 is passed as "no project", which normally finds no prior run and yields the
		// administrative defaults.
		return getScriptRuntimeDetail(scriptId, 0);
	}

	@Override
	public ScriptRuntimeDetail getScriptRuntimeDetail(int scriptId, int projectId) {
		Script script = getScriptService().getRequiredScript(scriptId);
		ScriptRuntimeDetail srd = new ScriptRuntimeDetail();
		
		// provide minimal metadata about scripts
		srd.setName(script.getName());
		srd.setVersion(script.getVersion());
		srd.setId(script.getId());
		srd.setRuntimeParameters(getScriptParameters(scriptId, projectId, null));
		return srd;
	}

	/**
	 * Retrieve ordered parameters for this script. These will be used to prompt users
	 */
	@Override
	public List<ParameterSetDefinition> getScriptParameters(int scriptKey) {
		return getScriptParameters(scriptKey, 0, null);
	}
	
	/**
	 * Retrieve parameters by list of keys for this script
	 */
	@Override
	public List<ParameterSetDefinition> getScriptParameters(int scriptKey, int projectId, List<Integer> paramKeys) {
		
		String varListFilter = "";
		// The keys are parameter order numbers joined into an IN list; null or empty means all
		// parameters.
		if (paramKeys != null && paramKeys.size() > 0 ) {
			// The filter is appended to both the no-runs query and the last-run query.
			varListFilter = " and mgba.order_no in (" + StringUtils.join(paramKeys, ",")+ ") ";
		}
		
		// with the absence of a run, we are in the bootstrapping case. get values from administrative list
		String noRunsYetSql = "select mgba.*, value_txt as lastRunValue, t2.type_cd, t2.content_txt from model_group_business_assumptn mgba left join \n" + 
				" parameter_set_definition t2\n" +
				"    on (mgba.model_group_definition_sk=t2.model_group_definition_sk and mgba.assumption_nm = t2.parameter_nm)\n" +
			    "            where mgba.model_group_definition_sk =" + scriptKey	+ "\t\t\t       and mgba.model_group_run_sk is null " + varListFilter +
                "                  order by mgba.order_no";


		// 0 is the sentinel for "never run", deciding which of the two queries is used below.
		int model_group_run_sk = getLastModelGroupRun(scriptKey, projectId);
								
		
		// Only rows with a null run key are the model group's defaults; rows of the last run are
		// joined in by assumption name to supply lastRunValue.
		String mergeLastValueSql = 		// we want value_txt from last run as lastRunValue, the defaults from MG
			"select mgba.*, lr.lastRunValue from model_group_business_assumptn mgba left join \n" + 
			"    (select model_group_definition_sk, assumption_nm, value_txt as lastRunValue from model_group_business_assumptn where model_group_run_sk = " + model_group_run_sk + ") lr    \n" +
			"\t\t\t\t\t\t\ton(mgba.model_group_definition_sk = lr.model_group_definition_sk and mgba.assumption_nm = lr.assumption_nm)  \n" +
			"\t\t\t\t            where mgba.model_group_definition_sk =  " + scriptKey	   + "   \n" +
			"\t\t\t\t            and mgba.model_group_run_sk is null" + varListFilter;
			
		String sql = 						// need to join again now to get the parm definitions (allowable values particularly)
			"select t1.*, t2.type_cd, t2.content_txt \n" + 
			"\tfrom (" + mergeLastValueSql + ") t1 \n" + 	
			"    left join parameter_set_definition t2 \n" +
			"    on (t1.model_group_definition_sk=t2.model_group_definition_sk and t1.assumption_nm = t2.parameter_nm)" +
			"    order by t1.order_no";
		
		// absence of run key is interpreted as "never run this"
		List<ParameterSetDefinition> result;
		// In the no-run case the default value doubles as the last run value, since value_txt is
		// selected as lastRunValue.
		if (model_group_run_sk == 0) {
			result = jdbcTemplate.query(noRunsYetSql, new OrderedParameterSetDefinitionRowMapper());
		} else {
			result = jdbcTemplate.query(sql, new OrderedParameterSetDefinitionRowMapper());
		}
			
		// A failure while computing allowable values still returns the prompts, just without some
		// value lists.
		try{
			augmentDefinitionsWithValueLists(result, projectId);
		}catch(Exception e){
			// Catch all exceptions since we include SAS script errors but we still want to return the prompts
			System.err.println(e.toString());
		}
		return result;
	}

	// key of the latest run of the script in the project, 0 if none
	private int getLastModelGroupRun(int scriptKey, int projectId) {
		// Runs are limited to this script and project; the run with the latest start time wins.
		String querySql="with candidate_runs as (\n" +
				"select model_group_run_sk, started_dttm\n" +
				"     \t\t  from model_group_run\n" +
				"     \t\t  where model_group_definition_sk = ?\n" +
				"     \t\t\t"
                	+ "and project_definition_sk = ?\n" +
				"    ),\n" +
				"    last_run as (select max(started_dttm) as last_run_dttm from candidate_runs)\n" +
				"\n" +
				"select candidate_runs.model_group_run_sk from candidate_runs, last_run\n" +
				"\twhere candidate_runs.started_dttm = last_run.last_run_dttm";
		
		List<Integer> ls = jdbcTemplate.query(querySql, new RowMapper<Integer>() {
			        @Override
			        public Integer mapRow(ResultSet rs, int rowNum) throws SQLException {
			            return rs.getInt("model_group_run_sk");
			        }
			    }, new Object[] {scriptKey, projectId});
		
		// If several runs share the latest start time, the first row returned is used, with no
		// defined order among them.
		int result = ls.size() == 0 ? 0 : ls.get(0);
		return result;
	}
	
	
	/**
	 * Add allowable values for each parameters
	 * 
	 * @param defs
	 * @throws Exception 
	 */
	private void augmentDefinitionsWithValueLists(List<ParameterSetDefinition> defs, int projectId) throws Exception {
		
		List<String> options = new ArrayList<String>();
		List<ParameterValue> lso = new ArrayList<ParameterValue>();
		
		// Each definition's list replaces any previous one; only SASCode failures are recorded on
		// the definition instead of aborting the loop.
		for( ParameterSetDefinition psd : defs){
			// A definition with a null type gets no value list and is skipped.
			if (psd.getType() == null) {
				continue;
			}
			switch (psd.getType()) {

			case FreeForm:
			case ServerPath:
				break;

			case SystemObject:
				lso = getSystemObjectValues(psd.getDefinition());
				psd.setAllowableValues(lso);		// direct assignment
				break;
								
			case FixedList:
				options = getListValues(psd.getDefinition());
				psd.setAllowableStringValues(options);		// direct assignment
				break;

			case SASCode:
				try {
					options = getCodeValues(psd, projectId);
				}
				catch (StressException se) {
					// assign the error message to the value list and continue
					options = new ArrayList<String>();
					// The error text is stored on the prompt and an empty option list is assigned,
					// so the user sees the failure on that prompt only.
					psd.setErrors(se.getLocalizedMessage());
				}
				
				psd.setAllowableStringValues(options);		// direct assignment
				break;

			default:
				assert(false);
				break;
			}
		}
	}

    private List<ParameterValue> getSystemObjectValues(String systemObjectType) throws Exception
    {
    	List<ParameterValue> lso = new ArrayList<ParameterValue>();
    	// The definition text must name a system object type exactly, case included; otherwise
    	// valueOf throws.
    	ParameterSetDefinition.SystemObjectType sot = ParameterSetDefinition.SystemObjectType.valueOf(systemObjectType);
        switch(sot)
        {
            case Project: {
                List<Project> lp = getConfigService().listProjects();
                for (Project p: lp) {
                	ParameterValue so = new ParameterValue();
                	so.setObjectTypeCode(sot);
                	so.setName(p.getName());
                	so.setId(p.getId());
                	// Projects carry no version, so an empty string is used for consistency with
                	// the other object types.
                	so.setVersion("");
                	so.setObjectTypeCode(sot);
                	lso.add(so);
                }
                break;
            }
            case ModelGroup: {
                List<ModelGroup> lmg = getModelGroupMgmtService().listModelGroups(ObjectType.ModelGroup);
                for (ModelGroup mg: lmg) {
                	ParameterValue so = new ParameterValue();
                	so.setObjectTypeCode(sot);
                	so.setName(mg.getName());
                	so.setId(mg.getId());
                	so.setVersion(mg.getVersion());
                	so.setObjectTypeCode(sot);
                	lso.add(so);
                }
                break;
            }
            case Scenario: {
            	List<Scenario> scens = getScenarioMasterService().listScenarios();
                for(Scenario scen : scens)
                {
                	ParameterValue so = new ParameterValue();
                	so.setObjectTypeCode(sot);
                	so.setName(scen.getName());
                	so.setId(scen.getScenarioId());
                	so.setVersion(scen.getVersion());
                	so.setObjectTypeCode(sot);
                	lso.add(so);
                }
                break;
            }
            case SheetTemplate: {
                List<SheetTemplate> lst = getConfigService().listSheetTemplates(true);
                for (SheetTemplate st : lst) {
                	ParameterValue so = new ParameterValue();
                	so.setObjectTypeCode(sot);
                	so.setName(st.getName());
                	so.setId(st.getId());
                	so.setVersion(st.getVersion());
                	so.setObjectTypeCode(sot);
                	lso.add(so);
               	
                }
                break;
            }
        default: assert(false);
        }
        return lso;
    }

    /**
     * The bean is looked up on first use and cached in the static field.
     */
    private static IConfigService getConfigService()
    {
        if(configService == null)
            configService = (IConfigService)BeanGetter.getBean("configService");

        return configService;
    }
    
    private static IModelGroupMgmtService getModelGroupMgmtService() {
        if(modelGroupMgmtService == null)
        	modelGroupMgmtService = (IModelGroupMgmtService)BeanGetter.getBean("modelGroupMgmtService");

        return modelGroupMgmtService;
    }

    private static IScenarioMasterService getScenarioMasterService() {
        if(scenarioMasterService == null)
        	scenarioMasterService = (IScenarioMasterService)BeanGetter.getBean("scenarioMasterService");
        return scenarioMasterService;
    }
    
    
	/**
	 * Only comma separated values supported here: the options are one CSV string,
	 * of which only the first line is read.
	 * 
	 * @param string_list
	 * @return List<String>
	 */
	private List<String> getListValues(String string_list) throws Exception {
		CSVReader reader = new CSVReader(new StringReader(string_list));
		// readNext returns null for empty input, which makes asList throw; the caller treats that
		// as a failed parameter.
		List<String> result = Arrays.asList(reader.readNext());		// only need first line
		reader.close();
		
		return result;
	}	
	
	private List<String> getCodeValues(ParameterSetDefinition psd, int projectId) throws Exception {
		
		// Declaring the macro variable global lets the user's SAS code read the current project
		// id, e.g. 0 when no project is given.
		String preamble = "%global sst_current_project_id;\n %let sst_current_project_id = " + projectId + ";\n";
		String code = preamble + psd.getDefinition();
		// The user's code is expected to create this work table with a value_option column; its
		// rows become the options.
		String value_query = "select value_option from work._parameter_value_set_";

		String usedBy = "Running SASCode for prompt " + psd.getName();
		SASCodeExecutorCapture exec = new SASCodeExecutorCapture(usedBy);
		File saslog = null;
		List<String> observed;
		try{
			saslog = exec.execute(code);					
			observed = exec.getJdbcTemplate().queryForList(value_query, String.class);
			validateSASCodeValues(observed, saslog);	// throw exception if the value list is empty or contains nulls
		}
		catch (StressException se) {
			// A validation exception is rethrown as is so its message about empty or null values
			// is kept rather than replaced by the generic log message.
			throw se;
		}
		catch(Exception e){
			// Any other failure is reported with the SAS log text; saslog is null if execute
			// itself failed.
			throw new StressException("services.modelgroup.bad.parameter.sas.code.txt", new Object[]{Utils.readTextFile(saslog)});
		}finally{
			if(exec != null){
				exec.cleanup();
			}
			if(saslog != null){
				saslog.delete();
			}
		}		
		return observed;
	}
	
	private void validateSASCodeValues(List<String> observed, File saslog) throws IOException
	{
		// A missing or empty list, or any null value, leads to an exception being thrown here
		if( observed!=null && observed.size() != 0 && observed.indexOf( null) < 0 )
		{
			return;
		}
		// Values are wrapped in bars so blank or missing entries are visible, e.g. a, null and b
		// show as "|a||b|".
		String catVals = "|" + StringUtils.join(observed, "|") + "|";
		throw new StressException("services.modelgroup.null.parameter.sas.code.txt", new Object[]{catVals, Utils.readTextFile(saslog)});
	}

	
	private static IScriptService getScriptService() {
	    if(scriptService == null)
	    	scriptService = (IScriptService)BeanGetter.getBean("scriptService");

	    return scriptService;
	}

}
