/*
 * Tablet account page shown inside a TabletMainPage. It hides the bottom navigation and pads the
 * content view on both sides, padding again when the configuration changes. Account reloads and
 * every key press are handed to the main page.
 */
package com.mirivio.samsung.android.screens.tablet;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.bookmark.WebStoreNavigator;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.screens.AccountPage;

public class AccountPageTablet extends AccountPage {
    /**
     * Taken from getParent in onCreate; the cast assumes the hosting activity is a TabletMainPage.
     */
    private TabletMainPage mainPage;
    private View paddedView;

    private void applyPadding() {
        // The same padding c is applied left and right. Nothing happens until setupAccountLayout has
        // found the view eM.
        int leftPad = DeviceUiConfig.instance.getDimensionSize(R.dimen.c);
        if (paddedView != null)
            paddedView.setPadding(leftPad, 0, leftPad, 0);
    }

    @Override
    protected void setupAccountLayout() {
        super.setupAccountLayout();
        LinearLayout navigationLayout = (LinearLayout) findViewById(R.id.cy);
        if(navigationLayout != null) {
        	navigationLayout.setVisibility(View.GONE);
        }
        // The view is stored so applyPadding can pad it again after configuration changes.
        paddedView = findViewById(R.id.eM);
        applyPadding();
    }

    @Override
    protected boolean shouldPassResultToSuper() {
        return false;
    }

    @Override
    protected int getSignedInLayoutId() {
        return R.layout.aw;
    }

    @Override
    protected View.OnClickListener getSignInListener() {
        return WebStoreNavigator.instance.createLoginListener(this);
    }

    @Override
    protected void reloadAccount() {
        // Reloading switches the main page to tab index 1 instead of refreshing this page itself.
        mainPage.selectTab(1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The dimension is read again because its value can differ under the new configuration.
        applyPadding();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainPage = (TabletMainPage) getParent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Every key event is forwarded, and the main page's return value is used as is.
        return mainPage.onKeyDown(keyCode, e);
    }
}
