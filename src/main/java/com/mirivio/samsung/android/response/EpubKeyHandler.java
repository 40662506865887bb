/*
 * SAX handler for a book response that carries per-file decryption keys along with the book's
 * metadata. Each EpubContentKey block yields a ContentPath and a Key, which are stored in the
 * book's key map under the book's cache directory followed by that path. The other elements fill
 * the VolumeInfo much as BookXmlHandler does, with the same delegation to EpubInfoHandler and
 * DownloadUrlHandler, and everything inside a ShortCovers element is skipped. The result is true
 * only when the document ended normally and no error entries were collected.
 */
package com.mirivio.samsung.android.response;

import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.model.Bookmark;
import com.mirivio.samsung.android.model.EPubItem;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.reading.EPubDecryptKeysStringStorableHashmap;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.util.EpubCacheManager;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EpubKeyHandler extends BaseResponseHandler implements ResultHandler<Boolean> {
    private boolean inEpubContentKey;
    private boolean inContentPath;
    private boolean inKey;
    private String contentPath;
    private String key;
    private VolumeInfo book;
    private EPubDecryptKeysStringStorableHashmap decryptKeys;
    private String keyPrefix;
    /**
     * Set only in endDocument, so a parse that stops early leaves the result false.
     */
    private boolean endReached = false;
    /**
     * bookmarked, contentSource and anchor are combined when a Bookmark element ends.
     */
    private boolean bookmarked;
    private String contentSource;
    private String anchor;
    private boolean inContentUrl;
    private boolean inAnchor;
    private boolean inEpubContentSource;
    private boolean inIsBookmarked;
    private boolean inTitle;
    private boolean inAttribution;
    private boolean inImageId;
    private boolean inPublisher;
    private boolean inPriceBeforeTax;
    private boolean inCurrencyCode;
    private boolean inAverageRating;
    private boolean inMonetization;
    private boolean inDescription;
    private boolean inAccessibility;
    /**
     * Raised between the ShortCovers start and end tags. While it is set, the overrides ignore
     * every element, and only the base class's error tracking still runs.
     */
    private boolean inShortCovers;
    private boolean inDateLastRead;
    private boolean inLastModified;
    
    private EpubInfoHandler epubInfoHandler;
    private DownloadUrlHandler downloadUrlHandler;
    
    /**
     * Uses the same star bands as BookXmlHandler, so 2.4 gives 2 and 2.5 gives 3.
     */
    private int ratingToStars(Double rating) {
        return rating < 1.0 ? 0 : 
            rating < 1.5 ? 1 : 
                rating < 2.5 ? 2 : 
                    rating < 3.5 ? 3 : 
                        rating < 4.5 ? 4 : 5;
    }

    private static final String EPUB_CONTENT_KEY_TAG = "EpubContentKey";
    private static final String CONTENT_PATH_TAG = "ContentPath";
    private static final String KEY_TAG = "Key";

    /**
     * Reuses the book's existing key map, or creates one and attaches it to the book, so keys
     * stored during parsing are reachable from the book. The book id must already be set, because
     * it selects the cache directory that prefixes every key path.
     */
    public EpubKeyHandler(VolumeInfo book) {
        decryptKeys = book.getKeys();
        if (decryptKeys == null) {
            decryptKeys = new EPubDecryptKeysStringStorableHashmap();
            book.setKeys(decryptKeys);
        }
        this.book = book;
        keyPrefix = EpubCacheManager.getInstance().getCacheDir(book.getId(), 3);
        epubInfoHandler = new EpubInfoHandler(book);
        downloadUrlHandler = new DownloadUrlHandler(book);
    }

    @Override
    protected void handleText() {
        // Runs first so that text inside error elements still reaches the ErrorCollector.
        super.handleText();
        if (!inShortCovers) {
            // Key-block text takes priority over the delegates and the metadata. A ContentPath or
            // Key outside an EpubContentKey block matches no branch and is not captured.
            if (inEpubContentKey) {
                if (inContentPath) {
                    contentPath = textBuffer.toString();
                    inContentPath = false;
                } else if (inKey) {
                    key = textBuffer.toString();
                    inKey = false;
                }
            } else if (epubInfoHandler.isInEpubInfo()) {
                epubInfoHandler.handleText(textBuffer);
            } else if (downloadUrlHandler.isInDownloadUrls()) {
                downloadUrlHandler.handleText(textBuffer);
            } else if(inAccessibility) {
                book.setAccessibility(Integer.parseInt(textBuffer.toString()));
                inAccessibility = false;
            } else if (inDescription) {
                book.setDescription(textBuffer.toString());
                inDescription = false;
            } else if(inMonetization) {
                book.setMonetization(Integer.parseInt(textBuffer.toString()));
                inMonetization = false;
            } else if (inAverageRating) {
                book.setAverageRating(ratingToStars(new Double(textBuffer.toString())));
                inAverageRating = false;
            } else if (inCurrencyCode) {
                book.setCurrencyCode(textBuffer.toString());
                SettingsImpl.getInstance().setCurrencyCodeHack(textBuffer.toString());
                inCurrencyCode = false;
            } else if (inPriceBeforeTax) {
                book.setPrice(Double.parseDouble(textBuffer.toString()));
                inPriceBeforeTax = false;
            } else if (inPublisher) {
                book.setPublisher(textBuffer.toString());
                inPublisher = false;
            } else if (inImageId) {
                // Here the image id is the element's text, while BookXmlHandler reads an Image
                // attribute. The same fixed value gets the book id appended.
                String imageID = textBuffer.toString();
                if ("AAAAAAAAAAAAAAAAAAAAAA".equals(imageID)) {
                    imageID = imageID + book.getId();
                }
                book.setImageId(imageID);
                inImageId = false;
            } else if (inTitle) {
                book.setTitle(textBuffer.toString());
                inTitle = false;
            } else if (inAttribution) {
                book.setAuthor(textBuffer.toString());
                inAttribution = false;
            } else if (inDateLastRead) {
                book.setDateLastRead(AppUtils.parseGmtDateToMillis(textBuffer.toString()));
                inDateLastRead = false;
            } else if (inIsBookmarked) {
                bookmarked = Boolean.parseBoolean(textBuffer.toString());
                inIsBookmarked = false;
            } else if (inEpubContentSource) {
                contentSource = textBuffer.toString();
                inEpubContentSource = false;
            } else if (inAnchor) {
                anchor = textBuffer.toString();
                inAnchor = false;
            } else if (inContentUrl) {
                book.setContentUrl(textBuffer.toString());
                inContentUrl = false;
            } else if (inLastModified) {
                book.setLastModified(textBuffer.toString());
                inLastModified = false;
            }
        }
    }
    
    @Override
    protected void endTag(String uri, String localName, String name) throws SAXException {
        // super.endTag runs first so that error tags are closed even inside ShortCovers.
        super.endTag(uri, localName, name);
        if (localName.equals("ShortCovers")) {
            inShortCovers = false;
            return;
        } else if (inShortCovers) {
            return;
        } else if (epubInfoHandler.isInEpubInfo()) {
            epubInfoHandler.endElement(uri, localName, name);
        } else if (downloadUrlHandler.isInDownloadUrls()) {
            downloadUrlHandler.endElement(uri, localName, name);
        }
        // The else branch runs only when EpubContentKey ends with neither inner flag still set,
        // which holds once handleText has consumed the ContentPath and Key text. Every other end
        // tag, including Bookmark, takes the first branch.
        if (inContentPath || inKey || !localName.equals(EPUB_CONTENT_KEY_TAG)) {
            if (localName.equals("Bookmark")) {
                if (bookmarked) {
                    Bookmark bookmark = new Bookmark(book.getId(), contentSource, anchor, 0.0);
                    bookmark.setSentToServer(true);
                    book.setPosition(bookmark);
                }
            }
        } else {
            // Cleared before the store, so the block is closed even when the path or key is
            // missing.
            inEpubContentKey = false;
            // With ContentPath text/ch1.html and Key text k, the entry stored is keyPrefix +
            // text/ch1.html with decrypt key k, and an existing entry for that path only has its
            // key replaced. If either value is missing nothing is stored, and both are cleared
            // only after a store.
            if (contentPath != null && key != null) {
                String fullPath = keyPrefix + contentPath;
                EPubItem epubItem = decryptKeys.get(fullPath);
                if (epubItem == null) {
                    epubItem = new EPubItem();
                    epubItem.setFullPath(fullPath);
                    decryptKeys.put(fullPath, epubItem);
                }
                epubItem.setDecryptKey(key);
                contentPath = null;
                key = null;
            }
        }
    }

    @Override
    protected void startTag(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // Calling super first keeps the error flags current before the ShortCovers check can
        // return early.
        super.startTag(uri, localName, name, attributes);
        if (localName.equals("ShortCovers")) {
            inShortCovers = true;
            return;
        } else if (inShortCovers) {
            return;
        }
        // The key-block tags are checked before the delegates, so ContentPath and Key are claimed
        // here even inside an epub-info or DownloadURLs section.
        if (localName.equals(EPUB_CONTENT_KEY_TAG)) {
            inEpubContentKey = true;
        } else if (localName.equals(CONTENT_PATH_TAG)) {
            inContentPath = true;
        } else if (localName.equals(KEY_TAG)) {
            inKey = true;
        } else if (epubInfoHandler.startElement(uri, localName, name)) {
            epubInfoHandler.handleAttributes(attributes);
        } else if (downloadUrlHandler.startElement(uri, localName, name)) {
            downloadUrlHandler.handleAttributes(attributes);
        } else if (localName.equals("Accessibility")) {
            inAccessibility = true;
        } else if (localName.equals("Description")) {
            inDescription = true;
        } else if (localName.equals("Monetization")) {
            inMonetization = true;
        } else if (localName.equals("AverageRating")) {
            inAverageRating = true;
        } else if (localName.equals("CurrencyCode")) {
            inCurrencyCode = true;
        } else if (localName.equals("PriceBeforeTax")) {
            inPriceBeforeTax = true;
        } else if (localName.equals("ImageID")) {
            inImageId = true;
        } else if (localName.equals("Publisher")) {
            inPublisher = true;
        } else if (localName.equals("Title")) {
            inTitle = true;
        } else if (localName.equals("Attribution")) {
            inAttribution = true;
        } else if (localName.equals("DateLastRead")) {
            inDateLastRead = true;
        } else if (localName.equals("IsBookmarked")) {
            inIsBookmarked = true;
        } else if (localName.equals("EpubContentSource")) {
            inEpubContentSource = true;
        } else if (localName.equals("Anchor")) {
            inAnchor = true;
        } else if (localName.equals("ContentURL")) {
            inContentUrl = true;
        } else if (localName.equals("LastModified")) {
            inLastModified = true;
        }
    }

    @Override
    public Boolean getResult() {
        // A response that parses to the end but contains one Error element returns false.
        return endReached && !getErrorCollector().hasEntries();
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        endReached = true;
    }
}
