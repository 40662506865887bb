/*
 * Fills one VolumeInfo from the elements of a book record, driven by SAX-style calls that a caller
 * forwards. startElement resets the text buffer and raises one flag for the element, characters or
 * appendText add text, and endElement converts that text, writes it to the book and lowers the
 * flag. Elements inside an epub-info section go to EpubInfoHandler and those inside DownloadURLs
 * go to DownloadUrlHandler, and both write to the same book. Bookmark fields are held until
 * MobileContent closes, when they become the book's position.
 */
package com.mirivio.samsung.android.response;

import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.model.Bookmark;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.util.AppUtils;

import org.xml.sax.Attributes;

public class BookXmlHandler {
    /**
     * One flag per tracked element. startElement sets at most one of them, and endElement clears
     * the first set one it finds.
     */
    protected boolean inLastModified;
    protected boolean inTitle;
    protected boolean inImage;
    protected boolean inAverageRating;
    protected boolean inMonetization;
    protected boolean inAccessibility;
    protected boolean inPriceBeforeTax;
    protected boolean inAttribution;
    protected boolean inPublisher;
    protected boolean inCurrencyCode;
    protected boolean inIsBookmarked;
    protected boolean inEpubContentSource;
    protected boolean inAnchor;
    protected boolean inDateLastRead;
    protected boolean inDescription;
    protected boolean inContentUrl;
    
    /**
     * Holds the text since the latest start tag. It is replaced in startElement, not cleared.
     */
    private StringBuilder textBuffer = new StringBuilder();
    protected VolumeInfo book;
    /**
     * bookmarked, contentSource and anchor come from separate elements and are combined only when
     * MobileContent ends.
     */
    private boolean bookmarked;
    private String contentSource;
    private String anchor;
    
    private EpubInfoHandler epubInfoHandler;
    private DownloadUrlHandler downloadUrlHandler;
    
    public BookXmlHandler(VolumeInfo book) {
        this.book = book;
        epubInfoHandler = new EpubInfoHandler(book);
        downloadUrlHandler = new DownloadUrlHandler(book);
    }
    
    /**
     * Maps an average rating to whole stars. Below 1.0 gives 0, 1.0 up to 1.5 gives 1, and each
     * later band of width one adds a star, so 3.4 gives 3 and 4.5 or more gives 5. A null rating
     * throws NullPointerException on unboxing.
     */
    private int ratingToStars(Double rating) {
        return rating < 1.0 ? 0 : 
            rating < 1.5 ? 1 : 
                rating < 2.5 ? 2 : 
                    rating < 3.5 ? 3 : 
                        rating < 4.5 ? 4 : 5;
    }
    
