/*
 * Fills a book record from an OPF package document as a SAX parser walks it. startElement clears
 * the text buffer and sets section flags, characters collects text, and endElement stores the
 * buffered text into the field a flag selects, then clears that flag. Manifest items go into the
 * book's key map under basePath plus their href. Spine references then mark the matching items as
 * chapters in reading order. Identifier, description and cover are read only when parseMetadata is
 * set.
 */
package com.mirivio.samsung.android.util;

import com.mirivio.samsung.android.model.EPubItem;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.reading.EPubDecryptKeysStringStorableHashmap;
import com.mirivio.samsung.android.reading.EPubParsingException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OpfHandler extends DefaultHandler
{
    private static final String COVER_VALUE = "cover";
    private static final String TAG_PACKAGE = "package";
    private static final String ATTR_UNIQUE_IDENTIFIER = "unique-identifier";
    private static final String TAG_MANIFEST = "manifest";
    private static final String TAG_ITEM = "item";
    private static final String ATTR_ID = "id";
    private static final String ATTR_HREF = "href";
    private static final String TAG_SPINE = "spine";
    private static final String TAG_ITEMREF = "itemref";
    private static final String ATTR_IDREF = "idref";
    private static final String TAG_METADATA = "metadata";
    private static final String TAG_IDENTIFIER = "identifier";
    private static final String TAG_CREATOR = "creator";
    private static final String ATTR_ROLE = "role";
    private static final String ROLE_AUTHOR = "aut";
    private static final String TAG_TITLE = "title";
    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_META = "meta";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_CONTENT = "content";

    private VolumeInfo book;
    private EPubDecryptKeysStringStorableHashmap decryptKeys;
    private StringBuilder textBuffer;
    private boolean inManifest;
    private boolean inSpine;
    private boolean inMetadata;
    private boolean inCreator;
    private boolean inIdentifier;
    private boolean inDescription;
    private int spineIndex;
    private String basePath;
    private String uniqueIdentifierId;
    private String coverId;
    private boolean parseMetadata;

    /**
     * Rejects a null book or one whose type the cache manager does not accept. The book's existing
     * key map is reused, so entries from an earlier parse are updated in place; a new map is
     * attached only when none exists.
     */
    public OpfHandler(VolumeInfo book, String basePath, boolean parseMetadata) {
    	if (book == null || !EpubCacheManager.getInstance().isValidCacheLevel( book.getType())) { 
    		throw new EPubParsingException("EPubLevel invalid or not set");
    	}
        decryptKeys = book.getKeys();
        if (decryptKeys == null) {
            decryptKeys = new EPubDecryptKeysStringStorableHashmap();
            book.setKeys(decryptKeys);
        }
        this.book = book;
        this.basePath = basePath;
        this.parseMetadata = parseMetadata;
        this.spineIndex = 0;
        textBuffer = new StringBuilder();
    }

    /**
     * Matches the local name, ignoring any prefix, and returns the first match or null.
     */
    private String getAttributeValue(String localName, Attributes attributes)
    {
        for (int i = 0; i < attributes.getLength(); i++) {
            if (localName.equals(attributes.getLocalName(i))) {
                return attributes.getValue(i);
            }
        }
        return null;
    }

    /**
     * SAX may deliver one text node in several calls, so each piece is appended.
     */
    @Override
    public void characters(char[] buffer, int start, int length)
    {
        textBuffer.append(buffer, start, length);
    }

    /**
     * The first matching branch wins. A title is stored wherever it appears, and a later title or
     * author creator overwrites an earlier one.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        if (localName.equals(TAG_TITLE)) {
            book.setTitle(textBuffer.toString().trim());
        } else if (inCreator) {
            book.setAuthor(textBuffer.toString().trim());
            inCreator = false;
        } else if (inManifest && localName.equals(TAG_MANIFEST)) {
            inManifest = false;
        } else if (inSpine && localName.equals(TAG_SPINE)) {
            inSpine = false;
        } else if (inMetadata && localName.equals(TAG_METADATA)) {
            inMetadata = false;
        } else if (parseMetadata && inIdentifier) {
            book.setSideLoadedUniqueId(textBuffer.toString().trim());
            inIdentifier = false;
        } else if (parseMetadata && inDescription) {
            book.setDescription(textBuffer.toString().trim());
            inDescription = false;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // Reset on every start tag, so the buffer holds only the text after the latest opening
        // tag; this is correct for leaf elements.
        textBuffer.setLength(0);

        if (localName.equals(TAG_MANIFEST)) {
            inManifest = true;
        } else if (localName.equals(TAG_SPINE)) {
            inSpine = true;
        } else if (localName.equals(TAG_METADATA)) {
            inMetadata = true;
        } else if (localName.equals(TAG_CREATOR)) {
            String role = attributes.getValue(ATTR_ROLE);
            if (role == null) {
                // the attribute may carry a namespace prefix, so look it up by local name
                role = getAttributeValue(ATTR_ROLE, attributes);
            }
            // Only a creator whose role is exactly "aut" becomes the author; a creator with no
            // role is ignored.
            if (role != null && role.equals(ROLE_AUTHOR)) {
                inCreator = true;
            }
        } else if (inMetadata) {
            if (localName.equals(TAG_META)) {
                String name = attributes.getValue(ATTR_NAME);
                // The name is matched case-insensitively. This meta must come before the manifest
                // for the cover item to be recognised there.
                if ((name != null) && (name.toLowerCase().equals(COVER_VALUE))) {
                	if (parseMetadata) {
                		coverId = attributes.getValue(ATTR_CONTENT);
                	}
                }
            } else if (localName.equals(TAG_IDENTIFIER)) {
                String idStr = attributes.getValue(ATTR_ID);
                // Only the identifier named by the package's unique-identifier attribute is kept.
                // If the package lacks that attribute, no identifier matches.
                if (idStr != null && idStr.equals(uniqueIdentifierId)) {
                    inIdentifier = true;
                }
            } else if (localName.equals(TAG_DESCRIPTION)) {
                inDescription = true;
            }
        } else if (inManifest && localName.equals(TAG_ITEM)) {
            String filePath = attributes.getValue(ATTR_HREF);
            if (filePath != null) {
                // An href that strips to nothing is skipped. An existing entry for the same path
                // is updated instead of replaced.
                filePath = EpubCacheManager.getInstance().stripFragment(filePath);
                if (filePath.length() > 0) {
                    filePath = basePath + filePath;
                    EPubItem item = decryptKeys.get(filePath);
                    if (item == null) {
                        item = new EPubItem();
                        decryptKeys.put(filePath, item);
                    }
                    item.setFullPath(filePath);

                    String opfId = attributes.getValue(ATTR_ID);
                    if (opfId != null) {
                    	if (parseMetadata && opfId.equals(coverId)) {
                        	book.setPublisher(filePath);
                    	}
                        item.setOpfId(opfId);
                        // The manifest id also serves as the item's title.
                        item.setTitle(opfId);
                    }
                }
            }
        } else if (inSpine && localName.equals(TAG_ITEMREF)) {
            String idref = attributes.getValue(ATTR_IDREF);
            if (idref != null) {
                // Every item is scanned for each itemref. spineIndex advances only on a match, so
                // ids missing from the manifest leave no gap: itemrefs a, b, c with b missing give
                // a order 0 and c order 1.
                for (EPubItem item : decryptKeys.values()) {
                    if (item.getOpfId() != null && item.getOpfId().equals(idref)) {
                        item.setChapter(true);
                        item.setOpfOrder(spineIndex);
                        spineIndex++;
                    }
                }
            }
        } else if (localName.equals(TAG_PACKAGE)) {
            // Set at the root element, before any identifier appears, which the identifier check
            // relies on.
            uniqueIdentifierId = attributes.getValue(ATTR_UNIQUE_IDENTIFIER);
        }
    }
}
