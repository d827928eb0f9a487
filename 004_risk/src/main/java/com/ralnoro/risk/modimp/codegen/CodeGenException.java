package com.ralnoro.risk.modimp.codegen;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Besides the message and cause, the exception carries a lazily created attribute map holding the
 * error type, object name and type, debug text and any extra values.
 */
public class CodeGenException extends Exception {

    private static final long serialVersionUID = 1L;
    public static final String RISKCODEGEN_ERROR_TYPE_KEY = "modCodeGenErrorKey";
    public static final String NAME_KEY = "modimpObjectName";
    public static final String OBJECT_TYPE_KEY = "modimpObjectType";

    public static final String OBJECT_TYPE_OUTPUTDIR = "modimpOutputPath";
    public static final String LIB_NAME = "modimpLibrefName";
    public static final String LIB_PATH = "modimpLibrefPath";
    public static final String OUTPUT_PATH = "modimplOutputPath";

    /**
     * Created on first access by getAttributes, so every accessor can assume a non-null map.
     */
    Map<String, Object> attributes = null;

    public CodeGenException(CodeGenErrorType led) {
        setCodeGenErrorType(led);
    }

    public CodeGenException(CodeGenErrorType led, Throwable cause) {
        super(cause);
        setCodeGenErrorType(led);
    }

    public CodeGenException() {
        super();
    }

    public CodeGenException(String message) {
        super(message);
    }

    public CodeGenException(String message, Throwable cause) {
        super(message, cause);
    }

    public CodeGenException(Throwable cause) {
        super(cause);
    }

    public void setCodeGenErrorType(CodeGenErrorType led) {
        getAttributes().put(RISKCODEGEN_ERROR_TYPE_KEY, led);
    }

    /**
     * Returns null when the exception was built with one of the constructors that take no error
     * type.
     */
    public CodeGenErrorType getCodeGenErrorType() {
        return (CodeGenErrorType) getAttributes().get(
                RISKCODEGEN_ERROR_TYPE_KEY);
    }

    public String getObjectType() {
        return (String) getAttributes().get(OBJECT_TYPE_KEY);
    }

    public void setObjectType(String type) {
        getAttributes().put(OBJECT_TYPE_KEY, type);
    }

    public String getObjectName() {
        return (String) getAttributes().get(NAME_KEY);
    }

    public void setObjectName(String name) {
        getAttributes().put(NAME_KEY, name);
    }

    public Map<String, Object> getAttributes() {
        if (attributes == null) {
            attributes = new HashMap<String, Object>();
        }
        return attributes;
    }

    public Object getAttribute(String name) {
        return getAttributes().get(name);
    }

    public void setAttribute(String name, Object value) {
        getAttributes().put(name, value);
    }

    /**
     * Get the debug text from this exception, if one is available. This can be
     * used by outer code to log error messages during debugging.
     * 
     * @return debug text or null if no text was originally set.
     */
    public String getDebugText() {
        return (String) getAttributes().get("debugText");
    }

    /**
     * Set debug text. This will normally be a long, detailed explanation of
     * what was known around the failure but that is not yet appropriate for
     * conveying to the user.
     * 
     * @param debugText
     */
    public void setDebugText(String debugText) {
        getAttributes().put("debugText", debugText);
    }


    /**
     * Is the cause of this exception a SQL exception.
     * 
     * @return True if the cause is a SQLException.
     */
    public boolean isCauseSQL() {
        Throwable parent = this.getCause();
        if (parent instanceof SQLException) {
            return true;
        }
        return false;
    }


    @Override
    public String getMessage() {
        // The attribute map is always appended, so even an exception with no message yields text
        // such as "null" followed by the map's contents.
        return super.getMessage() + "\n\n" + String.valueOf(getAttributes());
    }

}
