/*
 * Builds a custom toast: a makeText factory sets the text, duration and optional icon, and show
 * inflates R.layout.toast, fills it and displays it at the top of the screen. A given icon is
 * shown in app_icon and hides the default icon view; without one, the default stays visible. The
 * instance also serves as click listener for the toast's controls and hides whichever control is
 * clicked. Without makeText, body is null and duration 0.
 */
package com.bradetro.qqsleep.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradetro.qqsleep.R;

public class QQToast implements View.OnClickListener {
	protected static final String TAG = "QQToast";
	Context context;
	String body;
	int duration;
	Drawable icon;

	public QQToast(Context context) {
		this.context = context;
	}

	public static QQToast makeText(Context context, String s, int duration) {
		QQToast t = new QQToast(context);
		t.body = s;
		t.duration = duration;
		return t;
	}

	public static QQToast makeText(Context context, Drawable icon, String s,
			int duration) {
		QQToast t = new QQToast(context);
		t.icon = icon;
		t.body = s;
		t.duration = duration;
		return t;
	}

	/**
	 * Show the view, or text on screen
	 */
	public void show() {
		// A new view and Toast are built on every call, so each call to show displays a separate
		// toast.
		LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = null;
		v = inflate.inflate(R.layout.toast, null);
		// Registers this instance so a click on any button in the toast goes to onClick, which
		// hides that control.
		LayoutUtil.setListenerAllInLayout((LinearLayout) v, this);
		ImageView i = (ImageView) v.findViewById(R.id.icon);
		ImageView iv = (ImageView) v.findViewById(R.id.app_icon);
		TextView text = (TextView) v.findViewById(R.id.text);
		text.setText(body);
		if (icon != null) {
			i.setVisibility(View.GONE);
			iv.setImageDrawable(icon);
			iv.setVisibility(View.VISIBLE);
		} else {
			i.setVisibility(View.VISIBLE);
			iv.setVisibility(View.GONE);
		}

		Toast toast = new Toast(context);
		showText(toast, v, duration);

	}

	@Override
	public void onClick(View v) {
		Log.e(TAG,"onClick()");
		v.setVisibility(View.GONE);
	}

	private void showText(Toast t, View v, int duration) {
		// Gravity.TOP with zero offsets places the toast against the top edge.
		t.setGravity(Gravity.TOP, 0, 0);
		t.setDuration(duration);
		t.setView(v);
		t.show();
	}

}
