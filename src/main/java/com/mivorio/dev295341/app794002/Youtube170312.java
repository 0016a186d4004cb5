/*
 * Sets up one YouTube feed list screen by giving YouTubeActivityBase fixed layout, decoration and
 * analytics values, plus a feed URL from a string resource. Items use a 16:9 AspectRatioAdapter
 * and a DefaultItemBindingUtils shared by every instance of the class. onCreate finds the swipe
 * container and links its pull gesture to loadFeed(true); until then, the loading-state methods do
 * nothing.
 */
package com.mivorio.dev295341.app794002;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Youtube170312 extends YouTubeActivityBase
{
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   private static DefaultItemBindingUtils itemBindingUtils;

   /**
    * Null until onCreate assigns it, and still null if the layout has no swipe_container, so both
    * loading-state methods check it first.
    */
   private SwipeRefreshLayout swipeRefresh;

   /**
    * Constant layout answers. Portrait and landscape differ only in the maximum span count: 4
    * against 5.
    */
   @Override protected boolean getLayoutMatchNaturalSpanSize() { return true; }
   @Override protected float getLayoutMinSpanSize() { return 180; }
   @Override protected float getLayoutMaxSpanSize() { return 0; }
   @Override protected int getLayoutMinSpans() {return 4;}
   @Override protected int getLayoutMaxSpansPortrait() {return 4;}
   @Override protected int getLayoutMaxSpansLandscape() {return 5;}
   @Override protected String getActivityTitleForAnalytics() {return getString(R.string.Youtube170312_activity_title);}
   @Override protected String getActivityTypeForAnalytics() {return "YouTube";}
   @Override protected boolean isDetailActivity() {return false;}

   @Override protected int getDecorationType() {return 1;}
   @Override protected float getDecorationSize() {return 4;}
   @Override protected int getLayoutStyle() {return 1;}
   @Override protected boolean getHandleCustomWindowColor(){return false;}
   @Override protected int getLayoutColumns(){return 2;}
   @Override protected String getFeedUrl(){return getString(R.string.Youtube170312_youtube_feed_url); }

   @Override protected void setContentView() {setContentView(R.layout.youtube_main);}

   @Override
   protected RecyclerView.Adapter createAdapter()
   {
      return new AspectRatioAdapter(this, "16:9");
   }

   @Override
   public ItemBindingUtils getItemBindingUtils()
   {
      // Built on the first call and kept in a static field, so later calls from any instance of
      // this class get the same object.
      if(itemBindingUtils == null)
         itemBindingUtils = new DefaultItemBindingUtils();

      return itemBindingUtils;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // Reads the same array resource that each of these YouTube activities reads, not one of its
      // own.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isParentReachable()
   {
      // Hands the check to the static checker, passing this activity and the "material" tag.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected void showLoadingState()
   {
      if(swipeRefresh != null)
         swipeRefresh.setRefreshing(true);
   }

   @Override
   protected void hideLoadingState()
   {
      if(swipeRefresh != null)
         swipeRefresh.setRefreshing(false);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Inflate the Options menu items
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.youtube_list_options_menu, menu);

      // Call super to complete handling the creation of the Options menu
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Youtube170312_activity_title);
      // If the view is missing this gives null and the listener is skipped; if it exists, the cast
      // assumes it is a SwipeRefreshLayout.
      swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
      if(swipeRefresh != null)
      {
         swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
         {
            @Override
            public void onRefresh()
            {
               // A pull reloads the feed. The spinner the gesture shows stays until
               // hideLoadingState calls setRefreshing(false).
               loadFeed(true);
            }
         });
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      // The only instance field, swipeRefresh, is found again in onCreate, so nothing extra needs
      // saving or restoring here.
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();

   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

   }



}
