/*
 * Maps each code-generation error kind to a message resource key and builds the user-facing text
 * from that key. Each constant holds one key, which getResourceKey returns. The getErrorMessage
 * overloads look the key up through Messages.getString, optionally for a given locale, and then
 * run String.format with the supplied arguments. The exception constructors in this package build
 * their message through getErrorMessage(Object[]), so each constant's key and the number of
 * arguments its template expects must stay in step.
 */
package com.ralnoro.risk.modinv.codegen.services;

import com.ralnoro.risk.modinv.util.Messages;

import java.util.Locale;

/**
 * Constant names are not tied to the key text. Renaming a constant leaves its message unchanged,
 * while changing a key string changes which resource text is found.
 */
public enum MimCodeGenErrorType {

	derived_var_based_on_pwl_1dknot_invalid("ModelGenerator.error.derived.var.plw1d.txt"),
	derived_var_based_on_pwl_2dknot_invalid("ModelGenerator.error.derived.var.plw2d.txt"),
	pwl_single_parent_multi_needed("ModelGenerator.error.multi.pwl.required.fmt.txt"),
	no_func_op_str("ModelGenerator.error.nonfunction.txt"),
	non_func_w_n_value("ModelGenerator.error.nonfunction.nvalue.txt"),
	func_multi_definition("ModelGenerator.error.function.multi.identity.txt"),
	func_wrong_num_args("ModelGenerator.error.function.argnumber.txt"),
	binary_op_missing("ModelGenerator.error.binary.operator.missing.args.txt"),
	string_with_args("ModelGenerator.error.string.invalid.args.txt"),
	could_not_solve_var_in_eq("ModelGenerator.error.variable.invalid.fmt.txt"),
	could_not_find_var_in_eq("ModelGenerator.error.variable.missing.fmt.txt"),
	could_not_solve_multi_inst_var_in_eq("ModelGenerator.error.variable.solve.multi.fmt.txt"),
	could_not_solve_for_var("ModelGenerator.error.variable.cannot.solve.fmt.txt"),
	unsupported_function("ModelGenerator.error.unsupported.function.type.fmt.txt"),
	var_ref_in_code_seg("ModelGenerator.error.var.reference.txt"),
	knot_var_no_beta("ModelGenerator.error.knotvar.nobeta.fmt.txt"),
	var_multi_definition("ModelGenerator.error.var.multi.definition.txt"),
	var_ref_invalid_codegen("ModelGenerator.error.var.ref.assign.fmt.txt"),
	pwl2d_knot_donot_form_grid("ModelGenerator.error.knot.pwl2d.invalid.grid.txt"),
	pwl1d_single_not("ModelGenerator.error.pwl2d.single.knot.txt"),
	timeseries_rf_form_var_missing("ModelGenerator.error.population.rfformvar.missing.fmt.txt"),
	timeseries_rf_form_var_not_root("ModelGenerator.error.population.rfformvar.root.fmt.txt"),
	timeseries_interval_missing("ModelGenerator.error.population.interval.fmt.txt"),
	linear_var_num_vs_coeff_num("ModelGenerator.error.population.varnum.coeffnum.fmt.txt"),
	hazard_model_missing_agevar("ModelGenerator.error.hazard.missing.agevar.fmt.txt"),
	hazard_model_missing_curves("ModelGenerator.error.hazards.missing.curves.fmt.txt"),
	constant_model_no_value("ModelGenerator.error.constant.model.novalue.fmt.txt"),
	ageIndexWithProcModelNotSupported("ModelGenerator.error.age.index.var.in.proc.model.notallowed.fmt.txt"),
	invalid_model_form("ModelGenerator.error.unknown.model.form.fmt.txt"),
	var_missingbasics("VariableGenerator.error.var.missingbase.fmt.txt"),
	var_gen_type_unknown("VariableGenerator.error.gen.action.unknown.txt"),
	binvar_testvar_notset("VariableGenerator.error.binvar.testvar.missing.fmt.txt"),
	binvar_missing_definition("VariableGenerator.error.binvar.missing.def.fmt.txt"),
	binvar_invalid_parent("VariableGenerator.error.binvar.invalid.parent.fmt.txt"),
	binvar_numeric_invalid("VariableGenerator.error.binvar.numeric.invalid.fmt.txt"),
	binvar_numeric_invalid_value("VariableGenerator.error.binvar.parse.error.fmt.txt"),
	funcderivedvar_missing_functype("VariableGenerator.error.funcderivedvar.missing.functype.fmt.txt"),
	funcderivedvar_invalid_horizon("VariableGenerator.error.funcderivedvar.invalid.horizon.fmt.txt"),
	funcderivedvar_missing_parent("VariableGenerator.error.funcderivedvar.missing.parent.fmt.txt"),
	pwl1dvar_missing_basics("VariableGenerator.error.pwl1dvar.missingbasics.fmt.txt"),
	pwl1dvar_calctype_mismatch("VariableGenerator.error.pwl1dvar.calctype.txt"),
	pwl2dvar_missing_basics("VariableGenerator.error.pwl2dvar.missingbasics.fmt.txt"),
	pwl2dvar_calctype_mismatch("VariableGenerator.error.pwl2dvar.calctype.txt"),
	standardizdvar_missing_basics("VariableGenerator.error.standardvar.missingbasics.fmt.txt"),
	textderivedvar_missing_basics("VariableGenerator.error.txtderivedvar.missingbasics.fmt.txt"),
	constant_var_no_value("VariableGenerator.error.constantvar.missing.value.fmt.txt"),
	constant_var_numeric_nonnum_datatype("VariableGenerator.error.numeric.nonnum.datatype.txt"),
	static_var_invalid_parent("VariableGenerator.error.staticvar.invalidparent.fmt.txt"),
	ageidx_var_invalid_parent("VariableGenerator.error.ageidxvar.invalidparent.fmt.txt"),
	var_loop_parentage("VariableGenerator.error.loop.parentage.fmt.txt"),
	missing_base_data("ModelGenerator.error.population.fmt.txt"),
	unknown("ModelGenerator.error.unknown.fmt.txt");
	;
	/**
	 * Set once by the constructor and never reassigned, so each constant's key is fixed for the
	 * run.
	 */
	private String resourceKey;
	
	MimCodeGenErrorType( String resource) {
		resourceKey = resource;
	}
	
	public String getResourceKey() {
		return resourceKey;
	}
	
	/**
	 * Returns the looked-up text unformatted, so any format specifiers in the template appear
	 * literally.
	 */
	public String getErrorMessage() {
		return Messages.getString(getResourceKey());
	}
	
	/**
	 * Formatting follows String.format rules: surplus arguments are ignored, while too few for the
	 * template's specifiers throw MissingFormatArgumentException. For example, a template
	 * "Variable %s missing" with args {"AGE"} gives "Variable AGE missing".
	 */
	public String getErrorMessage(Object[] args ) {
		String msg = Messages.getString(getResourceKey());
		// A null array skips formatting and returns the raw text. An empty array still formats,
		// which throws if the template has specifiers.
		if (args != null) {
			msg = String.format(msg, args);
		}
		return msg;
	}

	/**
	 * Resolves the key for the given locale, but the formatting itself uses String.format's
	 * default locale, not this one.
	 */
	public String getErrorMessage(Locale locale,Object[] args ) {
		String msg = Messages.getString(getResourceKey(), locale);
		if (args != null) {
			msg = String.format(msg, args);
		}
		return msg;
	}
	
	
}
