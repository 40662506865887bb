/*
 * Price kinds with integer codes 0 to 3. fromCode and getCode convert between the two forms, so
 * codes round-trip: fromCode(2) gives Fee, and Fee.getCode() returns 2.
 */
package com.mirivio.samsung.android.model;

import java.io.Serializable;

public enum PriceType implements Serializable {
    None,
    AdSupported,
    Fee,
    FeeOnly;

    public static PriceType fromCode(int typeCode) {
        // Any code outside 0 to 3, such as -1 or 7, falls through the switch and yields None.
        PriceType priceType = None;
        switch (typeCode) {
            case 0:
                priceType = None;
                break;
            case 1:
                priceType = AdSupported;
                break;
            case 2:
                priceType = Fee;
                break;
            case 3:
                priceType = FeeOnly;
                break;
        }

        return priceType;
    }

    public int getCode() {
        switch (this) {
            case AdSupported:
                return 1;

            case Fee:
                return 2;

            case FeeOnly:
                return 3;

            default:
                break;
        }

        return 0;
    }
}
