/*
 * Identifies content by an id and a NavigationTarget and turns it into an image handler URL taken
 * from a StoreConfig.
 */
package com.mirivio.samsung.android.util;

import com.mirivio.samsung.android.config.StoreConfig;

public class ContentReference {

    private static final String CONTENT_ID_PARAM = "ContentID";
    private static final String IMAGE_ID_PARAM = "ImageID";
	
    private String contentId;
    private NavigationTarget type;	
    public static final String PLACEHOLDER_PREFIX = "AAAAAAAAAAAAAAAAAAAAAA";
	
	public ContentReference(String contentId, NavigationTarget type) {
		super();
		this.contentId = contentId;
		this.type = type;
	}

	public String getContentId() {
		return contentId;
	}
	
	/**
	 * Ids starting with PLACEHOLDER_PREFIX are sent as ContentID, with every occurrence of the
	 * prefix removed by replace; any other id, null included, is sent as ImageID. Type is the
	 * localized display name of the target.
	 */
	public String buildUrl(StoreConfig config) {
		
		String urlParam = IMAGE_ID_PARAM;
		String id = contentId;
		if (contentId != null && contentId.startsWith(PLACEHOLDER_PREFIX)) {
            urlParam = CONTENT_ID_PARAM;
            id = contentId.replace(PLACEHOLDER_PREFIX,"");
        }
        
		return config.getImageHandlerUrl() +
				"?"+urlParam+"=" + id +
				"&Type=" + getType().getDisplayName();
	}
		
	public NavigationTarget getType() {
		return type;
	}
	
	//Content ids starting with 'S-' are not treated as books
	public boolean isBook() {
	    return !contentId.startsWith("S-");
	}
}
