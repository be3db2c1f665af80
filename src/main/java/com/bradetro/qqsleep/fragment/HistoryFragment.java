/*
 * Shows the stored message history as a scrolling list in which date headers are placed between
 * groups of messages. Messages come from the shared MessageListHandler; splitMessageWithDayString
 * turns its list into msgList, a flat list of header Strings and Message objects that the inner
 * adapter draws. Scrolling to the end loads further pages, and pulling down at the top loads newer
 * messages. Taps open the source app, and long presses open dialogs that delete messages or change
 * permit settings. Every change to the data is followed by the same three steps: rebuild msgList,
 * update the empty-list placeholder, and notify the adapter.
 */
package com.bradetro.qqsleep.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradetro.qqsleep.R;
import com.bradetro.qqsleep.data.Message;
import com.bradetro.qqsleep.data.MessageListHandler;
import com.bradetro.qqsleep.data.PermitApp;
import com.bradetro.qqsleep.data.PermitAppListHandler;
import com.bradetro.qqsleep.data.PermitFromListHandler;
import com.bradetro.qqsleep.data.Sleep;
import com.bradetro.qqsleep.services.AccessService;
import com.bradetro.qqsleep.utils.CallBack;
import com.bradetro.qqsleep.utils.LayoutUtil;
import com.bradetro.qqsleep.utils.QQToast;
import com.bradetro.qqsleep.utils.Util;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as its own scroll listener, which drives paging and enables swipe only at the top, and as
 * its own refresh listener for pull-to-refresh.
 */
