/*
 * Builds, as text, one SAS program that runs a model group for a single project run, along with
 * log messages, all held in one CodeHolder. genCode writes the parts in a fixed order: a header
 * box, an OUT_LIB libname, %global/%let macro variables for key inputs and business assumptions,
 * and PROC SQL pass-through steps. Those steps pull scenario values, risk factor history and line
 * item history from the database and transpose each into a wide data set. Next come one macro per
 * model plus the sst_run_model dispatcher, and last the group's user defined logic. The flags
 * scenario_data_created, history_created and hist_plus_scen_created, and the modelToLIHistoryDS
 * map, are set by earlier steps and read by later ones, so the order inside genCode matters.
 */
package com.ralnoro.stress.rest.services.model_group;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.codegen.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.variables.AbstractVar;
import com.ralnoro.risk.codegen.types.ExecutionType;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.reps.ModelDefinition;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.services.IAccessControlService;
import com.ralnoro.stress.rest.services.IHierarchyService;
import com.ralnoro.stress.rest.services.ModelGroupMgmtService;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Generates the SAS code for executing a model group.
 */
public class CodeGenForExecMg {

	/**
	 * Run settings such as project, scenario, entity, debug level and output directory; a null
	 * context puts the generator in preview mode.
	 */
	private SingleRunContext             context;
	private JdbcTemplate                 jdbcTemplate;
	/**
	 * Used to pick the SQL dialect and to build the connect statements written into the generated
	 * SAS code, while jdbcTemplate runs the queries made now, at generation time.
	 */
	private AtomikosNonXADataSourceBean  dataSource;
	private JdbcUtil                     jdbcUtil;
	private IHierarchyService            hierService;
	private ModelGroup                   mg;
	/**
	 * True only when no context was given; line item data point keys then end with a placeholder
	 * instead of the entity's key.
	 */
	private boolean                      genPreviewCode = false;
	private boolean                      genDebugCode   = false;  // If true, debugging code is included in the code gen.
	private boolean                      scenario_data_created   = false; // If scenario_data var was created 
	/**
	 * Set by genRFHistoryDataSet once the 'history' data set is emitted; together with
	 * scenario_data_created it chooses merge or set for hist_plus_scen.
	 */
	private boolean                      history_created         = false;
	/**
	 * Set only after the hist_plus_scen data step is emitted; genModelVarInputs reads it to choose
	 * how model_var_inputs is built.
	 */
	private boolean                      hist_plus_scen_created  = false;
	private List<Model>                  models;
	/**
	 * Identity keyed, so each Model object gets its own entry even if two compare equal; filled by
	 * genLineItemInputDataSet and read by genModelVarInputs. Models with no usable line item
	 * variables get no entry.
	 */
	private Map<Model,String>            modelToLIHistoryDS = new IdentityHashMap<Model,String>();
	/**
	 * Collects generated code and log messages from every gen method; genCode returns this same
	 * instance.
	 */
	private CodeHolder                   codeHolder = new CodeHolder();
	public  static final String          MACRO_PREFIX                     = "sst_"; //always lowercase
	private static final String          TGT_VAR_NAME                     = MACRO_PREFIX+"tgt";
		
	public CodeGenForExecMg(SingleRunContext context, ModelGroup mg, JdbcTemplate jdbcTemplate,  AtomikosNonXADataSourceBean dataSource, JdbcUtil jdbcUtil, IHierarchyService hierService, IAccessControlService accessControlService) {
		this.context      = context;
		this.jdbcTemplate = jdbcTemplate;
		this.dataSource   = dataSource;
		this.jdbcUtil     = jdbcUtil;
		this.hierService  = hierService;
		this.mg           = mg;
		// Preview mode depends only on the context being null, and debug code is then forced off
		// because there is no debug setting to read.
		genPreviewCode    = context == null;
		genDebugCode      = genPreviewCode ? false : (context.debug == 1);
		// The model order follows the iteration order of the context's key-to-model map, and that
		// order fixes the numeric suffix of each line item data set.
		models            = genPreviewCode ? new ArrayList<Model>() : new ArrayList<Model>(context.modelKeyToModel.values());
	}
	
