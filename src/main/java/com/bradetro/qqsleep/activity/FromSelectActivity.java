/*
 * Edits the list of from-names held by PermitFromListHandler, each with a use toggle.
 * FromListAdapter draws straight from the store by position, so adds, renames and deletes made
 * through the dialogs change the store at once and only need notifyDataSetChanged. Toggle changes
 * wait in the adapter's toggled map and reach the store only when Save rebuilds it from the rows;
 * Cancel, home and back drop them.
 */
package com.bradetro.qqsleep.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.bradetro.qqsleep.R;
import com.bradetro.qqsleep.data.PermitFrom;
import com.bradetro.qqsleep.data.PermitFromListHandler;
import com.bradetro.qqsleep.utils.LayoutUtil;
import com.bradetro.qqsleep.utils.QQToast;
import com.google.analytics.tracking.android.EasyTracker;

public class FromSelectActivity extends ActionBarActivity implements
		OnClickListener {
	protected static final String TAG = "FromSelectActivity";
	private FromListAdapter listAdapter = null;
	/**
	 * Kept so that save can read the visible rows and the long-press menu can take its context.
	 */
	private ListView listView = null;
	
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_SWIPE_TO_DISMISS);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_from_select);

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setHomeButtonEnabled(true);
			bar.setDisplayUseLogoEnabled(true);
			bar.setLogo(R.drawable.ic_home);
			bar.setTitle(R.string.app_select_from_title);			
			bar.setSubtitle(R.string.app_select_from_subtitle);
		}

		setListener();
		initSettings();
	}
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home button comes here, not to onClick.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
        switch (v.getId()) {
	        case R.id.cancel:
	        	finish();
	            break;
	        case R.id.home:
	        	finish();
	            break;
	        case R.id.save:
	        	saveSettings();
	        	finish();
	        	break;
	        // A null name opens the dialog in add mode.
	        case R.id.add_from:
	        	callAddOrEditDialog(null);
	        	break;
	        default:
	        	break;
        }
	}
	
	private void setListener() {
        
        try {
            findViewById(R.id.cancel).setOnClickListener(this);
            findViewById(R.id.save).setOnClickListener(this);
            findViewById(R.id.add_from).setOnClickListener(this);
        } catch (Exception e) {
        	Log.e(TAG, "setListener():" + e.toString());
        }
	}
	
	private void initSettings() {
		
		// The store must be loaded before the adapter is set, because getCount and getView read it
		// directly.
		PermitFromListHandler.loadData(getApplicationContext());
		listAdapter = new FromListAdapter(getApplicationContext());
		listView = (ListView) findViewById(R.id.from_permit_list);
		listView.setAdapter(listAdapter);
		listView.setVisibility(View.VISIBLE);
		listAdapter.notifyDataSetChanged();
	}
	
	private void saveSettings() {
		//save setting value
		if (listAdapter != null) {
			listAdapter.save();
		}
	}
	
	/**
	 * A null titleText means add; otherwise the field starts with that name and OK replaces that
	 * entry. A trimmed name already in the store is refused with a toast, so confirming a rename
	 * without changing the name also shows the conflict. A new or renamed entry is added with its
	 * toggle on; a renamed entry does not keep its old state.
	 */
	private void callAddOrEditDialog(final String titleText) {
		
	    final EditText input = new EditText(FromSelectActivity.this);
	    if (titleText != null) {
	    	input.setText(titleText);
	    }
	    AlertDialog.Builder alert = new AlertDialog.Builder(FromSelectActivity.this).setView(input)
	    		.setTitle(getResources().getString(R.string.app_select_from_subtitle))
	    		.setPositiveButton(getResources().getString(android.R.string.ok),
	            new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// Surrounding spaces are dropped before the conflict check, so " ab " is
	            	// checked and stored as "ab".
	            	String value = input.getText().toString().trim();
	            	if (PermitFromListHandler.get(value) != null) {
		    	    	QQToast.makeText(getApplicationContext(),
		    	    			getResources().getString(R.string.toast_conflict_from_name), Toast.LENGTH_SHORT).show();
		    	    } else {
		    	    	// an edited name replaces the one it was opened with
		    	    	if (titleText != null)
		    	    		PermitFromListHandler.delete(PermitFromListHandler.get(titleText).getIndex());
		    	    	addPermitFrom(value, true);
		    	    	listAdapter.notifyDataSetChanged();
		    	    }
	            }
	    	    }).setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	    	        @Override
	    	        public void onClick(DialogInterface dialog, int whichButton) {
	    	            dialog.cancel();
	    	        }
	    	    });

	    alert.show();
	}
	
	private void addPermitFrom(String name, boolean on) {
		PermitFromListHandler.add(name, on);
	}
	
	class FromListAdapter extends BaseAdapter implements OnClickListener, OnLongClickListener {
		protected static final String TAG = "FromListAdapter";
		private Context context;

		private LayoutInflater inflater;
		// toggle states set on the rows, by entry, until save
		private HashMap<PermitFrom, Boolean> toggled = new HashMap<PermitFrom, Boolean>();

		public FromListAdapter(Context ctx) {
			context = ctx;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return PermitFromListHandler.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reads the entry at this position from the store on every draw. The toggle shows a
		 * pending change from toggled if there is one, else the stored state. A null entry leaves
		 * the row as it was inflated or recycled.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.a_from_in_list, parent,
						false);
			}
			PermitFrom permitFrom = PermitFromListHandler.get(position);
			if (permitFrom != null) {
				RelativeLayout layout = (RelativeLayout) convertView
						.findViewById(R.id.from_id);
	
				LayoutUtil.setTitleInLayout(layout, permitFrom.getFromName());
				LayoutUtil.setToggleButtonInLayout(layout, R.id.toggle_use,
						toggled.containsKey(permitFrom) ? toggled.get(permitFrom) : permitFrom.getOn());
	
				LayoutUtil.setListenerAllInLayout(layout, this);
				// The position in the tag is how onClick and onLongClick find the entry behind the
				// row.
				layout.setTag(position);
				layout.setOnLongClickListener(this);
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			RelativeLayout layout;
			boolean status;
			int btnId = v.getId();
			if (R.id.from_id == btnId) {
				layout = (RelativeLayout) v;
			} else {
				layout = (RelativeLayout) v.getParent();
			}
			if (layout != null) {
				status = LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_use);
				// A tap on the row flips the toggle by hand. A tap on the toggle was already
				// flipped by the widget, so it is only read. Either way the state is kept in
				// toggled until save.
				if (R.id.toggle_use != btnId) {
					LayoutUtil.setToggleButtonInLayout(layout, R.id.toggle_use, !status);
				}
				toggled.put(PermitFromListHandler.get((int) layout.getTag()),
						LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_use));
			}
		}

		/**
		 * Only the row itself opens the menu. Choice 0 reopens the name dialog with the current
		 * name, and choice 1 deletes by the entry's index and refreshes. Returning true marks the
		 * long press as handled, so no click follows it.
		 */
		@Override
		public boolean onLongClick(View v) {
			
			// change, delete
			if (v.getId() == R.id.from_id) {
				int position = (int) (((RelativeLayout) v).getTag());
				final PermitFrom permitFrom = PermitFromListHandler
						.get(position);
				AlertDialog dialog = new AlertDialog.Builder(listView
						.getContext()).setItems(R.array.choose_edit_delete,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == 0) {
									// 명칭변경
									callAddOrEditDialog(permitFrom.getFromName());
								} else if (which == 1) {
									// 삭제
									PermitFromListHandler.delete(permitFrom.getIndex());
									listAdapter.notifyDataSetChanged();
								}
							}

						}).create();
				dialog.show();
			}

			return true;
		}
		
		/**
		 * Rebuilds the store from the rows: everything is cleared, then each row's title and
		 * toggle are added in list order. A row scrolled off the screen has no view and keeps its
		 * stored name, with the state last set on it. Returns the new size.
		 */
		public int save() {
			
			// A snapshot is needed because deleteAll empties the store while the rows are being
			// re-added.
			List<PermitFrom> stored = new ArrayList<PermitFrom>();
			for (int i = 0; i < listView.getCount(); i++)
				stored.add(PermitFromListHandler.get(i));
			PermitFromListHandler.deleteAll();
			for (int i = 0; i < stored.size(); i++) {
				// List position i maps to child i minus the first visible position: with first
				// visible 5, position 7 is child 2, and position 3 gives -2, for which getChildAt
				// returns null.
				ViewGroup row = (ViewGroup) listView.getChildAt(i - listView.getFirstVisiblePosition());
				if (row == null) {
					PermitFrom permitFrom = stored.get(i);
					addPermitFrom(permitFrom.getFromName(),
							toggled.containsKey(permitFrom) ? toggled.get(permitFrom) : permitFrom.getOn());
					continue;
				}
				RelativeLayout layout = (RelativeLayout) row.findViewById(R.id.from_id);
				// A visible row is saved from its view, so its shown title and toggle replace the
				// stored values.
				addPermitFrom(LayoutUtil.getTextInLayout(layout, R.id.title),
						LayoutUtil.getToggleButtonInLayout(layout, R.id.toggle_use));
			}
			return PermitFromListHandler.size();
		}		
	}
}
