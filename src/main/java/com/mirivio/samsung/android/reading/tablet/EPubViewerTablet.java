/*
 * Tablet reading screen built on the base viewer. It sets the header, body and footer padding
 * according to the page-transition setting, wires the overlay buttons to library information tabs,
 * and gives the left ornament a night-mode background. It also runs a reading options dialog:
 * openSettings shows it by id, onCreateDialog creates and keeps it, onPrepareDialog resets it
 * before each showing, and lockControls and unlockControls disable or enable its save button once
 * it exists. Starting the text selector hides the content frame.
 */
package com.mirivio.samsung.android.reading.tablet;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.bookmark.Navigator;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.reading.EPubViewerBase;
import com.mirivio.samsung.android.reading.LibraryInformationPage;
import com.mirivio.samsung.android.reading.ReadingSettings;
import com.mirivio.samsung.android.reading.TextSelectorActivity;
import com.mirivio.samsung.android.ui.UIHelper;

public class EPubViewerTablet extends EPubViewerBase {
    /**
     * The id passed to showDialogById; onCreateDialog and onPrepareDialog switch on it to
     * recognise the options dialog.
     */
    private static final int OPTIONS_DIALOG_ID = 33498234;
    /**
     * Stays null until onCreateDialog first builds the options dialog, so every use checks for
     * null.
     */
    private ReadingOptionsDialog optionsDialog;
    @Override
    protected void setupHeaderLayout() {
        super.setupHeaderLayout();

        ReadingSettings readingSettings = settings.getReadingSettings();

        ImageView ornamentLeft = (ImageView) findViewById(R.id.bI);
        View headerPadding = findViewById(R.id.S);
        View bodyPadding = findViewById(R.id.R);
        View bodyPadding2 = findViewById(R.id.ak);
        View bodyPadding3 = findViewById(R.id.ar);
        View footerPadding = findViewById(R.id.bJ);
        // The vertical size pads the header's top and bottom. The horizontal size is used as top
        // and bottom padding on R.id.ak and as the bottom padding of the buttons view.
        int headerPaddingVertical = DeviceUiConfig.instance.getDimensionSize(R.dimen.bu);
        int headerPaddingHorizontal = DeviceUiConfig.instance.getDimensionSize(R.dimen.bp);
        // Both branches assign this value, and the footer reuses it for its left and right
        // padding.
        int headerPaddingLeft;
        // Page transition 1 shows the ornament and puts horizontal padding on R.id.R and R.id.ar.
        // Otherwise the header and R.id.ak get it and those two are zeroed.
        if (readingSettings.pageTransition == 1) {

            ornamentLeft.setVisibility(View.VISIBLE);
            headerPaddingLeft = DeviceUiConfig.instance.getDimensionSize(R.dimen.bB);
            int bodyPaddingLeft = DeviceUiConfig.instance.getDimensionSize(R.dimen.bC);
            headerPadding.setPadding(0, headerPaddingVertical, 0 , headerPaddingVertical);
            bodyPadding2.setPadding( 0, headerPaddingHorizontal, 0 , headerPaddingHorizontal);
            bodyPadding.setPadding(bodyPaddingLeft, 0 , bodyPaddingLeft, 0);
            bodyPadding3.setPadding(bodyPaddingLeft, 0 , bodyPaddingLeft, 0);
        } else {

            ornamentLeft.setVisibility(View.INVISIBLE);
            headerPaddingLeft = DeviceUiConfig.instance.getDimensionSize(R.dimen.bA);
            // Here R.id.ak's side padding is the header's side padding plus R.dimen.bn; for
            // example, 20 px plus 12 px gives 32 px.
            int bodyPaddingLeft = DeviceUiConfig.instance.getDimensionSize(R.dimen.bn) + headerPaddingLeft;
            headerPadding.setPadding(headerPaddingLeft, headerPaddingVertical, headerPaddingLeft , headerPaddingVertical);
            bodyPadding2.setPadding( bodyPaddingLeft, headerPaddingHorizontal, bodyPaddingLeft , headerPaddingHorizontal);
            bodyPadding.setPadding(0, 0 , 0, 0);
            bodyPadding3.setPadding(0, 0 , 0, 0);
        }
        View buttons = findViewById(R.id.B);
        // Only the bottom padding changes; the other three sides keep the values the layout gave
        // them.
        buttons.setPadding(buttons.getPaddingLeft(), buttons.getPaddingTop(), buttons.getPaddingRight(), headerPaddingHorizontal);

        // The footer's sides match headerPaddingLeft from whichever branch ran.
        footerPadding.setPadding(headerPaddingLeft, 0, headerPaddingLeft, 0);
    }
    @Override
    protected void startTextSelector(final TextSelectorActivity.TextSelectorContext textSelectorContext) {
        super.startTextSelector(textSelectorContext);
        // The content frame is hidden only after the base class has started the selector.
        contentFrame.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void setupReadingOverlay(final String tocTabTag) {
        super.setupReadingOverlay(tocTabTag);
        ((ImageView) overlayLayout.findViewById(R.id.fo)).setSelected(true);
        ((ImageView) overlayLayout.findViewById(R.id.fw)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Each overlay button opens the library information page for this volume on a
                // particular tab.
                Navigator.instance.openLibraryTab(LibraryInformationPage.CHAPTERS_TAB_ID, EPubViewerTablet.this, volume.getId());
            }
        });
        ((ImageView) overlayLayout.findViewById(R.id.ft)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Navigator.instance.openLibraryTab(LibraryInformationPage.tocTabTag, EPubViewerTablet.this, volume.getId());
            }
        });
        ((ImageView) overlayLayout.findViewById(R.id.fn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Navigator.instance.openLibraryTab(LibraryInformationPageTablet.annotationsTabTag, EPubViewerTablet.this, volume.getId());
            }
        });
    }

    @Override
    protected void applyThemeColors() {
        super.applyThemeColors();

        ReadingSettings settings = this.settings.getReadingSettings();
        ImageView ornamentLeft = (ImageView) findViewById(R.id.bI);
        // The ornament background follows night mode and is set after the base theme colours.
        if (settings.nightMode) {
            ornamentLeft.setBackgroundResource(R.drawable.fn);
        } else {
            ornamentLeft.setBackgroundResource(R.drawable.fl);
        }
    }

    /**
     * The argument is ignored; each call only reloads the chapter if it is unlocked.
     */
    public void canShowAnnotations(boolean canShowAnnotations) {
        reloadChapterIfUnlocked();
    }

    /**
     * On tablets, a save error produces no feedback.
     */
    public void notifySaveError(boolean error) {
        // Do nothing
    }

    @Override
    protected void openSettings() {
        UIHelper.INSTANCE.showDialogById(this, OPTIONS_DIALOG_ID);
    }

    @Override
    protected void lockControls() {
        super.lockControls();
        // The dialog may not have been created yet, so it is only touched when present.
        if(optionsDialog != null) {
            optionsDialog.disableSaveButton();
        }
    }

    @Override
    protected void unlockControls() {
        super.unlockControls();
        if(optionsDialog != null) {
            optionsDialog.enableSaveButton();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case OPTIONS_DIALOG_ID:
                // Whenever the activity asks for this id, a new dialog is built and replaces the
                // stored reference.
                optionsDialog = new ReadingOptionsDialog(this);
                dialog = optionsDialog;
                break;
            // Every other dialog id is handled by the base viewer.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            // Before each showing, the options dialog is reset instead of being passed to the base
            // class.
            case OPTIONS_DIALOG_ID:
                ((ReadingOptionsDialog)dialog).reset();
                break;
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }
}
