package com.ralnoro.risk.modimp.services.exportimport;

/**
 * Enum class ImportDataStatusType which defines all valid statuses for imported
 * archive entities
 */
public enum ImportDataStatusType
{
    /**
     * Names are matched by fromString. Changing their spelling, apart from letter case, breaks
     * stored or sent values.
     */
    noConflict, duplicateId, duplicateIdNoReassociate, duplicateIdReassociate, duplicateIdNoReassociateContentCheckFail, notImported,
    imported, importedReassociated;

    /**
     * Convert a string value to an {@code ImportDataStatusType} value. The
     * behaviour of this method is the same as the behaviour of
     * {@code Enum.valueOf(String)} method. If the string case and content does
     * not match exactly, this method will attempt to locate one ignoring the
     * case.
     * 
     * @param s a string that matches a {@code ImportDataStatusType}, ignoring
     *            the case if necessary.
     * @return an {@code ImportDataStatusType}.
     */
    public static ImportDataStatusType fromString(String s)
    {
        // An exact match is tried first, and the loop runs only when it fails.
        try
        {
            // A null s throws NullPointerException from valueOf, not IllegalArgumentException, so
            // it is not caught here.
            return valueOf(s);
        }
        catch (IllegalArgumentException e)
        {
            ImportDataStatusType[] values = values();
            for (int i = 0; i < values.length; i++)
            {
                // For example "IMPORTED" matches imported here.
                if (String.valueOf(values[i]).equalsIgnoreCase(s)) { return values[i]; }
            }

            // Rethrows the original exception, so callers see the same error valueOf would give.
            throw e;
        }
    }
}
