/*
 * Abstract base for account lists. onCreateView inflates the layout set by setRootViewResource and
 * wires the list's item clicks, the add button and the edit toggle to handlers that subclasses
 * supply. The toggle's state is copied into isEditButtonChecked before setEditMode is called.
 * setRootViewResource must be called before the view is created, because the field starts at zero.
 */
package com.midavel.android.accounts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.midavel.android.AppActivity;
import com.midavel.market.developers.R;

/**
 * A list of accounts with an action bar: an edit toggle and an add button. The root view resource holds
 * the ids accountList, dummy (shown instead of an empty list), actionBar, editToggle and addButton.
 */
public abstract class AccountsListFragment extends Fragment implements AccountRemoveListener {

    /**
     * Static, so every instance shares the activity from the latest onAttach.
     */
    protected static AppActivity activity;
    protected boolean isEditButtonChecked;
    private int rootViewResource;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (AppActivity) context;
    }

    public void setRootViewResource(int rootViewResource) {
        this.rootViewResource = rootViewResource;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(rootViewResource, container, false);
        ((ListView) view.findViewById(R.id.accountList)).setOnItemClickListener(this::onClickItemList);
        view.findViewById(R.id.addButton).setOnClickListener(this::onClickAddButton);
        ((CompoundButton) view.findViewById(R.id.editToggle)).setOnCheckedChangeListener((button, isChecked) -> {
            isEditButtonChecked = isChecked;
            setEditMode(isChecked);
        });
        return view;
    }

    /**
     * getView is null until onCreateView has run, so these view helpers work only while the view
     * exists.
     */
    public ListView getAccountList() {
        return (ListView) getView().findViewById(R.id.accountList);
    }

    /**
     * Shows exactly one of the two views: an empty list shows the dummy and hides the list.
     */
    public void showOrNotDummy(boolean isEmpty) {
        getView().findViewById(R.id.dummy).setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        getAccountList().setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    public void setActionBarBackground(Drawable background) {
        getView().findViewById(R.id.actionBar).setBackground(background);
    }

    public abstract void setEditMode(boolean showEditControls);

    public abstract void onClickAddButton(View view);

    public abstract void onClickItemList(AdapterView<?> adapterView, View view, int i, long l);
}
