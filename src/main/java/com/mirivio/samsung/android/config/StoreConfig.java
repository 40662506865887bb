/*
 * Holds store-wide configuration: a list of browse tabs, a version number, a billing flag and a
 * set of service URLs and strings, each read and written through plain accessors. It can be built
 * empty, with an empty tab list, or from SharedPreferences, which fills the billing flag and
 * thirteen string values and leaves everything else at its default. The website and thank-you URLs
 * go through extra field accessors, so setWebsiteUrl and setWebsiteUrlField write the same field,
 * as do setThankYouUrl and setThankYouUrlField.
 */
package com.mirivio.samsung.android.config;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class StoreConfig {

	/**
	 * Key names for configuration values; the SharedPreferences constructor reads fourteen of
	 * them, each with its own fallback.
	 */
	public static final String NAME_KEY = "Name";
	public static final String DISPLAY_TITLE_KEY = "DisplayTitle";
	public static final String IMAGE_ID_KEY = "ImageID";
	public static final String IS_DEFAULT_KEY = "IsDefault";
	public static final String UPDATE_FREQUENCY_MIN_KEY = "UpdateFrequencyMin";
	public static final String NUM_TO_DOWNLOAD_KEY = "NumToDownload";
	public static final String IS_CONTENT_PUSHED_BY_USER_KEY = "IsContentPushedByUser";
	public static final String TOTAL_RESULTS_KEY = "TotalResults";
	public static final String WIPE_ALL_DATA_KEY = "WipeAllData";
	public static final String CONFIGURATION_SET_KEY = "ConfigurationSet";
	public static final String CONFIGURATION_TIMESTAMP_KEY = "ConfigurationTimestamp";
	public static final String VERSION_KEY = "Version";
	public static final String STATIC_SPACE_PERCENTAGE_KEY = "StaticSpacePercentage";
	public static final String IMAGE_HANDLER_URL_KEY = "ImageHandlerURL";
	public static final String WEBSITE_URL_KEY = "WebsiteURL";
	public static final String REGISTRATION_PAGE_URL_KEY = "RegistrationPageURL";
	public static final String PASSWORD_RETRIEVAL_URL_KEY = "PasswordRetrievalURL";
	public static final String WEBSTORE_URL_KEY = "WebstoreURL";
	public static final String WEBSTORE_PROXY_URL_KEY = "WebstoreProxyURL";
	public static final String PURCHASE_URL_KEY = "PurchaseURL";
	public static final String THANK_YOU_URL_KEY = "ThankYouURL";
	public static final String PARAMETER_KEY = "Parameter";
	public static final String STATIC_SPACE_PERCENTAGE_KEY_2 = "StaticSpacePercentage";
	public static final String MAX_SIZE_KEY = "MaxSize";
	public static final String EULA_URL_KEY = "EulaURL";
	public static final String CONTACT_US_URL_KEY = "ContactUsURL";
	public static final String PARTNER_PROXY_HANDLER_URL_KEY = "PartnerProxyHandlerURL";
	public static final String REQUEST_URL_KEY = "RequestURL";
	public static final String VALUE_KEY = "Value";
	public static final String KEY_KEY = "Key";
	public static final String TAB_KEY = "Tab";
	public static final String HAS_BILLING_INFO_KEY = "HasBillingInfo";
	public static final String CURRENCY_KEY = "Currency";
	public static final String APPLICATION_SUPPORT_STATUS_KEY = "ApplicationSupportStatus";
	public static final String UPDATE_URL_KEY = "UpdateURL";

	/**
	 * getTabs returns this exact list and setTabs stores the list it is given, so changes made
	 * through either side show up in both.
	 */
	private List<BrowseTab> tabs;
	/**
	 * Starts at 1 unless setVersion changes it; neither constructor reads a version.
	 */
	private int version = 1;
	private String contactUsUrl;
	private String currency;
	private String eulaUrl;
	private String imageHandlerUrl;
	private boolean hasBillingInfo;
	private String passwordRetrievalUrl;
	private String purchaseUrl;
	private String registrationPageUrl;
	private String requestUrl;
	private String thankYouUrl;
	private String updateUrl;
	private String webstoreProxyUrl;
	private String webstoreUrl;
	private String partnerProxyUrl;
	/**
	 * Set only through setPartnerUrl; the SharedPreferences constructor fills partnerProxyUrl but
	 * not this field.
	 */
	private String partnerUrl;
	private String websiteUrl;
	private String appSupportStatus;

	public StoreConfig() {
		tabs = new ArrayList<BrowseTab>();
	}

	/**
	 * Reads each value with a fallback: false for the billing flag and null for any string missing
	 * from the preferences. This constructor does not create the tab list, so tabs stays null
	 * until setTabs is called, and addTab, getTabCount and getTabs depend on that call. The
	 * request URL, partner URL, app support status and version are not read here and keep their
	 * defaults.
	 */
	public StoreConfig(SharedPreferences values) {
		setHasBillingInfo(values.getBoolean(HAS_BILLING_INFO_KEY, false));
		setContactUsUrl(values.getString(CONTACT_US_URL_KEY, null));
		setCurrency(values.getString(CURRENCY_KEY, null));
		setEulaUrl(values.getString(EULA_URL_KEY, null));
		setImageHandlerUrl(values.getString(IMAGE_HANDLER_URL_KEY, null));
		// Read under the PartnerProxyHandlerURL key but kept in partnerProxyUrl, which
		// getPartnerProxyUrl returns.
		setPartnerProxyUrl(values.getString(PARTNER_PROXY_HANDLER_URL_KEY, null));
		setPasswordRetrievalUrl(values.getString(PASSWORD_RETRIEVAL_URL_KEY, null));
		setPurchaseUrl(values.getString(PURCHASE_URL_KEY, null));
		setRegistrationPageUrl(values.getString(REGISTRATION_PAGE_URL_KEY, null));
		setThankYouUrl(values.getString(THANK_YOU_URL_KEY, null));
		setWebsiteUrl(values.getString(WEBSITE_URL_KEY, null));
		setWebstoreProxyUrl(values.getString(WEBSTORE_PROXY_URL_KEY, null));
		setWebstoreUrl(values.getString(WEBSTORE_URL_KEY, null));
		setUpdateUrl(values.getString(UPDATE_URL_KEY, null));
	}

	public String getImageHandlerUrl() {
		return imageHandlerUrl;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Appends to whatever list tabs currently refers to, including a list passed in through
	 * setTabs.
	 */
	public void addTab(BrowseTab value) {
		tabs.add(value);
	}

	public void setImageHandlerUrl(String url) {
		this.imageHandlerUrl = url;
	}

	public void setTabs(List<BrowseTab> tabs) {
		this.tabs = tabs;
	}

	public void setHasBillingInfo(boolean hasBillingInfo) {
		this.hasBillingInfo = hasBillingInfo;
	}

	/**
	 * Goes through getWebsiteUrlField, so both getters return the same websiteUrl value.
	 */
	public String getWebsiteUrl() {
		return getWebsiteUrlField();
	}

	public void setWebsiteUrl(String websiteUrl) {
		setWebsiteUrlField(websiteUrl);
	}

	public String getPurchaseUrl() {
		return purchaseUrl;
	}

	public void setPurchaseUrl(String url) {
		this.purchaseUrl = url;
	}

	public String getRegistrationPageUrl() {
		return registrationPageUrl;
	}

	public void setRegistrationPageUrl(String v) {
		this.registrationPageUrl = v;
	}

	public String getPartnerUrl() {
		return partnerUrl;
	}

	public void setPartnerUrl(String partnerUrl) {
		this.partnerUrl = partnerUrl;
	}

	public String getWebstoreProxyUrl() {
		return webstoreProxyUrl;
	}

	public void setWebstoreProxyUrl(String webstoreProxyUrl) {
		this.webstoreProxyUrl = webstoreProxyUrl;
	}

	public String getPasswordRetrievalUrl() {
		return passwordRetrievalUrl;
	}

	public void setPasswordRetrievalUrl(String passwordRetrievalUrl) {
		this.passwordRetrievalUrl = passwordRetrievalUrl;
	}

	/**
	 * Counts top-level entries only; the children of each BrowseTab are not included.
	 */
	public int getTabCount() {
		return tabs.size();
	}

	/**
	 * Delegates to setThankYouUrlField, the only code that writes thankYouUrl.
	 */
	public void setThankYouUrl(String thankYouUrl) {
		this.setThankYouUrlField(thankYouUrl);
	}

	public List<BrowseTab> getTabs() {
		return tabs;
	}

	public void setEulaUrl(String eulaUrl) {
		this.eulaUrl = eulaUrl;
	}

	public String getEulaUrl() {
		return eulaUrl;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setThankYouUrlField(String thankYouUrl) {
		this.thankYouUrl = thankYouUrl;
	}

	public boolean isHasBillingInfo() {
		return hasBillingInfo;
	}

	public String getCurrency() {
		return currency;
	}

	public void setWebsiteUrlField(String websiteUrl) {
		this.websiteUrl = websiteUrl;
	}

	public String getThankYouUrl() {
		return thankYouUrl;
	}

	public void setAppSupportStatus(String appSupportStatus) {
		this.appSupportStatus = appSupportStatus;
	}

	public String getWebsiteUrlField() {
		return websiteUrl;
	}

	public void setContactUsUrl(String contactUsUrl) {
		this.contactUsUrl = contactUsUrl;
	}

	public String getPartnerProxyUrl() {
		return partnerProxyUrl;
	}

	public void setPartnerProxyUrl(String partnerProxyUrl) {
		this.partnerProxyUrl = partnerProxyUrl;
	}

	public String getWebstoreUrl() {
		return webstoreUrl;
	}

	public void setWebstoreUrl(String webstoreUrl) {
		this.webstoreUrl = webstoreUrl;
	}

	public String getContactUsUrl() {
		return contactUsUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public String getAppSupportStatus() {
		return appSupportStatus;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public int getVersion() {
		return version;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

}
