/*
 * Phone layout of the library information page. Chapters and annotations each become a list tab
 * built by addTabView, and four tab icons plus three overlay icons show which tab is current.
 * onPostInit looks up the icons and wires each tab icon to its tab. updateTabIndicators, reached
 * through the tab-change listener, then marks the matching icon selected and shows or hides each
 * overlay icon according to the current tab.
 */
package com.mirivio.samsung.android.reading.phone;

import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.reading.LibraryInformationPage;
import com.mirivio.samsung.android.screens.BaseListAdapter;
import com.mirivio.samsung.android.util.TextFormatter;

public class LibraryInformationPagePhone extends LibraryInformationPage {

    private ImageView overlayIconA, overlayIconB, overlayIconC;
    private ImageView firstTabIcon, secondTabIcon, thirdTabIcon, fourthTabIcon;

    /**
     * Builds a list tab with a styled label and lets the adapter switch the tab's display. It
     * calls showListOrEmptyState with true when the adapter reports it is empty, and with false
     * when its first item arrives.
     */
    private ViewGroup addTabView(BaseListAdapter adapter, int listId, int labelId) {
        final ViewGroup tabView = createListTab(adapter, listId);
        TextView label = (TextView) tabView.findViewById(R.id.dG);
        label.setText(labelId);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceUiConfig.instance.getGridSpacing());

        // The label text is rewrapped as a SpannableString so that applyStyleSpans can style it
        // using the tag names from the string array. Setting it as SPANNABLE keeps those spans.
        String[] tagNames2 = getResources().getStringArray(R.array.j);
        CharSequence labelText2 = label.getText();
        SpannableString spannable2 = new SpannableString(labelText2);
        TextFormatter.INSTANCE.applyStyleSpans(spannable2, tagNames2, 2);
        label.setText(spannable2, TextView.BufferType.SPANNABLE);

        adapter.setEmptyListener(new Runnable() {
            @Override
            public void run() {
                showListOrEmptyState(tabView, true);
            }
        });
        adapter.setFirstItemListener(new Runnable() {
            @Override
            public void run() {
                showListOrEmptyState(tabView, false);
            }
        });
        return tabView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.S;
    }

    @Override
    protected ViewGroup createContentView(BaseListAdapter chaptersAdapter) {
        return addTabView(chaptersAdapter, R.string.cd, R.string.dA);
    }

    /**
     * The table-of-contents and cover tabs share one icon. Example: on HIGHLIGHTS_TAB_ID only
     * thirdTabIcon is selected, overlayIconA is visible, and overlayIconB and overlayIconC are
     * INVISIBLE, which keeps their layout space.
     */
    @Override
    protected void updateTabIndicators(String currentTab) {
        secondTabIcon.setSelected(currentTab.equals(tocTabTag) || currentTab.equals(coverTabTag));
        firstTabIcon.setSelected(currentTab.equals(CHAPTERS_TAB_ID));
        thirdTabIcon.setSelected(currentTab.equals(HIGHLIGHTS_TAB_ID));
        fourthTabIcon.setSelected(currentTab.equals(ANNOTATIONS_TAB_ID));

        overlayIconA.setVisibility(!currentTab.equals(tocTabTag) && !currentTab.equals(coverTabTag) && !currentTab.equals(CHAPTERS_TAB_ID) ? View.VISIBLE : View.INVISIBLE);
        overlayIconB.setVisibility(!currentTab.equals(tocTabTag) && !currentTab.equals(coverTabTag) && !currentTab.equals(HIGHLIGHTS_TAB_ID) ? View.VISIBLE : View.INVISIBLE);
        overlayIconC.setVisibility(currentTab.equals(HIGHLIGHTS_TAB_ID) || currentTab.equals(ANNOTATIONS_TAB_ID) ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected ViewGroup createAnnotationContent(BaseListAdapter annotationAdapter) {
        return addTabView(annotationAdapter, R.string.dI, R.string.dB);
    }

    @Override
    protected void onPostInit() {
        // updateTabIndicators uses these fields, so it cannot run before this method assigns them.
        firstTabIcon = (ImageView) findViewById(R.id.dZ);
        // The second icon always targets the table-of-contents tag, never the cover tag.
        firstTabIcon.setOnClickListener(createTabClickListener(CHAPTERS_TAB_ID));

        secondTabIcon = (ImageView) findViewById(R.id.ed);
        secondTabIcon.setOnClickListener(createTabClickListener(tocTabTag));

        thirdTabIcon = (ImageView) findViewById(R.id.eb);
        thirdTabIcon.setOnClickListener(createTabClickListener(HIGHLIGHTS_TAB_ID));

        fourthTabIcon = (ImageView) findViewById(R.id.ec);
        fourthTabIcon.setOnClickListener(createTabClickListener(ANNOTATIONS_TAB_ID));

        overlayIconA = (ImageView) findViewById(R.id.aF);
        overlayIconB = (ImageView) findViewById(R.id.ex);
        overlayIconC = (ImageView) findViewById(R.id.cY);
    }
}
