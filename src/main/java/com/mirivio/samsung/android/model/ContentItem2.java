/*
 * Holds the metadata of one catalogue or library item: id, title, author, publisher, rating,
 * description, origin and price. Price text comes from a DecimalFormat whose currency symbol
 * setCurrencyCode picks. getPriceLabel chooses between that price, a fixed resource string and
 * nothing, according to the monetization state. Timestamps of -1 mean unset, and getTitle and
 * getAuthor return empty text instead of null.
 */
package com.mirivio.samsung.android.model;

import android.content.res.Resources;
import android.text.TextUtils;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.util.TextFormatter;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Currency;

public class ContentItem2 implements Identifiable, Serializable {
	
	private static final long serialVersionUID = 47426843385302610L;
	
	public static final String KEY_MOBILE_CONTENT = "MobileContent";
	public static final String KEY_LAST_MODIFIED = "LastModified";
	public static final String KEY_TITLE = "Title";
	public static final String KEY_AVERAGE_RATING = "AverageRating";
	public static final String KEY_IMAGE = "Image";
	public static final String KEY_IMAGE_ID = "ImageID";
	public static final String KEY_PUBLISHER = "Publisher";
	public static final String KEY_AUTHOR = "Author";
	public static final String KEY_INVERTED_AUTHOR = "InvertedAuthor";
	public static final String KEY_ATTRIBUTION = "Attribution";
	public static final String KEY_CONTENT_ID = "ContentID";
	public static final String KEY_CONTENT_TYPE = "CONTENT_TYPE";
	public static final String KEY_MONETIZATION = "Monetization";
	public static final String KEY_ACCESSIBILITY = "Accessibility";
	public static final String KEY_PRICE_BEFORE_TAX = "PriceBeforeTax";
	public static final String KEY_CURRENCY_CODE = "CurrencyCode";
	public static final String KEY_TOTAL_PRICE = "TotalPrice";
	public static final String KEY_DESCRIPTION = "Description";
	public static final String KEY_UNKNOWN = "Unknown";
	public static final String KEY_VOLUME = "Volume";
	public static final String KEY_ERROR_LIST = "ErrorList";
	public static final String KEY_DATE_LAST_READ = "DateLastRead";
	public static final String KEY_SIDE_LOADED_UNIQUE_ID = "SideLoadedUniqueID";
	public static final String KEY_CONTENT_ORIGIN = "ContentOrigin";
	public static final String KEY_SHORT_COVERS = "ShortCovers";
	public static final String KEY_CONTENT_URL = "ContentURL";

	protected long lastModified = -1;
	private long dateLastRead = -1;
	
	private String contentUrl;
	private String id;
	private String title;
	private String author;
	private String imageId;
	private String publisher;
	private int averageRating;
	private PriceType accessibility;
	private MonetizationState monetization;
	private double price;
	private String description;
	private ItemType contentType = ItemType.Volume;
	/**
	 * Starts as a dollar pattern with two decimals, so 4.5 formats as "$4.50" until
	 * setCurrencyCode replaces it.
	 */
	private DecimalFormat priceFormat = new DecimalFormat("$0.00");
	private String sideLoadedUniqueId;
	private String attribution;
	private ContentOrigin contentOrigin = ContentOrigin.KOBO;
	
	public String getAuthor() {
		return author != null ? author : "";
	}
	
	public void setPrice(double price) {
		this.price = price;
	}

	public void setAverageRating(int averageRating) {
		this.averageRating = averageRating;
	}

	public void setLastModified(long time) {
		this.lastModified = time;
	}

	/**
	 * Takes milliseconds as text, or else a GMT date; null gives -1.
	 */
	public void setLastModified(String time) {
		try {
			// Plain digits such as "12345" are taken as milliseconds directly. Anything else,
			// including null, makes parseLong throw NumberFormatException; the catch then chooses
			// -1 for null or parses the text as a GMT date.
			this.lastModified = Long.parseLong(time);
		} catch (NumberFormatException e) {
			this.lastModified = (time == null) ? -1 : AppUtils.parseGmtDateToMillis(time);
		}
	}

	public long getDateLastRead() {
		return dateLastRead;
	}

	public void setDateLastRead(long dateLastRead) {
		this.dateLastRead = dateLastRead;
	}

