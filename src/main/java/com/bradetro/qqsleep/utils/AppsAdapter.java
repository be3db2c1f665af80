/*
 * Feeds a list of AppInfo into an adapter view, showing each entry's icon and cnt. The type passed
 * to the constructor picks one of two row layouts and also caps getCount: 7 * 4 = 28 rows for
 * TYPE_WAKEUP and 5 * 4 = 20 for any other type. The list is held by reference and can be replaced
 * with setAppList.
 */
package com.bradetro.qqsleep.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradetro.qqsleep.R;

import java.util.List;

public class AppsAdapter extends BaseAdapter {
	protected static final String TAG = "AppsAdapter";
	public static final int TYPE_WAKEUP = 1;
	public static final int TYPE_DRAWER = 2;

	private List<AppInfo> appList;
	private Context context;
	private LayoutInflater inflater;

	private int type = TYPE_WAKEUP;

	public AppsAdapter(Context context, int type, List<AppInfo> apps) {
		this.context = context;
		this.type = type;
		this.appList = apps;
		inflater = ((LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}
	/**
	 * Only swaps the reference; it does not call notifyDataSetChanged, so the view keeps its old
	 * rows until that is called.
	 */
	public void setAppList(List<AppInfo> apps) {
		this.appList = apps;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as is; this works because type is fixed per adapter, so every
		// row uses the same layout.
		if (convertView == null) {
			convertView = inflater.inflate(
					type == TYPE_WAKEUP ? R.layout.a_app_in_wakeup
							: R.layout.a_app_in_drawer, parent, false);
		}

		// Any failure while binding is swallowed, and the row is returned with whatever it showed
		// before.
		try {
			AppInfo ai = appList.get(position);

			if (ai != null) {
				RelativeLayout lv = (RelativeLayout) convertView
						.findViewById(R.id.app_id);
				if (lv != null) {
					ImageView iv = (ImageView) lv.findViewById(R.id.icon);
					TextView notiText = (TextView) lv.findViewById(R.id.noti);

					iv.setImageDrawable(ai.icon);
					notiText.setText(String.valueOf(ai.cnt));
				}
			}
		} catch (Exception e) {
		}

		return convertView;
	}

	@Override
	public final int getCount() {
		if (type == TYPE_WAKEUP) {
			// With 40 apps a TYPE_WAKEUP adapter shows min(28, 40) = 28 items; with 10 apps it
			// shows all 10.
			return Math.min(7 * 4, appList.size());
		} else {
			return Math.min(5 * 4, appList.size());
		}

	}

	@Override
	public final Object getItem(int position) {
			return appList.get(getPos(position));
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	private int getPos(int position) {
			return position;
	}
}
