/*
 * Runs the app's main screen: a two-page ViewPager kept in step with action-bar tabs, a side
 * drawer with version, setting and notification-summary rows, and a banner ad. onCreate wires the
 * drawer, tabs and pager, starts BridgeService when it is not running, and on a fresh launch
 * carrying ACTION "WAKEUP" stops the alarm, selects the history tab and opens WakeUpActivity. The
 * drawer's notification row fills its grid from DBManager message sums and refreshes them each
 * time the drawer opens. onResume builds the ad once through AdThread, which tries AdMob and swaps
 * in a net.daum.adam AdView when AdMob fails to load; later resumes reload the existing view, and
 * onPause and onDestroy release it.
 */
package com.bradetro.qqsleep.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradetro.qqsleep.R;
import com.bradetro.qqsleep.data.DBManager;
import com.bradetro.qqsleep.data.MessageSum;
import com.bradetro.qqsleep.fragment.HistoryFragment;
import com.bradetro.qqsleep.fragment.MainFragment;
import com.bradetro.qqsleep.services.BridgeService;
import com.bradetro.qqsleep.utils.AppCountCompare;
import com.bradetro.qqsleep.utils.AppInfo;
import com.bradetro.qqsleep.utils.AppsAdapter;
import com.bradetro.qqsleep.utils.Util;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import net.daum.adam.publisher.impl.AdError;

/**
 * Implements TabListener so this activity is the listener of every tab built in onCreate, which
 * lets a tab tap move the pager.
 */
public class MainActivity extends ActionBarActivity implements ActionBar.TabListener {
	
	protected static final String TAG = "MainActivity";
	
