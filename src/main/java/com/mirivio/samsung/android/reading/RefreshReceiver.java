package com.mirivio.samsung.android.reading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the two local broadcasts the information pages send to the viewer that registered it: the
 * info page closing, and highlights changed there. The viewer acts on them when it resumes.
 */
class RefreshReceiver extends BroadcastReceiver {
    final EPubViewerBase viewer;

    RefreshReceiver(EPubViewerBase viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (EPubViewerBase.FROM_INFO_PAGE_ACTION.equals(intent.getAction())) {
            viewer.fromInfoPage = intent.getBooleanExtra(EPubViewerBase.FROM_INFO_PAGE_EXTRA, false);
        } else if (EPubViewerBase.REFRESH_HIGHLIGHTS_ACTION.equals(intent.getAction())) {
            viewer.needsHighlightRefresh = intent.getBooleanExtra(EPubViewerBase.REFRESH_HIGHLIGHTS_ON_RESUME_EXTRA, false);
        }
    }
}
