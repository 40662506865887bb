/*
 * SAX base handler that buffers element text and passes Error, ErrorData and ErrorMessage elements
 * to ErrorXmlParser, which records them in the ErrorCollector returned by getErrorCollector.
 * Subclasses extend the startTag, endTag and handleText hooks and call super first so that error
 * tracking still runs.
 */
package com.mirivio.samsung.android.response;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseResponseHandler extends DefaultHandler {
    /**
     * Replaced at each start tag, so at an end tag it holds the text received since the latest
     * start tag. It is null before the first start tag.
     */
    protected StringBuilder textBuffer;
    /**
     * Set when any of the three error tags starts and cleared when any of them ends.
     */
    private boolean inErrorTag;
    
    private ErrorCollector errorCollector = new ErrorCollector();

    protected void handleText() {
        if (inErrorTag) {
            ErrorXmlParser.appendText(textBuffer.toString(), errorCollector);
        }
    }
    
    protected void endTag(String uri, String localName, String name) throws SAXException {
        if (ErrorXmlParser.isErrorTag(localName)) {
            ErrorXmlParser.endTag(uri, localName, name, errorCollector);
            inErrorTag = false;
        }
    }
    
    protected void startTag(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if (ErrorXmlParser.isErrorTag(localName)) {
            inErrorTag = true;
            ErrorXmlParser.startTag(uri, localName, name, attributes, errorCollector);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        textBuffer.append(ch, start, length);
    }
    
    public ErrorCollector getErrorCollector() {
        return errorCollector;
    }
    
    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        // handleText runs before endTag so the error flag is still set when the closing element's
        // text is recorded.
        handleText();
        endTag(uri, localName, name);
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        startTag(uri, localName, name, attributes);
        textBuffer = new StringBuilder();
    }
}
