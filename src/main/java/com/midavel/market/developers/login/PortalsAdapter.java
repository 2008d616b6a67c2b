/*
 * List adapter that shows stored account strings, each as a server part and a login part, and
 * marks the one equal to the last successful URL. One flag switches rows between normal mode, with
 * a check mark and a highlighted background for the active account, and edit mode, with remove and
 * edit buttons and no highlight. setShowEditControls flips the flag and redraws the rows. Remove
 * clicks are passed by position to the AccountRemoveListener until destroy drops it.
 */
package com.midavel.market.developers.login;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavel.android.accounts.AccountRemoveListener;
import com.midavel.android.context.SliderContext;
import com.midavel.market.developers.R;

public class PortalsAdapter extends ArrayAdapter<String> {

    private static final int viewResourceId = R.layout.account_list_item_bitrix_mobile;
    private AccountRemoveListener accountRemoveListener;
    private boolean showEditControls = false;

    public PortalsAdapter(Context context, AccountRemoveListener accountRemoveListener) {
        super(context, viewResourceId);
        this.accountRemoveListener = accountRemoveListener;
    }
    public void destroy() {
        // After this, remove clicks are ignored because the listener check in getView fails.
        accountRemoveListener = null;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Context context = this.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        // A fresh row is inflated on every call; convertView is not reused.
        View view = inflater.inflate(viewResourceId, parent,false);

        Drawable bgDrawable;

        TextView txtServer = view.findViewById(R.id.server);
        TextView txtLogin = view.findViewById(R.id.login);
        LinearLayout rootLayout = view.findViewById(R.id.rootLayout);
        ImageView removeButton = view.findViewById(R.id.removeButton);
        ImageView checkImage = view.findViewById(R.id.checkmarkImage);
        ImageView editButton = view.findViewById(R.id.editButton);

        String item = getItem(position);
        if(item != null && !item.isEmpty()) {
            // The http or https prefix is stripped, then the text before the first slash is shown
            // as the server and the segment after it as the login, so an item needs a slash after
            // the host.
            String value = item.replace("https://", "");
            value = value.replace("http://", "");
            String[] array = value.split("/");
            txtServer.setText(array[0]);
            txtLogin.setText(array[1]);
        }

        boolean isThisAccountActive = false;
        // The adapter's context must be a SliderContext, because the saved preferences are read
        // from it.
        SliderContext sliderContext = (SliderContext) context;
        String lastSuccessUrl = sliderContext.mPref.getLastSuccessUrl();
        // An account counts as active only when the auth status is set and it equals the last
        // successful URL exactly, including scheme.
        if (sliderContext.mPref.getAuthStatus() && lastSuccessUrl != null) {
            isThisAccountActive = item.equals(lastSuccessUrl);
        }
        // In edit mode no row is highlighted, even the active one.
        if (isThisAccountActive && !showEditControls) {
            bgDrawable = context.getResources().getDrawable(R.drawable.user_profile_current_states);
        } else {
            bgDrawable = context.getResources().getDrawable(R.drawable.user_profile_states);
        }
        rootLayout.setBackground(bgDrawable);

        removeButton.setVisibility(showEditControls ? View.VISIBLE : View.GONE);

        checkImage.setImageResource(isThisAccountActive ? R.drawable.account_icon_check_gray : R.drawable.menu_icon_check_empty);
        checkImage.setVisibility(!showEditControls ? View.VISIBLE : View.GONE);
        editButton.setVisibility(showEditControls ? View.VISIBLE : View.GONE);

        removeButton.setOnClickListener(v -> {
            // The position is fixed when the row is bound; clicks do nothing once the list is
            // empty or the listener is gone.
            if (getCount() > 0 && null != accountRemoveListener) {
                accountRemoveListener.onAccountRemoved(position);
            }
        });
        return view;
    }

    public void setShowEditControls(boolean showEditControls) {
        this.showEditControls = showEditControls;
        // Rebinds the visible rows so the new mode takes effect at once.
        notifyDataSetChanged();
    }
}
