/*
 * Static helpers that turn error elements into ErrorCollector calls. Error starts an entry,
 * ErrorMessage and ErrorData choose which field the incoming text fills, and their end tags clear
 * that choice.
 */
package com.mirivio.samsung.android.response;

import org.xml.sax.Attributes;

public class ErrorXmlParser {
    private final static String TYPE_ID_TAG = "TypeID";
    private final static String ERROR_DATA_TAG = "ErrorData";
    private final static String ERROR_MESSAGE_TAG = "ErrorMessage";
    private static final String ERROR_TAG = "Error";
    
    /**
     * Text inside ErrorMessage is parsed as the entry's numeric code, and text inside ErrorData
     * becomes its message.
     */
    public static void appendText(String data, ErrorCollector collector) {
        if(collector.isInMessage()) {
            collector.setEntryCode(data);
        } else if (collector.isInData()) {
            collector.setEntryMessage(data);
        }
    }
    
    public static void endTag(String uri, String localName, String name, ErrorCollector collector) {
        if (localName.equals(ERROR_MESSAGE_TAG)) {
            collector.clearFlags();
        } else  if (localName.equals(ERROR_DATA_TAG)) {
            collector.clearFlags();
        }
    }

    public static void startTag(String uri, String localName, String name, Attributes attributes, ErrorCollector collector) {
        if (localName.equals(ERROR_TAG)) {
            collector.startEntry();
        } else if (localName.equals(ERROR_MESSAGE_TAG)) {
            collector.startMessage();
        } else if (localName.equals(ERROR_DATA_TAG)) {
            collector.startData();
            // The TypeID attribute is parsed as an integer, so an ErrorData element without it
            // throws NumberFormatException.
            String typeId = attributes.getValue(TYPE_ID_TAG);
            collector.setEntryType(typeId);
        }
    }
    /**
     * Applies the same mapping as appendText to a character slice.
     */
    public static void characters(char[] ch, int start, int length, ErrorCollector collector) {
        if(collector.isInMessage()) {
            collector.setEntryCode(new String(ch, start, length));
        } else if (collector.isInData()) {
            collector.setEntryMessage(new String(ch, start, length));
        }
    }
    
    /**
     * Matches only the three error tag names, compared exactly and with case.
     */
    public static boolean isErrorTag(String name) {
        return ERROR_TAG.equals(name) || ERROR_DATA_TAG.equals(name) || ERROR_MESSAGE_TAG.equals(name);
    }
}
