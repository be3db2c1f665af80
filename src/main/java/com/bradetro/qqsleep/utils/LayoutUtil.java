/*
 * Static helpers that read and write child views of a row layout by view id, with fixed shared ids
 * for title, desc, time and seekbar. Most helpers do nothing when the layout or the found view is
 * null, and getters then return a default: an empty string for text, false for toggles and 0 for
 * seek progress. setListenerAllInLayout wires one listener to a row's buttons and seek bars and
 * tags each with the row's id, so a single handler can tell which row a click came from.
 */
package com.bradetro.qqsleep.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bradetro.qqsleep.R;

public class LayoutUtil {
	final static String TAG = "LayoutUtil";

	/**
	 * Returns null when the layout is null or no descendant has that id.
	 */
	public static View findViewInLayout(RelativeLayout layout, int id) {
		View v = null;
		if (layout != null) {
			v = layout.findViewById(id);
		}
		return v;
	}
	public static void setTextInLayout(RelativeLayout layout, int id, String str) {
		if (layout != null) {
			TextView tv = (TextView) layout.findViewById(id);
			if (tv != null) {
				tv.setText(str);
			}
		}
	}
	public static void setTitleInLayout(RelativeLayout layout, String str) {
		if (layout != null) {
			TextView tv = (TextView) layout.findViewById(R.id.title);
			if (tv != null) {
				tv.setText(str);
			}
		}
	}
	public static void setDescInLayout(RelativeLayout layout, String str) {
		if (layout != null) {
			TextView tv = (TextView) layout.findViewById(R.id.desc);
			if (tv != null) {
				tv.setText(str);
			}
		}
	}
	/**
	 * The shown text and a separate value share one TextView: str is displayed and onlyTime goes
	 * into the tag, which getTimeInLayout reads back.
	 */
	public static void setTimeInLayout(RelativeLayout layout, String str,String onlyTime) {
		if (layout != null) {
			TextView tv = (TextView) layout.findViewById(R.id.time);
			if (tv != null) {
				tv.setText(str);
				tv.setTag(onlyTime);
			}
		}
	}
	public static String getTextInLayout(RelativeLayout layout, int id) {
		String s = "";
		if (layout != null) {
			TextView tv = (TextView) layout.findViewById(id);
			if (tv != null) {
				s = tv.getText().toString();
			}
		}
		return s;
	}
	public static String getTitleInLayout(RelativeLayout layout) {
		String s = "";
		if (layout != null) {
			TextView tv = (TextView) layout.findViewById(R.id.title);
			if (tv != null) {
				s = tv.getText().toString();
			}
		}
		return s;
	}
	public static String getTimeInLayout(RelativeLayout layout) {
		String s = "";
		if (layout != null) {
			TextView tv = (TextView) layout.findViewById(R.id.time);
			if (tv != null) {
				// Reads the tag set by setTimeInLayout, not the shown text; with no tag it gives
				// "-1", and with no layout or view it gives "".
				s = tv.getTag()==null?"-1":tv.getTag().toString();
			}
		}
		return s;
	}
	public static boolean getToggleButtonInLayout(RelativeLayout layout,
			int id) {
		if (layout != null) {
			ToggleButton cb = (ToggleButton) layout.findViewById(id);
			if (cb != null) {
				return cb.isChecked();
			}
		}
		return false;
	}
	public static void setToggleButtonInLayout(RelativeLayout layout, int id,
			boolean checked) {
		if (layout != null) {
			ToggleButton cb = (ToggleButton) layout.findViewById(id);
			if (cb != null) {
				cb.setChecked(checked);
			}
		}
	}
	/**
	 * The layout must not be null. Direct children are scanned, and children of a nested
	 * LinearLayout one level further through the overload below; controls inside a nested
	 * RelativeLayout are not reached.
	 */
	public static void setListenerAllInLayout(RelativeLayout layout,
			View.OnClickListener listener) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			if (v instanceof Button || v instanceof CheckBox
					|| v instanceof ImageButton || v instanceof ToggleButton) {
				v.setOnClickListener(listener);
				// The tag holds the row's id, so a shared onClick can use getTag to find which row
				// the control belongs to.
				v.setTag(layout.getId());
			} else if (v instanceof SeekBar) {
				((SeekBar) v)
						.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) listener);
				v.setTag(layout.getId());
			} else if (v instanceof LinearLayout) {
				setListenerAllInLayout((LinearLayout) v, listener);
			}
		}
		// The row itself also gets the listener, so taps outside its controls reach the same
		// handler, but the row gets no tag.
		layout.setOnClickListener(listener);
	}
	/**
	 * Scans one level only; unlike the RelativeLayout overload it does not descend into nested
	 * layouts.
	 */
	public static void setListenerAllInLayout(LinearLayout layout,
			View.OnClickListener listener) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			if (v instanceof Button || v instanceof CheckBox
					|| v instanceof ImageButton || v instanceof ToggleButton) {
				v.setOnClickListener(listener);
				v.setTag(layout.getId());
			} else if (v instanceof SeekBar) {
				((SeekBar) v)
						.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) listener);
				v.setTag(layout.getId());
			}
		}
		layout.setOnClickListener(listener);
	}
	/**
	 * Only the layout itself changes; its children keep their enabled state.
	 */
	public static void setEnabledAllInLayout(RelativeLayout layout, boolean enabled) {
		if (layout != null) {
			layout.setEnabled(enabled);
		}
	}
	/**
	 * Children change one level deep; the layout itself changes only when includeLayer is true.
	 */
	public static void setEnabledAllInLayout(RelativeLayout layout,
			boolean enabled, boolean includeLayer) {
		if (layout != null) {
			for (int i = 0; i < layout.getChildCount(); i++) {
				View v = layout.getChildAt(i);
				v.setEnabled(enabled);
			}
			if(includeLayer){
				layout.setEnabled(enabled);
			}
		}
	}
	public static void setEnabledInLayout(RelativeLayout layout, int id, boolean enabled) {
		if (layout != null) {
			View v = layout.findViewById(id);
			if (v != null) {
				v.setEnabled(enabled);
			}
		}
	}
	public static void setVisibleInLayout(RelativeLayout layout, int id, boolean visible) {
		if (layout != null) {
			View v = layout.findViewById(id);
			if (v != null) {
				// GONE rather than INVISIBLE, so a hidden view gives up its space in the layout.
				v.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}
	/**
	 * All seek helpers target R.id.seekbar, so only one seek bar per row can be reached through
	 * them.
	 */
	public static void setSeekBarInLayout(RelativeLayout layout, int progress) {
		if (layout != null) {
			SeekBar sb = (SeekBar) layout.findViewById(R.id.seekbar);
			if (sb != null) {
				sb.setProgress(progress);
			}
		}
	}
	public static void setSeekBarMaxInLayout(RelativeLayout layout, int max) {
		if (layout != null) {
			SeekBar sb = (SeekBar) layout.findViewById(R.id.seekbar);
			if (sb != null) {
				sb.setMax(max);
			}
		}
	}
	public static int getSeekBarInLayout(RelativeLayout layout) {
		int i = 0;
		if (layout != null) {
			SeekBar sb = (SeekBar) layout.findViewById(R.id.seekbar);
			if (sb != null) {
				i = sb.getProgress();
			}
		}
		return i;
	}
	public static void setIconInLayout(RelativeLayout layout, int id, Drawable drawable) {
		// A null drawable leaves the current image in place rather than clearing it.
		if (layout != null&&drawable!=null) {
			ImageView iv = (ImageView) layout.findViewById(id);
			if (iv != null) {
				iv.setImageDrawable(drawable);
			}
		}
	}
}
