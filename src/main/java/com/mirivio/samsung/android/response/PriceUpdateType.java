/*
 * Maps the numeric type ids carried by an error entry to named constants. fromCode returns null
 * for any id other than 0 or 1.
 */
package com.mirivio.samsung.android.response;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PriceUpdateType {
    UpdatedCurrency(0),
    UpdatedPrice(1);

    private int code;
    /**
     * Filled in the static block after all constants exist.
     */
    private static final Map<Integer, PriceUpdateType> LOOKUP = new HashMap<Integer, PriceUpdateType>();

    static {    
        for (PriceUpdateType a : EnumSet.allOf(PriceUpdateType.class))
            LOOKUP.put(a.getCode(), a);
    }

    PriceUpdateType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public static PriceUpdateType fromCode(int code) {
        return LOOKUP.get(code);
    }

}
