/*
 * Reads the epub entries of an EpubInfo or EpubList section into the book's TOC, sample and full
 * slots. Within an entry, the EpubType text chooses the slot, and later EpubSize and DownloadURL
 * text set that slot's size and location. Callers check isInEpubInfo before DownloadUrlHandler, so
 * DownloadURL elements inside this section are handled here.
 */
package com.mirivio.samsung.android.response;

import com.mirivio.samsung.android.model.VolumeInfo;

import org.xml.sax.Attributes;

public class EpubInfoHandler {
    private boolean inEpubTypeTag;
    private boolean inDownloadUrlTag;
    private boolean inEpubInfo;
    private boolean inEpubSizeTag;
    /**
     * Null until the first EpubType is read, and kept across entries. A size or URL that arrives
     * before any EpubType throws NullPointerException, and an entry with an unrecognised type
     * writes into the previous entry's slot.
     */
    private String epubType;
    private VolumeInfo book;
    
    private static final String EPUB_LIST_TAG = "EpubList";
    private static final String EPUB_SIZE_TAG = "EpubSize";
    private static final String DOWNLOAD_URL_TAG = "DownloadURL";
    private static final String EPUB_TYPE_TAG = "EpubType";
    private static final String EPUB_INFO_TAG = "EpubInfo";

    public EpubInfoHandler(VolumeInfo book) {
        this.book = book;
    }
    
    /**
     * Flags are checked in the order size, URL, type, and only one branch runs per call.
     */
    public void handleText(StringBuilder textBuffer) {
        if (inEpubSizeTag) {
            if (epubType.equals("TOCEpubURL")){
                // The size text is stored in the slot through setSize. A value that is not
                // numeric throws NumberFormatException.
                book.getTocSlot().setSize(Integer.parseInt(textBuffer.toString()));
            } else if (epubType.equals("SampleEpubURL")) {
                book.getSampleSlot().setSize(Integer.parseInt(textBuffer.toString()));
            } else if (epubType.equals("FullEpubURL")) {
                book.getFullSlot().setSize(Integer.parseInt(textBuffer.toString()));
            }   
        } else if (inDownloadUrlTag) {
            if (epubType.equals("TOCEpubURL")){
                book.getTocSlot().setLocation(textBuffer.toString());
            } else if (epubType.equals("SampleEpubURL")) {
                book.getSampleSlot().setLocation(textBuffer.toString());
            } else if (epubType.equals("FullEpubURL")) {
                book.getFullSlot().setLocation(textBuffer.toString());
            }
        } else if (inEpubTypeTag) {
            // Type 4 maps to the TOC slot, 3 to the sample slot and 1 to the full slot. Any other
            // value leaves epubType unchanged.
            if (textBuffer.toString().equals("3")) {
                epubType = "SampleEpubURL";
            } else if (textBuffer.toString().equals("1")) {
                epubType = "FullEpubURL";
            } else if (textBuffer.toString().equals("4")) {
                epubType = "TOCEpubURL";
            }
        }
    }

    /**
     * Reads no attributes. Callers still call it after startElement, as they do with
     * DownloadUrlHandler.
     */
    public void handleAttributes(Attributes attributes) {
        
    }
    
    public boolean isInEpubInfo() {
        return inEpubInfo;
    }

    /**
     * Returns true for the section tag and for any tag inside it. Inner flags are raised only once
     * the section is open.
     */
    public boolean startElement(String uri, String localName, String name) {
        if (localName.equals(EPUB_INFO_TAG) || localName.equals(EPUB_LIST_TAG)) {
            inEpubInfo = true;
        } else if (inEpubInfo) {
            if (localName.equals(EPUB_SIZE_TAG)) {
                inEpubSizeTag = true;
            } else if (localName.equals(DOWNLOAD_URL_TAG)) {
                inDownloadUrlTag = true;
            } else if (localName.equals(EPUB_TYPE_TAG)) {
                inEpubTypeTag = true;
            }
        }
        return inEpubInfo;
    }

    /**
     * Each leaf flag is cleared by its own end tag, and the section flag is cleared by the end of
     * either section tag.
     */
    public void endElement(String uri, String localName, String name) {
        if (localName.equals(EPUB_SIZE_TAG)) {
            inEpubSizeTag = false;
        } else if (localName.equals(DOWNLOAD_URL_TAG)) {
            inDownloadUrlTag = false;
        } else if (localName.equals(EPUB_TYPE_TAG)) {
            inEpubTypeTag = false;
        } else if (localName.equals(EPUB_INFO_TAG) || localName.equals(EPUB_LIST_TAG)){
            inEpubInfo = false;
        }
    }
}