	public void setContentOrigin(ContentOrigin contentOrigin) {
		this.contentOrigin = contentOrigin;
	}

	public void setMonetization(MonetizationState monetization) {
		this.monetization = monetization;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
	
	public String getInvertedAuthor() {
		return TextFormatter.INSTANCE.formatAuthors(author);
	}

	public void setAccessibility(int code) {
		accessibility = PriceType.fromCode(code);
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getPublisher() {
		return publisher;
	}
	
	public void setMonetization(int code) {
		monetization = MonetizationState.fromCode(code);
	}
	
	public void setImageId(String imageId) {
		this.imageId = imageId;
	}	

	public String getImageId() {
		return imageId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ItemType getContentType() {
		return contentType;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title != null ? title : "";
	}

	public void setAttribution(String attribution) {
		this.attribution = attribution;
	}

	public int getAverageRating() {
		return averageRating;
	}

	public void setCurrencyCode(String code) {
		// Null or empty codes keep the current pattern. Codes are upper-cased first, so "eur" and
		// "EUR" both select the euro sign.
		if (!TextUtils.isEmpty(code)) {
			String currencySymbol = "";
			code = code.toUpperCase();
			// USD and CAD share "$"; these three codes are the only ones with fixed symbols.
			if (code.equals("USD")) {
				currencySymbol = "$";
			} else if (code.equals("CAD")) {
				currencySymbol = "$";
			} else if (code.equals("EUR")) {
				currencySymbol = "\u20AC";
			} else {
				// Other codes go through java.util.Currency. An unknown code makes getInstance
				// throw IllegalArgumentException, and getSymbol depends on the default locale, so
				// the same code can show as a symbol or as letters.
				Currency currency = Currency.getInstance(code);
				currencySymbol = currency.getSymbol();
			}
			// The symbol becomes a literal prefix of the pattern, so with "EUR" a price of 4.5
			// formats as "€4.50".
			priceFormat = new DecimalFormat(currencySymbol + "0.00");
		}
	}
	
	@Override
	public String getId() {
		return id;
	}

	/**
	 * monetization must be set before calling, because switching on a null enum throws
	 * NullPointerException. Only NotPurchased and NotMonetized give text, and every other state
	 * yields an empty label.
	 */
	public String getPriceLabel(String userLabel) {
		String result = "";
		switch (monetization) {
		case Unlocked:
		case Purchased:
		case Locked:
		case Owner:
			result = "";
			break;
		case NotPurchased:
			// Example: label "X" with price 4.99 and the default pattern gives "X $4.99".
			result = userLabel + " " + getFormattedPrice();
			break;
		case NotMonetized:
			// Reads a fixed string resource through the application context, so the text follows
			// the app's current resources.
			Resources resources = Application.getAppContext().getResources();
			result = resources
					.getString(R.string.f);
			break;
		}
		return result;
	}

	@Override
	public String getKey() {
		return null;
	}

	public void setContentUrl(String url) {
		this.contentUrl = url;
	}

	public String getAttribution() {
		return attribution;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public MonetizationState getMonetization() {
		return monetization;
	}

	public void setSideLoadedUniqueId(String sideLoadedUniqueId) {
		this.sideLoadedUniqueId = sideLoadedUniqueId;
	}

	public PriceType getAccessibility() {
		return accessibility;
	}

	public boolean isPurchased() {
		return monetization == MonetizationState.Purchased;
	}

	public double getPrice() {
		return price;
	}
	
	/**
	 * Purchasable means exactly the NotPurchased state; isPurchased checks Purchased separately,
	 * and states such as Locked or Owner are neither.
	 */
	public boolean isPurchasable() {
		return isNotPurchased();
	}

	public boolean isNotPurchased() {
		return monetization == MonetizationState.NotPurchased;
	}

	public String getFormattedPrice() {
		return priceFormat.format(price);
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public int getLabelResId() {
		return R.string.H;
	}

	public long getLastModified() {
		return lastModified;
	}
	
	@Override
	public String toString() {
		return getId() + " " + getTitle();
	}
	
	public String getDescription() {
		return description;
	}
	
	public ContentOrigin getContentOrigin() {
		return contentOrigin;
	}
	
	public String getSideLoadedUniqueId() {
		return sideLoadedUniqueId;
	}
}
