/*
 * Holds the XML request bodies, placeholder tokens, response key names and device-derived values
 * for talking to the mirivio service, plus the interface whose methods post those requests and
 * handle images, sync and downloads. Each template carries "@NAME" tokens that match the
 * substitution constants, so a caller fills in user, tab, volume or query values before handing
 * the finished string to the matching post method, which returns an InputStream. Most templates
 * are compile-time constants. The device fields and the two requests built from them are computed
 * once, when the interface is first initialized, so device data must be ready by then.
 */
package com.mirivio.samsung.android.data;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.device.DeviceInfo;
import com.mirivio.samsung.android.config.StoreConfig;
import com.mirivio.samsung.android.download.DownloadTask;
import com.mirivio.samsung.android.screens.AppLoading;
import com.mirivio.samsung.android.util.ContentReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

public interface RequestTemplates {

    // ====================================================================================
    // Request templates

    public static final String SEARCH_FIELD                        = "@SEARCH_FIELD";
    /**
     * Search tokens, each matching the same text inside SEARCH_REQUEST_TEMPLATE, so replacing the
     * constant's value fills that element.
     */
    public static final String SEARCH_TYPE                         = "@SEARCH_TYPE";
    public static final String CONTENT_CATEGORY                    = "@CONTENT_CATEGORY";
    public static final String MONETIZATION_STATE                  = "@MONETIZATION_STATE";
    public static final String QUERY                               = "@QUERY";
    public static final String EPUB_PLATFORM                       = "@EPUB_PLATFORM";
    /**
     * Mixed-case tokens, unlike the upper-case ones used inside the request templates below.
     */
    public static final String DOWNLOAD_PROGRESS                   = "@DownloadProgress";
    public static final String DOWNLOAD_LENGTH                     = "@DownloadLength";
    public static final String VOLUME_ID_XML                       = "<VolumeID>@VOLUME_ID</VolumeID> ";
    public static final String CONTENT_TYPE_CODE                   = "4";
    /**
     * Shared with CONFIGURATION_REQUEST, where the token is left in place for later substitution
     * of the locale.
     */
    public static final String LANGUAGE                            = "@LANGUAGE";

    public static final String TAB_REQUEST_TEMPLATE = ""                          +
    	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"                              +
    	"<TabRequest xmlns=\"http://mirivio.com\""                              +
    	" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"               +

        "	<RequestHeader> "                                                     +
        "		<UserID>@USER_ID</UserID>"                                        +
        "		<UserKey>@USER_KEY</UserKey>"                                     +
        "	</RequestHeader>"                                                     +

        "	<RequestBody>"                                                        +
        "		<TabID>@TAB_ID</TabID>"                                           +
        "		<TabType>@TAB_TYPE</TabType>"                                     +
        "		<BrowseTabType>@BROWSE_TAB_TYPE</BrowseTabType>"                  +
        "		<ItemsPerPage>@ITEMS_PER_PAGE</ItemsPerPage>"                     +
        "		<PageNumber>@PAGE_NUMBER</PageNumber>"                            +
        "		<EPubPlatform>@EPUB_PLATFORM</EPubPlatform>"                      +
        "		<ContentCategory>1</ContentCategory>"                             +
        "		<MonetizationState>3</MonetizationState>"                         +
        "		<NeedDownloadURLs>true</NeedDownloadURLs>"                        +
        "		<SortBy>1</SortBy>"                                               +
        "		<Locale>@LANGUAGE</Locale> " +
        "	</RequestBody>" +
        "</TabRequest>";

    public static final String KEPUB_REQUEST_TEMPLATE = ""                        +
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"                              +
        "<KEpubRequest xmlns=\"http://mirivio.com\""                            +
        " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"               +
        "	<RequestHeader> "                                                     +
        "		<UserID>@USER_ID</UserID> "                                       +
        "		<UserKey>@USER_KEY</UserKey> "                                    +
        "	</RequestHeader> "                                                    +
        "	<RequestBody> "                                                       +
        "		<ContentID>@VOLUME_ID</ContentID> "                               +
        "		<VolumeID>@VOLUME_ID</VolumeID> "                                 +
        "       <NeedUserInfo>1</NeedUserInfo>" +
        "       <NeedMetadataInfo>1</NeedMetadataInfo>" +
        "		<ContentType>6</ContentType> "                                    +
        "		<EPubPlatform>@EPUB_PLATFORM</EPubPlatform> "                     +
        "		<NeedDownloadURLs>true</NeedDownloadURLs>" +
        "	</RequestBody> " +
        "</KEpubRequest>";