	/**
	 * Appends to the instance's codeHolder, so each call adds a full program after whatever
	 * earlier calls produced.
	 */
	public CodeHolder genCode() {
		Date   asOfDate     = context.getProject().getAsOfDate();
		// Day, three-letter English month and four-digit year with no separators, the form
		// genKeyInputs wraps into a SAS date literal.
		String fmtdAsOfDate = new SimpleDateFormat("ddMMMyyyy",Locale.US).format(asOfDate);

		String modelInfo = "Models referenced by model group:\n";
		for (Model m : models) {
			ModelDefinition md = m.getModelRep();
			modelInfo += "  " + md.getName() + ", version=" + md.getVersion() + "\n";
		}
		
		// The scenario and entity lines appear only when those are set; the entity line also ends
		// the block with a blank line.
		String s = "SAS Code for running a Model Group\n"
		        +  "Model Group Name: " +mg.getName()      + "\n"
		        +  "Description: "      +mg.getDescription() + "\n"
		        +  "Period type: "      +mg.getPeriodType()  + "\n"
		        +  "Last updated by: "  +mg.getUpdatedByUserId()   + "\n"
		        +  "Last updated:"      +mg.getUpdated()     + "\n\n"
				+  modelInfo
		        + "Project Name: "+context.project.getProjectName()              + "\n"
		        + "As-Of-Date: " + fmtdAsOfDate + "\n"
		        + (context.scenario==null?"":
		        	("Scenario Name: "+context.scenario.getName()) + "\n")
		        + (context.entity==null?"":
		        	("Entity Name: "+context.entity.getMemberName() +" (LIKey="+context.entity.getLiKey()+")\n\n"))
		        + "Business Assumptions:\n";
		for (String name : context.effectiveBusinessAssumptions.keySet()) {
			s += "  " + name + "=" + context.effectiveBusinessAssumptions.get(name) + "\n";
		}

		// Maximum line and page size keep the SAS log and listing from wrapping the generated
		// output.
		codeHolder.code += "options linesize=max pagesize=max;\n" + box(s) + "\n";

		// OUT_LIB is where the debug copies made by debugGenCopyDataSetToOutput are written.
		codeHolder.code += "\n"+box("Access to output directory is via the OUT_LIB libref") + "libname OUT_LIB '"+context.outputDir+"';\n"
			   + "\n";

		codeHolder.code += "\n"+box("Key Inputs and Business Assumptions")
		    + genKeyInputs(fmtdAsOfDate)
		    + genBusAssumps()
			;

		// The HashSet merges the models' root input variables, so a variable used by several
		// models is queried and transposed only once.
		Set<String> allUniqueModelInputVars = calcModelRootInputVars(models); 

		// With no models and no model input vars, fall back to all variables of the scenario
		if (allUniqueModelInputVars.size()==0 && models.size()==0 && context.scenario!=null) {
			// Only reached when the group has no models at all; a group whose models declare no
			// root inputs gets no scenario fallback.
			allUniqueModelInputVars.addAll(getAllVariableNamesInScenario(context.scenario));
		}
		
		// With no input variables neither the scenario nor the history data set is generated and
		// both flags stay false, so models later rely only on line item history or on no input
		// data.
		if (allUniqueModelInputVars.size()==0) {
			codeHolder.logMsgs.add(I18NResolver.getText("services.modelgroup.no.model.input.vars.fmt.txt", mg.getName()));
		} else {
			genScenarioDataSet(allUniqueModelInputVars);
			
			codeHolder.code +="\n\n";
	
			// History uses the model group's period type, while scenario data uses the scenario's
			// own period type through the scenario_definition join.
			genRFHistoryDataSet(allUniqueModelInputVars, mg.getPeriodType());
			if (! scenario_data_created && ! history_created) {
				codeHolder.logMsgs.add(I18NResolver.getText("services.modelgroup.no.scen.no.hist.data.fmt.txt", mg.getName()));
			} else {
			codeHolder.code +="\n\n"+box(" -- Generate the 'hist_plus_scen' data set containing both the historical and future values for risk factor variables -- ");
	
			// When both exist they are merged by date, so a date present in both gets both sets of
			// columns; with only one, set copies it. With history only the statement reads "set
			// history ;" with a blank where the missing name would be. Both inputs are in date
			// order because each transpose ran by end_dt before renaming it to date.
			String op = (history_created&&scenario_data_created)?"merge":"set";
			codeHolder.code += "data hist_plus_scen;"+'\n'
					+"  "+op+" "+(history_created?"history":"")+" "+(scenario_data_created?"scenario_data":"")+";"+'\n'
					+"  by date;"+'\n'
					+"run;"+'\n';
			codeHolder.code +=debugGenCopyDataSetToOutput("hist_plus_scen");
			hist_plus_scen_created = true;
			}
		}
			
		// Must run before genModelMacros because it fills modelToLIHistoryDS, which
		// genModelVarInputs reads while building each model macro.
		codeHolder.code += genLineItemInputDataSets();
		
		codeHolder.code += genModelMacros(models); //does 2 things: generates for each model a macro and also generates the macro that will know to call this macro for model M
		
		// The user defined logic comes after every macro definition, so it can call sst_run_model
		// for any model in the group.
		codeHolder.code +="\n\n"+box(" User Defined Logic  ") + mg.getUdlGlueCode();
		return codeHolder;
	}

	/**
	 * Returns a new mutable set, which genCode may extend with the scenario's variable names.
	 */
	private Set<String> calcModelRootInputVars(Collection<Model> models) {
		Set<String> rootInputVars=new HashSet<String>();
		for (Model model : models) {
			rootInputVars.addAll( model.getModelRep().getRootInputVars() );
		}
		return rootInputVars;
	}
	
	/**
	 * Returns the names of all variables that have values in the given scenario.
	 */
	private List<String> getAllVariableNamesInScenario(Scenario scen) {
		// Distinct, so a variable with values in many periods appears once.
		String sql = "select distinct v.variable_nm from variable_definition v "
				+ " inner join scenario_value sv on v.variable_definition_sk = sv.variable_definition_sk "
				+ "  where sv.scenario_definition_sk = ? ";
		return jdbcTemplate.queryForList(sql, String.class, scen.getScenarioKey());
	}
	
	
	/**
	 * Emits one %global statement naming every key input followed by one %let each, in insertion
	 * order thanks to the LinkedHashMap. Names are escaped and wrapped in %nrstr so quotes,
	 * parentheses and percent signs cannot break the statement or trigger macro processing, while
	 * keys, the date and numbers are assigned unquoted.
	 */
	private String genKeyInputs(String fmtdAsOfDate) {
		Map<String,String> nameValues = new LinkedHashMap<String,String>();
		StringBuilder gblDcls = new StringBuilder("%global ");
		if (context.entity!=null) {
			nameValues.put(MACRO_PREFIX+"entity_name", "%nrstr("+escapeSasMacroLiteralValue(context.entity.getMemberName())+")");
			nameValues.put(MACRO_PREFIX+"entity_likey", context.entity.getLiKey());
		}
		
		// The hierarchy name is added only when the service finds an entity hierarchy for the
		// project.
		Hierarchy entityHierarchy = hierService.getEntityHierarchy(context.project.getProjectKey());
		if (entityHierarchy!=null)
		  nameValues.put(MACRO_PREFIX+"entity_hierarchy_name", "%nrstr("+escapeSasMacroLiteralValue(entityHierarchy.getName())+")");
		
		if (context.scenario!=null) {
			nameValues.put(MACRO_PREFIX+"scenario_name","%nrstr("+escapeSasMacroLiteralValue(context.scenario.getName())+")");
			nameValues.put(MACRO_PREFIX+"scenario_likey",context.scenario.getLiKey());
		}
		
		// Quotes with a d suffix make SAS read the value as a date constant.
		nameValues.put(MACRO_PREFIX+"as_of_dt", "'"+fmtdAsOfDate+"'d"  );
		
		if (mg.getPeriodType()!=null)
			nameValues.put(MACRO_PREFIX+"interval", mg.getPeriodType());
		
		nameValues.put(MACRO_PREFIX+"appdata_root", getAppDataRootPath());
		
		nameValues.put(MACRO_PREFIX+"current_project_name", "%nrstr("+escapeSasMacroLiteralValue(context.project.getProjectName())+")");
		// Concatenating with "" turns the numeric key into text.
		nameValues.put(MACRO_PREFIX+"current_project_id"    , ""+context.project.getKey());
		if (context.urlBase!=null)
			nameValues.put(MACRO_PREFIX+"url_base", context.urlBase );
		
		StringBuilder macroAssigns=new StringBuilder();
		for (String name : nameValues.keySet()) {
			gblDcls.append(" "+name);
			String value = nameValues.get(name);
			macroAssigns.append("%let "+name+"="+value+";\n");
		}
		
		// Closes the %global statement after the last name has been appended.
		gblDcls.append(";\n");
		
		String code = gblDcls.toString()
				 + macroAssigns.toString()
				 + '\n';
		return code;
	}
	
