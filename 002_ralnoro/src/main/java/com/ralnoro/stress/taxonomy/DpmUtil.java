package com.ralnoro.stress.taxonomy;

public class DpmUtil {
    
    public static enum Dim {
        X("column"),
        Y("row"),
        Z("sheet");
        
        final String table;
        
        private Dim(String table) {
            this.table = table;
        }
        
        public String getTable() {
            return this.table;
        }
    }
    
    public static final int CODE_LEN = 3;
    
    
    @SuppressWarnings("boxing")
    public static String getLiKey(String name, Dim dim, String code, boolean pad) {
        if (code != null) {
            code = code.trim();
            // Only codes shorter than CODE_LEN are left-padded with zeros. Example: "7" becomes
            // "007" and "1234" is unchanged.
            if (pad)
            while (code.length() < CODE_LEN) {
                code = "0" + code;
            }
        } else {
            code = "";
        }
        // Example: name "My tab.1", dim Y and code "7" padded give "MY_TAB_1_Y_007".
        String key = new StringBuffer().append(DpmUtil.getTemplateCode(name)).append("_").
                append(dim).append("_").append(code).toString();
        return key;
    }
    
    public static String getTemplateCode(String name) {
        return name.trim()
                .replaceAll("[ \\.]", "_").toUpperCase();
    }
    
    public static String getReportId(String name) {
        return name.trim()
                .replaceAll("[ ]", "_").toLowerCase();
    }
    
    public static String getCode(String dataKey) {
        int idx = -1;
        // Takes the last dimension marker of any axis. Example: "T_X_010_Y_020" yields "020"; no
        // marker yields "".
        idx = Math.max(dataKey.lastIndexOf("_X_"), idx);
        idx = Math.max(dataKey.lastIndexOf("_Y_"), idx);
        idx = Math.max(dataKey.lastIndexOf("_Z_"), idx);
        return (idx != -1) ? dataKey.substring(idx + 3) : "";
    }
    
    /**
     * Replace the active dimension's code in a data key for another code (e.g.
     * replace one column in a dataKey with its first or last child column's code).
     * If the dataKey does not have a code for the dim, its returned unchanged.
     * If the dataKey has more that one code for the dim, the code after the
     * last instance of the dim is replaced.
     * 
     * @param dataKey
     * @param dim
     * @param newCode
     * @return A data key with an updated active dimension code.
     */
    public static String replaceCode(String dataKey, Dim dim, String newCode) {
        int idx = -1;
        while (true) {
            // Finds the last "_<dim>_" occurrence by searching again one character past each
            // match.
            int foundIdx = dataKey.indexOf("_" + dim + "_", idx == -1 ? 0 : idx + 1);
            if (foundIdx != -1) {
                idx = foundIdx;
            } else {
                break;
            }
        };
        if (idx != -1) {
            // idx+3 keeps the "_<dim>_" marker itself, and the new code is trimmed and
            // upper-cased.
            String newDataKey = dataKey.substring(0, idx + 3) + newCode.trim().toUpperCase();
            // Any suffix starting at the next "@" is kept after the new code; without one, the
            // rest of the key is dropped.
            int endIdx = dataKey.indexOf("@", idx + 1);
            if (endIdx != -1) {
                newDataKey += dataKey.substring(endIdx);
            }
            dataKey = newDataKey;
        }
        return dataKey;
    }
}
