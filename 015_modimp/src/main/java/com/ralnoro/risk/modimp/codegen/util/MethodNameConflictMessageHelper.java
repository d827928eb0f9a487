/*
 * Builds plain and debug text that describes method-name conflicts found during code generation,
 * from a MethodNameKey's source type, method name and content package. Each single-key method
 * picks a resource format key by source type, fetches the pattern through Messages (getString for
 * plain text, getDebugString for debug text) and fills it with MessageFormat. The two-key methods
 * render both keys that way and insert the results into the general conflict pattern. Overloads
 * that take a package name and version use those in place of the key's own values.
 */
package com.ralnoro.risk.modimp.codegen.util;

import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;

public class MethodNameConflictMessageHelper {

    /**
     * These are resource keys, not patterns: each is looked up through Messages before formatting,
     * and the same key serves both the plain and the debug lookup.
     */
    private final static String conflictMessageFmt = "code_gen.error.methodNameConflict.fmt";
    private final static String modelInConflictMessageFmt = "code_gen.error.modelInConflict.fmt";
    private final static String modelGroupInConflictMessageFmt = "code_gen.error.modelGroupInConflict.fmt";
    private final static String computedMethodConflictMessageFmt = "code_gen.error.computedMethodInConflict.fmt";
    
    public static String getDebugMessage(MethodNameKey methodNameKey ) {
        // The model-group pattern gets only two arguments, {0} package name and {1} version; the
        // model and computed-method patterns get the method name first, which shifts package name
        // and version to {1} and {2}.
        if (methodNameKey.getSourceType() == MethodSourceType.modelGroup) {
            return MessageFormat.format(Messages.getDebugString(modelGroupInConflictMessageFmt ),
                    new Object[] {methodNameKey.getContentPackageName(), methodNameKey.getContentPackageVersion() });
        }
        else if (methodNameKey.getSourceType() == MethodSourceType.model) {
            return MessageFormat.format(Messages.getDebugString(modelInConflictMessageFmt ),
                    new Object[] { methodNameKey.getMethodName(), methodNameKey.getContentPackageName(), methodNameKey.getContentPackageVersion() });
        }
        else if (methodNameKey.getSourceType() == MethodSourceType.computedMethod) {
            return MessageFormat.format(Messages.getDebugString(computedMethodConflictMessageFmt),
                    new Object[] { methodNameKey.getMethodName(), methodNameKey.getContentPackageName(), methodNameKey.getContentPackageVersion() });
        }
        else {
            // Any other source type yields null, and the two-key methods pass that null on as a
            // format argument.
            return null;
        }    	
    }

    /**
     * Mirrors getDebugMessage above branch for branch, differing only in fetching patterns through
     * Messages.getString.
     */
    public static String getMessage(MethodNameKey methodNameKey ) {
        if (methodNameKey.getSourceType() == MethodSourceType.modelGroup) {
            return MessageFormat.format(Messages.getString(modelGroupInConflictMessageFmt ),
                    new Object[] {methodNameKey.getContentPackageName(), methodNameKey.getContentPackageVersion() });
        }
        else if (methodNameKey.getSourceType() == MethodSourceType.model) {
            return MessageFormat.format(Messages.getString(modelInConflictMessageFmt ),
                    new Object[] { methodNameKey.getMethodName(), methodNameKey.getContentPackageName(), methodNameKey.getContentPackageVersion() });
        }
        else if (methodNameKey.getSourceType() == MethodSourceType.computedMethod) {
            return MessageFormat.format(Messages.getString(computedMethodConflictMessageFmt),
                    new Object[] { methodNameKey.getMethodName(), methodNameKey.getContentPackageName(), methodNameKey.getContentPackageVersion() });
        }
        else {
            return null;
        }    	
    }
    
    /**
     * Covers only modelGroup and model, so a computedMethod key returns null here although the
     * single-argument form handles it. The caller's package name and version replace those stored
     * in the key, while the method name still comes from the key.
     */
    public static String getDebugMessage(MethodNameKey methodNameKey, String contentPackageName, String contentPackageVersion) {
        if (methodNameKey.getSourceType() == MethodSourceType.modelGroup) {
            return MessageFormat.format(Messages.getDebugString(modelGroupInConflictMessageFmt ),
                    new Object[] {contentPackageName, contentPackageVersion });
        }
        else if (methodNameKey.getSourceType() == MethodSourceType.model) {
            return MessageFormat.format(Messages.getDebugString(modelInConflictMessageFmt ),
                    new Object[] { methodNameKey.getMethodName(), contentPackageName, contentPackageVersion });
        }
        else {
            return null;
        }    	
    }

    /**
     * Plain-text counterpart of the overload above, handling the same two source types.
     */
    public static String getMessage(MethodNameKey methodNameKey, String contentPackageName, String contentPackageVersion) {
        if (methodNameKey.getSourceType() == MethodSourceType.modelGroup) {
            return MessageFormat.format(Messages.getString(modelGroupInConflictMessageFmt ),
                    new Object[] {contentPackageName, contentPackageVersion });
        }
        else if (methodNameKey.getSourceType() == MethodSourceType.model) {
            return MessageFormat.format(Messages.getString(modelInConflictMessageFmt ),
                    new Object[] { methodNameKey.getMethodName(), contentPackageName, contentPackageVersion });
        }
        else {
            return null;
        }    	
    }

    /**
     * Each key is rendered on its own, so keys of different source types give different argument
     * shapes inside the one conflict pattern; a model key and a modelGroup key fill {0} and {1}
     * with a three-value and a two-value description.
     */
    public static String getMessage(MethodNameKey methodNameKey1, MethodNameKey methodNameKey2 ) {
        return MessageFormat.format(Messages.getString(conflictMessageFmt ),
                new Object[] { getMessage(methodNameKey1), getMessage(methodNameKey2)} );
    }

    public static String getDebugMessage(MethodNameKey methodNameKey1, MethodNameKey methodNameKey2 ) {
        return MessageFormat.format(Messages.getDebugString(conflictMessageFmt ),
                new Object[] { getDebugMessage(methodNameKey1), getDebugMessage(methodNameKey2)} );
    }
    
    /**
     * Both keys are described under the same caller-given package name and version, ignoring the
     * package fields each key carries.
     */
    public static String getMessage(MethodNameKey methodNameKey1, MethodNameKey methodNameKey2, String contentPackageName, String contentPackageVersion ) {
        return MessageFormat.format(Messages.getString(conflictMessageFmt ),
                new Object[] { getMessage(methodNameKey1, contentPackageName, contentPackageVersion), getMessage(methodNameKey2, contentPackageName, contentPackageVersion)} );
    }

    public static String getDebugMessage(MethodNameKey methodNameKey1, MethodNameKey methodNameKey2, String contentPackageName, String contentPackageVersion ) {
        return MessageFormat.format(Messages.getDebugString(conflictMessageFmt ),
                new Object[] { getDebugMessage(methodNameKey1, contentPackageName, contentPackageVersion), getDebugMessage(methodNameKey2, contentPackageName, contentPackageVersion)} );
    }

}