	/** 
	 * Returns the public model loading directory with its last two path segments removed.
	 */
	private String getAppDataRootPath() {
		String modelLoadingDir = AppSettings.getPublicModelLoadingDir();
		String path            = modelLoadingDir;
		for (int i=1; i<=2; i++) {
			int iLastSlash = path.lastIndexOf('/');
			if (iLastSlash==-1) {
				iLastSlash = path.lastIndexOf('\\');
			}
			if (iLastSlash!=-1) {
				path = path.substring(0,iLastSlash);
			}
		}
		return path;
	}

	/**
	 * Unlike genKeyInputs, every value here is escaped and wrapped in %nrstr, while the names are
	 * used unchanged as macro variable names; the copy keeps the context's insertion order.
	 */
	private String genBusAssumps() {
		 
			Map<String,String> nameValues = new LinkedHashMap<String,String>(context.effectiveBusinessAssumptions);
			if (nameValues.isEmpty())
				return ""; // Nothing to declare when there are no business assumptions.
		
			StringBuilder gblDcls= new StringBuilder("%global ");
		
			StringBuilder macroAssigns=new StringBuilder();
			for (String name : nameValues.keySet()) {
				gblDcls.append(" "+name);
				String value = nameValues.get(name);
				value = escapeSasMacroLiteralValue(value);
				macroAssigns.append("%let "+name+"=%nrstr("+value+");\n");
			}

			gblDcls.append(";\n");
			
			String code = gblDcls.toString()
					 + macroAssigns.toString()
					 + '\n';
			return code;
	}
	
	/**
	 * Ensures all characters in the value are properly escaped for SAS macro language literal values.
	 */
	public static String escapeSasMacroLiteralValue(String s) {
		// Null becomes an empty string, so the caller's %nrstr() assigns an empty value.
		if (s==null) return "";
		//must first escape % and then other chars - otherwise you have multiple escapes.
		s = s.replace("%",  "%%");
		// Example: "Joe's (v2) 5%" becomes "Joe%'s %(v2%) 5%%", because the percent sign is
		// doubled before the other marks are added.
		s = s.replace("'",  "%'");
		s = s.replace("\"", "%\"");
		s = s.replace("(",  "%(");
		s = s.replace(")",  "%)");
		return s;
	}
	
	/**
	 * Emits nothing without a scenario. The check query decides first whether any requested
	 * variable has scenario values, and only then is the extraction SQL built.
	 */
	private void genScenarioDataSet(Set<String> rootInputVars) {
		Scenario scen = context.scenario;
		if (scen == null)
			return;
		List<String> varsWithData = getScenarioVarsWithData(rootInputVars, scen, codeHolder);
		
		if (varsWithData.size()>0) {
			// Ordering by end_dt gives the BY order that the later PROC TRANSPOSE by end_dt
			// requires.
			String sql = "select v.variable_nm, scenario_val as value, tp.end_dt"+'\n'+
				        " from scenario_value sv, variable_definition v, time_period tp, scenario_definition s"+'\n'+
				        " where sv.scenario_definition_sk = "+scen.getScenarioKey()+'\n'+
				        " and v.variable_definition_sk = sv.variable_definition_sk"+'\n'+
				        " and sv.scenario_definition_sk = s.scenario_definition_sk"+'\n'+
				        " and s.period_type_cd = tp.period_type_cd"+'\n'+
				        " and sv.period_id = tp.period_id"+'\n'+
				        " and "+Utils.toLists("v.variable_nm", rootInputVars, Utils.VM.Parens, Utils.VM.Quote)+'\n'+
				        " order by tp.end_dt";
	
			// After the long table (one row per variable per date) is pulled, end_dt gets a date
			// format; on Oracle the column arrives as a datetime, so datepart reduces it to a date
			// first.
			codeHolder.code   +=(box(
					" -- Generate the 'scenario_data' data set containing the future changes to scenario risk factor variables -- "
					))
			    + createTableFromDB("scenario_data_long", dataSource, sql)
			    + "data work.scenario_data_long;"
			+'\n'+"  set work.scenario_data_long;"
			+'\n'+"  format end_dt nldate.;"
			+'\n'+(JdbcUtil.isOracle(dataSource)?"  end_dt=datepart(end_dt);"+'\n':"")
			+"run;"+'\n';
			
			codeHolder.code +=debugGenCopyDataSetToOutput("scenario_data_long");
			// Turns the long table wide, with one row per date and one column per variable_nm.
			// Example: rows (GDP, 1.2, d1) and (UNEMP, 5.0, d1) become one row date=d1, GDP=1.2,
			// UNEMP=5.0; the _name_ and _label_ columns are dropped.
			codeHolder.code += '\n'+"proc transpose  data=scenario_data_long  out=scenario_data(rename=(end_dt=date ) drop=_name_ _label_ );"+'\n'
				+"  id variable_nm;"+'\n'
				+"  by end_dt;"+'\n'
				+"run;"+'\n';
			codeHolder.code +=debugGenCopyDataSetToOutput("scenario_data");
			scenario_data_created = true;
		}
	}

