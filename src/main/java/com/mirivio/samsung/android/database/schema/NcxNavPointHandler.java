package com.mirivio.samsung.android.database.schema;

import com.mirivio.samsung.android.util.EpubCacheManager;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Read the NCX file associated with an Epub book and parse the navigation points contained within it.
 */
public class NcxNavPointHandler extends DefaultHandler {
    
    /**
     * The handler matches SAX localName, which stays empty unless the parser does namespace
     * processing.
     */
    private static final String CONTENT_TAG = "content";
    private static final String SRC_ATTRIBUTE = "src";
    private static final String NAV_POINT_TAG = "navPoint";
    
    private HashMap<String, Integer> pathToIndex = new HashMap<String, Integer>();
    private String basePath;
    /**
     * Starts at -1 so the first navPoint gets index 0, and content elements seen before any
     * navPoint are ignored.
     */
    private int currentIndex = -1;
    
    /**
     * @param basePath The base file path in the cache where the NCX file is stored.
     * The src attribute of each navigation point will be relative to this path.
     */
    public NcxNavPointHandler(String basePath) { 
        this.basePath = basePath;
    }
    
    /**
     * @return A mapping from fully-qualified cache path to chapter index.
     * Chapter index is 0-indexed.
     */
    public HashMap<String, Integer> getPathToIndex() {
        return pathToIndex;
    }
    
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // A content element takes the index of the most recently opened navPoint, so nested
        // navPoints each get their own index in document order.
        if (localName.equals(CONTENT_TAG) && currentIndex >= 0) {
            EpubCacheManager cacheManager = EpubCacheManager.getInstance();
            String path = basePath + cacheManager.stripFragment(attributes.getValue(SRC_ATTRIBUTE));
            // Sources that are equal after stripFragment share one key, so the later navPoint's
            // index replaces the earlier one.
            pathToIndex.put(path, currentIndex);
        }
        if (localName.equals(NAV_POINT_TAG)) {
            currentIndex++;
        }
    }
}
