/*
 * Shows a single login panel where the user enters a server address, either empty for a new
 * account or prefilled to edit one. The activity, the inflated view and its widgets live in static
 * fields. showForm inflates the view again when AppActivity.instance has changed since the last
 * show, attaches it to the topmost view group, locks the drawers and binds the save and QR buttons
 * again. Save either reports an empty field or passes the trimmed address to PortalConfig, which
 * hides this form once the server's data arrives.
 */
package com.midavel.market.developers.login;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.barcodescanner.BarcodeCaptureActivity;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.market.developers.R;
import com.midavel.tools.view.ViewUtils;

/**
 * Shared login form. The view is inflated once per activity, and every show in it reuses the same view.
 */
public class LoginForm {

    /**
     * Activity the cached view was inflated for; showForm compares it by reference with
     * AppActivity.instance to detect a view that belongs to an older activity.
     */
    static AppActivity activity;
    static EditText edTxtServer;
    static Button btnSave;
    static LayoutInflater layoutInflater;
    static View view;

    static {
        // Runs once when the class is first used, so AppActivity.instance must already be set by
        // then; the view is inflated without a parent and is only attached in showForm.
        activity = AppActivity.instance;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(R.layout.auth_form_bitrix_mobile, null);
    }

    /**
     * Display empty login form for adding new user.
     */
    public static void addNewUser() {
        showForm(null);
    }

    /**
     * Display login form for updating existing user.
     *
     * @param url user data
     */
    public static void editUser(String url) {
        showForm(url);
    }

    /**
     * Hide login form.
     */
    public static void hideAuthForm() {
        ViewUtils.hide(view);
    }

    /**
     * Insert provided URL into text field.
     *
     * @param url URL which should be inserted into text field
     */
    public static void insertServerIntoField(final String url) {
        // Posts to the UI thread so callers on any thread can fill the field; edTxtServer is
        // assigned only in showForm, so at least one show must come first.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                edTxtServer.setText(url);
            }
        });
    }

    /**
     * Display error message dialog with specified text.
     *
     * @param message message which should be shown
     */
    public static void showErrorMessage(String message) {
        // The title is a fixed literal and the given text becomes the dialog body.
        MessageBoxFragment.show("\u041e\u0448\u0438\u0431\u043a\u0430", message);
    }

    private static void showForm(String url) {
        // A recreated activity is a new instance, so the inflater and view are rebuilt from it;
        // otherwise the same view is shown again and its text is replaced below.
        if (activity != AppActivity.instance) {
            activity = AppActivity.instance;
            layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.auth_form_bitrix_mobile, null);
        }
        ViewGroup root = Utils.getAppTopMostViewGroup();
        ViewUtils.show(view, root);
        // The drawers are locked while the form covers the screen; PortalConfig later closes them
        // on success.
        activity.drawerController.lockDrawers();
        Button qrCode = view.findViewById(R.id.qrcode_btn);
        // Widgets are looked up on every show because the view may just have been inflated again.
        edTxtServer = view.findViewById(R.id.server);
        btnSave = view.findViewById(R.id.buttonSave);

        // For a new user url is null, and a TextView treats null as empty text, so earlier input
        // is cleared.
        insertServerIntoField(url);

        // Listeners are set again on every show, replacing the previous ones, so each button keeps
        // one handler.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                String value = edTxtServer.getText().toString();
                // Only a completely empty field is rejected; whitespace passes here and is trimmed
                // before the URL is built.
                if (value.isEmpty()) {
                    showErrorMessage(activity.getString(R.string.errorAllFieldsMustBeFilled));
                } else {
                    (new PortalConfig(activity, false)).execute(Utils.makeValidUrl(value.trim()));
                }
            }
        });

        qrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
                intent.putExtra("use_only_qr_code", true);
                // The extra limits the scanner to QR codes; its result returns to the activity's
                // onActivityResult under request code 9009.
                activity.startActivityForResult(intent, 9009);
            }
        });
    }

    /**
     * Uses the form view's window token, so this only works while the form is attached to a
     * window.
     */
    private static void hideSoftKeyboard() {
        (
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)
        ).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