	/**
	 * Returns the distinct requested variable names with at least one value in a period of the
	 * scenario's period type. When none match it also writes a comment box into the generated
	 * code, and when only some match it logs the missing names.
	 */
	private List<String> getScenarioVarsWithData(Set<String> rootInputVars, Scenario scen, CodeHolder codeHolder) {
		String sql="select v.variable_nm "
          + " from scenario_value sv "
          + " inner join variable_definition v on v.variable_definition_sk = sv.variable_definition_sk and "
          	+Utils.toLists("v.variable_nm", rootInputVars, Utils.VM.Parens, Utils.VM.Quote)
          + "  inner join scenario_definition s on s.scenario_definition_sk = sv.scenario_definition_sk"
          + "  inner join time_period tp on tp.period_type_cd = s.period_type_cd and tp.period_id = sv.period_id"
       + " where s.scenario_definition_sk = ?"
       + " group by v.variable_nm";
		List<String> varsWithData = jdbcTemplate.queryForList(sql, String.class, scen.getScenarioKey());
		if (varsWithData.size()==0) {
			codeHolder.logMsgs.add(I18NResolver.getText("services.modelgroup.warning.no.future.data.for.all.model.vars.fmt.txt", mg.getName()));
			codeHolder.code += box(
					" NO future data found for ALL scenario risk factor variables. \n"+
					"UDL/model code is expected to provide its own as needed."
					)+'\n'+'\n';
		} else if (varsWithData.size()!=rootInputVars.size()) {
			// The size comparison is a quick test; this loop finds which requested names actually
			// lack data.
			List<String> noData = new ArrayList<String>();
			for (String varName : rootInputVars) {
				if (!varsWithData.contains(varName)) {
					noData.add(varName);
				}
			}
			if (!noData.isEmpty()) {
				// Drops the brackets from List.toString, so "[A, B]" becomes "A, B".
				String s = noData.toString(); s=s.substring(1,s.length()-1);
				codeHolder.logMsgs.add(I18NResolver.getText("services.modelgroup.running.no.future.data.fmt.txt", scen.getName(),context.project.getProjectName(), s));
			}
		}
		return varsWithData;
	}

	/**
	 * Generates PROC SQL code that creates a WORK table from the results of the given
	 * SQL passed through to the database.
	 */
	private String createTableFromDB(String tableName, AtomikosNonXADataSourceBean dataSource, String innerSql) {
		// noerrorstop lets later statements in the PROC SQL step still run after one fails.
		String code = "proc sql noerrorstop;"+'\n';
		// Oracle connects without an alias and sets the schema with a separate execute statement;
		// PostgreSQL uses the alias x1 and puts the search_path statement inside the pass-through
		// query text.
		if (JdbcUtil.isOracle(dataSource)) {
			code  += getSasSqlConnectStatement(dataSource, null)+ '\n'
			       + "execute (" +'\n'
			       + "  ALTER SESSION SET CURRENT_SCHEMA = " + jdbcUtil.getSchemaName() + '\n'
			       + ") by oracle;" +'\n'+ '\n'
			       + "create table work."+tableName+" as select * from connection to oracle ("+'\n'
			+innerSql+'\n'
			+");"+'\n'
			+"disconnect from oracle;"+'\n'
			+"quit;"+'\n';
		} else {
			// Sent ahead of the inner query in the same pass-through text, so unqualified table
			// names resolve to the application's schema.
			String searchPath = "set search_path to "+jdbcUtil.getSchemaName()+";";
			code  += getSasSqlConnectStatement(dataSource, "x1")+ '\n' + '\n'
			      +  "create table work."+tableName+" as select * from connection to x1 ("+'\n'
			+searchPath+'\n'
			+innerSql+'\n'
			+");"+'\n'
			+"disconnect from x1;"+'\n'
			+"quit;"+'\n';
		}
		return code;
	}
	
	/**
	 * Builds the SAS connect clause from the host, port and database parsed from the data source
	 * plus its user and password; the Oracle form uses the database value as path and ignores
	 * connectionName. Any other database type throws and stops generation.
	 */
	private String getSasSqlConnectStatement(AtomikosNonXADataSourceBean dataSource, String connectionName) {
		JdbcHelper.DBInfo dbInfo = JdbcHelper.getHostPortDB(dataSource);
		if ("postgresql".equals(dbInfo.dbType)) {
			return 
					  "connect to postgres as "+connectionName+" ("
					  +  "server='"+dbInfo.host+"'"
					  + " port="+dbInfo.port
					  +   " user='"+dataSource.getUser()+"'"
					  +   " password='"+dataSource.getPassword()+"'"
					  +   " database='"+dbInfo.database+"'"
					  + ");";
		} else if ("oracle".equals(dbInfo.dbType)) {
			return 
					  "connect to oracle ("
					  +  "user='"+dataSource.getUser()+"'"
					  +  " password='"+dataSource.getPassword()+"'"
					  +  " path='"+dbInfo.database+"'"
					  + ");";
		}
		throw new RuntimeException("Unsupported db type: "+dbInfo.dbType);
	}
	
	/**
	 * Returns an empty string unless debugging is on; when it is, WORK.inputDs is copied to
	 * OUT_LIB.outputDs so an intermediate data set survives in the output directory.
	 */
	private String debugGenCopyDataSetToOutput(String inputDs, String outputDs) {
		String code = "";
		if (genDebugCode) {
			code = "data OUT_LIB."+outputDs+"; /* DEBUGGING.  Copy to output directory */"+'\n'
			      +"  set WORK."+inputDs+";"+'\n'
			      +"run;"+'\n';
		}
		return code;
	}
	/**
	 * Keeps the same data set name in OUT_LIB.
	 */
	private String debugGenCopyDataSetToOutput(String ds) {
		return debugGenCopyDataSetToOutput(ds, ds);
	}
	
	
	private void genRFHistoryDataSet(Set<String> rootInputVars, String periodType) {
		// Quotes are doubled and the value is inlined; a null period type becomes the literal
		// 'null'.
		String periodTypeLiteral = "'"+escapeSqlStringLiteral(periodType)+"'";
		List<String> varsWithData = getHistoryVarsWithData(rootInputVars, periodType, codeHolder);
		
		if (varsWithData.size()>0) {
			// No scenario filter applies here: history rows are taken for any requested variable
			// in periods of the group's period type.
			String sql=" select vd.variable_nm, vh.historic_val as value, tp.end_dt\n"
					 + " from variable_history vh\n"
					 + " inner join variable_definition vd on vh.variable_definition_sk = vd.variable_definition_sk\n"
					 + " inner join time_period tp on vh.period_id = tp.period_id\n"
					 + " and tp.period_type_cd = "+periodTypeLiteral+"\n"
					 + " and "+Utils.toLists("vd.variable_nm", rootInputVars, Utils.VM.Parens, Utils.VM.Quote)+"\n"
					 + " order by tp.end_dt";
			
			codeHolder.code   += box(
					" -- Generate the 'history' data set containing the historical values for scenario risk factor variables -- "
					)
				           +createTableFromDB("history_long", dataSource, sql)
					+"data work.history_long;"+'\n'
					+"  set work.history_long;"+'\n'
					+"  format end_dt nldate.;"
					+'\n'+(JdbcUtil.isOracle(dataSource)?"  end_dt=datepart(end_dt);"+'\n':"")
					+"run;"+'\n';
			codeHolder.code +=debugGenCopyDataSetToOutput("history_long");
		
			// Same wide layout as scenario_data, so both share the date key and can be merged by
			// date.
			codeHolder.code +='\n'+"proc transpose  data=history_long  out=history(rename=(end_dt=date ) drop=_name_ _label_ );"+'\n'
					+"  id variable_nm;"+'\n'
					+"  by end_dt;"+'\n'
					+"run;"+'\n';
			codeHolder.code +=debugGenCopyDataSetToOutput("history");
		
			history_created = true;
		}
	}

