/*
 * Builds web-store URLs through UrlBuilder and sends the user to store pages hosted in
 * TabletMainPage. Opening a particular store page takes two steps: a local broadcast with
 * ACTION_GO_TO_WEBSTORE carrying a "WebStorePage" code, plus the content id for purchases, then an
 * intent that brings TabletMainPage forward on the web-store tab. The broadcast goes out before
 * the activity is started, so only receivers already registered at that moment get it.
 * createOpenStoreListener is the exception: it puts the page code on the activity intent itself
 * and sends no broadcast.
 */
package com.mirivio.samsung.android.bookmark;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.screens.KoboActivity;
import com.mirivio.samsung.android.screens.tablet.TabletMainPage;
import com.mirivio.samsung.android.web.UrlBuilder;

public class WebStoreNavigator
{
   public static final String LINK_TO_LAUNCH_KEY = "LINK_TO_LAUNCH";
   
   /**
    * Page codes shared by getPageUrl and the "WebStorePage" extras; only codes 1 to 3 have a URL
    * in getPageUrl.
    */
   public static final int PAGE_LOGIN            = 1;
   
   public static final int PAGE_REGISTER         = 2;
   
   public static final int PAGE_FORGOT_PASSWORD  = 3;
   
   public static final int PAGE_CONTENT_PURCHASE = 4;
   
   public static final int PAGE_ACCOUNT          = 5;
   
   /**
    * Shared instance; the private constructor keeps other code from making more.
    */
   public static WebStoreNavigator instance      = new WebStoreNavigator();
   
   private WebStoreNavigator()
   {
   }
   
   public String getWebstoreHomeUrl()
   {
      final String param = UrlBuilder.INSTANCE.getPageUrl("WebstoreHome");
      final String result = UrlBuilder.INSTANCE.buildLanguageUrl(param);
      return result;
   }
   
   /**
    * Login and register pages use the device URL form, the forgot-password page the affiliate
    * form. Any other code gets null, for example PAGE_CONTENT_PURCHASE (4) or PAGE_ACCOUNT (5), so
    * callers must handle a null result.
    */
   public String getPageUrl(final int page)
   {
      String result = null;
      
      if (page == PAGE_LOGIN)
      {
         final String param = UrlBuilder.INSTANCE.getPageUrl("UserAuthenticateRequest");
         result = UrlBuilder.INSTANCE.buildDeviceUrl(param);
      }
      else if (page == PAGE_REGISTER)
      {
         final String param = UrlBuilder.INSTANCE.getPageUrl("UserCreateRequest");
         result = UrlBuilder.INSTANCE.buildDeviceUrl(param);
      }
      else if (page == PAGE_FORGOT_PASSWORD)
      {
         final String param = UrlBuilder.INSTANCE.getPageUrl("ForgotPassword");
         result = UrlBuilder.INSTANCE.buildAffiliateUrl(param);
      }
      
      return result;
   }
   
   /**
    * The page path is looked up first, then combined with the content id by buildPurchaseUrl.
    */
   public String getPurchaseUrl(final String contentId)
   {
      String param = UrlBuilder.INSTANCE.getPageUrl("ContentPurchaseRequest");
      final String result = UrlBuilder.INSTANCE.buildPurchaseUrl(param, contentId, true);
      return result;
   }
   
   /**
    * REORDER_TO_FRONT brings a running TabletMainPage forward instead of starting a second copy.
    */
   public void openStoreHome(final Activity activity)
   {
      Intent intent = new Intent(activity, TabletMainPage.class);
      intent.putExtra(TabletMainPage.EXTRA_START_TAB_INDEX, TabletMainPage.TAB_WEBSTORE_INDEX);
      intent.putExtra(KoboActivity.EXTRA_CALLING_ACTIVITY, activity.getClass());
      intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      activity.startActivity(intent);
   }
   
   public void openContentPurchase(final Activity activity, final String contentId)
   {
      // The purchase page code and the content id are broadcast first; openStoreHome then brings
      // the store tab forward.
      Intent intent = new Intent(TabletMainPage.ACTION_GO_TO_WEBSTORE);
      intent.putExtra("WebStorePage", PAGE_CONTENT_PURCHASE);
      intent.putExtra("ContentID", contentId);
      LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(intent);
      
      openStoreHome(activity);
      if (activity.getParent() == null)
      {
         // Only finish when this activity is not embedded in a parent activity
         activity.finish();
      }
   }
   
   /**
    * Unlike the other listeners, this one passes PAGE_LOGIN as an extra on the activity intent,
    * with no broadcast, no REORDER_TO_FRONT flag and no calling-activity extra.
    */
   public View.OnClickListener createOpenStoreListener(final Activity activity)
   {
      return new View.OnClickListener(){
         
         @Override
         public void onClick(View v)
         {
            Intent intent = new Intent(activity, TabletMainPage.class);
            intent.putExtra(TabletMainPage.EXTRA_START_TAB_INDEX, TabletMainPage.TAB_WEBSTORE_INDEX);
            intent.putExtra("WebStorePage", PAGE_LOGIN);
            activity.startActivity(intent);
         }
      };
   }
   
   /**
    * The query is handed to buildSearchUrl together with the search page path.
    */
   public String getSearchUrl(final String query)
   {
      String param = UrlBuilder.INSTANCE.getPageUrl("WebstoreSearch");
      String result = UrlBuilder.INSTANCE.buildSearchUrl(param, query);
      return result;
   }
   
   /**
    * On click, broadcasts the login page code and then opens the store tab; the activity is not
    * finished.
    */
   public View.OnClickListener createLoginListener(final Activity activity)
   {
      return new View.OnClickListener(){
         
         @Override
         public void onClick(View v)
         {
            Intent intent = new Intent(TabletMainPage.ACTION_GO_TO_WEBSTORE);
            intent.putExtra("WebStorePage", PAGE_LOGIN);
            LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(intent);
            openStoreHome(activity);
         }
      };
   }
   
   /**
    * Same two steps as the login listener, with the account page code.
    */
   public View.OnClickListener createAccountListener(final Activity activity)
   {
      return new View.OnClickListener(){
         
         @Override
         public void onClick(View v)
         {
            Intent intent = new Intent(TabletMainPage.ACTION_GO_TO_WEBSTORE);
            intent.putExtra("WebStorePage", PAGE_ACCOUNT);
            LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(intent);
            openStoreHome(activity);
         }
      };
   }
   
   /**
    * Same two steps as the login listener, with the forgot-password page code.
    */
   public View.OnClickListener createForgotPasswordListener(final Activity activity)
   {
      return new View.OnClickListener(){
         
         @Override
         public void onClick(View v)
         {
            Intent intent = new Intent(TabletMainPage.ACTION_GO_TO_WEBSTORE);
            intent.putExtra("WebStorePage", PAGE_FORGOT_PASSWORD);
            LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(intent);
            openStoreHome(activity);
         }
      };
   }
}
