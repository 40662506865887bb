/*
 * Shows the most recent in-progress book as a clickable panel with cover and title, next to two
 * tab icons and a status icon. refresh() fetches the most recent volume and calls bind(), which
 * fills the panel from the image cache or, on a miss, shows a placeholder and queues a download
 * whose result returns through ImageDownloadHandler to setCoverBitmap. Tapping the panel runs
 * openBook(), which opens the reader, opens the info page, or starts a download depending on
 * download state and cache level. Subclasses change the layout through getLayoutId() and the
 * tab-icon behaviour through updateTabIcons().
 */
package com.mirivio.samsung.android.views.tablet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.ImageCache;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.screens.BookLoadingPage;
import com.mirivio.samsung.android.screens.tablet.TabletMainPage;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.AnalyticsTracker;
import com.mirivio.samsung.android.util.ContentReference;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.ImageDownloadService;
import com.mirivio.samsung.android.util.NavigationTarget;
import com.mirivio.samsung.android.util.TaskRequest;
import com.mirivio.samsung.android.util.AppUtils;

public class TabletBookView extends RelativeLayout {

    protected TabletMainPage page;
    /**
     * Built in a field initializer, so it exists before the constructor body and holds a reference
     * back to this view.
     */
    protected Handler imageHandler = new ImageDownloadHandler(this);
    protected Bitmap placeholder;
    /**
     * Null until a bind or refresh and again after clear(); bind() compares new volumes against
     * it.
     */
    protected VolumeInfo bookItem;
    protected ImageView cover;
    protected TextView titleText;
    protected View detailPanel;
    protected ImageView listTabIcon;
    protected ImageView gridTabIcon;
    protected ImageView statusIcon;

    public TabletBookView(TabletMainPage page) {
        super(page);
        this.page = page;
        LayoutInflater inflater = (LayoutInflater) Application.getAppContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getLayoutId() runs inside this constructor, before any subclass constructor body, so
        // overrides must not depend on subclass fields; both init calls look up children and so
        // must follow the inflate.
        inflater.inflate(getLayoutId(), this);
        initTabButtons();
        initViews();
    }

    private void openBookLoading(String volumeId, Class<? extends Activity> cls) {
        // Always goes through the loading screen, handing it the final activity class as an extra;
        // bookItem must be set because its image id is read.
        Intent intent = new Intent(page, BookLoadingPage.class);
        intent.putExtra(VolumeInfo.VOLUME_ID_EXTRA, volumeId);
        intent.putExtra(BookLoadingPage.EXTRA_WHERE_TO_GO, cls);
        intent.putExtra(VolumeInfo.IMAGE_ID_EXTRA, bookItem.getImageId());
        page.startActivity(intent);
    }

    /**
     * True only when a user is signed in and the volume is in progress, so bind never shows
     * anything while signed out.
     */
    private boolean isAvailable(VolumeInfo volume) {
        boolean signedIn = !ContentRepository.getInstance().isNotSignedIn();
        return signedIn && volume.isInProgress();
    }

    private void openBook()
    {
        // Only acts while the panel is shown, which bind() sets and clear() or refresh() may undo.
        if (isDetailVisible()) {
            final String volumeId = bookItem.getId();
            final String title = bookItem.getTitle();
            // Cache level 2 or above opens the viewer class; 0 or 1 opens the info page class.
            final int cacheLevel = EpubCacheManager.getInstance().getCacheLevelForId(volumeId);
            DownloadStatus state = DownloadManager.getInstance().getState(volumeId);
            if (state == DownloadStatus.FAILED) {
                UIHelper.INSTANCE.showNoInternetDialog(page);
            } else if (state == DownloadStatus.NOT_IN_QUEUE || state == DownloadStatus.COMPLETE) {
                if (cacheLevel > 1) {
                    openBookLoading(volumeId, DeviceUiConfig.instance.getViewerClass());
                } else {
                    openBookLoading(volumeId, DeviceUiConfig.instance.getInfoPageClass());
                }
            }
            else {
                page.selectTab(1);
                DownloadManager.getInstance().download(volumeId, title);
            }
        }
    }

    private boolean isDetailVisible() {
        return detailPanel.getVisibility() == VISIBLE;
    }

    /*
     * Customization point
     */
    protected int getLayoutId() {
        return R.layout.aV;
    }

