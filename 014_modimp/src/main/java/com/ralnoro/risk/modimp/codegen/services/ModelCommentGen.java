package com.ralnoro.risk.modimp.codegen.services;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.HazardsModel;
import com.ralnoro.risk.modinv.beans.models.TimeSeriesModel;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.risk.modimp.codegen.util.SASCommentFormatter;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Generates the model specific comments that will be added to the model specific method code. This is the generic implementation for 
 * base models.
 */
public class ModelCommentGen {

    // Text and format references for comment generation
    private static final String MODEL_CMT_HEADER                = "ModelCommentGen.method.header.sas.comment.fmt";      //SAS comment with model name/model id
    private static final String MODEL_CMT_MODELING_SYSTEM       = "ModelingSystem.header.sas.fmt";                           //SAS comment with system name and version
    private static final String MODEL_CMT_FORM                  = "ModelCommentGen.method.header.form.sas.comment.fmt";   //SAS comment with type
    private static final String MODEL_CMT_DESCRIPTION           = "Description.header.sas.fmt";                               //SAS comment with model description
    private static final String MODEL_CMT_TRANSMAT              = "ModelCommentGen.method.header.transmat.sas.comment.fmt";     //SAS comment with from and to states
    private static final String MODEL_CMT_RESULTVAR             = "ModelCommentGen.method.header.resultVar.sas.comment.fmt";     //SAS comment with result variable text
    private static final String MODEL_CMT_HAZARD                = "ModelCommentGen.method.header.hazard.sas.comment.fmt";         //SAS comment with extra hazard details
    private static final String MODEL_CMT_RFVAR_TIMESERIES      = "ModelCommentGen.method.header.timeseries.rfvar.sas.comment.fmt";     //SAS comment with risk factor for timeseries models
    private static final String MODEL_CMT_INTERVAL_TIMESERIES   = "ModelCommentGen.method.header.timeseries.interval.sas.comment.fmt"; //SAS comment with interval for timeseries models
    private static final String MODEL_CMT_RESULT_VAR_FORM_TYPE  = "result_variable_form_type.%s.txt";             //Form of the result variable
    private static final String MODEL_CMT_FORM_TYPE             = "model_form_type.%s.txt";                           //Form of the model 

    private SASCommentFormatter formatter = new SASCommentFormatter();

    public ModelCommentGen() {
        super();
    }

    public ModelCommentGen(SASCommentFormatter formatter) {
        super();
        this.formatter = formatter;
    }

    /**
     * Generate the comments for the model depending on the model type. Specialized comments for subclasses can be added by overriding the appropriate generateXXXXComments(). 
     * @param model model for which comments are to be generated. 
     * @param modelingSystemName name of the modeling system
     * @param modelingSystemVersion version of the modeling system
     * @return comments for this model 
     */
    public String generateComments (AbstractModel model, 
                                                  String modelingSystemName,
                                                  String modelingSystemVersion)
    {
        List<String> commentLines = new ArrayList<String>(); 
        try {
            // Order of calls fixes the order of comment lines: base, time series, hazard, then
            // result variable.
            generateBaseComments(model, modelingSystemName, modelingSystemVersion, commentLines);
            
            if (model instanceof TimeSeriesModel) 
            {
                generateTimeseriesComments((TimeSeriesModel)model, commentLines); 
            }
            if (model instanceof HazardsModel) 
            {
                generateHazardComments((HazardsModel)model, commentLines);
            }
            generateResultVarComments(model, commentLines);
        } 
        catch (Exception e) 
        {
            // A failure keeps the lines already collected; the partial comment is still returned
            // by the finally block.
            Logger.getLogger(getClass()).warn("Failed to generate method comment heading.", e);
        }
        finally 
        {
            try {
                // Returning from finally means comments are produced even after an error above;
                // empty string only if formatting itself fails.
                return  formatter.formatCommentLines(commentLines, true);
            } catch (Exception e) {
            }
        }
        return ""; 
    }