    /**
     * Tokens for the per-bookmark fields of KEPUB_BOOKMARK_TEMPLATE and BOOKMARK_REQUEST_TEMPLATE.
     */
    public static final String EPUB_CONTENT_SOURCE                  = "@EPUB_CONTENT_SOURCE";
    public static final String ANCHOR                               = "@ANCHOR";
    public static final String DATE_BOOKMARKED                      = "@DATE_BOOKMARKED";
    public static final String DELETE                               = "@DELETE";

    /**
     * Token that marks where KEPUB_BOOKMARK_REQUEST_TEMPLATE expects the concatenated bookmark
     * entries.
     */
    public static final String BOOKMARK_LIST                        = "@BOOKMARK_LIST";
    /**
     * Request for exactly one bookmark, with a fixed paragraph flag and a word offset of zero.
     * Only the volume, the delete flag and the date come from tokens, so sending several bookmarks
     * means building one request per bookmark.
     */
    public static final String BOOKMARK_REQUEST_TEMPLATE            =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"                          +
        "<BookmarkRequest xmlns=\"http://mirivio.com\""                     +
        " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"           +
        "	<RequestHeader>"                                                  +
        "		<UserID>@USER_ID</UserID>"                                    +
        "		<UserKey>@USER_KEY</UserKey>"                                 +
        "	</RequestHeader>"                                                 +
        "	<RequestBody>" +
        "   <BookmarkList>" +
        "     <Bookmark>"                                                     +
        "		<ContentID>@VOLUME_ID</ContentID>" +
        "       <ContentType>5</ContentType>" +
        "		<ParagraphBookmarked>1</ParagraphBookmarked>"                 +
        "		<BookmarkWordOffset>0</BookmarkWordOffset>" +
        "		<Delete>@DELETE</Delete>" +
        "		<DateBookmarked>@DATE_BOOKMARKED</DateBookmarked>" +
        "      </Bookmark>" +
        "     </BookmarkList>" +
        "	</RequestBody>" +
        "</BookmarkRequest>";

    /**
     * Wrapper for a batch of bookmarks: the BOOKMARK_LIST token sits inside KEpubBookmarkList.
     * Because BOOKMARK_LIST is itself a constant, this whole string is still a compile-time
     * constant. For two bookmarks, two filled copies of KEPUB_BOOKMARK_TEMPLATE are joined and
     * substituted for that one token.
     */
    public static final String KEPUB_BOOKMARK_REQUEST_TEMPLATE = ""          +
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"                              +
            "<KEpubBookmarkRequest xmlns=\"http://mirivio.com\""                     +
            " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
            "	<RequestHeader>"                                                  +
            "		<UserID>@USER_ID</UserID>"                                    +
            "		<UserKey>@USER_KEY</UserKey>"                                 +
            "	</RequestHeader>"                                                 +
            "	<RequestBody>" +
            "   <KEpubBookmarkList>"      +
            BOOKMARK_LIST +
            "   </KEpubBookmarkList>" +
            "	</RequestBody>" +
            "</KEpubBookmarkRequest>";

    public static final String KEPUB_BOOKMARK_TEMPLATE      =
                        "     <KEpubBookmark>"                                         +
                        "		<ContentID>@VOLUME_ID</ContentID>" +
                        "       <ContentType>5</ContentType>" +
                        "		<EpubContentSource>" + EPUB_CONTENT_SOURCE + "</EpubContentSource>" +
                        "		<Anchor>" + ANCHOR                     + "</Anchor>" +
                        "		<DateBookmarked>@DATE_BOOKMARKED</DateBookmarked>" +
                        "     </KEpubBookmark>";

