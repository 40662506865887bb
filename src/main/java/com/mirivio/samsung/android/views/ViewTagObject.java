/*
 * Bundles references to child views for three cell styles (book row, grid cell, side-load row),
 * plus the image and volume ids they show. getViewHolder picks the grid holder or the book holder
 * by tab type, so the side-load holder is only reached through its field.
 */
package com.mirivio.samsung.android.views;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.samsung.android.screens.TabViewType;

public class ViewTagObject {
    public BookViewHolder bookHolder;
    public GridViewHolder gridHolder;
    public SideLoadViewHolder sideLoadHolder;
    public String imageId;
    public String volumeId;

    public ViewHolder getViewHolder(TabViewType viewType) {
        // Only GridView selects the grid holder; every other value, null included, gets the book
        // holder, which may be null if never filled.
        return viewType == TabViewType.GridView ? gridHolder : bookHolder;
    }

    /**
     * Fields common to all three holders, so status, progress and icon updates can work on the
     * base type.
     */
    public static class ViewHolder {
        public TextView statusLabel;
        public ProgressBar progressBar;
        public ImageView iconLeft;
        public ImageView iconRight;
        public ImageView iconCorner;

        public View infoView;
        public View downloadView;

    }

    public static class BookViewHolder extends ViewHolder {
        public ImageView cover;
        public ImageView badge;
        public TextView titleText;
        public TextView authorText;
        public TextView priceText;
        public TextView statusText;
        public View menuView;
    }

    public static class SideLoadViewHolder extends ViewHolder {
        public RelativeLayout container;
        public CheckBox checkBox;
        public ImageView cover;
        public ImageView badge;
        public TextView titleText;
        public TextView subtitleText;
        public ImageView icon;
    }

    public static class GridViewHolder extends ViewHolder {
        public ImageView cover;
        public View selection;
        public View overlay;       
    }
}
