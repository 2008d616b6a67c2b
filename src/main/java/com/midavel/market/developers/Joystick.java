/*
 * A floating panel that the user can drag around the screen. Its position is kept as the left and
 * top margins of its FrameLayout parameters, and the move handle's touch listener clamps those
 * margins inside the cached screen bounds. Both action buttons hide the panel. One opens the
 * portal list, locks the drawers and makes the activity intercept keys, and the activity's Back
 * handling shows the panel again. The other reruns portal configuration for the last successful
 * URL. The bounds are refreshed by handleRotation and when the keyboard opens.
 */
package com.midavel.market.developers;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.controllers.DisplayInfo;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.navigation.ActionBar;
import com.midavel.market.developers.login.PortalConfig;
import com.midavel.market.developers.login.PortalsFragment;

public class Joystick {
	private final AppActivity appActivity;
	private RelativeLayout joystick;
	/**
	 * Distance from the finger's raw position to the panel's margins, taken on ACTION_DOWN so the
	 * panel keeps its offset under the finger. For example, a finger at x 150 with leftMargin 20
	 * gives deltaX 130, and moving to x 300 gives leftMargin 170.
	 */
	private int deltaX;
	private int deltaY;
	private FrameLayout.LayoutParams params;
	private int statusBarHeight;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Stay zero until the first layout pass reports the panel's size, so until then clamping keeps
	 * only the top-left corner on screen.
	 */
	private int movingViewWidth;
	private int movingViewHeight;

	public Joystick(final AppActivity appActivity) {
		this.appActivity = appActivity;
		init();
	}

	private void init() {
		// When the keyboard opens, the panel returns to its start position and the usable height
		// shrinks to the visible content.
		appActivity.getKeyboardOpen().subscribe(aVoid -> {
			moveToInitialPosition();
			handleKeyboardOpened();
		});
		joystick = appActivity.findViewById(R.id.joystick);
		final ImageView openAccountListView = joystick.findViewById(R.id.openAccountList);
		final ImageView updateAccountView = joystick.findViewById(R.id.updateAccount);
		final ImageView moveJoystickView = joystick.findViewById(R.id.moveJoystick);
		params = (FrameLayout.LayoutParams) joystick.getLayoutParams();
		statusBarHeight = new DisplayInfo(appActivity).getStatusBarHeight();
		final DisplayMetrics displayMetrics = appActivity.getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		// Runs on every layout pass, so the clamping below always uses the panel's current size.
		joystick.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			movingViewWidth = joystick.getWidth();
			movingViewHeight = joystick.getHeight();
		});
		moveToInitialPosition();
		openAccountListView.setOnClickListener(v -> {
			appActivity.runOnUiThread(() -> joystick.setVisibility(View.GONE));
			TopmostFragments.show(PortalsFragment.class);
			appActivity.drawerController.lockDrawers();
			// The cast needs the activity to implement KeyInterceptor, and MainActivity does.
			appActivity.registerKeyEventInterceptor((AppActivity.KeyInterceptor) appActivity);
		});
		updateAccountView.setOnClickListener(v -> {
			appActivity.runOnUiThread(() -> joystick.setVisibility(View.GONE));
			(new PortalConfig(appActivity, true)).execute(Utils.makeValidUrl(appActivity.mPref.getLastSuccessUrl().trim()));
		});
		// Returning true consumes every event, which is what keeps the ACTION_MOVE events coming
		// after ACTION_DOWN.
		moveJoystickView.setOnTouchListener((view, motionEvent) -> {
			final int x = (int) motionEvent.getRawX();
			final int y = (int) motionEvent.getRawY();
			switch (motionEvent.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					params = (FrameLayout.LayoutParams) joystick.getLayoutParams();
					deltaX = x - params.leftMargin;
					deltaY = y - params.topMargin;
					break;
				case MotionEvent.ACTION_MOVE:
					params.leftMargin = x - deltaX;

					if (params.leftMargin < 0) {
						params.leftMargin = 0;
					}
					params.topMargin = y - deltaY;

					if (params.topMargin < 0) {
						params.topMargin = 0;
					}
					if (params.leftMargin + movingViewWidth > screenWidth) {
						params.leftMargin = screenWidth - movingViewWidth;
					}
					// Extra-large screens clamp against the full height, while other screens also
					// subtract the status bar. For example, height 1920, status bar 72 and a panel
					// 200 high give a largest topMargin of 1648.
					if (isDeviceXLarge()) {
						if (params.topMargin + movingViewHeight > screenHeight) {
							params.topMargin = screenHeight - movingViewHeight;
						}
					} else {
						if (params.topMargin + statusBarHeight + movingViewHeight > screenHeight) {
							params.topMargin = screenHeight - statusBarHeight - movingViewHeight;
						}
					}
					joystick.setLayoutParams(params);
					break;
			}
			return true;
		});
	}

	public void handleRotation() {
		final DisplayMetrics displayMetrics = appActivity.getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
	}

	private void handleKeyboardOpened() {
		// Content height plus status bar, so the non-xlarge clamp above works out to the content
		// height minus the panel height.
		screenHeight = appActivity.findViewById(android.R.id.content).getHeight() + statusBarHeight;
	}

	public void moveToInitialPosition() {
		final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) joystick.getLayoutParams();
		layoutParams.leftMargin = 20;
		// Places the panel 20 pixels from the left edge and 20 pixels below the action bar.
		layoutParams.topMargin = ActionBar.actionBarHeight(appActivity) + 20;
		joystick.setLayoutParams(layoutParams);
	}

	public View getView() {
		return joystick;
	}

	private boolean isDeviceXLarge() {
		return (appActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
}