    /**
     * Every body field here is a token, including ContentCategory and MonetizationState, unlike
     * the fixed values in the tab request. Substituted text lands directly inside the elements, so
     * reserved XML characters such as & or < in a query would break the document unless escaped
     * first, as CONFIGURATION_REQUEST does for the carrier name.
     */
    public static final String SEARCH_REQUEST_TEMPLATE = ""                       +
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"                              +
        "<SearchRequest xmlns=\"http://mirivio.com\""                           +
        " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"               +
        "	<RequestHeader> "                                                     +
        "		<UserID>@USER_ID</UserID> "                                       +
        "		<UserKey>@USER_KEY</UserKey> "                                    +
        "	</RequestHeader> "                                                    +
        "	<RequestBody> "                                                       +
        "		<Query>@QUERY</Query> "                                           +
        "		<PageNumber>@PAGE_NUMBER</PageNumber> "                           +
        "		<ItemsPerPage>@ITEMS_PER_PAGE</ItemsPerPage> "                    +
        "		<SearchField>@SEARCH_FIELD</SearchField> "                        +
        "		<SearchType>@SEARCH_TYPE</SearchType> "                           +
        "		<ContentCategory>@CONTENT_CATEGORY</ContentCategory> "            +
        "		<MonetizationState>@MONETIZATION_STATE</MonetizationState> "      +
        "	</RequestBody> "                                                      +
        "</SearchRequest>";

    // End request templates
    // ====================================================================================

    public static final String XML_DECLARATION             = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    /**
     * Opens with the default namespace and separates the two attributes with a space. The callers
     * below insert it after the element name and a space, giving "<Name xmlns=... xmlns:xsi=...>".
     */
    public static final String XMLNS_ATTRIBUTES            = "xmlns=\"http://mirivio.com\" " +
                                                              "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
    /**
     * Plain opening tag with no surrounding whitespace, for matching or splicing at the body
     * boundary.
     */
    public static final String REQUEST_BODY_OPEN           = "<RequestBody>";


    // Keys
    public static final String COUNTRY_CODE_OVERRIDE       = "CountryCodeOverride";
    /**
     * Bare names without the "@" prefix, so substitution never touches them; they name elements or
     * keys rather than template tokens.
     */
    public static final String CONTENTS                    = "Contents";
    public static final String MOBILE_CONTENT              = "MobileContent";
    public static final String ERROR_KEY                   = "ErrorKey";
    public static final String ERROR_MESSAGE               = "ErrorMessage";
    public static final String PARAMETER                   = "Parameter";
    public static final String KEY                         = "Key";
    public static final String VALUE                       = "Value";
    public static final String TAB                         = "Tab";


    // ====================================================================================
    // Substitution strings
    public static final String DEVICE_ID                    = "@DEVICE_ID";
    /**
     * Same text as the tokens written literally in the templates above, so replacing USER_ID's
     * value fills the UserID element in every template.
     */
    public static final String USER_ID                      = "@USER_ID";
    public static final String USER_KEY                     = "@USER_KEY";
    public static final String TAB_ID                       = "@TAB_ID";
    public static final String BROWSE_TAB_TYPE              = "@BROWSE_TAB_TYPE";
    public static final String TAB_TYPE                     = "@TAB_TYPE";
    public static final String VOLUME_ID                    = "@VOLUME_ID";
    public static final String PAGE_NUMBER                  = "@PAGE_NUMBER";
    public static final String ITEMS_PER_PAGE               = "@ITEMS_PER_PAGE";
    // End Substitution strings


    // Log level used for this application
    public static final Level  LOG_LEVEL                    = Level.SEVERE;


    /**
     * Unlike the constants above, these call into DeviceInfo.instance. They are evaluated when the
     * interface is initialized, which happens on first access to one of these or a request built
     * from them. Reading a compile-time constant such as USER_ID does not trigger it.
     * DeviceInfo.instance must therefore exist before that point, and the captured values never
     * change afterwards.
     */
    public static final String PLATFORM_TYPE                = DeviceInfo.instance.getDeviceType();
    public static final String PLATFORM_ID                  = DeviceInfo.instance.getDeviceId();
    public static final String PLATFORM_OS                  = DeviceInfo.instance.getOsName();
    /**
     * The SDK level is an int, converted to text so it can be concatenated into the requests.
     */
    public static final String PLATFORM_OS_VERSION          = Integer.toString(DeviceInfo.instance.getSdkVersion());
    /**
     * Uri.encode percent-escapes characters in the model name such as spaces, so it is sent in
     * encoded form.
     */
    public static final String DEVICE_MODEL                 = Uri.encode(Build.MODEL);


