/*
 * Builds a SAS comment block that describes a model: its form, name and id, description, state
 * transition, time-series or hazard settings, and result variable. generateComments calls the
 * generate methods in that order to collect text lines into a list, with each method adding only
 * the lines whose data is present. It then hands the list to the SASCommentFormatter, which trims
 * and wraps the lines and encloses them in a bracketed comment. Every line's text comes from a
 * resource template filled by String.format, so each template must agree with the order of its
 * arguments.
 */
package com.ralnoro.risk.modinv.codegen.services;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.HazardsModel;
import com.ralnoro.risk.modinv.beans.models.TimeSeriesModel;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.risk.modinv.util.Messages;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ModelCommentGen {
	private static final String MODEL_CMT_HEADER = "ModelCommentGen.method.header.sas.comment.fmt.txt";
	private static final String MODEL_CMT_DESCRIPTION = "ModelCommentGen.method.header.description.sas.comment.fmt.txt";
	private static final String MODEL_CMT_TRANSMAT = "ModelCommentGen.method.header.transmat.sas.comment.fmt.txt";
	private static final String MODEL_CMT_RESULTVAR = "ModelCommentGen.method.header.resultVar.sas.comment.fmt.txt";
	private static final String MODEL_CMT_HAZARD = "ModelCommentGen.method.header.hazard.sas.comment.fmt.txt";
	private static final String MODEL_CMT_RFVAR_TIMESERIES = "ModelCommentGen.method.header.timeseries.rfvar.sas.comment.fmt.txt";
	private static final String MODEL_CMT_INTERVAL_TIMESERIES = "ModelCommentGen.method.header.timeseries.interval.sas.comment.fmt.txt";
	private static final String MODEL_CMT_RESULT_VAR_FORM_TYPE= "ModelCommentGen.method.header.result_variable_form_type.%s.sas.comment.txt";
	private static final String MODEL_CMT_FORM_TYPE= "ModelCommentGen.method.header.model_form_type.%s.sas.comment.txt";
	
	/**
	 * Defaults to a formatter with the standard indent. Setting it to null makes formatting throw,
	 * which generateComments turns into an empty string.
	 */
	private SASCommentFormatter formatter = new SASCommentFormatter();
	
	
	public ModelCommentGen() {
		super();
	}

	public ModelCommentGen(SASCommentFormatter formatter) {
		super();
		this.formatter = formatter;
	}
	/**
	 * Generate the comments for the model.  A quiet failure mode: if generation gives an error it is
	 * logged and the lines gathered so far are formatted; an empty string is returned if formatting fails.
	 * 
	 * @return the comment as a block.
	 */
	public String generateComments(AbstractModel model) {
		List<String> commentLines = new ArrayList<>();
		
		try {
			generateBaseComments (model, commentLines);
			if (model instanceof TimeSeriesModel) {
				generateTimeseriesComments ((TimeSeriesModel) model, commentLines);
			}
			if (model instanceof HazardsModel) {
				generateHazardComments((HazardsModel) model, commentLines);
			}
			generateResultVarComments(model, commentLines);
	
		} catch (Exception e) {
			Logger.getLogger(this.getClass()).warn("Failed to generate method comment heading.", e);
		} finally  { 
			// A return inside finally overrides the try block's outcome, so this formatted text is
			// returned whether or not generation threw.
			try { return formatter.formatCommentLines(commentLines); } catch (Exception e){return "";}
		}
	}
		
	public void generateBaseComments(AbstractModel model, List<String> commentLines) {
		// A null model form throws here before any line is added, so the whole block comes back
		// empty. For a form named X, the key becomes ...model_form_type.X.sas.comment.txt.
		String key = String.format(MODEL_CMT_FORM_TYPE, model.getModelForm().name());
		String modelForm = getString(key);
		commentLines.add(getString(MODEL_CMT_HEADER, model.getName()
											, model.getModelId()
											,modelForm));
		String label = model.getDesc();
		if (!isEmpty(label)) {
			commentLines.add(getString(MODEL_CMT_DESCRIPTION, label));
		}
		
		String fromCurrency = model.getFromState();
		String toCurrency = model.getToState();
		// The transition line needs both states; if only one is set, the line is left out.
		if (!isEmpty(fromCurrency) && !isEmpty(toCurrency)) {
			commentLines.add(getString(MODEL_CMT_TRANSMAT, fromCurrency, toCurrency));
		}
	}
	
	public void generateTimeseriesComments (TimeSeriesModel tsm, List<String> commentLines) {
		
		String riskFactorName = tsm.getRiskFactorFormVarName();    
		String interval = tsm.getDateInterval();
		StringBuilder line = new StringBuilder(100);
		
		if (!isEmpty(riskFactorName)) {
			line.append(getString(MODEL_CMT_RFVAR_TIMESERIES,riskFactorName));
			// The tab joins both parts on one line. If the interval is blank, the tab is left
			// trailing and the formatter's trim removes it.
			line.append("\t");
		}
		if (!isEmpty(interval)) {
			line.append(getString(MODEL_CMT_INTERVAL_TIMESERIES,interval));
		}
		
		if (line.length() > 0) {
			commentLines.add(line.toString());
		}
		
	}
	public void generateHazardComments(HazardsModel model, List<String> commentLines) {
		
		String bname = model.getBaselineStrataVarName();
		// Null names become empty strings so the line shows nothing instead of "null". The hazard
		// line is added even when both names are empty.
		if (bname == null) {
			bname = "";
		}
		String age = model.getHazardAgeVarName();
		if (age == null) {
			age = "";
		}
		commentLines.add(getString(MODEL_CMT_HAZARD, age,bname));
	}
	
	public void generateResultVarComments(AbstractModel model, List<String> commentLines) {
		ModelResultVariableForm resultForm = model.getResultVariableForm();
		String resultVar = model.getResultVariableName();
		if (isEmpty(resultVar) || resultForm == null) {
			return;
		}
		String rbkey = String.format(MODEL_CMT_RESULT_VAR_FORM_TYPE,resultForm.name());
		// The text is looked up without String.format and inserted as stored.
		String resultFormStr = Messages.getString(rbkey);
		commentLines.add(getString(MODEL_CMT_RESULTVAR,resultVar,resultFormStr));
		
	}
	private String getString(String key, Object...values) {
		// String.format ignores extra values, and too few values for the template's specifiers
		// throw, which generateComments catches.
		return String.format(Messages.getString(key), values);
	}
	
	
	private boolean isEmpty(String str) {
		// Whitespace-only strings count as empty, so a description made only of spaces adds no
		// line.
		return str == null || str.trim().length() == 0;
	}
	/**
	 * @return the formatter
	 */
	public SASCommentFormatter getFormatter() {
		return formatter;
	}
	/**
	 * @param formatter the formatter to set
	 */
	public void setFormatter(SASCommentFormatter formatter) {
		this.formatter = formatter;
	}
	
	
}
