/*
 * Shows a dimmed popup pinned to the top of the screen when a sleep alarm fires. It first stops
 * the ringing alarm, then reads the sleep id and wake time from the launch intent's extras. It
 * loads per-app message counts between the stored last-visit time and that wake time, sorts them
 * with AppCountCompare, and shows them in a grid with the time range, or a no-data label if there
 * are none. Tapping the summary or grid stores the current time as the new last-visit time and
 * closes; cancel closes without storing it.
 */
package com.bradetro.qqsleep.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradetro.qqsleep.R;
import com.bradetro.qqsleep.data.DBManager;
import com.bradetro.qqsleep.data.MessageSum;
import com.bradetro.qqsleep.data.PrefsData;
import com.bradetro.qqsleep.data.Sleep;
import com.bradetro.qqsleep.data.SleepListHandler;
import com.bradetro.qqsleep.services.BridgeService;
import com.bradetro.qqsleep.utils.AppCountCompare;
import com.bradetro.qqsleep.utils.AppInfo;
import com.bradetro.qqsleep.utils.AppsAdapter;
import com.bradetro.qqsleep.utils.LayoutUtil;
import com.bradetro.qqsleep.utils.Util;
import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WakeUpActivity extends Activity implements View.OnClickListener {
    protected static final String TAG = "WakeUpActivity";
	private Sleep sleep = null;
    private PrefsData prefs = null;
    private boolean last7days = false;
    /**
     * Milliseconds in seven days: 1000*60*60*24*7 = 604,800,000, which still fits in an int.
     */
    final int LAST_7DAYS=1000*60*60*24*7;
    /**
     * Built once by buildNotiData and then shared with initSettings and the grid adapter; it is
     * null until that first build.
     */
    private List<AppInfo> appList;
    
    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }    
    
    @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.gravity = Gravity.TOP;	
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawableResource(R.drawable.ic_bubble_wakeup);
        setContentView(R.layout.activity_wakeup);
        
        // Runs before the extras are read, so the alarm stops even when the intent carries no
        // usable data.
        stopCurrentAlarm();
        
        // Stays 0 unless the extras carry the WAKEUP action with a CTIME value.
        long wakeUpTime=0;
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            String action = bundle.getString("ACTION");
            if (action!=null && "WAKEUP".equals(action)) {
            	final int sleepId = bundle.getInt("SLEEP");
            	// An id of 0 counts as absent, so sleep stays null.
            	if(sleepId != 0)
            		sleep = SleepListHandler.getById(sleepId);            	
                wakeUpTime = bundle.getLong("CTIME");
            }
        }
        
        // Must be set before initSettings, because buildNotiData reads the last-visit time from
        // it.
        prefs = PrefsData.getDB(getApplicationContext());
        initSettings(wakeUpTime);
        setListener();
    }
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }    
    
	@Override
	protected void onResume() {
		// onCreate has already built appList by now, so this call returns without querying again.
		buildNotiData(System.currentTimeMillis());
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		// Cancel closes without updating the last-visit time, so the next summary starts from the
		// old time.
		if(R.id.cancel == viewId) {
			finish();
		} else if(R.id.home == viewId || 
				R.id.summary == viewId ||
				R.id.grid == viewId ||
				R.id.grid_no_data == viewId) {
			clearLastTimeAndExit();
		} 
	}
	
	/**
	 * A failed lookup or cast is logged and stops the remaining listeners from being attached. The
	 * wakeup container's id has no branch in onClick, so a click on it alone does nothing.
	 */
	private void setListener() {
		try {
			findViewById(R.id.summary).setOnClickListener(this);
			findViewById(R.id.wakeup).setOnClickListener(this);
			GridView gridLayout = (GridView)(findViewById(R.id.wakeup)).
										findViewById(R.id.grid);
			// Grid cells report item clicks, not view clicks, so they need their own listener to
			// reach clearLastTimeAndExit.
			gridLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
										int position, long id) {
					clearLastTimeAndExit();
				}
			});
			LayoutUtil.setListenerAllInLayout(
					(RelativeLayout) findViewById(R.id.wakeup),
					this);
		} catch (Exception e) {
			Log.e(TAG, "setListener():" + e.toString());
		}
	}

	private void clearLastTimeAndExit() {
		// The stored time becomes the start of the next summary's range.
		prefs.setLong(PrefsData.LAST_VISIT_TIME, System.currentTimeMillis());
		finish();
	}
	
    private void initSettings(long mntTime) {
    	buildNotiData(mntTime);
    	
    	RelativeLayout viewSummary = (RelativeLayout) findViewById(R.id.summary);
		   RelativeLayout viewWakeup = (RelativeLayout) findViewById(R.id.wakeup);
		// If the summary view is missing, the labels and visibility toggles are skipped, but the
		// adapter is still set below.
		if (viewSummary != null) {
			long fromTime = prefs.getLong(PrefsData.LAST_VISIT_TIME);
			Context context = getApplicationContext();
				
			((TextView) viewSummary.findViewById(R.id.timeFrom))
					.setText(Util
							.makeTimeString(context, fromTime, Util.FORMAT_ONLY_TIME));
			((TextView) viewSummary.findViewById(R.id.dateFrom))
					.setText(Util.makeTimeString(context, fromTime,
							Util.FORMAT_ONLY_DATE));
			((TextView) viewSummary.findViewById(R.id.timeTo))
					.setText(Util.makeTimeString(context, mntTime, Util.FORMAT_ONLY_TIME));
			((TextView) viewSummary.findViewById(R.id.dateTo))
			.setText(Util.makeTimeString(context, mntTime, Util.FORMAT_ONLY_DATE));
			
			// Relies on buildNotiData having created appList; a failed query leaves it empty,
			// which shows the no-data label.
			if(appList.size()>0) {
				((TextView) viewWakeup.findViewById(R.id.grid_no_data)).setVisibility(View.INVISIBLE);	
				((GridView) viewWakeup.findViewById(R.id.grid)).setVisibility(View.VISIBLE);
			}
			else {
				((GridView) viewWakeup.findViewById(R.id.grid)).setVisibility(View.INVISIBLE);
				((TextView) viewWakeup.findViewById(R.id.grid_no_data)).setVisibility(View.VISIBLE);	
			}
		}
    	((GridView) viewWakeup.findViewById(R.id.grid)).setAdapter(new AppsAdapter(getApplicationContext(), AppsAdapter.TYPE_WAKEUP,appList));
    }

	private void buildNotiData(long mntTime) {
		// Builds only on the first call; later calls, including the one from onResume, keep the
		// existing list.
		if(appList==null) {
			long lastTime = prefs.getLong(PrefsData.LAST_VISIT_TIME);

	    	List<MessageSum> data = null;
		   	appList = new ArrayList<AppInfo>();
	        last7days=true;
			DBManager dbManager = DBManager.getInstance();	        
	        GenericRawResults<MessageSum> rawResults1 = dbManager.getMessageSumListDescByRcvTime(lastTime, mntTime);
	        try {
				// On SQLException, data stays null and the list stays empty.
				data = rawResults1.getResults();
			} catch (SQLException e) {
				Log.e(TAG, "buildNotiData():sql1:"+e.toString());
			}
			
	        if(data!=null){
	        	for(MessageSum ms : data) {
	        		AppInfo ai = new AppInfo(ms.getName());
	        		ai.pkgName = ms.getPkgName();
	        		ai.cnt = ms.getCnt();
	    			ai.icon = Util.getAppIcon(getApplicationContext(), ai.pkgName);
	    			appList.add(ai);           
        		}
				if(appList.size() >0)
					Collections.sort(appList,new AppCountCompare());
	        }	
		}
	}
	
	private void stopCurrentAlarm() {
		BridgeService.stopAlarm();
	}
	
}