    public static final String ANONYMOUS_AUTH_REQUEST = ""                                                 +
        XML_DECLARATION                                                                                    +
        "<AnonymousAuthenticationRequest " + XMLNS_ATTRIBUTES + ">"                                        +
        "	<RequestHeader/> "                                                                             +
        "	<RequestBody>"                                                                                 +
        "		<PlatformType>" + PLATFORM_TYPE + "</PlatformType>"                                        +
        "		<PlatformID>" + PLATFORM_ID + "</PlatformID>"                                              +
        "		<PlatformOsVersion>" + PLATFORM_OS_VERSION + "</PlatformOsVersion>"                        +
        "		<ApplicationVersion>" + Application.versionName + "</ApplicationVersion>"                                +
        "		<DeviceID>" + DEVICE_ID + "</DeviceID>"                                                    +
        "		<AffiliateName>" + Application.affiliate + "</AffiliateName>"                                            +
        "		<Partner>" + Application.partner + "</Partner>"                   +
        "	</RequestBody>"                                                                                +
        "</AnonymousAuthenticationRequest>";




    public static final String CONFIGURATION_REQUEST = ""                         +
        XML_DECLARATION                                                           +
        "<ConfigurationRequest " + XMLNS_ATTRIBUTES + ">"                         +
        "	<RequestHeader/> "                                                    +
        "	<RequestBody> "                                                       +
        "		<PlatformType>"      + PLATFORM_TYPE + "</PlatformType> "         +
        "		<PlatformID>"        + PLATFORM_ID + "</PlatformID>" + 
        "		<DeviceModel>"       + DEVICE_MODEL + "</DeviceModel> "           +
        "		<PlatformOS>"        + PLATFORM_OS + "</PlatformOS> "             +
        "		<PlatformOsVersion>" + PLATFORM_OS_VERSION + "</PlatformOsVersion> "           +
        "		<ApplicationVersion>" + Application.versionName + "</ApplicationVersion> "                   +
        "		<AffiliateName>"     + Application.affiliate + "</AffiliateName>"                               +
        "		<Partner>"     + Application.partner + "</Partner>"                +
        "		<CarrierName>"     + TextUtils.htmlEncode(String.valueOf(Application.networkOperator)) + "</CarrierName> "             +
        "		<Locale>" + LANGUAGE + "</Locale> "                      +
        "	</RequestBody> "                                                      +
        "</ConfigurationRequest>";

    /**
     * Returns the image bytes fetched from the URL the reference builds with the given store
     * configuration.
     */
    public byte[] fetchImageData( ContentReference ref, StoreConfig config );

    /**
     * Takes a fully substituted ANONYMOUS_AUTH_REQUEST string and returns an InputStream.
     */
    public InputStream postAnonymousAuthenticationRequest( String request );

    /**
     * Getter and setter pair for one sync flag.
     */
    public boolean isSyncEnabled();
    public void setSyncEnabled( boolean syncEnabled );

	/**
	 * May throw IOException while saving the task's data to destPath.
	 */
	public void saveDownload( DownloadTask task, File destPath ) throws IOException;
	/**
	 * Resolves a File for the given URL, with the updater task passed in alongside it.
	 */
	public File getUpdateFile( AppLoading.AppUpdateAsyncTask updater, String url );

    /**
     * Each post method takes a completed template of the matching name and returns an InputStream.
     */
    public InputStream postKEpubBookmarkRequest( String request );

    public InputStream postBookmarkRequest( String request );
    public InputStream postConfigurationRequest( String request );
    public InputStream postSearchRequest( String request );

    public InputStream postTabRequest( String request );

    public InputStream postKEpubRequest( String request );
    /**
     * No template for volume requests is defined here.
     */
    public InputStream postVolumeRequest(String request);
}