public class HistoryFragment extends ListFragment implements AbsListView.OnScrollListener ,
															SwipeRefreshLayout.OnRefreshListener {
	protected static final String TAG = "HistoryFragment";
	
    private ListView listView;
    private View rootView;
    private HistoryListAdapter historyListAdapter;
	private SwipeRefreshLayout swipeView ;
    /**
     * Holds a header String or a Message in each row, so row positions differ from
     * MessageListHandler indexes by the number of headers placed above them.
     */
    private List<Object> msgList; 
    /**
     * Counts the header rows in msgList, so MessageListHandler.size() + dayAddCnt equals the
     * number of rows in the list.
     */
    private int dayAddCnt=0;  
    
    /**
     * Creates a fragment whose arguments bundle holds the single int val under key.
     */
    static public HistoryFragment init(String key,int val) {
    	
    	HistoryFragment fragment = new HistoryFragment();
    	
        // Supply val input as an argument.
        Bundle args = new Bundle();
        args.putInt(key, val);
        fragment.setArguments(args);
        
        return fragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {
		
        rootView = inflater.inflate(R.layout.fragment_history, container, false);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        
    	// Loads data before splitting it and creating the adapter, so the first layout already has
    	// rows; checkNoMessage below relies on historyListAdapter being set.
    	MessageListHandler.loadData( getActivity().getApplicationContext() );
        splitMessageWithDayString();
        
        historyListAdapter = new HistoryListAdapter(getActivity().getApplicationContext());
        setListAdapter( historyListAdapter );
        listView.setOnScrollListener(this);
        
        swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
		if( swipeView != null )
			swipeView.setOnRefreshListener( this ); 
		
		View trash=rootView.findViewById(R.id.history_trash_item);
		if( trash != null){
			trash.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					doDeleteOnOff();
				}
			});
		}
		checkNoMessage();

		return rootView;
	}

    @Override
    public void onResume(){
		// Shows the handler's new-message count with doClick true, so tapping the bubble runs a
		// refresh when the count is positive.
		showNewCount( MessageListHandler.getNewCount(), true );
    	checkNoMessage();
	    super.onResume();
    }
    
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Enables pull-to-refresh only while the first row is visible, so a downward drag in the
	 * middle of the list scrolls instead of refreshing.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
	         int visibleItemCount, int totalItemCount) {
		if( swipeView != null ){
		    if (firstVisibleItem == 0){
		    	swipeView.setEnabled(true);
		    } else {
		        swipeView.setEnabled(false);
		    }
		}	
		// Loads the next page once the last row is on screen. With 20 messages and 3 headers there
		// are 23 rows; first=15 and visible=8 give 23, and another page loads if the total count
		// is above 20.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if( lastInScreen == MessageListHandler.size() + dayAddCnt ){
			if( MessageListHandler.size() < MessageListHandler.getTotalCount() ){
				MessageListHandler.loadData( getActivity().getApplicationContext() );
				splitMessageWithDayString();
				historyListAdapter.notifyDataSetChanged();
			} 
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onRefresh() {
		// Remembers the first visible row before the reload so the list can return near it
		// afterwards.
		int index = listView.getFirstVisiblePosition();
        
		swipeView.setRefreshing( true );
		Context context=getActivity().getApplicationContext();

		 int newCnt=MessageListHandler.loadNewData(context); 
		 
		splitMessageWithDayString();
		swipeView.setRefreshing( false );
		historyListAdapter.notifyDataSetChanged();
		// Scrolls to the old first position shifted by newCnt, 100 px from the top, over 500 ms;
		// header rows added by the reload are not counted in the shift.
		listView.smoothScrollToPositionFromTop(index+newCnt, 100,500); 
		
		checkNoMessage();
		showNewCount( newCnt, false );
		
		// Sends an analytics event, and ignores any failure so it cannot break the refresh.
		try {
		    EasyTracker.getInstance(listView.getContext()).send( MapBuilder
		            .createEvent( "HISTORY","MENU_CLICK","PULLTOREFRESH",null)
		            .build()  );
		} catch (Exception e) { 
		}
	}
	
	/**
	 * Holds per-package caches that are created lazily and shared by every instance of the
	 * fragment for the life of the process.
	 */
	static HashMap<String, Integer> iconColorMap=null;
	static HashMap<String, Bitmap> iconBitmapMap=null;
    
	/**
	 * Adapts msgList to rows of the history_item layout, showing either a message or a day header,
	 * and handles taps and long presses on those rows.
	 */
	public class HistoryListAdapter extends BaseAdapter implements View.OnClickListener,View.OnLongClickListener { 
        // actions behind the entries of the long-click menu
        static final int DEL_MENU_WHICH_NOOP = 0;
    	static final int DEL_MENU_WHICH_DEFAULT = 1;
    	static final int DEL_MENU_WHICH_DISABLE_SAVE = 2;
    	static final int DEL_MENU_WHICH_ADD_PERMIT_FROM = 3;

        private LayoutInflater inflater;
        private Context context;

        public HistoryListAdapter(Context ctx) {
        	context=ctx;
        	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
       
        @Override
        public int getCount() {
        	return msgList == null
        			?0
        			: msgList.size();
        }

        /**
         * Returns the position rather than the row object; click handlers read rows from msgList
         * by the position stored in a view tag.
         */
        @Override
        public Object getItem(int position) {
        	return position;
        }

        @Override
        public long getItemId(int position) {
        	return position;
        }

        
        /**
         * Binds one row. A Message shows sender, time, content, icon and a tinted background,
         * while a String shows only the header text. Each branch sets the visibility of every part
         * because a recycled view may have been the other kind of row. Any exception is logged and
         * the view is returned as it is.
         */
        @SuppressWarnings("deprecation")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	try {
        		Object obj;
        		Message message=null;

        		obj = null;
    			try {
    				obj =  msgList.get( position );
    			}catch(IndexOutOfBoundsException e){
    			}
    			if( obj instanceof String ){
    				;
    			} else {
    				message=(Message)obj;
    			} 
        			
            	// Reuses the recycled view when there is one; it was inflated from the same
            	// layout, so the same child ids exist.
            	if (convertView == null) 
            		convertView = inflater.inflate(R.layout.history_item, parent, false);
            	
            	ImageButton deleteButton=(ImageButton)convertView.findViewById(R.id.delete);
            	if( message != null ){
                   	RelativeLayout layout =(RelativeLayout)convertView.findViewById(R.id.message);

                   	// Stores the row position so onClick and onLongClick can find the row in
                   	// msgList.
                   	layout.setTag( position );
            		 //datetime
            		LayoutUtil.setTextInLayout(layout, R.id.time,Util.makeTimeString( context, message.getRcvTime(), Util.FORMAT_ONLY_TIME) );
         
            		// Adds the sleep title to the sender, e.g. "Ann" becomes "Ann (Night)", or "
            		// (Night)" when there is no sender.
            		String from = message.getMsgFrom();
            		if( message.getSleep() != null ) {
            			if( from != null && ! "".equals(from) ) {
            				from += " ("+message.getSleep().getTitle() +")"; 
            			} else { 
            				from =" ("+message.getSleep().getTitle() +")"; 
            			}
            		}
            		// With no sender text, the content field shows getMsgAll() instead of
            		// getMsgContent().
            		if( from != null && ! "".equals(from) ) {
                		LayoutUtil.setTextInLayout(layout, R.id.from,from) ;
                		LayoutUtil.setTextInLayout(layout, R.id.content,message.getMsgContent()) ;
            		} else {
            			LayoutUtil.setTextInLayout(layout, R.id.from,"") ;
                		LayoutUtil.setTextInLayout(layout, R.id.content,message.getMsgAll()) ;
            		}
            		//icon
            		String pkgName = message.getAppPackageName();
        			
         			ImageView icon = (ImageView) convertView.findViewById( R.id.icon );
         			icon.setImageDrawable( Util.getAppIcon( context, pkgName ) );
        		    icon.setVisibility(View.VISIBLE);
        		    
        		    LayoutUtil.setVisibleInLayout(layout, R.id.from, true);
        		    LayoutUtil.setVisibleInLayout(layout, R.id.time, true);
        		    LayoutUtil.setVisibleInLayout(layout, R.id.content, true);
        		    LayoutUtil.setVisibleInLayout(layout, R.id.dummy, true);
        		    LayoutUtil.setVisibleInLayout(layout, R.id.day_item, false);

        		    // The delete button appears and receives the position tag only while delete
        		    // mode is on.
        		    if( HIDE_DELETE==HistoryFragment.this.doDelete )  
        		    	deleteButton.setVisibility(View.INVISIBLE);
        			else { 
               	    	deleteButton.setVisibility(View.VISIBLE);
                		deleteButton.setOnClickListener(this);
                   	    deleteButton.setTag( position );
            		}
               		
                	layout.setOnClickListener(this); 
                	layout.setClickable(true); 
                	layout.setOnLongClickListener(this);
                    
                    // Tints the row with the dominant color of the app icon. mutate() gives this
                    // row its own drawable state, so changing the color does not change other rows
                    // built from the same resource.
                    int color = getIconColor(context,pkgName);
               		LayerDrawable dr =(LayerDrawable)context.getResources().getDrawable(R.drawable.background_history_item).mutate(); 
                    GradientDrawable bgshape = (GradientDrawable) dr.findDrawableByLayerId(R.id.message_bg);
                    bgshape.setColor(color);
                    layout.setBackgroundDrawable(dr);
            	} else { 
            		// Draws a header row, which has no icon, text fields or delete button, and
            		// shows only the day_item text.
            		RelativeLayout layout =(RelativeLayout)convertView.findViewById(R.id.message);
                	layout.setTag( position );
                	ImageView icon = (ImageView) convertView.findViewById( R.id.icon );
                    icon.setVisibility(View.GONE);
               	    LayoutUtil.setVisibleInLayout(layout, R.id.from, false);
        		    LayoutUtil.setVisibleInLayout(layout, R.id.time, false);
        		    LayoutUtil.setVisibleInLayout(layout, R.id.content, false);
        		    LayoutUtil.setVisibleInLayout(layout, R.id.dummy, false);
        		    LayoutUtil.setVisibleInLayout(layout, R.id.day_item, true);

               		deleteButton.setVisibility(View.INVISIBLE);
            		LayoutUtil.setTextInLayout(layout, R.id.day_item,(String)obj) ;
         			
            		// Headers are not clickable but keep the long-click listener, which offers
            		// deletion of that whole group.
            		layout.setClickable(false);
                	layout.setOnLongClickListener(this);

                   LayerDrawable dr =(LayerDrawable)context.getResources().getDrawable(R.drawable.background_history_day_item_selector); 
                   
                   layout.setBackgroundDrawable(dr);
            	}
        	} catch(Exception e) {
        		Log.e(TAG,"getView() exception:"+e.toString());
        	}

        	return convertView;
        }

    	
    	
        /**
         * Handles two kinds of tap. The delete button asks for confirmation and removes that
         * message. A message row, when delete mode is off, opens the app that posted the message.
         */
        @Override
        public void onClick(View v) { 
        	int id = v.getId();
        	 
        	if (id == R.id.delete){
				int position = (Integer)v.getTag();
				// The delete button is shown only on message rows, so the tagged position holds a
				// Message.
				final Message message = (Message) msgList.get( position );
                AlertDialog dialog = new AlertDialog.Builder(listView.getContext())
                .setTitle(R.string.message_delete_title)
                .setMessage(R.string.alert_confirm_delete)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean r;
                    // Deletes by the message's index in MessageListHandler, which
                    // splitMessageWithDayString assigns, not by its row position.
                    r = MessageListHandler.delete(message.getIndex());
            		QQToast.makeText( listView.getContext(),
            				getResources().getString( r ? R.string.delete_ok :R.string.delete_error )
            				,Toast.LENGTH_SHORT).show();
            		if( r ) {
            			splitMessageWithDayString();
            			checkNoMessage();
            			historyListAdapter.notifyDataSetChanged();
            		}
				    EasyTracker.getInstance(listView.getContext()).send( MapBuilder
				            .createEvent( "HISTORY","MENU_CLICK","DELETE",null)
				            .build()  );
                }
                })
                .create();
                dialog.show();

	 		 }else if( SHOW_DELETE!=HistoryFragment.this.doDelete ) { 
	 			// Handles taps on message rows only while delete mode is off; header rows are
	 			// skipped by the instanceof check.
	 			int position = (Integer)v.getTag();
				 
        		final Object obj = msgList.get( position );
            	
				if( obj instanceof Message ){
					final Message msg= (Message)obj ;
					if (msg != null) { 
						String pkgName = msg.getAppPackageName();
						
        				// The launch intent is null when the package has no launcher activity; in
        				// that case nothing is started and nothing is tracked.
        				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage( pkgName );
        				// the phone app opens the call log instead
        				if( AccessService.APP_NAME_PHONE.equals( pkgName ) ) { 
        					launchIntent = new Intent(Intent.ACTION_VIEW);
        					launchIntent.setType(CallLog.Calls.CONTENT_TYPE);
        					launchIntent.putExtra(CallLog.Calls.EXTRA_CALL_TYPE_FILTER, CallLog.Calls.INCOMING_TYPE);       
        				}
        				if( launchIntent != null ) { 
        					launchIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        				 
        					startActivity(launchIntent); 
        					EasyTracker.getInstance(listView.getContext()).send( MapBuilder
        					            .createEvent( "HISTORY","MENU_CLICK","LAUNCH_APP",null)
        					            .build()  );
        				}
					} 
				}
	 		 }
        }

  
        /**
         * Opens a menu for the long-pressed row. A message row lists delete choices plus optional
         * permit actions, each confirmed by a second dialog. A header row offers deletion of that
         * day's group. The event is always reported as consumed.
         */
        @Override
        public boolean onLongClick(View v) {
        	int i;
        	int position = (Integer) v.getTag();
        	
     	    Object obj = msgList.get( position );
     	    if( obj instanceof Message ){
      
     	    	final Message msg = (Message) obj;
            
		       if (msg != null ) { 
		    	   String[] menuItems=getResources().getStringArray(R.array.choose_app_delete);
		    	   // Maps each menu slot to an action. The first three slots are the fixed delete
		    	   // entries from the string array; the last two hold optional actions that are
		    	   // appended below.
		    	   int[] menuWhich={
		    			   DEL_MENU_WHICH_DEFAULT,
		    			   DEL_MENU_WHICH_DEFAULT,
		    			   DEL_MENU_WHICH_DEFAULT,
		    			   DEL_MENU_WHICH_NOOP,
		    			   DEL_MENU_WHICH_NOOP
		    			   };
		    	   // Optional actions are written at the slots after the string array's entries,
		    	   // and menuCnt grows with each one. With a three-entry array, an unknown sender
		    	   // plus an app that still saves messages gives menuCnt 5, with ADD_PERMIT_FROM
		    	   // at slot 3 and DISABLE_SAVE at slot 4.
		    	   int menuCnt = menuItems.length;
		    	   // Offers to add the sender to the permit-from list only when there is a sender
		    	   // that the list does not already contain.
		    	   if( msg.getMsgFrom() != null ) { 
		    		   if( PermitFromListHandler.get(msg.getMsgFrom()) == null )
		    			   menuWhich[menuCnt++]=DEL_MENU_WHICH_ADD_PERMIT_FROM; 
		    	   }
		    	   PermitApp permitApp=PermitAppListHandler.get( msg.getAppPackageName() );
		    	   // Offers to stop saving this app's messages when it has no PermitApp entry or
		    	   // its entry still has saving on.
		    	   if( ( permitApp != null && permitApp.getSaveOn() ) || permitApp == null )
		    		   menuWhich[menuCnt++]=DEL_MENU_WHICH_DISABLE_SAVE; 
		    	   
	    	
		    	   // Builds labels for only the first menuCnt slots; slot i uses the array's text
		    	   // for default slots and a separate string for each appended action.
		    	   String[] menuString = new String[menuCnt];
		    	   for( i=0 ; i < menuString.length ; i++ ) { 
		    		   if( DEL_MENU_WHICH_DEFAULT == menuWhich[i]) { 
		    			   menuString[i] = menuItems[i];
		    		   } else if( DEL_MENU_WHICH_ADD_PERMIT_FROM == menuWhich[i]) { 
		    			   menuString[i] = listView.getContext().getResources().getString(R.string.choose_day_delete_add_permit_from);
		    		   } else if( DEL_MENU_WHICH_DISABLE_SAVE == menuWhich[i]) { 
		    			   menuString[i] = listView.getContext().getResources().getString(R.string.choose_app_delete_save_off);
		    		   }
		    	   }
		    	   
                   AlertDialog dialog = new AlertDialog.Builder(listView.getContext())
                  .setTitle(msg.getAppName())
                  .setItems(menuString, new DialogInterface.OnClickListener() {
                	  @Override
                      public void onClick(DialogInterface dialog, int which) {
                          String confirmStr=null;
                 		 	// Slots 0 to 2 are matched by position (one message, this app on this
                 		 	// day, all of this app); later slots are matched through menuWhich.
                 		 	if( which == 0 ){
                 		 		confirmStr=listView.getContext().getResources().getString(R.string.alert_confirm_app_delete);
                    		} else if ( which == 1 ) {
	                          	// Formats the message's receive date to name the day in the
	                          	// confirmation text.
	                          	String date=Util.makeTimeString(listView.getContext(),msg.getRcvTime(),Util.FORMAT_ONLY_DATE);
	                          	confirmStr=String.format(listView.getContext().getResources().getString(R.string.alert_confirm_app_delete_day),date,msg.getAppName());
                    		} else if ( which == 2 ) {
	                    		confirmStr=String.format(listView.getContext().getResources().getString(R.string.alert_confirm_app_delete_all),msg.getAppName());
                    		} else if ( DEL_MENU_WHICH_ADD_PERMIT_FROM == menuWhich[which] ) {
                    			confirmStr=String.format(listView.getContext().getResources().getString(R.string.alert_confirm_app_add_permit_from),msg.getMsgFrom());

                    		} else if ( DEL_MENU_WHICH_DISABLE_SAVE == menuWhich[which] ) {
                    			confirmStr=String.format(listView.getContext().getResources().getString(R.string.alert_confirm_app_remove_app_save),msg.getAppName());
                    		} 
                          
                          AlertDialog dialog2 = new AlertDialog.Builder(listView.getContext())
                          .setTitle(msg.getAppName())
                          .setMessage(confirmStr)
                          .setCancelable(true)
                          .setNegativeButton(android.R.string.cancel, null)
                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which2){
								// Handles only the int callback, which carries the number of
								// deleted messages. On success it reloads the handler's data from
								// the start before rebuilding, because a group delete removes rows
								// across pages.
								CallBack cb=new CallBack(){
									private static final long serialVersionUID = -4066780787359619773L;
									@Override
									public void callback(boolean r) { 
									}
									@Override
									public void callback(int deleteCnt) {
										QQToast.makeText( listView.getContext(), 
													   deleteCnt > 0 ?
													   String.format(listView.getContext().getResources().getString(R.string.delete_ok_with_count),deleteCnt)
													   :  String.format(listView.getContext().getResources().getString(R.string.delete_error)),
													   Toast.LENGTH_SHORT).show();
										if( deleteCnt > 0 ){
											MessageListHandler.resetLoadData(listView.getContext());
											splitMessageWithDayString();
											checkNoMessage();
											historyListAdapter.notifyDataSetChanged();
											
										}
									}

									@Override
									public void callback() { 
									}
								};
									// Deleting one message is done directly and rebuilds at once;
									// the two group deletes report back through cb.
									if ( which == 0 ) { 
										if( MessageListHandler.delete(msg.getIndex()) ) { 
									  		splitMessageWithDayString();
									  		checkNoMessage();
									  		historyListAdapter.notifyDataSetChanged();
										}
									} else if ( which == 1 ) {
										MessageListHandler.deleteAllByPkgNameAndSameDay(msg,cb);
									} else if ( which == 2 ) {
										MessageListHandler.deleteAllByPkgName(msg,cb);
									} else if ( DEL_MENU_WHICH_ADD_PERMIT_FROM == menuWhich[which] ){ 
										// Compares the permit-from list size before and after the
										// add; an unchanged size means the sender was already
										// present, and a conflict toast is shown.
										int sizeBefore=PermitFromListHandler.size();
										int sizeAfter=PermitFromListHandler.add(msg.getMsgFrom(), true ) ;
										QQToast.makeText( listView.getContext(), 
												   ( sizeBefore == sizeAfter)
												   ? getResources().getString(R.string.toast_conflict_from_name)
												   : getResources().getString(R.string.toast_added)
												   ,Toast.LENGTH_SHORT).show();
									} else if ( DEL_MENU_WHICH_DISABLE_SAVE == menuWhich[which] ){
									int res_id;
									// Turns saving off for this app. It creates an entry with
									// saving off when the app has none, clears the flag on an
									// existing entry, or only reports a conflict when saving is
									// already off.
									PermitApp permitApp=PermitAppListHandler.get( msg.getAppPackageName() );
									if( permitApp == null ) {
										 permitApp = new PermitApp( msg.getAppName(), msg.getAppPackageName(), false, false );
											PermitAppListHandler.add( permitApp );
											res_id = R.string.toast_excluded;
									} else if( permitApp.getSaveOn() ) {
										permitApp.setSaveOn(false);
										PermitAppListHandler.set( permitApp	);
										res_id = R.string.toast_excluded;
									} else {
										res_id = R.string.toast_conflict_remove_app_save;
									}
									QQToast.makeText( listView.getContext(), getResources().getString(res_id),Toast.LENGTH_SHORT).show();
								}
									 // Sends one analytics event named after the chosen action,
									 // and swallows any failure.
									 try {
									   if ( which == 0 ) {
										  EasyTracker.getInstance(listView.getContext()).send( MapBuilder
												   				.createEvent( "HISTORY","MENU_CLICK","DELETE_ONE",null)
												   				.build()  );
									   } else if ( which == 1 ) {
										   EasyTracker.getInstance(listView.getContext()).send( MapBuilder
										        					.createEvent( "HISTORY","MENU_CLICK","DELETE_A_DAY",null)
										        					.build()  );
									   } else if ( which == 2 ) {
										   EasyTracker.getInstance(listView.getContext()).send( MapBuilder
										        					.createEvent( "HISTORY","MENU_CLICK","DELETE_ALL_APP",null)
										        					.build()  );
									   } else if ( DEL_MENU_WHICH_ADD_PERMIT_FROM == menuWhich[which] ) {
										   EasyTracker.getInstance(listView.getContext()).send( MapBuilder
										        					.createEvent( "HISTORY","MENU_CLICK","ADD_FROM",null)
										        					.build()  );
									   } else if ( DEL_MENU_WHICH_DISABLE_SAVE == menuWhich[which] ) {
										   EasyTracker.getInstance(listView.getContext()).send( MapBuilder
										        					.createEvent( "HISTORY","MENU_CLICK","DISABLE_SAVE",null)
										        					.build()  );
									   }
					           } catch (Exception e) { 
					           }
                          }
						})
                          .create(); 
                       dialog2.show();

                      }
                      })
                      .create();
                      dialog.show();
     
     	    		 }

         		
     	    		 return true;
     	    		 
     	    	} else {
     	    		// A long press on a header uses the next row, which is always a Message
     	    		// because splitMessageWithDayString adds a message right after every header.
     	    		Object obj2 =  msgList.get( position+1 );
         	    	if( obj2 instanceof Message ){
         	    		final Message msg = (Message) obj2;
         	    		final String date=Util.makeTimeString(listView.getContext(),msg.getRcvTime(),Util.FORMAT_ONLY_DATE);
				    	AlertDialog dialog = new AlertDialog.Builder(listView.getContext())
				        .setTitle(msg.getSleep().getTitle())
				        .setItems(R.array.choose_day_delete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
						
								// The confirmation names the day and the sleep title of the
								// group's first message.
								String confirmStr=String.format(listView.getContext().getResources().getString(R.string.choose_day_delete_string),
										date,msg.getSleep().getTitle());
				                            
				                AlertDialog dialog2 = new AlertDialog.Builder(listView.getContext())
				                .setTitle(msg.getSleep().getTitle())
				                .setMessage(confirmStr)
				                .setCancelable(true)
				                .setNegativeButton(android.R.string.cancel, null)
				                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										CallBack cb=new CallBack(){
											private static final long serialVersionUID = -4066780787359619773L;
											@Override
											public void callback(boolean r) {
											}
											
											@Override
											public void callback(int deleteCnt) { 
												
												QQToast.makeText( listView.getContext(), 
														   deleteCnt > 0 ?
										            	   String.format(listView.getContext().getResources().getString(R.string.delete_ok_with_count),
													            		 deleteCnt)
													   :  String.format(listView.getContext().getResources().getString(R.string.delete_error)),
													   Toast.LENGTH_SHORT).show();

												if( deleteCnt > 0 ){
													MessageListHandler.resetLoadData(listView.getContext());
													splitMessageWithDayString();
													checkNoMessage();
													historyListAdapter.notifyDataSetChanged();
												}
											}
											@Override
											public void callback() { 
											}
										};
										// Deletes every message on that message's day through
										// MessageListHandler; the count callback above refreshes
										// the list on success.
										MessageListHandler.deleteAllOnSameDay(msg,cb);
										 try {
											 EasyTracker.getInstance(listView.getContext()).send( MapBuilder
											        					.createEvent( "HISTORY","MENU_CLICK","DELETE_ALL_DAY",null)
											        					.build()  );
								          } catch (Exception e) { 
								          }
										
				                    }
									})
				                .create();
				           
				                dialog2.show();
							}
				          })
				          .create();
				        dialog.show();
     	    			
     	    		}
     	    	}
     	    	  return true;
     	      }
	}

	/**
	 * Holds the delete-mode flag values; SHOW_DELETE makes getView show a delete button on each
	 * message.
	 */
	final int HIDE_DELETE=0;
	final int SHOW_DELETE=1;
	private int doDelete=HIDE_DELETE;
    /**
     * Toggles delete mode from the trash button. The first press turns on the per-row delete
     * buttons. A press while the mode is on asks to delete every message, or does nothing when the
     * list is empty, in which case the mode stays on.
     */
    public void doDeleteOnOff() {
    	if( SHOW_DELETE == doDelete ) { 
    		if( msgList == null || msgList.size() == 0 ){
    			return;
    		}
    		Log.e(TAG,"doDeleteOnOff()");

    		AlertDialog dialog = new AlertDialog.Builder(listView.getContext())
            .setTitle(R.string.message_delete_title)
            .setMessage(R.string.alert_confirm_delete_all)
            .setCancelable(true)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
				@Override
                public void onClick(DialogInterface dialog, int which) {
        	
		    		   // The boolean callback shows the result and resets the list. It notifies
		    		   // the adapter only on failure, since the steps after this call already
		    		   // notify it.
		    		   MessageListHandler.deleteAll(new CallBack() {
							private static final long serialVersionUID = -4066780787359619773L;
							@Override
							public void callback(boolean r) {
								QQToast.makeText( listView.getContext(),
					            				getResources().getString( r ? R.string.delete_ok :R.string.delete_error )
					            				,Toast.LENGTH_SHORT).show();
					            		doDelete=HIDE_DELETE;
					            		splitMessageWithDayString();
					            		checkNoMessage();
					            		if( !r ) { 
					            			historyListAdapter.notifyDataSetChanged();
					            		}
								
							}

							@Override
							public void callback(int deleteCnt) { 
							}

							@Override
							public void callback() { 
							}	  
		    		   });
		    		     

		    		   // Leaves delete mode and rebuilds right after asking for the delete,
		    		   // whether or not the callback has run yet.
		    		   doDelete=HIDE_DELETE;
		    		   splitMessageWithDayString();
		    		   checkNoMessage();
		    		   historyListAdapter.notifyDataSetChanged();
            	      
				}
			}).create();
            dialog.show();

    	} else { 
        	if( doDelete==HIDE_DELETE ){
	        	if( listView != null ){ 
	        		// Notifies before the flag changes; the rows are rebound on a later layout
	        		// pass, which already sees SHOW_DELETE.
	        		historyListAdapter.notifyDataSetChanged();
	        		doDelete=SHOW_DELETE;
	        	} 
        	} 
    	} 
    }
    

	/**
	 * Rebuilds msgList from MessageListHandler.getList(). A header goes before the first message
	 * and before every message whose receive day or sleep id differs from the previous non-null
	 * message, with a missing sleep counted as id -1. Each message's index is set to its position
	 * in the handler's list. For A and B on day 1 with sleep 2, C on day 1 with no sleep and D on
	 * day 2, the result is H A B H C H D with dayAddCnt 3.
	 */
	private void splitMessageWithDayString() {
		Context context=getActivity().getApplicationContext();
        try { 
        	List<Message> mList = MessageListHandler.getList();
            
        
            // Replaces the list before the empty check, so an empty handler leaves an empty list
            // and a header count of 0.
            msgList=new ArrayList<Object>();
            dayAddCnt=0;
            if( mList ==null || mList.size() == 0 ){
            	return;
            }
            Message msg = mList.get( 0 );
	        Sleep sleep = msg.getSleep();
	        String s=Util.makeTimeString(context,msg.getRcvTime(),Util.FORMAT_ONLY_DATE);
	        if( sleep==null ){
	        	msgList.add( new String(s ));       			
	        } else {
	        	// A header reads the formatted date, followed by " (title)" when the message has a
	        	// sleep.
	        	msgList.add( new String(s +" ("+sleep.getTitle()+")") );   
	        }
	        msg.setIndex(0);
	        msgList.add(msg); 
	        dayAddCnt++;
            for( int i=1;i<mList.size() ; i++ ) {
            	Message msg2 = mList.get( i );
            	// Skips null entries; msg keeps the last real message, so the next comparison is
            	// made against it.
            	if( msg2 == null)
            		continue;

        		if( !Util.isSameDay(msg.getRcvTime(),msg2.getRcvTime())
        		||  ( msg.getSleep()==null?-1:msg.getSleep().getId() ) != ( msg2.getSleep()==null?-1:msg2.getSleep().getId() )
        		){	
        	        sleep = msg2.getSleep();
        	        s=Util.makeTimeString(context,msg2.getRcvTime(),Util.FORMAT_ONLY_DATE);
            		dayAddCnt++;
        	        if( sleep != null ){
            	        msgList.add( new String(s +" ("+sleep.getTitle()+")") );     
       	        	} else {
        	        	msgList.add( new String(s ));    			
            		}
            	}
            	msg=msg2;
   		        // Reassigns the index on every rebuild, so indexes kept in rows are valid only
   		        // until the next call.
   		        msg.setIndex(i);
            	msgList.add(msg); 
    		}   
        } catch(Exception e) {  
        	// Failures are only shown through Util.showToastOnDebug, and msgList keeps whatever
        	// was added before the error.
        	Util.showToastOnDebug(context, "splitMessageWithDayString():"+e.toString());
        }
	}
	
    /**
     * Shows a bubble with the count of new messages that hides itself after 5 seconds. Tapping it
     * hides it at once and, when doClick is true and cnt is positive, runs onRefresh. onRefresh
     * passes false, so tapping its bubble does not refresh again.
     */
    private void showNewCount( int cnt, boolean doClick ){
    	 
    	final TextView tv = (TextView) rootView.findViewById(R.id.new_msg_alert);
    	tv.setBackgroundResource(R.drawable.ic_bubble_new);
		tv.setText( String.format(getActivity().getApplicationContext().getResources().getString(R.string.toast_new_message),cnt) );
		tv.setVisibility(View.VISIBLE);
         
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View v) {
           	 	v.setVisibility(View.INVISIBLE);
            	if( !doClick || cnt <= 0 ){
            		return;
            	}
                onRefresh();
             }
        });
    	        
        // The Handler is created on the calling thread, so the hide runs on the UI thread.
        Handler handler  = new Handler();
    	handler.postDelayed(new Runnable() {
			@Override 
			public void run() { 
				tv.setVisibility(View.INVISIBLE);
	        	return;
			}
		}, 5000);
     	return;
    }
    
    /**
     * Shows the no_message view only when the adapter has no rows. The count includes headers, but
     * a list with messages always has at least one of each.
     */
    private void checkNoMessage(){
    	View v;
    	v = rootView.findViewById(R.id.no_message);
    	if( historyListAdapter.getCount() > 0 ){
    		if( v != null )
    			v.setVisibility(View.GONE);
    	} else {
    		if( v != null )
    			v.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Returns the dominant color of the package's icon and caches it by package name, so each icon
     * is analyzed once.
     */
    @SuppressLint("UseValueOf")
	private static int getIconColor( Context context, String name ) {
        Integer retColor;
        
     	if( iconColorMap == null ) { 
     		iconColorMap=new HashMap<String, Integer>();
     	} 
   
        try {
     		retColor=iconColorMap.get(name);
         	if( retColor ==null ) {
        		int color=Util.getDominantColor(Util.getAppIcon(context, name));
             	retColor=new Integer( color );
         		iconColorMap.put(name,retColor);
         	} 
        } catch( Exception e) { 
        	// When the icon lookup or analysis throws, a fixed fallback color is returned; it is
        	// not cached, so the next call tries again.
        	retColor = new Integer(0x33B5E5);   
        }
     	return retColor;
    }
    
    /**
     * Returns a rounded copy of the package's icon and caches it by package name.
     */
    private static Bitmap getIconBitmap( Context context, String name ) {
    	Bitmap bitmap;
        
     	if( iconBitmapMap == null ) { 
     		iconBitmapMap=new HashMap<String, Bitmap>();
     	} 
   
 		bitmap =iconBitmapMap.get(name);
     	if( bitmap ==null ) {
    		// Assumes the icon drawable is a BitmapDrawable; other drawable types make the cast
    		// fail.
    		bitmap = Util.getRoundedShape(((BitmapDrawable)Util.getAppIcon(context, name)).getBitmap());
    		iconBitmapMap.put(name,bitmap);
     	} 
    	
    	return bitmap;
    }
}