    /**
     * Only the first matching branch runs, and the delegates are checked first. While an epub-info
     * or DownloadURLs section is open, every end tag goes to that handler and no book field below
     * is written.
     */
    public void endElement(String uri, String localName, String name) {
        if (epubInfoHandler.isInEpubInfo()) {
            epubInfoHandler.handleText(textBuffer);
            epubInfoHandler.endElement(uri, localName, name);
        } else if (downloadUrlHandler.isInDownloadUrls()) {
            downloadUrlHandler.handleText(textBuffer);
            downloadUrlHandler.endElement(uri, localName, name);
        } else if (inLastModified) {
            book.setLastModified(textBuffer.toString());
            inLastModified = false;
        } else if (inTitle) {
            book.setTitle(textBuffer.toString()); 
            inTitle = false;
        } else if (inDescription) {
            book.setDescription(textBuffer.toString());
            inDescription = false;
        } else if (inImage) {
            // the image id is taken from the start tag's attribute
            inImage = false;
        } else if (inAverageRating) {
            // Non-numeric text, including an empty element, throws NumberFormatException; a value
            // of 3.7 gives 4 stars.
            book.setAverageRating(ratingToStars(new Double(textBuffer.toString())));
            inAverageRating = false;
        } else if(inMonetization) {
            book.setMonetization(Integer.parseInt(textBuffer.toString()));
            inMonetization = false;
        } else if(inAccessibility) {
            book.setAccessibility(Integer.parseInt(textBuffer.toString()));
            inAccessibility = false;
        } else if (inCurrencyCode) {
            book.setCurrencyCode(textBuffer.toString());
            // Also stores the code in the SettingsImpl singleton, so the last currency parsed
            // becomes the shared value.
            SettingsImpl.getInstance().setCurrencyCodeHack(textBuffer.toString());
            inCurrencyCode = false;
        } else if (inPriceBeforeTax) {
            book.setPrice(Double.parseDouble(textBuffer.toString()));
            inPriceBeforeTax = false;
        } else if (inAttribution) {
            book.setAuthor(textBuffer.toString());
            inAttribution = false;
        } else if (inPublisher) {
                book.setPublisher(textBuffer.toString());
            inPublisher = false;
        } else if (inIsBookmarked) {
            bookmarked = Boolean.parseBoolean(textBuffer.toString());
            inIsBookmarked = false;
        } else if (inEpubContentSource) {
            contentSource = textBuffer.toString();
            inEpubContentSource = false;
        } else if (inAnchor) {
            anchor = textBuffer.toString();
            inAnchor = false;
        } else if (inDateLastRead) {
            book.setDateLastRead(AppUtils.parseGmtDateToMillis(textBuffer.toString()));
            inDateLastRead = false;
        } else if (inContentUrl) {
            book.setContentUrl(textBuffer.toString());
            inContentUrl = false;
        }
        // Checked after the chain on every end tag. The bookmark uses the latest EpubContentSource
        // and Anchor text, has position 0.0 and is marked as already sent.
        if (localName.equals("MobileContent")) {
            if (bookmarked) {
                Bookmark bookmark = new Bookmark(book.getId(), contentSource, anchor, 0.0);
                bookmark.setSentToServer(true);
                book.setPosition(bookmark);
            }
        }
    }

    /**
     * The delegates claim their sections first, so a tag nested inside them never raises this
     * handler's flags.
     */
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        textBuffer = new StringBuilder();
        if (epubInfoHandler.startElement(uri, localName, name)) {
            epubInfoHandler.handleAttributes(attributes);
        } else if (downloadUrlHandler.startElement(uri, localName, name)) {
            downloadUrlHandler.handleAttributes(attributes);
        } else if (localName.equals("MobileContent")) {
            // The id is set from this attribute, which makes it available to the Image branch and
            // to the bookmark built when this element ends.
            book.setId(attributes.getValue("ContentID"));
        } else if (localName.equals("LastModified")) {
            inLastModified = true;
        } else if (localName.equals("Title")) {
            inTitle = true;
        } else if (localName.equals("Description")) {
            inDescription = true;
        } else if (localName.equals("Image")) {
            // When the ID equals that fixed string, the book id is appended, so books sharing that
            // value still get different image ids.
            String imageID = attributes.getValue("ID");
            if ("AAAAAAAAAAAAAAAAAAAAAA".equals(imageID)) {
                imageID = imageID + book.getId();
            }
            book.setImageId(imageID);
            inImage = true;
        } else if (localName.equals("AverageRating")) {
            inAverageRating = true;
        } else if (localName.equals("IsBookmarked")) {
            inIsBookmarked = true;
        } else if (localName.equals("Monetization")) {
            inMonetization = true;
        } else if (localName.equals("Accessibility")) {
            inAccessibility = true;
        } else if (localName.equals("CurrencyCode")) {
            inCurrencyCode = true;
        } else if (localName.equals("PriceBeforeTax")) {
            inPriceBeforeTax = true;
        } else if (localName.equals("Attribution")) {
            inAttribution = true;
        } else if (localName.equals("Publisher")) {
            inPublisher = true;
        } else if (localName.equals("EpubContentSource")) {
            inEpubContentSource = true;
        } else if (localName.equals("Anchor")) {
            inAnchor = true;
        } else if (localName.equals("DateLastRead")) {
            inDateLastRead = true;
        } else if (localName.equals("ContentURL")) {
            inContentUrl = true;
        }
    }

    /**
     * Copies a builder the caller has already filled into the current buffer.
     */
    public void appendText(StringBuilder text) {
        characters(text.toString().toCharArray(), 0, text.length());
    }

    public void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
    }
}