	/**
	 * Does for history what getScenarioVarsWithData does for scenario values; String.valueOf turns
	 * a null period type into the text "null" for the bound parameter.
	 */
	private List<String> getHistoryVarsWithData(Set<String> rootInputVars, String periodType, CodeHolder codeHolder) {
		String sql="select v.variable_nm from variable_history vh"
			+ " inner join variable_definition v on v.variable_definition_sk = vh.variable_definition_sk and "
				+Utils.toLists("v.variable_nm", rootInputVars, Utils.VM.Parens, Utils.VM.Quote)
			+ " inner join time_period tp on tp.period_type_cd = ?"
					+" and tp.period_id = vh.period_id"
			+ " group by v.variable_nm";

		List<String> varsWithData = jdbcTemplate.queryForList(sql, String.class, String.valueOf(periodType));
		if (varsWithData.size()==0) {
			codeHolder.logMsgs.add(I18NResolver.getText("services.modelgroup.warning.no.history.data.for.all.model.vars.fmt.txt",mg.getName()));
			codeHolder.code += box("NO history data was found for ALL scenario risk factor variables. \n"
					+ "UDL/model code is expected to provide its own as needed.")+'\n'+'\n';
		} else if (varsWithData.size()!=rootInputVars.size()) {
			List<String> noData = new ArrayList<String>();
			for (String varName : rootInputVars) {
				if (!varsWithData.contains(varName)) {
					noData.add(varName);
				}
			}	
			if (!noData.isEmpty()) {
				String s = noData.toString(); s=s.substring(1,s.length()-1);
				// This message names only the variables, not the scenario or project.
				codeHolder.logMsgs.add(I18NResolver.getText("services.modelgroup.running.no.history.data.fmt.txt", s));
			}
		}
		return varsWithData;
	}

	
	/**
	 * Generate per model and one comprehensive sst_run_model macro.
	 * Important: The macro name of each model MUST be unique among all model macro names.  
	 */
	public String genModelMacros(Collection<Model> models) {
		Map<String,String> modelNameToModelMacroName = calcModelNameToModelMacroNames(models);
		
		String code = genRunModelMacro(modelNameToModelMacroName);  //UDL calls sst_run_model(model_name=M) to run model M.
		
		code += genModelMacros(models, modelNameToModelMacroName);
		
		return code;
	}

	/**
	 * Calculate a unique macro name for every model in the model group.
	 * 
	 * The macro name must be unique because the logic
	 *   sst_run_model(model_name=M)
	 * must be able to call the macro given the model name, M.
	 */
	private Map<String,String> calcModelNameToModelMacroNames(Collection<Model> models) {
		// Keyed by model name, so createModelMacroName can compare against the macro names already
		// taken by earlier models.
		Map<String,String> modelNameToModelMacroName = new HashMap<String,String>();
		for (Model model : models) {
			String modelName = model.getModelRep().getName();
			createModelMacroName(modelName, modelNameToModelMacroName);
		}
		return modelNameToModelMacroName;
	}

	/**
	 * 
	 *  Example code generated (after the comment box):
	 *  
	 *  %macro sst_run_model(model_name=);
	 *    %local sst_model_start_dttm;
	 *    %let sst_model_start_dttm=%sysfunc(datetime());
	 *
	 *    %if %superq(model_name)=hello_model %then 
	 *      %hello_model;
	 *    %else
	 *      %put ERROR: No model named %superq(model_name) is used by this model group. ;
	 *
	 *    %put NOTE: Macro %superq(model_name) completed in %sysevalf(%sysfunc(datetime())-&sst_model_start_dttm) seconds.;
	 *  %mend;
	 */
	private String genRunModelMacro(Map<String, String> modelNameToModelMacroName) {
		// A group with no models gets no dispatcher macro.
		if (modelNameToModelMacroName.isEmpty()) return "";
		
		String code =  "\n"+
				box("The macro to use when calling model code from UDL.\n")+
				"%macro sst_run_model(model_name=);\n"+
				"  %local sst_model_start_dttm;\n"+
				"  %let sst_model_start_dttm=%sysfunc(datetime());\n"+
				'\n';
		// The first branch is a bare %if and the rest start with %else, forming one chain. Example
		// with models a and b: "%if ...=a %then %a;", "%else %if ...=b %then %b;", then the error
		// branch. Branch order follows HashMap iteration.
		boolean once = false;
		for (String name : modelNameToModelMacroName.keySet()) {
			// The test compares the caller's model_name with the model name, while the call uses
			// the possibly renamed macro name.
			code += "  " + (once?"%else ":"")+"%if %superq(model_name)="+name+" %then \n"
			      + "    %"+modelNameToModelMacroName.get(name)+";\n";
			once = true;
		}
		code += "  %else\n"
		     + "    %put ERROR: No model named %superq(model_name) is used by this model group. ;\n\n"
		     + "  %put NOTE: Macro %superq(model_name) completed in %sysevalf(%sysfunc(datetime())-&sst_model_start_dttm) seconds.;\n"
		     + "%mend;\n\n";
		return code;
	}

	/**
	 * Generate a macro for each model whose name is that generated for that model in 
	 * calcModelNameToModelMacroNames.
	 * 
	 * Returns the generated macro code for the given models.
	 */
	private String genModelMacros(Collection<Model> models, Map<String, String> modelNameToModelMacroName) {
		// Each macro is named by looking up the model's name in the shared map, with its body from
		// genModelMacroContents and a header box in front.
		String code = "";
		for (Model m : models) {
			ModelDefinition mdef = m.getModelRep();
			code += box(genModelCommentHeader(mdef))
					+"%macro "+modelNameToModelMacroName.get(mdef.getName())+";\n"
					+ genModelMacroContents(m)
				    +"%mend;\n\n";
			
		}
		return code;
	}

