/*
 * Maps the current device class to UI choices: resource ids for colors, dimensions, layouts,
 * strings, menus and drawables; the activity classes and helper objects to create; and navigation
 * actions such as opening the main screen or a purchase. Most methods choose between a tablet
 * value and a phone value. Some first single out partner tablets, vendor tablets or partner
 * affiliates, so branch order matters wherever those groups overlap with tablets. The shared
 * instance also configures activity windows: applyActivityConfig looks up the activity's class
 * name in four static sets and applies fullscreen, orientation, brightness and dimming, in that
 * order.
 */
package com.mirivio.samsung.android.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.util.AnalyticsTracker;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.TextColorizer;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.bookmark.Navigator;
import com.mirivio.samsung.android.bookmark.WebStoreNavigator;
import com.mirivio.samsung.android.reading.AddNoteActivity;
import com.mirivio.samsung.android.reading.EPubScrubber;
import com.mirivio.samsung.android.reading.EPubViewerBase;
import com.mirivio.samsung.android.reading.PageFlipDelegate;
import com.mirivio.samsung.android.reading.PageFlipDisabledDelegate;
import com.mirivio.samsung.android.reading.PageFlipSamsungDelegate;
import com.mirivio.samsung.android.reading.phone.EPubViewerPhone;
import com.mirivio.samsung.android.reading.phone.LibraryInformationPagePhone;
import com.mirivio.samsung.android.reading.phone.ReadingSettingsPage;
import com.mirivio.samsung.android.reading.phone.TextSelectorActivityPhone;
import com.mirivio.samsung.android.reading.tablet.AddNoteActivityTablet;
import com.mirivio.samsung.android.reading.tablet.EPubScrubberTabletSamsung;
import com.mirivio.samsung.android.reading.tablet.EPubViewerTablet;
import com.mirivio.samsung.android.reading.tablet.LibraryInformationPageTablet;
import com.mirivio.samsung.android.reading.tablet.TextSelectorActivityTablet;
import com.mirivio.samsung.android.screens.BasicLibraryOptionsMenuHandler;
import com.mirivio.samsung.android.screens.CustomAlertDialog;
import com.mirivio.samsung.android.screens.CustomProgressDialog;
import com.mirivio.samsung.android.screens.ExtendedLibraryOptionsMenuHandlerSamsung;
import com.mirivio.samsung.android.screens.IOptionsMenuHandler;
import com.mirivio.samsung.android.screens.KoboActivity;
import com.mirivio.samsung.android.screens.LibraryBase;
import com.mirivio.samsung.android.screens.LibraryOptionsMenuHandlerPhone;
import com.mirivio.samsung.android.screens.Login;
import com.mirivio.samsung.android.screens.SideLoadingListAdapter;
import com.mirivio.samsung.android.screens.SideLoadingPage;
import com.mirivio.samsung.android.screens.TabListAdapter;
import com.mirivio.samsung.android.screens.TabListAdapterLibrary;
import com.mirivio.samsung.android.screens.TabPage;
import com.mirivio.samsung.android.screens.phone.Discover;
import com.mirivio.samsung.android.screens.phone.ImReading;
import com.mirivio.samsung.android.screens.phone.PurchasePage;
import com.mirivio.samsung.android.screens.phone.SideLoadingListAdapterPhone;
import com.mirivio.samsung.android.screens.phone.SideLoadingPagePhone;
import com.mirivio.samsung.android.screens.tablet.SideLoadingListAdapterTablet;
import com.mirivio.samsung.android.screens.tablet.SideLoadingPageTablet;
import com.mirivio.samsung.android.screens.tablet.TabListAdapterLibrarySamsung;
import com.mirivio.samsung.android.screens.tablet.TabletMainPage;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.views.LibraryViewHeader;
import com.mirivio.samsung.android.views.tablet.TabletBookView;
import com.mirivio.samsung.android.views.tablet.TabletBookViewCompact;

import java.util.HashSet;
import java.util.Set;

public class DeviceUiConfig extends DeviceProfile {

    /**
     * Static fields initialize in textual order, so this instance exists before the static block
     * below fills the activity sets; the constructor must not read those sets. As with DeviceInfo,
     * the profile fields are captured when this class is first used.
     */
    public static DeviceUiConfig instance = new DeviceUiConfig();

