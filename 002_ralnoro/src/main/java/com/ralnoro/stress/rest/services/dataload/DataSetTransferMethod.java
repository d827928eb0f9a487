/*
 * Lists the data set transfer methods, and fromString matches names case-insensitively, returning
 * null for null or unmatched input.
 */
package com.ralnoro.stress.rest.services.dataload;

public enum DataSetTransferMethod
{
    gzippedCsvViaIOM;

    public static DataSetTransferMethod fromString(String s)
    {
        if (s == null) return null;
        s = s.toUpperCase();
        for (DataSetTransferMethod type : values())
        {
            if (s.equals(type.name().toUpperCase())) return type;
        }
        return null;
    }

}
