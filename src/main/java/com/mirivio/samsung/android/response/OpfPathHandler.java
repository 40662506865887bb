/*
 * Finds the package document path in an EPUB container listing. The first rootfile whose full-path
 * ends in .opf is kept and later elements are skipped; getOpfPath stays null if none match.
 */
package com.mirivio.samsung.android.response;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OpfPathHandler extends DefaultHandler {
	public static final String ROOTFILE_TAG = "rootfile";
	public static final String FULL_PATH_ATTR = "full-path";

	private String opfPath;
	
	public OpfPathHandler() {
		super();
	}
	
	public String getOpfPath() {
		return opfPath;
	}
	
    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
    	
    	if (opfPath != null)    		
    		return;
    	
    	if (localName.equals(ROOTFILE_TAG)) {
    		String full_path = attributes.getValue(FULL_PATH_ATTR);
    		// Each rootfile must carry full-path, since endsWith is called on it directly.
    		if (full_path.endsWith(".opf")) {
    			opfPath = full_path;
    		}
    	}		
    }
}
