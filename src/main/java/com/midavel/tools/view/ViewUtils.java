package com.midavel.tools.view;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    /**
     * Moves the view into root when it stands elsewhere, on top of root's other children, and shows it.
     */
    public static void show(View view, ViewGroup root) {
        if (view.getParent() != root) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            root.addView(view);
        }
        view.bringToFront();
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }
}