    /**
     * Keyed by fully-qualified class name and matched exactly, so a subclass of a listed activity
     * is not configured unless its own name is added. The sets are filled once in the static block
     * and only read afterwards.
     */
    private static final Set<String> fullscreenActivities = new HashSet<String>();
    private static final Set<String> orientationActivities = new HashSet<String>();
    private static final Set<String> brightnessActivities = new HashSet<String>();
    private static final Set<String> dimmingActivities = new HashSet<String>();

    static {
        fullscreenActivities.add(LibraryInformationPageTablet.class.getName());
        fullscreenActivities.add(TextSelectorActivityTablet.class.getName());

        orientationActivities.add(LibraryInformationPagePhone.class.getName());
        orientationActivities.add(LibraryInformationPageTablet.class.getName());
        orientationActivities.add(EPubViewerPhone.class.getName());
        orientationActivities.add(EPubViewerTablet.class.getName());
        orientationActivities.add(TextSelectorActivityPhone.class.getName());
        orientationActivities.add(TextSelectorActivityTablet.class.getName());
        orientationActivities.add(AddNoteActivity.class.getName());
        orientationActivities.add(AddNoteActivityTablet.class.getName());
        orientationActivities.add(ReadingSettingsPage.class.getName());

        brightnessActivities.add(LibraryInformationPagePhone.class.getName());
        brightnessActivities.add(LibraryInformationPageTablet.class.getName());
        brightnessActivities.add(EPubViewerPhone.class.getName());
        brightnessActivities.add(EPubViewerTablet.class.getName());
        brightnessActivities.add(TextSelectorActivityPhone.class.getName());
        brightnessActivities.add(TextSelectorActivityTablet.class.getName());
        brightnessActivities.add(AddNoteActivity.class.getName());
        brightnessActivities.add(AddNoteActivityTablet.class.getName());
        brightnessActivities.add(ReadingSettingsPage.class.getName());

        dimmingActivities.add(SideLoadingPageTablet.class.getName());
        dimmingActivities.add(TextSelectorActivityTablet.class.getName());
        dimmingActivities.add(AddNoteActivityTablet.class.getName());
    }

    private DeviceUiConfig() {
    }

    public boolean isTabletLayout() {
        return isTablet;
    }

    public boolean isPhoneLayout() {
        return !isTablet;
    }

