/*
 * A derived variable whose value is given by a text expression. It is built with the
 * variableExpression var type. Its codegen check adds one rule to the parent's checks: the
 * expression must be present.
 */
package com.ralnoro.risk.modinv.beans.variables;

import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

public class TextDerivedVar extends AbstractDerivedVar
{
    private String textExpression;

    public TextDerivedVar()
    {
        super(VarType.variableExpression);
    }

    public String getTextExpr()
    {
        return textExpression;
    }
    public void setTextExpr(String textExpression)
    {
        this.textExpression = textExpression;
    }

    @Override
    public void assertValidForCodegen() throws MimCodeGenValidationException
    {
        super.assertValidForCodegen();

        // The parent checks run first. Then a null or zero-length expression is rejected, with the
        // var's name in the error. A blank value such as " " has length 1 and passes.
        if (textExpression == null || textExpression.length() == 0)
        {
            throw new MimCodeGenValidationException(MimCodeGenErrorType.textderivedvar_missing_basics, getName());
        }
    }

    @Override
    public String toString()
    {
        return super.toString() + " textExpression=" + textExpression;
    }

    /**
     * Returns false, so this var is not limited to being referenced.
     */
    @Override
    public boolean isReferencibleOnly() 
    {
        return false;
    }

}
