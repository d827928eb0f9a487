package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.util.Locale;

/**
 * Define a list of object types in the system for the categorization; the table column specified
 * should be associated with the generated identity column for the table for the categorization.
 *
 * For example, Project uses the table project_definition with the column project_definition_sk.
 * The table should be the primary table where records reside.
 */
public enum ObjectType implements EnumWithCode<ObjectType, String>{
	/**
	 * Types with empty table and column have no backing table row, so callers must not build
	 * queries from them.
	 */
	Archive("",""),
	ArchiveImportLog("",""),
	Attachment("attachment_definition","attachment_definition_sk"),
	Dimension("dimension_definition","dimension_definition_sk"),    
	/**
	 * Several types share one table and are told apart only by the extra where clause; dropping it
	 * would mix their rows.
	 */
	DimensionCategory("category_definition","category_definition_sk","object_type_cd = 'DimensionCategory'"), 
	DimensionCrossing("dimcrossing_definition", "dimcrossing_definition_sk"),
	DimensionCrossingSet("dimcrossing_set", "dimcrossing_set_sk"),
	DimensionCrossingMemberSet("dimcrossing_member_set", "dimcrossing_member_set_sk"),
	DimensionMember("dimension_member","li_key"),
    Hierarchy("hierarchy_definition","hierarchy_definition_sk"),
    HierarchyCategory("category_definition","category_definition_sk", "object_type_cd = 'HierarchyCategory'"),
    HierarchyLineItem("dimension_member", "li_key"),
    MemberPropertyDefinition("member_property_def","member_property_def_sk"),
    Model("model_definition","model_definition_sk"),
    ModelCategory("category_definition","category_definition_sk", "object_type_cd = 'ModelCategory'"),
    ModelGroup("model_group_definition","model_group_definition_sk", "object_type_cd = 'ModelGroup'"),
    ModelGroupRun("model_group_run", "model_group_run_sk", "object_type_cd = 'ModelGroupRun'"),
    ModelInputVariable("model_input_variable", "model_input_variable_sk"),
    Notification("notification_definition", "notification_definition_sk"),
    NotificationRule("process_def_node_rule", "process_def_node_rule_sk"),
    Package("taxonomy_package_def","taxonomy_package_def_sk"),
    Process("process_def_x_project","process_def_x_project_sk"),
    ProcessDefinition("process_def","process_def_sk"),
    ProcessNode("process_node", "process_node_sk"),
    Project("project_definition","project_definition_sk"),
    ProjectTemplate("project_template","project_template_sk"),
    ReportConfig("out_gen_config","out_gen_cfg_sk"),
    ReportConfigCategory("category_definition", "category_definition_sk", "object_type_cd = 'ReportConfigCategory'"),
    ReportHistory("out_gen_history","history_sk"),
    /**
     * Script and ModelGroup share model_group_definition; only the object_type_cd filter separates
     * them.
     */
    Script("model_group_definition","model_group_definition_sk", "object_type_cd = 'Script'"),
    ScriptRun("model_group_run", "model_group_run_sk", "object_type_cd = 'ScriptRun'"),
    Sheet("sheet_definition","sheet_definition_sk"),
    SlamDomain("slam_domain","slam_domain_sk"),
    Subledger("subledger","subledger_sk"),
    SheetTemplate("sheet_template","sheet_template_sk"),
    SheetTemplateCategory("category_definition", "category_definition_sk", "object_type_cd = 'SheetTemplateCategory'"),
    ProjectProperty("project_property_def","property_def_sk"),
	ServerFile("",""),
	ServerDir("",""),
	TemplateCode("",""),
	TimePeriod("time_period","time_period_sk"),
	Scenario("scenario_definition","scenario_definition_sk");
	
	

	/**
	 * Define the table that contains rows for this object type.
	 */
	private final String table;

	/**
	 * Define the column name in the table which defines the primary index for the object.
	 */
	private final String column;

	/**
	 * Extra where clause string defined that needs to be used.
	 */
	private final String extraWhere;

	/**
	 * Only the first extra where string is kept; any further ones are ignored, and none gives
	 * null.
	 */
	private ObjectType(String table, String column, String... extraWhere) {
	    	this.table = table;
	    	this.column = column;
		this.extraWhere = (extraWhere != null && extraWhere.length > 0) ? extraWhere[0] : null;
	}
	
	
	@Override
	public String getCode() {
	    	// The code is the constant name itself, so renaming a constant changes its stored code
	    	// and its message keys.
	    	return this.name();
	}
	
	/**
	* Return the enumerated Object Type based on the defined code name.
	*
	* Note that this compares to the enumerated name, not 'label'
	*/
	public static ObjectType valueOfCode(String code) {
	    	return Utils.valueOfCode(code, ObjectType.values(), null);
	}
	
	/**
	* Return the enumerated Object Type based on the defined code name, but ignore
	* case.
	*
	* Note that this compares to the enumerated name, not 'label'
	*/
	public static ObjectType valueOfCodeIgnoreCase(String code) {
	    	// Unmatched codes give null here as well.
	    	return Utils.valueOfCodeIgnoreCase(code, ObjectType.values(), null);
	}
	
	public String getTable() {
		return table;
	}
	
	public String getTableColumn() {
	    	return column;
	}
	
	public String getExtraWhere() {
		return extraWhere;
	}

    /**
    * Provide the prefix string used to define the message string up to the enumerated type.
    */
    public static String getMsgTypePrefix() {
        return "services.general.object.type.";
    }


    /**
    * Using the in memory instance value, resolve the translated singular description string from 
    * the resource bundle.
    *
    * @param locale Locale for the resolution.
    */
    public String getSingularTranslatedType(final Locale locale) {
        // Builds the key from the lower-cased name, so DimensionCategory resolves
        // "services.general.object.type.dimensioncategory.txt".
        return I18NResolver.getText(getMsgTypePrefix() + name().toLowerCase() + ".txt", locale);
    }

    /**
    * Using the in memory instance value, resolve the translated plural description string from 
    * the resource bundle.
    *
    * @param locale Locale for the resolution.
    */
    public String getPluralTranslatedType(final Locale locale) {
        // The plural key adds "s" before ".txt", giving "...dimensioncategorys.txt" for
        // DimensionCategory.
        return I18NResolver.getText(getMsgTypePrefix() + name().toLowerCase() + "s.txt", locale);
    }
} // end of ObjectType enumeration