    /**
     * The icon drawables depend on the current tab index (1, 0, or any other), with state passed
     * to each resource lookup; the status icon always gets the same drawable.
     */
    public void updateTabIcons(int state) {
        int tabIndex = page.getTabHost().getCurrentTab();
        if (tabIndex == 1) {
            AppUtils.setImageResource(listTabIcon, DeviceUiConfig.instance.getStatusIconRes(state));
            AppUtils.setImageResource(gridTabIcon, DeviceUiConfig.instance.getDownloadIconRes(state));
        } else if (tabIndex == 0) {
            AppUtils.setImageResource(listTabIcon, DeviceUiConfig.instance.getBackgroundIconRes(state));
            AppUtils.setImageResource(gridTabIcon, DeviceUiConfig.instance.getBadgeIconRes(state));
        } else {
            AppUtils.setImageResource(listTabIcon, DeviceUiConfig.instance.getBackgroundIconRes(state));
            AppUtils.setImageResource(gridTabIcon, DeviceUiConfig.instance.getDownloadIconRes(state));
        }
        AppUtils.setImageResource(statusIcon, R.drawable.p);
    }

    public void setCoverBitmap(Bitmap bitmap, String volumeId) {
        // Ignores bitmaps for any volume other than the one currently bound, such as late download
        // results.
        if (bookItem != null && cover != null && bookItem.getId().equals(volumeId)) {
            cover.setImageBitmap(bitmap);
        }
    }

    public void bind(VolumeInfo volume) {
        // When called from refresh(), bookItem already equals volume, so the newer-or-same check
        // compares the volume with itself.
        if (volume != null && isAvailable(volume) &&
                volume.isNewerOrSame(bookItem))
        {
            bookItem = volume;
            titleText.setText(bookItem.getTitle());
            ContentReference imageRef = new ContentReference(volume.getImageId(), NavigationTarget.TabOrTOC);
            Bitmap bitmap = ImageCache.getCover(imageRef);
            // On a cache miss the placeholder is shown now and the real cover replaces it when the
            // download handler calls setCoverBitmap.
            if (bitmap == null) {
                bitmap = placeholder;
                // The request carries the volume id and this view's handler so the finished
                // download can be matched to the bound volume.
                TaskRequest request = new TaskRequest(imageRef, true, volume.getId(), imageHandler);
                ImageDownloadService.INSTANCE.requestImage(request);
            }
            cover.setImageBitmap(bitmap);
            // If any condition above fails, bookItem and the panel visibility are left unchanged.
            setDetailVisible(true);
        }
    }

    public void setDetailVisible(boolean visible) {
        if (visible) {
            detailPanel.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the panel's space in the layout.
            detailPanel.setVisibility(INVISIBLE);
        }
    }

    protected void initTabButtons() {
        listTabIcon = (ImageView) findViewById(R.id.hg);
        // The list icon selects tab index 1; the grid icon below selects index 0 and also reports
        // a store view.
        listTabIcon.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View view) {
                page.selectTab(1);
            }
        });

        gridTabIcon = (ImageView) findViewById(R.id.hh);
        gridTabIcon.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View view) {
                page.selectTab(0);

                AnalyticsTracker.getInstance().reportStoreViewed();
            }
        });
        
        statusIcon = (ImageView) findViewById(R.id.ea);
    }

    protected void initViews() {
        // The placeholder is fetched once per view and reused for every cache miss.
        placeholder = ImageCache.getTabImage(Application.getAppContext());
        detailPanel = findViewById(R.id.aL);

        // Use detail view to display book info
        cover = (ImageView) detailPanel.findViewById(R.id.aN);
        titleText = (TextView) detailPanel.findViewById(R.id.aO);

        detailPanel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openBook();
            }
        });
    }

    public void refresh() {
        // bookItem is overwritten before the checks, so it keeps the fetched volume even when the
        // panel ends up hidden.
        bookItem = ContentRepository.getInstance().getMostRecentVolume();
        if (bookItem != null && !ContentRepository.getInstance().isNotSignedIn()) {
            bind(bookItem);
        } else {
            setDetailVisible(false);
        }
    }
    
    public void clear() {
        setDetailVisible(false);
        // Resetting to null means the next bind compares against no previous volume.
        bookItem = null;
    }
}
