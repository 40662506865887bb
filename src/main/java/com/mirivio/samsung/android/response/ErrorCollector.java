/*
 * Accumulates ErrorEntry objects while ErrorXmlParser walks error elements. It also tracks whether
 * incoming text belongs to an ErrorMessage or an ErrorData element, and at most one of those two
 * flags is set at a time.
 */
package com.mirivio.samsung.android.response;

import java.util.ArrayList;

public class ErrorCollector {
    private ArrayList<ErrorEntry> entries = new ArrayList<ErrorEntry>();
    private boolean inErrorMessage;
    private boolean inErrorData;
    
    private ErrorEntry currentEntry;
    
    /**
     * The entry is added before any field is set, so an Error element with no content still counts
     * in entryCount and hasEntries.
     */
    public void startEntry() {
        clearFlags();
        currentEntry = new ErrorEntry();
        entries.add(currentEntry);
    }
    
    /**
     * The setEntry methods need startEntry to have run first; otherwise currentEntry is null and
     * they throw NullPointerException.
     */
    public void setEntryCode(String code) {
        currentEntry.setCode(code);
    }
    
    public void clearFlags() {
        inErrorData = false;
        inErrorMessage = false;
    }
    
    public void setEntryMessage(String message) {
        currentEntry.setMessage(message);
    }
    
    public void startMessage() {
        clearFlags();
        inErrorMessage = true;
    }
    
    public void setEntryType(String typeId) {
        currentEntry.setType(typeId);
    }

    public void startData() {
        clearFlags();
        inErrorData = true;
    }
    
    
    public boolean isInMessage() {
        return inErrorMessage;
    }
    
    public boolean isInData() {
        return inErrorData;
    }

    public int entryCount() {
        return entries.size();
    }
    
    public Iterable<ErrorEntry> getEntries() {
        return entries;
    }
    
    public boolean hasEntries() {
        return !entries.isEmpty();
    }
}
