package com.ralnoro.risk.common.dimensions.types;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
    This class contain the guts to return the sets of descriptions for the various
    enumerated types. These types are loaded in from the resource bundle locations.
*/
public class RiskDimTypeStrings {

    /**
        Location of the resource bundle that contains the descriptions.
    */
    public static final String resource_bundle_loc = "com/ralnoro/risk/common/dimensions/types/resources";

    /**
     * Key is "<enumTypeName>.desc.<constant name>.txt", e.g.
     * "RiskDimObjectType.desc.RISKD_PROJECT.txt". A missing key returns the constant name; a
     * missing bundle makes getBundle throw.
     */
    public static String getDescription( String enumTypeName, Enum enumType, java.util.Locale locale ) {
        if ( locale == null ) {
            locale = java.util.Locale.getDefault();
        }
        ResourceBundle bundle = ResourceBundle.getBundle( resource_bundle_loc, locale );
        String key = enumTypeName + ".desc." + enumType.toString() + ".txt";
        String desc = enumType.toString();
        // Any lookup failure is swallowed so the enum name stays as the description.
        try {
            desc = bundle.getString( key );
        } catch ( Exception x ) {;}
        return desc;
    }

    /**
     * Same key rule and fallback as getDescription, applied to every value; the map holds one
     * entry per distinct value.
     */
    public static Map<Object,String> getDescriptions( String enumName, Object[] values, java.util.Locale locale ) {
        if ( locale == null ) {
            locale = java.util.Locale.getDefault();
        }
        ResourceBundle bundle = ResourceBundle.getBundle( resource_bundle_loc, locale );
        java.util.Map<Object,String> map = new HashMap<Object,String>();
        for ( int i = 0; i < values.length; i++   ) {
            String key = enumName + ".desc." + values[i].toString() + ".txt";
            String desc = values[i].toString();
            try {
                desc = bundle.getString( key );
            } catch ( Exception x ) {;}
            map.put( values[i], desc );
        }
        return map;
    }


}
