/*
 * Lists import items with the ones not yet done in a leading block and the done ones after it, and
 * tracks which pending items are selected. addItem and removeItems keep that block in order and
 * hold its size in selectedCount. getView binds rows through cached view holders and records each
 * bound row in viewTags, so selectAll can update checkboxes already on screen. Checkbox changes
 * and row clicks update the selection, then ask the owning SideLoadingPage to resync its
 * select-all box and buttons.
 */
package com.mirivio.samsung.android.screens;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.ImageCache;
import com.mirivio.samsung.android.model.Identifiable;
import com.mirivio.samsung.android.tasks.ImportItem;
import com.mirivio.samsung.android.util.ContentReference;
import com.mirivio.samsung.android.util.NavigationTarget;
import com.mirivio.samsung.android.views.ViewTagObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public abstract class SideLoadingListAdapter extends BaseListAdapter
  implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
  private HashSet<ImportItem> selectedItems;
  private SideLoadingPage page;
  private Map<String, ViewTagObject> viewTags;
  /**
   * Number of pending items, which is also the index where the pending block ends.
   */
  private int selectedCount;
  private Bitmap placeholderBitmap;

  public SideLoadingListAdapter(SideLoadingPage activity)
  {
    super(activity);

    this.selectedItems = new HashSet();
    this.selectedCount = 0;
    this.page = activity;

    this.viewTags = new HashMap();
    this.placeholderBitmap = ImageCache.getTabImage(Application.getAppContext());
  }

  /**
   * The tag and holder are created on first use, so later binds of a recycled view skip the
   * findViewById lookups. Done items get a disabled checkbox and a fill-after alpha animation that
   * leaves the row at half opacity.
   */
  private void bindItemView(View view, ImportItem item)
  {
    ViewTagObject viewTag = (ViewTagObject)view.getTag();
    if (viewTag == null)
    {
      viewTag = new ViewTagObject();
      view.setTag(viewTag);
    }

    ViewTagObject.SideLoadViewHolder holder = viewTag.sideLoadHolder;
    if (holder == null)
    {
      holder = new ViewTagObject.SideLoadViewHolder();
      viewTag.sideLoadHolder = holder;

      holder.titleText = ((TextView)view.findViewById(R.id.gd));
      holder.subtitleText = ((TextView)view.findViewById(R.id.fZ));
      holder.container = ((RelativeLayout)view.findViewById(R.id.gc));
      holder.cover = ((ImageView)view.findViewById(R.id.ga));
      holder.badge = ((ImageView)view.findViewById(R.id.gb));
      holder.checkBox = ((CheckBox)view.findViewById(R.id.gg));
      holder.icon = ((ImageView)view.findViewById(R.id.gf));
    }

    viewTag.volumeId = item.getProductId();
    viewTag.imageId = item.getTitle();

    holder.titleText.setText(item.getTitle());
    holder.subtitleText.setText(item.getVolumeId());

    holder.checkBox.setEnabled(!item.isDone());

    float alpha = item.isDone() ? 0.5F : 1.0F;

    AlphaAnimation animation = new AlphaAnimation(1.0F, alpha);
    animation.setFillAfter(true);
    view.startAnimation(animation);

    holder.checkBox.setOnCheckedChangeListener(this);

    holder.checkBox.setOnCheckedChangeListener(this);
    // The item rides on the checkbox tag so onCheckedChanged and onClick can find it. The listener
    // is attached before setChecked, so restoring the state can run onCheckedChanged, which only
    // reapplies the same selection.
    holder.checkBox.setTag(item);
    holder.checkBox.setChecked(this.selectedItems.contains(item));

    loadCover(holder.cover, item);

    view.setOnClickListener(this);
    bindHolder(view, holder);

    this.viewTags.put(viewTag.volumeId, viewTag);
  }

  /**
   * The placeholder is shown when the item has no cover path or the image fails to load. The
   * view's tag records either the placeholder marker or the path, so the shown image can be told
   * apart.
   */
  private void loadCover(ImageView cover, ImportItem item)
  {
    String imagePath = item.getCoverPath();
    if (imagePath == null)
    {
      cover.setImageBitmap(this.placeholderBitmap);
      cover.setTag("placeholderImageID");
    }
    else
    {
      ContentRepository repository = ContentRepository.getInstance();
      ContentReference reference = new ContentReference(imagePath, NavigationTarget.TabOrTOC);
      Bitmap bitmap = repository.loadFullImage(reference, true);

      if (bitmap == null)
      {
        cover.setImageBitmap(this.placeholderBitmap);
        cover.setTag("placeholderImageID");
      }
      else
      {
        cover.setImageBitmap(bitmap);
        cover.setTag(imagePath);
      }
    }
  }

  protected abstract void bindHolder(View view, ViewTagObject.SideLoadViewHolder holder);

  /**
   * Only ImportItem instances are kept. A pending item goes in at index selectedCount and starts
   * selected: pending A, done D, pending B end up as A, B, D with selectedCount 2.
   */
  @Override
  public void addItem(Identifiable item)
  {
    if ((item instanceof ImportItem))
    {
      ImportItem importItem = (ImportItem)item;

      if (importItem.isDone())
      {
        super.addItem(importItem);
      }
      else
      {
        super.insertItem(this.selectedCount, importItem);
        this.selectedItems.add(importItem);
        this.selectedCount += 1;
      }
    }
  }

  /**
   * Done items are skipped. Each pending item joins or leaves the selection, and its checkbox is
   * updated if its row has been bound.
   */
  public void selectAll(boolean select)
  {
    Iterator iterator = this.items.iterator();

    while (iterator.hasNext())
    {
      Identifiable item = (Identifiable)iterator.next();
      if ((item instanceof ImportItem))
      {
        ImportItem importItem = (ImportItem)item;

        if (!importItem.isDone())
        {
          if (select)
            this.selectedItems.add(importItem);
          else
            this.selectedItems.remove(importItem);
        }
        else {
          continue;
        }

        ViewTagObject viewTag = (ViewTagObject)this.viewTags.get(item.getId());
        if (viewTag != null)
        {
          CheckBox view = viewTag.sideLoadHolder.checkBox;
          view.setChecked(select);
        }
      }
    }
  }

  /**
   * Moves each item that is now done to the start of the done block. With A, B, D and
   * selectedCount 2, finishing A lowers the count to 1, removes A and reinserts it at index 1,
   * giving B, A, D.
   */
  public void removeItems(ImportItem... sucessItems)
  {
    for (ImportItem item : sucessItems)
    {
      if (item.isDone())
      {
        this.selectedItems.remove(item);
        this.selectedCount -= 1;
        removeItem(item);
        insertItem(this.selectedCount, item);
      }
    }
  }

  public Collection<ViewTagObject> getViewTags()
  {
    return this.viewTags.values();
  }

  /**
   * Done items are pruned from the selection first, so the length is the number of selected
   * pending items. Callers compare it with getSelectedCount to tell whether every pending item is
   * selected.
   */
  public ImportItem[] getSelectedItems() {
    HashSet removeItems = new HashSet();
    for (ImportItem item : this.selectedItems)
    {
      if (item.isDone())
      {
        removeItems.add(item);
      }
    }

    this.selectedItems.removeAll(removeItems);

    ImportItem[] result = new ImportItem[this.selectedItems.size()];
    return (ImportItem[])this.selectedItems.toArray(result);
  }

  public int getSelectedCount()
  {
    return this.selectedCount;
  }

  /**
   * Only ImportItem rows are inflated and bound; any other item returns the recycled view as
   * given. Binding is skipped when the recycled view's tag already holds this item's id.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Identifiable item = (Identifiable)getItem(position);
    View view = convertView;

    if ((item instanceof ImportItem))
    {
      view = obtainView(convertView, R.id.ge, R.layout.aH, parent);

      ViewTagObject viewTag = (ViewTagObject)view.getTag();
      if ((viewTag == null) || (item == null) || (!item.getId().equals(viewTag.volumeId)))
      {
        bindItemView(view, (ImportItem)item);
      }
    }

    return view;
  }

  /**
   * The page's select-all box is synced only for enabled checkboxes. Unticking clears it, and
   * ticking sets it only when all pending items are selected, for example 3 of 3.
   */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    Object itemObj = buttonView.getTag();

    if ((itemObj != null) && ((itemObj instanceof ImportItem)))
    {
      ImportItem item = (ImportItem)itemObj;
      if (!item.isDone())
      {
        if (isChecked)
          this.selectedItems.add(item);
        else {
          this.selectedItems.remove(item);
        }
      }

    }

    CheckBox box = this.page.getSelectAllBox();
    if ((box != null) && (buttonView.isEnabled()))
    {
      if (isChecked)
      {
        boolean allChecked = getSelectedCount() == getSelectedItems().length;
        box.setChecked(allChecked);
      }
      else
      {
        box.setChecked(false); }
    }
    this.page.updateButtons();
  }

  /**
   * A click on a done row opens the page's dialog. Any other click clicks the checkbox, which
   * toggles it and runs onCheckedChanged.
   */
  @Override
  public void onClick(View view) {
    ViewTagObject tag = (ViewTagObject)view.getTag();
    ViewTagObject.SideLoadViewHolder holder = tag.sideLoadHolder;

    Object itemObj = holder.checkBox.getTag();
    if ((itemObj != null) && ((itemObj instanceof ImportItem)))
    {
      ImportItem item = (ImportItem)itemObj;
      if (item.isDone())
      {
        this.page.showNoSelectionDialog();
        return;
      }
    }

    holder.checkBox.performClick();
  }
}
