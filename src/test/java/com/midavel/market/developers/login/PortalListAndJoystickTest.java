/*
 * Exercises the saved portal list and the floating joystick through the real activity. The first
 * test stores three portals: shop is a copy of app, and none is expected to fail. It checks that
 * the failing portal leaves the list up with an error and that a good one opens. It then walks
 * through the checkmarks, the back key, edit mode, the edit and add rows, and row removal down to
 * the empty state. The second test drags the joystick by its handle and checks that it stays on
 * screen and is reset on a configuration change.
 */
package com.midavel.market.developers.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.midavel.android.navigation.ActionBar;
import com.midavel.market.developers.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PortalListAndJoystickTest extends AppTestCase {

    @Test
    public void listLogsIntoItsPortalsAndEditsThem() throws Exception {
        // Copying app's stub data makes shop a second working portal.
        FileUtils.copyDirectory(data.resolve("app").toFile(), data.resolve("shop").toFile());
        Portals.update(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(portal("app"), portal("shop"), portal("none"))));
        launch();
        // Row 2 is the none portal: it must show the invalid-data dialog and leave the list up.
        clickRow(2);
        waitFor(() -> activity.getString(R.string.errorInvalidDataFromServer).equals(dialogMessage()) && isListShown());
        clickRow(1);
        waitFor(() -> pageUrl() != null && !isListShown());
        // Row 1 is shop, so its page must be the one loaded.
        assertTrue(pageUrl().contains("/shop/"));

        View joystick = activity.findViewById(R.id.joystick);
        activity.findViewById(R.id.openAccountList).performClick();
        assertTrue(isListShown());
        // The joystick is hidden while the list is open.
        assertEquals(View.GONE, joystick.getVisibility());
        // The open portal, shop in row 1, carries the gray checked icon, and row 0 the empty one.
        assertEquals(R.drawable.menu_icon_check_empty, checkmark(0));
        assertEquals(R.drawable.account_icon_check_gray, checkmark(1));
        // Back closes the list and brings the joystick back.
        back();
        assertFalse(isListShown());
        assertEquals(View.VISIBLE, joystick.getVisibility());

        activity.findViewById(R.id.openAccountList).performClick();
        activity.findViewById(R.id.editToggle).performClick();
        assertEquals(View.VISIBLE, portalRow(0).findViewById(R.id.editButton).getVisibility());
        // Removing row 2 drops none; Portals.read returns the remaining portals separated by a
        // space.
        portalRow(2).findViewById(R.id.removeButton).performClick();
        assertEquals(portal("app") + " " + portal("shop"), Portals.read(activity));
        // In edit mode a row click opens the login form filled with that portal instead of logging
        // in.
        clickRow(0);
        waitFor(() -> !isListShown());
        assertEquals(portal("app"), LoginForm.edTxtServer.getText().toString());
        back();
        assertTrue(isListShown());
        // The add button opens the form with an empty address.
        activity.findViewById(R.id.addButton).performClick();
        waitFor(() -> !isListShown());
        assertEquals("", LoginForm.edTxtServer.getText().toString());
        back();
        activity.findViewById(R.id.editToggle).performClick();
        // Rows are removed from the end, so positions stay valid: once row 1 is gone, app is still
        // row 0.
        portalRow(1).findViewById(R.id.removeButton).performClick();
        portalRow(0).findViewById(R.id.removeButton).performClick();
        assertEquals("", Portals.read(activity));
        // With no portals left, the dummy view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dummy).getVisibility());
    }

    @Test
    public void joystickIsDraggedWithinTheScreenAndReplacedOnRotation() {
        launch();
        View joystick = activity.findViewById(R.id.joystick);
        View handle = activity.findViewById(R.id.moveJoystick);
        // Down at (30, 200), then a move to (60, 150): the x delta of 30 takes leftMargin to 50,
        // so the starting margin was 20.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 200, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 150, 0));
        assertEquals(50, margins(joystick).leftMargin);
        // A move far to the left and down clamps leftMargin to 0 and keeps the bottom edge within
        // the display height.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -500, 100000, 0));
        assertEquals(0, margins(joystick).leftMargin);
        assertTrue(margins(joystick).topMargin + joystick.getHeight() <= activity.getResources().getDisplayMetrics().heightPixels);
        // A move far up and to the right clamps the top to 0 and leftMargin to the display width
        // minus the joystick's width.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100000, -500, 0));
        assertEquals(0, margins(joystick).topMargin);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels - joystick.getWidth(), margins(joystick).leftMargin);

        // A configuration change puts the joystick back 20 from the left and 20 below the action
        // bar.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(20, margins(joystick).leftMargin);
        assertEquals(ActionBar.actionBarHeight(activity) + 20, margins(joystick).topMargin);
    }

    private static FrameLayout.LayoutParams margins(View view) {
        return (FrameLayout.LayoutParams) view.getLayoutParams();
    }

    private int checkmark(int position) {
        return shadowOf(((ImageView) portalRow(position).findViewById(R.id.checkmarkImage)).getDrawable()).getCreatedFromResId();
    }

    private void clickRow(int position) {
        ListView list = activity.findViewById(R.id.accountList);
        // The position is passed as both the position and the id.
        list.performItemClick(portalRow(position), position, position);
    }

    private void back() {
        // Back is sent as a down and up pair, the way a real key press arrives.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Draining the main looper lets the back handling finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
