/*
 * Shows BrowseTab entries as single-line text rows with alternating backgrounds. A tap records the
 * tab's path and starts DynamicTab with the tab's details as intent extras. Items that are not
 * BrowseTab get no binding.
 */
package com.mirivio.samsung.android.screens.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.model.Identifiable;
import com.mirivio.samsung.android.screens.TabListAdapter;
import com.mirivio.samsung.android.screens.TabPage;
import com.mirivio.samsung.android.util.AnalyticsTracker;

/** List adapter showing a set of tabs. */
public class TabListAdapterStoreTabs extends TabListAdapter {
    public TabListAdapterStoreTabs(TabPage tabPage, boolean hasColumnsSettings) {
        super(tabPage, hasColumnsSettings);
    }

    /**
     * @param activity caller activity
     * @param bundle extras of the caller activity; not used
     * @param nextActivityClass the next activity to run when user select the item
     * @return click listener
     */
    public static View.OnClickListener createTabClickListener(final Activity activity,
            final Bundle bundle, final Class<?> nextActivityClass, final BrowseTab item) {
        // The listener keeps the item. Each click builds a new intent with five extras, records
        // the path as a page view, then starts the activity.
        return new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, nextActivityClass);
                intent.putExtra("TabDisplayName", item.getDisplayTitle());
                intent.putExtra("TabServerName", item.getName());
                intent.putExtra("TabType", item.getTabType());
                intent.putExtra("TabBrowseType", item.getBrowseTabType());
                intent.putExtra("TrackingURL", item.getPath());

                AnalyticsTracker.getInstance().trackPage(item.getPath());

                activity.startActivity(intent);
            }
        };
    }

    @Override
    protected View getItemView(ItemType itemType, View convertView, ViewGroup parent) {
        return obtainView(convertView, R.id.dX, R.layout.ao, parent);
    }

    protected void bindTab(View convertView, BrowseTab item) {
        TextView text = (TextView) convertView.findViewById(R.id.dX);
        text.setText(item.getDisplayTitle());
        // The hosting TabPage is both the launching activity and the source of the extras, and
        // DynamicTab is always the target.
        convertView.setOnClickListener(createTabClickListener(tabPage, tabPage.getIntent()
                .getExtras(), DynamicTab.class, item));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Any item that is not a BrowseTab makes getView return convertView exactly as it was
        // passed in, unbound.
        Identifiable item = (Identifiable) getItem(position);
        if (item instanceof BrowseTab) {
            convertView = getItemView(ItemType.Tab, convertView, parent);
            bindTab(convertView, (BrowseTab) item);
            // Even positions get em and odd positions get en, so positions 0, 1, 2 alternate em,
            // en, em.
            convertView.
                    setBackgroundResource((position % 2 == 0) ? R.drawable.em : R.drawable.en);
        }
        return convertView;
    }
}
