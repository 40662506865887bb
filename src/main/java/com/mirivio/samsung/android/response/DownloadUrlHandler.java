/*
 * Tracks whether parsing is inside a DownloadURLs section and inside a DownloadURL entry within
 * it, and keeps each entry's attributes until its text arrives. On a start tag, callers invoke
 * startElement and then handleAttributes; on an end tag, they invoke handleText and then
 * endElement. This order keeps the entry flag set while its text is written.
 */
package com.mirivio.samsung.android.response;

import com.mirivio.samsung.android.model.ContentOrigin;
import com.mirivio.samsung.android.model.VolumeInfo;

import org.xml.sax.Attributes;

/**
 * Picks out an Internet Archive download from the DownloadURLs section and puts it in the book's
 * full slot.
 */
public class DownloadUrlHandler {
    private boolean inDownloadUrl;
    private boolean inDownloadUrls;
    private String type;
    private String drm;
    private int size;
    private String platform;
    private VolumeInfo book;
    
    private static final String DOWNLOAD_URLS_TAG = "DownloadURLs";
    private static final String TYPE_INTERNET_ARCHIVE = "5";
    private static final String PLATFORM_NONE = "0";
    private static final String DRM_NONE = "0";
    private static final String PDF_URL_TYPE = "0";
    private static final String DOWNLOAD_URL_TAG = "DownloadURL";
    private static final String DRM_TAG = "DRM";
    private static final String TYPE_TAG = "Type";
    private static final String SIZE_TAG = "Size";
    private static final String PLATFORM_TAG = "Platform";

    public DownloadUrlHandler(VolumeInfo book) {
        this.book = book;
    }
    /**
     * True only for type "5" with DRM "0" and platform "4" or "0". A missing attribute is null and
     * does not match.
     */
    private boolean isInternetArchiveFile() {
        return  TYPE_INTERNET_ARCHIVE.equals(type) && DRM_NONE.equals(drm)
            && ("4".equals(platform) || PLATFORM_NONE.equals(platform));
    } 
    
    public void handleText(StringBuilder textBuffer) {
        if (inDownloadUrl && isInternetArchiveFile()) {
            // Each matching entry overwrites the full slot, so the last match in the section wins.
            book.getFullSlot().setLocation(textBuffer.toString());
            book.getFullSlot().setSize(size);
            book.setContentOrigin(ContentOrigin.INTERNET_ARCHIVE);
        }
    }

    public void handleAttributes(Attributes attributes) {
        if (inDownloadUrl) {
            type = attributes.getValue(TYPE_TAG);
            drm = attributes.getValue(DRM_TAG);
            // A missing or non-numeric Size attribute throws NumberFormatException.
            size = Integer.parseInt(attributes.getValue(SIZE_TAG));
            platform = attributes.getValue(PLATFORM_TAG);
        }

    }
    
    public boolean isInDownloadUrls() {
        return inDownloadUrls;
    }

    /**
     * Returns true for the DownloadURLs tag and for every tag inside it, which tells the caller to
     * route that element here.
     */
    public boolean startElement(String uri, String localName, String name) {
        if (localName.equals(DOWNLOAD_URLS_TAG)) {
            inDownloadUrls = true;
        } else if (inDownloadUrls && localName.equals(DOWNLOAD_URL_TAG)) {
            inDownloadUrl = true;
        }
        return inDownloadUrls;
    }

    public void endElement(String uri, String localName, String name) {
        if (localName.equals(DOWNLOAD_URL_TAG)) {
            inDownloadUrl = false;
        } else if (localName.equals(DOWNLOAD_URLS_TAG)){
            inDownloadUrls = false;
        }
    }
}