    /**
     * Generate the basic common comment such as name, description etc. This should not be null for any subtype
     * @param model
     * @param modelingSystemName name of the modeling system
     * @param modelingSystemVersion version number
     * @param commentLines the collection to receive the output 
     */
    public void  generateBaseComments(AbstractModel model, 
                                        String modelingSystemName,
                                        String modelingSystemVersion,
                                        List<String> commentLines) 
    {
        commentLines.add( getString(MODEL_CMT_HEADER, model.getName(), model.getModelId()));
        
        if (! isEmpty(modelingSystemName)) 
        {
            commentLines.add( getString(MODEL_CMT_MODELING_SYSTEM, modelingSystemName, modelingSystemVersion));
        }
        
        // Each form type needs its own resource key, e.g. form FOO looks up
        // model_form_type.FOO.txt.
        String key = String.format(MODEL_CMT_FORM_TYPE, model.getModelForm().name());
        String modelForm = getString(key);
        commentLines.add( getString(MODEL_CMT_FORM, modelForm));
        
        
        String desc = model.getDesc(); 
        if (!isEmpty(desc)) 
        {
            // sanitize the SAS comment
            desc = desc.replaceAll("(/\\*|\\*/)", "\\*"); 
            commentLines.add( getString(MODEL_CMT_DESCRIPTION, desc));
        }
        String fromCurrency = model.getFromState(); 
        String toCurrency = model.getToState();
        // The transition line needs both states; one alone is dropped.
        if (! isEmpty(fromCurrency) && ! isEmpty(toCurrency)) 
        {
            commentLines.add( getString(MODEL_CMT_TRANSMAT, fromCurrency, toCurrency)); 
        }
    }
    
    /**
     * Generate comments for time series models.
     * @param model specialized model type that supports time series specific comments.
     * @param commentLines commentLines to be appended to with comment text. 
     */
    public void generateTimeseriesComments(TimeSeriesModel model, List<String> commentLines)
    {
        String riskFactorName = model.getRiskFactorFormVarName();
        String interval = model.getDateInterval();
        StringBuilder line = new StringBuilder(100); 
        // build the comment line
        if (!isEmpty(riskFactorName))
        {
            line.append( getString(MODEL_CMT_RFVAR_TIMESERIES, riskFactorName));
            // A tab separates the two parts when both are present; a trailing tab remains if only
            // the risk factor is set.
            line.append("\t");
        }
            
        if (!isEmpty(interval))
        {
            line.append( getString(MODEL_CMT_INTERVAL_TIMESERIES, interval));
        }
        
        // add the line if something to be added
        if (line.length() > 0) 
        {
            commentLines.add( line.toString());
        }
    }
    
    /**
     * Generate comments for hazard models.
     * @param model specialized model type that supports hazard specific comments.
     * @param commentLines commentLines to be appended to with comment text. 
     */
    public void generateHazardComments(HazardsModel model, List<String> commentLines)
    {
        String bname = model.getBaselineStrataVarName(); 
        // Nulls become empty strings so the format never prints the word null.
        if (bname==null) bname=""; 
        String age = model.getHazardAgeVarName(); 
        if (age==null) age=""; 
        commentLines.add( getString(MODEL_CMT_HAZARD, age, bname));
    }

    /**
     * Generate comments for result variable that is provided by most model results.
     * @param commentLines commentLines to be appended to with comment text. 
     */
    public void  generateResultVarComments(AbstractModel model, List<String> commentLines)
    {
        ModelResultVariableForm resultForm = model.getResultVariableForm();
        String resultVar = model.getResultVariableName();
        
        // Both name and form are needed; the form's name picks a resource key as in
        // result_variable_form_type.X.txt.
        if (! isEmpty(resultVar) && resultForm != null)
        {
            String rbkey  = String.format(MODEL_CMT_RESULT_VAR_FORM_TYPE, resultForm.name());
            String resultFormStr = Messages.getString(rbkey);
            commentLines.add( getString(MODEL_CMT_RESULTVAR, resultVar, resultFormStr));
        }
    }
    
    /**
     * Get the formatted (used as a message format) text from RB for the key provided
     * @param key 
     * @param values
     * @return
     */
    private String getString(String key, Object... values)
    {
        // Values go through MessageFormat, so single quotes in the resource text are treated as
        // quoting.
        return MessageFormat.format(Messages.getString(key), values);
    }
    
    /**
     * Return true if null or all spaces
     * @param str
     * @return
     */
    private boolean isEmpty(String str)
    {
        return str==null || str.trim().length()==0; 
    }
    
    public SASCommentFormatter getFormatter() {
        return formatter;
    }

    public void setFormatter(SASCommentFormatter formatter) {
        this.formatter = formatter;
    } 
    
}
