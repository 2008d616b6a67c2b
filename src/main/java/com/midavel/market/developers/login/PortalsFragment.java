/*
 * Account list screen that fills PortalsAdapter from the stored accounts, deletes them on request
 * and leads either to the login form or to loading a chosen server. array mirrors the adapter and
 * is written back through Portals.update after each removal. Before handing over, it unregisters
 * the activity's own key interceptor. For the login form it registers showAccountList so Back
 * returns to this list, and PortalConfig removes that interceptor once a chosen account loads. The
 * fragment removes itself inside runForegroundAction.
 */
package com.midavel.market.developers.login;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountsListFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.market.developers.R;

import java.util.ArrayList;

public class PortalsFragment extends AccountsListFragment {
    public ArrayList<String> array;
    private PortalsAdapter adapter;
    /**
     * Only a Back key release is consumed (returns true): it reopens the list, locks the drawers
     * and unregisters this interceptor, so it fires once; other keys and key presses pass through.
     */
    public static AppActivity.KeyInterceptor showAccountList = new AppActivity.KeyInterceptor() {
        @Override
        public boolean interceptKey(int keyCode, KeyEvent event) {
            if(event.getAction() == KeyEvent.ACTION_UP) {
                switch(keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        TopmostFragments.show(PortalsFragment.class);
                        activity.drawerController.lockDrawers();
                        activity.unregisterKeyEventInterceptor(this);
                        return true;
                }
            }
            return false;
        }
    };

    @Override
    public void onDetach() {
        // Clears the list and the adapter's listener so the adapter stops calling back into this
        // fragment after it detaches.
        array.clear();
        adapter.destroy();
        adapter = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootViewResource(R.layout.portal_list);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setActionBarBackground(new ColorDrawable(Color.parseColor("#b30000")));
        adapter = new PortalsAdapter(activity, this);
        // The list object is kept so that removals can be saved back with Portals.update.
        array = Portals.getArrayAccounts(activity);
        for (String item : array) {
            adapter.add(item);
        }
        getAccountList().setAdapter(adapter);
        showOrNotDummy(array.isEmpty());
    }

    @Override
    public void onAccountRemoved(int position) {
        FragmentActivity activity = getActivity();
        if (null != activity) {
            // The account is looked up by position but removed by value; with duplicate entries
            // both the list and the adapter drop the first match.
            String account = adapter.getItem(position);
            array.remove(account);
            adapter.remove(account);
            Portals.update(activity, array);
            showOrNotDummy(array.isEmpty());
        }
    }

    @Override
    public void setEditMode(boolean showEditControls) {
        adapter.setShowEditControls(showEditControls);
    }

    @Override
    public void onClickAddButton(View view) {
        // The activity is itself a KeyInterceptor; it is swapped for showAccountList so Back from
        // the form reopens this list.
        activity.unregisterKeyEventInterceptor((AppActivity.KeyInterceptor) activity);
        activity.registerKeyEventInterceptor(PortalsFragment.showAccountList);
        activity.drawerController.closeDrawers();
        activity.drawerController.lockDrawers();
        activity.getNavigatorStack().clearNavigators();
        // Leaving edit mode, removing this fragment and showing the form are deferred to
        // runForegroundAction; commitAllowingStateLoss lets the removal go ahead even after state
        // has been saved.
        activity.runForegroundAction(() -> {
            isEditButtonChecked = false;
            adapter.setShowEditControls(false);
            activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            LoginForm.addNewUser();
        });
    }

    @Override
    public void onClickItemList(AdapterView<?> adapterView, View view, int i, long l) {
        String item = (String) adapterView.getItemAtPosition(i);
        // In edit mode, a tapped row opens the form prefilled with that account; otherwise the
        // account is loaded at once.
        if(isEditButtonChecked) {
            activity.unregisterKeyEventInterceptor((AppActivity.KeyInterceptor) activity);
            activity.registerKeyEventInterceptor(PortalsFragment.showAccountList);
            activity.drawerController.closeDrawers();
            activity.drawerController.lockDrawers();
            activity.getNavigatorStack().clearNavigators();
            activity.runForegroundAction(() -> {
                isEditButtonChecked = false;
                adapter.setShowEditControls(false);
                activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                LoginForm.editUser(item);
            });
        } else {
            // No back interceptor is registered here; PortalConfig runs with the flag set, so a
            // failure shows this list again.
            activity.unregisterKeyEventInterceptor((AppActivity.KeyInterceptor) activity);
            (new PortalConfig(activity, true)).execute(Utils.makeValidUrl(item.trim()));
            activity.runForegroundAction(() -> {
                isEditButtonChecked = false;
                adapter.setShowEditControls(false);
                activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            });
        }
    }
}
