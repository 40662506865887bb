/*
 * Scans for items to import, lists them through a device-specific SideLoadingListAdapter and
 * imports the chosen ones. onCreate wires the adapter, views and buttons, then starts a scan task
 * built over this page and its adapter. onScanFinished replaces the loading views with the footer
 * that holds the select-all box, the count and the import button. Import leads to confirmImport,
 * whose choice sets the overwrite flag for startImport; that runs an ImportTask with a progress
 * dialog, and onImportResult then closes the screen or shows an error. The adapter and this page
 * call each other so the header, count, select-all box and import button follow the selection.
 */
package com.mirivio.samsung.android.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.tasks.EpubScanTask;
import com.mirivio.samsung.android.tasks.ImportItem;
import com.mirivio.samsung.android.tasks.ImportParams;
import com.mirivio.samsung.android.tasks.ImportTask;
import com.mirivio.samsung.android.tasks.SideLoadingRefs;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.util.BitmapLoader;

public abstract class SideLoadingPage extends KoboActivity
{
  static final String TAG = SideLoadingPage.class.getSimpleName();

  protected GridView gridView;
  protected CheckBox selectAllBox;
  protected TextView countText;
  private TextView headerText;
  private View progressPanel;
  private View actionPanel;
  private LinearLayout footerPanel;
  protected ProgressDialog progressDialog;
  /**
   * A single handler, built once and handed to every import started from this page.
   */
  final SideLoadingPage.ProgressHandler progressHandler = new ImportProgressHandler(this);

  private SideLoadingListAdapter listAdapter = null;

  private EpubScanTask scanTask;
  private LinearLayout confirmPanel;
  private Button cancelButton;
  private Button backButton;
  private Button importButton;
  private ImportTask importRunner;

  /**
   * The adapter is created on the first call and reused afterwards. onCreate calls this before any
   * code reads listAdapter directly, so the grid, the scan task and the page share one instance.
   */
  public SideLoadingListAdapter getAdapter()
  {
    if (this.listAdapter == null)
    {
      this.listAdapter = DeviceUiConfig.instance.createSideLoadingAdapter(this);
    }

    return this.listAdapter;
  }

  private void startLoading()
  {
    this.scanTask.execute(new Void[0]);
  }

  private void cancelLoading() {
    this.scanTask.stop();
  }

  protected abstract int getLayoutId();

