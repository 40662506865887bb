/*
 * Parses a content listing response of nested Tab elements and book entries. Tabs form a tree of
 * BrowseTab objects linked through their parents, with currentTab as the open tab and rootTab as
 * the first one opened; boolean flags track which child element's text is being read. Each
 * MobileContent of type MobileBook or MobileVolume is streamed, tags and text, into a fresh
 * BookXmlHandler. The resulting VolumeInfo goes to the repository, the request's future and the
 * current tab, as syncOptions allows.
 */
package com.mirivio.samsung.android.response;

import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.LoadRequest;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class ContentListHandler extends BaseResponseHandler {	
	protected BrowseTab rootTab;
	protected BrowseTab currentTab;
	
	private BookXmlHandler contentParser;
	private boolean inMobileContent;
	private boolean inTotalResults;
	private boolean inTab;
	private boolean inName;
	private boolean inDisplayTitle;
	private boolean inImageId;
	private boolean inIsDefault;
	private boolean inMaxSize;
	private boolean inUpdateFrequency;
	private boolean inNumToDownload;
	private boolean inContentPushed;	
	
	private LoadRequest syncOptions;

	public ContentListHandler() {
		super();
		syncOptions = new LoadRequest();
	}
	
	public ContentListHandler(LoadRequest syncOptions) {
		super();
		this.syncOptions = syncOptions;
	}
	
	@Override
	protected void handleText() {
		super.handleText();
		String s = textBuffer.toString();
		// Empty text is dropped before any flag is checked, so an empty element changes nothing.
		if (s.length() == 0)
			return;
		
		// Book content takes priority: while inside MobileContent, all non-empty text goes to the
		// book parser, whatever tab flags are set.
		if (inMobileContent) {			
			contentParser.appendText(textBuffer);
		} else if (inTotalResults) { 
			int totalResults = Integer.parseInt(s);
			if (currentTab != null)
				currentTab.setTotalResults(totalResults);
		} else if (inTab) {
			if (inName)				
				currentTab.setName(s);
			else if (inDisplayTitle)
				currentTab.setDisplayTitle(s);
			else if (inImageId)
				currentTab.setId(s);				
			else if (inIsDefault)
				currentTab.setDefault(Boolean.parseBoolean(s));
			else if (inMaxSize)
				currentTab.setMaxSize(Integer.parseInt(s));
			else if (inUpdateFrequency)
				currentTab.setUpdateFrequencyInterval(Integer.parseInt(s));
			else if (inNumToDownload)
				currentTab.setNumToDownload(Integer.parseInt(s));
			else if (inContentPushed)
				currentTab.setContentPushedByUser(Boolean.parseBoolean(s));
			else if (inTotalResults)
				currentTab.setTotalResults(Integer.parseInt(s));
		}
	}
  
	@Override
	protected void endTag(String uri, String localName, String qName)
						  throws SAXException {
		super.endTag(uri, localName, qName);
    
		// The end tag reaches the book parser before the MobileContent check below, so the parser
		// also sees its own closing MobileContent tag.
		if (inMobileContent) {
			contentParser.endElement(uri, localName, qName);
		}
		
		if (localName.equals("MobileContent")) {
      
			if (inMobileContent) {
				VolumeInfo book = contentParser.book;				
				// When the load is cancelled, the book is neither stored, published nor added to a
				// tab, but inMobileContent is still cleared.
				if (!syncOptions.isCancelled()) {
					
					if (syncOptions.local) {
						ContentRepository.getInstance().updateEntry(book);
					}
					if (syncOptions.future != null) {
						syncOptions.future.publish(book);
					}
					if (currentTab != null) {
						currentTab.addContent(contentParser.book);
					}
				}
				inMobileContent = false;
			}
		} else if (localName.equals("Tab")) {
			// A closing tab is published only if it is a direct child of rootTab.
			if (syncOptions.future != null && currentTab != null &&
				currentTab.getParent() == rootTab) {
				syncOptions.future.publish(currentTab);
			}
			// Trace for Tab A containing Tab B: closing B moves currentTab back to A, and closing
			// A leaves currentTab on A and clears inTab. After that, text is no longer applied to
			// a tab.
			if (currentTab == rootTab) {
				inTab = false;
			} else if (currentTab != null) {
				currentTab = currentTab.getParent();
			}
		} else if (localName.equals("Name")) {
			inName = false;
		} else if (localName.equals("DisplayTitle")) {
			inDisplayTitle = false;
		} else if (localName.equals("ImageID")) {
			inImageId = false;
		} else if (localName.equals("IsDefault")) {
			inIsDefault = false;
		} else if (localName.equals("MaxSize")) {
			inMaxSize = false;
		} else if (localName.equals("UpdateFrequencyMin")) {
			inUpdateFrequency = false;
		} else if (localName.equals("NumToDownload")) {
			inNumToDownload = false;
		} else if (localName.equals("IsContentPushedByUser")) {
			inContentPushed = false;
		} else if (localName.equals("TotalResults")) {
			inTotalResults = false;
		}
	}
  
	@Override
	protected void startTag(String uri, String localName,
							String qName, Attributes attrs)
							throws SAXException {
		super.startTag(uri, localName, qName, attrs);
		if (localName.equals("MobileContent")) {
			// A MobileContent starts a new book parser only when its type attribute is MobileBook
			// or MobileVolume; otherwise inMobileContent is left unchanged.
			for (int i = 0; i < attrs.getLength(); i++) {
				String typeval = attrs.getValue(i);
				if (attrs.getLocalName(i).equals("type") &&
					(typeval.equals("MobileBook") ||
					 typeval.equals("MobileVolume"))) {
						
					inMobileContent = true;
					contentParser = new BookXmlHandler(new VolumeInfo());
				}
			}
		}
		// While inside a book, start tags go only to the book parser, so Name, TotalResults and
		// similar elements within it never set the tab flags.
		if (inMobileContent) {			
			contentParser.startElement(uri, localName, qName, attrs);
		} else if (localName.equals("Tab")) {
			inTab = true;
			// The new tab's parent is the current tab. The first tab opened, while currentTab is
			// still null, becomes rootTab.
			BrowseTab tab = new BrowseTab(currentTab);
			if (currentTab == null) {
				rootTab = tab;
			}
			currentTab = tab;
			currentTab.setName(attrs.getValue("TabID"));
			if (attrs.getValue("BrowseTabType") != null) {
				currentTab.setBrowseTabType(Integer.parseInt(attrs.getValue("BrowseTabType")));
			}
			if (attrs.getValue("TabType") != null) {
				currentTab.setTabType(Integer.parseInt(attrs.getValue("TabType")));	
			}
        } else if (localName.equals("TotalResults")) {
          inTotalResults = true;
		} else if (localName.equals("Name")) {
			inName = true;
		} else if (localName.equals("DisplayTitle")) {
			inDisplayTitle = true;
		} else if (localName.equals("ImageID")) {
			inImageId = true;
		} else if (localName.equals("IsDefault")) {
			inIsDefault = true;
		} else if (localName.equals("MaxSize")) {
			inMaxSize = true;
		} else if (localName.equals("UpdateFrequencyMin")) {
			inUpdateFrequency = true;
		} else if (localName.equals("NumToDownload")) {
			inNumToDownload = true;
		} else if (localName.equals("IsContentPushedByUser")) {
			inContentPushed = true;
        }
	}
}
