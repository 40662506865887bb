/*
 * Phone side-loading page. When the scan ends it hides the select-all checkbox and shows the
 * selected count. It then offers an options-menu item that works the hidden checkbox through
 * performClick. The item's title follows the checkbox's checked state.
 */
package com.mirivio.samsung.android.screens.phone;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.screens.SideLoadingPage;
import com.mirivio.samsung.android.util.AppUtils;

/**
 * populated stays false until onScanFinished runs, and until then the options menu stays
 * empty.
 */
public class SideLoadingPagePhone extends SideLoadingPage {
    private boolean populated = false;

    @Override
    protected int getLayoutId() {
        return R.layout.aI;
    }

    @Override
    public void onScanFinished() {
        super.onScanFinished();
        populated = true;
        // The checkbox is hidden but still used: the menu item clicks it.
        AppUtils.setVisibility(selectAllBox, View.GONE);
        int counts = getAdapter().getSelectedCount();
        // The selected count is put into the hd format string, so 3 selected items produce hd with
        // 3 in place.
        String title = String.format(getString(R.string.hd), counts);
        countText.setText(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.gs:
                // Clicking the hidden checkbox runs its own listener, just as a tap on it would.
                selectAllBox.performClick();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared each time, so inflating again never doubles the items. With no
        // selection, or before the scan ends, the menu stays empty.
        menu.clear();
        if (populated && getAdapter().getSelectedCount() > 0) {
            getMenuInflater().inflate(R.menu.h, menu);
            MenuItem selectAllItem = menu.findItem(R.id.gs);
            // hb is shown while the checkbox is checked and hm while it is not.
            if (selectAllBox.isChecked()) {
                selectAllItem.setTitle(R.string.hb);
            } else {
                selectAllItem.setTitle(R.string.hm);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
