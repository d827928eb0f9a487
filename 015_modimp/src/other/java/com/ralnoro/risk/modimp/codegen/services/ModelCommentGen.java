/*
 * Builds the comment block placed above a model's generated SAS code. generateComments collects
 * lines in order: base details, then time-series or hazard details depending on the model's
 * subtype, then the result variable. Each line comes from a localized template filled by
 * MessageFormat, and the list is passed to the SASCommentFormatter as a section. The public
 * generate methods only append to the list they are given, so they can also be called on their
 * own. An exception while collecting is logged as a warning, and the lines gathered so far are
 * still formatted; if formatting itself fails, an empty string is returned.
 */
package com.ralnoro.risk.modimp.codegen.services;

import com.ralnoro.risk.codegen.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.models.HazardsModel;
import com.ralnoro.risk.codegen.beans.models.TimeSeriesModel;
import com.ralnoro.risk.codegen.types.ModelResultVariableForm;
import com.ralnoro.risk.modimp.codegen.util.SASCommentFormatter;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ModelCommentGen {
	
	// Message keys for the comment lines
    private final static String MODEL_CMT_HEADER=
    	"ModelCommentGen.method.header.sas.comment.fmt.txt";

    private final static String MODEL_CMT_MODELING_SYSTEM=
    	"ModelingSystem.header.sas.fmt.txt";
    
    private final static String MODEL_CMT_FORM=
    	"ModelCommentGen.method.header.form.sas.comment.fmt.txt";

    private final static String MODEL_CMT_DESCRIPTION=
    	"Description.header.sas.fmt.txt";
    
    private final static String MODEL_CMT_TRANSMAT=
    	"ModelCommentGen.method.header.transmat.sas.comment.fmt.txt";
    
    private final static String MODEL_CMT_RESULTVAR=
    	"ModelCommentGen.method.header.resultVar.sas.comment.fmt.txt";
    
    private final static String MODEL_CMT_HAZARD=
    	"ModelCommentGen.method.header.hazard.sas.comment.fmt.txt";
    
    private final static String MODEL_CMT_RFVAR_TIMESERIES=
    	"ModelCommentGen.method.header.timeseries.rfvar.sas.comment.fmt.txt";
    
    private final static String MODEL_CMT_INTERVAL_TIMESERIES=
    	"ModelCommentGen.method.header.timeseries.interval.sas.comment.fmt.txt";

    /**
     * String.format fills the %s with an enum constant name to form a resource key for each value.
     */
    private final static String MODEL_CMT_RESULT_VAR_FORM_TYPE = 
    	"ModelCommentGen.method.header.result_variable_form_type.%s.sas.comment.txt";
    
    private final static String MODEL_CMT_FORM_TYPE = 
    	"ModelCommentGen.method.header.model_form_type.%s.sas.comment.txt";
    
    private SASCommentFormatter formatter = new SASCommentFormatter();
    
    public ModelCommentGen() {
    }

    public ModelCommentGen(SASCommentFormatter formatter) {
      this.formatter = formatter;
  }

    
    public String generateComments(AbstractModel model, String modelingSystemName, String modelingSystemVersion) {
		List<String> commentLines = new ArrayList<String>();
		try {
			// method header
			generateBaseComments(model, modelingSystemName, modelingSystemVersion, commentLines);
			
    		if (model instanceof TimeSeriesModel) {
    			generateTimeseriesComments((TimeSeriesModel) model, commentLines);
    		}
    		
    		if (model instanceof HazardsModel) {
    			generateHazardComments((HazardsModel) model, commentLines);
    		}
    			
    		generateResultVarComments(model, commentLines);
    	} catch (Exception e) {
    		// Collection stops at the first failure, but the finally block still formats what was
    		// gathered.
    		Logger.getLogger(getClass()).warn("Failed to generate method comment heading.", e );
    	} finally {
    		try {
				return formatter.formatCommentLines(commentLines, true);
			} catch (Exception e) {
				// ignore reformat warning
			}
    	}
    	
		return "";
	}

	public void generateBaseComments(AbstractModel model, String modelingSystemName, String modelingSystemVersion, List<String> commentLines) {
        // The header line always comes first, with the model's name and id as arguments 0 and 1.
        commentLines.add(getString(MODEL_CMT_HEADER, model.getName(), model.getModelId()));
        
        // Only the system name decides whether this line appears. The version is passed even when
        // null, and MessageFormat then shows the text null.
        if (!isEmpty(modelingSystemName)) {
        	commentLines.add(getString(MODEL_CMT_MODELING_SYSTEM, modelingSystemName, modelingSystemVersion));
        }
        
        // For a form constant named FIXED, the key becomes
        // "ModelCommentGen.method.header.model_form_type.FIXED.sas.comment.txt". Its text is then
        // put into the form template.
        String key = String.format(MODEL_CMT_FORM_TYPE, model.getModelForm().name());
        String modelForm=getString(key);
        commentLines.add(getString(MODEL_CMT_FORM,  modelForm));

        
        String desc=model.getDesc();
        if (!isEmpty(desc)) {
        	// '/*' and '*/' cause syntax errors if embedded in comments 
        	desc=desc.replaceAll("(/\\*|\\*/)", "\\*");
            commentLines.add(getString(MODEL_CMT_DESCRIPTION, desc));
        }
        
        String fromCurrency=model.getFromState();
        String toCurrency=model.getToState();
        // The transition line needs both states; if either is blank the line is left out.
        if (!isEmpty(fromCurrency) && !isEmpty(toCurrency)) {
            commentLines.add(getString(MODEL_CMT_TRANSMAT, fromCurrency, toCurrency));
        }
	}	
	
	public void generateTimeseriesComments(TimeSeriesModel tsm, List<String> commentLines) {
		String riskFactorName=tsm.getRiskFactorFormVarName();
		String interval=tsm.getDateInterval();
		
		// Risk-factor and interval texts share one comment line, separated by a tab; the tab is
		// added even when no interval follows.
		StringBuilder line = new StringBuilder(100);
		if (!isEmpty(riskFactorName)) {
			line.append(getString(MODEL_CMT_RFVAR_TIMESERIES, riskFactorName));
			line.append("\t");
		}
		
		if (!isEmpty(interval)) {
			line.append(getString(MODEL_CMT_INTERVAL_TIMESERIES, interval));
		}
		
		// No line is added when both values are blank.
		if (line.length() > 0) {
			commentLines.add(line.toString());
		}
	}

	public void generateHazardComments(HazardsModel model, List<String> commentLines) {
		String bname=model.getBaselineStrataVarName();
		// Nulls become empty strings, so the template shows nothing instead of the word null. The
		// line is always added, with age as argument 0 and baseline strata as argument 1.
		if (bname == null) bname = "";
		String age=model.getHazardAgeVarName();
		if (age == null) age = "";
		commentLines.add(getString(MODEL_CMT_HAZARD, age, bname));
		
	}

	public void generateResultVarComments(AbstractModel model, List<String> commentLines){
		ModelResultVariableForm resultForm = model.getResultVariableForm();
		String resultVar=model.getResultVariableName();

		// Needs both a non-blank variable name and a non-null form.
		if (!isEmpty(resultVar) && resultForm != null) {
			String rbkey = String.format(MODEL_CMT_RESULT_VAR_FORM_TYPE, resultForm.name()); 			
 			// The form description is read straight from the bundle, not through MessageFormat. It
 			// then becomes argument 1 of the result-variable template.
 			String resultFormStr=Messages.getString(rbkey);
			
			commentLines.add(getString(MODEL_CMT_RESULTVAR, resultVar, resultFormStr));
		}	
	}
	
	
	private String getString(String key, Object... values) {
		// Every template goes through MessageFormat, so single quotes in a template act as quoting
		// and placeholders such as {0} are replaced.
		return MessageFormat.format(Messages.getString(key), values);
	}
	
	/**
	 * Whitespace-only strings count as empty.
	 */
	private boolean isEmpty(String str) {
		return str==null || str.trim().length()==0;
	}
    /**
     * @return the formatter
     */
    public SASCommentFormatter getFormatter() {
        return formatter;
    }

    /**
     * @param formatter
     *            the formatter to set
     */
    public void setFormatter(SASCommentFormatter formatter) {
        this.formatter = formatter;
    }

}