  /**
   * A new progress dialog sized to maxSize items is shown each time, while the same shared
   * progressHandler is returned.
   */
  protected SideLoadingPage.ProgressHandler createProgressHandler(int maxSize)
  {
    this.progressDialog = DeviceUiConfig.instance.createProgressDialog(this);
    this.progressDialog.setMessage(getResources().getString(R.string.hf));
    // The bar is horizontal and its maximum is the number of items to import. The dialog
    // cannot be cancelled. Back instead cancels the import task and changes the message while
    // the dialog stays up.
    this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    this.progressDialog.setCancelable(false);
    this.progressDialog.setMax(maxSize);

    this.progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
    {
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
      {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
          SideLoadingPage.this.cancelImport();
          SideLoadingPage.this.progressDialog.setMessage(SideLoadingPage.this.getResources().getString(R.string.ac));
          result = true;
        }
        return result;
      }
    });
    UIHelper.INSTANCE.showDialog(this, this.progressDialog);
    return this.progressHandler;
  }

  /**
   * Only SUCCESS closes the screen; any other result keeps it open and shows the message for that
   * result.
   */
  public void onImportResult(ImportResult importResult)
  {
    if (importResult == ImportResult.SUCCESS)
      finish();
    else
      showImportError(importResult);
  }

  /**
   * Relies on listAdapter already existing, which onCreate ensures through getAdapter.
   */
  public void removeItems(ImportItem... importedItems)
  {
    this.listAdapter.removeItems(importedItems);
    notifyAdapterChanged();
  }

  /**
   * Hides the loading views and both confirm panels, then shows the footer. When no pending items
   * were found the import button's text changes, and because import with nothing selected finishes
   * the screen, the button then just closes it.
   */
  public void onScanFinished()
  {
    AppUtils.setVisibilityById(this, R.id.eZ, View.GONE);

    AppUtils.setVisibility(this.progressPanel, View.GONE);
    AppUtils.setVisibility(this.actionPanel, View.GONE);
    AppUtils.setVisibility(this.confirmPanel, View.GONE);

    AppUtils.setVisibility(this.footerPanel, View.VISIBLE);

    if (getAdapter().getSelectedCount() == 0) {
      this.importButton.setText(R.string.ao);
    }
    updateButtons();
  }

  protected void showImportError(ImportResult importResult)
  {
    String errorMessage = getResources().getString(importResult.getMessageResId());

    AlertDialog dialog = DeviceUiConfig.instance.createAlertDialog(this);
    dialog.setMessage(errorMessage);
    dialog.setCancelable(false);
    // Dismissing the negative button refreshes the list so item states are redrawn.
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.dP), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        SideLoadingPage.this.notifyAdapterChanged();
        dialog.dismiss();
      }
    });
    UIHelper.INSTANCE.showDialog(this, dialog);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The scan task is built here but started only at the end of onCreate, once every view and
    // listener is in place.
    SideLoadingRefs importRefs = new SideLoadingRefs(this, getAdapter());
    this.scanTask = new EpubScanTask(importRefs);

    setContentView(getLayoutId());
    this.headerText = ((TextView)findViewById(R.id.cI));
    this.headerText.setText(R.string.hk);

    this.progressPanel = findViewById(R.id.fb);

    AppUtils.setVisibility(this.progressPanel, View.VISIBLE);
    this.gridView = ((GridView)findViewById(R.id.gp));
    this.gridView.setAdapter(getAdapter());
    this.actionPanel = findViewById(R.id.gn);
    // The action panel and the confirm panel take each other's place: tapping the action panel
    // shows the confirm panel, and the back button brings the action panel back.
    this.actionPanel.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        AppUtils.setVisibility(SideLoadingPage.this.actionPanel, View.GONE);
        AppUtils.setVisibility(SideLoadingPage.this.confirmPanel, View.VISIBLE);
      }
    });
    this.confirmPanel = ((LinearLayout)findViewById(R.id.go));

    this.cancelButton = ((Button)findViewById(R.id.gm));
    this.cancelButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        SideLoadingPage.this.cancelLoading();
      }
    });
    this.backButton = ((Button)findViewById(R.id.gh));
    this.backButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        AppUtils.setVisibility(SideLoadingPage.this.confirmPanel, View.GONE);
        AppUtils.setVisibility(SideLoadingPage.this.actionPanel, View.VISIBLE);
      }
    });
    this.footerPanel = ((LinearLayout)findViewById(R.id.gk));

    this.selectAllBox = ((CheckBox)findViewById(R.id.gj));
    this.countText = ((TextView)findViewById(R.id.gl));

    this.selectAllBox.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Selects all when any pending item is unselected and clears all otherwise. With 3 pending
        // and 2 selected it selects all; with 3 of 3 selected it clears them.
        boolean selectAll = SideLoadingPage.this.listAdapter.getSelectedItems().length != SideLoadingPage.this.listAdapter.getSelectedCount();
        SideLoadingPage.this.setAllSelected(selectAll);
      }
    });
    this.importButton = ((Button)findViewById(R.id.gi));
    this.importButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        SideLoadingListAdapter adapter = SideLoadingPage.this.getAdapter();
        // With nothing selected the button closes the screen instead of asking to import.
        if (adapter.getSelectedItems().length > 0)
        {
          SideLoadingPage.this.confirmImport();
        }
        else
        {
          SideLoadingPage.this.finish();
        }
      }
    });
    startLoading();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      // Back interrupts the scan and clears the bitmap cache with flag true, then the default key
      // handling runs.
      this.scanTask.cancel(true);

      BitmapLoader.INSTANCE.clearCache(true);
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * Callback pair through which an import reports its progress and its completion.
   */
  public static abstract class ProgressHandler
  {
    public abstract void onProgress(int progress);

    public abstract void onComplete();
  }

  /**
   * Uses the pruned selection, so the dialog maximum equals the number of selected pending items;
   * 4 selected items give a bar out of 4.
   */
  public void startImport(boolean overWriteFlag)
  {
    ImportItem[] items = getAdapter().getSelectedItems();
    ImportParams params = new ImportParams(this, overWriteFlag, createProgressHandler(items.length));
    this.importRunner = new ImportTask(params);
    this.importRunner.execute(items);
  }

  /**
   * Expects startImport to have created importRunner; the cancel interrupts the running task.
   */
  public void cancelImport()
  {
    this.importRunner.cancel(true);
  }

  /**
   * Hides the progress panel and shows the view R.id.eZ in its place.
   */
  public void showProgress()
  {
    AppUtils.setVisibility(this.progressPanel, View.GONE);
    AppUtils.setVisibilityById(this, R.id.eZ, View.VISIBLE);
  }

  protected void confirmImport() {
    AlertDialog dialog = DeviceUiConfig.instance.createAlertDialog(this);
    dialog.setMessage(getResources().getString(R.string.he));

    // The negative button imports with overwrite on, and the positive one imports with
    // it off.
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.ie), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
        SideLoadingPage.this.startImport(true);
      }
    });
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dr), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
        SideLoadingPage.this.startImport(false);
      }
    });
    UIHelper.INSTANCE.showDialog(this, dialog);
  }

  private void setAllSelected(boolean selectAll)
  {
    this.getAdapter().selectAll(selectAll);
    updateButtons();
  }

  /**
   * Any selection sets the header text and enables import. Pending items with none selected
   * disable it, and with no pending items at all the button keeps its current state. The
   * select-all box is ticked when every pending item is selected, which also holds when there are
   * zero pending items.
   */
  public void updateButtons()
  {
    if (this.getAdapter().getSelectedItems().length > 0)
    {
      this.headerText.setText(R.string.hn);
      this.importButton.setEnabled(true);
    }
    else if (this.getAdapter().getSelectedCount() > 0)
    {
      this.importButton.setEnabled(false);
    }

    this.selectAllBox.setChecked(this.listAdapter.getSelectedCount() == this.listAdapter.getSelectedItems().length);
  }

  /**
   * The work is posted to the UI thread, so callers on any thread can refresh the list, the
   * buttons and the count text, which shows the number of pending items.
   */
  public void notifyAdapterChanged()
  {
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        SideLoadingPage.this.listAdapter.notifyDataSetChanged();
        SideLoadingPage.this.updateButtons();

        int selectedCount = SideLoadingPage.this.getAdapter().getSelectedCount();
        SideLoadingPage.this.countText.setText(String.format(SideLoadingPage.this.getString(R.string.hd), new Object[] { Integer.valueOf(selectedCount) }));
      }
    });
  }

  /**
   * Single-button dialog that the adapter opens when a done row is tapped.
   */
  protected void showNoSelectionDialog()
  {
    String message = getString(R.string.hh);
    AlertDialog dialog = DeviceUiConfig.instance.createAlertDialog(this);
    dialog.setMessage(message);
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dP), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
      }
    });
    UIHelper.INSTANCE.showDialog(this, dialog);
  }

  public CheckBox getSelectAllBox() {
    return this.selectAllBox;
  }
}