	/** 
	 * One of these exists for every model in the model group.
	 */
	private String genModelMacroContents(Model m) {
		String code;
		
		code     = genModelVarInputs(m);
		String coreCode = m.getModelCode().getCode();
		
		if (m.getModelRep().getExecutionType()==ExecutionType.sasModel) {
			// PROC MODEL reads model_var_inputs, takes its equations from the model's code, solves
			// for a variable named value and writes the forecast to model_output with date as the
			// id.
			code +=  	"proc model data= model_var_inputs  noprint;\n"+
					coreCode+
					"       solve value / forecast out=model_output;\n"+
					"       id date;\n"+
					"run; quit;\n";
			String targetDs = "model_output"+m.getModelRep().getName();
			// SAS data set names allow at most 32 characters, so longer names are cut to that
			// length.
			if (targetDs.length()>32){
				targetDs = targetDs.substring(0, 32); //32 char max
			}
			code+= debugGenCopyDataSetToOutput("model_output",targetDs);
		} else {
			// Transcluded program
			code += box("Script file start."+'\n'
					+"Top-level script captured from "+m.getModelRep().getCodeLocation()
					);
			code += coreCode;
			code += '\n'+box("Script file end")+'\n';
		}
		return code;
	}
	
	/**
	 * Generate a Line item history data set for every model in the model group.
	 * The generated data sets are named
	 * line_item_history_long_1, line_item_history_long_2, ... ,line_item_history_long_<n>
	 */
	private String genLineItemInputDataSets() {
		// The banner appears only when there are models, and processedLiKeys is shared across
		// every model so an approved key is checked only once.
		String code = "";
		if (models.size()>0)
		   code += "\n\n"+box(" -- Generate the line item history data sets for all models in the model group -- ");
		
		Set<String> processedLiKeys = new HashSet<String>();
		for (int i=0; i<models.size(); i++) {
			// Index i produces data set suffix i+1.
			code += genLineItemInputDataSet( models.get(i), i, processedLiKeys );
		}
		return code;
	}

