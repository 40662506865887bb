package com.mirivio.samsung.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.config.StoreConfig;
import com.mirivio.samsung.android.response.ConfigHandler;
import com.mirivio.samsung.android.response.ContentListHandler2;
import com.mirivio.samsung.android.response.EpubKeyHandler;
import com.mirivio.samsung.android.response.FlagResultHandler;
import com.mirivio.samsung.android.response.ResultHandler;
import com.mirivio.samsung.android.response.ShortCoverListHandler;
import com.mirivio.samsung.android.response.UserInfoHandler;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.download.DownloadNotifier;
import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.download.DownloadTask;
import com.mirivio.samsung.android.model.Bookmark;
import com.mirivio.samsung.android.model.ContentItem;
import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.model.ContentOriginFilter;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.reading.EPubDecryptKeysStringStorableHashmap;
import com.mirivio.samsung.android.reading.EPubParsingException;
import com.mirivio.samsung.android.screens.ContentSource;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.util.BitmapLoader;
import com.mirivio.samsung.android.util.ContentReference;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.FileUtils;
import com.mirivio.samsung.android.util.NavigationTarget;
import com.mirivio.samsung.android.util.Pair;
import com.mirivio.samsung.android.util.TextFormatter;
import com.mirivio.samsung.android.util.ZipUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ContentRepository implements BookStorage
{
    private static final String TAG = ContentRepository.class.getSimpleName();

    /**
     * The lock is static, so it is shared with the instance built after init resets the singleton.
     * It is reentrant, which lets getConfiguration and getSettings call saveConfiguration while
     * already holding it.
     */
    private static ReentrantLock storeLock = new ReentrantLock();

    protected static Context appContext;
    protected static RequestTemplates networkHandler;

    private static final int ZERO = 0;

    private static final String DEVICE_ID_PREF_KEY = "DEVICE_ID_KEY";

    private static SharedPreferences sharedPrefs;

    private static final SAXParserFactory saxParserFactory = SAXParserFactory
            .newInstance();

    /**
     * Every reader made from this shared factory is namespace aware, with external general and
     * parameter entities turned off. If the parser rejects these features, the exception is
     * swallowed and the factory keeps its defaults.
     */
    static
    {
        saxParserFactory.setNamespaceAware(true);
        try
        {
            saxParserFactory.setFeature(
                    "http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e)
        {
            // the parser does not support these features
        }
    }

    /**
     * The language used when the system one is not in SUPPORTED_LANGUAGES.
     */
    private static String defaultLanguage = TextFormatter.INSTANCE
            .toHyphenatedLocale(Locale.US);

    /**
     * languages which the store supports
     */
    private static final String[] SUPPORTED_LANGUAGES = {"en", "de", "es",
                                                         "it", "nl", "fr"};
    private String language = defaultLanguage;

    private SharedPreferences preferences;

    private static ContentRepository instance;

    /**
     * A database to store VolumeInfo objects in
     */
    private ContentDatabase store;

    private ContentRepository()
    {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // An existing ContentDatabase is reused; one is created from appContext only when none
        // exists yet.
        store = ContentDatabase.peekInstance();
        if (store == null)
            store = ContentDatabase.getInstance(appContext);
    }

    /**
     * init must have run first, because the constructor reads appContext.
     */
    public static ContentRepository getInstance()
    {
	if (instance == null)
	{
	    instance = new ContentRepository();
	}

	return instance;
    }

    private boolean isConfigExpired()
    {
	long storedTimestamp = preferences.getLong(
		"ConfigurationTimestamp", 0);
	// 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000). A missing timestamp reads as 0, and a
	// cleared ConfigurationSet flag also counts as expired.
	return (System.currentTimeMillis() > storedTimestamp
		+ 86400000L)
                || !preferences.getBoolean("ConfigurationSet", false);
    }

    private Bitmap loadImage(ContentReference imageRequest,
            boolean referenceForResult, String path)
    {
        Bitmap bitmap = null;
        // The memory cache is checked first, then the disk; this path never uses the network.
        if ((bitmap = ImageCache.getCover(imageRequest)) == null)
        {
            byte[] imageData = readLocalImage(path);
            if (imageData != null)
                bitmap = BitmapLoader.INSTANCE.decodeSmall(imageData);
            // A decoded image is cached only when requested.
            if (bitmap != null && referenceForResult)
                // Reference the fetched image in the cache if requested.
                ImageCache.putCover(imageRequest, bitmap);
        }
        return bitmap;
    }

    private Bitmap fetchCoverImage(ContentReference imageRequest,
            boolean referenceForResult, boolean isCached)
    {
        Bitmap bitmap = null;
        byte[] imageData = null;
        if (imageRequest.getContentId() != null)
        {
            String path = BitmapLoader.INSTANCE
                    .getStoragePath(imageRequest);
            imageData = readLocalImage(path);
            // With isCached, the network is tried even when a local file exists. Without it, the
            // network is used only for a missing file, and only when sync is enabled.
            if ((imageData == null || isCached) && networkHandler.isSyncEnabled())
            {
                imageData = networkHandler.fetchImageData(imageRequest,getCurrentConfig());
                // Downloaded bytes are queued for saving only when requested; the bitmap is not
                // put in the memory cache.
                if (referenceForResult && imageData != null)
                {
                    ImageSaveQueue.instance.enqueue(imageRequest, imageData);
                }
            }

            if (imageData != null)
                bitmap = BitmapLoader.INSTANCE.decodeSmall(imageData);
        }
        return bitmap;
    }

    public static String readStream(InputStream is) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        String line = "";
        StringBuilder buf = new StringBuilder();
        while ((line = in.readLine()) != null)
        {
            // Every line, the last included, ends in "\n", so "\r\n" endings become "\n".
            buf.append(line + "\n");
        }
        in.close();
        return buf.toString();
    }

    /**
     * Get a request to remove this book from a user's library. This is the same
     * as any BookmarkRequest.
     *
     * @param volumeId
     * @return a request for removeFromLibrary
     */
    private String buildRemoveFromLibraryRequest(String volumeId)
    {
        return buildBookmarkRequest(Boolean.TRUE.toString(), volumeId,
                AppUtils.currentUtcTimestamp());
    }

    private String buildBookmarkRequest(String delete, String volumeID,
                                        String dateBookmarked)
    {
        UserAccount mostRecentUser = getCurrentUser();
        String sendBookmarkRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<BookmarkRequest xmlns=\"http://mirivio.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "\t<RequestHeader>"
                + "\t\t<UserID>@USER_ID</UserID>"
                + "\t\t<UserKey>@USER_KEY</UserKey>"
                + "\t</RequestHeader>"
                + "\t<RequestBody>   "
                + "<BookmarkList>     "
                + "<Bookmark>"
                + "\t\t<ContentID>@VOLUME_ID</ContentID>       <ContentType>5</ContentType>"
                + "\t\t<ParagraphBookmarked>1</ParagraphBookmarked>"
                + "\t\t<BookmarkWordOffset>0</BookmarkWordOffset>"
                + "\t\t<Delete>@DELETE</Delete>"
                + "\t\t<DateBookmarked>@DATE_BOOKMARKED</DateBookmarked>"
                + "      </Bookmark>     " + "</BookmarkList>" + "\t</RequestBody>"
                + "</BookmarkRequest>";
        // The values go through String.replaceAll, so each is read as a replacement string. A
        // stored user is required.
        sendBookmarkRequest = sendBookmarkRequest
                .replaceAll("@VOLUME_ID", volumeID)
                .replaceAll("@DATE_BOOKMARKED", dateBookmarked)
                .replaceAll("@DELETE", delete)
                .replaceAll("@USER_ID", mostRecentUser.getUserId())
                .replaceAll("@USER_KEY", mostRecentUser.getUserKey());
        return sendBookmarkRequest;

    }

    public static void init(Context context, RequestTemplates handler)
    {
	appContext = context;
        // sharedPrefs is the named file Application.PREFERENCES_NAME and holds the user accounts.
        // The instance field preferences is the default preference file and holds the store
        // configuration and the device id. A key written to one is not seen in the other.
        sharedPrefs = appContext.getSharedPreferences(
		Application.PREFERENCES_NAME, 0);
	networkHandler = handler;
	// Clearing the singleton makes the next getInstance build a new ContentRepository bound to this
	// context and handler.
	instance = null;
    }

    /**
     * Send a map of strings to values to be written to the preferences.
     * @param editor the preferences editor to use
     * @param keysValues pair list of 'key0, value0, key1, value1, etc.'
     */
    private void putStrings(SharedPreferences.Editor editor, String...keysValues)
    {
        // keysValues must have an even length; a trailing key without a value throws
        // ArrayIndexOutOfBoundsException. A null value removes the key, as
        // SharedPreferences.Editor.putString does for null.
        for (int i=0; i<keysValues.length; i+=2)
            editor.putString(keysValues[i], keysValues[i+1]);
    }

    private void saveConfiguration(StoreConfig config)
    {
        storeLock.lock();
        try
        {
            SharedPreferences.Editor prefEditor = preferences.edit();
            putStrings(prefEditor,
                    "ContactUsURL", config.getContactUsUrl(),
                    "Currency", config.getCurrency(),
                    "EulaURL", config.getEulaUrl(),
                    "ImageHandlerURL", config.getImageHandlerUrl(),
                    "PartnerProxyHandlerURL", config.getPartnerProxyUrl(),
                    "PasswordRetrievalURL", config.getPasswordRetrievalUrl(),
                    "PurchaseURL", config.getPurchaseUrl(),
                    "RegistrationPageURL", config.getRegistrationPageUrl(),
                    "RequestURL", config.getRequestUrl(),
                    "ThankYouURL", config.getThankYouUrl(),
                    "WebsiteURL", config.getWebsiteUrl(),
                    "WebstoreProxyURL", config.getWebstoreProxyUrl(),
                    "WebstoreURL", config.getWebstoreUrl(),
                    "UpdateURL", config.getUpdateUrl()
                    );
            prefEditor.putBoolean("HasBillingInfo", config.isHasBillingInfo());
            // The flag and timestamp go in the same commit as the URLs, so isReady and
            // isConfigExpired see them together with the values.
            prefEditor.putBoolean("ConfigurationSet", true);
            prefEditor.putLong(
                    "ConfigurationTimestamp",
                    System.currentTimeMillis());
            prefEditor.commit();
        } finally {
            storeLock.unlock();
        }
    }

    /**
     * Send bookmarks to the server
     *
     * @param isLocal
     *            true to send only the first bookmark as a plain bookmark request
     * @param markers
     *            the bookmarks to send
     * @return true if bookmarks have been sent successfully
     */
    private boolean sendBookmarks(boolean isLocal, List<Bookmark> markers)
    {
        // With isLocal, only markers.get(0) is sent, so the list must not be empty.
        InputStream bookmarkStream = null;
        if (isLocal)
        {
            String bookmarkRequest = buildSingleBookmarkRequest(markers.get(0));
            bookmarkStream = networkHandler.postBookmarkRequest(bookmarkRequest);
        }
        else
        {
            String bookmarkRequest = buildKEpubBookmarkRequest(markers);
            bookmarkStream = networkHandler.postKEpubBookmarkRequest(bookmarkRequest);
        }
        ResponseParser<Boolean> parser = new ResponseParser<Boolean>();
        Boolean bookmarksResult = parser.parse(new FlagResultHandler(), bookmarkStream);
        // A missing or unparsable response counts as not sent.
        return bookmarksResult == null ? false : bookmarksResult.booleanValue();
    }

    /**
     * Get a StoreConfig object from the network response
     *
     * @param user
     *            the current user
     * @return a StoreConfig from the network
     */
    private StoreConfig fetchConfiguration(UserAccount user)
    {
        StoreConfig networkConfig = null;
        String request = applyRequestOverrides(RequestTemplates.CONFIGURATION_REQUEST);
        InputStream istream = networkHandler.postConfigurationRequest(request);
        ResponseParser<StoreConfig>responseParser =
                new ResponseParser<StoreConfig>();
        networkConfig = responseParser.parse(new ConfigHandler(), istream);
        return networkConfig;
    }

    /**
     * Get a quick request string for the Bookmark request from the book data for a single book
     *
     * @param marker
     *            A Bookmark object for this
     * @return a string request from a bookmark
     */
    private String buildSingleBookmarkRequest(Bookmark marker)
    {
        String bookmarksRequest = buildBookmarkRequest(
                Boolean.FALSE.toString(), marker.getContentId(),
                marker.getDateCreated());
        return bookmarksRequest;
    }

    /**
     * Build the request to send all the bookmarks to the server
     *
     * @param markers
     *            bookmarks in GUI code format (Bookmark objects most likely)
     * @return a request string for the KEpub bookmark request
     */
    private String buildKEpubBookmarkRequest(List<Bookmark> markers)
    {
        // Bookmark list entries
        String bookmarkListBody = "";

        UserAccount mostRecentUser = getCurrentUser();

        // Combine all the requests
        for (Bookmark b : markers)
        {
            String highlightRequestFormat = "     "
                    + "<KEpubBookmark>"
                    + "\t\t<ContentID>@VOLUME_ID</ContentID>       <ContentType>5</ContentType>"
                    + "\t\t<EpubContentSource>@EPUB_CONTENT_SOURCE</EpubContentSource>"
                    + "\t\t<Anchor>@ANCHOR</Anchor>"
                    + "\t\t<DateBookmarked>@DATE_BOOKMARKED</DateBookmarked>"
                    + "     </KEpubBookmark>";
            String requestbody = highlightRequestFormat
                    .replaceAll("@VOLUME_ID", b.getContentId())
                    .replaceAll("@DATE_BOOKMARKED", b.getDateCreated())
                    .replaceAll("@EPUB_CONTENT_SOURCE",
                            b.getAnchor()).replaceAll("@ANCHOR",
                            b.getEpubSource());
            bookmarkListBody += requestbody;

        }

        String bookmarksRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<KEpubBookmarkRequest xmlns=\"http://mirivio.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "\t<RequestHeader>"
                + "\t\t<UserID>@USER_ID</UserID>"
                + "\t\t<UserKey>@USER_KEY</UserKey>"
                + "\t</RequestHeader>"
                + "\t<RequestBody>   "
                + "<KEpubBookmarkList>@BOOKMARK_LIST   </KEpubBookmarkList>"
                + "\t</RequestBody>" + "</KEpubBookmarkRequest>";
        // @BOOKMARK_LIST is replaced last, so text inside the bookmark entries is not searched for
        // @USER_ID or @USER_KEY. An empty list yields an empty KEpubBookmarkList element.
        bookmarksRequest = bookmarksRequest
                .replaceAll("@USER_ID",
                        mostRecentUser.getUserId())
                .replaceAll("@USER_KEY",
                        mostRecentUser.getUserKey())
                .replaceAll("@BOOKMARK_LIST",
                        bookmarkListBody);
        return bookmarksRequest;
    }

    /**
	 * @param forceUpdate Update the config even if one has already been set.
	 * @return Returns the configuration to be used
	 */
	private StoreConfig getConfiguration(boolean forceUpdate) {

		StoreConfig config = null;
		StoreConfig savedConfig = null;

		// The lock is held across the network fetch, so saveConfiguration, reset and getSettings
		// wait until it finishes.
		storeLock.lock();

		try {

			// Result is null when there are network issues or the config has
			// not been set and we are offline.
			if (((forceUpdate)
					|| (!preferences.getBoolean("ConfigurationSet", false)))
					&& (networkHandler.isSyncEnabled())
					&& (config = fetchConfiguration(getCurrentUser())) != null) {

				saveConfiguration(savedConfig = config);
				Logger.global.log(Level.INFO, "Fetching new configuration.");
			}

		} finally {

			// Reached when no fetch was made or the fetch returned null. Values are read back from
			// preferences: keys never saved come back null, and HasBillingInfo defaults to false.
			if (config == null) {

				savedConfig = new StoreConfig();

				savedConfig.setHasBillingInfo(preferences.getBoolean(
						"HasBillingInfo", false));
				
				savedConfig.setContactUsUrl(preferences.getString("ContactUsURL",
						null));
				savedConfig.setCurrency(preferences.getString(
						"Currency", null));
				savedConfig.setEulaUrl(preferences.getString(
						"EulaURL", null));
				savedConfig.setImageHandlerUrl(preferences.getString(
						"ImageHandlerURL", null));
				savedConfig.setPartnerProxyUrl(preferences.getString(
						"PartnerProxyHandlerURL", null));
				savedConfig.setPasswordRetrievalUrl(preferences.getString(
						"PasswordRetrievalURL", null));
				savedConfig.setPurchaseUrl(preferences.getString(
						"PurchaseURL", null));
				savedConfig.setRegistrationPageUrl(preferences.getString(
						"RegistrationPageURL", null));
				savedConfig.setRequestUrl(preferences.getString(
						"RequestURL", null));
				savedConfig.setThankYouUrl(preferences.getString(
						"ThankYouURL", null));
				savedConfig.setWebsiteUrl(preferences.getString(
						"WebsiteURL", null));
				savedConfig.setWebstoreProxyUrl(preferences.getString(
						"WebstoreProxyURL", null));
				savedConfig.setWebstoreUrl(preferences.getString(
						"WebstoreURL", null));
				savedConfig.setUpdateUrl(preferences.getString(
						"UpdateURL", null));

				Logger.global.log(Level.INFO, "Configuration already set.");
			}

			storeLock.unlock();

		}

		return savedConfig;

	}

    /**
     * Check which volumes are gone/unsynced
     *
     * @param markers
     *            bookmarks to be sent
     * @return list of volume IDs which are syncable
     */
    private ArrayList<String> filterSyncableVolumes(List<Bookmark> markers)
    {
        // The result is all or nothing. Either every bookmark's volume id is listed, with one
        // entry per bookmark, or the list is empty when the user is anonymous, offline, or the
        // send failed.
        ArrayList<String> syncable = new ArrayList<String>();
        UserAccount user = getCurrentUser();
        if ((user != null && !user.isAnonymous()) &&
                (networkHandler.isSyncEnabled() == true)
                && (sendBookmarks(false, markers) == true))
        {
            for (Bookmark b : markers)
            {
                syncable.add(b.getContentId());
            }
        }
        return syncable;
    }

    /**
     * Get the contents of a BrowseTab from the ContentDatabase, or else from the server
     * @param task an object describing all the data needed for a request
     *         if an endpoint fetches books, it will publish
     *          the stream as an array
     * @return a BrowseTab object
     */
    private BrowseTab fetchTabContent(LoadRequest task) {

        BrowseTab shelf = task.tab;

        if (shelf != null) {

            List<ContentItem2> items = getBooksFromSource(task);

            // Stored items are published to the future before they are set on the tab. When
            // nothing is stored and the app is offline, the tab is returned with its previous
            // contents. A null tab gives null.
            if ((items != null) && (items.size() > 0)) {
                if (task.future != null)
                    task.future.publish(items.toArray());
                shelf.setContents(items);

            } else if (networkHandler.isSyncEnabled()) {

                // No stored items: request them from the server
                shelf = requestTabContent(task);
            }

        }

        return shelf;
    }

    private void updateVolumeState(VolumeInfo book) {

        ContentItem contentItem = new ContentItem();

        contentItem.setId(book.getId());
        contentItem.setType(book.getContentType());

        store.saveVolumeWithTab(book, contentItem);

    }

    /**
     * Escape any backslashes and dollar signs. Used for making search strings for searchStore.
     * @param rawQuery the raw query string
     * @return the escaped query text
     */
    private String escapeBackslashes(String rawQuery)
    {
        // we need 4 backslashes here in order to end up with 2 literal
        // backslashes on each regex match (first parameter)
        return rawQuery.replaceAll("\\\\", "\\\\\\\\").replace("$", "\\$");
    }

    /**
     * Escape the characters that would break the XML of a request.
     * @param text the raw text
     * @return the escaped text
     */
    private String escapeXml(String text)
    {
        // '&' is replaced first so the '&' of the entities added after it is not escaped again:
        // "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Read an image from local storage.
     *
     * @param localPath
     *            the local URI of the image, file scheme
     * @return the file data or null
     */
    private byte[] readLocalImage(String localPath) {
        byte[] imageData = null;

        File imageFile = new File(localPath);

        if (imageFile.exists()) {
            // The buffer is sized from the file length; a missing file or a read error gives null.
            byte[] buffer = new byte[(int) imageFile.length()];
            FileInputStream imageInputStream = null;
            try {
                imageInputStream = new FileInputStream(imageFile);
                new DataInputStream(imageInputStream).readFully(buffer);
                imageData = buffer;
            } catch (FileNotFoundException e) {
                Log.e("getLocalImage", "error reading image", e);
            } catch (IOException e) {
                Log.e("getLocalImage", "error reading image", e);
            } finally {
                if (imageInputStream != null) {
                    try {
                        imageInputStream.close();
                    } catch (IOException e) {
                        // whatever
                    }
                }
            }
        }

        return imageData;
    }

    /**
     * Check if an exception message is due to lack of space.
     * @param message the exception message
     * @return true if this is a space exception
     */
    private boolean isOutOfSpaceError(String message)
    {
        // A null message counts as a different error.
        return (message != null && message.contains("No space left on device"));
    }

    /**
     * Fill in the language of a request and, where enabled, add the country override.
     * @param requestBody  the request body text
     *
     * @return modified request body
     */
    private String applyRequestOverrides(String requestBody)
    {
        String result = requestBody.replaceAll("@LANGUAGE",
                ContentRepository.getInstance().getLanguageCode());
        if (Application.debugMode)
        {
            int countryIndex = SettingsImpl.getInstance().getCountryOverride();
            // Index 0 means no override. Any other value indexes R.array.country_codes.
            if (countryIndex != 0)
            {
                String[] countryArrayStrings = appContext.getResources()
                    .getStringArray(R.array.country_codes);
                String replacement = "<RequestBody>"
                    +  "<CountryCodeOverride>"
                    + countryArrayStrings[countryIndex]
                    + "</CountryCodeOverride>";
                // replace is literal and affects every "<RequestBody>" in the text. The override
                // becomes the first child of the body.
                result = result.replace("<RequestBody>", replacement);
            }
        }
        return result;
    }

    /**
     * Delete this book from a user's library.
     *
     * @param volumeID
     * @return success
     */
    private boolean removeFromLibrary(String volumeID)
    {
        // Local ids are not on the server, so they count as removed without a request.
        if (!EpubCacheManager.getInstance().isLocalId(volumeID))
        {
            boolean success = false;
            String getKeysRequest = buildRemoveFromLibraryRequest(volumeID);
            InputStream onlineResponseStream = networkHandler
                    .postBookmarkRequest(getKeysRequest);
            ResponseParser<Boolean> responseParser = new ResponseParser<Boolean>();
            Boolean result = responseParser.parse(new FlagResultHandler(), onlineResponseStream);
            if (result == null)
            {
                // no response body or XML error
                Log.e(TAG, String.format("Delete from Library Request failed "
                        + "with null response for book %s", volumeID));
            } else
            {
                success = result.booleanValue();
                if (!success)
                {
                    Log.e(TAG, String.format("Delete from Library Request failed "
                            + "on the backend for book %s", volumeID));
                }
            }
            return success;
        } else
        {
            return true;
        }
    }

    /**
     * Check if the store supports a language, by the start of its code.
     * @param language the language string that should be checked
     * @return true if this language should be used
     */
    private boolean isSupportedLanguage(String language)
    {
        boolean result = false;
        for (String code : SUPPORTED_LANGUAGES)
        {
            // This is a prefix match: "de-AT" and "fr-CA" pass, "pt-BR" does not. The argument
            // must not be null.
            if (language.startsWith(code))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public int saveTabContents(List<ContentItem2> books,
            LoadRequest request)
    {
        int result = 0;
        // The caller's list is copied, so the side-loaded books added below do not change it.
        List<ContentItem2> localBooks = new ArrayList<ContentItem2>(books);
        // Only the first page (start == 1) adds side-loaded books and asks the store for cleanup.
        // The returned count includes those books.
        if (request.start == 1)
        {
            List<ContentItem2> sideLoadedBooks = getSideLoadedBooks();
            if (sideLoadedBooks != null)
                localBooks.addAll(sideLoadedBooks);
        }

        boolean performCleanup = request.start == 1;

        store.saveTabContents(localBooks, request, performCleanup);
        result = localBooks.size();

        return result;
    }

    @Override
    public android.content.Context getContext()
    {
        return appContext;
    }

    @Override
    public Bitmap loadCoverBitmap(ContentReference reference, boolean storeReferenced)
    {
        return fetchCoverImage(reference, storeReferenced, false);
    }

    /**
     * Log in anonymously with a device id, falling back to the stored fallback user
     * @param deviceId the device id
     * @return the logged in user, or null when offline
     */
    @Override
    public UserAccount loginAnonymously(String deviceId)
    {
        // When offline this returns null and leaves the stored account untouched.
        UserAccount loadedUser = null;
        // Network connection is available
        if (!networkHandler.isSyncEnabled())
        {
            // if there's no connection, just return
            return loadedUser;
        }

        // The device id is filled in before applyRequestOverrides sets @LANGUAGE and adds any
        // country override.
        String getLoggedInUserRequest = applyRequestOverrides(
                RequestTemplates.ANONYMOUS_AUTH_REQUEST
                        .replaceFirst("@DEVICE_ID", deviceId));

        long networkTime = System.currentTimeMillis();
        InputStream myInstream = networkHandler
                .postAnonymousAuthenticationRequest(getLoggedInUserRequest);
        networkTime = System.currentTimeMillis() - networkTime;
        Log.e("ANONYMOUS LOGIN REPLY TIME", String.valueOf(networkTime));

        if (myInstream == null)
        {
            // if no response from server, use the fallback user
            loadedUser = getFallbackAccount();
        } else
        {
            ResponseParser<HashMap<String, String>> parser =
                    new ResponseParser<HashMap<String, String>>();
            HashMap<String, String> inputMap = parser.parse(new UserInfoHandler(
                    new HashMap<String, String>(4)), myInstream);

            loadedUser = new UserAccount(inputMap, true);
            if (!loadedUser.isAuthenticated())
            {
                loadedUser = getFallbackAccount();
            }
        }
        // Only a valid account is saved. When the fallback is missing, null is returned.
        if (loadedUser != null && loadedUser.isAuthenticated())
        {
            saveAccount(loadedUser);
        }
        return loadedUser;
    }

    /**
     * Get the BrowseTabs and save them in the ContentDatabase.
     *
     * @param request
     *            a LoadRequest object describing a request to make.
     * @return A BrowseTab object
     */
    @Override
    public BrowseTab loadTab(LoadRequest request)
    {
        BrowseTab result = null;
        if (request.source == ContentSource.FROM_REMOTE
                && networkHandler.isSyncEnabled())
            result = requestTabContent(request);

        // A remote attempt that yields null, whether offline, a refused tab or a bad response,
        // falls back to the stored contents.
        if (result == null)
            result = fetchTabContent(request);

        return result;
    }

    @Override
    public String buildReaderCss(String fgColor, String bgColor)
    {
        // Each color defaults on its own: night mode gives white text on black, day mode black
        // text on white.
        if (bgColor == null)
        {
            if (SettingsImpl.getInstance().isNightMode())
                bgColor = BLACK_HEX;
            else
                bgColor = WHITE_HEX;
        }

        if (fgColor == null)
        {
            if (SettingsImpl.getInstance().isNightMode())
                fgColor = WHITE_HEX;
            else
                fgColor = BLACK_HEX;
        }

        String readerCss = READER_CSS_TEMPLATE.replaceAll(FONT_SIZE_KEY,
                "" + SettingsImpl.getInstance().getFontSize())
                .replaceAll(FONT_FAMILY_KEY,
                        SettingsImpl.getInstance().getFontFamily().getKey())
                .replaceAll(TEXT_COLOR_KEY, fgColor)
                .replaceAll(BACKGROUND_COLOUR_KEY, bgColor);

        return readerCss;
    }

    /**
     * Search the store.
     *
     * @param metaData
     *            the query, page number and page size
     * @return the search results, or null when offline
     */
    @Override
    public List<ContentItem2> searchStore(RemoteContentItem metaData)
    {
        // Network connection is available
        if (!networkHandler.isSyncEnabled())
            return null;

        // Offline gives null. The search field, type, category and monetization values are fixed.
        List<ContentItem2> result = null;

        UserAccount mostRecentUser = getCurrentUser();
        String getMessagesRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SearchRequest xmlns=\"http://mirivio.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "\t<RequestHeader> "
                + "\t\t<UserID>@USER_ID</UserID> "
                + "\t\t<UserKey>@USER_KEY</UserKey> "
                + "\t</RequestHeader> "
                + "\t<RequestBody> "
                + "\t\t<Query>@QUERY</Query> "
                + "\t\t<PageNumber>@PAGE_NUMBER</PageNumber> "
                + "\t\t<ItemsPerPage>@ITEMS_PER_PAGE</ItemsPerPage> "
                + "\t\t<SearchField>@SEARCH_FIELD</SearchField> "
                + "\t\t<SearchType>@SEARCH_TYPE</SearchType> "
                + "\t\t<ContentCategory>@CONTENT_CATEGORY</ContentCategory> "
                + "\t\t<MonetizationState>@MONETIZATION_STATE</MonetizationState> "
                + "\t</RequestBody> "
                + "</SearchRequest>";
        // The query is XML-escaped first, then escaped for replaceAll. For example, C$5\x becomes
        // the replacement C\$5\\x and appears in the request as C$5\x.
        getMessagesRequest = getMessagesRequest
                .replaceAll("@USER_ID", mostRecentUser.getUserId())
                .replaceAll("@USER_KEY", mostRecentUser.getUserKey())
                .replaceAll("@QUERY", escapeBackslashes(escapeXml(metaData.url)))
                .replaceAll("@PAGE_NUMBER", Integer.toString(metaData.start))
                .replaceAll("@ITEMS_PER_PAGE", Integer.toString(metaData.count))
                .replaceAll("@SEARCH_FIELD", "1")
                .replaceAll("@SEARCH_TYPE", "1")
                .replaceAll("@CONTENT_CATEGORY", "1")
                .replaceAll("@MONETIZATION_STATE", "3");

        InputStream myInstream = networkHandler
                .postSearchRequest(getMessagesRequest);

        ResponseParser<List<ContentItem2>> parser = new ResponseParser<List<ContentItem2>>();
        result = parser.parse(new ContentListHandler2(metaData), myInstream);
        return result;
    }

    /**
     * Get the highlights of a book.
     *
     * @param bookId
     *            the id of the book to query
     * @param chapterNumber
     *            the chapter to load
     * @return a list of highlights
     */
    @Override
    public List<Highlight> getHighlights(String bookId, int chapterNumber)
    {
        List<Highlight> result = null;
        result = store.getHighlights(bookId, chapterNumber, true);
        return result;
    }

    /**
     * Get the highlights of a book that pass a filter.
     *
     * @param bookId
     *            the id of the book to query
     * @param filter
     *            which highlights to query for
     * @return a list of highlights
     */
    @Override
    public List<Highlight> getHighlightsByFilter(String bookId,
            ContentDatabase.HighlightFilter filter)
    {
        List<Highlight> result = null;
        result = store.getHighlights(bookId, -1, false,
                filter);
        return result;
    }

    /**
     * Get all IDs for user's books which match at least one of a a given list of book types.
     * @return a list of IDs
     */
    @Override
    public List<String> getIdsForTypes(DownloadStatus... itemTypes)
    {
        List<String> result = null;
        result = store.getContentIdsByStatus(itemTypes);
        return result;
    }

    @Override
    public void saveReadingPosition(VolumeInfo value)
    {
        // This saves the position bookmark of the volume; nothing happens when the position is not
        // valid.
        if (value.hasValidPosition())
            store.saveBookmark(value.getPosition());
    }

    /**
     * Remove the content of the given origin from the store and the disk.
     *
     * @param level the origin of the content to remove
     */
    @Override
    public void clearContent(ContentOriginFilter level)
    {
        storeLock.lock();
        try
        {
            // Clear caches and downloads
            ImageCache.reset();
            // Caches and queued downloads are cleared before any file or row is removed.
            DownloadManager.getInstance().stopAll();
            DownloadNotifier.getInstance().cancelAll();

            switch (level)
            {
            case ALL:
                // Clear the full database
                store.deleteDatabaseFile();
                FileUtils.INSTANCE.deleteFile(new File(Application.dataDir));
                // The whole root folder is deleted above, so the storage directories are created
                // again.
                AppUtils.createStorageDirectories();
                Logger.global.log(Level.INFO, "Database cleared.");
                break;
            default:
                // Delete the cached files of the matching content
                ArrayList<Pair<String, String>> allContent = store.getImagePairs(level);
                // Other origins lose only their cached files; their database rows are kept.
                ArrayList<File> exceptionsList = EpubCacheManager.getInstance()
                        .listCachedFiles(allContent);
                FileUtils.INSTANCE.deleteFiles(exceptionsList);
            }

            // After either branch, library data is flagged invalid and downloads are allowed
            // again.
            SettingsImpl.getInstance().setHasValidLibraryData(false);
            SettingsImpl.getInstance().setStopDownloads(false);
        } finally
        {
            storeLock.unlock();
        }
    }

    /**
     * Save data for the logged in user for later retrieval
     *
     * @param account
     *            User data to be displayed in the UI
     */
    @Override
    public void saveAccount(UserAccount account)
    {
        sharedPrefs = appContext.getSharedPreferences(
                Application.PREFERENCES_NAME, 0);
        SharedPreferences.Editor prfEditor = sharedPrefs.edit();
        putStrings(prfEditor,
                "UserID", account.getUserId(),
                "UserKey", account.getUserKey(),
                "EmailAddress", account
                    .getEmail());
        prfEditor.putBoolean("IsAnonymous", account.isAnonymous());
        // The fallback slot is written only for anonymous accounts with both id and key, so
        // signing in with a non-anonymous account never replaces it.
        if (account.isAnonymous() && account.getUserId() != null && account.getUserKey() != null)
        {
            putStrings(prfEditor,
                    "FallbackUserID", account.getUserId(),
                    "FallbackUserKey", account.getUserKey(),
                    "FallbackEmail",
                    account.getEmail());
            prfEditor.putBoolean("FallbackIsAnonymous",
                    account.isAnonymous());
        }
        // The in-memory account is replaced before the commit. getCurrentUser returns it from there
        // without reading preferences.
        ImageCache.setCachedAccount(account);

        prfEditor.commit();
    }

    /**
     * Save a highlight to the ContentDatabase
     *
     * @param anno
     *            the highlight to save
     */
    @Override
    public void saveHighlight(Highlight anno)
    {
        store.saveHighlight(anno);
    }

    /**
     * @param imageRequest what image to remove
     */
    @Override
    public void removeCover(ContentReference imageRequest)
    {

        String path = BitmapLoader.INSTANCE.getStoragePath(imageRequest);
        File imageFile = new File(path);

        // A missing file is skipped; the memory entry is removed either way.
        if (imageFile.exists()) {
            imageFile.delete();
        }

        ImageCache.removeCover(imageRequest);

    }

    /**
     * Sets the download status of a book and updates the database
     *
     * @param contentID
     *            the id of the content to query for
     * @param currentProgress
     *            the new status of the downloaded content
     */
    @Override
    public void setDownloadStatus(String contentID,
            DownloadStatus currentProgress)
    {
        // A null status is ignored.
        if (currentProgress != null)
            store.setDownloadStatus(contentID , currentProgress);
    }

    /**
     * Save an image to location identified by localPath
     *
     * @param localPath
     *            absolute local file path
     * @param bytes
     *            the image data to save
     */
    @Override
    public void saveFileBytes(String localPath, byte[] bytes) {

        File imageFile = new File(localPath);

        if (imageFile.exists()) {
            imageFile.delete();
        }
        // A missing parent directory is created; localPath must have a parent.
        imageFile.getParentFile().mkdirs();

        FileOutputStream fileOuputStream = null;

        try {
            imageFile.createNewFile();
            fileOuputStream = new FileOutputStream(imageFile);
            fileOuputStream.write(bytes);
        } catch (IOException e) {
            // A failed write removes the partial file.
            imageFile.delete();
            Log.e(TAG, "saveImage", e);
        } finally {
            if (fileOuputStream != null) {
                try {
                    fileOuputStream.close();
                } catch (IOException e) {
                    // trivial
                }
            }
        }
    }

    /**
     * @param books
     *            list of books to add
     */
    @Override
    public void addBooks(List<ContentItem2> books)
    {
        // A null or empty list is ignored.
        if (books != null && !books.isEmpty())
        {
            store.saveVolumes(books);
            // All books are saved, but only VolumeInfo instances go into the memory cache.
            for (ContentItem2 vol : books)
                if (vol instanceof VolumeInfo)
                    ImageCache.putItem((VolumeInfo) vol);
        }
    }

    /**
     * @param ids
     *            a list of ids of the items to be modified
     * @param currentProgress
     *            the new status of the items
     */
    @Override
    public void updateDownloadStatus(List<String> ids,
            DownloadStatus currentProgress)
    {
        // A null status is ignored.
        if (currentProgress != null)
            store.updateDownloadStatus(ids, currentProgress);
    }

    /**
     * @param book the book to check
     * @param revision the revision to compare with the stored one
     * @return true if the revision is newer than the stored one
     */
    @Override
    public boolean isNewerRevision(VolumeInfo book, int revision)
    {
        // The comparison is strict: with stored level 3, revision 3 gives false and 4 gives true.
        return revision > EpubCacheManager.getInstance().getCacheLevelForId(book.getId());
    }

    /**
     * Send a single bookmark to the server.
     *
     * @param bookmark the bookmark to send
     * @return true if the bookmark was sent
     */
    @Override
    public boolean sendBookmark(Bookmark bookmark)
    {
        boolean result = false;
        UserAccount user = getCurrentUser();
        // Only a non-anonymous user with sync enabled sends bookmarks; otherwise this returns
        // false.
        if (user != null && !user.isAnonymous() && networkHandler.isSyncEnabled())
        {
            ArrayList<Bookmark> markers = new ArrayList<Bookmark>();
            markers.add(bookmark);
            result = sendBookmarks(bookmark.isLocal(), markers);
        }
        return result;
    }

    /**
     * Download and unzip the epub of a task when its revision is newer than the stored one.
     *
     * @param task
     *            the download to run
     * @return true if the epub was downloaded and unzipped
     * @throws InsufficientSpaceException
     *             if there is not enough free space
     */
    @Override
    public boolean downloadEpub(DownloadTask task) throws InsufficientSpaceException
    {
        String extractDir = null;
        File epubFile = null;
        boolean deleteEpubFile = true;
        boolean success = false;
        // An equal or older revision returns false before any folder or file is touched.
        if (!isNewerRevision(task.getVolume(), task.getDownloadUrl().getType()))
            return false;

        // freeSpace starts at -1 to mean unknown. If StatFs throws, it stays negative and is
        // turned into Long.MAX_VALUE below, so the size check never blocks a download when free
        // space can't be read.
        long freeSpace = -1L;
        File epubFolder = new File(Application.epubDir);
        if (!epubFolder.exists())
            epubFolder.mkdirs();
        try
        {
            StatFs fs = new StatFs(Application.epubDir);
            // Both values are cast to long before multiplying. For example, 1,000,000 available
            // blocks of 4,096 bytes is 4,096,000,000, which does not fit in an int.
            freeSpace = (long) fs.getAvailableBlocks() * fs.getBlockSize();
            Log.e("FREE SPACE ON SD CARD", Long.toString(freeSpace));
        } catch (Exception e)
        {
            Log.e("downloadEpub", "error getting free space on sd card", e);
        }
        if (freeSpace < 0L)
            freeSpace = Long.MAX_VALUE;
        // The full download size is compared with free space, with no credit for the bytes of a
        // partial file already on disk.
        if (task.getDownloadUrl().getSize() > freeSpace)
        {
            Log.d("INSUFFICIENT SPACE", "Free space:" + Long.toString(freeSpace)
                    + " length: " + task.getDownloadUrl().getSize());
            throw new InsufficientSpaceException(freeSpace, task.getDownloadUrl().getSize());
        }

        try
        {
            String volumeId = task.getVolume().getId();
            extractDir = EpubCacheManager.getInstance()
                    .getCacheDir(volumeId, task.getDownloadUrl().getType());
            String filePath = EpubCacheManager.getInstance()
                    .getTempDirPath(volumeId, task.getDownloadUrl().getType());
            File extractFolder = new File(extractDir);
            if (!extractFolder.exists())
                extractFolder.mkdirs();
            epubFile = new File(filePath);
            // An existing partial file is kept, and its length is given to the task as bytes
            // already downloaded, so the transfer continues from there.
            if (!epubFile.exists())
                epubFile.createNewFile();
            task.setProgress((int) epubFile.length());
            networkHandler.saveDownload(task, epubFile);
            // The revision is marked downloaded only after the unzip completes. A failed
            // extraction leaves the cache level unchanged, so isNewerRevision still allows another
            // attempt.
            ZipUtils.INSTANCE.unzip(epubFile.getAbsolutePath(), extractDir);
            EpubCacheManager.getInstance()
                    .clearCacheLevels(task.getVolume().getId(), task.getDownloadUrl().getType());
            // success has to be set before returning, because the finally block deletes extractDir
            // whenever success is false.
            success = true;
            return true;
        } catch (StoreException e)
        {
            Log.v(TAG, "Epub file download was paused", e);
            // keep the partial file
            deleteEpubFile = false;
            DownloadNotifier.getInstance().onPaused(task.getNotificationHandler());
            return false;
        } catch (QueryException e)
        {
            Log.v(TAG, "Epub file download was stopped", e);
            DownloadNotifier.getInstance().onCanceled(task.getNotificationHandler());
            return false;
        } catch (DatabaseException e)
        {
            Log.e(TAG, "Epub file download failed", e);
            DownloadManager.getInstance().fail(task.getVolume().getId());
            return false;
        } catch (ZipException e)
        {
            // ZipException is a subclass of IOException, so this catch must stay ahead of the
            // IOException one. A corrupt archive is not kept for resuming, because deleteEpubFile
            // is still true.
            Log.e(TAG, "Epub file is corrupted or download was not completed", e);
            throw new EPubParsingException("Download/Unzip failed");
        } catch (IOException e)
        {
            Log.e(TAG, "Epub file download was not completed", e);
            // An out-of-space failure is rethrown as InsufficientSpaceException, and the partial
            // file is deleted in finally. Any other IOException keeps the partial file and marks
            // the volume incomplete.
            if (isOutOfSpaceError(e.getMessage()))
                throw new InsufficientSpaceException("INSUFFICIENT SPACE!");
            // keep the partial file
            deleteEpubFile = false;
            String volumeId = task.getVolume().getId();
            DownloadManager.getInstance().waitForConnection(volumeId);
            return false;
        } catch (RuntimeException e)
        {
            // The exception is rethrown unchanged; the cleanup in finally still runs.
            Log.e(TAG, "some RuntimeException happened", e);
            throw e;
        } finally
        {
            // The archive is deleted after a successful unzip as well. Only a paused download or a
            // non-space IOException leaves it for resuming, and the extracted folder survives only
            // on success.
            if (epubFile != null && deleteEpubFile)
                epubFile.delete();
            if (!success)
                FileUtils.INSTANCE.deletePath(extractDir);
        }
    }

    /**
     * Request the KEPUB data of a book.
     *
     * @param userId
     *            the user id
     * @param userKey
     *            the user key
     * @param book
     *            the book to fill in
     * @return true if the response was parsed successfully
     */
    @Override
    public boolean requestKEpub(String userId,
            String userKey, VolumeInfo book)
    {
        String getKeysRequestFormat = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<KEpubRequest xmlns=\"http://mirivio.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "\t<RequestHeader> "
                + "\t\t<UserID>@USER_ID</UserID> "
                + "\t\t<UserKey>@USER_KEY</UserKey> "
                + "\t</RequestHeader> "
                + "\t<RequestBody> "
                + "\t\t<ContentID>@VOLUME_ID</ContentID> "
                + "\t\t<VolumeID>@VOLUME_ID</VolumeID>        <NeedUserInfo>1</NeedUserInfo>       <NeedMetadataInfo>1</NeedMetadataInfo>"
                + "\t\t<ContentType>6</ContentType> "
                + "\t\t<EPubPlatform>@EPUB_PLATFORM</EPubPlatform> "
                + "\t\t<NeedDownloadURLs>true</NeedDownloadURLs>"
                + "\t</RequestBody> "
                + "</KEpubRequest>";
        // The first two arguments fill UserID and UserKey. replaceAll fills both @VOLUME_ID
        // fields.
        String getKeysRequest = getKeysRequestFormat
                .replaceAll("@USER_ID", userId)
                .replaceAll("@USER_KEY", userKey)
                .replaceAll("@VOLUME_ID",
                        book.getId())
                .replaceAll("@EPUB_PLATFORM",
                        "4");

        InputStream onlineResponseStream = networkHandler
                .postKEpubRequest(getKeysRequest);
        // No response returns false before parsing. A null parse result also counts as false.
        if (onlineResponseStream == null)
        {
            Log.e("makeKEpubRequest", "Downloading kepub failed");
            return false;
        }

        EpubKeyHandler keyHandler = new EpubKeyHandler(book);
        ResponseParser<Boolean> parser = new ResponseParser<Boolean>();
        Boolean downloaded = parser.parse(keyHandler, onlineResponseStream);
        return downloaded == null ? false : downloaded.booleanValue();
    }

    /**
     * @param includeAllOrigins
     *            true to count books of every origin, false for store books only
     * @return true if the library tab has no such books
     */
    @Override
    public boolean isLibraryEmpty(boolean includeAllOrigins)
    {
        // True when the library tab has no such books.
        return countLibraryVolumes(includeAllOrigins) == 0;
    }

    @Override
    public int countLibraryVolumes(boolean includeAllOrigins)
    {
        return store.countVolumesInTab(includeAllOrigins);
    }

    /**
     * @param imageRequest what image to get
     * @return thumbnailed cover
     */
    @Override
    public Bitmap loadThumbnail(ContentReference imageRequest,
            boolean referenceForResult)
    {
        String path = BitmapLoader.INSTANCE
                .getStoragePath(imageRequest);
        return loadImage(imageRequest, referenceForResult, path);
    }

    @Override
    public StoreConfig getUpdatedConfig()
    {
        return getConfiguration(true);
    }

    /**
     * Make a tab request against the configured end point.
     *
     * @param request the request to make
     * @return parsed response tab object
     */
    @Override
    public BrowseTab requestTabContent(LoadRequest request) {
        BrowseTab result = null;
        // Requests for this fixed tab id are refused and return null. request.tab must not be
        // null.
        if (request.tab.getId().equals("abcdefff-ffff-ffff-ffff-ffffffffefe3"))
            // the discover tab does not exist in the data store
            Log.e("requestTabContent", "Tried to make a request for the discover tab");
        else
        {
            UserAccount mostRecentUser = getCurrentUser();
            BrowseTab tab = request.tab;

            String requestString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><TabRequest xmlns=\"http://mirivio.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                    + "\t<RequestHeader> "
                    + "\t\t<UserID>@USER_ID</UserID>"
                    + "\t\t<UserKey>@USER_KEY</UserKey>"
                    + "\t</RequestHeader>"
                    + "\t<RequestBody>"
                    + "\t\t<TabID>@TAB_ID</TabID>"
                    + "\t\t<TabType>@TAB_TYPE</TabType>"
                    + "\t\t<BrowseTabType>@BROWSE_TAB_TYPE</BrowseTabType>"
                    + "\t\t<ItemsPerPage>@ITEMS_PER_PAGE</ItemsPerPage>"
                    + "\t\t<PageNumber>@PAGE_NUMBER</PageNumber>"
                    + "\t\t<EPubPlatform>@EPUB_PLATFORM</EPubPlatform>"
                    + "\t\t<ContentCategory>1</ContentCategory>"
                    + "\t\t<MonetizationState>3</MonetizationState>"
                    + "\t\t<NeedDownloadURLs>true</NeedDownloadURLs>"
                    + "\t\t<SortBy>1</SortBy>"
                    + "\t\t<Locale>@LANGUAGE</Locale> "
                    + "\t</RequestBody>"
                    + "</TabRequest>";
            // @LANGUAGE is filled in directly rather than through applyRequestOverrides, so tab
            // requests get no country override. The page number is request.start, where 1 is the
            // first page.
            requestString = requestString
                .replaceAll("@USER_ID", mostRecentUser.getUserId())
                .replaceAll("@USER_KEY", mostRecentUser.getUserKey())
                .replaceAll("@TAB_ID",
                        tab.getId())
                .replaceAll("@PAGE_NUMBER",
                        Integer.toString(request.start))
                .replaceAll("@ITEMS_PER_PAGE",
                        Integer.toString(request.count))
                .replaceAll("@TAB_TYPE",
                        Integer.toString(tab.getTabType()))
                .replaceAll("@BROWSE_TAB_TYPE",
                        Integer.toString(tab.getBrowseTabType()))
                .replaceAll("@EPUB_PLATFORM",
                        "4")
                .replaceAll("@LANGUAGE",
                        ContentRepository.getInstance().getLanguageCode());

            InputStream requestStream = networkHandler
                .postTabRequest(requestString);
            if (requestStream == null)
            {
                Log.e("requestTabContent", "Downloading Tab response failed");
            } else
            {
                boolean isDiscover = tab.isRoot();
                boolean origHasValidLibraryData =
                    SettingsImpl.getInstance().hasValidLibraryData();
                // The flag is set before parsing and reset to false only when it was false before
                // and the response gave no contents. A successful discover response leaves it set.
                if (isDiscover)
                    // a discover tab counts as valid library data
                    SettingsImpl.getInstance().setHasValidLibraryData(true);
                ShortCoverListHandler parsedResponse = new ShortCoverListHandler(
                    request);
                ResponseParser<BrowseTab> parser =
                        new ResponseParser<BrowseTab>();
                result = parser.parse(parsedResponse, requestStream);
                if (isDiscover && !origHasValidLibraryData
                    && (result == null || result.getContents() == null))
                    // discover tab did not come back with valid content,
                    // restore the flag
                    SettingsImpl.getInstance().setHasValidLibraryData(false);
            }
        }
        return result;
    }

    /**
     * Gets the annotations of a book
     *
     * @param bookId
     *            the id of the book to query
     * @param page
     *            the page to load
     * @return annotations in a {@link java.util.List} of {@link Highlight} objects
     */
    @Override
    public List<Highlight> getAnnotations(String bookId,
            int page)
    {
        List<Highlight> result = null;
        result = store.getAnnotations(bookId, page, true);
        return result;
    }
    /**
     * Update a book's read date and add it to the tab with the fixed id
     *
     * @param book the book to add
     */
    @Override
    public void addToLibrary(VolumeInfo book)
    {
        // The read date is set and the volume saved before it is added to the fixed tab id.
        updateLastRead(book);

        ContentItem ci = new ContentItem();
        ci.setId(book.getId());
        ci.setType(book.getContentType());

        store.saveTabContent("abcdefff-ffff-ffff-ffff-fffffffffffd", ci);
    }

    /**
     * Remove a book from the user's library and delete its local data.
     *
     * @param volumeId
     *            the ID of the volume to remove from the user's library. Note
     *            that this is a library ID, NOT an expanded Kobo ExpandedID
     * @return success
     */
    @Override
    public boolean removeBook(String volumeId)
    {
        if (Application.hasDemoUser())
            return true;
        // Local data is removed only after the server confirms the removal. Demo mode reports
        // success without any request.
        if (!removeFromLibrary(volumeId))
            return false;
        removeVolumeData(volumeId);
        return true;
    }

    /**
     * Queries the ContentDatabase for the number of highlights in a chapter of a book
     * @param volumeId  the book to count in
     * @return the number of highlights
     */
    @Override
    public int countHighlights(String volumeId, int chapterNumber)
    {
        int result = -1;
        result = store.countHighlights(volumeId, chapterNumber);

        return result;
    }

    /**
     * @param imageRequest  what image to get
     * @return cover with the highest quality possible
     */
    @Override
    public Bitmap loadPreview(ContentReference imageRequest, boolean referenceForResult)
    {
        return fetchCoverImage(imageRequest, referenceForResult, true);
    }

    /**
     * Get a book from the content store.
     *
     * @param id
     *            the book's ContentID
     * @return the VolumeData for the book
     */
    @Override
    public VolumeInfo getEntry(String id)
    {
        VolumeInfo result = ImageCache.getItem(id);
        if (result == null) {
            result = store.getVolume(id);
            ImageCache.putItem(result);
        }

        return result;
    }

    @Override
    public StoreConfig getCurrentConfig()
    {
        return getConfiguration(false);
    }

    @Override
    public List<ContentItem2> getBooksFromSource(LoadRequest request)
    {
        List<ContentItem2> result = null;
        try
        {
            result = store.getVolumes(request);
        } catch (Exception e)
        {
            Logger.global.log(Level.SEVERE, "Error fetching tab content.", e);
        }
        return result;
    }

    /**
     * Update a book in the content store
     *
     * @param volume the book to update entry for
     *
     * Modifies the passed in object.
     */
    @Override
    public void updateEntry(VolumeInfo volume)
    {
        VolumeInfo storedVolume = getEntry(volume.getId());
        // The passed volume takes the stored values before it is saved and queued for download.
        volume.mergeFrom(storedVolume);

        updateVolumeState(volume);
        DownloadManager.getInstance().queueWithSettings(volume.getId(), volume.getTitle());
    }

    @Override
    public Bitmap loadFullImage(ContentReference imageRequest, boolean referenceForResult)
    {
        return loadImage(imageRequest, referenceForResult,
                BitmapLoader.INSTANCE.getTempPath(imageRequest));
    }

    /**
     * Get a book from the content store, or from the server when it is not stored.
     *
     * @param volumeId
     *            the book's ContentID expanded
     * @return the VolumeData for the book
     */
    @Override
    public VolumeInfo findEntryById(String volumeId)
    {
        VolumeInfo result = getEntry(volumeId);
        if (result == null)
        {
            // The server is asked only when online. Otherwise, or when it has nothing,
            // ImportException is thrown.
            if (networkHandler.isSyncEnabled())
            {
                result = fetchVolume(volumeId);
                if (result != null)
                    return result;
            }
            Log.e(TAG, String.format("Can't get Volume! volumeID: %s",
                    volumeId));
            throw new ImportException(
                    appContext.getString(R.string.volume_unavailable));
        }
        return result;
    }

    /**
     * Save a book to the store and the cache.
     *
     * @param book the book to save
     */
    @Override
    public void saveVolume (VolumeInfo book)
    {
        // This saves the book to the store and the memory cache, and ignores a null book or id.
        if (book != null && book.getId() != null)
        {
            store.saveVolume(book);
            ImageCache.putItem(book);
        }
    }

    /**
     * Requests a book file with an auth key
     *
     * @param volumeID
     *            the request containing useful metadata
     * @return on success, a VolumeInfo object describing the downloaded book
     */
    @Override
    public VolumeInfo fetchVolume(String volumeID)
    {
        VolumeInfo result = null;
        UserAccount user = getCurrentUser();
        // No user or a null id throws IllegalArgumentException. A local id or offline state
        // returns null.
        if (user == null || volumeID == null)
        {
            Log.e(TAG, String.format(
                    "Must have user and volumeID; user: %s; volumeID: %s",
                    user, volumeID));
            throw new IllegalArgumentException(getContext().getString(
                    R.string.volume_unavailable));
        } else if (!EpubCacheManager.getInstance().isLocalId(volumeID))
        {
            // don't bother trying to fetch from server for local files
            if (networkHandler.isSyncEnabled())
            {
                result = new VolumeInfo();
                result.setId(volumeID);
                // The type is set from the cached revision level before the request.
                result.setType(EpubCacheManager.getInstance()
                        .getCacheLevelForId(volumeID));
                // A handler result without an id counts as failure.
                if ((requestKEpub(user.getUserId(), user.getUserKey(),
                        result) == true) && (result.getId() != null))
                {
                    // keep the stored data of the book
                    VolumeInfo infoCast = result;
                    // Stored data is copied onto the fetched volume before it is saved.
                    VolumeInfo storedVolume = getEntry(volumeID);
                    if (storedVolume != null)
                        infoCast.mergeFrom(storedVolume);
                    saveVolume(infoCast);
                } else
                {
                    result = null;
                }
            }
        }

        return result;
    }

    @Override
    public void invalidateConfiguration()
    {
        storeLock.lock();
        try
        {
            SharedPreferences.Editor prfEditor = preferences.edit();
            // Only the flag is cleared; stored URLs and the timestamp stay. isReady then returns
            // false, and getCurrentConfig refetches when online, reading the old values back if
            // the fetch fails.
            prfEditor.putBoolean("ConfigurationSet", false);
            prfEditor.commit();
        } finally {
            storeLock.unlock();
        }
    }

    /**
     * Remove a book's cached data and files, then queue its download again.
     * @param book the book to download again
     */
    @Override
    public void redownloadBook(VolumeInfo book)
    {
        ImageCache.removeItem(book.getId());
        EpubCacheManager.getInstance().deleteCacheDirs(book.getId(), true);
        // The existing download is removed before the book is queued again.
        DownloadManager.getInstance().remove(book.getId());
        DownloadManager.getInstance().queueWithSettings(book.getId(), book.getTitle());
    }

    @Override
    public boolean isReady()
    {
        return preferences.getBoolean("ConfigurationSet", false);
    }

    /**
     * Get a book from the content store.
     *
     * @param bookId  the book's ContentID expanded
     * @return the VolumeData for the book
     */
    @Override
    public VolumeInfo findEntryByKey(String bookId)
    {
        VolumeInfo result = getEntry(bookId);
        // A stored store entry that is not complete is also fetched again; side-loaded entries
        // have no download location and are complete as stored.
        if (result == null
                || result.getHighestSlotNumber() == 0 && !result.getContentOrigin().isExternal())
            result = fetchVolume(bookId);

        if (result == null)
        {
            Log.e(TAG, String.format("Can't get Volume! volumeID: %s",
                    bookId));
            throw new ImportException(
                    appContext.getString(R.string.volume_unavailable));
        }
        return result;
    }

    /**
     * Send the bookmarks which have not been sent yet to the server
     */
    @Override
    public void sendUnsentBookmarks()
    {
        // Demo mode never sends bookmarks.
        if (Application.hasDemoUser())
            return;

        if (networkHandler.isSyncEnabled() == false)
        {
            Log.e("SaxLiveContentProvider.sendUnsentBookmarks",
                    "Not connected so can't send bookmarks");
            return;
        }

        List<Bookmark> bm = store.getUnsentBookmarks();
        if (bm == null)
            return;

        if (bm.size() == 0)
            return;

        // Only bookmarks confirmed by the server are marked. After a failed send they stay unsent
        // for the next call.
        ArrayList<String> validBookmarkIds = filterSyncableVolumes(bm);
        // Mark the sent bookmarks in the db
        store.markBookmarksSent(validBookmarkIds);
    }

    /**
     * Remove every size of a book's cover.
     * @param book the book whose covers to remove
     */
    @Override
    public void removeCovers(VolumeInfo book)
    {
        for (NavigationTarget size : NavigationTarget.values())
        {
            ContentReference imageRequest = new ContentReference(
                    book.getImageId(), size);
            removeCover(imageRequest);
        }
    }

    @Override
    public VolumeInfo getMostRecentVolume()
    {
        VolumeInfo firstViewed = store.getMostRecentVolume();
        return firstViewed;
    }

    @Override
    public EPubDecryptKeysStringStorableHashmap getDecryptKeys(String volumeId)
    {
        EPubDecryptKeysStringStorableHashmap decryptKeys = null;
        decryptKeys = store.getEpubItems(volumeId);
        return decryptKeys;
    }

    @Override
    public void updateLastRead(VolumeInfo volume)
    {
        volume.setDateLastRead(AppUtils.currentUtcMillis());
        saveVolume(volume);
    }

    /**
     * Gets the download status for a book.
     *
     * @param volumeId
     * @return the stored download status
     */
    @Override
    public DownloadStatus getDownloadStatus(String volumeId)
    {
        DownloadStatus result = null;
        result = store.getDownloadStatus(volumeId);

        return result;
    }

    /**
     * Gets the ids of content which needs to be imported
     *
     * @return list of content ids
     */
    @Override
    public List<String> getStaleDownloadIds() {
        List<String> idsForImport = null;
        idsForImport = store.getStaleDownloadIds();
        return idsForImport;
    }

    /**
     * Gets the side loaded content items from the local database
     *
     *
     * @return list of ContentItem objects with data from the local database
     */
    @Override
    public List<ContentItem2> getSideLoadedBooks() {
        return getBooksFromSource(new LibraryLoadRequest(ContentOriginFilter.SIDE_LOADED));
    }

    /**
     * Queries the file system for all files of the specific file type
     *
     * @return list of content ids which represent the file names
     */
    @Override
    public List<String> getIdsFor(final String extension) {
        List<String> result = null;
        File dir = new File(Application.imageDir);
        // A missing images folder gives null, not an empty list.
        if (!dir.exists() || !dir.isDirectory())
            return result;

        String[] files = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only regular files whose names end in a dot plus the extension are listed.
                return name.endsWith("." + extension) && new File(dir, name).isFile();
            }
        });

        result = new ArrayList<String>(files.length);

        // The extension and its dot are stripped: "cover.jpg" with "jpg" is 9 − 4 characters,
        // leaving "cover".
        for (String f : files)
            result.add(f.substring(0, f.length() - (extension.length() + 1)));

        return result;
    }

    /**
     * Gets the ids of all stored images.
     * @return Set<String> with image ids
     */
    @Override
    public Set<String> getImageIds() {
        Set<String> result = null;
        try
        {
            result = store.getImageIds();
        } catch (Exception e)
        {
            Logger.global.log(Level.SEVERE, "Error fetching image list.", e);
        }

        return result;
    }

    /**
     * Removes the stored data, cached files and download of a book
     * @param volumeID ID of the book to remove
     */
    @Override
    public void removeVolumeData(String volumeID) {
        // Stored rows are deleted asynchronously, while the cache, files and download are removed
        // right away.
        store.deleteEpubItemsAsync(volumeID);
        ImageCache.removeItem(volumeID);
        EpubCacheManager.getInstance().deleteCacheDirs(volumeID, true);
        DownloadManager.getInstance().remove(volumeID);
    }

    /**
     * Get the device id
     *
     * @return the device's id
     */
    @Override
    public String getLastError() {

        // Sources are tried in this order: demo id, telephony device id, Wi-Fi MAC address, the id
        // stored in the default preferences, and finally a new random UUID that is then stored.
        if (Application.hasDemoUser()) return Application.deviceId;

        String do_id = null;
        try {
            TelephonyManager tm = (TelephonyManager) appContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            do_id = tm.getDeviceId();
        } catch (Throwable t) {
            Log.e(TAG,
                    "context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId() failed",
                    t);
        }
        // An empty string counts the same as no id.
        if (do_id == null || do_id.length() == 0) {
            WifiManager wm = (WifiManager) appContext
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wm.getConnectionInfo();
            do_id = connectionInfo.getMacAddress();
        }
        synchronized (this) {
            // synchronized - only one thread at a time may create and store an id
            if (do_id == null || do_id.length() == 0) {
                // see if already stored deviceId
                do_id = PreferenceManager.getDefaultSharedPreferences(
                        appContext).getString(DEVICE_ID_PREF_KEY, null);
            }
            // The stored id is consulted only when both hardware sources are empty, so the result
            // changes if one of them later becomes available.
            if (do_id == null || do_id.length() == 0) {
                do_id = UUID.randomUUID().toString();
                PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                        .putString(DEVICE_ID_PREF_KEY, do_id).commit();
            }
        }
        // make sure do_id is FILE PATH safe and URL Query Parameter safe
        do_id = Uri.encode(do_id);

        // Every source is percent-encoded on return. For example, the MAC 00:11:22:33:44:55 comes
        // back as 00%3A11%3A22%3A33%3A44%3A55, while a UUID is unchanged.
        return do_id;
    }

    @Override
    public void clearDownloadStatus(String volumeId) {
        // This deletes the stored download status for the given id.
        store.setDownloadStatus(volumeId, DownloadStatus.NOT_IN_QUEUE);
    }

    @Override
    public UserAccount getCurrentUser()
    {
        if (Application.hasDemoUser())
            return Application.demoUser;

        // use the cached account if it is valid
        if (ImageCache.getCachedAccount() == null || !ImageCache.getCachedAccount().isAuthenticated())
        {
            sharedPrefs = appContext.getSharedPreferences(
                    Application.PREFERENCES_NAME, 0);
            // Reached only when there is no cached account or it is not valid.
            String mostRecentUserID = sharedPrefs.getString("UserID", null);
            String mostRecentUserKey = sharedPrefs
                .getString("UserKey", null);
            String mostRecentUserEmail = sharedPrefs.getString("EmailAddress",
                    null);
            // A missing IsAnonymous flag reads as anonymous.
            boolean anonymous = sharedPrefs.getBoolean("IsAnonymous", true);
            UserAccount account = new UserAccount(mostRecentUserID,
                    mostRecentUserKey, mostRecentUserEmail, anonymous);
            // An invalid account is returned as null and is not cached.
            if (account != null && account.isAuthenticated())
            {
                // cache the account
                ImageCache.setCachedAccount(account);
            } else
            {
                account = null;
            }
            return account;
        } else
        {
            return ImageCache.getCachedAccount();
        }
    }

    /**
     * Take the language of the system locale when it differs from the given one
     * @param language the current language code
     * @return true if the language was updated
     */
    @Override
    public boolean updateLanguage(String language) {

        boolean updated = false;

        if (Application.hasAllLanguages) {

            String systemLanguage = TextFormatter.INSTANCE
                    .toHyphenatedLocale(appContext.getResources()
                            .getConfiguration().locale);

            // A null language counts as different from the system one.
            if (language == null || !language.equals(systemLanguage)) {

                // An unsupported system language falls back to defaultLanguage; updated is true in
                // both branches.
                if (isSupportedLanguage(systemLanguage)) {
                    this.language = systemLanguage;
                } else {
                    this.language = defaultLanguage;
                }

                updated = true;
            }
        }

        return updated;

    }

    /**
     * Restore the fallback user, or else log in anonymously again.
     * @return the current user
     */
    @Override
    public UserAccount restoreFallbackUser()
    {
        // The stored fallback account is tried first; only without one is a new anonymous login
        // made with the id from getLastError.
        UserAccount user = getFallbackAccount();
        if (user != null && user.isAuthenticated())
        {
            saveAccount(user);
        } else
        {
            Log.d("Clear user login",
                    "Fallback user work, re-requesting anonymous login");
            user = loginAnonymously(getLastError());
        }
        return user;
    }

    /**
     * Gets a highlight from the ContentDatabase
     *
     * @param id
     *            the id of the highlight
     * @return the Highlight with the settings for the highlight
     */
    @Override
    public Highlight getHighlightById(String id)
    {
        Highlight result = store.getHighlight(id);
        return result;
    }

	/**
	 * get the fallback user from SharedPreferences and construct UserAccount,
	 * only used when anonymous login indicated failure
	 *
	 * @return UserAccount
	 */

	@Override
	public UserAccount getFallbackAccount() {

		UserAccount result = null;

		sharedPrefs = appContext.getSharedPreferences(Application.PREFERENCES_NAME, 0);

		String userIdStr = sharedPrefs.getString("FallbackUserID", null);

		String userKeyStr = sharedPrefs.getString("FallbackUserKey", null);

		String userEmailStr = sharedPrefs.getString("FallbackEmail", null);

		// Both id and key are required; the email may be null. The account is always built as
		// anonymous, and FallbackIsAnonymous is not read.
		if ((userIdStr != null) && (userKeyStr != null)) {
			result = new UserAccount(userIdStr, userKeyStr, userEmailStr, true);
			// cache the account
			ImageCache.setCachedAccount(result);
		}

		return result;

	}

    /**
     * Deletes bookmarks from the ContentDatabase
     *
     * @param volumeId
     *            the book id of the bookmarks to delete
     */
    @Override
    public void deleteBookmarks(String volumeId)
    {
        store.deleteBookmarksAsync(volumeId);
    }

    @Override
    public void markHighlightDeleted(String highlightId)
    {
        store.markHighlightDeleted(highlightId);
    }

    /**
     * Clear user authorization data
     */
    @Override
    public void clearUserAuthorization()
    {
        storeLock.lock();
        try
        {
            //Clear the cached listener
            ImageCache.setCachedAccount(null);

            SharedPreferences.Editor prfEditor = appContext.getSharedPreferences(
                    Application.PREFERENCES_NAME, 0).edit();
            // These null values remove the keys. IsAnonymous and FallbackIsAnonymous are left as
            // they are.
            putStrings(prfEditor,
                    "UserID", null,
                    "UserKey", null,
                    "EmailAddress", null,
                    "FallbackUserID", null,
                    "FallbackUserKey", null,
                    "FallbackEmail", null);
            prfEditor.commit();
        } finally
        {
            storeLock.unlock();
        }
    }

    private static final String BLACK_HEX = "#000000";
    private static final String WHITE_HEX = "#FFFFFF";
    private static final String FONT_SIZE_KEY = "FONTSIZE";
    private static final String FONT_FAMILY_KEY = "FONTFAMILY";
    private static final String TEXT_COLOR_KEY = "TEXTCOLOR";
    private static final String BACKGROUND_COLOUR_KEY = "BACKGROUNDCOLOUR";
    /**
     * FONTSIZE is written literally in the template, and every key must match its constant. For
     * example, size 12, family Georgia in day mode gives font-size:12pt, font-family "Georgia",
     * color #000000 and background-color #FFFFFF.
     */
    private static final String READER_CSS_TEMPLATE = "body, p, div, span {font-size:FONTSIZEpt !important;font-family: \""
            + FONT_FAMILY_KEY + "\" !important;} "
            + "body {color: " + TEXT_COLOR_KEY + " !important; background-color: "
            + BACKGROUND_COLOUR_KEY + " !important;}"
            + "a {color: " + TEXT_COLOR_KEY + " !important;}";

    /**
     * Get the current version of the reader css
     *
     * @return a string value for readerCSS
     */
    @Override
    public String getReaderCss()
    {
        // The CSS is built from the current settings with both colors taken from night mode.
        String readerCss = buildReaderCss(null,null);
        return readerCss;
    }

    /**
     * @return true if there is no user or the user is a valid anonymous one
     */
    @Override
    public boolean isNotSignedIn()
    {
        // True when there is no user or the user is a valid anonymous one; false for any other
        // user.
        boolean available = false;
        UserAccount Blogin = getCurrentUser();
        if (Blogin == null || (Blogin.isAnonymous() && Blogin.isAuthenticated()))
        {
            available = true;
        }
        return available;
    }

    /**
     * Get user home config info for the current user
     *
     * @return config info in a StoreConfig object
     */
    @Override
    public StoreConfig getSettings()
    {
        StoreConfig safeConfig = null;
        storeLock.lock();
        try
        {
            // The network is asked only when online and the stored config is more than a day old
            // or was never set.
            if ((networkHandler.isSyncEnabled() == true) && (isConfigExpired()))
            {
                StoreConfig fetchedConfig = fetchConfiguration(getCurrentUser());
                if (fetchedConfig != null)
                {
                    Log.d(TAG, "Fetching new config.");
                    saveConfiguration(fetchedConfig);
                    safeConfig = fetchedConfig;
                }
            }
	    // The stored config is used only when ConfigurationSet is true. Otherwise safeConfig stays
	    // null and the method throws after the lock is released.
	    if ((preferences.getBoolean("ConfigurationSet",
		    false)) && (safeConfig == null))
	    {
		// fall back to the stored config
		Log.d(TAG, "Using the stored config.");

		safeConfig = new StoreConfig(preferences);

	    }

        } finally {
            storeLock.unlock();
        }

	// Make sure a config is set
        if (safeConfig == null)
            throw new ImportException("Can't get configuration on startup");

	return safeConfig;

    }

    /**
     * Make sure the current user is fully loaded.
     * @return an http-ready UserAccount
     */
    @Override
    public UserAccount ensureUser()
    {
        // The stored user is tried first, then the fallback or a new anonymous login. Without a
        // valid user, ImportException is thrown.
        UserAccount results = getCurrentUser();
        if (results == null || !results.isAuthenticated())
        {
            // could not get saved user, need to re-request from server
            results = restoreFallbackUser();
        }
        // Make sure a user is set
        if (results == null || !results.isAuthenticated())
            throw new ImportException("Can't get a user on startup");

        return results;
    }

    @Override
    public List<String> getSideLoadedIds()
    {
        return store.getSideLoadedIds();
    }

    /**
     * Delete the cached files of content which is in no tab.
     */
    @Override
    public void deleteFilesNotInTabs()
    {
        // This deletes the cached files of content that belongs to no tab.
        ArrayList<Pair<String, String>> allContent = store
                .getImagePairsNotInTabs();
        ArrayList<File> exceptionsList = EpubCacheManager.getInstance()
                .listCachedFiles(allContent);
        FileUtils.INSTANCE.deleteFiles(exceptionsList);
    }

    /**
     * Copy the internal database to temp.db in the root folder on the SD card.
     */
    @Override
    public void copyDatabaseToSdCard()
    {
        String sourcePath = store.getDatabasePath();
        // Nothing is copied without a database path or mounted external storage.
        if (sourcePath != null
                && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {

            File sourceFile = new File(sourcePath);
            File targetFile = new File(Application.dataDir +
                    File.separator +
                    "temp.db");
            // Any earlier temp.db is replaced.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            FileInputStream in = null;
            FileOutputStream out = null;
            try
            {
                targetFile.createNewFile();
                in = new FileInputStream(sourceFile);
                out = new FileOutputStream(targetFile);
                byte[] buf = new byte[8192];
                int len;
                // read returns -1 at the end of the file. The loop copies 8,192 bytes at a time.
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                Log.d(TAG, "Internal database copied to root folder.");
            } catch (IOException e)
            {
                Log.e(TAG,"Unable to copy the database", e);
            } finally
            {
                try
                {
                      if (in != null) {
                          in.close();
                      }
                      if (out != null) {
                          out.close();
                      }
                } catch (IOException e) {
                    Log.e(TAG, "Unable to close FileInputStream/FileOutputStream.", e);
                }
            }
        }
        else {
            Log.e(TAG, "Unable to copy the database since the SD card can not be found.");
        }
    }

    /**
     * Move the old download folders into the current folder locations.
     */
    @Override
    public void moveOldDownloadFolders()
    {
        File epubFolder = new File(
                Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + File.separator + Application.partnerPath +
                        Application.EPUBS_DIR);

        File imageFolder = new File(
                Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + File.separator + Application.partnerPath +
                        Application.IMAGES_DIR);

        File updatesFolder = new File(
                Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + File.separator + Application.partnerPath +
                        Application.UPDATES_DIR);

        // Rename all the download folders if applicable
        if (epubFolder.exists() || imageFolder.exists())
        {
            // Create a File container for each folder, are renaming to the below names.
            File newEpubFolder = new File(Application.epubDir);
            File newImagesFolder = new File(Application.imageDir);
            File newUpdateFolder = new File(Application.updateDir);

            try
            {
                // renameTo reports failure by returning false, not by throwing. rewriteFilePaths
                // runs after the three renames in every case.
                epubFolder.renameTo(newEpubFolder);
                imageFolder.renameTo(newImagesFolder);
                updatesFolder.renameTo(newUpdateFolder);
                store.rewriteFilePaths();
            } catch (Exception e)
            {
                Log.e(TAG, "Unable to move Kobo folder contents", e);
            }
        }

    }

    /**
     * @return the language code of the current language.  In the form "en-US"
     */
    @Override
    public String getLanguageCode()
    {
        // When following the system locale, the language is refreshed on every call before it is
        // returned.
        if (Application.hasAllLanguages)
            updateLanguage(language);
        return language;
    }

    @Override
    public void deleteAllHighlights()
    {
        // This deletes every highlight in the store.
        store.deleteAllHighlights();
    }

    @Override
    public void deleteOrphanHighlights()
    {
        // This deletes only orphan highlights.
        store.deleteOrphanHighlights();
    }

    class ResponseParser<T>
    {
        /**
         * Parse an incoming SAX stream into an object.
         * @param handler processes the response
         * @param responseStream incoming stream
         * @return response as an object, or null
         */
        public T parse(
                ResultHandler<T> handler, InputStream responseStream)
        {
            // Each call builds a new XMLReader from the shared factory. Any exception thrown in
            // this block, including the RuntimeException for a failed instantiation, is logged
            // below and makes the method return null, which callers treat as failure.
            T results = null;
            InputStream actualInputStream = responseStream;
            try
            {
                XMLReader xmlreader = null;
                try {
                    xmlreader = saxParserFactory.newSAXParser().getXMLReader();
                } catch (Exception e) {
                    throw new RuntimeException("Unable to process server requests: XmlParser failed on instantiation.");
                }

                xmlreader.setContentHandler(handler);

                // With response logging on, the reader gets an in-memory copy; logResponse has
                // already closed the original stream.
                if (SettingsImpl.getInstance().shouldShowResponses())
                {
                    actualInputStream = logResponse(actualInputStream);
                }

                InputSource xmlInput = new InputSource(actualInputStream);

                long parseTime = System.currentTimeMillis();
                xmlreader.parse(xmlInput);
                parseTime = System.currentTimeMillis() - parseTime;
                Log.d("END PARSE SAX", String.valueOf(parseTime));

                results = handler.getResult();
            } catch (Exception e)
            {
                Logger.global.log(Level.SEVERE, "FAILED Parsing response", e);
            } finally
            {
                // The stream is closed whether or not parsing succeeded, so callers must not read
                // it again.
                if (actualInputStream != null)
                {
                    try
                    {
                        actualInputStream.close();
                    } catch (IOException e)
                    {
                        Logger.global.log(Level.SEVERE,
                                "Could not close input stream.", e);
                    }
                }
            }
            return results;
        }

        public InputStream logResponse(InputStream originalInput)
        {
            // The whole response is buffered in memory. Lines are decoded with the platform
            // default charset, re-encoded as UTF-8, and each ends with "\n". After a read error,
            // the text read so far is returned.
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    originalInput));
            String line = "";
            StringBuilder buf = new StringBuilder();
            try
            {
                while ((line = in.readLine()) != null)
                {
                    buf.append(line + "\n");
                    Log.d("RESPONSE", line);
                }
            } catch (IOException ioe)
            {
                Log.e(TAG, "", ioe);

            } finally
            {
                try
                {
                    originalInput.close();
                } catch (IOException ioe)
                {
                    Log.e(TAG, "", ioe);
                }
            }
            InputStream copy = null;
            try
            {
                // Every Java platform must support UTF-8, so the catch below is not entered.
                copy = new ByteArrayInputStream(buf.toString().getBytes(
                        "UTF-8"));
            } catch (UnsupportedEncodingException e)
            {
                // can't happen
            }

            return copy;
        }

    }

}
