/*
 * Maps fixed integer role codes to named dimension roles and converts between those roles and
 * Dimension.DimensionType. Lookup by code goes through Utils.valueOfCode with CUSTOM passed as the
 * default, while valueForDimType goes the other way and returns a code rather than a constant.
 */
package com.ralnoro.stress.rest.services.planning;

import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

public enum CPSDimensionTypeRole implements EnumWithCode<CPSDimensionTypeRole, Integer> {
	ACCOUNT(1),
	ANALYSIS(3),
	COST_CTR(4),
	CURRENCY(5),
	EXT_ORG(6),
	INT_ORG(7),
	ITEM_CAT(8),
	PROFIT_CTR(9),
	TIME(11),
	TRADER(12),
	SOURCE(14),
	RATE_TYPE (15),
	TO_CURRENCY(16),
	XRATE_TYPE(17),
        FREQUENCY(18),
	CUSTOM(99);
	
	private final int code;
	
	private CPSDimensionTypeRole(int code) {
		this.code = code;
	}

	@Override
	public Integer getCode() {
		return code;
	}
        
        public String getCodeAsStr(){
          return String.valueOf(code);
        }
        
        public Dimension.DimensionType getDimensionType() {
            // Only three roles get a specific type; ACCOUNT, CURRENCY and every other role report
            // CUSTOM.
            switch (this) {
                case TIME:
                    return Dimension.DimensionType.TIME;
                case EXT_ORG:
                case INT_ORG:
                    return Dimension.DimensionType.ENTITY;
                default:
                    return Dimension.DimensionType.CUSTOM;
            }
        }
        public static CPSDimensionTypeRole valueOfCode(Integer code){
            return Utils.valueOfCode(code, values(), CUSTOM);
        }
        
        /**
         * Not an exact inverse of getDimensionType: ENTITY gives 7 (INT_ORG), never EXT_ORG's 6,
         * so EXT_ORG does not round-trip through the two methods.
         */
        public static Integer valueForDimType(Dimension.DimensionType dimType){
            switch (dimType){
                case ENTITY:
                    return INT_ORG.getCode();
                case TIME:
                    return TIME.getCode();
                default:
                    return CUSTOM.getCode();
            }
        }
}