	/**
	 * Generate line item data set for the_modelNumZeroBased-th model.
	 * Ex: when modelNumZeroBased=0 the data set generated will be named line_item_history_long_1
	 */
	private String genLineItemInputDataSet(Model model, int modelNumZeroBased, Set<String> processedLiKeys) {
		int                  modelNum    = modelNumZeroBased+1;
		AbstractModel    detailedModel   = model.getDetailedModel();
		List<AbstractVar> vars           = detailedModel.getInputVars();
		List<String>      rootInputVars  = model.getModelRep().getRootInputVars();
		Map<String,String> dataPointKeyToVarName = new HashMap<String,String>();
		Map<String,List<String>> skippedVarNameToLIKeyCause = new HashMap<String,List<String>>();
		
		for (AbstractVar var : vars) {
			// Only the model's root input variables are considered; its other input variables are
			// ignored.
			if (rootInputVars.contains(var.getName())) {
				List<String> liKeys = var.getLiKeys();
				// Variables with a null or empty key list are skipped silently, with no log
				// message.
				if (liKeys != null && liKeys.size()>0) {
					//Make sure user has access to line items in context.project
					boolean skipVar = false;
					for (String liKey : liKeys) {
						// The shared set holds only keys that passed the access check, so each
						// allowed line-item key is checked once across all models. A key that
						// failed is checked again, so every variable that uses it is skipped.
						if (!processedLiKeys.contains(liKey)) {
							
							if (!userHasAccessToLiKey(liKey, context.project.getProjectKey())) {
								skipVar = true;
								// Each denied key is recorded under the variable's name so the log
								// message and the generated data step can list it.
								List<String> noAccessToLiKeys=skippedVarNameToLIKeyCause.get(var.getName());
								if (noAccessToLiKeys==null){
									noAccessToLiKeys=new ArrayList<String>();
									skippedVarNameToLIKeyCause.put(var.getName(), noAccessToLiKeys);
								}
								noAccessToLiKeys.add(liKey);
							} else {
								processedLiKeys.add(liKey);
							}
						}
					}
					// Any denied key leaves the variable out of the query entirely; the logged
					// keys are those denied during this call, since keys approved earlier skip the
					// check.
					if (skipVar) {
						List<String> noAccessToLiKeys = skippedVarNameToLIKeyCause.get(var.getName());
						String s=toCommaSepString(noAccessToLiKeys);

						codeHolder.logMsgs.add(I18NResolver.getText("services.modelgrouprun.no.line.item.history.for.var.no.auth.to.likeys.fmt.txt",
								var.getName(), s) );
						continue;
					}
					
					liKeys = new ArrayList<String>(liKeys); // copy so the variable's own list is left unchanged
					// The entity key goes last. Example: keys [L1, L2] with entity key E produce
					// buildKey(L1, L2, E); preview mode uses a fixed placeholder instead of E.
					liKeys.add(genPreviewCode?"<entity likey>" : context.entity.getLiKey()); //this is the context liKey
					String dataPointKey = Utils.buildKey(liKeys.toArray());
					// If two variables produce the same data point key, the later variable's name
					// replaces the earlier one.
					dataPointKeyToVarName.put(dataPointKey, var.getName());
				}
			}
		}
		
		String code = "";
		if (dataPointKeyToVarName.size() >0) {
			// data_point_val is turned into a number in each dialect's own way before the value is
			// read.
			String dpValue = JdbcUtil.isOracle(dataSource)?"to_number(to_char(dpv1.data_point_val))"
					                                      :"cast(dpv1.data_point_val as numeric)";
			// iterations lists the project's iterations. t1 keeps unrevised numeric values for the
			// chosen keys in the group's period type that are either global scope or project scope
			// at the highest matching iteration_sk for that key and period. The final select maps
			// keys to variable names with a CASE expression and, per key and end_dt, keeps rows
			// whose scope_cd equals the largest scope_cd.
			String sql="with "+'\n'
					+"iterations as ( "+'\n'
					+"  select iteration_sk "+'\n'
					+"  from project_iteration "+'\n'
					+"  where project_definition_sk="+context.getProject().getKey()+" "+'\n'
					+"), "+'\n'
					+"t1 as ( "+'\n'
					+"  select dpv1.data_point_key, "+'\n'
					+"         "+dpValue+" as value, "+'\n'
					+"         tp.end_dt,  "+'\n' 
					+"         dpv1.scope_cd "+'\n'
					+"  from data_point_value dpv1 "+'\n'
					+"       inner join time_period tp on dpv1.period_id = tp.period_id "+'\n'
					+"  where tp.period_type_cd = '"+escapeSqlStringLiteral(mg.getPeriodType())+"' "+'\n'
					+"    AND  dpv1.data_point_value_cd='"+DataPointValue.DataPointType.numeric.getCode()+"' "+'\n'
					+"    AND  dpv1.revision_num is null "+'\n'
					+"    AND  "+Utils.toLists("dpv1.data_point_key", dataPointKeyToVarName.keySet(), Utils.VM.Quote)+" "+'\n'
					+"    AND (scope_cd='"+DataPointValue.DataPointScope.global.getCode()+"' OR "+'\n'
					+"        (scope_cd='"+DataPointValue.DataPointScope.project.getCode()+"' and iteration_sk=(select max(iteration_sk) as iteration_sk "+'\n'
					+"                                        from data_point_value dpv2  "+'\n'
					+"                                        where iteration_sk in (select iteration_sk from iterations) and "+'\n'
					+"                                              data_point_value_cd='"+DataPointValue.DataPointType.numeric.getCode()+"' and  "+'\n'
					+"                                              revision_num is null and  "+'\n'
					+"                                              scope_cd = '"+DataPointValue.DataPointScope.project.getCode()+"' and  "+'\n'
					+"                                              dpv1.data_point_key = dpv2.data_point_key and "+'\n'
					+"                                              dpv1.period_id = dpv2.period_id))) "+'\n'
					+") "+'\n'
					+"/* t1 now has the Global and most recent Project value for each data point if they exist "+'\n'
					+"   (0 or 1 global and 0 or 1 project value). "+'\n'
					+"   Now convert the data keys to names the user knows them by and "+'\n'
					+"   return the results with a project value taking precedence over a global value. "+'\n'
					+"   */ "+'\n'
					+"select "+'\n'
					+Utils.toCaseStmt("t1.data_point_key", dataPointKeyToVarName, new Utils.VM[]{Utils.VM.Quote}, new Utils.VM[]{Utils.VM.Quote})+" as variable_nm, "+'\n'
					+"  t1.value, "+'\n'
					+"  t1.end_dt "+'\n'
					+"from t1 "+'\n'
					+"where scope_cd=(select MAX(t2.scope_cd) from t1 t2 "+'\n'
					+"                where t2.data_point_key=t1.data_point_key and "+'\n'
					+"                      t2.end_dt=t1.end_dt) "+'\n'
					+"order by end_dt "+'\n'
					;
			
			// The suffix is one-based, so the first model gets line_item_history_long_1.
			String  liHistoryLongDS = "line_item_history_long_"+modelNum;
			String  liHistoryDS     = "line_item_history_"+modelNum;
			
			code += createTableFromDB(liHistoryLongDS, dataSource, sql);
			code += "data work."+liHistoryLongDS +";"+'\n'
					+"  set work."+liHistoryLongDS +";"+'\n'
					+"  format end_dt nldate.;"+'\n'
					+(JdbcUtil.isOracle(dataSource)?"  end_dt=datepart(end_dt);"+'\n':"")
					+"run;"+'\n';
			code += debugGenCopyDataSetToOutput(liHistoryLongDS);
	
			// Transpose the long data set into line_item_history_<i>, one column per variable.
			code +="\n"+"/* "+liHistoryDS+"= model "+detailedModel.getName()+"'s line item history data set */"+"\n"+
					"proc transpose  data="+liHistoryLongDS+" out="+liHistoryDS+"(rename=(end_dt=date ) drop=_name_ _label_ );"+"\n"+
					"  id variable_nm;"+"\n"+
					"  by end_dt;"+"\n"+
					"run;"+"\n";
			
			// Variables skipped for lack of access become all-missing columns, so model code that
			// names them still finds the column, with a comment listing the denied keys.
			if (skippedVarNameToLIKeyCause.size()>0) {
				code += '\n'		+"data "+liHistoryDS+";"+'\n'
						+"  set "+liHistoryDS+";"+'\n';
				for (String skippedVar : skippedVarNameToLIKeyCause.keySet()) {
					code += "  "+skippedVar+"=.;  /* NO line item history for this variable.  User has no authority to LIKEYS: "
					        +skippedVarNameToLIKeyCause.get(skippedVar)+"  */"+'\n';
				}
				code +=         "run;"+'\n';
			}
			code += debugGenCopyDataSetToOutput(liHistoryDS);
			
			// Only models that reach this line get an entry; genModelVarInputs treats the rest as
			// having no line item history.
			modelToLIHistoryDS.put(model, liHistoryDS);
		} else { //no variable has usable line item keys, either because the model has none or the user has no access to them
				// When every variable with keys was denied, generation stops with a
				// StressException naming those variables and the denied keys, merged without
				// regard to case; when no variable had keys, only a NOTE is emitted.
				if (skippedVarNameToLIKeyCause.size()>0) {
					CaseInsensitiveSet noAccessToLiKeys = new CaseInsensitiveSet();
					for (List<String> likeys : skippedVarNameToLIKeyCause.values()) {
						noAccessToLiKeys.addAll(likeys);
					}
					throw new StressException("services.modelgrouprun.no.line.item.history.for.all.variables.fmt.txt",
						      toCommaSepString(skippedVarNameToLIKeyCause.keySet()), toCommaSepString(noAccessToLiKeys));
				}
				code="%put NOTE: Model " + detailedModel.getModelId() + " has no variables with associated line item keys to provide line item history.;";
		}
		return code+"\n\n";
	}

	/**
	 * Doubles single quotes, so Q'4 becomes Q''4 inside a SQL literal; String.valueOf turns null
	 * into "null".
	 */
	private static String escapeSqlStringLiteral(String s) {
		return String.valueOf(s).replace("'", "''");
	}

