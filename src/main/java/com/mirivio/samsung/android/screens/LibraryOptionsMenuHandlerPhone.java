/*
 * Phone options-menu handler for library screens. prepareMenu shows at most one of the tab-switch
 * items fX and dJ, and handleItemSelected turns a tap on either into a tab change or opens the
 * account page for item j. Anything it does not handle goes to BasicLibraryOptionsMenuHandler.
 */
package com.mirivio.samsung.android.screens;

import android.view.Menu;
import android.view.MenuItem;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.device.DeviceInfo;
import com.mirivio.samsung.android.screens.phone.AccountPagePhone;
import com.mirivio.samsung.android.util.AppUtils;

public class LibraryOptionsMenuHandlerPhone extends BasicLibraryOptionsMenuHandler {

    /**
     * Tab-switch items appear only when isNotSignedIn() is false and the list has items. Then exactly
     * one shows: fX on tab 0, dJ on any other tab. Item j is shown only on mdpi displays.
     */
    @Override
    public void prepareMenu(LibraryBase screen, Menu menu) {
    	
    	if(!ContentRepository.getInstance().isNotSignedIn() && !screen.isListEmpty()) {
    		if (screen.isListTabSelected()) {
    			menu.findItem(R.id.fX).setVisible(true);
    			menu.findItem(R.id.dJ).setVisible(false);
    		} else {
    			menu.findItem(R.id.fX).setVisible(false);
    			menu.findItem(R.id.dJ).setVisible(true);
    		}
    	} else {
    		menu.findItem(R.id.fX).setVisible(false);
    		menu.findItem(R.id.dJ).setVisible(false);
    	}
    	menu.findItem(R.id.j).setVisible(DeviceInfo.instance.isLowDensityDisplay());
    	super.prepareMenu(screen, menu);
    }

    @Override
    public boolean handleItemSelected(LibraryBase screen, MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.j:
            // The navigation listener is invoked directly with a null view because no view was
            // clicked.
            AppUtils.createNavigationListener(screen, AccountPagePhone.class).onClick(null);
        	break;

        case R.id.fX:
        	screen.selectTab(false);
        	break;
        	
        case R.id.dJ:
        	screen.selectTab(true);
        	break;
        	
        default:
            result = super.handleItemSelected(screen, item);
            break;
        }
        return result;

    }
}
