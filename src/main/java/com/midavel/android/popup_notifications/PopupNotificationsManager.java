/*
 * An add action builds a banner TextView and keys it by its owner fragment. A later show action
 * for the same fragment takes that banner out of the map, places it full width over the fragment's
 * view and removes it after autoHideTimeout. Add must come before show for each fragment, since
 * show uses only the stored banner.
 */
package com.midavel.android.popup_notifications;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midavel.android.web.WebViewFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Banners over a page: params name their owner fragment, message, color, textColor and autoHideTimeout (ms).
 */
public class PopupNotificationsManager {

    private final Map<Object, TextView> banners = new HashMap<>();

    public void handleAddAction(JSONObject params) {
        // The owner fragment travels inside params as an object, and it must already be attached
        // to an activity.
        Fragment owner = (Fragment) params.opt("owner");
        TextView banner = new TextView(owner.getActivity());
        banner.setText(params.optString("message"));
        banner.setBackgroundColor(Color.parseColor(params.optString("color")));
        banner.setTextColor(Color.parseColor(params.optString("textColor")));
        // The padding is in raw pixels, not dp.
        banner.setPadding(24, 24, 24, 24);
        banners.put(owner, banner);
    }

    public void handleShowAction(WebViewFragment fragment, JSONObject params) {
        // remove means each added banner can be shown at most once.
        TextView banner = banners.remove(fragment);
        ViewGroup page = (ViewGroup) fragment.getView();
        page.addView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The delay is in milliseconds; a missing autoHideTimeout reads as 0, which hides the
        // banner at once.
        banner.postDelayed(() -> page.removeView(banner), params.optLong("autoHideTimeout"));
    }
}
