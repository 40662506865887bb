/*
 * Builds explicit intents that move the user between screens: the tablet main page on a chosen
 * tab, the home screen, the note editor for a highlight, the volume information page, the
 * side-loaded content list and the unavailable-content page. Each method builds its intent and
 * starts the activity at once, keeping no state of its own. finishToMain and openUnavailable also
 * finish the calling activity, and openHighlight starts the editor for a result so the caller's
 * onActivityResult gets REQUEST_ADD_NOTE back.
 */
package com.mirivio.samsung.android.bookmark;

import android.app.Activity;
import android.content.Intent;

import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.reading.AddNoteActivity;
import com.mirivio.samsung.android.reading.LibraryInformationPage;
import com.mirivio.samsung.android.screens.ContentUnavailablePage;
import com.mirivio.samsung.android.screens.KoboActivity;
import com.mirivio.samsung.android.screens.tablet.TabletMainPage;

public class Navigator
{
   /**
    * Shared instance; the private constructor keeps other code from making more.
    */
   public static Navigator instance = new Navigator();
   
   private Navigator()
   {
   }
   
   /**
    * Shared by openTabletMain and openTabletLibrary, which differ only in the tab index passed.
    * The calling activity's class travels as an extra. REORDER_TO_FRONT brings a running
    * TabletMainPage forward instead of stacking a second one.
    */
   private void launchTabletMain(final Activity activity, final int tabIndex)
   {
      Intent intent = new Intent(activity, TabletMainPage.class);
      intent.putExtra(TabletMainPage.EXTRA_START_TAB_INDEX, tabIndex);
      intent.putExtra(KoboActivity.EXTRA_CALLING_ACTIVITY, activity.getClass());
      intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      activity.startActivity(intent);
   }
   
   public void finishToMain(final Activity activity)
   {
      Intent intent = new Intent(activity,
                                 DeviceUiConfig.instance.getHomeClass());
      // The result is set before finish so that an activity that started this one for a result
      // receives RESULT_OK.
      activity.setResult(Activity.RESULT_OK);
      activity.startActivity(intent);
      // Finishing after the start removes the caller from the back stack, so Back from home does
      // not return to it.
      activity.finish();
   }
   
   public void openHighlight(final Activity activity,
                             final Highlight highlight,
                             final boolean shouldReloadDataUponSave)
   {
      final Intent intent = new Intent(activity,
                                       DeviceUiConfig
                                             .instance.getAddNoteActivityClass());
      intent.putExtra("HIGHLIGHT_INTENT_PARAM", highlight);
      intent.putExtra("REFRESH_UPON_SAVING", shouldReloadDataUponSave);
      // The request code goes both into the extras and into startActivityForResult, so the editor
      // can read which request it serves.
      intent.putExtra(KoboActivity.EXTRA_REQUEST_CODE, AddNoteActivity.REQUEST_ADD_NOTE);
      activity.startActivityForResult(intent, AddNoteActivity.REQUEST_ADD_NOTE);
   }
   
   public void openLibraryTab(final String selectedTabTag,
                              final Activity activity,
                              final String volumeId)
   {
      Intent intent = new Intent(activity, DeviceUiConfig.instance.getInfoPageClass());
      intent.putExtra(VolumeInfo.VOLUME_ID_EXTRA, volumeId);
      intent.putExtra(LibraryInformationPage.FROM_READING_EXTRA, true);
      intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      // The tab tag travels as a String extra, not an int, so the receiving screen must read it
      // as a String.
      intent.putExtra("SELECTED_TAB_INDEX", selectedTabTag);
      activity.startActivity(intent);
   }
   
   public void openContentList(final Activity activity)
   {
      Intent intent = new Intent(activity, DeviceUiConfig.instance.getSideLoadingClass());
      intent.putExtra(KoboActivity.EXTRA_CALLING_ACTIVITY, activity.getClass());
      intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      activity.startActivity(intent);
   }
   
   public void openTabletMain(final Activity activity)
   {
      // Tab 0 here, tab 1 in openTabletLibrary.
      launchTabletMain(activity, TabletMainPage.TAB_WEBSTORE_INDEX);
   }
   
   public void openTabletLibrary(final Activity activity)
   {
      launchTabletMain(activity, TabletMainPage.TAB_LIBRARY_INDEX);
   }
   
   /**
    * Finishing the caller after the start means Back from the unavailable page does not return to
    * the screen that asked for the content.
    */
   public void openUnavailable(final Activity activity)
   {
      Intent intent = new Intent(activity, ContentUnavailablePage.class);
      intent.putExtra(KoboActivity.EXTRA_CALLING_ACTIVITY, activity.getClass());
      activity.startActivity(intent);
      activity.finish();
   }
}
