/*
 * One parsed error: its numeric code, its message text and a type id. getErrorType maps the type
 * id to a PriceUpdateType and returns null for ids other than 0 and 1.
 */
package com.mirivio.samsung.android.response;

public class ErrorEntry
{
    
    private int code;
    private String message;
    private int typeId;
    public int getCode() {
        return code;
    }
    /**
     * Non-numeric or null text throws NumberFormatException. This setter does not set hasValue,
     * while the message and type setters do.
     */
    public void setCode(String value) {
        code = Integer.parseInt(value);
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        hasValue = true;
        this.message = message;
    }
    public PriceUpdateType getErrorType() {
        return PriceUpdateType.fromCode(typeId);
    }
    public void setType(String value) {
        hasValue = true;
        typeId = Integer.parseInt(value);
    }
    
    private boolean hasValue = false;
    
    public boolean hasValueSet() {
        return hasValue;
    }
}
