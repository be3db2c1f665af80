/*
 * Stand-in for Daum Ad@m's AdView. No ad service is reached: each request, when the view is
 * attached to a window and on refresh(), finds no ad and reports that to the failure listener.
 */
package net.daum.adam.publisher;

import android.content.Context;
import android.widget.FrameLayout;

import net.daum.adam.publisher.impl.AdError;

public class AdView extends FrameLayout {
	public interface OnAdClickedListener {
		void OnAdClicked();
	}

	public interface OnAdFailedListener {
		void OnAdFailed(AdError error, String msg);
	}

	public interface OnAdLoadedListener {
		void OnAdLoaded();
	}

	public enum AnimationType {
		FLIP_HORIZONTAL
	}

	private OnAdClickedListener clickedListener;
	private OnAdFailedListener failedListener;
	private OnAdLoadedListener loadedListener;
	private String clientId;
	private int requestInterval;
	private AnimationType animationType;
	private boolean destroyed = false;

	public AdView(Context context) {
		super(context);
	}

	public void setOnAdClickedListener(OnAdClickedListener listener) {
		clickedListener = listener;
	}

	public void setOnAdFailedListener(OnAdFailedListener listener) {
		failedListener = listener;
	}

	public void setOnAdLoadedListener(OnAdLoadedListener listener) {
		loadedListener = listener;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setRequestInterval(int seconds) {
		requestInterval = seconds;
	}

	public void setAnimationType(AnimationType type) {
		animationType = type;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		refresh();
	}

	public void refresh() {
		if (!destroyed && failedListener != null) {
			failedListener.OnAdFailed(AdError.AD_DOWNLOAD_ERROR_NOAD, "no ad");
		}
	}

	public void destroy() {
		destroyed = true;
	}
}