	@Override
	protected void onStart() {		
		super.onStart();
		
		// Paired with activityStop in onStop, so analytics sees one activity session per start and
		// stop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * Key under which the section number is passed to the page fragments.
	 */
	public static final String SECTION_KEY = "SECTION_KEY";
	/**
	 * Page indexes shared by the pager adapter, the tab icons and the wake-up path; tab i maps to
	 * page i because tabs are added in adapter order.
	 */
	public static final int POS_MAIN = 0;
	public static final int POS_HISTORY = 1;
	DrawerLayout drawerLayout;
	SectionsPagerAdapter sectionsPagerAdapter;
	ActionBarHelper actionBarHelper;
	ViewPager viewPager;
	ListView drawerList;
	TextView content;
	ActionBarDrawerToggle drawerToggle;
	/**
	 * Hold the fragments last created by SectionsPagerAdapter.getItem; FragmentPagerAdapter calls
	 * getItem only when the FragmentManager has no fragment for that position, so after recreation
	 * these can stay null while the pages exist.
	 */
	MainFragment main;
	HistoryFragment history;
	Timer adTimer;
	final static String ADMOB_ID = "ca-app-pub-0000000000000000/0000000000";
	final static String ADAM_ID = "YOUR_ADAM_CLIENT_ID";

	/**
	 * notiGridView is set when DrawerAdapter builds the notification row; notiAppAdapter is
	 * created on the first non-empty summary and reused afterwards through setAppList.
	 */
	GridView notiGridView = null;
	AppsAdapter notiAppAdapter = null;
	/**
	 * Typed as Object because it holds either the AdMob AdView or the net.daum.adam AdView; each
	 * use checks instanceof before casting.
	 */
	Object adView = null;
	/**
	 * adShowStartTime is set when AdThread runs and reset to 0 by stopAdShowing; AD_SHOW_DURATION
	 * is the minimum age in ms before stopAdShowing hides the ad.
	 */
	long adShowStartTime = 0, AD_SHOW_DURATION = 0; 
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there;
	 * stopAdShowing's background thread posts to it so the ad view is torn down on the UI thread.
	 */
	final Handler adHideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Only an AdMob view is destroyed here; a net.daum.adam view is just dropped from
				// adView while its layout is hidden. Any exception is swallowed.
				if(adView != null && adView instanceof com.google.android.gms.ads.AdView) {
					((com.google.android.gms.ads.AdView)adView).removeAllViews();
					((com.google.android.gms.ads.AdView)adView).destroy();
				}
				// With adView null again, the next onResume starts a fresh AdThread instead of
				// reloading.
				adView = null;
				
				RelativeLayout adLayout = (RelativeLayout)findViewById(R.id.adlayout);			
				adLayout.setVisibility(View.GONE);
			}
			catch(Exception e) {}
		}		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		// In layouts where drawer_layout sits inside R.id.content, the top-level lookup fails and
		// the search retries inside that container; if both fail, drawerLayout stays null and the
		// next line throws.
		if(drawerLayout == null){
			RelativeLayout content = (RelativeLayout)findViewById(R.id.content);
			
			if(content != null){
				drawerLayout = (DrawerLayout)content.findViewById(R.id.drawer_layout);				
			}
		}
			
		// The listener reads drawerToggle, which is assigned later in this method; drawer
		// callbacks only arrive after onCreate returns, by then it is set.
		drawerLayout.setDrawerListener(new MainDrawerListener());
		drawerLayout.setDrawerTitle(GravityCompat.START, this.getString(R.string.app_name_title));
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		drawerList = (ListView) findViewById(R.id.drawer);
		
		// The order of these adds is the drawer's row order: version, setting, notification.
		// TYPE_SWITCH has no row here.
		List<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
		
		drawerItems.add(new DrawerItem(DrawerItem.TYPE_VERSION));
		drawerItems.add(new DrawerItem(DrawerItem.TYPE_SETTING));
		drawerItems.add(new DrawerItem(DrawerItem.TYPE_NOTI));
		
		drawerList.setAdapter(new DrawerAdapter(this.getApplicationContext(), drawerItems));
		// A row click only closes the drawer; the setting and version rows do their work in click
		// listeners that DrawerAdapter.getView sets on each row's inner layout.
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				drawerLayout.closeDrawer(drawerList);				
			}
			
		});
		
		// Must follow setContentView, since the helper's constructor reads getSupportActionBar.
		actionBarHelper = createActionBarHelper();
		actionBarHelper.init();
		
		final ActionBar actionBar = actionBarHelper.getActionBar();
		// Tab navigation mode is set before any tab is added in the loop below.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		// The toggle drives the home-button drawer indicator; its state is synced in onPostCreate
		// and on configuration change.
		drawerToggle = new ActionBarDrawerToggle(this,
				drawerLayout,
				R.string.desc_drawer_open,
				R.string.desc_drawer_close);
		
		sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		
		viewPager = (ViewPager)findViewById(R.id.pager);
		viewPager.setAdapter(sectionsPagerAdapter);
		// Swiping selects the matching tab; that calls onTabSelected, whose setCurrentItem targets
		// the page already shown, so the two listeners do not loop.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
		
		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < sectionsPagerAdapter.getCount(); i++) {
			// Create a tab with text corresponding to the page title defined by
			// the adapter. Also specify this Activity object, which implements
			// the TabListener interface, as the callback (listener) for when
			// this tab is selected.
			ActionBar.Tab tab = actionBar.newTab();

			tab.setText(sectionsPagerAdapter.getPageTitle(i));
			tab.setTabListener(this);
			
	        // The default branch gives any index past POS_MAIN the history icon; with getCount at
	        // 2 that is only index 1.
	        switch (i) {  
	        	case POS_MAIN:
					tab.setIcon(R.drawable.ic_main_2nd);		        		
	        		break;
	        		
	        	case POS_HISTORY: default:
					tab.setIcon(R.drawable.ic_history);		        		
	        		break;
	        }
			
			actionBar.addTab(tab);
		}
		
		// The sleep service is started when it is not running yet.
		if(!BridgeService.isStarted()) {
			Intent intent = new Intent(MainActivity.this, BridgeService.class);
			
			startService(intent);
		}
		
		Bundle extras = this.getIntent().getExtras();
		// A recreated activity keeps its intent, but the wake-up was already handled.
		if(extras != null && savedInstanceState == null){
			// Only the WAKEUP action is handled; a missing or other ACTION leaves the normal
			// screen.
			final String action = extras.getString("ACTION");
			if(action != null){
				if("WAKEUP".equals(action)){
					// The alarm is stopped and the history tab selected first, so returning from
					// WakeUpActivity shows the history page.
					BridgeService.stopAlarm();
					actionBar.getTabAt(POS_HISTORY).select();					
					long ctime = extras.getLong("CTIME");
					Intent actIntent = new Intent(this.getApplicationContext(), WakeUpActivity.class);

					actIntent.putExtra("ACTION", "WAKEUP");
					// getLong yields 0 when CTIME is absent, so a missing extra becomes the
					// current time; a present CTIME such as 1500 is passed through unchanged.
					actIntent.putExtra("CTIME", 0L == ctime? System.currentTimeMillis() : ctime);
					this.startActivity(actIntent);
				}				
			}
		}
		Log.e(TAG, "started.");
	}
	
	@Override
	protected void onResume() {
		// The first resume creates the ad; later resumes resume and reload the existing view.
		showAdMobBanner();
		super.onResume();
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(String name, @NonNull Context context, @NonNull AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after onCreate and state restore makes the indicator match a drawer restored in
		// the open state.
		drawerToggle.syncState();
	}
	
	@Override
	protected void onPause() {		
		// Only the AdMob view is paused; the net.daum.adam branch performs no call.
		if (adView != null) 
		{
			try {
				if(adView != null && adView instanceof com.google.android.gms.ads.AdView) { 
					((com.google.android.gms.ads.AdView)adView).pause();
				}
				else if(adView != null && adView instanceof net.daum.adam.publisher.AdView) {
				}
			}
			catch(Exception e) {
				Log.e(TAG, "onPause():" + e.toString());
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases whichever ad view exists; exceptions are logged so super.onDestroy still runs.
		if (adView != null) 
		{
			try {
				if(adView != null && adView instanceof com.google.android.gms.ads.AdView) {
					((com.google.android.gms.ads.AdView)adView).removeAllViews();
					((com.google.android.gms.ads.AdView)adView).destroy();					
				}
				else if(adView != null && adView instanceof net.daum.adam.publisher.AdView) {
					((net.daum.adam.publisher.AdView)adView).destroy();
				}
			}
			catch(Exception e) {
				Log.e(TAG, "onDestroy():" + e.toString());
			}
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwards the change so the drawer indicator adapts to the new configuration.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		drawerLayout.isDrawerOpen(drawerList);
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps the support action bar and switches its title while the drawer
	 * is opened or closed.
	 */
	private class ActionBarHelper {
		private final ActionBar actionBar;
		private CharSequence drawerTitle;
		private CharSequence title;

		ActionBarHelper() {
			// Valid only after setContentView, which is why the helper is built inside onCreate.
			actionBar = getSupportActionBar();
		}

		public void init() {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			// Both titles start as the activity title; setTitle changes only the closed-drawer
			// title, so the two differ only after it is called.
			title = drawerTitle = getTitle();
		}

		/**
		 * When the drawer is closed we restore the action bar state reflecting
		 * the specific contents in view.
		 */
		public void onDrawerClosed() {
			actionBar.setTitle(title);
		}

		/**
		 * When the drawer is open we set the action bar to a generic title.
		 */
		public void onDrawerOpened() {
			actionBar.setTitle(drawerTitle);
		}

		public void setTitle(CharSequence title) {
			this.title = title;
		}

		public ActionBar getActionBar() {
			return actionBar;
		}

	}

	private ActionBarHelper createActionBarHelper() {
		return new ActionBarHelper();
	}

	/**
	 * A {@link android.support.v4.widget.DrawerLayout.DrawerListener} that
	 * forwards drawer state changes to the toggle and the action bar, refreshes
	 * the notification summary when the drawer opens and tracks drawer events.
	 */
	private class MainDrawerListener implements DrawerLayout.DrawerListener {
		
		@Override
		public void onDrawerOpened(View drawerView) {
			drawerToggle.onDrawerOpened(drawerView);
			actionBarHelper.onDrawerOpened();
			// Invalidating makes the options menu rebuild for the new drawer state.
			supportInvalidateOptionsMenu();
			
			// notiGridView exists only once the drawer list has built its notification row; the
			// 100 ms post runs the summary query and refresh on the main thread after the open
			// completes.
			if(notiGridView != null){
				Handler handler = new Handler();
				final Runnable r = new Runnable() {
					public void run() {
						getMessageNotiSum(notiGridView);
						if(notiAppAdapter != null){
							notiAppAdapter.notifyDataSetChanged();
						}
					}
				};
				handler.postDelayed(r, 100L);				
			}
			// Analytics failures are swallowed so tracking can never break drawer handling.
			try {
				EasyTracker easyTracker = EasyTracker.getInstance(MainActivity.this.getApplicationContext());
				easyTracker.send(MapBuilder.createEvent("MAIN", /* Category */
						"DRAWER", /* Action */
						"OPENED", /* Label */
						null /* Value */
						).build());			
			}
			catch(Exception e)
			{}
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			drawerToggle.onDrawerClosed(drawerView);
			actionBarHelper.onDrawerClosed();
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			// onDrawerSlide fires repeatedly during a drag, so a SLIDE event is sent for each
			// callback, not once per drag.
			drawerToggle.onDrawerSlide(drawerView, slideOffset);
			try {
				EasyTracker easyTracker = EasyTracker.getInstance(MainActivity.this.getApplicationContext());
				easyTracker.send(MapBuilder.createEvent("MAIN", /* Category */
						"DRAWER", /* Action */
						"SLIDE", /* Label */
						null /* Value */
						).build());			
			}
			catch(Exception e)
			{}
			
		}

		@Override
		public void onDrawerStateChanged(int newState) {
			drawerToggle.onDrawerStateChanged(newState);
		}
	}
		
	/**
	 * Supplies the two pages; positions match POS_MAIN and POS_HISTORY and therefore the tab
	 * indexes.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Any position other than the two known ones returns null; getCount keeps positions
			// within 0 and 1.
			Fragment fragment = null;
						
            if (position == POS_MAIN){
            	main = MainFragment.init(SECTION_KEY, position);
                fragment = main;
            }
            else if (position == POS_HISTORY){
            	history = HistoryFragment.init(SECTION_KEY, position);
                fragment = history;
            }

			return fragment;

		}

		@Override
		public int getCount() {
			// Show 2 total pages.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Upper-casing with the default locale applies the device's case rules to the tab
			// titles.
			Locale l = Locale.getDefault();
			CharSequence pageTitle = null;
			switch (position) {
			case POS_MAIN:
				pageTitle = getString(R.string.title_main).toUpperCase(l);
				break;
		    case POS_HISTORY:
				pageTitle = getString(R.string.title_history).toUpperCase(l);
				break;
			}
			return pageTitle;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		getMenuInflater().inflate(R.menu.main, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true when the toggle or the settings item consumed the click; other items go to
		// the superclass.
		boolean retVal = true;
		
		// The toggle consumes home-button presses to open or close the drawer, so this empty
		// branch just keeps retVal true.
		if (drawerToggle.onOptionsItemSelected(item)) {
			
		} else if (item.getItemId() == R.id.action_settings) {			
			this.callSettingActivity();
			
		} else {
			retVal = super.onOptionsItemSelected(item);
		}
	
		return retVal;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		int pos = tab.getPosition();
                
		// The tab position equals the page index, so the pager follows the tab; for a page already
		// shown this changes nothing.
		viewPager.setCurrentItem(pos);
        if(pos == POS_MAIN){        	
        	try {
				EasyTracker easyTracker = EasyTracker.getInstance(MainActivity.this.getApplicationContext());
				easyTracker.send(MapBuilder.createEvent("MAIN", /* Category */
						"TAB", /* Action */
						"MAIN_SELECTED", /* Label */
						null /* Value */
						).build());			
        	}
			catch(Exception e)
			{}        	
        }
        else if(pos == POS_HISTORY){
        	try {
				EasyTracker easyTracker = EasyTracker.getInstance(MainActivity.this.getApplicationContext());
				easyTracker.send(MapBuilder.createEvent("MAIN", /* Category */
						"TAB", /* Action */
						"HISTORY_SELECTED", /* Label */
						null /* Value */
						).build());			
        	}
			catch(Exception e)
			{}        	
        }		
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}
	
	/**
	 * Shared by the settings menu item and the drawer's setting row.
	 */
	private void callSettingActivity(){		
		Intent settingIntent = new Intent(this.getApplicationContext(),
				SettingActivity.class);
		
		this.startActivity(settingIntent);
	}

	/**
	 * The type codes 1 to 4 double as adapter view types, so DrawerAdapter can recycle rows by
	 * type.
	 */
	public class DrawerItem {

		public static final int TYPE_SETTING = 1;
		public static final int TYPE_VERSION = 2;
		public static final int TYPE_SWITCH = 3;
		public static final int TYPE_NOTI = 4;
		int type=0;
		
		public DrawerItem(int type){
			this.type = type;
		}

		public int getType() {
			return type;
		}

		/**
		 * Any type not matched, including the default 0, falls back to the notification layout.
		 */
		public int getLayout() {
			int retVal = 0;

			if (TYPE_SETTING == type) {
				retVal = R.layout.drawer_item_setting;
			} else if (TYPE_VERSION == type) {
				retVal = R.layout.drawer_item_version;
			} else if (TYPE_SWITCH == type) {
				retVal = R.layout.drawer_item_switch;
			} else {
				retVal = R.layout.drawer_item_noti;
			}

			return retVal;
		}
	}

	/**
	 * Passes resource id 0 to ArrayAdapter because getView inflates each row itself from the
	 * item's layout.
	 */
	public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

		Context context;
		List<DrawerItem> list;
		
		public DrawerAdapter(Context context, List<DrawerItem> list) {
			super(context, 0, list);
			this.context = context;
			this.list = list;
		}

		// Each item type has its own layout, so rows are recycled only within a type.
		@Override
		public int getViewTypeCount() {
			// Returns 5, covering view types 0 to 4, so each type code is a valid view type; a
			// code above TYPE_NOTI would need this raised.
			return DrawerItem.TYPE_NOTI + 1;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).getType();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final DrawerItem item = getItem(position);
			
			// A recycled convertView already carries this item's layout because recycling is
			// separated by view type.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						item.getLayout(), parent, false);
			}
			
			// Each drawer row layout must contain a RelativeLayout with id layout; the click
			// listener is set again on every getView, replacing the earlier one.
			RelativeLayout layout = (RelativeLayout)convertView.findViewById(R.id.layout);			
			
			if(DrawerItem.TYPE_SETTING == item.getType()){
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						drawerLayout.closeDrawer(drawerList);					
						callSettingActivity();
						try {
							EasyTracker easyTracker = EasyTracker.getInstance(MainActivity.this.getApplicationContext());
							easyTracker.send(MapBuilder.createEvent("DRAWER", /* Category */
									"MENU_CLICK", /* Action */
									"SETTING", /* Label */
									null /* Value */
									).build());			
						}
						catch(Exception e)
						{}			
					}
				});				
			}
			else if(DrawerItem.TYPE_VERSION == item.getType()){
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						drawerLayout.closeDrawer(drawerList);					
						Intent settingIntent = new Intent(MainActivity.this.getApplicationContext(),
								VersionInfoActivity.class);
						
						MainActivity.this.startActivity(settingIntent);
						try {
							EasyTracker easyTracker = EasyTracker.getInstance(MainActivity.this.getApplicationContext());
							easyTracker.send(MapBuilder.createEvent("DRAWER", /* Category */
									"MENU_CLICK", /* Action */
									"VERSION", /* Label */
									null /* Value */
									).build());			
						}
						catch(Exception e)
						{}			
					}
				});				
			}
			else if(DrawerItem.TYPE_NOTI == item.getType()){
				// Points notiGridView at the grid of the most recently built notification row; the
				// 10 ms post runs the query after getView has returned the row.
				notiGridView = (GridView)convertView.findViewById(R.id.grid);
				Handler handler = new Handler();
				final Runnable r = new Runnable() {
					public void run() {
						getMessageNotiSum(notiGridView);
					}
				};
				handler.postDelayed(r, 10);								
			}			
			
			
			return convertView;
		}

	}	
	
	/**
	 * Loads message sums received between time 0 and now, builds an AppInfo per app with its name,
	 * package, count and icon, sorts them and shows them in the grid. A SQLException leaves msList
	 * null and the grid untouched; an empty result keeps whatever the grid already shows.
	 */
	private void getMessageNotiSum(GridView grid){
		
		List<MessageSum> msList = null;
		List<AppInfo> counters = new ArrayList<AppInfo>();
		DBManager dbMgr = DBManager.getInstance();
		GenericRawResults<MessageSum> msRaws = dbMgr.getMessageSumListDescByRcvTime(0,System.currentTimeMillis());

		try {
			msList = msRaws.getResults();
		} catch (SQLException e) {
		}
		
		if (msList != null) {
			for(MessageSum ms : msList){
				AppInfo counter = new AppInfo(ms.getName());
				counter.pkgName = ms.getPkgName();
				counter.cnt = ms.getCnt();
				counter.icon = Util.getAppIcon(getApplicationContext(),counter.pkgName);
				// Entries whose icon Util.getAppIcon cannot supply are left out of the grid.
				if(counter.icon != null){
					counters.add(counter);					
				}
			}
			if(counters.size() > 0){
				Collections.sort(counters, new AppCountCompare());

				// The grid argument is used only when the adapter is first created; later calls
				// update the list through setAppList, and the drawer-open path then calls
				// notifyDataSetChanged.
				if(notiAppAdapter == null) {
					notiAppAdapter = new AppsAdapter(getApplicationContext(), AppsAdapter.TYPE_DRAWER, counters);
					grid.setAdapter(notiAppAdapter);

				}else{
					notiAppAdapter.setAppList(counters);
				}
			}
		}		
	}
	
	private void showAdMobBanner(){
		
		// When R.bool.no_ad is true, no ad is created or reloaded.
		boolean bNoAD = getApplicationContext().getResources().getBoolean(R.bool.no_ad);
		
		if(false == bNoAD){
			if (adView == null) 
			{		
				AdThread ad = new AdThread();
				
				ad.setActivity(this);
				ad.start();
			}
			else
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Ad views must be touched on the UI thread, hence runOnUiThread; AdMob is
						// resumed and reloaded while a net.daum.adam view is refreshed.
						if(adView != null && adView instanceof com.google.android.gms.ads.AdView) { 
							((com.google.android.gms.ads.AdView)adView).resume();
							((com.google.android.gms.ads.AdView)adView).loadAd(new AdRequest.Builder().build());		
						}
						else if(adView != null && adView instanceof net.daum.adam.publisher.AdView) {
							((net.daum.adam.publisher.AdView)adView).refresh();
						}
					}
				});
			}
		}
	}

	/**
	 * Hides the ad once it has shown for at least AD_SHOW_DURATION ms, or at once when coercively
	 * is true. With AD_SHOW_DURATION at 0, any elapsed time qualifies: a start at 1000 and a check
	 * at 1500 give 500 >= 0. Nothing happens when R.bool.no_ad is true or no ad view exists.
	 */
	private void stopAdShowing(boolean coercively) {
		boolean bNoAD = getApplicationContext().getResources().getBoolean(R.bool.no_ad);
		
		if(false == bNoAD){
			if (adView != null) {
				long durationMs = System.currentTimeMillis() - adShowStartTime; 
				if (durationMs >= AD_SHOW_DURATION || true == coercively) 
				{
					try {

						// The hide is routed through adHideHandler so the teardown runs on the
						// main thread, not on this closer thread.
						Thread closer = new Thread() {
							public void run() {
								Message msg = adHideHandler.obtainMessage();
								adHideHandler.sendMessage(msg);
							}
						};

						closer.start();
						adShowStartTime = 0;

						adTimer.cancel();
					}
					catch (Exception e) {

					}
				}
			}
		}
	}
	
	/**
	 * Records the ad start time and then builds the ad views on the UI thread; setActivity must be
	 * called before start, since callActivity is the context for both ad views.
	 */
	class AdThread extends Thread {
		
		MainActivity callActivity;
		
		void setActivity(MainActivity inActivity) {
			callActivity = inActivity;
		}
		
		public void run() {
			adShowStartTime = System.currentTimeMillis();
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					final RelativeLayout adLayout = (RelativeLayout)findViewById(R.id.adlayout);										
					// The view is created, sized, added to the layout hidden and given its
					// listener before loadAd is called at the end, so neither load callback can be
					// missed.
					adView = new com.google.android.gms.ads.AdView(callActivity);
						
					//	AdView initialization request
					((com.google.android.gms.ads.AdView)adView).setAdUnitId(MainActivity.ADMOB_ID);
					((com.google.android.gms.ads.AdView)adView).setAdSize(AdSize.BANNER);
					adLayout.addView((com.google.android.gms.ads.AdView)adView);
						
					// Kept hidden until a load succeeds, so no empty banner space shows.
					adLayout.setVisibility(View.GONE);
					
					((com.google.android.gms.ads.AdView)adView).setAdListener(new com.google.android.gms.ads.AdListener() {
			            @Override
			            public void onAdLoaded() {
			            	if(adLayout.getVisibility() != View.VISIBLE)
			            	{
			            		adLayout.setVisibility(View.VISIBLE );
			            	}
			                super.onAdLoaded();			                
			            }

			            @Override
			            public void onAdOpened() {
			            	
			            }

						@Override
						public void onAdFailedToLoad(int errorCode) {
							super.onAdFailedToLoad(errorCode);
							
							if(adLayout.getVisibility() == View.VISIBLE)
							{
								adLayout.setVisibility(View.GONE);
							}
							// On AdMob failure the AdMob view is destroyed, the layout emptied and
							// adView cleared before the net.daum.adam view is added, so the layout
							// holds one ad view at a time.
							Log.e(TAG,"loading alternative Ad@m");

							((com.google.android.gms.ads.AdView)adView).removeAllViews();
							((com.google.android.gms.ads.AdView)adView).destroy();
							adLayout.removeAllViews();
							adView = null;
							
							adView = new net.daum.adam.publisher.AdView(callActivity);

							((net.daum.adam.publisher.AdView)adView).setOnAdClickedListener(new net.daum.adam.publisher.AdView.OnAdClickedListener() {
								/**
								 * 사용자가 광고를 클릭하여 화면을 벗어났을 때 호출됩니다.
								 */
								@Override
								public void OnAdClicked() {
								}
							});

							((net.daum.adam.publisher.AdView)adView).setOnAdFailedListener(new net.daum.adam.publisher.AdView.OnAdFailedListener() {
								/**
								 * 광고가 정상적으로 수신되지 못하였을 때 호출됩니다.
								 */
								@Override
								public void OnAdFailed(AdError error, String msg) {
									// A failed net.daum.adam load hides the layout, which its
									// loaded listener shows again on a later success.
									if(adLayout.getVisibility() == View.VISIBLE)
									{
										adLayout.setVisibility(View.GONE);
									}
								}
							});

							((net.daum.adam.publisher.AdView)adView).setOnAdLoadedListener(new net.daum.adam.publisher.AdView.OnAdLoadedListener() { 
								/**
								 * 서버로부터 광고가 정상적으로 수신 되었을 때 호출됩니다. 
								 */
								@Override
								public void OnAdLoaded() {
									if(adLayout.getVisibility() != View.VISIBLE)
					            	{
					            		adLayout.setVisibility(View.VISIBLE );
					            	}									
								}
							});

							((net.daum.adam.publisher.AdView)adView).setClientId(MainActivity.ADAM_ID);							
							((net.daum.adam.publisher.AdView)adView).setRequestInterval(12); //sec
							((net.daum.adam.publisher.AdView)adView).setAnimationType(net.daum.adam.publisher.AdView.AnimationType.FLIP_HORIZONTAL);
							((net.daum.adam.publisher.AdView)adView).setVisibility(View.VISIBLE);
							
							// The layout is not made visible here; it becomes visible only when
							// the net.daum.adam view reports a load.
							adLayout.addView((net.daum.adam.publisher.AdView)adView);
						}				
			        
					  });
					((com.google.android.gms.ads.AdView)adView).loadAd(new AdRequest.Builder().build());					
				}
			});
			
		}
	}
}
