/*
 * Parses a store configuration response into a StoreConfig. Tab elements are handled by the
 * inherited ContentListHandler logic, which each override here calls first. This class adds flags
 * for four text elements and reads Parameter attributes as key-value settings. getResult refuses
 * the parse if the error collector holds any entries; otherwise it attaches the root tab's
 * children as the config's tabs.
 */
package com.mirivio.samsung.android.response;

import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.config.StoreConfig;
import com.mirivio.samsung.android.data.ImportException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ConfigHandler extends ContentListHandler implements ResultHandler<StoreConfig> {	
	private boolean inBillingInfo;
	private boolean inCurrency;
	private boolean inAppSupportStatus;
	private boolean inUpdateUrl;
	public StoreConfig config;
	
	/**
	 * This rootTab is only a placeholder. The first Tab start tag replaces it, because currentTab
	 * is still null at that point; if the response has no Tab elements, getResult sees this empty
	 * tab's children.
	 */
	public ConfigHandler() {
		rootTab = new BrowseTab();
		config = new StoreConfig();
	}
		
	@Override
	protected void handleText() {
		super.handleText();
		if (inBillingInfo) {
			boolean hasBillingInfo = Boolean.parseBoolean(textBuffer.toString());
			config.setHasBillingInfo(hasBillingInfo);
		} else if (inCurrency) {
			config.setCurrency(textBuffer.toString());
		} else if (inAppSupportStatus) {
			// Integer.parseInt throws NumberFormatException if the ApplicationSupportStatus text
			// is not a plain integer. Boolean.parseBoolean above yields false for anything but
			// "true", in any letter case.
			int version = Integer.parseInt(textBuffer.toString());
			config.setVersion(version);
		} else if (inUpdateUrl) {
			config.setUpdateUrl(textBuffer.toString());
		}
		
	}

	@Override
	protected void endTag(String uri, String localName, String qName)
			throws SAXException {
		super.endTag(uri, localName, qName);
		if (localName.equals("HasBillingInfo")) {
			inBillingInfo = false;
		} else if (localName.equals("Currency")) {
			inCurrency = false;
		} else if (localName.equals("ApplicationSupportStatus")) {
			inAppSupportStatus = false;
		} else if (localName.equals("UpdateURL")) {
			inUpdateUrl = false;
		}
	}


	@Override
	protected void startTag(String uri, String localName, String qName,
			Attributes attrs) throws SAXException {
			
		super.startTag(uri, localName, qName, attrs);
		
		if (localName.equals("Parameter")) {
	        // Key must be present, since key.equals is called on it directly. Value may be null
	        // and is stored as given, and unknown keys are ignored.
	        final String key = attrs.getValue("Key");
	        final String value = attrs.getValue("Value");
	        
	        if (key.equals("ContactUsURL"))
	        	config.setContactUsUrl(value);
	        else if (key.equals("EulaURL"))
	        	config.setEulaUrl(value);
	        else if (key.equals("ImageHandlerURL"))
	        	config.setImageHandlerUrl(value);
	        else if (key.equals("PartnerProxyHandlerURL"))
	        	config.setPartnerProxyUrl(value);
	        else if (key.equals("PasswordRetrievalURL"))
	        	config.setPasswordRetrievalUrl(value);
	        else if (key.equals("PurchaseURL"))
	        	config.setPurchaseUrl(value);
	        else if (key.equals("RegistrationPageURL"))
	        	config.setRegistrationPageUrl(value);
	        else if (key.equals("ThankYouURL"))
	        	config.setThankYouUrl(value);
	        else if (key.equals("Version"))
	        	config.setAppSupportStatus(value);
	        else if (key.equals("WebsiteURL"))
	        	config.setWebsiteUrl(value);
	        else if (key.equals("WebstoreProxyURL"))
	        	config.setWebstoreProxyUrl(value);
	        else if (key.equals("WebstoreURL"))
	        	config.setWebstoreUrl(value);
	       
	        
	    } else if (localName.equals("HasBillingInfo")) {
			inBillingInfo = true;
		} else if (localName.equals("Currency")) {
			inCurrency = true;
		} else if (localName.equals("ApplicationSupportStatus")) {
			inAppSupportStatus = true;
		} else if (localName.equals("UpdateURL")) {
			inUpdateUrl = true;
		}	  
		
	}
	
	@Override
	public StoreConfig getResult() {
		// Any collected error fails the whole result with ImportException, even when some fields
		// were parsed.
		if (getErrorCollector().entryCount() > 0) {
			throw new ImportException("Error in configuration");
		}
		config.setTabs(rootTab.getChildren());
		return config;
	}	
}
