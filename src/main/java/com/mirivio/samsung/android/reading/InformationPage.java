/*
 * Shows one volume in two tabs, an info tab and a cover tab, whose content createTabContent builds
 * after onCreate has loaded the book and its sorted chapter list. The info tab's read and action
 * buttons are chosen from the book's download and purchase state, the DownloadManager state and
 * the EpubCacheManager level. refreshContent recomputes them on each resume, and disableButtons
 * turns them off as soon as a request starts. Open and purchase requests go to BookmarkHelper or
 * UIHelper with the shared handler, and onActivityResult reloads the book before acting on their
 * results.
 */
package com.mirivio.samsung.android.reading;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.bookmark.BookmarkHelper;
import com.mirivio.samsung.android.bookmark.Navigator;
import com.mirivio.samsung.android.data.ImageCache;
import com.mirivio.samsung.android.device.DeviceInfo;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.download.DownloadListener;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.download.DownloadNotifier;
import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.model.ContentOrigin;
import com.mirivio.samsung.android.model.EPubItem;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.screens.KoboTabActivity;
import com.mirivio.samsung.android.ui.CoverAnimationHandler;
import com.mirivio.samsung.android.ui.TranslationAnimationConfig;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.AnalyticsTracker;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.util.BitmapLoader;
import com.mirivio.samsung.android.util.ContentReference;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.ImageRequest;
import com.mirivio.samsung.android.util.NavigationTarget;

import java.util.ArrayList;

public class InformationPage extends KoboTabActivity implements TabHost.TabContentFactory {

    private static final String logTag = InformationPage.class.getSimpleName();
    /**
     * Both tags are resolved once, when the class loads, through the application context, so that
     * context must exist before this class is first used.
     */
    public static final String tocTabTag = Application.getAppContext().getString(R.string.ct);
    public static final String coverTabTag = Application.getAppContext().getString(R.string.cp);
    public static final String coverImageKey = "COVER_IMAGE";
    
    protected LayoutInflater inflater;
    protected VolumeInfo book;
    protected String bookId;
    protected ArrayList<EPubItem> chapters;
    protected ScrollView infoView;
    /**
     * Container of the cover tab, built once by createTabContent and then reused; loadCover and
     * showCoverAnimation assume it already exists.
     */
    View coverView;
    /**
     * Null until onCreate restores it from a configuration change or createCoverTab loads it;
     * onRetainNonConfigurationInstance hands it on.
     */
    private Bitmap coverBitmap;
    
    /**
     * Both animations are created in createCoverTab with the cover animation handler, so they stay
     * null until the cover tab content exists.
     */
    private TranslateAnimation slideInAnimation;
    TranslateAnimation slideOutAnimation;
    private CoverAnimationHandler coverAnimationHandler;

    private String trackingUrl;

    /**
     * Added to the DownloadNotifier only after onCreate has loaded a book, and removed in
     * onDestroy.
     */
    private DownloadListener downloadListener = new InformationPageDownloadListener(this);

    /**
     * One handler is passed to BookmarkHelper, UIHelper and the cover ImageRequest, so their
     * results come back to this page through it; loadCover also posts to it directly.
     */
    private Handler handler = new InformationPageHandler(this);

    /**
     * The buttons are disabled before the request so a second tap cannot start another one.
     * refreshContent in onResume recomputes them.
     */
    private void startRequest(int requestCode) {
        disableButtons();
        BookmarkHelper.instance.openVolumeChecked(this, book, requestCode, handler);
    }

