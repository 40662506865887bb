/*
 * Reads an EPUB NCX table of contents and merges its entries into the key map of a VolumeInfo; the
 * constructor requires that map to exist already. Each navPoint becomes a chapter EPubItem pushed
 * on a stack, so the nearest open one receives the text title and content path, while entries
 * keeps the items in opening order. endDocument walks entries backwards, optionally numbering
 * them, and either updates the matching item in the key map or adds a new one.
 */
package com.mirivio.samsung.android.response;

import com.mirivio.samsung.android.model.EPubItem;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.reading.EPubDecryptKeysStringStorableHashmap;
import com.mirivio.samsung.android.reading.EPubParsingException;
import com.mirivio.samsung.android.util.EpubCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NcxHandler extends DefaultHandler {
	private static final String NAV_POINT_TAG = "navPoint";
	private static final String SRC_ATTR = "src";
	private static final String CONTENT_TAG = "content";
	private static final String TEXT_TAG = "text";
	
	private VolumeInfo epub;
	private StringBuffer textBuffer;
	private List<EPubItem> entries;
	private Stack<EPubItem> navStack;
	private String basePath;
	private boolean useIndexOrder;
	
	public NcxHandler(VolumeInfo epub, String basePath, boolean ignoreIndex) {
		entries = new ArrayList<EPubItem>();
		navStack = new Stack<EPubItem>();
		if (epub == null || epub.getKeys() == null)
			throw new EPubParsingException("No entries in epub object. OPF file must be parsed first.");
		this.epub = epub;
		
		// Index order applies only when not ignored and the book comes from the store. The key
		// map's rank sorting follows the same flag.
		useIndexOrder = !ignoreIndex && epub.getContentOrigin().isKobo();
		this.epub.getKeys().setSortByRank(useIndexOrder);
		
		this.basePath = basePath;
		textBuffer = new StringBuffer();
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		textBuffer.append(ch, start, length);
	}
	
	@Override
	public void endDocument() throws SAXException {
		EPubDecryptKeysStringStorableHashmap keys = epub.getKeys();
		// Walking backwards means that when two navPoints share a path, the earliest one is
		// applied last. With index order on and entries a, b, c where a and c point to the same
		// file, c is inserted first with order 3, then a overwrites its title and sets its order
		// to 1.
		for (int i = entries.size()-1; i >= 0; i--) {
			EPubItem item = entries.get(i);
			if (useIndexOrder)
				item.setNcxOrder(i+1);
			String fullPath = item.getFullPath();
			// A path that the cache manager reports as locked or missing gets the item's NCX order
			// appended, so the item is stored under a different key than the plain path.
			if (EpubCacheManager.getInstance().isLockedOrMissing(item.getFullPath())) {
				item.setFullPath(fullPath + item.getNcxOrder());
			}
			if (keys.containsKey(item.getFullPath())) {
				EPubItem existingItem = keys.get(item.getFullPath());
				existingItem.setFullPath(item.getFullPath());
				existingItem.setTitle(item.getTitle());
				existingItem.setNcxOrder(item.getNcxOrder());
				existingItem.setChapter(true);
			} else {
				keys.put(item.getFullPath(), item);
			}
		}
		epub.setKeys(keys);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals(TEXT_TAG)) {
			if (!navStack.isEmpty())
				navStack.peek().setTitle(textBuffer.toString());
		}
		if (localName.equals(NAV_POINT_TAG)) {
			navStack.pop();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Clearing on every start tag means a captured title holds only the text that follows the
		// last start tag.
		textBuffer.setLength(0);
		
		if (localName.equals(CONTENT_TAG)) {
			if (!navStack.isEmpty())
				navStack.peek().setFullPath(basePath + EpubCacheManager.getInstance().stripFragment(attributes.getValue(SRC_ATTR)));
		}
		if (localName.equals(NAV_POINT_TAG)) {
			EPubItem item = new EPubItem();
			item.setChapter(true);
			navStack.push(item);
			entries.add(item);
		}
	}
}
