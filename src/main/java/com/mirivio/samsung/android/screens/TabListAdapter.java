/*
 * Base adapter that shows a tab page's items as a list or a grid, starting from the saved view
 * type or else from ListView. getCount pads grid mode to full rows and to a minimum cell count.
 * addOrUpdateItem keeps items ordered by last-modified time, and removals by key are reported to
 * the owning TabPage.
 */
package com.mirivio.samsung.android.screens;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.model.Identifiable;
import com.mirivio.samsung.android.util.AppUtils;

public abstract class TabListAdapter extends BaseListAdapter
{
  protected View headerView;
  protected View footerView;
  protected TextView titleText;
  protected TextView subtitleText;
  protected String currentSubtitle;
  protected int columnCount = 3;
  protected int gridColumns = 3;
  protected int listRows = 1;
  protected TabPage tabPage;
  protected TabViewType viewType;

  public TabListAdapter(TabPage tabPage, boolean savedState)
  {
    super(tabPage);

    this.tabPage = tabPage;
    if (savedState)
    {
      this.viewType = TabViewType.fromIndex(tabPage.settings.getViewType());
    }
    else
      this.viewType = TabViewType.ListView;
  }

  public View createHeaderView(ViewGroup parentView)
  {
    return null;
  }

  public void setGridColumns(int columns) {
    this.gridColumns = columns;
    refreshAll();
  }

  public void onConfigChanged(Configuration config)
  {
  }

  /**
   * Drops every item with the same id and inserts the new one before the first ContentItem2 that
   * is older, or appends it when none is. For example, times 30, 20, 10 and a new item at 25 give
   * index 1. Decrementing i after a removal keeps the scan from skipping the next item.
   */
  public void addOrUpdateItem(ContentItem2 item)
  {
    int pos = -1;

    for (int i = 0; i < getItemCount(); i++)
    {
      Identifiable dbItem = (Identifiable)getItem(i);

      pos = (pos == -1) && ((dbItem instanceof ContentItem2)) && (item.getLastModified() > ((ContentItem2)dbItem).getLastModified()) ? i : pos;
      if (dbItem.getId().equals(item.getId()))
      {
        this.items.remove(dbItem);
        i--;
      }

    }

    if (pos == -1)
      addItem(item);
    else
      insertItem(pos, item);
  }

  protected abstract View getItemView(ItemType itemType, View convertView, ViewGroup parent);

  public void setViewType(TabViewType viewType)
  {
    this.viewType = viewType;
  }

  public void onStatusChanged(String productId, DownloadStatus status)
  {
  }

  public int getListRows()
  {
    return this.listRows;
  }

  public View createFooterView(ViewGroup parentView)
  {
    return null;
  }

  public void setListRows(int rows) {
    this.listRows = rows;
    refreshList();
  }

  @Override
  public void removeItemByKey(String key)
  {
    super.removeItemByKey(key);
    // The removal is reported to the page through onBookSelected with the same key.
    this.tabPage.onBookSelected(key);
  }

  public void setColumnCount(int columns) {
    this.columnCount = columns;
    notifyDataSetChanged();
  }

  public void setHeaderText(String headerText)
  {
    AppUtils.setVisibilityAndText(this.titleText, 0, headerText);
    AppUtils.setVisibilityAndText(this.subtitleText, 0, headerText);
    this.currentSubtitle = headerText;
  }

  public View getTitleView(String currentStatusName)
  {
    return null;
  }

  /**
   * Items per row: listRows in list view and gridColumns in every other view type.
   */
  protected int getSpan() {
    return this.viewType == TabViewType.ListView ? this.listRows : this.gridColumns;
  }

  public int getItemCount()
  {
    return this.items.size();
  }

  public TabViewType getViewType()
  {
    return this.viewType;
  }

  /**
   * In grid view the count is rounded up to a full row and raised to at least columnCount times
   * gridColumns cells. With 3 columns and columnCount 3, both 7 items and 2 items give 9.
   */
  @Override
  public int getCount()
  {
    int itemCount = this.items.size();

    if (this.viewType == TabViewType.GridView)
    {
      int remainder = itemCount % this.gridColumns;
      itemCount = remainder > 0 ? itemCount + (this.gridColumns - remainder) : itemCount;

      int bottomRow = this.columnCount * this.gridColumns;
      itemCount = Math.max(bottomRow, itemCount);
    }

    return itemCount;
  }

  protected void refreshList()
  {
    notifyDataSetChanged();
  }

  @Override
  public boolean hasStableIds()
  {
    return true;
  }

  protected void refreshAll()
  {
    notifyDataSetChanged();
  }

  public static enum ItemType
  {
    Tab, 
    Book;
  }
}