	/**
	 * Relies on the bracketed toString form: "[A, B]" gives "A, B" and an empty collection gives
	 * "".
	 */
	private String toCommaSepString(Collection<String> noAccessToLiKeys) {
		String s = noAccessToLiKeys.toString(); s=s.substring(1,s.length()-1);
		return s;
	}

	/**
	 * Access is inferred from the lookup succeeding; any DataAccessException counts as no access,
	 * while other exceptions propagate.
	 */
	private boolean userHasAccessToLiKey(String liKey, int projectId) {
		try {
			hierService.getHierarchyLineItemForProjectNonTransactional(projectId, liKey);
			return true;
		} catch (DataAccessException e) {
			return false;
		}
	}
	
	/**
	 * Picks one of four ways to build model_var_inputs, depending on whether this model has a line
	 * item history data set and whether hist_plus_scen exists. Copying the model's numbered data
	 * set to the generic name line_item_history lets the same merge text serve every model.
	 */
	private String genModelVarInputs(Model m) {
		String code = "";

		String banner = "\n"+
			box(" -- Generate the 'model_var_inputs' data set for use by the model -- ");
		
		String liHistoryDS = modelToLIHistoryDS.get(m);
		if (liHistoryDS != null)
			code += "data line_item_history;"+'\n'
					+"  set "+liHistoryDS+";"+'\n'
					+"run;"+'\n';
		
		if (liHistoryDS != null && hist_plus_scen_created) {
			// Both inputs are in date order, because each comes from a transpose by end_dt renamed
			// to date.
			code += "/* Merge scenario future and historical variable data with line item history variable data. */" + '\n'
				   +"data model_var_inputs; " + '\n'
				   +"    merge hist_plus_scen line_item_history; "+'\n'
				   +"    by date; "+'\n'
				   +"run;" + '\n';
			code += debugGenCopyModelVarInputs(m);
		} else if (liHistoryDS != null) {
			code += "/* No risk factor scenario data or history data is available for the model's input variables.\n" +
					"  Copy the line item history for input variables. */" + '\n' +
					"data model_var_inputs; "+'\n'+
					"  set line_item_history; " + '\n'+
					"run;" + '\n';
			code += debugGenCopyModelVarInputs(m);
		} else if (hist_plus_scen_created) {
			code += "/* No line item history is available for this model.\n  Copy scenario data for input variables. */" + '\n'
			        +"data model_var_inputs; " + '\n'
			        +"  set hist_plus_scen; " + '\n'
			        +"run;" + '\n';
			code += debugGenCopyModelVarInputs(m);
		} else {
			banner = ""; //no data step is generated, so no banner is needed.
			// Replaces code outright; nothing has been added to it on this branch because there is
			// no line item data set.
			code = box("No scenario data or line item data is available to populate the model_var_inputs data set, that is input the model.\n"+
			"If that data set is required by the model, data should be supplied to the system prior to running the model group or\n"+
			"the model or UDL code should supply the data set.");
		}
				
		return banner+code + "\n\n";
	}

	/**
	 * Including the model name keeps each model's debug copy separate in OUT_LIB, within the
	 * 32-character data set name limit.
	 */
	private String debugGenCopyModelVarInputs(Model m) {
		String targetDs = "model_var_inputs_"+m.getModelRep().getName();
		if (targetDs.length()>32){
			targetDs = targetDs.substring(0, 32); //32 char max
		}
		return debugGenCopyDataSetToOutput("model_var_inputs", targetDs);
	}

	/**
	 * The description is cut to 100 characters so the header box stays short.
	 */
	private String genModelCommentHeader(ModelDefinition mdef) {
		return 
	        "Model Name:    "+mdef.getName()+'\n'
	        +"Model ID:      "+mdef.getModelId()+'\n'
	        +"Model Version: "+mdef.getVersion()+'\n'
	        +"Model Form:    "+mdef.getFormTypeText()+'\n'
	        +"Description:   "+shorten(mdef.getDescription(),100)
	        ;
	}

	/**
	 * Null gives an empty string; longer text keeps only its first max characters.
	 */
	private String shorten(String s, int max) {
		if (s==null) return "";
		if (s.length() <= max) return s;
		return s.substring(0, max);
	}
	
	/**
	 * Strips every leading sst_ prefix regardless of case, so a model macro never starts with the
	 * prefix used by the generated sst_ macros; "SST_sst_risk" becomes "risk" and "sst_" alone
	 * becomes "x". A name already taken or reserved then gets a numeric suffix.
	 */
	private void createModelMacroName(String modelName, Map<String,String> modelNameToModelMacroName) {
		String macroName = modelName;
		while (macroName.toLowerCase().startsWith(MACRO_PREFIX.toLowerCase())) {
			macroName = macroName.substring(MACRO_PREFIX.length());
		}
		if (macroName.length()==0){
			macroName="x";
		}
		if (isMacroNameUsedAlready(macroName,modelNameToModelMacroName.values())) {
			macroName = genMacroName(macroName,modelNameToModelMacroName.values());
		}
		modelNameToModelMacroName.put(modelName,macroName);
	}

	private boolean isMacroNameUsedAlready(String name, Collection<String> usedMacroNames) {
		// Reserved macro keywords are treated as already used, so a model named like one is
		// renamed.
		return usedMacroNames.contains(name) || ModelGroupMgmtService.isMacroReservedKeyword(name);
	}

	/**
	 * Cuts the name to 30 characters before adding a counter that starts at 1. Example: "risk"
	 * taken gives "risk1", and if "risk1" is also taken, "risk2".
	 */
	private String genMacroName(String name, Collection<String> usedMacroNames) {
		if (name.length()>30) name = name.substring(0,30);
		int i = 1; String tryName=name+i;
		while (isMacroNameUsedAlready(tryName,usedMacroNames)) {
			i++; tryName=name+i;
		}
		return tryName;
	}
	
	/**
	 * Wraps the text in a block comment through Utils.blockComment; every banner in the generated
	 * program goes through here.
	 */
	private static String box(String s) {
		return Utils.blockComment(s);
	}

	/**
	 * Assigns metadata value for the %global macro variable named sst_tgt.
	 */
	public static String genTGTCode(String tgt) throws Exception {
		return "%global "+MACRO_PREFIX + "tgt; " +"%let "+MACRO_PREFIX + "tgt=%nrstr("+tgt+"); \n";
	}

}