    public boolean isMultiWindow() {
        // Tests the landscape bit of the orientation that UIHelper reports. Landscape (2) gives
        // true and portrait (1) gives false.
        return (UIHelper.INSTANCE.getOrientation() & Configuration.ORIENTATION_LANDSCAPE) == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isPartnerAffiliateDevice() {
        return isPartnerAffiliate();
    }

    public boolean isNotPartnerAffiliate() {
        return !isPartnerAffiliate();
    }

    /*
    INTEGER
     */

    public int getIntegerValue(int resource) {
        return Application.getAppContext().getResources().getInteger(resource);
    }

    /*
    COLOR
     */

    public int getColor(int resource) {
        // Resolves a color resource id to a color value through the application context. Use it on
        // the ids returned by getBackgroundColor and getSubtitleColor.
        return Application.getAppContext().getResources().getColor(resource);
    }

    public int getBackgroundColor(boolean isRead) {
        // Returns a resource id, not a resolved color. Pass it through getColor or TextColorizer
        // before drawing.
        return isRead ? R.color.au : R.color.ar;
    }

    public String getLabelText(boolean isRead) {
        // Passes the resource id from getBackgroundColor to TextColorizer.getHexColor and returns
        // its string.
        return TextColorizer.INSTANCE.getHexColor(getBackgroundColor(isRead));
    }

    public int getSubtitleColor(boolean isRead) {
        // Like getBackgroundColor, this returns a color resource id. Read items get a tablet id or
        // a phone id; unread items get the same id on every device.
        if (isRead && isTablet) {
            return R.color.ax;

        } else if (isRead) {
            return R.color.aw;
        }

        return R.color.at;
    }

    public String getSecondaryLabelText(boolean isRead) {
        return TextColorizer.INSTANCE.getHexColor(getSubtitleColor(isRead));
    }

    /*
    DRAWABLES
     */

    public Drawable getDrawable(int resource) {
        // Each call loads a fresh Drawable from the application resources.
        return Application.getAppContext().getResources().getDrawable(resource);
    }

    public int getDimensionSize(int resource) {
        // getDimension returns pixels as a float, and the cast truncates toward zero, so 12.7
        // becomes 12.
        return (int) Application.getAppContext().getResources().getDimension(resource);
    }

    public int getBannerHeight() {
        int height;

        // Partner tablets are checked before the plain tablet case because they also pass
        // isTablet. Each call loads the drawable and uses its minimum height as the banner height
        // in pixels.
        if (isPartnerTablet()) {
            height = getDrawable(R.drawable.eQ).getMinimumHeight();
        } else if (isTablet) {
            height = getDrawable(R.drawable.eR).getMinimumHeight();
        } else {
            height = getDrawable(R.drawable.eO).getMinimumHeight();
        }

        return height;
    }

    public int getHeaderBackgroundRes() {
        // Returns a drawable id for partner tablets but a color id for all other devices, so
        // callers must accept either resource type.
        return isPartnerTablet() ? R.drawable.eQ : R.color.o;
    }

    public int getTitleMargin() {
        return isTablet ? getDimensionSize(R.dimen.G) : getDimensionSize(R.dimen.F);
    }

    public int getTitleTextSize() {
        return isTablet ? getDimensionSize(R.dimen.C) : getDimensionSize(R.dimen.B);
    }

    public int getIconPadding() {
        return isTablet ? getDimensionSize(R.dimen.A) : getDimensionSize(R.dimen.z);
    }

    public int getIconSize() {
        return isTablet ? getDimensionSize(R.dimen.I) : getDimensionSize(R.dimen.H);
    }

    public int getBottomBarPadding() {
        // Phones get zero rather than a dimension resource.
        return isTablet ? getDimensionSize(R.dimen.Y) : 0;
    }

    public int getGridSpacing() {
        return isTablet ? getDimensionSize(R.dimen.w) : getDimensionSize(R.dimen.v);
    }

    public int getToolbarHeight() {
        return isTablet ? getDimensionSize(R.dimen.K) : getDimensionSize(R.dimen.J);
    }

    public int getSubtitleMargin() {
        return isTablet ? getDimensionSize(R.dimen.E) : getDimensionSize(R.dimen.D);
    }

    public int getMarginSmall() {
        return isTablet ? getDimensionSize(R.dimen.e) : getDimensionSize(R.dimen.d);
    }

    public int getMaxLines() {
        // Two lines only on a tablet whose orientation has the landscape bit; every other case
        // gets one.
        boolean isMultiWindow = isMultiWindow();
        return isTablet && isMultiWindow ? 2 : 1;
    }

    /*
    LAYOUTS
     */

    public int getListRowLayout() {
        return isTablet ? R.layout.Z : R.layout.Y;
    }

    public int getLibraryLayout() {
        return isTablet ? R.layout.ag : R.layout.aa;
    }

    public int getLoginLayout() {
        return isTablet ? R.layout.ah : R.layout.M;
    }

    public int getEmptyLibraryLayout() {
        return isTablet ? R.layout.ai : R.layout.N;
    }

    public int getGridRowLayout() {
        return isTablet ? R.layout.af : R.layout.ae;
    }

    public int getDefaultFontSize() {
        // Both font getters read the DeviceInfo array on tablets, so a partner tablet uses
        // position 3 and other tablets use position 2. A normal-density phone gets the fixed 14.
        return isPartnerTablet() ? DeviceInfo.instance.getFontSizeXLarge() : DeviceInfo.instance.getFontSizeLarge();
    }

    public int getWelcomeLayout() {
        // Nested choice: partner tablet first, then any other tablet, then phone.
        return isPartnerTablet() ? R.layout.bf : isTablet ? R.layout.be : R.layout.bd;
    }

    public int getListItemLayout() {
        return isTablet ? R.layout.am : R.layout.ak;
    }

    public int getViewerLayout() {
        return isTablet ? R.layout.D : R.layout.C;
    }

    public int getGridItemLayout() {
        return isTablet ? R.layout.aG : R.layout.aF;
    }

    public View createLibraryHeader(LibraryBase library, boolean isFavorites) {
        int layout;

        // Phones are decided first, so the partner-tablet check only separates tablets. Each of
        // the three device groups has a favorites layout and a non-favorites layout.
        if (isPhoneLayout()) {
            layout = isFavorites ? R.layout.ab : R.layout.V;
        } else if (isPartnerTablet()) {
            layout = isFavorites ? R.layout.ac : R.layout.W;
        } else {
            layout = isFavorites ? R.layout.ad : R.layout.X;
        }

        return new LibraryViewHeader(library, isFavorites, layout);
    }

    /*
    TEXT
     */

    public int getTabTitleRes() {
        return isTablet ? R.string.L : R.string.aB;
    }

    public int getTitleRes() {
        // Partner tablet wins over vendor tablet. Both checks require a tablet, so phones always
        // get the last id; getSubtitleRes below follows the same order.
        return isPartnerTablet() ? R.string.fC : (isVendorTablet() ? R.string.fz : R.string.fy);
    }

    public int getSubtitleRes() {
        return isPartnerTablet() ? R.string.fD : (isVendorTablet() ? R.string.fA : R.string.fB);
    }

    public int getHelpTextRes() {
        return isVendorTablet() ? R.string.cH : R.string.cG;
    }

    public int getErrorTextRes() {
        return isTablet ? R.string.dc : R.string.hP;
    }

    public int getAffiliateTextRes() {
        // Keyed on the affiliate alone, so partner phones and partner tablets share the same text.
        return isPartnerAffiliate() ? R.string.bF : R.string.bH;
    }

    public int getAnnotationButtonAlignment() {
        // Partner tablets get ALIGN_PARENT_LEFT, all other devices get ALIGN_PARENT_RIGHT.
        return isPartnerTablet() ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT;
    }

    /*
    MENU
     */

    public int getOptionsMenuRes() {
        return isPartnerTablet() ? R.menu.f : R.menu.d;
    }

    public int getHomeIconRes() {
        return isTablet ? R.drawable.fE : R.drawable.fD;
    }

    public IOptionsMenuHandler createOptionsMenuHandler() {
        IOptionsMenuHandler menuHandler;

        // Partner tablets are tested first because they also satisfy isTablet. Each call builds a
        // new handler.
        if (isPartnerTablet()) {
            menuHandler = new ExtendedLibraryOptionsMenuHandlerSamsung();
        } else if (isTablet) {
            menuHandler = new BasicLibraryOptionsMenuHandler();
        } else {
            menuHandler = new LibraryOptionsMenuHandlerPhone();
        }

        return menuHandler;
    }

    /*
    BEHAVIOR
     */

    public boolean shouldShowLibraryHeader() {
        return !isPartnerTablet();
    }

    public int getBackIconRes() {
        return isTablet ? R.drawable.bv : R.drawable.bu;
    }

    public int getGridColumns() {
        boolean isMultiWindow = isMultiWindow();
        // Starts at 5, which is kept for tablets with the landscape bit and for normal-density
        // non-retail phones in landscape. Otherwise, tablets get 3 on long screens and 4 on
        // others. Low-density phones get 4 in landscape and 2 otherwise. Other phones get 4
        // (retail) or 3 when not in landscape, and retail phones in landscape get 6. Example: a
        // normal-density retail phone in portrait gets 4.
        int gridColumns = 5;

        if (isTablet) {
            if (!isMultiWindow) {
                gridColumns = isLongScreen ? 3 : 4;
            }
        } else if (DeviceInfo.instance.isLowDensity()) {
            gridColumns = isMultiWindow ? 4 : 2;
        } else if (!isMultiWindow) {
            gridColumns = isRetailAffiliatePhone() ? 4 : 3;
        } else if (isRetailAffiliatePhone()) {
            gridColumns = 6;
        }

        return gridColumns;
    }

    public int getVisibleRowCount() {
        Display display = ((WindowManager)Application.getAppContext().
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // The full display height in pixels, minus the banner, is the space available for rows.
        int visibleHeight = display.getHeight() - getBannerHeight();
        int placeholderHeight =
                Application.getAppContext().getResources().getDrawable(getPlaceholderRes()).getMinimumHeight();

        // A zero-height placeholder is guarded with a fixed 7, which avoids dividing by zero.
        // Otherwise integer division plus one counts a partly visible row. Example: display 800,
        // banner 80, placeholder 150 gives 720 / 150 = 4, plus 1 = 5.
        return placeholderHeight == 0 ? 7 : (int) (visibleHeight / placeholderHeight + 1);
    }

    public int getContentStatusLabel(String contentID) {
        // A null id skips the cache lookup and yields the second label.
        return (contentID != null && EpubCacheManager.getInstance().isLocalId(contentID)) ?
                R.string.J : R.string.I;
    }

    public int getPlaceholderRes() {
        // Partner tablet first, then any other tablet, then phone.
        return isPartnerTablet() ? R.drawable.eH : (isTablet ? R.drawable.eM : R.drawable.eG);
    }

    public boolean isFeatureEnabled() {
        return false;
    }

    public int getSearchIconRes() {
        return isTablet ? R.drawable.g : R.drawable.f;
    }

    public Intent createMainIntent(Activity activity) {
        Intent intent;

        // Tablets open TabletMainPage on tab 0; phones open Discover.
        if (isTablet) {
            intent = new Intent(activity, TabletMainPage.class);
            intent.putExtra(TabletMainPage.EXTRA_START_TAB_INDEX, 0);
        } else {
            intent = new Intent(activity, Discover.class);
        }

        // Both intents carry the caller's class as a Serializable extra and
        // FLAG_ACTIVITY_REORDER_TO_FRONT. That flag brings an already running instance of the
        // target to the front instead of starting another one.
        intent.putExtra(KoboActivity.EXTRA_CALLING_ACTIVITY, activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return intent;
    }

    public void startPurchase(Activity activity, String contentId, String itemDesc) {
        // Does nothing for a demo user. Tablets go to the web store. Phones log an analytics page
        // named after itemDesc, such as "Item/Purchase", then start PurchasePage for a result, so
        // the caller's onActivityResult must expect request code 457893.
        if (!Application.hasDemoUser()) {
            if (isTablet) {
                WebStoreNavigator.instance.openContentPurchase(activity, contentId);
            } else {
                AnalyticsTracker.getInstance().trackPage(itemDesc + "/Purchase");

                Intent i = new Intent(activity, PurchasePage.class);
                i.putExtra("ContentID", contentId);

                activity.startActivityForResult(i, 457893);
            }
        }
    }

    /**
     * On phones both listeners navigate to Login; only tablets get different primary and secondary
     * listeners.
     */
    public View.OnClickListener createClickListener(Activity activity) {
        return isTablet ?
                WebStoreNavigator.instance.createOpenStoreListener(activity) :
                AppUtils.createNavigationListener(activity, Login.class);
    }

    public View.OnClickListener createSecondaryClickListener(Activity activity) {
        return isTablet ?
                WebStoreNavigator.instance.createLoginListener(activity) :
                AppUtils.createNavigationListener(activity, Login.class);
    }

    public int getDownloadIconRes(int currentOrientation) {
        // Any orientation other than landscape, including undefined, takes the second drawable.
        // The three methods below follow the same rule.
        return currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.drawable.do_ : R.drawable.dp;
    }

    public int getStatusIconRes(int currentOrientation) {
        return currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.drawable.df : R.drawable.dg;
    }

    public int getBackgroundIconRes(int currentOrientation) {
        return currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.drawable.dh : R.drawable.di;
    }

    public int getBadgeIconRes(int currentOrientation) {
        return currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.drawable.dm : R.drawable.dn;
    }

    public void openSettings(Activity activity) {
        // Tablets open the tablet library; phones finish back to the main screen through
        // Navigator.
        if (isTablet) {
            Navigator.instance.openTabletLibrary(activity);
        } else {
            Navigator.instance.finishToMain(activity);
        }
    }

    public Class<? extends Activity> getHomeClass() {
        // Phones return ImReading here, while createMainIntent sends phones to Discover.
        return isTablet ? TabletMainPage.class : ImReading.class;
    }

    public Class<? extends Activity> getInfoPageClass() {
        return isTablet ? LibraryInformationPageTablet.class : LibraryInformationPagePhone.class;
    }

    public Class<? extends Activity> getTextSelectorClass() {
        return isTablet ? TextSelectorActivityTablet.class : TextSelectorActivityPhone.class;
    }

    public Class<? extends Activity> getSideLoadingClass() {
        return isTablet ? SideLoadingPageTablet.class : SideLoadingPagePhone.class;
    }

    public Class<?> getAddNoteActivityClass() {
        return isTablet ? AddNoteActivityTablet.class : AddNoteActivity.class;
    }

    public Class<? extends EPubViewerBase> getViewerClass() {
        return isTablet ? EPubViewerTablet.class : EPubViewerPhone.class;
    }

    public int getCoverWidth() {
        return isTablet ? getDimensionSize(R.dimen.aa) : getDimensionSize(R.dimen.Z);
    }

    public int getCoverHeight() {
        return isTablet ? getDimensionSize(R.dimen.U) : getDimensionSize(R.dimen.T);
    }

    public PageFlipDelegate createPageFlipDelegate(EPubViewerBase viewerBase) {
        // Keyed on the affiliate rather than on the tablet flag, so partner phones also get the
        // first delegate.
        return isPartnerAffiliate() ?
                new PageFlipSamsungDelegate(viewerBase) :
                new PageFlipDisabledDelegate(viewerBase);
    }

    public SideLoadingListAdapter createSideLoadingAdapter(SideLoadingPage page) {
        return isTablet ? new SideLoadingListAdapterTablet(page) : new SideLoadingListAdapterPhone(page);
    }

    public TabListAdapter createTabAdapter(TabPage activity, boolean isMultiWindow) {
        // Each adapter receives the caller's multi-window flag; isMultiWindow is not called here.
        return isPartnerTablet() ?
                new TabListAdapterLibrarySamsung(activity, isMultiWindow) :
                new TabListAdapterLibrary(activity, isMultiWindow);
    }

    public TabletBookView createMainPageView(TabletMainPage activity) {
        return isPartnerTablet() ? new TabletBookViewCompact(activity) : new TabletBookView(activity);
    }

    public EPubScrubber createScrubber(EPubViewerBase viewerBase) {
        // As with the page-flip delegate, the affiliate decides, so partner phones also get the
        // first scrubber class.
        return isPartnerAffiliate()
                ? new EPubScrubberTabletSamsung(viewerBase)
                : new EPubScrubber(viewerBase);
    }

    public ProgressDialog createProgressDialog(Activity progressDialog) {
        return isTablet ? new CustomProgressDialog(progressDialog) : new ProgressDialog(progressDialog);
    }

    public EPubViewerBase.JavaScriptReadingCallbacks createReadingCallbacks(EPubViewerBase viewerBase) {
        // The inner-class instances are created with viewerBase.new, so each callbacks object is
        // bound to that viewer.
        return isPartnerAffiliate()
                ? viewerBase.new JavaScriptReadingCallbacksSamsungTablet()
                : viewerBase.new JavaScriptReadingCallbacks();
    }

    public AlertDialog createAlertDialog(Activity alert) {
        // Phones get a plain AlertDialog that Builder.create() builds but does not show; tablets
        // get CustomAlertDialog.
        return isTablet ? new CustomAlertDialog(alert) : new AlertDialog.Builder(alert).create();
    }

    /*
    ACTIVITY CONFIGURATION
     */

    public void applyActivityConfig(Activity activity) {
        // Applies the four settings in this order. Each step checks its own set, so an activity
        // can get any combination; TextSelectorActivityTablet, for example, is in all four sets.
        applyFullscreen(activity);
        applyOrientation(activity);
        applyBrightness(activity);
        applyDimming(activity);
    }

    private void applyFullscreen(Activity activity) {
        if (fullscreenActivities.contains(activity.getClass().getName())) {
            Window window = activity.getWindow();

            // Window.setFlags changes only the bits named in its mask argument, so the two
            // branches differ in which flag bits they touch. Without on-screen buttons,
            // FLAG_FULLSCREEN is set.
            if (Application.hasOnScreenButtons) {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            } else {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    private void applyOrientation(Activity activity) {
        // The setting is read before the membership test and passed straight to
        // setRequestedOrientation, so it must hold an ActivityInfo screen-orientation value.
        int orientation = SettingsImpl.getInstance().getOrientationType();

        if (orientationActivities.contains(activity.getClass().getName())) {
            activity.setRequestedOrientation(orientation);
        }
    }

    /**
     * Public, so callers outside applyActivityConfig can reapply brightness after the setting
     * changes. It still acts only on listed activities and skips a null window.
     */
    public void applyBrightness(Activity activity) {
        if (brightnessActivities.contains(activity.getClass().getName())) {
            Window window = activity.getWindow();

            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // Changing the returned params does not update the window by itself; setAttributes
                // below pushes them to the window.
                layoutParams.screenBrightness = SettingsImpl.getInstance().getBrightnessFraction();

                window.setAttributes(layoutParams);
            }
        }
    }

    private void applyDimming(Activity activity) {
        if (dimmingActivities.contains(activity.getClass().getName())) {
            dimWindow(activity.getWindow());
        }
    }

    /**
     * Public, so other windows such as dialogs can be dimmed directly. A null window is ignored.
     */
    public void dimWindow(Window window) {
        if (window != null) {
            // dimAmount is written before the flag so that setFlags, which reapplies the window
            // attributes, carries the 0.5 value with it.
            window.getAttributes().dimAmount = 0.5f;
            window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

}