    private void inflateMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.a, menu);
        UIHelper.INSTANCE.updateMenu(menu, book);
    }

    /**
     * Only Honeycomb or later devices get these settings; on earlier ones the title keeps what the
     * layout gives it.
     */
    private void setSingleLineTitle(TextView textView) {
    	if (DeviceInfo.instance.isHoneycombOrLater()) {
    		textView.setMaxLines(0);
    		textView.setSingleLine(true);
    		textView.setEllipsize(TextUtils.TruncateAt.END);
    		textView.setFadingEdgeLength(0);
		}
    }

    /**
     * The slide-in is restarted only when it is not already running: another animation is set, it
     * has not started, or it has ended. A call made while it runs is ignored, including its tab
     * tag.
     */
    private void showCoverAnimation(String tabTag) {
        Animation animation = coverView.getAnimation();
        if (animation != slideInAnimation || !animation.hasStarted() || animation.hasEnded()) {
            coverAnimationHandler.setTabTag(tabTag);
            coverView.startAnimation(slideInAnimation);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Read before loadBook, which looks the volume up under this id.
        bookId = getIntent().getStringExtra(VolumeInfo.VOLUME_ID_EXTRA);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A bitmap kept by onRetainNonConfigurationInstance is restored before the tabs are built,
        // so createCoverTab can skip the repository load.
        if (savedInstanceState != null) {
            coverBitmap = (Bitmap) getLastNonConfigurationInstance();
        }

        // This must run before setupTabs, because tab content creation reads book and chapters.
        // Without a book, the page stays empty behind the error dialog, which finishes it.
        loadBook();
        if (book == null) {
            return;
        }
        // The caller sees success unless the result is changed later.
        setResult(RESULT_OK);
        
        onBeforeSetup();
        onPostInit();
        setupTabs();
        
        if (!book.needsDownload()) {
            UIHelper.INSTANCE.showErrorDialog(this);
        }

        // Get extra value from intent
        trackingUrl = getIntent().getStringExtra("TrackingURL") + "/VolumeDetails";
        AnalyticsTracker.getInstance().trackPage(trackingUrl);
        
        DownloadNotifier.getInstance().addListener(downloadListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownloadNotifier.getInstance().removeListener(downloadListener);
    }

    /**
     * A first back press on the cover tab returns to the table of contents instead of leaving the
     * page; repeated presses, other keys and back on other tabs go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (getTabHost().getCurrentTabTag().equals(coverTabTag)) {
                onTabSelected(tocTabTag);
                handled = true;
            }
        }
 
        if (!handled) {
            return super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * The menu ids are mapped to request codes 2 and 3 or to direct actions, and two pairs of ids
     * share one action. Unknown ids return false, so onOptionsItemSelected falls back to the
     * superclass.
     */
    private boolean handleMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.U:
                startRequest(3);
                break;
            case R.id.fg:
            case R.id.ff:
                openBook();
                break;
            case R.id.ah:
                purchaseBook();
                break;
            case R.id.W:
                startRequest(2);
                break;
            case R.id.X:
            case R.id.ai:
                UIHelper.INSTANCE.showErrorDialog(this);
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return (handleMenuItem(menuItem) || super.onOptionsItemSelected(menuItem));
    }

    /**
     * The menu is cleared and re-inflated on each showing so updateMenu applies the current book
     * state. Without a book it stays empty.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if (book != null) {
            inflateMenu(menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Buttons are recomputed on every resume once a book is loaded, and the cover is reloaded
     * without animation only when the cover tab is current.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (book == null) {
            return;
        }
        refreshContent();
        if (coverTabTag.equals(getCurrentTab())) {
            loadCover(false);
        }
    }

    /**
     * The tab is switched at once, and loadCover is asked to animate the cover in.
     */
    private void selectTab(String tag) {
        getTabHost().setCurrentTabByTag(tag);
        loadCover(true);
    }

    /**
     * The local coverView is the image inside the cover tab, while this.coverView is the tab's
     * container. With no drawable yet, view fb is shown and the cover is loaded in the background,
     * with the shared handler receiving the result. With a drawable, fb is hidden, and the image
     * is either shown directly or, when animating, a load-success message is posted so the handler
     * runs its usual path.
     */
    private void loadCover(boolean animate) {
        final ImageView coverView = coverAnimationHandler.getCoverView();
        boolean hasCover = coverView.getDrawable() != null;
        if (!hasCover) {
            this.coverView.findViewById(R.id.fb).setVisibility(View.VISIBLE);
            ContentReference coverRef = new ContentReference(book.getImageId(), NavigationTarget.Cover);
            ImageRequest request = new ImageRequest(coverRef, true, false, repository, handler, coverView);
            BitmapLoader.INSTANCE.loadInBackground(request);
        } else {
            this.coverView.findViewById(R.id.fb).setVisibility(View.GONE);
            if (animate) {
                // let the handler run the cover animation
                handler.sendEmptyMessage(BitmapLoader.MESSAGE_LOAD_OK);
            } else {
                coverView.setVisibility(View.VISIBLE);
            }
        }
    }

    void refreshContent() {
        updateReadButton();
        updateActionButton();
    }
    
    /**
     * Either button may be missing from the inflated info layout, so each is null-checked before
     * it is disabled.
     */
    private void disableButtons() {
        Button readButton = (Button) infoView.findViewById(R.id.eA);
        if (readButton != null) {
            readButton.setEnabled(false);
        }
        Button actionButton = (Button) infoView.findViewById(R.id.es);
        if (actionButton != null) {
            actionButton.setEnabled(false);
        }
    }
    
    /**
     * The action button has three cases. A purchasable book that needs a download shows the price,
     * and a non-purchasable one with cache level below 3 starts request 3. Otherwise container et
     * is hidden. In the first two cases the button is enabled only while the DownloadManager state
     * is not busy.
     */
    private void updateActionButton() {
        Button button = (Button) infoView.findViewById(R.id.es);
        DownloadStatus downloadStatus = DownloadManager.getInstance().getState(bookId);
        if (book.needsDownload() && book.isPurchasable()) {
    		if (button != null) {
    			// Label and price are joined by one space, for example string V followed by the
    			// formatted price.
    			button.setText(String.format("%s %s", getString(R.string.V), book.getFormattedPrice()));
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceUiConfig.instance.getIconPadding());
    			button.setEnabled(downloadStatus.isBusy() == false);
    			button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						purchaseBook();
					}
				});
    		}
        } else if (book.needsDownload() && EpubCacheManager.getInstance().getLevelOrZero(book.getId()) < 3) {
    		if (button != null) {
    			button.setText(getString(R.string.aP));
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceUiConfig.instance.getIconPadding());
    			button.setEnabled(downloadStatus.isBusy() == false);
    			button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startRequest(3);
					}
				});
    		}
        } else {
            AppUtils.setChildVisibility(infoView, R.id.et, View.GONE);
        }
    }

    private void purchaseBook() {
        disableButtons();
    	UIHelper.INSTANCE.showConditionalDialog(this, book.getId(), getTrackingUrl(), handler);
    }
    
    /**
     * True only for a non-null image id other than "placeholderImageID"; createInfoTab makes the
     * thumbnail open the cover tab only then.
     */
    private boolean hasCoverId() {
        return book.getImageId() != null && !book.getImageId().equals("placeholderImageID");
    }

    // POSSIBLE OVERRIDE
    protected int getLayoutId() {
        return R.layout.P;
    }

    /**
     * REORDER_TO_FRONT brings a viewer that is already running to the front instead of stacking a
     * new one.
     */
    protected Intent createReaderIntent(boolean fromPreview) {
        Intent intent = new Intent(this, DeviceUiConfig.instance.getViewerClass());
        intent.putExtra(VolumeInfo.VOLUME_ID_EXTRA, bookId);
        intent.putExtra(EPubViewerBase.FROM_INFO_PAGE_EXTRA, fromPreview);

        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// The book is reloaded so the saved position is current. If the lookup throws, book keeps
		// its earlier value, so it stays non-null once onCreate has loaded it.
		loadBook();
		if (book.hasPosition()) {
			// The position's anchor is turned into an index into the sorted chapters, which the
			// viewer receives as the starting chapter.
			intent.putExtra("CURRENT_CHAPTER_INTENT_PARAM", AppUtils.indexOfItemContaining(book.getPosition().getAnchor(), chapters));
		}

        return intent;
    }
    
    // POSSIBLE OVERRIDE
    protected ImageView addCoverView(ViewGroup coverContainer) {
        ImageView imageView = new ImageView(this);
        coverContainer.addView(imageView);
        return imageView;
    }
    
    // POSSIBLE OVERRIDE (for no op)
    protected void onBeforeSetup() {}

    /**
     * Selecting the cover switches at once and loads the cover. Leaving the cover for another tab
     * plays the slide animation with the target tag instead of switching directly, and any other
     * change switches tabs directly.
     */
    protected void onTabSelected(String tag) {
        if (tag.equals(coverTabTag)) {
            selectTab(tag);
        } else if (getTabHost().getCurrentTabTag().equals(coverTabTag)) {
            showCoverAnimation(tag);
        } else {
            getTabHost().setCurrentTabByTag(tag);
        }
    }

    /**
     * Nothing happens unless the download state is COMPLETE; no message is shown otherwise.
     */
    protected void openBookIfComplete(boolean fromPreview) {
        DownloadStatus status = DownloadManager.getInstance().getState(bookId);
        if (status == DownloadStatus.COMPLETE) {
            startActivity(createReaderIntent(fromPreview));
        }
    }

    /**
     * The cover content is built once and cached in coverView. The info content is inflated again
     * on each call, which replaces infoView.
     */
    @Override
    public View createTabContent(String tabTitle) {
        View view;
        if (tabTitle.equals(coverTabTag)) {
            if (coverView == null) {
                coverView = createCoverTab();
            }
            view = coverView;
        } else {
            view = createInfoTab();
        }
        
        return view;
    }

    // POSSIBLE OVERRIDE (for no op)
    protected void onPostInit() {}

    protected OnClickListener createTabClickListener(final String tag) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabSelected(tag);
            }
        };
    }
    
    // POSSIBLE OVERRIDE cautiously
    protected void setupTabs() {
        // setup tabs
        TabHost tabHost = getTabHost();

        // Both tabs take their content from this activity's createTabContent. The cover tab is
        // added first, and then the table of contents is made current. refreshContent and
        // loadCover later rely on infoView and on the cover handler this creates.
        tabHost.addTab(tabHost.newTabSpec(coverTabTag).setIndicator(coverTabTag).setContent(this));
        tabHost.addTab(tabHost.newTabSpec(tocTabTag).setIndicator(tocTabTag).setContent(this));
        getTabHost().setCurrentTabByTag(tocTabTag);
    }
    
    // POSSIBLE OVERRIDE (for no op)
    protected boolean showInfoButtons() {
        return true;
    }

    protected String getCurrentTab() {
        return getTabHost().getCurrentTabTag();
    }

    // POSSIBLE OVERRIDE
    protected View createInfoTab() {
        // The thumbnail shows the cached table-of-contents image first, and the volume's own image
        // is then loaded over it in the background.
        infoView = (ScrollView) inflater.inflate(R.layout.w, null, true);

        if (showInfoButtons()) {
            AppUtils.setChildVisibility(infoView, R.id.ew, View.GONE);
            AppUtils.setChildVisibility(infoView, R.id.ez, View.GONE);
            AppUtils.setChildVisibility(infoView, R.id.eG, View.GONE);
        }

        ImageView imgView = (ImageView) infoView.findViewById(R.id.er);
        // Only a real cover id makes the thumbnail open the cover tab; a placeholder id leaves it
        // without a click listener.
        if (hasCoverId()) {
            imgView.setOnClickListener(createTabClickListener(coverTabTag));
        }

        imgView.setImageBitmap(ImageCache.getTocImage(this));
        ContentReference ref = new ContentReference(book.getImageId(), NavigationTarget.TabOrTOC);
        BitmapLoader.INSTANCE.loadInBackground(new ImageRequest(ref, false, true, repository, null, imgView));
        
        ImageView starView = (ImageView) infoView.findViewById(R.id.eD);
        AppUtils.setStarRating(starView, book.getAverageRating());

        TextView titleView = (TextView) infoView.findViewById(R.id.eH);
        titleView.setText(book.getTitle());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceUiConfig.instance.getTitleMargin());
        setSingleLineTitle(titleView);
        
        TextView authorView = (TextView) infoView.findViewById(R.id.eq);
        // A non-empty author is placed into format string cs. A null or empty one is set
        // unchanged, which leaves the view empty.
        if (book.getAuthor() != null && book.getAuthor().length() != 0) {
            authorView.setText(String.format(getString(R.string.cs), book.getAuthor()));
        } else {
            authorView.setText(book.getAuthor());
        }
        authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceUiConfig.instance.getTitleTextSize());
        
        TextView publisherView = (TextView) infoView.findViewById(R.id.eC);
        // An Internet Archive book hides the publisher line and shows ey instead; every other
        // origin keeps the publisher line.
        if (book.getContentOrigin() == ContentOrigin.INTERNET_ARCHIVE) {
        	// no publisher for this origin, show the alternative line instead
        	TextView poweredView = (TextView) infoView.findViewById(R.id.ey);
        	poweredView.setVisibility(View.VISIBLE);
	        poweredView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceUiConfig.instance.getToolbarHeight());
        	publisherView.setVisibility(View.GONE);
        } else {
	        // a side-loaded book's publisher field holds its cover name
	        publisherView.setText(book.getContentOrigin() == ContentOrigin.SIDE_LOADED ? null : book.getPublisher());
	        publisherView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceUiConfig.instance.getSubtitleMargin());
        }
        
        TextView descriptionView = (TextView) infoView.findViewById(R.id.ev);
        
        // The text shown is the book's description, parsed as HTML. An empty value shows
        // string dy instead, centred and in color O.
        String description = book.getDescription();
        if (TextUtils.isEmpty(description)) {
        	descriptionView.setText(R.string.dy);
        	descriptionView.setTextColor(getResources().getColor(R.color.O));
        	descriptionView.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
        	descriptionView.setText(Html.fromHtml(description));
        }
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceUiConfig.instance.getIconSize());
        
        // Both buttons are set from the current state as soon as the info content exists, so the
        // tab is complete before the first onResume.
        updateActionButton();
        updateReadButton();

        return infoView;
    }
    
    // POSSIBLE OVERRIDE
    protected View createCoverTab() {
        // A tap anywhere on the container goes back to the table of contents. The image starts
        // invisible, and loadCover or the cover animation makes it visible.
        ViewGroup coverContainer = (ViewGroup) inflater.inflate(R.layout.x, null);
        coverContainer.setOnClickListener(createTabClickListener(tocTabTag));
        ImageView coverImageView = addCoverView(coverContainer);
        coverImageView.setVisibility(View.INVISIBLE);

        // The repository load runs synchronously and only when no bitmap was retained across a
        // configuration change.
        if (coverBitmap == null) {
            coverBitmap = repository.loadCoverBitmap(new ContentReference(book.getImageId(), NavigationTarget.Cover), false);
        }
        
        if (coverBitmap != null) {
            coverImageView.setImageBitmap(coverBitmap);
        }

        coverAnimationHandler = new CoverAnimationHandler(this, coverImageView);

        slideInAnimation = UIHelper.INSTANCE.createTranslateAnimation(coverAnimationHandler, TranslationAnimationConfig.SHORT_HIDE_TO_BOTTOM);
        slideOutAnimation = UIHelper.INSTANCE.createTranslateAnimation(coverAnimationHandler, TranslationAnimationConfig.SHORT_SHOW_FROM_RIGHT);

        return coverContainer;
    }

	/**
	 * A failed load shows an error and leaves book and chapters as they were, so book stays null
	 * on a first load. After a normal return, chapters is never null: a book without keys gets an
	 * empty list.
	 */
	protected void loadBook() {
		try {
            book = repository.findEntryById(bookId);
		} catch (Exception e) {
			UIHelper.INSTANCE.showVolumeError(this, bookId);
			return;
		}

        if (book.getKeys() != null) {
            chapters = book.getKeys().getSortedKeys();
        } else {
            chapters = new ArrayList<EPubItem>();
        }
    }

    // POSSIBLE OVERRIDE
    protected void updateReadButton() {
        final Button readButton = (Button) infoView.findViewById(R.id.eA);

        DownloadStatus downloadStatus = DownloadManager.getInstance().getState(bookId);
        int cacheLevel = EpubCacheManager.getInstance().getLevelOrZero(bookId);

        if (book.needsDownload() && cacheLevel < 2
                && !book.isPurchased() && book.getContentOrigin().isKoboCatalog()) {
            readButton.setText(getResources().getString(R.string.cu));
            readButton.setEnabled(downloadStatus.isBusy() == false);
            readButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRequest(2);
                }
            });
        } else if (book.needsDownload() && cacheLevel >= 2) {
            readButton.setText(getResources().getString(R.string.cv));
            readButton.setEnabled(downloadStatus.isBusy() == false);
            readButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	openBook();
                }
            });
        } else {
            hideActionButton();
        }
    }

    // POSSIBLE OVERRIDE
    protected void hideActionButton() {
        infoView.findViewById(R.id.eB).setVisibility(View.GONE);
    }
    
    // POSSIBLE OVERRIDE
    protected void openBook() {
       openBookIfComplete(false);
    }

    // POSSIBLE OVERRIDE
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        try {
            UserAccount userAccount = repository.getCurrentUser();

            boolean authorized = (resultCode == Activity.RESULT_OK && userAccount != null && !userAccount.isAnonymous());

            boolean handled = false;
            if (authorized && requestCode == 900) {
                VolumeInfo foundBook = repository.findEntryById(bookId);
                if (foundBook != null) {
                    this.book = foundBook;
                    // If the reloaded book is no longer purchasable, the action button is
                    // refreshed and message ig is shown on the UI thread instead of starting the
                    // purchase.
                    if (!book.isPurchasable()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateActionButton();
                                UIHelper.INSTANCE.showMessageResource(InformationPage.this, R.string.ig);
                            }
                        });
                    } else {
                        DeviceUiConfig.instance.startPurchase(this, book.getId(), getTrackingUrl());
                    }
                    handled = true;
                }
            } else if (authorized && requestCode == 901) {
                VolumeInfo foundBook = repository.findEntryById(bookId);
                if (foundBook != null) {
                    this.book = foundBook;
                    // Codes 901 and 902 open the volume with request codes 2 and 3, the same codes
                    // the read and action buttons use.
                    BookmarkHelper.instance.openVolume(this, book, 2);
                    handled = true;
                }
            } else if (authorized && requestCode == 902) {
            	VolumeInfo foundBook = repository.findEntryById(bookId);
                if (foundBook != null) {
                    this.book = foundBook;
                    BookmarkHelper.instance.openVolume(this, book, 3);
                    handled = true;
                }
            } else if (resultCode == Activity.RESULT_OK && requestCode == 457893) {
                Navigator.instance.finishToMain(this);
                handled = true;
            } else {
                super.onActivityResult(requestCode, resultCode, data);
                handled = true;
            }

            if (handled) {
                return;
            }
        } catch (Exception e) {
            Log.e(logTag, "error handling activity result", e);
        }
        // reached when the volume was not found again or handling failed
        UIHelper.INSTANCE.showGenericError();
    }

    /**
     * The bitmap is kept in memory over a configuration change, even when null, rather than in the
     * saved state, where a full cover can pass the binder's transaction limit. onCreate reads it back.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return coverBitmap;
    }

    protected String getTrackingUrl() {
        return trackingUrl;
    }
}
